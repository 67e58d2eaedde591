/*
 * Parses framed bytes from the FYTA receive ring buffer every 100 ms and passes each valid frame
 * to onHandle. onHandle routes type 0x01 frames to a key handler and type 0x02 frames to eight
 * radar zones. A frame is 0xAA, a type byte, a length byte, length-1 payload bytes and a checksum.
 * Bad headers or checksums drop one byte so parsing can resync.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.CanbusTypeFYTA;
import module.canbus.analysis.HandlerAnalysis;
import module.main.HandlerMain;

public class CAR_0335_KeYuan_FYTA_BaoJun560 extends CanbusBase {

    /**
     * Registered as a 100 ms tick by in(); each run parses at most one frame.
     */
    private Runnable mDaraPross = new Runnable() {
        @Override
        public void run() {
            onHandleAnalysis();
        }
    };

    @Override
    public void onHandle(byte[] uartBuffer, int offset, int uartRevLeng) {
        switch (uartBuffer[offset]) {
            case 0x01:
                HandlerCanbus.HandguijNew7((uartBuffer[offset + 0x02]), false, 35);
                break;
            case 0x02: //radar
                if(DataCanbus.isAnalysisByServer()) {
                    // Each rear byte holds two nibbles: rear outer zones use the 2-level map and
                    // rear middle zones the 3-level map.
                    HandlerMain.radarRl(CarGetRadarDistance2Level(uartBuffer[offset + 0x02] >> 4));
                    HandlerMain.radarRml(CarGetRadarDistance3Level(uartBuffer[offset + 0x02] & 0xf));
                    HandlerMain.radarRmr(CarGetRadarDistance3Level(uartBuffer[offset + 0x03] >> 4));
                    HandlerMain.radarRr(CarGetRadarDistance2Level(uartBuffer[offset + 0x03] & 0xf));
                    HandlerMain.radarFl(CarGetRadarDistance2Level(uartBuffer[offset + 0x04] >> 4));
                    // Byte 4's high nibble drives both front-left zones, and its low nibble drives
                    // both front-right zones.
                    HandlerMain.radarFml(CarGetRadarDistance2Level(uartBuffer[offset + 0x04] >> 4));
                    HandlerMain.radarFmr(CarGetRadarDistance2Level(uartBuffer[offset + 0x04] & 0xf));
                    HandlerMain.radarFr(CarGetRadarDistance2Level(uartBuffer[offset + 0x04] & 0xf));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Maps 2 to 8 and 1 to 0; any other value, including 0, gives 10.
     */
    static int CarGetRadarDistance2Level(int sendRadarData) {
        int RadarValue;
        switch (sendRadarData) {
            case 2:
                RadarValue = 8;
                break;
            case 1:
                RadarValue = 0;
                break;
            case 0:
            default:
                RadarValue = 10;
                break;
        }
        return RadarValue;
    }

    /**
     * Maps 1 to 0, 2 to 4 and 3 to 8; any other value gives 10.
     */
    static int CarGetRadarDistance3Level(int sendRadarData) {
        int RadarValue;
        switch (sendRadarData) {
            case 0:
            default:
                RadarValue = 10;    //不显示
                break;
            case 1:
                RadarValue = 0;
                break;
            case 2:
                RadarValue = 4;
                break;
            case 3:
                RadarValue = 8;
                break;
        }
        return RadarValue;
    }

    @Override
    public void onHandleAnalysis() {
        // At least 5 bytes are needed before the header is checked.
        int lengT = CanbusTypeFYTA.UartRecNumRead();
        if (lengT >= 5) {
            if ((CanbusTypeFYTA.UartRecPosNRead(0) & 0xff) == 0xAA) {
                byte lengtype = CanbusTypeFYTA.UartRecPosNRead(1);
                int lengS = CanbusTypeFYTA.UartRecPosNRead(2);
                // A frame takes lengS + 3 bytes. If fewer are buffered, nothing is consumed and
                // the next tick retries.
                if (lengS + 3 <= lengT) {
                    int checksum;
                    int i;
                    CanbusTypeFYTA.UartTempLeng = lengtype + lengS;
                    checksum = CanbusTypeFYTA.UartTempLeng;
                    // Copies the lengS - 1 payload bytes to UartTempBuffer[2] onward while adding
                    // them to the type-plus-length sum.
                    for (i = 0; i < lengS - 1; i++) {
                        CanbusTypeFYTA.UartTempBuffer[2 + i] = CanbusTypeFYTA.UartRecPosNRead(i + 3);
                        checksum += CanbusTypeFYTA.UartTempBuffer[2 + i];
                    }
                    // The checksum is the inverted low byte of type + length + payload, compared
                    // with the byte after the payload.
                    checksum = (~checksum) & 0xff;
                    if (checksum == (CanbusTypeFYTA.UartRecPosNRead(3 + i) & 0xff)) {
                        CanbusTypeFYTA.UartTempBuffer[0] = lengtype;
                        CanbusTypeFYTA.UartTempBuffer[1] = (byte) lengS;
                        // Bytes 0 and 1 are set to type and length, so onHandle sees the type at
                        // offset 0.
                        onHandle(CanbusTypeFYTA.UartTempBuffer, 0, lengS+1);
                        // Consumes the whole frame, wrapping at the buffer size.
                        CanbusTypeFYTA.UartReceivePointerStart = (CanbusTypeFYTA.UartReceivePointerStart + lengS + 3) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
                    }
                    else{
                        // A checksum mismatch drops only the 0xAA byte, so a real frame starting
                        // inside it can still be found.
                        CanbusTypeFYTA.UartReceivePointerStart++;
                        CanbusTypeFYTA.UartReceivePointerStart %= CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
                    }
                }
            } else {
                CanbusTypeFYTA.UartReceivePointerStart++;
                CanbusTypeFYTA.UartReceivePointerStart %= CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
            }
        }
    }

    @Override
    public void in() {
        // The FYTA receive state must be initialised before the parsing tick starts.
        if(DataCanbus.isAnalysisByServer()) {
            CanbusTypeFYTA.init();
            HandlerAnalysis.add100msTick(mDaraPross);
        }
    }

    @Override
    public void out() {

    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {

    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int what, int object) throws RemoteException {

    }
}
