/*
 * Links a vehicle CAN adapter to the head unit. parseFrame decodes each incoming frame by its type
 * byte at pos+1 into key events, climate, door, radar, temperature and settings parameters. The
 * setters and cmd send outgoing writes through ToolkitDev.writeMcu and publish values through
 * CanbusFactory.sendParam. onInit queues the start-up tasks and hooks runnables to ACC, radio,
 * playback, phone and GPS events, and onRelease removes every one of those registrations. When ACC
 * turns on, registerTask starts pollTask, which replays the settings saved in nine preference
 * slots for a few rounds, choosing which ones by DataCanbus.sCanbusId.
 */
package app.canbus;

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
import util.EventUtil;
import util.SharedPreferencesHelper;
import module.canbus.DataCanbus;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.canbus.HandlerCanbus;
import module.canbus.analysis.TypeRzcData;
import module.sound.DataSound;
import module.radio.EventRadio;
import module.bt.DataBt;
import module.bt.EventBt;

public class ClimateController5 extends BaseModule {
    /**
     * These settings are static, so every instance shares them; their initial values equal the
     * defaults passed to state.get for the matching slot, so values read before and after a
     * restore with nothing stored agree.
     */
    public static int windMode;
    public static int modeSetting;
    public static int zoneOneLevel = 10;

    public static int zoneTwoLevel = 10;

    public static int zoneThreeLevel = 10;

    public static int airFlowLevelA = 7;

    public static int airFlowLevelB = 7;

    public static int lightLevel = 1;

    public static int backlightLevel = 10;
    /**
     * Row in codeTable of the last nonzero key code that was found there; 255 means no row, and
     * both release branches check it before indexing and set it back to 255 afterwards.
     */
    public int tableIndex = 255;
    /**
     * Preference keys for the saved settings: 1 mode, 2 wind mode, 3 to 5 the zone levels, 6 and 7
     * the air-flow levels, 8 light level, 9 backlight level.
     */
    public final int slot1 = 1;
    public final int slot2 = 2;
    public final int slot3 = 3;
    public final int slot4 = 4;
    public final int slot5 = 5;
    public final int slot6 = 6;
    public final int slot7 = 7;
    public final int slot8 = 8;
    public final int slot9 = 9;
    /**
     * Preference store created in the constructor; onInit adds its tick and onRelease removes it.
     */
    public SharedPreferencesHelper state;
    /**
     * Raw key code of the latest type-2 frame; it is assigned before any branch reads it, so the
     * rotary checks always see the current frame's code.
     */
    public int lastCode = 0;

    // Steering wheel key code -> local key code
    public int[][] codeTable = {{16, 12}, {17, 2}, {18, 3}, {19, 4}, {20, 7}, {21, 8}, {22, 18}, {23, 26}, {24, 0}, {25, 7},
            {26, 8}, {27, 21}, {28, 54}, {29, 18}, {30, 38}, {31, 3}, {32, 4}, {33, 1}, {34, 16}, {35, 64}, {36, 5},
            {37, 29}, {38, 19}, {39, 20}, {40, 13}, {41, 5}, {42, 74}, {43, 75}, {44, 55}, {45, 9}, {46, 6}, {47, 34},
            {49, 1}, {50, 58}, {51, 18}, {52, 35}, {53, 18}, {54, 53}, {55, 22}, {56, 66}, {57, 65}, {58, 78}, {59, 64},
            {60, 16}, {48, 13}, {132, 7}, {133, 8}};
    /**
     * Queued once at start and run again on each radio frequency or band change, app change, track
     * change and play-time notification, each time calling ControlHub.DisplayFrames.CarDisNormal3.
     */
    public Runnable resetTask = new Runnable() {

        @Override
        public void run() {
            ControlHub.DisplayFrames.CarDisNormal3();
        }
    };
    public int pendingValueA = 0;
    public int pendingValueB = 0;
    /**
     * Unsigned payload byte of the latest type-64 frame, stored after the back-car flag and
     * parameter 1013 have been set.
     */
    public int sourceCode = 0;
    public Runnable timeSyncTask = new Runnable() {

        @Override
        public void run() {
            // Reading the clock once keeps minute and hour from the same instant; the write
            // carries minute, hour and a 1/0 flag for the system 24-hour setting.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();

            byte hour = (byte) time.hour;

            int is24 = (DateFormat.is24HourFormat(App.getInstance())) ? 1 : 0;
            ToolkitDev.writeMcu(227, 7, 6, (byte) time.minute, hour, (byte) is24);
        }
    };
    /**
     * Countdown shared by registerTask and pollTask; registerTask sets it to 7 after scheduling
     * the poll, and pollTask sets it back to 7 when it cancels itself.
     */
    public int retryCount = 0;
    /**
     * Run on each ACC-on notification: starts the periodic pollTask and arms its countdown.
     */
    public Runnable registerTask = new Runnable() {

        @Override
        public void run() {
            ControlHub.CanbusKeys.schedule(pollTask);
            retryCount = 7;
        }
    };
    public Runnable pollTask = new Runnable() {

        @Override
        public void run() {
            // Pre-decrement from 7: runs that see 6 down to 1 act, and the run that sees 0 cancels
            // the poll and rearms 7, so one restore burst has six acting rounds if the scheduler
            // keeps repeating it.
            if (--retryCount > 0) {
                // ACC value 1 replays the saved settings and 0 sends the fixed off write; any
                // other sAccOn value sends nothing this round.
                if (DataMain.sAccOn == 1) {
                    ToolkitDev.writeMcu(227, 5, 4, 0);

                    // Mode is restored for every canbus id; the switch below adds the id-specific
                    // settings, and missing entries fall back to the same defaults as the static
                    // fields.
                    applyMode(ClimateController5.this, state.get(slot1, 0));

                    // Ids 4, 5, 8 and 21 restore zones, air flow, backlight and light; 7 also
                    // restores wind mode; 7 and 10 replace the light restore with a fixed write
                    // when the launchertzyguide property is true; every other id restores only
                    // light.
                    switch (DataCanbus.sCanbusId) {
                        case 4:
                        case 5:
                        case 8:
                        case 21:
                            applyZoneLevels(ClimateController5.this, state.get(slot3, 10), state.get(slot4, 10), state.get(slot5, 10));
                            applyAirFlow(ClimateController5.this, state.get(slot6, 7), state.get(slot7, 7));
                            applyBacklightLevel(ClimateController5.this, state.get(slot9, 10));
                            applyLightLevel(ClimateController5.this, state.get(slot8, 1));
                            break;
                        case 7:
                            applyWindMode(ClimateController5.this, state.get(slot2, 0));

                            if (SystemProperties.getBoolean("persist.fyt.launchertzyguide", false)) {
                                ToolkitDev.writeMcu(227, 6, 3, 1, 2);
                            } else {
                                applyLightLevel(ClimateController5.this, state.get(slot8, 1));
                            }
                            break;
                        case 10:
                            if (SystemProperties.getBoolean("persist.fyt.launchertzyguide", false)) {
                                ToolkitDev.writeMcu(227, 6, 3, 1, 2);
                            } else {
                                applyLightLevel(ClimateController5.this, state.get(slot8, 1));
                            }
                            break;
                        default:
                            applyLightLevel(ClimateController5.this, state.get(slot8, 1));
                            break;
                    }

                } else {
                    if (DataMain.sAccOn == 0) {
                        ToolkitDev.writeMcu(227, 5, 4, 1);
                    }

                }

            } else {
                ControlHub.CanbusKeys.cancel(pollTask);
                retryCount = 7;
            }
        }
    };
    /**
     * Queued once on init; picks the fifth byte of one fixed write from the canbus id, several ids
     * sharing a byte, and returns without writing for ids that are not listed, such as 2, 8 and 16
     * to 18.
     */
    public Runnable stateSyncTask = new Runnable() {
        @Override
        public void run() {
            switch (DataCanbus.sCanbusId) {
                case 0:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 27:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 133, 0);
                    return;
                case 1:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 1, 0);
                    return;
                case 3:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 2, 0);
                    return;
                case 4:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 3, 0);
                    return;
                case 5:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 4, 0);
                    return;
                case 6:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 129, 0);
                    return;
                case 7:
                case 10:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 5, 0);
                    return;
                case 9:
                case 35:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 130, 0);
                    return;
                case 19:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 131, 0);
                    return;
                case 20:
                case 21:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 132, 0);
                    return;
                case 22:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 15, 0);
                    return;
                case 23:
                case 24:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 16, 0);
                    return;
                case 25:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 17, 0);
                    return;
                case 26:
                case 31:
                case 32:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 19, 0);
                    return;
                case 33:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 0, 0);
                    return;
                case 34:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 20, 0);
                    return;
                case 36:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 135, 0);
                    return;
                case 37:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 136, 0);
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * Static helpers that take the instance explicitly; pollTask uses the apply wrappers, and
     * since each forwards to the matching setter, a restore also publishes and persists the value.
     */
    public static SharedPreferencesHelper getState(ClimateController5 cc) {
        return cc.state;
    }

    public static void applyMode(ClimateController5 cc, int val) {
        cc.setMode(val);
    }

    public static void applyZoneLevels(ClimateController5 cc, int z1, int z2, int z3) {
        cc.setZoneLevels(z1, z2, z3);
    }

    public static void applyAirFlow(ClimateController5 cc, int a, int b) {
        cc.setAirFlowLevels(a, b);
    }

    public static void applyBacklightLevel(ClimateController5 cc, int val) {
        cc.setBacklightLevel(val);
    }

    public static void applyLightLevel(ClimateController5 cc, int val) {
        cc.setLightLevel(val);
    }

    public static void applyWindMode(ClimateController5 cc, int val) {
        cc.setWindMode(val);
    }

    public float angle = 0.0F;
    /**
     * Accessors for the heading state; each setter returns the value it stores, so a call can sit
     * inside an expression.
     */
    public static float getAngle(ClimateController5 o) {
        return o.angle;
    }

    public static float setAngle(ClimateController5 o, float i) {
        o.angle = i;
        return i;
    }
    /**
     * Both start at 255, outside the sector range 0..15, so the first headingTask run always sends
     * a sector.
     */
    public int previousDirection = 255;
    public int direction = 255;
    public static int getDirection(ClimateController5 o) {
        return o.direction;
    }

    public static int setDirection(ClimateController5 o, int i) {
        o.direction = i;
        return i;
    }
    public static int getPreviousDirection(ClimateController5 o) {
        return o.previousDirection;
    }

    public static int setPreviousDirection(ClimateController5 o, int i) {
        o.previousDirection = i;
        return i;
    }
    // Maps the heading angle to one of 16 compass sectors and sends it when it changes
    public Runnable headingTask = new Runnable() {

        @Override
        public void run() {
            // Sectors are 22.5 degrees wide and numbered counter-clockwise from 0 around north: 45
            // falls in 33.75..56.25 and gives 14, 90 gives 12, 270 gives 4.
            angle = DataMain.sGpsAngle;
            if (angle <= 11.25 && angle >= 0.0F
                    || angle >= 348.75 && angle <= 360.0F) {
                direction = 0;
            } else if (angle > 11.25 && angle < 33.75) {
                direction = 15;
            } else if (angle >= 33.75 && angle <= 56.25) {
                direction = 14;
            } else if (angle > 56.25 && angle < 78.75) {
                direction = 13;
            } else if (angle >= 78.75 && angle <= 101.25) {
                direction = 12;
            } else if (angle > 101.25 && angle < 123.75) {
                direction = 11;
            } else if (angle >= 123.75 && angle <= 146.25) {
                direction = 10;
            } else if (angle > 146.25 && angle < 168.75) {
                direction = 9;
            } else if (angle > 168.75 && angle < 191.25) {
                direction = 8;
            } else if (angle > 191.25 && angle < 213.75) {
                direction = 7;
            } else if (angle > 213.75 && angle < 236.25) {
                direction = 6;
            } else if (angle > 236.25 && angle < 258.75) {
                direction = 5;
            } else if (angle > 258.75 && angle < 281.25) {
                direction = 4;
            } else if (angle > 281.25 && angle < 303.75) {
                direction = 3;
            } else if (angle > 303.75 && angle < 326.25) {
                direction = 2;
            } else if (angle > 326.25 && angle < 348.75) {
                direction = 1;
            } else {
                // Negative angles, angles above 360 and NaN fail every test above and land here as
                // sector 0.
                direction = 0;
            }
            // Only a change of sector is written, so heading changes inside one sector send
            // nothing.
            if (direction != previousDirection) {
                ToolkitDev.writeMcu(227, 6, 134, direction, 0);
                previousDirection = direction;
            }
        }
    };
    public Runnable windTask = new Runnable() {

        @Override
        public void run() {
            // Phone states map 0 to 5, 2 to 4, 3 to 3, 4 to 1 and 5 to 2, and any other state
            // sends 0; the fourth byte is 7 above state 4 and 14 otherwise, so state 5 writes 7, 2
            // and state 0 writes 14, 5.
            int phoneState = DataBt.sPhoneState;
            int value = 0;

            switch (phoneState) {
                case 0:
                    value = 5;
                    break;
                case 2:
                    value = 4;
                    break;
                case 3:
                    value = 3;
                    break;
                case 4:
                    value = 1;
                    break;
                case 5:
                    value = 2;
                    break;
            }

            ToolkitDev.writeMcu(227, 6, 9,
                    (phoneState > 4) ? 7 : 14,
                    value);
        }
    };

    public ClimateController5() {
        // The store is named after the runtime class's simple name, so a subclass gets its own
        // preferences.
        state = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    }

    @Override
    public void initVolume() {
        // Ids 4, 5, 8 and 21, the same group whose zone and air-flow settings pollTask restores,
        // get 30; every other id gets 18.
        switch (DataCanbus.sCanbusId) {
            case 4:
            case 5:
            case 8:
            case 21:
                DataSound.sVolDst = 30;
                return;
            default:
                DataSound.sVolDst = 18;
                return;
        }
    }

    @Override
    public void onInit() {
        state.addTick();

        // stateSyncTask, resetTask and timeSyncTask are queued once here; resetTask also re-runs
        // on the radio, app and playback notifications that follow.
        CanbusFactory.addToQueueJ(stateSyncTask);
        EventMain.NE_ACC_ON.addNotify(registerTask, 1);
        CanbusFactory.addToQueueJ(resetTask);
        EventRadio.NE_RADIO_FREQ.addNotify(resetTask, 1);
        EventRadio.NE_RADIO_BAND.addNotify(resetTask, 1);
        EventMain.NE_APP_ID.addNotify(resetTask, 1);
        EventMain.NE_PLAY_TRACK.addNotify(resetTask, 1);
        EventMain.NE_PLAY_TIME.addNotify(resetTask, 1);
        EventBt.NE_PHONE_STATE.addNotify(windTask, 1);
        EventUtil.NE_GPS_ANGLE.addNotify(headingTask, 1);
        CanbusFactory.addToQueueJ(timeSyncTask);
        // Adapter display settings: air, door and radar shown, TPMS hidden, and car type, subtype
        // and year left at 0.
        ModuleConfig settings = this.settings;
        settings.packages = new String[]{"com.valdetra.canbus"};
        int i = 1;
        settings.showAir = i;
        settings.showDoor = i;
        settings.showRadar = i;
        settings.showTpms = 0;
        settings.carType = 0;
        settings.carSubType = 0;
        settings.carYear = 0;
    }

    @Override
    public void cmd(int which, int[] ints, float[] floats, String[] strings) {
        // Cases 0 to 8 ignore a null ints array and read its first one to three entries; cases 1
        // and 4 write their two ints straight to the MCU without storing them, unlike the setter
        // cases.
        switch (which) {
            case 0:
                if (ints != null) {
                    setWindMode(ints[0]);
                }
                break;
            case 1:
                if (ints != null) {
                    ToolkitDev.writeMcu(227, 6, -125, ints[0], ints[1]);
                }
                break;
            case 2:
                if (ints != null) {
                    setZoneLevels(ints[0], ints[1], ints[2]);
                }
                break;
            case 3:
                if (ints != null) {
                    setAirFlowLevels(ints[0], ints[1]);
                }
                break;
            case 4:
                if (ints != null) {
                    ToolkitDev.writeMcu(227, 6, -118, ints[0], ints[1]);
                }
                break;
            case 5:
                if (ints != null) {
                    setBacklightLevel(ints[0]);
                }
                break;
            case 8:
                if (ints != null) {
                    setLightLevel(ints[0]);
                }
                break;
            case 1005:
                // ints[0] is remapped before the write: 9 sends 5, 10 sends 10, other values from
                // 5 up are shifted by one (5 to 6, 8 to 9, 11 to 12), and values below 5 pass
                // unchanged.
                if (ints != null && ints.length > 0) {
                    if (ints[0] == 9) {
                        ToolkitDev.writeMcu(227, 5, -124, 5);
                    } else if (ints[0] == 10) {
                        ToolkitDev.writeMcu(227, 5, -124, 10);
                    } else if (ints[0] >= 5) {
                        ToolkitDev.writeMcu(227, 5, -124, ints[0] + 1);
                    } else {
                        ToolkitDev.writeMcu(227, 5, -124, ints[0]);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void parseFrame(byte[] val, int pos, int len) {
        // The frame type is the byte at pos+1 and the payload starts at pos+2; types 1 and 2 also
        // read the byte at pos to choose a payload form.
        switch (val[pos + 1]) {
            case 64: {
                // Any nonzero payload sets the back-car flag and zero clears it; payloads 1 and 2
                // also publish 1013 as 2 and 1 respectively.
                int data = val[pos + 2] & 255;
                if (data != 0) {
                    CanbusFactory.setArmBackCar(1);
                } else if (data == 0) {
                    CanbusFactory.setArmBackCar(0);
                }
                if (val[pos + 2] == 1) {
                    CanbusFactory.sendParam(1013, 2);
                } else if (val[pos + 2] == 2) {
                    CanbusFactory.sendParam(1013, 1);
                }
                sourceCode = val[pos + 2] & 255;
                break;
            }
            case 66: {
                int data = val[pos + 2] & 255;
                if (data != 0) {
                    CanbusFactory.setArmBackCar(1);
                } else if (data == 0) {
                    CanbusFactory.setArmBackCar(0);
                }
                break;
            }
            case 82:
                // Sub-codes 1 and 16 to 20 each publish byte pos+3 unsigned to their own
                // parameter, 103 and 106 to 110; other sub-codes are dropped.
                switch (val[pos + 2]) {
                    case 1:
                        CanbusFactory.sendParam(103, val[pos + 3] & 255);
                        break;
                    case 16:
                        CanbusFactory.sendParam(106, val[pos + 3] & 255);
                        break;
                    case 17:
                        CanbusFactory.sendParam(107, val[pos + 3] & 255);
                        break;
                    case 18:
                        CanbusFactory.sendParam(108, val[pos + 3] & 255);
                        break;
                    case 19:
                        CanbusFactory.sendParam(109, val[pos + 3] & 255);
                        break;
                    case 20:
                        CanbusFactory.sendParam(110, val[pos + 3] & 255);
                        break;
                    default:
                        break;
                }
                break;
            case 96:
                // The payload byte is used signed, so 0 publishes 1 and 0xFF publishes 0;
                // parameter 113 gets the next byte unsigned.
                CanbusFactory.sendParam(104, val[pos + 2] + 1);
                CanbusFactory.sendParam(113, val[pos + 3] & 255);
                break;
            case 125:
                switch (val[pos + 2] & 255) {
                    case 1:
                        // Bits 3 and 4 of byte pos+3 are passed on, and the leftrightlighttype
                        // property picks which ControlHub routine receives them.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            ControlHub.CommandPackets.updateLightTimers(val[pos + 3] >> 3 & 1, val[pos + 3] >> 4 & 1, 0);
                        } else {
                            ControlHub.CommandPackets.applyLightStates(val[pos + 3] >> 3 & 1, val[pos + 3] >> 4 & 1, 0);
                        }
                        break;
                    case 3: {
                        // Little-endian 16-bit value divided by 100 with integer division: bytes
                        // 0x10, 0x27 give 10000 and publish 100, while 0x63, 0x00 give 99 and
                        // publish 0; the same value reaches callbacks under 1049 with a leading 1.
                        int value = ((val[pos + 3] & 255) | ((val[pos + 4] << 8) & 65280)) / 100;
                        CanbusFactory.sendParam(1031, value);
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1, value}, null, null);
                        break;
                    }
                    case 5: {
                        int doors = val[pos + 3] & 255;
                        // Bits 7 to 2 of one byte; with the driver on the right, bits 7 and 6 swap
                        // between parameters 1 and 2, while bits 5 to 2 always go to 4, 3, 5 and
                        // 0.
                        if (DataCanbus.sDriverOnRight == 0) {
                            CanbusFactory.sendParam(2, (doors >> 7) & 1);
                            CanbusFactory.sendParam(1, (doors >> 6) & 1);
                        } else {
                            CanbusFactory.sendParam(2, (doors >> 6) & 1);
                            CanbusFactory.sendParam(1, (doors >> 7) & 1);
                        }
                        CanbusFactory.sendParam(4, (doors >> 5) & 1);
                        CanbusFactory.sendParam(3, (doors >> 4) & 1);
                        CanbusFactory.sendParam(5, (doors >> 3) & 1);
                        CanbusFactory.sendParam(0, (doors >> 2) & 1);
                        break;
                    }
                    case 8:
                        HandlerCanbus.HandguijNew(val[pos + 3], val[pos + 4], true, 540);
                        break;
                    case 9:
                        // Byte pos+4 unsigned times 10 plus 600, so 25 gives 850; byte pos+3 is
                        // not read here.
                        HandlerMain.tempOut(((val[pos + 4] & 255) * 10) + 600);
                        break;
                    case 10: {
                        int[] values = new int[1];
                        // Same little-endian assembly as sub-code 3 but unscaled, and sent as a
                        // one-element array.
                        values[0] = (val[pos + 3] & 255) | ((val[pos + 4] << 8) & 65280);
                        CanbusFactory.sendParamArray(1032, values);
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 127:
                // The name is built from the len-2 bytes after the type byte with the platform
                // default charset; a len below 2 or a range past the array end throws an index
                // exception.
                CanbusFactory.setDisplayName(new String(val, pos + 2, len - 2));
                break;
            case 1: {
                // Bit 7 is the sign, bits 0..6 the degrees
                if (val[pos] >= 6) {
                    if ((val[pos + 2] & 255) != 255) {
                        int negative = val[pos + 2] & 128;
                        int degrees = val[pos + 2] & 127;
                        // Default path: 20 gives 1200 and a negative 5 gives 950; with the
                        // temperature property at 1 the value is degrees*9/5 added to or taken
                        // from 1320, rounded down to a multiple of 10 and given bit 28, so 20
                        // gives 1356, sent as 1350.
                        HandlerMain.tempOut(SystemProperties.getInt("persist.fyt.temperature", 0) == 1
                                ? (negative != 0 ? 1320 - degrees * 9 / 5 : degrees * 9 / 5 + 1320) / 10 * 10 | 0x10000000
                                : negative != 0 ? 1000 - degrees * 10 : degrees * 10 + 1000);
                        break;
                    }
                    if ((val[pos + 3] & 255) != 255) {
                        HandlerMain.tempOut((val[pos + 3] & 255) * 10 + 1000 | 0x10000000);
                        break;
                    }
                    HandlerMain.tempOut(0);
                    break;
                }
                // Frames whose byte at pos is below 6 skip the 0xFF check and always decode pos+2.
                int negative = val[pos + 2] & 128;
                int degrees = val[pos + 2] & 127;
                HandlerMain.tempOut(SystemProperties.getInt("persist.fyt.temperature", 0) == 1
                        ? (negative != 0 ? 1320 - degrees * 9 / 5 : degrees * 9 / 5 + 1320) / 10 * 10 | 0x10000000
                        : negative != 0 ? 1000 - degrees * 10 : degrees * 10 + 1000);
                break;
            }
            case 2:
                if (DataCanbus.isAnalysisByServer()) {
                    // Key frames are handled only when isAnalysisByServer is true; the linear
                    // search leaves i equal to codeTable.length when the code is not in the table,
                    // and every lookup below checks that bound.
                    int code = val[pos + 2] & 255;
                    this.lastCode = code;
                    int i = 0;
                    while (i < codeTable.length && code != this.codeTable[i][0]) {
                        i++;
                    }
                    if (i < codeTable.length && code != 0) {
                        this.tableIndex = i;
                    }
                    // Form 5: a nonzero code sends its mapped key with state 0 and a zero code
                    // sends the remembered key with state 1, so code 17 then 0 sends key 2 state
                    // 0, then key 2 state 1; an unknown code sends nothing and leaves tableIndex
                    // as it was.
                    if (val[pos] == 5) {
                        if (code != 0) {
                            if (i < this.codeTable.length) {
                                ControlHub.CanbusKeys.sendKey(this.codeTable[i][1], 0);
                            }
                        } else {
                            if (tableIndex < codeTable.length && this.tableIndex != 255) {
                                ControlHub.CanbusKeys.sendKey(this.codeTable[this.tableIndex][1], 1);
                            }
                            this.tableIndex = 255;
                        }
                    } else if (val[pos] == 6) {
                        // Form 6: byte pos+3 is a count or a state; for codes 25/132, 26/133, 38
                        // and 39 the fixed keys 7, 8, 31 and 30 are sent count times with state 0
                        // and once with state 1, so count 3 on code 25 sends key 7 three times
                        // then once more, and a count of 0 still sends the single state-1 event.
                        int value = val[pos + 3] & 255;
                        int count;

                        if (lastCode == 25 || lastCode == 132) {
                            count = 0;
                            while (count < value) {
                                ControlHub.CanbusKeys.sendKey(7, 0);
                                count++;
                            }
                            ControlHub.CanbusKeys.sendKey(7, 1);
                        } else if (lastCode == 26 || lastCode == 133) {
                            count = 0;
                            while (count < value) {
                                ControlHub.CanbusKeys.sendKey(8, 0);
                                count++;
                            }
                            ControlHub.CanbusKeys.sendKey(8, 1);
                        } else if (lastCode == 36) {
                            // Code 36 reacts only to value 1, sending key 5 with state 0 and then
                            // 1, or key 55 when the canbus id is 31.
                            if (value == 1) {
                                if (DataCanbus.sCanbusId != 31) {
                                    ControlHub.CanbusKeys.sendKey(5, 0);
                                    ControlHub.CanbusKeys.sendKey(5, 1);
                                } else {
                                    ControlHub.CanbusKeys.sendKey(55, 0);
                                    ControlHub.CanbusKeys.sendKey(55, 1);
                                }
                            }
                        } else if (lastCode == 38) {
                            count = 0;
                            while (count < value) {
                                ControlHub.CanbusKeys.sendKey(31, 0);
                                count++;
                            }
                            ControlHub.CanbusKeys.sendKey(31, 1);
                        } else if (lastCode == 39) {
                            count = 0;
                            while (count < value) {
                                ControlHub.CanbusKeys.sendKey(30, 0);
                                count++;
                            }
                            ControlHub.CanbusKeys.sendKey(30, 1);
                        } else if (value == 1) {
                            if (i < this.codeTable.length) {
                                ControlHub.CanbusKeys.sendKey(this.codeTable[i][1], 0);
                            }
                        } else if (value == 0) {
                            if (tableIndex < codeTable.length && this.tableIndex != 255) {
                                ControlHub.CanbusKeys.sendKey(this.codeTable[this.tableIndex][1], 1);
                            }
                            tableIndex = 255;
                        }
                    }
                }
                break;
            case 3: {
                // Temperatures take 7 bits of bytes pos+2 and pos+3, with fan and flag bytes after
                // them; the reversetemp property swaps left and right.
                int leftTemp = val[pos + 2] & 127;
                int rightTemp = val[pos + 3] & 127;
                int fan = val[pos + 4] & 255;
                int flags = val[pos + 5] & 255;
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = val[pos + 3] & 127;
                    rightTemp = val[pos + 2] & 127;
                }
                // Parameter 37 is 1 when the left value lies in 50..100; the special values map 0
                // and 39 to -2, 30 and 40 to -3 and 127 to -1, while others such as 36 pass
                // through unchanged.
                CanbusFactory.sendParam(37, leftTemp >= 50 && leftTemp <= 100 ? 1 : 0);
                if (leftTemp == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (leftTemp == 30) {
                    CanbusFactory.sendParam(27, -3);
                } else if (leftTemp == 127) {
                    CanbusFactory.sendParam(27, -1);
                } else if (leftTemp == 39) {
                    CanbusFactory.sendParam(27, -2);
                } else if (leftTemp == 40) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, leftTemp);
                }
                if (rightTemp == 0) {
                    CanbusFactory.sendParam(28, -2);
                } else if (rightTemp == 30) {
                    CanbusFactory.sendParam(28, -3);
                } else if (rightTemp == 127) {
                    CanbusFactory.sendParam(28, -1);
                } else if (rightTemp == 39) {
                    CanbusFactory.sendParam(28, -2);
                } else if (rightTemp == 40) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, rightTemp);
                }
                // Flag bits 7 down to 0 go to parameters 12, 65, 16, 20, 19, 13, 62 and 11;
                // parameter 18 instead takes bit 0 of byte pos+8, so this frame type reads seven
                // payload bytes.
                CanbusFactory.sendParam(21, fan & 255);
                CanbusFactory.sendParam(12, (flags >> 7 & 1) == 1 ? 1 : 0);
                CanbusFactory.sendParam(65, flags >> 6 & 1);
                CanbusFactory.sendParam(16, flags >> 5 & 1);
                CanbusFactory.sendParam(20, flags >> 4 & 1);
                CanbusFactory.sendParam(19, flags >> 3 & 1);
                CanbusFactory.sendParam(18, val[pos + 8] >> 0 & 1);
                CanbusFactory.sendParam(13, flags >> 2 & 1);
                CanbusFactory.sendParam(62, flags >> 1 & 1);
                CanbusFactory.sendParam(11, flags >> 0 & 1);
                break;
            }
            case 4:
                if (DataCanbus.isAnalysisByServer()) {
                    // Each sensor takes a two-bit field: bits 7-6 for the left corner, bits 3-2
                    // shared by both middle sensors, bits 1-0 for the right corner, with pos+2
                    // feeding the front row and pos+3 the rear; bits 5-4 are not read, and the
                    // second argument is 1 for corners and 2 for middles.
                    int value = val[pos + 2];
                    int value2 = val[pos + 3];
                    HandlerMain.radarRl(TypeRzcData.CarGetRadarDistance((value2 & 192) >> 6, 1));
                    HandlerMain.radarRml(TypeRzcData.CarGetRadarDistance((value2 & 12) >> 2, 2));
                    HandlerMain.radarRmr(TypeRzcData.CarGetRadarDistance((value2 & 12) >> 2, 2));
                    HandlerMain.radarRr(TypeRzcData.CarGetRadarDistance(value2 & 3, 1));
                    HandlerMain.radarFl(TypeRzcData.CarGetRadarDistance((value & 192) >> 6, 1));
                    HandlerMain.radarFml(TypeRzcData.CarGetRadarDistance((value & 12) >> 2, 2));
                    HandlerMain.radarFmr(TypeRzcData.CarGetRadarDistance((value & 12) >> 2, 2));
                    HandlerMain.radarFr(TypeRzcData.CarGetRadarDistance(value & 3, 1));
                }
                break;
            case 5: {
                byte b = val[pos + 2];
                // Bits 0 and 1 swap between parameters 1 and 2 when the driver is on the right;
                // bits 2, 3, 4 and 5 always go to parameters 3, 4, 5 and 0.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusFactory.sendParam(1, (b >> 0) & 1);
                    CanbusFactory.sendParam(2, (b >> 1) & 1);
                } else {
                    CanbusFactory.sendParam(1, (b >> 1) & 1);
                    CanbusFactory.sendParam(2, (b >> 0) & 1);
                }

                CanbusFactory.sendParam(4, (b >> 3) & 1);
                CanbusFactory.sendParam(3, (b >> 2) & 1);
                CanbusFactory.sendParam(5, (b >> 4) & 1);
                CanbusFactory.sendParam(0, (b >> 5) & 1);
                break;
            }
            case 6:
                // Publishes byte pos+2 unsigned as parameter 80.
                CanbusFactory.sendParam(80, val[pos + 2] & 255);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRelease() {
        state.removeTick();
        EventBt.NE_PHONE_STATE.removeNotify(windTask);
        CanbusFactory.removeFromQueueJ(this.stateSyncTask);
        EventUtil.NE_GPS_ANGLE.removeNotify(headingTask);
        EventMain.NE_ACC_ON.removeNotify(this.registerTask);
        // Cancelling pollTask as well as unhooking registerTask stops a restore burst that is
        // still running at release.
        ControlHub.CanbusKeys.cancel(this.pollTask);
        CanbusFactory.removeFromQueueJ(resetTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(resetTask);
        EventRadio.NE_RADIO_BAND.removeNotify(resetTask);
        EventMain.NE_APP_ID.removeNotify(resetTask);
        EventMain.NE_PLAY_TRACK.removeNotify(resetTask);
        EventMain.NE_PLAY_TIME.removeNotify(resetTask);
        CanbusFactory.removeFromQueueJ(timeSyncTask);
    }

    /**
     * Both values go to the MCU in one write, then each is published and persisted; putDelay runs
     * only when the stored value, default 7, differs, so repeated identical calls leave the
     * preferences untouched.
     */
    public final void setAirFlowLevels(int a, int b) {
        airFlowLevelA = a;
        airFlowLevelB = b;
        ToolkitDev.writeMcu(227, 6, 7, airFlowLevelA, airFlowLevelB);
        CanbusFactory.sendParam(102, airFlowLevelB);
        if (state.get(slot7, 7) != airFlowLevelB) {
            state.putDelay(slot7, airFlowLevelB);
        }
        CanbusFactory.sendParam(101, airFlowLevelA);
        if (state.get(slot6, 7) != airFlowLevelA) {
            state.putDelay(slot6, airFlowLevelA);
        }
    }

    /**
     * Same pattern for three zones with stored defaults of 10; parameters 98, 99 and 100 follow
     * zone order.
     */
    public final void setZoneLevels(int z1, int z2, int z3) {
        zoneOneLevel = z1;
        zoneTwoLevel = z2;
        zoneThreeLevel = z3;
        ToolkitDev.writeMcu(227, 7, 8, zoneOneLevel, zoneTwoLevel, zoneThreeLevel);
        CanbusFactory.sendParam(98, zoneOneLevel);
        if (state.get(slot3, 10) != zoneOneLevel) {
            state.putDelay(slot3, zoneOneLevel);
        }

        CanbusFactory.sendParam(99, zoneTwoLevel);
        if (state.get(slot4, 10) != zoneTwoLevel) {
            state.putDelay(slot4, zoneTwoLevel);
        }
        CanbusFactory.sendParam(100, zoneThreeLevel);
        if (state.get(slot5, 10) != zoneThreeLevel) {
            state.putDelay(slot5, zoneThreeLevel);
        }
    }

    /**
     * Backlight uses slot 9 with default 10 and is published as parameter 112.
     */
    public final void setBacklightLevel(int a) {
        backlightLevel = a;
        ToolkitDev.writeMcu(227, 5, 5, backlightLevel);
        CanbusFactory.sendParam(112, backlightLevel);
        if (state.get(slot9, 10) != backlightLevel) {
            state.putDelay(slot9, backlightLevel);
        }
    }

    /**
     * When the launchertzyguide property is true, pollTask sends this same write with value 2
     * instead of calling here, so that path neither publishes 111 nor persists.
     */
    public final void setLightLevel(int a) {
        lightLevel = a;
        ToolkitDev.writeMcu(227, 6, 3, 1, lightLevel);
        CanbusFactory.sendParam(111, lightLevel);
        if (state.get(slot8, 1) != lightLevel) {
            state.putDelay(slot8, lightLevel);
        }
    }

    /**
     * Unlike the other setters this writes nothing to the MCU; it only publishes parameter 105 and
     * persists slot 2.
     */
    public final void setWindMode(int a) {
        windMode = a;
        CanbusFactory.sendParam(105, windMode);
        if (state.get(slot2, 0) != windMode) {
            state.putDelay(slot2, windMode);
        }
    }

    /**
     * Also writes nothing to the MCU; it publishes parameter 559 and persists slot 1, which
     * pollTask restores for every canbus id.
     */
    public final void setMode(int a) {
        modeSetting = a;
        CanbusFactory.sendParam(559, modeSetting);
        if (state.get(slot1, 0) != modeSetting) {
            state.putDelay(slot1, modeSetting);
        }
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only indexes 0..113 are answered, so DataCanbus.DATA must hold at least 114
        // entries. Other indexes are ignored without a reply.
        if (updateCode >= 0 && updateCode < 114) {
            ModuleCallbackList.update(callback, updateCode, DataCanbus.DATA[updateCode]);
        }

    }

    @Override
    public ModuleObject get(int which, int[] ints, float[] floats, String[] strings) {
        return null;
    }
}
