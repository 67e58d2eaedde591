/*
 * Decodes CAN frames for one vehicle, choosing the handler by the frame id at bytes[cmd], and
 * turns them into steering-wheel key events, numbered status slots through HandlerCanbus.update,
 * radar distances, outside temperature, door state and reverse-screen handling. Commands go back
 * to the MCU through ToolkitDev.writeMcu, both from cmd() and from a repeating ACC tick. in()
 * registers the ACC and app-id listeners and sets capability flags, and out() removes them and
 * stops the tick. Instance fields carry state between frames: the last pressed key row, the
 * previous reverse and mOnStarCar bits, whether this code opened the car UI, and the saved source
 * volume.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.main.ModuleMain;
import module.sound.DataSound;
import module.sound.HandlerSound;

import util.JumpPage;
import util.ModuleCallbackList;

public class CAR_0456_XP_GM_Scree_All extends CanbusBase {
	/**
	 * Status slot that reports the reverse screen raised by this class: 1 while it is shown and 0
	 * after it is released.
	 */
	public static final int U_CAR_BACKCAR_UI = 98;
	/**
	 * Upper bound used by register(), so only slot ids 0 to 98 are answered.
	 */
	public static final int U_CNT_MAX = 99;

	int CanKey = 0;
	/**
	 * Row index into KeyCanKeyTable of the last key seen, or 255 for none; the release event is
	 * sent for this row, not for the key number in the release frame.
	 */
	int TemCanKey = 255;
	/**
	 * Column 0 is the CAN key number and column 1 is the code passed to HandlerAnalysis.keyEvent.
	 * Several keys share a code; for example 2, 80 and 84 all map to 8. Rows 80 to 83 are also
	 * handled by explicit cases below.
	 */
	int[][] KeyCanKeyTable = { { 1, 7 }, { 2, 8 }, { 3, 3 }, { 4, 4 },
			{ 5, 2 }, { 6, 13 }, { 7, 12 }, { 8, 34 }, { 9, 35 }, { 10, 32 },
			{ 11, 33 }, { 12, 29 }, { 65, 6 }, { 68, 1 }, { 73, 5 },
			{ 80, 8 }, { 81, 7 }, { 82, 30 }, { 83, 31 }, { 84, 8 }, { 85, 7 },
			{ 86, 30 }, { 87, 31 }, { 88, 18 }, { 89, 24 }, { 90, 54 },
			{ 91, 2 }, { 92, 16 }, { 93, 5 }, { 94, 0 }, };

	/**
	 * Previous reverse bit from frame 36, so only changes trigger the screen switch.
	 */
	int mbackCar = 0;
	/**
	 * True only when the reverse bit itself opened the car UI, so release restores volume and the
	 * property only in that case.
	 */
	boolean iJumppage = false;

	int mOnStarCar = 0;
	boolean iOnStarJumppage = false;
	/**
	 * Source volume saved before the reverse screen lowers it, restored on release.
	 */
	int SrcVolPre = 0;

	@Override
	public void onHandle(byte[] bytes, int cmd, int len) {
		// Payload bytes start at cmd + 2.
		switch (bytes[cmd]) {
		case 32: {
			byte b2 = bytes[cmd + 2];// 控制方向盘键位编号
			byte b3 = bytes[cmd + 3];// 控制状态：0 抬起，1 按下；2 长按1s，3
										// 长按3s，4 长按5s；
			CanKey = b2 & 0xff;
			// i ends at the matching table index, or at the table length when there is no match
			int i = 0;
			for (; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					if (CanKey != 0) {
						TemCanKey = i;// 记录一下
					}
					break;
				}
			}

			switch (CanKey) {
			case 6: // 接电话
				// Only state 1 acts; a down and up pair is sent at once, so release and long-press
				// frames for this key do nothing.
				if((b3 & 0xFF)==1){
						
					// For phone states 3 to 5, or an extra call in progress, code 18 is sent;
					// otherwise code 13.
					switch (DataBt.sPhoneState) {
					case 3: // 打入
					case 4: // 打出
					case 5: // 电话中
						HandlerAnalysis.keyEvent(18, 0);
						HandlerAnalysis.keyEvent(18, 1);
						break;
					default:
						if (ModuleMain.getInstance().isExtraCalling()) {
							HandlerAnalysis.keyEvent(18, 0);
							HandlerAnalysis.keyEvent(18, 1);
						} else {
							HandlerAnalysis.keyEvent(13, 0);
							HandlerAnalysis.keyEvent(13, 1);
						}
						break;
					}
				}
				break;
			case 7: // 拒电话
				if((b3 & 0xFF)==1){
					switch (DataBt.sPhoneState) {
					case 3: // 打入
					case 4: // 打出
					case 5: // 电话中
						HandlerAnalysis.keyEvent(26, 0);
						HandlerAnalysis.keyEvent(26, 1);
						break;
					default:
						if (ModuleMain.getInstance().isExtraCalling()) {
							HandlerAnalysis.keyEvent(26, 0);
							HandlerAnalysis.keyEvent(26, 1);
						} else {
							HandlerAnalysis.keyEvent(12, 0);
							HandlerAnalysis.keyEvent(12, 1);
						}
						break;
					}
				}
				break;
			case 80:
				// The state byte acts as a repeat count: a value of 2 sends two down events for
				// code 8 and then one up, and 0 sends only the up.
				for(int j = 0; j< (b3 &0xFF) ; j++){
					HandlerAnalysis.keyEvent(8, 0);
				}
				HandlerAnalysis.keyEvent(8, 1);
				break;
			case 81:
				for(int j = 0; j< (b3 &0xFF) ; j++){
					HandlerAnalysis.keyEvent(7, 0);
				}
				HandlerAnalysis.keyEvent(7, 1);
				break;
			case 82:
				for(int j = 0; j< (b3 &0xFF) ; j++){
					HandlerAnalysis.keyEvent(30, 0);
				}
				HandlerAnalysis.keyEvent(30, 1);
				break;
			case 83:
				for(int j = 0; j< (b3 &0xFF) ; j++){
					HandlerAnalysis.keyEvent(31, 0);
				}
				HandlerAnalysis.keyEvent(31, 1);
				break;
			default:
				// Any non-zero state counts as a press and sends down for the matched row; the
				// bound check skips keys missing from the table.
				if ((b3 & 0xff) != 0) {
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}

				} else if ((b3 & 0xff) == 0) {// 抬起
					// The release goes to the remembered row, and resetting to 255 makes a second
					// release frame send nothing.
					if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],
								1);
					}
					TemCanKey = 255;
				}
				break;
			}
		}
			break;
		case 33: {
			int b2 = bytes[cmd + 2] & 0xFF;
			int b3 = bytes[cmd + 3] & 0xFF;
			int b4 = bytes[cmd + 4] & 0xFF;
			int b5 = bytes[cmd + 5] & 0xFF;
			int b0 = b2;

			HandlerCanbus.update(10, new int[] { b0 >> 7 & 0x01 });// b7: SEN_status_重力感应状态

			HandlerCanbus.update(11, new int[] { b0 >> 6 & 0x01 });// b6: ACC_status_ACC状态

			HandlerCanbus.update(12, new int[] { b0 >> 5 & 0x01 });// b5: FP_status_行车记录仪状态

			HandlerCanbus.update(16, new int[] { b0 >> 4 & 0x01 });// b4: HUD_status_抬头显示状态

			HandlerCanbus.update(65, new int[] { b0 >> 3 & 0x01 });// b3: GPS_status_卫星定位状态

			HandlerCanbus.update(54, new int[] { b0 >> 2 & 0x01 });// b2: WIFI_status_WIFI热点状态n

			// Bits 1 and 0 of byte 2 go to slots 62 and 52.
			HandlerCanbus.update(62, new int[] { b0 >> 1 & 0x01 });
			HandlerCanbus.update(52, new int[] { b0 >> 0 & 0x01 });

			HandlerCanbus.update(18, new int[] { b3 >> 7 & 0x01 });// b7: Rear
														// SEN_reverse_后排重力感应状态

			HandlerCanbus.update(19, new int[] { b3 >> 6 & 0x01 });// b6: Rear
														// Picture_status_后车显示状态

			HandlerCanbus.update(20, new int[] { b3 >> 5 & 0x01 });// b5: Side
														// view_status_侧视状态

			HandlerCanbus.update(21, new int[] { b3 >> 0 & 0x0F });// b4~b0: QN_device_message
														// _当前QN装置类型

			HandlerCanbus.update(37, new int[] { bytes[cmd + 8] >> 7 & 0x01 });

			int canTempType = bytes[cmd + 8] >> 7 & 0x01;
			// With this property set, bytes 4 and 5 swap, so byte 5 feeds slot 27 and byte 4 feeds
			// slot 28.
			if (SystemProperties.getBoolean( "persist.fyt.reversetemp",false)){
				b4 = bytes[cmd + 5] & 0xFF;
				b5 = bytes[cmd + 4] & 0xFF;
			}
				// 0x00 is sent as -2 and 0xFF as -3; any other raw value is multiplied by 10 or by
				// 5, so raw 44 gives 440 or 220.
				switch (b4) {
				case 0x00:
					HandlerCanbus.update(27, new int[] { -2 });
					break;
				case 0xFF:
					HandlerCanbus.update(27, new int[] { -3 });
					break;
				default:
					if (canTempType == 1) {
						HandlerCanbus.update(27, new int[] { b4 * 10 });
					} else {
						HandlerCanbus.update(27, new int[] { b4 * 5 });
					}
					break;
				
			}
			switch (b5) {
			case 0x00:
				HandlerCanbus.update(28, new int[] { -2 });
				break;
			case 0xFF:
				HandlerCanbus.update(28, new int[] { -3 });
				break;
			default:
				if (canTempType == 1) {
					HandlerCanbus.update(28, new int[] { b5 * 10 });
				} else {
					HandlerCanbus.update(28, new int[] { b5 * 5 });
				}
				break;
			}

			// Byte 6 is not masked, but each field keeps only bits that sit inside the original
			// byte, so sign extension does not change the result.
			HandlerCanbus.update(29, new int[] { bytes[cmd + 6] >> 6 & 0x03 });// T-BOX_status_T-BOX状态

			HandlerCanbus.update(30, new int[] { bytes[cmd + 6] >> 4 & 0x03 });// 4G_status_4G信号强度

			HandlerCanbus.update(93, new int[] { bytes[cmd + 6] >> 2 & 0x03 });// b3~b2:
																	// 后排power控制状态

			HandlerCanbus.update(94, new int[] { bytes[cmd + 6] >> 0 & 0x03 });// 共享位置

			HandlerCanbus.update(31, new int[] { bytes[cmd + 7] >> 4 & 0x0f });// b7~b4： 4G
																	// iccId状态

			HandlerCanbus.update(32, new int[] { bytes[cmd + 7] >> 0 & 0x0f });// b3~b0：
																	// SIM卡状态

			HandlerCanbus.update(13, new int[] { bytes[cmd + 8] >> 2 & 0x01 });// b2: 行人提示音

			HandlerCanbus.update(80, new int[] { bytes[cmd + 8] >> 1 & 0x01 });// b1: 新手模式
			HandlerCanbus.update(33, new int[] { bytes[cmd + 8] >> 0 & 0x01 });// b0: 裸车模式
		}
			break;
		case 34:// 雷达
			// Bytes 6 to 9 are the four rear sensors, from left to right, each converted by
			// CarGetRadarDistance16.
			HandlerMain.radarRl(Type1Xp1Data
					.CarGetRadarDistance16(bytes[cmd + 6] & 0xFF));
			HandlerMain.radarRml(Type1Xp1Data
					.CarGetRadarDistance16(bytes[cmd + 7] & 0xFF));
			HandlerMain.radarRmr(Type1Xp1Data
					.CarGetRadarDistance16(bytes[cmd + 8] & 0xFF));
			HandlerMain.radarRr(Type1Xp1Data
					.CarGetRadarDistance16(bytes[cmd + 9] & 0xFF));
			break;
		case 35: {// 雷达
			int b2 = bytes[cmd + 2] & 0xFF;
			int b3 = bytes[cmd + 3] & 0xFF;
			int b4 = bytes[cmd + 4] & 0xFF;
			int b5 = bytes[cmd + 5] & 0xFF;
			{
				// Acts only when some front value differs from the stored one. All zeros with
				// sRadar equal to 1 sets radarnum to 2 and starts the radar tick; any non-zero
				// value calls radar(1). The new values are stored either way.
				if (Type1Xp1Data.RadarFl != b2
						|| Type1Xp1Data.RadarFml != b3
						|| Type1Xp1Data.RadarFmr != b4
						|| Type1Xp1Data.RadarFr != b5) {
					if (b2 == 0 && b3 == 0 && b4 == 0 && b5 == 0) {
						if (DataMain.sRadar == 1) {
							Type1Xp1Data.radarnum = 2;
							HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
						}
					} else {
						HandlerMain.radar(1);
					}
				}
				Type1Xp1Data.RadarFl = b2;
				Type1Xp1Data.RadarFml = b3;
				Type1Xp1Data.RadarFmr = b4;
				Type1Xp1Data.RadarFr = b5;
			}

			HandlerMain.radarFl(Type1Xp1Data
					.CarGetRadarDistance16(bytes[cmd + 2] & 0xFF));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance16(bytes[cmd
					+ 3] & 0xFF));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance16(bytes[cmd
					+ 4] & 0xFF));
			HandlerMain.radarFr(Type1Xp1Data
					.CarGetRadarDistance16(bytes[cmd + 5] & 0xFF));
			break;
		}
		case 39: {
			int b2 = bytes[cmd + 2] & 0xff; // b7-b0 车外温度
			// A raw 0 is passed as 0 without conversion.
			if (b2 == 0) {
				HandlerMain.tempOut(0);
			} else {
				int b3 = bytes[cmd + 3]; // 温度状态
				int tempOut = b2;

				// The raw byte is read as a signed value. Fahrenheit gives 1320 + v*18, so 10
				// gives 1500 and 0xF6 (-10) gives 1140. It is rounded down to a multiple of 10 and
				// bit 28 is set beside it.
				if (b3 == 0x01) // 华氏度
				{
					if ((b2 & 0x80) != 0) {
						tempOut = 1320 - (0x100 - b2) * 18;
					} else {
						tempOut = 1320 + b2 * 18;
					}
					tempOut = tempOut / 10 * 10;
					tempOut = (0x10000000 | tempOut) & (~0x000000);
				} else // 摄氏度
				{
					// Celsius gives 1000 + v*10, so 25 gives 1250 and 0xF6 gives 900.
					if ((b2 & 0x80) != 0) {
						tempOut = 1000 - (0x100 - b2) * 10;
					} else {
						tempOut = 1000 + (b2 & 0xff) * 10;
					}
				}

				HandlerMain.tempOut2(tempOut);
			}
		}
			break;
		case 48:
			// The version string is the payload after the two header bytes, decoded with the
			// platform default charset.
			HandlerCanbus.canbusVer(new String(bytes, cmd + 2, len - 2));
			break;
		case 49:
			// Bits 6, 7 and 5 of byte 6 are passed in that order.
			Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(bytes[cmd + 6] >> 6 & 0x1, bytes[cmd + 6] >> 7 & 0x1, bytes[cmd + 6] >> 5 & 0x1);
			
			break;
		case 50:
			// Acts only on a change of bit 7. On 1 it opens the car UI when it is not already on
			// top and remembers that. On 0 it sends key 6 down and up, but only if this code
			// opened the UI and it is still on top.
			if (mOnStarCar != (bytes[cmd + 2] >> 7 & 0x01)) {
				mOnStarCar = bytes[cmd + 2] >> 7 & 0x01;
				if (mOnStarCar == 1) {
					if (!JumpPage.isCarUiTop()) {
						iOnStarJumppage = true;
						JumpPage.carUI();
					}
					HandlerMain.radar(0);
				} else if (mOnStarCar == 0) {
					if (iOnStarJumppage && JumpPage.isCarUiTop()) {
						HandlerAnalysis.keyEvent(6, 0);
						HandlerAnalysis.keyEvent(6, 1);
					}
					iOnStarJumppage = false;
				}
			}
			break;
		case 36: {
			int b0 = bytes[cmd + 2] & 0xff;
			// This property swaps which of bits 7 and 6 goes to slot 2 and which to slot 1.
			if (!SystemProperties.getBoolean("persist.syu.reversefrontdoor", false)) {
				HandlerCanbus.update(2, new int[] { b0 >> 7 & 0x01 });
				HandlerCanbus.update(1, new int[] { b0 >> 6 & 0x01 });
			} else {
				HandlerCanbus.update(2, new int[] { b0 >> 6 & 0x01 });
				HandlerCanbus.update(1, new int[] { b0 >> 7 & 0x01 });
			}
			HandlerCanbus.update(4, new int[] { b0 >> 5 & 0x01 });
			HandlerCanbus.update(3, new int[] { b0 >> 4 & 0x01 });
			HandlerCanbus.update(5, new int[] { b0 >> 3 & 0x01 });
			HandlerCanbus.update(0, new int[] { b0 >> 2 & 0x01 });

			// mbackCar is updated even when host reverse handling is on, so a later change is
			// still measured from the real previous bit.
			if (mbackCar != (bytes[cmd + 3] >> 0 & 0x01)) {
				mbackCar = bytes[cmd + 3] >> 0 & 0x01;
				if (DataMain.sHostbackcarEnable == 0) {
					if (mbackCar == 1) {
						if (!JumpPage.isCarUiTop()) {
							HandlerCanbus.update(U_CAR_BACKCAR_UI, new int[] { 1 });
							iJumppage = true;
							// The property is set, then 200 ms pass before the car UI is opened.
							SystemProperties.set("persist.lesc.video.ignore",
									"true");
							ToolkitApp.threadSleep(200);
							JumpPage.carUI();
							// Unless muted, sVolSrc is scaled by sBackcarPercent over
							// sBackcarPercentMax, and 0.5 is added before the int cast; 20, 30 and
							// 100 give 6. Muted gives 0.
							int vol = (int) (DataSound.sBackcarMute == 0 ? DataSound.sVolSrc
									* DataSound.sBackcarPercent
									/ DataSound.sBackcarPercentMax + 0.5f
									: 0);
							SrcVolPre = DataSound.sVolSrc;
							HandlerSound.volSrc(vol);
						}
						HandlerMain.radar(0);
					} else if (mbackCar == 0) {
						if (iJumppage) {
							// Release order: restore the saved volume, clear slot 98, wait 350 ms,
							// clear the property, then open the front-video activity only if the
							// car UI is on top and that option is on.
							HandlerSound.volSrc(SrcVolPre);
							HandlerCanbus.update(U_CAR_BACKCAR_UI, new int[] { 0 });
							ToolkitApp.threadSleep(350);

							SystemProperties.set("persist.lesc.video.ignore",
									"false");
							if(JumpPage.isCarUiTop() && SystemProperties.getBoolean("persist.fyt.fy_radartofront", false)){
								JumpPage.activityByIntentName("com.valdetra.frontvideo");
							}
						}
						iJumppage = false;
					}
				}
			}
		}
			break;
		case 38: {
			// Bytes 2 and 3 are forwarded as they are.
			HandlerCanbus.HandguijNew(bytes[cmd + 2], bytes[cmd + 3],
					false, 10624);
		}
			break;
			case 69: {
			// Byte 2: 0x00 gives -2, 0xFE gives -3, 0xFF gives -1, and other values are multiplied
			// by 10 or by 5 depending on DATA[37].
			switch(bytes[cmd + 2] & 0xFF){
			case 0x00:
				HandlerCanbus.update(40, new int[]{ -2 });
				break;
			case 0xFE:
				HandlerCanbus.update(40, new int[]{ -3 });
				break;
			case 0xFF:
				HandlerCanbus.update(40, new int[]{ -1 });
				break;
			default:
				if(DataCanbus.DATA[37] == 1){
					HandlerCanbus.update(40, new int[]{ (bytes[cmd + 2] & 0xFF)*10 });
				}else{
					HandlerCanbus.update(40, new int[]{ (bytes[cmd + 2] & 0xFF)*5 });
				}
				break;
			}
			
			// The high nibble of byte 3 goes to slot 44.
			HandlerCanbus.update(44, new int[] { bytes[cmd + 3] >> 4 & 0x0f });

			int lf = 0;
			int rf = 0;
			// The low nibble sets the two flags: 2 gives left only, 3 gives both, 4 gives right
			// only, and any other value gives neither.
			switch (bytes[cmd + 3] & 0x0f) {
			case 0x02:
				lf = 1;
				break;
			case 0x03:
				lf = 1;
				rf = 1;
				break;
			case 0x04:
				rf = 1;
				break;
			default:
				break;
			}
			HandlerCanbus.update(46, new int[] { lf });
			HandlerCanbus.update(47, new int[] { rf });
			HandlerCanbus.update(42, new int[] { bytes[cmd + 4]>>7&0x01 });
			HandlerCanbus.update(67, new int[] { bytes[cmd + 4]>>6&0x01 });
			}
			break;
			

		}
	}

	@Override
	public void in() {
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		EventMain.NE_APP_ID.addNotify(mCarAppIdChange, 1);

		// Capability flags for this adapter: door, air and car UI are present, and the other
		// features are off.
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistAirControl = 0;
		CANBUS_INFO.mExistCarUI = 1;
		CANBUS_INFO.mExistCarVol = 0;
		CANBUS_INFO.mExistCarField = 0;
		CANBUS_INFO.mExistCarEq = 0;
		CANBUS_INFO.mExistRotating = 0;
		CANBUS_INFO.mExistParonama = 0;
		CANBUS_INFO.mHideRadio = 0;
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		// Stops the ACC tick so it does not keep writing to the MCU after the listeners are gone.
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		EventMain.NE_APP_ID.removeNotify(mCarAppIdChange);
	}

	@Override
	public void cmd(int cmd, int[] ints, float[] arg2, String[] arg3)
			throws RemoteException {
		// Each case writes only when isIntOk confirms the argument count it sends. Case 6 forwards
		// its value to callbacks as id 1001 only while sAirWindowEnable is 1. Unknown commands are
		// ignored.
		switch (cmd) {
		case 0:
			if (HandlerCanbus.isIntOk(ints, 2)) {
				ToolkitDev.writeMcu(0xE3, 0x82, 2, ints[0], ints[1]);
			}
			break;
		case 1:
			if (HandlerCanbus.isIntOk(ints, 2)) {
				ToolkitDev.writeMcu(0xE3, 0x83, 2, ints[0], ints[1]);
			}
			break;
		case 2:
			if (HandlerCanbus.isIntOk(ints, 5)) {
				ToolkitDev.writeMcu(0xE3, 0x85, 5, ints[0], ints[1], ints[2],
						ints[3], ints[4]);
			}
			break;
		case 3:
			if (HandlerCanbus.isIntOk(ints, 1)) {
				ToolkitDev.writeMcu(0xE3, 0x86, 1, ints[0]);
			}
			break;
		case 4:
			if (HandlerCanbus.isIntOk(ints, 1)) {
				ToolkitDev.writeMcu(0xE3, 0x88, 1, ints[0]);
			}
			break;
		case 5:
			if (HandlerCanbus.isIntOk(ints, 1)) {
				ToolkitDev.writeMcu(0xE3, 0x89, 1, ints[0]);
			}
			break;
		case 6:
			if (HandlerCanbus.isIntOk(ints, 1)) {
				if (DataCanbus.sAirWindowEnable == 1) {
					ModuleCallbackList.update(DataCanbus.MCLS,
							1001, ints[0]);
				}
			}
			break;
		}
	}

	@Override
	public ModuleObject get(int cmd, int[] ints, float[] arg2, String[] arg3)
			throws RemoteException {
		// No query is supported, so every request gets null.
		return null;
	}

	@Override
	public void register(IModuleCallback call, int id, int is)
			throws RemoteException {
		// A new callback receives a snapshot of DataCanbus.DATA[id]; ids outside the range get
		// nothing.
		if (id >= 0 && id < U_CNT_MAX) {
			ModuleCallbackList.update(call, id, new int[] { DataCanbus.DATA[id] });
		}
	}

	private Runnable mCarAppIdChange = new Runnable() {

		@Override
		public void run() {
			// Whenever the app id changes to anything but 13, sub-command 0x88 is sent with 1, the
			// same write that cmd case 4 makes.
			if (DataMain.sAppId != 13) {
				ToolkitDev.writeMcu(0xE3, 0x88, 1, 1);
			}
		}
	};

	int Recvflag = 0;
	Runnable mAccOnOff = new Runnable() {
		@Override
		public void run() {
			// Each ACC event restarts the counter at 5 and adds the tick.
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 5;
		}
	};

	Runnable CONTROL_CAR_ACCON = new Runnable() {
		@Override
		public void run() {
			{
				// The counter is decremented first, so starting at 5 the body writes on four ticks
				// (4 down to 1), and at 0 the tick removes itself and sets the counter to 6.
				Recvflag--;
				if (Recvflag > 0) {
					// Each tick sends the ACC state. With ACC on it also writes 0x90 with 0x30,
					// then sends 0x84 with index 0 to 3 chosen by sCanbusId; any other id skips
					// the 0x84 write.
					ToolkitDev.writeMcu(0xE3, 0x81, 1, DataMain.sAccOn);
					if (DataMain.sAccOn == 1) {// 加载参数信息
						ToolkitDev.writeMcu(0xE3, 0x90, 2, 0x30, 0);
						switch (DataCanbus.sCanbusId) {
						case 6029768:
							ToolkitDev.writeMcu(0xE3, 0x84, 1, 0);
							break;
							
						case 6095304:
							ToolkitDev.writeMcu(0xE3, 0x84, 1, 1);		
							break;
									
						case 6160840:
							ToolkitDev.writeMcu(0xE3, 0x84, 1, 2);
							break;
							
						case 6226376:
							ToolkitDev.writeMcu(0xE3, 0x84, 1, 3);
							break;

						default:
							break;

						}
					}
				} else {
					HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
					Recvflag = 6;
				}
			}
		}
	};

}
