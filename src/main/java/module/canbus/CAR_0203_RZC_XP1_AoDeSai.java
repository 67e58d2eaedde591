/*
 * Decodes adapter frames for one vehicle family and writes commands back to the MCU through
 * ToolkitDev.writeMcu. parseFrame dispatches on the first packet byte: key frames become
 * CanbusKeys press and release events, radar and steering frames go to HandlerMain and
 * CanbusFactory, and status frames become numbered params. Several branches act only for a given
 * DataCanbus.sCanbusId or when DataCanbus.isAnalysisByServer is true. State carries over between
 * frames: matchedIndex and retryCount pair releases with presses, lastSide finds falling edges,
 * lastSource and lastLevel drive app switching, and radarEnabled picks the steering source. onInit
 * queues the clock and init tasks, restores the stored mode and subscribes the runnables to
 * notifiers. onRelease must undo all of that.
 */
package module.canbus;

import app.canbus.*;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import module.bt.DataBt;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.DataApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import app.sound.EqChannels;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import dev.ToolkitDev;
import module.radio.EventRadio;
import module.canbus.analysis.HandlerAnalysis;

public class CAR_0203_RZC_XP1_AoDeSai extends BaseModule {
    /**
     * Static, so it is shared by every instance and survives onRelease. It holds bit 7 of the last
     * -47 frame that passed the phone-state check and starts at 0.
     */
    public static int lastSide;
    /**
     * Preferences are named after the class's simple name. Key 1 holds the mode that onInit
     * restores and setMode writes. addTick in onInit is paired with removeTick in onRelease.
     */
    public SharedPreferencesHelper mSph;
    /**
     * Rows are {incoming key code, key id passed to CanbusKeys.setKeyState}. Lookups stop at the
     * first row whose code matches.
     */
    public int[][] levelMap = {
        {1, 7}, {2, 8}, {3, 4}, {4, 3}, {7, 2}, {8, 13},
        {9, 18}, {10, 26}, {23, 12}, {24, 18}, {48, 12}, {19, 3},
        {20, 16}, {22, 29}, {129, 7}, {130, 8}, {134, 12},
        {177, 7}, {178, 8}, {179, 4}, {180, 3}, {181, 5},
        {182, 16}, {184, 6}, {185, 16}, {186, 38}, {189, 3},
        {190, 4}, {145, 0}, {146, 3}, {147, 4}, {148, 3},
        {149, 4}, {150, 2}};
    /**
     * Uses the same row layout as levelMap but serves frame 120. Code 48 appears in both tables
     * with key 12. The rows for codes 29 and 30 are never used while DataMain.sAppId is 11.
     */
    public int[][] altLevelMap = {
        {17, 74}, {18, 75}, {19, 4}, {20, 3}, {21, 2}, {25, 26},
        {29, 4}, {30, 3}, {48, 12}};
    /**
     * Holds the unsigned key code, 0 to 255, of the latest frame 32 or 120 that reached the table
     * lookup.
     */
    public int currentCode;
    /**
     * Shared by frames 32 and 120, so it may hold a row index from either table, and each release
     * path checks it against its own table's length. It starts at 0, so a release before any match
     * reports row 0: key 7 on frame 32 and key 74 on frame 120. Frame 32 sets it to 255 after a
     * release.
     */
    public int matchedIndex;
    /**
     * At 0, frame 32 may report a press, and a reported press sets it to 1. retryTask raises it on
     * each run and returns it to 0 once it passes 5. A frame 32 release also clears it.
     */
    public byte retryCount;
    public final int channel;
    /**
     * startTask sets this to 4 and countdownTask counts it down. It never goes below 0.
     */
    public int countdown;
    public Runnable retryTask;
    /**
     * Holds the app id saved just before frame 124 opens the canbus app, and is later used to
     * return to that app. It starts at 0. A value of 11 is never saved and is never dispatched.
     */
    public int lastLevel;
    /**
     * Holds the last source byte acted on by frame 124. It starts at 0, so a first frame with
     * source 0 changes nothing.
     */
    public int lastSource;
    public Runnable countdownTask;
    public Runnable startTask;
    public Runnable gearTask;
    public Runnable initTask;
    /**
     * Set only by frame 125 subtype 8 and never cleared, so after that frame the frame 41 steering
     * path stays off for the life of the instance.
     */
    public boolean radarEnabled;
    public Runnable clockTask;
    /**
     * Static and clamped by setMode to 0, 1 or 2. It is not reset by onRelease.
     */
    public static int mode;
    /**
     * The index comes from a packet byte clamped to 11. Index 0 gives 600, 1 to 11 give 100 to
     * 1000, and anything above 11 gives 1000.
     */
    public final int[] levelValues = {600, 100, 120, 200, 300, 400, 500, 600, 700, 800, 900, 1000};

    /**
     * Builds every runnable as an inner class that reads and writes this instance's fields.
     * Nothing is scheduled or subscribed here; onInit does that.
     */
    public CAR_0203_RZC_XP1_AoDeSai() {
        this.mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
        this.channel = 1;
        this.countdown = 0;
        this.currentCode = 0;
        this.retryCount = 0;
        // Frame 32 passes this task to CanbusKeys.postTask on a reported press and to
        // CanbusKeys.scheduleTask on a release. When it runs, its only effect in this class is on
        // retryCount, which gates press reports in frame 32.
        this.retryTask = new Runnable() {
            public void run() {
                // Each run counts up. After more than 5 runs the task is passed to scheduleTask
                // again and the count restarts at 0.
                byte b = CAR_0203_RZC_XP1_AoDeSai.this.retryCount;
                // The count is reset as soon as it reaches 6, so the byte can never wrap.
                CAR_0203_RZC_XP1_AoDeSai.this.retryCount=++b;
                if (CAR_0203_RZC_XP1_AoDeSai.this.retryCount > 5) {
                    CanbusKeys.scheduleTask(CAR_0203_RZC_XP1_AoDeSai.this.retryTask);
                    CAR_0203_RZC_XP1_AoDeSai.this.retryCount = 0;
                }
            }
        };
        this.lastLevel = 0;
        this.lastSource = 0;
        // After startTask sets 4, the first three runs only count down and the fourth reaches 0
        // and sends time info. Once at 0, every run sends it.
        this.countdownTask = new Runnable() {
            public void run() {
                if (CAR_0203_RZC_XP1_AoDeSai.this.countdown > 0) {
                    CAR_0203_RZC_XP1_AoDeSai.this.countdown--;
                }
                if (CAR_0203_RZC_XP1_AoDeSai.this.countdown == 0) {
                    CommandPackets.sendTimeInfo();
                }
            }
        };
        // When analysis is by server it is notified by EqChannels.timerD and timerE. Each run sets
        // countdown back to 4, so countdownTask sends time info only after four of its own
        // notifications with no startTask run in between.
        this.startTask = new Runnable() {
            public void run() {
                CAR_0203_RZC_XP1_AoDeSai.this.countdown = 4;
                CommandPackets.sendVolumeLevel();
            }
        };
        // Subscribed to NE_APP_ID only for car type 196811, so it runs on each app id change and
        // reports to the MCU whether app 11 is current.
        gearTask = new Runnable() {
            @Override
            public void run() {
                // This sends 0 while currentAppId is 11 and 1 otherwise.
                if(DataMain.sAppId==11){
                    ToolkitDev.writeMcu(0xE3, -17, 1, 0);
                }else {
                    ToolkitDev.writeMcu(0xE3, -17, 1, 1);
                }
            }
        };
        // Queued once in onInit, only for car type 196811. It makes four writes of the same
        // command, each with a different sub-code and value 0.
        initTask=new Runnable() {
            @Override
            public void run() {
                ToolkitDev.writeMcu(0xE3, -112, 2, 0x7B, 0);
                ToolkitDev.writeMcu(0xE3, -112, 2, 0x7C, 0);
                ToolkitDev.writeMcu(0xE3, -112, 2, 0x30, 0);
                ToolkitDev.writeMcu(0xE3, -112, 2, 0x23, 0);
            }
        };
        this.radarEnabled = false;
        // Queued in onInit and removed in onRelease. Each run sends the current local date, time
        // and clock style in one MCU write.
        this.clockTask = new Runnable() {
            @Override
            public void run() {
                Time time = new Time(Time.getCurrentTimezone());
                time.setToNow();
                int hourFormat = !DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
                // Time.month is 0-based, so 1 is added. The year is sent as its offset from 2000,
                // so year 2000 + n goes out as n. The last value is 1 for 12-hour and 0 for
                // 24-hour display.
                ToolkitDev.writeMcu(227, -124, 7, (byte) (time.year - 2000), (byte) (time.month + 1),
                        (byte) time.monthDay, (byte) time.hour, (byte) time.minute, (byte) time.second, hourFormat);
            }
        };
    }

    /**
     * The order is fixed: ticking and the clock task start first, then the stored mode is restored
     * and resent, then notifiers are attached. The notifier subscriptions depend on
     * isAnalysisByServer and the car type, but onRelease removes them all unconditionally.
     */
    @Override
    public void onInit() {
        // Paired with mSph.removeTick in onRelease.
        this.mSph.addTick();
        CanbusFactory.addToQueueJ(clockTask);
        // This restores the stored mode. setMode also sends it to the MCU and publishes param
        // 1013.
        setMode(this.mSph.get(1, 0));
        // settings.mode is fixed at 1. It is separate from the static mode restored just above.
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.mode = 1;
        if (DataCanbus.isAnalysisByServer()) {
            EqChannels.timerD.addNotify(this.startTask, 1);
            EqChannels.timerE.addNotify(this.startTask, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(this.countdownTask, 1);
            EventRadio.NE_RADIO_BAND.addNotify(this.countdownTask, 1);
            EventMain.NE_APP_ID.addNotify(this.countdownTask, 1);
            EventMain.NE_MCU_ON.addNotify(this.countdownTask, 1);
            EventMain.NE_ARM_RESAT_ON.addNotify(this.countdownTask, 1);
        }
        // The gear and init tasks are added only for car type 196811, but onRelease removes them
        // unconditionally.
        if (DataCanbus.sCanbusId == 196811) {
            EventMain.NE_APP_ID.addNotify(this.gearTask, 1);
            CanbusFactory.addToQueueJ(this.initTask);
        }
    }

    /**
     * Requests other than 1, 100 and 1005 are ignored. None of the requests reads floats or
     * strings.
     */
    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {
        // Cases 1 and 1005 go through hasLength first. Case 100 needs at least one int and sends
        // only ints[0], truncated to a byte.
        switch (what) {
            case 1:
                if (!hasLength(ints, 2)) {
                    return;
                }

                // ints[0] is cast to a byte but ints[1] is passed as an int, so an ints[0] of 300
                // goes out as 44.
                ToolkitDev.writeMcu(227, -111, 2, (byte) ints[0], ints[1]);
                return;
            case 100:
                if (ints != null && ints.length > 0) {
                    ToolkitDev.writeMcu(227, -112, 2, 51, (byte) ints[0]);
                }
                return;
            case 1005:
                if (!hasLength(ints, 1)) {
                    return;
                }

                // Out-of-range values are clamped rather than rejected, so a request of 5 sets
                // mode 2.
                this.setMode(ints[0]);
                return;
            default:
                return;
        }
    }

    /**
     * This maps a raw radar level to a display level: 0 -> 15, 2 -> 3, 3 -> 7, 4 -> 9. Level 1 and
     * every other value give 0.
     */
    public final int mapLevel(int level) {
        int result = 0;
        switch (level) {
            case 0:
                return 15;
            case 1:
                return result;
            case 2:
                return 3;
            case 3:
                return 7;
            case 4:
                return 9;
            default:
                return result;
        }
    }

    /**
     * Every query gets null. Values reach clients only through register and the params sent during
     * parsing.
     */
    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    /**
     * packet[offset] is the frame type, and the fields start at offset + 2, so byte offset + 1 is
     * never read. Only frame 48 reads length. Every other branch indexes fixed positions, so the
     * caller must pass a frame long enough for its type.
     */
    @Override
    public void parseFrame(byte[] packet, int offset, int length) {
        // Frame types above 127 arrive as negative bytes, so -47 is type 0xD1.
        switch (packet[offset]) {
            case -47: {
                // This frame acts only for car type 262347. It is ignored while DataBt.sPhoneState
                // is 4 or 5, and overlay changes happen only while reverseState is 0.
                if (DataCanbus.sCanbusId != 262347) {
                    return;
                }
                int phoneState = DataBt.sPhoneState;
                if (phoneState != 4 && phoneState != 5) {
                    byte state = packet[3 + offset];
                    // The shift works on the sign-extended byte, but masking with 1 still yields
                    // the raw bit, so 0x80 gives bit7 = 1.
                    int bit7 = state >> 7 & 1;
                    int bit6 = state >> 6 & 1;
                    int bit2 = state >> 2 & 1;
                    if (DataMain.sHostBackcar == 0) {
                        if (DataCanbus.sDriverOnRight == 0) {
                            // A set bit 7 opens the right camera only if its app is not already on
                            // top, so repeated frames do not reopen it.
                            if (bit7 == 1) {
                                if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                    HandlerCanbus.OpenRightCamera();
                                }
                            } else if (bit6 != 1 && bit6 != 0) {
                                if (bit7 != 1 && JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                    HandlerCanbus.CloseRightCamera();
                                }
                            } else if (bit6 == 1) {
                                // With bit 7 clear, a set bit 6 toggles the overlay: it is hidden
                                // if on top and shown otherwise.
                                if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                    HandlerCanbus.CloseRightCamera();
                                } else if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                    HandlerCanbus.OpenRightCamera();
                                }
                            } else if (bit6 == 0 && bit7 != 1 && lastSide != bit7
                                    && JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                // This hides only on the frame where bit 7 falls from 1 to 0,
                                // because lastSide still holds the previous frame's bit 7.
                                HandlerCanbus.CloseRightCamera();
                            }
                        } else if (bit2 == 1) {
                            // With a nonzero reverseSetting, bit 2 alone decides: set shows the
                            // overlay and clear hides it.
                            if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                HandlerCanbus.OpenRightCamera();
                            }
                        } else if (bit2 != 1 && JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                            HandlerCanbus.CloseRightCamera();
                        }
                    }
                    // This is updated on every frame that passes the phone check, including while
                    // reverseState is nonzero, so the edge check compares against the latest
                    // frame.
                    lastSide = bit7;
                }
                break;
            }
            case 32: {
                // Without support and outside car type 196811, only code 24 with state 1 is used.
                // It toggles between the com.valdetra.canbus app and the previous app.
                if (!DataCanbus.isAnalysisByServer() && DataCanbus.sCanbusId != 196811) {
                    // On this path every other frame is dropped, including the release of code 24.
                    if (packet[2+offset] != 24 || packet[3+offset] != 1) {
                        break;
                    }
                    if (JumpPage.topApp().equals("com.valdetra.canbus")) {
                        JumpPage.bringFrontToBack();
                        break;
                    }

                    JumpPage.canbus();
                    break;
                }

                byte code = packet[2+offset];
                byte state = packet[3+offset];
                // Masking makes the code unsigned, so the byte 0x81 becomes 129 and matches the
                // row {129, 7}. No row has code 0, so a code of 0 never matches.
                this.currentCode = code & 255;
                int index = 0;
                // The first matching row wins. matchedIndex changes only on a match, so an unknown
                // code keeps the previous value and leaves index equal to levelMap.length.
                while(true) {
                    if(index >= this.levelMap.length) {
                        break;
                    }
                    if(this.currentCode != this.levelMap[index][0]) {
                        ++index;
                        continue;
                    }
                    if(this.currentCode != 0) {
                        this.matchedIndex = index;
                        break;
                    }
                    break;
                }

                if (this.currentCode != 10) {
                    // State 0 is a release. It reports the key remembered from the last matched
                    // code rather than this frame's code, then 255 marks nothing pending, so a
                    // repeated release sends nothing.
                    if((state & 255) == 0) {
                        if(matchedIndex < this.levelMap.length && matchedIndex != 255) {
                            CanbusKeys.setKeyState(this.levelMap[matchedIndex][1], 1);
                            CanbusKeys.scheduleTask(this.retryTask);
                            this.retryCount = 0;
                        }
                        matchedIndex=255;
                    }else{
                        // retryCount stays nonzero from a press until a release resets it, so
                        // repeated press frames report the key only once.
                        if(index < this.levelMap.length && this.retryCount == 0) {
                            byte b = this.retryCount;
                            this.retryCount=++b;
                            // Here setKeyState gets 0 for a press and 1 for a release, the reverse
                            // of the frame's state byte. For example, code 3 matches row 2, {3,
                            // 4}: the press frame sends key 4 with 0, and the release frame sends
                            // key 4 with 1 through matchedIndex 2.
                            CanbusKeys.setKeyState(this.levelMap[index][1], 0);
                            CanbusKeys.postTask(this.retryTask);
                        }
                    }
                }else if((state & 255) == 1) {
                    // Code 10 skips levelMap and reacts only to state 1. It sends a 0-then-1 pair
                    // for key 26 during phone states 3, 4 or 5, and for key 6 otherwise.
                    int phoneState = DataBt.sPhoneState;
                    if(phoneState != 3 && phoneState != 4 && phoneState != 5) {
                        CanbusKeys.setKeyState(6, 0);
                        CanbusKeys.setKeyState(6, 1);
                    }else{
                        CanbusKeys.setKeyState(26, 0);
                        CanbusKeys.setKeyState(26, 1);
                    }
                }
                break;
            }
            // Only the four display levels are updated. Unlike frame 35, this frame never shows or
            // hides the radar.
            case 34:
                if (DataCanbus.isAnalysisByServer()) {
                    HandlerMain.radarRl(mapLevel(packet[offset + 2] & 255));
                    HandlerMain.radarRml(mapLevel(packet[offset + 3] & 255));
                    HandlerMain.radarRmr(mapLevel(packet[offset + 4] & 255));
                    HandlerMain.radarRr(mapLevel(packet[offset + 5] & 255));
                }
                break;
            // For car type 196811 the frame is decoded into params and the branch breaks, so the
            // radar path below is never reached. For other car types, the radar path runs only
            // when analysis is by server.
            case 35: {
                if (DataCanbus.sCanbusId == 196811) {
                    byte first = packet[offset + 2];
                    byte second = packet[offset + 3];
                    byte unitFlags = packet[offset + 6];
                    CanbusFactory.sendParam(10, first >> 7 & 1);
                    CanbusFactory.sendParam(11, first >> 6 & 1);
                    CanbusFactory.sendParam(12, first >> 5 & 1);
                    CanbusFactory.sendParam(13, first >> 3 & 1);
                    CanbusFactory.sendParam(14, first >> 2 & 1);
                    CanbusFactory.sendParam(18, second >> 7 & 1);
                    CanbusFactory.sendParam(19, second >> 6 & 1);
                    CanbusFactory.sendParam(20, second >> 5 & 1);
                    // Param 21 carries the low nibble of the second byte, a value from 0 to 15.
                    CanbusFactory.sendParam(21, second & 0xF);
                    int leftIndex = offset + 4;
                    byte left = packet[leftIndex];
                    int rightIndex = offset + 5;
                    byte right = packet[rightIndex];
                    // This property swaps which byte feeds the left and right temperature params.
                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        left = packet[rightIndex];
                        right = packet[leftIndex];
                    }
                    // raw 0 -> -2, raw 31 -> -3, raw outside 1..28 -> -1; bit 0 of unitFlags selects the scale
                    int leftTemp = left & 255;
                    // In range, raw 1 to 28 maps to raw * 5 + 155 when bit 0 is clear (1 -> 160,
                    // 28 -> 295). When bit 0 is set it maps to raw * 10 + 590 (1 -> 600, 28 ->
                    // 870).
                    CanbusFactory.sendParam(27,
                            leftTemp != 0
                            ? leftTemp != 31
                            ? leftTemp >= 1 && leftTemp <= 28
                            ? (unitFlags & 1) == 0 ? leftTemp * 5 + 155 : leftTemp * 10 + 590 : -1 : -3
                            : -2);
                    // The right byte goes through the same rules as the left one. For example, raw
                    // 10 gives 205 when bit 0 of unitFlags is clear and 690 when it is set.
                    int rightTemp = right & 255;
                    CanbusFactory.sendParam(28,
                            rightTemp != 0
                            ? rightTemp != 31
                            ? rightTemp >= 1 && rightTemp <= 28
                            ? (unitFlags & 1) == 0 ? rightTemp * 5 + 155 : rightTemp * 10 + 590 : -1 : -3
                            : -2);
                    CanbusFactory.sendParam(65, unitFlags >> 7 & 1);
                    CanbusFactory.sendParam(16, unitFlags >> 6 & 1);
                    // Param 37 reports the same bit 0 that chose the scale for params 27 and 28.
                    CanbusFactory.sendParam(37, unitFlags & 1);
                    break;
                }
                if (DataCanbus.isAnalysisByServer()) {
                    int rearLeftIndex = offset + 2;
                    int rearLeft = packet[rearLeftIndex] & 255;
                    int rearMidLeftIndex = offset + 3;
                    int rearMidLeft = packet[rearMidLeftIndex] & 255;
                    int rearMidRightIndex = offset + 4;
                    int rearMidRight = packet[rearMidRightIndex] & 255;
                    int rearRightIndex = offset + 5;
                    int rearRight = packet[rearRightIndex] & 255;
                    // All four readings at zero hide the radar. Otherwise the radar is shown only
                    // when some reading changed and reverseState is 0, and showing it arms a
                    // countdown of 4 for radarHideTask.
                    if (rearLeft == 0 && rearMidLeft == 0 && rearMidRight == 0 && rearRight == 0) {
                        HandlerMain.radar(0);
                    } else if ((CommandPackets.RadarFl != rearLeft || CommandPackets.RadarFml != rearMidLeft
                            || CommandPackets.RadarFmr != rearMidRight
                            || CommandPackets.RadarFr != rearRight) && DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        CommandPackets.radarnum = 4;
                        HandlerAnalysis.add1STick(CommandPackets.countdownTask);
                    }
                    // These are stored on every frame, so identical repeats do not show the radar
                    // again.
                    CommandPackets.RadarFl = rearLeft;
                    CommandPackets.RadarFml = rearMidLeft;
                    CommandPackets.RadarFmr = rearMidRight;
                    CommandPackets.RadarFr = rearRight;
                    HandlerMain.radarFl(mapLevel(packet[rearLeftIndex] & 255));
                    HandlerMain.radarFml(mapLevel(packet[rearMidLeftIndex] & 255));
                    HandlerMain.radarFmr(mapLevel(packet[rearMidRightIndex] & 255));
                    HandlerMain.radarFr(mapLevel(packet[rearRightIndex] & 255));
                }
                break;
            }
            case 36:
                int param;
                // Bits 0 and 1 of byte 2 are never read.
                byte keys = packet[offset +2];
                int param_up = keys >> 6 & 0x01;
                int param_down = keys >> 7 & 0x01;
                int param_mode = keys >> 4 & 0x01;
                int param_set = keys >> 5 & 0x01;
                int param_last = keys >> 3 & 0x01;
                param = keys >> 2 & 0x01;
                // A nonzero reverseSetting swaps the up and down bits between params 1 and 2. The
                // other params are unchanged.
                if(DataCanbus.sDriverOnRight == 0) {
                    CanbusFactory.sendParam(1, param_up);
                    CanbusFactory.sendParam(2, param_down);
                    CanbusFactory.sendParam(3, param_mode);
                    CanbusFactory.sendParam(4, param_set);
                    CanbusFactory.sendParam(5, param_last);
                    CanbusFactory.sendParam(0, param);
                }else{
                    CanbusFactory.sendParam(1, param_down);
                    CanbusFactory.sendParam(2, param_up);
                    CanbusFactory.sendParam(3, param_mode);
                    CanbusFactory.sendParam(4, param_set);
                    CanbusFactory.sendParam(5, param_last);
                    CanbusFactory.sendParam(0, param);
                }
                break;
            // The steering angle comes from bytes 2 and 3. Frame 125 subtype 8 makes the same call
            // with 540 in place of 4608 as the last argument.
            case 41:
                // Once a 125/8 frame has set radarEnabled, it stays true and this steering source
                // is ignored.
                if (!this.radarEnabled) {
                    CanbusFactory.sendSteerAngleSigned16(packet[offset +2], packet[offset +3], true, 4608);
                }
                break;
            // The name is taken as length - 2 bytes starting at offset + 2, so length counts from
            // offset and must be at least 2.
            case 48:
                if (DataCanbus.sCanbusId == 196811) {
                    // The bytes from offset + 2 are decoded with the platform default charset.
                    CanbusFactory.setDisplayName(new String(packet, offset + 2, length - 2));
                }
                break;
            // Subtype bytes other than 1 and 2 are ignored. Both subtypes write params 104 to 109
            // from their own byte positions, so the later frame overwrites the earlier one's
            // values.
            case 51:
                switch (packet[offset + 2]) {
                    case 1: {
                        CanbusFactory.sendParam(98, packet[3 + offset] & 255);
                        // Multi-byte fields are big-endian. Masking after the shift drops sign
                        // extension, so bytes 0x80 0x00 give 32768 rather than a negative value.
                        CanbusFactory.sendParam(99, packet[4 + offset] << 8 & 65280 | packet[5 + offset] & 255);
                        CanbusFactory.sendParam(100, packet[6 + offset] << 8 & 65280 | packet[7 + offset] & 255);
                        CanbusFactory.sendParam(101, packet[8 + offset] << 8 & 65280 | packet[9 + offset] & 255);
                        // Three bytes form a 24-bit value, so 0x01 0x00 0x00 gives 65536.
                        CanbusFactory.sendParam(102, 16711680 & packet[10 + offset] << 16 | packet[11 + offset] << 8 & 65280 | packet[12 + offset] & 255);
                        CanbusFactory.sendParam(103, packet[13 + offset] << 8 & 65280 | packet[14 + offset] & 255);
                        // Byte 15 packs two-bit fields at bits 0-1, 2-3 and 4-5, and single flags
                        // at bits 6 and 7.
                        CanbusFactory.sendParam(104, packet[15 + offset] & 3);
                        CanbusFactory.sendParam(105, packet[15 + offset] >> 2 & 3);
                        CanbusFactory.sendParam(106, packet[15 + offset] >> 4 & 3);
                        CanbusFactory.sendParam(107, packet[15 + offset] >> 6 & 1);
                        CanbusFactory.sendParam(108, packet[15 + offset] >> 7 & 1);
                        // For example, a byte of 3 sends levelValues[3], which is 200, and a byte
                        // of 200 is clamped to 11 and sends 1000.
                        int levelIndex = packet[16 + offset] & 255;

                        if (levelIndex < 0) {
                            levelIndex = 0;
                        } else if (levelIndex > 11) {
                            levelIndex = 11;
                        }

                        CanbusFactory.sendParam(109, this.levelValues[levelIndex]);
                        break;
                    }
                    // The layout is shifted: the packed fields for 104 to 108 come from byte 18
                    // and the level index from byte 19.
                    case 2: {
                        CanbusFactory.sendParam(110, packet[3 + offset] << 16 & 16711680 | packet[4 + offset] << 8 & 65280 | packet[5 + offset] & 255);
                        CanbusFactory.sendParam(111, packet[6 + offset] << 8 & 65280 | packet[7 + offset] & 255);
                        CanbusFactory.sendParam(112, packet[8 + offset] << 16 & 16711680 | packet[9 + offset] << 8 & 65280 | packet[10 + offset] & 255);
                        CanbusFactory.sendParam(113, packet[11 + offset] << 8 & 65280 | packet[12 + offset] & 255);
                        CanbusFactory.sendParam(114, 16711680 & packet[13 + offset] << 16 | packet[14 + offset] << 8 & 65280 | packet[15 + offset] & 255);
                        CanbusFactory.sendParam(115, packet[16 + offset] << 8 & 65280 | packet[17 + offset] & 255);
                        CanbusFactory.sendParam(104, packet[18 + offset] & 3);
                        CanbusFactory.sendParam(105, packet[18 + offset] >> 2 & 3);
                        CanbusFactory.sendParam(106, packet[18 + offset] >> 4 & 3);
                        CanbusFactory.sendParam(107, packet[18 + offset] >> 6 & 1);
                        CanbusFactory.sendParam(108, packet[18 + offset] >> 7 & 1);
                        int levelIndex = packet[19 + offset] & 255;

                        if (levelIndex < 0) {
                            levelIndex = 0;
                        } else if (levelIndex > 11) {
                            levelIndex = 11;
                        }

                        CanbusFactory.sendParam(109, this.levelValues[levelIndex]);
                        break;
                    }
                }
                break;
            // Follows the press and release shape of frame 32, but with altLevelMap. There is no
            // retryCount gate, and matchedIndex is not set to 255 after a release, so every
            // repeated release frame reports the same key again. For example, code 17 sends key 74
            // with 0 on a press and key 74 with 1 on the release.
            case 120: {
                byte code = packet[2 + offset];
                byte state = packet[3 + offset];
                this.currentCode = code & 255;
                int index = 0;
                while (true) {
                    if (index >= this.altLevelMap.length) {
                        break;
                    }
                    if (this.currentCode != this.altLevelMap[index][0]) {
                        ++index;
                        continue;
                    }
                    if (this.currentCode != 0) {
                        this.matchedIndex = index;
                        break;
                    }
                    break;
                }
                // Codes 29 and 30 are dropped while currentAppId is 11.
                if (this.currentCode == 29 || this.currentCode == 30) {
                    if (DataMain.sAppId == 11) {
                        break;
                    }
                }
                // Unlike frame 32, this frame does not suppress repeats. A release reports the key
                // of the last matched code.
                if ((state & 255) != 0) {
                    if (index < this.altLevelMap.length) {
                        CanbusKeys.setKeyState(this.altLevelMap[index][1], 0);
                    }
                } else if (this.matchedIndex < this.altLevelMap.length) {
                    CanbusKeys.setKeyState(this.altLevelMap[this.matchedIndex][1], 1);
                }
                break;
            }
            case 121: {
                byte high = packet[offset + 2];
                // This is a nine-bit value with bit 0 of byte 2 as bit 8, so high 1 and low 0x2C
                // give 300.
                CanbusFactory.sendParam(122, packet[3 + offset] & 255 | (high & 1) << 8);
                break;
            }
            // Bytes 2 to 11 are read without checking length, so this frame must carry at least 12
            // bytes from offset.
            case 124:
                byte source = packet[offset +2];
                byte d1 = packet[offset +3];
                byte d2 = packet[offset +4];
                byte d3 = packet[offset +5];
                byte d4 = packet[offset +6];
                byte d5 = packet[offset +7];
                byte d6 = packet[offset +8];
                byte d7 = packet[offset +9];
                byte d8 = packet[offset +10];
                byte d9 = packet[offset + 11];
                // source is a signed byte, so a value of 0x80 is sent as -128.
                CanbusFactory.sendParam(118, source);
                // Param 119 takes d1 as its high byte. Params 120 and 121 are little-endian, so
                // d4..d6 of 0x01 0x02 0x03 give 0x030201.
                CanbusFactory.sendParam(119, d1 << 16 | ((d2 & 255) << 8 | d3 & 255));
                CanbusFactory.sendParam(120, (d4 & 255) | ((d5 & 255) << 8) | ((d6 & 255) << 16));
                // Param 121 takes d7 as its low byte, d8 as the middle byte and d9 as the high
                // byte.
                CanbusFactory.sendParam(121, ((d9 & 255) << 16) | ((d7 & 255) | ((d8 & 255) << 8)));
                // Only a change of source acts. Sources 1 and 2 launch the app after storing the
                // current app id, but only when neither that id nor the stored one is 11. Any
                // other source returns and redispatches the stored id.
                if (this.lastSource != source) {
                    // For example, lastSource 0 and a source-1 frame while app 5 is current save 5
                    // and open the canbus app. A later source-0 frame moves the car settings app
                    // back if it is on top, then dispatches app 5. Because lastLevel starts at 0,
                    // a first change to another source before any source 1 or 2 dispatches app id
                    // 0.
                    if (source == 1 || source == 2) {
                        if (this.lastLevel != 11 && DataMain.sAppId != 11) {
                            this.lastLevel = DataMain.sAppId;
                        }
                        JumpPage.canbus();
                    } else {
                        if (JumpPage.isAppTopByPrefix(DataApp.sAppCarSettingsPrefix)) {
                            JumpPage.bringFrontToBack();
                        }
                        if (this.lastLevel != 11) {
                            JumpPage.AppByAppId(this.lastLevel);
                            DataMain.sCmd.appId(this.lastLevel);
                        }
                    }

                    this.lastSource = source;
                }
                break;
            case 125:
                // Only subtypes 1, 3 and 8 are handled, and any other subtype is ignored.
                switch (packet[offset + 2] & 255) {
                    case 1:
                        // This property picks which light handler receives bits 3 and 4 of byte 3.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            CommandPackets.updateLightTimers(packet[3 + offset] >> 3 & 1, packet[3 + offset] >> 4 & 1, 0);
                        } else {
                            CommandPackets.applyLightStates(packet[3 + offset] >> 3 & 1, packet[3 + offset] >> 4 & 1, 0);
                        }
                        break;
                    case 3:
                        // This is a little-endian 16-bit value divided by 100, so bytes 0x10 0x27
                        // give 10000, which is sent as 100.
                        CanbusFactory.sendParam(1031, (packet[4+offset] << 8  & 65280 | packet[3+offset] & 255) / 100);
                        // The same scaled value is also pushed to the DataCanbus.MCLS callbacks
                        // under index 1049, with 1 as the first element.
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1, (packet[4+offset] << 8  & 65280 | packet[3+offset] & 255) / 100}, null, null);
                        break;
                    case 8:
                        CanbusFactory.sendSteerAngleSigned16(packet[3+offset], packet[4+offset], true, 540);
                        this.radarEnabled = true;
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Removes every registration onInit can make, including ones that onInit skipped because of
     * the car type or the analysis mode. The static fields mode and lastSide are not reset.
     */
    @Override
    public void onRelease() {
        this.mSph.removeTick();
        CanbusFactory.removeFromQueueJ(clockTask);
        EventMain.NE_APP_ID.removeNotify(this.gearTask);
        CanbusFactory.removeFromQueueJ(this.initTask);
        EqChannels.timerD.removeNotify(this.startTask);
        EqChannels.timerE.removeNotify(this.startTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.countdownTask);
        EventRadio.NE_RADIO_BAND.removeNotify(this.countdownTask);
        EventMain.NE_APP_ID.removeNotify(this.countdownTask);
        EventMain.NE_MCU_ON.removeNotify(this.countdownTask);
        EventMain.NE_ARM_RESAT_ON.removeNotify(this.countdownTask);
    }

    /**
     * Sends the current DataCanbus.DATA entry for the requested index to this one callback only.
     */
    @Override
    public void register(IModuleCallback request, int index, int flags) {
        // Only indices 0 to 122 are answered; all others are ignored.
        if(index >= 0 && index < 123) {
            ModuleCallbackList.update(request, index, DataCanbus.DATA[index]);
        }
    }

    /**
     * The mode is clamped to 0..2. The MCU byte differs from the mode: mode 0 sends 1, mode 1
     * sends 0 and mode 2 sends 2. The cache is written only when the mode differs from the stored
     * value.
     */
    public final void setMode(int mode) {
        if(mode < 0) {
            mode = 0;
        }else if(mode > 2) {
            mode = 2;
        }
        // The static field is updated before the MCU write, so every instance sees the new mode.
        // Param 1013 is sent on every call, even when the mode has not changed.
        CAR_0203_RZC_XP1_AoDeSai.mode = mode;
        if(mode == 0) {
            ToolkitDev.writeMcu(227, -58, 2, 64, 1);
        }else if(mode == 1) {
            ToolkitDev.writeMcu(227, -58, 2, 64, 0);
        }

        if(mode == 2) {
            ToolkitDev.writeMcu(227, -58, 2, 64, 2);
        }

        CanbusFactory.sendParam(1013, CAR_0203_RZC_XP1_AoDeSai.mode);
        if(this.mSph.get(1, 0) == CAR_0203_RZC_XP1_AoDeSai.mode) {
            return;
        }

        this.mSph.putDelay(1, CAR_0203_RZC_XP1_AoDeSai.mode);
    }
}
