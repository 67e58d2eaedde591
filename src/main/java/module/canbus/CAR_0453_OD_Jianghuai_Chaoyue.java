/*
 * Decodes CAN frames for another vehicle profile: door bits, a nine-field car-info frame, air
 * data, a two-byte frame forwarded to HandguijNew, 360-view and speed status, and a version string
 * carried on frame 0x30. Each decoded field is pushed through HandlerCanbus.update or
 * ModuleCallbackList, and register() replays cached DataCanbus.DATA values below U_CNT_MAX. in()
 * and out() add and remove the ACC-on notifier, and cmd() writes command codes 0 and 1 to the MCU.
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

import util.ModuleCallbackList;

public class CAR_0453_OD_Jianghuai_Chaoyue extends CanbusBase {
	public static final int U_CARINF_D27_D0_B70 = 98;
	public static final int U_CARINF_D27_D1_B70 = 99;
	public static final int U_CARINF_D27_D2_B70 = 100;
	public static final int U_CARINF_D27_D3_B70 = 101;
	public static final int U_CARINF_D27_D4_B7 = 102;
	public static final int U_CARINF_D27_D4_B6 = 103;
	public static final int U_CARINF_D27_D4_B54 = 104;
	public static final int U_CARINF_D27_D4_B30 = 105;
	public static final int U_CARINF_D27_D5_B70 = 106;
	public static final int U_CNT_MAX = 107;

	@Override
	public void onHandle(byte[] data, int len, int length) {
		switch (data[len]) {
		case 0x24: {
			int data0 = data[len + 2] & 0xFF;

			// The two top bits feed updates 1 and 2, swapped when DataCanbus.sDriverOnRight is
			// non-zero; updates 3 to 5 take bits 4, 5 and 3.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[]{(data0 >> 6) & 1});
				HandlerCanbus.update(2, new int[]{(data0 >> 7) & 1});
			} else {
				HandlerCanbus.update(1, new int[]{(data0 >> 7) & 1});
				HandlerCanbus.update(2, new int[]{(data0 >> 6) & 1});
			}

			HandlerCanbus.update(3, new int[]{(data0 >> 4) & 1});
			HandlerCanbus.update(4, new int[]{(data0 >> 5) & 1});
			HandlerCanbus.update(5, new int[]{(data0 >> 3) & 1});
		}
			break;
		case 0x27:
		{
			int data0 = data[len + 2] & 0xFF;
			int data1 = data[len + 3] & 0xFF;
			int data2 = data[len + 4] & 0xFF;
			int data3 = data[len + 5] & 0xFF;
			// The fifth payload byte is split into bit 7, bit 6, bits 5–4 (0..3) and bits 3–0
			// (0..15), each published under its own code; the masks remove the sign extension of
			// the shifted byte.
			int data4_D7 = (data[len + 6] >> 7) & 1;
			int data4_D6 = (data[len + 6] >> 6) & 1;
			int data4_D54 = (data[len + 6] >> 4) & 3;
			int data4_D30 = (data[len + 6] >> 0) & 0xF;
			int data5 = data[len + 7] & 0xFF;

			HandlerCanbus.update(U_CARINF_D27_D0_B70, new int[]{ data0 });
			HandlerCanbus.update(U_CARINF_D27_D1_B70, new int[]{ data1 });
			HandlerCanbus.update(U_CARINF_D27_D2_B70, new int[]{ data2 });
			HandlerCanbus.update(U_CARINF_D27_D3_B70, new int[]{ data3 });
			HandlerCanbus.update(U_CARINF_D27_D4_B7, new int[]{ data4_D7 });
			HandlerCanbus.update(U_CARINF_D27_D4_B6, new int[]{ data4_D6 });
			HandlerCanbus.update(U_CARINF_D27_D4_B54, new int[]{ data4_D54 });
			HandlerCanbus.update(U_CARINF_D27_D4_B30, new int[]{ data4_D30 });
			HandlerCanbus.update(U_CARINF_D27_D5_B70, new int[]{ data5 });
		}
			break;
		case 0x28: {
			int data0 = data[len + 2] & 0xFF;
			// The high nibble selects a combination of flags for updates 18–20 and the low nibble
			// goes straight to update 21.
			int data10 = (data[len + 3] >> 4) & 0xF;
			int data11 = (data[len + 3] >> 0) & 0xF;
			int data20 = data[len + 4] & 0xFF;

			HandlerCanbus.update(10, new int[]{(data0 >> 7) & 1});
			HandlerCanbus.update(11, new int[]{(data0 >> 6) & 1});
			HandlerCanbus.update(12, new int[]{(data0 >> 5) & 1});
			HandlerCanbus.update(53, new int[]{(data0 >> 4) & 1});
			HandlerCanbus.update(15, new int[]{(data0 >> 1) & 1});

			int front = 0, stern = 0, belly = 0;

			// 1 sets only stern, 2 sets stern and belly, 3 sets only belly, 4 sets front and
			// belly, 5 sets only front; any other value clears all three.
			switch (data10) {
			case 1:
				stern = 1;
				break;
			case 2:
				stern = 1;
				belly = 1;
				break;
			case 3:
				belly = 1;
				break;
			case 4:
				front = 1;
				belly = 1;
				break;
			case 5:
				front = 1;
				break;
			default:
				break;
			}

			HandlerCanbus.update(18, new int[]{front});
			HandlerCanbus.update(19, new int[]{stern});
			HandlerCanbus.update(20, new int[]{belly});

			HandlerCanbus.update(21, new int[]{data11});

			// Unlike the 0x28 frame of the other profiles, values other than 0 and 15 are passed
			// through unchanged.
			if (data20 == 0) {
				HandlerCanbus.update(27, new int[]{-2});//左侧空调数据
			} else if (data20 == 15) {
				HandlerCanbus.update(27, new int[]{-3});
			} else {
				HandlerCanbus.update(27, new int[]{data[len + 4] & 0xFF});
			}
		}
			break;
		case 0x29: {
			int data0 = data[len + 2] & 0xFF;
			int data1 = data[len + 3] & 0xFF;
			HandlerCanbus.HandguijNew(data0, data1, false, 0x1C00);
		}
			break;
		case 0x7d: {
			int data0 = data[len + 2] & 0xFF;
			switch (data0) {
			case 0x01:
				// The 360-view handler is chosen by persist.fyt.leftrightlighttype, and the raw
				// status byte is then broadcast with tag 11.
				if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
					Type1Xp1Data.CanbusRightAndLeft360View(
							(data[len + 3] >> 3) & 1,
							(data[len + 3] >> 4) & 1, 0);
				} else {
					Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(
							(data[len + 3] >> 3) & 1,
							(data[len + 3] >> 4) & 1, 0);
				}
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{11, data[len + 3] & 0xFF},
						null, null);
				break;
			case 0x03:// 车速
				int origin0 = data[len + 3] & 0xFF;
				int origin1 = data[len + 4] & 0xFF;
				// The low byte comes first; for example, 0x10, 0x27 gives 10000, which divides
				// down to 100 and is sent both to update 1031 and, with tag 1, to callback 1049.
				int Speedvalue = ((origin1 << 8) & 0xFF00 | (origin0 & 0xFF)) / 100;
				HandlerCanbus.update(1031, new int[]{ Speedvalue });
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{ 1, Speedvalue }, null,
						null);
				break;
			default:
				break;
			}
		}
			break;
		case 0x30:
			// In this profile the version string arrives on frame 0x30; it is every byte after the
			// header, decoded with the default charset.
			String str = new String(data, len + 2, length - 2);
			HandlerCanbus.canbusVer(str);
			break;
		}
	}

	@Override
	public void in() {
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
		CANBUS_INFO.mAppShow = new String[]{ "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		// Air control is on by default and turned off only for the two canbus ids listed below.
		CANBUS_INFO.mExistAirControl = 1;
		CANBUS_INFO.mExistCarRadio = 0;
		CANBUS_INFO.mExistRotating = 0;
		switch (DataCanbus.sCanbusId) {
		case 11731398:
		case 11665862:
			CANBUS_INFO.mExistAirControl = 0;
			break;
		default:
			break;
		}
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}

	@Override
	public void cmd(int cmdcode, int[] data, float[] data_f, String[] data_s)
			throws RemoteException {
		switch (cmdcode) {
			case 0:
				// Both command codes send data[0] and data[1], so callers must pass at least two
				// ints.
				ToolkitDev.writeMcu(0xe3, -32, 2, data[0], data[1]);
				break;
			case 1:
				ToolkitDev.writeMcu(0xe3, 0x75, 2, data[0], data[1]);
				break;
			default:
				break;

		}
	}

	@Override
	public ModuleObject get(int updatecode, int[] data, float[] data_f, String[] data_s)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int updatecode, int busid)
			throws RemoteException {
		// Only codes 0..106 are replayed; anything else is ignored.
		if (updatecode >= 0 && updatecode < U_CNT_MAX) {
			ModuleCallbackList.update(cb, updatecode, new int[]{DataCanbus.DATA[updatecode]});
		}
	}

}
