/*
 * Connects one car's bus to the head unit. parseFrame decodes incoming frames by command byte into
 * published parameters, key events, outside temperature, radar values and reverse-camera state.
 * cmd turns UI requests into MCU frames through ToolkitDev.writeMcu. onInit attaches Runnables to
 * event notifiers and the job queue, and onRelease detaches them again. Audio and option settings
 * go through setters that update shared static fields, publish a parameter and save a store slot;
 * after an ACC notification, startTask and pollTask replay the saved values. CanBusState.lockState
 * picks the key table, the mode frame, the display settings and which settings are replayed.
 */
package module.canbus;

import app.canbus.*;

import app.ToolkitApp;
import app.ObjApp;
import util.ModuleCallbackList;

import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import app.canbus2.ControlHub;
import util.log.LogType;
import util.EventUtil;
import util.SharedPreferencesHelper;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.radio.EventRadio;
import module.bt.DataBt;
import module.bt.EventBt;
import module.canbus.analysis.TypeRzcData;

public class CAR_0447_OD_RZC3_19TuSheng extends BaseModule {
    public final int indexOne = 1;
    public final int indexTwo = 2;
    public final int indexThree = 3;
    public final int indexFour = 4;
    public final int indexFive = 5;
    public final int indexSix = 6;
    public final int indexSeven = 7;
    public final int indexNine = 9;
    public final int indexTen = 10;
    /**
     * These statics hold the last value each setter applied. They are shared by every instance of
     * the class. The store-slot defaults used when loading match these initial values.
     */
    public static int mode1Value = 0;
    public static int eqBass = 10;
    public static int eqMiddle = 10;
    public static int eqTreble = 10;
    public static int fader = 7;
    public static int balance = 7;
    public static int subVolume = 10;
    public static int optionD = 0;
    /**
     * setCameraMode writes this value to slot 10, but pollTask restores only slots 1 to 7 and 9.
     * So the camera mode is never replayed after an ACC notification.
     */
    public static int cameraMode = 0;
    // Table index of the key currently held down, 255 when released
    public int pressedIndex = 255;
    /**
     * Holds the key code from the latest command-2 frame, masked to 0–255. It is overwritten by
     * every key frame, including release frames where it is 0, so after a release only
     * pressedIndex still points at the key that was let go.
     */
    public int currentKey = 0;
    // Car key code -> key id
    public int[][] defaultTable = new int[][]{new int[]{16, 12}, new int[]{17, 2}, new int[]{18, 4}, new int[]{19, 3}, new int[]{20, 7}, new int[]{21, 8}, new int[]{22, 18}, new int[]{23, 26}, new int[]{24, 25}, new int[]{25, 7}, new int[]{26, 8}, new int[]{27, 21}, new int[]{28, 54}, new int[]{29, 18}, new int[]{30, 38}, new int[]{31, 3}, new int[]{32, 4}, new int[]{33, 1}, new int[]{34, 16}, new int[]{35, 64}, new int[]{36, 5}, new int[]{37, 29}, new int[]{38, 19}, new int[]{39, 20}, new int[]{40, 38}, new int[]{41, 5}, new int[]{42, 74}, new int[]{43, 75}, new int[]{44, 55}, new int[]{45, 9}, new int[]{46, 6}, new int[]{47, 34}, new int[]{49, 1}, new int[]{50, 58}, new int[]{51, 18}, new int[]{52, 35}, new int[]{48, 13}, new int[]{132, 7}, new int[]{133, 8}};
    /**
     * This table is used instead of defaultTable only while lockState is 15. Both tables have 39
     * rows with the same car codes in the same order, so an index stored from one stays in range
     * in the other. The key ids differ, and several car codes share one id (in this table 17 of
     * them share 4, for instance).
     */
    public int[][] altTable = new int[][]{new int[]{16, 12}, new int[]{17, 2}, new int[]{18, 4}, new int[]{19, 3}, new int[]{20, 7}, new int[]{21, 8}, new int[]{22, 18}, new int[]{23, 26}, new int[]{24, 12}, new int[]{25, 7}, new int[]{26, 8}, new int[]{27, 74}, new int[]{28, 75}, new int[]{29, 54}, new int[]{30, 25}, new int[]{31, 4}, new int[]{32, 4}, new int[]{33, 3}, new int[]{34, 18}, new int[]{35, 25}, new int[]{36, 55}, new int[]{37, 24}, new int[]{38, 19}, new int[]{39, 20}, new int[]{40, 38}, new int[]{41, 5}, new int[]{42, 24}, new int[]{43, 24}, new int[]{44, 55}, new int[]{45, 9}, new int[]{46, 54}, new int[]{47, 25}, new int[]{49, 1}, new int[]{50, 58}, new int[]{51, 18}, new int[]{52, 55}, new int[]{48, 13}, new int[]{132, 7}, new int[]{133, 8}};
    /**
     * Non-zero while a repeat-type key from a count-6 frame has already sent its single press. It
     * is cleared only by a release that finds a remembered row.
     */
    public byte repeat = 0;
    /**
     * Runs on each radio band, radio frequency, play time, play track and app id notification
     * registered in onInit. It keeps no state of its own, so every event just calls
     * TypeRzcData.CarDisNormal3 again.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            TypeRzcData.CarDisNormal3();
        }
    };
    /**
     * Queued once through addToQueueJ in onInit and removed in onRelease. Time.hour is always
     * 0–23, even when the system shows 12-hour time, so the trailing flag only tells the receiver
     * which format is in use. For example, 14:05 on a 12-hour system sends 7, 6, 5, 14, 0 after
     * the 227 prefix.
     */
    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            // The Time object is built for the current default zone and then set to now, so the
            // hour and minute read below are local wall-clock values.
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            byte hour = (byte) t.hour;
            byte min = (byte) t.minute;
            byte is24 = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
            // Minute goes before hour in the payload, and the last byte is 1 when the system uses
            // 24-hour time.
            ToolkitDev.writeMcu(227, 7, 6, min, hour, is24);
        }
    };
    /**
     * Runs on every NE_BACKCAR notification and publishes parameter 222. For example, sHostBackcar
     * 1 with the 360 camera off publishes 1, while the same state with the camera on publishes 0.
     * The camera setting is read on each run, so a change to it applies from the next
     * notification.
     */
    public Runnable statusTask = new Runnable() {
        @Override
        public void run() {
            // The flag value is forwarded only while the 360 camera is disabled. While it is
            // enabled, 0 is always sent.
            if (!CanbusFactory.isCamera360Enabled()) {
                if (DataMain.sHostBackcar == 1) {
                    CanbusFactory.sendParam(222, 1);
                } else {
                    CanbusFactory.sendParam(222, 0);
                }
            } else {
                CanbusFactory.sendParam(222, 0);
            }
        }
    };
    /**
     * Snapshot of DataMain.sGpsAngle in degrees. Only headingTask writes and reads it.
     */
    public float heading = 0.0f;
    public int previousSector = 255;
    /**
     * The latest computed sector, from 0 to 15. It stays 255 until headingTask has run once.
     */
    public int sector = 255;
    // Maps the heading to one of 16 compass sectors, counted counter-clockwise from north
    public Runnable headingTask = new Runnable() {
        @Override
        public void run() {
            // The angle is copied into a field first, so every comparison below tests one value
            // even if DataMain.sGpsAngle changes during the run.
            CAR_0447_OD_RZC3_19TuSheng.this.heading = DataMain.sGpsAngle;
            // Each sector is 22.5 degrees wide and centred on a multiple of 22.5. For example, 10°
            // gives 0, 45° gives 14, 90° gives 12 and 350° gives 0. A heading below 0 or above 360
            // falls through to sector 0.
            if ((CAR_0447_OD_RZC3_19TuSheng.this.heading <= 11.25d && CAR_0447_OD_RZC3_19TuSheng.this.heading >= 0.0f) || (CAR_0447_OD_RZC3_19TuSheng.this.heading >= 348.75d && CAR_0447_OD_RZC3_19TuSheng.this.heading <= 360.0f)) {
                CAR_0447_OD_RZC3_19TuSheng.this.sector = 0;
            } else if (CAR_0447_OD_RZC3_19TuSheng.this.heading > 11.25d && CAR_0447_OD_RZC3_19TuSheng.this.heading < 33.75d) {
                CAR_0447_OD_RZC3_19TuSheng.this.sector = 15;
            } else if (CAR_0447_OD_RZC3_19TuSheng.this.heading >= 33.75d && CAR_0447_OD_RZC3_19TuSheng.this.heading <= 56.25d) {
                CAR_0447_OD_RZC3_19TuSheng.this.sector = 14;
            } else if (CAR_0447_OD_RZC3_19TuSheng.this.heading > 56.25d && CAR_0447_OD_RZC3_19TuSheng.this.heading < 78.75d) {
                CAR_0447_OD_RZC3_19TuSheng.this.sector = 13;
            } else if (CAR_0447_OD_RZC3_19TuSheng.this.heading >= 78.75d && CAR_0447_OD_RZC3_19TuSheng.this.heading <= 101.25d) {
                CAR_0447_OD_RZC3_19TuSheng.this.sector = 12;
            } else if (CAR_0447_OD_RZC3_19TuSheng.this.heading > 101.25d && CAR_0447_OD_RZC3_19TuSheng.this.heading < 123.75d) {
                CAR_0447_OD_RZC3_19TuSheng.this.sector = 11;
            } else if (CAR_0447_OD_RZC3_19TuSheng.this.heading >= 123.75d && CAR_0447_OD_RZC3_19TuSheng.this.heading <= 146.25d) {
                CAR_0447_OD_RZC3_19TuSheng.this.sector = 10;
            } else if (CAR_0447_OD_RZC3_19TuSheng.this.heading > 146.25d && CAR_0447_OD_RZC3_19TuSheng.this.heading < 168.75d) {
                CAR_0447_OD_RZC3_19TuSheng.this.sector = 9;
            } else if (CAR_0447_OD_RZC3_19TuSheng.this.heading > 168.75d && CAR_0447_OD_RZC3_19TuSheng.this.heading < 191.25d) {
                // Due south lands here: 180° lies between 168.75 and 191.25 and gives 8. A heading
                // of 200° fails this test and gives 7 in the next branch.
                CAR_0447_OD_RZC3_19TuSheng.this.sector = 8;
            } else if (CAR_0447_OD_RZC3_19TuSheng.this.heading > 191.25d && CAR_0447_OD_RZC3_19TuSheng.this.heading < 213.75d) {
                CAR_0447_OD_RZC3_19TuSheng.this.sector = 7;
            } else if (CAR_0447_OD_RZC3_19TuSheng.this.heading > 213.75d && CAR_0447_OD_RZC3_19TuSheng.this.heading < 236.25d) {
                CAR_0447_OD_RZC3_19TuSheng.this.sector = 6;
            } else if (CAR_0447_OD_RZC3_19TuSheng.this.heading > 236.25d && CAR_0447_OD_RZC3_19TuSheng.this.heading < 258.75d) {
                CAR_0447_OD_RZC3_19TuSheng.this.sector = 5;
            } else if (CAR_0447_OD_RZC3_19TuSheng.this.heading > 258.75d && CAR_0447_OD_RZC3_19TuSheng.this.heading < 281.25d) {
                CAR_0447_OD_RZC3_19TuSheng.this.sector = 4;
            } else if (CAR_0447_OD_RZC3_19TuSheng.this.heading > 281.25d && CAR_0447_OD_RZC3_19TuSheng.this.heading < 303.75d) {
                CAR_0447_OD_RZC3_19TuSheng.this.sector = 3;
            } else if (CAR_0447_OD_RZC3_19TuSheng.this.heading > 303.75d && CAR_0447_OD_RZC3_19TuSheng.this.heading < 326.25d) {
                CAR_0447_OD_RZC3_19TuSheng.this.sector = 2;
            } else if (CAR_0447_OD_RZC3_19TuSheng.this.heading > 326.25d && CAR_0447_OD_RZC3_19TuSheng.this.heading < 348.75d) {
                CAR_0447_OD_RZC3_19TuSheng.this.sector = 1;
            } else {
                CAR_0447_OD_RZC3_19TuSheng.this.sector = 0;
            }
            // The sector is sent only when it changes. previousSector starts at 255, which is
            // never a sector, so the first run always sends.
            if (CAR_0447_OD_RZC3_19TuSheng.this.sector != CAR_0447_OD_RZC3_19TuSheng.this.previousSector) {
                // The frame carries the sector followed by a fixed 0. For example, a heading of
                // 90° sends 134, 12, 0 after the 227, 6 prefix, and later headings inside the same
                // sector send nothing.
                ToolkitDev.writeMcu(227, 6, 134, CAR_0447_OD_RZC3_19TuSheng.this.sector, 0);
                CAR_0447_OD_RZC3_19TuSheng.this.previousSector = CAR_0447_OD_RZC3_19TuSheng.this.sector;
            }
        }
    };
    /**
     * The store is named by the runtime class's simple name. onInit calls addTick on it and
     * onRelease calls removeTick. Every setter compares with get before writing through putDelay,
     * so a value equal to the stored one causes no write.
     */
    public SharedPreferencesHelper store = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    /**
     * Countdown shared by startTask and pollTask. It is 0 until the first startTask sets it to 5,
     * and pollTask sets it back to 5 when a countdown ends.
     */
    public int tickCount = 0;
    /**
     * Runs on each NE_ACC_ON notification. It does not read sAccOn itself. pollTask checks sAccOn
     * on every run and decides between replaying the settings and sending the status byte 1.
     */
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            // Each readiness change restarts the countdown at 5. The order here does not matter to
            // pollTask, because pollTask only reads tickCount when it runs.
            ControlHub.CanbusKeys.schedule(CAR_0447_OD_RZC3_19TuSheng.this.pollTask);
            CAR_0447_OD_RZC3_19TuSheng.this.tickCount = 5;
        }
    };
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // tickCount is decremented before it is tested, so a countdown started at 5 gives four
            // active runs (4, 3, 2, 1). On the fifth run the task unschedules itself and resets
            // the count, so it is ready for the next startTask.
            CAR_0447_OD_RZC3_19TuSheng.this.tickCount--;
            if (CAR_0447_OD_RZC3_19TuSheng.this.tickCount > 0) {
                // While readyFlag is 1, every active run restores the stored settings and sends a
                // zero status byte. Otherwise a status byte of 1 is sent. Neither path stops the
                // countdown early.
                if (DataMain.sAccOn == 1) {
                    // optionC and optionD are restored on every active run, whatever the
                    // lockState. Each value comes from the same slot and default that the setter
                    // compares against, so nothing is written back. With empty slots, both are
                    // restored as 0.
                    CAR_0447_OD_RZC3_19TuSheng.this.setOptionC(CAR_0447_OD_RZC3_19TuSheng.this.store.get(1, 0));
                    CAR_0447_OD_RZC3_19TuSheng.this.setOptionD(CAR_0447_OD_RZC3_19TuSheng.this.store.get(2, 0));
                    // This status frame ends in 0 on the restore path, and the other path ends in
                    // 1, so each active run sends exactly one of the two.
                    ToolkitDev.writeMcu(227, 5, 4, 0);
                    switch (CanBusState.lockState) {
                        case 3:
                        case 6:
                        case 8:
                        case 10:
                        case 18:
                        case 21:
                        case 31:
                        case 32:
                        case 33:
                        case 34:
                            // Only these lockState values push stored equalizer, fader and sub
                            // volume back to the car. The defaults of 10, 7 and 10 match the
                            // initial values of the static fields, so an empty store sends the
                            // same values the class starts with.
                            CAR_0447_OD_RZC3_19TuSheng.this.setEqualizer(CAR_0447_OD_RZC3_19TuSheng.this.store.get(3, 10), CAR_0447_OD_RZC3_19TuSheng.this.store.get(4, 10), CAR_0447_OD_RZC3_19TuSheng.this.store.get(5, 10));
                            CAR_0447_OD_RZC3_19TuSheng.this.setFader(CAR_0447_OD_RZC3_19TuSheng.this.store.get(6, 7), CAR_0447_OD_RZC3_19TuSheng.this.store.get(7, 7));
                            CAR_0447_OD_RZC3_19TuSheng.this.setSubVolume(CAR_0447_OD_RZC3_19TuSheng.this.store.get(9, 10));
                            // Both return paths leave tickCount alone, so the scheduled task goes
                            // on counting down at its next run. Only the run that reaches 0
                            // unschedules it.
                            return;
                        default:
                            return;
                    }
                }
                ToolkitDev.writeMcu(227, 5, 4, 1);
                return;
            }
            ControlHub.CanbusKeys.unschedule(CAR_0447_OD_RZC3_19TuSheng.this.pollTask);
            CAR_0447_OD_RZC3_19TuSheng.this.tickCount = 5;
        }
    };
    /**
     * The frame sent depends only on lockState. States 12–16 also send a second frame. States not
     * listed send nothing.
     */
    public Runnable modeTask = new Runnable() {
        @Override
        public void run() {
            // Frames differ only in their last two values. For example, lockState 23–26 and 39
            // send 18 then 1, 27–30 and 40 send 18 then 2, and 31–34 and 41 send 18 then 3. States
            // 0–3, 11, 46–48 and anything above 55 fall to the default and send no frame.
            switch (CanBusState.lockState) {
                case 4:
                case 5:
                case 6:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 6, 0);
                    return;
                case 7:
                case 8:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 7, 0);
                    return;
                case 9:
                case 10:
                case 49:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 8, 0);
                    return;
                case 12:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 2, 0);
                    // States 12 to 16 follow the mode frame with the same 169, 255, 1 frame. Only
                    // the first frame's value differs between them: 2, 9, 11, 3 and 4 in that
                    // order.
                    ToolkitDev.writeMcu(227, 6, 169, 255, 1);
                    return;
                case 13:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 9, 0);
                    ToolkitDev.writeMcu(227, 6, 169, 255, 1);
                    return;
                case 14:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 11, 0);
                    ToolkitDev.writeMcu(227, 6, 169, 255, 1);
                    return;
                case 15:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 3, 0);
                    ToolkitDev.writeMcu(227, 6, 169, 255, 1);
                    return;
                case 16:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 4, 0);
                    ToolkitDev.writeMcu(227, 6, 169, 255, 1);
                    return;
                case 17:
                case 18:
                case 50:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 10, 0);
                    return;
                case 19:
                case 53:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 13, 0);
                    return;
                case 20:
                case 21:
                case 22:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 14, 0);
                    return;
                case 23:
                case 24:
                case 25:
                case 26:
                case 39:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 18, 1);
                    return;
                case 27:
                case 28:
                case 29:
                case 30:
                case 40:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 18, 2);
                    return;
                case 31:
                case 32:
                case 33:
                case 34:
                case 41:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 18, 3);
                    return;
                case 35:
                case 36:
                case 37:
                case 38:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 16, 0);
                    return;
                case 42:
                case 43:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 21, 0);
                    return;
                case 44:
                case 45:
                case 54:
                case 55:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 22, 0);
                    return;
                case 51:
                case 52:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 12, 0);
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * Runs on each NE_PHONE_STATE notification. It reads DataBt.sPhoneState when it runs and sends
     * one frame, so repeated notifications for the same state resend the same frame.
     */
    public Runnable fanTask = new Runnable() {
        @Override
        public void run() {
            int fanGear = DataBt.sPhoneState;
            int modeValue = 0;
            switch (fanGear) {
                case 0:
                    modeValue = 5;
                    break;
                case 2:
                    modeValue = 4;
                    break;
                case 3:
                    modeValue = 3;
                    break;
                case 4:
                    modeValue = 1;
                    break;
                case 5:
                    modeValue = 2;
                    break;
            }
            // Gear 0 maps to 5, gears 2 to 5 map to 4, 3, 1 and 2, and any other gear, including
            // 1, maps to 0. The preceding byte is 7 above gear 4 and 14 otherwise. For example,
            // gear 5 sends (7, 2).
            ToolkitDev.writeMcu(227, 6, 9, fanGear > 4 ? 7 : 14, modeValue);
        }
    };

    /**
     * The setters below all follow one order: update the static field, send the MCU frame, publish
     * the parameter, then write the store slot only when it differs from what is already stored.
     * Store slots used are 1 (optionC), 2 (optionD), 3–5 (bass, middle, treble), 6 (fader), 7
     * (balance), 9 (sub volume) and 10 (camera mode).
     */
    public final void setEqualizer(int bass, int middle, int treble) {
        // Called from cmd type 5 and from pollTask's restore. On the restore path each argument
        // came from the same slot and default that the comparisons below use, so nothing is
        // written back. For example, an empty slot 3 restores 10, and get(3, 10) still returns 10.
        CAR_0447_OD_RZC3_19TuSheng.eqBass = bass;
        CAR_0447_OD_RZC3_19TuSheng.eqMiddle = middle;
        CAR_0447_OD_RZC3_19TuSheng.eqTreble = treble;
        // The three levels go out in one frame, in bass, middle, treble order, before each is
        // published separately.
        ToolkitDev.writeMcu(227, 7, 8, bass, middle, treble);
        // Each of parameters 98, 99 and 100 is published and its slot checked in turn. An unset
        // slot compared with a value of 10 counts as equal, so setting the default on a fresh
        // store writes nothing.
        CanbusFactory.sendParam(98, CAR_0447_OD_RZC3_19TuSheng.eqBass);
        if (this.store.get(3, 10) != CAR_0447_OD_RZC3_19TuSheng.eqBass) {
            this.store.putDelay(3, CAR_0447_OD_RZC3_19TuSheng.eqBass);
        }
        CanbusFactory.sendParam(99, CAR_0447_OD_RZC3_19TuSheng.eqMiddle);
        if (this.store.get(4, 10) != CAR_0447_OD_RZC3_19TuSheng.eqMiddle) {
            this.store.putDelay(4, CAR_0447_OD_RZC3_19TuSheng.eqMiddle);
        }
        CanbusFactory.sendParam(100, CAR_0447_OD_RZC3_19TuSheng.eqTreble);
        if (this.store.get(5, 10) != CAR_0447_OD_RZC3_19TuSheng.eqTreble) {
            this.store.putDelay(5, CAR_0447_OD_RZC3_19TuSheng.eqTreble);
        }
    }

    /**
     * Sends the value as given, with no range check, in a 5, value frame. It then publishes the
     * value as parameter 196 and keeps it in slot 9 with default 10. This setter is reached from
     * cmd type 9 and, in the listed lockStates, from pollTask.
     */
    public final void setSubVolume(int value) {
        CAR_0447_OD_RZC3_19TuSheng.subVolume = value;
        ToolkitDev.writeMcu(227, 5, 5, value);
        CanbusFactory.sendParam(196, CAR_0447_OD_RZC3_19TuSheng.subVolume);
        if (this.store.get(9, 10) != CAR_0447_OD_RZC3_19TuSheng.subVolume) {
            this.store.putDelay(9, CAR_0447_OD_RZC3_19TuSheng.subVolume);
        }
    }

    /**
     * Unlike the other setters, this one only publishes and stores the value. No MCU frame is
     * sent.
     */
    public final void setOptionC(int c) {
        // mode1Value is the static this setter keeps. Parameter 559 carries it, and slot 1 stores
        // it with default 0, which is also pollTask's restore default.
        mode1Value = c;
        CanbusFactory.sendParam(559, c);
        if (this.store.get(1, 0) != mode1Value) {
            this.store.putDelay(1, mode1Value);
        }
    }

    /**
     * Sends the frame 3, 1, d before parameter 194 is published, and keeps the value in slot 2
     * with default 0. It is reached from cmd type 8 and from every active pollTask run while
     * sAccOn is 1.
     */
    public final void setOptionD(int d) {
        optionD = d;
        ToolkitDev.writeMcu(227, 6, 3, 1, d);
        CanbusFactory.sendParam(194, optionD);
        if (this.store.get(2, 0) != optionD) {
            this.store.putDelay(2, optionD);
        }
    }

    /**
     * Listeners registered here are removed one for one in onRelease, so any listener added here
     * needs a matching removal there. modeTask and clockTask are queued once, rather than
     * triggered by an event.
     */
    @Override
    public void onInit() {
        // addTick here is matched by removeTick at the start of onRelease.
        this.store.addTick();
        // refreshTask is attached to five notifiers, so a radio or playback change of any of these
        // kinds triggers the same refresh.
        EventRadio.NE_RADIO_BAND.addNotify(this.refreshTask, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(this.refreshTask, 1);
        EventMain.NE_PLAY_TIME.addNotify(this.refreshTask, 1);
        EventMain.NE_PLAY_TRACK.addNotify(this.refreshTask, 1);
        EventMain.NE_APP_ID.addNotify(this.refreshTask, 1);
        EventBt.NE_PHONE_STATE.addNotify(this.fanTask, 1);
        // modeTask reads lockState when it runs, not when it is queued, so the frame it sends
        // follows whatever lockState holds at that moment.
        CanbusFactory.addToQueueJ(this.modeTask);
        // Attaching startTask here is the only way the settings replay starts. Nothing in onInit
        // runs pollTask directly.
        EventMain.NE_ACC_ON.addNotify(this.startTask, 1);
        // headingTask runs on every angle notification but sends a frame only when the sector
        // changes, so angle changes within one sector send nothing.
        EventUtil.NE_GPS_ANGLE.addNotify(this.headingTask, 1);
        EventMain.NE_BACKCAR.addNotify(this.statusTask, 1);
        CanbusFactory.addToQueueJ(this.clockTask);
        // configuration refers to this.settings, so the switch changes that object in place. A
        // field not assigned in a branch keeps whatever value settings already held. Examples are
        // showTire outside the 42 group, and showCompass in the first two groups.
        ModuleConfig configuration = this.settings;
        // These display settings also depend on lockState. States 19 and 53 clear the package
        // list. States 42–45, 54 and 55 additionally show tire data. The default and 42-group
        // states hide the compass.
        switch (CanBusState.lockState) {
            case 3:
            case 6:
            case 8:
            case 10:
            case 18:
            case 21:
            case 31:
            case 32:
            case 33:
            case 34:
                configuration.packages = new String[]{"com.valdetra.canbus"};
                configuration.showAir = 1;
                configuration.showDoor = 1;
                configuration.showRadar = 1;
                configuration.mExistTempOut = 0;
                configuration.mExistRotating = 0;
                configuration.mExistAirControl = 0;
                break;
            case 19:
            case 53:
                // These states set packages to null, not to an empty array, so code that reads
                // packages has to handle null.
                configuration.packages = null;
                configuration.showAir = 1;
                configuration.showDoor = 1;
                configuration.showRadar = 1;
                configuration.mExistTempOut = 0;
                configuration.mExistRotating = 0;
                configuration.mExistAirControl = 0;
                break;
            case 42:
            case 43:
            case 44:
            case 45:
            case 54:
            case 55:
                configuration.packages = new String[]{"com.valdetra.canbus"};
                configuration.showAir = 1;
                configuration.showDoor = 1;
                configuration.showRadar = 1;
                configuration.showTire = 1;
                configuration.showCompass = 0;
                configuration.mExistTempOut = 0;
                configuration.mExistRotating = 0;
                configuration.mExistAirControl = 0;
                break;
            default:
                configuration.packages = new String[]{"com.valdetra.canbus"};
                configuration.showAir = 1;
                configuration.showDoor = 1;
                configuration.showRadar = 1;
                configuration.showCompass = 0;
                configuration.mExistTempOut = 0;
                configuration.mExistRotating = 0;
                configuration.mExistAirControl = 0;
                break;
        }
    }

    /**
     * Each request type checks the length of `ints` before indexing it. A null or short array is
     * ignored without effect. Negative byte arguments are Java signed bytes, so -125 is sent as
     * 0x83.
     */
    @Override
    public void cmd(int type, int[] ints, float[] floats, String[] strs) {
        // Types that match no case do nothing. Types 5, 6, 8 and 9 go through the setters, and so
        // does type 1005 for the listed lastSource values, so their values are published and kept
        // in the store. Every other type only writes MCU frames.
        switch (type) {
            case 1003:
                if (ints != null && ints.length > 0) {
                    // Type 1003 needs only a non-empty array. ints[0] is not read, and the frame
                    // is always -125, 9, 1.
                    ToolkitDev.writeMcu(227, 6, -125, 9, 1);
                    break;
                }
                break;
            case 1005:
                if (ints != null && ints.length > 0) {
                    // The requested mode is logged before any routing, so the log shows the raw
                    // value even when it is remapped afterwards.
                    ObjApp.getMsgView().log(LogType.CANBUS, "FinalCanbus.C_CAMERA_MODE = " + ints[0]);
                    // For these lastSource values the mode goes through setCameraMode, so it is
                    // persisted. For all others, the value is remapped and sent directly.
                    switch (CanBusState.lastSource) {
                        case 1311167:
                        case 1573311:
                        case 1638847:
                        case 1704383:
                        case 2556351:
                        case 2752959:
                        case 2884031:
                        case 3539391:
                            // setCameraMode sends a frame only for modes 0–2. So from these
                            // sources a request of 3 or more is stored and published but produces
                            // no MCU frame.
                            setCameraMode(ints[0]);
                            break;
                        default:
                            // 9 and 10 are tested before the `>= 5` shift on purpose. Otherwise
                            // they would become 10 and 11. Values from 5 to 8 and from 11 up are
                            // sent one higher (5 becomes 6), and values below 5 are sent
                            // unchanged.
                            if (ints[0] == 9) {
                                // A request of 9 is sent as 5, a value no other request produces,
                                // because 5 itself is shifted to 6. In the same way, 7 goes out as
                                // 8 and 11 as 12.
                                ToolkitDev.writeMcu(227, 5, -124, 5);
                            } else if (ints[0] == 10) {
                                ToolkitDev.writeMcu(227, 5, -124, 10);
                            } else if (ints[0] >= 5) {
                                ToolkitDev.writeMcu(227, 5, -124, ints[0] + 1);
                            } else {
                                ToolkitDev.writeMcu(227, 5, -124, ints[0]);
                            }
                            break;
                    }
                    break;
                }
                break;
            case 0:
                if (ints != null && ints.length >= 2) {
                    // Types 0, 2 and 10 pass two caller values through unchanged after the command
                    // bytes -123, -112 and -117. None of them touch static state or the store.
                    ToolkitDev.writeMcu(227, 6, -123, ints[0], ints[1]);
                    break;
                }
                break;
            case 1:
                if (ints != null && ints.length >= 2) {
                    ToolkitDev.writeMcu(227, 6, -125, ints[0], ints[1]);
                    // The second frame must follow the first, and the 100 ms pause between them
                    // blocks whichever thread calls sendValues.
                    ToolkitApp.threadSleep(100L);
                    ToolkitDev.writeMcu(227, -112, 2, 82, ints[0]);
                    break;
                }
                break;
            case 2:
                if (ints != null && ints.length >= 2) {
                    ToolkitDev.writeMcu(227, 6, -112, ints[0], ints[1]);
                    break;
                }
                break;
            case 3:
                if (ints != null && ints.length >= 1) {
                    // Types 3 and 4 put a fixed subcode, 1 or 2, after -87, followed by one or
                    // three caller values. Types 13, 14 and 15 send two, four or three caller
                    // values after -87 with no fixed subcode. In each of these types, the value
                    // after 227 is four more than the number of values after -87; for example, two
                    // values give 6.
                    ToolkitDev.writeMcu(227, 6, -87, 1, ints[0]);
                    break;
                }
                break;
            case 4:
                if (ints != null && ints.length >= 3) {
                    ToolkitDev.writeMcu(227, 8, -87, 2, ints[0], ints[1], ints[2]);
                    break;
                }
                break;
            case 5:
                if (ints != null && ints.length >= 3) {
                    // ints[0], ints[1] and ints[2] are taken as bass, middle and treble in that
                    // order. Any further elements are ignored.
                    setEqualizer(ints[0], ints[1], ints[2]);
                    break;
                }
                break;
            case 6:
                if (ints != null && ints.length >= 2) {
                    // ints[0] becomes the fader and ints[1] the balance, in the same f, b order
                    // that setFader takes.
                    setFader(ints[0], ints[1]);
                    break;
                }
                break;
            case 7:
                if (ints != null && ints.length >= 3) {
                    // Command byte -125 is shared by types 1, 7, 11 and 1003 and by the
                    // camera-mode frames. Type 11 sends the same frame as type 1, but without the
                    // pause and the follow-up frame. Type 7 carries three values instead of two.
                    ToolkitDev.writeMcu(227, 7, -125, ints[0], ints[1], ints[2]);
                    break;
                }
                break;
            case 8:
                if (ints != null && ints.length >= 1) {
                    setOptionD(ints[0]);
                    break;
                }
                break;
            case 9:
                if (ints != null && ints.length >= 1) {
                    setSubVolume(ints[0]);
                    break;
                }
                break;
            case 10:
                if (ints != null && ints.length >= 2) {
                    ToolkitDev.writeMcu(227, 6, -117, ints[0], ints[1]);
                    break;
                }
                break;
            case 11:
                if (ints != null && ints.length >= 2) {
                    ToolkitDev.writeMcu(227, 6, -125, ints[0], ints[1]);
                    break;
                }
                break;
            case 12:
                if (ints != null && ints.length >= 1) {
                    // Unlike type 1005, this type sends ints[0] with no remapping. So 5 goes out
                    // as 5 here, but as 6 through type 1005.
                    ToolkitDev.writeMcu(227, 5, -124, ints[0]);
                    break;
                }
                break;
            case 13:
                if (ints != null && ints.length >= 2) {
                    ToolkitDev.writeMcu(227, 6, -87, ints[0], ints[1]);
                    break;
                }
                break;
            case 14:
                if (ints != null && ints.length >= 4) {
                    ToolkitDev.writeMcu(227, 8, -87, ints[0], ints[1], ints[2], ints[3]);
                    break;
                }
                break;
            case 15:
                if (ints != null && ints.length >= 3) {
                    ToolkitDev.writeMcu(227, 7, -87, ints[0], ints[1], ints[2]);
                    break;
                }
                break;
        }
    }

    /**
     * length is read only by command 127. Every other command limits its reads by data.length
     * alone, through frameReach and the extra checks.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Every frame reads at least the command byte at offset + 1, so a null array, a negative
        // offset or a frame too short to hold that byte is dropped before anything is read. The
        // command byte is masked to 0–255, so a byte of 0x82 matches case 130, not -126.
        if (data == null || offset < 0 || offset + 1 >= data.length) {
            return;
        }
        int cmd = data[offset + 1] & 255;
        // This second check covers every byte a command always reads, taken from frameReach. For
        // example, command 3 reads up to offset + 8, so a 9-byte buffer with offset 0 passes (8 <
        // 9), while offset 1 is rejected. Bytes read only on some paths (offset + 3 in command 1,
        // offset + 4 in subcodes of 82 and 125) are checked where they are read.
        if (offset + frameReach(cmd) >= data.length) {
            return;
        }
        // A command with no case here still passes the reach check of 2, then falls out of the
        // switch without effect.
        switch (cmd) {
            case 1: {
                // Outside temperature; Fahrenheit values are flagged with 0x10000000
                if (data[offset] >= 6) {
                    if ((data[offset + 2] & 255) != 255) {
                        int sign = data[offset + 2] & 128;
                        int value = data[offset + 2] & 127;
                        // The top bit of the byte is the sign and the low 7 bits are the
                        // magnitude. With the property off, the result is 1000 ± value * 10: raw
                        // 25 gives 1250 and raw 0x85 gives 950. With it on, value * 90 / 5 is
                        // truncated first, then added to or taken from 1320, rounded down to a
                        // multiple of 10 and flagged with 0x10000000. Raw 25 gives 450, then 1770,
                        // which is already a multiple of 10.
                        HandlerMain.tempOut(SystemProperties.getInt("persist.fyt.temperature", 0) == 1
                                ? (sign != 0 ? 1320 - value * 90 / 5 : value * 90 / 5 + 1320) / 10 * 10 | 0x10000000
                                : sign != 0 ? 1000 - value * 10 : value * 10 + 1000);
                        break;
                    }
                    // A first byte of 255 means that reading is absent, so a second byte is tried
                    // and sent as already Fahrenheit-flagged (raw 80 gives 1800 | 0x10000000). If
                    // neither byte is usable, the state is cleared instead of a value being sent.
                    if (offset + 3 < data.length && (data[offset + 3] & 255) != 255) {
                        // This fallback applies only when the byte at offset is 6 or more and
                        // offset + 3 exists. The value is not sign-decoded, so a byte of 200 gives
                        // 3000 | 0x10000000.
                        HandlerMain.tempOut((data[offset + 3] & 255) * 10 + 1000 | 0x10000000);
                        break;
                    }
                    // tempOut(0) is sent when the first byte is 255 and the second byte is missing
                    // or also 255.
                    HandlerMain.tempOut(0);
                    break;
                }
                // Frames whose byte at offset is below 6 take this path, which converts the first
                // byte without the 255 check.
                int sign = data[offset + 2] & 128;
                int value = data[offset + 2] & 127;
                HandlerMain.tempOut(SystemProperties.getInt("persist.fyt.temperature", 0) == 1
                        ? (sign != 0 ? 1320 - value * 90 / 5 : value * 90 / 5 + 1320) / 10 * 10 | 0x10000000
                        : sign != 0 ? 1000 - value * 10 : value * 10 + 1000);
                break;
            }
            case 2:
                // A key frame carries the car key code at offset + 2 and a count or status byte at
                // offset + 3. A key code of 0 means release. Each lookup leaves `which` at the
                // table length when no row matches, so every use of `which` below is bounded by
                // that length.
                this.currentKey = data[offset + 2] & 255;
                // keyValue keeps the signed byte. Every use masks it with 255, so a count byte of
                // 0xC8 is read as 200.
                int keyValue = data[offset + 3];
                int which;
                // The loops set pressedIndex only for a nonzero code that matches a row. A nonzero
                // code with no row leaves pressedIndex pointing at the earlier key. A release
                // frame, with code 0, never changes pressedIndex here.
                if (CanBusState.lockState == 15) {
                    for (which = 0; which < this.altTable.length; which++) {
                        if (this.currentKey == this.altTable[which][0]) {
                            if (this.currentKey != 0) {
                                this.pressedIndex = which;
                            }
                            break;
                        }
                    }
                } else {
                    for (which = 0; which < this.defaultTable.length; which++) {
                        if (this.currentKey == this.defaultTable[which][0]) {
                            if (this.currentKey != 0) {
                                this.pressedIndex = which;
                            }
                            break;
                        }
                    }
                }
                // When the byte at offset is 5, a frame has plain press/release semantics. A
                // nonzero code sends (id, 0) for the matched row. Code 0 sends (id, 1) for the row
                // remembered in pressedIndex, then sets pressedIndex to 255 so a second release
                // frame sends nothing.
                if (data[offset] == 5) {
                    if (CanBusState.lockState == 15) {
                        if (this.currentKey != 0) {
                            // A nonzero code that matches no row sends nothing but still breaks,
                            // so the previous pressedIndex survives until the next release.
                            if (which < this.altTable.length) {
                                ControlHub.CanbusKeys.sendKey(this.altTable[which][1], 0);
                            }
                            break;
                        }
                        // The release uses the stored index, not the current frame, because a
                        // release frame carries key code 0, which matches no row.
                        if (this.pressedIndex < this.altTable.length && this.pressedIndex != 255) {
                            // The release id comes from the remembered row. For example, a press
                            // of code 20 followed by a release frame sends id 7 with 1, even
                            // though the release frame itself carries code 0.
                            ControlHub.CanbusKeys.sendKey(this.altTable[this.pressedIndex][1], 1);
                        }
                        this.pressedIndex = 255;
                        break;
                    }
                    if (this.currentKey != 0) {
                        if (which < this.defaultTable.length) {
                            ControlHub.CanbusKeys.sendKey(this.defaultTable[which][1], 0);
                        }
                        break;
                    }
                    // With no earlier press, or after a second release, pressedIndex is 255 and
                    // nothing is sent. The reset to 255 below runs in either case.
                    if (this.pressedIndex < this.defaultTable.length && this.pressedIndex != 255) {
                        ControlHub.CanbusKeys.sendKey(this.defaultTable[this.pressedIndex][1], 1);
                    }
                    this.pressedIndex = 255;
                } else if (data[offset] == 6) {
                    switch (this.currentKey) {
                        case 26:
                        case 133:
                            // The loop bound masks the count to 0–255, so one frame sends at most
                            // 255 presses.
                            for (int i = 0; i < (keyValue & 255); i++) {
                                ControlHub.CanbusKeys.sendKey(8, 0);
                            }
                            ControlHub.CanbusKeys.sendKey(8, 1);
                            break;
                        case 25:
                            for (int i = 0; i < (keyValue & 255); i++) {
                                ControlHub.CanbusKeys.sendKey(7, 0);
                            }
                            ControlHub.CanbusKeys.sendKey(7, 1);
                            break;
                        case 38:
                            for (int i = 0; i < (keyValue & 255); i++) {
                                ControlHub.CanbusKeys.sendKey(31, 0);
                            }
                            ControlHub.CanbusKeys.sendKey(31, 1);
                            break;
                        case 39:
                            for (int i = 0; i < (keyValue & 255); i++) {
                                ControlHub.CanbusKeys.sendKey(30, 0);
                            }
                            ControlHub.CanbusKeys.sendKey(30, 1);
                            break;
                        case 132:
                            for (int i = 0; i < (keyValue & 255); i++) {
                                ControlHub.CanbusKeys.sendKey(7, 0);
                            }
                            ControlHub.CanbusKeys.sendKey(7, 1);
                            break;
                        default:
                            // For other codes, a nonzero count sends the press only while repeat
                            // is 0. Repeat then becomes 1, so later frames for a held key add
                            // nothing. A zero count releases the remembered row and clears repeat.
                            // This default branch looks up rows in defaultTable.
                            if ((keyValue & 255) != 0) {
                                // Both tables list the same codes in the same order. So when
                                // lockState is 15, a which or pressedIndex found in altTable
                                // selects the row for the same car code in defaultTable.
                                if (which < this.defaultTable.length && this.repeat == 0) {
                                    this.repeat = (byte) (this.repeat + 1);
                                    // This press uses which from the current frame, not
                                    // pressedIndex, though both refer to the same row when the
                                    // code matched.
                                    ControlHub.CanbusKeys.sendKey(this.defaultTable[which][1], 0);
                                }
                                break;
                            }
                            if (this.pressedIndex < this.defaultTable.length && this.pressedIndex != 255) {
                                ControlHub.CanbusKeys.sendKey(this.defaultTable[this.pressedIndex][1], 1);
                                // repeat is cleared only together with a sent release. A
                                // zero-count frame with no remembered row leaves repeat at 1, so
                                // the next held key sends no press until a release with a row
                                // arrives.
                                this.repeat = (byte) 0;
                            }
                            this.pressedIndex = 255;
                            break;
                    }
                }
                break;
            case 3:
                // Both side values keep only their low 7 bits, so bit 7 of either byte is never
                // published.
                int speed = data[offset + 2] & 127;
                int rightValue = data[offset + 3] & 127;
                int fanValue = data[offset + 4] & 255;
                int acFlags = data[offset + 5] & 255;
                // onOff is read for every lockState. Whether it is sent whole or split into bits
                // is chosen further down.
                int onOff = data[offset + 8] & 255;
                // With this property set, the left and right bytes are swapped before mapping.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    speed = data[offset + 3] & 127;
                    rightValue = data[offset + 2] & 127;
                }
                // The incoming 7-bit value is mapped before publishing: 0 and 39 become -2, 30 and
                // 40 become -3, and 127 becomes -1. Any other value is passed through. The same
                // mapping is applied to the right-side byte and, with 255 in place of 127, to the
                // unmasked level byte below.
                CanbusFactory.sendParam(37, (speed >= 50 && speed <= 100) ? 1 : 0);
                if (speed != 0) {
                    if (speed != 30) {
                        if (speed != 39) {
                            if (speed != 40) {
                                if (speed != 127) {
                                    // Values from 1 to 126, other than 30, 39 and 40, pass through
                                    // unchanged. For example, 45 is published as 45, while 40
                                    // becomes -3.
                                    CanbusFactory.sendParam(27, speed);
                                } else {
                                    CanbusFactory.sendParam(27, -1);
                                }
                            } else {
                                CanbusFactory.sendParam(27, -3);
                            }
                        } else {
                            CanbusFactory.sendParam(27, -2);
                        }
                    } else {
                        CanbusFactory.sendParam(27, -3);
                    }
                } else {
                    CanbusFactory.sendParam(27, -2);
                }
                if (rightValue != 0) {
                    if (rightValue != 30) {
                        if (rightValue != 39) {
                            if (rightValue != 40) {
                                if (rightValue != 127) {
                                    CanbusFactory.sendParam(28, rightValue);
                                } else {
                                    CanbusFactory.sendParam(28, -1);
                                }
                            } else {
                                CanbusFactory.sendParam(28, -3);
                            }
                        } else {
                            CanbusFactory.sendParam(28, -2);
                        }
                    } else {
                        CanbusFactory.sendParam(28, -3);
                    }
                } else {
                    CanbusFactory.sendParam(28, -2);
                }
                // The fan byte and the byte at offset + 7 are published whole, as parameters 21
                // and 44, with no mapping.
                CanbusFactory.sendParam(21, fanValue & 255);
                // Each bit of the byte at offset + 5 is published as its own 0/1 parameter, from
                // bit 7 down to bit 0.
                CanbusFactory.sendParam(12, (acFlags >> 7) & 1);
                CanbusFactory.sendParam(65, (acFlags >> 6) & 1);
                CanbusFactory.sendParam(16, (acFlags >> 5) & 1);
                CanbusFactory.sendParam(20, (acFlags >> 4) & 1);
                CanbusFactory.sendParam(19, (acFlags >> 3) & 1);
                CanbusFactory.sendParam(13, (acFlags >> 2) & 1);
                CanbusFactory.sendParam(62, (acFlags >> 1) & 1);
                CanbusFactory.sendParam(11, (acFlags >> 0) & 1);
                CanbusFactory.sendParam(44, data[offset + 7] & 255);
                // level is masked to 8 bits, so 255, not 127, is the value that maps to -1. For
                // example, 0x7F is published here as 127.
                int level = data[offset + 6] & 255;
                if (level != 0) {
                    if (level != 30) {
                        if (level != 39) {
                            if (level != 40) {
                                if (level != 255) {
                                    CanbusFactory.sendParam(40, level);
                                } else {
                                    CanbusFactory.sendParam(40, -1);
                                }
                            } else {
                                CanbusFactory.sendParam(40, -3);
                            }
                        } else {
                            CanbusFactory.sendParam(40, -2);
                        }
                    } else {
                        CanbusFactory.sendParam(40, -3);
                    }
                } else {
                    CanbusFactory.sendParam(40, -2);
                }
                // For lockState 1–3, the byte at offset + 8 is published whole. For every other
                // state it is split into bits 7, 6, 3 and 0, and a 2-bit field in bits 4–5. That
                // field maps as 0 to (0,0), 1 to (1,0), 2 to (1,1) and 3 to (0,1).
                switch (CanBusState.lockState) {
                    case 1:
                    case 2:
                    case 3:
                        // For lockState 1–3, only parameter 76 is sent. Parameters 67, 43, 46, 47
                        // and 18 are not sent at all.
                        CanbusFactory.sendParam(76, onOff & 255);
                        break;
                    default:
                        // Bits 1 and 2 go into no parameter. For example, 0xA9 sends 1, 0 and 1
                        // for bits 7, 6 and 3, then field value 2 as 1 and 1, then 1 for bit 0.
                        CanbusFactory.sendParam(76, (onOff >> 7) & 1);
                        CanbusFactory.sendParam(67, (onOff >> 6) & 1);
                        CanbusFactory.sendParam(43, (onOff >> 3) & 1);
                        int wipeSpeed = (onOff >> 4) & 3;
                        int intermittent = 0;
                        int iWiperDelayButton = 0;
                        switch (wipeSpeed) {
                            case 1:
                                intermittent = 1;
                                iWiperDelayButton = 0;
                                break;
                            case 2:
                                intermittent = 1;
                                iWiperDelayButton = 1;
                                break;
                            case 3:
                                intermittent = 0;
                                iWiperDelayButton = 1;
                                break;
                        }
                        CanbusFactory.sendParam(46, intermittent);
                        CanbusFactory.sendParam(47, iWiperDelayButton);
                        CanbusFactory.sendParam(18, (onOff >> 0) & 1);
                        break;
                }
                break;
            case 4:
                int unit = data[offset + 2] & 255;
                int freq = data[offset + 3] & 255;
                // Each seat byte packs heat in bits 6–7, one 2-bit field in bits 2–3 that feeds
                // both vent and cool, and back heat in bits 0–1. The byte at offset + 3 is the
                // right side and the byte at offset + 2 is the left side.
                HandlerMain.radarRl(TypeRzcData.CarGetRadarDistance((freq & 192) >> 6, 1));
                HandlerMain.radarRml(TypeRzcData.CarGetRadarDistance((freq & 12) >> 2, 2));
                HandlerMain.radarRmr(TypeRzcData.CarGetRadarDistance((freq & 12) >> 2, 2));
                HandlerMain.radarRr(TypeRzcData.CarGetRadarDistance(freq & 3, 1));
                HandlerMain.radarFl(TypeRzcData.CarGetRadarDistance((unit & 192) >> 6, 1));
                HandlerMain.radarFml(TypeRzcData.CarGetRadarDistance((unit & 12) >> 2, 2));
                HandlerMain.radarFmr(TypeRzcData.CarGetRadarDistance((unit & 12) >> 2, 2));
                HandlerMain.radarFr(TypeRzcData.CarGetRadarDistance(unit & 3, 1));
                break;
            case 5:
                int status = data[offset + 2] & 255;
                // When reverseFlag is non-zero, bits 0/1 and bits 2/3 swap which parameters they
                // feed. Bits 4 and 5 are unaffected.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (status >> 0) & 1);
                    CanbusFactory.sendParam(2, (status >> 1) & 1);
                    CanbusFactory.sendParam(4, (status >> 3) & 1);
                    CanbusFactory.sendParam(3, (status >> 2) & 1);
                } else {
                    CanbusFactory.sendParam(1, (status >> 1) & 1);
                    CanbusFactory.sendParam(2, (status >> 0) & 1);
                    CanbusFactory.sendParam(4, (status >> 2) & 1);
                    CanbusFactory.sendParam(3, (status >> 3) & 1);
                }
                CanbusFactory.sendParam(5, (status >> 4) & 1);
                CanbusFactory.sendParam(0, (status >> 5) & 1);
                break;
            case 6:
                // The whole byte at offset + 2 goes out as parameter 80.
                CanbusFactory.sendParam(80, data[offset + 2] & 255);
                break;
            case 64:
                // The reverse-camera state follows any non-zero byte. Separately, outside one
                // lastSource value, byte 1 publishes 2 and byte 2 publishes 1, and other bytes
                // publish nothing.
                if ((data[offset + 2] & 255) != 0) {
                    // Any non-zero byte, including 0x80 and above, counts as on. The second test
                    // always holds when the first fails, so every frame sets one of the two
                    // states.
                    CanbusFactory.setArmBackCar(1);
                } else if ((data[offset + 2] & 255) == 0) {
                    CanbusFactory.setArmBackCar(0);
                }
                if (CanBusState.lastSource != 3604927) {
                    // Parameter 1013 is the same one that setCameraMode publishes. So a reported
                    // state of 1 or 2 and a mode chosen through cmd 1005 both land in it.
                    if (data[offset + 2] == 1) {
                        CanbusFactory.sendParam(1013, 2);
                        break;
                    } else if (data[offset + 2] == 2) {
                        CanbusFactory.sendParam(1013, 1);
                        break;
                    }
                } else {
                    // For lastSource 3604927, the raw byte goes to parameter 223 instead of 1013,
                    // and 1 and 2 are not swapped.
                    CanbusFactory.sendParam(223, data[offset + 2] & 255);
                    // offset + 3 lies beyond the reach checked for this command, so the second
                    // parameter is sent only when that byte exists.
                    if (offset + 3 < data.length) {
                        CanbusFactory.sendParam(224, data[offset + 3] & 255);
                    }
                    break;
                }
                break;
            case 65:
                // Bits 7 and 6 of offset + 2 go to parameters 104 and 105, bit 4 goes to 220 and
                // the low nibble goes to 221. Bit 5 is not published. For example, 0x93 gives 1,
                // 0, 1 and 3. Only the low nibbles of offset + 3 and offset + 4 are published.
                // Parameter 104 uses the array form.
                CanbusFactory.sendParam(104, new int[]{(data[offset + 2] >> 7) & 1});
                CanbusFactory.sendParam(105, (data[offset + 2] >> 6) & 1);
                CanbusFactory.sendParam(220, (data[offset + 2] >> 4) & 1);
                CanbusFactory.sendParam(221, (data[offset + 2] >> 0) & 15);
                CanbusFactory.sendParam(106, data[offset + 3] & 15);
                CanbusFactory.sendParam(107, data[offset + 4] & 15);
                break;
            case 66:
                // This is the same reverse-camera update as command 64, but no parameter is
                // published.
                if ((data[offset + 2] & 255) != 0) {
                    CanbusFactory.setArmBackCar(1);
                } else if ((data[offset + 2] & 255) == 0) {
                    CanbusFactory.setArmBackCar(0);
                }
                break;
            case 82:
                // The subcode is compared as a signed byte, so -128 to -124 are 0x80 to 0x84. The
                // nested switches are one flat lookup from subcode to parameter. Subcodes -125 and
                // 20 both publish parameter 183. Unlisted subcodes publish nothing.
                switch (data[offset + 2]) {
                    case 80:
                        CanbusFactory.sendParam(169, data[offset + 3] & 255);
                        return;
                    // Subcodes -128 to -126 publish 180 to 182 in order. -125 publishes 183, and
                    // -124 publishes 218.
                    case -128:
                        CanbusFactory.sendParam(180, data[offset + 3] & 255);
                        return;
                    case -127:
                        CanbusFactory.sendParam(181, data[offset + 3] & 255);
                        return;
                    case -126:
                        CanbusFactory.sendParam(182, data[offset + 3] & 255);
                        return;
                    case -125:
                        CanbusFactory.sendParam(183, data[offset + 3] & 255);
                        return;
                    case -124:
                        CanbusFactory.sendParam(218, data[offset + 3] & 255);
                        return;
                    default:
                        switch (data[offset + 2]) {
                            // Subcodes -112 to -110 publish 184 to 186 in order, and -109
                            // publishes 219.
                            case -112:
                                CanbusFactory.sendParam(184, data[offset + 3] & 255);
                                return;
                            case -111:
                                CanbusFactory.sendParam(185, data[offset + 3] & 255);
                                return;
                            case -110:
                                CanbusFactory.sendParam(186, data[offset + 3] & 255);
                                return;
                            case -109:
                                CanbusFactory.sendParam(219, data[offset + 3] & 255);
                                return;
                            default:
                                switch (data[offset + 2]) {
                                    // Subcodes -96 to -92, that is 0xA0 to 0xA4, publish 187 to
                                    // 191 in order.
                                    case -96:
                                        CanbusFactory.sendParam(187, data[offset + 3] & 255);
                                        return;
                                    case -95:
                                        CanbusFactory.sendParam(188, data[offset + 3] & 255);
                                        return;
                                    case -94:
                                        CanbusFactory.sendParam(189, data[offset + 3] & 255);
                                        return;
                                    case -93:
                                        CanbusFactory.sendParam(190, data[offset + 3] & 255);
                                        return;
                                    case -92:
                                        CanbusFactory.sendParam(191, data[offset + 3] & 255);
                                        return;
                                    default:
                                        switch (data[offset + 2]) {
                                            // Subcodes 1 to 15 publish 108 to 122 one for one, so
                                            // subcode n goes to parameter 107 + n; for example, 7
                                            // goes to 114. Subcodes 16 to 18 then go to 173 to
                                            // 175, and 19 goes to 192.
                                            case 1:
                                                CanbusFactory.sendParam(108, data[offset + 3] & 255);
                                                return;
                                            case 2:
                                                CanbusFactory.sendParam(109, data[offset + 3] & 255);
                                                return;
                                            case 3:
                                                CanbusFactory.sendParam(110, data[offset + 3] & 255);
                                                return;
                                            case 4:
                                                CanbusFactory.sendParam(111, data[offset + 3] & 255);
                                                return;
                                            case 5:
                                                CanbusFactory.sendParam(112, data[offset + 3] & 255);
                                                return;
                                            case 6:
                                                CanbusFactory.sendParam(113, data[offset + 3] & 255);
                                                return;
                                            case 7:
                                                CanbusFactory.sendParam(114, data[offset + 3] & 255);
                                                return;
                                            case 8:
                                                CanbusFactory.sendParam(115, data[offset + 3] & 255);
                                                return;
                                            case 9:
                                                CanbusFactory.sendParam(116, data[offset + 3] & 255);
                                                return;
                                            case 10:
                                                CanbusFactory.sendParam(117, data[offset + 3] & 255);
                                                return;
                                            case 11:
                                                CanbusFactory.sendParam(118, data[offset + 3] & 255);
                                                return;
                                            case 12:
                                                CanbusFactory.sendParam(119, data[offset + 3] & 255);
                                                return;
                                            case 13:
                                                CanbusFactory.sendParam(120, data[offset + 3] & 255);
                                                return;
                                            case 14:
                                                CanbusFactory.sendParam(121, data[offset + 3] & 255);
                                                return;
                                            case 15:
                                                CanbusFactory.sendParam(122, data[offset + 3] & 255);
                                                return;
                                            case 16:
                                                CanbusFactory.sendParam(173, data[offset + 3] & 255);
                                                return;
                                            case 17:
                                                CanbusFactory.sendParam(174, data[offset + 3] & 255);
                                                return;
                                            case 18:
                                                CanbusFactory.sendParam(175, data[offset + 3] & 255);
                                                return;
                                            case 19:
                                                CanbusFactory.sendParam(192, data[offset + 3] & 255);
                                                return;
                                            case 20:
                                                CanbusFactory.sendParam(183, data[offset + 3] & 255);
                                                return;
                                            default:
                                                switch (data[offset + 2]) {
                                                    // Subcodes 32 to 35 publish 155 to 158, and 36 to 46
                                                    // publish 197 to 207. For example, 40 goes to 201.
                                                    case 32:
                                                        CanbusFactory.sendParam(155, data[offset + 3] & 255);
                                                        return;
                                                    case 33:
                                                        CanbusFactory.sendParam(156, data[offset + 3] & 255);
                                                        return;
                                                    case 34:
                                                        CanbusFactory.sendParam(157, data[offset + 3] & 255);
                                                        return;
                                                    case 35:
                                                        CanbusFactory.sendParam(158, data[offset + 3] & 255);
                                                        return;
                                                    case 36:
                                                        CanbusFactory.sendParam(197, data[offset + 3] & 255);
                                                        return;
                                                    case 37:
                                                        CanbusFactory.sendParam(198, data[offset + 3] & 255);
                                                        return;
                                                    case 38:
                                                        CanbusFactory.sendParam(199, data[offset + 3] & 255);
                                                        return;
                                                    case 39:
                                                        CanbusFactory.sendParam(200, data[offset + 3] & 255);
                                                        return;
                                                    case 40:
                                                        CanbusFactory.sendParam(201, data[offset + 3] & 255);
                                                        return;
                                                    case 41:
                                                        CanbusFactory.sendParam(202, data[offset + 3] & 255);
                                                        return;
                                                    case 42:
                                                        CanbusFactory.sendParam(203, data[offset + 3] & 255);
                                                        return;
                                                    case 43:
                                                        CanbusFactory.sendParam(204, data[offset + 3] & 255);
                                                        return;
                                                    case 44:
                                                        CanbusFactory.sendParam(205, data[offset + 3] & 255);
                                                        return;
                                                    case 45:
                                                        CanbusFactory.sendParam(206, data[offset + 3] & 255);
                                                        return;
                                                    case 46:
                                                        CanbusFactory.sendParam(207, data[offset + 3] & 255);
                                                        return;
                                                    default:
                                                        switch (data[offset + 2]) {
                                                            // Subcodes 48 to 54 publish 159 to 165. Subcodes 55
                                                            // and 56 read a two-byte value, and 57 and 58
                                                            // publish 208 and 209.
                                                            case 48:
                                                                CanbusFactory.sendParam(159, data[offset + 3] & 255);
                                                                return;
                                                            case 49:
                                                                CanbusFactory.sendParam(160, data[offset + 3] & 255);
                                                                return;
                                                            case 50:
                                                                CanbusFactory.sendParam(161, data[offset + 3] & 255);
                                                                return;
                                                            case 51:
                                                                CanbusFactory.sendParam(162, data[offset + 3] & 255);
                                                                return;
                                                            case 52:
                                                                CanbusFactory.sendParam(163, data[offset + 3] & 255);
                                                                return;
                                                            case 53:
                                                                CanbusFactory.sendParam(164, data[offset + 3] & 255);
                                                                return;
                                                            case 54:
                                                                CanbusFactory.sendParam(165, data[offset + 3] & 255);
                                                                return;
                                                            case 55:
                                                                // These two subcodes read a 16-bit big-endian value
                                                                // from offset + 3 (high) and offset + 4 (low). That
                                                                // is one byte past this command's checked reach,
                                                                // hence the extra check. For example, 0x01 0x2C
                                                                // gives 300.
                                                                if (offset + 4 < data.length) {
                                                                    CanbusFactory.sendParam(166, new int[]{(data[offset + 4] & 255) | ((data[offset + 3] << 8) & 65280)});
                                                                }
                                                                return;
                                                            case 56:
                                                                // Subcode 56 reads the same layout as 55 and
                                                                // publishes parameter 167 in array form. When offset
                                                                // + 4 is missing, nothing is sent, but the frame
                                                                // still ends here.
                                                                if (offset + 4 < data.length) {
                                                                    CanbusFactory.sendParam(167, new int[]{(data[offset + 4] & 255) | ((data[offset + 3] << 8) & 65280)});
                                                                }
                                                                return;
                                                            case 57:
                                                                CanbusFactory.sendParam(208, data[offset + 3] & 255);
                                                                return;
                                                            case 58:
                                                                CanbusFactory.sendParam(209, data[offset + 3] & 255);
                                                                return;
                                                            default:
                                                                switch (data[offset + 2]) {
                                                                    // Subcode 64 publishes 168, and 65 to 69 publish 210
                                                                    // to 214.
                                                                    case 64:
                                                                        CanbusFactory.sendParam(168, data[offset + 3] & 255);
                                                                        return;
                                                                    case 65:
                                                                        CanbusFactory.sendParam(210, data[offset + 3] & 255);
                                                                        return;
                                                                    case 66:
                                                                        CanbusFactory.sendParam(211, data[offset + 3] & 255);
                                                                        return;
                                                                    case 67:
                                                                        CanbusFactory.sendParam(212, data[offset + 3] & 255);
                                                                        return;
                                                                    case 68:
                                                                        CanbusFactory.sendParam(213, data[offset + 3] & 255);
                                                                        return;
                                                                    case 69:
                                                                        CanbusFactory.sendParam(214, data[offset + 3] & 255);
                                                                        return;
                                                                    default:
                                                                        switch (data[offset + 2]) {
                                                                            // Subcodes 96 to 98 publish 170 to 172, and 99
                                                                            // publishes 215.
                                                                            case 96:
                                                                                CanbusFactory.sendParam(170, data[offset + 3] & 255);
                                                                                return;
                                                                            case 97:
                                                                                CanbusFactory.sendParam(171, data[offset + 3] & 255);
                                                                                return;
                                                                            case 98:
                                                                                CanbusFactory.sendParam(172, data[offset + 3] & 255);
                                                                                return;
                                                                            case 99:
                                                                                CanbusFactory.sendParam(215, data[offset + 3] & 255);
                                                                                return;
                                                                            default:
                                                                                switch (data[offset + 2]) {
                                                                                    // Subcodes 112 to 115 publish 176 to 179, and 116
                                                                                    // and 117 publish 216 and 217. Any other subcode
                                                                                    // ends the frame with nothing published.
                                                                                    case 112:
                                                                                        CanbusFactory.sendParam(176, data[offset + 3] & 255);
                                                                                        return;
                                                                                    case 113:
                                                                                        CanbusFactory.sendParam(177, data[offset + 3] & 255);
                                                                                        return;
                                                                                    case 114:
                                                                                        CanbusFactory.sendParam(178, data[offset + 3] & 255);
                                                                                        return;
                                                                                    case 115:
                                                                                        CanbusFactory.sendParam(179, data[offset + 3] & 255);
                                                                                        return;
                                                                                    case 116:
                                                                                        CanbusFactory.sendParam(216, data[offset + 3] & 255);
                                                                                        return;
                                                                                    case 117:
                                                                                        CanbusFactory.sendParam(217, data[offset + 3] & 255);
                                                                                        return;
                                                                                    default:
                                                                                        return;
                                                                                }
                                                                        }
                                                                }
                                                        }
                                                }
                                        }
                                }
                        }
                }
            // Command 82 above leaves parseFrame by return on every path, including its last
            // default, so control never falls through to here. This case runs only for command
            // byte 83.
            case 83:
                // The ten bytes from offset + 2 to offset + 11 go out whole as parameters 123 to
                // 132. The byte at offset + 12 is split: bits 7, 6, 5 and 4 go to 133 to 136, bits
                // 2–3 go to 137 and bits 0–1 go to 138. For example, 0xF6 gives 1, 1, 1, 1, then 1
                // and 2. The byte at offset + 13 goes out whole as 139.
                CanbusFactory.sendParam(123, data[offset + 2] & 255);
                CanbusFactory.sendParam(124, data[offset + 3] & 255);
                CanbusFactory.sendParam(125, data[offset + 4] & 255);
                CanbusFactory.sendParam(126, data[offset + 5] & 255);
                CanbusFactory.sendParam(127, data[offset + 6] & 255);
                CanbusFactory.sendParam(128, data[offset + 7] & 255);
                CanbusFactory.sendParam(129, data[offset + 8] & 255);
                CanbusFactory.sendParam(130, data[offset + 9] & 255);
                CanbusFactory.sendParam(131, data[offset + 10] & 255);
                CanbusFactory.sendParam(132, data[offset + 11] & 255);
                CanbusFactory.sendParam(133, new int[]{(data[offset + 12] >> 7) & 1});
                CanbusFactory.sendParam(134, (data[offset + 12] >> 6) & 1);
                CanbusFactory.sendParam(135, (data[offset + 12] >> 5) & 1);
                CanbusFactory.sendParam(136, (data[offset + 12] >> 4) & 1);
                CanbusFactory.sendParam(137, (data[offset + 12] >> 2) & 3);
                CanbusFactory.sendParam(138, (data[offset + 12] >> 0) & 3);
                CanbusFactory.sendParam(139, data[offset + 13] & 255);
                break;
            case 84:
                CanbusFactory.sendParam(140, data[offset + 2] & 255);
                // Two-byte values here are big-endian, with the high byte first. For example, 0x01
                // 0xF4 gives 500.
                CanbusFactory.sendParam(141, (data[offset + 3] << 8) & 65280 | (data[offset + 4] & 255));
                CanbusFactory.sendParam(142, (data[offset + 5] << 8) & 65280 | (data[offset + 6] & 255));
                CanbusFactory.sendParam(143, data[offset + 7] & 255);
                CanbusFactory.sendParam(144, data[offset + 8] & 255);
                // This value spans three bytes, big-endian. For example, 0x01 0x00 0x00 gives
                // 65536.
                CanbusFactory.sendParam(145, (data[offset + 9] << 16) & 16711680 | (data[offset + 10] << 8) & 65280 | (data[offset + 11] & 255));
                // Parameter 146 uses the same big-endian order, with the high byte at offset + 12,
                // but it is passed in array form. For example, 0x00 0x64 gives 100.
                CanbusFactory.sendParam(146, new int[]{(data[offset + 13] & 255) | ((data[offset + 12] << 8) & 65280)});
                break;
            case 85:
                // Five 16-bit big-endian values go to parameters 147–149 and 151–152, with the
                // single byte at offset + 8 sent as 150 between them. For example, 0x0B 0xB8 at
                // offset + 2 gives 3000.
                CanbusFactory.sendParam(147, (data[offset + 2] << 8) & 65280 | (data[offset + 3] & 255));
                CanbusFactory.sendParam(148, (data[offset + 4] << 8) & 65280 | (data[offset + 5] & 255));
                CanbusFactory.sendParam(149, (data[offset + 6] << 8) & 65280 | (data[offset + 7] & 255));
                CanbusFactory.sendParam(150, data[offset + 8] & 255);
                CanbusFactory.sendParam(151, (data[offset + 9] << 8) & 65280 | (data[offset + 10] & 255));
                CanbusFactory.sendParam(152, (data[offset + 11] << 8) & 65280 | (data[offset + 12] & 255));
                // The last byte is split into nibbles, the high one to 153 and the low one to 154,
                // so 0x3A gives 3 and 10.
                CanbusFactory.sendParam(153, new int[]{(data[offset + 13] >> 4) & 15});
                CanbusFactory.sendParam(154, (data[offset + 13] >> 0) & 15);
                break;
            case 86:
                // Five 16-bit big-endian values from offset + 2 to offset + 11 go to parameters
                // 225–229. The bytes at offset + 12 and offset + 13 go out whole as 230 and 231.
                // For example, 0x03 0xE8 gives 1000.
                CanbusFactory.sendParam(225, (data[offset + 2] << 8) & 65280 | (data[offset + 3] & 255));
                CanbusFactory.sendParam(226, (data[offset + 4] << 8) & 65280 | (data[offset + 5] & 255));
                CanbusFactory.sendParam(227, (data[offset + 6] << 8) & 65280 | (data[offset + 7] & 255));
                CanbusFactory.sendParam(228, (data[offset + 8] << 8) & 65280 | (data[offset + 9] & 255));
                CanbusFactory.sendParam(229, (data[offset + 10] << 8) & 65280 | (data[offset + 11] & 255));
                CanbusFactory.sendParam(230, data[offset + 12] & 255);
                CanbusFactory.sendParam(231, data[offset + 13] & 255);
                break;
            case 87:
                // Seven single bytes from offset + 2 go to parameters 232–238. Then two big-endian
                // 16-bit values go to 239 and 240. The last byte read is offset + 12, which is the
                // reach that frameReach lists for 87.
                CanbusFactory.sendParam(232, data[offset + 2] & 255);
                CanbusFactory.sendParam(233, data[offset + 3] & 255);
                CanbusFactory.sendParam(234, data[offset + 4] & 255);
                CanbusFactory.sendParam(235, data[offset + 5] & 255);
                CanbusFactory.sendParam(236, data[offset + 6] & 255);
                CanbusFactory.sendParam(237, data[offset + 7] & 255);
                CanbusFactory.sendParam(238, data[offset + 8] & 255);
                CanbusFactory.sendParam(239, (data[offset + 9] << 8) & 65280 | (data[offset + 10] & 255));
                CanbusFactory.sendParam(240, new int[]{(data[offset + 12] & 255) | ((data[offset + 11] << 8) & 65280)});
                break;
            case 125:
                // The subcode is masked to 0–255, and subcodes other than 1, 3, 8 and 10 do
                // nothing. Subcode 1 needs no extra length check, because offset + 3 is within
                // reach 3.
                switch (data[offset + 2] & 255) {
                    case 1:
                        // The property chooses which of two handlers receives bits 3 and 4 of the
                        // light byte.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            // Both handlers receive bit 3 first and bit 4 second, followed by 0.
                            // No other bits of the byte are read.
                            ControlHub.CommandPackets.updateLightTimers((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                            break;
                        } else {
                            ControlHub.CommandPackets.applyLightStates((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                            break;
                        }
                    case 3:
                        if (offset + 4 >= data.length) {
                            break;
                        }
                        // Unlike command 84, this speed is little-endian, with the low byte at
                        // offset + 3, and it is divided by 100 with truncation. For example, 0x10
                        // 0x27 gives 10000, which becomes 100. The value is both published and
                        // pushed to the widget slots.
                        int carSpeed = ((data[offset + 3] & 255) | ((data[offset + 4] << 8) & 65280)) / 100;
                        // Parameter 1031 and widget code 1049 receive the same scaled speed. The
                        // widget value is a pair whose first element is always 1.
                        CanbusFactory.sendParam(1031, carSpeed);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, carSpeed}, (float[]) null, (String[]) null);
                        break;
                    case 8:
                        if (offset + 4 >= data.length) {
                            break;
                        }
                        // The raw bytes at offset + 3 and offset + 4 are passed separately,
                        // together with true and 540, rather than combined here.
                        CanbusFactory.sendSteerAngleSigned16(data[offset + 3], data[offset + 4], true, 540);
                        break;
                    case 10:
                        if (offset + 4 >= data.length) {
                            break;
                        }
                        // This value is also little-endian: low byte at offset + 3, high byte at
                        // offset + 4.
                        CanbusFactory.sendParam(1032, new int[]{((data[offset + 4] << 8) & 65280) | (data[offset + 3] & 255)});
                        break;
                }
                break;
            case 127:
                // The name is the bytes after the two
                // header bytes, decoded with the platform default charset. A length below 2, or
                // one running past the array, leaves the name unchanged.
                if (length >= 2 && offset + length <= data.length) {
                    // length includes the two header bytes, so a frame of length 10 yields an
                    // eight-byte name.
                    CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                }
                break;
            case 96:
                // The byte is signed, so 0xFF is sent as 0 and 0x7F as 128.
                CanbusFactory.sendParam(195, data[offset + 2] + 1);
                break;
        }
    }

    @Override
    public void onRelease() {
        // Undoes onInit step by step. removeTick pairs with addTick, each addNotify has a
        // removeNotify on the same notifier, and modeTask and clockTask leave the queue they
        // joined.
        this.store.removeTick();
        CanbusFactory.removeFromQueueJ(this.refreshTask);
        EventRadio.NE_RADIO_BAND.removeNotify(this.refreshTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.refreshTask);
        EventMain.NE_PLAY_TIME.removeNotify(this.refreshTask);
        EventMain.NE_PLAY_TRACK.removeNotify(this.refreshTask);
        EventMain.NE_APP_ID.removeNotify(this.refreshTask);
        EventBt.NE_PHONE_STATE.removeNotify(this.fanTask);
        CanbusFactory.removeFromQueueJ(this.modeTask);
        EventUtil.NE_GPS_ANGLE.removeNotify(this.headingTask);
        EventMain.NE_ACC_ON.removeNotify(this.startTask);
        // pollTask may still be scheduled if release happens during a countdown, so it is
        // unscheduled here as well.
        ControlHub.CanbusKeys.unschedule(this.pollTask);
        EventMain.NE_BACKCAR.removeNotify(this.statusTask);
        CanbusFactory.removeFromQueueJ(this.clockTask);
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int key) {
        // Masks outside 0–240 are ignored and send nothing.
        if (updateCode >= 0 && updateCode < 241) {
            // slotValues is indexed directly by updateCode, so it must hold at least 241 entries.
            // The entry at that index is passed to the callback under the same code.
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    /**
     * Only modes 0, 1 and 2 produce an MCU frame. Any other mode is still kept, published and
     * stored.
     */
    public final void setCameraMode(int mode) {
        cameraMode = mode;
        switch (mode) {
            case 0:
                // Modes 0, 1 and 2 send 5, 3 and 4 after -125, 9. This is the same prefix that cmd
                // type 1003 uses with 1.
                ToolkitDev.writeMcu(227, 6, -125, 9, 5);
                break;
            case 1:
                ToolkitDev.writeMcu(227, 6, -125, 9, 3);
                break;
            case 2:
                ToolkitDev.writeMcu(227, 6, -125, 9, 4);
                break;
        }
        CanbusFactory.sendParam(1013, cameraMode);
        if (this.store.get(10, 0) != cameraMode) {
            this.store.putDelay(10, cameraMode);
        }
    }

    /**
     * Balance is published and stored before fader, while the MCU frame carries fader first.
     */
    public final void setFader(int f, int b) {
        // f is the fader (parameter 101, slot 6) and b is the balance (parameter 102, slot 7).
        // Both slots use default 7 here and in pollTask, so restoring from an empty store writes
        // nothing back.
        CAR_0447_OD_RZC3_19TuSheng.fader = f;
        CAR_0447_OD_RZC3_19TuSheng.balance = b;
        ToolkitDev.writeMcu(227, 6, 7, f, b);
        CanbusFactory.sendParam(102, CAR_0447_OD_RZC3_19TuSheng.balance);
        if (this.store.get(7, 7) != CAR_0447_OD_RZC3_19TuSheng.balance) {
            this.store.putDelay(7, CAR_0447_OD_RZC3_19TuSheng.balance);
        }
        CanbusFactory.sendParam(101, CAR_0447_OD_RZC3_19TuSheng.fader);
        if (this.store.get(6, 7) != CAR_0447_OD_RZC3_19TuSheng.fader) {
            this.store.putDelay(6, CAR_0447_OD_RZC3_19TuSheng.fader);
        }
    }

    // Highest byte position, relative to offset, that a frame of this command always reads
    private static int frameReach(int cmd) {
        // Every command not listed reads no further than offset + 2, which covers commands 1, 5,
        // 6, 64, 66 and 96. Command 127 needs only 1, because its name bytes are checked against
        // length. A new read beyond a command's reach needs either a change here or a check at the
        // point of the read.
        switch (cmd) {
            case 127:
                return 1;
            case 2:
            case 4:
            case 82:
            case 125:
                return 3;
            case 65:
                return 4;
            case 3:
                return 8;
            case 87:
                return 12;
            case 83:
            case 84:
            case 85:
            case 86:
                return 13;
            default:
                return 2;
        }
    }

    /**
     * No query is answered by this module. Callers always receive null.
     */
    @Override
    public ModuleObject get(int query, int[] intResp, float[] floatResp, String[] strResp) {
        return null;
    }

}
