/*
 * Turns incoming bus frames into parameter updates, radar levels, temperature values and key
 * events, and writes color and clock frames to the MCU. parseFrame reads CanBusState.lastSource on
 * every frame. Source 0x01A1 takes a frame without a command byte; every other source dispatches
 * on the byte at off, and for command 0x55 the source also picks one of two field layouts. onInit
 * derives the settings fields from that same source and installs the poll tick, the ACC-on reset
 * and, for one source, the clock task; onRelease removes the last two. Fields kept across frames
 * pair each key press with its release and remember the last knob positions, so a 0x22 frame sends
 * only the difference.
 */
package module.canbus;

import app.canbus.*;

import module.main.EventMain;
import module.main.HandlerMain;
import util.ModuleCallbackList;

import dev.ToolkitDev;
import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import app.canbus2.BusSender;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.canbus.analysis.CanbusTypeFYTA;
import module.canbus.analysis.HandlerAnalysis;

/**
 * Decodes incoming bus frames into parameters and key events, with the layout chosen by
 * CanBusState.lastSource. It also sends the color and clock frames.
 */
public class CAR_0417_CYT_YaGe7 extends BaseModule {

    /**
     * Holds the row index in KeyCanKeyTable of the last matched 0x20 code, not a key id, so a
     * later release frame can find the key to release.
     */
    public int TemCanKey = 0xFF;
    /**
     * Holds the code byte of the latest 0x20 frame. It is overwritten before each table lookup and
     * only read inside that lookup.
     */
    public int CanKey;
    /**
     * Holds the code byte of the latest 0x21 frame, used the same way against KeyCanKeyTable2.
     */
    public int CanKey2;
    /**
     * Holds the last position seen in a 0x22 frame with selector 1. The next frame sends one key
     * per step between this value and the new byte.
     */
    public int levelA = 0;
    /**
     * Holds the last position for selector 2 of the 0x22 frame, handled the same way as levelA.
     */
    public int levelB = 0;
    /**
     * 0xFF marks that no key from the second table is held. It lies outside the table, so a
     * release with nothing pending sends nothing.
     */
    public int TemCanKey2 = 0xFF;

    // pairs of {code in frame, key id}
    public int[][] KeyCanKeyTable = new int[][]{
        {1, 0}, {2, 5}, {3, 6}, {4, 13}, {5, 18},
        {6, 21}, {7, 2}, {8, 1}, {9, 25}, {10, 7},
        {11, 8}, {12, 3}, {13, 4}, {14, 12}, {15, 16},
        {16, 54}, {17, -1}, {18, -1}, {19, -1}, {20, -1}
    };

    /**
     * Column 0 holds sparse frame codes. They must stay unique, because the lookup stops at the
     * first match.
     */
    public int[][] KeyCanKeyTable2 = new int[][]{
        {1, 0}, {2, 3}, {3, 4}, {6, 6}, {9, 12},
        {32, 1}, {43, 5}, {44, 2}, {47, 9}, {48, 18},
        {51, 24}, {57, 25}, {99, 13}
    };

    /**
     * It is handed to HandlerAnalysis.add100msTick in onInit, and only when the bus is enabled at
     * that moment.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            onPoll();
        }
    };

    /**
     * Clears both knob levels, so the next 0x22 frame is measured from 0. It is registered in
     * onInit and removed in onRelease.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            // It runs on each NE_ACC_ON notification. The fields are written without
            // synchronization, while parseFrame reads and updates them.
            levelA = 0;
            levelB = 0;
        }
    };

    /**
     * Reads CanBusState.lastSource once into src and derives every settings value from that
     * snapshot. The ACC hook and the clock task registered at the end are the same objects
     * onRelease removes.
     */
    @Override
    public void onInit() {
        // The poll task is installed only when the bus is enabled.
        if (CanBusState.isEnabled()) {
            // CanbusTypeFYTA.init runs before the tick task is added, so it has finished before
            // the tick is registered.
            CanbusTypeFYTA.init();
            HandlerAnalysis.add100msTick(refreshTask);
        }

        // These defaults are reset on every init before the source-specific values below are
        // applied.
        settings.packageNames = null;
        settings.displayMode = 1;
        settings.keyMode = 1;
        settings.startDelay = 0;
        final int src = CanBusState.lastSource;
        // For example, source 0x401A1 in landscape gets the package list, landscape 1 and
        // layoutMode 0. Source 0x101A1 in landscape gets a null list, landscape 0 and layoutMode
        // 1.
        switch (src) {
            case 0x101A1:
            case 0x301A1:
                // In portrait these two sources get the package list. Landscape leaves it null.
                if (App.getInstance().getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                    settings.packageNames = new String[]{"com.valdetra.canbus"};
                } else {
                    settings.packageNames = null;
                }
                settings.layoutMode = 1;
                settings.landscape = 0;
                break;
            case 0x401A1:
            case 0x701A1:
            case 0x801A1:
            case 0x501A1:
            case 0x601A1:
                settings.packageNames = new String[]{"com.valdetra.canbus"};
                if (App.getInstance().getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                    settings.landscape = 0;
                } else {
                    settings.landscape = 1;
                }
                settings.layoutMode = 0;
                break;
            // Unknown sources keep the null package list from the defaults above.
            default:
                settings.layoutMode = 0;
                settings.landscape = 0;
                break;
        }

        // Only source 0x101A1 turns the extended mode on.
        if (src == 0x101A1) {
            settings.extendedMode = 1;
        } else {
            settings.extendedMode = 0;
        }

        // The clock frame is queued only for source 0x601A1.
        if (src == 0x601A1) {
            // The task is not run directly here; it is placed on the queue behind
            // CanbusFactory.addToQueueJ.
            CanbusFactory.addToQueueJ(timeSyncTask);
        }

        // The same resetTask instance must be passed to removeNotify in onRelease, so this field
        // must not be replaced after init.
        EventMain.NE_ACC_ON.addNotify(resetTask, 1);
    }

    @Override
    public void onRelease() {
        // Both removals run whatever source was active at init.
        CanbusFactory.removeFromQueueJ(timeSyncTask);
        EventMain.NE_ACC_ON.removeNotify(resetTask);
    }

    /**
     * Sends the local clock in one frame. The length argument 7 matches the seven data bytes that
     * follow it.
     */
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            // The current time zone is used, so the fields carry local time rather than UTC.
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            // Time.month runs 0 to 11, so 1 is added. The year goes out as its offset from 2000,
            // cut to one byte by the cast. weekDay is passed unchanged.
            ToolkitDev.writeMcu(227, 133, 7, (byte) (t.year - 2000), (byte) (t.month + 1), (byte) t.monthDay,
                    (byte) t.hour, (byte) t.minute, (byte) t.second, (byte) t.weekDay);
        }
    };

    /**
     * Only command 22 is handled; any other i returns without output. For command 22, iArr must
     * hold at least one element. The length argument 5 equals the number of data bytes after it.
     */
    @Override
    public void cmd(int i, int[] iArr, float[] fArr, String[] strArr) {
        // The same frame goes out three times. toggle only advances afterwards, so all three carry
        // the same color code, and consecutive calls alternate 0x22 and 0xCC.
        if (i == 22) {
            ToolkitDev.writeMcu(227, 51, 5, iArr[0], colorCodes[toggle % 2], 37, 3, 0xAA);
            ToolkitDev.writeMcu(227, 51, 5, iArr[0], colorCodes[toggle % 2], 37, 3, 0xAA);
            ToolkitDev.writeMcu(227, 51, 5, iArr[0], colorCodes[toggle % 2], 37, 3, 0xAA);
            toggle++;
            // Keeps toggle at 0 or 1, so colorCodes is always indexed in range.
            toggle = toggle % 2;
        }
    }

    /**
     * Indexes colorCodes and is shared between calls to cmd. Between calls it is always 0 or 1.
     */
    public int toggle = 0;

    /**
     * For command frames the payload starts at off+2, and off+1 is never read. packetLength is not
     * consulted, so each frame must reach the highest offset its case reads: off+6 for source
     * 0x01A1, off+9 for 0x03 and 0x55, off+7 for 0x57.
     */
    @Override
    public void parseFrame(byte[] t, int packetOffset, int packetLength) {
        final int off = packetOffset;
        final int src = CanBusState.lastSource;

        // This source uses a frame with no command byte: fields start at off+1. The early return
        // keeps it out of the command switch below.
        if (src == 0x01A1) {
            // These are signed bytes, so values from 0x80 up are negative until they are masked
            // below.
            int leftTemp = t[off + 1];
            int rightTemp = t[off + 2];
            int wind = t[off + 3];
            int acmode = t[off + 4];
            int swc1 = t[off + 5];
            int swc2 = t[off + 6];

            // When the property is set, the left and right bytes trade places before decoding.
            boolean isReverseV = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
            if (isReverseV) {
                leftTemp = t[off + 2];
                rightTemp = t[off + 1];
            }

            // For example, byte 0x30 sends 48, and byte 0xB0 sends 176 because of the mask, even
            // though the signed value is negative.
            int left_temp = leftTemp & 0xFF;
            // The two marker bytes are sent as -2 and -3. Every other byte goes out as 0 to 255.
            if (leftTemp == 0x24) {
                CanbusFactory.sendParam(27, -2);
            } else if (leftTemp == 0x40) {
                CanbusFactory.sendParam(27, -3);
            } else {
                CanbusFactory.sendParam(27, left_temp);
            }

            int right_temp = rightTemp & 0xFF;
            if (rightTemp == 0x24) {
                CanbusFactory.sendParam(28, -2);
            } else if (rightTemp == 0x40) {
                CanbusFactory.sendParam(28, -3);
            } else {
                CanbusFactory.sendParam(28, right_temp);
            }
            // Only the low three bits are kept, so parameter 21 ranges from 0 to 7.
            CanbusFactory.sendParam(21, wind & 0x07);
            // For example, acmode 0x32 keeps the low nibble 2 and sends 0, 1 and 1 to parameters
            // 18, 19 and 20.
            int mode = acmode & 0x0F;
            // Because default shares the case 0 block, every mode value not listed (5 to 15 here)
            // clears all three parameters.
            switch (mode) {
                default:
                case 0: {
                    CanbusFactory.sendParam(18, 0);
                    CanbusFactory.sendParam(19, 0);
                    CanbusFactory.sendParam(20, 0);
                }
                break;
                case 1: {
                    CanbusFactory.sendParam(18, 0);
                    CanbusFactory.sendParam(19, 1);
                    CanbusFactory.sendParam(20, 0);
                }
                break;
                case 2: {
                    CanbusFactory.sendParam(18, 0);
                    CanbusFactory.sendParam(19, 1);
                    CanbusFactory.sendParam(20, 1);
                }
                break;
                case 3: {
                    CanbusFactory.sendParam(18, 0);
                    CanbusFactory.sendParam(19, 0);
                    CanbusFactory.sendParam(20, 1);
                }
                break;
                case 4: {
                    CanbusFactory.sendParam(18, 1);
                    CanbusFactory.sendParam(19, 0);
                    CanbusFactory.sendParam(20, 1);
                }
                break;
            }

            // Bits 3 and 7 of this byte are not used.
            CanbusFactory.sendParam(13, (swc1 >> 0) & 0x01);
            CanbusFactory.sendParam(11, (swc1 >> 1) & 0x01);
            CanbusFactory.sendParam(12, (swc1 >> 2) & 0x01);
            CanbusFactory.sendParam(14, (swc1 >> 4) & 0x01);
            CanbusFactory.sendParam(65, (swc1 >> 5) & 0x01);
            CanbusFactory.sendParam(16, (swc1 >> 6) & 0x01);
            // The temperature step runs only while the bus is enabled. The switch bits above are
            // sent either way.
            if (CanBusState.isEnabled()) {
                // values from 200 upwards count down from 256
                int temp = (swc2 & 0xFF);
                // Bytes from 200 up are read as negative: the magnitude is 256 minus the byte, so
                // 0xFB gives 5. Every value is then offset from 1000 in steps of 10: 25 gives 1250
                // and 0xFB gives 950. Bytes 86 to 199 stay unscaled, so they are always 600 or
                // less and get dropped below.
                boolean f_temp = (temp < 200);
                if (!f_temp) {
                    temp = 256 - temp;
                }
                if (f_temp) {
                    if (temp >= 0 && temp <= 85) {
                        temp = 1000 + (temp * 10);
                    }
                } else {
                    if (temp <= 85) {
                        temp = 1000 - (temp * 10);
                    }
                }
                // Only results above 600 are forwarded. Positive bytes 0 to 85 give 1000 to 1850.
                // Negative magnitudes 1 to 39 give 990 to 610, and 40 to 56 give 600 or less, so
                // they are dropped.
                if (temp > 600) {
                    HandlerMain.tempOut(temp);
                }
            }
            // Returning here keeps this layout's byte at off from being read as a command.
            return;
        }

        // The command byte is signed, but every case is below 0x80, so the sign never changes a
        // match.
        switch (t[off]) {

            // Each raw byte passes through mapToLevel: raw 2 becomes 3, and raw 0 or anything
            // above 4 becomes 10. The rear calls are made before the front calls.
            case 0x03: {
                // Heat levels sit at off+2 to off+5 and vent levels at off+6 to off+9, each in the
                // order front left, front right, rear left, rear right.
                HandlerMain.radarRl(mapToLevel(t[off + 6] & 0x000000FF));
                HandlerMain.radarRml(mapToLevel(t[off + 7] & 0x000000FF));
                HandlerMain.radarRmr(mapToLevel(t[off + 8] & 0x000000FF));
                HandlerMain.radarRr(mapToLevel(t[off + 9] & 0x000000FF));
                HandlerMain.radarFl(mapToLevel(t[off + 2] & 0x000000FF));
                HandlerMain.radarFml(mapToLevel(t[off + 3] & 0x000000FF));
                HandlerMain.radarFmr(mapToLevel(t[off + 4] & 0x000000FF));
                HandlerMain.radarFr(mapToLevel(t[off + 5] & 0x000000FF));
            }
            break;
            case 0x24: {
                // Only bits 0 to 5 are decoded; bits 6 and 7 are ignored.
                int swc1 = t[off + 2] & 0xFF;
                // A nonzero reverseFlag swaps bits 0 and 1 between parameters 1 and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (swc1 >> 0) & 0x01);
                    CanbusFactory.sendParam(2, (swc1 >> 1) & 0x01);
                } else {
                    CanbusFactory.sendParam(1, (swc1 >> 1) & 0x01);
                    CanbusFactory.sendParam(2, (swc1 >> 0) & 0x01);
                }
                CanbusFactory.sendParam(3, (swc1 >> 2) & 0x01);
                CanbusFactory.sendParam(4, (swc1 >> 3) & 0x01);
                CanbusFactory.sendParam(5, (swc1 >> 4) & 0x01);
                CanbusFactory.sendParam(0, (swc1 >> 5) & 0x01);
            }
            break;
            case 0x26: {
                // The byte at off+2 is passed signed and unmasked, unlike the two fields taken
                // from off+3. The low three bits of off+3 go as one value and bit 3 as another.
                CanbusFactory.sendSteerAngleRaw(t[off + 2], (t[off + 3] >> 0) & 0x07, (t[off + 3] >> 3) & 0x01, 0x17C);
            }
            break;
            case 0x35: {
                int swc1 = t[off + 2];
                int angle = t[off + 3];

                // Both bytes are masked, so the values sent range from 0 to 255.
                CanbusFactory.sendParam(29, swc1 & 0x000000FF);
                CanbusFactory.sendParam(30, angle & 0x000000FF);
            }
            break;
            case 0x55: {
                // The listed sources and all others use different layouts for the switch bytes and
                // different temperature marker rules.
                switch (src) {
                    case 0x301A1:
                    case 0x401A1:
                    case 0x701A1:
                    case 0x801A1:
                    case 0x501A1:
                    case 0x601A1: {
                        // Fields are read at off+2 to off+4 and off+6 to off+7, so the byte at
                        // off+5 is skipped in this layout.
                        int leftTemp = t[off + 2];
                        int rightTemp = t[off + 3];
                        int acmode = t[off + 4];
                        int swc1 = t[off + 6];
                        int swc2 = t[off + 7];

                        boolean isReverseV = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                        if (isReverseV) {
                            leftTemp = t[off + 3];
                            rightTemp = t[off + 2];
                        }

                        int left_temp = leftTemp & 0xFF;
                        // Only the exact bytes 0x10 and 0x50 are markers. For example, 0x11 is
                        // sent as 17 and 0x4F as 79.
                        if (leftTemp == 0x10) {
                            CanbusFactory.sendParam(27, -2);
                        } else if (leftTemp == 0x50) {
                            CanbusFactory.sendParam(27, -3);
                        } else {
                            CanbusFactory.sendParam(27, left_temp);
                        }
                        int right_temp = rightTemp & 0xFF;
                        if (rightTemp == 0x10) {
                            CanbusFactory.sendParam(28, -2);
                        } else if (rightTemp == 0x50) {
                            CanbusFactory.sendParam(28, -3);
                        } else {
                            CanbusFactory.sendParam(28, right_temp);
                        }

                        // The low nibble goes to parameter 21 and the high nibble becomes the
                        // mode, so acmode 0x53 sends 3 and mode 5.
                        CanbusFactory.sendParam(21, (acmode >> 0) & 0x0F);
                        int mode = ((acmode >> 4) & 0x0F);
                        // This layout sends the mode wrapped in a one-element array, while the
                        // other layout sends it as a plain int.
                        CanbusFactory.sendParam(77, new int[]{mode});
                        // The modes cover 0 to 7. Values 8 to 15 fall into the shared default and
                        // clear all three parameters.
                        switch (mode) {
                            default:
                            case 0: {
                                CanbusFactory.sendParam(18, 0);
                                CanbusFactory.sendParam(19, 0);
                                CanbusFactory.sendParam(20, 0);
                            }
                            break;
                            case 1: {
                                CanbusFactory.sendParam(18, 0);
                                CanbusFactory.sendParam(19, 1);
                                CanbusFactory.sendParam(20, 0);
                            }
                            break;
                            case 2: {
                                CanbusFactory.sendParam(18, 0);
                                CanbusFactory.sendParam(19, 1);
                                CanbusFactory.sendParam(20, 1);
                            }
                            break;
                            case 3: {
                                CanbusFactory.sendParam(18, 0);
                                CanbusFactory.sendParam(19, 0);
                                CanbusFactory.sendParam(20, 1);
                            }
                            break;
                            case 4: {
                                CanbusFactory.sendParam(18, 1);
                                CanbusFactory.sendParam(19, 0);
                                CanbusFactory.sendParam(20, 1);
                            }
                            break;
                            case 5: {
                                CanbusFactory.sendParam(18, 1);
                                CanbusFactory.sendParam(19, 1);
                                CanbusFactory.sendParam(20, 0);
                            }
                            break;
                            case 6: {
                                CanbusFactory.sendParam(18, 1);
                                CanbusFactory.sendParam(19, 0);
                                CanbusFactory.sendParam(20, 0);
                            }
                            break;
                            case 7: {
                                CanbusFactory.sendParam(18, 1);
                                CanbusFactory.sendParam(19, 1);
                                CanbusFactory.sendParam(20, 1);
                            }
                            break;
                        }

                        // Bits 3, 4 and 7 of this byte are not decoded in this layout.
                        CanbusFactory.sendParam(13, (swc1 >> 0) & 0x01);
                        CanbusFactory.sendParam(11, (swc1 >> 1) & 0x01);
                        // The bit is inverted: a set bit sends 0 and a clear bit sends 1. One of
                        // the two branches always runs.
                        int _mode = (swc1 >> 2) & 0x01;
                        if (_mode == 1) {
                            CanbusFactory.sendParam(14, 0);
                        } else if (_mode == 0) {
                            CanbusFactory.sendParam(14, 1);
                        }

                        CanbusFactory.sendParam(65, (swc1 >> 5) & 0x01);
                        CanbusFactory.sendParam(16, (swc1 >> 6) & 0x01);
                        // Only a two-bit value of exactly 1 turns this on. Values 2 and 3 send 0.
                        CanbusFactory.sendParam(12, ((swc2 >> 0) & 0x03) == 1 ? 1 : 0);
                        // Bits 4 to 7 of this byte are not decoded.
                        CanbusFactory.sendParam(76, (swc2 >> 2) & 0x01);
                        CanbusFactory.sendParam(38, (swc2 >> 3) & 0x01);

                        // 0xFF means no reading and clears the value to 0. Otherwise raw 40 gives
                        // 1000, or 1320 with bit 28 set when persist.fyt.temperature is 1. Raw
                        // bytes 0 to 254 give at most 5172, so the flag bit never overlaps the
                        // value.
                        int temp = (t[off + 9] & 0xFF);
                        if (temp != 0xFF) {
                            int season = SystemProperties.getInt("persist.fyt.temperature", 0);
                            if (season == 1) {
                                temp = (600 + (temp * 18)) | 0x10000000;
                            } else {
                                temp = 600 + (temp * 10);
                            }
                            HandlerMain.tempOut(temp);
                        } else {
                            HandlerMain.tempOut(0);
                        }
                    }
                    break;
                    // Every source not listed above uses this layout. Its switch bytes sit at
                    // off+5 to off+7, it has no parameter 76, and parameter 12 comes from a
                    // different byte.
                    default: {
                        int leftTemp = t[off + 2];
                        int rightTemp = t[off + 3];
                        int acmode = t[off + 4];
                        int swc2 = t[off + 5];
                        int swc3 = t[off + 6];
                        int swc4 = t[off + 7];

                        boolean isReverseV = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                        if (isReverseV) {
                            leftTemp = t[off + 3];
                            rightTemp = t[off + 2];
                        }

                        int left_temp = leftTemp & 0xFF;
                        // The bytes are signed here, so anything from 0x80 up is negative, passes
                        // the <= 0x10 test and is sent as -2. The listed sources above only match
                        // 0x10 and 0x50 exactly.
                        if (leftTemp <= 0x10) {
                            CanbusFactory.sendParam(27, -2);
                        } else if (leftTemp >= 0x50) {
                            CanbusFactory.sendParam(27, -3);
                        } else {
                            CanbusFactory.sendParam(27, left_temp);
                        }
                        int right_temp = rightTemp & 0xFF;
                        // The same signed comparison applies to the right-hand byte.
                        if (rightTemp <= 0x10) {
                            CanbusFactory.sendParam(28, -2);
                        } else if (rightTemp >= 0x50) {
                            CanbusFactory.sendParam(28, -3);
                        } else {
                            CanbusFactory.sendParam(28, right_temp);
                        }
                        CanbusFactory.sendParam(21, (acmode >> 0) & 0x0F);
                        // For example, acmode 0x6A sends 10 to parameter 21 and mode 6, which sets
                        // parameters 18 and 65 and clears 19 and 20.
                        int mode = (acmode >> 4) & 0x0F;
                        // This layout has no case 5 or 7, so those values, like 8 to 15, clear
                        // everything. Parameter 65 follows the mode here, not a switch bit.
                        switch (mode) {
                            default:
                            case 0: {
                                CanbusFactory.sendParam(18, 0);
                                CanbusFactory.sendParam(65, 0);
                                CanbusFactory.sendParam(19, 0);
                                CanbusFactory.sendParam(20, 0);
                            }
                            break;
                            case 1: {
                                CanbusFactory.sendParam(18, 0);
                                CanbusFactory.sendParam(65, 0);
                                CanbusFactory.sendParam(19, 1);
                                CanbusFactory.sendParam(20, 0);
                            }
                            break;
                            case 2: {
                                CanbusFactory.sendParam(18, 0);
                                CanbusFactory.sendParam(65, 0);
                                CanbusFactory.sendParam(19, 1);
                                CanbusFactory.sendParam(20, 1);
                            }
                            break;
                            case 3: {
                                CanbusFactory.sendParam(18, 0);
                                CanbusFactory.sendParam(65, 0);
                                CanbusFactory.sendParam(19, 0);
                                CanbusFactory.sendParam(20, 1);
                            }
                            break;
                            case 4: {
                                CanbusFactory.sendParam(18, 1);
                                CanbusFactory.sendParam(65, 1);
                                CanbusFactory.sendParam(19, 0);
                                CanbusFactory.sendParam(20, 1);
                            }
                            break;
                            case 6: {
                                CanbusFactory.sendParam(18, 1);
                                CanbusFactory.sendParam(65, 1);
                                CanbusFactory.sendParam(19, 0);
                                CanbusFactory.sendParam(20, 0);
                            }
                            break;
                        }
                        // The mode goes out as a plain int after the switch, even for values with
                        // no case.
                        CanbusFactory.sendParam(77, mode);

                        // Bits 2 to 3 go to parameter 31 and bits 4 to 5 go to parameter 30, not
                        // in numeric order.
                        CanbusFactory.sendParam(29, (swc2 >> 0) & 0x03);
                        CanbusFactory.sendParam(31, (swc2 >> 2) & 0x03);
                        CanbusFactory.sendParam(30, (swc2 >> 4) & 0x03);
                        CanbusFactory.sendParam(32, (swc2 >> 6) & 0x03);

                        // Bits 3, 4, 5 and 7 of this byte are not decoded here. Parameter 65 was
                        // already set from the mode above.
                        CanbusFactory.sendParam(13, (swc3 >> 0) & 0x01);
                        CanbusFactory.sendParam(11, (swc3 >> 1) & 0x01);
                        CanbusFactory.sendParam(14, (swc3 >> 2) & 0x01);
                        CanbusFactory.sendParam(16, (swc3 >> 6) & 0x01);

                        // The same exact-1 test as in the listed-source layout, so 2 and 3 send 0.
                        // Bit 2 of this byte is not decoded.
                        CanbusFactory.sendParam(12, ((swc4 >> 0) & 0x03) == 1 ? 1 : 0);
                        CanbusFactory.sendParam(38, (swc4 >> 3) & 0x01);

                        // The temperature byte sits at off+9 in both layouts and is scaled the
                        // same way.
                        int temp = (t[off + 9] & 0xFF);
                        if (temp != 0xFF) {
                            int season = SystemProperties.getInt("persist.fyt.temperature", 0);
                            if (season == 1) {
                                temp = (600 + (temp * 18)) | 0x10000000;
                            } else {
                                temp = 600 + (temp * 10);
                            }
                            HandlerMain.tempOut(temp);
                        } else {
                            HandlerMain.tempOut(0);
                        }
                    }
                    break;
                }
            }
            break;
            case 0x57: {
                // 版本信息
                String head = "Honda_";
                // Only the byte value 4 selects the first suffix; every other value selects the
                // second.
                if (t[off + 3] == 4) {
                    head += "Yage8_";
                } else {
                    head += "Yage7_";
                }

                // Each of the three bytes is printed as two digits, so 5 becomes "05". Only 0 to
                // 99 keeps that width. The byte at off+7 is printed as a signed decimal.
                head += ("20" + (t[off + 4] / 10) + (t[off + 4] % 10));
                head += ("_" + (t[off + 5] / 10) + (t[off + 5] % 10));
                head += ("_" + (t[off + 6] / 10) + (t[off + 6] % 10));

                // For example, bytes 12, 34 and 56 with version byte 3 add 2012_34_56_V3 after the
                // prefix.
                String disName = head + "_V" + t[off + 7];
                CanbusFactory.setDisplayName(disName);
            }
            break;
            case 0x20: {
                int swc1 = t[off + 2] & 0x000000FF;
                int swc2 = t[off + 3] & 0x000000FF;

                // swc1 is already masked, so CanKey ranges from 0 to 255.
                CanKey = swc1 & 0xFF;
                int i = 0;
                // Linear search on column 0: the first match wins, and i ends equal to the table
                // length when nothing matches. A match updates TemCanKey on both press and release
                // frames, so a release carrying a known code releases that code.
                for (i = 0; i < KeyCanKeyTable.length; i++) {
                    if (CanKey == KeyCanKeyTable[i][0]) {
                        if (CanKey != 0) {
                            // Matched codes are never 0, because no table row uses 0, so this test
                            // always passes when a row is found.
                            TemCanKey = i;
                        }
                        break;
                    }
                }

                final int key = swc2 & 0xFF;
                // A press sends the matched key id with 0 and an unknown code is ignored. A
                // release sends the remembered row with 1 and then clears TemCanKey to 0xFF. Key
                // bytes other than 0 and 1 do nothing.
                if (key == 1) {
                    // i equal to the table length means no row matched, so the press is dropped
                    // and TemCanKey is left unchanged.
                    if (i >= KeyCanKeyTable.length) {
                        return;
                    }
                    // For example, code 2 with key byte 1 matches row 1, sends sendKey(5, 0) and
                    // leaves TemCanKey at 1. A release with code 0 finds no row, so row 1 is still
                    // remembered and sendKey(5, 1) is sent. Codes 17 to 20 map to -1, which is
                    // passed on unchanged.
                    CanCommands.BusSender.sendKey(KeyCanKeyTable[i][1], 0);
                } else if (key == 0) {
                    // TemCanKey starts at 0xFF, so nothing is released before any press has
                    // been seen.
                    if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF) {
                        CanCommands.BusSender.sendKey(KeyCanKeyTable[TemCanKey][1], 1);
                    }
                    TemCanKey = 0xFF;
                }
            }
            break;
            case 0x22: {
                // Both bytes stay signed: the selector must be exactly 1 or 2, and any other
                // selector is ignored.
                int swc1 = t[off + 2];
                int swc2 = t[off + 3];

                if (swc1 == 1) {
                    // One action-0 key is sent per step of difference, then a single action 1.
                    // Going from level 2 to 5 sends sendKey(7, 0) three times, then sendKey(7, 1).
                    // Bytes from 0x80 up are negative and so count as a decrease.
                    int curLevel = swc2;
                    if (curLevel != this.levelA) {
                        if (curLevel > this.levelA) {
                            for (int i = 0; i < (curLevel - levelA); i++) {
                                CanCommands.BusSender.sendKey(7, 0);
                            }
                            CanCommands.BusSender.sendKey(7, 1);
                        } else if (curLevel < this.levelA) {
                            for (int i = 0; i < (levelA - curLevel); i++) {
                                CanCommands.BusSender.sendKey(8, 0);
                            }
                            CanCommands.BusSender.sendKey(8, 1);
                        }
                        // The new level is stored only after the keys are sent, so the same
                        // position repeated sends nothing more.
                        this.levelA = curLevel;
                    }
                } else if (swc1 == 2) {
                    int curLevel = swc2;
                    // Same stepping as above for the second knob, using keys 31 up and 30 down.
                    if (curLevel != this.levelB) {
                        if (curLevel > this.levelB) {
                            for (int i = 0; i < (curLevel - levelB); i++) {
                                CanCommands.BusSender.sendKey(31, 0);
                            }
                            CanCommands.BusSender.sendKey(31, 1);
                        } else if (curLevel < this.levelB) {
                            for (int i = 0; i < (levelB - curLevel); i++) {
                                CanCommands.BusSender.sendKey(30, 0);
                            }
                            CanCommands.BusSender.sendKey(30, 1);
                        }
                        this.levelB = curLevel;
                    }
                }
            }
            break;
            case 0x21: {
                // For example, code 43 matches row 6 and a press sends sendKey(5, 0). Code 4 has
                // no row, so its press is dropped.
                int src1 = t[off + 2] & 0x000000FF;
                int src2 = t[off + 3] & 0x000000FF;

                CanKey2 = src1 & 0xFF;
                int i = 0;
                for (i = 0; i < KeyCanKeyTable2.length; i++) {
                    // Same lookup as the 0x20 frame, against KeyCanKeyTable2 and TemCanKey2.
                    if (CanKey2 == KeyCanKeyTable2[i][0]) {
                        if (CanKey2 != 0) {
                            TemCanKey2 = i;
                        }
                        break;
                    }
                }

                final int key = src2 & 0xFF;
                if (key == 1) {
                    // No match leaves TemCanKey2 holding any earlier row, and a later release
                    // frame still releases that row.
                    if (i >= KeyCanKeyTable2.length) {
                        return;
                    }

                    CanCommands.BusSender.sendKey(KeyCanKeyTable2[i][1], 0);
                } else if (key == 0) {
                    if (TemCanKey2 < KeyCanKeyTable2.length && TemCanKey2 != 0xFF) {
                        CanCommands.BusSender.sendKey(KeyCanKeyTable2[TemCanKey2][1], 1);
                    }
                    TemCanKey2 = 0xFF;
                }
            }
            break;
        }
    }

    /**
     * Indexed only as colorCodes[toggle % 2], so it must keep at least two entries.
     */
    public int[] colorCodes = new int[]{0x22, 0xCC};

    /**
     * slotValues must hold at least 0x62 entries, or an accepted code could still index past its
     * end.
     */
    @Override
    public void register(IModuleCallback callback, int updateCode, int len) {
        // Offsets outside 0 to 0x61 are dropped before slotValues is indexed.
        if (updateCode >= 0 && updateCode < 0x0000_0062) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public ModuleObject get(int i, int[] iArr, float[] fArr, String[] strArr) {
        // Every query returns null.
        return null;
    }


    /**
     * 1, 2, 3 and 4 map to 0, 3, 6 and 8. Any other input, 0 included, maps to 10.
     */
    public int mapToLevel(int x) {
        // parseFrame always passes bytes masked to 0 to 255, so negative input never arrives from
        // there, and the result always lies between 0 and 10.
        switch (x) {
            case 1:
                return 0;

            case 2:
                return 3;

            case 3:
                return 6;

            case 4:
                return 8;

            default:
                return 10;
        }
    }
}
