/*
 * Reads framed key messages from a shared UART receive ring buffer and turns them into key press
 * and release events. When server-side analysis is on, init registers pollTask on the analysis
 * tick. Each poll checks at most one frame at the read pointer, copies it into the temp buffer,
 * passes it to onData and, when the frame's value byte equals ackType, answers with sendAck.
 * onData maps the key code through keyMap and reports the event through HandlerAnalysis.keyEvent,
 * keeping the held key in pressedIndex.
 */
package canbus;

import dev.ToolkitDev;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.CanbusTypeFYTA;
import module.canbus.DataCanbus;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

public class FramedKeyProtocol extends CanBusProtocol {
    /**
     * 255 means no key is held; a release sends a key event only while this holds a keyMap index.
     */
    public int pressedIndex = 255;
    public int state = 0;
    public int keyCode = 255;
    // CAN key code -> local key code
    public int[][] keyMap = {{10, -1}, {11, 2}, {12, 7}, {13, 8}, {14, 34}, {15, 35}, {16, 32}, {17, 33}, {18, 29}, {19, 6},
            {22, 11}, {80, 1}, {81, 1}, {82, 21}, {83, 74}, {84, 75}, {85, 2}, {89, 18}, {90, 18}, {91, 26}, {92, 21},
            {93, 38}, {94, 58}, {95, -1}, {96, -1}, {97, -1}, {98, -1}};
    /**
     * The payload sent in each acknowledgement; ackType below is the value byte that triggers one,
     * and this class never changes either field.
     */
    public int ackValue = 0;
    public int enabled = 1;
    public int ackType = 1;
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            FramedKeyProtocol.this.poll();
        }
    };

    @Override
    public void init() {
        config.keyMode = 1;
        if (DataCanbus.isAnalysisByServer()) {
            CanbusTypeFYTA.init();
            HandlerAnalysis.add100msTick(pollTask);
        }
    }

    @Override
    public void onData(byte[] data, int start, int length) {
        // data is CanbusTypeFYTA.UartTempBuffer, which starts at the length byte, so index 2 is the value byte. A
        // value of 20 marks a key frame, with the code at index 4.
        if (data[start + 2] == 20 && DataCanbus.isAnalysisByServer()) {
            keyCode = data[start + 4] & 0xff;
            int index;
            for (index = 0; index < keyMap.length; index++) {
                if (keyCode == keyMap[index][0]) {
                    if (keyCode != 0) {
                        pressedIndex = index;
                    }
                    break;
                }
            }
            // Key code 0 marks a release; any other code is a press, and an unmapped code sends
            // nothing but still returns.
            if (keyCode != 0) {
                // key pressed
                if (index < keyMap.length) {
                    HandlerAnalysis.keyEvent(keyMap[index][1], 0);
                }
                return;
            }
            // key released
            if (pressedIndex < keyMap.length && pressedIndex != 255) {
                HandlerAnalysis.keyEvent(keyMap[pressedIndex][1], 1);
            }
            pressedIndex = 255;
        }
    }

    // Parses one frame (header 255, 85) from the receive buffer
    @Override
    public void poll() {
        int available = CanbusTypeFYTA.UartRecNumRead();
        // Six bytes are the least needed to read header, length, type and value; with fewer, the
        // pointer stays put and a later tick tries again.
        if (available >= 6) {
            // A frame must start with 255, 85 and carry type 16 at offset 3; otherwise the read
            // pointer moves one byte to resync.
            if ((CanbusTypeFYTA.UartRecPosNRead(0) & 0xff) == 255 && CanbusTypeFYTA.UartRecPosNRead(1) == 85 && CanbusTypeFYTA.UartRecPosNRead(3) == 16) {
                byte length = CanbusTypeFYTA.UartRecPosNRead(2);
                byte type = CanbusTypeFYTA.UartRecPosNRead(3);
                byte value = CanbusTypeFYTA.UartRecPosNRead(4);
                // A frame spans length + 3 bytes; e.g. length 6 puts the header at 0–1, length at
                // 2, type at 3, value at 4, data at 5–7 and the checksum at 8, 9 bytes in all. If
                // it has not all arrived, nothing is consumed.
                int total = length + 3;
                if (total <= available) {
                    int sum = type + value;
                    CanbusTypeFYTA.UartTempLeng = sum;
                    byte pos;
                    // Copies offsets 2 to length+1, so the temp buffer starts at the length byte,
                    // and adds data bytes 5 to length+1 to the checksum.
                    for (pos = 0; pos < length; pos++) {
                        CanbusTypeFYTA.UartTempBuffer[pos] = CanbusTypeFYTA.UartRecPosNRead(pos + 2);
                        if (pos < length - 3) {
                            sum += CanbusTypeFYTA.UartRecPosNRead(pos + 5);
                        }
                    }
                    pos += 2;
                    // After the loop pos equals length, so pos + 2 is the checksum byte; only the
                    // low 8 bits of the sum are compared.
                    if ((char) (0xff & sum) == (CanbusTypeFYTA.UartRecPosNRead(pos) & 0xff)) {
                        onData(CanbusTypeFYTA.UartTempBuffer, 0, total);
                        if (value == ackType) {
                            sendAck(ackValue);
                        }
                        // A valid frame moves the pointer past all length + 3 bytes, wrapping at
                        // the buffer size; a bad checksum moves it only one byte.
                        CanbusTypeFYTA.UartReceivePointerStart = (char) ((CanbusTypeFYTA.UartReceivePointerStart + length + 3) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX);
                    } else {
                        CanbusTypeFYTA.UartReceivePointerStart = ++CanbusTypeFYTA.UartReceivePointerStart % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
                    }
                }
            } else {
                CanbusTypeFYTA.UartReceivePointerStart = ++CanbusTypeFYTA.UartReceivePointerStart % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
            }
        }
    }

    public void sendAck(int value) {
        int[] frame = new int[10];
        frame[0] = 227;
        frame[1] = 255;
        frame[2] = 85;
        frame[3] = 6;
        frame[4] = 32;
        frame[5] = 0;
        frame[6] = value;
        frame[7] = 0;
        frame[8] = 0;
        char sum = '\0';
        // The checksum covers frame[4] to frame[8], so it equals 32 + value, e.g. 32 for value 0.
        for (char pos = 4; pos < 9; pos++) {
            sum += frame[pos];
        }
        frame[9] = sum;
        ToolkitDev.writeMcu(frame);
    }

    @Override
    public ModuleObject query(int id, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void command(int id, int[] ints, float[] floats, String[] strings) {}

    @Override
    public void release() {}

    @Override
    public void onRequest(IModuleCallback callback, int id, int arg) {}
}
