/*
 * Decodes CAN frames for another profile that has no display output, so in() only sets the
 * CANBUS_INFO flags and out() does nothing. A 0x73 frame writes body, parking and temperature ids
 * through HandlerCanbus and HandlerMain. In server-analysis mode, a 0x72 frame turns key bytes
 * into press and release events through HandlerAnalysis. The key state is shared with the 100 ms
 * CONTROL_BUTTOM_LONG tick, which resets Longtime so that a still-held key can be pressed again.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0009_WC1_BenTengB50 extends CanbusBase {

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 0;
	}

	@Override
	public void out() {}

	@Override
	public void onHandle(byte[] buf, int offset, int len) {
		int nType = buf[offset + 1];
		switch (nType) {
		case (byte) 0xF0:
			HandlerCanbus.canbusVer(new String(buf,offset+2,len-2));
			break;
		
		case 0x72:
			if (DataCanbus.isAnalysisByServer()) {
				// A listed nonzero key byte stores its row in TemCanKey and sends one press while
				// Longtime is 0. Key byte 0 sends the release for the stored row once, stops the
				// tick and resets TemCanKey to 255.
				CanKey = (buf[offset + 4]) & 0xff;
				int i = 0;
				while (i < KeyCanKeyTable.length) {
					
					if (CanKey != KeyCanKeyTable[i][0]) {
						i++;
						continue;
					}
					if (CanKey != 0)
						TemCanKey = i;
					break;
				}
				if (CanKey != 0) {
					if (i < KeyCanKeyTable.length && Longtime == 0) {
						Longtime++;
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
						HandlerAnalysis.add100msTick(CONTROL_BUTTOM_LONG);
					}
				} else {
					if (TemCanKey < KeyCanKeyTable.length
							&& TemCanKey != 255){
							HandlerAnalysis.keyEvent(
									KeyCanKeyTable[TemCanKey][1], 1);
							HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
							Longtime = 0;
					}
					TemCanKey = 255;
				}
			}
			break;
		case 0x73:
			int data1 = buf[offset + 2];
			int data2 = buf[offset + 3];
			
			// Bit 6 of byte 2 goes to id 10. Bits 4 and 5 make id 12 equal 2 when both are set, 1
			// when one is set and 0 when neither is.
			HandlerCanbus.update(10, new int[]{(data1 >> 6) & 1});// 巡航
			// 雨滴
			if (((data1 >> 4) & 3) == 3)
				HandlerCanbus.update(12, new int[]{2});
			else
				HandlerCanbus.update(12, new int[]{((data1 >> 4) & 3) == 0 ? 0 : 1});
			
			// Bit 3 goes to id 13. From byte 3, id 11 keeps both top bits as a value from 0 to 3,
			// while the doors use single bits.
			HandlerCanbus.update(13, new int[]{(data1 >> 3) & 1});

			// 手刹
			HandlerCanbus.update(11, new int[]{(data2 >> 6) & 3});
			HandlerCanbus.update(16, new int[]{(data2 >> 5) & 1});// 左门
			HandlerCanbus.update(65, new int[]{(data2 >> 4) & 1});// 右门
			
			data1 = buf[offset + 4];
			
			// Only byte 4 is decoded, into id 27. The signed (byte)0xff case matches -1, and raw
			// 0xff, 0x00 and 0x01 map to -3, -1 and -2. Other values become ten times the low
			// seven bits, plus 5 if bit 7 is set; for example, 0x14 gives 200.
			switch (data1) {
			case (byte)0xff:
				HandlerCanbus.update(27, new int[]{-3});
				break;
			case 0x00:
				HandlerCanbus.update(27, new int[]{-1});
				break;
			case 0x01:
				HandlerCanbus.update(27, new int[]{-2});
				break;
			default:
				int tempature = (((data1 & 0x7f) * 10) + (((data1 >> 7) & 1) * 5));
				HandlerCanbus.update(27, new int[]{tempature});
				break;
			}
			
			// 驻车
			data1 = buf[offset + 6];
			// From byte 6, bits 6, 5 and 4 go to ids 20, 19 and 18, and the low nibble goes to id
			// 21.
			HandlerCanbus.update(20, new int[]{(data1 >> 6) & 1});
			HandlerCanbus.update(19, new int[]{(data1 >> 5) & 1});
			HandlerCanbus.update(18, new int[]{(data1 >> 4) & 1});
			
			HandlerCanbus.update(21, new int[]{(data1 & 0xf)});
			
			
			// 车外温度
			 if(DataCanbus.isAnalysisByServer()){
			 // Bit 7 is masked off and never checked, so every frame publishes 1000 + (raw - 40) *
			 // 10; for example, raw 0x1E gives 900. Raw 0 gives 600, which the > 600 check drops.
			 int wendu = buf[offset + 8] & 0x7f;
			 int modelwendu = 0;
			 if (wendu >= 0x28) {
			 modelwendu = 1000 + (wendu - 0x28) * 10;
			 } else {
			 modelwendu = 1000 - (0x28 - wendu) * 10;
			 }
			 if(modelwendu>600){
			 HandlerMain.tempOut(modelwendu);
			 }
			 }
			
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
	public void register(IModuleCallback cb, int what, int old)
			throws RemoteException {
		if (what >= 0 && what < U_CNT_MAX) {
			ModuleCallbackList.update(cb, what, new int[]{DataCanbus.DATA[what]});
		}
	}
	
	public static final int U_CNT_MAX = 98;
	
	
	int CanKey = 0;
	int TemCanKey = 255;
	/**
	 * Maps a key byte to a keyEvent code; this profile lists six keys.
	 */
	int[][] KeyCanKeyTable = { 
			{ 1, 7 }, { 2, 8 }, { 3, 12 }, 
			{10, 5}, {13, 32}, { 14, 33 },};
	
	/**
	 * Counts 100 ms ticks after a press; the tick sets it back to 0 once it passes 5.
	 */
	byte Longtime = 0;
	private Runnable CONTROL_BUTTOM_LONG = new Runnable() {
		public void run() {
				Longtime++ ;
				if(Longtime > 5){
					HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
					Longtime = 0;
				}
				
		}
	};
}
