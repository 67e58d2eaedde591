/*
 * Translates between the car's CAN frames and the head unit in both directions. parseFrame decodes
 * inbound frames by their command byte, publishes the fields as numbered keys through CanbusUtil,
 * feeds radar and outside-temperature values to HandlerMain, and turns steering-wheel codes into
 * CanbusKeys presses. Outbound, onInit registers Runnables on per-second ticks and system events
 * that push clock, media status, volume, titles and phone state to the MCU with
 * ToolkitDev.writeMcu, while cmd and onSwitchCommand turn requests into MCU messages. onRelease
 * must undo every onInit registration, and settingStore keeps four settings that pollTask replays
 * after ACC on.
 */
package module.canbus;

import module.canbus.analysis.Type1Xp1Data;

import module.main.HandlerMain;

import app.canbus.BaseModule;
import app.canbus.CanbusUtil;

import dev.ToolkitDev;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import app.bluetooth.BtNotifiers;
import module.bt.DataBt;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import android.os.SystemProperties;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import base.event.KeyEvent;
import base.event.KeyEventManager;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.dvd.DataDvd;
import module.radio.EventRadio;
import module.radio.DataRadio;
import app.ObjApp;
import app.sound.EqChannels;
import module.sound.DataSound;
import module.main.EventMain;
import module.main.DataMain;
import app.sound.EqState;
import module.main.ModuleMain;

import util.log.LogType;

public class CAR_0190_RZC_XP1_TianLai extends BaseModule {
    /**
     * Static, so every instance shares one value; appIdWatcher compares DataMain.sAppId against it
     * and then overwrites it.
     */
    public static int lastAppId = 255;
    /**
     * These fields are static, so all instances share their values.
     */
    public static int fanLevelSide;
    /**
     * Fan and wind both start at 3, the same default pollTask reads from store keys 2 and 3;
     * setFanLevel and setWindLevel overwrite them before sending.
     */
    public static int fanLevel = 3;
    public static int windLevel = 3;
    /**
     * Static and 0 until setTemperature runs; tempSyncTask resends it through getTemperature. The
     * local of the same name in parseFrame command 17 never touches it.
     */
    public static int temperature;
    /**
     * Row of codeTable for the key whose press was last matched in parseFrame command 32, or 255
     * when none is held; the release path reads it and puts 255 back.
     */
    public int tableIndex = 255;
    /**
     * Set to 4 by resetTask and counted down by statusPoll; media status goes out only on runs
     * where it is 0.
     */
    public int delayCounter = 0;
    /**
     * Unsigned key code of the latest command 32 frame, used as the search key for codeTable.
     */
    public int lastCmd = 0;
    public int extraCounter = 0;
    // Maps CAN key codes to the key ids sent through CanbusKeys.
    public int[][] codeTable = {{1, 7}, {2, 8}, {3, 3}, {4, 4}, {6, 12}, {7, 2}, {9, 18}, {10, 26}, {21, 6}, {22, 29},
            {135, 25}, {32, 56}, {33, 56}, {34, 55}, {35, 58}, {36, 74}, {37, 54}, {38, 75}, {39, 3}, {40, 28},
            {41, 66}, {42, 4}, {43, 27}, {44, 65}, {45, 7}, {46, 8}, {47, 32}, {48, 33}, {49, 3}, {50, 4}, {51, 12},
            {64, 53}, {65, 66}, {66, 64}, {67, 1}, {68, 25}, {69, 9}, {70, 81}, {71, 1}, {72, 80}, {73, 12}, {74, 72},
            {75, 58}, {76, 14}, {77, 55}, {78, 71}, {79, 12}, {80, 38}, {81, 11}, {82, 1}, {83, -1}, {84, 53}, {85, 65},
            {86, 9}, {87, 78}, {88, 25}, {89, 1}, {90, 66}, {91, 65}, {92, 64}, {93, -1}, {94, -1}, {95, -1}, {96, 34},
            {97, -1}, {98, 33}, {99, -1}, {100, 35}, {101, -1}, {102, 32}, {103, -1}, {112, 29}, {113, 6}, {114, 1},
            {115, 9}, {116, 81}, {117, 80}, {143, 62}, {145, 16}, {146, 4}, {147, 3}, {148, 37}, {149, 28}, {150, 27}};
    /**
     * True from the moment longPressTask sends its message until the matching release or a state-1
     * frame clears it; while it is true the release sends no short-press key.
     */
    public boolean paused = false;
    /**
     * Last state byte seen for codes 7, 9 and 10 together. Because the three codes share it, a
     * frame for one code whose state equals the last state of another is ignored, for example code
     * 9 with state 0 right after code 7 with state 0.
     */
    public int lastSwitch = 0;
    /**
     * Set to 25 when a hold starts and to -1 when it ends or is cancelled; longPressTask only
     * counts down values above zero.
     */
    public int longPressCountdown = 0;
    /**
     * Counts down once per run while a steering key is held. When the count reaches zero it sends
     * the long-press message once and sets paused, which tells the key release in parseFrame to
     * skip the short-press key. A countdown of -1 is never decremented and never equals zero, so
     * -1 disables the task.
     */
    public Runnable longPressTask = new Runnable() {
        @Override
        public void run() {
            CAR_0190_RZC_XP1_TianLai controller = CAR_0190_RZC_XP1_TianLai.this;
            int i = controller.longPressCountdown;
            // The count stops at zero rather than going negative, so the check below stays true on
            // later runs; paused is what keeps the message from going out twice.
            if (i > 0) {
                controller.longPressCountdown = i - 1;
            }
            if (controller.longPressCountdown == 0 && !controller.paused) {
                controller.paused = true;
                // The same four values are sent by panoramaKeyHandler, by cmd id 1003 and for the
                // listed car types under codes 22 and 40.
                ToolkitDev.writeMcu(227, -57, 1, 1);
            }
        }
    };
    /**
     * Last value of bit 1 of byte 3 in command 40, starting at 0, so the first frame with that bit
     * set counts as an edge.
     */
    public int lastCameraBit = 0;
    public int lastFlag = 0;
    /**
     * Registered on EventMain.NE_APP_ID only when sCanbusId is 7, so for other ids it never runs.
     */
    public Runnable appIdWatcher = new Runnable() {
        @Override
        public void run() {
            // The static lastAppId is read here, so any instance sees the change another instance
            // recorded.
            int previous = CAR_0190_RZC_XP1_TianLai.lastAppId;
            int current = DataMain.sAppId;
            if (previous != current) {
                // Sends only when leaving app 13. lastAppId starts at 255, so the first change
                // never sends.
                if (current != 13 && CAR_0190_RZC_XP1_TianLai.lastAppId == 13) {
                    ToolkitDev.writeMcu(227, 139, 1, 1);
                }
                CAR_0190_RZC_XP1_TianLai.lastAppId = DataMain.sAppId;
            }
        }
    };
    /**
     * Runs once per second and also on every radio frequency or band event, so a tuning change
     * sends status at once unless resetTask has just set delayCounter.
     */
    public Runnable statusPoll = new Runnable() {
        @Override
        public void run() {
            // resetTask sets delayCounter to 4 after sending the volume, so the next three runs
            // skip the media status and the fourth sends it. At 0, every run sends.
            CAR_0190_RZC_XP1_TianLai controller = CAR_0190_RZC_XP1_TianLai.this;
            int counter = controller.delayCounter;
            if (counter > 0) {
                counter--;
                controller.delayCounter = counter;
            }
            if (controller.delayCounter == 0) {
                requestStatus(controller);
            }
        }
    };
    /**
     * Registered on both EqChannels timerD and timerE notifications, so either one sends a volume
     * packet and holds back the media status that statusPoll would send.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            CAR_0190_RZC_XP1_TianLai controller = CAR_0190_RZC_XP1_TianLai.this;
            controller.delayCounter = 4;
            requestSettings(controller);
        }
    };
    /**
     * Keys in use: 1 is fanLevelSide, 2 is fanLevel, 3 is windLevel and 4 is temperature.
     */
    public SharedPreferencesHelper settingStore = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    public final int stateOne = 1;
    public final int stateTwo = 2;
    public final int stateThree = 3;
    public final int stateFour = 4;
    /**
     * Starts false; parseFrame sets it on command 125 sub-command 8 and checks it on command 41.
     */
    public boolean lockedOut = false;
    /**
     * Registered for key 590 only when sCanbusId is 38, while onRelease removes it for every id.
     * Both callbacks return false whatever the key.
     */
    public final KeyEvent panoramaKeyHandler = new KeyEvent() {
        @Override
        public boolean onClick(int key) {
            // Only key 590 sends anything.
            if (key == 590) {
                ToolkitDev.writeMcu(227, -57, 1, 1);
            }
            return false;
        }

        @Override
        public boolean onLongClick(int key, int state) {
            return false;
        }
    };
    /**
     * 0 until startTask sets 5; pollTask pre-decrements it and puts 5 back when the cycle ends.
     */
    public int retryCount = 0;
    /**
     * Registered on EventMain.NE_ACC_ON. pollTask is posted through CanbusKeys here rather than
     * registered in onInit, and onRelease removes it so a cycle in progress stops.
     */
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            // Each event restarts the retry cycle and stops the temperature resend until
            // sendValues id 4 sets needsSync again.
            CanbusKeys.postTask(CAR_0190_RZC_XP1_TianLai.this.pollTask);
            CAR_0190_RZC_XP1_TianLai controller = CAR_0190_RZC_XP1_TianLai.this;
            controller.retryCount = 5;
            controller.needsSync = false;
        }
    };
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            CAR_0190_RZC_XP1_TianLai controller = CAR_0190_RZC_XP1_TianLai.this;
            // The pre-decrement from 5 gives four sends, at counts 4, 3, 2 and 1. The fifth run
            // removes the task and restores 5 for the next start.
            if (--controller.retryCount > 0) {
                // Each send carries DataMain.sAccOn as read on that run, so a cycle started at ACC
                // on reports 0 on its later sends if ACC drops mid-cycle.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                // With ACC on, the stored settings are replayed: key 1 (default 1) only for carId
                // 10, and keys 2 and 3 (default 3) for fan and wind.
                if (DataMain.sAccOn == 1) {
                    if (DataCanbus.sCanbusId == 10) {
                        setFrontLightAlias(controller, getSettingStore(controller).get(1, 1));
                    }
                    // Example: with nothing stored, get(2, 3) gives 3, and setFanLevel then reads
                    // get(2, 0) as 0, sees a difference and stores 3. Once the value is stored,
                    // replays find no change and only send and publish.
                    applyFanLevel(controller, getSettingStore(controller).get(2, 3));
                    applyWindLevel(controller, getSettingStore(controller).get(3, 3));
                }
            } else {
                CanbusKeys.removeTask(controller.pollTask);
                CAR_0190_RZC_XP1_TianLai.this.retryCount = 5;
            }
        }
    };
    /**
     * Registered on EventMain.NE_MCU_ON; pushName returns without sending when DataMain.sId3Title
     * is null.
     */
    public Runnable primaryNameTask = new Runnable() {
        @Override
        public void run() {
            // Sends the primary name on every channelC event unless app 3 is current. It does not
            // update primaryName, so nameSyncTask may send the same name again.
            if (DataMain.sAppId != 3) {
                pushName(CAR_0190_RZC_XP1_TianLai.this, (byte) 112, DataMain.sId3Title);
            }
        }
    };
    public Runnable idleTask = new Runnable() {
        @Override
        public void run() {
        }
    };
    /**
     * Cycles through 0, 1 and 2; nameSyncTask is the only code that reads or writes it.
     */
    public int tickCounter = 0;
    /**
     * Last title and artist sent by nameSyncTask. They start empty, so an empty title or artist is
     * never sent until a non-empty one has been.
     */
    public String primaryName = "";
    public String secondaryName = "";
    public Runnable nameSyncTask = new Runnable() {
        @Override
        public void run() {
            CAR_0190_RZC_XP1_TianLai controller = CAR_0190_RZC_XP1_TianLai.this;
            // tickCounter runs 1, 2, 3 and then resets to 0, so the names are checked on ticks 1
            // and 3, two runs out of three.
            if (++controller.tickCounter % 2 == 1) {
                int appId = DataMain.sAppId;
                // Names are sent only for apps 8 and 9, and only when they differ from the last
                // value sent. A null name is skipped and leaves the cache as it is.
                if (appId == 9 || appId == 8) {
                    String primary = DataMain.sId3Title;
                    if (primary != null && !controller.primaryName.equals(primary)) {
                        pushName(CAR_0190_RZC_XP1_TianLai.this, (byte) 112, DataMain.sId3Title);
                        CAR_0190_RZC_XP1_TianLai.this.primaryName = DataMain.sId3Title;
                    }
                    String secondary = DataMain.sId3Artist;
                    if (secondary != null && !CAR_0190_RZC_XP1_TianLai.this.secondaryName.equals(secondary)) {
                        pushName(CAR_0190_RZC_XP1_TianLai.this, (byte) 113, DataMain.sId3Artist);
                        CAR_0190_RZC_XP1_TianLai.this.secondaryName = DataMain.sId3Artist;
                    }
                }
            }
            if (controller.tickCounter > 2) {
                controller.tickCounter = 0;
            }
        }
    };
    public boolean needsSync = false;
    /**
     * Registered as a per-second tick, so after cmd id 4 the temperature goes out every second
     * until the next ACC-on startTask clears needsSync.
     */
    public Runnable tempSyncTask = new Runnable() {
        @Override
        public void run() {
            // Repeats the last temperature on every run once sendValues id 4 has set needsSync;
            // startTask clears the flag.
            if (CAR_0190_RZC_XP1_TianLai.this.needsSync) {
                // The message matches the one setTemperature sends, with getTemperature supplying
                // the static value.
                ToolkitDev.writeMcu(227, -30, 2, 0, getTemperature());
            }
        }
    };
    /**
     * Runs on contact and phone-state notifications. phoneState maps to a mode: 1, 2 and 6 give 2;
     * 3, 4 and 5 give 1; anything else gives 0. The mode and number are sent only when one of them
     * has changed.
     */
    public Runnable acStateTask = new Runnable() {
        @Override
        public void run() {
            int phoneState = DataBt.sPhoneState;
            // Starts at 1 so that a new number alone triggers a send; the branches below fall back
            // to modeChanged when the number is unchanged or null.
            int changed = 1;
            boolean inCall;
            // inCall is true for exactly the phone states that map to mode 1 below.
            if (phoneState != 5 && phoneState != 3 && phoneState != 4) {
                inCall = false;
            } else {
                inCall = true;
            }
            int state;
            switch (phoneState) {
                case 1:
                case 2:
                case 6:
                    state = 2;
                    break;
                case 3:
                case 4:
                case 5:
                    state = 1;
                    break;
                default:
                    state = 0;
                    break;
            }
            int modeChanged;
            if (getAcMode(CAR_0190_RZC_XP1_TianLai.this) != state) {
                setAcMode(CAR_0190_RZC_XP1_TianLai.this, state);
                modeChanged = 1;
            } else {
                modeChanged = 0;
            }
            // A null number is stored as "", which keeps acLabel non-null for the equals call on
            // the next run. In that case only a mode change triggers a send.
            if (!getAcLabel(CAR_0190_RZC_XP1_TianLai.this).equals(DataBt.sPhoneNumber)) {
                setAcLabel(CAR_0190_RZC_XP1_TianLai.this, DataBt.sPhoneNumber);
                if (getAcLabel(CAR_0190_RZC_XP1_TianLai.this) == null) {
                    setAcLabel(CAR_0190_RZC_XP1_TianLai.this, "");
                    changed = modeChanged;
                }
            } else {
                changed = modeChanged;
            }
            // Example: first run with phone state 0 and a null number. acMode -1 differs from 0,
            // so it becomes 0; "" does not equal null, the label becomes "" and changed takes
            // modeChanged 1, so (0, "") is sent. The same input on the next run sends nothing.
            if (changed != 0) {
                pushText(CAR_0190_RZC_XP1_TianLai.this, getAcMode(CAR_0190_RZC_XP1_TianLai.this), getAcLabel(CAR_0190_RZC_XP1_TianLai.this));
                // When the in-call flag flips, acMode is reset to 0 after sending, so the next run
                // sees a difference and sends again.
                if (getAutoFlag(CAR_0190_RZC_XP1_TianLai.this) != inCall) {
                    // Example: phone state 4 with number "123" sends (1, "123"); autoFlag flips to
                    // true and acMode drops to 0, so the next run sees 0 against 1 and sends (1,
                    // "123") once more before settling.
                    setAutoFlag(CAR_0190_RZC_XP1_TianLai.this, inCall);
                    setAcMode(CAR_0190_RZC_XP1_TianLai.this, 0);
                }
            }
        }
    };
    /**
     * -1 is outside the 0 to 2 range acStateTask computes, so its first run always counts as a
     * mode change.
     */
    public int acMode = -1;
    /**
     * Last in-call flag acted on; starts false, so the first in-call send triggers the acMode
     * reset.
     */
    public boolean autoFlag = false;
    public String acLabel = "";
    /**
     * All three start at -1 so clockTask sends on its first run; it updates them only after a
     * send.
     */
    public int lastHour = -1;
    public int lastMinute = -1;
    public int last24h = -1;
    /**
     * Registered as a per-second tick in onInit and removed in onRelease.
     */
    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            // Read on every run, so a change of the system 12/24-hour setting is noticed within
            // one tick.
            int fmt24 = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            // The cached values start at -1, so the first run always sends the clock. After that
            // it goes out only when the hour, the minute or the 12/24-hour setting changes.
            if (getLastHour(CAR_0190_RZC_XP1_TianLai.this) != now.hour || getLastMinute(CAR_0190_RZC_XP1_TianLai.this) != now.minute || getLast24h(CAR_0190_RZC_XP1_TianLai.this) != fmt24) {
                // Ids 11, 12, 60 and 61 send 1 in the last byte of the clock message; every other
                // id sends 0.
                if (DataCanbus.sCanbusId == 11 || DataCanbus.sCanbusId == 12 || DataCanbus.sCanbusId == 60 || DataCanbus.sCanbusId == 61) {
                    // Field order is minute, then hour, then the 12/24-hour flag, then the per-id
                    // last byte.
                    ToolkitDev.writeMcu(227, -56, 4, now.minute, now.hour, fmt24, 1);
                } else {
                    ToolkitDev.writeMcu(227, -56, 4, now.minute, now.hour, fmt24, 0);
                }
                setLastHour(CAR_0190_RZC_XP1_TianLai.this, now.hour);
                setLastMinute(CAR_0190_RZC_XP1_TianLai.this, now.minute);
                setLast24h(CAR_0190_RZC_XP1_TianLai.this, fmt24);
            }
            // Ids 21, 28, 66 and 69 get this extra message on every run; all other ids skip it.
            if (DataCanbus.sCanbusId == 21) {
                ToolkitDev.writeMcu(227, -125, 2, 47, 1);
            } else if (DataCanbus.sCanbusId == 28 || DataCanbus.sCanbusId == 66) {
                ToolkitDev.writeMcu(227, -125, 2, 47, 0);
            } else if (DataCanbus.sCanbusId == 69) {
                ToolkitDev.writeMcu(227, -125, 2, 47, 1);
            }
            // This chain runs on every tick, not only when the clock changes. Ids 0 and 1 send 19;
            // ids 13, 21 and 28 send 21; ids 58 and 59 send 16; the switch settles all other ids.
            if (!(DataCanbus.sCanbusId == 0 || DataCanbus.sCanbusId == 1)) {
                if (!(DataCanbus.sCanbusId == 13 || DataCanbus.sCanbusId == 21 || DataCanbus.sCanbusId == 28)) {
                    if (!(DataCanbus.sCanbusId == 58 || DataCanbus.sCanbusId == 59)) {
                        // Ids 37, 38, 50, 51, 62 and 63 break out of this switch instead of
                        // returning, so they fall through to the value-16 message below, the same
                        // as ids 58 and 59. Any id with no case returns without sending.
                        switch (DataCanbus.sCanbusId) {
                            case 30:
                            case 34:
                                ToolkitDev.writeMcu(227, -18, 2, 89, 1);
                                return;
                            case 31:
                            case 35:
                                ToolkitDev.writeMcu(227, -18, 2, 89, 2);
                                return;
                            case 32:
                            case 36:
                                ToolkitDev.writeMcu(227, -18, 2, 89, 3);
                                return;
                            case 33:
                                ToolkitDev.writeMcu(227, -18, 2, 89, 128);
                                return;
                            case 37:
                            case 38:
                            case 50:
                            case 51:
                            case 62:
                            case 63:
                                break;
                            case 39:
                            case 40:
                            case 41:
                            case 42:
                            case 43:
                            case 44:
                                ToolkitDev.writeMcu(227, -18, 2, 89, 18);
                                return;
                            case 45:
                            case 46:
                                ToolkitDev.writeMcu(227, -18, 2, 89, 19);
                                return;
                            case 47:
                            case 48:
                                ToolkitDev.writeMcu(227, -18, 2, 89, 20);
                                return;
                            case 49:
                                ToolkitDev.writeMcu(227, -18, 2, 89, 129);
                                return;
                            case 52:
                            case 53:
                                ToolkitDev.writeMcu(227, -18, 2, 89, 4);
                                return;
                            case 64:
                            case 65:
                                ToolkitDev.writeMcu(227, -18, 2, 89, 5);
                                return;
                            default:
                                return;
                        }
                    }
                    ToolkitDev.writeMcu(227, -18, 2, 89, 16);
                    return;
                }
                ToolkitDev.writeMcu(227, -18, 2, 89, 21);
                return;
            }
            ToolkitDev.writeMcu(227, -18, 2, 89, 19);
        }
    };

    /**
     * These static helpers let the Runnables above read, write or forward to this instance's
     * members; each setter returns the value it wrote.
     */
    public static String setAcLabel(CAR_0190_RZC_XP1_TianLai controller, String label) {
        controller.acLabel = label;
        return label;
    }

    public static void requestStatus(CAR_0190_RZC_XP1_TianLai controller) {
        controller.sendMediaStatus();
    }

    public static void requestSettings(CAR_0190_RZC_XP1_TianLai controller) {
        controller.sendVolume();
    }

    public static void pushText(CAR_0190_RZC_XP1_TianLai controller, int id, String text) {
        controller.sendText(id, text);
    }

    public static boolean getAutoFlag(CAR_0190_RZC_XP1_TianLai controller) {
        return controller.autoFlag;
    }

    public static boolean setAutoFlag(CAR_0190_RZC_XP1_TianLai controller, boolean autoFlag) {
        controller.autoFlag = autoFlag;
        return autoFlag;
    }

    public static int getLastHour(CAR_0190_RZC_XP1_TianLai controller) {
        return controller.lastHour;
    }

    public static int setLastHour(CAR_0190_RZC_XP1_TianLai controller, int hour) {
        controller.lastHour = hour;
        return hour;
    }

    public static int getLastMinute(CAR_0190_RZC_XP1_TianLai controller) {
        return controller.lastMinute;
    }

    public static int setLastMinute(CAR_0190_RZC_XP1_TianLai controller, int minute) {
        controller.lastMinute = minute;
        return minute;
    }

    public static int getLast24h(CAR_0190_RZC_XP1_TianLai controller) {
        return controller.last24h;
    }

    public static int setLast24h(CAR_0190_RZC_XP1_TianLai controller, int format24h) {
        controller.last24h = format24h;
        return format24h;
    }

    public static SharedPreferencesHelper getSettingStore(CAR_0190_RZC_XP1_TianLai controller) {
        return controller.settingStore;
    }

    public static void setFrontLightAlias(CAR_0190_RZC_XP1_TianLai controller, int data) {
        controller.setFanLevelSide(data);
    }

    public static void applyFanLevel(CAR_0190_RZC_XP1_TianLai controller, int value) {
        controller.setFanLevel(value);
    }

    public static void applyWindLevel(CAR_0190_RZC_XP1_TianLai controller, int value) {
        controller.setWindLevel(value);
    }

    public static void pushName(CAR_0190_RZC_XP1_TianLai controller, byte code, String text) {
        controller.sendName(code, text);
    }

    /**
     * Static, so it returns the value set by whichever instance called setTemperature last.
     */
    public static int getTemperature() {
        return temperature;
    }

    public static int getAcMode(CAR_0190_RZC_XP1_TianLai controller) {
        return controller.acMode;
    }

    public static int setAcMode(CAR_0190_RZC_XP1_TianLai controller, int mode) {
        controller.acMode = mode;
        return mode;
    }

    public static String getAcLabel(CAR_0190_RZC_XP1_TianLai controller) {
        return controller.acLabel;
    }

    /**
     * Sends text as a UTF-16 little-endian packet: four header ints followed by two bytes per
     * char. Null is ignored, and text is cut to 29 chars, so the payload is at most 58 bytes.
     * Example: "Hi" gives nameLength 4, an 8-int packet and a length field of 5, which is the
     * payload size plus one.
     */
    public final void sendName(byte code, String text) {
        if (text == null) {
            return;
        }
        int length = text.length();
        if (length > 29) {
            length = 29;
        }
        int nameLength = length << 1;
        byte[] nameBytes = new byte[nameLength];
        for (int i = 0; i < length; i++) {
            int codePoint = text.codePointAt(i);
            bytesAt(nameBytes, i << 1, codePoint);
        }
        // Four header slots plus the payload; nameLength is at most 58, so the mask leaves it
        // unchanged.
        int[] packet = new int[(nameLength & 0xff) + 4];
        // -29 is 227 taken as a signed byte, the same leading value the other packets here send.
        packet[0] = -29;
        // The callers shown pass 112 for the title and 113 for the artist.
        packet[1] = code;
        // At most 59, which fits in a signed byte, so the cast never changes it.
        packet[2] = (byte) (nameLength + 1);
        packet[3] = 17;
        // nameBytes entries are signed, so bytes of 0x80 and above are copied as negative ints.
        for (int a = 0; a < nameLength; a++) {
            packet[4 + a] = nameBytes[a];
        }
        ToolkitDev.writeMcu(packet);
    }

    // Stores a UTF-16 code unit low byte first.
    private static void bytesAt(byte[] target, int pos, int codePoint) {
        target[pos + 1] = (byte) (codePoint >> 8 & 0xff);
        target[pos] = (byte) (codePoint & 0xff);
    }

    /**
     * Sends, publishes and stores the value. The store is written only when the value differs from
     * what it holds, read with a default of 0.
     */
    public final void setTemperature(int temp) {
        temperature = temp;
        ToolkitDev.writeMcu(227, -30, 2, 0, temp);
        CanbusUtil.publishValue(188, temperature);
        if (this.settingStore.get(4, 0) != temperature) {
            this.settingStore.putDelay(4, temperature);
        }
    }

    /**
     * Same send, publish and store pattern as setTemperature, with sub-byte 35 in the MCU message,
     * key 181 and store key 2; cmd id 3 with sub-id 35 and pollTask both arrive here.
     */
    public final void setFanLevel(int level) {
        fanLevel = level;
        ToolkitDev.writeMcu(227, -112, 2, 35, level);
        CanbusUtil.publishValue(181, fanLevel);
        if (this.settingStore.get(2, 0) != fanLevel) {
            this.settingStore.putDelay(2, fanLevel);
        }
    }

    /**
     * Like setFanLevel but with sub-byte 34, key 182 and store key 3.
     */
    public final void setWindLevel(int level) {
        windLevel = level;
        ToolkitDev.writeMcu(227, -112, 2, 34, level);
        CanbusUtil.publishValue(182, windLevel);
        if (this.settingStore.get(3, 0) != windLevel) {
            this.settingStore.putDelay(3, windLevel);
        }
    }

    /**
     * Clamped to 0 or 1, so 5 becomes 1 and -2 becomes 0. Unlike the other setters it sends
     * nothing to the MCU; it only publishes and stores key 1.
     */
    public final void setFanLevelSide(int base) {
        int v = base;
        if (base < 0) {
            v = 0;
        } else if (base > 1) {
            v = 1;
        }
        fanLevelSide = v;
        // The clamped value is the one published and stored, so store key 1 only ever holds 0 or
        // 1. parseFrame command 40 acts on the camera bit only while it is 1.
        CanbusUtil.publishValue(146, v);
        if (this.settingStore.get(1, 0) != fanLevelSide) {
            this.settingStore.putDelay(1, fanLevelSide);
        }
    }

    /**
     * The length field is chars.length + 2. Only id 1 carries the characters, each cut to its low
     * byte. For other ids the text slots stay 0 but still count toward the packet size. Example:
     * id 1 with "123" gives an 8-int packet with length field 5. Null is ignored.
     */
    public final void sendText(int id, String str) {
        if (str == null) {
            return;
        }
        char[] chars = str.toCharArray();
        // Five header slots plus one per char, so the length field chars.length + 2 counts the id
        // slot and the constant 1 along with the text.
        int[] out = new int[chars.length + 5];
        out[0] = -29;
        out[1] = -59;
        out[2] = (byte) (chars.length + 2);
        out[3] = (byte) id;
        out[4] = 1;
        if (id == 1) {
            for (int i = 0; i < str.length(); i++) {
                // The cast keeps the low eight bits, so a char of 0xE9 is sent as -23 and chars
                // above 0xFF lose their high byte.
                out[5 + i] = (byte) chars[i];
            }
        }
        ToolkitDev.writeMcu(out);
    }

    @Override
    public void onSwitchCommand(int[] args) {
        // Frames with fewer than two ints are ignored. args[0] picks the setting and args[1] is
        // its value.
        if (args != null && args.length >= 2) {
            int id = args[0];
            // Every command is logged with its value before dispatch, including ids that have no
            // case.
            ObjApp.getMsgView().log(LogType.CANBUS, "Air codeCmd = " + args[0] + "      value = " + args[1]);
            switch (id) {
                // Ids 33, 34, 36 and 37 share one form: sub-bytes 64, 65, 71 and 72, with 1 for
                // any non-zero value and 0 for zero.
                case 33:
                    if (args[1] != 0) {
                        ToolkitDev.writeMcu(227, -17, 3, 125, 64, 1);
                        return;
                    } else {
                        ToolkitDev.writeMcu(227, -17, 3, 125, 64, 0);
                        return;
                    }
                case 34:
                    if (args[1] != 0) {
                        ToolkitDev.writeMcu(227, -17, 3, 125, 65, 1);
                        return;
                    } else {
                        ToolkitDev.writeMcu(227, -17, 3, 125, 65, 0);
                        return;
                    }
                case 36:
                    if (args[1] != 0) {
                        ToolkitDev.writeMcu(227, -17, 3, 125, 71, 1);
                        return;
                    } else {
                        ToolkitDev.writeMcu(227, -17, 3, 125, 71, 0);
                        return;
                    }
                case 37:
                    if (args[1] != 0) {
                        ToolkitDev.writeMcu(227, -17, 3, 125, 72, 1);
                        return;
                    } else {
                        ToolkitDev.writeMcu(227, -17, 3, 125, 72, 0);
                        return;
                    }
                case 38:
                    // Inverted: 1 sends 0 and 0 sends 1; any other value sends nothing.
                    if (args[1] == 1) {
                        ToolkitDev.writeMcu(227, -17, 3, 125, 66, 0);
                        return;
                    } else if (args[1] == 0) {
                        ToolkitDev.writeMcu(227, -17, 3, 125, 66, 1);
                        return;
                    } else {
                        return;
                    }
                case 39:
                    // Only -1 sends 128; every other value sends 129.
                    if (args[1] == -1) {
                        ToolkitDev.writeMcu(227, -17, 3, 125, 68, 128);
                        return;
                    } else {
                        ToolkitDev.writeMcu(227, -17, 3, 125, 68, 129);
                        return;
                    }
                case 41:
                    // Non-zero sends 128 and zero sends 129.
                    if (args[1] != 0) {
                        ToolkitDev.writeMcu(227, -17, 4, 125, 69, 0, 128);
                        return;
                    } else {
                        ToolkitDev.writeMcu(227, -17, 4, 125, 69, 0, 129);
                        return;
                    }
                // Id 42 matches id 41 but carries 1 instead of 0 before the value.
                case 42:
                    if (args[1] != 0) {
                        ToolkitDev.writeMcu(227, -17, 4, 125, 69, 1, 128);
                        return;
                    } else {
                        ToolkitDev.writeMcu(227, -17, 4, 125, 69, 1, 129);
                        return;
                    }
                // Passes args[1] through unchanged.
                case 55:
                    ToolkitDev.writeMcu(227, -17, 4, 125, 69, 0, args[1]);
                    return;
                // Id 56 pairs with id 55 the way id 42 pairs with id 41.
                case 56:
                    ToolkitDev.writeMcu(227, -17, 4, 125, 69, 1, args[1]);
                    return;
                case 68:
                    // Values 1 to 12 each map to a fixed message, and other values send nothing.
                    // Values 9 and 10 use the three-byte form.
                    if (args[1] == 1) {
                        ToolkitDev.writeMcu(227, -17, 4, 125, 2, 2, 1);
                        return;
                    } else if (args[1] == 2) {
                        ToolkitDev.writeMcu(227, -17, 4, 125, 2, 2, 11);
                        return;
                    } else if (args[1] == 3) {
                        ToolkitDev.writeMcu(227, -17, 4, 125, 2, 0, 1);
                        return;
                    } else if (args[1] == 4) {
                        ToolkitDev.writeMcu(227, -17, 4, 125, 2, 0, 11);
                        return;
                    } else if (args[1] == 5) {
                        ToolkitDev.writeMcu(227, -17, 4, 125, 2, 3, 1);
                        return;
                    } else if (args[1] == 6) {
                        ToolkitDev.writeMcu(227, -17, 4, 125, 2, 3, 11);
                        return;
                    } else if (args[1] == 7) {
                        ToolkitDev.writeMcu(227, -17, 4, 125, 2, 1, 1);
                        return;
                    } else if (args[1] == 8) {
                        ToolkitDev.writeMcu(227, -17, 4, 125, 2, 1, 11);
                        return;
                    } else if (args[1] == 9) {
                        ToolkitDev.writeMcu(227, -17, 3, 125, 1, 0);
                        return;
                    } else if (args[1] == 10) {
                        ToolkitDev.writeMcu(227, -17, 3, 125, 1, 1);
                        return;
                    } else if (args[1] == 11) {
                        ToolkitDev.writeMcu(227, -17, 4, 125, 2, 16, 1);
                        return;
                    } else if (args[1] == 12) {
                        ToolkitDev.writeMcu(227, -17, 4, 125, 2, 16, 11);
                        return;
                    } else {
                        return;
                    }
                default:
                    return;
            }
        }
    }

    @Override
    public void onInit() {
        // The settings fields below are set before any registration. Every registration here has a
        // matching removal in onRelease, and a new one needs one there too.
        this.settingStore.addTick();
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.modeA = 1;
        this.settings.modeB = 1;
        this.settings.modeC = 1;
        this.settings.optionO = 0;
        this.settings.optionI = 0;
        this.settings.optionQ = 0;
        // ACC on starts the pollTask retry cycle through startTask.
        EventMain.NE_ACC_ON.addNotify(this.startTask, 1);
        HandlerCanbus.addSecondTick(this.statusPoll);
        EqChannels.timerD.addNotify(this.resetTask, 1);
        EqChannels.timerE.addNotify(this.resetTask, 1);
        // statusPoll hangs on the tick and on two radio events, so onRelease removes it from all
        // three.
        EventRadio.NE_RADIO_FREQ.addNotify(this.statusPoll, 1);
        EventRadio.NE_RADIO_BAND.addNotify(this.statusPoll, 1);
        HandlerCanbus.addSecondTick(this.clockTask);
        HandlerCanbus.addSecondTick(this.nameSyncTask);
        HandlerCanbus.addSecondTick(this.tempSyncTask);
        EventMain.NE_MCU_ON.addNotify(this.primaryNameTask, 1);
        // Contact and phone-state notifications both run acStateTask, which sends only when the
        // mode or the number has changed.
        BtNotifiers.contactNotifier.addNotify(this.acStateTask, 1);
        BtNotifiers.phoneStateNotifier.addNotify(this.acStateTask, 1);
        // appIdWatcher is registered only for carId 7, but onRelease unregisters it in every case.
        if (DataCanbus.sCanbusId == 7) {
            EventMain.NE_APP_ID.addNotify(this.appIdWatcher, 1);
        }
        // optionQ is 0 from above and becomes 1 only for id 9.
        if (DataCanbus.sCanbusId == 9) {
            this.settings.optionQ = 1;
        }
        // Any id not in this list keeps optionI at the 0 assigned above.
        if (DataCanbus.sCanbusId == 15 || DataCanbus.sCanbusId == 11 || DataCanbus.sCanbusId == 12 || DataCanbus.sCanbusId == 50 || DataCanbus.sCanbusId == 51 || DataCanbus.sCanbusId == 30 || DataCanbus.sCanbusId == 31 || DataCanbus.sCanbusId == 32 || DataCanbus.sCanbusId == 34 || DataCanbus.sCanbusId == 35 || DataCanbus.sCanbusId == 36 || DataCanbus.sCanbusId == 37 || DataCanbus.sCanbusId == 38 || DataCanbus.sCanbusId == 39 || DataCanbus.sCanbusId == 40 || DataCanbus.sCanbusId == 41 || DataCanbus.sCanbusId == 42 || DataCanbus.sCanbusId == 43 || DataCanbus.sCanbusId == 44 || DataCanbus.sCanbusId == 45 || DataCanbus.sCanbusId == 46 || DataCanbus.sCanbusId == 47 || DataCanbus.sCanbusId == 48 || DataCanbus.sCanbusId == 56 || DataCanbus.sCanbusId == 57 || DataCanbus.sCanbusId == 58 || DataCanbus.sCanbusId == 59 || DataCanbus.sCanbusId == 60 || DataCanbus.sCanbusId == 61 || DataCanbus.sCanbusId == 62 || DataCanbus.sCanbusId == 63) {
            this.settings.optionI = 1;
        }
        if (DataCanbus.sCanbusId == 38) {
            KeyEventManager.getInstance().addKeyEvent(590, this.panoramaKeyHandler);
        }
        // Orientation 1 is portrait in Android's Configuration. This check runs after the carId
        // list, so portrait always clears optionI.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.optionI = 0;
        }
        // Keys 35 and 67 have no case in onSwitchCommand, so they are ignored there.
        this.settings.keyCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68, 67, 55, 56};
    }

    /**
     * ints must be non-null for ids 0 to 4. Id 0 reads six values, and ids 2 and 3 read two.
     */
    @Override
    public void cmd(int id, int[] ints, float[] arrayOfValues, String[] strings) {
        switch (id) {
            case 0:
                // The six ints follow a length byte of 6, in the order given.
                ToolkitDev.writeMcu(227, -31, 6, ints[0], ints[1], ints[2], ints[3], ints[4], ints[5]);
                return;
            case 1:
                // Goes through the clamp, so any value other than 0 or 1 is stored as the nearer
                // of the two.
                setFanLevelSide(ints[0]);
                return;
            case 2:
                // Sends the two ints after the same -125 header that clockTask uses for its
                // id-specific message.
                ToolkitDev.writeMcu(227, -125, 2, ints[0], ints[1]);
                return;
            case 3:
                // Sub-ids 34 and 35 go through the setters, so the value is also published and
                // stored. Other sub-ids are sent raw.
                if (ints[0] == 34) {
                    setWindLevel(ints[1]);
                    return;
                } else if (ints[0] == 35) {
                    setFanLevel(ints[1]);
                    return;
                } else {
                    ToolkitDev.writeMcu(227, -112, 2, ints[0], ints[1]);
                    return;
                }
            case 4:
                // setTemperature sends, publishes and stores the value first, and the flag then
                // keeps it resent every second.
                setTemperature(ints[0]);
                // needsSync lets tempSyncTask keep resending this temperature.
                this.needsSync = true;
                return;
            case 111:
                // Sent only when hasLength(ints, 6) holds; 239 shares its low byte with the -17
                // that onSwitchCommand sends.
                if (hasLength(ints, 6)) {
                    ToolkitDev.writeMcu(227, 239, 8, 125, 240, ints[0], ints[1], ints[2], ints[3], ints[4], ints[5]);
                    return;
                }
                return;
            case 1003:
                // A null or empty array is ignored, so the log line below always has an ints[0] to
                // read.
                if (ints != null && ints.length > 0) {
                    ObjApp.getMsgView().log(LogType.CANBUS, " FinalCanbus.C_CHANGE_PANORAMA == ints[0] = " + ints[0]);
                    // Only 0 sends the panorama message; any other value does nothing.
                    if (ints[0] == 0) {
                        ToolkitDev.writeMcu(227, -57, 1, 1);
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void parseFrame(byte[] buffer, int start, int length) {
        // buffer[start] is the command, payload fields begin at start + 2, and no case reads start
        // + 1. No case checks length, so each one relies on the frame being long enough for the
        // offsets it reads.
        int cmd = buffer[start];
        switch (cmd) {
            // Eight unsigned bytes, 2 to 9, go to keys 163 to 170, so the frame needs 10 bytes
            // from start.
            case -110:
                CanbusUtil.publishValue(163, buffer[start + 2] & 255);
                CanbusUtil.publishValue(164, buffer[start + 3] & 255);
                CanbusUtil.publishValue(165, buffer[start + 4] & 255);
                CanbusUtil.publishValue(166, buffer[start + 5] & 255);
                CanbusUtil.publishValue(167, buffer[start + 6] & 255);
                CanbusUtil.publishValue(168, buffer[start + 7] & 255);
                CanbusUtil.publishValue(169, buffer[start + 8] & 255);
                CanbusUtil.publishValue(170, buffer[start + 9] & 255);
                return;
            case -109:
                // Unlike command -110, these bytes are published signed, so a byte of 0x80 or
                // above arrives as a negative value.
                CanbusUtil.publishValue(147, buffer[start + 2]);
                CanbusUtil.publishValue(148, buffer[start + 3]);
                CanbusUtil.publishValue(149, buffer[start + 4]);
                CanbusUtil.publishValue(150, buffer[start + 5]);
                CanbusUtil.publishValue(151, buffer[start + 6]);
                CanbusUtil.publishValue(152, buffer[start + 7]);
                CanbusUtil.publishValue(153, buffer[start + 8]);
                CanbusUtil.publishValue(154, buffer[start + 9]);
                CanbusUtil.publishValue(155, buffer[start + 10]);
                return;
            // Bytes stay signed here, but each field is masked after the shift, so sign extension
            // never leaks in: 0x80 read as -128 still gives bit 7 = 1 and 0 for the bits below it.
            case -107: {
                int data2 = buffer[start + 2];
                CanbusUtil.publishValue(156, (data2 >> 7) & 1);
                CanbusUtil.publishValue(157, (data2 >> 6) & 1);
                CanbusUtil.publishValue(158, (data2 >> 5) & 1);
                int data3 = buffer[start + 3];
                CanbusUtil.publishValue(171, (data3 >> 7) & 1);
                CanbusUtil.publishValue(172, (data3 >> 5) & 3);
                CanbusUtil.publishValue(173, (data3 >> 4) & 1);
                CanbusUtil.publishValue(174, (data3 >> 0) & 15);
                int data4 = buffer[start + 4];
                CanbusUtil.publishValue(175, (data4 >> 7) & 1);
                CanbusUtil.publishValue(176, (data4 >> 6) & 1);
                CanbusUtil.publishValue(177, (data4 >> 5) & 1);
                CanbusUtil.publishValue(189, (data4 >> 4) & 1);
                CanbusUtil.publishValue(190, (data4 >> 2) & 3);
                CanbusUtil.publishValue(191, (data4 >> 0) & 3);
                int data5 = buffer[start + 5];
                CanbusUtil.publishValue(178, (data5 >> 7) & 1);
                CanbusUtil.publishValue(179, (data5 >> 6) & 1);
                CanbusUtil.publishValue(180, (data5 >> 5) & 1);
                CanbusUtil.publishValue(192, (data5 >> 4) & 1);
                int data6 = buffer[start + 6];
                CanbusUtil.publishValue(183, (data6 >> 7) & 1);
                CanbusUtil.publishValue(184, (data6 >> 5) & 3);
                CanbusUtil.publishValue(185, (data6 >> 4) & 1);
                CanbusUtil.publishValue(186, (data6 >> 3) & 1);
                return;
            }
            // Byte 2 is skipped; unsigned bytes 3 to 7 go to keys 199 to 203, the top of the range
            // register accepts.
            case -32:
                CanbusUtil.publishValue(199, buffer[start + 3] & 255);
                CanbusUtil.publishValue(200, buffer[start + 4] & 255);
                CanbusUtil.publishValue(201, buffer[start + 5] & 255);
                CanbusUtil.publishValue(202, buffer[start + 6] & 255);
                CanbusUtil.publishValue(203, buffer[start + 7] & 255);
                return;
            // Only bits 7 to 3 are read; the three low bits are ignored.
            case 3: {
                int data2 = buffer[start + 2];
                CanbusUtil.publishValue(100, (data2 >> 7) & 1);
                CanbusUtil.publishValue(101, (data2 >> 6) & 1);
                CanbusUtil.publishValue(102, (data2 >> 5) & 1);
                CanbusUtil.publishValue(103, (data2 >> 4) & 1);
                CanbusUtil.publishValue(104, (data2 >> 3) & 1);
                return;
            }
            case 4:
                CanbusUtil.publishValue(105, buffer[start + 2] & 255);
                CanbusUtil.publishValue(106, buffer[start + 3] & 255);
                // Byte 3 selects which key receives the big-endian 16-bit value in bytes 4 and 5;
                // for example, bytes 0x01 0x2C give 300. Selectors above 6 publish only keys 105
                // and 106.
                switch (buffer[start + 3]) {
                    case 0:
                        CanbusUtil.publishValue(107, ((buffer[start + 4] << 8) & 65280 | (buffer[start + 5] & 255)) & 65535);
                        return;
                    case 1:
                        CanbusUtil.publishValue(108, ((buffer[start + 4] << 8) & 65280 | (buffer[start + 5] & 255)) & 65535);
                        return;
                    case 2:
                        CanbusUtil.publishValue(109, ((buffer[start + 4] << 8) & 65280 | (buffer[start + 5] & 255)) & 65535);
                        return;
                    case 3:
                        CanbusUtil.publishValue(110, ((buffer[start + 4] << 8) & 65280 | (buffer[start + 5] & 255)) & 65535);
                        return;
                    case 4:
                        CanbusUtil.publishValue(111, ((buffer[start + 4] << 8) & 65280 | (buffer[start + 5] & 255)) & 65535);
                        return;
                    case 5:
                        CanbusUtil.publishValue(112, ((buffer[start + 4] << 8) & 65280 | (buffer[start + 5] & 255)) & 65535);
                        return;
                    case 6:
                        CanbusUtil.publishValue(113, ((buffer[start + 4] << 8) & 65280 | (buffer[start + 5] & 255)) & 65535);
                        return;
                    default:
                        return;
                }
            case 5:
                // Reads exactly 16 bytes after the two-byte header using the platform default
                // charset, so the frame must hold at least 18 bytes from start.
                CanbusUtil.publishString(114, new String(buffer, start + 2, 16));
                return;
            case 6: {
                int data2 = buffer[start + 2];
                CanbusUtil.publishValue(118, (data2 >> 7) & 1);
                CanbusUtil.publishValue(119, (data2 >> 6) & 1);
                CanbusUtil.publishValue(120, (data2 >> 5) & 1);
                CanbusUtil.publishValue(121, (data2 >> 4) & 1);
                CanbusUtil.publishValue(122, (data2 >> 3) & 1);
                CanbusUtil.publishValue(134, (data2 >> 0) & 7);
                int data3 = buffer[start + 3];
                CanbusUtil.publishValue(124, (data3 >> 6) & 3);
                CanbusUtil.publishValue(125, (data3 >> 4) & 3);
                CanbusUtil.publishValue(126, (data3 >> 2) & 3);
                CanbusUtil.publishValue(127, (data3 >> 0) & 3);
                int data4 = buffer[start + 4];
                CanbusUtil.publishValue(128, (data4 >> 6) & 3);
                CanbusUtil.publishValue(129, (data4 >> 4) & 3);
                return;
            }
            // Keys 130 to 133 take bytes 2 to 5, and key 123 takes byte 6.
            case 7:
                CanbusUtil.publishValue(130, buffer[start + 2] & 255);
                CanbusUtil.publishValue(131, buffer[start + 3] & 255);
                CanbusUtil.publishValue(132, buffer[start + 4] & 255);
                CanbusUtil.publishValue(133, buffer[start + 5] & 255);
                CanbusUtil.publishValue(123, buffer[start + 6] & 255);
                return;
            // Same 16-byte read as command 5, published under key 135, so the frame again needs 18
            // bytes from start.
            case 8:
                CanbusUtil.publishString(135, new String(buffer, start + 2, 16));
                return;
            case 9:
                // The top three bits of byte 2 choose the key and the low five bits carry the
                // value. Selector 5 keeps only bit 0, and selectors 0, 6 and 7 publish nothing.
                switch ((buffer[start + 2] >> 5) & 7) {
                    case 1:
                        CanbusUtil.publishValue(138, buffer[start + 2] & 31);
                        return;
                    case 2:
                        CanbusUtil.publishValue(139, buffer[start + 2] & 31);
                        return;
                    case 3:
                        CanbusUtil.publishValue(140, buffer[start + 2] & 31);
                        return;
                    case 4:
                        CanbusUtil.publishValue(141, buffer[start + 2] & 31);
                        return;
                    case 5:
                        CanbusUtil.publishValue(142, buffer[start + 2] & 1);
                        return;
                    default:
                        return;
                }
            case 10:
                // Published only when bit 7 is set; the low seven bits are the value.
                if (((buffer[start + 2] >> 7) & 1) == 1) {
                    CanbusUtil.publishValue(143, buffer[start + 2] & 127);
                    return;
                }
                return;
            // Only the low two bits, 0 to 3, are published.
            case 16:
                CanbusUtil.publishValue(145, buffer[start + 2] & 3);
                return;
            case 17: {
                int data2 = buffer[start + 2];
                int nT;
                int bT;
                // Bits 6 and 7 map to the flag pair for keys 46 and 47: 1 gives (1,0), 2 gives
                // (1,1), 3 gives (0,1) and 0 gives (0,0).
                switch ((data2 >> 6) & 3) {
                    case 1:
                        nT = 1;
                        bT = 0;
                        break;
                    case 2:
                        nT = 1;
                        bT = 1;
                        break;
                    case 3:
                        nT = 0;
                        bT = 1;
                        break;
                    default:
                        nT = 0;
                        bT = 0;
                        break;
                }
                // Example: byte 2 = 0x9A has 2 in bits 7 and 6, so keys 46 and 47 both get 1; bit
                // 5 is 0, bit 4 is 1 and the low nibble is 10, for keys 67, 43 and 44.
                CanbusUtil.publishValue(46, nT);
                CanbusUtil.publishValue(47, bT);
                CanbusUtil.publishValue(67, (data2 >> 5) & 1);
                CanbusUtil.publishValue(43, (data2 >> 4) & 1);
                CanbusUtil.publishValue(44, (data2 >> 0) & 15);
                // Uses the same range mapping as the command 33 temperatures: 0 gives -1, 1 to 15
                // gives -2, and 49 or more gives -3.
                int temperature = buffer[start + 3] & 63;
                // This local hides the static temperature field, so the value read here never
                // reaches tempSyncTask.
                if (temperature == 0) {
                    CanbusUtil.publishValue(40, -1);
                    return;
                } else if (temperature <= 15) {
                    CanbusUtil.publishValue(40, -2);
                    return;
                } else if (temperature >= 49) {
                    CanbusUtil.publishValue(40, -3);
                    return;
                } else {
                    CanbusUtil.publishValue(40, temperature);
                    return;
                }
            }
            case 32:
                // Key frames are handled only when isAnalysisByServer is true; otherwise the whole
                // frame is dropped.
                if (DataCanbus.isAnalysisByServer()) {
                    byte rawCode = buffer[start + 2];
                    byte state = buffer[start + 3];
                    // Masked to 0 to 255 so codes above 127, such as 135 or 150, can match their
                    // rows.
                    this.lastCmd = rawCode & 255;
                    int index = 0;
                    // Linear search for the key code. When nothing matches, index ends equal to
                    // codeTable.length, the bounds checks below skip the send, and tableIndex
                    // keeps its old value.
                    while (index < this.codeTable.length) {
                        if (this.lastCmd != this.codeTable[index][0]) {
                            index++;
                        } else {
                            if (this.lastCmd != 0) {
                                this.tableIndex = index;
                            }
                            break;
                        }
                    }
                    // Ids 2 and 3 have no long-press handling. Codes 7 and 9 act only on state 1,
                    // and codes 10 and 22 are looked up in codeTable like any other code.
                    if (DataCanbus.sCanbusId != 2 && DataCanbus.sCanbusId != 3) {
                        // Cases compare the unsigned code. The state byte stays signed, which only
                        // matters for values of 128 and above, and no state compared below is that
                        // large.
                        switch (this.lastCmd) {
                            // Example run: state 2 starts the countdown. If state 0 arrives before
                            // 25 longPressTask runs, key 2 or 18 goes out as a press and release;
                            // if it arrives later, only paused is cleared.
                            case 7:
                                // Only a change of switch state is acted on, so a repeated frame
                                // with the same state does nothing. State 1 cancels any pending
                                // long press without sending a key.
                                if (this.lastSwitch != state) {
                                    this.lastSwitch = state;
                                    if (state == 1) {
                                        this.paused = false;
                                        this.longPressCountdown = -1;
                                        CanbusKeys.cancelTask(this.longPressTask);
                                        return;
                                    } else if (state == 2) {
                                        // Starts a 25-run countdown. If the key is released first,
                                        // the short-press key goes out instead of the long-press
                                        // message.
                                        this.longPressCountdown = 25;
                                        CanbusKeys.startCountdown(this.longPressTask);
                                        return;
                                    } else if (state == 0) {
                                        // paused means the long-press message already went out for
                                        // this hold, so the release only clears the flag.
                                        if (!this.paused) {
                                            // Short press sends key 18 in phone state 4 or during
                                            // an extra call, and key 2 otherwise.
                                            if (DataBt.sPhoneState == 4) {
                                                CanbusKeys.sendKey(18, 0);
                                                CanbusKeys.sendKey(18, 1);
                                            } else if (ModuleMain.getInstance().isExtraCalling()) {
                                                CanbusKeys.sendKey(18, 0);
                                                CanbusKeys.sendKey(18, 1);
                                            } else {
                                                CanbusKeys.sendKey(2, 0);
                                                CanbusKeys.sendKey(2, 1);
                                            }
                                        } else {
                                            this.paused = false;
                                        }
                                        // Both release branches end the hold here: the countdown
                                        // goes to -1 and the scheduled task is cancelled, so no
                                        // later run can send the long-press message.
                                        this.longPressCountdown = -1;
                                        CanbusKeys.cancelTask(this.longPressTask);
                                        return;
                                    } else {
                                        return;
                                    }
                                } else {
                                    return;
                                }
                            // Same hold handling as code 7; only the short-press keys differ.
                            case 9:
                                if (this.lastSwitch != state) {
                                    this.lastSwitch = state;
                                    if (state == 1) {
                                        this.paused = false;
                                        this.longPressCountdown = -1;
                                        CanbusKeys.cancelTask(this.longPressTask);
                                        return;
                                    } else if (state == 2) {
                                        this.longPressCountdown = 25;
                                        CanbusKeys.startCountdown(this.longPressTask);
                                        return;
                                    } else if (state == 0) {
                                        if (!this.paused) {
                                            // Short press sends key 13, or key 18 in phone state
                                            // 4.
                                            if (DataBt.sPhoneState != 4) {
                                                CanbusKeys.sendKey(13, 0);
                                                CanbusKeys.sendKey(13, 1);
                                            } else {
                                                CanbusKeys.sendKey(18, 0);
                                                CanbusKeys.sendKey(18, 1);
                                            }
                                        } else {
                                            this.paused = false;
                                        }
                                        this.longPressCountdown = -1;
                                        CanbusKeys.cancelTask(this.longPressTask);
                                        return;
                                    } else {
                                        return;
                                    }
                                } else {
                                    return;
                                }
                            // Same hold handling again, with the short press choosing between keys
                            // 26 and 18.
                            case 10:
                                if (this.lastSwitch != state) {
                                    this.lastSwitch = state;
                                    if (state == 1) {
                                        this.paused = false;
                                        this.longPressCountdown = -1;
                                        CanbusKeys.cancelTask(this.longPressTask);
                                        return;
                                    } else if (state == 2) {
                                        this.longPressCountdown = 25;
                                        CanbusKeys.startCountdown(this.longPressTask);
                                        return;
                                    } else if (state == 0) {
                                        if (!this.paused) {
                                            // Short press sends key 26 in phone states 3 and 5,
                                            // and key 18 otherwise.
                                            if (DataBt.sPhoneState == 3 || DataBt.sPhoneState == 5) {
                                                CanbusKeys.sendKey(26, 0);
                                                CanbusKeys.sendKey(26, 1);
                                            } else {
                                                CanbusKeys.sendKey(18, 0);
                                                CanbusKeys.sendKey(18, 1);
                                            }
                                        } else {
                                            this.paused = false;
                                        }
                                        this.longPressCountdown = -1;
                                        CanbusKeys.cancelTask(this.longPressTask);
                                        return;
                                    } else {
                                        return;
                                    }
                                } else {
                                    return;
                                }
                            // Only state 1 acts, and any key goes out as press and release
                            // together, so the state-0 frame for this code is ignored.
                            case 22:
                                if ((state & 255) == 1) {
                                    // This carType list is identical to the one under command 40,
                                    // so keep the two in step. Listed types send the same MCU
                                    // message as panoramaKeyHandler; all others send key 29 as a
                                    // press and release pair.
                                    switch (DataCanbus.sCanbusId_H) {
                                        case 65726:
                                        case 327870:
                                        case 655550:
                                        case 786622:
                                        case 917694:
                                        case 983230:
                                        case 1048766:
                                        case 1245374:
                                        case 1507518:
                                        case 1638590:
                                        case 1769662:
                                        case 3473598:
                                        case 3735742:
                                        case 3866814:
                                        case 3997886:
                                        case 4128958:
                                        case 4260030:
                                        case 4456638:
                                            ToolkitDev.writeMcu(227, -57, 1, 1);
                                            return;
                                        default:
                                            CanbusKeys.sendKey(29, 0);
                                            CanbusKeys.sendKey(29, 1);
                                            return;
                                    }
                                } else {
                                    return;
                                }
                            case 45:
                                // Here the state byte is a repeat count: the key is sent that many
                                // times with 0, then once with 1. For example, state = 3 gives three
                                // 0 sends and one 1, and state = 0 gives only the 1.
                                for (int i = 0; i < (state & 255); i++) {
                                    CanbusKeys.sendKey(8, 0);
                                }
                                CanbusKeys.sendKey(8, 1);
                                return;
                            // Codes 46, 47 and 48 repeat the code-45 pattern with keys 7, 30 and
                            // 31.
                            case 46:
                                for (int i = 0; i < (state & 255); i++) {
                                    CanbusKeys.sendKey(7, 0);
                                }
                                CanbusKeys.sendKey(7, 1);
                                return;
                            case 47:
                                for (int i = 0; i < (state & 255); i++) {
                                    CanbusKeys.sendKey(30, 0);
                                }
                                CanbusKeys.sendKey(30, 1);
                                return;
                            case 48:
                                for (int i = 0; i < (state & 255); i++) {
                                    CanbusKeys.sendKey(31, 0);
                                }
                                CanbusKeys.sendKey(31, 1);
                                return;
                            default: {
                                // States other than 0 and 1 send nothing and leave tableIndex as
                                // the lookup set it.
                                int keyState = state & 255;
                                // The press state sends the mapped key id with 0, and the release
                                // sends it with 1.
                                if (keyState == 1) {
                                    if (index < this.codeTable.length) {
                                        // Example: a press frame with code 1 finds row 0 and sends
                                        // key 7 with 0; its release frame then sends key 7 with 1
                                        // from the saved tableIndex.
                                        CanbusKeys.sendKey(this.codeTable[index][1], 0);
                                    }
                                    return;
                                }
                                if (keyState == 0) {
                                    // The release uses the row saved at press time. A release
                                    // frame that carries an unknown code therefore still releases
                                    // the key pressed last.
                                    int pressed = this.tableIndex;
                                    if (pressed < this.codeTable.length && pressed != 255) {
                                        CanbusKeys.sendKey(this.codeTable[pressed][1], 1);
                                    }
                                    // 255 marks that no key is held. It cannot match a real row
                                    // while the table has fewer than 255 rows; it has 83.
                                    this.tableIndex = 255;
                                }
                                return;
                            }
                        }
                    } else {
                        int code = this.lastCmd;
                        // Acts only on state 1, sending the press and the release together.
                        if (code == 7) {
                            if ((state & 255) == 1) {
                                if (DataBt.sPhoneState != 4) {
                                    if (ModuleMain.getInstance().isExtraCalling()) {
                                        CanbusKeys.sendKey(18, 0);
                                        CanbusKeys.sendKey(18, 1);
                                    } else {
                                        CanbusKeys.sendKey(2, 0);
                                        CanbusKeys.sendKey(2, 1);
                                    }
                                } else {
                                    CanbusKeys.sendKey(18, 0);
                                    CanbusKeys.sendKey(18, 1);
                                }
                            }
                            return;
                        } else if (code == 9) {
                            if ((state & 255) == 1) {
                                if (DataBt.sPhoneState != 4) {
                                    CanbusKeys.sendKey(13, 0);
                                    CanbusKeys.sendKey(13, 1);
                                } else {
                                    CanbusKeys.sendKey(18, 0);
                                    CanbusKeys.sendKey(18, 1);
                                }
                            }
                            return;
                        } else {
                            // From here the handling matches the branch for other ids, only
                            // without long-press logic for codes 7, 9 and 10.
                            switch (code) {
                                case 45:
                                    for (int i = 0; i < (state & 255); i++) {
                                        CanbusKeys.sendKey(8, 0);
                                    }
                                    CanbusKeys.sendKey(8, 1);
                                    return;
                                case 46:
                                    for (int i = 0; i < (state & 255); i++) {
                                        CanbusKeys.sendKey(7, 0);
                                    }
                                    CanbusKeys.sendKey(7, 1);
                                    return;
                                case 47:
                                    for (int i = 0; i < (state & 255); i++) {
                                        CanbusKeys.sendKey(30, 0);
                                    }
                                    CanbusKeys.sendKey(30, 1);
                                    return;
                                case 48:
                                    for (int i = 0; i < (state & 255); i++) {
                                        CanbusKeys.sendKey(31, 0);
                                    }
                                    CanbusKeys.sendKey(31, 1);
                                    return;
                                default: {
                                    int keyState = state & 255;
                                    if (keyState == 1) {
                                        if (index < this.codeTable.length) {
                                            CanbusKeys.sendKey(this.codeTable[index][1], 0);
                                        }
                                        return;
                                    }
                                    if (keyState == 0) {
                                        int pressed = this.tableIndex;
                                        if (pressed < this.codeTable.length && pressed != 255) {
                                            CanbusKeys.sendKey(this.codeTable[pressed][1], 1);
                                        }
                                        this.tableIndex = 255;
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }
                return;
            case 33: {
                // Bytes 2, 3 and 6 are read unsigned; outsideTemp only decides between a zero and
                // a non-zero call to HandlerMain.tempOut.
                int data2 = buffer[start + 2] & 255;
                int data3 = buffer[start + 3] & 255;
                int outsideTemp = buffer[start + 6] & 255;
                int nT;
                int bT;
                int cT;
                // Bits 5 to 7 select one of five combinations of the flags published to keys 18,
                // 19 and 20. Values 0, 6 and 7 clear all three.
                switch ((data2 >> 5) & 7) {
                    case 1:
                        nT = 0;
                        cT = 0;
                        bT = 1;
                        break;
                    case 2:
                        nT = 0;
                        bT = 1;
                        cT = 1;
                        break;
                    case 3:
                        nT = 0;
                        bT = 0;
                        cT = 1;
                        break;
                    case 4:
                        bT = 0;
                        nT = 1;
                        cT = 1;
                        break;
                    case 5:
                        bT = 0;
                        cT = 0;
                        nT = 1;
                        break;
                    default:
                        nT = 0;
                        bT = 0;
                        cT = 0;
                        break;
                }
                CanbusUtil.publishValue(18, nT);
                CanbusUtil.publishValue(19, bT);
                CanbusUtil.publishValue(20, cT);
                // Bit 4 goes to key 13; bits 1 and 0 go to keys 11 and 10 below.
                CanbusUtil.publishValue(13, (data2 >> 4) & 1);
                // Key 12 is published only when bit 3 or bit 2 is set, and bit 3 wins. With both
                // bits clear nothing is published for key 12.
                if (((data2 >> 3) & 1) != 0) {
                    CanbusUtil.publishValue(12, 0);
                } else if (((data2 >> 2) & 1) != 0) {
                    CanbusUtil.publishValue(12, 1);
                }
                CanbusUtil.publishValue(11, (data2 >> 1) & 1);
                CanbusUtil.publishValue(10, (data2 >> 0) & 1);
                // The high nibble of byte 3 goes to key 21, so 0x5A gives 5; bits 3 to 0 go to
                // keys 53, 65, 16 and 14.
                CanbusUtil.publishValue(21, (data3 >> 4) & 15);
                CanbusUtil.publishValue(53, (data3 >> 3) & 1);
                CanbusUtil.publishValue(65, (data3 >> 2) & 1);
                CanbusUtil.publishValue(16, (data3 >> 1) & 1);
                CanbusUtil.publishValue(14, (data3 >> 0) & 1);
                int leftRaw = buffer[start + 4] & 255;
                int rightRaw = buffer[start + 5] & 255;
                // The property swaps the left and right temperature bytes. The flag bits published
                // further down still read bytes 4 and 5 without the swap.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftRaw = buffer[start + 5] & 255;
                    rightRaw = buffer[start + 4] & 255;
                }
                // The top six bits of the chosen byte; its low two bits are read separately below
                // from the unswapped bytes.
                int leftTemp = (leftRaw >> 2) & 63;
                // Raw 0 publishes -1, 1 to 15 publishes -2, and 49 or more publishes -3. Values 16
                // to 48 are published as they are. Example: byte 0x50 gives (0x50 >> 2) & 63 = 20.
                if (leftTemp == 0) {
                    CanbusUtil.publishValue(27, -1);
                } else if (leftTemp <= 15) {
                    CanbusUtil.publishValue(27, -2);
                } else if (leftTemp >= 49) {
                    CanbusUtil.publishValue(27, -3);
                } else {
                    CanbusUtil.publishValue(27, leftTemp);
                }
                int rightTemp = (rightRaw >> 2) & 63;
                if (rightTemp == 0) {
                    CanbusUtil.publishValue(28, -1);
                } else if (rightTemp <= 15) {
                    CanbusUtil.publishValue(28, -2);
                } else if (rightTemp >= 49) {
                    CanbusUtil.publishValue(28, -3);
                } else {
                    CanbusUtil.publishValue(28, rightTemp);
                }
                CanbusUtil.publishValue(72, (buffer[start + 4] >> 1) & 1);
                CanbusUtil.publishValue(76, (buffer[start + 4] >> 0) & 1);
                CanbusUtil.publishValue(37, (buffer[start + 5] >> 1) & 1);
                // A zero byte resets the offset to 0. Any other value gives 600 either way: 1000 -
                // 400 below 80, and -400 + 1000 from 80 up.
                if (outsideTemp == 0) {
                    HandlerMain.tempOut(0);
                    return;
                }
                int offset;
                boolean below = false;
                if (outsideTemp < 80) {
                    offset = 400;
                    below = true;
                } else {
                    offset = -400;
                }
                if (below) {
                    offset = 1000 - offset;
                } else {
                    offset += 1000;
                }
                HandlerMain.tempOut(offset);
                return;
            }
            // Rear sensors: each of bytes 2 to 5 goes through CommandPackets.encodeSpeedLevel to
            // its HandlerMain setter, with none of the on and off handling that command 35 applies
            // to the front.
            case 34:
                HandlerMain.radarRl(CommandPackets.encodeSpeedLevel(buffer[start + 2] & 255));
                HandlerMain.radarRml(CommandPackets.encodeSpeedLevel(buffer[start + 3] & 255));
                HandlerMain.radarRmr(CommandPackets.encodeSpeedLevel(buffer[start + 4] & 255));
                HandlerMain.radarRr(CommandPackets.encodeSpeedLevel(buffer[start + 5] & 255));
                return;
            case 35: {
                int frontLeft = buffer[start + 2] & 255;
                int frontMidLeft = buffer[start + 3] & 255;
                int frontMidRight = buffer[start + 4] & 255;
                int frontRight = buffer[start + 5] & 255;
                // All four bytes zero turns aux mode off. Any change from the previous frame while
                // sourceBusy is 0 turns aux mode on and restarts the CommandPackets countdown at
                // 4. The values are stored on every frame, so only changes trigger it.
                if (frontLeft == 0 && frontMidLeft == 0 && frontMidRight == 0 && frontRight == 0) {
                    HandlerMain.radar(0);
                } else if ((Type1Xp1Data.RadarFl != frontLeft || Type1Xp1Data.RadarFml != frontMidLeft
                        || Type1Xp1Data.RadarFmr != frontMidRight || Type1Xp1Data.RadarFr != frontRight)
                        && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    CommandPackets.radarnum = 4;
                    CanbusKeys.postTask(CommandPackets.countdownTask);
                }
                Type1Xp1Data.RadarFl = frontLeft;
                Type1Xp1Data.RadarFml = frontMidLeft;
                Type1Xp1Data.RadarFmr = frontMidRight;
                Type1Xp1Data.RadarFr = frontRight;
                // The encoded values are passed on for every frame, whether all zero or not.
                HandlerMain.radarFl(CommandPackets.encodeSpeedLevel(buffer[start + 2] & 255));
                HandlerMain.radarFml(CommandPackets.encodeSpeedLevel(buffer[start + 3] & 255));
                HandlerMain.radarFmr(CommandPackets.encodeSpeedLevel(buffer[start + 4] & 255));
                HandlerMain.radarFr(CommandPackets.encodeSpeedLevel(buffer[start + 5] & 255));
                return;
            }
            case 39: {
                int data2 = buffer[start + 2];
                // Only bits 1 and 0 of byte 2 are read.
                CanbusUtil.publishValue(159, (data2 >> 1) & 1);
                CanbusUtil.publishValue(160, (data2 >> 0) & 1);
                // Bytes 3 to 5 form a big-endian 24-bit value, and bytes 6 and 7 a big-endian
                // 16-bit value. Masking each shifted byte removes sign extension; for example,
                // 0x01 0x00 0x00 gives 65536.
                CanbusUtil.publishValue(161, (buffer[start + 3] << 16) & 16711680 | (buffer[start + 4] << 8) & 65280 | (buffer[start + 5] & 255));
                CanbusUtil.publishValue(162, (buffer[start + 7] & 255) | (buffer[start + 6] << 8) & 65280);
                return;
            }
            case 40: {
                int doorBits = buffer[start + 2];
                // reverseConfig swaps which of bits 6 and 7 is published under key 1 and which
                // under key 2.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusUtil.publishValue(1, (doorBits >> 6) & 1);
                    CanbusUtil.publishValue(2, (doorBits >> 7) & 1);
                } else {
                    CanbusUtil.publishValue(2, (doorBits >> 6) & 1);
                    CanbusUtil.publishValue(1, (doorBits >> 7) & 1);
                }
                // Keys 3, 4, 5 and 0 take bits 4, 5, 3 and 2, whichever side the driver is on.
                CanbusUtil.publishValue(3, (doorBits >> 4) & 1);
                CanbusUtil.publishValue(4, (doorBits >> 5) & 1);
                CanbusUtil.publishValue(5, (doorBits >> 3) & 1);
                CanbusUtil.publishValue(0, (doorBits >> 2) & 1);
                // Reacts only to edges of bit 1 of byte 3, and only when fanLevelSide is 1 and
                // carId is not 8. lastCameraBit is updated before the sourceBusy check, so an edge
                // seen while the source is busy is used up without sending.
                if (DataCanbus.sCanbusId != 8 && fanLevelSide == 1 && lastCameraBit != ((buffer[start + 3] >> 1) & 1)) {
                    lastCameraBit = (buffer[start + 3] >> 1) & 1;
                    // The edge is acted on only while DataMain.sHostBackcar is 0, and even then
                    // only for the listed type ids; every other id returns without sending.
                    if (DataMain.sHostBackcar == 0) {
                        switch (DataCanbus.sCanbusId_H) {
                            case 65726:
                            case 327870:
                            case 655550:
                            case 786622:
                            case 917694:
                            case 983230:
                            case 1048766:
                            case 1245374:
                            case 1507518:
                            case 1638590:
                            case 1769662:
                            case 3473598:
                            case 3735742:
                            case 3866814:
                            case 3997886:
                            case 4128958:
                            case 4260030:
                            case 4456638:
                                ToolkitDev.writeMcu(227, -57, 1, 1);
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                }
                return;
            }
            // Passes byte 3 before byte 2, with false and 5400; sub-command 8 of command 125
            // passes bytes 3 and 4 with true and 540 and then blocks this path.
            case 41:
                if (!this.lockedOut) {
                    HandlerCanbus.HandguijNew(buffer[start + 3], buffer[start + 2], false, 5400);
                    return;
                }
                return;
            case 48:
                // Everything after the two-byte header is taken as text, so length must be at
                // least 2.
                HandlerCanbus.canbusVer(new String(buffer, start + 2, length - 2));
                return;
            // The byte is passed signed, so values of 128 and above arrive negative and reach the
            // default case of handleKeyEvent.
            case 64:
                handleKeyEvent(buffer[start + 2]);
                return;
            case 80:
                // Same signed pass-through; only 1, 2 and 3 have an effect in setSideKey.
                setSideKey(buffer[start + 2]);
                return;
            case 96:
                // Only a sub-byte of 48 is used; key 187 then takes byte 3 unsigned.
                if ((buffer[start + 2] & 255) == 48) {
                    CanbusUtil.publishValue(187, buffer[start + 3] & 255);
                    return;
                }
                return;
            case 125: {
                // Read unsigned so that sub-command 240 can match its case.
                int subCommand = buffer[start + 2] & 255;
                switch (subCommand) {
                    case 1:
                        // The property chooses between two CommandPackets entry points, which get
                        // the same arguments: bits 3 and 4 of byte 3.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            CommandPackets.updateLightTimers((buffer[start + 3] >> 3) & 1, (buffer[start + 3] >> 4) & 1, 0);
                        } else {
                            CommandPackets.applyLightStates((buffer[start + 3] >> 3) & 1, (buffer[start + 3] >> 4) & 1, 0);
                        }
                        // The raw byte 3 is also forwarded under callback id 1049 with tag 11,
                        // whichever light entry point ran.
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{11, buffer[start + 3] & 255}, null, null);
                        return;
                    case 240:
                        // Bytes 3 to 8 go unsigned to keys 193 to 198.
                        CanbusUtil.publishValue(193, buffer[start + 3] & 255);
                        CanbusUtil.publishValue(194, buffer[start + 4] & 255);
                        CanbusUtil.publishValue(195, buffer[start + 5] & 255);
                        CanbusUtil.publishValue(196, buffer[start + 6] & 255);
                        CanbusUtil.publishValue(197, buffer[start + 7] & 255);
                        CanbusUtil.publishValue(198, buffer[start + 8] & 255);
                        return;
                    case 3: {
                        // Little-endian 16-bit value divided by 100, with truncation. Bytes 0x10
                        // 0x27 give 10000 and publish 100; bytes 0x63 0x00 give 99 and publish 0.
                        int temp34 = (((buffer[start + 4] << 8) & 65280) | (buffer[start + 3] & 255)) / 100;
                        CanbusUtil.publishValue(1031, temp34);
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1, temp34}, null, null);
                        return;
                    }
                    case 4: {
                        // Bytes 6 and 7 form a little-endian 16-bit value divided by 10. The next
                        // three values are little-endian 24-bit numbers from bytes 3 to 5, 8 to 10
                        // and 11 to 13, so the frame needs at least 14 bytes from start.
                        int temp33 = (((buffer[start + 7] << 8) & 65280) | (buffer[start + 6] & 255)) / 10;
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{5, temp33}, null, null);
                        // Example: bytes 3 to 5 of 0x10 0x27 0x00 give 10000 for tag 20.
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{20, ((buffer[start + 5] << 16) & 16711680) | ((buffer[start + 4] << 8) & 65280) | (buffer[start + 3] & 255)}, null, null);
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{21, ((buffer[start + 10] << 16) & 16711680) | ((buffer[start + 9] << 8) & 65280) | (buffer[start + 8] & 255)}, null, null);
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{22, ((buffer[start + 13] << 16) & 16711680) | ((buffer[start + 12] << 8) & 65280) | (buffer[start + 11] & 255)}, null, null);
                        return;
                    }
                    case 5:
                        // Same bit layout and reverseConfig swap as command 40, read from byte 3.
                        if (DataCanbus.sDriverOnRight == 0) {
                            CanbusUtil.publishValue(1, (buffer[start + 3] >> 6) & 1);
                            CanbusUtil.publishValue(2, (buffer[start + 3] >> 7) & 1);
                        } else {
                            CanbusUtil.publishValue(2, (buffer[start + 3] >> 6) & 1);
                            CanbusUtil.publishValue(1, (buffer[start + 3] >> 7) & 1);
                        }
                        CanbusUtil.publishValue(3, (buffer[start + 3] >> 4) & 1);
                        CanbusUtil.publishValue(4, (buffer[start + 3] >> 5) & 1);
                        CanbusUtil.publishValue(5, (buffer[start + 3] >> 3) & 1);
                        CanbusUtil.publishValue(0, (buffer[start + 3] >> 2) & 1);
                        return;
                    case 6:
                        // Three tagged callbacks: tag 12 gets bit 6 of byte 3, tag 3 gets bit 0 of
                        // byte 3, and tag 4 gets the low nibble of byte 4.
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{12, (buffer[start + 3] >> 6) & 1}, null, null);
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{3, buffer[start + 3] & 1}, null, null);
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{4, buffer[start + 4] & 15}, null, null);
                        return;
                    case 8:
                        // Once this is set, command 41 frames are ignored for the rest of this
                        // instance's life. Nothing in this class clears lockedOut.
                        this.lockedOut = true;
                        HandlerCanbus.HandguijNew(buffer[start + 3], buffer[start + 4], true, 540);
                        return;
                    case 9: {
                        // Unsigned byte minus 40, so raw 0 sends -40 and raw 100 sends 60.
                        int temp32 = (buffer[start + 4] & 255) - 40;
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{2, temp32}, null, null);
                        return;
                    }
                    default:
                        return;
                }
            }
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        // Undoes every registration from onInit, including those made only for some carIds.
        this.settingStore.removeTick();
        CanbusUtil.removeTask(this.statusPoll);
        EqChannels.timerD.removeNotify(this.resetTask);
        EqChannels.timerE.removeNotify(this.resetTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.statusPoll);
        EventRadio.NE_RADIO_BAND.removeNotify(this.statusPoll);
        CanbusUtil.removeTask(this.clockTask);
        // Removed for every id even though only id 7 registered it.
        EventMain.NE_APP_ID.removeNotify(this.appIdWatcher);
        EventMain.NE_ACC_ON.removeNotify(this.startTask);
        // Stops a retry cycle that startTask may have left running.
        CanbusKeys.removeTask(this.pollTask);
        CanbusUtil.removeTask(this.nameSyncTask);
        EventMain.NE_MCU_ON.removeNotify(this.primaryNameTask);
        BtNotifiers.contactNotifier.removeNotify(this.acStateTask);
        BtNotifiers.phoneStateNotifier.removeNotify(this.acStateTask);
        CanbusUtil.removeTask(this.tempSyncTask);
        KeyEventManager.getInstance().removeKeyEvent(590, this.panoramaKeyHandler);
    }

    /**
     * Builds a 10-entry status block and sends it after 227. data[1] = 8 equals the count of
     * entries data[2] through data[9]. Apps other than 1, 3, 4, 8 and 9 leave data[4] through
     * data[9] at 0.
     */
    public final void sendMediaStatus() {
        // Layout: data[0] is 192, data[1] is 8, data[2] and data[3] come from fillSourceInfo, and
        // data[4] to data[9] are app-specific.
        int[] data = new int[10];
        data[0] = 192;
        data[1] = 8;
        fillSourceInfo(data);
        int appId = DataMain.sAppId;
        if (appId == 1) {
            int frequency = DataRadio.sFreq;
            // Masked to 0 to 255 before the fold into 1 to 6 below.
            int preset = DataRadio.sChannel & 0xff;
            int band = DataRadio.sBand;
            // Bands other than the five listed here leave data[4] at 0.
            if (band == 65536) {
                data[4] = 1;
            } else if (band == 65537) {
                data[4] = 2;
            } else if (band == 65538) {
                data[4] = 0;
            } else if (band == 0) {
                data[4] = 17;
            } else if (band == 1) {
                data[4] = 18;
            }
            // Frequency is sent low byte first.
            data[5] = frequency & 0xff;
            // For example, 8750 is sent as 46 then 34, since 34 × 256 + 46 = 8750.
            data[6] = frequency >> 8 & 0xff;
            // The preset index is folded into 1 to 6, with non-zero multiples of 6 sent as 6. For
            // example, 7 gives 1, 12 gives 6, and 0 stays 0.
            int slot = preset % 6;
            if (slot == 0 && preset != 0) {
                data[7] = 6;
            } else {
                data[7] = slot;
            }
            data[8] = 0;
            data[9] = 0;
        } else if (appId == 4) {
            // Type 1 sends 0, then total and current track as single bytes, then the time; other
            // types send current and total as two little-endian bytes each, then the time.
            if (DataDvd.sDeviceType == 1) {
                data[4] = 0;
                data[5] = DataDvd.sTotalTrack & 0xff;
                data[6] = DataDvd.sPlayTrack & 0xff;
                int playTime = DataDvd.sPlayTime;
                // Type 1 sends hours, minutes and seconds, so 3725 s gives 1, 2, 5. Other types
                // send whole minutes and seconds, so 3725 s gives 62, 5.
                data[7] = playTime / 3600;
                data[8] = playTime % 3600 / 60;
                data[9] = playTime % 60;
            } else {
                int current = DataDvd.sPlayTrack;
                data[4] = current & 0xff;
                data[5] = current >> 8 & 0xff;
                int total = DataDvd.sTotalTrack;
                data[6] = total & 0xff;
                data[7] = total >> 8 & 0xff;
                int playTime = DataDvd.sPlayTime;
                data[8] = playTime / 60;
                data[9] = playTime % 60;
            }
        } else if (appId == 3 || appId == 8 || appId == 9) {
            // Apps 3, 8 and 9 send the DataMain track, track count and play time in the same
            // layout as the non-type-1 DVD branch.
            int current = DataMain.sTrack;
            data[4] = current & 0xff;
            data[5] = current >> 8 & 0xff;
            int total = DataMain.sTrackCnt;
            data[6] = total & 0xff;
            data[7] = total >> 8 & 0xff;
            int playTime = DataMain.sPlayTime;
            data[8] = playTime / 60;
            data[9] = playTime % 60;
        }
        // Example: app 2 gives 227, 192, 8, 11, 0 and six zeros.
        int[] packet = new int[11];
        packet[0] = 227;
        for (int i = 0; i < 10; i++) {
            packet[i + 1] = data[i];
        }
        ToolkitDev.writeMcu(packet);
    }

    /**
     * Sets only data[2] and data[3], from the app id and, for app 4 and unlisted ids, from the DVD
     * type or the ACC state; a null array or one shorter than 3 is left alone.
     */
    public final void fillSourceInfo(int[] data) {
        if (data != null && data.length >= 3) {
            switch (DataMain.sAppId) {
                case 1:
                    data[2] = 1;
                    data[3] = 1;
                    break;
                case 2:
                    data[2] = 11;
                    data[3] = 0;
                    break;
                case 3:
                    data[2] = 11;
                    data[3] = 16;
                    break;
                // Media types other than 1 to 3 leave data[2] and data[3] unchanged.
                case 4: {
                    int mediaType = DataDvd.sDeviceType;
                    if (mediaType == 1) {
                        data[2] = 2;
                        data[3] = 16;
                        break;
                    }
                    if (mediaType == 2) {
                        data[2] = 9;
                        data[3] = 16;
                        break;
                    }
                    if (mediaType == 3) {
                        data[2] = 9;
                        data[3] = 16;
                    }
                    break;
                }
                case 5:
                    data[2] = 7;
                    data[3] = 48;
                    break;
                case 6:
                    data[2] = 3;
                    data[3] = 48;
                    break;
                case 7:
                    data[2] = 6;
                    data[3] = 18;
                    break;
                case 8:
                case 9:
                case 10:
                    data[2] = 8;
                    data[3] = 16;
                    break;
                // accOn values other than 0 and 1 leave data[2] and data[3] unchanged.
                default: {
                    // Example: app 0 with ACC off gives 0 and 0, and with ACC on gives 7 and 48,
                    // the same pair as app 5.
                    int accOn = DataMain.sAccOn;
                    if (accOn == 0) {
                        data[2] = 0;
                        data[3] = 0;
                        break;
                    }
                    if (accOn == 1) {
                        data[2] = 7;
                        data[3] = 48;
                    }
                    break;
                }
            }
            // This check runs last, so it overrides the app mapping above whenever the property is
            // positive and that package is in the foreground.
            if (SystemProperties.getInt("sys.carlink.type", 0) > 0 && JumpPage.isAppTop("com.valdetra.carlink")) {
                data[2] = 18;
                data[3] = 0;
            }
        }
    }

    /**
     * Sends 227, 196, 1 and one volume value; resetTask reaches it through requestSettings.
     * Example: volume 20 sends 20, volume 0 sends 128 and volume 40 sends 36.
     */
    public final void sendVolume() {
        int[] data = new int[3];
        data[0] = 196;
        // data[1] = 1 equals the single value carried in data[2].
        data[1] = 1;
        data[2] = DataSound.sVolDst;
        // Mute or volume 0 sends 128. The clamp runs afterwards, so a muted volume above 36 is
        // sent as 36 rather than 128.
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            data[2] = 128;
        }
        if (DataSound.sVolDst > 36) {
            data[2] = 36;
        }
        int[] packet = new int[4];
        packet[0] = 227;
        for (int i = 0; i < 3; i++) {
            packet[i + 1] = data[i];
        }
        ToolkitDev.writeMcu(packet);
    }

    /**
     * Called from parseFrame command 64; every case except key 12 sends a press and release pair,
     * and unlisted values do nothing.
     */
    public final void handleKeyEvent(int key) {
        switch (key) {
            case 1:
            case 2:
            case 3:
            case 9:
                // Keys 1, 2, 3 and 9 send key 24 unless app 1 is current. With app 1, key 1 sends
                // 75 and the others send 74.
                if (DataMain.sAppId != 1) {
                    CanbusKeys.sendKey(24, 0);
                    CanbusKeys.sendKey(24, 1);
                    break;
                }
                if (key == 1) {
                    CanbusKeys.sendKey(75, 0);
                    CanbusKeys.sendKey(75, 1);
                    break;
                }
                if (key == 2) {
                    CanbusKeys.sendKey(74, 0);
                    CanbusKeys.sendKey(74, 1);
                    break;
                }
                if (key == 3) {
                    CanbusKeys.sendKey(74, 0);
                    CanbusKeys.sendKey(74, 1);
                    break;
                }
                if (key == 9) {
                    CanbusKeys.sendKey(74, 0);
                    CanbusKeys.sendKey(74, 1);
                }
                break;
            case 4:
                CanbusKeys.sendKey(22, 0);
                CanbusKeys.sendKey(22, 1);
                break;
            case 5:
            case 6:
            case 10:
                CanbusKeys.sendKey(54, 0);
                CanbusKeys.sendKey(54, 1);
                break;
            case 7:
                CanbusKeys.sendKey(76, 0);
                CanbusKeys.sendKey(76, 1);
                break;
            case 8:
                CanbusKeys.sendKey(53, 0);
                CanbusKeys.sendKey(53, 1);
                break;
            case 11:
                CanbusKeys.sendKey(5, 0);
                CanbusKeys.sendKey(5, 1);
                break;
            case 12:
                // Launches the package only when it is not already in the foreground.
                if (!JumpPage.isAppTop("com.valdetra.carlink")) {
                    JumpPage.activityByPackageName("com.valdetra.carlink");
                }
                break;
            default:
                break;
        }
    }

    public final void setSideKey(int key) {
        // 1 sends key 18, 2 and 3 send key 26, and other values send nothing.
        if (key != 1) {
            if (key == 2 || key == 3) {
                CanbusKeys.sendKey(26, 0);
                CanbusKeys.sendKey(26, 1);
            }
        } else {
            CanbusKeys.sendKey(18, 0);
            CanbusKeys.sendKey(18, 1);
        }
    }

    @Override
    public void register(IModuleCallback paramRequest, int key, int paramInt2) {
        // Keys outside 0 to 203 are ignored.
        if (key >= 0 && key < 204) {
            // Hands the caller the current DataCanbus.DATA entry for the key.
            ModuleCallbackList.update(paramRequest, key, DataCanbus.DATA[key]);
        }
    }

    @Override
    public ModuleObject get(int key, int[] args, float[] values, String[] strings) {
        // Returns null for every key; no query is answered here.
        return null;
    }
}
