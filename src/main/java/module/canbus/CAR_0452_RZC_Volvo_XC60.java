/*
 * Decodes CAN frames for one vehicle profile, choosing the handler by the first byte at off, with
 * payload from off+2. Key frames 0x20 and 0x21 become press (0) and release (1) calls to
 * HandlerAnalysis.keyEvent through lookup tables. Radar frames 0x22 and 0x23 are sent to
 * HandlerMain, and the status frames 0x25 and 0x7D are split into numbered slots through
 * HandlerCanbus.update. Frame 0x30 carries a version string. in() starts an ACC-on subscription
 * and a once-per-second MCU write, and out() stops them; register() returns cached slot values.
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

public class CAR_0452_RZC_Volvo_XC60 extends CanbusBase {
	/**
	 * Exclusive upper bound on the codes register() answers, so only codes 0 to 96 index
	 * DataCanbus.DATA.
	 */
	public static final int U_CNT_MAX = 97;
	/**
	 * Row indexes saved for the release event, with 255 meaning none saved. There is one per table
	 * so frames 0x20 and 0x21 don't overwrite each other's row.
	 */
	int TemCanKey = 255, TemCanKey2 = 255;
	int CanKey = 0;
	/**
	 * Each row is {code from frame 0x20, key value passed to keyEvent}. Several codes can map to
	 * the same key value.
	 */
	int[][] KeyCanKeyTable = { { 1, 7 }, { 2, 8 }, { 3, 4 }, { 4, 3 }, { 5, 18 }, { 6, 12 }, { 7, 2 }, { 8, 13 },
			{ 9, 18 }, { 10, 26 }, { 11, 29 }, { 12, 6 }, { 13, 34 }, { 14, 35 } };

	int CanKey2 = 0;
	/**
	 * Same layout for frame 0x21. A -1 target is passed to keyEvent unchanged.
	 */
	int[][] KeyCanKeyTable2 = { { 1, 40 }, { 2, 41 }, { 3, 42 }, { 4, 43 }, { 5, 44 }, { 6, 45 }, { 7, 46 }, { 8, 47 },
			{ 9, 48 }, { 10, 49 }, { 11, 50 }, { 12, 51 }, { 16, 24 }, { 17, 54 }, { 18, 18 }, { 19, -1 }, { 20, 3 },
			{ 21, 4 }, { 22, 5 }, { 23, 6 }, { 24, 0 }, { 25, 38 }, { 26, 1 }, { 27, 25 }, { 28, 8 }, { 29, 7 },
			{ 30, 30 }, { 31, 31 }, { 32, -1 }, { 33, 34 }, { 34, 35 }, { 35, 29 }, { 36, 5 }, { 128, 53 } };

	@Override
	public void onHandle(byte[] data, int off, int size) {
		// No case here reads the byte at off+1.
		switch (data[off]) {
		/*--------------------------按键功能--------------------------*/
		case 0x20:
			int mainCanKey = data[off + 2] & 0xFF;
			int mainCanvalue = data[off + 3] & 0xFF;
			CanKey = mainCanKey;
			int i = 0;
			// The linear search leaves i at the matching row, or at the table length when the code
			// is not listed. The default branch uses that to skip unknown codes.
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey != KeyCanKeyTable[i][0]) {
					continue;
				}
				if (CanKey != 0) {
					TemCanKey = i;
				} // TemCanKey 抬起时候参使用

				break;
			}

			switch (CanKey) {
			case 0x0d:
				// Here byte 3 is a repeat count, not press or release. A value of 3 sends three
				// presses of key 30 and then one release, and a value of 0 sends only the release.
				for (int j = 0; j < (mainCanvalue & 0xFF); j++) {
					HandlerAnalysis.keyEvent(30, 0);
				}
				HandlerAnalysis.keyEvent(30, 1);
				break;
			case 0x0e:
				for (int j = 0; j < (mainCanvalue & 0xFF); j++) {
					HandlerAnalysis.keyEvent(31, 0);
				}
				HandlerAnalysis.keyEvent(31, 1);
				break;
			default:
				// Only the values 1 and 0 act. Any other value sends nothing.
				if ((mainCanvalue & 0xFF) == 0x1) { // 按下
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
				} else if ((mainCanvalue & 0xFF) == 0x0) { // 抬起
					// The search above already overwrote TemCanKey for any listed code, so the
					// release uses this frame's row. For an unlisted code it falls back to the
					// last saved row.
					if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					}
					TemCanKey = 255;
				}
				break;
			}
			break;
		case 0x21:
			int mainCanKey2 = data[off + 2] & 0xFF;
			int mainCanvalue2 = data[off + 3] & 0xFF;
			CanKey2 = mainCanKey2;
			i = 0;
			for (i = 0; i < KeyCanKeyTable2.length; i++) {
				if (CanKey2 != KeyCanKeyTable2[i][0]) {
					continue;
				}
				if (CanKey2 != 0) {
					TemCanKey2 = i;
				} // TemCanKey 抬起时候参使用

				break;
			}

			switch (CanKey2) {
			case 0x1c:
				// Codes 0x1c to 0x1f use the same count-then-release scheme and send keys 8, 7, 30
				// and 31.
				for (int j = 0; j < (mainCanvalue2 & 0xFF); j++) {
					HandlerAnalysis.keyEvent(8, 0);
				}
				HandlerAnalysis.keyEvent(8, 1);
				break;
			case 0x1d:
				for (int j = 0; j < (mainCanvalue2 & 0xFF); j++) {
					HandlerAnalysis.keyEvent(7, 0);
				}
				HandlerAnalysis.keyEvent(7, 1);
				break;
			case 0x1e:
				for (int j = 0; j < (mainCanvalue2 & 0xFF); j++) {
					HandlerAnalysis.keyEvent(30, 0);
				}
				HandlerAnalysis.keyEvent(30, 1);
				break;
			case 0x1f:
				for (int j = 0; j < (mainCanvalue2 & 0xFF); j++) {
					HandlerAnalysis.keyEvent(31, 0);
				}
				HandlerAnalysis.keyEvent(31, 1);
				break;
			case 0x20:
				// Acts on press only and flips the reverse state through ArmBackCar, based on
				// DataMain.sHostBackcar.
				if ((mainCanvalue2 & 0xFF) == 0x1) { // 按下
					if (DataMain.sHostBackcar == 0) {
						HandlerCanbus.ArmBackCar(1);
					} else {
						HandlerCanbus.ArmBackCar(0);
					}
				}
				break;
			default:
				if ((mainCanvalue2 & 0xFF) == 0x1) { // 按下
					if (i < KeyCanKeyTable2.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable2[i][1], 0);
					}
				} else if ((mainCanvalue2 & 0xFF) == 0x0) { // 抬起
					if (TemCanKey2 < KeyCanKeyTable2.length && TemCanKey2 != 255) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable2[TemCanKey2][1], 1);
					}
					TemCanKey2 = 255;
				}
				break;
			}
			break;
		/*-----------------------------倒车雷达------------------------*/

		case 0x22:
			// Four rear sensor bytes are converted by CarGetRadarDistance44 and pushed without any
			// change check.
			int radar_rl22 = data[off + 2] & 0xFF;
			int radar_rml22 = data[off + 3] & 0xFF;
			int radar_rmr22 = data[off + 4] & 0xFF;
			int radar_rr22 = data[off + 5] & 0xFF;
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance44(radar_rl22));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance44(radar_rml22));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance44(radar_rmr22));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance44(radar_rr22));
			break;
		case 0x23:
			int radar_fl = data[off + 2] & 0xFF;
			int radar_fml = data[off + 3] & 0xFF;
			int radar_fmr = data[off + 4] & 0xFF;
			int radar_fr = data[off + 5] & 0xFF;
			// When all four front bytes are zero the radar display is closed. Otherwise it is
			// opened only if a value changed since the last frame and reverse is not active, and
			// in that case radarnum is set to 4 and a one-second CONTROL_CAR_RADAR tick is queued.
			if ((radar_fl == 0) && (radar_fml == 0) && (radar_fmr == 0) && (radar_fr == 0)) {
				HandlerMain.radar(0);
			} else if ((Type1Xp1Data.RadarFl != radar_fl) || (Type1Xp1Data.RadarFml != radar_fml)
					|| (Type1Xp1Data.RadarFmr != radar_fmr) || (Type1Xp1Data.RadarFr != radar_fr)) {
				if (DataMain.sHostBackcar == 0) {
					HandlerMain.radar(1);
					Type1Xp1Data.radarnum = 4;
					HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
				}
			}
			// This must follow the comparison above, which reads the previous frame's values from
			// these shared Type1Xp1Data fields.
			Type1Xp1Data.RadarFl = radar_fl;
			Type1Xp1Data.RadarFml = radar_fml;
			Type1Xp1Data.RadarFmr = radar_fmr;
			Type1Xp1Data.RadarFr = radar_fr;

			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance44(radar_fl));

			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance44(radar_fml));

			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance44(radar_fmr));

			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance44(radar_fr));
			break;
		case 0x25:
			// Bits 7 to 1 of byte 2 go to slots 10 to 14, 65 and 16. Shifting the signed byte
			// sign-extends it, but the 0x01 mask keeps only the wanted bit.
			HandlerCanbus.update(10, new int[] { (data[off + 2] >> 7) & 0x01 });
			HandlerCanbus.update(11, new int[] { (data[off + 2] >> 6) & 0x01 });
			HandlerCanbus.update(12, new int[] { (data[off + 2] >> 5) & 0x01 });
			HandlerCanbus.update(13, new int[] { (data[off + 2] >> 4) & 0x01 });
			HandlerCanbus.update(14, new int[] { (data[off + 2] >> 3) & 0x01 });
			HandlerCanbus.update(65, new int[] { (data[off + 2] >> 2) & 0x01 });
			HandlerCanbus.update(16, new int[] { (data[off + 2] >> 1) & 0x01 });

			HandlerCanbus.update(18, new int[] { (data[off + 3] >> 7) & 0x01 });
			HandlerCanbus.update(19, new int[] { (data[off + 3] >> 6) & 0x01 });
			HandlerCanbus.update(20, new int[] { (data[off + 3] >> 5) & 0x01 });
			// The low five bits of byte 3 are sent as one value from 0 to 31.
			HandlerCanbus.update(21, new int[] { data[off + 3] & 0x1F });

			// 0 and 0xFE are reported as -2 and -3; the property swaps the two targets
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				if ((data[off + 4] & 0xFF) == 0) {
					HandlerCanbus.update(28, new int[] { -2 });
				} else if ((data[off + 4] & 0xFF) == 0xFE) {
					HandlerCanbus.update(28, new int[] { -3 });
				} else {
					HandlerCanbus.update(28, new int[] { data[off + 4] & 0xFF });
				}

				if ((data[off + 5] & 0xFF) == 0) {
					HandlerCanbus.update(27, new int[] { -2 });
				} else if ((data[off + 5] & 0xFF) == 0xFE) {
					HandlerCanbus.update(27, new int[] { -3 });
				} else {
					HandlerCanbus.update(27, new int[] { data[off + 5] & 0xFF });
				}
			} else {
				if ((data[off + 4] & 0xFF) == 0) {
					HandlerCanbus.update(27, new int[] { -2 });
				} else if ((data[off + 4] & 0xFF) == 0xFE) {
					HandlerCanbus.update(27, new int[] { -3 });
				} else {
					HandlerCanbus.update(27, new int[] { data[off + 4] & 0xFF });
				}

				if ((data[off + 5] & 0xFF) == 0) {
					HandlerCanbus.update(28, new int[] { -2 });
				} else if ((data[off + 5] & 0xFF) == 0xFE) {
					HandlerCanbus.update(28, new int[] { -3 });
				} else {
					HandlerCanbus.update(28, new int[] { data[off + 5] & 0xFF });
				}
			}

			// Byte 6 holds two 2-bit fields: bits 1-0 go to slot 29 and bits 3-2 go to slot 30.
			HandlerCanbus.update(29, new int[] { (data[off + 6] >> 0) & 0x03 });
			HandlerCanbus.update(30, new int[] { (data[off + 6] >> 2) & 0x03 });
			break;
		case 0x7D:
			switch (data[off + 2] & 0xFF) {
			case 0x01: // 360
				// Bits 3 and 4 of byte 3 go to one of two 360-view handlers, picked by
				// persist.fyt.leftrightlighttype (default 0).
				if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
					Type1Xp1Data.CanbusRightAndLeft360View(((data[off + 3] >> 3) & 0x01), ((data[off + 3] >> 4) & 0x01),
							0);
				} else {
					Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(((data[off + 3] >> 3) & 0x01),
							((data[off + 3] >> 4) & 0x01), 0);
				}

				break;
			case 0x03: // low byte first
				// Masking after the shift drops the sign extension. With byte 3 = 0x10 and byte 4
				// = 0x27 the value is 0x2710 = 10000, published as 100 (integer division) to slot
				// 1031 and as {1, 100} under code 1049 to the listeners.
				int iValue = ((data[off + 4] << 8) & 0xFF00) | (data[off + 3] & 0xFF);
				HandlerCanbus.update(1031, new int[] { iValue / 100 });
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[] { 1, iValue / 100 }, null, null);
				break;
			case 0x05:
				int iValue26 = data[off + 3] & 0xFF;
				// Bits 7 and 6 swap between slots 2 and 1 when the driver sits on the right. Bits
				// 5 to 2 map the same way in both cases.
				if (DataCanbus.sDriverOnRight == 0) {
					HandlerCanbus.update(2, new int[] { iValue26 >> 7 & 0x01 });
					HandlerCanbus.update(1, new int[] { iValue26 >> 6 & 0x01 });
				} else {
					HandlerCanbus.update(2, new int[] { iValue26 >> 6 & 0x01 });
					HandlerCanbus.update(1, new int[] { iValue26 >> 7 & 0x01 });
				}

				HandlerCanbus.update(4, new int[] { iValue26 >> 5 & 0x01 });
				HandlerCanbus.update(3, new int[] { iValue26 >> 4 & 0x01 });
				HandlerCanbus.update(5, new int[] { iValue26 >> 3 & 0x01 });
				HandlerCanbus.update(0, new int[] { iValue26 >> 2 & 0x01 });
				break;
			case 0x08:
				byte iValue27 = data[off + 3];
				byte iValue28 = data[off + 4];
				// Bytes 3 and 4 are passed raw in that order, with flag true and 0x21C.
				HandlerCanbus.HandguijNew(iValue27, iValue28, true, 0x21C);
				break;
			}
			break;
		case 0x30:
			// The text runs from off+2, and the length size-2 implies that size counts from off.
			// It is decoded with the platform default charset.
			HandlerCanbus.canbusVer(new String(data, 2 + off, size - 2));
			break;
		}
	}

	@Override
	public void in() {
		// Subscribes Type1Xp1Data.mAccOnOff to ACC-on events. out() removes the subscription.
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistParonama = 0;
		// Starts the mSendCarAppId tick, which runs every second until out() removes it.
		HandlerCanbus.addSecondTick(mSendCarAppId);
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		// Besides undoing in(), this also removes the CONTROL_CAR_ACCON one-second tick.
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
		HandlerCanbus.removeSecondTick(mSendCarAppId);
	}

	/**
	 * Commands are ignored for this profile.
	 */
	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int code, int value) throws RemoteException {
		// Codes outside 0 to U_CNT_MAX-1 get no reply. A valid code gets its cached
		// DataCanbus.DATA value at once.
		if (code >= 0 && code < U_CNT_MAX) {
			ModuleCallbackList.update(callback, code, new int[] { DataCanbus.DATA[code] });
		}
	}

	// Sent every second: tells the MCU which app is active
	private Runnable mSendCarAppId = new Runnable() {

		@Override
		public void run() {
			// An sAppId of 5 selects 0x07 for the fourth byte, and any other app selects 0x0c. The
			// other bytes are fixed.
			if (DataMain.sAppId == 5) {
				ToolkitDev.writeMcu(0xE3, 0xc0, 0x02, 0x07, 0);

			} else {
				ToolkitDev.writeMcu(0xE3, 0xc0, 0x02, 0x0c, 0);
			}
		}
	};
}
