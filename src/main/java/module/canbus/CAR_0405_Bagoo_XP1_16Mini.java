/*
 * Maps raw frames from the car, keyed by their first byte, onto steering-key events, a lamp state,
 * an outside temperature and four radar distances. Every case except 0x24 acts only when
 * DataCanbus.isAnalysisByServer() is true. Key handling keeps state between frames: a press
 * remembers its table row in TemCanKey, and the following release is reported for that row. The
 * remaining overrides do nothing or return null, so this class only receives data.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.HandlerMain;

public class CAR_0405_Bagoo_XP1_16Mini extends CanbusBase{
    int CanKey = 0;
    int TemCanKey ;
    /**
     * Each row pairs a key code from the car (column 0) with the code passed to
     * HandlerAnalysis.keyEvent (column 1).
     */
    int [][] KeyCanKeyTable = new int[][]
            {
                    {0x01,0x0C},// 导航
                    {0x02,0x12}, // 媒体
                    {0x03,0x03}, // 蓝牙
                    {0x04,0x04}, // 上一曲
                    {0x05,0x08}, // 下一曲
                    {0x06,0x07}, // +
                    {0x07,0x05}, // -

            };


    @Override
    public void onHandle(byte[] data, int start, int length) {

        int keyType;

        switch (data[start]) {
            case 0x06: {
                if (DataCanbus.isAnalysisByServer()) {
                    byte B0 = data[start + 2];
                    byte B1 = data[start + 3];
                    CanKey = B0 & 0xff;
                    // If the loop finds no match, keyType ends equal to the table length, and the
                    // press branch then sends nothing.
                    for (keyType = 0; keyType < KeyCanKeyTable.length; keyType++) {
                        if (CanKey == KeyCanKeyTable[keyType][0])
                        {
                            if (CanKey != 0) {
                                TemCanKey = keyType;
                            }
                            break;
                        }
                    }
                    // Byte 3 equal to 1 means pressed (state 0); any other value is reported as a
                    // release (state 1). For example, 0x05 pressed gives keyEvent(0x08, 0), and
                    // the next release gives keyEvent(0x08, 1) even if byte 2 is then 0.
                    if((B1 & 0xff) == 0x01)
                    {
                        if(keyType < KeyCanKeyTable.length)
                        {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[keyType][1],0);
                        }

                    }
                    else if(keyType <= KeyCanKeyTable.length)
                    {
                        // release goes to the last pressed key
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],1);
                    }
                }
            }
            break;



            case 0x24: {
                // Branches on whether byte 2 has its top bit set.
                if (((data[start + 2] & 0xFF) >= 0x80)) {
                    HandlerCanbus.HandguijNew5(data[start + 2], 0x00, 0x80, true, 50);
                }else {
                    HandlerCanbus.HandguijNew2(data[start + 2], 0x00, 0x00, 50);
                }

            }
            break;

            case 0x14:{
                if (DataCanbus.isAnalysisByServer()) {
                    // Bit 7 of byte 2 alone selects lamp state 1 or 0.
                    if ((0x80 & data[start + 2]) != 0) {
                        HandlerCanbus.ArmLamplet(1);
                    }else {
                        HandlerCanbus.ArmLamplet(0);
                    }

                }
            }
            break;

            case 0x03: {
                if (DataCanbus.isAnalysisByServer()) {
                    byte B0 = data[start + 2];
                    byte B1 = data[start + 3];
                    int temp = 0;
                    // Bytes 2 and 3 form an unsigned big-endian value from 0 to 65535. For
                    // example, 0x00 0x19 gives 25, which is passed as 25*10 + 1000 = 1250.
                    temp = ((B0 << 8 )& 0xFF00) | (B1 &0x00FF);
                    HandlerMain.tempOut((temp *10 + 1000));
                }
            }
            break;

            case 0x1B: {
                if (DataCanbus.isAnalysisByServer()) {
                    int j = 0;

                    // Bytes 2–5 each go through the same distance conversion, in the order rl,
                    // rml, rmr, rr.
                    j = (data[start + 2] & 0xFF);
                    HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance33(j));

                    j = (data[start + 3] & 0xFF);
                    HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance33(j));

                    j = (data[start + 4] & 0xFF);
                    HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance33(j));

                    j = (data[start + 5] & 0xFF);
                    HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance33(j));
                }
            }
            break;




            default: {
            }
            break;
        }

    }


    /**
     * No set-up, commands, getters or callback registration are provided. All output goes directly
     * from onHandle.
     */
    @Override
    public void in() {

    }


    @Override
    public void out() {

    }


    @Override
    public void cmd(int typeFlag, int[] ints, float[] floats, String[] strings) throws RemoteException {

    }

    @Override
    public ModuleObject get(int typeFlag, int[] ints, float[] floats, String[] strings) throws RemoteException {
        return null;
    }


    @Override
    public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {

    }
}
