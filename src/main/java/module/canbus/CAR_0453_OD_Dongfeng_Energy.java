/*
 * Decodes CAN frames for one vehicle profile and publishes the results through HandlerCanbus,
 * HandlerMain, HandlerAnalysis and ModuleCallbackList. The frame type sits at data[len], and
 * payload bytes are read from data[len + 2] onward. in() registers an ACC-on notifier and a
 * once-per-second tick that pushes the clock to the MCU; out() removes both, so the two must be
 * called as a pair. register() replays cached DataCanbus.DATA values below U_CNT_MAX, and cmd()
 * forwards code 0 to the MCU.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.Time;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0453_OD_Dongfeng_Energy extends CanbusBase {
	// { CAN key code, local key code }
	int[][] KeyCanKeyTable = { 
			{ 0x01, 7 },
			{ 0x02, 8 }, 
			{ 0x03, 4 },
			{ 0x04, 3 },
			{ 0x05, 18 },
			{ 0x06, 12 },
			{ 0x07, 2 }, 
			{ 0x08, 26 },
			{ 0x14, 13 }};
	/**
	 * Holds a row index into KeyCanKeyTable, not a key code, so that a release frame can repeat
	 * the pressed key; 0xFF means no key is held.
	 */
	int TemCanKey = 0xFF;
	int CanKey = 0;

	public static final int U_CARSET_D31_D0_B70 = 98;
	public static final int U_CARSET_D31_D1_B70 = 99;
	public static final int U_CARSET_D31_D2_B70 = 100;
	public static final int U_CARSET_D31_D3_D4 = 101;
	public static final int U_CARSET_D31_D5_D6 = 102;
	public static final int U_CNT_MAX = 103;
	
	

	@Override
	public void onHandle(byte[] data, int len, int length) {
		switch (data[len]) {
		case 0x20:
			byte key = data[len + 2];
			byte state = data[len + 3];
			CanKey = key & 0xFF;
			int i = 0;
			// When the loop finds no match, i ends equal to the table length, which the press
			// branch uses to skip unknown keys.
			for (; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					if (CanKey != 0) {
						TemCanKey = i;
					}
					break;
				}
			}

			// State 1 sends a press (second argument 0) and state 0 sends a release (1). For
			// example, key 0x05 with state 1 sets TemCanKey to 4 and sends keyEvent(18, 0); a
			// later state 0 sends keyEvent(18, 1) and clears TemCanKey. Any other state value is
			// ignored.
			if ((state & 0xFF) == 1) {
				if (i < KeyCanKeyTable.length) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
				}
			} else if ((state & 0xFF) == 0) {
				// A release uses the index saved at press time, not the key byte of this frame,
				// and is sent only while a key is held.
				if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				}
				TemCanKey = 0xFF;
			}
			break;
			case 0x22: {
				// Each of the four payload bytes is converted by Type1Xp1Data.CarGetRadarDistance
				// and sent to its own HandlerMain radar channel.
				HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[len + 2] & 0xFF));
				HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[len + 3] & 0xFF));
				HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[len + 4] & 0xFF));
				HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[len + 5] & 0xFF));
			}
			break;
		case 0x24: {
			int data0 = data[len + 2] & 0xFF;

			// The two top bits go to updates 1 and 2, and their order is swapped when
			// DataCanbus.sDriverOnRight is non-zero.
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
			HandlerCanbus.update(0, new int[]{(data0 >> 2) & 1});
		} break;
		case 0x28: {
			int data0 = data[len + 2] & 0xFF;
			int data1 = data[len + 3] & 0xFF;
			int data2 = data[len + 4] & 0xFF;
			int data3 = data[len + 5] & 0xFF;

			HandlerCanbus.update(10, new int[]{(data0 >> 7) & 1});
			HandlerCanbus.update(11, new int[]{(data0 >> 6) & 1});
			HandlerCanbus.update(12, new int[]{(data0 >> 5) & 1});
			HandlerCanbus.update(65, new int[]{(data0 >> 1) & 1});
			HandlerCanbus.update(18, new int[]{(data1 >> 7) & 1});
			HandlerCanbus.update(19, new int[]{(data1 >> 6) & 1});
			HandlerCanbus.update(20, new int[]{(data1 >> 5) & 1});
			HandlerCanbus.update(21, new int[]{(data1 >> 0) & 0xf});

			int info = -1;
			// Raw 0 gives -2, 0x1F gives -3, 0x01..0x1D gives 180 in steps of 5 (0x01 gives 180,
			// 0x1D gives 320), and any other value gives -1. The same mapping is applied to data3
			// for update 28.
			switch (data2) {
			case 0:
				info = -2;
				break;
			case 0x1F:
				info = -3;
				break;
			default:
				if (data2 >= 0x01 && data2 <= 0x1D) {
					info = 180 + ((data2 - 1) * 5);
				} else {
					info = -1;
				}
				break;
			}
			HandlerCanbus.update(27, new int[]{info});

			info = -1;
			switch (data3) {
			case 0:
				info = -2;
				break;
			case 0x1F:
				info = -3;
				break;
			default:
				if (data3 >= 0x01 && data3 <= 0x1D) {
					info = 180 + ((data3 - 1) * 5);
				} else {
					info = -1;
				}
				break;
			}
			HandlerCanbus.update(28, new int[]{info});
		} break;
		case 0x29:{
			int data0 = data[len + 2] & 0xFF;
			int data1 = data[len + 3] & 0xFF;
			HandlerCanbus.HandguijNew(data0, data1, false, 0x1E77);
		} break;
		case 0x31:
		{
			int data0 = data[len + 2] & 0xFF;
			int data1 = data[len + 3] & 0xFF;
			int data2 = data[len + 4] & 0xFF;
			// Each of the last two fields is a big-endian 16-bit value; for example, bytes 0x01,
			// 0x2C give 300.
			int data3 = data[len + 5] << 8 & 0xFF00 | data[len + 6] & 0xFF;
			int data4 = data[len + 7] << 8 & 0xFF00 | data[len + 8] & 0xFF;

			HandlerCanbus.update(U_CARSET_D31_D0_B70, new int[]{ data0 });
			HandlerCanbus.update(U_CARSET_D31_D1_B70, new int[]{ data1 });
			HandlerCanbus.update(U_CARSET_D31_D2_B70, new int[]{ data2 });
			HandlerCanbus.update(U_CARSET_D31_D3_D4, new int[]{ data3 });
			HandlerCanbus.update(U_CARSET_D31_D5_D6, new int[]{ data4 });
			break;
		}
		case 0x7F:
			// The version text is every byte after the two header bytes, decoded with the platform
			// default charset.
			String str = new String(data, len + 2, length - 2);
			HandlerCanbus.canbusVer(str);
			break;
		case 0x7d: {
			int data0 = data[len + 2] & 0xFF;
			switch (data0) {
			case 0x01:
				// The raw status byte is broadcast with tag 11. Bits 3 and 4 are then handed to
				// one of two 360-view handlers, selected by the system property
				// persist.fyt.leftrightlighttype (0 by default).
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{ 11, data[len + 3] & 0xFF }, null, null);
				if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
					Type1Xp1Data.CanbusRightAndLeft360View(
							(data[len + 3] >> 3) & 1,
							(data[len + 3] >> 4) & 1, 0);
				} else {
					Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(
							(data[len + 3] >> 3) & 1,
							(data[len + 3] >> 4) & 1, 0);
				}
				break;
			case 0x03: {
				int origin0 = data[len + 3] & 0xFF;
				int origin1 = data[len + 4] & 0xFF;
				// Little-endian 16-bit value with the low byte first, divided by 100 with integer
				// division; for example, 0x10, 0x27 gives 10000 / 100 = 100.
				int Speedvalue = ((origin1 << 8) & 0xFF00 | (origin0 & 0xFF)) / 100;
				HandlerCanbus.update(1031, new int[]{ Speedvalue });
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{ 1, Speedvalue }, null, null);
			}
				break;
			default:
				break;
			}

			break;
		}

		}
	}

	@Override
	public void in() {
		EventMain.NE_ACC_ON.addNotify(
				Type1Xp1Data.mAccOnOff, 1);
		// The tick stays active until out() removes it; in() and out() must stay balanced so that
		// repeated calls do not leave a second tick running.
		HandlerCanbus.addSecondTick(mSendTime);
		CANBUS_INFO.mAppShow = new String[]{ "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistAirControl = 0;
		CANBUS_INFO.mExistCarRadio = 0;
		CANBUS_INFO.mExistRotating = 0;
		// Air control starts off and is enabled only for this single canbus id.
		if (DataCanbus.sCanbusId == 10617286) {
			CANBUS_INFO.mExistAirControl = 1;
		}
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(
				Type1Xp1Data.mAccOnOff);
		// out() also removes the CONTROL_CAR_ACCON one-second tick in addition to undoing what
		// in() registered.
		HandlerAnalysis
				.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
		HandlerCanbus.removeSecondTick(mSendTime);
	}

	@Override
	public void cmd(int cmdcode, int[] data, float[] data_f, String[] data_s)
			throws RemoteException {
		switch (cmdcode) {
			case 0:
				// Requires data to hold at least two ints; any other cmdcode is ignored.
				ToolkitDev.writeMcu(0xe3, 0xe0, 2, data[0], data[1]);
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
		// The range check keeps the lookup inside the codes this profile defines. Codes outside
		// it, such as 1031, get no immediate reply.
		if (updatecode >= 0 && updatecode < U_CNT_MAX) {
			ModuleCallbackList.update(cb, updatecode, new int[]{DataCanbus.DATA[updatecode]});
		}
	}

	// Sends the current date and time to the MCU once per second
	private Runnable mSendTime = new Runnable() {
		
		@Override
		public void run() {
			// Time.month is zero-based, hence the +1. The second byte packs the month into its
			// high nibble and bits 8–11 of the year into its low nibble. For example, a year of
			// 0x123 with month index 4 gives 0x23 and 0x51.
			Time mTime = new Time(Time.getCurrentTimezone());
			mTime.setToNow();
			
			byte y0 = (byte) (mTime.year & 0xFF);
			byte m0 = (byte) ((mTime.month + 1) << 4 & 0xF0);
			byte y1 = (byte) ((mTime.year >> 8) & 0x0F);
			byte day = (byte) mTime.monthDay;
			byte hour = (byte) mTime.hour;
			byte minute = (byte) mTime.minute;
			
			ToolkitDev.writeMcu(0xe3, 0x82, 0x6, y0 & 0xFF, (m0 | y1) & 0xFF, day, hour, minute, 0x00);
		}
	};

}
