/*
 * Decodes frames from a vehicle bus adapter and sends periodic and requested commands back through
 * ToolkitDev.writeMcu. onHandle switches on the frame type at bytes[i] and reads the payload from
 * bytes[i + 2] onward. Key frames become key events, climate, door and radar frames become
 * HandlerCanbus and HandlerMain updates, and a version frame becomes a text string. Between
 * frames, fields remember which key is held so each release can be paired with its press. in()
 * registers a per-second time sender and an ACC-on listener, and out() removes both along with the
 * ACC retry tick.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.DateFormat;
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
import module.sound.DataSound;

import util.ModuleCallbackList;

public class CAR_0453_XC_Ford_EDGE extends CanbusBase {
	/**
	 * Each row maps a key code from frame type 1 (column 0) to the code passed to
	 * HandlerAnalysis.keyEvent (column 1). Rows are scanned in order, so both 19 and 21 produce
	 * 18.
	 */
	int[][] KeyCanKeyTable =
		new int[][] {
			{1, 7},
			{2, 8},
			{3, 4},
			{4, 3},
			{5, 2},
			{7, 12},
			{8, 34},
			{9, 35},
			{13, 29},
			{16, 68},
			{17, 67},
			{18, 13},
			{19, 18},
			{21, 18},
			{22, 26}
		};
	/**
	 * Same layout as KeyCanKeyTable, used for frame type 2 keys.
	 */
	int[][] KeyCanKeyTable2 =
		new int[][] {
			{1, 7},
			{2, 8},
			{3, 0},
			{4, 1}
		};
	int CanKey = 0;

	/**
	 * Row index of the held type 1 key, or 255 when none is held. Releases are sent from this
	 * index, not from the key byte of the release frame.
	 */
	int TemCanKey = 255;

	int CanKey2 = 0;

	/**
	 * Row index of the held type 2 key, or 255 when none is held, with the same release rule.
	 */
	int TemCanKey2 = 255;

	/**
	 * Runs every second once in() adds it. It sends the year minus 2000, the month shifted from
	 * Time's zero-based value to 1..12, then day, hour and minute, and 0 for 24-hour or 1 for
	 * 12-hour format.
	 */
	private Runnable mSendTime = new Runnable() {
		@Override
		public void run() {
			Time localTime = new Time(Time.getCurrentTimezone());
			localTime.setToNow();
			boolean carTimeFormat = DateFormat.is24HourFormat(App.getInstance());
			int timeFormat = carTimeFormat ? 0 : 1;
			ToolkitDev.writeMcu(227, 152, 6, localTime.year - 2000, localTime.month + 1, localTime.monthDay, localTime.hour, localTime.minute, timeFormat);
		}
	};

	public static final int U_CARSET_D1E_D1_B70 = 98;
	public static final int U_CARSET_D1E_D2_B70 = 99;
	public static final int U_CARSET_D27_D1_B70 = 100;
	public static final int U_CARSET_D27_D2_B70 = 101;
	public static final int U_CARSET_D27_D3_B70 = 102;
	public static final int U_CARSET_D27_D4_B70 = 103;
	public static final int U_CARSET_D27_D5_B70 = 104;
	public static final int U_CARSET_D27_D6_B70 = 105;
	public static final int U_CARSET_D27_D7_B70 = 106;
	/**
	 * Number of data slots; register accepts only flags below this value.
	 */
	public static final int U_CNT_MAX = 107;

	/**
	 * Countdown for CONTROL_CAR_ACCON, set to 5 when ACC turns on and again when the countdown
	 * ends.
	 */
	int Recvflag = 0;

	@Override
	public void onHandle(byte[] bytes, int i, int length) {
		switch (bytes[i]) {
			case 1:
				byte keyByte = bytes[i + 2];
				byte stateByte = bytes[i + 3];
				// After the scan, arrIndex equals the table length if nothing matched. TemCanKey
				// changes only on a match with a nonzero key, so an unknown key leaves the
				// previous held index in place.
				this.CanKey = keyByte & 255;
				int arrIndex = 0;
				while (true) {
					if (arrIndex >= this.KeyCanKeyTable.length) {
						break;
					}
					if (CanKey != this.KeyCanKeyTable[arrIndex][0]) {
						++arrIndex;
						continue;
					}
					if (CanKey != 0) {
						this.TemCanKey = arrIndex;
					}
					break;
				}

				// Keys 16 and 17 send action 0 and then 1 together on a press and ignore releases.
				// The code sent depends on whether DataMain.sAppId is 1.
				switch (CanKey) {
					case 16:
						if ((stateByte & 255) == 1) {
							switch (DataMain.sAppId) {
								case 1:
									HandlerAnalysis.keyEvent(68, 0);
									HandlerAnalysis.keyEvent(68, 1);
									break;
								default:
									HandlerAnalysis.keyEvent(3, 0);
									HandlerAnalysis.keyEvent(3, 1);
									break;
							}
						}
						break;
					case 17:
						if ((stateByte & 255) == 1) {
							switch (DataMain.sAppId) {
								case 1:
									HandlerAnalysis.keyEvent(67, 0);
									HandlerAnalysis.keyEvent(67, 1);
									break;
								default:
									HandlerAnalysis.keyEvent(4, 0);
									HandlerAnalysis.keyEvent(4, 1);
									break;
							}
						}
						break;
					default:
						// State 1 is a press and sends action 0 for the matched row. State 0 is a
						// release and sends action 1 for the remembered row, then resets to 255 so
						// a repeated release sends nothing. Other state values are ignored.
						if ((stateByte & 255) == 1) {
							if (arrIndex < this.KeyCanKeyTable.length) {
								HandlerAnalysis.keyEvent(this.KeyCanKeyTable[arrIndex][1], 0);
							}
						} else if ((stateByte & 255) == 0) {
							if (this.TemCanKey < this.KeyCanKeyTable.length && this.TemCanKey != 255) {
								HandlerAnalysis.keyEvent(this.KeyCanKeyTable[this.TemCanKey][1], 1);
							}
							this.TemCanKey = 255;
						}
						break;
				}
				break;
			case 2:
				byte keyByte2 = bytes[i + 2];
				byte stateByte2 = bytes[i + 3];
				this.CanKey2 = keyByte2 & 255;
				int arrIndex2 = 0;
				while (true) {
					if (arrIndex2 >= this.KeyCanKeyTable2.length) {
						break;
					}
					if (CanKey2 != this.KeyCanKeyTable2[arrIndex2][0]) {
						++arrIndex2;
						continue;
					}
					if (CanKey2 != 0) {
						this.TemCanKey2 = arrIndex2;
					}
					break;
				}

				// With sCanbusId_H 246, every type 2 key uses table press and release. Otherwise
				// keys 1 and 2 send a tap of code 12 only when DataSound.sMuteSrc is 1, whatever
				// the state byte, so a press frame and a release frame each tap once.
				if (DataCanbus.sCanbusId_H == 246) {
					if ((stateByte2 & 255) == 1) {
						if (arrIndex2 < this.KeyCanKeyTable2.length) {
							HandlerAnalysis.keyEvent(this.KeyCanKeyTable2[arrIndex2][1], 0);
						}
					} else if ((stateByte2 & 255) == 0) {
						if (this.TemCanKey2 < this.KeyCanKeyTable2.length && this.TemCanKey2 != 255) {
							HandlerAnalysis.keyEvent(this.KeyCanKeyTable2[this.TemCanKey2][1], 1);
						}
						this.TemCanKey2 = 255;
					}
				} else {
					switch (CanKey2) {
						case 1:
						case 2:
							if (DataSound.sMuteSrc == 1) {
								HandlerAnalysis.keyEvent(12, 0);
								HandlerAnalysis.keyEvent(12, 1);
							}
							break;
						default:
							if ((stateByte2 & 255) == 1) {
								if (arrIndex2 < this.KeyCanKeyTable2.length) {
									HandlerAnalysis.keyEvent(this.KeyCanKeyTable2[arrIndex2][1], 0);
								}
							} else if ((stateByte2 & 255) == 0) {
								if (this.TemCanKey2 < this.KeyCanKeyTable2.length && this.TemCanKey2 != 255) {
									HandlerAnalysis.keyEvent(this.KeyCanKeyTable2[this.TemCanKey2][1], 1);
								}
								this.TemCanKey2 = 255;
							}
							break;
					}
				}
				break;
			case 3:
				// Single bits and small fields of bytes[i + 2] to bytes[i + 4] each go to a data
				// slot. Bits 2 and 3 of bytes[i + 2] give 0..3, and the low five bits of bytes[i +
				// 3] give 0..31.
				HandlerCanbus.update(10, new int[]{bytes[i + 2] >> 7 & 1});
				HandlerCanbus.update(11, new int[]{bytes[i + 2] >> 6 & 1});
				HandlerCanbus.update(66, new int[]{bytes[i + 2] >> 5 & 1});
				HandlerCanbus.update(13, new int[]{bytes[i + 2] >> 4 & 1});
				HandlerCanbus.update(12, new int[]{bytes[i + 2] >> 2 & 3});
				HandlerCanbus.update(16, new int[]{bytes[i + 2] >> 1 & 1});
				HandlerCanbus.update(53, new int[]{bytes[i + 2] >> 0 & 1});
				HandlerCanbus.update(15, new int[]{bytes[i + 3] >> 7 & 1});
				HandlerCanbus.update(14, new int[]{bytes[i + 3] >> 6 & 1});
				HandlerCanbus.update(17, new int[]{bytes[i + 3] >> 5 & 1});
				HandlerCanbus.update(21, new int[]{bytes[i + 3] & 31});
				HandlerCanbus.update(49, new int[]{bytes[i + 4] >> 7 & 1});
				HandlerCanbus.update(18, new int[]{bytes[i + 4] >> 6 & 1});
				HandlerCanbus.update(19, new int[]{bytes[i + 4] >> 4 & 1});
				HandlerCanbus.update(20, new int[]{bytes[i + 4] >> 5 & 1});
				// Right and left raw temperatures, swapped when the reversetemp system property is
				// true.
				int rightTemp = bytes[i + 5] & 255;
				int leftTemp = bytes[i + 6] & 255;
				boolean temp = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
				if (temp) {
					rightTemp = bytes[i + 6] & 255;
					leftTemp = bytes[i + 5] & 255;
				}
				int airConditionValue1 = 0;
				int airConditionValue2 = 0;
				// Raw 0 maps to -2, 63 to -3, and out-of-range values to -1. When DATA[37] is 1,
				// 12..37 map to 480 + raw * 10, so 12 gives 600 and 37 gives 850. Otherwise 12..40
				// rise in steps of 5 from 155, so 40 gives 295. DATA[37] is filled by frame type
				// 30.
				switch (rightTemp) {
					case 0:
						airConditionValue1 = -2;
						break;
					case 63:
						airConditionValue1 = -3;
						break;
					default:
						if (DataCanbus.DATA[37] == 1) {
							if (rightTemp >= 12 && rightTemp <= 37) {
								airConditionValue1 = 480 + rightTemp * 10;
							} else {
								airConditionValue1 = -1;
							}
						} else {
							if (rightTemp >= 12 && rightTemp <= 40) {
								airConditionValue1 = 155 + (rightTemp - 12) * 5;
							} else {
								airConditionValue1 = -1;
							}
						}
						break;
				}
				HandlerCanbus.update(27, new int[]{airConditionValue1});

				// Left side uses the same mapping and goes to slot 28.
				switch (leftTemp) {
					case 0:
						airConditionValue2 = -2;
						break;
					case 63:
						airConditionValue2 = -3;
						break;
					default:
						if (DataCanbus.DATA[37] == 1) {
							if (leftTemp >= 12 && leftTemp <= 37) {
								airConditionValue2 = 480 + leftTemp * 10;
							} else {
								airConditionValue2 = -1;
							}
						} else {
							if (leftTemp >= 12 && leftTemp <= 40) {
								airConditionValue2 = 155 + (leftTemp - 12) * 5;
							} else {
								airConditionValue2 = -1;
							}
						}
						break;
				}
				HandlerCanbus.update(28, new int[]{airConditionValue2});
				// Four 4-bit fields, each 0..15.
				HandlerCanbus.update(29, new int[]{bytes[i + 7] >> 4 & 15});
				HandlerCanbus.update(30, new int[]{bytes[i + 7] >> 0 & 15});
				HandlerCanbus.update(31, new int[]{bytes[i + 9] >> 4 & 15});
				HandlerCanbus.update(32, new int[]{bytes[i + 9] >> 0 & 15});
				// Raw 0 sends tempOut(0). Otherwise the value is 600 + raw * 5, so raw 80 gives
				// 1000. When DATA[37] is 1 it is 600 + raw * 10 with bit 28 set, sent through
				// tempOut2.
				int outTempRaw = bytes[i + 8] & 255;
				if (outTempRaw == 0) {
					HandlerMain.tempOut(0);
				} else {
					int temp2 = 600 + outTempRaw * 5;
					if (DataCanbus.DATA[37] == 1) {
						temp2 = 600 + outTempRaw * 10;
						temp2 = (0x10000000 | temp2) & ~0;
					}
					HandlerMain.tempOut2(temp2);
				}
				break;
			case 4:
				byte doorByte = bytes[i + 2];
				// Bits 7 and 6 go to slots 1 and 2 when sDriverOnRight is 0, and are swapped
				// otherwise, so slot assignment follows the driver side.
				if (DataCanbus.sDriverOnRight == 0) {
					HandlerCanbus.update(2, new int[]{doorByte >> 6 & 1});
					HandlerCanbus.update(1, new int[]{doorByte >> 7 & 1});
				} else {
					HandlerCanbus.update(2, new int[]{doorByte >> 7 & 1});
					HandlerCanbus.update(1, new int[]{doorByte >> 6 & 1});
				}

				HandlerCanbus.update(4, new int[]{doorByte >> 4 & 1});
				HandlerCanbus.update(3, new int[]{doorByte >> 5 & 1});
				HandlerCanbus.update(5, new int[]{doorByte >> 3 & 1});
				HandlerCanbus.update(0, new int[]{doorByte >> 2 & 1});
				// Bits 1 and 0 of bytes[i + 3] go to one of two Type1Xp1Data handlers, chosen by a
				// system property that defaults to 0.
				int temp5 = SystemProperties.getInt("persist.fyt.leftrightlighttype", 0);
				if (temp5 == 0) {
					Type1Xp1Data.CanbusRightAndLeft360View(bytes[i + 3] >> 1 & 1, bytes[i + 3] >> 0 & 1, 0);
				} else {
					Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(bytes[i + 3] >> 1 & 1, bytes[i + 3] >> 0 & 1, 0);
				}
				break;
			case 30:
				// Slot 37 selects which temperature formula frame type 3 uses.
				HandlerCanbus.update(37, new int[]{bytes[i + 2] & 255});
				HandlerCanbus.update(U_CARSET_D1E_D1_B70, new int[]{bytes[i + 3] & 255});
				HandlerCanbus.update(U_CARSET_D1E_D2_B70, new int[]{bytes[i + 4] & 255});
				break;
			case 34:
				// Rear radar: each raw byte is converted by CarGetRadarDistance15.
				HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance15(bytes[i + 2] & 255));
				HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance15(bytes[i + 3] & 255));
				HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance15(bytes[i + 4] & 255));
				HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance15(bytes[i + 5] & 255));
				break;
			case 35:
				int RadarFl = bytes[i + 2] & 255;
				int RadarFml = bytes[i + 3] & 255;
				int RadarFmr = bytes[i + 4] & 255;
				int RadarFr = bytes[i + 5] & 255;
				// All four zero hides the radar. Otherwise the radar is shown, and the one-second
				// tick added, only when some value differs from the stored one and sHostBackcar is
				// 0. Because storing happens after the comparison, repeated identical frames do
				// not trigger it again.
				if (RadarFl == 0 && RadarFml == 0 && RadarFmr == 0 && RadarFr == 0) {
					HandlerMain.radar(0);
				} else if (Type1Xp1Data.RadarFl != RadarFl || Type1Xp1Data.RadarFml != RadarFml || Type1Xp1Data.RadarFmr != RadarFmr || Type1Xp1Data.RadarFr != RadarFr) {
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
				HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance15(bytes[i + 2] & 255));
				HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance15(bytes[i + 3] & 255));
				HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance15(bytes[i + 4] & 255));
				HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance15(bytes[i + 5] & 255));
				break;
			case 38:
				HandlerCanbus.HandguijNew5(bytes[i+2], 0, 128, true, 128);
				break;
			case 39:
				HandlerCanbus.update(U_CARSET_D27_D1_B70, new int[]{bytes[i + 3] & 255});
				HandlerCanbus.update(U_CARSET_D27_D2_B70, new int[]{bytes[i + 4] & 255});
				HandlerCanbus.update(U_CARSET_D27_D3_B70, new int[]{bytes[i + 5] & 255});
				HandlerCanbus.update(U_CARSET_D27_D4_B70, new int[]{bytes[i + 6] & 255});
				HandlerCanbus.update(U_CARSET_D27_D5_B70, new int[]{bytes[i + 7] & 255});
				HandlerCanbus.update(U_CARSET_D27_D6_B70, new int[]{bytes[i + 8] & 255});
				HandlerCanbus.update(U_CARSET_D27_D7_B70, new int[]{bytes[i + 9] & 255});
				break;
			case 113:
				// Brand and model prefixes are added only for bytes 4 and 6. Each of three bytes
				// prints as two digits via /16 and %16, so 0x23 gives "23". The single bytes at i
				// + 8 to i + 10 are then decoded as characters after "-V".
				String perDate = "";
				if (bytes[i + 2] == 4) {
					perDate = perDate + "Ford-";
				}
				if (bytes[i + 3] == 6) {
					perDate = perDate + "EDGE-";
				}
				perDate = perDate + "20" + bytes[i + 4] / 16 + bytes[i + 4] % 16 +
						"-" + bytes[i + 5] / 16 + bytes[i + 5] % 16 +
						"-" + bytes[i + 6] / 16 + bytes[i + 6] % 16 +
						"-V" + new String(bytes, i + 8, 1) + new String(bytes, i + 9, 1) + new String(bytes, i + 10, 1);
				HandlerCanbus.canbusVer(perDate);
				break;
		}
	}

	/**
	 * Notified on ACC on; starts the retry tick with a countdown of 5.
	 */
	Runnable mAccOnOff = new Runnable() {
		@Override
		public void run() {
			HandlerAnalysis.add1STick(CAR_0453_XC_Ford_EDGE.this.CONTROL_CAR_ACCON);
			CAR_0453_XC_Ford_EDGE.this.Recvflag = 5;
		}
	};

	/**
	 * Each tick decrements Recvflag and sends while it stays positive, so from 5 it sends on four
	 * ticks, then at 0 removes itself and resets to 5. It sends the ACC state and, when ACC is on,
	 * a request plus a value chosen for sCanbusId_H 246 or 247; other ids get no value.
	 */
	Runnable CONTROL_CAR_ACCON = new Runnable() {
		@Override
		public void run() {
			CAR_0453_XC_Ford_EDGE.this.Recvflag = CAR_0453_XC_Ford_EDGE.this.Recvflag - 1;
			if (CAR_0453_XC_Ford_EDGE.this.Recvflag > 0) {
				ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
				if (DataMain.sAccOn == 1) {
					ToolkitDev.writeMcu(227, 144, 2, 113, 0);
					switch (DataCanbus.sCanbusId_H) {
						case 246:
							ToolkitDev.writeMcu(227, 130, 1, 0);
							break;
						case 247:
							ToolkitDev.writeMcu(227, 130, 1, 1);
							break;
					}
				}
			} else {
				HandlerAnalysis.remove1STick(CAR_0453_XC_Ford_EDGE.this.CONTROL_CAR_ACCON);
				CAR_0453_XC_Ford_EDGE.this.Recvflag = 5;
			}
		}
	};

	@Override
	public void in() {
		// Capability flags published on CANBUS_INFO.
		EventMain.NE_ACC_ON.addNotify(this.mAccOnOff, 1);
		CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistAirControl = 1;
		CANBUS_INFO.mExistCarRadio = 0;
		CANBUS_INFO.mExistRotating = 0;
		CANBUS_INFO.mExistCarUI = 0;
		HandlerCanbus.addSecondTick(mSendTime);
	}

	@Override
	public void out() {
		// Also removes CONTROL_CAR_ACCON in case its countdown is still running.
		EventMain.NE_ACC_ON.removeNotify(this.mAccOnOff);
		HandlerAnalysis.remove1STick(this.CONTROL_CAR_ACCON);
		HandlerCanbus.removeSecondTick(mSendTime);
	}

	@Override
	public void cmd(int flag, int[] ints, float[] fs, String[] strings) throws RemoteException {
		// Flags 0 to 3 forward ints[0] and ints[1] with a different command byte each, so ints
		// needs at least two elements. Other flags do nothing.
		switch (flag) {
			case 0:
				ToolkitDev.writeMcu(227, 144, 2, ints[0], ints[1]);
				break;
			case 1:
				ToolkitDev.writeMcu(227, 134, 2, ints[0], ints[1]);
				break;
			case 2:
				ToolkitDev.writeMcu(227, 160, 2, ints[0], ints[1]);
				break;
			case 3:
				ToolkitDev.writeMcu(227, 133, 2, ints[0], ints[1]);
				break;
		}
	}

	@Override
	public ModuleObject get(int flag, int[] ints, float[] fs, String[] strings) throws RemoteException {
		// No queries are answered; every flag returns null.
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int flag, int which) throws RemoteException {
		// The bound matches U_CNT_MAX and keeps the DATA index in range. The current value is sent
		// at once so a new callback starts in sync; other flags send nothing.
		if (flag >= 0 && flag < 107) {
			ModuleCallbackList.update(callback, flag, new int[]{DataCanbus.DATA[flag]});
		}
	}

}
