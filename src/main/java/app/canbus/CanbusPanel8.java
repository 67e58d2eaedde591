/*
 * Bridges a vehicle bus controller and the head unit in both directions. cmd turns numbered UI
 * commands into controller frames sent through ToolkitDev.writeMcu. parseFrame decodes incoming
 * frames into numbered parameters for CanbusFactory.sendParam, radar and temperature calls on
 * HandlerMain, key events and activity launches. onInit queues or registers the Runnable tasks
 * according to CanBusState.lockState, and onRelease removes them all. Seat, seat-selection and
 * pair values are mirrored into stateStore under the slot keys, so countdownTask can replay them
 * after the NE_ACC_ON event. The static zone and source fields are shared by the cmd cases and by
 * sendPackedFlags and sendAllSettings.
 */
package app.canbus;
import module.canbus.analysis.TypeTemperture;
import module.canbus.analysis.TypeRzcData;
import module.bt.DataBt;

import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import app.bluetooth.BtState;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ToolkitApp;
import app.ObjApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.EventUtil;

import java.nio.charset.Charset;

import dev.ToolkitDev;
import util.log.LogType;

/**
 * The static fields below are shared by every instance, including where the code writes them
 * through this.
 */
public class CanbusPanel8 extends BaseModule {
    /**
     * cmd cases 51-56 and 60-65 each store one zone value, and sendAllSettings always sends all
     * six together. Changing one zone therefore resends the last stored value of the other five,
     * which stay at 0 until first set.
     */
    public static int zoneCenter;
    public static int zoneFront;
    public static int zoneLeft;
    public static int zoneMiddle;
    public static int zoneRear;

    /**
     * Each row maps a key code read from byte start+2 of frame type 2 (column 0) to the key id
     * passed to CanbusKeys.sendKey (column 1). Lookup is a linear scan that stops at the first row
     * whose code matches. No row has code 0, so code 0 never matches and is handled as a release.
     * Codes 17 and 42 have their own switch cases in parseFrame, but their rows still set
     * matchedIndex. The next code 0 then sends that row's release.
     */
    public int[][] codeTable = {
            new int[]{2, 5}, new int[]{3, 34}, new int[]{4, 35},
            new int[]{7, 29}, new int[]{8, 6}, new int[]{9, 54},
            new int[]{16, 2}, new int[]{17, 2}, new int[]{18, 4},
            new int[]{19, 3}, new int[]{20, 7}, new int[]{21, 8},
            new int[]{22, 0}, new int[]{23, 3}, new int[]{24, 4},
            new int[]{33, 2}, new int[]{34, 11}, new int[]{35, 13},
            new int[]{41, 13}, new int[]{42, 55}, new int[]{43, 1},
            new int[]{44, 54}, new int[]{45, 18}, new int[]{46, 5},
            new int[]{47, 62}, new int[]{48, 18}, new int[]{49, 26},
            new int[]{50, 1}, new int[]{51, 24}, new int[]{52, 55},
            new int[]{53, 1}, new int[]{54, 54}, new int[]{55, 1},
            new int[]{56, 34}, new int[]{57, 35}, new int[]{64, 32},
            new int[]{65, 33}, new int[]{66, 20}, new int[]{67, 19},
            new int[]{68, 40}, new int[]{69, 41}, new int[]{70, 42},
            new int[]{71, 43}, new int[]{72, 44}, new int[]{73, 45},
            new int[]{74, 2}, new int[]{80, 21}, new int[]{81, 54},
            new int[]{82, 38}, new int[]{83, 58}, new int[]{84, 25},
            new int[]{85, 11}, new int[]{86, 3}, new int[]{87, 4},
            new int[]{88, 34}, new int[]{89, 35}, new int[]{97, 2},
            new int[]{98, 18}, new int[]{128, 25}
    };

    /**
     * setPairState and setSelectedSeat set these two, and setPairState also saves its pair to
     * slots 1 and 2 of stateStore.
     */
    public static int pairValueB, selectedSeat;
    /**
     * headingTask copies DataMain.sGpsAngle here and reduces it to headingSector. brightness
     * holds the last sector actually compared and sent.
     */
    public float heading;
    public int brightness;
    /**
     * The sectors are even numbers from 0 to 14, one for each 45-degree band of heading. Starting
     * at 255, a value the task never computes, guarantees that the first comparison differs.
     */
    public int headingSector;

    /**
     * These defaults equal the fallbacks passed to stateStore.get for the same fields: 7 for mode,
     * strength, heat and vent, 0 for the flag fields, 3 for the two rear fields and 1 for the
     * timer. Until setSeatState runs, the stored and in-memory values therefore agree.
     */
    public static int seatMassageStrength = 7;
    public static int seatHeatLeft = 7;
    public static int seatHeatRight = 7;
    public static int seatVentLeft = 7;
    public static int seatFlagA = 0;
    public static int seatFlagB = 0;
    public static int seatLevelA;
    public static int seatRearLevel = 3;
    public static int seatRearMode = 3;
    public static int seatMassageMode = 7;
    public static int seatTimer = 1;
    public static int zoneRight;
    /**
     * sendPackedFlags packs each of these as one bit, into bits 7, 6, 5 and 4 of controlFlags.
     * Every assignment shown stores 0 or 1, which keeps each bit inside its own position.
     */
    public static int sourceA, sourceB, sourceC, sourceD;
    public static int pairValueA;
    /**
     * sendPackedFlags rebuilds this from zero on every call, so its low nibble is always 0.
     */
    public static int controlFlags;

    /**
     * countdownTask decrements this before testing it. A series that starts at 5 therefore replays
     * on the runs that see 4, 3, 2 and 1, and stops on the fifth run.
     */
    public byte countdown;
    /**
     * Holds persisted int values keyed by slot1 to slot14. onInit and onRelease call addTick and
     * removeTick on it. Writes go through putDelay and happen only when the new value differs from
     * the stored one.
     */
    public SharedPreferencesHelper stateStore;
    /**
     * These hold the last seen bits 7 and 6 of byte start+2 in frame 63. A screen is opened or
     * closed only when a bit changes, not on every frame.
     */
    public int flagD, flagE;
    /**
     * matchedIndex is the codeTable row of the last nonzero code that matched, and 255 after a
     * release has been sent. lastSwitchState is the last app id acted on by switchSyncTask.
     * lastStatus is the last source byte of frame 84. prevCode is the last key code acted on; a
     * frame that repeats it is ignored.
     */
    public int matchedIndex,
            lastSwitchState,
            lastStatus,
            lastCode,
            prevCode;
    /**
     * stateStore keys: 1 and 2 hold the pair values, 3 the selected seat, and 4 to 14 the
     * seat-state fields in the order setSeatState saves them. 7 holds the right heat and 8 the
     * left vent.
     */
    public final int slot1, slot2, slot3, slot4, slot5, slot6,
            slot7, slot8, slot9, slot10, slot11, slot12, slot13, slot14;

    public CanbusPanel8() {
        this.slot1 = 1;
        this.slot2 = 2;
        this.slot3 = 3;
        this.slot4 = 4;
        this.slot5 = 5;
        this.slot6 = 6;
        this.slot7 = 7;
        this.slot8 = 8;
        this.slot9 = 9;
        this.slot10 = 10;
        this.slot11 = 11;
        this.slot12 = 12;
        this.slot13 = 13;
        this.slot14 = 14;
        // 255 is not a sector headingTask can compute, so its first run always finds a change and
        // sends if DataMain.sAccOn is 1.
        this.brightness = 255;
        this.headingSector = 255;
        // Starting at 5 gives four replay runs per series; see the countdown field.
        this.countdown = (byte) 5;
        this.lastCode = 0;
        this.prevCode = 0;
        this.flagD = 0;
        this.flagE = 0;
        this.lastSwitchState = 0;
        this.lastStatus = 0;
        // The store is named after the runtime class, so a subclass would read and write a
        // separate store.
        this.stateStore = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
        // While this is false, frame 41 publishes the steering angle. Sub-type 8 of frame 125 sets
        // it to true, and no code shown resets it.
        this.sentFlag = false;
    }

    /**
     * Pushes the local wall-clock time to the vehicle, only while DataMain.accOn is 1.
     */
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sAccOn == 1) {
                // Time uses the device's current zone. Its month field counts from 0, hence the
                // +1. The year is offset by 2000 so it fits in one byte. The byte -90 is 0xA6 as
                // sent.
                Time t = new Time(Time.getCurrentTimezone());
                t.setToNow();
                ToolkitDev.writeMcu(227, 8, -90, (byte) (t.year - 2000), (byte) (t.month + 1), (byte) t.monthDay, (byte) t.hour, (byte) t.minute);
            }
        }
    };
    public boolean sentFlag;
    /**
     * Reacts only when DataMain.currentAppId changes. The frame is skipped when the new id is 11
     * or 13, but the id is still recorded, so returning to the same app does not resend.
     */
    public Runnable switchSyncTask = new Runnable() {
        @Override
        public void run() {
            int appId = DataMain.sAppId;
            if (appId != lastSwitchState) {
                // The frame is sent only after the new app id is checked against 11 and 13. The id
                // is recorded below in either case.
                if (appId != 11 && appId != 13) {
                    ToolkitDev.writeMcu(227, 5, 198, 4, 0);
                }
                lastSwitchState = DataMain.sAppId;
            }
        }
    };
    /**
     * Registered on EventMain.NE_BACKCAR. It sends only when lockState is 1 and the panel is
     * on.
     */
    public Runnable ctSyncTask = new Runnable() {
        @Override
        public void run() {
            if (CanBusState.lockState == 1 && DataMain.sHostBackcar == 1) {
                ToolkitDev.writeMcu(227, 4, 168, 2);
            }
        }
    };
    /**
     * Runs on NE_ACC_ON. It posts countdownTask and puts countdown back to 5, so a series cut
     * short earlier starts over from the top.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.post(CanbusPanel8.this.countdownTask);
            CanbusPanel8.this.countdown = 5;
        }
    };
    /**
     * Replays the stored seat state to the vehicle. While countdown stays positive, each run sends
     * the selected seat, the full seat frame and the three surrounding 143 frames, then returns
     * without cancelling. When countdown reaches 0, it cancels itself through CanbusKeys and
     * restores 5 for the next series.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            countdown -= 1;
            if (countdown > 0) {
                // 143 is the same byte as -113, which cmd cases 70-72 send with a caller value.
                setSelectedSeat(stateStore.get(slot3, 0));
                ToolkitDev.writeMcu(227, 4, 143, 127);

                // The packing mirrors how setSeatState unpacks the values, so stored fields
                // round-trip. For example slot9=1, slot10=0 and slot11=5 give 0x80|0x05=133, and
                // rear defaults 3 and 3 give 0x33=51. Bits 5 and 4 of the flags byte are always 0
                // here, and slot11 keeps only its low nibble. setSeatState writes back only values
                // that changed, so a replay does not rewrite the store.
                setSeatState(
                        stateStore.get(slot4, 7),
                        stateStore.get(slot5, 7),
                        stateStore.get(slot6, 7),
                        stateStore.get(slot8, 7),
                        stateStore.get(slot7, 7),
                        // combine various bits into one
                        ((stateStore.get(slot9, 0) << 7) & 0x80) |
                                ((stateStore.get(slot10, 0) << 6) & 0x40) |
                                (stateStore.get(slot11, 0) & 0x0F),
                        // combine rear fields
                        ((stateStore.get(slot12, 3) << 4) & 0xF0) |
                                (stateStore.get(slot13, 3) & 0x0F),
                        stateStore.get(slot14, 1)
                );
                ToolkitDev.writeMcu(227, 4, 143, 56);
                ToolkitDev.writeMcu(227, 4, 143, 57);
                return;
            }
            CanbusKeys.cancel(CanbusPanel8.this.countdownTask);
            CanbusPanel8.this.countdown = 5;
        }
    };
    /**
     * Registered on NE_GPS_ANGLE only when lockState is 11, 12 or 13. It turns the GPS angle into
     * a sector and sends it only when the sector changes.
     */
    public Runnable headingTask = new Runnable() {
        @Override
        public void run() {
            heading = DataMain.sGpsAngle;
            // The band around 0 and 360 gives 8, and each 45-degree step clockwise lowers the code
            // by 2, wrapping from 0 to 14. Around 45 gives 6, 90 gives 4, 135 gives 2, 180 gives
            // 0, 225 gives 14, 270 gives 12 and 315 gives 10. For example, 100 falls in 67.5-112.5
            // and gives 4. Exact boundaries 22.5, 67.5, 112.5, 157.5, 202.5, 247.5, 292.5 and
            // 337.5 go to the closed bands. Negative, over-360 and NaN angles fall to the final
            // else and give 0.
            if (heading <= 22.5D && heading >= 0.0F || heading >= 337.5D && heading <= 360.0F) {
                headingSector = 8;
            } else if (heading > 22.5D && heading < 67.5D) {
                headingSector = 6;
            } else if (heading >= 67.5D && heading <= 112.5D) {
                headingSector = 4;
            } else if (heading > 112.5D && heading < 157.5D) {
                headingSector = 2;
            } else if (heading >= 157.5D && heading <= 202.5D) {
                headingSector = 0;
            } else if (heading > 202.5D && heading < 247.5D) {
                headingSector = 14;
            } else if (heading >= 247.5D && heading <= 292.5D) {
                headingSector = 12;
            } else if (heading > 292.5D && heading < 337.5D) {
                headingSector = 10;
            } else {
                headingSector = 0;
            }
            // brightness is updated even when DataMain.sAccOn is not 1. A sector change that
            // happens while it is not 1 is therefore not sent later, unless the sector changes
            // again.
            if (headingSector != brightness) {
                if (DataMain.sAccOn == 1) {
                    ToolkitDev.writeMcu(227, 4, 169, headingSector);
                }
                brightness = headingSector;
            }
        }
    };
    /**
     * Queued in onInit. It sends nothing while DataMain.sAccOn is 0, and otherwise sends one 167
     * frame whose next two bytes depend on lockState.
     */
    public Runnable modeTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sAccOn == 0) {
                return;
            }
            // Each nested default switch tests lockState again, so a value is handled by the first
            // switch that lists it. Any value listed nowhere reaches the innermost default and
            // sends 3, 0. For example, lockState 35 sends 4, 2, and lockState 9 sends 3, 0.
            // Several states send the same pair: 7, 15, 51 and 62 all send 3, 2.
            switch (CanBusState.lockState) {
                case 7:
                    ToolkitDev.writeMcu(227, 6, 167, 3, 2, 0);
                    break;
                case 8:
                    ToolkitDev.writeMcu(227, 6, 167, 3, 3, 0);
                    break;
                case 11:
                    ToolkitDev.writeMcu(227, 6, 167, 0, 1, 0);
                    break;
                case 12:
                    ToolkitDev.writeMcu(227, 6, 167, 0, 2, 0);
                    break;
                case 13:
                    ToolkitDev.writeMcu(227, 6, 167, 0, 3, 0);
                    break;
                default:
                    switch (CanBusState.lockState) {
                        case 14:
                            ToolkitDev.writeMcu(227, 6, 167, 3, 1, 0);
                            break;
                        case 15:
                            ToolkitDev.writeMcu(227, 6, 167, 3, 2, 0);
                            break;
                        case 16:
                            ToolkitDev.writeMcu(227, 6, 167, 3, 3, 0);
                            break;
                        default:
                            switch (CanBusState.lockState) {
                                case 27:
                                case 28:
                                case 29:
                                case 30:
                                    ToolkitDev.writeMcu(227, 6, 167, 7, 0, 0);
                                    break;
                                case 31:
                                    ToolkitDev.writeMcu(227, 6, 167, 80, 1, 0);
                                    break;
                                default:
                                    switch (CanBusState.lockState) {
                                        case 32:
                                        case 37:
                                        case 38:
                                        case 39:
                                        case 40:
                                            ToolkitDev.writeMcu(227, 6, 167, 80, 2, 0);
                                            break;
                                        case 33:
                                            ToolkitDev.writeMcu(227, 6, 167, 80, 3, 0);
                                            break;
                                        case 34:
                                            ToolkitDev.writeMcu(227, 6, 167, 4, 1, 0);
                                            break;
                                        case 35:
                                            ToolkitDev.writeMcu(227, 6, 167, 4, 2, 0);
                                            break;
                                        case 36:
                                            ToolkitDev.writeMcu(227, 6, 167, 4, 3, 0);
                                            break;
                                        default:
                                            switch (CanBusState.lockState) {
                                                case 41:
                                                case 42:
                                                case 43:
                                                    ToolkitDev.writeMcu(227, 6, 167, 3, 0, 0);
                                                    break;
                                                case 44:
                                                    ToolkitDev.writeMcu(227, 6, 167, 6, 0, 0);
                                                    break;
                                                default:
                                                    switch (CanBusState.lockState) {
                                                        case 49:
                                                            ToolkitDev.writeMcu(227, 6, 167, 8, 1, 0);
                                                            break;
                                                        case 50:
                                                            ToolkitDev.writeMcu(227, 6, 167, 3, 1, 0);
                                                            break;
                                                        case 51:
                                                            ToolkitDev.writeMcu(227, 6, 167, 3, 2, 0);
                                                            break;
                                                        case 52:
                                                            ToolkitDev.writeMcu(227, 6, 167, 3, 3, 0);
                                                            break;
                                                        default:
                                                            switch (CanBusState.lockState) {
                                                                case 61:
                                                                    ToolkitDev.writeMcu(227, 6, 167, 3, 1, 0);
                                                                    break;
                                                                case 62:
                                                                    ToolkitDev.writeMcu(227, 6, 167, 3, 2, 0);
                                                                    break;
                                                                case 63:
                                                                    ToolkitDev.writeMcu(227, 6, 167, 3, 3, 0);
                                                                    break;
                                                                default:
                                                                    ToolkitDev.writeMcu(227, 6, 167, 3, 0, 0);
                                                                    break;
                                                            }
                                                    }
                                            }
                                    }
                            }
                    }
            }
        }
    };

    @Override
    public void onInit() {
        // stateStore.addTick is called here and removeTick is called in onRelease.
        this.stateStore.addTick();
        CanbusFactory.addToQueueJ(this.timeSyncTask);
        CanbusFactory.addToQueueJ(this.modeTask);
        // Priority 1 is passed on each registration. onRelease removes every listener registered
        // here, including the two below that are added only for some lockState values.
        EventMain.NE_ACC_ON.addNotify(this.resetTask, 1);
        EventMain.NE_BACKCAR.addNotify(this.ctSyncTask, 1);
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.launchType = 1;
        this.settings.sourceType = 1;
        this.settings.sortOrder = 1;
        this.settings.priority = 0;
        // A configuration orientation of 1 is Configuration.ORIENTATION_PORTRAIT, which maps to
        // setting 0; any other value maps to 1. lockState 17-20 and 22-24 then force 0 whatever
        // the screen reports.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.orientation = 0;
        } else {
            this.settings.orientation = 1;
        }
        // Only lockState 11-13 gets headingTask, and only 26 gets switchSyncTask. Other values
        // register neither.
        switch (CanBusState.lockState) {
            case 11:
            case 12:
            case 13:
                EventUtil.NE_GPS_ANGLE.addNotify(this.headingTask, 1);
                break;
            case 17:
            case 18:
            case 19:
            case 20:
            case 22:
            case 23:
            case 24:
                this.settings.orientation = 0;
                break;
            case 26:
                EventMain.NE_APP_ID.addNotify(this.switchSyncTask, 1);
                break;
        }
        // Only lockState 13 gets layout mode 2; every other value gets 0.
        if (CanBusState.lockState != 13) {
            this.settings.layoutMode = 0;
        } else {
            this.settings.layoutMode = 2;
        }
    }

    @Override
    public void onRelease() {
        this.stateStore.removeTick();
        CanbusFactory.removeFromQueueJ(this.timeSyncTask);
        CanbusFactory.removeFromQueueJ(this.modeTask);
        // Cancelling countdownTask here stops a replay series that is under way from running after
        // release.
        CanbusKeys.cancel(this.countdownTask);
        // headingTask and switchSyncTask are removed whatever lockState is now, so removal does
        // not depend on lockState staying the same since onInit.
        EventUtil.NE_GPS_ANGLE.removeNotify(this.headingTask);
        EventMain.NE_ACC_ON.removeNotify(this.resetTask);
        EventMain.NE_BACKCAR.removeNotify(this.ctSyncTask);
        EventMain.NE_APP_ID.removeNotify(this.switchSyncTask);
    }

    @Override
    public void cmd(int type, int[] values, float[] floats, String[] strings) {
        // Most cases act only when values is non-null and has at least one element, and otherwise
        // do nothing. Where a case maps nonzero to 1, it writes the 1 back into the caller's
        // values array before sending.
        switch (type) {
            case 9:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendSettingB(3, values[0]);
                    break;
                }
                break;
            case 10:
                if (values != null && values.length > 0) {
                    sendSettingB(4, values[0]);
                    break;
                }
                break;
            case 11:
                if (values != null && values.length > 0) {
                    sendSettingB(5, values[0]);
                    break;
                }
                break;
            case 12:
                if (values != null && values.length > 0) {
                    sendSettingB(7, values[0]);
                    break;
                }
                break;
            case 14:
                if (values != null && values.length > 0) {
                    sendSettingB(8, values[0]);
                    break;
                }
                break;
            case 17:
                if (values != null && values.length > 0) {
                    sendSettingB(12, values[0]);
                    break;
                }
                break;
            case 18:
                if (values != null && values.length > 0) {
                    sendSettingB(13, values[0]);
                    break;
                }
                break;
            case 19:
                if (values != null && values.length > 0) {
                    sendSettingB(14, values[0]);
                    break;
                }
                break;
            case 20:
                if (values != null && values.length > 0) {
                    sendSettingB(15, values[0]);
                    break;
                }
                break;
            case 21:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendSettingB(1, values[0]);
                    break;
                }
                break;
            case 22:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendSettingB(2, values[0]);
                    break;
                }
                break;
            case 23:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendSettingB(16, values[0]);
                    break;
                }
                break;
            case 24:
                if (values != null && values.length > 0) {
                    // The caller's 0-based value is sent one higher, so 0 goes out as 1.
                    sendSettingB(9, values[0] + 1);
                    break;
                }
                break;
            case 25:
                if (values != null && values.length > 0) {
                    sendSettingB(10, values[0]);
                    break;
                }
                break;
            case 26:
                if (values != null && values.length > 0) {
                    sendSettingB(11, values[0]);
                    break;
                }
                break;
            case 27:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendSettingB(6, values[0]);
                    break;
                }
                break;
            case 28:
                if (values != null && values.length > 0) {
                    // Input 2 sends 65, input 3 sends 34, and any other input sends 0.
                    ToolkitDev.writeMcu(227, 6, -126, (byte) (values[0] == 2 ? 65 : values[0] == 3 ? 34 : 0), 0, 0);
                    break;
                }
                break;
            case 29:
                if (values != null && values.length > 0) {
                    ToolkitDev.writeMcu(227, 6, -126, (byte) values[0], 0, 0);
                    break;
                }
                break;
            case 30:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendSettingA(2, values[0]);
                    break;
                }
                break;
            case 31:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendSettingA(3, values[0]);
                    break;
                }
                break;
            case 32:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendSettingA(1, values[0]);
                    break;
                }
                break;
            case 36:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendSettingA(7, values[0]);
                    break;
                }
                break;
            case 37:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendSettingA(6, values[0]);
                    break;
                }
                break;
            case 38:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendSettingA(8, values[0]);
                    break;
                }
                break;
            case 39:
                if (values != null && values.length > 0) {
                    // Cases 39, 40 and 41 send 1 for an input of 0 and 2 for any other input.
                    if (values[0] == 0) {
                        sendSettingA(10, 1);
                        break;
                    } else {
                        sendSettingA(10, 2);
                        break;
                    }
                }
                break;
            case 40:
                if (values != null && values.length > 0) {
                    if (values[0] == 0) {
                        sendSettingA(4, 1);
                        break;
                    } else {
                        sendSettingA(4, 2);
                        break;
                    }
                }
                break;
            case 41:
                if (values != null && values.length > 0) {
                    if (values[0] == 0) {
                        sendSettingA(5, 1);
                        break;
                    } else {
                        sendSettingA(5, 2);
                        break;
                    }
                }
                break;
            case 42:
                if (values != null && values.length > 0) {
                    // The value is clamped into 0..2 before sending, so 5 becomes 2 and -1 becomes
                    // 0.
                    if (values[0] < 0) {
                        values[0] = 0;
                    }
                    if (values[0] > 2) {
                        values[0] = 2;
                    }
                    sendSettingA(9, values[0]);
                    break;
                }
                break;
            case 43:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendSettingA(11, values[0]);
                    break;
                }
                break;
            case 50:
                if (values != null && values.length > 0) {
                    // Sources C and D change only when the input is 1. Any other input resends the
                    // current flags with the zones as they are.
                    if (values[0] == 1) {
                        sourceC = 1;
                        sourceD = 0;
                    }
                    sendPackedFlags();
                    break;
                }
                break;
            case 51:
                if (values != null && values.length > 0) {
                    // Cases 51-56 set a zone with the flag pattern A0 B1 C0 D1, giving
                    // controlFlags 0x50 (80). Cases 60-65 set the same zones with A1 B0 C0 D1,
                    // giving 0x90 (144).
                    zoneLeft = values[0];
                    sourceA = 0;
                    sourceB = 1;
                    sourceC = 0;
                    sourceD = 1;
                    sendPackedFlags();
                    break;
                }
                break;
            case 52:
                if (values != null && values.length > 0) {
                    zoneRight = values[0];
                    sourceA = 0;
                    sourceB = 1;
                    sourceC = 0;
                    sourceD = 1;
                    sendPackedFlags();
                    break;
                }
                break;
            case 53:
                if (values != null && values.length > 0) {
                    zoneFront = values[0];
                    sourceA = 0;
                    sourceB = 1;
                    sourceC = 0;
                    sourceD = 1;
                    sendPackedFlags();
                    break;
                }
                break;
            case 54:
                if (values != null && values.length > 0) {
                    zoneRear = values[0];
                    sourceA = 0;
                    sourceB = 1;
                    sourceC = 0;
                    sourceD = 1;
                    sendPackedFlags();
                    break;
                }
                break;
            case 55:
                if (values != null && values.length > 0) {
                    zoneCenter = values[0];
                    sourceA = 0;
                    sourceB = 1;
                    sourceC = 0;
                    sourceD = 1;
                    sendPackedFlags();
                    break;
                }
                break;
            case 56:
                if (values != null && values.length > 0) {
                    zoneMiddle = values[0];
                    sourceA = 0;
                    sourceB = 1;
                    sourceC = 0;
                    sourceD = 1;
                    sendPackedFlags();
                    break;
                }
                break;
            case 60:
                if (values != null && values.length > 0) {
                    zoneLeft = values[0];
                    sourceA = 1;
                    sourceB = 0;
                    sourceC = 0;
                    sourceD = 1;
                    sendPackedFlags();
                    break;
                }
                break;
            case 61:
                if (values != null && values.length > 0) {
                    zoneRight = values[0];
                    sourceA = 1;
                    sourceB = 0;
                    sourceC = 0;
                    sourceD = 1;
                    sendPackedFlags();
                    break;
                }
                break;
            case 62:
                if (values != null && values.length > 0) {
                    zoneFront = values[0];
                    sourceA = 1;
                    sourceB = 0;
                    sourceC = 0;
                    sourceD = 1;
                    sendPackedFlags();
                    break;
                }
                break;
            case 63:
                if (values != null && values.length > 0) {
                    zoneRear = values[0];
                    sourceA = 1;
                    sourceB = 0;
                    sourceC = 0;
                    sourceD = 1;
                    sendPackedFlags();
                    break;
                }
                break;
            case 64:
                if (values != null && values.length > 0) {
                    zoneCenter = values[0];
                    sourceA = 1;
                    sourceB = 0;
                    sourceC = 0;
                    sourceD = 1;
                    sendPackedFlags();
                    break;
                }
                break;
            case 65:
                if (values != null && values.length > 0) {
                    zoneMiddle = values[0];
                    sourceA = 1;
                    sourceB = 0;
                    sourceC = 0;
                    sourceD = 1;
                    sendPackedFlags();
                    break;
                }
                break;
            case 70:
                if (values != null && values.length > 0) {
                    // Cases 70, 71 and 72 send the same frame, with the value truncated to a byte.
                    ToolkitDev.writeMcu(227, 4, -113, (byte) values[0]);
                    break;
                }
                break;
            case 71:
                if (values != null && values.length > 0) {
                    ToolkitDev.writeMcu(227, 4, -113, (byte) values[0]);
                    break;
                }
                break;
            case 72:
                if (values != null && values.length > 0) {
                    ToolkitDev.writeMcu(227, 4, -113, (byte) values[0]);
                    break;
                }
                break;
            case 73:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendSettingB(18, values[0]);
                    break;
                }
                break;
            case 74:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendSettingB(19, values[0]);
                    break;
                }
                break;
            case 75:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendSettingB(20, values[0]);
                    break;
                }
                break;
            case 76:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendSettingB(21, values[0]);
                    break;
                }
                break;
            case 77:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendSettingB(22, values[0]);
                    break;
                }
                break;
            case 78:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendSettingB(17, values[0]);
                    break;
                }
                break;
            case 79:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendSettingB(23, values[0]);
                    break;
                }
                break;
            case 80:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendSettingA(13, values[0]);
                    break;
                }
                break;
            case 81:
                if (values != null && values.length > 0) {
                    // Cases 81 and 86 send 1 and then 0 to the same id with
                    // ToolkitApp.threadSleep(50L) in between. The contents of values are not read,
                    // but the array must be non-empty.
                    sendSettingA(12, 1);
                    ToolkitApp.threadSleep(50L);
                    sendSettingA(12, 0);
                    break;
                }
                break;
            case 82:
                setPairState(values[0], values[1]);
                break;
            case 83:
                if (values != null && values.length > 0) {
                    ToolkitDev.writeMcu(227, 4, -115, (byte) values[0]);
                    break;
                }
                break;
            case 84:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendSettingB(24, values[0]);
                    break;
                }
                break;
            case 85:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }
                    sendSettingB(25, values[0]);
                    break;
                }
                break;
            case 86:
                if (values != null && values.length > 0) {
                    sendSettingA(14, 1);
                    ToolkitApp.threadSleep(50L);
                    sendSettingA(14, 0);
                    break;
                }
                break;
            case 87:
                if (values != null && values.length > 1) {
                    // Cases 87 and 88 pass a raw id and value through, so they need at least two
                    // elements. Both are truncated to a byte by sendSettingA or sendSettingB.
                    sendSettingA(values[0], values[1]);
                    break;
                }
                break;
            case 88:
                if (values != null && values.length > 1) {
                    sendSettingB(values[0], values[1]);
                    break;
                }
                break;
            case 89:
                if (values != null && values.length > 0) {
                    setSelectedSeat(values[0]);
                    break;
                }
                break;
            case 90:
                if (values != null && values.length > 1) {
                    ToolkitDev.writeMcu(227, 5, -58, values[0], values[1]);
                    break;
                }
                break;
            case 91:
                if (values != null && values.length > 7) {
                    // Needs eight elements, in the parameter order of setSeatState. This sends the
                    // seat frame and also updates parameters and stateStore.
                    setSeatState(values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7]);
                    break;
                }
                break;
            case 92:
                if (values != null && values.length > 1) {
                    ToolkitDev.writeMcu(227, 5, -123, values[0], values[1]);
                    break;
                }
                break;
            case 1003:
                // values is only logged. The byte sent depends solely on DataMain.sHostBackcar: 1 when
                // it is 0, otherwise 0. -88 is the byte 168, the same command byte ctSyncTask
                // sends.
                ObjApp.getMsgView().log(LogType.CANBUS, "C_CHANGE_PANORAMA  ==== " + values[0]);
                if (DataMain.sHostBackcar == 0) {
                    ToolkitDev.writeMcu(227, 4, -88, 1);
                    break;
                } else {
                    ToolkitDev.writeMcu(227, 4, -88, 0);
                    break;
                }
            case 1005:
                // lockState 11-13 use one mapping: 2 sends 8, 1 sends 6 and 0 sends 7. Other
                // states use another: 3 sends 3, 2 sends 4, 1 sends 2 and 0 sends 5. Any value not
                // listed for the current branch, such as 3 under lockState 11-13, sends nothing.
                if (CanBusState.lockState == 11 || CanBusState.lockState == 12 || CanBusState.lockState == 13) {
                    if (values[0] == 2) {
                        ToolkitDev.writeMcu(227, 4, -88, 8);
                        break;
                    } else if (values[0] == 1) {
                        ToolkitDev.writeMcu(227, 4, -88, 6);
                        break;
                    } else if (values[0] == 0) {
                        ToolkitDev.writeMcu(227, 4, -88, 7);
                        break;
                    }
                } else if (values[0] == 3) {
                    ToolkitDev.writeMcu(227, 4, -88, 3);
                    break;
                } else if (values[0] == 2) {
                    ToolkitDev.writeMcu(227, 4, -88, 4);
                    break;
                } else if (values[0] == 1) {
                    ToolkitDev.writeMcu(227, 4, -88, 2);
                    break;
                } else if (values[0] == 0) {
                    ToolkitDev.writeMcu(227, 4, -88, 5);
                    break;
                }
                break;
        }
    }

    @Override
    public void parseFrame(byte[] data, int start, int length) {
        int value;
        // Byte start+1 selects the frame type, and the payload begins at start+2. Each case reads
        // fixed offsets; only case 127 uses length. Masking with 255 turns a signed Java byte into
        // 0..255, while shifting followed by a small mask such as &1 or &3 gives the right bits
        // even for negative bytes.
        switch (data[start + 1]) {
            case 1:
                // Parameter 188 gets byte 4 unsigned.
                CanbusFactory.sendParam(188, data[start + 4] & 255);
                break;
            case 2:
                // Key frames are ignored while CanBusState.isEnabled() is false.
                if (CanBusState.isEnabled()) {
                    value = data[start + 2] & 255;
                    this.lastCode = value;
                    int index = 0;
                    // After the scan, index is the matching row, or codeTable.length when nothing
                    // matched. Code 0 never matches, so it always ends at the length.
                    while (true) {

                        if (index >= this.codeTable.length) {
                            break;
                        }

                        if (value == this.codeTable[index][0]) {
                            if (value != 0) {
                                this.matchedIndex = index;
                            }
                            break;
                        }

                        index++;
                    }

                    // Only a change of code acts. For example, code 2 (row 0, key 5) sends the
                    // press sendKey(5,0), a repeated 2 does nothing, and the next 0 sends the
                    // release sendKey(5,1).
                    if (this.prevCode != value) {
                        switch (value) {
                            case 1:
                                launchCanbusActivity();
                                break;
                            case 17:
                                // Each branch sends a press (0) and then a release (1) of one key.
                                // The key depends on whether DataBt.sPhoneState is 4.
                                if (DataBt.sPhoneState != 4) {
                                    CanbusKeys.sendKey(2, 0);
                                    CanbusKeys.sendKey(2, 1);
                                } else {
                                    CanbusKeys.sendKey(18, 0);
                                    CanbusKeys.sendKey(18, 1);
                                }
                                break;
                            case 32:
                                // If the OilMileIndex activity is not on top, it is opened. If it
                                // already is, key 6 is sent as a press and release instead. Frames
                                // 63 and 78 repeat this pattern.
                                if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.rzc.biaozhi408.RZC_BZ408OilMileIndexActi")) {
                                    openOilMileIndex();
                                } else {
                                    CanbusKeys.sendKey(6, 0);
                                    CanbusKeys.sendKey(6, 1);
                                }
                                break;
                            case 42:
                                launchCanbusActivity();
                                break;
                            default:
                                // A nonzero code that is not in the table sends no press and
                                // leaves matchedIndex as it was.
                                if (value != 0) {
                                    if (index < this.codeTable.length) {
                                        CanbusKeys.sendKey(this.codeTable[index][1], 0);
                                    }
                                } else {
                                    // key released: send the release of the last pressed key
                                    if (this.matchedIndex < this.codeTable.length && this.matchedIndex != 255) {
                                        CanbusKeys.sendKey(this.codeTable[this.matchedIndex][1], 1);
                                    }
                                    this.matchedIndex = 255;
                                }
                        }
                        this.prevCode = value;
                    }
                }
                break;
            case 33: {
                value = data[start + 2];
                // Bits 7 down to 0 of byte 2 each become one parameter. Bit 2 feeds both 14 and
                // 55.
                CanbusFactory.sendParam(10, value >> 7 & 1);
                CanbusFactory.sendParam(11, value >> 6 & 1);
                CanbusFactory.sendParam(12, (value >> 5 & 1) == 0 ? 0 : 1);
                CanbusFactory.sendParam(54, value >> 4 & 1);
                CanbusFactory.sendParam(13, value >> 3 & 1);
                CanbusFactory.sendParam(14, value >> 2 & 1);
                CanbusFactory.sendParam(55, value >> 2 & 1);
                CanbusFactory.sendParam(26, value >> 1 & 1);
                CanbusFactory.sendParam(16, value >> 0 & 1);
                value = data[start + 3];
                CanbusFactory.sendParam(18, value >> 7 & 1);
                CanbusFactory.sendParam(19, value >> 6 & 1);
                CanbusFactory.sendParam(20, value >> 5 & 1);
                // Parameter 49 is 1 when any of bits 7-5 is set. The low nibble is capped at 9, so
                // 0x0C (12) publishes 9.
                CanbusFactory.sendParam(49, (value & 224) == 0 ? 0 : 1);
                CanbusFactory.sendParam(21, (value & 15) > 9 ? 9 : value & 15);
                int leftTemp = data[start + 4];
                int rightTemp = data[start + 5];
                // When this boolean system property is true, bytes 4 and 5 swap sides before
                // publishing.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = data[start + 5];
                    rightTemp = data[start + 4];
                }
                // Both temperatures are published only when bit 1 of byte 6 is clear. A raw 0xFF
                // (-1 as a Java byte) publishes -3, 0 publishes -2, and any other byte publishes
                // its unsigned value.
                if ((data[start + 6] & 2) == 0) {
                    if (leftTemp != -1) {
                        if (leftTemp != 0) {
                            CanbusFactory.sendParam(27, leftTemp & 255);
                        } else {
                            CanbusFactory.sendParam(27, -2);
                        }
                    } else {
                        CanbusFactory.sendParam(27, -3);
                    }
                }

                if ((data[start + 6] & 2) == 0) {
                    if (rightTemp != -1) {
                        if (rightTemp != 0) {
                            CanbusFactory.sendParam(28, rightTemp & 255);
                        } else {
                            CanbusFactory.sendParam(28, -2);
                        }
                    } else {
                        CanbusFactory.sendParam(28, -3);
                    }
                }

                value = data[start + 6];
                CanbusFactory.sendParam(15, value >> 7 & 1);
                CanbusFactory.sendParam(53, value >> 3 & 1);
                CanbusFactory.sendParam(37, value >> 0 & 1);
                CanbusFactory.sendParam(38, (data[start + 7] & 255 & 128) == 0 ? 0 : 1);
                // The top two bits of byte 8 give 0-3. Parameter 52 caps the value at 2, so 3
                // becomes 2, while parameter 51 gets the raw value.
                value = data[start + 8] >> 6 & 3;
                CanbusFactory.sendParam(52, value <= 2 ? value : 2);
                CanbusFactory.sendParam(51, data[start + 8] >> 6 & 3);
                value = data[start + 9];
                CanbusFactory.sendParam(22, value >> 7 & 1);
                CanbusFactory.sendParam(23, value >> 6 & 1);
                CanbusFactory.sendParam(24, value >> 5 & 1);
                // Parameter 50 is 1 when any of bits 7-5 of byte 9 is set.
                CanbusFactory.sendParam(50, (value & 224) == 0 ? 0 : 1);
                break;
            }
            case 34:
                CanbusFactory.sendParam(248, data[start + 2] & 255);
                // Bytes 3 and 4 form a big-endian 16-bit value, so 0x01, 0x2C gives 300.
                value = (data[start + 3] & 255) << 8 & '\uff00' | data[start + 4] & 255;
                CanbusFactory.sendParam(249, value);
                break;
            case 39:
                value = data[start + 2] & 255;
                CanbusFactory.sendParam(137, value);
                break;
            case 41:
                if (!this.sentFlag) {
                    // This path stops once sub-type 8 of frame 125 has set sentFlag, which then
                    // supplies the angle with its own arguments.
                    CanbusFactory.sendSteerAngleSigned16(data[start + 2] & 255, data[start + 3] & 255, false, 5450);
                }
                break;
            case 49:
                // Eight sensors are fed from six bytes: byte 3 feeds both front middle sensors and
                // byte 6 both rear middle sensors.
                HandlerMain.radarFl(TypeRzcData.CarGetRadarDistance(data[start + 2]));
                HandlerMain.radarFml(TypeRzcData.CarGetRadarDistance(data[start + 3]));
                HandlerMain.radarFmr(TypeRzcData.CarGetRadarDistance(data[start + 3]));
                HandlerMain.radarFr(TypeRzcData.CarGetRadarDistance(data[start + 4]));
                HandlerMain.radarRl(TypeRzcData.CarGetRadarDistance(data[start + 5]));
                HandlerMain.radarRml(TypeRzcData.CarGetRadarDistance(data[start + 6]));
                HandlerMain.radarRmr(TypeRzcData.CarGetRadarDistance(data[start + 6]));
                HandlerMain.radarRr(TypeRzcData.CarGetRadarDistance(data[start + 7]));
                break;
            case 50:
                // Rear sensors come from bytes 3-5, with byte 4 shared by both middle sensors.
                // Front sensors come from bytes 6-8.
                if (CanBusState.isEnabled()) {
                    HandlerMain.radarRl(TypeRzcData.CarGetRadarDistance(data[start + 3]));
                    HandlerMain.radarRml(TypeRzcData.CarGetRadarDistance(data[start + 4]));
                    HandlerMain.radarRmr(TypeRzcData.CarGetRadarDistance(data[start + 4]));
                    HandlerMain.radarRr(TypeRzcData.CarGetRadarDistance(data[start + 5]));

                    int first = data[start + 6] & 255;
                    int second = data[start + 7] & 255;
                    int third = data[start + 8] & 255;

                    // When all three front readings are 5 or more, radar(0) is sent. Otherwise
                    // radar(1) is sent only if a reading differs from the stored one and
                    // DataMain.sHostBackcar is 0. For example, a change from 5,5,5 to 3,5,5
                    // triggers radar(1) and posts CommandPackets.countdownTask with radarnum 4,
                    // while a repeated 3,5,5 posts nothing.
                    if (first >= 5 && second >= 5 && third >= 5) {
                        HandlerMain.radar(0);
                    } else if (CommandPackets.RadarFl != first || CommandPackets.RadarFml != second || CommandPackets.RadarFr != third) {
                        if (DataMain.sHostBackcar == 0) {
                            HandlerMain.radar(1);
                            CommandPackets.radarnum = 4;
                            CanbusKeys.post(CommandPackets.countdownTask);
                        }
                    }
                    // The readings are stored after the comparison, so the next frame is compared
                    // with this one.
                    CommandPackets.RadarFl = first;
                    CommandPackets.RadarFml = second;
                    CommandPackets.RadarFr = third;
                    HandlerMain.radarFl(TypeRzcData.CarGetRadarDistance(data[start + 6]));
                    HandlerMain.radarFml(TypeRzcData.CarGetRadarDistance(data[start + 7]));
                    // Byte 7 feeds both front middle sensors.
                    HandlerMain.radarFmr(TypeRzcData.CarGetRadarDistance(data[start + 7]));
                    HandlerMain.radarFr(TypeRzcData.CarGetRadarDistance(data[start + 8]));
                    return;
                }
                break;
            case 51:
                // Bytes 8-10 form a big-endian 24-bit value, so 0x01, 0x00, 0x00 gives 65536. The
                // other three parameters are big-endian 16-bit pairs.
                value = (data[start + 8] & 255) << 16 | (data[start + 9] & 255) << 8 | data[start + 10] & 255;
                CanbusFactory.sendParam(102, (data[start + 2] & 255) << 8 | data[start + 3] & 255);
                CanbusFactory.sendParam(103, (data[start + 4] & 255) << 8 | data[start + 5] & 255);
                CanbusFactory.sendParam(104, (data[start + 6] & 255) << 8 | data[start + 7] & 255);
                CanbusFactory.sendParam(98, value);
                break;
            case 52:
                // Frames 52 and 53 each publish three big-endian 16-bit pairs from bytes 2-7.
                CanbusFactory.sendParam(99, (data[start + 2] & 255) << 8 | data[start + 3] & 255);
                CanbusFactory.sendParam(101, (data[start + 4] & 255) << 8 | data[start + 5] & 255);
                CanbusFactory.sendParam(105, (data[start + 6] & 255) << 8 | data[start + 7] & 255);
                break;
            case 53:
                CanbusFactory.sendParam(106, (data[start + 2] & 255) << 8 | data[start + 3] & 255);
                CanbusFactory.sendParam(109, (data[start + 4] & 255) << 8 | data[start + 5] & 255);
                CanbusFactory.sendParam(108, (data[start + 6] & 255) << 8 | data[start + 7] & 255);
                break;
            case 54:
                // The signed byte is passed as is, without an unsigned mask.
                TypeTemperture.temperture(data[start + 2]);
                break;
            case 56:
                value = data[start + 2];
                // When CanBusState.reverseFlag is nonzero, bits 7 and 6 swap between parameters 1
                // and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, value >> 7 & 1);
                    CanbusFactory.sendParam(2, value >> 6 & 1);
                } else {
                    CanbusFactory.sendParam(1, value >> 6 & 1);
                    CanbusFactory.sendParam(2, value >> 7 & 1);
                }
                CanbusFactory.sendParam(3, value >> 5 & 1);
                CanbusFactory.sendParam(4, value >> 4 & 1);
                CanbusFactory.sendParam(5, value >> 3 & 1);
                CanbusFactory.sendParam(235, value >> 0 & 1);
                value = data[start + 3] & 255;
                CanbusFactory.sendParam(133, value >> 7 & 1);
                CanbusFactory.sendParam(181, value >> 6 & 1);
                CanbusFactory.sendParam(134, value >> 5 & 1);
                CanbusFactory.sendParam(189, value >> 4 & 1);
                CanbusFactory.sendParam(132, value >> 3 & 1);
                CanbusFactory.sendParam(190, value >> 2 & 1);
                value = data[start + 4] & 255;
                CanbusFactory.sendParam(110, value >> 7 & 1);
                CanbusFactory.sendParam(209, value >> 6 & 1);
                CanbusFactory.sendParam(118, value >> 5 & 1);
                // Parameter 192 takes bits 4-3 and parameter 193 bits 2-1, two bits each.
                CanbusFactory.sendParam(192, value >> 3 & 3);
                CanbusFactory.sendParam(193, value >> 1 & 3);
                CanbusFactory.sendParam(182, value & 1);
                value = data[start + 5] & 255;
                // Shifting the unsigned byte by 5 leaves the top three bits, 0-7.
                CanbusFactory.sendParam(119, value >> 5);
                CanbusFactory.sendParam(183, value >> 4 & 1);
                CanbusFactory.sendParam(171, value >> 3 & 1);
                value = data[start + 6] & 255;
                // Parameter 113 gets the top two bits (0-3), 166 bits 5-4, and 135 bits 2-1.
                CanbusFactory.sendParam(113, value >> 6);
                CanbusFactory.sendParam(166, value >> 4 & 3);
                CanbusFactory.sendParam(276, value >> 3 & 1);
                CanbusFactory.sendParam(135, value >> 1 & 3);
                CanbusFactory.sendParam(194, value >> 0 & 1);
                value = data[start + 7] & 255;
                CanbusFactory.sendParam(167, value >> 7 & 1);
                CanbusFactory.sendParam(168, value >> 6 & 1);
                CanbusFactory.sendParam(111, value >> 5 & 1);
                CanbusFactory.sendParam(126, value >> 4 & 1);
                value = data[start + 8] & 255;
                CanbusFactory.sendParam(184, value >> 7 & 1);
                CanbusFactory.sendParam(185, value >> 6 & 1);
                CanbusFactory.sendParam(191, value >> 5 & 1);
                CanbusFactory.sendParam(195, value >> 1 & 1);
                CanbusFactory.sendParam(196, value >> 0 & 1);
                value = data[start + 9] & 255;
                CanbusFactory.sendParam(250, value >> 7 & 1);
                CanbusFactory.sendParam(251, value >> 6 & 1);
                CanbusFactory.sendParam(252, value >> 5 & 1);
                CanbusFactory.sendParam(253, value >> 4 & 1);
                CanbusFactory.sendParam(254, value >> 3 & 1);
                CanbusFactory.sendParam(255, value >> 2 & 1);
                CanbusFactory.sendParam(256, value >> 1 & 1);
                CanbusFactory.sendParam(236, value >> 0 & 1);
                value = data[start + 10] & 255;
                CanbusFactory.sendParam(257, value >> 7 & 1);
                CanbusFactory.sendParam(258, value >> 6 & 1);
                break;
            case 57:
                // These values are published only while DataMain.sourceMode is 1 or 2.
                value = DataMain.sourceMode;
                if (value != 1 && value != 2) {
                    break;
                }
                CanbusFactory.sendParam(205, data[start + 2] & 255);
                CanbusFactory.sendParam(206, data[start + 3] & 255);
                CanbusFactory.sendParam(207, data[start + 4] & 255);
                break;
            case 58:
                CanbusFactory.sendParam(145, data[start + 2] & 255);
                CanbusFactory.sendParam(114, data[start + 3] & 255);
                break;
            case 61:
                CanbusFactory.sendParam(169, data[start + 2] & 255);
                CanbusFactory.sendParam(170, data[start + 3] & 255);
                CanbusFactory.sendParam(178, data[start + 4] & 255);
                CanbusFactory.sendParam(117, data[start + 5] & 255);
                CanbusFactory.sendParam(150, data[start + 6] & 255);
                CanbusFactory.sendParam(149, data[start + 7] & 255);

                CanbusFactory.sendParam(172, data[start + 8] & 255);
                CanbusFactory.sendParam(173, data[start + 9] & 255);
                CanbusFactory.sendParam(174, data[start + 10] & 255);
                CanbusFactory.sendParam(175, data[start + 11] & 255);
                CanbusFactory.sendParam(176, data[start + 12] & 255);
                CanbusFactory.sendParam(177, data[start + 13] & 255);
                break;
            case 63:
                // This is edge-triggered. When bit 7 rises, the speed-limit screen opens. When it
                // falls, key 6 is sent only if that screen is on top. Bit 6 works the same way
                // with the cruising-speed screen. flagD and flagE start at 0, so a first frame
                // with a bit set opens its screen.
                if (flagD != (data[start + 2] >> 7 & 1)) {
                    flagD = data[start + 2] >> 7 & 1;
                    if (flagD == 1) {
                        openSpeedLimitSet();
                    } else if (CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.rzc.biaozhi408.RZC_BZ408SpeedLimitSetActi")) {
                        CanbusKeys.sendKey(6, 0);
                        CanbusKeys.sendKey(6, 1);
                    }
                }
                if (flagE != (data[start + 2] >> 6 & 1)) {
                    flagE = data[start + 2] >> 6 & 1;
                    if (flagE == 1) {
                        openCruisingSpeedSet();
                    } else if (CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.rzc.biaozhi408.RZC_BZ408CruisingSpeedSetActi")) {
                        CanbusKeys.sendKey(6, 0);
                        CanbusKeys.sendKey(6, 1);
                    }
                }
                break;
            case 64:
                // Bit 7 of byte 2 is passed to CanbusFactory.setArmBackCar as 1 or 0.
                value = data[start + 2] >> 7 & 1;
                if (value != 0) {
                    CanbusFactory.setArmBackCar(1);
                } else if (value == 0) {
                    CanbusFactory.setArmBackCar(0);
                }
                break;
            case 65:
                // Bits 7 down to 0 of byte 2 map to parameters 197-204 in that order.
                CanbusFactory.sendParam(197, data[start + 2] >> 7 & 1);
                CanbusFactory.sendParam(198, data[start + 2] >> 6 & 1);
                CanbusFactory.sendParam(199, data[start + 2] >> 5 & 1);
                CanbusFactory.sendParam(200, data[start + 2] >> 4 & 1);
                CanbusFactory.sendParam(201, data[start + 2] >> 3 & 1);
                CanbusFactory.sendParam(202, data[start + 2] >> 2 & 1);
                CanbusFactory.sendParam(203, data[start + 2] >> 1 & 1);
                CanbusFactory.sendParam(204, data[start + 2] >> 0 & 1);
                break;
            case 67:
                // Each byte splits into 1, 1, 2 and 4 bits. For example, 0xA5 gives 1, 0, 2 and 5.
                CanbusFactory.sendParam(259, data[start + 2] >> 7 & 1);
                CanbusFactory.sendParam(260, data[start + 2] >> 6 & 1);
                CanbusFactory.sendParam(261, data[start + 2] >> 4 & 3);
                CanbusFactory.sendParam(262, data[start + 2] >> 0 & 15);
                CanbusFactory.sendParam(263, data[start + 3] >> 7 & 1);
                CanbusFactory.sendParam(264, data[start + 3] >> 6 & 1);
                CanbusFactory.sendParam(265, data[start + 3] >> 4 & 3);
                CanbusFactory.sendParam(266, data[start + 3] >> 0 & 15);
                break;
            case 78:
                // When bit 7 of byte 2 or byte 3 is set, the massage screen opens, or key 6 is
                // sent if it is already on top.
                if ((data[start + 2] >> 7 & 1) == 1 || (data[start + 3] >> 7 & 1) == 1) {
                    if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.rzc.biaozhi408.RZC_BZ408SeatMassageActi")) {
                        openSeatMassage();
                    } else if (CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.rzc.biaozhi408.RZC_BZ408SeatMassageActi")) {
                        CanbusKeys.sendKey(6, 0);
                        CanbusKeys.sendKey(6, 1);
                    }
                }
                // Parameter 267 takes bits 7-6 of byte 2. Parameters 272/273 and 274/275 split
                // bytes 7 and 8 into bits 5-4 and the low nibble.
                CanbusFactory.sendParam(267, data[start + 2] >> 6 & 3);
                CanbusFactory.sendParam(268, data[start + 3] & 255);
                CanbusFactory.sendParam(269, data[start + 4] & 255);
                CanbusFactory.sendParam(270, data[start + 5] & 255);
                CanbusFactory.sendParam(271, data[start + 6] & 255);
                CanbusFactory.sendParam(272, data[start + 7] >> 4 & 3);
                CanbusFactory.sendParam(273, data[start + 7] >> 0 & 15);
                CanbusFactory.sendParam(274, data[start + 8] >> 4 & 3);
                CanbusFactory.sendParam(275, data[start + 8] >> 0 & 15);
                break;
            case 84:
                CanbusFactory.sendParam(210, data[start + 2] & 255);
                // When the source byte changes, 1 opens the radio screen, 2 or 3 the CD screen,
                // and 4 the audio player.
                if (data[start + 2] != this.lastStatus) {
                    this.lastStatus = data[start + 2];
                    if (this.lastStatus == 1) {
                        openCarRadio();
                    } else if (this.lastStatus == 2 || this.lastStatus == 3) {
                        openCarCd();
                    } else if (this.lastStatus == 4) {
                        JumpPage.audioPlayer();
                    }
                } else if (data[start + 2] != 2 && this.lastStatus != 3 || DataMain.sAppId == 13) {
                    if (data[start + 2] == 1 && DataMain.sAppId != 11) {
                        openCarRadio();
                    }
                } else {
                    openCarCd();
                }
                if (data[start + 2] == 1) {
                    CanbusFactory.sendParam(211, data[start + 3] & 255);
                    // Bytes 4 and 5 form a big-endian 16-bit value. The 0xFF00 mask drops the sign
                    // extension of byte 4.
                    CanbusFactory.sendParam(212, data[start + 4] << 8 & '\uff00' | data[start + 5] & 255);
                    CanbusFactory.sendParam(213, data[start + 6] >> 3 & 1);
                    CanbusFactory.sendParam(214, data[start + 6] >> 2 & 1);
                    CanbusFactory.sendParam(215, data[start + 6] >> 1 & 1);
                    CanbusFactory.sendParam(216, data[start + 6] >> 0 & 1);
                } else if (data[start + 2] == 2 || data[start + 2] == 3) {
                    CanbusFactory.sendParam(217, data[start + 3] & 255);
                    CanbusFactory.sendParam(218, data[start + 4] & 255);
                    CanbusFactory.sendParam(219, data[start + 5] & 255);
                    CanbusFactory.sendParam(220, data[start + 6] & 255);
                    CanbusFactory.sendParam(221, data[start + 7] & 255);
                    CanbusFactory.sendParam(222, data[start + 8] >> 2 & 1);
                    CanbusFactory.sendParam(223, data[start + 8] >> 1 & 1);
                    CanbusFactory.sendParam(224, data[start + 8] >> 0 & 1);
                }
                break;
            case 85:
                Charset charset = Charset.forName("ascii");
                // Eight bytes from start+2 are decoded as ASCII. Bytes outside ASCII become the
                // charset's replacement character.
                String text = new String(data, start + 2, 8, charset);
                CanbusFactory.sendStringParam(225, text);
                break;
            case 86:
                CanbusFactory.sendParam(226, data[start + 2] & 255);
                CanbusFactory.sendParam(227, data[start + 3] & 255);
                CanbusFactory.sendParam(228, data[start + 4] & 255);
                CanbusFactory.sendParam(229, data[start + 5] & 255);
                CanbusFactory.sendParam(230, data[start + 6] & 255);
                CanbusFactory.sendParam(231, data[start + 7] & 255);
                // Parameter 232 takes bit 4 of byte 8 and parameter 233 its low nibble.
                CanbusFactory.sendParam(232, data[start + 8] >> 4 & 1);
                CanbusFactory.sendParam(233, data[start + 8] & 15);
                CanbusFactory.sendParam(234, data[start + 9] & 255);
                break;
            case 125:
                // Byte 2 selects a sub-type. Values pushed through ModuleCallbackList.update go to
                // CanBusState.widgetSlots under 1049, with a leading index for each field.
                switch (data[start + 2] & 255) {
                    case 1:
                        // The integer system property read here chooses between updateLightTimers
                        // and applyLightStates for bits 3 and 4 of byte 3. The whole byte goes to
                        // widget index 11 either way.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            CommandPackets.updateLightTimers(data[start + 3] >> 3 & 1, data[start + 3] >> 4 & 1, 0);
                        } else {
                            CommandPackets.applyLightStates(data[start + 3] >> 3 & 1, data[start + 3] >> 4 & 1, 0);
                        }
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{11, data[start + 3] & 255}, null, null);
                        break;
                    case 3:
                        // Bytes 3 (low) and 4 (high) form a little-endian 16-bit value, then
                        // integer division by 100. For example, 0x10, 0x27 gives 10000, which
                        // becomes 100.
                        value = ((data[start + 4] & 255) << 8 & '\uff00' | data[start + 3] & 255) / 100;
                        CanbusFactory.sendParam(1031, value);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, value}, null, null);
                        break;
                    case 4:
                        // Little-endian from bytes 6 (low) and 7 (high), divided by 10 with the
                        // remainder dropped.
                        value = ((data[start + 7] & 255) << 8 & '\uff00' | data[start + 6] & 255) / 10;
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{5, value}, null, null);
                        break;
                    case 6:
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{12, data[start + 3] >> 6 & 1}, null, null);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{3, data[start + 3] >> 0 & 1}, null, null);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{4, data[start + 4] >> 0 & 15}, null, null);
                        break;
                    case 8:
                        // Passes the signed bytes and sets sentFlag, which stops frame 41 from
                        // publishing the angle from then on.
                        CanbusFactory.sendSteerAngleSigned16(data[start + 3], data[start + 4], true, 540);
                        this.sentFlag = true;
                        break;
                    case 9:
                        // The widget gets the raw value minus 40, so 65 gives 25. tempOut gets
                        // raw*10+600, so 65 gives 1250, except that a raw 0 sends 0.
                        value = (data[start + 4] & 255) - 40;
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{2, value}, null, null);
                        value = data[start + 4] & 255;
                        switch (value) {
                            case 0:
                                HandlerMain.tempOut(0);
                                break;
                            default:
                                HandlerMain.tempOut(value * 10 + 600);
                        }
                        break;
                    case 10:
                        // Little-endian 16-bit from bytes 3 (low) and 4 (high), published as
                        // parameter 1032.
                        value = (data[start + 4] & 255) << 8 & '\uff00' | data[start + 3] & 255;
                        CanbusFactory.sendParam(1032, value);
                        break;
                }
                break;
            case 127:
                // The bytes after start+2, length-2 of them, are decoded with the platform default
                // charset to set the display name.
                CanbusFactory.setDisplayName(new String(data, start + 2, length - 2));
                break;
            default:
                return;
        }
    }

    /**
     * Sends one seat frame carrying the arguments as given, then publishes each field as
     * parameters 237-247 and saves it to stateStore. The fallback defaults in the store
     * comparisons match the ones countdownTask reads, so an unchanged value is never rewritten.
     */
    public void setSeatState(int seatMode, int massageStrength, int heatLeft, int ventLeft, int heatRight, int flags, int rearFlags, int timer) {
        this.seatMassageMode = seatMode;
        this.seatMassageStrength = massageStrength;
        this.seatHeatLeft = heatLeft;
        this.seatHeatRight = heatRight;
        this.seatVentLeft = ventLeft;
        // The flags byte gives bit 7, bit 6 and the low nibble. Bits 5-4 are sent to the vehicle
        // but not kept. rearFlags splits into high and low nibbles, and the timer keeps its low
        // byte.
        this.seatFlagA = flags >> 7 & 1;
        this.seatFlagB = flags >> 6 & 1;
        this.seatLevelA = flags & 15;

        this.seatRearLevel = rearFlags >> 4 & 15;
        this.seatRearMode = rearFlags & 15;

        this.seatTimer = timer & 255;

        ToolkitDev.writeMcu(227, 8, 197, seatMode, massageStrength, heatLeft, ventLeft, heatRight, flags, rearFlags, timer);
        CanbusFactory.sendParam(237, this.seatMassageMode);
        if (this.stateStore.get(slot4, 7) != this.seatMassageMode) {
            this.stateStore.putDelay(slot4, this.seatMassageMode);
        }
        CanbusFactory.sendParam(238, this.seatMassageStrength);

        if (this.stateStore.get(slot5, 7) != this.seatMassageStrength) {
            this.stateStore.putDelay(slot5, this.seatMassageStrength);
        }
        CanbusFactory.sendParam(239, this.seatHeatLeft);

        if (this.stateStore.get(slot6, 7) != this.seatHeatLeft) {
            this.stateStore.putDelay(slot6, this.seatHeatLeft);
        }
        CanbusFactory.sendParam(240, this.seatVentLeft);

        if (this.stateStore.get(slot8, 7) != this.seatVentLeft) {
            this.stateStore.putDelay(slot8, this.seatVentLeft);
        }
        CanbusFactory.sendParam(241, this.seatHeatRight);

        if (this.stateStore.get(slot7, 7) != this.seatHeatRight) {
            this.stateStore.putDelay(slot7, this.seatHeatRight);
        }
        CanbusFactory.sendParam(242, this.seatFlagA);

        if (this.stateStore.get(slot9, 0) != this.seatFlagA) {
            this.stateStore.putDelay(slot9, this.seatFlagA);
        }
        CanbusFactory.sendParam(243, this.seatFlagB);
        if (this.stateStore.get(slot10, 0) != this.seatFlagB) {
            this.stateStore.putDelay(slot10, this.seatFlagB);
        }
        CanbusFactory.sendParam(244, this.seatLevelA);

        if (this.stateStore.get(slot11, 0) != this.seatLevelA) {
            this.stateStore.putDelay(slot11, this.seatLevelA);
        }
        CanbusFactory.sendParam(245, this.seatRearLevel);

        if (this.stateStore.get(slot12, 3) != this.seatRearLevel) {
            this.stateStore.putDelay(slot12, this.seatRearLevel);
        }
        CanbusFactory.sendParam(246, this.seatRearMode);

        if (this.stateStore.get(slot13, 3) != this.seatRearMode) {
            this.stateStore.putDelay(slot13, this.seatRearMode);
        }
        CanbusFactory.sendParam(247, this.seatTimer);

        if (this.stateStore.get(slot14, 1) != this.seatTimer) {
            this.stateStore.putDelay(slot14, this.seatTimer);
        }
    }

    /**
     * Publishes both values as parameters 186 and 187 and saves any that changed to slots 1 and 2.
     * It then sends both values, truncated to bytes, in one -116 frame.
     */
    public void setPairState(int first, int second) {
        this.pairValueA = first;
        CanbusFactory.sendParam(186, first);
        if (this.stateStore.get(slot1, 0) != this.pairValueA) {
            this.stateStore.putDelay(slot1, this.pairValueA);
        }

        this.pairValueB = second;
        CanbusFactory.sendParam(187, second);
        if (this.stateStore.get(slot2, 0) != this.pairValueB) {
            this.stateStore.putDelay(slot2, this.pairValueB);
        }
        ToolkitDev.writeMcu(227, 5, -116, (byte) this.pairValueA, (byte) this.pairValueB);
    }

    /**
     * Only publishes parameter 56 and saves slot 3; no frame is sent to the vehicle here.
     * countdownTask calls this before its own frames.
     */
    public void setSelectedSeat(int seat) {
        this.selectedSeat = seat;
        CanbusFactory.sendParam(56, seat);
        if (this.stateStore.get(slot3, 0) != this.selectedSeat) {
            this.stateStore.putDelay(slot3, this.selectedSeat);
        }
    }

    /**
     * The id and value are truncated to bytes, so an id of 300 goes out as 44. The -118 byte is
     * 0x8A.
     */
    public final void sendSettingA(int id, int value) {
        ToolkitDev.writeMcu(227, 5, -118, (byte) id, (byte) value);
    }

    /**
     * Same layout as sendSettingA, but with leading byte -128 (0x80).
     */
    public final void sendSettingB(int id, int value) {
        ToolkitDev.writeMcu(227, 5, -128, (byte) id, (byte) value);
    }

    /**
     * Checking the top activity first keeps repeated triggers from starting the screen again.
     * 0x10000000 is Intent.FLAG_ACTIVITY_NEW_TASK, which lets the application context start an
     * activity. Unlike openCarCd and openCarRadio, this method and the next two have no try/catch,
     * so a failure reaches parseFrame's caller.
     */
    public final void openSpeedLimitSet() {
        if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.rzc.biaozhi408.RZC_BZ408SpeedLimitSetActi")) {
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.rzc.biaozhi408.RZC_BZ408SpeedLimitSetActi");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setFlags(0x10000000);
            App.getInstance().startActivity(intent);
        }
    }

    public final void openCruisingSpeedSet() {
        if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.rzc.biaozhi408.RZC_BZ408CruisingSpeedSetActi")) {
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.rzc.biaozhi408.RZC_BZ408CruisingSpeedSetActi");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setFlags(0x10000000);
            App.getInstance().startActivity(intent);
        }
    }

    public final void openSeatMassage() {
        if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.rzc.biaozhi408.RZC_BZ408SeatMassageActi")) {
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.rzc.biaozhi408.RZC_BZ408SeatMassageActi");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setFlags(0x10000000);
            App.getInstance().startActivity(intent);
        }
    }

    public final void openOilMileIndex() {
        if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.rzc.biaozhi408.RZC_BZ408OilMileIndexActi")) {
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.rzc.biaozhi408.RZC_BZ408OilMileIndexActi");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setFlags(0x10000000);
            App.getInstance().startActivity(intent);
        }
    }

    /**
     * Exceptions from the top-activity lookup or the launch are caught and printed, so a failure
     * here does not interrupt parseFrame.
     */
    public final void openCarCd() {
        try {
            if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.rzc.biaozhi408.RZC_BZ407CarCD")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.rzc.biaozhi408.RZC_BZ407CarCD");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setFlags(0x10000000);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void openCarRadio() {
        try {
            if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.rzc.biaozhi408.RZC_BZ407CarRadio")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.rzc.biaozhi408.RZC_BZ407CarRadio");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setFlags(0x10000000);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void sendAllSettings() {
        // Sends the packed flags and all six zones in one frame, padded with five zero bytes. The
        // zones come from the static fields, whichever cmd case last set them.
        ToolkitDev.writeMcu(227, 15, -119, (byte) controlFlags, (byte) zoneLeft, (byte) zoneRight, (byte) zoneFront, (byte) zoneRear, (byte) zoneCenter, (byte) zoneMiddle, 0, 0, 0, 0, 0);

    }

    public final void sendPackedFlags() {
        // Starting from 0 means no bit from an earlier call survives. For example, A0 B1 C0 D1
        // gives 64+16=80.
        controlFlags = 0;
        controlFlags |= sourceA << 7;
        controlFlags |= sourceB << 6;
        controlFlags |= sourceC << 5;
        controlFlags |= sourceD << 4;
        sendAllSettings();
    }

    /**
     * Used for key codes 1 and 42. Launch failures are caught and printed.
     */
    public final void launchCanbusActivity() {
        Intent intent;
        try {
            intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.canbus.ActivityLauncher");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setFlags(0x10000000);
            App.getInstance().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void register(IModuleCallback cb, int index, int mask) {
        // For an index in 0..276, the callback gets the current CanBusState.slotValues entry right
        // away. Any other index registers nothing.
        if (index >= 0 && index < 277) {
            ModuleCallbackList.update(cb, index, CanBusState.slotValues[index]);
        }
    }

    @Override
    public ModuleObject get(int type, int[] values, float[] floats, String[] strings) {
        return null;
    }
}
