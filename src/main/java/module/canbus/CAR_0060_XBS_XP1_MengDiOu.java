/*
 * Turns raw CAN frames for this car into key, rear radar and outside-temperature events, picking
 * the decoder by the frame type in data[start]. Each branch acts only when
 * DataCanbus.isAnalysisByServer() is true. Key decoding maps the CAN code through KeyCanKeyTable
 * and keeps the matched row index in TemCanKey between calls, so a press frame has to arrive
 * before its release frame. The lifecycle, command and callback methods do nothing, and get
 * returns null.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.HandlerMain;

/**
 * 蒙迪奥
 * 
 */
public class CAR_0060_XBS_XP1_MengDiOu extends CanbusBase {
    /**
     * Last CAN key code read from a key frame; every 0x01 frame overwrites it.
     */
    int CanKey = 0;
    /**
     * Row index in KeyCanKeyTable of the last pressed key, not a key code; 0xFF lies past the
     * table's 45 rows and means no key is held.
     */
    int TemCanKey = 0xFF;
    // {CAN key code, key code}
    int[][] KeyCanKeyTable = {
        { 1, 7 },
        { 2, 8 },
        { 3, 4 },
        { 4, 3 },
        { 7, 2 },
        { 14, 34 },
        { 15, 35 },
        { 16, 32 },
        { 17, 33 },
        { 18, 29 },
        { 19, 12 },
        { 32, 49 },
        { 33, 40 },
        { 34, 41 },
        { 35, 42 },
        { 36, 43 },
        { 37, 44 },
        { 38, 45 },
        { 39, 46 },
        { 40, 47 },
        { 41, 48 },
        { 42, 50 },
        { 43, 51 },
        { 52, 24 },
        { 53, 22 },
        { 54, 53 },
        { 55, 9 },
        { 56, 38 },
        { 57, 18 },
        { 61, 56 },
        { 63, 0 },
        { 72, 29 },
        { 73, 32 },
        { 74, 33 },
        { 75, 34 },
        { 76, 35 },
        { 82, 18 },
        { 83, 26 },
        { 84, 11 },
        { 87, 58 },
        { 89, 2 },
        { 90, 12 },
        { 91, 58 },
        {240, 7 },
        {241, 8 }
    };
    
	@Override
	public void onHandle(byte[] data, int start, int length) {
		switch (data[start]) {
        case 0x01:
            if (DataCanbus.isAnalysisByServer()) {
                // Byte 3 is the press state: nonzero is a press, zero a release.
                final int data2 = data[start + 3];
                CanKey = data[start + 2] & 0xff;
                int i = 0;
                // When no row matches, the loop ends with i equal to the table length, which the
                // press branch checks before indexing.
                for (; i < KeyCanKeyTable.length; i++) {
                    if (CanKey == KeyCanKeyTable[i][0]) {
                        if (CanKey != 00) {
                            TemCanKey = i;
                        }
                        break;
                    }
                }
                if ((data2 & 0xFF) != 00) {
                    if (i < KeyCanKeyTable.length) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1],
                                0);
                    }
                } else {
                    // A release reports the remembered row, whatever code the release frame
                    // carries: a press of CAN code 14 stores row 5 and sends key 34 with 0, and
                    // the next release sends key 34 with 1.
                    if (TemCanKey < KeyCanKeyTable.length
                            && TemCanKey != 0xFF) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],
                                1);
                    }
                    TemCanKey = 0xFF;
                }
            }
            break;
        case 0x04:
            if (DataCanbus.isAnalysisByServer()) {
                // The outer rear sensors go through CarGetRadarDistance7 and the two middle ones
                // through CarGetRadarDistance6, each result masked to 0..255.
                int zts = Type1Xp1Data.CarGetRadarDistance7(
                            data[start + 2]) & 0xff;
                HandlerMain.radarRl(zts);
                zts = Type1Xp1Data.CarGetRadarDistance6(data[start + 3])& 0xff;
                HandlerMain.radarRml(zts);
                zts = Type1Xp1Data.CarGetRadarDistance6(data[start + 4])& 0xff;
                HandlerMain.radarRmr(zts);
                zts = Type1Xp1Data.CarGetRadarDistance7(
                       data[start + 5]) & 0xff;
                HandlerMain.radarRr(zts);
            }
            break;
        case 0x11:
            if (DataCanbus.isAnalysisByServer()){
            	int CarInData = data[start + 2];
                int xuhao;
                if (CarInData != 0x80) {
                    xuhao = (CarInData & 0x80);
                } else {
                    xuhao = 0;
                }
                // The reading is scaled by 10 and offset by 1000: byte 0x19 (25) gives 1250, and
                // byte 0xFB, the two's complement of 5, gives 1000 - 50 = 950.
                if (xuhao != 0) {
                    // negative value in two's complement
                    HandlerMain.tempOut(1000 - ((~(CarInData & 0xff) + 1 & 0xff) * 10));
                } else {
                    HandlerMain.tempOut(1000 + (CarInData * 10));
                }
            }
            break;
		}
	}
    @Override
    public void in() {
    }
    @Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
	}
	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts,
			String[] strs) throws RemoteException {
		return null;
	}
	@Override
	public void register(IModuleCallback callback, int updateCode, int update)
			throws RemoteException {
	}
	@Override
	public void out() {
	}

}
