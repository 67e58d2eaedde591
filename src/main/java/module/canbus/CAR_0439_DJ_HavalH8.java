/*
 * parseFrame decodes CAN frames by their first byte into params, radar levels, steering, key
 * events and camera actions, while cmd and onSwitchCommand turn UI requests into MCU writes.
 * onInit restores the air mode from the cache and attaches a per-second clock, GPS heading
 * updates, an ACC poll burst, an app-id watcher, a 200 ms camera check and, for two car types, a
 * fan listener. onRelease detaches them and re-sends the cached seat value. Key and command frames
 * pair presses with later releases through saved table indexes. seatValue, airState and lastMode
 * are static, so every instance shares them.
 */
package module.canbus;

import app.canbus.*;

import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import module.bt.DataBt;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.DataApp;
import app.ToolkitApp;
import app.ObjApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import app.sound.EqChannels;
import app.sound.EqState;
import util.JumpPage;
import util.ToolkitMath;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.EventUtil;
import dev.ToolkitDev;

import util.log.LogType;
import module.sound.EventSound;

/**
 * Climate, key, radar and vehicle-info handling for one CAN protocol. It decodes incoming frames
 * into params and sends MCU packets for switches, heading, clock and camera.
 */
public class CAR_0439_DJ_HavalH8 extends BaseModule {
    /**
     * Last seat value passed to setSeatValue. Only onRelease calls it, using the value cached in
     * slot 1.
     */
    public static int seatValue;
    public final int modeOn = 1;
    public final int modeOff = 2;
    /**
     * Holds 0 or 1 and is written only by setAirMode. While it is 0, frame 103 is ignored
     * completely.
     */
    public static int airState;
    /**
     * Persistent int cache with 32 slots. Slot 1 holds the seat value and slot 2 the air mode.
     */
    public SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    /**
     * Unsigned code from byte 2 of the last key frame. Key 10 is special-cased from this value.
     */
    public int currentKey = 0;
    /**
     * Row of keyTable from the last nonzero key code that matched. Every release frame resets it
     * to 255.
     */
    public int lastMatchIndex = 255;
    /**
     * Pairs of incoming key code and local key code, searched in order. The first match wins, and
     * 16 and 17 both map to 62.
     */
    public int[][] keyTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{5, 12}, new int[]{7, 2}, new int[]{9, 18}, new int[]{10, 26}, new int[]{11, 13}, new int[]{16, 62}, new int[]{17, 62}};
    /**
     * Unsigned code from byte 2 of the last frame 33. It selects between the step branches and the
     * table branch.
     */
    public int lastCmd = 0;
    /**
     * Row of cmdTable from the last matching frame-33 code. Only a value-0 frame in the default
     * branch resets it to 255.
     */
    public int lastCmdMatchIndex = 255;
    /**
     * Same layout as keyTable, used for frame 33.
     */
    public int[][] cmdTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{5, 0}, new int[]{6, 29}, new int[]{7, 11}, new int[]{8, 1}, new int[]{9, 9}, new int[]{10, 6}, new int[]{11, 18}, new int[]{12, 54}, new int[]{13, 24}, new int[]{14, 34}, new int[]{15, 35}, new int[]{16, 32}, new int[]{17, 33}, new int[]{18, 34}, new int[]{19, 33}, new int[]{20, 32}, new int[]{21, 35}};
    /**
     * Last app id seen by modeWatcher. It is static, so a new instance starts from whatever id the
     * previous one recorded.
     */
    public static int lastMode = 255;
    /**
     * Runs every 200 ms through HandlerCanbus between onInit and onRelease, so the frame keeps
     * repeating for as long as any condition holds.
     */
    public Runnable fourCameraTask = new Runnable() {
        @Override
        public void run() {
            // Sent only when one of the three camera conditions holds.
            if (DataMain.sHostBackcar == 1 || JumpPage.isAppTop("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                ToolkitDev.writeMcu(227, 144, 2, 6, 0);
            }
        }
    };
    /**
     * Runs on each app-id event. Example: moving from app 13 to app 5 sends the pulse. Moving from
     * 5 to 13, or from 5 to 7, only records the new id.
     */
    public Runnable modeWatcher = new Runnable() {
        @Override
        public void run() {
            // Fires once per app change. Leaving app 13 sends a 1 then 0 pulse, and lastMode
            // starting at 255 makes the first observed id a change.
            if (CAR_0439_DJ_HavalH8.lastMode != DataMain.sAppId) {
                if (DataMain.sAppId != 13 && CAR_0439_DJ_HavalH8.lastMode == 13) {
                    ToolkitDev.writeMcu(227, 116, 2, 1, 1);
                    ToolkitDev.writeMcu(227, 116, 2, 1, 0);
                }
                CAR_0439_DJ_HavalH8.lastMode = DataMain.sAppId;
            }
        }
    };
    /**
     * Holds 5 between bursts. countdownTask counts it down, and frame 48 can force it to 0.
     */
    public byte pollCountdown = 5;
    /**
     * Registered on ACC-on events in onInit and removed in onRelease.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.schedule(countdownTask);
            // Reset after scheduling so each ACC change starts a full burst of four polls.
            pollCountdown = (byte) 5;
        }
    };
    /**
     * Keeps running after CanbusKeys.schedule until it cancels itself, and onRelease also cancels
     * it. Each sending run writes the ACC state first. It then sends the app pulse when the
     * current app is not 13 and slot 133 is nonzero, and finally sends a fixed one-byte packet.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            CAR_0439_DJ_HavalH8 climateController9 = CAR_0439_DJ_HavalH8.this;
            // Decrements before testing, so a fresh countdown of 5 sends the poll burst four
            // times. The fifth run cancels itself and restores 5 for the next ACC change.
            climateController9.pollCountdown = (byte) (climateController9.pollCountdown - 1);
            if (CAR_0439_DJ_HavalH8.this.pollCountdown > 0) {
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                if (DataMain.sAppId != 13 && CanBusState.slotValues[133] != 0) {
                    ToolkitDev.writeMcu(227, 116, 2, 1, 1);
                    ToolkitDev.writeMcu(227, 116, 2, 1, 0);
                }
                ToolkitDev.writeMcu(227, 144, 1, 2);
                return;
            }
            CanbusKeys.cancel(countdownTask);
            pollCountdown = (byte) 5;
        }
    };
    /**
     * Listens to volume-source events only for the two car types that enable EQ. Example: a
     * channelCount of 33 sends 37, and 50 is clamped to 36 and sends 39. A negative count is
     * clamped to 0 and sends 0.
     */
    public Runnable fanTask = new Runnable() {
        @Override
        public void run() {
            // The clamp to 0..36 keeps the index inside the 37-entry fanLevelMap.
            ToolkitDev.writeMcu(227, 132, 2, 8, fanLevelMap[ToolkitMath.clamp(EqState.channelCount, 0, 36)]);
        }
    };
    /**
     * Indexes 0..30 pass through unchanged. Only the top of the range is stretched, up to 39.
     */
    public static final int[] fanLevelMap = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 33, 35, 37, 38, 39, 39};
    /**
     * Last DataMain.sGpsHB value that was sent. Together with lastSent, it decides whether
     * headingTask writes anything at all.
     */
    public int lastPacked = 0;
    public int packedTemp = 0;
    /**
     * Working copy of DataMain.sGpsAngle, which headingTask normalises in place on each run.
     */
    public float yawDegrees = 0.0f;
    /**
     * 255 is never a sector code, so the first heading always counts as a change.
     */
    public int lastSent = 255;
    /**
     * Sector code for the current heading: 0, 16, 32, 48, 64, 80, 96 or 112. The value 240 is
     * reached only by a heading that fails every test, such as NaN, because every comparison with
     * NaN is false.
     */
    public int windCode = 255;
    /**
     * Runs on both GPS angle and GPS altitude events. An altitude event alone can therefore
     * trigger a send when sGpsHB has changed.
     */
    public Runnable headingTask = new Runnable() {
        @Override
        public void run() {
            CAR_0439_DJ_HavalH8.this.yawDegrees = DataMain.sGpsAngle;
            // Only values above 360 are reduced here. An exact 360 is kept, which the first sector
            // test accepts.
            if (CAR_0439_DJ_HavalH8.this.yawDegrees > 360.0f) {
                CAR_0439_DJ_HavalH8.this.yawDegrees %= 360.0f;
            }
            // Negative headings are folded into 0..360: -30 % 360 stays -30, then 360 - 30 gives
            // 330. A heading of exactly 360 is left as is and lands in the first sector.
            if (CAR_0439_DJ_HavalH8.this.yawDegrees < 0.0f) {
                CAR_0439_DJ_HavalH8 climateController9 = CAR_0439_DJ_HavalH8.this;
                climateController9.yawDegrees = climateController9.yawDegrees % 360.0f;
                CAR_0439_DJ_HavalH8.this.yawDegrees = 360.0f - Math.abs(CAR_0439_DJ_HavalH8.this.yawDegrees);
            }
            // Map the heading to one of eight 45-degree sectors
            if ((CAR_0439_DJ_HavalH8.this.yawDegrees <= 22.5d && CAR_0439_DJ_HavalH8.this.yawDegrees >= 0.0f) || (CAR_0439_DJ_HavalH8.this.yawDegrees >= 337.5d && CAR_0439_DJ_HavalH8.this.yawDegrees <= 360.0f)) {
                CAR_0439_DJ_HavalH8.this.windCode = 48;
            } else if (CAR_0439_DJ_HavalH8.this.yawDegrees > 22.5d && CAR_0439_DJ_HavalH8.this.yawDegrees < 67.5d) {
                CAR_0439_DJ_HavalH8.this.windCode = 96;
            } else if (CAR_0439_DJ_HavalH8.this.yawDegrees >= 67.5d && CAR_0439_DJ_HavalH8.this.yawDegrees <= 112.5d) {
                CAR_0439_DJ_HavalH8.this.windCode = 0;
            } else if (CAR_0439_DJ_HavalH8.this.yawDegrees > 112.5d && CAR_0439_DJ_HavalH8.this.yawDegrees < 157.5d) {
                CAR_0439_DJ_HavalH8.this.windCode = 64;
            } else if (CAR_0439_DJ_HavalH8.this.yawDegrees >= 157.5d && CAR_0439_DJ_HavalH8.this.yawDegrees <= 202.5d) {
                CAR_0439_DJ_HavalH8.this.windCode = 16;
            } else if (CAR_0439_DJ_HavalH8.this.yawDegrees > 202.5d && CAR_0439_DJ_HavalH8.this.yawDegrees < 247.5d) {
                CAR_0439_DJ_HavalH8.this.windCode = 80;
            } else if (CAR_0439_DJ_HavalH8.this.yawDegrees >= 247.5d && CAR_0439_DJ_HavalH8.this.yawDegrees <= 292.5d) {
                CAR_0439_DJ_HavalH8.this.windCode = 32;
            } else if (CAR_0439_DJ_HavalH8.this.yawDegrees > 292.5d && CAR_0439_DJ_HavalH8.this.yawDegrees < 337.5d) {
                CAR_0439_DJ_HavalH8.this.windCode = 112;
            } else {
                CAR_0439_DJ_HavalH8.this.windCode = 240;
            }
            // DataMain.sGpsHB is taken as is. Only its low 16 bits reach the MCU below, but param
            // 126 gets the full value.
            CAR_0439_DJ_HavalH8.this.packedTemp = DataMain.sGpsHB;
            // Sent only when the sector or the compass value changes. lastSent starts at 255,
            // which no sector code equals, so the first run always sends.
            if (CAR_0439_DJ_HavalH8.this.windCode != CAR_0439_DJ_HavalH8.this.lastSent || CAR_0439_DJ_HavalH8.this.packedTemp != CAR_0439_DJ_HavalH8.this.lastPacked) {
                // The compass value goes out big-endian in two bytes, so 0x1234 is sent as 0x12
                // then 0x34. Bits above 16 are dropped.
                ToolkitDev.writeMcu(227, -55, 3, CAR_0439_DJ_HavalH8.this.windCode, (CAR_0439_DJ_HavalH8.this.packedTemp >> 8) & 255, CAR_0439_DJ_HavalH8.this.packedTemp & 255);
                CAR_0439_DJ_HavalH8 climateController92 = CAR_0439_DJ_HavalH8.this;
                climateController92.lastSent = climateController92.windCode;
                CAR_0439_DJ_HavalH8 climateController93 = CAR_0439_DJ_HavalH8.this;
                climateController93.lastPacked = climateController93.packedTemp;
                CanbusFactory.sendParam(126, CAR_0439_DJ_HavalH8.this.packedTemp);
            }
        }
    };
    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            // Uses the device's current time zone, so the clock that is sent follows local time.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // Hour is masked to 7 bits and the year is sent as an offset from 2000. Time.month is
            // 0-based, so one is added.
            ToolkitDev.writeMcu(227, 225, 5, (byte) (time.hour & 127), (byte) time.minute, (byte) (time.year - 2000), (byte) (time.month + 1), (byte) time.monthDay);
        }
    };

    /**
     * Raw 1..14 is halved to 0..7 (1 gives 0, 14 gives 7). Raw 0 and anything above 14 become 15.
     */
    public static int toLevel(int raw) {
        if (raw > 0 && raw <= 14) {
            return raw / 2;
        }
        return 15;
    }

    @Override
    public void initVolume() {
        if (CanBusState.lockState != 160) {
            // Lock state 160 selects 14, and every other state selects 18.
            EqState.filteredValue = 18;
        } else {
            EqState.filteredValue = 14;
        }
    }

    @Override
    public void onSwitchCommand(int[] iArray) {
        // Each request needs a code and a value. Null or shorter arrays are dropped before
        // anything is logged.
        if (iArray == null || iArray.length < 2) {
            return;
        }
        int codeCmd = iArray[0];
        ObjApp.getMsgView().log(LogType.CANBUS, "Air codeCmd = " + iArray[0] + "      value = " + iArray[1]);
        // Codes 33 to 39, 41 and 42 go through sendCmdPulse, so each handled request blocks the
        // caller for 200 ms. Code 67 writes once without any pause.
        switch (codeCmd) {
            case 33:
                // A nonzero value sends 21 only while slot 10 is 0. A zero value always sends 1.
                if (iArray[1] != 0) {
                    if (CanBusState.slotValues[10] == 0) {
                        sendCmdPulse(21);
                        return;
                    }
                    return;
                } else {
                    sendCmdPulse(1);
                    return;
                }
            case 34:
                // The command acts as a toggle, so it is pulsed only when slot 11 shows the
                // opposite of the requested state. Repeating a request is then a no-op. Cases 35
                // to 38 follow the same rule with their own slots.
                if (iArray[1] != 0) {
                    if (CanBusState.slotValues[11] == 0) {
                        sendCmdPulse(23);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[11] == 1) {
                    sendCmdPulse(23);
                    return;
                } else {
                    return;
                }
            case 35:
                if (iArray[1] != 0) {
                    if (CanBusState.slotValues[13] == 0) {
                        sendCmdPulse(21);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[13] == 1) {
                    sendCmdPulse(21);
                    return;
                } else {
                    return;
                }
            case 36:
                if (iArray[1] != 0) {
                    if (CanBusState.slotValues[65] == 0) {
                        sendCmdPulse(48);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[65] == 1) {
                    sendCmdPulse(48);
                    return;
                } else {
                    return;
                }
            case 37:
                if (iArray[1] != 0) {
                    if (CanBusState.slotValues[16] == 0) {
                        sendCmdPulse(49);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[16] == 1) {
                    sendCmdPulse(49);
                    return;
                } else {
                    return;
                }
            case 38:
                if (iArray[1] != 0) {
                    if (CanBusState.slotValues[12] == 0) {
                        sendCmdPulse(25);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[12] == 1) {
                    sendCmdPulse(25);
                    return;
                } else {
                    return;
                }
            case 39:
                // Only -1 selects command 10. Every other value, including 0, sends 9.
                if (iArray[1] != -1) {
                    sendCmdPulse(9);
                    return;
                } else {
                    sendCmdPulse(10);
                    return;
                }
            case 67:
                // Values 2..5 become 0..3 on the wire. Anything else is ignored.
                switch (iArray[1]) {
                    case 2:
                        ToolkitDev.writeMcu(227, -117, 2, 1, 0);
                        return;
                    case 3:
                        ToolkitDev.writeMcu(227, -117, 2, 1, 1);
                        return;
                    case 4:
                        ToolkitDev.writeMcu(227, -117, 2, 1, 2);
                        return;
                    case 5:
                        ToolkitDev.writeMcu(227, -117, 2, 1, 3);
                        return;
                    default:
                        return;
                }
            // Codes 41 and 42 choose between two commands by value, with no slot check, so
            // repeating the same value sends again. Example: 42 with value 1 sends 5, and with 0
            // sends 4.
            case 41:
                if (iArray[1] != 0) {
                    sendCmdPulse(3);
                    return;
                } else {
                    sendCmdPulse(2);
                    return;
                }
            case 42:
                if (iArray[1] != 0) {
                    sendCmdPulse(5);
                    return;
                } else {
                    sendCmdPulse(4);
                    return;
                }
        }
    }

    @Override
    public void onInit() {
        // Paired with removeTick in onRelease. Called before the first cache read.
        this.mSph.addTick();
        // Restores the stored air mode from cache slot 2, defaulting to 1, before any listener can
        // run.
        setAirMode(this.mSph.get(2, 1));
        // clockTask runs every second and fourCameraTask every 200 ms. onRelease removes both.
        // ACC-on events start the poll burst, and app-id events drive modeWatcher.
        HandlerCanbus.addSecondTick(this.clockTask);
        EventUtil.NE_GPS_ANGLE.addNotify(this.headingTask, 1);
        EventUtil.NE_GPS_ALTITUDE.addNotify(this.headingTask, 1);
        EventMain.NE_ACC_ON.addNotify(this.resetTask, 1);
        EventMain.NE_APP_ID.addNotify(this.modeWatcher, 1);
        HandlerCanbus.add200msTick(this.fourCameraTask);
        // Car types select the module config. Only the second group enables EQ and listens for
        // channel count changes to drive fanTask.
        switch (DataCanbus.sCanbusId) {
            case 10420663:
            case 15794628:
            case 15925700:
            case 15991236:
            case 16056772: {
                ModuleConfig config = this.settings;
                config.packages = new String[]{"com.valdetra.canbus"};
                config.airEnabled = 1;
                config.doorEnabled = 1;
                config.radarEnabled = 1;
                config.carInfoEnabled = 1;
                config.eqEnabled = 0;
                config.amplifierEnabled = 0;
                config.tireEnabled = 0;
                config.cameraEnabled = 0;
                break;
            }
            case 10486199:
            case 15860164: {
                ModuleConfig config = this.settings;
                config.packages = new String[]{"com.valdetra.canbus"};
                config.airEnabled = 1;
                config.doorEnabled = 1;
                config.radarEnabled = 1;
                config.carInfoEnabled = 1;
                config.eqEnabled = 1;
                config.amplifierEnabled = 0;
                config.tireEnabled = 0;
                config.cameraEnabled = 0;
                // Added only for these two car types, while onRelease removes it in every case.
                EventSound.NE_VOL_SRC.addNotify(this.fanTask, 1);
                break;
            }
            default:
                break;
        }
        // Switch codes that onSwitchCommand has no case for are ignored there.
        this.settings.switchCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68, 67, 55, 56};
    }

    @Override
    public void cmd(int code, int[] iValues, float[] floats, String[] strings) {
        switch (code) {
            case 0:
                if (iValues != null && iValues.length >= 2) {
                    ToolkitDev.writeMcu(227, -32, 2, iValues[0], iValues[1]);
                    break;
                }
                break;
            case 1:
                if (iValues != null && iValues.length >= 2) {
                    ToolkitDev.writeMcu(227, 130, 2, iValues[0], iValues[1]);
                    break;
                }
                break;
            case 2:
                if (iValues != null && iValues.length > 0) {
                    setAirMode(iValues[0]);
                    break;
                }
                break;
            case 4:
                ToolkitDev.writeMcu(227, 116, 2, iValues[0], iValues[1]);
                break;
            case 5:
                ToolkitDev.writeMcu(227, 138, 2, iValues[0], iValues[1]);
                break;
            case 6:
                ToolkitDev.writeMcu(227, 132, 2, iValues[0], iValues[1]);
                break;
            case 7:
                ToolkitDev.writeMcu(227, 144, 1, iValues[0]);
                break;
            case 1005:
                // Values 4, 5, 6 and 7 select 1, 2, 7 and 8, and any other value selects 0. Every
                // packet carries 10 first and 255 last.
                if (iValues[0] == 4) {
                    ToolkitDev.writeMcu(227, 131, 3, 10, (byte) 1, 255);
                    break;
                } else if (iValues[0] == 5) {
                    ToolkitDev.writeMcu(227, 131, 3, 10, (byte) 2, 255);
                    break;
                } else if (iValues[0] == 6) {
                    ToolkitDev.writeMcu(227, 131, 3, 10, (byte) 7, 255);
                    break;
                } else if (iValues[0] == 7) {
                    ToolkitDev.writeMcu(227, 131, 3, 10, (byte) 8, 255);
                    break;
                } else {
                    ToolkitDev.writeMcu(227, 131, 3, 10, (byte) 0, 255);
                    break;
                }
            case 1029:
                if (hasLength(iValues, 3)) {
                    ObjApp.getMsgView().log(LogType.CANBUS, "touch_x = " + iValues[1] + "\\\\\\touch_y = " + iValues[2] + "touch_state = " + iValues[0]);
                    if (App.getInstance().getResources().getConfiguration().orientation != 1) {
                        int touch_x = iValues[1];
                        int touch_y = iValues[2];
                        // Touch zones are scaled from a 1024x600 reference layout
                        if (iValues[0] == 0) {
                            // Zones scale with integer division. On a 1280x720 screen the first
                            // zone is x < 450 and y < 180. Only touch state 0 in non-portrait
                            // orientation is handled.
                            if (touch_x < (ObjApp.getWidth() * 360) / 1024 && touch_y < (ObjApp.getHeight() * 150) / 600) {
                                ToolkitDev.writeMcu(227, 139, 2, 1, 0);
                            } else if (touch_x < (ObjApp.getWidth() * 100) / 1024 && touch_y < (ObjApp.getHeight() * 450) / 600 && touch_y > (ObjApp.getHeight() * 200) / 600) {
                                ToolkitDev.writeMcu(227, 139, 2, 1, 2);
                            } else if (touch_x < (ObjApp.getWidth() * 420) / 1024 && touch_x > (ObjApp.getWidth() * 220) / 1024 && touch_y < (ObjApp.getHeight() * 450) / 600 && touch_y > (ObjApp.getHeight() * 200) / 600) {
                                ToolkitDev.writeMcu(227, 139, 2, 1, 3);
                            } else if (touch_x < (ObjApp.getWidth() * 260) / 1024 && touch_y > (ObjApp.getHeight() * 480) / 600) {
                                ToolkitDev.writeMcu(227, 139, 2, 1, 1);
                            }
                        }
                    }
                    break;
                }
                break;
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int len) {
        // The first byte selects the frame type. Payload fields start at offset + 2.
        switch (data[offset] & 255) {
            case 1: {
                // Byte 2 is the key code and byte 3 its state, where 1 means press and 0 means
                // release. Any other state is ignored.
                byte key = data[offset + 2];
                byte state = data[offset + 3];
                this.currentKey = key & 255;
                int i = 0;
                // Leaves i equal to keyTable.length when the key is not listed. The press branch
                // checks for that before indexing.
                for (; i < this.keyTable.length; i++) {
                    if (this.currentKey == this.keyTable[i][0]) {
                        if (this.currentKey != 0) {
                            this.lastMatchIndex = i;
                        }
                        break;
                    }
                }
                // Key 10 ignores the table. On press it sends a full press and release at once,
                // choosing one of two codes from the phone state, and it does nothing on release.
                if (this.currentKey == 10) {
                    if ((state & 255) == 1) {
                        // Phone states 3 and 5 pick local key 26, and every other phone state
                        // picks 18.
                        if (DataBt.sPhoneState != 3 && DataBt.sPhoneState != 5) {
                            CanbusKeys.sendKey(18, 0);
                            CanbusKeys.sendKey(18, 1);
                        } else {
                            CanbusKeys.sendKey(26, 0);
                            CanbusKeys.sendKey(26, 1);
                        }
                    }
                } else if ((state & 255) == 1) {
                    // Example: key 3 pressed sends local key 4, and the following release frame
                    // releases 4 through lastMatchIndex.
                    if (i < this.keyTable.length) {
                        CanbusKeys.sendKey(this.keyTable[i][1], 0);
                    }
                } else if ((state & 255) == 0) {
                    // Release uses the index saved at press time, not the current key, so the
                    // release always pairs with the last press. 255 marks "no press pending" and
                    // is restored after every release.
                    if (this.lastMatchIndex < this.keyTable.length && this.lastMatchIndex != 255) {
                        CanbusKeys.sendKey(this.keyTable[this.lastMatchIndex][1], 1);
                    }
                    this.lastMatchIndex = 255;
                }
                break;
            }
            case 2: {
                // The bits of byte 2 go from bit 7 down to params 10, 11, 12, 54, 13, 14, 65 and
                // 16. Bits 7 to 5 of byte 3 go to 18, 19 and 20.
                int flags1 = data[offset + 2] & 255;
                int flags2 = data[offset + 3] & 255;
                int leftTemp = data[offset + 4] & 255;
                int rightTemp = data[offset + 5] & 255;
                CanbusFactory.sendParam(10, (flags1 >> 7) & 1);
                CanbusFactory.sendParam(11, (flags1 >> 6) & 1);
                CanbusFactory.sendParam(12, (flags1 >> 5) & 1);
                CanbusFactory.sendParam(54, (flags1 >> 4) & 1);
                CanbusFactory.sendParam(13, (flags1 >> 3) & 1);
                CanbusFactory.sendParam(14, (flags1 >> 2) & 1);
                CanbusFactory.sendParam(65, (flags1 >> 1) & 1);
                CanbusFactory.sendParam(16, (flags1 >> 0) & 1);
                CanbusFactory.sendParam(18, (flags2 >> 7) & 1);
                CanbusFactory.sendParam(19, (flags2 >> 6) & 1);
                CanbusFactory.sendParam(20, (flags2 >> 5) & 1);
                // The low five bits of the second flag byte form one value, 0..31.
                CanbusFactory.sendParam(21, flags2 & 31);
                // When the property is set, left and right temperatures are read from swapped
                // bytes. The 0 and 32 special cases still apply afterwards.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = data[offset + 5] & 255;
                    rightTemp = data[offset + 4] & 255;
                }
                // 0 and 32 are reported as the special values -2 and -3
                if (leftTemp == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (leftTemp == 32) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, leftTemp);
                }
                if (rightTemp == 0) {
                    CanbusFactory.sendParam(28, -2);
                } else if (rightTemp == 32) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, rightTemp);
                }
                // Byte 8 is read before byte 7, and only its bit 7 is used. Byte 6 of this frame
                // is never read.
                CanbusFactory.sendParam(42, (data[offset + 8] >> 7) & 1);
                int outsideRaw = data[offset + 7] & 255;
                int outsideValue = outsideRaw & 127;
                int outsideTemp;
                // Bit 7 is the sign, the value is offset by 1000 in tenths
                if ((outsideRaw & 128) != 0) {
                    outsideTemp = 1000 - (outsideValue * 10);
                } else {
                    outsideTemp = (outsideValue * 10) + 1000;
                }
                // Only results above 600 are forwarded. With the sign bit set, raw magnitudes of
                // 40 and more (1000 - 400 = 600 or less) are dropped. Example: raw 0x85 gives 1000
                // - 50 = 950, and raw 0x19 gives 1000 + 250 = 1250.
                if (outsideTemp > 600) {
                    HandlerMain.tempOut(outsideTemp);
                }
                break;
            }
            case 3: {
                // Read signed, but every use masks with 1, so sign extension does not change the
                // result. Bits 0 and 1 are not read.
                byte EPB = data[offset + 2];
                // reverseFlag swaps which of bits 6 and 7 feeds params 1 and 2. The other bits
                // keep fixed params.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, (EPB >> 7) & 1);
                    CanbusFactory.sendParam(1, (EPB >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(2, (EPB >> 6) & 1);
                    CanbusFactory.sendParam(1, (EPB >> 7) & 1);
                }
                CanbusFactory.sendParam(4, (EPB >> 5) & 1);
                CanbusFactory.sendParam(3, (EPB >> 4) & 1);
                CanbusFactory.sendParam(0, (EPB >> 2) & 1);
                CanbusFactory.sendParam(5, (EPB >> 3) & 1);
                break;
            }
            case 4: {
                // Bytes 2 to 4 go out as plain values. Params 104, 109 and 132 are sent as
                // one-element arrays and the rest as ints. Param 109 carries two bits, so its
                // range is 0..3.
                CanbusFactory.sendParam(101, data[offset + 2] & 255);
                CanbusFactory.sendParam(102, data[offset + 3] & 255);
                CanbusFactory.sendParam(103, data[offset + 4] & 255);
                byte param4 = data[offset + 5];
                CanbusFactory.sendParam(104, new int[]{(param4 >> 0) & 1});
                CanbusFactory.sendParam(106, (param4 >> 1) & 1);
                byte state1 = data[offset + 6];
                CanbusFactory.sendParam(109, new int[]{(state1 >> 0) & 3});
                CanbusFactory.sendParam(108, (state1 >> 2) & 1);
                CanbusFactory.sendParam(105, (state1 >> 3) & 1);
                CanbusFactory.sendParam(110, (state1 >> 4) & 1);
                CanbusFactory.sendParam(107, (state1 >> 5) & 1);
                byte state2 = data[offset + 7];
                CanbusFactory.sendParam(132, new int[]{(state2 >> 3) & 1});
                CanbusFactory.sendParam(111, (state2 >> 0) & 1);
                CanbusFactory.sendParam(112, (state2 >> 1) & 1);
                CanbusFactory.sendParam(113, (state2 >> 2) & 1);
                break;
            }
            case 6:
                // The steering angle comes from bytes 2 and 3, both passed as raw signed bytes.
                CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], false, 5360);
                break;
            case 9:
                // Byte 2 is skipped. Bytes 3 to 6 are the front sensors and bytes 7 to 10 the rear
                // ones, left to right. Example: raw 9 gives level 4, and raw 0 gives 15.
                HandlerMain.radarFl(toLevel(data[offset + 3] & 255));
                HandlerMain.radarFml(toLevel(data[offset + 4] & 255));
                HandlerMain.radarFmr(toLevel(data[offset + 5] & 255));
                HandlerMain.radarFr(toLevel(data[offset + 6] & 255));
                HandlerMain.radarRl(toLevel(data[offset + 7] & 255));
                HandlerMain.radarRml(toLevel(data[offset + 8] & 255));
                HandlerMain.radarRmr(toLevel(data[offset + 9] & 255));
                HandlerMain.radarRr(toLevel(data[offset + 10] & 255));
                break;
            case 10:
                CanbusFactory.sendParam(114, data[offset + 2] & 255);
                break;
            case 16:
                // Bytes 2 and 3 form a big-endian 16-bit value: 0x01, 0x2C gives 300.
                CanbusFactory.sendParam(121, ((data[offset + 2] << 8) & 65280) | (data[offset + 3] & 255));
                CanbusFactory.sendParam(118, data[offset + 4] & 255);
                CanbusFactory.sendParam(119, data[offset + 5] & 255);
                CanbusFactory.sendParam(120, data[offset + 6] & 255);
                CanbusFactory.sendParam(123, data[offset + 7] & 255);
                CanbusFactory.sendParam(125, data[offset + 8] & 255);
                CanbusFactory.sendParam(150, data[offset + 9] & 255);
                CanbusFactory.sendParam(151, data[offset + 10] & 255);
                break;
            case 17:
                // Bytes 2 to 4 go to params 124, 140 and 122.
                CanbusFactory.sendParam(124, data[offset + 2] & 255);
                CanbusFactory.sendParam(140, data[offset + 3] & 255);
                CanbusFactory.sendParam(122, data[offset + 4] & 255);
                break;
            case 19: {
                byte byte2 = data[offset + 2];
                // Each byte carries two 4-bit values, low nibble first.
                CanbusFactory.sendParam(29, (byte2 >> 0) & 15);
                CanbusFactory.sendParam(31, (byte2 >> 4) & 15);
                int byte3 = data[offset + 3] & 255;
                CanbusFactory.sendParam(93, (byte3 >> 0) & 15);
                CanbusFactory.sendParam(95, (byte3 >> 4) & 15);
                int ill = data[offset + 4] & 255;
                CanbusFactory.sendParam(30, (ill >> 0) & 15);
                CanbusFactory.sendParam(32, (ill >> 4) & 15);
                int byte5 = data[offset + 5] & 255;
                CanbusFactory.sendParam(94, (byte5 >> 0) & 15);
                CanbusFactory.sendParam(96, (byte5 >> 4) & 15);
                break;
            }
            case 28: {
                // Bytes 3, 4 and 6, and bit 2 of byte 7, are not read.
                CanbusFactory.sendParam(133, data[offset + 2] & 255);
                CanbusFactory.sendParam(134, data[offset + 5] & 255);
                byte key2 = data[offset + 7];
                CanbusFactory.sendParam(135, new int[]{(key2 >> 0) & 1});
                CanbusFactory.sendParam(136, (key2 >> 1) & 1);
                CanbusFactory.sendParam(137, (key2 >> 3) & 1);
                CanbusFactory.sendParam(138, data[offset + 8] & 255);
                CanbusFactory.sendParam(139, data[offset + 9] & 255);
                break;
            }
            case 33: {
                // Byte 2 is the command code and byte 3 its value or step count, both compared as
                // unsigned.
                byte keyCode = data[offset + 2];
                byte keyValue = data[offset + 3];
                this.lastCmd = keyCode & 255;
                int index = 0;
                // Like the key loop, this leaves index at cmdTable.length when nothing matches.
                // Codes 1 to 4 also set lastCmdMatchIndex here, and their branches never clear it.
                for (; index < this.cmdTable.length; index++) {
                    if (this.lastCmd == this.cmdTable[index][0]) {
                        if (this.lastCmd != 0) {
                            this.lastCmdMatchIndex = index;
                        }
                        break;
                    }
                }
                switch (this.lastCmd) {
                    case 1:
                        // Codes 1 to 4 repeat the press once per step count in the value byte,
                        // then release once. A count of 0 sends only the release.
                        for (int i = 0; i < (keyValue & 255); i++) {
                            CanbusKeys.sendKey(7, 0);
                        }
                        CanbusKeys.sendKey(7, 1);
                        break;
                    case 2:
                        for (int i = 0; i < (keyValue & 255); i++) {
                            CanbusKeys.sendKey(8, 0);
                        }
                        CanbusKeys.sendKey(8, 1);
                        break;
                    case 3:
                        for (int i = 0; i < (keyValue & 255); i++) {
                            CanbusKeys.sendKey(31, 0);
                        }
                        CanbusKeys.sendKey(31, 1);
                        break;
                    case 4:
                        for (int i = 0; i < (keyValue & 255); i++) {
                            CanbusKeys.sendKey(30, 0);
                        }
                        CanbusKeys.sendKey(30, 1);
                        break;
                    default:
                        // Other codes follow the same press and release pairing as the key frame,
                        // using cmdTable and lastCmdMatchIndex.
                        if ((keyValue & 255) == 1) {
                            if (index < this.cmdTable.length) {
                                CanbusKeys.sendKey(this.cmdTable[index][1], 0);
                            }
                        } else if ((keyValue & 255) == 0) {
                            if (this.lastCmdMatchIndex < this.cmdTable.length && this.lastCmdMatchIndex != 255) {
                                CanbusKeys.sendKey(this.cmdTable[this.lastCmdMatchIndex][1], 1);
                            }
                            this.lastCmdMatchIndex = 255;
                        }
                        break;
                }
                break;
            }
            case 48:
                // The name covers the frame after its two header bytes and is decoded with the
                // platform default charset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, len - 2));
                // Setting the countdown to 0 stops polling early. The next countdownTask run takes
                // it below 1 and cancels.
                this.pollCountdown = (byte) 0;
                break;
            case 49:
                CanbusFactory.sendParam(142, data[offset + 2] & 255);
                CanbusFactory.sendParam(145, data[offset + 3] & 255);
                CanbusFactory.sendParam(144, data[offset + 4] & 255);
                CanbusFactory.sendParam(143, data[offset + 5] & 255);
                // Bytes 6 to 9 are not read in param order. Params 146 and 147 take bytes 9 and 8,
                // and 148 and 149 take 6 and 7.
                CanbusFactory.sendParam(146, data[offset + 9] & 255);
                CanbusFactory.sendParam(147, data[offset + 8] & 255);
                CanbusFactory.sendParam(148, data[offset + 6] & 255);
                CanbusFactory.sendParam(149, data[offset + 7] & 255);
                break;
            case 103:
                // Camera frames are acted on only while air mode is nonzero.
                if (airState != 0) {
                    // Example with 360 view enabled: byte 1 calls handleButtons(0, 1, 0), and byte
                    // 3 calls handleButtons(1, 1, 0).
                    byte camera = data[offset + 2];
                    // Camera byte 1 means left only, 2 right only, 3 both, and anything else
                    // neither. rightOn starts at 1 for cases 2 and 3.
                    int rightOn = 1;
                    int leftOn;
                    if (camera == 1) {
                        leftOn = 1;
                        rightOn = 0;
                    } else if (camera == 2) {
                        leftOn = 0;
                    } else if (camera == 3) {
                        leftOn = 1;
                    } else {
                        leftOn = 0;
                        rightOn = 0;
                    }
                    // With 360 view off and DataMain.sHostBackcar not 0, the frame does nothing.
                    if (CanbusFactory.isCamera360Enabled()) {
                        CommandPackets.handleButtons(rightOn, leftOn, 0);
                    } else if (DataMain.sHostBackcar == 0) {
                        // Without 360 view and with camera state 0, byte 2 opens the right camera
                        // unless it is already on top. Any other byte refreshes it only when it is
                        // on top.
                        if ((camera & 255) == 2) {
                            if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                CanbusFactory.enableRightCamera();
                            }
                        } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                            CanbusFactory.refreshRightCamera();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRelease() {
        // Saves the cache, then re-sends the stored seat value from slot 1 before detaching every
        // listener added in onInit. The pending countdown is cancelled too.
        this.mSph.removeTick();
        setSeatValue(this.mSph.get(1, 0));
        HandlerCanbus.removeSecondTick(this.clockTask);
        EventUtil.NE_GPS_ANGLE.removeNotify(this.headingTask);
        EventUtil.NE_GPS_ALTITUDE.removeNotify(this.headingTask);
        EventSound.NE_VOL_SRC.removeNotify(this.fanTask);
        EventMain.NE_ACC_ON.removeNotify(this.resetTask);
        CanbusKeys.cancel(this.countdownTask);
        EventMain.NE_APP_ID.removeNotify(this.modeWatcher);
        HandlerCanbus.remove200msTick(this.fourCameraTask);
    }

    /**
     * Press then release of the same command, 200 ms apart. This blocks the calling thread for
     * that time.
     */
    public final void sendCmdPulse(int command) {
        ToolkitDev.writeMcu(227, -32, 2, command, 1);
        ToolkitApp.threadSleep(200L);
        ToolkitDev.writeMcu(227, -32, 2, command, 0);
    }

    @Override
    public void register(IModuleCallback callback, int index, int mask) {
        // Limits the index to the 0..151 range that is read from slotValues.
        if (index >= 0 && index < 152) {
            ModuleCallbackList.update(callback, index, CanBusState.slotValues[index]);
        }
    }

    /**
     * The byte cast keeps only the low 8 bits on the wire, while the cache stores the full int. So
     * 300 is sent as 44 but cached as 300.
     */
    public final void setSeatValue(int value) {
        seatValue = value;
        ToolkitDev.writeMcu(227, 131, 3, 2, (byte) seatValue, 0);
        // The cache slot is written only when it differs from the value just sent.
        if (mSph.get(1, 0) != seatValue) {
            mSph.put(1, seatValue);
        }
    }

    /**
     * onInit restores with a default of 1, but this comparison defaults to 0, so a fresh cache
     * gets 1 written to slot 2 on the first start. Examples: mode 5 becomes 1, and -3 becomes 0.
     * Param 115 is sent on every call, even when the mode is unchanged.
     */
    public final void setAirMode(int mode) {
        // Air mode is clamped to 0 or 1. The cache is written only on change, to avoid needless
        // writes.
        if (mode < 0) {
            mode = 0;
        } else if (mode > 1) {
            mode = 1;
        }
        airState = mode;
        CanbusFactory.sendParam(115, mode);
        if (mSph.get(2, 0) != airState) {
            mSph.put(2, airState);
        }
    }

    @Override
    public ModuleObject get(int stateId, int[] iArray, float[] floats, String[] strings) {
        return null;
    }
}
