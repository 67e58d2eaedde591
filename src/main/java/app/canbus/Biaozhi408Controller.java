/*
 * Bridges one car's CAN protocol and the app's parameter layer in both directions. Incoming frames
 * reach parseFrame, which dispatches on the byte after startOffset, unpacks bit fields and
 * multi-byte numbers, and forwards them through CanbusFactory.sendParam, HandlerMain radar calls,
 * HandlerAnalysis key events or activity launches. Outgoing settings arrive through cmd, which
 * normalizes each value and writes an MCU frame through ToolkitDev, mostly via sendFlagA,
 * sendFlagB or the settings frame built from the static flag and value fields. Those static fields
 * accumulate across cmd calls, so each settings frame resends all six remembered values. onInit
 * queues the time and mode tasks, and onRelease removes them.
 */
package app.canbus;

import module.canbus.analysis.TypeRzcData;

import module.canbus.analysis.HandlerAnalysis;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import app.canbus2.CanbusKeys;
import module.canbus.analysis.TypeTemperture;
import app.canbus2.CommandPackets;
import app.ObjApp;
import util.ModuleCallbackList;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.DataMain;
import module.main.HandlerMain;
import dev.ToolkitDev;

import java.util.List;

/**
 * Module for this car's protocol. parseFrame turns incoming frames into parameter updates and page
 * launches. sendValues turns settings into frames sent through ToolkitDev with a leading
 * 227.
 */
public class Biaozhi408Controller extends BaseModule {
    /**
     * These fields are static, so the four mode bits and six setting values are shared by every
     * instance and persist between cmd calls. sendSettingsFrame always sends flagA and all six
     * values, so a value set earlier is resent with each later change.
     */
    public static int flagA = 0;
    public static int valueA = 0;
    public static int valueB = 0;
    public static int valueC = 0;
    public static int valueD = 0;
    public static int valueE = 0;
    public static int valueF = 0;
    public static int flagB = 0;
    public static int flagC = 0;
    public static int flagD = 0;
    public static int flagE = 0;
    /**
     * Index into commandButtonHandleArray of the key currently held, or 255 when none is held.
     * parseFrame uses it to send the closing event when the car reports key code 0.
     */
    public int lastIndex = 255;
    /**
     * Last raw key code from a key frame, read as 0 to 255; 0 marks that the key was let go.
     */
    public int lastCommand = 0;

    // {key code reported by the car, command id} pairs
    public int[][] commandButtonHandleArray = {new int[]{2, 5}, new int[]{3, 3}, new int[]{4, 4}, new int[]{7, 29}, new int[]{8, 6}, new int[]{16, 2}, new int[]{17, 2}, new int[]{18, 4}, new int[]{19, 3}, new int[]{20, 7}, new int[]{21, 8}, new int[]{22, 12}, new int[]{23, 3}, new int[]{24, 4}, new int[]{33, 2}, new int[]{34, 11}, new int[]{35, 13}, new int[]{41, 13}, new int[]{48, 18}, new int[]{49, 26}, new int[]{50, 1}, new int[]{51, 24}, new int[]{52, 55}, new int[]{54, 54}, new int[]{56, 34}, new int[]{57, 35}, new int[]{64, 32}, new int[]{65, 33}, new int[]{66, 20}, new int[]{67, 19}, new int[]{68, 40}, new int[]{69, 41}, new int[]{70, 42}, new int[]{71, 43}, new int[]{72, 44}, new int[]{73, 45}, new int[]{80, 21}, new int[]{81, 18}, new int[]{82, 38}, new int[]{83, 58}, new int[]{84, 25}, new int[]{85, 11}, new int[]{86, 3}, new int[]{87, 4}, new int[]{88, 34}, new int[]{89, 35}, new int[]{128, 25}, new int[]{42, 55}, new int[]{43, 0}, new int[]{44, 54}, new int[]{45, 18}, new int[]{46, 10}, new int[]{47, 62}};
    /**
     * Last seen values of bits 7 and 6 of the status byte in frame 63. parseFrame acts only when a
     * bit differs from these, so a page is opened once per change rather than once per frame.
     */
    public int speedLimitActive = 0;
    public int cruiseActive = 0;
    /**
     * Set when sub-frame 8 of frame 125 reports a steering angle. After that, frame 41 steering
     * data is ignored, and nothing shown here clears the flag again.
     */
    public boolean oilMileHandled = false;
    /**
     * Countdown for repeatTask; startRepeatTask and repeatTask both set it back to 10.
     */
    public int repeatCount = 0;

    /**
     * Fills the module settings before queueing the two tasks with CanbusFactory. onRelease must
     * remove the same two Runnable objects, which is why they are held in fields and not created
     * per call.
     */
    @Override
    public void onInit() {
        // Only com.valdetra.canbus is listed, the same package the three pages below are started
        // in.
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.openFlag = 1;
        this.settings.startFlag = 1;
        this.settings.resumeFlag = 1;
        this.settings.stopFlag = 1;
        this.settings.modeIndex = 0;
        CanbusFactory.addToQueueJ(this.timeSyncTask);
        CanbusFactory.addToQueueJ(this.sendModeTask);
    }

    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(this.timeSyncTask);
        CanbusFactory.removeFromQueueJ(this.sendModeTask);
    }

    /**
     * Pushes the current value of one slot to a newly registered callback so it starts with the
     * present state. Only ids 0 to 236 are looked up; any other id is ignored, as is the mask.
     * CanBusState.slotValues must hold at least 237 entries for the highest id.
     */
    @Override
    public void register(IModuleCallback request, int id, int mask) {
        if(id >= 0 && id < 237) {
            ModuleCallbackList.update(request, id, CanBusState.slotValues[id]);
        }

    }

    /**
     * Always returns null, so no state is served through this query.
     */
    @Override
    public ModuleObject get(int stateType, int[] chData, float[] fChData, String[] strChData) {
        return null;
    }

    /**
     * Sends a two-value setting frame with sub-id -118 (0x8A as a byte): a setting selector and
     * its value, each cast so only the low 8 bits go out. In every writeMcu call in this class,
     * the second argument equals the total number of values passed, 227 included.
     */
    public final void sendFlagA(int flag, int value) {
        ToolkitDev.writeMcu(227, 5, -118, (byte)flag, (byte)value);
    }

    /**
     * Same layout as sendFlagA but with sub-id -128 (0x80 as a byte); cmd decides which of the two
     * helpers each setting uses.
     */
    public final void sendFlagB(int flag, int value) {
        ToolkitDev.writeMcu(227, 5, -128, (byte)flag, (byte)value);
    }

    /**
     * Sends flagA, then valueA to valueF, then five zero bytes. Every value is cut to its low
     * byte, so a value of 300 goes out as 44.
     */
    public final void sendSettingsFrame() {
        ToolkitDev.writeMcu(227, 15, -119, (byte)flagA, (byte)valueA, (byte)valueB, (byte)valueC, (byte)valueD, (byte)valueE, (byte)valueF, 0, 0, 0, 0, 0);
    }

    // Packs the four mode bits into the high nibble of the first payload byte
    public final void sendModeFlags() {
        // Reset first so bits from the previous call cannot survive. Example: flagB 0, flagC 1,
        // flagD 0, flagE 1 give 64 + 16 = 80; flagB 1, flagC 0, flagD 0, flagE 1 give 128 + 16 =
        // 144, which the byte cast in sendSettingsFrame sends as -112. The flags are only ever 0
        // or 1 in this code, so each fills exactly one bit.
        flagA = 0;
        flagA = flagA | flagB << 7;
        flagA |= flagC << 6;
        flagA |= flagD << 5;
        flagA |= flagE << 4;
        this.sendSettingsFrame();
    }

    /**
     * Returns the class name of the top activity of the first running task. It returns null when
     * the list is null or empty or when reading it throws. Callers call equals on a constant
     * string, so a null result counts as not on top, and the page gets opened.
     */
    public String getTopActivityClass() {
        ActivityManager manager = ObjApp.getActivityManager();
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(2);
        if(runningTaskInfos != null && runningTaskInfos.size() > 0) {
            try {
                return (runningTaskInfos.get(0)).topActivity.getClassName();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Starts RZC_BZ408OilMileIndexActi only when it is not already the top activity, so a trigger
     * while it is showing starts nothing.
     */
    public final void openOilMileIndex() {
        if(!"com.valdetra.carinfo.rzc.biaozhi408.RZC_BZ408OilMileIndexActi".equals(this.getTopActivityClass())) {
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.rzc.biaozhi408.RZC_BZ408OilMileIndexActi");
            intent.addCategory("android.intent.category.DEFAULT");
            // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which Android requires when
            // startActivity is called from a context that is not an Activity.
            intent.setFlags(268435456);
            App.getInstance().startActivity(intent);
        }

    }

    /**
     * Same pattern as openOilMileIndex, for RZC_BZ408CruisingSpeedSetActi; frame 63 calls it when
     * bit 6 turns on.
     */
    public final void openCruisingSpeedSet() {
        if(!"com.valdetra.carinfo.rzc.biaozhi408.RZC_BZ408CruisingSpeedSetActi".equals(this.getTopActivityClass())) {
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.rzc.biaozhi408.RZC_BZ408CruisingSpeedSetActi");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setFlags(268435456);
            App.getInstance().startActivity(intent);
        }

    }

    /**
     * Same pattern as openOilMileIndex, for RZC_BZ408SpeedLimitSetActi; frame 63 calls it when bit
     * 7 turns on.
     */
    public final void openSpeedLimitSet() {
        if(!"com.valdetra.carinfo.rzc.biaozhi408.RZC_BZ408SpeedLimitSetActi".equals(this.getTopActivityClass())) {
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.rzc.biaozhi408.RZC_BZ408SpeedLimitSetActi");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setFlags(268435456);
            App.getInstance().startActivity(intent);
        }

    }

    /**
     * Reads the frame id at data[startOffset + 1] and the payload from startOffset + 2 on. The
     * length argument is not consulted. Each case reads fixed offsets, so the buffer must hold
     * every byte its case reads, up to startOffset + 13 for frame 61.
     */
    @Override
    public void parseFrame(byte[] data, int startOffset, int length) {
        switch(data[startOffset + 1]) {
            // Steering-wheel key frame, handled only while CanBusState.isEnabled() is true. A
            // known nonzero code sends its mapped command with state 0 and remembers the index. A
            // later code 0 sends that remembered command with state 1 and clears the index to 255.
            // Example: code 3 sends command 3 with 0, then code 0 sends command 3 with 1.
            case 2:
                if(CanBusState.isEnabled()) {
                    this.lastCommand = data[startOffset + 2] & 255;
                    int index = 0;

                    while(index < this.commandButtonHandleArray.length && this.lastCommand != this.commandButtonHandleArray[index][0]) {
                        ++index;
                    }

                    // An unknown nonzero code leaves lastIndex unchanged and sends nothing. The
                    // previously held key, if any, is still the one closed on the next code 0.
                    if(this.lastCommand != 0 && index < this.commandButtonHandleArray.length) {
                        this.lastIndex = index;
                    }

                    // Code 32 toggles RZC_BZ408OilMileIndexActi. If that page is on top, command 6
                    // is sent with state 0 then state 1; otherwise the page is opened. The early
                    // return skips the table handling, and because 32 is not in the table,
                    // lastIndex is left as it was.
                    if(this.lastCommand == 32) {
                        if("com.valdetra.carinfo.rzc.biaozhi408.RZC_BZ408OilMileIndexActi".equals(this.getTopActivityClass())) {
                            HandlerAnalysis.keyEvent(6, 0);
                            HandlerAnalysis.keyEvent(6, 1);
                        } else {
                            this.openOilMileIndex();
                        }

                        return;
                    }

                    if(this.lastCommand != 0) {
                        if(index < this.commandButtonHandleArray.length) {
                            HandlerAnalysis.keyEvent(this.commandButtonHandleArray[index][1], 0);
                        }
                    } else {
                        // The closing event fires once only: lastIndex is set back to 255 below,
                        // so a second code 0 in a row sends nothing.
                        if(this.lastIndex < this.commandButtonHandleArray.length && this.lastIndex != 255) {
                            HandlerAnalysis.keyEvent(this.commandButtonHandleArray[this.lastIndex][1], 1);
                        }

                        this.lastIndex = 255;
                    }
                }
                break;
            // Climate frame. Each flag is one bit, taken with a shift and & 1. This also works on
            // the signed byte because the copied sign bits are masked off: 0x80 is -128, -128 >> 7
            // is -1, and -1 & 1 is 1.
            case 33:
                byte acState = data[startOffset + 2];
                CanbusFactory.sendParam(10, acState >> 7 & 1);
                CanbusFactory.sendParam(11, acState >> 6 & 1);
                CanbusFactory.sendParam(12, (acState & 32) == 0?0:1);
                CanbusFactory.sendParam(13, acState >> 3 & 1);
                CanbusFactory.sendParam(14, acState >> 2 & 1);
                CanbusFactory.sendParam(16, acState >> 0 & 1);
                byte windState = data[startOffset + 3];
                CanbusFactory.sendParam(18, windState >> 7 & 1);
                CanbusFactory.sendParam(19, windState >> 6 & 1);
                CanbusFactory.sendParam(20, windState >> 5 & 1);
                // Parameter 49 is 1 when any of bits 7, 6 and 5 is set, that is, when any of
                // parameters 18 to 20 was just sent as 1.
                CanbusFactory.sendParam(49, (windState & 224) == 0?0:1);
                int windLevel = windState & 15;
                // The low nibble gives 0 to 15, and values above 9 are capped, so 12 goes out as
                // 9.
                CanbusFactory.sendParam(21, windLevel > 9?9:windLevel);
                byte leftTemp = data[startOffset + 4];
                byte rightTemp = data[startOffset + 5];
                // When this system property is true, the two payload bytes trade places, so
                // parameter 27 reads byte 5 and parameter 28 reads byte 4.
                if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = data[startOffset + 5];
                    rightTemp = data[startOffset + 4];
                }

                // Both temperatures are sent only while bit 1 of byte startOffset + 6 is clear;
                // when it is set, parameters 27 and 28 keep their last values. Raw 0xFF (-1 as a
                // byte) maps to -3, 0 maps to -2, and anything else goes out unsigned, so 0x90
                // becomes 144.
                if((data[startOffset + 6] & 2) == 0) {
                    if(leftTemp == -1) {
                        CanbusFactory.sendParam(27, -3);
                    } else if(leftTemp == 0) {
                        CanbusFactory.sendParam(27, -2);
                    } else {
                        CanbusFactory.sendParam(27, leftTemp & 255);
                    }
                }

                if((data[startOffset + 6] & 2) == 0) {
                    if(rightTemp == -1) {
                        CanbusFactory.sendParam(28, -3);
                    } else if(rightTemp == 0) {
                        CanbusFactory.sendParam(28, -2);
                    } else {
                        CanbusFactory.sendParam(28, rightTemp & 255);
                    }
                }

                // Byte startOffset + 6 is read again here for its other bits; only its bit 1 gates
                // the temperatures above.
                byte aircon = data[startOffset + 6];
                CanbusFactory.sendParam(15, aircon >> 7 & 1);
                CanbusFactory.sendParam(53, aircon >> 3 & 1);
                CanbusFactory.sendParam(37, aircon >> 0 & 1);
                CanbusFactory.sendParam(38, (data[startOffset + 7] & 255 & 128) == 0?0:1);
                // The top two bits give 0 to 3, and 3 is sent as 2, so the parameter stays within
                // 0 to 2. Example: 0xC0 is -64 as a byte, -64 >> 6 & 3 is 3, and 2 is sent.
                int temperatureunit = data[startOffset + 8] >> 6 & 3;
                CanbusFactory.sendParam(52, temperatureunit <= 2?temperatureunit:2);
                break;
            // Steering angle from two unsigned bytes, passed with false and 5450. It is skipped
            // for good once sub-frame 8 of frame 125 has set oilMileHandled, so from then on only
            // that sub-frame drives the angle.
            case 41:
                if(!this.oilMileHandled) {
                    int angle = data[startOffset + 2] & 255;
                    int angleMax = data[startOffset + 3] & 255;
                    CanbusFactory.sendSteerAngleSigned16(angle, angleMax, false, 5450);
                }
                break;
            // Bytes 2 to 4 go to the radarF* calls and bytes 5 to 7 to the radarR* calls. Each
            // side has three bytes for four calls, so the middle byte feeds both radarRml and
            // radarRmr, and both radarFml and radarFmr.
            case 48:
                if(CanBusState.isEnabled()) {
                    HandlerMain.radarRl(TypeRzcData.CarGetRadarDistance(data[startOffset + 5]));
                    HandlerMain.radarRml(TypeRzcData.CarGetRadarDistance(data[startOffset + 6]));
                    HandlerMain.radarRmr(TypeRzcData.CarGetRadarDistance(data[startOffset + 6]));
                    HandlerMain.radarRr(TypeRzcData.CarGetRadarDistance(data[startOffset + 7]));
                    HandlerMain.radarFl(TypeRzcData.CarGetRadarDistance(data[startOffset + 2]));
                    HandlerMain.radarFml(TypeRzcData.CarGetRadarDistance(data[startOffset + 3]));
                    HandlerMain.radarFmr(TypeRzcData.CarGetRadarDistance(data[startOffset + 3]));
                    HandlerMain.radarFr(TypeRzcData.CarGetRadarDistance(data[startOffset + 4]));
                }
                break;
            // Like frame 48 but shifted: bytes 3 to 5 feed the radarR* calls and bytes 6 to 8 the
            // radarF* calls, again with the middle byte used twice.
            case 50:
                if(CanBusState.isEnabled()) {
                    HandlerMain.radarRl(TypeRzcData.CarGetRadarDistance(data[startOffset + 3]));
                    HandlerMain.radarRml(TypeRzcData.CarGetRadarDistance(data[startOffset + 4]));
                    HandlerMain.radarRmr(TypeRzcData.CarGetRadarDistance(data[startOffset + 4]));
                    HandlerMain.radarRr(TypeRzcData.CarGetRadarDistance(data[startOffset + 5]));
                    int level6 = data[startOffset + 6] & 255;
                    int level7 = data[startOffset + 7] & 255;
                    int level8 = data[startOffset + 8] & 255;
                    // If all three bytes are 5 or more, mode 0 is selected. Otherwise, a change in
                    // any of them against the previous frame selects mode 1 and restarts the
                    // countdown at 4, but only while DataMain.sHostBackcar is 0.
                    if(level6 >= 5 && level7 >= 5 && level8 >= 5) {
                        HandlerMain.radar(0);
                    } else if((CommandPackets.RadarFl != level6 || CommandPackets.RadarFml != level7 || CommandPackets.RadarFmr != level8) && DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        CommandPackets.radarnum = 4;
                        CanbusKeys.start(CommandPackets.countdownTask);
                    }

                    // Stored after the comparison so the next frame compares against this one.
                    // Example: previous 5, 5, 5 and now 2, 5, 5 with DataMain.sHostBackcar 0 calls
                    // radar(1) and restarts the countdown; an identical 2, 5, 5 frame after that
                    // calls neither.
                    CommandPackets.RadarFl = level6;
                    CommandPackets.RadarFml = level7;
                    CommandPackets.RadarFmr = level8;
                    HandlerMain.radarFl(TypeRzcData.CarGetRadarDistance(data[startOffset + 6]));
                    HandlerMain.radarFml(TypeRzcData.CarGetRadarDistance(data[startOffset + 7]));
                    HandlerMain.radarFmr(TypeRzcData.CarGetRadarDistance(data[startOffset + 7]));
                    HandlerMain.radarFr(TypeRzcData.CarGetRadarDistance(data[startOffset + 8]));
                }
                break;
            case 51:
                // A 24-bit big-endian value from bytes 8, 9 and 10: 0x01, 0x02, 0x03 gives
                // 0x010203 = 66051. Each byte is masked with 255 first, so a byte of 0x80 adds 128
                // and not a sign-extended negative.
                int VOL = data[startOffset + 10] & 255 | (data[startOffset + 9] & 255) << 8 | (data[startOffset + 8] & 255) << 16;
                CanbusFactory.sendParam(102, (data[startOffset + 2] & 255) << 8 | data[startOffset + 3] & 255);
                CanbusFactory.sendParam(103, (data[startOffset + 4] & 255) << 8 | data[startOffset + 5] & 255);
                // Parameter 104 is sent as a one-element int array; the other values in this frame
                // go as plain ints.
                CanbusFactory.sendParam(104, new int[]{data[startOffset + 7] & 255 | (data[startOffset + 6] & 255) << 8});
                CanbusFactory.sendParam(98, VOL);
                break;
            // Three 16-bit big-endian values from bytes 2 to 7; for example 0x01 then 0x2C gives
            // 300.
            case 52:
                CanbusFactory.sendParam(99, (data[startOffset + 2] & 255) << 8 | data[startOffset + 3] & 255);
                CanbusFactory.sendParam(101, (data[startOffset + 4] & 255) << 8 | data[startOffset + 5] & 255);
                CanbusFactory.sendParam(105, (data[startOffset + 6] & 255) << 8 | data[startOffset + 7] & 255);
                break;
            case 53:
                // Same layout as frame 52, but bytes 4-5 feed parameter 109 and bytes 6-7 feed
                // 108, out of numeric order.
                CanbusFactory.sendParam(106, (data[startOffset + 2] & 255) << 8 | data[startOffset + 3] & 255);
                CanbusFactory.sendParam(109, (data[startOffset + 4] & 255) << 8 | data[startOffset + 5] & 255);
                CanbusFactory.sendParam(108, (data[startOffset + 6] & 255) << 8 | data[startOffset + 7] & 255);
                break;
            case 54:
                if(CanBusState.isEnabled()) {
                    // The raw signed byte is passed on, and only while CanBusState.isEnabled() is
                    // true.
                    TypeTemperture.temperture(data[startOffset + 2]);
                }
                break;
            // default sits before the later cases, but case order does not matter in a Java
            // switch: any id without a case still lands here and does nothing.
            default:
                break;
            // Vehicle settings frame. Each payload byte is split into bit fields, and each field
            // is sent as its own parameter.
            case 56:
                byte kongdiaozhuangtai = data[startOffset + 2];
                // When CanBusState.reverseFlag is nonzero, bits 7 and 6 trade places, so parameter
                // 1 takes bit 6 and parameter 2 takes bit 7.
                if(CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, kongdiaozhuangtai >> 7 & 1);
                    CanbusFactory.sendParam(2, kongdiaozhuangtai >> 6 & 1);
                } else {
                    CanbusFactory.sendParam(1, kongdiaozhuangtai >> 6 & 1);
                    CanbusFactory.sendParam(2, kongdiaozhuangtai >> 7 & 1);
                }

                CanbusFactory.sendParam(3, kongdiaozhuangtai >> 5 & 1);
                CanbusFactory.sendParam(4, kongdiaozhuangtai >> 4 & 1);
                CanbusFactory.sendParam(5, kongdiaozhuangtai >> 3 & 1);
                int Move = data[startOffset + 3] & 255;
                CanbusFactory.sendParam(133, Move >> 7 & 1);
                CanbusFactory.sendParam(181, Move >> 6 & 1);
                CanbusFactory.sendParam(134, Move >> 5 & 1);
                CanbusFactory.sendParam(189, Move >> 4 & 1);
                CanbusFactory.sendParam(132, Move >> 3 & 1);
                CanbusFactory.sendParam(190, Move >> 2 & 1);
                int RadarSeries = data[startOffset + 4] & 255;
                int parkingRadarFunction = RadarSeries >> 7 & 1;
                int parkingRadarOpenCloseState = RadarSeries >> 6 & 1;
                int RadarValue = RadarSeries >> 5 & 3;
                int parkingRadarError = RadarSeries >> 3 & 3;
                int systemSet = RadarSeries >> 1 & 3;
                int RadarDataValid = RadarSeries & 1;
                CanbusFactory.sendParam(110, parkingRadarFunction);
                CanbusFactory.sendParam(209, parkingRadarOpenCloseState);
                CanbusFactory.sendParam(118, RadarValue);
                CanbusFactory.sendParam(192, parkingRadarError);
                CanbusFactory.sendParam(193, systemSet);
                CanbusFactory.sendParam(182, RadarDataValid);
                int Time = data[startOffset + 5] & 255;
                // Bits 7 to 5 give 0 to 7. No mask is needed after >> 5 because & 255 already
                // cleared everything above bit 7; the same holds for language below, which gives 0
                // to 3.
                CanbusFactory.sendParam(119, Time >> 5);
                CanbusFactory.sendParam(183, Time >> 4 & 1);
                CanbusFactory.sendParam(171, Time >> 3 & 1);
                int Data = data[startOffset + 6] & 255;
                int language = Data >> 6;
                int unit_system_type = Data >> 4 & 3;
                int temperature_unit = Data >> 1 & 3;
                int date_format = Data >> 0 & 1;
                CanbusFactory.sendParam(113, language);
                CanbusFactory.sendParam(166, unit_system_type);
                CanbusFactory.sendParam(135, temperature_unit);
                CanbusFactory.sendParam(136, date_format);
                int vbc = data[startOffset + 7] & 255;
                int rearview_mirror_autofold_enable = vbc >> 7 & 1;
                int speed_lock_enable = vbc >> 6 & 1;
                int auto_light_enable = vbc >> 5 & 1;
                int auto_wiper_enable = vbc >> 4 & 1;
                int key_press_config = vbc >> 0 & 15;
                CanbusFactory.sendParam(167, rearview_mirror_autofold_enable);
                CanbusFactory.sendParam(168, speed_lock_enable);
                CanbusFactory.sendParam(111, auto_light_enable);
                CanbusFactory.sendParam(126, auto_wiper_enable);
                CanbusFactory.sendParam(137, key_press_config);
                int LightSeries = data[startOffset + 8] & 255;
                int cornering_light_enable = LightSeries >> 7 & 1;
                int passway_light_enable = LightSeries >> 6 & 1;
                int daytime_light_enable = LightSeries >> 5 & 1;
                int screen_mode = LightSeries >> 1 & 1;
                int controller_mode = LightSeries >> 0 & 1;
                CanbusFactory.sendParam(184, cornering_light_enable);
                CanbusFactory.sendParam(185, passway_light_enable);
                CanbusFactory.sendParam(191, daytime_light_enable);
                CanbusFactory.sendParam(195, screen_mode);
                CanbusFactory.sendParam(196, controller_mode);
                break;
            case 57:
                // The frame is forwarded only while DataMain.sConnectMcu is 1 or 2, and dropped
                // otherwise.
                if(DataMain.sConnectMcu == 1 || DataMain.sConnectMcu == 2) {
                    int rearview_mirror_autofold_switch_status = data[startOffset + 2] & 255;
                    int rearview_mirror_autofold_status = data[startOffset + 3] & 255;
                    int engine_code = data[startOffset + 4] & 255;
                    CanbusFactory.sendParam(205, rearview_mirror_autofold_switch_status);
                    CanbusFactory.sendParam(206, rearview_mirror_autofold_status);
                    CanbusFactory.sendParam(207, engine_code);
                }
                break;
            case 58:
                int number_of_faults = data[startOffset + 2] & 255;
                int Sw_Elec_En_msg_22e = data[startOffset + 3] & 255;
                CanbusFactory.sendParam(145, number_of_faults);
                CanbusFactory.sendParam(114, Sw_Elec_En_msg_22e);
                break;
            // Twelve unsigned bytes, startOffset + 2 to + 13, each sent unchanged as its own
            // parameter.
            case 61:
                int AudioVolume = data[startOffset + 2] & 255;
                int ShortVolume = data[startOffset + 3] & 255;
                int CallVolume = data[startOffset + 4] & 255;
                int SwichPageTime = data[startOffset + 5] & 255;
                int GPSIsShowNumber = data[startOffset + 6] & 255;
                int WeatherIsShowInMeter = data[startOffset + 7] & 255;
                int DayForYear = data[startOffset + 8] & 255;
                int FrontCoreType = data[startOffset + 9] & 255;
                int DVDScreenOpenType = data[startOffset + 10] & 255;
                int radarSystemIsChangeRingFlag = data[startOffset + 11] & 255;
                int radarSystemRingVolume = data[startOffset + 12] & 255;
                int radarSystemFlashVolume = data[startOffset + 13] & 255;
                CanbusFactory.sendParam(169, AudioVolume);
                CanbusFactory.sendParam(170, ShortVolume);
                CanbusFactory.sendParam(178, CallVolume);
                CanbusFactory.sendParam(117, SwichPageTime);
                CanbusFactory.sendParam(150, GPSIsShowNumber);
                CanbusFactory.sendParam(149, WeatherIsShowInMeter);
                CanbusFactory.sendParam(172, DayForYear);
                CanbusFactory.sendParam(173, FrontCoreType);
                CanbusFactory.sendParam(174, DVDScreenOpenType);
                CanbusFactory.sendParam(175, radarSystemIsChangeRingFlag);
                CanbusFactory.sendParam(176, radarSystemRingVolume);
                CanbusFactory.sendParam(177, radarSystemFlashVolume);
                break;
            case 63:
                byte powerestrictionstatus = data[startOffset + 2];
                // Acts only when bit 7 or bit 6 differs from the stored value. Bit 7 turning on
                // opens RZC_BZ408SpeedLimitSetActi. Turning it off sends command 6 with state 0
                // then 1, but only if that page is on top. Bit 6 does the same with cruiseActive
                // and RZC_BZ408CruisingSpeedSetActi. Both fields start at 0, so the first frame
                // with a bit set opens its page, and one frame with both bits set can open both.
                if(this.speedLimitActive != (powerestrictionstatus >> 7 & 1)) {
                    this.speedLimitActive = powerestrictionstatus >> 7 & 1;
                    if(this.speedLimitActive == 1) {
                        this.openSpeedLimitSet();
                    } else if("com.valdetra.carinfo.rzc.biaozhi408.RZC_BZ408SpeedLimitSetActi".equals(this.getTopActivityClass())) {
                        HandlerAnalysis.keyEvent(6, 0);
                        HandlerAnalysis.keyEvent(6, 1);
                    }
                }

                if(this.cruiseActive != (powerestrictionstatus >> 6 & 1)) {
                    this.cruiseActive = powerestrictionstatus >> 6 & 1;
                    if(this.cruiseActive == 1) {
                        this.openCruisingSpeedSet();
                    } else if("com.valdetra.carinfo.rzc.biaozhi408.RZC_BZ408CruisingSpeedSetActi".equals(this.getTopActivityClass())) {
                        HandlerAnalysis.keyEvent(6, 0);
                        HandlerAnalysis.keyEvent(6, 1);
                    }
                }
                break;
            case 64:
                byte radarused_msg_7e = data[startOffset + 2];
                // Runs on every frame 64, not only on change: bit 7 set gives setArmBackCar(1),
                // and anything else gives setArmBackCar(0).
                if((radarused_msg_7e >> 7 & 1) == 1) {
                    CanbusFactory.setArmBackCar(1);
                } else {
                    CanbusFactory.setArmBackCar(0);
                }
                break;
            case 65:
                byte safetystatus = data[startOffset + 2];
                // Parameter 197 is sent as a one-element array. Bits 6 down to 0 go as plain ints
                // to parameters 198 to 204 in that order.
                CanbusFactory.sendParam(197, new int[]{safetystatus >> 7 & 1});
                CanbusFactory.sendParam(198, safetystatus >> 6 & 1);
                CanbusFactory.sendParam(199, safetystatus >> 5 & 1);
                CanbusFactory.sendParam(200, safetystatus >> 4 & 1);
                CanbusFactory.sendParam(201, safetystatus >> 3 & 1);
                CanbusFactory.sendParam(202, safetystatus >> 2 & 1);
                CanbusFactory.sendParam(203, safetystatus >> 1 & 1);
                CanbusFactory.sendParam(204, safetystatus >> 0 & 1);
                break;
            case 125:
                int kind = data[startOffset + 2] & 255;
                // The sub-frame kind is the unsigned byte at startOffset + 2.
                switch(kind) {
                    case 1:
                        // The property picks updateLightTimers when it is 0, which is also its
                        // default, and applyLightStates otherwise. Both receive bits 3 and 4 of
                        // the next byte.
                        if(SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            CommandPackets.updateLightTimers(data[startOffset + 3] >> 3 & 1, data[startOffset + 3] >> 4 & 1, 0);
                        } else {
                            CommandPackets.applyLightStates(data[startOffset + 3] >> 3 & 1, data[startOffset + 3] >> 4 & 1, 0);
                        }
                    // Case 1 has no break of its own and runs on to this label, which ends the
                    // switch; kind 2 and unlisted kinds do nothing.
                    case 2:
                    default:
                        break;
                    case 3:
                        int v = (data[startOffset + 4] << 8 & '\uff00' | data[startOffset + 3] & 255) / 100;
                        CanbusFactory.sendParam(1031, v);
                        int[] s = new int[]{1, v};
                        // The same v is pushed to widget slot 1049 as {1, v}, after parameter
                        // 1031.
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, s, (float[])null, (String[])null);
                        break;
                    case 8:
                        // Raw signed bytes are passed, not masked with 255 as in frame 41,
                        // together with true and 540. Setting oilMileHandled makes case 41 ignore
                        // every later frame.
                        CanbusFactory.sendSteerAngleSigned16(data[startOffset + 3], data[startOffset + 4], true, 540);
                        this.oilMileHandled = true;
                        break;
                    case 10:
                        // Precedence groups this as (65280 & (byte4 << 8)) | (byte3 & 255): a
                        // little-endian 16-bit value, with the mask removing sign extension.
                        // Example: 0x34 then 0x12 gives 0x1234 = 4660.
                        CanbusFactory.sendParam(1032, 65280 & data[startOffset + 4] << 8 | data[startOffset + 3] & 255);
                }
                break;
        }

    }

    /**
     * Turns a setting key from the app into an MCU frame. Each case needs a non-null iValues with
     * at least one entry, or two for keys 87 and 88, and otherwise does nothing; keys without a
     * case are ignored. Where a value is forced to 0 or 1, the result is written back into
     * iValues, so the caller's array changes too.
     */
    @Override
    public void cmd(int key, int[] iValues, float[] fValues, String[] sValues) {
        switch(key) {
            case 9:
                if(iValues != null && iValues.length > 0) {
                    // Any nonzero value becomes 1, so 5 and -1 both go out as 1. Most of the cases
                    // below that pass a plain switch value follow the same rule.
                    if(iValues[0] != 0) {
                        iValues[0] = 1;
                    }

                    this.sendFlagB(3, iValues[0]);
                }
                break;
            case 10:
                if(iValues != null && iValues.length > 0) {
                    this.sendFlagB(4, iValues[0]);
                }
                break;
            case 11:
                if(iValues != null && iValues.length > 0) {
                    this.sendFlagB(5, iValues[0]);
                }
                break;
            case 12:
                if(iValues != null && iValues.length > 0) {
                    this.sendFlagB(7, iValues[0]);
                }
                break;
            case 14:
                if(iValues != null && iValues.length > 0) {
                    this.sendFlagB(8, iValues[0]);
                }
                break;
            case 17:
                if(iValues != null && iValues.length > 0) {
                    if(iValues[0] != 0) {
                        iValues[0] = 1;
                    }

                    this.sendFlagB(12, iValues[0]);
                }
                break;
            case 18:
                if(iValues != null && iValues.length > 0) {
                    if(iValues[0] != 0) {
                        iValues[0] = 1;
                    }

                    this.sendFlagB(13, iValues[0]);
                }
                break;
            case 19:
                if(iValues != null && iValues.length > 0) {
                    if(iValues[0] != 0) {
                        iValues[0] = 1;
                    }

                    this.sendFlagB(14, iValues[0]);
                }
                break;
            case 20:
                if(iValues != null && iValues.length > 0) {
                    if(iValues[0] != 0) {
                        iValues[0] = 1;
                    }

                    this.sendFlagB(15, iValues[0]);
                }
                break;
            case 21:
                if(iValues != null && iValues.length > 0) {
                    if(iValues[0] != 0) {
                        iValues[0] = 1;
                    }

                    this.sendFlagB(1, iValues[0]);
                }
                break;
            case 22:
                if(iValues != null && iValues.length > 0) {
                    if(iValues[0] != 0) {
                        iValues[0] = 1;
                    }

                    this.sendFlagB(2, iValues[0]);
                }
                break;
            case 23:
                if(iValues != null && iValues.length > 0) {
                    if(iValues[0] != 0) {
                        iValues[0] = 1;
                    }

                    this.sendFlagB(16, iValues[0]);
                }
                break;
            case 24:
                if(iValues != null && iValues.length > 0) {
                    // The value is sent one higher, so 0 goes out as 1 and 2 as 3.
                    this.sendFlagB(9, iValues[0] + 1);
                }
                break;
            case 25:
                if(iValues != null && iValues.length > 0) {
                    if(iValues[0] != 0) {
                        iValues[0] = 1;
                    }

                    this.sendFlagB(10, iValues[0]);
                }
                break;
            case 26:
                if(iValues != null && iValues.length > 0) {
                    if(iValues[0] != 0) {
                        iValues[0] = 1;
                    }

                    this.sendFlagB(11, iValues[0]);
                }
                break;
            case 27:
                if(iValues != null && iValues.length > 0) {
                    if(iValues[0] != 0) {
                        iValues[0] = 1;
                    }

                    this.sendFlagB(6, iValues[0]);
                }
                break;
            case 28:
                if(iValues != null && iValues.length > 0) {
                    // Only 2 and 3 have their own codes, 65 and 34; every other value, 0 and 1
                    // included, sends 0.
                    ToolkitDev.writeMcu(227, 6, -126, (byte)(iValues[0] == 2?65:(iValues[0] == 3?34:0)), (byte)0, (byte)0);
                }
                break;
            case 29:
                if(iValues != null && iValues.length > 0) {
                    // Same frame as key 28, but the value's low byte is sent without mapping.
                    ToolkitDev.writeMcu(227, 6, -126, (byte)iValues[0], (byte)0, (byte)0);
                }
                break;
            case 30:
                if(iValues != null && iValues.length > 0) {
                    if(iValues[0] != 0) {
                        iValues[0] = 1;
                    }

                    this.sendFlagA(2, iValues[0]);
                }
                break;
            case 31:
                if(iValues != null && iValues.length > 0) {
                    if(iValues[0] != 0) {
                        iValues[0] = 1;
                    }

                    this.sendFlagA(3, iValues[0]);
                }
                break;
            case 32:
                if(iValues != null && iValues.length > 0) {
                    if(iValues[0] != 0) {
                        iValues[0] = 1;
                    }

                    this.sendFlagA(1, iValues[0]);
                }
                break;
            case 36:
                if(iValues != null && iValues.length > 0) {
                    if(iValues[0] != 0) {
                        iValues[0] = 1;
                    }

                    this.sendFlagA(7, iValues[0]);
                }
                break;
            case 37:
                if(iValues != null && iValues.length > 0) {
                    if(iValues[0] != 0) {
                        iValues[0] = 1;
                    }

                    this.sendFlagA(6, iValues[0]);
                }
                break;
            case 38:
                if(iValues != null && iValues.length > 0) {
                    if(iValues[0] != 0) {
                        iValues[0] = 1;
                    }

                    this.sendFlagA(8, iValues[0]);
                }
                break;
            case 39:
                if(iValues != null && iValues.length > 0) {
                    // Maps 0 to 1 and any other value to 2, so this frame never carries 0. Keys 40
                    // and 41 do the same for selectors 4 and 5.
                    if(iValues[0] == 0) {
                        this.sendFlagA(10, 1);
                    } else {
                        this.sendFlagA(10, 2);
                    }
                }
                break;
            case 40:
                if(iValues != null && iValues.length > 0) {
                    if(iValues[0] == 0) {
                        this.sendFlagA(4, 1);
                    } else {
                        this.sendFlagA(4, 2);
                    }
                }
                break;
            case 41:
                if(iValues != null && iValues.length > 0) {
                    if(iValues[0] == 0) {
                        this.sendFlagA(5, 1);
                    } else {
                        this.sendFlagA(5, 2);
                    }
                }
                break;
            case 42:
                if(iValues != null && iValues.length > 0) {
                    // Clamped to 0 to 2 before sending, so -1 becomes 0 and 7 becomes 2.
                    if(iValues[0] < 0) {
                        iValues[0] = 0;
                    }

                    if(iValues[0] > 2) {
                        iValues[0] = 2;
                    }

                    this.sendFlagA(9, iValues[0]);
                }
                break;
            case 43:
                if(iValues != null && iValues.length > 0) {
                    if(iValues[0] != 0) {
                        iValues[0] = 1;
                    }

                    this.sendFlagA(11, iValues[0]);
                }
                break;
            case 50:
                if(iValues != null && iValues.length > 0) {
                    // Key 50 leaves flagB and flagC as the last of keys 51 to 65 set them. A value
                    // of 1 sets flagD and clears flagE, so after key 51 the mode byte becomes 64 +
                    // 32 = 96. Any other value resends the current frame unchanged.
                    if(iValues[0] == 1) {
                        flagD = 1;
                        flagE = 0;
                    }

                    this.sendModeFlags();
                }
                break;
            case 51:
                if(iValues != null && iValues.length > 0) {
                    // Keys 51 to 56 each store one of valueA to valueF and set flagB to flagE to
                    // 0, 1, 0, 1, which gives 80. Keys 60 to 65 do the same with 1, 0, 0, 1, which
                    // gives 144. The other five values are resent as last stored.
                    valueA = iValues[0];
                    flagB = 0;
                    flagC = 1;
                    flagD = 0;
                    flagE = 1;
                    this.sendModeFlags();
                }
                break;
            case 52:
                if(iValues != null && iValues.length > 0) {
                    valueB = iValues[0];
                    flagB = 0;
                    flagC = 1;
                    flagD = 0;
                    flagE = 1;
                    this.sendModeFlags();
                }
                break;
            case 53:
                if(iValues != null && iValues.length > 0) {
                    valueC = iValues[0];
                    flagB = 0;
                    flagC = 1;
                    flagD = 0;
                    flagE = 1;
                    this.sendModeFlags();
                }
                break;
            case 54:
                if(iValues != null && iValues.length > 0) {
                    valueD = iValues[0];
                    flagB = 0;
                    flagC = 1;
                    flagD = 0;
                    flagE = 1;
                    this.sendModeFlags();
                }
                break;
            case 55:
                if(iValues != null && iValues.length > 0) {
                    valueE = iValues[0];
                    flagB = 0;
                    flagC = 1;
                    flagD = 0;
                    flagE = 1;
                    this.sendModeFlags();
                }
                break;
            case 56:
                if(iValues != null && iValues.length > 0) {
                    valueF = iValues[0];
                    flagB = 0;
                    flagC = 1;
                    flagD = 0;
                    flagE = 1;
                    this.sendModeFlags();
                }
                break;
            case 60:
                if(iValues != null && iValues.length > 0) {
                    valueA = iValues[0];
                    flagB = 1;
                    flagC = 0;
                    flagD = 0;
                    flagE = 1;
                    this.sendModeFlags();
                }
                break;
            case 61:
                if(iValues != null && iValues.length > 0) {
                    valueB = iValues[0];
                    flagB = 1;
                    flagC = 0;
                    flagD = 0;
                    flagE = 1;
                    this.sendModeFlags();
                }
                break;
            case 62:
                if(iValues != null && iValues.length > 0) {
                    valueC = iValues[0];
                    flagB = 1;
                    flagC = 0;
                    flagD = 0;
                    flagE = 1;
                    this.sendModeFlags();
                }
                break;
            case 63:
                if(iValues != null && iValues.length > 0) {
                    valueD = iValues[0];
                    flagB = 1;
                    flagC = 0;
                    flagD = 0;
                    flagE = 1;
                    this.sendModeFlags();
                }
                break;
            case 64:
                if(iValues != null && iValues.length > 0) {
                    valueE = iValues[0];
                    flagB = 1;
                    flagC = 0;
                    flagD = 0;
                    flagE = 1;
                    this.sendModeFlags();
                }
                break;
            case 65:
                if(iValues != null && iValues.length > 0) {
                    valueF = iValues[0];
                    flagB = 1;
                    flagC = 0;
                    flagD = 0;
                    flagE = 1;
                    this.sendModeFlags();
                }
                break;
            case 70:
                if(iValues != null && iValues.length > 0) {
                    // Keys 70, 71 and 72 all send this same frame with the value's low byte, so
                    // the frame itself does not show which key produced it.
                    ToolkitDev.writeMcu(227, 4, -113, (byte)iValues[0]);
                }
                break;
            case 71:
                if(iValues != null && iValues.length > 0) {
                    ToolkitDev.writeMcu(227, 4, -113, (byte)iValues[0]);
                }
                break;
            case 72:
                if(iValues != null && iValues.length > 0) {
                    ToolkitDev.writeMcu(227, 4, -113, (byte)iValues[0]);
                }
                break;
            case 73:
                if(iValues != null && iValues.length > 0) {
                    if(iValues[0] != 0) {
                        iValues[0] = 1;
                    }

                    this.sendFlagB(18, iValues[0]);
                }
                break;
            case 74:
                if(iValues != null && iValues.length > 0) {
                    if(iValues[0] != 0) {
                        iValues[0] = 1;
                    }

                    this.sendFlagB(19, iValues[0]);
                }
                break;
            case 75:
                if(iValues != null && iValues.length > 0) {
                    if(iValues[0] != 0) {
                        iValues[0] = 1;
                    }

                    this.sendFlagB(20, iValues[0]);
                }
                break;
            case 76:
                if(iValues != null && iValues.length > 0) {
                    if(iValues[0] != 0) {
                        iValues[0] = 1;
                    }

                    this.sendFlagB(21, iValues[0]);
                }
                break;
            case 77:
                if(iValues != null && iValues.length > 0) {
                    if(iValues[0] != 0) {
                        iValues[0] = 1;
                    }

                    this.sendFlagB(22, iValues[0]);
                }
                break;
            case 78:
                if(iValues != null && iValues.length > 0) {
                    if(iValues[0] != 0) {
                        iValues[0] = 1;
                    }

                    this.sendFlagB(17, iValues[0]);
                }
                break;
            case 79:
                if(iValues != null && iValues.length > 0) {
                    if(iValues[0] != 0) {
                        iValues[0] = 1;
                    }

                    this.sendFlagB(23, iValues[0]);
                }
                break;
            case 80:
                if(iValues != null && iValues.length > 0) {
                    if(iValues[0] != 0) {
                        iValues[0] = 1;
                    }

                    this.sendFlagA(13, iValues[0]);
                }
                break;
            case 81:
                if(iValues != null && iValues.length > 0) {
                    // Sends selector 12 as 1 and at once as 0. iValues only has to be non-empty,
                    // and its content is not read. Key 86 does the same with selector 14.
                    this.sendFlagA(12, 1);
                    this.sendFlagA(12, 0);
                }
                break;
            case 83:
                if(iValues != null && iValues.length > 0) {
                    ToolkitDev.writeMcu(227, 4, -115, (byte)iValues[0]);
                }
                break;
            case 84:
                if(iValues != null && iValues.length > 0) {
                    if(iValues[0] != 0) {
                        iValues[0] = 1;
                    }

                    this.sendFlagB(24, iValues[0]);
                }
                break;
            case 85:
                if(iValues != null && iValues.length > 0) {
                    if(iValues[0] != 0) {
                        iValues[0] = 1;
                    }

                    this.sendFlagB(25, iValues[0]);
                }
                break;
            case 86:
                if(iValues != null && iValues.length > 0) {
                    this.sendFlagA(14, 1);
                    this.sendFlagA(14, 0);
                }
                break;
            case 87:
                if(iValues != null && iValues.length > 1) {
                    // Selector and value come straight from iValues[0] and iValues[1] with no
                    // mapping and are cut to a byte; key 88 does the same through sendFlagB.
                    this.sendFlagA(iValues[0], iValues[1]);
                }
                break;
            case 88:
                if(iValues != null && iValues.length > 1) {
                    this.sendFlagB(iValues[0], iValues[1]);
                }
        }

    }

    public Runnable startRepeatTask = new Runnable() {
        @Override
        public void run() {
            // Starts repeatTask through CanbusKeys and rearms the counter to 10.
            CanbusKeys.start(repeatTask);
            repeatCount = 10;
        }
    };

    // Dispatches the event until the counter runs out, then stops and rearms the counter
    public Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            // The pre-decrement means that, starting from 10, the update to widget slot 1018 is
            // dispatched on the runs that see 9 down to 1, nine in all, and the tenth run cancels.
            if (--repeatCount > 0) {
                ModuleCallbackList.update(CanBusState.widgetSlots, 1018, 1);
            } else {
                // Cancelling and resetting together leave the counter ready for the next
                // startRepeatTask.
                CanbusKeys.cancel(repeatTask);
                repeatCount = 10;
            }
        }
    };

    public Runnable sendModeTask = new Runnable() {
        @Override
        public void run() {
            // CanBusState.lockState 0 to 3 picks one of four value pairs: (1, 1), (3, 1), (1, 2)
            // and (1, 3). Any other state sends nothing on that run.
            switch (CanBusState.lockState) {
                case 0:
                    ToolkitDev.writeMcu(227, 6, 167, 1, 1, 0);
                    break;
                case 1:
                    ToolkitDev.writeMcu(227, 6, 167, 3, 1, 0);
                    break;
                case 2:
                    ToolkitDev.writeMcu(227, 6, 167, 1, 2, 0);
                    break;
                case 3:
                    ToolkitDev.writeMcu(227, 6, 167, 1, 3, 0);
                    break;
                default:
                    break;
            }

        }
    };

    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            // The time is sent only while DataMain.accOn is 1. The year goes as an offset from
            // 2000. Time.month is 0-based, so adding 1 gives 1 to 12.
            if (DataMain.sAccOn == 1) {
                // A new Time in the current time zone is made on each run, so the hour and minute
                // sent follow the device's local clock, including after a zone change.
                Time time = new Time(Time.getCurrentTimezone());
                time.setToNow();
                // Each field is cast to a byte. Month, day, hour and minute always fit, and the
                // year offset stays positive while year - 2000 is below 128.
                ToolkitDev.writeMcu(227, 8, -90, (byte) (time.year - 2000), (byte) (time.month + 1), (byte) time.monthDay, (byte) time.hour, (byte) time.minute);
            }

        }
    };

}
