/*
 * Turns incoming bus frames into key events, activity launches, MCU writes and numbered parameter
 * updates, and sends MCU commands for callers. parseFrame reads the first byte of each frame and
 * picks a branch by it. Key frames (0x20) use codeMap and the matchedIndex field, which lasts
 * across frames, so that a release frame can end the press that came before it. The other frame
 * types unpack bits, nibbles and multi-byte values into numbered parameters through CanbusBridge.
 * onInit ties startTask to ACC-on and queues carModeTask, startTask starts pollTask through the
 * shared repeatCount, and onRelease undoes all three.
 */
package app.canbus;
import module.canbus.DataCanbus;
import util.ModuleCallbackList;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemProperties;

import app.App;
import app.canbus2.CanbusKeys;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import app.ObjApp;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;

import java.util.List;

public class CanbusPacketHandler extends BaseModule {

    /**
     * Sends a single MCU write whose last value is 1 when sAppId is 13 and 0 for any other app id.
     * onInit queues it once through CanbusBridge.
     */
    public Runnable carModeTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sAppId != 13) {
                ToolkitDev.writeMcu(0xE3, 0xC0, 1, 0);
            } else {
                ToolkitDev.writeMcu(0xE3, 0xC0, 1, 1);
            }
        }
    };

    /**
     * Unsigned sub-command byte of the latest key frame (0x20). It is kept only for that frame's
     * lookup and switch.
     */
    public int commandId = 0;
    /**
     * Index into codeMap of the most recently matched key frame, with 0xFF meaning none. It lives
     * across frames so that a release frame with an unknown code still sends key-up for the key
     * pressed before it.
     */
    public int matchedIndex = 0xFF;

    // Incoming key code -> local key code (-1: no key)
    public int[][] codeMap = {
            {1,7}, {2,8}, {3,4}, {4,3}, {6,13},
            {7,2}, {8,18}, {9,26}, {10,1}, {11,12},
            {12,2}, {13,63}, {14,3}, {15,28}, {16,66},
            {17,4}, {18,27}, {19,65}, {20,63}, {21,7},
            {22,8}, {23,0}, {24,31}, {25,30}, {26,29},
            {27,-1}, {28,-1}, {29,74}, {30,75}, {31,-1},
            {32,-1}, {33,21}, {34,22}, {35,53}, {36,40},
            {37,41}, {38,42}, {39,43}, {40,44}, {41,45},
            {42,64}, {43,6}, {44,9}, {45,-1}, {46,25},
            {47,58}, {48,49}, {49,40}, {50,41}, {51,42},
            {52,43}, {53,44}, {54,45}, {55,46}, {56,47},
            {57,48}, {58,50}, {59,51}, {60,-1}, {61,38},
            {62,38}, {63,38}, {64,11}, {65,56}, {66,56}, {67,56}
    };

    /**
     * Shared by startTask and pollTask, so it decides how many state writes pollTask makes before
     * it cancels itself.
     */
    public int repeatCount = 0;

    /**
     * Runs on each ACC-on notification. It schedules pollTask and sets its countdown to 5.
     */
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.schedule(pollTask);
            repeatCount = 5;
        }
    };

    // Resends the state a few times, then stops itself
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // The count is decremented before the test. Starting from 5, the runs that see 4, 3, 2
            // and 1 send, so at most four runs send, and the run that reaches 0 cancels.
            if (--repeatCount > 0) {
                ToolkitDev.writeMcu(0xE3, 0x81, 1, DataMain.sAccOn);
                // The extra write happens only while ACC is on and sCanbusId_H is 41 or 42, and
                // its last byte is 0 or 1 depending on which. Other ids send only the ACC state.
                if (DataMain.sAccOn == 1) {
                    if (DataCanbus.sCanbusId_H == 41) {
                        ToolkitDev.writeMcu(0xE3, 0xC6, 2, 14, 0);
                    } else if (DataCanbus.sCanbusId_H == 42) {
                        ToolkitDev.writeMcu(0xE3, 0xC6, 2, 14, 1);
                    }
                }
            } else {
                CanbusKeys.cancel(pollTask);
                // Resetting to 5 here keeps a later startTask, or a stray further run, from
                // counting down from zero or below.
                repeatCount = 5;
            }
        }
    };

    @Override
    public void onInit() {
        // The notify registration and queued task set up here are removed again in onRelease.
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        EventMain.NE_ACC_ON.addNotify(startTask, 1);
        CanbusBridge.addToQueueJ(carModeTask);

        settings.typeId = 1;
        settings.groupId = 1;
        settings.sourceId = 1;
        settings.autoStart = 0;
        settings.hidden = 0;
        settings.sleepable = 1;
    }

    @Override
    public void parseFrame(byte[] buf, int start, int length) {
        // Byte 0 of the frame picks the frame type. Payload fields start at start + 2, and byte
        // start + 1 is never read.
        byte cmdType = buf[start];

        if (cmdType == 0x20) {
            byte subCmd = buf[start + 2];
            byte flag = buf[start + 3];
            // Masking with 0xFF makes codes above 127 positive, so they compare as 128 to 255 and
            // not as negative numbers.
            commandId = subCmd & 0xFF;

            // After the loop, i is the matching row, or codeMap.length when no row matches. The
            // default case relies on that bound. For example, code 10 stops at row 8, which maps
            // to key 1.
            int i = 0;
            while (i < codeMap.length) {
                if (commandId == codeMap[i][0]) {
                    // Code 0 is kept out of matchedIndex, so a zero code can never become the
                    // pending press.
                    if (commandId != 0) {
                        matchedIndex = i;
                    }
                    break;
                }
                i++;
            }

            switch (commandId) {
                case 3:
                case 17:
                    // Acts only on flag 1. When sAppId is 13 it writes an MCU command, otherwise
                    // it sends key 4 down then up as one full press. Flag 0 does nothing here.
                    if ((flag & 0xFF) == 1) {
                        if (DataMain.sAppId == 13) {
                            ToolkitDev.writeMcu(0xE3, 0xC8, 2, 2, 0);
                        } else {
                            CanbusKeys.sendKey(4, 0);
                            CanbusKeys.sendKey(4, 1);
                        }
                    }
                    break;
                case 4:
                case 14:
                    if ((flag & 0xFF) == 1) {
                        if (DataMain.sAppId == 13) {
                            ToolkitDev.writeMcu(0xE3, 0xC8, 2, 3, 0);
                        } else {
                            CanbusKeys.sendKey(3, 0);
                            CanbusKeys.sendKey(3, 1);
                        }
                    }
                    break;
                case 13:
                case 20:
                    if ((flag & 0xFF) == 1) {
                        // If the settings activity is already in front, the press turns into key
                        // 6. Otherwise the same press opens that activity in a new task, because
                        // it is started from the application context.
                        String top = getTopActivityName();
                        if (!"com.valdetra.carinfo.rzc.andra.LzNissan03TeanaCarSet".equals(top)) {
                            Intent intent = new Intent();
                            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.rzc.andra.LzNissan03TeanaCarSet");
                            intent.addCategory("android.intent.category.DEFAULT");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            App.getInstance().startActivity(intent);
                        } else {
                            CanbusKeys.sendKey(6, 0);
                            CanbusKeys.sendKey(6, 1);
                        }
                    }
                    break;
                case 15:
                    // Flag 1 writes value 1 and flag 0 writes value 0, so the MCU follows both
                    // press and release. This happens only when sAppId is 13.
                    if ((flag & 0xFF) == 1) {
                        if (DataMain.sAppId == 13) {
                            ToolkitDev.writeMcu(0xE3, 0xC8, 2, 5, 1);
                        }
                    } else if ((flag & 0xFF) == 0 && DataMain.sAppId == 13) {
                        ToolkitDev.writeMcu(0xE3, 0xC8, 2, 5, 0);
                    }
                    break;
                case 16:
                    if ((flag & 0xFF) == 1 && DataMain.sAppId == 13) {
                        // The value written depends on the current DATA[118] entry. Only 0 leads
                        // to value 1; 1 and every other value write 0.
                        if (DataCanbus.DATA[118] == 0) {
                            ToolkitDev.writeMcu(0xE3, 0xC8, 2, 8, 1);
                        } else if (DataCanbus.DATA[118] == 1) {
                            ToolkitDev.writeMcu(0xE3, 0xC8, 2, 8, 0);
                        } else {
                            ToolkitDev.writeMcu(0xE3, 0xC8, 2, 8, 0);
                        }
                    }
                    break;
                case 18:
                    if ((flag & 0xFF) == 1) {
                        if (DataMain.sAppId == 13) {
                            ToolkitDev.writeMcu(0xE3, 0xC8, 2, 4, 1);
                        }
                    } else if ((flag & 0xFF) == 0 && DataMain.sAppId == 13) {
                        ToolkitDev.writeMcu(0xE3, 0xC8, 2, 4, 0);
                    }
                    break;
                case 19:
                    if ((flag & 0xFF) == 1 && DataMain.sAppId == 13) {
                        // Picks the MCU write from the current DATA[117] entry, with separate
                        // writes for 0, 1, 2 and any other value.
                        if (DataCanbus.DATA[117] == 0) {
                            ToolkitDev.writeMcu(0xE3, 0xC8, 2, 7, 2);
                        } else if (DataCanbus.DATA[117] == 1) {
                            ToolkitDev.writeMcu(0xE3, 0xC8, 2, 8, 1);
                        } else if (DataCanbus.DATA[117] == 2) {
                            ToolkitDev.writeMcu(0xE3, 0xC8, 2, 8, 0);
                        } else {
                            ToolkitDev.writeMcu(0xE3, 0xC8, 2, 8, 2);
                        }
                    }
                    break;
                case 21:
                    // The flag is used as a repeat count here: key 7 goes down flag times, then up
                    // once. A flag of 3 gives three downs and one up, and a flag of 0 sends only
                    // the up.
                    for (int j = 0; j < (flag & 0xFF); j++) {
                        CanbusKeys.sendKey(7, 0);
                    }
                    CanbusKeys.sendKey(7, 1);
                    break;
                case 22:
                    for (int j = 0; j < (flag & 0xFF); j++) {
                        CanbusKeys.sendKey(8, 0);
                    }
                    CanbusKeys.sendKey(8, 1);
                    break;
                case 24:
                    for (int j = 0; j < (flag & 0xFF); j++) {
                        CanbusKeys.sendKey(31, 0);
                    }
                    CanbusKeys.sendKey(31, 1);
                    break;
                case 25:
                    for (int j = 0; j < (flag & 0xFF); j++) {
                        CanbusKeys.sendKey(30, 0);
                    }
                    CanbusKeys.sendKey(30, 1);
                    break;
                case 27:
                    if ((flag & 0xFF) == 1 && DataMain.sAppId == 13) {
                        ToolkitDev.writeMcu(0xE3, 0xC8, 2, 8, 0);
                    }
                    break;
                case 28:
                    if ((flag & 0xFF) == 1 && DataMain.sAppId == 13) {
                        ToolkitDev.writeMcu(0xE3, 0xC8, 2, 9, 0);
                    }
                    break;
                case 31:
                case 34:
                    if ((flag & 0xFF) == 1) {
                        String top = getTopActivityName();
                        // Opens the other activity only if it is not already on top, and does
                        // nothing when it is.
                        if (!"com.valdetra.carinfo.rzc.andra.LzNissan03TeanaCd".equals(top)) {
                            Intent intent = new Intent();
                            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.rzc.andra.LzNissan03TeanaCd");
                            intent.addCategory("android.intent.category.DEFAULT");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            App.getInstance().startActivity(intent);
                        }
                    }
                    break;
                default:
                    // Press sends the mapped key down, release sends the last pressed key up
                    if ((flag & 0xFF) == 1) {
                        // Press sends key-down for the row found by the lookup, and an unknown
                        // code sends nothing. Key-down uses the current row i, while key-up uses
                        // matchedIndex, which may come from an earlier frame.
                        if (i < codeMap.length) {
                            CanbusKeys.sendKey(codeMap[i][1], 0);
                        }
                    } else if ((flag & 0xFF) == 0) {
                        if (matchedIndex < codeMap.length && matchedIndex != 0xFF) {
                            CanbusKeys.sendKey(codeMap[matchedIndex][1], 1);
                        }
                        // Cleared after every release, so a second release with no press in
                        // between sends no key-up.
                        matchedIndex = 0xFF;
                    }
                    break;
            }
        } else if (cmdType == 0x24) {
            byte b = buf[start + 2];
            // Which of bits 6 and 7 goes to parameter 1 and which to parameter 2 depends on
            // sDriverOnRight. With byte 0x40 and the driver on the left, parameter 1 gets 1 and
            // parameter 2 gets 0; with the driver on the right, the two swap.
            if (DataCanbus.sDriverOnRight == 0) {
                CanbusBridge.sendParam(1, (b >> 6) & 1);
                CanbusBridge.sendParam(2, (b >> 7) & 1);
            } else {
                CanbusBridge.sendParam(1, (b >> 7) & 1);
                CanbusBridge.sendParam(2, (b >> 6) & 1);
            }
            CanbusBridge.sendParam(3, (b >> 4) & 1);
            CanbusBridge.sendParam(4, (b >> 5) & 1);
            CanbusBridge.sendParam(5, (b >> 3) & 1);
            CanbusBridge.sendParam(0, (b >> 2) & 1);
        } else if (cmdType == 0x29) {
            CanbusBridge.sendSteerAngleSigned16(buf[start + 2] & 0xFF, buf[start + 3] & 0xFF, true, 0x1200);
        } else if (cmdType == 0x30) {
            // Takes length - 2 bytes from start + 2 and decodes them with the platform default
            // charset.
            CanbusBridge.setDisplayName(new String(buf, start + 2, length - 2));
        } else if (cmdType == 0x35) {
            CanbusBridge.sendParam(102, buf[start + 3] & 0xFF);
            // Builds a big-endian value from the bytes. Masking after the shift drops sign
            // extension: bytes 0x01 and 0x2C give 0x012C = 300, and byte 0xFF gives 0xFF00 and not
            // a negative number.
            CanbusBridge.sendParam(103, (buf[start + 4] << 8 & 0xFF00) | (buf[start + 5] & 0xFF));
            CanbusBridge.sendParam(104, (buf[start + 9] << 16 & 0xFF0000) | (buf[start + 10] << 8 & 0xFF00) | (buf[start + 11] & 0xFF));
            CanbusBridge.sendParamArray(105, new int[]{(buf[start + 12] >> 7) & 1});
            CanbusBridge.sendParam(106, (buf[start + 12] >> 6) & 1);
            // Bit 7 of byte 12 picks the formula below, and the same bit was just sent as
            // parameter 105.
            int isKmh = (buf[start + 12] >> 7) & 1;
            int rawSpeed = buf[start + 8] & 0xFF;
            if (rawSpeed == 0) {
                HandlerMain.tempOut(0);
            } else {
                // A raw value of 10 gives 600 + 180 = 780 with bit 28 set when bit 7 is set, or
                // 600 + 100 = 700 otherwise. A raw value of 0 skips both formulas and sends 0.
                int speed = isKmh == 1 ?
                        (600 + rawSpeed * 18) | 0x10000000 :
                        (600 + rawSpeed * 10);
                HandlerMain.tempOut(speed);
            }
        } else if (cmdType == 0x36) {
            // Each value packs one bit of byte 6 at bit 15, a second bit of byte 6 at bit 8, and a
            // data byte in the low 8 bits. For example, byte 6 = 0x80 and byte 2 = 0x20 give
            // 0x8020.
            CanbusBridge.sendParamArray(108, new int[]{((buf[start + 6] >> 7) & 1) << 15 | ((buf[start + 6] >> 3) & 1) << 8 | buf[start + 2] & 0xFF});
            CanbusBridge.sendParam(107, ((buf[start + 6] >> 6) & 1) << 15 | ((buf[start + 6] >> 2) & 1) << 8 | buf[start + 3] & 0xFF);
            CanbusBridge.sendParam(110, ((buf[start + 6] >> 5) & 1) << 15 | ((buf[start + 6] >> 1) & 1) << 8 | buf[start + 4] & 0xFF);
            CanbusBridge.sendParamArray(109, new int[]{((buf[start + 6] >> 4) & 1) << 15 | ((buf[start + 6] >> 0) & 1) << 8 | buf[start + 5] & 0xFF});
        } else if (cmdType == 0x37) {
            CanbusBridge.sendParam(98, (buf[start + 2] << 8 & 0xFF00) | buf[start + 3] & 0xFF);
            CanbusBridge.sendParam(99, (buf[start + 4] << 8 & 0xFF00) | buf[start + 5] & 0xFF);
            CanbusBridge.sendParam(100, (buf[start + 6] << 16 & 0xFF0000) | (buf[start + 7] << 8 & 0xFF00) | buf[start + 8] & 0xFF);
            CanbusBridge.sendParamArray(101, new int[]{(buf[start + 9] << 8 & 0xFF00) | buf[start + 10] & 0xFF});
        } else if (cmdType == 0x27) {
            CanbusBridge.sendParam(10, (buf[start + 2] & 0xFF) >> 7 & 1);
            CanbusBridge.sendParam(11, (buf[start + 2] & 0xFF) >> 6 & 1);
            CanbusBridge.sendParam(12, (buf[start + 2] & 0xFF) >> 5 & 1);
            CanbusBridge.sendParam(13, (buf[start + 2] & 0xFF) >> 3 & 1);
            CanbusBridge.sendParam(14, (buf[start + 2] & 0xFF) >> 2 & 1);
            CanbusBridge.sendParam(18, (buf[start + 3] & 0xFF) >> 7 & 1);
            CanbusBridge.sendParam(19, (buf[start + 3] & 0xFF) >> 6 & 1);
            CanbusBridge.sendParam(20, (buf[start + 3] & 0xFF) >> 5 & 1);

            int frontDist = buf[start + 4] & 0xFF;
            int rearDist = buf[start + 5] & 0xFF;
            // When this boolean system property is true, bytes 4 and 5 swap roles before the
            // special values below are mapped.
            boolean reverseTemp = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
            if (reverseTemp) {
                frontDist = buf[start + 5] & 0xFF;
                rearDist = buf[start + 4] & 0xFF;
            }

            // Raw 0, 32 and 255 become -2, -3 and -1, and any other raw value passes through as it
            // is. So 200 is sent as 200 and 32 is sent as -3.
            if (frontDist == 0) CanbusBridge.sendParam(27, -2);
            else if (frontDist == 32) CanbusBridge.sendParam(27, -3);
            else if (frontDist == 255) CanbusBridge.sendParam(27, -1);
            else CanbusBridge.sendParam(27, frontDist);

            if (rearDist == 0) CanbusBridge.sendParam(28, -2);
            else if (rearDist == 32) CanbusBridge.sendParam(28, -3);
            else if (rearDist == 255) CanbusBridge.sendParam(28, -1);
            else CanbusBridge.sendParam(28, rearDist);

            CanbusBridge.sendParamArray(15, new int[]{(buf[start + 6] >> 7) & 1});
            CanbusBridge.sendParam(16, (buf[start + 6] >> 6) & 1);
            CanbusBridge.sendParam(37, (buf[start + 6] >> 0) & 1);
            CanbusBridge.sendParam(21, buf[start + 8] & 0xFF);
        } else if (cmdType == 0x39) {
            CanbusBridge.sendParamArray(111, new int[]{(buf[start + 2] >> 5) & 1});
            CanbusBridge.sendParam(112, (buf[start + 2] >> 4) & 1);
            CanbusBridge.sendParam(113, (buf[start + 2] >> 3) & 1);
            CanbusBridge.sendParam(114, (buf[start + 2] >> 2) & 1);
            CanbusBridge.sendParam(115, (buf[start + 2] >> 1) & 1);
            CanbusBridge.sendParam(116, (buf[start + 2] >> 0) & 1);
            // Splits byte 3 into a high nibble and a low nibble, for parameters 117 and 118, each
            // in the range 0 to 15. For example, 0x52 gives 5 and 2. Byte 4 is split the same way
            // for 119 and 120.
            CanbusBridge.sendParamArray(117, new int[]{(buf[start + 3] >> 4) & 0xF});
            CanbusBridge.sendParam(118, (buf[start + 3] >> 0) & 0xF);
            CanbusBridge.sendParamArray(119, new int[]{(buf[start + 4] >> 4) & 0xF});
            CanbusBridge.sendParam(120, (buf[start + 4] >> 0) & 0xF);
            CanbusBridge.sendParam(121, buf[start + 5] & 0xFF);
            CanbusBridge.sendParam(122, buf[start + 6] & 0xFF);
            CanbusBridge.sendParam(123, buf[start + 7] & 0xFF);
        }
    }

    @Override
    public void cmd(int cmd, int[] ints, float[] floats, String[] strings) {
        // Each command id has a fixed number of values and reads that many from ints, from one for
        // cmd 3 to three for cmd 1, so a shorter array throws. Any id other than 0 to 4 is
        // ignored.
        if (cmd == 0) {
            ToolkitDev.writeMcu(0xE3, 0x90, 2, ints[0], ints[1]);
        } else if (cmd == 1) {
            ToolkitDev.writeMcu(0xE3, 0xC6, 3, ints[0], ints[1], ints[2]);
        } else if (cmd == 2) {
            ToolkitDev.writeMcu(0xE3, 0xC5, 2, ints[0], ints[1]);
        } else if (cmd == 3) {
            ToolkitDev.writeMcu(0xE3, 0xC0, 1, ints[0]);
        } else if (cmd == 4) {
            ToolkitDev.writeMcu(0xE3, 0xC8, 2, ints[0], ints[1]);
        }
    }

    @Override
    public ModuleObject get(int id, int[] params1, float[] flts, String[] strs) {
        // No queries are answered: every id returns null.
        return null;
    }

    @Override
    public void onRelease() {
        // Undoes the two registrations made in onInit and also cancels pollTask in case its
        // countdown is still running.
        EventMain.NE_ACC_ON.removeNotify(startTask);
        CanbusKeys.cancel(pollTask);
        CanbusBridge.removeFromQueueJ(carModeTask);
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only one value, at index updateCode, is sent. An index outside 0 to 123 sends nothing.
        if (updateCode >= 0 && updateCode < 124) {
            ModuleCallbackList.update(callback, updateCode, DataCanbus.DATA[updateCode]);
        }
    }

    /**
     * Returns the class name of the top activity in the first running task, or null when there are
     * no tasks or reading it throws. parseFrame compares the result with its activity names so it
     * does not launch an activity that is already showing.
     */
    public String getTopActivityName() {
        ActivityManager am = ObjApp.getActivityManager();
        // Asks for at most two tasks, but only the first one is read.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(2);
        if (tasks != null && tasks.size() > 0) {
            try {
                ComponentName cn = tasks.get(0).topActivity;
                return cn.getClassName();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

}
