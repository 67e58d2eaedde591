/*
 * Decodes incoming canbus frames by their first byte into key events, bit-field and window status,
 * temperature, radar, car-info values, a speed value and a version string, passing them on to
 * HandlerCanbus, HandlerMain and ModuleCallbackList. Keys use a press/release scheme: a press
 * stores the matched table row in TemCanKey, and a later release frame reports that key. cmd
 * forwards command 0 to ToolkitDev.writeMcu, and register replays stored DataCanbus.DATA values
 * for codes below U_CNT_MAX.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0452_OD_Weichai_U70 extends CanbusBase
{
	/**
	 * Car-info codes 99 to 106 lie below U_CNT_MAX, so register answers them.
	 */
	public static final int U_CARINFO_BEGIN = 98;
	public static final int U_CARINFO_D40_D0_B7 = 99;
	public static final int U_CARINFO_D40_D0_B6 = 100;
	public static final int U_CARINFO_D40_D1_B70 = 101;
	public static final int U_CARINFO_D40_D2_B70 = 102;
	public static final int U_CARINFO_D40_D3_B70 = 103;
	public static final int U_CARINFO_D40_D4_D5 = 104;
	public static final int U_CARINFO_D40_D6_D7 = 105;
	public static final int U_CARINFO_D40_D8_D9_D10 = 106;
	public static final int U_CNT_MAX = 107;
	int TemCanKey = 0xff;
	int CanKey = 0;
	
	/**
	 * Maps byte 2 of a 0x21 frame to a keyEvent number; code 0x06 is listed, but its own case
	 * handles it.
	 */
	int[][] KeyCanKeyTable = {
		{ 0x01, 7 },
		{ 0x02, 8 },
		{ 0x03, 3 },
		{ 0x04, 4 },
		{ 0x06, 12 },
		{ 0x07, 2 },
		{ 0x09, 18 },
		{ 0x0A, 26 },
		{ 0x0B, 13 },
		{ 0x0C, 62 }
	};
	@Override
	public void onHandle(byte[] buf, int offset, int size)
	{
		switch (buf[offset])
		{
			case 0x21:
				CanKey = buf[offset+2]&0xFF;
				int idx = 0;
				for (idx = 0; idx < KeyCanKeyTable.length; idx++) {
					if (CanKey == KeyCanKeyTable[idx][0]) {
						if (CanKey != 0)
							TemCanKey = idx;
						break;
					}
				}

				switch (CanKey)
				{
					// On state 1 this sends press and release together: key 26 in phone states 3
					// to 5, otherwise key 12. Other codes press on state 1 and release on state 0,
					// so code 0x0A with state 1 gives keyEvent(26, 0), and a later code-0 frame
					// with state 0 gives keyEvent(26, 1).
					case 6:
						if ((buf[offset+3] & 0xFF) == 1) {
							switch (DataBt.sPhoneState) {
								case 3:
								case 4:
								case 5:
									HandlerAnalysis.keyEvent(26, 0);
									HandlerAnalysis.keyEvent(26, 1);
									break;
								default:
									HandlerAnalysis.keyEvent(12, 0);
									HandlerAnalysis.keyEvent(12, 1);
									break;
							}
						}
						break;
					default:
						if ((buf[offset+3] & 0xFF) == 1) {
							if (idx < KeyCanKeyTable.length) {
								HandlerAnalysis.keyEvent(KeyCanKeyTable[idx][1], 0);
							}
						}
						else if ((buf[offset+3] & 0xFF) == 0) {
							if (TemCanKey < KeyCanKeyTable.length && TemCanKey!=0xff) {
								HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
							}
							TemCanKey = 0xff;
						}
						break;
				}
				break;
			
			case 0x23:
				// Byte 2 bits 7 to 0 go one each to codes 10, 11, 12, 68, 13, 72, 16 and 65.
				HandlerCanbus.update(10, new int[] {((buf[offset + 2] >> 7) & 1)});
				HandlerCanbus.update(11, new int[] {((buf[offset + 2] >> 6) & 1)});
				HandlerCanbus.update(12, new int[] {((buf[offset + 2] >> 5) & 1)});
				HandlerCanbus.update(68, new int[] {((buf[offset + 2] >> 4) & 1)});
				HandlerCanbus.update(13, new int[] {((buf[offset + 2] >> 3) & 1)});
				HandlerCanbus.update(72, new int[] {((buf[offset + 2] >> 2) & 1)});
				HandlerCanbus.update(16, new int[] {((buf[offset + 2] >> 1) & 1)});
				HandlerCanbus.update(65, new int[] { ((buf[offset + 2] >> 0) & 1) });
				
				int windows_left = 0;
				int windows_right = 0;
				int windows_front = 0;
				// Byte 3 is an enumeration: 1 sets right, 2 right and front, 3 front, 4 left and
				// front, 5 left; any other value leaves all three at 0.
				switch ((buf[offset + 3])&0xFF)
				{
					case 1:
						windows_right = 1;
						break;
					case 2:
						windows_right = 1;
						windows_front = 1;
						break;
					case 3:
						windows_front = 1;
						break;
					case 4:
						windows_left = 1;
						windows_front = 1;
						break;
					case 5:
						windows_left = 1;
						break;
				}
				
				HandlerCanbus.update(18, new int[] {windows_left});
				HandlerCanbus.update(19, new int[] {windows_right});
				HandlerCanbus.update(20, new int[] {windows_front});
				// Byte 4 goes whole to code 21; byte 5 is not read.
				HandlerCanbus.update(21, new int[] { ((buf[offset + 4])&0xFF) });
				
				// Byte 6 feeds codes 27 and 28 alike: 0 sends -2, 0x1e sends -3, and anything else
				// its raw value.
				if ((buf[offset+6]&0xFF) == 0x00)
				{
					HandlerCanbus.update(27, new int[] { -2 });
					HandlerCanbus.update(28, new int[] { -2 });
				}
				else if ((buf[offset+6]&0xFF) == 0x1e)
				{
					HandlerCanbus.update(27, new int[] { -3 });
					HandlerCanbus.update(28, new int[] { -3 });
				}
				else
				{
					HandlerCanbus.update(27, new int[] { buf[offset + 6] & 0xFF });
					HandlerCanbus.update(28, new int[] { buf[offset + 6] & 0xFF });
				}
				break;
			
			case 0x26:
				HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(buf[offset + 2] & 0xFF));
				HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(buf[offset + 3] & 0xFF));
				HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(buf[offset + 4] & 0xFF));
				HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(buf[offset + 5] & 0xFF));
				break;
			
			case 0x28:
				// Bits 6 and 7 go to codes 1 and 2 in an order chosen by sDriverOnRight; bits 4, 5
				// and 3 go to codes 3, 4 and 5.
				int b0 = (buf[offset + 2] & 0xFF);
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
				break;
			
			case 0x29:
				// Byte 3 is passed before byte 2.
				HandlerCanbus.HandguijNew5((buf[offset + 3] & 0xFF), (buf[offset + 2] & 0xFF), 7744, false, 5705);
				break;
			case 0x40:
				HandlerCanbus.update(U_CARINFO_D40_D0_B7, new int[] {((buf[offset + 2] >> 7) & 1)});
				HandlerCanbus.update(U_CARINFO_D40_D0_B6, new int[] {((buf[offset + 2] >> 6) & 1)});

				// A set top bit folds the byte to 255 - temp and subtracts; otherwise the value
				// adds, so 0x05 gives 1050, 0xFB gives 960 and 0xFF gives 1000.
				int temp = buf[offset + 3] & 0xFF;
				int negtemp = 0;
				if ((temp & 128) > 0)
				{
					negtemp = 1;
					temp = 255 - temp;
				}
				else 
				{
					negtemp = 0;
				}

				if (negtemp == 1) {
					temp = 1000 - (temp * 10);
				} else {
					temp = 1000 + (temp * 10);
				}
				HandlerMain.tempOut(temp);
				HandlerCanbus.update(U_CARINFO_D40_D2_B70, new int[] { buf[offset + 4] & 0xFF });
				HandlerCanbus.update(U_CARINFO_D40_D3_B70, new int[] { buf[offset + 5] & 0xFF });
				// Bytes 6-7 and 8-9 are big-endian 16-bit values, so 0x01 0x2C gives 300; bytes
				// 10-12 form a big-endian 24-bit value.
				HandlerCanbus.update(U_CARINFO_D40_D4_D5, new int[] { ((buf[offset + 6]<<8) & 0xFF00) | (buf[offset + 7] & 0xFF) });
				HandlerCanbus.update(U_CARINFO_D40_D6_D7, new int[] { ((buf[offset + 8]<<8) & 0xFF00) | (buf[offset + 9] & 0xFF) });
				HandlerCanbus.update(U_CARINFO_D40_D8_D9_D10, new int[] { ((buf[offset + 10]<<16) & 0xFF0000) | ((buf[offset + 11]<<8) & 0xFF00) | (buf[offset + 12] & 0xFF) });
				break;
			case 0x7d:
				switch ((buf[offset+2])&0xFF)
				{
					case 0x01:
						// The persist.fyt.leftrightlighttype property picks the helper that gets
						// bits 3 and 4 of byte 3; 0 or unset picks CanbusRightAndLeft360View.
						if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0)
						{
							Type1Xp1Data.CanbusRightAndLeft360View((buf[offset + 3] >> 3) & 1,
							(buf[offset + 3] >> 4) & 1, 0);
						}
						else
						{
							Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((buf[offset + 3] >> 3) & 1,
							(buf[offset + 3] >> 4) & 1, 0);
						}
						ModuleCallbackList.update(DataCanbus.MCLS, 0x419, new int[] { 0xb, buf[offset + 3] & 0xff }, null, null);
						break;
					case 0x03:
						// Bytes 3 and 4 form a little-endian value divided by 100, so 0x10 0x27
						// (10000) gives 100.
						int speedvalue = ((buf[offset + 3] & 0xff) + ((buf[offset + 4] << 8) & 0xff00)) / 100;
						HandlerCanbus.update(1031, new int[] { speedvalue });
						ModuleCallbackList.update(DataCanbus.MCLS, 0x419, new int[] { 1, speedvalue }, null, null);
						break;
				}
				break;
			case 0x7f:
				// Uses bytes offset+2 up to offset+size in the default charset.
				HandlerCanbus.canbusVer(new String(buf, offset + 2, size - 2));
				break;
		}
	}
	
	/**
	 * Subscribes mAccOnOff, then sets the CANBUS_INFO flags; out() removes the subscription and
	 * the CONTROL_CAR_ACCON tick.
	 */
	@Override
	public void in()
	{
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
		CANBUS_INFO.mAppShow = new String[] {
		        "com.valdetra.canbus",
		};
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistAirControl = 1;
		CANBUS_INFO.mExistParonama = 0;
	}
	
	@Override
	public void out()
	{
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}
	
	@Override
	public void cmd(int what, int[] value, float[] floats, String[] strings)
			throws RemoteException
	{
		// Command 0 needs at least two values, or value[1] throws ArrayIndexOutOfBoundsException;
		// any other code does nothing.
		switch (what)
		{
			case 0x00:
				ToolkitDev.writeMcu(0xe3, 0x8a, 2, value[0], value[1]);
				break;
			default:
				break;
		}
	}
	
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
		// Only codes 0 to 106 get their current DataCanbus.DATA value.
		if ((updateCode >= 0) && (updateCode < 107))
		{
			ModuleCallbackList.update(callback, updateCode, new int[] { DataCanbus.DATA[updateCode] });
		}
	}
}
