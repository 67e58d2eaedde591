/*
 * Decodes vehicle frames from a CAN adapter into numbered data slots through HandlerCanbus.update,
 * and sends control frames back through ToolkitDev.writeMcu. onHandle switches on the frame type
 * byte and covers steering keys, climate, doors, radar, version text, engine and road speed, and
 * the right-side camera. in() sets capability flags and registers listeners according to
 * DataCanbus.sCanbusId_H, and out() removes those registrations. cmd and cmdAirToCanbus turn UI
 * requests into MCU writes. Variant 3 repeats each frame three times and alternates an id byte
 * between 0x22 and 0xcc through the shared cmdindex. register replays a slot's current value only
 * for codes below U_CNT_MAX.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.Time;

import app.DataApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.sound.DataSound;
import module.sound.EventSound;

import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

public class CAR_0131_XBS_XP1_HavalH6 extends CanbusBase {

	/**
	 * These update codes continue the numbered slots used by HandlerCanbus.update. U_CNT_MAX (107)
	 * is the exclusive upper bound that register accepts.
	 */
	public static final int U_CUR_SPEED = 101;
	public static final int U_ENGINE_SPEED = 102;
	public static final int U_INFO_END = 103;
	public static final int U_AIR_BELT = 104;
	public static final int U_AIR_SRS_WARN = 105;
	public static final int U_TURN_RIGHT_ENTER_CAMERA = 106;
	public static final int U_CNT_MAX = 107;
	/**
	 * Codes 98 to 100 are filled both by frame 0x04, which passes whole bytes, and by frame 0x26,
	 * which passes 2-bit fields.
	 */
	public static final int U_FEEDBACK_LAMP_ENABLED = 99;
	public static final int U_AUTO_AC_ENABLED = 100;
	public static final int U_SYSTEM_KEY_WITH_EKEY_ENABLED = 98;
	/**
	 * Holds 0 or 1, set only through setRightEnterCamera. Frames 0x03/0x24 act on the right-camera
	 * bit only while this is nonzero. It is static, so every instance shares it.
	 */
	private static int mRightEnterCamera = 0;
	/**
	 * Holds the table row of the last pressed key, or 0xff when none. A later release frame uses
	 * it to release that same key even when the release frame carries code 0.
	 */
	int TemCanKey = 0xff;
	/**
	 * Each row is {CAN key code, key event code}. The first column is matched against the frame's
	 * key byte, and the second is passed to HandlerAnalysis.keyEvent. This table is used for every
	 * variant except sCanbusId_H 5.
	 */
	int[][] KeyCanKeyTable = { { 1, 7 }, // 左
			{ 2, 8 }, // 右
			{ 3, 4 }, // 上
			{ 4, 3 }, // 下
			{ 7, 2 }, // 返回
			{ 9, 18 }, // MENU
			{ 0x0a, 0x1a }, // 电话
			{ 0x20, 0x19 }, // 1
			{ 0x21, 0x1b }, // 2
			{ 0x22, 0x1c }, // 3
			{ 0x23, 0x12 }, // 4
			{ 0x24, 0x1a }, // 5
			{ 0x25, 0x15 }, // 6
			{ 0x26, 0x37 }, // 7
			{ 0x27, 0x0c }, // 8
			{ 0x28, 0x02 }, // 9
			{ 0x29, 0x05 }, // 0
			{ 0x2a, 0x01 }, // star
			{ 0x2b, 0x26 }, // #
			{ 0x2c, 0x40 }, // 静音
			{ 0x2d, 0x35 }, // 弹出
			{ 0xf0, 0x07 }, // 音量+
			{ 0xf1, 0x08 }, // 音量-
	};
	int CanKey = 0;
	/**
	 * Variant 5 uses this table, which has the same 23-row layout as KeyCanKeyTable but different
	 * event codes in several rows.
	 */
	int[][] KeyCanKeyTable_lanbiao = { { 1, 7 }, // 左
			{ 2, 8 }, // 右
			{ 3, 4 }, // 上
			{ 4, 3 }, // 下
			{ 7, 2 }, // 返回
			{ 9, 18 }, // MENU
			{ 0x0a, 0x0d }, // 电话
			{ 0x20, 0x19 }, // 1
			{ 0x21, 0x1b }, // 2
			{ 0x22, 0x1c }, // 3
			{ 0x23, 0x12 }, // 4
			{ 0x24, 0x1a }, // 5
			{ 0x25, 0x15 }, // 6
			{ 0x26, 0x0c }, // 7
			{ 0x27, 0x0c }, // 8
			{ 0x28, 0x02 }, // 9
			{ 0x29, 0x05 }, // 0
			{ 0x2a, 0x01 }, // star
			{ 0x2b, 0x26 }, // #
			{ 0x2c, 0x05 }, // 静音
			{ 0x2d, 0x35 }, // 弹出
			{ 0xf0, 0x08 }, // 音量+
			{ 0xf1, 0x07 }, // 音量-
	};

	/**
	 * Preferences store named after this class. It persists the right-camera setting under key
	 * RIGHT_ENTER_CAMERA.
	 */
	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(CAR_0131_XBS_XP1_HavalH6.this.getClass().getSimpleName(), 32);
	private final int RIGHT_ENTER_CAMERA = 1;
	/**
	 * cmdid is indexed by cmdindex, which is reset to 0 or 1 after each variant-3 group.
	 * Successive groups therefore alternate 0x22 and 0xcc.
	 */
	int[] cmdid = new int[] { 0x22, 0xcc };
	int cmdindex = 0;
	/**
	 * Registered as a second tick in in() for every variant except 2 and 3. Each run sends the
	 * current local hour and minute as two bytes.
	 */
	private Runnable mSendTime = new Runnable() {
		@Override
		public void run() {
			Time t = new Time(Time.getCurrentTimezone());
			t.setToNow();
			byte hour = (byte) t.hour;
			byte minute = (byte) t.minute;
			ToolkitDev.writeMcu(0xe3, 0x8B, 2, hour, minute);
		}
	};
	private Runnable mVol = new Runnable() {
		@Override
		public void run() {
			// The volume is scaled by 39/36 before masking, because * and / bind tighter than &
			// and |. For example, 36 becomes 39 and 30 becomes 32 (1170/36, truncated). When the
			// volume is nonzero and not muted, only the low 7 bits are sent. Otherwise bit 7 is
			// set, so volume 0 sends 0x80.
			if (DataSound.sVolSrc != 0 && DataSound.sMuteSrc != 1)
				ToolkitDev.writeMcu(0xe3, (byte) 0x84, 1, DataSound.sVolSrc * 39 / 36 & 127);
			else
				ToolkitDev.writeMcu(0xe3, (byte) 0x84, 1, DataSound.sVolSrc * 39 / 36 | 0x80);
		}
	};

	/**
	 * Registered for the same variants as mSendTime, so that language changes are forwarded
	 * through Language_cmd.
	 */
	private Runnable mLanguage = new Runnable() {
		public void run() {
			Language_cmd(DataMain.sLanguage);
		}
	};

	@Override
	public void onHandle(byte[] data, int start, int length) {
		// data[start] selects the frame type. Payload fields are read from start+2 onward, and
		// start+1 is never read.
		switch (data[start]) {
		case 0x01: {
			// Key frames are decoded only when DataCanbus.isAnalysisByServer() is true.
			if (DataCanbus.isAnalysisByServer()) {
				byte B0 = data[start + 2];
				byte B1 = data[start + 3];
				int i;
				// Variant 5 uses the lanbiao table and swaps the volume directions: 0xf0 sends
				// event 8 here, while the other branch sends 7.
				if (DataCanbus.sCanbusId_H == 5) {
					CanKey = 0xff & B0;
					// When nothing matches, the loop leaves i equal to the table length. TemCanKey
					// changes only on a match with a nonzero code.
					for (i = 0; i < KeyCanKeyTable_lanbiao.length; i++) {
						if (CanKey == KeyCanKeyTable_lanbiao[i][0]) {
							if (CanKey != 0) {
								TemCanKey = i;
							}
							break;
						}
					}
					switch (CanKey) {
					case 0xf0:
						// B1 counts steps. For example, B1 = 3 sends three press events (0) and
						// then one release (1), while B1 = 0 sends only the release.
						for (int j = 0; j < (0xff & B1); j++) {
							HandlerAnalysis.keyEvent(8, 0);
						}
						HandlerAnalysis.keyEvent(8, 1);
						break;
					case 0xf1:
						for (int j = 0; j < (0xff & B1); j++) {
							HandlerAnalysis.keyEvent(7, 0);
						}
						HandlerAnalysis.keyEvent(7, 1);
						break;
					default:
						// A nonzero B1 presses the matched row. B1 = 0 releases the remembered
						// TemCanKey row and then clears it to 0xff.
						if ((0xff & B1) != 0) {
							// Both tables have 23 rows, so this bound also fits the lanbiao index.
							if (i < KeyCanKeyTable.length) {
								HandlerAnalysis.keyEvent(KeyCanKeyTable_lanbiao[i][1], 0);
							}
						} else {
							if (TemCanKey < KeyCanKeyTable_lanbiao.length && TemCanKey != 0xff) {
								HandlerAnalysis.keyEvent(KeyCanKeyTable_lanbiao[TemCanKey][1], 1);
							}
							TemCanKey = 0xff;
						}
						break;
					}
				} else {
					// Every other variant runs the same lookup and press/release flow against
					// KeyCanKeyTable.
					CanKey = 0xff & B0;
					for (i = 0; i < KeyCanKeyTable.length; i++) {
						if (CanKey == KeyCanKeyTable[i][0]) {
							if (CanKey != 0) {
								TemCanKey = i;
							}
							break;
						}
					}
					switch (CanKey) {
					case 0xf0:
						for (int j = 0; j < (0xff & B1); j++)
							HandlerAnalysis.keyEvent(7, 0);

						HandlerAnalysis.keyEvent(7, 1);
						break;
					case 0xf1:
						for (int j = 0; j < (0xff & B1); j++)
							HandlerAnalysis.keyEvent(8, 0);

						HandlerAnalysis.keyEvent(8, 1);
						break;
					default:
						if ((0xff & B1) != 0) {
							if (i < KeyCanKeyTable.length) {
								HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
							}
						} else {
							if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
								HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
							}
							TemCanKey = 0xff;
						}
						break;
					}
				}
			}
		}
			break;
		case 0x02: {
			int i;
			int value;
			// Each flag bit goes to its own slot. Masking with 1 after the shift gives the correct
			// bit even though the byte is signed. Bit 4 is not read.
			byte B0 = (byte) (data[start + 2] & 0xff);
			i = (B0 >> 7) & 1;
			HandlerCanbus.update(10, new int[] { i });
			i = (B0 >> 6) & 1;
			HandlerCanbus.update(11, new int[] { i });
			i = (B0 & 0x20) == 0 ? 0 : 1;
			HandlerCanbus.update(12, new int[] { i });
			i = (B0 >> 3) & 1;
			HandlerCanbus.update(13, new int[] { i });
			i = (B0 >> 2) & 1;
			HandlerCanbus.update(14, new int[] { i });
			i = (B0 >> 1) & 1;
			HandlerCanbus.update(65, new int[] { i });
			i = (B0 >> 0) & 1;
			HandlerCanbus.update(16, new int[] { i });
			byte B1 = data[start + 3];
			i = (B1 >> 7) & 1;
			HandlerCanbus.update(18, new int[] { i });
			i = (B1 >> 6) & 1;
			HandlerCanbus.update(19, new int[] { i });
			i = (B1 >> 5) & 1;
			HandlerCanbus.update(20, new int[] { i });
			// The low 5 bits are clamped to 8, so a raw 0x1f (31) publishes 8.
			i = (B1 & 0x1f);
			if (i > 8) {
				i = 8;
			}
			HandlerCanbus.update(21, new int[] { i });
			// 左温度
			value = 0xff & data[start + 4];
			
			// The persist.fyt.reversetemp property swaps the sources of the two temperature slots.
			// By default the left value comes from start+4 and the right from start+5.
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				value = 0xff & data[start + 5];
			}
			
			// Values 0 and 0xff become the sentinels -2 and -3. Every other value, inside or
			// outside 1 to 7, is published unchanged.
			if (value >= 1 && value <= 7)
				HandlerCanbus.update(27, new int[] { value });
			else {
				switch (value) {
				case 0x00:
					HandlerCanbus.update(27, new int[] { -2 });
					break;
				case 0xff:
					HandlerCanbus.update(27, new int[] { -3 });
					break;
				default:
					HandlerCanbus.update(27, new int[] { value });
					break;
				}
			}

			// 右温度
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				value = 0xff & data[start + 4];
			} else {
				value = 0xff & data[start + 5];
			}
			
			if (value >= 1 && value <= 7)
				HandlerCanbus.update(28, new int[] { value });
			else {
				switch (value) {
				case 0x00:
					HandlerCanbus.update(28, new int[] { -2 });
					break;
				case 0xff:
					HandlerCanbus.update(28, new int[] { -3 });
					break;
				default:
					HandlerCanbus.update(28, new int[] { value });
					break;
				}
			}
			// The outside temperature is built around 1000. Each B5 step counts 10, and B4 bit 1
			// adds or subtracts 5. B5 bit 7 selects subtraction. For example, B5 = 0x85 with the
			// flag set gives 1000-50-5 = 945, and B5 = 0x14 with the flag set gives 1000+200+5 =
			// 1205.
			if (DataCanbus.isAnalysisByServer()) {
				byte B4 = data[start + 6];
				byte B5 = data[start + 7];
				int outSide = 0;
				if ((B4 & 0x02) != 0) {
					outSide = 1;
				}
				if ((B5 & 0x80) != 0) {
					outSide = 1000 - ((B5 & 0x7f) * 10) - outSide * 5;
				} else {
					B5 &= 0xff;
					outSide = 1000 + (B5 * 10) + (outSide * 5);
				}
				HandlerMain.tempOut(outSide);
			}
		}
			break;
		// Frames 0x03 and 0x24 share one layout. With a right-hand driver (sDriverOnRight
		// nonzero), bits 6 and 7 swap between slots 1 and 2.
		case 0x03:
		case 0x24:{
			int i;
			byte B0 = data[start + 2];
			byte B1 = data[start + 3];
			// 主副驾
			if (DataCanbus.sDriverOnRight == 0) {
				i = (B0 >> 6) & 1;
				HandlerCanbus.update(1, new int[] { i });
				i = (B0 >> 7) & 1;
				HandlerCanbus.update(2, new int[] { i });
			} else {
				i = (B0 >> 7) & 1;
				HandlerCanbus.update(1, new int[] { i });
				i = (B0 >> 6) & 1;
				HandlerCanbus.update(2, new int[] { i });
			}
			i = (B0 >> 5) & 1;
			HandlerCanbus.update(4, new int[] { i });
			i = (B0 >> 4) & 1;
			HandlerCanbus.update(3, new int[] { i });
			i = (B0 >> 3) & 1;
			HandlerCanbus.update(5, new int[] { i });

			// The camera follows B1 bit 5 only for variants 0, 4 and 5, only when the setting is
			// enabled, and only when sHostBackcar is 0. The camera is opened only if it is not
			// already on top and closed only if it is, so repeated frames do not reopen it.
			if (DataCanbus.sCanbusId_H == 0 || DataCanbus.sCanbusId_H == 4 || DataCanbus.sCanbusId_H == 5) {
				if (mRightEnterCamera != 0) {
					i = (B1 >> 5) & 1;
					if (DataMain.sHostBackcar == 0) {
						if (i != 0) {
							if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix))
								HandlerCanbus.OpenRightCamera();
						} else {
							if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix))
								HandlerCanbus.CloseRightCamera();
						}
					}
				}
			}
		}
			break;
		case 0x04: {
			HandlerCanbus.update(98, new int[] { (0xff & (int) data[start + 2]) });
			HandlerCanbus.update(99, new int[] { (0xff & (int) data[start + 3]) });
			HandlerCanbus.update(100, new int[] { (0xff & (int) data[start + 4]) });
			break;
		}
		case 0x06: {
			HandlerCanbus.HandguijNew(data[start + 2], data[start + 3], false, 5400);
		}
			break;
		case 0x09: {
			if (DataCanbus.isAnalysisByServer()) {
				// Bytes start+3 to start+10 feed the eight sensors (front left to rear right)
				// through CarGetRadarDistance. Byte start+2 is skipped.
				HandlerMain.radarFl(CarGetRadarDistance(0xff & data[start + 3]));
				HandlerMain.radarFml(CarGetRadarDistance(0xff & data[start + 4]));
				HandlerMain.radarFmr(CarGetRadarDistance(0xff & data[start + 5]));
				HandlerMain.radarFr(CarGetRadarDistance(0xff & data[start + 6]));
				HandlerMain.radarRl(CarGetRadarDistance(0xff & data[start + 7]));
				HandlerMain.radarRml(CarGetRadarDistance(0xff & data[start + 8]));
				HandlerMain.radarRmr(CarGetRadarDistance(0xff & data[start + 9]));
				HandlerMain.radarRr(CarGetRadarDistance(0xff & data[start + 10]));

			}
		}
			break;

		case 0x26: {
			int i;
			// Because >> binds tighter than &, each read is a 2-bit field: bits 7-6 go to slot 98,
			// 5-4 to 99 and 3-2 to 100. For example, 0xE4 yields 3, 2 and 1.
			i = (data[start + 2]) >> 6 & 3;
			HandlerCanbus.update(98, new int[] { i });
			i = (data[start + 2]) >> 4 & 3;
			HandlerCanbus.update(99, new int[] { i });
			i = (data[start + 2]) >> 2 & 3;
			HandlerCanbus.update(100, new int[] { i });

		}
			break;
		case 0x30: {
			// The version text is every byte after the two header bytes, decoded with the platform
			// default charset.
			String canbusVer = new String(data, start + 2, length - 2);
			HandlerCanbus.canbusVer(canbusVer);
		}
			break;
		case 0x35: {
			int MotorWorkSpeed = 0;
			// 转速
			MotorWorkSpeed = (((data[start + 2] & 0xff) << 8) | (data[start + 3] & 0xff));
			HandlerCanbus.update(U_ENGINE_SPEED, new int[] { MotorWorkSpeed });
			HandlerCanbus.update(1032, new int[] { MotorWorkSpeed });
			// 车速
			final int CarSpeed = data[start + 4] & 0xff;
			HandlerCanbus.update(U_CUR_SPEED, new int[] { CarSpeed });
		}
			break;
		case 0x52: {
			int i;
			byte B0 = data[start + 2];
			// Frame 0x52 drives the camera from bit 7, checking only sHostBackcar. It is not gated
			// by the variant or mRightEnterCamera.
			i = (B0 >> 7) & 1;
			if (DataMain.sHostBackcar == 0) {
				if (i != 0) {
					if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix))
						HandlerCanbus.OpenRightCamera();
				} else {
					if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix))
						HandlerCanbus.CloseRightCamera();
				}
			}
		}
			break;
		case 0x55: {
			// Frame 0x55 is decoded only for variants 2 and 3. Target temperatures 0x10 and 0x50
			// become -2 and -3, and all other values pass through raw.
			if (DataCanbus.sCanbusId_H == 2) {
				byte B0 = data[start + 2];
				byte B1 = data[start + 3];
				byte B2 = data[start + 4];
				byte B4 = data[start + 6];

				// 主驾目标温度
				int value = B0 & 0xff;
				switch (value) {
				case 0x10:
					HandlerCanbus.update(27, new int[] { -2 });
					break;
				case 0x50:
					HandlerCanbus.update(27, new int[] { -3 });
					break;
				default:
					HandlerCanbus.update(27, new int[] { value });
					break;
				}

				// 副驾目标温度
				value = B1 & 0xff;
				switch (value) {
				case 0x10:
					HandlerCanbus.update(28, new int[] { -2 });
					break;
				case 0x50:
					HandlerCanbus.update(28, new int[] { -3 });
					break;
				default:
					HandlerCanbus.update(28, new int[] { value });
					break;
				}

				// 风量
				value = (B2) & 0x0F;
				HandlerCanbus.update(21, new int[] { value });

				// 风口信息
				value = (B2 >> 4) & 0x0F;
				int win = 0;
				int up = 0;
				int foot = 0;
				switch (value) {
				case 1:
					up = 1;
					break;
				case 2:
					up = 1;
					foot = 1;
					break;
				case 3:
					foot = 1;
					break;
				case 4:
					win = 1;
					foot = 1;
					break;
				case 6:
					win = 1;
					break;
				}
				HandlerCanbus.update(18, new int[] { win });
				HandlerCanbus.update(19, new int[] { up });
				HandlerCanbus.update(20, new int[] { foot });

				// The raw mode nibble is also published to slot 77, so consumers can see modes
				// that no flag combination represents.
				int airEnter = (B2 >> 4) & 0x0F;
				HandlerCanbus.update(77, new int[] { airEnter });

				// Variant 2 takes auto, AC, max A/C, recycle, P/M and E/M from single B4 bits.
				// Bytes start+5 and start+7 are not read in this branch.
				HandlerCanbus.update(13, new int[] { (B4 >> 0) & 0x01 });// auto
				HandlerCanbus.update(11, new int[] { (B4 >> 1) & 0x01 });// AC
				HandlerCanbus.update(62, new int[] { (B4 >> 2) & 0x01 });// max A/C
				HandlerCanbus.update(12, new int[] { (B4 >> 3) & 0x01 });// recycle
				HandlerCanbus.update(16, new int[] { (B4 >> 6) & 0x01 });// P/M
				HandlerCanbus.update(65, new int[] { (B4 >> 7) & 0x01 }); // E/M
			} else if (DataCanbus.sCanbusId_H == 3) {
				byte B0 = data[start + 2];
				byte B1 = data[start + 3];
				byte B2 = data[start + 4];
				byte B3 = data[start + 5];
				byte B4 = data[start + 6];
				byte B5 = data[start + 7];
				byte B6 = data[start + 8];

				// 主驾目标温度
				int value = B0 & 0xff;
				switch (value) {
				case 0x10:
					HandlerCanbus.update(27, new int[] { -2 });
					break;
				case 0x50:
					HandlerCanbus.update(27, new int[] { -3 });
					break;
				default:
					HandlerCanbus.update(27, new int[] { value });
					break;
				}

				// 副驾目标温度
				value = B1 & 0xff;
				switch (value) {
				case 0x10:
					HandlerCanbus.update(28, new int[] { -2 });
					break;
				case 0x50:
					HandlerCanbus.update(28, new int[] { -3 });
					break;
				default:
					HandlerCanbus.update(28, new int[] { value });
					break;
				}

				// 风量
				value = (B2) & 0x0F;
				HandlerCanbus.update(21, new int[] { (value & 0xff) });

				// 风口信息
				value = (B2 >> 4) & 0x0F;
				int up = 0;
				int foot = 0;
				int win = 0;
				switch (value) {
				case 1:
					up = 1;
					break;
				case 2:
					up = 1;
					foot = 1;
					break;
				case 3:
					foot = 1;
					break;
				case 4:
					win = 1;
					foot = 1;
					break;
				// Unlike variant 2, variant 3 maps mode 5 to window plus up.
				case 5:
					win = 1;
					up = 1;
					break;
				case 6:
					win = 1;
					break;

				}
				HandlerCanbus.update(19, new int[] { up });
				HandlerCanbus.update(20, new int[] { foot });
				HandlerCanbus.update(18, new int[] { win });
				HandlerCanbus.update(77, new int[] { (B2 >> 4) & 0x0F });
				HandlerCanbus.update(13, new int[] { (B4 >> 0) & 0x01 });// auto
				HandlerCanbus.update(11, new int[] { (B4 >> 1) & 0x01 });// AC
				// Variant 3 sends max A/C to slot 14, where variant 2 used 62. Recycle is a 2-bit
				// value here, which cmdAirToCanbus 0x26 compares against 1 and 2.
				HandlerCanbus.update(14, new int[] { (B4 >> 2) & 0x01 });// max A/C
				HandlerCanbus.update(65, new int[] { (B4 >> 5) & 0x01 });// E/M
				HandlerCanbus.update(16, new int[] { (B4 >> 6) & 0x01 });// P/M
				HandlerCanbus.update(12, new int[] { (B5 >> 0) & 0x03 });// recycle
				HandlerCanbus.update(U_AIR_BELT, new int[] { (B5 >> 4) & 0x01 });
				HandlerCanbus.update(U_AIR_SRS_WARN, new int[] { (B5 >> 5) & 0x01 });
			}
			break;
		}
		}
	}

	/**
	 * Only even raw values from 2 to 0xe map to levels 0, 3, 5, 6, 7, 8 and 9. Raw 0 and any other
	 * value give 10. For example, raw 6 gives 5.
	 */
	private int CarGetRadarDistance(int raw) {
		int level;

		switch (raw) {
		case 0:
			level = 10;
			break;
		case 2:
			level = 0;
			break;
		case 4:
			level = 3;
			break;
		case 6:
			level = 5;
			break;
		case 8:
			level = 6;
			break;
		case 0xa:
			level = 7;
			break;
		case 0xc:
			level = 8;
			break;
		case 0xe:
			level = 9;
			break;
		default:
			level = 10;
		}
		return level;

	}

	@Override
	public void in() {
		// The stored right-camera setting (default 0) is reloaded and republished on entry.
		// addTick here is paired with removeTick in out().
		mSph.addTick();
		setRightEnterCamera(mSph.get(RIGHT_ENTER_CAMERA, 0));

		// Variants 2 and 3 hide the built-in air display (mExistAir 0) and list the air codes that
		// cmdAirToCanbus handles, excluding 0x23. Variants 4, 5 and the default case register the
		// time, volume and language listeners instead.
		switch (DataCanbus.sCanbusId_H) {
		case 2:
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus", };
			CANBUS_INFO.mExistDoor = 1;
			CANBUS_INFO.mExistAir = 0;
			CANBUS_INFO.mExistTempOut = 1;

			CANBUS_INFO.mAirControlSupport = new int[] { 0x21, 0x22, 0x24, 0x25, 0x26, 0x27, 0x29, 0x2a, };
			ToolkitDev.writeMcu(0xe3, 0x90, 2, 0x55, 0x00);
			break;
		case 3:
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus", };
			CANBUS_INFO.mExistDoor = 1;
			CANBUS_INFO.mExistAir = 0;
			CANBUS_INFO.mExistTempOut = 1;
			// Variant 3 sends the same frame three times with one cmdid, then flips cmdindex so
			// the next group uses the other id.
			ToolkitDev.writeMcu(0xe3, 0x33, 5, 0x00, cmdid[cmdindex % 2], 0x25, 0x21, 0xaa);
			ToolkitDev.writeMcu(0xe3, 0x33, 5, 0x00, cmdid[cmdindex % 2], 0x25, 0x21, 0xaa);
			ToolkitDev.writeMcu(0xe3, 0x33, 5, 0x00, cmdid[cmdindex % 2], 0x25, 0x21, 0xaa);
			cmdindex++;
			cmdindex = cmdindex % 2;
			CANBUS_INFO.mAirControlSupport = new int[] { 0x21, 0x22, 0x24, 0x25, 0x26, 0x27, 0x29, 0x2a, };
			break;
		case 4:
		case 5:
			CANBUS_INFO.mAppShow = null;
			CANBUS_INFO.mExistDoor = 1;
			CANBUS_INFO.mExistAir = 1;
			CANBUS_INFO.mExistTempOut = 1;
			HandlerCanbus.addSecondTick(mSendTime);
			EventSound.NE_VOL_SRC.addNotify(mVol, 1);
			EventMain.NE_LANGUAGE.addNotify(mLanguage, 1);
			break;
		default:
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus", };
			CANBUS_INFO.mExistDoor = 0;
			CANBUS_INFO.mExistAir = 1;
			CANBUS_INFO.mExistTempOut = 1;
			HandlerCanbus.addSecondTick(mSendTime);
			EventSound.NE_VOL_SRC.addNotify(mVol, 1);
			EventMain.NE_LANGUAGE.addNotify(mLanguage, 1);
			break;
		}
		// The ACC-on listener is registered for every variant.
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
	}

	@Override
	public void out() {
		mSph.removeTick();
		HandlerCanbus.removeSecondTick(mSendTime);
		EventSound.NE_VOL_SRC.removeNotify(mVol);
		EventMain.NE_LANGUAGE.removeNotify(mLanguage);

		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}

	private void Language_cmd(int cmd) {
		// The language flag is inverted between variant groups. For sLanguage 1, variants 0, 4 and
		// 5 send 0, while the rest send 1.
		if (DataCanbus.sCanbusId_H == 0 || DataCanbus.sCanbusId_H == 4 || DataCanbus.sCanbusId_H == 5) {
			ToolkitDev.writeMcu(0xe3, 0x82, 2, 64, (cmd == 1) ? 0 : 1);
		} else {
			ToolkitDev.writeMcu(0xe3, 0x82, 2, 64, (cmd == 1) ? 1 : 0);
		}
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		// Codes 0 and 1 clamp ints[0] to 0 to 3, and code 2 clamps it to 0 to 2. The clamp writes
		// back into the caller's array before onCmd sends the value.
		switch (cmdCode) {
		case 0: {
			if (ints != null && ints.length > 0) {
				if (ints[0] < 0) {
					ints[0] = 0;
				} else if (ints[0] > 3) {
					ints[0] = 3;
				}
				onCmd(0, ints[0]);
			}
		}
			break;
		case 1: {
			if (ints != null && ints.length > 0) {
				if (ints[0] < 0) {
					ints[0] = 0;
				} else if (ints[0] > 3) {
					ints[0] = 3;
				}
				onCmd(1, ints[0]);
			}
		}
			break;
		case 2: {
			if (ints != null && ints.length > 0) {
				if (ints[0] < 0) {
					ints[0] = 0;
				} else if (ints[0] > 2) {
					ints[0] = 2;
				}
				onCmd(2, ints[0]);
			}
		}
			break;

		case 3:
			// Variant 3 sends ints[0] unchanged as the command byte. Other variants need at least
			// two ints, and only ints[1] == 0 routes ints[0] to ControlAir.
			if (DataCanbus.sCanbusId_H == 3 && ints != null && ints.length > 0) {
				ToolkitDev.writeMcu(0xe3, 0x33, 5, ints[0], cmdid[cmdindex % 2], 0x25, 0x21, 0xaa);
				ToolkitDev.writeMcu(0xe3, 0x33, 5, ints[0], cmdid[cmdindex % 2], 0x25, 0x21, 0xaa);
				ToolkitDev.writeMcu(0xe3, 0x33, 5, ints[0], cmdid[cmdindex % 2], 0x25, 0x21, 0xaa);
				cmdindex++;
				cmdindex = cmdindex % 2;
			} else {
				if (ints != null && ints.length >= 2) {
					switch (ints[1]) {
					case 0:
						ControlAir(ints[0]);
						break;
					}
				}
			}
			break;

		case 4:
			if (ints != null && ints.length > 0) {
				setRightEnterCamera(ints[0]);
			}
			break;
		case 1003: {
			// Code 1003 opens the right camera when it is not on top and otherwise closes it. It
			// does nothing while sHostBackcar is nonzero.
			if (DataMain.sHostBackcar == 0) {
				if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix))
					HandlerCanbus.OpenRightCamera();
				else {
					if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix))
						HandlerCanbus.CloseRightCamera();
				}
			}
		}
			break;
		}
	}

	/**
	 * The value is clamped to 0 or 1 and published to U_TURN_RIGHT_ENTER_CAMERA. The preference is
	 * written only when it differs from the stored value.
	 */
	private void setRightEnterCamera(int value) {
		if (value < 0) {
			value = 0;
		} else if (value > 1) {
			value = 1;
		}
		mRightEnterCamera = value;
		HandlerCanbus.update(U_TURN_RIGHT_ENTER_CAMERA, new int[] { mRightEnterCamera });

		if (mSph.get(RIGHT_ENTER_CAMERA, 0) != mRightEnterCamera) {
			mSph.putDelay(RIGHT_ENTER_CAMERA, mRightEnterCamera);
		}
	}

	@Override
	public void cmdAirToCanbus(int[] ints) {
		// The base handling always runs first. Requests with fewer than two ints stop here.
		super.cmdAirToCanbus(ints);
		if (ints == null || ints.length < 2) {
			return;
		}
		// Each on/off pair uses one command byte, sent only when the slot disagrees with the
		// request. For example, code 0x21 with ints[1] = 0 sends 0x01 only if DATA[10] is 1.
		switch (ints[0]) {
		case 0x21:
			switch (ints[1]) {
			case 0:
				if (DataCanbus.DATA[10] == 1)
					ControlAir(0x01);
				break;
			default:
				if (DataCanbus.DATA[10] == 0)
					ControlAir(0x01);
				break;
			}
			break;
		case 0x22:
			switch (ints[1]) {
			case 0:
				if (DataCanbus.DATA[11] == 1)
					ControlAir(0x10);
				break;
			default:
				if (DataCanbus.DATA[11] == 0)
					ControlAir(0x10);
				break;
			}
			break;
		case 0x23:
			switch (ints[1]) {
			case 0:
				if (DataCanbus.DATA[13] == 1)
					ControlAir(0x02);
				break;
			default:
				if (DataCanbus.DATA[13] == 0)
					ControlAir(0x02);
				break;
			}
			break;
		case 0x24:
			switch (ints[1]) {
			case 0:
				if (DataCanbus.DATA[65] == 1)
					ControlAir(0x26);
				break;
			default:
				if (DataCanbus.DATA[65] == 0)
					ControlAir(0x26);
				break;
			}
			break;
		case 0x25:
			switch (ints[1]) {
			case 0:
				if (DataCanbus.DATA[16] == 1)
					ControlAir(0x04);
				break;
			default:
				if (DataCanbus.DATA[16] == 0)
					ControlAir(0x04);
				break;
			}
			break;
		case 0x26:
			switch (ints[1]) {
			// Recycle sends 0x23 for request 0 only when DATA[12] is 2, and for request 1 only
			// when it is 1. Other request values send nothing.
			case 0:
				if (DataCanbus.DATA[12] == 2)
					ControlAir(0x23);
				break;
			case 1:
				if (DataCanbus.DATA[12] == 1)
					ControlAir(0x23);
				break;
			}
			break;
		case 0x27:
			switch (ints[1]) {
			// These codes send a fixed byte per direction without checking current state: -1
			// versus any other value for 0x27, and 0 versus any other value for 0x29 and 0x2a.
			case -1:
				ControlAir(0x14);
				break;
			default:
				ControlAir(0x15);
				break;
			}
			break;
		case 0x29:
			switch (ints[1]) {
			case 0:
				ControlAir(0x0a);
				break;
			default:
				ControlAir(0x09);
				break;
			}
			break;
		case 0x2a:
			switch (ints[1]) {
			case 0:
				ControlAir(0x0c);
				break;
			default:
				ControlAir(0x0b);
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * count starts at -1, so the first non-variant-3 ControlAir call uses 0 and sends 0x22.
	 */
	int count = -1;

	/**
	 * Variant 3 sends a repeated 5-byte frame and shares cmdindex with in() and cmd code 3. Other
	 * variants send one 4-byte frame whose id alternates through count.
	 */
	private void ControlAir(int cmd) {
		if (DataCanbus.sCanbusId_H == 3) {
			ToolkitDev.writeMcu(0xe3, 0x33, 5, cmd, cmdid[cmdindex % 2], 0x25, 0x21, 0xaa);
			ToolkitDev.writeMcu(0xe3, 0x33, 5, cmd, cmdid[cmdindex % 2], 0x25, 0x21, 0xaa);
			ToolkitDev.writeMcu(0xe3, 0x33, 5, cmd, cmdid[cmdindex % 2], 0x25, 0x21, 0xaa);
			cmdindex++;
			cmdindex = cmdindex % 2;
		} else {
			// Pre-increment then modulo cycles count through -1 to 0, then 0 to 1, then 1 back to
			// 0.
			count = (++count) % 2;
			ToolkitDev.writeMcu(0xe3, 0x33, 4, (byte) cmd, count == 0 ? 0x22 : 0xcc, 0x00, 0x00);
		}
	}

	private void onCmd(int cmd, int param) {
		// Variant 2 sends settings under header 0x83. The others use 0x82, the same header that
		// Language_cmd uses with first byte 64.
		if (DataCanbus.sCanbusId_H == 2) {
			ToolkitDev.writeMcu(0xe3, (byte) 0x83, 2, (byte) cmd, (byte) param);
		} else
			ToolkitDev.writeMcu(0xe3, (byte) 0x82, 2, (byte) cmd, (byte) param);
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		// No get code is answered; every request returns null.
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
		// Only codes 0 to 106 are replayed, with the slot's current DATA value. Codes such as 1032
		// are ignored.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode, new int[] { DataCanbus.DATA[updateCode] });
		}
	}
}
