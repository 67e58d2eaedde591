/*
 * Decodes frames for one vehicle, choosing the handling by the type byte at datas[start]. Key
 * frames go to HandlerAnalysis.keyEvent, temperature and rear radar frames go to HandlerMain, and
 * type 0x30 goes to HandlerCanbus.HandguijNew5. The lifecycle, command, query and register methods
 * do nothing, so onHandle is the only working path. The fields CanKey and TemCanKey keep key state
 * between frames, so a release frame reports the key matched by an earlier press frame.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.HandlerMain;

public class CAR_0377_JYKJ_XP1_16BenTengB30 extends CanbusBase {
    int CanKey = 0;

    /**
     * Row index of the last matched key. It starts at 0, so a release before any matched press
     * reports row 0, which is value 7.
     */
    int TemCanKey;

    /**
     * Each row maps a key code read from the frame (column 0) to the value passed to
     * HandlerAnalysis.keyEvent (column 1). The lookup is a linear scan, and the first matching row
     * wins.
     */
    int[][] KeyCanKeyTable ={{1,7},
            {2,8},
            {3,2},
            {4,12},
            {5,18},
            {6,68},
            {7,67},
    };

    @Override
    public void in() {

    }

    @Override
    public void out() {

    }

    @Override
    public void cmd(int what, int[] ints, float[] values, String[] strings) throws RemoteException {


    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
        return null;
    }

    @Override
    public void register(IModuleCallback observer, int msg, int type) throws RemoteException {

    }

    @Override
    public void onHandle(byte[] datas, int start, int length) {
        switch(datas[start]) {
            case 0x02:
                // Key, temperature and radar frames are dropped unless
                // DataCanbus.isAnalysisByServer() returns true.
                if (!DataCanbus.isAnalysisByServer()) {
                    return;
                }
                CanKey = datas[start + 2] & 0xFF;
                byte key_data = datas[start + 3];

                int CurCanKey;
                // After the loop, CurCanKey is the matched row, or KeyCanKeyTable.length when the
                // code is not in the table; for example, code 9 leaves it at 7.
                for (CurCanKey = 0; CurCanKey < KeyCanKeyTable.length; CurCanKey++) {
                    if (CanKey == KeyCanKeyTable[CurCanKey][0]) {

                        if (CanKey != 0) {
                            TemCanKey = CurCanKey;
                        }
                        break;
                    }
                }

                // 0 = pressed, 1 = released
                if ((key_data & 0xFF) != 0) {
                    // Only a code found in the table produces the event with second argument 0.
                    if (CurCanKey < KeyCanKeyTable.length) {
                       HandlerAnalysis.keyEvent(KeyCanKeyTable[CurCanKey][1], 0);
                    }
                }
                else {
                    if (CurCanKey <= KeyCanKeyTable.length) {
                        // This uses TemCanKey rather than CurCanKey, so the event with second
                        // argument 1 names the last matched key whatever code this frame carries.
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                    }
                }

                break;
            case 0x05:
                if (!DataCanbus.isAnalysisByServer()) {
                    return;
                }
                // outside temperature in half-degree steps, offset by 40
                int amout = datas[start+2] & 0xFF;
                // Both branches work out to 1000 + 5 * (amout - 80). Raw 81 gives remain 40,
                // remain2 1 and 1005; raw 79 gives 995; raw 0 gives 600.
                int remain = amout/2 ;
                int remain2 = amout%2 ;
                int outData = 0 ;
                if((remain*10+remain2)<400)
                {
                    if(remain2!=0)
                    outData = (1000 - (40-remain-1)*10-remain2*5) ;
                    else
                    outData = (1000 - (40-remain)*10-remain2*5) ;

                }
                else {
                    outData = (1000 + (remain -40)*10+remain2*5) ;
                }


                HandlerMain.tempOut(outData);
                break;
            case 0x08:
                if (!DataCanbus.isAnalysisByServer()) {
                    return;
                }
                // rear radar
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance5(datas[start + 2]&0xFFF));
                // Bytes start+2 to start+4 are converted by Type1Xp1Data.CarGetRadarDistance5, and
                // the byte at start+3 feeds both middle sensors.
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance5(datas[start + 3]&0xFFF));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance5(datas[start + 3]&0xFFF));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance5(datas[start + 4]&0xFFF));
                break;
            case 0x30:
                // Unlike the other cases, this one runs without the isAnalysisByServer check.
                HandlerCanbus.HandguijNew5(datas[start + 2],datas[start + 3], 0x8000, true, 0x2f44);
                break;
            default:
                break;
        }
    }
}
