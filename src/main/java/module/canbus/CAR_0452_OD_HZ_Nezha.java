/*
 * Decodes CAN frames according to their unsigned first byte: 0x24 carries door flags, 0x28 climate
 * state and outside temperature, 0x29 a byte pair handed to HandlerCanbus.HandguijNew, 0x40
 * settings bits stored under codes 99 to 105, 0x7f a version string, and 0x7D a 360-view status.
 * Decoded values are published through HandlerCanbus.update or HandlerMain.tempOut. cmd sends
 * two-value writes to the MCU, and register replays a code's stored value to a new callback. in()
 * registers the ACC-on notifier and out() removes it.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0452_OD_HZ_Nezha extends CanbusBase {

	/**
	 * Codes from 98 up are used only by this class. U_CNT_MAX (106) is one past the last of them
	 * and is the bound checked in register.
	 */
	public static final int U_AIR_ENERGY_CYCLE  = 98;
	public static final int U_CARSET_D40_D0_B7  = 99;
	public static final int U_CARSET_D40_D0_B6  = 100;
	public static final int U_CARSET_D40_D0_B5  = 101;
	public static final int U_CARSET_D40_D0_B4  = 102;
	public static final int U_CARSET_D40_D0_B30 = 103;
	public static final int U_CARSET_D40_D1_B74 = 104;
	public static final int U_CARSET_D40_D1_B30 = 105;
	public static final int U_CNT_MAX = 106;

	@Override
	public void onHandle(byte[] data, int start, int length) {
		switch ((int) data[start] & 0xFF) {
			case 0x24:
				// front doors swap when the driver sits on the right
				if (DataCanbus.sDriverOnRight == 0) {
					// Bits 6 and 7 of byte 2 are the two front doors. Bits 4, 5 and 3 go to codes
					// 3, 4 and 5 whichever side the driver is on.
					HandlerCanbus.update(1, new int[]{(data[start + 2]>>6)&0x01});
					HandlerCanbus.update(2, new int[]{(data[start + 2]>>7)&0x01});
				} else {
					HandlerCanbus.update(1, new int[]{(data[start + 2]>>7)&0x01});
					HandlerCanbus.update(2, new int[]{(data[start + 2]>>6)&0x01});
				}
				HandlerCanbus.update(3, new int[]{(data[start + 2]>>4)&0x01});
				HandlerCanbus.update(4, new int[]{(data[start + 2]>>5)&0x01});
				HandlerCanbus.update(5, new int[]{(data[start + 2]>>3)&0x01});
				break;
			case 0x28:
				// Byte 2 is split into eight single-bit flags, taken from bit 7 down to bit 0.
				HandlerCanbus.update(10, new int[]{(data[start + 2]>>7)&0x01});
				HandlerCanbus.update(11, new int[]{(data[start + 2]>>6)&0x01});
				HandlerCanbus.update(12, new int[]{(data[start + 2]>>5)&0x01});
				HandlerCanbus.update(53, new int[]{(data[start + 2]>>4)&0x01});
				HandlerCanbus.update(13, new int[]{(data[start + 2]>>3)&0x01});

				HandlerCanbus.update(14, new int[]{(data[start + 2]>>2)&0x01});
				HandlerCanbus.update(65, new int[]{(data[start + 2]>>1)&0x01});
				HandlerCanbus.update(16, new int[]{(data[start + 2]>>0)&0x01});


				HandlerCanbus.update(18, new int[]{(data[start + 3]>>7)&0x01});
				HandlerCanbus.update(19, new int[]{(data[start + 3]>>6)&0x01});
				HandlerCanbus.update(20, new int[]{(data[start + 3]>>5)&0x01});
				// Bits 7, 6 and 5 of byte 3 are single flags, and the low nibble, 0 to 15, goes to
				// code 21.
				HandlerCanbus.update(21, new int[]{(data[start + 3]>>0)&0x0f});

				// temperature: 0 = low, 0x1f = high
				if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
					// With the property set, byte 4 feeds code 28 and byte 5 feeds code 27;
					// otherwise byte 4 feeds 27 and byte 5 feeds 28. In both branches 0 is sent as
					// -2, 0x1f as -3 and anything else unchanged, so byte 4 = 0x20 with the
					// property unset gives code 27 the value 32.
					if ((data[start + 4]&0xFF) == 0) {
						HandlerCanbus.update(28, new int[]{-2});
					} else if ((data[start + 4]&0xFF) == 0x1f) {
						HandlerCanbus.update(28, new int[]{-3});
					} else {
						HandlerCanbus.update(28, new int[]{data[start + 4]&0xFF});
					}
					if ((data[start + 5]&0xFF) == 0) {
						HandlerCanbus.update(27, new int[]{-2});
					} else if ((data[start + 5]&0xFF) == 0x1f) {
						HandlerCanbus.update(27, new int[]{-3});
					} else {
						HandlerCanbus.update(27, new int[]{data[start + 5]&0xFF});
					}
					
					
				}else{
					if ((data[start + 4]&0xFF) == 0) {
						HandlerCanbus.update(27, new int[]{-2});
					} else if ((data[start + 4]&0xFF) == 0x1f) {
						HandlerCanbus.update(27, new int[]{-3});
					} else {
						HandlerCanbus.update(27, new int[]{data[start + 4]&0xFF});
					}
					if ((data[start + 5]&0xFF) == 0) {
						HandlerCanbus.update(28, new int[]{-2});
					} else if ((data[start + 5]&0xFF) == 0x1f) {
						HandlerCanbus.update(28, new int[]{-3});
					} else {
						HandlerCanbus.update(28, new int[]{data[start + 5]&0xFF});
					}
				}


				// Bit 6 of byte 6 goes to code 63, and its low three bits, 0 to 7, go to
				// U_AIR_ENERGY_CYCLE.
				HandlerCanbus.update(63, new int[]{((data[start + 6])>>6)&0x01});
				HandlerCanbus.update(U_AIR_ENERGY_CYCLE, new int[]{((data[start + 6])>>0)&0x07});
				// A byte 7 of either 0 or 0xFF reports 0. Any other raw value r is sent as 600 + 5
				// × r, so r = 80 gives 1000.
				if ((data[start + 7]&0xFF) == 0 || (data[start + 7]&0xFF) == 0xFF) {
					HandlerMain.tempOut(0);
				}else{
					HandlerMain.tempOut(600 + (5 * (data[start + 7]&0xFF)));
				}
				break;
			case 0x29:
				HandlerCanbus.HandguijNew(data[start + 2], data[start + 3], false, 7799);
				break;
			case 0x40:
				HandlerCanbus.update(U_CARSET_D40_D0_B7, new int[]{(data[start + 2]>>7)&0x01});
				HandlerCanbus.update(U_CARSET_D40_D0_B6, new int[]{(data[start + 2]>>6)&0x01});
				HandlerCanbus.update(U_CARSET_D40_D0_B5, new int[]{(data[start + 2]>>5)&0x01});
				HandlerCanbus.update(U_CARSET_D40_D0_B4, new int[]{(data[start + 2]>>4)&0x01});
				HandlerCanbus.update(U_CARSET_D40_D0_B30, new int[]{(data[start + 2])&0x0f});
				HandlerCanbus.update(U_CARSET_D40_D1_B74, new int[]{(data[start + 3] >> 4) & 0x0f});
				HandlerCanbus.update(U_CARSET_D40_D1_B30, new int[]{data[start + 3] & 0x0f});
				break;
			case 0x7f:
				// The text is the length - 2 bytes that follow the two header bytes, decoded with
				// the platform default charset, so length must be at least 2.
				HandlerCanbus.canbusVer(new String(data, start + 2, length - 2));
				break;
			case 0x7D:
				// Only sub-type 0x01 is handled. Bits 3 and 4 of byte 3 go to the 360-view helper,
				// and the whole byte is broadcast on code 1049 tagged 0x0B.
				switch (data[start + 2] & 0xFF) {
					case 0x01:
						Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((data[start + 3] >> 3 ) & 0x01 , ((data[start + 3] >> 4) & 0x01), 0x0);
						ModuleCallbackList.update(DataCanbus.MCLS,1049, new int[]{0x0B, data[start + 3] & 0xFF,}, null, null);
						break;
				}
				break;
			default:
				break;
		}

	}

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistAirControl = 1;
		CANBUS_INFO.mExistCarUI = 0;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 0;

		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		// Codes 0 and 1 differ only in the second MCU command byte, 0xE0 or 0xE1; both pass the
		// count 2 with ints[0] and ints[1], so ints must hold at least two elements. Any other
		// code does nothing.
		switch (cmdCode) {
			case 0:
				ToolkitDev.writeMcu(0xE3, 0xE0, 2, ints[0], ints[1]);
				break;
			case 1:
				ToolkitDev.writeMcu(0xE3, 0xE1, 2, ints[0], ints[1]);
				break;
			default:
				break;
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		// Always returns null, because no get codes are answered.
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update)
			throws RemoteException {
		// Negative codes and codes at or above U_CNT_MAX are ignored. Otherwise the current
		// DataCanbus.DATA entry is sent once, to this callback only.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			int val = DataCanbus.DATA[updateCode];

			ModuleCallbackList.update(callback, updateCode, new int[] {val});
		}
	}

}
