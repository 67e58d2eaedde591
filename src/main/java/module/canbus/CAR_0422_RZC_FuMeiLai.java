/*
 * Links a car panel and the MCU in both directions. parseFrame dispatches incoming frames on their
 * first byte: key codes become key events through codeTable, and state bits, radar bytes, steering
 * values and text become params and display calls. cmd turns app requests into 227-prefixed
 * writes. onInit replaces four DataBspKey listeners with ones that store a code in
 * DataMain.sBspAirKey and fire NE_AIR_HJ_EVENT, whose registered commandTask sends a timed
 * command, and installs tasks chosen by CanBusState.lastSource. onRelease must follow onInit to
 * restore the listeners; activeIndex links press to release frames, and lightsBlocked links frame
 * 125 to frame 41.
 */
package module.canbus;

import module.radio.DataRadio;

import module.tv.DataTv;
import module.dvd.DataDvd;
import app.canbus.*;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import bsp.EventBsp;
import bsp.DataBspKey;
import app.bluetooth.BtNotifiers;
import module.bt.DataBt;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.DataMain;
import module.main.HandlerMain;

import util.JumpPage;
import util.ModuleCallbackList;
import util.HandlerRemove;
import util.IEventHandler;
import dev.ToolkitDev;

public class CAR_0422_RZC_FuMeiLai extends BaseModule {
    /**
     * Index into codeTable of the key held since the last press frame, or 255 when none is held. A
     * press frame sets it and a release frame reads it and then clears it.
     */
    public int activeIndex = 255;
    /**
     * These four hold the DataBspKey listeners that were in place before onInit replaced them, and
     * onRelease writes them back. They stay null until onInit has run.
     */
    public IEventHandler savedLoudnessListener;
    public IEventHandler savedSubListener;
    public IEventHandler savedBalanceListener;
    public IEventHandler savedFadeListener;
    /**
     * Key code of the last frame 33, masked to 0..255. Only parseFrame uses it, right after
     * setting it.
     */
    public int modeCode = 0;
    // Maps panel key codes (first) to key ids (second)
    public int[][] codeTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 3}, new int[]{4, 4}, new int[]{6, 12}, new int[]{7, 2}, new int[]{8, 13}, new int[]{9, 18}, new int[]{10, 26}, new int[]{11, 34}, new int[]{12, 35}, new int[]{13, 32}, new int[]{14, 33}, new int[]{15, 29}, new int[]{23, 9}, new int[]{24, 25}, new int[]{25, 0}, new int[]{32, 6}, new int[]{33, 1}, new int[]{34, 54}, new int[]{35, 24}, new int[]{36, 55}, new int[]{37, 1}};

    /**
     * Lets the static sendDisplayInfo be queued with CanbusFactory.addToQueueJ. onInit queues it
     * only for source 197030.
     */
    public Runnable sendSettingsTask = new Runnable() {
        @Override
        public void run() {
            sendDisplayInfo();
        }
    };

    /**
     * Fills a 16-byte display record, pads it with spaces (32), sends it behind a 227 prefix, and
     * returns early when app id 2 is active.
     */
    public static void sendDisplayInfo() {
        if (2 == DataMain.sAppId) {
            return;
        }
        // Every byte starts as a space. Fields that a case does not write, and bytes 4..15 for app
        // ids with no case, therefore go out as spaces.
        int[] buf = new int[16];
        for (int i = 0; i < buf.length; i++) {
            buf[i] = 32;
        }
        // Bytes 0, 1 and 3 are constant. Byte 2 carries a type chosen per app id below, and an app
        // id with no case leaves it as a space (32).
        buf[0] = 196;
        buf[1] = 14;
        buf[3] = 0;
        switch (DataMain.sAppId) {
            case 1: {
                int band = DataRadio.sBand;
                // Band offsets 0, 1 and 2 above 65536 use type 1. Any other band uses type 4.
                // Either way the frequency goes out high byte first: 10170 becomes 39, 186.
                if (band - 65536 != 0 && 1 != band - 65536 && 2 != band - 65536) {
                    buf[2] = 4;
                    buf[4] = (DataRadio.sFreq >> 8) & 0xff;
                    buf[5] = DataRadio.sFreq & 0xff;
                } else {
                    buf[2] = 1;
                    buf[4] = (DataRadio.sFreq >> 8) & 0xff;
                    buf[5] = DataRadio.sFreq & 0xff;
                }
                break;
            }
            case 2:
                buf[2] = 5;
                // An empty number leaves bytes 4..15 as spaces. A longer number keeps only its
                // first 12 chars, so a 14-digit number loses its last two digits.
                if (DataBt.sPhoneNumber.length() != 0) {
                    char[] phoneNumber = DataBt.sPhoneNumber.toCharArray();
                    int numberLength = DataBt.sPhoneNumber.length() > buf.length - 4 ? buf.length - 4 : DataBt.sPhoneNumber.length();
                    for (int i = 0; i < numberLength; i++) {
                        // Each char is narrowed to a byte, so only its low 8 bits reach the
                        // record.
                        buf[i + 4] = (byte) phoneNumber[i];
                    }
                    break;
                }
                break;
            case 4:
                buf[2] = 12;
                // With no total track count, the record carries only type 12 and spaces.
                if (DataDvd.sTotalTrack != 0) {
                    // Four ASCII digits of the track number, wrapped at 10000. Track 1234 becomes
                    // '1','2','3','4'.
                    buf[4] = ((DataDvd.sPlayTrack % 10000) / 1000) + 48;
                    buf[5] = ((DataDvd.sPlayTrack % 1000) / 100) + 48;
                    buf[6] = ((DataDvd.sPlayTrack % 100) / 10) + 48;
                    buf[7] = (DataDvd.sPlayTrack % 10) + 48;
                    int time = DataDvd.sPlayTime;
                    buf[8] = 32;
                    // Minutes wrap at 60 and hours are dropped. A play time of 754 s shows as "12
                    // 34".
                    buf[9] = ((time / 60) % 60 / 10) + 48;
                    buf[10] = ((time / 60) % 60 % 10) + 48;
                    buf[11] = 32;
                    buf[12] = ((time % 60) / 10) + 48;
                    buf[13] = ((time % 60) % 10) + 48;
                    break;
                }
                break;
            case 6:
                buf[2] = 12;
                // Only TV type 1 fills the record. Other TV types send type 12 followed by spaces.
                if (DataTv.sTvType == 1) {
                    // A single-digit preset leaves buf[4] as a space rather than writing '0'.
                    if (DataTv.sChannel / 10 > 0) {
                        buf[4] = (DataTv.sChannel / 10) + 48;
                    }
                    buf[5] = (DataTv.sChannel % 10) + 48;
                    buf[6] = 45;
                    // Example: a raw frequency of 879000 becomes 8790, which shows as " 87.90"
                    // followed by "MHz".
                    int frequency = DataTv.sFreq / 100;
                    if (frequency / 10000 > 0) {
                        buf[7] = (frequency / 10000) + 48;
                    }
                    buf[8] = ((frequency % 10000) / 1000) + 48;
                    buf[9] = ((frequency % 1000) / 100) + 48;
                    buf[10] = 46;
                    buf[11] = ((frequency % 100) / 10) + 48;
                    buf[12] = ((frequency % 10) / 1) + 48;
                    buf[13] = 77;
                    buf[14] = 104;
                    buf[15] = 122;
                    break;
                }
                break;
            case 8:
            case 9:
                buf[2] = 9;
                // When hasMediaText is 0, the record carries only type 9 and spaces.
                if (DataMain.hasMediaText != 0) {
                    byte[] textBytes = DataMain.mediaText.getBytes();
                    // Media text is cut to the 12 bytes after the 4-byte header.
                    int textLength = textBytes.length > buf.length - 4 ? buf.length - 4 : textBytes.length;
                    for (int i = 0; i < textLength; i++) {
                        // Text bytes are copied as signed values, so non-ASCII bytes go in
                        // negative, and the later byte cast leaves them unchanged.
                        buf[i + 4] = textBytes[i];
                    }
                    break;
                }
                break;
        }
        // buf2 holds the 227 prefix followed by the 16 record bytes, so its length is always 17.
        int[] buf2 = new int[17];
        buf2[0] = 227;
        for (int i = 0; i < 16; i++) {
            // The byte cast makes values above 127 negative, so the 196 header goes out as -60.
            buf2[i + 1] = (byte) buf[i];
        }
        ToolkitDev.writeMcu(buf2);
    }

    /**
     * Last phone number that textSyncTask handled. Because it starts as "", an empty number is
     * never sent first.
     */
    public String pendingText = "";
    /**
     * onInit adds this task to both the number notifier and the phone-state notifier for source
     * 197030. The same number can therefore arrive twice, and the comparison with pendingText
     * limits it to one send.
     */
    public Runnable textSyncTask = new Runnable() {
        @Override
        public void run() {
            boolean flag = false;
            // Only a changed phone number is sent. A null number is stored as "" and nothing is
            // sent.
            if (!getPendingText(CAR_0422_RZC_FuMeiLai.this).equals(DataBt.sPhoneNumber)) {
                setPendingText(CAR_0422_RZC_FuMeiLai.this, DataBt.sPhoneNumber);
                if (getPendingText(CAR_0422_RZC_FuMeiLai.this) != null) {
                    flag = true;
                } else {
                    setPendingText(CAR_0422_RZC_FuMeiLai.this, "");
                    flag = false;
                }
            }
            if (flag) {
                sendText(CAR_0422_RZC_FuMeiLai.this, getPendingText(CAR_0422_RZC_FuMeiLai.this));
            }
        }
    };

    /**
     * Added to the phone-state notifier for source 197030. On each state change it sends the call
     * status and talk time through sendClockStatus.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshPanel(CAR_0422_RZC_FuMeiLai.this);
        }
    };
    /**
     * Starts false, so frame 41 is handled until the first frame 125 with sub-type 8 arrives.
     */
    public boolean lightsBlocked = false;
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            // Every field is local wall-clock time in the device's current time zone.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            long currentTimeMillis = time.toMillis(false) / 10000;
            byte busFormat = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
            // Year is sent as an offset from 2000. Month is sent 1-based, because Time.month
            // counts from 0.
            byte year = (byte) (time.year - 2000);
            byte month = (byte) (time.month + 1);
            byte day = (byte) time.monthDay;
            byte hour = (byte) time.hour;
            byte minute = (byte) time.minute;
            // The field order is second, minute, hour, day, 24-hour flag, month, year.
            ToolkitDev.writeMcu(227, -78, 6, (byte) time.second, minute, hour, day, busFormat, month, year);
        }
    };
    /**
     * onInit queues this task only for sources 131494 and 262566, the same two values this switch
     * acts on.
     */
    public Runnable lightCheckTask = new Runnable() {
        @Override
        public void run() {
            // Only sources 131494 and 262566 send anything: 0 and 1 respectively.
            switch (CanBusState.lastSource) {
                case 131494:
                    ToolkitDev.writeMcu(-29, 140, 1, 0);
                    return;
                default:
                    return;
                case 262566:
                    ToolkitDev.writeMcu(-29, 140, 1, 1);
                    return;
            }
        }
    };
    /**
     * Each handled code maps to a command and value pair for sendLightCommandDelayed. That method
     * sends the value and resets the command to 0 after 100 ms.
     */
    public Runnable commandTask = new Runnable() {
        @Override
        public void run() {
            // Consumes the command code that an audio listener set just before it ran
            // secondaryChannel. Unknown codes send nothing.
            switch (DataMain.sBspAirKey) {
                case 243:
                    // Sends 2 when slot 65 is 1, otherwise 1. Slot 65 is the index frame 35 fills
                    // from bit 0 of its first data byte.
                    sendCommand(CAR_0422_RZC_FuMeiLai.this, 7, CanBusState.slotValues[65] != 1 ? 1 : 2);
                    return;
                case 244:
                    sendCommand(CAR_0422_RZC_FuMeiLai.this, 1, 2);
                    return;
                case 245:
                    sendCommand(CAR_0422_RZC_FuMeiLai.this, 1, 1);
                    return;
                case 246:
                    sendCommand(CAR_0422_RZC_FuMeiLai.this, 2, 2);
                    return;
                case 247:
                    sendCommand(CAR_0422_RZC_FuMeiLai.this, 2, 1);
                    return;
                case 248:
                    // Unlike the other slot checks, this one sends 1 when slot 12 is 1.
                    sendCommand(CAR_0422_RZC_FuMeiLai.this, 5, CanBusState.slotValues[12] == 1 ? 1 : 2);
                    return;
                case 249:
                    sendCommand(CAR_0422_RZC_FuMeiLai.this, 3, 1);
                    return;
                case 250:
                    // Index 11 matches the param id that frame 35 sends from bit 6 of its first
                    // data byte. 2 is sent when it holds 1.
                    sendCommand(CAR_0422_RZC_FuMeiLai.this, 4, CanBusState.slotValues[11] != 1 ? 1 : 2);
                    return;
                case 251:
                    sendCommand(CAR_0422_RZC_FuMeiLai.this, 0, 1);
                    return;
                case 252:
                    // Index 16 matches the param frame 35 sends from bit 1 of its first data byte.
                    // 2 is sent when it holds 1.
                    sendCommand(CAR_0422_RZC_FuMeiLai.this, 6, CanBusState.slotValues[16] != 1 ? 1 : 2);
                    return;
                default:
                    return;
            }
        }
    };

    @Override
    public void onInit() {
        // Panel, keys and settings are turned on, and overlay and time sync are turned off. The
        // source switch below turns syncTime back on for sources 393638 and 459174.
        this.settings.panelEnabled = 1;
        this.settings.keysEnabled = 1;
        this.settings.settingsEnabled = 1;
        this.settings.overlayEnabled = 0;
        this.settings.syncTime = 0;
        // The listeners are saved before they are replaced, so onRelease can put them back.
        this.savedLoudnessListener = DataBspKey.loudnessListener;
        this.savedSubListener = DataBspKey.subListener;
        this.savedBalanceListener = DataBspKey.balanceListener;
        this.savedFadeListener = DataBspKey.fadeListener;
        // Each replacement sets pendingCommand before calling runAll, so commandTask, added to
        // secondaryChannel below, reads the new value. Every code returns true, including ones
        // that are not handled.
        DataBspKey.balanceListener = new IEventHandler() {
            @Override
            public boolean onHandle(int code, int[] ivs, float[] fvs, String[] svs, Object obj) {
                // Only code 1 acts, selecting command code 243. Every other code is consumed and
                // has no effect.
                switch (code) {
                    case 1:
                        DataMain.sBspAirKey = 243;
                        EventBsp.NE_AIR_HJ_EVENT.onNotify();
                        return true;
                    default:
                        return true;
                }
            }
        };
        DataBspKey.subListener = new IEventHandler() {
            @Override
            public boolean onHandle(int code, int[] ivs, float[] fvs, String[] svs, Object obj) {
                // Code 1 selects 251, which commandTask turns into command 0 with value 1.
                switch (code) {
                    case 1:
                        DataMain.sBspAirKey = 251;
                        EventBsp.NE_AIR_HJ_EVENT.onNotify();
                        return true;
                    default:
                        return true;
                }
            }
        };
        DataBspKey.loudnessListener = new IEventHandler() {
            @Override
            public boolean onHandle(int code, int[] ivs, float[] fvs, String[] svs, Object obj) {
                // Code 1 selects 252, which commandTask turns into command 6 with a value chosen
                // from index 16.
                switch (code) {
                    case 1:
                        DataMain.sBspAirKey = 252;
                        EventBsp.NE_AIR_HJ_EVENT.onNotify();
                        return true;
                    default:
                        return true;
                }
            }
        };
        DataBspKey.fadeListener = new IEventHandler() {
            @Override
            public boolean onHandle(int code, int[] ivs, float[] fvs, String[] svs, Object obj) {
                // The fade key does not use the command path. Code 1 opens the audio player page
                // instead.
                switch (code) {
                    case 1:
                        JumpPage.audioPlayer();
                        return true;
                    default:
                        return true;
                }
            }
        };
        // commandTask is registered for every source, unlike the tasks in the switch below.
        EventBsp.NE_AIR_HJ_EVENT.addNotify(this.commandTask, 0);
        // lastSource is read here only once, during init. The tasks and notifiers chosen stay in
        // place until onRelease removes them.
        switch (CanBusState.lastSource) {
            case 328102:
            case 422:
            case 65958:
                this.settings.orientationMode = 1;
                // Orientation 1 is Configuration.ORIENTATION_PORTRAIT. The package list is only
                // set when starting in portrait.
                if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                    this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                    return;
                } else {
                    this.settings.packageNames = null;
                    return;
                }
            case 131494:
            case 262566:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.orientationMode = 0;
                // lightCheckTask then sends 0 for source 131494 or 1 for source 262566.
                CanbusFactory.addToQueueJ(this.lightCheckTask);
                return;
            case 197030:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.orientationMode = 0;
                // This source gets the display record, the phone number line and the call status.
                // The number line and call status are driven by the Bluetooth notifiers below.
                CanbusFactory.addToQueueJ(this.sendSettingsTask);
                // textSyncTask is registered on two notifiers, and onRelease removes both
                // registrations.
                BtNotifiers.numberNotifier.addNotify(this.textSyncTask, 1);
                BtNotifiers.phoneStateNotifier.addNotify(this.refreshTask, 1);
                BtNotifiers.phoneStateNotifier.addNotify(this.textSyncTask, 1);
                return;
            case 393638:
            case 459174:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                // Only these two sources turn syncTime on and queue the clock packet.
                this.settings.syncTime = 1;
                CanbusFactory.addToQueueJ(this.timeSyncTask);
                return;
            // Other sources keep the flags set above, and their package list and orientation are
            // left unchanged.
            default:
                return;
        }
    }

    /**
     * Forwards to sendLightCommandDelayed on the given instance. common is the command id and low
     * is the value.
     */
    public static void sendCommand(CAR_0422_RZC_FuMeiLai panelController3, int common, int low) {
        panelController3.sendLightCommandDelayed(common, low);
    }

    /**
     * Sends the value, then sends 0 for the same command 100 ms later. Every call posts its own
     * reset.
     */
    public final void sendLightCommandDelayed(final int command, final int value) {
        // Each call posts its own reset. A second call for the same command within 100 ms is
        // therefore reset to 0 by the first call's timer, less than 100 ms after the second value
        // was sent.
        ToolkitDev.writeMcu(-29, 138, 2, command, value);
        HandlerRemove.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                ToolkitDev.writeMcu(-29, 138, 2, command, 0);
            }
        }, 100L);
    }

    /**
     * Forwards to sendClockStatus and is used by refreshTask.
     */
    public static void refreshPanel(CAR_0422_RZC_FuMeiLai panelController3) {
        panelController3.sendClockStatus();
    }

    /**
     * Forwards to sendTextLine. A null name passes through and is dropped there.
     */
    public static void sendText(CAR_0422_RZC_FuMeiLai panelController3, String name) {
        panelController3.sendTextLine(name);
    }

    /**
     * Stores the text, null included, and returns it unchanged.
     */
    public static String setPendingText(CAR_0422_RZC_FuMeiLai panelController3, String text) {
        panelController3.pendingText = text;
        return text;
    }

    /**
     * Returns null only between the two setPendingText calls in textSyncTask, when the phone
     * number was null.
     */
    public static String getPendingText(CAR_0422_RZC_FuMeiLai panelController3) {
        return panelController3.pendingText;
    }

    /**
     * data is passed to writeMcu as given, with no range check.
     */
    public final void sendLevel(int data) {
        ToolkitDev.writeMcu(-29, 139, 1, data);
    }

    public final void sendTextLine(String str) {
        int textLength = 0;
        // A null string sends nothing. Longer strings are cut to 16 chars.
        if (str == null) {
            return;
        }
        if (str.length() > 16) {
            textLength = 16;
        } else {
            textLength = str.length();
        }
        byte[] textBuf = new byte[16];
        byte[] strBuf = str.getBytes();
        for (int i = textLength; i < 16; i++) {
            textBuf[i] = 32;
        }
        for (int i = 0; i < textLength; i++) {
            textBuf[i] = strBuf[i];
        }
        // Entries after index 4 + textLength stay 0. A 3-char name fills entries 5..7 and leaves
        // entries 8..29 at 0.
        int[] intBuf = new int[30];
        // -29 and -60 are 227 and 196 as signed bytes, the same lead pair that sendDisplayInfo
        // sends, and the 5 at index 3 matches the phone type that it writes.
        intBuf[0] = -29;
        intBuf[1] = -60;
        intBuf[2] = 18;
        intBuf[3] = 5;
        intBuf[4] = 0;
        for (int i = 0; i < textLength; i++) {
            intBuf[i + 5] = textBuf[i];
        }
        ToolkitDev.writeMcu(intBuf);
    }

    public final void sendClockStatus() {
        // Phone states 3 and 4 report 1, state 5 reports 2, and all others report 0.
        byte phoneStatus = 0;
        switch (DataBt.sPhoneState) {
            case 3:
            case 4:
                phoneStatus = 1;
                break;
            case 5:
                phoneStatus = 2;
                break;
        }
        // talkTime is in milliseconds. 125000 ms becomes 2 minutes 5 seconds. Minutes are not
        // capped.
        int talkSeconds = DataBt.sTalkTime / 1000;
        int[] intBuf = new int[6];
        intBuf[0] = -29;
        intBuf[1] = -59;
        intBuf[2] = 3;
        intBuf[3] = phoneStatus;
        intBuf[4] = talkSeconds / 60;
        // Seconds are always 0..59 here, so the byte cast never changes them.
        intBuf[5] = (byte) (talkSeconds % 60);
        ToolkitDev.writeMcu(intBuf);
    }

    @Override
    public void cmd(int updateCode, int[] iArray, float[] fArray, String[] sArray) {
        // Codes 1, 2 and 4 read two entries of iArray, and code 3 reads one, so the caller must
        // pass at least that many.
        switch (updateCode) {
            // Code 0 falls through to the trailing send, which matches code 4.
            case 0:
                break;
            case 1:
                ToolkitDev.writeMcu(227, 128, 2, iArray[0], iArray[1]);
                return;
            case 2:
                ToolkitDev.writeMcu(227, 200, 2, iArray[0], iArray[1]);
                return;
            case 3:
                ToolkitDev.writeMcu(227, 144, 1, iArray[0]);
                return;
            case 4:
                ToolkitDev.writeMcu(227, 138, 2, iArray[0], iArray[1]);
                return;
            default:
                // Codes outside 0..4 are checked here. 1003 always sends level 1, while 1005
                // forwards iArray[0].
                switch (updateCode) {
                    case 1003:
                        sendLevel(1);
                        return;
                    case 1005:
                        sendLevel(iArray[0]);
                        return;
                    default:
                        return;
                }
        }
        ToolkitDev.writeMcu(227, 138, 2, iArray[0], iArray[1]);
    }

    @Override
    public void parseFrame(byte[] bArray, int offset, int length) {
        // bArray[offset] is the frame type. Every case skips offset + 1 and reads data from offset
        // + 2 at fixed positions with no length check, so each frame must reach the last byte its
        // case reads.
        switch (bArray[offset]) {
            case 33:
                // Key frames are dropped while the bus is disabled, which leaves activeIndex as it
                // was.
                if (CanBusState.isEnabled()) {
                    byte keyCode = bArray[offset + 2];
                    byte keyState = bArray[offset + 3];
                    // Masking the code to 0..255 keeps codes above 127 from turning negative
                    // before they are compared with the table.
                    this.modeCode = keyCode & 0xff;
                    int i = 0;
                    // If no entry matches, i ends equal to codeTable.length, and the press branch
                    // then sends nothing.
                    while (i < this.codeTable.length) {
                        // The first match wins. Codes are unique in the table, but codes 33 and 37
                        // share key id 1.
                        if (this.modeCode == this.codeTable[i][0]) {
                            if (this.modeCode != 0) {
                                this.activeIndex = i;
                            }
                            break;
                        }
                        i++;
                    }
                    // A press (state 1) sends the mapped key with 0. A release (state 0) sends the
                    // key remembered at press time with 1, not the code carried in the release
                    // frame.
                    if ((keyState & 0xff) == 1) {
                        // Example: a press frame with code 7 finds the entry {7, 2} at index 5,
                        // sends key 2 with 0 and stores 5. The next release frame then sends key 2
                        // with 1.
                        if (i < this.codeTable.length) {
                            CanbusKeys.sendKey(this.codeTable[i][1], 0);
                            return;
                        }
                        return;
                    } else if ((keyState & 0xff) == 0) {
                        // 255 means no key is held, so a second release, or a release after an
                        // unknown code, sends nothing.
                        if (this.activeIndex < this.codeTable.length && this.activeIndex != 255) {
                            CanbusKeys.sendKey(this.codeTable[this.activeIndex][1], 1);
                        }
                        // Each release clears the held key. The next press has to set activeIndex
                        // again before a release can send anything.
                        this.activeIndex = 255;
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 34:
                // The unsigned bytes at offsets 2..5 are encoded by encodeDirection and go, in
                // order, to radarRl, radarRml, radarRmr and radarRr.
                HandlerMain.radarRl(CommandPackets.encodeDirection(bArray[offset + 2] & 0xff));
                HandlerMain.radarRml(CommandPackets.encodeDirection(bArray[offset + 3] & 0xff));
                HandlerMain.radarRmr(CommandPackets.encodeDirection(bArray[offset + 4] & 0xff));
                HandlerMain.radarRr(CommandPackets.encodeDirection(bArray[offset + 5] & 0xff));
                return;
            case 35: {
                // data4 stays a signed int, unlike the masked fields, and the range check below
                // depends on that.
                byte data0 = bArray[offset + 2];
                byte data1 = bArray[offset + 3];
                byte data2 = bArray[offset + 4];
                byte data3 = bArray[offset + 5];
                int data4 = bArray[offset + 6];
                // Bits 7, 6, 5, 3, 1 and 0 of the first data byte become params 10, 11, 12, 13, 16
                // and 65. Bits 4 and 2 are not sent.
                CanbusFactory.sendParam(10, (data0 >> 7) & 1);
                CanbusFactory.sendParam(11, (data0 >> 6) & 1);
                CanbusFactory.sendParam(12, (data0 >> 5) & 1);
                CanbusFactory.sendParam(13, (data0 >> 3) & 1);
                CanbusFactory.sendParam(16, (data0 >> 1) & 1);
                CanbusFactory.sendParam(65, data0 & 1);
                int mode = data1 & 15;
                int upperBit = 0;
                int middleBit = 0;
                int lowerBit = 0;
                // Modes 1..5 each set a fixed mix of the three bits. Any other mode leaves all
                // three at 0, while the raw mode is still sent as 77.
                switch (mode) {
                    case 1:
                        middleBit = 1;
                        break;
                    case 2:
                        middleBit = 1;
                        lowerBit = 1;
                        break;
                    case 3:
                        lowerBit = 1;
                        break;
                    case 4:
                        upperBit = 1;
                        lowerBit = 1;
                        break;
                    case 5:
                        upperBit = 1;
                        break;
                }
                // Example: mode 2 sets middleBit and lowerBit, so params 18, 19 and 20 get 0, 1
                // and 1.
                CanbusFactory.sendParam(77, mode);
                CanbusFactory.sendParam(18, upperBit);
                CanbusFactory.sendParam(19, middleBit);
                CanbusFactory.sendParam(20, lowerBit);
                // Only the low nibbles of the next two bytes are sent, and their upper nibbles are
                // discarded.
                CanbusFactory.sendParam(21, data2 & 15);
                CanbusFactory.sendParam(27, data3 & 15);
                // Only the low five bits pick the branch, but the 1..29 range check uses the whole
                // signed byte. So a byte with higher bits set sends nothing unless its low bits
                // are 0 or 30. Example: 5 sends 40.
                switch (data4 & 31) {
                    case 0:
                        CanbusFactory.sendParam(28, -2);
                        break;
                    case 30:
                        CanbusFactory.sendParam(28, -3);
                        break;
                    default:
                        if (data4 > 0 && data4 < 30) {
                            CanbusFactory.sendParam(28, new int[]{data4 + 35});
                        }
                        break;
                }
                return;
            }
            case 64:
                // Bit 7 and the low seven bits of the same byte go out as separate params.
                CanbusFactory.sendParam(99, new int[]{(bArray[offset + 2] >> 7) & 1});
                CanbusFactory.sendParam(100, bArray[offset + 2] & Byte.MAX_VALUE);
                // Only bit 7 of the byte at offset + 3 is used.
                CanbusFactory.sendParam(101, (bArray[offset + 3] >> 7) & 1);
                // The byte at offset + 4 is sent unsigned, 0..255.
                int rawValue = bArray[offset + 4] & 0xff;
                CanbusFactory.sendParam(102, rawValue);
                return;
            case 65:
                int[] values = new int[1];
                // Bit 3 goes to param 103 wrapped in an int array, while params 104 and 105 are
                // sent as single ints.
                values[0] = (bArray[offset + 2] >> 3) & 1;
                CanbusFactory.sendParam(103, values);
                // Only the low two bits are sent.
                int lowBits = bArray[offset + 2] & 3;
                CanbusFactory.sendParam(104, lowBits);
                int nextValue = bArray[offset + 3] & 0xff;
                CanbusFactory.sendParam(105, nextValue);
                return;
            case 80:
                // Little-endian 16-bit value. Bytes 0x34, 0x12 give 0x1234 = 4660.
                int combined = (bArray[offset + 2] & 0xff) | ((bArray[offset + 3] & 0xff) << 8);
                CanbusFactory.sendParam(1013, combined & 65535);
                // The reverse state follows bit 7 of the low byte, but only while the bus is
                // enabled and the last source is 65958.
                if (CanBusState.isEnabled() && CanBusState.lastSource == 65958) {
                    if ((bArray[offset + 2] & 128) != 0) {
                        CanbusFactory.setArmBackCar(1);
                        return;
                    } else {
                        CanbusFactory.setArmBackCar(0);
                        return;
                    }
                }
                return;
            case 125:
                // The sub-type at offset + 2 picks the case, and unlisted sub-types are ignored.
                switch (bArray[offset + 2] & 0xff) {
                    case 1:
                        // A system property, 0 by default, picks which light call runs. Both calls
                        // receive bits 3 and 4 of the byte at offset + 3 and a trailing 0.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            CommandPackets.updateLightTimers((bArray[offset + 3] >> 3) & 1, (bArray[offset + 3] >> 4) & 1, 0);
                            return;
                        } else {
                            CommandPackets.applyLightStates((bArray[offset + 3] >> 3) & 1, (bArray[offset + 3] >> 4) & 1, 0);
                            return;
                        }
                    case 3:
                        // Little-endian value divided by 100, truncating. Bytes 0x10, 0x27 give
                        // 10000, which becomes 100.
                        int scaled = ((bArray[offset + 3] & 0xff) | ((bArray[offset + 4] << 8) & 0xff00)) / 100;
                        CanbusFactory.sendParam(1031, scaled);
                        // The same scaled value also goes to the widget slots under code 1049,
                        // with 1 as the array's first element.
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, scaled}, null, null);
                        return;
                    case 8:
                        // The two bytes are passed in frame order here, while frame 41 passes its
                        // pair swapped.
                        CanbusFactory.sendSteerAngleSigned16(bArray[offset + 3], bArray[offset + 4], true, 540);
                        // Once this is set, frame 41 is ignored. Nothing in this class clears it
                        // again.
                        this.lightsBlocked = true;
                        return;
                    default:
                        return;
                }
            case 127:
                // Takes everything after the two header bytes and decodes it with the platform
                // default charset.
                CanbusFactory.setDisplayName(new String(bArray, offset + 2, length - 2));
                return;
            default:
                return;
            case 40:
                byte stateBits = bArray[offset + 2];
                // reverseFlag swaps which of bits 7 and 6 feeds params 1 and 2. The other three
                // bits map the same way in both cases.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, ((stateBits >> 7) & 1) == 1 ? 1 : 0);
                    CanbusFactory.sendParam(1, ((stateBits >> 6) & 1) == 1 ? 1 : 0);
                } else {
                    CanbusFactory.sendParam(1, ((stateBits >> 7) & 1) == 1 ? 1 : 0);
                    CanbusFactory.sendParam(2, ((stateBits >> 6) & 1) == 1 ? 1 : 0);
                }
                // Bit 5 feeds param 4 and bit 4 feeds param 3, so these ids run opposite to the
                // bit order. Bits 2..0 are ignored.
                CanbusFactory.sendParam(4, ((stateBits >> 5) & 1) == 1 ? 1 : 0);
                CanbusFactory.sendParam(3, ((stateBits >> 4) & 1) == 1 ? 1 : 0);
                CanbusFactory.sendParam(5, ((stateBits >> 3) & 1) == 1 ? 1 : 0);
                return;
            case 41:
                if (!this.lightsBlocked) {
                    // The two data bytes are passed in reverse order: offset + 3 comes first.
                    CanbusFactory.sendSteerAngleDelta(bArray[offset + 3], bArray[offset + 2], 7744, false, 5820);
                    return;
                }
                return;
        }
    }

    @Override
    public void onRelease() {
        // Puts back the listeners saved in onInit. This must run before another module saves them
        // in its own init.
        DataBspKey.loudnessListener = this.savedLoudnessListener;
        DataBspKey.subListener = this.savedSubListener;
        DataBspKey.balanceListener = this.savedBalanceListener;
        DataBspKey.fadeListener = this.savedFadeListener;
        // The removals run for every task, whether or not onInit registered that task for the
        // current source.
        EventBsp.NE_AIR_HJ_EVENT.removeNotify(this.commandTask);
        BtNotifiers.numberNotifier.removeNotify(this.textSyncTask);
        BtNotifiers.phoneStateNotifier.removeNotify(this.refreshTask);
        BtNotifiers.phoneStateNotifier.removeNotify(this.textSyncTask);
        CanbusFactory.removeFromQueueJ(this.lightCheckTask);
        CanbusFactory.removeFromQueueJ(this.timeSyncTask);
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int mask) {
        // The bounds check keeps the index inside slotValues. Codes outside 0..105 get no reply.
        if (updateCode >= 0 && updateCode < 106) {
            // The callback is answered once with the current value and is not kept by this method.
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public ModuleObject get(int stateCode, int[] iArray, float[] fArray, String[] sArray) {
        // Always returns null. No state is exposed through queries.
        return null;
    }
}
