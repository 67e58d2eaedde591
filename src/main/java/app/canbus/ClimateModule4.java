/*
 * Turns incoming CAN frames into numbered parameter updates, key events, an outside-temperature
 * value and a display name, and sends control frames back to the MCU. parseFrame branches on the
 * command byte at data[offset] and reads that command's fields from offset + 2 onward. onInit
 * registers acTask and modeUpdater on the ACC and app-id events, and onRelease removes them.
 * acTask starts tickTask, which counts down the shared countdown field and sends one frame per
 * tick until it stops itself. cmd forwards three command indices straight to writeMcu, and
 * register replays cached slot values to a callback.
 */
package app.canbus;

import module.main.EventMain;
import dev.ToolkitDev;
import util.ModuleCallbackList;

import module.main.DataMain;
import module.main.HandlerMain;

import android.os.SystemProperties;

import app.App;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import app.canbus2.CanbusKeys;

public class ClimateModule4 extends BaseModule {
    /**
     * Last app id for which modeUpdater sent a mode frame. It is static, so all instances share
     * it, and it starts at 255, so the first run sends a frame unless sAppId is 255.
     */
    public static int lastMode = 255;
    /**
     * Row of codeTable last matched by a nonzero button code in a command-32 frame.
     */
    public int activeIndex;
    public int level = 0;
    /**
     * Each row pairs an incoming button code (column 0) with the key code passed to
     * CanbusKeys.sendKey (column 1). Lookup is a linear scan, and the first match wins.
     */
    public int[][] codeTable = new int[][]{new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{6, 13}, new int[]{7, 2}, new int[]{8, 18}, new int[]{9, 26}, new int[]{10, 1}, new int[]{11, 12}};
    public Runnable modeUpdater = new Runnable() {
        @Override
        public void run() {
            // Sends only when the app id differs from the last one sent, so an ACC event with the
            // same app id sends nothing here. With ACC off the mode byte is 0, for app id 13 it is
            // 2, and for any other id it is 1.
            if (lastMode != DataMain.sAppId) {
                if (DataMain.sAccOn == 0) {
                    ToolkitDev.writeMcu(227, 192, 2, 0, 0);
                } else if (DataMain.sAppId == 13) {
                    ToolkitDev.writeMcu(227, 192, 2, 2, 0);
                } else {
                    ToolkitDev.writeMcu(227, 192, 2, 1, 0);
                }
                // Recorded even while ACC is off, so switching ACC on without an app change sends
                // no new mode frame from this runnable.
                lastMode = DataMain.sAppId;
            }
        }
    };
    /**
     * Shared by acTask and tickTask. It is reset to 5 whenever tickTask is started or finishes.
     */
    public byte countdown = 5;
    public Runnable acTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            // On ACC off this sends the off-mode frame directly. On ACC on it starts the repeating
            // tickTask with a fresh count of 5.
            if (DataMain.sAccOn == 0) {
                ToolkitDev.writeMcu(227, 192, 2, 0, 0);
            } else {
                CanbusKeys.startTask(tickTask);
                countdown = 5;
            }
        }
    };
    public Runnable tickTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            // The count is decremented before it is tested. Starting from 5, frames go out on
            // ticks 1 to 4 (count 4, 3, 2, 1), and on tick 5 the task stops itself and restores 5.
            countdown = (byte) (countdown - 1);
            if (countdown > 0) {
                // Each repeated frame carries the current ACC state.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
            } else {
                CanbusKeys.stopTask(tickTask);
                countdown = 5;
            }
        }
    };

    @Override // app.canbus.BaseModule
    public void onInit() {
        settings.startupMode = 1;
        // Every listener added here is removed in onRelease.
        EventMain.NE_ACC_ON.addNotify(acTask, 1);
        EventMain.NE_APP_ID.addNotify(modeUpdater, 1);
        EventMain.NE_APP_ID.addNotify(modeUpdater, 1);
        EventMain.NE_ACC_ON.addNotify(modeUpdater, 1);
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.enableFlag = 1;
        settings.secondaryFlag = 1;
        settings.displayFlag = 1;
        settings.extraFlag = 0;
        settings.outputFlag = 0;
        // Configuration orientation 1 is portrait, which maps to orientationMode 0. Landscape or
        // undefined maps to 1.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            settings.orientationMode = 0;
        } else {
            settings.orientationMode = 1;
        }
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] data, int offset, int len) {
        // The byte at offset + 1 is never read. Each branch reads fixed positions and assumes the
        // frame is long enough for them.
        byte cmd = data[offset];
        if (cmd != 32) {
            if (cmd != 36) {
                if (cmd != 39) {
                    if (cmd != 41) {
                        if (cmd != 48) {
                            if (cmd != 56) {
                                if (cmd != 53) {
                                    // Command 54 copies bytes 2 to 5 to parameters 106 to 109. Any
                                    // command without a branch returns with no effect.
                                    if (cmd == 54) {
                                        CanbusFactory.sendParam(106, data[offset + 2] & 255);
                                        CanbusFactory.sendParam(107, data[offset + 3] & 255);
                                        CanbusFactory.sendParam(108, data[offset + 4] & 255);
                                        CanbusFactory.sendParam(109, data[offset + 5] & 255);
                                        return;
                                    }
                                    return;
                                }
                                // Parameters 101 and 102 are big-endian 16-bit values, built from
                                // bytes 4–5 and 6–7. For example, 0x01 and 0x2C give 300.
                                CanbusFactory.sendParam(99, data[offset + 2] & 255);
                                CanbusFactory.sendParam(100, data[offset + 3] & 255);
                                CanbusFactory.sendParam(101, ((data[offset + 4] << 8) & 65280) | (data[offset + 5] & 255));
                                CanbusFactory.sendParam(102, ((data[offset + 6] << 8) & 65280) | (data[offset + 7] & 255));
                                CanbusFactory.sendParam(103, new int[]{(data[offset + 12] >> 7) & 1});
                                CanbusFactory.sendParam(104, (data[offset + 12] >> 6) & 1);
                                // Outside temperature is the unsigned byte 8 times 10, plus 600.
                                // For example, a raw value of 25 gives 850. When bit 7 of byte 12
                                // is set, 0x8000 is ORed in, giving 0x8352.
                                int rawValue = data[offset + 8] & 255;
                                int scaled = rawValue * 10;
                                if (((data[offset + 12] >> 7) & 1) == 1) {
                                    // Bit 15 carries the flag from bit 7 of byte 12
                                    HandlerMain.tempOut(0x8000 | (scaled + 600));
                                    return;
                                } else {
                                    HandlerMain.tempOut(scaled + 600);
                                    return;
                                }
                            }
                            // Command 56 maps bytes 2 to 12 one-to-one onto parameters 111 to 121.
                            CanbusFactory.sendParam(111, data[offset + 2] & 255);
                            CanbusFactory.sendParam(112, data[offset + 3] & 255);
                            CanbusFactory.sendParam(113, data[offset + 4] & 255);
                            CanbusFactory.sendParam(114, data[offset + 5] & 255);
                            CanbusFactory.sendParam(115, data[offset + 6] & 255);
                            CanbusFactory.sendParam(116, data[offset + 7] & 255);
                            CanbusFactory.sendParam(117, data[offset + 8] & 255);
                            CanbusFactory.sendParam(118, data[offset + 9] & 255);
                            CanbusFactory.sendParam(119, data[offset + 10] & 255);
                            CanbusFactory.sendParam(120, data[offset + 11] & 255);
                            CanbusFactory.sendParam(121, data[offset + 12] & 255);
                            return;
                        }
                        // Decodes len - 2 bytes from offset + 2 with the platform default charset.
                        CanbusFactory.setDisplayName(new String(data, offset + 2, len - 2));
                        return;
                    }
                    CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], true, 5800);
                    return;
                }
                // Command 39 is the climate frame. Bit flags come from bytes 2, 3 and 6, left and
                // right temperature from bytes 4 and 5, and the fan level from byte 8.
                byte flags1 = data[offset + 2];
                byte flags2 = data[offset + 3];
                byte tempLeftRaw = data[offset + 4];
                byte tempRightRaw = data[offset + 5];
                byte flags3 = data[offset + 6];
                byte fanByte = data[offset + 8];
                CanbusFactory.sendParam(10, (flags1 >> 7) & 1);
                CanbusFactory.sendParam(11, (flags1 >> 6) & 1);
                // Parameter 12 is inverted: bit 5 set sends 0, and bit 5 clear sends 1.
                if (((flags1 >> 5) & 1) == 1) {
                    CanbusFactory.sendParam(12, 0);
                } else {
                    CanbusFactory.sendParam(12, 1);
                }
                CanbusFactory.sendParam(13, (flags1 >> 3) & 1);
                CanbusFactory.sendParam(14, (flags1 >> 2) & 1);
                CanbusFactory.sendParam(19, (flags2 >> 7) & 1);
                CanbusFactory.sendParam(20, new int[]{(flags2 >> 5) & 1});
                // Parameter 77 takes bits 5 to 7 as a 3-bit field, while parameter 20 receives bit
                // 5 alone.
                CanbusFactory.sendParam(77, (flags2 >> 5) & 7);
                boolean reverseTemp = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                // Without the swap, the values are sign-extended bytes. Raw 0x90 gives leftTemp
                // -112 but leftTempUnsigned 144, and the 0 and 32 checks are unaffected.
                int leftTemp = tempLeftRaw;
                int rightTemp = tempRightRaw;
                // Swap left and right temperature when configured
                if (reverseTemp) {
                    leftTemp = tempRightRaw & 255;
                    rightTemp = tempLeftRaw & 255;
                }
                int leftTempUnsigned = leftTemp & 255;
                // Raw 0 and 32 are reported as the markers -2 and -3. Any other value is sent
                // unsigned.
                if (leftTemp == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (leftTemp == 32) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, leftTempUnsigned);
                }
                int rightTempUnsigned = rightTemp & 255;
                if (rightTemp == 0) {
                    CanbusFactory.sendParam(28, -2);
                } else if (rightTemp == 32) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, rightTempUnsigned);
                }
                CanbusFactory.sendParam(65, (flags3 >> 7) & 1);
                CanbusFactory.sendParam(16, (flags3 >> 6) & 1);
                CanbusFactory.sendParam(37, (flags3 >> 0) & 1);
                // Only the low nibble is kept, so the fan value ranges from 0 to 15.
                CanbusFactory.sendParam(21, fanByte & 15);
                return;
            }
            // Command 36 acts only when bit 0 of byte 2 is set. Bits 7 and 6 go to parameters 2
            // and 1, swapped when CanBusState.reverseFlag is nonzero.
            int doorBits = data[offset + 2] & 255;
            if ((data[offset + 2] & 1) == 1) {
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, (doorBits >> 7) & 1);
                    CanbusFactory.sendParam(1, (doorBits >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(2, (doorBits >> 6) & 1);
                    CanbusFactory.sendParam(1, (doorBits >> 7) & 1);
                }
                CanbusFactory.sendParam(4, (doorBits >> 5) & 1);
                CanbusFactory.sendParam(3, (doorBits >> 4) & 1);
                CanbusFactory.sendParam(5, (doorBits >> 3) & 1);
                return;
            }
            return;
        }
        // Command 32 is a button frame. Byte 2 is the button code looked up in codeTable.
        this.level = data[offset + 2] & 255;
        int iterIdx = 0;
        int code = this.level;
        while (true) {
            int[][] table = this.codeTable;
            // When no row matches, iterIdx ends equal to codeTable.length, and the bounds check
            // below then sends no key.
            if (iterIdx >= table.length) {
                break;
            } else if (code != table[iterIdx][0]) {
                iterIdx++;
            } else {
                if (code != 0) {
                    this.activeIndex = iterIdx;
                }
                break;
            }
        }
        // Only byte 3 equal to 1 sends the mapped key, twice, with second argument 0 and then 1.
        // For example, code 3 matches row 2 and sends key 4.
        if ((data[offset + 3] & 255) == 1 && iterIdx < this.codeTable.length) {
            CanbusKeys.sendKey(this.codeTable[iterIdx][1], 0);
            CanbusKeys.sendKey(this.codeTable[iterIdx][1], 1);
        }
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
        // Also stops tickTask in case ACC came on within the last few ticks.
        EventMain.NE_ACC_ON.removeNotify(acTask);
        EventMain.NE_APP_ID.removeNotify(modeUpdater);
        EventMain.NE_APP_ID.removeNotify(modeUpdater);
        EventMain.NE_ACC_ON.removeNotify(modeUpdater);
        CanbusKeys.stopTask(tickTask);
    }

    @Override // app.canbus.BaseModule
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Slots 0 to 121 cover every parameter number this class sends. Any other code is ignored.
        if (updateCode >= 0 && updateCode < 122) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override // app.canbus.BaseModule
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) {
        // No value can be queried through get; it always returns null.
        return null;
    }

    @Override
    public void cmd(int commandIndex, int[] values, float[] fvals, String[] svals) {
        // Index 0 needs three values and indices 1 and 2 need two. Other indices are ignored.
        switch (commandIndex) {
            case 0:
                ToolkitDev.writeMcu(227, 198, 3, values[0], values[1], values[2]);
                return;
            case 1:
                ToolkitDev.writeMcu(227, 197, 2, values[0], values[1]);
                return;
            case 2:
                ToolkitDev.writeMcu(227, 144, 2, values[0], values[1]);
                return;
            default:
                return;
        }
    }
}
