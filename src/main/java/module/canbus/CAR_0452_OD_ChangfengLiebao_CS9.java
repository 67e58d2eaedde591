/*
 * Decodes CAN frames for another vehicle protocol in the same way. onHandle switches on the signed
 * first byte and reads data from the third byte on. It passes key events to HandlerAnalysis, radar
 * calls to HandlerMain and other values to HandlerCanbus update codes, including the
 * car-information codes 98 to 109. in() chooses feature flags by screen orientation, subscribes to
 * ACC-on notices and starts a once-a-second clock sender, and out() undoes both.
 */
package module.canbus;

import android.content.res.Configuration;
import android.os.RemoteException;
import android.text.format.Time;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0452_OD_ChangfengLiebao_CS9 extends CanbusBase {

	/**
	 * Update codes for the fields of frame 0x42, continuing after the shared codes; U_CNT_MAX is
	 * one past the last of them, so register() accepts all twelve.
	 */
	public static final int U_CARINF_D42_D0_B70 = 98;
	public static final int U_CARINF_D42_D1_B70 = 99;
	public static final int U_CARINF_D42_D2_D3 = 100;
	public static final int U_CARINF_D42_D4_D5 = 101;
	public static final int U_CARINF_D42_D6_D7 = 102;
	public static final int U_CARINF_D42_D8_B70 = 103;
	public static final int U_CARINF_D42_D9_B70 = 104;
	public static final int U_CARINF_D42_D10_D11 = 105;
	public static final int U_CARINF_D42_D12_D13 = 106;
	public static final int U_CARINF_D42_D14_B70 = 107;
	public static final int U_CARINF_D42_D15_B70 = 108;
	public static final int U_CARINF_D42_D16_B70 = 109;

    public static final int U_CNT_MAX = 110;

	// CAN key code -> key event code
	int[][] KeyCanKeyTable = new int[][] {
			{ 1, 7 }, { 2, 8 }, { 3, 3 }, { 4, 4 }, { 5, 12 }, { 6, 2 }, { 7, 18 }, { 8, 26 }, { 9, 5 }, { 10, 6 }, { 11, 0 }
	};
	int CanKey = 0;
	/**
	 * Holds the index of the last pressed key for the release frame, and 255 means none. It starts
	 * at 255, so a release before any press releases nothing.
	 */
	int TemCanKey = 255;

	@Override
	public void onHandle(byte[] buf, int off, int len) {
		// buf[off] is not masked, so the case labels must be signed byte values: a first byte of
		// 0xFF arrives as -1, which is the label the version frame uses.
		switch (buf[off]) {
		case 0x20:
			CanKey = buf[off + 2] & 0x0FF;

			int i;
			// A match stores its row in TemCanKey, and no match leaves i at the table length so
			// presses of unknown codes are skipped. Byte 3 is only the state, 1 for press and 0
			// for release, and the release uses TemCanKey, so a release frame's own key code does
			// not matter.
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey != KeyCanKeyTable[i][0]) {
					continue;
				}
				if (CanKey != 0) {
					TemCanKey = i;
				}
				break;
			}
			if ((buf[off + 3] & 0xFF) == 1) {
				if (i < KeyCanKeyTable.length) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
				}
			} else if ((buf[off + 3] & 0xFF) == 0) {
				if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				}
				TemCanKey = 255;
			}
			break;
		case 0x21:
			HandlerCanbus.update(54, new int[]{(buf[off + 2] >> 6) & 0x01});
			HandlerCanbus.update(63, new int[]{(buf[off + 2] >> 5) & 0x01});
			HandlerCanbus.update(13, new int[]{(buf[off + 2] >> 4) & 0x01});
			HandlerCanbus.update(11, new int[]{(buf[off + 2] >> 3) & 0x01});
			HandlerCanbus.update(12, new int[]{(buf[off + 2] >> 2) & 0x01});
			HandlerCanbus.update(16, new int[]{(buf[off + 2] >> 0) & 0x01});
			HandlerCanbus.update(21, new int[]{buf[off + 3] & 0xff});

			int win = 0, body = 0, foot = 0;

			// Byte 4 values map as 0 body, 1 body and foot, 2 foot, 3 win, 4 foot and win; any
			// other value leaves all three at 0. The raw byte is also published under code 77, and
			// win goes to both 65 and 18.
			switch (buf[off + 4] & 0xff) {
			case 0:
				body = 1;
				break;
			case 1:
				body = 1;
				foot = 1;
				break;
			case 2:
				foot = 1;
				break;
			case 3:
				win = 1;
				break;
			case 4:
				foot = 1;
				win = 1;
				break;
			}

			HandlerCanbus.update(65, new int[]{win});
			HandlerCanbus.update(18, new int[]{win});
			HandlerCanbus.update(19, new int[]{body});
			HandlerCanbus.update(20, new int[]{foot});

			HandlerCanbus.update(77, new int[]{buf[off + 4] & 0xff});
			// Byte 5 is sent unchanged to both code 27 and code 28, with no special handling of 0
			// or 0xff.
			HandlerCanbus.update(27, new int[]{buf[off + 5] & 0xff});
			HandlerCanbus.update(28, new int[]{buf[off + 5] & 0xff});
			break;

		case 0x22:
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance50(buf[off + 2] & 0xFF));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance50(buf[off + 3] & 0xFF));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance50(buf[off + 4] & 0xFF));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance50(buf[off + 5] & 0xFF));
			break;
		case 0x29:
			HandlerCanbus.HandguijNew(buf[off + 2], buf[off + 3], false, 6592);
			break;
		case 0x23:
			int RadarFl = buf[off + 2] & 0xFF;
			int RadarFml = buf[off + 3] & 0xFF;
			int RadarFmr = buf[off + 4] & 0xFF;
			int RadarFr = buf[off + 5] & 0xFF;
			// All-zero readings call radar(0). Otherwise radar(1) and the CONTROL_CAR_RADAR tick
			// happen only when some reading changed and sHostBackcar is 0, and the cache is
			// updated after the check either way.
			if (RadarFl == 0 && RadarFml == 0 && RadarFmr == 0 && RadarFr == 0) {
				HandlerMain.radar(0);
			} else if (Type1Xp1Data.RadarFl != RadarFl || Type1Xp1Data.RadarFml != RadarFml || Type1Xp1Data.RadarFmr != RadarFmr
					|| Type1Xp1Data.RadarFr != RadarFr) {
				if (DataMain.sHostBackcar == 0) {
					HandlerMain.radar(1);
					Type1Xp1Data.radarnum = 4;
					HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
				}
			}
			Type1Xp1Data.RadarFl = RadarFl;
			Type1Xp1Data.RadarFml = RadarFml;
			Type1Xp1Data.RadarFmr = RadarFmr;
			Type1Xp1Data.RadarFr = RadarFr;
			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance50(buf[off + 2] & 0xFF));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance50(buf[off + 3] & 0xFF));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance50(buf[off + 4] & 0xFF));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance50(buf[off + 5] & 0xFF));
			break;
		case 0x3A:
			// Bits 5 and 4 feed codes 1 and 2 when sDriverOnRight is 0 and are swapped otherwise.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[]{(buf[off + 2] >> 5) & 0x01});
				HandlerCanbus.update(2, new int[]{(buf[off + 2] >> 4) & 0x01});
			} else {
				HandlerCanbus.update(1, new int[]{(buf[off + 2] >> 4) & 0x01});
				HandlerCanbus.update(2, new int[]{(buf[off + 2] >> 5) & 0x01});
			}
			HandlerCanbus.update(3, new int[]{(buf[off + 2] >> 3) & 0x01});
			HandlerCanbus.update(4, new int[]{(buf[off + 2] >> 2) & 0x01});
			HandlerCanbus.update(5, new int[]{(buf[off + 2] >> 1) & 0x01});
			HandlerCanbus.update(0, new int[]{(buf[off + 2] >> 0) & 0x01});
			break;
		case 0x42:
			// Frame 0x42 needs 19 bytes from off. Single bytes are sent as 0–255, and paired bytes
			// are joined high byte first, so 0x01 and 0x2C give 300. The 0xff00 mask drops the
			// sign bits that the shifted byte carries.
			HandlerCanbus.update(U_CARINF_D42_D0_B70, new int[]{buf[off + 2] & 0xff});
			HandlerCanbus.update(U_CARINF_D42_D1_B70, new int[]{buf[off + 3] & 0xff});
			HandlerCanbus.update(U_CARINF_D42_D2_D3, new int[]{((buf[off + 4] << 8) & 0xff00) | (buf[off + 5] & 0xff)});
			HandlerCanbus.update(U_CARINF_D42_D4_D5, new int[]{((buf[off + 6] << 8) & 0xff00) | (buf[off + 7] & 0xff)});
			HandlerCanbus.update(U_CARINF_D42_D6_D7, new int[]{((buf[off + 8] << 8) & 0xff00) | (buf[off + 9] & 0xff)});
			HandlerCanbus.update(U_CARINF_D42_D8_B70, new int[]{buf[off + 10] & 0xff});
			HandlerCanbus.update(U_CARINF_D42_D9_B70, new int[]{buf[off + 11] & 0xff});
			HandlerCanbus.update(U_CARINF_D42_D10_D11, new int[]{((buf[off + 12] << 8) & 0xff00) | (buf[off + 13] & 0xff)});
			HandlerCanbus.update(U_CARINF_D42_D12_D13, new int[]{((buf[off + 14] << 8) & 0xff00) | (buf[off + 15] & 0xff)});
			HandlerCanbus.update(U_CARINF_D42_D14_B70, new int[]{buf[off + 16] & 0xff});
			HandlerCanbus.update(U_CARINF_D42_D15_B70, new int[]{buf[off + 17] & 0xff});
			HandlerCanbus.update(U_CARINF_D42_D16_B70, new int[]{buf[off + 18] & 0xff});
			break;
		case -1:
			HandlerCanbus.canbusVer(new String(buf, off + 2, len - 2));
			break;
		case 0x7d:
			// Only sub-type 1 is handled: bits 3 and 4 of byte 3 go to the 360-view helper, and
			// the whole byte goes to the MCLS callbacks under code 1049, tagged 11.
			switch (buf[off + 2] & 0xFF) {
			case 1:
				Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(((buf[off + 3] >> 3) & 0x01),
						((buf[off + 3] >> 4) & 0x01), 0);
                ModuleCallbackList
                .update(DataCanbus.MCLS, 1049, new int[]{11, (buf[off + 3] & 0xFF)}, null, null);
				break;
			}
			break;
		}
	}

	@Override
	public void in() {
		// In portrait the canbus app is shown and air control is disabled. In landscape air
		// control is enabled, and the app is shown only when sCanbusId_H is 0x9e.
		if (App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			CANBUS_INFO.mAppShow = new String[] {
					"com.valdetra.canbus"
			};
			CANBUS_INFO.mExistAirControl = 0;
		} else {
			if (DataCanbus.sCanbusId_H == 0x9e) {
				CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
			} else {
				CANBUS_INFO.mAppShow = null;
			}
			CANBUS_INFO.mExistAirControl = 1;
		}
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0; // 外温
		CANBUS_INFO.mExistRotating = 0; // 转速
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
		// The tick keeps running until out() removes it.
		HandlerCanbus.addSecondTick(mSendTime);
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
		HandlerCanbus.removeSecondTick(mSendTime);
	}

	// Sends the current time to the MCU once a second
	private Runnable mSendTime = new Runnable() {
		@Override
		public void run() {
			// Uses local time in the current timezone. The hour (0–23) and minute (0–59) fit in a
			// byte and are sent under command 227 (0xe3) with sub-command 130.
			Time t = new Time(Time.getCurrentTimezone());
			t.setToNow();
			int data0 = t.hour; // 时
			int data1 = t.minute; // 分
			ToolkitDev.writeMcu(227, 130, 2, (byte)data0, (byte)data1);
		}
	};

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		switch (cmdCode) {
		case 0:
			// The write is skipped when fewer than two values are given, and both values are cut
			// to their low byte.
			if (ints != null && ints.length > 1) {
				ToolkitDev.writeMcu(0xe3, 0xe0, 2, (byte) ints[0], (byte) ints[1]);
			}
			break;
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		ModuleObject _ModuleObject = null;
		return _ModuleObject;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
		// Codes 0 to 109, including the 0x42 codes, get their stored value pushed at once; other
		// codes are ignored.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode, new int[] { DataCanbus.DATA[updateCode] });
		}
	}

}
