/*
 * Turns frames from the vehicle bus into stored values, key presses and radar updates, and sends
 * media text, clock, mode and status packets back through ToolkitDev.writeMcu. onInit hooks the
 * Runnable fields onto event notifiers and task queues, and onRelease removes those same hooks.
 * parseFrame chooses its work from the first byte of each frame. Press and release frames share
 * selectedIndex and lastIndex, so a release sends the key of the row that the earlier press
 * stored. setMode keeps the chosen mode in mSph under key 1, and onInit sends that stored mode
 * again at start.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import module.bt.DataBt;
import module.bt.EventBt;
import module.radio.EventRadio;
import module.sound.EventSound;
import dev.ToolkitDev;
import util.ModuleCallbackList;
import module.canbus.DataCanbus;
import util.SharedPreferencesHelper;

public class VehicleSettings extends BaseModule {
    /**
     * Static, so every instance shares it; setMode sets it and clamps it to 0..3.
     */
    public static int currentLevel;

    /**
     * Set to true when frame 125 arrives with sub-command 8. From then on frame 41 no longer
     * forwards the steering angle, and no code here sets it back to false.
     */
    public boolean suppressed;

    /**
     * Unsigned code byte of the latest frame 42; it is the value looked up in settingTable.
     */
    public int currentCode;
    /**
     * Unsigned code byte of the latest frame 32; it is the value looked up in modeTable.
     */
    public int pendingValue;
    /**
     * Row of settingTable that the latest press stored, or 255 when no key is held.
     */
    public int lastIndex = 255;

    /**
     * Row of modeTable that the latest press stored, or 255 when no key is held.
     */
    public int selectedIndex = 255;

    public final int protocolId = 1;

    /**
     * Number of countdownTask runs left; ledTask and the final run both set it back to 5.
     */
    public byte countdown = 5;

    /**
     * Key 1 holds the last mode that setMode applied.
     */
    public SharedPreferencesHelper mSph = new SharedPreferencesHelper(
            getClass().getSimpleName(), 32);

    // Pairs of bus code and the key code passed to sendKey
    public int[][] modeTable = new int[][]{{1, 7}, {2, 8}, {3, 4}, {4, 3}, {7, 2}, {8, 13}, {9, 18}, {10, 26}, {23, 5}, {24, 63}, {19, 3}, {20, 4}, {22, 29}, {129, 7}, {130, 8}, {134, 12}};
    /**
     * Pairs of frame-42 code and the key code passed to sendKey; the lookup uses the first row
     * whose code matches.
     */
    public int[][] settingTable = new int[][]{{1, 7}, {2, 8}, {3, 4}, {4, 3}, {7, 54}, {8, 13}, {9, 18}, {10, 26}, {11, 9}, {12, 1}, {49, 0}, {50, 6}, {51, 74}, {52, 75}, {53, -1}, {54, 53}, {55, 18}, {56, 40}, {57, 41}, {58, 42}, {59, 43}, {60, 44}, {61, 45}, {62, 29}, {63, 25}, {64, 5}, {65, 16}, {66, 54}};

    /**
     * Registered on radio frequency, app id, track and play-time events, and also posted once at
     * init.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            CanbusState.sendTimeInfo();
        }
    };

    /**
     * Runs on volume-source and mute-source events to send the current volume level.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            CanbusState.sendVolumeLevel();
        }
    };

    /**
     * Runs on ACC on: it resets the counter before posting countdownTask, so each ACC-on starts a
     * new series.
     */
    public Runnable ledTask = new Runnable() {
        @Override
        public void run() {
            countdown = 5;
            BusSender.post(countdownTask);
        }
    };

    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // The decrement comes before the test. Starting from 5, four runs send the two writes,
            // and the fifth run removes the task and puts 5 back.
            if (--countdown > 0) {
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                ToolkitDev.writeMcu(227, 144, 2, 48, 0);
            } else {
                BusSender.remove(countdownTask);
                countdown = 5;
            }
        }
    };

    public Runnable startupTask = new Runnable() {
        @Override
        public void run() {
            ToolkitDev.writeMcu(227, -112, 2, 22, 0);
            ToolkitDev.writeMcu(227, -112, 2, 113, 0);
        }
    };

    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // The fourth value is 1 when the system clock uses 12-hour format and 0 for 24-hour,
            // followed by the local hour (0..23) and minute.
            ToolkitDev.writeMcu(227, 200, 4, 0, !DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0, time.hour, time.minute);
        }
    };

    /**
     * Runs on the ID3 title event and sends DataMain's ID3 title as a name packet with mode byte
     * 2.
     */
    public Runnable sendLevelTask = new Runnable() {
        @Override
        public void run() {
            VehicleSettings.sendStatus(VehicleSettings.this, (byte) 2,
                    DataMain.sId3Title);
        }
    };

    /**
     * Runs on the ID3 artist event and sends the artist with mode byte 4.
     */
    public Runnable sendPowerTask = new Runnable() {
        @Override
        public void run() {
            VehicleSettings.sendStatus(VehicleSettings.this, (byte) 4,
                    DataMain.sId3Artist);
        }
    };

    /**
     * Runs on the ID3 album event and sends the album with mode byte 3.
     */
    public Runnable sendModeTask = new Runnable() {
        @Override
        public void run() {
            VehicleSettings.sendStatus(VehicleSettings.this, (byte) 3,
                    DataMain.sId3Album);
        }
    };

    /**
     * Runs on the Bluetooth AV title event and sends that title through sendTitle, not sendName.
     */
    public Runnable sendTitleTask = new Runnable() {
        @Override
        public void run() {
            VehicleSettings.sendTitleText(VehicleSettings.this,
                    DataBt.sBtAvId3Title);
        }
    };

    @Override
    public void onInit() {
        this.settings.label = null;
        this.settings.mode = 1;
        this.settings.channel = 1;
        this.settings.offset = 0;
        this.settings.enabled = 1;

        // The volume, radio and playback hooks are added only while the bus state is enabled at
        // init.
        if (CanBusState.isEnabled()) {
            EventSound.NE_VOL_SRC.addNotify(resetTask, 1);
            EventSound.NE_MUTE_SRC.addNotify(resetTask, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(refreshTask, 1);
            EventMain.NE_APP_ID.addNotify(refreshTask, 1);
            EventMain.NE_PLAY_TRACK.addNotify(refreshTask, 1);
            EventMain.NE_PLAY_TIME.addNotify(refreshTask, 1);

            // Posting once sends the current state at once, without waiting for the first event.
            BusSender.post(refreshTask);
        }

        mSph.addTick();
        CanbusFactory.addToQueueJ(timeSyncTask);
        // This must follow mSph.addTick(), because setMode reads and writes mSph. The stored
        // mode, or 0 if none is stored, is re-sent at start.
        setMode(mSph.get(1, 0));

        EventMain.NE_ID3_TITLE.addNotify(sendLevelTask, 1);
        EventMain.NE_ID3_ARTIST.addNotify(sendPowerTask, 1);
        EventMain.NE_ID3_ALBUM.addNotify(sendModeTask, 1);
        EventBt.NE_BTAV_TITLE.addNotify(sendTitleTask, 1);

        EventMain.NE_ACC_ON.addNotify(ledTask, 1);

        // startupTask is queued only when server analysis is active, while onRelease removes it in
        // every case.
        if (DataCanbus.isAnalysisByServer()) {
            CanbusFactory.addToQueueI(startupTask);
        }
    }

    @Override
    public void cmd(int code, int[] intVals, float[] floatVals, String[] strVals) {
        // Only code 1005 with at least one int is handled, and setMode clamps the value. Any other
        // code is ignored.
        if (code == 1005 && intVals != null && intVals.length > 0) {
            setMode(intVals[0]);
        }

    }

    @Override
    public ModuleObject get(int key, int[] outInts, float[] outFloats, String[] outStrings) {
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int sensorId, int slotMask) {
        // Only ids 0..99 get their current slot value pushed at once; other ids register nothing
        // here.
        if (sensorId >= 0 && sensorId < 100) {
            ModuleCallbackList.update(callback, sensorId, CanBusState.slotValues[sensorId]);
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The opcode is at offset, fields start at offset+2, and the byte at offset+1 is not read.
        // Each opcode needs enough bytes after offset for the fields it reads. Unknown opcodes are
        // ignored.
        byte opcode = data[offset];
        switch (opcode) {
            case -48:
                byte firstValue = data[offset + 2];
                byte secondValue = data[offset + 3];

                break;
            case 22:
                // Little-endian 16-bit value, low byte at offset+2. For example, bytes 0x34 then
                // 0x12 give 0x1234 = 4660, stored in both slot 98 and slot 1032.
                CanbusFactory.setValue(98, new int[]{data[offset + 3] << 8 & '\uff00' | data[offset + 2] & 255});
                CanbusFactory.setValue(1032, new int[]{data[offset + 3] << 8 & '\uff00' | data[offset + 2] & 255});
                break;
            case 32:
                byte modeCode = data[offset + 2];
                byte modeState = data[offset + 3];
                pendingValue = modeCode & 255;
                int modeIndex = 0;

                int[][] table;
                // Linear search; when no row matches, modeIndex ends equal to table.length, and
                // the checks below then skip the key.
                for (table = modeTable; modeIndex < table.length && pendingValue != table[modeIndex][0]; ++modeIndex) {
                }

                // Code 0 never stores a held row, even if a row matched.
                if (modeIndex < table.length && pendingValue != 0) {
                    selectedIndex = modeIndex;
                }

                // State 1 is a press and sends the key with 0; state 0 is a release and sends the
                // stored row's key with 1. Other states do nothing. Example: code 9 matches row 6,
                // so the press sends key 18 with 0, the release sends 18 with 1, and selectedIndex
                // returns to 255.
                if ((modeState & 255) == 1) {
                    if (modeIndex < table.length) {
                        BusSender.sendKey(table[modeIndex][1], 0);
                    }
                } else if ((modeState & 255) == 0) {
                    // 255 is the marker for nothing held. Before any press, selectedIndex is still
                    // 255, so a release then sends nothing.
                    if (selectedIndex < table.length && selectedIndex != 255) {
                        // The release uses the row stored by the press, not the code carried in
                        // the release frame.
                        BusSender.sendKey(table[selectedIndex][1], 1);
                    }

                    selectedIndex = 255;
                }
                break;
            case 33:
                byte firstFlags = data[offset + 2];
                // Bits 7, 6, 5, 3, 2 and 0 go to slots 10, 11, 12, 13, 14 and 16; bits 4 and 1 are
                // not read.
                CanbusFactory.setValue(10, firstFlags >> 7 & 1);
                CanbusFactory.setValue(11, firstFlags >> 6 & 1);
                CanbusFactory.setValue(12, (firstFlags & 0x20) == 0 ? 0 : 1);
                CanbusFactory.setValue(13, firstFlags >> 3 & 1);
                CanbusFactory.setValue(14, firstFlags >> 2 & 1);
                CanbusFactory.setValue(16, firstFlags >> 0 & 1);
                byte secondFlags = data[offset + 3];
                CanbusFactory.setValue(18, secondFlags >> 7 & 1);
                CanbusFactory.setValue(19, secondFlags >> 6 & 1);
                CanbusFactory.setValue(20, secondFlags >> 5 & 1);
                // Low four bits, capped at 7: 0x0C gives 12, which becomes 7.
                int level = secondFlags & 15;
                if (level > 7) {
                    level = 7;
                }

                CanbusFactory.setValue(21, level);
                // When this system property is true, the left and right temperature bytes are
                // swapped before they are stored.
                boolean reverseTemp = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                byte tempLeft;
                byte tempRight;
                if (!reverseTemp) {
                    tempLeft = data[offset + 4];
                    tempRight = data[offset + 5];
                } else {
                    tempLeft = data[offset + 5];
                    tempRight = data[offset + 4];
                }

                // When bit 1 of byte offset+6 is set, neither temperature is updated. Otherwise
                // 0xFF stores -3, 0 stores -2, and any other byte stores its unsigned value, so
                // 0x40 stores 64.
                if ((data[offset + 6] & 2) == 0) {
                    if (tempLeft == -1) {
                        CanbusFactory.setValue(27, -3);
                    } else if (tempLeft == 0) {
                        CanbusFactory.setValue(27, -2);
                    } else {
                        CanbusFactory.setValue(27, tempLeft & 255);
                    }
                }

                if ((data[offset + 6] & 2) == 0) {
                    if (tempRight == -1) {
                        CanbusFactory.setValue(28, -3);
                    } else if (tempRight == 0) {
                        CanbusFactory.setValue(28, -2);
                    } else {
                        CanbusFactory.setValue(28, tempRight & 255);
                    }
                }

                byte extraFlags = data[offset + 6];
                // Bit 7 goes to slot 65 and bit 0 to slot 37.
                CanbusFactory.setValue(65, extraFlags >> 7 & 1);
                CanbusFactory.setValue(37, extraFlags >> 0 & 1);
                break;
            case 34:
                if (CanBusState.isEnabled()) {
                    // Each of the four rear bytes goes through mapLevel, so 1 shows as 0 and 4
                    // shows as 9.
                    HandlerMain.radarRl(this.mapLevel(data[offset + 2] & 255));
                    HandlerMain.radarRml(this.mapLevel(data[offset + 3] & 255));
                    HandlerMain.radarRmr(this.mapLevel(data[offset + 4] & 255));
                    HandlerMain.radarRr(this.mapLevel(data[offset + 5] & 255));
                }
                break;
            case 35:
                if (CanBusState.isEnabled()) {
                    int frontLeft = data[offset + 2] & 255;
                    int frontRight = data[offset + 3] & 255;
                    int rearLeft = data[offset + 4] & 255;
                    int rearRight = data[offset + 5] & 255;
                    // All four zero sends radar(0). Otherwise radar(1) and the countdown start
                    // only when a byte differs from the stored RadarFl, RadarFml, RadarFmr or
                    // RadarFr and sHostBackcar is 0.
                    if (frontLeft == 0 && frontRight == 0 && rearLeft == 0 && rearRight == 0) {
                        HandlerMain.radar(0);
                    } else if ((CanbusState.RadarFl != frontLeft || CanbusState.RadarFml != frontRight || CanbusState.RadarFmr != rearLeft || CanbusState.RadarFr != rearRight) && DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        CanbusState.radarnum = 4;
                        BusSender.post(CanbusState.countdownTask);
                    }

                    // Storing the bytes after the check means a repeated identical frame does not
                    // start the radar again.
                    CanbusState.RadarFl = frontLeft;
                    CanbusState.RadarFml = frontRight;
                    CanbusState.RadarFmr = rearLeft;
                    CanbusState.RadarFr = rearRight;
                    HandlerMain.radarFl(this.mapLevel(data[offset + 2] & 255));
                    HandlerMain.radarFml(this.mapLevel(data[offset + 3] & 255));
                    HandlerMain.radarFmr(this.mapLevel(data[offset + 4] & 255));
                    HandlerMain.radarFr(this.mapLevel(data[offset + 5] & 255));
                }
                break;
            case 36:
                byte doorFlags = data[offset + 2];
                // With reverseFlag 0, bit 6 goes to slot 1 and bit 7 to slot 2; any other value
                // swaps them.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.setValue(1, doorFlags >> 6 & 1);
                    CanbusFactory.setValue(2, doorFlags >> 7 & 1);
                } else {
                    CanbusFactory.setValue(1, doorFlags >> 7 & 1);
                    CanbusFactory.setValue(2, doorFlags >> 6 & 1);
                }

                CanbusFactory.setValue(3, doorFlags >> 4 & 1);
                CanbusFactory.setValue(4, doorFlags >> 5 & 1);
                CanbusFactory.setValue(5, doorFlags >> 3 & 1);
                CanbusFactory.setValue(0, doorFlags >> 2 & 1);
                break;
            case 41:
                if (!suppressed) {
                    // Skipped once the suppressed flag is set by frame 125 with sub-command 8.
                    CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], true, 4608);
                }
                break;
            case 42:
                byte settingCode = data[offset + 2];
                byte settingState = data[offset + 3];
                currentCode = settingCode & 255;
                int settingIndex = 0;

                int[][] table1;
                // Same search as frame 32, but it uses settingTable and lastIndex.
                for (table1 = settingTable; settingIndex < table1.length && currentCode != table1[settingIndex][0]; ++settingIndex) {
                }

                if (settingIndex < table1.length && currentCode != 0) {
                    lastIndex = settingIndex;
                }

                if ((settingState & 255) == 1) {
                    if (settingIndex < table1.length) {
                        BusSender.sendKey(table1[settingIndex][1], 0);
                    }
                } else if ((settingState & 255) == 0) {
                    // 255 is the marker for nothing held. Before any press, lastIndex is still 255,
                    // so a release then sends nothing.
                    if (lastIndex < table1.length && lastIndex != 255) {
                        BusSender.sendKey(table1[lastIndex][1], 1);
                    }

                    lastIndex = 255;
                }
                break;
            case 48:
                // The text length is length - 2. An length below 2 gives a negative length, and the
                // String constructor throws. The bytes are decoded with the platform default
                // charset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                break;
            case 113:
                // Same little-endian combination as frame 22, stored in slot 99 and slot 1032.
                CanbusFactory.setValue(99, new int[]{data[offset + 3] << 8 & '\uff00' | data[offset + 2] & 255});
                CanbusFactory.setValue(1032, new int[]{data[offset + 3] << 8 & '\uff00' | data[offset + 2] & 255});
                break;
            case 125:
                int subCommand = data[offset + 2] & 255;
                // Sub-command 1 sets the light states, 3 publishes a scaled value, 8 sends the
                // steering angle and sets suppressed, and any other sub-command is ignored.
                if (subCommand != 1) {
                    if (subCommand != 3) {
                        if (subCommand == 8) {
                            CanbusFactory.sendSteerAngleSigned16(data[offset + 3], data[offset + 4], true, 540);
                            suppressed = true;
                        }
                    } else {
                        // Integer division truncates: bytes 0xD2 then 0x04 give 1234, stored as
                        // 12.
                        int value = (data[offset + 3] & 255 | data[offset + 4] << 8 & '\uff00') / 100;
                        CanbusFactory.setValue(1031, value);
                        // The same value is also pushed to the widget slots under id 1049 as the
                        // pair {1, value}.
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, value}, null, null);
                    }
                } else if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                    CanbusState.applyLightStates(data[offset + 3] >> 3 & 1, data[offset + 3] >> 4 & 1, 0);
                } else {
                    CanbusState.updateLightTimers(data[offset + 3] >> 3 & 1, data[offset + 3] >> 4 & 1, 0);
                }
        }

    }

    @Override
    public void onRelease() {
        // Reverses each registration made in onInit. The bus-state hooks are removed even if they
        // were never added.
        mSph.removeTick();

        CanbusFactory.removeFromQueueJ(timeSyncTask);
        EventMain.NE_ID3_TITLE.removeNotify(sendLevelTask);
        EventMain.NE_ID3_ARTIST.removeNotify(sendPowerTask);
        EventMain.NE_ID3_ALBUM.removeNotify(sendModeTask);
        EventBt.NE_BTAV_TITLE.removeNotify(sendTitleTask);

        CanbusFactory.removeFromQueueI(startupTask);

        BusSender.remove(refreshTask);
        EventSound.NE_VOL_SRC.removeNotify(resetTask);
        EventSound.NE_MUTE_SRC.removeNotify(resetTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(refreshTask);
        EventMain.NE_APP_ID.removeNotify(refreshTask);
        EventMain.NE_PLAY_TRACK.removeNotify(refreshTask);
        EventMain.NE_PLAY_TIME.removeNotify(refreshTask);

        EventMain.NE_ACC_ON.removeNotify(ledTask);

        // Removes a countdown that may still be pending from the last ACC-on.
        BusSender.remove(countdownTask);
    }

    /**
     * Static forwarder to sendName, used by the three ID3 tasks.
     */
    public static void sendStatus(VehicleSettings query, byte mode, String str) {
        query.sendName(mode, str);
    }

    /**
     * Static forwarder to sendTitle, used by sendTitleTask.
     */
    public static void sendTitleText(VehicleSettings query, String str) {
        query.sendTitle(str);
    }

    public final void sendName(byte mode, String name) {
        // A null name sends a packet with no text instead of being skipped.
        if (name == null) name = "";

        int[] buffer = new int[36];

        buffer[0] = 227;
        buffer[1] = 203;
        buffer[2] = 33;
        buffer[3] = mode;

        // At most 15 characters, two slots each, fill slots 4..33; the slots after the text stay
        // 0.
        int count = name.length() > 15 ? 15 : name.length();
        for (int i = 0; i < count; ++i) {
            int codePoint = name.codePointAt(i);
            // Low byte first, then high byte. For example, "Hi" fills slots 4..7 with 72, 0, 105,
            // 0.
            buffer[5 + i * 2] = codePoint >> 8 & 255;
            buffer[4 + i * 2] = codePoint & 255;
        }

        ToolkitDev.writeMcu(buffer);
    }

    // Maps a bus level of 0..4 to the display scale; 0 and unknown levels give 15
    public final int mapLevel(int levelIndex) {
        // Levels 1..4 step by three, from 0 to 9.
        switch (levelIndex) {
            case 0:
            default:
                return 15;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 6;
            case 4:
                return 9;
        }
    }

    public final void setMode(int mode) {
        // Clamped to 0..3, so 7 becomes 3 and -1 becomes 0.
        if (mode < 0) mode = 0;
        if (mode > 3) mode = 3;

        currentLevel = mode;

        // The last value sent is 1 for mode 0 and 0 for mode 1; for modes 2 and 3 it equals the
        // mode.
        if (currentLevel == 0)
            ToolkitDev.writeMcu(227, -58, 2, 64, 1);
        else if (currentLevel == 1)
            ToolkitDev.writeMcu(227, -58, 2, 64, 0);
        else if (currentLevel == 2)
            ToolkitDev.writeMcu(227, -58, 2, 64, 2);
        else if (currentLevel == 3)
            ToolkitDev.writeMcu(227, -58, 2, 64, 3);

        CanbusFactory.setValue(1013, currentLevel);

        // The value is written only when it differs from the stored one, so setting the same mode
        // again does not write to the preferences.
        int stored = mSph.get(1, 0);
        if (stored != currentLevel) {
            mSph.put(1, currentLevel);
        }
    }

    public final void sendTitle(String title) {
        // Unlike sendName, a null title sends nothing.
        if (title == null) return;

        // The terminator after the text has to fit into the 36-slot buffer
        int len = title.length() > 31 ? 31 : title.length();
        int[] buf = new int[36];
        buf[0] = -29;
        buf[1] = -53;
        buf[2] = 33;
        buf[3] = 1;

        for (int i = 0; i < len; ++i) {
            // Each character keeps only its low 8 bits and is then cast to byte, so values above
            // 127 become negative: 'é' (233) is stored as -23.
            buf[4 + i] = (byte) (title.charAt(i) & 255);
        }

        // The value 15 follows the text. For example, "Ok" fills slots 4..6 with 79, 107, 15.
        buf[4 + len] = 15;
        ToolkitDev.writeMcu(buf);
    }
}
