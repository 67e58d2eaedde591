/*
 * Decodes incoming CAN frames by their first byte and writes requests back to the MCU through
 * ToolkitDev.writeMcu. On the receive side, onHandle sends bit fields to numbered slots with
 * HandlerCanbus.update, turns key codes into HandlerAnalysis.keyEvent calls, and forwards view and
 * version data. On the send side, cmd and cmdAirToCanbus write to the MCU, and cmdAirToCanbus
 * reads DataCanbus.DATA to decide whether a button pulse is needed. in() registers an ACC-on
 * notifier that starts a repeating tick, and out() removes both, so the two are used in pairs.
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
import module.main.DataMain;
import module.main.EventMain;
import module.main.ModuleMain;

import util.ModuleCallbackList;

public class CAR_0456_OD_Xugong_Hanjie extends CanbusBase {
	/**
	 * Slot ids 98 to 102 receive the bit fields of frame 0x40. U_CNT_MAX, one past the highest id,
	 * bounds register.
	 */
	public static final int U_CARSET_D40_D0_B74 = 98;
	public static final int U_CARSET_D40_D0_B32 = 99;
	public static final int U_CARSET_D40_D0_B10 = 100;
	public static final int U_CARSET_D40_D1_B2 = 101;
	public static final int U_CARSET_D40_D1_B10 = 102;
	public static final int U_CNT_MAX = 103;


	public void onHandle(byte[] data, int offset, int len) {
		switch (data[offset]) {
		case 0x24:
		{
			int b0 = data[offset + 2];
			// When the persisted property is true, bits 6 and 7 trade places between slots 1 and
			// 2. Bits 3, 4 and 5 go to slots 5, 3 and 4 either way. b0 is not masked, but a shift
			// followed by & 1 still yields the right bit for negative bytes.
			final boolean sReverseFrontDoor = SystemProperties.getBoolean("persist.syu.reversefrontdoor", false);
			if (!sReverseFrontDoor) {
				HandlerCanbus.update(1, new int[]{b0 >> 6 & 0x01});
				HandlerCanbus.update(2, new int[]{b0 >> 7 & 0x01});
			} else {
				HandlerCanbus.update(1, new int[]{b0 >> 7 & 0x01});
				HandlerCanbus.update(2, new int[]{b0 >> 6 & 0x01});
			}
			HandlerCanbus.update(3, new int[]{b0 >> 4 & 0x01});
			HandlerCanbus.update(4, new int[]{b0 >> 5 & 0x01});
			HandlerCanbus.update(5, new int[]{b0 >> 3 & 0x01});
		}
		break;
		case 0x28:
		{
			int b0 = data[offset + 2] & 0xff;
			int b1 = data[offset + 3] & 0xff;
			int b2 = data[offset + 4] & 0xff;

			/*
			 * B0
			 */
			HandlerCanbus.update(10, new int[]{b0 >> 7 & 0x01});
			HandlerCanbus.update(11, new int[]{b0 >> 6 & 0x01});
			HandlerCanbus.update(12, new int[]{b0 >> 5 & 0x01});
			HandlerCanbus.update(63, new int[]{b0 >> 4 & 0x01});
			HandlerCanbus.update(53, new int[]{b0 >> 3 & 0x01});

			HandlerCanbus.update(65, new int[]{b0 >> 1 & 0x01});
			/*
			 * B1
			 */
			int l = 0, r = 0, f = 0;
			// The high nibble sets the flags for slots 18, 19 and 20 (f, l, r): 1 gives l, 2 gives
			// l and r, 3 gives r, 4 gives r and f, and 5 gives f. Any other value leaves all three
			// at 0. For b1 = 0x42, r = f = 1 and slot 21 gets 2.
			switch (b1 >> 4 & 0x0f) {
			case 1:
				l = 1;
				break;
			case 2:
				l = 1;
				r = 1;
				break;
			case 3:
				r = 1;
				break;
			case 4:
				r = 1;
				f = 1;
				break;
			case 5:
				f = 1;
				break;
			}
			HandlerCanbus.update(18, new int[]{f});
			HandlerCanbus.update(19, new int[]{l});
			HandlerCanbus.update(20, new int[]{r});
			
			HandlerCanbus.update(21, new int[] { b1 >> 0 & 0x0f });

			/*
			 * B2
			 */
			int wiper = 0;
			// Slot 27 gets -2 for 0, -3 for 0x0B, 180 + 10 * b2 for 1 to 10 (b2 = 3 gives 210),
			// and -1 for anything above 0x0B.
			switch (b2) {
			case 0:
				wiper = -2;
				break;
			case 0x0B:
				wiper = -3;
				break;
			default:
				if (b2 >= 0x01 && b2 <= 0x0A) {
					wiper = 180 + b2 * 10;
				} else {
					wiper = -1;
				}
				break;
			}
			HandlerCanbus.update(27, new int[] { wiper });
			break;
		}
		case 0x40:
		{
			int b0 = data[offset + 2] & 0xff;
			// Splits b0 into bits 7-4, 3-2 and 1-0, and the next byte into bit 2 and bits 1-0. For
			// example, b0 = 0xA6 gives 10, 1 and 2.
			HandlerCanbus.update(U_CARSET_D40_D0_B74, new int[] { b0 >> 4 & 0x0f});
			HandlerCanbus.update(U_CARSET_D40_D0_B32, new int[] { b0 >> 2 & 0x03});
			HandlerCanbus.update(U_CARSET_D40_D0_B10, new int [] { b0 >> 0 & 0x03});
			HandlerCanbus.update(U_CARSET_D40_D1_B2, new int [] { data[offset + 3] >> 2 & 0x01});
			HandlerCanbus.update(U_CARSET_D40_D1_B10, new int [] { data[offset + 3] >> 0 & 0x03});
		}
		break;
		case 0x29:
		{
			HandlerCanbus.HandguijNew(data[offset + 2], data[offset + 3], false,7799);
		}
			break;
		case 0x20:
		{
			// The loop leaves i at the matching row, or at KeyCanKeyTable.length when the code is
			// not listed. A nonzero match also stores the row in TemCanKey, so the release frame
			// can release the same key.
			CanKey = data[offset + 2] & 0xff;
			int i;
			for (i = 0; i < KeyCanKeyTable.length; i++) {//遍历
				if (CanKey == KeyCanKeyTable[i][0]) {//CanKey接收数据中的键值
					if (CanKey != 0)
						TemCanKey = i;
					break;
				}
			}
			switch (CanKey) {
			case 9:
				// Code 9 acts only on press. Phone states 3 to 5, or an active extra call, send
				// key 26; otherwise key 6 is sent. Each is sent as a 0 then 1 pair.
				if ((data[offset + 3] & 0xff) == 1) {
					switch (DataBt.sPhoneState) {
					case 3:
					case 4:
					case 5:
						HandlerAnalysis.keyEvent(26, 0);
						HandlerAnalysis.keyEvent(26, 1);
						break;
					default:
						if (ModuleMain.getInstance().isExtraCalling()) {
							HandlerAnalysis.keyEvent(26, 0);
							HandlerAnalysis.keyEvent(26, 1);
							return;
						}
						HandlerAnalysis.keyEvent(6, 0);
						HandlerAnalysis.keyEvent(6, 1);
					}
				}
				break;
			default:
				// 键值收/松
				if ((data[offset + 3] & 0xff) == 1) {
					if (i < KeyCanKeyTable.length)
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					break;
				} else if ((data[offset + 3] & 0xff) == 0) {
					if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff)
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					TemCanKey = 0xff;
				}
				break;
			}
		}
		break;
		case 0x7D:
			switch (data[offset + 2] & 0xff) {
			case 1:
				// Only sub-command 1 acts. Bits 3 and 4 of the next byte go to one of two view
				// handlers, and a property value of 0 selects the first.
				if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
					Type1Xp1Data.CanbusRightAndLeft360View(data[offset + 3] >> 3 & 0x01, data[offset + 3] >> 4 & 0x01, 0);
					break;
				}
				Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(data[offset + 3] >> 3 & 0x01, data[offset + 3] >> 4 & 0x01, 0);
				break;
			default:
				break;
			}
			break;
		case 0x7F:
		{
			// Decodes the len - 2 bytes after the two-byte header with the platform default
			// charset.
			String str = new String(data, offset + 2, len - 2);
			HandlerCanbus.canbusVer(str);
		}
		break;
		}
	}

	 int TemCanKey = 0xff;
	 int CanKey = 0;

	//[[键值,方控可识别键值]...] 
	 int KeyCanKeyTable[][] = { 
	 	{1, 7 },
	 	{2, 8 },
	 	{3, 3 },
	 	{4, 4 },
	 	{5, 18 },
	 	{6, 12 }, 
	 	{7, 2 },
	 	{8, 5 },
	 	{9, 6 }
	 };

	 /**
	  * Sends id with value 1, blocks the calling thread for 100 ms, then sends value 0. -32 shares
	  * its low byte 0xE0 with the 224 used in cmd.
	  */
	 private void CarAir_cmd(int id) {
		ToolkitDev.writeMcu(0xE3, -32, 2, id, 1);
		ToolkitApp.threadSleep(100L);
		ToolkitDev.writeMcu(0xE3, -32, 2, id, 0);
	}

	public void cmd(int what, int[] ints, float[] values, String[] strings) {
		switch (what) {
		case 0:
			if (intsOk(ints, 2))
				ToolkitDev.writeMcu(0xE3, 224, 2, ints[0], ints[1]);
			break;
		case 1:
			if (intsOk(ints, 2))
				ToolkitDev.writeMcu(0xE3, 198, 2, ints[0], ints[1]);
			break;
		}
	}

	/**
	 * mAccOnOff starts CONTROL_CAR_ACCON on the tick with Recvflag at 5. Each tick decrements
	 * first, so the values 4 to 1 each write DataMain.sAccOn, four writes in all. The fifth tick
	 * removes the task and restores 5.
	 */
	int Recvflag = 0;
	Runnable mAccOnOff = new Runnable() {
		@Override
		public void run() {
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 5;
		}
	};
	Runnable CONTROL_CAR_ACCON = new Runnable() {
		@Override
		public void run() {
			Recvflag--;
			if (Recvflag > 0) {
				ToolkitDev.writeMcu(0xE3, 129, 1, DataMain.sAccOn);
			} else {
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;
			}
		}
	};

	/**
	 * For 0x21, 0x22, 0x24 and 0x26, the pulse is sent only when the slot (10, 11, 65 or 12)
	 * differs from the request: a nonzero request with slot 0, or a zero request with slot 1. 0x27
	 * maps -2 and -1 to ids 6 and 7. 0x29 and 0x2A pulse without checking state. Any other code,
	 * or fewer than two ints, sends nothing.
	 */
	public void cmdAirToCanbus(int[] ints) {
		if (ints != null && ints.length >= 2) {
			switch (ints[0]) {
				case 0x21:
					if (ints[1] != 0) {
						if (DataCanbus.DATA[10] == 0)
							CarAir_cmd(1);
						break;
					}
					if (DataCanbus.DATA[10] == 1)
						CarAir_cmd(1);
					break;
				case 0x22:
					if (ints[1] != 0) {
						if (DataCanbus.DATA[11] == 0)
							CarAir_cmd(9);
						break;
					}
					if (DataCanbus.DATA[11] == 1)
						CarAir_cmd(9);
					break;
				case 0x24:
					if (ints[1] != 0) {
						if (DataCanbus.DATA[65] == 0)
							CarAir_cmd(8);
						break;
					}
					if (DataCanbus.DATA[65] == 1)
						CarAir_cmd(8);
					break;
				case 0x26:
					if (ints[1] != 0) {
						if (DataCanbus.DATA[12] == 0)
							CarAir_cmd(10);
						break;
					}
					if (DataCanbus.DATA[12] == 1)
						CarAir_cmd(10);
					break;
				case 0x27:
					switch (ints[1]) {
						case -2:
							CarAir_cmd(6);
							break;
						case -1:
							CarAir_cmd(7);
							break;
					}
					break;
				case 0x29:
					if (ints[1] != 0) {
						CarAir_cmd(3);
						break;
					}
					CarAir_cmd(2);
					break;
				case 0x2A:
					if (ints[1] != 0) {
						CarAir_cmd(5);
						break;
					}
					CarAir_cmd(4);
					break;
				default:
					break;
			}
		}
	}

	public ModuleObject get(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
		return null;
	}

	/**
	 * Pushes the slot's current value to the callback immediately. Ids outside 0 to U_CNT_MAX - 1
	 * are ignored.
	 */
	public void register(IModuleCallback cb, int module, int updateCode_mask) throws RemoteException {
		if (module >= 0 && module < U_CNT_MAX)
			ModuleCallbackList.update(cb, module, new int[]{
				DataCanbus.DATA[module]
			});
	}


	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[] {
			"com.valdetra.canbus"
		};
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistAirControl = 1;
		// Undone by out(), which removes this notifier and also any tick it started.
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		CANBUS_INFO.mAirControlSupport = new int[] {
			0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x29, 0x2A };
	}
	
	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
	}

}
