/*
 * Connects a car's panel and air-control protocol to the head unit. parseFrame switches on the
 * first byte of each frame and turns it into key states, CanbusUtil params, radar levels, an
 * outside temperature and a display name, while cmd and cmdAirToCanbus turn UI requests into MCU
 * writes. Air requests go out through sendPanelKey as a six-byte key mask that is held for 50 ms
 * and then released. onInit sets the settings and queues timeSyncTask, and for two car ids it
 * hooks stateTask to radio, app, MCU and ACC events so that sendAirState reports the current
 * source. onRelease removes all of these.
 */
package module.canbus;

import app.canbus.*;

import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ObjApp;
import util.Utils;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.radio.DataRadio;
import module.radio.EventRadio;
import util.ModuleCallbackList;
import dev.ToolkitDev;
import module.canbus.analysis.Type1Xp1Data;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;

import util.log.LogType;

/**
 * 空调面板模块
 */
public class CAR_0452_OD_Zotye_T700 extends BaseModule {
	/**
	 * Registered in onInit only for the two listed car models; onRelease removes it from every
	 * queue regardless.
	 */
	public Runnable stateTask = new Runnable() {
		// Runs on any of the five events it is hooked to, and each time it sends the whole current
		// state, not just the part that changed.
		@Override
		public void run() {
			CAR_0452_OD_Zotye_T700.sendAirState();
		}
	};

	/**
	 * The last panel code seen in a 0x20 frame. It is stored before the table search, which
	 * compares against it.
	 */
	public int airCode = 0;

	/**
	 * Each row is {panel code, key code}. Codes 0x05 and 0x10 both give key 18, and codes 0x07 and
	 * 0x11 both give key 2.
	 */
	public int[][] codeTable = { { 0x01, 7 }, { 0x02, 8 }, { 0x03, 4 }, { 0x04, 3 },
			{ 0x05, 18 }, { 0x06, 12 }, { 0x07, 2 }, { 0x08, 26 },
			{ 0x09, 0 }, { 0x0A, 1 }, { 0x0B, 6 }, { 0x0C, 24 }, { 0x0D, 54 },
			{ 0x0E, 5 }, { 0x0F, 55 }, { 0x10, 18 }, { 0x11, 2 }, { 0x12, -1 },
			{ 0x13, -1 }, { 0x14, 13 } };

	public int matchedIndex = 0xFF;
	public int pendingCount = 0;
	public int pendingFlag = 0;

	/**
	 * With ACC off (accOn == 0) only a two-byte zero payload is sent and the per-app state is
	 * skipped.
	 */
	public static void sendAirState() {
		if (DataMain.sAccOn == 0) {
			// Every write in this method uses command -64, whose low byte is 0xC0. The branches
			// differ only in their payload.
			ToolkitDev.writeMcu(0xE3, -64, 2, 0, 0);
			return;
		}

		// DataMain.sAppId picks the payload, and its first data byte is 0x01, 0x0C, 0x08, 0x05 or
		// 0x06 for the listed apps and 0x0D for any other.
		switch (DataMain.sAppId) {
		case 1:
			// For app 1 the band and frequency are read from DataRadio at the moment of sending,
			// so the stateTask hooks on band and frequency keep this payload current.
			int t_homeState = DataRadio.sBand;
			// hourFlag is 0x10 only when hourFormat is 0 or 1, and 0 for any other value.
			int hourFlag = (t_homeState == 0 || t_homeState == 1) ? 0x10 : 0;
			int timeOfDay = DataRadio.sFreq;
			// timeOfDay goes low byte first: 0x0123 is sent as 0x23, 0x01.
			ToolkitDev.writeMcu(0xE3, -64, 0x05, 0x01, 0x01,
					hourFlag, timeOfDay & 0xFF, (timeOfDay >> 8) & 0xFF);
			break;
		case 5:
			ToolkitDev.writeMcu(0xE3, -64, 0x02, 0x0C, 0x00);
			break;
		case 8:
		case 10:
			ToolkitDev.writeMcu(0xE3, -64, 0x03, 0x08, 0x02,
					DataMain.extraPayload);
			break;
		case 12:
			ToolkitDev.writeMcu(0xE3, -64, 0x02, 0x05, 0x00);
			break;
		case 7:
			ToolkitDev.writeMcu(0xE3, -64, 0x02, 0x06, 0x00);
			break;
		default:
			ToolkitDev.writeMcu(0xE3, -64, 0x02, 0x0D, 0x00);
			break;
		}
	}

	/**
	 * Each command compares the requested state with the current one in DataCanbus.DATA and sends
	 * a panel key only when they differ, so the key acts as a toggle. For example, command 33 with
	 * values[1] = 1 sends mask 128 in byte 0 only while DATA[10] is 0. A DATA value other than 0
	 * or 1 sends nothing in either direction.
	 */
	@Override
	public void cmdAirToCanbus(int[] values) {
		// Frames with fewer than two values are ignored; values[1] is the requested state.
		if (values != null && values.length >= 2) {
			int command = values[0];
			ObjApp.getMsgView().log(LogType.CANBUS, "Air codeCmd = " + values[0] + "      value = " + values[1]);
			// 仅当当前状态与请求不一致时才发送按键
			switch (command) {
			case 33:
				if (values[1] != 0) {
					if (DataCanbus.DATA[10] == 0) {
						sendPanelKey(128, 0);
					}
				} else if (DataCanbus.DATA[10] == 1) {
					sendPanelKey(128, 0);
				}
				break;
			case 34:
				if (values[1] != 0) {
					if (DataCanbus.DATA[11] == 0) {
						sendPanelKey(2, 0);
					}
				} else if (DataCanbus.DATA[11] == 1) {
					sendPanelKey(2, 0);
				}
				break;
			case 35:
				if (values[1] != 0) {
					if (DataCanbus.DATA[13] == 0) {
						sendPanelKey(32, 0);
					}
				} else if (DataCanbus.DATA[13] == 1) {
					sendPanelKey(32, 0);
				}
				break;
			case 36:
				if (values[1] != 0) {
					if (DataCanbus.DATA[65] == 0) {
						sendPanelKey(16, 0);
					}
				} else if (DataCanbus.DATA[65] == 1) {
					sendPanelKey(16, 0);
				}
				break;
			// Command 37 is the only on/off toggle here that uses byte 1, with mask 4 for both
			// directions.
			case 37:
				if (values[1] != 0) {
					if (DataCanbus.DATA[16] == 0) {
						sendPanelKey(4, 1);
					}
				} else if (DataCanbus.DATA[16] == 1) {
					sendPanelKey(4, 1);
				}
				break;
			case 38:
				if (values[1] != 0) {
					if (DataCanbus.DATA[12] == 0) {
						sendPanelKey(4, 0);
					}
				} else if (DataCanbus.DATA[12] == 1) {
					// The off branch sends mask 8, not the mask 4 used by the on branch.
					sendPanelKey(8, 0);
				}
				break;
			case 39:
				// Only -2 and -1 send a key (mask 1 or 2 in byte 1); any other value sends
				// nothing.
				if (values[1] == -2) {
					sendPanelKey(1, 1);
				} else if (values[1] == -1) {
					sendPanelKey(2, 1);
				}
				break;
			case 41:
				// Any nonzero value sends mask 2 and zero sends mask 1, in byte 3 here and byte 4
				// below.
				if (values[1] != 0) {
					sendPanelKey(2, 3);
				} else {
					sendPanelKey(1, 3);
				}
				break;
			case 42:
				if (values[1] != 0) {
					sendPanelKey(2, 4);
				} else {
					sendPanelKey(1, 4);
				}
				break;
			// Command 59 never checks DATA, so every nonzero request sends mask 64 again, and zero
			// sends nothing.
			case 59:
				if (values[1] != 0) {
					sendPanelKey(64, 0);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The screen orientation and the car id are read only once, here, so a later rotation or
	 * change of sCanbusId does not change enabled or the stateTask hooks.
	 */
	@Override
	public void onInit() {
		EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);

		this.settings.allowedPackages = new String[] { "com.valdetra.canbus" };
		this.settings.modeE = 1;
		this.settings.modeF = 1;
		this.settings.modeG = 1;
		this.settings.priority = 0;
		// enabled is cleared and then set, so it ends at 1 unless the portrait check below clears
		// it.
		this.settings.enabled = 0;
		this.settings.lockFlag = 0;
		this.settings.enabled = 1;
		// timeSyncTask is declared below this method, but field initialisers run when the object
		// is built, so it is already set when onInit is called.
		CanbusUtil.addToQueue(this.timeSyncTask);

		int orientation = App.getInstance().getResources().getConfiguration().orientation;
		// Orientation 1 is Configuration.ORIENTATION_PORTRAIT, so the module stays disabled in
		// portrait.
		if (orientation == 1) {
			this.settings.enabled = 0;
		}

		// Only these two ids hook stateTask. For other ids this class never triggers sendAirState.
		if (DataCanbus.sCanbusId == 12386756
				|| DataCanbus.sCanbusId == 12452292) {
			EventRadio.NE_RADIO_BAND.addNotify(this.stateTask, 1);
			EventRadio.NE_RADIO_FREQ.addNotify(this.stateTask, 1);
			EventMain.NE_APP_ID.addNotify(this.stateTask, 1);
			EventMain.NE_MCU_ON.addNotify(this.stateTask, 1);
			EventMain.NE_ACC_ON.addNotify(this.stateTask, 1);
		}

		this.settings.keyCodes = new int[] { 33, 34, 35, 36, 37, 38, 39, 41,
				42, 55, 56, 59, 60, 61, 68 };
	}

	/**
	 * Ids 0 to 2 pass values straight to the MCU, 3 opens the air screen, and 1003 and 1005 send
	 * on command -125 (low byte 0x83). Any other id does nothing.
	 */
	@Override
	public void cmd(int cmdId, int[] values, float[] floats,
			String[] strings) {
		switch (cmdId) {
		// Cases 0 to 2 index values without a null check: case 0 needs at least six entries, cases
		// 1 and 2 need two.
		case 0:
			// Example: values {1, 2, 3, 4, 5, 6} writes 0xE3, 0xC7, 6, 1, 2, 3, 4, 5, 6. This is
			// the command sendPanelKey uses, but here there is no timed release afterwards.
			ToolkitDev.writeMcu(0xE3, 0xC7, 6, values[0],
					values[1], values[2], values[3], values[4], values[5]);
			break;
		case 1:
			ToolkitDev.writeMcu(0xE3, 0xC6, 2, values[0],
					values[1]);
			break;
		case 2:
			ToolkitDev.writeMcu(0xE3, 0x90, 2, values[0],
					values[1]);
			break;
		case 3:
			openFrontAirActivity();
			break;
		// Only a non-empty array matters here; the byte sent is always 5, whatever values[0]
		// holds.
		case 1003:
			if (values != null && values.length > 0) {
				ToolkitDev.writeMcu(0xE3, -125, 1, 5);
			}
			break;
		case 1005:
			if (values != null && values.length > 0) {
				// The first value is shifted by one, so values[0] = 0 is sent as 1.
				ToolkitDev.writeMcu(0xE3, -125, 1,
						values[0] + 1);
				break;
			}
			break;
		}
	}

	/**
	 * The id is masked with 0xFF, so ids above 0x7F can still match a case written as an unsigned
	 * value.
	 */
	@Override
	public void parseFrame(byte[] data, int offset, int length) {
		// Every case reads fixed offsets past offset, so the frame must be long enough for its
		// command.
		int command = data[offset] & 0xFF;
		switch (command) {
		// Byte offset + 2 is the panel code and offset + 3 the action: 1 press, 0 release, and any
		// other value changes only airCode and matchedIndex.
		case 0x20:
			// 面板按键
			int code = data[offset + 2] & 0xFF;
			int action = data[offset + 3] & 0xFF;
			airCode = code;
			// If no entry matches, btnIndex ends at codeTable.length and the press below is
			// skipped.
			int btnIndex = 0;
			// Example: code 0x0D stops at row 12, so matchedIndex becomes 12 and a press sends key
			// 54.
			while (btnIndex < codeTable.length) {
				if (airCode == codeTable[btnIndex][0]) {
					if (airCode != 0) {
						// matchedIndex keeps the pressed row so the release frame can clear the
						// same key; 0xFF means none.
						matchedIndex = btnIndex;
					}
					break;
				}
				btnIndex++;
			}
			// Codes 0x12 and 0x13 return before the key-state step, so their -1 table entries are
			// never sent.
			if (airCode == 0x12) {
				// 打开空调界面
				if (action == 1) {
					openFrontAirActivity();
				}
				return;
			}
			if (airCode == 0x13) {
				// 打开PM2.5界面
				if (action == 1) {
					openPm25Activity();
				}
				return;
			}
			// 按键状态
			if (action == 1) {
				// 按下
				if (btnIndex < codeTable.length) {
					CanbusKeys.setKeyState(codeTable[btnIndex][1],
							0);
				}
			} else if (action == 0) {
				// 抬起
				if (matchedIndex < codeTable.length && matchedIndex != 0xFF) {
					CanbusKeys.setKeyState(
							codeTable[matchedIndex][1], 1);
				}
				matchedIndex = 0xFF;
			}
			break;
		case 0x41:
			// The high nibble of byte 2 gives 0 to 15; bits 3 and 2 are single flags.
			CanbusUtil.setParam(106, (data[offset + 2] >> 4) & 0x0F);
			CanbusUtil.setParam(107, (data[offset + 2] >> 3) & 1);
			CanbusUtil.setParam(108, (data[offset + 2] >> 2) & 1);
			CanbusUtil.setParam(109, data[offset + 3] & 0xFF);

			// Bytes offset + 4 to offset + 8 pass through unchanged as params 126 to 130.
			CanbusUtil.setParam(126, data[offset + 4] & 0xFF);
			CanbusUtil.setParam(127, data[offset + 5] & 0xFF);
			CanbusUtil.setParam(128, data[offset + 6] & 0xFF);
			CanbusUtil.setParam(129, data[offset + 7] & 0xFF);
			CanbusUtil.setParam(130, data[offset + 8] & 0xFF);
			break;

		// Each value has 12 bits: the low nibble of the second byte goes above the first byte. For
		// example, 0x45 at offset + 3 and 0x13 at offset + 4 give 0x345 = 837.
		case 0x42:
			CanbusUtil.setParam(110,
					((data[offset + 4] << 8) & 0xF00) | (data[offset + 3] & 0xFF));
			CanbusUtil.setParam(111,
					((data[offset + 6] << 8) & 0xF00) | (data[offset + 5] & 0xFF));
			// Bits 0 to 2 and 3 to 5 of offset + 7 each give a value from 0 to 7. Bits 6 and 7 are
			// not read.
			CanbusUtil.setParam(112, (data[offset + 7] >> 0) & 7);
			CanbusUtil.setParam(113, (data[offset + 7] >> 3) & 7);
			break;
		// Bits 7 to 2 of each of the two bytes give one flag each. Bits 1 and 0 are not read.
		case 0x39:
			CanbusUtil.setParam(114, (data[offset + 2] >> 7) & 1);
			CanbusUtil.setParam(115, (data[offset + 2] >> 6) & 1);
			CanbusUtil.setParam(116, (data[offset + 2] >> 5) & 1);
			CanbusUtil.setParam(117, (data[offset + 2] >> 4) & 1);
			CanbusUtil.setParam(118, (data[offset + 2] >> 3) & 1);
			CanbusUtil.setParam(119, (data[offset + 2] >> 2) & 1);

			CanbusUtil.setParam(120, (data[offset + 3] >> 7) & 1);
			CanbusUtil.setParam(121, (data[offset + 3] >> 6) & 1);
			CanbusUtil.setParam(122, (data[offset + 3] >> 5) & 1);
			CanbusUtil.setParam(123, (data[offset + 3] >> 4) & 1);
			CanbusUtil.setParam(124, (data[offset + 3] >> 3) & 1);
			CanbusUtil.setParam(125, (data[offset + 3] >> 2) & 1);
			break;
		// Byte offset + 2 goes first and offset + 3 second. The other three arguments are the same
		// for every frame.
		case 0x29:
			HandlerCanbus.HandguijNew5(data[offset + 2], data[offset + 3],
					32768, false, 8860);
			break;
		case 0x21:
			// Bits 7 to 0 of byte 2 fill params 10 to 16, with bit 3 going to param 45 and bit 1
			// to param 65.
			CanbusUtil.setParam(10, (data[offset + 2] >> 7) & 1);
			CanbusUtil.setParam(11, (data[offset + 2] >> 6) & 1);
			CanbusUtil.setParam(12, (data[offset + 2] >> 5) & 1);
			CanbusUtil.setParam(13, (data[offset + 2] >> 4) & 1);
			CanbusUtil.setParam(45, (data[offset + 2] >> 3) & 1);
			CanbusUtil.setParam(14, (data[offset + 2] >> 2) & 1);
			CanbusUtil.setParam(65, (data[offset + 2] >> 1) & 1);
			CanbusUtil.setParam(16, (data[offset + 2] >> 0) & 1);
			// Bits 7 to 5 of offset + 3 are flags, and its low nibble is a value from 0 to 15. Bit
			// 4 is not read.
			CanbusUtil.setParam(18, (data[offset + 3] >> 7) & 1);
			CanbusUtil.setParam(19, (data[offset + 3] >> 6) & 1);
			CanbusUtil.setParam(20, (data[offset + 3] >> 5) & 1);
			CanbusUtil.setParam(21, (data[offset + 3] >> 0) & 15);
			// 0 和 0x1F 为特殊值，可通过系统属性交换左右两侧
			if (SystemProperties.getBoolean(
					"persist.fyt.reversetemp", false)) {
				// Raw 0 is stored as -2 and raw 0x1F as -3; all other bytes are stored unchanged.
				if ((data[offset + 4] & 0xFF) == 0) {
					CanbusUtil.setParam(28, -2);
				} else {
					if ((data[offset + 4] & 0xFF) == 0x1F) {
						CanbusUtil.setParam(28, -3);
					} else {
						CanbusUtil.setParam(28, data[offset + 4] & 0xFF);
					}
				}
				if ((data[offset + 5] & 0xFF) == 0) {
					CanbusUtil.setParam(27, -2);
				} else {
					if ((data[offset + 5] & 0xFF) == 0x1F) {
						CanbusUtil.setParam(27, -3);
					} else {
						CanbusUtil.setParam(27, data[offset + 5] & 0xFF);
					}
				}
			} else {
				// Without the property, offset + 4 feeds param 27 and offset + 5 feeds param 28,
				// with the same two special values.
				if ((data[offset + 4] & 0xFF) == 0) {
					CanbusUtil.setParam(27, -2);
				} else {
					if ((data[offset + 4] & 0xFF) == 0x1F) {
						CanbusUtil.setParam(27, -3);
					} else {
						CanbusUtil.setParam(27, data[offset + 4] & 0xFF);
					}
				}
				if ((data[offset + 5] & 0xFF) == 0) {
					CanbusUtil.setParam(28, -2);
				} else {
					if ((data[offset + 5] & 0xFF) == 0x1F) {
						CanbusUtil.setParam(28, -3);
					} else {
						CanbusUtil.setParam(28, data[offset + 5] & 0xFF);
					}
				}
			}
			// Only bits 4 and 3 of offset + 6 are read.
			CanbusUtil.setParam(58, (data[offset + 6] >> 4) & 1);
			CanbusUtil.setParam(53, (data[offset + 6] >> 3) & 1);
			// Offsets + 7 and + 8 each hold two 4-bit values, high nibble first. 0x3A gives 3 for
			// param 29 and 10 for param 30.
			CanbusUtil.setParam(29, (data[offset + 7] >> 4) & 15);
			CanbusUtil.setParam(30, (data[offset + 7] >> 0) & 15);
			CanbusUtil.setParam(31, (data[offset + 8] >> 4) & 15);
			CanbusUtil.setParam(32, (data[offset + 8] >> 0) & 15);
			break;
		case 0x27:
			// Linear scaling: raw byte 20 gives 20 * 5 + 650 = 750, and the range is 650 to 1925.
			HandlerMain.tempOut((data[offset + 3] & 0xFF) * 5 + 650);
			break;

		// Bytes 2 to 5 go to params 102 to 105 and bytes 6 to 9 to params 98 to 101, so the param
		// order does not follow the byte order.
		case 0x38:
			CanbusUtil.setParam(102, data[offset + 2] & 0xFF);
			CanbusUtil.setParam(103, data[offset + 3] & 0xFF);
			CanbusUtil.setParam(104, data[offset + 4] & 0xFF);
			CanbusUtil.setParam(105, data[offset + 5] & 0xFF);
			CanbusUtil.setParam(98, data[offset + 6] & 0xFF);
			CanbusUtil.setParam(99, data[offset + 7] & 0xFF);
			CanbusUtil.setParam(100, data[offset + 8] & 0xFF);
			CanbusUtil.setParam(101, data[offset + 9] & 0xFF);
			break;

		// Rear levels are converted with Type1Xp1Data.CarGetRadarDistance and shown with no change
		// check and no panel.
		case 0x22:
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[offset + 2] & 0xFF));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[offset + 3] & 0xFF));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[offset + 4] & 0xFF));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[offset + 5] & 0xFF));
			break;
		// The panel opens only when at least one of the four levels differs from the stored ones
		// and DataMain.sHostBackcar is 0.
		case 0x23: {
			int radarFl = data[offset + 2] & 0xFF;
			int radarFml = data[offset + 3] & 0xFF;
			int radarFmr = data[offset + 4] & 0xFF;
			int radarFr = data[offset + 5] & 0xFF;
			// 数值变化时显示面板，并启动隐藏倒计时
			if (radarFl == 0 && radarFml == 0 && radarFmr == 0 && radarFr == 0) {
				HandlerMain.radar(0);
			} else if ((Type1Xp1Data.RadarFl != radarFl
					|| Type1Xp1Data.RadarFml != radarFml
					|| Type1Xp1Data.RadarFmr != radarFmr
					|| Type1Xp1Data.RadarFr != radarFr)
					&& DataMain.sHostBackcar == 0) {
				HandlerMain.radar(1);
				Type1Xp1Data.radarnum = 4;
				CanbusKeys.addTask(Type1Xp1Data.CONTROL_CAR_RADAR);
			}
			// The last values are stored on every frame, so repeating an unchanged frame does not
			// reopen the panel.
			Type1Xp1Data.RadarFl = radarFl;
			Type1Xp1Data.RadarFml = radarFml;
			Type1Xp1Data.RadarFmr = radarFmr;
			Type1Xp1Data.RadarFr = radarFr;
			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(data[offset + 2] & 0xFF));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[offset + 3] & 0xFF));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[offset + 4] & 0xFF));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(data[offset + 5] & 0xFF));
			break;
		}
		case 0x24:
			// reverseFlag swaps which of bits 6 and 7 feeds params 1 and 2.
			if (DataCanbus.sDriverOnRight == 0) {
				CanbusUtil.setParam(1, (data[offset + 2] >> 6) & 1);
				CanbusUtil.setParam(2, (data[offset + 2] >> 7) & 1);
			} else {
				CanbusUtil.setParam(1, (data[offset + 2] >> 7) & 1);
				CanbusUtil.setParam(2, (data[offset + 2] >> 6) & 1);
			}
			// Bit 4 goes to param 3 and bit 5 to param 4 whatever the swap above chose.
			CanbusUtil.setParam(3, (data[offset + 2] >> 4) & 1);
			CanbusUtil.setParam(4, (data[offset + 2] >> 5) & 1);
			CanbusUtil.setParam(5, (data[offset + 2] >> 3) & 1);
			break;
		case 0x30:
			// Payload starts after two header bytes, so length must be at least 2; the bytes are
			// decoded with the platform default charset.
			CanbusUtil.setDisplayName(new String(data, offset + 2, length - 2));
			break;
		case 0x7D:
			int frontLightState = data[offset + 2] & 0xFF;
			boolean isOn = frontLightState == 1;
			// Only state 1 applies the light bits; any other state byte is ignored.
			if (isOn) {
				CommandPackets.applyLightStates(
						(data[offset + 3] >> 3) & 1,
						(data[offset + 3] >> 4) & 1, 0);
				// DataCanbus.MCLS receives the whole byte under type 1049, with 0x0B as the first
				// array element.
				ModuleCallbackList.update(DataCanbus.MCLS,
						1049, new int[] { 0x0B, data[offset + 3] & 0xFF },
						null, null);
			}
			break;
		}
	}

	/**
	 * Removes everything onInit added. It also removes CommandPackets.repeatTask through
	 * removeTask, although this class never adds that task itself.
	 */
	@Override
	public void onRelease() {
		CanbusUtil.removeFromQueue(this.timeSyncTask);
		EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
		CanbusKeys.removeTask(CommandPackets.repeatTask);
		EventRadio.NE_RADIO_FREQ.removeNotify(this.stateTask);
		EventRadio.NE_RADIO_BAND.removeNotify(this.stateTask);
		EventMain.NE_APP_ID.removeNotify(this.stateTask);
		EventMain.NE_MCU_ON.removeNotify(this.stateTask);
		EventMain.NE_ACC_ON.removeNotify(this.stateTask);
	}

	/**
	 * byteIndex 0 to 5 picks which of the six payload bytes carries keyMask; any other index sends
	 * only the release.
	 */
	public final void sendPanelKey(int keyMask, int byteIndex) {
		// 按键位写入指定字节，随后发送全零表示松开
		switch (byteIndex) {
		case 0:
			// -57 has the low byte 0xC7, the same command that sendValues case 0 sends.
			ToolkitDev.writeMcu(0xE3, -57, 6, keyMask, 0, 0, 0, 0, 0);
			break;
		case 1:
			ToolkitDev.writeMcu(0xE3, -57, 6, 0, keyMask, 0, 0, 0, 0);
			break;
		case 2:
			ToolkitDev.writeMcu(0xE3, -57, 6, 0, 0, keyMask, 0, 0, 0);
			break;
		case 3:
			ToolkitDev.writeMcu(0xE3, -57, 6, 0, 0, 0, keyMask, 0, 0);
			break;
		case 4:
			ToolkitDev.writeMcu(0xE3, -57, 6, 0, 0, 0, 0, keyMask, 0);
			break;
		case 5:
			ToolkitDev.writeMcu(0xE3, -57, 6, 0, 0, 0, 0, 0, keyMask);
			break;
		}
		// The key is held for 50 ms on the calling thread before the all-zero release.
		Utils.sleep(50L);
		// The release always clears all six bytes, so only one mask is held at a time, and the
		// whole call blocks the caller for at least 50 ms.
		ToolkitDev.writeMcu(0xE3, -57, 6, 0, 0, 0, 0, 0, 0);
	}

	/**
	 * Returns null for every query, so this module answers nothing through get.
	 */
	@Override
	public ModuleObject get(int query, int[] args, float[] floatArgs, String[] stringArgs) {
		return null;
	}

	/**
	 * flags is never read. Slots 0 to 130 index DataCanbus.DATA directly, so that array must hold
	 * at least 131 entries.
	 */
	@Override
	public void register(IModuleCallback request, int slot,
			int flags) {
			// Only slots 0 to 130 get an immediate reply with the current config value; other
			// slots get nothing.
			if( slot >= 0 ) {
				if( slot < 131 ) {
					ModuleCallbackList.update(request, slot, DataCanbus.DATA[slot]);
					return;
				}
			}
	}

	/**
	 * Sends the date and minute-level time to the MCU on command -126 (low byte 0x82). The time
	 * field is replaced on every run.
	 */
	public Runnable timeSyncTask = new Runnable() {
		public Time time;

		@Override
		public void run() {
			time = new Time(Time.getCurrentTimezone());
			time.setToNow();
			// Example: a year of 0x7A5 sends 0xA5 here and puts 7 in the low nibble of yearMonth.
			// With month index 11 the upper nibble is 12, which gives 0xC7.
			byte year = (byte)(time.year & 0xFF);
			// The upper nibble is the 1-based month (Time.month starts at 0), and the lower nibble
			// holds year bits 8 to 11.
			byte yearMonth = (byte)(((time.year >> 8) & 0x0F) | ((time.month + 1) << 4));
			// The length 2+4 = 6 matches the six bytes that follow. The last byte is always 0, so
			// seconds are never sent.
			ToolkitDev.writeMcu(0xE3, -126, 2+4, year, yearMonth,
					(byte)time.monthDay, (byte)time.hour, (byte)time.minute, 0);
		}
	};

	/**
	 * Starts the activity from the application context. Any exception is printed and swallowed, so
	 * the frame handler that called this still finishes normally.
	 */
	public final void openPm25Activity() {
		try {
			Intent intent = new Intent();
			intent.setClassName("com.valdetra.canbus",
					"com.valdetra.carinfo.od.dongnanv5.OD_Zotye_T700_Pm25");
			intent.addCategory("android.intent.category.DEFAULT");
			// 268435456 is FLAG_ACTIVITY_NEW_TASK, which is needed to start an activity from the
			// application context.
			intent.setFlags(268435456);
			App.getInstance().startActivity(intent);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * The same launch as openPm25Activity with a different target class. It is reached from cmd id
	 * 3 and from panel code 0x12 with action 1.
	 */
	public final void openFrontAirActivity() {
		try {
			Intent intent = new Intent();
			intent.setClassName("com.valdetra.canbus",
					"com.valdetra.carinfo.wc.ruijie15.ODZotyeT700FrontAirControlAct_SP");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.setFlags(268435456);
			App.getInstance().startActivity(intent);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
}
