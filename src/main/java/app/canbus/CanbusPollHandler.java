/*
 * Pulls six-byte frames from the CanbusTypeFYTA receive ring buffer on a 100 ms tick, checks them
 * and hands the data bytes to parseFrame. onInit initializes CanbusTypeFYTA and registers pollTask
 * only when CAN bus is enabled; onPoll consumes at most one frame per tick, advancing the shared
 * UartReceivePointerStart. parseFrame tracks a light flag in the static lightState and reports
 * outside temperature only while that flag is set.
 */
package app.canbus;
import module.canbus.analysis.CanbusTypeFYTA;
import module.canbus.analysis.HandlerAnalysis;

import app.canbus2.CanbusKeys;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.HandlerMain;

public class CanbusPollHandler extends BaseModule {

    public static int lightState = 0;

    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            onPoll();
        }
    };

    @Override
    public void onInit() {
        if (CanBusState.isEnabled()) {
            CanbusTypeFYTA.init();
            HandlerAnalysis.add100msTick(pollTask);
        }
    }

    @Override
    public ModuleObject get(int code, int[] ints, float[] floats, String[] strs) {
        return null;
    }

    @Override
    public void cmd(int code, int[] ints, float[] floats, String[] strs) {    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
    }

    @Override
    public void parseFrame(byte[] data, int offset,int length) {
        // The command byte is not masked, so cases -12 and -13 match the bytes 0xF4 and 0xF3 read
        // as signed.
        int cmd = data[offset + 3];
        switch (cmd) {
            case -12:
                if (CanBusState.isEnabled()) {
                    int flags = data[offset + 4];
                    // Bit 4 of the byte at offset 4 sets the flag; any frame of this type without
                    // it clears the flag.
                    if ((flags & 16) != 0) {
                        this.lightState = 1;
                    } else {
                        this.lightState = 0;
                    }
                }
                break;
            case -13:
                if (CanBusState.isEnabled()) {
                    int rawTemp = data[offset + 4] & 255;
                    // A raw 122 or a cleared light flag skips the update entirely.
                    if (rawTemp != 122 && this.lightState != 0) {
                        // sign and magnitude, stored as 1000 + value * 10
                        int speed = (data[offset + 4] & 128) != 0 ? 1000 - ((data[offset + 4] & 127) * 10) : 1000 + ((data[offset + 4] & 127) * 10);
                        // Example: 0x85 gives 1000 - 50 = 950 and is reported; 0xC0 gives 1000 -
                        // 640 = 360 and is dropped here.
                        if (speed > 600) {
                            HandlerMain.tempOut(speed);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onPoll() {
        if (CanbusTypeFYTA.UartRecNumRead() < 6) {
            return;
        }
        // frames start with 0xAA, followed by four data bytes and an XOR checksum
        if ((CanbusTypeFYTA.UartRecPosNRead(0) & 255) != 170) {
            // Resynchronizes by discarding one byte per tick, wrapping at the buffer size.
            CanbusTypeFYTA.UartReceivePointerStart = ++CanbusTypeFYTA.UartReceivePointerStart % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
            return;
        }
        byte checksum = 0;
        // XOR of positions 0 through 4 must equal position 5; e.g. 0xAA,1,2,3,4 needs checksum
        // 0xAE.
        for (byte j = 0; j < 5; j++) {
            if (j == 0) {
                checksum = CanbusTypeFYTA.UartRecPosNRead(j);
            } else {
                checksum = (byte) (checksum ^ CanbusTypeFYTA.UartRecPosNRead(j));
            }
        }
        byte checksumByte = 0;
        byte checksumPos = (byte) (0 + 5);
        checksumByte = CanbusTypeFYTA.UartRecPosNRead(checksumPos);
        if (checksum != checksumByte) {
            CanbusTypeFYTA.UartReceivePointerStart = ++CanbusTypeFYTA.UartReceivePointerStart % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
            return;
        }

        byte payloadLen = 0;
        // Copies positions 1 to 4 into UartTempBuffer[1..4], leaving payloadLen at 4; slot 0 is
        // then set to 2 in place of the sync byte, and the read start skips all six consumed
        // bytes.
        while (payloadLen < checksumPos - 1) {
            CanbusTypeFYTA.UartTempBuffer[payloadLen + 1] = CanbusTypeFYTA.UartRecPosNRead(payloadLen + 1);
            payloadLen = (byte) (payloadLen + 1);
        }
        CanbusTypeFYTA.UartTempBuffer[0] = 2;
        CanbusTypeFYTA.UartReceivePointerStart = (checksumPos + 1 + CanbusTypeFYTA.UartReceivePointerStart) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
        byte frameType = CanbusTypeFYTA.UartTempBuffer[1];
        parseFrame(CanbusTypeFYTA.UartTempBuffer, 0, payloadLen + 1);
    }

    @Override
    public void onRelease() {
        if (CanBusState.isEnabled()) {
            HandlerAnalysis.remove100msTick(this.pollTask);
        }
    }
}
