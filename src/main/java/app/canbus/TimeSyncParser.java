/*
 * Pulls framed packets out of a shared UART ring buffer, checks them, turns key frames into key
 * presses and releases, and sends the current time to the MCU. onPoll runs from pollTask, locates
 * a frame starting with 0x2E, validates its checksum, hands the payload to parseFrame,
 * acknowledges it and advances the buffer start. onInit always queues timeTask but only sets up
 * the buffer and poller when analysis is done by the server; onRelease undoes both.
 */
package app.canbus;

import module.canbus.analysis.CanbusTypeFYTA;
import module.canbus.analysis.HandlerAnalysis;

import module.canbus.DataCanbus;
import dev.ToolkitDev;
import android.text.format.Time;
import app.canbus2.CanbusKeys;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

public class TimeSyncParser extends BaseModule {
    public int[][] codeTable;
    /**
     * Key code from the last key frame; starts at 255 before any frame is seen.
     */
    public int rawValue = 255;

    public int selectedIndex = 255;
    /**
     * Byte sent back by sendAck after every frame whose checksum matches.
     */
    public byte ackCode = -1;

    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            TimeSyncParser.this.onPoll();
        }
    };
    public Runnable timeTask = new Runnable() {
        @Override
        public void run() {
            // The MCU packet carries year minus 2000, month plus 1 (Time months count from 0),
            // day, hour, minute and second in local time.
            Time customTime = new Time(Time.getCurrentTimezone());
            customTime.setToNow();
            ToolkitDev.writeMcu(227, 170, 68, 77, 13, 93, 1, (byte) (customTime.year - 2000), (byte) (customTime.month + 1), (byte) customTime.monthDay, (byte) customTime.hour, (byte) customTime.minute, (byte) customTime.second);
        }
    };

    public TimeSyncParser() {
        this.codeTable = new int[][]{{1, 16}, {2, 58}, {3, 65}, {4, 66}, {5, 28}, {6, 27}, {16, 7}, {17, 8}, {18, 3}, {19, 4}, {20, 25}, {21, 2}, {22, 21}, {23, 64}, {24, 38}};
    }

    @Override
    public void onInit() {
        CanbusUtil.addToQueueJ(this.timeTask);
        if (DataCanbus.isAnalysisByServer()) {
            CanbusTypeFYTA.init();
            HandlerAnalysis.add100msTick(this.pollTask);
        }
    }

    @Override
    public void onRelease() {
        if (DataCanbus.isAnalysisByServer()) {
            HandlerAnalysis.remove100msTick(this.pollTask);
        }
        CanbusUtil.removeFromQueueJ(this.timeTask);
    }

    @Override
    public void onPoll() {
        // At least six buffered bytes are needed before a frame is looked at.
        int available = CanbusTypeFYTA.UartRecNumRead();
        if (available >= 6) {
            // frame: 0x2E, length, command, payload, checksum
            if (CanbusTypeFYTA.UartRecPosNRead(0) == 46) {
                byte peek = CanbusTypeFYTA.UartRecPosNRead(2);
                byte peek2 = CanbusTypeFYTA.UartRecPosNRead(1);
                // A negative length byte, or one larger than the temp buffer, cannot start a valid
                // frame, so one byte is skipped to resync.
                if (peek2 < 0 || peek2 > CanbusTypeFYTA.UartTempBuffer.length) {
                    CanbusTypeFYTA.UartReceivePointerStart = (CanbusTypeFYTA.UartReceivePointerStart + 1) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
                    return;
                }
                // A frame spans length + 4 bytes (start, length, command, payload, checksum);
                // until all have arrived, return without consuming anything.
                if (peek2 + 4 <= available) {
                    // The checksum is the low byte of length + command + every payload byte; e.g.
                    // length 2, command 17 and payload 1, 2 must end in checksum 22. Signed byte
                    // sums keep the same low byte.
                    int sum = peek + peek2;
                    CanbusTypeFYTA.UartTempLeng = sum;
                    byte b;
                    for (b = 0; b < peek2; b = (byte) (b + 1)) {
                        CanbusTypeFYTA.UartTempBuffer[b] = CanbusTypeFYTA.UartRecPosNRead(b + 3);
                        sum += CanbusTypeFYTA.UartTempBuffer[b];
                    }
                    if ((((char) (sum & 255)) & 255) == (CanbusTypeFYTA.UartRecPosNRead(b + 3) & 255)) {
                        // Only the payload is passed, so parseFrame's offsets count from the first
                        // payload byte.
                        parseFrame(CanbusTypeFYTA.UartTempBuffer, 0, peek2);
                        sendAck(this.ackCode);
                        // Consumes the whole frame; a checksum mismatch instead skips just the
                        // start byte and searches again.
                        CanbusTypeFYTA.UartReceivePointerStart = (CanbusTypeFYTA.UartReceivePointerStart + peek2 + 4) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
                        return;
                    }
                    CanbusTypeFYTA.UartReceivePointerStart = (CanbusTypeFYTA.UartReceivePointerStart + 1) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
                    return;
                }
                return;
            }
            // The byte at the read position is not a frame start, so it is dropped.
            CanbusTypeFYTA.UartReceivePointerStart = (CanbusTypeFYTA.UartReceivePointerStart + 1) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
        }
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {

    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Needs at least five payload bytes with 17 in the second; the key code is read from the
        // fifth.
        if (length < 5 || data[offset + 1] != 17 || !DataCanbus.isAnalysisByServer()) {
            return;
        }
        this.rawValue = data[offset + 4] & 255;
        int i = 0;
        int[][] iArr;
        while (true) {
            iArr = this.codeTable;
            if (i >= iArr.length || this.rawValue == iArr[i][0]) {
                break;
            }
            i++;
        }
        // remember the pressed key so its release can be sent later
        if (i < iArr.length && this.rawValue != 0) {
            this.selectedIndex = i;
        }
        int code = this.rawValue;
        // Nonzero code presses the matched key; zero releases the remembered row and clears
        // selectedIndex, and an unknown code sends nothing.
        if (code != 0) {
            if (i < iArr.length) {
                CanbusKeys.sendKey(iArr[i][1], 0);
                return;
            }
            return;
        }
        int lastIndex = this.selectedIndex;
        if (lastIndex < iArr.length && lastIndex != 255) {
            CanbusKeys.sendKey(iArr[lastIndex][1], 1);
        }
        this.selectedIndex = 255;
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void register(IModuleCallback request, int updateCode, int update) {

    }

    public void sendAck(Byte b) {
        ToolkitDev.writeMcu(227, b.byteValue());
    }
}
