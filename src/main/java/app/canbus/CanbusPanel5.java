/*
 * Decodes CAN bus frames for one vehicle interface into key presses, parameter updates, radar
 * distances, outside temperature, steering angle and a display name, and sends clock, heading
 * sector, phone mode, ACC and media-source status back through ToolkitDev.writeMcu. parseFrame is
 * the inbound path: the first byte of each frame picks a branch and the payload starts two bytes
 * later. Outbound data comes from Runnables that onInit hooks to ACC, GPS, radio, playback, app
 * and Bluetooth events and to a periodic time task; onRelease removes those hooks. The Runnables
 * and parseFrame share instance fields that remember the last value sent or the key still held, so
 * a value is re-sent only when it changes.
 */
package app.canbus;
import module.canbus.DataCanbus;
import module.radio.DataRadio;
import module.bt.DataBt;

import com.valdetra.ipc.ModuleObject;

import android.os.SystemProperties;
import android.text.format.Time;
import app.bluetooth.BtNotifiers;
import app.bluetooth.BtState;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.IModuleCallback;
import util.ModuleCallbackList;
import util.EventUtil;
import module.dvd.DataDvd;
import module.radio.EventRadio;
import dev.ToolkitDev;
import module.main.HandlerMain;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;

public class CanbusPanel5 extends BaseModule {
    // Pairs of {key code from the car, key sent to the system}
    public int[][] KeyCanKeyTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 3}, new int[]{4, 4}, new int[]{5, 18}, new int[]{6, 12}, new int[]{7, 2}, new int[]{8, 29}, new int[]{9, 18}, new int[]{10, 26}, new int[]{11, 74}, new int[]{12, 54}, new int[]{13, 1}, new int[]{14, 5}, new int[]{15, 6}, new int[]{16, 13}, new int[]{17, 21}, new int[]{18, 13}, new int[]{19, 25}, new int[]{128, 0}, new int[]{240, 29}};
    /**
     * Last mode byte written by modeRunnable; mMode is always 0 to 4, so the starting -1 makes the
     * first run always write.
     */
    public int lastSetting = -1;
    /**
     * Whether the last seen phone state was 3, 4 or 5; a change here resets lastSetting to 0.
     */
    public boolean flagEnabled = false;
    /**
     * Countdown used by tickRunnable; it is set back to 5 in stopRunnable and when tickRunnable
     * reaches zero.
     */
    public byte repeatCount = 5;
    public int CanKey = 0;
    /**
     * Row index in KeyCanKeyTable of the key currently held down, or 255 when no key is held.
     */
    public int TemCanKey = 255;
    public float angle = 0.0f;
    public String lastSource = "";
    /**
     * Last heading sector written to the MCU; 255 lies outside 0 to 7, so the first angleRunnable
     * run always writes.
     */
    public int lastMax = 255;
    /**
     * Heading sector from 0 to 7 worked out by angleRunnable; 255 until that first run.
     */
    public int windLevel = 255;

    /**
     * Runs on Bluetooth number and phone-state notifications, which onInit only registers for the
     * second group of lockState values.
     */
    public Runnable modeRunnable = new Runnable() {
        @Override
        public void run() {
            int phoneState = DataBt.sPhoneState;
            boolean changed = true;
            // True only for phone states 3, 4 and 5. Those states also give mMode 2, 1 and 4,
            // while states 1, 2 and 6 give mode 0 with the active bit set, and every other state
            // gives mode 0 with the active bit clear.
            boolean mEnabled = phoneState == 5 || phoneState == 3 || phoneState == 4;
            int mMode;
            int mActive;
            switch (phoneState) {
                case 1:
                case 2:
                case 6:
                    mMode = 0;
                    mActive = 1;
                    break;
                case 3:
                    mActive = 1;
                    mMode = 2;
                    break;
                case 4:
                    mMode = 1;
                    mActive = 1;
                    break;
                case 5:
                    mMode = 4;
                    mActive = 1;
                    break;
                default:
                    mMode = 0;
                    mActive = 0;
                    break;
            }
            boolean sent;
            if (CanbusPanel5.this.lastSetting != mMode) {
                CanbusPanel5.this.lastSetting = mMode;
                // The mode goes in the low nibble and the active flag in bit 4. Example: phone
                // state 3 gives mode 2 and active 1, so the byte is 2 | 16 = 18. As in every
                // writeMcu call here, the third argument equals the number of values that follow
                // it.
                ToolkitDev.writeMcu(227, 197, 2, 0, mMode | mActive << 4);
                sent = true;
            } else {
                sent = false;
            }
            // String.equals returns false for a null number, so a null number always enters this
            // branch. It is then stored as "", and changed falls back to whether a mode byte was
            // just written. A new non-null number leaves changed true.
            if (!CanbusPanel5.this.lastSource.equals(BtState.phoneNumber)) {
                CanbusPanel5.this.lastSource = BtState.phoneNumber;
                if (CanbusPanel5.this.lastSource == null) {
                    CanbusPanel5.this.lastSource = "";
                    changed = sent;
                }
            } else {
                changed = sent;
            }
            // When the enabled flag flips, lastSetting becomes 0. The next run then writes again
            // unless its mode is also 0.
            if (changed && CanbusPanel5.this.flagEnabled != mEnabled) {
                CanbusPanel5.this.flagEnabled = mEnabled;
                CanbusPanel5.this.lastSetting = 0;
            }
        }
    };
    /**
     * Added as a CanbusFactory time task, so it runs repeatedly rather than on an event. It sends
     * the local date and time as seven values, each first passed through CommandPackets.toBcd.
     */
    public Runnable clockRunnable = new Runnable() {
        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            int year = t.year;
            // Time.month counts from 0, so one is added to get a calendar month from 1 to 12.
            int month = t.month + 1;
            int day = t.monthDay;
            int hour = t.hour;
            int minute = t.minute;
            int second = t.second;
            // The year is split into its century (year / 100) and its last two digits (year %
            // 100), so each value stays below 100.
            ToolkitDev.writeMcu(227, 167, 7, CommandPackets.toBcd(year / 100), CommandPackets.toBcd(year % 100), CommandPackets.toBcd(month), CommandPackets.toBcd(day), CommandPackets.toBcd(hour), CommandPackets.toBcd(minute), CommandPackets.toBcd(second));
        }
    };
    public Runnable angleRunnable = new Runnable() {
        @Override
        public void run() {
            // Map the heading to one of eight 45-degree sectors
            CanbusPanel5.this.angle = DataMain.sGpsAngle;
            // Each boundary belongs to exactly one sector, so 22.5 gives sector 0 and 67.5 gives
            // sector 2. Angles below 0, above 360 or NaN fail every test and reach the final else,
            // which gives sector 0.
            if ((CanbusPanel5.this.angle <= 22.5d && CanbusPanel5.this.angle >= 0.0f) || (CanbusPanel5.this.angle >= 337.5d && CanbusPanel5.this.angle <= 360.0f)) {
                CanbusPanel5.this.windLevel = 0;
            } else if (CanbusPanel5.this.angle > 22.5d && CanbusPanel5.this.angle < 67.5d) {
                CanbusPanel5.this.windLevel = 1;
            } else if (CanbusPanel5.this.angle >= 67.5d && CanbusPanel5.this.angle <= 112.5d) {
                CanbusPanel5.this.windLevel = 2;
            } else if (CanbusPanel5.this.angle > 112.5d && CanbusPanel5.this.angle < 157.5d) {
                CanbusPanel5.this.windLevel = 3;
            } else if (CanbusPanel5.this.angle >= 157.5d && CanbusPanel5.this.angle <= 202.5d) {
                CanbusPanel5.this.windLevel = 4;
            } else if (CanbusPanel5.this.angle > 202.5d && CanbusPanel5.this.angle < 247.5d) {
                CanbusPanel5.this.windLevel = 5;
            } else if (CanbusPanel5.this.angle >= 247.5d && CanbusPanel5.this.angle <= 292.5d) {
                CanbusPanel5.this.windLevel = 6;
            } else if (CanbusPanel5.this.angle > 292.5d && CanbusPanel5.this.angle < 337.5d) {
                CanbusPanel5.this.windLevel = 7;
            } else {
                CanbusPanel5.this.windLevel = 0;
            }
            // The MCU write happens only when the sector changes, and the sent sector is
            // remembered in lastMax.
            if (CanbusPanel5.this.windLevel != CanbusPanel5.this.lastMax) {
                ToolkitDev.writeMcu(227, 148, 2, CanbusPanel5.this.windLevel, 0);
                CanbusPanel5.this.lastMax = CanbusPanel5.this.windLevel;
            }
        }
    };
    /**
     * Registered on the ACC-on event. It posts one tickRunnable, clears parameter 147 (case 96 of
     * parseFrame sets it back to 1) and resets the countdown.
     */
    public Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.post(CanbusPanel5.this.tickRunnable);
            // Parameter 147 is set to 1 by frame type 96 and cleared here on ACC on.
            CanbusFactory.sendParam(147, 0);
            CanbusPanel5.this.repeatCount = (byte) 5;
        }
    };
    /**
     * Each run lowers the countdown by one and sends the ACC state while the count stays above
     * zero. When the count reaches zero, pending posts are removed and the count is reset to 5.
     * Starting from 5, the first run leaves 4 and sends.
     */
    public Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            CanbusPanel5 canbusPanel5 = CanbusPanel5.this;
            // repeatCount is a byte, so the subtraction is cast back to a byte.
            canbusPanel5.repeatCount = (byte) (canbusPanel5.repeatCount - 1);
            if (CanbusPanel5.this.repeatCount > 0) {
                // The current ACC state is sent on every run, whether it is on or off.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    // With ACC on, lockState picks the last value of command 128 from 0, 1 or 2.
                    // States 0 to 11, 14 to 17, 48 and 51 give 0. The even states 12 and 18 to 46,
                    // plus 49 and 52, give 1. The odd states 13 and 19 to 47, plus 50 and 53, give
                    // 2. Any other state sends nothing more.
                    switch (CanBusState.lockState) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 48:
                        case 51:
                            ToolkitDev.writeMcu(227, 128, 2, 244, 0);
                            break;
                        case 12:
                        case 18:
                        case 20:
                        case 22:
                        case 24:
                        case 26:
                        case 28:
                        case 30:
                        case 32:
                        case 34:
                        case 36:
                        case 38:
                        case 40:
                        case 42:
                        case 44:
                        case 46:
                        case 49:
                        case 52:
                            ToolkitDev.writeMcu(227, 128, 2, 244, 1);
                            break;
                        case 13:
                        case 19:
                        case 21:
                        case 23:
                        case 25:
                        case 27:
                        case 29:
                        case 31:
                        case 33:
                        case 35:
                        case 37:
                        case 39:
                        case 41:
                        case 43:
                        case 45:
                        case 47:
                        case 50:
                        case 53:
                            ToolkitDev.writeMcu(227, 128, 2, 244, 2);
                            break;
                    }
                }
                return;
            }
            // Reached only when the countdown hits zero; resetting it to 5 gets the next ACC-on
            // cycle ready.
            CanbusKeys.removeCallbacks(CanbusPanel5.this.tickRunnable);
            CanbusPanel5.this.repeatCount = (byte) 5;
        }
    };
    /**
     * Registered on radio frequency and band, playback track and status, and app-id events; each
     * of these rebuilds and sends the whole source frame.
     */
    public Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            CanbusPanel5.sendAllStatus();
        }
    };

    @Override
    public void onInit() {
        // These module settings are filled in before any notifications are registered.
        // settings.state is changed to 1 below only for lockState 2, 22 and 23.
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.priority = 1;
        this.settings.mode = 1;
        this.settings.option = 1;
        this.settings.level = 0;
        this.settings.state = 0;
        // The ACC, clock and GPS hooks are installed for every lockState; what follows depends on
        // lockState.
        EventMain.NE_ACC_ON.addNotify(this.stopRunnable, 1);
        CanbusFactory.addTimeTask(this.clockRunnable);
        EventUtil.NE_GPS_ANGLE.addNotify(this.angleRunnable, 1);
        int state = CanBusState.lockState;
        // For lockState 2, 22 and 23, the source status is posted once at once and re-sent on each
        // radio, playback or app change. Bluetooth hooks are not installed for these states.
        switch (state) {
            case 2:
            case 22:
            case 23:
                this.settings.state = 1;
                CanbusKeys.post(this.sendRunnable);
                EventRadio.NE_RADIO_FREQ.addNotify(this.sendRunnable, 1);
                EventRadio.NE_RADIO_BAND.addNotify(this.sendRunnable, 1);
                EventMain.NE_PLAY_TRACK.addNotify(this.sendRunnable, 1);
                EventMain.NE_PLAY_STATUS.addNotify(this.sendRunnable, 1);
                EventMain.NE_APP_ID.addNotify(this.sendRunnable, 1);
                return;
            default:
                // For this second group, the same source-status hooks are installed plus the
                // Bluetooth number and phone-state hooks for modeRunnable. Any other lockState
                // adds nothing beyond the common hooks.
                switch (state) {
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 15:
                    case 18:
                    case 19:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 40:
                    case 41:
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                        CanbusKeys.post(this.sendRunnable);
                        EventRadio.NE_RADIO_FREQ.addNotify(this.sendRunnable, 1);
                        EventRadio.NE_RADIO_BAND.addNotify(this.sendRunnable, 1);
                        EventMain.NE_PLAY_TRACK.addNotify(this.sendRunnable, 1);
                        EventMain.NE_PLAY_STATUS.addNotify(this.sendRunnable, 1);
                        EventMain.NE_APP_ID.addNotify(this.sendRunnable, 1);
                        BtNotifiers.numberNotifier.addNotify(this.modeRunnable, 1);
                        BtNotifiers.phoneStateNotifier.addNotify(this.modeRunnable, 1);
                        return;
                    default:
                        return;
                }
        }
    }

    @Override
    public void onRelease() {
        // Undoes every registration that either onInit branch could have made, whichever branch
        // ran, and also removes pending tickRunnable and sendRunnable posts.
        EventMain.NE_ACC_ON.removeNotify(this.stopRunnable);
        CanbusKeys.removeCallbacks(this.tickRunnable);
        CanbusFactory.removeTimeTask(this.clockRunnable);
        EventUtil.NE_GPS_ANGLE.removeNotify(this.angleRunnable);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.sendRunnable);
        EventRadio.NE_RADIO_BAND.removeNotify(this.sendRunnable);
        EventMain.NE_PLAY_TRACK.removeNotify(this.sendRunnable);
        EventMain.NE_PLAY_STATUS.removeNotify(this.sendRunnable);
        EventMain.NE_APP_ID.removeNotify(this.sendRunnable);
        CanbusKeys.removeCallbacks(this.sendRunnable);
        BtNotifiers.numberNotifier.removeNotify(this.modeRunnable);
        BtNotifiers.phoneStateNotifier.removeNotify(this.modeRunnable);
    }

    @Override
    public void register(IModuleCallback request, int updateCode, int mask) {
        // updateCode is the index into CanBusState.slotValues, so only 0 to 148 are answered. Any
        // other code gets no callback.
        if (updateCode >= 0 && updateCode < 149) {
            ModuleCallbackList.update(request, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public void cmd(int updateCode, int[] iArray, float[] fArray, String[] sArray) {
        switch (updateCode) {
            case 0:
                ToolkitDev.writeMcu(227, 128, 2, iArray[0], iArray[1]);
                return;
            case 1:
                ToolkitDev.writeMcu(227, 144, 2, iArray[0], iArray[1]);
                return;
            case 2:
                ToolkitDev.writeMcu(227, 138, 2, iArray[0], iArray[1]);
                return;
            default:
                return;
        }
    }

    @Override
    public ModuleObject get(int code, int[] ints, float[] floats, String[] strings) {
        // This module returns no object for any query code.
        return null;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // data[offset] is the frame type and the payload starts at offset + 2; data[offset + 1] is
        // not read by any branch. Unknown frame types are ignored.
        switch (data[offset]) {
            case 32:
                // Key frames are handled only while CanBusState.isEnabled(); otherwise the frame
                // is dropped and CanKey and TemCanKey keep their values.
                if (CanBusState.isEnabled()) {
                    byte value = data[offset + 2];
                    byte level = data[offset + 3];
                    // The mask turns the signed byte into a code from 0 to 255, so codes 128 and
                    // above match the table and the cases below.
                    this.CanKey = value & 0xff;
                    int i = 0;
                    // Finds the table row whose first column equals the received code; if no row
                    // matches, i ends equal to KeyCanKeyTable.length and no mapped key is pressed.
                    // Example: code 7 stops at row 6, so pressing sends key 2.
                    while (i < this.KeyCanKeyTable.length) {
                        if (this.CanKey != this.KeyCanKeyTable[i][0]) {
                            i++;
                            continue;
                        }
                        // Code 0 never updates TemCanKey, so a release frame carrying code 0 still
                        // releases the previously pressed key.
                        if (this.CanKey != 0) {
                            this.TemCanKey = i;
                        }
                        break;
                    }
                    // Codes 129, 130, 241 and 242 are not in the table, so the lookup above leaves
                    // TemCanKey unchanged for them.
                    switch (this.CanKey) {
                        case 129:
                            // For these four codes the level byte is a repeat count: the mapped
                            // key gets that many press events and then one release. Example: code
                            // 129 with level 3 sends key 7 pressed three times, then released
                            // once.
                            for (int j = 0; j < (level & 0xff); j++) {
                                CanbusKeys.sendKey(7, 0);
                            }
                            CanbusKeys.sendKey(7, 1);
                            break;
                        case 130:
                            for (int j2 = 0; j2 < (level & 0xff); j2++) {
                                CanbusKeys.sendKey(8, 0);
                            }
                            CanbusKeys.sendKey(8, 1);
                            break;
                        case 241:
                            for (int j3 = 0; j3 < (level & 0xff); j3++) {
                                CanbusKeys.sendKey(31, 0);
                            }
                            CanbusKeys.sendKey(31, 1);
                            break;
                        case 242:
                            for (int j4 = 0; j4 < (level & 0xff); j4++) {
                                CanbusKeys.sendKey(30, 0);
                            }
                            CanbusKeys.sendKey(30, 1);
                            break;
                        default:
                            // A nonzero level on any other code presses the mapped key, if the
                            // lookup found one, and the release waits for a later level-0 frame.
                            if ((level & 0xff) != 0) {
                                if (i < this.KeyCanKeyTable.length) {
                                    CanbusKeys.sendKey(this.KeyCanKeyTable[i][1], 0);
                                }
                                break;
                            }
                            // Level 0 is a release: the key remembered in TemCanKey gets its
                            // release, then 255 marks that no key is held. Example: code 7 with
                            // level 1 presses key 2; a later code 0 with level 0 matches no row,
                            // so TemCanKey still holds row 6 and key 2 is released.
                            if (this.TemCanKey < this.KeyCanKeyTable.length && this.TemCanKey != 255) {
                                CanbusKeys.sendKey(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                            }
                            this.TemCanKey = 255;
                            break;
                    }
                }
                return;
            case 33:
                // Climate-type status frame: six payload bytes are read at once, and single bits
                // and nibbles are forwarded as separate parameters.
                int value2 = data[offset + 2] & 0xff;
                int level2 = data[offset + 3] & 0xff;
                int value3 = data[offset + 4] & 0xff;
                int value4 = data[offset + 5] & 0xff;
                int value5 = data[offset + 6] & 0xff;
                int value6 = data[offset + 7] & 0xff;
                // Each bit of the first payload byte becomes a 0/1 parameter, from bit 7 down to
                // bit 0.
                CanbusFactory.sendParam(10, (value2 >> 7) & 1);
                CanbusFactory.sendParam(11, (value2 >> 6) & 1);
                CanbusFactory.sendParam(12, (value2 >> 5) & 1);
                CanbusFactory.sendParam(65, (value2 >> 4) & 1);
                CanbusFactory.sendParam(13, (value2 >> 3) & 1);
                CanbusFactory.sendParam(62, (value2 >> 2) & 1);
                CanbusFactory.sendParam(15, (value2 >> 1) & 1);
                CanbusFactory.sendParam(16, (value2 >> 0) & 1);
                CanbusFactory.sendParam(18, (level2 >> 7) & 1);
                CanbusFactory.sendParam(19, (level2 >> 6) & 1);
                CanbusFactory.sendParam(20, (level2 >> 5) & 1);
                // The low nibble of the second byte is sent as a value from 0 to 15.
                CanbusFactory.sendParam(21, level2 & 15);
                // When the system property persist.fyt.reversetemp is true, the two temperature
                // bytes are swapped between parameters 27 and 28. The property defaults to false
                // when unset.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    CanbusFactory.sendParam(27, value4 & 255);
                    CanbusFactory.sendParam(28, value3 & 255);
                } else {
                    CanbusFactory.sendParam(27, value3 & 255);
                    CanbusFactory.sendParam(28, value4 & 255);
                }
                CanbusFactory.sendParam(53, (value5 >> 6) & 1);
                // Example: a sixth payload byte of 0x35 sends 3 as parameter 29 and 5 as parameter
                // 30.
                CanbusFactory.sendParam(29, (value6 >> 4) & 15);
                CanbusFactory.sendParam(30, value6 & 15);
                return;
            case 34:
                if (CanBusState.isEnabled()) {
                    // Each of the four bytes is one rear sensor reading, converted by
                    // Type1Xp1Data.CarGetRadarDistance before it goes to HandlerMain.
                    HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[offset + 2] & 0xff));
                    HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[offset + 3] & 0xff));
                    HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[offset + 4] & 0xff));
                    HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[offset + 5] & 0xff));
                    return;
                }
                return;
            case 35:
                if (CanBusState.isEnabled()) {
                    // Same layout as frame 34, but for the four front sensors.
                    HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(data[offset + 2] & 0xff));
                    HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[offset + 3] & 0xff));
                    HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[offset + 4] & 0xff));
                    HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(data[offset + 5] & 0xff));
                    return;
                }
                return;
            case 36:
                byte value7 = data[offset + 2];
                // Bits 6 and 7 are swapped between parameters 1 and 2 depending on the driver
                // side. With sDriverOnRight 0, bit 6 goes to parameter 1.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusFactory.sendParam(1, (value7 >> 6) & 1);
                    CanbusFactory.sendParam(2, (value7 >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (value7 >> 7) & 1);
                    CanbusFactory.sendParam(2, (value7 >> 6) & 1);
                }
                CanbusFactory.sendParam(3, (value7 >> 4) & 1);
                CanbusFactory.sendParam(4, (value7 >> 5) & 1);
                CanbusFactory.sendParam(5, (value7 >> 3) & 1);
                return;
            case 40:
                // Example: 0x85 has bit 7 set and step 5, giving 1000 - 50 = 950; 0x05 gives 1000
                // + 50 = 1050.
                int level3 = data[offset + 2] & 0xff;
                int step = level3 & 127;
                // Bit 7 selects the direction around the centre value 1000
                HandlerMain.tempOut((level3 & 128) != 0 ? 1000 - step * 10 : step * 10 + 1000);
                return;
            case 41:
                // Byte offset + 3 is passed before byte offset + 2, together with true and the
                // value 540.
                CanbusFactory.sendSteerAngleSigned16(data[offset + 3] & 0xff, data[offset + 2] & 0xff, true, 540);
                return;
            case 48:
                // length counts the two header bytes, so the name is the rest of the frame. It is
                // decoded with the platform default charset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            case 64:
                // The mode byte picks the parameter id, and the next byte is forwarded as its
                // value. Modes outside the listed sets are ignored, and every path returns before
                // the frame-80 case.
                int mode = data[offset + 2] & 0xff;
                switch (mode) {
                    case 0:
                        CanbusFactory.sendParam(99, data[offset + 3] & 0xff);
                        return;
                    case 1:
                        CanbusFactory.sendParam(100, data[offset + 3] & 0xff);
                        return;
                    case 2:
                        CanbusFactory.sendParam(101, data[offset + 3] & 0xff);
                        return;
                    case 3:
                        CanbusFactory.sendParam(102, data[offset + 3] & 0xff);
                        return;
                    case 4:
                        CanbusFactory.sendParam(103, data[offset + 3] & 0xff);
                        return;
                    default:
                        switch (mode) {
                            case 16:
                                CanbusFactory.sendParam(104, data[offset + 3] & 0xff);
                                return;
                            case 17:
                                CanbusFactory.sendParam(105, data[offset + 3] & 0xff);
                                return;
                            case 18:
                                CanbusFactory.sendParam(106, data[offset + 3] & 0xff);
                                return;
                            case 19:
                                CanbusFactory.sendParam(107, data[offset + 3] & 0xff);
                                return;
                            case 20:
                                CanbusFactory.sendParam(126, data[offset + 3] & 0xff);
                                return;
                            case 21:
                                CanbusFactory.sendParam(132, data[offset + 3] & 0xff);
                                return;
                            default:
                                switch (mode) {
                                    case 32:
                                        CanbusFactory.sendParam(108, data[offset + 3] & 0xff);
                                        return;
                                    case 33:
                                        CanbusFactory.sendParam(133, data[offset + 3] & 0xff);
                                        return;
                                    case 34:
                                        CanbusFactory.sendParam(136, data[offset + 3] & 0xff);
                                        return;
                                    case 35:
                                        CanbusFactory.sendParam(137, data[offset + 3] & 0xff);
                                        return;
                                    case 48:
                                        CanbusFactory.sendParam(109, data[offset + 3] & 0xff);
                                        return;
                                    case 49:
                                        CanbusFactory.sendParam(110, data[offset + 3] & 0xff);
                                        return;
                                    case 50:
                                        CanbusFactory.sendParam(127, data[offset + 3] & 0xff);
                                        return;
                                    case 51:
                                        CanbusFactory.sendParam(128, data[offset + 3] & 0xff);
                                        return;
                                    case 52:
                                        CanbusFactory.sendParam(129, data[offset + 3] & 0xff);
                                        return;
                                    case 53:
                                        CanbusFactory.sendParam(130, data[offset + 3] & 0xff);
                                        return;
                                    case 54:
                                        CanbusFactory.sendParam(131, data[offset + 3] & 0xff);
                                        return;
                                    case 55:
                                        CanbusFactory.sendParam(134, data[offset + 3] & 0xff);
                                        return;
                                    case 56:
                                        CanbusFactory.sendParam(135, data[offset + 3] & 0xff);
                                        return;
                                    case 57:
                                        CanbusFactory.sendParam(138, data[offset + 3] & 0xff);
                                        return;
                                    case 58:
                                        CanbusFactory.sendParam(139, data[offset + 3] & 0xff);
                                        return;
                                    case 59:
                                        CanbusFactory.sendParam(140, data[offset + 3] & 0xff);
                                        return;
                                    default:
                                        return;
                                }
                        }
                    // These three high mode values are matched by the outer switch, even though
                    // they appear after its default label.
                    case 244:
                        CanbusFactory.sendParam(113, data[offset + 3] & 0xff);
                        return;
                    case 243:
                        CanbusFactory.sendParam(112, data[offset + 3] & 0xff);
                        return;
                    case 240:
                        CanbusFactory.sendParam(111, data[offset + 3] & 0xff);
                        return;
                }
            case 80:
                // The sub-type byte picks which block of parameters the following bytes fill;
                // unknown sub-types are ignored.
                switch (data[offset + 2] & 0xff) {
                    case 0:
                        // Byte pairs are joined with the first byte high. Example: 0x01 then 0x2C
                        // gives 300.
                        CanbusFactory.sendParam(116, ((data[offset + 3] & 0xff) << 8) | (data[offset + 4] & 0xff));
                        CanbusFactory.sendParams(117, new int[]{((data[offset + 5] & 0xff) << 8) | (data[offset + 6] & 0xff)});
                        return;
                    case 1:
                        CanbusFactory.sendParam(118, ((data[offset + 3] & 0xff) << 8) | (data[offset + 4] & 0xff));
                        CanbusFactory.sendParam(119, data[offset + 5] & 0xff);
                        CanbusFactory.sendParam(120, ((data[offset + 6] & 0xff) << 16) | ((data[offset + 7] & 0xff) << 8) | (data[offset + 8] & 0xff));
                        // Here byte offset + 11 supplies bits 16 to 23, byte offset + 9 bits 8 to
                        // 15 and byte offset + 10 bits 0 to 7. Example: bytes 0x01, 0x02, 0x03
                        // give 0x030102.
                        CanbusFactory.sendParams(121, new int[]{((data[offset + 9] & 0xff) << 8) | (data[offset + 10] & 0xff) | ((data[offset + 11] & 0xff) << 16)});
                        return;
                    case 2:
                        CanbusFactory.sendParam(122, ((data[offset + 3] & 0xff) << 8) | (data[offset + 4] & 0xff));
                        CanbusFactory.sendParam(123, data[offset + 5] & 0xff);
                        CanbusFactory.sendParam(124, ((data[offset + 6] & 0xff) << 16) | ((data[offset + 7] & 0xff) << 8) | (data[offset + 8] & 0xff));
                        CanbusFactory.sendParams(125, new int[]{((data[offset + 9] & 0xff) << 8) | (data[offset + 10] & 0xff) | ((data[offset + 11] & 0xff) << 16)});
                        return;
                    default:
                        return;
                }
            case 81:
                // The single payload byte is forwarded as parameter 148.
                CanbusFactory.sendParam(148, data[offset + 2] & 0xff);
                return;
            case 96:
                // Parameter 147 is set to 1 whenever this frame arrives and is cleared again by
                // stopRunnable on ACC on.
                CanbusFactory.sendParam(147, 1);
                CanbusFactory.sendParam(141, data[offset + 2] & 0xff);
                // A shift on a signed byte sign-extends, and the masks remove the extra bits.
                // Example: 0xB5 gives 11 from the high nibble, (0xB5 >> 1) & 7 = 2 and a low bit
                // of 1.
                CanbusFactory.sendParams(142, new int[]{(data[offset + 3] >> 4) & 15});
                CanbusFactory.sendParam(143, (data[offset + 3] >> 1) & 7);
                CanbusFactory.sendParam(144, (data[offset + 3] >> 0) & 1);
                CanbusFactory.sendParams(145, new int[]{(data[offset + 4] >> 4) & 15});
                CanbusFactory.sendParam(146, (data[offset + 4] >> 0) & 15);
                return;
            default:
                return;
        }
    }

    // Sends the current source and its playback info to the MCU
    public static void sendAllStatus() {
        // info[0] is the command 192 and info[1] the count 6 of the values after it. info[2] is
        // the source type, info[3] to info[6] hold source-specific numbers and info[7] the play
        // state; slots not set stay 0.
        int[] info = new int[8];
        info[0] = 192;
        info[1] = 6;
        switch (DataMain.sAppId) {
            case 1:
                // In the radio case, band values 65536 to 65538 form one group and 0 or 1 another.
                // The channel is reduced by 65536 only when it is that large.
                int main2 = DataRadio.sChannel;
                int curMid = DataRadio.sBand;
                // For the first group the band field becomes 1 to 3, and for the second 1 or 2.
                // Any other band leaves the type, frequency and band at 0 but still fills the
                // preset slot. The frequency is split into a high and a low byte.
                if (curMid == 65537 || curMid == 65536 || curMid == 65538) {
                    if (main2 >= 65536) {
                        main2 -= 65536;
                    }
                    info[2] = 1;
                    info[3] = (DataRadio.sFreq >> 8) & 255;
                    info[4] = DataRadio.sFreq & 255;
                    info[6] = DataRadio.sBand - 65536 + 1;
                } else if (curMid == 0 || curMid == 1) {
                    info[2] = 2;
                    info[3] = (DataRadio.sFreq >> 8) & 255;
                    info[4] = DataRadio.sFreq & 255;
                    info[6] = DataRadio.sBand + 1;
                }
                // A nonzero multiple of 6 maps to preset 6 rather than 0. Example: channel 12
                // gives 6, channel 7 gives 1 and channel 0 stays 0.
                int slot = main2 % 6;
                if (slot == 0 && main2 != 0) {
                    info[5] = 6;
                } else {
                    info[5] = slot;
                }
                info[7] = 0;
                break;
            case 2:
            case 3:
                // App ids 2 and 3 are reported as type 5, with the track number and track count
                // each split into two bytes.
                info[2] = 5;
                info[3] = (DataMain.sTrack >> 8) & 255;
                info[4] = DataMain.sTrack & 255;
                info[5] = (DataMain.sTrackCnt >> 8) & 255;
                info[6] = DataMain.sTrackCnt & 255;
                // Play status 0 gives 1, 7 gives 3 and 6 gives 2; 2 and any other status give 0.
                if (DataMain.sPlayStatus == 0) {
                    info[7] = 1;
                } else if (DataMain.sPlayStatus == 2) {
                    info[7] = 0;
                } else if (DataMain.sPlayStatus == 7) {
                    info[7] = 3;
                } else if (DataMain.sPlayStatus == 6) {
                    info[7] = 2;
                } else {
                    info[7] = 0;
                }
                break;
            case 4:
                info[2] = 3;
                info[3] = (DataDvd.sPlayTrack >> 8) & 255;
                info[4] = DataDvd.sPlayTrack & 255;
                info[5] = (DataDvd.sTotalTrack >> 8) & 255;
                info[6] = DataDvd.sTotalTrack & 255;
                // DVD play state 1 gives 1, 4 gives 3 and 5 gives 2; 2 and any other state give 0.
                if (DataDvd.sPlayState == 1) {
                    info[7] = 1;
                } else if (DataDvd.sPlayState == 2) {
                    info[7] = 0;
                } else if (DataDvd.sPlayState == 4) {
                    info[7] = 3;
                } else if (DataDvd.sPlayState == 5) {
                    info[7] = 2;
                } else {
                    info[7] = 0;
                }
                break;
            case 8:
            case 10:
                // App ids 8 and 10 use the same track and play-status layout as 2 and 3, but with
                // source type 4.
                info[2] = 4;
                info[3] = (DataMain.sTrack >> 8) & 255;
                info[4] = DataMain.sTrack & 255;
                info[5] = (DataMain.sTrackCnt >> 8) & 255;
                info[6] = DataMain.sTrackCnt & 255;
                if (DataMain.sPlayStatus == 0) {
                    info[7] = 1;
                } else if (DataMain.sPlayStatus == 2) {
                    info[7] = 0;
                } else if (DataMain.sPlayStatus == 7) {
                    info[7] = 3;
                } else if (DataMain.sPlayStatus == 6) {
                    info[7] = 2;
                } else {
                    info[7] = 0;
                }
                break;
            default:
                // Any other app id reports type 7, and the other fields stay 0.
                info[2] = 7;
                break;
        }
        // With ACC off, the source type is forced to 0 whatever app is active; the other fields
        // are still sent.
        if (DataMain.sAccOn == 0) {
            info[2] = 0;
        }
        // The frame is 227 followed by the eight info values, the same shape as the other writeMcu
        // calls: 227, the command, the count, then the data.
        int[] appStatus = new int[9];
        appStatus[0] = 227;
        for (int i = 0; i < info.length; i++) {
            appStatus[i + 1] = info[i];
        }
        ToolkitDev.writeMcu(appStatus);
    }
}
