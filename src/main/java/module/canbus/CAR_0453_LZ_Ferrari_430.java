/*
 * Decodes frames from the car's CAN interface into key events, numbered status slots and a version
 * string, and forwards one command from the app side to the MCU. onHandle switches on the first
 * byte of each frame and reads the payload from two bytes later. ACC handling reuses the shared
 * Type1Xp1Data runnables, registered in in() and removed in out(). CanKey and TemCanKey carry key
 * state between frames.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;

import util.ModuleCallbackList;

public class CAR_0453_LZ_Ferrari_430 extends CanbusBase {
	public static final int U_CNT_MAX =98;

	int CanKey = 0;
	// {CAN key code, key event code}
	int[][] KeyCanKeyTable ={
			{1,7},
			{2,8},
			{3,4},
			{4,3},
			{5,0},
			{6,1},
			{7,2},
			{8,13},
			{9,18},
			{10,26},
			{11,12},
			{12,7},
			{13,8},
			{14,31},
			{15,30},
			};

	/**
	 * Row index of the last pressed table key, or 0xff when no press is pending.
	 */
	int TemCanKey = 0xff;

	@Override
	public void onHandle(byte[] buf, int off, int len) {
		switch (buf[off]) {	
		case 0x20:
			int save201 = buf[off+2];
			int save202 = buf[off+3];
			
			CanKey = save201 & 0x000000FF;
			int i = 0;
			for(i=0;i<KeyCanKeyTable.length;i++)
			{
				if(CanKey != KeyCanKeyTable[i][0])
					continue;
				else 
				{
					if(CanKey !=0)
						TemCanKey = i;
					break;
				}		
			}
			switch (CanKey) 
			{
				// Keys 12 to 15 treat byte 3 as a count, sending that many presses of events 7, 8,
				// 31 or 30 and then one release; count 0 gives only the release.
				case 12:
					for (int j = 0; j < (save202 & 0x000000FF); j++)
						HandlerAnalysis.keyEvent(7, 0);
					HandlerAnalysis.keyEvent(7, 1);
					break;
				case 13:
					for (int j = 0; j < (save202 & 0x000000FF); j++)
						HandlerAnalysis.keyEvent(8, 0);
					HandlerAnalysis.keyEvent(8, 1);
					break;
				case 14:
					for (int j = 0; j < (save202 & 0x000000FF); j++)
						HandlerAnalysis.keyEvent(31, 0);
					HandlerAnalysis.keyEvent(31, 1);
					break;
				case 15:
					for (int j = 0; j < (save202 & 0x000000FF); j++)
						HandlerAnalysis.keyEvent(30, 0);
					HandlerAnalysis.keyEvent(30, 1);
					break;
				default:
					// Other keys treat byte 3 as a state: 1 presses the mapped event, 0 releases
					// the remembered row, and any other value is ignored.
					if((save202 & 0x000000FF) == 1)
					{
						if(i<KeyCanKeyTable.length)
							HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
					else 
					{
						if((save202 & 0x000000FF) == 0)
						{
							if(TemCanKey<KeyCanKeyTable.length && TemCanKey!=0xff)
							{
								HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
							}
							TemCanKey = 0xff;
						}
					}
					break;
			}
			break;
		case 0x28:
			int save700 = buf[off+2] & 0x000000ff;
			int save701 = buf[off+3] & 0x000000ff;
			// Bits 7, 5 and 1 of byte 2 feed slots 10, 12 and 65.
			HandlerCanbus.update(10, new int[]{(save700>>7) &0x00000001});
			HandlerCanbus.update(12, new int[]{(save700>>5) &0x00000001});
			HandlerCanbus.update(65, new int[]{(save700>>1) &0x00000001});
			
			// Bits 7 down to 3 of byte 3 feed slots 18, 19, 20, 49 and 13, and its low three bits
			// give slot 21 a value from 0 to 7.
			HandlerCanbus.update(18, new int[]{(save701>>7) &0x00000001});
			HandlerCanbus.update(19, new int[]{(save701>>6) &0x00000001});
			HandlerCanbus.update(20, new int[]{(save701>>5) &0x00000001});
			HandlerCanbus.update(49, new int[]{(save701>>4) &0x00000001});
			HandlerCanbus.update(13, new int[]{(save701>>3) &0x00000001});
			HandlerCanbus.update(21, new int[]{(save701 & 0x07)});
			

			int save703 = buf[off+4] & 0x000000ff;
			// Raw 0 and 0xFF become the markers -2 and -3 for slot 27; any other byte passes
			// through.
			if(save703 == 0x00){
				HandlerCanbus.update(27, new int[]{-2});
			}
			else if(save703 == 0xff){
				HandlerCanbus.update(27, new int[]{-3});
			}
			else
				HandlerCanbus.update(27, new int[]{save703});
			break;
		case 0x30:
            // Takes len-2 bytes from the start of the payload and decodes them with the platform
            // default charset.
            String canvers = new String(buf, off+2, len-2);
			HandlerCanbus.canbusVer(canvers);	
			break;			
		}
	}

	@Override
	public void in() {
        // Unlike the other modules, this one lists a single app in mAppShow.
        CANBUS_INFO.mAppShow = new String[]{
                "com.valdetra.canbus"
        };
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);

		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistCarRadio =0;
		CANBUS_INFO.mExistRotating =0;
		CANBUS_INFO.mExistAirControl = 1;
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data. CONTROL_CAR_ACCON);
	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		switch (what) 
		{
			// Command 0 writes ints[0] to the MCU, so it needs at least one element; other command
			// codes do nothing.
			case 0:
				ToolkitDev.writeMcu(0XE3,0xE0, 1, ints[0]);
				break;
		}
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int what, int arg1)
			throws RemoteException {
		// Sends the stored value of slot what to the new callback at once; slots outside 0 to 97
		// are ignored.
		if(what>=0 && what<U_CNT_MAX)
			ModuleCallbackList.update(cb, what, new int[]{DataCanbus.DATA[what]});

	}

}
