/*
 * Decodes the CAN frames of one vehicle protocol into numbered data keys, key events and page
 * jumps, and encodes air-conditioning and setting commands back out. onHandle switches on the
 * frame id at value[size + 1] and reads that frame's payload from value[size + 2] onward. Most
 * results go to HandlerCanbus.update, many of them packed as a flag bit at bit 8 with a field in
 * the low bits. When DataCanbus.isAnalysisByServer() is true, button codes from frames 0x11 and
 * 0x21 are looked up in KeyCanKeyTable, and the matched row is kept between frames so the release
 * event uses the same key as the press. in() registers the timers and notifications that out()
 * removes, and outgoing direct CAN frames pass through writeObd, which fills in the trailing
 * checksum byte.
 */
package module.canbus;

import android.content.ComponentName;
import android.content.Intent;
import android.os.RemoteException;
import android.os.SystemProperties;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.EventReceiver;
import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.TypeWC2_Data;
import module.customer.DataCustomer;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.EventRadio;
import module.sound.DataSound;
import module.sound.EventSound;
import module.sound.HandlerSound;

import util.JumpPage;
import util.ModuleCallbackList;
import util.ToolkitPlatform;

/**
 * Overrides the CanbusBase entry points in, out, onHandle, cmdAirToCanbus, cmd, get and register;
 * the other members are the state, callbacks and helpers that these entry points share.
 */
public class CAR_0345_WC2_ShuPingJunWei extends CanbusBase {

	/**
	 * Data keys 97 to 197 belong to this protocol and serve both as HandlerCanbus.update keys and
	 * as indices into DataCanbus.DATA. Frames 0x12 and 0x31 also write lower keys, from 0 to 77,
	 * by bare number.
	 */
	public static final int U_AUTO_WIND_MODE = 97;
	public static final int U_AIR_MODE_SET = 98;
	public static final int U_AIR_QUALITY_SENSOR1 = 99;
	public static final int U_AIR_QUALITY_SENSOR2 = 100;
	public static final int U_AUTO_ZOOM_TEMP_SET = 101;
	public static final int U_AUTO_SEAT_TONGFENG_SET = 102;
	public static final int U_AUTO_HEAT_SEAT = 103;
	public static final int U_REMOTE_START_SEAT_AUTO_TONFEGN = 104;
	public static final int U_REMOTE_START_SEAT_AUTO_HOT = 105;
	public static final int U_SHUNSHI_YOUHAO = 106;
	public static final int U_REAR_ZOOM_TEMP_SET = 107;
	public static final int U_AUTO_FRONT_GOFOG_ON = 108;
	public static final int U_AUTO_REAR_GOFOG_ON = 109;
	public static final int U_CAR_CURRENT_SPEED = 110;
	public static final int U_REMOTE_START_AIR = 111;
	public static final int U_BOCHE_HELP_SYSTEM_SET = 112;
	public static final int U_CEMANG_WARN_SYSTEM_SET = 113;
	public static final int U_FANGZHUANG_WARN_TYPE_SET = 114;
	public static final int U_BOCHE_SYSTEM_SET_TUOKA = 115;

	public static final int U_24GHZ_RADAR_SET = 116;

	public static final int U_DRIVER_SEAT_YIWEI = 117;

	public static final int U_ZHUANGXIANG_GUANZHU_YIWEI = 118;

	public static final int U_AUTO_MIRROR_QINGXIE = 119;
	public static final int U_AUTO_MIRROR_FOLDING = 120;
	public static final int U_DRIVER_PERSONAL_SET = 121;

	public static final int U_AUTO_YUSHUA_SHEDING = 122;
	public static final int U_ZHUANGXIANG_GUANZHU_QINGXIE = 123;
	public static final int U_PREVENT_AUTO_LUOSUO = 124;

	public static final int U_AUTO_LUOSUO = 125;

	public static final int U_AUTO_UNLOCK_ZIDONG = 126;

	public static final int U_DELAY_TO_LOCK_SET = 127;

	public static final int U_AUTO_UNLOCK_SHOUDONG = 128;

	public static final int U_REMOTE_LOCK_FEEDBACK = 129;
	public static final int U_REMOTE_UNLOCK_FEEDBACK = 130;
	public static final int U_REMOTE_LOCK_SET = 131;
	public static final int U_REMOTE_UNLOCK_AUTO_LOCK = 132;

	public static final int U_RELOCK_REMOTE_OPEN_DOOR = 133;
	public static final int U_DRIVER_KEY_AUTO_SHIBIE = 134;
	public static final int U_YUANCHENG_START_SET = 135;
	public static final int U_NEAR_CAR_UNLOCK = 136;
	public static final int U_LEARVER_CAR_LOCK = 137;
	public static final int U_FORGET_KEY = 138;
	public static final int U_REMOTE_HUAYIMEN_SET = 139;
	public static final int U_LOOKING_FOR_LIGHT = 140;
	public static final int U_LUOSUO_DELAY_SET = 141;

	public static final int U_ECO_ZHISHI_SET = 142;
	public static final int U_YIBIAO_INFO_SET = 143;
	public static final int U_SPEED_MODE_SET = 144;
	public static final int U_SPEED_MODE_FADONGJI_SET = 145;
	public static final int U_SPEED_MODE_BEIGUANG_SET = 146;
	public static final int U_SOUND_CMD_REQUEST = 147;

	/**
	 * Keys 148 to 161 are filled only from frames 0xb1 to 0xc3, and every one of those frames is
	 * dropped when unneedOstar() returns true.
	 */
	public static final int U_ANJIXING_STATE = 148;
	public static final int U_ANJIXING_PHONE_TYPE = 149;
	public static final int U_ANJIXING_PHONE_FLAG = 150;
	public static final int U_ANJIXING_PHONE_HOUR = 151;
	public static final int U_ANJIXING_PHONE_MINUTE = 152;
	public static final int U_ANJIXING_PHONE_SECOND = 153;
	public static final int U_ANJIXING_SHENGYU_TIME = 154;
	public static final int U_ANJIXING_SHENGYU_YEAR = 155;
	public static final int U_ANJIXING_SHENGYU_MOUNTH = 156;
	public static final int U_ANJIXING_SHENGYU_DAY = 157;
	public static final int U_ANJIXING_WARN_TYPE = 158;

	public static final int U_ANJIXING_NUMBER = 159;
	public static final int U_ANJIXING_BT_PASSWORD = 160;
	public static final int U_ANJIXING_BT_NUMBER = 161;

	public static final int U_CAR_TYPE_SELECT = 162;
	public static final int U_AUTO_FANGZHUANG = 163;
	public static final int U_CAR_STATE_NOTIFY = 164;
	public static final int U_REMOTE_START_SEAT_AUTO_HEAT1 = 165;
	public static final int U_AUTO_YUGUA = 166;
	public static final int U_REMOTE_WINDOW_CONTROL = 167;
	/**
	 * Frame 0x68 fills keys 168 to 171 with 16-bit big-endian readings and keys 172 to 183 with
	 * single bits, three bits per wheel byte.
	 */
	public static final int U_FRONT_LEFT_PRESS = 168;
	public static final int U_FRONT_RIGHT_PRESS = 169;
	public static final int U_REAR_LEFT_PRESS = 170;
	public static final int U_REAR_RIGHT_PRESS = 171;
	public static final int U_FRONT_LEFT_HIGH_WARN_INFO = 172;
	public static final int U_FRONT_LEFT_LOW_WARN_INFO = 173;
	public static final int U_FRONT_LEFT_WARN_INFO = 174;
	public static final int U_FRONT_RIGHT_HIGH_WARN_INFO = 175;
	public static final int U_FRONT_RIGHT_LOW_WARN_INFO = 176;
	public static final int U_FRONT_RIGHT_WARN_INFO = 177;
	public static final int U_REAR_LEFT_HIGH_WARN_INFO = 178;
	public static final int U_REAR_LEFT_LOW_WARN_INFO = 179;
	public static final int U_REAR_LEFT_WARN_INFO = 180;
	public static final int U_REAR_RIGHT_HIGH_WARN_INFO = 181;
	public static final int U_REAR_RIGHT_LOW_WARN_INFO = 182;
	public static final int U_REAR_RIGHT_WARN_INFO = 183;
	public static final int U_WARN_ENABLE = 184;
	public static final int U_PREVENT_ANTI_LOCK = 185;

	public static final int U_LOCATION_LIGHTS = 186;
	public static final int U_ANJIXING_TTS = 187;
	public static final int U_ANJIXING_TTS_SHOW = 188;

	public static final int U_ANJIXING_PHONE_NUMBER = 189;

	public static final int U_CAR_HANDBREAK_STATE = 190;

	public static final int U_BATTERY_VOLTAGE = 191;

	public static final int U_TOTAL_TRAVEL_MILES = 192;
	public static final int U_AIR_TEMP_OUT = 193;

	public static final int U_SETTING_ASSIST = 194;
	public static final int U_AUTO_CRUISE_CONTROL = 195;
	public static final int U_CUR_SPEED = 196;
	public static final int U_ENGINE_SPEED = 197;
	/**
	 * register() treats this as an exclusive bound, so only keys 0 to 197 get their current value
	 * pushed to a new callback; key 1032, written by frame 0x32, falls outside it.
	 */
	public static final int U_CNT_MAX = 198;

	/**
	 * TemCanKey holds the table row of the key held in frame 0x11, with 0xff meaning none. It
	 * starts at the 0xff marker. TemCanKey2 starts at 0xff.
	 */
	int CanKey, CanKey2, TemCanKey = 0xff;
	/**
	 * Holds the DataMain.sAppId that was active when updateOnStarState started a session; state 0
	 * switches back to it unless it was 12.
	 */
	int sChannelPre;
	// 安吉星=======================================================
	int onStartState = 0;
	/**
	 * Set to 1 while an updateOnStarState session is active. While it is 1, buttons that would
	 * otherwise mute (frame 0x11 codes 3 and 6, frame 0x21 code 0x09) send MCU command 0xBA 0x01
	 * instead.
	 */
	int isWork = 0;
	/**
	 * These three strings hold the last value that HandlerCanbus.update accepted for keys 159, 160
	 * and 161; each one is replaced only when update returns true.
	 */
	private String mNumber;
	private String mBtPassword;
	private String mBtNumber;
	// =====================================================

	int TemCanKey2 = 0xff;
	/**
	 * keydown is a press latch for frame 0x11 under server analysis: a press fires only while it
	 * is 0 and then sets it to 1, and any frame that does not fire sets it back to 0.
	 */
	int keydown = 0, PressState = 0;

	/**
	 * Last raw position seen for each knob, as a value from 0 to 0xFF. The scan methods compare
	 * each new reading against these static fields, so the fields are shared by every instance.
	 */
	static int knob_right = 0, knob_left = 0, knob_steer_right = 0, knob_middle = 0;

	/**
	 * Each row maps an incoming button code to the code passed to HandlerAnalysis.keyEvent, and
	 * rows whose second value is -1 pass -1 on. Frame 0x11 ORs 0x80 into its code, so it can only
	 * match the 14 rows 0x81 to 0x8e; frame 0x21 uses the raw code and can match any row. The
	 * search is linear and stops at the first match.
	 */
	int[][] KeyCanKeyTable = { { 0x81, 7 }, { 0x82, 8 }, { 0x83, 12 },
			{ 0x84, 13 }, { 0x85, 18 }, { 0x86, 26 }, { 0x87, -1 },
			{ 0x88, 3 }, { 0x89, 4 },
			{ 0x8a, 2 },
			{ 0x8b, 34 }, { 0x8c, 35 },
			{ 0x8d, 25 }, { 0x8e, 1 },
			{ 1, 25 }, { 2, 3 }, { 3, 4 }, { 4, 29 }, { 5, 38 }, { 6, 6 }, { 7, 21 }, { 8, 22 }, { 9, 12 }, { 10, 40 },
			{ 11, 41 }, { 12, 42 }, { 13, 43 }, { 14, 44 }, { 15, 45 }, { 16, 16 }, { 17, 11 }, { 18, 55 }, { 19, 56 },
			{ 20, 1 }, { 21, 39 }, { 22, 29 }, { 23, 34 }, { 24, 35 }, { 25, 32 }, { 26, 33 }, { 27, -1 }, { 28, -1 },
			{ 29, -1 }, { 30, -1 }, { 31, 53 }, { 32, 1 }, { 33, 1 }, { 34, 6 }, { 35, -1 }, { 36, 54 }, { 37, 65 },
			{ 38, 38 }, { 39, 11 }, { 40, 18 }, { 41, -1 }, { 42, 29 }, { 43, 5 }, { 44, 2 }, { 45, 5 }, { 48, 18 },
			{ 51, 24 }, { 52, 18 }, { 53, 26 }, { 57, 25 }, { 59, 2 }, { 66, 38 }, { 75, 21 }, { 95, 13 } };

	/**
	 * Each case reads bytes at fixed offsets, so value must reach the last offset its case uses:
	 * value[size + 16] for frame 0x68, and value[size + 13] for frame 0x31. cmd is used only by
	 * the string frames, where cmd - 2 is taken as the payload length.
	 */
	@Override
	public void onHandle(byte[] value, int size, int cmd) {
		switch (value[size + 1]) {
		case 0x11: {
			// Under server analysis, bit 1 of the first payload byte drives the lamp output: 0x0A
			// has bit 1 set and sends 1, while 0x08 sends 0.
			if (DataCanbus.isAnalysisByServer()) {
				if ((value[size + 2] & 0x02) != 0) // 灯光
				{
					HandlerCanbus.ArmLamplet(1);
				} else {
					HandlerCanbus.ArmLamplet(0);
				}
			}
			// Byte 1 of this copy is the current-speed value, byte 2 is the button code and byte 3
			// is the press state. The speed update runs on every 0x11 frame, whichever key path is
			// then taken.
			byte paras2[] = new byte[4];
			paras2[0] = value[size + 2];
			paras2[1] = value[size + 3];
			paras2[2] = value[size + 4];
			paras2[3] = value[size + 5];

			HandlerCanbus.update(U_CAR_CURRENT_SPEED, new int[] { paras2[1] & 0xff });

			if (DataCanbus.isAnalysisByServer()) {
				CanKey = (paras2[2] & 0xFF) | 0x80;// 按键码 1-127为正常按键 0x81-0xFF为 快捷键

				// Trace: a button code of 0x03 becomes CanKey 0x83, which matches row index 2, so
				// TemCanKey becomes 2. When nothing matches, the loop leaves i equal to the table
				// length, and the default branch then sends no press.
				int i;
				for (i = 0; i < KeyCanKeyTable.length; i++) {
					if (CanKey == KeyCanKeyTable[i][0]) {
						if (CanKey != 0) {
							TemCanKey = i;
						}
						break;
					}
				}
				switch (CanKey) {
				// For code 0x83, the phone state chooses the key: states 3, 4 and 5 send key 26,
				// and any other state sends key 12. Each is sent as a down event followed at once
				// by an up event, not through the table.
				case 0x83:
					if ((paras2[3] & 0xFF) == 0x01 && keydown == 0) {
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
							break;
						}
						keydown = 1;
					} else {
						keydown = 0;
					}
					break;
				// For code 0x85, phone state 4 sends key 18 and every other state sends key 13,
				// each as an immediate down and up pair.
				case 0x85:
					if ((paras2[3] & 0xFF) == 0x01 && keydown == 0) {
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
						keydown = 1;
					} else {
						keydown = 0;
					}
					break;
				// For code 0x86, phone states 3 and 5 send key 26, state 4 sends key 18 and any
				// other state sends key 12.
				case 0x86:
					if ((paras2[3] & 0xFF) == 0x01 &&

							keydown == 0) {
						switch (DataBt.sPhoneState) {
						case 3:
						case 5:

							HandlerAnalysis.keyEvent(26, 0);
							HandlerAnalysis.keyEvent(26, 1);
							break;
						case 4:
							HandlerAnalysis.keyEvent(18, 0);
							HandlerAnalysis.keyEvent(18, 1);
							break;
						default:
							HandlerAnalysis.keyEvent(12, 0);
							HandlerAnalysis.keyEvent(12, 1);
							break;
						}

						keydown = 1;
					} else {
						keydown = 0;
					}
					break;
				// Any nonzero press state counts as a press here. Code 0x8d, for example, matches
				// row 12 and sends keyEvent(25, 0). The matching up event waits for a later frame
				// with press state 0.
				default:
					if ((paras2[3] & 0xFF) != 0 && keydown == 0) {
						if (i < KeyCanKeyTable.length) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
							keydown = 1;
						}
					} else {
						// The release looks up the row stored at press time, not the current code,
						// because a release frame can carry a different code. Resetting TemCanKey
						// to 0xff afterwards keeps a second release from sending the up event
						// again.
						if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
						}
						TemCanKey = 0xff;
						keydown = 0;
					}
					break;
				}
				// Passes payload bytes 9 and 8, in that order, along with the fixed arguments true
				// and 540. This runs only under server analysis, so value must reach value[size +
				// 9] on that path.
				HandlerCanbus.HandguijNew(value[size + 9], value[size + 8], true, 540);
			} else if ((paras2[3] & 0xFF) == 1) {
				int key0 = paras2[2] & 0xFF;
				// Codes 3 and 6 hang up when the phone state is 3, 4 or 5. Otherwise they send the
				// MCU 0xBA command while isWork is 1, and mute in every other case.
				if (key0 == 3 || key0 == 6) {
					if (DataBt.sPhoneState == 4 || DataBt.sPhoneState == 5 || DataBt.sPhoneState == 3) {
						DataBt.sCmd.hang();
					} else if (isWork == 1) {
						ToolkitDev.writeMcu(0xE3, 0x02, 0xBA, 0x01, 0x00);
					} else {
						HandlerMain.mcuKeyVolMute();
					}
				} else if (key0 == 5) {
					if (DataBt.sPhoneState == 4) {
						DataBt.sCmd.pickup();
					} else {
						JumpPage.va();
					}
				} else if (key0 == 4) {
					JumpPage.va();
				}
			}
			// The handbrake is bit 3 of the first payload byte, so 0x0A gives 1 and 0x02 gives 0.
			// The key is always updated, but DataMain and HandlerMain only receive the state while
			// sHandbrakeEnable is 1.
			HandlerCanbus.update(U_CAR_HANDBREAK_STATE, new int[] { value[size + 2] >> 3 & 0x1 });
			if (DataMain.sHandbrakeEnable == 1) {// 是否使能手刹控制框
				DataMain.scanbusHandbrake = value[size + 2] >> 3 & 0x1;// 刷新手刹状态
				HandlerMain.handbrake(value[size + 2] >> 3 & 0x1);
			}
			break;
		}
		// Keys 0 to 5 take single bits 7 to 2 of payload byte 2, and key 0 is bit 2. The battery
		// key takes payload byte 7, which is value[size + 9].
		case 0x12:
			byte paras3[] = new byte[8];

			paras3[0] = value[size + 2];
			paras3[1] = value[size + 3];
			paras3[2] = value[size + 4];
			paras3[3] = value[size + 5];
			paras3[4] = value[size + 6];
			paras3[5] = value[size + 7];
			paras3[6] = value[size + 8];
			paras3[7] = value[size + 9];

			// When DataCanbus.sDriverOnRight is nonzero, bits 7 and 6 trade places between keys 1
			// and 2.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[] { paras3[2] >> 7 & 0x1 });
				HandlerCanbus.update(2, new int[] { paras3[2] >> 6 & 0x1 });
			} else {
				HandlerCanbus.update(1, new int[] { paras3[2] >> 6 & 0x1 });
				HandlerCanbus.update(2, new int[] { paras3[2] >> 7 & 0x1 });
			}

			HandlerCanbus.update(3, new int[] { paras3[2] >> 5 & 0x1 });
			HandlerCanbus.update(4, new int[] { paras3[2] >> 4 & 0x1 });

			HandlerCanbus.update(5, new int[] { paras3[2] >> 3 & 0x1 });
			HandlerCanbus.update(0, new int[] { paras3[2] >> 2 & 0x1 });

			// 电量
			HandlerCanbus.update(U_BATTERY_VOLTAGE, new int[] { value[size + 9] & 0xff });
			break;
		// Passes payload byte 0 through unchanged as U_CAR_TYPE_SELECT.
		case 0x23:
			HandlerCanbus.update(U_CAR_TYPE_SELECT, new int[] { value[size + 2] & 0xFF });

			break;
		// Payload byte 0 is the button code and byte 1 is the press state. The direct actions
		// below fire only when the state is exactly 1, and when server analysis is on the table
		// path runs as well on the same frame.
		case 0x21: {
			// 按键
			int key = value[size + 2] & 0xFF;
			if ((value[size + 3] & 0xFF) == 1) {
				switch (key) {
				case 0x04:
					JumpPage.carSettings();
					break;
				case 0x05:
					JumpPage.eq();
					break;
				// Code 0x09 picks up during phone state 4, sends the MCU 0xBA command while isWork
				// is 1, and mutes in every other case.
				case 0x09:
					if (DataBt.sPhoneState == 4) {
						DataBt.sCmd.pickup();
					} else if (isWork == 1) {
						ToolkitDev.writeMcu(0xE3, 0x02, 0xBA, 0x01, 0x00);
					} else {
						HandlerMain.mcuKeyVolMute();
					}
					break;
				case 0x12:
					JumpPage.go2AndroidInfo();
					break;
				case 0x13:
					JumpPage.timeSetting();
					break;
				// Codes 0x17 to 0x1a send single navigation steps in the order up, down, left,
				// right.
				case 0x17:
					HandlerMain.mcuKeyUp();
					break;
				case 0x18:
					HandlerMain.mcuKeyDown();
					break;
				case 0x19:
					HandlerMain.mcuKeyLeft();
					break;
				case 0x1a:
					HandlerMain.mcuKeyRight();
					break;
				case 0x25:
					JumpPage.changeMusicPlayMode();
					break;
				default:
					break;
				}
			}
			// This uses the raw code with no 0x80 OR, so code 23, for example, matches row {23,
			// 34}. Unlike frame 0x11, there is no keydown latch: every frame with a nonzero state
			// sends another down event.
			if (DataCanbus.isAnalysisByServer()) {
				CanKey2 = (value[size + 2] & 0xFF);// 按键码 1-127为正常按键 0x81-0xFF为 快捷键
				int i;
				for (i = 0; i < KeyCanKeyTable.length; i++) {
					if (CanKey2 == KeyCanKeyTable[i][0]) {
						if (CanKey2 != 0) {
							TemCanKey2 = i;
						}
						break;
					}
				}
				if ((value[size + 3] & 0xFF) != 0) {
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
				} else {
					// The release uses TemCanKey2, which is separate from frame 0x11's TemCanKey,
					// so holds on the two frames do not disturb each other.
					if (TemCanKey2 < KeyCanKeyTable.length && TemCanKey2 != 0xff) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey2][1], 1);
					}
					TemCanKey2 = 0xff;
				}
			}
			break;
		}
		// Payload byte 1 is a signed step count, and each unit becomes one down event, with a
		// single up event at the end. For type 1, a count of 3 sends keyEvent(7, 0) three times
		// and then keyEvent(7, 1); 0xFE reads as -2 and sends key 8 twice and then once released.
		// A count of 0 sends nothing.
		case 0x22:
			if (DataCanbus.isAnalysisByServer()) {
				byte paras4[] = new byte[2];

				paras4[0] = value[size + 2];
				paras4[1] = value[size + 3];
				switch (paras4[0]) {
				case 0x01:
					if (paras4[1] != 0) {
						if (paras4[1] > 0) {
							for (int i = 0; i < paras4[1] + 0; i++) {
								HandlerAnalysis.keyEvent(7, 0);// 循环补发
							}

							HandlerAnalysis.keyEvent(7, 1);
						} else if (paras4[1] < 0) {
							for (int i = 0; i < 0 - paras4[1]; i++) {
								HandlerAnalysis.keyEvent(8, 0);// 循环补发
							}

							HandlerAnalysis.keyEvent(8, 1);
						}
					}
					break;
				// Type 2 works in the same way with keys 31 for positive counts and 30 for
				// negative counts; other type values are ignored.
				case 0x02:
					if (paras4[1] != 0) {
						if (paras4[1] > 0) {
							for (int i = 0; i < paras4[1] + 0; i++) {
								HandlerAnalysis.keyEvent(31, 0);// 循环补发
							}

							HandlerAnalysis.keyEvent(31, 1);
						} else if (paras4[1] < 0) {
							for (int i = 0; i < 0 - paras4[1]; i++) {
								HandlerAnalysis.keyEvent(30, 0);// 循环补发
							}

							HandlerAnalysis.keyEvent(30, 1);
						}
					}
					break;
				default:
					break;
				}
			}
			break;
		// Payload bytes 0 to 2 hold single-bit flags, byte 4 is a mode code, byte 5 the raw key 21
		// value, and bytes 6 and 7 the left and right values for keys 27 and 28.
		case 0x31:

			byte paras6[] = new byte[8];

			paras6[0] = value[size + 2];
			paras6[1] = value[size + 3];
			paras6[2] = value[size + 4];
			paras6[3] = value[size + 5];
			paras6[4] = value[size + 6];
			paras6[5] = value[size + 7];
			paras6[6] = value[size + 8];
			paras6[7] = value[size + 9];
			HandlerCanbus.update(10, new int[] { paras6[0] >> 6 & 0x1 });
			HandlerCanbus.update(62, new int[] { paras6[0] >> 2 & 0x1 });
			HandlerCanbus.update(11, new int[] { paras6[0] >> 0 & 0x1 });
			HandlerCanbus.update(12, new int[] { paras6[1] >> 4 & 0x1 });
			HandlerCanbus.update(36, new int[] { paras6[1] >> 3 & 0x1 });

			HandlerCanbus.update(37, new int[] { paras6[2] >> 7 & 0x1 });
			HandlerCanbus.update(16, new int[] { paras6[2] >> 5 & 0x1 });

			// Bit 7 of byte 1 chooses whether the 2-bit field in byte 2 bits 3 to 2 goes to key 32
			// or key 30, and the other key is set to 0. Bit 6 does the same for bits 1 to 0 and
			// keys 31 and 29.
			if ((paras6[1] >> 7 & 0x1) == 1) {
				HandlerCanbus.update(30, new int[] { 0 });
				HandlerCanbus.update(32, new int[] { paras6[2] >> 2 & 0x3 });
			} else {
				HandlerCanbus.update(32, new int[] { 0 });
				HandlerCanbus.update(30, new int[] { paras6[2] >> 2 & 0x3 });
			}

			if ((paras6[1] >> 6 & 0x1) == 1) {
				HandlerCanbus.update(29, new int[] { 0 });
				HandlerCanbus.update(31, new int[] { paras6[2] >> 0 & 0x3 });
			} else {
				HandlerCanbus.update(31, new int[] { 0 });
				HandlerCanbus.update(29, new int[] { paras6[2] >> 0 & 0x3 });
			}
			// Keys 32 and 31 are then updated again from byte 3, so for those two keys this later
			// value is the one left in place.
			HandlerCanbus.update(32, new int[] { paras6[3] >> 6 & 0x3 });
			HandlerCanbus.update(31, new int[] { paras6[3] >> 4 & 0x3 });

			int auto = 0;
			int ventIn = 0;
			int front = 0;
			int rare = 0;
			int body = 0;
			int foot = 0;
			// Each mode code turns on a fixed set of the six flags; 0x0D, for example, sets rare
			// and body. Codes without a case, such as 0x04 or 0x07 to 0x0A, leave all six at 0.
			switch (paras6[4] & 0xff) {
			case 0x01:
				auto = 1;
				break;
			case 0x02:
				ventIn = 1;
				front = 1;
				break;
			case 0x03:
				foot = 1;
				break;

			case 0x05:
				body = 1;
				foot = 1;
				break;
			case 0x06:
				body = 1;
				break;
			case 0x0B:
				rare = 1;
				break;
			case 0x0C:
				rare = 1;
				foot = 1;
				break;
			case 0x0D:
				rare = 1;
				body = 1;
				break;
			case 0x0E:
				rare = 1;
				body = 1;
				foot = 1;
				break;
			default:
				break;
			}

			HandlerCanbus.update(65, new int[] { front });
			HandlerCanbus.update(15, new int[] { ventIn });
			HandlerCanbus.update(18, new int[] { rare });
			HandlerCanbus.update(19, new int[] { body });
			HandlerCanbus.update(20, new int[] { foot });
			HandlerCanbus.update(49, new int[] { auto });

			// Key 77 gets the mode byte itself, with no 0xff mask, so codes of 0x80 and above
			// arrive as negative ints.
			HandlerCanbus.update(77, new int[] { paras6[4] });
			int wind = paras6[5] & 0xff;
			HandlerCanbus.update(21, new int[] { wind });

			// 左右温度互换
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				byte temp = paras6[6];
				paras6[6] = paras6[7];
				paras6[7] = temp;
			}
			// 0xfe is sent as -2 and 0xff as -3; every other value from 0 to 253 passes through
			// unchanged. When persist.fyt.reversetemp is set, the swap above applies before this
			// decoding, so the sides trade keys.
			int ls2nd = paras6[6] & 0xff;
			switch (ls2nd) {
			case 0xfe:
				HandlerCanbus.update(27, new int[] { -2 });
				break;
			case 0xff: {
				HandlerCanbus.update(27, new int[] { -3 });
				break;
			}
			default: {
				HandlerCanbus.update(27, new int[] { ls2nd });
				break;
			}
			}

			int rs2nd = paras6[7] & 0xff;
			switch (rs2nd) {
			case 0xfe:
				HandlerCanbus.update(28, new int[] { -2 });
				break;
			case 0xff: {
				HandlerCanbus.update(28, new int[] { -3 });
				break;
			}
			default: {
				HandlerCanbus.update(28, new int[] { rs2nd });
				break;
			}
			}
			// Under server analysis, value[size + 13] is handed on as well, so this frame must
			// reach that offset.
			if (DataCanbus.isAnalysisByServer()) {
				TypeWC2_Data.CarTemperature(value[size + 13] & 0xFF);
			}
			break;

		case 0x32:
			// 发动机转速
			HandlerCanbus.update(U_ENGINE_SPEED,
					new int[] { ((value[size + 4] << 8) & 0xff00) | (value[size + 5] & 0xff) });
			// Engine speed is big-endian in payload bytes 2 and 3; 0x0B, 0xB8 gives 3000. It goes
			// to both U_ENGINE_SPEED and key 1032.
			HandlerCanbus.update(1032,
					new int[] { ((value[size + 4] << 8) & 0xff00) | (value[size + 5] & 0xff) });
			// 车速
			HandlerCanbus.update(U_CUR_SPEED,
					new int[] { ((value[size + 6] << 8) & 0xff00) | (value[size + 7] & 0xff) });
			// Bytes 4 and 5 form a second 16-bit value that goes to both U_CUR_SPEED and
			// U_CAR_CURRENT_SPEED; frame 0x11 writes the latter as well, from a single byte.
			HandlerCanbus.update(U_CAR_CURRENT_SPEED,
					new int[] { ((value[size + 6] << 8) & 0xff00) | (value[size + 7] & 0xff) });
			// 电量
			HandlerCanbus.update(U_BATTERY_VOLTAGE, new int[] { value[size + 8] & 0xff });
			break;
		case 0x34:
			// Bytes 0 and 1 give a 16-bit value, and bytes 4 to 6 give a 24-bit big-endian total:
			// 0x01, 0x00, 0x00 yields 65536. Bytes 2 and 3 are not read.
			HandlerCanbus.update(U_SHUNSHI_YOUHAO,
					new int[] { ((value[size + 2] << 8) & 0xff00) | ((value[size + 3] << 0) & 0xff) });

			// 总里程
			HandlerCanbus.update(U_TOTAL_TRAVEL_MILES, new int[] {
					((value[size + 6] << 16) & 0xff0000) | ((value[size + 7] << 8) & 0xff00) | ((value[size + 8] << 0) & 0xff) });
			break;

		// Each key packs a flag bit from byte 0 or 1 into bit 8 and a 1- or 2-bit field from byte
		// 2, 3 or 4 into the low bits. For U_AUTO_WIND_MODE, byte 0 = 0x80 and byte 2 = 0x40 give
		// (1 << 8) | 1 = 257.
		case 0x35:
			byte paras5[] = new byte[5];
			paras5[0] = value[size + 2];
			paras5[1] = value[size + 3];
			paras5[2] = value[size + 4];
			paras5[3] = value[size + 5];
			paras5[4] = value[size + 6];

			HandlerCanbus.update(U_AUTO_WIND_MODE, new int[] { ((paras5[0] >> 7 & 0x01) << 8) | (paras5[2] >> 6 & 0x03) });
			HandlerCanbus.update(U_AIR_MODE_SET,
					new int[] { ((paras5[0] >> 6 & 0x01) << 8) | (paras5[2] >> 4 & 0x03) });
			HandlerCanbus.update(U_AIR_QUALITY_SENSOR1,
					new int[] { ((paras5[0] >> 5 & 0x01) << 8) | (paras5[2] >> 2 & 0x03) });
			HandlerCanbus.update(U_AUTO_ZOOM_TEMP_SET, new int[] { ((paras5[0] >> 4 & 0x01) << 8) | (paras5[2] & 0x03) });
			HandlerCanbus.update(U_AUTO_SEAT_TONGFENG_SET,
					new int[] { ((paras5[0] >> 3 & 0x01) << 8) | (paras5[3] >> 7 & 0x01) });

			HandlerCanbus.update(U_AUTO_HEAT_SEAT,
					new int[] { ((paras5[0] >> 2 & 0x01) << 8) | (paras5[3] >> 6 & 0x01) });
			HandlerCanbus.update(U_REMOTE_START_SEAT_AUTO_TONFEGN,
					new int[] { ((paras5[0] >> 1 & 0x01) << 8) | (paras5[3] >> 5 & 0x01) });

			HandlerCanbus.update(U_REMOTE_START_SEAT_AUTO_HOT,
					new int[] { ((paras5[0] & 0x01) << 8) | (paras5[3] >> 4 & 0x01) });
			HandlerCanbus.update(U_REAR_ZOOM_TEMP_SET,
					new int[] { ((paras5[1] >> 7 & 0x01) << 8) | (paras5[3] >> 2 & 0x03) });
			HandlerCanbus.update(U_AUTO_FRONT_GOFOG_ON,
					new int[] { ((paras5[1] >> 6 & 0x01) << 8) | (paras5[3] >> 1 & 0x01) });
			HandlerCanbus.update(U_AUTO_REAR_GOFOG_ON,
					new int[] { ((paras5[1] >> 5 & 0x01) << 8) | (paras5[3] & 0x01) });

			HandlerCanbus.update(U_REMOTE_START_AIR,
					new int[] { ((paras5[1] >> 4 & 0x01) << 8) | (paras5[4] >> 7 & 0x01) });
			HandlerCanbus.update(U_AIR_QUALITY_SENSOR2,
					new int[] { ((paras5[1] >> 3 & 0x01) << 8) | (paras5[4] >> 5 & 0x03) });
			HandlerCanbus.update(U_REMOTE_START_SEAT_AUTO_HEAT1,
					new int[] { ((paras5[1] >> 2 & 0x01) << 8) | (paras5[4] >> 3 & 0x03) });
			break;

		// Same packing: flags come from byte 0 bits 7 to 2 and fields from byte 1.
		// U_BOCHE_SYSTEM_SET_TUOKA and U_AUTO_FANGZHUANG take 2-bit fields and the rest take
		// single bits.
		case 0x45:
			byte paras12[] = new byte[3];
			paras12[0] = value[size + 2];
			paras12[1] = value[size + 3];
			paras12[2] = value[size + 4];
			HandlerCanbus.update(U_BOCHE_HELP_SYSTEM_SET,
					new int[] { ((paras12[0] >> 7 & 0x01) << 8) | (paras12[1] >> 7 & 0x01) });
			HandlerCanbus.update(U_CEMANG_WARN_SYSTEM_SET,
					new int[] { ((paras12[0] >> 6 & 0x01) << 8) | (paras12[1] >> 6 & 0x01) });

			HandlerCanbus.update(U_FANGZHUANG_WARN_TYPE_SET,
					new int[] { ((paras12[0] >> 5 & 0x01) << 8) | (paras12[1] >> 5 & 0x01) });
			HandlerCanbus.update(U_BOCHE_SYSTEM_SET_TUOKA,
					new int[] { ((paras12[0] >> 4 & 0x01) << 8) | (paras12[1] >> 3 & 0x03) });

			HandlerCanbus.update(U_24GHZ_RADAR_SET,
					new int[] { ((paras12[0] >> 3 & 0x01) << 8) | (paras12[1] >> 2 & 0x01) });

			HandlerCanbus.update(U_AUTO_FANGZHUANG,
					new int[] { ((paras12[0] >> 2 & 0x01) << 8) | (paras12[1] & 0x03) });
			break;

		// Three keys pack byte 0 bits 7 to 5 with byte 1 bits 7 to 5.
		case 0x46:
			byte paras13[] = new byte[2];
			paras13[0] = value[size + 2];
			paras13[1] = value[size + 3];

			HandlerCanbus.update(U_CAR_STATE_NOTIFY,
					new int[] { ((paras13[0] >> 7 & 0x01) << 8) | (paras13[1] >> 7 & 0x01) });
			HandlerCanbus.update(U_SETTING_ASSIST,
					new int[] { ((paras13[0] >> 6 & 0x01) << 8) | (paras13[1] >> 6 & 0x01) });
			HandlerCanbus.update(U_AUTO_CRUISE_CONTROL,
					new int[] { ((paras13[0] >> 5 & 0x01) << 8) | (paras13[1] >> 5 & 0x01) });

			break;

		// Byte 0 bits 7 to 1 supply the bit-8 flags; U_ZHUANGXIANG_GUANZHU_YIWEI takes a 2-bit
		// field from byte 1 bits 6 to 5, and the others take single bits.
		case 0x55:
			byte paras14[] = new byte[2];
			paras14[0] = value[size + 2];
			paras14[1] = value[size + 3];

			HandlerCanbus.update(U_DRIVER_SEAT_YIWEI,
					new int[] { ((paras14[0] >> 7 & 0x01) << 8) | (paras14[1] >> 7 & 0x01) });

			HandlerCanbus.update(U_ZHUANGXIANG_GUANZHU_YIWEI,
					new int[] { ((paras14[0] >> 6 & 0x01) << 8) | (paras14[1] >> 5 & 0x03) });

			HandlerCanbus.update(U_AUTO_MIRROR_QINGXIE,
					new int[] { ((paras14[0] >> 5 & 0x01) << 8) | (paras14[1] >> 4 & 0x01) });
			HandlerCanbus.update(U_AUTO_MIRROR_FOLDING,
					new int[] { ((paras14[0] >> 4 & 0x01) << 8) | (paras14[1] >> 3 & 0x01) });
			HandlerCanbus.update(U_DRIVER_PERSONAL_SET,
					new int[] { ((paras14[0] >> 3 & 0x01) << 8) | (paras14[1] >> 2 & 0x01) });
			HandlerCanbus.update(U_AUTO_YUSHUA_SHEDING,
					new int[] { ((paras14[0] >> 2 & 0x01) << 8) | (paras14[1] >> 1 & 0x01) });
			HandlerCanbus.update(U_ZHUANGXIANG_GUANZHU_QINGXIE,
					new int[] { ((paras14[0] >> 1 & 0x01) << 8) | (paras14[1] & 0x01) });

			break;

		case 0x56:
			byte paras17[] = new byte[2];
			paras17[0] = value[size + 2];
			paras17[1] = value[size + 3];

			HandlerCanbus.update(U_AUTO_YUGUA,
					new int[] { ((paras17[0] >> 7 & 0x01) << 8) | (paras17[1] >> 7 & 0x01) });

			break;
		// Under server analysis, each of the eight payload bytes is scaled by CarGetRadarDistance
		// and passed to the HandlerMain radar method for its slot, in the order rl, rml, rmr, rr,
		// fl, fml, fmr, fr.
		case 0x41:

			if (DataCanbus.isAnalysisByServer()) {
				HandlerMain.radarRl(CarGetRadarDistance(value[size + 2] & 0xFF));
				HandlerMain.radarRml(CarGetRadarDistance(value[size + 3] & 0xFF));
				HandlerMain.radarRmr(CarGetRadarDistance(value[size + 4] & 0xFF));
				HandlerMain.radarRr(CarGetRadarDistance(value[size + 5] & 0xFF));
				HandlerMain.radarFl(CarGetRadarDistance(value[size + 6] & 0xFF));
				HandlerMain.radarFml(CarGetRadarDistance(value[size + 7] & 0xFF));
				HandlerMain.radarFmr(CarGetRadarDistance(value[size + 8] & 0xFF));
				HandlerMain.radarFr(CarGetRadarDistance(value[size + 9] & 0xFF));
			}
			break;

		// U_AUTO_UNLOCK_ZIDONG and U_AUTO_UNLOCK_SHOUDONG take 2-bit fields from byte 1, and the
		// other four keys take single bits.
		case 0x65:
			byte paras18[] = new byte[2];
			paras18[0] = value[size + 2];
			paras18[1] = value[size + 3];

			HandlerCanbus.update(U_PREVENT_AUTO_LUOSUO,
					new int[] { ((paras18[0] >> 7 & 0x01) << 8) | (paras18[1] >> 7 & 0x01) });

			HandlerCanbus.update(U_AUTO_LUOSUO,
					new int[] { ((paras18[0] >> 6 & 0x01) << 8) | (paras18[1] >> 6 & 0x01) });

			HandlerCanbus.update(U_AUTO_UNLOCK_ZIDONG,
					new int[] { ((paras18[0] >> 5 & 0x01) << 8) | (paras18[1] >> 4 & 0x03) });

			HandlerCanbus.update(U_DELAY_TO_LOCK_SET,
					new int[] { ((paras18[0] >> 4 & 0x01) << 8) | (paras18[1] >> 3 & 0x01) });

			HandlerCanbus.update(U_AUTO_UNLOCK_SHOUDONG,
					new int[] { ((paras18[0] >> 3 & 0x01) << 8) | (paras18[1] & 0x03) });

			HandlerCanbus.update(U_PREVENT_ANTI_LOCK,
					new int[] { ((paras18[0] >> 2 & 0x01) << 8) | (paras18[1] >> 2 & 0x01) });
			break;

		// Flags come from bytes 0 and 1, and fields from bytes 2 and 3. U_REMOTE_LOCK_FEEDBACK and
		// U_LEARVER_CAR_LOCK carry 2-bit fields.
		case 0x66:
			byte paras19[] = new byte[4];
			paras19[0] = value[size + 2];
			paras19[1] = value[size + 3];
			paras19[2] = value[size + 4];
			paras19[3] = value[size + 5];

			HandlerCanbus.update(U_REMOTE_LOCK_FEEDBACK,
					new int[] { ((paras19[0] >> 7 & 0x01) << 8) | (paras19[2] >> 6 & 0x03) });
			HandlerCanbus.update(U_REMOTE_UNLOCK_FEEDBACK,
					new int[] { ((paras19[0] >> 6 & 0x01) << 8) | (paras19[2] >> 5 & 0x01) });

			HandlerCanbus.update(U_REMOTE_LOCK_SET,
					new int[] { ((paras19[0] >> 5 & 0x01) << 8) | (paras19[2] >> 4 & 0x01) });
			HandlerCanbus.update(U_REMOTE_UNLOCK_AUTO_LOCK,
					new int[] { ((paras19[0] >> 4 & 0x01) << 8) | (paras19[2] >> 3 & 0x01) });

			HandlerCanbus.update(U_RELOCK_REMOTE_OPEN_DOOR,
					new int[] { ((paras19[0] >> 3 & 0x01) << 8) | (paras19[2] >> 2 & 0x01) });
			HandlerCanbus.update(U_DRIVER_KEY_AUTO_SHIBIE,
					new int[] { ((paras19[0] >> 2 & 0x01) << 8) | (paras19[2] >> 1 & 0x01) });
			HandlerCanbus.update(U_YUANCHENG_START_SET,
					new int[] { ((paras19[0] >> 1 & 0x01) << 8) | (paras19[2] & 0x01) });
			HandlerCanbus.update(U_NEAR_CAR_UNLOCK,
					new int[] { ((paras19[0] & 0x01) << 8) | (paras19[3] >> 7 & 0x01) });
			HandlerCanbus.update(U_LEARVER_CAR_LOCK,
					new int[] { ((paras19[1] >> 7 & 0x01) << 8) | (paras19[3] >> 4 & 0x03) });
			HandlerCanbus.update(U_FORGET_KEY,
					new int[] { ((paras19[1] >> 6 & 0x01) << 8) | (paras19[3] >> 6 & 0x01) });
			HandlerCanbus.update(U_REMOTE_HUAYIMEN_SET,
					new int[] { ((paras19[1] >> 5 & 0x01) << 8) | (paras19[3] >> 3 & 0x01) });
			HandlerCanbus.update(U_REMOTE_WINDOW_CONTROL,
					new int[] { ((paras19[1] >> 4 & 0x01) << 8) | (paras19[3] >> 2 & 0x01) });
			break;

		// Bit 5 of byte 0 is skipped; U_LOCATION_LIGHTS takes its flag from bit 4.
		case 0x67:
			byte paras21[] = new byte[2];
			paras21[0] = value[size + 2];
			paras21[1] = value[size + 3];

			HandlerCanbus.update(U_LOOKING_FOR_LIGHT,
					new int[] { ((paras21[0] >> 7 & 0x01) << 8) | (paras21[1] >> 7 & 0x01) });
			HandlerCanbus.update(U_LUOSUO_DELAY_SET,
					new int[] { ((paras21[0] >> 6 & 0x01) << 8) | (paras21[1] >> 5 & 0x03) });
			HandlerCanbus.update(U_LOCATION_LIGHTS,
					new int[] { ((paras21[0] >> 4 & 0x01) << 8) | (paras21[1] >> 2 & 0x01) });
			break;

		// Payload bytes 9 and 10 are skipped, so paras20[9] and paras20[10] stay 0 and are never
		// read. Pressures are big-endian pairs: 0x01, 0x2C gives 300.
		case 0x68:
			// 胎压
			byte paras20[] = new byte[15];
			paras20[0] = value[size + 2];
			paras20[1] = value[size + 3];
			paras20[2] = value[size + 4];
			paras20[3] = value[size + 5];
			paras20[4] = value[size + 6];
			paras20[5] = value[size + 7];
			paras20[6] = value[size + 8];
			paras20[7] = value[size + 9];
			paras20[8] = value[size + 10];
			paras20[11] = value[size + 13];
			paras20[12] = value[size + 14];
			paras20[13] = value[size + 15];
			paras20[14] = value[size + 16];

			HandlerCanbus.update(U_WARN_ENABLE, new int[] { paras20[0] & 0xFF });
			HandlerCanbus.update(U_FRONT_LEFT_PRESS,
					new int[] { ((paras20[1] & 0xFF) << 8) | (paras20[2] & 0xFF) });
			HandlerCanbus.update(U_FRONT_RIGHT_PRESS,
					new int[] { ((paras20[3] & 0xFF) << 8) | (paras20[4] & 0xFF) });
			HandlerCanbus.update(U_REAR_LEFT_PRESS,
					new int[] { ((paras20[5] & 0xFF) << 8) | (paras20[6] & 0xFF) });
			HandlerCanbus.update(U_REAR_RIGHT_PRESS,
					new int[] { ((paras20[7] & 0xFF) << 8) | (paras20[8] & 0xFF) });
			// Each wheel byte carries three flags, with bit 0 going to the HIGH key, bit 1 to the
			// LOW key and bit 2 to the plain WARN key; 0x05 sets HIGH and WARN.
			HandlerCanbus.update(U_FRONT_LEFT_HIGH_WARN_INFO, new int[] { paras20[11] & 0x01 });
			HandlerCanbus.update(U_FRONT_LEFT_LOW_WARN_INFO, new int[] { paras20[11] >> 1 & 0x01 });
			HandlerCanbus.update(U_FRONT_LEFT_WARN_INFO, new int[] { paras20[11] >> 2 & 0x01 });
			HandlerCanbus.update(U_FRONT_RIGHT_HIGH_WARN_INFO, new int[] { paras20[12] & 0x01 });
			HandlerCanbus.update(U_FRONT_RIGHT_LOW_WARN_INFO, new int[] { paras20[12] >> 1 & 0x01 });
			HandlerCanbus.update(U_FRONT_RIGHT_WARN_INFO, new int[] { paras20[12] >> 2 & 0x01 });
			HandlerCanbus.update(U_REAR_LEFT_HIGH_WARN_INFO, new int[] { paras20[13] & 0x01 });
			HandlerCanbus.update(U_REAR_LEFT_LOW_WARN_INFO, new int[] { paras20[13] >> 1 & 0x01 });
			HandlerCanbus.update(U_REAR_LEFT_WARN_INFO, new int[] { paras20[13] >> 2 & 0x01 });
			HandlerCanbus.update(U_REAR_RIGHT_HIGH_WARN_INFO, new int[] { paras20[14] & 0x01 });
			HandlerCanbus.update(U_REAR_RIGHT_LOW_WARN_INFO, new int[] { paras20[14] >> 1 & 0x01 });
			HandlerCanbus.update(U_REAR_RIGHT_WARN_INFO, new int[] { paras20[14] >> 2 & 0x01 });
			break;

		case 0x75:
			byte paras22[] = new byte[2];
			paras22[0] = value[size + 2];
			paras22[1] = value[size + 3];

			HandlerCanbus.update(U_ECO_ZHISHI_SET,
					new int[] { ((paras22[0] >> 7 & 0x01) << 8) | (paras22[1] >> 7 & 0x01) });
			HandlerCanbus.update(U_YIBIAO_INFO_SET,
					new int[] { ((paras22[0] >> 6 & 0x01) << 8) | (paras22[1] >> 6 & 0x01) });
			HandlerCanbus.update(U_SPEED_MODE_SET,
					new int[] { ((paras22[0] >> 5 & 0x01) << 8) | (paras22[1] >> 5 & 0x01) });
			break;

		// Frame ids of 0x80 and above appear as (byte) casts because the switch compares a signed
		// byte.
		case (byte) 0x85:
			byte paras23[] = new byte[2];
			paras23[0] = value[size + 2];
			paras23[1] = value[size + 3];

			HandlerCanbus.update(U_SPEED_MODE_FADONGJI_SET,
					new int[] { ((paras23[0] >> 7 & 0x01) << 8) | (paras23[1] >> 7 & 0x01) });
			HandlerCanbus.update(U_SPEED_MODE_BEIGUANG_SET,
					new int[] { ((paras23[0] >> 6 & 0x01) << 8) | (paras23[1] >> 6 & 0x01) });

			break;
		// The return also ends onHandle, which has the same effect as break because no code
		// follows the switch. The frame is also ignored while DataCanbus.sExistSync is 0.
		case (byte) 0xb1:
			if (unneedOstar())
				return;

			if (DataCanbus.sExistSync == 0)
				break;

			byte paras200[] = new byte[3];
			paras200[0] = value[size + 2];
			paras200[1] = value[size + 3];
			paras200[2] = value[size + 4];

			int value1 = paras200[0] & 0xFF;
			// The state byte goes through updateOnStarState, which may switch apps or send MCU
			// commands, before the two phone keys are updated.
			updateOnStarState(value1);

			HandlerCanbus.update(U_ANJIXING_PHONE_TYPE, new int[] { paras200[1] & 0xFF });
			HandlerCanbus.update(U_ANJIXING_PHONE_FLAG, new int[] { paras200[2] & 0x1 });
			break;
		// Bytes 0 to 2 map to hour, minute and second; bytes 3 and 4 and bytes 5 and 6 form 16-bit
		// big-endian values, and bytes 7 and 8 are single values.
		case (byte) 0xb2:
			if (unneedOstar())
				return;
			byte paras202[] = new byte[9];
			paras202[0] = value[size + 2];
			paras202[1] = value[size + 3];
			paras202[2] = value[size + 4];
			paras202[3] = value[size + 5];
			paras202[4] = value[size + 6];
			paras202[5] = value[size + 7];
			paras202[6] = value[size + 8];
			paras202[7] = value[size + 9];
			paras202[8] = value[size + 10];

			HandlerCanbus.update(U_ANJIXING_PHONE_HOUR, new int[] { paras202[0] & 0xFF });
			HandlerCanbus.update(U_ANJIXING_PHONE_MINUTE, new int[] { paras202[1] & 0xFF });
			HandlerCanbus.update(U_ANJIXING_PHONE_SECOND, new int[] { paras202[2] & 0xFF });
			HandlerCanbus.update(U_ANJIXING_SHENGYU_TIME,
					new int[] { ((paras202[3] & 0xFF) << 8) | (paras202[4] & 0xFF) });
			HandlerCanbus.update(U_ANJIXING_SHENGYU_YEAR,
					new int[] { ((paras202[5] & 0xFF) << 8) | (paras202[6] & 0xFF) });
			HandlerCanbus.update(U_ANJIXING_SHENGYU_MOUNTH, new int[] { paras202[7] & 0xFF });
			HandlerCanbus.update(U_ANJIXING_SHENGYU_DAY, new int[] { paras202[8] & 0xFF });
			break;
		case (byte) 0xb3:
			if (unneedOstar())
				return;
			byte paras203[] = new byte[1];
			paras203[0] = value[size + 2];

			// Bit 7 moves to bit 8 and bits 6 to 0 stay as they are, so 0x85 becomes (1 << 8) | 5
			// = 261.
			HandlerCanbus.update(U_ANJIXING_WARN_TYPE,
					new int[] { (((paras203[0] >> 7) & 0x1) << 8) | (paras203[0] & 0x7F) });

			break;
		case (byte) 0xb4:
			if (unneedOstar())
				return;
			// The string payload starts at value[size + 2], and cmd - 2 is used as its maximum
			// length.
			updateOnStarNumber(value, size + 2, cmd - 2);
			break;
		case (byte) 0xc2:
			if (unneedOstar())
				return;
			updatePairingBtPassword(value, size + 2, cmd - 2);
			break;
		case (byte) 0xc3:
			if (unneedOstar())
				return;
			updateBtPhoneName(value, size + 2, cmd - 2);
			break;

		default:
			break;
		}
	}

	/**
	 * Maps a raw byte to a level from 0 to 10: 0xE2 and above give 10, 0xD5 to 0xE1 give 9, and
	 * 200 to 212 give 8. Below 200 the result is 10 * n / 255 in integer arithmetic, so 100 gives
	 * 3 and 199 gives 7.
	 */
	static int CarGetRadarDistance(int iDistance) {
		int iRadar = 0;
		if (iDistance >= 0xE2) {
			iRadar = 10;
		} else if (iDistance >= 0xD5) {
			iRadar = 9;
		} else if (iDistance >= 200) {
			iRadar = 8;
		} else {
			iRadar = 10 * iDistance / 255;
		}
		return iRadar;

	}

	/**
	 * Each change moves one step, however large the jump: 0x10 to 0x30 gives one up step, or one
	 * right step when DataMain.sAppId is not 1. Crossing the 0x80 boundary is checked first:
	 * moving from 0x80 or above to below 0x80 counts as up or right, and the reverse counts as
	 * down or left, so 0xF0 to 0x05 is an up step.
	 */
	static void Knob_Scan_Vcan(int Knob1_data) {
		if (Knob1_data != knob_left) {
			if (Knob1_data != knob_left) {
				if (knob_left >= 0x80 && knob_left <= 0xFF && Knob1_data >= 0x0 && Knob1_data < 0x80) {
					knob_left = Knob1_data;
					if (DataMain.sAppId == 1) {
						HandlerMain.mcuKeyUp();
					} else {
						HandlerMain.mcuKeyRight();
					}
					return;
				} else if (Knob1_data >= 0x80 && Knob1_data <= 0xFF && knob_left >= 0 && knob_left < 0x80) {
					knob_left = Knob1_data;
					if (DataMain.sAppId == 1) {
						HandlerMain.mcuKeyDown();
					} else {
						HandlerMain.mcuKeyLeft();
					}
					return;
				}
			}
			// Reached only when the boundary checks above did not return, meaning both readings
			// lie on the same side of 0x80.
			if (Knob1_data > knob_left) {
				knob_left = Knob1_data;
				if (DataMain.sAppId == 1) {
					HandlerMain.mcuKeyUp();
				} else {
					HandlerMain.mcuKeyRight();
				}
			}
			if (Knob1_data < knob_left) {
				knob_left = Knob1_data;
				if (DataMain.sAppId == 1) {
					HandlerMain.mcuKeyDown();
				} else {
					HandlerMain.mcuKeyLeft();
				}
			}
		}
	}

	/**
	 * The first reading moves volume and the second moves navigation. The boundary checks look at
	 * the second reading only when the first has not changed, and a boundary hit returns before
	 * the plain comparisons run.
	 */
	static void Knob1_Scan_Vcan(int Knob1_data1, int Knob1_data2) {
		if (Knob1_data1 != knob_right || Knob1_data2 != knob_steer_right) {
			if (Knob1_data1 != knob_right) {
				if (knob_right >= 0x80 && knob_right <= 0xFF && Knob1_data1 >= 0x0 && Knob1_data1 < 0x80) {
					knob_right = Knob1_data1;
					HandlerMain.mcuKeyVolUp();
					return;
				} else if (Knob1_data1 >= 0x80 && Knob1_data1 <= 0xFF && knob_right >= 0 && knob_right < 0x80) {
					knob_right = Knob1_data1;
					HandlerMain.mcuKeyVolDown();
					return;
				}
			} else if (Knob1_data2 != knob_steer_right) {
				if (knob_steer_right >= 0x80 && knob_steer_right <= 0xFF && Knob1_data2 >= 0x0 && Knob1_data2 < 0x80) {
					knob_steer_right = Knob1_data2;
					if (DataMain.sAppId == 1) {
						HandlerMain.mcuKeyUp();
					} else {
						HandlerMain.mcuKeyRight();
					}
					return;
				} else if (Knob1_data2 >= 0x80 && Knob1_data2 <= 0xFF && knob_steer_right >= 0 && knob_steer_right < 0x80) {
					knob_steer_right = Knob1_data2;
					if (DataMain.sAppId == 1) {
						HandlerMain.mcuKeyDown();
					} else {
						HandlerMain.mcuKeyLeft();
					}
					return;
				}
			}
			// If neither boundary check returned, both readings are compared here, so one call can
			// send a volume step and a navigation step together.
			if (Knob1_data1 > knob_right) {
				knob_right = Knob1_data1;
				HandlerMain.mcuKeyVolUp();
			}
			if (Knob1_data1 < knob_right) {
				knob_right = Knob1_data1;
				HandlerMain.mcuKeyVolDown();
			}
			if (Knob1_data2 > knob_steer_right) {
				knob_steer_right = Knob1_data2;
				if (DataMain.sAppId == 1) {
					HandlerMain.mcuKeyUp();
				} else {
					HandlerMain.mcuKeyRight();
				}
			}
			if (Knob1_data2 < knob_steer_right) {
				knob_steer_right = Knob1_data2;
				if (DataMain.sAppId == 1) {
					HandlerMain.mcuKeyDown();
				} else {
					HandlerMain.mcuKeyLeft();
				}
			}
		}
	}

	/**
	 * Same stepping rules for the middle knob, but it always sends right or left, whatever the app
	 * id.
	 */
	static void Knob2_Scan_Vcan(int Knob2_data) {
		int Knob2 = Knob2_data;
		if (Knob2 != knob_middle) {
			if (knob_middle >= 0x80 && knob_middle <= 0xFF && Knob2 >= 0x0 && Knob2 < 0x80) {
				knob_middle = Knob2;
				HandlerMain.mcuKeyRight();
			} else if (Knob2 >= 0x80 && Knob2 <= 0xFF && knob_middle >= 0 && knob_middle < 0x80) {
				knob_middle = Knob2;
				HandlerMain.mcuKeyLeft();
			} else {
				if (Knob2 > knob_middle) {
					knob_middle = Knob2;
					HandlerMain.mcuKeyRight();
				}
				if (Knob2 < knob_middle) {
					knob_middle = Knob2;
					HandlerMain.mcuKeyLeft();
				}
			}

		}
	}

	/**
	 * Declares the features this protocol offers and subscribes its callbacks. The mRequestData
	 * tick is added only on a screen-port platform, and the TypeWC2_Data callbacks only under
	 * server analysis.
	 */
	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus", };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistAirControl = 0;
		CANBUS_INFO.mExistRotating = 1;

		// Lists the cmdAirToCanbus types offered by default; mCarSelectSetting later replaces this
		// list according to the vehicle variant.
		CANBUS_INFO.mAirControlSupport = new int[] { 0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x29, 0x2a };

		if (ToolkitPlatform.isScreenPort()) {
			HandlerCanbus.addSecondTick(mRequestData);
		}
		EventReceiver.NE_MCUAIR.addNotify(mShowAirKey, 1);
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);

		CANBUS_INFO.mNewExistAir_SP = 1;

		if (DataCanbus.isAnalysisByServer()) {
			HandlerCanbus.addSecondTick(TypeWC2_Data.mCarDisNormal);
			EventSound.NE_VOL_SRC.addNotify(TypeWC2_Data.mCarDisVolume, 0);
			EventSound.NE_MUTE_SRC.addNotify(TypeWC2_Data.mCarDisVolume, 0);
			EventRadio.NE_RADIO_FREQ.addNotify(TypeWC2_Data.mCarDisNormal, 1);
			EventRadio.NE_RADIO_BAND.addNotify(TypeWC2_Data.mCarDisNormal, 1);

		}
	}

	/**
	 * Removes the callbacks that in() may have added, whether or not in() actually added them, and
	 * also stops the ACC resend tick.
	 */
	@Override
	public void out() {
		HandlerCanbus.removeSecondTick(mRequestData);
		EventReceiver.NE_MCUAIR.removeNotify(mShowAirKey);

		HandlerCanbus.removeSecondTick(TypeWC2_Data.mCarDisNormal);
		EventSound.NE_VOL_SRC.removeNotify(TypeWC2_Data.mCarDisVolume);
		EventSound.NE_MUTE_SRC.removeNotify(TypeWC2_Data.mCarDisVolume);
		EventRadio.NE_RADIO_FREQ.removeNotify(TypeWC2_Data.mCarDisNormal);
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);

	}

	// 安吉星=== onstar====================================================
	private boolean unneedOstar() {
		// Customer id 3 causes onHandle to drop frames 0xb1, 0xb2, 0xb3, 0xb4, 0xc2 and 0xc3.
		if (DataCustomer.sCustomerId == 3)
			return true;
		return false;
	}
	// 安吉星=== onstar====================================================

	int Recvflag = 0;
	/**
	 * Runs on each ACC-on notification. It sets Recvflag to 5 and starts the one-second
	 * CONTROL_CAR_ACCON tick.
	 */
	Runnable mAccOnOff = new Runnable() {

		@Override
		public void run() {
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 5;
			turnvalue = 0;
			turnvalue2 = 0;
			turnvalue3 = 0;
		}

	};

	// ACC 上电后每秒重发车型设置，共重发若干次
	Runnable CONTROL_CAR_ACCON = new Runnable() {

		@Override
		public void run() {
			// From 5, the counter reaches 4, 3, 2 and 1 on the first four ticks, and each of those
			// ticks calls mCarSelectSetting while DataMain.sAccOn is 1. On the fifth tick it
			// reaches 0, so the tick removes itself and resets the counter to 5.
			Recvflag = Recvflag - 1;
			if (Recvflag > 0) {
				if (DataMain.sAccOn == 1) {
					mCarSelectSetting();
				}
			} else {
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;
			}
		}
	};

	/**
	 * The upper 16 bits of DataCanbus.sCanbusId choose the variant: 0x00030345, for example, gives
	 * 3. The variant decides the air-control list, a direct CAN frame carrying the variant byte,
	 * and the MCU car type.
	 */
	private void mCarSelectSetting() {
		switch (DataCanbus.sCanbusId >> 16 & 0xFFFF) {
		case 0x01:
			CANBUS_INFO.mAirControlSupport = new int[] { 0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x29, 0x2a };
			writeObd(new byte[] { 0x5A, (byte) 0xA5, 0x02, 0x24, 0x01, 0x00, 0x00 });
			setCarType(0x20);
			break;
		case 0x02:
			CANBUS_INFO.mAirControlSupport = new int[] { 0x22, 0x24, 0x25, 0x26, 0x27, 0x29 };
			writeObd(new byte[] { 0x5A, (byte) 0xA5, 0x02, 0x24, 0x02, 0x00, 0x00 });
			setCarType(0x0E);
			break;
		case 0x03:
			CANBUS_INFO.mAirControlSupport = new int[] { 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x29, 0x2a };
			writeObd(new byte[] { 0x5A, (byte) 0xA5, 0x02, 0x24, 0x03, 0x00, 0x00 });
			setCarType(0x28);
			break;
		case 0x04:
			CANBUS_INFO.mAirControlSupport = new int[] { 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x29, 0x2a };
			writeObd(new byte[] { 0x5A, (byte) 0xA5, 0x02, 0x24, 0x04, 0x00, 0x00 });
			setCarType(0x29);
			break;
		case 0x05:
			CANBUS_INFO.mAirControlSupport = new int[] { 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x29 };
			writeObd(new byte[] { 0x5A, (byte) 0xA5, 0x02, 0x24, 0x05, 0x00, 0x00 });
			setCarType(0x2a);
			break;
		case 0x07:
			CANBUS_INFO.mAirControlSupport = new int[] { 0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x29, 0x2a };
			writeObd(new byte[] { 0x5A, (byte) 0xA5, 0x02, 0x24, 0x06, 0x00, 0x00 });
			setCarType(0x05);
			break;
		// Variant 9 sends no direct CAN frame; it sets only the list and the MCU car type.
		case 0x09:
			CANBUS_INFO.mAirControlSupport = new int[] { 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x29 };
			setCarType(0x2D);
			break;
		// Unknown variants fall back to the same settings as variant 1.
		default:
			CANBUS_INFO.mAirControlSupport = new int[] { 0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x29, 0x2a };
			writeObd(new byte[] { 0x5A, (byte) 0xA5, 0x02, 0x24, 0x01, 0x00, 0x00 });
			setCarType(0x20);
			break;

		}
	}

	/**
	 * Copies at most cmd bytes from value[size], stopping at the first zero byte, and casts each
	 * byte to a char. Unlike the two methods below, it also passes an empty result to
	 * HandlerCanbus.update.
	 */
	private void updateOnStarNumber(byte[] value, int size, int cmd) {
		StringBuffer buffer = new StringBuffer();
		int size_app = size;
		int cmd_app = cmd;

		for (int i = 0; i < cmd_app; i++) {
			if (value[size_app + i] != 0) {
				buffer.append((char) value[size_app + i]);
			} else {
				break;
			}
		}
		String temp = buffer.toString();
		if (HandlerCanbus.update(U_ANJIXING_NUMBER, temp, mNumber))
			mNumber = temp;
	}

	/**
	 * Builds the string the same way, but skips empty results, so a payload that starts with 0
	 * leaves mBtPassword as it was.
	 */
	private void updatePairingBtPassword(byte[] value, int size, int cmd) {
		StringBuffer buffer = new StringBuffer();
		int size_app = size;
		int cmd_app = cmd;

		for (int i = 0; i < cmd_app; i++) {
			if (value[size_app + i] != 0) {
				buffer.append((char) value[size_app + i]);
			} else {
				break;
			}
		}
		String temp = buffer.toString();
		if (!temp.equals(""))
			if (HandlerCanbus.update(U_ANJIXING_BT_PASSWORD, temp, mBtPassword))
				mBtPassword = temp;
	}

	/**
	 * Same as updatePairingBtPassword, but for key U_ANJIXING_BT_NUMBER and mBtNumber.
	 */
	private void updateBtPhoneName(byte[] value, int size, int cmd) {
		StringBuffer buffer = new StringBuffer();
		int size_app = size;
		int cmd_app = cmd;

		for (int i = 0; i < cmd_app; i++) {
			if (value[size_app + i] != 0) {
				buffer.append((char) value[size_app + i]);
			} else {
				break;
			}
		}
		String temp = buffer.toString();
		if (!temp.equals(""))
			if (HandlerCanbus.update(U_ANJIXING_BT_NUMBER, temp, mBtNumber))
				mBtNumber = temp;
	}

	/**
	 * Formats a byte as two uppercase hex digits; the masks make negative bytes work too, so -1
	 * gives "FF" and 0x3C gives "3C".
	 */
	String byteToString(byte value) {
		String hexDigits[] = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };
		return hexDigits[(value >> 4) & 0x0F & 0xff] + hexDigits[value & 0x0F & 0xff];
	}

	/**
	 * States 1 to 4 start a session and state 0 ends it. Any other value only updates
	 * U_ANJIXING_STATE.
	 */
	private void updateOnStarState(int value) {
		HandlerCanbus.update(U_ANJIXING_STATE, new int[] { value });
		switch (value) {
		case 0x02:
		case 0x03:
		case 0x04:
		case 0x01:
			// A session starts only while the phone is idle and no session is active; repeated
			// states 1 to 4 during a session do nothing more.
			if (DataBt.sPhoneWork == 0 && isWork == 0) {
				isWork = 1;
				// The current app is saved before appId(12) runs below, because saving it
				// afterwards would always store 12.
				sChannelPre = DataMain.sAppId;
				if (DataMain.sBlackScreen != 0) {
					HandlerMain.blackScreen(0);
				}
				if (DataMain.sAppId == 12 && isWork != 0) {
					if (DataSound.sMuteSrc != 0)
						HandlerSound.volSrcCmd(-4);
				}
				if (DataMain.sAppId != 12) {
					DataMain.sCmd.appId(12);
				}
				String naviPackage = DataMain.sNaviPackage;
				// When the navigation package is in front, an ordered broadcast is sent that
				// requires the com.valdetra.canbus permission. Otherwise the activity is started
				// with extra "onstar" = "on".
				if (JumpPage.isAppTop(naviPackage)) {
					App.getInstance().sendOrderedBroadcast(new Intent(
							"com.valdetra.onstar.showpip"), "com.valdetra.canbus");
				} else {
					Intent intent = new Intent();
					ComponentName componentName = new ComponentName(
							"com.valdetra.canbus", "com.valdetra.carinfo.klc.KlcOnStarAct");
					intent.setComponent(componentName);
					intent.putExtra("onstar", "on");
					// Clears FLAG_ACTIVITY_RESET_TASK_IF_NEEDED and adds FLAG_ACTIVITY_NEW_TASK,
					// which is required because the application object, not an activity, starts
					// it.
					intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						App.getInstance().startActivity(intent);
					} catch (Exception e) {
						// 启动失败时忽略
					}
				}
			} else if (DataBt.sPhoneWork != 0 && isWork == 0) {
				// If the phone is busy when a start state arrives, no session begins and MCU
				// command 0xBA 0x03 is sent instead.
				ToolkitDev.writeMcu(0xE3, 0x02, 0xBA, 0x03, 0x00);
			}
			break;
		case 0x00:
			// Switches back to the saved app only if a session was active and that app was not 12,
			// then clears both session flags.
			if (isWork == 1 && sChannelPre != 12) {
				DataMain.sCmd.appId(sChannelPre);
			}
			isWork = 0;
			onStartState = 0;
			break;
		}
	}

	// 最后一个字节写入校验和
	public static void writeObd(byte data[]) {
		// Arrays of length 2 or less are ignored. The sum covers every byte, the last one
		// included, so callers pass 0 in the last position, as every call in this class does.
		if (data == null || data.length <= 2) {
			return;
		}
		int size = data.length;
		int last = size - 1;
		// Byte arithmetic wraps modulo 256. For {0x5A, 0xA5, 0x02, 0x24, 0x01, 0x00, 0x00}, the
		// sum is 294, which wraps to 0x26, so 0x26 becomes the last byte.
		byte sum = data[0];
		for (int i = 1; i <= last; i++) {
			sum += data[i];
		}
		sum &= 0xff;
		data[last] = sum;

		ToolkitDev.writeCanbusDirect(data);
	}

	/**
	 * value[0] is the control type and value[1] the requested state, so arrays shorter than 2 are
	 * ignored. Toggle types send a ControlAir pulse only when DataCanbus.DATA disagrees with the
	 * request: type 0x21 with value 1 while DATA[10] is 0 sends action 0x01, and sends nothing if
	 * DATA[10] is already 1.
	 */
	@Override
	public void cmdAirToCanbus(int[] value) {
		if (value == null || value.length < 2) {
			return;
		}
		int type = value[0];
		switch (type) {
		case 0x21:
			if (value[1] != 0) {
				if (DataCanbus.DATA[10] == 0) {
					ControlAir(0x01);
				}
			} else {
				if (DataCanbus.DATA[10] == 1) {
					ControlAir(0x01);
				}
			}
			break;
		case 0x22:
			if (value[1] != 0) {
				if (DataCanbus.DATA[11] == 0) {
					ControlAir(0x02);
				}
			} else {
				if (DataCanbus.DATA[11] == 1) {
					ControlAir(0x02);
				}
			}
			break;
		case 0x23:
			if (value[1] != 0) {
				if (DataCanbus.DATA[36] == 0) {
					ControlAir(0x04);
				}
			} else {
				if (DataCanbus.DATA[36] == 1) {
					ControlAir(0x04);
				}
			}
			break;
		case 0x24:
			if (value[1] != 0) {
				if (DataCanbus.DATA[65] == 0) {
					ControlAir(0x05);
				}
			} else {
				if (DataCanbus.DATA[65] == 1) {
					ControlAir(0x05);
				}
			}
			break;
		case 0x25:
			if (value[1] != 0) {
				if (DataCanbus.DATA[16] == 0) {
					ControlAir(0x06);
				}
			} else {
				if (DataCanbus.DATA[16] == 1) {
					ControlAir(0x06);
				}
			}
			break;
		// Type 0x26 acts only on exactly 1 or 0; any other value sends nothing, whereas the types
		// above treat every nonzero value as on.
		case 0x26:
			if (value[1] == 1) {
				if (DataCanbus.DATA[12] == 0) {
					ControlAir(0x07);
				}
			} else if (value[1] == 0) {
				if (DataCanbus.DATA[12] == 1) {
					ControlAir(0x07);
				}
			}
			break;

		// These step types send a pulse on every call with no state check: -1 picks action 0x0B
		// and anything else picks 0x0C. Types 0x29 and 0x2a pick their action by zero or nonzero.
		case 0x27:
			if (value[1] == -1) {
				ControlAir(0x0B);
			} else {
				ControlAir(0x0C);
			}
			break;
		case 0x29:
			if (value[1] != 0) {
				ControlAir(0x0D);
			} else {

				ControlAir(0x0E);
			}
			break;

		case 0x2a:

			if (value[1] != 0) {
				ControlAir(0X0F);
			} else {
				ControlAir(0x10);
			}
			break;
		}


	}

	// 先发送按下，再发送松开
	private void ControlAir(int action) {

		// The same action goes out twice, as a direct CAN frame whose checksum writeObd fills in,
		// and as an MCU command. Each path sends its press state 1 before its release state 0.
		writeObd(new byte[] { 90, (byte) 165, (byte) 0x02, 0x3d, (byte) action, 0x01, 0x00 });
		writeObd(new byte[] { 90, (byte) 165, (byte) 0x02, 0x3d, (byte) action, 0x00, 0x00 });
		ToolkitDev.writeMcu(0xe3, 0x02, 0x3d, action, 0x01);
		ToolkitDev.writeMcu(0xe3, 0x02, 0x3d, action, 0);

	}

	/**
	 * Most what codes forward ints[0] and ints[1] as the two data bytes of an MCU 0xE3 command,
	 * and each code picks its sub-command byte. Calls with null or short ints arrays are ignored.
	 */
	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
		switch (what) {
		case 0x00:
			if (ints != null && ints.length > 0) {
				ToolkitDev.writeMcu(0xE3, 0x02, 0x2A, ints[0], 0x00);
			}
			break;
		case 0x02:
			if (ints != null && ints.length > 1) {
				ToolkitDev.writeMcu(0xE3, 0x02, 0x3A, ints[0], ints[1]);
			}
			break;
		case 0x03:
			if (ints != null && ints.length > 1) {
				ToolkitDev.writeMcu(0xE3, 0x02, 0x4A, ints[0], ints[1]);
			}
			break;
		case 0x04:
			if (ints != null && ints.length > 1) {
				ToolkitDev.writeMcu(0xE3, 0x02, 0x5A, ints[0], ints[1]);
			}
			break;
		case 0x05:
			if (ints != null && ints.length > 1) {
				ToolkitDev.writeMcu(0xE3, 0x02, 0x6A, ints[0], ints[1]);
			}
			break;
		case 0x06:
			if (ints != null && ints.length > 1) {
				ToolkitDev.writeMcu(0xE3, 0x02, 0x6B, ints[0], ints[1]);
			}
			break;
		case 0x07:
			if (ints != null && ints.length > 1) {
				ToolkitDev.writeMcu(0xE3, 0x02, 0x6C, ints[0], ints[1]);
			}
			break;
		case 0x08:
			if (ints != null && ints.length > 1) {
				ToolkitDev.writeMcu(0xE3, 0x02, 0x7A, ints[0], ints[1]);
			}
			break;
		case 0x09:
			if (ints != null && ints.length > 1) {
				ToolkitDev.writeMcu(0xE3, 0x02, 0x8A, ints[0], ints[1]);
			}
			break;
		case 0x0b:
			if (ints != null && ints.length > 1) {
				ToolkitDev.writeMcu(0xE3, 0x02, 0xBA, ints[0], ints[1]);
			}
			break;
		// Forwards every int through writeCarCmd with length 0x20, so more than 32 ints causes an
		// IllegalArgumentException to be thrown out of cmd.
		case 0x0c:
			if (ints != null && ints.length > 0) {
				writeCarCmd(0xbb, (byte) 0x20, ints);
			}
			break;
		case 0x0d:
			if (ints != null && ints.length > 0) {
				ToolkitDev.writeMcu(0xe3, 0x01, 0xca, ints[0]);
			}
			break;

		// Sends a single press (ints[0] == 1) or release (ints[0] == 0) of air action ints[1] on
		// both paths; other ints[0] values send nothing.
		case 0x0e:
			if (ints != null && ints.length > 1) {
				if (ints[0] == 1) {
					writeObd(new byte[] { 90, (byte) 0xa5, 0x02, 0x3d, (byte) ints[1], 0x01, 0x00 });
				} else if (ints[0] == 0) {
					writeObd(new byte[] { 90, (byte) 0xa5, 0x02, 0x3d, (byte) ints[1], 0x00, 0x00 });
				}
				if (ints[0] == 1) {
					ToolkitDev.writeMcu(0xe3, 0x02, 0x3d, ints[1], 0x01);
				} else if (ints[0] == 0) {
					ToolkitDev.writeMcu(0xe3, 0x02, 0x3d, ints[1], 0x00);
				}

			}
			break;
		case 0x60:
			if (ints != null && ints.length > 0) {
				ToolkitDev.writeMcu(0xe3, 0x02, 0x9a, 0x01, ints[0]);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Sends the variant's car-type byte to the MCU as sub-command 0x24, followed by a fixed 0x07.
	 */
	private void setCarType(int type) {
		ToolkitDev.writeMcu(0xe3, 0x02, 0x24, (byte) type, 0x07);
	}

	/**
	 * Builds a command of len + 3 ints, made of the 0xE3 header, len and action, then the data
	 * bytes masked to 8 bits and zero-padded to len. With len 0x20 and ints {1, 2}, that is 35
	 * entries ending in 30 zeros.
	 */
	private void writeCarCmd(int action, byte len, int... data) {
		if ((len & 0xFF) < data.length) {
			throw new IllegalArgumentException("params data length > size!");
		}
		int temp[] = new int[(len & 0xFF) + 3];
		temp[0] = (byte) 0xE3;
		temp[1] = len;
		temp[2] = (byte) (action);

		int start = 3;
		int dataLen = data.length;
		for (int i = 0; i < dataLen; i++) {
			temp[start + i] = (byte) (data[i] & 0xFF);
		}
		for (int i = start + dataLen; i < temp.length; i++) {
			temp[i] = 0;
		}
		ToolkitDev.writeMcu(temp);
	}

	/**
	 * Returns null for every request; this protocol answers no get queries.
	 */
	@Override
	public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
		return null;
	}

	/**
	 * Pushes the current DATA value of the key at once, so a new listener does not have to wait
	 * for the next frame. The update argument is not used.
	 */
	@Override
	public void register(IModuleCallback obj, int key, int update) throws RemoteException {

		if (key >= 0 && key < U_CNT_MAX) {
			ModuleCallbackList.update(obj, key, new int[] { DataCanbus.DATA[key] });
		}

	}

	/**
	 * Runs on each NE_MCUAIR notification and turns DataMain.sMcuAirKeyfunction 0 to 3 into one
	 * air-action pulse; other values do nothing.
	 */
	private Runnable mShowAirKey = new Runnable() {

		@Override
		public void run() {
			switch (DataMain.sMcuAirKeyfunction) {
			case 0:
				ControlAir(0x0c);
				break;
			case 1:
				ControlAir(0x0b);
				break;
			case 2:
				ControlAir(0x0E);
				break;
			case 3:
				ControlAir(0x0d);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Runs once per second tick and sends two MCU commands that differ only in their last byte,
	 * 0x32 and 0x34, which are also frame ids onHandle decodes.
	 */
	private Runnable mRequestData = new Runnable() {

		@Override
		public void run() {
			ToolkitDev.writeMcu(0xe3, 0x03, 0x60, 0x05, 0x01, 0x32);
			ToolkitDev.writeMcu(0xe3, 0x03, 0x60, 0x05, 0x01, 0x34);
		}
	};

	/**
	 * mAccOnOff sets all three of these to 0 on each ACC-on notification.
	 */
	int turnvalue = 0;
	int turnvalue2 = 0;
	int turnvalue3 = 0;

}
