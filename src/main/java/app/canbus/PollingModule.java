/*
 * Reads a serial climate stream. A 100 ms tick registered in onInit runs onPoll, which looks in
 * CanbusTypeFYTA's receive ring for one six-byte frame and checks it. A valid frame has its four
 * data bytes repacked into UartTempBuffer as type 16 and is handed to parseFrame. parseFrame turns
 * those bytes into CanbusFactory parameters and an outside temperature. The tick and
 * CanbusTypeFYTA setup happen only while CanBusState.isEnabled() is true.
 */
package app.canbus;

import module.canbus.analysis.CanbusTypeFYTA;
import module.canbus.analysis.HandlerAnalysis;

import app.canbus2.CanbusKeys;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.main.HandlerMain;
import util.ModuleCallbackList;

public class PollingModule extends BaseModule {


    @Override
    public void onInit() {
        if (CanBusState.isEnabled()) {
            CanbusTypeFYTA.init();
            HandlerAnalysis.add100msTick(this.pollTask);
        }
        // These settings are written whether or not the stream is enabled; no package names are
        // declared.
        this.settings.packageNames = null;
        this.settings.startMode = 0;
        this.settings.endMode = 1;
        this.settings.pollMode = 1;
        this.settings.timeout = 0;
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        // Only type 16, the type onPoll writes into byte 1, is decoded. Payload bytes sit at
        // offset + 2 to offset + 5.
        if (frame[offset + 1] == 16) {
            CanbusFactory.sendParam(16, (frame[offset + 2] >> 1) & 1);
            CanbusFactory.sendParam(10, (frame[offset + 2] >> 0) & 1);
            CanbusFactory.sendParam(13, (frame[offset + 3] >> 7) & 1);
            CanbusFactory.sendParam(65, (frame[offset + 3] >> 6) & 1);
            // The low six bits of byte 3 go to parameter 27, a range of 0 to 63.
            CanbusFactory.sendParam(27, frame[offset + 3] & 0x3f & 0xff);
            CanbusFactory.sendParam(11, (frame[offset + 4] >> 7) & 1);
            CanbusFactory.sendParam(12, (frame[offset + 5] >> 7) & 1);
            int[] params = new int[3];
            // Bits 5 to 3 of byte 5 select the pattern; values 0, 5, 6 and 7 leave all three
            // entries at zero. Index 2 goes to 18, index 1 to 19 and index 0 to 20, so case 2
            // sends 1 to 18 and 20.
            switch ((frame[offset + 5] >> 3) & 7 & 0xff) {
                case 1:
                    params[0] = 1;
                    params[1] = 1;
                    params[2] = 0;
                    break;
                case 2:
                    params[0] = 1;
                    params[1] = 0;
                    params[2] = 1;
                    break;
                case 3:
                    params[0] = 1;
                    params[1] = 0;
                    params[2] = 0;
                    break;
                case 4:
                    params[0] = 0;
                    params[1] = 1;
                    params[2] = 0;
                    break;
            }
            CanbusFactory.sendParam(18, params[2]);
            CanbusFactory.sendParam(19, params[1]);
            CanbusFactory.sendParam(20, params[0]);
            // The low three bits of byte 5; 0 is raised to 1, so parameter 21 always receives 1 to
            // 7.
            int level = (frame[offset + 5] & 7) & 0xff;
            if (level < 1) {
                level = 1;
            } else if (level > 7) {
                level = 7;
            }
            CanbusFactory.sendParam(21, level);
            if (CanBusState.isEnabled()) {
                // Both branches compute 1000 + (temp - 40) * 10 on the low seven bits of byte 4.
                // Example: 65 gives 1250, 20 gives 800, and 0 gives 600, which the > 600 test
                // drops.
                int temp = frame[offset + 4] & 0x7f & 0xff;
                int outTemp = 0;
                if (temp >= 40) {
                    outTemp = ((temp - 40) * 10) + 1000;
                } else {
                    int outTemp2 = 40 - temp;
                    outTemp = 1000 - (outTemp2 * 10);
                }
                if (outTemp > 600) {
                    HandlerMain.tempOut(outTemp);
                }
            }
        }
    }

    @Override
    public void onPoll() {
        // Each call consumes at most one frame or one byte. It waits for six bytes, then checks
        // for the 0x55 header (85) at position 0.
        if ((CanbusTypeFYTA.UartRecNumRead() & 255) >= 6) {
            if ((CanbusTypeFYTA.UartRecPosNRead(0) & 255) == 85) {
                // frame: 0x55 header, four data bytes, then a checksum byte
                int cs = 0;
                int i = 1;
                // Sums positions 1 to 4; after the loop, i is 5, the checksum position. Example:
                // data bytes 1, 2, 3 and 4 sum to 10, whose complemented low byte 0xF5 reversed is
                // 0xAF, the value expected at position 5.
                while (i < 5) {
                    cs += CanbusTypeFYTA.UartRecPosNRead(i) & 255;
                    i = (byte) (i + 1);
                }
                // checksum is the bit-reversed complement of the data sum
                char inverted = (char) ~cs;
                // The three steps swap adjacent bits, then bit pairs, then nibbles, which together
                // reverse the low eight bits. The upper bits of the char are masked off in the
                // comparison.
                char pairSwapped = (char) (((inverted & 0x55) << 1) | ((inverted & 0xaa) >> 1));
                char quadSwapped = (char) (((pairSwapped & 0x33) << 2) | ((pairSwapped & 0xcc) >> 2));
                char cmp = (char) (((quadSwapped & 0x0f) << 4) | ((quadSwapped & 0xf0) >> 4));
                if ((cmp & 0xff) == (CanbusTypeFYTA.UartRecPosNRead(i) & 255)) {
                    int n = 0;
                    while (n < 4) {
                        // Copies the data bytes into buffer positions 2 to 5. n ends at 4, which
                        // is stored as the length in position 0.
                        CanbusTypeFYTA.UartTempBuffer[n + 2] = CanbusTypeFYTA.UartRecPosNRead(n + 1);
                        n = (byte) (n + 1);
                    }
                    CanbusTypeFYTA.UartTempBuffer[0] = (byte) n;
                    byte[] out = CanbusTypeFYTA.UartTempBuffer;
                    out[1] = 16;
                    // Moves the read start past the whole frame, 4 + 2 = 6 bytes, wrapping at
                    // UART_RECEIVE_BUFFER_MAX, before parsing; parseFrame gets length 6. Because
                    // the pointer moves first, an exception in parseFrame does not leave this
                    // frame to be read again.
                    CanbusTypeFYTA.UartReceivePointerStart = (CanbusTypeFYTA.UartReceivePointerStart + (out[0] + 2)) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
                    parseFrame(CanbusTypeFYTA.UartTempBuffer, 0, out[0] + 2);
                    return;
                }
                // A checksum mismatch here, or a wrong header below, drops only one byte, so the
                // next call tries the frame starting one position later.
                CanbusTypeFYTA.UartReceivePointerStart = (CanbusTypeFYTA.UartReceivePointerStart + 1) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
                return;
            }
            CanbusTypeFYTA.UartReceivePointerStart = (CanbusTypeFYTA.UartReceivePointerStart + 1) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
        }
    }

    @Override
    public void onRelease() {
        // Guarded like the add in onInit, so the tick is removed only when isEnabled still answers
        // true.
        if (CanBusState.isEnabled()) {
            HandlerAnalysis.remove100msTick(this.pollTask);
        }
    }

    @Override
    public ModuleObject get(int id, int[] params, float[] floatParams, String[] strParams) {
        // get and cmd replace BaseModule's forwarding, so queryState and sendValues are not
        // reached through them: get always returns null and cmd ignores its input.
        return null;
    }

    @Override
    public void cmd(int id, int[] params, float[] floatParams, String[] strParams) {
    }

    @Override
    public void register(IModuleCallback callback, int mask, int id) {
        // Masks 0 to 97 send the current slotValues entry to the callback; others are ignored.
        // This override replaces BaseModule.register, so registerCallbackWithMask is not called.
        if (mask >= 0 && mask < 98) {
            ModuleCallbackList.update(callback, mask, CanBusState.slotValues[mask]);
        }
    }
    /**
     * Wraps onPoll for HandlerAnalysis's tick list; onRelease must remove this same instance.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            PollingModule.this.onPoll();
        }
    };


}
