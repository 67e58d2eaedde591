/*
 * Decodes incoming CAN frames for one vehicle adapter and handles the module's command and
 * callback entry points. onHandle switches on the frame type at aa[ii], with the payload starting
 * at aa[ii+2]. It turns key bytes into press and release key events, climate and door bits into
 * HandlerCanbus.update slots, and radar bytes into HandlerMain distances. TemCanKey and TemCanKey2
 * carry state across frames: they remember the table row of the last pressed key so a later
 * release frame can send its release. in() sets capability flags and subscribes to ACC-on notices,
 * out() removes them, cmd writes two ints to the MCU, and register replays cached DATA values to a
 * new callback.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0452_OD_Cadillac_Escalade extends CanbusBase {

	/**
	 * Upper bound for the slot indices that register replays from DataCanbus.DATA; a negative
	 * what, or a what of 98 or more, sends nothing.
	 */
	public static final int U_CNT_MAX = 98;

	int carId;

	@Override
	public void onHandle(byte[] aa, int ii, int ll) {
		// ll counts bytes from aa[ii]; the 0x30 branch reads ll - 2 bytes starting at ii + 2.
		switch (aa[ii]) {
		case 0x20: {
			byte mKeyDataA = aa[ii + 2];
			byte mKeyDataB = aa[ii + 3];
			CanKey = mKeyDataA & 0xFF;
			int I = 0;
			for (; I < KeyCanKeyTable.length; I++) {

				if (CanKey == KeyCanKeyTable[I][0]) {
					int MFlag = I;
					if (CanKey != 0)
						TemCanKey = MFlag;
					break;
				}
			}
			// Codes 4 and 8 act only when the state byte is 1, and they send press (0) and release
			// (1) together, choosing the event from DataBt.sPhoneState.
			switch (CanKey) {
			case 4: {
				// Hang up while a call is active, otherwise dial
				if ((mKeyDataB & 0xFF) == 1) {
					switch (DataBt.sPhoneState) {
					case 3:
					case 4:
					case 5:
						HandlerAnalysis.keyEvent(26, 0);
						HandlerAnalysis.keyEvent(26, 1);
						break;
					default:
						HandlerAnalysis.keyEvent(3, 0);
						HandlerAnalysis.keyEvent(3, 1);
						break;
					}

				}
			}

			break;
			// Phone state 4 selects one event pair; every other state selects the other.
			case 8: {
				if ((mKeyDataB & 0xFF) == 1) {
					switch (DataBt.sPhoneState) {
					case 4:
						HandlerAnalysis.keyEvent(18, 0);
						HandlerAnalysis.keyEvent(18, 1);
						break;
					default:
						HandlerAnalysis.keyEvent(13, 0);
						HandlerAnalysis.keyEvent(13, 1);
						break;
					}
				}
			}

			break;
			default: {

				// State 1 sends a press for the matched row. State 0 sends a release for the
				// remembered row, then resets TemCanKey to 255, which means no key is held. Any
				// other state value does nothing. Example: bytes 0x02,0x01 give keyEvent(8, 0),
				// and a following 0x00,0x00 gives keyEvent(8, 1).
				if ((mKeyDataB & 0xFF) == 1) {
					if (I < KeyCanKeyTable.length)
						HandlerAnalysis.keyEvent(KeyCanKeyTable[I][1], 0);
				} else if ((mKeyDataB & 0xFF) == 0) {
					if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],
								1);
					}
					TemCanKey = 255;
				}
			}
				break;
			}
		}
			break;
		case 0x21: {
			int b0 = aa[ii + 2] & 0xFF;
			int b1 = aa[ii + 3] & 0xFF;
			int b2 = aa[ii + 4] & 0xFF;
			int b3 = aa[ii + 5] & 0xFF;
			int b4 = aa[ii + 6] & 0xFF;
			// Each bit of b0, from bit 7 down to bit 0, goes to its own slot; the top three bits
			// of b1 do the same.
			HandlerCanbus.update(10, new int[] { (b0 >> 7) & 0x01 });
			HandlerCanbus.update(11, new int[] { (b0 >> 6) & 0x01 });
			HandlerCanbus.update(12, new int[] { (b0 >> 5) & 0x01 });
			HandlerCanbus.update(13, new int[] { (b0 >> 4) & 0x01 });
			HandlerCanbus.update(26, new int[] { (b0 >> 3) & 0x01 });
			HandlerCanbus.update(14, new int[] { (b0 >> 2) & 0x01 });
			HandlerCanbus.update(65, new int[] { (b0 >> 1) & 0x01 });
			HandlerCanbus.update(16, new int[] { (b0 >> 0) & 0x01 });
			HandlerCanbus.update(18, new int[] { (b1 >> 7) & 0x01 });
			HandlerCanbus.update(19, new int[] { (b1 >> 6) & 0x01 });
			HandlerCanbus.update(20, new int[] { (b1 >> 5) & 0x01 });
			// The low nibble of b1 gives slot 21 a value from 0 to 15.
			HandlerCanbus.update(21, new int[] { b1 & 0x0F });
			// Left and right temperatures are swapped when the property is set
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				HandlerCanbus.update(27, new int[] { b3 & 0xFF });
				HandlerCanbus.update(28, new int[] { b2 & 0xFF });
			} else {
				HandlerCanbus.update(27, new int[] { b2 & 0xFF });
				HandlerCanbus.update(28, new int[] { b3 & 0xFF });
			}
			// b4 holds two 2-bit fields at bits 4-5 and 0-1; for example, b4 = 0x21 gives slot 29
			// the value 2 and slot 30 the value 1.
			HandlerCanbus.update(29, new int[] { (b4 >> 4) & 0x03 });
			HandlerCanbus.update(30, new int[] { (b4 >> 0) & 0x03 });
		}
			break;
		case 0x22:
			// Radar frames are used only when DataCanbus.isAnalysisByServer() is true; each raw
			// byte is converted by CarGetRadarDistance9.
			if (DataCanbus.isAnalysisByServer()) {
				HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance9(aa[ii + 2] & 0xFF));
				HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance9(aa[ii + 3] & 0xFF));
				HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance9(aa[ii + 4] & 0xFF));
				HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance9(aa[ii + 5] & 0xFF));
			}
			break;
		case 0x23:
			if (DataCanbus.isAnalysisByServer()) {
				int rb0 = aa[ii + 2] & 0xFF;
				int rb1 = aa[ii + 3] & 0xFF;
				int rb2 = aa[ii + 4] & 0xFF;
				int rb3 = aa[ii + 5] & 0xFF;
				// Show the radar view when front distances change outside of reversing
				if (rb0 == 0 && rb1 == 0 && rb2 == 0 && rb3 == 0) {
					// All four front bytes at zero closes the radar view.
					HandlerMain.radar(0);
				} else if ((Type1Xp1Data.RadarFl != rb0 || Type1Xp1Data.RadarFml != rb1
						|| Type1Xp1Data.RadarFmr != rb2 || Type1Xp1Data.RadarFr != rb3)
						&& DataMain.sHostBackcar == 0) {
					HandlerMain.radar(1);
					Type1Xp1Data.radarnum = 4;
					HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
				}
				// Stored after the comparison so the next 0x23 frame is compared with this one;
				// storing first would make every frame look unchanged.
				Type1Xp1Data.RadarFl = rb0;
				Type1Xp1Data.RadarFml = rb1;
				Type1Xp1Data.RadarFmr = rb2;
				Type1Xp1Data.RadarFr = rb3;
				HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance9(aa[ii + 2] & 0xFF));
				HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance9(aa[ii + 3] & 0xFF));
				HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance9(aa[ii + 4] & 0xFF));
				HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance9(aa[ii + 5] & 0xFF));
			}
			break;
		case 0x26:
			HandlerCanbus.HandguijNew(aa[ii + 2], aa[ii + 3], false, 780);
			break;
		case 0x30:
			// Builds the string with the platform default charset; a value of ll below 2 gives a
			// negative length, which throws.
			HandlerCanbus.canbusVer(new String(aa, ii + 2, ll - 2));
			break;
		case 0x50: {
			byte mKeyDataAM = aa[ii + 2];
			byte mKeyDataBM = aa[ii + 3];
			// Same lookup and press or release scheme as the default key branch, but using the
			// second table for every code, with no special cases.
			CanKey2 = mKeyDataAM & 0xFF;
			int I = 0;
			for (; I < KeyCanKeyTable2.length; I++) {

				if (CanKey2 == KeyCanKeyTable2[I][0]) {
					int MFlag = I;
					if (CanKey2 != 0)
						TemCanKey2 = MFlag;
					break;
				}
			}
			if ((mKeyDataBM & 0xFF) == 1) {
				if (I < KeyCanKeyTable2.length) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable2[I][1], 0);
				}
			} else if ((mKeyDataBM & 0xFF) == 0) {
				if (TemCanKey2 < KeyCanKeyTable2.length && TemCanKey2 != 255) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable2[TemCanKey2][1], 1);
				}
				TemCanKey2 = 255;
			}
		}
			break;
		case 0x41:
			switch (aa[ii + 2]) {
			// Only sub-type 1 is handled. Bits 4, 3 and 2 go to slots 5, 4 and 3, and bits 0 and 1
			// fill slots 1 and 2, swapped when DataCanbus.sDriverOnRight is nonzero.
			case 0x01:
				byte mKeyDataB9 = aa[ii + 3];
				HandlerCanbus.update(5, new int[] { (mKeyDataB9 >> 4) & 0x01 });
				HandlerCanbus.update(4, new int[] { (mKeyDataB9 >> 3) & 0x01 });
				HandlerCanbus.update(3, new int[] { (mKeyDataB9 >> 2) & 0x01 });
				if (DataCanbus.sDriverOnRight == 0) {
					HandlerCanbus.update(1, new int[] { (mKeyDataB9 >> 0) & 0x01 });
					HandlerCanbus.update(2, new int[] { (mKeyDataB9 >> 1) & 0x01 });
				} else {
					HandlerCanbus.update(1, new int[] { (mKeyDataB9 >> 1) & 0x01 });
					HandlerCanbus.update(2, new int[] { (mKeyDataB9 >> 0) & 0x01 });
				}
				break;
			}
			break;
		case 0x7D:
			switch (aa[ii + 2] & 0xFF) {
			case 0x01:
				// Bits 3 and 4 of the data byte go to the 360-view handler, and the whole byte is
				// sent to the DataCanbus.MCLS callbacks after a leading 0x0b.
				Type1Xp1Data
						.CanbusRZCONOFFRightAndLeft360View(
								(((aa[ii + 3] >> 3) & 0x01)), ((aa[ii + 3] >> 4) & 0x01),
								0);
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[] {
						0x0b, aa[ii + 3] & 0xff }, null, null);
				break;

			default:
				break;
			}
			break;
		}
	}

	/**
	 * Steering wheel key table: CAN key code to key event
	 */
	int[][] KeyCanKeyTable = {

	{ 0x01, 7 },

	{ 0x02, 8 },

	{ 0x03, 4 },

	{ 0x04, 3 },

	{ 0x05, 18 },

	{ 0x06, 12 },

	{ 0x07, 2 },

	{ 0x08, 13 } };

	int CanKey = 0x00;
	/**
	 * Second key table: CAN key code to key event
	 */
	int[][] KeyCanKeyTable2 = {

			{ 0x01, 25 },

			{ 0x02, 54 },

			{ 0x03, 6 },

			{ 0x04, 5 },

			{ 0x05, 21 },

			{ 0x06, 67 },

			{ 0x07, 68 },

			{ 0x08, 55 },

			{ 0x09, 12 },

			{ 0x0A, 1 },

			{ 0x0B, 29 },

			{ 0x0D, 18 },

			{ 0x0E, 26 },

			{ 0x10, 7 },

			{ 0x11, 8 },

			{ 0x12, 31 },

			{ 0x13, 30 },

			{ 0x21, 40 },

			{ 0x22, 41 },

			{ 0x23, 42 },

			{ 0x24, 43 },

			{ 0x25, 44 },

			{ 0x26, 45 },

			{ 0x27, 38 },

			{ 0x28, 64 },

			{ 0x29, 18 },

			{ 0x2A, 13 },

			{ 0x2B, 4 },

			{ 0x2C, 3 },

	};

	int CanKey2 = 0x00;
	int TemCanKey = 255;
	int TemCanKey2 = 255;

	@Override
	public void in() {
		// Shift runs before the mask, so this keeps the upper 16 bits: 0x01C40007 gives 0x01C4.
		carId = DataCanbus.sCanbusId >> 16 & 0xffff;

		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);

		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;

		CANBUS_INFO.mExistRotating = 0;

	}
	
	@Override
	public void out() {
		// Undoes the notify added in in() and also removes the CONTROL_CAR_ACCON tick.
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}

	@Override
	public void cmd(int cmd, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		switch (cmd) {
		case 0: {
			// Writes to the MCU only when isIntOk accepts ints for a count of 2; the first two
			// values follow the fixed bytes 0xE3, 0x95 and the count 2.
			if (HandlerCanbus.isIntOk(ints, 2)) {
				ToolkitDev.writeMcu(0xE3, 0x95, 2, ints[0], ints[1]);
			}
		}
			break;

		default:
			break;
		}
	}

	@Override
	public ModuleObject get(int cmd, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		// No query is supported, so every cmd returns null.
		switch (cmd) {

		default:
			return null;
		}

	}

	@Override
	public void register(IModuleCallback cb, int what, int cmd)
			throws RemoteException {
		switch (what) {
		default:
			// what serves as the slot index and cmd is ignored; the callback receives the current
			// cached value as a single-int array.
			if (what >= 0 && what < U_CNT_MAX) {
				ModuleCallbackList.update(cb, what, new int[] { DataCanbus.DATA[what] });
			}
			break;
		}
	}
}
