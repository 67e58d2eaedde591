/*
 * Sends the device's local date, time and 12/24-hour setting to the MCU from a task on queue J,
 * and forwards source 0 commands. It also decodes incoming frames into params, key presses, a
 * steering value, a display name and a value passed to HandlerMain.tempOut. parseFrame dispatches
 * on the byte at offset through a chain of tests, and command bytes that are not listed are
 * ignored. Key frames use the codeMap lookup with matchedIndex. onInit hooks the shared
 * CommandPackets repeat start task to the ACC-on notification and queues the time task; onRelease
 * removes both, along with the repeat task itself.
 */
package app.canbus;

import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import module.main.EventMain;
import module.main.HandlerMain;
import util.ModuleCallbackList;

public class ClockSyncHandler extends BaseModule {

    public int stateCode  = 0;
    /**
     * Starting at 0xFF, the no-key-pending value, means a mode 0 frame before any matched code
     * sends no key.
     */
    public int matchedIndex = 0xFF;
    /**
     * Code-to-key rows, scanned in order; any code outside 1..7 matches no row.
     */
    public int[][] codeMap = new int[][]{
            {1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 18}, {6, 12}, {7, 2}
    };

    // Sends the current date, time and 12/24-hour format
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            // Built for the current time zone, so every field sent is local time.
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();

            int is12Hour;
            // The flag is 1 when the system setting is 12-hour and 0 when it is 24-hour.
            if (!DateFormat.is24HourFormat(App.getInstance())) {
                is12Hour = 1;
            } else {
                is12Hour = 0;
            }

            byte min  = (byte) t.minute;
            byte hour = (byte) t.hour;
            // The year is sent as its offset from 2000, cast to one byte. Time counts months from
            // 0, so the +1 gives 1..12.
            byte year = (byte) (t.year - 2000);
            byte mon  = (byte) (t.month + 1);
            byte mday = (byte) t.monthDay;

            ToolkitDev.writeMcu(0xE3, (byte) 0xC6, 0x06, 
                    year, mon, mday, hour, min, is12Hour);
        }
    };

    @Override
    public void onInit() {
        ModuleConfig cfg = this.settings;
        cfg.packageNames = new String[] { "com.valdetra.canbus" };
        cfg.sourceType = 1;
        cfg.priority = 1;
        cfg.autoStart = 1;
        cfg.visible = 0;
        cfg.initialState = 0;
        cfg.persistent = 0;
        cfg.needsInit = 0;

        // The shared repeat start task runs on each ACC-on notification.
        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
        CanbusUtil.addToQueueJ(this.timeSyncTask);
    }

    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        // Removes the repeat task as well as the notification hook, so a queued repetition does
        // not outlive the module.
        CanbusKeys.removeTask(CommandPackets.repeatTask);
        CanbusUtil.removeFromQueueJ(this.timeSyncTask);
    }

    @Override
    public ModuleObject get(int src, final int[] args, final float[] floats, final String[] strs) {
        return null;
    }

    @Override
    public void cmd(int src, final int[] args, final float[] floats, final String[] strs) {
        if (src == 0) {
            // Only source 0 is forwarded, and args needs at least two values.
            ToolkitDev.writeMcu(0xE3, 0xC6, 0x02, args[0], args[1]);
        }
    }

    @Override
    public void parseFrame(final byte[] data, final int offset, final int len) {
        // Unlike the 0x11 handler, this module reads the command byte at offset itself, not at
        // offset + 1.
        int cmd = data[offset];
        if (cmd != 0x21) {
            if (cmd != 0x24) {
                if (cmd != 0x26) {
                    if (cmd != 0x30) {
                        if (cmd != 0x38) {
                            if (cmd == 0x20) {
                                this.stateCode = data[offset + 2] & 0xFF;
                                // Find the reported code in the key table
                                int i = 0;
                                // i ends at codeMap.length when no row matches, and matchedIndex
                                // then keeps its earlier value.
                                while (i < this.codeMap.length) {
                                    int entry = this.stateCode;
                                    if (entry == this.codeMap[i][0]) {
                                        if (entry != 0) {
                                            this.matchedIndex = i;
                                        }
                                        break;
                                    }
                                    i++;
                                }
                                int mode = data[offset + 3] & 0xFF;
                                // Mode 1 sends the matched key with state 0. Mode 0 sends the
                                // stored row's key with state 1 and resets the stored row. Any
                                // other mode does nothing.
                                if (mode == 1) {
                                    if (i < this.codeMap.length) {
                                        CanbusKeys.setKeyState(this.codeMap[i][1], 0);
                                    }
                                } else if (mode == 0) {
                                    if (this.matchedIndex < this.codeMap.length && this.matchedIndex != 0xFF) {
                                        CanbusKeys.setKeyState(this.codeMap[this.matchedIndex][1], 1);
                                    }
                                    this.matchedIndex = 0xFF;
                                }
                            }
                        } else {
                            // Bits 0 and 1 of byte 2 go to params 98 and 99.
                            CanbusUtil.sendParam(98, (data[offset + 2] >> 0) & 1);
                            CanbusUtil.sendParam(99, (data[offset + 2] >> 1) & 1);
                        }
                    } else {
                        // The name is the text after the two header bytes, decoded with the
                        // platform default charset; len must be at least 2.
                        CanbusUtil.setDisplayName(new String(data, offset + 2, len - 2));
                    }
                } else {
                    // Bytes 2 and 3 are passed without masking, so each arrives as a signed value
                    // from -128 to 127.
                    CanbusUtil.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], false, 0x0000021C);
                }
            } else {
                int b2 = data[offset + 3] & 0xFF;
                // Bits 0 and 1 feed params 1 and 2, swapped when reverseFlag is nonzero.
                if (CanBusState.reverseFlag == 0) {
                    CanbusUtil.sendParam(1, (b2 >> 0) & 1);
                    CanbusUtil.sendParam(2, (b2 >> 1) & 1);
                } else {
                    CanbusUtil.sendParam(1, (b2 >> 1) & 1);
                    CanbusUtil.sendParam(2, (b2 >> 0) & 1);
                }
                // Bit 3 feeds param 4 and bit 2 feeds param 3; higher bits are not read.
                CanbusUtil.sendParam(4, (b2 >> 3) & 1);
                CanbusUtil.sendParam(3, (b2 >> 2) & 1);
            }
        } else {
            int b0 = data[offset + 2] & 0xFF;
            int b1 = data[offset + 3] & 0xFF;
            int b2 = data[offset + 4] & 0xFF;
            int b3 = data[offset + 5] & 0xFF;
            int b4 = data[offset + 6] & 0xFF;

            // Bits 7, 6, 5, 4, 3 and 1 of the first byte go to params 10 to 13, 16 and 65; bits 2
            // and 0 are not read.
            CanbusUtil.sendParam(10, (b0 >> 7) & 1);
            CanbusUtil.sendParam(11, (b0 >> 6) & 1);
            CanbusUtil.sendParam(12, (b0 >> 5) & 1);
            CanbusUtil.sendParam(13, (b0 >> 4) & 1);
            CanbusUtil.sendParam(16, (b0 >> 3) & 1);
            CanbusUtil.sendParam(65, (b0 >> 1) & 1);

            CanbusUtil.sendParam(18, (b1 >> 7) & 1);
            CanbusUtil.sendParam(19, (b1 >> 6) & 1);
            CanbusUtil.sendParam(20, (b1 >> 5) & 1);
            // The low four bits give a value from 0 to 15.
            CanbusUtil.sendParam(21, b1 & 0x0F);

            CanbusUtil.sendParam(27, b2 & 0xFF);

            // The last byte selects how the value is reported
            if (b4 == 0xF0) {
                // For selector 0xF0 the value sent is b3 * 10 + 600, so b3 = 25 gives 850.
                // Selector 0x0F sends the same value with bit 28 set (0x10000352 for 25). Any
                // other selector sends 0.
                HandlerMain.tempOut(b3 * 10 + 600);
            } else if (b4 == 0x0F) {
                HandlerMain.tempOut(0x10000000 | b3 * 10 + 600);
            } else {
                HandlerMain.tempOut(0);
            }
        }
    }

    @Override
    public void register(final IModuleCallback callback, final int updateCode, final int update) {
        // Indexes outside 0..99 are dropped before slotValues is read; update is not used.
        if (updateCode < 0 || updateCode >= 100) {
            return;
        }
        ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
    }
}
