/*
 * Turns incoming canbus frames into updates of shared DataCanbus slots, key, knob and radar
 * events, and turns client setting commands into MCU writes. onHandle switches on the frame type
 * at bytes[offset + 1] and reads its payload from offset + 2 onward. Key, knob, radar,
 * outside-temperature and back-car handling run only while DataCanbus.isAnalysisByServer() is
 * true. cmd sends requests through ToolkitDev.writeMcu, either directly or through carSet, carSet2
 * and two packers that resend every stored speed or cruise value whenever one changes. in() starts
 * the once-per-second clock frame and the notifications, and out() stops them.
 */
package module.canbus;

import android.os.RemoteException;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.TypeWC2_Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

/**
 * Each ToolkitDev.writeMcu call here passes, as its second argument, the count of bytes that
 * follow its third argument: 0x02 before two bytes, 0x04 before four, and 0x0A before ten.
 */
public class CAR_0056_WC2_XueTieLong2008 extends CanbusBase {

	/**
	 * Slot indices into DataCanbus.DATA for this car, above the slots 1 to 5 that the 0x12 frame
	 * fills. Several onHandle branches write these slots by raw number rather than by name, so
	 * renumbering a constant also means changing those literals.
	 */
	public static final int	U_MUTIL_AVERAGE_SPEED = 98;
	public static final int U_AVERAGE_SPEED = 99;
	public static final int	U_DRIVING_TIME = 100;
	public static final int	U_CUR_TRIP_OIL_EXPEND = 101;
	public static final int	U_CUR_OIL_EXPEND = 102;
	public static final int	U_DRIVING_MILEAGE = 103;
	public static final int U_OPTIMAL_OIL_EXPEND = 104;
	public static final int U_SYSTEM_KEY_WITH_EKEY_ENABLED = 105;
	public static final int U_FEEDBACK_LAMP_ENABLED = 106;
	public static final int U_MIRROR_WIPERS_REAR_WIN_WIPING_IN_RESERVE = 107; // 后雨刮转速
	public static final int U_VALID_VENTILATION_ENABLED = 108;
	public static final int U_AUTO_AC_ENABLED = 109;
	public static final int U_AUTOLOCK_BY_SPEED = 110;
	public static final int U_UNLOCK_BY_SMART_DOOR = 111; // 智能开锁后自动显示车门状态
	public static final int U_DAYTIME_RUNING_LIGHTS_ON = 112;
	public static final int U_REMOTE_2PRESS_UNLOCK = 113; // 遥控锁门或开门按键被按多少次
	
	public static final int U_TPMS_STATE = 114;
	public static final int U_JUMP_CARINFO = 115;
	public static final int U_JUMP_ALAMINFO = 116;
	public static final int U_RADAR_MUTE = 117; // 侧边雷达关闭
	public static final int U_AUTOLOCK_BY_SHIFT_FROM_P = 118;
	public static final int U_AUTOLOCK_BY_SHIFT_TO_P = 119;

	public static final int U_MUTIL_CURRENT_CONSUMPTION = 120;
	public static final int U_MUTIL_AVERAGE_CONSUMPTION = 121;
	public static final int U_MUTIL_CONVENIENCE_CONSUMER = 122;
	public static final int U_MUTIL_ECO_TIPS = 123;
	public static final int U_MUTIL_TRAVELLING_TIME = 124;
	public static final int U_MUTIL_DISTANCE_TRAVELLED = 125; // 总里程
	public static final int U_SMARTLOCK_AND_ONE_KEY_BOOT = 126;
	public static final int U_CLOSE_INSIDELAMP_TIME = 127; // 车内灯延时关闭
	public static final int U_SENSITIVITY_OPEN_BIGLAMP = 128; // 远灯辅助灵敏度
	public static final int U_CLOSE_BIGLAMP_TIME = 129;
	public static final int U_UNIT_TEMPERATURE = 130;
	public static final int U_UNIT_CONSUMPTION = 131;
	public static final int U_PRESSURE_FL = 132;
	public static final int U_PRESSURE_FR = 133;
	public static final int U_PRESSURE_RL = 134;
	public static final int U_PRESSURE_RR = 135;
	public static final int U_PRESSURE_BACKUP = 136; // 备胎胎压
	public static final int U_EXIST_TPMS = 137;
	public static final int U_SHOW_TIRE_BACKUP = 138; // 显示备胎胎压
	/**
	 * Exclusive upper bound on slot numbers; register ignores any cmd_update outside 0 to 138.
	 */
	public static final int U_CNT_MAX = 139;

	/**
	 * Raw key byte from the last 0x11 frame; CanKey2 holds the byte from the last 0x21 frame with
	 * bit 7 forced on.
	 */
	int CanKey;
	int CanKey2;
	/**
	 * Row index in KeyCanKeyTable of the key last pressed through a 0x11 frame, or 0xFF when no
	 * release is pending. The table has 45 rows, so 0xFF never collides with a real index.
	 * TemCanKey2 does the same for 0x21 frames, so releases from the two frame types are tracked
	 * independently.
	 */
	int TemCanKey = 0xFF;
	int Vol_dis_cnt = 0;
	int TemCanKey2 = 0xFF;
	/**
	 * Rows of raw key code and the code passed to HandlerAnalysis.keyEvent. Lookup is a linear
	 * scan that stops at the first match. Several raw codes share one target, for example 0x05,
	 * 0x13, 0x40 and 0x93 all give 18. Rows from 0x81 up are reached only by 0x21 frames, whose
	 * raw byte is ORed with 0x80.
	 */
	int[][] KeyCanKeyTable = new int[][] {
			{0x01, 7},
			{0x02, 8},
			{0x03, 12},
			{0x04, -1},
			{0x05, 18},
			{0x06, 26},
			{0x08, 4},
			{0x09, 3},
			{0x0A, 55},
			{0x0B, 2},
			{0x0C, 9},
			{0x0D, 34},
			{0x0E, 35},
			{0x0F, 29},
			{0x10, -1},
			{0x11, 3},
			{0x12, 4},
			{0x13, 18},
			{0x14, -1},
			{0x15, -1},
			{0x16, 25},
			{0x40, 18},
			{0x81, 40},
			{0x82, 41},
			{0x83, 42},
			{0x84, 43},
			{0x85, 44},
			{0x86, 45},
			{0x87, -1},
			{0x88, 12},
			{0x89, 2},
			{0x8a, -1},
			{0x8b, -1},
			{0x8c, 3},
			{0x8d, 4},
			{0x8e, 27},
			{0x8f, 28},
			{0x90, 6},
			{0x91, 21},
			{0x92, 58},
			{0x93, 18},
			{0x94, 29},
			{0x95, 11},
			{0x96, -1},
			{0x97, 0},
	};
	/**
	 * Scales a raw reading of 0 to 7 onto 0 to 10 with integer division, and maps anything above 7
	 * to 0x0F. For example 7 gives 70 / 7 = 10, 3 gives 30 / 7 = 4, and 9 gives 15.
	 */
	static int CarGetRadarDistance(int distance) {
		int temp;
		int max = 0x07; //车上实际最大值
		if (distance > max)
			temp = 0x0f;
		else
			temp = distance * 10 / max;

		return temp;
	}

	/**
	 * Sends the back-car state as a carSet-style frame, with the byte -128 (0x80) when
	 * DataMain.sHostBackcar is 1 and 0x00 for 2 or any other value.
	 */
	private Runnable mBackCar = new Runnable() {
		@Override
		public void run() {
			switch (DataMain.sHostBackcar) {
				case 1:
					ToolkitDev.writeMcu(227, 0x02, 0x7B, 0x0B, -128);
					break;
				case 2:
				default:
					ToolkitDev.writeMcu(227, 0x02, 0x7B, 0x0B, 0x00);
					break;
			}
		}
	};

	/**
	 * Sends the current local date and time once per second through the second tick that in()
	 * registers.
	 */
	private Runnable mSendTime = new Runnable() {
		@Override
		public void run() {
			Time t = new Time(Time.getCurrentTimezone());
			t.setToNow();
			int tFormat = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
			// The year is sent as an offset from 2000 and the month is raised by one because
			// Time.month counts from 0. For example, 5 March 2024 at 14:07 gives 24, 3, 5, 14, 7,
			// followed by 1 when the system uses 24-hour format.
			ToolkitDev.writeMcu(227, 0x0A, -53, (byte) (t.year - 2000),
					(byte) (t.month + 1), (byte) (t.monthDay),
					(byte) (t.hour), (byte) (t.minute), tFormat, 0x0, 0x0, 0x0, 0x0);
		}
	};

	/**
	 * Runs on each language-change notification and forwards the current DataMain.sLanguage to the
	 * MCU.
	 */
	private Runnable mLanguage = new Runnable() {

		@Override
		public void run() {
			Language_cmd(DataMain.sLanguage);
		}
	};

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 0;
		// The clock frame and language notification are registered on every in() call. The
		// back-car notification is added only when frames are analysed by the server, while out()
		// removes all three.
		HandlerCanbus.addSecondTick(mSendTime);
		EventMain.NE_LANGUAGE.addNotify(mLanguage, 1);
		if(DataCanbus.isAnalysisByServer()) {
			EventMain.NE_BACKCAR.addNotify(mBackCar, 1);
		}
	}

	@Override
	public void out() {
		HandlerCanbus.removeSecondTick(mSendTime);
		EventMain.NE_LANGUAGE.removeNotify(mLanguage);
		EventMain.NE_BACKCAR.removeNotify(mBackCar);
	}

	@Override
	public void register(IModuleCallback callback, int cmd_update, int what) throws RemoteException {
		// Replays the current value of a slot to one callback. Requests outside the slot range are
		// dropped silently.
		if (cmd_update >= 0 && cmd_update < U_CNT_MAX) {
			ModuleCallbackList.update(callback, cmd_update, new int[]{DataCanbus.DATA[cmd_update]});
		}
	}

	@Override
	public void onHandle(byte[] bytes, int offset, int Length) {
		// bytes[offset + 1] is the frame type, and each case reads its payload from offset + 2.
		// Types 0x81, 0xC1 and 0xF0 need the (byte) casts because Java bytes are signed.
		switch (bytes[offset + 1]) {
			case (byte) 0xF0: {
				// Builds the version text from every byte after the type byte, using the platform
				// default charset.
				HandlerCanbus.canbusVer(new String(bytes, offset + 2, Length - 2)); // info ver
				break;
			}
			case 0x12: {
				byte B0 = bytes[offset + 4];

				// Bits 7 and 6 of the byte at offset + 4 swap between slots 1 and 2 with the
				// driver side. For B0 = 0x80, a left-hand drive car gets slot 1 = 1 and slot 2 =
				// 0, and a right-hand drive car gets the reverse.
				if (DataCanbus.sDriverOnRight == 0) {
					HandlerCanbus.update(1, new int[] { (B0 >> 7) & 0x01 });
					HandlerCanbus.update(2, new int[] { (B0 >> 6) & 0x01 });
				} else {
					HandlerCanbus.update(1, new int[] { (B0 >> 6) & 0x01 });
					HandlerCanbus.update(2, new int[] { (B0 >> 7) & 0x01 });
				}

				HandlerCanbus.update(3, new int[] { (B0 >> 5) & 0x01 });
				HandlerCanbus.update(4, new int[] { (B0 >> 4) & 0x01 });
				HandlerCanbus.update(5, new int[] { (B0 >> 3) & 0x01 });
				break;
			}
			case 0x11: {
				int value = bytes[offset + 4] & 0xFF;
				int action = bytes[offset + 5] & 0xFF;
				// This jump is raised for every 0x11 frame with these two bytes, even when server
				// analysis is off.
				if (value == 0x14 && action == 0x01){
					DataCanbus.MCLS[U_JUMP_CARINFO].update(U_JUMP_CARINFO, new int[] { 1 },
							null, null);
				}

				if (DataCanbus.isAnalysisByServer()) {
					int radarStatusRaw = bytes[offset + 2] & 0xFF;
					// Bit 0x20 of the byte at offset + 2 switches the radar display on or off on
					// every 0x11 frame.
					if ((radarStatusRaw & 0x20) == 0x20) {
						HandlerMain.radar(1); //车身侧面雷达显示
					} else {
						HandlerMain.radar(0);
					}

					// (byte 5 key down/up)
					byte B0 = bytes[offset + 4];
					byte B1 = bytes[offset + 5];

					CanKey = B0 & 0xff;
					// After the loop, j is the matching row or KeyCanKeyTable.length when the code
					// is absent. An absent code, including 0, neither sends a key-down nor
					// replaces the pending index.
					int j = 0;
					for (; j < KeyCanKeyTable.length; j++) {
						if (CanKey == KeyCanKeyTable[j][0]) {
							if (CanKey != 0) {
								TemCanKey = j;
							}
							break;
						}
					}
					// A nonzero byte at offset + 5 is a press and zero is a release. For example,
					// a press frame with 0x0B matches row 9 and sends key-down 2. The next release
					// frame sends key-up 2 from the remembered row, whatever key byte it carries.
					if ((B1 & 0xFF) != 0) {
						if(j<KeyCanKeyTable.length)
						HandlerAnalysis.keyEvent(KeyCanKeyTable[j][1], 0); // key down
					} else {
						// The release is reported only once, because the index is reset to 0xFF
						// afterwards. A second release frame in a row therefore sends nothing.
						if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF)
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1); // key up
						TemCanKey = 0xFF;
					}

					HandlerCanbus.HandguijNew(bytes[offset + 9] & 0xff, bytes[offset + 8] & 0xff, true, 540);
				}
				break;
			}
			case 0x21:
				if (DataCanbus.isAnalysisByServer()) {
					// ORing with 0x80 moves these keys into the upper half of the table. For
					// example, raw 0x05 becomes 0x85, row 26, key code 44, and raw 0x00 becomes
					// 0x80, which has no row.
					CanKey2 = (bytes[offset+2] & 0xFF) | 0x80;
					byte B1 = bytes[offset + 3];
					int j = 0;
					for (; j < KeyCanKeyTable.length; j++) {
						if (CanKey2 == KeyCanKeyTable[j][0]) {
							if (CanKey2 != 0) {
								TemCanKey2 = j;
							}
							break;
						}
					}
					if((B1&0xFF) != 0){
						if(j < KeyCanKeyTable.length)
						HandlerAnalysis.keyEvent(KeyCanKeyTable[j][1], 0); // key down
					} else {
						if (TemCanKey2 < KeyCanKeyTable.length && TemCanKey2 != 0xFF)
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey2][1], 1); // key up
						TemCanKey2 = 0xFF;
					}
				}
				break;
			case 0x22:
				if (DataCanbus.isAnalysisByServer()) {
					// The byte at offset + 3 is read as a signed step, where 0x01 to 0x7F turn one
					// way and 0x80 to 0xFF the other. Each frame produces one step whatever its
					// size, so 0x03 gives a single volume up and 0xFE a single volume down.
					// Selector 1 drives volume, while 2 and 3 both drive left and right.
					if (bytes[offset + 2] == 0x01 && bytes[offset + 3] != 0x00) {
						if ( (bytes[offset + 3] & 0xFF) < 0x80) {
							HandlerMain.mcuKeyVolUp();
						} else {
							HandlerMain.mcuKeyVolDown();
						}
					} else if ((bytes[offset + 2] == 0x02 || bytes[offset + 2] == 0x03) && bytes[offset + 3] != 0x00) {
						if ( (bytes[offset + 3] & 0xFF) < 0x80) {
							HandlerMain.mcuKeyRight();
						} else {
							HandlerMain.mcuKeyLeft();
						}
					}
				}
				break;
			case 0x13: {
				// Each value is a big-endian 16-bit pair, so bytes 0x01 and 0x2C give 300.
				HandlerCanbus.update(U_CUR_OIL_EXPEND, new int[] { (bytes[offset + 2] & 0xFF) << 8 | (bytes[offset+3] & 0xFF)});
				HandlerCanbus.update(U_DRIVING_MILEAGE, new int[] { (bytes[offset + 4] & 0xFF) << 8 | (bytes[offset+5] & 0xFF)});
				HandlerCanbus.update(U_MUTIL_AVERAGE_SPEED, new int[] { (bytes[offset + 6] & 0xFF) << 8 | (bytes[offset+7] & 0xFF)});
				break;
			}
			case 0x14: {
				HandlerCanbus.update(U_OPTIMAL_OIL_EXPEND, new int[] { (bytes[offset + 2] & 0xFF) << 8 | (bytes[offset+3] & 0xFF)});
				HandlerCanbus.update(U_AVERAGE_SPEED, new int[] { (bytes[offset + 4] & 0xFF) << 8 | (bytes[offset+5] & 0xFF)});
				HandlerCanbus.update(U_DRIVING_TIME, new int[] { (bytes[offset + 6] & 0xFF) << 8 | (bytes[offset+7] & 0xFF)});
				break;
			}
			case 0x15: {
				HandlerCanbus.update(U_CUR_TRIP_OIL_EXPEND, new int[] { (bytes[offset + 2] & 0xFF) << 8 | (bytes[offset+3] & 0xFF)});
				// Slots 105 and 106 are the indices named U_SYSTEM_KEY_WITH_EKEY_ENABLED and
				// U_FEEDBACK_LAMP_ENABLED, so those names receive these 16-bit values.
				HandlerCanbus.update(105, new int[] { (bytes[offset + 4] & 0xFF) << 8 | (bytes[offset+5] & 0xFF)});
				HandlerCanbus.update(106, new int[] { (bytes[offset + 6] & 0xFF) << 8 | (bytes[offset+7] & 0xFF)});
				break;
			}

			case 0x31: {
				if (DataCanbus.isAnalysisByServer()) {
					int B11 = bytes[offset + 13] & 0xFF;
					TypeWC2_Data.CarTemperature(B11);
				}
				break;
			}

			case 0x41: {
				if (DataCanbus.isAnalysisByServer()) {
					// Bytes offset + 2 to + 5 feed the radarR* calls and bytes + 6 to + 9 feed the
					// radarF* calls. Each is rescaled by CarGetRadarDistance, so any reading above
					// 7 is shown as 15.
					HandlerMain.radarRl(CarGetRadarDistance(bytes[offset + 2] & 0xFF));
					HandlerMain.radarRml(CarGetRadarDistance(bytes[offset + 3] & 0xFF));
					HandlerMain.radarRmr(CarGetRadarDistance(bytes[offset + 4] & 0xFF));
					HandlerMain.radarRr(CarGetRadarDistance(bytes[offset + 5]&0xFF));
					HandlerMain.radarFl(CarGetRadarDistance(bytes[offset+6]&0xFF));
					HandlerMain.radarFml(CarGetRadarDistance(bytes[offset+7]&0xFF));
					HandlerMain.radarFmr(CarGetRadarDistance(bytes[offset+8]&0xFF));
					HandlerMain.radarFr(CarGetRadarDistance(bytes[offset+9]&0xFF));
				}
				break;
			}

			case 0x42: {
				// Masking the shifted high byte with 0xFF00 removes sign extension. Bytes 0xFF and
				// 0x01 give 0xFF01 = 65281 rather than a negative number.
				int temp = ((bytes[offset + 2] << 8 ) & 0xFF00) | ((bytes[offset + 3]) & 0xFF);
				HandlerCanbus.update(U_TPMS_STATE, new int[] { temp});
				break;
			}

			case 0x76: {
				// B0 keeps the sign of the byte, but each field is masked after shifting, so the
				// results stay in range. For B0 = 0xB5, slot 109 = 1, 117 = 0, 110 = 3 (bits 5–4),
				// 118 = 0 and 119 = 5 (bits 2–0). In the second byte, bits 5 and 4 are not read.
				int B0 = bytes[offset + 2];
				HandlerCanbus.update (109,  new int[] { (B0 >> 7) & 0x01 }); // 自动空调开关
				HandlerCanbus.update (117,  new int[] { (B0 >> 6) & 0x01 }); // 侧边雷达关闭 ;0:开启，1:关闭
				HandlerCanbus.update (110,  new int[] { ( (B0 & 0x30) >> 4) & 0xFF }); // speed lock
				HandlerCanbus.update (118,  new int[] { (B0 >> 3) & 0x01 });
				HandlerCanbus.update (119,  new int[] { ( (B0 & 0x07) >> 0) & 0xFF });

				int B2 = bytes[offset + 3];
				HandlerCanbus.update (107,  new int[] { (B2 >> 7) & 0x01 }); // 后雨刮转速
				HandlerCanbus.update (108,  new int[] { (B2 >> 6) & 0x01 }); // 通风阀有效 ;0:关闭，1:开启
				HandlerCanbus.update (111,  new int[] { (B2 >> 3) & 0x01 }); // 智能开锁后自动显示车门状态 ;0:关闭，1:开启
				HandlerCanbus.update (112,  new int[] { (B2 >> 2) & 0x01 }); // 自动日间行车灯 ;0:关闭，1:开启
				HandlerCanbus.update (113,  new int[] { (B2 >> 0) & 0x03 }); // 遥控锁门或开门按键被按多少次
				
				break;
			}

			case 0x79: {
				int B16 = bytes[offset + 2];
				// Only the top four bits of this byte are read, one flag per slot from 126 to 129.
				HandlerCanbus.update (126,  new int[] { (B16 >> 7) & 0x01 }); // 智能电门和一键启动 ;0:无，1:有
				HandlerCanbus.update (127,  new int[] { (B16 >> 6) & 0x01 }); // 车内灯延时关闭 ;0:关闭，1:开启
				HandlerCanbus.update (128,  new int[] { (B16 >> 5) & 0x01 });
				HandlerCanbus.update (129,  new int[] { (B16 >> 4) & 0x01 });

				break;
			}

			case (byte) 0x81: {
				int B0 = bytes[offset + 2];
				// Bits 7 down to 1 fill slots 132 to 138 in order, one bit each, and bit 0 is not
				// read.
				HandlerCanbus.update (132,  new int[] { (B0 >> 7) & 0x01 });
				HandlerCanbus.update (133,  new int[] { (B0 >> 6) & 0x01 });
				HandlerCanbus.update (134,  new int[] { (B0 >> 5) & 0x01 });
				HandlerCanbus.update (135,  new int[] { (B0 >> 4) & 0x01 });
				HandlerCanbus.update (136,  new int[] { (B0 >> 3) & 0x01 });
				HandlerCanbus.update (137,  new int[] { (B0 >> 2) & 0x01 });
				HandlerCanbus.update (138,  new int[] { (B0 >> 1) & 0x01 }); // 是否显示备胎

				// The next six bytes are stored unsigned, each from 0 to 255, without scaling.
				HandlerCanbus.update (120,  new int[] { (bytes[offset + 3] &0xFF) });
				HandlerCanbus.update (121,  new int[] { (bytes[offset + 4] &0xFF) });
				HandlerCanbus.update (122,  new int[] { (bytes[offset + 5] &0xFF) });
				HandlerCanbus.update (123,  new int[] { (bytes[offset + 6] &0xFF) });
				HandlerCanbus.update (124,  new int[] { (bytes[offset + 7] &0xFF) });
				HandlerCanbus.update (125,  new int[] { (bytes[offset + 8] &0xFF) });

				break;
			}

			case (byte) 0xC1: {
				// units: one bit from each of the two bytes
				HandlerCanbus.update (130,  new int[] { (bytes[offset + 2] & 0x20) << 2 | (bytes[offset + 3] & 0x20) >> 5 });
				// Slot 130 takes bit 5 of the first byte into bit 7 and bit 5 of the second into
				// bit 0, giving 0, 1, 128 or 129. Slot 131 places bit 3 of the first byte at bit 7
				// and bits 2–1 of the second at bits 1–0, giving 0 to 3 or 128 to 131. For
				// example, bytes 0x00 and 0x04 give 2.
				HandlerCanbus.update (131,  new int[] { (bytes[offset + 2] & 0x08) << 4 | (bytes[offset + 3] & 0x06) >> 1 });
				break;
			}

			default:
				break;
		}
	}

	@Override
	public void cmd(int cmd, int[] ints, float[] floats, String[] strs) throws RemoteException {
		// Command numbers with no case, such as 21 to 23, 47 to 50 and 52, are ignored. Every case
		// that reads ints[0] first checks for a null or empty array.
		switch (cmd) {
			case 0: {
				if (ints != null && ints.length > 0) {
					// The flag is normalised in place, so any nonzero value becomes 1 and the
					// caller's array sees the change. For example, 5 is sent as 1.
					if (ints[0] != 0) ints[0] = 0x01;
					carSet(1, ints[0]);
				}
				break;
			}
			case 1: {
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) ints[0] = 0x01;
					carSet(2, ints[0]);
				}
				break;
			}
			case 2: {
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) ints[0] = 0x01;
					carSet(11, ints[0]);
				}
				break;
			}
			case 3: {
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) ints[0] = 0x01;
					carSet(4, ints[0]);
				}
				break;
			}
			case 4: {
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) ints[0] = 0x01;
					carSet(5, ints[0]);
				}
				break;
			}
			case 5: {
				if (ints != null && ints.length > 0) {
					// Clamped to 0..3, so -2 is sent as 0 and 7 as 3. Case 7 does the same.
					if (ints[0] < 0) ints[0] = 0x00;
					else if (ints[0] > 3) ints[0] = 0x03;
					carSet(6, ints[0]);
				}
				break;
			}
			case 6: {
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) ints[0] = 0x01;
					carSet(8, ints[0]);
				}
				break;
			}
			case 7: {
				if (ints != null && ints.length > 0) {
					if (ints[0] < 0) ints[0] = 0x00;
					else if (ints[0] > 3) ints[0] = 0x03;
					carSet(9, ints[0]);
				}
				break;
			}
			case 8: {
				if (ints != null && ints.length > 0) {
					// Sent without range checks, so carSet's byte cast keeps only the low 8 bits.
					// For example, 300 is sent as 44.
					carSet(10, ints[0]);
				}
				break;
			}
			case 9: {
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) ints[0] = 0x01;
					carSet(12, ints[0]);
				}
				break;
			}
			case 10: {
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) ints[0] = 0x01;
					carSet(13, ints[0]);
				}
				break;
			}

			case 11: {
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) ints[0] = 0x01;
					// Commands 11 to 15 go to the second settings frame as sub-commands 1 to 5.
					carSet2(1, ints[0]);
				}
				break;
			}
			case 12: {
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) ints[0] = 0x01;
					carSet2(2, ints[0]);
				}
				break;
			}
			case 13: {
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) ints[0] = 0x01;
					carSet2(3, ints[0]);
				}
				break;
			}
			case 14: {
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) ints[0] = 0x01;
					carSet2(4, ints[0]);
				}
				break;
			}
			case 15: {
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) ints[0] = 0x01;
					carSet2(5, ints[0]);
				}
				break;
			}

			case 16: { // 车速记忆模式
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) ints[0] = 0x01;
					// The enable flag and each stored speed are saved in static fields before the
					// full memory frame is resent. The order in which a client sets them therefore
					// does not matter, and earlier values survive out() and in().
					mSpeedValueEnable = ints[0];
					memSpeedSet();
				}
				break;
			}
			case 17: { // 车速记忆使能1
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) ints[0] = 0x01;
					mSpeedValue1Enable = ints[0];
					memSpeedSet();
				}
				break;
			}
			case 18: { // 巡航记忆模式
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) ints[0] = 0x01;
					mCruiseValueEnable = ints[0];
					CruiseSpeedSet();
				}
				break;
			}
			case 19: { // 巡航记忆使能1
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) ints[0] = 0x01;
					mCruiseValue1Enable = ints[0];
					CruiseSpeedSet();
				}
				break;
			}

			case 20: {
				// Fixed four-byte frame with no client input.
				ToolkitDev.writeMcu(227, 0x02, -116, 0x01, -1);
				break;
			}

			case 24: {
				if (ints != null && ints.length > 0) {
					// The raw value is passed through unchecked and truncated to a byte twice in
					// clearPage.
					clearPage(ints[0]);
				}
				break;
			}
			case 25: { // 车速记忆1
				if (ints != null && ints.length > 0) {
					mSpeedValue1 = ints[0];
					memSpeedSet();
				}
				break;
			}
			case 26: { // 车速记忆使能2
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) ints[0] = 0x01;
					mSpeedValue2Enable = ints[0];
					memSpeedSet();
				}
				break;
			}
			case 27: { // 车速记忆2
				if (ints != null && ints.length > 0) {
					mSpeedValue2 = ints[0];
					memSpeedSet();
				}
				break;
			}
			case 28: { // 车速记忆使能3
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) ints[0] = 0x01;
					mSpeedValue3Enable = ints[0];
					memSpeedSet();
				}
				break;
			}
			case 29: { // 车速记忆3
				if (ints != null && ints.length > 0) {
					mSpeedValue3 = ints[0];
					memSpeedSet();
				}
				break;
			}
			case 30: { // 车速记忆使能4
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) ints[0] = 0x01;
					mSpeedValue4Enable = ints[0];
					memSpeedSet();
				}
				break;
			}
			case 31: { // 车速记忆4
				if (ints != null && ints.length > 0) {
					mSpeedValue4 = ints[0];
					memSpeedSet();
				}
				break;
			}
			case 32: { // 车速记忆使能5
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) ints[0] = 0x01;
					mSpeedValue5Enable = ints[0];
					memSpeedSet();
				}
				break;
			}
			case 33: { // 车速记忆5
				if (ints != null && ints.length > 0) {
					mSpeedValue5 = ints[0];
					memSpeedSet();
				}
				break;
			}
			case 34: { // 车速记忆使能6
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) ints[0] = 0x01;
					mSpeedValue6Enable = ints[0];
					memSpeedSet();
				}
				break;
			}
			case 35: { // 车速记忆6
				if (ints != null && ints.length > 0) {
					mSpeedValue6 = ints[0];
					memSpeedSet();
				}
				break;
			}
			case 36: { // 巡航记忆1
				if (ints != null && ints.length > 0) {
					mCruiseValue1 = ints[0];
					CruiseSpeedSet();
				}
				break;
			}
			case 37: { // 巡航记忆使能2
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) ints[0] = 0x01;
					mCruiseValue2Enable = ints[0];
					CruiseSpeedSet();
				}
				break;
			}
			case 38: { // 巡航记忆2
				if (ints != null && ints.length > 0) {
					mCruiseValue2 = ints[0];
					CruiseSpeedSet();
				}
				break;
			}
			case 39: { // 巡航记忆使能3
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) ints[0] = 0x01;
					mCruiseValue3Enable = ints[0];
					CruiseSpeedSet();
				}
				break;
			}
			case 40: { // 巡航记忆3
				if (ints != null && ints.length > 0) {
					mCruiseValue3 = ints[0];
					CruiseSpeedSet();
				}
				break;
			}
			case 41: { // 巡航记忆使能4
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) ints[0] = 0x01;
					mCruiseValue4Enable = ints[0];
					CruiseSpeedSet();
				}
				break;
			}
			case 42: { // 巡航记忆4
				if (ints != null && ints.length > 0) {
					mCruiseValue4 = ints[0];
					CruiseSpeedSet();
				}
				break;
			}
			case 43: { // 巡航记忆使能5
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) ints[0] = 0x01;
					mCruiseValue5Enable = ints[0];
					CruiseSpeedSet();
				}
				break;
			}
			case 44: { // 巡航记忆5
				if (ints != null && ints.length > 0) {
					mCruiseValue5 = ints[0];
					CruiseSpeedSet();
				}
				break;
			}
			case 45: { // 巡航记忆使能6
				if (ints != null && ints.length > 0) {
					if (ints[0] != 0) ints[0] = 0x01;
					mCruiseValue6Enable = ints[0];
					CruiseSpeedSet();
				}
				break;
			}
			case 46: { // 巡航记忆6
				if (ints != null && ints.length > 0) {
					mCruiseValue6 = ints[0];
					CruiseSpeedSet();
				}
				break;
			}

			case 51: {
				if (ints != null && ints.length > 0) {
					// Commands 51 and 53 differ only in the sub-command byte, and the value is
					// truncated to its low 8 bits.
					ToolkitDev.writeMcu(227, 0x02, -54, 0x05, (byte) ints[0]);
				}
				break;
			}
			case 53: {
				if (ints != null && ints.length > 0) {
					ToolkitDev.writeMcu(227, 0x02, -54, 0x03, (byte) ints[0]);
				}
				break;
			}

			default: {
				break;
			}
		}
	}

	/**
	 * Every cmd flag goes through this frame shape: the sub-command and then the value, each cut
	 * to one byte.
	 */
	private void carSet(int cmd, int value) {
		ToolkitDev.writeMcu(227, 0x02, 0x7B, (byte) cmd, (byte) value);
	}

	private void carSet2(int cmd, int value) {
		ToolkitDev.writeMcu(227, 0x02, 0x7D, (byte) cmd, (byte) value);
	}

	/**
	 * Any nonzero language code is sent as 0x02, and only 0 is sent as 0x01.
	 */
	private void Language_cmd(int value) {
		byte cmdVal;
		if (value != 0) {
			cmdVal = 0x02;
		} else {
			cmdVal = 0x01;
		}

		ToolkitDev.writeMcu(227, 0x02, -102, 0x01, cmdVal);
	}

	private void clearPage(int value) {
		// The same value is sent twice, followed by two fixed bytes.
		ToolkitDev.writeMcu(227, 0x04, 0x1B, (byte) value, (byte) value, 0x01, -1);
	}

    /**
     * Speed-memory state, static so it is shared by every instance and kept across in() and out().
     * Enable fields hold only 0 or 1 because cmd normalises them first.
     */
    private static int mSpeedValueEnable = 0;
    private static int mSpeedValue1Enable = 0;
    private static int mSpeedValue1 = 0;
    private static int mSpeedValue2Enable = 0;
    private static int mSpeedValue2 = 0;
    private static int mSpeedValue3Enable = 0;
    private static int mSpeedValue3 = 0;
    private static int mSpeedValue4Enable = 0;
    private static int mSpeedValue4 = 0;
    private static int mSpeedValue5Enable = 0;
    private static int mSpeedValue5 = 0;
    private static int mSpeedValue6Enable = 0;
    private static int mSpeedValue6 = 0;

	/**
	 * The seven enable flags are packed into bits 7 to 1 of one byte, leaving bit 0 at zero.
	 * Enabling only the master flag and speed 1 gives 0x80 | 0x40 = 0xC0. Each speed is then cut
	 * to one byte, so 130 keeps its low bits 0x82 and 260 arrives as 4.
	 */
	private void memSpeedSet() {
		ToolkitDev.writeMcu(227, 0x0A, -118, (byte) (
				(mSpeedValueEnable << 7) |
				(mSpeedValue1Enable << 6) |
				(mSpeedValue2Enable << 5) |
				(mSpeedValue3Enable << 4) |
				(mSpeedValue4Enable << 3) |
				(mSpeedValue5Enable << 2) |
				(mSpeedValue6Enable << 1) ),
				(byte) mSpeedValue1, (byte) mSpeedValue2,
				(byte) mSpeedValue3, (byte) mSpeedValue4,
				(byte) mSpeedValue5, (byte) mSpeedValue6, 0x00,
				0x00, 0x00);
	}

	/**
	 * Cruise-memory state, kept like the speed-memory fields and resent as a whole by
	 * CruiseSpeedSet.
	 */
	private static int mCruiseValueEnable = 0;
	private static int mCruiseValue1Enable = 0;
	private static int mCruiseValue1 = 0;
	private static int mCruiseValue2Enable = 0;
    private static int mCruiseValue2 = 0;
	private static int mCruiseValue3Enable = 0;
	private static int mCruiseValue3 = 0;
	private static int mCruiseValue4Enable = 0;
    private static int mCruiseValue4 = 0;
	private static int mCruiseValue5Enable = 0;
	private static int mCruiseValue5 = 0;
	private static int mCruiseValue6Enable = 0;
    private static int mCruiseValue6 = 0;

	/**
	 * Uses the same packing as memSpeedSet: the flags go into bits 7 to 1, followed by six
	 * one-byte values and three zero bytes. Only the command byte differs.
	 */
	private void CruiseSpeedSet() {
		ToolkitDev.writeMcu(227, 0x0A, -117, (byte) (
				(mCruiseValueEnable << 7) |
				(mCruiseValue1Enable << 6) |
				(mCruiseValue2Enable << 5) |
				(mCruiseValue3Enable << 4) |
				(mCruiseValue4Enable << 3) |
				(mCruiseValue5Enable << 2) |
				(mCruiseValue6Enable << 1) ),
				(byte) mCruiseValue1, (byte) mCruiseValue2,
				(byte) mCruiseValue3, (byte) mCruiseValue4,
				(byte) mCruiseValue5, (byte) mCruiseValue6, 0x00,
				0x00, 0x00);
	}

	@Override
	public ModuleObject get(int cmd, int[] ret_ints, float[] ret_floats, String[] ret_strings) throws RemoteException {
		// No query is answered here, and every call returns null.
		return null;
	}
}
