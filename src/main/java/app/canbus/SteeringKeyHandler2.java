/*
 * Decodes frames by their type byte: status bits (45), steering keys (48 and 38), climate values
 * (58), two groups of four levels (39 and 40), the display name (127) and the steering angle (37).
 * statusRunnable watches DataState.currentAppId and sends an MCU message when the app moves into
 * or out of id 13; the same message is also sent at init and on each name frame. Both key paths
 * share keyTable, keyCode and lastKeyIndex. A press of code 130 arms countdownTask, which
 * dispatches slot 98 after three runs unless the key is released first.
 */
package app.canbus;

import android.os.SystemProperties;
import app.protocol.CanSender;
import app.settings.DataState;
import app.settings.MainControl;
import app.settings.StateEvents;
import app.canbus2.CommandPackets;
import app.canbus2.ControlHub;
import app.util.CallbackDispatcher;
import app.ipc.ModuleData;
import app.ipc.Request;

public class SteeringKeyHandler2 extends BaseModule {
    /**
     * Table row of the held key. It starts at 0, and the type 48 path uses 255 to mean none after
     * a release. The type 38 path does not clear it.
     */
    public int lastKeyIndex;
    public int unusedFlagB = 0;
    public int unusedFlagC = 0;
    /**
     * Type 48 frames OR in 0x80, so raw byte 0x02 becomes 0x82 (130) and matches the high rows of
     * the table. Type 38 frames use the raw code and so match rows 0x01 to 0x09.
     */
    public int keyCode = 0;
    /**
     * Rows of {incoming code, output key code}, searched linearly on the first column.
     */
    public int[][] keyTable = { { 0x01, 0x07 }, { 0x02, 0x08 }, { 0x03, 0x04 }, { 0x04, 0x03 }, { 0x05, 0x0d },
            { 0x06, 0x06 }, { 0x07, 0x1d }, { 0x08, 0x1e }, { 0x09, 0x1f }, { 0x81, 0x3d }, { 0x82, 0x3c },
            { 0x83, 0x12 }, { 0x84, 0x37 }, { 0x86, 0x03 }, { 0x87, 0x04 }, { 0x88, 0x09 }, { 0x89, 0x06 },
            { 0x8a, 0x00 },
            { 0x8c, 0x01 },
            { 0x8d, 0x3a }, { 0x8e, 0x08 }, { 0x8f, 0x07 }, { 0x90, 0x1e }, { 0x91, 0x1f }, { 0xb0, 0x31 },
            { 0xb1, 0x28 }, { 0xb2, 0x29 }, { 0xb3, 0x2a }, { 0xb4, 0x2b }, { 0xb5, 0x2c }, { 0xb6, 0x2d },
            { 0xb7, 0x2e }, { 0xb8, 0x2f }, { 0xb9, 0x30 }, { 0xba, 0x33 }, { 0xbb, 0x32 }, { 0xbc, -1 } };
    /**
     * Last app id seen by statusRunnable; it starts at 0.
     */
    public int lastStatus = 0;

    /**
     * Acts only when the app id changes. A change from 5 to 13 sends 0, from 13 to 7 sends 1, and
     * from 7 to 9 only records the new id.
     */
    public Runnable statusRunnable = new Runnable() {
        @Override
        public void run() {
            if (lastStatus != DataState.currentAppId) {
                if (DataState.currentAppId == 13 && lastStatus != 13) {
                    CanSender.sendMcuData(227, -126, 2, 16, 0);
                } else if (DataState.currentAppId != 13 && lastStatus == 13) {
                    CanSender.sendMcuData(227, -126, 2, 16, 1);
                }
                lastStatus = DataState.currentAppId;
            }
        }
    };

    public byte countdown = 3;
    /**
     * Each run decrements the count; at 0 or below it dispatches value 1 for slot 98 and removes
     * itself. Starting from 3, this happens on the third run.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            countdown = (byte) (countdown - 1);
            if (countdown <= 0) {
                CallbackDispatcher.dispatchAll(CanBusState.widgetSlots, 98, new int[] { 1 }, null, null);
                ControlHub.removeRunnable(this);
            }
        }
    };

    @Override
    public void onInit() {
        this.settings.packageNames = null;
        this.settings.optionE = 1;
        this.settings.optionF = 1;
        this.settings.optionG = 0;
        this.settings.optionJ = 0;
        this.settings.optionO = 0;
        this.settings.optionB = 1;
        // These listeners are removed in onRelease.
        StateEvents.accEvents.addListener(CommandPackets.repeatStartTask, 1);
        StateEvents.appEvents.addListener(this.statusRunnable, 1);
        // The initial state is sent here because statusRunnable reports only changes.
        if (DataState.currentAppId == 13) {
            CanSender.sendMcuData(227, -126, 2, 16, 0);
        } else {
            CanSender.sendMcuData(227, -126, 2, 16, 1);
        }
    }

    /**
     * Ignores every request.
     */
    @Override
    public void sendValues(int what, int[] ints, float[] flo, String[] strs) {
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        switch (data[offset]) {
        case 45:
            int byte2 = data[offset + 2] & 0xff;
            // With reverseFlag 0, bit 7 goes to slot 2 and bit 6 to slot 1; any other value swaps
            // the two. Bits 5, 4, 3 and 2 go to slots 4, 3, 5 and 0.
            if (CanBusState.reverseFlag == 0) {
                CanbusHelper.updateValue(2, byte2 >> 7 & 1);
                CanbusHelper.updateValue(1, byte2 >> 6 & 1);
            } else {
                CanbusHelper.updateValue(2, byte2 >> 6 & 1);
                CanbusHelper.updateValue(1, byte2 >> 7 & 1);
            }
            CanbusHelper.updateValue(4, byte2 >> 5 & 1);
            CanbusHelper.updateValue(3, byte2 >> 4 & 1);
            CanbusHelper.updateValue(5, byte2 >> 3 & 1);
            CanbusHelper.updateValue(0, byte2 >> 2 & 1);
            int byte3 = data[offset + 3] & 0xff;
            // Bit 4 of byte 3 sets the indicator to 1, and the indicator is 0 when the bit is
            // clear.
            if ((byte3 & 16) == 16) {
                MainControl.setIndicator(1);
            } else {
                MainControl.setIndicator(0);
            }
            break;
        case 48: {
            byte keyByte = data[offset + 2];
            byte keyState = data[offset + 3];
            this.keyCode = keyByte & 255 | 0x80;
            int keyIndex = 0;
            // The search runs before the app check, so lastKeyIndex is updated even while keys are
            // ignored for app 13.
            while (true) {
                if (keyIndex >= this.keyTable.length) {
                    break;
                } else if (this.keyCode != this.keyTable[keyIndex][0]) {
                    keyIndex++;
                } else {
                    if (this.keyCode != 0) {
                        this.lastKeyIndex = keyIndex;
                    }
                    break;
                }
            }
            // All type 48 key actions are suppressed while currentAppId is 13.
            if (DataState.currentAppId != 13) {
                switch (this.keyCode) {
                // A press (state 1) of 129 or 132 dispatches slot 98 at once.
                case 129:
                case 132:
                    if ((keyState & 255) == 1) {
                        CallbackDispatcher.dispatchAll(CanBusState.widgetSlots, 98, new int[] { 1 }, null, null);
                    }
                    break;
                // A press starts a three-run countdown. A release zeroes it and removes the task,
                // so a short press never reaches the dispatch.
                case 130:
                    if ((keyState & 255) == 1) {
                        if (keyIndex < this.keyTable.length) {
                            this.countdown = 3;
                            ControlHub.postRunnable(this.countdownTask);
                        }
                    } else if ((keyState & 255) == 0 && keyIndex <= this.keyTable.length) {
                        this.countdown = 0;
                        ControlHub.removeRunnable(this.countdownTask);
                    }
                    break;
                // Each press toggles the switch state between 0 and 1.
                case 188:
                    if ((keyState & 255) == 1) {
                        if (DataState.switchState == 0) {
                            CanbusHelper.setSwitchState(1);
                        } else {
                            CanbusHelper.setSwitchState(0);
                        }
                    }
                    break;
                // For 142 to 145 the state byte is a repeat count: state 2 sends the press event
                // twice and then one release.
                case 142:
                    for (int i = 0; i < (keyState & 255); i++) {
                        ControlHub.sendKeyEvent(8, 0);
                    }
                    ControlHub.sendKeyEvent(8, 1);
                    break;
                case 143:
                    for (int i = 0; i < (keyState & 255); i++) {
                        ControlHub.sendKeyEvent(7, 0);
                    }
                    ControlHub.sendKeyEvent(7, 1);
                    break;
                case 144:
                    for (int i = 0; i < (keyState & 255); i++) {
                        ControlHub.sendKeyEvent(30, 0);
                    }
                    ControlHub.sendKeyEvent(30, 1);
                    break;
                case 145:
                    for (int i = 0; i < (keyState & 255); i++) {
                        ControlHub.sendKeyEvent(31, 0);
                    }
                    ControlHub.sendKeyEvent(31, 1);
                    break;
                // A release sends the release event for the row recorded at press time, and only
                // when a row is recorded (not 255).
                default:
                    if ((keyState & 255) == 1) {
                        if (keyIndex < this.keyTable.length) {
                            ControlHub.sendKeyEvent(this.keyTable[keyIndex][1], 0);
                        }
                    } else if ((keyState & 255) == 0) {
                        if (this.lastKeyIndex < this.keyTable.length && this.lastKeyIndex != 255) {
                            ControlHub.sendKeyEvent(this.keyTable[this.lastKeyIndex][1], 1);
                        }
                        this.lastKeyIndex = 255;
                    }
                    break;
                }
            }
            break;
        }
        case 58:
            byte value2 = data[offset + 2];
            byte value3 = data[offset + 3];
            byte value4 = data[offset + 4];
            byte value5 = data[offset + 5];
            byte value6 = data[offset + 6];
            byte value7 = data[offset + 7];
            byte value8 = data[offset + 8];

            // Byte 2 bits 7, 6, 5, 3 and 2 go to slots 10 to 14; byte 3 bits 7, 6 and 5 go to
            // slots 18, 19 and 20.
            CanbusHelper.updateValue(10, value2 >> 7 & 1);
            CanbusHelper.updateValue(11, value2 >> 6 & 1);
            CanbusHelper.updateValue(12, value2 >> 5 & 1);
            CanbusHelper.updateValue(13, value2 >> 3 & 1);
            CanbusHelper.updateValue(14, value2 >> 2 & 1);

            CanbusHelper.updateValue(18, value3 >> 7 & 1);
            CanbusHelper.updateValue(19, value3 >> 6 & 1);
            CanbusHelper.updateValue(20, value3 >> 5 & 1);

            // Byte 4 feeds slot 27 and byte 5 feeds slot 28, swapped when the property is true.
            // Raw 0 becomes -2, 31 becomes -3, and other values pass unchanged.
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                value5 = data[offset + 4];
                value4 = data[offset + 5];
            }
            if ((value4 & 255) == 0) {
                CanbusHelper.updateValue(27, -2);
            } else if ((value4 & 255) == 31) {
                CanbusHelper.updateValue(27, -3);
            } else {
                CanbusHelper.updateValue(27, value4 & 255);
            }
            if ((value5 & 255) == 0) {
                CanbusHelper.updateValue(28, -2);
            } else if ((value5 & 255) == 31) {
                CanbusHelper.updateValue(28, -3);
            } else {
                CanbusHelper.updateValue(28, value5 & 255);
            }

            // Byte 6 bits 7, 6 and 0 go to slots 65, 16 and 37. Byte 7 bits 6 to 4 and 2 to 0 give
            // values 0 to 7 for slots 29 and 30, and byte 8 goes whole to slot 21.
            CanbusHelper.updateValue(65, value6 >> 7 & 1);
            CanbusHelper.updateValue(16, value6 >> 6 & 1);
            CanbusHelper.updateValue(37, value6 >> 0 & 1);

            CanbusHelper.updateValue(29, value7 >> 4 & 0b111);
            CanbusHelper.updateValue(30, value7 >> 0 & 0b111);

            CanbusHelper.updateValue(21, value8 & 255);
            break;
        // Unlike type 48, this path is not suppressed for app 13.
        case 38:
            byte b2key = data[offset + 2];
            byte b3key = data[offset + 3];
            this.keyCode = b2key & 255;
            int keyIndex = 0;
            while (true) {
                if (keyIndex >= this.keyTable.length) {
                    break;
                } else if (this.keyCode != this.keyTable[keyIndex][0]) {
                    keyIndex++;
                } else {
                    if (this.keyCode != 0) {
                        this.lastKeyIndex = keyIndex;
                    }
                    break;
                }
            }
            switch (this.keyCode) {
            // Codes 8 and 9 use the state byte as a repeat count for keys 30 and 31.
            case 8:
                for (int i = 0; i < (b3key & 255); i++) {
                    ControlHub.sendKeyEvent(30, 0);
                }
                ControlHub.sendKeyEvent(30, 1);
                break;
            case 9:
                for (int i = 0; i < (b3key & 255); i++) {
                    ControlHub.sendKeyEvent(31, 0);
                }
                ControlHub.sendKeyEvent(31, 1);
                break;
            default:
                if ((b3key & 255) == 1) {
                    if (keyIndex < this.keyTable.length) {
                        ControlHub.sendKeyEvent(this.keyTable[keyIndex][1], 0);
                    }
                } else if ((b3key & 255) == 0 && keyIndex <= this.keyTable.length) {
                    // The release uses the row recorded at press time and leaves lastKeyIndex as
                    // it is.
                    if (this.lastKeyIndex >= 0 && this.lastKeyIndex < this.keyTable.length) {
                        ControlHub.sendKeyEvent(this.keyTable[this.lastKeyIndex][1], 1);
                    }
                }
                break;
            }
            break;
        case 39:
            // Each of bytes 2 to 5 is read unsigned, passed through
            // CommandPackets.encodeSpeedLevel, and sent to its own setter.
            MainControl.setLevelOne(CommandPackets.encodeSpeedLevel(data[offset + 2] & 255));
            MainControl.setLevelTwo(CommandPackets.encodeSpeedLevel(data[offset + 3] & 255));
            MainControl.setLevelThree(CommandPackets.encodeSpeedLevel(data[offset + 4] & 255));
            MainControl.setLevelFour(CommandPackets.encodeSpeedLevel(data[offset + 5] & 255));
            break;
        case 40:
            MainControl.setExtraLevelOne(CommandPackets.encodeSpeedLevel(data[offset + 2] & 255));
            MainControl.setExtraLevelTwo(CommandPackets.encodeSpeedLevel(data[offset + 3] & 255));
            MainControl.setExtraLevelThree(CommandPackets.encodeSpeedLevel(data[offset + 4] & 255));
            MainControl.setExtraLevelFour(CommandPackets.encodeSpeedLevel(data[offset + 5] & 255));
            break;
        case 127:
            // The text uses the default charset and requires length of at least 2; the app id
            // message is sent again after it.
            String data2 = new String(data, offset + 2, length - 2);
            CanbusHelper.setDisplayName(data2);
            if (DataState.currentAppId == 13) {
                CanSender.sendMcuData(227, -126, 2, 16, 0);
            } else if (DataState.currentAppId != 13) {
                CanSender.sendMcuData(227, -126, 2, 16, 1);
            }
            break;
        case 37:
            // Passes bytes 2 and 3 unchanged, together with true and 540, to the signed 16-bit
            // angle helper.
            CanbusHelper.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], true, 540);
            break;
        }
    }

    @Override
    public void onRelease() {
        StateEvents.accEvents.removeListener(CommandPackets.repeatStartTask);
        StateEvents.appEvents.removeListener(this.statusRunnable);
        ControlHub.removeRunnable(CommandPackets.repeatTask);
    }

    /**
     * Only widget types 0 to 98 receive their current slot value.
     */
    @Override
    public void registerCallbackWithMask(Request callback, int widgetType, int slotIndex) {
        if (widgetType >= 0 && widgetType < 99) {
            CallbackDispatcher.sendInts(callback, widgetType, CanBusState.slotValues[widgetType]);
        }
    }

    /**
     * Returns null for every query.
     */
    @Override
    public ModuleData queryState(int event, int[] ints, float[] flo, String[] strs) {
        return null;
    }

}
