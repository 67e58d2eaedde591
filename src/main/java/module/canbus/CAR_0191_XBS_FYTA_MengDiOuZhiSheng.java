/*
 * Reads steering-key frames from the serial stream that CanbusTypeFYTA buffers, only when analysis
 * is done by the server. in() initialises that buffer, then starts a 100 ms tick that parses one
 * frame per run and a 500 ms tick that clears the repeat flag; out() removes both ticks. A checked
 * frame is copied into UartTempBuffer and passed to onHandle. There, a 0xA0 type turns its key
 * code into a key event pair through KeyCanKeyTable.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.CanbusTypeFYTA;
import module.canbus.analysis.HandlerAnalysis;

public class CAR_0191_XBS_FYTA_MengDiOuZhiSheng extends CanbusBase {
    /**
     * Index of the last matched key, or 0xff when no key is pending release.
     */
    int TemCanKey = 0xff;
    /**
     * Last accepted key code, compared against new frames to drop repeats.
     */
    int CanKey = 0xff;
    // {car key code, key event code}
    int[][] KeyCanKeyTable = {
            {6, 2 },
            {13, 18 },
            {25, 67 },
            {26, 68 },
            {27, 3 },
            {28, 4 },
            {55, 12 },
            {56, 33 },
            {57, 32 },
            {58, 18 },
            {59, 26 },
            {66, 27 },
            {67, 28 },
            {68, 25 },
            {69, 53 },
            {70, 21 },
    };

    /**
     * Set to 1 on each press and cleared by the next 500 ms tick. While it is set, a frame with
     * the same key code as the last one is ignored.
     */
    int CanKeyIndicateCountFlag = 0;
    @Override
    public void in() {

        if (DataCanbus.isAnalysisByServer()) {
            // The buffer is initialised before the 100 ms tick that reads it is added.
            HandlerCanbus.add500msTick(mRequestData);
            CanbusTypeFYTA.init();
            HandlerAnalysis.add100msTick(mDaraPross);
        }
    }

    private Runnable mRequestData = new Runnable() {
        @Override
        public void run() {
            if (CanKeyIndicateCountFlag != 0) {
                CanKeyIndicateCountFlag--;
            }
        }
    };
    private Runnable mDaraPross = new Runnable() {
        @Override
        public void run() {
            onHandleAnalysis();
        }
    };

    @Override
    public void out() {
        if (DataCanbus.isAnalysisByServer()) {
            HandlerCanbus.remove500msTick(mRequestData);
            HandlerAnalysis.remove100msTick(mDaraPross);
        }
    }

    @Override
    public void onHandle(byte[] data, int start, int length) {

        // The type is the first data byte after 0xAA, because UartTempBuffer[0] holds 0x02 and the
        // data starts at index 1.
        switch (data[start + 1]) {

            case (byte) 0xA0:
                if (DataCanbus.isAnalysisByServer()) {

                    // A repeated key code is handled again only after the indicate flag has run out
                    if ((CanKey != (data[start + 4] & 0xff))
                            || (CanKeyIndicateCountFlag == 0)) {
                        CanKey = data[start + 4] & 0xff;

                        int i;
                        // With no match, i ends equal to the table length and no event is sent.
                        for (i = 0; i < KeyCanKeyTable.length; i++) {

                            if (CanKey == KeyCanKeyTable[i][0]) {
                                TemCanKey = i;
                                break;
                            }


                        }
                        if (CanKey != 0) {
                            if (i < KeyCanKeyTable.length) {

                                // A press sends down (0) and then up (1) at once; TemCanKey equals
                                // i here. For example, code 25 sends event 67 twice.
                                CanKeyIndicateCountFlag = 1;
                                HandlerAnalysis.keyEvent(
                                        KeyCanKeyTable[i][1], 0);
                                HandlerAnalysis.keyEvent(
                                        KeyCanKeyTable[TemCanKey][1], 1);
                            }

                        } else {

                            // A zero code sends one more up event for the last matched key, then
                            // clears it.
                            if (TemCanKey < KeyCanKeyTable.length
                                    && (TemCanKey != 0xff)) {
                                HandlerAnalysis.keyEvent(
                                        KeyCanKeyTable[TemCanKey][1], 1);
                            }
                            TemCanKey = 0xff;
                        }
                    }

                }
                break;

            default:
                break;

        }

    }

    @Override
    public void onHandleAnalysis() {

        // Frame: 0xAA, four data bytes, XOR checksum over the first five bytes
        if (CanbusTypeFYTA.UartRecNumRead() >= 6) {
            // Without 0xAA at the head, one byte is dropped so the next run can resync.
            if ((CanbusTypeFYTA.UartRecPosNRead(0) & 0xFF) == 0xAA) {
                int lengS = 0;
                byte check = 0;
                for (lengS = 0; lengS < 5; lengS++) {

                    if (lengS == 0)
                        check = CanbusTypeFYTA.UartRecPosNRead(lengS);
                    else
                        check = (byte) (check ^ CanbusTypeFYTA.UartRecPosNRead(lengS));
                }
                // lengS is 5 after the loop, so the sixth byte is the checksum.
                if (check == CanbusTypeFYTA.UartRecPosNRead(lengS)) {
                    for (lengS = 0; lengS < 4; lengS++)
                        CanbusTypeFYTA.UartTempBuffer[lengS + 1] = CanbusTypeFYTA
                                .UartRecPosNRead(lengS + 1);

                    CanbusTypeFYTA.UartTempBuffer[0] = 0x02;

                    // Skips the whole 6-byte frame (4 + 1 + 1) and wraps at the buffer size.
                    CanbusTypeFYTA.UartReceivePointerStart =
                            (CanbusTypeFYTA.UartReceivePointerStart + lengS + 1 + 1)
                                    % (CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX);

                    onHandle(CanbusTypeFYTA.UartTempBuffer, 0, lengS + 1);
                } else {

                    // A bad checksum drops only the 0xAA byte, so a real frame starting inside
                    // this one is still found.
                    CanbusTypeFYTA.UartReceivePointerStart++;
                    CanbusTypeFYTA.UartReceivePointerStart =
                            CanbusTypeFYTA.UartReceivePointerStart
                                    % (CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX);

                }

            } else {
                CanbusTypeFYTA.UartReceivePointerStart++;
                CanbusTypeFYTA.UartReceivePointerStart =
                        CanbusTypeFYTA.UartReceivePointerStart
                                % (CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX);

            }


        }


    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
    }

    @Override
    public ModuleObject get(int cmd, int[] ints, float[] floats,
                            String[] strings) throws RemoteException {
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
    }

}
