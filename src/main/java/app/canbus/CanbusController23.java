/*
 * Decodes frames arriving from the car bus in parseFrame and turns them into parameter updates,
 * key events, radar and camera state. In the other direction it turns app commands, switch presses
 * and media, phone, clock and navigation events into frames written with ToolkitDev.writeMcu.
 * onInit chooses its behaviour from CanBusState.lockState, restores four persisted settings
 * through mSph, and registers the Runnable fields as event listeners or queued tasks. onRelease
 * removes them again, so every listener added in onInit needs a matching removal there. The
 * Runnables and NavReceiver share instance fields that cache the last value sent, so most frames
 * go out only when something changed.
 */
package app.canbus;

import module.sound.EventSound;

import module.radio.EventRadio;

import module.sound.DataSound;

import module.bt.EventBt;

import module.bt.DataBt;

import com.valdetra.ipc.ModuleObject;

import com.valdetra.ipc.IModuleCallback;

import util.ModuleCallbackList;

import app.ObjApp;
import app.ToolkitApp;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.ControlHub;

import util.log.LogType;
import util.EventUtil;
import util.JumpPage;
import util.SharedPreferencesHelper;

public class CanbusController23 extends BaseModule {
    /**
     * Process-wide copies of the four persisted settings. Each is written only by its setter
     * below, which also sends the value out and stores it in mSph. parseFrame reads reverseMode
     * directly.
     */
    public static int sensorMode = 0;
    public static int cameraLevel = 0;
    public static int parkingMode = 0;
    public static int reverseMode = 0;
    // navigation icon id -> turn icon code sent to the MCU
    public static int[] lookupTable = {1, 1, 2, 3, 4, 5, 8, 9, 6, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 1};
    /**
     * Row of the key map matched by the last key frame. 255 means no key is held, and a release
     * sends a key-up only while this holds a valid row.
     */
    public int selectedRow = 255;
    /**
     * Last key code taken from a key frame, masked to 0..255 so codes such as 176 to 181 compare
     * correctly against the map.
     */
    public int lastCommand;
    /**
     * Persistent store. Slot 1 holds cameraLevel, which is the level plus one; slot 2 holds
     * sensorMode, slot 3 parkingMode and slot 4 reverseMode.
     */
    public SharedPreferencesHelper mSph;
    public final int levelOne;
    public final int levelTwo;
    public final int levelThree;
    public final int levelFour;
    public int[][] keyMapPrimary;
    public int[][] keyMapSecondary;
    /**
     * Counts its own runs in pressCount and unschedules itself once the count passes 6. It then
     * resets the counter so a still-held key can send another key-down.
     */
    public Runnable longPressTask;
    /**
     * Non-zero while a primary-map key is held. A press frame only sends key-down when this is
     * zero, so repeated press frames for a held key do not resend it.
     */
    public byte pressCount;
    /**
     * Bit 3 of byte 3 from the last sub-type 1 frame of command 125. It is only updated while
     * lockState is 20 and reverseMode is 1.
     */
    public int turnFlag;
    /**
     * Runs of countdownTask left before it clears the back-car arm. It is reset to 5 whenever the
     * turn bit is set.
     */
    public int countdown;
    public Runnable countdownTask;
    /**
     * Sends the status frame. It runs on radio, app and playback events and is also scheduled once
     * in onInit.
     */
    public Runnable refreshTask;
    /**
     * Set once a sub-type 8 frame of command 125 delivers a steering angle; from then on, command
     * 41 frames no longer send their angle. Nothing in this class sets it back to false.
     */
    public boolean cameraActive;
    public Runnable clockTask;
    /**
     * Both start at -1 so the first clockTask run always sends the time frame.
     */
    public long lastTimeSlot;
    public int lastClockFormat;
    /**
     * Send the current ID3 title and artist as text frames. They are registered only for the
     * lockStates that also enable the phone listeners.
     */
    public Runnable leftSeatTask;
    public Runnable rightSeatTask;
    public Runnable directionTask;
    /**
     * Both lastDirection and direction start at 255, which computeDirectionSector never returns,
     * so the first GPS angle event always counts as a change.
     */
    public int lastDirection;
    /**
     * Created and registered only for lockState 43, 44, 50 or 51. It is null otherwise, and
     * onRelease checks that before unregistering.
     */
    public NavReceiver navReceiver;
    /**
     * Cached navigation values. The receiver compares each incoming extra against these, so
     * sendGuideInfo runs only when a relevant value changes.
     */
    public String currentRoadName;
    public String nextRoadName;
    public int segRemainDis;
    public int carDirection;
    public int routeAllTime;
    public int routeRemainDis;
    public int routeProgress;
    public int guideActive;
    public int guideState;
    public int direction;
    public Runnable displayModeTask;
    /**
     * Starts at -1 so the first phone-state event is always treated as a mode change.
     */
    public int lastDisplayMode;
    public String lastDisplayName;
    /**
     * Whether the last sent display frame was for an active call, meaning phone state 3, 4 or 5.
     */
    public boolean dimmed;
    /**
     * Starts at -1 so the first talk-time event always sends a time frame.
     */
    public int lastElapsedSecond;
    public Runnable elapsedTask;
    public Runnable brightnessTask;
    public int navIcon;

    /**
     * Receives navigation broadcasts and keeps the guidance fields of the outer instance current.
     * Only intents with the expected action and non-null extras are read: KEY_TYPE 10019 carries a
     * state code and 10001 carries route details. A change to the guidance state, remaining route
     * distance, car direction, total time or icon marks the update as changed, and a changed
     * update ends in a single sendGuideInfo call. Exceptions raised while reading extras are
     * caught and printed, so one malformed broadcast does not escape onReceive.
     */
    public class NavReceiver extends BroadcastReceiver {
        public NavReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean changed;
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            if ("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action) && extras != null) {
                try {
                    changed = false;
                    // State codes 8 and 10 set both guide flags to 1, and codes 2, 39, 9, 11 and
                    // 12 clear them. Any other code leaves both the flags and changed untouched.
                    if (extras.getInt("KEY_TYPE") == 10019) {
                        switch (extras.getInt("EXTRA_STATE")) {
                            case 2:
                            case 39:
                                CanbusController23.this.guideState = 0;
                                CanbusController23.this.guideActive = 0;
                                changed = true;
                                break;
                            case 8:
                            case 10:
                                CanbusController23.this.guideState = 1;
                                CanbusController23.this.guideActive = 1;
                                changed = true;
                                break;
                            case 9:
                            case 11:
                            case 12:
                                CanbusController23.this.guideState = 0;
                                CanbusController23.this.guideActive = 0;
                                changed = true;
                                break;
                        }
                    }
                    if (extras.getInt("KEY_TYPE") == 10001) {
                        // A null current road name is ignored, so the cached value never becomes
                        // null. The name is only stored here, never sent.
                        if (!CanbusController23.this.currentRoadName.equals(extras.getString("CUR_ROAD_NAME")) && extras.getString("CUR_ROAD_NAME") != null) {
                            CanbusController23.this.currentRoadName = extras.getString("CUR_ROAD_NAME");
                        }
                        // The next road name is sent on its own through sendRoadNameBytes as soon
                        // as it changes, independent of the changed flag.
                        if (extras.getString("NEXT_ROAD_NAME") != null && !CanbusController23.this.nextRoadName.equals(extras.getString("NEXT_ROAD_NAME"))) {
                            CanbusController23.this.nextRoadName = extras.getString("NEXT_ROAD_NAME");
                            CanbusController23.this.sendRoadNameBytes(CanbusController23.this.nextRoadName);
                        }
                        // The segment distance is stored without marking changed, so on its own it
                        // does not trigger a guide frame. It goes out with the next frame caused
                        // by another change.
                        if (CanbusController23.this.segRemainDis != extras.getInt("SEG_REMAIN_DIS")) {
                            CanbusController23.this.segRemainDis = extras.getInt("SEG_REMAIN_DIS");
                        }
                        if (CanbusController23.this.routeRemainDis != extras.getInt("ROUTE_REMAIN_DIS")) {
                            CanbusController23.this.routeRemainDis = extras.getInt("ROUTE_REMAIN_DIS");
                            // Progress is the percentage of the route covered, skipped when the
                            // total is 0 to avoid division by zero. For example, total 10000 and
                            // remaining 2500 gives (7500 * 100) / 10000 = 75.
                            if (extras.getInt("ROUTE_ALL_DIS") != 0) {
                                CanbusController23.this.routeProgress = ((extras.getInt("ROUTE_ALL_DIS") - extras.getInt("ROUTE_REMAIN_DIS")) * 100) / extras.getInt("ROUTE_ALL_DIS");
                            }
                            changed = true;
                        }
                        if (CanbusController23.this.carDirection != extras.getInt("CAR_DIRECTION")) {
                            CanbusController23.this.carDirection = extras.getInt("CAR_DIRECTION");
                            changed = true;
                        }
                        if (CanbusController23.this.routeAllTime != extras.getInt("ROUTE_ALL_TIME")) {
                            CanbusController23.this.routeAllTime = extras.getInt("ROUTE_ALL_TIME");
                            changed = true;
                        }
                        if (CanbusController23.this.navIcon != extras.getInt("ICON") && extras.getInt("KEY_TYPE") == 10001) {
                            CanbusController23.this.navIcon = extras.getInt("ICON");
                            changed = true;
                        }
                    }
                    // Exactly one guide frame per broadcast, however many fields changed in it.
                    if (changed) {
                        CanbusController23.this.sendGuideInfo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds every Runnable up front so that onRelease passes exactly the same objects that onInit
     * registered.
     */
    public CanbusController23() {
        this.mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
        this.levelOne = 1;
        this.levelTwo = 2;
        this.levelThree = 3;
        this.levelFour = 4;
        this.lastCommand = 0;
        // pairs of {CAN key code, key id}
        this.keyMapPrimary = new int[][]{new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{5, 18}, new int[]{6, 26}, new int[]{7, 2}, new int[]{8, 13}, new int[]{16, 21}, new int[]{17, 21}, new int[]{18, 25}, new int[]{19, 3}, new int[]{20, 4}, new int[]{21, 12}, new int[]{22, 64}, new int[]{23, 2}, new int[]{24, 6}, new int[]{25, 63}, new int[]{32, 7}, new int[]{33, 8}, new int[]{34, 38}, new int[]{35, 5}, new int[]{36, 18}, new int[]{37, 24}, new int[]{38, 5}, new int[]{40, 1}, new int[]{41, 1}, new int[]{42, 25}, new int[]{43, 29}, new int[]{44, 31}, new int[]{45, 30}, new int[]{46, 7}, new int[]{47, 8}, new int[]{176, 34}, new int[]{177, 35}, new int[]{178, 32}, new int[]{179, 33}, new int[]{180, 6}, new int[]{181, 29}};
        // Used instead of keyMapPrimary when lockState is 4 or 36. It has the same CAN codes and
        // differs only in the key ids for codes 18, 23, 25 and 40.
        this.keyMapSecondary = new int[][]{new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{5, 18}, new int[]{6, 26}, new int[]{7, 2}, new int[]{8, 13}, new int[]{16, 21}, new int[]{17, 21}, new int[]{18, 0}, new int[]{19, 3}, new int[]{20, 4}, new int[]{21, 12}, new int[]{22, 64}, new int[]{23, 68}, new int[]{24, 6}, new int[]{25, 55}, new int[]{32, 7}, new int[]{33, 8}, new int[]{34, 38}, new int[]{35, 5}, new int[]{36, 18}, new int[]{37, 24}, new int[]{38, 5}, new int[]{40, 18}, new int[]{41, 1}, new int[]{42, 25}, new int[]{43, 29}, new int[]{44, 31}, new int[]{45, 30}, new int[]{46, 7}, new int[]{47, 8}, new int[]{176, 34}, new int[]{177, 35}, new int[]{178, 32}, new int[]{179, 33}, new int[]{180, 6}, new int[]{181, 29}};
        this.pressCount = (byte) 0;
        this.longPressTask = new Runnable() {
            @Override
            public void run() {
                CanbusController23 canbusController23 = CanbusController23.this;
                // A press sets the count to 1 before scheduling, so each run here adds one from
                // there.
                canbusController23.pressCount = (byte) (canbusController23.pressCount + 1);
                if (canbusController23.pressCount <= 6) {
                    return;
                }
                // The count passes 6 on the sixth run after the press. The task then stops itself
                // and clears the counter, so the next press frame of a held key sends key-down
                // again.
                ControlHub.CanbusKeys.unschedule(longPressTask);
                CanbusController23.this.pressCount = (byte) 0;
            }
        };
        this.turnFlag = 0;
        this.countdown = 5;
        this.countdownTask = new Runnable() {
            @Override
            public void run() {
                CanbusController23 canbusController23 = CanbusController23.this;
                // Decrements down to 0 and never below. Once 0 is reached, the task unschedules
                // itself, clears the back-car arm and writes the value 16 frame; starting from 5,
                // that happens on the fifth run.
                int remaining = canbusController23.countdown;
                if (remaining > 0) {
                    canbusController23.countdown = remaining - 1;
                }
                if (CanbusController23.this.countdown > 0) {
                    return;
                }
                ControlHub.CanbusKeys.unschedule(countdownTask);
                CanbusFactory.setArmBackCar(0);
                ToolkitDev.writeMcu(227, 167, 1, 16);
            }
        };
        this.refreshTask = new Runnable() {
            @Override
            public void run() {
                ControlHub.CommandPackets.sendStatusFrame2();
            }
        };
        this.cameraActive = false;
        this.currentRoadName = "";
        this.nextRoadName = "";
        this.routeRemainDis = 0;
        this.segRemainDis = 0;
        this.carDirection = 0;
        this.routeAllTime = 0;
        this.routeProgress = 0;
        this.navIcon = 0;
        this.guideActive = 0;
        this.guideState = 0;
        this.lastDirection = 255;
        this.direction = 255;
        this.directionTask = new Runnable() {
            @Override
            public void run() {
                // Recomputes the sector from the current GPS angle on each event. A changed sector
                // is written only while guideState is 0, but lastDirection is updated either way,
                // so a change made during guidance is not sent after guidance ends unless the
                // sector changes again. sendGuideInfo also carries direction.
                CanbusController23.this.direction = CanbusController23.this.computeDirectionSector(DataMain.sGpsAngle);
                if (CanbusController23.this.direction != CanbusController23.this.lastDirection) {
                    if (CanbusController23.this.guideState == 0) {
                        ToolkitDev.writeMcu(227, -55, 6, guideState, direction, 0, 0, 0, 0);
                    }
                    CanbusController23.this.lastDirection = CanbusController23.this.direction;
                }
            }
        };
        this.lastElapsedSecond = -1;
        this.elapsedTask = new Runnable() {
            @Override
            public void run() {
                // Dividing by 1000 gives the whole-second count, and only changes of that count
                // are forwarded. For example, 61500 gives 61 and a call to sendTimeCommand(61).
                int seconds = DataBt.sTalkTime / 1000;
                if (CanbusController23.this.lastElapsedSecond != seconds) {
                    CanbusController23.this.lastElapsedSecond = seconds;
                    CanbusController23.this.sendTimeCommand(seconds);
                }
            }
        };
        this.lastTimeSlot = -1L;
        this.lastClockFormat = -1;
        this.clockTask = new Runnable() {
            @Override
            public void run() {
                // Uses the platform Time class, whose month field is 0-based, hence the month + 1
                // below. The year is sent as an offset from 2000.
                Time time = new Time(Time.getCurrentTimezone());
                time.setToNow();
                // Integer division by 6000 gives a slot number that changes every 6000
                // milliseconds. The time frame is resent only when the slot or the 12/24-hour
                // setting changes.
                long millis = time.toMillis(false) / 6000;
                // 1 when the system uses 12-hour format; it is placed in bit 7 of the hour value
                // below.
                int twelveHour = DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1;
                if (CanbusController23.this.lastTimeSlot != millis || CanbusController23.this.lastClockFormat != twelveHour) {
                    CanbusController23.this.lastTimeSlot = millis;
                    CanbusController23.this.lastClockFormat = twelveHour;
                    // hour in the low 7 bits, 12-hour flag in bit 7
                    ToolkitDev.writeMcu(227, -90, 7, (byte) (time.year - 2000), (byte) (time.month + 1), (byte) time.monthDay, (byte) time.hour & 0x7f | twelveHour << 7 & 0x80, (byte) time.minute, 0, 0);
                    // A second frame follows the time frame for every lockState except 25.
                    if (CanBusState.lockState != 25) {
                        ToolkitDev.writeMcu(227, -112, 2, 16, 0);
                    }
                }
                // Unlike the time frame, this lockState-specific frame is written on every run,
                // whether or not the time changed; lockStates not listed send nothing. Several
                // lockStates share a value: 4, 5, 9, 10 and 36 all send 1, and both 11 and 45 send
                // 4.
                switch (CanBusState.lockState) {
                    case 4:
                    case 5:
                    case 9:
                    case 10:
                    case 36:
                        ToolkitDev.writeMcu(227, -18, 2, 4, 1);
                        return;
                    case 6:
                    case 7:
                        ToolkitDev.writeMcu(227, -18, 2, 4, 2);
                        return;
                    case 8:
                    case 20:
                    case 29:
                    case 42:
                        ToolkitDev.writeMcu(227, -18, 2, 4, 3);
                        return;
                    case 11:
                    case 12:
                        ToolkitDev.writeMcu(227, -18, 2, 4, 4);
                        return;
                    case 13:
                    case 14:
                    case 26:
                    case 55:
                        ToolkitDev.writeMcu(227, -18, 2, 4, 5);
                        return;
                    case 15:
                        ToolkitDev.writeMcu(227, -18, 2, 4, 6);
                        return;
                    case 16:
                    case 39:
                        ToolkitDev.writeMcu(227, -18, 2, 4, 7);
                        return;
                    case 18:
                        ToolkitDev.writeMcu(227, -18, 2, 4, 8);
                        return;
                    case 19:
                        ToolkitDev.writeMcu(227, -18, 2, 4, 9);
                        return;
                    case 22:
                        ToolkitDev.writeMcu(227, -18, 2, 4, 10);
                        return;
                    case 23:
                    case 31:
                        ToolkitDev.writeMcu(227, -18, 2, 4, 11);
                        return;
                    case 25:
                        ToolkitDev.writeMcu(227, -18, 2, 4, 12);
                        return;
                    case 27:
                        ToolkitDev.writeMcu(227, -18, 2, 4, 13);
                        return;
                    case 28:
                        ToolkitDev.writeMcu(227, -18, 2, 4, 14);
                        return;
                    case 32:
                        ToolkitDev.writeMcu(227, -18, 2, 4, 16);
                        return;
                    case 33:
                        ToolkitDev.writeMcu(227, -18, 2, 4, 15);
                        return;
                    case 35:
                        ToolkitDev.writeMcu(227, -18, 2, 4, 18);
                        return;
                    case 37:
                        ToolkitDev.writeMcu(227, -18, 2, 4, 19);
                        return;
                    case 38:
                        ToolkitDev.writeMcu(227, -18, 2, 4, 20);
                        return;
                    case 40:
                        ToolkitDev.writeMcu(227, -18, 2, 4, 21);
                        return;
                    case 45:
                    case 46:
                        ToolkitDev.writeMcu(227, -18, 2, 4, 4);
                        return;
                    case 52:
                        ToolkitDev.writeMcu(227, -18, 2, 4, 17);
                        return;
                    case 53:
                        ToolkitDev.writeMcu(227, -18, 2, 4, 22);
                        return;
                    case 54:
                        ToolkitDev.writeMcu(227, -18, 2, 4, 32);
                        return;
                    default:
                        return;
                }
            }
        };
        this.brightnessTask = new Runnable() {
            @Override
            public void run() {
                // Forwards the current source volume. With lockState 1, values above 28 are capped
                // at 28, so 30 is sent as 28.
                int value = DataSound.sVolSrc;
                if (CanBusState.lockState == 1) {
                    if (value > 28) {
                        value = 28;
                    } else if (value > 31) {
                        value = 31;
                    }
                }
                ToolkitDev.writeMcu(227, -60, 1, value);
            }
        };
        this.leftSeatTask = new Runnable() {
            @Override
            public void run() {
                // The title goes out with text command 112 and the artist with 113. Both pass
                // through sendTextCommand, which cuts the text to 24 bytes.
                CanbusController23.this.sendTextCommand((byte) 112, DataMain.sId3Title);
            }
        };
        this.rightSeatTask = new Runnable() {
            @Override
            public void run() {
                CanbusController23.this.sendTextCommand((byte) 113, DataMain.sId3Artist);
            }
        };
        this.lastDisplayMode = -1;
        this.dimmed = false;
        this.lastDisplayName = "";
        this.displayModeTask = new Runnable() {
            @Override
            public void run() {
                boolean modeChanged;
                boolean shouldSend = false;
                // Phone state is mapped to a display mode: 3 stays 3, 4 becomes 1, 5 becomes 2 and
                // anything else 0. States 3, 4 and 5 also count as an active call.
                int mode = DataBt.sPhoneState;
                boolean activeCall = mode == 5 || mode == 3 || mode == 4;
                switch (mode) {
                    case 3:
                        mode = 3;
                        break;
                    case 4:
                        mode = 1;
                        break;
                    case 5:
                        mode = 2;
                        break;
                    default:
                        mode = 0;
                        break;
                }
                if (CanbusController23.this.lastDisplayMode != mode) {
                    CanbusController23.this.lastDisplayMode = mode;
                    modeChanged = true;
                } else {
                    modeChanged = false;
                }
                // A frame is sent when the number changed to a non-null value or when the mode
                // changed. A null number is stored as empty and sends only on a mode change;
                // because the empty string never equals null, a null number enters this branch on
                // every event.
                if (!CanbusController23.this.lastDisplayName.equals(DataBt.sPhoneNumber)) {
                    CanbusController23.this.lastDisplayName = DataBt.sPhoneNumber;
                    if (CanbusController23.this.lastDisplayName == null) {
                        CanbusController23.this.lastDisplayName = "";
                        shouldSend = modeChanged;
                    } else {
                        shouldSend = true;
                    }
                } else {
                    shouldSend = modeChanged;
                }
                if (shouldSend) {
                    CanbusController23.this.sendDisplayName(lastDisplayMode, lastDisplayName);
                    // When call status flips, lastDisplayMode is forced to 0 after sending. The
                    // next event with a non-zero mode therefore counts as a change and resends,
                    // even if the phone state is unchanged.
                    if (CanbusController23.this.dimmed != activeCall) {
                        CanbusController23.this.dimmed = activeCall;
                        CanbusController23.this.lastDisplayMode = 0;
                    }
                }
            }
        };
    }


    /**
     * Registers listeners and sets up the module profile. The status refresh and volume listener
     * are added only when the bus is enabled and lockState is not 15, 17 or 25, while the clock
     * task is always queued. The settings get common defaults first, then the lockState switch
     * overrides parts of them and adds media, phone and navigation listeners where needed.
     * Unlisted lockStates keep the defaults and get none of those listeners.
     */
    @Override
    public void onInit() {
        if (CanBusState.isEnabled() && CanBusState.lockState != 15 && CanBusState.lockState != 17 && CanBusState.lockState != 25) {
            EventRadio.NE_RADIO_FREQ.addNotify(this.refreshTask, 1);
            EventRadio.NE_RADIO_BAND.addNotify(this.refreshTask, 1);
            EventMain.NE_APP_ID.addNotify(this.refreshTask, 1);
            EventMain.NE_PLAY_TIME.addNotify(this.refreshTask, 1);
            EventMain.NE_PLAY_TRACK.addNotify(this.refreshTask, 1);
            ControlHub.CanbusKeys.schedule(this.refreshTask);
            EventSound.NE_VOL_SRC.addNotify(this.brightnessTask, 1);
        }
        this.mSph.addTick();
        CanbusFactory.addToQueueJ(this.clockTask);
        // Slot 1 stores the level plus one, so subtracting 1 restores the level, and the default
        // of 1 gives level 0. Each setter also writes its value out, so the device is brought back
        // in line with the stored settings at start.
        setCameraLevel(this.mSph.get(1, 1) - 1);
        setSensorMode(this.mSph.get(2, 0));
        setParkingMode(this.mSph.get(3, 0));
        setReverseMode(this.mSph.get(4, 0));
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.showFlag = 1;
        this.settings.mainFlag = 1;
        this.settings.secondaryFlag = 1;
        this.settings.secondaryMode = 0;
        this.settings.extraFlag = 0;
        // Groups of lockStates choose which listeners to add and which settings flags to change.
        // lockState 28 adds the listeners without touching any flag.
        switch (CanBusState.lockState) {
            case 1:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 16:
            case 18:
            case 22:
            case 23:
            case 26:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 52:
            case 53:
            case 54:
            case 55:
                this.settings.extraFlag = 1;
                EventMain.NE_ID3_TITLE.addNotify(this.leftSeatTask, 1);
                EventMain.NE_ID3_ARTIST.addNotify(this.rightSeatTask, 1);
                EventBt.NE_PHONE_NUMBER.addNotify(this.displayModeTask, 1);
                EventBt.NE_PHONE_STATE.addNotify(this.displayModeTask, 1);
                EventBt.NE_PHONE_TALK_TIME.addNotify(this.elapsedTask, 1);
                break;
            case 8:
            case 20:
            case 29:
            case 42:
            case 45:
            case 46:
                this.settings.secondaryMode = 1;
                this.settings.extraFlag = 1;
                EventMain.NE_ID3_TITLE.addNotify(this.leftSeatTask, 1);
                EventMain.NE_ID3_ARTIST.addNotify(this.rightSeatTask, 1);
                EventBt.NE_PHONE_NUMBER.addNotify(this.displayModeTask, 1);
                EventBt.NE_PHONE_STATE.addNotify(this.displayModeTask, 1);
                EventBt.NE_PHONE_TALK_TIME.addNotify(this.elapsedTask, 1);
                break;
            case 2:
            case 15:
            case 21:
            case 24:
            case 27:
            case 40:
                // These profiles clear the package list set above and add no listeners.
                this.settings.packageNames = null;
                break;
            case 28:
                EventMain.NE_ID3_TITLE.addNotify(this.leftSeatTask, 1);
                EventMain.NE_ID3_ARTIST.addNotify(this.rightSeatTask, 1);
                EventBt.NE_PHONE_NUMBER.addNotify(this.displayModeTask, 1);
                EventBt.NE_PHONE_STATE.addNotify(this.displayModeTask, 1);
                EventBt.NE_PHONE_TALK_TIME.addNotify(this.elapsedTask, 1);
                break;
            case 41:
            case 47:
            case 48:
                this.settings.extraFlag = 1;
                break;
            case 43:
            case 44:
            case 50:
            case 51:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.showFlag = 1;
                this.settings.mainFlag = 1;
                this.settings.secondaryMode = 1;
                this.settings.secondaryFlag = 1;
                this.settings.extraFlag = 1;
                EventMain.NE_ID3_TITLE.addNotify(this.leftSeatTask, 1);
                EventMain.NE_ID3_ARTIST.addNotify(this.rightSeatTask, 1);
                EventBt.NE_PHONE_NUMBER.addNotify(this.displayModeTask, 1);
                EventBt.NE_PHONE_STATE.addNotify(this.displayModeTask, 1);
                EventBt.NE_PHONE_TALK_TIME.addNotify(this.elapsedTask, 1);
                // Only these lockStates get GPS direction updates and the navigation receiver. The
                // immediate sendGuideInfo call writes nothing while navIcon is still 0.
                EventUtil.NE_GPS_ANGLE.addNotify(this.directionTask, 1);
                this.navReceiver = new NavReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
                App.getInstance().registerReceiver(this.navReceiver, intentFilter);
                sendGuideInfo();
                break;
            case 49:
                this.settings.packageNames = null;
                this.settings.extraFlag = 1;
                break;
        }
        // lockState 20 is the only profile with settings state 2; all others use 0.
        if (CanBusState.lockState == 20) {
            this.settings.state = 2;
        } else {
            this.settings.state = 0;
        }
        // Switch codes listed for this module; each one appears as a case in onSwitchCommand.
        this.settings.keyCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 67, 55, 56, 68, 64};
    }

    /**
     * Undoes onInit. It removes every listener and queued task, including those only some
     * lockStates added. It also unregisters the navigation receiver if one exists and clears the
     * field, so a second release does not unregister twice.
     */
    @Override
    public void onRelease() {
        this.mSph.removeTick();
        EventRadio.NE_RADIO_FREQ.removeNotify(this.refreshTask);
        EventRadio.NE_RADIO_BAND.removeNotify(this.refreshTask);
        EventMain.NE_APP_ID.removeNotify(this.refreshTask);
        EventMain.NE_PLAY_TIME.removeNotify(this.refreshTask);
        EventMain.NE_PLAY_TRACK.removeNotify(this.refreshTask);
        ControlHub.CanbusKeys.unschedule(this.refreshTask);
        CanbusFactory.removeFromQueueJ(this.clockTask);
        EventMain.NE_ID3_TITLE.removeNotify(this.leftSeatTask);
        EventMain.NE_ID3_ARTIST.removeNotify(this.rightSeatTask);
        EventSound.NE_VOL_SRC.removeNotify(this.brightnessTask);
        EventBt.NE_PHONE_NUMBER.removeNotify(this.displayModeTask);
        EventBt.NE_PHONE_STATE.removeNotify(this.displayModeTask);
        EventBt.NE_PHONE_TALK_TIME.removeNotify(this.elapsedTask);
        EventUtil.NE_GPS_ANGLE.removeNotify(this.directionTask);
        if (this.navReceiver != null) {
            App.getInstance().unregisterReceiver(this.navReceiver);
            this.navReceiver = null;
        }
    }


    /**
     * keyCodes[0] is the switch code and keyCodes[1] its requested value; null or shorter arrays
     * are ignored. For the toggles 33 to 36, the requested state is compared with the state the
     * car reported in CanBusState.slotValues, and a button pulse goes out only when they differ.
     * For example, code 33 with value 1 pulses button 0 while slot 10 is 0, and sends nothing once
     * slot 10 reads 1.
     */
    @Override
    public void onSwitchCommand(int[] keyCodes) {
        if (keyCodes == null || keyCodes.length < 2) return;

        int cmdCode = keyCodes[0];
        ObjApp.getMsgView().log(LogType.CANBUS, "Air codeCmd = " + keyCodes[0] + "      value = " + keyCodes[1]);

        switch (cmdCode) {
            case 33:
                if (keyCodes[1] != 0) {
                    if (CanBusState.slotValues[10] == 0) {
                        sendSignalPulse(0);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[10] == 1) {
                    sendSignalPulse(0);
                    return;
                } else {
                    return;
                }
            case 34:
                if (keyCodes[1] != 0) {
                    if (CanBusState.slotValues[11] == 0) {
                        sendSignalPulse(1);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[11] == 1) {
                    sendSignalPulse(1);
                    return;
                } else {
                    return;
                }
            case 35:
                if (keyCodes[1] != 0) {
                    if (CanBusState.slotValues[13] == 0) {
                        sendSignalPulse(2);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[13] == 1) {
                    sendSignalPulse(2);
                    return;
                } else {
                    return;
                }
            case 36:
                if (keyCodes[1] != 0) {
                    if (CanBusState.slotValues[65] == 0) {
                        sendSignalPulse(6);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[65] == 1) {
                    sendSignalPulse(6);
                    return;
                } else {
                    return;
                }
            case 37:
            case 40:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 65:
            case 66:
            default:
                return;
            // A value of -1 pulses button 11; any other value pulses button 12.
            case 39:
                if (keyCodes[1] == -1) {
                    sendSignalPulse(11);
                    return;
                } else {
                    sendSignalPulse(12);
                    return;
                }
            // Codes 41 and 42 pulse one of two buttons chosen by whether the value is non-zero,
            // without checking any reported state.
            case 41:
                if (keyCodes[1] != 0) {
                    sendSignalPulse(13);
                    return;
                } else {
                    sendSignalPulse(14);
                    return;
                }
            case 42:
                if (keyCodes[1] != 0) {
                    sendSignalPulse(15);
                    return;
                } else {
                    sendSignalPulse(16);
                    return;
                }
            // Unlike the other toggles, on and off use different buttons, 4 and 5. Only values of
            // exactly 1 or 0 are acted on.
            case 38:
                if (keyCodes[1] == 1) {
                    if (CanBusState.slotValues[12] == 0) {
                        sendSignalPulse(4);
                        return;
                    }
                    return;
                } else if (keyCodes[1] == 0 && CanBusState.slotValues[12] == 1) {
                    sendSignalPulse(5);
                    return;
                } else {
                    return;
                }
            // Values 2 to 5 become 1 to 4 in the same frame that setCameraLevel writes; other
            // values are ignored.
            case 67:
                switch (keyCodes[1]) {
                    case 2:
                        ToolkitDev.writeMcu(227, 167, 1, 1);
                        return;
                    case 3:
                        ToolkitDev.writeMcu(227, 167, 1, 2);
                        return;
                    case 4:
                        ToolkitDev.writeMcu(227, 167, 1, 3);
                        return;
                    case 5:
                        ToolkitDev.writeMcu(227, 167, 1, 4);
                        return;
                    default:
                        return;
                }
            // Values 1 to 12 work in pairs: an odd value sends a selector with 0, and the next
            // even value sends the same selector with 1. Values 1 to 10 use selectors 2 to 6, and
            // 11 and 12 use selector 1.
            case 68:
                if (keyCodes[1] == 1) {
                    ToolkitDev.writeMcu(227, -53, 2, 2, 0);
                    return;
                } else if (keyCodes[1] == 2) {
                    ToolkitDev.writeMcu(227, -53, 2, 2, 1);
                    return;
                } else if (keyCodes[1] == 3) {
                    ToolkitDev.writeMcu(227, -53, 2, 3, 0);
                    return;
                } else if (keyCodes[1] == 4) {
                    ToolkitDev.writeMcu(227, -53, 2, 3, 1);
                    return;
                } else if (keyCodes[1] == 5) {
                    ToolkitDev.writeMcu(227, -53, 2, 4, 0);
                    return;
                } else if (keyCodes[1] == 6) {
                    ToolkitDev.writeMcu(227, -53, 2, 4, 1);
                    return;
                } else if (keyCodes[1] == 7) {
                    ToolkitDev.writeMcu(227, -53, 2, 5, 0);
                    return;
                } else if (keyCodes[1] == 8) {
                    ToolkitDev.writeMcu(227, -53, 2, 5, 1);
                    return;
                } else if (keyCodes[1] == 9) {
                    ToolkitDev.writeMcu(227, -53, 2, 6, 0);
                    return;
                } else if (keyCodes[1] == 10) {
                    ToolkitDev.writeMcu(227, -53, 2, 6, 1);
                    return;
                } else if (keyCodes[1] == 11) {
                    ToolkitDev.writeMcu(227, -53, 2, 1, 0);
                    return;
                } else if (keyCodes[1] == 12) {
                    ToolkitDev.writeMcu(227, -53, 2, 1, 1);
                    return;
                } else {
                    return;
                }
            case 64:
                switch (keyCodes[1]) {
                    case 0:
                        ToolkitDev.writeMcu(227, 198, 2, 54, 0);
                        return;
                    case 1:
                        ToolkitDev.writeMcu(227, 198, 2, 54, 1);
                        return;
                    case 2:
                        ToolkitDev.writeMcu(227, 198, 2, 54, 2);
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * Dispatches app commands. Command 0 carries a setting id and value, commands 1 to 4 forward
     * two values in different frames, and 1003, 1005 and 1029 handle panorama, camera mode and
     * touch points. Commands 1 to 4 check only for null, so they expect at least two values.
     */
    @Override
    public void cmd(int command, int[] int_values, float[] float_values, String[] str_values) {
        switch (command) {
            case 0:
                if (int_values != null && int_values.length >= 2) {
                    // Ids 6, 8 and 255 go through the setters, so they are clamped where the
                    // setter clamps, persisted and reported. Ids 253 and 254 are written straight
                    // through.
                    switch (int_values[0]) {
                        case 6:
                            setSensorMode(int_values[1]);
                            return;
                        case 8:
                            setParkingMode(int_values[1]);
                            return;
                        case 253:
                            ToolkitDev.writeMcu(227, 198, 2, -2, (byte) int_values[1]);
                            return;
                        case 254:
                            ToolkitDev.writeMcu(227, 198, 2, -1, (byte) int_values[1]);
                            return;
                        case 255:
                            setReverseMode(int_values[1]);
                            return;
                        default:
                            // Any other id is written as a setting, then a second frame echoing
                            // the id follows after a 100 ms pause. The pause blocks the calling
                            // thread.
                            ToolkitDev.writeMcu(227, 198, 2, (byte) int_values[0], (byte) int_values[1]);
                            ToolkitApp.threadSleep(100L);
                            ToolkitDev.writeMcu(227, -112, 2, 64, int_values[0]);
                            return;
                    }
                }
                return;
            case 1:
                if (int_values != null) {
                    ToolkitDev.writeMcu(227, 168, 2, (byte) int_values[0], (byte) int_values[1]);
                    return;
                }
                return;
            case 2:
                if (int_values != null) {
                    ToolkitDev.writeMcu(227, 199, 2, (byte) int_values[0], (byte) int_values[1]);
                    return;
                }
                return;
            case 3:
                if (int_values != null) {
                    ToolkitDev.writeMcu(227, 144, 2, (byte) int_values[0], (byte) int_values[1]);
                    return;
                }
                return;
            case 4:
                if (int_values != null) {
                    ToolkitDev.writeMcu(227, 203, 2, (byte) int_values[0], (byte) int_values[1]);
                    return;
                }
                return;
            case 1003:
                ObjApp.getMsgView().log(LogType.CANBUS, "C_CHANGE_PANORAMA  ==== " + int_values[0]);
                // Toggles the panorama. Outside back-car mode it arms back-car and writes 17;
                // otherwise it disarms and writes 16, the same pair used by countdownTask and
                // frame 125.
                if (DataMain.sHostBackcar == 0) {
                    ToolkitDev.writeMcu(227, 167, 1, 17);
                    CanbusFactory.setArmBackCar(1);
                    return;
                }
                ToolkitDev.writeMcu(227, 167, 1, 16);
                CanbusFactory.setArmBackCar(0);
                return;
            case 1005:
                ObjApp.getMsgView().log(LogType.CANBUS, "C_CAMERA_MODE  ==== " + int_values[0]);
                if (int_values.length >= 1) {
                    // The low byte picks the action: 254 and 255 write an on/off frame, and
                    // anything else goes to setCameraLevel. setCameraLevel receives the unmasked
                    // value and clamps it to 0..3.
                    switch (int_values[0] & 255) {
                        case 254:
                            ToolkitDev.writeMcu(227, -87, 2, 1, 1);
                            return;
                        case 255:
                            ToolkitDev.writeMcu(227, -87, 2, 1, 0);
                            return;
                        default:
                            setCameraLevel(int_values[0]);
                            return;
                    }
                }
                return;
            case 1029:
                if (CanBusState.lockState == 26 || CanBusState.lockState == 55) {
                    // For lockState 26 and 55, the touch point is scaled from the screen size to
                    // 1920 by 720; for example, x 640 on a 1280-wide screen gives 960. A flag of 1
                    // in int_values[0] is sent as 0 and 0 as 1, and coordinates go high byte
                    // first.
                    int width = (int_values[1] * 1920) / ObjApp.getWidth();
                    int height = (int_values[2] * 720) / ObjApp.getHeight();
                    if (int_values[0] == 1) {
                        ToolkitDev.writeMcu(227, 161, 5, 0, (width >> 8) & 255, width & 255, (height >> 8) & 255, height & 255);
                        return;
                    } else if (int_values[0] == 0) {
                        ToolkitDev.writeMcu(227, 161, 5, 1, (width >> 8) & 255, width & 255, (height >> 8) & 255, height & 255);
                        return;
                    } else {
                        return;
                    }
                } else if (int_values[0] == 0) {
                    ToolkitDev.writeMcu(227, -87, 5, 0, (((int_values[1] * 1280) / 800) >> 8) & 255, (((int_values[1] * 1280) / 800) >> 0) & 255, (((int_values[2] * 720) / 480) >> 8) & 255, (((int_values[2] * 720) / 480) >> 0) & 255);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public void register(IModuleCallback request, int slot, int flag) {
        if (slot >= 0 && slot < 197) {
            ModuleCallbackList.update(request, slot, CanBusState.slotValues[slot]);
        }
    }

    @Override
    public ModuleObject get(int command, int[] int_values, float[] float_values, String[] str_values) {
        return null;
    }

    /**
     * data[offset] is the frame command, and the payload fields read start at offset + 2. Each
     * case reads fixed positions without checking length, so a frame must be as long as its case
     * expects. Decoded values go out through CanbusFactory.sendParam, HandlerMain or key events.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        byte cmd = data[offset];
        switch (cmd) {
            case 16:
                // Byte 3 values of 0 or 255 report 0; any other value is scaled as value * 5 +
                // 450, so 20 gives 550.
                int volumeLimit = data[offset + 3] & 255;
                if (volumeLimit != 255 && volumeLimit != 0) {
                    HandlerMain.tempOut((volumeLimit * 5) + 450);
                    return;
                } else {
                    HandlerMain.tempOut(0);
                    return;
                }
            case 32:
                if (CanBusState.isEnabled()) {
                    byte keyCode = data[offset + 2];
                    byte keyState = data[offset + 3];
                    // lockState 4 and 36 use keyMapSecondary and skip both the long-press tracking
                    // and the special handling of code 5. The other branch below uses
                    // keyMapPrimary.
                    if (CanBusState.lockState == 4 || CanBusState.lockState == 36) {
                        this.lastCommand = keyCode & 255;
                        int row = 0;
                        // Linear search for the first row with this code; row ends equal to the
                        // map length when nothing matches. selectedRow is set only on a match, so
                        // a release frame whose code is not in the map, such as 0, keeps the row
                        // remembered from the press.
                        while (true) {
                            if (row < this.keyMapSecondary.length) {
                                if (this.lastCommand != this.keyMapSecondary[row][0]) {
                                    row++;
                                    continue;
                                } else if (this.lastCommand != 0) {
                                    this.selectedRow = row;
                                }
                            }
                            break;
                        }
                        switch (this.lastCommand) {
                            case 32:
                            case 46:
                                // For these knob codes, keyState is a step count. A value of 3
                                // sends three key-7 downs and then a single key-7 up, and 0 sends
                                // only the up.
                                for (int i = 0; i < (keyState & 255); i++) {
                                    ControlHub.CanbusKeys.sendKey(7, 0);
                                }
                                ControlHub.CanbusKeys.sendKey(7, 1);
                                return;
                            case 39:
                                // A press opens the linked app package unless it is already on
                                // top; the release is ignored.
                                if ((keyState & 255) == 1 && !JumpPage.isAppTop("com.valdetra.carlink")) {
                                    JumpPage.activityByPackageName("com.valdetra.carlink");
                                    return;
                                }
                                return;
                            case 44:
                                for (int i = 0; i < (keyState & 255); i++) {
                                    ControlHub.CanbusKeys.sendKey(31, 0);
                                }
                                ControlHub.CanbusKeys.sendKey(31, 1);
                                return;
                            case 45:
                                for (int i = 0; i < (keyState & 255); i++) {
                                    ControlHub.CanbusKeys.sendKey(30, 0);
                                }
                                ControlHub.CanbusKeys.sendKey(30, 1);
                                return;
                            case 33:
                            case 47:
                                for (int i = 0; i < (keyState & 255); i++) {
                                    ControlHub.CanbusKeys.sendKey(8, 0);
                                }
                                ControlHub.CanbusKeys.sendKey(8, 1);
                                return;
                            default:
                                // A press sends key-down for the matched row. A release sends
                                // key-up for the row stored at press time, then resets selectedRow
                                // to 255. Other keyState values do nothing.
                                if ((keyState & 255) == 1) {
                                    if (row < this.keyMapSecondary.length) {
                                        ControlHub.CanbusKeys.sendKey(this.keyMapSecondary[row][1], 0);
                                        return;
                                    }
                                    return;
                                } else if ((keyState & 255) == 0) {
                                    if (this.selectedRow < this.keyMapSecondary.length && this.selectedRow != 255) {
                                        ControlHub.CanbusKeys.sendKey(this.keyMapSecondary[this.selectedRow][1], 1);
                                    }
                                    this.selectedRow = 255;
                                    return;
                                } else {
                                    return;
                                }
                        }
                    } else {
                        this.lastCommand = keyCode & 255;
                        int row = 0;
                        while (true) {
                            if (row < this.keyMapPrimary.length) {
                                if (this.lastCommand != this.keyMapPrimary[row][0]) {
                                    row++;
                                    continue;
                                } else if (this.lastCommand != 0) {
                                    this.selectedRow = row;
                                }
                            }
                            break;
                        }
                        switch (this.lastCommand) {
                            // A press of code 5 sends key 18 down and up. With lockState 25 it
                            // sends key 12 instead, unless the phone state is 4.
                            case 5:
                                if ((keyState & 255) == 1) {
                                    if (CanBusState.lockState != 25) {
                                        ControlHub.CanbusKeys.sendKey(18, 0);
                                        ControlHub.CanbusKeys.sendKey(18, 1);
                                        return;
                                    } else if (DataBt.sPhoneState == 4) {
                                        ControlHub.CanbusKeys.sendKey(18, 0);
                                        ControlHub.CanbusKeys.sendKey(18, 1);
                                        return;
                                    } else {
                                        ControlHub.CanbusKeys.sendKey(12, 0);
                                        ControlHub.CanbusKeys.sendKey(12, 1);
                                        return;
                                    }
                                }
                                return;
                            case 32:
                            case 46:
                                for (int i = 0; i < (keyState & 255); i++) {
                                    ControlHub.CanbusKeys.sendKey(7, 0);
                                }
                                ControlHub.CanbusKeys.sendKey(7, 1);
                                return;
                            case 39:
                                if ((keyState & 255) == 1 && !JumpPage.isAppTop("com.valdetra.carlink")) {
                                    JumpPage.activityByPackageName("com.valdetra.carlink");
                                    return;
                                }
                                return;
                            case 44:
                                for (int i = 0; i < (keyState & 255); i++) {
                                    ControlHub.CanbusKeys.sendKey(31, 0);
                                }
                                ControlHub.CanbusKeys.sendKey(31, 1);
                                return;
                            case 45:
                                for (int i = 0; i < (keyState & 255); i++) {
                                    ControlHub.CanbusKeys.sendKey(30, 0);
                                }
                                ControlHub.CanbusKeys.sendKey(30, 1);
                                return;
                            case 33:
                            case 47:
                                for (int i = 0; i < (keyState & 255); i++) {
                                    ControlHub.CanbusKeys.sendKey(8, 0);
                                }
                                ControlHub.CanbusKeys.sendKey(8, 1);
                                return;
                            default:
                                // A press sends key-down once and starts longPressTask; further
                                // press frames are ignored while pressCount is non-zero. A release
                                // sends key-up for the remembered row, stops the task and resets
                                // the counter.
                                if ((keyState & 255) == 1) {
                                    if (row < this.keyMapPrimary.length) {
                                        if (this.pressCount == 0) {
                                            this.pressCount = (byte) (this.pressCount + 1);
                                            ControlHub.CanbusKeys.sendKey(this.keyMapPrimary[row][1], 0);
                                            ControlHub.CanbusKeys.schedule(this.longPressTask);
                                            return;
                                        }
                                        return;
                                    }
                                    return;
                                } else if ((keyState & 255) == 0) {
                                    if (this.selectedRow < this.keyMapPrimary.length && this.selectedRow != 255) {
                                        ControlHub.CanbusKeys.sendKey(this.keyMapPrimary[this.selectedRow][1], 1);
                                        ControlHub.CanbusKeys.unschedule(this.longPressTask);
                                        this.pressCount = (byte) 0;
                                    }
                                    this.selectedRow = 255;
                                    return;
                                } else {
                                    return;
                                }
                        }
                    }
                } else {
                    return;
                }
            case 33:
                byte statusBits = data[offset + 2];
                byte modeBits = data[offset + 3];
                byte fanBits = data[offset + 4];
                byte leftTemp = data[offset + 5];
                byte rightTemp = data[offset + 6];
                // Each bit of byte 2 is sent to its own parameter; bit 5 is not read.
                CanbusFactory.sendParam(53, (statusBits >> 7) & 1);
                CanbusFactory.sendParam(11, (statusBits >> 6) & 1);
                CanbusFactory.sendParam(12, (statusBits >> 4) & 1);
                CanbusFactory.sendParam(13, (statusBits >> 3) & 1);
                CanbusFactory.sendParam(14, (statusBits >> 2) & 1);
                CanbusFactory.sendParam(16, (statusBits >> 1) & 1);
                CanbusFactory.sendParam(65, (statusBits >> 0) & 1);
                CanbusFactory.sendParam(68, (modeBits >> 7) & 1);
                // The low 7 bits select the mode. Values 1 to 6 set the four flags in fixed
                // combinations: 2 sets face and foot, 4 sets foot and window, and any other value
                // clears all four.
                int airMode = modeBits & Byte.MAX_VALUE;
                int faceFlag;
                int footFlag;
                int windowFlag;
                int modeSixFlag;
                switch (airMode) {
                    case 1:
                        faceFlag = 1;
                        footFlag = 0;
                        windowFlag = 0;
                        modeSixFlag = 0;
                        break;
                    case 2:
                        windowFlag = 0;
                        modeSixFlag = 0;
                        faceFlag = 1;
                        footFlag = 1;
                        break;
                    case 3:
                        faceFlag = 0;
                        windowFlag = 0;
                        modeSixFlag = 0;
                        footFlag = 1;
                        break;
                    case 4:
                        modeSixFlag = 0;
                        faceFlag = 0;
                        footFlag = 1;
                        windowFlag = 1;
                        break;
                    case 5:
                        footFlag = 0;
                        faceFlag = 0;
                        modeSixFlag = 0;
                        windowFlag = 1;
                        break;
                    case 6:
                        faceFlag = 0;
                        footFlag = 0;
                        windowFlag = 0;
                        modeSixFlag = 1;
                        break;
                    default:
                        faceFlag = 0;
                        footFlag = 0;
                        windowFlag = 0;
                        modeSixFlag = 0;
                        break;
                }
                CanbusFactory.sendParam(77, airMode);
                CanbusFactory.sendParam(19, faceFlag);
                CanbusFactory.sendParam(20, footFlag);
                CanbusFactory.sendParam(18, windowFlag);
                CanbusFactory.sendParam(15, modeSixFlag);
                // Byte 4 reports on when it is non-zero at all. Bit 6 and the low 4 bits are also
                // sent as their own parameters.
                if ((fanBits & 255) == 0) {
                    CanbusFactory.sendParam(10, 0);
                } else {
                    CanbusFactory.sendParam(10, 1);
                }
                CanbusFactory.sendParam(17, (fanBits >> 6) & 1);
                CanbusFactory.sendParam(21, fanBits & 15);
                // When the system property is true, the two temperature bytes swap sides before
                // decoding.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = data[offset + 6];
                    rightTemp = data[offset + 5];
                }
                // 0 and 30 are the low/high limits, 1..29 map to a temperature value
                switch (leftTemp & 255) {
                    case 0:
                        CanbusFactory.sendParam(27, -2);
                        break;
                    case 30:
                        CanbusFactory.sendParam(27, -3);
                        break;
                    default:
                        // leftTemp is a signed byte, so raw values 128 to 255 test as negative
                        // here and report -1. Values 1 to 29 scale as value * 5 + 175, so 10 gives
                        // 225.
                        if (leftTemp <= 0 || leftTemp >= 30) {
                            CanbusFactory.sendParam(27, -1);
                        } else {
                            CanbusFactory.sendParam(27, (leftTemp * 5) + 175);
                        }
                        break;
                }
                switch (rightTemp & 255) {
                    case 0:
                        CanbusFactory.sendParam(28, -2);
                        break;
                    case 30:
                        CanbusFactory.sendParam(28, -3);
                        break;
                    default:
                        // Same decoding as the left side, with the range test written the other
                        // way round.
                        if (rightTemp > 0 && rightTemp < 30) {
                            CanbusFactory.sendParam(28, (rightTemp * 5) + 175);
                        } else {
                            CanbusFactory.sendParam(28, -1);
                        }
                        break;
                }
                int[] param29 = new int[1];
                // Byte 7 splits into four 2-bit values, high pair first; masking with 3 removes
                // sign extension. For example, 0b10011100 gives 2, 1, 3 and 0 for parameters 29,
                // 30, 88 and 89.
                param29[0] = (data[offset + 7] >> 6) & 3;
                CanbusFactory.sendParam(29, param29);
                CanbusFactory.sendParam(30, (data[offset + 7] >> 4) & 3);
                CanbusFactory.sendParam(88, (data[offset + 7] >> 2) & 3);
                CanbusFactory.sendParam(89, (data[offset + 7] >> 0) & 3);
                return;
            case 34:
                // The four bytes go to the four rear radar positions, each passed through
                // encodeTurboMode.
                HandlerMain.radarRl(ControlHub.CommandPackets.encodeTurboMode(data[offset + 2] & 255));
                HandlerMain.radarRml(ControlHub.CommandPackets.encodeTurboMode(data[offset + 3] & 255));
                HandlerMain.radarRmr(ControlHub.CommandPackets.encodeTurboMode(data[offset + 4] & 255));
                HandlerMain.radarRr(ControlHub.CommandPackets.encodeTurboMode(data[offset + 5] & 255));
                return;
            case 35:
                int level1 = data[offset + 2] & 255;
                int level2 = data[offset + 3] & 255;
                int level3 = data[offset + 4] & 255;
                int level4 = data[offset + 5] & 255;
                // All four zero hides the radar with radar(0). Otherwise radar(1) and the
                // countdown start only when some level differs from the previous frame and
                // back-car mode is off. The stored levels are overwritten only after this
                // comparison, so this order must stay.
                if (level1 == 0 && level2 == 0 && level3 == 0 && level4 == 0) {
                    HandlerMain.radar(0);
                } else if ((ControlHub.CommandPackets.RadarFl != level1 || ControlHub.CommandPackets.RadarFml != level2 || ControlHub.CommandPackets.RadarFmr != level3 || ControlHub.CommandPackets.RadarFr != level4) && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    ControlHub.CommandPackets.radarnum = 4;
                    ControlHub.CanbusKeys.schedule(ControlHub.CommandPackets.countdownTask);
                }
                ControlHub.CommandPackets.RadarFl = level1;
                ControlHub.CommandPackets.RadarFml = level2;
                ControlHub.CommandPackets.RadarFmr = level3;
                ControlHub.CommandPackets.RadarFr = level4;
                HandlerMain.radarFl(ControlHub.CommandPackets.encodeTurboMode(data[offset + 2] & 255));
                HandlerMain.radarFml(ControlHub.CommandPackets.encodeTurboMode(data[offset + 3] & 255));
                HandlerMain.radarFmr(ControlHub.CommandPackets.encodeTurboMode(data[offset + 4] & 255));
                HandlerMain.radarFr(ControlHub.CommandPackets.encodeTurboMode(data[offset + 5] & 255));
                return;
            case 36:
                byte indicatorBits = data[offset + 2];
                // reverseFlag swaps which of bits 7 and 6 feeds parameters 1 and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, (indicatorBits >> 7) & 1);
                    CanbusFactory.sendParam(1, (indicatorBits >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(2, (indicatorBits >> 6) & 1);
                    CanbusFactory.sendParam(1, (indicatorBits >> 7) & 1);
                }
                CanbusFactory.sendParam(4, (indicatorBits >> 5) & 1);
                CanbusFactory.sendParam(3, (indicatorBits >> 4) & 1);
                CanbusFactory.sendParam(5, (indicatorBits >> 3) & 1);
                return;
            case 48:
                // Text runs from offset + 2 for length - 2 bytes, decoded with the platform
                // default charset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            case 50:
                CanbusFactory.sendParam(196, data[offset + 2] & 255);
                return;
            case 41:
                // Ignored once cameraActive is set by a sub-type 8 frame of command 125.
                if (!this.cameraActive) {
                    CanbusFactory.sendSteerAngleDelta(data[offset + 2] & 255, data[offset + 3] & 255, 32768, false, 8704);
                    return;
                }
                return;
            case 125:
                switch (data[offset + 2] & 255) {
                    case 1:
                        // Applies only with lockState 20 and reverseMode 1. A set turn bit arms
                        // back-car, writes 17 and restarts the countdown at 5. A clear bit only
                        // schedules countdownTask, which counts down whatever is left and then
                        // disarms.
                        if (CanBusState.lockState == 20 && reverseMode == 1) {
                            this.turnFlag = (data[offset + 3] >> 3) & 1;
                            if (this.turnFlag == 1) {
                                HandlerMain.update(23, 0);
                                CanbusFactory.setArmBackCar(1);
                                ToolkitDev.writeMcu(227, 167, 1, 17);
                                this.countdown = 5;
                                ControlHub.CanbusKeys.schedule(this.countdownTask);
                            } else {
                                ControlHub.CanbusKeys.schedule(this.countdownTask);
                            }
                        }
                        // The system property chooses updateLightTimers or applyLightStates for
                        // bits 3 and 4 of byte 3. The third argument is always 0 here.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            ControlHub.CommandPackets.updateLightTimers((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                            return;
                        } else {
                            ControlHub.CommandPackets.applyLightStates((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                            return;
                        }
                    case 3:
                        // Little-endian 16-bit value divided by 100, with byte 4 high and byte 3
                        // low. Bytes 0x34 and 0x12 give 0x1234 = 4660, sent as 46.
                        int rawValue = ((data[offset + 4] << 8) & 65280) | (data[offset + 3] & 255);
                        CanbusFactory.sendParam(1031, rawValue / 100);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, rawValue / 100}, null, null);
                        return;
                    case 8:
                        // Marks the camera as active so later command 41 frames stop sending
                        // angles.
                        CanbusFactory.sendSteerAngleSigned16(data[offset + 3], data[offset + 4], true, 540);
                        this.cameraActive = true;
                        return;
                    default:
                        return;
                }
            case 64:
                // Byte 2 selects the setting, and byte 3 is passed on as a signed byte. Ids 0 to 7
                // and 9 to 42 map to id + 98 (0 gives 98, 42 gives 140), and 43 to 47 map to 158
                // to 162. Id 8 reaches the lockState switch and is ignored there.
                if (data[offset + 2] == 0) {
                    CanbusFactory.sendParam(98, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 1) {
                    CanbusFactory.sendParam(99, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 2) {
                    CanbusFactory.sendParam(100, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 3) {
                    CanbusFactory.sendParam(101, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 4) {
                    CanbusFactory.sendParam(102, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 5) {
                    CanbusFactory.sendParam(103, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 6) {
                    CanbusFactory.sendParam(104, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 7) {
                    CanbusFactory.sendParam(105, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 9) {
                    CanbusFactory.sendParam(107, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 10) {
                    CanbusFactory.sendParam(108, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 11) {
                    CanbusFactory.sendParam(109, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 12) {
                    CanbusFactory.sendParam(110, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 13) {
                    CanbusFactory.sendParam(111, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 14) {
                    CanbusFactory.sendParam(112, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 15) {
                    CanbusFactory.sendParam(113, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 16) {
                    CanbusFactory.sendParam(114, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 17) {
                    CanbusFactory.sendParam(115, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 18) {
                    CanbusFactory.sendParam(116, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 19) {
                    CanbusFactory.sendParam(117, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 20) {
                    CanbusFactory.sendParam(118, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 21) {
                    CanbusFactory.sendParam(119, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 22) {
                    CanbusFactory.sendParam(120, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 23) {
                    CanbusFactory.sendParam(121, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 24) {
                    CanbusFactory.sendParam(122, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 25) {
                    CanbusFactory.sendParam(123, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 26) {
                    CanbusFactory.sendParam(124, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 27) {
                    CanbusFactory.sendParam(125, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 28) {
                    CanbusFactory.sendParam(126, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 29) {
                    CanbusFactory.sendParam(127, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 30) {
                    CanbusFactory.sendParam(128, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 31) {
                    CanbusFactory.sendParam(129, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 32) {
                    CanbusFactory.sendParam(130, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 33) {
                    CanbusFactory.sendParam(131, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 34) {
                    CanbusFactory.sendParam(132, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 35) {
                    CanbusFactory.sendParam(133, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 36) {
                    CanbusFactory.sendParam(134, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 37) {
                    CanbusFactory.sendParam(135, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 38) {
                    CanbusFactory.sendParam(136, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 39) {
                    CanbusFactory.sendParam(137, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 40) {
                    CanbusFactory.sendParam(138, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 41) {
                    CanbusFactory.sendParam(139, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 42) {
                    CanbusFactory.sendParam(140, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 43) {
                    CanbusFactory.sendParam(158, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 44) {
                    CanbusFactory.sendParam(159, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 45) {
                    CanbusFactory.sendParam(160, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 46) {
                    CanbusFactory.sendParam(161, data[offset + 3]);
                    return;
                } else if (data[offset + 2] == 47) {
                    CanbusFactory.sendParam(162, data[offset + 3]);
                    return;
                } else if ((data[offset + 2] & 255) == 254) {
                    CanbusFactory.sendParam(141, data[offset + 3]);
                } else {
                    // Ids 48 and up depend on the profile: lockState 26 and 55 use one mapping,
                    // and every other lockState uses another.
                    switch (CanBusState.lockState) {
                        case 26:
                        case 55:
                            if (data[offset + 2] == 48) {
                                CanbusFactory.sendParam(154, data[offset + 3]);
                                return;
                            } else if (data[offset + 2] == 49) {
                                CanbusFactory.sendParam(155, data[offset + 3]);
                                return;
                            } else if (data[offset + 2] == 50) {
                                CanbusFactory.sendParam(156, data[offset + 3]);
                                return;
                            } else if (data[offset + 2] == 51) {
                                CanbusFactory.sendParam(157, data[offset + 3]);
                                return;
                            } else if (data[offset + 2] == 52) {
                                CanbusFactory.sendParam(163, data[offset + 3]);
                                return;
                            } else if (data[offset + 2] == 53) {
                                CanbusFactory.sendParam(164, data[offset + 3]);
                                return;
                            } else if (data[offset + 2] == 54) {
                                int[] param175 = new int[1];
                                // Splits byte 3 into a 6-bit and a 2-bit value. For example,
                                // 0b00010110 gives 5 for parameter 175 and 2 for parameter 176.
                                param175[0] = (data[offset + 3] >> 2) & 63;
                                CanbusFactory.sendParam(175, param175);
                                CanbusFactory.sendParam(176, (data[offset + 3] >> 0) & 3);
                                return;
                            } else {
                                return;
                            }
                        default:
                            if (data[offset + 2] == 48) {
                                CanbusFactory.sendParam(166, data[offset + 3]);
                                return;
                            } else if (data[offset + 2] == 49) {
                                CanbusFactory.sendParam(167, data[offset + 3]);
                                return;
                            } else if (data[offset + 2] == 50) {
                                CanbusFactory.sendParam(168, data[offset + 3]);
                                return;
                            } else if (data[offset + 2] == 51) {
                                CanbusFactory.sendParam(169, data[offset + 3]);
                                return;
                            } else if (data[offset + 2] == 52) {
                                CanbusFactory.sendParam(170, data[offset + 3]);
                                return;
                            } else if (data[offset + 2] == 53) {
                                CanbusFactory.sendParam(171, data[offset + 3]);
                                return;
                            } else if (data[offset + 2] == 54) {
                                CanbusFactory.sendParam(172, data[offset + 3]);
                                return;
                            } else if (data[offset + 2] == 55) {
                                CanbusFactory.sendParam(173, data[offset + 3]);
                                return;
                            } else if (data[offset + 2] == 56) {
                                CanbusFactory.sendParam(174, data[offset + 3]);
                                return;
                            } else if (data[offset + 2] == 58) {
                                CanbusFactory.sendParam(151, data[offset + 3]);
                                return;
                            } else {
                                return;
                            }
                    }
                }
                return;
            case 65:
                // Bit 7 is reported as 1 when set and as 2 when clear, not as 0 and 1.
                if (((data[offset + 2] >> 7) & 1) == 1) {
                    CanbusFactory.sendParam(143, 1);
                } else {
                    CanbusFactory.sendParam(143, 2);
                }
                CanbusFactory.sendParam(144, (data[offset + 2] >> 5) & 1);
                CanbusFactory.sendParam(145, (data[offset + 2] >> 4) & 1);
                CanbusFactory.sendParam(146, (data[offset + 2] >> 3) & 1);
                CanbusFactory.sendParam(147, (data[offset + 2] >> 2) & 1);
                CanbusFactory.sendParam(148, (data[offset + 2] >> 1) & 1);
                CanbusFactory.sendParam(149, (data[offset + 2] >> 0) & 1);
                CanbusFactory.sendParam(150, data[offset + 3] & 255);
                CanbusFactory.sendParam(151, data[offset + 4] & 255);
                CanbusFactory.sendParam(153, data[offset + 7] & 255);
                CanbusFactory.sendParam(165, data[offset + 8] & 255);
                // Bytes 5 and 6 form a 16-bit value, high byte first, so 0x01 and 0x2C give 300.
                CanbusFactory.sendParam(152, new int[]{((data[offset + 5] << 8) & 65280) | (data[offset + 6] & 255)});
                return;
            case 66:
                // Only lockState 46 lets this frame arm or disarm back-car; every other profile
                // ignores it.
                if (CanBusState.lockState != 46) {
                    return;
                } else if (data[offset + 2] != 0) {
                    CanbusFactory.setArmBackCar(1);
                    return;
                } else {
                    CanbusFactory.setArmBackCar(0);
                    return;
                }
            case 67:
                // Single bits and small fields from bytes 2 to 7 go to parameters 177 to 193, and
                // bytes 8 and 9 pass through whole as 194 and 195.
                int[] param177 = new int[1];
                param177[0] = (data[offset + 2] >> 3) & 1;
                CanbusFactory.sendParam(177, param177);
                CanbusFactory.sendParam(178, (data[offset + 2] >> 2) & 1);
                CanbusFactory.sendParam(179, (data[offset + 2] >> 1) & 1);
                CanbusFactory.sendParam(180, (data[offset + 2] >> 0) & 1);
                int[] param181 = new int[1];
                param181[0] = (data[offset + 3] >> 3) & 1;
                CanbusFactory.sendParam(181, param181);
                CanbusFactory.sendParam(182, (data[offset + 3] >> 0) & 7);
                CanbusFactory.sendParam(183, (data[offset + 4] >> 0) & 255);
                int[] param184 = new int[1];
                param184[0] = (data[offset + 5] >> 1) & 1;
                CanbusFactory.sendParam(184, param184);
                CanbusFactory.sendParam(185, (data[offset + 5] >> 0) & 1);
                int[] param186 = new int[1];
                param186[0] = (data[offset + 6] >> 4) & 1;
                CanbusFactory.sendParam(186, param186);
                CanbusFactory.sendParam(187, (data[offset + 6] >> 3) & 1);
                CanbusFactory.sendParam(188, (data[offset + 6] >> 2) & 1);
                CanbusFactory.sendParam(189, (data[offset + 6] >> 1) & 1);
                CanbusFactory.sendParam(190, (data[offset + 6] >> 0) & 1);
                int[] param191 = new int[1];
                param191[0] = (data[offset + 7] >> 2) & 1;
                CanbusFactory.sendParam(191, param191);
                CanbusFactory.sendParam(192, (data[offset + 7] >> 1) & 1);
                CanbusFactory.sendParam(193, (data[offset + 7] >> 0) & 1);
                CanbusFactory.sendParam(194, (data[offset + 8] >> 0) & 255);
                CanbusFactory.sendParam(195, (data[offset + 9] >> 0) & 255);
                return;
            default:
                return;
        }
    }

    /**
     * Unlike the other setters, this one does not clamp. It writes the mode out and to parameter
     * 104, and calls putDelay only when the value differs from the stored one.
     */
    public final void setSensorMode(int mode) {
        sensorMode = mode;
        ToolkitDev.writeMcu(227, 198, 2, 6, mode);
        CanbusFactory.sendParam(104, mode);
        if (this.mSph.get(2, 0) != sensorMode) {
            this.mSph.putDelay(2, sensorMode);
        }
    }

    /**
     * Clamps to 0..2, so 5 becomes 2 and -1 becomes 0, then writes, reports parameter 106 and
     * persists in slot 3 when changed.
     */
    public final void setParkingMode(int mode) {
        if (mode < 0) {
            mode = 0;
        } else if (mode > 2) {
            mode = 2;
        }
        parkingMode = mode;
        ToolkitDev.writeMcu(227, 198, 2, 8, mode);
        CanbusFactory.sendParam(106, mode);
        if (this.mSph.get(3, 0) != parkingMode) {
            this.mSph.putDelay(3, parkingMode);
        }
    }

    /**
     * Clamps to 0..3, then stores level + 1 in cameraLevel and slot 1 and writes that value out,
     * while parameter 1013 gets the level itself. Level 2 therefore writes 3, and onInit subtracts
     * 1 when restoring.
     */
    public final void setCameraLevel(int level) {
        if (level < 0) {
            level = 0;
        } else if (level > 3) {
            level = 3;
        }

        ToolkitDev.writeMcu(227, 167, 1, (byte) (cameraLevel = level + 1));
        CanbusFactory.sendParam(1013, level);

        if (this.mSph.get(1, 0) != cameraLevel) {
            mSph.putDelay(1, cameraLevel);
        }

    }

    /**
     * Clamps to 0..1 and writes nothing out; it only reports parameter 142 and persists slot 4.
     * parseFrame reads reverseMode for command 125.
     */
    public final void setReverseMode(int mode) {
        if (mode < 0) {
            mode = 0;
        } else if (mode > 1) {
            mode = 1;
        }
        reverseMode = mode;
        CanbusFactory.sendParam(142, mode);
        if (this.mSph.get(4, 0) != reverseMode) {
            this.mSph.putDelay(4, reverseMode);
        }
    }

    /**
     * The frame is two header values, a length of name length + 2 that covers the type and the
     * fixed 1, then one entry per char cast to byte, keeping its low 8 bits. For "123" the length
     * is 5 in an 8-entry frame. A null name sends nothing.
     */
    public final void sendDisplayName(int type, String name) {
        if (name == null) return;
        char[] nameChars = name.toCharArray();
        int[] data = new int[(nameChars.length + 5)];
        data[0] = -29;
        data[1] = -59;
        data[2] = (byte) (nameChars.length + 2);
        data[3] = (byte) type;
        data[4] = 1;
        for (int i = 0; i < name.length(); i++) {
            data[i + 5] = (byte) nameChars[i];
        }
        ToolkitDev.writeMcu(data);
    }

    // sends at most 24 bytes of the text
    public final void sendTextCommand(byte command, String text) {
        // Bytes come from the platform default charset, and the length value counts the fixed 18
        // entry. A 30-byte title sends 24 bytes with length 25 in a 28-entry frame.
        if (text != null) {
            byte[] bytes = text.getBytes();
            int textLength = 24;
            if (bytes.length <= 24) {
                textLength = bytes.length;
            }

            int[] data = new int[textLength + 4];
            data[0] = -29;
            data[1] = command;
            data[2] = (byte) (textLength + 1);
            data[3] = 18;

            for (int i = 0; i < textLength; ++i) {
                data[i + 4] = bytes[i];
            }

            ToolkitDev.writeMcu(data);
        }
    }

    public final void sendTimeCommand(int seconds) {
        // Sends only while the phone state is 5. The fields are seconds, minutes, hours and hours
        // / 24, so 3725 seconds gives 5, 2, 1 and 0.
        if (DataBt.sPhoneState == 5) {
            int[] time = new int[7];
            time[0] = -29;
            time[1] = -61;
            time[2] = 4;
            time[3] = seconds % 60;
            time[4] = (seconds % 3600) / 60;
            time[5] = seconds / 3600;
            time[6] = time[5] / 24;
            ToolkitDev.writeMcu(time);
        }

    }

    // maps a heading in degrees to one of eight sectors (1..8), 15 otherwise
    public final int computeDirectionSector(int heading) {
        int sector;
        // Values above 360 are reduced modulo 360, and negative values are counted back from 360.
        // For example, 725 becomes 5 and -30 becomes 330; exactly 360 is kept and falls in sector
        // 1.
        if (heading > 360) {
            heading %= 360;
        }
        if (heading < 0) {
            heading = 360 - Math.abs(heading % 360);
        }
        // Each sector spans 45 degrees centred on a multiple of 45. Headings 0 to 22 and 338 to
        // 360 give 1, 45 gives 2, 90 gives 3 and 330 gives 8.
        if ((((double) heading) <= 22.5d && heading >= 0) || (((double) heading) >= 337.5d && heading <= 360)) {
            sector = 1;
        }
        else if (((double) heading) > 22.5d && ((double) heading) < 67.5d) {
            sector = 2;
        }
        else if (((double) heading) >= 67.5d && ((double) heading) <= 112.5d) {
            sector = 3;
        }
        else if (((double) heading) > 112.5d && ((double) heading) < 157.5d) {
            sector = 4;
        }
        else if (((double) heading) >= 157.5d && ((double) heading) <= 202.5d) {
            sector = 5;
        }
        else if (((double) heading) > 202.5d && ((double) heading) < 247.5d) {
            sector = 6;
        }

        else if (((double) heading) >= 247.5d && ((double) heading) <= 292.5d) {
            sector = 7;
        }

        else if (((double) heading) > 292.5d && ((double) heading) < 337.5d) {
            sector = 8;
        }
        else {
            sector = 15;
        }
        return sector;
    }

    // sends a press followed by a release for the given button
    public final void sendSignalPulse(int i) {
        // Blocks the caller for 100 ms between the press frame and the release frame. Every button
        // pulse in onSwitchCommand goes through this pairing.
        ToolkitDev.writeMcu(227, 168, 2, i, 1);
        ToolkitApp.threadSleep(100L);
        ToolkitDev.writeMcu(227, 168, 2, i, 0);
    }

    public final void sendRoadNameBytes(String str) {
        int i = 0;
        // A null name is sent as two spaces. Bytes use the platform default charset, and the
        // length value counts the leading 0 entry, so a 6-byte name gives length 7 in a 10-entry
        // frame.
        if (str == null) {
            str = "  ";
        }
        byte[] bytes = str.getBytes();
        int[] frame = new int[4 + (bytes.length & 255)];
        frame[0] = -29;
        frame[1] = -54;
        frame[2] = (byte) (bytes.length + 1);
        frame[3] = 0;
        while (i < bytes.length) {
            frame[i + 4] = bytes[i];
            i++;
        }
        ToolkitDev.writeMcu(frame);
    }

    public final void sendGuideInfo() {
        // Sends nothing while navIcon is 0 or beyond the table. The segment distance goes out as
        // three bytes, lowest first, so 70000 gives 112, 17 and 1; the icon code from lookupTable
        // follows. guideState and direction come from the receiver and directionTask.
        if (this.navIcon > 0 && this.navIcon < lookupTable.length) {
            ToolkitDev.writeMcu(227, 201, 6, guideState, direction, this.segRemainDis & 255, (this.segRemainDis >> 8) & 255, (this.segRemainDis >> 16) & 255, lookupTable[this.navIcon]);
        }
    }
}
