/*
 * Adapts one CAN-bus vehicle profile in both directions. onHandle dispatches each incoming frame
 * on its type byte, unpacks bits and bytes, and pushes them into shared DataCanbus slots through
 * HandlerCanbus.update, the radar handlers or key events. cmdAirToCanbus and cmd go the other way
 * and send MCU writes. The air toggles read back the DataCanbus values that frame 0x23 stored, so
 * a toggle is written only when the requested state differs from the last reported one. Key
 * handling keeps the pressed table row in a field between frames, so the release frame can send
 * the matching key.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.HandlerMain;

import util.ModuleCallbackList;

/**
 * Decodes incoming frames by type byte and maps the fields into DataCanbus IDs. It also turns
 * air-control and command requests into MCU writes. Each frame's payload starts two bytes after
 * the type byte at data[offset].
 */
public class CAR_0439_OUDI_Beiqi_Diandong extends CanbusBase {
	/**
	 * Custom IDs sit above the shared ones; register accepts only ids below U_CNT_MAX, so a new
	 * custom ID must stay below it or it must be raised.
	 */
	public static final int U_CARINFO_BEGIN = 97;// 自定义ID的起始值
	public static final int U_CARINFO_DRIVEN_MILES = 98;
	public static final int U_CARINFO_CAR_STATE1 = 99;
	public static final int U_CARINFO_CAR_STATE2 = 100;
	public static final int U_CARINFO_CAR_BATTERY = 101;
	public static final int U_CARINFO_ENERGEY_CONSUME = 102;// 能量回收值
	public static final int U_CARINFO_SIDE_PEDAL = 103;// 电动上车踏板
	public static final int U_CARINFO_CREEP = 104;// 电动车蠕行
	public static final int U_AIR_ENERGY = 105;
	public static final int U_CNT_MAX = 106;// 自定义ID的最大值
	/**
	 * Row index in KeyCanKeyTable of the key last matched, or 0xFF when none is held; the default
	 * key branch reads it on release and resets it to 0xFF.
	 */
	int TemCanKey = 0xFF;
	/**
	 * Raw key code from the latest 0x21 frame.
	 */
	int CanKey = 0;

	@Override
	public void onHandle(byte[] data, int offset, int length) {
		switch (data[offset] & 0xFF) {
		case 0x21:
			// Key frame: B0 is the key code and B1 the state; a state of 0x01 is handled as a
			// press, and data1 is 0 for it and 1 for any other state.
			int B0 = data[offset + 1 + 1];
			int B1 = data[offset + 1 + 2];
			int data1 = (B1 & 0xFF) == 0x01 ? 0 : 1;
			CanKey = (B0 & 0xFF);
			int index = 0;
			// Linear lookup that takes the first match. With no match, index ends at
			// KeyCanKeyTable.length, which the default branch uses to skip the press. TemCanKey
			// changes only on a match, so a release frame carrying an unlisted code such as 0x00
			// still releases the row stored at press time.
			for (index = 0; index < KeyCanKeyTable.length; index++) {
				if (CanKey == KeyCanKeyTable[index][0]) {
					if (CanKey != 0)
						TemCanKey = index;
					break;
				}
			}
			switch (CanKey) {
			// Key 0x06 acts only on press and sends both events at once: 26 while
			// DataBt.sPhoneState is 3, 4 or 5, otherwise 12. data1 is always 0 here because B1 was
			// already checked.
			case 0x06: {
				if ((B1 & 0xFF) == 0x01) {
					switch (DataBt.sPhoneState) {
					case 3:
					case 4:
					case 5:
						HandlerAnalysis.keyEvent(26, data1);
						HandlerAnalysis.keyEvent(26, 1);
						break;

					default:
						HandlerAnalysis.keyEvent(12, data1);
						HandlerAnalysis.keyEvent(12, 1);
						break;
					}
				}
				break;
			}
			default:
				// Press (0x01) sends the mapped key with 0. Release (0x00) sends the stored row's
				// key with 1 and clears TemCanKey, so a second release sends nothing. Any other
				// state does nothing.
				if ((B1 & 0xFF) == 0x01) {
					if (index < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[index][1], 0);
					}
				} else if ((B1 & 0xFF) == 0x00) {
					if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],
								1);
					}
					TemCanKey = 0xFF;
				}
				break;
			}
			break;
		case 0x22:
			// Rear radar: four raw bytes from rear-left to rear-right, each converted by
			// CarGetRadarDistance44 before it reaches HandlerMain.
			int rl = data[offset + 1 + 1];
			int rml = data[offset + 1 + 2];
			int rmr = data[offset + 1 + 3];
			int rr = data[offset + 1 + 4];

			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance44(rl & 0xFF));
			HandlerMain
					.radarRml(Type1Xp1Data.CarGetRadarDistance44(rml & 0xFF));
			HandlerMain
					.radarRmr(Type1Xp1Data.CarGetRadarDistance44(rmr & 0xFF));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance44(rr & 0xFF));
			break;

		case 0x23:
			int b0 = data[offset + 1 + 1];
			int b1 = data[offset + 1 + 2];
			int b2 = data[offset + 1 + 3];
			int b3 = data[offset + 1 + 4];
			int b4 = data[offset + 1 + 5];
			int b5 = data[offset + 1 + 6];
			// Masking turns the signed bytes into 0..255, so shifts and comparisons below see
			// unsigned values.
			b0 = b0 & 0xFF;
			b1 = b1 & 0xFF;
			b2 = b2 & 0xFF;
			b3 = b3 & 0xFF;
			b4 = b4 & 0xFF;
			b5 = b5 & 0xFF;
			// b0 bits 7, 6, 5, 1 and 0 go to IDs 10, 11, 12, 38 and 63; bits 4 to 2 are not read.
			// IDs 10 to 12 are the states cmdAirToCanbus compares against.
			HandlerCanbus.update(10, new int[] { b0 >> 7 & 1 });
			HandlerCanbus.update(11, new int[] { b0 >> 6 & 1 });
			HandlerCanbus.update(12, new int[] { b0 >> 5 & 1 });
			HandlerCanbus.update(38, new int[] { b0 >> 1 & 1 });
			HandlerCanbus.update(63, new int[] { b0 >> 0 & 1 });
			int airoutChannel = 0;
			int headChannel = 0;
			int footChannel = 0;

			// Mode byte to vent flags: 1 head, 2 head and foot, 3 foot, 4 airout and foot, 5
			// airout. Any other value leaves all three flags 0, while the raw byte still goes to
			// 77.
			switch (b1) {
			case 0x01:
				headChannel = 1;
				break;
			case 0x02:
				headChannel = 1;
				footChannel = 1;
				break;
			case 0x03:
				footChannel = 1;
				break;
			case 0x04:
				airoutChannel = 1;
				footChannel = 1;
				break;
			case 0x05:
				airoutChannel = 1;
				break;

			default:
				break;
			}
			HandlerCanbus.update(18, new int[] { airoutChannel });
			HandlerCanbus.update(19, new int[] { headChannel });
			HandlerCanbus.update(20, new int[] { footChannel });

			HandlerCanbus.update(77, new int[] { b1 });
			HandlerCanbus.update(21, new int[] { b2 });// 风量
			HandlerCanbus.update(27, new int[] { b3 });// 左温度
			// Big-endian b4:b5, e.g. 0x01, 0x2C gives 300.
			HandlerCanbus.update(U_AIR_ENERGY, new int[] { b4 << 8 & 0xFF00 | b5 & 0xFF });// 能量回收
			break;
		case 0x24:
			int data0 = data[offset + 1 + 1];
			data0 = data0 & 0xFF;
			// 右舵车交换左右前门
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(2, new int[] { data0 >> 7 & 1 });
				HandlerCanbus.update(1, new int[] { data0 >> 6 & 1 });
			} else {
				HandlerCanbus.update(2, new int[] { data0 >> 6 & 1 });
				HandlerCanbus.update(1, new int[] { data0 >> 7 & 1 });
			}

			// Bits 5, 4, 2 and 3 go to IDs 4, 3, 0 and 5.
			HandlerCanbus.update(4, new int[] { data0 >> 5 & 1 });
			HandlerCanbus.update(3, new int[] { data0 >> 4 & 1 });
			HandlerCanbus.update(0, new int[] { data0 >> 2 & 1 });
			HandlerCanbus.update(5, new int[] { data0 >> 3 & 1 });
			break;
		case 0x40:
			int data0_40 = data[offset + 1 + 1];
			int data1_40 = data[offset + 1 + 2];
			int data2_40 = data[offset + 1 + 3];
			int data3_40 = data[offset + 1 + 4];
			int data4_40 = data[offset + 1 + 5];

			// 24-bit big-endian value, e.g. 0x00, 0x01, 0x00 gives 256.
			int value = (data0_40 & 0xFF) << 16 | (data1_40 & 0xFF) << 8
					| (data2_40 & 0xFF);
			// 电动车当前行驶里程
			HandlerCanbus.update(U_CARINFO_DRIVEN_MILES, new int[] { value });
			// data3_40 is not masked, but & 0x0F after >> 4 still drops the sign bits, so the
			// result is the upper nibble 0..15.
			HandlerCanbus.update(U_CARINFO_CAR_STATE1, new int[] { data3_40 >> 4 & 0x0F });// RDY
																			// Signal：
			HandlerCanbus.update(U_CARINFO_CAR_STATE2, new int[] { data3_40 & 0x0F });// DRIVE
																		// Mode：0b
																		// 0000
																		// 倒车：0b
																		// 1000
																		// 空档：0b
																		// 0100
																		// 前进：0b
																		// 0011
			// 电池电量 电量百分10位数
			HandlerCanbus.update(U_CARINFO_CAR_BATTERY, new int[] { data4_40 & 0xFF });
			break;
		case 0x41:
			// Up to 50 big-endian pairs, stopping early once the second byte of a pair would fall
			// outside the array. Each pair goes straight to ModuleCallbackList as {i, value}
			// rather than through HandlerCanbus.update, so it is pushed to listeners and not kept
			// in DataCanbus.DATA.
			for (int i = 0; i < 50 && offset + 1 + 1 + 2 * i + 1 < data.length; i++) {
				int data0_41 = data[offset + 1 + 1 + 2 * i];
				int data1_41 = data[offset + 1 + 1 + 2 * i + 1];
				ModuleCallbackList.update(DataCanbus.MCLS, U_CARINFO_ENERGEY_CONSUME, new int[] { i, data0_41<<8 & 0xFF00 | data1_41 & 0xFF }, null, null);
			}
			break;
		case 0x43:
		  int data0_43 = data[offset + 1 + 1];
		  data0_43 = data0_43 & 0xFF;
		  HandlerCanbus.update(U_CARINFO_SIDE_PEDAL, new int[] { data0_43 >> 1 & 1 });
		  HandlerCanbus.update(U_CARINFO_CREEP, new int[] { data0_43 >> 0 & 1 });
		  break;
		case 0x7D:
            // Sub-type byte. 0x01 carries bits 3 and 4 of the next byte as r and l, and the
            // property persist.fyt.leftrightlighttype picks which 360-view helper receives them.
            int head = data[offset + 1 + 1] & 0xFF;
            switch (head) {
                case 0x01:
                    if(SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0){
                        int r = data[offset + 1 + 2] >> 3 & 1;
                        int l = data[offset + 1 + 2] >> 4 & 1;
                        Type1Xp1Data.CanbusRightAndLeft360View(r, l, 0);
                    }else{
                        int r = data[offset + 1 + 2] >> 3 & 1;
                        int l = data[offset + 1 + 2] >> 4 & 1;
                        Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(r, l, 0);
                    }
                    break;
                case 0x03:
                    int data0_ = data[(offset + 1) + 2] & 0xFF;
                    int data1_ = data[(offset + 1) + 3] & 0xFF;
                    // Speed is little-endian, then divided by 100 with truncation: 0x10, 0x27
                    // gives 10000, so 100. It is stored under 1031 and pushed under 1049 tagged
                    // 0x01.
                    int data2_ = (data1_ << 8 & 0xFF00) | data0_;
                    int SpeedValue = data2_ / 100;
                    HandlerCanbus.update(1031,  new int[]{ SpeedValue });
                    ModuleCallbackList.update(
                            DataCanbus.MCLS,
                            1049,
                            new int[] { 0x01, SpeedValue }, null, null);
                    break;
                case 0x08:
                    byte SteerData0 = data[(offset + 1) + 2];
                    byte SteerData1 = data[(offset + 1) + 3];
                    HandlerCanbus.HandguijNew(SteerData0, SteerData1, true, 540);
                    break;
                default:
                    break;
            }
            break;

		case 0x7F:
			// The text starts after the type byte and one more byte, and length - 2 leaves out
			// those two; new String decodes with the platform default charset.
			HandlerCanbus.canbusVer(new String(data, offset + 1 + 1, length - 2));
			break;

		default:
			break;
		}
	}

	/**
	 * Declares what this profile offers: doors, air data and on-screen air control with the listed
	 * codes, but no outside temperature.
	 */
	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistAirControl = 1;
		//全部按键
		CANBUS_INFO.mAirControlSupport = new int[] { 33, 34, 35, 36, 37, 38, 39, 41, 42 };
	}

	@Override
	public void out() {
	}

	/**
	 * value is {code, requested state}; arrays with fewer than two entries are ignored.
	 */
	@Override
	public void cmdAirToCanbus(int[] value) {
		if (value == null || value.length < 2) {
			return;
		}

		switch (value[0]) {
		// Codes 33, 34 and 38 send the same MCU command with sub-codes 0, 1 and 4, and only when
		// the request differs from DATA[10], DATA[11] or DATA[12]. E.g. asking 33 off while
		// DATA[10] is 1 sends one write; with DATA[10] already 0 nothing is sent.
		case 33:
			if (value[1] == 0) {
			  if (DataCanbus.DATA[10] == 1) {
			    ToolkitDev.writeMcu(0xe3, 0xa8, 2, 0, 1);
			  }
			} else {
			  if (DataCanbus.DATA[10] == 0) {
	        ToolkitDev.writeMcu(0xe3, 0xa8, 2, 0, 1);
	      }
			}
			break;
		case 34:
			if (value[1] == 0) {
        if (DataCanbus.DATA[11] == 1) {
          ToolkitDev.writeMcu(0xe3, 0xa8, 2, 1, 1);
        }
      } else {
        if (DataCanbus.DATA[11] == 0) {
          ToolkitDev.writeMcu(0xe3, 0xa8, 2, 1, 1);
        }
      }
			break;
		case 38:
			if (value[1] == 0) {
			  if (DataCanbus.DATA[12] == 1) {
	        ToolkitDev.writeMcu(0xe3, 0xa8, 2, 4, 1);
	      }
			} else {
			  if (DataCanbus.DATA[12] == 0) {
          ToolkitDev.writeMcu(0xe3, 0xa8, 2, 4, 1);
        }
			}
			break;
		case 39:// 温度调节
			// Only -2 and -1 act, sending sub-codes 12 and 11; any other value is dropped.
			switch (value[1]) {
			case -2:
				ToolkitDev.writeMcu(0xE3, 0xA8, 2, 12, 1);
				break;
			case -1:
				ToolkitDev.writeMcu(0xE3, 0xA8, 2, 11, 1);
				break;
			default:
				break;
			}
			break;
		case 41:
			// 0 sends sub-code 14, any other value 13.
			if (value[1] == 0) {
				ToolkitDev.writeMcu(0xE3, 0xA8, 2, 14, 1);
			} else {
				ToolkitDev.writeMcu(0xE3, 0xA8, 2, 13, 1);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		// Code 0 writes ints[0], ints[1] under 0xA9, and code 1 under 168 (0xA8, the command the
		// air controls use); both need at least two ints.
		switch (cmdCode) {
		case 0:
			if (ints != null && ints.length >= 2) {
				ToolkitDev.writeMcu(0xE3, 0xA9, 2, ints[0], ints[1]);
			}
			break;
		case 1:
			if (ints != null && ints.length >= 2) {
				ToolkitDev.writeMcu(227, 168, 2, ints[0], ints[1]);
			}
			break;

		default:
			break;
		}

	}

	@Override
	public ModuleObject get(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int id, int update)
			throws RemoteException {
		// Sends the stored value of id to the new callback right away; ids outside 0..U_CNT_MAX-1
		// get nothing.
		if (id >= 0 && id < U_CNT_MAX) {
		  ModuleCallbackList.update(cb, id, new int[]{DataCanbus.DATA[id]});
		}
	}

	/**
	 * Rows are {CAN key code, keyEvent code}. Codes 0x12 and 0x13 have no row, and 0x14 to 0x16
	 * all map to 13. Lookup takes the first match, so a duplicate CAN code would hide later rows.
	 */
	int[][] KeyCanKeyTable = {

			// canbus key codes
			{ 0x01, 7 },
			{ 0x02, 8 },
			{ 0x03, 3 },
			{ 0x04, 4 },
			{ 0x05, 18 },
			{ 0x06, 26 },
			{ 0x07, 2 },
			{ 0x08, 0 },
			{ 0x09, 12 },
			{ 0x0A, 5 },
			{ 0x0B, 1 },
			{ 0x0C, 24 },
			{ 0x0D, 54 },
			{ 0x0E, 3 },
			{ 0x0F, 4 },
			{ 0x10, 6 },
			{ 0x11, 62 },
			{ 0x14, 13 },
			{ 0x15, 13 },
			{ 0x16, 13 },
			{ 0x17, 58 },

	};

}
