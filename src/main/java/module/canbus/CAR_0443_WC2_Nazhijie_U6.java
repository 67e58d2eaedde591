/*
 * Decodes CAN frames into key events and stored values: 0x11 and 0x21 carry key codes looked up in
 * two tables, 0x1a fault bits, 0x1e mileage figures, 0x31 door and air-conditioning state, 0x78 a
 * side-video flag. Both key paths share the Longtime latch, which a 100 ms tick counts up after
 * each press, so a key still reported as pressed can send its press again after about half a
 * second. cmd() writes to the MCU and register() pushes a stored slot value to a new callback.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;

import util.ModuleCallbackList;

public class CAR_0443_WC2_Nazhijie_U6 extends CanbusBase {
	
	int CanKey = 255;
	int TemCanKey = 0xff;
	int[][] KeyCanKeyTable ={
			{ 1, 7 },
			{ 2, 8 },
			{ 0x0b, 2 },
	};

	
	
	/**
	 * Table for 0x21 frames, keyed by byte 2; 0x2b and 0x2f both map to 9.
	 */
	int[][] KeyCanKeyTable2 ={
			{ 2, 3 },
			{ 3, 4 },
			{ 0x06, 6 },
			{ 0x09, 12},
			{ 0x2b, 9 },
			{ 0x2c, 2 },
			{ 0x2f, 9 },
			{ 0x45, 7 },
			{ 0x46, 8 },
	};
	
	int CanKey2 = 255;
	int TemCanKey2 = 0xff;
	/**
	 * Shared press latch and tick counter: 0 lets a press through, a press sets 1, and
	 * CONTROL_BUTTOM_LONG raises it each tick.
	 */
	byte Longtime = 0;
	public static final int U_CARSET_SIDE_VIDEO = 98;
	public static final int U_CARSET_PREV_MILE = 99;
	public static final int U_CARSET_NEXT_MILE = 100;
	public static final int U_CARSET_NEXT_MILE_DISTANCE = 101;
	/**
	 * One past the highest data slot register() will report, so the four slots above are covered.
	 */
	public static final int U_CNT_MAX = 102;

	@Override
	public void onHandle(byte[] bytes, int offset, int size) {
		switch (bytes[offset + 1]) {
		case (byte) 0xf0:
			HandlerCanbus.canbusVer(new String(bytes, offset + 2, size - 2));
			break;
		case 0x11:
			byte keyCode = bytes[offset + 4];
			CanKey = keyCode & 255;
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
			if (CanKey != 0) 
			{
				// A press needs Longtime at 0, so while a press from either table is pending,
				// presses from both are dropped until a release or the tick timeout clears it.
				if (i < KeyCanKeyTable.length &&Longtime == 0) 
				{
					Longtime = 1;
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					HandlerAnalysis.add100msTick(CONTROL_BUTTOM_LONG);
				}
			} 
			else
			{
				if ((TemCanKey < KeyCanKeyTable.length)&&TemCanKey!= 0xff) 
				{
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
					Longtime = 0;
				}
				TemCanKey = 0xff;

			}
			break;
		case 0x1a://26
			int airsystems = bytes[offset + 3];
			// Bits 7 and 6 swap between slots 1 and 2 when sDriverOnRight is nonzero.
			if(DataCanbus.sDriverOnRight==0)
			{
				HandlerCanbus.update(1, new int[]{((airsystems>>7) & 0x01)});   //气囊故障
				HandlerCanbus.update(2, new int[]{((airsystems>>6) & 0x01)});   //EPB故障
				
			}
			else
			{
				HandlerCanbus.update(1, new int[]{((airsystems>>6) & 0x01)});  //气囊故障
				HandlerCanbus.update(2, new int[]{((airsystems>>7) & 0x01)});	//EPB故障
			}
		HandlerCanbus.update(3, new int[]{((airsystems>>5) & 0x01)}); //CVT故障
		HandlerCanbus.update(4, new int[]{((airsystems>>4) & 0x01)}); 	//电池故障
		HandlerCanbus.update(5, new int[]{((airsystems>>3) & 0x01)}); //事故报警
		HandlerCanbus.HandguijNew(bytes[offset + 9], bytes[offset + 8], true, 540);
			break;
		case 0x1e:
			// Big-endian fields: bytes 5 to 7 form a 24-bit value and bytes 8-9 and 10-11 16-bit
			// ones, e.g. 0x01, 0x02, 0x03 gives 66051; masking each shifted byte keeps a
			// sign-extended byte from setting higher bits.
			HandlerCanbus.update(U_CARSET_PREV_MILE, new int[]{(bytes[offset + 5] << 16) & 0x00ff0000 | (bytes[offset + 6] << 8) & 0x0000ff00| bytes[offset + 7] & 0x000000ff });
			HandlerCanbus.update(U_CARSET_NEXT_MILE, new int[]{(bytes[offset + 8] << 8) & 0xff00 | bytes[offset + 9] & 0xff });
			HandlerCanbus.update(U_CARSET_NEXT_MILE_DISTANCE, new int[]{(bytes[offset + 10] << 8) & 0xff00 | bytes[offset + 11]  & 0xff });
			break;
		case 0x21:
			keyCode = bytes[offset + 2];
			CanKey2 = keyCode & 255;
			int z;
			for (z = 0; z < KeyCanKeyTable2.length; z++) 
			{
				if (CanKey2 == KeyCanKeyTable2[z][0]) 
				{
					if (CanKey2 != 0)
					{
						TemCanKey2 = z;
					}
					break;
				}
			}
			if (CanKey2 != 0) 
			{
				if (z < KeyCanKeyTable2.length &&Longtime == 0) 
				{
					Longtime = 1;
					HandlerAnalysis.keyEvent(KeyCanKeyTable2[z][1], 0);
					HandlerAnalysis.add100msTick(CONTROL_BUTTOM_LONG);
				}
			} 
			else
			{
				if ((TemCanKey2 < KeyCanKeyTable2.length)&&TemCanKey2!= 0xff) 
				{
					HandlerAnalysis.keyEvent(KeyCanKeyTable2[TemCanKey2][1], 1);
					HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
					Longtime = 0;
				}
				TemCanKey2 = 0xff;

			}
			break;
		case 0x31: //49
			HandlerCanbus.update(10, new int[]{(bytes[offset + 2] >> 6) & 0x01});    //左前门
			HandlerCanbus.update(11, new int[]{(bytes[offset + 2] >> 0) & 0x01});	//安全带
			HandlerCanbus.update(12, new int[]{(bytes[offset + 3] >> 4) & 0x01}); 	//右后门
			HandlerCanbus.update(65, new int[]{(bytes[offset + 4] >> 4) & 0x01}); 	//BSM
			HandlerCanbus.update(77, new int[]{bytes[offset + 6] & 0xff}); 	//空调请求
			int win=0;
			int body_foot=0;
			int foot=0;
			// 0x05 sets body_foot and foot, 0x06 body_foot, 0x03 foot, 0x0c win and foot; any
			// other value leaves all three at 0.
			switch (bytes[offset + 6] & 0xff) 
			{
			case 0x05:
				body_foot=1;
				foot=1;
				break;
			case 0x06:
				body_foot=1;
				break;
			case 0x03:
				foot=1;
				break;
			case 0x0c:
				win=1;
				foot=1;
				break;
			default:
				break;
			}
			HandlerCanbus.update(18, new int[]{win});
			HandlerCanbus.update(19, new int[]{body_foot});
			HandlerCanbus.update(20, new int[]{foot});
			HandlerCanbus.update(21, new int[]{bytes[offset + 7] & 0xff});
			HandlerCanbus.update(27, new int[]{bytes[offset + 8] & 0xff});
			break;
		case 0x78: //120
			HandlerCanbus.update(U_CARSET_SIDE_VIDEO, new int[]{(bytes[offset + 9] >> 0) & 0x01});
			break;
		default:
			break;
		}

	}

	/**
	 * From 1 Longtime reaches 6 on the fifth tick, then the tick stops itself and clears Longtime
	 * so the next nonzero key frame sends a new press.
	 */
	private Runnable CONTROL_BUTTOM_LONG = new Runnable() {
		
		@Override
		public void run() {
			Longtime++;
			if(Longtime>5)
			{
				HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
				Longtime = 0;
			}
			
		}
	};
	

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus",};   //要设置app的包名;
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 0;
	}

	@Override
	public void out() {
		
	}
	
	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		switch (cmdCode) {
		case 0:
			// ints must hold at least two values, or an ArrayIndexOutOfBoundsException is thrown;
			// other codes do nothing.
			ToolkitDev.writeMcu(0xe3, 2, 0x6e,ints[0],ints[1]);
			break;
		default:
			break;
		}
		
	}
	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		return null;
	}
	
	@Override
	public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
		// Codes outside 0 to 101 are ignored; others get the current DataCanbus value at once.
		if(updateCode >=0 && updateCode < U_CNT_MAX){
			ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
		}
	}

}
