/*
 * Sends clock and mode commands to the MCU and turns incoming frames into key events, climate
 * slots, flag slots and the display name. Two runnables added to queue J in onInit poll the local
 * time and DataMain.sAppId. Each keeps its last-sent state in fields, so a write happens only when
 * something changed. parseFrame picks its layout from the frame's first byte and, like
 * ClimateHandler9, keeps a held key in nButton from press to release. onRelease removes both
 * runnables and the notify and repeat task tied to ACC-on.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import util.ModuleCallbackList;
import dev.ToolkitDev;

public class TimeHandler extends BaseModule {

    public int lastCode = 0;
    /**
     * Pairs of {incoming key code, key sent to CanbusKeys}; for example code 7 is row 4 and sends
     * key 2.
     */
    public int[][] codeMap = new int[][]{new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{7, 2}};
    /**
     * Starts at 0, so the first poll with sAppId 13 sends the enter command right away.
     */
    public int lastMode = 0;
    /**
     * Sends a command with last argument 0 when sAppId becomes 13, and with 1 when it changes from
     * 13 to another value; changes between two values other than 13 only update lastMode.
     */
    public Runnable modeWatcher = new Runnable() {

        @Override
        public void run() {
            int last = lastMode;
            int currentAppId = DataMain.sAppId;
            if (last != currentAppId) {
                if (currentAppId == 13 && last != 13) {
                    ToolkitDev.writeMcu(227, -126, 2, 16, 0);
                } else if (currentAppId != 13 && last == 13) {
                    ToolkitDev.writeMcu(227, -126, 2, 16, 1);
                }
                lastMode = DataMain.sAppId;
            }
        }
    };
    // 255 means no key is currently held
    public int nButton = 255;
    /**
     * Compares the minute and the 12/24-hour setting with the last values sent, so the MCU gets
     * one write per minute or per format change.
     */
    public Runnable timeWatcher = new Runnable() {

        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            byte bMinute = (byte) time.minute;
            int bHour12 = !DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            if (lastMinute != bMinute || lastUse12Hour != bHour12) {
                lastMinute = bMinute;
                lastUse12Hour = bHour12;
                // Top bit carries the 12-hour flag, the low seven bits the hour
                int bTimeBase = (bHour12 << 7) & 128;
                ToolkitDev.writeMcu(227, -104, 3, ((byte) time.hour & 127) | bTimeBase, bMinute, 0);
            }
        }
    };
    /**
     * Both start at -1, a value the minute and the flag never take, so the first poll always sends
     * the time.
     */
    public int lastMinute = -1;
    public int lastUse12Hour = -1;

    @Override
    public void onInit() {
        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT; in any other orientation
        // packageNames is set to null.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        } else {
            this.settings.packageNames = null;
        }
        ModuleConfig moduleConfig = this.settings;
        moduleConfig.mode = 1;
        moduleConfig.priority = 0;
        moduleConfig.delay = 0;
        moduleConfig.option = 0;
        moduleConfig.autoStart = 1;
        moduleConfig.flagB = 0;
        // Both watchers stay in queue J until onRelease removes them with the same references.
        CanbusFactory.addToQueueJ(this.timeWatcher);
        CanbusFactory.addToQueueJ(this.modeWatcher);
    }

    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        CanbusFactory.removeFromQueueJ(this.timeWatcher);
        CanbusFactory.removeFromQueueJ(this.modeWatcher);
        CanbusKeys.removeTask(CommandPackets.repeatTask);
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {
        // Only what 0 with at least two ints sends; the two ints go to writeMcu unchanged.
        if (what == 0 && ints != null && ints.length >= 2) {
            ToolkitDev.writeMcu(227, 160, 2, ints[0], ints[1]);
        }
    }

    @Override
    public void parseFrame(byte[] frame, int p, int len) {
        if (len < 1) {
            return;
        }
        byte b = frame[p];
        if (b == 32) {
            if (len < 4) {
                return;
            }
            byte code = frame[p + 2];
            byte state = frame[p + 3];
            this.lastCode = code & 255;
            // If no row matches, index ends equal to codeMap.length, so the press branch sends
            // nothing and nButton keeps its old value.
            int index = 0;
            while (index < this.codeMap.length) {
                if (this.lastCode == this.codeMap[index][0]) {
                    if (this.lastCode != 0) {
                        this.nButton = index;
                    }
                    break;
                }
                index++;
            }
            int[][] keyMap = this.codeMap;
            int action = state & 255;
            // State 1 presses and 0 releases; any other state byte changes nothing except lastCode
            // and nButton.
            if (action == 1) {
                if (index < keyMap.length) {
                    CanbusKeys.sendKey(keyMap[index][1], 0);
                }
                return;
            }
            if (action == 0) {
                int held = this.nButton;
                if (held < keyMap.length && held != 255) {
                    // Sends the held key with 1 and then clears nButton to 255, so a repeated
                    // release sends nothing.
                    CanbusKeys.sendKey(keyMap[held][1], 1);
                }
                this.nButton = 255;
            }
        } else if (b == 33) {
            if (len < 7) {
                return;
            }
            byte flags = frame[p + 2];
            byte flags2 = frame[p + 3];
            int leftIndex = p + 4;
            int tempLeft = frame[leftIndex];
            int rightIndex = p + 5;
            int tempRight = frame[rightIndex];
            byte extra = frame[p + 6];
            CanbusFactory.sendParam(10, (flags >> 7) & 1);
            CanbusFactory.sendParam(11, (flags >> 6) & 1);
            CanbusFactory.sendParam(12, (flags >> 5) & 1);
            // Bit 1 of flags goes to no slot; slot 26 takes bit 4, and slot 65 takes bit 0.
            CanbusFactory.sendParam(26, (flags >> 4) & 1);
            CanbusFactory.sendParam(13, (flags >> 3) & 1);
            CanbusFactory.sendParam(14, (flags >> 2) & 1);
            CanbusFactory.sendParam(65, (flags >> 0) & 1);
            int[] topBit = new int[1];
            // Bit 7 of flags2 goes to slot 18 in a one-element array and to slot 22 as an int.
            int topBitValue = topBit[0] = (flags2 >> 7) & 1;
            CanbusFactory.sendParam(18, topBit);
            CanbusFactory.sendParam(22, topBitValue);
            CanbusFactory.sendParam(19, (flags2 >> 6) & 1);
            CanbusFactory.sendParam(20, (flags2 >> 5) & 1);
            CanbusFactory.sendParam(23, (flags2 >> 4) & 1);
            CanbusFactory.sendParam(24, (flags2 >> 3) & 1);
            // Fan value is the low three bits of flags2, 0 to 7.
            CanbusFactory.sendParam(21, (flags2 >> 0) & 7);
            // Swap left and right temperature when the system property asks for it
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                // The swapped bytes are masked to 0 to 255, while without the property they stay
                // signed; the checks for 0 and 30 below give the same result either way.
                tempLeft = frame[rightIndex] & 255;
                tempRight = frame[leftIndex] & 255;
            }
            int leftValue = tempLeft & 255;
            // A raw 0 is sent as -2 and 30 as -3; other values go on as 0 to 255.
            if (tempLeft == 0) {
                CanbusFactory.sendParam(27, -2);
            } else if (tempLeft == 30) {
                CanbusFactory.sendParam(27, -3);
            } else {
                CanbusFactory.sendParam(27, leftValue);
            }
            int rightValue = tempRight & 255;
            if (tempRight == 0) {
                CanbusFactory.sendParam(28, -2);
            } else if (tempRight == 30) {
                CanbusFactory.sendParam(28, -3);
            } else {
                CanbusFactory.sendParam(28, rightValue);
            }
            CanbusFactory.sendParam(16, (extra >> 2) & 1);
        } else if (b != 36) {
            if (b == 48) {
                if (len >= 2) {
                    CanbusFactory.setDisplayName(new String(frame, p + 2, len - 2));
                }
            } else if (b == 104 && len >= 5) {
                // Byte p+4 is the high byte and p+3 the low byte, for example 0x01 and 0x02 give
                // 258; the name built next starts at p+2 and so contains these bytes too.
                CanbusFactory.sendParam(1032, ((frame[p + 4] << 8) & 65280) | (255 & frame[p + 3]));
                CanbusFactory.setDisplayName(new String(frame, p + 2, len - 2));
            }
        } else {
            if (len < 4) {
                return;
            }
            // Unlike the type 36 layout in SettingsHandler, the flags come from byte p+3, and bits
            // 0 and 1 feed slots 1 and 2, swapped by reverseFlag.
            int flags = frame[p + 3] & 255;
            if (CanBusState.reverseFlag == 0) {
                CanbusFactory.sendParam(2, (flags >> 1) & 1);
                CanbusFactory.sendParam(1, (flags >> 0) & 1);
            } else {
                CanbusFactory.sendParam(2, (flags >> 0) & 1);
                CanbusFactory.sendParam(1, (flags >> 1) & 1);
            }
            CanbusFactory.sendParam(4, (flags >> 3) & 1);
            CanbusFactory.sendParam(3, (flags >> 2) & 1);
            CanbusFactory.sendParam(5, (flags >> 4) & 1);
            CanbusFactory.sendParam(0, (flags >> 5) & 1);
        }
    }

    @Override
    public void register(IModuleCallback request, int mask, int flags) {
        // Masks outside 0 to 98 are ignored without a reply.
        if (mask >= 0 && mask < 99) {
            ModuleCallbackList.update(request, mask, CanBusState.slotValues[mask]);
        }
    }

    /**
     * Always returns null, so a state query gets no data from this module.
     */
    @Override
    public ModuleObject get(int type, int[] outInt, float[] outFloat, String[] outStr) {
        return null;
    }
}
