/*
 * Decodes frames from a car CAN adapter and republishes their fields, choosing the decoder by the
 * command byte at bs[off+1]. Climate, door, EQ and camera values go to numbered
 * HandlerCanbus.update slots, while outside temperature, radar distances and steering-wheel keys
 * go to HandlerMain and HandlerAnalysis. in registers an ACC-on notifier that starts a tick
 * runnable, which resends a variant-specific MCU command while ACC stays on; out removes both. cmd
 * turns UI requests into MCU writes, including scaled touch coordinates, and register pushes a
 * slot's current DATA value to a new callback.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import app.App;
import app.ObjApp;
import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import util.ModuleCallbackList;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.main.ModuleMain;

public class CAR_0443_WC2_Suburu_All extends CanbusBase {
	/**
	 * Upper bound checked by register; slots 98 to 105 below are filled from frame 0xA6.
	 */
	public static final int U_CNT_MAX = 106;

	public static final int U_CARSET_EQ_VOL = 98;
	public static final int U_CARSET_EQ_BAL = 99;

	public static final int U_CARSET_EQ_FAD = 100;
	public static final int U_CARSET_EQ_BASS = 101;
	public static final int U_CARSET_EQ_MID = 102;
	public static final int U_CARSET_EQ_TREB = 103;
	public static final int U_CARSET_EQ_SPEEDVOL = 104;
	public static final int U_CARSET_EQ_SURROUND = 105;
	/**
	 * Index into KeyCanKeyTable of the last pressed key, or 0xff for none, so a later release
	 * frame can report the same key.
	 */
	int TemCanKey = 0xff;
	int CanKey = 0xff;
	/**
	 * Each pair maps the adapter's key code (first) to the code passed to HandlerAnalysis.keyEvent
	 * (second); for example adapter code 5 is reported as 18.
	 */
	int[][] KeyCanKeyTable = { { 1, 7 }, { 2, 8 }, { 3, 12 },
			{ 4, 13 }, { 5, 18 }, { 6, 26 }, { 8, 3 },
			{ 9, 4 }, { 12, 2 }, { 13, 34 },
			{ 14, 35 }, { 15, 29 }, { 16, 6 }, };

	/**
	 * Starts at -1 so the first 0xE8 frame always differs and gets applied.
	 */
	int isFlagCamera = -1;
	/**
	 * Countdown shared by the two runnables; each run of the tick decrements it before acting.
	 */
	int Recvflag = 0;
	Runnable mAccOnOff = new Runnable() {
		public void run() {
			// Registering the tick and resetting the counter to 5 means a new ACC-on always gets a
			// full run, even if an earlier one was still counting.
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 5;
		}
	};
	Runnable CONTROL_CAR_ACCON = new Runnable() {
		public void run() {
			// Trace from 5: the tick sees 4, 3, 2 and 1 and writes each time ACC is on, so at most
			// four writes, then sees 0 and stops.
			Recvflag--;
			if (Recvflag > 0) {
				if (DataMain.sAccOn == 1) {
					// select the video input for this variant
					switch (DataCanbus.sCanbusId) {
					case 5833148:
						ToolkitDev.writeMcu(227, 2, 36, 2, 81);
						break;
					case 5898684:
						ToolkitDev.writeMcu(227, 2, 36, 3, 81);
						break;
					case 5964220:
						ToolkitDev.writeMcu(227, 2, 36, 4, 81);
						break;
					case 6029756:
						ToolkitDev.writeMcu(227, 2, 36, 5, 81);
						break;
					case 14942651:
					case 15008187:
						ToolkitDev.writeMcu(227, 2, 36, 1, 81);
						break;
					}
				}
			} else {
				// The tick removes itself and restores 5, leaving the counter ready for the next
				// ACC-on.
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;
			}
		}
	};

	/**
	 * bs[off+1] is the command byte and the payload starts at bs[off+2]; len is used only for the
	 * version string.
	 */
	public void onHandle(byte[] bs, int off, int len) {
		switch (bs[off + 1]) {
		case 0x31:
			HandlerCanbus.update(10, new int[] { bs[off + 2] >> 6 & 1 });
			HandlerCanbus.update(53, new int[] { bs[off + 2] >> 5 & 1 });
			HandlerCanbus.update(13, new int[] { bs[off + 2] >> 3 & 1 });
			HandlerCanbus.update(62, new int[] { bs[off + 2] >> 2 & 1 });

			HandlerCanbus.update(11, new int[] { bs[off + 3] >> 6 & 1 });
			HandlerCanbus.update(12, new int[] { bs[off + 3] >> 4 & 1 });

			HandlerCanbus.update(16, new int[] { bs[off + 4] >> 5 & 1 });
			HandlerCanbus.update(65, new int[] { bs[off + 4] >> 4 & 1 });

			// These four fields are two bits wide (values 0 to 3), unlike the single-bit flags
			// above.
			HandlerCanbus.update(29, new int[] { bs[off + 4] >> 0 & 3 });
			HandlerCanbus.update(30, new int[] { bs[off + 4] >> 2 & 3 });
			HandlerCanbus.update(31, new int[] { bs[off + 5] >> 4 & 3 });
			HandlerCanbus.update(32, new int[] { bs[off + 5] >> 6 & 3 });

			int auto = 0; // 自动模式
			int win = 0; // 风窗
			int body = 0; // 吹身
			int foot = 0; // 吹脚

			// The low nibble of byte 6 is a mode code, and each listed code sets one or more
			// flags; for example 0x0d sets win and body. Any code not listed leaves all four flags
			// at 0.
			switch (bs[off + 6] & 0x0f) {
			case 0x01: // 自动模式
				auto = 1;
				break;
			case 0x03: // 吹脚
				foot = 1;
				break;
			case 0x05: // 吹身 吹脚
				body = 1;
				foot = 1;
				break;
			case 0x06: // 吹身
				body = 1;
				break;
			case 0x0b: // 风窗模式
				win = 1;
				break;
			case 0x0c: // 风窗 吹脚
				win = 1;
				foot = 1;
				break;
			case 0x0d: // 风窗 吹身
				win = 1;
				body = 1;
				break;
			case 0x0e: // 风窗 吹身 吹脚
				win = 1;
				body = 1;
				foot = 1;
				break;
			}
			HandlerCanbus.update(49, new int[] { auto });
			HandlerCanbus.update(18, new int[] { win });
			HandlerCanbus.update(19, new int[] { body });
			HandlerCanbus.update(20, new int[] { foot });

			// The raw nibble goes to slot 77, then the same decode runs again so slots 50, 22, 23
			// and 24 get the same flags as 49, 18, 19 and 20.
			HandlerCanbus.update(77, new int[] { bs[off + 6] & 0x0f });
			auto = 0;
			win = 0;
			body = 0;
			foot = 0;
			switch (bs[off + 6] & 0x0f) {
			case 0x01: // 自动模式
				auto = 1;
				break;
			case 0x03: // 吹脚
				foot = 1;
				break;
			case 0x05: // 吹身 吹脚
				body = 1;
				foot = 1;
				break;
			case 0x06: // 吹身
				body = 1;
				break;
			case 0x0b: // 风窗模式
				win = 1;
				break;
			case 0x0c: // 风窗 吹脚
				win = 1;
				foot = 1;
				break;
			case 0x0d: // 风窗 吹身
				win = 1;
				body = 1;
				break;
			case 0x0e: // 风窗 吹身 吹脚
				win = 1;
				body = 1;
				foot = 1;
				break;
			}
			HandlerCanbus.update(50, new int[] { auto });
			HandlerCanbus.update(22, new int[] { win });
			HandlerCanbus.update(23, new int[] { body });
			HandlerCanbus.update(24, new int[] { foot });
			HandlerCanbus.update(21, new int[] { bs[off + 7] & 0xff });

			int temp1 = bs[off + 8] & 0xff;
			int temp2 = bs[off + 9] & 0xff;
            // When this property is true, the two temperature bytes swap, so byte 9 feeds slot 27
            // and byte 8 feeds slot 28.
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                temp1 = bs[off + 9] & 0xff;
			    temp2 = bs[off + 8] & 0xff;
            }
			// 0xFE and 0xFF become the markers -2 and -3; any other byte is multiplied by 5, so 40
			// becomes 200.
			if (temp1 == 0xFE) {
				HandlerCanbus.update(27, new int[] { -2 });
			} else if (temp1 == 0xFF) {
				HandlerCanbus.update(27, new int[] { -3 });
			} else {
				HandlerCanbus.update(27, new int[] { temp1 * 5 });
			}

			if (temp2 == 0xFE) {
				HandlerCanbus.update(28, new int[] { -2 });
			} else if (temp2 == 0xFF) {
				HandlerCanbus.update(28, new int[] { -3 });
			} else {
				HandlerCanbus.update(28, new int[] { temp2 * 5 });
			}

			// Both 0 and 255 report 0; otherwise the value is byte*5+600, so a byte of 20 gives
			// 700.
			int temp = bs[off + 13] & 0xff;
			if (temp == 255 || temp == 0)
				HandlerMain.tempOut(0);
			else
				HandlerMain.tempOut((temp * 5) + 600);
			break;
		case 0x41:
			// The outer sensors are converted with CarGetRadarDistance50 and the inner ones with
			// CarGetRadarDistance15, front and rear alike.
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance50(bs[off + 2] & 0xff));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance15(bs[off + 3] & 0xff));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance15(bs[off + 4] & 0xff));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance50(bs[off + 5] & 0xff));

			int RadarFl = bs[off + 6] & 0xff;
			int RadarFml = bs[off + 7] & 0xff;
			int RadarFmr = bs[off + 8] & 0xff;
			int RadarFr = bs[off + 9] & 0xff;
			// When all four front bytes are 0xFF the radar display is turned off. Otherwise, it is
			// switched on and the CONTROL_CAR_RADAR tick started only if a reading changed since
			// the last frame and DataMain.sHostBackcar is 0.
			if (RadarFl == 0xFF && RadarFml == 0xFF && RadarFmr == 0xFF && RadarFr == 0xFF) {
				HandlerMain.radar(0);
			} else {
				if (((Type1Xp1Data.RadarFl != RadarFl) || (Type1Xp1Data.RadarFml != RadarFml) || (Type1Xp1Data.RadarFmr != RadarFmr) || (Type1Xp1Data.RadarFr != RadarFr))) {
					if (DataMain.sHostBackcar == 0) {
						HandlerMain.radar(1);
						Type1Xp1Data.radarnum = 4;
						HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);// 倒车雷达开启
					}
				}
			}
			// The stored values are updated after the comparison, so each frame is compared with
			// the one before it.
			Type1Xp1Data.RadarFl = RadarFl;
			Type1Xp1Data.RadarFml = RadarFml;
			Type1Xp1Data.RadarFmr = RadarFmr;
			Type1Xp1Data.RadarFr = RadarFr;

			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance50(bs[off + 6] & 0xff));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance15(bs[off + 7] & 0xff));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance15(bs[off + 8] & 0xff));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance50(bs[off + 9] & 0xff));
			break;
		case (byte) 0xA6:
			HandlerCanbus.update(U_CARSET_EQ_VOL, new int[] { bs[off + 2] & 0xff }); // 音量

			HandlerCanbus.update(U_CARSET_EQ_BAL, new int[] { bs[off + 3] & 0xff }); // 均衡
			HandlerCanbus.update(U_CARSET_EQ_FAD, new int[] { bs[off + 4] & 0xff }); // 渐弱

			HandlerCanbus.update(U_CARSET_EQ_BASS, new int[] { bs[off + 5] & 0xff }); // 低音

			HandlerCanbus.update(U_CARSET_EQ_MID, new int[] { bs[off + 6] & 0xff }); // 中音

			HandlerCanbus.update(U_CARSET_EQ_TREB, new int[] { bs[off + 7] & 0xff }); // 高音

			// Bit 1 of byte 8 is speed-linked volume and bit 0 is surround.
			HandlerCanbus.update(U_CARSET_EQ_SPEEDVOL, new int[] { ((bs[off + 8] >> 1) & 0x1) }); // 音量随速
			HandlerCanbus.update(U_CARSET_EQ_SURROUND, new int[] { ((bs[off + 8] >> 0) & 0x1) }); // 环绕声

			break;

		case 0x11:
			byte KeyCanStateodd = bs[off + 4]; // odd
			byte KeyCanStateeven = bs[off + 5]; // even
			// Byte 4 is the key code and byte 5 its state. The loop leaves temPoint equal to the
			// table length when no entry matches, and that value acts as "not found" below.
			CanKey = KeyCanStateodd & 0xff;
			int i = 0;
			int temPoint = -1;
			for (temPoint = 0; temPoint < KeyCanKeyTable.length; temPoint++) {
				if (CanKey == KeyCanKeyTable[temPoint][0]) {
					break;
				}

			}
			i = temPoint;
			// remember the pressed key so its release can be reported
			if (CanKey != 0 && temPoint < KeyCanKeyTable.length)
				TemCanKey = i;
			// State 1 sends a press (0) for the current key. State 0 sends a release (1) for the
			// remembered key and then clears it, so a release with nothing remembered sends
			// nothing.
			if ((KeyCanStateeven & 0xff) == 1) {
				if (temPoint < KeyCanKeyTable.length) {

					HandlerAnalysis.keyEvent(KeyCanKeyTable[temPoint][1], 0);
				}
			} else if ((KeyCanStateeven & 0xff) == 0) {
				if ((TemCanKey < KeyCanKeyTable.length) && (TemCanKey != 0xff)) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				}
				TemCanKey = 0xff;
			}

			int strStateWAV = bs[off + 8] & 0xff;
			int strStateRun = bs[off + 9] & 0xff;

			
			int data6 = bs[off + 6] & 0xff;
			// With the driver on the right, bits 6 and 7 swap between slots 1 and 2; the remaining
			// bits always map the same way.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[] { (data6 >> 6) & 0x1 });
				HandlerCanbus.update(2, new int[] { (data6 >> 7) & 0x1 });
			} else {
				HandlerCanbus.update(1, new int[] { (data6 >> 7) & 0x1 });
				HandlerCanbus.update(2, new int[] { (data6 >> 6) & 0x1 });
			}

			HandlerCanbus.update(3, new int[] { (data6 >> 4) & 0x1 });
			HandlerCanbus.update(4, new int[] { (data6 >> 5) & 0x1 });
			HandlerCanbus.update(5, new int[] { (data6 >> 3) & 0x1 });

			HandlerCanbus.update(0, new int[] { (data6 >> 2) & 0x1 });
			HandlerCanbus.HandguijNew(strStateRun, strStateWAV, true, 540);
			break;
		case (byte) 0xF0:
			// The version text is every byte after the command byte, decoded with the platform
			// default charset.
			HandlerCanbus.canbusVer(new String(bs, off + 2, len - 2));
			break;
		case (byte) 0xE8:
			// Only variant 15008187 acts on this frame, and only when byte 5 changes. Value 1
			// switches on the 360 option if HandlerCanbus.has360() is true, otherwise the
			// reversing camera; any other value switches it off.
			switch (DataCanbus.sCanbusId) {
			case 15008187:
				if (isFlagCamera != (bs[off + 5] & 0xff)) {
					isFlagCamera = bs[off + 5] & 0xff;
					// 设置360
					if (HandlerCanbus.has360()) {
						if (isFlagCamera == 1) {
							ModuleMain.getInstance().turnOptions(131072, true);
						} else {
							ModuleMain.getInstance().turnOptions(131072, false);
						}
					} else {
						if (isFlagCamera == 1) {
							HandlerCanbus.ArmBackCar(1);
						} else {
							HandlerCanbus.ArmBackCar(0);
						}
					}
				}
				break;
			default:
				break;
			}
			break;
		}

	}

	@Override
	public void in() {
		// Defaults are set first and the variant switch then overrides some of them.
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 1;
		// 空调主界面index 0不显示 1显示
		CANBUS_INFO.mExistAir = 0;
		// 车外温度index 0不显示 1显示
		CANBUS_INFO.mExistTempOut = 0;
		// 转速表index 0不显示 1显示
		CANBUS_INFO.mExistRotating = 0;
		// 空调界面index 0显示H8界面 1显示H6SP界面
		CANBUS_INFO.mNewExistAir_SP = 0;
		// 中间keycode index 0显示Key.KEY_MENU_AIRCON 1显示Key.KEY_MENU_AIR
		CANBUS_INFO.mExistAirControl = 0;
		CANBUS_INFO.mExistParonama = 0;

		// out removes this notifier, so in and out must stay paired.
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		switch (DataCanbus.sCanbusId) {
		case 5833148:
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
			CANBUS_INFO.mExistAirControl = 1;
			break;
		case 5898684:
		case 5964220:
		case 6029756:
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
			break;
		case 15008187:
			CANBUS_INFO.mExistParonama = 2;
			break;
		default:
			break;
		}
		// Portrait orientation forces mExistAirControl back to 0, even for variant 5833148, which
		// set it to 1.
		if (app.App.getInstance().getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
			CANBUS_INFO.mExistAirControl = 0;
		}
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		// Removing the tick as well stops a countdown that is still running after the module is
		// left.
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
		switch (what) {
		case 1:

			// intsOk guards the reads of ints[0] and ints[1]; what 1 sends sub-command 173 and
			// what 0 sends 61.
			if (intsOk(ints, 2)) {
				ToolkitDev.writeMcu(227, 2, 173, ints[0], ints[1]);
			}
			break;
		case 0:

			if (intsOk(ints, 2)) {
				ToolkitDev.writeMcu(227, 2, 61, ints[0], ints[1]);
			}
			break;
		case 0x3eb:
			// Sends value 1, waits 150 ms on the calling thread, then sends 0.
			ToolkitDev.writeMcu(227, 3, 250, 255, 6, 1);
			ToolkitApp.threadSleep(150L);
			ToolkitDev.writeMcu(227, 3, 250, 255, 6, 0);
			break;
		case 1029:
			if (intsOk(ints, 3)) {
				// x is scaled to 0..1023 of the screen width and y to 0..1000 of the height. For
				// example, on a 1024x600 landscape screen ints[1]=512 and ints[2]=300 give x=511
				// and y=500. Portrait instead divides y by 520, or by 900 when the width is 1200.
				int x = ints[1] * 1023 / ObjApp.getWidth(), y = ints[2] * 1000 / ObjApp.getHeight();
				if (App.getInstance().getResources().getConfiguration().orientation != android.content.res.Configuration.ORIENTATION_PORTRAIT) {
					// 横屏
				} else {
					y = ints[2] * 1000 / 520;
					if(ObjApp.getWidth() == 1200)
						y = ints[2] * 1000 / 900;
				}

				// ints[0] 0 sends flag 1 and ints[0] 1 sends flag 0, each followed by x and y as
				// high and low bytes; any other ints[0] value sends nothing.
				if (ints[0] == 0) {
					ToolkitDev.writeMcu(227, 6, 44, 1, (x >> 8) & 0xFF, x & 0xFF, (y >> 8) & 0xFF, y & 0xFF, 0);
				} else if (ints[0] == 1) {
					ToolkitDev.writeMcu(227, 6, 44, 0, (x >> 8) & 0xFF, x & 0xFF, (y >> 8) & 0xFF, y & 0xFF, 0);
				}

			}
			break;
		}
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
		// No query is answered; every request returns null.
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int what, int old) throws RemoteException {
		// Out-of-range indexes are ignored; otherwise the new callback receives the slot's current
		// DATA value at once.
		if (what >= 0 && what < U_CNT_MAX) {
			ModuleCallbackList.update(cb, what, DataCanbus.DATA[what]);
		}
	}

}
