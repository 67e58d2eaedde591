/*
 * Bridges a vehicle bus link and the head unit. parseFrame decodes each incoming frame by its
 * first byte into parameter updates, key events, radar levels, camera changes and reverse state.
 * cmd and onSwitchCommand turn requests from the UI into MCU writes through ToolkitDev.writeMcu.
 * onInit registers the periodic and event-driven Runnables and sets up the settings for the
 * current CanBusState.lockState, including a navigation broadcast receiver on lockState 10;
 * onRelease undoes each of those registrations. Navigation fields written by the receiver,
 * together with the GPS heading reduced to eight sectors, are sent to the MCU by sendNaviInfo and
 * carStateTask.
 */
package app.canbus;

import module.canbus.analysis.Type1Xp1Data;

import module.canbus.DataCanbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.EventUtil;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.DataApp;
import app.ObjApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.log.LogType;

public class AirNaviCanbus extends BaseModule {
    /**
     * Static, so every instance shares it. applyMode writes it and parseFrame frame 36 reads it:
     * the spoken prompt is played only while it is 1.
     */
    public static int ctrlMode = 1;
    /**
     * Indexed by iconId in sendNaviInfo. Index 0 is never read because iconId must be positive,
     * and iconId values at or beyond the length are dropped. For example, iconId 6 sends 8.
     */
    public static int[] iconTable = {1, 1, 2, 3, 4, 5, 8, 9, 6, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 1};
    public final int channelId = 1;

    /**
     * Countdown for timeoutTask, reset to 5. A frame with first byte 48 forces it to 0 so the next
     * run stops.
     */
    public byte ticks = 5;
    public int lastType = 0;
    public int lastCode = 0;
    /**
     * Index into codeTable of the key currently held; 255 means no key is held.
     */
    public int selectedIndex = 255;
    /**
     * Last state received for key code 49, kept so that only changes of that state take effect.
     */
    public int lastMode = 0;
    /**
     * Becomes true once a frame 125 with subcommand 8 supplies the wheel angle; from then on,
     * frame 41 angles are ignored.
     */
    public boolean extWheelAngle = false;
    /**
     * Starting at -1 makes the first timeTask run always differ from the current time and write
     * it.
     */
    public int lastHour = -1;
    public int lastMinute = -1;
    /**
     * Starting at 255, which angleToDirection never returns, makes the first heading always count
     * as a change.
     */
    public int lastDirection = 255;
    public int direction = 255;
    public NaviReceiver naviReceiver;
    /**
     * Pairs of {bus key code, key code passed to CanbusKeys.sendKey}. Codes of 128 and above come
     * from frame 33, which sets bit 7. The lookup stops at the first match, so only the first row
     * of a code is used. For example, frame 32 with code 7 matches index 5 and sends key 2.
     */
    public int[][] codeTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 3}, new int[]{4, 4}, new int[]{6, 12}, new int[]{7, 2}, new int[]{8, 13}, new int[]{9, 18}, new int[]{10, 26}, new int[]{11, 18}, new int[]{12, 26}, new int[]{33, 21}, new int[]{34, 54}, new int[]{35, 1}, new int[]{36, 5}, new int[]{37, 0}, new int[]{38, 55}, new int[]{129, 5}, new int[]{130, 1}, new int[]{131, 54}, new int[]{132, 1}, new int[]{133, 6}, new int[]{134, 58}, new int[]{135, 29}, new int[]{136, 8}, new int[]{137, 7}, new int[]{138, 40}, new int[]{139, 41}, new int[]{140, 42}, new int[]{141, 43}, new int[]{142, 40}, new int[]{143, 41}, new int[]{144, 42}, new int[]{145, 43}, new int[]{146, 44}, new int[]{147, 3}, new int[]{148, 4}, new int[]{149, 0}, new int[]{150, 7}, new int[]{151, 8}, new int[]{152, 13}};
    /**
     * Slot 1 stores ctrlMode, with 1 as the default when nothing is saved.
     */
    public SharedPreferencesHelper prefs = new SharedPreferencesHelper(getClass().getSimpleName(), 32);

    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Pre-decrement: starting from 5, the body runs with ticks at 4, 3, 2 and 1, then the
            // task cancels itself when ticks reaches 0.
            if (--ticks > 0) {
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                AirNaviCanbus.this.requestStatus();
                if (DataMain.sAccOn == 1) {
                    // Re-applies the saved control mode so the bus side gets it again after ACC
                    // on.
                    AirNaviCanbus.this.applyMode(AirNaviCanbus.this.prefs.get(1, 1));
                    // Only lockState 10 also pushes the current heading sector, with the
                    // navigation state field sent as 0.
                    if (CanBusState.lockState == 10) {
                        AirNaviCanbus.this.direction = AirNaviCanbus.this.angleToDirection(DataMain.sGpsAngle);
                        ToolkitDev.writeMcu(227, -55, 6, 0, AirNaviCanbus.this.direction, 0, 0, 0, 0);
                    }
                }
                return;
            }
            // Cancels this task and restores the countdown so the next ACC on starts from 5 again.
            CanbusKeys.cancel(this);
            ticks = 5;
        }
    };

    /**
     * Receives navigation broadcasts. KEY_TYPE 10019 carries guidance state changes and 10001
     * carries route data. Values are cached in the outer fields, and sendNaviInfo runs only when a
     * field that sets the refresh flag has changed.
     */
    public class NaviReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle data = intent.getExtras();
            // Ignores other actions and intents without extras.
            if ("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action) && data != null) {
                try {
                    // Set by any change that the MCU must see; checked once at the end so a single
                    // broadcast causes at most one write.
                    int refreshRequiredFlag = 0;
                    if (data.getInt("KEY_TYPE") == 10019) {
                        // All three groups set navState to 1; only states 8 and 10 mark navigation
                        // as active. Any other state leaves the fields unchanged and does not
                        // trigger a refresh.
                        switch (data.getInt("EXTRA_STATE")) {
                            case 2:
                            case 39:
                                AirNaviCanbus.this.navState = 1;
                                AirNaviCanbus.this.navActive = 0;
                                refreshRequiredFlag = 1;
                                break;
                            case 8:
                            case 10:
                                AirNaviCanbus.this.navState = 1;
                                AirNaviCanbus.this.navActive = 1;
                                refreshRequiredFlag = 1;
                                break;
                            case 9:
                            case 11:
                            case 12:
                                AirNaviCanbus.this.navState = 1;
                                AirNaviCanbus.this.navActive = 0;
                                refreshRequiredFlag = 1;
                                break;
                        }
                    }
                    if (data.getInt("KEY_TYPE") == 10001) {
                        // The road name is only cached here; it does not set the refresh flag.
                        if (!AirNaviCanbus.this.roadName.equals(data.getString("CUR_ROAD_NAME")) && data.getString("CUR_ROAD_NAME") != null) {
                            AirNaviCanbus.this.roadName = data.getString("CUR_ROAD_NAME");
                        }
                        // A change in segment distance alone only updates the cache. The new value
                        // goes out with the next refresh caused by another field.
                        if (AirNaviCanbus.this.segRemainDis != data.getInt("SEG_REMAIN_DIS")) {
                            AirNaviCanbus.this.segRemainDis = data.getInt("SEG_REMAIN_DIS");
                        }
                        if (AirNaviCanbus.this.routeRemainDis != data.getInt("ROUTE_REMAIN_DIS")) {
                            AirNaviCanbus.this.routeRemainDis = data.getInt("ROUTE_REMAIN_DIS");
                            // Guards the division. Example: total 1000 and remaining 250 give
                            // ((1000-250)*100)/1000 = 75.
                            if (data.getInt("ROUTE_ALL_DIS") != 0) {
                                AirNaviCanbus.this.routeProgress = ((data.getInt("ROUTE_ALL_DIS") - data.getInt("ROUTE_REMAIN_DIS")) * 100) / data.getInt("ROUTE_ALL_DIS");
                            }
                            refreshRequiredFlag = 1;
                        }
                        if (AirNaviCanbus.this.carDirection != data.getInt("CAR_DIRECTION")) {
                            AirNaviCanbus.this.carDirection = data.getInt("CAR_DIRECTION");
                            refreshRequiredFlag = 1;
                        }
                        if (AirNaviCanbus.this.routeAllTime != data.getInt("ROUTE_ALL_TIME")) {
                            AirNaviCanbus.this.routeAllTime = data.getInt("ROUTE_ALL_TIME");
                            refreshRequiredFlag = 1;
                        }
                        if (AirNaviCanbus.this.iconId != data.getInt("ICON") && data.getInt("KEY_TYPE") == 10001) {
                            AirNaviCanbus.this.iconId = data.getInt("ICON");
                            refreshRequiredFlag = 1;
                        }
                    }
                    if (refreshRequiredFlag == 1) {
                        AirNaviCanbus.this.sendNaviInfo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public Runnable camera2Task = new Runnable() {
        @Override
        public void run() {
            // Writes only while the camera app is on top, reversing is active, or the system
            // property forces it. Otherwise this run does nothing.
            if (JumpPage.isAppTop("com.valdetra.fourcamera2") || DataMain.sHostBackcar == 1 || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false))
                ToolkitDev.writeMcu(227, 144, 2, 41, 0);
        }
    };

    public int routeRemainDis = 0;
    public int segRemainDis = 0;
    public int carDirection = 0;
    public String roadName = "";
    public String nextRoadName = "";
    public int routeAllTime = 0;
    public int routeProgress = 0;
    public int iconId = 0;
    public int navActive = 0;
    public int navState = 0;

    /**
     * Notified on GPS angle changes while lockState is 10. Writes only when the sector changes and
     * no navigation state is set; otherwise the heading goes out through sendNaviInfo.
     */
    public Runnable carStateTask = new Runnable() {
        @Override
        public void run() {
            AirNaviCanbus.this.direction = AirNaviCanbus.this.angleToDirection(DataMain.sGpsAngle);
            if (AirNaviCanbus.this.direction != AirNaviCanbus.this.lastDirection) {
                if (AirNaviCanbus.this.navState == 0) {
                    ToolkitDev.writeMcu(227, -55, 6, AirNaviCanbus.this.navState, AirNaviCanbus.this.direction, 0, 0, 0, 0);
                }
                // Updated even when nothing was written, so a later return to navState 0 does not
                // resend an unchanged sector.
                AirNaviCanbus.this.lastDirection = AirNaviCanbus.this.direction;
            }
        }
    };

    /**
     * Runs on ACC on. It starts the status retry sequence with a fresh countdown and clears any
     * navigation state left from before.
     */
    public Runnable idleTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.post(AirNaviCanbus.this.timeoutTask);
            ticks = 5;
            navState = 0;
        }
    };

    /**
     * Runs on language changes and resends the cached time so that the format index follows the
     * new language.
     */
    public Runnable modeTask = new Runnable() {
        @Override
        public void run() {
            AirNaviCanbus.this.sendTimeReport(DataMain.sLanguage);
        }
    };

    public Runnable timeTask = new Runnable() {
        @Override
        public void run() {
            // Uses the device's current timezone, so the MCU gets local wall-clock time.
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            byte hour = (byte) t.hour;
            byte min = (byte) t.minute;
            // Writes only when the minute or hour changed, so repeated queue runs within one
            // minute send nothing.
            if (AirNaviCanbus.this.lastMinute != min || AirNaviCanbus.this.lastHour != hour) {
                AirNaviCanbus.this.lastMinute = min;
                AirNaviCanbus.this.lastHour = hour;
                ToolkitDev.writeMcu(227, -126, 3, hour, min, (byte) AirNaviCanbus.this.timeFormatIndex());
            }
        }
    };

    @Override
    public void onSwitchCommand(int[] ints) {
        if (ints != null && ints.length >= 2) {
            int codeCmd = ints[0];
            ObjApp.getMsgView().log(LogType.CANBUS, "Air codeCmd = " + ints[0] + "      value = " + ints[1]);
            switch (codeCmd) {
                case 33:
                    if (ints[1] == 0) {
                        // Slot 21 holds the fan level from frames 16 and 40. A value of 0 sends
                        // subcode 32 off only while the fan is non-zero, and any other value sends
                        // it on only while the fan is 0.
                        if (!(CanBusState.slotValues[21] == 0 || !isSupportedCar()))
                            ToolkitDev.writeMcu(227, -54, 2, 32, 0);
                        break;
                    } else if (CanBusState.slotValues[21] == 0 && isSupportedCar()) {
                        ToolkitDev.writeMcu(227, -54, 2, 32, 1);
                        break;
                    }
                    break;
                case 34:
                    if (ints[1] == 0) {
                        // Slot 11 is compared against the request, so subcode 34 is sent only as a
                        // real toggle.
                        if (CanBusState.slotValues[11] == 1 && isSupportedCar())
                            ToolkitDev.writeMcu(227, -54, 2, 34, 0);
                    } else if (CanBusState.slotValues[11] == 0 && isSupportedCar()) {
                        ToolkitDev.writeMcu(227, -54, 2, 34, 1);
                    }
                    break;
                case 36:
                    if (ints[1] == 0) {
                        // Code 36 maps to subcode 33 and is gated on slot 65.
                        if (isSupportedCar() && CanBusState.slotValues[65] == 1)
                            ToolkitDev.writeMcu(227, -54, 2, 33, 0);
                        break;
                    }
                    if (isSupportedCar() && CanBusState.slotValues[65] == 0) {
                        ToolkitDev.writeMcu(227, -54, 2, 33, 1);
                        break;
                    }
                    break;
                case 38:
                    // Code 38 maps to subcode 40 and is gated on slot 12. Values other than 0 and
                    // 1 send nothing.
                    if (ints[1] == 1) {
                        if (CanBusState.slotValues[12] == 0 && isSupportedCar())
                            ToolkitDev.writeMcu(227, -54, 2, 40, 1);
                    } else if (ints[1] == 0 && CanBusState.slotValues[12] == 1 && isSupportedCar()) {
                        ToolkitDev.writeMcu(227, -54, 2, 40, 0);
                        break;
                    }
                    break;
                case 39:
                    // Values -1 and -2 send subcode 35 with 1 and 0. No slot is checked, so every
                    // request is written.
                    if (ints[1] == -1) {
                        if (isSupportedCar())
                            ToolkitDev.writeMcu(227, -54, 2, 35, 1);
                    } else if (ints[1] == -2 && isSupportedCar()) {
                        ToolkitDev.writeMcu(227, -54, 2, 35, 0);
                        break;
                    }
                    break;
                case 41:
                case 42:
                    if (ints[1] == 0) {
                        if (isSupportedCar())
                            ToolkitDev.writeMcu(227, -54, 2, 41, 1);
                    } else if (isSupportedCar()) {
                        ToolkitDev.writeMcu(227, -54, 2, 41, 1);
                        break;
                    }
                    break;
                case 59:
                    // Values 1, 2, 3 and 5 select subcodes 38, 36, 37 and 39, each sent with 1.
                    // Any other value, including 4, sends nothing, and no car check applies.
                    if (ints[1] == 1) {
                        ToolkitDev.writeMcu(227, -54, 2, 38, 1);
                    } else if (ints[1] == 2) {
                        ToolkitDev.writeMcu(227, -54, 2, 36, 1);
                    } else if (ints[1] == 3) {
                        ToolkitDev.writeMcu(227, -54, 2, 37, 1);
                    } else if (ints[1] == 5) {
                        ToolkitDev.writeMcu(227, -54, 2, 39, 1);
                        break;
                    }
                    break;
                case 68:
                    // Consecutive values pair up on one subcode: odd values send 0 and even values
                    // send 1. For example, 3 sends subcode 13 with 0 and 4 sends it with 1. The
                    // pairs 9/10 and 11/12 use subcodes 11 and 16.
                    if (ints[1] == 1) {
                        ToolkitDev.writeMcu(227, -54, 2, 12, 0);
                    } else if (ints[1] == 2) {
                        ToolkitDev.writeMcu(227, -54, 2, 12, 1);
                    } else if (ints[1] == 3) {
                        ToolkitDev.writeMcu(227, -54, 2, 13, 0);
                    } else if (ints[1] == 4) {
                        ToolkitDev.writeMcu(227, -54, 2, 13, 1);
                    } else if (ints[1] == 5) {
                        ToolkitDev.writeMcu(227, -54, 2, 14, 0);
                    } else if (ints[1] == 6) {
                        ToolkitDev.writeMcu(227, -54, 2, 14, 1);
                    } else if (ints[1] == 7) {
                        ToolkitDev.writeMcu(227, -54, 2, 15, 0);
                    } else if (ints[1] == 8) {
                        ToolkitDev.writeMcu(227, -54, 2, 15, 1);
                    } else if (ints[1] == 9) {
                        ToolkitDev.writeMcu(227, -54, 2, 11, 0);
                    } else if (ints[1] == 10) {
                        ToolkitDev.writeMcu(227, -54, 2, 11, 1);
                    } else if (ints[1] == 11) {
                        ToolkitDev.writeMcu(227, -54, 2, 16, 0);
                    } else if (ints[1] == 12) {
                        ToolkitDev.writeMcu(227, -54, 2, 16, 1);
                        break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onInit() {
        prefs.addTick();
        // The ACC-on and language notifications, the two queues and the GPS listener registered
        // here are all removed again in onRelease.
        EventMain.NE_ACC_ON.addNotify(idleTask, 1);
        CanbusFactory.addToQueueJ(timeTask);
        EventMain.NE_LANGUAGE.addNotify(modeTask, 1);
        CanbusFactory.addToQueueH(camera2Task);
        // Resets every setting first, so a lockState missing from the switch keeps no package
        // names and all modes off.
        this.settings.packageNames = null;
        this.settings.enabled = 1;
        this.settings.extendedMode = 0;
        this.settings.secondaryMode = 0;
        this.settings.optionalMode = 0;
        this.settings.naviSupport = 0;
        // Groups vehicle variants: 0, 4 and 7 get only the package name; 2, 3, 5, 6 and 11 add
        // extended mode; 9 also marks navigation support; 10 also starts heading and navigation
        // handling.
        switch (CanBusState.lockState) {
            case 0:
            case 4:
            case 7:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                break;
            case 2:
            case 3:
            case 5:
            case 6:
            case 11:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.extendedMode = 1;
                break;
            case 9:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.extendedMode = 1;
                this.settings.naviSupport = 1;
                break;
            case 10:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.extendedMode = 1;
                // Only lockState 10 subscribes to GPS angle changes and registers the receiver,
                // which is why onRelease checks naviReceiver for null.
                EventUtil.NE_GPS_ANGLE.addNotify(carStateTask, 1);
                naviReceiver = new NaviReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
                App.getInstance().registerReceiver(naviReceiver, intentFilter);
                // At this point iconId is still 0, so this call writes nothing until a broadcast
                // supplies an icon.
                sendNaviInfo();
                this.settings.naviSupport = 1;
                break;
        }
        // The switch codes that onSwitchCommand handles appear here, along with others that fall
        // through its switch without a write.
        this.settings.airCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 59, 68, 67, 55, 56};
    }

    @Override
    public void cmd(int canbusType, int[] ints, float[] flts, String[] strs) {
        if (canbusType != 1003) {
            if (canbusType != 1005) {
                switch (canbusType) {
                    case 0:
                        sendCommand(ints[0]);
                        return;
                    case 1:
                        // Types 1 to 5 all use sendPair, with the type itself as the first value.
                        if (ints != null && ints.length > 0)
                            sendPair(1, ints[0]);
                        return;
                    case 2:
                        if (ints != null && ints.length > 0)
                            sendPair(2, ints[0]);
                        return;
                    case 3:
                        if (ints != null && ints.length > 0)
                            sendPair(3, ints[0]);
                        return;
                    case 4:
                        if (ints != null && ints.length > 0)
                            sendPair(4, ints[0]);
                        return;
                    case 5:
                        if (ints != null && ints.length > 0)
                            sendPair(5, ints[0]);
                        return;
                    case 6:
                        // Types 6 and 7 pass both values straight through and differ only in the
                        // second byte of the write. Arrays shorter than two send nothing.
                        if (ints != null && ints.length > 1) {
                            ToolkitDev.writeMcu(227, 131, 2, ints[0], ints[1]);
                        }
                        return;
                    case 7:
                        if (ints != null && ints.length > 1) {
                            ToolkitDev.writeMcu(227, 138, 2, ints[0], ints[1]);
                        }
                        return;
                    case 8:
                        if (ints != null && ints.length > 0)
                            applyMode(ints[0]);
                        return;
                    default:
                        return;
                }
            } else if (ints != null && ints.length > 0) {
                ObjApp.getMsgView().log(LogType.CANBUS, "FinalCanbus.C_CAMERA_MODE == ints[0] == " + ints[0]);
                // On lockState 10 and 11 the camera mode is translated: 0→5, 1→6 and 4..7→1..4,
                // while 2, 3 and other values send nothing. Other variants send the value plus 2,
                // so 3 becomes 5.
                if (CanBusState.lockState == 10 || CanBusState.lockState == 11) {
                    switch (ints[0]) {
                        case 0:
                            ToolkitDev.writeMcu(227, -117, 1, 5);
                            break;
                        case 1:
                            ToolkitDev.writeMcu(227, -117, 1, 6);
                            break;
                        case 4:
                            ToolkitDev.writeMcu(227, -117, 1, 1);
                            break;
                        case 5:
                            ToolkitDev.writeMcu(227, -117, 1, 2);
                            break;
                        case 6:
                            ToolkitDev.writeMcu(227, -117, 1, 3);
                            break;
                        case 7:
                            ToolkitDev.writeMcu(227, -117, 1, 4);
                            break;
                    }
                    return;
                }
                ToolkitDev.writeMcu(227, -118, 1, ints[0] + 2);
            }
        } else if (ints != null && ints.length > 0) {
            // Both branches write the same command; only a value of 0 also sets the back-car
            // state.
            if (ints[0] == 0) {
                ToolkitDev.writeMcu(227, -118, 1, 1);
                CanbusFactory.setArmBackCar(1);
                return;
            }
            ToolkitDev.writeMcu(227, -118, 1, 1);
        }
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int count) {
        switch (frame[offset]) {
            case 16: {
                byte flags = frame[offset + 3];
                byte fanData = frame[offset + 4];
                byte temp1 = frame[offset + 5];
                byte temp2 = frame[offset + 6];
                // Each flag bit becomes its own parameter. Bit 1 is not read, and bits 7 down to 2
                // go to parameters 12, 65, 16, 20, 19 and 13.
                CanbusFactory.sendParam(12, (flags >> 7) & 1);
                CanbusFactory.sendParam(65, (flags >> 6) & 1);
                CanbusFactory.sendParam(16, (flags >> 5) & 1);
                CanbusFactory.sendParam(20, (flags >> 4) & 1);
                CanbusFactory.sendParam(19, (flags >> 3) & 1);
                CanbusFactory.sendParam(13, (flags >> 2) & 1);
                CanbusFactory.sendParam(11, (flags >> 0) & 1);
                CanbusFactory.sendParam(14, (fanData >> 6) & 1);
                // The low nibble carries the fan level, 0 to 15, which onSwitchCommand code 33
                // checks through slot 21.
                CanbusFactory.sendParam(21, (fanData >> 0) & 15);
                // With the property set, the left and right temperature bytes are swapped before
                // the edge values are mapped.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    temp1 = frame[offset + 6];
                    temp2 = frame[offset + 5];
                }
                // the edge values of the range are reported as -2 and -3
                int send = temp1 & 255;
                // Compared as a signed byte. 1 and 57 are positive, so the checks match the
                // unsigned values sent in the else branches.
                if (temp1 == 1) {
                    CanbusFactory.sendParam(27, -2);
                } else if (temp1 == 57) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, send);
                }
                int send2 = temp2 & 255;
                if (temp2 == 1) {
                    CanbusFactory.sendParam(28, -2);
                } else if (temp2 == 57) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, send2);
                }
                return;
            }
            case 32:
                if (CanBusState.isEnabled()) {
                    byte keyCode = frame[offset + 2];
                    byte keyState = frame[offset + 3];
                    // Masked to 0..255 so that codes 128 and above cannot come from this frame and
                    // the lookup stays within frame 32's range.
                    lastCode = keyCode & 255;
                    int i = 0;
                    // Linear search for the first matching row. On no match, i ends equal to
                    // codeTable.length and selectedIndex keeps its old value.
                    while (i < codeTable.length) {
                        int tCode = lastCode;
                        if (tCode != codeTable[i][0]) {
                            i++;
                            continue;
                        }
                        if (tCode != 0)
                            selectedIndex = i;
                        break;
                    }
                    // Code 49 reports a mode state instead of a key, so it skips the key table.
                    if (lastCode != 49) {
                        // State 1 sends a press and a release at once, so keys from this frame are
                        // never held. The i check makes sure selectedIndex was just set by the
                        // lookup.
                        if ((keyState & 255) == 1 && i < codeTable.length) {
                            CanbusKeys.sendKey(codeTable[selectedIndex][1], 0);
                            CanbusKeys.sendKey(codeTable[selectedIndex][1], 1);
                        }
                    } else {
                        int previousMode = lastMode;
                        int newMode = keyState & 255;
                        // Only a change of state acts. A change to 1 turns reverse on and writes
                        // the command when reversing is not already active, and clears it
                        // otherwise; changes to other values are only recorded.
                        if (previousMode != newMode) {
                            lastMode = newMode;
                            if (newMode == 1) {
                                if (DataMain.sHostBackcar == 0) {
                                    CanbusFactory.setArmBackCar(1);
                                    ToolkitDev.writeMcu(227, 138, 1, 1);
                                    return;
                                }
                                CanbusFactory.setArmBackCar(0);
                            }
                        }
                    }
                }
                return;
            case 33:
                if (CanBusState.isEnabled()) {
                    byte keyCode = frame[offset + 2];
                    byte keyState = frame[offset + 3];
                    // Sets bit 7 so these codes match the upper part of codeTable. For example,
                    // raw 8 becomes 136.
                    lastCode = (keyCode | 128) & 255;
                    int i = 0;
                    while (i < codeTable.length) {
                        int tCode = lastCode;
                        if (tCode != codeTable[i][0]) {
                            i++;
                            continue;
                        }
                        if (tCode != 0)
                            selectedIndex = i;
                        break;
                    }
                    // For these four codes, keyState is a step count instead of a press state. For
                    // example, keyState 3 sends three presses of key 30 followed by one release.
                    if (lastCode == 136) {
                        for (int i3 = 0; i3 < (keyState & 255); i3++)
                            CanbusKeys.sendKey(30, 0);
                        CanbusKeys.sendKey(30, 1);
                    } else if (lastCode == 137) {
                        for (int i4 = 0; i4 < (keyState & 255); i4++)
                            CanbusKeys.sendKey(31, 0);
                        CanbusKeys.sendKey(31, 1);
                    } else if (lastCode == 150) {
                        for (int i5 = 0; i5 < (keyState & 255); i5++)
                            CanbusKeys.sendKey(7, 0);
                        CanbusKeys.sendKey(7, 1);
                    } else if (lastCode == 151) {
                        for (int i6 = 0; i6 < (keyState & 255); i6++)
                            CanbusKeys.sendKey(8, 0);
                        CanbusKeys.sendKey(8, 1);
                    } else if ((keyState & 255) == 1) {
                        if (i < codeTable.length) {
                            CanbusKeys.sendKey(codeTable[i][1], 0);
                        }
                    } else if ((keyState & 255) == 0) {
                        if (selectedIndex < codeTable.length && selectedIndex != 255)
                            CanbusKeys.sendKey(codeTable[selectedIndex][1], 1);
                        selectedIndex = 255;
                    }
                }
                return;
            case 34:
                if (CanBusState.isEnabled()) {
                    // Four rear sensors, each byte converted through
                    // CommandPackets.encodeHeatMode.
                    HandlerMain.radarRl(CommandPackets.encodeHeatMode(frame[offset + 2] & 255));
                    HandlerMain.radarRml(CommandPackets.encodeHeatMode(frame[offset + 3] & 255));
                    HandlerMain.radarRmr(CommandPackets.encodeHeatMode(frame[offset + 4] & 255));
                    HandlerMain.radarRr(CommandPackets.encodeHeatMode(frame[offset + 5] & 255));
                }
                return;
            case 35:
                if (CanBusState.isEnabled()) {
                    int drvLevel = frame[(offset + 2)] & 255;
                    int passLevel = frame[(offset + 3)] & 255;
                    int rearDrv = frame[(offset + 4)] & 255;
                    int passDrv = 255 & frame[(offset + 5)];
                    // All four levels at zero hides the radar view. Any change while not reversing
                    // shows it and restarts the CommandPackets countdown at 4.
                    if (drvLevel == 0 && passLevel == 0 && rearDrv == 0 && passDrv == 0) {
                        HandlerMain.radar(0);
                    } else if (!(Type1Xp1Data.RadarFl == drvLevel && Type1Xp1Data.RadarFml == passLevel && Type1Xp1Data.RadarFmr == rearDrv && Type1Xp1Data.RadarFr == passDrv) && DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        CommandPackets.countdown = 4;
                        CanbusKeys.post(CommandPackets.countdownTask);
                    }
                    // Stored after the comparison, so the next frame is compared against this one.
                    Type1Xp1Data.RadarFl = drvLevel;
                    Type1Xp1Data.RadarFml = passLevel;
                    Type1Xp1Data.RadarFmr = rearDrv;
                    Type1Xp1Data.RadarFr = passDrv;
                    HandlerMain.radarFl(CommandPackets.encodeHeatMode(frame[offset + 2] & 255));
                    HandlerMain.radarFml(CommandPackets.encodeHeatMode(frame[offset + 3] & 255));
                    HandlerMain.radarFmr(CommandPackets.encodeHeatMode(frame[offset + 4] & 255));
                    HandlerMain.radarFr(CommandPackets.encodeHeatMode(frame[offset + 5] & 255));
                }
                return;
            case 36: {
                byte flag_1 = frame[offset + 2];
                // Bits 6 and 7 are assigned to parameters 1 and 2 in swapped order when the driver
                // sits on the right, so each parameter keeps to the same side of the car.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusFactory.sendParam(1, (flag_1 >> 6) & 1);
                    CanbusFactory.sendParam(2, (flag_1 >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (flag_1 >> 7) & 1);
                    CanbusFactory.sendParam(2, (flag_1 >> 6) & 1);
                }
                CanbusFactory.sendParam(3, (flag_1 >> 4) & 1);
                CanbusFactory.sendParam(4, (flag_1 >> 5) & 1);
                CanbusFactory.sendParam(5, (flag_1 >> 3) & 1);
                CanbusFactory.sendParam(0, (flag_1 >> 2) & 1);
                // The spoken prompt needs both control mode 1 and bit 4 of the next byte. It plays
                // again on every frame where that bit stays set.
                if (ctrlMode == 1 && ((frame[offset + 3] >> 4) & 1) == 1) {
                    speakText("\u00c7\u00eb\u00ba\u00c3\u00b0\u00b2\u00c8\u00ab\u00b4\u00f8");
                }
                return;
            }
            case 37:
                // Each value is big-endian over two bytes. For example, bytes 0x01 and 0x2C give
                // 300.
                CanbusFactory.sendParam(98, ((frame[offset + 2] & 255) << 8) | (frame[(offset + 3)] & 255));
                CanbusFactory.sendParam(99, ((frame[offset + 4] & 255) << 8) | (frame[(offset + 5)] & 255));
                CanbusFactory.sendParam(100, ((frame[offset + 6] & 255) << 8) | (frame[(offset + 7)] & 255));
                CanbusFactory.sendParam(101, new int[]{((frame[offset + 8] & 255) << 8) | (frame[(offset + 9)] & 255)});
                return;
            case 40: {
                // A second layout for the climate data with its own bit positions: 14, 53, 13, 11,
                // 12, 65 and 16 from bit 6 down to bit 0.
                byte flags = frame[offset + 2];
                CanbusFactory.sendParam(14, new int[]{(flags >> 6) & 1});
                CanbusFactory.sendParam(53, (flags >> 5) & 1);
                CanbusFactory.sendParam(13, (flags >> 4) & 1);
                CanbusFactory.sendParam(11, (flags >> 3) & 1);
                CanbusFactory.sendParam(12, (flags >> 2) & 1);
                CanbusFactory.sendParam(65, (flags >> 1) & 1);
                CanbusFactory.sendParam(16, (flags >> 0) & 1);
                CanbusFactory.sendParam(21, frame[offset + 3] & 255);
                int out;
                int out1;
                int out2;
                int in = frame[offset + 4] & 255;
                // Spreads one code over three flag parameters: 0→(0,1,0), 1→(0,1,1), 2→(0,0,1),
                // 3→(1,0,1), and any other value clears all three.
                if (in == 0) {
                    out = 0;
                    out1 = 1;
                    out2 = 0;
                } else if (in == 1) {
                    out = 0;
                    out1 = 1;
                    out2 = 1;
                } else if (in == 2) {
                    out = 0;
                    out1 = 0;
                    out2 = 1;
                } else if (in == 3) {
                    out = 1;
                    out1 = 0;
                    out2 = 1;
                } else {
                    out = 0;
                    out1 = 0;
                    out2 = 0;
                }
                CanbusFactory.sendParam(18, out);
                CanbusFactory.sendParam(19, out1);
                CanbusFactory.sendParam(20, out2);
                int temp1;
                int temp2;
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    temp1 = frame[offset + 6] & 255;
                    temp2 = frame[offset + 5] & 255;
                } else {
                    temp1 = frame[offset + 5] & 255;
                    temp2 = frame[offset + 6] & 255;
                }
                // In this layout the edge values are 0 and 31 instead of 1 and 57, and they map to
                // the same -2 and -3 markers.
                if (temp1 == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (temp1 == 31) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, temp1);
                }
                if (temp2 == 0) {
                    CanbusFactory.sendParam(28, -2);
                } else if (temp2 == 31) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, temp2);
                }
                return;
            }
            case 41:
                // Skipped once frame 125 subcommand 8 has supplied the angle, so only one source
                // feeds the wheel angle.
                if (!extWheelAngle) {
                    CanbusFactory.updateWheelAngle(frame[offset + 3], frame[offset + 2], false, 550);
                }
                return;
            case 48:
                // Decodes every byte after the two header bytes with the platform's default
                // charset. Setting ticks to 0 also ends the status retry sequence at its next run.
                CanbusFactory.setDisplayName(new String(frame, offset + 2, count - 2));
                ticks = 0;
                return;
            case 50:
                CanbusFactory.sendParam(121, frame[offset + 4] & 255);
                return;
            case 51:
                // The layout depends on the variant. Other variants send 102, 105, 104 and 103,
                // all big-endian; the listed variants use a longer frame with more fields. For
                // example, 103 is 24-bit: bytes 0x01, 0x00, 0x00 give 65536.
                if (!(CanBusState.lockState == 5 || CanBusState.lockState == 6 || CanBusState.lockState == 8 || CanBusState.lockState == 9 || CanBusState.lockState == 10 || CanBusState.lockState == 11)) {
                    CanbusFactory.sendParam(102, new int[]{((frame[offset + 2] & 255) << 8) | (frame[(offset + 3)] & 255)});
                    CanbusFactory.sendParam(105, ((frame[offset + 4] & 255) << 8) | (frame[(offset + 5)] & 255));
                    CanbusFactory.sendParam(104, ((frame[offset + 6] & 255) << 8) | (frame[(offset + 7)] & 255));
                    CanbusFactory.sendParam(103, new int[]{((frame[offset + 8] & 255) << 16) | ((frame[(offset + 9)] & 255) << 8) | (frame[(offset + 10)] & 255)});
                    return;
                } else {
                    CanbusFactory.sendParam(102, ((frame[offset + 2] & 255) << 8) | (frame[offset + 3] & 255));
                    CanbusFactory.sendParam(103, ((frame[offset + 4] & 255) << 16) | ((frame[offset + 5] & 255) << 8) | (frame[offset + 6] & 255));
                    CanbusFactory.sendParam(104, ((frame[offset + 7] & 255) << 8) | (frame[offset + 8] & 255));
                    CanbusFactory.sendParam(105, frame[offset + 9] & 255);
                    CanbusFactory.sendParam(127, ((frame[offset + 10] & 255) << 8) | (frame[offset + 11] & 255));
                    CanbusFactory.sendParam(122, ((frame[offset + 12] & 255) << 8) | (frame[offset + 13] & 255));
                    CanbusFactory.sendParam(123, frame[offset + 14] & 255);
                    CanbusFactory.sendParam(124, frame[offset + 15] & 255);
                    return;
                }
            case 52:
                CanbusFactory.sendParam(113, new int[]{(frame[(offset + 2)] >> 7) & 1});
                CanbusFactory.sendParam(114, (frame[(offset + 2)] >> 6) & 1);
                CanbusFactory.sendParam(115, (frame[(offset + 2)] >> 5) & 1);
                CanbusFactory.sendParam(116, (frame[(offset + 2)] >> 4) & 1);
                CanbusFactory.sendParam(117, (frame[(offset + 2)] >> 3) & 1);
                CanbusFactory.sendParam(118, (frame[(offset + 2)] >> 2) & 1);
                CanbusFactory.sendParam(119, (frame[(offset + 2)] >> 1) & 1);
                CanbusFactory.sendParam(120, (frame[(offset + 2)] >> 0) & 1);
                CanbusFactory.sendParam(125, frame[offset + 3] & 255);
                CanbusFactory.sendParam(126, frame[offset + 4] & 255);
                return;
            case 53:
                // Only variants 5, 9, 10 and 11 take reverse state from this frame. Any non-zero
                // type turns reverse on, and 0 turns it off.
                if ((CanBusState.lockState == 5 || CanBusState.lockState == 9 || CanBusState.lockState == 10 || CanBusState.lockState == 11)) {
                    if (CanBusState.lockState == 10 || CanBusState.lockState == 11) {
                        lastType = frame[(offset + 2)];
                        // On 10 and 11, types 5 and 6 also set parameter 1013 to 0 or 1. Other
                        // types leave it unchanged.
                        if (lastType == 5) {
                            CanbusFactory.sendParam(1013, 0);
                        } else if (lastType == 6) {
                            CanbusFactory.sendParam(1013, 1);
                        }
                    }
                    if (frame[(offset + 2)] != 0) {
                        CanbusFactory.setArmBackCar(1);
                        return;
                    } else {
                        CanbusFactory.setArmBackCar(0);
                        return;
                    }
                } else {
                    return;
                }
            case 64: {
                byte flags = frame[offset + 2];
                CanbusFactory.sendParam(106, (flags >> 7) & 1);
                CanbusFactory.sendParam(107, (flags >> 6) & 1);
                CanbusFactory.sendParam(108, (flags >> 5) & 1);
                CanbusFactory.sendParam(109, (flags >> 4) & 1);
                CanbusFactory.sendParam(112, (flags >> 3) & 1);
                byte cameraMode = frame[offset + 3];
                // Only the low two bits are sent as a parameter, but the checks below compare the
                // full byte.
                CanbusFactory.sendParam(110, cameraMode & 3);
                // Outside variant 7, mode 0 closes the right camera only if it is on top, and
                // modes 1 and 2 open it only if it is not, so repeated frames do not reopen it.
                if (CanBusState.lockState != 7) {
                    if (cameraMode == 0) {
                        if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                            CanbusFactory.disableRightCamera();
                        }
                    } else if ((cameraMode == 2 || cameraMode == 1) && !JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                        CanbusFactory.enableRightCamera();
                    }
                }
                return;
            }
            case 65:
                CanbusFactory.sendParam(111, frame[offset + 2]);
                return;
            case 85:
                if (CanBusState.isEnabled()) {
                    // Skipped while the last source is one of these three values. A raw value of
                    // 255 means no reading.
                    if (!(CanBusState.lastSource == 406 || CanBusState.lastSource == 65942)) {
                        if (CanBusState.lastSource != 131478) {
                            int step = frame[offset + 7] & 255;
                            if (step != 255) {
                                // raw value 40 maps to 1000, one step per 10, capped at 50 steps above
                                HandlerMain.tempOut(step > 40 ? (step > 90 ? 50 : step - 40) * 10 + 1000 : 1000 - (40 - step) * 10);
                            }
                        }
                    }
                }
                return;
            case 125: {
                int subCmd = frame[offset + 2] & 255;
                if (subCmd == 1) {
                    int pos = offset + 3;
                    // The property chooses which CommandPackets routine handles bits 3 and 4 of
                    // the light byte.
                    if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                        CommandPackets.updateLightTimers((frame[pos] >> 3) & 1, (frame[pos] >> 4) & 1, 0);
                    } else {
                        CommandPackets.applyLightStates((frame[pos] >> 3) & 1, (frame[pos] >> 4) & 1, 0);
                    }
                } else if (subCmd == 3) {
                    // Little-endian 16-bit value divided by 100. For example, bytes 0x10 and 0x27
                    // give 10000, which becomes 100. It is also pushed to module callbacks under
                    // id 1049.
                    int high = (frame[offset + 4] << 8) & 0xff00;
                    int value = ((frame[offset + 3] & 255) | high) / 100;
                    CanbusFactory.sendParam(1031, value);
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1, value}, null, null);
                } else if (subCmd == 8) {
                    // From this point on, this frame owns the wheel angle and frame 41 is ignored.
                    CanbusFactory.updateWheelAngle(frame[offset + 3], frame[offset + 4], true, 540);
                    extWheelAngle = true;
                }
                return;
            }
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        // Reverses every registration made in onInit, and also cancels a status retry sequence
        // that may still be running.
        prefs.removeTick();
        CanbusFactory.removeFromQueueJ(timeTask);
        EventMain.NE_LANGUAGE.removeNotify(modeTask);
        EventMain.NE_ACC_ON.removeNotify(idleTask);
        CanbusKeys.cancel(timeoutTask);
        CanbusFactory.removeFromQueueH(camera2Task);
        EventUtil.NE_GPS_ANGLE.removeNotify(carStateTask);
        // Only lockState 10 registers the receiver. Clearing the field stops a second release from
        // unregistering it twice.
        if (naviReceiver != null) {
            App.getInstance().unregisterReceiver(naviReceiver);
            naviReceiver = null;
        }
    }

    public final void sendCommand(int cmd) {
        // The command is truncated to one byte and sent with a trailing 0. requestStatus uses this
        // to query 37, 48 and 51.
        ToolkitDev.writeMcu(227, -112, 2, (byte) cmd, 0);
    }

    public final int timeFormatIndex() {
        // Language 1 gives format index 0, language 2 gives 1, and every other language gives 2.
        int format = DataMain.sLanguage;
        if (format == 1) {
            return 0;
        }
        if (format == 2) {
            return 1;
        }
        return 2;
    }

    public final void sendNaviInfo() {
        // Sends nothing until a positive iconId inside iconTable is known. The segment distance
        // goes out as three little-endian bytes: for example, 70000 becomes 112, 17, 1.
        if (iconId > 0) {
            int[] icons = iconTable;
            if (iconId < icons.length) {
                ToolkitDev.writeMcu(227, 201, 6, navState, direction, segRemainDis & 255, (segRemainDis >> 8) & 255, (segRemainDis >> 16) & 255, icons[iconId]);
            }
        }
    }

    // Maps a heading in degrees to one of eight 45-degree sectors; sector 1 covers 0 degrees.
    public final int angleToDirection(int num) {
        int number;
        // Values above 360 wrap, but exactly 360 stays and falls in sector 1.
        if (num > 360) {
            number = num % 360;
        } else {
            number = num;
        }
        // Negative headings are wrapped into range. For example, -30 becomes 330, which is sector
        // 8.
        if (number < 0) {
            number = 360 - Math.abs(number % 360);
        }
        double num2 = (double) number;
        int result = 1;
        // Sectors alternate between inclusive and exclusive bounds. The odd sectors own the
        // 22.5-degree boundaries: 22.5 gives 1, 67.5 gives 3, and 100 gives 3.
        if ((num2 <= 22.5d && number >= 0) || (num2 >= 337.5d && number <= 360)) {
            result = 1;
        } else if (num2 > 22.5d && num2 < 67.5d) {
            result = 2;
        } else if (num2 >= 67.5d && num2 <= 112.5d) {
            result = 3;
        } else if (num2 > 112.5d && num2 < 157.5d) {
            result = 4;
        } else if (num2 >= 157.5d && num2 <= 202.5d) {
            result = 5;
        } else if (num2 > 202.5d && num2 < 247.5d) {
            result = 6;
        } else if (num2 >= 247.5d && num2 <= 292.5d) {
            result = 7;
        } else if (num2 > 292.5d && num2 < 337.5d) {
            result = 8;
        }
        return result;
    }

    public final boolean isSupportedCar() {
        // The variants whose switch commands onSwitchCommand may send. All other lockState values
        // reject those requests.
        switch (CanBusState.lockState) {
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
                return true;
            default:
                return false;
        }
    }

    public final void applyMode(int mode) {
        // Updates the shared static mode and tells the UI through parameter 128. It writes to
        // preferences only when the stored value differs.
        ctrlMode = mode;
        CanbusFactory.sendParam(128, mode);
        int saved = prefs.get(1, 1);
        int i = ctrlMode;
        if (saved != i) {
            prefs.put(1, i);
        }
    }

    public final void requestStatus() {
        // The reply to 48 is the display-name frame, which also ends timeoutTask's retries.
        sendCommand(37);
        sendCommand(48);
        sendCommand(51);
    }

    public final void speakText(String s) {
        // Asks the voice service, addressed by package name, to speak the raw text.
        Intent i = new Intent("com.valdetra.execute_tts");
        i.putExtra("raw_text", s);
        i.setPackage("com.valdetra.voice");
        App.getInstance().startService(i);
    }

    public final void sendTimeReport(int format) {
        // Sends the cached hour and minute from timeTask and recomputes only the format index.
        ToolkitDev.writeMcu(227, -126, 3, lastHour, lastMinute, (byte) timeFormatIndex());
    }

    public final void sendPair(int cmd, int value) {
        // Generic two-value write shared by cmd types 1 to 5.
        ToolkitDev.writeMcu(227, 131, 2, cmd, value);
    }

    @Override
    public ModuleObject get(int id, int[] params, float[] floats, String[] strings) {
        // This module exposes no objects through get.
        return null;
    }

    @Override
    public void register(IModuleCallback request, int id, int mask) {
        // Ids 0 to 128 get their current slot value pushed right away; any other id is ignored.
        if (id >= 0 && id < 129) {
            ModuleCallbackList.update(request, id, CanBusState.slotValues[id]);
        }
    }
}
