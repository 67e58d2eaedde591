/*
 * Decodes frames from the vehicle bus, branching on the first byte of each frame, and turns them
 * into key events, climate, door, light, radar, touch and version updates for other modules.
 * onHandle is the entry point for incoming frames. in() registers listeners for ACC, navigation
 * sound, voice audio, phone state, app changes and ARM reset, and out() removes them. Those
 * listeners share SoundChangeFlag through SoundChangeTo, which writes the audio-switch command to
 * the MCU only when ACC is on and the requested state differs from the current one. cmd forwards
 * UI commands to the MCU, and register replays cached values to a new callback.
 */
package module.canbus;

import android.os.RemoteException;

import app.DataApp;
import app.ObjApp;

import base.event.KeyEventManager;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.bt.EventBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.sound.DataSound;
import module.sound.EventSound;

import util.INotify;
import util.JumpPage;
import util.ModuleCallbackList;
import util.log.LogType;

public class CAR_0455_Bagu_Vinfast_Sceen extends CanbusBase {
	/**
	 * U_CNT_MAX is the exclusive upper bound on module ids that register accepts.
	 * U_CARINF_D23_D0_B3, 98, is the highest id inside that range and is refreshed from frame
	 * 0x23.
	 */
	public static final int U_CARINF_D23_D0_B3 = 98, U_CNT_MAX = 99;
	/**
	 * This is static, so every instance shares it. Starting at 0xFF makes the first app id
	 * notification count as a change unless sAppId is itself 0xFF.
	 */
	static int appId_prev = 0xFF;
	/**
	 * Holds the table row index of the last pressed key, with 0xFF meaning none. Release frames
	 * use it instead of the row found for the release frame's own code.
	 */
	int TemCanKey = 0xFF;
	int CanKey = 0;
	/**
	 * Each row pairs a bus key code with the code passed to HandlerAnalysis.keyEvent. Rows are
	 * found by a linear scan in which the first match wins. Codes 47 and 64 get their own cases
	 * before the second column is read.
	 */
	int[][] KeyCanKeyTable = {
			{ 2, 7 },
			{ 3, 8 },
			{ 4, 5 },
			{ 5, 6 },
			{ 6, 1 },
			{ 7, 55 },
			{ 11, 54 },
			{ 12, 55 },
			{ 14, 3 },
			{ 15, 4 },
			{ 16, 29 },
			{ 17, 34 },
			{ 18, 35 },
			{ 19, 32 },
			{ 20, 33 },
			{ 21, 34 },
			{ 22, 32 },
			{ 23, 33 },
			{ 24, 35 },
			{ 25, 80 },
			{ 26, 81 },
			{ 27, 16 },
			{ 32, 12 },
			{ 33, 7 },
			{ 34, 8 },
			{ 35, 18 },
			{ 36, 26 },
			{ 37, 13 },
			{ 38, 5 },
			{ 39, 6 },
			{ 40, 0 },
			{ 41, 12 },
			{ 42, 7 },
			{ 43, 8 },
			{ 44, 18 },
			{ 45, 1 },
			{ 46, 2 },
			{ 47, -1 },
			{ 48, 2 },
			{ 49, 34 },
			{ 50, 35 },
			{ 51, 32 },
			{ 52, 33 },
			{ 53, 29 },
			{ 54, 2 },
			{ 55, 2 },
			{ 56, 68 },
			{ 57, 67 },
			{ 64, -1 },
			{ 65, -1 },
			{ 96, 49 },
			{ 97, 40 },
			{ 98, 41 },
			{ 99, 42 },
			{ 100, 43 },
			{ 101, 44 },
			{ 102, 45 },
			{ 103, 46 },
			{ 104, 47 },
			{ 105, 48 }
					};

	/**
	 * Last reverse state taken from frame 0x23, set to 1 only for gear field 1. It also suppresses
	 * the front radar popup in frame 0x68.
	 */
	int mbackCar = 0;
	private boolean iJumppage = false;

	@Override
	public void onHandle(byte[] data, int start, int size) {
		int old;
		switch (data[start]) {
		case 0x02: {
			byte a = data[start + 2];
			byte b = data[start + 3];
			// Byte a is the key code. Byte b is read unsigned and is either a press/release state
			// or a repeat count, depending on the key.
			CanKey = a & 0xFF;
			// 未找到时为表长度
			old = KeyCanKeyTable.length;
			for (int i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					old = i;
					// A found code other than 0 replaces the remembered row. An unknown code, or a
					// release frame whose code is not in the table, keeps the earlier row, so the
					// release still maps to the key that was pressed.
					if (CanKey != 0) {
						TemCanKey = i;
					}
					break;
				}
			}
			// For 33/42, 34/43, 25 and 26, b is a count: b press events are sent, then one
			// release. For example, b = 3 on code 33 gives keyEvent(7,0) three times and then
			// keyEvent(7,1); b = 0 gives only the release.
			switch (CanKey) {
			case 33:
			case 42:
				for (int i = 0; i < (b & 0xFF); i++)
					HandlerAnalysis.keyEvent(7, 0);

				HandlerAnalysis.keyEvent(7, 1);
				break;
			case 34:
			case 43:
				for (int i = 0; i < (b & 0xFF); i++)
					HandlerAnalysis.keyEvent(8, 0);

				HandlerAnalysis.keyEvent(8, 1);
				break;
			case 25:
				for (int i = 0; i < (b & 0xFF); i++)
					HandlerAnalysis.keyEvent(30, 0);

				HandlerAnalysis.keyEvent(30, 1);
				break;
			case 26:
				for (int i = 0; i < (b & 0xFF); i++)
					HandlerAnalysis.keyEvent(31, 0);
				HandlerAnalysis.keyEvent(31, 1);
				break;
			case 47:
				break;
			case 64: // 后视
				// The camera event is sent only on press (state 1). The event code depends on
				// whether com.valdetra.fourcamera2 is on top.
				if ((b & 0xFF) == 1) {
					if (JumpPage.isAppTop("com.valdetra.fourcamera2")) {
						KeyEventManager.getInstance().disphandleEvent(614);
					} else {
						KeyEventManager.getInstance().disphandleEvent(601);
					}
				}
				break;
			// A nonzero b presses the mapped key, and a zero b releases the remembered row and
			// then clears it. Example: code 14 pressed is row 8, which sends keyEvent(3,0); a
			// later frame with b = 0 sends keyEvent(3,1) even if its code is 0.
			default:
				if ((b & 0xFF) != 0) {
					if (old < KeyCanKeyTable.length)
						HandlerAnalysis.keyEvent(KeyCanKeyTable[old][1], 0);
				} else if ((b & 0xFF) == 0) {
					if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],
								1);
					}
					TemCanKey = 0xFF;
				}
				break;
			}
			break;
		}

		// Climate frame: payload bytes 0 to 6 are read unsigned or masked, then each field is
		// pushed under its own HandlerCanbus id.
		case 0x1a: {
			int value1 = data[start + 2] & 0xFF;
			int value2 = data[start + 3] & 0xFF;
			int value3 = data[start + 4] & 0xFF;
			int value4 = data[start + 5] & 0xFF;
			int value5 = data[start + 6] & 0xFF;
			HandlerCanbus.update(10, new int[] { value1 >> 0 & 0x01 });
			HandlerCanbus.update(11, new int[] { value1 >> 1 & 0x01 });
			HandlerCanbus.update(62, new int[] { value1 >> 2 & 0x01 });
			HandlerCanbus.update(13, new int[] { value1 >> 3 & 0x03 });
			HandlerCanbus.update(16, new int[] { value1 >> 5 & 0x01 });
			HandlerCanbus.update(65, new int[] { value1 >> 6 & 0x01 });
			HandlerCanbus.update(12, new int[] { value1 >> 7 & 0x01 });
			HandlerCanbus.update(21, new int[] { value2 >> 0 & 0x0F });
			HandlerCanbus.update(25, new int[] { value2 >> 4 & 0x0F });

			// 左侧送风: 窗, 身, 脚, 自动
			int[] value = { 0, 0, 0, 0 };
			// The low nibble is a mode bitmask: bit 0 sets body, bit 1 window, bit 2 foot. 0xF
			// means auto only. Values 0 and 8 to 0xE clear all four flags.
			switch (value3 & 0x0F) {
			case 0x1:
				value[1] = 1;
				break;
			case 0x2:
				value[0] = 1;
				break;
			case 0x3:
				value[0] = 1;
				value[1] = 1;
				break;
			case 0x4:
				value[2] = 1;
				break;
			case 0x5:
				value[1] = 1;
				value[2] = 1;
				break;
			case 0x6:
				value[0] = 1;
				value[2] = 1;
				break;
			case 0x7:
				value[0] = 1;
				value[1] = 1;
				value[2] = 1;
				break;
			case 0xF:
				value[3] = 1;
				break;
			default:
				break;
			}
			HandlerCanbus.update(18, new int[] { value[0] });
			HandlerCanbus.update(19, new int[] { value[1] });
			HandlerCanbus.update(20, new int[] { value[2] });
			HandlerCanbus.update(49, new int[] { value[3] });

			// 右侧送风: 窗, 身, 脚, 自动
			int[] valueRight = { 0, 0, 0, 0 };

			// Same mapping as the left side, applied to the high nibble of the same byte.
			switch (value3 >> 4 & 0x0F) {
			case 0x01:
				valueRight[1] = 1;
				break;
			case 0x02:
				valueRight[0] = 1;
				break;
			case 0x03:
				valueRight[0] = 1;
				valueRight[1] = 1;
				break;
			case 0x04:
				valueRight[2] = 1;
				break;
			case 0x05:
				valueRight[1] = 1;
				valueRight[2] = 1;
				break;
			case 0x06:
				valueRight[0] = 1;
				valueRight[2] = 1;
				break;
			case 0x07:
				valueRight[0] = 1;
				valueRight[1] = 1;
				valueRight[2] = 1;
				break;
			case 0x0F:
				valueRight[3] = 1;
				break;
			default:
				break;
			}
			HandlerCanbus.update(22, new int[] { valueRight[0] });
			HandlerCanbus.update(23, new int[] { valueRight[1] });
			HandlerCanbus.update(24, new int[] { valueRight[2] });
			HandlerCanbus.update(50, new int[] { valueRight[3] });

			// 0x00 is sent as -2, 0x3F as -3 and 0xFF as -1. Raw values 2 to 0x25 become 135 + 5 ×
			// raw, so 0x10 gives 215. Anything else is sent as -1.
			switch (value4) {
			case 0x00:
				HandlerCanbus.update(27, new int[] { -2 });
				break;
			case 0x3f:
				HandlerCanbus.update(27, new int[] { -3 });
				break;
			case 0xff:
				HandlerCanbus.update(27, new int[] { -1 });
				break;
			default:
				if (value4 <= 0x01 || value4 > 0x25) {
					HandlerCanbus.update(27, new int[] { -1 });
				} else {
					HandlerCanbus.update(27, new int[] { 135 + value4 * 5 });
				}
				break;
			}
			switch (value5) {
			case 0x00:
				HandlerCanbus.update(28, new int[] { -2 });
				break;
			case 0x3f:
				HandlerCanbus.update(28, new int[] { -3 });
				break;
			case 0xff:
				HandlerCanbus.update(28, new int[] { -1 });
				break;
			default:
				if (value5 <= 0x01 || value5 > 0x25) {
					HandlerCanbus.update(28, new int[] { -1 });
				} else {
					HandlerCanbus.update(28, new int[] { 135 + value5 * 5 });
				}
				break;
			}
			// These bytes are signed, but arithmetic shift keeps the original bit pattern, and the
			// mask keeps only the wanted bits. For example, 0xC0 gives (-64 >> 6) & 3 = 3, the
			// same as the unsigned reading.
			HandlerCanbus.update(29, new int[] { data[start + 7] >> 0 & 0x03 });
			HandlerCanbus.update(30, new int[] { data[start + 7] >> 2 & 0x03 });
			HandlerCanbus.update(31, new int[] { data[start + 7] >> 4 & 0x03 });
			HandlerCanbus.update(32, new int[] { data[start + 7] >> 6 & 0x03 });
			HandlerCanbus.update(34, new int[] { data[start + 8] >> 0 & 0x01 });
			HandlerCanbus.update(80, new int[] { data[start + 8] >> 1 & 0x01 });
			HandlerCanbus.update(79, new int[] { data[start + 8] >> 2 & 0x01 });
			HandlerCanbus.update(53, new int[] { data[start + 8] >> 3 & 0x01 });

			break;
		}

		// C1 carries light and camera bits, and C2 carries door bits. Both are read unsigned.
		case 0x23: {
			int C1 = (data[start + 3] & 0xFF);
			int C2 = (data[start + 5] & 0xFF);
			// Bits 0 and 1 of C2 swap their target ids depending on which side the driver sits.
			if (DataCanbus.sDriverOnRight == 0) {
				// 左舵车
				HandlerCanbus.update(2, new int[] { C2 >> 1 & 1 });
				HandlerCanbus.update(1, new int[] { C2 >> 0 & 1 });
			} else {
				// 右舵车
				HandlerCanbus.update(2, new int[] { C2 >> 0 & 1 });
				HandlerCanbus.update(1, new int[] { C2 >> 1 & 1 });
			}
			HandlerCanbus.update(4, new int[] { C2 >> 3 & 1 });
			HandlerCanbus.update(3, new int[] { C2 >> 2 & 1 });
			HandlerCanbus.update(5, new int[] { C2 >> 4 & 1 });
			HandlerCanbus.update(0, new int[] { C2 >> 5 & 1 });

			HandlerCanbus.HandguijNew5(data[start + 4], 0, 128, true, 127);

			Type1Xp1Data.WCCanbusRightAndLeft360View(C1 >> 1 & 1, C1 >> 0 & 1,
					C1 >> 2 & 1);

			// Event 1049 entries are {index, value} pairs. Index 3 carries bit 2 of payload byte
			// 0.
			ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[] { 3, data[start + 2] >> 2 & 1 }, null, null);
			int backCar = 0;
			// The gear nibble maps 0→4, 1→3, 2→2 and 3→1, and only 1 sets backCar. Other values
			// send nothing and leave backCar at 0.
			switch (data[start + 2] >> 4 & 0x0f) {
			case 0x0:
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[] { 4, 4 }, null, null);
				break;
			case 0x1:
				backCar = 1;
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[] { 4, 3 }, null, null);
				break;
			case 0x2:
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[] { 4, 2 }, null, null);
				break;
			case 0x3:
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[] { 4, 1 }, null, null);
				break;
			default:
				break;
			}
			// The MCU is written only when the reverse state changes and host reverse handling is
			// disabled. Entering reverse writes 0, and leaving it writes 1.
			if (mbackCar != backCar) {
				mbackCar = backCar;
				if (DataMain.sHostbackcarEnable == 0) {
					if (mbackCar == 1) {
						ToolkitDev.writeMcu(0xE3, 0xA3, 1, 0);
					} else if (mbackCar == 0) {
						ToolkitDev.writeMcu(0xE3, 0xA3, 1, 1);
					}
				}
			}

			int light_left = C1 >> 0 & 1;
			int light_right = C1 >> 1 & 1;
			int light_soukuAndControl = C1 >> 2 & 1; // 双闪
			int light_far = C1 >> 3 & 1;
			int light_small = C1 >> 4 & 1;
			int light_big = C1 >> 5 & 1;
			// 灯光状态位组合
			int lite = ((light_left << 4) & 0x10) | ((light_right << 3) & 0x08)
					| ((light_far << 5) & 0x20) | ((light_small << 7) & 0x80)
					| ((light_big << 6) & 0x40) | (light_soukuAndControl);
			ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[] { 11, lite }, null, null);
			 
			ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[] { 10, data[start + 3] >> 7 & 1 }, null, null);
			ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[] { 12, data[start + 3] >> 6 & 1 }, null, null);

            ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[] { 27, data[start + 2] >> 3 & 1 }, null, null);
			HandlerCanbus.update(U_CARINF_D23_D0_B3, new int[] { data[start + 2] >> 3 & 1 });

		}
			break;

		// Entry 5 joins payload byte 5 (high) and byte 4 (low) into 16 bits; bytes 0x01 and 0x2C
		// give 300.
		case 0x24:
			ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[] { 26, data[start + 2] & 0xFF }, null, null);
			ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[] {  1, data[start + 3] & 0xFF }, null, null);
			ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[] { 24, data[start + 5] & 0xFF }, null, null);
			ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[] {  5, (data[start + 7] << 8) & 0xFF00 | data[start + 6] & 0xFF }, null, null);
			break;
		case 0x29:
			// The third argument is 0 when bit 0 of payload byte 0 is set, and 1 otherwise.
			HandlerCanbus.HandguijNew2(data[start + 3], 0, (data[start + 2]&0x01)==1?0:1, 50);
			break;
		// Touch frame: byte 2 is the point count, and each point is 5 bytes (id, x high, x low, y
		// high, y low) starting at start + 3.
		case 0x40:
			int pointnum = data[start + 2];
			byte id0 = data[start + 3];
			int x0 = ((data[start + 4] << 8) & 0xFF00) | (data[start + 5] & 0xff);
			int y0 = ((data[start + 6] << 8) & 0xFF00) | (data[start + 7] & 0xff);
			byte id1 = data[start + 8];
			int x1 = ((data[start + 9] << 8) & 0xFF00) | (data[start + 10] & 0xff);
			int y1 = ((data[start + 11] << 8) & 0xFF00) | (data[start + 12] & 0xff);
			byte id2 = data[start + 13];
			int x2 = ((data[start + 14] << 8) & 0xFF00) | (data[start + 15] & 0xff);
			int y2 = ((data[start + 16] << 8) & 0xFF00) | (data[start + 17] & 0xff);
			byte id3 = data[start + 18];
			int x3 = ((data[start + 19] << 8) & 0xFF00) | (data[start + 20] & 0xff);
			int y3 = ((data[start + 21] << 8) & 0xFF00) | (data[start + 22] & 0xff);
			byte id4 = data[start + 23];
			int x4 = ((data[start + 24] << 8) & 0xFF00) | (data[start + 25] & 0xff);
			int y4 = ((data[start + 26] << 8) & 0xFF00) | (data[start + 27] & 0xff);

			// Caps the count to the points that fit in the frame; a size of 28 gives (28 - 3) / 5
			// = 5. The count is a signed byte, so a negative value makes the loop run zero times.
			int maxPoints = (Math.min(size, data.length - start) - 3) / 5;
			if (pointnum > maxPoints) {
				pointnum = maxPoints;
			}
			for (int i = 0; i < pointnum; i++) {
				DataCanbus.sMultiTouchController.updatePointer(i,
						((data[start + 4 + i * 5] << 8) & 0xFF00)
								| (data[start + 5 + i * 5] & 0xff),
						((data[start + 6 + i * 5] << 8) & 0xFF00)
								| (data[start + 7 + i * 5] & 0xff));
				// Each point is stored by index, and then its id is sent along with the capped
				// point count.
				DataCanbus.sMultiTouchController.sendCurrentState(
						data[start + 3 + i * 5], pointnum);
			}
			break;
		// Rear distances come from payload bytes 4 to 7, and front distances from bytes 0 to 3,
		// all read unsigned.
		case 0x68: {
			/* 后雷达 */
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance65(data[start + 6]&0xff));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance65(data[start + 7]&0xff));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance65(data[start + 8]&0xff));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance65(data[start + 9]&0xff));
			/*前雷达*/
			int Fl 	= data[start + 2] &0xFF;
			int Fml = data[start + 3] &0xFF;
			int Fmr = data[start + 4] &0xFF;
			int Fr 	= data[start + 5] &0xFF;
			// All four front bytes at 0xFF hide the radar. Otherwise, any change from the previous
			// frame shows it, but only when not reversing, and starts the once-per-second
			// CONTROL_CAR_RADAR tick.
			if (Fl == 0xFF && Fml == 0xFF && Fmr == 0xFF && Fr == 0xFF) {
				HandlerMain.radar(0);
			} else if (Type1Xp1Data.RadarFl != Fl|| Type1Xp1Data.RadarFml != Fml
					|| Type1Xp1Data.RadarFmr != Fmr || Type1Xp1Data.RadarFr != Fr) {
				if (mbackCar == 0) {
					HandlerMain.radar(1);
					Type1Xp1Data.radarnum = 8;
					// 定时器运行
					HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
				}
			}
			// 最后复制一下 作用 和之前进行对比
			Type1Xp1Data.RadarFl 	= Fl;
			Type1Xp1Data.RadarFml 	= Fml;
			Type1Xp1Data.RadarFmr 	= Fmr;
			Type1Xp1Data.RadarFr 	= Fr;

			// 前雷达
			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance65(data[start + 2]&0xff));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance65(data[start + 3]&0xff));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance65(data[start + 4]&0xff));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance65(data[start + 5]&0xff));
			
			break;
		}
		// Builds the version text from signed decimal bytes. Byte 3 is placed before byte 2
		// because each is prepended. Bytes 4 to 6 are each printed as two digits (5 becomes "05"),
		// then "_V" and bytes 8 to 10 follow; byte 7 is skipped.
		case 0x71: {
			String verstr = "";
			verstr = data[start + 2] + verstr;
			verstr = data[start + 3] + verstr;
			verstr = verstr+"_20"+(data[start + 4]/10)+(data[start + 4]%10);
			verstr = verstr+"_"+(data[start + 5]/10)+(data[start + 5]%10);
			verstr = verstr+"_"+(data[start + 6]/10)+(data[start + 6]%10);
			HandlerCanbus.canbusVer(verstr+"_V"+(data[start + 8])+(data[start + 9])+(data[start + 10]));
			break;
		}
		default:
			break;
		}

	}

	@Override
	public void in() {
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistAirControl = 0;
		CANBUS_INFO.mExistCarUI = 0;
		CANBUS_INFO.mExistCarVol = 0;
		CANBUS_INFO.mExistCarField = 0;
		CANBUS_INFO.mExistCarEq = 0;
		CANBUS_INFO.mExistRotating = 0;
		CANBUS_INFO.mExistParonama = 0;
		CANBUS_INFO.mHideRadio = 0;

		EventSound.NE_NAVI_SOUND_ON.addNotify(mCarSendNaviSound, 1);
		// Acts only when the voice state changes and no call is active (phone states 3 to 5). In
		// app 0xD it switches sound on with voice, and off only if navigation sound is also off.
		// In other apps it only switches back if it had been switched.
		EventSound.NE_VOICE_AUDIO.addNotify(mVoiceAudio = new INotify() {
			@Override
			public void onNotify(Object arg0) {
				if (VaSoundstate != DataSound.sVoiceOn) {// 状态未变化时不重复处理
					VaSoundstate = DataSound.sVoiceOn;

					// 蓝牙状态
					switch (DataBt.sPhoneState) {
					case 3: // 通话
					case 4: // 来电
					case 5: // 去电
						break;
					default:
						if (DataMain.sAppId == 0xD) {
							switch (DataSound.sVoiceOn) {
							case 1:
								SoundChangeTo(true);
								break;
							case 0:
								if (DataSound.sNaviSoundOn == 0) {// 若当前没有导航声音
									SoundChangeTo(false);
								}
								break;
							}
						} else {
							// 其他界面直接恢复
							if (SoundChangeFlag == true) {
								SoundChangeTo(false);
							}
						}
						break;
					}
				}
			}
		});
		// 通话
		EventBt.NE_PHONE_STATE.addNotify(BtPhoneState, 1);
		EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
		EventMain.NE_ARM_RESAT_ON.addNotify(mArmReset, 0);

	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		EventSound.NE_NAVI_SOUND_ON.removeNotify(mCarSendNaviSound);
		EventBt.NE_PHONE_STATE.removeNotify(BtPhoneState);
		EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
		EventMain.NE_ARM_RESAT_ON.removeNotify(mArmReset);
		EventSound.NE_VOICE_AUDIO.removeNotify(mVoiceAudio);
	}

	/**
	 * Only while app 0xD or the car video app is on top: phone states 3 to 5 switch sound over,
	 * and any other state switches it back.
	 */
	private Runnable BtPhoneState = new Runnable() {
		@Override
		public void run() {
			if (DataMain.sAppId == 0xD
					|| JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
				switch (DataBt.sPhoneState) {
				case 3: // 通话
				case 4: // 来电
				case 5: // 去电
					SoundChangeTo(true);
					break;
				default:
					SoundChangeTo(false);
					break;
				}
			}
		}
	};

	/**
	 * On each app id change, moving to any app other than 0xD switches sound back if it had been
	 * switched. The new id is then remembered, so a repeated id is ignored.
	 */
	private Runnable mCarDisNormal = new Runnable() {
		@Override
		public void run() {
			if (appId_prev != DataMain.sAppId) {
				if (DataMain.sAppId != 0xD) {
					ObjApp.getMsgView().msg(LogType.CANBUS, "DataMain.sAppId 22222222222222 = " + DataMain.sAppId);
					ObjApp.getMsgView().msg(LogType.CANBUS, "appId_prev 3333333333333 = " + appId_prev);
					if (SoundChangeFlag == true) {
						SoundChangeTo(false);
					}
				}
				appId_prev = DataMain.sAppId;
			}
		}
	};

	/**
	 * Writes the same MCU command as cmd type 0, with the fixed value 2.
	 */
	private Runnable mArmReset = new Runnable() {
		@Override
		public void run() {
			 
			ToolkitDev.writeMcu(0xE3, 0xA2, 1, 2);
		 
		}
	};

	int Soundstate = 0;
	/**
	 * In app 0xD, navigation sound on switches sound over, and off switches back only when
	 * sVaAudioOccupeid is 0. Outside that app it only switches back.
	 */
	private Runnable mCarSendNaviSound = new Runnable() {
		@Override
		public void run() {
			Soundstate = DataSound.sNaviSoundOn;
			ObjApp.getMsgView().msg(LogType.CANBUS, "mCarSendNaviSound DataSound.sNaviSoundOn= " + DataSound.sNaviSoundOn);
			if (DataMain.sAppId == 0xD) {
				switch (DataSound.sNaviSoundOn) {
				case 1:
					SoundChangeTo(true);
					break;
				case 0:
					if (DataMain.sVaAudioOccupeid == 0) {
						SoundChangeTo(false);
					}
					break;
				}
			} else {
				if (SoundChangeFlag == true) {
					SoundChangeTo(false);
				}
			}
		}
	};
	int VaSoundstate = 0;
	INotify mVoiceAudio;

	/**
	 * Recvflag is decremented before it is tested. After mAccOnOff sets it to 5, ticks see 4, 3, 2
	 * and 1 and resend ACC, adding the 0xF1/0x71 write while ACC is on. The tick that sees 0
	 * removes itself and leaves the value at 6.
	 */
	Runnable CONTROL_CAR_ACCON = new Runnable() {
		@Override
		public void run() {
			Recvflag--;
			if (Recvflag > 0) {
				ToolkitDev.writeMcu(0xE3, 0x81, 1, DataMain.sAccOn);
				if (DataMain.sAccOn == 1) {
					ToolkitDev.writeMcu(0xE3, 0xF1, 1, 0x71);
				}
			} else {
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 6;
			}
		}

	};
	boolean Audiojumpcarui = false;
	/**
	 * Tracks the last state written by SoundChangeTo, so repeated requests do not resend the MCU
	 * command.
	 */
	boolean SoundChangeFlag = false; // 当前是否已切换车机声音

	boolean SoundFlag = false;

	/**
	 * Requests made while ACC is off are dropped and the flag is left unchanged, so the same
	 * request after ACC returns will still be sent.
	 */
	private void SoundChangeTo(boolean on) {
		if (DataMain.sAccOn != 0 && SoundChangeFlag != on) {
			SoundChangeFlag = on;
			if (on) {
				ToolkitDev.writeMcu(0xE3, 0xA1, 1, 1);
			} else {
				ToolkitDev.writeMcu(0xE3, 0xA1, 1, 0);
			}
		}

	}

	int Recvflag = 0;
	Runnable mAccOnOff = new Runnable() {
		@Override
		// ACC 变化后每秒重发 ACC 状态，共四次
		public void run() {
			{
				HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;

			}

		}
	};

	/**
	 * Type 0 and type 1 forward one and two ints to the MCU, so ints must hold that many values.
	 * Type 6 forwards ints[0] under 0x3E9 only when sAirWindowEnable is 1. Other types are
	 * ignored.
	 */
	@Override
	public void cmd(int type, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		switch (type) {
		case 0:
			ToolkitDev.writeMcu(0xE3, 0xA2, 1, ints[0]);
			break;
		case 1:
			ToolkitDev.writeMcu(0xE3, 0xA4, 2, ints[0], ints[1]);
			break;
		case 6:
			if (DataCanbus.sAirWindowEnable == 1) {
				ModuleCallbackList.update(DataCanbus.MCLS, 0x3E9, ints[0]);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats,
			String[] strings) throws RemoteException {
		return null;
	}

	/**
	 * Sends the cached DataCanbus.DATA value for ids 0 to 98 straight to the new callback. Ids
	 * outside that range get nothing.
	 */
	@Override
	public void register(IModuleCallback callback, int moduleId,
			int eventFlag) throws RemoteException {
		if (moduleId >= 0 && moduleId < U_CNT_MAX) {
			ModuleCallbackList.update(callback, moduleId,
					new int[] { DataCanbus.DATA[moduleId] });
		}
	}

}
