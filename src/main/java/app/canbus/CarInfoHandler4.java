/*
 * Decodes CAN frames whose first byte selects the frame type, and publishes the decoded fields
 * through CanbusFactory params, HandlerMain radar calls and BusSender key presses; it also writes
 * status and clock updates to the MCU. onInit registers three notification tasks and queues the
 * clock task, and onRelease removes all four and cancels any pending countdown. Button codes from
 * frames 0x20 and 0x2A are looked up in two code-to-key tables, and the matched row is remembered
 * so the release frame sends the same key. State is shared across paths: retryCount from the
 * ACC-on countdown gates the 0x7B reactions, lightReady from 0x7D sub-command 8 stops 0x29
 * steering updates, and the front radar levels stored in CanCommands.CanbusState decide when
 * radar(1) is sent.
 */
package app.canbus;

import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import util.JumpPage;
import util.ModuleCallbackList;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import app.canbus2.BusSender;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.CanbusState;
import module.canbus.DataCanbus;
import module.canbus.analysis.Type1Xp1Data;
import module.sound.EventSound;
import module.sound.DataSound;
import module.bt.DataBt;

/**
 * CAN 总线信息处理器 4
 *
 * 功能：
 *  - 解析 CAN 数据帧并上报对应参数
 *  - 将帧中的代码按映射表转换为按键
 *  - 同步时钟到 CAN 端
 */
public class CarInfoHandler4 extends BaseModule {

    // ---- 0x20 帧按键映射 ----
    public int CanKey;  // 0x20 帧当前代码
    /**
     * Each row pairs a code read from the 0x20 frame with the key code passed to
     * BusSender.sendKey. Lookup is a linear scan that stops at the first row whose first value
     * matches, and codes missing from the table send nothing.
     */
    public int[][] KeyCanKeyTable = {
            {1, 7}, {2, 8}, {3, 4}, {4, 3}, {7, 2}, {8, 13},
            {9, 18}, {10, 26}, {23, 5}, {24, 63}, {48, 12}, {49, 25},
            {50, 6}, {51, 74}, {52, 75}, {53, 22}, {54, 53},
            {64, 5}, {65, 36}, {66, 38}};
    /**
     * Every 0x2A frame overwrites this with its unsigned button byte, press or release, so after a
     * release it holds the release frame's code rather than the pressed one.
     */
    public int CanKey2;                    // 0x2A 帧当前代码
    public int TemCanKey = 255;               // KeyCanKeyTable 中上次匹配的索引，255 表示无
    public int TemCanKey2 = 255;               // KeyCanKeyTable2 中上次匹配的索引，255 表示无

    // ---- 0x2A 帧按键映射 ----
    public int[][] KeyCanKeyTable2 = {
            {1, 7}, {2, 8}, {3, 4}, {4, 3}, {7, 54}, {8, 13},
            {9, 18}, {10, 26}, {11, 9}, {12, 1}, {49, 0}, {50, 6},
            {51, 74}, {52, 75}, {53, -1}, {54, 53}, {55, 18},
            {56, 40}, {57, 41}, {58, 42}, {59, 43}, {60, 44},
            {61, 45}, {62, 29}, {63, 25}, {64, 5}, {65, 16}, {66, 54}};
    /**
     * Holds the signed third byte of the last 0x7B frame that changed while retryCount was 6.
     * Starting at 0 makes an initial status of 0 count as unchanged.
     */
    public int lastValue = 0;            // 0x7B 帧上次的状态值
    public boolean lightReady;           // 已收到 0x7D 帧子命令 8

    // ---- 时钟同步任务 ----
    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            // Each run reads the wall clock in the device's current time zone; how often it runs
            // depends on the CanbusFactory queue it joins in onInit.
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();

            // 12-hour mode follows the user's setting for the app context, and when it is on, bit
            // 7 of the encoded hour byte is set.
            boolean is12Hour = !DateFormat.is24HourFormat(
                    App.getInstance());
            byte hour = (byte) now.hour;
            byte minute = (byte) now.minute;
            byte second = (byte) now.second;

            // Only hours 13 to 23 are folded, so in 12-hour mode midnight stays 0 and noon stays
            // 12. For example, 15:07:30 gives hour 3, and encoded becomes 0x80 | 3 = 131, which is
            // sent as the byte -125.
            if (is12Hour && hour > 12) {
                hour = (byte) (hour - 12);
            }

            int encoded = ((is12Hour ? 1 : 0) << 7) | (hour & 127);  // 编码时间
            // The encoded hour, minute and second follow four fixed leading values. Params 142 and
            // 143 below get now.hour unfolded instead, so at 15:07 they report 15 even in 12-hour
            // mode.
            ToolkitDev.writeMcu(
                    0xE3, -58, 4, 80, (byte) encoded, minute, second);

            // 上报当前时、分
            CanbusFactory.sendParam(142, now.hour);
            CanbusFactory.sendParam(143, now.minute);
        }
    };

    // ---- 倒计时重发任务 ----
    public int retryCount = 0;

    /**
     * Runs on each ACC-on notification. Setting the counter back to 5 and posting countdownTask
     * starts a fresh burst even if an earlier one is still counting.
     */
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            retryCount = 5;
            CanCommands.BusSender.postTask(countdownTask);
        }
    };

    /**
     * Each run pre-decrements retryCount. After startTask's 5, the MCU writes happen on the runs
     * that leave 4, 3, 2 and 1, and the run that reaches 0 ends the burst.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (--retryCount > 0) {
                ToolkitDev.writeMcu(
                        0xE3, 0x81, 1, DataMain.sAccOn);
                // The second write is added only while ACC is on and the current app id is not 13,
                // the same id that modeChangeTask treats specially.
                if (DataMain.sAccOn == 1
                        && DataMain.sAppId != 13) {
                    ToolkitDev.writeMcu(
                            0xE3, -64, 2, 8, 19);
                }
            } else {
                // Setting 6 rather than 0 marks the burst as finished. The 0x7B case in parseFrame
                // reacts to status changes only when retryCount equals 6, so those reactions are
                // skipped until the first ACC-on burst completes.
                retryCount = 6;
                CanCommands.BusSender.cancelTask(countdownTask);
            }
        }
    };

    // ---- 模式变化任务 ----
    public static int lastMode = -1;
    /**
     * Fires on app id changes. lastMode is static, so every instance shares it, and it starts at
     * -1 so the first notification only records the current id.
     */
    public Runnable modeChangeTask = new Runnable() {
        @Override
        public void run() {
            if (lastMode != DataMain.sAppId) {
                // The check is against the previous id, so a change from 13 to 5 sends the
                // command, while a change from 5 to 13, or a repeated notification with the same
                // id, sends nothing.
                if (lastMode == 13) {
                    // 离开源 13 时重发命令
                    ToolkitDev.writeMcu(
                            0xE3, -64, 2, 8, 19);
                }
                lastMode = DataMain.sAppId;
            }
        }
    };

    // ---- 状态变化监听任务 ----
    public int lastLevel = 0;
    /**
     * Mirrors the mute source to the MCU: source 0 writes a trailing 0 and source 1 writes a
     * trailing 1. Any other nonzero source is stored in lastLevel but writes nothing.
     */
    public Runnable levelTask = new Runnable() {
        @Override
        public void run() {
            lastLevel = DataSound.sMuteSrc;
            if (lastLevel != 0) {
                if (lastLevel == 1) {
                    ToolkitDev.writeMcu(
                            0xE3, -99, 1, 1);
                }
            } else {
                ToolkitDev.writeMcu(
                        0xE3, -99, 1, 0);
            }
        }
    };

    // ========================================================
    // 生命周期回调
    // ========================================================

    @Override
    public void onInit() {
        settings.packages = new String[]{"com.valdetra.canbus"};
        settings.mode = 1;
        settings.priority = 1;
        settings.flags = 0;

        // 注册事件监听
        EventMain.NE_ACC_ON.addNotify(startTask, 1);
        // onRelease removes each task registered here; the clock task is queued after all three
        // listeners are added.
        EventMain.NE_APP_ID.addNotify(modeChangeTask, 1);
        EventSound.NE_VOL_SRC.addNotify(levelTask, 1);

        // 启动时钟同步
        CanbusFactory.addToQueueJ(clockTask);
    }

    @Override
    public void onRelease() {
        // Undoes onInit's registrations. countdownTask is also cancelled because startTask may
        // have posted it, so a burst in progress stops writing after release.
        EventMain.NE_ACC_ON.removeNotify(startTask);
        EventMain.NE_APP_ID.removeNotify(modeChangeTask);
        CanCommands.BusSender.cancelTask(countdownTask);
        EventSound.NE_VOL_SRC.removeNotify(levelTask);
        CanbusFactory.removeFromQueueJ(clockTask);
    }

    // ========================================================
    // CAN 命令发送
    // ========================================================

    @Override
    public void cmd(int index, int[] ints, float[] floats, String[] strings) {
        // Only command index 0 with at least one int is handled, and ints[0] is forwarded after
        // the fixed prefix. A null or empty array, or any other index, is ignored.
        if (index == 0 && ints != null && ints.length > 0) {
            ToolkitDev.writeMcu(0xE3, -112, 2, ints[0], 0);
        }
    }

    @Override
    public ModuleObject get(int index, int[] ints, float[] floats, String[] strings) {
        // get exposes no values; every index returns null.
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Keeps updateCode in 0 to 0x8F, because it is used as an index into slotValues.
        if (updateCode >= 0 && updateCode < 0x90) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    // ========================================================
    // CAN 数据帧解析
    // ========================================================

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        // The byte at offset selects the frame type. Every branch reads its payload from offset +
        // 2 onward, and frame types without a case are ignored.
        switch (frame[offset]) {
            // ---- 0x03 ----
            case 3: {
                byte b1 = frame[offset + 2];
                byte b2 = frame[offset + 3];
                byte b3 = frame[offset + 4];

                // Bits 7, 6 and 5 of the first payload byte become three flags, and the low nibble
                // becomes param 102. The next two bytes form a big-endian value, so 0x01, 0x2C
                // gives 300 for param 103.
                CanbusFactory.sendParam(99, b1 >> 7 & 1);
                CanbusFactory.sendParam(100, b1 >> 6 & 1);
                CanbusFactory.sendParam(101, b1 >> 5 & 1);
                CanbusFactory.sendParam(103, (b2 & 255) << 8 | b3 & 255);
                CanbusFactory.sendParam(102, b1 & 15);
                return;
            }

            // ---- 0x04：最高位区分两种数据格式 ----
            case 4: {
                byte b0 = frame[offset + 2];

                // With bit 7 set, the frame carries six 16-bit big-endian values starting at
                // offset + 3; otherwise it carries twelve. Params 108 to 111 appear in both
                // layouts but come from different byte positions, and the last value of each
                // layout is sent as a one-element array.
                if ((b0 >> 7 & 1) == 1) {
                    CanbusFactory.sendParam(116,
                            (frame[offset + 3] & 255) << 8 | frame[offset + 4] & 255);
                    CanbusFactory.sendParam(117,
                            (frame[offset + 5] & 255) << 8 | frame[offset + 6] & 255);
                    CanbusFactory.sendParam(108,
                            (frame[offset + 7] & 255) << 8 | frame[offset + 8] & 255);
                    CanbusFactory.sendParam(109,
                            (frame[offset + 9] & 255) << 8 | frame[offset + 10] & 255);
                    CanbusFactory.sendParam(110,
                            (frame[offset + 11] & 255) << 8 | frame[offset + 12] & 255);
                    CanbusFactory.sendParam(111, new int[]{
                            ((frame[offset + 13] & 255) << 8) | (frame[offset + 14] & 255)});
                } else {
                    CanbusFactory.sendParam(104,
                            (frame[offset + 3] & 255) << 8 | frame[offset + 4] & 255);
                    CanbusFactory.sendParam(105,
                            (frame[offset + 5] & 255) << 8 | frame[offset + 6] & 255);
                    CanbusFactory.sendParam(106,
                            (frame[offset + 7] & 255) << 8 | frame[offset + 8] & 255);
                    CanbusFactory.sendParam(107,
                            (frame[offset + 9] & 255) << 8 | frame[offset + 10] & 255);
                    CanbusFactory.sendParam(108,
                            (frame[offset + 11] & 255) << 8 | frame[offset + 12] & 255);
                    CanbusFactory.sendParam(109,
                            (frame[offset + 13] & 255) << 8 | frame[offset + 14] & 255);
                    CanbusFactory.sendParam(110,
                            (frame[offset + 15] & 255) << 8 | frame[offset + 16] & 255);
                    CanbusFactory.sendParam(111,
                            (frame[offset + 17] & 255) << 8 | frame[offset + 18] & 255);
                    CanbusFactory.sendParam(112,
                            (frame[offset + 19] & 255) << 8 | frame[offset + 20] & 255);
                    CanbusFactory.sendParam(113,
                            (frame[offset + 21] & 255) << 8 | frame[offset + 22] & 255);
                    CanbusFactory.sendParam(114,
                            (frame[offset + 23] & 255) << 8 | frame[offset + 24] & 255);
                    CanbusFactory.sendParam(115, new int[]{
                            ((frame[offset + 25] & 255) << 8) | (frame[offset + 26] & 255)});
                }
                return;
            }

            // ---- 0x29：仅当 lightReady 为 false 时处理 ----
            case 41:
                // Steering angle from this frame is used until the first 0x7D frame with
                // sub-command 8 sets lightReady. From then on, that frame supplies the angle, with
                // 540 instead of 4600 as the last argument.
                if (!lightReady) {
                    CanbusFactory.sendSteerAngleSigned16(
                            frame[offset + 2], frame[offset + 3], true, 4600);
                }
                return;

            // ---- 0x2A：代码映射为按键 ----
            case 42: {
                byte b1 = frame[offset + 2];
                byte b2 = frame[offset + 3];

                // The scan below leaves index at the matching row, so code 56 stops at index 17
                // and a press sends key 40.
                CanKey2 = b1 & 255;

                int index;
                // The loop ends at KeyCanKeyTable2.length when the code isn't listed, and the press
                // branch treats that as no key.
                for (index = 0; index < KeyCanKeyTable2.length; index++) {
                    if (CanKey2 != KeyCanKeyTable2[index][0]) continue;
                    if (CanKey2 != 0) {
                        TemCanKey2 = index;
                    }
                    break;
                }

                // A press is a state byte of exactly 1 and a release exactly 0; any other state
                // byte sends nothing and keeps TemCanKey2.
                if ((b2 & 255) == 1) {
                    // 按下
                    if (index < KeyCanKeyTable2.length) {
                        CanCommands.BusSender.sendKey(KeyCanKeyTable2[index][1], 0);
                    }
                } else if ((b2 & 255) == 0) {
                    // 抬起
                    if (TemCanKey2 < KeyCanKeyTable2.length && TemCanKey2 != 255) {
                        // The release uses the row remembered at press time, not the release
                        // frame's code, so a press of 56 followed by a release frame carrying code
                        // 0 still releases key 40. TemCanKey2 is then reset, so a second release
                        // sends nothing.
                        CanCommands.BusSender.sendKey(KeyCanKeyTable2[TemCanKey2][1], 1);
                    }
                    TemCanKey2 = 255;
                }
                return;
            }

            // ---- 0x30：文本 ----
            case 48:
                // The text spans length - 2 bytes from offset + 2 and is decoded with the platform
                // default charset, unlike the 0x77 case, which picks a charset from the frame.
                CanbusFactory.sendText(new String(frame, offset + 2, length - 2));
                return;

            // ---- 0x7D ----
            case 125: {
                int sub = frame[offset + 2] & 255;
                // Sub-commands other than 1, 3 and 8 are ignored.
                if (sub == 1) {
                    // A system property chooses which Type1Xp1Data call receives bits 3 and 4 of
                    // the next byte; both calls get the same two bits.
                    if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                        Type1Xp1Data.CanbusRightAndLeft360View(
                                frame[offset + 3] >> 3 & 1,
                                frame[offset + 3] >> 4 & 1,
                                0);
                    } else {
                        Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(
                                frame[offset + 3] >> 3 & 1,
                                frame[offset + 3] >> 4 & 1,
                                0);
                    }
                } else if (sub == 3) {
                    // Sub-command 3 reads a little-endian 16-bit value and divides it by 100 with
                    // integer division. Masking with 0xff00 drops the sign bits of the high byte,
                    // so bytes 0x10, 0x27 give 10000 and then 100, while 0x63, 0x00 give 99 and
                    // then 0.
                    int high = frame[offset + 4] << 8 & 0xff00;
                    int value = (frame[offset + 3] & 255 | high) / 100;
                    CanbusFactory.sendParam(1031, value);
                    // The same value is pushed to DataCanbus.MCLS listeners under code 1049, as a
                    // pair whose first element is 1.
                    ModuleCallbackList.update(
                            DataCanbus.MCLS, 1049, new int[]{1, value}, null, null);
                } else if (sub == 8) {
                    CanbusFactory.sendSteerAngleSigned16(
                            frame[offset + 3], frame[offset + 4], true, 540);
                    // No code in this class resets the flag, so once it is set, 0x29 frames are
                    // ignored for the rest of this object's life.
                    lightReady = true;
                }
                return;
            }

            // ---- 0x20：代码映射为按键 ----
            case 32: {
                byte b2 = frame[offset + 2];
                byte b3 = frame[offset + 3];

                // Unlike in 0x2A, any nonzero state byte counts as a press here. The scan works
                // the same way, so code 48 presses key 12 and its release sends key 12 up.
                CanKey = b2 & 255;

                int index;
                for (index = 0; index < KeyCanKeyTable.length; index++) {
                    if (CanKey != KeyCanKeyTable[index][0]) continue;
                    if (CanKey != 0) {
                        TemCanKey = index;
                    }
                    break;
                }

                // Codes 10 and 51-54 bypass the table, so their entries in KeyCanKeyTable are never
                // sent as keys.
                switch (CanKey) {
                    case 10:
                        // Code 10 acts only on the press frame and sends a full press and release
                        // at once: key 26 while DataBt.sPhoneState is 3, 4 or 5, and key 6
                        // otherwise. Its release frame sends nothing.
                        if ((b3 & 255) == 1) {
                            int type = DataBt.sPhoneState;
                            if (type != 3 && type != 4 && type != 5) {
                                CanCommands.BusSender.sendKey(6, 0);
                                CanCommands.BusSender.sendKey(6, 1);
                            } else {
                                CanCommands.BusSender.sendKey(26, 0);
                                CanCommands.BusSender.sendKey(26, 1);
                            }
                        }
                        return;
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                        // Codes 51-54 bring the com.valdetra.canbus app forward instead of sending a
                        // key. Nothing happens if it is already in front.
                        if (!JumpPage.topApp().equals("com.valdetra.canbus")) {
                            JumpPage.canbus();
                        }
                        return;
                    default:
                        // All codes other than 10 and 51 to 54 take the table path.
                        if ((b3 & 255) != 0) {
                            // 按下
                            if (index < KeyCanKeyTable.length) {
                                CanCommands.BusSender.sendKey(KeyCanKeyTable[index][1], 0);
                            }
                        } else {
                            // 抬起
                            if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
                                CanCommands.BusSender.sendKey(KeyCanKeyTable[TemCanKey][1], 1);
                            }
                            TemCanKey = 255;
                        }
                        return;
                }
            }

            // ---- 0x21 ----
            case 33: {
                byte b0 = frame[offset + 2];
                // Bits 7 down to 1 of the first payload byte map one to one to seven flag params;
                // bit 0 is not read.
                CanbusFactory.sendParam(10, b0 >> 7 & 1);
                CanbusFactory.sendParam(11, b0 >> 6 & 1);
                CanbusFactory.sendParam(12, b0 >> 5 & 1);
                CanbusFactory.sendParam(62, b0 >> 4 & 1);
                CanbusFactory.sendParam(13, b0 >> 3 & 1);
                CanbusFactory.sendParam(14, b0 >> 2 & 1);
                CanbusFactory.sendParam(16, b0 >> 1 & 1);

                byte b1 = frame[offset + 3];
                CanbusFactory.sendParam(18, b1 >> 7 & 1);
                CanbusFactory.sendParam(19, b1 >> 6 & 1);
                CanbusFactory.sendParam(20, b1 >> 5 & 1);

                int level = b1 & 15;
                // The low nibble of the second byte is capped at 7, so 12 is sent as 7 while 5
                // stays 5.
                CanbusFactory.sendParam(21, level > 7 ? 7 : level);

                // 两路温度值，可按系统属性交换
                if (!SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    byte b4 = frame[offset + 4];
                    // 0xFF maps to -3 and 0x00 to -2, and other bytes go out unsigned, so 0x24
                    // gives 36. The same rule applies to param 28 and later to param 40.
                    if (b4 == -1) {
                        CanbusFactory.sendParam(27, -3);  // 特殊值
                    } else if (b4 == 0) {
                        CanbusFactory.sendParam(27, -2);  // 特殊值
                    } else {
                        CanbusFactory.sendParam(27, b4 & 255);
                    }

                    byte b5 = frame[offset + 5];
                    if (b5 == -1) {
                        CanbusFactory.sendParam(28, -3);
                    } else if (b5 == 0) {
                        CanbusFactory.sendParam(28, -2);
                    } else {
                        CanbusFactory.sendParam(28, b5 & 255);
                    }
                } else {
                    // 温度值交换
                    byte b5 = frame[offset + 5];
                    // With the property set, param 27 takes the byte at offset + 5 and param 28
                    // the one at offset + 4, the reverse of the default branch.
                    if (b5 == -1) {
                        CanbusFactory.sendParam(27, -3);
                    } else if (b5 == 0) {
                        CanbusFactory.sendParam(27, -2);
                    } else {
                        CanbusFactory.sendParam(27, b5 & 255);
                    }

                    byte b4 = frame[offset + 4];
                    if (b4 == -1) {
                        CanbusFactory.sendParam(28, -3);
                    } else if (b4 == 0) {
                        CanbusFactory.sendParam(28, -2);
                    } else {
                        CanbusFactory.sendParam(28, b4 & 255);
                    }
                }

                byte b6 = frame[offset + 6];
                CanbusFactory.sendParam(65, b6 >> 7 & 1);
                // Only bits 7, 0 and 2 of this byte are used.
                CanbusFactory.sendParam(37, b6 >> 0 & 1);
                CanbusFactory.sendParam(67, b6 >> 2 & 1);

                byte b8 = frame[offset + 8];
                if (b8 == -1) {
                    CanbusFactory.sendParam(40, -3);
                } else if (b8 == 0) {
                    CanbusFactory.sendParam(40, -2);
                } else {
                    CanbusFactory.sendParam(40, b8 & 255);
                }

                byte b9 = frame[offset + 9];
                CanbusFactory.sendParam(48, b9 >> 7 & 1);
                CanbusFactory.sendParam(46, b9 >> 6 & 1);
                CanbusFactory.sendParam(47, b9 >> 5 & 1);
                // Param 44 takes the whole low nibble without the cap applied to param 21.
                CanbusFactory.sendParam(44, b9 & 15);

                CanbusFactory.sendParam(43, frame[offset + 10] >> 7 & 1);

                byte b7 = frame[offset + 7];
                CanbusFactory.sendParam(22, b7 >> 2 & 1);
                CanbusFactory.sendParam(23, b7 >> 1 & 1);
                CanbusFactory.sendParam(24, b7 & 1);

                byte b11 = frame[offset + 11];
                // The byte splits into four 2-bit fields, highest first (bits 7-6, 5-4, 3-2 and
                // 1-0), each ranging from 0 to 3.
                CanbusFactory.sendParam(31, b11 >> 6 & 3);
                CanbusFactory.sendParam(29, b11 >> 4 & 3);
                CanbusFactory.sendParam(32, b11 >> 2 & 3);
                CanbusFactory.sendParam(30, b11 & 3);
                return;
            }

            // ---- 0x22 ----
            case 34: {
                int speed1 = frame[offset + 2] & 255;
                int speed2 = frame[offset + 3] & 255;
                int speed3 = frame[offset + 4] & 255;
                int speed4 = frame[offset + 5] & 255;

                // Rear distances go through mapLevel straight to HandlerMain, with no change check
                // or stored state, unlike the front sensors.
                HandlerMain.radarRl(mapLevel(speed1));
                HandlerMain.radarRml(mapLevel(speed2));
                HandlerMain.radarRmr(mapLevel(speed3));
                HandlerMain.radarRr(mapLevel(speed4));
                return;
            }

            // ---- 0x23 ----
            case 35: {
                int level1 = frame[offset + 2] & 255;
                int level2 = frame[offset + 3] & 255;
                int level3 = frame[offset + 4] & 255;
                int level4 = frame[offset + 5] & 255;

                // If all four front bytes are zero, radar(0) is sent. Otherwise radar(1) is sent
                // only when at least one level differs from the stored values and
                // DataMain.sHostBackcar is 0.
                if (level1 == 0 && level2 == 0 && level3 == 0 && level4 == 0) {
                    HandlerMain.radar(0);
                } else if (CanCommands.CanbusState.RadarFl != level1
                        || CanCommands.CanbusState.RadarFml != level2
                        || CanCommands.CanbusState.RadarFmr != level3
                        || CanCommands.CanbusState.RadarFr != level4) {

                    if (DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        CanCommands.CanbusState.radarnum = 4;
                        CanCommands.BusSender.postTask(CanCommands.CanbusState.countdownTask);
                    }
                }

                // The stored values are updated after the comparison and on every frame, all-zero
                // ones included, so the next frame compares against this one. Storing them before
                // the comparison would make every frame look unchanged.
                CanCommands.CanbusState.RadarFl = level1;
                CanCommands.CanbusState.RadarFml = level2;
                CanCommands.CanbusState.RadarFmr = level3;
                CanCommands.CanbusState.RadarFr = level4;

                // These are the same raw bytes as level1 to level4, converted through mapLevel.
                HandlerMain.radarFl(mapLevel(frame[offset + 2] & 255));
                HandlerMain.radarFml(mapLevel(frame[offset + 3] & 255));
                HandlerMain.radarFmr(mapLevel(frame[offset + 4] & 255));
                HandlerMain.radarFr(mapLevel(frame[offset + 5] & 255));
                return;
            }

            // ---- 0x24 ----
            case 36: {
                byte b2 = frame[offset + 2];
                // With reverseFlag at 0, params 1 and 2 take bits 6 and 7 and params 3 and 4 take
                // bits 4 and 5, swapped within each pair. Otherwise bits 7 down to 4 map in order
                // to params 1 to 4.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, b2 >> 6 & 1);
                    CanbusFactory.sendParam(2, b2 >> 7 & 1);
                    CanbusFactory.sendParam(3, b2 >> 4 & 1);
                    CanbusFactory.sendParam(4, b2 >> 5 & 1);
                } else {
                    CanbusFactory.sendParam(1, b2 >> 7 & 1);
                    CanbusFactory.sendParam(2, b2 >> 6 & 1);
                    CanbusFactory.sendParam(3, b2 >> 5 & 1);
                    CanbusFactory.sendParam(4, b2 >> 4 & 1);
                }
                // Bits 3 and 2 go to params 5 and 0 in both modes.
                CanbusFactory.sendParam(5, b2 >> 3 & 1);
                CanbusFactory.sendParam(0, b2 >> 2 & 1);
                return;
            }

            // ---- 0x77：文本，编码由第 3 字节决定 ----
            case 119: {
                byte b2 = frame[offset + 2];
                byte b3 = frame[offset + 3];
                byte b4 = frame[offset + 4];
                // The byte at offset + 1 gives the payload length. Text starts after the three
                // header bytes at offset + 2 to offset + 4, hence strLen - 3 bytes; for example,
                // strLen 9 gives 6 text bytes, which is 3 UTF-16LE characters.
                int strLen = frame[offset + 1];

                // b2 and b4 are sent as signed bytes, so values of 0x80 and above arrive negative.
                // These param ids are also used by the 0x04 frame.
                CanbusFactory.sendParam(113, b2);
                CanbusFactory.sendParam(114, b4);

                String text = "";
                // Encoding byte 0 selects ASCII, 1 UTF-16LE and 2 GB2312. Any other value, or an
                // unsupported UTF-16LE or GB2312 name, leaves text empty, and it is still sent as
                // param 115.
                if (b3 == 0) {
                    text = new String(frame, offset + 5,
                            strLen - 3,
                            Charset.forName("ascii"));
                } else if (b3 == 1) {
                    try {
                        text = new String(frame, offset + 5,
                                strLen - 3, "UTF-16LE");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else if (b3 == 2) {
                    try {
                        text = new String(frame, offset + 5,
                                strLen - 3, "GB2312");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                CanbusFactory.sendStringParam(115, text);
                return;
            }

            // ---- 0x78 ----
            case 120:
                // Only bit 0 of the first byte is used, and the second byte is sent signed. Params
                // 116 and 117 are also filled by the 0x04 frame's bit-7 layout.
                CanbusFactory.sendParam(116, frame[offset + 2] & 1);
                CanbusFactory.sendParam(117, frame[offset + 3]);
                return;

            // ---- 0x79 ----
            case 121: {
                byte b2 = frame[offset + 2];
                byte b3 = frame[offset + 3];
                byte b4 = frame[offset + 4];

                // The two low bits of the first byte become separate flags, and the next two bytes
                // are sent as signed values.
                CanbusFactory.sendParam(118, b2 & 1);
                CanbusFactory.sendParam(119, b2 >> 1 & 1);
                CanbusFactory.sendParam(120, b3);
                CanbusFactory.sendParam(121, b4);
                return;
            }

            // ---- 0x7A ----
            case 122:
                // Only bit 0 of the payload byte is used.
                CanbusFactory.sendParam(122, frame[offset + 2] & 1);
                return;

            // ---- 0x7B ----
            case 123: {
                // The status byte is always published; the reactions below apply only after the
                // ACC countdown has ended.
                CanbusFactory.sendParam(123, new int[]{frame[offset + 2] & 255});

                // 仅在倒计时结束后（retryCount == 6）响应状态变化
                if (retryCount == 6) {
                    // A changed status is stored first. Then 5 sends a full key 54 press and
                    // release, any other nonzero value opens the car activity, and a change to 0
                    // is only recorded.
                    if (frame[offset + 2] != lastValue) {
                        lastValue = frame[offset + 2];

                        if (lastValue == 5) {
                            CanCommands.BusSender.sendKey(54, 0);
                            CanCommands.BusSender.sendKey(54, 1);
                        } else if (lastValue != 0) {
                            launchCarActivity();
                        }
                    } else if (frame[offset + 2] != 5 || DataMain.sAppId != 13) {
                        if (frame[offset + 2] != 5 && frame[offset + 2] != 0
                                && DataMain.sAppId != 13) {
                            launchCarActivity();
                        }
                    } else {
                        CanCommands.BusSender.sendKey(54, 0);
                        CanCommands.BusSender.sendKey(54, 1);
                    }
                }

                // Statuses 4 and 6 carry different layouts; other statuses publish only param 123.
                if (frame[offset + 2] == 4) {
                    CanbusFactory.sendParam(128, frame[offset + 3] & 255);
                    CanbusFactory.sendParam(124, frame[offset + 4] & 255);
                    CanbusFactory.sendParam(125, frame[offset + 5] & 255);

                    // The byte is read as a signed int, but only bits 5 to 0 are taken, so the
                    // sign does not matter. Bit 5 alone is sent as an array.
                    int mask3 = frame[offset + 6];
                    CanbusFactory.sendParam(134, new int[]{mask3 >> 5 & 1});
                    CanbusFactory.sendParam(133, mask3 >> 4 & 1);
                    CanbusFactory.sendParam(132, mask3 >> 3 & 1);
                    CanbusFactory.sendParam(131, mask3 >> 2 & 1);
                    CanbusFactory.sendParam(130, mask3 >> 1 & 1);
                    CanbusFactory.sendParam(129, mask3 >> 0 & 1);

                    CanbusFactory.sendParam(126, frame[offset + 7] & 255);
                    CanbusFactory.sendParam(127, frame[offset + 8] & 255);
                    CanbusFactory.sendParam(140, frame[offset + 9] & 255);
                } else if (frame[offset + 2] == 6) {
                    // Layout 6 skips the byte at offset + 6.
                    CanbusFactory.sendParam(135, frame[offset + 3] & 255);
                    CanbusFactory.sendParam(136, frame[offset + 4] & 255);
                    CanbusFactory.sendParam(137, frame[offset + 5] & 255);

                    CanbusFactory.sendParam(138, frame[offset + 7] & 255);
                    CanbusFactory.sendParam(139, frame[offset + 8] & 255);
                    CanbusFactory.sendParam(141, frame[offset + 9] & 255);
                }
                return;
            }
        }
    }

    // ========================================================
    // 映射值函数 - 0..4 映射为 15/0/3/6/9，其他值为 15
    // ========================================================

    public final int mapLevel(int value) {
        // Both radar cases use this mapping. Any raw value above 4, such as 200, falls to the
        // default just as 0 does.
        switch (value) {
            case 0:  return 15;
            case 1:  return 0;
            case 2:  return 3;
            case 3:  return 6;
            case 4:  return 9;
            default: return 15;
        }
    }

    // ========================================================
    // 启动 Activity
    // ========================================================

    public final void launchCarActivity() {
        try {
            // The launch is skipped when the target activity is already on top, so repeated 0x7B
            // frames do not restart it. A null class name would throw here; the catch below
            // handles it and the launch is skipped.
            if (!CanbusFactory.getTopActivityClassName()
                    .equals("com.valdetra.carinfo.honda.Act_RZC_CarCD_AoDeSai")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus",
                        "com.valdetra.carinfo.honda.Act_RZC_CarCD_AoDeSai");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setFlags(268435456);  // FLAG_ACTIVITY_NEW_TASK
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            // Any failure, whether from the lookup or from startActivity, is only printed, so
            // parseFrame carries on normally.
            e.printStackTrace();
        }
    }
}
