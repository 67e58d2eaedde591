/*
 * Translates between one car's CAN protocol and the host in both directions. parseFrame switches
 * on the byte after start, turns bit fields into numbered host parameters, maps panel and steering
 * key codes into key events through tables chosen by car type or stored mode, and passes radar
 * bytes to the main handler. cmd, the setters and the packet builders go the other way, writing
 * MCU frames that begin with 227, a length byte and a command byte. Static fields mirror two
 * settings pages so one changed field can be resent as a whole frame, and mSph keeps values that
 * onTickRunnable replays after accessory on.
 */
package module.canbus;

import app.canbus2.CanbusState;
import app.canbus.*;

import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import module.main.ModuleMain;
import module.main.DataMain;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import module.dvd.DataDvd;
import module.bt.DataBt;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.canbus.analysis.TypeWC2_Data;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.EventRadio;
import module.radio.DataRadio;
import module.sound.EventSound;
import module.sound.DataSound;

/**
 * This class handles one CAN panel protocol. parseFrame decodes incoming frames into host
 * parameters, keys and radar state. sendValues and the send helpers encode settings into MCU
 * frames that start with 227.
 */
public class CAR_0252_WC2_PSAALL extends BaseModule {
    /**
     * These statics hold the latest decoded state and are shared by every instance. The flags and
     * values are overwritten both by incoming frames and by settings, and sendFlagsPacket and
     * sendLightFlags echo them back.
     */
    public static int flagOne;
    public static int flagTwo;
    public static int levelX;
    public static int flagThree;
    public static int valueZ;
    public static int flagFour;
    public static int valueB;
    public static int flagFive;
    public static int valueD;
    public static int flagSix;
    public static int valueF;
    public static int flagSeven;
    public static int valueH;
    public static int flagEight;
    public static int flagNine;
    public static int valueK;
    public static int flagTen;
    public static int valueM;
    public static int flagEleven;
    public static int valueO;
    public static int flagTwelve;
    public static int valueQ;
    public static int flagThirteen;
    public static int valueS;
    public static int flagFourteen;
    public static int valueU;
    /**
     * These four are written only by setV0Value, setTempUnit, setX0Value and setY0Value. Each
     * setter also reports its value and caches it, and only those same setters read the fields
     * back, in their cache comparison.
     */
    public static int vValue;
    public static int tempUnit;
    public static int xValue;
    public static int yValue;
    /**
     * Row of KeyCanKeyTable7 for the last steering key pressed in frame 17. The release branch
     * uses this row rather than the code in the release frame, and 255 means no row is held.
     */
    public int lastIndex = 255;
    /**
     * Raw steering key code from byte 4 of frame 17. It is set only while the host is enabled, and
     * it is compared against the table without adding 128.
     */
    public int lastCode;
    /**
     * Last panel code from frame 33 after 128 is ORed in, so it is in the range 128 to 255.
     */
    public int panelCode;
    /**
     * Nothing in this class raises this count, so at its starting 0 every onStateRunnable run
     * sends the display state straight away.
     */
    public int pendingTicks = 0;
    /**
     * 255 means no panel key is currently held.
     */
    public int panelIndex = 255;
    /**
     * Thirteen tables filled in the constructor, each row being a pair of incoming code and
     * outgoing key code. Frame 33 picks one by car type or mode, and frame 17 uses
     * KeyCanKeyTable7. A key code of -1 is passed to keyEvent like any other.
     */
    public int[][] KeyCanKeyTable;
    public int[][] KeyCanKeyTable2;
    public int[][] KeyCanKeyTable3;
    public int[][] KeyCanKeyTable4;
    public int[][] KeyCanKeyTable5;
    public int[][] KeyCanKeyTable6;
    public int[][] KeyCanKeyTable7;
    public int[][] KeyCanKeyTable8;
    public int[][] KeyCanKeyTable9;
    public int[][] KeyCanKeyTable10;
    public int[][] KeyCanKeyTable11;
    public int[][] KeyCanKeyTable12;
    public int[][] KeyCanKeyTable13;
    /**
     * This holds persisted ints keyed by small numbers. Key 1 is the mode, 2 the temperature unit,
     * 3 and 4 the x and y values, 5 to 12 the paired values, and 13 the v value.
     */
    public SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    public final int codeOne = 1;
    public final int codeTwo = 2;
    public final int codeThree = 3;
    public final int codeFour = 4;
    public final int codeFive = 5;
    public final int codeSix = 6;
    public final int codeSeven = 7;
    public final int codeEight = 8;
    public final int codeNine = 9;
    public final int codeTen = 10;
    public final int codeEleven = 11;
    public final int codeTwelve = 12;
    public final int codeThirteen = 13;
    /**
     * Chooses the frame 33 key table for car types outside the fixed groups. It is loaded from
     * cache key 1 in onInit's default branch and on each replay tick's default branch, and command
     * 27 sets it through setModeValue.
     */
    public int modeValue = 0;
    /**
     * Last absolute positions seen in frame 34: countI for knob 1 and countJ shared by knobs 2 to
     * 5. onWaitRunnable resets both to 0, so the first knob frame after accessory on is measured
     * from 0.
     */
    public int countI = 0;
    public int countJ = 0;
    /**
     * Starting both at 255 makes the first setBoolState call always report, whether it receives 0
     * or 1.
     */
    public int lightValue = 255;
    /**
     * Previous value given to setBoolState, compared against lightValue so that parameter 1015 is
     * only sent on a change.
     */
    public int lastLightValue = 255;
    /**
     * Added to the host queue in onInit only for car type 1114364. Each run sends the command 225
     * text frame that sendDateTime builds from the current source.
     */
    public Runnable onRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            CAR_0252_WC2_PSAALL.refreshPanel(CAR_0252_WC2_PSAALL.this);
        }
    };
    /**
     * Registered on EventMain.screenEvents only for car type 1114364. It sends
     * DataMain.displayText through sendText with command byte -28, so at most 15 characters go
     * out.
     */
    public Runnable onTimeRunnable = new Runnable() {
        @Override
        public void run() {
            CAR_0252_WC2_PSAALL.showText(CAR_0252_WC2_PSAALL.this, (byte) -28, DataMain.displayText);
        }
    };
    /**
     * Added to the host queue and to the radio band and frequency events for car type 1179900 and
     * for every type that reaches onInit's default branch. The two other branches never register
     * it.
     */
    public Runnable onStateRunnable = new Runnable() {
        @Override
        public void run() {
            // The display state is only sent once pendingTicks has drained to zero, so a non-zero
            // count suppresses that many queued runs.
            if (CAR_0252_WC2_PSAALL.this.pendingTicks > 0) {
                CAR_0252_WC2_PSAALL.this.pendingTicks--;
            }
            if (CAR_0252_WC2_PSAALL.this.pendingTicks == 0) {
                CAR_0252_WC2_PSAALL.sendDisplayState();
            }
        }
    };
    /**
     * Sends the volume frame from sendSettingsPacket. It is registered on the volume and mute
     * source events in the same two onInit branches as onStateRunnable.
     */
    public Runnable onSourceRunnable = new Runnable() {
        @Override
        public void run() {
            CAR_0252_WC2_PSAALL.sendSettingsPacket();
        }
    };
    /**
     * Queued for every car type in onInit. The frame is 227, 10, -53, six date and time bytes and
     * four zero pads, which makes the ten bytes declared after the command.
     */
    public Runnable onClockRunnable = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // Time.month is zero-based, hence the +1, and the year is sent as its offset from
            // 2000. The 24-hour flag comes from the platform setting at send time.
            ToolkitDev.writeMcu(
                    227, 10, -53,
                    (byte) (time.year - 2000),
                    (byte) (time.month + 1),
                    (byte) time.monthDay,
                    (byte) time.hour,
                    (byte) time.minute,
                    (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0),
                    0, 0, 0, 0
            );
        }
    };
    /**
     * Last mode byte seen in frame -109. It starts at 0, and launchPsaActivity is called only when
     * the byte differs from it.
     */
    public int lastMode = 0;
    /**
     * Remaining onTickRunnable runs in the current replay cycle. It is set to 5 both when a cycle
     * starts and when one ends.
     */
    public int countdown = 0;
    /**
     * Runs on every NE_ACC_ON notification for all car types. It puts onTickRunnable on the
     * HandlerAnalysis.add1STick tick, restarts the countdown and zeroes both knob counters.
     */
    public Runnable onWaitRunnable = new Runnable() {
        @Override
        public void run() {
            HandlerAnalysis.add1STick(CAR_0252_WC2_PSAALL.this.onTickRunnable);
            // Because onTickRunnable decrements before it tests, 5 gives four replays: the count
            // goes 4, 3, 2, 1 with a send each time, and the run that reaches 0 removes the task.
            CAR_0252_WC2_PSAALL.this.countdown = 5;
            CAR_0252_WC2_PSAALL.this.countI = 0;
            CAR_0252_WC2_PSAALL.this.countJ = 0;
        }
    };
    public Runnable onTickRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run uses up one count. While the count stays positive and activeFlag is 1, the
            // stored settings and the source-specific command are resent. Once it reaches zero,
            // the task removes itself and the count restarts at 5.
            if (--CAR_0252_WC2_PSAALL.this.countdown > 0) {
                // When DataMain.sAccOn is not 1, a run only uses up one count and sends nothing.
                if (DataMain.sAccOn == 1) {
                    // The cached values go back through their setters, so each is reported to
                    // clients again, and temperature unit, x and y are also rewritten to the MCU.
                    // Here keys 2, 3 and 4 default to 1 and key 13 defaults to 0.
                    CAR_0252_WC2_PSAALL.this.setTempUnit(CAR_0252_WC2_PSAALL.getPacketBuilder(CAR_0252_WC2_PSAALL.this).get(2, 1));
                    CAR_0252_WC2_PSAALL.this.setX0Value(CAR_0252_WC2_PSAALL.getPacketBuilder(CAR_0252_WC2_PSAALL.this).get(3, 1));
                    CAR_0252_WC2_PSAALL.this.setY0Value(CAR_0252_WC2_PSAALL.getPacketBuilder(CAR_0252_WC2_PSAALL.this).get(4, 1));
                    CAR_0252_WC2_PSAALL.this.setV0Value(CAR_0252_WC2_PSAALL.getPacketBuilder(CAR_0252_WC2_PSAALL.this).get(13, 0));
                    // Each listed car type gets a fixed item on command 36, regardless of the
                    // stored mode.
                    switch (CanBusState.lastSource) {
                        case 721148:
                        case 1704188:
                            ToolkitDev.writeMcu(227, 2, 36, 20, 0);
                            return;
                        case 786684:
                            ToolkitDev.writeMcu(227, 2, 36, 21, 0);
                            return;
                        case 852220:
                            ToolkitDev.writeMcu(227, 2, 36, 22, 0);
                            return;
                        case 917756:
                            ToolkitDev.writeMcu(227, 2, 36, 23, 0);
                            return;
                        case 983292:
                            ToolkitDev.writeMcu(227, 2, 36, 24, 0);
                            return;
                        case 1048828:
                            ToolkitDev.writeMcu(227, 2, 36, 25, 0);
                            return;
                        case 1114364:
                            ToolkitDev.writeMcu(227, 2, 36, 32, 0);
                            return;
                        case 1179900:
                            ToolkitDev.writeMcu(227, 2, 36, 33, 0);
                            return;
                        case 1245436:
                            ToolkitDev.writeMcu(227, 2, 36, 34, 0);
                            return;
                        case 1310972:
                            ToolkitDev.writeMcu(227, 2, 36, 36, 0);
                            return;
                        case 1376508:
                            ToolkitDev.writeMcu(227, 2, 36, 38, 0);
                            return;
                        case 1442044:
                            ToolkitDev.writeMcu(227, 2, 36, 37, 0);
                            return;
                        case 1507580:
                            ToolkitDev.writeMcu(227, 2, 36, 39, 0);
                            return;
                        case 1573116:
                            ToolkitDev.writeMcu(227, 2, 36, 40, 0);
                            return;
                        case 1638652:
                            ToolkitDev.writeMcu(227, 2, 36, 40, 0);
                            return;
                        case 1769724:
                            ToolkitDev.writeMcu(227, 2, 36, 41, 0);
                            return;
                        case 1835260:
                            ToolkitDev.writeMcu(227, 2, 36, 42, 0);
                            return;
                        case 1900796:
                        case 1966332:
                        case 2031868:
                        case 2097404:
                        case 2162940:
                        case 2228476:
                            ToolkitDev.writeMcu(227, 2, 36, 35, 0);
                            return;
                        case 2294012:
                            ToolkitDev.writeMcu(227, 2, 36, 11, 0);
                            return;
                        case 2359548:
                            ToolkitDev.writeMcu(227, 2, 36, 64, 0);
                            return;
                        case 2425084:
                            ToolkitDev.writeMcu(227, 2, 36, 6, 0);
                            return;
                        case 2490620:
                            ToolkitDev.writeMcu(227, 2, 36, 16, 0);
                            return;
                        case 2556156:
                            ToolkitDev.writeMcu(227, 2, 36, 7, 0);
                            return;
                        case 2621692:
                            ToolkitDev.writeMcu(227, 2, 36, 16, 0);
                            return;
                        case 2687228:
                            ToolkitDev.writeMcu(227, 2, 36, 64, 0);
                            return;
                        case 2752764:
                            ToolkitDev.writeMcu(227, 2, 36, 20, 0);
                            return;
                        case 2818300:
                            ToolkitDev.writeMcu(227, 2, 36, 8, 0);
                            return;
                        case 2883836:
                            ToolkitDev.writeMcu(227, 2, 36, 16, 0);
                            return;
                        case 2949372:
                            ToolkitDev.writeMcu(227, 2, 36, 9, 0);
                            return;
                        case 3014908:
                            ToolkitDev.writeMcu(227, 2, 36, 10, 0);
                            return;
                        case 3080444:
                            ToolkitDev.writeMcu(227, 2, 36, 20, 0);
                            return;
                        case 3145980:
                            ToolkitDev.writeMcu(227, 2, 36, 43, 0);
                            return;
                        case 3211516:
                            ToolkitDev.writeMcu(227, 2, 36, 44, 0);
                            return;
                        case 3277052:
                            ToolkitDev.writeMcu(227, 2, 36, 45, 0);
                            return;
                        case 3342588:
                            ToolkitDev.writeMcu(227, 2, 36, 46, 0);
                            return;
                        case 3408124:
                            ToolkitDev.writeMcu(227, 2, 36, 64, 0);
                            return;
                        case 3473660:
                            ToolkitDev.writeMcu(227, 2, 36, 40, 0);
                            return;
                        case 3539196:
                            ToolkitDev.writeMcu(227, 2, 36, 47, 0);
                            return;
                        case 3604732:
                            ToolkitDev.writeMcu(227, 2, 36, 48, 0);
                            return;
                        case 3670268:
                            ToolkitDev.writeMcu(227, 2, 36, 64, 0);
                            return;
                        case 3735804:
                            ToolkitDev.writeMcu(227, 2, 36, 49, 0);
                            return;
                        case 3801340:
                            ToolkitDev.writeMcu(227, 2, 36, 51, 0);
                            return;
                        case 3866876:
                            ToolkitDev.writeMcu(227, 2, 36, 52, 0);
                            return;
                        default:
                            // For other car types, the stored mode (cache key 1, default 0) is
                            // reloaded into modeValue. It is then sent on command 36 so the key
                            // table and the device agree.
                            CAR_0252_WC2_PSAALL.this.modeValue = CAR_0252_WC2_PSAALL.getPacketBuilder(CAR_0252_WC2_PSAALL.this).get(1, 0);
                            // sendCommandStatic forwards to sendRaw, so the frame is 227, 2, 36,
                            // the mode and 0.
                            CAR_0252_WC2_PSAALL.sendCommandStatic(CAR_0252_WC2_PSAALL.this, 36, CAR_0252_WC2_PSAALL.getPacketBuilder(CAR_0252_WC2_PSAALL.this).get(1, 0), 0);
                            return;
                    }
                }
                return;
            }
            // The run that takes countdown to 0 removes the task. Resetting to 5 readies the next
            // accessory-on cycle, which onWaitRunnable also sets to 5.
            HandlerAnalysis.remove1STick(CAR_0252_WC2_PSAALL.this.onTickRunnable);
            CAR_0252_WC2_PSAALL.this.countdown = 5;
        }
    };

    /**
     * Only builds the key tables. All registrations with the host and the event sources happen
     * later, in onInit.
     */
    public CAR_0252_WC2_PSAALL() {
        // Each row maps an incoming panel code (first column) to a key code for Dispatcher (second
        // column). The tables share the same set and order of first-column codes and differ only
        // in the key codes. Changing a row's order has no effect on lookups, because codes are
        // unique within a table.
        this.KeyCanKeyTable = new int[][]{{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 26}, {7, 5}, {8, 4}, {9, 3}, {10, 5}, {11, 2},
                {13, 34}, {14, 35}, {15, 29}, {16, 6}, {17, 3}, {18, 4}, {19, 1}, {20, -1}, {21, -1}, {22, -1}, {64, 13},
                {129, 25}, {134, 6}, {135, 21}, {136, -1}, {137, 12}, {138, 40}, {139, 41}, {140, 42}, {141, 43}, {142, 44},
                {143, 45}, {145, 11}, {150, -1}, {151, 32}, {152, 33}, {153, 3}, {154, 4}, {164, -1}, {165, -1}, {167, 63},
                {168, 62}, {169, -1}, {170, 29}, {171, -1}, {172, 2}, {173, 54}, {174, 1}, {175, 5}, {177, -1}, {178, -1},
                {179, -1}, {192, 63}};
        // In frame 33, KeyCanKeyTable2 to KeyCanKeyTable10 serve modes 20, 13, 21, 15, 24, 16, 9,
        // 10 and 3 in that order. Any other mode falls back to KeyCanKeyTable8.
        this.KeyCanKeyTable2 = new int[][]{{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 26}, {7, 5}, {8, 33}, {9, 32}, {10, 5}, {11, 2},
                {13, 3}, {14, 4}, {15, 29}, {16, 6}, {17, 4}, {18, 3}, {19, 1}, {20, -1}, {21, -1}, {22, -1}, {64, 13},
                {129, 25}, {134, 1}, {135, 4}, {136, -1}, {137, 12}, {138, 40}, {139, 41}, {140, 42}, {141, 43}, {142, 44},
                {143, 45}, {145, 11}, {150, -1}, {151, -1}, {152, -1}, {153, 71}, {154, 72}, {164, -1}, {165, -1},
                {167, 63}, {168, 62}, {169, -1}, {170, 25}, {171, -1}, {172, 2}, {173, 26}, {174, 21}, {175, 3}, {177, -1},
                {178, -1}, {179, -1}, {192, 13}};
        this.KeyCanKeyTable3 = new int[][]{{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 26}, {7, 5}, {8, 33}, {9, 32}, {10, 5}, {11, 2},
                {13, 3}, {14, 4}, {15, 29}, {16, 6}, {17, 4}, {18, 3}, {19, 1}, {20, -1}, {21, -1}, {22, -1}, {64, 13},
                {129, 25}, {134, 6}, {135, 5}, {136, -1}, {137, 12}, {138, 40}, {139, 41}, {140, 42}, {141, 43}, {142, 44},
                {143, 45}, {145, 11}, {150, -1}, {151, 32}, {152, 33}, {153, 3}, {154, 4}, {164, -1}, {165, -1}, {167, 63},
                {168, 62}, {169, -1}, {170, 29}, {171, -1}, {172, 2}, {173, 54}, {174, 1}, {175, 21}, {177, -1}, {178, -1},
                {179, -1}, {192, 63}};
        this.KeyCanKeyTable4 = new int[][]{{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 26}, {7, 5}, {8, 33}, {9, 32}, {10, 5}, {11, 2},
                {13, 3}, {14, 4}, {15, 29}, {16, 6}, {17, 4}, {18, 3}, {19, 1}, {20, -1}, {21, -1}, {22, -1}, {64, 13},
                {129, 25}, {134, -1}, {135, 25}, {136, -1}, {137, 12}, {138, 40}, {139, 41}, {140, 42}, {141, 43},
                {142, 44}, {143, 45}, {145, 11}, {150, -1}, {151, 4}, {152, 3}, {153, 67}, {154, 68}, {164, -1}, {165, -1},
                {167, 63}, {168, 62}, {169, -1}, {170, 2}, {171, -1}, {172, 12}, {173, 1}, {174, 21}, {175, -1}, {177, -1},
                {178, -1}, {179, -1}, {192, 18}};
        this.KeyCanKeyTable5 = new int[][]{{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 26}, {7, 5}, {8, 33}, {9, 32}, {10, 5}, {11, 2},
                {13, 3}, {14, 4}, {15, 29}, {16, 6}, {17, 4}, {18, 3}, {19, 1}, {20, -1}, {21, -1}, {22, -1}, {64, 13},
                {129, 25}, {134, 6}, {135, 5}, {136, -1}, {137, 39}, {138, 40}, {139, 41}, {140, 42}, {141, 43}, {142, 44},
                {143, 45}, {145, 11}, {150, -1}, {151, 32}, {152, 33}, {153, 3}, {154, 4}, {164, -1}, {165, -1}, {167, 63},
                {168, 62}, {169, -1}, {170, 29}, {171, -1}, {172, 2}, {173, 54}, {174, 1}, {175, 21}, {177, -1}, {178, -1},
                {179, -1}, {192, 63}};
        this.KeyCanKeyTable6 = new int[][]{{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 26}, {7, 5}, {8, 33}, {9, 32}, {10, 5}, {11, 2},
                {13, 3}, {14, 4}, {15, 29}, {16, 6}, {17, 4}, {18, 3}, {19, 1}, {20, -1}, {21, -1}, {22, -1}, {64, 13},
                {129, 25}, {134, 6}, {135, 54}, {136, -1}, {137, 55}, {138, 40}, {139, 41}, {140, 42}, {141, 43}, {142, 44},
                {143, 45}, {145, 11}, {150, -1}, {151, 32}, {152, 33}, {153, 3}, {154, 4}, {164, -1}, {165, -1}, {167, 63},
                {168, 62}, {169, -1}, {170, 29}, {171, -1}, {172, 2}, {173, 18}, {174, 1}, {175, 24}, {177, -1}, {178, -1},
                {179, -1}, {192, 63}};
        // Frame 17 also searches this table with raw steering codes, without adding 128, so there
        // its rows below 128 are the ones that match. For example raw code 1 maps to key 7 and raw
        // code 19 to key 18.
        this.KeyCanKeyTable7 = new int[][]{{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 26}, {7, 5}, {8, 4}, {9, 3}, {10, 5}, {11, 2},
                {13, 3}, {14, 4}, {15, 29}, {16, 6}, {17, 4}, {18, 3}, {19, 18}, {20, -1}, {21, -1}, {22, -1}, {64, 13},
                {129, 25}, {134, -1}, {135, -1}, {136, -1}, {137, -1}, {138, -1}, {139, -1}, {140, -1}, {141, -1},
                {142, -1}, {143, -1}, {145, 11}, {150, -1}, {151, -1}, {152, -1}, {153, 67}, {154, 68}, {164, -1},
                {165, -1}, {167, 63}, {168, 62}, {169, -1}, {170, -1}, {171, -1}, {172, -1}, {173, -1}, {174, -1},
                {175, -1}, {177, -1}, {178, -1}, {179, -1}, {192, 63}};
        this.KeyCanKeyTable8 = new int[][]{{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 26}, {7, 5}, {8, 33}, {9, 32}, {10, 5}, {11, 2},
                {13, 3}, {14, 4}, {15, 29}, {16, 6}, {17, 4}, {18, 3}, {19, 1}, {20, -1}, {21, -1}, {22, -1}, {64, 13},
                {129, 25}, {134, -1}, {135, 21}, {136, 2}, {137, 54}, {138, 40}, {139, 41}, {140, 42}, {141, 43}, {142, 44},
                {143, 45}, {145, 11}, {150, 5}, {151, 34}, {152, 35}, {153, 32}, {154, 33}, {164, 29}, {165, 6}, {167, 63},
                {168, 39}, {169, 1}, {170, -1}, {171, 18}, {172, -1}, {173, -1}, {174, 1}, {175, 24}, {177, 54}, {178, -1},
                {179, -1}, {192, 13}};
        this.KeyCanKeyTable9 = new int[][]{{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 26}, {7, 5}, {8, 33}, {9, 32}, {10, 5}, {11, 2},
                {13, 3}, {14, 4}, {15, 29}, {16, 6}, {17, 4}, {18, 3}, {19, 1}, {20, -1}, {21, -1}, {22, -1}, {64, 13},
                {129, 25}, {134, -1}, {135, 25}, {136, 2}, {137, 54}, {138, 40}, {139, 41}, {140, 42}, {141, 43}, {142, 44},
                {143, 45}, {145, 11}, {150, 21}, {151, 34}, {152, 35}, {153, 32}, {154, 33}, {164, 29}, {165, 6}, {167, 63},
                {168, 39}, {169, 1}, {170, 24}, {171, 18}, {172, -1}, {173, 26}, {174, 55}, {175, 5}, {177, 54}, {178, 25},
                {179, 1}, {192, 63}};
        this.KeyCanKeyTable10 = new int[][]{{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 26}, {7, 5}, {8, 33}, {9, 32}, {10, 5}, {11, 2},
                {13, 3}, {14, 4}, {15, 29}, {16, 6}, {17, 4}, {18, 3}, {19, 1}, {20, -1}, {21, -1}, {22, -1}, {64, 13},
                {129, 25}, {134, 6}, {135, 5}, {136, -1}, {137, 12}, {138, 40}, {139, 41}, {140, 42}, {141, 43}, {142, 44},
                {143, 45}, {145, 11}, {150, -1}, {151, 3}, {152, 4}, {153, 32}, {154, 33}, {164, -1}, {165, -1}, {167, 63},
                {168, 62}, {169, -1}, {170, 16}, {171, 18}, {172, 2}, {173, 54}, {174, 1}, {175, 21}, {177, -1}, {178, -1},
                {179, -1}, {192, 63}};
        // Frame 33 uses this table for car types 721148, 1704188, 1376508, 2752764 and 3080444.
        // For those types code 168 opens the air screen before its row is used.
        this.KeyCanKeyTable11 = new int[][]{{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 26}, {7, 5}, {8, 33}, {9, 32}, {10, 5}, {11, 2},
                {13, 3}, {14, 4}, {15, 29}, {16, 6}, {17, 4}, {18, 3}, {19, 1}, {20, -1}, {21, -1}, {22, -1}, {64, 13},
                {129, 25}, {134, -1}, {135, -1}, {136, -1}, {137, -1}, {138, -1}, {139, -1}, {140, -1}, {141, -1},
                {142, -1}, {143, -1}, {145, -1}, {150, -1}, {151, -1}, {152, -1}, {153, 67}, {154, 68}, {164, -1},
                {165, -1}, {167, 63}, {168, 62}, {169, 12}, {170, -1}, {171, 18}, {172, 5}, {173, 54}, {174, 55}, {175, -1},
                {177, -1}, {178, -1}, {179, 1}, {192, 63}};
        // Frame 33 uses this table for car types 1245436 and 1114364, which also take the code 168
        // air screen path.
        this.KeyCanKeyTable12 = new int[][]{{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 26}, {7, 5}, {8, 33}, {9, 32}, {10, 5}, {11, 2},
                {13, 3}, {14, 4}, {15, 29}, {16, 6}, {17, 4}, {18, 3}, {19, 1}, {20, -1}, {21, -1}, {22, -1}, {64, 13},
                {129, 0}, {134, -1}, {135, 25}, {136, -1}, {137, -1}, {138, -1}, {139, -1}, {140, -1}, {141, -1}, {142, -1},
                {143, -1}, {145, -1}, {150, -1}, {151, 34}, {152, 35}, {153, 32}, {154, 33}, {164, 29}, {165, 6}, {167, 63},
                {168, 62}, {169, 12}, {170, -1}, {171, 18}, {172, 5}, {173, 54}, {174, 55}, {175, -1}, {177, 54}, {178, -1},
                {179, 1}, {192, 63}};
        // Frame 33 uses this table only for car type 786684. That type does not set airKey, so its
        // code 168 goes out as key 25.
        this.KeyCanKeyTable13 = new int[][]{{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 26}, {7, 5}, {8, 4}, {9, 3}, {10, 5}, {11, 2},
                {13, 3}, {14, 4}, {15, 29}, {16, 6}, {17, 4}, {18, 3}, {19, 1}, {20, -1}, {21, -1}, {22, -1}, {64, 13},
                {129, 12}, {134, 58}, {135, 68}, {136, -1}, {137, 12}, {138, 40}, {139, 41}, {140, 42}, {141, 43},
                {142, 44}, {143, 45}, {145, -1}, {150, -1}, {151, 34}, {152, 35}, {153, 72}, {154, 71}, {164, -1},
                {165, -1}, {167, -1}, {168, 25}, {169, -1}, {170, -1}, {171, -1}, {172, 2}, {173, 13}, {174, 21}, {175, 67},
                {177, -1}, {178, -1}, {179, -1}, {192, -1}};
    }

    /**
     * The cache is only written when the value differs, so a repeated mode causes no store.
     */
    public void setModeValue(int value) {
        // The field is set without any condition, so the next frame 33 key lookup uses the new
        // mode whether or not the cache is written.
        this.modeValue = value;
        if (this.mSph.get(1, 0) != value) {
            this.mSph.putDelay(1, value);
        }
    }

    /**
     * Sets the module settings, then registers runnables and listeners by car type. onRelease
     * removes every registration this method can make, whichever branch ran.
     */
    @Override
    public void onInit() {
        // Starts the cache helper's tick. Its counterpart removeTick is called in onRelease.
        this.mSph.addTick();
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        // modeA to modeD start on and modeE to modeG start off. The orientation check and the
        // six-type branch below can turn some of them off.
        this.settings.modeA = 1;
        this.settings.modeB = 1;
        this.settings.modeC = 1;
        this.settings.modeD = 1;
        this.settings.modeE = 0;
        this.settings.modeF = 0;
        this.settings.modeG = 0;
        // Orientation 1 is portrait in the platform configuration, and portrait turns modeD off.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.modeD = 0;
        }
        // The clock frame is queued for every car type before the type-specific branches run.
        CanbusHost.addToQueue(this.onClockRunnable);
        // Two car types get their own runnables. The listed group gets no package names and three
        // modes off. Every other type restores the stored mode and reacts to volume and tuner
        // events.
        switch (CanBusState.lastSource) {
            // Neither this type nor 1179900 loads modeValue here. Type 1114364 uses a fixed key
            // table anyway, and for 1179900 only command 27 can change modeValue, because its
            // replay tick returns before the default branch.
            case 1114364:
                CanbusHost.addToQueue(this.onRefreshRunnable);
                EventMain.screenEvents.addNotify(this.onTimeRunnable, 1);
                break;
            case 1179900:
                CanbusHost.addToQueue(this.onStateRunnable);
                EventSound.NE_VOL_SRC.addNotify(this.onSourceRunnable, 1);
                EventSound.NE_MUTE_SRC.addNotify(this.onSourceRunnable, 1);
                EventRadio.NE_RADIO_BAND.addNotify(this.onStateRunnable, 1);
                EventRadio.NE_RADIO_FREQ.addNotify(this.onStateRunnable, 1);
                break;
            case 1638652:
            case 2359548:
            case 2687228:
            case 3408124:
            case 3670268:
            case 3866876:
                // This group ends with only modeA on among A to D. It registers no state, volume
                // or radio handlers. modeValue also stays 0 unless command 27 sets it, so frame 33
                // falls back to KeyCanKeyTable8.
                this.settings.packageNames = null;
                this.settings.modeB = 0;
                this.settings.modeC = 0;
                this.settings.modeD = 0;
                break;
            default:
                // Besides the replay tick's default branch, this is the only place modeValue is
                // read back from cache key 1.
                this.modeValue = this.mSph.get(1, 0);
                CanbusHost.addToQueue(this.onStateRunnable);
                EventSound.NE_VOL_SRC.addNotify(this.onSourceRunnable, 1);
                EventSound.NE_MUTE_SRC.addNotify(this.onSourceRunnable, 1);
                EventRadio.NE_RADIO_BAND.addNotify(this.onStateRunnable, 1);
                EventRadio.NE_RADIO_FREQ.addNotify(this.onStateRunnable, 1);
                break;
        }
        // Every car type gets the accessory-on handler that starts the replay cycle.
        EventMain.NE_ACC_ON.addNotify(this.onWaitRunnable, 1);
        // For this car type, the four paired values (default 1) are resent on start. Items 11 to
        // 14 match the case 104 mapping for cache keys 7 to 10.
        if (CanBusState.lastSource == 786684) {
            // When a key was never stored, get(7, 1) gives 1 while sendPairedValue compares
            // against get(7, 0). The first start therefore writes 1 into the cache as well as
            // sending it.
            sendPairedValue(this.mSph.get(7, 1), 7, 202, 11);
            sendPairedValue(this.mSph.get(8, 1), 8, 203, 12);
            sendPairedValue(this.mSph.get(9, 1), 9, 204, 13);
            sendPairedValue(this.mSph.get(10, 1), 10, 205, 14);
        }
    }

    @Override
    public void cmd(int key, int[] ints, float[] floats, String[] strs) {
        switch (key) {
            case 9:
                // Non-zero inputs are normalised to 1 by writing into the caller's array, so the
                // caller sees the change.
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    // Keys 9 to 20 write command 123 with items 1 to 13, skipping item 7. Keys 14,
                    // 16 and 17 pass the value as given instead of normalising it to 0 or 1.
                    sendRaw(123, 1, ints[0]);
                    return;
                }
                return;
            case 10:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendRaw(123, 2, ints[0]);
                    return;
                }
                return;
            case 11:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendRaw(123, 3, ints[0]);
                    return;
                }
                return;
            case 12:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendRaw(123, 4, ints[0]);
                    return;
                }
                return;
            case 13:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendRaw(123, 5, ints[0]);
                    return;
                }
                return;
            case 14:
                if (ints != null && ints.length > 0) {
                    sendRaw(123, 6, ints[0]);
                    return;
                }
                return;
            case 15:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendRaw(123, 8, ints[0]);
                    return;
                }
                return;
            case 16:
                if (ints != null && ints.length > 0) {
                    sendRaw(123, 9, ints[0]);
                    return;
                }
                return;
            case 17:
                if (ints != null && ints.length > 0) {
                    sendRaw(123, 10, ints[0]);
                    return;
                }
                return;
            case 18:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendRaw(123, 11, ints[0]);
                    return;
                }
                return;
            case 19:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendRaw(123, 12, ints[0]);
                    return;
                }
                return;
            case 20:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendRaw(123, 13, ints[0]);
                    return;
                }
                return;
            case 21:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    // Keys 21 to 25 write command 125 with items 1 to 5. Only key 23 skips
                    // normalisation.
                    sendRaw(125, 1, ints[0]);
                    return;
                }
                return;
            case 22:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendRaw(125, 2, ints[0]);
                    return;
                }
                return;
            case 23:
                if (ints != null && ints.length > 0) {
                    sendRaw(125, 3, ints[0]);
                    return;
                }
                return;
            case 24:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendRaw(125, 4, ints[0]);
                    return;
                }
                return;
            case 25:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendRaw(125, 5, ints[0]);
                    return;
                }
                return;
            case 26:
                if (ints != null && ints.length > 0) {
                    // This is the same frame as key 17: command 123, item 10, with the value
                    // unchanged.
                    sendRaw(123, 10, ints[0]);
                    return;
                }
                return;
            case 27:
                if (ints != null && ints.length > 0) {
                    setModeValue(ints[0]);
                    // The mode is stored before it is translated. Modes 20 to 27, except 22, go
                    // out as different item numbers, while every other mode is sent unchanged.
                    switch (ints[0]) {
                        // For example, mode 24 is cached as 24 but goes out as item 15. Mode 22
                        // reaches the default branch and goes out as 22.
                        case 20:
                            sendRaw(36, 12, 0);
                            return;
                        case 21:
                            sendRaw(36, 13, 0);
                            return;
                        case 23:
                            sendRaw(36, 22, 0);
                            return;
                        case 24:
                            sendRaw(36, 15, 0);
                            return;
                        case 25:
                            sendRaw(36, 23, 0);
                            return;
                        case 26:
                            sendRaw(36, 24, 0);
                            return;
                        case 27:
                            sendRaw(36, 25, 0);
                            return;
                        default:
                            sendRaw(36, ints[0], 0);
                            return;
                    }
                } else {
                    return;
                }
            case 45:
                if (ints != null && ints.length > 0) {
                    // Keys 45 and 46 write command 202, items 3 and 5, with the raw value. The
                    // byte cast in sendRaw sends command 202 as -54.
                    sendRaw(202, 3, ints[0]);
                    return;
                }
                return;
            case 46:
                if (ints != null && ints.length > 0) {
                    sendRaw(202, 5, ints[0]);
                    return;
                }
                return;
            case 51:
                if (ints != null && ints.length > 0) {
                    sendRaw(154, 1, ints[0]);
                    return;
                }
                return;
            case 52:
                if (ints != null && ints.length > 0) {
                    // The input value is not used; 255 is always sent.
                    sendRaw(140, 1, 255);
                    return;
                }
                return;
            case 60:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    // Keys 60 to 72 change one field of the first settings page and then resend
                    // the whole page. The other fields go out with their last values, whether
                    // those were decoded from frame -127 or set here.
                    flagOne = ints[0];
                    sendFlagsPacket();
                    return;
                }
                return;
            case 61:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    flagTwo = ints[0];
                    sendFlagsPacket();
                    return;
                }
                return;
            case 62:
                if (ints != null && ints.length > 0) {
                    // Level and value fields are not normalised, and sendFlagsPacket keeps only
                    // their low 8 bits, so 300 goes out as 44.
                    levelX = ints[0];
                    sendFlagsPacket();
                    return;
                }
                return;
            case 63:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    flagThree = ints[0];
                    sendFlagsPacket();
                    return;
                }
                return;
            case 64:
                if (ints != null && ints.length > 0) {
                    valueZ = ints[0];
                    sendFlagsPacket();
                    return;
                }
                return;
            case 65:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    flagFour = ints[0];
                    sendFlagsPacket();
                    return;
                }
                return;
            case 66:
                if (ints != null && ints.length > 0) {
                    valueB = ints[0];
                    sendFlagsPacket();
                    return;
                }
                return;
            case 67:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    flagFive = ints[0];
                    sendFlagsPacket();
                    return;
                }
                return;
            case 68:
                if (ints != null && ints.length > 0) {
                    valueD = ints[0];
                    sendFlagsPacket();
                    return;
                }
                return;
            case 69:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    flagSix = ints[0];
                    sendFlagsPacket();
                    return;
                }
                return;
            case 70:
                if (ints != null && ints.length > 0) {
                    valueF = ints[0];
                    sendFlagsPacket();
                    return;
                }
                return;
            case 71:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    flagSeven = ints[0];
                    sendFlagsPacket();
                    return;
                }
                return;
            case 72:
                if (ints != null && ints.length > 0) {
                    valueH = ints[0];
                    sendFlagsPacket();
                    return;
                }
                return;
            case 73:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    // Keys 73 to 85 do the same for the second page through sendLightFlags. Frame
                    // -126 refills that page from the car.
                    flagEight = ints[0];
                    sendLightFlags();
                    return;
                }
                return;
            case 74:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    flagNine = ints[0];
                    sendLightFlags();
                    return;
                }
                return;
            case 75:
                if (ints != null && ints.length > 0) {
                    valueK = ints[0];
                    sendLightFlags();
                    return;
                }
                return;
            case 76:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    flagTen = ints[0];
                    sendLightFlags();
                    return;
                }
                return;
            case 77:
                if (ints != null && ints.length > 0) {
                    valueM = ints[0];
                    sendLightFlags();
                    return;
                }
                return;
            case 78:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    flagEleven = ints[0];
                    sendLightFlags();
                    return;
                }
                return;
            case 79:
                if (ints != null && ints.length > 0) {
                    valueO = ints[0];
                    sendLightFlags();
                    return;
                }
                return;
            case 80:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    flagTwelve = ints[0];
                    sendLightFlags();
                    return;
                }
                return;
            case 81:
                if (ints != null && ints.length > 0) {
                    valueQ = ints[0];
                    sendLightFlags();
                    return;
                }
                return;
            case 82:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    flagThirteen = ints[0];
                    sendLightFlags();
                    return;
                }
                return;
            case 83:
                if (ints != null && ints.length > 0) {
                    valueS = ints[0];
                    sendLightFlags();
                    return;
                }
                return;
            case 84:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    flagFourteen = ints[0];
                    sendLightFlags();
                    return;
                }
                return;
            case 85:
                if (ints != null && ints.length > 0) {
                    valueU = ints[0];
                    sendLightFlags();
                    return;
                }
                return;
            case 89:
                if (ints != null && ints.length > 0) {
                    // setV0Value reports and caches the value but, unlike the x and y setters,
                    // writes nothing to the MCU.
                    setV0Value(ints[0]);
                    return;
                }
                return;
            case 90:
                if (ints != null && ints.length > 0) {
                    // The value is cut to a byte and appears twice in the command 27 frame.
                    sendSample(ints[0]);
                    return;
                }
                return;
            case 91:
                // Each of these cases sends a 1 then a 0 on both commands, a momentary pulse, so
                // nothing is left latched.
                sendRaw(42, 22, 1);
                sendRaw(42, 22, 0);
                sendRaw(33, 22, 1);
                sendRaw(33, 22, 0);
                return;
            case 92:
                sendRaw(42, 23, 1);
                sendRaw(42, 23, 0);
                sendRaw(33, 23, 1);
                sendRaw(33, 23, 0);
                return;
            case 93:
                sendRaw(42, 24, 1);
                sendRaw(42, 24, 0);
                sendRaw(33, 24, 1);
                sendRaw(33, 24, 0);
                return;
            case 94:
                sendRaw(42, 25, 1);
                sendRaw(42, 25, 0);
                sendRaw(33, 25, 1);
                sendRaw(33, 25, 0);
                return;
            case 95:
                sendRaw(42, 26, 1);
                sendRaw(42, 26, 0);
                sendRaw(33, 26, 1);
                sendRaw(33, 26, 0);
                return;
            case 96:
                // Keys 91 to 95 pulse items 22 to 26, and keys 96 to 99 continue at items 36 to
                // 39.
                sendRaw(42, 36, 1);
                sendRaw(42, 36, 0);
                sendRaw(33, 36, 1);
                sendRaw(33, 36, 0);
                return;
            case 97:
                sendRaw(42, 37, 1);
                sendRaw(42, 37, 0);
                sendRaw(33, 37, 1);
                sendRaw(33, 37, 0);
                return;
            case 98:
                sendRaw(42, 38, 1);
                sendRaw(42, 38, 0);
                sendRaw(33, 38, 1);
                sendRaw(33, 38, 0);
                return;
            case 99:
                sendRaw(42, 39, 1);
                sendRaw(42, 39, 0);
                sendRaw(33, 39, 1);
                sendRaw(33, 39, 0);
                return;
            case 101:
                // Items 17 and 18 go through their setters, so they are cached and reported. Any
                // other item is sent raw on command 125.
                if (ints != null && ints.length > 1) {
                    if (ints[0] == 17) {
                        setX0Value(ints[1]);
                        return;
                    } else if (ints[0] == 18) {
                        setY0Value(ints[1]);
                        return;
                    } else {
                        sendRaw(125, ints[0], ints[1]);
                        return;
                    }
                } else {
                    return;
                }
            case 102:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    // This writes the same MCU frame as key 11, command 123 item 3. Unlike key 11,
                    // it also reports parameter 195 and caches key 2.
                    setTempUnit(ints[0]);
                    return;
                }
                return;
            case 104:
                // The item in ints[0] selects the cache key and parameter: items 2 and 3 use keys
                // 5 and 6, and items 11 to 16 use keys 7 to 12. Other items are ignored. ints[1]
                // is the value.
                switch (ints[0]) {
                    case 2:
                        // Item numbers pass through unchanged as the frame item, and parameter ids
                        // run 200 to 207. For example, item 13 with value 2 writes 227, 2, -83,
                        // 13, 2, reports parameter 204 and caches key 9.
                        sendPairedValue(ints[1], 5, 200, ints[0]);
                        return;
                    case 3:
                        sendPairedValue(ints[1], 6, 201, ints[0]);
                        return;
                    case 11:
                        sendPairedValue(ints[1], 7, 202, ints[0]);
                        return;
                    case 12:
                        sendPairedValue(ints[1], 8, 203, ints[0]);
                        return;
                    case 13:
                        sendPairedValue(ints[1], 9, 204, ints[0]);
                        return;
                    case 14:
                        sendPairedValue(ints[1], 10, 205, ints[0]);
                        return;
                    case 15:
                        sendPairedValue(ints[1], 11, 206, ints[0]);
                        return;
                    case 16:
                        sendPairedValue(ints[1], 12, 207, ints[0]);
                        return;
                    default:
                        return;
                }
            case 105:
                // This reads ints[0] and ints[1] directly, so it needs at least two entries.
                ToolkitDev.writeMcu(227, 2, 123, (byte) ints[0], (byte) ints[1]);
                return;
            case 106:
                // Same two-entry requirement as key 105, but on command 59. Both cases send the
                // bytes as given, with no normalisation.
                ToolkitDev.writeMcu(227, 2, 59, (byte) ints[0], (byte) ints[1]);
                return;
            default:
                return;
        }
    }

    @Override
    public void parseFrame(byte[] data, int start, int length) {
        switch (data[start + 1]) {
            case -127: {
                // Masking to 0..255 lets the bit tests and the shifted parameters below see the
                // unsigned byte.
                int bits = data[start + 2] & 255;
                // Bits 7 to 1 map to the seven flags, and bit 0 is ignored. sendFlagsPacket packs
                // them back into the same positions.
                flagOne = (bits & 128) != 0 ? 1 : 0;
                flagTwo = (bits & 64) != 0 ? 1 : 0;
                flagThree = (bits & 32) != 0 ? 1 : 0;
                flagFour = (bits & 16) != 0 ? 1 : 0;
                flagFive = (bits & 8) != 0 ? 1 : 0;
                flagSix = (bits & 4) != 0 ? 1 : 0;
                flagSeven = (bits & 2) != 0 ? 1 : 0;
                // Parameters 138 to 144 get the same seven bits just stored into flagOne to
                // flagSeven, in the same order.
                CanbusHost.sendParam(138, (bits >> 7) & 1);
                CanbusHost.sendParam(139, (bits >> 6) & 1);
                CanbusHost.sendParam(140, (bits >> 5) & 1);
                CanbusHost.sendParam(141, (bits >> 4) & 1);
                CanbusHost.sendParam(142, (bits >> 3) & 1);
                CanbusHost.sendParam(143, (bits >> 2) & 1);
                CanbusHost.sendParam(144, (bits >> 1) & 1);
                // The six byte values are both stored for sendFlagsPacket and reported as
                // parameters 145 to 150.
                levelX = data[start + 3] & 255;
                valueZ = data[start + 4] & 255;
                valueB = data[start + 5] & 255;
                valueD = data[start + 6] & 255;
                valueF = data[start + 7] & 255;
                valueH = data[start + 8] & 255;
                CanbusHost.sendParam(145, data[start + 3] & 255);
                CanbusHost.sendParam(146, data[start + 4] & 255);
                CanbusHost.sendParam(147, data[start + 5] & 255);
                CanbusHost.sendParam(148, data[start + 6] & 255);
                CanbusHost.sendParam(149, data[start + 7] & 255);
                CanbusHost.sendParam(150, data[start + 8] & 255);
                // Only the top bit of byte 11 is forwarded. Bytes 9 and 10 are not read.
                CanbusHost.sendParam(151, ((data[start + 11] & 255) >> 7) & 1);
                return;
            }
            case -126: {
                // This byte is left signed. That is harmless here, because each test uses a
                // single-bit mask, and the shifts are masked to one bit after sign extension.
                byte bits = data[start + 2];
                flagEight = (bits & 128) != 0 ? 1 : 0;
                flagNine = (bits & 64) != 0 ? 1 : 0;
                flagTen = (bits & 32) != 0 ? 1 : 0;
                flagEleven = (bits & 16) != 0 ? 1 : 0;
                flagTwelve = (bits & 8) != 0 ? 1 : 0;
                flagThirteen = (bits & 4) != 0 ? 1 : 0;
                flagFourteen = (bits & 2) != 0 ? 1 : 0;
                // Parameters 152 to 158 and 159 to 165 mirror the second page, the same way 138 to
                // 151 do for the first.
                CanbusHost.sendParam(152, (bits >> 7) & 1);
                CanbusHost.sendParam(153, (bits >> 6) & 1);
                CanbusHost.sendParam(154, (bits >> 5) & 1);
                CanbusHost.sendParam(155, (bits >> 4) & 1);
                CanbusHost.sendParam(156, (bits >> 3) & 1);
                CanbusHost.sendParam(157, (bits >> 2) & 1);
                CanbusHost.sendParam(158, (bits >> 1) & 1);
                valueK = data[start + 3] & 255;
                valueM = data[start + 4] & 255;
                valueO = data[start + 5] & 255;
                valueQ = data[start + 6] & 255;
                valueS = data[start + 7] & 255;
                valueU = data[start + 8] & 255;
                CanbusHost.sendParam(159, data[start + 3] & 255);
                CanbusHost.sendParam(160, data[start + 4] & 255);
                CanbusHost.sendParam(161, data[start + 5] & 255);
                CanbusHost.sendParam(162, data[start + 6] & 255);
                CanbusHost.sendParam(163, data[start + 7] & 255);
                CanbusHost.sendParam(164, data[start + 8] & 255);
                // As in frame -127, only bit 7 of byte 11 is forwarded, here as parameter 165.
                CanbusHost.sendParam(165, ((data[start + 11] & 255) >> 7) & 1);
                return;
            }
            case -125:
                if (CanbusState.isEnabled()) {
                    // Only the lowest bit is used, so setBoolState only ever receives 0 or 1.
                    setBoolState(data[start + 2] & 1);
                    return;
                }
                return;
            case -123: {
                // Only the top bit of each of the two bytes is reported, as parameters 166 and
                // 167. The other bits are not read.
                int first = data[start + 2] & 255;
                int second = data[start + 3] & 255;
                CanbusHost.sendParam(166, (first >> 7) & 1);
                CanbusHost.sendParam(167, (second >> 7) & 1);
                return;
            }
            case -105: {
                // Bytes 2 to 4 and 9 are used signed, but every result is masked to a field of at
                // most four bits, so sign extension does not show. Some ids take a one-element
                // array rather than a plain int, and that choice is kept per id.
                CanbusHost.sendParam(218, (data[start + 2] >> 0) & 15);
                CanbusHost.sendParam(219, new int[]{(data[start + 3] >> 5) & 1});
                CanbusHost.sendParam(220, (data[start + 3] >> 4) & 1);
                CanbusHost.sendParam(221, (data[start + 3] >> 3) & 1);
                CanbusHost.sendParam(222, (data[start + 3] >> 2) & 1);
                CanbusHost.sendParam(223, (data[start + 3] >> 1) & 1);
                CanbusHost.sendParam(224, (data[start + 3] >> 0) & 1);
                CanbusHost.sendParam(225, new int[]{(data[start + 4] >> 5) & 1});
                CanbusHost.sendParam(226, (data[start + 4] >> 4) & 1);
                CanbusHost.sendParam(227, (data[start + 4] >> 3) & 1);
                CanbusHost.sendParam(228, (data[start + 4] >> 2) & 1);
                CanbusHost.sendParam(229, (data[start + 4] >> 1) & 1);
                CanbusHost.sendParam(230, (data[start + 4] >> 0) & 1);
                // This 16-bit value is little-endian, with the low byte first. Bytes 0x34 then
                // 0x12 give 0x1234, which is 4660. The mask after the shift drops sign-extension
                // bits from the signed high byte.
                CanbusHost.sendParam(231, ((data[start + 6] << 8) & 65280) | (data[start + 5] & 255));
                // Bytes 7, 8 and 10 are plain unsigned values. Byte 9 contributes only bits 7 to
                // 2, as parameters 234 to 239.
                CanbusHost.sendParam(232, data[start + 7] & 255);
                CanbusHost.sendParam(233, data[start + 8] & 255);
                CanbusHost.sendParam(234, new int[]{(data[start + 9] >> 7) & 1});
                CanbusHost.sendParam(235, (data[start + 9] >> 6) & 1);
                CanbusHost.sendParam(236, (data[start + 9] >> 5) & 1);
                CanbusHost.sendParam(237, (data[start + 9] >> 4) & 1);
                CanbusHost.sendParam(238, (data[start + 9] >> 3) & 1);
                CanbusHost.sendParam(239, (data[start + 9] >> 2) & 1);
                CanbusHost.sendParam(240, data[start + 10] & 255);
                // This value is also little-endian, built from bytes 11 and 12.
                CanbusHost.sendParam(241, new int[]{(data[start + 11] & 255) | ((data[start + 12] << 8) & 65280)});
                return;
            }
            case -63: {
                int first = data[start + 2] & 255;
                // Only bits 5 and 3 of byte 2 are reported, as parameters 169 and 170.
                CanbusHost.sendParam(169, (first >> 5) & 1);
                CanbusHost.sendParam(170, (first >> 3) & 1);
                int second = data[start + 3] & 255;
                // A cleared bit 5 reports 2 and a set bit reports 1. This is an inverted mapping,
                // not the bit value itself.
                if ((second & 32) == 0) {
                    CanbusHost.sendParam(171, 2);
                } else {
                    CanbusHost.sendParam(171, 1);
                }
                // The two-bit field maps 0 to 1 and 1 to 2, while both 2 and 3 map to 3.
                int input = (second >> 1) & 3;
                if (input == 0) {
                    CanbusHost.sendParam(172, 1);
                } else if (input == 1) {
                    CanbusHost.sendParam(172, 2);
                } else {
                    CanbusHost.sendParam(172, 3);
                }
                return;
            }
            case -16:
                // The name is decoded with the platform default charset. length counts from start,
                // so the two header bytes are excluded.
                CanbusHost.setDisplayName(new String(data, start + 2, length - 2));
                return;
            case 49: {
                // Bits 6, 5, 4, 3, 2 and 0 of byte 2 go to scattered parameter ids. Bits 7 and 1
                // are not reported.
                int first = data[start + 2] & 255;
                CanbusHost.sendParam(10, (first >> 6) & 1);
                CanbusHost.sendParam(53, (first >> 5) & 1);
                CanbusHost.sendParam(42, (first >> 4) & 1);
                CanbusHost.sendParam(13, (first >> 3) & 1);
                CanbusHost.sendParam(55, (first >> 2) & 1);
                CanbusHost.sendParam(11, (first >> 0) & 1);
                int second = data[start + 3] & 255;
                // Only bits 4 and 3 of byte 3, and bits 5 and 4 of byte 4, are used.
                CanbusHost.sendParam(12, (second >> 4) & 1);
                CanbusHost.sendParam(54, (second >> 3) & 1);
                int third = data[start + 4] & 255;
                CanbusHost.sendParam(16, (third >> 5) & 1);
                CanbusHost.sendParam(65, (third >> 4) & 1);
                // Only the low two bits of byte 5 are forwarded.
                CanbusHost.sendParam(51, data[start + 5] & 255 & 3);
                // each nibble encodes a combination of three on/off outputs
                int param19;
                int param20;
                int param18;
                // Nibble values not listed, including 0, turn all three outputs off.
                switch (data[start + 6] & 15) {
                    // For example, a byte 6 of 0xC5 gives lower nibble 5, so parameters 19 and 20
                    // are 1 and 18 is 0. Its upper nibble 12, obtained after the signed shift and
                    // mask, sets 24 and 22 to 1 and 23 to 0.
                    case 3:
                        param19 = 0;
                        param20 = 1;
                        param18 = 0;
                        break;
                    case 5:
                        param19 = 1;
                        param20 = 1;
                        param18 = 0;
                        break;
                    case 6:
                        param19 = 1;
                        param20 = 0;
                        param18 = 0;
                        break;
                    case 11:
                        param19 = 0;
                        param20 = 0;
                        param18 = 1;
                        break;
                    case 12:
                        param19 = 0;
                        param20 = 1;
                        param18 = 1;
                        break;
                    case 13:
                        param19 = 1;
                        param20 = 0;
                        param18 = 1;
                        break;
                    case 14:
                        param19 = 1;
                        param20 = 1;
                        param18 = 1;
                        break;
                    default:
                        param19 = 0;
                        param20 = 0;
                        param18 = 0;
                        break;
                }
                CanbusHost.sendParam(19, param19);
                CanbusHost.sendParam(20, param20);
                CanbusHost.sendParam(18, param18);
                int param23;
                int param24;
                int param22;
                // The upper nibble uses the same mapping as the lower one, for parameters 23, 24
                // and 22.
                switch ((data[start + 6] >> 4) & 15) {
                    case 3:
                        param23 = 0;
                        param24 = 1;
                        param22 = 0;
                        break;
                    case 5:
                        param23 = 1;
                        param24 = 1;
                        param22 = 0;
                        break;
                    case 6:
                        param23 = 1;
                        param24 = 0;
                        param22 = 0;
                        break;
                    case 11:
                        param23 = 0;
                        param24 = 0;
                        param22 = 1;
                        break;
                    case 12:
                        param23 = 0;
                        param24 = 1;
                        param22 = 1;
                        break;
                    case 13:
                        param23 = 1;
                        param24 = 0;
                        param22 = 1;
                        break;
                    case 14:
                        param23 = 1;
                        param24 = 1;
                        param22 = 1;
                        break;
                    default:
                        param23 = 0;
                        param24 = 0;
                        param22 = 0;
                        break;
                }
                CanbusHost.sendParam(23, param23);
                CanbusHost.sendParam(24, param24);
                CanbusHost.sendParam(22, param22);
                // Byte 7 is reported unchanged as parameter 21.
                CanbusHost.sendParam(21, data[start + 7] & 255);
                // The two side values come from bytes 8 and 9 and are reported as parameters 27
                // and 28.
                int leftTemp = data[start + 8] & 255;
                int rightTemp = data[start + 9] & 255;
                // When the system property is set, the two side bytes swap. Everything below,
                // including the sentinel checks, then applies to the swapped values.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = data[start + 9] & 255;
                    rightTemp = data[start + 8] & 255;
                }
                // 254 and 255 are out-of-range markers and are forwarded as -2 and -3 rather than
                // scaled. Scaling them would produce 1270 and 1275.
                if (leftTemp == 254) {
                    CanbusHost.sendParam(27, -2);
                } else if (leftTemp == 255) {
                    CanbusHost.sendParam(27, -3);
                } else {
                    // Raw units are halves of the scaled step. Raw 45 gives 225 and is kept as is,
                    // because values strictly between 200 and 260 keep 5-unit resolution. Raw 39
                    // gives 195, which rounds down to 190, and raw 53 gives 265, which becomes
                    // 260.
                    int scaled = leftTemp * 5;
                    if (scaled <= 200 || scaled >= 260) {
                        CanbusHost.sendParam(27, (scaled / 10) * 10);
                    } else {
                        CanbusHost.sendParam(27, (scaled / 5) * 5);
                    }
                }
                if (rightTemp == 254) {
                    CanbusHost.sendParam(28, -2);
                } else if (rightTemp == 255) {
                    CanbusHost.sendParam(28, -3);
                } else {
                    int scaled = rightTemp * 5;
                    if (scaled <= 200 || scaled >= 260) {
                        CanbusHost.sendParam(28, (scaled / 10) * 10);
                    } else {
                        CanbusHost.sendParam(28, (scaled / 5) * 5);
                    }
                }
                // The raw byte 13 goes to CarTemperature only while the host is enabled, but
                // parameters 27 and 28 above are sent in either case.
                if (CanbusState.isEnabled()) {
                    TypeWC2_Data.CarTemperature(data[start + 13] & 255);
                    return;
                }
                return;
            }
            case 118: {
                int first = data[start + 2] & 255;
                CanbusHost.sendParam(122, (first >> 7) & 1);
                CanbusHost.sendParam(123, (first >> 6) & 1);
                // This is a two-bit field, values 0 to 3. Bits 2 to 0 below form a three-bit
                // field, values 0 to 7.
                CanbusHost.sendParam(124, (first >> 4) & 3);
                CanbusHost.sendParam(125, (first >> 3) & 1);
                CanbusHost.sendParam(126, (first >> 0) & 7);
                int second = data[start + 3] & 255;
                CanbusHost.sendParam(127, (second >> 7) & 1);
                CanbusHost.sendParam(128, (second >> 6) & 1);
                CanbusHost.sendParam(129, (second >> 5) & 1);
                CanbusHost.sendParam(130, (second >> 4) & 1);
                CanbusHost.sendParam(131, (second >> 3) & 1);
                CanbusHost.sendParam(132, (second >> 2) & 1);
                CanbusHost.sendParam(133, (second >> 0) & 3);
                return;
            }
            case 121: {
                int first = data[start + 2] & 255;
                int second = data[start + 3] & 255;
                int third = data[start + 4] & 255;
                CanbusHost.sendParam(134, (first >> 7) & 1);
                CanbusHost.sendParam(135, (first >> 6) & 1);
                CanbusHost.sendParam(136, (first >> 5) & 1);
                CanbusHost.sendParam(137, (first >> 4) & 1);
                CanbusHost.sendParam(186, (first >> 3) & 1);
                CanbusHost.sendParam(187, (first >> 2) & 1);
                CanbusHost.sendParam(188, (first >> 1) & 1);
                CanbusHost.sendParam(189, first & 1);
                // Byte 3 gives a two-bit field from bits 7 and 6, bit 5, and two-bit fields from
                // bits 4 and 3 and from bits 2 and 1. Bit 0 is not used.
                CanbusHost.sendParam(190, (second >> 6) & 3);
                CanbusHost.sendParam(191, (second >> 5) & 1);
                CanbusHost.sendParam(192, (second >> 3) & 3);
                CanbusHost.sendParam(193, (second >> 1) & 3);
                // Byte 4 gives bits 7 and 6 as one field, bits 5 to 2 as a four-bit field for
                // parameter 197, then bits 1 and 0.
                CanbusHost.sendParam(185, (third >> 6) & 3);
                CanbusHost.sendParam(197, (third >> 2) & 15);
                CanbusHost.sendParam(208, (third >> 1) & 1);
                CanbusHost.sendParam(209, (third >> 0) & 1);
                // Bytes 5 to 8 are read signed, but every result is masked to at most three bits,
                // so the values stay in range.
                CanbusHost.sendParam(210, new int[]{(data[start + 5] >> 6) & 3});
                CanbusHost.sendParam(211, (data[start + 5] >> 5) & 1);
                CanbusHost.sendParam(212, (data[start + 5] >> 4) & 1);
                CanbusHost.sendParam(243, (data[start + 5] >> 3) & 1);
                CanbusHost.sendParam(244, (data[start + 5] >> 2) & 1);
                CanbusHost.sendParam(245, (data[start + 5] >> 1) & 1);
                CanbusHost.sendParam(246, (data[start + 5] >> 0) & 1);
                CanbusHost.sendParam(247, new int[]{(data[start + 6] >> 3) & 7});
                CanbusHost.sendParam(248, 7 & (data[start + 6] >> 0));
                CanbusHost.sendParam(249, new int[]{(data[start + 7] >> 6) & 3});
                CanbusHost.sendParam(250, (data[start + 7] >> 4) & 3);
                CanbusHost.sendParam(251, (data[start + 7] >> 2) & 3);
                CanbusHost.sendParam(252, (data[start + 7] >> 1) & 1);
                CanbusHost.sendParam(253, (data[start + 7] >> 0) & 1);
                // Bits 4 and 3 and the field in bits 2 and 1 go to 256, 257 and 254, and bit 0
                // goes to 255. Bits 7 to 5 of byte 8 are not reported.
                CanbusHost.sendParam(256, new int[]{(data[start + 8] >> 4) & 1});
                CanbusHost.sendParam(257, (data[start + 8] >> 3) & 1);
                CanbusHost.sendParam(254, 3 & (data[start + 8] >> 1));
                CanbusHost.sendParam(255, (data[start + 8] >> 0) & 1);
                return;
            }
            case -109: {
                CanbusHost.sendParam(213, new int[]{(data[start + 2] >> 7) & 1});
                CanbusHost.sendParam(214, (data[start + 2] >> 6) & 1);
                CanbusHost.sendParam(215, (data[start + 2] >> 5) & 1);
                // Byte 3 is reported as parameter 216 and is also the mode byte tested below.
                CanbusHost.sendParam(216, new int[]{data[start + 3] & 255});
                CanbusHost.sendParam(217, data[start + 4] & 255);
                // The screen is only opened when the mode byte changes, so repeated frames with
                // the same mode do nothing. lastMode starts at 0, so an initial mode of 0 never
                // triggers.
                if (this.lastMode != (data[start + 3] & 255)) {
                    int mode = data[start + 3] & 255;
                    this.lastMode = mode;
                    // Modes 2 and 5 open the screen. A change to any other mode only updates
                    // lastMode.
                    if (mode != 2 && mode != 5) {
                        if (mode == 2) {
                            HandlerAnalysis.keyEvent(54, 0);
                            HandlerAnalysis.keyEvent(54, 1);
                        }
                    } else {
                        launchPsaActivity();
                    }
                }
                return;
            }
            case -108:
                CanbusHost.sendParam(168, data[start + 2] & 255);
                return;
            case 33: {
                // The raw code is ORed with 128, so the value looked up is always 128 or above.
                // For example, a raw 0x08 becomes 136. Table rows whose first column is below 128
                // can never match here.
                this.panelCode = data[start + 2] & 255 | 128;
                // Byte 3 is the key state: 0 is a release and any other value a press, while the
                // code 168 screen needs exactly 1.
                byte keyState = data[start + 3];
                int source = CanBusState.lastSource;
                // key table depends on the car type and, for most types, on the stored mode
                int[][] table;
                boolean airKey = false;
                if (source == 721148 || source == 1704188 || source == 1376508 || source == 2752764
                        || source == 3080444) {
                    table = this.KeyCanKeyTable11;
                    airKey = true;
                } else if (source == 1245436 || source == 1114364) {
                    table = this.KeyCanKeyTable12;
                    airKey = true;
                } else if (source == 786684) {
                    table = this.KeyCanKeyTable13;
                } else {
                    // Every mode not listed falls back to KeyCanKeyTable8, the same table mode 9 uses. The
                    // mode is read at frame time, so a mode change through setModeValue takes
                    // effect on the next key frame.
                    switch (this.modeValue) {
                        case 12:
                            table = this.KeyCanKeyTable;
                            break;
                        case 20:
                            table = this.KeyCanKeyTable2;
                            break;
                        case 13:
                            table = this.KeyCanKeyTable3;
                            break;
                        case 21:
                            table = this.KeyCanKeyTable4;
                            break;
                        case 15:
                            table = this.KeyCanKeyTable5;
                            break;
                        case 24:
                            table = this.KeyCanKeyTable6;
                            break;
                        case 16:
                            table = this.KeyCanKeyTable7;
                            break;
                        case 9:
                            table = this.KeyCanKeyTable8;
                            break;
                        case 10:
                            table = this.KeyCanKeyTable9;
                            break;
                        case 3:
                            table = this.KeyCanKeyTable10;
                            break;
                        default:
                            table = this.KeyCanKeyTable8;
                            break;
                    }
                }
                // This is a linear search on the first column, and the first match wins. When no
                // row matches, index ends equal to table.length, and the length checks below turn
                // the event into a no-op.
                int index = 0;
                while (index < table.length) {
                    if (this.panelCode == table[index][0]) {
                        if (this.panelCode != 0) {
                            this.panelIndex = index;
                        }
                        break;
                    }
                    index++;
                }
                // This check runs after the lookup but before press handling. For the listed car
                // types, code 168 never reaches Dispatcher; only its press opens the screen.
                if (airKey && this.panelCode == 168) {
                    // this key opens the air screen instead of sending a key
                    if ((keyState & 255) == 1) {
                        launchCanbusActivity();
                    }
                    return;
                }
                // A non-zero key state counts as a press and sends the mapped key with 0. The
                // release sends the same key with 1. Tables map some codes to -1, and those are
                // passed through unchanged.
                if ((keyState & 255) != 0) {
                    if (index < table.length) {
                        HandlerAnalysis.keyEvent(table[index][1], 0);
                    }
                    return;
                }
                // The release uses the index remembered at press time, not the current code, so a
                // key that went down is the one that comes up. Resetting to 255 afterwards means a
                // second release sends nothing.
                int last = this.panelIndex;
                if (last < table.length && last != 255) {
                    HandlerAnalysis.keyEvent(table[last][1], 1);
                }
                this.panelIndex = 255;
                return;
            }
            case 34:
                if (CanbusState.isEnabled()) {
                    // Byte 2 selects the knob and byte 3 gives its absolute position. Knob numbers
                    // other than 1 to 5 are ignored.
                    byte knob = data[start + 2];
                    byte position = data[start + 3];
                    if (knob == 1) {
                        // The knob reports an absolute position, and the delta from the last seen
                        // position becomes repeated key-down events followed by a single key-up.
                        // Moving from 2 to 5 sends three downs of key 7 and one up. Positions are
                        // signed bytes, so the range is -128..127.
                        if (position != this.countI) {
                            if (position > this.countI) {
                                for (int step = 0; step < position - this.countI; step++) {
                                    HandlerAnalysis.keyEvent(7, 0);
                                }
                                HandlerAnalysis.keyEvent(7, 1);
                            } else if (position < this.countI) {
                                for (int step = 0; step < this.countI - position; step++) {
                                    HandlerAnalysis.keyEvent(8, 0);
                                }
                                HandlerAnalysis.keyEvent(8, 1);
                            }
                            // countI only changes when the position changes, and onWaitRunnable
                            // puts it back to 0 on accessory on.
                            this.countI = position;
                        }
                    } else if (knob == 2 || knob == 3 || knob == 4 || knob == 5) {
                        if (position != this.countJ) {
                            if (position > this.countJ) {
                                for (int step = 0; step < position - this.countJ; step++) {
                                    HandlerAnalysis.keyEvent(31, 0);
                                }
                                HandlerAnalysis.keyEvent(31, 1);
                            } else if (position < this.countJ) {
                                for (int step = 0; step < this.countJ - position; step++) {
                                    HandlerAnalysis.keyEvent(30, 0);
                                }
                                HandlerAnalysis.keyEvent(30, 1);
                            }
                            this.countJ = position;
                        }
                    }
                }
                return;
            case 65:
                if (CanbusState.isEnabled()) {
                    // Bytes 2 to 5 go through CarGetRadarDistance to the radarRl, radarRml,
                    // radarRmr and radarRr handlers on every enabled frame, with no change check.
                    HandlerMain.radarRl(TypeWC2_Data.CarGetRadarDistance(data[start + 2] & 255));
                    HandlerMain.radarRml(TypeWC2_Data.CarGetRadarDistance(data[start + 3] & 255));
                    HandlerMain.radarRmr(TypeWC2_Data.CarGetRadarDistance(data[start + 4] & 255));
                    HandlerMain.radarRr(TypeWC2_Data.CarGetRadarDistance(data[start + 5] & 255));
                    // Bytes 6 to 9 land in locals named front, rear, left and right, are stored
                    // into RadarFl, RadarFml, RadarFmr and RadarFr, and are sent to the matching
                    // handlers below.
                    int front = data[start + 6] & 255;
                    int rear = data[start + 7] & 255;
                    int left = data[start + 8] & 255;
                    int right = data[start + 9] & 255;
                    // Any sensor value below 7 counts as an obstacle. The sync flag and the 4-tick
                    // countdown are only raised when a value changed and sHostBackcar is 0. When all
                    // four values are 7 or more, the flag is cleared immediately.
                    if (front < 7 || rear < 7 || left < 7 || right < 7) {
                        if ((Type1Xp1Data.RadarFl != front || Type1Xp1Data.RadarFml != rear || Type1Xp1Data.RadarFmr != left || Type1Xp1Data.RadarFr != right) && DataMain.sHostBackcar == 0) {
                            HandlerMain.radar(1);
                            Type1Xp1Data.radarnum = 4;
                            // CONTROL_CAR_RADAR is put on the same HandlerAnalysis tick that
                            // onWaitRunnable uses, right after radarnum is set to 4.
                            HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                        }
                    } else {
                        // radar(0) is called on every enabled frame where all four values are 7 or
                        // more, not only when they change.
                        HandlerMain.radar(0);
                    }
                    // The last values are stored on every frame, even when nothing was raised, so
                    // the change check above always compares against the previous frame.
                    Type1Xp1Data.RadarFl = front;
                    Type1Xp1Data.RadarFml = rear;
                    Type1Xp1Data.RadarFmr = left;
                    Type1Xp1Data.RadarFr = right;
                    // The converted distances reach these handlers on every enabled frame, whether
                    // or not radar(1) was raised above.
                    HandlerMain.radarFl(TypeWC2_Data.CarGetRadarDistance(data[start + 6] & 255));
                    HandlerMain.radarFml(TypeWC2_Data.CarGetRadarDistance(data[start + 7] & 255));
                    HandlerMain.radarFmr(TypeWC2_Data.CarGetRadarDistance(data[start + 8] & 255));
                    HandlerMain.radarFr(TypeWC2_Data.CarGetRadarDistance(data[start + 9] & 255));
                    return;
                }
                return;
            case 66:
                // Unlike frame -105, this value is big-endian. Byte 2 is the high byte, so 0x01,
                // 0x2C gives 300.
                CanbusHost.sendParam(107, (data[start + 3] & 255) | ((data[start + 2] << 8) & 65280));
                return;
            case 113: {
                // Bit 4 of byte 2 and bit 0 of byte 3 are not reported. Bit 5 of byte 3 goes to id
                // 175, out of the run from 112 to 117.
                int first = data[start + 2] & 255;
                CanbusHost.sendParam(108, (first >> 7) & 1);
                CanbusHost.sendParam(109, (first >> 6) & 1);
                CanbusHost.sendParam(110, (first >> 5) & 1);
                CanbusHost.sendParam(111, (first >> 3) & 1);
                int second = data[start + 3] & 255;
                CanbusHost.sendParam(112, (second >> 7) & 1);
                CanbusHost.sendParam(113, (second >> 6) & 1);
                CanbusHost.sendParam(175, (second >> 5) & 1);
                CanbusHost.sendParam(114, (second >> 4) & 1);
                CanbusHost.sendParam(115, (second >> 3) & 1);
                CanbusHost.sendParam(116, (second >> 2) & 1);
                CanbusHost.sendParam(117, (second >> 1) & 1);
                return;
            }
            case 114: {
                // Ids 181 to 184 are not in bit order: bit 6 of byte 3 goes to 183 and bit 5 goes
                // to 182. Bits 2 to 0 of byte 3 are unused.
                int first = data[start + 2] & 255;
                int second = data[start + 3] & 255;
                CanbusHost.sendParam(118, (first >> 7) & 1);
                CanbusHost.sendParam(119, (first >> 6) & 1);
                CanbusHost.sendParam(120, (first >> 5) & 1);
                CanbusHost.sendParam(121, (first >> 4) & 1);
                CanbusHost.sendParam(177, (first >> 3) & 1);
                CanbusHost.sendParam(178, (first >> 2) & 1);
                CanbusHost.sendParam(179, (first >> 1) & 1);
                CanbusHost.sendParam(180, first & 1);
                CanbusHost.sendParam(181, (second >> 7) & 1);
                CanbusHost.sendParam(183, (second >> 6) & 1);
                CanbusHost.sendParam(182, (second >> 5) & 1);
                CanbusHost.sendParam(184, (second >> 4) & 1);
                CanbusHost.sendParam(196, (second >> 3) & 1);
                return;
            }
            case 17: {
                // Bytes 4 and 5 hold the steering key code and its state. Both are read again
                // below when the host is enabled.
                int codePos = start + 4;
                int code = data[codePos] & 255;
                int statePos = start + 5;
                int state = data[statePos] & 255;
                // Codes 20 and 22 fire slot 173 only on state 1, not on release. When the stored
                // mode is 17, the slot fires only for the three listed car types.
                if ((code == 20 || code == 22) && state == 1) {
                    // This reads the mode from cache key 1, not modeValue, so it follows the value
                    // as stored.
                    if (mSph.get(1, 0) == 17) {
                        int source = CanBusState.lastSource;
                        if (source == 459004 || source == 524540 || source == 590076) {
                            CanbusState.widgetSlots[173].update(173, new int[]{1}, null, null);
                        }
                    } else {
                        CanbusState.widgetSlots[173].update(173, new int[]{1}, null, null);
                    }
                }
                if (code == 21 && state == 1) {
                    CanbusState.widgetSlots[174].update(174, new int[]{1}, null, null);
                }
                // Slot dispatch above runs even when the host is not enabled. Key mapping and the
                // angle update below need isEnabled().
                if (CanbusState.isEnabled()) {
                    // The raw code is matched against KeyCanKeyTable7 without ORing in 128, unlike
                    // frame 33, so codes 1 to 22 and 64 can match here.
                    this.lastCode = data[codePos] & 255;
                    byte keyState = data[statePos];
                    int index = 0;
                    while (index < this.KeyCanKeyTable7.length) {
                        if (this.lastCode == this.KeyCanKeyTable7[index][0]) {
                            if (this.lastCode != 0) {
                                this.lastIndex = index;
                            }
                            break;
                        }
                        index++;
                    }
                    int current = this.lastCode;
                    // Codes 8 and 9 bypass the table. On state 1 they send a complete down and up
                    // pair at once, and their release is ignored.
                    if (current == 8) {
                        if ((keyState & 255) == 1) {
                            int phone = DataBt.sPhoneState;
                            // During phone states 3, 4 and 5, or while an extra call is active,
                            // the call keys are sent instead of the regular keys.
                            if (phone != 3 && phone != 4 && phone != 5) {
                                if (ModuleMain.getInstance().isExtraCalling()) {
                                    HandlerAnalysis.keyEvent(26, 0);
                                    HandlerAnalysis.keyEvent(26, 1);
                                } else {
                                    HandlerAnalysis.keyEvent(4, 0);
                                    HandlerAnalysis.keyEvent(4, 1);
                                }
                            } else {
                                HandlerAnalysis.keyEvent(26, 0);
                                HandlerAnalysis.keyEvent(26, 1);
                            }
                        }
                    } else if (current == 9) {
                        // Code 9 mirrors code 8, sending key 3 in the normal case and key 18
                        // during a call.
                        if ((keyState & 255) == 1) {
                            int phone = DataBt.sPhoneState;
                            if (phone != 3 && phone != 4 && phone != 5) {
                                if (ModuleMain.getInstance().isExtraCalling()) {
                                    HandlerAnalysis.keyEvent(18, 0);
                                    HandlerAnalysis.keyEvent(18, 1);
                                } else {
                                    HandlerAnalysis.keyEvent(3, 0);
                                    HandlerAnalysis.keyEvent(3, 1);
                                }
                            } else {
                                HandlerAnalysis.keyEvent(18, 0);
                                HandlerAnalysis.keyEvent(18, 1);
                            }
                        }
                    } else if ((keyState & 255) != 0) {
                        if (index < this.KeyCanKeyTable7.length) {
                            HandlerAnalysis.keyEvent(this.KeyCanKeyTable7[index][1], 0);
                        }
                    } else {
                        int last = this.lastIndex;
                        if (last < this.KeyCanKeyTable7.length && last != 255) {
                            HandlerAnalysis.keyEvent(this.KeyCanKeyTable7[last][1], 1);
                        }
                        this.lastIndex = 255;
                    }
                    // Bytes 9 and 8 are passed in that order, together with the limit 540.
                    CanbusHost.updateAngle(data[start + 9], data[start + 8], true, 540);
                    return;
                }
                return;
            }
            case 18: {
                byte bits = data[start + 4];
                // When reverseFlag is set, bits 7 and 6 swap between parameters 1 and 2. The other
                // three bits are unaffected.
                if (CanBusState.reverseFlag == 0) {
                    CanbusHost.sendParam(1, (bits >> 7) & 1);
                    CanbusHost.sendParam(2, (bits >> 6) & 1);
                } else {
                    CanbusHost.sendParam(1, (bits >> 6) & 1);
                    CanbusHost.sendParam(2, (bits >> 7) & 1);
                }
                // Bits 5, 4 and 3 go to parameters 3, 4 and 5, and bits 2 to 0 are not used. The
                // signed byte is harmless because every shift is masked to one bit.
                CanbusHost.sendParam(3, (bits >> 5) & 1);
                CanbusHost.sendParam(4, (bits >> 4) & 1);
                CanbusHost.sendParam(5, (bits >> 3) & 1);
                return;
            }
            case 19: {
                // These pairs are big-endian. Both bytes are masked before combining, so a high
                // byte of 0x80 gives 32768 and not a negative number.
                CanbusHost.sendParam(98, ((data[start + 2] & 255) << 8) | (data[start + 3] & 255));
                CanbusHost.sendParam(99, ((data[start + 4] & 255) << 8) | (data[start + 5] & 255));
                int[] values = new int[1];
                values[0] = (data[start + 6] & 255) << 8 | (data[start + 7] & 255);
                CanbusHost.sendParam(104, values);
                return;
            }
            case 20: {
                // Byte 4 is not read. Byte 5 is a single unsigned byte for parameter 102, and
                // bytes 6 and 7 form a big-endian pair sent as a one-element array.
                CanbusHost.sendParam(100, ((data[start + 2] & 255) << 8) | (data[start + 3] & 255));
                CanbusHost.sendParam(102, data[start + 5] & 255);
                int[] values = new int[1];
                values[0] = (data[start + 6] & 255) << 8 | (data[start + 7] & 255);
                CanbusHost.sendParam(101, values);
                return;
            }
            case 21: {
                // Same layout as frame 20, for parameters 103, 105 and 106.
                CanbusHost.sendParam(103, ((data[start + 2] & 255) << 8) | (data[start + 3] & 255));
                CanbusHost.sendParam(105, data[start + 5] & 255);
                int[] values = new int[1];
                values[0] = (data[start + 6] & 255) << 8 | (data[start + 7] & 255);
                CanbusHost.sendParam(106, values);
                return;
            }
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        // This undoes every registration from onInit, including those only made for some car
        // types.
        this.mSph.removeTick();
        CanbusHost.removeFromQueue(this.onStateRunnable);
        EventSound.NE_VOL_SRC.removeNotify(this.onSourceRunnable);
        EventSound.NE_MUTE_SRC.removeNotify(this.onSourceRunnable);
        EventRadio.NE_RADIO_BAND.removeNotify(this.onStateRunnable);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.onStateRunnable);
        EventMain.NE_ACC_ON.removeNotify(this.onWaitRunnable);
        CanbusHost.removeFromQueue(this.onClockRunnable);
        CanbusHost.removeFromQueue(this.onRefreshRunnable);
        EventMain.screenEvents.removeNotify(this.onTimeRunnable);
    }

    /**
     * Called with 0 or 1 by command 102, and with the cached value by the replay tick. It reports
     * parameter 195 first, then caches key 2, then writes command 123 item 3.
     */
    public void setTempUnit(int value) {
        tempUnit = value;
        CanbusHost.sendParam(195, value);
        // The comparison uses default 0, while onTickRunnable loads this key with default 1.
        if (this.mSph.get(2, 0) != tempUnit) {
            this.mSph.putDelay(2, tempUnit);
        }
        // Besides being cached, the value is always sent to the MCU, even when unchanged.
        ToolkitDev.writeMcu(227, 2, 123, 3, (byte) value);
    }

    /**
     * Starting from 255, a first frame with bit 0 clear sends parameter 1015 as 0, a repeat of it
     * sends nothing, and a later 1 sends 1.
     */
    public void setBoolState(int state) {
        this.lightValue = state;
        boolean on = false;
        // Parameter 1015 is only sent when the state changes, so a frame that repeats the state
        // stays silent.
        if (state == 1) {
            on = true;
        }
        if (this.lastLightValue != this.lightValue) {
            if (on) {
                CanbusHost.sendParam(1015, 1);
            } else {
                CanbusHost.sendParam(1015, 0);
            }
        }
        this.lastLightValue = this.lightValue;
    }

    /**
     * Reports parameter 198, caches key 3 when it differs, and writes command 125 item 17. Its
     * callers are command 101 and the replay tick.
     */
    public void setX0Value(int value) {
        xValue = value;
        CanbusHost.sendParam(198, value);
        if (this.mSph.get(3, 0) != xValue) {
            this.mSph.putDelay(3, xValue);
        }
        ToolkitDev.writeMcu(227, 2, 125, 17, (byte) value);
    }

    /**
     * Same pattern as setX0Value, with parameter 199, cache key 4 and command 125 item 18.
     */
    public void setY0Value(int value) {
        yValue = value;
        CanbusHost.sendParam(199, value);
        if (this.mSph.get(4, 0) != yValue) {
            this.mSph.putDelay(4, yValue);
        }
        ToolkitDev.writeMcu(227, 2, 125, 18, (byte) value);
    }

    /**
     * Reports parameter 242 and caches key 13. Its callers are command 89 and the replay tick.
     */
    public void setV0Value(int value) {
        vValue = value;
        CanbusHost.sendParam(242, value);
        if (this.mSph.get(13, 0) != vValue) {
            this.mSph.putDelay(13, vValue);
        }
    }

    @Override
    public ModuleObject get(int key, int[] ints, float[] floats, String[] strs) {
        // No state is served through this query. Values reach clients through
        // registerCallbackWithMask and sendParam.
        return null;
    }

    @Override
    public void register(IModuleCallback client, int key, int mask) {
        // Keys outside 0..257 get no reply. The mask is not used.
        if (key >= 0 && key < 258) {
            // Pushes the current value held in CanbusState.slotValues for that key to this one
            // client straight away.
            ModuleCallbackList.update(client, key, CanbusState.slotValues[key]);
        }
    }

    /**
     * This builds the same frame as sendLevelPacket. It is run on volume change and volume state
     * events.
     */
    public static void sendSettingsPacket() {
        // packet holds everything after the 227 header. It is prefilled with 32, although all five
        // positions are overwritten below.
        int[] packet = new int[5];

        for (int index = 0; index < 5; ++index) {
            packet[index] = 32;
        }

        // The first packet byte is the count of bytes that follow the command byte: here 161 plus
        // three data bytes. The same rule holds for the 6, 11, 13 and 32 used by the other
        // builders and for the literal counts in the sendMcuData calls.
        packet[0] = 3;
        packet[1] = 161;
        packet[2] = getRecordFlag();
        packet[3] = computeIconCode();

        // The volume is capped at 30, so larger values still fit the range the frame carries.
        // Negative values are passed through as they are.
        if ((packet[4] = DataSound.sVolDst) > 30) {
            packet[4] = 30;
        }

        // frame puts 227 in front of the five packet bytes, giving 227, 3, 161, flag, icon,
        // volume.
        int[] frame = new int[6];
        frame[0] = 227;

        for (int index = 0; index < 5; ++index) {
            int next = index + 1;
            // The byte cast keeps only the low 8 bits, so values above 127 travel as their
            // unsigned bit pattern.
            frame[next] = (byte) packet[index];
        }

        ToolkitDev.writeMcu(frame);
    }

    /**
     * Used by sendDisplayState for source 1. The frame is command 162 followed by a band code, the
     * two bytes of DataRadio.sFreq, a channel number in 0..6 and two zeros, which makes the six
     * declared bytes.
     */
    public static void sendStatusPacket() {
        int[] packet = new int[8];

        for (int index = 0; index < 8; ++index) {
            packet[index] = 32;
        }

        packet[0] = 6;
        packet[1] = 162;

        // The subtraction maps 65536 to 0 and 65537 or 65538 to 1 or 2. Every other flag value,
        // including the small ones, sends 4.
        switch (DataRadio.sBand - 65536) {
            case 0:
                packet[2] = 1;
                break;
            case 1:
            case 2:
                packet[2] = 2;
                break;
            default:
                packet[2] = 4;
        }

        int timeValue = DataRadio.sFreq;
        // The value is split low byte first. For example, 1017 is sent as 249 then 3.
        packet[3] = timeValue & 255;
        packet[4] = timeValue >> 8 & 255;
        int timeOffset = DataRadio.sChannel;
        // The result is always in 0..6. Non-zero multiples of 6 map to 6 instead of 0, so 12 gives
        // 6, 7 gives 1 and 0 stays 0.
        if (timeOffset % 6 == 0 && timeOffset != 0) {
            packet[5] = 6;
        } else {
            packet[5] = (timeOffset & 255) % 6;
        }

        packet[6] = 0;
        packet[7] = 0;
        int[] frame = new int[9];
        frame[0] = 227;

        for (int index = 0; index < 8; ++index) {
            int next = index + 1;
            frame[next] = (byte) packet[index];
        }

        ToolkitDev.writeMcu(frame);
    }

    /**
     * Used by sendDisplayState for source 4. The frame is command 164 followed by eleven bytes: a
     * fixed 15, a disc byte, a fixed 64, the track, 0, minutes, seconds, two spaces, the track
     * again and 0.
     */
    public static void sendClockPacket() {
        int[] packet = new int[13];

        for (int index = 0; index < 13; ++index) {
            packet[index] = 32;
        }

        packet[0] = 11;
        packet[1] = 164;
        packet[2] = 15;

        // Position 3 is 64 while DataDvd.sExistDiscOnDvd is non-zero, and 0 otherwise.
        if (DataDvd.sExistDiscOnDvd != 0) {
            packet[3] = 64;
        } else {
            packet[3] = 0;
        }

        // packet[2] and packet[4] are fixed. Position 3 carries 64 only while alarmFlag is set.
        packet[4] = 64;
        packet[5] = DataMain.sTrack & 255;
        packet[6] = 0;
        int seconds = DataMain.sPlayTime;
        // The minutes are not capped; 125 seconds gives 2 and 5. Minutes above 255 wrap in the
        // byte cast.
        packet[7] = seconds / 60;
        packet[8] = seconds % 60;
        packet[9] = 32;
        packet[10] = 32;
        // The low byte of DataMain.sTrack appears again here, the same value as position 5.
        packet[11] = DataMain.sTrack & 255;
        packet[12] = 0;
        int[] frame = new int[14];
        frame[0] = 227;

        for (int index = 0; index < 13; ++index) {
            int next = index + 1;
            frame[next] = (byte) packet[index];
        }

        ToolkitDev.writeMcu(frame);
    }

    /**
     * Maps DataMain.sAppId to the info byte in position 2 of sendDateTime's frame, starting from
     * 13. Sources not listed give 0.
     */
    public final int computeInfoCode() {
        int result = 13;

        switch (DataMain.sAppId) {
            case 1:
                // For source 1, bands 65536 to 65538 give 1, bands 0 and 1 give 4, and any other
                // band gives 0.
                switch (DataRadio.sBand) {
                    case 65536:
                    case 65537:
                    case 65538:
                        result = 1;
                        break;
                    case 0:
                    case 1:
                        result = 4;
                        break;
                    default:
                        result = 0;
                        break;
                }
                break;
            case 2:
            case 3:
            case 12:
                result = 133;
                break;
            case 4:
                // Source 4 gives 6 only when DataDvd.sDeviceType is 1, and otherwise it keeps 13.
                if (DataDvd.sDeviceType == 1) {
                    result = 6;
                }
                break;
            case 5:
                result = 12;
                break;
            case 6:
                result = 8;
                break;
            case 7:
                result = 11;
                break;
            case 8:
            // Sources 8 and 10 keep the starting value 13, as does source 4 when alarmMode is not
            // 1.
            case 10:
                break;
            case 11:
                // For source 11, band 1 gives 1 and every other band gives 4.
                if (DataRadio.sBand == 1) {
                    result = 1;
                    break;
                } else {
                    result = 4;
                    break;
                }
            case 13:
                result = 21;
                break;
            default:
                result = 0;
                break;
        }

        // sHostBackcar 1 overrides every source and forces 16.
        if (DataMain.sHostBackcar == 1) {
            return 16;
        } else {
            return result;
        }
    }

    /**
     * Supplies the flag byte of the volume frame for both sendSettingsPacket and sendLevelPacket,
     * reading DataMain.sAccOn.
     */
    public static int getRecordFlag() {
        // This becomes the top bit of the flag byte, 128 when activeFlag is 1 and 0 otherwise.
        return DataMain.sAccOn == 1 ? 128 : 0;
    }

    /**
     * Runs from onStateRunnable, which the host queue and the radio band and frequency events
     * trigger.
     */
    public static void sendDisplayState() {
        sendLevelPacket();

        // The level frame is always sent. A second frame follows only for sources 1 and 4.
        switch (DataMain.sAppId) {
            case 1:
                sendStatusPacket();
                break;
            case 4:
                sendClockPacket();
        }
    }

    /**
     * Builds command 225 with the info code and twelve text bytes. For sources 4, 8 and 10 these
     * are three track digits, a space, four minute and second digits and four spaces, and for
     * other sources all twelve are spaces. onRefreshRunnable is its only caller.
     */
    public final void sendDateTime() {
        int[] packet = new int[15];
        packet[0] = 13;
        packet[1] = 225;
        packet[2] = computeInfoCode();

        for (int index = 3; index < 15; ++index) {
            packet[index] = 32;
        }

        // For any other source, the twelve text positions stay spaces, and only the info code in
        // packet[2] varies.
        switch (DataMain.sAppId) {
            case 4: {
                int track = DataDvd.sPlayTrack;
                // Each digit is sent as an ASCII character by adding 48. Track 123 becomes
                // '1','2','3', and values above 999 lose their leading digits.
                packet[3] = track / 100 % 10 + 48;
                packet[4] = track % 100 / 10 + 48;
                packet[5] = track % 10 + 48;
                int seconds = DataDvd.sPlayTime;
                // Whole hours are dropped, leaving minutes and seconds as four ASCII digits. 3725
                // seconds is sent as '0','2','0','5'. packet[6] stays a space as the separator.
                packet[7] = seconds % 3600 / 60 / 10 % 10 + 48;
                packet[8] = seconds % 3600 / 60 % 10 + 48;
                packet[9] = seconds % 60 / 10 % 10 + 48;
                packet[10] = seconds % 10 + 48;
                break;
            }
            case 8:
            case 10: {
                int track = DataMain.sTrack;
                packet[3] = track / 100 % 10 + 48;
                packet[4] = track % 100 / 10 + 48;
                packet[5] = track % 10 + 48;
                int seconds = DataMain.sPlayTime;
                packet[7] = seconds % 3600 / 60 / 10 % 10 + 48;
                packet[8] = seconds % 3600 / 60 % 10 + 48;
                packet[9] = seconds % 60 / 10 % 10 + 48;
                packet[10] = seconds % 10 + 48;
                break;
            }
        }

        int[] frame = new int[16];
        frame[0] = 227;

        for (int index = 0; index < 15; ++index) {
            int next = index + 1;
            // No byte cast is used here, and every value placed in packet is already below 256:
            // 13, 225, an info code of at most 133, ASCII digits and spaces.
            frame[next] = packet[index];
        }

        ToolkitDev.writeMcu(frame);
    }

    /**
     * Maps DataMain.sAppId to the icon byte of the volume frame. Every branch assigns result, so
     * the starting 3 is never returned as is.
     */
    public static int computeIconCode() {
        int result = 3;

        switch (DataMain.sAppId) {
            case 0:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
                result = 5;
                break;
            case 1:
                // Radio bands 65536, 65537 and 65538 give 1, 2 and 3, bands 0 and 1 give 4 and 5,
                // and anything else gives 0.
                switch (DataRadio.sBand) {
                    case 65536:
                        result = 1;
                        break;
                    case 65537:
                        result = 2;
                        break;
                    case 65538:
                        result = 3;
                        break;
                    case 0:
                        result = 4;
                        break;
                    case 1:
                        result = 5;
                        break;
                    default:
                        result = 0;
                }
                break;
            case 2:
                result = 10;
                break;
            case 4:
                // Source 4 maps device types 1, 2 and 3 to 7, 14 and 13, and any other type to 2.
                switch (DataDvd.sDeviceType) {
                    case 1:
                        result = 7;
                        break;
                    case 2:
                        result = 14;
                        break;
                    case 3:
                        result = 13;
                        break;
                    default:
                        result = 2;
                }
                break;
            default:
                result = 0;
        }

        // sHostBackcar 1 forces 5 regardless of source.
        if (DataMain.sHostBackcar == 1) {
            return 5;
        } else {
            return result;
        }
    }

    /**
     * Builds the same frame as sendSettingsPacket. For example, volume 35 with sAccOn 1, source 2
     * and sHostBackcar not 1 gives 227, 3, 161, -128, 10, 30.
     */
    public static void sendLevelPacket() {
        int[] packet = new int[5];

        for (int index = 0; index < 5; ++index) {
            packet[index] = 32;
        }

        packet[0] = 3;
        packet[1] = 161;
        packet[2] = getRecordFlag();
        packet[3] = computeIconCode();

        if ((packet[4] = DataSound.sVolDst) > 30) {
            packet[4] = 30;
        }

        int[] frame = new int[6];
        frame[0] = 227;

        for (int index = 0; index < 5; ++index) {
            int next = index + 1;
            frame[next] = (byte) packet[index];
        }

        ToolkitDev.writeMcu(frame);
    }

    /**
     * Called through showText by onTimeRunnable with command -28. The frame is 227, 32, the
     * command and 32 payload bytes, so 32 bytes follow the command.
     */
    public final void sendText(byte command, String text) {
        String str = text;

        if (text == null) {
            str = "";
        }

        // The size is 3 header bytes plus 32 payload bytes. Fifteen characters at two bytes each
        // fill 30, and the last two stay 0.
        int[] packet = new int[35];
        packet[0] = 227;
        packet[1] = 32;
        packet[2] = command;
        int count;

        // The text is cut to 15 UTF-16 units. An empty or null text still sends a frame whose
        // payload is all zeros.
        if (str.length() > 15) {
            count = 15;
        } else {
            count = str.length();
        }

        // each character is sent as two bytes, high byte first
        for (int index = 0; index < count; ++index) {
            // For a surrogate pair, codePointAt returns the full code point, but only its low 16
            // bits are sent, and the next index yields the low surrogate. A character in the basic
            // plane fits exactly: 'A' goes out as 0 then 65.
            int codePoint = str.codePointAt(index);
            int offset = index * 2;
            packet[offset + 3] = codePoint >> 8 & 255;
            packet[offset + 4] = codePoint & 255;
        }

        ToolkitDev.writeMcu(packet);
    }

    public final void sendPairedValue(int value, int cacheKey, int paramId, int item) {
        // Each paired value is sent to the MCU, reported to clients, and then cached, in that
        // order.
        ToolkitDev.writeMcu(227, 2, -83, (byte) item, (byte) value);
        CanbusHost.sendParam(paramId, value);

        if (this.mSph.get(cacheKey, 0) != value) {
            this.mSph.putDelay(cacheKey, value);
        }
    }

    public final void sendFlagsPacket() {
        // Bit 0 of the flag byte is always 0, and each value keeps only its low 8 bits. The three
        // trailing zeros pad the frame to the 10 declared bytes.
        ToolkitDev.writeMcu(227, 10, -118, (byte) (flagOne << 7 | flagTwo << 6 | flagThree << 5 | flagFour << 4 | flagFive << 3 | flagSix << 2 | flagSeven << 1), (byte) levelX, (byte) valueZ, (byte) valueB, (byte) valueD, (byte) valueF, (byte) valueH, 0, 0, 0);
    }

    /**
     * Same layout as sendFlagsPacket for the second page, on command -117. With only flagEight and
     * flagFourteen set, the flag byte is 130 and goes out as -126.
     */
    public final void sendLightFlags() {
        ToolkitDev.writeMcu(227, 10, -117, (byte) (flagEight << 7 | flagNine << 6 | flagTen << 5 | flagEleven << 4 | flagTwelve << 3 | flagThirteen << 2 | flagFourteen << 1), (byte) valueK, (byte) valueM, (byte) valueO, (byte) valueQ, (byte) valueS, (byte) valueU, 0, 0, 0);
    }

    /**
     * Every two-byte command in cmd goes through here as 227, 2, command, item, value, each cast
     * to a byte. For example, command 202 travels as -54.
     */
    public final void sendRaw(int command, int item, int value) {
        ToolkitDev.writeMcu(227, 2, (byte) command, (byte) item, (byte) value);
    }

    /**
     * Called by command 90. The length 4 covers the two copies of the byte plus the trailing 1 and
     * -1.
     */
    public final void sendSample(int value) {
        byte b = (byte) value;
        // The same byte is sent twice, followed by 1 and -1.
        ToolkitDev.writeMcu(227, 4, 27, b, b, 1, -1);
    }

    /**
     * Static forwarders that let the anonymous runnables reach instance members of the outer
     * object.
     */
    public static void refreshPanel(CAR_0252_WC2_PSAALL panel) {
        panel.sendDateTime();
    }

    /**
     * Returns mSph, the settings cache that the replay tick reads.
     */
    public static SharedPreferencesHelper getPacketBuilder(CAR_0252_WC2_PSAALL panel) {
        return panel.mSph;
    }

    public static void showText(CAR_0252_WC2_PSAALL panel, byte command, String text) {
        panel.sendText(command, text);
    }

    public static void sendCommandStatic(CAR_0252_WC2_PSAALL panel, int command, int item, int value) {
        panel.sendRaw(command, item, value);
    }

    /**
     * Called from frame -109 when the mode byte changes to 2 or 5. Unlike launchCanbusActivity,
     * this method does not catch a failure of startActivity.
     */
    public final void launchPsaActivity() {
        // The screen is not relaunched if it is already on top.
        if (!CanbusHost.getTopActivityClassName().equals("com.valdetra.carinfo.psa_all.PSA407CarCDC")) {
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.psa_all.PSA407CarCDC");
            intent.addCategory("android.intent.category.DEFAULT");
            // 268435456 is FLAG_ACTIVITY_NEW_TASK, which the platform needs when starting an
            // activity from a non-activity context.
            intent.setFlags(268435456);
            App.getInstance().startActivity(intent);
        }
    }

    /**
     * Opens the air screen when code 168 is pressed in frame 33 for the car types that set airKey.
     */
    public final void launchCanbusActivity() {
        // Any failure is printed and swallowed, so the key frame that triggered it finishes
        // normally.
        try {
            if (!CanbusHost.getTopActivityClassName().equals("com.valdetra.carinfo.air.Air_Activity_All_Toyota_prado_HP")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.air.Air_Activity_All_Toyota_prado_HP");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
