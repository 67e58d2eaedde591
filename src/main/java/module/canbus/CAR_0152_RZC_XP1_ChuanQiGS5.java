/*
 * Adapts one CAN protocol to the head unit. onHandle dispatches each frame on its first byte and
 * turns the fields into HandlerCanbus data codes, key events, radar levels, outside temperature
 * and version info. cmd sends fixed MCU frames and persists a camera mode. in() declares which
 * features exist, starts the preferences tick and replays the stored camera mode; out() stops the
 * tick. Key frames share the lookup table and the CanKey/TemCanKey fields, so a release reuses the
 * row found at the last matched press. Radar frames store the message type and bar count in fields
 * before calling CarGetRadarDistance, which reads them.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.view.KeyEvent;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.HandlerMain;

import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

public class CAR_0152_RZC_XP1_ChuanQiGS5 extends CanbusBase {

	/**
	 * Preferences store keyed by the class's simple name; in() and out() add and remove its tick,
	 * and setCameraMode saves through it with putDelay.
	 */
	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);

	/**
	 * Exclusive upper bound of the update codes that register() answers with a stored value.
	 */
	public static final int U_CNT_MAX = 98;

	// 参数
	private final int CAMERA_MODE = 1;
	/**
	 * Static, so the last mode set is shared by every instance of this class.
	 */
	private static int mCameraMode;

	// CAN 按键码 -> 按键事件码
	int[][] KeyCanKeyTable = { { 0x11, 2 },
			{ 0x12, 4 },
			{ 0x13, 3 },
			{ 0x14, 7 },
			{ 0x15, 8 },
			{ 0x16, 12 },
			{ 0x17, 29 },
			{ 0x18, 6 },

			{ 0x30, 18 },
			{ 0x31, 26 },
			{ 0x32, 13 },

			{ 0x81, 25 },
			{ 0x82, 11 },
			{ 0x83, 5 },
			{ 0x84, 2 },
			{ 0x85, 21 },
			{ 0x86, 3 },
			{ 0x87, 4 },
			{ 0x88, 55 },
			{ 0x89, 12 },
			{ 0x8A, 1 },
			{ 0x8B, 38 },
			{ 0x8C, 6 },
			{ 0x8D, 76 },
			{ 0x8E, 13 },

			{ 0xA1, 40 },
			{ 0xA2, 41 },
			{ 0xA3, 42 },
			{ 0xA4, 43 },
			{ 0xA5, 44 },
			{ 0xA6, 45 },
			{ 0xA7, 39 },
			{ 0xA8, 64 },
			{ 0xA9, 18 },
			{ 0xAA, 13 },

	};

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = null;

		// 参数
		CANBUS_INFO.mExistDoor = 0;
		// Only the air flag is set; door, outside temperature and rotation are declared absent.
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;

		mSph.addTick();
		// Replays the stored mode to the MCU at start; with nothing stored the default 0 is sent,
		// which lies below the 1-5 range that cmd 1005 produces.
		setCameraMode(mSph.get(CAMERA_MODE, 0));

	}

	@Override
	public void out() {
		mSph.removeTick();
	}

	@Override
	public void cmd(final int what, final int[] args_0, final float[] args_1, final String[] args_2) throws RemoteException {

		switch (what) {

		case 1003:
			// Sends a fixed MCU frame; -126 is the signed form of byte 0x82.
			ToolkitDev.writeMcu(0xE3, -126, 0x01, 0x01);

			break;

		case 1005: // 同步模式
			if (args_0 != null && args_0.length > 0) {
				// The incoming value is shifted up by one and clamped to 1-5: 0 becomes 1, and 7
				// becomes 8 and is cut to 5. Null or empty arguments do nothing.
				int state = args_0[0] + 1;
				if (state < 1) {
					state = 1;
				} else if (state > 5) {
					state = 5;
				}
				setCameraMode(state);

			}

			break;

		default:
			break;
		}
	}

	@Override
	public ModuleObject get(final int what, final int[] args_0, final float[] args_1, final String[] args_2) throws RemoteException {
		// No queries are answered; every code returns null.
		return null;
	}

	@Override
	public void register(final IModuleCallback callbackFun, final int updateCode, final int flag) throws RemoteException {
		switch (updateCode) {

		default:
			// Any code in 0..U_CNT_MAX-1 gets its current DataCanbus.DATA value pushed to the new
			// callback at once; other codes are accepted without a reply.
			if (updateCode >= 0 && updateCode < U_CNT_MAX) {
				ModuleCallbackList.update(callbackFun, updateCode, new int[] { DataCanbus.DATA[updateCode] });
			}

			break;
		}
	}

	@Override
	public void onHandle(byte[] buf, int off, int len) {
		// The first byte is the frame type; off+1 is never read, so fields start at off+2.
		switch (buf[off]) {
		case 0x10: {
			HandlerCanbus.update(56, new int[] { buf[off + 2] & 0xff });

			// Bit 7 of byte 3 is inverted before publishing, so 0x80 gives 0. Bits 6, 5, 4, 3 and
			// 0 go out as they are, and bits 2 and 1 are ignored.
			HandlerCanbus.update(12, new int[] { 1 ^ ((buf[off + 3] >> 7) & 0x01) });
			HandlerCanbus.update(65, new int[] { (buf[off + 3] >> 6) & 0x01 });
			HandlerCanbus.update(16, new int[] { (buf[off + 3] >> 5) & 0x01 });
			HandlerCanbus.update(20, new int[] { (buf[off + 3] >> 4) & 0x01 });
			HandlerCanbus.update(18, new int[] { (buf[off + 3] >> 3) & 0x01 });
			HandlerCanbus.update(11, new int[] { (buf[off + 3] >> 0) & 0x01 });

			// Only the low nibble counts, and it is capped at 7: 0x03 stays 3, 0x0C becomes 7.
			int val = buf[off + 4] & 0x0f;
			if (val > 0x07) {
				val = 0x07;
			}
			HandlerCanbus.update(21, new int[] { val });

			// Two raw values become negative markers, 0x01 as -2 and 0x39 as -3; every other byte
			// is passed unsigned. Byte 6 below gets the same mapping for code 28.
			switch (buf[off + 5] & 0xff) {
			case 0x01:
				HandlerCanbus.update(27, new int[] { -2 });
				break;
			case 0x39:
				HandlerCanbus.update(27, new int[] { -3 });
				break;
			default:
				HandlerCanbus.update(27, new int[] { buf[off + 5] & 0xff });
				break;
			}

			switch (buf[off + 6] & 0xff) {
			case 0x01:
				HandlerCanbus.update(28, new int[] { -2 });
				break;
			case 0x39:
				HandlerCanbus.update(28, new int[] { -3 });
				break;
			default:
				HandlerCanbus.update(28, new int[] { buf[off + 6] & 0xff });
				break;
			}
		}
			break;
		case 0x12:
			// Key, radar and temperature frames are decoded only when analysis runs on the server;
			// frames 0x10, 0x31, 0x40 and 0x7D are always decoded.
			if (DataCanbus.isAnalysisByServer()) {
				int Key1Data = (buf[off + 2] & 0xFF);
				int Key2Data = (buf[off + 3] & 0xFF);
				CanKey = Key1Data & 0xFF;
				int i;
				// On exit i is the matching row, or the table length when nothing matched;
				// TemCanKey keeps the row of the last matched nonzero code for the release.
				for (i = 0; i < KeyCanKeyTable.length; i++) {

					if (CanKey == KeyCanKeyTable[i][0]) {
						if (CanKey != 0) {
							TemCanKey = i;
						}
						break;
					}
				}

				// For these canbus ids the press state comes from byte 3; for all other ids it
				// comes from the key byte itself.
				if ( (DataCanbus.sCanbusId == 0x103) 
						|| (DataCanbus.sCanbusId == 0x10118)
						|| (DataCanbus.sCanbusId == 0x30118)
						|| (DataCanbus.sCanbusId == 0x40118)
						|| (DataCanbus.sCanbusId == 0x197)
						|| (DataCanbus.sCanbusId == 0x10197 ))
				{
					if ((Key2Data & 0xFF) != 0) {
						if (i < KeyCanKeyTable.length) {
							HandlerAnalysis.keyEvent(
									KeyCanKeyTable[i][1],
									KeyEvent.ACTION_DOWN);
						}

					} else {
						// The loop ends with i at most the table length, so a release always
						// reports the row in TemCanKey; before any match that is the int default
						// 0, the first row.
						if (i <= KeyCanKeyTable.length) {
							HandlerAnalysis.keyEvent(
									KeyCanKeyTable[TemCanKey][1],
									KeyEvent.ACTION_UP);
						}
					}
				}
				else{

				if ((Key1Data & 0xFF) != 0) {
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(
								KeyCanKeyTable[i][1],
								KeyEvent.ACTION_DOWN);
					}

				} else {
					if (i <= KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(
								KeyCanKeyTable[TemCanKey][1],
								KeyEvent.ACTION_UP);
					}
				}
				}
			}
			break;
		case 0x31:// 机器版本
			// Skipped once a 0x7D sub-type 8 frame has supplied the version; byte 3 is passed
			// before byte 2.
			if (!recguij) {
				HandlerCanbus.HandguijNew5(buf[off + 3], buf[off + 2], 30 << 8, true, 0x13 << 8);
			}

			break;
		case 0x32:// 雷达信号
			if (DataCanbus.isAnalysisByServer()) {
				// Type and bar count are stored first because CarGetRadarDistance reads them from
				// these fields for each of the four sensor bytes that follow.
				CarRadarMessageType = buf[off + 2] & 0xFF;
				CarRadarBarNum = buf[off + 3] & 0xFF;
				// Bytes 4 to 7 go, in order, to radarRl, radarRml, radarRmr and radarRr; frame
				// 0x33 feeds the radarF handlers the same way.
				HandlerMain.radarRl(CarGetRadarDistance(buf[off + 4] & 0xFF));
				HandlerMain.radarRml(CarGetRadarDistance(buf[off + 5] & 0xFF));
				HandlerMain.radarRmr(CarGetRadarDistance(buf[off + 6] & 0xFF));
				HandlerMain.radarRr(CarGetRadarDistance(buf[off + 7] & 0xFF));
			}
			break;
		case 0x33:// 雷达信号
			if (DataCanbus.isAnalysisByServer()) {
				CarRadarMessageType = buf[off + 2] & 0xFF;
				CarRadarBarNum = buf[off + 3] & 0xFF;
				HandlerMain.radarFl(CarGetRadarDistance(buf[off + 4] & 0xFF));
				HandlerMain.radarFml(CarGetRadarDistance(buf[off + 5] & 0xFF));
				HandlerMain.radarFmr(CarGetRadarDistance(buf[off + 6] & 0xFF));
				HandlerMain.radarFr(CarGetRadarDistance(buf[off + 7] & 0xFF));
			}
			break;
		case 0x40: {
			// Raw byte minus one, clamped to 0-4: raw 0 gives 0, raw 3 gives 2, raw 9 gives 4.
			int AirT = (buf[off + 2] & 0xFF) - 1;

			if (AirT < 0) {
				AirT = 0;
			} else if (AirT > 4) {
				AirT = 4;
			}
			HandlerCanbus.update(1013, new int[] { AirT });
		}
			break;
		case 0x50: {
			if (!DataCanbus.isAnalysisByServer()) {
				return;
			}
			int Key1Data = (buf[off + 2] & 0xFF);
			int Key2Data = (buf[off + 3] & 0xFF);
			int tmp = Key1Data;
			// ORing in 0x80 moves the code into the upper table rows, so raw 0x01 looks up 0x81.
			CanKey = (Key1Data & 0xFF) | 0x80;
			int i;
			for (i = 0; i < KeyCanKeyTable.length; i++) {

				if (CanKey == KeyCanKeyTable[i][0]) {
					if (CanKey != 0) {
						TemCanKey = i;
					}
					break;
				}
			}

			// Raw codes 0x10 and 0x12 raise the volume and 0x11 and 0x13 lower it, by the count in
			// byte 3, and send no key event; their 0x90-0x93 lookups match no row.
			if ((tmp >= 0x10) && (tmp <= 0x13)) {
				if ((tmp == 0x10) || (tmp == 0x12)) {
					// 音量加
					HandlerAnalysis.volPlus(Key2Data & 0xFF);
				} else {
					// 音量减
					HandlerAnalysis.volMinus((Key2Data & 0xFF));
				}

			} else {
				// Same press and release rules as frame 0x12.
				if ( (DataCanbus.sCanbusId == 0x103) 
						|| (DataCanbus.sCanbusId == 0x10118)
						|| (DataCanbus.sCanbusId == 0x30118)
						|| (DataCanbus.sCanbusId == 0x40118)
						|| (DataCanbus.sCanbusId == 0x197)
						|| (DataCanbus.sCanbusId == 0x10197 ))
				{
					if ((Key2Data & 0xFF) != 0) {
						if (i < KeyCanKeyTable.length) {
							HandlerAnalysis.keyEvent(
									KeyCanKeyTable[i][1],
									KeyEvent.ACTION_DOWN);
						}

					} else {
						if (i <= KeyCanKeyTable.length) {
							HandlerAnalysis.keyEvent(
									KeyCanKeyTable[TemCanKey][1],
									KeyEvent.ACTION_UP);
						}
					}
				}
				else{
				
				if ((Key1Data & 0xFF) != 0) {
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(
								KeyCanKeyTable[i][1],
								KeyEvent.ACTION_DOWN);
					}

				} else {
					if (i <= KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(
								KeyCanKeyTable[TemCanKey][1],
								KeyEvent.ACTION_UP);
					}
				}
				}
			}
		}
			break;
		case 0x55:
			if (DataCanbus.isAnalysisByServer()) {
				// Byte 9 is the outside temperature; 0xFF means nothing is published.
				int Tout = (buf[off + 9] & 0xFF);
				int temperature = 0;
				if (Tout != 0xff) {
					if (Tout < 0x28) {
						// 0x28 maps to 1000 and each step adds 10: 0x20 gives 920 and 0x2A gives
						// 1020. Raw values above 0xC8 leave temperature at 0, which is still sent.
						temperature = 1000 - (0x28 - Tout) * 10;
					} else if (Tout >= 0x28 && Tout <= 0xc8) {
						temperature = 1000 + (Tout - 0x28) * 10;
					}

					HandlerMain.tempOut(temperature);
				}
			}
			break;

		case 0x7d: // 360
			switch (buf[off + 2] & 0xFF) {
			case 1:
				// A system property, default 0, picks which of two handlers receives bits 3 and 4
				// of byte 3.
				int flag = SystemProperties.getInt("persist.fyt.leftrightlighttype", 0);
				if (flag == 0) {
					Type1Xp1Data.CanbusRightAndLeft360View((buf[off + 3] >> 3) & 0x01, (buf[off + 3] >> 4) & 0x01, 0);
				} else {
					Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((buf[off + 3] >> 3) & 0x01, (buf[off + 3] >> 4) & 0x01, 0);
				}
				break;
			case 3:
				// Little-endian 16-bit value, byte 3 low and byte 4 high, divided by 100 with
				// truncation: bytes 0x10 and 0x27 give 10000, then 100.
				int speed = (((buf[off + 4] << 8) & 0xFF00) | (buf[off + 3] & 0xff)) / 100;

				HandlerCanbus.update(1031, new int[] { speed });
				// The same speed also goes straight to the MCLS callbacks under code 1049,
				// preceded by a 1.
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[] { 1, speed }, null, null);
				break;
			case 8:// 机器版本
				HandlerCanbus.HandguijNew(buf[off + 3], buf[off + 4], true, 0x21c);
				// From now on frame 0x31 is ignored; nothing in this class clears the flag.
				recguij = true;
				break;

			default:
				break;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Set by 0x7D sub-type 8 and checked by frame 0x31.
	 */
	boolean recguij;

	/**
	 * Converts a raw sensor byte into a level using CarRadarMessageType and CarRadarBarNum as left
	 * by the last 0x32/0x33 frame; any other message type returns 0.
	 */
	private int CarGetRadarDistance(int data) {
		int RadarInt = 0;

		if (CarRadarMessageType == 0x01) {
			if((DataCanbus.sCanbusId == 0x103) 
					|| (DataCanbus.sCanbusId == 0x10118)
					|| (DataCanbus.sCanbusId == 0x30118)
					|| (DataCanbus.sCanbusId == 0x40118)
					|| (DataCanbus.sCanbusId == 0x197)
					|| (DataCanbus.sCanbusId == 0x10197 ))
			{
				switch (data) {
				case (0x7f):
				case (0xff):
					RadarInt = 0x0a;
					break;
					default:
						// For these ids 0x7F and 0xFF mean 10; other values become tenths minus 2,
						// so 50 gives 3 and 15 gives -1.
						RadarInt = (data / 10 - 0x02);
						break;				
			}	
		}else{
			switch (data) {
			case 0:
			case 10:
				// For other ids, 0 and 10 both give 10 and the rest are lowered by one, so 4 gives
				// 3.
				RadarInt = 10;
				break;
			default:
				RadarInt = data - 1;
				break;
			}

		}
		} else if (CarRadarMessageType == 0x00) {

			// Type 0 scales by bar count. Above 10, the value is divided by count/10, so 20 bars
			// and 8 give 4, and 11-19 bars divide by 1; a count of 0 gives 0.
			if ((CarRadarBarNum > 10) || (CarRadarBarNum <= 0)) {
				int ens = (CarRadarBarNum / 10);
				if (ens != 0) {
					RadarInt = (data / ens);
				}
			} else {
				// Counts 1-10 multiply by 10/count in integer math: 4 bars gives factor 2, 3 bars
				// gives factor 3.
				RadarInt = data * (10 / CarRadarBarNum);
			}
		}
		return RadarInt;
	}

	/**
	 * Set by frames 0x32/0x33 just before the four distance conversions.
	 */
	int CarRadarBarNum;
	int CarRadarMessageType;
	/**
	 * CanKey holds the last looked-up code; TemCanKey holds the table row of the last matched
	 * press, reused by the release events of frames 0x12 and 0x50.
	 */
	int CanKey;
	int TemCanKey;

	private void setCameraMode(int mode) {
		mCameraMode = mode;
		// -57 is the signed form of byte 0xC7; the mode is sent on every call but saved only when
		// it differs from the stored value.
		ToolkitDev.writeMcu(0xE3, -57, 0x01, (byte) mCameraMode);
		if (mSph.get(CAMERA_MODE, 0) != mCameraMode) {
			mSph.putDelay(CAMERA_MODE, mCameraMode);
		}
	}



}
