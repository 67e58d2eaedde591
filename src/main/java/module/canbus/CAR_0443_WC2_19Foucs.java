/*
 * Translates one vehicle bus protocol in both directions. parseFrame splits incoming frames on the
 * command byte and turns them into key presses, numbered params, radar distances, radio updates
 * and an outdoor temperature. cmd and the Runnable fields build outgoing frames that start with
 * 227. onInit hooks those tasks onto event notifiers and queues, and onRelease must unhook the
 * same set. Key handling keeps state across frames: retryCount gates repeats, keyIndex and
 * pendingIndex remember the pressed row until its release, and holdCount times a held code 1.
 */
package module.canbus;
import module.radio.EventRadio;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.TypeWC2_Data;
import module.bt.DataBt;
import module.radio.DataRadio;
import module.dvd.DataDvd;
import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.ToolkitApp;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.JumpPage;
import util.ModuleCallbackList;
import util.EventUtil;
import util.ToolkitPlatform;
import module.radio.HandlerRadio;
import app.bluetooth.BtNotifiers;
import dev.ToolkitDev;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import base.event.KeyEventManager;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

/**
 * Handles one CAN bus protocol. It parses incoming frames by command byte into keys, params and
 * state setters, and sends 227-prefixed frames built from media, phone, radio, clock and compass
 * state.
 */
public class CAR_0443_WC2_19Foucs extends BaseModule {
    /**
     * Last code read from byte 2 of a cmd 33 frame, masked to 0..255. Code 0 means release and
     * code 1 takes the hold path; every other code goes through commandMap like a normal key.
     */
    public int commandCode;
    /**
     * Last key code read from byte 4 of a cmd 17 frame, masked to 0..255 so it compares correctly
     * with the first column of keyMap.
     */
    public int keyCode;
    /**
     * Pairs of {code from byte 2 of cmd 33, key sent}. Several codes may share a key.
     */
    public int commandMap[][] = {new int[]{1, 0}, new int[]{2, 3}, new int[]{3, 4}, new int[]{5, 38}, new int[]{6, 6}, new int[]{9, 12}, new int[]{10, 40}, new int[]{11, 41}, new int[]{12, 42}, new int[]{13, 43}, new int[]{14, 44}, new int[]{15, 45}, new int[]{16, 16}, new int[]{17, 11}, new int[]{18, 1}, new int[]{19, 56}, new int[]{23, 34}, new int[]{24, 35}, new int[]{25, 32}, new int[]{26, 33}, new int[]{31, 53}, new int[]{32, 1}, new int[]{33, 1}, new int[]{36, 54}, new int[]{40, 18}, new int[]{42, 29}, new int[]{44, 2}, new int[]{45, 24}, new int[]{46, 39}, new int[]{48, 46}, new int[]{49, 47}, new int[]{50, 48}, new int[]{51, 49}, new int[]{52, 50}, new int[]{53, 51}, new int[]{54, 2}, new int[]{55, 24}, new int[]{56, 18}, new int[]{57, 54}, new int[]{58, 22}, new int[]{59, 54}, new int[]{60, 31}, new int[]{61, 30}, new int[]{62, 39}, new int[]{63, 9}, new int[]{64, 25}};
    /**
     * 255 marks "none" for these state and index fields.
     */
    public int currentState = 255;
    /**
     * Compass sector 1..8 most recently computed by directionTask; it stays 255 until the first
     * GPS angle event arrives.
     */
    public int direction = 255;
    public int pressCount = 0;
    public int releaseCount = 0;
    /**
     * Raw byte 13 of the last cmd 49 frame. It starts at 0, so a cmd 104 frame that arrives before
     * any cmd 49 frame sends the temperature for raw value 0, which is 600 in unitMode 1.
     */
    public int modeIndex = 0;

    /**
     * Row of keyMap stored when a mapped non-zero cmd 17 code is found, or 255. The release branch
     * reads it to send the key-up and then puts 255 back.
     */
    public int keyIndex = 255;
    /**
     * Row of commandMap stored for the last mapped non-zero cmd 33 code, or 255. Both a code-0
     * frame and a state-0 frame send the key-up for this row and then reset it to 255.
     */
    public int pendingIndex = 255;
    public boolean active = false;
    /**
     * Last state byte seen for code 1 of cmd 33. Every code-0 frame sets it back to 0, so the next
     * code 1 frame with state 1 counts as a new press.
     */
    public int lastState = 0;
    /**
     * A byte, not a boolean: it is 1 right after a press is accepted, climbs with each
     * repeatSendTask run, and returns to 0 on release or after the fifth run.
     */
    public byte retryCount = 0;
    /**
     * Heading in degrees, copied from DataMain.sGpsAngle at the start of each directionTask run
     * and then used for every sector test in that run.
     */
    public float angle = 0.0F;

    /**
     * Pairs of {code from byte 4 of cmd 17, key sent}. The search matches the first column only.
     */
    public int keyMap[][] = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 12}, new int[]{4, 13}, new int[]{5, 4}, new int[]{6, 3}, new int[]{7, -1}, new int[]{8, 32}, new int[]{9, 33}, new int[]{10, 18}, new int[]{11, 2}, new int[]{12, 25}, new int[]{13, 34}, new int[]{14, 35}, new int[]{15, 29}, new int[]{23, 1}, new int[]{27, 26}, new int[]{40, 13}, new int[]{45, 54}, new int[]{48, 58}, new int[]{49, 5}, new int[]{55, 55}, new int[]{98, 16}, new int[]{101, 11}};
    public int lastValue = -1;
    /**
     * Countdown read by repeatTask. resetTask sets it to 5 each time it schedules repeatTask, and
     * repeatTask restores 5 when it stops.
     */
    public int repeatCount = 0;
    /**
     * Temperature unit flag from bit 4 of cmd 104. It starts at 1, is only ever set to 0 or 1, and
     * chooses between the two formulas in sendModeFrame.
     */
    public int unitMode = 1;

    /**
     * Number of holdTask runs since code 1 was pressed. holdTask acts when it reaches 20, and the
     * code-0 release treats anything below 20 as a short press.
     */
    public byte holdCount = 0;
    public int lastDirection = 255;
    public String currentText = "";
    /**
     * Runs the static sendStatusFrame. onInit queues it once and also hooks it to radio band and
     * frequency events, so the status frame is rebuilt whenever either changes.
     */
    public Runnable sendInfoTask = new Runnable() {
        public void run() {
            CAR_0443_WC2_19Foucs.sendStatusFrame();
        }
    };
    /**
     * Hooked to ACC-on in onInit. Each event zeroes the counters, schedules repeatTask on the
     * HandlerAnalysis tick and arms its countdown at 5, which gives four frames.
     */
    public Runnable resetTask = new Runnable() {
        public void run() {
            CAR_0443_WC2_19Foucs.this.pressCount = 0;
            CAR_0443_WC2_19Foucs.this.releaseCount = 0;
            // Clears the counters and restarts the four-frame repeat sequence.
            HandlerAnalysis.add1STick(CAR_0443_WC2_19Foucs.this.repeatTask);
            CAR_0443_WC2_19Foucs.this.repeatCount = 5;
        }
    };
    /**
     * The value after 36 is chosen per source, and several sources share one value, such as 35.
     * Sources with no case here still count down and unhook on schedule; they simply send nothing
     * during the four runs.
     */
    public Runnable repeatTask = new Runnable() {
        public void run() {
            // Pre-decrement: after resetTask sets 5, this sends four frames (at 4, 3, 2, 1). The
            // fifth run stops the loop and restores 5 for the next reset.
            if (--CAR_0443_WC2_19Foucs.this.repeatCount > 0) {
                switch (CanBusState.lastSource) {
                    case 1638843:
                        ToolkitDev.writeMcu(227, 2, 36, 34, 3);
                        break;
                    case 1769915:
                    case 1835451:
                        ToolkitDev.writeMcu(227, 2, 36, 20, 3);
                        break;
                    case 4391355:
                        ToolkitDev.writeMcu(227, 2, 36, 35, 3);
                        break;
                    case 4456891:
                        ToolkitDev.writeMcu(227, 2, 36, 36, 3);
                        break;
                    case 4522427:
                    case 5964219:
                    case 6160827:
                    case 6226363:
                    case 6291899:
                    case 6357435:
                        ToolkitDev.writeMcu(227, 2, 36, 35, 3);
                        break;
                    case 15139259:
                        ToolkitDev.writeMcu(227, 2, 36, 9, 3);
                        break;
                    case 15532475:
                        ToolkitDev.writeMcu(227, 2, 36, 28, 3);
                        break;
                    case 15598011:
                        ToolkitDev.writeMcu(227, 2, 36, 10, 3);
                        break;
                    default:
                        break;
                }
            } else {
                HandlerAnalysis.remove1STick(CAR_0443_WC2_19Foucs.this.repeatTask);
                CAR_0443_WC2_19Foucs.this.repeatCount = 5;
            }
        }
    };
    /**
     * Runs on each GPS angle event. Every test below reads the angle field rather than
     * DataMain.sGpsAngle again, so all tests in one run see the same heading.
     */
    public Runnable directionTask = new Runnable() {
        public void run() {
            // Sector boundaries: 22.5 belongs to 7, 67.5 and 112.5 belong to 1, and 157.5 belongs
            // to 3. Angles below 0, above 360, or NaN match no test and fall to the final else.
            // For example, 200 degrees gives 3 and 350 gives 7.
            setAngle(CAR_0443_WC2_19Foucs.this, DataMain.sGpsAngle);
            // Map the heading in degrees to one of eight compass sectors
            if ((0.0f <= getAngle(CAR_0443_WC2_19Foucs.this) && getAngle(CAR_0443_WC2_19Foucs.this) <= 22.5d) || (337.5f <= getAngle(CAR_0443_WC2_19Foucs.this) && getAngle(CAR_0443_WC2_19Foucs.this) <= 360.0f)) {
                setDirection(CAR_0443_WC2_19Foucs.this, 7);
            } else if (getAngle(CAR_0443_WC2_19Foucs.this) > 22.5d && getAngle(CAR_0443_WC2_19Foucs.this) < 67.5d) {
                setDirection(CAR_0443_WC2_19Foucs.this, 8);
            } else if (67.5f <= getAngle(CAR_0443_WC2_19Foucs.this) && getAngle(CAR_0443_WC2_19Foucs.this) <= 112.5f) {
                setDirection(CAR_0443_WC2_19Foucs.this, 1);
            } else if (getAngle(CAR_0443_WC2_19Foucs.this) > 112.5d && getAngle(CAR_0443_WC2_19Foucs.this) < 157.5d) {
                setDirection(CAR_0443_WC2_19Foucs.this, 2);
            } else if (157.5f <= getAngle(CAR_0443_WC2_19Foucs.this) && getAngle(CAR_0443_WC2_19Foucs.this) <= 202.5f) {
                setDirection(CAR_0443_WC2_19Foucs.this, 3);
            } else if (getAngle(CAR_0443_WC2_19Foucs.this) > 202.5d && getAngle(CAR_0443_WC2_19Foucs.this) < 247.5d) {
                setDirection(CAR_0443_WC2_19Foucs.this, 4);
            } else if (247.5f <= getAngle(CAR_0443_WC2_19Foucs.this) && getAngle(CAR_0443_WC2_19Foucs.this) <= 292.5f) {
                setDirection(CAR_0443_WC2_19Foucs.this, 5);
            } else if (getAngle(CAR_0443_WC2_19Foucs.this) > 292.5d && getAngle(CAR_0443_WC2_19Foucs.this) < 337.5d) {
                setDirection(CAR_0443_WC2_19Foucs.this, 6);
            } else {
                setDirection(CAR_0443_WC2_19Foucs.this, 3);
            }
            // lastDirection starts at 255, so the first run always sends. After that, a frame goes
            // out only when the sector changes.
            if (getDirection(CAR_0443_WC2_19Foucs.this) != getLastDirection(CAR_0443_WC2_19Foucs.this)) {
                // After command 228 come 19 values, matching the count byte: eleven zeros, the
                // sector 1..8, then seven zeros.
                ToolkitDev.writeMcu(227, 19, 228, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, getDirection(CAR_0443_WC2_19Foucs.this), 0, 0, 0, 0, 0, 0, 0);
                setLastDirection(CAR_0443_WC2_19Foucs.this, getDirection(CAR_0443_WC2_19Foucs.this));
            }
        }
    };
    /**
     * onInit queues this only for the sources listed with it in its switch. Each run reads the
     * clock afresh and sends hour, minute, the 24-hour flag and the date under command -53; the
     * ten values after it match the count byte 10.
     */
    public Runnable timeTask = new Runnable() {
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            byte hourFormat = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
            // Year is sent as an offset from 2000 (2024 -> 24). Time.month is zero-based, so
            // January is sent as 1. The flag is 1 when the system uses the 24-hour clock.
            ToolkitDev.writeMcu(227, 10, -53, 0, (byte) t.hour, (byte) t.minute, 0, 0, hourFormat, (byte) (t.year - 2000), (byte) (t.month + 1), (byte) t.monthDay, 0);
        }
    };
    public Runnable idleTask = new Runnable() {
        public void run() {
        }
    };
    /**
     * Started by every accepted key-down in parseFrame, for both cmd 17 and cmd 33. A release
     * frame stops it sooner and zeroes retryCount itself, so this task ends the gate only when no
     * release arrives.
     */
    public Runnable repeatSendTask = new Runnable() {
        public void run() {
            // Counts runs after a press set retryCount to 1. On the fifth run it passes 5, and the
            // task stops itself and reopens the press gate in parseFrame.
            if (++CAR_0443_WC2_19Foucs.this.retryCount > 5) {
                CanbusKeys.stopRepeat(getRepeatSendTask(CAR_0443_WC2_19Foucs.this));
                CAR_0443_WC2_19Foucs.this.retryCount = 0;
            }
        }
    };
    /**
     * Started when a code 1 frame arrives with state 1. Once it turns the MCU off at 20 it stops
     * itself, and the release that follows skips the short-press action because holdCount is no
     * longer below 20.
     */
    public Runnable holdTask = new Runnable() {
        public void run() {
            // Acts only on the run where holdCount becomes exactly 20, and only while currentState
            // is 1 and the MCU is on. Any other state lets the count keep rising.
            if (++CAR_0443_WC2_19Foucs.this.holdCount == 20 && CAR_0443_WC2_19Foucs.this.currentState == 1 && DataMain.sMcuOn != 0) {
                HandlerMain.mcuOnCmd(0);
                CanbusKeys.stopRepeat(getHoldTask(CAR_0443_WC2_19Foucs.this));
            }
        }
    };
    /**
     * Hooked to both title changes and source changes in onInit, so the title is resent whenever
     * the source switches. Tag -110 marks the title text.
     */
    public Runnable trackTitleTask = new Runnable() {
        public void run() {
            sendTextPart(CAR_0443_WC2_19Foucs.this, (byte) -110, DataMain.sId3Title);
            // For source 9, an empty text frame with the same tag follows straight after the
            // title. The last text received for that tag is therefore blank.
            if (DataMain.sAppId == 9) {
                sendTextPart(CAR_0443_WC2_19Foucs.this, (byte) -110, "");
            }
        }
    };
    /**
     * Only source changes trigger this, since onInit hooks it to NE_APP_ID alone. Tag -109 marks
     * the artist text.
     */
    public Runnable artistTask = new Runnable() {
        public void run() {
            if (DataMain.sAppId == 8) {
                sendTextPart(CAR_0443_WC2_19Foucs.this, (byte) -109, DataMain.sId3Artist);
            } else {
                // Other sources send a single space rather than an empty string.
                sendTextPart(CAR_0443_WC2_19Foucs.this, (byte) -109, " ");
            }
        }
    };
    /**
     * Hooked to album changes and source changes. As in artistTask, only source 8 sends real text;
     * tag -106 marks the album.
     */
    public Runnable albumTask = new Runnable() {
        public void run() {
            if (DataMain.sAppId == 8) {
                sendTextPart(CAR_0443_WC2_19Foucs.this, (byte) -106, DataMain.sId3Album);
            } else {
                sendTextPart(CAR_0443_WC2_19Foucs.this, (byte) -106, " ");
            }
        }
    };
    /**
     * Hooked to both the number notifier and the phone state notifier, so a number change seen on
     * either event sends one title frame.
     */
    public Runnable textTask = new Runnable() {
        public void run() {
            boolean changed = false;
            // Sends only when the phone number changes. A null number is stored as "" and nothing
            // is sent, so the next non-empty number always counts as a change.
            if (!getCurrentText(CAR_0443_WC2_19Foucs.this).equals(DataBt.sPhoneNumber)) {
                setCurrentText(CAR_0443_WC2_19Foucs.this, DataBt.sPhoneNumber);
                if (getCurrentText(CAR_0443_WC2_19Foucs.this) != null) {
                    changed = true;
                } else {
                    setCurrentText(CAR_0443_WC2_19Foucs.this, "");
                }
            }
            if (changed) {
                showText(CAR_0443_WC2_19Foucs.this, getCurrentText(CAR_0443_WC2_19Foucs.this));
            }
        }
    };
    /**
     * Unlike textTask, this sends on every phone state change, even when the number is unchanged.
     * Each frame carries the current call-state code, so a new state with the same number still
     * goes out. A null number sends nothing, because sendTitleFrame ignores null.
     */
    public Runnable refreshTextTask = new Runnable() {
        public void run() {
            showText(CAR_0443_WC2_19Foucs.this, DataBt.sPhoneNumber);
        }
    };

    /**
     * Registers every task and fills the module settings. lastSource is read once here, so which
     * sources get the clock task and which layout they use are fixed at init time.
     */
    @Override
    public void onInit() {
        // Each registration here needs a matching removal in onRelease, or the tasks keep running
        // after release.
        EventMain.NE_ACC_ON.addNotify(this.resetTask, 1);
        EventUtil.NE_GPS_ANGLE.addNotify(this.directionTask, 1);
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.keyEnabled = 1;
        this.settings.airEnabled = 1;
        this.settings.infoEnabled = 1;
        this.settings.settingsEnabled = 1;
        // Sources fall into groups: one takes the narrow layout without a clock, six take the wide
        // layout with a clock, one depends on screen orientation, and six take the narrow layout
        // with a clock. An unlisted source leaves wideLayout unchanged and gets no clock frames.
        switch (CanBusState.lastSource) {
            case 1638843:
                this.settings.wideLayout = 0;
                break;
            case 1769915:
            case 1835451:
            case 4391355:
            case 15139259:
            case 15532475:
            case 15598011:
                CanbusFactory.addToQueueJ(this.timeTask);
                this.settings.wideLayout = 1;
                break;
            case 4456891:
                CanbusFactory.addToQueueJ(this.timeTask);
                // In portrait screens wideLayout is left at its previous value here.
                if (!ToolkitPlatform.isScreenPort()) {
                    this.settings.wideLayout = 1;
                }
                break;
            case 4522427:
            case 5964219:
            case 6160827:
            case 6226363:
            case 6291899:
            case 6357435:
                CanbusFactory.addToQueueJ(this.timeTask);
                this.settings.wideLayout = 0;
                break;
            default:
                break;
        }
        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT. It overrides every per-source
        // choice above.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.wideLayout = 0;
        }
        // Queues one status frame now. Later frames come from the radio band and frequency events
        // registered at the end of this method.
        CanbusFactory.addToQueueJ(this.sendInfoTask);
        BtNotifiers.numberNotifier.addNotify(this.textTask, 1);
        BtNotifiers.phoneStateNotifier.addNotify(this.refreshTextTask, 1);
        BtNotifiers.phoneStateNotifier.addNotify(this.textTask, 1);
        EventMain.NE_ID3_TITLE.addNotify(this.trackTitleTask, 1);
        EventMain.NE_ID3_ALBUM.addNotify(this.albumTask, 1);
        EventMain.NE_APP_ID.addNotify(this.artistTask, 1);
        EventMain.NE_APP_ID.addNotify(this.trackTitleTask, 1);
        EventMain.NE_APP_ID.addNotify(this.albumTask, 1);
        EventRadio.NE_RADIO_BAND.addNotify(this.sendInfoTask, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(this.sendInfoTask, 1);
    }

    /**
     * Mode code for slot 2 of the status frame. Negative returns are sent as-is after the byte
     * cast.
     */
    public static byte getModeCode() {
        // Radio splits into band 65536, bands 65537..65538, band 0 and band 1, the same groups
        // that sendStatusFrame and the cmd -32 frequency cases test. For example, band 65537 gives
        // 2 and band 1 gives 5. A band outside these five values, or a disc type other than 1..3,
        // breaks out of its case and reaches the final 0.
        switch (DataMain.sAppId) {
            case 0:
                return 9;
            case 1: {
                int band = DataRadio.sBand;
                if (band - 65536 == 0) {
                    return 1;
                }
                if (band - 65536 == 1 || band - 65536 == 2) {
                    return 2;
                }
                if (band == 0) {
                    return 4;
                }
                if (band == 1) {
                    return 5;
                }
                break;
            }
            case 2:
                return 10;
            case 3:
                return -123;
            case 4: {
                int discType = DataDvd.sDeviceType;
                if (discType == 1) {
                    return 7;
                }
                if (discType == 2) {
                    return 14;
                }
                if (discType == 3) {
                    return 13;
                }
                break;
            }
            case 5:
                return 12;
            case 6:
                return 8;
            case 7:
                return 11;
            case 8:
            case 10:
                return 13;
            case 12:
                return -2;
            case 13:
                return -1;
            default:
                break;
        }
        // Unlisted sources, bands and disc types all send 0.
        return 0;
    }

    /**
     * Mirrors onInit. timeTask is removed for every source, including those whose onInit never
     * queued it.
     */
    @Override
    public void onRelease() {
        // Stops the repeat loop as well as unhooking it, so no reset frames follow release.
        EventMain.NE_ACC_ON.removeNotify(this.resetTask);
        HandlerAnalysis.remove1STick(this.repeatTask);
        EventMain.idleNotifier.removeNotify(this.idleTask);
        CanbusFactory.removeFromQueueJ(this.sendInfoTask);
        BtNotifiers.numberNotifier.removeNotify(this.textTask);
        BtNotifiers.phoneStateNotifier.removeNotify(this.refreshTextTask);
        BtNotifiers.phoneStateNotifier.removeNotify(this.textTask);
        EventMain.NE_ID3_TITLE.removeNotify(this.trackTitleTask);
        EventMain.NE_ID3_ALBUM.removeNotify(this.albumTask);
        EventMain.NE_APP_ID.removeNotify(this.artistTask);
        EventMain.NE_APP_ID.removeNotify(this.trackTitleTask);
        EventMain.NE_APP_ID.removeNotify(this.albumTask);
        CanbusFactory.removeFromQueueJ(this.timeTask);
        EventRadio.NE_RADIO_BAND.removeNotify(this.sendInfoTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.sendInfoTask);
        EventUtil.NE_GPS_ANGLE.removeNotify(this.directionTask);
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] str) {
        // Every branch except 1005 reads ints[0] and ints[1] without checks, so ints must hold at
        // least two values. Each value is truncated to a byte, so 300 becomes 44.
        if (what != 0) {
            if (what != 17) {
                if (what != 1005) {
                    switch (what) {
                        case 4:
                            // Each two-value command sends 227, the count 2, its command byte, and
                            // ints[0] and ints[1] as the two data bytes.
                            ToolkitDev.writeMcu(227, 2, 109, (byte) ints[0], (byte) ints[1]);
                            return;
                        case 5:
                            ToolkitDev.writeMcu(227, 2, -14, (byte) ints[0], (byte) ints[1]);
                            return;
                        case 6:
                            ToolkitDev.writeMcu(227, 2, 108, (byte) ints[0], (byte) ints[1]);
                            return;
                        case 7:
                            // Command 111 is the one four-byte payload here: the two values
                            // followed by two zeros.
                            ToolkitDev.writeMcu(227, 4, 111, (byte) ints[0], (byte) ints[1], 0, 0);
                            return;
                        case 8:
                            ToolkitDev.writeMcu(227, 2, -83, (byte) ints[0], (byte) ints[1]);
                            return;
                        case 9:
                            ToolkitDev.writeMcu(227, 2, -118, (byte) ints[0], (byte) ints[1]);
                            return;
                        default:
                            return;
                    }
                } else if (ints != null && ints.length > 0) {
                    int i = ints[0];
                    if (i == 0) {
                        // The last byte is 0 when slot 1013 already holds the state that matches
                        // the request, and 1 otherwise.
                        ToolkitDev.writeMcu(227, 2, -14, 8, CanBusState.slotValues[1013] == 0 ? 0 : 1);
                    } else if (i == 2) {
                        ToolkitDev.writeMcu(227, 2, -14, 9, CanBusState.slotValues[1013] == 2 ? 0 : 1);
                    }
                }
            } else {
                // what 17 uses command 61, with the same two-byte payload as the switch cases.
                ToolkitDev.writeMcu(227, 2, 61, (byte) ints[0], (byte) ints[1]);
            }
        } else {
            // what 0 reaches this outermost else and uses command -102.
            ToolkitDev.writeMcu(227, 2, -102, (byte) ints[0], (byte) ints[1]);
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] str) {
        // This module answers no state queries.
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int id, int mask) {
        // Only ids 0..128 are answered, even though slotValues is also indexed at 1013. Other ids
        // and the mask get no reply.
        if (id >= 0 && id < 129) {
            ModuleCallbackList.update(callback, id, CanBusState.slotValues[id]);
        }
    }

    /**
     * Dispatches on the command byte at offset+1. Every branch reads fixed offsets, so a frame
     * must be long enough for its command.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The command byte is signed, so commands above 127 appear as negative cases such as -16,
        // -32 and -123. Every index below is relative to offset, not to 0.
        byte cmd = data[offset + 1];
        if (cmd == 17) {
            byte keyByte = data[offset + 4];
            byte keyState = data[offset + 5];
            // Masked to 0..255 so that a key byte above 127 compares as a positive code rather
            // than a negative one.
            this.keyCode = keyByte & 255;
            int index = 0;
            while (index < keyMap.length) {
                // The search is linear and the first match wins. If nothing matches, index stays
                // at keyMap.length, and the press branch checks for that before indexing.
                if (this.keyCode == keyMap[index][0]) {
                    if (this.keyCode != 0) {
                        this.keyIndex = index;
                    }
                    break;
                }
                index++;
            }
            // Codes 5 and 6 bypass keyMap dispatch even though they have rows there. The search
            // above still stores their row, for example row 4 for code 5, and their own release
            // does not clear it. A later release frame with key byte 0 or an unmapped code
            // therefore sends key-up for that row.
            switch (this.keyCode) {
                case 5:
                    if ((keyState & 255) == 1) {
                        // When this property equals 1, the keys dispatched for codes 5 and 6 are
                        // swapped. Only state 1 dispatches; releases of these codes do nothing.
                        if (ToolkitApp.getSystemProperty("persist.fyt.canbus_key_next", 0) == 1) {
                            KeyEventManager.getInstance().disphandleEvent(575);
                        } else {
                            KeyEventManager.getInstance().disphandleEvent(574);
                        }
                    }
                    break;
                case 6:
                    if ((keyState & 255) == 1) {
                        if (ToolkitApp.getSystemProperty("persist.fyt.canbus_key_next", 0) == 1) {
                            KeyEventManager.getInstance().disphandleEvent(574);
                        } else {
                            KeyEventManager.getInstance().disphandleEvent(575);
                        }
                    }
                    break;
                default:
                    // Any non-zero state counts as a press, not just 1. A press with an unmapped
                    // code sends nothing.
                    if ((keyState & 255) != 0) {
                        if (index < keyMap.length) {
                            byte retries = this.retryCount;
                            // retryCount doubles as a press gate, and cmd 33 shares it. A key-down
                            // is sent only while it is 0, so repeated "pressed" frames for a held
                            // key send nothing until repeatSendTask clears it or a release zeroes
                            // it.
                            if (retries == 0) {
                                this.retryCount = (byte) (retries + 1);
                                CanbusKeys.sendKey(keyMap[index][1], 0);
                                CanbusKeys.startRepeat(this.repeatSendTask);
                            }
                        }
                    } else {
                        // Release uses the index saved at press time, because keyIndex changes
                        // only on a mapped non-zero code. A release frame with key byte 0 or an
                        // unmapped code still releases the held key.
                        int pressed = this.keyIndex;
                        if (pressed < keyMap.length && pressed != 255) {
                            CanbusKeys.sendKey(keyMap[pressed][1], 1);
                            CanbusKeys.stopRepeat(this.repeatSendTask);
                            this.retryCount = 0;
                        }
                        this.keyIndex = 255;
                    }
                    break;
            }
            // Runs for every cmd 17 frame, whichever key branch was taken.
            CanbusFactory.sendSteerAngleSigned16(data[offset + 9] & 255, data[offset + 8] & 255, true, 0x21C);
        } else if (cmd == 18) {
            // Bits 7..3 of byte 4 become params 1..5; bits 2..0 are not read.
            byte doors = data[offset + 4];
            // With reverseFlag 1, bits 7 and 6 are routed to params 2 and 1 instead of 1 and 2.
            if (CanBusState.reverseFlag == 1) {
                CanbusFactory.sendParam(2, (doors >> 7) & 1);
                CanbusFactory.sendParam(1, (doors >> 6) & 1);
            } else {
                CanbusFactory.sendParam(1, (doors >> 7) & 1);
                CanbusFactory.sendParam(2, (doors >> 6) & 1);
            }
            CanbusFactory.sendParam(3, (doors >> 5) & 1);
            CanbusFactory.sendParam(4, (doors >> 4) & 1);
            CanbusFactory.sendParam(5, (doors >> 3) & 1);
        } else if (cmd == 33) {
            // cmd 33 keeps its code in byte 2 and its state in byte 3, two bytes earlier than the
            // key and state of cmd 17.
            this.commandCode = data[offset + 2] & 255;
            byte state = data[offset + 3];
            int index = 0;
            // Same first-match search as for cmd 17. If nothing matches, index ends at
            // commandMap.length, the press branch skips it, and pendingIndex keeps its old row.
            while (index < commandMap.length) {
                if (this.commandCode == commandMap[index][0]) {
                    if (this.commandCode != 0) {
                        this.pendingIndex = index;
                    }
                    break;
                }
                index++;
            }
            // Code 0 marks the release of whatever command was pressed last.
            if (this.commandCode == 0) {
                // Release (code 0) of a command other than code 1 sends key-up for the stored
                // pendingIndex. After code 1, a release within fewer than 20 holdTask runs is
                // handled as a short press. All hold state is cleared either way.
                if (this.currentState != 1) {
                    int pending = this.pendingIndex;
                    if (pending < commandMap.length && pending != 255) {
                        CanbusKeys.sendKey(commandMap[pending][1], 1);
                        CanbusKeys.stopRepeat(this.repeatSendTask);
                        this.retryCount = 0;
                    }
                    this.pendingIndex = 255;
                } else if (this.holdCount < 20) {
                    // Short press of the power button
                    if (DataMain.sMcuOn == 0) {
                        HandlerMain.mcuOnCmd(1);
                    } else {
                        // With the MCU on, a short press is sent as key 12 down and up at once.
                        // With it off, the MCU is switched on instead and no key goes out.
                        CanbusKeys.sendKey(12, 0);
                        CanbusKeys.sendKey(12, 1);
                    }
                }
                this.holdCount = 0;
                this.lastState = 0;
                this.currentState = 0;
                // Stops holdTask on every code-0 frame, whether or not a code 1 press started it.
                CanbusKeys.stopRepeat(this.holdTask);
            } else if (this.commandCode != 1) {
                // Codes other than 0 and 1 use the same press gate and release rules as cmd 17,
                // with pendingIndex in place of keyIndex.
                if ((state & 255) != 0) {
                    if (index < commandMap.length) {
                        byte retries = this.retryCount;
                        if (retries == 0) {
                            this.retryCount = (byte) (retries + 1);
                            CanbusKeys.sendKey(commandMap[index][1], 0);
                            CanbusKeys.startRepeat(this.repeatSendTask);
                        }
                    }
                } else {
                    int pending = this.pendingIndex;
                    if (pending < commandMap.length && pending != 255) {
                        CanbusKeys.sendKey(commandMap[pending][1], 1);
                        CanbusKeys.stopRepeat(this.repeatSendTask);
                        this.retryCount = 0;
                    }
                    this.pendingIndex = 255;
                }
            } else if (this.lastState != state) {
                // lastState makes a held code 1 start holdTask only once, on its first frame with
                // state 1.
                this.lastState = state;
                // A code 1 frame with a state other than 1 only records lastState; it neither
                // starts holdTask nor changes currentState. The value stored in currentState is
                // always 1, because this branch is reached only with commandCode 1.
                if (state == 1) {
                    CanbusKeys.startRepeat(this.holdTask);
                    this.currentState = this.commandCode;
                }
            }
        } else if (cmd == 34) {
            // Knob 1 drives keys 7 and 8, knob 2 drives keys 31 and 30, and any other knob byte is
            // ignored. steps is a signed byte, so one frame asks for at most 128 key-downs.
            byte knob = data[offset + 2];
            byte steps = data[offset + 3];
            if (knob == 1) {
                if (steps > 0) {
                    // The knob byte is a signed step count. The code sends |steps| key-downs and
                    // then a single key-up, so steps = -3 gives three presses and one release of
                    // key 8. Zero steps sends nothing.
                    for (int i = 0; i < steps; i++) {
                        CanbusKeys.sendKey(7, 0);
                    }
                    CanbusKeys.sendKey(7, 1);
                } else if (steps < 0) {
                    for (int i = 0; i < 0 - steps; i++) {
                        CanbusKeys.sendKey(8, 0);
                    }
                    CanbusKeys.sendKey(8, 1);
                }
            } else if (knob == 2) {
                if (steps > 0) {
                    for (int i = 0; i < steps; i++) {
                        CanbusKeys.sendKey(31, 0);
                    }
                    CanbusKeys.sendKey(31, 1);
                } else if (steps < 0) {
                    for (int i = 0; i < 0 - steps; i++) {
                        CanbusKeys.sendKey(30, 0);
                    }
                    CanbusKeys.sendKey(30, 1);
                }
            }
        } else if (cmd == 49) {
            // Bytes 2..13 are all read first. The swap for reversed temperatures below reads bytes
            // 8 and 9 again instead of reusing these copies.
            byte powerBits = data[offset + 2];
            byte modeBits = data[offset + 3];
            byte seatBits = data[offset + 4];
            byte rearBits = data[offset + 5];
            byte blowMode = data[offset + 6];
            byte fanSpeed = data[offset + 7];
            byte leftTemp = data[offset + 8];
            byte rightTemp = data[offset + 9];
            byte miscBits = data[offset + 10];
            byte firstLevel = data[offset + 11];
            byte secondLevel = data[offset + 12];
            // Kept in a field so that a later cmd 104 unit change can re-encode the same reading.
            this.modeIndex = data[offset + 13] & 255;
            // Only bits 6 and 2 of byte 2 are read.
            CanbusFactory.sendParam(10, (powerBits >> 6) & 1);
            CanbusFactory.sendParam(14, (powerBits >> 2) & 1);
            CanbusFactory.sendParam(53, (modeBits >> 6) & 1);
            CanbusFactory.sendParam(66, (modeBits >> 5) & 1);
            // Inverted: bit 4 set sends 0 and clear sends 1, unlike the other flags.
            CanbusFactory.sendParam(12, ((modeBits >> 4) & 1) == 1 ? 0 : 1);
            CanbusFactory.sendParam(13, (modeBits >> 3) & 1);
            CanbusFactory.sendParam(17, (modeBits >> 1) & 1);
            CanbusFactory.sendParam(11, (modeBits >> 0) & 1);
            // Two-bit fields are sent as 0..3 and flags as 0 or 1. For seatBits 0x97 (binary
            // 10010111) this gives param 73 = 2, 16 = 0, 65 = 1, 30 = 1 and 29 = 3. Shifting the
            // sign-extended byte still works, because the mask drops the extra high bits.
            CanbusFactory.sendParam(73, (seatBits >> 6) & 3);
            CanbusFactory.sendParam(16, (seatBits >> 5) & 1);
            CanbusFactory.sendParam(65, (seatBits >> 4) & 1);
            CanbusFactory.sendParam(30, (seatBits >> 2) & 3);
            CanbusFactory.sendParam(29, (seatBits >> 0) & 3);
            CanbusFactory.sendParam(32, (rearBits >> 2) & 3);
            CanbusFactory.sendParam(31, (rearBits >> 0) & 3);
            int defrost;
            int blowBody;
            int blowFoot;
            int blowWindow;
            // Translates the blow-mode byte into four on/off outputs. Codes not listed clear all
            // four.
            switch (blowMode & 255) {
                case 1:
                    defrost = 1;
                    blowBody = 0;
                    blowFoot = 0;
                    blowWindow = 0;
                    break;
                case 2:
                case 11:
                    defrost = 0;
                    blowBody = 0;
                    blowFoot = 0;
                    blowWindow = 1;
                    break;
                case 3:
                    defrost = 0;
                    blowBody = 0;
                    blowFoot = 1;
                    blowWindow = 0;
                    break;
                case 5:
                    defrost = 0;
                    blowBody = 1;
                    blowFoot = 1;
                    blowWindow = 0;
                    break;
                case 6:
                    defrost = 0;
                    blowBody = 1;
                    blowFoot = 0;
                    blowWindow = 0;
                    break;
                case 12:
                    defrost = 0;
                    blowBody = 0;
                    blowFoot = 1;
                    blowWindow = 1;
                    break;
                case 13:
                    defrost = 0;
                    blowBody = 1;
                    blowFoot = 0;
                    blowWindow = 1;
                    break;
                case 14:
                    defrost = 0;
                    blowBody = 1;
                    blowFoot = 1;
                    blowWindow = 1;
                    break;
                default:
                    defrost = 0;
                    blowBody = 0;
                    blowFoot = 0;
                    blowWindow = 0;
                    break;
            }
            CanbusFactory.sendParam(49, defrost);
            CanbusFactory.sendParam(19, blowBody);
            CanbusFactory.sendParam(20, blowFoot);
            CanbusFactory.sendParam(18, blowWindow);
            // Fan speed goes out as the raw 0..255 byte with no scaling; unlike the temperatures,
            // it has no sentinel values.
            CanbusFactory.sendParam(21, fanSpeed & 255);
            // With this property set, the two temperature bytes are read again in swapped order
            // before the sentinel checks below.
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                leftTemp = data[offset + 9];
                rightTemp = data[offset + 8];
            }
            // Raw bytes 254 and 255 are passed on as -2 and -3. Every other byte is passed through
            // unchanged as 0..253.
            switch (leftTemp & 255) {
                case 254:
                    CanbusFactory.sendParam(27, -2);
                    break;
                case 255:
                    CanbusFactory.sendParam(27, -3);
                    break;
                default:
                    CanbusFactory.sendParam(27, leftTemp & 255);
                    break;
            }
            switch (rightTemp & 255) {
                case 254:
                    CanbusFactory.sendParam(28, -2);
                    break;
                case 255:
                    CanbusFactory.sendParam(28, -3);
                    break;
                default:
                    CanbusFactory.sendParam(28, rightTemp & 255);
                    break;
            }
            // Only bits 7 and 6 of byte 10 are used. Bytes 11 and 12 then pass through unchanged
            // as 0..255.
            CanbusFactory.sendParam(67, (miscBits >> 7) & 1);
            CanbusFactory.sendParam(42, (miscBits >> 6) & 1);
            CanbusFactory.sendParam(44, firstLevel & 255);
            CanbusFactory.sendParam(40, secondLevel & 255);
            // Every cmd 49 frame also refreshes the outdoor temperature from byte 13, using the
            // current unitMode.
            sendModeFrame(this.modeIndex);
        } else if (cmd == 50) {
            // Builds a 16-bit value with byte 4 as the high byte and byte 5 as the low byte:
            // 0x01,0x2C gives 300. The 0xff00 mask is needed because the byte is sign-extended
            // before the shift. Without it, byte 4 = 0x80 would give a negative int instead of
            // 32768.
            CanbusFactory.sendParam(1032, new int[]{(data[offset + 5] & 255) | ((data[offset + 4] << 8) & 0xff00)});
        } else if (cmd == -16) {
            // Bytes from offset+2 up to the frame end are decoded with the platform default
            // charset.
            CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
        } else if (cmd == 65) {
            // Rear sensors come from bytes 2..5 and front sensors from bytes 6..9. Each raw byte
            // goes through TypeWC2_Data.CarGetRadarDistance before it reaches HandlerMain.
            HandlerMain.radarRl(TypeWC2_Data.CarGetRadarDistance(data[offset + 2] & 255));
            HandlerMain.radarRml(TypeWC2_Data.CarGetRadarDistance(data[offset + 3] & 255));
            HandlerMain.radarRmr(TypeWC2_Data.CarGetRadarDistance(data[offset + 4] & 255));
            HandlerMain.radarRr(TypeWC2_Data.CarGetRadarDistance(data[offset + 5] & 255));
            // Despite their local names, these four values hold bytes 6..9, the same bytes later
            // sent to the front radar calls. They are compared with, and stored into, the four
            // CommandPackets fields in that order.
            int frontLeft = data[offset + 6] & 255;
            int frontRight = data[offset + 7] & 255;
            int rearLeft = data[offset + 8] & 255;
            int rearRight = data[offset + 9] & 255;
            // The alert fires only when at least one of the four warning bytes differs from the
            // stored copy and alerts are not disabled. The stored copy is updated even when alerts
            // are disabled.
            if (CommandPackets.RadarFl != frontLeft || CommandPackets.RadarFml != frontRight || CommandPackets.RadarFmr != rearLeft || CommandPackets.RadarFr != rearRight) {
                CommandPackets.RadarFl = frontLeft;
                CommandPackets.RadarFml = frontRight;
                CommandPackets.RadarFmr = rearLeft;
                CommandPackets.RadarFr = rearRight;
                if (DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    CommandPackets.radarnum = 4;
                    HandlerAnalysis.add1STick(CommandPackets.countdownTask);
                }
            }
            // Front distances are always sent, whether or not the alert branch ran.
            HandlerMain.radarFl(TypeWC2_Data.CarGetRadarDistance(data[offset + 6] & 255));
            HandlerMain.radarFml(TypeWC2_Data.CarGetRadarDistance(data[offset + 7] & 255));
            HandlerMain.radarFmr(TypeWC2_Data.CarGetRadarDistance(data[offset + 8] & 255));
            HandlerMain.radarFr(TypeWC2_Data.CarGetRadarDistance(data[offset + 9] & 255));
        } else if (cmd == -32) {
            // Byte 2 picks the group and byte 3 carries an action or a value. Only groups 1..7 are
            // handled; other groups, and unlisted actions in groups 1, 5 and 7, return without
            // effect.
            byte action = data[offset + 3];
            switch (data[offset + 2]) {
                case 1:
                    switch (action) {
                        case 1:
                            // Cases 1..5 open the startup app when the source is not 1; on source
                            // 1 they send a radio command.
                            if (DataMain.sAppId != 1) {
                                JumpPage.radio();
                                return;
                            } else {
                                HandlerRadio.update(28, 27);
                                return;
                            }
                        case 2:
                            if (DataMain.sAppId != 1) {
                                JumpPage.radio();
                                return;
                            } else {
                                HandlerRadio.update(28, 28);
                                return;
                            }
                        case 3:
                            if (DataMain.sAppId != 1) {
                                JumpPage.radio();
                                return;
                            } else {
                                HandlerRadio.update(28, 30);
                                return;
                            }
                        case 4:
                            if (DataMain.sAppId != 1) {
                                JumpPage.radio();
                                return;
                            } else {
                                HandlerRadio.update(28, 31);
                                return;
                            }
                        case 5:
                            if (DataMain.sAppId != 1) {
                                JumpPage.radio();
                                return;
                            } else {
                                HandlerRadio.update(28, 29);
                                return;
                            }
                        default:
                            return;
                    }
                case 2:
                    // Tuning value = byte3*100 + byte4, so bytes 87 and 50 give 8750. Both bytes
                    // are signed, so a byte above 127 contributes a negative amount. The value is
                    // sent only when the current band belongs to this group; otherwise a different
                    // HandlerRadio call is made instead.
                    int amFrequency = (data[offset + 3] * 100) + data[offset + 4];
                    if (DataRadio.sBand == 0 || DataRadio.sBand == 1) {
                        HandlerRadio.update(28, 13, amFrequency);
                        return;
                    } else {
                        HandlerRadio.update(28, 30);
                        return;
                    }
                case 3:
                    // Same encoding as group 2, but checked against bands 65536..65538; for
                    // example, bytes 101 and 10 give 10110. When the band is outside this group,
                    // update(28, 27) is sent instead.
                    int fmFrequency = (data[offset + 3] * 100) + data[offset + 4];
                    if (DataRadio.sBand == 65536 || DataRadio.sBand == 65537 || DataRadio.sBand == 65538) {
                        HandlerRadio.update(28, 13, fmFrequency);
                        return;
                    } else {
                        HandlerRadio.update(28, 27);
                        return;
                    }
                case 4:
                    // Byte 3 goes through signed, so a raw 200 arrives as -56.
                    HandlerRadio.update(28, 7, data[offset + 3]);
                    return;
                case 5:
                    // Action 1 sends key 3 and action 2 sends key 4, each as an immediate down and
                    // then up.
                    if (action == 1) {
                        CanbusKeys.sendKey(3, 0);
                        CanbusKeys.sendKey(3, 1);
                        return;
                    } else if (action != 2) {
                        return;
                    } else {
                        CanbusKeys.sendKey(4, 0);
                        CanbusKeys.sendKey(4, 1);
                        return;
                    }
                case 6:
                    // Byte 3 is forwarded, signed, together with the current source id.
                    ToolkitApp.sendCustomKey(DataMain.sAppId, data[offset + 3]);
                    return;
                case 7:
                    // Same pattern as group 5, with keys 36 and 37.
                    if (action == 1) {
                        CanbusKeys.sendKey(36, 0);
                        CanbusKeys.sendKey(36, 1);
                        return;
                    } else if (action != 2) {
                        return;
                    } else {
                        CanbusKeys.sendKey(37, 0);
                        CanbusKeys.sendKey(37, 1);
                        return;
                    }
                default:
                    return;
            }
        } else if (cmd == 97) {
            // Reads only bytes 2, 4 and 11. Byte 2 contributes bits 5, 4 and 0, and bytes 4 and 11
            // pass as 0..255.
            CanbusFactory.sendParam(101, data[offset + 4] & 255);
            CanbusFactory.sendParam(120, new int[]{(data[offset + 2] >> 5) & 1});
            CanbusFactory.sendParam(121, (data[offset + 2] >> 4) & 1);
            CanbusFactory.sendParam(122, (data[offset + 2] >> 0) & 1);
            CanbusFactory.sendParam(128, data[offset + 11] & 255);
        } else if (cmd == -24) {
            // Byte 4 passes as 0..255; the low two bits of byte 2 are then turned into the codes
            // below.
            CanbusFactory.sendParam(98, data[offset + 4] & 255);
            // The low two bits map to slot 1013 as 2 -> 0, 1 -> 2 and anything else -> -1.
            // sendValues(1005) compares against these same 0 and 2 codes.
            if ((data[offset + 2] & 3) == 2) {
                CanbusFactory.sendParam(1013, 0);
            } else if ((data[offset + 2] & 3) == 1) {
                CanbusFactory.sendParam(1013, 2);
            } else {
                CanbusFactory.sendParam(1013, -1);
            }
            // setArmBackCar gets bit 0 of byte 5 only for this one lastSource; for every other
            // source, byte 5 is not read.
            if (CanBusState.lastSource == 0x1AF93B) {
                if ((data[offset + 5] & 1) == 1) {
                    CanbusFactory.setArmBackCar(1);
                } else {
                    CanbusFactory.setArmBackCar(0);
                }
            }
        } else if (cmd == 98) {
            // Bits 2..1 of byte 2 form a 0..3 field and bit 0 is a flag. Bytes 3 and 5 pass as
            // 0..255, and byte 4 is not read.
            CanbusFactory.sendParam(111, new int[]{3 & (data[offset + 2] >> 1)});
            CanbusFactory.sendParam(112, (data[offset + 2] >> 0) & 1);
            CanbusFactory.sendParam(113, data[offset + 3] & 255);
            CanbusFactory.sendParam(114, data[offset + 5] & 255);
        } else if (cmd == -90) {
            // Byte 2 keeps its low six bits, 0..63. Bytes 3..7 pass as 0..255, and byte 8 splits
            // into a two-bit field from bits 2..1 and a flag from bit 0.
            CanbusFactory.sendParam(102, data[offset + 2] & 0x3f);
            CanbusFactory.sendParam(103, data[offset + 3] & 255);
            CanbusFactory.sendParam(104, data[offset + 4] & 255);
            CanbusFactory.sendParam(105, data[offset + 5] & 255);
            CanbusFactory.sendParam(106, data[offset + 6] & 255);
            CanbusFactory.sendParam(107, data[offset + 7] & 255);
            CanbusFactory.sendParam(108, new int[]{(data[offset + 8] >> 1) & 3});
            CanbusFactory.sendParam(109, (data[offset + 8] >> 0) & 1);
        } else if (cmd == -108) {
            CanbusFactory.sendParam(119, data[offset + 2] & 255);
        } else if (cmd == -123) {
            // Byte 2 is not read here. Params 123..127 come from bits 0..5 of byte 3, with bits
            // 2..1 forming one 0..3 field.
            byte bits = data[offset + 3];
            CanbusFactory.sendParam(123, new int[]{(bits >> 0) & 1});
            CanbusFactory.sendParam(124, (bits >> 1) & 3);
            CanbusFactory.sendParam(125, (bits >> 3) & 1);
            CanbusFactory.sendParam(126, (bits >> 4) & 1);
            CanbusFactory.sendParam(127, (bits >> 5) & 1);
        } else if (cmd == 103) {
            // Bits 0..4 of byte 3 become flags. Param 100 takes bit 2, so the param numbers do not
            // follow bit order.
            byte bits = data[offset + 3];
            CanbusFactory.sendParam(100, (bits >> 2) & 1);
            CanbusFactory.sendParam(115, (bits >> 0) & 1);
            CanbusFactory.sendParam(116, (bits >> 1) & 1);
            CanbusFactory.sendParam(117, (bits >> 3) & 1);
            CanbusFactory.sendParam(118, (bits >> 4) & 1);
        } else if (cmd == 104) {
            // The mask keeps unit at 0 or 1, so sendModeFrame only ever sees these two values.
            byte bits = data[offset + 3];
            int unit = (bits >> 4) & 1;
            CanbusFactory.sendParam(37, new int[]{unit});
            CanbusFactory.sendParam(110, (bits >> 0) & 1);
            this.unitMode = unit;
            // Re-sends the outdoor temperature with the last modeIndex so a unit change shows at
            // once. unitMode must be assigned first.
            sendModeFrame(this.modeIndex);
        }
    }

    /**
     * Sends the phone text behind a call-state code and the signal level. A null string sends
     * nothing.
     */
    public final void sendTitleFrame(String str) {
        // Example: "1234567" with phone state 5 gives slot 3 = 4, slot 5 = the signal level, and
        // the seven digit bytes in slots 6..12, leaving slots 13..30 at 0.
        if (str != null) {
            int length = str.length();
            // count is the smaller of the length and 24, so a 30-character string keeps only its
            // first 24 characters.
            int count = 24;
            if (length <= 24) {
                count = str.length();
            }
            byte[] text = new byte[30];
            byte[] bytes = str.getBytes();
            // Text is capped at 24 characters and padded with spaces to 30. Only the first count
            // bytes are copied into the frame, though, so slots after the text remain 0. The count
            // comes from str.length() but indexes the bytes from getBytes().
            for (int i = count; i < 30; i++) {
                text[i] = 32;
            }
            for (int i = 0; i < count; i++) {
                text[i] = bytes[i];
            }
            // -29 is 227 as a signed byte, the same prefix the other frames pass as 227. Slot 2
            // carries command -51.
            int[] frame = new int[31];
            frame[0] = -29;
            frame[1] = 27;
            frame[2] = -51;
            // Phone states 0, 1 and 6 share code 6. An unknown state sends -51, the same value as
            // the command slot.
            switch (DataBt.sPhoneState) {
                case 0:
                    frame[3] = 6;
                    break;
                case 1:
                    frame[3] = 6;
                    break;
                case 2:
                    frame[3] = 0;
                    break;
                case 3:
                    frame[3] = 2;
                    break;
                case 4:
                    frame[3] = 1;
                    break;
                case 5:
                    frame[3] = 4;
                    break;
                case 6:
                    frame[3] = 6;
                    break;
                default:
                    frame[3] = -51;
                    break;
            }
            frame[4] = 0;
            String level = String.valueOf(DataBt.sSignalLevel);
            if (level == null) {
                frame[5] = 0;
            } else {
                // signalLevel must be null or a decimal integer string. Anything else makes
                // Integer.valueOf throw NumberFormatException.
                frame[5] = Integer.valueOf(level);
            }
            // count is at most 24, so the text fills slots 6..29 at most and slot 30 is always 0.
            for (int i = 0; i < count; i++) {
                frame[i + 6] = text[i];
            }
            ToolkitDev.writeMcu(frame);
        }
    }

    /**
     * Sends up to 15 characters of str under tag b.
     */
    public final void sendTextFrame(byte b, String str) {
        // The frame is 227, 32 and the tag, then 32 value slots, which matches the count byte.
        // Example: "Hi" fills slots 3..6 with 0, 72, 0, 105 and leaves the rest at 0.
        if (str != null) {
            int[] frame = new int[35];
            frame[0] = 227;
            frame[1] = 32;
            frame[2] = b;
            int length = str.length();
            // At most 15 characters fit. Each takes two slots from index 3, so slots 33..34 and
            // any slots past the text stay 0. Only the low 16 bits of each code point are sent:
            // 'A' becomes 0x00,0x41. A null string sends nothing, but an empty string still sends
            // a frame of zeros.
            int count = 15;
            if (length < 15) {
                count = str.length();
            }
            // Each character is sent as two bytes, high byte first
            for (int i = 0; i < count; i++) {
                int codePointAt = str.codePointAt(i);
                int pos = i << 1;
                frame[pos + 3] = (codePointAt >> 8) & 255;
                frame[pos + 4] = codePointAt & 255;
            }
            ToolkitDev.writeMcu(frame);
        }
    }

    /**
     * Static accessors used by the anonymous tasks. The setters return the value they store.
     */
    public static float getAngle(CAR_0443_WC2_19Foucs panel) {
        return panel.angle;
    }

    public static float setAngle(CAR_0443_WC2_19Foucs panel, float angle) {
        panel.angle = angle;
        return angle;
    }

    public static int getDirection(CAR_0443_WC2_19Foucs panel) {
        return panel.direction;
    }

    public static int setDirection(CAR_0443_WC2_19Foucs panel, int direction) {
        panel.direction = direction;
        return direction;
    }

    public static int getLastDirection(CAR_0443_WC2_19Foucs panel) {
        return panel.lastDirection;
    }

    public static int setLastDirection(CAR_0443_WC2_19Foucs panel, int lastDirection) {
        panel.lastDirection = lastDirection;
        return lastDirection;
    }

    public static Runnable getRepeatSendTask(CAR_0443_WC2_19Foucs panel) {
        return panel.repeatSendTask;
    }

    public static Runnable getHoldTask(CAR_0443_WC2_19Foucs panel) {
        return panel.holdTask;
    }

    public static void sendTextPart(CAR_0443_WC2_19Foucs panel, byte b, String str) {
        panel.sendTextFrame(b, str);
    }

    public static String getCurrentText(CAR_0443_WC2_19Foucs panel) {
        return panel.currentText;
    }

    public static String setCurrentText(CAR_0443_WC2_19Foucs panel, String str) {
        panel.currentText = str;
        return str;
    }

    public static void showText(CAR_0443_WC2_19Foucs panel, String str) {
        panel.sendTitleFrame(str);
    }

    /**
     * Builds the 16-slot status text from the current source and sends it behind a 227 prefix. It
     * reads only static state.
     */
    public static void sendStatusFrame() {
        int[] frame = new int[16];
        // Slots not written below stay as spaces.
        for (int i = 0; i < 16; i++) {
            frame[i] = 32;
        }
        // frame[0] is 14, the number of slots that follow the command byte in frame[1].
        frame[0] = 14;
        frame[1] = 145;
        frame[2] = getModeCode();
        // Slot 3 is 2 while DataMain.sAccOn is 1, and 0 otherwise.
        frame[3] = DataMain.sAccOn == 1 ? 2 : 0;
        // Only sources 1, 2, 4, 8 and 9 fill slots 4..15. The phone source writes slots 8..11 only
        // during phone state 5. The DVD source writes nothing while its play state is 0, and media
        // sources write nothing while the track count is 0.
        int source = DataMain.sAppId;
        if (source == 1) {
            int band = DataRadio.sBand;
            // Bands 65536..65538 take the else branch, which prints frequency/100 as "ddd.d" after
            // the marker digits "01". Any other band prints the frequency as 3 or 4 plain digits
            // after "10". For example, 10110 gives "101.1" and 8750 gives " 87.5" (the last digit
            // is dropped), while 999 gives "999" and 1530 gives "1530".
            if (band - 65536 != 0 && band - 65536 != 1 && band - 65536 != 2) {
                frame[4] = 49;
                frame[5] = 48;
                frame[6] = 32;
                int frequency = DataRadio.sFreq;
                if (frequency / 1000 == 0) {
                    frame[7] = frequency / 100 + 48;
                    frame[8] = frequency % 100 / 10 + 48;
                    frame[9] = frequency % 10 + 48;
                } else {
                    frame[7] = frequency / 1000 + 48;
                    frame[8] = frequency % 1000 / 100 + 48;
                    frame[9] = frequency % 100 / 10 + 48;
                    frame[10] = frequency % 10 + 48;
                }
            } else {
                frame[4] = 48;
                frame[5] = 49;
                frame[6] = 32;
                int frequency = DataRadio.sFreq;
                frame[7] = frequency / 10000 != 0 ? frequency / 10000 + 48 : 32;
                frame[8] = frequency % 10000 / 1000 + 48;
                frame[9] = frequency % 1000 / 100 + 48;
                frame[10] = 46;
                frame[11] = frequency % 100 / 10 + 48;
            }
        } else if (source == 2) {
            if (DataBt.sPhoneState == 5) {
                // Shows the call time as mm:ss in slots 8..11: 125000 ms gives "02" and "05".
                int seconds = DataBt.sTalkTime / 1000;
                int minutes = seconds / 60;
                frame[8] = minutes / 10 + 48;
                frame[9] = minutes % 10 + 48;
                int secondsPart = seconds % 60;
                frame[10] = secondsPart / 10 + 48;
                frame[11] = secondsPart % 10 + 48;
            }
        } else if (source == 4) {
            if (DataDvd.sPlayState != 0) {
                frame[4] = 84;
                // The track number keeps its last four digits and follows a 'T' in slot 4. Hours
                // are dropped from the play time: 12345 gives "2345", and 3725 s gives "02" "05".
                int track = DataDvd.sPlayTrack % 10000;
                frame[5] = track / 1000 + 48;
                frame[6] = track % 1000 / 100 + 48;
                frame[7] = track % 100 / 10 + 48;
                frame[8] = track % 10 + 48;
                int playSeconds = DataDvd.sPlayTime;
                int minutes = playSeconds / 60 % 60;
                frame[9] = 32;
                frame[10] = minutes / 10 + 48;
                frame[11] = minutes % 10 + 48;
                frame[12] = 32;
                int secondsPart = playSeconds % 60;
                frame[13] = secondsPart / 10 + 48;
                frame[14] = secondsPart % 10 + 48;
            }
        } else if (source == 8 || source == 9) {
            // Each ternary yields the same digit as plain division, so leading zeros are kept.
            // Index 7 of 120 gives "007" and "120". Values of 1000 or more keep only their last
            // three digits.
            if (DataMain.sTrackCnt != 0) {
                frame[4] = (((DataMain.sTrack % 1000) / 100) != 0 ? (DataMain.sTrack % 1000) / 100 : 0) + 48;
                frame[5] = (((DataMain.sTrack % 100) / 10) != 0 ? (DataMain.sTrack % 100) / 10 : 0) + 48;
                frame[6] = (((DataMain.sTrack % 10) / 1) != 0 ? (DataMain.sTrack % 10) / 1 : 0) + 48;
                frame[13] = (((DataMain.sTrackCnt % 1000) / 100) != 0 ? (DataMain.sTrackCnt % 1000) / 100 : 0) + 48;
                frame[14] = (((DataMain.sTrackCnt % 100) / 10) != 0 ? (DataMain.sTrackCnt % 100) / 10 : 0) + 48;
                frame[15] = (((DataMain.sTrackCnt % 10) / 1) != 0 ? (DataMain.sTrackCnt % 10) / 1 : 0) + 48;
            }
        }
        // Seventeen values: the 227 prefix, then the 16 narrowed slots, so slot i travels at
        // packet index i + 1.
        int[] packet = new int[17];
        packet[0] = 227;
        for (int i = 0; i < 16; i++) {
            // Each slot is narrowed to a signed byte, so packet values lie in -128..127. For
            // example, the header value 145 is sent as -111.
            packet[i + 1] = (int) ((byte) frame[i]);
        }
        ToolkitDev.writeMcu(packet);
    }

    /**
     * Called after every cmd 49 and cmd 104 frame with the stored modeIndex; the packed result
     * goes to HandlerMain.tempOut.
     */
    public final void sendModeFrame(int value) {
        // Packs the raw byte (0..255) with an offset of 600: unitMode 1 gives value*5+600 and
        // unitMode 0 gives value*9+600 with bit 15 set. For value 20 that is 700, or 32768|780 =
        // 33548. The largest result, 255*9+600 = 2895, stays below bit 15, so the flag never
        // overlaps the number.
        HandlerMain.tempOut(this.unitMode == 0 ? 32768 | ((value * 9) + 600) : (value * 5) + 600);
    }
}
