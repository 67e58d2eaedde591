/*
 * Bridges the head unit and the MCU in both directions. Outbound, each Runnable reads shared
 * static state from DataMain, DataRadio, DataBt or DataDvd, and writes a frame or a parameter
 * whenever its notifier or queue fires it; cmd forwards numbered UI commands as raw frames.
 * Inbound, parseFrame dispatches on the first byte and publishes the decoded fields as numbered
 * parameters, key events, radar values or app jumps, while register replays cached DATA values to
 * a new callback. Little state survives between calls: tableIndex links a key press to its
 * release, lastDirection suppresses repeated headings, countdown drives the ACC ticks and ackCount
 * cycles parameter 149.
 */
package app.canbus;

import module.radio.EventRadio;
import module.radio.DataRadio;
import module.canbus.DataCanbus;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import module.radio.HandlerRadio;
import app.bluetooth.BtNotifiers;
import module.bt.DataBt;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ObjApp;
import module.dvd.DataDvd;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.JumpPage;
import util.ModuleCallbackList;
import util.EventUtil;
import util.Utils;
import util.log.LogType;

/**
 * Nissan CAN bus module. Outgoing frames go through ToolkitDev.writeMcu, starting with
 * 227 (written as -29 in sendPhoneNumber, the same low byte). parseFrame turns incoming frames
 * into parameter ids, key events and climate values. Everything that onInit registers must be
 * removed again in onRelease, or it keeps firing after release.
 */
public class NissanCanbus extends BaseModule {
    /**
     * Holds the last key code read from a type-32 frame. parseFrame reads it back within the same
     * call to single out key 20.
     */
    public int CanKey = 0;
    // pairs of (steering wheel key code, local key event)
    public int[][] KeyCanKeyTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{5, 29}, new int[]{6, 12}, new int[]{7, 2}, new int[]{8, 13}, new int[]{9, 18}, new int[]{10, 26}, new int[]{17, 31}, new int[]{18, 30}, new int[]{19, 1}, new int[]{20, -1}, new int[]{21, 5}, new int[]{22, 29}, new int[]{135, 0}};
    // index of the pressed key in KeyCanKeyTable, 255 once released
    public int tableIndex = 255;
    /**
     * Registered on NE_GPS_ALTITUDE in onInit. It republishes DataMain.sGpsHB unchanged as
     * parameter 144's neighbour, id 143.
     */
    public Runnable pushSetting143 = new Runnable() {
        @Override
        public void run() {
            CanbusUtil.sendParam(143, DataMain.sGpsHB);
        }
    };
    /**
     * Registered on NE_GPS_LONGITUDE. The longitude is scaled by 10000 and truncated toward zero,
     * so 12.34567 becomes 123456 and is sent as parameter 144.
     */
    public Runnable pushMasterVolume = new Runnable() {
        @Override
        public void run() {
            CanbusUtil.sendParam(144, (int) (DataMain.sGpsLongitude * 10000.0));
        }
    };
    /**
     * Registered on NE_GPS_LATITUDE. It uses the same scaling as the longitude, so 48.85661
     * becomes 488566 and is sent as parameter 145.
     */
    public Runnable pushBassLevel = new Runnable() {
        @Override
        public void run() {
            CanbusUtil.sendParam(145, (int) (DataMain.sGpsLatitude * 10000.0));
        }
    };
    /**
     * Registered on both the number notifier and the phone-state notifier, so a change to either
     * one resends the pair of state and number.
     */
    public Runnable pushPhoneNumber = new Runnable() {
        @Override
        public void run() {
            // Phone state 3 stays 3, 4 becomes 1 and 5 becomes 2. Every other state, including an
            // idle one, is sent as 0.
            int state = 0;
            switch (DataBt.sPhoneState) {
                case 3:
                    state = 3;
                    break;
                case 4:
                    state = 1;
                    break;
                case 5:
                    state = 2;
                    break;
            }
            NissanCanbus.this.sendPhoneNumber(state, DataBt.sPhoneNumber);
            // Logs the raw number, including null, after the frame has been written.
            ObjApp.getMsgView().log(LogType.CANBUS, "Nissan  DataBt.sPhoneNumber  ===== " + DataBt.sPhoneNumber);
        }
    };
    /**
     * Fired by RDS updates. It uses the same class byte 112 as pushTrackArtist.
     */
    public Runnable pushTitle = new Runnable() {
        @Override
        public void run() {
            // A null PS text is replaced here with dashes, so sendText's own null fallback is
            // never reached from this path.
            if (DataRadio.sPsText == null) {
                NissanCanbus.this.sendText((byte) 112, "----");
            } else {
                NissanCanbus.this.sendText((byte) 112, DataRadio.sPsText);
            }
        }
    };
    /**
     * Fired on NE_ARM_RESAT_ON. A null title falls through to the placeholder chosen in sendText.
     */
    public Runnable pushTrackTitle = new Runnable() {
        @Override
        public void run() {
            NissanCanbus.this.sendText((byte) 113, DataMain.sId3Title);
        }
    };
    /**
     * Fired on NE_MCU_ON. It sends the artist under class 112, the same class that pushTitle uses.
     */
    public Runnable pushTrackArtist = new Runnable() {
        @Override
        public void run() {
            NissanCanbus.this.sendText((byte) 112, DataMain.sId3Artist);
        }
    };
    /**
     * Copy of DataMain.sGpsAngle, taken at the start of each updateHeading run.
     */
    public float heading = 0.0f;
    /**
     * Starts at 255, outside the sector range 0..23, so the first computed sector always counts as
     * a change and is sent.
     */
    public int lastDirection = 255;
    /**
     * Current heading sector, 0..23, computed by updateHeading.
     */
    public int direction = 255;
    // maps the compass heading to one of 24 sectors and sends it when it changes
    public Runnable updateHeading = new Runnable() {
        @Override
        public void run() {
            NissanCanbus.this.heading = DataMain.sGpsAngle;
            // Each sector spans 15 degrees centred on a multiple of 15, so sector n covers roughly
            // n*15 ± 7.5 degrees. Sector 0 wraps around north, from 352.5 to 7.5. For example, 100
            // degrees is above 97.5 and below 112.5, which gives 7.
            if ((NissanCanbus.this.heading <= 7.5d && NissanCanbus.this.heading >= 0.0f) || (NissanCanbus.this.heading >= 352.5d && NissanCanbus.this.heading <= 360.0f)) {
                NissanCanbus.this.direction = 0;
            } else if (NissanCanbus.this.heading > 7.5d && NissanCanbus.this.heading < 22.5d) {
                NissanCanbus.this.direction = 1;
            } else if (NissanCanbus.this.heading >= 22.5d && NissanCanbus.this.heading <= 37.5d) {
                NissanCanbus.this.direction = 2;
            } else if (NissanCanbus.this.heading > 37.5d && NissanCanbus.this.heading < 52.5d) {
                NissanCanbus.this.direction = 3;
            } else if (NissanCanbus.this.heading >= 52.5d && NissanCanbus.this.heading <= 67.5d) {
                NissanCanbus.this.direction = 4;
            } else if (NissanCanbus.this.heading > 67.5d && NissanCanbus.this.heading < 82.5d) {
                NissanCanbus.this.direction = 5;
            } else if (NissanCanbus.this.heading >= 82.5d && NissanCanbus.this.heading <= 97.5d) {
                NissanCanbus.this.direction = 6;
            } else if (NissanCanbus.this.heading > 97.5d && NissanCanbus.this.heading < 112.5d) {
                NissanCanbus.this.direction = 7;
            } else if (NissanCanbus.this.heading > 112.5d && NissanCanbus.this.heading < 127.5d) {
                NissanCanbus.this.direction = 8;
            } else if (NissanCanbus.this.heading > 127.5d && NissanCanbus.this.heading < 142.5d) {
                NissanCanbus.this.direction = 9;
            } else if (NissanCanbus.this.heading > 142.5d && NissanCanbus.this.heading < 157.5d) {
                NissanCanbus.this.direction = 10;
            } else if (NissanCanbus.this.heading > 157.5d && NissanCanbus.this.heading < 172.5d) {
                NissanCanbus.this.direction = 11;
            } else if (NissanCanbus.this.heading > 172.5d && NissanCanbus.this.heading < 187.5d) {
                NissanCanbus.this.direction = 12;
            } else if (NissanCanbus.this.heading > 187.5d && NissanCanbus.this.heading < 202.5d) {
                NissanCanbus.this.direction = 13;
            } else if (NissanCanbus.this.heading > 202.5d && NissanCanbus.this.heading < 217.5d) {
                NissanCanbus.this.direction = 14;
            } else if (NissanCanbus.this.heading > 217.5d && NissanCanbus.this.heading < 232.5d) {
                NissanCanbus.this.direction = 15;
            } else if (NissanCanbus.this.heading > 232.5d && NissanCanbus.this.heading < 247.5d) {
                NissanCanbus.this.direction = 16;
            } else if (NissanCanbus.this.heading > 247.5d && NissanCanbus.this.heading < 262.5d) {
                NissanCanbus.this.direction = 17;
            } else if (NissanCanbus.this.heading > 262.5d && NissanCanbus.this.heading < 277.5d) {
                NissanCanbus.this.direction = 18;
            } else if (NissanCanbus.this.heading > 277.5d && NissanCanbus.this.heading < 292.5d) {
                NissanCanbus.this.direction = 19;
            } else if (NissanCanbus.this.heading > 292.5d && NissanCanbus.this.heading < 307.5d) {
                NissanCanbus.this.direction = 20;
            } else if (NissanCanbus.this.heading > 307.5d && NissanCanbus.this.heading < 322.5d) {
                NissanCanbus.this.direction = 21;
            } else if (NissanCanbus.this.heading > 322.5d && NissanCanbus.this.heading < 337.5d) {
                NissanCanbus.this.direction = 22;
            } else if (NissanCanbus.this.heading > 337.5d && NissanCanbus.this.heading < 352.5d) {
                NissanCanbus.this.direction = 23;
            } else {
                // Any angle that no branch matches, such as one above 360 or below 0, is reported
                // as sector 0.
                NissanCanbus.this.direction = 0;
            }
            // Writes only when the sector changes. With 3 then 5 degrees, both sector 0, the
            // second run sends nothing; at 8 degrees the sector becomes 1 and the frame is sent.
            // The raw angle in parameter 146 is refreshed only on these changes too.
            if (NissanCanbus.this.direction != NissanCanbus.this.lastDirection) {
                ToolkitDev.writeMcu(227, 145, 1, NissanCanbus.this.direction);
                CanbusUtil.sendParam(146, DataMain.sGpsAngle);
                NissanCanbus.this.lastDirection = NissanCanbus.this.direction;
            }
        }
    };
    /**
     * Put on the CanbusUtil queue in onInit. Each run sends the current local time, then an extra
     * frame chosen by sCanbusId_H.
     */
    public Runnable updateClock = new Runnable() {
        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            boolean is24Hour = DateFormat.is24HourFormat(App.getInstance());
            // In 12-hour mode only hours above 12 are folded, so 13 becomes 1, 12 stays 12, and
            // midnight stays 0.
            if (!is24Hour && t.hour > 12) {
                t.hour -= 12;
            }
            // The payload holds the minute before the hour, then a 1/0 flag for 24-hour mode, then
            // a zero byte.
            ToolkitDev.writeMcu(227, -56, 4, t.minute, t.hour, is24Hour ? 1 : 0, 0);
            // Only the five listed sCanbusId_H values send a second frame, each with its own last
            // byte. Any other id sends only the time frame.
            switch (DataCanbus.sCanbusId_H) {
                case 179:
                    ToolkitDev.writeMcu(227, 226, 2, 0, 0);
                    return;
                case 180:
                    ToolkitDev.writeMcu(227, 226, 2, 0, 1);
                    return;
                case 181:
                    ToolkitDev.writeMcu(227, 226, 2, 0, 2);
                    return;
                case 182:
                    ToolkitDev.writeMcu(227, 226, 2, 0, 16);
                    return;
                case 212:
                    ToolkitDev.writeMcu(227, 226, 2, 0, 32);
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * Queued and also tied to radio band, frequency and app-id changes in onInit, so the status
     * frame is rebuilt from either path.
     */
    public Runnable updateStatus = new Runnable() {
        @Override
        public void run() {
            NissanCanbus.this.sendStatusPacket();
        }
    };
    /**
     * Remaining ticks of the ACC countdown. It is reset to 5 both when it starts and when it ends.
     */
    public int countdown = 0;
    /**
     * Fired on ACC on. It puts tickCountdown on the CanbusKeys queue and arms the counter at 5.
     */
    public Runnable startCountdown = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.addToQueue(NissanCanbus.this.tickCountdown);
            NissanCanbus.this.countdown = 5;
        }
    };
    public Runnable tickCountdown = new Runnable() {
        @Override
        public void run() {
            // This is a pre-decrement. Starting from 5, the ticks see 4, 3, 2 and 1 and write the
            // ACC state four times. The fifth tick reaches 0, takes itself off the queue and
            // restores 5 for the next ACC on.
            if (--NissanCanbus.this.countdown > 0) {
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                return;
            }
            CanbusKeys.removeFromQueue(NissanCanbus.this.tickCountdown);
            NissanCanbus.this.countdown = 5;
        }
    };
    /**
     * Counts type-2 acknowledgements sent through cmd 10. Parameter 149 therefore cycles through
     * 1, 2, 3, after which the count returns to 0.
     */
    public int ackCount = 0;

    /**
     * No query is answered; the result is always null.
     */
    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    /**
     * Each notifier and queue entry added here has a matching removal in onRelease. The settings
     * are filled after all registrations.
     */
    @Override
    public void onInit() {
        EventMain.NE_ACC_ON.addNotify(this.startCountdown, 1);
        // updateStatus is both queued and tied to three notifiers, so the status frame follows
        // band, frequency and source changes without waiting for the queue.
        CanbusUtil.addToQueueJ(this.updateStatus);
        EventRadio.NE_RADIO_BAND.addNotify(this.updateStatus, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(this.updateStatus, 1);
        EventMain.NE_APP_ID.addNotify(this.updateStatus, 1);
        CanbusUtil.addToQueueJ(this.updateClock);
        EventUtil.NE_GPS_ANGLE.addNotify(this.updateHeading, 1);
        EventMain.NE_MCU_ON.addNotify(this.pushTrackArtist, 1);
        EventMain.NE_ARM_RESAT_ON.addNotify(this.pushTrackTitle, 1);
        EventRadio.NE_RADIO_RDS.addNotify(this.pushTitle, 1);
        // The same Runnable is registered twice, so a new number and a new call state both resend
        // the phone frame.
        BtNotifiers.numberNotifier.addNotify(this.pushPhoneNumber, 1);
        BtNotifiers.phoneStateNotifier.addNotify(this.pushPhoneNumber, 1);
        EventUtil.NE_GPS_ALTITUDE.addNotify(this.pushSetting143, 1);
        EventUtil.NE_GPS_LONGITUDE.addNotify(this.pushMasterVolume, 1);
        EventUtil.NE_GPS_LATITUDE.addNotify(this.pushBassLevel, 1);
        ModuleConfig config = this.settings;
        config.packageNames = new String[]{"com.valdetra.canbus"};
        config.type = 1;
        config.layout = 1;
        config.group = 1;
        config.priority = 0;
        config.delay = 0;
    }

    /**
     * Each command copies the caller's ints directly into a frame. ints must hold at least two
     * values, or five for command 4, otherwise the indexing throws.
     */
    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {
        switch (what) {
            case 0:
                ToolkitDev.writeMcu(227, 131, 2, ints[0], ints[1]);
                return;
            case 1:
                ToolkitDev.writeMcu(227, 223, 2, ints[0], ints[1]);
                return;
            case 2:
                ToolkitDev.writeMcu(227, 222, 2, ints[0], ints[1]);
                return;
            case 3:
                ToolkitDev.writeMcu(227, 221, 2, ints[0], ints[1]);
                return;
            case 4:
                ToolkitDev.writeMcu(227, 225, 5, ints[0], ints[1], ints[2], ints[3], ints[4]);
                return;
            default:
                // Commands 5 to 9 and anything above 10 are silently ignored.
                switch (what) {
                    case 10:
                        ToolkitDev.writeMcu(227, -35, 2, ints[0], ints[1]);
                        // Only type 2 moves the acknowledgement counter. For example, starting
                        // from 0, three such commands publish 1, 2 and 3, and the third resets the
                        // counter to 0.
                        if (ints[0] == 2) {
                            CanbusUtil.sendParam(149, ++this.ackCount);
                            if (this.ackCount > 2) {
                                this.ackCount = 0;
                                return;
                            }
                            return;
                        }
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * b[offset] selects the frame type, and the payload is read from offset + 2 onward; the byte
     * at offset + 1 is not read. Only type 48 uses len, so the caller must supply enough bytes for
     * every fixed-size case.
     */
    @Override
    public void parseFrame(byte[] b, int offset, int len) {
        switch (b[offset]) {
            // Nine payload bytes go out as parameters 111..119 without masking. Each byte is
            // sign-extended, so 0xF0 is published as -16.
            case -109:
                CanbusUtil.sendParam(111, b[offset + 2]);
                CanbusUtil.sendParam(112, b[offset + 3]);
                CanbusUtil.sendParam(113, b[offset + 4]);
                CanbusUtil.sendParam(114, b[offset + 5]);
                CanbusUtil.sendParam(115, b[offset + 6]);
                CanbusUtil.sendParam(116, b[offset + 7]);
                CanbusUtil.sendParam(117, b[offset + 8]);
                CanbusUtil.sendParam(118, b[offset + 9]);
                CanbusUtil.sendParam(119, b[offset + 10]);
                return;
            // Bit fields are extracted by shifting, then masking, which strips the sign extension.
            // For byte 3 = 0xB5 (1011 0101): bit 7 gives 1 for 130, bits 6..5 give 1 for 131, bit
            // 4 gives 1 for 132, and the low nibble gives 5 for 133.
            case -107:
                CanbusUtil.sendParamValues(127, new int[]{(b[offset + 2] >> 7) & 1});
                CanbusUtil.sendParam(128, (b[offset + 2] >> 6) & 1);
                CanbusUtil.sendParam(129, (b[offset + 2] >> 5) & 1);
                CanbusUtil.sendParamValues(130, new int[]{(b[offset + 3] >> 7) & 1});
                CanbusUtil.sendParam(131, (b[offset + 3] >> 5) & 3);
                CanbusUtil.sendParam(132, (b[offset + 3] >> 4) & 1);
                CanbusUtil.sendParam(133, (b[offset + 3] >> 0) & 15);
                CanbusUtil.sendParamValues(134, new int[]{(b[offset + 4] >> 7) & 1});
                CanbusUtil.sendParam(135, (b[offset + 4] >> 6) & 1);
                CanbusUtil.sendParam(136, (b[offset + 4] >> 4) & 1);
                CanbusUtil.sendParam(137, (b[offset + 4] >> 3) & 1);
                CanbusUtil.sendParam(141, (b[offset + 4] >> 2) & 1);
                CanbusUtil.sendParam(142, (b[offset + 4] >> 1) & 1);
                CanbusUtil.sendParam(150, (b[offset + 4] >> 0) & 1);
                CanbusUtil.sendParamValues(138, new int[]{(b[offset + 5] >> 4) & 15});
                CanbusUtil.sendParam(139, (b[offset + 5] >> 0) & 15);
                return;
            case 32:
                // Both values are masked to the range 0..255, so codes above 127, such as 135,
                // compare correctly against the table.
                int key = (b[offset + 2] & 255) + 0;
                int mux = (b[offset + 3] & 255) + 0;
                this.CanKey = key;
                // If no row matches, i ends at KeyCanKeyTable.length. The press branch below checks
                // that bound before indexing.
                int i = 0;
                while (true) {
                    if (i >= this.KeyCanKeyTable.length) {
                        break;
                    } else if (key != this.KeyCanKeyTable[i][0]) {
                        i++;
                    } else {
                        // No row in KeyCanKeyTable has key 0, so a key-0 frame never reaches this
                        // point. tableIndex then keeps the previously pressed row.
                        if (key != 0) {
                            this.tableIndex = i;
                        }
                        break;
                    }
                }
                // Key 20 maps to -1 in KeyCanKeyTable and never produces a key event. A press (mux 1)
                // brings the carlink package to the front if it is not already on top, and a
                // release is ignored.
                if (this.CanKey == 20) {
                    if (mux == 1) {
                        if (!JumpPage.isAppTop("com.valdetra.carlink")) {
                            JumpPage.activityByPackageName("com.valdetra.carlink");
                            return;
                        }
                        return;
                    }
                    return;
                }
                // Mux 1 is a press and sends the row's event with 0. Mux 0 is a release and sends
                // with 1. For example, key 3 pressed gives row 2 and event 4 with 0; the next
                // release sends event 4 with 1, whatever key that frame carries, and clears the
                // stored row.
                switch (mux) {
                    case 0:
                        // 255 marks that no press is pending. The table has 17 rows, so the length
                        // check alone would also reject it.
                        if (this.tableIndex < this.KeyCanKeyTable.length && this.tableIndex != 255) {
                            CanbusKeys.sendKeyEvent(this.KeyCanKeyTable[this.tableIndex][1], 1);
                        }
                        this.tableIndex = 255;
                        return;
                    case 1:
                        // The press uses the row found by this frame's own search, not tableIndex.
                        // An unknown key code leaves i at the table length and sends nothing.
                        if (i < this.KeyCanKeyTable.length) {
                            CanbusKeys.sendKeyEvent(this.KeyCanKeyTable[i][1], 0);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 33:
                int ax = 0;
                int dv = 0;
                int kl = 0;
                // Bits 7..5 encode three flags, published as parameters 18, 19 and 20. For
                // example, 0 clears all three, 2 sets the second and third, 5 sets only the first,
                // and 7 sets all of them.
                switch ((b[offset + 2] >> 5) & 7) {
                    case 1:
                        dv = 1;
                        break;
                    case 2:
                        dv = 1;
                        kl = 1;
                        break;
                    case 3:
                        kl = 1;
                        break;
                    case 4:
                        ax = 1;
                        kl = 1;
                        break;
                    case 5:
                        ax = 1;
                        break;
                    case 6:
                        ax = 1;
                        dv = 1;
                        break;
                    case 7:
                        ax = 1;
                        dv = 1;
                        kl = 1;
                        break;
                }
                CanbusUtil.sendParam(18, ax);
                CanbusUtil.sendParam(19, dv);
                CanbusUtil.sendParam(20, kl);
                CanbusUtil.sendParam(13, (b[offset + 2] >> 4) & 1);
                if (((b[offset + 2] >> 2) & 1) == 1) {
                    CanbusUtil.sendParam(12, 1);
                } else {
                    CanbusUtil.sendParam(12, 0);
                }
                CanbusUtil.sendParam(11, (b[offset + 2] >> 1) & 1);
                CanbusUtil.sendParam(10, (b[offset + 2] >> 0) & 1);
                // The high nibble of byte 3, 0..15, goes out through the list form. The lower four
                // bits are sent one by one.
                CanbusUtil.sendParamValues(21, new int[]{(b[offset + 3] >> 4) & 15});
                CanbusUtil.sendParam(53, (b[offset + 3] >> 3) & 1);
                CanbusUtil.sendParam(65, (b[offset + 3] >> 2) & 1);
                CanbusUtil.sendParam(16, (b[offset + 3] >> 1) & 1);
                CanbusUtil.sendParam(14, (b[offset + 3] >> 0) & 1);
                CanbusUtil.sendParamValues(37, new int[]{(b[offset + 4] >> 1) & 1});
                // Six bits, 7..2, form a reading. 0 becomes -1, 1..15 becomes -2, 49..63 becomes
                // -3, and 16..48 passes through unchanged. For example, 0x54 shifts to 21 and is
                // sent as 21, while 0xC4 masks to 49 and is sent as -3.
                int reading = (b[offset + 4] >> 2) & 63;
                if (reading == 0) {
                    CanbusUtil.sendParam(27, -1);
                } else if (reading <= 15) {
                    CanbusUtil.sendParam(27, -2);
                } else if (reading >= 49) {
                    CanbusUtil.sendParam(27, -3);
                } else {
                    CanbusUtil.sendParam(27, (b[offset + 4] >> 2) & 63);
                }
                // Byte 5 is decoded the same way and published as parameter 28.
                int reading2 = (b[offset + 5] >> 2) & 63;
                if (reading2 == 0) {
                    CanbusUtil.sendParam(28, -1);
                } else if (reading2 <= 15) {
                    CanbusUtil.sendParam(28, -2);
                } else if (reading2 >= 49) {
                    CanbusUtil.sendParam(28, -3);
                } else {
                    CanbusUtil.sendParam(28, (b[offset + 5] >> 2) & 63);
                }
                // A raw byte of 0 or 255 sends 0 to tempOut. Any other value is multiplied by 5
                // and offset by 600.
                int reading3 = (b[offset + 6]) & 255;
                if (reading3 != 0 && reading3 != 255) {
                    int dist = reading3 * 5;
                    // The same bit 1 of byte 4 that went out as parameter 37 selects the second
                    // scale. It doubles the value and sets bit 28. For example, raw 20 gives 700
                    // when the bit is clear, and 800 | 0x10000000 = 268436256 when it is set.
                    if (((b[offset + 4] >> 1) & 1) == 1) {
                        int dist2 = (dist * 2) + 600;
                        HandlerMain.tempOut((dist2 | 268435456) & (-1));
                        return;
                    } else {
                        HandlerMain.tempOut(dist + 600);
                        return;
                    }
                }
                HandlerMain.tempOut(0);
                return;
            // Each of four bytes is read as 0..255 and passed through encodeVentMode, then to the
            // rear handlers in byte order.
            case 34:
                HandlerMain.radarRl(CommandPackets.encodeVentMode(b[offset + 2] & 255));
                HandlerMain.radarRml(CommandPackets.encodeVentMode(b[offset + 3] & 255));
                HandlerMain.radarRmr(CommandPackets.encodeVentMode(b[offset + 4] & 255));
                HandlerMain.radarRr(CommandPackets.encodeVentMode(b[offset + 5] & 255));
                return;
            // Four front readings, each 0..255. They are compared against the values stored from
            // the previous frame before being stored again.
            case 35:
                int q1 = b[offset + 2] & 255;
                int q2 = b[offset + 3] & 255;
                int q3 = b[offset + 4] & 255;
                int q4 = b[offset + 5] & 255;
                // An all-zero frame sends radar(0). A changed frame sends radar(1), sets radarnum
                // to 4 and queues the countdown task, but only when sHostBackcar is 0. A repeat of
                // the previous values triggers nothing.
                if (q1 == 0 && q2 == 0 && q3 == 0 && q4 == 0) {
                    HandlerMain.radar(0);
                } else if ((CommandPackets.RadarFl != q1 || CommandPackets.RadarFml != q2 || CommandPackets.RadarFmr != q3 || CommandPackets.RadarFr != q4) && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    CommandPackets.radarnum = 4;
                    CanbusKeys.addToQueue(CommandPackets.countdownTask);
                }
                // The stored values are updated on every frame, including all-zero ones, so the
                // next comparison is always against the most recent frame.
                CommandPackets.RadarFl = q1;
                CommandPackets.RadarFml = q2;
                CommandPackets.RadarFmr = q3;
                CommandPackets.RadarFr = q4;
                HandlerMain.radarFl(CommandPackets.encodeVentMode(b[offset + 2] & 255));
                HandlerMain.radarFml(CommandPackets.encodeVentMode(b[offset + 3] & 255));
                HandlerMain.radarFmr(CommandPackets.encodeVentMode(b[offset + 4] & 255));
                HandlerMain.radarFr(CommandPackets.encodeVentMode(b[offset + 5] & 255));
                return;
            case 40:
                // Bits 7 and 6 swap between parameters 1 and 2 depending on sDriverOnRight. For
                // example, with 0x80 and sDriverOnRight 0, parameter 1 is 0 and parameter 2 is 1;
                // with a nonzero setting they are the other way round.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusUtil.sendParam(1, (b[offset + 2] >> 6) & 1);
                    CanbusUtil.sendParam(2, (b[offset + 2] >> 7) & 1);
                } else {
                    CanbusUtil.sendParam(1, (b[offset + 2] >> 7) & 1);
                    CanbusUtil.sendParam(2, (b[offset + 2] >> 6) & 1);
                }
                CanbusUtil.sendParam(4, (b[offset + 2] >> 5) & 1);
                CanbusUtil.sendParam(3, (b[offset + 2] >> 4) & 1);
                CanbusUtil.sendParam(5, (b[offset + 2] >> 3) & 1);
                CanbusUtil.sendParam(0, (b[offset + 2] >> 2) & 1);
                return;
            case 41:
                // Passes byte 3 before byte 2, together with false and the fixed limit 5400.
                CanbusUtil.sendSteerAngleMagnitude15(b[offset + 3], b[offset + 2], false, 5400);
                return;
            case 48:
                // The text runs from offset + 2 for len - 2 bytes and is decoded with the platform
                // default charset. A len below 2 makes the length negative, and the constructor
                // throws.
                CanbusUtil.setDisplayName(new String(b, offset + 2, len - 2));
                return;
            case 64:
                // Codes 1, 2, 3 and 9 act on the radio only while sAppId is 1. Under any other app
                // they launch the media app instead.
                switch (b[offset + 2]) {
                    case 1:
                        if (DataMain.sAppId != 1) {
                            JumpPage.launchMediaApp();
                            return;
                        }
                        HandlerRadio.update(28, 30);
                        return;
                    case 2:
                        if (DataMain.sAppId != 1) {
                            JumpPage.launchMediaApp();
                            return;
                        }
                        HandlerRadio.update(28, 27);
                        return;
                    case 3:
                        if (DataMain.sAppId != 1) {
                            JumpPage.launchMediaApp();
                            return;
                        }
                        HandlerRadio.update(28, 28);
                        return;
                    // Each of these cases sends a press (0) and a release (1) back to back,
                    // following the same convention as the steering wheel keys.
                    case 5:
                    case 6:
                    case 10:
                        CanbusKeys.sendKeyEvent(54, 0);
                        CanbusKeys.sendKeyEvent(54, 1);
                        return;
                    case 7:
                        CanbusKeys.sendKeyEvent(76, 0);
                        CanbusKeys.sendKeyEvent(76, 1);
                        return;
                    case 8:
                        CanbusKeys.sendKeyEvent(53, 0);
                        CanbusKeys.sendKeyEvent(53, 1);
                        return;
                    case 9: {
                        if (DataMain.sAppId != 1) {
                            JumpPage.launchMediaApp();
                            return;
                        }
                        // Bands 0, 1 and 65538 map to update value 27, 65536 maps to 28 and 65537
                        // maps to 29. Any other band does nothing.
                        int source = DataRadio.sBand;
                        if (source == 0 || source == 1) {
                            HandlerRadio.update(28, 27);
                        } else if (source == 65536) {
                            HandlerRadio.update(28, 28);
                        } else if (source == 65537) {
                            HandlerRadio.update(28, 29);
                        } else if (source == 65538) {
                            HandlerRadio.update(28, 27);
                        }
                        return;
                    }
                    case 11:
                        CanbusKeys.sendKeyEvent(9, 0);
                        CanbusKeys.sendKeyEvent(9, 1);
                        return;
                    default:
                        return;
                }
            case 77:
                // Both values are big-endian 16-bit numbers, 0..65535. For example, the bytes 0x01
                // and 0x2C give 300.
                CanbusUtil.sendParam(147, ((b[offset + 2] << 8) & 65280) + (b[offset + 3] & 255));
                CanbusUtil.sendParamValues(148, new int[]{((b[offset + 4] << 8) & 65280) + (b[offset + 5] & 255)});
                return;
            case 80:
                int v = b[offset + 2] & 255;
                switch (v) {
                    case 1:
                        CanbusKeys.sendKeyEvent(18, 0);
                        CanbusKeys.sendKeyEvent(18, 1);
                        return;
                    // Codes 2 and 3 both produce key 26. Code 1 produces key 18, and any other
                    // code is ignored.
                    case 2:
                        CanbusKeys.sendKeyEvent(26, 0);
                        CanbusKeys.sendKeyEvent(26, 1);
                        return;
                    case 3:
                        CanbusKeys.sendKeyEvent(26, 0);
                        CanbusKeys.sendKeyEvent(26, 1);
                        return;
                    default:
                        return;
                }
            // Bit 0 goes out in list form as parameter 110, and bit 1 as parameter 140.
            case 93:
                CanbusUtil.sendParamValues(110, new int[]{(b[offset + 2] >> 0) & 1});
                CanbusUtil.sendParam(140, (b[offset + 2] >> 1) & 1);
                return;
            // Bits 7..1 become parameters 120..126. Bit 0 is not read.
            case 94:
                CanbusUtil.sendParamValues(120, new int[]{(b[offset + 2] >> 7) & 1});
                CanbusUtil.sendParam(121, (b[offset + 2] >> 6) & 1);
                CanbusUtil.sendParam(122, (b[offset + 2] >> 5) & 1);
                CanbusUtil.sendParam(123, (b[offset + 2] >> 4) & 1);
                CanbusUtil.sendParam(124, (b[offset + 2] >> 3) & 1);
                CanbusUtil.sendParam(125, (b[offset + 2] >> 2) & 1);
                CanbusUtil.sendParam(126, (b[offset + 2] >> 1) & 1);
                return;
            // Bits 7..0 of byte 2 become parameters 98..105. Bytes 3..6 are sent unsigned as
            // parameters 106..109.
            case 95:
                CanbusUtil.sendParamValues(98, new int[]{(b[offset + 2] >> 7) & 1});
                CanbusUtil.sendParam(99, (b[offset + 2] >> 6) & 1);
                CanbusUtil.sendParam(100, (b[offset + 2] >> 5) & 1);
                CanbusUtil.sendParam(101, (b[offset + 2] >> 4) & 1);
                CanbusUtil.sendParam(102, (b[offset + 2] >> 3) & 1);
                CanbusUtil.sendParam(103, (b[offset + 2] >> 2) & 1);
                CanbusUtil.sendParam(104, (b[offset + 2] >> 1) & 1);
                CanbusUtil.sendParam(105, (b[offset + 2] >> 0) & 1);
                CanbusUtil.sendParam(106, b[offset + 3] & 255);
                CanbusUtil.sendParam(107, b[offset + 4] & 255);
                CanbusUtil.sendParam(108, b[offset + 5] & 255);
                CanbusUtil.sendParam(109, b[offset + 6] & 255);
                return;
            case 104:
                // Unlike type 77, the order here is little-endian, with the low byte first. For
                // example, 0x2C then 0x01 gives 300. The final mask keeps the result within
                // 0..65535.
                int i3 = (b[offset + 3] << 8) & 65280;
                CanbusUtil.sendParam(1032, ((b[offset + 2] & 255) + i3) & 65535);
                return;
            // Uses the same little-endian decoding as type 104, published as parameter 1031.
            case 106:
                int i4 = (b[offset + 3] << 8) & 65280;
                CanbusUtil.sendParam(1031, ((b[offset + 2] & 255) + i4) & 65535);
                return;
            default:
                return;
        }
    }

    /**
     * Undoes every registration made in onInit. It also removes tickCountdown in case a countdown
     * is still running. Fields such as countdown, lastDirection and tableIndex keep their values.
     */
    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(this.startCountdown);
        CanbusKeys.removeFromQueue(this.tickCountdown);
        CanbusUtil.removeFromQueueJ(this.updateStatus);
        EventRadio.NE_RADIO_BAND.removeNotify(this.updateStatus);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.updateStatus);
        EventMain.NE_APP_ID.removeNotify(this.updateStatus);
        CanbusUtil.removeFromQueueJ(this.updateClock);
        EventUtil.NE_GPS_ANGLE.removeNotify(this.updateHeading);
        EventMain.NE_MCU_ON.removeNotify(this.pushTrackArtist);
        EventMain.NE_ARM_RESAT_ON.removeNotify(this.pushTrackTitle);
        EventRadio.NE_RADIO_RDS.removeNotify(this.pushTitle);
        BtNotifiers.numberNotifier.removeNotify(this.pushPhoneNumber);
        BtNotifiers.phoneStateNotifier.removeNotify(this.pushPhoneNumber);
        EventUtil.NE_GPS_ALTITUDE.removeNotify(this.pushSetting143);
        EventUtil.NE_GPS_LONGITUDE.removeNotify(this.pushMasterVolume);
        EventUtil.NE_GPS_LATITUDE.removeNotify(this.pushBassLevel);
    }

    // builds the 10-byte playback status frame for the current source and sends it
    public final void sendStatusPacket() {
        int[] data = new int[10];
        // The second byte, 8, equals the number of payload bytes that follow (data[2..9]), in the
        // same position as the count byte in the other frames here.
        data[0] = 192;
        data[1] = 8;
        // fillStatusHeader writes data[2] and data[3]. The switch below fills data[4..9], and any
        // source it does not list leaves them 0.
        fillStatusHeader(data);
        switch (DataMain.sAppId) {
            case 1:
                // For the radio, data[4] is a band code: 65536 gives 1, 65537 gives 2, 65538 gives
                // 0, and bands 0 and 1 give 16. Any other band leaves 0. The frequency follows,
                // low byte first.
                Integer hour = Integer.valueOf(DataRadio.sFreq);
                int second = DataRadio.sChannel & 255;
                if (DataRadio.sBand == 65536) {
                    data[4] = 1;
                } else if (DataRadio.sBand == 65537) {
                    data[4] = 2;
                } else if (DataRadio.sBand == 65538) {
                    data[4] = 0;
                } else if (DataRadio.sBand == 0) {
                    data[4] = 16;
                } else if (DataRadio.sBand == 1) {
                    data[4] = 16;
                }
                data[5] = hour.intValue() & 255;
                data[6] = (hour.intValue() >> 8) & 255;
                // Maps the channel to a slot from 1 to 6, with 0 meaning none. For example,
                // channel 7 gives 1, 12 gives 6 and 0 gives 0.
                int frame = (second % 6 != 0 || second == 0) ? second % 6 : 6;
                data[7] = frame;
                data[8] = 0;
                data[9] = 0;
                break;
            case 3:
            case 8:
            case 9:
                // The track number and track count are each sent as two bytes, low first. The play
                // time, in seconds, is split into minutes and seconds, so 125 becomes 2 and 5.
                int a = DataMain.sTrack;
                int b = DataMain.sTrackCnt;
                int c = DataMain.sPlayTime;
                data[4] = a & 255;
                data[5] = (a >> 8) & 255;
                data[6] = b & 255;
                data[7] = (b >> 8) & 255;
                data[8] = c / 60;
                data[9] = c % 60;
                break;
            case 4:
                // Device type 1 sends single-byte counts with the total before the current track,
                // and the time as hours, minutes and seconds, so 3725 becomes 1, 2 and 5. Other
                // devices use the 16-bit track layout and minutes with seconds.
                if (DataDvd.sDeviceType == 1) {
                    data[4] = 0;
                    data[5] = DataDvd.sTotalTrack & 255;
                    data[6] = DataDvd.sPlayTrack & 255;
                    data[7] = DataDvd.sPlayTime / 3600;
                    data[8] = (DataDvd.sPlayTime % 3600) / 60;
                    data[9] = DataDvd.sPlayTime % 60;
                } else {
                    data[4] = DataDvd.sPlayTrack & 255;
                    data[5] = (DataDvd.sPlayTrack >> 8) & 255;
                    data[6] = DataDvd.sTotalTrack & 255;
                    data[7] = (DataDvd.sTotalTrack >> 8) & 255;
                    data[8] = DataDvd.sPlayTime / 60;
                    data[9] = DataDvd.sPlayTime % 60;
                    break;
                }
                break;
        }
        // Prefixes 227 to the ten bytes, which gives the 11-value frame that is written.
        int[] send = new int[11];
        send[0] = 227;
        for (int i = 0; i < 10; i++) {
            send[i + 1] = data[i];
        }
        ToolkitDev.writeMcu(send);
    }

    /**
     * Sets the source code pair in data[2] and data[3] from sAppId.
     */
    public final void fillStatusHeader(int[] data) {
        if (data != null && data.length >= 3) {
            switch (DataMain.sAppId) {
                case 1:
                    data[2] = 1;
                    data[3] = 1;
                    break;
                case 2:
                    data[2] = 11;
                    data[3] = 0;
                    break;
                case 3:
                    data[2] = 11;
                    data[3] = 16;
                    break;
                case 4:
                    if (DataDvd.sDeviceType == 1) {
                        data[2] = 2;
                        data[3] = 16;
                        break;
                    } else if (DataDvd.sDeviceType == 2) {
                        data[2] = 9;
                        data[3] = 16;
                        break;
                    } else if (DataDvd.sDeviceType == 3) {
                        data[2] = 9;
                        data[3] = 16;
                        break;
                    }
                    break;
                case 5:
                    data[2] = 7;
                    data[3] = 48;
                    break;
                case 6:
                    data[2] = 3;
                    data[3] = 48;
                    break;
                case 7:
                    data[2] = 6;
                    data[3] = 18;
                    break;
                case 8:
                case 10:
                    data[2] = 8;
                    data[3] = 16;
                    break;
                case 9:
                    data[2] = 13;
                    data[3] = 34;
                    break;
                // App ids not listed fall back to sAccOn: 0 gives 0,0 and 1 gives 7,48. Any other
                // ACC value, or a DVD device type outside 1..3, leaves the bytes as they were.
                default:
                    if (DataMain.sAccOn == 0) {
                        data[2] = 0;
                        data[3] = 0;
                        break;
                    } else if (DataMain.sAccOn == 1) {
                        data[2] = 7;
                        data[3] = 48;
                        break;
                    }
                    break;
            }
            // Applied last, so it overrides the switch. When the carlink property is above 0 and
            // carlink is on top, or sAppId is 10 or 12, the pair becomes 15,0.
            if (Utils.getPropForInt("sys.carlink.type", 0) > 0) {
                if (JumpPage.isAppTop("com.valdetra.carlink") || DataMain.sAppId == 10 || DataMain.sAppId == 12) {
                    data[2] = 15;
                    data[3] = 0;
                }
            }
        }
    }

    public final void sendText(byte classification, String reference) {
        // A null string becomes two spaces under app 9, and the fixed placeholder under any other
        // app.
        if (reference == null) {
            if (DataMain.sAppId == 9) {
                reference = "  ";
            } else {
                reference = "Unkown";
            }
        }
        // The text is capped at 30 characters, so the payload is at most 60 bytes.
        int num = reference.length();
        if (num > 30) {
            num = 30;
        }
        int len = num * 2;
        int[] send = new int[len + 4];
        send[0] = 227;
        send[1] = classification;
        // The count covers the 16 byte plus two bytes per character. For example, "AB" gives num
        // 2, len 4 and the frame 227, class, 5, 16, 65, 0, 66, 0.
        send[2] = len + 1;
        send[3] = 16;
        // Each character is written as two bytes, low byte first.
        for (int i = 0; i < num; i++) {
            int c = reference.codePointAt(i);
            send[(i * 2) + 4] = c & 255;
            send[(i * 2) + 5] = (c >> 8) & 255;
        }
        ToolkitDev.writeMcu(send);
    }

    public final void sendPhoneNumber(int i, String str) {
        // Without a number, only the state and the 1 marker are sent, with a count of 2.
        if (str == null) {
            ToolkitDev.writeMcu(-29, -59, 2, (byte) i, 1);
            return;
        }
        char[] chars = str.toCharArray();
        int[] send = new int[chars.length + 5];
        send[0] = -29;
        send[1] = -59;
        // The count covers the state byte, the 1 marker and one byte per character. For example,
        // "123" gives 5 and the frame -29, -59, 5, state, 1, 49, 50, 51.
        send[2] = (byte) (chars.length + 2);
        send[3] = (byte) i;
        send[4] = 1;
        // Each char is cast to a byte, keeping its low 8 bits. This is exact for digits and '+'.
        for (int j = 0; j < str.length(); j++) {
            send[j + 5] = (byte) chars[j];
        }
        ToolkitDev.writeMcu(send);
    }

    /**
     * Replays the cached DATA value for the given id to the callback straight away. The value
     * argument is not read.
     */
    @Override
    public void register(IModuleCallback callback, int id, int value) {
        // Ids outside 0..150 are ignored.
        if (id >= 0 && id < 151) {
            ModuleCallbackList.update(callback, id, DataCanbus.DATA[id]);
        }
    }
}
