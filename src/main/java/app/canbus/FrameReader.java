/*
 * When CanBusState.isEnabled() is true at init, the module sets up the CanbusTypeFYTA receive
 * buffer and registers pollTask through HandlerAnalysis.add100msTick. Each call to onPoll examines
 * the start of that ring buffer. A frame is 0x55, three payload bytes and a folded checksum. A
 * valid frame is copied into UartTempBuffer behind a two-byte header and decoded by parseFrame
 * into climate codes; otherwise one byte is skipped. onRelease removes the tick under the same
 * enabled test. register serves slot values 0 to 97.
 */
package app.canbus;

import module.canbus.analysis.HandlerAnalysis;

import module.canbus.analysis.CanbusTypeFYTA;
import com.valdetra.ipc.ModuleObject;
import util.ModuleCallbackList;

import app.canbus2.ControlHub;
import com.valdetra.ipc.IModuleCallback;

/**
 * 帧读取器 — 启用时自行轮询 ControlHub.RingBuffer，
 * 校验并取出固定长度的帧后解析空调数据。
 */
public class FrameReader extends BaseModule {

    // 周期轮询环形缓冲区
    public Runnable pollTask = () -> onPoll();

    @Override
    public void onInit() {
        // 启用时初始化环形缓冲区并开始轮询
        if (CanBusState.isEnabled()) {
            CanbusTypeFYTA.init();
            HandlerAnalysis.add100msTick(this.pollTask);
        }
        this.settings.packageNames = null;
        this.settings.doorEnabled = 0;
        this.settings.airEnabled = 1;
        this.settings.keyEnabled = 0;
        this.settings.extraEnabled = 0;
    }

    // 解析一帧空调数据
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Offsets 2 to 4 are the three payload bytes placed by onPoll. Bits 7, 6 and 5 of the
        // first byte go to codes 13, 11 and 12.
        byte data2 = data[offset + 2];
        CanbusFactory.sendParam(13, (data2 >> 7) & 1);
        CanbusFactory.sendParam(11, (data2 >> 6) & 1);
        CanbusFactory.sendParam(12, (data2 >> 5) & 1);
        // The low 5 bits n give 180 + 5n, capped at 320. For example, n = 10 gives 230, and n = 31
        // gives 335, which is clamped to 320.
        int speed = 180 + ((data2 & 31) * 5);
        if (speed > 320) {
            speed = 320;
        }
        CanbusFactory.sendParam(27, speed);
        byte data2b = data[offset + 3];
        CanbusFactory.sendParam(52, (data2b >> 7) & 1);
        // 出风模式
        int warmLevel = (data2b >> 3) & 7;
        int mode;
        int blowWindow;
        int blowFoot;
        // Bits 3 to 5 select the outputs. 0 is window, 1 is window and foot, 2 is foot, 3 is mode
        // 1 with foot, and 4 is mode 1 alone; other values give all zeros.
        if (warmLevel == 0) {
            mode = 0;
            blowWindow = 1;
            blowFoot = 0;
        } else if (warmLevel == 1) {
            mode = 0;
            blowWindow = 1;
            blowFoot = 1;
        } else if (warmLevel == 2) {
            mode = 0;
            blowWindow = 0;
            blowFoot = 1;
        } else if (warmLevel == 3) {
            mode = 1;
            blowWindow = 0;
            blowFoot = 1;
        } else if (warmLevel == 4) {
            mode = 1;
            blowWindow = 0;
            blowFoot = 0;
        } else {
            mode = 0;
            blowWindow = 0;
            blowFoot = 0;
        }
        CanbusFactory.sendParam(49, mode);
        CanbusFactory.sendParam(18, blowWindow);
        CanbusFactory.sendParam(20, blowFoot);
        // The low 3 bits are shifted up by one and capped, so 0 gives 1 and 7 gives 8, which is
        // clamped to 7.
        CanbusFactory.sendParam(21, Math.min((data2b & 7) + 1, 7));
        CanbusFactory.sendParam(16, (data[offset + 4] >> 0) & 1);
    }

    /**
     * 不处理下发请求。
     */
    @Override
    public void cmd(int reqType, int[] intArgs, float[] floatArgs, String[] strArgs) {
    }

    /**
     * 轮询环形缓冲区：帧头 0x55 且校验和正确时取出一帧解析，否则跳过一个字节。
     */
    @Override
    public void onPoll() {
        // At least five bytes are needed before anything is examined or consumed: the header,
        // three payload bytes and the checksum.
        if (CanbusTypeFYTA.UartRecNumRead() < 5) return;
        if ((CanbusTypeFYTA.UartRecPosNRead(0) & 255) == 85) {
            int checksum = 0;
            int i = 1;
            // Sums positions 1 to 3, leaving i at 4 for the checksum position. The sum is folded
            // by adding its high byte to its low byte. For example, 0x80 + 0x90 + 0x10 = 0x120
            // folds to 0x21.
            while (i < 4) {
                checksum += CanbusTypeFYTA.UartRecPosNRead(i) & 255;
                i++;
            }
            if ((checksum >> 8) + (checksum & 255) == (CanbusTypeFYTA.UartRecPosNRead(i) & 255)) {
                int k = 0;
                while (k < 3) {
                    // Payload positions 1 to 3 land in buffer indexes 2 to 4, which is where
                    // parseFrame reads them.
                    CanbusTypeFYTA.UartTempBuffer[k + 2] = CanbusTypeFYTA.UartRecPosNRead(k + 1);
                    k++;
                }
                // After the loop, k is 3, so the header holds the payload length 3 and the marker
                // -3 (0xFD).
                CanbusTypeFYTA.UartTempBuffer[0] = (byte) k;
                CanbusTypeFYTA.UartTempBuffer[1] = -3;
                int read = CanbusTypeFYTA.UartReceivePointerStart;
                // Advances the start past all five frame bytes (k + 2), wrapping at
                // UART_RECEIVE_BUFFER_MAX. This happens before parsing, so the same frame is not
                // read again on the next poll.
                CanbusTypeFYTA.UartReceivePointerStart = (read + k + 2) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
                parseFrame(CanbusTypeFYTA.UartTempBuffer, 0, k + 2);
                return;
            }
            // On a checksum mismatch, or a first byte that is not 0x55, only one byte is dropped.
            // The scan then resynchronises on a later header, one byte per poll.
            CanbusTypeFYTA.UartReceivePointerStart = (CanbusTypeFYTA.UartReceivePointerStart + 1) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
        } else {
            CanbusTypeFYTA.UartReceivePointerStart = (CanbusTypeFYTA.UartReceivePointerStart + 1) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
        }
    }

    /**
     * 释放时停止轮询。
     */
    @Override
    public void onRelease() {
        // The tick is removed under the same isEnabled test that guarded adding it in onInit.
        if (CanBusState.isEnabled()) {
            HandlerAnalysis.remove100msTick(this.pollTask);
        }
    }

    /**
     * 把槽位当前值回传给请求方。
     */
    @Override
    public void register(IModuleCallback callback, int sendType, int updates) {
        // Codes outside 0 to 97 are ignored and get no callback.
        if (sendType >= 0 && sendType < 98) {
            ModuleCallbackList.update(callback, sendType, CanBusState.slotValues[sendType]);
        }
    }

    /**
     * 不提供状态。
     */
    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }
}
