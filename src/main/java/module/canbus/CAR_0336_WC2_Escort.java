/*
 * Decodes incoming frames for one vehicle type and does no periodic work. Steering-wheel key
 * frames become key events through a lookup table. Radar frames become eight distance values for
 * the main handler, and a version frame is passed on as a string. Key decoding keeps the held
 * key's table index in TemCanKey between frames, so a release frame with a zero state byte can
 * still report the key pressed earlier.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.TypeWC2_Data;
import module.main.HandlerMain;

public class CAR_0336_WC2_Escort extends CanbusBase {
	int CanKey;
	int CanKey2;
	/**
	 * Index into KeyCanKeyTable of the key currently held; 255 means none, and every release frame
	 * resets it to 255.
	 */
	int TemCanKey = 255;
	int TemCanKey2 = 255;

	// CAN key code -> system key code
	int[][] KeyCanKeyTable={
			{1,7},
			{2,8},
			{8,3},
			{9,4},
			{12,2},
	};

	@Override
	public void in() {
		ToolkitDev.writeMcu(227, 2, 0x24, 0x15, 3);
	}

	@Override
	public void out() {
	}

	@Override
	public void onHandle(byte[] data, int offset, int size) {
		// The frame type is the byte after offset; because data holds signed bytes, 0xF0 is
		// matched through the (byte) cast, which makes it -16.
		switch (data[offset + 1]) {
		case 0x11:
            if (DataCanbus.isAnalysisByServer()) {
            	byte B1 = data[offset + 4];
            	byte B2 = data[offset + 5];
                int i = 0;
                CanKey = B1&0xff;
                // Example: key byte 8 matches row 2, so TemCanKey becomes 2 and a nonzero state
                // byte sends keyEvent(3, 0); a later frame with state 0 sends keyEvent(3, 1). A
                // key byte not in the table leaves i equal to the table length, so a press sends
                // nothing.
                for(i = 0;i < KeyCanKeyTable.length;i++){
                    if(CanKey != KeyCanKeyTable[i][0])
                        continue;
                    if(CanKey != 0){
                    	TemCanKey = i;
                    }
                    break;
                }        
                if ((B2&0xff) != 0) {
                	if(i < KeyCanKeyTable.length){
                		HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);	
                	}
                }else{
                	if(TemCanKey < KeyCanKeyTable.length && TemCanKey != 255){
                		HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);   
                	}
                	TemCanKey = 255;     
                }

                // These bytes are not masked, so values above 127 reach HandguijNew as negatives;
                // byte offset+9 is passed before offset+8.
                int B3 = data[offset+9];
                int B4 = data[offset+8];
            	HandlerCanbus.HandguijNew(B3, B4, true, 0x21c);
            }
			break;
		case 0x41:
        	if(DataCanbus.isAnalysisByServer()){
        		// The four rear channels take bytes offset+2 to offset+5 in order; the front pair
        		// on the left shares byte offset+6 and the front pair on the right shares
        		// offset+9.
        		HandlerMain.radarRl(TypeWC2_Data.CarGetRadarDistance(data[offset + 2] & 0xFF));
        		HandlerMain.radarRml(TypeWC2_Data.CarGetRadarDistance(data[offset + 3] & 0xFF));  
        		HandlerMain.radarRmr(TypeWC2_Data.CarGetRadarDistance(data[offset + 4] & 0xFF)); 
        		HandlerMain.radarRr(TypeWC2_Data.CarGetRadarDistance(data[offset + 5] & 0xFF)); 
        		HandlerMain.radarFl(TypeWC2_Data.CarGetRadarDistance(data[offset + 6] & 0xFF)); 
        		HandlerMain.radarFml(TypeWC2_Data.CarGetRadarDistance(data[offset + 6] & 0xFF));        		 
        		HandlerMain.radarFmr(TypeWC2_Data.CarGetRadarDistance(data[offset + 9] & 0xFF));        		 
        		HandlerMain.radarFr(TypeWC2_Data.CarGetRadarDistance(data[offset + 9] & 0xFF));        		  
        	}
			
			break;
        case (byte) 0xF0:
            HandlerCanbus.canbusVer(new String(data, (offset + 2), size - 2));
            break;
		default:
			break;
		}
	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats,
			String[] strings) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int what, int type)
			throws RemoteException {
	}

}
