/*
 * Decodes short status frames taken from a UART ring buffer held in CanbusTypeFYTA into
 * CanbusFactory parameters and, for car type 82, a value passed to HandlerMain.tempOut. When the
 * server does the analysis, onInit initialises CanbusTypeFYTA and registers poller with BusSender,
 * and onRelease unregisters it. Each poll scans the buffer for a 0x55 start byte, copies the frame
 * into UartTempBuffer, advances the shared read pointer and hands the copy to parseFrame. Polling
 * is switched off in the settings when sCanbusId_H is 1.
 */
package app.canbus;

import app.canbus2.BusSender;
import com.valdetra.ipc.IModuleCallback;
import module.main.HandlerMain;
import util.ModuleCallbackList;
import module.canbus.DataCanbus;
import com.valdetra.ipc.ModuleObject;
import module.canbus.analysis.CanbusTypeFYTA;

/**
 * Parses frames read from the ring buffer into CanbusFactory parameters.
 */
public class CanbusStatusPage extends BaseModule {
    public Runnable poller = new Runnable() {
        @Override
        public void run() {
            onPoll();
        }
    };

    @Override
    public void onInit() {
        settings.packageNames = null;
        settings.autoStart = 0;
        settings.hasPanel = 1;
        settings.pollEnabled = 1;
        settings.flag = 0;

        if (DataCanbus.isAnalysisByServer()) {
            CanbusTypeFYTA.init();
            BusSender.register(poller);
        }

        if (DataCanbus.sCanbusId_H == 1) {
            settings.pollEnabled = 0;
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Needs 5 bytes from offset. In frames built by onPoll, byte 0 is the length minus one,
        // byte 1 is the 0x55 start byte and bytes 2-5 are the payload.
        if (data == null || offset < 0 || data.length - offset < 5) {
            return;
        }

        // Byte 2: three flag bits and a 5-bit value
        byte b = data[offset + 2];
        CanbusFactory.sendParam(13, (b >> 7) & 1);
        CanbusFactory.sendParam(11, (b >> 6) & 1);
        CanbusFactory.sendParam(12, (b >> 5) & 1);
        CanbusFactory.sendParam(27, (b >> 0) & 31);

        // Byte 3: flag bit, 3-bit selector and 3-bit level
        b = data[offset + 3];
        CanbusFactory.sendParam(52, (b >> 7) & 1);

        int selector = (b >> 3) & 7;
        int firstFlag = 0;
        int secondFlag = 0;
        int thirdFlag;
        // Selector bits 3-5 expand to three flags for params 18, 19 and 20: 0→(0,1,0), 1→(0,1,1),
        // 2→(0,0,1), 3→(1,0,1), 4→(1,0,0), and 5-7 give all zeros.
        switch (selector) {
            case 0:
                secondFlag = 1;
                thirdFlag = 0;
                break;
            case 1:
                secondFlag = 1;
                thirdFlag = 1;
                break;
            case 2:
                thirdFlag = 1;
                break;
            case 3:
                firstFlag = 1;
                thirdFlag = 1;
                break;
            case 4:
                firstFlag = 1;
                thirdFlag = 0;
                break;
            case 5:
            case 6:
            case 7:
            default:
                thirdFlag = 0;
                break;
        }
        CanbusFactory.sendParam(18, firstFlag);
        CanbusFactory.sendParam(19, secondFlag);
        CanbusFactory.sendParam(20, thirdFlag);

        // The low three bits plus one give 1..8, and the clamp folds 8 into 7, so bit values 6 and
        // 7 both publish 7.
        int gear = (b & 7) + 1;
        if (gear < 1)
            gear = 1;
        else if (gear > 7)
            gear = 7;
        CanbusFactory.sendParam(21, gear);

        // Byte 4: single flag bit
        CanbusFactory.sendParam(16, data[offset + 4] & 1);

        // Byte 5, car type 82 only: signed BCD value scaled around 1000
        if (DataCanbus.sCanbusId == 82 && data.length - offset > 5) {
            int temp;
            int v;
            // Bit 7 is the sign, bits 4-6 the BCD tens and bits 0-3 the units: 0x85 gives 5 and v
            // = 950, and 0x25 gives 25 and v = 1250.
            if ((data[offset + 5] & 128) != 0) {
                temp = ((data[offset + 5] & 127) >> 4) * 10 + (data[offset + 5] & 15);
                v = 1000 - temp * 10;
            } else {
                temp = ((data[offset + 5] & 127) >> 4) * 10 + (data[offset + 5] & 15);
                v = temp * 10 + 1000;
            }
            // Only values above 600 are passed on, so a signed reading of 40 or more (1000 - 400 =
            // 600) never reaches HandlerMain.
            if (v > 600)
                HandlerMain.tempOut(v);
        }
    }

    @Override
    public void onPoll() {
        // Waits until at least 6 bytes are buffered, with the count read as unsigned, before it
        // tries to read a frame.
        if ((CanbusTypeFYTA.UartRecNumRead() & 255) >= 6) {
            if ((CanbusTypeFYTA.UartRecPosNRead(0) & 255) == 85) {
                // 0x55 frame: [0x55][b1][b2][b3][b4]
                int len = 0;
                // Positions 1-4 are read once and their values discarded. The next loop copies
                // positions 0-4, so UartTempBuffer holds 0x55 and four bytes at indexes 1-5, with
                // 4 at index 0.
                for (byte i = 1; i < 5; i = (byte) (i + 1)) {
                    CanbusTypeFYTA.UartRecPosNRead(i);
                }
                for (byte i = 0; i < 5; i++) {
                    CanbusTypeFYTA.UartTempBuffer[i + 1] = CanbusTypeFYTA.UartRecPosNRead(i);
                    len++;
                }
                CanbusTypeFYTA.UartTempBuffer[0] = (byte) (len - 1);
                // Advances the read pointer past the 5 copied bytes, wrapping at
                // UART_RECEIVE_BUFFER_MAX and masking to 0..255, before a 6-byte frame is parsed.
                CanbusTypeFYTA.UartReceivePointerStart = (CanbusTypeFYTA.UartReceivePointerStart + len) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX & 0xff;
                parseFrame(CanbusTypeFYTA.UartTempBuffer, 0, len + 1);
            } else if (CanbusTypeFYTA.UartRecPosNRead(0) == 0 && CanbusTypeFYTA.UartRecPosNRead(1) == 85) {
                // leading 0x00 before 0x55: [0x00][0x55][b1][b2][b3][b4]
                int len = 0;
                // Copies positions 1-5, so the 0x55 lands at index 1 as in the other branch, and
                // the pointer again moves by 5.
                for (int i = 0; i < 5; i++) {
                    CanbusTypeFYTA.UartTempBuffer[++len] = CanbusTypeFYTA.UartRecPosNRead(i + 1);
                }
                CanbusTypeFYTA.UartReceivePointerStart = (CanbusTypeFYTA.UartReceivePointerStart + len) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX & 0xff;
                CanbusTypeFYTA.UartTempBuffer[0] = (byte) (len - 1);
                parseFrame(CanbusTypeFYTA.UartTempBuffer, 0, len + 1);
            } else {
                // With no frame start at the front, one byte is dropped and the next poll tries
                // again.
                CanbusTypeFYTA.UartReceivePointerStart = ++CanbusTypeFYTA.UartReceivePointerStart % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
            }
        }
    }

    @Override
    public void onRelease() {
        if (DataCanbus.isAnalysisByServer()) {
            BusSender.unregister(poller);
        }
    }

    @Override
    public void cmd(int paramId, int[] intArgs, float[] values, String[] strs) {
    }

    @Override
    public ModuleObject get(int paramId, int[] intArgs, float[] values, String[] strs) {
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Replays DataCanbus.DATA to the new callback for codes 0..97 only.
        if (updateCode >= 0 && updateCode < 98) {
            ModuleCallbackList.update(callback, updateCode, DataCanbus.DATA[updateCode]);
        }
    }
}
