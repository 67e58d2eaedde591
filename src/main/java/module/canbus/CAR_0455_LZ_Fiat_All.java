/*
 * Decodes this vehicle's canbus frames into door states, steering-key events, radar distances, a
 * steering value, 360-view signals and packed info slots 7 to 21. in() sets the CANBUS_INFO
 * feature flags. It hooks mAccOnOff to ACC-on, and it hooks mCarDisNormal to radio frequency,
 * band, track and app changes. mAccOnOff starts the self-stopping CONTROL_CAR_ACCON tick, and
 * out() removes every one of these registrations. Key handling keeps state between frames: the
 * table index of the key held at press time is remembered so the release frame can report the same
 * key.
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
import module.radio.EventRadio;

import util.ModuleCallbackList;

public class CAR_0455_LZ_Fiat_All extends CanbusBase {
	/**
	 * Slot numbers for the info frames; the names tell the frame code and the data bytes Dn, where
	 * Dn sits at start+2+n.
	 */
	public static final int U_CARINF_D35_D2_D3 = 7;
	public static final int U_CARINF_D35_D7_D9 = 8;
	public static final int U_CARINF_D35_D10_B7 = 9;
	public static final int U_CARINF_D37_D0_B70 = 10;
	public static final int U_CARINF_D37_D1_B70 = 11;
	public static final int U_CARINF_D37_D2_B70 = 12;
	public static final int U_CARINF_D37_D3_D4 = 13;
	public static final int U_CARINF_D37_D5_D6 = 14;
	public static final int U_CARINF_D37_D7_B70 = 15;
	public static final int U_CARINF_D37_D8_B70 = 16;
	public static final int U_CARINF_D37_D9_B70 = 17;
	public static final int U_CARINF_D37_D10_D11 = 18;
	public static final int U_CARINF_D37_D12_D13 = 19;
	public static final int U_CARINF_D37_D14_B7 = 20;
	public static final int U_CARINF_D37_D14_B65 = 21;
	public static final int U_CNT_MAX = 22;

	int CanKey = 0;
	/**
	 * Table index of the last pressed key, or 0xFF when no press is pending.
	 */
	int TemCanKey = 0xFF;
	/**
	 * Pairs of {code received on the bus, key value given to HandlerAnalysis.keyEvent}; codes 0x07
	 * and 0x08 both map to 18.
	 */
	int[][] KeyCanKeyTable = new int[][] { { 0x01, 7 },
			{ 0x02, 8 }, { 0x03, 4 }, { 0x04, 3 }, { 0x05, 2 },
			{ 0x06, 12 }, { 0x07, 18 }, { 0x08, 18 }, { 0x09, 26 },
			{ 0x0A, 34 }, { 0x0B, 35 }, { 0x0D, 29 }, { 0x19, 13 }, { 0x1B, 5 }, };

	private Runnable mCarDisNormal = new Runnable() {
		@Override
		public void run() {
			Type1Xp1Data.CarDisNormal42();
		}
	};

	@Override
	public void onHandle(byte[] data, int start, int length) {
		switch (data[start] & 0xFF) {
		// 系统版本
		case 0x7F:
			HandlerCanbus.canbusVer(new String(data, start + 2, length - 2));
			break;
		case 0x06: {
			int B0 = data[start + 2] & 0xFF;
			// With the driver on the right, bits 7 and 6 trade places between slots 2 and 1.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(2, new int[] { ((B0 >> 7) & 1) });
				HandlerCanbus.update(1, new int[] { ((B0 >> 6) & 1) });
			} else {
				HandlerCanbus.update(2, new int[] { ((B0 >> 6) & 1) });
				HandlerCanbus.update(1, new int[] { ((B0 >> 7) & 1) });
			}
			HandlerCanbus.update(4, new int[] { ((B0 >> 5) & 1) });
			HandlerCanbus.update(3, new int[] { ((B0 >> 4) & 1) });
			HandlerCanbus.update(5, new int[] { ((B0 >> 3) & 1) });
			HandlerCanbus.update(0, new int[] { ((B0 >> 2) & 1) });
		}
			break;
		// 按键
		case 0x02: {
			int B0 = data[start + 2] & 0xFF;
			int B1 = data[start + 3] & 0xFF;
			CanKey = B0;// 键码
			int temi = 0;
			// After the loop, temi is the matching row, or KeyCanKeyTable.length when the code is
			// not in the table.
			for (temi = 0; temi < KeyCanKeyTable.length; temi++) {
				if (CanKey == KeyCanKeyTable[temi][0]) {
					if (CanKey != 0) {
						TemCanKey = temi;
					}
					break;
				}
			}

			// Example: B0=0x03 with B1=1 finds row 2, stores TemCanKey=2 and sends keyEvent(4, 0).
			// A later B1=0 sends keyEvent(4, 1) from the stored row and clears TemCanKey. An
			// unknown code sends no press event.
			if (B1 == 0x01)// 按下
			{
				if (temi < KeyCanKeyTable.length) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[temi][1], 0);
				}
			} else if (B1 == 0x00)// 抬起
			{
				// The release uses the key remembered at press time, not the code carried in this
				// frame.
				if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				}
				// Cleared after every release frame, so a second release does nothing.
				TemCanKey = 0xFF;
			}
		}
			break;

		// 前雷达
		case 0x05: {
			int radarFl = data[start + 2] & 0xFF;
			int radarFml = data[start + 3] & 0xFF;
			int radarFmr = data[start + 4] & 0xFF;
			int radarFr = data[start + 5] & 0xFF;
			// All four sensors at zero send radar(0). A change from the previous frame, while
			// sHostBackcar is 0, sends radar(1), sets radarnum to 4 and starts the shared radar
			// tick.
			if (radarFl == 0 && radarFml == 0 && radarFmr == 0 && radarFr == 0) {
				HandlerMain.radar(0);
			} else if (Type1Xp1Data.RadarFl != radarFl || Type1Xp1Data.RadarFml != radarFml || Type1Xp1Data.RadarFmr != radarFmr
					|| Type1Xp1Data.RadarFr != radarFr) {
				if (DataMain.sHostBackcar == 0) {
					HandlerMain.radar(1);
					Type1Xp1Data.radarnum = 4;
					HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
				}
			}

			// The values are stored only after the comparison, so the next frame is compared
			// against this one.
			Type1Xp1Data.RadarFl = radarFl;
			Type1Xp1Data.RadarFml = radarFml;
			Type1Xp1Data.RadarFmr = radarFmr;
			Type1Xp1Data.RadarFr = radarFr;
			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance34(data[start + 2] & 0xFF));// 左前
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance34(data[start + 3] & 0xFF));// 左
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance34(data[start + 4] & 0xFF));// 右
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance34(data[start + 5] & 0xFF));// 右前
		}
			break;
		// 雷达后
		case 0x04: {
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance34(data[start + 2] & 0xFF));// 左后
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance34(data[start + 3] & 0xFF));// 左
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance34(data[start + 4] & 0xFF));// 右
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance34(data[start + 5] & 0xFF));// 右后
		}
			break;
		case 0x0A:
			// Bit 0 of byte start+2 is inverted: 1 is passed as 0 and 0 as 1.
			HandlerCanbus.HandguijNew2(data[start + 3], data[start + 4], (data[start + 2] & 1) == 1 ? 0 : 1, 480);
			break;
		case 0x35: {
			// This property selects which of the two 360-view handlers gets bits 5 and 4 of D0.
			if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
				Type1Xp1Data.CanbusRightAndLeft360View((data[start + 2] >> 5) & 1, (data[start + 2] >> 4) & 1, 0);
			} else {
				Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((data[start + 2] >> 5) & 1, (data[start + 2] >> 4) & 1,
						0);
			}
			// D2 and D3 form a big-endian 16-bit value, for example 0x01, 0x2C gives 300. D7 to D9
			// form a 24-bit value the same way.
			int CARINF_D2 = data[start + 4] & 0xFF;
			int CARINF_D3 = data[start + 5] & 0xFF;
			HandlerCanbus.update(U_CARINF_D35_D2_D3, new int[] { (CARINF_D2 << 8) | CARINF_D3 });

			int CARINF_D7 = data[start + 9] & 0xFF;
			int CARINF_D8 = data[start + 10] & 0xFF;
			int CARINF_D9 = data[start + 11] & 0xFF;
			HandlerCanbus.update(U_CARINF_D35_D7_D9, new int[] { (CARINF_D7 << 16) | (CARINF_D8 << 8) | CARINF_D9 });

			HandlerCanbus.update(U_CARINF_D35_D10_B7, new int[] { ((data[start + 12] >> 7) & 1) });
		}
			break;
		case 0x37: {
			HandlerCanbus.update(U_CARINF_D37_D0_B70, new int[] { data[start + 2] & 0xFF });
			HandlerCanbus.update(U_CARINF_D37_D1_B70, new int[] { data[start + 3] & 0xFF });
			HandlerCanbus.update(U_CARINF_D37_D2_B70, new int[] { data[start + 4] & 0xFF });
			// Shift binds tighter than & and |, so this is ((D3 & 0xFF) << 8) | (D4 & 0xFF).
			HandlerCanbus.update(U_CARINF_D37_D3_D4, new int[] { (data[start + 5] & 0xFF) << 8 | data[start + 6] & 0xFF });
			HandlerCanbus.update(U_CARINF_D37_D5_D6, new int[] { (data[start + 7] & 0xFF) << 8 | data[start + 8] & 0xFF });
			HandlerCanbus.update(U_CARINF_D37_D7_B70, new int[] { data[start + 9] & 0xFF });
			HandlerCanbus.update(U_CARINF_D37_D8_B70, new int[] { data[start + 10] & 0xFF });
			HandlerCanbus.update(U_CARINF_D37_D9_B70, new int[] { data[start + 11] & 0xFF });
			HandlerCanbus.update(U_CARINF_D37_D10_D11,
					new int[] { (data[start + 12] & 0xFF) << 8 | data[start + 13] & 0xFF });
			HandlerCanbus.update(U_CARINF_D37_D12_D13,
					new int[] { (data[start + 14] & 0xFF) << 8 | data[start + 15] & 0xFF });

			HandlerCanbus.update(U_CARINF_D37_D14_B7, new int[] { ((data[start + 16] >> 7) & 1) });
			// Bits 6 and 5 of D14 give a value from 0 to 3.
			HandlerCanbus.update(U_CARINF_D37_D14_B65, new int[] { ((data[start + 16] >> 5) & 0x3) });
		}
			break;
		}
	}

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistAirControl = 0;

		CANBUS_INFO.mExistCarVol = 0;
		CANBUS_INFO.mExistCarField = 0;
		CANBUS_INFO.mExistCarEq = 0;
		CANBUS_INFO.mExistRotating = 0;
		CANBUS_INFO.mExistParonama = 0;

		CANBUS_INFO.mNewExistAir_SP = 0;

		// The same mCarDisNormal runnable serves four events, so a change of radio frequency,
		// band, track or app all call CarDisNormal42.
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
		EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);
		EventMain.NE_PLAY_TRACK.addNotify(mCarDisNormal, 1);
		EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
		EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
		EventMain.NE_PLAY_TRACK.removeNotify(mCarDisNormal);
		EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
	}

	@Override
	public void cmd(int what, int[] values, float[] arg2, String[] strs) throws RemoteException {
	}

	/**
	 * Countdown shared with CONTROL_CAR_ACCON; starts at 5 on each ACC event.
	 */
	int Recvflag = 0;
	Runnable mAccOnOff = new Runnable() {
		@Override
		public void run() {
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);

			Recvflag = 5;
		}
	};
	/**
	 * Four ticks write the ACC state under 0xE3/0x81 and, when ACC is on, send 0x35 and 0x37 under
	 * 0xFF. These are the same codes as two frames onHandle decodes. The fifth tick unregisters
	 * the runnable and resets the counter.
	 */
	Runnable CONTROL_CAR_ACCON = new Runnable() {
		@Override
		public void run() {
			Recvflag--;
			if (Recvflag > 0) {
				ToolkitDev.writeMcu(0xE3, 0x81, 1, DataMain.sAccOn);
				if (DataMain.sAccOn == 1) {
					ToolkitDev.writeMcu(0xE3, 0xFF, 1, 0x35);
					ToolkitDev.writeMcu(0xE3, 0xFF, 1, 0x37);
				}
			} else {
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;
			}
		}
	};

	@Override
	public ModuleObject get(int what, int[] values, float[] arg2, String[] strs) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback observer, int what, int arg2) throws RemoteException {
		// Only slots below U_CNT_MAX (22) are answered, with the cached DataCanbus value.
		if (what >= 0 && what < U_CNT_MAX) {
			ModuleCallbackList.update(observer, what, new int[] { DataCanbus.DATA[what] });
		}
	}
}
