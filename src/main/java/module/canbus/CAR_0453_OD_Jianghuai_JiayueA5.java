/*
 * Bridges one vehicle's CAN adapter and the head unit in both directions. parseFrame decodes
 * incoming frames by their first byte into numbered params, radar and temperature updates, and key
 * presses. onSwitchCommand and cmd turn UI requests into MCU writes. onInit starts the repeating
 * time, CAN-type and countdown tasks and hooks ACC, volume and mute events; for one source value
 * it also starts a media-text poll, a GPS-heading listener and a navigation broadcast receiver,
 * and onRelease undoes all of it. Navigation state (icon, distances, guide flag, heading sector)
 * lives in fields shared by the receiver, sectorTask and sendGuideInfo, which builds the guidance
 * frame from them.
 */
package module.canbus;

import module.canbus.analysis.TypeRzcData;

import module.canbus.analysis.Type1Xp1Data;

import app.canbus2.CommandPackets;

import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import util.ModuleCallbackList;
import util.EventUtil;
import dev.ToolkitDev;
import app.canbus2.BusSender;
import app.canbus.CanCommands;
import app.ToolkitApp;
import app.ObjApp;
import module.bt.DataBt;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import util.log.LogType;
import module.sound.EventSound;

/**
 * Parses frames, manages navi and turn-indicator state.
 */
public class CAR_0453_OD_Jianghuai_JiayueA5 extends BaseModule
{
  /**
   * Holds the key code of the latest key frame (type 33).
   */
  public int code = 0;
  /**
   * Each row pairs a key code from a type-33 frame with the key passed to BusSender.sendKey, and
   * lookup takes the first matching row. The rows for 9, 10 and 128 never produce a key here,
   * because those codes have their own cases, but they still set matchIndex.
   */
  public int[][] codeMap = new int[][] {
      { 1, 7 }, { 2, 8 }, { 6, 12 }, { 7, 2 }, { 9, 18 }, { 10, 26 }, { 11, 3 }, { 12, 4 },
      { 18, 13 }, { 128, 25 }, { 129, 5 }, { 130, 6 }, { 131, 54 }, { 132, 21 }, { 133, 3 }, { 134, 1 }, { 135, 12 },
      { 136, 25 }, { 137, 18 }, { 138, 4 }, { 139, 55 }, { 140, 1 }, { 141, 63 } };
  /**
   * Set when key code 128 arrives with value 2, so that the next value 0 is swallowed instead of
   * sending a key.
   */
  public boolean navFlag = false;
  /**
   * Row of codeMap whose key is being held down. 255 means none, so a release with no recorded
   * press sends nothing.
   */
  public int matchIndex = 255;

  /**
   * Last value seen for key code 128; that case acts only when the value changes.
   */
  public int lastFlag = 0;
  /**
   * Runs of countdownTask left before the time frame goes out; resetTask sets it to 4.
   */
  public int countdown = 0;
  public Runnable countdownTask = new Runnable()
  {
    @Override
    public void run()
    {
      // Counts down to zero and then stays there, so once it reaches 0 every later run sends the
      // time frame. After resetTask sets 4, the next runs take it to 3, 2 and 1 without sending,
      // and the fourth run reaches 0 and sends.
      if (countdown > 0) {
        countdown -= 1;
      }
      if (countdown == 0)
        CommandPackets.sendTimeFrame();
    }
  };
  public Runnable resetTask = new Runnable()
  {
    @Override
    public void run()
    {
      // Runs on volume or mute source events. Restarting the countdown holds off the time frame
      // for three runs of countdownTask after the level frame is sent.
      countdown = 4;
      CommandPackets.sendCappedLevelB();
    }
  };

  @Override
  public void onInit() {
    // Every task and listener added here has a matching removal in onRelease.
    CanbusFactory.addToQueueJ(timeSyncTask);
    CanbusFactory.addToQueueJ(canTypeTask);
    EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
    EventSound.NE_VOL_SRC.addNotify(resetTask, 1);
    EventSound.NE_MUTE_SRC.addNotify(resetTask, 1);
    CanbusFactory.addToQueueJ(countdownTask);

    this.settings.layoutMode = 0;
    this.settings.appPackages = new String[] { "com.valdetra.canbus" };
    this.settings.enableFlag = 1;
    this.settings.hideFlag = 1;
    this.settings.showFlag = 1;
    this.settings.delayFlag = 0;
    // Landscape keeps layout 1. Orientation 1 is Configuration.ORIENTATION_PORTRAIT and switches
    // to layout 0.
    this.settings.layoutMode = 1;
    if (App.getInstance().getResources().getConfiguration().orientation == 1) {
      this.settings.layoutMode = 0;
    }
    // Only this source value gets the media-text poll, the GPS heading listener and the navigation
    // receiver. onRelease copes with the other sources by removing these unconditionally and
    // checking naviReceiver for null.
    if (CanBusState.lastSource == 4850119) {
      CanbusFactory.addToQueueJ(pollTask);
      EventUtil.NE_GPS_ANGLE.addNotify(sectorTask, 1);
      this.naviReceiver = new NaviReceiver();
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
      App.getInstance().registerReceiver(this.naviReceiver, intentFilter);

      // Unless a broadcast has already set iconType, it is still 0 here and sendGuideInfo returns
      // without writing.
      sendGuideInfo();
    }
    // Command codes offered to onSwitchCommand, whose cases cover 33 to 39, 41, 42 and 68.
    this.settings.codeList = new int[] { 33, 34, 35, 36, 37, 38, 39, 41, 42, 68, 67, 55, 56 };
  }

  @Override
  public void onRelease()
  {
    // Removes everything onInit may have added, including the poll task and GPS listener even when
    // the source check skipped them. It also removes CommandPackets.repeatTask, which onInit does
    // not add directly.
    CanbusFactory.removeFromQueueJ(timeSyncTask);
    CanbusFactory.removeFromQueueJ(canTypeTask);
    CanbusFactory.removeFromQueueJ(countdownTask);
    CanbusFactory.removeFromQueueJ(pollTask);
    EventSound.NE_VOL_SRC.removeNotify(resetTask);
    EventSound.NE_MUTE_SRC.removeNotify(resetTask);
    EventUtil.NE_GPS_ANGLE.removeNotify(sectorTask);
    EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
    BusSender.removeTask(CommandPackets.repeatTask);
    // Nulling the field makes a second onRelease skip unregisterReceiver, which throws
    // IllegalArgumentException for a receiver that is not registered.
    if (this.naviReceiver != null) {
      App.getInstance().unregisterReceiver(this.naviReceiver);
      this.naviReceiver = null;
    }
  }

  @Override
  public ModuleObject get(int code, int[] ints, float[] floats, String[] strings) {
    // This module answers no queries; every call gets null.
    return null;
  }

  /**
   * These fields hold the latest navigation values from NaviReceiver. sendGuideInfo reads
   * iconType, segRemainDis, guideFlag and sector from them.
   */
  public String roadName = "";
  public String textBuffer = "";
  public int routeRemainDis = 0;
  public int segRemainDis = 0;
  public int carDirection = 0;
  public int routeAllTime = 0;
  public int routeProgress = 0;
  public int iconType = 0;
  public int guideState = 0;
  public int guideFlag = 0;

  // Maps the navigation ICON value to the turn code sent on the bus
  public static int[] iconCodes = { 1, 1, 2, 3, 4, 5, 8, 9, 6, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 1 };
  /**
   * Both start at 255, outside the 1–15 range angleToSector returns, so the first heading event
   * always counts as a change.
   */
  public int lastSector = 255; public int sector = 255;

  @Override
  public void register(IModuleCallback buffer, int index, int mask) { if ((index < 0) || (index >= 140)) {
    // Only indexes 0–139 are forwarded to the callback.
    return;
  }
    ModuleCallbackList.update(buffer, index, CanBusState.slotValues[index]);
  }

  @Override
  public void onSwitchCommand(int[] ints) {
    // ints[0] is the command code and ints[1] the requested value; null or shorter arrays are
    // ignored.
    if ((ints == null) || (ints.length < 2)) {
      return;
    }
    int codeCmd = ints[0];
    ObjApp.getMsgView().log(LogType.CANBUS, "Air codeCmd = " + ints[0] + "      value = " + ints[1]);
    // Most cases send the same pulse value for on and off, so each compares the request with the
    // slot last reported and pulses only when they differ.
    switch (codeCmd) {
      case 33:
        if (ints[1] != 0) {
          if (CanBusState.slotValues[21] == 0) {
            sendControl(128, 0);
          }
        }
        else if (CanBusState.slotValues[21] != 0) {
          sendControl(128, 0);
        }
        break;
      case 34:
        if (ints[1] != 0) {
          if (CanBusState.slotValues[11] == 0) {
            sendControl(2, 0);
          }
        }
        else if (CanBusState.slotValues[11] == 1) {
          sendControl(2, 0);
        }
        break;
      case 35:
        if (ints[1] != 0) {
          if (CanBusState.slotValues[13] == 0) {
            sendControl(32, 0);
          }
        }
        else if (CanBusState.slotValues[13] == 1) {
          sendControl(32, 0);
        }
        break;
      case 36:
        if (ints[1] != 0) {
          if (CanBusState.slotValues[65] == 0) {
            sendControl(16, 0);
          }
        }
        else if (CanBusState.slotValues[65] == 1) {
          sendControl(16, 0);
        }
        break;
      case 37:
        if (ints[1] != 0) {
          if (CanBusState.slotValues[16] == 0) {
            sendControl(64, 0);
          }
        }
        else if (CanBusState.slotValues[16] == 1) {
          sendControl(64, 0);
        }
        break;
      case 38:
        // Unlike the other cases, on and off use different pulses, 4 and 8, and ints[1] values
        // other than 0 and 1 send nothing.
        if (ints[1] == 1) {
          if (CanBusState.slotValues[12] == 0) {
            sendControl(4, 0);
          }
        }
        else if ((ints[1] == 0) && (CanBusState.slotValues[12] == 1)) {
          sendControl(8, 0);
        }
        break;
      case 39:
        // A value of -1 asks for one step up from slot 21, clamped at 8; any other value steps
        // down, clamped at 0. At a limit the current level is resent. Example: slot 21 at 3 with
        // -1 sends 4 in byte position 1.
        if (ints[1] == -1)
        {
          if (CanBusState.slotValues[21] < 8) {
            sendControl(CanBusState.slotValues[21] + 1, 1);
          }
          else
          {
            sendControl(CanBusState.slotValues[21], 1);
          }

        }
        else
        {
          if (CanBusState.slotValues[21] > 0)
            sendControl(CanBusState.slotValues[21] - 1, 1);
          else {
            sendControl(CanBusState.slotValues[21], 1);
          }

        }
        break;
      case 41:
        // Slot 27 holds the encoded value written for the type-17 frame: -2 and -3 stand for raw 0
        // and 15, and raw 1–14 is stored as raw+17. A nonzero request sends raw+2 (slot-15) and 0
        // sends raw (slot-17). Example: slot 22, raw 5, sends 7 or 5. -2 gives 2 or 1, -3 gives 16
        // or 15, and any other slot value sends 1.
        if (ints[1] != 0) {
          if (CanBusState.slotValues[27] == -2) {
            sendControl(2, 3);
          }
          else if (CanBusState.slotValues[27] == -3) {
            sendControl(16, 3);
          }
          else if ((CanBusState.slotValues[27] < 18) || (CanBusState.slotValues[27] > 31)) {
            sendControl(1, 3);
          } else {
            sendControl(CanBusState.slotValues[27] - 15, 3);
          }
        }
        else {
          if (CanBusState.slotValues[27] == -2) {
            sendControl(1, 3);
          }
          else if (CanBusState.slotValues[27] == -3) {
            sendControl(15, 3);
          }
          else if ((CanBusState.slotValues[27] < 18) || (CanBusState.slotValues[27] > 31)) {
            sendControl(1, 3);
          } else {
            sendControl(CanBusState.slotValues[27] - 17, 3);
          }

        }

        break;
      case 42:
        // Same mapping as case 41, reading slot 28 and pulsing byte position 4.
        if (ints[1] != 0) {
          if (CanBusState.slotValues[28] == -2) {
            sendControl(2, 4);
          }
          else if (CanBusState.slotValues[28] == -3) {
            sendControl(16, 4);
          }
          else if ((CanBusState.slotValues[28] < 18) || (CanBusState.slotValues[28] > 31)) {
            sendControl(1, 4);
          } else {
            sendControl(CanBusState.slotValues[28] - 15, 4);
          }
        }
        else {
          if (CanBusState.slotValues[28] == -2) {
            sendControl(1, 4);
          }
          else if (CanBusState.slotValues[28] == -3) {
            sendControl(15, 4);
          }
          else if ((CanBusState.slotValues[28] < 18) || (CanBusState.slotValues[28] > 31)) {
            sendControl(1, 4);
          } else {
            sendControl(CanBusState.slotValues[28] - 17, 4);
          }

        }

        break;
      case 68:
        // Values 1–10 send the pairs (2,0), (2,1), (3,0) and so on up to (6,1), and 11 and 12 send
        // (1,0) and (1,1). Example: 7 sends 5, 0. Values outside 1–12 send nothing.
        if (ints[1] == 1)
          ToolkitDev.writeMcu(227, -59, 2, 2, 0);
        else if (ints[1] == 2)
          ToolkitDev.writeMcu(227, -59, 2, 2, 1);
        else if (ints[1] == 3)
          ToolkitDev.writeMcu(227, -59, 2, 3, 0);
        else if (ints[1] == 4)
          ToolkitDev.writeMcu(227, -59, 2, 3, 1);
        else if (ints[1] == 5)
          ToolkitDev.writeMcu(227, -59, 2, 4, 0);
        else if (ints[1] == 6)
          ToolkitDev.writeMcu(227, -59, 2, 4, 1);
        else if (ints[1] == 7)
          ToolkitDev.writeMcu(227, -59, 2, 5, 0);
        else if (ints[1] == 8)
          ToolkitDev.writeMcu(227, -59, 2, 5, 1);
        else if (ints[1] == 9)
          ToolkitDev.writeMcu(227, -59, 2, 6, 0);
        else if (ints[1] == 10)
          ToolkitDev.writeMcu(227, -59, 2, 6, 1);
        else if (ints[1] == 11)
          ToolkitDev.writeMcu(227, -59, 2, 1, 0);
        else if (ints[1] == 12) {
          ToolkitDev.writeMcu(227, -59, 2, 1, 1);
        }
        break;
    }
  }

  @Override
  public void cmd(int code, int[] ints, float[] floats, String[] strings) {
    // Codes 0 to 4 copy the caller's values straight into an MCU frame: two values, or six for
    // code 1. Null or short arrays are dropped.
    switch (code) {
      case 0:
        if ((ints == null) || (ints.length < 2))
          return;
        ToolkitDev.writeMcu(227, 167, 2, ints[0], ints[1]);
        break;
      case 1:
        if ((ints == null) || (ints.length < 6))
          return;
        ToolkitDev.writeMcu(227, 199, 6, ints[0], ints[1], ints[2], ints[3], ints[4], ints[5]);
        break;
      case 2:
        if ((ints == null) || (ints.length < 2))
          return;
        ToolkitDev.writeMcu(227, 200, 2, ints[0], ints[1]);
        break;
      case 3:
        if ((ints == null) || (ints.length < 2))
          return;
        ToolkitDev.writeMcu(227, 144, 2, ints[0], ints[1]);
        break;
      case 4:
        if ((ints == null) || (ints.length < 2))
          return;
        ToolkitDev.writeMcu(227, 201, 2, ints[0], ints[1]);
        break;
      case 1029:
        // Scales a screen point onto a 1024-by-1000 grid and sends each coordinate as high byte
        // then low byte. Example: x 640 on a 1280-pixel width gives 512, sent as 2, 0. ints[0] of
        // 0 sends a leading 1 and 1 sends 0; other values send nothing.
        if (hasLength(ints, 3)) {
          int x = ints[1] * 1024 / ObjApp.getWidth();
          int y = ints[2] * 1000 / ObjApp.getHeight();
          if (ints[0] == 0)
            ToolkitDev.writeMcu(227, 168, 6, 1, (x >> 8) & 0xFF, x & 0xFF, (y >> 8) & 0xFF, y & 0xFF, 0);
          else if (ints[0] == 1)
            ToolkitDev.writeMcu(227, 168, 6, 0, (x >> 8) & 0xFF, x & 0xFF, (y >> 8) & 0xFF, y & 0xFF, 0);
        }
        break;
    }
  }

  @Override
  public void parseFrame(byte[] data, int offset, int length) {
    // These locals are 0 at the start of every call, and case 17 relies on that because its mode
    // table sets only some of val, val1 and val2.
    int val = 0;
    int val1 = 0;
    int val2 = 0;
    int val3 = 0;
    int val4 = 0;
    int val5 = 0;
    int val6 = 0;
    int val7 = 0;
    // data[offset] picks the frame type and payloads start at offset+2. There are no bounds
    // checks, so each frame must reach the highest byte its case reads, such as offset+18 for type
    // 64. The type is a signed byte, so values 128–255 arrive negative and match no case.
    switch (data[offset]) {
      case 64:
        // Seventeen bytes, offset+2 to offset+18, are forwarded unchanged in frame order to params
        // 110–121, 139 and 129–132.
        val = data[(offset + 2)] & 0xFF;
        val1 = data[(offset + 3)] & 0xFF;
        val2 = data[(offset + 4)] & 0xFF;
        val3 = data[(offset + 5)] & 0xFF;
        val4 = data[(offset + 6)] & 0xFF;
        val5 = data[(offset + 7)] & 0xFF;
        val6 = data[(offset + 8)] & 0xFF;
        val7 = data[(offset + 9)] & 0xFF;
        CanbusFactory.sendParam(110, val);
        CanbusFactory.sendParam(111, val1);
        CanbusFactory.sendParam(112, val2);
        CanbusFactory.sendParam(113, val3);
        CanbusFactory.sendParam(114, val4);
        CanbusFactory.sendParam(115, val5);
        CanbusFactory.sendParam(116, val6);
        CanbusFactory.sendParam(117, val7);
        val = data[(offset + 10)] & 0xFF;
        val1 = data[(offset + 11)] & 0xFF;
        val2 = data[(offset + 12)] & 0xFF;
        val3 = data[(offset + 13)] & 0xFF;
        CanbusFactory.sendParam(118, val);
        CanbusFactory.sendParam(119, val1);
        CanbusFactory.sendParam(120, val2);
        CanbusFactory.sendParam(121, val3);
        val = data[(offset + 14)] & 0xFF;
        CanbusFactory.sendParam(139, val);

        val = data[(offset + 15)] & 0xFF;
        val1 = data[(offset + 16)] & 0xFF;
        val2 = data[(offset + 17)] & 0xFF;
        val3 = data[(offset + 18)] & 0xFF;
        CanbusFactory.sendParam(129, val);
        CanbusFactory.sendParam(130, val1);
        CanbusFactory.sendParam(131, val2);
        CanbusFactory.sendParam(132, val3);

        break;
      case 33:
        // Key frame: byte 2 is the key code and byte 3 its state, 1 for press and 0 for release.
        code = (data[(offset + 2)] & 0xFF);
        int value = data[(offset + 3)] & 0xFF;
        int i = 0;
        // After the loop, i is the first matching row, or codeMap.length when the code is unknown.
        for (i = 0; i < this.codeMap.length; i++) {
          if (code == this.codeMap[i][0]) {
            if (code != 0) {
              this.matchIndex = i;
            }
            break;
          }
        }
        switch (code) {
          case 10:
            // On press only, sends one of two keys depending on whether DataBt.sPhoneState is 3, 4
            // or 5. Each key goes out as a 0 then 1 pair.
            if ((data[(offset + 3)] & 0xFF) == 1) {
              if ((DataBt.sPhoneState == 3) || (DataBt.sPhoneState == 4) || (DataBt.sPhoneState == 5)) {
                BusSender.sendKey(26, 0);
                BusSender.sendKey(26, 1);
              } else {
                BusSender.sendKey(12, 0);
                BusSender.sendKey(12, 1);
              }
            }
            break;
          case 128:
            // Acts only on a change of value. The sequence 2 then 0 sends key 25 once, at the 2,
            // and the 0 just clears navFlag. The sequence 1 then 0 sends key 25 when
            // DataMain.sourceMode is 1 and key 12 otherwise.
            if (this.lastFlag != value) {
              this.lastFlag = value;
              if (value == 1) {
                this.navFlag = false;
              } else if (value == 2)
              {
                this.navFlag = true;

                BusSender.sendKey(25, 0);
                BusSender.sendKey(25, 1);
              } else if (value == 0) {
                if (!this.navFlag) {
                  if (DataMain.sourceMode == 1) {
                    BusSender.sendKey(25, 0);
                    BusSender.sendKey(25, 1);
                  } else {
                    BusSender.sendKey(12, 0);
                    BusSender.sendKey(12, 1);
                  }
                } else this.navFlag = false;
              }
            }
            break;
          case 9:
            // On press only; sends key 18 when sPhoneState is 4 and key 13 otherwise.
            if ((data[(offset + 3)] & 0xFF) == 1) {
              if (DataBt.sPhoneState != 4) {
                BusSender.sendKey(13, 0);
                BusSender.sendKey(13, 1);
              } else {
                BusSender.sendKey(18, 0);
                BusSender.sendKey(18, 1);
              }
            }
            break;
          default:
            // A press sends the mapped key with 0, and an unknown code is skipped because i equals
            // codeMap.length. A release sends the key of matchIndex with 1, then clears it; the
            // loop has just pointed matchIndex at the release code's row if that code is mapped.
            // Example: code 11 is row 6, so press and release send key 3 with 0, then with 1.
            if (value == 1) {
              if (i < this.codeMap.length)
                BusSender.sendKey(this.codeMap[i][1], 0);
            }
            else if (value == 0) {
              if ((this.matchIndex < this.codeMap.length) && (this.matchIndex != 255)) {
                BusSender.sendKey(this.codeMap[this.matchIndex][1], 1);
              }
              this.matchIndex = 255;
            }
            break;
        }
        break;
      case 48:
        // Byte 3 is passed before byte 2, with false and 12000 as fixed arguments.
        HandlerCanbus.HandguijNew(data[(offset + 3)] & 0xFF, data[(offset + 2)] & 0xFF, false, 12000);
        break;
      case 56:
        // A byte of 255 sends no update for its param, so only the other fields change.
        if ((data[(offset + 2)] & 0xFF) != 255) {
          CanbusFactory.sendParam(102, data[(offset + 2)] & 0xFF);
        }
        if ((data[(offset + 3)] & 0xFF) != 255) {
          CanbusFactory.sendParam(103, data[(offset + 3)] & 0xFF);
        }
        if ((data[(offset + 4)] & 0xFF) != 255) {
          CanbusFactory.sendParam(104, data[(offset + 4)] & 0xFF);
        }
        if ((data[(offset + 5)] & 0xFF) != 255) {
          CanbusFactory.sendParam(105, data[(offset + 5)] & 0xFF);
        }
        if ((data[(offset + 6)] & 0xFF) != 255) {
          CanbusFactory.sendParam(98, data[(offset + 6)] & 0xFF);
        }
        if ((data[(offset + 7)] & 0xFF) != 255) {
          CanbusFactory.sendParam(99, data[(offset + 7)] & 0xFF);
        }
        if ((data[(offset + 8)] & 0xFF) != 255) {
          CanbusFactory.sendParam(100, data[(offset + 8)] & 0xFF);
        }
        if ((data[(offset + 9)] & 0xFF) != 255) {
          CanbusFactory.sendParam(101, data[(offset + 9)] & 0xFF);
        }
        break;
      case 57:
        CanbusFactory.sendParam(106, data[(offset + 2)] & 0xFF);
        CanbusFactory.sendParam(107, data[(offset + 3)] & 0xFF);
        CanbusFactory.sendParam(108, data[(offset + 4)] & 0xFF);
        CanbusFactory.sendParam(109, data[(offset + 5)] & 0xFF);
        break;
      case 66:
        CanbusFactory.sendParam(122, data[(offset + 2)] & 0xFF);
        CanbusFactory.sendParam(123, data[(offset + 3)] & 0xFF);
        CanbusFactory.sendParam(124, data[(offset + 4)] & 0xFF);
        CanbusFactory.sendParam(125, data[(offset + 5)] & 0xFF);
        CanbusFactory.sendParam(126, data[(offset + 6)] & 0xFF);
        CanbusFactory.sendParam(127, data[(offset + 7)] & 0xFF);
        break;
      case 67:
        CanbusFactory.sendParam(133, data[(offset + 2)] & 0xFF);

        // Bytes 3 and 4 form a big-endian 16-bit value, so 0x01, 0x2C gives 300 for param 134. The
        // 0xFF00 mask drops the sign bits that shifting a negative byte carries.
        val = (data[(offset + 3)] << 8 & 0xFF00 | data[(offset + 4)] & 0xFF);
        CanbusFactory.sendParam(134, val);

        val = data[(offset + 5)] & 0xFF;
        val1 = data[(offset + 6)] & 0xFF;
        val2 = data[(offset + 7)] & 0xFF;
        val3 = data[(offset + 8)] & 0xFF;
        CanbusFactory.sendParam(135, val);
        CanbusFactory.sendParam(136, val1);
        CanbusFactory.sendParam(137, val2);
        CanbusFactory.sendParam(138, val3);
        break;
      case 34:
        // Rear sensors, each raw signed byte converted by TypeRzcData.CarGetRadarDistance2.
        HandlerMain.radarRl(TypeRzcData.CarGetRadarDistance2(data[(offset + 2)]));
        HandlerMain.radarRml(TypeRzcData.CarGetRadarDistance2(data[(offset + 3)]));
        HandlerMain.radarRmr(TypeRzcData.CarGetRadarDistance2(data[(offset + 4)]));
        HandlerMain.radarRr(TypeRzcData.CarGetRadarDistance2(data[(offset + 5)]));
        break;
      case 35:
        val = data[(offset + 2)] & 0xFF;
        val1 = data[(offset + 3)] & 0xFF;
        val2 = data[(offset + 4)] & 0xFF;
        val3 = data[(offset + 5)] & 0xFF;
        // All four readings at zero turn the radar display off. Otherwise, if any reading differs
        // from the previous frame and DataMain.sHostBackcar is 0, the display turns on,
        // CommandPackets.radarnum becomes 4 and CommandPackets.countdownTask is queued; that is
        // not this class's countdownTask.
        if ((val == 0) && (val1 == 0) && (val2 == 0) && (val3 == 0)) {
          HandlerMain.radar(0);
        }
        else if ((Type1Xp1Data.RadarFl != val) || (Type1Xp1Data.RadarFml != val1) ||
                (Type1Xp1Data.RadarFmr != val2) || (Type1Xp1Data.RadarFr != val3))
        {
          if (DataMain.sHostBackcar == 0) {
            HandlerMain.radar(1);
            CommandPackets.radarnum = 4;
            BusSender.addTask(CommandPackets.countdownTask);
          }
        }

        // The readings are stored after the comparison, so the next frame compares against this
        // one; storing them first would make every frame look unchanged.
        Type1Xp1Data.RadarFl = val;
        Type1Xp1Data.RadarFml = val1;
        Type1Xp1Data.RadarFmr = val2;
        Type1Xp1Data.RadarFr = val3;
        HandlerMain.radarFl(TypeRzcData.CarGetRadarDistance2(data[(offset + 2)]));
        HandlerMain.radarFml(TypeRzcData.CarGetRadarDistance2(data[(offset + 3)]));
        HandlerMain.radarFmr(TypeRzcData.CarGetRadarDistance2(data[(offset + 4)]));
        HandlerMain.radarFr(TypeRzcData.CarGetRadarDistance2(data[(offset + 5)]));
        break;
      case 127:
        // Decodes the rest of the frame, length-2 bytes from offset+2, with the platform default
        // charset. A length below 2 makes the String constructor throw.
        CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
        break;
      case 125:
        switch (data[(offset + 2)] & 0xFF) {
          case 3:
            // Little-endian here, unlike type 67. Example: 0x10, 0x27 gives 10000, then 100 after
            // dividing by 100. value is the local declared in case 33, assigned here before use.
            val = data[(offset + 4)] << 8 & 0xFF00 | data[(offset + 3)] & 0xFF;
            value = val / 100;
            CanbusFactory.sendParam(1031, value);
            ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[] { 1, value }, null, null);
            break;
          case 1:
            // Bits 3 and 4 of byte 3 go to one of two CommandPackets light routines, chosen by a
            // persisted system property that defaults to 0. The raw byte also goes to slot 1049
            // with tag 11, while sub-type 3 uses tag 1.
            int isTypeA = SystemProperties.getInt("persist.fyt.leftrightlighttype", 0);
            if (isTypeA == 0) {
              CommandPackets.updateLightTimers(data[(offset + 3)] >> 3 & 0x1, data[(offset + 3)] >> 4 & 0x1, 0);
            } else {
              CommandPackets.applyLightStates(data[(offset + 3)] >> 3 & 0x1, data[(offset + 3)] >> 4 & 0x1, 0);
            }
            ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[] { 11, data[(offset + 3)] & 0xFF }, null, null);
            break;
          default:
            break;
        }
        break;
      case 40:
        // A nonzero CanBusState.reverseFlag swaps which of params 1 and 2 bits 6 and 7 feed.
        if (CanBusState.reverseFlag == 0) {
          CanbusFactory.sendParam(1, data[(offset + 2)] >> 6 & 0x1);
          CanbusFactory.sendParam(2, data[(offset + 2)] >> 7 & 0x1);
        } else {
          CanbusFactory.sendParam(1, data[(offset + 2)] >> 7 & 0x1);
          CanbusFactory.sendParam(2, data[(offset + 2)] >> 6 & 0x1);
        }
        CanbusFactory.sendParam(3, data[(offset + 2)] >> 4 & 0x1);
        CanbusFactory.sendParam(4, data[(offset + 2)] >> 5 & 0x1);
        CanbusFactory.sendParam(5, data[(offset + 2)] >> 3 & 0x1);
        break;
      case 17:
        // Bits 6 to 0 of byte 2 feed params 11, 53, 12, 13, 14, 16 and 65. Several of these are
        // the slot indexes onSwitchCommand checks before pulsing.
        CanbusFactory.sendParam(11, data[(offset + 2)] >> 6 & 0x1);
        CanbusFactory.sendParam(53, data[(offset + 2)] >> 5 & 0x1);
        CanbusFactory.sendParam(12, data[(offset + 2)] >> 4 & 0x1);
        CanbusFactory.sendParam(13, data[(offset + 2)] >> 3 & 0x1);
        CanbusFactory.sendParam(14, data[(offset + 2)] >> 2 & 0x1);
        CanbusFactory.sendParam(16, data[(offset + 2)] >> 1 & 0x1);
        CanbusFactory.sendParam(65, data[(offset + 2)] >> 0 & 0x1);
        // Byte 3 sets three flags sent as params 18, 19 and 20. 1 gives 0,1,0; 2 gives 0,1,1; 3
        // gives 0,0,1; 4 gives 1,0,1; 5 gives 1,0,0; any other value leaves all three 0.
        switch (data[(offset + 3)] & 0xFF) {
          case 1:
            val1 = 1;
            break;
          case 2:
            val1 = 1;
            val2 = 1;
            break;
          case 3:
            val2 = 1;
            break;
          case 4:
            val = 1;
            val2 = 1;
            break;
          case 5:
            val = 1;
        }
        CanbusFactory.sendParam(18, val);
        CanbusFactory.sendParam(19, val1);
        CanbusFactory.sendParam(20, val2);

        CanbusFactory.sendParam(21, data[(offset + 4)] & 0xFF);
        // A persisted system property swaps which of bytes 5 and 6 feeds params 27 and 28.
        boolean v = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
        if (v) {
          val7 = data[(offset + 6)] & 0xFF;
          val6 = data[(offset + 5)] & 0xFF;
        }
        else {
          val6 = data[(offset + 5)] & 0xFF;
          val7 = data[(offset + 6)] & 0xFF;
        }
        // Raw 0 becomes -2 and 15 becomes -3. Raw 1–14 become raw+17, so 5 gives 22, and anything
        // else becomes -1. Cases 41 and 42 of onSwitchCommand read these codes back.
        if (val6 == 0) {
          CanbusFactory.sendParam(27, -2);
        }
        else if (val6 == 15) {
          CanbusFactory.sendParam(27, -3);
        }
        else if ((val6 > 0) && (val6 < 15))
          CanbusFactory.sendParam(27, (val6 & 0xFF) + 17);
        else {
          CanbusFactory.sendParam(27, -1);
        }
        if (val7 == 0) {
          CanbusFactory.sendParam(28, -2);
        }
        else if (val7 == 15) {
          CanbusFactory.sendParam(28, -3);
        }
        else if ((val7 > 0) && (val7 < 15))
          CanbusFactory.sendParam(28, (val7 & 0xFF) + 17);
        else {
          CanbusFactory.sendParam(28, -1);
        }
        // Keeps only the low nibble of byte 8, because the shift by 0 binds before the mask.
        CanbusFactory.sendParam(29, 0xF & data[(offset + 8)] >> 0);
        CanbusFactory.sendParam(128, data[(offset + 9)] & 0xFF);
        int temp = data[(offset + 7)] & 0xFF;
        // Readings of 0, 254 and 255 report 0; any other reading becomes 600 + 10 × raw, so 40
        // gives 1000.
        if ((temp == 0) || (temp == 255) || (temp == 254))
          HandlerMain.tempOut(0);
        else {
          HandlerMain.tempOut(600 + temp * 10);
        }
        break;
    }
  }

  public NaviReceiver naviReceiver;
  public int pollCounter = 0;
  public String lastTextOne = "";
  public String lastTextTwo = "";

  public Runnable pollTask = new Runnable()
  {
    @Override
    public void run() {
      // pollCounter runs 1, 2, 3 and resets to 0 after 3, so the text check runs on the odd
      // values: two runs out of every three.
      pollCounter += 1;
      if (pollCounter % 2 == 1) {
        int s = DataMain.sAppId;
        // Runs only for DataMain.sAppId 9, 8 or 3. The title goes out as string code 112 and the
        // artist as 113, each only when it differs from the last one sent. A null value is skipped
        // and the stored text is kept.
        if ((s == 9) || (s == 8) || (s == 3)) {
          if ((DataMain.sId3Title != null) && (!lastTextOne.equals(DataMain.sId3Title)))
          {
            sendString((byte) 112, DataMain.sId3Title);
            lastTextOne = DataMain.sId3Title;
          }
          if ((DataMain.sId3Artist != null) && (!lastTextTwo.equals(DataMain.sId3Artist)))
          {
            sendString((byte) 113, DataMain.sId3Artist);
            lastTextTwo = DataMain.sId3Artist;
          }
        }
      }
      if (pollCounter > 2)
        pollCounter = 0;
    } };

  public Runnable timeSyncTask = new Runnable() {
    public Time time;

    @Override
    public void run() {
      this.time = new Time(Time.getCurrentTimezone());

      this.time.setToNow();
      int year = this.time.year;
      int month = this.time.month + 1;
      int date = this.time.monthDay;
      int hour = this.time.hour;
      int minute = this.time.minute;
      int second = this.time.second;

      // Time.month is 0-based, hence the +1. The year's low byte comes first; the next byte packs
      // year bits 8–11 into its low nibble and the month into its high nibble, so month 3 with
      // year high bits 7 gives 0x37. Only 12 bits of the year are kept.
      ToolkitDev.writeMcu(227, -126, 6, (byte)(year & 0xFF),
              (byte)((byte)(year >> 8 & 0xF) | (byte)month << 4), (byte)date, (byte)hour,
              (byte)minute, (byte)second);
    }
  };

  public Runnable canTypeTask = new Runnable() {
    @Override
    public void run() {
      // Sends the adapter a type value of 0, 1 or 2 picked from CanBusState.lastSource; any other
      // source sends nothing.
      switch (CanBusState.lastSource) {
        case 2818501:
        case 3015109:
          ToolkitDev.writeMcu(227, -89, 2, 17, 0);
          break;
        case 2884037:
        case 3080645:
          ToolkitDev.writeMcu(227, -89, 2, 17, 1);
          break;
        case 4850119:
          ToolkitDev.writeMcu(227, -89, 2, 17, 2);
      }
    }
  };

  public Runnable sectorTask = new Runnable() {
    @Override
    public void run() {
      // Sends only when the sector changes and guideFlag is 0. lastSector is updated even while
      // guidance is active, so a change made then is not sent afterwards.
      sector = angleToSector(DataMain.sGpsAngle);
      if (sector != lastSector) {
        if (CAR_0453_OD_Jianghuai_JiayueA5.this.guideFlag == 0) {
          ToolkitDev.writeMcu(227, -55, 5, CAR_0453_OD_Jianghuai_JiayueA5.this.guideFlag, sector, 0, 0, 0);
        }
        lastSector = sector;
      }
    }
  };

  /**
   * Splits the compass into eight 45-degree sectors numbered 1–8 by increasing angle, starting
   * with the one centred on 0. Example: 90 gives 3 and 200 gives 5. Angles above 360 are reduced
   * modulo 360, while 360 itself stays and falls in sector 1.
   */
  public final int angleToSector(int angle){
    // 修改角度到0-360
    if (angle>360) {
      angle %=360;
    }
    // Negative angles wrap to 360 minus their remainder, so -30 gives 330 (sector 8) and -360
    // gives 360.
    if (angle<0){
      angle = 360 - Math.abs(angle%360);
    }
    // 0~22.5、337.5~360   两个固定角
    if ((angle - 22.5<=0 && angle>=0) ||  (angle - 337.5>=0 && angle-360 <= 0)) {
      return 1;
    }else if (angle - 22.5>0 && angle - 67.5<0) {
      return 2;
    }else if (angle - 67.5>=0 && angle - 112.5<=0 ) {
      return 3;
    }else if (angle - 112.5>0 && angle - 157.5<0) {
      return 4;
    }else if (angle - 157.5>=0 && angle - 202.5<=0) {
      return 5;
    }else if (angle - 202.5>0 && angle - 247.5<0 ) {
      return 6;
    }else if (angle - 247.5>=0 && angle - 292.5<=0 ) {
      return 7;
    }else if (angle - 292.5>0 && angle - 337.5<0) {
      return 8;
    }
    return 15;
  }

  /**
   * Frame layout: two header values, the text byte count plus one, the value 17, then the text. A
   * null text becomes two spaces. getBytes uses the platform default charset, and the count is cut
   * to a signed byte, so 127 text bytes give -128.
   */
  public final void sendText(String text) {
    if (text == null)
      text = "  ";
    byte[] textValue = text.getBytes();
    int[] content = new int[textValue.length + 4];
    content[0] = -29;
    content[1] = -54;
    content[2] = (byte)(textValue.length + 1);
    content[3] = 17;
    for (int i = 0; i < textValue.length; i++)
      content[(i + 4)] = textValue[i];
    ToolkitDev.writeMcu(content);
  }

  public final void sendGuideInfo() {
    // iconType 0, negative values and values at or past the end of iconCodes send nothing.
    if ((this.iconType <= 0) || (this.iconType >= iconCodes.length))
      return;
    int code = iconCodes[this.iconType];

    // segRemainDis goes out as three bytes, lowest first, and bits above 24 are dropped. Example:
    // 70000 (0x011170) sends 0x70, 0x11, 0x01.
    ToolkitDev.writeMcu(227, 201, 6, guideFlag, sector, this.segRemainDis & 0xFF, this.segRemainDis >> 8 & 0xFF, this.segRemainDis >> 16 & 0xFF, code);
  }

  /**
   * Same layout as sendText, but the caller's code goes in the second position, and a null text
   * sends nothing.
   */
  public final void sendString(byte code, String text)
  {
    if (text == null)
      return;
    byte[] textValue = text.getBytes();
    int[] content = new int[textValue.length + 4];
    content[0] = -29;
    content[1] = code;
    content[2] = (byte)(textValue.length + 1);
    content[3] = 17;
    for (int i = 0; i < textValue.length; i++)
      content[(i + 4)] = textValue[i];
    ToolkitDev.writeMcu(content);
  }

  /**
   * Pulses one of six data bytes: the value goes in position tag, then, after a 100 ms sleep on
   * the calling thread, an all-zero frame follows. An unknown tag sends only the zero frame.
   * Callers such as onSwitchCommand block for the sleep.
   */
  public final void sendControl(int value, int tag) { switch (tag)
    {
      case 0:
        ToolkitDev.writeMcu(227, -57, 6, value, 0, 0, 0, 0, 0);
        break;
      case 1:
        ToolkitDev.writeMcu(227, -57, 6, 0, value, 0, 0, 0, 0);
        break;
      case 2:
        ToolkitDev.writeMcu(227, -57, 6, 0, 0, value, 0, 0, 0);
        break;
      case 3:
        ToolkitDev.writeMcu(227, -57, 6, 0, 0, 0, value, 0, 0);
        break;
      case 4:
        ToolkitDev.writeMcu(227, -57, 6, 0, 0, 0, 0, value, 0);
        break;
      case 5:
        ToolkitDev.writeMcu(227, -57, 6, 0, 0, 0, 0, 0, value);
    }

    ToolkitApp.threadSleep(100L);
    ToolkitDev.writeMcu(227, -57, 6, 0, 0, 0, 0, 0, 0);
  }

  // Receives AutoNavi guidance broadcasts and forwards route info to the bus
  public class NaviReceiver extends BroadcastReceiver {
    public NaviReceiver() {
    }

    @Override
    public void onReceive(Context paramContext, Intent paramIntent) { String str = paramIntent.getAction();
      Bundle extras = paramIntent.getExtras();
      // Only the expected action with extras is handled. KEY_TYPE 10019 carries a state in
      // EXTRA_STATE: 8 and 10 set guideFlag to 1, while 2, 9, 11, 12 and 39 set it to 0. Each of
      // these forces a resend.
      if (("AUTONAVI_STANDARD_BROADCAST_SEND".equals(str)) && (extras != null))
        try {
          int type = extras.getInt("KEY_TYPE");
          int updateFlag = 0;
          if (type == 10019) {
            int iconCode = extras.getInt("EXTRA_STATE");
            switch (iconCode) {
              case 8:
              case 10:
                updateFlag = 1;
                guideFlag = 1;
                guideState = 1;
                break;
              case 9:
              case 11:
              case 12:
                updateFlag = 1;
                guideFlag = 0;
                guideState = 0;
                break;
              case 39:
              case 2:
                updateFlag = 1;
                guideFlag = 0;
                guideState = 0;
            }

          }

          // KEY_TYPE 10001 carries guidance values. Bundle.getInt returns 0 for a missing key, so
          // absent fields read as 0.
          if (extras.getInt("KEY_TYPE") == 10001) {
            // A changed, non-null road name is sent at once through sendText.
            if ((!roadName.equals(extras.getString("CUR_ROAD_NAME"))) && (extras.getString("CUR_ROAD_NAME") != null)) {
              roadName = extras.getString("CUR_ROAD_NAME");
              sendText(roadName);
            }

            // A change in segment distance alone does not set updateFlag, so the new distance goes
            // out only when another field also changes.
            if (segRemainDis != extras.getInt("SEG_REMAIN_DIS")) {
              segRemainDis = extras.getInt("SEG_REMAIN_DIS");
            }
            if (routeRemainDis != extras.getInt("ROUTE_REMAIN_DIS")) {
              routeRemainDis = extras.getInt("ROUTE_REMAIN_DIS");
              // Progress is the share of the route travelled, in percent, and is skipped when the
              // total is 0. Example: a total of 10000 with 2500 remaining gives 75.
              if (extras.getInt("ROUTE_ALL_DIS") != 0) {
                routeProgress = (extras.getInt("ROUTE_ALL_DIS") - extras.getInt("ROUTE_REMAIN_DIS"))
                    * 100 / extras.getInt("ROUTE_ALL_DIS");
              }
              updateFlag = 1;
            }
            if (carDirection != extras.getInt("CAR_DIRECTION")) {
              carDirection = extras.getInt("CAR_DIRECTION");
              updateFlag = 1;
            }
            if (routeAllTime != extras.getInt("ROUTE_ALL_TIME")) {
              routeAllTime = extras.getInt("ROUTE_ALL_TIME");
              updateFlag = 1;
            }

            if ((iconType != extras.getInt("ICON")) && (extras.getInt("KEY_TYPE") == 10001)) {
              iconType = extras.getInt("ICON");
              updateFlag = 1;
            }
          }

          // Sends at most one guidance frame per broadcast, however many fields changed.
          if (updateFlag == 1)
            sendGuideInfo();
        }
        catch (Exception e) {
          // Any exception from reading the extras is printed and dropped, so the receiver keeps
          // running.
          e.printStackTrace();
        }
    }
  }
}
