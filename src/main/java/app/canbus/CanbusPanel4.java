/*
 * Turns frames read from the bus interface into key events, parameter updates, radar levels and
 * camera actions, and sends head-unit state back through ToolkitDev.writeMcu: source code, radio
 * frequency, track and time, clock, GPS position, volume and text. parseFrame dispatches on the
 * type byte at offset+1. Most branches unpack bit fields into CanbusFactory.sendParam slots. Key
 * frames are looked up in codeMapping or modeMapping and become BusSender.sendKey calls.
 * CanBusState.lockState chooses the behaviour of nearly every branch, and onInit also uses it to
 * decide which listeners to attach and which settings flags to raise; onRelease detaches all of
 * them. Fields such as activeIndex, lastLevelOne and lastLevelCode carry state from one frame to
 * the next, so frames of one type must be handled in arrival order.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import module.radio.EventRadio;
import module.radio.DataRadio;
import module.dvd.DataDvd;
import module.bt.DataBt;
import dev.ToolkitDev;
import app.DataApp;
import app.ObjApp;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import module.sound.EventSound;
import module.sound.DataSound;

/**
 * Overrides the BaseModule hooks get, register, parseFrame, cmd, onInit and onRelease, and fills
 * the inherited settings object (a ModuleConfig) in onInit. Every decision inside reads the shared
 * static CanBusState.lockState, so that value has to be fixed before onInit runs.
 */
public class CanbusPanel4 extends BaseModule {
    /**
     * Row index in codeMapping of the last frame-17 key whose code matched a row; 255 means no key
     * is held. A release frame sends the key of this row, so the release reaches the right key
     * even when its code byte is 0 and matches no row.
     */
    public int activeIndex = 255;
    /**
     * Same role as activeIndex for frame 33, but it indexes modeMapping; it is also reset to 255
     * after each release.
     */
    public int activeIndexAlt = 255;
    /**
     * Unsigned key code from byte offset+4 of the latest frame 17.
     */
    public int currentCode;
    /**
     * Unsigned key code from byte offset+2 of the latest frame 33.
     */
    public int currentCodeAlt;
    /**
     * Code byte of frame 116 with bit 7 forced on, so raw 0 becomes 128 and raw 1 becomes 129;
     * this is how frame 116 reaches the rows from 129 up in codeMapping.
     */
    public int currentCodeThird;
    public int idleIndex = 255;
    public int idleCode = 0;
    /**
     * Row in codeMapping of the last key pressed through frame 116; 255 means none. A frame-116
     * release sends the key of this row with 1 and then clears it.
     */
    public int idleIndexAlt = 255;
    /**
     * Each row is {incoming code, key code passed to BusSender.sendKey}. A search stops at the
     * first row whose first entry matches, so when a code appears twice, as 23 does, only the
     * earlier row is ever reached. Codes from 129 up are reachable only through frame 116, which
     * sets bit 7 of its code byte.
     */
    public int[][] codeMapping = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 12}, new int[]{4, 13}, new int[]{5, 18}, new int[]{6, 26}, new int[]{8, 3}, new int[]{9, 4}, new int[]{10, 2}, new int[]{11, 2}, new int[]{12, 2}, new int[]{15, 29}, new int[]{23, 1}, new int[]{80, -1}, new int[]{129, 7}, new int[]{130, 8}, new int[]{131, 3}, new int[]{132, 4}, new int[]{137, 29}, new int[]{138, 6}, new int[]{139, 55}, new int[]{140, 21}, new int[]{141, 1}, new int[]{13, 3}, new int[]{14, 4}, new int[]{23, 1}, new int[]{193, 25}, new int[]{194, 3}, new int[]{195, 4}, new int[]{196, 29}, new int[]{197, 73}, new int[]{198, 6}, new int[]{199, 21}, new int[]{200, 54}, new int[]{201, 12}, new int[]{202, 40}, new int[]{203, 41}, new int[]{204, 42}, new int[]{205, 43}, new int[]{206, 44}, new int[]{207, 45}, new int[]{208, 36}, new int[]{209, 1}, new int[]{210, 1}, new int[]{211, 56}, new int[]{212, 38}, new int[]{213, 6}, new int[]{214, 38}, new int[]{215, 7}, new int[]{216, 8}, new int[]{217, 3}, new int[]{218, 4}, new int[]{219, 32}, new int[]{220, 33}, new int[]{221, 32}, new int[]{222, 33}, new int[]{223, 53}, new int[]{224, 1}, new int[]{225, 29}, new int[]{226, 77}, new int[]{227, 21}, new int[]{228, 54}, new int[]{229, 1}, new int[]{230, 73}, new int[]{231, 55}, new int[]{232, 18}, new int[]{233, 78}, new int[]{234, 29}, new int[]{235, 5}, new int[]{236, 2}, new int[]{237, 54}, new int[]{238, 1}, new int[]{239, 5}, new int[]{240, 76}, new int[]{241, 25}, new int[]{242, 78}, new int[]{243, 21}, new int[]{244, 26}, new int[]{245, 18}, new int[]{246, 64}, new int[]{247, 55}, new int[]{248, 18}, new int[]{249, 2}, new int[]{250, 73}, new int[]{251, 1}, new int[]{252, 5}, new int[]{253, 54}, new int[]{254, 1}, new int[]{255, 13}, new int[]{256, 33}, new int[]{257, 32}, new int[]{259, 2}, new int[]{261, 7}, new int[]{262, 8}};
    /**
     * Lookup for frame 33 in the same {incoming code, key code} form, searched by the same
     * first-match linear scan.
     */
    public int[][] modeMapping = {new int[]{1, 25}, new int[]{2, 3}, new int[]{3, 4}, new int[]{4, 29}, new int[]{5, 73}, new int[]{6, 6}, new int[]{7, 21}, new int[]{8, 54}, new int[]{9, 12}, new int[]{10, 40}, new int[]{11, 41}, new int[]{12, 42}, new int[]{13, 43}, new int[]{14, 44}, new int[]{15, 45}, new int[]{16, 36}, new int[]{17, 1}, new int[]{18, 1}, new int[]{19, 56}, new int[]{20, 38}, new int[]{21, 6}, new int[]{22, 38}, new int[]{23, 7}, new int[]{24, 8}, new int[]{25, 3}, new int[]{26, 4}, new int[]{27, 32}, new int[]{28, 33}, new int[]{29, 32}, new int[]{30, 33}, new int[]{31, 53}, new int[]{32, 1}, new int[]{33, 29}, new int[]{34, 77}, new int[]{35, 21}, new int[]{36, 54}, new int[]{37, 1}, new int[]{38, 73}, new int[]{39, 55}, new int[]{40, 18}, new int[]{41, 78}, new int[]{42, 29}, new int[]{43, 5}, new int[]{44, 2}, new int[]{45, 54}, new int[]{46, 1}, new int[]{47, 5}, new int[]{48, 76}, new int[]{49, 25}, new int[]{50, 78}, new int[]{51, 21}, new int[]{52, 26}, new int[]{53, 18}, new int[]{54, 64}, new int[]{55, 55}, new int[]{56, 18}, new int[]{57, 2}, new int[]{58, 73}, new int[]{59, 1}, new int[]{60, 5}, new int[]{61, 54}, new int[]{62, 1}, new int[]{63, 13}, new int[]{64, 33}, new int[]{65, 32}, new int[]{67, 2}, new int[]{69, 7}, new int[]{70, 8}, new int[]{93, 25}, new int[]{94, 64}};
    /**
     * State byte of the previous frame 17 that carried key code 57. It is updated on every such
     * frame, even while the module is disabled.
     */
    public int lastFlag;
    /**
     * Knob byte of the previous frame 116. The next frame compares against it to choose a roll
     * direction, and it is stored even when no roll was sent.
     */
    public int lastLevelCode;
    /**
     * lastLevelOne holds the last selector-1 level from frame 34, and lastLevelTwo the last level
     * for selectors 2–5. resetTask clears both on ACC on, so the first level after that is
     * measured from 0 and may send several steps at once.
     */
    public int lastLevelOne = 0;
    public int lastLevelTwo = 0;
    public int fallbackCode = 15;
    /**
     * Preferences helper named after this class's simple name. onInit calls addTick on it only
     * when lockState is 10.
     */
    public SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 30);
    /**
     * Rebuilds and sends the complete status frame each time it runs. onInit attaches it to radio
     * frequency, radio band and app-id events only for the lockStates listed in its first switch.
     */
    public Runnable statusTask = new Runnable() {
        @Override
        public void run() {
            sendStatusFrame();
        }
    };
    /**
     * Run counter for tickTask. resetTask sets it to 5, and tickTask sets it back to 5 when it
     * unschedules itself.
     */
    public int countdown = 0;
    /**
     * Runs on every ACC-on event. It clears the frame-34 level memory and starts tickTask, which
     * then replays a lockState-specific command a few times.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            lastLevelOne = 0;
            lastLevelTwo = 0;
            BusSender.schedule(tickTask);
            countdown = 5;
        }
    };
    /**
     * Decrements countdown before it tests it. Starting from 5, the runs that bring it to 4, 3, 2
     * and 1 may send, and the run that reaches 0 unschedules the task and restores 5, so at most
     * four sends follow each ACC-on.
     */
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            int i = countdown - 1;
            countdown = i;
            if (i > 0) {
                // A run made while ACC is off still uses up one count and sends nothing. A later
                // ACC-on restarts the count through resetTask.
                if (DataMain.sAccOn == 1) {
                    // lockStates with no case here, such as 2, 4, 18 or 24, send nothing but still
                    // count down and unschedule as usual.
                    switch (CanBusState.lockState) {
                        case 0:
                        case 14:
                            // sendMenuItem writes 227, 2, 36, item, 53. Many of the direct writes
                            // below use the same 227, 2, 36 start with a different pair of last
                            // values.
                            CanbusPanel4.this.sendMenuItem(19);
                            break;
                        case 1:
                            ToolkitDev.writeMcu(227, 2, 36, 1, 32);
                            break;
                        case 3:
                            CanbusPanel4.this.sendMenuItem(8);
                            break;
                        case 5:
                            CanbusPanel4.this.sendMenuItem(9);
                            ToolkitDev.writeMcu(227, 2, 36, 12, 2);
                            break;
                        case 6:
                            CanbusPanel4.this.sendMenuItem(10);
                            ToolkitDev.writeMcu(227, 2, 36, 2, 32);
                            break;
                        case 7:
                            CanbusPanel4.this.sendMenuItem(16);
                            break;
                        case 8:
                            CanbusPanel4.this.sendMenuItem(11);
                            break;
                        case 9:
                            CanbusPanel4.this.sendMenuItem(12);
                            break;
                        case 10:
                            // This is the only command in this switch with a length value of 3 and
                            // a group value other than 36.
                            ToolkitDev.writeMcu(227, 3, 106, 5, 1, 135);
                            break;
                        case 11:
                            ToolkitDev.writeMcu(227, 2, 36, 12, 1);
                            break;
                        case 12:
                            ToolkitDev.writeMcu(227, 2, 36, 2, 38);
                            break;
                        case 13:
                            ToolkitDev.writeMcu(227, 2, 36, 8, 15);
                            break;
                        case 15:
                        case 32:
                            CanbusPanel4.this.sendMenuItem(20);
                            break;
                        case 16:
                            ToolkitDev.writeMcu(227, 2, 36, 3, 40);
                            break;
                        case 17:
                            ToolkitDev.writeMcu(227, 2, 36, 1, 39);
                            break;
                        case 19:
                            ToolkitDev.writeMcu(227, 2, 36, 5, 12);
                            break;
                        case 20:
                            ToolkitDev.writeMcu(227, 2, 36, 6, 12);
                            break;
                        case 21:
                            ToolkitDev.writeMcu(227, 2, 36, 7, 38);
                            break;
                        case 23:
                            ToolkitDev.writeMcu(227, 2, 36, 8, 38);
                            break;
                        case 25:
                            ToolkitDev.writeMcu(227, 2, 36, 21, 53);
                            break;
                        case 27:
                            ToolkitDev.writeMcu(227, 2, 36, 3, 40);
                            break;
                        case 28:
                            CanbusPanel4.this.sendMenuItem(22);
                            break;
                        case 29:
                        case 30:
                            CanbusPanel4.this.sendMenuItem(23);
                            break;
                        case 31:
                            ToolkitDev.writeMcu(227, 2, 36, 8, 12);
                            break;
                        case 37:
                            ToolkitDev.writeMcu(227, 2, 36, 9, 38);
                            break;
                    }
                }
            } else {
                BusSender.unschedule(tickTask);
                countdown = 5;
            }
        }
    };
    /**
     * Attached to ID3 title events for lockStates 28–30. When the app id is 8 it sends the title
     * under topic -110; any other app id sends a single space, which replaces whatever text the
     * topic showed before.
     */
    public Runnable speedTextTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sAppId == 8) {
                CanbusPanel4.this.sendText((byte) -110, DataMain.sId3Title);
            } else {
                CanbusPanel4.this.sendText((byte) -110, " ");
            }
        }
    };
    /**
     * Same as speedTextTask, but it sends the ID3 artist under topic -109 in response to artist
     * events.
     */
    public Runnable timeTextTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sAppId == 8) {
                CanbusPanel4.this.sendText((byte) -109, DataMain.sId3Artist);
            } else {
                CanbusPanel4.this.sendText((byte) -109, " ");
            }
        }
    };
    /**
     * Sends the source volume scaled by 30/36 with integer division under group -116: 36 becomes
     * 30, 18 becomes 15, and 1 becomes 0.
     */
    public Runnable fuelTask = new Runnable() {
        @Override
        public void run() {
            ToolkitDev.writeMcu(227, 2, -116, 3, (DataSound.sVolSrc * 30) / 36);
        }
    };
    /**
     * Sends the local clock and date. Time.month counts from 0, so one is added, and the year goes
     * out as its offset from 2000 to fit one field.
     */
    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            // 1 when the system uses 24-hour format, 0 otherwise. It is sent in the slot after the
            // two zero fields.
            int hour = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            ToolkitDev.writeMcu(227, 10, -53, 0, t.hour, t.minute, 0, 0, hour, t.year - 2000, t.month + 1, t.monthDay, 0);
        }
    };
    /**
     * Both values read here are GPS coordinates, whatever their names. Each is split into whole
     * degrees, whole minutes, and two further pairs of decimal digits of the minutes; 31.5 gives
     * 31, 30, 0, 0. Java's cast and % keep the sign, so a negative coordinate produces negative
     * fields.
     */
    public Runnable gpsTimeTask = new Runnable() {
        @Override
        public void run() {
            double timeA = DataMain.sGpsLatitude;
            double timeB = DataMain.sGpsLongitude;
            ToolkitDev.writeMcu(227, 13, -111, 0, (int) DataMain.sGpsLatitude, (int) ((timeA * 60.0d) % 60.0d), (int) ((timeA * 6000.0d) % 100.0d), (int) ((timeA * 600000.0d) % 100.0d), 0, (int) DataMain.sGpsLongitude, (int) ((timeB * 60.0d) % 60.0d), (int) ((6000.0d * timeB) % 100.0d), (int) ((timeB * 600000.0d) % 100.0d), 0, 0);
        }
    };

    @Override
    public ModuleObject get(int code, int[] data, float[] fdata, String[] cdata) {
        // Nothing is served through get; every caller receives null.
        return null;
    }

    /**
     * Maps raw levels 1, 2 and 3 to 0, 4 and 7. Any other raw value, including 0 and anything
     * above 3, maps to 15, the same default used by the B and C mappers.
     */
    public static int toDisplayLevelA(int raw) {
        switch (raw) {
            case 1:
                return 0;
            case 2:
                return 4;
            case 3:
                return 7;
            default:
                return 15;
        }
    }

    /**
     * Eight-step mapper: raw 1–8 give 0, 2, 3, 5, 6, 7, 8 and 9, so raw 2 gives 2 and raw 4 gives
     * 5. Raw 0 and anything above 8 give 15.
     */
    public static int toDisplayLevelB(int raw) {
        switch (raw) {
            case 1:
                return 0;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 5;
            case 5:
                return 6;
            case 6:
                return 7;
            case 7:
                return 8;
            case 8:
                return 9;
            default:
                return 15;
        }
    }

    /**
     * Four-step mapper: raw 1–4 give 0, 2, 5 and 8. Any other raw value gives 15.
     */
    public static int toDisplayLevelC(int raw) {
        switch (raw) {
            case 1:
                return 0;
            case 2:
                return 2;
            case 3:
                return 5;
            case 4:
                return 8;
            default:
                return 15;
        }
    }

    /**
     * Both the listener choice and the settings flags are made from lockState at this moment. If
     * lockState changes afterwards, the old listeners and flags stay in place until onRelease.
     */
    @Override
    public void onInit() {
        // resetTask listens for ACC on whatever the lockState, and clockTask joins queue J for
        // every lockState too; onRelease removes both.
        EventMain.NE_ACC_ON.addNotify(this.resetTask, 1);
        CanbusFactory.addToQueueJ(this.clockTask);
        // Only decides whether statusTask listens. Both case groups register the same three events
        // and differ only in how they are grouped.
        switch (CanBusState.lockState) {
            case 0:
            case 10:
            case 14:
            case 15:
            case 25:
            case 32:
            case 38:
                EventRadio.NE_RADIO_FREQ.addNotify(this.statusTask, 1);
                EventRadio.NE_RADIO_BAND.addNotify(this.statusTask, 1);
                EventMain.NE_APP_ID.addNotify(this.statusTask, 1);
                break;
            case 28:
            case 29:
            case 30:
                EventRadio.NE_RADIO_FREQ.addNotify(this.statusTask, 1);
                EventRadio.NE_RADIO_BAND.addNotify(this.statusTask, 1);
                EventMain.NE_APP_ID.addNotify(this.statusTask, 1);
                break;
        }
        // Each case sets only the flags it names. Any flag it leaves alone keeps whatever the
        // settings object already held. The default label sits in the middle, but Java still
        // matches the cases written after it by value.
        switch (CanBusState.lockState) {
            case 0:
                this.settings.showB = 0;
                this.settings.showC = 0;
                this.settings.showA = 1;
                this.settings.enabled = 1;
                return;
            case 1:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.showA = 1;
                this.settings.enabled = 1;
                return;
            // Unlisted lockStates such as 2, 4, 22 and 26 leave settings and listeners from this
            // switch untouched.
            default:
                return;
            case 3:
                this.settings.showB = 1;
                this.settings.showC = 1;
                this.settings.enabled = 1;
                return;
            case 5:
                this.settings.showA = 1;
                this.settings.enabled = 1;
                return;
            case 6:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.showB = 1;
                this.settings.showA = 1;
                this.settings.showC = 1;
                this.settings.enabled = 1;
                return;
            case 7:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.showA = 1;
                this.settings.showB = 1;
                ModuleConfig moduleConfig = this.settings;
                moduleConfig.showE = 1;
                moduleConfig.enabled = 1;
                return;
            case 8:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.showB = 1;
                this.settings.showC = 1;
                this.settings.showA = 1;
                this.settings.enabled = 1;
                return;
            case 9:
                this.settings.showD = 1;
                this.settings.enabled = 1;
                return;
            case 10:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.showA = 1;
                this.settings.enabled = 1;
                // lockState 10 is the only value that touches the preferences helper. Like 14, 15,
                // 28, 29, 30, 32 and 38, it also attaches fuelTask to volume changes.
                this.mSph.addTick();
                EventSound.NE_VOL_SRC.addNotify(this.fuelTask, 1);
                return;
            case 11:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.showA = 1;
                this.settings.showB = 1;
                ModuleConfig moduleConfig2 = this.settings;
                moduleConfig2.showE = 1;
                moduleConfig2.enabled = 1;
                return;
            case 12:
                this.settings.showA = 1;
                this.settings.showB = 1;
                this.settings.enabled = 1;
                return;
            case 13:
                // packageNames is cleared here, as it is for lockStates 16–19 and 24, while most
                // other cases set a one-entry array.
                this.settings.packageNames = null;
                this.settings.showA = 1;
                this.settings.showB = 1;
                ModuleConfig moduleConfig3 = this.settings;
                moduleConfig3.showE = 1;
                moduleConfig3.enabled = 1;
                return;
            case 14:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.showB = 1;
                this.settings.showC = 1;
                this.settings.showA = 1;
                this.settings.enabled = 1;
                this.settings.showE = 1;
                EventSound.NE_VOL_SRC.addNotify(this.fuelTask, 1);
                return;
            case 15:
            case 32:
            case 38:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.showA = 1;
                this.settings.showB = 1;
                this.settings.showC = 1;
                this.settings.showE = 1;
                this.settings.enabled = 1;
                EventSound.NE_VOL_SRC.addNotify(this.fuelTask, 1);
                return;
            case 16:
                this.settings.packageNames = null;
                this.settings.showA = 1;
                this.settings.showB = 0;
                this.settings.showC = 0;
                this.settings.enabled = 1;
                return;
            case 17:
                this.settings.packageNames = null;
                this.settings.showA = 1;
                this.settings.showB = 1;
                this.settings.showC = 0;
                this.settings.enabled = 1;
                return;
            case 18:
                this.settings.packageNames = null;
                this.settings.showA = 1;
                this.settings.enabled = 1;
                return;
            case 19:
                this.settings.packageNames = null;
                this.settings.showA = 1;
                this.settings.showB = 1;
                this.settings.showC = 0;
                this.settings.enabled = 1;
                return;
            case 20:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.showA = 1;
                this.settings.showB = 1;
                ModuleConfig moduleConfig4 = this.settings;
                moduleConfig4.showE = 1;
                moduleConfig4.showC = 0;
                moduleConfig4.enabled = 1;
                return;
            case 21:
            case 23:
            case 37:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.showB = 1;
                this.settings.showC = 0;
                ModuleConfig moduleConfig5 = this.settings;
                moduleConfig5.showE = 1;
                moduleConfig5.enabled = 1;
                return;
            case 24:
                this.settings.packageNames = null;
                this.settings.showA = 1;
                this.settings.showB = 1;
                this.settings.enabled = 1;
                return;
            case 25:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.showB = 0;
                this.settings.showC = 0;
                this.settings.showE = 0;
                // lockState 25 is the one case that sets enabled to 0. Frame 65 still shows radar
                // for it through its explicit lockState 25 check.
                this.settings.enabled = 0;
                return;
            case 27:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.showA = 1;
                this.settings.showB = 1;
                this.settings.showC = 0;
                this.settings.enabled = 1;
                // Only lockState 27 queues gpsTimeTask. onRelease removes it from queue J for
                // every lockState.
                CanbusFactory.addToQueueJ(this.gpsTimeTask);
                return;
            case 28:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.showA = 1;
                this.settings.showB = 1;
                this.settings.showC = 1;
                this.settings.showE = 1;
                this.settings.enabled = 1;
                EventSound.NE_VOL_SRC.addNotify(this.fuelTask, 1);
                // The ID3 title and artist listeners are added only for lockStates 28, 29 and 30.
                // For 29 and 30, sendText sends two bytes per character.
                EventMain.NE_ID3_TITLE.addNotify(this.speedTextTask, 1);
                EventMain.NE_ID3_ARTIST.addNotify(this.timeTextTask, 1);
                return;
            case 29:
            case 30:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.showA = 1;
                this.settings.showB = 1;
                this.settings.showC = 1;
                this.settings.showE = 1;
                this.settings.showF = 1;
                this.settings.enabled = 1;
                EventSound.NE_VOL_SRC.addNotify(this.fuelTask, 1);
                EventMain.NE_ID3_TITLE.addNotify(this.speedTextTask, 1);
                EventMain.NE_ID3_ARTIST.addNotify(this.timeTextTask, 1);
                return;
            case 31:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.showA = 1;
                this.settings.showB = 1;
                this.settings.showE = 1;
                this.settings.showC = 0;
                this.settings.enabled = 1;
                return;
        }
    }

    /**
     * Pushes the stored value of one slot to a single callback. The range check keeps the
     * slotValues index within 0–173; any other code returns without calling back.
     */
    @Override
    public void register(IModuleCallback callback, int updateCode, int extra) {
        if (updateCode < 0 || updateCode >= 174) {
            return;
        }
        ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
    }

    /**
     * data[offset+1] is the frame type read as a signed byte, so types of 128 and above appear
     * negative: -121 is 135, -24 is 232 and -16 is 240. Each case reads fixed positions after
     * offset, so the frame must hold every byte its case reads, up to offset+13 for type 49.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        switch (data[offset + 1]) {
            // Most outputs put one flag bit from byte 2 or 3 at bit 8 and a field from bytes 4–9
            // in the low bits. For example, bit 6 of byte 2 and bit 4 of byte 4 both set give
            // param 133 the value 257. Right shifts of signed bytes sign-extend, but every result
            // is masked down to the wanted bits.
            case -121: {
                byte byte2 = data[offset + 2];
                byte byte3 = data[offset + 3];
                byte byte4 = data[offset + 4];
                byte byte5 = data[offset + 5];
                byte byte6 = data[offset + 6];
                byte byte7 = data[offset + 7];
                int value8 = data[offset + 8] & 255;
                int value9 = data[offset + 9] & 255;
                CanbusFactory.sendParam(129, (byte2 >> 7) & 1);
                CanbusFactory.sendParam(130, (byte4 >> 7) & 1);
                CanbusFactory.sendParam(131, (byte4 >> 5) & 3);
                CanbusFactory.sendParam(133, ((byte2 >> 6) & 1) << 8 | ((byte4 >> 4) & 1));
                CanbusFactory.sendParam(134, ((byte2 >> 5) & 1) << 8 | ((byte4 >> 3) & 1));
                CanbusFactory.sendParam(135, ((byte2 >> 4) & 1) << 8 | ((byte4 >> 2) & 1));
                CanbusFactory.sendParam(136, ((byte2 >> 3) & 1) << 8 | ((byte4 >> 1) & 1));
                CanbusFactory.sendParam(137, (byte4 >> 0) & 1 | ((byte2 >> 2) & 1) << 8);
                CanbusFactory.sendParam(138, ((byte2 >> 1) & 1) << 8 | ((byte5 >> 6) & 3));
                CanbusFactory.sendParam(139, ((byte2 >> 0) & 1) << 8 | (byte5 & 31));
                CanbusFactory.sendParam(140, ((byte3 >> 7) & 1) << 8 | ((byte6 >> 4) & 15));
                CanbusFactory.sendParam(146, ((byte3 >> 6) & 1) << 8 | ((byte6 >> 3) & 1));
                CanbusFactory.sendParam(147, ((byte3 >> 5) & 1) << 8 | ((byte6 >> 2) & 1));
                CanbusFactory.sendParam(148, ((byte3 >> 4) & 1) << 8 | ((byte6 >> 1) & 1));
                CanbusFactory.sendParam(165, ((byte3 >> 3) & 1) << 8 | ((byte6 >> 0) & 1));
                CanbusFactory.sendParam(166, ((byte3 >> 2) & 1) << 8 | ((byte7 >> 7) & 1));
                CanbusFactory.sendParam(167, ((byte3 >> 1) & 1) << 8 | ((byte7 >> 5) & 3));
                CanbusFactory.sendParam(172, (byte7 >> 4) & 1);
                CanbusFactory.sendParam(173, (byte7 >> 3) & 1);
                CanbusFactory.sendParam(168, ((value9 >> 7) & 1) << 8 | ((value8 >> 6) & 3));
                CanbusFactory.sendParam(169, ((value9 >> 6) & 1) << 8 | ((value8 >> 4) & 3));
                CanbusFactory.sendParam(170, ((value9 >> 5) & 1) << 8 | ((value8 >> 3) & 1));
                CanbusFactory.sendParam(171, ((value9 >> 4) & 1) << 8 | ((value8 >> 2) & 1));
                return;
            }
            case -24:
                // Ignored for lockState 24, while the module is not enabled, or while the 360
                // camera is enabled. Otherwise any non-zero byte 5 sets the back-car state to 1
                // and zero sets it to 0.
                if (CanBusState.lockState != 24 && CanBusState.isEnabled() && !CanbusFactory.isCamera360Enabled()) {
                    if (data[offset + 5] != 0) {
                        CanbusFactory.setArmBackCar(1);
                        return;
                    } else {
                        CanbusFactory.setArmBackCar(0);
                        return;
                    }
                }
                return;
            case -16:
                // Decodes length - 2 bytes from offset+2 with the platform default charset and
                // passes the result on as the info text.
                CanbusFactory.setInfoText(new String(data, offset + 2, length - 2));
                return;
            // Key frame: byte 4 is the key code and byte 5 its state. The same frame also carries
            // the steering angle in bytes 8 and 9 and, for some lockStates, door bits in byte 6.
            // Those are handled after the key logic, whatever the enabled state.
            case 17: {
                int keyPos = offset + 4;
                // The camera toggles only when the stored state was 1 and this frame's state is 0.
                // Holding code 57 therefore sends nothing until release, and repeated 0 frames do
                // nothing. The toggle starts the right camera unless it is already on top, in
                // which case it stops it.
                if (data[keyPos] == 57) {
                    if (this.lastFlag == 1 && data[offset + 5] == 0) {
                        if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                            CanbusFactory.startRightCamera();
                        } else {
                            CanbusFactory.stopRightCamera();
                        }
                    }
                    this.lastFlag = data[offset + 5];
                }
                if (CanBusState.isEnabled()) {
                    byte code = data[keyPos];
                    byte state = data[offset + 5];
                    this.currentCode = code & 255;
                    // First-match linear search. codeIdx ends at the matching row, or at
                    // codeMapping.length when no row matches, and the default branch uses that
                    // value to skip the press.
                    int codeIdx = 0;
                    while (codeIdx < this.codeMapping.length) {
                        if (this.currentCode != this.codeMapping[codeIdx][0]) {
                            codeIdx++;
                            continue;
                        }
                        if (this.currentCode != 0) {
                            this.activeIndex = codeIdx;
                        }
                        break;
                    }
                    switch (this.currentCode) {
                        // Code 5 acts only on state 1 and sends a full 0-then-1 pair at once
                        // rather than following the press and the release. Under lockState 37, key
                        // 26 replaces key 18 while the phone state is 3 or 5.
                        case 5:
                            if ((state & 255) == 1) {
                                if (CanBusState.lockState == 37) {
                                    int mc = DataBt.sPhoneState;
                                    if (mc == 3 || mc == 5) {
                                        BusSender.sendKey(26, 0);
                                        BusSender.sendKey(26, 1);
                                    } else {
                                        BusSender.sendKey(18, 0);
                                        BusSender.sendKey(18, 1);
                                    }
                                } else {
                                    BusSender.sendKey(18, 0);
                                    BusSender.sendKey(18, 1);
                                }
                            }
                            break;
                        // On state 1, code 80 flips the back-car state against
                        // DataMain.sHostBackcar: 1 becomes 0, and any other value becomes 1.
                        case 80:
                            if ((state & 255) == 1) {
                                if (DataMain.sHostBackcar == 1) {
                                    CanbusFactory.setArmBackCar(0);
                                } else {
                                    CanbusFactory.setArmBackCar(1);
                                }
                            }
                            break;
                        // Example: code 1 with state 1 finds row {1, 7}, sends key 7 with 0 and
                        // stores row 0 in activeIndex. A later frame with code 0 and state 0
                        // matches no row but still sends key 7 with 1 from activeIndex, then
                        // resets it to 255.
                        default:
                            if ((state & 255) != 0) {
                                if (codeIdx < this.codeMapping.length) {
                                    BusSender.sendKey(this.codeMapping[codeIdx][1], 0);
                                }
                            } else {
                                if (this.activeIndex < this.codeMapping.length && this.activeIndex != 255) {
                                    BusSender.sendKey(this.codeMapping[this.activeIndex][1], 1);
                                }
                                this.activeIndex = 255;
                            }
                            break;
                    }
                }
                // The steering angle is sent from bytes 9 and 8, in that order, on every frame 17.
                // The listed lockStates, together with 28–30, pass 10000 as the last argument;
                // every other lockState passes 540.
                int model = CanBusState.lockState;
                if (model == 0 || model == 8 || model == 10 || model == 25 || model == 32 || model == 38 || model == 14 || model == 15) {
                    CanbusFactory.sendSteerAngleSigned16(data[offset + 9], data[offset + 8], true, 10000);
                } else {
                    switch (model) {
                        case 28:
                        case 29:
                        case 30:
                            CanbusFactory.sendSteerAngleSigned16(data[offset + 9], data[offset + 8], true, 10000);
                            break;
                        default:
                            CanbusFactory.sendSteerAngleSigned16(data[offset + 9], data[offset + 8], true, 540);
                            break;
                    }
                }
                // Only lockStates 21, 23 and 37 read door bits from this frame. reverseFlag swaps
                // which of bits 6 and 7 feeds params 1 and 2. Bits 4, 5, 3 and 2 go to params 3,
                // 4, 5 and 0.
                int doorModel = CanBusState.lockState;
                if (doorModel == 21 || doorModel == 23 || doorModel == 37) {
                    byte doors = data[offset + 6];
                    if (CanBusState.reverseFlag == 0) {
                        CanbusFactory.sendParam(1, (doors >> 6) & 1);
                        CanbusFactory.sendParam(2, (doors >> 7) & 1);
                    } else {
                        CanbusFactory.sendParam(1, (doors >> 7) & 1);
                        CanbusFactory.sendParam(2, (doors >> 6) & 1);
                    }
                    CanbusFactory.sendParam(3, (doors >> 4) & 1);
                    CanbusFactory.sendParam(4, (doors >> 5) & 1);
                    CanbusFactory.sendParam(5, (doors >> 3) & 1);
                    CanbusFactory.sendParam(0, (doors >> 2) & 1);
                }
                return;
            }
            // Sends door params 1–5 from byte 4 for every lockState. When reverseFlag is 0, bit 7
            // goes to param 1 and bit 6 to param 2, the opposite of frame 17's bit order.
            case 18: {
                byte triple = data[offset + 4];
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (triple >> 7) & 1);
                    CanbusFactory.sendParam(2, (triple >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (triple >> 6) & 1);
                    CanbusFactory.sendParam(2, (triple >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (triple >> 5) & 1);
                CanbusFactory.sendParam(4, (triple >> 4) & 1);
                CanbusFactory.sendParam(5, (triple >> 3) & 1);
                return;
            }
            // Second key frame, with its code in byte 2 and its state in byte 3. It uses the same
            // first-match search and the same press, release and activeIndexAlt pattern as frame
            // 17, but over modeMapping.
            case 33:
                if (CanBusState.isEnabled()) {
                    this.currentCodeAlt = data[offset + 2] & 255;
                    byte p2 = data[offset + 3];
                    int modeIdx = 0;
                    while (modeIdx < this.modeMapping.length) {
                        if (this.currentCodeAlt != this.modeMapping[modeIdx][0]) {
                            modeIdx++;
                            continue;
                        }
                        if (this.currentCodeAlt != 0) {
                            this.activeIndexAlt = modeIdx;
                        }
                        break;
                    }
                    switch (this.currentCodeAlt) {
                        // Code 32, and code 37 outside lockStates 32 and 38, send a full key-1
                        // pair on state 1. Under lockStates 32 and 38, code 37 sends key 18
                        // instead. Any other state sends nothing for these two codes.
                        case 32:
                            if ((p2 & 255) == 1) {
                                BusSender.sendKey(1, 0);
                                BusSender.sendKey(1, 1);
                                return;
                            }
                            return;
                        case 37:
                            int pm = CanBusState.lockState;
                            if (pm == 32 || pm == 38) {
                                if ((p2 & 255) == 1) {
                                    BusSender.sendKey(18, 0);
                                    BusSender.sendKey(18, 1);
                                    return;
                                }
                                return;
                            }
                            if ((p2 & 255) == 1) {
                                BusSender.sendKey(1, 0);
                                BusSender.sendKey(1, 1);
                                return;
                            }
                            return;
                        default:
                            if ((p2 & 255) != 0) {
                                if (modeIdx < this.modeMapping.length) {
                                    BusSender.sendKey(this.modeMapping[modeIdx][1], 0);
                                }
                                return;
                            }
                            if (this.activeIndexAlt < this.modeMapping.length && this.activeIndexAlt != 255) {
                                BusSender.sendKey(this.modeMapping[this.activeIndexAlt][1], 1);
                            }
                            this.activeIndexAlt = 255;
                            return;
                    }
                }
                return;
            // Turns absolute levels into repeated steps. The difference from the stored level sets
            // how many sends with 0 go out, followed by one send with 1. With lastLevelOne at 3,
            // level 5 sends key 7 with 0 twice and then with 1; level 1 after that sends key 8
            // twice and then with 1. An equal level sends nothing.
            case 34:
                if (CanBusState.isEnabled()) {
                    byte p12 = data[offset + 2];
                    byte p22 = data[offset + 3];
                    // Selectors 2–5 share lastLevelTwo, with key 31 for rises and key 30 for
                    // falls. Other selectors are ignored. The level is a signed byte, so a raw
                    // value above 127 counts as a fall below 0.
                    switch (p12) {
                        case 1:
                            if (p22 == this.lastLevelOne) {
                                return;
                            }
                            if (p22 <= this.lastLevelOne) {
                                if (p22 < this.lastLevelOne) {
                                    for (int i7 = 0; i7 < this.lastLevelOne - p22; i7++) {
                                        BusSender.sendKey(8, 0);
                                    }
                                    BusSender.sendKey(8, 1);
                                }
                            } else {
                                for (int i8 = 0; i8 < p22 - this.lastLevelOne; i8++) {
                                    BusSender.sendKey(7, 0);
                                }
                                BusSender.sendKey(7, 1);
                            }
                            this.lastLevelOne = p22;
                            return;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            if (p22 == this.lastLevelTwo) {
                                return;
                            }
                            if (p22 <= this.lastLevelTwo) {
                                if (p22 < this.lastLevelTwo) {
                                    for (int i9 = 0; i9 < this.lastLevelTwo - p22; i9++) {
                                        BusSender.sendKey(30, 0);
                                    }
                                    BusSender.sendKey(30, 1);
                                }
                            } else {
                                for (int i10 = 0; i10 < p22 - this.lastLevelTwo; i10++) {
                                    BusSender.sendKey(31, 0);
                                }
                                BusSender.sendKey(31, 1);
                            }
                            this.lastLevelTwo = p22;
                            return;
                        default:
                            return;
                    }
                }
                return;
            // Unpacks status bits whose param slots depend on lockState, then a mode nibble, two
            // bytes the code names left and right temperature, and byte 13, which is sent through
            // HandlerMain.tempOut.
            case 49: {
                byte byte2 = data[offset + 2];
                byte byte3 = data[offset + 3];
                byte byte4 = data[offset + 4];
                byte byte6 = data[offset + 6];
                byte byte7 = data[offset + 7];
                int leftPos = offset + 8;
                byte leftTemp = data[leftPos];
                int rightPos = offset + 9;
                byte rightTemp = data[rightPos];
                int model = CanBusState.lockState;
                // lockStates 0, 10, 32, 38, 8, 14, 15, 25 and 28–30 all send the same three params
                // 10, 53 and 17. lockState 7 sends only param 38, 24 sends only param 10, and
                // every other lockState sends params 10, 15, 42 and 62.
                if (model == 0 || model == 10 || model == 32 || model == 38) {
                    CanbusFactory.sendParam(10, (byte2 >> 6) & 1);
                    CanbusFactory.sendParam(53, (byte2 >> 5) & 1);
                    CanbusFactory.sendParam(17, (byte4 >> 6) & 1);
                } else if (model == 7) {
                    CanbusFactory.sendParam(38, (byte2 >> 7) & 1);
                } else if (model == 8 || model == 14 || model == 15) {
                    CanbusFactory.sendParam(10, (byte2 >> 6) & 1);
                    CanbusFactory.sendParam(53, (byte2 >> 5) & 1);
                    CanbusFactory.sendParam(17, (byte4 >> 6) & 1);
                } else if (model == 24) {
                    CanbusFactory.sendParam(10, (byte2 >> 6) & 1);
                } else if (model == 25) {
                    CanbusFactory.sendParam(10, (byte2 >> 6) & 1);
                    CanbusFactory.sendParam(53, (byte2 >> 5) & 1);
                    CanbusFactory.sendParam(17, (byte4 >> 6) & 1);
                } else {
                    switch (model) {
                        case 28:
                        case 29:
                        case 30:
                            CanbusFactory.sendParam(10, (byte2 >> 6) & 1);
                            CanbusFactory.sendParam(53, (byte2 >> 5) & 1);
                            CanbusFactory.sendParam(17, (byte4 >> 6) & 1);
                            break;
                        default:
                            CanbusFactory.sendParam(10, (byte2 >> 6) & 1);
                            CanbusFactory.sendParam(15, (byte2 >> 5) & 1);
                            CanbusFactory.sendParam(42, (byte2 >> 4) & 1);
                            CanbusFactory.sendParam(62, (byte2 >> 2) & 1);
                            break;
                    }
                }
                CanbusFactory.sendParam(13, (byte2 >> 3) & 1);
                CanbusFactory.sendParam(11, (byte3 >> 6) & 1);
                CanbusFactory.sendParam(12, (byte3 >> 4) & 1);
                // lockState 24 skips params 14, 30 and 29 and instead gets params 58 and 54 from
                // bits 7 and 0 of byte 3.
                if (CanBusState.lockState != 24) {
                    CanbusFactory.sendParam(14, (byte3 >> 2) & 1);
                    CanbusFactory.sendParam(30, (byte4 >> 2) & 3);
                    CanbusFactory.sendParam(29, byte4 & 3);
                }
                CanbusFactory.sendParam(16, (byte4 >> 5) & 1);
                CanbusFactory.sendParam(65, (byte4 >> 4) & 1);
                if (CanBusState.lockState == 24) {
                    CanbusFactory.sendParam(58, (byte3 >> 7) & 1);
                    CanbusFactory.sendParam(54, (byte3 >> 0) & 1);
                }
                // The low nibble of byte 6 sets four flags. For example, 5 sets flagB and flagC,
                // 12 sets flagC and flagD, and an unlisted value such as 0 or 2 leaves all four at
                // 0. Values 13 and 14 set flags only when lockState is not 24, but the nibble
                // itself goes to param 77 in every case.
                int modeCode = byte6 & 15;
                int flagA = 0;
                int flagB = 0;
                int flagC = 0;
                int flagD = 0;
                switch (modeCode) {
                    case 1:
                        flagA = 1;
                        break;
                    case 3:
                        flagC = 1;
                        break;
                    case 5:
                        flagB = 1;
                        flagC = 1;
                        break;
                    case 6:
                        flagB = 1;
                        break;
                    case 11:
                        flagD = 1;
                        break;
                    case 12:
                        flagC = 1;
                        flagD = 1;
                        break;
                    case 13:
                        if (CanBusState.lockState != 24) {
                            flagB = 1;
                            flagD = 1;
                        }
                        break;
                    case 14:
                        if (CanBusState.lockState != 24) {
                            flagB = 1;
                            flagC = 1;
                            flagD = 1;
                        }
                        break;
                }
                CanbusFactory.sendParam(77, modeCode);
                CanbusFactory.sendParam(49, flagA);
                CanbusFactory.sendParam(19, flagB);
                CanbusFactory.sendParam(20, flagC);
                CanbusFactory.sendParam(18, flagD);
                // byte7 is passed without masking, so a raw value above 127 arrives as a negative
                // number.
                CanbusFactory.sendParam(21, byte7);
                // When this persisted system property is true, the two temperature bytes are
                // swapped before decoding, so param 27 takes byte 9 and param 28 takes byte 8.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = data[rightPos];
                    rightTemp = data[leftPos];
                }
                // 254 and 255 are sent as -2 and -3. Any other raw value is multiplied by 5, so 36
                // becomes 180 and 0 becomes 0.
                switch (leftTemp & 255) {
                    case 254:
                        CanbusFactory.sendParam(27, -2);
                        break;
                    case 255:
                        CanbusFactory.sendParam(27, -3);
                        break;
                    default:
                        CanbusFactory.sendParam(27, (leftTemp & 255) * 5);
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
                        CanbusFactory.sendParam(28, (rightTemp & 255) * 5);
                        break;
                }
                // Only sent while the module is enabled; all params above go out regardless. Raw 0
                // sends 0. Any other raw value sends value * 5 + 600, so 10 sends 650 and 255
                // sends 1875.
                if (CanBusState.isEnabled()) {
                    int time = data[offset + 13] & 255;
                    int timeInt = (time * 5) + 600;
                    if (time == 0) {
                        HandlerMain.tempOut(0);
                        return;
                    } else {
                        HandlerMain.tempOut(timeInt);
                        return;
                    }
                }
                return;
            }
            // Bytes 4 and 5 form a big-endian 16-bit value, masked so that a negative high byte
            // cannot sign-extend; 0x01 and 0x2C give 300. It goes to param 120 as a one-element
            // array and to 1032 as a plain int. Bytes 6 and 7 form param 1031 the same way. Byte 9
            // is forwarded only within 0–100; otherwise -1 is sent.
            case 50: {
                int highPos = offset + 4;
                int lowPos = offset + 5;
                int high = data[highPos] << 8 & 65535;
                CanbusFactory.sendParam(120, new int[]{high | data[lowPos] & 255});
                CanbusFactory.sendParam(1032, data[highPos] << 8 & 65280 | data[lowPos] & 255);
                CanbusFactory.sendParam(1031, data[offset + 6] << 8 & 65280 | data[offset + 7] & 255);
                byte percent = data[offset + 9];
                CanbusFactory.sendParam(121, percent < 0 || percent > 100 ? -1 : (int) percent);
                return;
            }
            // Forwards single bits from bytes 2 and 3 to params 122–128. Bits 5 and 4 of byte 3
            // and its low bits are not read.
            case 54: {
                byte byte2 = data[offset + 2];
                byte byte3 = data[offset + 3];
                CanbusFactory.sendParam(122, (byte2 >> 7) & 1);
                CanbusFactory.sendParam(123, (byte2 >> 6) & 1);
                CanbusFactory.sendParam(124, (byte2 >> 5) & 1);
                CanbusFactory.sendParam(125, (byte2 >> 4) & 1);
                CanbusFactory.sendParam(126, (byte3 >> 7) & 1);
                CanbusFactory.sendParam(127, (byte3 >> 6) & 1);
                CanbusFactory.sendParam(128, (byte3 >> 3) & 1);
                return;
            }
            case 55: {
                // Byte 2 picks one of four slots and byte 3 the group. Group 0 writes params
                // 103–106 and group 1 params 99–102, both as a big-endian 16-bit value from bytes
                // 4 and 5. Group 2 writes params 141–144 from byte 5 alone. For example, group 1,
                // index 2 and bytes 0x01, 0x2C give param 101 the value 300. An index of 4 or
                // more, or any other group, is ignored.
                byte index = data[offset + 2];
                byte kind = data[offset + 3];
                byte high = data[offset + 4];
                byte low = data[offset + 5];
                int kindValue = kind & 255;
                if (kindValue == 0) {
                    int slot = index & 255;
                    if (slot < 4) {
                        slot += 103;
                        CanbusFactory.sendParam(slot, (low & 255 | high << 8) & 65535);
                    }
                    return;
                }
                if (kindValue == 1) {
                    int slot = index & 255;
                    if (slot < 4) {
                        slot += 99;
                        CanbusFactory.sendParam(slot, (low & 255 | high << 8) & 65535);
                    }
                    return;
                }
                if (kindValue == 2) {
                    int slot = index & 255;
                    if (slot < 4) {
                        slot += 141;
                        CanbusFactory.sendParam(slot, low & 255);
                        return;
                    }
                }
                return;
            }
            // Writes params 99–106 straight from bytes 2–9. Frame 55 fills the same params, so
            // whichever frame arrives last sets them.
            case 56:
            case 72:
                CanbusFactory.sendParam(99, data[offset + 2] & 255);
                CanbusFactory.sendParam(100, data[offset + 3] & 255);
                CanbusFactory.sendParam(101, data[offset + 4] & 255);
                CanbusFactory.sendParam(102, data[offset + 5] & 255);
                CanbusFactory.sendParam(103, data[offset + 6] & 255);
                CanbusFactory.sendParam(104, data[offset + 7] & 255);
                CanbusFactory.sendParam(105, data[offset + 8] & 255);
                CanbusFactory.sendParam(106, data[offset + 9] & 255);
                return;
            // Spreads single bits from bytes 2 and 3 over params 107–119. Several of these params
            // are also written by frame 73.
            case 57: {
                byte b23 = data[offset + 2];
                byte b24 = data[offset + 3];
                CanbusFactory.sendParam(107, (b23 >> 7) & 1);
                CanbusFactory.sendParam(108, (b23 >> 6) & 1);
                CanbusFactory.sendParam(109, (b23 >> 5) & 1);
                CanbusFactory.sendParam(110, (b23 >> 4) & 1);
                CanbusFactory.sendParam(112, (b23 >> 3) & 1);
                CanbusFactory.sendParam(111, (b23 >> 2) & 1);
                CanbusFactory.sendParam(116, (b24 >> 7) & 1);
                CanbusFactory.sendParam(117, (b24 >> 6) & 1);
                CanbusFactory.sendParam(118, (b24 >> 5) & 1);
                CanbusFactory.sendParam(113, (b24 >> 4) & 1);
                CanbusFactory.sendParam(114, (b24 >> 3) & 1);
                CanbusFactory.sendParam(115, (b24 >> 2) & 1);
                CanbusFactory.sendParam(119, b24 & 1);
                return;
            }
            // Radar levels come from bytes 2–5 for the rear and bytes 6–9 for the front. lockState
            // decides which mapper runs and whether front levels are sent; a lockState without a
            // case sends nothing. Raw 2 through mapper A shows as 4, and raw 2 through mapper C as
            // 2.
            case 65:
                if (CanBusState.isEnabled() || CanBusState.lockState == 25) {
                    switch (CanBusState.lockState) {
                        case 0:
                        case 8:
                        case 10:
                        case 13:
                        case 14:
                        case 25:
                        case 29:
                        case 30:
                        case 31:
                            HandlerMain.radarRl(toDisplayLevelA(data[offset + 2] & 255));
                            HandlerMain.radarRml(toDisplayLevelA(data[offset + 3] & 255));
                            HandlerMain.radarRmr(toDisplayLevelA(data[offset + 4] & 255));
                            HandlerMain.radarRr(toDisplayLevelA(data[offset + 5] & 255));
                            HandlerMain.radarFl(toDisplayLevelA(data[offset + 6] & 255));
                            HandlerMain.radarFml(toDisplayLevelA(data[offset + 7] & 255));
                            HandlerMain.radarFmr(toDisplayLevelA(data[offset + 8] & 255));
                            HandlerMain.radarFr(toDisplayLevelA(data[offset + 9] & 255));
                            return;
                        case 12:
                        case 17:
                            HandlerMain.radarRl(toDisplayLevelB(data[offset + 2] & 255));
                            HandlerMain.radarRml(toDisplayLevelB(data[offset + 3] & 255));
                            HandlerMain.radarRmr(toDisplayLevelB(data[offset + 4] & 255));
                            HandlerMain.radarRr(toDisplayLevelB(data[offset + 5] & 255));
                            return;
                        case 15:
                        case 28:
                        case 32:
                        case 38:
                            HandlerMain.radarRl(toDisplayLevelA(data[offset + 2] & 255));
                            HandlerMain.radarRml(toDisplayLevelA(data[offset + 3] & 255));
                            HandlerMain.radarRmr(toDisplayLevelA(data[offset + 4] & 255));
                            HandlerMain.radarRr(toDisplayLevelA(data[offset + 5] & 255));
                            HandlerMain.radarFl(toDisplayLevelA(data[offset + 6] & 255));
                            HandlerMain.radarFml(toDisplayLevelA(data[offset + 7] & 255));
                            HandlerMain.radarFmr(toDisplayLevelA(data[offset + 8] & 255));
                            HandlerMain.radarFr(toDisplayLevelA(data[offset + 9] & 255));
                            return;
                        case 16:
                        case 27:
                            HandlerMain.radarRl(toDisplayLevelA(data[offset + 2] & 255));
                            HandlerMain.radarRml(toDisplayLevelA(data[offset + 3] & 255));
                            HandlerMain.radarRmr(toDisplayLevelA(data[offset + 4] & 255));
                            HandlerMain.radarRr(toDisplayLevelA(data[offset + 5] & 255));
                            return;
                        case 18: {
                            HandlerMain.radarRl(toDisplayLevelC(data[offset + 2] & 255));
                            HandlerMain.radarRml(toDisplayLevelC(data[offset + 3] & 255));
                            HandlerMain.radarRmr(toDisplayLevelC(data[offset + 4] & 255));
                            HandlerMain.radarRr(toDisplayLevelC(data[offset + 5] & 255));
                            // Byte 6 feeds both front-left sensors and byte 9 both front-right
                            // ones, so c_st_a equals c_st_g and c_de_a equals c_de_g. Bytes 7 and
                            // 8 are not read for this lockState.
                            int frontPos = offset + 6;
                            int c_st_a = data[frontPos] & 255;
                            int c_st_g = data[frontPos] & 255;
                            int rearPos = offset + 9;
                            int c_de_a = data[rearPos] & 255;
                            int c_de_g = data[rearPos] & 255;
                            // The setting change and the pending task are triggered only when a
                            // stored code changes. Repeated identical frames do not reschedule it.
                            // It is also skipped while sHostBackcar is 1, although the stored
                            // codes are still updated.
                            if (CanbusState.RadarFl != c_st_a || CanbusState.RadarFml != c_st_g || CanbusState.RadarFmr != c_de_a || CanbusState.RadarFr != c_de_g) {
                                CanbusState.RadarFl = c_st_a;
                                CanbusState.RadarFml = c_st_g;
                                CanbusState.RadarFmr = c_de_a;
                                CanbusState.RadarFr = c_de_g;
                                if (DataMain.sHostBackcar == 0) {
                                    HandlerMain.radar(1);
                                    CanbusState.radarnum = 4;
                                    BusSender.schedule(CanbusState.countdownTask);
                                }
                            }
                            HandlerMain.radarFl(toDisplayLevelC(data[frontPos] & 255));
                            HandlerMain.radarFml(toDisplayLevelC(data[frontPos] & 255));
                            HandlerMain.radarFmr(toDisplayLevelC(data[rearPos] & 255));
                            HandlerMain.radarFr(toDisplayLevelC(data[rearPos] & 255));
                            return;
                        }
                        // Same rear and front layout as lockState 18, with mapper C, but without
                        // the change check or the radar popup.
                        case 24: {
                            HandlerMain.radarRl(toDisplayLevelC(data[offset + 2] & 255));
                            HandlerMain.radarRml(toDisplayLevelC(data[offset + 3] & 255));
                            HandlerMain.radarRmr(toDisplayLevelC(data[offset + 4] & 255));
                            HandlerMain.radarRr(toDisplayLevelC(data[offset + 5] & 255));
                            int frontPos = offset + 6;
                            HandlerMain.radarFl(toDisplayLevelC(data[frontPos] & 255));
                            HandlerMain.radarFml(toDisplayLevelC(data[frontPos] & 255));
                            int rearPos = offset + 9;
                            HandlerMain.radarFmr(toDisplayLevelC(data[rearPos] & 255));
                            HandlerMain.radarFr(toDisplayLevelC(data[rearPos] & 255));
                            return;
                        }
                        default:
                            return;
                    }
                }
                return;
            // Forwards raw signed bytes 2, 3, 5, 7 and 9 to params 119, 107, 110, 113 and 116.
            // Frame 57 writes the same params, so the later of the two frames wins.
            case 73:
                CanbusFactory.sendParam(119, data[offset + 2]);
                CanbusFactory.sendParam(107, data[offset + 3]);
                CanbusFactory.sendParam(110, data[offset + 5]);
                CanbusFactory.sendParam(113, data[offset + 7]);
                CanbusFactory.sendParam(116, data[offset + 9]);
                return;
            // Each output puts one bit from bytes 2–5 at bit 8 and a field from bytes 7–10 in the
            // low bits, in the same pattern as frame -121, so the frame must reach offset+10. Some
            // params are sent as one-element arrays and others as plain ints.
            case 97: {
                int dist = (((data[offset + 2] >> 7) & 1) << 8) | ((data[offset + 7] >> 6) & 3);
                CanbusFactory.sendParam(149, new int[]{dist});
                int dist2 = (((data[offset + 2] >> 6) & 1) << 8) | ((data[offset + 7] >> 5) & 1);
                CanbusFactory.sendParam(150, dist2);
                int dist3 = (((data[offset + 2] >> 5) & 1) << 8) | ((data[offset + 7] >> 3) & 3);
                CanbusFactory.sendParam(151, dist3);
                int dist4 = (((data[offset + 2] >> 4) & 1) << 8) | ((data[offset + 7] >> 2) & 1);
                CanbusFactory.sendParam(152, dist4);
                int dist5 = (((data[offset + 2] >> 3) & 1) << 8) | ((data[offset + 7] >> 1) & 1);
                CanbusFactory.sendParam(153, dist5);
                int dist6 = (((data[offset + 3] >> 7) & 1) << 8) | ((data[offset + 8] >> 7) & 1);
                CanbusFactory.sendParam(154, new int[]{dist6});
                int dist7 = (((data[offset + 3] >> 6) & 1) << 8) | ((data[offset + 8] >> 6) & 1);
                CanbusFactory.sendParam(155, dist7);
                int dist8 = (((data[offset + 3] >> 5) & 1) << 8) | ((data[offset + 8] >> 5) & 1);
                CanbusFactory.sendParam(156, dist8);
                int dist9 = (((data[offset + 3] >> 4) & 1) << 8) | ((data[offset + 8] >> 4) & 1);
                CanbusFactory.sendParam(157, dist9);
                int dist10 = (((data[offset + 4] >> 7) & 1) << 8) | ((data[offset + 9] >> 7) & 1);
                CanbusFactory.sendParam(158, new int[]{dist10});
                int dist11 = (((data[offset + 4] >> 6) & 1) << 8) | ((data[offset + 9] >> 6) & 1);
                CanbusFactory.sendParam(159, dist11);
                int dist12 = (((data[offset + 4] >> 5) & 1) << 8) | ((data[offset + 9] >> 5) & 1);
                CanbusFactory.sendParam(160, dist12);
                int dist13 = (((data[offset + 4] >> 4) & 1) << 8) | ((data[offset + 9] >> 4) & 1);
                CanbusFactory.sendParam(161, dist13);
                int dist14 = (((data[offset + 4] >> 4) & 1) << 8) | ((data[offset + 9] >> 4) & 1);
                CanbusFactory.sendParam(161, dist14);
                int rrTime = (((data[offset + 5] >> 7) & 1) << 8) | ((data[offset + 10] >> 7) & 1);
                CanbusFactory.sendParam(162, new int[]{rrTime});
                int rrTime2 = (((data[offset + 5] >> 6) & 1) << 8) | ((data[offset + 10] >> 6) & 1);
                CanbusFactory.sendParam(163, rrTime2);
                int rlTime = (((data[offset + 5] >> 5) & 1) << 8) | ((data[offset + 10] >> 5) & 1);
                CanbusFactory.sendParam(164, new int[]{rlTime});
                return;
            }
            // A zero byte 4 is not forwarded, so param 145 keeps its last non-zero value.
            case 114:
                if ((data[offset + 4] & 255) != 0) {
                    CanbusFactory.sendParam(145, data[offset + 4] & 255);
                    return;
                }
                return;
            // Byte 2 is looked up in codeMapping with bit 7 set: raw 1 becomes 129 and finds row
            // {129, 7}. Raw 0 becomes 128, which no row holds, and acts as the release that sends
            // the key remembered in idleIndexAlt.
            case 116:
                if (CanBusState.isEnabled()) {
                    this.currentCodeThird = data[offset + 2] & 255 | 128;
                    int codeIdx2 = 0;
                    while (codeIdx2 < this.codeMapping.length) {
                        if (this.currentCodeThird != this.codeMapping[codeIdx2][0]) {
                            codeIdx2++;
                            continue;
                        }
                        if (this.currentCodeThird != 0) {
                            this.idleIndexAlt = codeIdx2;
                        }
                        break;
                    }
                    // Any raw code other than 0 counts as a press. A code with no row, such as raw
                    // 5 giving 133, sends nothing and leaves idleIndexAlt unchanged.
                    if (this.currentCodeThird != 128) {
                        if (codeIdx2 < this.codeMapping.length) {
                            BusSender.sendKey(this.codeMapping[codeIdx2][1], 0);
                        }
                    } else {
                        if (this.idleIndexAlt < this.codeMapping.length && this.idleIndexAlt != 255) {
                            BusSender.sendKey(this.codeMapping[this.idleIndexAlt][1], 1);
                        }
                        this.idleIndexAlt = 255;
                    }
                    // Turns a change in the absolute knob byte into one relative step per frame,
                    // however far it moved. A jump from 0 to 255 counts as a wrap and steps up.
                    // Any move to 0 steps down. Otherwise a rise steps down and a fall steps up,
                    // so going from 3 to 5 calls mcuKeyRollRight once.
                    if ((data[offset + 3] & 255) != this.lastLevelCode) {
                        if (this.lastLevelCode == 0 && (data[offset + 3] & 255) == 255) {
                            HandlerMain.mcuKeyRollLeft();
                        } else if ((data[offset + 3] & 255) == 0) {
                            HandlerMain.mcuKeyRollRight();
                        } else if ((data[offset + 3] & 255) > this.lastLevelCode) {
                            HandlerMain.mcuKeyRollRight();
                        } else {
                            HandlerMain.mcuKeyRollLeft();
                        }
                    }
                    this.lastLevelCode = data[offset + 3] & 255;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Detaches every listener and removes every queue entry that onInit may have added, all
     * without checking lockState.
     */
    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(this.clockTask);
        EventMain.NE_ACC_ON.removeNotify(this.resetTask);
        EventSound.NE_VOL_SRC.removeNotify(this.fuelTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.statusTask);
        EventRadio.NE_RADIO_BAND.removeNotify(this.statusTask);
        EventMain.NE_APP_ID.removeNotify(this.statusTask);
        EventMain.NE_ID3_TITLE.removeNotify(this.speedTextTask);
        EventMain.NE_ID3_ARTIST.removeNotify(this.timeTextTask);
        CanbusFactory.removeFromQueueJ(this.gpsTimeTask);
    }

    /**
     * Builds 15 payload values preset to 32, the ASCII space, with digits written as ASCII by
     * adding 48. Values 0 and 1 are fixed and value 2 holds the source code. Values 3–12 carry
     * details only while sMcuOn is 1; otherwise they stay spaces.
     */
    public void sendStatusFrame() {
        byte leadingDigit;
        int[] payload = new int[15];
        for (int i = 0; i < 15; i++) {
            payload[i] = 32;
        }
        payload[0] = 13;
        payload[1] = 145;
        // lockState 20 uses its own table of source codes; all other lockStates use
        // codeForCurrentSource.
        if (CanBusState.lockState == 20) {
            payload[2] = codeForSource20();
        } else {
            payload[2] = codeForCurrentSource();
        }
        if (DataMain.sMcuOn == 1) {
            switch (DataMain.sAppId) {
                case 1:
                    payload[3] = 48;
                    // The channel shows as a single digit from 1 to 6 by taking it modulo 6 and
                    // adding one, so channel 7 shows as '2' and channel 0 as '1'.
                    payload[4] = ((DataRadio.sChannel & 255) % 6) + 1 + 48;
                    // Bands 65536–65538 take the else branch: five places with a decimal point, so
                    // 10170 shows as '101.7' and 9870 as ' 98.7', with a space in place of the
                    // zero. Every other band shows four digits, so 1602 shows as '1602' and 531 as
                    // '0531'.
                    if (DataRadio.sBand - 65536 != 0 && 1 != DataRadio.sBand - 65536 && 2 != DataRadio.sBand - 65536) {
                        if (DataRadio.sFreq % 10000 / 1000 == 1) {
                            payload[6] = (DataRadio.sFreq % 10000) / 1000 + 48;
                            payload[7] = (DataRadio.sFreq % 1000) / 100 + 48;
                            payload[8] = (DataRadio.sFreq % 100) / 10 + 48;
                            payload[9] = (DataRadio.sFreq % 10) + 48;
                        } else {
                            payload[6] = 48;
                            payload[7] = (DataRadio.sFreq % 1000) / 100 + 48;
                            payload[8] = (DataRadio.sFreq % 100) / 10 + 48;
                            payload[9] = (DataRadio.sFreq % 10) + 48;
                        }
                    } else {
                        if (DataRadio.sFreq / 10000 == 0) {
                            leadingDigit = (byte) ((DataRadio.sFreq / 10000) + 32);
                        } else {
                            leadingDigit = (byte) ((DataRadio.sFreq / 10000) + 48);
                        }
                        payload[6] = leadingDigit;
                        payload[7] = (DataRadio.sFreq % 10000) / 1000 + 48;
                        payload[8] = (DataRadio.sFreq % 1000) / 100 + 48;
                        payload[9] = 46;
                        payload[10] = (DataRadio.sFreq % 100) / 10 + 48;
                    }
                    break;
                case 4:
                    // Tracks above 999 show as '999'. Time is mm:ss built from seconds, so 125
                    // seconds gives '02:05'.
                    if (DataDvd.sPlayTrack <= 999) {
                        payload[4] = (byte) ((DataDvd.sPlayTrack / 100) + 48);
                        payload[5] = (byte) (((DataDvd.sPlayTrack % 100) / 10) + 48);
                        payload[6] = (byte) ((DataDvd.sPlayTrack % 10) + 48);
                    } else {
                        payload[4] = 57;
                        payload[5] = 57;
                        payload[6] = 57;
                    }
                    payload[7] = 32;
                    payload[8] = (byte) (((DataDvd.sPlayTime / 60) / 10) + 48);
                    payload[9] = (byte) (((DataDvd.sPlayTime / 60) % 10) + 48);
                    payload[10] = 58;
                    payload[11] = (byte) (((DataDvd.sPlayTime % 60) / 10) + 48);
                    payload[12] = (byte) (((DataDvd.sPlayTime % 60) % 10) + 48);
                    break;
                case 8:
                    // Same track and time layout as the disc case, read from DataMain's track and
                    // play time.
                    if (DataMain.sTrack <= 999) {
                        payload[4] = (byte) ((DataMain.sTrack / 100) + 48);
                        payload[5] = (byte) (((DataMain.sTrack % 100) / 10) + 48);
                        payload[6] = (byte) ((DataMain.sTrack % 10) + 48);
                    } else {
                        payload[4] = 57;
                        payload[5] = 57;
                        payload[6] = 57;
                    }
                    payload[7] = 32;
                    payload[8] = (byte) (((DataMain.sPlayTime / 60) / 10) + 48);
                    payload[9] = (byte) (((DataMain.sPlayTime / 60) % 10) + 48);
                    payload[10] = 58;
                    payload[11] = (byte) (((DataMain.sPlayTime % 60) / 10) + 48);
                    payload[12] = (byte) (((DataMain.sPlayTime % 60) % 10) + 48);
                    break;
                default:
                    break;
            }
        }
        // The byte cast keeps the low 8 bits as a signed value, so header value 145 goes out as
        // -111 and a source code of 133 as -123. Value 0 of buf is the leading 227 used by every
        // write in this class.
        int[] buf = new int[16];
        buf[0] = 227;
        for (int i2 = 0; i2 < 15; i2++) {
            buf[i2 + 1] = (byte) payload[i2];
        }
        ToolkitDev.writeMcu(buf);
    }

    /**
     * sHostBackcar 1 returns 16 whatever the source. Otherwise mcuOn 0 returns 0. A tuner band
     * outside the listed ones leaves the code at 0.
     */
    public static int codeForSource20() {
        // Band values map 65536 to 1, 65537 to 2, 65538 to 3, 0 to 4 and 1 to 5. A disc of device
        // type 1 gives 7 and types 2 or 3 give 13. App ids 2 and 3 share 10, and 8 and 10 share
        // 13.
        int id = DataMain.sAppId;
        int code = 0;
        switch (id) {
            case 0:
                code = 9;
                break;
            case 1:
                if (DataRadio.sBand - 65536 == 0) {
                    code = 1;
                    break;
                } else if (1 == DataRadio.sBand - 65536) {
                    code = 2;
                    break;
                } else if (2 == DataRadio.sBand - 65536) {
                    code = 3;
                    break;
                } else if (DataRadio.sBand - 0 == 0) {
                    code = 4;
                    break;
                } else if (1 == DataRadio.sBand - 0) {
                    code = 5;
                    break;
                }
                break;
            case 2:
            case 3:
                code = 10;
                break;
            case 4:
                if (DataDvd.sDeviceType == 1) {
                    code = 7;
                    break;
                } else if (DataDvd.sDeviceType == 2 || DataDvd.sDeviceType == 3) {
                    code = 13;
                    break;
                }
                break;
            case 5:
                code = 12;
                break;
            case 6:
                code = 8;
                break;
            case 7:
                code = 11;
                break;
            case 8:
            case 10:
                code = 13;
                break;
            default:
                code = 0;
                break;
        }
        if (DataMain.sHostBackcar == 1) {
            return 16;
        }
        return DataMain.sMcuOn == 0 ? 0 : code;
    }

    /**
     * Same structure as codeForSource20 with a different table. App ids 0, 2, 5 and 6 share 12,
     * app id 3 gives 133, disc device type 2 gives 25 while types 1 and 3 give 13, and unlisted
     * ids such as 9 stay 0. The 0 | n forms equal n. sHostBackcar 1 still returns 16 first, and
     * sMcuOn 0 returns 0.
     */
    public static int codeForCurrentSource() {
        int id = DataMain.sAppId;
        int code = 0;
        switch (id) {
            case 0:
            case 2:
            case 5:
            case 6:
                code = 12;
                break;
            case 1:
                if (DataRadio.sBand - 65536 == 0) {
                    code = 0 | 1;
                    break;
                } else if (1 == DataRadio.sBand - 65536) {
                    code = 0 | 2;
                    break;
                } else if (2 == DataRadio.sBand - 65536) {
                    code = 3;
                    break;
                } else if (DataRadio.sBand - 0 == 0) {
                    code = 0 | 4;
                    break;
                } else if (1 == DataRadio.sBand - 0) {
                    code = 0 | 5;
                    break;
                }
                break;
            case 3:
                code = 0 | 133;
                break;
            case 4:
                if (DataDvd.sDeviceType == 1) {
                    code = 0 | 13;
                    break;
                } else if (DataDvd.sDeviceType == 2) {
                    code = 25;
                    break;
                } else if (DataDvd.sDeviceType == 3) {
                    code = 0 | 13;
                    break;
                }
                break;
            case 7:
                code = 22;
                break;
            case 8:
            case 10:
                code = 0 | 13;
                break;
        }
        if (DataMain.sHostBackcar == 1) {
            return 16;
        }
        return DataMain.sMcuOn == 0 ? 0 : code;
    }

    /**
     * Types 1003, 1005 and 1029 are handled first and types 0–4 in the nested switch. Any other
     * type sends nothing.
     */
    @Override
    public void cmd(int type, int[] data, float[] fdata, String[] cdata) {
        switch (type) {
            case 1003: {
                // lockStates 6 and 30 ignore data; 30 sends 3 when sHostBackcar is 1 and 1
                // otherwise. Every other lockState reads data[0] and sends 3 for 1 and 1 for
                // anything else.
                int pm = CanBusState.lockState;
                if (pm == 6) {
                    ToolkitDev.writeMcu(227, 3, -3, 2, 3, 1);
                    return;
                } else if (pm == 30) {
                    if (DataMain.sHostBackcar == 1) {
                        ToolkitDev.writeMcu(227, 2, -3, 4, 3);
                    } else {
                        ToolkitDev.writeMcu(227, 2, -3, 4, 1);
                    }
                    return;
                } else if (data[0] == 1) {
                    ToolkitDev.writeMcu(227, 2, -3, 1, 3);
                    return;
                } else {
                    ToolkitDev.writeMcu(227, 2, -3, 1, 1);
                    return;
                }
            }
            case 1005: {
                int pm = CanBusState.lockState;
                if (pm == 6) {
                    ToolkitDev.writeMcu(227, 3, -3, 2, 3, data[0]);
                    return;
                } else if (pm == 15 || pm == 28) {
                    ToolkitDev.writeMcu(227, 2, -3, 4, data[0]);
                    return;
                } else {
                    ToolkitDev.writeMcu(227, 2, -3, 1, 2);
                    return;
                }
            }
            case 1029:
                if (hasLength(data, 3)) {
                    // Scales a screen point to a fixed 1024 by 600 grid, so x 640 on a 1280-wide
                    // screen becomes 512. Each coordinate goes out as its high byte and then its
                    // low byte.
                    int xStart = (data[1] * 1024) / ObjApp.getWidth();
                    int yStart = (data[2] * 600) / ObjApp.getHeight();
                    ToolkitDev.writeMcu(227, 6, 44, 1, (xStart >> 8) & 255, xStart & 255, (yStart >> 8) & 255, yStart & 255, 0);
                    return;
                }
                return;
            default:
                switch (type) {
                    case 0:
                        // Types 0 and 1 need at least two values and pass them unchanged after
                        // group values 61 and 62.
                        if (CanbusFactory.hasMinLength(data, 2)) {
                            ToolkitDev.writeMcu(227, 2, 61, data[0], data[1]);
                            return;
                        }
                        return;
                    case 1:
                        if (CanbusFactory.hasMinLength(data, 2)) {
                            ToolkitDev.writeMcu(227, 2, 62, data[0], data[1]);
                            return;
                        }
                        return;
                    case 2:
                        if (data == null || data.length < 2) {
                            return;
                        }
                        // The pair 170, 254 becomes a fixed command. Any other pair goes out under
                        // group -116, the same group fuelTask uses for volume.
                        if (data[0] == 170 && data[1] == 254) {
                            ToolkitDev.writeMcu(227, 2, -3, 4, 8);
                            return;
                        } else {
                            ToolkitDev.writeMcu(227, 2, -116, data[0], data[1]);
                            return;
                        }
                    case 3:
                        if (data == null || data.length < 2) {
                            return;
                        }
                        ToolkitDev.writeMcu(227, 4, 111, data[0], data[1], 0, 0);
                        return;
                    case 4:
                        if (data == null || data.length < 2) {
                            return;
                        }
                        ToolkitDev.writeMcu(227, 2, -102, data[0], data[1]);
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * Fills a 35-int buffer with 227, 32, the topic, then up to 32 payload values. Unused payload
     * stays 0, so shorter text is zero-padded, and null text is sent as an empty string.
     */
    public final void sendText(byte topic, String text) {
        String safeText;
        // lockStates 29 and 30 send up to 16 characters in the two-byte form, so 'A' becomes 0,
        // 65. Characters beyond the sixteenth are dropped.
        if (CanBusState.lockState == 29 || CanBusState.lockState == 30) {
            if (text == null) {
                safeText = "";
            } else {
                safeText = text;
            }
            int[] sendBuf = new int[35];
            sendBuf[0] = 227;
            sendBuf[1] = 32;
            sendBuf[2] = topic;
            int payloadLen = safeText.length() > 16 ? 16 : safeText.length();
            // two bytes per character, high byte first
            for (int i = 0; i < payloadLen; i++) {
                int cp = safeText.codePointAt(i);
                sendBuf[(i * 2) + 3] = (cp >> 8) & 255;
                sendBuf[(i * 2) + 4] = cp & 255;
            }
            ToolkitDev.writeMcu(sendBuf);
            return;
        }
        String safeText2 = text == null ? "" : text;
        int[] sendBuf2 = new int[35];
        // getBytes uses the platform default charset and returns signed bytes, so any byte above
        // 127 is stored negative. Text longer than 32 bytes is cut at 32, even in the middle of a
        // multibyte character.
        byte[] textBytes = safeText2.getBytes();
        sendBuf2[0] = 227;
        sendBuf2[1] = 32;
        sendBuf2[2] = topic;
        int payloadLen2 = textBytes.length <= 32 ? textBytes.length : 32;
        for (int i2 = 0; i2 < payloadLen2; i2++) {
            sendBuf2[i2 + 3] = textBytes[i2];
        }
        ToolkitDev.writeMcu(sendBuf2);
    }

    /**
     * Sends command group 36 with the given item and a fixed last value of 53. tickTask calls it
     * with item numbers chosen by lockState.
     */
    public final void sendMenuItem(int menuId) {
        ToolkitDev.writeMcu(227, 2, 36, menuId, 53);
    }
}
