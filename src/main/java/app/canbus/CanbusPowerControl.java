/*
 * Turns key, door, status and light frames into key events and parameter updates, and sends a
 * power command whose content depends on the current app. onInit registers the shared
 * repeatStartTask with the event listeners and queues powerTask, which calls sendPowerCommand when
 * it runs. onRelease unregisters that task, cancels the shared repeatTask and dequeues powerTask.
 * Key frames (0x20) work as a press and release pair: the press sends the matched row's key code
 * with 0, and the release sends the remembered row's code with 1.
 */
package app.canbus;

import app.canbus2.ControlHub;
import app.radio2.AudioSettings;
import app.util.AudioControl;

/**
 * 车辆电源控制模块。
 * 解析按键、车门及灯光帧并上报参数，按当前应用下发电源命令。
 */
public class CanbusPowerControl extends BaseModule {

    /**
     * Holds the mapTable row that the next release frame uses; it is set to 0xFF after a release
     * so that a second release sends nothing.
     */
    public int tableIndex;
    public int cardId = 0;
    /**
     * Each row is {card id, key code}, and lookup is by the first column.
     */
    public int[][] mapTable = {
            {0x01, 0x07},
            {0x02, 0x08},
            {0x03, 0x04},
            {0x04, 0x03},
            {0x05, 0x12},
            {0x06, 0x0C},
            {0x07, 0x02},
            {0x08, 0x0D},
            {0x09, 0x1A}
    };

    // ========== 生命周期 ==========

    @Override public void onInit() {
        settings.packageNames = new String[]{ "com.valdetra.canbus" };
        settings.autoStart = 1;
        settings.keepAlive = 0;
        settings.hasSettings = 0;
        settings.dualScreen = 0;
        settings.hasPanel = 0;
        settings.needsRoot = 0;

        AppContext.EventBus.listeners.register(ControlHub.CommandPackets.repeatStartTask, 1);
        CanbusFactory.addToQueueJ(powerTask);
    }

    @Override public void onRelease() {
        AppContext.EventBus.listeners.unregister(ControlHub.CommandPackets.repeatStartTask);
        ControlHub.CanbusKeys.cancel(ControlHub.CommandPackets.repeatTask);
        CanbusFactory.removeFromQueueJ(powerTask);
    }

    // ========== 电源管理 ==========

    public static void sendPowerCommand() {
        // Any app other than 1 gets a two-byte payload 0xFF, 0x00, and app 1 gets a five-byte
        // payload.
        if (AppContext.SourceState.currentAppId != 1) {
            MessageSender.CommandSender.sendCommand(
                    0xE3, 0xC0, 0x02, 0xFF, 0x00);
        } else {
            int powerFlag = 0x10;
            int sysId = AudioSettings.TimeState.sysId;
            // A sysId from 0x10000 to 0x10002, inclusive, clears powerFlag to 0x00; any other
            // value leaves 0x10.
            if (sysId >= 0x10000 && sysId <= 0x10002) {
                powerFlag = 0x00;
            }
            // timeParam is sent low byte first and only its low 16 bits go out; 900 (0x0384)
            // becomes 0x84, 0x03.
            int timeParam = AudioSettings.TimeState.timeParam;
            MessageSender.CommandSender.sendCommand(new int[]{
                    0xE3, 0xC0, 0x05, 0x01, 0x01, powerFlag,
                    timeParam & 0xFF,
                    (timeParam >> 8) & 0xFF
            });
        }
    }

    // ========== 控制下发 ==========

    @Override
    public void sendValues(int param, int[] intData, float[] floatData, String[] strData) {
        switch (param) {
            case 0x00:
                // As a byte, -125 is 0x83, and -112 below is 0x90. Each case reads intData[0], so
                // at least one int is required.
                MessageSender.CommandSender.sendCommand(
                        0xE3, -125, 0x01, intData[0]);
                break;
            case 0x01:
                MessageSender.CommandSender.sendCommand(
                        0xE3, -112, 0x01, intData[0]);
                break;
            default:
                break;
        }
    }

    // ========== 闭环：接收处理 ==========

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        switch (frame[offset]) {
            case 0x20:
                byte byteB = frame[offset + 2];
                byte byteC = frame[offset + 3];
                // byte 2 is the card id, read unsigned, and byte 3 is the action: 1 for a press, 0
                // for a release.
                cardId = byteB & 0xFF;
                // 未匹配时保持为表长，按下时不发送按键
                int tempIdx = mapTable.length;
                for (int i = 0; i < mapTable.length; i++) {
                    if (cardId != mapTable[i][0]) {
                        continue;
                    }
                    if (cardId != 0) {
                        tableIndex = i;
                    }
                    tempIdx = i;
                    break;
                }
                // A press sends key code 0 for the row found in this frame. A release sends key
                // code 1 for tableIndex, which the loop above overwrites when the release frame's
                // own id matches a row. Other action values only update tableIndex.
                if ((byteC & 0xFF) == 0x01) {
                    if (tempIdx < mapTable.length) {
                        ControlHub.CanbusKeys.setKey(mapTable[tempIdx][1], 0);
                    }
                } else if ((byteC & 0xFF) == 0x00) {
                    if (tableIndex < mapTable.length && tableIndex != 0xFF) {
                        ControlHub.CanbusKeys.setKey(mapTable[tableIndex][1], 1);
                    }
                    tableIndex = 0xFF;
                }
                break;
            case 0x30:
                CanbusFactory.setDisplayName(
                        new String(frame, offset + 2, length - 2));
                break;
            case 0x41:
                byte byte1 = frame[offset + 2];
                // A non-zero reverseFlag swaps bits 0 and 1 between params 0x01 and 0x02. These
                // low bits are not affected by the byte's sign.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(0x01, byte1 >> 0 & 1);
                    CanbusFactory.sendParam(0x02, byte1 >> 1 & 1);
                } else {
                    CanbusFactory.sendParam(0x01, byte1 >> 1 & 1);
                    CanbusFactory.sendParam(0x02, byte1 >> 0 & 1);
                }
                CanbusFactory.sendParam(0x03, byte1 >> 2 & 1);
                CanbusFactory.sendParam(0x04, byte1 >> 3 & 1);
                break;
            case 0x42:
                int byte2 = frame[offset + 2] & 0xFF;
                CanbusFactory.sendParam(0x07, byte2);
                break;
            case 0x7D:
                // Only sub-type 1 is handled: bits 3 and 4 of byte 3 go to applyLightStates, and
                // the whole byte goes to widget 0x419 tagged 0x0B.
                if ((frame[offset + 2] & 0xFF) == 0x01) {
                    byte byte3 = frame[offset + 3];
                    ControlHub.CommandPackets.applyLightStates(
                            byte3 >> 3 & 1, byte3 >> 4 & 1, 0);
                    byte byte4 = frame[offset + 3];
                    AudioControl.ModuleCallbackList.dispatchAll(
                            CanBusState.widgetSlots, 0x419,
                            new int[]{ 0x0B, byte4 & 0xFF }, null, null);
                }
                break;
            default:
                break;
        }
    }

    // ========== 回调注册 ==========

    @Override
    public void registerCallbackWithMask(CanbusLib.BusBuffer buf, int startAddr, int count) {
        // Only slots 0 to 7 are sent; any other start address returns without sending.
        if (startAddr < 0 || startAddr >= 8) return;
        AudioControl.ModuleCallbackList.sendInts(buf, startAddr, CanBusState.slotValues[startAddr]);
    }

    // ========== 查询 ==========

    @Override
    public CanbusLib.CanResult queryState(int param, int[] intData, float[] floatData, String[] strData) {
        // Every query returns null, whatever its param.
        return null;
    }

    // ========== 定时任务 ==========

    public Runnable powerTask = new Runnable() {
        @Override
        public void run() {
            sendPowerCommand();
        }
    };
}
