/*
 * Parses framed packets from a UART ring buffer for this vehicle and dispatches them by ID. ID
 * 0x20 carries steering-wheel keys, which become HandlerAnalysis.keyEvent calls. ID 0x21 carries
 * climate state for HandlerCanbus and the outside temperature for HandlerMain.tempOut. in()
 * registers a 100 ms tick running onHandleAnalysis, which validates at most one frame per tick,
 * lays it out in CanbusTypeFYTA.UartTempBuffer as length, ID and data, and passes it to onHandle.
 * CanKey and TemCanKey carry key state between frames so that a release can be matched to the last
 * press.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.CanbusTypeFYTA;
import module.canbus.analysis.HandlerAnalysis;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0084_FYTA_BenTeng14B50 extends CanbusBase {
    public static final int U_CNT_MAX= 98;
    private Runnable mDaraPross = new Runnable() {
        @Override
        public void run() {
            onHandleAnalysis();
        }
    };
    /**
     * CanKey holds the latest raw key byte.
     */
    int CanKey =0xff;
    /**
     * TemCanKey holds the KeyCanKeyTable row of the last non-zero key, with 0xff meaning no press
     * is pending. Each table row pairs a raw key byte with the code passed to keyEvent.
     */
    int TemCanKey = 0xff;
    // 原车按键 -> 按键码
    int KeyCanKeyTable[][] = {
            {1,7},
            {2,8},
            {3,3},
            {4,4},
            {5,2},
            { 6,12},
    };

    @Override
    public void onHandle(byte[] msg, int offset, int length) {
        // msg[offset + 1] is the frame ID placed there by onHandleAnalysis.
        switch (msg[offset+1]){
            case 0x20:
                if(DataCanbus.isAnalysisByServer()) {
                    CanKey = msg[2 + offset] & 0xFF;
                    int j;
                    // No row has raw value 0, so a zero key, like an unknown key, leaves j equal
                    // to the table length and TemCanKey unchanged.
                    for (j = 0; j < KeyCanKeyTable.length; j++) {//查找按键
                        if (CanKey == (KeyCanKeyTable[j][0])) {
                            if(CanKey !=0)//有按键
                               TemCanKey=j;
                            break;
                        }
                    }

                    // A non-zero key with a non-zero second byte sends keyEvent(code, 0). A zero
                    // key with a zero second byte sends keyEvent(code, 1) for the remembered row
                    // and then clears it. For example, data 05 01 gives keyEvent(2, 0), and then
                    // 00 00 gives keyEvent(2, 1).
                    if ((CanKey != 0) && ((msg[offset + 3] & 0xff) != 0)) {


                        if (j < KeyCanKeyTable.length) {//key touch
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[j][1], 0);
                        }


                    } else if ((CanKey == 0x0) && ((msg[offset + 3] & 0xff) == 0)) {

                        if ((TemCanKey < KeyCanKeyTable.length )&& (TemCanKey!= 0xff)) {//key release
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                        }

                        TemCanKey=0xff;//键值
                    }
                }
                break;
            case 0x21:

            {
                byte data2 = msg[2+offset];
                byte data3 = msg[3+offset];
                byte data4 = msg[4+offset];

                // Byte 2 holds eight one-bit flags, mapped from bit 7 down to IDs 19, 20, 65, 11,
                // 52, 13, 16 and 12.
                HandlerCanbus.update(19, new int[]{(data2>>7)&0x01});
                HandlerCanbus.update(20, new int[]{(data2>>6)&0x01});
                HandlerCanbus.update(65, new int[]{(data2>>5)&0x01});
                HandlerCanbus.update(11, new int[]{(data2>>4)&0x01});
                         HandlerCanbus.update(52, new int[]{(data2>>3)&0x01});
                         HandlerCanbus.update(13, new int[]{(data2>>2)&0x01});
                         HandlerCanbus.update(16, new int[]{(data2>>1)&0x01});
                         HandlerCanbus.update(12, new int[]{(data2>>0)&0x01});
                         //风速
                         HandlerCanbus.update(21, new int[]{(data3)&0x07});
                         //温度
                         int temp=(data4&0x7F)*10;
                          // The low seven bits are whole degrees and bit 7 adds half a degree:
                          // 0x98 gives 24 * 10 + 5 = 245.
                          if(((data4>>7)&0x01)==1)
                              temp +=5;
                         HandlerCanbus.update(27, new int[]{temp});
                // The outside temperature is only forwarded under server analysis. A byte below
                // decimal 80 adds ten times its value to 1000, so 32 gives 1320. Other bytes
                // subtract ten times their low seven bits. Only results above 600 are sent.
                if(DataCanbus.isAnalysisByServer()) {
                    int tempout = (msg[5 + offset] & 0xFF);
                    int value;
                    if (tempout >= 80)
                        value = (1000 - ((tempout & 0x7F) * 10));
                    else
                        value = (1000 + ((tempout & 0x7F) * 10));
                    if (value > 600)
                        HandlerMain.tempOut(value);
                }


            }
                break;
            default:
                break;
        }
    }
    /**
     * Formats len elements from start as two-digit uppercase hex, each followed by a space.
     */
    public static String hex(byte[] data, int start, int len) {
        StringBuilder sb = new StringBuilder(len * 3);
        for (int i = start, max = start + len; i < max; i++) {
            sb.append(String.format("%02X ", data[i]));
        }
        return sb.toString();
    }

    public static String hex(int[] data, int start, int len) {
        StringBuilder sb = new StringBuilder(len * 3);
        for (int i = start, max = start + len; i < max; i++) {
            sb.append(String.format("%02X ", data[i]));
        }
        return sb.toString();
    }

    /* 数据帧：0x2E+ID+Length+Data[ ]+CheckSum
     */
    @Override
    public void onHandleAnalysis()
    {
        int lengT=0;
        lengT = CanbusTypeFYTA.UartRecNumRead()&0xFF;
        // Waits until at least eight bytes are buffered before looking for a frame.
        if(lengT >= 8)
        {
            // A leading byte other than 0x2E is dropped one at a time until the buffer starts on a
            // frame marker.
            if ((byte) (CanbusTypeFYTA.UartRecPosNRead(0) & 0xff) != 0x2e) {//0x2E
                CanbusTypeFYTA.UartReceivePointerStart += 1;
                CanbusTypeFYTA.UartReceivePointerStart %= CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
            } else {
                int lengS = 0;
                byte can1 = 0;
                byte datalong = (byte) ((CanbusTypeFYTA.UartRecPosNRead(2)) & 0xff);
                byte datId = (byte) ((CanbusTypeFYTA.UartRecPosNRead(1)) & 0xff);
                // The three header bytes, datalong data bytes and one checksum must all be
                // present. Otherwise the tick returns and retries later.
                if (lengT < datalong + 4) {
                    return;
                }
                // The check sums the data with the first byte negated modulo 256, adds the ID and
                // the length, then inverts every bit. For example, for 2E 20 02 FB 01, 0xFB
                // becomes 0x05, 0x05 + 0x01 + 0x20 + 0x02 = 0x28, and the expected checksum is
                // 0xD7.
                for (lengS = 0; lengS < datalong; lengS++) {
                    if (lengS == 0) {
                        can1 += (0xFF - CanbusTypeFYTA.UartRecPosNRead(lengS + 3) & 0xff) + (0x1 & 0xFF);
                    } else {
                        can1 += CanbusTypeFYTA.UartRecPosNRead(lengS + 3) & 0xff;
                    }
                }
                can1 += (datId & 0xff);
                can1 += (datalong & 0xff);

                can1 = (byte) ((can1 & 0xff) ^ 0xFF);
                if ((can1 & 0xff) == (CanbusTypeFYTA.UartRecPosNRead(3 + lengS) & 0xff)) {
                    // The first data byte is also stored negated, so onHandle sees 05 01 and
                    // matches the key table against that value.
                    for (lengS = 0; lengS < datalong; lengS++) {
                        if (lengS == 0) {
                            CanbusTypeFYTA.UartTempBuffer[lengS+ 2] = (byte) ((0xFF - CanbusTypeFYTA.UartRecPosNRead(lengS + 3) & 0xff) + (0x1 & 0xFF));
                        } else {
                            CanbusTypeFYTA.UartTempBuffer[lengS+ 2] = CanbusTypeFYTA.UartRecPosNRead(lengS + 3);
                        }
                    }
                    // Consumes the whole frame: header, data and checksum.
                    CanbusTypeFYTA.UartReceivePointerStart += 3 + 1 + lengS;
                    CanbusTypeFYTA.UartReceivePointerStart %= CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
                    CanbusTypeFYTA.UartTempBuffer[0] = datalong;
                    CanbusTypeFYTA.UartTempBuffer[1] = datId;
                    onHandle(CanbusTypeFYTA.UartTempBuffer,0,lengS+2);
                } else {
                    // On a checksum mismatch only the 0x2E byte is dropped, so the search for a
                    // frame start resumes at the next byte.
                    CanbusTypeFYTA.UartReceivePointerStart += 1;
                    CanbusTypeFYTA.UartReceivePointerStart %= CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
                }
            }
        }
    }

    @Override
    public void register(IModuleCallback callback, int what, int update) throws RemoteException {
        if (what >= 0 && what < U_CNT_MAX) {
            ModuleCallbackList.update(callback, what, new int[]{DataCanbus.DATA[what]});
        }
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {

    }

    @Override
    public void in() {
        // The capability flags below are set on every entry, while the tick is only started under
        // server analysis.
        if(DataCanbus.isAnalysisByServer()) {
            CanbusTypeFYTA.init();
            HandlerAnalysis.add100msTick(mDaraPross);
        }
        CANBUS_INFO.mAppShow = null;
        CANBUS_INFO.mExistDoor = 0;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistRotating = 0;

    }

    @Override
    public void out() {
        if(DataCanbus.isAnalysisByServer()){
            HandlerAnalysis.remove100msTick(mDaraPross);
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        return null;
    }
}
