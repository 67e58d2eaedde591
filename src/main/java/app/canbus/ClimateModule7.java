/*
 * Turns incoming bus frames into numbered parameter updates, radar levels, key events, track data
 * and a version string, and turns two UI commands and the system clock into MCU writes. onInit
 * sets the window settings, hooks refreshTask to radio, track and app-id events so a mode frame is
 * resent on each change, and queues timeSyncTask; onRelease removes those same hooks. parseFrame
 * dispatches on the first frame byte and keeps matchedIndex between frames so that a press and its
 * later release send the same key code. Front radar values are stored in CanbusState so the next
 * frame can detect a change. register replays stored slot values for codes 0 to 129, the range of
 * parameter codes parseFrame sends.
 */
package app.canbus;

import android.content.res.Configuration;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import util.ModuleCallbackList;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import dev.ToolkitDev;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.HandlerCanbus;
import module.canbus.DataCanbus;
import module.radio.EventRadio;

public class ClimateModule7 extends BaseModule {
    /**
     * Index into codeTable of the last matched status, or 255 when no release is pending; a
     * matching type-2 frame sets it and a release frame clears it.
     */
    public int matchedIndex = 255;// 最近一次匹配到的码表索引
    /**
     * Holds byte 2 of the latest type-2 frame, whether or not it matched a row.
     */
    public int statusCode = 0;// 最近收到的状态码
    /**
     * Each row is {status code, key code}. Column 0 values are distinct, so the search stops at
     * the only match, while key codes may repeat: statuses 7 and 8 both give 18.
     */
    public int[][] codeTable;// 状态码与切换目标的对照表

    public ClimateModule7() {
        codeTable = new int[][]{{1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 2}, {6, 12}, {7, 18}, {8, 18}, {9, 26},
                {10, 34}, {11, 35}, {13, 29}, {16, 6}, {24, 0}, {25, 13}};
    }

    @Override
    public void onInit() {
        // The landscape flag set here is only a default, since the portrait check below may
        // override it, so that check must stay after this block.
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.mode = 1;
        settings.priority = 1;
        settings.landscape = 1;
        settings.visible = 1;
        settings.fullScreen = 0;
        settings.hidden = 0;
        if (App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            settings.landscape = 0;
        }
        // Each listener added here is removed in onRelease. refreshTask resends the mode frame
        // whenever the radio frequency or band, the play track or the app id changes.
        EventMain.NE_ACC_ON.addNotify(CanbusState.repeatStartTask, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(refreshTask, 1);
        EventRadio.NE_RADIO_BAND.addNotify(refreshTask, 1);
        EventMain.NE_PLAY_TRACK.addNotify(refreshTask, 1);
        EventMain.NE_APP_ID.addNotify(refreshTask, 1);
        // 启动系统时间同步
        CanbusFactory.addToQueueJ(timeSyncTask);
    }

    public Runnable refreshTask = new Runnable() {
        public void run() {
            CanbusState.sendModeFrame();
        }
    };

    @Override
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) {
        switch (cmdCode) {
            case 0:
                ToolkitDev.writeMcu(227, -1, 1, ints[0]);
                return;
            case 1:
                // With persist.fyt.reversetemp set, values 14 to 16 swap pairwise with 17 to 19,
                // so 15 becomes 18 and 18 becomes 15, and other values pass unchanged. This
                // matches the swap applied when parsing type-3 frames.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    switch (ints[1]) {
                        case 14:
                            ToolkitDev.writeMcu(227, -58, 2, ints[0], 17);
                            return;
                        case 15:
                            ToolkitDev.writeMcu(227, -58, 2, ints[0], 18);
                            return;
                        case 16:
                            ToolkitDev.writeMcu(227, -58, 2, ints[0], 19);
                            return;
                        case 17:
                            ToolkitDev.writeMcu(227, -58, 2, ints[0], 14);
                            return;
                        case 18:
                            ToolkitDev.writeMcu(227, -58, 2, ints[0], 15);
                            return;
                        case 19:
                            ToolkitDev.writeMcu(227, -58, 2, ints[0], 16);
                            return;
                        default:
                            ToolkitDev.writeMcu(227, -58, 2, ints[0], ints[1]);
                            return;
                    }
                }
                ToolkitDev.writeMcu(227, -58, 2, ints[0], ints[1]);
                return;
            default:
                return;
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        switch (data[offset]) {
            case 53:
                CanbusFactory.sendParam(99, (data[offset + 2] & 255));
                CanbusFactory.sendParam(100, (data[offset + 3] & 255));
                // Two bytes combine big-endian, and masking after the shift drops the sign
                // extension of Java's signed byte, so 0x01,0x2C gives 300 and 0xFF,0xFF gives
                // 65535.
                CanbusFactory.sendParam(101, ((data[offset + 4] << 8) & 65280) | (data[offset + 5] & 255));
                CanbusFactory.sendParam(102, ((data[offset + 6] << 8) & 65280) | (data[offset + 7] & 255));
                // Bytes 9 to 12 form a 32-bit big-endian int, so a top byte of 0x80 or more gives
                // a negative value. Byte 8 is read separately below.
                CanbusFactory.sendParam(103, ((data[offset + 9] << 24) & -16777216) | ((data[offset + 10] << 16) & 16711680) | ((data[offset + 11] << 8) & 65280) | (data[offset + 12] & 255));
                int deviationDistance = data[offset + 8] & 255;
                // A zero byte sends 0; any other byte sends raw*5+600, so 10 gives 650.
                if (deviationDistance != 0) {
                    HandlerMain.tempOut(deviationDistance * 5 + 600);
                    return;
                } else {
                    HandlerMain.tempOut(0);
                }
                return;
            case 55:
                CanbusFactory.sendParam(104, (data[offset + 2] & 255));
                CanbusFactory.sendParam(105, (data[offset + 3] & 255));
                CanbusFactory.sendParam(106, (data[offset + 4] & 255));
                CanbusFactory.sendParam(107, ((data[offset + 5] << 8) & 65280) | (data[offset + 6] & 255));
                CanbusFactory.sendParam(108, ((data[offset + 7] << 8) & 65280) | (data[offset + 8] & 255));
                CanbusFactory.sendParam(109, (data[offset + 9] & 255));
                CanbusFactory.sendParam(110, (data[offset + 10] & 255));
                CanbusFactory.sendParam(111, (data[offset + 11] & 255));
                CanbusFactory.sendParam(112, ((data[offset + 12] << 8) & 65280) | (data[offset + 13] & 255));
                CanbusFactory.sendParam(113, ((data[offset + 14] << 8) & 65280) | (data[offset + 15] & 255));
                return;
            case 56:
                CanbusFactory.sendParam(114, (data[offset + 2] & 255));
                CanbusFactory.sendParam(115, ((data[offset + 3] >> 7) & 1));
                CanbusFactory.sendParam(116, ((data[offset + 3] >> 6) & 1));
                // Param 37 gets the same bit as 116 here and is also written from type-3 frames,
                // so whichever of the two frame types arrived last decides it.
                CanbusFactory.sendParam(37, ((data[offset + 3] >> 6) & 1));
                // This is a two-bit field (0 to 3), and the next one is the low nibble (0 to 15).
                CanbusFactory.sendParam(117, ((data[offset + 3] >> 4) & 3));
                CanbusFactory.sendParam(118, ((data[offset + 3] >> 0) & 15));
                CanbusFactory.sendParam(119, ((data[offset + 4] >> 7) & 1));
                CanbusFactory.sendParam(120, ((data[offset + 4] >> 6) & 1));
                CanbusFactory.sendParam(121, ((data[offset + 4] >> 5) & 1));
                CanbusFactory.sendParam(122, ((data[offset + 4] >> 4) & 1));
                CanbusFactory.sendParam(123, ((data[offset + 4] >> 3) & 1));
                CanbusFactory.sendParam(124, ((data[offset + 4] >> 2) & 1));
                CanbusFactory.sendParam(125, ((data[offset + 4] >> 1) & 1));
                CanbusFactory.sendParam(126, ((data[offset + 5] >> 0) & 15));
                CanbusFactory.sendParam(127, (data[offset + 6] & 255));
                return;
            case 57:
                CanbusFactory.sendParam(128, ((data[offset + 2] << 8) & 65280) | (data[offset + 3] & 255));
                CanbusFactory.sendParam(129, (data[offset + 4] & 255));
                return;
            default:
                // Frame types other than 53, 55, 56 and 57 are handled here, and any type not
                // listed below is ignored.
                switch (data[offset]) {
                    case 2:
                        // 按状态码查表，状态1时切换，状态0时恢复
                        int statusA = data[offset + 2] & 255;
                        int statusB = data[offset + 3] & 255;
                        this.statusCode = statusA;
                        // The linear search leaves i at the matching row, or at codeTable.length
                        // when none matches. matchedIndex updates on any match whatever byte 3
                        // holds, and status 0 never matches because no row holds 0.
                        int i = 0;
                        while (true) {
                            if (i >= codeTable.length) {
                                break;
                            } else if (statusCode != codeTable[i][0]) {
                                i++;
                            } else {
                                if (statusCode != 0) {
                                    matchedIndex = i;
                                }
                                break;
                            }
                        }

                        // For example, status 9 with byte 3 equal to 1 finds row 8 and sends
                        // keyEvent(26, 0). A later frame with byte 3 equal to 0 sends keyEvent(26,
                        // 1) and resets matchedIndex. An unlisted status such as 12 sends no
                        // press, and its release repeats the key of the last matched row if one is
                        // still pending.
                        if (statusB == 1) {
                            if (i < codeTable.length) {
                                HandlerAnalysis.keyEvent(codeTable[i][1], 0);
                            }
                            return;
                        }
                        // Any value of byte 3 other than 0 or 1 sends no key event.
                        if (statusB == 0) {
                            // 255 marks no pending switch. Before the first match matchedIndex is
                            // 255, so an early restore frame sends nothing.
                            if (matchedIndex < codeTable.length && matchedIndex != 255) {
                                HandlerAnalysis.keyEvent(codeTable[matchedIndex][1], 1);
                            }
                            matchedIndex = 255;
                        }
                        return;
                    case 3:
                        int v2 = data[offset + 2] & 255;
                        int v3 = data[offset + 3] & 255;
                        // Bit 3 of byte 2 is not read.
                        CanbusFactory.sendParam(10, (v2 >> 7) & 1);
                        CanbusFactory.sendParam(11, (v2 >> 6) & 1);
                        CanbusFactory.sendParam(12, (v2 >> 5) & 1);
                        CanbusFactory.sendParam(13, (v2 >> 4) & 1);
                        CanbusFactory.sendParam(14, (v2 >> 2) & 1);
                        CanbusFactory.sendParam(15, (v2 >> 1) & 1);
                        CanbusFactory.sendParam(16, (v2 >> 0) & 1);
                        // With reversetemp set, bytes 3 and 8 swap roles: the upper bits of byte 3
                        // feed params 22, 23, 24 and 50, and those of byte 8 feed 18, 19, 20 and
                        // 49. Without the flag it is the other way round.
                        if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                            CanbusFactory.sendParam(22, (v3 >> 7) & 1);
                            CanbusFactory.sendParam(23, (v3 >> 6) & 1);
                            CanbusFactory.sendParam(24, (v3 >> 5) & 1);
                            CanbusFactory.sendParam(50, (v3 >> 4) & 1);
                            int v = data[offset + 8] & 255;
                            CanbusFactory.sendParam(18, (v >> 7) & 1);
                            CanbusFactory.sendParam(19, (v >> 6) & 1);
                            CanbusFactory.sendParam(20, (v >> 5) & 1);
                            CanbusFactory.sendParam(49, (v >> 4) & 1);
                        } else {
                            CanbusFactory.sendParam(18, (v3 >> 7) & 1);
                            CanbusFactory.sendParam(19, (v3 >> 6) & 1);
                            CanbusFactory.sendParam(20, (v3 >> 5) & 1);
                            CanbusFactory.sendParam(49, (v3 >> 4) & 1);
                            int v = data[offset + 8] & 255;
                            CanbusFactory.sendParam(22, (v >> 7) & 1);
                            CanbusFactory.sendParam(23, (v >> 6) & 1);
                            CanbusFactory.sendParam(24, (v >> 5) & 1);
                            CanbusFactory.sendParam(50, (v >> 4) & 1);
                        }
                        // Whatever the flag, param 21 takes the low nibble of byte 3.
                        CanbusFactory.sendParam(21, (v3 & 15));

                        int mVol = data[offset + 4] & 255;
                        int fVol = data[offset + 5] & 255;
                        // The same flag swaps bytes 4 and 5 between params 27 and 28.
                        if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                            mVol = data[offset + 5] & 255;
                            fVol = data[offset + 4] & 255;
                        }
                        // 0和255分别映射为-2和-3
                        if (mVol == 0) {
                            CanbusFactory.sendParam(27, -2);
                        } else if (mVol == 255) {
                            CanbusFactory.sendParam(27, -3);
                        } else {
                            // Any value between the two sentinels passes through unchanged, so 26
                            // is sent as 26.
                            CanbusFactory.sendParam(27, mVol);
                        }
                        if (fVol == 0) {
                            CanbusFactory.sendParam(28, -2);
                        } else if (fVol == 255) {
                            CanbusFactory.sendParam(28, -3);
                        } else {
                            CanbusFactory.sendParam(28, fVol);
                        }
                        CanbusFactory.sendParam(60, ((data[offset + 6] >> 7) & 1));
                        CanbusFactory.sendParam(61, ((data[offset + 6] >> 6) & 1));
                        CanbusFactory.sendParam(54, ((data[offset + 6] >> 5) & 1));
                        CanbusFactory.sendParam(59, ((data[offset + 6] >> 2) & 1));
                        CanbusFactory.sendParam(55, ((data[offset + 6] >> 1) & 1));
                        // Bits 3 and 4 of byte 6 are not read. Bit 0 feeds param 37, which type-56
                        // frames also write.
                        CanbusFactory.sendParam(37, ((data[offset + 6] >> 0) & 1));
                        return;
                    case 4:
                        // Rear sensors take bytes 2 to 5 through encodeAngle with no change check,
                        // unlike the front sensors.
                        HandlerMain.radarRl(CanbusState.encodeAngle(data[offset + 2] & 255));
                        HandlerMain.radarRml(CanbusState.encodeAngle(data[offset + 3] & 255));
                        HandlerMain.radarRmr(CanbusState.encodeAngle(data[offset + 4] & 255));
                        HandlerMain.radarRr(CanbusState.encodeAngle(data[offset + 5] & 255));
                        return;
                    case 5:
                        int stateA = data[offset + 2] & 255;
                        int stateB = data[offset + 3] & 255;
                        int stateC = data[offset + 4] & 255;
                        int stateD = data[offset + 5] & 255;
                        // 全为0时关闭，有变化且当前无激活源时激活
                        if (stateA == 0 && stateB == 0 && stateC == 0 && stateD == 0) {
                            HandlerMain.radar(0);
                        } else if (CanbusState.RadarFl != stateA || CanbusState.RadarFml != stateB || CanbusState.RadarFmr != stateC || CanbusState.RadarFr != stateD) {
                            if (DataMain.sHostBackcar == 0) {
                                HandlerMain.radar(1);
                                CanbusState.radarnum = 4;
                                HandlerAnalysis.add1STick(CanbusState.countdownTask);
                            }
                        }
                        // These are stored after the comparison, including all-zero frames, so the
                        // next frame is compared against this one.
                        CanbusState.RadarFl = stateA;
                        CanbusState.RadarFml = stateB;
                        CanbusState.RadarFmr = stateC;
                        CanbusState.RadarFr = stateD;

                        HandlerMain.radarFl(CanbusState.encodeAngle(data[offset + 2] & 255));
                        HandlerMain.radarFml(CanbusState.encodeAngle(data[offset + 3] & 255));
                        HandlerMain.radarFmr(CanbusState.encodeAngle(data[offset + 4] & 255));
                        HandlerMain.radarFr(CanbusState.encodeAngle(data[offset + 5] & 255));
                        return;
                    case 6:
                        // 参数1和2的位顺序取决于布局标志
                        if (DataCanbus.sDriverOnRight == 0) {
                            CanbusFactory.sendParam(1, ((data[offset + 2] >> 6) & 1));
                            CanbusFactory.sendParam(2, ((data[offset + 2] >> 7) & 1));
                        } else {
                            CanbusFactory.sendParam(1, ((data[offset + 2] >> 7) & 1));
                            CanbusFactory.sendParam(2, ((data[offset + 2] >> 6) & 1));
                        }
                        // Bits 0 and 1 of byte 2 are not read.
                        CanbusFactory.sendParam(3, ((data[offset + 2] >> 4) & 1));
                        CanbusFactory.sendParam(4, ((data[offset + 2] >> 5) & 1));
                        CanbusFactory.sendParam(5, ((data[offset + 2] >> 3) & 1));
                        CanbusFactory.sendParam(0, ((data[offset + 2] >> 2) & 1));
                        return;
                    case 10:
                        // Bytes 3 and 4 are passed as signed bytes without masking. The third
                        // argument is 1 when bit 0 of byte 2 is clear and 0 when it is set, so a
                        // byte 2 of 0x01 gives 0.
                        CanbusFactory.setTrackData(data[offset + 3], data[offset + 4], (data[offset + 2] & 1) != 1 ? 1 : 0, 480);
                        return;
                    case 127:
                        // The string covers the bytes from offset+2 to offset+length-1, decoded
                        // with the platform default charset; a length below 2 gives a negative
                        // count, and String then throws.
                        HandlerCanbus.canbusVer(new String(data, offset + 2, length - 2));
                        return;
                }
        }
    }

    @Override
    public void onRelease() {
        // This removes the listeners and the queue entry added in onInit, and also removes
        // CanbusState.repeatTask from the tick list.
        EventMain.NE_ACC_ON.removeNotify(CanbusState.repeatStartTask);
        HandlerAnalysis.remove1STick(CanbusState.repeatTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(refreshTask);
        EventRadio.NE_RADIO_BAND.removeNotify(refreshTask);
        EventMain.NE_PLAY_TRACK.removeNotify(refreshTask);
        EventMain.NE_APP_ID.removeNotify(refreshTask);
        CanbusFactory.removeFromQueueJ(timeSyncTask);
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Codes outside 0 to 129 get no callback; 129 is the highest parameter code parseFrame
        // sends.
        if (updateCode >= 0 && updateCode < 130) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) {
        // No query is supported, so every get returns null.
        return null;
    }

    // 上一次发送的小时制
    public byte hourFormat = -1;
    // 上一次同步时间
    public long lastSyncTime = -1;
    // 向总线同步小时制与日期时间
    public Runnable timeSyncTask = new Runnable() {
        // hourFormat and lastSyncTime start at -1, which no computed value equals, so the first
        // run sends both messages; after that, each is sent only when its value changes.
        public void run() {
            Time mTime = new Time(Time.getCurrentTimezone());
            mTime.setToNow();
            // 以10秒为单位的当前时间
            long syncTime = mTime.toMillis(false) / 10000;
            // 24小时(0)，12小时(1)
            byte hourSystem = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1);
            // Time.month counts from 0, so adding 1 gives 1 for January. The year is sent as its
            // offset from 2000, so year 2000+n gives n, and monthDay is used as is.
            byte mYear = (byte) (mTime.year - 2000);
            byte mMonth = (byte) (mTime.month + 1);
            byte mDay = (byte) mTime.monthDay;
            byte mHour = (byte) mTime.hour;
            byte mMinute = (byte) mTime.minute;
            if (hourFormat != hourSystem) {
                // The hour format goes out under sub-code 0x00, padded with four zero bytes to the
                // same six-byte length as the date-time write.
                ToolkitDev.writeMcu(227, -58, 6, 0x00, hourSystem, 0x00, 0x00, 0x00, 0x00);
                hourFormat = hourSystem;
            }
            // syncTime is milliseconds divided by 10000, so the date-time write happens at most
            // once per 10-second bucket, however often the task runs. For example, 1,234,567 ms
            // and 1,239,999 ms both give 123, so only the first of them sends.
            if (lastSyncTime != syncTime) {
                ToolkitDev.writeMcu(227, -58, 6, 0x01, mYear, mMonth, mDay, mHour, mMinute);
                lastSyncTime = syncTime;
            }
        }
    };
}
