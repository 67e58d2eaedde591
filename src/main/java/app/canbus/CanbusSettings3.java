/*
 * Bridges a car bus adapter, reached through MCU frames, to the head unit's settings screens and
 * system services. Outgoing traffic goes through ToolkitDev.writeMcu. cmd clamps UI requests and
 * routes them to sendCommand, sendSetting, sendQuery or raw frames, while a periodic clock task
 * and an ACC listener push the time and power state. Incoming frames arrive in parseFrame, which
 * checks their length with hasFrameBytes and dispatches on the first body byte. It publishes
 * decoded values through CanbusFactory.sendParam, or writes CanBusState.slotValues and notifies
 * CanBusState.widgetSlots only when a value changes. onInit registers the listeners and restores
 * mode from settingsStore, and onRelease removes those registrations.
 */
package app.canbus;
import app.DataApp;
import module.canbus.HandlerCanbus;
import module.radio.EventRadio;
import app.canbus2.CanbusKeys;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

import util.ModuleCallbackList;

import dev.ToolkitDev;

import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.ControlHub;
import util.JumpPage;
import util.SharedPreferencesHelper;

public class CanbusSettings3 extends BaseModule {
   /**
    * Static, so the values are shared by every instance and by other code; setLevel, setGain,
    * setBalance and setMode assign them and also persist them in settingsStore.
    */
   public static int level = 10;
   public static int gain = 10;
   public static int balance = 10;
   public static int mode = 0;
   public static final int[] rawValues = new int[12];
   /**
    * Last fan speed reported per line index in frame type 7, so a widget update is sent only when
    * that line's value changes; indexes used stay within 0..39 because lineCount is capped at 40.
    */
   public static final int[] cache = new int[256];

   public final int slotOne = 1;
   public final int slotTwo = 2;
   public final int slotThree = 3;
   public final int slotFour = 4;
   /**
    * Set when key 41 is pressed and cleared on its release, so a release only acts if a matching
    * press was seen first.
    */
   public boolean keyOn;
   /**
    * Each row maps an incoming key id (column 0) to the code passed to
    * ControlHub.CanbusKeys.sendKey (column 1); for example id 6 becomes 13 and id 23 becomes 12.
    */
   public int[][] idTable;
   /**
    * Row of idTable matched by the most recent key frame; the release branch reuses it, so a
    * release is reported with the code of the last matched key.
    */
   public int lastIndex;
   /**
    * Twelve entries indexed by a byte from frame type 8 that is first clamped to 0..11, so the
    * lookup can never go out of range; the chosen entry is published as parameter 109.
    */
   public final int[] levelSteps;
   public Runnable queryRunnable;
   /**
    * Runs on the ACC-on event and forwards DataMain.sAccOn to setPower.
    */
   public Runnable ackRunnable;
   /**
    * Polled from the CanbusFactory J queue; it writes the clock frame only when the 2-second time
    * slot or the 12/24-hour format has changed since the last write.
    */
   public Runnable clockRunnable;
   /**
    * Starts at -1 so the first clock run always differs from any real slot and writes the time at
    * once.
    */
   public long lastClockSlot;
   public int lastClockFormat;
   /**
    * Flipped on each release of key 41 while mode is 1; its new value decides whether the right
    * camera is enabled or refreshed.
    */
   public boolean wasMuted;
   public int currentId;
   /**
    * Keys used in this store: 1 level, 2 gain, 3 balance, 4 mode.
    */
   public SharedPreferencesHelper settingsStore;

   public CanbusSettings3() {
      super();

      this.levelSteps = new int[]{600, 100, 120, 200, 300, 400, 500, 600, 700, 800, 900, 1000};
      this.idTable = new int[][]{{1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 2}, {6, 13}, {7, 18}, {8, 26}, {23, 12}};
      this.queryRunnable = new Runnable() {
         @Override
         public void run() {
            // Sent on radio, app and playback events and from the J queue, so the adapter's status
            // is requested again whenever those change.
            ControlHub.CommandPackets.requestStatus();
         }
      };
      this.ackRunnable = new Runnable() {
         @Override
         public void run() {
            CanbusSettings3.this.setPower(DataMain.sAccOn);
         }
      };
      this.clockRunnable = new Runnable() {
         @Override
         public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // Dividing milliseconds by 2000 gives a slot number that only changes every two
            // seconds, which limits clock writes to at most one per slot.
            long timeSlot = time.toMillis(false) / 2000L;
            // 0 means 24-hour format, 1 means 12-hour; a change here forces a write even within
            // the same slot.
            int format = DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1;
            if (CanbusSettings3.this.lastClockSlot != timeSlot || CanbusSettings3.this.lastClockFormat != format) {
               CanbusSettings3.this.lastClockSlot = timeSlot;
               CanbusSettings3.this.lastClockFormat = format;
               // Time.month is 0-based, so 1 is added; the year is sent as an offset from 2000 in
               // one byte, e.g. 2024 gives 24.
               ToolkitDev.writeMcu(0xe3, 0x88, 6, (byte) (time.year - 2000), (byte) (time.month + 1), (byte) time.monthDay, format, (byte) time.hour, (byte) time.minute);
            }
         }
      };
      this.lastClockSlot = -1L;
      this.lastClockFormat = -1;
      this.wasMuted = false;
      this.currentId = 0;
      // Preferences are named after the runtime class, so a subclass would get its own store.
      this.settingsStore = new SharedPreferencesHelper(this.getClass().getSimpleName(), 32);
   }

   @Override
   public void onInit() {
      this.settings.packageNames = new String[]{"com.valdetra.canbus"};
      this.settings.typeValue = 1;
      this.settings.priorityValue = 1;
      this.settings.stateValue = 1;
      this.settings.modeValue = 1;
      this.settings.resetValue = 0;
      // The status-query runnable is hooked to events only when the bus is enabled; the clock and
      // ACC hooks below are always installed.
      if (CanBusState.isEnabled()) {
         EventRadio.NE_RADIO_FREQ.addNotify(this.queryRunnable, 1);
         EventRadio.NE_RADIO_BAND.addNotify(this.queryRunnable, 1);
         EventMain.NE_APP_ID.addNotify(this.queryRunnable, 1);
         CanbusFactory.addToQueueJ(this.queryRunnable);
         EventMain.NE_PLAY_TIME.addNotify(this.queryRunnable, 1);
         EventMain.NE_PLAY_TRACK.addNotify(this.queryRunnable, 1);
      }

      CanbusFactory.addToQueueJ(this.clockRunnable);
      EventMain.NE_ACC_ON.addNotify(this.ackRunnable, 1);
      // Initial queries 3, 4 and 7 go out as 0x8d frames with value 0, so the adapter reports
      // state without waiting for a change.
      this.sendQuery(3, 0);
      this.sendQuery(4, 0);
      this.sendQuery(7, 0);
      // Restores the persisted mode (default 0) into the shared static and publishes it as
      // parameter 157, the same parameter setMode uses, so listeners see the saved mode at start.
      mode = this.settingsStore.get(4, 0);
      CanbusFactory.sendParam(157, mode);
   }

   @Override
   public ModuleObject get(int type, int[] intValues, float[] floatValues, String[] stringValues) {
      return null;
   }

   @Override
   public void register(IModuleCallback req, int index, int op2) {
      // Only slots 0..157 are answered; the current value of that slot in CanBusState.slotValues
      // is delivered to the requester.
      if (index >= 0 && index < 158) {
         ModuleCallbackList.update(req, index, CanBusState.slotValues[index]);
      }

   }

   /**
    * Each case ignores a null or empty v and clamps or normalises v[0] in place, so the caller's
    * array is modified; for example type 5 with -4 sends 0 and with 9 sends 3, and boolean types
    * send 1 for any nonzero value. The UI type number is not always the command index, e.g. types
    * 26 to 34 map to commands 22 to 31 in a different order.
    */
   @Override
   public void cmd(int type, int[] v, float[] f, String[] s) {
      switch(type) {
      case 0:
         if (v == null || v.length <= 0) {
            break;
         }

         if (v[0] < 0) {
            v[0] = 0;
         } else if (v[0] > 10) {
            v[0] = 10;
         }

         this.sendCommand(0, v[0]);
         return;
      case 2:
         if (v == null || v.length <= 0) {
            break;
         }

         if (v[0] < 0) {
            v[0] = 0;
         } else if (v[0] > 2) {
            v[0] = 2;
         }

         this.sendCommand(2, v[0]);
         return;
      case 3:
         if (v == null || v.length <= 0) {
            break;
         }

         if (v[0] < 0) {
            v[0] = 0;
         } else if (v[0] > 2) {
            v[0] = 2;
         }

         this.sendCommand(3, v[0]);
         return;
      case 4:
         if (v == null || v.length <= 0) {
            break;
         }

         if (v[0] < 0) {
            v[0] = 0;
         } else if (v[0] > 2) {
            v[0] = 2;
         }

         this.sendCommand(4, v[0]);
         return;
      case 5:
         if (v == null || v.length <= 0) {
            break;
         }

         if (v[0] < 0) {
            v[0] = 0;
         } else if (v[0] > 3) {
            v[0] = 3;
         }

         this.sendCommand(5, v[0]);
         return;
      case 6:
         if (v == null || v.length <= 0) {
            break;
         }

         if (v[0] < 0) {
            v[0] = 0;
         } else if (v[0] > 4) {
            v[0] = 4;
         }

         this.sendCommand(6, v[0]);
         return;
      case 10:
         if (v == null || v.length <= 0) {
            break;
         }

         if (v[0] != 0) {
            v[0] = 1;
         }

         this.sendCommand(10, v[0]);
         return;
      case 11:
         if (v == null || v.length <= 0) {
            break;
         }

         if (v[0] < 0) {
            v[0] = 0;
         } else if (v[0] > 2) {
            v[0] = 2;
         }

         this.sendCommand(11, v[0]);
         return;
      case 12:
         if (v == null || v.length <= 0) {
            break;
         }

         if (v[0] != 0) {
            v[0] = 1;
         }

         this.sendCommand(12, v[0]);
         return;
      case 13:
         if (v == null || v.length <= 0) {
            break;
         }

         if (v[0] != 0) {
            v[0] = 1;
         }

         this.sendCommand(13, v[0]);
         return;
      case 15:
         if (v == null || v.length <= 0) {
            break;
         }

         this.sendCommand(15, 0);
         return;
      case 17:
         if (v == null || v.length <= 0) {
            break;
         }

         this.sendCommand(17, 0);
         return;
      case 18:
         if (v == null || v.length <= 0) {
            break;
         }

         if (v[0] != 0) {
            v[0] = 1;
         }

         this.sendCommand(18, v[0]);
         return;
      case 19:
         if (v == null || v.length <= 0) {
            break;
         }

         if (v[0] != 0) {
            v[0] = 1;
         }

         this.sendCommand(19, v[0]);
         return;
      case 21:
         if (v == null || v.length <= 0) {
            break;
         }

         if (v[0] < 0) {
            v[0] = 0;
         } else if (v[0] > 3) {
            v[0] = 3;
         }

         this.sendCommand(21, v[0]);
         return;
      case 22:
         if (v == null || v.length <= 0) {
            break;
         }

         if (v[0] < 0) {
            v[0] = 0;
         } else if (v[0] > 2) {
            v[0] = 2;
         }

         // Types 22 to 25 go through sendSetting (0x8c frames) with setting indexes 1 to 4 instead
         // of sendCommand.
         this.sendSetting(1, v[0]);
         return;
      case 23:
         if (v == null || v.length <= 0) {
            break;
         }

         if (v[0] < 0) {
            v[0] = 0;
         } else if (v[0] > 10) {
            v[0] = 10;
         }

         this.sendSetting(2, v[0]);
         return;
      case 24:
         if (v == null || v.length <= 0) {
            break;
         }

         if (v[0] < 0) {
            v[0] = 0;
         } else if (v[0] > 10) {
            v[0] = 10;
         }

         this.sendSetting(3, v[0]);
         return;
      case 25:
         if (v == null || v.length <= 0) {
            break;
         }

         if (v[0] < 0) {
            v[0] = 0;
         } else if (v[0] > 10) {
            v[0] = 10;
         }

         this.sendSetting(4, v[0]);
         return;
      case 26:
         if (v == null || v.length <= 0) {
            break;
         }

         if (v[0] != 0) {
            v[0] = 1;
         }

         this.sendCommand(22, v[0]);
         return;
      case 27:
         if (v == null || v.length <= 0) {
            break;
         }

         if (v[0] != 0) {
            v[0] = 1;
         }

         this.sendCommand(24, v[0]);
         return;
      case 28:
         if (v == null || v.length <= 0) {
            break;
         }

         if (v[0] != 0) {
            v[0] = 1;
         }

         this.sendCommand(25, v[0]);
         return;
      case 29:
         if (v == null || v.length <= 0) {
            break;
         }

         if (v[0] < 0) {
            v[0] = 0;
         } else if (v[0] > 2) {
            v[0] = 2;
         }

         this.sendCommand(27, v[0]);
         return;
      case 30:
         if (v == null || v.length <= 0) {
            break;
         }

         if (v[0] != 0) {
            v[0] = 1;
         }

         this.sendCommand(31, v[0]);
         return;
      case 31:
         if (v == null || v.length <= 0) {
            break;
         }

         if (v[0] != 0) {
            v[0] = 1;
         }

         this.sendCommand(28, v[0]);
         return;
      case 32:
         if (v == null || v.length <= 0) {
            break;
         }

         if (v[0] < 0) {
            v[0] = 0;
         } else if (v[0] > 2) {
            v[0] = 2;
         }

         this.sendCommand(29, v[0]);
         return;
      case 33:
         if (v == null || v.length <= 0) {
            break;
         }

         if (v[0] != 0) {
            v[0] = 1;
         }

         this.sendCommand(30, v[0]);
         return;
      case 34:
         if (v == null || v.length <= 0) {
            break;
         }

         if (v[0] != 0) {
            v[0] = 1;
         }

         this.sendCommand(26, v[0]);
         return;
      case 35:
         if (v == null || v.length <= 0) {
            break;
         }

         if (v[0] != 0) {
            v[0] = 1;
         }

         // Type 35 both sends setting 6 to the adapter and stores the value locally through
         // setMode, which persists it and republishes parameter 157.
         this.sendSetting(6, v[0]);
         this.setMode(v[0]);
         return;
      // Types 70 to 84 build 0x83 frames directly; the first data byte is chosen by the case and
      // the second carries the value, e.g. type 70 sends 8 for on and 9 for off.
      case 70:
         if (v != null && v.length > 0) {
            if (v[0] != 0) {
               v[0] = 8;
            } else {
               v[0] = 9;
            }

            ToolkitDev.writeMcu(0xe3, 0x83, 2, v[0], 0);
            break;
         }
         break;
      case 71:
         if (v != null && v.length > 0) {
            // Maps UI choice 2 to 5, 1 to 4 and anything else, including 0 and out-of-range
            // values, to 8.
            if (v[0] == 2) {
               v[0] = 5;
            } else if (v[0] == 1) {
               v[0] = 4;
            } else {
               v[0] = 8;
            }

            ToolkitDev.writeMcu(0xe3, 0x83, 2, v[0], 0);
            break;
         }
         break;
      case 72:
         if (v != null && v.length > 0) {
            ToolkitDev.writeMcu(0xe3, 0x83, 2, 1, 0);
            break;
         }
         break;
      case 73:
         if (v != null && v.length > 0) {
            if (v[0] != 0) {
               ToolkitDev.writeMcu(0xe3, 0x83, 2, 10, 1);
            } else {
               ToolkitDev.writeMcu(0xe3, 0x83, 2, 10, 0);
            }
            break;
         }
         break;
      case 80:
         if (v != null && v.length > 0) {
            if (v[0] < 0) {
               v[0] = 0;
            } else if (v[0] > 11) {
               v[0] = 11;
            }

            // After clamping to 0..11 the value is sent one higher, so the adapter receives 1..12;
            // e.g. UI value 0 is sent as 1.
            ToolkitDev.writeMcu(0xe3, 0x83, 2, 7, v[0] + 1);
            break;
         }
         break;
      case 81:
         if (v != null && v.length > 0) {
            if (v[0] != 0) {
               v[0] = 3;
            } else {
               v[0] = 2;
            }

            ToolkitDev.writeMcu(0xe3, 0x83, 2, v[0], 0);
            break;
         }
         break;
      case 82:
         if (v != null && v.length > 0) {
            if (v[0] < 0) {
               v[0] = 0;
            } else if (v[0] > 11) {
               v[0] = 11;
            }

            ToolkitDev.writeMcu(0xe3, 0x83, 2, 6, v[0] + 1);
            break;
         }
         break;
      case 83:
         if (v != null && v.length > 0) {
            if (v[0] != 0) {
               v[0] = 1;
            } else {
               v[0] = 0;
            }

            ToolkitDev.writeMcu(0xe3, 0x83, 2, 12, v[0]);
            break;
         }
         break;
      case 84:
         if (v != null && v.length > 0) {
            if (v[0] < 0) {
               v[0] = 0;
            } else if (v[0] > 126) {
               v[0] = 126;
            }

            ToolkitDev.writeMcu(0xe3, 0x83, 2, 11, v[0]);
            break;
         }
         break;
      case 100:
         if (v != null && this.hasLength(v, 2)) {
            // Request code 209 is handled specially: the second argument plus one is sent as the
            // first data byte with 0, instead of passing both values through.
            if (v[0] == 209) {
               ToolkitDev.writeMcu(0xe3, 0x8d, 2, v[1] + 1, 0);
            } else {
               ToolkitDev.writeMcu(0xe3, 0x8d, 2, v[0], v[1]);
            }
            break;
         }
         break;
      case 101:
         ToolkitDev.writeMcu(0xe3, 0x8d, 2, 8, 3);
         break;
      case 102:
         // Types 102 to 104 pass two raw values through unchanged on the 0x83, 0x8f and 0x8c
         // frames; 0x8f and 0x8c are the same frames sendCommand and sendSetting build.
         if (this.hasArgs(v, 2)) {
            ToolkitDev.writeMcu(0xe3, 0x83, 2, v[0], v[1]);
         }
         break;
      case 103:
         if (this.hasArgs(v, 2)) {
            ToolkitDev.writeMcu(0xe3, 0x8f, 2, v[0], v[1]);
         }
         break;
      case 104:
         if (this.hasArgs(v, 2)) {
            ToolkitDev.writeMcu(0xe3, 0x8c, 2, v[0], v[1]);
         }
         break;
      case 1005:
         if (v != null && v.length > 0) {
            // A value of 0 is replaced with 3 before the single-byte 0x8a frame is sent; any other
            // value goes out as given.
            if (v[0] == 0) {
               v[0] = 3;
            }

            ToolkitDev.writeMcu(0xe3, 0x8a, 1, v[0]);
         }
      }

   }

   @Override
   public void parseFrame(byte[] mcuData, int bodyOffset, int payloadLen) {
      if (!this.hasFrameBytes(mcuData, bodyOffset, payloadLen, 1)) {
         return;
      }

      switch(mcuData[bodyOffset]) {
      case 1: {
         if (!this.hasFrameBytes(mcuData, bodyOffset, payloadLen, 4)) {
            break;
         }

         // The id is read as a signed byte, so the comparison with 41 works directly, but other
         // ids are masked with 255 before table lookup.
         int id = mcuData[bodyOffset + 2];
         int isPressed = mcuData[bodyOffset + 3];
         if (id == 41) {
            if (isPressed == 1) {
               this.keyOn = true;
               break;
            } else if (isPressed == 0 && this.keyOn) {
               this.keyOn = false;
               if (mode == 1) {
                  this.wasMuted = !this.wasMuted;
                  if (!this.wasMuted) {
                     if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                        CanbusFactory.refreshRightCamera();
                     }
                  } else if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                     CanbusFactory.enableRightCamera();
                  }
                  break;
               } else {
                  break;
               }
            } else {
               break;
            }
         } else {
            // Key 24 is ignored, and other keys are forwarded only while the bus is enabled.
            if (id != 24 && CanBusState.isEnabled()) {
               this.currentId = id & 255;

               int i;
               // When no row matches, i ends equal to idTable.length, which is how the press
               // branch below tells a known key from an unknown one.
               for(i = 0; i < this.idTable.length; ++i) {
                  if (this.currentId == this.idTable[i][0]) {
                     if (this.currentId != 0) {
                        this.lastIndex = i;
                     }
                     break;
                  }
               }

               // A press sends the mapped code with 0 only for known keys; a release sends the
               // code of lastIndex with 1. For example a press of id 6 sends (13, 0) and its
               // release sends (13, 1).
               if ((isPressed & 255) != 0) {
                  if (i < this.idTable.length) {
                     ControlHub.CanbusKeys.sendKey(this.idTable[i][1], 0);
                  }
               } else if (i <= this.idTable.length) {
                  ControlHub.CanbusKeys.sendKey(this.idTable[this.lastIndex][1], 1);
               }
            }
            break;
         }
      }
      case 2: {
         if (!this.hasFrameBytes(mcuData, bodyOffset, payloadLen, 5)) {
            break;
         }

         byte byte5 = mcuData[bodyOffset + 2];
         byte byte7 = mcuData[bodyOffset + 3];
         byte byte8 = mcuData[bodyOffset + 4];
         // CanBusState.reverseFlag swaps which of bits 7 and 6 feeds parameters 1 and 2; the
         // remaining bits always go to parameters 3, 4, 5 and 0.
         if (CanBusState.reverseFlag == 0) {
            CanbusFactory.sendParam(1, byte5 >> 7 & 1);
            CanbusFactory.sendParam(2, byte5 >> 6 & 1);
         } else {
            CanbusFactory.sendParam(1, byte5 >> 6 & 1);
            CanbusFactory.sendParam(2, byte5 >> 7 & 1);
         }

         CanbusFactory.sendParam(3, byte5 >> 5 & 1);
         CanbusFactory.sendParam(4, byte5 >> 4 & 1);
         CanbusFactory.sendParam(5, byte5 >> 3 & 1);
         CanbusFactory.sendParam(0, byte5 >> 2 & 1);
         // Low nibble 1, 2 and 3 publish 1, 2 and 0 on parameter 1013; any other nibble publishes
         // nothing, so the previous value stands.
         switch(byte7 & 15) {
         case 1:
            CanbusFactory.sendParam(1013, 1);
            break;
         case 2:
            CanbusFactory.sendParam(1013, 2);
            break;
         case 3:
            CanbusFactory.sendParam(1013, 0);
         }

         // In mode 1 the high nibble drives the right camera: 1 opens it unless already on top,
         // any other value refreshes it if it is on top.
         if (mode == 1) {
            int id = byte7 >> 4 & 0xF;
            if (id == 1) {
               if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                  CanbusFactory.enableRightCamera();
               }
            } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
               CanbusFactory.refreshRightCamera();
            }
         }

         // The byte is passed without masking, so raw values of 128 and above arrive as negative
         // numbers.
         CanbusFactory.sendParam(118, byte8);
         break;
      }
      case 3: {
         if (!this.hasFrameBytes(mcuData, bodyOffset, payloadLen, 5)) {
            break;
         }

         byte byte9 = mcuData[bodyOffset + 2];
         byte byte10 = mcuData[bodyOffset + 3];
         byte byte11 = mcuData[bodyOffset + 4];
         // Bit 7 of the first byte decides the speed scale below: when it is 0 the raw value is
         // multiplied by 10.
         int iisOn = byte9 >> 7 & 1;
         if (iisOn == 0) {
            iisOn = 0;
         } else if (iisOn == 16) {
            iisOn = 10000;
         }

         // Each slot is written and widgets notified only when the value differs from what
         // slotValues already holds, avoiding repeated callbacks for unchanged frames.
         if (CanBusState.slotValues[138] != iisOn) {
            CanBusState.slotValues[138] = iisOn;
            ModuleCallbackList.update(CanBusState.widgetSlots, 138, new int[]{iisOn}, null, null);
         }

         int bit6 = byte9 >> 6 & 1;
         if (CanBusState.slotValues[147] != bit6) {
            CanBusState.slotValues[147] = bit6;
            ModuleCallbackList.update(CanBusState.widgetSlots, 147, new int[]{bit6}, null, null);
         }

         int bit5 = byte9 >> 5 & 1;
         if (CanBusState.slotValues[145] != bit5) {
            CanBusState.slotValues[145] = bit5;
            ModuleCallbackList.update(CanBusState.widgetSlots, 145, new int[]{bit5}, null, null);
         }

         int bit4 = byte9 >> 4 & 1;
         if (CanBusState.slotValues[146] != bit4) {
            CanBusState.slotValues[146] = bit4;
            ModuleCallbackList.update(CanBusState.widgetSlots, 146, new int[]{bit4}, null, null);
         }

         // Two bytes form a big-endian unsigned value; e.g. 0x01 and 0xF4 give 500, reported as
         // 5000 when bit 7 was 0.
         int carSpeed = ((byte10 & 255) << 8 | byte11 & 255) * (iisOn == 0 ? 10 : 1);
         if (CanBusState.slotValues[137] != carSpeed) {
            CanBusState.slotValues[137] = carSpeed;
            ModuleCallbackList.update(CanBusState.widgetSlots, 137, new int[]{carSpeed}, null, null);
         }
         break;
      }
      case 4: {
         if (!this.hasFrameBytes(mcuData, bodyOffset, payloadLen, 3)) {
            break;
         }

         byte byte12 = mcuData[bodyOffset + 2];
         // Bit 7 selects 12 values scaled by 10 (bit clear) or 6 unscaled values (bit set); the
         // second length check makes sure all those two-byte pairs are present.
         int id = byte12 >> 7 & 1;
         int byteCount = id == 0 ? 12 : 6;
         if (!this.hasFrameBytes(mcuData, bodyOffset, payloadLen, 3 + byteCount * 2)) {
            break;
         }
         if (CanBusState.slotValues[142] != byteCount) {
            CanBusState.slotValues[142] = byteCount;
            ModuleCallbackList.update(CanBusState.widgetSlots, 142, new int[]{byteCount}, null, null);
         }

         for(int i = 0; i < byteCount; ++i) {
            int pos = bodyOffset + 3 + i * 2;
            // The high byte is not masked, so each pair is a signed 16-bit value; e.g. 0xFF, 0x38
            // gives -200, or -2000 with scaling.
            int rawdata = (mcuData[pos] << 8 | mcuData[pos + 1] & 255) * (id == 0 ? 10 : 1);
            ModuleCallbackList.update(CanBusState.widgetSlots, 140, new int[]{i, rawdata}, null, null);
         }
         break;
      }
      case 5:
         if (!this.hasFrameBytes(mcuData, bodyOffset, payloadLen, 4)) {
            break;
         }

         // The two data bytes are forwarded as-is to HandlerCanbus.HandguijNew with the fixed
         // arguments true and 4860.
         HandlerCanbus.HandguijNew(mcuData[bodyOffset + 2], mcuData[bodyOffset + 3], true, 4860);
         break;
      case 6:
         if (!this.hasFrameBytes(mcuData, bodyOffset, payloadLen, 6)) {
            break;
         }

         if (CanBusState.isEnabled()) {
            // Each radar reading is masked to 0..255 and converted by
            // ControlHub.CommandPackets.encodeFanLevel before reaching HandlerMain; the two middle
            // sensors are both fed from the same byte.
            HandlerMain.radarRl(ControlHub.CommandPackets.encodeFanLevel(mcuData[bodyOffset + 3] & 255));
            HandlerMain.radarRml(ControlHub.CommandPackets.encodeFanLevel(mcuData[bodyOffset + 4] & 255));
            HandlerMain.radarRmr(ControlHub.CommandPackets.encodeFanLevel(mcuData[bodyOffset + 4] & 255));
            HandlerMain.radarRr(ControlHub.CommandPackets.encodeFanLevel(mcuData[bodyOffset + 5] & 255));
            break;
         }
         break;
      case 7: {
         if (!this.hasFrameBytes(mcuData, bodyOffset, payloadLen, 8)) {
            break;
         }

         byte byte15 = mcuData[bodyOffset + 2];
         byte byte17 = mcuData[bodyOffset + 3];
         byte byte18 = mcuData[bodyOffset + 4];
         byte byte19 = mcuData[bodyOffset + 5];
         byte byte20 = mcuData[bodyOffset + 6];
         byte byte21 = mcuData[bodyOffset + 7];
         // The low nibble is reported minus one, so a nibble of 0 publishes -1.
         int lineNum = (byte15 & 15) - 1;
         if (CanBusState.slotValues[139] != lineNum) {
            CanBusState.slotValues[139] = lineNum;
            ModuleCallbackList.update(CanBusState.widgetSlots, 139, new int[]{lineNum}, null, null);
         }

         int ffreqValue = byte17 & 255;
         // The line count is capped at 40; because the byte is masked with 255, the negative
         // branch cannot occur.
         int lineCount = ffreqValue >= 0 ? (ffreqValue > 40 ? 40 : ffreqValue) : 0;
         if (CanBusState.slotValues[144] != lineCount) {
            CanBusState.slotValues[144] = lineCount;
            ModuleCallbackList.update(CanBusState.widgetSlots, 144, new int[]{lineCount}, null, null);
         }

         int lineIndex = byte21 & 255;
         // The index is capped at lineCount - 1; when lineCount is 0 this gives -1, which the next
         // check turns into 0.
         lineIndex = lineIndex >= 0 ? (lineIndex > lineCount - 1 ? lineCount - 1 : lineIndex) : 0;
         if (lineIndex < 0) {
            lineIndex = 0;
         }

         int modelValue = byte20 & 15;
         if (modelValue != 0) {
            modelValue = 1;
         }

         // Unlike frame types 3 and 4 this value is little-endian: byte18 is the low byte and
         // byte19 the high byte, e.g. 0x2C, 0x01 gives 300, multiplied by 10 when the count byte
         // was 0.
         int fanSpeed = (byte19 & 255) << 8 | byte18 & 255;
         if (ffreqValue == 0) {
            fanSpeed *= 10;
         }

         if (cache[lineIndex] != fanSpeed) {
            cache[lineIndex] = fanSpeed;
            ModuleCallbackList.update(CanBusState.widgetSlots, 143, new int[]{lineIndex, fanSpeed, modelValue}, null, null);
         }
         break;
      }
      case 8: {
         if (!this.hasFrameBytes(mcuData, bodyOffset, payloadLen, 3)) {
            break;
         }

         byte byte23 = mcuData[bodyOffset + 2];
         // Subtype 1 needs 17 bytes and subtype 2 needs 20; other subtypes are ignored. Both
         // publish their packed flags on parameters 104 to 108 and their step index on 109.
         if (byte23 == 1) {
            if (!this.hasFrameBytes(mcuData, bodyOffset, payloadLen, 17)) {
               break;
            }
            CanbusFactory.sendParam(98, mcuData[bodyOffset + 3] & 255);
            // Multi-byte fields are big-endian with each byte masked into place; three-byte fields
            // use the 0xFF0000 mask for the top byte, e.g. 0x01, 0x02, 0x03 give 66051.
            CanbusFactory.sendParam(99, mcuData[bodyOffset + 4] << 8 & '\uff00' | mcuData[bodyOffset + 5] & 255);
            CanbusFactory.sendParam(100, mcuData[bodyOffset + 6] << 8 & '\uff00' | mcuData[bodyOffset + 7] & 255);
            CanbusFactory.sendParam(101, mcuData[bodyOffset + 8] << 8 & '\uff00' | mcuData[bodyOffset + 9] & 255);
            CanbusFactory.sendParam(102, mcuData[bodyOffset + 10] << 16 & 16711680 | mcuData[bodyOffset + 11] << 8 & '\uff00' | mcuData[bodyOffset + 12] & 255);
            CanbusFactory.sendParam(103, mcuData[bodyOffset + 13] << 8 & '\uff00' | mcuData[bodyOffset + 14] & 255);
            byte byte28 = mcuData[bodyOffset + 15];
            CanbusFactory.sendParam(104, byte28 & 3);
            CanbusFactory.sendParam(105, byte28 >> 2 & 3);
            CanbusFactory.sendParam(106, byte28 >> 4 & 3);
            CanbusFactory.sendParam(107, byte28 >> 6 & 1);
            CanbusFactory.sendParam(108, byte28 >> 7 & 1);
            int iidx = mcuData[bodyOffset + 16] & 255;
            // The masked byte is clamped to 11 so it always indexes levelSteps; e.g. a raw 20
            // selects entry 11, which is 1000.
            iidx = iidx < 0 ? 0 : (iidx > 11 ? 11 : iidx);
            CanbusFactory.sendParam(109, this.levelSteps[iidx]);
         } else if (byte23 == 2) {
            if (!this.hasFrameBytes(mcuData, bodyOffset, payloadLen, 20)) {
               break;
            }
            CanbusFactory.sendParam(110, mcuData[bodyOffset + 3] << 16 & 16711680 | mcuData[bodyOffset + 4] << 8 & '\uff00' | mcuData[bodyOffset + 5] & 255);
            CanbusFactory.sendParam(111, mcuData[bodyOffset + 6] << 8 & '\uff00' | mcuData[bodyOffset + 7] & 255);
            CanbusFactory.sendParam(112, mcuData[bodyOffset + 8] << 16 & 16711680 | mcuData[bodyOffset + 9] << 8 & '\uff00' | mcuData[bodyOffset + 10] & 255);
            CanbusFactory.sendParam(113, mcuData[bodyOffset + 11] << 8 & '\uff00' | mcuData[bodyOffset + 12] & 255);
            CanbusFactory.sendParam(114, mcuData[bodyOffset + 13] << 16 & 16711680 | mcuData[bodyOffset + 14] << 8 & '\uff00' | mcuData[bodyOffset + 15] & 255);
            CanbusFactory.sendParam(115, mcuData[bodyOffset + 16] << 8 & '\uff00' | mcuData[bodyOffset + 17] & 255);
            byte byte29 = mcuData[bodyOffset + 18];
            CanbusFactory.sendParam(104, byte29 & 3);
            CanbusFactory.sendParam(105, byte29 >> 2 & 3);
            CanbusFactory.sendParam(106, byte29 >> 4 & 3);
            CanbusFactory.sendParam(107, byte29 >> 6 & 1);
            CanbusFactory.sendParam(108, byte29 >> 7 & 1);
            int iidx = mcuData[bodyOffset + 19] & 255;
            iidx = iidx < 0 ? 0 : (iidx > 11 ? 11 : iidx);
            CanbusFactory.sendParam(109, this.levelSteps[iidx]);
         }
         break;
      }
      case 10: {
         if (!this.hasFrameBytes(mcuData, bodyOffset, payloadLen, 7)) {
            break;
         }

         byte byte30 = mcuData[bodyOffset + 2];
         byte byte31 = mcuData[bodyOffset + 3];
         byte byte32 = mcuData[bodyOffset + 4];
         byte byte33 = mcuData[bodyOffset + 5];
         byte byte34 = mcuData[bodyOffset + 6];
         // Each bit field is shifted and masked to its width and published on its own parameter;
         // the parameter numbers do not follow the bit order.
         CanbusFactory.sendParam(120, byte30 >> 6 & 3);
         CanbusFactory.sendParam(119, byte30 >> 4 & 3);
         CanbusFactory.sendParam(121, byte30 & 15);
         CanbusFactory.sendParam(122, byte31 >> 4 & 7);
         CanbusFactory.sendParam(123, byte31 >> 2 & 3);
         CanbusFactory.sendParam(124, byte31 & 3);
         CanbusFactory.sendParam(125, byte32 >> 7 & 1);
         CanbusFactory.sendParam(126, byte32 >> 4 & 3);
         CanbusFactory.sendParam(131, byte33 >> 7 & 1);
         CanbusFactory.sendParam(127, byte33 >> 6 & 1);
         CanbusFactory.sendParam(129, byte33 >> 5 & 1);
         CanbusFactory.sendParam(130, byte33 >> 4 & 1);
         CanbusFactory.sendParam(132, byte33 >> 3 & 1);
         CanbusFactory.sendParam(133, byte33 >> 2 & 1);
         CanbusFactory.sendParam(136, byte33 & 3);
         CanbusFactory.sendParam(151, byte34 >> 7 & 1);
         CanbusFactory.sendParam(134, byte34 >> 6 & 1);
         CanbusFactory.sendParam(152, byte34 >> 4 & 3);
         CanbusFactory.sendParam(135, byte34 >> 3 & 1);
         CanbusFactory.sendParam(128, byte34 >> 2 & 1);
         break;
      }
      case 11: {
         if (!this.hasFrameBytes(mcuData, bodyOffset, payloadLen, 6)) {
            break;
         }

         // Each of the four bytes is masked to 0..255 and capped, at 2 for the first and 10 for
         // the rest; the negative branches cannot be reached after masking.
         int id = mcuData[bodyOffset + 2] & 255;
         if (id >= 0) {
            if (id > 2) {
               id = 2;
            }
         } else {
            id = 0;
         }

         CanbusFactory.sendParam(153, id);
         id = mcuData[bodyOffset + 3] & 255;
         if (id >= 0) {
            if (id > 10) {
               id = 10;
            }
         } else {
            id = 0;
         }

         // Level, balance and gain are stored through their setters, which persist them, before
         // being published on parameters 154 to 156.
         this.setLevel(id);
         CanbusFactory.sendParam(154, id);
         id = mcuData[bodyOffset + 4] & 255;
         if (id >= 0) {
            if (id > 10) {
               id = 10;
            }
         } else {
            id = 0;
         }

         this.setBalance(id);
         CanbusFactory.sendParam(155, id);
         id = mcuData[bodyOffset + 5] & 255;
         if (id >= 0) {
            if (id > 10) {
               id = 10;
            }
         } else {
            id = 0;
         }

         this.setGain(id);
         CanbusFactory.sendParam(156, id);
         break;
      }
      case 12: {
         if (!this.hasFrameBytes(mcuData, bodyOffset, payloadLen, 7)) {
            break;
         }

         byte cByte2 = mcuData[bodyOffset + 2];
         byte cByte3 = mcuData[bodyOffset + 3];
         byte cByte4 = mcuData[bodyOffset + 4];
         byte cByte5 = mcuData[bodyOffset + 5];
         byte cByte6 = mcuData[bodyOffset + 6];
         CanbusFactory.sendParam(10, cByte2 >> 7 & 1);
         CanbusFactory.sendParam(11, cByte2 >> 6 & 1);
         CanbusFactory.sendParam(12, cByte2 >> 5 & 1);
         CanbusFactory.sendParam(13, cByte2 >> 3 & 1);
         CanbusFactory.sendParam(14, cByte2 >> 2 & 1);
         CanbusFactory.sendParam(16, cByte2 & 1);
         CanbusFactory.sendParam(18, cByte3 >> 7 & 1);
         CanbusFactory.sendParam(19, cByte3 >> 6 & 1);
         CanbusFactory.sendParam(20, cByte3 >> 5 & 1);
         CanbusFactory.sendParam(21, cByte3 & 15);
         CanbusFactory.sendParam(64, cByte3 >> 4 & 1);
         // When the persist.fyt.reversetemp system property is true, the two temperature bytes are
         // swapped before decoding, so parameter 27 reads byte 5 and parameter 28 reads byte 4.
         boolean reTemp = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
         if (reTemp) {
            cByte4 = mcuData[bodyOffset + 5];
            cByte5 = mcuData[bodyOffset + 4];
         }

         int id = cByte4 & 255;
         // Raw 0 is published as -2 and raw 127 as -3; every other value 1..255 is published
         // unchanged.
         switch(id) {
         case 0:
            CanbusFactory.sendParam(27, -2);
            break;
         case 127:
            CanbusFactory.sendParam(27, -3);
            break;
         default:
            CanbusFactory.sendParam(27, id);
         }

         id = cByte5 & 255;
         switch(id) {
         case 0:
            CanbusFactory.sendParam(28, -2);
            break;
         case 127:
            CanbusFactory.sendParam(28, -3);
            break;
         default:
            CanbusFactory.sendParam(28, id);
         }

         CanbusFactory.sendParam(65, cByte6 >> 7 & 1);
         CanbusFactory.sendParam(37, cByte6 & 1);
         break;
      }
      case 127: {
         // Needs at least the two header bytes and the whole payload inside the array; the rest of
         // the payload is taken as the name.
         if (payloadLen < 2 || !this.hasFrameBytes(mcuData, bodyOffset, payloadLen, payloadLen)) {
            break;
         }

         int deviceNameSize = payloadLen - 2;
         // Decoded with the platform default charset; a payload of exactly 2 bytes gives an empty
         // name.
         String deviceName = new String(mcuData, bodyOffset + 2, deviceNameSize);
         CanbusFactory.setDisplayName(deviceName);
         break;
      }
      default:
         return;
      }

   }

   @Override
   public void onRelease() {
      // Removes every registration onInit makes, including the query hooks that onInit only adds
      // while the bus is enabled.
      EventRadio.NE_RADIO_FREQ.removeNotify(this.queryRunnable);
      EventRadio.NE_RADIO_BAND.removeNotify(this.queryRunnable);
      EventMain.NE_APP_ID.removeNotify(this.queryRunnable);
      CanbusFactory.removeFromQueueJ(this.queryRunnable);
      EventMain.NE_PLAY_TIME.removeNotify(this.queryRunnable);
      EventMain.NE_PLAY_TRACK.removeNotify(this.queryRunnable);
      CanbusFactory.removeFromQueueJ(this.clockRunnable);
      EventMain.NE_ACC_ON.removeNotify(this.ackRunnable);
   }

   public final void sendSetting(int index, int value) {
      // Settings use the 0x8c frame with two data bytes, index then value.
      ToolkitDev.writeMcu(0xe3, 0x8c, 2, index, value);
   }

   public final void sendCommand(int index, int value) {
      // Commands use the 0x8f frame with two data bytes, index then value.
      ToolkitDev.writeMcu(0xe3, 0x8f, 2, index, value);
   }

   public final void setPower(int powerState) {
      // Inverts the flag for command 23: a power state of 0 sends 1 and any other state sends 0.
      this.sendCommand(23, (byte)(powerState == 0 ? 1 : 0));
   }

   public final void sendQuery(int index, int value) {
      // Queries use the 0x8d frame with two data bytes, index then value.
      ToolkitDev.writeMcu(0xe3, 0x8d, 2, index, value);
   }

   public final boolean hasArgs(int[] values, int count) {
      return values != null && values.length >= count;
   }

   private boolean hasFrameBytes(byte[] data, int offset, int payloadLen, int count) {
      // Accepts only when the array exists, the offset is non-negative, count fits within
      // payloadLen and offset + count does not pass the array end, so indexes
      // offset..offset+count-1 can be read; e.g. with a 10-byte array, offset 4 and count 6 pass
      // but count 7 fails.
      return data != null && offset >= 0 && count <= payloadLen && offset <= data.length - count;
   }

   public final void setLevel(int newLevel) {
      level = newLevel;
      // Writes to the store only when the stored value (default 10) differs, avoiding redundant
      // writes when frames repeat the same level.
      int previous = this.settingsStore.get(1, 10);
      if (previous != level) {
         this.settingsStore.putDelay(1, level);
      }

   }

   /**
    * Besides persisting under key 4, this always republishes parameter 157, so listeners are told
    * the mode even when it is unchanged.
    */
   public final void setMode(int newMode) {
      mode = newMode;
      int previous = this.settingsStore.get(4, 0);
      if (previous != mode) {
         this.settingsStore.putDelay(4, mode);
      }

      CanbusFactory.sendParam(157, newMode);
   }

   public final void setBalance(int newBalance) {
      balance = newBalance;
      // Uses -2 as the read default, so the first real balance value is always stored.
      int previous = this.settingsStore.get(3, -2);
      if (previous != balance) {
         this.settingsStore.putDelay(3, balance);
      }

   }

   public final void setGain(int newGain) {
      gain = newGain;
      // Uses -2 as the read default, so the first real gain value is always stored.
      int previous = this.settingsStore.get(2, -2);
      if (previous != gain) {
         this.settingsStore.putDelay(2, gain);
      }

   }
}
