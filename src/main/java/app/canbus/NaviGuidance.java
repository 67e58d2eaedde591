/*
 * Bridges a vehicle CAN interface and the head unit in both directions. parseFrame decodes each
 * incoming frame by the type byte at offset + 1 into numbered parameters, radar and steering
 * updates and emulated key presses. cmd and onSwitchCommand turn UI requests into MCU packets,
 * most of them through sendControl's value-then-release pair. onInit chooses behaviour from
 * CanBusState.lockState; for lock states 6 to 8 it also subscribes to phone and ID3 events and to
 * a navigation broadcast, whose fields are cached and packed by sendNaviStatus. onRelease undoes
 * those subscriptions, and lastLevelA/B, pendingIndex and matchedIndex carry state from one frame
 * to the next.
 */
package app.canbus;

import module.canbus.analysis.TypeWC2_Data;
import module.bt.EventBt;
import module.bt.DataBt;
import com.valdetra.ipc.ModuleObject;
import module.canbus.DataCanbus;
import util.ModuleCallbackList;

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
import android.util.Log;

import app.App;
import app.canbus2.ControlHub;
import com.valdetra.ipc.IModuleCallback;
import module.radio.EventRadio;
import module.sound.EventSound;
import module.canbus.analysis.Type1Xp1Data;
import util.HandlerHelper;
import util.HandlerRemove;

public class NaviGuidance extends BaseModule {
    /**
     * Static, so every instance shares it. Frame type 49 overwrites it with an unsigned byte (0 to
     * 255). Switch id 39 steps it or sets it, then clamps it to 0..7 before sending it as control
     * 11.
     */
    public static int levelIndex = 0;
    /**
     * Last absolute levels seen on channels 1 and 2 of frame type 34. parseFrame emits one key per
     * step of difference from these. resetTask zeroes both on each ACC-on, so the first frame
     * after power-up is measured from 0.
     */
    public int lastLevelA = 0;
    public int lastLevelB = 0;
    /**
     * Created only in onInit when lockState is 6, 7 or 8, so it stays null otherwise; onRelease
     * unregisters it only when it is set.
     */
    public NaviReceiver naviReceiver;
    /**
     * codeMap index of the key last pressed through frame type 33, kept until the matching release
     * frame. 255 marks no pending key, and the release path checks both bounds before indexing.
     */
    public int matchedIndex = 255;
    /**
     * Byte offset + 2 of frame type 33 with bit 7 forced on, so it is always 128..255 and can only
     * match the upper entries of codeMap.
     */
    public int roadCode;
    /**
     * Unsigned byte offset + 4 of frame type 17, looked up in codeMap.
     */
    public int keyCode;
    /**
     * codeMap index of the last recognised key from frame type 17, held until a state-0 frame
     * releases it; 255 means nothing is held.
     */
    public int pendingIndex = 255;
    /**
     * Runs on each ACC-on notification. It starts the repeating tickTask, arms it for five runs
     * and clears both level baselines, so a fresh frame 34 after power-up is compared against
     * zero.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            ControlHub.CanbusKeys.schedule(NaviGuidance.this.tickTask);
            NaviGuidance.this.tickCount = 5;
            NaviGuidance.this.lastLevelA = 0;
            NaviGuidance.this.lastLevelB = 0;
        }
    };

    /**
     * Receives the navigation broadcast registered in onInit and forwards only the fields that
     * changed, keeping the last values in the outer class fields.
     */
    public class NaviReceiver extends BroadcastReceiver {
        public NaviReceiver() {
        }

        /**
         * Compares each extra with its cached field and sends only when something changed. The
         * road name goes out at once as a type 229 string packet. Distance, direction, total time
         * and icon changes are batched into one sendNaviStatus call. An exception while reading
         * extras is printed and the rest of the broadcast is dropped, leaving the fields updated
         * up to that point.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            // Other actions, and broadcasts without extras, are ignored. Bundle.getInt returns 0
            // for an absent key, so a missing number reads as 0.
            if ("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action) && extras != null) {
                try {
                    // Any changed numeric field sets this, so several changes in one broadcast
                    // yield a single status packet.
                    boolean update=false;
                    String road_name = extras.getString("CUR_ROAD_NAME");
                    int seg_remain_dis = extras.getInt("SEG_REMAIN_DIS");
                    int route_remain_dis = extras.getInt("ROUTE_REMAIN_DIS");
                    int car_direction = extras.getInt("CAR_DIRECTION");
                    int route_all_time = extras.getInt("ROUTE_ALL_TIME");
                    int icon = extras.getInt("ICON");


                    // currentRoad starts as an empty string and is only ever given non-null names,
                    // so equals is safe to call. A null road name makes the condition false and
                    // keeps the previous name.
                    if (!currentRoad.equals(road_name) && road_name != null) {
                        Log.d("LG", "CUR_ROAD_NAME = " + currentRoad);
                        currentRoad=road_name;
                       sendStringPacket(229, currentRoad);
                    }

                    if (segRemainDis != seg_remain_dis) {
                        segRemainDis=seg_remain_dis;
                        update=true;
                    }

                    if (routeRemainDis != route_remain_dis) {
                        routeRemainDis = route_remain_dis;
                        // Both progress flags follow whether any route distance remains: 0
                        // remaining clears them, anything else sets them to 1.
                        if(routeRemainDis == 0){
                            progressFlagAlt=0;
                            progressFlag=0;
                        }else {
                            progressFlagAlt=1;
                            progressFlag=1;
                        }
                        // Progress is the percentage already driven. It is recomputed only when
                        // the remaining distance changes and is skipped when the total is 0, which
                        // avoids dividing by zero. For example, a total of 10000 with 2500
                        // remaining gives (10000 - 2500) * 100 / 10000 = 75; integer division
                        // truncates.
                        int route_all_dis = extras.getInt("ROUTE_ALL_DIS");
                        if (route_all_dis != 0) {
                            routeProgress = (route_all_dis - extras.getInt("ROUTE_REMAIN_DIS")) * 100 / route_all_dis;
                        }
                        update=true;
                    }
                    if (carDirection != car_direction) {
                        carDirection=car_direction;
                        update=true;
                    }
                    if (routeTotalTime != route_all_time) {
                        routeTotalTime = route_all_time;
                        update=true;
                    }
                    if (iconIndex != icon) {
                        iconIndex=icon;
                        update=true;
                    }
                    // After sending, the 20-second resetProgressTask is removed and posted again.
                    // It therefore fires only if no changed broadcast arrives for 20 s, and it
                    // then clears both progress flags and resends the status.
                    if(update){
                        sendNaviStatus();
                        HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), resetProgressTask);
                        HandlerHelper.postDelayed(HandlerRemove.getInstance(), resetProgressTask, 20000L);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }
    }

    /**
     * Repeating task driven by ControlHub.CanbusKeys.schedule. Each run first decrements
     * tickCount. While the count stays above 0, it writes one fixed MCU packet, but only when
     * DataMain.sAccOn is 1 and lockState is 0-3 or 6-9. When the count reaches 0 it cancels itself
     * and re-arms tickCount to 5. Starting from resetTask's 5, the runs see 4, 3, 2 and 1, so at
     * most four packets go out and the fifth run stops the task.
     */
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            NaviGuidance self = NaviGuidance.this;
            self.tickCount = self.tickCount - 1;
            if (NaviGuidance.this.tickCount > 0) {
                int accOn = DataMain.sAccOn;
                if (accOn == 1) {
                    int state = CanBusState.lockState;
                    if (state == 0 || state == 1 || state == 2 || state == 3 || state == 6 || state == 7 || state == 8 || state == 9) {
                        ToolkitDev.writeMcu(227, 2, 36, 19, 3);
                        return;
                    }
                    return;
                }
                return;
            }
            ControlHub.CanbusKeys.cancel(NaviGuidance.this.tickTask);
            NaviGuidance.this.tickCount = 5;
        }
    };
    /**
     * Starts at 0. A run before any ACC-on drops it to -1, which cancels the task at once and sets
     * the count to 5.
     */
    public int tickCount = 0;
    /**
     * Pairs of an incoming key code and the key code handed to ControlHub.CanbusKeys.sendKey,
     * searched front to back. The incoming codes are all distinct, so the first match is the only
     * one. Frame type 17 may look up any byte value, while frame type 33 reaches only codes of 128
     * and up. For example, incoming 5 sits at index 4 and maps to 3, and incoming 129 sits at
     * index 19 and maps to 0.
     */
    public int[][] codeMap = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 12}, new int[]{4, -1}, new int[]{5, 3}, new int[]{6, 4}, new int[]{7, -1}, new int[]{8, 33}, new int[]{9, 32}, new int[]{10, 18}, new int[]{11, 26}, new int[]{12, 2}, new int[]{13, 34}, new int[]{14, 35}, new int[]{15, 29}, new int[]{23, 54}, new int[]{40, 13}, new int[]{48, 1}, new int[]{49, 5}, new int[]{129, 0}, new int[]{130, 3}, new int[]{131, 4}, new int[]{133, 38}, new int[]{138, 40}, new int[]{139, 41}, new int[]{140, 42}, new int[]{141, 43}, new int[]{142, 44}, new int[]{143, 45}, new int[]{144, 36}, new int[]{145, 11}, new int[]{151, 34}, new int[]{152, 35}, new int[]{153, 32}, new int[]{154, 33}, new int[]{168, 18}, new int[]{170, 29}, new int[]{172, 2}, new int[]{173, 24}, new int[]{176, 46}, new int[]{177, 47}, new int[]{178, 48}, new int[]{179, 49}, new int[]{180, 50}, new int[]{181, 51}, new int[]{182, 3}, new int[]{183, 4}, new int[]{184, 32}, new int[]{185, 33}, new int[]{186, 22}, new int[]{188, 27}, new int[]{189, 28}, new int[]{191, 5}, new int[]{192, 25}, new int[]{193, 56}, new int[]{195, 12}};
    /**
     * Indexed directly by the broadcast ICON value. The 17 entries cover icons 0..16, and
     * sendNaviStatus sends nothing for any other icon. For example, icon 2 is sent as 7, and icons
     * 10 through 16 are all sent as 9.
     */
    public static int[] iconCodes = {0, 0, 7, 3, 8, 2, 6, 4, 9, 1, 9, 9, 9, 9, 9, 9, 9};
    /**
     * Last Bluetooth phone number forwarded by roadUpdateTask. A null number is stored as an empty
     * string, so equals can be called on this field.
     */
    public String pendingRoad = "";
    /**
     * Last Bluetooth phone state forwarded. Starting at -1 makes the first run treat any other
     * state as a change.
     */
    public int lastCommand = -1;
    /**
     * Notified on phone state and phone number changes, only under lockState 6-8. It calls
     * sendRoadName when the number changed to a non-null value or when the state changed. A null
     * number is stored as an empty string and sends nothing by itself, though a state change in
     * the same run still sends the empty string with its flag.
     */
    public Runnable roadUpdateTask = new Runnable() {
        @Override
        public void run() {
            boolean needUpdate = false;
            if (!NaviGuidance.this.getPendingRoad().equals(DataBt.sPhoneNumber)) {
                NaviGuidance.this.setPendingRoad(DataBt.sPhoneNumber);
                if (NaviGuidance.this.getPendingRoad() != null) {
                    needUpdate = true;
                } else {
                    NaviGuidance.this.setPendingRoad("");
                }
            }
            if (DataBt.sPhoneState != NaviGuidance.this.getLastCommand()) {
                NaviGuidance.this.setLastCommand(DataBt.sPhoneState);
                needUpdate = true;
            }
            if (needUpdate) {
                NaviGuidance self = NaviGuidance.this;
                self.sendRoadName(self.getPendingRoad());
            }
        }
    };
    /**
     * Each of the three send tasks sends one DataMain ID3 string as a text packet with its own
     * type byte: -110, -109 or -108. When DataMain.sAppId is 9, a second packet of the same type
     * follows with empty text, which leaves every character slot 0.
     */
    public Runnable sendTaskA = new Runnable() {
        @Override
        public void run() {
            NaviGuidance.this.sendTextPacket((byte) -110, DataMain.sId3Title);
            if (DataMain.sAppId == 9) {
                NaviGuidance.this.sendTextPacket((byte) -110, "");
            }
        }
    };
    /**
     * Same pattern as sendTaskA, with type -109 and DataMain.sId3Artist.
     */
    public Runnable sendTaskB = new Runnable() {
        @Override
        public void run() {
            NaviGuidance.this.sendTextPacket((byte) -109, DataMain.sId3Artist);
            if (DataMain.sAppId == 9) {
                NaviGuidance.this.sendTextPacket((byte) -109, "");
            }
        }
    };
    /**
     * Same pattern as sendTaskA, with type -108 and DataMain.sId3Album.
     */
    public Runnable sendTaskC = new Runnable() {
        @Override
        public void run() {
            NaviGuidance.this.sendTextPacket((byte) -108, DataMain.sId3Album);
            if (DataMain.sAppId == 9) {
                NaviGuidance.this.sendTextPacket((byte) -108, "");
            }
        }
    };
    /**
     * Last values taken from the navigation broadcast. The receiver compares incoming extras
     * against them, so a field is resent only when it differs. Distances are stored as received
     * and are scaled by 10 only when packed.
     */
    public String currentRoad="";
    public int routeRemainDis=0;
    public int segRemainDis=0;
    public int carDirection=0;
    public int routeTotalTime=0;
    public int routeProgress=0;
    public int iconIndex=0;
    /**
     * The two flags always hold the same value. They are set to 1 while route distance remains and
     * cleared to 0 when it reaches 0 or when resetProgressTask fires. They fill slots 3 and 4 of
     * the status packet.
     */
    public int progressFlag=0;
    public int progressFlagAlt=0;
    public int lastDirCode=255;
    /**
     * Posted 20 s after the last changed broadcast. It clears both progress flags and resends the
     * status, leaving the other cached values as they were.
     */
    public final Runnable resetProgressTask =new Runnable() {
        @Override
        public void run() {
            progressFlagAlt=0;
            progressFlag=0;
            sendNaviStatus();
        }
    };
    /**
     * Working value for the stepping logic of switch ids 41/42 and cmd types 12/13. It is reloaded
     * from CanBusState.slotValues 27 or 28 before each use, so nothing carries over between calls.
     */
    public int turnDir = -1;

    /**
     * Handles switch ids 33 to 42, where values[0] is the id and values[1] the new state; arrays
     * shorter than two are ignored and id 40 does nothing. Ids 33-37 map to controls 1, 2, 4, 5
     * and 6, sending 1 for any nonzero state. Id 38 sends the inverse of 0/1 to control 7 and
     * ignores other states. Every send goes through sendControl, so each call includes its
     * ToolkitApp.threadSleep(100) wait.
     */
    @Override
    public void onSwitchCommand(int[] values) {
        if (values != null && values.length >= 2) {
            switch (values[0]) {
                case 33:
                    if (values[1] != 0) {
                        sendControl(1, 1);
                        return;
                    } else {
                        sendControl(1, 0);
                        return;
                    }
                case 34:
                    if (values[1] != 0) {
                        sendControl(2, 1);
                        return;
                    } else {
                        sendControl(2, 0);
                        return;
                    }
                case 35:
                    if (values[1] != 0) {
                        sendControl(4, 1);
                        return;
                    } else {
                        sendControl(4, 0);
                        return;
                    }
                case 36:
                    if (values[1] != 0) {
                        sendControl(5, 1);
                        return;
                    } else {
                        sendControl(5, 0);
                        return;
                    }
                case 37:
                    if (values[1] != 0) {
                        sendControl(6, 1);
                        return;
                    } else {
                        sendControl(6, 0);
                        return;
                    }
                case 38:
                    if (values[1] == 1) {
                        sendControl(7, 0);
                        return;
                    } else if (values[1] == 0) {
                        sendControl(7, 1);
                        return;
                    } else {
                        return;
                    }
                // In lockState 0-2 or 9, -2 steps levelIndex down, -1 steps it up and 0..7 sets it
                // directly; other values resend the current level. The result is clamped to 0..7
                // and sent as control 11. For example, levelIndex 7 with -1 becomes 8, is clamped
                // back to 7, and 7 is sent. In other lock states, -1 sends control 11 with 0 and
                // anything else sends control 12 with 0.
                case 39:
                    int mode = CanBusState.lockState;
                    if (mode < 3 || mode == 9) {
                        if (values[1] == -2) {
                            levelIndex--;
                        } else if (values[1] == -1) {
                            levelIndex++;
                        } else if (values[1] >= 0 && values[1] <= 7) {
                            levelIndex = values[1];
                        }
                        if (levelIndex < 0) {
                            levelIndex = 0;
                        } else if (levelIndex > 7) {
                            levelIndex = 7;
                        }
                        sendControl(11, levelIndex);
                        return;
                    } else if (values[1] == -1) {
                        sendControl(11, 0);
                        return;
                    } else {
                        sendControl(12, 0);
                        return;
                    }
                case 40:
                default:
                    return;
                case 41:
                    // Steps the value held in slot 27 by one: state 0 steps down and any other
                    // state steps up. The sentinels -2 and -3 are replaced by fixed values: -2
                    // gives 30 (down) or 31 (up), and -3 gives 59 (down) or 60 (up). In lockState
                    // 0 the result is mirrored as 90 - value; in other lock states it is sent
                    // unchanged. Results at or below 30 become 255 or 254, and results at or above
                    // 60 become the other of the two, with the pairing swapped between the
                    // branches. For example, slot 45 stepped up in lockState 0 gives 46, and 44 is
                    // sent as control 12.
                    turnDir = CanBusState.slotValues[27];
                    int leftMode = CanBusState.lockState;
                    if (leftMode < 3 || leftMode == 9) {
                        if (values[1] == 0) {
                            int current = turnDir;
                            if (current == -2) {
                                turnDir = 30;
                            } else if (current == -3) {
                                turnDir = 59;
                            } else {
                                turnDir = current - 1;
                            }
                        } else {
                            int current = turnDir;
                            if (current == -2) {
                                turnDir = 31;
                            } else if (current == -3) {
                                turnDir = 60;
                            } else {
                                turnDir = current + 1;
                            }
                        }
                        if (leftMode == 0) {
                            int target = turnDir;
                            if (target <= 30) {
                                sendControl(12, 255);
                                return;
                            } else if (target >= 60) {
                                sendControl(12, 254);
                                return;
                            } else {
                                sendControl(12, 90 - target);
                                return;
                            }
                        } else {
                            int target = turnDir;
                            if (target <= 30) {
                                sendControl(12, 254);
                                return;
                            } else if (target >= 60) {
                                sendControl(12, 255);
                                return;
                            } else {
                                sendControl(12, target);
                                return;
                            }
                        }
                    } else if (values[1] != 0) {
                        // Outside lockState 0-2 and 9 the stored value is ignored, and the step is
                        // sent as its own control: 13 for up, 14 for down.
                        sendControl(13, 0);
                        return;
                    } else {
                        sendControl(14, 0);
                        return;
                    }
                case 42:
                    // Same stepping as id 41 but on slot 28, sent as control 13. Outside lockState
                    // 0-2 and 9, it sends control 15 for up or 16 for down.
                    turnDir = CanBusState.slotValues[28];
                    int rightMode = CanBusState.lockState;
                    if (rightMode < 3 || rightMode == 9) {
                        if (values[1] == 0) {
                            int current = turnDir;
                            if (current == -2) {
                                turnDir = 30;
                            } else if (current == -3) {
                                turnDir = 59;
                            } else {
                                turnDir = current - 1;
                            }
                        } else {
                            int current = turnDir;
                            if (current == -2) {
                                turnDir = 31;
                            } else if (current == -3) {
                                turnDir = 60;
                            } else {
                                turnDir = current + 1;
                            }
                        }
                        if (rightMode == 0) {
                            int target = turnDir;
                            if (target <= 30) {
                                sendControl(13, 255);
                                return;
                            } else if (target >= 60) {
                                sendControl(13, 254);
                                return;
                            } else {
                                sendControl(13, 90 - target);
                                return;
                            }
                        } else {
                            int target = turnDir;
                            if (target <= 30) {
                                sendControl(13, 254);
                                return;
                            } else if (target >= 60) {
                                sendControl(13, 255);
                                return;
                            } else {
                                sendControl(13, target);
                                return;
                            }
                        }
                    } else if (values[1] != 0) {
                        sendControl(15, 0);
                        return;
                    } else {
                        sendControl(16, 0);
                        return;
                    }
            }
        }
    }

    @Override
    public void onInit() {
        ModuleConfig moduleConfig = this.settings;
        moduleConfig.packages = new String[]{"com.valdetra.canbus"};
        moduleConfig.flagE = 1;
        moduleConfig.flagF = 1;
        moduleConfig.flagG = 1;
        moduleConfig.flagO = 1;
        moduleConfig.flagI = 1;
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.flagI = 0;
        }
        int mode = CanBusState.lockState;
        if (mode == 3 || mode == 4 || mode == 5) {
            this.settings.flagQ = 1;
        } else {
            this.settings.flagQ = 0;
        }
        // Only when CanBusState.isEnabled() does TypeWC2_Data.mCarDisNormal2 join queue J and
        // follow radio frequency and band changes.
        if (CanBusState.isEnabled()) {
            CanbusFactory.addToQueueJ(TypeWC2_Data.mCarDisNormal2);
            EventRadio.NE_RADIO_FREQ.addNotify(TypeWC2_Data.mCarDisNormal2, 1);
            EventRadio.NE_RADIO_BAND.addNotify(TypeWC2_Data.mCarDisNormal2, 1);
        }
        // Registered in every lock state, so each ACC-on re-arms tickTask.
        EventMain.NE_ACC_ON.addNotify(this.resetTask, 1);
        int naviMode = CanBusState.lockState;
        // Phone, ID3 and navigation handling exist only for lockState 6, 7 and 8. The first
        // sendNaviStatus pushes the initial cached values, with every distance, flag, progress and
        // time at 0.
        if (naviMode == 6 || naviMode == 7 || naviMode == 8) {
            EventBt.NE_PHONE_STATE.addNotify(this.roadUpdateTask, 1);
            EventBt.NE_PHONE_NUMBER.addNotify(this.roadUpdateTask, 1);
            EventMain.NE_ID3_TITLE.addNotify(this.sendTaskA, 1);
            EventMain.NE_ID3_ALBUM.addNotify(this.sendTaskB, 1);
            EventMain.NE_ID3_ARTIST.addNotify(this.sendTaskC, 1);
            this.naviReceiver = new NaviReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
            App.getInstance().registerReceiver(this.naviReceiver, intentFilter);
            sendNaviStatus();
        }
        // Lists exactly the switch ids that onSwitchCommand acts on; 40 is left out, matching its
        // empty case.
        this.settings.flagM = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42};
    }

    /**
     * Dispatches UI command types. Types 1, 2 and 4 to 10 forward values[0] as the control of the
     * same number. Types 3 and 14 choose among controls 3, 14 and 26 by lock state. Types 12 and
     * 13 step slot values the same way switch ids 41/42 do. Types 16 and 17 write raw packets.
     * Where values is checked, a null or empty array does nothing.
     */
    @Override
    public void cmd(int type, int[] values, float[] floatValues, String[] stringValues) {
        switch (type) {
            case 0:
                if (values != null && values.length > 1) {
                    // With two values the id and value are sent raw in one packet, with no
                    // release. With one value that id is sent through sendControl with value 0.
                    ToolkitDev.writeMcu(227, 2, 61, (byte) values[0], values[1]);
                    return;
                } else if (values != null && values.length > 0) {
                    sendControl(values[0], 0);
                    return;
                }
                break;
            case 1:
                if (values != null && values.length > 0) {
                    sendControl(1, values[0]);
                    return;
                }
                break;
            case 2:
                if (values != null && values.length > 0) {
                    sendControl(2, values[0]);
                    return;
                }
                break;
            // In lockState 0-2 or 9, type 3 uses control 3; elsewhere it uses control 26. Type 14
            // below is its counterpart, using control 14 there and control 3 elsewhere.
            case 3:
                if (values != null && values.length > 0) {
                    int mode = CanBusState.lockState;
                    if (mode < 3 || mode == 9) {
                        sendControl(3, values[0]);
                        return;
                    } else {
                        sendControl(26, values[0]);
                        return;
                    }
                }
                break;
            case 4:
                if (values != null && values.length > 0) {
                    sendControl(4, values[0]);
                    return;
                }
                break;
            case 5:
                if (values != null && values.length > 0) {
                    sendControl(5, values[0]);
                    return;
                }
                break;
            case 6:
                if (values != null && values.length > 0) {
                    sendControl(6, values[0]);
                    return;
                }
                break;
            case 7:
                if (values != null && values.length > 0) {
                    sendControl(7, values[0]);
                    return;
                }
                break;
            case 8:
                if (values != null && values.length > 0) {
                    sendControl(8, values[0]);
                    return;
                }
                break;
            case 9:
                if (values != null && values.length > 0) {
                    sendControl(9, values[0]);
                    return;
                }
                break;
            case 10:
                if (values != null && values.length > 0) {
                    sendControl(10, values[0]);
                    return;
                }
                break;
            // Type 11 sends only nonzero values; 0, null or empty input does nothing.
            case 11:
                if (values != null && values.length > 0 && values[0] != 0) {
                    sendControl(11, values[0]);
                    return;
                }
                return;
            // Mirrors switch id 41, with the direction taken from values[0]: 0 steps down,
            // anything else steps up. Outside lockState 0-2 and 9, a down step sends control 14
            // and an up step sends control 13.
            case 12:
                turnDir = CanBusState.slotValues[27];
                int leftMode = CanBusState.lockState;
                if (leftMode < 3 || leftMode == 9) {
                    if (values[0] == 0) {
                        int current = turnDir;
                        if (current == -2) {
                                turnDir = 30;
                            } else if (current == -3) {
                                turnDir = 59;
                            } else {
                                turnDir = current - 1;
                            }
                    } else {
                        int current = turnDir;
                        if (current == -2) {
                            turnDir = 31;
                        } else if (current == -3) {
                            turnDir = 60;
                        } else {
                            turnDir = current + 1;
                        }
                    }
                    if (leftMode == 0) {
                        int target = turnDir;
                        if (target <= 30) {
                            sendControl(12, 255);
                            return;
                        }
                        if (target >= 60) {
                            sendControl(12, 254);
                            return;
                        }
                        sendControl(12, 90 - target);
                        return;
                    }
                    int target = turnDir;
                    if (target <= 30) {
                        sendControl(12, 254);
                        return;
                    }
                    if (target >= 60) {
                        sendControl(12, 255);
                        return;
                    }
                    sendControl(12, target);
                    return;
                } else if (values[0] == 0) {
                    sendControl(14, 0);
                    return;
                } else {
                    sendControl(13, 0);
                    return;
                }
            // Mirrors switch id 42 on slot 28. Outside lockState 0-2 and 9, a down step sends
            // control 16 and an up step sends control 15.
            case 13:
                turnDir = CanBusState.slotValues[28];
                int rightMode = CanBusState.lockState;
                if (rightMode < 3 || rightMode == 9) {
                    if (values[0] == 0) {
                        int current = turnDir;
                        if (current == -2) {
                            turnDir = 30;
                        } else if (current == -3) {
                            turnDir = 59;
                        } else {
                            turnDir = current - 1;
                        }
                    } else {
                        int current = turnDir;
                        if (current == -2) {
                            turnDir = 31;
                        } else if (current == -3) {
                            turnDir = 60;
                        } else {
                            turnDir = current + 1;
                        }
                    }
                    if (rightMode == 0) {
                        int target = turnDir;
                        if (target <= 30) {
                            sendControl(13, 255);
                            return;
                        }
                        if (target >= 60) {
                            sendControl(13, 254);
                            return;
                        }
                        sendControl(13, 90 - target);
                        return;
                    }
                    int target = turnDir;
                    if (target <= 30) {
                        sendControl(13, 254);
                        return;
                    }
                    if (target >= 60) {
                        sendControl(13, 255);
                        return;
                    }
                    sendControl(13, target);
                    return;
                } else if (values[0] == 0) {
                    sendControl(16, 0);
                    return;
                } else {
                    sendControl(15, 0);
                    return;
                }
            case 14:
                if (values != null && values.length > 0) {
                    int mode = CanBusState.lockState;
                    if (mode < 3 || mode == 9) {
                        sendControl(14, values[0]);
                        return;
                    } else {
                        sendControl(3, values[0]);
                        return;
                    }
                }
                break;
            // Writes values[0] and values[1] straight into a 109 packet when hasLength(values, 2)
            // is true.
            case 16:
                if (hasLength(values, 2)) {
                    ToolkitDev.writeMcu(227, 2, 109, values[0], values[1]);
                    return;
                }
                break;
            // Writes packet 111 with both values followed by two zeros when hasLength(values, 2)
            // is true.
            case 17:
                if (hasLength(values, 2)) {
                    ToolkitDev.writeMcu(227, 4, 111, values[0], values[1], 0, 0);
                    return;
                }
                return;
            default:
                return;
        }

    }

    /**
     * Decodes one frame whose type is the unsigned byte at offset + 1; unknown types are ignored.
     * Most types turn bits or bytes into numbered parameters through CanbusFactory.sendParam.
     * Types 17, 33 and 34 emit key events, and types 17, 41, 49 and 65 also depend on lockState.
     * Multi-byte numbers are big-endian, and bytes read without a mask are signed, so 0xFF arrives
     * as -1. len is read only by type 240.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int len) {
        switch (data[offset + 1] & 255) {
            // Bit 1 of byte offset + 2 drives the radar state. The key code at offset + 4 is
            // looked up in codeMap, and a match is remembered in pendingIndex. A state of 1 at
            // offset + 5 sends the mapped key with 0. A state of 0 sends the remembered key with 1
            // and clears pendingIndex. Any other state does neither. For example, code 5 with
            // state 1 sends key 3 with 0, and a following state-0 frame with no matching code
            // sends key 3 with 1.
            case 17:
                if (CanBusState.isEnabled() || CanBusState.lockState == 6) {
                    if ((data[(offset + 2)] & 0x02) != 0) {
                        CanbusFactory.setRadarState(1);
                    } else {
                        CanbusFactory.setRadarState(0);
                    }
                    int navi = (data[offset + 4]);
                    int naviState = (data[offset + 5]);
                    keyCode = navi & 0xFF;
                    int i;
                    for (i = 0; i < codeMap.length; i++) {
                        if (keyCode == codeMap[i][0]) {
                            if (keyCode != 0) {
                                pendingIndex = i;
                                break;
                            } else {
                                break;
                            }
                        }
                    }
                    // i still holds the match index, or codeMap.length when nothing matched, so
                    // the bounds check stops an unknown code from pressing anything.
                    if (naviState == 1) {
                        if (i < codeMap.length) {
                            ControlHub.CanbusKeys.sendKey(codeMap[i][1], 0);
                        }
                    } else if (naviState == 0) {
                        // The release uses the remembered index rather than this frame's code. The
                        // key released is therefore the one from the last matched frame.
                        if (pendingIndex < codeMap.length && pendingIndex != 255) {
                            ControlHub.CanbusKeys.sendKey(codeMap[pendingIndex][1], 1);
                        }
                        pendingIndex = 255;
                    }
                }
                // Outside lockState 9 the steering update comes from this frame. It passes bytes
                // offset + 9 and offset + 8, both unsigned, in that order with the constant 540.
                // In lockState 9 the update comes from frame type 41 instead.
                if (CanBusState.lockState != 9) {
                    int steerA = data[(offset + 9)];
                    int steerB = data[(offset + 8)];
                    steerA = steerA & 255;
                    CanbusFactory.sendSteerAngleSigned16(steerA, steerB & 255, true, 540);
                    return;
                }
                return;
            case 18:
                // Bits 7 to 3 of byte offset + 4 become parameters 1 to 5, one bit each.
                byte doorBits = data[(offset + 4)];
                // the order of the first two flags depends on the vehicle side setting
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusFactory.sendParam(1, (doorBits >> 7) & 1);
                    CanbusFactory.sendParam(2, (doorBits >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (doorBits >> 6) & 1);
                    CanbusFactory.sendParam(2, (doorBits >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (doorBits >> 5) & 1);
                CanbusFactory.sendParam(4, (doorBits >> 4) & 1);
                CanbusFactory.sendParam(5, (doorBits >> 3) & 1);
                return;
            // Works like type 17 for the second key set. The code at offset + 2 gets bit 7 forced
            // on, so 1 becomes 129, which is index 19 and key 0. Byte offset + 3 carries the
            // state: any nonzero state presses the key, and 0 releases the key held in
            // matchedIndex. A code not found in codeMap sends nothing on press and leaves
            // matchedIndex as it was.
            case 33:
                if (CanBusState.isEnabled()) {
                    int k = (data[offset + 3]);
                    roadCode = (((data[offset + 2])) & 0xFF) | 128;
                    int i;
                    for (i = 0; i < codeMap.length; i++) {
                        if (roadCode == codeMap[i][0]) {
                            if(roadCode!=0) matchedIndex=i;
                            break;
                        }
                    }
                    k = k & 255;
                    if (k != 0) {
                        if (i < codeMap.length) {
                            ControlHub.CanbusKeys.sendKey(codeMap[i][1], 0);
                        }
                        return;
                    }
                    if (matchedIndex < codeMap.length && matchedIndex != 255) {
                        ControlHub.CanbusKeys.sendKey(codeMap[matchedIndex][1], 1);
                    }
                    matchedIndex = 255;
                    return;
                }
                return;
            // Byte offset + 2 picks the channel, and offset + 3 is a new absolute level. The
            // difference from the stored level is replayed as that many presses followed by one
            // release. Channel 1 uses key 7 upward and key 8 downward; channel 2 uses key 31
            // upward and key 30 downward. For example, lastLevelA 3 and a new level 5 send key 7
            // with 0 twice, then key 7 with 1, and store 5. Equal levels and other channels send
            // nothing.
            case 34:
                if (CanBusState.isEnabled()) {
                    int k = (data[offset + 2]);
                    int naviValue = (data[offset + 3]);
                    if (k == 1) {
                        if (naviValue != lastLevelA) {
                            if (naviValue > lastLevelA) {
                                for (int k2 = 0; k2 < naviValue - lastLevelA; k2++) {
                                    ControlHub.CanbusKeys.sendKey(7, 0);
                                }
                                ControlHub.CanbusKeys.sendKey(7, 1);
                            } else if (naviValue < lastLevelA) {
                                for (int k2 = 0; k2 < lastLevelA - naviValue; k2++) {
                                    ControlHub.CanbusKeys.sendKey(8, 0);
                                }
                                ControlHub.CanbusKeys.sendKey(8, 1);
                            }
                            lastLevelA = naviValue;
                        }
                    } else if (k == 2 && naviValue != lastLevelB) {
                        if (naviValue > lastLevelB) {
                            for (int k2 = 0; k2 < naviValue - lastLevelB; k2++) {
                                ControlHub.CanbusKeys.sendKey(31, 0);
                            }
                            ControlHub.CanbusKeys.sendKey(31, 1);
                        } else if (naviValue < lastLevelB) {
                            for (int k2 = 0; k2 < lastLevelB - naviValue; k2++) {
                                ControlHub.CanbusKeys.sendKey(30, 0);
                            }
                            ControlHub.CanbusKeys.sendKey(30, 1);
                        }
                        lastLevelB = naviValue;
                    }
                }
                return;
            // Used only in lockState 9. Bytes offset + 2 and offset + 3 go to the steering update
            // as signed values, with the constant 19918.
            case 41:
                if (CanBusState.lockState == 9) {
                    CanbusFactory.sendSteerAngleSigned16((data[(offset + 2)]), (data[(offset + 3)]), true, 19918);
                    return;
                }
                return;
            // Packs many settings. Bits of bytes offset + 2 to offset + 5 go to parameters. Byte
            // offset + 6 is sent whole as 77 and also decoded into three flags. Byte offset + 7
            // becomes both parameter 21 and levelIndex. Bytes offset + 8 and offset + 9 become
            // slots 27 and 28, which switch ids 41/42 later step.
            case 49:
                int flags = (data[(offset + 2)]);
                CanbusFactory.sendParam(10, (flags >> 6) & 1);
                CanbusFactory.sendParam(14, (flags >> 2) & 1);
                // The two low bits drive parameters 11 and 53: 0 clears both, 1 turns 11 on and 53
                // off, 3 sets both, and 2 sends neither.
                int lowBits = flags & 3;
                if (lowBits != 0) {
                    if (lowBits != 1) {
                        if (lowBits == 3) {
                            CanbusFactory.sendParam(11, 1);
                            CanbusFactory.sendParam(53, 1);
                        }
                    } else {
                        CanbusFactory.sendParam(11, 1);
                        CanbusFactory.sendParam(53, 0);
                    }
                } else {
                    CanbusFactory.sendParam(11, 0);
                    CanbusFactory.sendParam(53, 0);
                }
                byte data2 = data[(offset + 3)];
                CanbusFactory.sendParam(17, (data2 >> 7) & 1);
                CanbusFactory.sendParam(65, (data2 >> 6) & 1);
                CanbusFactory.sendParam(66, (data2 >> 5) & 1);
                CanbusFactory.sendParam(12, (data2 >> 4) & 1);
                CanbusFactory.sendParam(13, (data2 >> 3) & 1);
                byte modeBits = data[(offset + 4)];
                CanbusFactory.sendParam(69, (modeBits >> 6) & 3);
                CanbusFactory.sendParam(16, (modeBits >> 5) & 1);
                CanbusFactory.sendParam(30, (modeBits >> 2) & 3);
                CanbusFactory.sendParam(29, (modeBits >> 0) & 3);
                CanbusFactory.sendParam(32, (data[offset + 5] >> 2) & 3);
                CanbusFactory.sendParam(31, (data[offset + 5] >> 0) & 3);
                byte data3 = data[(offset + 6)];
                CanbusFactory.sendParam(77, data3 & 0xFF);
                int thirdFlag;
                int secondFlag;
                int firstFlag;
                // Maps the signed byte to flags 18, 19 and 20. The values give: 2 → 1,0,0; 3 →
                // 0,0,1; 4 → 1,0,1; 5 → 0,1,1; 6 → 0,1,0; 7 → 1,1,0; 10 → 1,1,1. Any other value,
                // including a negative one, clears all three. The default label placed before case
                // 10 does not change this, because Java matches case labels regardless of their
                // order.
                switch (data3) {
                    case 2:
                        firstFlag = 1;
                        secondFlag = 0;
                        thirdFlag = 0;
                        break;
                    case 3:
                        thirdFlag = 1;
                        firstFlag = 0;
                        secondFlag = 0;
                        break;
                    case 4:
                        firstFlag = 1;
                        thirdFlag = 1;
                        secondFlag = 0;
                        break;
                    case 5:
                        firstFlag = 0;
                        secondFlag = 1;
                        thirdFlag = 1;
                        break;
                    case 6:
                        firstFlag = 0;
                        secondFlag = 1;
                        thirdFlag = 0;
                        break;
                    case 7:
                        thirdFlag = 0;
                        firstFlag = 1;
                        secondFlag = 1;
                        break;
                    default:
                        firstFlag = 0;
                        secondFlag = 0;
                        thirdFlag = 0;
                        break;
                  case 10:
                        firstFlag = 1;
                        secondFlag = 1;
                        thirdFlag = 1;
                        break;
                }
                CanbusFactory.sendParam(18, firstFlag);
                CanbusFactory.sendParam(19, secondFlag);
                CanbusFactory.sendParam(20, thirdFlag);
                byte data4 = data[(offset + 7)];
                // Parameter 21 gets the signed byte while levelIndex gets it unsigned, so 0xFF is
                // sent as -1 but stored as 255.
                CanbusFactory.sendParam(21, data4);
                levelIndex = data4 & 0xFF;
                byte data5 = data[(offset + 8)];
                byte data6 = data[(offset + 9)];
                // When the persisted system property is true, the two bytes are swapped before
                // decoding.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    data5 = data[(offset + 9)];
                    data6 = data[(offset + 8)];
                }
                // In lockState 0 and 3, a raw value is mirrored as 90 minus the unsigned byte, and
                // the sentinel bytes 0xFE and 0xFF become -3 and -2. In other lock states the byte
                // is kept as is, and the sentinels map the other way: 0xFE to -2 and 0xFF to -3.
                // For example, raw 44 in lockState 0 is stored as 46. The stepping code in cmd and
                // onSwitchCommand uses -2 and -3 as fixed starting points.
                if (CanBusState.lockState == 0 || CanBusState.lockState == 3) {
                    int leftTemp = data5 & 255;
                    int rightTemp = data6 & 255;
                    if (data5 != -2) {
                        if (data5 != -1) {
                            CanbusFactory.sendParam(27, 90 - leftTemp);
                        } else {
                            CanbusFactory.sendParam(27, -2);
                        }
                    } else {
                        CanbusFactory.sendParam(27, -3);
                    }
                    if (data6 != -2) {
                        if (data6 != -1) {
                            CanbusFactory.sendParam(28, 90 - rightTemp);
                        } else {
                            CanbusFactory.sendParam(28, -2);
                        }
                    } else {
                        CanbusFactory.sendParam(28, -3);
                    }
                } else {
                    if (data5 != -2) {
                        if (data5 != -1) {
                            CanbusFactory.sendParam(27, data5 & 255);
                        } else {
                            CanbusFactory.sendParam(27, -3);
                        }
                    } else {
                        CanbusFactory.sendParam(27, -2);
                    }
                    if (data6 != -2) {
                        if (data6 != -1) {
                            CanbusFactory.sendParam(28, data6 & 255);
                        } else {
                            CanbusFactory.sendParam(28, -3);
                        }
                    } else {
                        CanbusFactory.sendParam(28, -2);
                    }
                }
                // The unsigned byte at offset + 13 goes to TypeWC2_Data.CarTemperature only when
                // the bus is enabled or lockState is 6.
                if (CanBusState.isEnabled() || CanBusState.lockState == 6) {
                    TypeWC2_Data.CarTemperature(data[(offset + 13)] & 255);
                }
                return;
            // Big-endian 16-bit values: bytes offset + 4/5 go to both 99 and 1032, and offset +
            // 6/7 go to 98. For example, 0x01 and 0x2C give 256 + 44 = 300. The masks stop a
            // signed high byte from spreading its sign.
            case 50:
                CanbusFactory.sendParam(99, ((data[(offset + 4)] << 8) & 65280) | (data[(offset + 5)] & 255));
                CanbusFactory.sendParam(1032, ((data[(offset + 4)] << 8) & 65280) | (data[(offset + 5)] & 255));
                CanbusFactory.sendParam(98, ((data[(offset + 6)] << 8) & 65280) | (data[(offset + 7)] & 255));
                return;
            // Parameter 106 is a 24-bit big-endian value from bytes offset + 6, 7 and 8. For
            // example, 0x01, 0x02 and 0x03 give 65536 + 512 + 3 = 66051.
            case 52:
                CanbusFactory.sendParam(105, ((data[(offset + 4)] << 8) & 65280) | (data[(offset + 5)] & 255));
                CanbusFactory.sendParam(106, ((data[(offset + 8)] & 255) | ((data[(offset + 6)] << 16) & 16711680) | ((data[(offset + 7)] << 8) & 65280)));
                return;
            case 63:
                int bits = (data[(offset + 2)]);
                CanbusFactory.sendParam(103, (bits >> 5) & 1);
                CanbusFactory.sendParam(104, (bits >> 4) & 1);
                return;
            case 104:
                // Bits 7, 4 and 3 of byte offset + 3 go to 100, 101 and 102, and bit 4 is also
                // sent as 37.
                CanbusFactory.sendParam(100, (data[(offset + 3)] >> 7) & 1);
                CanbusFactory.sendParam(101, (data[(offset + 3)] >> 4) & 1);
                CanbusFactory.sendParam(37, (data[(offset + 3)] >> 4) & 1);
                CanbusFactory.sendParam(102, (data[(offset + 3)] >> 3) & 1);
                return;
            // When the bus is enabled or lockState is 6, rear distances from bytes offset + 2 to 5
            // are converted and sent. The raw front bytes at offset + 6 to 9 first decide the
            // radar view. If all four are above 7, radar(0) hides it. Otherwise, if any byte
            // differs from the stored value and DataMain.sHostBackcar is 0, radar(1) is called,
            // radarnum is set to 4 and the countdown task is scheduled. The stored values are
            // updated only after this comparison, so each frame is compared with the previous one.
            case 65:
                if (CanBusState.isEnabled() || CanBusState.lockState == 6) {
                    HandlerMain.radarRl(TypeWC2_Data.CarGetRadarDistance(data[(offset + 2)] & 255));
                    HandlerMain.radarRml(TypeWC2_Data.CarGetRadarDistance(data[(offset + 3)] & 255));
                    HandlerMain.radarRmr(TypeWC2_Data.CarGetRadarDistance(data[(offset + 4)] & 255));
                    HandlerMain.radarRr(TypeWC2_Data.CarGetRadarDistance(data[(offset + 5)] & 255));
                    int mA = data[(offset + 6)] & 255;
                    int mB = data[(offset + 7)] & 255;
                    int mC = data[(offset + 8)] & 255;
                    int mD = data[(offset + 9)] & 255;
                    if (mA > 7 && mB > 7 && mC > 7 && mD > 7) {
                        HandlerMain.radar(0);
                    } else if (!(Type1Xp1Data.RadarFl == mA && Type1Xp1Data.RadarFml == mB && Type1Xp1Data.RadarFmr == mC && Type1Xp1Data.RadarFr == mD) && DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        ControlHub.CommandPackets.radarnum = 4;
                        ControlHub.CanbusKeys.schedule(ControlHub.CommandPackets.countdownTask);
                    }
                    Type1Xp1Data.RadarFl = mA;
                    Type1Xp1Data.RadarFml = mB;
                    Type1Xp1Data.RadarFmr = mC;
                    Type1Xp1Data.RadarFr = mD;
                    HandlerMain.radarFl(TypeWC2_Data.CarGetRadarDistance(data[(offset + 6)] & 255));
                    HandlerMain.radarFml(TypeWC2_Data.CarGetRadarDistance(data[(offset + 7)] & 255));
                    HandlerMain.radarFmr(TypeWC2_Data.CarGetRadarDistance(data[(offset + 8)] & 255));
                    HandlerMain.radarFr(TypeWC2_Data.CarGetRadarDistance(data[(offset + 9)] & 255));
                }
                return;
            // Four big-endian 16-bit values from bytes offset + 4 to offset + 11 go to parameters
            // 107 to 110 in order.
            case 72:
                CanbusFactory.sendParam(107, ((data[offset + 4] << 8) & 65280) | (data[offset + 5] & 255));
                CanbusFactory.sendParam(108, ((data[offset + 6] << 8) & 65280) | (data[offset + 7] & 255));
                CanbusFactory.sendParam(109, ((data[offset + 8] << 8) & 65280) | (data[offset + 9] & 255));
                CanbusFactory.sendParam(110, ((data[offset + 10] << 8) & 65280) | (data[offset + 11] & 255));
                return;
            // Splits bytes into 4-bit and 2-bit fields. Byte offset + 4 is sent whole as 111, and
            // offset + 5 is not read.
            case 97:
                CanbusFactory.sendParam(111, data[(offset + 4)] & 255);
                CanbusFactory.sendParam(112, (data[(offset + 3)] >> 4) & 15);
                CanbusFactory.sendParam(113, (data[(offset + 3)] >> 0) & 15);
                CanbusFactory.sendParam(114, (data[(offset + 6)] >> 4) & 15);
                CanbusFactory.sendParam(115, (data[(offset + 6)] >> 0) & 15);
                CanbusFactory.sendParam(116, (data[(offset + 7)] >> 4) & 15);
                CanbusFactory.sendParam(117, (data[(offset + 7)] >> 0) & 15);
                CanbusFactory.sendParam(118, (data[(offset + 8)] >> 4) & 15);
                CanbusFactory.sendParam(119, (data[(offset + 8)] >> 2) & 3);
                CanbusFactory.sendParam(120, (data[(offset + 8)] >> 0) & 3);
                CanbusFactory.sendParam(121, (data[(offset + 9)] >> 4) & 15);
                CanbusFactory.sendParam(122, (data[(offset + 9)] >> 0) & 15);
                CanbusFactory.sendParam(123, (data[(offset + 10)] >> 4) & 15);
                CanbusFactory.sendParam(124, (data[(offset + 10)] >> 2) & 3);
                CanbusFactory.sendParam(125, (data[(offset + 10)] >> 0) & 3);
                return;
            // Builds the display name from the len - 2 bytes after the two leading bytes, using
            // the platform default charset of the String constructor.
            case 240:
                CanbusFactory.setDisplayName(new String(data, offset + 2, len - 2));
                break;
        }
    }

    /**
     * Removes the queue entry and every notification onInit may add, running each removal whatever
     * the lock state was. The receiver is unregistered only if it was created. tickTask is
     * cancelled so no ACC-on burst keeps running after release.
     */
    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(TypeWC2_Data.mCarDisNormal2);
        EventSound.NE_VOL_SRC.removeNotify(TypeWC2_Data.refreshVolume);
        EventSound.NE_MUTE_SRC.removeNotify(TypeWC2_Data.refreshVolume);
        EventRadio.NE_RADIO_FREQ.removeNotify(TypeWC2_Data.mCarDisNormal2);
        EventRadio.NE_RADIO_BAND.removeNotify(TypeWC2_Data.mCarDisNormal2);
        EventBt.NE_PHONE_STATE.removeNotify(this.roadUpdateTask);
        EventBt.NE_PHONE_NUMBER.removeNotify(this.roadUpdateTask);
        EventMain.NE_ID3_TITLE.removeNotify(this.sendTaskA);
        EventMain.NE_ID3_ALBUM.removeNotify(this.sendTaskB);
        EventMain.NE_ID3_ARTIST.removeNotify(this.sendTaskC);
        if (this.naviReceiver != null) {
            App.getInstance().unregisterReceiver(this.naviReceiver);
        }
        EventMain.NE_ACC_ON.removeNotify(this.resetTask);
        ControlHub.CanbusKeys.cancel(this.tickTask);
    }

    // sends the given value of the control followed by its release (0)
    public final void sendControl(int id, int value) {
        // Writes the value, waits in ToolkitApp.threadSleep(100), then writes 0 for the same id,
        // so the calling thread is held for that wait on every call. The id is cast to a byte, so
        // ids above 127 go out as negative bytes.
        ToolkitDev.writeMcu(227, 2, 61, (byte) id, value);
        ToolkitApp.threadSleep(100);
        ToolkitDev.writeMcu(227, 2, 61, (byte) id, 0);
    }

    /**
     * Maps a heading in degrees to one of eight 45-degree sectors, returning 7 around 0 and
     * counting clockwise through 8, 1, 2 and on to 6. Angles above 360 are reduced modulo 360, and
     * negative angles are wrapped into 0..360. For example, 450 becomes 90 and gives 1, and -90
     * becomes 270 and gives 5. An exact 360 is not reduced and falls in the range for 7.
     */
    public final int angleToDirection(int angle) {
        if (angle > 360) {
            angle %= 360;
        }
        if (angle < 0) {
            angle = 360 - Math.abs(angle % 360);
        }
        double angleD = (double) angle;

        if ((angleD <= 22.5 && angle >= 0) || (angleD >= 337.5 && angle <= 360))
            return 7;
        if (angleD > 22.5 && angleD < 67.5) // 右上，东北
            return 8;
        if (angleD >= 67.5 && angleD <= 112.5) // 正右，正东
            return 1;
        if (angleD > 112.5 && angleD < 157.5) // 右下，东南
            return 2;
        if (angleD >= 157.5 && angleD <= 202.5) // 正下，正南
            return 3;
        if (angleD > 202.5 && angleD < 247.5) // 左下，西南
            return 4;
        if (angleD >= 247.5 && angleD <= 292.5) // 正左，正西
            return 5;
        if (angleD > 292.5 && angleD < 337.5) // 左上，西北
            return 6;
        return 15;
    }

    /**
     * Packs text into a 34-slot packet: 227, 31, the type, a zero at slot 3, then up to 30 bytes
     * of the platform default encoding from slot 4. Longer text is cut at 30 bytes. Null is sent
     * as empty text, leaving all text slots 0. Bytes keep their Java sign, so a byte above 0x7F is
     * stored as a negative int.
     */
    public final void sendStringPacket(int type, String text) {
        if (text == null) {
            text = "";
        }
        int[] data = new int[(4 + 30)];
        byte[] ary = text.getBytes();
        data[0] = 227;
        data[1] = 31;
        data[2] = type;
        int len = ary.length > 30 ? 30 : ary.length;
        for (int t = 0; t < len; t++) {
            data[t + 4] = ary[t];
        }
        ToolkitDev.writeMcu(data);
    }


    /**
     * Builds the 22-slot status packet from the cached navigation fields, and sends nothing while
     * iconIndex is outside iconCodes. Both distances are scaled by 10 and written big-endian in
     * four bytes. The heading becomes a sector code through angleToDirection, and the total time
     * is split into whole hours and leftover minutes. For example, segRemainDis 1234 gives 12340 =
     * 0x3034, so slots 5-8 are 0, 0, 48, 52. routeTotalTime 5000 gives 1 hour and 1400 / 60 = 23
     * minutes, dropping the last 20 seconds.
     */
    public final void sendNaviStatus() {
        if (iconIndex < 0 || iconIndex >= iconCodes.length) {
            return;
        }
        int remain1 = segRemainDis * 10;
        int remain2 = routeRemainDis * 10;
        int[] d = new int[22];
        d[0] = 227;
        d[1] = 19;
        d[2] = 228;
        d[3] = progressFlagAlt;
        d[4] = progressFlag;
        d[5] = (remain1 >> 24) & 255;
        d[6] = (remain1 >> 16) & 255;
        d[7] = (remain1 >> 8) & 255;
        d[8] = remain1 & 255;
        // routeProgress fills a single slot, holding the last percentage the receiver computed.
        d[9] = routeProgress;
        d[10] = (remain2 >> 24) & 255;
        d[11] = (remain2 >> 16) & 255;
        d[12] = (remain2 >> 8) & 255;
        d[13] = remain2 & 255;
        d[14] = angleToDirection(carDirection);
        d[15] = 0;
        d[16] = 0;
        int total = routeTotalTime;
        d[17] = total / 3600;
        d[18] = (total % 3600) / 60;
        d[19] = iconCodes[iconIndex];
        d[20] = 0;
        d[21] = 0;
        ToolkitDev.writeMcu(d);
    }

    /**
     * Packs up to 15 characters into a 35-slot packet headed by 227, 32 and the type. Each
     * character takes two slots, high byte first, starting at slot 3, and each value is cut to its
     * low 16 bits. For example, "AB" fills slots 3 to 6 with 0, 65, 0, 66 and leaves the rest 0.
     * Null or empty text sends the header with every text slot 0.
     */
    public final void sendTextPacket(byte type, String text) {
        if (text == null) {
            text = "";
        }
        int[] data = new int[(3 + 32)];
        data[0] = 227;
        data[1] = 32;
        data[2] = type;
        int len = text.length() > 15 ? 15 : text.length();
        for (int t = 0; t < len; t++) {
            int txt = text.codePointAt(t);
            data[(t * 2) + 3] = (txt >> 8) & 255;
            data[(t * 2) + 4] = txt & 255;
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * Answers a registration at once with the current value of the requested slot, for indexes 0
     * to 125. Other indexes get no reply.
     */
    @Override
    public void register(IModuleCallback request, int index, int mask) {
        if (index >= 0 && index < 126) {
            ModuleCallbackList.update(request, index, CanBusState.slotValues[index]);
        }
    }

    private String getPendingRoad() {
        return this.pendingRoad;
    }

    private void setPendingRoad(String road) {
        pendingRoad=road;
    }

    private int getLastCommand() {
        return this.lastCommand;
    }

    private void setLastCommand(int command) {
        lastCommand=command;
    }

    /**
     * Sends up to 12 characters of the text plus a call-state flag in a 30-slot packet. The header
     * values 227, 27 and 205 are cast to byte first. Characters start at slot 6, high byte then
     * low, so 12 characters fill slots 6 to 29 and slots 4 and 5 stay 0. Null text sends nothing,
     * and empty text still sends the flag.
     */
    public final void sendRoadName(String road) {
        int[] dataGui;
        int len=0;
        if(road==null)return;
        if(road.length()>12){
            len=12;
        }else {
            len=road.length();
        }
        byte[] temp = new byte[12];
        byte[] dataRoad = road.getBytes();
        for(int i=0;i<len;i++){
            temp[i]=dataRoad[i];
        }
        // The flag follows DataBt.sPhoneState: 2 gives 0, 3 gives 2, 4 gives 1, 5 gives 4, and 0
        // or any other state gives 6.
        int flag = 6;
        int state = DataBt.sPhoneState;
        if (state != 0) {
            if (state == 2) {
                flag = 0;
            } else if (state == 3) {
                flag = 2;
            } else if (state == 4) {
                flag = 1;
            } else if (state != 5) {
                flag = 6;
            } else {
                flag = 4;
            }
        }
        // Moving from state 3, 4 or 5 to a state outside that set overrides the flag with 5. For
        // example, a previous state of 4 and a current state of 0 send 5 instead of 6.
        if (isProtectedPhone(DataBt.sPhoneStatePre) && !isProtectedPhone(DataBt.sPhoneState)) {
            flag = 5;
        }
        dataGui =new int[30];
        for(int j=0;j<30;j++){
            dataGui[j]=0;
        }
        dataGui[0]=(byte)227;
        dataGui[1]=(byte)27;
        dataGui[2]=(byte)205;
        dataGui[3]=flag;
        for(int k=0;k<len;k++){
            int txt=road.codePointAt(k);
            dataGui[6+(k*2)]=(txt>>8)&255;
            dataGui[1+6+(k*2)]=txt&255;
        }

        ToolkitDev.writeMcu(dataGui);
    }


    /**
     * Answers no queries: it returns null for every type.
     */
    @Override
    public ModuleObject get(int type, int[] values, float[] floatValues, String[] stringValues) {
        return null;
    }

    /**
     * True for phone states 3, 4 and 5. When the state leaves this set, sendRoadName reports flag
     * 5.
     */
    public boolean isProtectedPhone(int state) {
        return state == 3 || state == 4 || state == 5;
    }
}
