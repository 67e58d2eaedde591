/*
 * Decodes frames from the vehicle bus adapter for this car. onHandle switches on the type byte at
 * start_index. Steering-wheel button frames become key events, with a cached table index pairing
 * each release with its press. Setting, climate and door bits fill HandlerCanbus slots; rear
 * radar, version text and steering angle are passed on. On each ACC-on notification, a ticking
 * Runnable writes the ACC state to the MCU a few times and then unregisters itself.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0452_DJ_Ford_All extends CanbusBase {
	/**
	 * Car-setting slots 98..102 sit after the shared slots, which is why U_CNT_MAX is 103.
	 */
	public static final int U_CARSET_D03_D0_B3 = 102;
	public static final int U_CARSET_D03_D0_B4 = 101;
	public static final int U_CARSET_D03_D0_B5 = 100;
	public static final int U_CARSET_D03_D0_B6 = 99;
	public static final int U_CARSET_D03_D0_B7 = 98;
	public static final int U_CNT_MAX = 103;
	int CanKey = 0;
	/**
	 * Each row pairs {bus button code, key code} and is searched linearly. TemCanKey holds the row
	 * index of the last press, or 0xff when none is pending, so a release is reported for the key
	 * that was pressed.
	 */
	int[][] KeyCanKeyTable = { { 0x01, 0x00 },{ 0x02, 0x16 },
		{ 0x03, 0x18 }, { 0x04, 0x35 }, 
		{ 0x05, 0x0c }, { 0x06, 0x05 }, {0x07, 0x0b}, {0x08, 0x3a}, {0x09, 0x4e}, 
		{0x0a, 0x36}, {0x0b,0x03}, {0x0c,0x04},{0x0d,0x1d},{0x0e,0x20},{0x0f,0x21},{0x10,0x22},{0x11,0x23},
		{ 0x12, 0x28 },{ 0x13, 0x29 },{ 0x14, 0x2a },{ 0x15, 0x2b },{ 0x16, 0x31 },{ 0x17, 0x28 },{ 0x18, 0x29 },
		{ 0x19, 0x2a }, { 0x1a, 0x2b }, { 0x1b, 0x2c }, { 0x1c, 0x2d }, { 0x1d, 0x2e }, { 0x1e, 0x2f }, { 0x1f, 0x30 },
		{ 0x20, 0x32 }, { 0x21, 0x33 }, { 0x22, 0x07 },{ 0x23, 0x08 }  };
	int TemCanKey = 0xff;

	int CanKey2 = 0;
	/**
	 * Separate table and press state for frame 0x20, so presses from the two button frames do not
	 * clear each other.
	 */
	int[][] KeyCanKeyTable2 = { { 0x01, 0x07 }, { 0x02, 0x08 },
			 { 0x03, 0x1a },{ 0x04, 0x12 },{ 0x05, 0x0d } };
	int TemCanKey2 = 0xff;
	
	int Recvflag =0;

	/**
	 * Each ACC-on notification starts the CONTROL_CAR_ACCON tick and arms the write counter at 5.
	 */
	Runnable mAccOnOff = new Runnable() {
		@Override
		public void run() {
			 HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			 Recvflag=5;
		}
	};
	
	Runnable CONTROL_CAR_ACCON = new Runnable() {
		@Override
		public void run() {
			// Counts down 5→4→3→2→1 with a write on each of those four ticks. At 0 it removes
			// itself and re-arms to 5 for the next ACC-on.
			Recvflag--;
			if(Recvflag>0){
				ToolkitDev.writeMcu(0xE3,(0x81 & 0xFF),1,DataMain.sAccOn);
				if(DataMain.sAccOn==1){
					ToolkitDev.writeMcu(0xE3,(0x82 & 0xFF),1,0x80&0xff);
				}else{
					ToolkitDev.writeMcu(0xE3,(0x82 & 0xFF),1,0&0xff);
				}
			}else{
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag =5;
			}
		}
	};

	public void onHandle(byte arr_byte[], int start_index, int data_len) {
		switch (arr_byte[start_index]) {
		
		
			case 0x20:// 按键
				byte buttonCode2 = arr_byte[(start_index + 2)];
				byte keyState2 = arr_byte[(start_index + 3)];
				// Only states 1 and 0 act. A press whose code is not in the table leaves ik equal
				// to length, so nothing is sent. A release with nothing cached is ignored.
				CanKey2 = buttonCode2 & 0xFF;
				int ik2 = 0;
				for (ik2 = 0; ik2 < KeyCanKeyTable2.length; ik2++) {
					// code相同
					if (CanKey2 == KeyCanKeyTable2[ik2][0]) {

						// 缓存key
						if (CanKey2 != 0) {
							TemCanKey2 = ik2;
						}
						break;
					}
				}
				if ((keyState2 & 0xFF) == 1) {

					if (ik2 < KeyCanKeyTable2.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable2[ik2][1], 0);
					}
				} else if ((keyState2 & 0xFF) == 0) {

					if (TemCanKey2 < KeyCanKeyTable2.length && TemCanKey2 != 0xff) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable2[TemCanKey2][1], 1);
					}

					TemCanKey2 = 0xff;
				}
				break;
			case 0x01:// 按键
				byte buttonCode0 = arr_byte[(start_index + 2)];
				byte keyState0 = arr_byte[(start_index + 3)];
				CanKey = buttonCode0 & 0xFF;
				int ik = 0;
				for (ik = 0; ik < KeyCanKeyTable.length; ik++) {
					// code相同
					if (CanKey == KeyCanKeyTable[ik][0]) {

						// 缓存key
						if (CanKey != 0) {
							TemCanKey = ik;
						}
						break;
					}
				}
				// For codes 0x22 and 0x23, the state byte is a step count rather than a press
				// flag. For example, 3 sends three press/release pairs of key 0x08.
				switch (CanKey) {
				case 0x22:
					for (int iz = 0; iz < (keyState0 & 0xFF); iz++) {
						HandlerAnalysis.keyEvent(0x08, 0);
						HandlerAnalysis.keyEvent(0x08, 1);
					}
					
					break;
				case 0x23:
					for (int iz = 0; iz < (keyState0 & 0xFF); iz++) {
						HandlerAnalysis.keyEvent(0x07, 0);
						HandlerAnalysis.keyEvent(0x07, 1);
					}
					
					break;
				default:

					// 按下 / 松开
					if ((keyState0 & 0xFF) == 1) {

						if (ik < KeyCanKeyTable.length) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[ik][1], 0);
						}
					} else if ((keyState0 & 0xFF) == 0) {

						if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
						}

						TemCanKey = 0xff;
					}

					break;
				}
				break;
			case 0x03:
				// Bits 7..4 of byte +2 go to slots 98..101, one bit each.
				HandlerCanbus.update(U_CARSET_D03_D0_B7, new int[] { ((arr_byte[start_index + 2]) >> 7 & 0x1) });
				HandlerCanbus.update(U_CARSET_D03_D0_B6, new int[] { ((arr_byte[start_index + 2]) >> 6 & 0x1) });
				HandlerCanbus.update(U_CARSET_D03_D0_B5, new int[] { ((arr_byte[start_index + 2]) >> 5 & 0x1) });
				HandlerCanbus.update(U_CARSET_D03_D0_B4, new int[] { ((arr_byte[start_index + 2]) >> 4 & 0x1) });
				break;

			case 0x21:// 空调/数据

				// Single bits of bytes +2 and +3 go to slots 0x0A..0x14; bit 4 of byte +2 is not
				// read. The low nibble of byte +3 goes to slot 0x15.
				HandlerCanbus.update(0xA, new int[] { ((arr_byte[start_index + 2]) >> 7 & 0x1) });
				HandlerCanbus.update(0x0B, new int[] { ((arr_byte[start_index + 2]) >> 6 & 0x1) });
				HandlerCanbus.update(0xC, new int[] { ((arr_byte[start_index + 2]) >> 5 & 0x1) });
				HandlerCanbus.update(0xD, new int[] { ((arr_byte[start_index + 2]) >> 3 & 0x1) });
				
				HandlerCanbus.update(0xE, new int[] { ((arr_byte[start_index + 2]) >> 2 & 0x1) });
				
				HandlerCanbus.update(0xF, new int[] { ((arr_byte[start_index + 2]) >> 1 & 0x1) });
				HandlerCanbus.update(0x10, new int[] { ((arr_byte[start_index + 2]) >> 0 & 0x1) });
				
				HandlerCanbus.update(0x12, new int[] { ((arr_byte[start_index + 3]) >> 7 & 0x1) });
				HandlerCanbus.update(0x13, new int[] { ((arr_byte[start_index + 3]) >> 6 & 0x1) });
				HandlerCanbus.update(0x14, new int[] { ((arr_byte[start_index + 3]) >> 5 & 0x1) });
				HandlerCanbus.update(0x15, new int[] { ((arr_byte[start_index + 3]) >> 0 & 0x0F) });
				
				int HandlerLeft = (arr_byte[start_index + 4] & 0xFF);
				int HandlerRight = (arr_byte[start_index + 5] & 0xFF);
				
				
				boolean cfgTuTemp=false;
				// A true reversetemp swaps the two temperature bytes before mapping.
				cfgTuTemp= SystemProperties.getBoolean("persist.fyt.reversetemp",cfgTuTemp);
				if(cfgTuTemp){
					HandlerLeft = (arr_byte[start_index + 5] & 0xFF);
					HandlerRight = (arr_byte[start_index + 4] & 0xFF);
				}
				
				
				// 0x00 becomes -2 and 0x7F becomes -3. Values outside 31..59 become -1; the rest
				// pass raw. For example, 0x28 gives 40 and 0x1E gives -1.
				switch (HandlerLeft) {
				case 0x00:
					HandlerCanbus.update(0x1B, new int[] { -2 });
					break;
				case 0x7F:
					HandlerCanbus.update(0x1B, new int[] { -3 });
					break;
				default:
					if (HandlerLeft < 31 || HandlerLeft > 59) {
						HandlerCanbus.update(0x1B, new int[] { -1 });
					} else {
						HandlerCanbus.update(0x1B, new int[] { HandlerLeft });
					}
					break;
				}

				switch (HandlerRight) {
				case 0x00:
					HandlerCanbus.update(0x1C, new int[] { -2 });
					break;
				case 0x7F:
					HandlerCanbus.update(0x1C, new int[] { -3 });
					break;
				default:
					if (HandlerRight < 31 || HandlerRight > 59) {
						HandlerCanbus.update(0x1C, new int[] { -1 });
					} else {
						HandlerCanbus.update(0x1C, new int[] { HandlerRight });
					}
					break;
				}
				
				HandlerCanbus.update(0x35, new int[] { ((arr_byte[start_index + 6]) >> 2 & 0x1) });

				break;

			case 0x22:// 雷达
				// 雷达后左距离
				int rearLeft = arr_byte[(start_index + 2)];
				HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance58(rearLeft));
				// 雷达后中左距离
				int rearMidLeft = arr_byte[3 + start_index];
				HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance58(rearMidLeft));
				// 雷达后中右距离
				int rearMidRight = arr_byte[4 + start_index];
				HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance58(rearMidRight));
				// 雷达后右距离
				int rearRight = arr_byte[5 + start_index];
				HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance58(rearRight));

				break;
			case 0x24:// 车门
				// Bits 6 and 7 go to slots 1 and 2, swapped when the driver is on the right. Bits
				// 4, 5 and 3 go to slots 3, 4 and 5.
				int doorState = arr_byte[start_index + 2];
				if (DataCanbus.sDriverOnRight == 0) {
					HandlerCanbus.update(1, new int[] { (doorState >> 6 & 0x1) });
					HandlerCanbus.update(2, new int[] { (doorState >> 7 & 0x1) });
				} else {
					HandlerCanbus.update(1, new int[] { (doorState >> 7 & 0x1) });
					HandlerCanbus.update(2, new int[] { (doorState >> 6 & 0x1) });
				}
				HandlerCanbus.update(3, new int[] { (doorState >> 4 & 0x1) });
				HandlerCanbus.update(4, new int[] { (doorState >> 5 & 0x1) });
				HandlerCanbus.update(5, new int[] { (doorState >> 3 & 0x1) });
				break;
			case 0x30:// 设备版本
				// The payload after the two header bytes is decoded with the platform default
				// charset.
				HandlerCanbus.canbusVer(new String(arr_byte, start_index + 2, data_len - 2));
				break;
			case 0x26:
				byte ByteHightHandl = arr_byte[(start_index + 3)];
				byte ByteLowHandl = arr_byte[(start_index + 2)];
				// Byte +3 is the high byte and byte +2 the low byte, passed with the fixed values
				// 0x8000, false and 0x29f4.
				HandlerCanbus.HandguijNew5(ByteHightHandl, ByteLowHandl, 0x8000, false, 0x29f4);
				break;

			default:
				break;
		}
	}

	@Override
	public void in() {

 
		CANBUS_INFO.mAppShow = new String[] {
				"com.valdetra.canbus",
		};
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		
		CANBUS_INFO.mExistAirControl = 0;
		
		CANBUS_INFO.mExistCarUI = 0;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;
		
		// The subscription added here is dropped in out(), together with any running tick, so no
		// ACC writes continue after unload.
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
	}

	@Override
	public void out() {
		
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
	
	}

	@Override
	public void cmd(int cmdCode, int[] intArray, float[] floatArray,
			String[] stringArray) throws RemoteException {
		// Both codes need intArray to hold at least one element. Code 0 also mirrors bit 3 of the
		// sent value into slot 102 right away; for example, 0x08 sets it to 1.
		switch (cmdCode) {
			case 0:
				ToolkitDev.writeMcu(0xE3,(0x83 & 0xFF),1,intArray[0]);
				HandlerCanbus.update(U_CARSET_D03_D0_B3,new int[] { ((intArray[0]) >> 3 & 0x1) });
				break;
			case 1:
				ToolkitDev.writeMcu(0xE3,(0x90 & 0xFF),1,intArray[0]);
				break;
			default:
				break;
		}
	}

	@Override
	public ModuleObject get(int cmdCode, int[] intArray, float[] floatArray,
			String[] stringArray) throws RemoteException {
		// No query is supported; every call returns null.
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int key, int updateCode) throws RemoteException {
		// Gives a newly registered callback the current stored value for its key straight away.
		// Keys outside 0..102 get nothing.
		if (key >= 0 && key < U_CNT_MAX) {
			ModuleCallbackList.update(cb, key, new int[] { DataCanbus.DATA[key] });
		}
	}
}
