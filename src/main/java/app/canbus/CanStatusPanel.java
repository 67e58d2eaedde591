/*
 * Connects a vehicle CAN interface and the head unit in both directions. parseFrame decodes
 * incoming frames by their type byte into key events, numbered status slots, radar and temperature
 * handlers. Timed and event-driven tasks build outgoing frames for ToolkitDev.writeMcu. onInit
 * uses CanBusState.lockState to choose which radio, media, volume and clock notifications drive
 * those tasks, and onRelease detaches them. Key decoding keeps state between frames (the held
 * index in TemCanKey/TemCanKey2 and the last knob count in lastValue), so press and release frames
 * must reach the same instance in order. An ACC-on notification resets the knob count and starts
 * countdownTask, whose runs send a lockState-dependent MCU frame while a retry count lasts.
 */
package app.canbus;

import module.canbus.analysis.Type1Xp1Data;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ObjApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import module.dvd.DataDvd;
import module.radio.EventRadio;
import module.radio.DataRadio;
import app.sound.EqState;
import module.sound.EventSound;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import util.ModuleCallbackList;
import util.log.LogType;

public class CanStatusPanel extends BaseModule {
    /**
     * Index into KeyCanKeyTable of the key last reported pressed by a type 17 frame, or 0xFF when
     * none is held. A release frame uses this index, so the matching release is sent even if the
     * release frame carries a different code.
     */
    public int TemCanKey = 0xFF;
    public int CanKey2;
    /**
     * Same role as TemCanKey, for KeyCanKeyTable2 and type 33 frames. It starts at 0xFF, so a
     * release that arrives before any press sends nothing.
     */
    public int TemCanKey2 = 0xFF;
    /**
     * Each row maps a raw code from byte 4 of a type 17 frame to the key code passed to
     * CanbusKeys.sendKeyEvent; for example, raw 0x03 becomes 12. The search stops at the first
     * matching row, so a duplicated raw code would only ever match its first row.
     */
    public int[][] KeyCanKeyTable = new int[][]{{0x01, 07}, {0x02, 8}, {0x03, 12}, {0x04, 13}, {0x05, 18}, {0x06, 26}, {0x08, 03}, {0x09, 04}, {0x0C, 02},};
    /**
     * Each row pairs a raw code from byte 2 of a type 33 frame with the outgoing key code; for
     * example, raw 0x25 becomes 1.
     */
    public int[][] KeyCanKeyTable2 = new int[][]{{0x01, 25}, {0x25, 01}, {0x2B, 05}, {0x37, 55}, {0x43, 02}, {0x45, 07}, {0x46, 8}};
    /**
     * Last count seen in byte 3 of a type 34 frame. Its difference from the next count sets how
     * many step keys are sent. resetTask zeroes it on ACC on, so the first count after that is
     * measured from 0.
     */
    public int lastValue = 0;
    public int savedValue = 0;
    public int CanKey;
    /**
     * Rebuilds and sends the status line. onInit attaches it to radio frequency, band and app-id
     * changes for most lockState values.
     */
    public Runnable refreshTask = new Runnable() {
        public void run() {
            CanStatusPanel.this.sendStatusLine();
        }
    };
    /**
     * Runs left for countdownTask. resetTask sets it to 5, and countdownTask restores it to 5 once
     * it runs out.
     */
    public int retryCount = 0;
    /**
     * Attached to ACC-on for every lockState. It clears the knob state read by type 34 frames,
     * then posts countdownTask with a fresh count of 5.
     */
    public Runnable resetTask = new Runnable() {
        public void run() {
            CanStatusPanel.this.lastValue = 0;
            CanStatusPanel.this.savedValue = 0;
            CanbusKeys.postTask(countdownTask);
            retryCount = 5;
        }
    };
    /**
     * Each run spends one count. While counts remain and ACC is on, it sends a fixed frame
     * followed by a second frame chosen by lockState.
     */
    public Runnable countdownTask = new Runnable() {
        public void run() {
            // Pre-decrement: starting from 5, four runs see 4, 3, 2 and 1 and send. The fifth run
            // reaches 0 and takes the else branch.
            if (--CanStatusPanel.this.retryCount > 0) {
                // Frames are sent only while ACC is reported on, but a run with ACC off still uses
                // up a count.
                if (DataMain.sAccOn == 1) {
                    ToolkitDev.writeMcu(227, 3, 106, 5, 1, 135);

                    // The fourth argument depends on lockState, and several values share a result
                    // (0 and 14 both give 19; 15 and 32 give 20; 28 and 44 give 22). A lockState
                    // with no case here sends only the first frame.
                    switch (CanBusState.lockState) {
                        case 0:
                            ToolkitDev.writeMcu(227, 2, 36, 19, 53);
                            break;
                        case 8:
                            ToolkitDev.writeMcu(227, 2, 36, 11, 53);
                            break;
                        case 10:
                            ToolkitDev.writeMcu(227, 2, 36, 14, 53);
                            break;
                        case 14:
                            ToolkitDev.writeMcu(227, 2, 36, 19, 53);
                            break;
                        case 15:
                            ToolkitDev.writeMcu(227, 2, 36, 20, 53);
                            break;
                        case 25:
                            ToolkitDev.writeMcu(227, 2, 36, 21, 53);
                            break;
                        case 28:
                            ToolkitDev.writeMcu(227, 2, 36, 22, 53);
                            break;
                        case 32:
                            ToolkitDev.writeMcu(227, 2, 36, 20, 53);
                            break;
                        case 38:
                            ToolkitDev.writeMcu(227, 2, 36, 29, 53);
                            break;
                        case 39:
                            ToolkitDev.writeMcu(227, 2, 36, 18, 53);
                            break;
                        case 40:
                            ToolkitDev.writeMcu(227, 2, 36, 24, 53);
                            break;
                        case 41:
                            ToolkitDev.writeMcu(227, 2, 36, 26, 53);
                            break;
                        case 42:
                            ToolkitDev.writeMcu(227, 2, 36, 27, 53);
                            break;
                        case 43:
                            ToolkitDev.writeMcu(227, 2, 36, 28, 53);
                            break;
                        case 44:
                            ToolkitDev.writeMcu(227, 2, 36, 22, 53);
                            break;
                    }
                }
            } else {
                // Hands the task back to CanbusKeys.scheduleTask and restores the count, so a
                // later run starts a new cycle of sends.
                CanbusKeys.scheduleTask(countdownTask);
                retryCount = 5;
            }
        }
    };
    /**
     * Sends the ID3 title under tag -110 when the active app is 8. Any other app sends a single
     * space, which replaces whatever title was sent before.
     */
    public Runnable sendTitleTask = new Runnable() {
        public void run() {
            if (DataMain.sAppId == 8) {
                CanStatusPanel.this.sendText((byte) -110, DataMain.sId3Title);
            } else {
                CanStatusPanel.this.sendText((byte) -110, " ");
            }
        }
    };
    /**
     * Same as sendTitleTask for the ID3 artist, under tag -109.
     */
    public Runnable sendSubtitleTask = new Runnable() {
        public void run() {
            if (DataMain.sAppId == 8) {
                CanStatusPanel.this.sendText((byte) -109, DataMain.sId3Artist);
            } else {
                CanStatusPanel.this.sendText((byte) -109, " ");
            }
        }
    };
    public Runnable sendTempTask = new Runnable() {
        public void run() {
            // Scales EqState.channelCount by 30/36 with integer division, so 36 becomes 30 and 18
            // becomes 15. The multiplication comes first so that small counts are not cut to 0
            // before scaling.
            ToolkitDev.writeMcu(227, 2, -116, 3, (30 * EqState.channelCount) / 36);
        }
    };
    /**
     * Sends the current local time and date. onInit queues it through CanbusFactory.addToQueueJ,
     * and onRelease removes it.
     */
    public Runnable clockTask = new Runnable() {
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            int is24 = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            // Time.month counts from zero, hence the +1. The year is sent as its offset from 2000,
            // and the 24-hour setting as 1 or 0. The remaining positions are fixed zeros.
            ToolkitDev.writeMcu(227, 10, -53, 0, time.hour, time.minute, 0, 0, is24, time.year - 2000, time.month + 1, time.monthDay, 0);
        }
    };

    /**
     * Maps the active app (DataMain.sAppId) to the source code placed in field 2 of the status
     * line whenever lockState is not 20. For radio and disc media the code also depends on their
     * sub-state. Any combination without a case gives 0. The reverse check comes before the MCU
     * check, so sHostBackcar == 1 yields 16 even when sMcuOn is 0; otherwise sMcuOn == 0 forces 0.
     */
    public static int getStatusCodeA() {
        int appCode = DataMain.sAppId;
        int statusNibble = 0;
        switch (appCode) {
            case 1:
                // Radio bands 65536 to 65538 map to 1 to 3, and bands 0 and 1 map to 4 and 5. Any
                // other band leaves 0.
                switch (DataRadio.sBand) {
                    case 65536:
                        statusNibble = 1;
                        break;
                    case 65537:
                        statusNibble = 2;
                        break;
                    case 65538:
                        statusNibble = 3;
                        break;
                    case 0:
                        statusNibble = 4;
                        break;
                    case 1:
                        statusNibble = 5;
                        break;
                }
                break;
            case 0:
            case 2:
            case 5:
            case 6:
                statusNibble = 12;
                break;
            case 3:
                statusNibble = 133;
                break;
            case 4:
                // Device type 1 or 3 gives 13 and device type 2 gives 25. Any other type leaves 0.
                int mediaState = DataDvd.sDeviceType;
                if (mediaState != 1) {
                    if (mediaState != 2) {
                        if (mediaState == 3) {
                            statusNibble = 13;
                        }
                    } else {
                        statusNibble = 25;
                    }
                } else {
                    statusNibble = 13;
                }
                break;
            case 7:
                statusNibble = 22;
                break;
            case 8:
            case 10:
                statusNibble = 13;
                break;
        }
        if (DataMain.sHostBackcar == 1) {
            return 16;
        }
        return DataMain.sMcuOn == 0 ? 0 : statusNibble;
    }

    /**
     * Alternative table, used by sendStatusLine only when lockState is 20. It has the same radio
     * band codes and the same reverse and MCU overrides as getStatusCodeA, but different codes for
     * other apps: for example, app 0 gives 9, app 6 gives 8 and app 7 gives 11.
     */
    public static int getStatusCodeB() {
        int appCode = DataMain.sAppId;
        int statusNibble = 0;
        switch (appCode) {
            case 0:
                statusNibble = 9;
                break;
            case 1:
                switch (DataRadio.sBand) {
                    case 65536:
                        statusNibble = 1;
                        break;
                    case 65537:
                        statusNibble = 2;
                        break;
                    case 65538:
                        statusNibble = 3;
                        break;
                    case 0:
                        statusNibble = 4;
                        break;
                    case 1:
                        statusNibble = 5;
                        break;
                }
                break;
            case 2:
            case 3:
                statusNibble = 10;
                break;
            case 4:
                // Device type 1 gives 7, types 2 and 3 give 13, and any other type leaves 0.
                int mediaState = DataDvd.sDeviceType;
                if (mediaState != 1) {
                    if ((mediaState == 2) || (mediaState == 3)) {
                        statusNibble = 13;
                    }
                } else {
                    statusNibble = 7;
                }
                break;
            case 5:
                statusNibble = 12;
                break;
            case 6:
                statusNibble = 8;
                break;
            case 7:
                statusNibble = 11;
                break;
            case 8:
            case 10:
                statusNibble = 13;
                break;
        }
        if (DataMain.sHostBackcar == 1) {
            return 16;
        }
        return DataMain.sMcuOn == 0 ? 0 : statusNibble;
    }

    /**
     * Registers the ACC-on reset for every lockState and fills in the module settings. It then
     * attaches the set of notifications that lockState selects.
     */
    @Override
    public void onInit() {
        EventMain.NE_ACC_ON.addNotify(this.resetTask, 1);
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.autoStart = 1;
        this.settings.keepAlive = 1;
        this.settings.visible = 1;
        this.settings.muted = 1;
        this.settings.priority = 1;
        switch (CanBusState.lockState) {
            case 25:
            case 28:
            case 32:
            case 38:
            case 40:
            case 42:
            case 43:
            case 44:
                this.settings.muted = 1;
                break;
        }
        // There are four groups. 0, 14, 15, 28, 32, 40 and 44 get everything, including the
        // volume-source hook for sendTempTask. 8, 39 and 43 get only the clock task. 41 gets
        // nothing. Any other value gets everything except sendTempTask.
        switch (CanBusState.lockState) {
            case 0:
            case 14:
            case 15:
            case 28:
            case 32:
            case 40:
            case 44:
                EventSound.NE_VOL_SRC.addNotify(this.sendTempTask, 1);
                CanbusFactory.addToQueueJ(this.clockTask);
                EventRadio.NE_RADIO_FREQ.addNotify(this.refreshTask, 1);
                EventRadio.NE_RADIO_BAND.addNotify(this.refreshTask, 1);
                EventMain.NE_APP_ID.addNotify(this.refreshTask, 1);
                EventMain.NE_ID3_TITLE.addNotify(this.sendTitleTask, 1);
                EventMain.NE_ID3_ARTIST.addNotify(this.sendSubtitleTask, 1);
                break;
            case 8:
            case 39:
            case 43:
                CanbusFactory.addToQueueJ(this.clockTask);
                break;
            case 41:
                break;
            default:
                EventRadio.NE_RADIO_FREQ.addNotify(this.refreshTask, 1);
                EventRadio.NE_RADIO_BAND.addNotify(this.refreshTask, 1);
                EventMain.NE_APP_ID.addNotify(this.refreshTask, 1);
                EventMain.NE_ID3_TITLE.addNotify(this.sendTitleTask, 1);
                EventMain.NE_ID3_ARTIST.addNotify(this.sendSubtitleTask, 1);
                CanbusFactory.addToQueueJ(this.clockTask);
        }
    }

    /**
     * Turns numbered commands from the app side into MCU writes. A what value with no case, or an
     * int array too short for its case, sends nothing.
     */
    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {
        switch (what) {
            case 0:
                if (CanbusFactory.hasMinLength(ints, 2)) {
                    ToolkitDev.writeMcu(227, 2, 61, ints[0], ints[1]);
                    return;
                }
                break;
            case 2:
                // The pair 170, 254 is intercepted and sends a fixed frame instead. Any other pair
                // is forwarded as the two data bytes.
                if ((ints != null) && (ints.length >= 2)) {
                    if ((ints[0] == 170) && (ints[1] == 254)) {
                        ToolkitDev.writeMcu(227, 2, -3, 4, 8);
                        return;
                    }
                    ToolkitDev.writeMcu(227, 2, -116, ints[0], ints[1]);
                }
                return;
            case 4:
                if ((ints != null) && (ints.length >= 2)) {
                    ToolkitDev.writeMcu(227, 2, -102, ints[0], ints[1]);
                    return;
                }
                break;
            case 1005:
                if (CanbusFactory.hasMinLength(ints, 1)) {
                    ObjApp.getMsgView().log(LogType.CANBUS, "FinalCanbus.C_CAMERA_MODE = ints[0] " + " = " + ints[0]);
                    // The camera mode is offset by 4 before sending, so mode 0 goes out as 4 and
                    // mode 1 as 5.
                    ToolkitDev.writeMcu(227, 2, -3, 4, ints[0] + 4);
                }
                return;
            case 1029:
                if (CanbusFactory.hasMinLength(ints, 3)) {
                    // Scales a touch point from screen pixels to a 1023 by 600 grid, multiplying
                    // before dividing to keep precision. On a 1280 by 720 screen, the point (640,
                    // 360) becomes (511, 300).
                    int x = ((ints[1]) * 1023) / ObjApp.getWidth();
                    int y = ((ints[2]) * 600) / ObjApp.getHeight();

                    // Only ints[0] == 0 is sent. Each coordinate is split into a high and a low
                    // byte, so 511 goes out as 0x01, 0xFF.
                    if (ints[0] == 0) {
                        ToolkitDev.writeMcu(227, 6, 44, 1, (x >> 8) & 0xff, x & 0xff, (y >> 8) & 0xff, y & 0xff, 0);
                    }
                }

                break;
        }
    }

    /**
     * Dispatches on byte offset+1, the frame type, compared as a signed byte. That is why types
     * 0x87, 0xE8 and 0xF0 appear as -121, -24 and -16. Data bytes are read at fixed positions, up
     * to offset+13 for type 49, without comparing against length, so each frame must be long
     * enough for its type.
     */
    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        switch (frame[offset + 1]) {
            case 17: {
                // Byte 4 carries the key code and byte 5 the press flag.
                byte rawLevel = frame[offset + 4];
                byte flag = frame[offset + 5];
                this.CanKey = (rawLevel & 0xff);

                // If no entry matches, index ends at KeyCanKeyTable.length and the press branch sends
                // nothing. Code 0 is never recorded as the held key.
                int index = 0;
                for (; index < this.KeyCanKeyTable.length; ++index) {
                    if (this.CanKey == this.KeyCanKeyTable[index][0]) {
                        if (this.CanKey != 0) {
                            this.TemCanKey = index;
                        }
                        break;
                    }
                }

                // A nonzero flag is a press of the matched key. Zero is a release of the key
                // remembered in TemCanKey, after which 0xFF marks that no key is held.
                if ((flag & 0xff) != 0) {
                    if (index < this.KeyCanKeyTable.length) {
                        // A press sends action 0 and a release sends action 1. For example, raw
                        // 0x03 pressed sends key 12 with 0; the next zero-flag frame then sends 12
                        // with 1 through TemCanKey = 2.
                        CanbusKeys.sendKeyEvent(this.KeyCanKeyTable[index][1], 0);
                    }
                } else {
                    if ((this.TemCanKey < this.KeyCanKeyTable.length) && (this.TemCanKey != 0xFF)) {
                        CanbusKeys.sendKeyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                    }
                    this.TemCanKey = 0xFF;
                }
                // Every type 17 frame also passes bytes 9 and 8, in that order, to the
                // steering-angle helper with the signed flag and 10000. This happens whether or
                // not a key matched.
                CanbusFactory.sendSteerAngleSigned16(frame[offset + 9], frame[offset + 8], true, 10000);
                break;
            }
            case 18:
                byte byte1 = frame[offset + 4];

                // reverseFlag swaps which of bits 7 and 6 go to slots 1 and 2. A byte of 0x80 sets
                // slot 1 when the flag is 0 and slot 2 when it is set. Bits 5, 4 and 3 always go
                // to slots 3, 4 and 5. The & 0x01 after each shift keeps a sign-extended negative
                // byte to 0 or 1.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.updateValue(0x01, (byte1 >> 7) & 0x01);
                    CanbusFactory.updateValue(0x02, (byte1 >> 6) & 0x01);
                } else {
                    CanbusFactory.updateValue(0x01, (byte1 >> 6) & 0x01);
                    CanbusFactory.updateValue(0x02, (byte1 >> 7) & 0x01);
                }

                CanbusFactory.updateValue(0x03, (byte1 >> 5) & 0x01);
                CanbusFactory.updateValue(0x04, (byte1 >> 4) & 0x01);
                CanbusFactory.updateValue(0x05, (byte1 >> 3) & 0x01);
                break;
            case 33:
                CanKey2 = (frame[offset + 2] & 0xff);
                byte byte2 = frame[offset + 3];
                // Same press/release scheme as frame 17, using KeyCanKeyTable2 and TemCanKey2 with 0xFF as
                // "none held".
                int index = 0;
                for (; index < this.KeyCanKeyTable2.length; ++index) {
                    if (CanKey2 == this.KeyCanKeyTable2[index][0]) {
                        if ((CanKey2 != 0)) {
                            TemCanKey2 = index;
                        }
                        break;
                    }
                }

                if ((byte2 & 0xFF) != 0) {
                    if (index < this.KeyCanKeyTable2.length) {
                        // For example, raw 0x25 pressed sends key 1 with action 0, and a later
                        // zero in byte 3 releases it through TemCanKey2.
                        CanbusKeys.sendKeyEvent(this.KeyCanKeyTable2[index][1], 0);
                    }
                } else {
                    if ((TemCanKey2 < this.KeyCanKeyTable2.length) && (TemCanKey2 != 0xFF)) {
                        CanbusKeys.sendKeyEvent(this.KeyCanKeyTable2[TemCanKey2][1], 1);
                    }

                    TemCanKey2 = 0xFF;
                }
                break;
            case 34:
                byte byte3 = frame[offset + 2];
                byte byte4 = frame[offset + 3];
                // Updates happen only when byte 2 is 1. The count in byte 3 is compared as a
                // signed byte, so 0x80 and above read as negative. Moving from 2 to 5 sends three
                // presses of key 7 and one release; moving from 5 to 2 does the same with key 8.
                // lastValue changes only on a new count, so a repeated count sends nothing.
                if (byte3 == 1) {
                    if (byte4 != this.lastValue) {
                        if (byte4 > this.lastValue) {
                            for (int i = 0; i < byte4 - this.lastValue; i++) {
                                CanbusKeys.sendKeyEvent(7, 0);
                            }
                            CanbusKeys.sendKeyEvent(7, 1);
                        } else if (byte4 < this.lastValue) {
                            for (int i = 0; i < this.lastValue - byte4; i++) {
                                CanbusKeys.sendKeyEvent(8, 0);
                            }
                            CanbusKeys.sendKeyEvent(8, 1);
                        }
                        this.lastValue = byte4;
                    }
                }
                break;
            case 49:
                byte byte5 = frame[offset + 2];
                byte byte6 = frame[offset + 3];
                byte byte7 = frame[offset + 4];
                byte byte9 = frame[offset + 6];
                byte byte10 = frame[offset + 7];
                byte byte11 = frame[offset + 8];
                byte byte12 = frame[offset + 9];
                // Single bits of bytes 2, 3 and 4 each go to their own slot; bits not listed are
                // ignored.
                CanbusFactory.updateValue(0x0A, (byte5 >> 6) & 0x01);
                CanbusFactory.updateValue(0x35, (byte5 >> 5) & 0x01);
                CanbusFactory.updateValue(0x0D, (byte5 >> 3) & 0x01);
                CanbusFactory.updateValue(0x0B, (byte6 >> 6) & 0x01);
                CanbusFactory.updateValue(0x0C, (byte6 >> 4) & 0x01);
                CanbusFactory.updateValue(0x0E, (byte6 >> 2) & 0x01);
                CanbusFactory.updateValue(0x11, (byte7 >> 6) & 0x01);
                CanbusFactory.updateValue(0x10, (byte7 >> 5) & 0x01);
                CanbusFactory.updateValue(0x41, (byte7 >> 4) & 0x01);
                int driving = 0;
                int parking = 0;
                int reverse = 0;
                int brake = 0;
                // Byte 6 is expanded into four flags, each set by the codes listed; for example,
                // 12 sets reverse and brake. A code not listed leaves all four at 0, while the raw
                // byte still goes to slot 0x4D.
                switch (byte9) {
                    case 1:
                        driving = 1;
                        break;
                    case 3:
                        reverse = 1;
                        break;
                    case 5:
                        parking = 1;
                        reverse = 1;
                        break;
                    case 6:
                        parking = 1;
                        break;
                    case 11:
                        brake = 1;
                        break;
                    case 12:
                        reverse = 1;
                        brake = 1;
                        break;
                    case 13:
                        parking = 1;
                        brake = 1;
                        break;
                    case 14:
                        parking = 1;
                        reverse = 1;
                        brake = 1;
                        break;
                }
                CanbusFactory.updateValue(0x4D, (byte9 & 0xFF));
                CanbusFactory.updateValue(0x31, driving);
                CanbusFactory.updateValue(0x13, parking);
                CanbusFactory.updateValue(0x14, reverse);
                CanbusFactory.updateValue(0x12, brake);
                // Byte 7 is published without masking, so values of 0x80 and above arrive
                // negative.
                CanbusFactory.updateValue(0x15, byte10);
                // The persist.fyt.reversetemp system property swaps which of bytes 8 and 9 feeds
                // slot 0x1B and which feeds 0x1C.
                boolean flag = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                if (flag) {
                    // Swap the two temperature bytes
                    byte11 = frame[offset + 9];
                    byte12 = frame[offset + 8];
                }
                // Raw values are multiplied by 5, so 40 is published as 200. The values 254 and
                // 255 are sent as -2 and -3 instead of being scaled.
                int cond = (byte11 & 0xFF);
                switch (cond) {
                    default:
                        CanbusFactory.updateValue(0x1B, (cond) * 5);
                        break;
                    case 254:
                        CanbusFactory.updateValue(0x1B, -2);
                        break;
                    case 255:
                        CanbusFactory.updateValue(0x1B, -3);
                }

                cond = (byte12 & 0xFF);
                switch (cond) {
                    default:
                        CanbusFactory.updateValue(0x1C, (cond) * 5);
                        break;
                    case 254:
                        CanbusFactory.updateValue(0x1C, -2);
                        break;
                    case 255:
                        CanbusFactory.updateValue(0x1C, -3);
                }
                // A byte 13 of zero sends 0. Any other value k sends k * 5 + 600; for example, 10
                // gives 650.
                int k = (frame[offset + 13] & 0xFF);
                int time = k * 5 + 600;
                if (k == 0) {
                    HandlerMain.tempOut(0);
                } else {
                    HandlerMain.tempOut(time);
                }
                break;
            case 50:
                // Bytes 4 and 5 form one 16-bit value, high byte first. It is published as an
                // array under 0x63 and as a single value under 0x408; for example, 0x01, 0x2C
                // gives 300. Masking the shifted high byte stops a negative byte from filling the
                // upper bits. Bytes 6 and 7 are combined the same way for 0x407.
                CanbusFactory.updateValues(0x63, new int[]{(frame[offset + 4] << 8 & 0xFFFF) | frame[offset + 5] & 0xFF});
                CanbusFactory.updateValue(0x408, (frame[offset + 4] << 8 & 0xFF00) | frame[offset + 5] & 0xFF);
                CanbusFactory.updateValues(0x407, new int[]{(frame[offset + 6] << 8 & 0xFF00) | frame[offset + 7] & 0xFF});
                break;
            case 65: {
                // Bytes 6 to 9 are the four front readings, and bytes 2 to 5 the four rear ones.
                int valueE = frame[offset + 6] & 0xFF;
                int valueF = frame[offset + 7] & 0xFF;
                int valueG = frame[offset + 8] & 0xFF;
                int valueH = frame[offset + 9] & 0xFF;
                // If all four front readings are zero, radar(0) is sent. Outside reverse, any
                // change from the readings stored by the previous frame sends radar(1), sets
                // CommandPackets.radarnum to 8 and posts CommandPackets.countdownTask. The
                // comparison has to happen before the stored values are overwritten below, or no
                // change would ever be seen.
                if ((valueE == 0) && (valueF == 0) && (valueG == 0) && (valueH == 0)) {
                    HandlerMain.radar(0);
                } else if ((Type1Xp1Data.RadarFl != valueE) || (Type1Xp1Data.RadarFml != valueF) || (Type1Xp1Data.RadarFmr != valueG) || (Type1Xp1Data.RadarFr != valueH)) {
                    if (DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        CommandPackets.radarnum = 8;
                        CanbusKeys.postTask(CommandPackets.countdownTask);
                    }
                }
                Type1Xp1Data.RadarFl = valueE;
                Type1Xp1Data.RadarFml = valueF;
                Type1Xp1Data.RadarFmr = valueG;
                Type1Xp1Data.RadarFr = valueH;
                // All eight readings go through CommandPackets.encodeAngle on every frame, whether
                // or not the front ones changed.
                HandlerMain.radarRl(CommandPackets.encodeAngle(frame[offset + 2] & 0xff));
                HandlerMain.radarRml(CommandPackets.encodeAngle(frame[offset + 3] & 0xff));
                HandlerMain.radarRmr(CommandPackets.encodeAngle(frame[offset + 4] & 0xff));
                HandlerMain.radarRr(CommandPackets.encodeAngle(frame[offset + 5] & 0xff));
                HandlerMain.radarFl(CommandPackets.encodeAngle(frame[offset + 6] & 0xff));
                HandlerMain.radarFml(CommandPackets.encodeAngle(frame[offset + 7] & 0xff));
                HandlerMain.radarFmr(CommandPackets.encodeAngle(frame[offset + 8] & 0xff));
                HandlerMain.radarFr(CommandPackets.encodeAngle(frame[offset + 9] & 0xff));
                break;
            }
            case -24: {
                // Ignored while the 360 camera is enabled. Otherwise a nonzero byte 5 sets the
                // back-car state to 1 and zero sets it to 0.
                if (!CanbusFactory.isCamera360Enabled()) {
                    if (frame[offset + 5] != 0) {
                        CanbusFactory.setArmBackCar(1);
                    } else {
                        CanbusFactory.setArmBackCar(0);
                    }
                }
                break;
            }
            case -16:
                // The text runs from offset+2 for length-2 bytes, so length is counted from offset
                // and includes the two header bytes. It is decoded with the platform default
                // charset.
                CanbusFactory.updateText(new String(frame, offset + 2, length - 2));
                break;
            case 97:

                int a = frame[offset + 2] & 0xFF;
                int b = frame[offset + 3] & 0xFF;
                int c = frame[offset + 4] & 0xFF;
                int d = frame[offset + 5] & 0xFF;
                int e = frame[offset + 6] & 0xFF;
                int f = frame[offset + 7] & 0xFF;
                int g = frame[offset + 8] & 0xFF;
                int h = frame[offset + 9] & 0xFF;

                // Each slot below packs one bit of byte 2 into bit 8 and a field of byte 4, 5 or 6
                // into the low bits. With byte 2 = 0x01 and byte 4 = 0x18, slot 0x7D gets (1 << 8)
                // | 3 = 259. Slots 0x7D to 0x81 all take bit 0 of byte 2; slots 0x82 to 0x86 take
                // bits 5 down to 1.
                CanbusFactory.updateValues(0x7D, new int[]{(a >> 0 & 0x01) << 8 | (c >> 3) & 7});
                CanbusFactory.updateValue(0x7E, (a >> 0 & 0x01) << 8 | (c >> 2) & 0x01);
                CanbusFactory.updateValue(0x7F, (a >> 0 & 0x01) << 8 | (c >> 1) & 0x01);
                CanbusFactory.updateValue(0x80, (a >> 0 & 0x01) << 8 | (c >> 0) & 0x01);
                CanbusFactory.updateValue(0x81, (a >> 0 & 0x01) << 8 | d & 0xFF);
                CanbusFactory.updateValue(0x82, (a >> 5 & 0x01) << 8 | (e >> 5) & 0x01);
                CanbusFactory.updateValue(0x83, (a >> 4 & 0x01) << 8 | (e >> 4) & 0x01);
                CanbusFactory.updateValue(0x84, (a >> 3 & 0x01) << 8 | (e >> 2) & 0x03);
                CanbusFactory.updateValue(0x85, (a >> 2 & 0x01) << 8 | (e >> 1) & 0x01);
                CanbusFactory.updateValue(0x86, (a >> 1 & 0x01) << 8 | (e >> 0) & 0x01);
                break;
            case -121:
                int valueSpeed = frame[offset + 2] & 0xFF;
                int valueRpm = frame[offset + 3] & 0xFF;
                int valueWater = frame[offset + 4] & 0xFF;
                int valueai_in = frame[offset + 5] & 0xFF;
                int valueai_out = frame[offset + 6] & 0xFF;
                int valuemeter = frame[offset + 7] & 0xFF;
                int valuediv = frame[offset + 8] & 0xFF;
                int valueibat = frame[offset + 9] & 0xFF;
                // Same packing as type 97: a bit of byte 2, 3 or 9 goes into bit 8 and a field of
                // bytes 4 to 8 into the low bits. For example, byte 2 = 0x80 and byte 4 = 0x80
                // give slot 0x65 the value 257. Slot 0x64 gets only bit 7 of byte 2, and slots
                // 0x77 and 0x78 carry no bit-8 flag.
                CanbusFactory.updateValues(0x64, new int[]{1 & (valueSpeed >> 7)});
                CanbusFactory.updateValues(0x65, new int[]{(valueSpeed >> 7 & 0x01) << 8 | (valueWater >> 7) & 1});
                CanbusFactory.updateValue(0x66, (valueSpeed >> 7 & 0x01) << 8 | (valueWater >> 5) & 3);
                CanbusFactory.updateValue(0x67, (valueSpeed >> 6 & 0x01) << 8 | (valueWater >> 4) & 1);
                CanbusFactory.updateValue(0x68, (valueSpeed >> 5 & 0x01) << 8 | (valueWater >> 3) & 1);
                CanbusFactory.updateValue(0x69, (valueSpeed >> 4 & 0x01) << 8 | (valueWater >> 2) & 1);
                CanbusFactory.updateValue(0x6A, (valueSpeed >> 3 & 0x01) << 8 | (valueWater >> 1) & 1);
                CanbusFactory.updateValue(0x6B, (valueSpeed >> 2 & 0x01) << 8 | (valueWater >> 0) & 0x01);
                CanbusFactory.updateValue(0x6C, (valueSpeed >> 1 & 0x01) << 8 | (valueai_in >> 6) & 3);
                CanbusFactory.updateValue(0x87, (valueRpm >> 0 & 0x01) << 8 | (valueai_in >> 5) & 0x01);
                CanbusFactory.updateValue(0x6D, (valueSpeed >> 0 & 0x01) << 8 | (valueai_in) & 31);
                CanbusFactory.updateValue(0x6E, (valueRpm >> 7 & 0x01) << 8 | (valueai_out >> 4) & 0xf);
                CanbusFactory.updateValue(0x6F, (valueRpm >> 6 & 0x01) << 8 | (valueai_out >> 3) & 1);
                CanbusFactory.updateValue(0x70, (valueRpm >> 5 & 0x01) << 8 | (valueai_out >> 2) & 1);
                CanbusFactory.updateValue(0x71, (valueRpm >> 4 & 0x01) << 8 | (valueai_out >> 1) & 1);
                CanbusFactory.updateValue(0x72, (valueRpm >> 3 & 0x01) << 8 | (valueai_out >> 0) & 1);
                CanbusFactory.updateValue(0x73, (valueRpm >> 2 & 0x01) << 8 | (valuemeter >> 7) & 1);
                CanbusFactory.updateValue(0x74, (valueRpm >> 1 & 0x01) << 8 | (valuemeter >> 5) & 3);
                CanbusFactory.updateValue(0x77, (valuemeter >> 4) & 0x01);
                CanbusFactory.updateValue(0x78, (valuemeter >> 3) & 0x01);
                CanbusFactory.updateValue(0x79, (valueibat >> 4 & 0x01) << 8 | (valuediv >> 5) & 1);
                CanbusFactory.updateValue(0x76, (valueibat >> 3 & 0x01) << 8 | (valuediv >> 4) & 1);
                CanbusFactory.updateValue(0x75, (valueibat >> 5 & 0x01) << 8 | (valuediv >> 3) & 1);
                CanbusFactory.updateValue(0x7A, (valueibat >> 2 & 0x01) << 8 | (valuediv >> 2) & 1);
                CanbusFactory.updateValue(0x7B, (valueibat >> 1 & 0x01) << 8 | (valuediv >> 1) & 1);
                CanbusFactory.updateValue(0x7C, (valueibat >> 0 & 0x01) << 8 | (valuediv >> 0) & 1);
                break;
            default:
                break;
        }
    }

    /**
     * Returns null for every query.
     */
    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    /**
     * Detaches every task that onInit may have attached, whichever lockState group it used, as
     * well as the ACC-on reset.
     */
    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(this.clockTask);
        EventMain.NE_ACC_ON.removeNotify(this.resetTask);
        EventSound.NE_VOL_SRC.removeNotify(this.sendTempTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.refreshTask);
        EventRadio.NE_RADIO_BAND.removeNotify(this.refreshTask);
        EventMain.NE_APP_ID.removeNotify(this.refreshTask);
        EventMain.NE_ID3_TITLE.removeNotify(this.sendTitleTask);
        EventMain.NE_ID3_ARTIST.removeNotify(this.sendSubtitleTask);
    }

    /**
     * For slot numbers 0 to 135, immediately pushes the current CanBusState.slotValues entry to
     * the new callback through ModuleCallbackList.update. Other numbers get no initial value.
     */
    @Override
    public void register(IModuleCallback request, int what, int mask) {
        if ((what >= 0) && (what < 136)) {
            ModuleCallbackList.update(request, what, CanBusState.slotValues[what]);
        }
    }

    /**
     * Builds a 15-field status line, puts 0xE3 in front of it and writes it. Fields start as 32
     * (space), so any field not set below stays blank.
     */
    public void sendStatusLine() {
        int totalFields = 15;
        int[] values = new int[totalFields];
        for (int i = 0; i < totalFields; i++) {
            values[i] = 32;
        }

        values[0] = 13;
        values[1] = 145;
        // lockState 20 uses table B; every other value uses table A.
        if (CanBusState.lockState == 20) {
            values[2] = CanStatusPanel.getStatusCodeB();
        } else {
            values[2] = CanStatusPanel.getStatusCodeA();
        }
        // With the MCU off, only fields 0 to 2 are set and the rest stay spaces.
        if (DataMain.sMcuOn == 1) {
            switch (DataMain.sAppId) {
                case 1: {
                    values[3] = 48;
                    // Field 3 is '0' and field 4 is the preset digit, (channel & 0xFF) % 6 + 1, so
                    // channel 7 shows '2'.
                    values[4] = (DataRadio.sChannel & 0xFF) % 6 + 1 + 48;
                    switch (DataRadio.sBand) {
                        case 65536:
                        case 65537:
                        case 65538:
                            // The frequency is shown as NNN.N: 10150 becomes "101.5". 8750 becomes
                            // " 87.5" because a zero ten-thousands digit is turned into a space.
                            int radioDisplay = DataRadio.sFreq;
                            values[6] = radioDisplay / 10000 == 0 ? radioDisplay / 10000 + 32 : radioDisplay / 10000 + 48;
                            values[7] = radioDisplay % 10000 / 1000 + 48;
                            values[8] = radioDisplay % 1000 / 100 + 48;
                            values[9] = 46;
                            values[10] = radioDisplay % 100 / 10 + 48;
                            break;
                        default:
                            // Other bands show four digits: 1602 stays "1602". A frequency whose
                            // thousands digit is not 1, such as 531, is shown as "0531".
                            int displayValue = DataRadio.sFreq;
                            if (displayValue % 10000 / 1000 == 1) {
                                values[6] = displayValue % 10000 / 1000 + 48;
                                values[7] = displayValue % 1000 / 100 + 48;
                                values[8] = displayValue % 100 / 10 + 48;
                                values[9] = displayValue % 10 + 48;
                            } else {
                                values[6] = 48;
                                values[7] = displayValue % 1000 / 100 + 48;
                                values[8] = displayValue % 100 / 10 + 48;
                                values[9] = displayValue % 10 + 48;
                            }
                            break;
                    }
                    break;
                }
                case 4: {
                    // Track numbers up to 999 are padded to three digits (7 becomes "007"); larger
                    // ones show "999". Play time in seconds becomes MM:SS in fields 8 to 12; for
                    // example, 125 becomes "02:05".
                    int mediaTrack = DataDvd.sPlayTrack;
                    if (mediaTrack <= 999) {
                        values[4] = mediaTrack / 100 + 48;
                        values[5] = mediaTrack % 100 / 10 + 48;
                        values[6] = mediaTrack % 10 + 48;
                    } else {
                        values[4] = 57;
                        values[5] = 57;
                        values[6] = 57;
                    }
                    values[7] = 32;
                    int trackTime = DataDvd.sPlayTime;
                    values[8] = trackTime / 60 / 10 + 48;
                    values[9] = trackTime / 60 % 10 + 48;
                    values[10] = 58;
                    values[11] = trackTime % 60 / 10 + 48;
                    values[12] = trackTime % 60 % 10 + 48;
                    break;
                }
                case 8: {
                    // Same layout as the disc case, taken from DataMain.sTrack and
                    // DataMain.sPlayTime.
                    int tempValue = DataMain.sTrack;
                    if (tempValue <= 999) {
                        values[4] = tempValue / 100 + 48;
                        values[5] = tempValue % 100 / 10 + 48;
                        values[6] = tempValue % 10 + 48;
                    } else {
                        values[4] = 57;
                        values[5] = 57;
                        values[6] = 57;
                    }
                    values[7] = 32;
                    int timeVal = DataMain.sPlayTime;
                    values[8] = timeVal / 60 / 10 + 48;
                    values[9] = timeVal / 60 % 10 + 48;
                    values[10] = 58;
                    values[11] = timeVal % 60 / 10 + 48;
                    values[12] = timeVal % 60 % 10 + 48;
                }
            }
        }
        int[] payload = new int[16];
        payload[0] = 0xE3;

        for (int i = 0; i < 15; i++) {
            // Each field is narrowed to byte before it is stored, so 145 is sent as -111 in the
            // int array. ToolkitDev.writeMcu receives 0xE3 followed by the 15 fields.
            payload[i + 1] = (byte) values[i];
        }
        ToolkitDev.writeMcu(payload);
    }

    /**
     * Sends up to 32 bytes of text, encoded with the platform default charset, after 0xE3, a fixed
     * 32 and the tag. Null is sent as empty text, and unused positions stay 0, so the frame is
     * always 35 entries long.
     */
    public final void sendText(byte tag, String text) {
        String safeText = text != null ? text : "";
        int[] payload = new int[35];
        byte[] bytes = safeText.getBytes();
        payload[0] = 0xE3;
        payload[1] = 32;
        payload[2] = tag;
        int len = bytes.length > 32 ? 32 : bytes.length;
        for (int i = 0; i < len; i++) {
            // Bytes are signed, so bytes of non-ASCII encodings are stored as negative ints.
            payload[i + 3] = bytes[i];
        }
        ToolkitDev.writeMcu(payload);
    }
}
