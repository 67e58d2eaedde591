/*
 * Decodes frames from a vehicle CAN adapter and turns them into key events, shared data slots,
 * outside temperature and module callbacks, and sends climate and raw commands back through the
 * MCU. onHandle dispatches on the frame type at data[offset], with the payload starting at
 * offset+2, and most results go to HandlerCanbus.update slots. register then replays a slot's
 * current value to a new callback. Key frames share TemCanKey so that a release frame can finish
 * the key that an earlier press frame started. cmdAirToCanbus reads the slots that 0x25 frames
 * fill and sends a pulse through CarAir_cmd only when the state has to change. in and out add and
 * remove the ACC-on listener as a pair.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0454_RZC_Shanqi_Delong_All extends CanbusBase {
	/**
	 * Slot ids for the raw 0x28 byte and the three 0x60 fields; they sit just below U_CNT_MAX, so
	 * register can replay them.
	 */
	public static final int U_CARINF_D28_D1_B70 = 98;
	public static final int U_CARINF_D60_D0_D1 = 99;
	public static final int U_CARINF_D60_D2_D3 = 100;
	public static final int U_CARINF_D60_D4_D7 = 101;

	/**
	 * One past the highest slot that register will replay; slots such as 1031 are never replayed
	 * to a new callback.
	 */
	public static final int U_CNT_MAX = 102;
	/**
	 * Table row of the key that is held down; 0xFF means no key is pending release.
	 */
	int TemCanKey = 0xFF;
	int CanKey = 0;
	// { CAN key code, key event code }
	int KeyCanKeyTable[][] = { { 0x01, 7 }, { 0x02, 8 },
			{ 0x03, 3 }, { 0x04, 4 }, { 0x07, 2 },
			{ 0x09, 18 }, };

	/**
	 * Set once a 0x08 sub-frame of 0x7D has been passed on; nothing in this class reads it.
	 */
	boolean recguij = false;

	@Override
	public void onHandle(byte[] data, int offset, int len) {
		// Frame type; payload bytes start at offset+2, so the third byte of the frame is
		// data[offset+2].
		switch (data[offset]) {
		case 0x20:
			{
				byte by3 = data[offset + 2];
				byte by4 = data[offset + 3];
				int i = 0;
				CanKey =  by3&0xff;
				// If the code is not in the table the loop ends with i equal to the table length,
				// and the press branch below then sends nothing.
				for (i = 0; i < KeyCanKeyTable.length; i++) {
					if (CanKey == KeyCanKeyTable[i][0]) {
						if (CanKey != 0)
							TemCanKey = i;
						break;
					}
				}
				switch (CanKey) {
				// Key 0x09 sends a full press and release at once when by4 is 1, choosing the key
				// by the phone state: 3 or 5 gives 0x1a, 4 gives 0x12, anything else 0x1D.
				case 0x09:
					if ((by4&0xff) == 0x01) {
						switch (DataBt.sPhoneState) {
						case 3:
						case 5:
							HandlerAnalysis.keyEvent(0x1a, 0x00);
							HandlerAnalysis.keyEvent(0x1a, 0x01);
							break;
						case 4:
							HandlerAnalysis.keyEvent(0x12, 0x00);
							HandlerAnalysis.keyEvent(0x12, 0x01);
							break;
						default:
							HandlerAnalysis.keyEvent(0x1D, 0x00);
							HandlerAnalysis.keyEvent(0x1D, 0x01);
							break;
						}
					}
					break;
				default:
					// A nonzero by4 sends only the press (0x00). A zero by4 sends the release for
					// the remembered row, whatever code the release frame carries. Example: code
					// 0x03 pressed gives row 2 and key 3 down; the next zero frame sends key 3 up
					// and clears TemCanKey.
					if ((by4&0xff) != 0) {
						if (i < KeyCanKeyTable.length) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0x00);
						}
					} else {
						if((TemCanKey < KeyCanKeyTable.length)&&(TemCanKey != 0xFF))
						{
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 0x01);
						}
						TemCanKey = 0xFF;
					}
					break;
				}
			}
			break;
		case 0x24:
			int axy = data[offset + 2];
			// Bits 6 and 7 swap their target slots 1 and 2 when sDriverOnRight is nonzero.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(2, new int[] { axy >> 6 & 0x01 });
				HandlerCanbus.update(1, new int[] { axy >> 7 & 0x01 });
			} else {
				HandlerCanbus.update(2, new int[] { axy >> 7 & 0x01 });
				HandlerCanbus.update(1, new int[] { axy >> 6 & 0x01 });
			}
			break;
		case 0x25: {
			int ausm = data[offset + 2] & 0xff;
			int asws = data[offset + 3] & 0xff;
			int awls = data[offset + 4] & 0xff;
			int atps = data[offset + 5] & 0xff;
			HandlerCanbus.update(10, new int[] { ausm >> 7 & 0x01 });
			HandlerCanbus.update(11, new int[] { ausm >> 6 & 0x01 });
			HandlerCanbus.update(12, new int[] { ausm >> 5 & 0x01 });
			HandlerCanbus.update(13, new int[] { ausm >> 3 & 0x01 });
			HandlerCanbus.update(53, new int[] { ausm >> 2 & 0x01 });

			int CENTERBACK = 0;
			int BACKSEAT = 0;
			int ERDAO = 0;
			// The low nibble sets three flags: 1 sets slot 19; 2 sets 19 and 20; 3 sets 20; 4 sets
			// 18 and 20; 5 sets 18. 0 and 6 to 15 leave all three at zero.
			switch (asws & 0x0F) {
			case 0x00:

				break;
			case 0x01:
				CENTERBACK = 0x01;
				break;
			case 0x02:
				CENTERBACK = 0x01;
				BACKSEAT = 0x01;
				break;
			case 0x03:
				BACKSEAT = 0x01;
				break;
			case 0x04:
				ERDAO = 0x01;
				BACKSEAT = 0x01;
				break;
			case 0x05:
				ERDAO = 0x01;
			default:
				break;
			}
			HandlerCanbus.update(19, new int[] { CENTERBACK });
			HandlerCanbus.update(20, new int[] { BACKSEAT });
			HandlerCanbus.update(18, new int[] { ERDAO });

			HandlerCanbus.update(21, new int[] { awls & 0xff });
			// Raw 0x00 and 0xFF become the markers -2 and -3; any other byte is stored as it is.
			switch (atps) {
			case 0x00:
				HandlerCanbus.update(27, new int[] { -2 });
				break;

			case 0xFF:
				HandlerCanbus.update(27, new int[] { -3 });
				break;
			default:
				HandlerCanbus.update(27, new int[] { atps });
				break;
			}
		}
			break;
		case 0x28:
			// Bit 7 is the sign and the low 7 bits are the size in steps of 10 around 1000.
			// Example: 0x85 gives 1000 - 50 = 950, and 0x05 gives 1050.
			int omvt = data[offset + 2] & 0xff;
			int omvt1 = omvt & 0x7F;
			if ((omvt & 0x80) != 0) {
				omvt = 1000 - (omvt1 * 10);
			} else {
				omvt = 1000 + (omvt1 * 10);
			}
			HandlerMain.tempOut2(omvt);
			HandlerCanbus.update(U_CARINF_D28_D1_B70, new int[] { data[offset + 2] & 0xff });
			break;
		case 0x60:
			// Big-endian fields; the masks stop negative Java bytes from sign-extending. Bytes
			// 0x12 0x34 give 0x1234 = 4660. A top byte of 0x80 or more makes the 32-bit value in
			// slot 101 negative.
			HandlerCanbus.update(U_CARINF_D60_D0_D1, new int[] {
								(data[offset+2]<<8&0xff00)
								|(data[offset+3]&0xff) });
			HandlerCanbus.update(U_CARINF_D60_D2_D3, new int[] {
								(data[offset+4]<<8&0xff00)
								|(data[offset+5]&0xff) });
			HandlerCanbus.update(U_CARINF_D60_D4_D7, new int[] {
								(data[offset+6]<<24&0xff000000)
								|(data[offset+7]<<16&0xff0000)
								|(data[offset+8]<<8&0xff00)
								|(data[offset+9]&0xff) });
		
			break;

		case 0x7D:
			// Sub-type of the 0x7D frame; its own data starts at offset+3.
			int key = data[offset + 2] & 0xff;

			switch (key) {
			case 0x01:
				// The system property, defaulting to 0, selects which Type1Xp1Data handler gets
				// bits 3 and 4 of byte 3.
				if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
					Type1Xp1Data.CanbusRightAndLeft360View(data[offset + 3] >> 3 & 0x01, data[offset + 3] >> 4 & 0x01, 0);
				} else {
					Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(data[offset + 3] >> 3 & 0x01, data[offset + 3] >> 4 & 0x01, 0);
				}
				ModuleCallbackList.update(DataCanbus.MCLS,1049, new int[] { 0x0B, data[offset + 3] & 0xff }, null, null);
				break;
				//平行线数值回调
			case 0x08:
				HandlerCanbus.HandguijNew(data[offset + 3] , data[offset + 4],true,540);
				recguij = true;
				
				break;
			case 0x03:{
				// Little-endian, low byte first, then divided by 100 with integer division.
				// Example: 0x10 0x27 gives 10000, so 100 goes to slot 1031 and to callback 1049
				// with tag 0x01.
				int speedvalue = ((((data[offset + 4] << 8) & 0xff00) | (data[offset + 3] & 0xff)))/100;
				HandlerCanbus.update(1031, new int[] { speedvalue });
				ModuleCallbackList.update(DataCanbus.MCLS,1049, new int[] { 0x01, speedvalue }, null, null);
				break;
			}
			case 0x04:{
				// Bytes 6 (low) and 7 (high) divided by 10 with integer division; only the
				// callback gets this value.
				int drivevalue = ((((data[offset + 7] << 8) & 0xff00) | (data[offset + 6] & 0xff)))/10;
				ModuleCallbackList.update(DataCanbus.MCLS,1049, new int[] { 0x05, drivevalue }, null, null);
				break;
			}			
			case 0x06:{
				ModuleCallbackList.update(DataCanbus.MCLS,1049, new int[] { 12,data[offset + 3]>>6&0x1 }, null, null);
				ModuleCallbackList.update(DataCanbus.MCLS,1049, new int[] { 3,data[offset + 3]>>0&0x1 }, null, null);
				ModuleCallbackList.update(DataCanbus.MCLS,1049, new int[] { 4,data[offset + 4]>>0&0xf }, null, null);
				break;
			}
			default:
				break;
			}

			break;

		case 0x7F:
			// The version text runs to the end of the frame, so len is taken to count from offset
			// and to include the two header bytes. It is decoded with the default charset.
			String ver = new String(data, (offset + 2), len - 2);
			HandlerCanbus.canbusVer(ver);
		default:
			break;
		}
	}

	@Override
	public void in() {
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		// //是否有车门 0:没有 1:总有 2:车门分离
		CANBUS_INFO.mExistDoor = 1;
		// //是否有空调 0:没有 1:总有 2:空调分离
		CANBUS_INFO.mExistAir = 1;
		// //是否有室外温度
		CANBUS_INFO.mExistTempOut = 1;
		// //是否有空调按键
		CANBUS_INFO.mExistAirControl = 1;
		// //是否有声音调节界面
		CANBUS_INFO.mExistCarVol = 0;
		// 是否有场景
		CANBUS_INFO.mExistCarField = 0;
		// 带静音模式的均衡调节界面
		CANBUS_INFO.mExistCarEq = 0;
		// 是否有方向盘键学习
		CANBUS_INFO.mExistRotating = 0;
		// 倒车辅助
		CANBUS_INFO.mExistParonama = 0;

		CANBUS_INFO.mHideRadio = 0;

		// Climate command ids offered to callers; cmdAirToCanbus acts on these ids.
		CANBUS_INFO.mAirControlSupport = new int[] { 33, 34, 35, 36,
				37, 38, 39, 41, 42,
				68 };

	}

	@Override
	public void out() {
		// Undoes the listener that in() added and removes the tick registered under
		// CONTROL_CAR_ACCON.
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);

		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);

	}

	/**
	 * Puts value into one of five data positions chosen by cmd (0 to 4), waits 50 ms and then
	 * sends an all-zero frame, so each call is a press and release. The sleep blocks the caller. A
	 * cmd outside 0 to 4 sends only the zero frame. -118 is the signed byte form of 0x8a.
	 */
	private void CarAir_cmd(int value,int cmd) {
		switch(cmd){
		case 0:
			ToolkitDev.writeMcu (0xe3, -118, 5, value, 0, 0, 0, 0);
			break;
		case 1:
			ToolkitDev.writeMcu (0xe3, -118, 5, 0, value, 0, 0, 0);
		break;
		case 2:
			ToolkitDev.writeMcu (0xe3, -118, 5, 0, 0,value, 0, 0);
		break;
		case 3:
			ToolkitDev.writeMcu (0xe3, -118, 5, 0, 0, 0,value, 0);
		break;
		case 4:
			ToolkitDev.writeMcu (0xe3, -118, 5, 0, 0, 0, 0,value);
		break;
	}
		ToolkitApp.threadSleep(50);
		ToolkitDev.writeMcu (0xe3, -118, 5, 0, 0, 0, 0, 0);
	
	}

	@Override
	public void cmdAirToCanbus(int[] cmds) {
		if (cmds == null || cmds.length < 2) {
			return;
		}
		// Ids 33, 34, 35, 36 and 38 send a toggle bit only when the requested on/off differs from
		// the cached slot, so a repeated request does nothing. Ids 39, 41 and 42 always send a
		// step value. Null arrays, arrays with fewer than two items and unknown ids are ignored.
		switch (cmds[0]) {
		case 33:
			if (cmds[1] != 0) {
				if (DataCanbus.DATA[10] == 0) {
					 CarAir_cmd(0x80,0);
				}
			} else {
				if (DataCanbus.DATA[10] == 1) {
					 CarAir_cmd(0x80,0);
				}
			}
			break;
		case 34:
			if (cmds[1] != 0) {
				if (DataCanbus.DATA[11] == 0) {
					CarAir_cmd(0x40,0);
				}
			} else {
				if (DataCanbus.DATA[11] == 1) {
					CarAir_cmd(0x40,0);
				}
			}
			break;
		case 35:
			if (cmds[1] != 0) {
				if (DataCanbus.DATA[13] == 0) {
					CarAir_cmd(0x20,0);
				}
			} else {
				if (DataCanbus.DATA[13] == 1) {
					CarAir_cmd(0x20,0);
				}
			}
			break;
		case 36:
			if (cmds[1] != 0) {
				if (DataCanbus.DATA[65] == 0) {
					CarAir_cmd(0x10,0);
				}
			} else {
				if (DataCanbus.DATA[65] == 1) {
					CarAir_cmd(0x10,0);
				}
			}
			break;
		case 38:
			if (cmds[1] != 0) {
				if (DataCanbus.DATA[12] == 0) {
					CarAir_cmd(0x08,0);
				}
			} else {
				if (DataCanbus.DATA[12] == 1) {
					CarAir_cmd(0x08,0);
				}
			}
			break;
		case 39:
			// Only -2 and -1 are acted on: -2 sends 0x01 and -1 sends 0x02 in the last position.
			switch (cmds[1]) {
			case -2:
				CarAir_cmd(0x01,4);
				break;
			case -1:
				CarAir_cmd(0x02,4);
				break;
			default:
				break;
			}

			break;
		case 41:
			if (cmds[1] != 0) 
				CarAir_cmd(0x02,2);
			else
				CarAir_cmd(0x01,2);
			break;
		case 42:
			if (cmds[1] != 0) 
				CarAir_cmd(0x02,3);
			else
				CarAir_cmd(0x01,3);
			break;
		}

	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
		switch (what) {
		case 0:
			// Raw passthrough: what 0 sends five ints in a 0x8a frame and what 1 sends two ints in
			// a 0x90 frame. A shorter array is dropped.
			if (ints != null && ints.length >= 5) {
				ToolkitDev.writeMcu(0xe3, 0x8a, 5, ints[0], ints[1], ints[2], ints[3], ints[4]);
			}
			break;
		case 1:
			if (ints != null && ints.length >= 2) {
				ToolkitDev.writeMcu(0xe3, 0x90, 2, ints[0], ints[1]);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		// No query is answered; every getCode returns null.
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int methodId, int type)
			throws RemoteException {
		// Sends the slot's current value to the new callback at once. A methodId outside 0 to 101
		// is ignored.
		if (methodId >= 0 && methodId < U_CNT_MAX) {
			ModuleCallbackList.update(cb, methodId, new int[]{ DataCanbus.DATA[methodId] });
		}
	}
}
