/*
 * Pulls frames from the CanbusTypeFYTA UART ring buffer, checks header, length and checksum, and
 * reports frame id 3 as eight radar readings to HandlerMain. After onInit registers frameTask,
 * each run calls onPoll. onPoll copies a good frame into the shared UartTempBuffer as length, id
 * and data, calls parseFrame, then advances UartReceivePointerStart past the frame. Any bad frame
 * advances the pointer one byte, so later polls resynchronise on the next header.
 */
package app.canbus;

import module.canbus.analysis.CanbusTypeFYTA;
import module.main.HandlerMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;

/**
 * Takes frames from RingBuffer, checks them, and applies command 3 as eight radar levels.
 */
public class ProtocolHandlerC extends BaseModule {

    // ---------- 解帧 ----------
    @Override
    public void parseFrame(byte[] frame, int base, int len) {
        // After onPoll the id sits at index 1 and data starts at index 2, so bytes 2 to 7 are the
        // first six data bytes.
        if (frame[base + 1] != 3) {
            return;
        }
        if (!CanBusState.isEnabled()) {
            return;
        }
        HandlerMain.radarRl(toLevelCode(frame[base + 4] & 0xFF));
        HandlerMain.radarRml(toLevelCode(frame[base + 5] & 0xFF));
        HandlerMain.radarRmr(toLevelCode(frame[base + 6] & 0xFF));
        HandlerMain.radarRr(toLevelCode(frame[base + 7] & 0xFF));
        // Byte 2 feeds the two left front sensors, and byte 3 the two right ones.
        HandlerMain.radarFl(toLevelCode(frame[base + 2] & 0xFF));
        HandlerMain.radarFml(toLevelCode(frame[base + 2] & 0xFF));
        HandlerMain.radarFmr(toLevelCode(frame[base + 3] & 0xFF));
        HandlerMain.radarFr(toLevelCode(frame[base + 3] & 0xFF));
    }

    // 从环形缓冲取帧：0x2E, 长度, 命令, 数据..., 校验
    @Override
    public void onPoll() {
        int available = CanbusTypeFYTA.UartRecNumRead();
        // A frame needs at least six buffered bytes; anything shorter is left for a later poll.
        if (available < 6) { return; }
        // On a wrong start byte, drop one byte so the next poll tries one position later.
        if ((CanbusTypeFYTA.UartRecPosNRead(0) & 0xFF) != 0x2E) {
            CanbusTypeFYTA.UartReceivePointerStart = (1 + CanbusTypeFYTA.UartReceivePointerStart) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
            return;
        }
        byte length = CanbusTypeFYTA.UartRecPosNRead(1);
        byte id = CanbusTypeFYTA.UartRecPosNRead(2);
        int offset = 2;
        // A negative length, or one too large for UartTempBuffer with two bytes of prefix, is
        // treated as a false header.
        if (length < 0 || length + offset >= CanbusTypeFYTA.UartTempBuffer.length) {
            CanbusTypeFYTA.UartReceivePointerStart = (1 + CanbusTypeFYTA.UartReceivePointerStart) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
            return;
        }
        // Header, length, id and checksum add four bytes to the data; wait until all of them are
        // buffered.
        if ((length + 4) > available) { return; }
        // The checksum is the low byte of length + id + every data byte, minus 1. For length 2, id
        // 3 and data 1 and 2, that is 8 - 1 = 7.
        int count = length + id;
        CanbusTypeFYTA.UartTempLeng = count;
        int pos;
        for (pos = 0; pos < length; pos = (byte)(pos + 1)) {
            CanbusTypeFYTA.UartTempBuffer[pos] = CanbusTypeFYTA.UartRecPosNRead(pos + (offset + 1));
            count += CanbusTypeFYTA.UartTempBuffer[pos];
        }
        // The checksum byte follows the data at ring offset length + 3.
        if (((count - 1) & 0xFF) != (CanbusTypeFYTA.UartRecPosNRead(pos + 3) & 0xFF)) {
            CanbusTypeFYTA.UartReceivePointerStart = (1 + CanbusTypeFYTA.UartReceivePointerStart) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
            return;
        }
        // 整理为 [长度][命令][数据...] 后交给 parseFrame
        int total = length + offset;
        // Copies top-down so no byte is overwritten before it moves two places up.
        for (int i = (byte)total; i >= offset; i = (byte)(i - 1)) {
            CanbusTypeFYTA.UartTempBuffer[i] = CanbusTypeFYTA.UartTempBuffer[i - offset];
        }
        CanbusTypeFYTA.UartTempBuffer[0] = length;
        CanbusTypeFYTA.UartTempBuffer[1] = id;
        parseFrame(CanbusTypeFYTA.UartTempBuffer, 0, total);
        // Consumes the whole frame, length + 4 bytes, wrapping at the ring size.
        CanbusTypeFYTA.UartReceivePointerStart = (CanbusTypeFYTA.UartReceivePointerStart + 4 + length) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
    }

    // ---------- 生命周期 ----------
    @Override
    public void onInit() {
        // Polling starts only if the bus is enabled at init.
        if (CanBusState.isEnabled()) {
            CanbusTypeFYTA.init();
            BusSender.registerTask(frameTask);
        }
    }

    @Override
    public void onRelease() {
    }

    // ---------- 上行发射：无 MCU 指令 ----------
    @Override
    public void cmd(int commandId, int[] intValues, float[] floatValues, String[] stringValues) {
    }

    // ---------- 取值 ----------
    @Override
    public ModuleObject get(int code, int[] outParams, float[] floatParams, String[] stringParams) {
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int commandId, int settingIndex) {
    }

    public Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            onPoll();
        }
    };

    // 254 -> 10，其余按 (ch - 1) * 4 + 1
    public static byte toLevelCode(int ch) {
        // For example, 1 gives 1, 2 gives 5 and 3 gives 9, with the result cast to byte.
        return (ch == 254) ? (byte) 10 : (byte) ((ch - 1) * 4 + 1);
    }
}
