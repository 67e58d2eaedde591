/*
 * Decodes CAN frames whose command byte sits at index. Command 1 turns button codes into immediate
 * key press-release pairs. Command 2 unpacks bit flags, a four-bit value, two specially coded
 * bytes and a level for MainControl. Command 101 yields two 16-bit parameters, and 127 sets a
 * display name. onInit registers the shared repeat-start task and, in any non-portrait
 * orientation, queues refreshTask; onRelease undoes both and cancels the repeat task.
 */
package app.canbus;

import android.content.res.Configuration;
import android.os.SystemProperties;

import app.App;
import app.canbus2.ControlHub;
import app.ipc.Request;
import app.settings.AppContext2;
import app.util.AudioControl;

public class ClimateFrameParser extends BaseModule {
  public int currentValue = 0;

  public int matchIndex;

  /**
   * Column 0 is the button code from index+2 and column 1 the key code. Row 0 maps code 0 to -1,
   * and codes 20 and 34 share key 18; the scan stops at the first matching row.
   */
  public int[][] pairTable = new int[][] { { 0, -1 }, { 1, 7 }, { 2, 8 }, { 3, 4 }, { 4, 3 }, { 7, 2 }, { 19, 12 }, { 20, 18 }, { 21, 26 },
      { 32, 0 }, { 33, 29 }, { 34, 18 }, { 35, 54 }, { 36, 1 }, { 37, 21 } };

  /**
   * Queued by onInit only outside portrait orientation, and removed again in onRelease.
   */
  public Runnable refreshTask = new Runnable() {
    @Override
    public void run() {
      ControlHub.CommandPackets.sendDisplayInfo();
    }
  };

  @Override
  public void onInit() {
        this.settings.packageNames = null;
        this.settings.flagE = 1;
        this.settings.flagF = 1;
        this.settings.flagG = 1;
        this.settings.flagO = 1;
        this.settings.flagI = 0;
    AppContext2.Timers.eventBus.register(ControlHub.CommandPackets.repeatStartTask,0x1);
    if (App.getInstance().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
      CanbusTools.addToQueueJ(this.refreshTask);
    }
  }

  @Override
  public void parseFrame(byte[] rawData, int index, int length) {
        int pos = index + 0;
        byte cmd = rawData[pos];
        int value;

        if (cmd == 1) {
            pos += 2;
            value = rawData[pos++];
            int flag = rawData[pos++];
            this.currentValue = (0xFF & value);
            int idx = 0;
            int[][] table;
            // idx ends at the matched row or at table.length; code 0 matches row 0 but does not
            // overwrite matchIndex.
            while (true) {
                table = this.pairTable;
                if (idx >= table.length) {
                    break;
                }

                if (this.currentValue != table[idx][0]) {
                    ++idx;
                    continue;
                }

                if (this.currentValue != 0) {
                    this.matchIndex = idx;
                }
                break;
            }

            // Only press frames (flag 1) with a match act, sending state 0 and then 1 at once;
            // release frames do nothing here. Example: code 19 sends key 12 with state 0, then 1.
            if ((flag & 255) == 1 && idx < table.length) {
                ControlHub.CanbusKeys.setKeyState(table[idx][1], 0);
                ControlHub.CanbusKeys.setKeyState(this.pairTable[idx][1], 1);
            }

            return;
        }

        if (cmd != 2) {
            if (cmd != 101) {
                if (cmd == 127) {
                    pos += 2;
                    CanbusTools.setDisplayName(new String(rawData, pos, length - 2));
                }
            } else {
                pos += 2;
                // These are two big-endian 16-bit values: index+2 is the high byte of parameter
                // 1032, and index+4 the high byte of 1031. The shifted byte is sign-extended, so &
                // 65280 keeps only bits 8 to 15; bytes 0x01, 0x2C give 300.
                CanbusTools.sendParam(1032, (rawData[pos++] << 8 & 65280) | (rawData[pos++] & 255));
                CanbusTools.sendParam(1031, (rawData[pos++] << 8 & 65280) | (rawData[pos++] & 255));
            }
        } else {
            pos += 2;
            // Byte index+2 maps bit 7 down to bit 0 onto the eight parameters in the order listed.
            CanbusTools.sendParam(10, (rawData[pos] >> 7) & 1);
            CanbusTools.sendParam(11, (rawData[pos] >> 6) & 1);
            CanbusTools.sendParam(52, (rawData[pos] >> 5) & 1);
            CanbusTools.sendParam(13, (rawData[pos] >> 4) & 1);
            CanbusTools.sendParam(65, (rawData[pos] >> 3) & 1);
            CanbusTools.sendParam(16, (rawData[pos] >> 2) & 1);
            CanbusTools.sendParam(14, (rawData[pos] >> 1) & 1);
            CanbusTools.sendParam(12, (rawData[pos] >> 0) & 1);
            pos += 1;
            // Kept because its bit 7 decides, once the two coded bytes are read, whether the level
            // byte at index+6 is used.
            int statusPos = pos;
            CanbusTools.sendParam(18, (rawData[pos] >> 6) & 1);
            CanbusTools.sendParam(19, (rawData[pos] >> 5) & 1);
            CanbusTools.sendParam(20, (rawData[pos] >> 4) & 1);
            CanbusTools.sendParam(21, rawData[pos++] & 15);
            // The property only swaps destinations: normally index+4 goes to parameter 27 and
            // index+5 to 28, and when it is true they are reversed. Each byte is sent unchanged
            // except 0, 127 and 255, which become -2, -1 and -3.
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                value = rawData[pos++] & 255;
                switch(value) {
                case 0:
                    CanbusTools.sendParam(28, -2);
                    break;
                case 127:
                    CanbusTools.sendParam(28, -1);
                    break;
                case 255:
                    CanbusTools.sendParam(28, -3);
                    break;
                default:
                    CanbusTools.sendParam(28, value);
                }

                value = rawData[pos++] & 255;
                switch(value) {
                case 0:
                    CanbusTools.sendParam(27, -2);
                    break;
                case 127:
                    CanbusTools.sendParam(27, -1);
                    break;
                case 255:
                    CanbusTools.sendParam(27, -3);
                    break;
                default:
                    CanbusTools.sendParam(27, value);
                }
            } else {
                value = rawData[pos++] & 255;
                switch(value) {
                case 0:
                    CanbusTools.sendParam(27, -2);
                    break;
                case 127:
                    CanbusTools.sendParam(27, -1);
                    break;
                case 255:
                    CanbusTools.sendParam(27, -3);
                    break;
                default:
                    CanbusTools.sendParam(27, value);
                }

                value = rawData[pos++] & 255;
                switch(value) {
                case 0:
                    CanbusTools.sendParam(28, -2);
                    break;
                case 127:
                    CanbusTools.sendParam(28, -1);
                    break;
                case 255:
                    CanbusTools.sendParam(28, -3);
                    break;
                default:
                    CanbusTools.sendParam(28, value);
                }
            }

            // If bit 7 of the byte at index+3 is clear, the byte at index+6 is ignored and the
            // level is set to 0.
            value = (rawData[statusPos] >> 7) & 1;
            if (value == 1) {
                int level = rawData[pos] & 127;
                // High bit set means the level lies below 1000
                if ((rawData[pos] & 128) <= 0) {
                    // Example: 0x05 gives 5*10+1000 = 1050, while 0x85 keeps 5 after & 127 and
                    // gives 1000-50 = 950.
                    level = level * 10 + 1000;
                } else {
                    level = 1000 - level * 10;
                }
                AppContext2.MainControl.setSubLevel(level);
            } else {
                AppContext2.MainControl.setSubLevel(0);
            }
        }

    }

  @Override
  public void onRelease() {
    // Undoes onInit; removeFromQueueJ is called even when refreshTask was never queued because the
    // orientation was portrait.
    AppContext2.Timers.eventBus.unregister(ControlHub.CommandPackets.repeatStartTask);
    CanbusTools.removeFromQueueJ(this.refreshTask);
    ControlHub.CanbusKeys.cancelRepeat(ControlHub.CommandPackets.repeatTask);
  }

  @Override
  public void sendValues(int a, int[] values, float[] floats, String[] strings) {
  }

  @Override
  public void registerCallbackWithMask(Request request, int index, int mask) {
    // Only indexes 0 through 97 are answered from slotValues; any other index gets no reply.
    if (index >= 0 && index < 98) {
      AudioControl.ModuleCallbackList.sendInts(request, index, CarConfig.slotValues[index]);
    }
  }
}
