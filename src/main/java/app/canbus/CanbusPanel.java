/*
 * Connects this module's state to the MCU in both directions: runnables and send methods build
 * frames from DataMain, DataRadio, DataDvd, DataTv, DataSound and DataBt and write them with
 * ToolkitDev.writeMcu, while parseFrame decodes incoming frames into CanHelper values, HandlerMain
 * radar and temperature calls, key states and three indexed lists. Status and volume frames share
 * the one-byte code from modeCode and space-padded text. DataCanbus.sCanbusId_H values 2, 3, 4 and
 * 6 switch to a shorter 15-value status layout, suppress volume frames and route several frames to
 * other value ids. onInit always queues the clock runnable, hooks the status, volume and app-id
 * runnables to events only when CanBusState.isEnabled(), and adds Bluetooth hooks for sCanbusId_H
 * 3 and 4; onRelease removes all of these. sendVolumeOrMute and countdownTask share countdown so
 * that a volume frame holds back the next status frame, and register replays text, the lists and
 * CanBusState.values to a new callback.
 */
package app.canbus;
import module.canbus.DataCanbus;
import module.radio.DataRadio;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import module.sound.DataSound;
import module.sound.EventSound;
import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import util.ModuleCallbackList;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.dvd.DataDvd;
import module.bt.DataBt;
import module.bt.EventBt;
import module.radio.EventRadio;
import dev.ToolkitDev;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import module.tv.DataTv;

public class CanbusPanel extends BaseModule {
    /**
     * Row index into KeyCanKeyTable of the last nonzero key byte that matched a row, or 255 when
     * no release is pending. Only parseFrame frame 17 reads and writes it, and 255 can never be a
     * real row because the table has 17 rows.
     */
    public int TemCanKey = 255;
    /**
     * Latest 20-character string decoded from frame 31; register replays it for update code 179.
     */
    public String text;
    /**
     * Value text held just before frame 31 last replaced it, passed to
     * CanHelper.sendStringParamTrue next to the new text.
     */
    public String lastText;
    /**
     * Last {index, value} pair accepted for each of the 7 slots of update code 173, filled by
     * frame 119; slots stay null until a frame stores them, and register sends all 7 as they
     * stand.
     */
    public int[][] bandValues = new int[7][];
    /**
     * Same per-slot store for update code 172, filled by frame 117, 7 slots.
     */
    public int[][] levelValues = new int[7][];
    /**
     * Same per-slot store for update code 171, filled by frame 116, 16 slots.
     */
    public int[][] presetValues = new int[16][];
    public int reserved1 = 0;
    public int reserved2 = 0;
    /**
     * Shared by sendVolumeOrMute, which loads it with 4, and countdownTask, which counts it down;
     * while it stays above zero after a decrement no status frame is sent.
     */
    public int countdown = 0;
    /**
     * Raw key byte at offset + 4 of the most recent frame 17; it is only written while
     * CanBusState.isEnabled().
     */
    public int CanKey = 255;
    /**
     * Rows of {key byte at offset + 4 of frame 17, value passed to BusSender.setKeyState}. The
     * first column has no duplicates, so the linear search in parseFrame matches at most one row;
     * byte 5 selects row 4 and sends 18. Second-column values repeat, as 13 answers both bytes 4
     * and 7.
     */
    public int[][] KeyCanKeyTable = {{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 26}, {7, 13}, {8, 3}, {9, 4}, {10, 2}, {11, 2}, {12, -1}, {16, 1}, {17, 5}, {18, 24}, {19, 54}, {20, 25}};

    /**
     * Added to CanHelper's queue and to the radio frequency and band notifications in onInit, only
     * when CanBusState.isEnabled(). Example: after sendVolumeOrMute sets countdown to 4, runs
     * leave 3, 2, 1 and then 0, and only the fourth run sends; with countdown already 0, every run
     * sends a fresh status frame.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (countdown > 0) {
                countdown--;
            }
            // Tested after the decrement, so the run that takes countdown from 1 to 0 sends at
            // once instead of waiting one more run.
            if (countdown == 0) {
                sendStatusFrame();
            }
        }
    };

    /**
     * Notified on volume-source and mute-source changes when the bus is enabled; for sCanbusId_H
     * 2, 3, 4 and 6 sendVolumeOrMute returns at once, so these notifications then write nothing.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            sendVolumeOrMute();
        }
    };

    /**
     * Remaining sends for timeoutTask; 5 is restored both when sendStateTask posts the task and
     * when the count runs out, so each app-id change starts with a full count.
     */
    public byte retryCount = (byte) 5;

    /**
     * Notified on every app id change when the bus is enabled; it posts timeoutTask through
     * BusSender and then rearms retryCount.
     */
    public Runnable sendStateTask = new Runnable() {
        @Override
        public void run() {
            BusSender.post(timeoutTask);
            retryCount = (byte) 5;
        }
    };

    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Example from a full count of 5: runs leave 4, 3, 2 and 1 and each writes the frame,
            // then the fifth run reaches 0, cancels timeoutTask through BusSender and restores 5
            // without writing. How often the task runs between those steps is up to BusSender.
            retryCount = (byte) (retryCount - 1);
            if (retryCount > 0) {
                ToolkitDev.writeMcu(227, 3, 106, 5, 1, 195);
                return;
            }
            BusSender.cancel(timeoutTask);
            retryCount = (byte) 5;
        }
    };

    /**
     * Last Bluetooth AV title handed to showTitle; it starts empty and titleTask never stores null
     * in it.
     */
    public String title = "";
    public Runnable titleTask = new Runnable() {
        @Override
        public void run() {
            // String.equals(null) is false, so a null source title always counts as a change and
            // is then replaced by an empty string before sending.
            boolean flag = !title.equals(DataBt.sBtAvId3Title);
            if (flag) {
                title = DataBt.sBtAvId3Title;
                if (title == null) {
                    title = "";
                }
            }
            // Sending only on change keeps repeated title notifications with the same text from
            // rewriting the frame.
            if (flag) {
                showTitle(CanbusPanel.this, title);
            }
        }
    };

    /**
     * Registered for phone-state changes only when sCanbusId_H is 3 or 4; the frame text
     * sendBtStatus builds depends only on DataBt.sPhoneState.
     */
    public Runnable resetModeTask = new Runnable() {
        @Override
        public void run() {
            updateBtStatus(CanbusPanel.this, (byte) 10);
        }
    };

    /**
     * Queued in onInit regardless of CanBusState, so the clock frame is written even when the
     * other runnables are not hooked.
     */
    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            // A fresh Time in the current zone is built on every run, so a zone change shows up on
            // the next run.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // 1 when the system uses a 24-hour clock for the App instance's context, otherwise 0;
            // it is sent after the two zero fields that follow the minute.
            int is24HourFormat = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            // Time.month is zero-based, hence month + 1; the year goes out as the low byte of year
            // minus 1792 after the byte cast, and the hour keeps Time's 0 to 23 range whatever the
            // 24-hour flag says.
            ToolkitDev.writeMcu(227, 10, -53, 0, time.hour, time.minute, 0, 0, is24HourFormat,
                    (byte) (time.year - 1792), time.month + 1, time.monthDay, 0);
        }
    };

    /**
     * Maps DataMain.sAppId to the one-byte mode code placed at index 2 of every status
     * and volume frame. For radio the band refines the code, and for app id 4 DataDvd.sDeviceType
     * does.
     */
    public static int modeCode() {
        // The starting value 2 survives only for radio band 65537, whose branch breaks without
        // assigning; every other path overwrites it.
        int i = 2;
        switch (DataMain.sAppId) {
            case 0:
                i = 9;
                break;
            case 1: {
                // Bands 65536, 65537 and 65538 give 1, 2 and 3, and bands 0 and 1 give 4 and 5; a
                // band such as 2 matches none of the tests and leaves the braces into default,
                // giving 0.
                int band = DataRadio.sBand;
                if (band == 65536) {
                    i = 1;
                    break;
                }
                if (band == 65537) {
                    break;
                }
                if (band == 65538) {
                    i = 3;
                    break;
                }
                if (band == 0) {
                    i = 4;
                    break;
                }
                if (band == 1) {
                    i = 5;
                    break;
                }
            }
            // any other radio band falls through to the default code
            default:
                i = 0;
                break;
            // App ids 2 and 3 share code 10, the same value sendText and sendBtStatus place at
            // index 3 of their frames.
            case 2:
            case 3:
                i = 10;
                break;
            case 4:
                // When DataDvd.sDeviceType is not 1, this case falls through into the 8/10 branch and
                // returns 13 instead of 6.
                if (DataDvd.sDeviceType == 1) {
                    i = 6;
                    break;
                }
            case 8:
            case 10:
                i = 13;
                break;
            case 5:
                i = 12;
                break;
            case 6:
                i = 8;
                break;
            case 7:
                i = 11;
                break;
            // App ids 12 and 13 give 254 and 255, which fit the one-byte slot unsigned but go out
            // as -2 and -1 after the byte cast in the send methods.
            case 12:
                i = 254;
                break;
            case 13:
                i = 255;
                break;
        }
        // sHostBackcar 1 overrides every source's code with 16.
        return DataMain.sHostBackcar == 1 ? 16 : i;
    }

    /**
     * Hooks are added in three tiers: the clock always, the status, volume and app-id runnables
     * only when CanBusState.isEnabled(), and the Bluetooth title and phone-state runnables only
     * for sCanbusId_H 3 or 4. Orientation is checked after the switch so that it can override the
     * hideFlag the switch chose.
     */
    @Override
    public void onInit() {
        CanHelper.addToQueue(this.clockTask);
        if (CanBusState.isEnabled()) {
            // Each app id change starts the counted resend sequence in timeoutTask through
            // sendStateTask.
            EventMain.NE_APP_ID.addNotify(this.sendStateTask, 1);
            // countdownTask is queued here and also notified on radio frequency and band changes
            // below, so those changes run it in addition to its queued runs, still subject to
            // countdown.
            CanHelper.addToQueue(this.countdownTask);
            EventSound.NE_VOL_SRC.addNotify(this.refreshTask, 1);
            EventSound.NE_MUTE_SRC.addNotify(this.refreshTask, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(this.countdownTask, 1);
            EventRadio.NE_RADIO_BAND.addNotify(this.countdownTask, 1);
        }

        // One package name and support, load and visibility flags of 1; reserveO and reserveQ are
        // reset to 0 before the switch may set reserveQ again.
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.supportFlag = 1;
        this.settings.loadFlag = 1;
        this.settings.visibleFlag = 1;
        this.settings.reserveO = 0;
        this.settings.reserveQ = 0;
        // sCanbusId_H 2 and 6 set hideFlag and reserveQ, 3 and 4 set hideFlag and hook the
        // Bluetooth title and phone-state runnables, and any other value leaves hideFlag unchanged
        // and reserveQ at 0. Case 6 comes last, so it needs no break.
        switch (DataCanbus.sCanbusId_H) {
            case 2:
                this.settings.hideFlag = 1;
                this.settings.reserveQ = 1;
                break;
            case 3:
                this.settings.hideFlag = 1;
                EventBt.NE_BTAV_TITLE.addNotify(this.titleTask, 1);
                EventBt.NE_PHONE_STATE.addNotify(this.resetModeTask, 1);
                break;
            case 4:
                this.settings.hideFlag = 1;
                EventBt.NE_BTAV_TITLE.addNotify(this.titleTask, 1);
                EventBt.NE_PHONE_STATE.addNotify(this.resetModeTask, 1);
                break;
            case 6:
                this.settings.hideFlag = 1;
                this.settings.reserveQ = 1;
        }

        // Configuration.ORIENTATION_PORTRAIT is 1, so in portrait hideFlag is cleared even after
        // the switch set it.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.hideFlag = 0;
        }

    }

    /**
     * Builds one text frame from the current source and writes it to the MCU; it reads only the
     * static Data fields, so countdownTask can call it at any time, and the layout is picked on
     * each call from sCanbusId_H.
     */
    public static void sendStatusFrame() {
        int carType = DataCanbus.sCanbusId_H;
        // Long layout for sCanbusId_H other than 2, 3, 4 and 6: 27 values starting 25, 146 and the
        // mode code, text from index 3, and every index not written stays a space.
        if (carType != 2 && carType != 3 && carType != 4 && carType != 6) {
            int[] frame = new int[27];
            for (int i = 0; i < 27; i++) {
                frame[i] = 32;
            }
            frame[0] = 25;
            frame[1] = 146;
            frame[2] = modeCode();
            switch (DataMain.sAppId) {
                case 1: {
                    int band = DataRadio.sBand;
                    // Any band outside 65536 to 65538 is shown as AM, with band 0 as AM1 and every
                    // other value, not only 1, as AM2.
                    if (band != 65536 && band != 65537 && band != 65538) {
                        frame[3] = 'A';
                        frame[4] = 'M';
                        if (band == 0) {
                            frame[5] = '1';
                        } else {
                            frame[5] = '2';
                        }
                        frame[6] = ' ';
                        // Preset digit: low byte of sChannel modulo 6 plus one, so always '1' to
                        // '6'; channel 7 shows '2'.
                        frame[7] = (DataRadio.sChannel & 0xff) % 6 + 1 + 48;
                        frame[8] = ' ';
                        int frequency = DataRadio.sFreq;
                        // Leading zero digits of the value become spaces (digit 0 plus 32), while
                        // the lower three digits always print. Example: sFreq 531 gives '  531
                        // KHZ' at indices 9 to 17.
                        frame[9] = frequency / 10000 == 0 ? frequency / 10000 + 32 : frequency / 10000 + 48;
                        frame[10] = frequency % 10000 / 1000 == 0 ? frequency % 10000 / 1000 + 32 : frequency % 10000 / 1000 + 48;
                        frame[11] = frequency % 1000 / 100 + 48;
                        frame[12] = frequency % 100 / 10 + 48;
                        frame[13] = frequency % 10 + 48;
                        frame[14] = ' ';
                        frame[15] = 'K';
                        frame[16] = 'H';
                        frame[17] = 'Z';
                        break;
                    }
                    // The dot goes before the last two digits of sFreq and only a zero
                    // ten-thousands digit is blanked. Example: 8750 gives ' 87.50 MHZ' and 10800
                    // gives '108.00 MHZ'.
                    frame[3] = 'F';
                    frame[4] = 'M';
                    // Only band 65536 reads FM1; 65537 and 65538 both read FM2, although modeCode
                    // gives them different codes.
                    if (band == 65536) {
                        frame[5] = '1';
                    } else {
                        frame[5] = '2';
                    }
                    frame[6] = ' ';
                    frame[7] = (DataRadio.sChannel & 0xff) % 6 + 1 + 48;
                    frame[8] = ' ';
                    int frequency = DataRadio.sFreq;
                    frame[9] = frequency / 10000 == 0 ? frequency / 10000 + 32 : frequency / 10000 + 48;
                    frame[10] = frequency % 10000 / 1000 + 48;
                    frame[11] = frequency % 1000 / 100 + 48;
                    frame[12] = '.';
                    frame[13] = frequency % 100 / 10 + 48;
                    frame[14] = frequency % 10 + 48;
                    frame[15] = ' ';
                    frame[16] = 'M';
                    frame[17] = 'H';
                    frame[18] = 'Z';
                    break;
                }
                // App ids 2 and 3 send fixed labels only, with no Bluetooth data read.
                case 2:
                    frame[3] = ' ';
                    frame[4] = 'B';
                    frame[5] = 'T';
                    frame[6] = ' ';
                    frame[7] = 'P';
                    frame[8] = 'H';
                    frame[9] = 'O';
                    frame[10] = 'N';
                    frame[11] = 'E';
                    frame[12] = ' ';
                    break;
                case 3:
                    frame[3] = ' ';
                    frame[4] = 'B';
                    frame[5] = 'T';
                    frame[6] = ' ';
                    frame[7] = 'A';
                    frame[8] = 'V';
                    frame[9] = ' ';
                    break;
                case 4: {
                    // With sPlayState 0 the frame keeps only header and mode code followed by
                    // spaces.
                    if (DataDvd.sPlayState == 0) {
                        break;
                    }
                    frame[3] = 'M';
                    frame[4] = 'E';
                    frame[5] = 'D';
                    frame[6] = 'I';
                    frame[7] = 'A';
                    frame[8] = ' ';
                    frame[9] = 'T';
                    // The track is reduced modulo 10000 and printed as four digits with leading
                    // zeros, minutes and seconds as two digits each. Example: track 23 at
                    // sPlayTime 125 gives 'MEDIA T0023 02 05'; minutes wrap at 60, so 3725 seconds
                    // also shows 02 05.
                    int track = DataDvd.sPlayTrack % 10000;
                    frame[10] = track / 1000 + 48;
                    int tens = track % 100 / 10;
                    int middle = track % 1000 / 100;
                    frame[11] = middle + 48;
                    frame[12] = tens + 48;
                    frame[13] = track % 10 + 48;
                    int time = DataDvd.sPlayTime;
                    int minutes = time / 60 % 60;
                    frame[14] = ' ';
                    frame[15] = minutes / 10 + 48;
                    frame[16] = minutes % 10 + 48;
                    frame[17] = ' ';
                    int seconds = time % 60;
                    frame[18] = seconds / 10 + 48;
                    frame[19] = seconds % 10 + 48;
                    break;
                }
                case 5:
                    frame[3] = ' ';
                    frame[4] = 'A';
                    frame[5] = 'U';
                    frame[6] = 'X';
                    frame[7] = ' ';
                    break;
                case 6:
                    // Only sTvType 1 gets text; any other type sends header, mode code and spaces.
                    if (DataTv.sTvType == 1) {
                        frame[3] = 'T';
                        frame[4] = 'V';
                        frame[5] = ' ';
                        int pos = 6;
                        int channel = DataTv.sChannel;
                        // The channel's tens digit is written only when nonzero, and the rest of
                        // the text shifts left by one. Channel 5 with DataTv.sFreq 4712500
                        // renders "TV 5-471.25Mhz".
                        if (channel / 10 > 0) {
                            frame[pos++] = channel / 10 + 48;
                        }
                        frame[pos++] = channel % 10 + 48;
                        frame[pos++] = '-';
                        int frequency = DataTv.sFreq / 100;
                        int tenThousands = frequency / 10000;
                        if (tenThousands > 0) {
                            frame[pos++] = tenThousands + 48;
                        }
                        frame[pos++] = frequency % 10000 / 1000 + 48;
                        frame[pos++] = frequency % 1000 / 100 + 48;
                        frame[pos++] = '.';
                        frame[pos++] = frequency % 100 / 10 + 48;
                        frame[pos++] = frequency % 10 + 48;
                        frame[pos++] = 'M';
                        frame[pos++] = 'h';
                        frame[pos] = 'z';
                    }
                    break;
                case 7:
                    frame[3] = ' ';
                    frame[4] = 'I';
                    frame[5] = 'P';
                    frame[6] = 'O';
                    frame[7] = 'D';
                    frame[8] = ' ';
                    break;
                case 8:
                case 9: {
                    // App ids 8 and 9 render only when DataMain.sTrackCnt is nonzero, using
                    // DataMain's track and play time.
                    if (DataMain.sTrackCnt == 0) {
                        break;
                    }
                    frame[3] = 'M';
                    frame[4] = 'E';
                    frame[5] = 'D';
                    frame[6] = 'I';
                    frame[7] = 'A';
                    frame[8] = ' ';
                    // Same digits as the DVD branch without the 'T' and one index earlier: track
                    // 23 at 125 seconds gives 'MEDIA 0023 02 05'.
                    int track = DataMain.sTrack % 10000;
                    frame[9] = track / 1000 + 48;
                    int tens = track % 100 / 10;
                    int middle = track % 1000 / 100;
                    frame[10] = middle + 48;
                    frame[11] = tens + 48;
                    frame[12] = track % 10 + 48;
                    int time = DataMain.sPlayTime;
                    int minutes = time / 60 % 60;
                    frame[13] = ' ';
                    frame[14] = minutes / 10 + 48;
                    frame[15] = minutes % 10 + 48;
                    frame[16] = ' ';
                    int seconds = time % 60;
                    frame[17] = seconds / 10 + 48;
                    frame[18] = seconds % 10 + 48;
                    break;
                }
                // App ids without a branch, app id 0 among them, send only header and mode code
                // followed by spaces.
                default:
                    break;
            }

            // The 227 prefix sits ahead of the 27 frame values, giving 28 values for
            // ToolkitDev.writeMcu.
            int[] packet = new int[28];
            packet[0] = 227;
            for (int i = 0; i < 27; i++) {
                // The byte cast turns values above 127 negative, so header 146 goes out as -110
                // and mode code 254 as -2, while the ASCII text characters pass unchanged.
                packet[i + 1] = (byte) frame[i];
            }
            ToolkitDev.writeMcu(packet);
        } else {
            // Short layout for sCanbusId_H 2, 3, 4 and 6: 15 values starting 13, 225 and the mode
            // code, with text at indices 3 to 14 and the 227 prefix added in the 16-value packet.
            int[] frame = new int[15];
            for (int i = 0; i < 15; i++) {
                frame[i] = 32;
            }
            frame[0] = 13;
            frame[1] = 225;
            frame[2] = modeCode();

            int source = DataMain.sAppId;
            // Radio text with no band or preset label. Example: AM sFreq 531 gives '  531Khz' and
            // FM 8750 gives ' 87.50Mhz', both from index 3.
            if (source == 1) {
                int band = DataRadio.sBand;
                int frequency = DataRadio.sFreq;
                if (band != 65536 && band != 65537 && band != 65538) {
                    frame[3] = frequency / 10000 == 0 ? frequency / 10000 + 32 : frequency / 10000 + 48;
                    frame[4] = frequency % 10000 / 1000 == 0 ? frequency % 10000 / 1000 + 32 : frequency % 10000 / 1000 + 48;
                    frame[5] = frequency % 1000 / 100 + 48;
                    frame[6] = frequency % 100 / 10 + 48;
                    frame[7] = frequency % 10 + 48;
                    frame[8] = 'K';
                    frame[9] = 'h';
                    frame[10] = 'z';
                } else {
                    frame[3] = frequency / 10000 == 0 ? frequency / 10000 + 32 : frequency / 10000 + 48;
                    frame[4] = frequency % 10000 / 1000 + 48;
                    frame[5] = frequency % 1000 / 100 + 48;
                    frame[6] = '.';
                    frame[7] = frequency % 100 / 10 + 48;
                    frame[8] = frequency % 10 + 48;
                    frame[9] = 'M';
                    frame[10] = 'h';
                    frame[11] = 'z';
                }
            } else if (source == 4) {
                // 'T' then the track with leading zeros dropped: pos counts digits written from
                // index 4, and once one digit is written every later digit prints, zero or not.
                // Example: track 105 gives 'T105', and track 0 writes no digit, leaving 'T' alone.
                if (DataDvd.sPlayState != 0) {
                    frame[3] = 'T';
                    int track = DataDvd.sPlayTrack % 10000;
                    int thousands = track / 1000;
                    int pos;
                    if (thousands > 0) {
                        frame[4] = thousands + 48;
                        pos = 1;
                    } else {
                        pos = 0;
                    }
                    int rest = track % 1000;
                    int hundreds = rest / 100;
                    if (hundreds > 0 || pos != 0) {
                        frame[pos + 4] = hundreds + 48;
                        pos++;
                    }
                    int lastTwo = rest % 100;
                    int tens = lastTwo / 10;
                    if (tens > 0 || pos != 0) {
                        frame[pos + 4] = tens + 48;
                        pos++;
                    }
                    int ones = lastTwo % 10;
                    if (ones > 0 || pos != 0) {
                        frame[pos + 4] = ones + 48;
                    }

                    // Play time starts at index 10, and the ':' goes right after whatever minute
                    // digits were written.
                    int time = DataDvd.sPlayTime;
                    int minutes = time / 60 % 60;
                    int minuteTens = minutes / 10;
                    int timePos;
                    if (minuteTens > 0) {
                        frame[10] = minuteTens + 48;
                        timePos = 1;
                    } else {
                        timePos = 0;
                    }
                    int minuteOnes = minutes % 10;
                    if (minuteOnes > 0) {
                        frame[timePos + 10] = minuteOnes + 48;
                        timePos++;
                    }
                    frame[timePos + 10] = ':';
                    timePos++;
                    int seconds = time % 60;
                    int secondTens = seconds / 10;
                    if (secondTens > 0) {
                        frame[timePos + 10] = secondTens + 48;
                        timePos++;
                    }
                    int secondOnes = seconds % 10;
                    if (secondOnes > 0) {
                        frame[timePos + 10] = secondOnes + 48;
                    }
                }
            } else if (source == 6) {
                if (DataTv.sTvType == 1) {
                    // Fixed positions: channel tens at index 3 only when nonzero, ones at 4, '-'
                    // at 5, then the frequency from index 6. Example: channel 12 with sFreq
                    // 5550000 fills indices 3 to 14 with '12-555.00Mhz'.
                    int channel = DataTv.sChannel;
                    if (channel / 10 > 0) {
                        frame[3] = channel / 10 + 48;
                    }
                    frame[4] = channel % 10 + 48;
                    frame[5] = '-';
                    int frequency = DataTv.sFreq / 100;
                    int tenThousands = frequency / 10000;
                    if (tenThousands > 0) {
                        frame[6] = tenThousands + 48;
                    }
                    frame[7] = frequency % 10000 / 1000 + 48;
                    frame[8] = frequency % 1000 / 100 + 48;
                    frame[9] = '.';
                    frame[10] = frequency % 100 / 10 + 48;
                    frame[11] = frequency % 10 + 48;
                    frame[12] = 'M';
                    frame[13] = 'h';
                    frame[14] = 'z';
                }
            } else if ((source == 8 || source == 9) && DataMain.sTrackCnt != 0) {
                frame[3] = 'T';
                int track = DataMain.sTrack % 10000;
                int thousands = track / 1000;
                int pos;
                if (thousands > 0) {
                    frame[4] = thousands + 48;
                    pos = 1;
                } else {
                    pos = 0;
                }
                int rest = track % 1000;
                int hundreds = rest / 100;
                // Same test as the DVD branch's 'digit > 0 or pos != 0', written out with the zero
                // case.
                if (hundreds > 0 || hundreds == 0 && pos != 0) {
                    frame[pos + 4] = hundreds + 48;
                    pos++;
                }
                int lastTwo = rest % 100;
                int tens = lastTwo / 10;
                if (tens > 0 || tens == 0 && pos != 0) {
                    frame[pos + 4] = tens + 48;
                    pos++;
                }
                int ones = lastTwo % 10;
                if (ones > 0 || ones == 0 && pos != 0) {
                    frame[pos + 4] = ones + 48;
                }
                int time = DataMain.sPlayTime;
                int minutes = time / 60 % 60;
                frame[10] = minutes / 10 + 48;
                frame[11] = minutes % 10 + 48;
                frame[12] = ':';
                int seconds = time % 60;
                frame[13] = seconds / 10 + 48;
                frame[14] = seconds % 10 + 48;
            }

            // 227 prefix plus 15 frame values; header 225 and any mode code above 127 go out
            // negative after the byte cast.
            int[] packet = new int[16];
            packet[0] = 227;
            for (int i = 0; i < 15; i++) {
                packet[i + 1] = (byte) frame[i];
            }
            ToolkitDev.writeMcu(packet);
        }
    }

    /**
     * Dispatches on the unsigned frame id at offset + 1 and reads fields at fixed offsets from
     * there, so the caller must supply enough bytes; only frame 240 uses length, and unknown ids
     * are ignored.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        switch (((int) data[offset + 1]) & 255) {
            case 17: {
                // 12 at offset + 4 together with 1 at offset + 5 publishes {1} under code 201 to
                // DataCanbus.MCLS, apart from the key handling below.
                int beat1 = data[offset + 4] & 255;
                int flag = data[offset + 5] & 255;
                if (beat1 == 12 && flag == 1) {
                    ModuleCallbackList.update(DataCanbus.MCLS, 201, new int[]{1}, null, null);
                }
                int state = DataCanbus.sCanbusId_H;
                // For sCanbusId_H 2, 3, 4 and 6, byte 11 carries the same five bit flags that
                // frame 18 carries in byte 4, published as values 1 to 5.
                if (state == 2 || state == 3 || state == 4 || state == 6) {
                    byte by = data[offset + 11];
                    // With sDriverOnRight 0, bit 7 feeds value 1 and bit 6 value 2; any other
                    // setting swaps them, so both values always come from the same pair of bits.
                    if (DataCanbus.sDriverOnRight == 0) {
                        CanHelper.updateValue(1, (by >> 7) & 1);
                        CanHelper.updateValue(2, (by >> 6) & 1);
                    } else {
                        CanHelper.updateValue(1, (by >> 6) & 1);
                        CanHelper.updateValue(2, (by >> 7) & 1);
                    }
                    CanHelper.updateValue(3, (by >> 5) & 1);
                    CanHelper.updateValue(4, (by >> 4) & 1);
                    CanHelper.updateValue(5, (by >> 3) & 1);
                }
                if (CanBusState.isEnabled()) {
                    // Bytes 9 and 8 go to CanHelper.sendKey in that order, with true and 480, on
                    // every frame 17 while enabled and before the table lookup.
                    CanHelper.sendKey(data[offset + 9] & 255, data[offset + 8] & 255, true, 480);
                    CanKey = data[offset + 4] & 255;
                    int i3 = 0;
                    // Finds the first KeyCanKeyTable row whose first column equals the byte at offset +
                    // 4. With no match, i3 ends at KeyCanKeyTable.length. A nonzero match is remembered
                    // in TemCanKey and its second column is sent with state 0. A nonzero value not
                    // in the table sends nothing and keeps the old TemCanKey.
                    while (i3 < KeyCanKeyTable.length) {
                        if (CanKey == KeyCanKeyTable[i3][0]) {
                            if (CanKey != 0) {
                                TemCanKey = i3;
                            }
                            break;
                        }
                        i3++;
                    }
                    // Example: a frame with key byte 3 matches row 2, stores TemCanKey 2 and sends
                    // setKeyState(12, 0); the next frame with key byte 0 sends setKeyState(12, 1)
                    // and resets TemCanKey to 255.
                    if (CanKey != 0) {
                        if (i3 < KeyCanKeyTable.length) {
                            BusSender.setKeyState(KeyCanKeyTable[i3][1], 0);
                        }
                    } else {
                        // A value of 0 sends state 1 for the remembered row, then sets TemCanKey
                        // to the 255 sentinel so a second 0 sends nothing. TemCanKey starts at 255,
                        // so a 0 arriving before any match sends nothing.
                        if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
                            BusSender.setKeyState(KeyCanKeyTable[TemCanKey][1], 1);
                        }
                        TemCanKey = 255;
                    }
                }
                break;
            }
            case 18: {
                // The five flags as in frame 17 plus bit 2 as value 0, published for every
                // sCanbusId_H; the sDriverOnRight setting swaps only bits 7 and 6.
                byte b5 = data[offset + 4];
                if (DataCanbus.sDriverOnRight == 0) {
                    CanHelper.updateValue(1, (b5 >> 7) & 1);
                    CanHelper.updateValue(2, (b5 >> 6) & 1);
                } else {
                    CanHelper.updateValue(1, (b5 >> 6) & 1);
                    CanHelper.updateValue(2, (b5 >> 7) & 1);
                }
                CanHelper.updateValue(3, (b5 >> 5) & 1);
                CanHelper.updateValue(4, (b5 >> 4) & 1);
                CanHelper.updateValue(5, (b5 >> 3) & 1);
                CanHelper.updateValue(0, (b5 >> 2) & 1);
                break;
            }
            case 19:
                // Big-endian 16-bit values from byte pairs: shifting by 8 sign-extends a negative
                // byte, so the 65280 mask keeps only its eight bits. Example: bytes 0x12 and 0x34
                // give 4660, and 0xFF, 0x00 gives 65280, not a negative number.
                CanHelper.updateValue(97, (data[offset + 2] << 8) & 65280 | data[offset + 3] & 255);
                CanHelper.updateValue(98, (data[offset + 4] << 8) & 65280 | data[offset + 5] & 255);
                CanHelper.updateValue(99, (data[offset + 6] << 8) & 65280 | data[offset + 7] & 255);
                CanHelper.updateValue(100, (data[offset + 8] << 8) & 65280 | data[offset + 9] & 255);
                // The single byte at offset + 10 goes out unsigned, 0 to 255.
                CanHelper.updateValue(101, data[offset + 10] & 255);
                break;
            case 20:
                // Same layout as frame 19, moved to value ids 102 to 106.
                CanHelper.updateValue(102, (data[offset + 2] << 8) & 65280 | data[offset + 3] & 255);
                CanHelper.updateValue(103, (data[offset + 4] << 8) & 65280 | data[offset + 5] & 255);
                CanHelper.updateValue(104, (data[offset + 6] << 8) & 65280 | data[offset + 7] & 255);
                CanHelper.updateValue(105, (data[offset + 8] << 8) & 65280 | data[offset + 9] & 255);
                CanHelper.updateValue(106, data[offset + 10] & 255);
                break;
            case 21:
                // Same layout again, value ids 107 to 111.
                CanHelper.updateValue(107, (data[offset + 2] << 8) & 65280 | data[offset + 3] & 255);
                CanHelper.updateValue(108, (data[offset + 4] << 8) & 65280 | data[offset + 5] & 255);
                CanHelper.updateValue(109, (data[offset + 6] << 8) & 65280 | data[offset + 7] & 255);
                CanHelper.updateValue(110, (data[offset + 8] << 8) & 65280 | data[offset + 9] & 255);
                CanHelper.updateValue(111, data[offset + 10] & 255);
                break;
            case 22:
                // Bytes 2, 3 and 11 are published unsigned; bytes 4 to 10 are not read.
                CanHelper.updateValue(113, data[offset + 2] & 255);
                CanHelper.updateValue(114, data[offset + 3] & 255);
                CanHelper.updateValue(115, data[offset + 11] & 255);
                break;
            case 30:
                // Byte 3 holds four 2-bit fields, one per value, each moved into bits 24 and 25:
                // bits 7-6 go with bytes 4 and 5, bits 5-4 with bytes 2, 6 and 7, bits 3-2 with
                // bytes 8 and 9, bits 1-0 with bytes 2, 10 and 11. Example: byte 3 = 0xC0 with
                // bytes 4 and 5 = 0x01, 0x02 gives 0x3000102 for value 167.
                CanHelper.updateValue(167, new int[]{(data[offset + 3] & 192) << 18 | (data[offset + 4] & 255) << 8 | data[offset + 5] & 255});
                CanHelper.updateValue(168, new int[]{(data[offset + 3] & 48) << 20 | (data[offset + 2] & 255) << 16 | (data[offset + 6] & 255) << 8 | data[offset + 7] & 255});
                CanHelper.updateValue(169, (data[offset + 3] & 12) << 22 | (data[offset + 8] & 255) << 8 | data[offset + 9] & 255);
                CanHelper.updateValue(170, new int[]{data[offset + 11] & 255 | ((data[offset + 3] & 3) << 24 | (data[offset + 2] & 255) << 16 | (data[offset + 10] & 255) << 8)});
                break;
            case 31: {
                // Exactly 20 bytes from offset + 2 become characters one by one with no charset; a
                // byte above 127 is sign-extended by the char cast and lands between U+FF80 and
                // U+FFFF.
                StringBuffer sb = new StringBuffer(20);
                for (int k = offset + 2; k < offset + 22; k++) {
                    sb.append((char) data[k]);
                }
                // lastText is taken before setText replaces text, so sendStringParamTrue gets the
                // new and previous strings in that order, even when they are equal.
                lastText = text;
                setText(sb.toString());
                CanHelper.sendStringParamTrue(179, text, lastText);
                break;
            }
            case 49: {
                // Unpacks bit flags, the blowMode mapping, windLevel and the two temperature
                // bytes; which bits feed which value ids depends on sCanbusId_H.
                byte status = data[offset + 2];
                byte status2 = data[offset + 3];
                byte status3 = data[offset + 4];
                byte blowMode = data[offset + 6];
                byte windLevel = data[offset + 7];
                byte leftTemp = data[offset + 8];
                byte rightTemp = data[offset + 9];
                // Shifts bind tighter than &, so each expression reads one bit, here bit 6 of byte
                // 2 for every sCanbusId_H.
                CanHelper.updateValue(10, status >> 6 & 1);
                int type = DataCanbus.sCanbusId_H;
                // Other sCanbusId_H values take value 13 from bit 3 and also publish 53 and 62; 2,
                // 3, 4 and 6 take 13 as the two low bits of byte 2 instead, 0 to 3.
                if (type != 2 && type != 3 && type != 4 && type != 6) {
                    CanHelper.updateValue(53, status >> 5 & 1);
                    CanHelper.updateValue(13, status >> 3 & 1);
                    CanHelper.updateValue(62, status >> 2 & 1);
                } else {
                    CanHelper.updateValue(13, status & 3);
                }
                // sCanbusId_H 3 reads values 66 and 17 from bits 7 and 6 of byte 4; every other
                // value reads the same bits of byte 3.
                if (DataCanbus.sCanbusId_H == 3) {
                    CanHelper.updateValue(66, status3 >> 7 & 1);
                    CanHelper.updateValue(17, status3 >> 6 & 1);
                } else {
                    CanHelper.updateValue(66, status2 >> 7 & 1);
                    CanHelper.updateValue(17, status2 >> 6 & 1);
                }
                int type2 = DataCanbus.sCanbusId_H;
                if (type2 != 2 && type2 != 3 && type2 != 4 && type2 != 6) {
                    CanHelper.updateValue(11, status2 >> 6 & 1);
                    // Two 2-bit fields of byte 4, bits 1-0 for value 29 and bits 3-2 for value 30,
                    // each 0 to 3.
                    CanHelper.updateValue(29, status3 >> 0 & 3);
                    CanHelper.updateValue(30, status3 >> 2 & 3);
                    // blow mode code -> three direction flags
                    int flag49;
                    int flag19;
                    int flag20;
                    // blowMode is a signed byte, so codes above 127 arrive negative and land in
                    // default. Example: code 13 sets flags 49 and 19, code 14 sets all three, and
                    // an unlisted code such as 4 clears all three.
                    switch (blowMode) {
                        case 1:
                        case 2:
                        case 11:
                            flag49 = 1;
                            flag19 = 0;
                            flag20 = 0;
                            break;
                        case 3:
                            flag49 = 0;
                            flag19 = 0;
                            flag20 = 1;
                            break;
                        case 5:
                            flag49 = 0;
                            flag19 = 1;
                            flag20 = 1;
                            break;
                        case 6:
                            flag49 = 0;
                            flag19 = 1;
                            flag20 = 0;
                            break;
                        case 12:
                            flag49 = 1;
                            flag19 = 0;
                            flag20 = 1;
                            break;
                        case 13:
                            flag49 = 1;
                            flag19 = 1;
                            flag20 = 0;
                            break;
                        case 14:
                            flag49 = 1;
                            flag19 = 1;
                            flag20 = 1;
                            break;
                        default:
                            flag49 = 0;
                            flag19 = 0;
                            flag20 = 0;
                            break;
                    }
                    CanHelper.updateValue(49, flag49);
                    CanHelper.updateValue(19, flag19);
                    CanHelper.updateValue(20, flag20);
                } else {
                    // Value 36 comes from bit 3 of byte 3 and is published only for sCanbusId_H 2,
                    // 3, 4 and 6.
                    CanHelper.updateValue(36, status2 >> 3 & 1);
                    // blow mode code -> four direction flags
                    int flag49;
                    int flag18;
                    int flag19;
                    int flag20;
                    // In this table code 1 alone sets flag 49 and codes 11 to 14 set flag 18, so
                    // code 12 gives 18 and 20; code 2, which sets 49 in the other table, clears
                    // all four here.
                    switch (blowMode) {
                        case 1:
                            flag49 = 1;
                            flag18 = 0;
                            flag19 = 0;
                            flag20 = 0;
                            break;
                        case 3:
                            flag49 = 0;
                            flag18 = 0;
                            flag19 = 0;
                            flag20 = 1;
                            break;
                        case 5:
                            flag49 = 0;
                            flag18 = 0;
                            flag19 = 1;
                            flag20 = 1;
                            break;
                        case 6:
                            flag49 = 0;
                            flag18 = 0;
                            flag19 = 1;
                            flag20 = 0;
                            break;
                        case 11:
                            flag49 = 0;
                            flag18 = 1;
                            flag19 = 0;
                            flag20 = 0;
                            break;
                        case 12:
                            flag49 = 0;
                            flag18 = 1;
                            flag19 = 0;
                            flag20 = 1;
                            break;
                        case 13:
                            flag49 = 0;
                            flag18 = 1;
                            flag19 = 1;
                            flag20 = 0;
                            break;
                        case 14:
                            flag49 = 0;
                            flag18 = 1;
                            flag19 = 1;
                            flag20 = 1;
                            break;
                        default:
                            flag49 = 0;
                            flag18 = 0;
                            flag19 = 0;
                            flag20 = 0;
                            break;
                    }
                    CanHelper.updateValue(49, flag49);
                    CanHelper.updateValue(18, flag18);
                    CanHelper.updateValue(19, flag19);
                    CanHelper.updateValue(20, flag20);
                }
                CanHelper.updateValue(21, windLevel);
                // When the boolean system property read here is true, the bytes feeding values 27
                // and 28 trade places; it defaults to false, keeping byte 8 for 27 and byte 9 for
                // 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    CanHelper.updateValue(27, rightTemp & 0xff);
                    CanHelper.updateValue(28, leftTemp & 0xff);
                } else {
                    CanHelper.updateValue(27, leftTemp & 0xff);
                    CanHelper.updateValue(28, rightTemp & 0xff);
                }
                if (CanBusState.isEnabled()) {
                    // Both branches compute 600 + 5 * raw, so the test below only filters raw 0:
                    // raw 40 sends tempOut(800), raw 80 sends 1000, and raw 0 gives 600 and sends
                    // nothing. Byte 13 is read only while CanBusState.isEnabled().
                    int raw = data[offset + 13] & 0xff;
                    int gauge;
                    if (raw >= 80) {
                        gauge = raw * 5 + 1000 - 400;
                    } else {
                        gauge = 1000 - (400 - raw * 5);
                    }
                    if (gauge > 600) {
                        HandlerMain.tempOut(gauge);
                    }
                }
                break;
            }
            case 65:
                // Radar values pass on when the bus is enabled, and for sCanbusId_H 3 even when it
                // is not.
                if (CanBusState.isEnabled() || DataCanbus.sCanbusId_H == 3) {
                    int value1 = data[offset + 6] & 255;
                    int value2 = data[offset + 7] & 255;
                    int s1 = data[offset + 2] & 255;
                    int s2 = data[offset + 3] & 255;
                    int s3 = data[offset + 4] & 255;
                    int s4 = data[offset + 5] & 255;
                    int s5 = data[offset + 8] & 255;
                    int s6 = data[offset + 9] & 255;
                    // Bytes 2 and 5, for radarRl and radarRr, scale 0 to 60 onto 0 to 6, so 45
                    // gives 270 / 60 = 4; any larger byte reports 15.
                    if ((data[offset + 2] & 255) > 60) {
                        HandlerMain.radarRl(15);
                    } else {
                        HandlerMain.radarRl((s1 * 6) / 60);
                    }
                    // Bytes 3 and 4 scale 0 to 166 onto 0 to 10, so 83 gives 830 / 166 = 5;
                    // anything above 166 reports 15.
                    if ((data[offset + 3] & 255) > 166) {
                        HandlerMain.radarRml(15);
                    } else {
                        HandlerMain.radarRml((s2 * 10) / 166);
                    }
                    if ((data[offset + 4] & 255) > 166) {
                        HandlerMain.radarRmr(15);
                    } else {
                        HandlerMain.radarRmr((s3 * 10) / 166);
                    }
                    if ((data[offset + 5] & 255) > 60) {
                        HandlerMain.radarRr(15);
                    } else {
                        HandlerMain.radarRr((s4 * 6) / 60);
                    }
                    int key5 = data[offset + 6] & 255;
                    int key6 = data[offset + 7] & 255;
                    int key7 = data[offset + 8] & 255;
                    int key8 = data[offset + 9] & 255;
                    // Compares the raw bytes at offsets 6 to 9 with the copies kept in
                    // CanbusState. Only a change stores them. When sHostBackcar is also 0, a change
                    // sets HandlerMain.radar(1), loads radarnum with 4 and posts
                    // CanbusState.countdownTask. Identical repeated frames post nothing.
                    if (CanbusState.RadarFl != key5 || CanbusState.RadarFml != key6 || CanbusState.RadarFmr != key7 || CanbusState.RadarFr != key8) {
                        CanbusState.RadarFl = key5;
                        CanbusState.RadarFml = key6;
                        CanbusState.RadarFmr = key7;
                        CanbusState.RadarFr = key8;
                        if (DataMain.sHostBackcar == 0) {
                            HandlerMain.radar(1);
                            CanbusState.radarnum = 4;
                            BusSender.post(CanbusState.countdownTask);
                        }
                    }
                    // Bytes 6 to 9 scale by 127 onto 0 to 10, so 64 gives 640 / 127 = 5; values
                    // past the limit report 15.
                    if ((data[offset + 6] & 255) >= 127) {
                        HandlerMain.radarFl(15);
                    } else {
                        HandlerMain.radarFl((value1 * 10) / 127);
                    }
                    if ((data[offset + 7] & 255) > 127) {
                        HandlerMain.radarFml(15);
                    } else {
                        HandlerMain.radarFml((value2 * 10) / 127);
                    }
                    if ((data[offset + 8] & 255) > 127) {
                        HandlerMain.radarFmr(15);
                    } else {
                        HandlerMain.radarFmr((s5 * 10) / 127);
                    }
                    if ((data[offset + 9] & 255) > 127) {
                        HandlerMain.radarFr(15);
                    } else {
                        HandlerMain.radarFr((s6 * 10) / 127);
                    }
                }
                break;
            case 66:
                if (CanBusState.isEnabled() || DataCanbus.sCanbusId_H == 3) {
                    // Eight side values each scale the whole 0 to 255 byte onto 0 to 10 with no 15
                    // cap: 128 gives 1280 / 255 = 5 and 255 gives 10. Bytes 6 to 9 feed the
                    // radarLS calls and bytes 2 to 5 the radarRS calls.
                    HandlerMain.radarLSF(((data[offset + 6] & 255) * 10) / 255);
                    HandlerMain.radarLSMF(((data[offset + 7] & 255) * 10) / 255);
                    HandlerMain.radarLSMB(((data[offset + 8] & 255) * 10) / 255);
                    HandlerMain.radarLSB(((data[offset + 9] & 255) * 10) / 255);
                    HandlerMain.radarRSF(((data[offset + 2] & 255) * 10) / 255);
                    HandlerMain.radarRSMF(((data[offset + 3] & 255) * 10) / 255);
                    HandlerMain.radarRSMB(((data[offset + 4] & 255) * 10) / 255);
                    HandlerMain.radarRSB(((data[offset + 5] & 255) * 10) / 255);
                }
                break;
            case 69:
                // Frames 69 to 72 and several below pair one bit of a leading byte, moved into bit
                // 8 (value 256), with a setting in the low bits. Here bit 7 of byte 2 becomes bit
                // 8 and bit 7 of byte 3 becomes bit 0, so 0x80, 0x80 publishes 257.
                CanHelper.updateValue(116, new int[]{(0x80 & data[offset + 3]) >> 7 | (data[offset + 2] & 0x80) << 1});
                // Bytes 4 to 7 are reduced by one and clamped to 0 to 8, and bits 6 to 3 of byte 2
                // supply bit 8; byte 4 = 0 gives 0, byte 4 = 5 gives 4 and byte 4 = 20 gives 8.
                CanHelper.updateValue(117, (data[offset + 2] & 0x40) << 2 | clamp((data[offset + 4] & 0xff) - 1));
                CanHelper.updateValue(118, (data[offset + 2] & 0x20) << 3 | clamp((data[offset + 5] & 0xff) - 1));
                CanHelper.updateValue(119, (0x10 & data[offset + 2]) << 4 | clamp((data[offset + 6] & 0xff) - 1));
                CanHelper.updateValue(120, new int[]{clamp((0xff & data[offset + 7]) - 1) | (data[offset + 2] & 8) << 5});
                // Value 121 takes the top two bits of byte 8 as 0 to 3 and value 122 its bit 5;
                // bit 2 of byte 2 is not read in this frame.
                CanHelper.updateValue(121, new int[]{(data[offset + 2] & 2) << 7 | (data[offset + 8] & 0xc0) >> 6});
                CanHelper.updateValue(122, new int[]{(data[offset + 8] & 0x20) >> 5 | (data[offset + 2] & 1) << 8});
                break;
            case 70:
                // Values 124 and 125 both take bit 8 from bit 6 of byte 2, and 125 carries byte 4
                // unsigned below it.
                CanHelper.updateValue(123, new int[]{(data[offset + 2] & 0x80) << 1});
                CanHelper.updateValue(124, (data[offset + 2] & 0x40) << 2 | (data[offset + 3] & 0x80) >> 7);
                CanHelper.updateValue(125, new int[]{data[offset + 4] & 0xff | (data[offset + 2] & 0x40) << 2});
                break;
            case 71:
                // Value 126 puts bit 7 of byte 2 over the top two bits of byte 9, and 127 and 128
                // both take bit 6 of byte 2 over bit 5 and the low five bits (0 to 31) of byte 9.
                // Values 129 to 131 pair bits 7 to 5 of byte 3 with the same bits of byte 10, and
                // 132 to 135 pair bit 7 of bytes 4 to 7 with bit 7 of bytes 11 to 14.
                CanHelper.updateValue(126, new int[]{(data[offset + 9] & 0xc0) >> 6 | (data[offset + 2] & 0x80) << 1});
                CanHelper.updateValue(127, (data[offset + 2] & 0x40) << 2 | (data[offset + 9] & 0x20) >> 5);
                CanHelper.updateValue(128, (data[offset + 2] & 0x40) << 2 | data[offset + 9] & 0x1f);
                CanHelper.updateValue(129, new int[]{(data[offset + 3] & 0x80) << 1 | (data[offset + 10] & 0x80) >> 7});
                CanHelper.updateValue(130, (data[offset + 3] & 0x40) << 2 | (data[offset + 10] & 0x40) >> 6);
                CanHelper.updateValue(131, new int[]{(data[offset + 10] & 0x20) >> 5 | (data[offset + 3] & 0x20) << 3});
                CanHelper.updateValue(132, (data[offset + 4] & 0x80) << 1 | (data[offset + 11] & 0x80) >> 7);
                CanHelper.updateValue(133, (data[offset + 5] & 0x80) << 1 | (data[offset + 12] & 0x80) >> 7);
                CanHelper.updateValue(134, (data[offset + 6] & 0x80) << 1 | (data[offset + 13] & 0x80) >> 7);
                CanHelper.updateValue(135, new int[]{(data[offset + 14] & 0x80) >> 7 | (data[offset + 7] & 0x80) << 1});
                break;
            case 72:
                // data[offset + 2] & 0x100 reads the sign of the byte: a negative byte is
                // sign-extended to int, so bit 8 is set exactly when bit 7 of the byte is.
                // Example: bytes 0x80, 0x80 give 257, and bytes 0x7F, 0x80 give 1.
                CanHelper.updateValue(218, data[offset + 3] >> 7 & 1 | data[offset + 2] & 0x100);
                break;
            case 100: {
                int type = DataCanbus.sCanbusId_H;
                if (type != 2 && type != 3 && type != 4 && type != 6) {
                    // Other sCanbusId_H values publish three values from bits of bytes 2 to 5; 2,
                    // 3, 4 and 6 publish seven, reusing ids 137 and 138 with another bit layout
                    // and adding 226 to 230.
                    CanHelper.updateValue(136, (data[offset + 2] & 0x80) << 1 | (data[offset + 4] & 0xc0) >> 6);
                    CanHelper.updateValue(137, new int[]{(data[offset + 3] & 0x80) << 1 | (data[offset + 5] & 0xc0) >> 6});
                    CanHelper.updateValue(138, new int[]{(data[offset + 5] & 0x20) >> 5 | (data[offset + 3] & 0x40) << 2});
                } else {
                    byte b3 = data[offset + 2];
                    byte b4 = data[offset + 3];
                    byte b5 = data[offset + 4];
                    byte b6 = data[offset + 5];
                    // Each value pairs one of bits 7 to 4 of b3 or b4, moved to bit 8, with the
                    // matching bit of b5 or b6; b5 >> 7 & 1 is 1 for a negative byte despite the
                    // sign-extending shift.
                    CanHelper.updateValue(226, (b3 & 0x80) << 1 | b5 >> 7 & 1);
                    CanHelper.updateValue(227, (b3 & 0x40) << 2 | b5 >> 6 & 1);
                    CanHelper.updateValue(228, (b3 & 0x20) << 3 | b5 >> 5 & 1);
                    CanHelper.updateValue(138, (b4 & 0x80) << 1 | b6 >> 7 & 1);
                    CanHelper.updateValue(229, (b4 & 0x40) << 2 | b6 >> 6 & 1);
                    CanHelper.updateValue(137, (b4 & 0x20) << 3 | b6 >> 5 & 1);
                    CanHelper.updateValue(230, b6 >> 4 & 1 | (b4 & 0x10) << 4);
                }
                break;
            }
            case 104: {
                int type = DataCanbus.sCanbusId_H;
                if (type != 2 && type != 3 && type != 4 && type != 6) {
                    // Other sCanbusId_H values get 1- and 2-bit fields of byte 5 with bits 5 to 2
                    // of byte 2 above them, byte 6 alone, and bytes 7 to 10 whole with bits of
                    // bytes 3 and 4 as bit 8.
                    CanHelper.updateValue(139, new int[]{(data[offset + 2] & 0x20) << 3 | (data[offset + 5] & 0x30) >> 4});
                    CanHelper.updateValue(140, (0x10 & data[offset + 2]) << 4 | (data[offset + 5] & 8) >> 3);
                    CanHelper.updateValue(141, (data[offset + 2] & 8) << 5 | (data[offset + 5] & 4) >> 2);
                    CanHelper.updateValue(142, new int[]{(data[offset + 5] & 2) >> 1 | (data[offset + 2] & 4) << 6});
                    CanHelper.updateValue(143, data[offset + 6] & 0xff);
                    CanHelper.updateValue(144, new int[]{(data[offset + 3] & 0x40) << 2 | data[offset + 7] & 0xff});
                    CanHelper.updateValue(145, (data[offset + 3] & 0x20) << 3 | data[offset + 8] & 0xff);
                    CanHelper.updateValue(146, new int[]{(data[offset + 4] & 0x80) << 1 | data[offset + 9] & 0xff});
                    CanHelper.updateValue(147, new int[]{data[offset + 10] & 0xff | (data[offset + 4] & 0x40) << 2});
                } else {
                    byte b3 = data[offset + 2];
                    byte b4 = data[offset + 5];
                    byte b5 = data[offset + 6];
                    byte b6 = data[offset + 7];
                    // For 2, 3, 4 and 6, bits 5 to 0 of byte 2 move into bit 8 above fields of
                    // byte 5 or above byte 6, and value 225 is byte 7 as read.
                    CanHelper.updateValue(220, (b3 >> 5 & 1) << 8 | b4 >> 6 & 1);
                    CanHelper.updateValue(221, (b3 >> 4 & 1) << 8 | b4 >> 5 & 1);
                    CanHelper.updateValue(175, (b3 >> 3 & 1) << 8 | b4 >> 4 & 1);
                    CanHelper.updateValue(222, (b3 >> 1 & 1) << 8 | b4 >> 2 & 3);
                    CanHelper.updateValue(223, b4 >> 0 & 3 | (b3 & 1) << 8);
                    CanHelper.updateValue(224, (b3 >> 2 & 1) << 8 | b5);
                    CanHelper.updateValue(225, b6);
                }
                break;
            }
            case 105:
                // Bits 7 to 5 of byte 2 become bit 8 above the same bits of byte 4 for values 148
                // to 150, and bits 7 and 6 of byte 3 do the same over byte 5 for 151 and 152.
                // Example: 0x80 in both bytes 2 and 4 gives 257 for value 148.
                CanHelper.updateValue(148, new int[]{(data[offset + 2] & 0x80) << 1 | (data[offset + 4] & 0x80) >> 7});
                CanHelper.updateValue(149, (data[offset + 2] & 0x40) << 2 | (data[offset + 4] & 0x40) >> 6);
                CanHelper.updateValue(150, (data[offset + 2] & 0x20) << 3 | (data[offset + 4] & 0x20) >> 5);
                CanHelper.updateValue(151, new int[]{(data[offset + 3] & 0x80) << 1 | (data[offset + 5] & 0x80) >> 7});
                CanHelper.updateValue(152, new int[]{(data[offset + 5] & 0x40) >> 6 | (data[offset + 3] & 0x40) << 2});
                break;
            case 113: {
                int type = DataCanbus.sCanbusId_H;
                if (type == 2 || type == 3 || type == 4 || type == 6) {
                    // Only sCanbusId_H 2, 3, 4 and 6; values 116 to 120 share ids with frame 69,
                    // but here bit 8 of 116 is the sign of byte 2 and 117 to 120 are bytes 4 to 7
                    // as read.
                    CanHelper.updateValue(116, data[offset + 2] & 0x100 | data[offset + 3] >> 7 & 1);
                    CanHelper.updateValue(117, data[offset + 4]);
                    CanHelper.updateValue(118, data[offset + 5]);
                    CanHelper.updateValue(119, data[offset + 6]);
                    CanHelper.updateValue(120, data[offset + 7]);
                }
                break;
            }
            case 116: {
                // A count byte and up to 16 entries: the count is capped at 16, slots below it get
                // {slot, unsigned byte at offset + 3 + slot} and the rest {slot, 0}. Example:
                // count 3 fills slots 0 to 2 from bytes 3 to 5 and zeroes slots 3 to 15.
                int m = data[offset + 2] & 255;
                if (m > 16) {
                    m = 16;
                }
                if (m > 0) {
                    for (int i = 0; i < m; i++) {
                        int[] newArr = {i, data[offset + 3 + i] & 255};
                        // updateIfChanged compares the new pair with the stored one, and the new
                        // array is kept only when it returns true, so presetValues tracks the
                        // pairs that call accepted and register can replay them.
                        if (CanHelper.updateIfChanged(171, newArr, presetValues[i])) {
                            presetValues[i] = newArr;
                        }
                    }
                    for (int i = m; i < 16; i++) {
                        int[] newArr = {i, 0};
                        if (CanHelper.updateIfChanged(171, newArr, presetValues[i])) {
                            presetValues[i] = newArr;
                        }
                    }
                    break;
                }
                // Count 0 zeroes all 16 slots, the same result the branch above gives for slots at
                // or past the count.
                for (int k = 0; k < 16; k++) {
                    int[] newArr = {k, 0};
                    if (CanHelper.updateIfChanged(171, newArr, presetValues[k])) {
                        presetValues[k] = newArr;
                    }
                }
                break;
            }
            case 117: {
                // Same scheme as frame 116, capped at 7 slots for code 172 and levelValues; a
                // count byte of 200 is treated as 7.
                int j21 = data[offset + 2] & 255;
                if (j21 > 7) {
                    j21 = 7;
                }
                if (j21 > 0) {
                    for (int i = 0; i < j21; i++) {
                        int[] newArr = {i, data[offset + 3 + i] & 255};
                        if (CanHelper.updateIfChanged(172, newArr, levelValues[i])) {
                            levelValues[i] = newArr;
                        }
                    }
                    for (int i = j21; i < 7; i++) {
                        int[] newArr = {i, 0};
                        if (CanHelper.updateIfChanged(172, newArr, levelValues[i])) {
                            levelValues[i] = newArr;
                        }
                    }
                    break;
                }
                for (int k = 0; k < 7; k++) {
                    int[] newArr = {k, 0};
                    if (CanHelper.updateIfChanged(172, newArr, levelValues[k])) {
                        levelValues[k] = newArr;
                    }
                }
                break;
            }
            case 118:
                // Values 153 to 160 each pair one bit of byte 2, as bit 8, with the same bit of
                // byte 4, from bit 7 down to bit 0, and 161 pairs bit 7 of byte 3 with bit 7 of
                // byte 5. Example: bit 2 set in both bytes gives 257 for value 158.
                CanHelper.updateValue(153, new int[]{(data[offset + 4] & 128) >> 7 | (data[offset + 2] & 128) << 1});
                CanHelper.updateValue(154, ((data[offset + 2] & 64) << 2) | ((data[offset + 4] & 64) >> 6));
                CanHelper.updateValue(155, ((data[offset + 2] & 32) << 3) | ((data[offset + 4] & 32) >> 5));
                CanHelper.updateValue(156, new int[]{(data[offset + 4] & 16) >> 4 | (data[offset + 2] & 16) << 4});
                CanHelper.updateValue(157, new int[]{(data[offset + 4] & 8) >> 3 | (data[offset + 2] & 8) << 5});
                CanHelper.updateValue(158, ((data[offset + 2] & 4) << 6) | (data[offset + 4] & 4) >> 2);
                CanHelper.updateValue(159, ((data[offset + 2] & 2) << 7) | (data[offset + 4] & 2) >> 1);
                CanHelper.updateValue(160, ((data[offset + 2] & 1) << 8) | (data[offset + 4] & 1));
                CanHelper.updateValue(161, new int[]{(data[offset + 5] & 128) >> 7 | (data[offset + 3] & 128) << 1});
                break;
            case 119: {
                // Same list scheme with 7 slots, code 173 and bandValues.
                int j3_1 = data[offset + 2] & 255;
                if (j3_1 > 7) {
                    j3_1 = 7;
                }
                if (j3_1 > 0) {
                    for (int i = 0; i < j3_1; i++) {
                        int[] newArr = {i, data[offset + 3 + i] & 255};
                        if (CanHelper.updateIfChanged(173, newArr, bandValues[i])) {
                            bandValues[i] = newArr;
                        }
                    }
                    for (int i = j3_1; i < 7; i++) {
                        int[] newArr = {i, 0};
                        if (CanHelper.updateIfChanged(173, newArr, bandValues[i])) {
                            bandValues[i] = newArr;
                        }
                    }
                    break;
                }
                for (int k = 0; k < 7; k++) {
                    int[] newArr = {k, 0};
                    if (CanHelper.updateIfChanged(173, newArr, bandValues[k])) {
                        bandValues[k] = newArr;
                    }
                }
                break;
            }
            case 125:
                // Byte 3 as read, with bit 7 of byte 2 moved to bit 8.
                CanHelper.updateValue(273, data[offset + 3] | (data[offset + 2] & 0x80) << 1);
                break;
            case 133:
                // Bit 5 of byte 3 as the low bit and bit 5 of byte 2 as bit 8.
                CanHelper.updateValue(162, new int[]{(data[offset + 3] & 32) >> 5 | (data[offset + 2] & 32) << 3});
                break;
            case 193: {
                int type = DataCanbus.sCanbusId_H;
                if (type != 2 && type != 3 && type != 4 && type != 6) {
                    // Other sCanbusId_H values: 180 is bit 7 of byte 3 alone, 163 to 166 pair bits
                    // 5 to 2 of byte 2 as bit 8 with fields of bytes 3 and 4, and 174 is 1 exactly
                    // when bit 5 of byte 3 is clear, the inverse of the low bit of 163.
                    CanHelper.updateValue(180, new int[]{(data[offset + 3] & 128) >> 7});
                    CanHelper.updateValue(163, new int[]{((data[offset + 2] & 32) << 3) | ((data[offset + 3] & 32) >> 5)});
                    CanHelper.updateValue(164, ((data[offset + 2] & 16) << 4) | ((data[offset + 3] & 24) >> 3));
                    CanHelper.updateValue(165, ((data[offset + 2] & 8) << 5) | ((data[offset + 3] & 6) >> 1));
                    CanHelper.updateValue(166, ((data[offset + 2] & 4) << 6) | ((data[offset + 4] & 192) >> 6));
                    CanHelper.updateValue(174, (data[offset + 3] & 32) == 0 ? 1 : 0);
                } else {
                    byte b9 = data[offset + 2];
                    byte b10 = data[offset + 3];
                    byte b11 = data[offset + 4];
                    // For 2, 3, 4 and 6, values 231 to 236 put bits 7 to 2 of byte 2 into bit 8
                    // above single bits or 2-bit fields of bytes 3 and 4.
                    CanHelper.updateValue(231, ((b9 & 128) << 1) | ((b10 >> 7) & 1));
                    CanHelper.updateValue(232, ((b9 & 64) << 2) | ((b10 >> 6) & 1));
                    CanHelper.updateValue(233, ((b9 & 32) << 3) | ((b10 >> 5) & 1));
                    CanHelper.updateValue(234, ((b9 & 16) << 4) | ((b10 >> 3) & 3));
                    CanHelper.updateValue(235, ((b10 >> 1) & 3) | ((b9 & 8) << 5));
                    CanHelper.updateValue(236, ((b11 >> 6) & 3) | ((b9 & 4) << 6));
                }
                break;
            }
            case 195: {
                byte b3 = data[offset + 2];
                byte b4 = data[offset + 4];
                byte b5 = data[offset + 5];
                byte b6 = data[offset + 6];
                byte b7 = data[offset + 7];
                byte b8 = data[offset + 8];
                byte b9 = data[offset + 9];
                byte b10 = data[offset + 10];
                byte b11 = data[offset + 11];
                // Byte 2 as read, bit 0 of byte 4, two big-endian 16-bit values from bytes 5-6 and
                // 7-8, byte 9 unsigned times 100 (25 gives 2500), a 9-bit value and bit 7 of byte
                // 11; byte 3 is not read.
                CanHelper.updateValue(237, b3);
                CanHelper.updateValue(238, b4 & 1);
                CanHelper.updateValue(239, b5 << 8 & 0xff00 | b6 & 0xff);
                CanHelper.updateValue(240, b7 << 8 & 0xff00 | b8 & 0xff);
                CanHelper.updateValue(241, (b9 & 0xff) * 100);
                // Bit 0 of byte 11 becomes bit 8 above byte 10, so 1 and 0x2C give 300; the 0xff00
                // mask keeps only that one bit.
                CanHelper.updateValue(242, (b11 & 1) << 8 & 0xff00 | b10 & 0xff);
                CanHelper.updateValue(243, b11 >> 7 & 1);
                break;
            }
            case 196:
                CanHelper.updateValue(274, data[offset + 3] | ((data[offset + 2] & 128) << 1));
                CanHelper.updateValue(275, data[offset + 4] | ((data[offset + 2] & 64) << 2));
                break;
            case 240:
                // The name is the bytes from offset + 2 to the end of the frame, decoded by the
                // String constructor with the platform default charset; a length below 2 makes the
                // constructor throw.
                CanHelper.setDisplayName(new String(data, offset + 2, length - 2));
                break;
            default:
                break;
        }
    }

    /**
     * Replaces text only when the new value differs, by reference for null and by equals
     * otherwise; either way text ends up equal to str.
     */
    public final void setText(String str) {
        if (str == null) {
            if (text != str) {
                text = str;
            }
        } else if (!str.equals(text)) {
            text = str;
        }
    }

    /**
     * Limits to 0 to 8: -1 gives 0, 5 stays 5 and 12 gives 8.
     */
    public final int clamp(int i) {
        return i < 0 ? 0 : (i <= 8) ? i : 8;
    }

    /**
     * Writes the volume or mute text frame of the long layout and holds off the next status frame;
     * sCanbusId_H 2, 3, 4 and 6 return before countdown is touched.
     */
    public void sendVolumeOrMute() {
        int[] payload = new int[25];
        int carType = DataCanbus.sCanbusId_H;
        if (carType == 2 || carType == 3 || carType == 4 || carType == 6) {
            return;
        }
        // Set before the frame is built, so the next four countdownTask runs send no status frame.
        countdown = 4;
        for (int i3 = 0; i3 < 25; i3++) {
            payload[i3] = 32;
        }
        payload[0] = 26;
        payload[1] = 145;
        payload[2] = modeCode();
        int volume;
        // Muted when DataSound.sMuteSrc is 1 or the destination volume is 0; volume is assigned
        // only when the first test fails, which is the only way into the else branch that reads
        // it.
        if (DataSound.sMuteSrc == 1 || (volume = DataSound.sVolDst) == 0) {
            payload[3] = 77;
            payload[4] = 85;
            payload[5] = 84;
            payload[6] = 69;
        } else {
            payload[3] = 86;
            payload[4] = 79;
            payload[5] = 76;
            // Volume 25 fills indices 7 and 8 with '2' and '5'; volume 7 leaves index 7 a space
            // and puts '7' at 8.
            if (volume >= 10) {
                payload[7] = (volume / 10) + 48;
            }
            payload[8] = (volume % 10) + 48;
        }
        // The 25 payload values follow the 227 prefix, each cast to byte, so header 145 goes out
        // as -111.
        int[] frame = new int[25 + 1];
        frame[0] = 227;
        for (int i4 = 0; i4 < 25; i4++) {
            frame[i4 + 1] = (byte) payload[i4];
        }
        ToolkitDev.writeMcu(frame);
    }

    /**
     * Every command frame starts with 227, the same first value the status and volume frames use.
     */
    public final void sendCommand(int command, int first, int second) {
        // Command 26 sends 1 in place of 2 and drops second. All other commands send both argument
        // values.
        if (command != 26) {
            ToolkitDev.writeMcu(227, 2, command, first, second);
        } else {
            ToolkitDev.writeMcu(227, 1, command, first);
        }
    }

    /**
     * Sends at most 12 characters of str in a 16-value frame; shorter text is padded with spaces,
     * and null sends nothing.
     */
    public final void sendText(String str) {
        if (str == null) {
            return;
        }
        // The cap counts characters of str, and the bytes copied come from getBytes in the
        // platform default charset.
        int max = str.length() > 12 ? 12 : str.length();
        byte[] textBytes = new byte[12];
        byte[] bytes = str.getBytes();
        for (int j = 0; j < max; j++) {
            textBytes[j] = bytes[j];
        }
        int[] buffer = new int[16];
        for (int j = 0; j < 16; j++) {
            buffer[j] = 32;
        }
        // As bytes, -29 and -31 have the bit patterns of 227 and 225, the prefix and second header
        // value of the short status frame; index 3 holds 10, the code modeCode returns for app ids
        // 2 and 3.
        buffer[0] = -29;
        buffer[1] = 13;
        buffer[2] = -31;
        buffer[3] = 10;
        for (int j = 0; j < max; j++) {
            buffer[4 + j] = textBytes[j];
        }
        ToolkitDev.writeMcu(buffer);
    }

    /**
     * The label follows DataBt.sPhoneState, and states outside 0 to 6 send two spaces; the frame
     * layout is the one sendText uses.
     */
    public final void sendBtStatus(byte btByte) {
        String btText;
        switch (DataBt.sPhoneState) {
            case 0:
                btText = "BT DISCONNECT";
                break;
            case 1:
                btText = "BT LINK";
                break;
            case 2:
                btText = "BT CONNECTED";
                break;
            case 3:
                btText = "BT DIALING";
                break;
            case 4:
                btText = "BT RINGING";
                break;
            case 5:
                btText = "BT TALKING";
                break;
            case 6:
                btText = "BT PAIRING";
                break;
            default:
                btText = "  ";
                break;
        }
        // Labels are cut to 12 characters, so state 0 sends 'BT DISCONNEC'.
        int max = btText.length() > 12 ? 12 : btText.length();
        byte[] textBytes = new byte[12];
        byte[] bytes = btText.getBytes();
        for (int j = 0; j < max; j++) {
            textBytes[j] = bytes[j];
        }
        int[] buffer = new int[16];
        for (int j = 0; j < 16; j++) {
            buffer[j] = 32;
        }
        buffer[0] = -29;
        buffer[1] = 13;
        buffer[2] = -31;
        buffer[3] = 10;
        for (int j = 0; j < max; j++) {
            buffer[4 + j] = textBytes[j];
        }
        ToolkitDev.writeMcu(buffer);
    }

    /**
     * Returns null for every request id.
     */
    @Override
    public ModuleObject get(int requestId, int[] ints, float[] flts, String[] strs) {
        return null;
    }

    /**
     * Turns a request id and its values into one command frame through sendCommand or
     * ToolkitDev.writeMcu. Many branches normalise bArr[0] in place, so afterwards the caller's
     * array holds the value actually sent; guarded branches send nothing for a null or empty
     * array.
     */
    @Override
    public void cmd(int requestId, int[] bArr, float[] fArr, String[] strArr) {
        switch (requestId) {
            case 1:
                // Zero-based choices are shifted to one-based and clamped to 1 to 2: 0 sends 1, 1
                // sends 2 and 5 sends 2.
                if (bArr != null && bArr.length > 0) {
                    bArr[0]++;
                    if (bArr[0] < 1) {
                        bArr[0] = 1;
                    } else if (bArr[0] > 2) {
                        bArr[0] = 2;
                    }
                    sendCommand(202, 1, bArr[0]);
                }
                return;
            case 22:
                // bArr[1] is read, so shorter arrays send nothing; callers must pass at least
                // two entries (three for id 23).
                if (bArr != null && bArr.length > 1) {
                    ToolkitDev.writeMcu(227, 2, 58, bArr[0], bArr[1]);
                }
                return;
            case 23:
                // Three values go straight through as command and two arguments.
                if (bArr != null && bArr.length > 2) {
                    ToolkitDev.writeMcu(227, 2, bArr[0], bArr[1], bArr[2]);
                }
                return;
            case 104:
                // bArr[0] picks the sub-code: 1 or 2 use 2, 3 or 4 use 3, 5 or 6 use 4, and 7 uses
                // 5 with a fixed 0 in place of bArr[1]; any other value sends nothing.
                if (bArr != null && bArr.length > 0) {
                    if (bArr[0] == 1 || bArr[0] == 2) {
                        ToolkitDev.writeMcu(227, 3, 139, 2, bArr[0], bArr[1]);
                    } else if (bArr[0] == 3 || bArr[0] == 4) {
                        ToolkitDev.writeMcu(227, 3, 139, 3, bArr[0], bArr[1]);
                    } else if (bArr[0] == 5 || bArr[0] == 6) {
                        ToolkitDev.writeMcu(227, 3, 139, 4, bArr[0], bArr[1]);
                    } else if (bArr[0] == 7) {
                        ToolkitDev.writeMcu(227, 3, 139, 5, bArr[0], 0);
                    }
                }
                return;
            case 105:
                ToolkitDev.writeMcu(227, 2, 154, bArr[0], bArr[1]);
                return;
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37: {
                // Ids 31 to 37 each own one bit of command 26, from bit 7 for id 31 down to bit 1
                // for id 37. Example: id 33 with any nonzero value sends 1 << 5 = 32, and 0 sends
                // 0.
                if (bArr == null || bArr.length <= 0) {
                    return;
                }
                int unlockedValue = bArr[0];
                if (unlockedValue != 0) {
                    unlockedValue = 1;
                }
                switch (requestId) {
                    case 31:
                        sendCommand(26, unlockedValue << 7, 0);
                        return;
                    case 32:
                        sendCommand(26, unlockedValue << 6, 0);
                        return;
                    case 33:
                        sendCommand(26, unlockedValue << 5, 0);
                        return;
                    case 34:
                        sendCommand(26, unlockedValue << 4, 0);
                        return;
                    case 35:
                        sendCommand(26, unlockedValue << 3, 0);
                        return;
                    case 36:
                        sendCommand(26, unlockedValue << 2, 0);
                        return;
                    case 37:
                        sendCommand(26, unlockedValue << 1, 0);
                        return;
                    default:
                        return;
                }
            }
            case 38:
                if (bArr != null && bArr.length > 0) {
                    if (bArr[0] != 0) {
                        bArr[0] = 1;
                    }
                    // The value is already 0 or 1, so the byte cast leaves it unchanged.
                    sendCommand(58, 2, (byte) bArr[0]);
                }
                return;
            case 39:
                if (bArr != null && bArr.length > 0) {
                    if (bArr[0] != 0) {
                        bArr[0] = 1;
                    }
                    sendCommand(74, 1, bArr[0]);
                }
                return;
            // Ids 40 to 43 use sub-codes 2 to 5 of command 74 with the same shift-then-clamp rule,
            // range 1 to 9: 0 sends 1, 8 sends 9 and 20 sends 9.
            case 40:
                if (bArr != null && bArr.length > 0) {
                    bArr[0]++;
                    if (bArr[0] < 1) {
                        bArr[0] = 1;
                    } else if (bArr[0] > 9) {
                        bArr[0] = 9;
                    }
                    sendCommand(74, 2, bArr[0]);
                }
                return;
            case 41:
                if (bArr != null && bArr.length > 0) {
                    bArr[0]++;
                    if (bArr[0] < 1) {
                        bArr[0] = 1;
                    } else if (bArr[0] > 9) {
                        bArr[0] = 9;
                    }
                    sendCommand(74, 3, bArr[0]);
                }
                return;
            case 42:
                if (bArr != null && bArr.length > 0) {
                    bArr[0]++;
                    if (bArr[0] < 1) {
                        bArr[0] = 1;
                    } else if (bArr[0] > 9) {
                        bArr[0] = 9;
                    }
                    sendCommand(74, 4, bArr[0]);
                }
                return;
            case 43:
                if (bArr != null && bArr.length > 0) {
                    bArr[0]++;
                    if (bArr[0] < 1) {
                        bArr[0] = 1;
                    } else if (bArr[0] > 9) {
                        bArr[0] = 9;
                    }
                    sendCommand(74, 5, bArr[0]);
                }
                return;
            case 44:
                if (bArr != null && bArr.length > 0) {
                    if (bArr[0] != 0) {
                        bArr[0] = 1;
                    }
                    sendCommand(74, 7, bArr[0]);
                }
                // falls through: the command of id 30 is sent as well
            case 30:
                if (bArr != null && bArr.length > 0) {
                    if (bArr[0] != 0) {
                        bArr[0] = 1;
                    }
                    sendCommand(74, 8, bArr[0]);
                }
                return;
            // Sends a fixed 1 under sub-code 1 of command 75 without reading bArr.
            case 45:
                sendCommand(75, 1, 1);
                return;
            case 46:
                if (bArr != null && bArr.length > 0) {
                    if (bArr[0] != 0) {
                        bArr[0] = 1;
                    }
                    sendCommand(75, 2, bArr[0]);
                }
                return;
            // bArr[0] is passed unchanged, with no 0/1 normalisation.
            case 47:
                if (bArr != null && bArr.length > 0) {
                    sendCommand(75, 3, bArr[0]);
                }
                return;
            // Ids 48 to 54 and 57 are on/off values for sub-codes 1 to 7 and 11 of command 76; any
            // nonzero value sends 1.
            case 48:
                if (bArr != null && bArr.length > 0) {
                    if (bArr[0] != 0) {
                        bArr[0] = 1;
                    }
                    sendCommand(76, 1, bArr[0]);
                }
                return;
            case 49:
                if (bArr != null && bArr.length > 0) {
                    if (bArr[0] != 0) {
                        bArr[0] = 1;
                    }
                    sendCommand(76, 2, bArr[0]);
                }
                return;
            case 50:
                if (bArr != null && bArr.length > 0) {
                    if (bArr[0] != 0) {
                        bArr[0] = 1;
                    }
                    sendCommand(76, 3, bArr[0]);
                }
                return;
            case 51:
                if (bArr != null && bArr.length > 0) {
                    if (bArr[0] != 0) {
                        bArr[0] = 1;
                    }
                    sendCommand(76, 4, bArr[0]);
                }
                return;
            case 52:
                if (bArr != null && bArr.length > 0) {
                    if (bArr[0] != 0) {
                        bArr[0] = 1;
                    }
                    sendCommand(76, 5, bArr[0]);
                }
                return;
            case 53:
                if (bArr != null && bArr.length > 0) {
                    if (bArr[0] != 0) {
                        bArr[0] = 1;
                    }
                    sendCommand(76, 6, bArr[0]);
                }
                return;
            case 54:
                if (bArr != null && bArr.length > 0) {
                    if (bArr[0] != 0) {
                        bArr[0] = 1;
                    }
                    sendCommand(76, 7, bArr[0]);
                }
                return;
            case 55:
                if (bArr != null && bArr.length > 0) {
                    bArr[0]++;
                    if (bArr[0] < 1) {
                        bArr[0] = 1;
                    } else if (bArr[0] > 4) {
                        bArr[0] = 5;
                    }
                    sendCommand(76, 8, bArr[0]);
                }
                return;
            // Shifted to one-based and clamped to 1 to 3.
            case 56:
                if (bArr != null && bArr.length > 0) {
                    bArr[0]++;
                    if (bArr[0] < 1) {
                        bArr[0] = 1;
                    } else if (bArr[0] > 3) {
                        bArr[0] = 3;
                    }
                    sendCommand(76, 9, bArr[0]);
                }
                return;
            case 57:
                if (bArr != null && bArr.length > 0) {
                    if (bArr[0] != 0) {
                        bArr[0] = 1;
                    }
                    sendCommand(76, 11, bArr[0]);
                }
                return;
            // Ids 58 to 66 forward bArr[0] unchanged under sub-codes 3 to 11 of command 109.
            case 58:
                if (bArr != null && bArr.length > 0) {
                    sendCommand(109, 3, bArr[0]);
                }
                return;
            case 59:
                if (bArr != null && bArr.length > 0) {
                    sendCommand(109, 4, bArr[0]);
                }
                return;
            case 60:
                if (bArr != null && bArr.length > 0) {
                    sendCommand(109, 5, bArr[0]);
                }
                return;
            case 61:
                if (bArr != null && bArr.length > 0) {
                    sendCommand(109, 6, bArr[0]);
                }
                return;
            case 62:
                if (bArr != null && bArr.length > 0) {
                    sendCommand(109, 7, bArr[0]);
                }
                return;
            case 63:
                if (bArr != null && bArr.length > 0) {
                    sendCommand(109, 8, bArr[0]);
                }
                return;
            case 64:
                if (bArr != null && bArr.length > 0) {
                    sendCommand(109, 9, bArr[0]);
                }
                return;
            case 65:
                if (bArr != null && bArr.length > 0) {
                    sendCommand(109, 10, bArr[0]);
                }
                return;
            case 66:
                if (bArr != null && bArr.length > 0) {
                    sendCommand(109, 11, bArr[0]);
                }
                return;
            // Ids 67 to 71 send on/off values under sub-codes 1 to 5 of command 110.
            case 67:
                if (bArr != null && bArr.length > 0) {
                    if (bArr[0] != 0) {
                        bArr[0] = 1;
                    }
                    sendCommand(110, 1, bArr[0]);
                }
                return;
            case 68:
                if (bArr != null && bArr.length > 0) {
                    if (bArr[0] != 0) {
                        bArr[0] = 1;
                    }
                    sendCommand(110, 2, bArr[0]);
                }
                return;
            case 69:
                if (bArr != null && bArr.length > 0) {
                    if (bArr[0] != 0) {
                        bArr[0] = 1;
                    }
                    sendCommand(110, 3, bArr[0]);
                }
                return;
            case 70:
                if (bArr != null && bArr.length > 0) {
                    if (bArr[0] != 0) {
                        bArr[0] = 1;
                    }
                    sendCommand(110, 4, bArr[0]);
                }
                return;
            case 71:
                if (bArr != null && bArr.length > 0) {
                    if (bArr[0] != 0) {
                        bArr[0] = 1;
                    }
                    sendCommand(110, 5, bArr[0]);
                }
                return;
            // Ids 72 and 73 forward the raw value under command 111, while id 74 normalises it to
            // 0 or 1.
            case 72:
                if (bArr != null && bArr.length > 0) {
                    sendCommand(111, 1, bArr[0]);
                }
                return;
            case 73:
                if (bArr != null && bArr.length > 0) {
                    sendCommand(111, 2, bArr[0]);
                }
                return;
            case 74:
                if (bArr != null && bArr.length > 0) {
                    if (bArr[0] != 0) {
                        bArr[0] = 1;
                    }
                    sendCommand(111, 3, bArr[0]);
                }
                return;
            // Ids 75 to 83 are on/off values for sub-codes 1 to 9 of command 123; ids 84 and 85
            // forward raw values under sub-codes 11 and 12.
            case 75:
                if (bArr != null && bArr.length > 0) {
                    if (bArr[0] != 0) {
                        bArr[0] = 1;
                    }
                    sendCommand(123, 1, bArr[0]);
                }
                return;
            case 76:
                if (bArr != null && bArr.length > 0) {
                    if (bArr[0] != 0) {
                        bArr[0] = 1;
                    }
                    sendCommand(123, 2, bArr[0]);
                }
                return;
            case 77:
                if (bArr != null && bArr.length > 0) {
                    if (bArr[0] != 0) {
                        bArr[0] = 1;
                    }
                    sendCommand(123, 3, bArr[0]);
                }
                return;
            case 78:
                if (bArr != null && bArr.length > 0) {
                    if (bArr[0] != 0) {
                        bArr[0] = 1;
                    }
                    sendCommand(123, 4, bArr[0]);
                }
                return;
            case 79:
                if (bArr != null && bArr.length > 0) {
                    if (bArr[0] != 0) {
                        bArr[0] = 1;
                    }
                    sendCommand(123, 5, bArr[0]);
                }
                return;
            case 80:
                if (bArr != null && bArr.length > 0) {
                    if (bArr[0] != 0) {
                        bArr[0] = 1;
                    }
                    sendCommand(123, 6, bArr[0]);
                }
                return;
            case 81:
                if (bArr != null && bArr.length > 0) {
                    if (bArr[0] != 0) {
                        bArr[0] = 1;
                    }
                    sendCommand(123, 7, bArr[0]);
                }
                return;
            case 82:
                if (bArr != null && bArr.length > 0) {
                    if (bArr[0] != 0) {
                        bArr[0] = 1;
                    }
                    sendCommand(123, 8, bArr[0]);
                }
                return;
            case 83:
                if (bArr != null && bArr.length > 0) {
                    if (bArr[0] != 0) {
                        bArr[0] = 1;
                    }
                    sendCommand(123, 9, bArr[0]);
                }
                return;
            case 84:
                if (bArr != null && bArr.length > 0) {
                    sendCommand(123, 11, bArr[0]);
                }
                return;
            case 85:
                if (bArr != null && bArr.length > 0) {
                    sendCommand(123, 12, bArr[0]);
                }
                return;
            // On/off value under sub-code 3 of command 138.
            case 86:
                if (bArr != null && bArr.length > 0) {
                    if (bArr[0] != 0) {
                        bArr[0] = 1;
                    }
                    sendCommand(138, 3, bArr[0]);
                }
                return;
            // Ids 87 to 90 shift to one-based and clamp under command 202, sub-codes 3 to 6, with
            // upper limits 2, 3, 4 and 3; id 89 with 3 sends 4.
            case 87:
                if (bArr != null && bArr.length > 0) {
                    bArr[0]++;
                    if (bArr[0] < 1) {
                        bArr[0] = 1;
                    } else if (bArr[0] > 2) {
                        bArr[0] = 2;
                    }
                    sendCommand(202, 3, bArr[0]);
                }
                return;
            case 88:
                if (bArr != null && bArr.length > 0) {
                    bArr[0]++;
                    if (bArr[0] < 1) {
                        bArr[0] = 1;
                    } else if (bArr[0] > 3) {
                        bArr[0] = 3;
                    }
                    sendCommand(202, 4, bArr[0]);
                }
                return;
            case 89:
                if (bArr != null && bArr.length > 0) {
                    bArr[0]++;
                    if (bArr[0] < 1) {
                        bArr[0] = 1;
                    } else if (bArr[0] > 4) {
                        bArr[0] = 4;
                    }
                    sendCommand(202, 5, bArr[0]);
                }
                return;
            case 90:
                if (bArr != null && bArr.length > 0) {
                    bArr[0]++;
                    if (bArr[0] < 1) {
                        bArr[0] = 1;
                    } else if (bArr[0] > 3) {
                        bArr[0] = 3;
                    }
                    sendCommand(202, 6, bArr[0]);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Static forwarders to instance members; updateBtStatus and showTitle are the ones the
     * runnables above call, and none of them adds logic.
     */
    public static void updateBtStatus(CanbusPanel panel, byte b) {
        panel.sendBtStatus(b);
    }

    public static String getTitle(CanbusPanel panel) {
        return panel.title;
    }

    /**
     * Stores the title and returns the same string, so a caller can assign and use it in one
     * expression.
     */
    public static String setTitle(CanbusPanel panel, String title) {
        panel.title = title;
        return title;
    }

    public static void showTitle(CanbusPanel panel, String title) {
        panel.sendText(title);
    }

    public static Runnable getTimeoutTask(CanbusPanel panel) {
        return panel.timeoutTask;
    }


    /**
     * Sends the current value for one update code to a new callback; codes outside 0 to 275 are
     * ignored, and 275 is the highest value id parseFrame publishes.
     */
    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        if (updateCode < 0 || updateCode >= 276) {
            return;
        }

        switch (updateCode) {
            // Text and the three lists are replayed from this module's fields: one call for 179,
            // and one call per slot for 171, 172 and 173 with each slot as it stands.
            case 179:
                ModuleCallbackList.update(callback, updateCode, text);
                break;
            case 171:
                for (int i = 0; i < 16; i++) {
                    ModuleCallbackList.update(callback, updateCode, presetValues[i]);
                }
                break;
            case 172:
                for (int i = 0; i < 7; i++) {
                    ModuleCallbackList.update(callback, updateCode, levelValues[i]);
                }
                break;
            case 173:
                for (int i = 0; i < 7; i++) {
                    ModuleCallbackList.update(callback, updateCode, bandValues[i]);
                }
                break;
            default:
                // Every other code reads CanBusState.values at that index, so the array must hold
                // at least 276 entries.
                ModuleCallbackList.update(callback, updateCode, CanBusState.values[updateCode]);
                break;
        }
    }

    /**
     * Removes every queue entry and notification onInit may have added, the enabled-only hooks and
     * the Bluetooth hooks of sCanbusId_H 3 and 4 included, and cancels any pending timeoutTask
     * through BusSender.
     */
    @Override
    public void onRelease() {
        CanHelper.removeFromQueueJ(this.clockTask);

        EventBt.NE_BTAV_TITLE.removeNotify(this.titleTask);
        EventBt.NE_PHONE_STATE.removeNotify(this.resetModeTask);

        CanHelper.removeFromQueueJ(this.countdownTask);

        EventSound.NE_VOL_SRC.removeNotify(this.refreshTask);
        EventSound.NE_MUTE_SRC.removeNotify(this.refreshTask);

        EventRadio.NE_RADIO_FREQ.removeNotify(this.countdownTask);
        EventRadio.NE_RADIO_BAND.removeNotify(this.countdownTask);

        EventMain.NE_APP_ID.removeNotify(this.sendStateTask);

        BusSender.cancel(this.timeoutTask);
    }

}
