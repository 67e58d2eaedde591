/*
 * Turns incoming CAN frames, chosen by their first byte, into published parameters, air-control
 * levels, steering-angle updates, a display name and translated key presses, and sends MCU
 * commands for settings and a stored level. onInit sets up the settings, restores the level saved
 * in logger slot 1, subscribes the start task and queues two periodic runnables; onRelease undoes
 * each of those registrations. Calls to parseFrame share state: lastKey and lastIndex pair a key
 * press with its release, and pendingState, set by frame 36, decides how frame 34 is applied. The
 * static level holds the value most recently passed to applyLevel.
 */
package app.canbus;

import android.text.format.Time;

public class ControlPanelModule extends BaseModule {
    /**
     * Static, so every instance sees the same value; only applyLevel writes it.
     */
    public static int level = 0;
    // key map used unless lockState is 162
    public int[][] keyMap1 = {{0, -1}, {1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 12},
            {6, 26}, {7, 2}, {8, 6}, {9, 38}, {10, 27}, {11, 28}, {14, 34},
            {15, 35}, {16, 13}, {17, 18}, {18, 29}, {96, 13}, {97, 1}};
    // key map used when lockState is 162
    public int[][] keyMap2 = {{0, -1}, {1, 7}, {2, 8}, {3, 7}, {4, 8}, {5, 12},
            {6, 26}, {7, 2}, {8, 6}, {9, 38}, {10, 27}, {11, 28}, {14, 34},
            {15, 35}, {16, 13}, {17, 18}, {18, 29}, {96, 13}, {97, 1}};
    /**
     * Stores the level in integer slot 1, read with loadInt and written with setCachedInt.
     */
    public ServiceHub.TraceLog logger = new ServiceHub.TraceLog(getClass().getSimpleName(), 32);
    public final int mode = 1;
    /**
     * Unsigned key code taken from the most recent frame 32.
     */
    public int lastKey = 0;
    /**
     * Key-map row of the last pressed nonzero key; 255 means no press is waiting for its release.
     */
    public int lastIndex;

    @Override
    public void onInit() {
        this.settings.enabled = 1;
        this.settings.state = 0;
        this.settings.power = 0;
        this.settings.option = 1;
        this.settings.interval = 0;
        // These two commands are sent once on every init, before the rest of the setup.
        MessageSender.CommandSender.sendMcuData(227, 137, 1, 0);
        MessageSender.CommandSender.sendMcuData(227, 138, 1, 0);
        // Package names are set only for lockState 122 or 165; every other value leaves them null.
        switch (CanBusState.lockState) {
            case 122:
            case 165:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                break;
            default:
                this.settings.packageNames = null;
                break;
        }
        this.logger.register();
        // Restores the saved level, using 0 when slot 1 holds nothing; applyLevel also publishes
        // it as parameter 105 and sends it to the MCU again.
        applyLevel(this.logger.loadInt(1, 0));
        // Each of these three registrations is reversed in onRelease.
        AppContext.EventBus.dispatcher.subscribe(CanCommands.CanbusState.startTask, 1);
        CanbusFactory.addToQueueI(pollTask);
        CanbusFactory.addToQueueJ(timeSyncTask);
    }

    @Override
    public void sendValues(int code, int[] ints, float[] floats, String[] strings) {
        // Codes 0 and 1 forward the first two ints under different MCU sub-commands, and code 2
        // applies a new level; a null or too-short array and any other code do nothing.
        switch (code) {
            case 0:
                if (ints != null && ints.length > 1) {
                    MessageSender.CommandSender.sendMcuData(227, 136, 2, ints[0], ints[1]);
                }
                break;
            case 1:
                if (ints != null && ints.length > 1) {
                    MessageSender.CommandSender.sendMcuData(227, 224, 2, ints[0], ints[1]);
                }
                break;
            case 2:
                if (ints != null && ints.length > 0) {
                    applyLevel(ints[0]);
                }
                break;
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The first byte selects the frame type, and payload bytes are read from offset + 2 on.
        switch (data[offset]) {
            case 102:
                // Each value is one bit, so the sign extension of the byte does not matter: for
                // byte 2 = 0xC0, bit 7 and bit 6 both give 1.
                CanbusFactory.sendParam(98, new int[]{(data[offset + 2] >> 7) & 1});
                CanbusFactory.sendParam(99, (data[offset + 2] >> 6) & 1);
                CanbusFactory.sendParam(100, new int[]{(data[offset + 3] >> 7) & 1});
                CanbusFactory.sendParam(101, (data[offset + 3] >> 6) & 1);
                CanbusFactory.sendParam(102, new int[]{(data[offset + 4] >> 7) & 1});
                CanbusFactory.sendParam(103, (data[offset + 4] >> 6) & 1);
                CanbusFactory.sendParam(104, (data[offset + 5] >> 7) & 1);
                return;
            case 104:
                // Little-endian 16-bit value with byte 3 high and byte 2 low; the masks remove
                // sign extension, so 0x2C, 0x01 gives 256 | 44 = 300.
                CanbusFactory.sendParam(1032, new int[]{((data[offset + 3] << 8) & 65280) | (data[offset + 2] & 255)});
                return;
            case 32:
                // Byte 2 is the key code and byte 3 the key state, where 1 is a press and 0 a
                // release.
                byte keyCode = data[offset + 2];
                byte keyState = data[offset + 3];
                this.lastKey = keyCode & 255;
                // Both branches behave the same apart from the table they use; keyMap2 sends codes
                // 3 and 4 to 7 and 8 instead of 4 and 3.
                if (CanBusState.lockState == 162) {
                    // Linear search: index stops at the matching row, or at the table length when
                    // the code is not found; a match on code 0 leaves lastIndex unchanged, so a
                    // pending press is kept.
                    int index = 0;
                    while (true) {
                        if (index < this.keyMap2.length) {
                            if (this.lastKey == this.keyMap2[index][0]) {
                                if (this.lastKey != 0) {
                                    this.lastIndex = index;
                                }
                                break;
                            } else {
                                index++;
                            }
                        } else {
                            break;
                        }
                    }
                    // Keys 6 and 17 act only on a press, sending a 0 then 1 pair for one target
                    // picked by the current mode; their release frames are ignored.
                    switch (this.lastKey) {
                        case 6:
                            if ((keyState & 255) == 1) {
                                int currentMode = DeviceContext.DeviceState.currentMode;
                                // Key 6 sends 26 in modes 3 and 5, 18 in mode 4 and 12 in all
                                // other modes; for example, mode 4 gives setKeyState(18, 0) then
                                // (18, 1).
                                if (currentMode != 3 && currentMode != 5) {
                                    if (currentMode == 4) {
                                        CanCommands.BusSender.setKeyState(18, 0);
                                        CanCommands.BusSender.setKeyState(18, 1);
                                    } else if (currentMode != 5) {
                                        CanCommands.BusSender.setKeyState(12, 0);
                                        CanCommands.BusSender.setKeyState(12, 1);
                                    }
                                    return;
                                }
                                CanCommands.BusSender.setKeyState(26, 0);
                                CanCommands.BusSender.setKeyState(26, 1);
                                return;
                            }
                            return;
                        case 17:
                            // Key 17 sends 26 in modes 3 and 5 and 18 in all other modes.
                            if ((keyState & 255) == 1) {
                                int currentMode = DeviceContext.DeviceState.currentMode;
                                if (currentMode != 3 && currentMode != 5) {
                                    CanCommands.BusSender.setKeyState(18, 0);
                                    CanCommands.BusSender.setKeyState(18, 1);
                                    return;
                                }
                                CanCommands.BusSender.setKeyState(26, 0);
                                CanCommands.BusSender.setKeyState(26, 1);
                                return;
                            }
                            return;
                        default:
                            // On a press, the mapped target is sent with state 0, and an unknown
                            // code sends nothing. On a release, the row in lastIndex is sent with
                            // state 1 and then cleared to 255. Example with keyMap1: code 5 gives
                            // setKeyState(12, 0), then its release gives (12, 1). The lookup runs
                            // on the release frame too, so a nonzero mapped code in that frame
                            // picks the row that is released.
                            if ((keyState & 255) == 1) {
                                if (index < this.keyMap2.length) {
                                    CanCommands.BusSender.setKeyState(this.keyMap2[index][1], 0);
                                    return;
                                }
                                return;
                            } else if ((keyState & 255) == 0) {
                                if (this.lastIndex < this.keyMap2.length && this.lastIndex != 255) {
                                    CanCommands.BusSender.setKeyState(this.keyMap2[this.lastIndex][1], 1);
                                }
                                this.lastIndex = 255;
                                return;
                            } else {
                                return;
                            }
                    }
                } else {
                    // The same lookup and dispatch as above, using keyMap1.
                    int index2 = 0;
                    while (true) {
                        if (index2 < this.keyMap1.length) {
                            if (this.lastKey == this.keyMap1[index2][0]) {
                                if (this.lastKey != 0) {
                                    this.lastIndex = index2;
                                }
                                break;
                            } else {
                                index2++;
                            }
                        } else {
                            break;
                        }
                    }
                    switch (this.lastKey) {
                        case 6:
                            if ((keyState & 255) == 1) {
                                int currentMode = DeviceContext.DeviceState.currentMode;
                                if (currentMode != 3 && currentMode != 5) {
                                    if (currentMode == 4) {
                                        CanCommands.BusSender.setKeyState(18, 0);
                                        CanCommands.BusSender.setKeyState(18, 1);
                                    } else if (currentMode != 5) {
                                        CanCommands.BusSender.setKeyState(12, 0);
                                        CanCommands.BusSender.setKeyState(12, 1);
                                    }
                                    return;
                                }
                                CanCommands.BusSender.setKeyState(26, 0);
                                CanCommands.BusSender.setKeyState(26, 1);
                                return;
                            }
                            return;
                        case 17:
                            if ((keyState & 255) == 1) {
                                int currentMode = DeviceContext.DeviceState.currentMode;
                                if (currentMode != 3 && currentMode != 5) {
                                    CanCommands.BusSender.setKeyState(18, 0);
                                    CanCommands.BusSender.setKeyState(18, 1);
                                    return;
                                }
                                CanCommands.BusSender.setKeyState(26, 0);
                                CanCommands.BusSender.setKeyState(26, 1);
                                return;
                            }
                            return;
                        default:
                            if ((keyState & 255) == 1) {
                                if (index2 < this.keyMap1.length) {
                                    CanCommands.BusSender.setKeyState(this.keyMap1[index2][1], 0);
                                    return;
                                }
                                return;
                            } else if ((keyState & 255) == 0) {
                                if (this.lastIndex < this.keyMap1.length && this.lastIndex != 255) {
                                    CanCommands.BusSender.setKeyState(this.keyMap1[this.lastIndex][1], 1);
                                }
                                this.lastIndex = 255;
                                return;
                            } else {
                                return;
                            }
                    }
                }
            case 33:
                // Bits 7, 6, 5, 3, 2, 1 and 0 of byte 2 become parameters 10 to 15 and 38; bit 4
                // is not read.
                int flags = data[offset + 2] & 255;
                CanbusFactory.sendParam(10, (flags >> 7) & 1);
                CanbusFactory.sendParam(11, (flags >> 6) & 1);
                CanbusFactory.sendParam(12, (flags >> 5) & 1);
                CanbusFactory.sendParam(13, (flags >> 3) & 1);
                CanbusFactory.sendParam(14, (flags >> 2) & 1);
                CanbusFactory.sendParam(15, (flags >> 1) & 1);
                CanbusFactory.sendParam(38, (flags >> 0) & 1);
                CanbusFactory.sendParam(21, new int[]{data[offset + 3] & 15});
                // The highest set bit among bits 7 to 4 of byte 3 picks the values of parameters
                // 18, 19 and 20; for example, 0x30 has bits 5 and 4 set, so bit 5 wins and gives
                // 0, 0, 1.
                if (((data[offset + 3] >> 7) & 1) == 1) {
                    CanbusFactory.sendParam(18, 0);
                    CanbusFactory.sendParam(19, 1);
                    CanbusFactory.sendParam(20, 1);
                } else if (((data[offset + 3] >> 6) & 1) == 1) {
                    CanbusFactory.sendParam(18, 0);
                    CanbusFactory.sendParam(19, 1);
                    CanbusFactory.sendParam(20, 0);
                } else if (((data[offset + 3] >> 5) & 1) == 1) {
                    CanbusFactory.sendParam(18, 0);
                    CanbusFactory.sendParam(19, 0);
                    CanbusFactory.sendParam(20, 1);
                } else if (((data[offset + 3] >> 4) & 1) == 1) {
                    CanbusFactory.sendParam(18, 1);
                    CanbusFactory.sendParam(19, 0);
                    CanbusFactory.sendParam(20, 1);
                } else {
                    CanbusFactory.sendParam(18, 0);
                    CanbusFactory.sendParam(19, 0);
                    CanbusFactory.sendParam(20, 0);
                }
                // Bit 7 of byte 4 goes to parameter 56, and its low seven bits go to both 27 and
                // 28.
                CanbusFactory.sendParam(56, new int[]{(data[offset + 4] >> 7) & 1});
                CanbusFactory.sendParam(27, data[offset + 4] & Byte.MAX_VALUE);
                CanbusFactory.sendParam(28, data[offset + 4] & Byte.MAX_VALUE);
                // Byte 6 supplies bits 7, 6, 5, 4, 3 and 0; bits 2 and 1 are not read.
                CanbusFactory.sendParam(65, new int[]{(data[offset + 6] >> 7) & 1});
                CanbusFactory.sendParam(16, (data[offset + 6] >> 6) & 1);
                CanbusFactory.sendParam(54, (data[offset + 6] >> 5) & 1);
                CanbusFactory.sendParam(52, (data[offset + 6] >> 4) & 1);
                CanbusFactory.sendParam(53, (data[offset + 6] >> 3) & 1);
                CanbusFactory.sendParam(37, (data[offset + 6] >> 0) & 1);
                return;
            case 34:
                // Mapped levels are applied only while the last frame 36 set pendingState to 1;
                // otherwise all four are set to 15.
                if (this.pendingState == 1) {
                    AppContext.AirControl.setFanLevel(mapModeA(data[offset + 3] & 255));
                    AppContext.AirControl.setAirFlow(mapModeB(data[offset + 4] & 255));
                    AppContext.AirControl.setRearLevel(mapModeB(data[offset + 5] & 255));
                    AppContext.AirControl.setDriverLevel(mapModeA(data[offset + 6] & 255));
                    return;
                }
                AppContext.AirControl.setFanLevel(15);
                AppContext.AirControl.setAirFlow(15);
                AppContext.AirControl.setRearLevel(15);
                AppContext.AirControl.setDriverLevel(15);
                return;
            case 35:
                // Byte 2 is encoded once for each of the four setters.
                AppContext.AirControl.setLevelC(CanCommands.CanbusState.encodeHumidity(data[offset + 2] & 255));
                AppContext.AirControl.setLevelD(CanCommands.CanbusState.encodeHumidity(data[offset + 2] & 255));
                AppContext.AirControl.setLevelE(CanCommands.CanbusState.encodeHumidity(data[offset + 2] & 255));
                AppContext.AirControl.setLevelF(CanCommands.CanbusState.encodeHumidity(data[offset + 2] & 255));
                return;
            case 36:
                byte statusByte = data[offset + 2];
                // reverseFlag swaps which of bits 6 and 7 feeds parameters 1 and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (statusByte >> 6) & 1);
                    CanbusFactory.sendParam(2, (statusByte >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (statusByte >> 7) & 1);
                    CanbusFactory.sendParam(2, (statusByte >> 6) & 1);
                }
                CanbusFactory.sendParam(3, (statusByte >> 4) & 1);
                CanbusFactory.sendParam(4, (statusByte >> 5) & 1);
                CanbusFactory.sendParam(5, (statusByte >> 3) & 1);
                byte stateByte = data[offset + 3];
                // Bit 0 of byte 3 gates later frames 34; when it is 0, the four levels are set to
                // 15 straight away.
                this.pendingState = data[offset + 3] & 1;
                if (this.pendingState == 0) {
                    AppContext.AirControl.setFanLevel(15);
                    AppContext.AirControl.setAirFlow(15);
                    AppContext.AirControl.setRearLevel(15);
                    AppContext.AirControl.setDriverLevel(15);
                    return;
                }
                return;
            case 41:
                CanbusFactory.sendSteerAngleDelta(data[offset + 2], data[offset + 3], 32768, false, 8192);
                return;
            case 48:
                // The name runs from offset + 2 with length - 2 bytes and is decoded with the
                // platform default charset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            default:
                return;
        }
    }

    /**
     * Byte values 1, 2 and 3 map to 0, 5 and 9; any other value, 0 included, gives 15, the same
     * value used when pendingState is 0.
     */
    public final int mapModeA(int index) {
        short s = 15;
        switch (index) {
            case 1:
                s = 0;
                break;
            case 2:
                s = 5;
                break;
            case 3:
                s = 9;
                break;
        }
        return s;
    }

    /**
     * Byte values 1, 2, 3 and 4 map to 0, 4, 7 and 9; any other value gives 15.
     */
    public final int mapModeB(int index) {
        short s = 15;
        switch (index) {
            case 1:
                s = 0;
                break;
            case 2:
                s = 4;
                break;
            case 3:
                s = 7;
                break;
            case 4:
                s = 9;
                break;
        }
        return s;
    }

    @Override
    public void onRelease() {
        this.logger.release();
        AppContext.EventBus.dispatcher.unsubscribe(CanCommands.CanbusState.startTask);
        CanbusFactory.removeFromQueueI(pollTask);
        CanbusFactory.removeFromQueueJ(timeSyncTask);
        CanCommands.BusSender.sendBytes(CanCommands.CanbusState.stopTask);
    }

    /**
     * Sets the static level, publishes it as parameter 105, sends it as the second of four MCU
     * data bytes, and writes slot 1 only when it differs from the stored value. For example, with
     * 2 stored, applying 3 writes 3, and applying 3 again writes nothing.
     */
    public final void applyLevel(int value) {
        level = value;
        CanbusFactory.sendParam(105, value);
        MessageSender.CommandSender.sendMcuData(227, 153, 4, 1, value, 0, 0);
        if (this.logger.loadInt(1, 0) != level) {
            this.logger.setCachedInt(1, level);
        }
    }

    @Override
    public void registerCallbackWithMask(CanbusLib.BusBuffer buffer, int passwordType, int payload) {
        // Only indices 0 to 105 are forwarded, with the matching slot value; any other index sends
        // nothing.
        if (passwordType >= 0 && passwordType < 106) {
            ServiceHub.CanProtocol.sendInts(buffer, passwordType, CanBusState.slotValues[passwordType]);
        }
    }

    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (AppContext.SourceState.active == 1) {
                MessageSender.CommandSender.sendMcuData(227, 144, 2, 41, 0);
            }
        }
    };
    /**
     * Written by frame 36 and read by frame 34; because it starts at 0, a frame 34 that arrives
     * before any frame 36 sets all four levels to 15.
     */
    public int pendingState = 0;
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            // Local time in the device's current timezone.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // The year is sent as its offset from 2000, and the month is raised by 1 because
            // Time.month counts from 0, so month 0 is sent as 1.
            MessageSender.CommandSender.sendMcuData(227, -90, 7, (byte) (time.year - 2000), (byte) (time.month + 1),
                    (byte) time.monthDay, (byte) time.hour, (byte) time.minute, 0, 0);
        }
    };
}
