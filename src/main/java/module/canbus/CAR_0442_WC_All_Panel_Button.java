/*
 * Turns CAN frames into key events: frame 0x21 carries a button code and state looked up in a code
 * table, and frame 0x22 carries absolute positions of two knobs, turned into repeated step
 * presses. Knob positions persist between frames, and the ACC-on hook added by in() and removed by
 * out() resets both to zero.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;
import module.main.EventMain;

public class CAR_0442_WC_All_Panel_Button extends CanbusBase {
	
	/**
	 * Raw code from the last button frame; TemCanKey holds the table index of the key awaiting
	 * release, 0xff when none.
	 */
	int CanKey = 0xff;
	/**
	 * Press latch, set after a press is sent and cleared whenever a frame takes the release path.
	 */
	int keydown= 0;
	int TemCanKey = 0xff;
	/**
	 * Each row maps a raw button code to the key code given to keyEvent; 0x30 and 0x34 both give
	 * 18.
	 */
	int[][] KeyCanKeyTable = {
			{ 0x01, 0 },
			{ 0x06, 6 },
			{ 0x09, 12 },
			{ 0x10, 16 },
			{ 0x15, 34 },
			{ 0x16, 35 },
			{ 0x19, 3 },
			{ 0x1a, 4 },
			{ 0x20, 1 },
			{ 0x24, 54 },
			{ 0x2a, 29 },
			{ 0x2b, 5 },
			{ 0x30, 18 },
			{ 0x33, 24 },
			{ 0x34, 18 },
			{ 0x35, 26 },
			{ 0x39, 25 },
			{ 0x3b, 2 },
			{ 0x42, 38 },
			{ 0x4b, 21 },
			{ 0x5f, 13 },
	};
	
	
	
	/**
	 * Last seen positions of knob 1 and knob 2, the baselines for the next step count.
	 */
	int turnvalue=0;
	int turnvalue2=0;
	@Override
	public void onHandle(byte[] bytes, int offset, int size) {
		switch (bytes[offset + 1]) {
		case 0x21:
			CanKey = bytes[offset + 2] & 255;
			byte keyst = bytes[offset + 3];
			int i;
			for (i = 0; i < KeyCanKeyTable.length; i++) 
			{
				if (CanKey == KeyCanKeyTable[i][0]) 
				{
					if (CanKey != 0)
					{
						TemCanKey = i;
					}
					break;
				}
			}
			// Only a nonzero state with no press pending sends a press; every other frame,
			// including a second nonzero frame while keydown is 1, takes the release path.
			if ((keyst & 255) != 0&&keydown==0) 
			{
				if (i < KeyCanKeyTable.length) 
				{
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);		
					keydown = 1;
				}
			}
			else 
			{
				// An unknown code never sets TemCanKey, so its release sends nothing.
				if ((TemCanKey < KeyCanKeyTable.length)&&TemCanKey!= 0xff) 
				{
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					
				}
				
				TemCanKey = 0xff;
				keydown=0;
			}
			
			break;
			
		case 0x22:
			
			int turntype = bytes[offset + 2];
			// Byte 3 is an absolute knob position, read unsigned as 0..255.
			int turndate=bytes[offset + 3] & 0xff;
			int z=0;
			switch (turntype) 
			{
			case 0x01: //音量
				if(turndate != turnvalue)
				{
					// The change is taken as the shortest step across the byte boundary, so 255 to 0
					// is one step up and 0 to 255 one step down.
					int d = (byte) (turndate - turnvalue);
					if(d > 0)
					{
						for (z=0; z<d; z++)
						{
							HandlerAnalysis.keyEvent(7, 0);
							HandlerAnalysis.keyEvent(7, 1);
						}
					}
					else if(d < 0)
					{
						for (z=0; z<-d; z++)
						{
							HandlerAnalysis.keyEvent(8, 0);
							HandlerAnalysis.keyEvent(8, 1);
						}
					}
					turnvalue = turndate;
				}
				break;
			case 0x02:
				if(turndate != turnvalue2)
				{
					// Same step rule on turnvalue2, e.g. 250 to 3 gives (byte)(-247) = 9, so key
					// 31 is pressed and released nine times; a drop uses key 30.
					int d = (byte) (turndate - turnvalue2);
					if(d > 0)
					{
						for (z=0; z<d; z++)
						{
							HandlerAnalysis.keyEvent(31, 0);
							HandlerAnalysis.keyEvent(31, 1);
						}
					}
					else if(d < 0)
					{
						for (z=0; z<-d; z++)
						{
							HandlerAnalysis.keyEvent(30, 0);
							HandlerAnalysis.keyEvent(30, 1);
						}
					}
					turnvalue2 = turndate;
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		} //switch end
		
	}
	
	
	@Override
	public void in() {
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistAirControl = 0;
		CANBUS_INFO.mExistRotating = 0;
		EventMain.NE_ACC_ON.addNotify(mAccOnOffInit, 1);
	}
	
	/**
	 * Zeroes both knob baselines on ACC on, so the first position after that is counted from 0.
	 */
	Runnable mAccOnOffInit = new Runnable() {
		
		@Override
		public void run() {
			turnvalue =0;
			turnvalue2 =0;
		}
	};
	
	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(mAccOnOffInit);
	}
	
	@Override
	public void cmd(int type, int[] ints, float[] floats, String[] strings) throws RemoteException {
		
	}
	@Override
	public ModuleObject get(int type, int[] ints, float[] floats, String[] strings) throws RemoteException {
		return null;
	}
	@Override
	public void register(IModuleCallback callback, int updateCode, int value) throws RemoteException {
		
	}
	
}
