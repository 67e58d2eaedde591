/*
 * Maps decoded frames, keyed by the type byte at offset 0, onto system actions, and only when
 * DataCanbus.isAnalysisByServer() is true. Type 0x02 carries a CAN key code. It is looked up in
 * KeyCanKeyTable, and a nonzero code sends a key-down event while code 0 sends a key-up event.
 * Type 0x32 passes three rear radar bytes through Type1Xp1Data.CarGetRadarDistance14 to
 * HandlerMain, and type 0x36 becomes an outside temperature. A press and its release are linked
 * through state held across frames.
 */
package module.canbus;

import android.os.RemoteException;
import android.view.KeyEvent;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.HandlerMain;

public class CAR_0242_CYT_XP1_BiaoZhi408 extends CanbusBase {
	/**
	 * Holds the raw key code of the latest 0x02 frame.
	 */
	int CanKey = 0;
	/**
	 * Table row of the latest nonzero matched key, kept so that a later code 0 can release it. It
	 * starts at 0, so a release before any press uses the first row.
	 */
	int TemCanKey;
	// Pairs of CAN key code and system key code
	int KeyCanKeyTable[][] = {{0x02,2},    {0x03,34},    {0x04,35},    {0x07,29},
          {0x08,6},    {0x10,2},    {0x11,13},    {0x12,67},
          {0x13,68},    {0x14,7},    {0x15,8},    {0x16,12},
          {0x17,3},    {0x18,4},    {0x30,18},    {0x31,26},};

	@Override
	public void in() {

	}

	@Override
	public void out() {

	}

	@Override
	public void onHandle(final byte[] canbusdata, final int start, final int length) {
		switch (canbusdata[0 + start]) {
		case 0x02:
			if (DataCanbus.isAnalysisByServer()) {
				CanKey = canbusdata[2 + start]&0xff;
				
	            int i;
	            // Linear search where the first matching row wins. If no row matches, i ends equal
	            // to the table length.
	            for(i=0; i < KeyCanKeyTable.length; i++)
	            {
	                if(CanKey==KeyCanKeyTable[i][0])
	                {
	                    if(CanKey != 0 )
	                        TemCanKey = i;
	                    break;
	                }    
	            }
				if((canbusdata[2+start]&0xff) != 0)
	            {
	                // A nonzero code missing from the table sends no event.
	                if(i < KeyCanKeyTable.length )                                    
	                    HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], KeyEvent.ACTION_DOWN);
	            }
	            else
	            {
	                // Key code 0 releases the last pressed key
	                if( i <= KeyCanKeyTable.length )                                    
	                    HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], KeyEvent.ACTION_UP);
	            }
			}
			break;
		case 0x32:
			if (DataCanbus.isAnalysisByServer()) {
				// Byte 3 feeds rear left and byte 5 feeds rear right. Byte 4 feeds both middle
				// slots.
				HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance14(0xFF & canbusdata[3+start]));
				HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance14(0xFF & canbusdata[4+start]));
				HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance14(0xFF & canbusdata[4+start]));
				HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance14(0xFF & canbusdata[5+start]));
			}
			break;
		case 0x36:
			if (DataCanbus.isAnalysisByServer()) {
				int TemperFlag;
				if(((canbusdata[2 + start] & 0x80)) != 0)
	            {
	                TemperFlag = 1;
	            }
	            else
	            {
	                TemperFlag = 0;
	            }

	            // Bit 7 selects the sign and the low 7 bits give the magnitude.
	            int Temperature = (canbusdata[2 + start] & 0x7f);
	            
	            if(TemperFlag != 0)
	            {
	                // The result is 600 plus or minus ten times the magnitude. For example, 0x85
	                // gives 1000 - 50 - 400 = 550, and 0x05 gives 650.
	                Temperature = 1000 - (Temperature)*10 - 400;
	            }
	            else
	            {
	                Temperature = 1000 + (Temperature)*10 - 400;
	            }
				
				// Sent on every 0x36 frame, with no lower limit.
				HandlerMain.tempOut(Temperature);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void cmd(final int cmdCode, final int[] ints, final float[] floats, final String[] strings)
			throws RemoteException {

	}

	@Override
	public ModuleObject get(final int cmdCode, final int[] ints, final float[] floats, final String[] strings)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(final IModuleCallback imc, final int key, final int time) throws RemoteException {

	}
}
