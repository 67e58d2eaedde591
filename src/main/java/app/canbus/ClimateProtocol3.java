/*
 * Decodes frames from the car by their first byte, the command id. It reads fields at fixed
 * offsets from start and forwards them as numbered parameters through CanbusUtil, or as radar and
 * outside-temperature values through HandlerMain. onInit chooses display settings and writes one
 * setup frame according to DataCanbus.sCanbusId. It also registers pollTask for ACC-on events and,
 * for ids 117 and 118, modeChangeTask for app-id changes; onRelease removes all three runnables.
 * pollTask and timeoutTask share the countdown field to send a short run of ACC-state frames,
 * while key frames share CanKey and selectedIndex so that a press and its later release map to the
 * same key code.
 */
package app.canbus;

import android.os.SystemProperties;

import app.App;
import app.canbus2.CanbusKeys;
import module.canbus.analysis.Type1Xp1Data;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.ModuleCallbackList;
import dev.ToolkitDev;
import module.canbus.DataCanbus;

/**
 * Climate and body-data module: parses frames from the car by command id, pushes the values out
 * through CanbusUtil and HandlerMain, and sends setup and keep-alive frames through
 * ToolkitDev.
 */
public class ClimateProtocol3 extends BaseModule {

    // Pairs of {mode id reported by the car, key code sent for it}
    public int[][] KeyCanKeyTable = {{ 0x01, 7}, {2, 8}, {7, 2}, {8, 13}, {9, 18}, {10, 26}, {19, 3}, {20, 4}};
    /**
     * Last app id seen by modeChangeTask. It is static, so every instance shares it. The start
     * value 255 only means the first notification that differs from it just records the new id.
     */
    public static int currentMode = 255;
    /**
     * Runs on app-id changes and is registered only for canbus ids 117 and 118. Leaving app id 13
     * writes one frame before the new id is stored: currentMode 13 with new id 5 sends the frame
     * and stores 5, while going from 5 to 13 only stores 13.
     */
    public Runnable modeChangeTask = new Runnable() {
        @Override
        public void run() {
            if (ClimateProtocol3.currentMode != DataMain.sAppId) {
                if (DataMain.sAppId != 13 && ClimateProtocol3.currentMode == 13) {
                    ToolkitDev.writeMcu(227, 132, 2, 48, 5);
                }
                ClimateProtocol3.currentMode = DataMain.sAppId;
            }
        }
    };
    /**
     * Unsigned mode byte from the latest command-32 frame; it is only read inside that case.
     */
    public int CanKey = 0;
    /**
     * Runs left for timeoutTask. pollTask resets it to 5, and timeoutTask resets it to 5 when it
     * reaches zero.
     */
    public byte countdown = 5;
    /**
     * On each ACC-on event this passes timeoutTask to CanbusKeys.post and resets countdown to 5,
     * so every ACC-on restarts the sequence from the full count.
     */
    public Runnable pollTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            CanbusKeys.post(ClimateProtocol3.getTimeoutTask(ClimateProtocol3.this));
            ClimateProtocol3.this.countdown = (byte) 5;
        }
    };
    public Runnable timeoutTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            // The decrement comes before the check. Starting from 5, the runs that leave 4, 3, 2
            // and 1 write frames, and the fifth run reaches 0, removes the task and restores 5.
            // That gives four ACC-state writes per start.
            ClimateProtocol3.this.countdown = (byte) (ClimateProtocol3.this.countdown - 1);
            if (ClimateProtocol3.this.countdown <= 0) {
                CanbusKeys.remove(ClimateProtocol3.getTimeoutTask(ClimateProtocol3.this));
                ClimateProtocol3.this.countdown = (byte) 5;
                return;
            }
            // Reports the current ACC state. Canbus ids 29 and 118 also get a second frame on
            // command 132 carrying the same state.
            ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
            if (DataCanbus.sCanbusId == 29 || DataCanbus.sCanbusId == 118) {
                ToolkitDev.writeMcu(227, 132, 2, 8, DataMain.sAccOn);
            }
        }
    };
    /**
     * Index into KeyCanKeyTable of the last pressed key. 255 means none is held.
     */
    public int selectedIndex = 255;

    /**
     * Used by both inner runnables to reach this instance's timeoutTask, so the post in pollTask
     * and the remove in timeoutTask refer to the same object.
     */
    public static Runnable getTimeoutTask(ClimateProtocol3 climateProtocol3) {
        return climateProtocol3.timeoutTask;
    }

    @Override // app.canbus.BaseModule
    public void onInit() {
        // Registered before the per-id switch, so every canbus id gets the ACC handling; only ids
        // 117 and 118 add the app-id listener as well.
        EventMain.NE_ACC_ON.addNotify(this.pollTask, 1);
        // These defaults stay in place for ids the switch does not list. layoutMode and autoPopup
        // are set only here.
        this.settings.packageNames = null;
        this.settings.airEnabled = 1;
        this.settings.doorEnabled = 1;
        this.settings.radarEnabled = 1;
        this.settings.layoutMode = 0;
        this.settings.autoPopup = 1;
        // Each listed id ends by writing command 226 with a last byte specific to that id (48, 49,
        // 64 or 65) and then returns.
        switch (DataCanbus.sCanbusId) {
            case 28:
                this.settings.packageNames = null;
                this.settings.airEnabled = 1;
                this.settings.doorEnabled = 1;
                this.settings.radarEnabled = 0;
                this.settings.landscape = 0;
                this.settings.offsetX = 0;
                this.settings.offsetY = 0;
                this.settings.gravity = 0;
                this.settings.popupEnabled = 0;
                ToolkitDev.writeMcu(227, 226, 1, 48);
                return;
            case 29:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.airEnabled = 1;
                this.settings.doorEnabled = 1;
                this.settings.radarEnabled = 0;
                this.settings.landscape = 0;
                this.settings.offsetX = 0;
                this.settings.offsetY = 0;
                this.settings.gravity = 0;
                this.settings.popupEnabled = 0;
                ToolkitDev.writeMcu(227, 226, 1, 49);
                return;
            case 117:
                this.settings.packageNames = null;
                this.settings.airEnabled = 1;
                this.settings.doorEnabled = 1;
                this.settings.popupEnabled = 1;
                this.settings.radarEnabled = 0;
                // Orientation 1 is Configuration.ORIENTATION_PORTRAIT. Portrait gives landscape 0
                // and, for id 117 only, the package list; any other orientation leaves
                // packageNames null and sets landscape 1.
                if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                    this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                    this.settings.landscape = 0;
                } else {
                    this.settings.landscape = 1;
                }
                this.settings.offsetX = 0;
                this.settings.offsetY = 0;
                this.settings.gravity = 0;
                this.settings.fullScreen = 1;
                ToolkitDev.writeMcu(227, 226, 1, 64);
                EventMain.NE_APP_ID.addNotify(this.modeChangeTask, 1);
                return;
            case 118:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.airEnabled = 1;
                this.settings.doorEnabled = 1;
                this.settings.radarEnabled = 0;
                this.settings.popupEnabled = 1;
                // Unlike id 117, id 118 sets packageNames whatever the orientation; only the
                // landscape flag follows it.
                if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                    this.settings.landscape = 0;
                } else {
                    this.settings.landscape = 1;
                }
                this.settings.offsetX = 0;
                this.settings.offsetY = 0;
                this.settings.gravity = 0;
                this.settings.fullScreen = 1;
                ToolkitDev.writeMcu(227, 226, 1, 65);
                EventMain.NE_APP_ID.addNotify(this.modeChangeTask, 1);
                return;
            default:
                return;
        }
    }

    @Override // app.canbus.BaseModule
    public void cmd(int key, int[] ints, float[] floats, String[] strings) {
        switch (key) {
            case 0:
                ToolkitDev.writeMcu(227, 224, 2, ints[0], ints[1]);
                return;
            case 1:
                ToolkitDev.writeMcu(227, 132, 2, ints[0], ints[1]);
                return;
            case 2:
                ToolkitDev.writeMcu(227, 144, 2, ints[0], ints[1]);
                return;
            default:
                return;
        }
    }

    @Override // app.canbus.BaseModule
    public ModuleObject get(int key, int[] ints, float[] floats, String[] strings) {
        // No queries are served; every key returns null.
        return null;
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] data, int start, int length)
    {
        // The command id is read unsigned. Every case reads its fields from start + 2 onward, so
        // the byte at start + 1 is never read here.
        switch (data[start] & 0xFF)
        {
            case 29:
                // Each front sensor byte is converted by Type1Xp1Data.CarGetRadarDistance and
                // passed to the matching HandlerMain front-radar call, taking the bytes from start
                // + 2 to start + 5.
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(data[(start + 2)] & 0xFF));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[(start + 3)] & 0xFF));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[(start + 4)] & 0xFF));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(data[(start + 5)] & 0xFF));
                return;

            case 30:
                // Same layout as command 29, but the four bytes go to the rear-radar calls.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[(start + 2)] & 0xFF));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[(start + 3)] & 0xFF));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[(start + 4)] & 0xFF));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[(start + 5)] & 0xFF));
                return;

            case 32:
            {
                // Key codes are compared unsigned against the first column of KeyCanKeyTable. If no
                // entry matches, the loop leaves index equal to KeyCanKeyTable.length.
                byte modeByte = data[(start + 2)];
                byte stateByte = data[(start + 3)];
                this.CanKey = (0xFF & modeByte);
                int index = 0;
                while (index < this.KeyCanKeyTable.length)
                {
                    if (this.CanKey == this.KeyCanKeyTable[index][0])
                    {
                        // Code 0 does not overwrite the selection, so a later release still
                        // targets the last real key.
                        if (this.CanKey != 0) {
                            this.selectedIndex = index;
                        }
                        break;
                    }
                    index += 1;
                }
                // State 1 presses the matched mode key, state 0 releases the last selected one
                if ((stateByte & 0xFF) == 1)
                {
                    // A press whose code matched no entry leaves index equal to the table length,
                    // so nothing is sent. A match sends the paired key with 0: code 9 is index 4
                    // and sends key 18.
                    if (index < this.KeyCanKeyTable.length) {
                        CanbusKeys.sendKey(this.KeyCanKeyTable[index][1], 0);
                    }
                    return;
                }
                if ((stateByte & 0xFF) == 0)
                {
                    // Sends the key at selectedIndex with 1. If this release frame carried a
                    // matched nonzero code, selectedIndex already points at that entry; otherwise
                    // it is still the last pressed key. Resetting it to 255 makes a repeated
                    // release send nothing. State values other than 0 and 1 send nothing at all.
                    if ((this.selectedIndex < this.KeyCanKeyTable.length) && (this.selectedIndex != 255)) {
                        CanbusKeys.sendKey(this.KeyCanKeyTable[this.selectedIndex][1], 1);
                    }
                    this.selectedIndex = 255;
                }
                return;
            }

            case 36:

            {

                // Bits 7 and 6 feed params 2 and 1, swapped when sDriverOnRight is nonzero. For
                // example, value 0x80 sets param 2 to 1 for left-hand drive but param 1 to 1 for
                // right-hand drive. Bits 5, 4 and 3 go to params 4, 3 and 5 on either side.
                int value = 0xFF & data[(start + 2)];

                if (DataCanbus.sDriverOnRight == 0)
                {
                    CanbusUtil.sendParam(2, value >> 7 & 0x1);
                    CanbusUtil.sendParam(1, value >> 6 & 0x1);
                }
                else
                {
                    CanbusUtil.sendParam(2, value >> 6 & 0x1);
                    CanbusUtil.sendParam(1, value >> 7 & 0x1);
                }
                CanbusUtil.sendParam(4, value >> 5 & 0x1);
                CanbusUtil.sendParam(3, value >> 4 & 0x1);
                CanbusUtil.sendParam(5, value >> 3 & 0x1);
                return;
            }

            case 80:
                // Little-endian 16-bit value with the low byte at start + 2 and the high byte at
                // start + 3. For example, bytes 0x10 and 0x27 give 0x2710, which is 10000.
                CanbusUtil.sendParam(1032, 0xFF00 & data[(start + 3)] << 8 | 0xFF & data[(start + 2)]);
                return;

            case 101:
                // Shift binds tighter than the mask, so each expression is (byte >> n) & mask, and
                // the mask drops the sign-extension bits of the signed byte. Params 144 and 145
                // are little-endian pairs read the same way as in command 80.
                CanbusUtil.sendParam(139, 0x1 & data[(start + 2)] >> 0);
                CanbusUtil.sendParam(140, 0x1 & data[(start + 2)] >> 1);
                CanbusUtil.sendParam(141, 0xF & data[(start + 3)] >> 4);
                CanbusUtil.sendParam(142, 0xF & data[(start + 4)] >> 4);
                CanbusUtil.sendParam(143, 0xF & data[(start + 4)] >> 0);
                CanbusUtil.sendParam(144, 0xFF00 & data[(start + 6)] << 8 | 0xFF & data[(start + 5)]);
                CanbusUtil.sendParam(145, 0xFF00 & data[(start + 8)] << 8 | 0xFF & data[(start + 7)]);
                CanbusUtil.sendParam(146, 0xFF & data[(start + 9)]);
                CanbusUtil.sendParam(147, 0xFF & data[(start + 10)]);
                CanbusUtil.sendParam(148, 0xFF & data[(start + 11)]);
                CanbusUtil.sendParam(149, 0xFF & data[(start + 12)]);
                CanbusUtil.sendParam(150, 0xFF & data[(start + 13)]);
                CanbusUtil.sendParam(151, 0xFF & data[(start + 14)]);
                return;

            case 40:
            {
                // Bits 7, 6, 5, 3, 2 and 1 of start + 2 map to params 10 to 15, and bits 4 and 0
                // are not sent. Params 18 to 20 take the top three bits of start + 3, and param 21
                // takes its low nibble.
                CanbusUtil.sendParam(10, 0x1 & data[(start + 2)] >> 7);
                CanbusUtil.sendParam(11, 0x1 & data[(start + 2)] >> 6);
                CanbusUtil.sendParam(12, 0x1 & data[(start + 2)] >> 5);
                CanbusUtil.sendParam(13, 0x1 & data[(start + 2)] >> 3);
                CanbusUtil.sendParam(14, 0x1 & data[(start + 2)] >> 2);
                CanbusUtil.sendParam(15, 0x1 & data[(start + 2)] >> 1);
                CanbusUtil.sendParam(18, 0x1 & data[(start + 3)] >> 7);
                CanbusUtil.sendParam(19, 0x1 & data[(start + 3)] >> 6);
                CanbusUtil.sendParam(20, 0x1 & data[(start + 3)] >> 5);
                CanbusUtil.sendParam(21, 0xF & data[(start + 3)] >> 0);
                // Temperatures: 0 and 31 are special values; the property swaps left and right
                int j;
                // The tests compare the signed byte, so 0 is sent as -2 and 31 as -3. Any other
                // value is sent unsigned through j, so byte 0xC8 gives 200. When the property is
                // true, start + 5 feeds param 27 and start + 4 feeds param 28.
                if (!SystemProperties.getBoolean("persist.fyt.reversetemp", false))
                {
                    j = 0xFF & data[(start + 4)];
                    if (data[(start + 4)] == 0) {
                        CanbusUtil.sendParam(27, -2);
                    } else if (data[(start + 4)] == 31) {
                        CanbusUtil.sendParam(27, -3);
                    } else {
                        CanbusUtil.sendParam(27, j);
                    }
                    j = 0xFF & data[(start + 5)];
                    if (data[(start + 5)] == 0) {
                        CanbusUtil.sendParam(28, -2);
                    } else if (data[(start + 5)] == 31) {
                        CanbusUtil.sendParam(28, -3);
                    } else {
                        CanbusUtil.sendParam(28, j);
                    }
                }
                else
                {
                    j = 0xFF & data[(start + 5)];
                    if (data[(start + 5)] == 0) {
                        CanbusUtil.sendParam(27, -2);
                    } else if (data[(start + 5)] == 31) {
                        CanbusUtil.sendParam(27, -3);
                    } else {
                        CanbusUtil.sendParam(27, j);
                    }
                    j = 0xFF & data[(start + 4)];
                    if (data[(start + 4)] == 0) {
                        CanbusUtil.sendParam(28, -2);
                    } else if (data[(start + 4)] == 31) {
                        CanbusUtil.sendParam(28, -3);
                    } else {
                        CanbusUtil.sendParam(28, j);
                    }
                }
                // Bits 7, 6, 5 and 0 of start + 6 go to params 33, 16, 54 and 37.
                CanbusUtil.sendParam(33, 0x1 & data[(start + 6)] >> 7);
                CanbusUtil.sendParam(16, 0x1 & data[(start + 6)] >> 6);
                CanbusUtil.sendParam(54, 0x1 & data[(start + 6)] >> 5);
                CanbusUtil.sendParam(37, 0x1 & data[(start + 6)] >> 0);
                // Both branches compute raw * 5 + 600, so raw 80 maps to 1000. For example, raw 60
                // gives 300 and then 900, and raw 100 gives 500 and then 1100.
                int k = (0xFF & data[(start + 7)]) * 5;
                if (k < 400) {
                    k = 1000 - (400 - k);
                } else {
                    k = k - 400 + 1000;
                }
                HandlerMain.tempOut(k);
                return;
            }

            case 41:
                // The two bytes at start + 2 and start + 3 go unchanged to sendSteerAngleSigned12
                // together with false and 380.
                CanbusUtil.sendSteerAngleSigned12(data[(start + 2)], data[(start + 3)], false, 380);
                return;

            case 48:
                // Decodes length - 2 bytes from start + 2 with the platform default charset, since
                // no charset is named. A length below 2 makes the String constructor throw.
                CanbusUtil.sendText(new String(data, start + 2, length - 2));
                return;

            case 49:
                // High and low nibbles of start + 2 to start + 4 go to params 153 to 158. Param
                // 159 gets the whole byte at start + 5 and param 160 only its low bit.
                CanbusUtil.sendParam(153, 0xF & data[(start + 2)] >> 4);
                CanbusUtil.sendParam(154, 0xF & data[(start + 2)] >> 0);
                CanbusUtil.sendParam(155, 0xF & data[(start + 3)] >> 4);
                CanbusUtil.sendParam(156, 0xF & data[(start + 3)] >> 0);
                CanbusUtil.sendParam(157, 0xF & data[(start + 4)] >> 4);
                CanbusUtil.sendParam(158, 0xF & data[(start + 4)] >> 0);
                CanbusUtil.sendParam(159, 0xFF & data[(start + 5)] >> 0);
                CanbusUtil.sendParam(160, 0x1 & data[(start + 5)] >> 0);
                return;

            case 97:
                // Bits 0 to 5 of start + 2 go to params 100 to 105, and bits 0 to 5 of start + 5
                // go to params 108 to 113. Param 106 takes the high nibble of start + 3 and param
                // 107 the low nibble of start + 4.
                CanbusUtil.sendParam(100, 0x1 & data[(start + 2)] >> 0);
                CanbusUtil.sendParam(101, 0x1 & data[(start + 2)] >> 1);
                CanbusUtil.sendParam(102, 0x1 & data[(start + 2)] >> 2);
                CanbusUtil.sendParam(103, 0x1 & data[(start + 2)] >> 3);
                CanbusUtil.sendParam(104, 0x1 & data[(start + 2)] >> 4);
                CanbusUtil.sendParam(105, 0x1 & data[(start + 2)] >> 5);
                CanbusUtil.sendParam(106, 0xF & data[(start + 3)] >> 4);
                CanbusUtil.sendParam(107, 0xF & data[(start + 4)] >> 0);
                CanbusUtil.sendParam(108, 0x1 & data[(start + 5)] >> 0);
                CanbusUtil.sendParam(109, 0x1 & data[(start + 5)] >> 1);
                CanbusUtil.sendParam(110, 0x1 & data[(start + 5)] >> 2);
                CanbusUtil.sendParam(111, 0x1 & data[(start + 5)] >> 3);
                CanbusUtil.sendParam(112, 0x1 & data[(start + 5)] >> 4);
                CanbusUtil.sendParam(113, 0x1 & data[(start + 5)] >> 5);
                return;

            case 98:
                // Param 152 always gets the selector byte at start + 2. Value 1, with a
                // sub-selector of 0 or 1 at start + 3, or value 2 decodes more fields; any other
                // value only updates 152. With 1 and 1, six little-endian pairs run from start + 5
                // to start + 16, so that frame needs 17 bytes from start.
                CanbusUtil.sendParam(152, 0xFF & data[(start + 2)]);
                if (data[(start + 2)] == 1)
                {
                    if (data[(start + 3)] == 0)
                    {
                        CanbusUtil.sendParam(126, 0xFF & data[(start + 4)]);
                        CanbusUtil.sendParam(127, 0x1 & data[(start + 5)] >> 7);
                        CanbusUtil.sendParam(128, 0x1 & data[(start + 5)] >> 5);
                        CanbusUtil.sendParam(129, 0xF & data[(start + 5)] >> 0);
                        CanbusUtil.sendParam(130, 0xFF00 & data[(start + 7)] << 8 | 0xFF & data[(start + 6)]);
                    }
                    else if (data[(start + 3)] == 1)
                    {
                        CanbusUtil.sendParam(131, 0xFF00 & data[(start + 6)] << 8 | 0xFF & data[(start + 5)]);
                        CanbusUtil.sendParam(132, 0xFF00 & data[(start + 8)] << 8 | 0xFF & data[(start + 7)]);
                        CanbusUtil.sendParam(133, 0xFF00 & data[(start + 10)] << 8 | 0xFF & data[(start + 9)]);
                        CanbusUtil.sendParam(134, 0xFF00 & data[(start + 12)] << 8 | 0xFF & data[(start + 11)]);
                        CanbusUtil.sendParam(135, 0xFF00 & data[(start + 14)] << 8 | 0xFF & data[(start + 13)]);
                        CanbusUtil.sendParam(136, 0xFF00 & data[(start + 16)] << 8 | 0xFF & data[(start + 15)]);
                    }
                }
                else if (data[(start + 2)] == 2)
                {
                    // This layout skips start + 3 and start + 4. It splits start + 5 into two
                    // nibbles, reads two little-endian pairs, then six single bytes up to start +
                    // 15.
                    CanbusUtil.sendParam(114, 0xF & data[(start + 5)] >> 4);
                    CanbusUtil.sendParam(115, 0xF & data[(start + 5)] >> 0);
                    CanbusUtil.sendParam(116, 0xFF00 & data[(start + 7)] << 8 | 0xFF & data[(start + 6)]);
                    CanbusUtil.sendParam(117, 0xFF00 & data[(start + 9)] << 8 | 0xFF & data[(start + 8)]);
                    CanbusUtil.sendParam(118, 0xFF & data[(start + 10)]);
                    CanbusUtil.sendParam(119, 0xFF & data[(start + 11)]);
                    CanbusUtil.sendParam(120, 0xFF & data[(start + 12)]);
                    CanbusUtil.sendParam(121, 0xFF & data[(start + 13)]);
                    CanbusUtil.sendParam(122, 0xFF & data[(start + 14)]);
                    CanbusUtil.sendParam(123, 0xFF & data[(start + 15)]);
                }
                return;

            default:
                return;
        }
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
        // Undoes onInit's registrations and passes timeoutTask to CanbusKeys.remove.
        // modeChangeTask is removed whichever canbus id was active.
        EventMain.NE_ACC_ON.removeNotify(this.pollTask);
        CanbusKeys.remove(this.timeoutTask);
        EventMain.NE_APP_ID.removeNotify(this.modeChangeTask);
    }

    @Override // app.canbus.BaseModule
    public void register(IModuleCallback request, int code, int mask) {
        // Only codes 0 to 160 get an immediate update with the current DataCanbus.DATA value;
        // other codes are ignored. Param 1032 from command 80 lies outside this range, so it gets
        // no update here.
        if (code >= 0 && code < 161) {
            ModuleCallbackList.update(request, code, DataCanbus.DATA[code]);
        }
    }
}
