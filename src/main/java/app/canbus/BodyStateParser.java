/*
 * Decodes CAN frames whose command byte sits at index+1. Command 18 becomes six on/off parameters,
 * command 17 drives steering-wheel key events and a steering angle, and 0xF0 sets a display name.
 * currentValue and matchIndex carry the last pressed button from a press frame to the release
 * frame that follows it.
 */
package app.canbus;

import app.bluetooth.AppState;
import app.canbus2.ControlHub;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.util.AudioControl;

public class BodyStateParser extends BaseModule {
  public int currentValue = 255;

  public int matchIndex;

  /**
   * Column 0 is the button code read from byte index+4 of a command 17 frame, and column 1 is the
   * key code handed to setKeyState.
   */
  public int[][] pairTable = new int[][] { { 1, 7 }, { 2, 8 }, { 3, 12 }, { 4, 13 }, { 5, 18 }, { 8, 4 }, { 9, 3 }, { 11, 2 } };

  @Override
  public void onInit() {
        this.settings.packageNames = null;
        this.settings.flagE = 1;
        this.settings.flagF = 0;
        this.settings.flagG = 0;
        this.settings.flagO = 0;
        this.settings.flagQ = 0;
        this.settings.flagI = 0;
        this.settings.flagH = 0;
  }

  @Override
  public void parseFrame(byte[] rawData, int index, int length) {
    int pos = 1 + index;
    byte commandByte = rawData[pos];
    int value;
    if (commandByte == 18) {
      pos += 3;
      value = (int) rawData[pos++];
      // layoutFlag only swaps whether bit 7 or bit 6 feeds parameter 1; the other bit feeds
      // parameter 2.
      if (CarConfig.layoutFlag == 0) {
        CanbusTools.sendParam(1, (value >> 7) & 1);
        CanbusTools.sendParam(2, (value >> 6) & 1);
      } else {
        CanbusTools.sendParam(1, (value >> 6) & 1);
        CanbusTools.sendParam(2, (value >> 7) & 1);
      }
      CanbusTools.sendParam(3, (value >> 4) & 1);
      CanbusTools.sendParam(4, (value >> 5) & 1);
      CanbusTools.sendParam(5, (value >> 3) & 1);
      CanbusTools.sendParam(0, (value >> 2) & 1);
    } else if (commandByte == 17) {
      pos += 3;
      value = (int) rawData[pos++];
      int flag = (int) rawData[pos++];
      this.currentValue = value & 255;
      int idx = 0;
      int leftover;

      // leftover ends at the matched row, or at pairTable.length when the code is absent.
      // matchIndex is updated only on a match, and never for code 5.
      while (true) {
        if (idx >= this.pairTable.length) {
          leftover = idx;
          break;
        }

        int[] entry = this.pairTable[idx];
        if (this.currentValue == entry[0]) {
          leftover = idx;
          if (this.currentValue != 0 && this.currentValue != 5) {
            this.matchIndex = idx;
            leftover = idx;
          }
          break;
        }

        ++idx;
      }

      if (this.currentValue != 5) {
        // Flag 1 is a press and sends state 0 for the matched key. Flag 0 is a release and sends
        // state 1 for the remembered key, then 255 stops a second release from sending anything.
        // Example: code 3 with flag 1 sends key 12 with state 0, and the next release sends key 12
        // with state 1.
        if ((flag & 255) == 1) {
          if (leftover < this.pairTable.length) {
            ControlHub.CanbusKeys.setKeyState(this.pairTable[leftover][1], 0);
          }
        } else if ((flag & 255) == 0) {
          if (this.matchIndex < this.pairTable.length && this.matchIndex != 255) {
            ControlHub.CanbusKeys.setKeyState(this.pairTable[this.matchIndex][1], 1);
          }
          this.matchIndex = 255;
        }
      } else if ((flag & 255) == 1) {
        // Code 5 bypasses the table and sends key 26 when phoneState is 3 or 5, or key 18
        // otherwise, with states 0 and 1 sent back to back.
        switch(AppState.BtState.phoneState) {
        case 3:
          ControlHub.CanbusKeys.setKeyState(26, 0);
          ControlHub.CanbusKeys.setKeyState(26, 1);
          break;
        case 4:
          ControlHub.CanbusKeys.setKeyState(18, 0);
          ControlHub.CanbusKeys.setKeyState(18, 1);
          break;
        case 5:
          ControlHub.CanbusKeys.setKeyState(26, 0);
          ControlHub.CanbusKeys.setKeyState(26, 1);
          break;
        default:
          ControlHub.CanbusKeys.setKeyState(18, 0);
          ControlHub.CanbusKeys.setKeyState(18, 1);
        }
      }

      // Runs for every command 17 frame, passing the bytes at index+9 and index+8 masked to
      // 0..255.
      CanbusTools.sendSteerAngleSigned16(rawData[index + 8 + 1] & 255, rawData[index + 8] & 255, true, 540);
    } else if (commandByte == -16) {
      // -16 is 0xF0 read as a signed byte; the name takes length-2 bytes from index+2 in the
      // platform default charset.
      CanbusTools.setDisplayName(new String(rawData, pos + 1, length - 2));
    }

  }

  @Override
  public void onRelease() {
  }

  @Override
  public void sendValues(int id, int[] iValues, float[] fValues, String[] sValues) {
  }

  @Override
  public void registerCallbackWithMask(Request request, int index, int mask) {
    if (index >= 0 && index < 7) {
      AudioControl.ModuleCallbackList.sendInts(request, index, CarConfig.slotValues[index]);
    }
  }

  @Override
  public ModuleData queryState(int queryId, int[] ints, float[] floats, String[] strings) {
    return null;
  }

}
