/*
 * Decodes incoming CAN frames for one vehicle adapter by switching on the frame's first byte, and
 * publishes steering-wheel keys, radar distances, climate state, door bits, a version string and
 * 360-view status. in() sets which features exist and subscribes to the ACC-on notification. out()
 * removes that subscription and the ACC-on tick. Decoded values go to HandlerMain, HandlerCanbus
 * and ModuleCallbackList, and register() replays a stored DataCanbus.DATA value to a new callback.
 * Press and release frames for a key share the TemCanKey field across calls.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0452_OD_Jiangling_TAGA extends CanbusBase {

	/**
	 * Upper bound on the update codes register() accepts, so valid codes are 0 to 97.
	 */
	public static final int U_CNT_MAX = 98;
	int CanKey = 0;
	/**
	 * Table index of the last matched key, or 0xFF when no key is pending; a release frame fires
	 * the key event stored here.
	 */
	int TemCanKey = 0xFF;
	// pairs of { CAN key code, key event code }
	int[][] KeyCanKeyTable = { { 1, 7 }, { 2, 8 }, { 3, 4 }, { 4, 3 },
			{ 6, 12 }, { 7, 2 }, { 9, 18 }, { 10, 26 } };

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistAirControl = 0;
		CANBUS_INFO.mExistCarUI = 0;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}

	@Override
	public void onHandle(byte[] data, int start, int length) {
		switch (data[start]) {
		case 0x20:
			// Byte 2 holds the CAN key code and byte 3 holds the press state.
			int K = data[start + 2] & 0xFF;
			int State = data[start + 3] & 0xFF;
			CanKey = K & 0xFF;
			int i = 0;
			// If K is not in the table, i ends at the table length, and the press branch then
			// drops the frame. For example, K=6 stops at i=4 and a press sends event 12.
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (K == KeyCanKeyTable[i][0]) {
					if (CanKey != 0) {
						TemCanKey = i;
					}
					break;
				}
			}
			// 1 = pressed, 0 = released (release uses the last pressed key)
			if (State == 0x01) {
				if (i >= KeyCanKeyTable.length) {
					break;
				}
				// The second argument is 0 for a press here and 1 for a release below.
				HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
			} else if (State == 0x00) {
				// A release with no matched key before it sends nothing, and the reset below makes
				// a repeated release frame a no-op.
				if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				}
				TemCanKey = 0xFF;
			}
			break;

		case 0x22:
			// Rear sensors come from bytes 6 to 9, each converted by CarGetRadarDistance.
			HandlerMain.radarRl(Type1Xp1Data
					.CarGetRadarDistance(data[start + 6] & 0xFF));
			HandlerMain.radarRml(Type1Xp1Data
					.CarGetRadarDistance(data[start + 7] & 0xFF));
			HandlerMain.radarRmr(Type1Xp1Data
					.CarGetRadarDistance(data[start + 8] & 0xFF));
			HandlerMain.radarRr(Type1Xp1Data
					.CarGetRadarDistance(data[start + 9] & 0xFF));
			break;

		case 0x23:
			int fl = (data[start + 2] & 0xFF);
			int fml = (data[start + 3] & 0xFF);
			int fmr = (data[start + 4] & 0xFF);
			int fr = (data[start + 5] & 0xFF);
			// All four raw readings at zero turn the radar display off.
			if (fl == 0 && fml == 0 && fmr == 0 && fr == 0) {
				HandlerMain.radar(0);
			} else if (Type1Xp1Data.RadarFl != fl
					|| Type1Xp1Data.RadarFml != fml
					|| Type1Xp1Data.RadarFmr != fmr
					|| Type1Xp1Data.RadarFr != fr) {
				// front radar changed: show it while not reversing
				if (DataMain.sHostBackcar == 0) {
					HandlerMain.radar(1);
					Type1Xp1Data.radarnum = 4;
					HandlerAnalysis
							.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
				}
			}
			// The raw values are stored only after the comparison, so the next frame is compared
			// against this one and only a change brings the display up.
			Type1Xp1Data.RadarFl = fl;
			Type1Xp1Data.RadarFml = fml;
			Type1Xp1Data.RadarFmr = fmr;
			Type1Xp1Data.RadarFr = fr;
			HandlerMain.radarFl(Type1Xp1Data
					.CarGetRadarDistance(data[start + 2] & 0xFF));
			HandlerMain.radarFml(Type1Xp1Data
					.CarGetRadarDistance(data[start + 3] & 0xFF));
			HandlerMain.radarFmr(Type1Xp1Data
					.CarGetRadarDistance(data[start + 4] & 0xFF));
			HandlerMain.radarFr(Type1Xp1Data
					.CarGetRadarDistance(data[start + 5] & 0xFF));
			break;

		case 0x24:
			// Bits 6, 5, 3, 1 and 0 of byte 2 map to codes 11, 12, 13, 16 and 65.
			HandlerCanbus.update(11,
					new int[] { (data[start + 2] >> 6) & 0x01 });
			HandlerCanbus.update(12,
					new int[] { (data[start + 2] >> 5) & 0x01 });
			HandlerCanbus.update(13,
					new int[] { (data[start + 2] >> 3) & 0x01 });
			HandlerCanbus.update(16,
					new int[] { (data[start + 2] >> 1) & 0x01 });
			HandlerCanbus.update(65,
					new int[] { (data[start + 2] >> 0) & 0x01 });
			// blow mode: window / body / foot
			int win = 0;
			int body = 0;
			int foot = 0;
			// Mode 1 is body, 2 is body and foot, 3 is foot, 4 is foot and window; any other value
			// clears all three.
			switch (data[start + 3] & 0xFF) {
			case 0x01:
				body = 1;
				break;
			case 0x02:
				body = 1;
				foot = 1;
				break;
			case 0x03:
				foot = 1;
				break;
			case 0x04:
				foot = 1;
				win = 1;
				break;
			default:
				break;
			}
			HandlerCanbus.update(18, new int[] { win });
			HandlerCanbus.update(19, new int[] { body });
			HandlerCanbus.update(20, new int[] { foot });
			// Only the low nibble of byte 4 is sent.
			HandlerCanbus.update(21, new int[] { data[start + 4] & 0x0F });
			int tempLeft = data[start + 5] & 0xFF;
			int tempRight = data[start + 6] & 0xFF;
			// swap left and right temperature when configured
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				tempLeft = data[start + 6] & 0xFF;
				tempRight = data[start + 5] & 0xFF;
			}
			// Raw 0x24 is published as -2 and 0x40 as -3; other values pass through unchanged, so
			// raw 0x20 is sent as 32.
			switch (tempLeft) {
			case 0x24:
				HandlerCanbus.update(27, new int[] { -2 });
				break;
			case 0x40:
				HandlerCanbus.update(27, new int[] { -3 });
				break;
			default:
				HandlerCanbus.update(27, new int[] { tempLeft });
				break;
			}
			switch (tempRight) {
			case 0x24:
				HandlerCanbus.update(28, new int[] { -2 });
				break;
			case 0x40:
				HandlerCanbus.update(28, new int[] { -3 });
				break;
			default:
				HandlerCanbus.update(28, new int[] { tempRight });
				break;
			}
			break;

		case 0x28:
			// When the driver sits on the right, bits 6 and 7 swap between codes 1 and 2.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1,
						new int[] { (data[start + 2] >> 6) & 0x01 });
				HandlerCanbus.update(2,
						new int[] { (data[start + 2] >> 7) & 0x01 });
			} else {
				HandlerCanbus.update(1,
						new int[] { (data[start + 2] >> 7) & 0x01 });
				HandlerCanbus.update(2,
						new int[] { (data[start + 2] >> 6) & 0x01 });
			}

			HandlerCanbus.update(3,
					new int[] { (data[start + 2] >> 4) & 0x01 });
			HandlerCanbus.update(4,
					new int[] { (data[start + 2] >> 5) & 0x01 });

			break;
		case 0x29:
			HandlerCanbus.HandguijNew(data[start + 3], data[start + 2], false,
					5560);
			break;
		case 0x7F:
			// The version text runs from byte 2 to the end of the frame and is decoded with the
			// platform default charset.
			String verStr = new String(data, start + 2, length - 2);
			HandlerCanbus.canbusVer(verStr);
			break;
		case 0x7D:
			switch (data[start + 2] & 0xFF) {
			case 0x01:
				// Bits 3 and 4 of byte 3 are passed as the two view flags.
				Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(((data[start + 3] >> 3) & 0x01),((data[start + 3] >> 4) & 0x01),0);
				int result2 = (data[start + 3] & 0xFF);
				// The raw byte 3 is also forwarded under code 1049 with sub-code 11.
				ModuleCallbackList.update(DataCanbus.MCLS, 1049,
						new int[] { 11, result2 }, null, null);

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
	public ModuleObject get(int getCode, int[] ints, float[] flts,
			String[] strs) throws RemoteException {
		// No get codes are served, and cmd below ignores every command.
		return null;
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {

	}

	@Override
	public void register(IModuleCallback callback, int updateCode,
			int update) throws RemoteException {
		// Codes outside the range are ignored; a valid code gets its current stored value at once.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode,
					new int[] { DataCanbus.DATA[updateCode] });
		}

	}

}
