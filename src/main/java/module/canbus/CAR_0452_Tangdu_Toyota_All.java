/*
 * Bridges a car data bus and the head unit in both directions. Incoming frames reach parseFrame,
 * which checks them against frameSpan and then decodes fixed byte offsets. The results go out as
 * numbered params through CanbusFactory, as radar readings through HandlerMain, and as system key
 * presses through codeTable. Rows for params 109 and 138 are kept in slotVales and rowValues so
 * that register can replay them later. Outgoing traffic always goes through ToolkitDev.writeMcu:
 * cmd turns UI requests into frames, and the Runnables that onInit registers send the clock, the
 * display status, the ACC and model frames, and step values. onInit and onRelease must stay
 * paired, because onRelease removes exactly the tasks and notifiers that onInit adds.
 */
package module.canbus;

import app.canbus.*;

import dev.ToolkitDev;
import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ObjApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import app.sound.EqChannels;
import app.sound.EqState;
import util.ToolkitMath;
import util.ModuleCallbackList;
import module.radio.DataRadio;
import module.sound.EventSound;

/**
 * Turns incoming frames into params, key events and level settings. Sends settings, touches, the
 * time, the model code and the display status out as MCU frames.
 */
public class CAR_0452_Tangdu_Toyota_All extends BaseModule
{
    /**
     * 37 steps from 0 to 63, rising by 3, then by 2, then by 1. The table is indexed by a channel
     * count clamped to 0..36.
     */
    public static final int[] stepTable = new int[]{0, 3, 6, 9, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 38, 40, 42, 44, 46, 48, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63};
    public int mode;
    /**
     * Last key code received in a command 32 frame, stored unsigned. Only parseFrame writes it,
     * and it keeps its value between frames.
     */
    public int currentCode;
    /**
     * Row of codeTable matched by the most recent command 32 frame whose code was found, or 255
     * once a release has been handled. A release frame lifts the key in this row, so a release
     * carrying code 0 or an unknown code still lifts the last key matched.
     */
    public int matchIndex = 255;
    /**
     * One {index, value} pair per slot for param 109. Command 35 fills it and register replays it.
     * Each entry is replaced only when CanbusFactory.sendCommand accepts the new pair.
     */
    public int[][] slotVales;
    /**
     * Fifteen {index, value} pairs for param 138. Command 39 fills them under the same replacement
     * rule as slotVales, and register replays them.
     */
    public int[][] rowValues;
    /**
     * Searched from the top by command 32, and column 1 is passed to CanbusKeys.sendKey. Several
     * received codes share one system key; for example, 3 and 20 both give 4.
     */
    public int[][] codeTable;
    /**
     * Sends the current local time as command 130. onInit adds it with CanbusFactory.addToQueueJ
     * and onRelease removes it.
     */
    public Runnable timeSyncTask;
    /**
     * Queued together with timeSyncTask. It runs sendDisplayStatus through the static
     * refreshState.
     */
    public Runnable refreshTask;
    /**
     * Countdown shared by startTask and pollTask. It starts at 0 here, and both tasks reload it to
     * 5.
     */
    public int retryCount;
    /**
     * Attached to EventMain.NE_ACC_ON in onInit, so it runs on ACC events.
     */
    public Runnable startTask;
    /**
     * Scheduled through CanbusKeys.schedule. It cancels itself when the countdown runs out, and
     * onRelease also cancels it.
     */
    public Runnable pollTask;
    /**
     * Sends a stepTable value as command 132. It is attached to EventSound.NE_VOL_SRC only when
     * the last source is 8978884.
     */
    public Runnable tempTask;
    
    /**
     * Builds the tables and the Runnables only. Nothing is registered, queued or sent until onInit
     * runs.
     */
    public CAR_0452_Tangdu_Toyota_All() {
        // Row counts must match the five and fifteen values parsed for commands 35 and 39 and the
        // loops in registerCallbackWithMask. Rows start null.
        slotVales = new int[5][];
        rowValues = new int[15][];
        mode = 0;
        currentCode = 0;
        // Pairs of {received key code, key sent to the system}
        codeTable = new int[][] { { 1, 7 }, { 2, 8 }, { 3, 4 }, { 4, 3 }, { 7, 2 }, { 8, 13 }, { 9, 18 }, { 10, 26 }, { 19, 3 }, { 20, 4 }, { 21, 6 }, { 22, 29 }, { 129, 7 }, { 130, 8 }, { 131, 3 }, { 132, 4 }, { 133, 3 }, { 134, 4 }, { 135, 0 }, { 136, 2 }, { 177, 54 }, { 178, 54 }, { 179, 74 }, { 180, 75 }, { 181, 16 }, { 182, 12 }, { 208, 62 } };
        timeSyncTask = new Runnable() {
            @Override
            public void run() {
                // A new Time is made on every run and reads the current zone each time, so a
                // change of zone shows up on the next run. Each field then passes through a byte
                // cast, which leaves values from 0 to 127 unchanged.
                final Time time = new Time(Time.getCurrentTimezone());
                time.setToNow();
                // Month in android.text.format.Time runs 0 to 11, hence + 1. The year goes as its
                // offset from 2000. The count 6 covers year, month, day, hour, minute and a
                // trailing 0.
                ToolkitDev.writeMcu(new int[] { 227, 130, 6, (byte)(time.year - 2000), (byte)(time.month + 1), (byte)time.monthDay, (byte)time.hour, (byte)time.minute, 0 });
            }
        };
        refreshTask = new Runnable() {
            @Override
            public void run() {
                // Runs refreshState with the enclosing instance, because the static helper needs
                // an explicit module reference.
                refreshState(CAR_0452_Tangdu_Toyota_All.this);
            }
        };
        // Reset to 0 here. The countdown only becomes meaningful once startTask first loads 5.
        retryCount = 0;
        startTask = new Runnable() {
            @Override
            public void run() {
                // Each run of startTask resets the countdown to 5, so a new start gives another
                // four rounds of frames.
                CanbusKeys.schedule(pollTask);
                retryCount = 5;
            }
        };
        pollTask = new Runnable() {
            @Override
            public void run() {
                // The decrement comes first, so starting from 5 the frames go out on four runs.
                // The fifth run cancels the task and reloads 5 for the next start.
                --retryCount;
                if (retryCount > 0) {
                    // Every MCU frame here is {227, command, count, data...}, where count is the
                    // number of data values that follow, e.g. 1 for this single accOn value.
                    ToolkitDev.writeMcu(new int[]{227, 129, 1, DataMain.sAccOn});
                    // The four setup frames go out only while ACC is on. With ACC off, the round
                    // sends just the ACC state, and the 132 and model frames below where they
                    // apply.
                    if (DataMain.sAccOn == 1) {
                        // Command 144 is the same one that cmd type 2 forwards from the UI. Here
                        // it goes out with first values 50 and 48 and second value 0.
                        ToolkitDev.writeMcu(new int[]{227, 144, 2, 50, 0});
                        ToolkitDev.writeMcu(new int[]{227, 144, 2, 48, 0});
                        // Commands 137 and 138 each carry a single data value of 0.
                        ToolkitDev.writeMcu(new int[]{227, 137, 1, 0});
                        ToolkitDev.writeMcu(new int[]{227, 138, 1, 0});
                    }
                    // Only these two sources get the extra 132 frame with the ACC state.
                    if (CanBusState.lastSource == 8978884 || CanBusState.lastSource == 1835462) {
                        // This is the same command 132 that cmd type 1 forwards. Here the first
                        // value is 8 and the second is the ACC state, while tempTask uses first
                        // value 7.
                        ToolkitDev.writeMcu(new int[]{227, 132, 2, 8, DataMain.sAccOn});
                    }
                    // Report the car model to the MCU
                    switch (CanBusState.lastSource) {
                        case 9961925:
                        case 10027461:
                        case 10092997: {
                            // Every model frame is command 226 with one data value, and only that
                            // value differs between the cases. The frame goes out again on each of
                            // the four rounds.
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 1});
                            break;
                        }
                        case 10158533: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 2});
                            break;
                        }
                        case 10224069:
                        case 10289605: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 3});
                            break;
                        }
                        case 9109959:
                        case 10420677: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 6});
                            break;
                        }
                        case 10355141: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 5});
                            break;
                        }
                        case 9175495:
                        case 11272645: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 18});
                            break;
                        }
                        case 9241031:
                        case 11338181: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 19});
                            break;
                        }
                        case 10486213:
                        case 10551749: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 8});
                            break;
                        }
                        case 10617285: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 9});
                            break;
                        }
                        case 10682821: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 10});
                            break;
                        }
                        case 10748357:
                        case 10813893: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 11});
                            break;
                        }
                        case 11403717:
                        case 11469253: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 20});
                            break;
                        }
                        case 10879429: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 12});
                            break;
                        }
                        case 10944965: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 13});
                            break;
                        }
                        case 11010501: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 14});
                            break;
                        }
                        case 11534789: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 21});
                            break;
                        }
                        case 11076037: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 15});
                            break;
                        }
                        case 11141573: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 16});
                            break;
                        }
                        case 11600325: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 22});
                            break;
                        }
                        case 11207109: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 17});
                            break;
                        }
                        case 11665861: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 23});
                            break;
                        }
                        // These four sources each send model value 0, so the MCU receives the same
                        // frame for all of them.
                        case 9896389: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 0});
                            break;
                        }
                        case 9765317: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 0});
                            break;
                        }
                        case 9830853: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 0});
                            break;
                        }
                        case 9044423: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 0});
                            break;
                        }
                        case 11731397: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 24});
                            break;
                        }
                        case 11796933: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 25});
                            break;
                        }
                        case 11862469: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 26});
                            break;
                        }
                        case 11928005:
                        case 11993541: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 27});
                            break;
                        }
                        case 12059077: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 28});
                            break;
                        }
                        case 12124613: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 29});
                            break;
                        }
                        case 12190149: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 30});
                            break;
                        }
                        case 12255685: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 31});
                            break;
                        }
                        case 12321221: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 32});
                            break;
                        }
                        case 12386757: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 33});
                            break;
                        }
                        case 9306567: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 34});
                            break;
                        }
                        case 9372103: {
                            ToolkitDev.writeMcu(new int[]{227, 226, 1, 35});
                            break;
                        }
                        // A source with no case here sends no model frame.
                        default: {
                            break;
                        }
                    }
                }
                else {
                    // CanbusKeys.cancel stops further runs of the scheduled task. Without it the
                    // task would keep decrementing and reloading instead of stopping after its
                    // rounds.
                    CanbusKeys.cancel(pollTask);
                    retryCount = 5;
                }
            }
        };
        // Each run reads EqState.channelCount as it is at that moment, so the step sent always
        // follows the latest count.
        tempTask = new Runnable() {
            @Override
            public void run() {
                // channelCount is clamped to 0..36, the last index of stepTable, so any count maps
                // to a step. For example, 5 gives 14 and 40 gives 63.
                ToolkitDev.writeMcu(new int[]{227, 132, 2, 7, getStepTable()[ToolkitMath.clamp(EqState.channelCount, 0, 36)]});
            }
        };
    }
    
    /**
     * Static bridge that lets the anonymous refreshTask call the instance method through an
     * explicit module reference.
     */
    public static void refreshState(final CAR_0452_Tangdu_Toyota_All module) {
        module.sendDisplayStatus();
    }
    
    /**
     * Returns the shared static array itself, so a write through the result changes the table for
     * tempTask and every other caller.
     */
    public static int[] getStepTable() {
        return CAR_0452_Tangdu_Toyota_All.stepTable;
    }
    
    /**
     * Sets EqState.filteredValue from the last source. Source 8978884, the one that also gets
     * tempTask, gets 30, and every other source gets 18.
     */
    @Override
    public void initVolume() {
        if (CanBusState.lastSource != 8978884) {
            EqState.filteredValue = 18;
        }
        else {
            EqState.filteredValue = 30;
        }
    }
    
    /**
     * Fills the settings flags first and then registers the ACC notifier, the two queued tasks
     * and, for one source, the volume notifier. onRelease undoes each of these registrations.
     */
    @Override
    public void onInit() {
        // Assigns a new one-element array, so any package list held before is replaced, not
        // extended.
        settings.packageNames = new String[] { "com.valdetra.canbus" };
        settings.mainFlag = 1;
        settings.subFlag = 1;
        settings.sideFlag = 1;
        settings.lockFlag = 0;
        settings.extraFlag = 1;
        settings.resetFlag = 0;
        // 1 is Configuration.ORIENTATION_PORTRAIT; the side flag is cleared in portrait.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            settings.sideFlag = 0;
        }
        // startTask runs on ACC on events and starts each new set of pollTask rounds.
        EventMain.NE_ACC_ON.addNotify(startTask, 1);
        // Both tasks are added to the J queue here and removed in onRelease. When they run is
        // decided by CanbusFactory.
        CanbusFactory.addToQueueJ(timeSyncTask);
        CanbusFactory.addToQueueJ(refreshTask);
        // Only these two sources set layoutMode. Any other source keeps whatever value settings
        // already holds.
        switch (CanBusState.lastSource) {
            case 8978884: {
                settings.layoutMode = 1;
                // tempTask is registered only for this source, so step frames go out only for it.
                EventSound.NE_VOL_SRC.addNotify(tempTask, 1);
                break;
            }
            case 8913348: {
                settings.layoutMode = 0;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Maps UI request types to MCU frames or params. Types 0 to 4 each forward two values under
     * their own command byte, types 6 and 35 set a param, type 34 handles the air screen, and type
     * 1029 forwards a touch. Every case checks the array length first, so a short or null array
     * sends nothing. Unknown types and the float and string arrays are ignored.
     */
    @Override
    public void cmd(final int type, final int[] int_array, final float[] float_array, final String[] string_array) {
        switch (type) {
            case 0: {
                // hasIntValues rejects null and arrays shorter than two, so reading int_array[1]
                // below stays in range.
                if (!hasIntValues(int_array, 2)) {
                    break;
                }
                // Both values are passed on as given, with no range check, and the count in the
                // frame is fixed at 2.
                ToolkitDev.writeMcu(new int[] { 227, 131, 2, int_array[0], int_array[1] });
                break;
            }
            case 1: {
                if (!hasIntValues(int_array, 2)) {
                    break;
                }
                // Command 132 also carries the ACC frame in pollTask, with first value 8, and the
                // step frame in tempTask, with first value 7.
                ToolkitDev.writeMcu(new int[] { 227, 132, 2, int_array[0], int_array[1] });
                break;
            }
            case 2: {
                if (!hasIntValues(int_array, 2)) {
                    break;
                }
                // Command 144 is the one pollTask sends with first values 50 and 48 after ACC on.
                ToolkitDev.writeMcu(new int[] { 227, 144, 2, int_array[0], int_array[1] });
                break;
            }
            case 3: {
                if (!hasIntValues(int_array, 2)) {
                    break;
                }
                ToolkitDev.writeMcu(new int[] { 227, 224, 2, int_array[0], int_array[1] });
                break;
            }
            case 4: {
                if (!hasIntValues(int_array, 2)) {
                    break;
                }
                ToolkitDev.writeMcu(new int[] { 227, 141, 2, int_array[0], int_array[1] });
                break;
            }
            case 35: {
                if (!hasIntValues(int_array, 1)) {
                    break;
                }
                // Only param 169 is set. Unlike type 6, no MCU frame goes out for this type.
                CanbusFactory.sendParam(169, int_array[0]);
                break;
            }
            case 6: {
                if (!hasIntValues(int_array, 1)) {
                    break;
                }
                CanbusFactory.sendParam(170, int_array[0]);
                // Param 170 is stored, and the same value is also sent to the MCU.
                ToolkitDev.writeMcu(new int[] { 227, 229, 1, int_array[0] });
                break;
            }
            case 34: {
                if (!hasIntValues(int_array, 1)) {
                    break;
                }
                // 1 opens the air screen unless it is already on top. 0 sends key 62 pressed and
                // then released, one full tap. Other values do nothing.
                if (int_array[0] == 1) {
                    // equals is called on the returned name, so getTopActivityClassName must
                    // return a non-null string here.
                    if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.air.Air_Activity_Tangdu_YL_Toyota_Prdao_UI")) {
                        // launchAirActivity repeats this same check, so the outer check only saves
                        // the call.
                        this.launchAirActivity();
                        break;
                    }
                    break;
                }
                else if (int_array[0] == 0) {
                    CanbusKeys.sendKey(62, 0);
                    CanbusKeys.sendKey(62, 1);
                    break;
                }
                break;
            }
            case 1029: {
                // hasIntValues(int_array, 3) makes sure the action at index 0 and the coordinates
                // at indexes 1 and 2 are present before they are scaled.
                if (hasLength(int_array, 2) && hasIntValues(int_array, 3)) {
                    // Scale the touch position to 0..255
                    final int n = int_array[1] * 255 / ObjApp.getWidth();
                    // Example: y 360 on a 720-high screen gives 127; integer division truncates.
                    final int n2 = int_array[2] * 255 / ObjApp.getHeight();
                    // Action 0 sends flag 1 and action 1 sends flag 0; other actions send nothing.
                    if (int_array[0] == 0) {
                        // Three data values follow the count: scaled x, scaled y and the touch
                        // flag.
                        ToolkitDev.writeMcu(new int[] { 227, 133, 3, n, n2, 1 });
                        break;
                    }
                    if (int_array[0] == 1) {
                        ToolkitDev.writeMcu(new int[] { 227, 133, 3, n, n2, 0 });
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
        }
    }
    
    /**
     * Decodes one frame that starts at offset n. Byte n is the command, data starts at n + 2, and
     * byte n + 1 is never read. n2 is used only by command 48, as the frame length. Apart from
     * params, radar and key events, the cases change only currentCode, matchIndex, the radar
     * fields in CommandPackets, slotVales and rowValues.
     */
    @Override
    public void parseFrame(final byte[] byte_array, int n, final int n2) {
        // The guard keeps every fixed-offset read below inside the array. frameSpan gives, per
        // command, the highest offset read plus one, counted from n. A new field read in a case
        // needs its span raised too, or the read can throw ArrayIndexOutOfBoundsException.
        if (byte_array == null || n < 0 || n >= byte_array.length || byte_array.length - n < frameSpan(byte_array[n])) {
            return;
        }
        // byte_array[n] is a signed byte, so a command from 128 up arrives negative and falls to
        // default. Every case listed here is below 128.
        switch (byte_array[n]) {
            case 48: {
                // The name takes bytes n + 2 to n + n2 - 1, and both checks keep that range inside
                // the array; n2 below 2 sends nothing. The bytes are decoded with the platform
                // default charset.
                if (n2 >= 2 && n2 <= byte_array.length - n) {
                    CanbusFactory.setDisplayName(new String(byte_array, n + 2, n2 - 2));
                }
                break;
            }
            case 49: {
                // Shifting a negative byte sign-extends it, and the mask after the shift drops
                // those bits. For example, (byte)0xA5 >> 4 & 0xF is 10, and the low nibble is 5.
                CanbusFactory.sendParam(139, new int[] { byte_array[n + 2] >> 4 & 0xF });
                CanbusFactory.sendParam(140, byte_array[n + 2] >> 0 & 0xF);
                CanbusFactory.sendParam(141, new int[] { byte_array[n + 3] >> 4 & 0xF });
                CanbusFactory.sendParam(142, byte_array[n + 3] >> 0 & 0xF);
                CanbusFactory.sendParam(143, new int[] { byte_array[n + 4] >> 4 & 0xF });
                CanbusFactory.sendParam(144, byte_array[n + 4] >> 0 & 0xF);
                // The whole byte is sent unsigned, from 0 to 255, as a plain int rather than an
                // array.
                CanbusFactory.sendParam(145, byte_array[n + 5] & 0xFF);
                break;
            }
            case 53: {
                // Unlike 49, the low nibble is read first here. Low nibbles go to 29 and 30, high
                // nibbles to 31 and 32.
                CanbusFactory.sendParam(29, new int[] { byte_array[n + 2] >> 0 & 0xF });
                CanbusFactory.sendParam(31, byte_array[n + 2] >> 4 & 0xF);
                CanbusFactory.sendParam(30, new int[] { byte_array[n + 3] >> 0 & 0xF });
                CanbusFactory.sendParam(32, byte_array[n + 3] >> 4 & 0xF);
                break;
            }
            case 83: {
                // Bits 7 to 4 of byte n + 2 become four single flags. Bits 3 and 2 are not read,
                // and bits 1 and 0 form a value from 0 to 3.
                CanbusFactory.sendParam(153, new int[] { byte_array[n + 2] >> 7 & 0x1 });
                CanbusFactory.sendParam(154, byte_array[n + 2] >> 6 & 0x1);
                CanbusFactory.sendParam(155, byte_array[n + 2] >> 5 & 0x1);
                CanbusFactory.sendParam(156, byte_array[n + 2] >> 4 & 0x1);
                CanbusFactory.sendParam(157, byte_array[n + 2] >> 0 & 0x3);
                // Byte n + 3 gives flags from bits 7 to 5, and byte n + 4 gives flags from bits 7
                // and 6. The lower bits of both are ignored.
                CanbusFactory.sendParam(158, new int[] { byte_array[n + 3] >> 7 & 0x1 });
                CanbusFactory.sendParam(159, byte_array[n + 3] >> 6 & 0x1);
                CanbusFactory.sendParam(160, byte_array[n + 3] >> 5 & 0x1);
                CanbusFactory.sendParam(161, new int[] { byte_array[n + 4] >> 7 & 0x1 });
                CanbusFactory.sendParam(162, byte_array[n + 4] >> 6 & 0x1);
                break;
            }
            case 102: {
                // Only byte n + 4 is read, yet frameSpan still demands five bytes from the
                // command, so shorter frames are dropped.
                CanbusFactory.sendParam(151, new int[] { byte_array[n + 4] >> 7 & 0x1 });
                CanbusFactory.sendParam(152, byte_array[n + 4] >> 6 & 0x1);
                break;
            }
            case 30: {
                // The four bytes at n + 2 to n + 5 go in order to radarRl, radarRml, radarRmr and
                // radarRr, each passed through encodeTurboMode first. Unlike command 29, no change
                // check or display switch happens here.
                HandlerMain.radarRl(CommandPackets.encodeTurboMode(byte_array[n + 2]));
                HandlerMain.radarRml(CommandPackets.encodeTurboMode(byte_array[n + 3]));
                HandlerMain.radarRmr(CommandPackets.encodeTurboMode(byte_array[n + 4]));
                HandlerMain.radarRr(CommandPackets.encodeTurboMode(byte_array[n + 5]));
                break;
            }
            case 104: {
                // Bits 0 to 5 of one byte map in order to params 163 to 168. Bits 6 and 7 are
                // ignored.
                CanbusFactory.sendParam(163, new int[] { byte_array[n + 2] >> 0 & 0x1 });
                CanbusFactory.sendParam(164, byte_array[n + 2] >> 1 & 0x1);
                CanbusFactory.sendParam(165, byte_array[n + 2] >> 2 & 0x1);
                CanbusFactory.sendParam(166, byte_array[n + 2] >> 3 & 0x1);
                CanbusFactory.sendParam(167, byte_array[n + 2] >> 4 & 0x1);
                CanbusFactory.sendParam(168, byte_array[n + 2] >> 5 & 0x1);
                break;
            }
            case 29: {
                // n moves forward here. Below, n - 3 .. n are the original n + 2 .. n + 5, and n +
                // 1 is the original n + 6.
                n += 2;
                final int radarFl = byte_array[n] & 0xFF;
                ++n;
                final int radarFml = byte_array[n] & 0xFF;
                ++n;
                final int radarFmr = byte_array[n] & 0xFF;
                ++n;
                final int radarFr = byte_array[n] & 0xFF;
                // When all four readings are zero, radar(0) is sent and the change check is
                // skipped.
                if (radarFl == 0 && radarFml == 0 && radarFmr == 0 && radarFr == 0) {
                    HandlerMain.radar(0);
                }
                else if (CommandPackets.RadarFl != radarFl || CommandPackets.RadarFml != radarFml || CommandPackets.RadarFmr != radarFmr || CommandPackets.RadarFr != radarFr) {
                    if (DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        CommandPackets.radarnum = 4;
                        CanbusKeys.schedule(CommandPackets.countdownTask);
                    }
                }
                // Stored on every frame, all-zero ones included, so the next frame is compared
                // with this one.
                CommandPackets.RadarFl = radarFl;
                CommandPackets.RadarFml = radarFml;
                CommandPackets.RadarFmr = radarFmr;
                CommandPackets.RadarFr = radarFr;
                // These calls use the raw signed bytes from the same four offsets that the
                // unsigned copies above came from.
                HandlerMain.radarFl(CommandPackets.encodeTurboMode(byte_array[n + -3]));
                HandlerMain.radarFml(CommandPackets.encodeTurboMode(byte_array[n + -2]));
                HandlerMain.radarFmr(CommandPackets.encodeTurboMode(byte_array[n + -1]));
                HandlerMain.radarFr(CommandPackets.encodeTurboMode(byte_array[n]));
                // Byte n + 6 holds four flags in bits 7 to 4 and a three-bit value in bits 0 to 2.
                // Bit 3 is not read.
                CanbusFactory.sendParam(146, new int[] { byte_array[n + 1] >> 7 & 0x1 });
                CanbusFactory.sendParam(147, byte_array[n + 1] >> 6 & 0x1);
                CanbusFactory.sendParam(148, byte_array[n + 1] >> 5 & 0x1);
                CanbusFactory.sendParam(149, byte_array[n + 1] >> 4 & 0x1);
                CanbusFactory.sendParam(150, byte_array[n + 1] >> 0 & 0x7);
                break;
            }
            case 31: {
                // The low nibble goes to 99, the top bit to 100, and the whole next byte to 101.
                // Bits 4 to 6 of n + 2 are not read.
                CanbusFactory.sendParam(99, byte_array[n + 2] >> 0 & 0xF);
                CanbusFactory.sendParam(100, byte_array[n + 2] >> 7 & 0x1);
                CanbusFactory.sendParam(101, byte_array[n + 3] & 0xFF);
                break;
            }
            case 32: {
                // Stored unsigned, so the codes from 129 up in codeTable can match. A signed read
                // would give negative values that never match.
                this.currentCode = (byte_array[n + 2] & 0xFF);
                // Linear search. Received codes in codeTable are unique, so the first hit is the
                // only one. If none matches, i ends at codeTable.length and no press is sent.
                int i = 0;
                while (i < this.codeTable.length) {
                    if (this.currentCode != this.codeTable[i][0]) {
                        ++i;
                        continue;
                    }
                    // Code 0 is not in the table, so it neither updates matchIndex nor sends a
                    // press.
                    if (this.currentCode != 0) {
                        this.matchIndex = i;
                    }
                    break;
                }
                // A state other than 0 or 1 sends nothing and leaves matchIndex where the search
                // put it.
                final int keyState = byte_array[n + 3] & 0xFF;
                if (keyState == 1) {
                    // Key pressed
                    if (i < this.codeTable.length) {
                        // i is the row the search found. A press with an unknown code sends
                        // nothing and leaves matchIndex on the previous key.
                        CanbusKeys.sendKey(this.codeTable[i][1], 0);
                    }
                    break;
                }
                if (keyState == 0) {
                    // Key released: release the last pressed key
                    if (this.matchIndex < this.codeTable.length && this.matchIndex != 255) {
                        // Example: a press with code 3 stores row 2 and sends key 4 down. A
                        // release with code 0 finds no row, so matchIndex stays 2 and key 4 goes
                        // up.
                        CanbusKeys.sendKey(this.codeTable[this.matchIndex][1], 1);
                    }
                    // 255 means no key held; the table has far fewer rows, so it never names a
                    // row.
                    this.matchIndex = 255;
                }
                break;
            }
            case 33: {
                // The unit byte goes into the top 8 bits of the values; the 16-bit values are
                // big-endian. Example: bytes 0x01, 0x2C with unit 2 give 300 | 2 << 24 = 33554732.
                // Param 105 carries no unit.
                final int unitBits = (byte_array[n + 8] & 0xFF) << 24;
                CanbusFactory.sendParam(104, (byte_array[n + 2] & 0xFF) << 8 | (byte_array[n + 3] & 0xFF) | unitBits);
                CanbusFactory.sendParam(105, (byte_array[n + 4] & 0xFF) << 8 | (byte_array[n + 5] & 0xFF));
                // Bytes n + 6 and n + 7 form the third value in the same big-endian order, even
                // though the expression names the low byte first.
                CanbusFactory.sendParam(106, new int[] { (byte_array[n + 7] & 0xFF) | (byte_array[n + 6] & 0xFF) << 8 | unitBits });
                break;
            }
            case 34: {
                // Example: unit 1 with bytes 0xFF, 0xFF gives 1 << 24 = 16777216 for param 107,
                // because the invalid value is replaced by 0 before the unit is ORed in.
                final int unitBits = (byte_array[n + 2] & 0xFF) << 24;
                final int value = (byte_array[n + 3] & 0xFF) << 8 | (byte_array[n + 4] & 0xFF);
                // 0xFFFF marks an invalid value
                CanbusFactory.sendParam(107, unitBits | (value == 65535 ? 0 : value));
                // Param 110 gets the bare unit byte.
                CanbusFactory.sendParam(110, byte_array[n + 2] & 0xFF);
                break;
            }
            case 35: {
                // Same unit-and-value layout as command 34, sent here as param 108. The unit also
                // tags each of the five slot values below.
                final int unitBits = (byte_array[n + 2] & 0xFF) << 24;
                final int value = (byte_array[n + 3] & 0xFF) << 8 | (byte_array[n + 4] & 0xFF);
                CanbusFactory.sendParam(108, (value == 65535 ? 0 : value) | unitBits);
                // Five big-endian values at n + 5 .. n + 14, each tagged with its index k. The new
                // array replaces slotVales[k] only when sendCommand returns true; until then the
                // entry stays null.
                for (int k = 0; k < 5; ++k) {
                    final int[] array = new int[2];
                    array[0] = k;
                    // For k = 0 the pair sits at n + 5 and n + 6, and for k = 4 at n + 13 and n +
                    // 14, the last byte that frameSpan allows for.
                    final int offset = n + k * 2;
                    array[1] = (byte_array[offset + 6] & 0xFF) | (byte_array[offset + 5] & 0xFF) << 8 | unitBits;
                    // The previous row for k is passed along with the new pair, so on the first
                    // frame that argument is null.
                    if (CanbusFactory.sendCommand(109, array, this.slotVales[k])) {
                        this.slotVales[k] = array;
                    }
                }
                break;
            }
            case 36: {
                // With reverseFlag set, bits 6 and 7 trade places between params 1 and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, byte_array[n + 2] >> 6 & 0x1);
                    CanbusFactory.sendParam(2, byte_array[n + 2] >> 7 & 0x1);
                }
                else {
                    CanbusFactory.sendParam(1, byte_array[n + 2] >> 7 & 0x1);
                    CanbusFactory.sendParam(2, byte_array[n + 2] >> 6 & 0x1);
                }
                // Bit 4 goes to param 3 and bit 5 to param 4, against bit order. Bits 0 to 2 are
                // not read.
                CanbusFactory.sendParam(3, byte_array[n + 2] >> 4 & 0x1);
                CanbusFactory.sendParam(4, byte_array[n + 2] >> 5 & 0x1);
                CanbusFactory.sendParam(5, byte_array[n + 2] >> 3 & 0x1);
                break;
            }
            case 37: {
                final byte flags = byte_array[n + 2];
                // Each flag is tested against its mask and turned into exactly 0 or 1. Bits 4 and
                // 3 are not read.
                CanbusFactory.sendParam(111, (flags & 0x80) == 0 ? 0 : 1);
                CanbusFactory.sendParam(112, (flags & 0x40) == 0 ? 0 : 1);
                CanbusFactory.sendParam(113, (flags & 0x20) == 0 ? 0 : 1);
                CanbusFactory.sendParam(114, (flags & 0x4) == 0 ? 0 : 1);
                // Only bits 0 and 1 of the flags become the unit, placed at bit 24.
                final int unitBits = (flags & 0x3) << 24;
                // 0xFF marks an invalid value
                final int value1 = byte_array[n + 3] & 0xFF;
                // 0xFF is sent as 16777215 (0xFFFFFF), all 24 low bits set. No reading from 0 to
                // 254 can produce that, so it stays distinct after the unit is ORed in.
                CanbusFactory.sendParam(115, (value1 == 255 ? 16777215 : value1) | unitBits);
                final int value2 = byte_array[n + 4] & 0xFF;
                CanbusFactory.sendParam(116, (value2 == 255 ? 16777215 : value2) | unitBits);
                final int value3 = byte_array[n + 5] & 0xFF;
                CanbusFactory.sendParam(117, (value3 == 255 ? 16777215 : value3) | unitBits);
                final int value4 = byte_array[n + 6] & 0xFF;
                CanbusFactory.sendParam(118, (value4 == 255 ? 16777215 : value4) | unitBits);
                final int value5 = byte_array[n + 7] & 0xFF;
                // Same rule as the four above, with the operands in the other order. The result is
                // identical.
                CanbusFactory.sendParam(119, unitBits | (value5 != 255 ? value5 : 16777215));
                break;
            }
            case 38: {
                CanbusFactory.sendParam(120, new int[] { byte_array[n + 2] >> 7 & 0x1 });
                // Byte n + 2 packs a flag in bit 7, a three-bit value in bits 4 to 6, and two-bit
                // values in bits 2 to 3 and 0 to 1.
                CanbusFactory.sendParam(121, byte_array[n + 2] >> 4 & 0x7);
                CanbusFactory.sendParam(122, byte_array[n + 2] >> 2 & 0x3);
                CanbusFactory.sendParam(123, byte_array[n + 2] >> 0 & 0x3);
                CanbusFactory.sendParam(124, new int[] { byte_array[n + 3] >> 7 & 0x1 });
                CanbusFactory.sendParam(125, byte_array[n + 3] >> 6 & 0x1);
                CanbusFactory.sendParam(126, byte_array[n + 3] >> 5 & 0x1);
                CanbusFactory.sendParam(127, byte_array[n + 3] >> 4 & 0x1);
                CanbusFactory.sendParam(128, byte_array[n + 3] >> 0 & 0x7);
                CanbusFactory.sendParam(128, byte_array[n + 3] >> 0 & 0x7);
                CanbusFactory.sendParam(129, new int[] { byte_array[n + 4] >> 7 & 0x1 });
                CanbusFactory.sendParam(130, byte_array[n + 4] >> 6 & 0x1);
                CanbusFactory.sendParam(131, byte_array[n + 4] >> 5 & 0x1);
                CanbusFactory.sendParam(132, byte_array[n + 4] >> 4 & 0x1);
                CanbusFactory.sendParam(133, byte_array[n + 4] >> 3 & 0x1);
                CanbusFactory.sendParam(134, new int[] { byte_array[n + 5] >> 7 & 0x1 });
                CanbusFactory.sendParam(135, byte_array[n + 5] >> 6 & 0x1);
                // Only the low two bits of n + 6 and the low three bits of n + 7 are read.
                CanbusFactory.sendParam(136, byte_array[n + 6] >> 0 & 0x3);
                CanbusFactory.sendParam(137, byte_array[n + 7] >> 0 & 0x7);
                break;
            }
            case 39: {
                final int unitBits = (byte_array[n + 2] & 0xFF) << 24;
                // Fifteen big-endian values at n + 3 .. n + 32 share the unit from n + 2.
                // rowValues[l] is replaced under the same rule as slotVales.
                for (int l = 0; l < 15; ++l) {
                    final int[] array = new int[2];
                    array[0] = l;
                    // For l = 0 the pair sits at n + 3 and n + 4, and for l = 14 at n + 31 and n +
                    // 32, which is why frameSpan gives 33.
                    final int offset = n + l * 2;
                    array[1] = (byte_array[offset + 4] & 0xFF) | (byte_array[offset + 3] & 0xFF) << 8 | unitBits;
                    if (CanbusFactory.sendCommand(138, array, this.rowValues[l])) {
                        this.rowValues[l] = array;
                    }
                }
                break;
            }
            case 40: {
                // Byte n + 2 gives eight single-bit params. Bit 4 goes to 34, out of the 10 to 17
                // run, and param 16 comes later from byte n + 6.
                CanbusFactory.sendParam(10, new int[] { byte_array[n + 2] >> 7 & 0x1 });
                CanbusFactory.sendParam(11, byte_array[n + 2] >> 6 & 0x1);
                CanbusFactory.sendParam(12, byte_array[n + 2] >> 5 & 0x1);
                CanbusFactory.sendParam(34, byte_array[n + 2] >> 4 & 0x1);
                CanbusFactory.sendParam(13, byte_array[n + 2] >> 3 & 0x1);
                CanbusFactory.sendParam(14, byte_array[n + 2] >> 2 & 0x1);
                CanbusFactory.sendParam(15, byte_array[n + 2] >> 1 & 0x1);
                CanbusFactory.sendParam(17, byte_array[n + 2] >> 0 & 0x1);
                // The listed models take params 18 to 20 from byte 11 instead of byte 3, and they
                // also send 22 to 24. All other models never send 22 to 24.
                if (CanBusState.lastSource != 11403717 && CanBusState.lastSource != 11469253 && CanBusState.lastSource != 11928005 && CanBusState.lastSource != 11993541 && CanBusState.lastSource != 12255685 && CanBusState.lastSource != 12321221) {
                    CanbusFactory.sendParam(18, new int[] { byte_array[n + 3] >> 7 & 0x1 });
                    CanbusFactory.sendParam(19, byte_array[n + 3] >> 6 & 0x1);
                    CanbusFactory.sendParam(20, byte_array[n + 3] >> 5 & 0x1);
                }
                else {
                    // These models carry two 2-bit modes and a sync bit in byte 11
                    final int modeByte = byte_array[n + 11];
                    // Mode to (first, second): 0 → (0, 0), 1 → (1, 0), 2 → (1, 1), 3 → (0, 1). The
                    // rear mode below uses the same table.
                    final int frontMode = modeByte >> 0 & 0x3;
                    int frontFirst;
                    int frontSecond;
                    if (frontMode == 1) {
                        frontFirst = 1;
                        frontSecond = 0;
                    }
                    else if (frontMode == 2) {
                        frontFirst = 1;
                        frontSecond = 1;
                    }
                    else if (frontMode == 3) {
                        frontFirst = 0;
                        frontSecond = 1;
                    }
                    else {
                        frontFirst = 0;
                        frontSecond = 0;
                    }
                    final int rearMode = modeByte >> 2 & 0x3;
                    int rearFirst;
                    int rearSecond;
                    if (rearMode == 1) {
                        rearFirst = 1;
                        rearSecond = 0;
                    }
                    else if (rearMode == 2) {
                        rearFirst = 1;
                        rearSecond = 1;
                    }
                    else if (rearMode == 3) {
                        rearFirst = 0;
                        rearSecond = 1;
                    }
                    else {
                        rearFirst = 0;
                        rearSecond = 0;
                    }
                    int frontSync;
                    int rearSync;
                    // A set sync bit also forces both second flags to 1, whatever the modes gave.
                    if ((modeByte >> 4 & 0x1) == 1) {
                        frontSync = 1;
                        rearSecond = 1;
                        frontSecond = 1;
                        rearSync = 1;
                    }
                    else {
                        frontSync = 0;
                        rearSync = 0;
                    }
                    // Example: a mode byte of 0x16 gives front mode 2, rear mode 1 and the sync
                    // bit set, so params 18 to 20 become 1, 1, 1 and params 22 to 24 become 1, 1,
                    // 1.
                    CanbusFactory.sendParam(18, frontSync);
                    CanbusFactory.sendParam(19, frontFirst);
                    CanbusFactory.sendParam(20, frontSecond);
                    CanbusFactory.sendParam(22, rearSync);
                    CanbusFactory.sendParam(23, rearFirst);
                    CanbusFactory.sendParam(24, rearSecond);
                }
                // The low nibble of n + 3 is sent for every model, including the ones that skip
                // bits 5 to 7 of this byte.
                CanbusFactory.sendParam(21, byte_array[n + 3] >> 0 & 0xF);
                int leftTemp = byte_array[n + 4] & 0xFF;
                int rightTemp = byte_array[n + 5] & 0xFF;
                // Optionally swap left and right temperatures
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = byte_array[n + 5] & 0xFF;
                    rightTemp = byte_array[n + 4] & 0xFF;
                }
                // Temperature: 0 = low, 31 = high, 1..29 or 33..38 = level, else invalid
                if (leftTemp == 0) {
                    // Codes 0 and 31 become -2 and -3 and out-of-range codes become -1, so a
                    // negative param never collides with a real level.
                    CanbusFactory.sendParam(27, -2);
                }
                else if (leftTemp == 31) {
                    CanbusFactory.sendParam(27, -3);
                }
                else if ((leftTemp >= 1 && leftTemp <= 29) || (leftTemp >= 33 && leftTemp <= 38)) {
                    // Levels 1 to 29 and 33 to 38 pass through unchanged. 30, 32 and 39 to 255
                    // fall through to -1.
                    CanbusFactory.sendParam(27, leftTemp);
                }
                else {
                    CanbusFactory.sendParam(27, -1);
                }
                // The right side uses the same mapping and sends it as param 28.
                if (rightTemp == 0) {
                    CanbusFactory.sendParam(28, -2);
                }
                else if (rightTemp == 31) {
                    CanbusFactory.sendParam(28, -3);
                }
                else if ((rightTemp >= 1 && rightTemp <= 29) || (rightTemp >= 33 && rightTemp <= 38)) {
                    CanbusFactory.sendParam(28, rightTemp);
                }
                else {
                    CanbusFactory.sendParam(28, -1);
                }
                // The bits of n + 6 map out of order, from bit 7 down: 33, 16, 35 and 36, then 38,
                // 39 and 37 for bits 2, 1 and 0. Bit 3 is not read.
                CanbusFactory.sendParam(33, new int[] { byte_array[n + 6] >> 7 & 0x1 });
                CanbusFactory.sendParam(16, byte_array[n + 6] >> 6 & 0x1);
                CanbusFactory.sendParam(35, byte_array[n + 6] >> 5 & 0x1);
                CanbusFactory.sendParam(36, byte_array[n + 6] >> 4 & 0x1);
                CanbusFactory.sendParam(38, byte_array[n + 6] >> 2 & 0x1);
                CanbusFactory.sendParam(39, byte_array[n + 6] >> 1 & 0x1);
                CanbusFactory.sendParam(37, byte_array[n + 6] >> 0 & 0x1);
                final int delayRaw = byte_array[n + 7] & 0xFF;
                // Both 0 and 255 mean no delay. Otherwise the delay is raw * 5 + 600; for example,
                // 20 gives 700.
                if (delayRaw != 255 && delayRaw != 0) {
                    HandlerMain.tempOut(delayRaw * 5 + 600);
                }
                else {
                    HandlerMain.tempOut(0);
                }
                // The temperature at n + 8 uses the same three special codes and level ranges and
                // sends them as param 40.
                final int rearTemp = byte_array[n + 8] & 0xFF;
                if (rearTemp == 0) {
                    CanbusFactory.sendParam(40, -2);
                }
                else if (rearTemp == 31) {
                    CanbusFactory.sendParam(40, -3);
                }
                else if ((rearTemp >= 1 && rearTemp <= 29) || (rearTemp >= 33 && rearTemp <= 38)) {
                    CanbusFactory.sendParam(40, rearTemp);
                }
                else {
                    CanbusFactory.sendParam(40, -1);
                }
                // Byte n + 9 holds four flags in bits 7 to 4 and a four-bit value in bits 0 to 3.
                // The flags go to params 42, 46, 47 and 43 in that order.
                CanbusFactory.sendParam(42, new int[] { byte_array[n + 9] >> 7 & 0x1 });
                CanbusFactory.sendParam(46, byte_array[n + 9] >> 6 & 0x1);
                CanbusFactory.sendParam(47, byte_array[n + 9] >> 5 & 0x1);
                CanbusFactory.sendParam(43, byte_array[n + 9] >> 4 & 0x1);
                CanbusFactory.sendParam(44, byte_array[n + 9] >> 0 & 0xF);
                // The same temperature mapping again, from n + 10 into param 41.
                final int n15 = byte_array[n + 10] & 0xFF;
                if (n15 == 0) {
                    CanbusFactory.sendParam(41, -2);
                }
                else if (n15 == 31) {
                    CanbusFactory.sendParam(41, -3);
                }
                else if ((n15 >= 1 && n15 <= 29) || (n15 >= 33 && n15 <= 38)) {
                    CanbusFactory.sendParam(41, n15);
                }
                else {
                    CanbusFactory.sendParam(41, -1);
                }
                // Byte 11 is read for every model. For the listed models it also holds the modes
                // above, with this flag in bit 5.
                CanbusFactory.sendParam(45, byte_array[n + 11] >> 5 & 0x1);
                // n + 12 is the last byte this case reads, which is why frameSpan gives 13 for
                // command 40.
                CanbusFactory.sendParam(75, byte_array[n + 12] >> 6 & 0x1);
                break;
            }
            case 41: {
                // Both bytes are passed signed, with no & 0xFF, together with the fixed false and
                // 380.
                HandlerCanbus.HandguijNew3(byte_array[n + 2], byte_array[n + 3], false, 380);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Bytes needed from the command byte for each case of parseFrame. For example, 40 reads up to
     * n + 12 so it needs 13, and 39 reads up to n + 32 so it needs 33. Unknown commands need only
     * the command byte, and so does 48, which checks its own length.
     */
    private static int frameSpan(final int command) {
        // If a new command case is added to parseFrame without a span here, it gets 1, and any
        // read past n would then be unchecked.
        switch (command) {
            case 36: case 104: return 3;
            // Commands 31, 32, 41 and 53 read up to n + 3.
            case 31: case 32: case 41: case 53: return 4;
            case 34: case 83: case 102: return 5;
            case 30: case 49: return 6;
            // Command 29 reads up to n + 6, the flag byte after its four radar bytes.
            case 29: return 7;
            case 37: case 38: return 8;
            case 33: return 9;
            case 40: return 13;
            // Command 35 reads up to n + 14, the last of its five slot pairs.
            case 35: return 15;
            case 39: return 33;
            default: return 1;
        }
    }
    
    /**
     * Length guard shared by the cases of cmd. count is the highest index read plus one.
     */
    private static boolean hasIntValues(final int[] values, final int count) {
        // A null array counts as too short.
        return values != null && values.length >= count;
    }
    
    /**
     * tempTask is removed for every source, although onInit attaches it only for source 8978884.
     */
    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(startTask);
        CanbusKeys.cancel(pollTask);
        CanbusFactory.removeFromQueueJ(timeSyncTask);
        CanbusFactory.removeFromQueueJ(refreshTask);
        EventSound.NE_VOL_SRC.removeNotify(tempTask);
    }
    
    /**
     * Builds a ten-value status frame from the active app id and sends it as command 192. For app
     * 1 the frame carries the radio band, frequency and step. For apps 8, 9 and 10 it carries
     * track, track count and play time. Every other app fills only bytes 2 and 3. Values 4 to 9
     * start at 0, so any field a case leaves alone goes out as 0.
     */
    public final void sendDisplayStatus() {
        // Index 0 is the command and index 1 the count of the eight data values at 2..9. 227 is
        // put in front before sending.
        final int[] array = {192, 8, 7, 33, 0, 0, 0, 0, 0, 0};
        // default is written first, but Java picks it only when no numbered case matches, so the
        // order of the cases does not change the result.
        switch (DataMain.sAppId) {
            default: {
                array[2] = 7;
                array[3] = 33;
                break;
            }
            case 1: {
                final int timeValue = DataRadio.sFreq;
                int timeStep = DataRadio.sChannel;
                array[2] = 1;
                array[3] = 1;
                final int timeMode = DataRadio.sBand;
                // Timer modes 65536..65538 send 0..2, and modes 0 and 1 send 16 and 17. Any other
                // mode leaves 0.
                if (timeMode == 65536) {
                    array[4] = 0;
                }
                else if (timeMode == 65537) {
                    array[4] = 1;
                }
                else if (timeMode == 65538) {
                    array[4] = 2;
                }
                else if (timeMode == 0) {
                    array[4] = 16;
                }
                else if (timeMode == 1) {
                    array[4] = 17;
                }
                // timeValue goes low byte first.
                array[5] = (timeValue & 0xFF);
                // Example: a value of 9810 gives a low byte of 82 and a high byte of 38.
                array[6] = (timeValue >> 8 & 0xFF);
                // Values from 65536 up carry an offset that is removed first.
                if (timeStep >= 65536) {
                    timeStep -= 65536;
                }
                // Nonzero steps map to 1..6: 12 gives 6, 13 gives 1, and only 0 gives 0.
                final int n2 = timeStep % 6;
                if (n2 == 0 && timeStep != 0) {
                    array[7] = 6;
                    break;
                }
                array[7] = n2;
                break;
            }
            case 8:
            case 10: {
                array[2] = 8;
                array[3] = 33;
                // Track and count are cut to their low byte, so a count of 300 goes out as 44.
                array[5] = (DataMain.sTrack & 0xFF);
                array[6] = (DataMain.sTrackCnt & 0xFF);
                final int durationSeconds = DataMain.sPlayTime;
                // Seconds are split into hours, minutes and seconds; for example, 3725 gives 1, 2,
                // 5.
                array[7] = durationSeconds / 3600;
                // The minutes come from the remainder after whole hours, so they stay from 0 to
                // 59.
                array[8] = durationSeconds % 3600 / 60;
                array[9] = durationSeconds % 60;
                break;
            }
            case 9: {
                // Same layout as apps 8 and 10, with 3 instead of 8 in byte 2.
                array[2] = 3;
                array[3] = 33;
                array[5] = (DataMain.sTrack & 0xFF);
                array[6] = (DataMain.sTrackCnt & 0xFF);
                final int durationSeconds = DataMain.sPlayTime;
                array[7] = durationSeconds / 3600;
                array[8] = durationSeconds % 3600 / 60;
                array[9] = durationSeconds % 60;
                break;
            }
            case 2:
            case 3: {
                array[2] = 11;
                array[3] = 33;
                array[2] = 7;
                array[3] = 33;
                break;
            }
        }
        // This runs after the switch, so with ACC off bytes 2 and 3 are 0 for every app.
        if (DataMain.sAccOn == 0) {
            array[2] = 0;
            array[3] = 0;
        }
        // 227 plus the ten values gives eleven ints.
        final int[] array2 = new int[11];
        array2[0] = 227;
        // Copies all ten values to indexes 1 to 10, so the command ends up at index 1 and the
        // count at index 2.
        System.arraycopy(array, 0, array2, 1, 10);
        ToolkitDev.writeMcu(array2);
    }
    
    public final void launchAirActivity() {
        // The top-activity check is repeated here, so direct calls also skip a relaunch.
        if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.air.Air_Activity_Tangdu_YL_Toyota_Prdao_UI")) {
            final Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.air.Air_Activity_Tangdu_YL_Toyota_Prdao_UI");
            // The DEFAULT category is added alongside the explicit component set above.
            intent.addCategory("android.intent.category.DEFAULT");
            // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity
            // is started from the application context rather than from an activity.
            intent.setFlags(268435456);
            App.getInstance().startActivity(intent);
        }
    }
    
    @Override
    public void register(final IModuleCallback request, final int n, final int n2) {
        // Only keys 0..170 answer. For 109 and 138, every stored row is sent one by one instead of
        // a single slot value.
        if (n >= 0 && n < 171) {
            switch (n) {
                default: {
                    // Every other key from 0 to 170 sends the value stored for it in
                    // CanBusState.slotValues, indexed directly by n.
                    ModuleCallbackList.update(request, n, CanBusState.slotValues[n]);
                    break;
                }
                case 109: {
                    for (int i = 0; i < 5; ++i) {
                        // A row that no command 35 frame has filled yet is still null when it is
                        // passed here, and all five rows go out with the same key 109.
                        ModuleCallbackList.update(request, n, this.slotVales[i]);
                    }
                    break;
                }
                case 138: {
                    for (int j = 0; j < 15; ++j) {
                        ModuleCallbackList.update(request, n, this.rowValues[j]);
                    }
                    break;
                }
            }
        }
    }
    
    @Override
    public ModuleObject get(final int n, final int[] array, final float[] array2, final String[] array3) {
        // Always returns null.
        return null;
    }
}
