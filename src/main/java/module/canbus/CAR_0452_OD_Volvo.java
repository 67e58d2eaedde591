/*
 * Decodes incoming canbus frames, dispatching on the first byte, into key events, bit-field status
 * updates, radar distances and a version string. Key frames look up KeyCanKeyTable and keep the
 * matched row index in TemCanKey between frames, so a later release frame reports the same key
 * that its press reported. Status values go to HandlerCanbus.update under numeric codes and radar
 * values to HandlerMain, while register replays the stored DataCanbus.DATA value for one code.
 * in() subscribes to ACC-on notifications and out() undoes that.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.JumpPage;
import util.ModuleCallbackList;

public class CAR_0452_OD_Volvo extends CanbusBase
{
	/**
	 * Bound for register, which tests against the same literal 98.
	 */
	public static final int U_CNT_MAX = 98;
	/**
	 * Row index of the last pressed table key, or 0xff when none is held; it survives between
	 * frames so a release frame can find the key.
	 */
	int TemCanKey = 0xff;
	int CanKey = 0;
	/**
	 * Each row maps a key code from byte 2 of a 0x20 frame to the number passed to
	 * HandlerAnalysis.keyEvent; codes 0x37, 0x52, 0x53 and 0x5a also appear here but their own
	 * cases take over.
	 */
	int[][] KeyCanKeyTable = {
			{ 1, 7},
			{ 2, 8},
			{ 3, 4},
			{ 4, 3},
			{ 5, 18},
			{ 6, 12},
			{ 7, 2},
			{ 14, 34},
			{ 15, 35},
			{ 16, 32},
			{ 17, 33},
			{ 18, 29},
			{ 32, 49},
			{ 33, 40},
			{ 34, 41},
			{ 35, 42},
			{ 36, 43},
			{ 37, 44},
			{ 38, 45},
			{ 39, 46},
			{ 40, 47},
			{ 41, 48},
			{ 42, 50},
			{ 43, 51},
			{ 52, 24},
			{ 53, 22},
			{ 54, 53},
			{ 55, 5},
			{ 56, 38},
			{ 57, 18},
			{ 61, 56},
			{ 63, 0},
			{ 72, 29},
			{ 73, 32},
			{ 74, 33},
			{ 75, 34},
			{ 76, 35},
			{ 82, 18},
			{ 83, 26},
			{ 90, 6},
	};
	/**
	 * Sets this profile's CANBUS_INFO flags and subscribes Type1Xp1Data.mAccOnOff; out() removes
	 * that subscription and the CONTROL_CAR_ACCON tick.
	 */
	@Override
	public void in()
	{
		CANBUS_INFO.mAppShow = new String[] {
		        "com.valdetra.canbus",
		};
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistCarUI = 0;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
	}

	@Override
	public void out()
	{
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}

	@Override
	public void onHandle(byte[] buf, int offset, int size)
	{
		switch ((buf[offset])&0xFF)
		{
			case 0x20:
				// When the code is absent from the table, the loop leaves idx equal to the table
				// length, which blocks a press below and leaves TemCanKey unchanged.
				CanKey = buf[offset+2]&0xFF;
				int idx = 0;
				for (idx = 0; idx < KeyCanKeyTable.length; idx++)
				{
					if (CanKey == KeyCanKeyTable[idx][0])
					{
						if (CanKey != 0)
							TemCanKey = idx;
						break;
					}
				}
				// The special codes send press (0) and release (1) together on state 1; other
				// codes press on state 1 and release on state 0. Example: key 0x01 with state 1
				// gives keyEvent(7, 0) and TemCanKey 0, then key 0x00 with state 0 gives
				// keyEvent(7, 1) and resets TemCanKey.
				switch (CanKey)
				{
					case 0x37:
						if (((buf[offset+3]&0xFF) == 0x01) && (!JumpPage.isAuxTop()))
						{
							HandlerAnalysis.keyEvent(9, 0);
							HandlerAnalysis.keyEvent(9, 1);
						}
						break;
					case 0x52:
						if ((buf[offset+3]&0xFF) == 0x01)
						{
							// Phone state 4 sends key 18; any other state sends key 3.
							switch (DataBt.sPhoneState) {
							case 4:
								HandlerAnalysis.keyEvent(18, 0);
								HandlerAnalysis.keyEvent(18, 1);
								break;
							default:
								HandlerAnalysis.keyEvent(3, 0);
								HandlerAnalysis.keyEvent(3, 1);
								break;
							}
						}
						break;
					case 0x53:
						if ((buf[offset+3]&0xFF) == 0x01)
						{
							// Phone states 3 to 5 send key 26; any other state sends key 4.
							switch (DataBt.sPhoneState) {
							case 3:
							case 4:
							case 5:
								HandlerAnalysis.keyEvent(26, 0);
								HandlerAnalysis.keyEvent(26, 1);
								break;
							default:
								HandlerAnalysis.keyEvent(4, 0);
								HandlerAnalysis.keyEvent(4, 1);
								break;
							}
						}
						break;
					case 0x5a:
						if (((buf[offset+3]&0xFF) == 0x01) && (!JumpPage.isAuxTop()))
						{
							HandlerAnalysis.keyEvent(6, 0);
							HandlerAnalysis.keyEvent(6, 1);
						}
						break;
					default:
						if ((buf[offset+3]&0xFF) == 0x01)
						{
							if (idx < KeyCanKeyTable.length)
							{
								HandlerAnalysis.keyEvent(KeyCanKeyTable[idx][1], 0);
							}
						}
						else if ((buf[offset+3]&0xFF) == 0x00)
						{
							if (TemCanKey < KeyCanKeyTable.length && TemCanKey!=0xff)
							{
								HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
							}
							// Cleared even when nothing was held, so a repeated release frame
							// sends no event.
							TemCanKey = 0xff;
						}
						break;
				}
				break;
			
			case 0x21:
				// Byte 2 bits 7 to 0, except bit 4, and byte 3 bits 7 to 5 each go to one code;
				// the low nibble of byte 3 goes to code 21 as a value from 0 to 15.
				HandlerCanbus.update(10, new int[] {((buf[offset + 2] >> 7) & 1)});
				HandlerCanbus.update(11, new int[] {((buf[offset + 2] >> 6) & 1)});
				HandlerCanbus.update(12, new int[] {((buf[offset + 2] >> 5) & 1)});
				HandlerCanbus.update(13, new int[] {((buf[offset + 2] >> 3) & 1)});
				HandlerCanbus.update(14, new int[] {((buf[offset + 2] >> 2) & 1)});
				HandlerCanbus.update(65, new int[] {((buf[offset + 2] >> 1) & 1)});
				HandlerCanbus.update(16, new int[] {((buf[offset + 2] >> 0) & 1)});
				HandlerCanbus.update(18, new int[] {((buf[offset + 3] >> 7) & 1)});
				HandlerCanbus.update(19, new int[] {((buf[offset + 3] >> 6) & 1)});
				HandlerCanbus.update(20, new int[] {((buf[offset + 3] >> 5) & 1)});
				HandlerCanbus.update(21, new int[] {((buf[offset + 3]) & 15)});
				
				int temp1 = ((buf[offset + 4]) & 0xFF);
				int temp2 = ((buf[offset + 5]) & 0xFF);
				// If the persist.fyt.reversetemp property is true, bytes 4 and 5 swap, so byte 5
				// feeds code 27 and byte 4 feeds code 28.
				if (SystemProperties.getBoolean("persist.fyt.reversetemp", false))
				{
					temp1 = ((buf[offset + 5]) & 0xFF);
					temp2 = ((buf[offset + 4]) & 0xFF);
				}
				// Raw 0 is sent as -2 and raw 127 as -3; any other byte is sent unchanged, so 40
				// stays 40.
				if (temp1 == 0)
				{
					HandlerCanbus.update(27, new int[] { -2 });
				}
				else if (temp1 == 127)
				{
					HandlerCanbus.update(27, new int[] { -3 });
				}
				else 
				{
					HandlerCanbus.update(27, new int[] { temp1 });
				}
				if (temp2 == 0)
				{
					HandlerCanbus.update(28, new int[] { -2 });
				}
				else if (temp2 == 127)
				{
					HandlerCanbus.update(28, new int[] { -3 });
				}
				else 
				{
					HandlerCanbus.update(28, new int[] { temp2 });
				}
				
				HandlerCanbus.update(53, new int[] {((buf[offset + 6] >> 2) & 1)});
				break;
			
			case 0x22://雷达
				HandlerMain.radarRl(CarGetRadarDistance(buf[offset+2]&0xFF));
				HandlerMain.radarRml(CarGetRadarDistance(buf[offset+3]&0xFF));
				HandlerMain.radarRmr(CarGetRadarDistance(buf[offset+4]&0xFF));
				HandlerMain.radarRr(CarGetRadarDistance(buf[offset + 5]&0xFF));
				break;
			
			case 0x23:
				int fl = buf[offset + 2] & 0xFF;
				int fml = buf[offset + 3] & 0xFF;
				int fmr = buf[offset + 4] & 0xFF;
				int fr = buf[offset + 5] & 0xFF;
				// All four readings at zero send radar(0); otherwise, if any reading changed since
				// the last frame and DataMain.sHostBackcar is 0, radar(1) is sent, radarnum is set
				// to 4 and the CONTROL_CAR_RADAR tick is added.
				if ((fl==0) && (fml==0) && (fmr==0) && (fr==0))
				{
					HandlerMain.radar(0);
				}
				else if (((Type1Xp1Data.RadarFl != fl) || (Type1Xp1Data.RadarFml != fml) || (Type1Xp1Data.RadarFmr != fmr) || (Type1Xp1Data.RadarFr != fr)) && 
						(DataMain.sHostBackcar == 0))
				{
					HandlerMain.radar(1);
					Type1Xp1Data.radarnum = 4;
					HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
				}
				
				// Saved after the comparison so the next frame is compared with this one.
				Type1Xp1Data.RadarFl = fl;
				Type1Xp1Data.RadarFml = fml;
				Type1Xp1Data.RadarFmr = fmr;
				Type1Xp1Data.RadarFr = fr;
				
				HandlerMain.radarFl(CarGetRadarDistance(buf[offset + 2] & 0xFF));
				HandlerMain.radarFml(CarGetRadarDistance(buf[offset + 3] & 0xFF));
				HandlerMain.radarFmr(CarGetRadarDistance(buf[offset + 4] & 0xFF));
				HandlerMain.radarFr(CarGetRadarDistance(buf[offset + 5] & 0xFF));
				break;
			
			case 0x24:
				int b0 = (buf[offset + 2] & 255);
				// With sDriverOnRight 0, bit 6 feeds code 1 and bit 7 feeds code 2; otherwise the
				// two bits swap.
				if (DataCanbus.sDriverOnRight == 0)
				{
					HandlerCanbus.update(1, new int[] {((b0 >> 6) & 1)});
					HandlerCanbus.update(2, new int[] {((b0 >> 7) & 1)});
				}
				else
				{
					HandlerCanbus.update(1, new int[] {((b0 >> 7) & 1)});
					HandlerCanbus.update(2, new int[] {((b0 >> 6) & 1)});
				}
				HandlerCanbus.update(3, new int[] {((b0 >> 4) & 1)});
				HandlerCanbus.update(4, new int[] {((b0 >> 5) & 1)});
				HandlerCanbus.update(5, new int[] {((b0 >> 3) & 1)});
				HandlerCanbus.update(0, new int[] {((b0 >> 2) & 1)});
				break;
			
			case 0x26:
				HandlerCanbus.HandguijNew(buf[offset + 2], buf[offset + 3], false, 0x2710);
				break;
			case 0x6b:
				// Two 2-bit fields: bits 0-1 go to code 29 and bits 2-3 to code 30.
				HandlerCanbus.update(29, new int[] {((buf[offset + 2] >> 0) & 3)});
				HandlerCanbus.update(30, new int[] {((buf[offset + 2] >> 2) & 3)});
				break;
			case 0x7d:
				switch ((buf[offset+2])&0xFF)
				{
					case 0x01:
						Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((buf[offset + 3] >> 3) & 1, (buf[offset + 3] >> 4) & 1, 0);
						// Bits 3 and 4 of byte 3 go to the view helper, then the whole byte goes
						// to the DataCanbus.MCLS callbacks under code 0x419 with sub-code 0xb.
						ModuleCallbackList.update(DataCanbus.MCLS, 0x419, new int[] { 0xb, buf[offset + 3] & 0xff }, null, null);
						break;
				}
				break;
			case 0x30:
				// Uses bytes offset+2 up to offset+size, decoded with the platform default
				// charset.
				HandlerCanbus.canbusVer(new String(buf, offset + 2, size - 2));
				break;
		}
	}
	
	/**
	 * A raw value of 0 gives 10; any other value gives data*9/31 by integer division, so 31 gives
	 * 9, 15 gives 4 and 255 gives 74.
	 */
	int CarGetRadarDistance(int data)
	{
		int t1;
		if (data == 0)
		{
			t1 = 10;
		}
		else
		{
			t1 = (data * 9 / 31);
		}
		return t1;
	}
	
	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException
	{}
	
	@Override
	public ModuleObject get(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException
	{
		return null;
	}
	
	@Override
	public void register(IModuleCallback callback, int updateCode, int registerCode)
			throws RemoteException
	{
		// Answers only codes 0 to 97, with the current DataCanbus.DATA value.
		if ((updateCode >= 0) && (updateCode < 98))
		{
			ModuleCallbackList.update(callback, updateCode, new int[] { DataCanbus.DATA[updateCode] });
		}
	}
}
