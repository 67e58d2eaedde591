/*
 * Decodes incoming CAN frames by their first byte and turns them into key presses, climate and
 * zone display values, numbered settings parameters, light states and a display name. It also
 * sends outgoing settings to the MCU. In the two key cases a reported code is looked up in a
 * two-column table of reported code and key code. A press sends that row's key, and the row index
 * is remembered so that a later release frame can send the key back in its other state. onInit
 * registers a task and two actions on several event channels, and onRelease removes the same
 * registrations, so the two calls are meant to be paired.
 */
package app.canbus;

import app.bluetooth.AppState;
import app.canbus2.ControlHub;
import app.radio2.AudioSettings;
import app.settings.AppContext2;
import app.sound.CarSettingsBus;
import app.util.AudioControl;
import protocol.CanSender;

public class CanMessageHandler2 extends BaseModule {
    /**
     * Row in modeTable of the last mode key pressed in case 32; it is set to 255 after a release
     * so that the same key is not released twice.
     */
    public int lastModeIndex;
    /**
     * Same role as lastModeIndex, but for subModeTable and case 33.
     */
    public int currentModeIndex;
    public int mode = 0;
    /**
     * Each row is {reported mode code, key code}; for example, reported code 6 maps to key 12.
     */
    public int[][] modeTable = {
        {1, 7},
        {2, 8},
        {3, 4},
        {4, 3},
        {6, 12},
        {7, 2},
        {9, 18},
        {10, 26}
    };
    public int subMode = 0;
    /**
     * Rows are {reported sub-mode code, key code}. Code 5 (row 4) does not take the table-driven
     * press path, because parseFrame branches on it separately.
     */
    public int[][] subModeTable = {
        {1, 3},
        {2, 4},
        {3, 2},
        {4, 54},
        {5, 12},
        {6, 8},
        {7, 7},
        {8, 0},
        {9, 9},
        {10, 6},
        {11, 55},
        {12, 18},
        {13, 1},
        {14, 24}
    };

    /**
     * Registered on five event channels in onInit; whenever any of them fires, sendTimeFrame runs.
     */
    public Runnable releaseAction = new Runnable() {
        @Override
        public void run() {
            ControlHub.CommandPackets.sendTimeFrame();
        }
    };
    /**
     * Registered on the two EQ timer channels in onInit and removed from both in onRelease.
     */
    public Runnable resetAction = new Runnable() {
        @Override
        public void run() {
            ControlHub.CommandPackets.sendCappedLevelB();
        }
    };

    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.screenType = 1;
        this.settings.option1 = 0;
        this.settings.option2 = 0;
        this.settings.option3 = 0;
        this.settings.option4 = 0;
        this.settings.option5 = 0;
        // onRelease unregisters this task and also releases repeatTask.
        AppContext2.ChannelTable.eventBus.register(ControlHub.CommandPackets.repeatStartTask, 1);
        CarSettingsBus.EqChannels.timerD.register(this.resetAction, 1);
        CarSettingsBus.EqChannels.timerE.register(this.resetAction, 1);
        AudioSettings.EventBus.eventA.register(this.releaseAction, 1);
        AudioSettings.EventBus.eventE.register(this.releaseAction, 1);
        AppContext2.ChannelTable.eventT.register(this.releaseAction, 1);
        AppContext2.ChannelTable.eventS.register(this.releaseAction, 1);
        AppContext2.ChannelTable.channelA.register(this.releaseAction, 1);
    }

    /**
     * Maps a request type to an MCU packet: type 0 sends command -56 with two values, type 1 sends
     * -55 with two, type 2 sends -55 with six, and type 3 sends -112 with one. Any other type
     * sends nothing. The third argument always equals the number of data values that follow, and
     * intValues must hold at least that many entries, otherwise an ArrayIndexOutOfBoundsException
     * is thrown.
     */
    @Override
    public void sendValues(int type, int[] intValues, float[] floatValues, String[] stringValues) {
        if (type != 0) {
            if (type != 1) {
                if (type != 2) {
                    if (type == 3) {
                        CanSender.SerialDeviceSetup.sendMcuData(227, -112, 1, intValues[0]);
                        return;
                    }
                    return;
                }
                CanSender.SerialDeviceSetup.sendMcuData(227, -55, 6, intValues[0], intValues[1], intValues[2], intValues[3], intValues[4], intValues[5]);
                return;
            }
            CanSender.SerialDeviceSetup.sendMcuData(227, -55, 2, intValues[0], intValues[1]);
            return;
        }
        CanSender.SerialDeviceSetup.sendMcuData(227, -56, 2, intValues[0], intValues[1]);
    }

    @Override
    public void parseFrame(byte[] message, int start, int length) {
        switch (message[start]) {
            case 32: {
                this.mode = message[start + 2] & 255;
                // Find the table row for the reported mode; remember it as pressed
                int index = 0;
                int[][] table = this.modeTable;
                // If no row matches, index ends equal to table.length, and the press branch below
                // then sends no key.
                while (index < table.length) {
                    if (this.mode == table[index][0]) {
                        if (this.mode != 0) {
                            this.lastModeIndex = index;
                        }
                        break;
                    }
                    index++;
                }
                // An action byte of 1 sends the matched key with state 0, and 0 sends the
                // remembered key with state 1. Example: mode 9 with action 1 matches row 6 and
                // sends key 18 with state 0; a later frame with action 0 sends key 18 with state 1
                // and resets the index to 255.
                int keyAction = message[start + 3] & 255;
                if (keyAction == 1) {
                    if (index < table.length) {
                        ControlHub.CanbusKeys.setKeyState(table[index][1], 0);
                    }
                    return;
                }
                if (keyAction == 0) {
                    if (this.lastModeIndex < table.length && this.lastModeIndex != 255) {
                        ControlHub.CanbusKeys.setKeyState(table[this.lastModeIndex][1], 1);
                    }
                    this.lastModeIndex = 255;
                }
                return;
            }
            case 33: {
                this.subMode = message[start + 2] & 255;
                int index2 = 0;
                int[][] table = this.subModeTable;
                while (index2 < table.length) {
                    if (this.subMode == table[index2][0]) {
                        if (this.subMode != 0) {
                            this.currentModeIndex = index2;
                        }
                        break;
                    }
                    index2++;
                }
                // Every sub-mode other than 5 follows the same press and release scheme as case
                // 32, using subModeTable and currentModeIndex.
                if (this.subMode != 5) {
                    int keyAction = message[start + 3] & 255;
                    if (keyAction == 1) {
                        if (index2 < table.length) {
                            ControlHub.CanbusKeys.setKeyState(table[index2][1], 0);
                        }
                        return;
                    }
                    if (keyAction == 0) {
                        if (this.currentModeIndex < table.length && this.currentModeIndex != 255) {
                            ControlHub.CanbusKeys.setKeyState(table[this.currentModeIndex][1], 1);
                        }
                        this.currentModeIndex = 255;
                    }
                    return;
                }
                // Sub-mode 5 reacts only to action byte 1, and sends a complete press-and-release
                // pair at once instead of waiting for a release frame.
                if ((message[start + 3] & 255) != 1) {
                    return;
                }
                // The key depends on the last source. For any other source, key 12 is sent; for
                // this source, key 26 is sent if the phone state is 3 or 5, and key 18 for any
                // other phone state.
                if (CanBusState.lastSource != 5636551) {
                    ControlHub.CanbusKeys.setKeyState(12, 0);
                    ControlHub.CanbusKeys.setKeyState(12, 1);
                    return;
                }
                int phoneState = AppState.BtState.phoneState;
                if (phoneState == 3 || phoneState == 5) {
                    ControlHub.CanbusKeys.setKeyState(26, 0);
                    ControlHub.CanbusKeys.setKeyState(26, 1);
                    return;
                } else if (phoneState == 4) {
                    ControlHub.CanbusKeys.setKeyState(18, 0);
                    ControlHub.CanbusKeys.setKeyState(18, 1);
                    return;
                } else {
                    ControlHub.CanbusKeys.setKeyState(18, 0);
                    ControlHub.CanbusKeys.setKeyState(18, 1);
                    return;
                }
            }
            case 34:
                // Bytes 2 to 5 each pass through encodeDirection before being shown as left
                // temperature, right temperature, left fan and right fan.
                AppContext2.MainControl.setTempLeft(ControlHub.CommandPackets.encodeDirection(message[start + 2] & 255));
                AppContext2.MainControl.setTempRight(ControlHub.CommandPackets.encodeDirection(message[start + 3] & 255));
                AppContext2.MainControl.setFanLeft(ControlHub.CommandPackets.encodeDirection(message[start + 4] & 255));
                AppContext2.MainControl.setFanRight(ControlHub.CommandPackets.encodeDirection(message[start + 5] & 255));
                return;
            case 35: {
                int levelG = message[start + 2] & 255;
                int levelH = message[start + 3] & 255;
                int levelI = message[start + 4] & 255;
                int levelJ = message[start + 5] & 255;
                // If all four bytes are 255 the sync flag is cleared. Otherwise, when any byte
                // differs from the cached value and sourceFlag is 0, the sync flag is set and a
                // countdown of 4 is started. Example: cached 10,10,10,10 and new 10,11,10,10 gives
                // sync flag 1.
                if (levelG == 255 && levelH == 255 && levelI == 255 && levelJ == 255) {
                    AppContext2.MainControl.setSyncFlag(0);
                } else if ((ControlHub.CommandPackets.defaultLevelG != levelG || ControlHub.CommandPackets.defaultLevelH != levelH || ControlHub.CommandPackets.defaultLevelI != levelI || ControlHub.CommandPackets.defaultLevelJ != levelJ) && AppContext2.DataState.sourceFlag == 0) {
                    AppContext2.MainControl.setSyncFlag(1);
                    ControlHub.CommandPackets.countdownK = 4;
                    ControlHub.CanbusKeys.startCountdown(ControlHub.CommandPackets.countdownTask);
                }
                // The cache is updated on every frame, including the all-255 case, so the next
                // frame is compared against these values.
                ControlHub.CommandPackets.defaultLevelG = levelG;
                ControlHub.CommandPackets.defaultLevelH = levelH;
                ControlHub.CommandPackets.defaultLevelI = levelI;
                ControlHub.CommandPackets.defaultLevelJ = levelJ;
                AppContext2.MainControl.setZoneA(ControlHub.CommandPackets.encodeDirection(message[start + 2] & 255));
                AppContext2.MainControl.setZoneB(ControlHub.CommandPackets.encodeDirection(message[start + 3] & 255));
                AppContext2.MainControl.setZoneC(ControlHub.CommandPackets.encodeDirection(message[start + 4] & 255));
                AppContext2.MainControl.setZoneD(ControlHub.CommandPackets.encodeDirection(message[start + 5] & 255));
                return;
            }
            case 36: {
                // Single bits of byte 2 become flag parameters. The arithmetic shift on a negative
                // byte still yields the right bit once it is masked with & 1.
                CanbusFactory.sendParam(10, message[start + 2] >> 7 & 1);
                CanbusFactory.sendParam(11, message[start + 2] >> 6 & 1);
                CanbusFactory.sendParam(12, message[start + 2] >> 5 & 1);
                CanbusFactory.sendParam(13, message[start + 2] >> 3 & 1);
                CanbusFactory.sendParam(62, message[start + 2] >> 2 & 1);
                CanbusFactory.sendParam(16, message[start + 2] >> 1 & 1);
                CanbusFactory.sendParam(65, message[start + 2] >> 0 & 1);
                // Split the reported mode into the three flags 18, 19 and 20
                int modeValue = message[start + 3] & 255;
                int param18;
                int param19;
                int param20;
                if (modeValue == 1) {
                    param18 = 0;
                    param19 = 1;
                    param20 = 0;
                } else if (modeValue == 2) {
                    param18 = 0;
                    param19 = 1;
                    param20 = 1;
                } else if (modeValue == 3) {
                    param18 = 0;
                    param19 = 0;
                    param20 = 1;
                } else if (modeValue == 4) {
                    param18 = 1;
                    param19 = 0;
                    param20 = 1;
                } else if (modeValue == 5) {
                    param18 = 1;
                    param19 = 0;
                    param20 = 0;
                } else {
                    param18 = 0;
                    param19 = 0;
                    param20 = 0;
                }
                CanbusFactory.sendParam(18, param18);
                CanbusFactory.sendParam(19, param19);
                CanbusFactory.sendParam(20, param20);
                // Bytes 4 and 5 are passed on as raw unsigned values.
                CanbusFactory.sendParam(21, message[start + 4] & 255);
                CanbusFactory.sendParam(27, message[start + 5] & 255);
                return;
            }
            case 40:
                // reverseFlag decides which of bits 6 and 7 go to parameters 1 and 2. With flag 0,
                // bit 6 goes to 1 and bit 7 to 2; otherwise the two are swapped.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, message[start + 2] >> 6 & 1);
                    CanbusFactory.sendParam(2, message[start + 2] >> 7 & 1);
                } else {
                    CanbusFactory.sendParam(1, message[start + 2] >> 7 & 1);
                    CanbusFactory.sendParam(2, message[start + 2] >> 6 & 1);
                }
                CanbusFactory.sendParam(3, message[start + 2] >> 4 & 1);
                CanbusFactory.sendParam(4, message[start + 2] >> 5 & 1);
                CanbusFactory.sendParam(5, message[start + 2] >> 3 & 1);
                return;
            case 41: {
                // Byte 3 is passed before byte 2. The last argument is 8981 when the source is
                // either of the two listed values, and 5570 otherwise.
                int source = CanBusState.lastSource;
                if (source != 5571015 && source != 5636551) {
                    CanbusFactory.sendWordValue(message[start + 3] & 255, message[start + 2] & 255, false, 5570);
                    return;
                } else {
                    CanbusFactory.sendWordValue(message[start + 3] & 255, message[start + 2] & 255, false, 8981);
                    return;
                }
            }
            case 64:
                // Bytes 2 to 7 pack several fields of different widths. Masks &3, &7 and &0xf take
                // 2-, 3- and 4-bit fields. Example: byte 7 = 0xA3 gives param 119 = 10, param 112
                // = 1 and param 113 = 1. Bytes 8 to 12 are passed whole.
                CanbusFactory.sendParam(98, message[start + 2] >> 4 & 1);
                CanbusFactory.sendParam(99, message[start + 2] >> 2 & 3);
                CanbusFactory.sendParam(100, message[start + 2] >> 0 & 3);
                CanbusFactory.sendParam(101, message[start + 3] & 255);
                CanbusFactory.sendParam(102, message[start + 4] & 255);
                CanbusFactory.sendParam(103, message[start + 5] >> 4 & 1);
                CanbusFactory.sendParam(104, message[start + 5] >> 3 & 1);
                CanbusFactory.sendParam(105, message[start + 5] >> 2 & 1);
                CanbusFactory.sendParam(106, message[start + 5] >> 0 & 3);
                CanbusFactory.sendParam(107, message[start + 6] >> 7 & 1);
                CanbusFactory.sendParam(108, message[start + 6] >> 6 & 1);
                CanbusFactory.sendParam(109, message[start + 6] >> 4 & 3);
                CanbusFactory.sendParam(110, message[start + 6] >> 3 & 1);
                CanbusFactory.sendParam(111, message[start + 6] >> 0 & 7);
                CanbusFactory.sendParam(119, message[start + 7] >> 4 & 0xf);
                CanbusFactory.sendParam(112, message[start + 7] >> 1 & 1);
                CanbusFactory.sendParam(113, message[start + 7] >> 0 & 1);
                CanbusFactory.sendParam(114, message[start + 8] & 255);
                CanbusFactory.sendParam(115, message[start + 9] & 255);
                CanbusFactory.sendParam(116, message[start + 10] & 255);
                CanbusFactory.sendParam(117, message[start + 11] & 255);
                CanbusFactory.sendParam(118, message[start + 12] & 255);
                return;
            case 125:
                // Only subtype 1 is handled. Bits 3 and 4 of byte 3 go to applyLightStates, and
                // the whole byte is then dispatched to the widget slots with id 1049, preceded by
                // 11.
                if ((message[start + 2] & 255) == 1) {
                    ControlHub.CommandPackets.applyLightStates(message[start + 3] >> 3 & 1, message[start + 3] >> 4 & 1, 0);
                    AudioControl.ModuleCallbackList.dispatchData(CanBusState.widgetSlots, 1049, new int[]{11, message[start + 3] & 255}, null, null);
                    return;
                }
                return;
            case 127:
                // The name is built from length - 2 bytes starting at start + 2, so length counts
                // the type byte and the byte after it. The String constructor decodes with the
                // platform default charset.
                CanbusFactory.setDisplayName(new String(message, start + 2, length - 2));
                return;
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        AppContext2.ChannelTable.eventBus.unregister(ControlHub.CommandPackets.repeatStartTask);
        ControlHub.CanbusKeys.releaseKey(ControlHub.CommandPackets.repeatTask);
        CarSettingsBus.EqChannels.timerD.unregister(this.resetAction);
        CarSettingsBus.EqChannels.timerE.unregister(this.resetAction);
        AudioSettings.EventBus.eventA.unregister(this.releaseAction);
        AudioSettings.EventBus.eventE.unregister(this.releaseAction);
        AppContext2.ChannelTable.eventT.unregister(this.releaseAction);
        AppContext2.ChannelTable.eventS.unregister(this.releaseAction);
        AppContext2.ChannelTable.channelA.unregister(this.releaseAction);
    }

    @Override
    public ModuleData queryState(int type, int[] intValues, float[] floatValues, String[] stringValues) {
        return null;
    }

    @Override
    public void registerCallbackWithMask(ModuleCallback callback, int type, int slot) {
        // Only types 0 to 119 are answered, which keeps the slotValues index in range. For such a
        // type, the cached value is sent to the callback immediately, and any other type is
        // ignored.
        if (type >= 0 && type < 120) {
            int[] values = CanBusState.slotValues;
            AudioControl.ModuleCallbackList.sendInts(callback, type, values[type]);
        }
    }
}
