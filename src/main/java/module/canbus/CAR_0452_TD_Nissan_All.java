/*
 * Carries data both ways between a car's CAN link and the head unit. parseFrame switches on the
 * command byte and passes decoded flags and numbers to CanbusFactory, HandlerMain, HandlerCanbus
 * and the CommandPackets radar fields. cmd turns UI requests into fixed MCU packets. onInit
 * chooses popup settings by CanBusState.lastSource and registers the event callbacks and queue
 * tasks that send phone text, source and track info, the sVolDst byte, the clock and the car type.
 * onRelease must undo every one of those registrations. The countdown, currentSource, currentText
 * and reversed fields are shared by those callbacks: they hold back clock packets after a
 * sendTempInfo packet and let phone text go out only when it changes.
 */
package module.canbus;

import app.canbus.*;

import util.ModuleCallbackList;

import module.main.DataMain;
import module.main.EventMain;

import dev.ToolkitDev;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.ControlHub;
import module.canbus.analysis.Type1Xp1Data;
import module.main.HandlerMain;

import java.util.Calendar;
import java.util.TimeZone;
import util.JumpPage;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.radio.EventRadio;
import module.sound.EventSound;
import module.bt.EventBt;
import module.dvd.DataDvd;
import module.radio.DataRadio;
import module.sound.DataSound;
import module.bt.DataBt;
import app.bluetooth.BtState;
import app.canbus2.CommandPackets;

/**
 * Per-car CAN module: decodes frames from the car into CanbusFactory values, keys, radar and
 * camera state, and sends source, clock, temperature, phone-text and time packets back through
 * CanSender. Every outgoing packet begins with the header 227.
 */
public class CAR_0452_TD_Nissan_All extends BaseModule {
    // Pairs of {CAN key code, system key}
    public int[][] keyMap = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 3}, new int[]{4, 4}, new int[]{7, 2}, new int[]{9, 18}, new int[]{10, 26}, new int[]{11, 13}, new int[]{21, 6}, new int[]{22, 29}, new int[]{135, 0}, new int[]{96, 34}, new int[]{97, 34}, new int[]{98, 33}, new int[]{99, 35}, new int[]{100, 35}, new int[]{101, 35}, new int[]{102, 32}, new int[]{103, 34}, new int[]{112, 29}, new int[]{113, 6}, new int[]{114, 1}, new int[]{115, 5}, new int[]{116, 30}, new int[]{117, 31}, new int[]{118, 16}, new int[]{119, 65}, new int[]{122, 40}, new int[]{123, 41}, new int[]{124, 42}, new int[]{125, 43}, new int[]{126, 44}, new int[]{127, 45}, new int[]{128, 24}, new int[]{129, 54}, new int[]{130, 21}, new int[]{131, 39}, new int[]{132, 78}, new int[]{133, -1}, new int[]{136, -1}, new int[]{137, 54}};
    /**
     * Row in keyMap of the last pressed key; 255 means no key is held, so a release with no press
     * before it sends nothing.
     */
    public int keyIndex = 255;
    /**
     * Unsigned code from the latest frame 32. parseFrame compares it with 136 to take the
     * ArmBackCar path instead of sending a key.
     */
    public int keyValue = 0;
    public int[][] keyMapAlt = {new int[]{1, 75}, new int[]{2, 74}, new int[]{3, 74}, new int[]{4, 22}, new int[]{5, 54}, new int[]{6, 54}, new int[]{7, 76}, new int[]{8, 53}, new int[]{9, 74}, new int[]{10, 54}, new int[]{11, 21}, new int[]{12, 21}, new int[]{13, 21}, new int[]{14, 52}, new int[]{15, -1}, new int[]{16, 5}, new int[]{17, 18}, new int[]{18, 26}};
    public int keyIndexAlt = 0;
    public int keyValueAlt = 0;

    // No file of the tree holds this; written from its callers.
    private boolean isAltKeyMode() {
        return false;
    }

    /**
     * The packet is 227, -59, length, type, 1, then one byte per char. Each char keeps only its
     * low 8 bits. A null text sends nothing.
     */
    public final void sendText(int type, String text) {
        if (text == null) {
            return;
        }
        // -29 stored as a byte is 227, the same header as the other packets.
        int[] body = new int[text.toCharArray().length + 5];
        body[0] = -29;
        body[1] = -59;
        // The length counts the type byte, the fixed 1 and the chars. For "123" that is 3 + 2 = 5.
        body[2] = (byte) (text.toCharArray().length + 2);
        // type is the first byte counted by the length. modeUpdater passes currentSource here,
        // which is 0, 1 or 2.
        body[3] = (byte) type;
        body[4] = 1;
        for (int i = 0; i < text.length(); i++) {
            // toCharArray builds a new array on each pass, and a char such as U+4E2D keeps only
            // 0x2D.
            body[i + 5] = (byte) text.toCharArray()[i];
        }
        ToolkitDev.writeMcu(body);
    }

    /**
     * Sends the current source and what it is playing as 227, 192, 8 and eight data bytes. Bytes 4
     * to 9 stay 0 for app ids without a case below.
     */
    public final void sendClockInfo() {
        // Index 0 holds the 227 header and indexes 1 to 10 take clockInfo, which the loop at the
        // end copies in.
        int[] body = new int[11];
        body[0] = 227;
        int[] clockInfo = new int[10];
        clockInfo[0] = 192;
        // 8 is the number of bytes after this one (indexes 2 to 9).
        clockInfo[1] = 8;
        // Bytes 2 and 3 are filled first. The switch below writes only bytes 4 to 9, so it never
        // overwrites them.
        fillSourceInfo(clockInfo);
        switch (DataMain.sAppId) {
            case 1:
                int time = DataRadio.sFreq;
                // time holds sFreq for bytes 5 and 6. source holds sChannel masked to 0..255 and
                // is used only for byte 7.
                int source = DataRadio.sChannel & 255;
                // Band values not listed here leave byte 4 at 0.
                if (DataRadio.sBand == 65536) {
                    clockInfo[4] = 1;
                } else if (DataRadio.sBand == 65537) {
                    clockInfo[4] = 2;
                } else if (DataRadio.sBand == 65538) {
                    clockInfo[4] = 0;
                } else if (DataRadio.sBand == 0) {
                    clockInfo[4] = 16;
                } else if (DataRadio.sBand == 1) {
                    clockInfo[4] = 16;
                }
                // The frequency goes low byte first. 10150 (0x27A6) is sent as 166, 39.
                clockInfo[5] = time & 255;
                clockInfo[6] = (time >> 8) & 255;
                // The preset index is masked to 0..255, so this byte is always 1..6 and wraps
                // every six: index 7 sends 2.
                clockInfo[7] = (source % 6) + 1;
                // Bytes 8 and 9 are already 0 in a new array. These writes keep the radio layout
                // complete.
                clockInfo[8] = 0;
                clockInfo[9] = 0;
                break;
            // Both branches end in break, so this case never falls into case 8.
            case 4:
                // sPlayState 1 uses a track-first layout with an hours byte. Every other state
                // puts the track count first and drops hours.
                if (DataDvd.sPlayState == 1) {
                    clockInfo[4] = 0;
                    clockInfo[5] = DataDvd.sPlayTrack & 255;
                    clockInfo[6] = DataDvd.sTotalTrack & 255;
                    // playTime is split into hours, minutes and seconds. 3725 s sends 1, 2, 5.
                    clockInfo[7] = DataDvd.sPlayTime / 3600;
                    clockInfo[8] = (DataDvd.sPlayTime % 3600) / 60;
                    clockInfo[9] = DataDvd.sPlayTime % 60;
                    break;
                } else {
                    // Track count and track go as 16-bit values, low byte first. Time is sent as
                    // whole minutes and seconds only.
                    clockInfo[4] = DataDvd.sTotalTrack & 255;
                    clockInfo[5] = (DataDvd.sTotalTrack >> 8) & 255;
                    clockInfo[6] = DataDvd.sPlayTrack & 255;
                    clockInfo[7] = (DataDvd.sPlayTrack >> 8) & 255;
                    // With no hours byte, 3725 s goes as 62 and 5, so the minutes byte can pass
                    // 59.
                    clockInfo[8] = DataDvd.sPlayTime / 60;
                    clockInfo[9] = DataDvd.sPlayTime % 60;
                    break;
                }
            // App ids 8 and 9 report DataMain track, count and time. Track 300 of 1000 sends 44,
            // 1, 232, 3.
            case 8:
            case 9:
                clockInfo[4] = DataMain.sTrack & 255;
                clockInfo[5] = (DataMain.sTrack >> 8) & 255;
                clockInfo[6] = DataMain.sTrackCnt & 255;
                clockInfo[7] = (DataMain.sTrackCnt >> 8) & 255;
                // sPlayTime is split into minutes and seconds only, so 125 gives 2 and 5.
                clockInfo[8] = DataMain.sPlayTime / 60;
                clockInfo[9] = DataMain.sPlayTime % 60;
                break;
        }
        // The copy shifts clockInfo by one, so 192 lands at index 1, right after the header.
        for (int i = 0; i < 10; i++) {
            body[i + 1] = clockInfo[i];
        }
        ToolkitDev.writeMcu(body);
    }

    /**
     * Writes the source code pair into bytes 2 and 3 for the current app id. Unknown app ids get
     * 0, 0. App id 9 also gets 0, 0, because it has no case here.
     */
    public final void fillSourceInfo(int[] clockInfo) {
        // sendClockInfo always passes 10 entries, so for that caller this guard never returns
        // early.
        if (clockInfo == null || clockInfo.length < 3) {
            return;
        }
        // This switches on the same sAppId as sendClockInfo, so the source pair always matches the
        // payload chosen there.
        switch (DataMain.sAppId) {
            case 1:
                clockInfo[2] = 1;
                clockInfo[3] = 1;
                return;
            case 2:
                clockInfo[2] = 11;
                clockInfo[3] = 0;
                return;
            // App ids 2 and 3 share one pair.
            case 3:
                clockInfo[2] = 11;
                clockInfo[3] = 0;
                return;
            case 4:
                // DVD states 2 and 3 give the same pair. Only state 1 differs.
                if (DataDvd.sPlayState == 1) {
                    clockInfo[2] = 2;
                    clockInfo[3] = 16;
                    return;
                } else if (DataDvd.sPlayState == 2) {
                    clockInfo[2] = 8;
                    clockInfo[3] = 17;
                    return;
                } else {
                    if (DataDvd.sPlayState == 3) {
                        clockInfo[2] = 8;
                        clockInfo[3] = 17;
                        return;
                    }
                    // Any other playMode leaves bytes 2 and 3 as the caller set them.
                    // sendClockInfo passes zeros.
                    return;
                }
            case 5:
                clockInfo[2] = 7;
                clockInfo[3] = 48;
                return;
            case 6:
                clockInfo[2] = 3;
                clockInfo[3] = 0;
                return;
            case 7:
                clockInfo[2] = 6;
                clockInfo[3] = 18;
                return;
            case 8:
            case 10:
                clockInfo[2] = 8;
                clockInfo[3] = 16;
                return;
            default:
                clockInfo[2] = 0;
                clockInfo[3] = 0;
                return;
        }
    }

    /**
     * Sends 227, 196, 1 and one temperature byte. It sends 128 when loopIndex is 1 or the value is
     * 0, and caps the value at 36.
     */
    public final void sendTempInfo() {
        int[] body = new int[4];
        body[0] = 227;
        int[] tempInfo = new int[3];
        tempInfo[0] = 196;
        tempInfo[1] = 1;
        // Starts from sVolDst. The next two checks may replace it.
        tempInfo[2] = DataSound.sVolDst;
        // Mute takes priority over the raw value: sMuteSrc 1 with sVolDst 20 sends 128, and
        // sVolDst 0 sends 128 whatever the mute state. An unmuted 20 sends 20.
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            tempInfo[2] = 128;
        }
        // This check reads filteredValue, not the byte set above, so a value over 36 sends 36 even
        // when loopIndex is 1.
        if (DataSound.sVolDst > 36) {
            tempInfo[2] = 36;
        }
        // The copy makes the same one-place shift after the header as in sendClockInfo.
        for (int i = 0; i < 3; i++) {
            body[i + 1] = tempInfo[i];
        }
        ToolkitDev.writeMcu(body);
    }

    /**
     * Each run decrements pollRetries first. After startPoll sets it to 5, the car config and car
     * type are sent on four runs (counts 4 to 1). The fifth run stops the task.
     */
    public Runnable pollTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            // Car types not listed below get only the car config packet on each run.
            CAR_0452_TD_Nissan_All.this.pollRetries--;
            if (CAR_0452_TD_Nissan_All.this.pollRetries > 0) {
                // Sent on every counting run, whatever the car type, with sAccOn as its data byte.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                // Reports the car type to the MCU
                switch (CanBusState.lastSource) {
                    case 65989:
                        ToolkitDev.writeMcu(227, 226, 1, 18);
                        return;
                    case 131525:
                        ToolkitDev.writeMcu(227, 226, 1, 19);
                        return;
                    case 1704391:
                        ToolkitDev.writeMcu(227, 226, 1, 128);
                        return;
                    case 1769927:
                        ToolkitDev.writeMcu(227, 226, 1, 129);
                        return;
                    case 1835463:
                        ToolkitDev.writeMcu(227, 226, 1, 130);
                        return;
                    case 1900999:
                        ToolkitDev.writeMcu(227, 226, 1, 1);
                        return;
                    case 1966535:
                        ToolkitDev.writeMcu(227, 226, 1, 2);
                        return;
                    case 2032071:
                        ToolkitDev.writeMcu(227, 226, 1, 3);
                        return;
                    case 2097607:
                        ToolkitDev.writeMcu(227, 226, 1, 4);
                        return;
                    case 4260295:
                        ToolkitDev.writeMcu(227, 226, 1, 20);
                        return;
                    case 7668164:
                        ToolkitDev.writeMcu(227, 226, 1, 11);
                        return;
                    case 7733700:
                        ToolkitDev.writeMcu(227, 226, 1, 10);
                        return;
                    case 10224071:
                        ToolkitDev.writeMcu(227, 226, 1, 21);
                        return;
                    case 13763014:
                        ToolkitDev.writeMcu(227, 226, 1, 12);
                        return;
                    case 13828550:
                        ToolkitDev.writeMcu(227, 226, 1, 13);
                        return;
                    default:
                        // Unlisted types still use up a count, so they also stop on the fifth run.
                        return;
                }
            }
            // The count is reset here so the next startPoll again gives four sends.
            ControlHub.CanbusKeys.stopTask(CAR_0452_TD_Nissan_All.this.pollTask);
            CAR_0452_TD_Nissan_All.this.pollRetries = 5;
        }
    };
    /**
     * Starts at 0. startPoll sets it to 5, and pollTask sets it back to 5 when it stops.
     */
    public int pollRetries = 0;
    /**
     * Called from the channel table event bus. It restarts the four-send poll of the car config
     * and type.
     */
    public Runnable startPoll = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            ControlHub.CanbusKeys.startTask(CAR_0452_TD_Nissan_All.this.pollTask);
            // Each NE_ACC_ON event sets the count back to 5, so a poll already in progress starts
            // its four counting runs over.
            CAR_0452_TD_Nissan_All.this.pollRetries = 5;
        }
    };
    /**
     * Sends the phone number as text when the call source or the number changes. Source is 1 for
     * phone states 3 to 5, 2 for 1, 2 and 6, and 0 otherwise.
     */
    public Runnable modeUpdater = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            // True only for phone states 3, 4 and 5, the same states that give source 1.
            boolean reversed = DataBt.sPhoneState == 4 || DataBt.sPhoneState == 3 || DataBt.sPhoneState == 5;
            // States other than 1 to 6, such as 0, leave source at 0.
            int source = 0;
            switch (DataBt.sPhoneState) {
                case 1:
                case 2:
                case 6:
                    source = 2;
                    break;
                case 3:
                case 4:
                case 5:
                    source = 1;
                    break;
            }
            boolean needUpdate = false;
            if (CAR_0452_TD_Nissan_All.this.currentSource != source) {
                CAR_0452_TD_Nissan_All.this.currentSource = source;
                needUpdate = true;
            }
            // currentText is never null here, because a null number is stored as "". A null number
            // only triggers a send if the source also changed.
            if (!CAR_0452_TD_Nissan_All.this.currentText.equals(DataBt.sPhoneNumber)) {
                CAR_0452_TD_Nissan_All.this.currentText = DataBt.sPhoneNumber;
                if (CAR_0452_TD_Nissan_All.this.currentText == null) {
                    CAR_0452_TD_Nissan_All.this.currentText = "";
                } else {
                    needUpdate = true;
                }
            }
            if (needUpdate) {
                // Example: the first run in state 4 with number "123" finds both values changed
                // and sends type 1, "123". Because reversed flips to true, currentSource drops to
                // 0, so the next run sends type 1, "123" again. Only the third run, with nothing
                // changed, sends nothing.
                CAR_0452_TD_Nissan_All.this.sendText(CAR_0452_TD_Nissan_All.this.currentSource, CAR_0452_TD_Nissan_All.this.currentText);
                // reversed is tracked only on runs that send. Setting currentSource to 0 makes the
                // next run with a non-zero source see a change and send again.
                if (CAR_0452_TD_Nissan_All.this.reversed != reversed) {
                    CAR_0452_TD_Nissan_All.this.reversed = reversed;
                    CAR_0452_TD_Nissan_All.this.currentSource = 0;
                }
            }
        }
    };
    /**
     * -1 matches no source value, so the first modeUpdater run always sends.
     */
    public int currentSource = -1;
    /**
     * Phone-state group seen on the last run that sent: true for states 3 to 5.
     */
    public boolean reversed = false;
    /**
     * Last number seen. It is never null, because modeUpdater calls equals on it.
     */
    public String currentText = "";
    /**
     * Ticks left before clock packets resume after a temperature packet.
     */
    public int countdown = 0;
    /**
     * Counts down once per run, then sends the clock packet on every run while the count is 0. It
     * also runs on radio band and frequency events, and those runs shorten the wait too.
     */
    public Runnable countdownTick = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            // The count never goes below 0. Once it is 0, every run sends, until a countdownReset
            // puts it back to 4.
            if (CAR_0452_TD_Nissan_All.this.countdown > 0) {
                CAR_0452_TD_Nissan_All.this.countdown--;
            }
            if (CAR_0452_TD_Nissan_All.this.countdown == 0) {
                CAR_0452_TD_Nissan_All.this.sendClockInfo();
            }
        }
    };
    /**
     * After a temperature packet, clock packets are held back. With the count at 4, the fourth
     * following tick sends the clock again.
     */
    public Runnable countdownReset = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            // Any NE_VOL_SRC or NE_MUTE_SRC event restarts the hold at 4, even if one is already
            // running. Steady volume changes therefore keep clock packets from going out.
            CAR_0452_TD_Nissan_All.this.countdown = 4;
            CAR_0452_TD_Nissan_All.this.sendTempInfo();
        }
    };
    /**
     * Sends 227, -58, 4, then 1, hour (0..23), minute and a flag byte. Bit 7 of the flag byte is
     * set for PM, bit 6 in 12-hour display mode.
     */
    public Runnable timeSync = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            // Time gives the hour (0..23) and the minute in the device's current time zone.
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            // h24 is 1 when the system is not set to 24-hour format.
            int h24 = !DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            // The hour goes in 24-hour form even in 12-hour mode. The flag byte carries PM and the
            // display mode instead.
            byte byte0 = (byte) t.hour;
            byte byte1 = (byte) t.minute;
            // Calendar field 9 is AM_PM, where 0 means AM.
            byte byte2 = (byte) (Calendar.getInstance(TimeZone.getDefault()).get(9) == 0 ? 0 : 1);
            // For 2 PM in 12-hour mode the flag byte is 0x80 | 0x40 = 0xC0.
            ToolkitDev.writeMcu(227, -58, 4, 1, byte0, byte1, (byte) ((byte2 << 7) | (h24 << 6)));
        }
    };
    /**
     * Sends the same 144 command as sendValues type 1, with value 41, whenever the four-camera
     * view is active, on top, or forced by the property.
     */
    public Runnable fourCameraCheck = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            if (DataMain.sHostBackcar == 1 || JumpPage.isAppTop("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                ToolkitDev.writeMcu(227, 144, 1, 41);
            }
        }
    };

    @Override // app.canbus.BaseModule
    public void onInit() {
        // Popup settings start from these values. The switch below then changes popupMode,
        // popupPackages and packageMode for each car.
        this.settings.airPopup = 1;
        this.settings.radarPopup = 1;
        this.settings.tirePopup = 0;
        this.settings.doorPopup = 1;
        this.settings.trackPopup = 0;
        this.settings.popupMode = 0;
        // Only car 1704391 and the default branch register the phone-text, clock and temperature
        // callbacks. The other listed cars just set the popup package.
        switch (CanBusState.lastSource) {
            case 1704391:
                this.settings.popupPackages = new String[]{"com.valdetra.canbus"};
                this.settings.packageMode = 1;
                // Both phone events drive the same modeUpdater, which sends only when the source
                // or number differs from the last send.
                EventBt.NE_PHONE_NUMBER.addNotify(this.modeUpdater, 1);
                EventBt.NE_PHONE_STATE.addNotify(this.modeUpdater, 1);
                CanbusFactory.addToQueueJ(this.countdownTick);
                EventSound.NE_VOL_SRC.addNotify(this.countdownReset, 1);
                EventSound.NE_MUTE_SRC.addNotify(this.countdownReset, 1);
                EventRadio.NE_RADIO_BAND.addNotify(this.countdownTick, 1);
                EventRadio.NE_RADIO_FREQ.addNotify(this.countdownTick, 1);
                break;
            case 1769927:
            case 1835463:
            case 1900999:
            case 1966535:
            case 2032071:
            case 2097607:
            case 4260295:
            case 10224071:
            case 13763014:
                this.settings.popupPackages = new String[]{"com.valdetra.canbus"};
                this.settings.packageMode = 1;
                break;
            // Same settings as the group above, plus popupMode 2.
            case 13828550:
                this.settings.popupPackages = new String[]{"com.valdetra.canbus"};
                this.settings.packageMode = 1;
                this.settings.popupMode = 2;
                break;
            default:
                EventBt.NE_PHONE_NUMBER.addNotify(this.modeUpdater, 1);
                EventBt.NE_PHONE_STATE.addNotify(this.modeUpdater, 1);
                CanbusFactory.addToQueueJ(this.countdownTick);
                EventSound.NE_VOL_SRC.addNotify(this.countdownReset, 1);
                EventSound.NE_MUTE_SRC.addNotify(this.countdownReset, 1);
                EventRadio.NE_RADIO_BAND.addNotify(this.countdownTick, 1);
                EventRadio.NE_RADIO_FREQ.addNotify(this.countdownTick, 1);
                // The default car clears popupPackages to null with packageMode 0, unless the
                // portrait check below sets them again.
                this.settings.popupPackages = null;
                this.settings.packageMode = 0;
                break;
        }
        // Orientation 1 is portrait. This overrides the popup package and package mode chosen
        // above for every car type.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.popupPackages = new String[]{"com.valdetra.canbus"};
            this.settings.packageMode = 0;
        }
        // These three registrations apply to every car type. onRelease removes them together with
        // all the branch-specific callbacks.
        EventMain.NE_ACC_ON.addNotify(this.startPoll, 1);
        // timeSync goes on queue J and fourCameraCheck on queue I. onRelease removes each from the
        // same queue.
        CanbusFactory.addToQueueJ(this.timeSync);
        CanbusFactory.addToQueueI(this.fourCameraCheck);
    }

    /**
     * This module answers no state queries.
     */
    @Override // app.canbus.BaseModule
    public ModuleObject get(int type, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    /**
     * Types 0 to 5 read ints[0], and some read ints[1], without any check. The caller must pass
     * enough values.
     */
    @Override // app.canbus.BaseModule
    public void cmd(int type, int[] ints, float[] floats, String[] strings) {
        switch (type) {
            case 0:
                // Example: ints {1, 2} sends 227, 224, 2, 1, 2. The third byte always counts the
                // payload values that follow.
                ToolkitDev.writeMcu(227, 224, 2, ints[0], ints[1]);
                return;
            case 1:
                ToolkitDev.writeMcu(227, 144, 1, ints[0]);
                return;
            case 2:
                ToolkitDev.writeMcu(227, 228, 2, ints[0], ints[1]);
                return;
            case 3:
                ToolkitDev.writeMcu(227, 131, 2, ints[0], ints[1]);
                return;
            case 4:
                ToolkitDev.writeMcu(227, 229, 1, ints[0]);
                return;
            case 5:
                ToolkitDev.writeMcu(227, 141, 2, ints[0], ints[1]);
                return;
            default:
                // Type 1003 only needs a non-empty ints array. Its values are not sent.
                if (type == 1003 && ints != null && ints.length > 0) {
                    // -28 as a byte is 228, the same command as type 2, with fixed values 36 and
                    // 1.
                    ToolkitDev.writeMcu(227, -28, 2, 36, 1);
                    return;
                }
                return;
        }
    }

    /**
     * data[start] is the command and payload bytes begin at start + 2. Indexes are not checked
     * against len, so each frame must be long enough for the bytes its case reads.
     */
    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] data, int start, int len) {
        // The command is read as a signed byte, so values above 127 appear negative: -109 is 147
        // unsigned.
        byte cmd = data[start];
        switch (cmd) {
            case -109:
                // Nine payload bytes, start + 2 to start + 10, go to ids 100 to 108 as values
                // 0..255.
                CanbusFactory.updateValue(100, data[start + 2] & 255);
                CanbusFactory.updateValue(101, data[start + 3] & 255);
                CanbusFactory.updateValue(102, data[start + 4] & 255);
                CanbusFactory.updateValue(103, data[start + 5] & 255);
                CanbusFactory.updateValue(104, data[start + 6] & 255);
                CanbusFactory.updateValue(105, data[start + 7] & 255);
                CanbusFactory.updateValue(106, data[start + 8] & 255);
                CanbusFactory.updateValue(107, data[start + 9] & 255);
                CanbusFactory.updateValue(108, data[start + 10] & 255);
                break;
            case 32: {
                // Frame 32 carries the key code and then its state. State 1 is a press and 0 a
                // release.
                byte keyCode = data[start + 2];
                byte keyState = data[start + 3];
                this.keyValue = keyCode & 255;
                // If the code is not found, index ends at keyMap.length, so a press sends nothing.
                int index = 0;
                while (index < this.keyMap.length) {
                    // Each code appears once in keyMap, but several codes share a system key: 96,
                    // 97 and 103 all give 34.
                    if (this.keyValue == this.keyMap[index][0]) {
                        if (this.keyValue != 0) {
                            this.keyIndex = index;
                        }
                        break;
                    }
                    index++;
                }
                // Key 136 is never forwarded as a key. Only its press (state 1) acts.
                if (this.keyValue != 136) {
                    // States other than 0 and 1 do nothing.
                    int state = keyState & 255;
                    // Example: code 9 with state 1 finds row 5 and sends key 18 down. A later
                    // state 0 frame sends 18 up from that row, then sets keyIndex to 255.
                    if (state == 1) {
                        if (index < this.keyMap.length) {
                            ControlHub.CanbusKeys.sendKey(this.keyMap[index][1], 0);
                        }
                    } else if (state == 0) {
                        // A release uses the row of the last press, not the released code. A key
                        // press therefore always pairs its down and up events with the same system
                        // key.
                        int last = this.keyIndex;
                        if (last < this.keyMap.length && last != 255) {
                            ControlHub.CanbusKeys.sendKey(this.keyMap[last][1], 1);
                        }
                        this.keyIndex = 255;
                    }
                } else if ((keyState & 255) == 1) {
                    // Key 136 toggles the camera instead of sending a key
                    if (DataMain.sHostBackcar == 0) {
                        HandlerCanbus.ArmBackCar(1);
                    } else {
                        HandlerCanbus.ArmBackCar(0);
                    }
                }
                break;
            }
            case 33: {
                // Byte start + 2 packs flags in bits 7 to 1, each sent as 0 or 1. Bit 0 is not
                // read.
                int pos = start + 2;
                CanbusFactory.updateValue(10, new int[]{(data[pos] >> 7) & 1});
                CanbusFactory.updateValue(11, (data[pos] >> 6) & 1);
                CanbusFactory.updateValue(12, (data[pos] >> 5) & 1);
                CanbusFactory.updateValue(16, (data[pos] >> 4) & 1);
                CanbusFactory.updateValue(13, (data[pos] >> 3) & 1);
                CanbusFactory.updateValue(14, (data[pos] >> 2) & 1);
                CanbusFactory.updateValue(65, (data[pos] >> 1) & 1);
                pos = start + 3;
                // Byte start + 3: bits 7 to 5 are single flags, and the low nibble (0..15) goes to
                // id 21. Bit 4 is not read.
                CanbusFactory.updateValue(18, new int[]{(data[pos] >> 7) & 1});
                CanbusFactory.updateValue(19, (data[pos] >> 6) & 1);
                CanbusFactory.updateValue(20, (data[pos] >> 5) & 1);
                CanbusFactory.updateValue(21, (data[pos] >> 0) & 15);
                int leftTemp = data[start + 4] & 255;
                int rightTemp = data[start + 5] & 255;
                // With this property set, the left and right temperatures swap bytes before the
                // limit mapping.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    rightTemp = data[start + 4] & 255;
                    leftTemp = data[start + 5] & 255;
                }
                // 0 and 127 are reported as the low and high limits
                if (leftTemp == 0) {
                    // Example: a byte of 127 sends -3 and a byte of 40 passes through as 40.
                    CanbusFactory.updateValue(27, -2);
                } else if (leftTemp == 127) {
                    CanbusFactory.updateValue(27, -3);
                } else {
                    CanbusFactory.updateValue(27, leftTemp);
                }
                if (rightTemp == 0) {
                    CanbusFactory.updateValue(28, -2);
                } else if (rightTemp == 127) {
                    CanbusFactory.updateValue(28, -3);
                } else {
                    CanbusFactory.updateValue(28, rightTemp);
                }
                pos = start + 6;
                // Byte start + 6 uses bits 0, 1, 2, 4 and 6. Bits 3, 5 and 7 are not read.
                CanbusFactory.updateValue(38, new int[]{(data[pos] >> 0) & 1});
                CanbusFactory.updateValue(33, (data[pos] >> 1) & 1);
                CanbusFactory.updateValue(53, (data[pos] >> 2) & 1);
                CanbusFactory.updateValue(17, (data[pos] >> 4) & 1);
                CanbusFactory.updateValue(37, (data[pos] >> 6) & 1);
                pos = start + 8;
                // Byte start + 8 gets the same mapping as the two set points: 0 becomes -2 and 127
                // becomes -3.
                if ((data[pos] & 255) == 0) {
                    CanbusFactory.updateValue(40, -2);
                } else if ((data[pos] & 255) == 127) {
                    CanbusFactory.updateValue(40, -3);
                } else {
                    CanbusFactory.updateValue(40, data[pos] & 255);
                }
                pos = start + 9;
                // Byte start + 9: bits 0 and 1 are flags, and the high nibble (0..15) goes to id
                // 44.
                CanbusFactory.updateValue(86, new int[]{(data[pos] >> 0) & 1});
                CanbusFactory.updateValue(67, (data[pos] >> 1) & 1);
                CanbusFactory.updateValue(44, (data[pos] >> 4) & 15);
                // The outside temperature byte is signed and sent ×10 with a 1000 offset. 20 gives
                // 1200 and -5 gives 950.
                HandlerMain.tempOut(data[start + 7] * 10 + 1000);
                break;
            }
            case 34:
                // Front radar: four raw bytes, left to right, each mapped by CarGetRadarDistance.
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(data[start + 2] & 255));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[start + 3] & 255));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[start + 4] & 255));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(data[start + 5] & 255));
                break;
            case 35: {
                // Rear bytes stay raw here for the change check. They are mapped only for the
                // HandlerMain calls below.
                int left = data[start + 2] & 255;
                int leftMid = data[start + 3] & 255;
                int rightMid = data[start + 4] & 255;
                int right = data[start + 5] & 255;
                // All-zero rear values hide the radar view at once.
                if (left == 0 && leftMid == 0 && rightMid == 0 && right == 0) {
                    HandlerMain.radar(0);
                } else if ((CommandPackets.RadarFl != left || CommandPackets.RadarFml != leftMid
                        || CommandPackets.RadarFmr != rightMid || CommandPackets.RadarFr != right)
                        && DataMain.sHostBackcar == 0) {
                    // Show the radar for a while when the values change
                    HandlerMain.radar(1);
                    CommandPackets.radarnum = 4;
                    ControlHub.CanbusKeys.startTask(CommandPackets.countdownTask);
                }
                // The values are stored every frame, so only a change from the previous frame can
                // show the radar.
                CommandPackets.RadarFl = left;
                CommandPackets.RadarFml = leftMid;
                CommandPackets.RadarFmr = rightMid;
                CommandPackets.RadarFr = right;
                // These are the same four bytes as above, so the mapped values always match the
                // raw ones just stored.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[start + 2] & 255));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[start + 3] & 255));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[start + 4] & 255));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[start + 5] & 255));
                break;
            }
            case 36: {
                // Byte start + 2 holds door bits 3 to 7. Which front bit goes to which id depends
                // on sDriverOnRight.
                byte doors = data[start + 2];
                // swapFrontDoors chooses which of bits 6 and 7 feeds door ids 1 and 2.
                if (DataCanbus.sDriverOnRight == 0) {
                    // With sDriverOnRight 0, bit 6 gives id 1 and bit 7 gives id 2. Any other
                    // value swaps them, so 0x40 then sets id 2 instead.
                    CanbusFactory.updateValue(1, (doors >> 6) & 1);
                    CanbusFactory.updateValue(2, (doors >> 7) & 1);
                } else {
                    CanbusFactory.updateValue(1, (doors >> 7) & 1);
                    CanbusFactory.updateValue(2, (doors >> 6) & 1);
                }
                // Bits 4, 5 and 3 give ids 3, 4 and 5 whatever the driver side.
                CanbusFactory.updateValue(3, (doors >> 4) & 1);
                CanbusFactory.updateValue(4, (doors >> 5) & 1);
                CanbusFactory.updateValue(5, (doors >> 3) & 1);
                // Only the exact value 32 turns the camera on. Any other value turns it off.
                if ((data[start + 3] & 255) == 32) {
                    HandlerCanbus.ArmBackCar(1);
                } else {
                    HandlerCanbus.ArmBackCar(0);
                }
                break;
            }
            case 41:
                // These three car types pass a different last argument to updateTrack.
                int carType = CanBusState.lastSource;
                if (carType != 4260295 && carType != 10224071 && carType != 13763014) {
                    CanbusFactory.updateTrack(data[start + 2] & 255, data[start + 3] & 255, true, 5696);
                } else {
                    CanbusFactory.updateTrack(data[start + 2] & 255, data[start + 3] & 255, true, 6303);
                }
                break;
            case 47:
                // Alt key frames are ignored unless alt key mode is on. Code 0 sends nothing.
                if (isAltKeyMode()) {
                    this.keyValueAlt = data[start + 2] & 255;
                    int index = 0;
                    while (index < this.keyMapAlt.length) {
                        if (this.keyValueAlt == this.keyMapAlt[index][0]) {
                            if (this.keyValueAlt != 0) {
                                this.keyIndexAlt = index;
                            }
                            break;
                        }
                        index++;
                    }
                    // Sends press and release at once
                    if (this.keyValueAlt != 0 && this.keyIndexAlt < this.keyMapAlt.length) {
                        ControlHub.CanbusKeys.sendKey(this.keyMapAlt[this.keyIndexAlt][1], 0);
                        ControlHub.CanbusKeys.sendKey(this.keyMapAlt[this.keyIndexAlt][1], 1);
                    }
                }
                break;
            case 48:
                // The version text is the rest of the frame, len - 2 bytes from start + 2, decoded
                // with the default charset.
                CanbusFactory.setCanbusVersion(new String(data, start + 2, len - 2));
                break;
            case 50:
                // Only bit 3 of the payload matters: 0x08 calls ArmBackCar(1) and 0xF7 calls
                // ArmBackCar(0).
                if (((data[start + 2] >> 3) & 1) == 1) {
                    HandlerCanbus.ArmBackCar(1);
                } else {
                    HandlerCanbus.ArmBackCar(0);
                }
                break;
            case 105: {
                int pos = start + 2;
                // Only bits 2 and 3 of the payload are read.
                CanbusFactory.updateValue(98, new int[]{(data[pos] >> 2) & 1});
                CanbusFactory.updateValue(99, (data[pos] >> 3) & 1);
                break;
            }
            case 112: {
                int pos = start + 2;
                // Bits 7 to 0 of byte start + 2 go to ids 109 to 116 in that order.
                CanbusFactory.updateValue(109, new int[]{(data[pos] >> 7) & 1});
                CanbusFactory.updateValue(110, (data[pos] >> 6) & 1);
                CanbusFactory.updateValue(111, (data[pos] >> 5) & 1);
                CanbusFactory.updateValue(112, (data[pos] >> 4) & 1);
                CanbusFactory.updateValue(113, (data[pos] >> 3) & 1);
                CanbusFactory.updateValue(114, (data[pos] >> 2) & 1);
                CanbusFactory.updateValue(115, (data[pos] >> 1) & 1);
                CanbusFactory.updateValue(116, (data[pos] >> 0) & 1);
                // The high byte is masked after shifting, so a negative byte does not spread its
                // sign bits. Bytes 0x10, 0x27 give 10000, and 0xFF in the high byte gives 0xFF00,
                // not -256.
                CanbusFactory.updateValue(117, ((data[start + 4] << 8) & 0xff00) | (data[start + 3] & 255));
                // Ids 118 to 120 use the same low-byte-first pairs, from start + 5 to start + 10.
                CanbusFactory.updateValue(118, ((data[start + 6] << 8) & 0xff00) | (data[start + 5] & 255));
                CanbusFactory.updateValue(119, ((data[start + 8] << 8) & 0xff00) | (data[start + 7] & 255));
                CanbusFactory.updateValue(120, ((data[start + 10] << 8) & 0xff00) | (data[start + 9] & 255));
                pos = start + 11;
                // Only the high four bits of byte start + 11 are read.
                CanbusFactory.updateValue(121, new int[]{(data[pos] >> 7) & 1});
                CanbusFactory.updateValue(122, (data[pos] >> 6) & 1);
                CanbusFactory.updateValue(123, (data[pos] >> 5) & 1);
                CanbusFactory.updateValue(124, (data[pos] >> 4) & 1);
                break;
            }
            case 113: {
                // Two 16-bit values, low byte first, taken from start + 2 and start + 4.
                CanbusFactory.updateValue(125, ((data[start + 3] << 8) & 0xff00) | (data[start + 2] & 255));
                CanbusFactory.updateValue(126, ((data[start + 5] << 8) & 0xff00) | (data[start + 4] & 255));
                // A 24-bit value, low byte first. Bytes 0x40, 0x42, 0x0F give 1000000.
                int high = ((data[start + 8] << 16) & 0xff0000) | ((data[start + 7] << 8) & 0xff00);
                CanbusFactory.updateValue(127, new int[]{(data[start + 6] & 255) | high});
                break;
            }
            case 114:
                // A 16-bit value, low byte first, then one byte 0..255.
                CanbusFactory.updateValue(128, ((data[start + 3] << 8) & 0xff00) | (data[start + 2] & 255));
                CanbusFactory.updateValue(129, data[start + 4] & 255);
                break;
            case 116: {
                int pos = start + 2;
                // Byte start + 2 uses bits 4 to 0. Bits 5 to 7 are not read.
                CanbusFactory.updateValue(130, new int[]{(data[pos] >> 4) & 1});
                CanbusFactory.updateValue(131, (data[pos] >> 3) & 1);
                CanbusFactory.updateValue(132, (data[pos] >> 2) & 1);
                CanbusFactory.updateValue(133, (data[pos] >> 1) & 1);
                CanbusFactory.updateValue(134, (data[pos] >> 0) & 1);
                pos = start + 3;
                // This byte holds multi-bit fields: 0..7 at bits 0-2 and 3-5, and 0..3 at bits
                // 6-7. 0xD5 gives 5, 2 and 3.
                CanbusFactory.updateValue(135, new int[]{(data[pos] >> 0) & 7});
                CanbusFactory.updateValue(136, (data[pos] >> 3) & 7);
                CanbusFactory.updateValue(137, (data[pos] >> 6) & 3);
                pos = start + 4;
                // Byte start + 4 holds three 2-bit fields and one flag at bit 6.
                CanbusFactory.updateValue(138, new int[]{(data[pos] >> 0) & 3});
                CanbusFactory.updateValue(139, (data[pos] >> 2) & 3);
                CanbusFactory.updateValue(140, (data[pos] >> 4) & 3);
                CanbusFactory.updateValue(141, (data[pos] >> 6) & 1);
                pos = start + 5;
                CanbusFactory.updateValue(142, new int[]{(data[pos] >> 0) & 7});
                CanbusFactory.updateValue(143, (data[pos] >> 3) & 1);
                pos = start + 6;
                CanbusFactory.updateValue(144, new int[]{(data[pos] >> 0) & 1});
                CanbusFactory.updateValue(145, (data[pos] >> 1) & 7);
                CanbusFactory.updateValue(146, (data[pos] >> 4) & 7);
                pos = start + 7;
                // Ids 147 to 149 are skipped in this frame. Frames 117 and 118 set them.
                CanbusFactory.updateValue(150, new int[]{(data[pos] >> 0) & 1});
                CanbusFactory.updateValue(151, (data[pos] >> 1) & 1);
                CanbusFactory.updateValue(152, (data[pos] >> 2) & 1);
                CanbusFactory.updateValue(153, (data[pos] >> 3) & 1);
                CanbusFactory.updateValue(154, (data[pos] >> 4) & 1);
                CanbusFactory.updateValue(155, (data[pos] >> 5) & 1);
                CanbusFactory.updateValue(156, (data[pos] >> 6) & 1);
                pos = start + 8;
                CanbusFactory.updateValue(157, new int[]{(data[pos] >> 0) & 1});
                CanbusFactory.updateValue(158, (data[pos] >> 1) & 1);
                CanbusFactory.updateValue(159, (data[pos] >> 2) & 1);
                // Bit 3 of byte start + 8 is not read. Bits 4-5 and 6-7 are 2-bit fields.
                CanbusFactory.updateValue(160, (data[pos] >> 4) & 3);
                CanbusFactory.updateValue(161, (data[pos] >> 6) & 3);
                break;
            }
            case 117:
                CanbusFactory.updateValue(147, data[start + 2] & 255);
                break;
            case 118: {
                int pos = start + 2;
                // Two flags at bits 0 and 1, then two 2-bit fields at bits 2-3 and 4-5.
                CanbusFactory.updateValue(148, new int[]{(data[pos] >> 0) & 1});
                CanbusFactory.updateValue(149, (data[pos] >> 1) & 1);
                CanbusFactory.updateValue(162, (data[pos] >> 2) & 3);
                CanbusFactory.updateValue(163, (data[pos] >> 4) & 3);
                break;
            }
            default:
                // Any other command byte is ignored.
                break;
        }
    }

    /**
     * Removes every callback and task that onInit could have registered, whichever car branch ran.
     */
    @Override // app.canbus.BaseModule
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(this.startPoll);
        // Stopping pollTask here leaves pollRetries unchanged. The next startPoll sets it to 5
        // again.
        ControlHub.CanbusKeys.stopTask(this.pollTask);
        EventBt.NE_PHONE_NUMBER.removeNotify(this.modeUpdater);
        EventBt.NE_PHONE_STATE.removeNotify(this.modeUpdater);
        CanbusFactory.removeFromQueueJ(this.countdownTick);
        EventSound.NE_VOL_SRC.removeNotify(this.countdownReset);
        EventSound.NE_MUTE_SRC.removeNotify(this.countdownReset);
        EventRadio.NE_RADIO_BAND.removeNotify(this.countdownTick);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.countdownTick);
        // timeSync and fourCameraCheck come off queues J and I, the same queues onInit used.
        CanbusFactory.removeFromQueueJ(this.timeSync);
        CanbusFactory.removeFromQueueI(this.fourCameraCheck);
    }

    @Override // app.canbus.BaseModule
    public void register(IModuleCallback request, int id, int flags) {
        // Ids 0..163 cover every value id set in parseFrame (the highest is 163). A new id at 164
        // or above needs this bound and slotValues to grow.
        if (id >= 0 && id < 164) {
            // Passes the value now held in slotValues[id] to the new callback. Ids outside the
            // range get nothing and raise no error.
            ModuleCallbackList.update(request, id, CanBusState.slotValues[id]);
        }
    }
}
