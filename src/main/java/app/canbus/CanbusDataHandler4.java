/*
 * Translates vehicle bus frames into numbered parameters, door and climate states, a display name
 * and key events, and sends clock and volume commands back. onInit restores the saved volume
 * level, queues the clock task and, only while the bus state is active, hooks shared refresh and
 * volume tasks into timer and audio event lists. onRelease detaches all of these. parseFrame reads
 * the function byte one after start, so each payload begins at start + 2. Key handling keeps state
 * across frames in lastCode and lastMatchedIndex, so a release is matched to the earlier press.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.Time;

public class CanbusDataHandler4 extends BaseModule {
    /**
     * Static, so the last level set by any instance is shared; setVolumeLevel writes it and also
     * persists it under store key 1.
     */
    public static int volumeLevel;
    /**
     * Lookup for the level byte of frame 22, indexed by the level clamped to 0..10: level 3 gives
     * 0xC8 = 200, level 0 gives 0x258 = 600, level 10 gives 0x384 = 900.
     */
    public final int[] levelSteps = {0x258, 0x64, 0x78, 0xC8, 0x12C, 0x190, 0x1F4, 0x258, 0x2BC, 0x320, 0x384, 0x3E8};
    /**
     * Unsigned key code from the latest key frame; 255 until the first key frame arrives.
     */
    public int lastCode;
    /**
     * Row of codeMap for the key currently held; set to 255 after a release, so a second release
     * in a row sends nothing.
     */
    public int lastMatchedIndex;
    public int mode;
    /**
     * Persistent store keyed by number; key 1 holds the volume level, read in onInit and written
     * by setVolumeLevel.
     */
    public ServiceHub.TraceLog settingsStore;
    public final int stateId;
    /**
     * Pairs of incoming key code and the key code passed to sendKey; rows are searched from the
     * top, so the first row whose incoming code matches wins.
     */
    public int[][] codeMap;


    public CanbusDataHandler4() {
        settingsStore = new ServiceHub.TraceLog(getClass().getSimpleName(), 32);
        stateId = 1;
        mode = 0;
        lastCode = 255;
        codeMap = new int[][]{{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 6}, {7, -1}, {8, 32}, {9, 33}, {10, 5}, {11, 2}, {12, -1}, {57, 12}};
    }

    @Override
    public void onInit() {
        // Started here and released in onRelease, bracketing every read and write of the stored
        // volume level.
        this.settingsStore.start();
        ModuleConfig moduleConfig = this.settings;
        moduleConfig.packageNames = new String[]{"com.valdetra.canbus"};
        moduleConfig.enabled = 1;
        moduleConfig.visible = 0;
        moduleConfig.active = 1;
        moduleConfig.option = 0;
        // Restores the saved level (0 if none is stored) and resends it to the bus; the write-back
        // inside setVolumeLevel is skipped because the stored value already matches.
        setVolumeLevel(this.settingsStore.getValue(1, 0));
        CanbusFactory.addToQueueJ(this.clockRunnable);
        // The refresh and volume tasks are attached only while the bus state is active, yet
        // onRelease removes them either way.
        if (CanBusState.isActive()) {
            CanbusFactory.addToQueueJ(CanCommands.DisplayState.refreshTask);
            CarSettingsBus.EqChannels.timerD.add(CanCommands.DisplayState.volumeTask, 0);
            CarSettingsBus.EqChannels.timerE.add(CanCommands.DisplayState.volumeTask, 0);
            AudioSettings.AudioEvents.primaryEvents.add(CanCommands.DisplayState.refreshTask, 1);
            AudioSettings.AudioEvents.secondaryEvents.add(CanCommands.DisplayState.refreshTask, 1);
        }
    }

    @Override
    public CanbusLib.CanResult queryState(int cmd, int[] ints, float[] floats, String[] strings) {
        // This handler answers no state queries; every call returns null.
        return null;
    }

    @Override
    public void sendValues(int cmd, int[] ints, float[] floats, String[] strings) {
        switch (cmd) {
            default:
                return;
            // With ints[0] equal to 3 this sends the same command byte as setVolumeLevel ((byte)
            // -14 equals (byte) 242) with value 6, without touching volumeLevel or the store. A
            // null or empty array falls through into case 1005, whose identical guard fails, so
            // nothing is sent.
            case 101:
                if (ints != null && ints.length > 0) {
                    if (ints[0] == 3) {
                        MessageSender.CommandSender.send(227, 2, (byte) -14, 6, -1);
                    }
                    return;
                }
            case 1005:
                if (ints != null && ints.length > 0) {
                    // The incoming value is zero-based: it is shifted up by one and clamped to
                    // 1..3, so 0 becomes 1 and 5 becomes 3. The adjusted value is also written
                    // back into the caller's array.
                    ints[0] = ints[0] + 1;
                    if (ints[0] < 1) {
                        ints[0] = 1;
                    } else if (ints[0] > 3) {
                        ints[0] = 3;
                    }

                    setVolumeLevel(ints[0]);
                }
                return;
        }
    }

    @Override
    public void parseFrame(byte[] data, int start, int len) {
        // The function byte is compared as a signed value, so -24 and -16 stand for 0xE8 and 0xF0.
        byte func = data[start + 1];
        if (func == -24) {
            // Parameter 1013 gets the unsigned byte at start + 3 minus one, e.g. 0x02 sends 1.
            CanbusFactory.sendParam(1013, (data[start + 3] & 255) - 1);
            return;
        }
        if (func == -16) {
            // Every byte after the function byte becomes the display name, decoded with the
            // platform default charset.
            String str = new String(data, start + 2, len - 2);
            CanbusFactory.setDisplayName(str);
            return;
        }
        switch (func) {
            default:
                return;
            // Multi-byte fields are big-endian, e.g. bytes 0x01 0x2C at start + 3 and start + 4
            // send 300 as parameter 99.
            case 22: {
                CanbusFactory.sendParam(98, data[start + 2] & 255);
                CanbusFactory.sendParam(99, (data[start + 3] & 255) << 8 | data[start + 4] & 255);
                CanbusFactory.sendParam(100, (data[start + 5] & 255) << 8 | data[start + 6] & 255);
                CanbusFactory.sendParam(101, (data[start + 7] & 255) << 8 | data[start + 8] & 255);
                // 24-bit value with start + 9 as the high byte and start + 11 as the low byte.
                CanbusFactory.sendParam(102, data[start + 11] & 255 | (data[start + 9] & 255) << 16 | (data[start + 10] & 255) << 8);
                CanbusFactory.sendParam(103, (data[start + 12] & 255) << 8 | data[start + 13] & 255);
                // The flag byte splits into three 2-bit fields (bits 0-1, 2-3, 4-5) and two single
                // bits (6 and 7); e.g. 0x9B sends 3, 2, 1, 0 and 1 to parameters 104 to 108.
                byte flags = data[start + 14];
                CanbusFactory.sendParam(104, (flags & 3) & 255);
                CanbusFactory.sendParam(105, (flags >> 2 & 3) & 255);
                CanbusFactory.sendParam(106, (flags >> 4 & 3) & 255);
                CanbusFactory.sendParam(107, (flags >> 6 & 1) & 255);
                CanbusFactory.sendParam(108, (flags >> 7 & 1) & 255);
                // Capped at 10 so the index stays inside levelSteps; a raw 15 is read as 10 and
                // sends 900.
                int level = data[start + 15] & 255;
                if (level < 0) {
                    level = 0;
                } else if (level > 10) {
                    level = 10;
                }
                CanbusFactory.sendParam(109, this.levelSteps[level]);
                return;
            }
            case 23:
                // Three 24-bit big-endian values, each followed by a 16-bit one, fill parameters
                // 110 to 115 in order.
                CanbusFactory.sendParam(110, (data[start + 2] & 255) << 16 | (data[start + 3] & 255) << 8 | data[start + 4] & 255);
                CanbusFactory.sendParam(111, (data[start + 5] & 255) << 8 | data[start + 6] & 255);
                CanbusFactory.sendParam(112, (data[start + 7] & 255) << 16 | (data[start + 8] & 255) << 8 | data[start + 9] & 255);
                CanbusFactory.sendParam(113, (data[start + 10] & 255) << 8 | data[start + 11] & 255);
                CanbusFactory.sendParam(114, (data[start + 12] & 255) << 16 | (data[start + 13] & 255) << 8 | data[start + 14] & 255);
                CanbusFactory.sendParam(115, (data[start + 15] & 255) << 8 | data[start + 16] & 255);
                return;
            case 49: {
                // Selected bits of these three status bytes go to separate 0/1 parameters; the
                // byte at start + 5 is not read.
                byte first = data[start + 2];
                byte second = data[start + 3];
                byte third = data[start + 4];
                CanbusFactory.sendParam(10, first >> 6 & 1);
                CanbusFactory.sendParam(13, first >> 3 & 1);
                CanbusFactory.sendParam(62, first >> 2 & 1);
                CanbusFactory.sendParam(11, first >> 0 & 1);
                CanbusFactory.sendParam(12, second >> 4 & 1);
                CanbusFactory.sendParam(16, third >> 5 & 1);
                CanbusFactory.sendParam(65, third >> 4 & 1);
                // The mode byte sets a combination of parameters 18, 19 and 20, e.g. 4 sets 18 and
                // 20 while 10 sets all three; any unlisted value clears all three.
                byte state = data[start + 6];
                int out18 = 0;
                int out19 = 0;
                int out20 = 0;
                if (state == 3) {
                    out20 = 1;
                } else if (state == 4) {
                    out18 = 1;
                    out20 = 1;
                } else if (state == 5) {
                    out19 = 1;
                    out20 = 1;
                } else if (state == 6) {
                    out19 = 1;
                } else if (state == 7) {
                    out18 = 1;
                    out19 = 1;
                } else if (state == 10) {
                    out18 = 1;
                    out19 = 1;
                    out20 = 1;
                }
                CanbusFactory.sendParam(18, out18);
                CanbusFactory.sendParam(19, out19);
                CanbusFactory.sendParam(20, out20);
                int speed = data[start + 7] & 255;
                // Values above 7 are capped at 7; the masked value cannot be negative.
                if (speed > 7)
                    speed = 7;
                CanbusFactory.sendParam(21, speed);
                // When this system property is true, the bytes at start + 8 and start + 9 swap
                // which of parameters 27 and 28 they feed.
                boolean bool = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                byte temp;
                if (bool) {
                    temp = data[start + 9];
                    // Raw 0xFE (-2) sends -2, raw 0xFF (-1) sends -3, and any other byte is sent
                    // as its unsigned value times 5, e.g. 0x10 sends 80.
                    if (temp != -2) {
                        if (temp != -1) {
                            CanbusFactory.sendParam(27, (data[start + 9] & 255) * 5);
                        } else {
                            CanbusFactory.sendParam(27, -3);
                        }
                    } else {
                        CanbusFactory.sendParam(27, -2);
                    }
                    temp = data[start + 8];
                    if (temp != -2) {
                        if (temp != -1) {
                            CanbusFactory.sendParam(28, (data[start + 8] & 255) * 5);
                        } else {
                            CanbusFactory.sendParam(28, -3);
                        }
                    } else {
                        CanbusFactory.sendParam(28, -2);
                    }
                } else {
                    temp = data[start + 8];
                    if (temp != -2) {
                        if (temp != -1) {
                            CanbusFactory.sendParam(27, (data[start + 8] & 255) * 5);
                        } else {
                            CanbusFactory.sendParam(27, -3);
                        }
                    } else {
                        CanbusFactory.sendParam(27, -2);
                    }
                    temp = data[start + 9];
                    if (temp != -2) {
                        if (temp != -1) {
                            CanbusFactory.sendParam(28, (data[start + 9] & 255) * 5);
                        } else {
                            CanbusFactory.sendParam(28, -3);
                        }
                    } else {
                        CanbusFactory.sendParam(28, -2);
                    }
                }
                return;
            }
            case 18: {
                byte flags = data[start + 4];
                // A doorSwap other than 0 exchanges which of bits 7 and 6 feeds parameters 1 and
                // 2; the remaining bits map the same either way.
                if (CanBusState.doorSwap == 0) {
                    CanbusFactory.sendParam(1, flags >> 7 & 1);
                    CanbusFactory.sendParam(2, flags >> 6 & 1);
                } else {
                    CanbusFactory.sendParam(1, flags >> 6 & 1);
                    CanbusFactory.sendParam(2, flags >> 7 & 1);
                }
                CanbusFactory.sendParam(3, flags >> 5 & 1);
                CanbusFactory.sendParam(4, flags >> 4 & 1);
                CanbusFactory.sendParam(5, flags >> 3 & 1);
                CanbusFactory.sendParam(0, flags >> 2 & 1);
                return;
            }
            case 17: {
                // Key code at start + 4 and press state at start + 5; state 0 is a release, any
                // other value a press.
                byte key = data[start + 4];
                byte state = data[start + 5];
                // A press of key 12 leaves the canbus package when it is in front and otherwise
                // brings up the default app; this runs whether or not the bus state is active.
                if (key == 12 && state == 1) {
                    String str = ServiceHub.AppUtils.getTopPackage();
                    if (str.equals("com.valdetra.canbus")) {
                        ServiceHub.AppUtils.returnToPreviousApp();
                    } else {
                        ServiceHub.AppUtils.launchDefaultApp();
                    }
                }
                if (CanBusState.isActive()) {
                    this.lastCode = key & 255;
                    int i;
                    // If no row matches, i ends equal to codeMap.length and a press sends nothing;
                    // on a match with a non-zero code the row is remembered for the later release.
                    for (i = 0; i < this.codeMap.length; ) {
                        if (this.lastCode != this.codeMap[i][0]) {
                            i++;
                            continue;
                        }
                        if (this.lastCode != 0)
                            this.lastMatchedIndex = i;
                        break;
                    }
                    // A press sends the mapped key with 0; a release sends the key remembered from
                    // the press with 1, even if the release frame carries another code. E.g. a
                    // press of 57 matches row 12 and sends key 12 with 0, and the next release
                    // sends key 12 with 1.
                    if ((state & 255) != 0) {
                        if (i < this.codeMap.length)
                            CanCommands.BusSender.sendKey(this.codeMap[i][1], 0);
                    } else {
                        if (this.lastMatchedIndex < this.codeMap.length && this.lastMatchedIndex != 255)
                            CanCommands.BusSender.sendKey(this.codeMap[this.lastMatchedIndex][1], 1);
                        this.lastMatchedIndex = 255;
                    }
                    // Runs for every key frame while the bus state is active, press or release.
                    CanbusFactory.setWordLevel(data[start + 9], data[start + 8], true, 5200);
                }
                return;
            }
            // Frame 65 breaks out of the switch to the climate update below; every other unmatched
            // function returns early through default.
            case 65:
                break;
        }
        if (CanBusState.isActive()) {
            // A non-zero byte at start + 12 shows the air panel; the eight bytes at start + 2 to
            // start + 9 each pass through mapLevel before being set.
            if ((data[start + 12] & 255) != 0) {
                AppContext.AirControl.setPanelVisible(1);
            } else {
                AppContext.AirControl.setPanelVisible(0);
            }
            AppContext.AirControl.setLevelFrontLeft(mapLevel(data[start + 2] & 255));
            AppContext.AirControl.setLevelFrontRight(mapLevel(data[start + 3] & 255));
            AppContext.AirControl.setLevelRearLeft(mapLevel(data[start + 4] & 255));
            AppContext.AirControl.setLevelRearRight(mapLevel(data[start + 5] & 255));
            AppContext.AirControl.setValueFrontLeft(mapLevel(data[start + 6] & 255));
            AppContext.AirControl.setValueFrontRight(mapLevel(data[start + 7] & 255));
            AppContext.AirControl.setValueRearLeft(mapLevel(data[start + 8] & 255));
            AppContext.AirControl.setValueRearRight(mapLevel(data[start + 9] & 255));
            return;
        }
    }


    /**
     * Queued in onInit and removed in onRelease; each run sends the current local time.
     */
    public Runnable clockRunnable = new Runnable() {
        @Override
        public void run() {
            // Built in the device's current zone, so hour, minute and second are local wall-clock
            // values.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // Sends the current hour, minute and second to set the head unit clock
            MessageSender.CommandSender.send(227, 3, -75, (byte) time.hour, (byte) time.minute, (byte) time.second);
        }
    };

    @Override
    public void onRelease() {
        // Detaches everything onInit attached, including the tasks that were attached only when
        // the bus state was active.
        this.settingsStore.release();
        CanbusFactory.removeFromQueueJ(this.clockRunnable);
        CanbusFactory.removeFromQueueJ(CanCommands.DisplayState.refreshTask);
        CarSettingsBus.EqChannels.timerD.remove(CanCommands.DisplayState.volumeTask);
        CarSettingsBus.EqChannels.timerE.remove(CanCommands.DisplayState.volumeTask);
        AudioSettings.AudioEvents.primaryEvents.remove(CanCommands.DisplayState.refreshTask);
        AudioSettings.AudioEvents.secondaryEvents.remove(CanCommands.DisplayState.refreshTask);
    }

    /**
     * Stores the level in the shared static field and sends it to the bus, then writes it to store
     * key 1 only when it differs from the stored value.
     */
    public final void setVolumeLevel(int volume) {
        this.volumeLevel = volume;
        MessageSender.CommandSender.send(227, 2, (byte) 242, (byte) volume, -1);
        if (this.settingsStore.getValue(1, 0) != this.volumeLevel) {
            this.settingsStore.setValue(1, this.volumeLevel);
        }
    }

    @Override
    public void registerCallbackWithMask(CanbusLib.BusBuffer buffer, int index, int mask) {
        // Indexes 0 to 116 are answered from CanBusState.values; any other index sends nothing.
        if (index >= 0 && index < 117)
            ServiceHub.CanProtocol.sendInts(buffer, index, CanBusState.values[index]);
    }

    /**
     * Maps a raw level code to a display value: 1 gives 0, 2 gives 3, 3 gives 6, 4 gives 9, and 0
     * or any other code gives 15.
     */
    public static int mapLevel(int id) {
        int i = 15;
        if (id != 0) {
            if (id != 1) {
                if (id != 2) {
                    if (id != 3) {
                        if (id != 4) {
                            i = 15;
                        } else {
                            i = 9;
                        }
                    } else {
                        i = 6;
                    }
                } else {
                    i = 3;
                }
            } else {
                i = 0;
            }
        }
        return i;
    }
}
