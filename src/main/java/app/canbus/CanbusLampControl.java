/*
 * Moves lamp state between the bus and the app: incoming frames become display-name and parameter
 * updates, and outgoing commands come from caller values or from the current app. onInit fills the
 * module settings and registers sendStatusTask with both the listeners and channels registries of
 * AppContext.EventBus, and onRelease removes it from both in reverse order. sendStatusTask uses
 * the same 0xE3/0x8B command shape as sendValues case 0x01. startTask and tickTask share
 * delayCounter to send a bounded burst of accOn commands.
 */
package app.canbus;

import app.canbus2.ControlHub;
import app.util.AudioControl;

/**
 * 车辆车灯控制模块。
 * 解析车灯状态帧并上报参数，根据当前应用下发车灯状态命令。
 */
public class CanbusLampControl extends BaseModule {

    /**
     * Countdown shared by startTask and tickTask; startTask sets it to 5 and tickTask puts it back
     * to 5 when it stops.
     */
    public int delayCounter = 0;

    // ========== 生命周期 ==========

    @Override public void onInit() {
        settings.packageNames = new String[]{ "com.valdetra.canbus" };
        settings.autoStart = 0;
        settings.keepAlive = 0;
        settings.hasSettings = 0;
        settings.dualScreen = 0;
        settings.needsRoot = 0;

        AppContext.EventBus.listeners.register(sendStatusTask, 1);
        AppContext.EventBus.channels.register(sendStatusTask, 1);
    }

    @Override public void onRelease() {
        AppContext.EventBus.channels.unregister(sendStatusTask);
        AppContext.EventBus.listeners.unregister(sendStatusTask);
    }

    // ========== 控制下发 ==========

    @Override
    public void sendValues(int param, int[] intData, float[] floatData, String[] strData) {
        // Both cases read intData[0] and intData[1] with no length check, so callers must pass at
        // least two ints; any other param sends nothing.
        switch (param) {
            case 0x00:
                MessageSender.CommandSender.sendCommand(
                        0xE3, 0x90, 0x02, intData[0], intData[1]);
                break;
            case 0x01:
                MessageSender.CommandSender.sendCommand(
                        0xE3, 0x8B, 0x02, intData[0], intData[1]);
                break;
            default:
                break;
        }
    }

    // ========== 闭环：接收处理 ==========

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        // The frame type is the byte at offset; for 0x30 the name is every byte after the first
        // two.
        switch (frame[offset]) {
            case 0x30:
                CanbusFactory.setDisplayName(
                        new String(frame, offset + 2, length - 2));
                break;
            case 0x6A:
                byte statusByte = frame[offset + 2];
                // Bits 0 and 1 of byte 2 become params 0x01 and 0x02. Sign extension of the byte
                // leaves these low bits alone, so 0x83 gives 1 and 1.
                CanbusFactory.sendParam(0x01, new int[]{ statusByte >> 0 & 1 });
                CanbusFactory.sendParam(0x02, statusByte >> 1 & 1);
                break;
            default:
                break;
        }
    }

    // ========== 回调注册 ==========

    @Override
    public void registerCallbackWithMask(CanbusLib.BusBuffer buf, int startAddr, int count) {
        // Only slots 0 to 2 are sent; any other start address returns without sending.
        if (startAddr < 0 || startAddr >= 3) return;
        AudioControl.ModuleCallbackList.sendInts(buf, startAddr, CanBusState.slotValues[startAddr]);
    }

    // ========== 查询 ==========

    @Override
    public CanbusLib.CanResult queryState(int param, int[] intData, float[] floatData, String[] strData) {
        return null;
    }

    // ========== 定时任务 ==========

    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            ControlHub.CanbusKeys.post(tickTask);
            delayCounter = 5;
        }
    };

    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // The counter is decremented before the test. Starting from 5, the runs that leave 4,
            // 3, 2 and 1 send the accOn command, and the run that reaches 0 cancels the task and
            // restores 5.
            delayCounter--;
            if (delayCounter > 0) {
                MessageSender.CommandSender.sendCommand(
                        0xE3, 0x81, 0x01, AppContext.SourceState.accOn);
            } else {
                ControlHub.CanbusKeys.cancel(tickTask);
                delayCounter = 5;
            }
        }
    };

    public Runnable sendStatusTask = new Runnable() {
        @Override
        public void run() {
            // Both items get the value 1 when currentAppId is 5 and 0 otherwise, which matches
            // calling sendValues(1, ...) with items 0x01 and 0x02.
            if (AppContext.SourceState.currentAppId == 5) {
                MessageSender.CommandSender.sendCommand(
                        0xE3, 0x8B, 0x02, 0x01, 0x01);
                MessageSender.CommandSender.sendCommand(
                        0xE3, 0x8B, 0x02, 0x02, 0x01);
            } else {
                MessageSender.CommandSender.sendCommand(
                        0xE3, 0x8B, 0x02, 0x01, 0x00);
                MessageSender.CommandSender.sendCommand(
                        0xE3, 0x8B, 0x02, 0x02, 0x00);
            }
        }
    };
}
