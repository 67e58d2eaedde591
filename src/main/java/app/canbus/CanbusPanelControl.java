/*
 * Decodes panel, climate, comfort and radar frames into parameter updates, key events and radar
 * display calls, and writes three single-bit panel switches to the MCU. parseFrame takes its
 * branch from the second frame byte. The 0x72 branch matches a card id against mapTable to emit a
 * key pair and compares front radar levels with those stored in ControlHub.CommandPackets. Those
 * stored levels persist between frames and drive the radar popup and its countdown. onInit
 * registers startTask for the ACC-on event, startTask posts tickTask to count startCounter down
 * from 5, and onRelease removes the listener and cancels tickTask.
 */
package app.canbus;
import app.canbus2.CanbusKeys;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

import util.ModuleCallbackList;

import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import android.os.SystemProperties;
import app.canbus2.ControlHub;

/**
 * 车辆面板控制模块。
 * 解析面板、空调及舒适系统帧并上报参数，下发面板开关命令。
 */
public class CanbusPanelControl extends BaseModule {

    /**
     * This is the mapTable row last matched in a 0x72 frame. It is only overwritten on a match, and
     * an unmatched id sends no key.
     */
    public int tableIndex;
    /**
     * Holds the card id from byte 4 of the latest 0x72 frame and starts at 0xFF until the first
     * one arrives.
     */
    public int cardId = 0xFF;
    /**
     * Each row is {card id, key code}. Rows 0x04 and 0x07 hold -1, and that value is passed to
     * setKey as it is when they match.
     */
    public int[][] mapTable = {
            {0x01, 0x07},
            {0x02, 0x08},
            {0x03, 0x0C},
            {0x04, -1},
            {0x05, 0x12},
            {0x06, 0x1A},
            {0x07, -1},
            {0x08, 0x03},
            {0x09, 0x04},
            {0x0A, 0x02},
            {0x0F, 0x0D}
    };

    /**
     * Countdown for tickTask, set to 5 by startTask and restored to 5 when tickTask cancels
     * itself.
     */
    public int startCounter = 0;

    // ========== 生命周期 ==========

    @Override public void onInit() {
        settings.packageNames = new String[]{ "com.valdetra.canbus" };
        settings.autoStart = 1;
        settings.keepAlive = 1;
        settings.dualScreen = 1;
        settings.needsRoot = 1;

        EventMain.NE_ACC_ON.addNotify(startTask, 1);
    }

    @Override public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(startTask);
        // Cancelling here stops a countdown begun by an ACC-on event from running on after
        // release.
        ControlHub.CanbusKeys.cancel(tickTask);
    }

    // ========== 控制下发 ==========

    @Override
    public void cmd(int cmdCode, int[] intData, float[] floatData, String[] strData) {
        // Each code writes a single switch with sub-id 0x09, 0x0A or 0x0B and only the low bit of
        // intData[0], so {3} sends 1. A null or short intData is skipped by hasLength.
        switch (cmdCode) {
            case 0x00:
                if (hasLength(intData, 1)) {
                    ToolkitDev.writeMcu(
                            0xE3, 0x02, 0x4C, 0x09, intData[0] & 1);
                }
                break;
            case 0x01:
                if (hasLength(intData, 1)) {
                    ToolkitDev.writeMcu(
                            0xE3, 0x02, 0x4C, 0x0A, intData[0] & 1);
                }
                break;
            case 0x02:
                if (hasLength(intData, 1)) {
                    ToolkitDev.writeMcu(
                            0xE3, 0x02, 0x4C, 0x0B, intData[0] & 1);
                }
                break;
            default:
                break;
        }
    }

    // ========== 闭环：接收处理 ==========

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        // Unlike the other modules, the type comes from frame[offset + 1], not frame[offset].
        byte cmd = frame[offset + 1];
        switch (cmd) {
            // The cast is needed because a byte is compared as an int. Uncast, 0xF0 is 240, which
            // no signed byte equals, while (byte) 0xF0 is -16.
            case (byte) 0xF0:
                CanbusFactory.setDisplayName(
                        new String(frame, offset + 2, length - 2));
                break;
            case 0x12:
                // Builds a big-endian 16-bit value from bytes 5 and 6; 0x01 and 0x2C give 300. The
                // & 0xFF00 drops the sign extension of the high byte, so 0x81 contributes 0x8100.
                CanbusFactory.sendParam(0x62,
                        (frame[offset + 5] << 8 & 0xFF00) | (frame[offset + 6] & 0xFF));
                CanbusFactory.sendParam(0x63,
                        (frame[offset + 8] & 0xFF) >> 5 & 1);
                CanbusFactory.sendParam(0x64, frame[offset + 9] & 0xFF);
                // Uses the same big-endian build from bytes 10 and 11, but sends it as a
                // one-element array.
                CanbusFactory.sendParam(0x65, new int[]{
                        (frame[offset + 10] << 8 & 0xFF00) | (frame[offset + 11] & 0xFF) });
                break;
            case 0x72:
                // Byte 3 is reported three ways: as param 0x66, as param 0x407, and as a widget
                // update 0x419 tagged 0x01.
                CanbusFactory.sendParam(0x66, new int[]{ frame[offset + 3] & 0xFF });
                CanbusFactory.sendParam(0x407,
                        frame[offset + 3] & 0xFF);
                ModuleCallbackList.update(CanBusState.widgetSlots, 0x419,
                        new int[]{ 0x01, frame[offset + 3] & 0xFF },
                        null, null);
                CanbusFactory.sendSteerAnglePair(
                        frame[offset + 6] & 0xFF, frame[offset + 7] & 0xFF, 0x8C);
                cardId = frame[offset + 4] & 0xFF;
                boolean cardMatched = false;
                // The first row with an equal id wins and the loop stops there; for example, id
                // 0x0A matches row 9 and sends key 0x02.
                for (int i = 0; i < mapTable.length; i++) {
                    if (cardId == mapTable[i][0]) {
                        if (cardId != 0) {
                            tableIndex = i;
                            cardMatched = true;
                        }
                        break;
                    }
                }
                // Every 0x72 frame with a non-zero id that matches a row sends the row's key code
                // as a 0 then 1 pair.
                if (cardMatched && tableIndex < mapTable.length) {
                    ControlHub.CanbusKeys.setKey(mapTable[tableIndex][1], 0);
                    ControlHub.CanbusKeys.setKey(mapTable[tableIndex][1], 1);
                }
                // The upper nibbles of bytes 8 to 11 give the four rear radar levels, 0 to 15.
                HandlerMain.radarRl((frame[offset + 8] >> 4) & 0x0F);
                HandlerMain.radarRml((frame[offset + 9] >> 4) & 0x0F);
                HandlerMain.radarRmr((frame[offset + 10] >> 4) & 0x0F);
                HandlerMain.radarRr((frame[offset + 11] >> 4) & 0x0F);
                // Bytes 12 to 15 are read unsigned, 0 to 255, and integer division by 9 gives
                // levels 0 to 28; for example, 80 gives 8.
                int p1 = frame[offset + 12] & 0xFF;
                int p2 = frame[offset + 13] & 0xFF;
                int p3 = frame[offset + 14] & 0xFF;
                int p4 = frame[offset + 15] & 0xFF;
                int power1 = p1 / 9;
                int power2 = p2 / 9;
                int power3 = p3 / 9;
                int power4 = p4 / 9;
                // All four bytes above 127 hide the radar. Otherwise, any level that differs from
                // the last frame while sHostBackcar is 0 shows it and restarts the countdown at 4.
                if (p1 > 127 && p2 > 127 && p3 > 127 && p4 > 127) {
                    HandlerMain.radar(0);
                } else if ((ControlHub.CommandPackets.RadarFl != power1
                        || ControlHub.CommandPackets.RadarFml != power2
                        || ControlHub.CommandPackets.RadarFmr != power3
                        || ControlHub.CommandPackets.RadarFr != power4)
                        && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    ControlHub.CommandPackets.radarnum = 4;
                    ControlHub.CanbusKeys.post(ControlHub.CommandPackets.countdownTask);
                }
                // The levels are stored only after the comparison, so the next frame is compared
                // with this one; storing them first would make the change test always false.
                ControlHub.CommandPackets.RadarFl = power1;
                ControlHub.CommandPackets.RadarFml = power2;
                ControlHub.CommandPackets.RadarFmr = power3;
                ControlHub.CommandPackets.RadarFr = power4;
                // The front radar levels reuse the upper nibbles of the same bytes 12 to 15.
                HandlerMain.radarFl((frame[offset + 12] >> 4) & 0x0F);
                HandlerMain.radarFml((frame[offset + 13] >> 4) & 0x0F);
                HandlerMain.radarFmr((frame[offset + 14] >> 4) & 0x0F);
                HandlerMain.radarFr((frame[offset + 15] >> 4) & 0x0F);
                break;
            case 0x73:
                // In byteA, single bits 0 to 3 and 6 map to their own params, and bits 4 and 5
                // form a two-bit value for 0x0C. For example, 0x35 gives 1, 0, 1, 0, 3 and 0.
                int byteA = frame[offset + 2] & 0xFF;
                CanbusFactory.sendParam(0x31, byteA >> 0 & 1);
                CanbusFactory.sendParam(0x35, byteA >> 1 & 1);
                CanbusFactory.sendParam(0x0E, byteA >> 2 & 1);
                CanbusFactory.sendParam(0x0D, byteA >> 3 & 1);
                CanbusFactory.sendParam(0x0C, byteA >> 4 & 3);
                CanbusFactory.sendParam(0x0A, byteA >> 6 & 1);
                int byteB = frame[offset + 3] & 0xFF;
                CanbusFactory.sendParam(0x41, byteB >> 4 & 1);
                CanbusFactory.sendParam(0x10, byteB >> 5 & 1);
                CanbusFactory.sendParam(0x0B, byteB >> 6 & 1);
                CanbusFactory.sendParam(0x43, byteB >> 7 & 1);
                // The low nibble of byteB holds two two-bit fields, bits 0 and 1 and bits 2 and 3,
                // each 0 to 3.
                CanbusFactory.sendParam(0x1D, byteB >> 0 & 3);
                CanbusFactory.sendParam(0x1E, byteB >> 2 & 3);
                // When the system property is true, bytes 4 and 5 swap between params 0x1B and
                // 0x1C; it defaults to false.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    CanbusFactory.sendParam(0x1B, frame[offset + 5] & 0xFF);
                    CanbusFactory.sendParam(0x1C, frame[offset + 4] & 0xFF);
                } else {
                    CanbusFactory.sendParam(0x1B, frame[offset + 4] & 0xFF);
                    CanbusFactory.sendParam(0x1C, frame[offset + 5] & 0xFF);
                }
                int byteC = frame[offset + 6] & 0xFF;
                CanbusFactory.sendParam(0x12, byteC >> 4 & 1);
                CanbusFactory.sendParam(0x13, byteC >> 5 & 1);
                CanbusFactory.sendParam(0x14, byteC >> 6 & 1);
                // The low nibble gives 0 to 15, and bits 4 to 6 are separate flags; byteD below
                // uses the same layout.
                CanbusFactory.sendParam(0x15, byteC >> 0 & 0x0F);
                int byteD = frame[offset + 7] & 0xFF;
                CanbusFactory.sendParam(0x16, byteD >> 4 & 1);
                CanbusFactory.sendParam(0x17, byteD >> 5 & 1);
                CanbusFactory.sendParam(0x18, byteD >> 6 & 1);
                CanbusFactory.sendParam(0x19, byteD >> 0 & 0x0F);
                if (CanBusState.isEnabled()) {
                    // The outside value is byte 8 times 5 plus 600, so 80 gives 1000, and it is
                    // sent only when CanBusState.isEnabled() returns true.
                    HandlerMain.tempOut(((frame[offset + 8] & 0xFF) * 5) + 600);
                }
                int byteF = frame[offset + 9] & 0xFF;
                // A non-zero reverseFlag swaps bits 6 and 7 between params 0x01 and 0x02; bits 5
                // to 2 always go to 0x03, 0x04, 0x05 and 0x00.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(0x01, byteF >> 6 & 1);
                    CanbusFactory.sendParam(0x02, byteF >> 7 & 1);
                } else {
                    CanbusFactory.sendParam(0x01, byteF >> 7 & 1);
                    CanbusFactory.sendParam(0x02, byteF >> 6 & 1);
                }
                CanbusFactory.sendParam(0x03, byteF >> 5 & 1);
                CanbusFactory.sendParam(0x04, byteF >> 4 & 1);
                CanbusFactory.sendParam(0x05, byteF >> 3 & 1);
                CanbusFactory.sendParam(0x00, byteF >> 2 & 1);
                break;
            default:
                break;
        }
    }

    // ========== 回调注册 ==========

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only slots 0 to 102 are served; other codes return without sending.
        if (updateCode < 0 || updateCode >= 103) return;
        ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
    }

    // ========== 查询 ==========

    @Override
    public ModuleObject get(int getCode, int[] intData, float[] floatData, String[] strData) {
        // This module answers no query; null is returned for every getCode.
        return null;
    }

    // ========== 定时任务 ==========

    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            // Posting comes before the counter is set to 5, so each start restarts the countdown
            // from 5.
            ControlHub.CanbusKeys.post(tickTask);
            startCounter = 5;
        }
    };

    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // Counts down like the lamp module: starting from 5, the runs that leave 4 to 1
            // continue, and the run that reaches 0 cancels itself and restores 5.
            startCounter--;
            if (startCounter > 0) {
                int accOn = DataMain.sAccOn;
            } else {
                ControlHub.CanbusKeys.cancel(tickTask);
                startCounter = 5;
            }
        }
    };
}
