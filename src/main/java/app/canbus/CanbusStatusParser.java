/*
 * Decodes CAN frames whose command byte sits at index itself. Command 32 turns button codes into
 * key press and release events, and command 125 forwards a light byte to ControlHub and to the
 * CarConfig listeners. onInit registers the shared repeat-start task with the timer event bus, and
 * onRelease unregisters it and cancels the repeat task.
 */
package app.canbus;

import app.bluetooth.AppState;
import app.canbus2.ControlHub;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.settings.AppContext2;
import app.util.AudioControl;

public class CanbusStatusParser extends BaseModule {
  public int currentValue = 0;

  public int matchIndex;

  /**
   * Column 0 holds the button code and column 1 the key code for setKeyState; code 9 is also
   * handled specially below.
   */
  public int[][] pairTable = new int[][] { { 1, 7 }, { 2, 8 }, { 3, 4 }, { 4, 3 }, { 5, 12 }, { 7, 2 }, { 8, 13 }, { 9, 18 } };

  @Override
  public void onInit() {
        this.settings.packageNames = new String[] { "com.valdetra.canbus" };
        this.settings.flagE = 0x1;
        this.settings.flagF = 0x1;
        this.settings.flagG = 0x1;
        this.settings.flagO = 0x0;
    AppContext2.Timers.eventBus.register(ControlHub.CommandPackets.repeatStartTask, 1);
  }

  @Override
  public void parseFrame(byte[] rawData, int index, int length) {
    int pos = index + 0;
    byte commandByte = rawData[pos];
    if (commandByte == 32) {
      pos += 2;
      int value = (int) rawData[pos++];
      int flag = (int) rawData[pos++];
      this.currentValue = value & 255;
      int idx = 0;

      int found;
      // found ends at the matched row, or at pairTable.length. Every match, code 9 included,
      // overwrites matchIndex, because 0 is the only excluded code.
      while (true) {
        found = idx;
        if (idx >= this.pairTable.length) {
          break;
        }

        int[] entry = this.pairTable[idx];
        found = idx;
        if (this.currentValue == entry[0]) {
          if (this.currentValue != 0) {
            this.matchIndex = idx;
          }
          break;
        }
        ++idx;
      }

      // A press (flag 1) sends state 0 for the matched key, and a release (flag 0) sends state 1
      // for the remembered key and resets matchIndex to 255. Code 9 on a press instead sends key
      // 26 when phoneState is 3 or 5, or key 18 otherwise, as an immediate 0-then-1 pair.
      if (this.currentValue != 9) {
        if ((flag & 255) == 1) {
          if (found < this.pairTable.length) {
            ControlHub.CanbusKeys.setKeyState(this.pairTable[found][1], 0);
          }
        } else if ((flag & 255) == 0) {
          if (this.matchIndex < this.pairTable.length && this.matchIndex != 255) {
            ControlHub.CanbusKeys.setKeyState(this.pairTable[this.matchIndex][1], 1);
          }
          this.matchIndex = 255;
        }
      } else if ((flag & 255) == 1) {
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
    } else if (commandByte == 125) {
      pos += 2;
      // The payload is used only when the byte at index+2 is 1. pos then points at index+3: its
      // bits 3 and 4 go to applyLightStates, and its full value is dispatched as event 1049 with
      // ints {11, value}.
      if ((rawData[pos++] & 255) == 1) {
        ControlHub.CommandPackets.applyLightStates((rawData[pos] >> 3) & 1, (rawData[pos] >> 4) & 1, 0);
        AudioControl.ModuleCallbackList.dispatchAll(CarConfig.listeners, 1049, new int[] { 11, rawData[pos] & 255 }, null, null);
      }
    }
  }

  @Override
  public void onRelease() {
    AppContext2.Timers.eventBus.unregister(ControlHub.CommandPackets.repeatStartTask);
    ControlHub.CanbusKeys.cancelRepeat(ControlHub.CommandPackets.repeatTask);
  }

  @Override
  public ModuleData queryState(int queryId, int[] ints, float[] floats, String[] strings) {
    return null;
  }

  @Override
  public void sendValues(int id, int[] iValues, float[] fValues, String[] sValues) {
  }

  @Override
  public void registerCallbackWithMask(Request request, int index, int mask) {

  }
}
