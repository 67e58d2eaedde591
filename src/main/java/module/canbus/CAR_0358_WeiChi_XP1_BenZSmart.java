/*
 * Decodes frames chosen by the first byte. These are key press and release frames, a 0x21 frame
 * whose bits and fan level go to update codes, a 0x24 frame whose six bits fill codes 0 to 5, a
 * 0x26 frame passed to HandguijNew, and a 0x30 version string. in() only sets the capability
 * flags, and register() replays DataCanbus.DATA for codes below 97.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;

import util.ModuleCallbackList;

public class CAR_0358_WeiChi_XP1_BenZSmart extends CanbusBase {
	public static final int U_CNT_MAX = 97;
	public CAR_0358_WeiChi_XP1_BenZSmart() {
	}

	int[][] KeyCanKeyTable = new int[][] {
		{ 0x01, 7 },
		{ 0x02, 8 },
		{ 0x03, 4 },
		{ 0x04, 3 },
		{ 0x05, 18 },
		{ 0x06, 12 },
		{ 0x07, 2 },
		};

	int CanKey = 0;
	/**
	 * A release uses the row last stored here by a matched code, and its starting value is 0, the
	 * first row.
	 */
	int TemCanKey;

	@Override
	public void onHandle(byte[] data, int offset, int len) {
		switch (data[offset + 0]) {
		case 0x20:// 按键
			if (DataCanbus.isAnalysisByServer()) {
				int Data1 = data[offset + 3] & 0xff;
				CanKey = data[offset + 2] & 0xff;
				int i = 0;
				for (i = 0; i < KeyCanKeyTable.length; i++) {
					if (CanKey == KeyCanKeyTable[i][0]) {
						if (CanKey != 0) {
							TemCanKey = i;
						}
						break;
					}
				}
				// A nonzero byte 3 presses the current code if it is in the table, and zero sends
				// a release for the stored row.
				if (Data1 != 0x00) {
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
				} else {
					if (i <= KeyCanKeyTable.length)	{
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					}
				}
			}
			break;
		case 0x21:
			{
			int byte0, byte1;
			int data1,data0,data2;
			data0=(data[offset + 2]&0xff);
			data1=(data[offset + 3]&0xff);
			data2=(data[offset + 4]&0xff);

			// The cast binds before the shift and the mask comes last, so 0x80 becomes -128, >>7
			// gives -1, and &0x01 gives 1. Each code therefore gets 0 or 1.
			byte0=(byte)data0>>7&0x01;
			HandlerCanbus.update(10, new int[]{byte0});
			byte0=(byte)data0>>6&0x01;
			HandlerCanbus.update(11, new int[]{byte0});
			byte0=data0>>5&0x01;
			HandlerCanbus.update(12, new int[]{byte0});
			byte0=data0>>4&0x01;
			HandlerCanbus.update(13, new int[]{byte0});
			byte0=data0>>3&0x01;
			HandlerCanbus.update(16, new int[]{byte0});
			byte0=data0>>1&0x01;
			HandlerCanbus.update(65, new int[]{byte0});
	
			byte1=(byte)data1>>7&0x001;
			HandlerCanbus.update(18, new int[]{byte1});
			byte1=(byte)data1>>6&0x01;
			HandlerCanbus.update(19, new int[]{byte1});
			byte1=data1>>5&0x01;
			HandlerCanbus.update(20,new int[]{byte1});
			// The whole low nibble of byte 3 is published under code 21 as a value from 0 to 15.
			byte1=data1&0x0f;
			HandlerCanbus.update(21, new int[]{byte1});

			// 0x00 publishes -2, 0x1F publishes -3, and 1 to 17 map to 36 to 52, so 5 becomes 40.
			// Any other value leaves code 27 unchanged.
			switch (data2) {//风量
			case 0x00:
				HandlerCanbus.update(27, new int[]{-2});
				break;
			case 0x1F:
				HandlerCanbus.update(27, new int[]{-3});
				break;
			default:
				if (data2 >= 1 && data2 <= 17) {
					HandlerCanbus.update(27, new int[]{data2 - 1 + 36});
				}
				break;
			}
			}
			break;
			case 0x24:
			{
			int data1;
			int byte0;
			data1=(data[offset + 3]&0xff);

			byte0=(byte)data1>>5&0x01;
			HandlerCanbus.update(0, new int[]{byte0});
			byte0=data1>>4&0x01;
			HandlerCanbus.update(5, new int[]{byte0});
			byte0=data1>>3&0x01;
			HandlerCanbus.update(4,new int[]{byte0});
			byte0=data1>>2&0x01;
			HandlerCanbus.update(3,new int[]{byte0});
			byte0=data1>>1&0x01;
			// Bits 1 and 0 go to codes 2 and 1 for a left-hand driver, and to codes 1 and 2 when
			// sDriverOnRight is nonzero.
			if(DataCanbus.sDriverOnRight == 0)//左驾
			{		
				HandlerCanbus.update(2, new int[]{byte0});
				byte0=data1&0x01;
				HandlerCanbus.update(1,new int[]{byte0});
			}
			else
			{
				HandlerCanbus.update(1, new int[]{byte0});
				byte0=data1&0x01;
				HandlerCanbus.update(2,new int[]{byte0});
			}			
			}break;

		case 0x26:
			// Passes bytes 2 and 3 as raw signed bytes with false and 540.
			HandlerCanbus.HandguijNew(data[offset+2], data[offset+3], false, 540);
			break;
		case 0x30:// CanBus
			HandlerCanbus.canbusVer(new String(data, offset + 2, len - 2));
			break;
		}
	}

	@Override
	public void in() {
		// Sets the flags for this car: door and air present, outside temperature and rotation
		// absent, and no app list.
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;
	}

	@Override
	public void out() {
	}

	@Override
	public ModuleObject get(int cmd, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		return null;
	}

	@Override
	public void cmd(int cmd, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
	}

	@Override
	public void register(IModuleCallback cb, int updateCode, int ramCode)
			throws RemoteException {
		// Replays the stored value for update codes 0 to 96, and codes outside that range get no
		// callback.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(cb, updateCode, new int[]{DataCanbus.DATA[updateCode]});
		}
	}
}
