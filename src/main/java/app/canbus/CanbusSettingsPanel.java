/*
 * Bridges a CAN bus adapter and the head unit in both directions. Incoming frames go to
 * parseFrame, which switches on the first byte. Key frames are turned into CanbusKeys.sendKey
 * calls through commandTable, and setting, radar and temperature fields are unpacked into
 * CanbusFactory.sendParam and HandlerMain calls. Outgoing packets go through ToolkitDev.writeMcu.
 * Each starts with 227, then a command byte, then a count equal to the number of values that
 * follow. onInit ties the time sync, source status and ACC-on restore of saved settings to system
 * events, and onRelease undoes each of those registrations.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import module.dvd.DataDvd;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import dev.ToolkitDev;
import module.canbus.DataCanbus;
import module.radio.EventRadio;
import module.radio.DataRadio;

/**
 * The static setting fields are shared by every instance and are rewritten only by applySettings.
 * The instance fields lastCommand and lastIndex carry key state from one key frame to the next.
 */
public class CanbusSettingsPanel extends BaseModule {
    /**
     * Start values match the defaults that countdownTask passes to settingsStore.get, so the
     * fields agree with the store before any setting is saved.
     */
    public static int inputMode = 10;
    public static int tempUnit = 9;
    public static int fanLevel = 9;
    public static int airFlow = 9;
    public static int soundMode = 9;
    public static int displayMode = 9;
    public static int autoMode = 0;
    /**
     * Unsigned key code of the most recent 32 frame; parseFrame sets it before using it in the
     * table lookup and the switch.
     */
    public int lastCommand = 0;
    /**
     * Index in commandTable of the last matched key code; 255 means no key is pending, and a
     * release frame resets it to 255.
     */
    public int lastIndex = 255;

    /**
     * These values equal the settingsStore keys used in countdownTask and applySettings (1 and 3
     * to 8), though those calls pass the numbers directly.
     */
    public final int idPrimary = 1;
    public final int idThree = 3;
    public final int idFour = 4;
    public final int idFive = 5;
    public final int idSix = 6;
    public final int idSeven = 7;
    public final int idEight = 8;

    // Pairs of {code received from the CAN bus, key code sent on}
    public int[][] commandTable = {
            {1, 7},
            {2, 8},
            {3, 4},
            {4, 3},
            {6, 13},
            {7, 2},
            {8, 18},
            {9, 26},
            {10, 1},
            {11, 12},
            {12, 0},
            {13, 38},
            {14, 5},
            {15, 34},
            {16, 35},
            {17, 32},
            {18, 33},
            {20, 7},
            {21, 8},
            {22, 31},
            {23, 30},
            {24, 24},
            {25, 54},
            {26, 18},
            {27, 6},
    };

    /**
     * Keys 1 and 3 to 8 hold the seven saved settings. onInit calls addTick and onRelease calls
     * removeTick, so the two stay paired over the module's life.
     */
    public SharedPreferencesHelper settingsStore = new SharedPreferencesHelper(getClass().getSimpleName(), 32);

    /**
     * Reads the local time once and sends two packets: sub-index 0 carries the hour-format flag,
     * and sub-index 1 carries the date and time fields.
     */
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();

            byte hourFormatFlag = 0;
            // The year is sent as an offset from 2000 and narrowed to a byte, and the month is
            // shifted up by one because Time.month counts from 0.
            byte year = (byte) (time.year - 2000);
            byte month = (byte) (time.month + 1);
            byte day = (byte) time.monthDay;
            byte hour = (byte) time.hour;
            byte minute = (byte) time.minute;

            // The flag is 1 only when the system is not set to 24-hour format.
            if (!DateFormat.is24HourFormat(App.getInstance())) {
                hourFormatFlag = 1;
            }

            ToolkitDev.writeMcu(
                    new int[]{227, 198, 6, 0, hourFormatFlag, 0, 0, 0, 0});
            ToolkitDev.writeMcu(
                    new int[]{227, 198, 6, 1, year, month, day, hour, minute});
        }
    };

    /**
     * Registered on radio frequency, radio band, track and app id events, so the MCU gets a fresh
     * source status whenever any of them changes.
     */
    public Runnable sendStateTask = new Runnable() {
        @Override
        public void run() {
            sendInitialState();
        }
    };

    /**
     * Builds a 7-value status whose first two values are fixed at 192 and 5. The source code in
     * status[2] comes from DataMain.sAppId, and status[3..5] carry per-source detail. Entries a
     * case does not set stay 0.
     */
    public static void sendInitialState() {
        int[] status = new int[7];
        for (int i = 0; i < status.length; i++) {
            status[i] = 0;
        }

        int currentAppId = DataMain.sAppId;
        int modeCode;

        status[0] = 192;
        status[1] = 5;

        // Apps 4 and 7 both report source 2 with timeValue, apps 8 and 10 both report source 8
        // with the track number, and unlisted apps report 12.
        switch (currentAppId) {
            // Radio bands 65536, 65537 and 65538 map to 0, 1 and 2, and bands 0 and 1 map to 16.
            // Any other band leaves status[3] at 0.
            case 1: {
                status[2] = 1;
                modeCode = DataRadio.sBand;
                if (modeCode == 65536) {
                    status[3] = 0;
                } else if (modeCode == 65537) {
                    status[3] = 1;
                } else if (modeCode == 65538) {
                    status[3] = 2;
                } else if (modeCode == 0 || modeCode == 1) {
                    status[3] = 16;
                }
                // Both branches put the frequency big-endian into status[4] and status[5]; for
                // example, sFreq 8750 (0x222E) gives 34 and 46.
                if (modeCode < 65536 || modeCode > 65538) {
                    status[4] = (DataRadio.sFreq >> 8) & 0xFF;
                    status[5] = DataRadio.sFreq & 0xFF;
                } else {
                    status[4] = (DataRadio.sFreq >> 8) & 0xFF;
                    status[5] = DataRadio.sFreq & 0xFF;
                }
                break;
            }
            // sTotalTrack is copied without a byte mask, unlike the radio frequency.
            case 4: {
                status[2] = 2;
                status[3] = DataDvd.sTotalTrack;
                break;
            }
            case 5: {
                status[2] = 7;
                break;
            }
            case 7: {
                status[2] = 2;
                status[3] = DataDvd.sTotalTrack;
                break;
            }
            case 8: {
                status[2] = 8;
                status[3] = DataMain.sTrack;
                break;
            }
            case 10: {
                status[2] = 8;
                status[3] = DataMain.sTrack;
                break;
            }
            // Every app id other than 1, 4, 5, 7, 8 and 10 reports source 12 with no detail
            // values.
            default: {
                status[2] = 12; // 0x0C
                break;
            }
        }

        // The payload is 227 followed by the seven status values, eight entries in all.
        int[] payload = new int[8];
        payload[0] = 227;
        for (int i = 0; i < status.length; i++) {
            payload[i + 1] = status[i];
        }
        ToolkitDev.writeMcu(payload);
    }


    /**
     * Runs on ACC on. It schedules countdownTask and arms pendingCount at 5, which countdownTask
     * then counts down.
     */
    public Runnable delayedStartTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.schedule(countdownTask);
            pendingCount = 5;
        }
    };

    /**
     * Each run decrements pendingCount first. From 5, the runs that leave it at 4, 3, 2 and 1 send
     * the ACC state, and the run that reaches 0 cancels the task and re-arms the count to 5.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (--pendingCount > 0) {
                ToolkitDev.writeMcu(new int[]{227, 129, 1, DataMain.sAccOn});
                // Only with ACC on does the 144 packet go out and the saved settings get
                // reapplied. Store keys 1, 7, 6, 3, 4, 5 and 8 line up with applySettings'
                // parameters in order: input, temp unit, sound, display, fan, air flow, auto.
                if (DataMain.sAccOn == 1) {
                    ToolkitDev.writeMcu(new int[]{227, 144, 2, 53, 0});
                    // Restore the saved settings, falling back to the defaults
                    applySettings(
                            settingsStore.get(1, 10),
                            settingsStore.get(7, 9),
                            settingsStore.get(6, 9),
                            settingsStore.get(3, 9),
                            settingsStore.get(4, 9),
                            settingsStore.get(5, 9),
                            settingsStore.get(8, 0));
                }
            } else {
                // Re-arming here leaves the count at 5 for the next ACC-on, matching what
                // delayedStartTask sets.
                CanbusKeys.cancel(countdownTask);
                pendingCount = 5;
            }
        }
    };

    /**
     * Stays 0 until the first ACC-on event runs delayedStartTask.
     */
    public int pendingCount = 0;

    /**
     * Registers the ACC-on and state-change listeners, fills the module settings, and queues the
     * time sync. onRelease must remove each of these same objects.
     */
    @Override
    public void onInit() {
        settingsStore.addTick();
        EventMain.NE_ACC_ON.addNotify(delayedStartTask, 1);

        settings.packages = new String[]{"com.valdetra.canbus"};

        settings.autoStart = 1;
        settings.keepAlive = 1;
        settings.visible = 1;
        settings.persistent = 1;
        settings.hidden = 0;
        settings.locked = 0;

        EventRadio.NE_RADIO_FREQ.addNotify(sendStateTask, 1);
        EventRadio.NE_RADIO_BAND.addNotify(sendStateTask, 1);

        EventMain.NE_PLAY_TRACK.addNotify(sendStateTask, 1);
        EventMain.NE_APP_ID.addNotify(sendStateTask, 1);

        // timeSyncTask is handed to CanbusFactory's queue here rather than run directly.
        CanbusFactory.addToQueueJ(timeSyncTask);
    }

    /**
     * Reverses onInit item by item, removing the same Runnable objects that onInit added.
     */
    @Override
    public void onRelease() {
        settingsStore.removeTick();

        EventMain.NE_ACC_ON.removeNotify(delayedStartTask);
        // Cancelling here stops a countdown that an ACC-on event may still have running.
        CanbusKeys.cancel(countdownTask);

        EventRadio.NE_RADIO_FREQ.removeNotify(sendStateTask);
        EventRadio.NE_RADIO_BAND.removeNotify(sendStateTask);

        EventMain.NE_PLAY_TRACK.removeNotify(sendStateTask);
        EventMain.NE_APP_ID.removeNotify(sendStateTask);

        CanbusFactory.removeFromQueueJ(timeSyncTask);
    }

    /**
     * cmd 0 forwards two values in a 144 packet, the command countdownTask sends with 53 and 0.
     * cmd 1 forwards two values in a 198 packet. cmd 2 applies seven settings in applySettings'
     * parameter order. ivs needs at least 2 entries for cmd 0 or 1 and 7 for cmd 2, or an
     * ArrayIndexOutOfBoundsException is thrown. Other cmd values do nothing.
     */
    @Override
    public void cmd(int cmd, int[] ivs, float[] fvs, String[] svs) {
        switch (cmd) {
            case 0:
                ToolkitDev.writeMcu(new int[]{227, 144, 2, ivs[0], ivs[1]});
                break;
            case 1:
                ToolkitDev.writeMcu(new int[]{227, 198, 2, ivs[0], ivs[1]});
                break;
            case 2:
                applySettings(ivs[0], ivs[1], ivs[2], ivs[3], ivs[4], ivs[5], ivs[6]);
                break;
            default:
                break;
        }
    }

    /**
     * Only ids 0 to 149 are answered, using the matching DataCanbus.DATA entry; other ids are
     * ignored.
     */
    @Override
    public void register(IModuleCallback request, int id, int extra) {
        if (id >= 0 && id < 150) {
            ModuleCallbackList.update(request, id, DataCanbus.DATA[id]);
        }
    }

    /**
     * Returns null for every id.
     */
    @Override
    public ModuleObject get(int id, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    /**
     * The command byte is data[offset], and field reads start at offset+2. Each case first checks
     * with hasBytes that its highest index read is inside both the frame length and the array. A
     * frame too short for its case is skipped with no output.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        if (!hasBytes(data, offset, length, 1)) {
            return;
        }
        // The byte is sign-extended, but every handled command is below 128, so the cases match
        // their positive values.
        int cmd = data[offset];

        switch (cmd) {
            case 32:
                if (!hasBytes(data, offset, length, 4)) {
                    break;
                }
                byte keyCode = data[offset + 2];
                byte keyState = data[offset + 3];
                // Masked to 0–255 so codes above 127 do not turn negative before the table lookup.
                lastCommand = keyCode & 255;

                // i stays at the matching entry, or at the table length when there is none
                int i;
                for (i = 0; i < this.commandTable.length; ++i) {
                    int lastCmd = this.lastCommand;
                    if (lastCmd == this.commandTable[i][0]) {
                        if (lastCmd != 0) {
                            this.lastIndex = i;
                        }
                        break;
                    }
                }

                // Codes 20 to 23 call sendKey(code, 0) keyState times and then sendKey(code, 1)
                // once. For example, code 20 with keyState 3 gives three sendKey(7, 0) calls and
                // one sendKey(7, 1). These loops reuse i, so the table index is not used after
                // them.
                switch (this.lastCommand) {
                    case 20: {
                        for (i = 0; i < (keyState & 255); ++i) {
                            CanbusKeys.sendKey(7, 0);
                        }
                        CanbusKeys.sendKey(7, 1);
                        break;
                    }
                    case 21: {
                        for (i = 0; i < (keyState & 255); ++i) {
                            CanbusKeys.sendKey(8, 0);
                        }
                        CanbusKeys.sendKey(8, 1);
                        break;
                    }
                    case 22: {
                        for (i = 0; i < (keyState & 255); ++i) {
                            CanbusKeys.sendKey(31, 0);
                        }
                        CanbusKeys.sendKey(31, 1);
                        break;
                    }
                    case 23: {
                        for (i = 0; i < (keyState & 255); ++i) {
                            CanbusKeys.sendKey(30, 0);
                        }
                        CanbusKeys.sendKey(30, 1);
                        break;
                    }
                    // keyState 1 sends this frame's mapped key with 0, and only if the lookup
                    // matched; an unlisted code such as 5 sends nothing. keyState 0 sends the key
                    // recorded in lastIndex with 1, which may come from this frame or an earlier
                    // one, then clears lastIndex. Any other keyState sends nothing.
                    default: {
                        if ((keyState & 255) == 1) {
                            if (i < this.commandTable.length) {
                                CanbusKeys.sendKey(this.commandTable[i][1], 0);
                            }
                        } else if ((keyState & 255) == 0) {
                            // The 255 check keeps a release from firing when no matched key is
                            // pending.
                            int idx = this.lastIndex;
                            if (idx < this.commandTable.length && idx != 255) {
                                CanbusKeys.sendKey(this.commandTable[idx][1], 1);
                            }
                            this.lastIndex = 255;
                        }
                        break;
                    }
                }
                break;

        // Four bytes, from offset+2 to offset+5, are each passed through encodeSleepMode and sent
        // to radarRl, radarRml, radarRmr and radarRr, but only while CanBusState reports enabled.
        case 34: // 0x22
            if (!hasBytes(data, offset, length, 6)) {
                break;
            }
            if (CanBusState.isEnabled()) {
                // These locals shadow the static fanLevel and airFlow fields and leave them
                // unchanged.
                int fanLevel = data[offset + 2] & 255;
                HandlerMain.radarRl(CommandPackets.encodeSleepMode(fanLevel));

                int airFlow = data[offset + 3] & 255;
                HandlerMain.radarRml(CommandPackets.encodeSleepMode(airFlow));

                int rearLevel = data[offset + 4] & 255;
                HandlerMain.radarRmr(CommandPackets.encodeSleepMode(rearLevel));

                int recirc = data[offset + 5] & 255;
                HandlerMain.radarRr(CommandPackets.encodeSleepMode(recirc));
            }
            break;
        // Four bytes are compared with the values kept in CommandPackets from the previous frame,
        // then stored and forwarded through encodeSleepMode to the four front radar handlers.
        case 35: // 0x23
            if (!hasBytes(data, offset, length, 6)) {
                break;
            }
            if (CanBusState.isEnabled()) {
                int byte4 = data[offset + 2] & 255;
                int byte5 = data[offset + 3] & 255;
                int byte6 = data[offset + 4] & 255;
                int byte7 = data[offset + 5] & 255;


                // All four bytes at zero call radar(0). Otherwise radar(1) is called, radarnum is
                // set to 4 and CommandPackets.countdownTask is scheduled. That happens only when
                // some value differs from the last frame and sHostBackcar is 0. For example,
                // 0,0,0,0 followed by 0,3,0,0 triggers it, but a repeat of 0,3,0,0 does not.
                if (byte4 == 0 && byte5 == 0 && byte6 == 0 && byte7 == 0) {
                    HandlerMain.radar(0);
                } else if (!(CommandPackets.RadarFl == byte4
                             && CommandPackets.RadarFml == byte5
                             && CommandPackets.RadarFmr == byte6
                             && CommandPackets.RadarFr == byte7)
                            && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    CommandPackets.radarnum = 4;
                    CanbusKeys.schedule(CommandPackets.countdownTask);
                }

                // Storing must come after the comparison; done earlier, the values would always
                // equal the new frame and radar(1) would never fire.
                CommandPackets.RadarFl = byte4;
                CommandPackets.RadarFml = byte5;
                CommandPackets.RadarFmr = byte6;
                CommandPackets.RadarFr = byte7;

                HandlerMain.radarFl(CommandPackets.encodeSleepMode(data[offset + 2] & 255));
                HandlerMain.radarFml(CommandPackets.encodeSleepMode(data[offset + 3] & 255));
                HandlerMain.radarFmr(CommandPackets.encodeSleepMode(data[offset + 4] & 255));
                HandlerMain.radarFr(CommandPackets.encodeSleepMode(data[offset + 5] & 255));
            }
            break;
            // Bits 6 and 7 of offset+2 go to params 1 and 2, swapped when reverseFlag is not 0.
            // With byte 0x40, params 1 and 2 get 1 and 0, or 0 and 1 when swapped. The `& 1` mask
            // drops sign-extension bits, so bit 7 reads correctly for negative bytes.
            case 36: // 0x24
                if (!hasBytes(data, offset, length, 3)) {
                    break;
                }
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, data[offset + 2] >> 6 & 1);
                    CanbusFactory.sendParam(2, data[offset + 2] >> 7 & 1);
                } else {
                    CanbusFactory.sendParam(1, data[offset + 2] >> 7 & 1);
                    CanbusFactory.sendParam(2, data[offset + 2] >> 6 & 1);
                }
                CanbusFactory.sendParam(4, data[offset + 2] >> 5 & 1);
                CanbusFactory.sendParam(3, data[offset + 2] >> 4 & 1);
                CanbusFactory.sendParam(5, data[offset + 2] >> 3 & 1);
                break;


            // The two unsigned bytes are passed as separate values; sendSteerAngleSigned16
            // combines them.
            case 41: // 0x29
                if (!hasBytes(data, offset, length, 4)) {
                    break;
                }
                int v1 = data[offset + 2] & 0xFF;
                int v2 = data[offset + 3] & 0xFF;
                CanbusFactory.sendSteerAngleSigned16(v1, v2, true, 1024);
                break;
            // Passing max(2, length) as the count makes hasBytes require length of at least 2 and
            // offset+length inside the array, so the substring below cannot run past either bound.
            case 48: // 0x30
                if (!hasBytes(data, offset, length, Math.max(2, length))) {
                    break;
                }
                // Decodes bytes from offset+2 up to offset+length with the platform default
                // charset.
                String s = new String(data, offset + 2, length - 2);
                CanbusFactory.setDisplayName(s);
                break;
            // Param 126 is a big-endian 16-bit value from offset+4 and offset+5, and param 127 is
            // a 24-bit value from offset+9 to offset+11. Params 128 to 131 are bit fields of
            // offset+12 and offset+13.
            case 53: // 0x35
                if (!hasBytes(data, offset, length, 14)) {
                    break;
                }
                // Each shifted byte is sign-extended, and the masks strip the extra bits; bytes
                // 0x01 and 0x2C give 300.
                CanbusFactory.sendParam(126, data[offset + 4] << 8 & 0xFF00 | data[offset + 5] & 0xFF);
                CanbusFactory.sendParam(127, data[offset + 9] << 16 & 0xFF0000 | data[offset + 10] << 8 & 0xFF00 | data[offset + 11] & 0xFF);
                CanbusFactory.sendParamArray(128, new int[]{data[offset + 12] >> 7 & 1});
                CanbusFactory.sendParam(129, data[offset + 12] >> 6 & 1);
                CanbusFactory.sendParam(130, data[offset + 12] >> 0 & 0xf);
                CanbusFactory.sendParam(131, data[offset + 13] >> 0 & 0xf);
                // A raw value of 25 gives 850 normally. When bit 7 of offset+12 is set it gives
                // 0x10000000 | 1050, the factor 18 replacing 10.
                int tempRaw = data[offset + 8] & 0xFF;
                int tempVal = tempRaw * 10 + 600;
                if ((data[offset + 12] >> 7 & 1) == 1) {
                    tempVal = 0x10000000 | tempRaw * 18 + 600;
                }
                HandlerMain.tempOut(tempVal);
                break;
            // The five bytes go to params 99, 98, 101, 100 and 102 in that order, not in sequence.
            case 54: // 0x36
                if (!hasBytes(data, offset, length, 7)) {
                    break;
                }
                CanbusFactory.sendParam(99, data[offset + 2] & 255);
                CanbusFactory.sendParam(98, data[offset + 3] & 255);
                CanbusFactory.sendParam(101, data[offset + 4] & 255);
                CanbusFactory.sendParam(100, data[offset + 5] & 255);
                CanbusFactory.sendParam(102, data[offset + 6] & 255);
                break;
            case 55: // 0x37
                if (!hasBytes(data, offset, length, 3)) {
                    break;
                }
                CanbusFactory.sendParam(103, data[offset + 2] & 255);
                break;
            // Unpacks bit fields of offset+2 to offset+9 into params 104 to 125 and 132 to 142.
            // The first field of bytes +2, +4, +5, +6, +8 and +9 goes through sendParamArray as a
            // one-element array. For example, 0xA6 in offset+2 gives params 104 to 109 the values
            // 1, 0, 1, 0, 1, 2.
            case 56: // 0x38
                if (!hasBytes(data, offset, length, 10)) {
                    break;
                }
                CanbusFactory.sendParamArray(104, new int[]{data[offset + 2] >> 7 & 1});
                CanbusFactory.sendParam(105, data[offset + 2] >> 6 & 1);
                CanbusFactory.sendParam(106, data[offset + 2] >> 5 & 1);
                CanbusFactory.sendParam(107, data[offset + 2] >> 4 & 1);
                CanbusFactory.sendParam(108, data[offset + 2] >> 2 & 3);
                CanbusFactory.sendParam(109, data[offset + 2] >> 0 & 3);
                CanbusFactory.sendParam(110, data[offset + 3] >> 0 & 255);
                CanbusFactory.sendParamArray(111, new int[]{data[offset + 4] >> 7 & 1});
                CanbusFactory.sendParam(112, data[offset + 4] >> 6 & 1);
                CanbusFactory.sendParam(113, data[offset + 4] >> 5 & 1);
                CanbusFactory.sendParam(114, data[offset + 4] >> 4 & 1);
                CanbusFactory.sendParam(115, data[offset + 4] >> 3 & 1);
                CanbusFactory.sendParam(116, data[offset + 4] >> 2 & 1);
                CanbusFactory.sendParam(117, data[offset + 4] >> 0 & 3);
                CanbusFactory.sendParamArray(118, new int[]{data[offset + 5] >> 5 & 7});
                CanbusFactory.sendParam(119, data[offset + 5] >> 3 & 3);
                CanbusFactory.sendParam(120, data[offset + 5] >> 0 & 7);
                CanbusFactory.sendParamArray(121, new int[]{data[offset + 6] >> 6 & 3});
                CanbusFactory.sendParam(122, data[offset + 6] >> 4 & 3);
                CanbusFactory.sendParam(123, data[offset + 6] >> 3 & 1);
                CanbusFactory.sendParam(124, data[offset + 6] >> 2 & 1);
                CanbusFactory.sendParam(125, data[offset + 7] & 255);
                CanbusFactory.sendParamArray(132, new int[]{data[offset + 8] >> 7 & 1});
                CanbusFactory.sendParam(133, data[offset + 8] >> 6 & 1);
                CanbusFactory.sendParam(134, data[offset + 8] >> 5 & 1);
                CanbusFactory.sendParam(135, data[offset + 8] >> 4 & 1);
                CanbusFactory.sendParam(136, data[offset + 8] >> 3 & 1);
                CanbusFactory.sendParam(137, data[offset + 8] >> 2 & 1);
                CanbusFactory.sendParam(138, data[offset + 8] >> 1 & 1);
                CanbusFactory.sendParam(139, data[offset + 8] >> 0 & 1);
                CanbusFactory.sendParamArray(140, new int[]{data[offset + 9] >> 7 & 1});
                CanbusFactory.sendParam(141, data[offset + 9] >> 6 & 1);
                CanbusFactory.sendParam(142, data[offset + 9] >> 5 & 1);
                break;
            // Unpacks bit fields of offset+2, +3, +6, +7 and +8 and two temperature bytes at
            // offset+4 and offset+5 into CanbusFactory params. The param ids are not in bit order.
            case 39: // 0x27
                if (!hasBytes(data, offset, length, 9)) {
                    break;
                }
                CanbusFactory.sendParamArray(10, new int[]{data[offset + 2] >> 7 & 1});
                CanbusFactory.sendParam(11, data[offset + 2] >> 6 & 1);
                CanbusFactory.sendParam(12, data[offset + 2] >> 5 & 1);
                CanbusFactory.sendParam(36, data[offset + 2] >> 3 & 3);
                CanbusFactory.sendParam(62, data[offset + 2] >> 2 & 1);
                CanbusFactory.sendParam(65, data[offset + 2] >> 1 & 1);
                CanbusFactory.sendParam(16, data[offset + 2] >> 0 & 1);
                CanbusFactory.sendParamArray(18, new int[]{data[offset + 3] >> 7 & 1});
                CanbusFactory.sendParam(19, data[offset + 3] >> 6 & 1);
                CanbusFactory.sendParam(20, data[offset + 3] >> 5 & 1);
                CanbusFactory.sendParam(49, data[offset + 3] >> 4 & 1);
                CanbusFactory.sendParam(22, data[offset + 3] >> 3 & 1);
                CanbusFactory.sendParam(23, data[offset + 3] >> 2 & 1);
                CanbusFactory.sendParam(24, data[offset + 3] >> 1 & 1);
                CanbusFactory.sendParam(50, data[offset + 3] >> 0 & 1);
                int temp1 = data[offset + 4] & 255;
                int temp2 = data[offset + 5] & 255;
                // A boolean system property, false when unset, swaps which byte feeds param 27 and
                // which feeds param 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    temp1 = data[offset + 5] & 255;
                    temp2 = data[offset + 4] & 255;
                }
                // 0 maps to -2, 255 maps to -3, and anything outside 30–64 maps to -1; other
                // values pass through. So 44 stays 44 and 20 becomes -1.
                CanbusFactory.sendParam(27, temp1 != 0 ? (temp1 == 255 ? -3 : (temp1 < 30 || temp1 > 64 ? -1 : temp1)) : -2);
                CanbusFactory.sendParam(28, temp2 != 0 ? (temp2 == 255 ? -3 : (temp2 < 30 || temp2 > 64 ? -1 : temp2)) : -2);
                CanbusFactory.sendParamArray(66, new int[]{data[offset + 6] >> 7 & 1});
                CanbusFactory.sendParam(37, data[offset + 6] >> 0 & 1);
                CanbusFactory.sendParamArray(29, new int[]{data[offset + 7] >> 4 & 15});
                CanbusFactory.sendParam(30, data[offset + 7] >> 0 & 15);
                CanbusFactory.sendParam(21, data[offset + 8] & 255);
                break;
            default:
                break;
        }
    }

    /**
     * Checks for a non-null array, a non-negative offset, count not beyond length, and
     * offset+count within the array. The last test is written as a subtraction so a large offset
     * cannot overflow. With an array of 10 and offset 4, a count of 6 passes and 7 fails.
     */
    private static boolean hasBytes(byte[] data, int offset, int length, int count) {
        return data != null && offset >= 0 && count <= length
                && offset <= data.length - count;
    }

    /**
     * Stores all seven values in the static fields and sends them as one 199 packet. Each is then
     * published as a param from 143 to 149 and saved only when it differs from the stored value.
     * The defaults there match countdownTask's reads, so a value equal to the default with no
     * entry stored is not written.
     */
    public final void applySettings(int newInputMode, int newTempUnit, int newSoundMode, int newDisplayMode,
                               int newFanLevel, int newAirFlow, int newAutoMode) {
        inputMode = newInputMode;
        soundMode = newSoundMode;
        displayMode = newDisplayMode;
        tempUnit = newTempUnit;
        fanLevel = newFanLevel;
        airFlow = newAirFlow;
        autoMode = newAutoMode;

        // Send the settings block to the MCU
        int[] payload = new int[]{227, 199, 7, newInputMode, newTempUnit, newSoundMode, newDisplayMode,
                newFanLevel, newAirFlow, newAutoMode & 15};
        // Only the packet masks autoMode to its low 4 bits; 0x1F goes out as 15, while the field
        // and param 149 keep 31.
        ToolkitDev.writeMcu(payload);
        // Params 147, 146, 143, 144, 145, 148 and 149 carry temp unit, sound, display, fan, air
        // flow, input and auto mode respectively.
        CanbusFactory.sendParam(147, tempUnit);
        // The read uses the same key and default as countdownTask, so the value restored on ACC-on
        // is exactly what is compared here.
        if (settingsStore.get(7, 9) != tempUnit) {
            settingsStore.putDelay(7, tempUnit);
        }

        CanbusFactory.sendParam(146, soundMode);
        if (settingsStore.get(6, 9) != soundMode) {
            settingsStore.putDelay(6, soundMode);
        }

        CanbusFactory.sendParam(143, displayMode);
        if (settingsStore.get(3, 9) != displayMode) {
            settingsStore.putDelay(3, displayMode);
        }

        CanbusFactory.sendParam(144, fanLevel);
        if (settingsStore.get(4, 9) != fanLevel) {
            settingsStore.putDelay(4, fanLevel);
        }

        CanbusFactory.sendParam(145, airFlow);
        if (settingsStore.get(5, 9) != airFlow) {
            settingsStore.putDelay(5, airFlow);
        }

        CanbusFactory.sendParam(148, inputMode);
        if (settingsStore.get(1, 10) != inputMode) {
            settingsStore.putDelay(1, inputMode);
        }

        CanbusFactory.sendParam(149, autoMode);
        if (settingsStore.get(8, 0) != autoMode) {
            settingsStore.putDelay(8, autoMode);
        }
    }
}
