/*
 * Parses incoming frames by command byte into numbered values, steering-key events, a steering
 * angle, outside temperature and a display name, and sends clock, ACC, source and level frames to
 * the MCU through writeMcu. onInit registers initTask on ACC-on and refreshTask on radio and
 * playback events and queues the clock and source tasks; onRelease undoes each of these. initTask
 * starts pollTask, which counts down in pollCount and, while ACC is on, replays the eight cached
 * levels through applyConfig. applyConfig is also reached from cmd key 2 and keeps the static
 * level fields, value slots 156 to 163 and the cache in step. Key frames share lastCommand and
 * lastIndex between a press and its release.
 */
package module.canbus;

import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import dev.ToolkitDev;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.ControlHub;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import module.radio.EventRadio;
import module.radio.DataRadio;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

public class CAR_0453_LZ_Maserati_300C extends BaseModule {
    /**
     * These are the last levels sent. The defaults of 10, 0 and 9 match the defaults used when
     * reading the cache.
     */
    public static int levelEight;
    public static int levelFive = 9;
    public static int levelFour = 9;
    public static int levelOne = 10;
    public static int levelSeven = 9;
    public static int levelSix = 9;
    public static int levelThree = 9;
    public static int levelTwo;
    /**
     * Each pair maps an incoming command to the key code passed to ControlHub.sendKey. Several
     * commands share a key code, for example 1 and 17 both send 7.
     */
    public int[][] commandMap = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{5, 2}, new int[]{6, 12}, new int[]{7, 18}, new int[]{8, 18}, new int[]{9, 26}, new int[]{10, 34}, new int[]{11, 35}, new int[]{12, 9}, new int[]{13, 29}, new int[]{16, 6}, new int[]{17, 7}, new int[]{18, 8}, new int[]{19, 31}, new int[]{20, 30}, new int[]{24, 0}, new int[]{25, 13}, new int[]{28, 11}};
    /**
     * The preference name is the simple class name, so a rename of the class would read and write
     * a different store.
     */
    public SharedPreferencesHelper cache = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    public final int valueOne = 1;
    public final int valueTwo = 2;
    public final int valueThree = 3;
    public final int valueFour = 4;
    public final int valueFive = 5;
    public final int valueSix = 6;
    public final int valueSeven = 7;
    public final int valueEight = 8;
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            // A new Time is built on every run, so each queued run sends the current local time in
            // the current timezone.
            Time nowTime = new Time(Time.getCurrentTimezone());
            nowTime.setToNow();
            boolean is24Hour = DateFormat.is24HourFormat(App.getInstance());
            // A 12-hour clock sends 1 and a 24-hour clock sends 0.
            int formatMode = !is24Hour ? 1 : 0;
            // Time.month counts from 0, hence the +1. The year is sent as an offset from 2000,
            // cast to a byte like the other fields.
            byte year = (byte) (nowTime.year - 2000);
            byte month = (byte) (nowTime.month + 1);
            byte day = (byte) nowTime.monthDay;
            byte hour = (byte) nowTime.hour;
            byte minute = (byte) nowTime.minute;
            // Both frames use sub-command 198. The one tagged 0 carries the clock format, and the
            // one tagged 1 carries the date and time.
            ToolkitDev.writeMcu(227, 198, 6, 0, formatMode, 0, 0, 0, 0);
            // The date frame always follows the format frame in the same run, so the two go out as
            // a pair.
            ToolkitDev.writeMcu(227, 198, 6, 1, year, month, day, hour, minute);
        }
    };
    /**
     * Runs left for pollTask. initTask sets it to 5, and pollTask counts it down and sets it back
     * to 5 when it cancels itself.
     */
    public int pollCount = 0;
    /**
     * Command byte of the last key frame, masked to 0 to 255.
     */
    public int lastCommand = 0;
    /**
     * Row of commandMap found for the last command with a row, or 255 when no key is held. The
     * release branch of parseFrame reads it and then sets it back to 255.
     */
    public int lastIndex = 255;
    /**
     * Each start event resets pollCount to 5, so the countdown restarts even if an earlier poll is
     * still repeating.
     */
    public Runnable initTask = new Runnable() {
        @Override
        public void run() {
            ControlHub.schedule(CAR_0453_LZ_Maserati_300C.this.pollTask);
            CAR_0453_LZ_Maserati_300C.this.pollCount = 5;
        }
    };
    // Runs a few times after initTask; resends the ACC state and the stored levels
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            CAR_0453_LZ_Maserati_300C canSettings = CAR_0453_LZ_Maserati_300C.this;
            // pollCount is 5 when the repeat starts, so the pre-decrement lets four runs send
            // frames. The fifth run cancels the repeat and resets the count for the next start
            // event.
            if (--canSettings.pollCount > 0) {
                // The 129 frame carries the current ACC state as one byte and goes out on every
                // counted run.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                // With ACC off, only the ACC frame goes out. The levels are resent only while ACC
                // is 1.
                if (DataMain.sAccOn == 1) {
                    // Only the three listed sources send the 42 frame. Any other source skips it
                    // but still resends the levels.
                    switch (CanBusState.lastSource) {
                        // Two of the listed sources send 0 and one sends 1 as the last byte of the
                        // 198/42 frame.
                        case 5571013:
                            ToolkitDev.writeMcu(227, 198, 2, 42, 0);
                            break;
                        case 5636549:
                            ToolkitDev.writeMcu(227, 198, 2, 42, 1);
                            break;
                        case 7078342:
                            ToolkitDev.writeMcu(227, 198, 2, 42, 0);
                            break;
                    }
                    // The cached values are read in key order 1, 7, 6, 3, 4, 5, 2, 8, which puts
                    // status and option in the last two arguments.
                    CAR_0453_LZ_Maserati_300C.this.applyConfig(CAR_0453_LZ_Maserati_300C.this.cache.get(1, 10), CAR_0453_LZ_Maserati_300C.this.cache.get(7, 9), CAR_0453_LZ_Maserati_300C.this.cache.get(6, 9), CAR_0453_LZ_Maserati_300C.this.cache.get(3, 9), CAR_0453_LZ_Maserati_300C.this.cache.get(4, 9), CAR_0453_LZ_Maserati_300C.this.cache.get(5, 9), CAR_0453_LZ_Maserati_300C.this.cache.get(2, 0), CAR_0453_LZ_Maserati_300C.this.cache.get(8, 0));
                    // applyConfig resends the level frame and rewrites slots 156 to 163 on every
                    // counted run; cache keys whose value is already stored are not written again.
                    return;
                }
                return;
            }
            ControlHub.cancel(CAR_0453_LZ_Maserati_300C.this.pollTask);
            CAR_0453_LZ_Maserati_300C.this.pollCount = 5;
        }
    };
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // The call is static, so the frame is built only from global state: DataMain.sAppId,
            // the DataRadio band and frequency, the track and the media index.
            CAR_0453_LZ_Maserati_300C.sendDisplayConfig();
        }
    };

    @Override
    public void register(IModuleCallback request, int slot, int value) {
        // Slots outside 0 to 163 get no reply. 163 is the highest slot this class updates.
        if (slot >= 0 && slot < 164) {
            ModuleCallbackList.update(request, slot, CanBusState.slotValues[slot]);
        }
    }

    @Override
    public ModuleObject get(int cmd, int[] intArray, float[] floatArray, String[] stringArray) {
        // Returns null for every command and reads none of the arguments.
        return null;
    }

    // Sends the current source (0xC0, 5) frame to the MCU
    public static void sendDisplayConfig() {
        // The frame is 227 followed by seven data bytes: 192, 5, a source code, then up to four
        // source-specific bytes that stay 0 when unused.
        int[] data = new int[7];
        for (int i = 0; i < data.length; i++) {
            data[i] = 0;
        }
        data[0] = 192;
        data[1] = 5;
        // Byte 2 is chosen by DataMain.sAppId: 1 gives 1, 4 and 7 give 2, 5 gives 7, 8 to 10 give
        // 8, and any other app gives 12.
        switch (DataMain.sAppId) {
            case 1:
                data[2] = 1;
                // Modes 0 and 1 send 16, and modes 65536 to 65538 send 0 to 2. Any other mode
                // leaves byte 3 at 0.
                switch (DataRadio.sBand) {
                    case 0:
                    case 1:
                        data[3] = 16;
                        break;
                    case 65536:
                        data[3] = 0;
                        break;
                    case 65537:
                        data[3] = 1;
                        break;
                    case 65538:
                        data[3] = 2;
                        break;
                }
                if (DataRadio.sBand >= 65536 && DataRadio.sBand <= 65538) {
                    // The value is sent high byte first, so 1000 gives 3 and 232. Only the low 16
                    // bits are sent.
                    data[4] = (DataRadio.sFreq >> 8) & 255;
                    data[5] = DataRadio.sFreq & 255;
                } else {
                    data[4] = (DataRadio.sFreq >> 8) & 255;
                    data[5] = DataRadio.sFreq & 255;
                }
                break;
            // Apps 4 and 7 both report the media index, and apps 8 to 10 report the sub-state. Any
            // unlisted app sends code 12 with no extra bytes.
            case 4:
                data[2] = 2;
                data[3] = MediaState.mediaIndex;
                break;
            case 5:
                data[2] = 7;
                break;
            case 7:
                data[2] = 2;
                data[3] = MediaState.mediaIndex;
                break;
            case 8:
                data[2] = 8;
                // For apps 8 to 10, byte 3 carries the track number and bytes 4 to 6 stay 0.
                data[3] = DataMain.sTrack;
                break;
            case 9:
                data[2] = 8;
                data[3] = DataMain.sTrack;
                break;
            case 10:
                data[2] = 8;
                data[3] = DataMain.sTrack;
                break;
            default:
                data[2] = 12;
                break;
        }
        // The MCU frame is the data prefixed with 227, so eight ints go to writeMcu. For example
        // app 1 with band 0 and frequency 1000 sends 227, 192, 5, 1, 16, 3, 232, 0.
        int[] send = new int[data.length + 1];
        send[0] = 227;
        for (int i2 = 0; i2 < data.length; i2++) {
            send[i2 + 1] = data[i2];
        }
        ToolkitDev.writeMcu(send);
    }

    @Override
    public void onInit() {
        // The cache tick is started before any listener is registered, and onRelease stops it
        // first.
        this.cache.addTick();
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.airEnabled = 1;
        this.settings.doorEnabled = 1;
        this.settings.keyEnabled = 1;
        this.settings.radarEnabled = 0;
        this.settings.tireEnabled = 0;
        this.settings.landscape = 1;
        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT, so landscape is cleared only in
        // portrait.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.landscape = 0;
        }
        // ACC-on starts the repeated poll through initTask, while each of the other four events
        // resends the source frame once through refreshTask.
        EventMain.NE_ACC_ON.addNotify(this.initTask, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(this.refreshTask, 1);
        EventRadio.NE_RADIO_BAND.addNotify(this.refreshTask, 1);
        EventMain.NE_PLAY_TRACK.addNotify(this.refreshTask, 1);
        EventMain.NE_APP_ID.addNotify(this.refreshTask, 1);
        // Queuing both tasks at start sends the clock and the current source frame without waiting
        // for an event.
        CanbusFactory.addToQueueJ(this.timeSyncTask);
        CanbusFactory.addToQueueJ(this.refreshTask);
    }

    @Override
    public void cmd(int valueKey, int[] intValues, float[] floatValues, String[] stringValues) {
        // -58 and -1 have the same low byte as 198 and 255. Key 0 reads two ints, key 1 one and
        // key 2 eight, and a shorter array throws ArrayIndexOutOfBoundsException.
        switch (valueKey) {
            case 0:
                ToolkitDev.writeMcu(227, -58, 2, intValues[0], intValues[1]);
                break;
            case 1:
                ToolkitDev.writeMcu(227, -1, 1, intValues[0]);
                break;
            case 2:
                // The eight ints go to applyConfig in its parameter order, so intValues[6] is the
                // status and intValues[7] the option.
                applyConfig(intValues[0], intValues[1], intValues[2], intValues[3], intValues[4], intValues[5], intValues[6], intValues[7]);
                break;
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The command byte is switched on as a signed byte; every case label is between 2 and 127,
        // so each one matches its raw byte directly.
        switch (data[offset]) {
            case 2:
                int v3 = data[offset + 2];
                int vCount = data[offset + 3];
                // Java bytes are signed, so & 255 turns raw values above 127 into 128 to 255;
                // vCount is masked the same way where it is used.
                this.lastCommand = v3 & 255;
                int i = 0;
                // This is a linear search on the first column. If the command is absent, i ends
                // equal to commandMap.length, and the press branch checks for that before
                // indexing.
                while (true) {
                    if (i >= this.commandMap.length) {
                        break;
                    } else if (this.lastCommand != this.commandMap[i][0]) {
                        i++;
                    } else {
                        if (this.lastCommand != 0) {
                            this.lastIndex = i;
                        }
                        break;
                    }
                }
                // Commands 17 to 20 are handled as a counted burst inside this one frame, although
                // the search above also finds rows for them and updates lastIndex.
                switch (this.lastCommand) {
                    case 17:
                        // For commands 17 to 20, vCount presses (state 0) are sent back to back
                        // and then one release (state 1). A vCount of 0 still sends the release.
                        for (int j = 0; j < (vCount & 255); j++) {
                            // For a vCount of 3 this presses key 7 three times, and the line after
                            // the loop then sends one release.
                            ControlHub.sendKey(7, 0);
                        }
                        ControlHub.sendKey(7, 1);
                        return;
                    case 18:
                        for (int j2 = 0; j2 < (vCount & 255); j2++) {
                            ControlHub.sendKey(8, 0);
                        }
                        ControlHub.sendKey(8, 1);
                        return;
                    case 19:
                        for (int j3 = 0; j3 < (vCount & 255); j3++) {
                            ControlHub.sendKey(31, 0);
                        }
                        ControlHub.sendKey(31, 1);
                        return;
                    case 20:
                        for (int j4 = 0; j4 < (vCount & 255); j4++) {
                            ControlHub.sendKey(30, 0);
                        }
                        ControlHub.sendKey(30, 1);
                        return;
                    default:
                        // Other commands arrive as separate press and release frames. vCount 1
                        // presses the matched key, vCount 0 releases the key remembered in
                        // lastIndex, and any other count is ignored.
                        if ((vCount & 255) == 1) {
                            if (i < this.commandMap.length) {
                                // For example command 6 matches row 5 and presses key 12; the
                                // release frame later uses the same row through lastIndex.
                                ControlHub.sendKey(this.commandMap[i][1], 0);
                                return;
                            }
                            return;
                        } else if ((vCount & 255) == 0) {
                            if (this.lastIndex < this.commandMap.length && this.lastIndex != 255) {
                                ControlHub.sendKey(this.commandMap[this.lastIndex][1], 1);
                            }
                            // 255 marks that no key is held, so a repeated release frame sends
                            // nothing.
                            this.lastIndex = 255;
                            return;
                        } else {
                            return;
                        }
                }
            // Bytes 2 and 3 are masked to 0 to 255 before unpacking. All eight bits of byte 2 feed
            // slots, while byte 3 uses bits 7 to 5 and its low nibble, leaving bit 4 unread.
            case 3:
                int v32 = data[offset + 2] & 255;
                int v4 = data[offset + 3] & 255;
                CanbusFactory.updateValue(10, (v32 >> 7) & 1);
                CanbusFactory.updateValue(11, (v32 >> 6) & 1);
                CanbusFactory.updateValue(12, (v32 >> 5) & 1);
                CanbusFactory.updateValue(13, (v32 >> 4) & 1);
                CanbusFactory.updateValue(26, (v32 >> 3) & 1);
                CanbusFactory.updateValue(62, (v32 >> 2) & 1);
                CanbusFactory.updateValue(65, (v32 >> 1) & 1);
                CanbusFactory.updateValue(16, v32 & 1);
                CanbusFactory.updateValue(18, (v4 >> 7) & 1);
                CanbusFactory.updateValue(19, (v4 >> 6) & 1);
                CanbusFactory.updateValue(20, (v4 >> 5) & 1);
                // The low nibble of byte 3 gives 0 to 15, so 0x2A stores 10.
                CanbusFactory.updateValue(21, v4 & 15);
                int v5 = data[offset + 4] & 255;
                int v6 = data[offset + 5] & 255;
                // When this system property is true, bytes 4 and 5 are swapped, so slot 27 reads
                // byte 5 and slot 28 reads byte 4.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    v5 = data[offset + 5] & 255;
                    v6 = data[offset + 4] & 255;
                }
                // Raw 0, 255 and 127 are passed on as the markers -2, -3 and -1, and any other
                // byte is forwarded unchanged. Slots 28, 40 and 41 follow the same rule.
                if (v5 == 0) {
                    CanbusFactory.updateValue(27, -2);
                } else if (v5 == 255) {
                    CanbusFactory.updateValue(27, -3);
                } else if (v5 == 127) {
                    CanbusFactory.updateValue(27, -1);
                } else {
                    CanbusFactory.updateValue(27, v5);
                }
                if (v6 == 0) {
                    CanbusFactory.updateValue(28, -2);
                } else if (v6 == 255) {
                    CanbusFactory.updateValue(28, -3);
                } else if (v6 == 127) {
                    CanbusFactory.updateValue(28, -1);
                } else {
                    CanbusFactory.updateValue(28, v6);
                }
                // Byte 6 is not masked first, but the mask of 15 also strips the sign extension,
                // so a raw 0xF0 still stores 15.
                CanbusFactory.updateValue(44, (data[offset + 6] >> 4) & 15);
                CanbusFactory.updateValue(53, (data[offset + 6] >> 3) & 1);
                CanbusFactory.updateValue(15, (data[offset + 6] >> 2) & 1);
                CanbusFactory.updateValue(66, (data[offset + 6] >> 1) & 1);
                CanbusFactory.updateValue(37, (data[offset + 6] >> 0) & 1);
                // Byte 7 holds four 2-bit fields from the top bit down, for slots 31, 29, 32 and
                // 30, so 0b11100100 stores 3, 2, 1 and 0.
                CanbusFactory.updateValue(31, (data[offset + 7] >> 6) & 3);
                CanbusFactory.updateValue(29, (data[offset + 7] >> 4) & 3);
                CanbusFactory.updateValue(32, (data[offset + 7] >> 2) & 3);
                CanbusFactory.updateValue(30, (data[offset + 7] >> 0) & 3);
                CanbusFactory.updateValue(42, (data[offset + 8] >> 7) & 1);
                CanbusFactory.updateValue(78, (data[offset + 8] >> 6) & 1);
                CanbusFactory.updateValue(43, (data[offset + 8] >> 5) & 1);
                CanbusFactory.updateValue(39, (data[offset + 8] >> 4) & 1);
                CanbusFactory.updateValue(67, (data[offset + 8] >> 3) & 1);
                CanbusFactory.updateValue(48, (data[offset + 8] >> 2) & 1);
                CanbusFactory.updateValue(46, (data[offset + 8] >> 1) & 1);
                CanbusFactory.updateValue(47, (data[offset + 8] >> 0) & 1);
                int v7 = data[offset + 9] & 255;
                if (v7 == 0) {
                    CanbusFactory.updateValue(40, -2);
                } else if (v7 == 255) {
                    CanbusFactory.updateValue(40, -3);
                } else if (v7 == 127) {
                    CanbusFactory.updateValue(40, -1);
                } else {
                    CanbusFactory.updateValue(40, v7);
                }
                int v8 = data[offset + 10] & 255;
                if (v8 == 0) {
                    CanbusFactory.updateValue(41, -2);
                } else if (v8 == 255) {
                    CanbusFactory.updateValue(41, -3);
                } else if (v8 == 127) {
                    CanbusFactory.updateValue(41, -1);
                } else {
                    CanbusFactory.updateValue(41, v8);
                }
                // Only bits 7 to 4 of byte 11 are read in this frame.
                CanbusFactory.updateValue(22, (data[offset + 11] >> 7) & 1);
                CanbusFactory.updateValue(23, (data[offset + 11] >> 6) & 1);
                CanbusFactory.updateValue(24, (data[offset + 11] >> 5) & 1);
                CanbusFactory.updateValue(54, (data[offset + 11] >> 4) & 1);
                return;
            case 6:
                // With reverseFlag 0, bit 6 feeds slot 1 and bit 7 feeds slot 2. Any other value
                // swaps them.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.updateValue(1, (data[offset + 2] >> 6) & 1);
                    CanbusFactory.updateValue(2, (data[offset + 2] >> 7) & 1);
                } else {
                    CanbusFactory.updateValue(1, (data[offset + 2] >> 7) & 1);
                    CanbusFactory.updateValue(2, (data[offset + 2] >> 6) & 1);
                }
                // Slot 3 reads bit 4 and slot 4 reads bit 5, the reverse of the slot order.
                CanbusFactory.updateValue(3, (data[offset + 2] >> 4) & 1);
                CanbusFactory.updateValue(4, (data[offset + 2] >> 5) & 1);
                CanbusFactory.updateValue(5, (data[offset + 2] >> 3) & 1);
                CanbusFactory.updateValue(0, (data[offset + 2] >> 2) & 1);
                return;
            case 10:
                // The direction argument is the inverse of bit 0 of byte 2: bit set gives 0, bit
                // clear gives 1.
                CanbusFactory.sendSteerAngleRaw(data[offset + 3], data[offset + 4], (data[offset + 2] & 1) == 1 ? 0 : 1, 480);
                return;
            case 53:
                int level = data[offset + 8] & 255;
                // A nonzero level is scaled by 5 and offset by 600, so 20 becomes 700. A level of
                // 0 is passed on as 0 rather than 600.
                if (level != 0) {
                    HandlerMain.tempOut((level * 5) + 600);
                    return;
                } else {
                    HandlerMain.tempOut(0);
                    return;
                }
            case 56:
                // Frame 56 fills slots 99 to 155 in order, unpacking each byte from its top bit
                // down into 1- or 2-bit fields. Apart from slot 126, every mask is at most 3, so
                // sign extension never reaches the stored values.
                CanbusFactory.updateValue(99, (data[offset + 2] >> 7) & 1);
                CanbusFactory.updateValue(100, (data[offset + 2] >> 5) & 3);
                CanbusFactory.updateValue(101, (data[offset + 2] >> 4) & 1);
                CanbusFactory.updateValue(102, (data[offset + 2] >> 3) & 1);
                CanbusFactory.updateValue(103, (data[offset + 2] >> 2) & 1);
                CanbusFactory.updateValue(104, (data[offset + 2] >> 0) & 3);
                CanbusFactory.updateValue(105, (data[offset + 3] >> 6) & 3);
                CanbusFactory.updateValue(106, (data[offset + 3] >> 5) & 1);
                CanbusFactory.updateValue(107, (data[offset + 3] >> 4) & 1);
                CanbusFactory.updateValue(108, (data[offset + 3] >> 3) & 1);
                CanbusFactory.updateValue(109, (data[offset + 3] >> 2) & 1);
                CanbusFactory.updateValue(110, (data[offset + 3] >> 1) & 1);
                CanbusFactory.updateValue(111, (data[offset + 3] >> 0) & 1);
                CanbusFactory.updateValue(112, (data[offset + 4] >> 7) & 1);
                CanbusFactory.updateValue(113, (data[offset + 4] >> 6) & 1);
                CanbusFactory.updateValue(114, (data[offset + 4] >> 5) & 1);
                CanbusFactory.updateValue(115, (data[offset + 4] >> 4) & 1);
                CanbusFactory.updateValue(116, (data[offset + 4] >> 3) & 1);
                CanbusFactory.updateValue(117, (data[offset + 4] >> 2) & 1);
                CanbusFactory.updateValue(118, (data[offset + 4] >> 1) & 1);
                CanbusFactory.updateValue(119, (data[offset + 4] >> 0) & 1);
                CanbusFactory.updateValue(120, (data[offset + 5] >> 6) & 3);
                CanbusFactory.updateValue(121, (data[offset + 5] >> 4) & 3);
                CanbusFactory.updateValue(122, (data[offset + 5] >> 3) & 1);
                CanbusFactory.updateValue(123, (data[offset + 5] >> 2) & 1);
                CanbusFactory.updateValue(124, (data[offset + 5] >> 1) & 1);
                CanbusFactory.updateValue(125, (data[offset + 5] >> 0) & 1);
                // Byte 6 is the only whole byte in this frame, masked to 0 to 255.
                CanbusFactory.updateValue(126, data[offset + 6] & 255);
                CanbusFactory.updateValue(127, (data[offset + 7] >> 7) & 1);
                CanbusFactory.updateValue(128, (data[offset + 7] >> 6) & 1);
                CanbusFactory.updateValue(129, (data[offset + 7] >> 5) & 1);
                CanbusFactory.updateValue(130, (data[offset + 7] >> 4) & 1);
                CanbusFactory.updateValue(131, (data[offset + 7] >> 3) & 1);
                CanbusFactory.updateValue(132, (data[offset + 7] >> 2) & 1);
                CanbusFactory.updateValue(133, (data[offset + 7] >> 1) & 1);
                CanbusFactory.updateValue(134, (data[offset + 7] >> 0) & 1);
                CanbusFactory.updateValue(135, (data[offset + 8] >> 6) & 3);
                CanbusFactory.updateValue(136, (data[offset + 8] >> 4) & 3);
                CanbusFactory.updateValue(137, (data[offset + 8] >> 2) & 3);
                CanbusFactory.updateValue(138, (data[offset + 8] >> 0) & 3);
                CanbusFactory.updateValue(139, (data[offset + 9] >> 6) & 3);
                CanbusFactory.updateValue(140, (data[offset + 9] >> 4) & 3);
                CanbusFactory.updateValue(141, (data[offset + 9] >> 3) & 1);
                CanbusFactory.updateValue(142, (data[offset + 9] >> 2) & 1);
                CanbusFactory.updateValue(143, (data[offset + 9] >> 1) & 1);
                CanbusFactory.updateValue(144, (data[offset + 9] >> 0) & 1);
                CanbusFactory.updateValue(145, (data[offset + 10] >> 7) & 1);
                CanbusFactory.updateValue(146, (data[offset + 10] >> 6) & 1);
                CanbusFactory.updateValue(147, (data[offset + 10] >> 5) & 1);
                CanbusFactory.updateValue(148, (data[offset + 10] >> 4) & 1);
                CanbusFactory.updateValue(149, (data[offset + 10] >> 3) & 1);
                CanbusFactory.updateValue(150, (data[offset + 10] >> 2) & 1);
                // Bits 7 to 2 of byte 10 are single flags for slots 145 to 150, and bits 1 and 0
                // together form slot 151.
                CanbusFactory.updateValue(151, (data[offset + 10] >> 0) & 3);
                CanbusFactory.updateValue(152, (data[offset + 11] >> 6) & 3);
                CanbusFactory.updateValue(153, (data[offset + 11] >> 4) & 3);
                CanbusFactory.updateValue(154, (data[offset + 11] >> 3) & 1);
                // Slot 155 takes bits 2 and 1 of byte 11, leaving bit 0 unread.
                CanbusFactory.updateValue(155, (data[offset + 11] >> 1) & 3);
                return;
            case 127:
                // The name is the rest of the frame from byte 2, decoded with the platform default
                // charset. A length below 2 makes the String constructor throw.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            default:
                // Any other command byte is ignored and changes no state.
                return;
        }
    }

    @Override
    public void onRelease() {
        this.cache.removeTick();
        EventMain.NE_ACC_ON.removeNotify(this.initTask);
        // The poll may still be repeating at release, so it is cancelled along with the listeners.
        ControlHub.cancel(this.pollTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.refreshTask);
        EventRadio.NE_RADIO_BAND.removeNotify(this.refreshTask);
        EventMain.NE_PLAY_TRACK.removeNotify(this.refreshTask);
        EventMain.NE_APP_ID.removeNotify(this.refreshTask);
        // Both queued tasks are removed, matching the two addToQueueJ calls in onInit.
        CanbusFactory.removeFromQueueJ(this.timeSyncTask);
        CanbusFactory.removeFromQueueJ(this.refreshTask);
    }

    // Sends all levels in one frame (status in bit 7, option in the low nibble of the last byte) and stores changed ones
    public final void applyConfig(int level1, int level2, int level3, int level4, int level5, int level6, int status, int option) {
        // The parameter order does not follow the field names. Status lands in levelTwo, and
        // level2 to level6 land in levelThree to levelSeven, so status and option must be the last
        // two arguments.
        levelOne = level1;
        levelTwo = status;
        levelThree = level2;
        levelFour = level3;
        levelFive = level4;
        levelSix = level5;
        levelSeven = level6;
        levelEight = option;
        // Status 1 and option 5 give a last byte of 0x85 (133). Only bit 0 of status and the low
        // four bits of option are sent, so option 21 goes out as 5 while levelEight still holds
        // 21.
        ToolkitDev.writeMcu(227, 199, 7, levelOne, levelThree, levelFour, levelFive, levelSix, levelSeven, ((status << 7) & 128) | (option & 15));
        // Slots 156 to 163 are updated on every call, even when the cache already holds the same
        // value; only the cache write is skipped.
        CanbusFactory.updateValue(160, levelThree);
        // Each level has its own cache key: levelThree 7, levelFour 6, levelFive 3, levelSix 4,
        // levelSeven 5, levelOne 1, levelTwo 2 and levelEight 8. A key is written only when the
        // new level differs from the stored value.
        if (this.cache.get(7, 9) != levelThree) {
            // The defaults passed to get here, 9, 10 or 0, are the same ones pollTask reads with,
            // so a first call with those default values writes nothing to the cache.
            this.cache.putDelay(7, levelThree);
        }
        CanbusFactory.updateValue(159, levelFour);
        if (this.cache.get(6, 9) != levelFour) {
            this.cache.putDelay(6, levelFour);
        }
        CanbusFactory.updateValue(156, levelFive);
        if (this.cache.get(3, 9) != levelFive) {
            this.cache.putDelay(3, levelFive);
        }
        CanbusFactory.updateValue(157, levelSix);
        if (this.cache.get(4, 9) != levelSix) {
            this.cache.putDelay(4, levelSix);
        }
        CanbusFactory.updateValue(158, levelSeven);
        if (this.cache.get(5, 9) != levelSeven) {
            this.cache.putDelay(5, levelSeven);
        }
        CanbusFactory.updateValue(161, levelOne);
        if (this.cache.get(1, 10) != levelOne) {
            this.cache.putDelay(1, levelOne);
        }
        CanbusFactory.updateValue(162, levelTwo);
        if (this.cache.get(2, 0) != levelTwo) {
            this.cache.putDelay(2, levelTwo);
        }
        CanbusFactory.updateValue(163, levelEight);
        if (this.cache.get(8, 0) != levelEight) {
            this.cache.putDelay(8, levelEight);
        }
    }

    // No file of the tree holds this; written from its callers.
    private static final class MediaState {
        /**
         * sendDisplayConfig reads this as byte 3 for apps 4 and 7.
         */
        static int mediaIndex;
    }
}
