/*
 * Decodes frames read from the CanbusTypeFYTA UART receive ring into key events, parking-radar
 * distances, climate status and outside temperature. When DataCanbus.isAnalysisByServer() holds,
 * in() registers a 100 ms tick that calls onHandleAnalysis. Each call takes at most one complete,
 * checksum-valid frame from the shared ring, rebuilds it as [length, type, payload] through
 * onHandletemp, and passes it to onHandle. onHandle dispatches on the type byte and publishes
 * results through HandlerCanbus.update codes, HandlerAnalysis.keyEvent and HandlerMain setters.
 * CanKey and TemCanKey persist across frames, so a release can be sent for the last key pressed.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.CanbusTypeFYTA;
import module.canbus.analysis.HandlerAnalysis;
import module.main.HandlerMain;

import util.ModuleCallbackList;
import util.Print;

public class CAR_0148_FYTA_BenTengX80 extends CanbusBase {
    /**
     * Same bound as the update-code check in register(), which accepts codes 0 to 97.
     */
    public static final int U_CNT_MAX = 98;
    /**
     * Pairs of a raw key code, read from payload byte 2 (index offset+4 of the rebuilt frame), and
     * the key value passed to HandlerAnalysis.keyEvent; onHandle searches column 0 linearly.
     */
    int[][] KeyCanKeyTable;
    int CanKey;
    private Runnable mDaraPross;
    /**
     * Row index in KeyCanKeyTable of the last nonzero key matched, or 255 when no key is held;
     * used to send the release when the key byte returns to 0.
     */
    int TemCanKey = 255;

    public CAR_0148_FYTA_BenTengX80() {
        CanKey = 255;
        KeyCanKeyTable = new int[][]{{1, 7}, {2, 8}, {3, 12}, {5, 18}, {6, 26}, {8, 3}, {9, 4}, {10, 2}, {13, 32}, {14, 33}, {15, 29}};
        // Handed to the 100 ms tick, so each tick parses at most one frame from the ring.
        mDaraPross = new Runnable() {
            @Override
            public void run() {
                CAR_0148_FYTA_BenTengX80.this.onHandleAnalysis();
            }
        };
    }

    @Override
    public void onHandle(byte[] datasrc, int offset, int len) {
        // datasrc comes from onHandletemp, so offset+1 is the frame type and offset+2 onward is
        // payload; index n here is payload byte n-2.
        switch (datasrc[offset + 1]) {
            case 114:
                if (DataCanbus.isAnalysisByServer()) {
                    HandlerCanbus.HandguijNew4(datasrc[offset + 7], datasrc[offset + 6], false, 7800);
                    // Key byte 0 means no key. Example: byte 5 matches row 3, stores TemCanKey=3
                    // and sends keyEvent(18, 0), and every later frame carrying 5 repeats that;
                    // when 0 arrives, keyEvent(18, 1) is sent once and TemCanKey resets to 255. A
                    // nonzero code not in the table sends nothing and leaves TemCanKey unchanged.
                    this.CanKey = datasrc[offset + 4] & 255;
                    int i = 0;
                    while (i < this.KeyCanKeyTable.length) {
                        if (this.CanKey == this.KeyCanKeyTable[i][0]) {
                            if (this.CanKey != 0) {
                                this.TemCanKey = i;
                            }
                            break;
                        }
                        i++;
                    }
                    if (this.CanKey != 0) {
                        // i equals the table length when the search found no match.
                        if (i < this.KeyCanKeyTable.length) {
                            HandlerAnalysis.keyEvent(this.KeyCanKeyTable[i][1], 0);
                        }
                    } else {
                        if (this.TemCanKey < this.KeyCanKeyTable.length && this.TemCanKey != 255) {
                            HandlerAnalysis.keyEvent(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                        }
                        this.TemCanKey = 255;
                    }
                    // Payload bytes 6 to 13 feed the eight radar setters in that order, each
                    // scaled by CarGetRadarDistance.
                    HandlerMain.radarRl(CarGetRadarDistance(datasrc[offset + 8] & 255));
                    HandlerMain.radarRml(CarGetRadarDistance(datasrc[offset + 9] & 255));
                    HandlerMain.radarRmr(CarGetRadarDistance(datasrc[offset + 10] & 255));
                    HandlerMain.radarRr(CarGetRadarDistance(datasrc[offset + 11] & 255));
                    HandlerMain.radarFl(CarGetRadarDistance(datasrc[offset + 12] & 255));
                    HandlerMain.radarFml(CarGetRadarDistance(datasrc[offset + 13] & 255));
                    HandlerMain.radarFmr(CarGetRadarDistance(datasrc[offset + 14] & 255));
                    HandlerMain.radarFr(CarGetRadarDistance(datasrc[offset + 15] & 255));
                    return;
                }
                return;
            case 115:
                Print.screenHex(datasrc, offset, len);
                byte airFlags = datasrc[offset + 2];
                // Each code receives 0 or 1: code 12 is set when either bit 4 or bit 5 of payload
                // byte 0 is set, codes 13 and 14 take bits 3 and 2, and payload byte 1 gives code
                // 11 from bits 6–7 and codes 16 and 65 from bits 5 and 4. Payload byte 0 arrives
                // here already negated by onHandleAnalysis.
                HandlerCanbus.update(12, new int[]{(airFlags & 48) == 0 ? 0 : 1});
                HandlerCanbus.update(13, new int[]{(airFlags >> 3) & 1});
                HandlerCanbus.update(14, new int[]{(airFlags >> 2) & 1});
                byte airFlags2 = datasrc[offset + 3];
                HandlerCanbus.update(11, new int[]{(airFlags2 & 192) == 0 ? 0 : 1});
                HandlerCanbus.update(16, new int[]{(airFlags2 >> 5) & 1});
                HandlerCanbus.update(65, new int[]{(airFlags2 >> 4) & 1});
                byte temDriver = datasrc[offset + 4];
                byte temPsg = datasrc[offset + 5];
                // When the persisted property is true, the two bytes are swapped before decoding,
                // so code 27 takes payload byte 3 and code 28 takes byte 2.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    temDriver = datasrc[offset + 5];
                    temPsg = datasrc[offset + 4];
                }
                // Raw 0xFF, 0 and 1 become the markers -3, -1 and -2; any other value is the low
                // seven bits times 10, plus 5 when bit 7 is set. Example: 0x2C gives 440 and 0xAC
                // gives 445, because the sign-extended shift still leaves 1 after masking.
                switch (temDriver) {
                    case -1:
                        HandlerCanbus.update(27, new int[]{-3});
                        break;
                    case 0:
                        HandlerCanbus.update(27, new int[]{-1});
                        break;
                    case 1:
                        HandlerCanbus.update(27, new int[]{-2});
                        break;
                    default:
                        HandlerCanbus.update(27, new int[]{((temDriver & 127) * 10) + ((temDriver >> 7) & 1) * 5});
                        break;
                }
                switch (temPsg) {
                    case -1:
                        HandlerCanbus.update(28, new int[]{-3});
                        break;
                    case 0:
                        HandlerCanbus.update(28, new int[]{-1});
                        break;
                    case 1:
                        HandlerCanbus.update(28, new int[]{-2});
                        break;
                    default:
                        HandlerCanbus.update(28, new int[]{((temPsg & 127) * 10) + ((temPsg >> 7) & 1) * 5});
                        break;
                }
                byte windFlags = datasrc[offset + 6];
                HandlerCanbus.update(20, new int[]{(windFlags >> 6) & 1});
                HandlerCanbus.update(19, new int[]{(windFlags >> 5) & 1});
                HandlerCanbus.update(18, new int[]{(windFlags >> 4) & 1});
                // The low nibble is the fan level, capped so that 0x0C (12) is reported as 7; bits
                // 6, 5 and 4 go to codes 20, 19 and 18.
                byte windLevel = (byte) (windFlags & 15);
                if (windLevel > 7) {
                    windLevel = 7;
                }
                HandlerCanbus.update(21, new int[]{(int) windLevel});
                // Outside temperature is published only in server analysis mode, while the climate
                // codes above are sent in both modes.
                if (!DataCanbus.isAnalysisByServer()) {
                    return;
                }
                int temperature = datasrc[offset + 8] * 255 & 127;
                // With t as the masked 0–127 value, a set bit 7 maps t to 1000 plus or minus ten
                // per step away from 40: t=65 gives 1250 and t=10 gives 700. t=0 gives 600, which
                // is not sent because only values above 600 are published; a clear bit 7 sends 0.
                if ((datasrc[offset + 8] * 255 & 128) != 0) {
                    if (temperature >= 40) {
                        temperature = ((temperature - 40) * 10) + 1000;
                    } else {
                        temperature = 1000 - ((40 - temperature) * 10);
                    }
                    if (temperature > 600) {
                        HandlerMain.tempOut(temperature);
                    }
                } else {
                    HandlerMain.tempOut(0);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Scales a 0–255 radar byte into steps of 25 and turns step 10 into 15, so results are 0 to 9
     * or 15: 100 gives 4, 249 gives 9, and 250 or 255 give 15.
     */
    static int CarGetRadarDistance(int distance) {
        int distance2 = distance & 255;
        int distance3 = distance2 / 25;
        if (distance3 >= 10) {
            distance3 = 15;
        }
        return distance3;
    }

    // Frame layout: 0x55 0xAA, payload length, type, payload, checksum
    @Override
    public void onHandleAnalysis() {
        // lengT is the unread byte count in the ring; five bytes is the smallest frame (two header
        // bytes, length, type, checksum).
        int lengT = CanbusTypeFYTA.UartRecNumRead() & 255;
        if (lengT < 5) {
            return;
        }
        // On a bad header one byte is dropped and the method returns, so resynchronizing advances
        // one byte per tick.
        if ((CanbusTypeFYTA.UartRecPosNRead(0) & 255) != 85 || (CanbusTypeFYTA.UartRecPosNRead(1) & 255) != 170) {
            CanbusTypeFYTA.UartReceivePointerStart++;
            CanbusTypeFYTA.UartReceivePointerStart %= CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
            return;
        }
        int lengS = CanbusTypeFYTA.UartRecPosNRead(2) & 255;
        // A length larger than UartTempBuffer cannot be copied, so it is handled like a false
        // header and skipped one byte at a time.
        if (lengS > CanbusTypeFYTA.UartTempBuffer.length) {
            CanbusTypeFYTA.UartReceivePointerStart++;
            CanbusTypeFYTA.UartReceivePointerStart %= CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
            return;
        }
        char lengtype = (char) CanbusTypeFYTA.UartRecPosNRead(3);
        // For an incomplete frame the method returns without moving the start pointer, so the same
        // bytes are retried once more data has arrived.
        if (lengS + 5 > lengT) {
            return;
        }
        // The checksum is seeded with length plus type. The first payload byte is added in
        // two's-complement negated form and is also stored negated. Example: length 1, type 115
        // and payload 0x02 give 116 + (-2) = 114, so the frame must end with ~113, which is 0x8E.
        CanbusTypeFYTA.UartTempLeng = lengS + lengtype;
        int checksum = CanbusTypeFYTA.UartTempLeng;
        char i = 0;
        while (i < lengS) {
            CanbusTypeFYTA.UartTempBuffer[i] = CanbusTypeFYTA.UartRecPosNRead(i + 4);
            if (i == 0) {
                checksum += (byte) ((byte) (~CanbusTypeFYTA.UartTempBuffer[i]) + 1);
                CanbusTypeFYTA.UartTempBuffer[i] = (byte) ((byte) (~CanbusTypeFYTA.UartTempBuffer[i]) + 1);
            } else {
                checksum += CanbusTypeFYTA.UartTempBuffer[i];
            }
            i = (char) (i + 1);
        }
        // After the loop i equals lengS, so i+4 addresses the checksum byte that follows the
        // payload.
        if ((byte) (~((byte) ((checksum - 1) & 255))) != ((byte) (CanbusTypeFYTA.UartRecPosNRead(i + 4) & 255))) {
            CanbusTypeFYTA.UartReceivePointerStart++;
            CanbusTypeFYTA.UartReceivePointerStart %= CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
            return;
        }
        onHandletemp(CanbusTypeFYTA.UartTempBuffer, 0, lengS, lengtype);
        // On success the whole frame, payload plus five framing bytes, is consumed, with the
        // pointer wrapping at the ring size.
        CanbusTypeFYTA.UartReceivePointerStart = (CanbusTypeFYTA.UartReceivePointerStart + lengS + 5) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
    }

    /**
     * Prepends length and type so onHandle indexes every frame the same way: type at 1, payload
     * from 2.
     */
    public void onHandletemp(byte[] datasrc, int offset, int len, int type) {
        byte[] reData = new byte[len + 2];
        reData[0] = (byte) len;
        reData[1] = (byte) type;
        for (int i = 0; i < len; i++) {
            reData[i + 2] = datasrc[i];
        }
        onHandle(reData, 0, len + 2);
    }

    @Override
    public void in() {
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 0;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistRotating = 0;
        // The tick is registered only in server analysis mode, and CanbusTypeFYTA.init() runs
        // first so the receive state is set up before the first poll.
        if (DataCanbus.isAnalysisByServer()) {
            CanbusTypeFYTA.init();
            HandlerAnalysis.add100msTick(this.mDaraPross);
        }
    }

    @Override
    public void out() {
        // Uses the same condition as in(), so only a tick that was added gets removed.
        if (DataCanbus.isAnalysisByServer()) {
            HandlerAnalysis.remove100msTick(this.mDaraPross);
        }
    }

    @Override
    public void cmd(int main, int[] ivalues, float[] fvalues, String[] svalues) throws RemoteException {
    }

    @Override
    public ModuleObject get(int updateCode, int[] ivalues, float[] fvalues, String[] svalues) throws RemoteException {
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int update, int key) throws RemoteException {
        // Immediately pushes the current DataCanbus.DATA value for the requested code to the new
        // callback; codes outside 0–97 get nothing.
        if (update >= 0 && update < 98) {
            ModuleCallbackList.update(callback, update, new int[]{DataCanbus.DATA[update]});
        }
    }
}
