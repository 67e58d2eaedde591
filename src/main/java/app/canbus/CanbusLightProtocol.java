/*
 * Turns incoming CAN frames into key events, slot values and main-control settings, and sends MCU
 * data on request. parseFrame reads the frame type at can[off] and the payload from can[off+2]
 * onward. Key frames go through modeTable. Status frames are split into bits or fields and pushed
 * through CanbusUtils, MainControl, CommandPackets and CallbackDispatcher. Key handling keeps
 * currentMode and activeIndex between frames, so a key-down frame and a later key-up frame are
 * paired through activeIndex. onInit registers CommandPackets.repeatStartTask with the event bus,
 * and onRelease unregisters it and stops CommandPackets.repeatTask.
 */
package app.canbus;

import android.os.SystemProperties;
import app.bluetooth.BtState;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.core.EventBus;
import app.settings.MainControl;
import app.ipc.BusBuffer;
import app.ipc.CanResult;
import app.remote.CallbackDispatcher;
import protocol.SerialDeviceSetup;

public class CanbusLightProtocol extends BaseModule {

    /**
     * Each row maps a mode byte from a 0x21 frame (column 0) to the code passed to
     * CanbusKeys.sendKey (column 1); the mode-6 row is matched, but its code is never sent from
     * the table because mode 6 takes its own branch.
     */
    public int[][] modeTable = new int[][]{{1, 7}, {2, 8}, {3, 3}, {4, 4}, {6, 12}, {7, 2}, {9, 18}, {10, 26}, {11, 13}, {12, 62}};
    public int currentMode = 0;
    /**
     * Row of the most recent nonzero mode that matched modeTable, set to 255 once its key-up is
     * sent; it starts at 0, the field default, so a key-0 frame before any match releases the code
     * of row 0.
     */
    public int activeIndex;


    @Override
    public void onInit() {
        // Registered with argument 1; onRelease unregisters the same runnable, so the two calls
        // must stay paired.
        EventBus.instance.register(CommandPackets.repeatStartTask, 1);
        settings.packages = new String[]{"com.valdetra.canbus"};
        settings.enabled = 1;
        settings.visible = 1;
        settings.active = 1;
        settings.autoStart = 1;
        settings.resetFlag = 0;
    }

    @Override
    public void registerCallbackWithMask(BusBuffer buf, int index, int mask) {
        // Only indices 0 to 106 are answered; any other index is ignored without sending anything.
        if (index >= 0 && index < 107) {
            CallbackDispatcher.sendInts(buf, index, CanBusState.slotValues[index]);
        }
    }

    @Override
    public CanResult queryState(int state, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void sendValues(int state, int[] ints, float[] floats, String[] strings) {
        // Only state 0 is handled: the first two ints follow 227, 138 and the length 2, so ints
        // must hold at least two elements.
        if (state == 0) {
            SerialDeviceSetup.sendMcuData(227,138,2,ints[0],ints[1]);
        }
    }

    @Override
    public void parseFrame(byte[] can, int off, int length) {
        byte frameAction = can[off];

        // Key frame: byte 2 is the mode and byte 3 the key state, where only 1 and 0 are acted on.
        if (frameAction == 0x21) {
            int mode = can[off + 2];
            int key = can[off + 3];
            currentMode = mode & 0xff;
            // table row of the reported mode, or the table length when no row matches
            int nIndex = 0;
            while (nIndex < modeTable.length) {
                if (currentMode != modeTable[nIndex][0]) {
                    nIndex++;
                } else {
                    if (currentMode != 0) {
                        activeIndex = nIndex;
                    }
                    break;
                }
            }
            // Every mode except 6 goes through the table. Example: mode 2 with key 1 matches row 1
            // and sends code 8 with flag 0; a later frame with an unlisted mode such as 0 and key
            // 0 sends code 8 with flag 1 via activeIndex, then sets activeIndex to 255.
            if (currentMode != 6) {
                int keyState = (int) key;
                if ((keyState & 255) == 1) {
                    int[][] table = modeTable;
                    if (nIndex < table.length) {
                        CanbusKeys.sendKey(table[nIndex][1], 0);
                    }
                    return;
                } else if ((keyState & 255) == 0 && (keyState = activeIndex) < modeTable.length) {
                    int index = activeIndex;
                    if (index != 255) {
                        CanbusKeys.sendKey(modeTable[index][1], 1);
                    }
                    activeIndex = 255;
                    return;
                } else {
                    return;
                }
            }
            // Mode 6 with key 1 sends a full 0-then-1 pair at once: code 26 while
            // BtState.phoneState is 3, 4 or 5, otherwise code 12; key 0 in mode 6 sends nothing.
            if ((key & 255) == 1) {
                if (!(BtState.phoneState == 3 || BtState.phoneState == 4 || BtState.phoneState == 5)) {
                    CanbusKeys.sendKey(12, 0);
                    CanbusKeys.sendKey(12, 1);
                } else {
                    CanbusKeys.sendKey(26, 0);
                    CanbusKeys.sendKey(26, 1);
                }
            }
        } else if (frameAction == 0x23) {
            // Bits 7 down to 0 of byte 2 go to slots 10, 11, 12, 68, 13, 72, 16 and 65; shifting
            // the sign-extended byte and masking with 1 still yields the original bit.
            CanbusUtils.updateValues(10, new int[]{can[off + 2] >> 7 & 1});
            CanbusUtils.updateValue(11, can[off + 2] >> 6 & 1);
            CanbusUtils.updateValue(12, can[off + 2] >> 5 & 1);
            CanbusUtils.updateValue(68, can[off + 2] >> 4 & 1);
            CanbusUtils.updateValue(13, can[off + 2] >> 3 & 1);
            CanbusUtils.updateValue(72, can[off + 2] >> 2 & 1);
            CanbusUtils.updateValue(16, can[off + 2] >> 1 & 1);
            CanbusUtils.updateValue(65, can[off + 2] >> 0 & 1);
            int show = 0;
            int show2 = 0;
            int show3 = 0;
            int mode = can[off + 3] & 0xff;
            // Byte 3 selects which of slots 18, 19 and 20 get 1: mode 1 sets 19, 2 sets 19 and 20,
            // 3 sets 20, 4 sets 18 and 20, 5 sets 18, and any other value clears all three.
            if (mode == 1) {
                show2 = 1;
            } else if (mode == 2) {
                show2 = 1;
                show3 = 1;
            } else if (mode == 3) {
                show3 = 1;
            } else if (mode == 4) {
                show = 1;
                show3 = 1;
            } else if (mode == 5) {
                show = 1;
            }
            CanbusUtils.updateValue(18, show);
            CanbusUtils.updateValue(19, show2);
            CanbusUtils.updateValue(20, show3);
            CanbusUtils.updateValue(21, can[off + 4] & 0xff);

            // Byte 6 feeds slots 27 and 28 with the same value: 0 becomes -2, 0x1e becomes -3, and
            // any other byte is passed as 0 to 255.
            if ((can[off + 6] & 0xff) == 0) {
                CanbusUtils.updateValue(27, -2);
                CanbusUtils.updateValue(28, -2);
            } else if ((can[off + 6] & 0xff) == 0x1e) {
                CanbusUtils.updateValue(27, -3);
                CanbusUtils.updateValue(28, -3);
            } else {
                CanbusUtils.updateValue(27, can[off + 6] & 0xff);
                CanbusUtils.updateValue(28, can[off + 6] & 0xff);
            }


        } else if (frameAction == 0x40) {
            CanbusUtils.updateValues(99, new int[]{can[off + 2] >> 7 & 1});
            CanbusUtils.updateValue(100,(can[off + 2] >> 6 & 1));
            // With bit 7 clear, the fader is 1000 plus ten times the byte, e.g. 0x03 gives 1030;
            // with bit 7 set, 255 minus the byte is subtracted in steps of ten, e.g. 0xFE gives 1
            // and then 990.
            int fader = can[off + 3] & 0xff;
            boolean b = false;
            if ((fader & 0x80) > 0) {
                fader = 255 - fader;
                b = true;
            }
            MainControl.setFader(b ? 1000 - fader * 10 : fader * 10 + 1000);
            CanbusUtils.updateValue(102, can[off + 4] & 0xff);
            CanbusUtils.updateValue(103, can[off + 5] & 0xff);
            // Bytes 6-7 and 8-9 are read as big-endian 16-bit values and bytes 10-12 as a
            // big-endian 24-bit value; each shifted byte is masked so sign extension cannot reach
            // higher bits.
            CanbusUtils.updateValue(104, (can[off + 6] << 8 & 0xff00) | (can[off + 7] & 0xff));
            CanbusUtils.updateValue(105, (can[off + 8] << 8 & 0xff00) | (can[off + 9] & 0xff));
            CanbusUtils.updateValues(106, new int[]{(can[off + 10] << 16 & 0xff0000) | (can[off + 11] << 8 & 0xff00) | (can[off + 12] & 0xff)});
        } else if (frameAction == 0x7D) {
            // Byte 2 picks the sub-record; only 1 and 3 are acted on.
            int id = can[off + 2] & 0xff;
            if (id != 1) {
                if (id == 3) {
                    // This field is little-endian, with byte 3 low and byte 4 high, divided by 100
                    // with truncation: 0x10, 0x27 gives 10000 and then 100. The result goes to
                    // slot 1031 and to widget listeners as {1, angle} under 1049.
                    int angle = (((can[off + 4] << 8) & 0xff00) | (can[off + 3] & 0xff)) / 100;
                    CanbusUtils.updateValue(1031, angle);
                    CallbackDispatcher.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{1, angle}, null, null);
                }
            } else {
                // Bits 3 and 4 of byte 3 go to one of two CommandPackets handlers chosen by the
                // persist.fyt.leftrightlighttype property, where the default 0 selects
                // updateLightTimers; the whole byte is then also dispatched as {11, byte}.
                if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                    CommandPackets.updateLightTimers((can[off + 3]) >> 3 & 1, (can[off + 3]) >> 4 & 1, 0);
                } else {
                    CommandPackets.applyLightStates((can[off + 3]) >> 3 & 1, (can[off + 3]) >> 4 & 1, 0);
                }
                CallbackDispatcher.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{11, can[off + 3] & 0xff}, null, null);
            }
        } else if (frameAction == 0x7F) {
            // The name covers bytes off+2 up to off+length, so length counts the two header bytes;
            // it is decoded with the platform default charset.
            CanbusUtils.setDisplayName(new String(can, off + 2, length - 2));
        } else if (frameAction == 0x26) {
            // Bytes 2 to 5 each pass through CommandPackets.encodeDirection before reaching the
            // four MainControl setters.
            MainControl.setFanLevel(CommandPackets.encodeDirection(can[off + 2] & 0xff));
            MainControl.setAirFlow(CommandPackets.encodeDirection(can[off + 3] & 0xff));
            MainControl.setRearLevel(CommandPackets.encodeDirection(can[off + 4] & 0xff));
            MainControl.setTempLevel(CommandPackets.encodeDirection(can[off + 5] & 0xff));
        } else if (frameAction == 0x28) {
            int flag = can[off + 2] & 0xff;
            // Bits 6 and 7 swap between slots 1 and 2 when CanBusState.reverseFlag is nonzero;
            // bits 4, 5 and 3 always go to slots 3, 4 and 5.
            if (CanBusState.reverseFlag == 0) {
                CanbusUtils.updateValue(1, flag >> 6 & 1);
                CanbusUtils.updateValue(2, flag >> 7 & 1);
            } else {
                CanbusUtils.updateValue(1, flag >> 7 & 1);
                CanbusUtils.updateValue(2, flag >> 6 & 1);
            }
            CanbusUtils.updateValue(3, flag >> 4 & 1);
            CanbusUtils.updateValue(4, flag >> 5 & 1);
            CanbusUtils.updateValue(5, flag >> 3 & 1);
        } else if (frameAction == 0x29) {
            // Byte 3 is passed ahead of byte 2, both masked to 0 to 255.
            CanbusUtils.reportScaledAngle(can[off + 3] & 0xff, can[off + 2] & 0xff, 7744, false, 5705);
        }
    }



    @Override
    public void onRelease() {
        // Undoes the registration from onInit and also stops CommandPackets.repeatTask, which is
        // not started anywhere in this class.
        EventBus.instance.unregister(CommandPackets.repeatStartTask);
        CanbusKeys.stopTask(CommandPackets.repeatTask);
    }

}
