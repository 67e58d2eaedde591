/*
 * Decodes incoming CAN frames for one vehicle model and sends control frames back to the MCU.
 * onHandle dispatches on the frame's first byte and turns its payload into key events, door and
 * air-condition states, radar distances, panoramic-view state and raw car-info values in the
 * shared DataCanbus slots. cmdAirToCanbus compares a requested air setting with the state last
 * decoded into those slots and sends a momentary button press only when they differ. in()
 * publishes the feature flags and registers mSendTime with addSecondTick, and out() removes it, so
 * the two calls are meant to be paired.
 */
package module.canbus;

import android.os.RemoteException;
import android.text.format.Time;

import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0454_OUDI_Beiqi_EV160 extends CanbusBase {

	/**
	 * Base of the raw car-info slots: eight slots at 0x62 to 0x69 take one byte each from the 0x41
	 * frame, and U_CNT_MAX (0x6A) bounds the slots that register accepts.
	 */
	public static final int U_CARINFO_BEGIN = 0x61;

	public static final int U_CARINFO_D41_D0_B70 = U_CARINFO_BEGIN + 1;
	public static final int U_CARINFO_D41_D1_B70 = U_CARINFO_BEGIN + 2;
	public static final int U_CARINFO_D41_D2_B70 = U_CARINFO_BEGIN + 3;
	public static final int U_CARINFO_D41_D3_B70 = U_CARINFO_BEGIN + 4;
	public static final int U_CARINFO_D41_D4_B70 = U_CARINFO_BEGIN + 5;
	public static final int U_CARINFO_D41_D5_B70 = U_CARINFO_BEGIN + 6;
	public static final int U_CARINFO_D41_D6_B70 = U_CARINFO_BEGIN + 7;
	public static final int U_CARINFO_D41_D7_B70 = U_CARINFO_BEGIN + 8;

	public static final int U_CNT_MAX = U_CARINFO_BEGIN + 9;

	/**
	 * Key code taken from the most recent 0x20 frame.
	 */
	int CanKey = 0x0;

	// { canbus key code, key event code }
	int[][] KeyCanKeyTable = new int[][] { { 1, 7 }, { 2, 8 }, { 3, 4 },
			{ 4, 3 }, { 5, 12 }, { 6, 18 }, { 7, 2 }, { 8, 26 }, { 9, 0 },
			{ 10, 1 }, { 11, 6 }, { 12, 24 }, { 13, 54 }, { 14, 5 },
			{ 15, 63 }, { 16, 18 }, { 17, 2 }, { 18, 62 }, { 20, 13 } };
	/**
	 * Table row of the last pressed key, with 0xff meaning none. The release is sent from this
	 * row, so it works even when the release frame carries a different code.
	 */
	int TemCanKey = 0xff;

	@Override
	public void onHandle(byte[] data, int off, int len) {
		// data[off] is the frame type and the payload starts at off+2.
		switch (data[off] & 0xFF) {
		case 0x20:
			byte B0 = data[off + 2];
			byte B1 = data[off + 3];
			CanKey = B0 & 0xFF;
			int key = 0;
			// Linear search of the table. If no row matches, key ends equal to the table length,
			// and the press branch checks for that. Example: code 3 gives row 2, which maps to
			// event 4.
			for (key = 0; key < KeyCanKeyTable.length; key++) {
				if (CanKey == KeyCanKeyTable[key][0]) {
					if (CanKey != 0)
						TemCanKey = key;
					break;
				}
			}
			switch (CanKey) {
			// Code 5 sends its event only on press, as an immediate down (0) and up (1). It sends
			// 26 while DataBt.sPhoneState is 3, 4 or 5, and 12 in any other state.
			case 0x05:
				if ((B1 & 0xff) == 0x1) {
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
					}
				}
				break;

			default:
				// B1 of 1 is a press and B1 of 0 is a release. Example: a press of code 3 sends
				// event 4 with 0 and saves row 2; a later release frame sends event 4 with 1,
				// whatever its own code is.
				if ((B1 & 0xff) == 0x1) {
					if(key < KeyCanKeyTable.length)
					 HandlerAnalysis.keyEvent(KeyCanKeyTable[key][1], 0);
				} else if ((B1 & 0xff) == 0x0) {
					if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255){
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					}
					// Clearing the saved row means a repeated release frame sends nothing.
					TemCanKey = 0xff;
				}
				break;
			}

			break;
		case 0x21:
			int RLDoor = data[off + 2] & 0xFF;
			int RRDoor = data[off + 3] & 0xFF;
			int FLDoor = data[off + 4] & 0xFF;
			int FRDoor = data[off + 5] & 0xFF;
			// Single bits of the first two bytes go to separate slots. The low nibble of the
			// second byte and the whole of the last two bytes are stored as values.
			HandlerCanbus.update(10, new int[] { RLDoor >> 7 & 1 });
			HandlerCanbus.update(11, new int[] { RLDoor >> 6 & 1 });
			HandlerCanbus.update(12, new int[] { RLDoor >> 5 & 1 });
			HandlerCanbus.update(68, new int[] { RLDoor >> 4 & 1 });
			HandlerCanbus.update(65, new int[] { RLDoor >> 1 & 1 });
			HandlerCanbus.update(16, new int[] { RLDoor >> 0 & 1 });
			HandlerCanbus.update(18, new int[] { RRDoor >> 7 & 1 });
			HandlerCanbus.update(19, new int[] { RRDoor >> 6 & 1 });
			HandlerCanbus.update(20, new int[] { RRDoor >> 5 & 1 });
			HandlerCanbus.update(21, new int[] { RRDoor & 0x0f });
			HandlerCanbus.update(27, new int[] { FLDoor });
			HandlerCanbus.update(28, new int[] { FRDoor });
			break;
		case 0x22:

			// Rear radar bytes are converted by CarGetRadarDistance before they are shown.
			HandlerMain.radarRl(Type1Xp1Data
					.CarGetRadarDistance(data[off + 2]));
			HandlerMain.radarRml(Type1Xp1Data
					.CarGetRadarDistance(data[off + 3]));
			HandlerMain.radarRmr(Type1Xp1Data
					.CarGetRadarDistance(data[off + 4]));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[off + 5]));
			break;
		case 0x23:
			int Fl = data[off + 2] & 0xFF;
			int Fml = data[off + 3] & 0xFF;
			int Fmr = data[off + 4] & 0xFF;
			int Fr = data[off + 5] & 0xFF;
			// All four front bytes at zero hides the radar. Otherwise the radar is shown and its
			// tick is armed only when a value changed from the stored one and
			// DataMain.sHostBackcar is 0.
			if ((((Fl == 0x00) && (Fml == 0x00) && (Fmr == 0x00) && (Fr == 0x00)))) {
				HandlerMain.radar(0);
			} else {
				if ((((Type1Xp1Data.RadarFl != Fl)
						|| (Type1Xp1Data.RadarFml != Fml)
						|| (Type1Xp1Data.RadarFmr != Fmr) || (Type1Xp1Data.RadarFr != Fr)))
						&& (DataMain.sHostBackcar == 0)) {
					HandlerMain.radar(1);
					Type1Xp1Data.radarnum = (4);
					HandlerAnalysis
							.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
				}
			}
			// The values are stored after the comparison, so the next frame is compared with this
			// one.
			Type1Xp1Data.RadarFl = (Fl);
			Type1Xp1Data.RadarFml = (Fml);
			Type1Xp1Data.RadarFmr = (Fmr);
			Type1Xp1Data.RadarFr = (Fr);
			HandlerMain.radarFl(Type1Xp1Data
					.CarGetRadarDistance(data[off + 2]));
			HandlerMain.radarFml(Type1Xp1Data
					.CarGetRadarDistance(data[off + 3]));
			HandlerMain.radarFmr(Type1Xp1Data
					.CarGetRadarDistance(data[off + 4]));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(data[off + 5]));
			break;
		case 0x24:
			int L_D4_D7_B0 = data[off + 2] & 0xFF;
			// When sDriverOnRight is set, bits 7 and 6 swap between slots 2 and 1.
			if (DataCanbus.sDriverOnRight == 0x0) {
				HandlerCanbus.update(2, new int[] { L_D4_D7_B0 >> 7 & 0x1 });
				HandlerCanbus.update(1, new int[] { L_D4_D7_B0 >> 6 & 0x1 });
			} else {
				HandlerCanbus.update(2, new int[] { L_D4_D7_B0 >> 6 & 0x1 });
				HandlerCanbus.update(1, new int[] { L_D4_D7_B0 >> 7 & 0x1 });
			}
			HandlerCanbus.update(4, new int[] { L_D4_D7_B0 >> 5 & 0x1 });
			HandlerCanbus.update(3, new int[] { L_D4_D7_B0 >> 4 & 0x1 });
			// Slot 0 takes bit 2 and slot 5 takes bit 3. Bits 1 and 0 are not used.
			HandlerCanbus.update(0, new int[] { L_D4_D7_B0 >> 2 & 0x1 });
			HandlerCanbus.update(5, new int[] { L_D4_D7_B0 >> 3 & 0x1 });
			break;
		case 0x29:
			HandlerCanbus.HandguijNew5(data[off + 2] & 0xFF,
					data[off + 3] & 0xFF, 0x8000, false, 8874);
			break;
		case 0x30:
			// The version text spans len-2 bytes from off+2, so len counts the two header bytes.
			// It is decoded with the platform default charset.
			HandlerCanbus.canbusVer(new String(data, off+2, len - 2));
			break;
		case 0x41:
			HandlerCanbus.update(U_CARINFO_D41_D0_B70,
					new int[] { data[off + 2] & 0xFF });
			HandlerCanbus.update(U_CARINFO_D41_D1_B70,
					new int[] { data[off + 3] & 0xFF });
			HandlerCanbus.update(U_CARINFO_D41_D2_B70,
					new int[] { data[off + 4] & 0xFF });
			HandlerCanbus.update(U_CARINFO_D41_D3_B70,
					new int[] { data[off + 5] & 0xFF });
			HandlerCanbus.update(U_CARINFO_D41_D4_B70,
					new int[] { data[off + 6] & 0xFF });
			HandlerCanbus.update(U_CARINFO_D41_D5_B70,
					new int[] { data[off + 7] & 0xFF });
			HandlerCanbus.update(U_CARINFO_D41_D6_B70,
					new int[] { data[off + 8] & 0xFF });
			HandlerCanbus.update(U_CARINFO_D41_D7_B70,
					new int[] { data[off + 9] & 0xFF });
			break;
		case 0x7D:
			switch (data[off + 2] & 0xFF) {
			case 1:
				// Bits 3 and 4 of the payload's second byte go to the 360-view handler, and the
				// whole byte is also forwarded to MCLS under code 0x419 with a leading 11.
				Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(
						data[off + 3] >> 3 & 1, data[off + 3] >> 4 & 1, 0);
				ModuleCallbackList.update(DataCanbus.MCLS, 0x419, new int[] {
						11,data[off + 3] & 0xFF }, null, null);
				break;

			default:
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
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistAirControl = 0;
		CANBUS_INFO.mAirControlSupport = new int[] { 0x21, 0x22, 0x23, 0x24,
				0x25, 0x26, 0x27, 0x29, 0x2a };
		HandlerCanbus.addSecondTick(mSendTime);
	}

	@Override
	public void out() {
		HandlerCanbus.removeSecondTick(mSendTime);
	}

	// Sends a momentary air key press in the given byte slot, then releases it
	private void CarAir_cmd(int cmd, int num) {
		// num selects which of the six payload bytes carries cmd. The frame is followed after a 50
		// ms sleep by an all-zero frame that acts as the release. Any num outside 0 to 5 sends
		// only the zero frame. The calling thread is blocked for the sleep.
		switch (num) {
		case 0:
			ToolkitDev.writeMcu(0xE3, (byte) 0xC7, 6, cmd, 0, 0, 0, 0, 0);
			break;
		case 1:
			ToolkitDev.writeMcu(0xE3, (byte) 0xC7, 6, 0, cmd, 0, 0, 0, 0);
			break;
		case 2:
			ToolkitDev.writeMcu(0xE3, (byte) 0xC7, 6, 0, 0, cmd, 0, 0, 0);
			break;
		case 3:
			ToolkitDev.writeMcu(0xE3, (byte) 0xC7, 6, 0, 0, 0, cmd, 0, 0);
			break;
		case 4:
			ToolkitDev.writeMcu(0xE3, (byte) 0xC7, 6, 0, 0, 0, 0, cmd, 0);
			break;
		case 5:
			ToolkitDev.writeMcu(0xE3, (byte) 0xC7, 6, 0, 0, 0, 0, 0, cmd);
			break;
		}

		ToolkitApp.threadSleep(50);
		ToolkitDev.writeMcu(0xE3, (byte) 0xC7, 6, 0, 0, 0, 0, 0, 0);
	}

	@Override
	public void cmdAirToCanbus(int[] datas) {
		// datas[0] selects the function and datas[1] is the requested value.
		if (datas == null || datas.length < 2) {
			return;
		}

		switch (datas[0]) {
		case 0x21:
			// One press toggles the setting, so cmd is sent only when the slot decoded from the
			// door frame disagrees with the request. Example: on with DATA[10] at 0 sends 0x80 in
			// byte 0; if DATA[10] is already 1, nothing is sent.
			if (datas[1] != 0) {
				if (DataCanbus.DATA[10] == 0)
					CarAir_cmd(0x80, 0);
			} else {
				if (DataCanbus.DATA[10] == 1)
					CarAir_cmd(0x80, 0);
			}
			break;
		case 0x22:
			if (datas[1] != 0) {
				if (DataCanbus.DATA[11] == 0)
					CarAir_cmd(0x02, 0);
			} else {
				if (DataCanbus.DATA[11] == 1)
					CarAir_cmd(0x02, 0);
			}
			break;

		case 0x24:
			if (datas[1] != 0) {
				if (DataCanbus.DATA[65] == 0)
					CarAir_cmd(0x10, 0);
			} else {
				if (DataCanbus.DATA[65] == 1)
					CarAir_cmd(0x10, 0);
			}
			break;
		case 0x25:
			if (datas[1] != 0) {
				if (DataCanbus.DATA[16] == 0)
					CarAir_cmd(0x01, 0);
			} else {
				if (DataCanbus.DATA[16] == 1)
					CarAir_cmd(0x01, 0);
			}
			break;
		case 0x26:
			if (datas[1] != 0) {
				if (DataCanbus.DATA[12] == 0)
					CarAir_cmd(0x08, 0);
			} else {
				if (DataCanbus.DATA[12] == 1)
					CarAir_cmd(0x08, 0);
			}
			break;
		case 0x27:
			// Only -2 (0x01) and -1 (0x02) in byte 1 act, and any other value is ignored.
			switch (datas[1]) {
			case -2:
				CarAir_cmd(0x01, 1);
				break;

			case -1:
				CarAir_cmd(0x02, 1);
				break;
			}
			break;

		case 0x29:
			// A nonzero value sends 0x02 and zero sends 0x01, in byte 3 here and in byte 4 for
			// 0x2a.
			if (datas[1] != 0) {
				CarAir_cmd(0x02, 3);
			} else {
				CarAir_cmd(0x1, 3);
			}
			break;

		case 0x2a:
			if (datas[1] != 0) {
				CarAir_cmd(0x02, 4);
			} else {
				CarAir_cmd(0x01, 4);
			}
			break;
		}
	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		// Raw ints are passed to the MCU, and shorter arrays are ignored. Case 2 writes the same
		// frame as CarAir_cmd but without the release.
		switch (what) {
		case 0:
			if(ints != null && ints.length >= 3)
	 			ToolkitDev.writeMcu(0xE3, 0xC6, 3, ints[0], ints[1], ints[2]);
			break;
		case 1:
			if(ints != null && ints.length >= 2)
				ToolkitDev.writeMcu(0xE3, 0x90, 2, ints[0], ints[1]);
			break;

		case 2:
		 if(ints != null && ints.length >= 6)
	 			ToolkitDev.writeMcu(0xE3, 0xC7, 6, ints[0], ints[1], ints[2], ints[3], ints[4], ints[5]);
		  break;

		default:
			break;
		}
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int module, int updateCode)
			throws RemoteException {
		// Only slots below U_CNT_MAX are accepted. The callback gets the current value at once
		// instead of waiting for the next frame.
		if (module < 0 || module >= U_CNT_MAX)
			return;
		ModuleCallbackList.update(cb, module,
				new int[] { DataCanbus.DATA[module] });
	}

	private Runnable mSendTime = new Runnable() {
		@Override
		public void run() {
			Time t = new Time(Time.getCurrentTimezone());
			t.setToNow();
			int year = t.year;
			// Time.month counts from 0, so 1 is added.
			byte month = (byte) (t.month + 1);
			byte day = (byte) t.monthDay;
			byte hour = (byte) t.hour;
			byte minute = (byte) t.minute;

			// The first byte is the low byte of the year. The second byte packs the month into the
			// high nibble and year bits 8 to 11 into the low nibble. Example: 2024 (0x7E8) in May
			// gives 0xE8, then 0x57.
			ToolkitDev.writeMcu(227, 130, 6, year & 0xff, ((month << 4) & 0xF0) | ((year >> 8) & 0x0F), day,
					hour, minute, 0);
		}
	};

}
