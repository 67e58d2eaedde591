/*
 * Decodes a second family of CAN frames into key events, slot values and MainControl settings, and
 * runs a short burst of outgoing MCU packets after each event-bus trigger. parseFrame switches on
 * can[off] and reads its payload from can[off+2]. Key frames use modeTable, with currentMode and
 * activeIndex carried between frames to pair a key-down with a later key-up. onInit registers
 * resetTask, which starts countdownTask and sets countdown back to 5. countdownTask sends packets
 * on each run until countdown reaches zero, then stops itself. onRelease unregisters resetTask and
 * stops countdownTask.
 */
package app.canbus;

import android.os.SystemProperties;
import app.bluetooth.BtState;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.settings.DataState;
import app.core.EventBus;
import app.settings.MainControl;
import app.ipc.BusBuffer;
import app.ipc.CanResult;
import app.remote.CallbackDispatcher;
import protocol.SerialDeviceSetup;

public class CanbusLightProtocolExt extends BaseModule {

    /**
     * Column 0 is the mode byte of a 0x20 frame and column 1 the key code; rows for modes 3, 4, 9
     * and 10 are matched, but their codes are not sent because those modes have their own switch
     * cases.
     */
    public int[][] modeTable = new int[][]{{1, 7}, {2, 8}, {3, 3}, {4, 4}, {6, 12}, {7, 2}, {9, 18}, {10, 18}, {18, 13}, {21, 6}, {22, 2}};
    public int currentMode = 0;
    /**
     * Row of the last nonzero matched mode, set to 0xFF after its key-up is sent; 0xFF is out of
     * table range, so repeated key-0 frames send nothing.
     */
    public int activeIndex;
    public int delayCounter = 0;
    /**
     * Runs left in the current burst, shared by resetTask and countdownTask: starting from 5,
     * countdownTask sends on four runs, when the count after the decrement is 4, 3, 2 and 1, and
     * stops itself on the fifth.
     */
    public byte countdown = 5;
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            // Restores the count so each trigger gets four sending runs.
            CanbusKeys.startTask(getCountdownTask(CanbusLightProtocolExt.this));
            countdown = 5;
        }
    };


    @Override
    public void onInit() {
        EventBus.instance.register(resetTask, 1);
        settings.packages = new String[]{"com.valdetra.canbus"};
        settings.enabled = 1;
        settings.visible = 1;
        settings.active = 1;
        settings.sleepable = 0;
    }

    @Override
    public void registerCallbackWithMask(BusBuffer buf, int index, int mask) {
        // Only indices 0 to 102 are answered; others are ignored.
        if (index >= 0 && index < 103) {
            CallbackDispatcher.sendInts(buf, index, CanBusState.slotValues[index]);
        }
    }

    @Override
    public CanResult queryState(int state, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void sendValues(int state, int[] ints, float[] floats, String[] strings) {
        // State 0 is forwarded only when CanbusUtils.validateAndLog accepts ints with the expected
        // count 2; the two ints follow 227, 149 and the length 2.
        if (state == 0 && CanbusUtils.validateAndLog(ints, 2)) {
            SerialDeviceSetup.sendMcuData(227,149,2,ints[0],ints[1]);
        }
    }

    @Override
    public void parseFrame(byte[] can, int off, int length) {
        byte frameAction = can[off];

        // Key frame: byte 2 is the mode and byte 3 the key state.
        if (frameAction == 0x20) {
            int mode = can[off + 2];
            int key = can[off + 3];
            currentMode = mode & 0xff;
            // table row of the reported mode, or the table length when no row matches
            int matchedIndex = modeTable.length;
            for (int i = 0; i < modeTable.length; i++) {
                if (modeTable[i][0] == currentMode) {
                    matchedIndex = i;
                    if (currentMode != 0) {
                        activeIndex = i;
                    }
                    break;
                }
            }

            // Cases 9 and 10 are written after default, but Java still matches them directly;
            // default returns on every path, so nothing falls into them.
            switch (currentMode) {
                case 3:
                    int keyLow = key & 0xff;
                    // Mode 3 with key 1 sends a full 0-then-1 pair: code 67 when
                    // DataState.currentAppId is 1, otherwise 35; mode 4 below does the same with
                    // 68 and 34.
                    if (keyLow == 1) {
                        if (DataState.currentAppId == 1) {
                            CanbusKeys.sendKey(67,0);
                            CanbusKeys.sendKey(67,1);
                        } else {
                            CanbusKeys.sendKey(35,0);
                            CanbusKeys.sendKey(35,1);
                        }
                    }

                    break;
                case 4:
                    int keyValue = key & 0xff;
                    if (keyValue == 1) {
                        if (DataState.currentAppId == 1) {
                            CanbusKeys.sendKey(68,0);
                            CanbusKeys.sendKey(68,1);
                        } else {
                            CanbusKeys.sendKey(34,0);
                            CanbusKeys.sendKey(34,1);
                        }
                    }

                    break;
                default:
                    int low = key & 0xff;
                    // Example: mode 21 with key 1 matches row 9 and sends code 6 with flag 0; a
                    // later frame with an unlisted mode such as 0 and key 0 sends code 6 with flag
                    // 1 through activeIndex, then sets it to 0xFF. Key values other than 0 and 1
                    // send nothing.
                    if (low == 1) {
                        if (matchedIndex < modeTable.length) {
                            CanbusKeys.sendKey(modeTable[matchedIndex][1], 0);
                        }
                        return;
                    } else {
                        if (low == 0) {
                            if (activeIndex < modeTable.length && activeIndex != 0xFF) {
                                CanbusKeys.sendKey(modeTable[activeIndex][1], 1);
                            }
                            activeIndex = 0xFF;
                        }
                        return;
                    }
                case 9:
                case 10:
                    int keyPress = key & 0xff;
                    if (keyPress == 1) {
                        // Mode 9 or 10 with key 1 sends code 26 while BtState.phoneState is 3 or
                        // 5, otherwise code 18, each as a full pair.
                        if (BtState.phoneState == 3 || BtState.phoneState == 5) {
                            CanbusKeys.sendKey(26, 0);
                            CanbusKeys.sendKey(26, 1);
                        } else {
                            CanbusKeys.sendKey(18, 0);
                            CanbusKeys.sendKey(18, 1);
                        }
                    }

                    break;
            }
        } else if (frameAction == 0x21) {
            int flags = can[off + 2] & 0xff;
            int modeFlags = can[off + 3] & 0xff;
            int level = can[off + 4] & 0xff;
            int firstTemp = can[off + 5] & 0xff;
            int secondTemp = can[off + 6] & 0xff;
            // Example byte 2 of 0x35: slot 11 gets bit 6 = 0, slot 12 gets the two-bit field of
            // bits 4-5 = 3, and slots 13, 14, 16 and 65 get bits 3, 2, 1, 0 = 0, 1, 0, 1; bit 7 is
            // not read.
            CanbusUtils.updateValue(11, flags >> 6 & 1);
            CanbusUtils.updateValue(12, flags >> 4 & 3);
            CanbusUtils.updateValue(13, flags >> 3 & 1);
            CanbusUtils.updateValue(14, flags >> 2 & 1);
            CanbusUtils.updateValue(16, flags >> 1 & 1);
            CanbusUtils.updateValue(65, flags >> 0 & 1);
            // Bits 0, 1 and 2 of byte 3 map straight to slots 18, 19 and 20.
            CanbusUtils.updateValue(18, modeFlags >> 0 & 1);
            CanbusUtils.updateValue(19, modeFlags >> 1 & 1);
            CanbusUtils.updateValue(20, modeFlags >> 2 & 1);
            CanbusUtils.updateValue(21, level & 0xff);
            // With persist.fyt.reversetemp true, bytes 5 and 6 swap, so byte 6 feeds slot 27 and
            // byte 5 feeds slot 28.
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                secondTemp = can[off + 5] & 0xff;
                firstTemp = can[off + 6] & 0xff;
            }
            // 0, 254 and 255 become -1, -2 and -3, and any other byte passes through as 1 to 253;
            // slot 28 below follows the same mapping.
            switch (firstTemp & 255) {
                case 0:
                    CanbusUtils.updateValue(27, -1);
                    break;
                case 254:
                    CanbusUtils.updateValue(27, -2);
                    break;
                case 255:
                    CanbusUtils.updateValue(27, -3);
                    break;
                default:
                    CanbusUtils.updateValue(27, firstTemp & 255);
                    break;
            }

            switch (secondTemp & 255) {
                case 0:
                    CanbusUtils.updateValue(28, -1);
                    break;
                case 254:
                    CanbusUtils.updateValue(28, -2);
                    break;
                case 255:
                    CanbusUtils.updateValue(28, -3);
                    break;
                default:
                    CanbusUtils.updateValue(28, secondTemp & 255);
                    break;
            }
            // Masking with 3 keeps only bits 6 and 7 of byte 7 despite sign extension, giving 0 to
            // 3.
            CanbusUtils.updateValue(55, can[off + 7] >> 6 & 3);
        } else if (frameAction == 0x28) {
            int doorFlags = can[off + 2] & 0xff;
            // Bits 6 and 7 swap between slots 1 and 2 when CanBusState.reverseFlag is nonzero;
            // bits 5, 4, 3 and 2 go to slots 4, 3, 5 and 0.
            if (CanBusState.reverseFlag == 0) {
                CanbusUtils.updateValue(1, doorFlags >> 6 & 1);
                CanbusUtils.updateValue(2, doorFlags >> 7 & 1);
            } else {
                CanbusUtils.updateValue(1, doorFlags >> 7 & 1);
                CanbusUtils.updateValue(2, doorFlags >> 6 & 1);
            }
            CanbusUtils.updateValue(4, doorFlags >> 5 & 1);
            CanbusUtils.updateValue(3, doorFlags >> 4 & 1);
            CanbusUtils.updateValue(5, doorFlags >> 3 & 1);
            CanbusUtils.updateValue(0, doorFlags >> 2 & 1);

            int faderValue = can[off + 3] & 0xff;
            // 254 and 255 both set the fader to 0; any other byte maps to 600 plus ten times its
            // value, e.g. 40 gives 1000.
            if (faderValue == 255 || faderValue == 254) {
                MainControl.setFader(0);
            } else {
                MainControl.setFader((faderValue * 10) + 600);
            }
        } else if (frameAction == 0x7F) {
            CanbusUtils.setDisplayName(new String(can, off + 2, length - 2));
        } else if (frameAction == 0x30) {
            // Bytes 2 and 3 are passed as signed bytes without masking, unlike the other fields.
            CanbusUtils.reportAngle(can[off + 2], can[off + 3], false, 5360);
        } else if (frameAction == 0x41) {
            // Sub-record 2 reads a big-endian value from bytes 14-15 divided by 100 (0x27, 0x10
            // gives 100), so the frame must reach off+15; sub-record 3 sends bytes 3-4 as a 16-bit
            // value to slot 1032.
            switch (can[off + 2]) {
                case 2:
                    CanbusUtils.updateValue(1031, (((can[off + 14] << 8) & 0xff00) | (can[off + 15] & 0xff)) / 100);
                    break;
                case 3:
                    CanbusUtils.updateValues(1032, new int[]{((can[off + 3] << 8) & 0xff00) | (can[off + 4] & 0xff)});
                    break;
            }
        } else if (frameAction == 0x22) {
            // Bytes 2 to 5 each go through CommandPackets.encodeTempSetting before the four
            // MainControl setters.
            MainControl.setFanLevel(CommandPackets.encodeTempSetting(can[off + 2] & 0xff));
            MainControl.setAirFlow(CommandPackets.encodeTempSetting(can[off + 3] & 0xff));
            MainControl.setRearLevel(CommandPackets.encodeTempSetting(can[off + 4] & 0xff));
            MainControl.setTempLevel(CommandPackets.encodeTempSetting(can[off + 5] & 0xff));
        } else if (frameAction == (byte) 0x81) {
            // Slots 99 and 101 take bytes 2-3 and 4-5 as big-endian 16-bit values.
            CanbusUtils.updateValue(99, ((can[off + 2] << 8) & 0xff00) | (can[off + 3] & 0xff));
            CanbusUtils.updateValue(101, ((can[off + 4] << 8) & 0xff00) | (can[off + 5] & 0xff));
            // Slot 100 gets a 17-bit value from byte 6 as the high byte, byte 7 as the low byte
            // and bit 0 of byte 8 as bit 16, e.g. 0x00, 0x05, 0x01 give 0x10005 = 65541.
            CanbusUtils.updateValues(100, new int[]{((can[off + 6] << 8) & 0xff00)
                    | (can[off + 8] << 16 & 0x10000) | (can[off + 7] & 0xff)});
        }
    }

    /**
     * Returns the module's countdownTask, so starting and stopping act on the same instance.
     */
    public static Runnable getCountdownTask(CanbusLightProtocolExt module) {
        return module.countdownTask;
    }

    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // While the decremented count stays positive, each run may first send one 137 packet
            // chosen by CanBusState.lockState 0x22, 0x23 or 0x24; this happens only when
            // DataState.accOn is 1, and other lock states send none. It then always sends the 144
            // packets carrying 0x21 and 0x81, the same values parseFrame handles as frame types.
            countdown--;
            if (countdown > 0) {
                if (DataState.accOn == 1) {
                    switch (CanBusState.lockState) {
                        case 0x22:
                            SerialDeviceSetup.sendMcuData(227,137,2,0x06, 0);
                            break;
                        case 0x23:
                            SerialDeviceSetup.sendMcuData(227,137,2,0x00, 0);
                            break;
                        case 0x24:
                            SerialDeviceSetup.sendMcuData(227,137,2,0x02, 0);
                            break;
                    }
                }
                SerialDeviceSetup.sendMcuData(227,144,2,0x21, 0);
                SerialDeviceSetup.sendMcuData(227,144,2,0x81, 0);
            } else {
                // Stops its own scheduling and refills the count, so the next resetTask run starts
                // a fresh burst.
                CanbusKeys.stopTask(getCountdownTask(CanbusLightProtocolExt.this));
                countdown = 5;
            }
        }
    };

    @Override
    public void onRelease() {
        // Undoes the registration from onInit and stops a burst that may still be running.
        EventBus.instance.unregister(resetTask);
        CanbusKeys.stopTask(countdownTask);
    }
}
