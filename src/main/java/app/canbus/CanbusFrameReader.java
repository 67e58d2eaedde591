/*
 * Polls a UART receive ring buffer for twelve-byte frames, checks each frame's header and
 * checksum, and passes the nine data bytes to parseFrame. parseFrame unpacks bit fields into
 * numbered parameters through CanbusFactory.sendParam. onInit adds pollTask to CanbusKeys only
 * while CanBusState reports enabled, and onRelease removes it under the same check. Each poll
 * advances the shared static read position in CanbusTypeFYTA by at most one frame or one byte.
 */
package app.canbus;
import module.canbus.analysis.CanbusTypeFYTA;

import util.ModuleCallbackList;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import app.canbus2.CanbusKeys;

public class CanbusFrameReader extends BaseModule {
    public Runnable pollTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            CanbusFrameReader.this.onPoll();
        }
    };

    @Override // app.canbus.BaseModule
    public void onInit() {
        if (CanBusState.isEnabled()) {
            CanbusTypeFYTA.init();
            CanbusKeys.addTask(this.pollTask);
        }
        this.settings.packages = null;
        this.settings.usePackages = 0;
        this.settings.enabled = 1;
        this.settings.delay = 0;
        this.settings.options = 0;
    }

    @Override // app.canbus.BaseModule
    public void cmd(int type, int[] params, float[] rawValues, String[] asciiValues) {
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] buffer, int offset, int length) {
        // Only frames whose first data byte is the signed value -25 are decoded; others are
        // dropped silently. Reads reach offset + 6.
        if (buffer[offset + 1] == -25) {
            byte id = buffer[offset + 2];
            byte data = buffer[offset + 4];
            // Bits 4 and 5 choose which of rawR, rawG and rawB are set. For example, data 0x25
            // gives shiftVal 2, so only rawB is 1, and data & 15 sends 5. The mask also removes
            // the sign extension from shifting a byte.
            int shiftVal = (data >> 4) & 3;
            int rawR = 0;
            int rawG = 0;
            int rawB = 0;
            switch (shiftVal) {
                case 0:
                    rawG = 1;
                    break;
                case 1:
                    rawB = 1;
                    rawG = 1;
                    break;
                case 2:
                    rawB = 1;
                    break;
                case 3:
                    rawR = 1;
                    rawB = 1;
                    break;
            }
            CanbusFactory.sendParam(18, rawR);
            CanbusFactory.sendParam(19, rawG);
            CanbusFactory.sendParam(20, rawB);
            CanbusFactory.sendParam(21, data & 15);
            CanbusFactory.sendParam(27, buffer[offset + 5] & 31);
            byte state = buffer[offset + 6];
            CanbusFactory.sendParam(13, (state >> 2) & 1);
            CanbusFactory.sendParam(10, (state >> 1) & 1);
            CanbusFactory.sendParam(65, (state >> 0) & 1);
        }
    }

    @Override // app.canbus.BaseModule
    public void onPoll() {
        // With fewer than twelve buffered bytes nothing is consumed, and a later poll tries again.
        if (CanbusTypeFYTA.UartRecNumRead() >= 12) {
            // Frame: 0x00 0x55, nine data bytes, then a checksum byte
            if (CanbusTypeFYTA.UartRecPosNRead(0) == 0 && CanbusTypeFYTA.UartRecPosNRead(1) == 85) {
                int i = 0;
                int checksum = 0;
                for (; i < 9; i = (byte) (i + 1)) {
                    checksum += CanbusTypeFYTA.UartRecPosNRead(i + 2) & 255;
                }
                i += 2;
                // Adds the carry of the unsigned sum back into its low byte and takes 255 minus
                // that. Data summing to 496 gives 240 + 1 = 241, so the byte at position 11 must
                // be 14.
                if (((byte) (255 - ((byte) ((checksum & 255) + (checksum >> 8))))) == CanbusTypeFYTA.UartRecPosNRead(i)) {
                    int pos = 0;
                    while (pos < 9) {
                        CanbusTypeFYTA.UartTempBuffer[pos + 1] = CanbusTypeFYTA.UartRecPosNRead(pos + 2);
                        pos++;
                    }
                    // UartTempBuffer is shared static scratch space: slot 0 gets 8 and slots 1 to
                    // 9 get the data, so parseFrame sees the first data byte at offset + 1.
                    CanbusTypeFYTA.UartTempBuffer[0] = (byte) (pos - 1);
                    CanbusTypeFYTA.UartReceivePointerStart = (CanbusTypeFYTA.UartReceivePointerStart + (pos + 2 + 1)) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
                    parseFrame(CanbusTypeFYTA.UartTempBuffer, 0, pos + 1);
                } else {
                    // A bad checksum or header drops one byte only, so the next poll retries one
                    // position later and can resynchronise on misaligned data.
                    CanbusTypeFYTA.UartReceivePointerStart = (CanbusTypeFYTA.UartReceivePointerStart + 1) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
                }
            } else {
                CanbusTypeFYTA.UartReceivePointerStart = (CanbusTypeFYTA.UartReceivePointerStart + 1) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
            }
        }
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
        if (CanBusState.isEnabled()) {
            CanbusKeys.removeTask(this.pollTask);
        }
    }

    @Override // app.canbus.BaseModule
    public void register(IModuleCallback request, int index, int mask) {
        // Indexes outside 0 to 97 are ignored.
        if (index >= 0 && index < 98) {
            ModuleCallbackList.update(request, index, CanBusState.slotValues[index]);
        }
    }

    @Override // app.canbus.BaseModule
    public ModuleObject get(int mode, int[] params, float[] floats, String[] strings) {
        return null;
    }
}
