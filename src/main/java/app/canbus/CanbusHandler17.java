/*
 * Turns raw frames from a vehicle bus into parameter updates, radar readings, key events and
 * camera changes, and turns numbered commands into MCU writes. parseFrame picks a branch from the
 * frame's first byte and reads its fields from startIndex + 2 onward. Key frames keep state
 * between calls: a press records which codeMap row matched, and a later release reuses that row.
 * onInit schedules a clock push and an ACC-on hook, and onRelease removes both. register replays
 * stored DataCanbus values to a callback.
 */
package app.canbus;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.DataCanbus;
import app.canbus2.CanbusKeys;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

import util.ModuleCallbackList;

import app.DataApp;
import module.main.DataMain;
import module.main.EventMain;

import dev.ToolkitDev;
import android.os.SystemProperties;
import android.text.format.Time;

import app.canbus2.ControlHub;
import module.main.HandlerMain;
import util.JumpPage;

/**
 * Bus handler whose settings, queued task and ACC hook are set up in onInit and taken down again
 * in onRelease.
 */
public class CanbusHandler17 extends BaseModule {
  /**
   * Last key code read from a key frame, masked to 0..255.
   */
  public int currentCode = 0;
  // pairs of {key code from the car, key sent to the system}
  public int[][] codeMap = new int[][]{{1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, -1}, {6, 12}, {7, 2}, {8, 18}, {9, 26}, {10, 13}};
  /**
   * Row in codeMap of the last pressed key. 255 means no press is pending, and it is set back to
   * 255 after every release frame.
   */
  public int matchedIndex = 255;
  /**
   * Pushes the local date and time to the MCU as five bytes.
   */
  public Runnable timeSyncTask = new Runnable() {
      @Override
      public void run() {
        Time currentTime = new Time(Time.getCurrentTimezone());
        currentTime.setToNow();
        // Time.year is the full year, so 2000 is taken off to make it fit in a byte.
        byte year = (byte) (currentTime.year - 2000);
        // Time.month counts from 0, so 1 is added to count months from 1.
        byte month = (byte) (currentTime.month + 1);
        byte day = (byte) currentTime.monthDay;
        byte hour = (byte) currentTime.hour;
        byte minute = (byte) currentTime.minute;
        ToolkitDev.writeMcu(227, 135, 5, year, month, day, hour, minute);
      }
  };

  @Override // app.canbus.BaseModule
  public void onInit() {
    // Sends parameter 1029 before any frame arrives.
    CanbusUtil.sendParam(1029, 1);
    this.settings.packageNames = new String[]{"com.valdetra.canbus"};
    this.settings.flagE = 1;
    this.settings.flagF = 1;
    this.settings.flagG = 1;
    this.settings.flagI = 1;
    // Queues the clock push; onRelease removes this same Runnable instance.
    CanbusUtil.addToQueueJ(this.timeSyncTask);
    EventMain.NE_ACC_ON.addNotify(ControlHub.CommandPackets.repeatStartTask, 1);
  }

  @Override // app.canbus.BaseModule
  public void cmd(int code, int[] intArgs, float[] floatArgs, String[] strArgs) {
    // The code picks a command. Cases 1, 3, 4 and 5 send only when intArgs has one element, and
    // codes not listed are ignored.
    switch (code) {
      case 0:
        // Case 0 sends intArgs[0] followed by a fixed 1, with a length field of 2.
        ToolkitDev.writeMcu(227, 130, 2, intArgs[0], 1);
        return;
      case 1:
        if (hasLength(intArgs, 1)) {
          ToolkitDev.writeMcu(227, 136, 1, intArgs[0]);
          return;
        }
        return;
      default:
        return;
      case 3:
        if (hasLength(intArgs, 1)) {
          ToolkitDev.writeMcu(227, 131, 1, intArgs[0]);
          return;
        }
        return;
      case 4:
        if (hasLength(intArgs, 1)) {
          ToolkitDev.writeMcu(227, 137, 1, intArgs[0]);
          return;
        }
        return;
      case 5:
        if (hasLength(intArgs, 1)) {
          ToolkitDev.writeMcu(227, 255, 1, intArgs[0]);
          return;
        }
        return;
      // Inverts a 0/1 flag. An argument of 1 sends 0, any other value sends 1, and a null or empty
      // array sends nothing.
      case 1003:
        if (intArgs != null && intArgs.length > 0) {
          if (intArgs[0] == 1) {
            ToolkitDev.writeMcu(227, -124, 1, 0);
            return;
          } else {
            ToolkitDev.writeMcu(227, -124, 1, 1);
            return;
          }
        }
        return;
      case 1005:
        // Sends intArgs[0] + 1 under the same command bytes as case 1003. For example, 0 goes out
        // as 1.
        ToolkitDev.writeMcu(227, -124, 1, intArgs[0] + 1);
        return;
    }
  }

  @Override // app.canbus.BaseModule
  public void parseFrame(byte[] buffer, int startIndex, int length) {
    // The byte at startIndex selects the frame type. Data fields start two bytes later, and types
    // not listed are ignored.
    switch (buffer[startIndex]) {
      case 4:
        byte zone1 = buffer[startIndex + 2];
        byte zone2 = buffer[startIndex + 3];
        byte zone3 = buffer[startIndex + 4];
        byte zone4 = buffer[startIndex + 5];
        byte zone5 = buffer[startIndex + 6];
        byte zone6 = buffer[startIndex + 7];
        byte zone7 = buffer[startIndex + 8];
        byte zone8 = buffer[startIndex + 9];
        // Each distance byte is masked to 0..255 before encodeDirection. Bytes 2 to 5 feed the
        // radarR* calls and bytes 6 to 9 feed the radarF* calls.
        HandlerMain.radarRl(ControlHub.CommandPackets.encodeDirection(zone1 & 255));
        HandlerMain.radarRml(ControlHub.CommandPackets.encodeDirection(255 & zone2));
        HandlerMain.radarRmr(ControlHub.CommandPackets.encodeDirection(255 & zone3));
        HandlerMain.radarRr(ControlHub.CommandPackets.encodeDirection(255 & zone4));
        HandlerMain.radarFl(ControlHub.CommandPackets.encodeDirection(255 & zone5));
        HandlerMain.radarFml(ControlHub.CommandPackets.encodeDirection(255 & zone6));
        HandlerMain.radarFmr(ControlHub.CommandPackets.encodeDirection(255 & zone7));
        HandlerMain.radarFr(ControlHub.CommandPackets.encodeDirection(zone8 & 255));
        return;
      case 8:
        byte stateBits = buffer[startIndex + 2];
        // Bits 7 and 6 swap between parameters 1 and 2 when DataCanbus.sDriverOnRight is not 0.
        if (DataCanbus.sDriverOnRight == 0) {
          CanbusUtil.sendParam(1, (stateBits >> 7) & 1);
          CanbusUtil.sendParam(2, (stateBits >> 6) & 1);
        } else {
          CanbusUtil.sendParam(1, (stateBits >> 6) & 1);
          CanbusUtil.sendParam(2, (stateBits >> 7) & 1);
        }
        CanbusUtil.sendParam(3, (stateBits >> 5) & 1);
        CanbusUtil.sendParam(4, (stateBits >> 4) & 1);
        CanbusUtil.sendParam(5, (stateBits >> 3) & 1);
        CanbusUtil.sendParam(0, (stateBits >> 2) & 1);
        return;
      case 16:
        byte optionBits = buffer[startIndex + 2];
        CanbusUtil.sendParam(99, (optionBits >> 3) & 1);
        CanbusUtil.sendParam(100, (optionBits >> 2) & 1);
        CanbusUtil.sendParam(101, (optionBits >> 1) & 1);
        CanbusUtil.sendParam(102, (optionBits >> 0) & 1);
        // Parameters 115 to 117 read bytes 5, 4 and 3 in reverse order.
        CanbusUtil.sendParam(115, buffer[startIndex + 5] & 255);
        CanbusUtil.sendParam(116, buffer[startIndex + 4] & 255);
        CanbusUtil.sendParam(117, buffer[startIndex + 3] & 255);
        CanbusUtil.sendParam(119, buffer[startIndex + 6] & 255);
        return;
      case 18:
        // Works only when the 360 camera is off and DataMain.sHostBackcar is 0. A nonzero state
        // opens the right camera unless its app is already on top, and a zero state refreshes it
        // only if it is on top.
        if (!CanbusUtil.isCamera360Enabled()) {
          int cameraState = buffer[startIndex + 2] & 255;
          if (DataMain.sHostBackcar == 0) {
            if (cameraState != 0) {
              if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                CanbusUtil.enableRightCamera();
                return;
              }
              return;
            } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
              CanbusUtil.refreshRightCamera();
              return;
            } else {
              return;
            }
          }
          return;
        }
        return;
      case 127:
        // Decodes the text after the type byte and one more byte, length - 2 bytes long, with the
        // platform's default charset.
        CanbusUtil.setDisplayName(new String(buffer, startIndex + 2, length - 2));
        return;
      case 1:
        byte keyByte = buffer[startIndex + 2];
        this.currentCode = keyByte & 255;
        int index = 0;
        // Linear search for the key code in column 0. If nothing matches, index ends at
        // codeMap.length and no key is sent for a press.
        while (true) {
          if (index >= this.codeMap.length) {
            break;
          } else if (this.currentCode != this.codeMap[index][0]) {
            index++;
          } else {
            // Code 0 has no row, so this guard never blocks a match here. An unmatched press
            // leaves matchedIndex as it was.
            if (this.currentCode != 0) {
              this.matchedIndex = index;
            }
            break;
          }
        }
        byte keyStateByte = buffer[startIndex + 3];
        int keyState = keyStateByte & 255;
        // A state of 1 presses the mapped key with argument 0. A state of 0 releases the stored
        // row's key with argument 1. For example, key byte 6 finds row 5, sends 12 with 0 on
        // press, and sends 12 with 1 on release.
        if (keyState == 1) {
          if (index < this.codeMap.length) {
            ControlHub.CanbusKeys.sendKey(this.codeMap[index][1], 0);
          }
        } else if (keyState == 0) {
          if (this.matchedIndex < this.codeMap.length && this.matchedIndex != 255) {
            int releaseIndex = this.matchedIndex;
            ControlHub.CanbusKeys.sendKey(this.codeMap[releaseIndex][1], 1);
          }
          this.matchedIndex = 255;
        }
        return;
      case 3:
        int acBits1 = buffer[startIndex + 2] & 255;
        int acBits2 = buffer[startIndex + 3] & 255;
        int leftTempRaw = buffer[startIndex + 4] & 255;
        int rightTemp = buffer[startIndex + 5] & 255;
        CanbusUtil.sendParam(10, (acBits1 >> 7) & 1);
        CanbusUtil.sendParam(11, (acBits1 >> 6) & 1);
        CanbusUtil.sendParam(13, (acBits1 >> 5) & 1);
        CanbusUtil.sendParam(14, (acBits1 >> 4) & 1);
        CanbusUtil.sendParam(16, (acBits1 >> 3) & 1);
        CanbusUtil.sendParam(20, (acBits1 >> 2) & 1);
        CanbusUtil.sendParam(19, (acBits1 >> 1) & 1);
        CanbusUtil.sendParam(18, (acBits1 >> 0) & 1);
        CanbusUtil.sendParam(65, (acBits2 >> 5) & 1);
        CanbusUtil.sendParam(12, (acBits2 >> 4) & 1);
        CanbusUtil.sendParam(21, acBits2 & 15);
        // The system property swaps which byte feeds the left and right temperatures.
        boolean reverseTemp = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
        int leftTemp = leftTempRaw;
        if (reverseTemp) {
          leftTemp = buffer[startIndex + 5] & 255;
          rightTemp = buffer[startIndex + 4] & 255;
        }
        // Raw values 17 and 33 map to -2 and -3. Any other value is scaled by 10, so a raw 22
        // sends 220.
        switch (leftTemp & 255) {
          case 17:
            CanbusUtil.sendParam(27, -2);
            break;
          case 33:
            CanbusUtil.sendParam(27, -3);
            break;
          default:
            CanbusUtil.sendParam(27, (leftTemp & 255) * 10);
            break;
        }
        switch (rightTemp & 255) {
          case 17:
            CanbusUtil.sendParam(28, -2);
            break;
          case 33:
            CanbusUtil.sendParam(28, -3);
            break;
          default:
            CanbusUtil.sendParam(28, (rightTemp & 255) * 10);
            break;
        }
        int outsideTempRaw = buffer[startIndex + 6] & 255;
        if (outsideTempRaw != 255) {
          // A raw 255 sends 0. Otherwise the result is (raw - 128) * 10 + 1000, so a raw 150 sends
          // 1220.
          HandlerMain.tempOut(((outsideTempRaw - 128) * 10) + 1000);
        } else {
          HandlerMain.tempOut(0);
        }
        // The high byte is not masked, so it is sign-extended. Bytes 0xFF, 0x10 give -240 rather
        // than 65296.
        int firstWord = (buffer[startIndex + 9] << 8) | (buffer[startIndex + 10] & 255);
        CanbusUtil.sendParam(105, firstWord);
        CanbusUtil.sendParam(1027, firstWord);
        int secondWord = (buffer[startIndex + 11] << 8) | (buffer[startIndex + 12] & 255);
        CanbusUtil.sendParam(106, secondWord);
        CanbusUtil.sendParam(1028, secondWord);
        return;
      case 10:
        int steerFlags = buffer[startIndex + 2] & 255;
        // Passes byte 4 before byte 3. A flag with bit 0 clear sends 1, and a flag with bit 0 set
        // sends 0.
        CanbusUtil.sendSteerAngleRaw(buffer[startIndex + 4], buffer[startIndex + 3], (steerFlags & 1) != 1 ? 1 : 0, 2560);
        return;
      case 11:
        // Each of the four flags takes a different bit from a different byte. Bytes 3 to 10 are
        // read again below as words.
        CanbusUtil.sendParam(129, (buffer[startIndex + 2] >> 3) & 1);
        CanbusUtil.sendParam(130, (buffer[startIndex + 3] >> 2) & 1);
        CanbusUtil.sendParam(131, (buffer[startIndex + 4] >> 1) & 1);
        CanbusUtil.sendParam(132, (buffer[startIndex + 5] >> 0) & 1);
        // The high byte is masked with 65280 here, so each word stays in the range 0..65535,
        // unlike the words in frame type 3.
        CanbusUtil.sendParam(125, ((buffer[startIndex + 3] << 8) & 65280 | (buffer[startIndex + 4] & 255)) & 65535);
        CanbusUtil.sendParam(126, ((buffer[startIndex + 5] << 8) & 65280 | (buffer[startIndex + 6] & 255)) & 65535);
        CanbusUtil.sendParam(127, ((buffer[startIndex + 7] << 8) & 65280 | (buffer[startIndex + 8] & 255)) & 65535);
        CanbusUtil.sendParam(128, ((buffer[startIndex + 9] << 8) & 65280 | (buffer[startIndex + 10] & 255)) & 65535);
        return;
      case 12:
        int backCarBit = (buffer[startIndex + 2] >> 7) & 1;
        // backCarBit is already 0 or 1, so the mask leaves it unchanged. The same bit also sets
        // the arm back-car state.
        CanbusUtil.sendParam(1013, backCarBit & Byte.MAX_VALUE);
        if (backCarBit != 0) {
          CanbusUtil.setArmBackCar(1);
          return;
        } else {
          CanbusUtil.setArmBackCar(0);
          return;
        }
      case 13:
        CanbusUtil.sendParam(120, (buffer[startIndex + 2] >> 1) & 1);
        CanbusUtil.sendParam(121, (buffer[startIndex + 2] >> 0) & 1);
        CanbusUtil.sendParam(122, buffer[startIndex + 3] & 255);
        CanbusUtil.sendParam(123, buffer[startIndex + 4] & 255);
        return;
      case 14:
        // Sends the signed byte as it is, so values of 128 and above arrive negative.
        CanbusUtil.sendParam(109, buffer[startIndex + 2]);
        return;
      default:
        return;
    }
  }

  @Override // app.canbus.BaseModule
  public void onRelease() {
    // Removes the hook and the queued task that onInit added, using the same instances. It also
    // takes repeatTask off the remove1STick list.
    EventMain.NE_ACC_ON.removeNotify(ControlHub.CommandPackets.repeatStartTask);
    CanbusUtil.removeFromQueueJ(this.timeSyncTask);
    HandlerAnalysis.remove1STick(ControlHub.CommandPackets.repeatTask);
  }

  @Override // app.canbus.BaseModule
  public void register(IModuleCallback callback, int updateCode, int update) {
    // Only codes 0 to 132 are replayed to the callback. Any other code is ignored, which keeps the
    // DataCanbus.DATA index in range.
    if (updateCode >= 0 && updateCode < 133) {
      ModuleCallbackList.update(callback, updateCode, DataCanbus.DATA[updateCode]);
    }
  }

  @Override // app.canbus.BaseModule
  public ModuleObject get(int commandId, int[] extraInts, float[] extraFloats, String[] extraStrings) {
    // Always returns null, whatever the arguments.
    return null;
  }
}
