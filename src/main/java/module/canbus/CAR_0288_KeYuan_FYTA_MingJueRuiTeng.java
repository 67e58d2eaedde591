/*
 * Pulls framed messages out of the CanbusTypeFYTA receive ring buffer and turns them into key,
 * radar and outside-temperature events. in() registers a runnable with
 * HandlerAnalysis.add100msTick, and each run calls onHandleAnalysis. That method validates at most
 * one frame (0xAA header, type, length, payload, checksum) and hands it to onHandle. onHandle
 * switches on the frame type and forwards decoded values to HandlerMain, HandlerAnalysis and
 * HandlerCanbus. Key state persists across frames: a press records its table row so that a later
 * zero code can release it.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.CanbusTypeFYTA;
import module.canbus.analysis.HandlerAnalysis;
import module.main.HandlerMain;

public class CAR_0288_KeYuan_FYTA_MingJueRuiTeng  extends CanbusBase {

    int  Vol_dis_cnt = 0;
    int  CanKey;
    int  CanKey2;
    /**
     * Holds the table row index of the last pressed key, not the key code; 0xff means no key is
     * held and blocks a release from being sent.
     */
    int   TemCanKey = 0xff;
    int  TemCanKey2 = 0xff;
    /**
     * Maps each key code from a type 0x01 frame (first column) to the value passed to
     * HandlerAnalysis.keyEvent (second column). Codes run 1 to 29 in order, so the row index is
     * the code minus one, and several codes share a target.
     */
    int KeyCanKeyTable[][] = {{1, 25},
            {2, 5},
            {3, 54},
            {4, 1},
            {5, 6},
            {6, 38},
            {7, 3},
            {8, 4},
            {9, 55},
            {10, 3},
            {11, 4},
            {12, 28},
            {13, 27},
            {14, 12},
            {15, 11},
            {16, 21},
            {17, 65},
            {18, 41},
            {19, 28},
            {20, 27},
            {21,44},
            {22, 66},
            {23, 38},
            {24, 1},
            {25, 5},
            {26, 2},
            {27, 18},
            {28, 26},
            {29, 39},
    };

    @Override
    public void onHandle(byte[] buffer, int start, int size) {
        int i;
        byte TVol_update;
        switch (buffer[start]) {
            case 0x01:
            {
                if (DataCanbus.isAnalysisByServer()) {
                    // Volume up / seek forward keys: the low bits carry the repeat count
                    if ((((buffer[start + 2] & 0xff) >= 0x81 && (buffer[start + 2] & 0xff) <= 0x85)
                            || ((buffer[start + 2] & 0xff) >= 0xb1 && (buffer[start + 2] & 0xff) <= 0xb5)))
                    {
                        byte Ttmpval;
                        // 0x81-0x85 have no bit of 0x30 set, so the base is 0x80 and volume-up
                        // repeats; 0xb1-0xb5 have both bits set, giving base 0xb0. Example: 0x83 %
                        // 0x80 = 3 volume-up calls, and 0xb2 % 0xb0 = 2 canbusKeyFF calls.
                        if (((buffer[start + 2] & 0xff)& 0x30) != 0) {
                            Ttmpval = (byte) 0xb0;
                        } else {
                            Ttmpval = -128;
                        }
                        TVol_update = (byte) ((buffer[start + 2] & 0xff) % (Ttmpval & 0xff));
                        if (Ttmpval == (byte) 0xb0)
                        {
                            for (i = 0; i < TVol_update; i++) {
                                HandlerAnalysis.canbusKeyFF(0);
                            }
                        } else {
                            for (i = 0; i < TVol_update; i++)
                                HandlerMain.mcuKeyVolUp();
                        }
                    } else if ((((buffer[start + 2] & 0xff) >= 0x91 && (buffer[start + 2] & 0xff) <= 0x95)
                            || ((buffer[start + 2] & 0xff) >= 0xa1 && (buffer[start + 2] & 0xff) <= 0xa5)))
                    {
                        // Volume down / seek backward keys: the low bits carry the repeat count
                        byte Ttmpval;
                        // 0x91-0x95 have bit 0x10 set, giving base 0x90 and volume-down; 0xa1-0xa5
                        // lack it, giving base 0xa0 and canbusKeyFB, e.g. 0xa4 % 0xa0 = 4 calls.
                        if (((buffer[start + 2] & 0xff)&0x10) !=0 ) {
                            Ttmpval = (byte) 0x90;
                        } else {
                            Ttmpval = (byte) 0xa0;
                        }
                        TVol_update = (byte) ((buffer[start + 2] & 0xff) % (Ttmpval & 0xff));
                        if (Ttmpval == (byte) 0xa0)
                        {
                            for (i = 0; i < TVol_update; i++) {
                                HandlerAnalysis.canbusKeyFB(0);
                            }
                        } else {
                            for (i = 0; i < TVol_update; i++)
                                HandlerMain.mcuKeyVolDown();
                        }
                    }

                    // The lookup also runs for the repeat codes above; these match no row, so
                    // nothing is sent and TemCanKey keeps its previous row.
                    CanKey = buffer[start + 2] & 0xFF;
                    for (i = 0; i < KeyCanKeyTable.length; i++) {
                        if (CanKey == KeyCanKeyTable[i][0]) {
                            TemCanKey = i;
                            break;
                        }
                    }
                    // Every frame with a non-zero code sends a press again. Example: code 4
                    // matches row 3, giving keyEvent(1, 0); a following 0 gives keyEvent(1, 1) and
                    // resets TemCanKey.
                    if (CanKey != 0) {
                        if (i < KeyCanKeyTable.length) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                        }
                    } else if (CanKey == 0x00) {
                        // Key released: send release for the last pressed key
                        if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                        }
                        TemCanKey = 0xff;
                    }
                }
            }
            break;
            case 0x02:
                // Runs whether or not the server-analysis flag is set, passing the first payload
                // byte with fixed arguments false and 35.
                HandlerCanbus.HandguijNew7(buffer[start + 2], false, 35);
                break;
            case 0x04:
            {
                if (DataCanbus.isAnalysisByServer()) {
                    // Payload bytes 2 to 5 go to the left, middle-left, middle-right and right
                    // rear setters in that order.
                    HandlerMain.radarRl(CarGetRadarDistance(buffer[start + 2] & 0xFF));
                    HandlerMain.radarRml(CarGetRadarDistance(buffer[start + 3] & 0xFF));
                    HandlerMain.radarRmr(CarGetRadarDistance(buffer[start + 4] & 0xFF));
                    HandlerMain.radarRr(CarGetRadarDistance(buffer[start + 5] & 0xFF));
                }
            }
            break;
            case 0x05:
            {
                TVol_update = buffer[start + 2];
                // Runs regardless of the server-analysis flag; a low nibble of 0 sends -1.
                HandlerCanbus.update(1013, new int[]{(TVol_update & 0x0f) - 1});
                if (DataCanbus.isAnalysisByServer()) {
                    int temperature;
                    // Bit 7 picks the sign and bits 0-6 the magnitude, scaled by 10 around 1000:
                    // 0x85 gives 950, and 0x19 gives 1250.
                    if ((TVol_update & 0x80) != 0) {
                        temperature = 1000 - (TVol_update & 0x7f) * 10;
                    } else {
                        temperature = (TVol_update & 0x7f) * 10 + 1000;
                    }
                    // Drops results of 600 or less, so a negative magnitude of 40 or more is never
                    // reported.
                    if (temperature > 600)
                        HandlerMain.tempOut(temperature);
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Maps a raw byte 0..7 to the value given to the HandlerMain radar setters; 0 and anything
     * above 7 both give 10, and 3 gives 3 while 4 gives 5.
     */
    static byte CarGetRadarDistance(int data) {
        byte RadarValue;
        switch (data) {
            case 0:
                RadarValue = 10;
                break;
            case 1:
                RadarValue = 0;
                break;
            case 2:
                RadarValue = 1;
                break;
            case 3:
                RadarValue = 3;
                break;
            case 4:
                RadarValue = 5;
                break;
            case 5:
                RadarValue = 6;
                break;
            case 6:
                RadarValue = 7;
                break;
            case 7:
                RadarValue = 9;
                break;
            default:
                RadarValue = 10;
                break;
        }
        return RadarValue;
    }

    @Override
    public void onHandleAnalysis() {
        int lengT;
        int lengS;
        byte lengtype;
        lengT = CanbusTypeFYTA.UartRecNumRead();
        // With fewer than five buffered bytes nothing is consumed and the next run retries.
        if (lengT < 5)
            return;
        // Frame: 0xAA header, type, length, payload, checksum
        if ((CanbusTypeFYTA.UartRecPosNRead(0) & 0xff) != 0xaa) {
            CanbusTypeFYTA.UartReceivePointerStart++;
            CanbusTypeFYTA.UartReceivePointerStart %= CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
            return;
        } else {
            lengtype = CanbusTypeFYTA.UartRecPosNRead(1);
            lengS = CanbusTypeFYTA.UartRecPosNRead(2);
            // The length byte is a signed byte widened to int, so 0x80 and above fall below 1 and
            // are rejected like lengths too big for UartTempBuffer.
            if (lengS < 1 || lengS + 1 > CanbusTypeFYTA.UartTempBuffer.length) {
                CanbusTypeFYTA.UartReceivePointerStart++;
                CanbusTypeFYTA.UartReceivePointerStart %= CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
                return;
            }
            // An incomplete frame (lengS + 3 bytes) is left in place for a later run.
            if ((lengS + 3) <= lengT) {
                int checksum;
                byte i;
                // The seed is length plus type, and each payload byte is added to it. Example: AA
                // 01 02 10 EC gives 3 + 0x10 = 0x13, and ~0x13 & 0xff = 0xEC, so the frame passes.
                CanbusTypeFYTA.UartTempLeng = lengS + lengtype;
                checksum = CanbusTypeFYTA.UartTempLeng;
                for (i = 0; i < (lengS - 1); i++) {
                    CanbusTypeFYTA.UartTempBuffer[i + 2] = CanbusTypeFYTA.UartRecPosNRead(i + 3);
                    checksum += (int) CanbusTypeFYTA.UartTempBuffer[i + 2];
                }
                if (((char) (~checksum & 0xff) == (CanbusTypeFYTA.UartRecPosNRead(i + 3) & 0xff)))
                {
                    // Type and length go into slots 0 and 1 so onHandle finds them at start and
                    // start+1.
                    CanbusTypeFYTA.UartTempBuffer[0] = lengtype;
                    CanbusTypeFYTA.UartTempBuffer[1] = (byte) lengS;
                    onHandle(CanbusTypeFYTA.UartTempBuffer, 0, lengS + 1);
                    // Consumes exactly one frame; a checksum failure drops only the header byte.
                    CanbusTypeFYTA.UartReceivePointerStart += (lengS + 3);
                    CanbusTypeFYTA.UartReceivePointerStart %= CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
                } else {
                    CanbusTypeFYTA.UartReceivePointerStart++;
                    CanbusTypeFYTA.UartReceivePointerStart %= CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
                }
            }
        }
    }

    /**
     * Each run parses at most one frame or drops one byte, so a backlog drains over several runs.
     */
    private Runnable mDaraPross = new Runnable() {

        @Override
        public void run() {
            onHandleAnalysis();
        }
    };

    @Override
    public void in() {
        // Without the server-analysis flag neither the buffer setup nor the periodic parsing
        // happens.
        if(DataCanbus.isAnalysisByServer()){
            CanbusTypeFYTA.init();
            HandlerAnalysis.add100msTick(this.mDaraPross);
        }
    }

    @Override
    public void out() {

    }

    @Override
    public void cmd(int what, int[] ints, float[] values, String[] strings)
            throws RemoteException {

    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] values,
            String[] strings) throws RemoteException {
        // Returns null for every request.
        return null;
    }

    @Override
    public void register(IModuleCallback callBack, int module, int delayMillis)
            throws RemoteException {

    }
}
