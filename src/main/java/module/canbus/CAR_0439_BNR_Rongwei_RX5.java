/*
 * Decodes frames from the car's CAN box into app key events, cached car-info values, parking radar
 * levels and version text, and sends settings and the clock back to the MCU. onHandle dispatches
 * on the first byte of each frame. Key frames are mapped through one of two tables, picked by
 * DataCanbus.sCanbusId_H. The reversing flag taken from frame 0x24 decides whether frame 0x22
 * shows rear radar. in() restores the saved right-turn camera setting and registers the ACC
 * notifier and two periodic tasks, which out() removes again, so the two must be called in pairs.
 */
package module.canbus;

import android.os.RemoteException;
import android.text.format.Time;

import com.valdetra.ipc.IModuleCallback;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

public class CAR_0439_BNR_Rongwei_RX5 extends CanbusBase {

	/**
	 * Update codes for car-setting values published through HandlerCanbus.update; U_CNT_MAX is one
	 * past the last, and register() accepts only codes below it.
	 */
	public static final int U_CARINFO_HOME_LIGHT = 98;
	public static final int U_CARINFO_FIND_LIGHT = 99;
	public static final int U_CARINFO_REMOTE_UNLOCK = 100;
	public static final int U_CARINFO_NEAR_UNLOCK = 101;
	public static final int U_CARINFO_ECO_DRIVE = 102;
	public static final int U_CARINFO_TIRE_RESET = 103;
	public static final int U_CARINFO_TISHI_VOL = 104;
	public static final int U_TURN_RIGHT_ENTER_CAMERA = 105;
	public static final int U_CNT_MAX = 106;
	private static int mRightEnterCamera = 0;
	/**
	 * Per-class preference store; the key RIGHT_ENTER_CAMERA keeps the right-turn camera setting
	 * across restarts.
	 */
	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(),
			32);
	private final int RIGHT_ENTER_CAMERA=1;

	/**
	 * CanKey is the raw code of the latest key frame. TemCanKey is the table row of the last
	 * pressed nonzero key, or 0xff when no press is pending, so that a release can be sent for the
	 * same key.
	 */
	int CanKey = 0;
	int TemCanKey = 0xff;
	/**
	 * Each row maps a raw CAN key code to an app key code; codes missing here, such as 12 and 13,
	 * produce no key event through the default branch.
	 */
	int KeyCanKeyTable[][] = {
			// Can key
			{ 0, -1 }, 
			{ 1, 7 }, 
			{ 2, 8 },
			{ 3, 4 }, 
			{ 4, 3 }, 
			{ 5, 12 }, 
			{ 6, 26 }, // 6--keypad
			{ 7, 2 }, 
			{ 8, 6 }, 
			{ 9, 38 }, 
			{ 10, 27 },
			{ 11, 28 },
			{ 14, 34 }, 
			{ 15, 35 }, 
			{ 16, 13 },
			{ 17, 18 }, 
			{ 18, 29 }, // 电话按键
			{ 96, 13 }, // 向左滚动按键
			{ 97, 1 }, // 向右滚动按键
	};

	/**
	 * Used when sCanbusId_H is 0xA2; it differs only in mapping raw codes 3 and 4 to 7 and 8, the
	 * same as codes 1 and 2.
	 */
	int KeyCanKeyTable_Old[][] = {
			// Can key
			{ 0, -1 }, 
			{ 1, 7 },
			{ 2, 8 }, 
			{ 3, 7 },//左转
			{ 4, 8 },//右转
			{ 5, 12 }, 
			{ 6, 26 }, // 6--keypad
			{ 7, 2 }, 
			{ 8, 6 }, 
			{ 9, 38 }, 
			{ 10, 27 },
			{ 11, 28 },
			{ 14, 34 }, 
			{ 15, 35 }, 
			{ 16, 13 },
			{ 17, 18 }, 
			{ 18, 29 }, // 电话按键
			{ 96, 13 }, // 向左滚动按键
			{ 97, 1 }, // 向右滚动按键
	};

	@Override
	public void onHandle(byte[] data, int offset, int size) {
		int i, TemKey;
		// The first byte selects the frame type; payload bytes start at offset + 2.
		switch (data[offset + 0]) {
		case (byte) 0x20: // 按键
			CanKey = data[offset + 2] & 0xff;
			switch (DataCanbus.sCanbusId_H) {
				case 0xA2:
					// The row is remembered only for a nonzero code, so a release frame that
					// carries code 0 keeps the row of the key that went down. If no row matches,
					// TemKey ends equal to the table length.
					for (TemKey = 0; TemKey < KeyCanKeyTable_Old.length; TemKey++) {
						if (CanKey == KeyCanKeyTable_Old[TemKey][0]) {
							if (CanKey != 0) {
								TemCanKey = TemKey;
							}
							break;
						}
					}
					switch (CanKey) {
		
					// Byte 3 is the key state, 1 for press and 0 for release. Special keys send
					// press and release together on the press, chosen by Bluetooth phone state:
					// states 3 or 5 give key 26, state 4 gives 18, any other gives 12. Their
					// release frame sends nothing.
					case 6: // 数字键盘
						if ((data[offset + 3] & 0xff) == 1) {
							switch (DataBt.sPhoneState) {
								case 0x03: case 0x05:
									HandlerAnalysis.keyEvent(26, 0);
									HandlerAnalysis.keyEvent(26, 1);
									break;
								case 0x04:
									HandlerAnalysis.keyEvent(18, 0);
									HandlerAnalysis.keyEvent(18, 1);
									break;
								default:
									HandlerAnalysis.keyEvent(12, 0);
									HandlerAnalysis.keyEvent(12, 1);
									break;
							}
						}
						break;
		
					case 17: // 挂断键
						if ((data[offset + 3] & 0xff) == 1) {
							switch (DataBt.sPhoneState) {
								case 0x03: case 0x05:
									HandlerAnalysis.keyEvent(26, 0);
									HandlerAnalysis.keyEvent(26, 1);
									break;
								default:
									HandlerAnalysis.keyEvent(18, 0);
									HandlerAnalysis.keyEvent(18, 1);
									break;
							}
						}
						break;
					default:
						if ((data[offset + 3] & 0xff) == 1) {
							// A press sends only the down event for the matched row. The release
							// uses the stored row and then clears it. Example: raw 14 matches row
							// 12, so key 34 goes down; the next release frame sends key 34 up and
							// resets TemCanKey to 0xff.
							if (TemKey < KeyCanKeyTable_Old.length) {
								HandlerAnalysis.keyEvent(KeyCanKeyTable_Old[TemKey][1], 0);
							}
						} else if ((data[offset + 3] & 0xff) == 0) {
							if ((TemCanKey < KeyCanKeyTable_Old.length) && (TemCanKey != 0xff)) {
								HandlerAnalysis.keyEvent(KeyCanKeyTable_Old[TemCanKey][1], 1);
							}
							TemCanKey = 0xff;
						}
		
						break;
					}
					break;
				default:
					// Same press and release logic as above, using the newer table.
					for (TemKey = 0; TemKey < KeyCanKeyTable.length; TemKey++) {
						if (CanKey == KeyCanKeyTable[TemKey][0]) {
							if (CanKey != 0) {
								TemCanKey = TemKey;
							}
							break;
						}
					}
					switch (CanKey) {
		
					case 6: // 数字键盘
						if ((data[offset + 3] & 0xff) == 1) {
							switch (DataBt.sPhoneState) {
								case 0x03: case 0x05:
									HandlerAnalysis.keyEvent(26, 0);
									HandlerAnalysis.keyEvent(26, 1);
									break;
								case 0x04:
									HandlerAnalysis.keyEvent(18, 0);
									HandlerAnalysis.keyEvent(18, 1);
									break;
								default:
									HandlerAnalysis.keyEvent(12, 0);
									HandlerAnalysis.keyEvent(12, 1);
									break;
							}
						}
						break;
		
					case 17: // 挂断键
						if ((data[offset + 3] & 0xff) == 1) {
							switch (DataBt.sPhoneState) {
								case 0x03: case 0x05:
									HandlerAnalysis.keyEvent(26, 0);
									HandlerAnalysis.keyEvent(26, 1);
									break;
								default:
									HandlerAnalysis.keyEvent(18, 0);
									HandlerAnalysis.keyEvent(18, 1);
									break;
							}
						}
						break;
					default:
						if ((data[offset + 3] & 0xff) == 1) {
							if (TemKey < KeyCanKeyTable.length) {
								HandlerAnalysis.keyEvent(KeyCanKeyTable[TemKey][1], 0);
							}
						} else if ((data[offset + 3] & 0xff) == 0) {
							if ((TemCanKey < KeyCanKeyTable.length) && (TemCanKey != 0xff)) {
								HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
							}
							TemCanKey = 0xff;
						}
		
						break;
					}
					break;
			}
			break;
		case 0x21: // 安全气囊
			// Each bit of byte 2 except bit 4 is published as 0 or 1 under its own code.
			i=data[offset + 2] & 0xff;
			HandlerCanbus.update(10, new int[]{i >> 7 & 0x01});
			HandlerCanbus.update(11, new int[]{i >> 6 & 0x01});
			HandlerCanbus.update(12, new int[]{i >> 5 & 0x01});
			HandlerCanbus.update(13, new int[]{i >> 3 & 0x01});
			HandlerCanbus.update(14, new int[]{i >> 2 & 0x01});
			HandlerCanbus.update(15, new int[]{i >> 1 & 0x01});
			HandlerCanbus.update(38, new int[]{i >> 0 & 0x01});
	
			// The low nibble of byte 3 goes to code 21. The top four bits pick the airflow flags
			// by priority: bit 7 sets foot and body, then bit 6 body, bit 5 foot, bit 4 foot and
			// window. Example: 0x62 has bits 6 and 5 set, so only body becomes 1, and code 21 gets
			// 2.
			HandlerCanbus.update(21, new int[]{(data[offset + 3] & 0x0F)});
			int foot = 0;
			int body = 0;
			int win = 0;
			if (((data[offset + 3] >> 7) & 1) == 1) {
				foot = 1;
				body = 1;
			} else if (((data[offset + 3] >> 6) & 1) == 1) {
				body = 1;
			} else if (((data[offset + 3] >> 5) & 1) == 1) {
				foot = 1;
			} else if (((data[offset + 3] >> 4) & 1) == 1) {
				foot = 1;
				win = 1;
			}
			HandlerCanbus.update(18, new int[]{win});
			HandlerCanbus.update(19, new int[]{body});
			HandlerCanbus.update(20, new int[]{foot});
			HandlerCanbus.update(56, new int[]{((data[offset + 4] >> 7) & 1)});
	
			// The lower 7 bits of byte 4 are published unchanged under both code 27 and code 28.
			HandlerCanbus.update(27, new int[]{(data[offset + 4] & 0x7F)});
			HandlerCanbus.update(28, new int[]{(data[offset + 4] & 0x7F)});
	
			HandlerCanbus.update(65, new int[]{((data[offset + 6] >> 7) & 1)});
			HandlerCanbus.update(16, new int[]{((data[offset + 6] >> 6) & 1)});
			HandlerCanbus.update(54, new int[]{((data[offset + 6] >> 5) & 1)});
			HandlerCanbus.update(52, new int[]{((data[offset + 6] >> 4) & 1)});
			HandlerCanbus.update(53, new int[]{((data[offset + 6] >> 3) & 1)});
			HandlerCanbus.update(37, new int[]{((data[offset + 6] >> 0) & 1)});
	
			break;
		case 0x22: // 盲区 倒车雷达后
			// Rear distances show only while backcar is 1. Otherwise all four sensors get 15, the
			// no-obstacle level. Outer sensors use the four-level mapping and the middle ones the
			// five-level one.
			if (backcar == 1) {
				HandlerMain.radarRl(CarGetRadarDistance(data[offset + 3] & 0xff));
				HandlerMain.radarRml(CarGetRadarDistance2(data[offset + 4] & 0xff));
				HandlerMain.radarRmr(CarGetRadarDistance2(data[offset + 5] & 0xff));
				HandlerMain.radarRr(CarGetRadarDistance(data[offset + 6] & 0xff));
			} else {
				HandlerMain.radarRl(15);
				HandlerMain.radarRml(15);
				HandlerMain.radarRmr(15);
				HandlerMain.radarRr(15);
			}
	
			break;
	
		case 0x23: // 倒车雷达前
			// All four front sensors take their level from the same byte 2.
			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance51(data[offset + 2] & 0xff));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance51(data[offset + 2] & 0xff));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance51(data[offset + 2] & 0xff));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance51(data[offset + 2] & 0xff));
			break;
	
		case 0x24: // 左前门灯+后门灯
			// For right-hand drive, bits 6 and 7 swap between codes 1 and 2, so each code follows
			// the driver's side.
			if (DataCanbus.sDriverOnRight == 0) { // 左舵
				HandlerCanbus.update(1, new int[]{((data[offset + 2] >> 6) & 1)});
				HandlerCanbus.update(2, new int[]{((data[offset + 2] >> 7) & 1)});
			} else { // 右舵
				HandlerCanbus.update(1, new int[]{((data[offset + 2] >> 7) & 1)});
				HandlerCanbus.update(2, new int[]{((data[offset + 2] >> 6) & 1)});
			}
			HandlerCanbus.update(3, new int[]{((data[offset + 2] >> 4) & 1)});
			HandlerCanbus.update(4, new int[]{((data[offset + 2] >> 5) & 1)});
			HandlerCanbus.update(5, new int[]{((data[offset + 2] >> 3) & 1)});
	
			if (backcar != ((int) data[offset + 3] & 0x01)) {
			}
	
			// Bit 0 of byte 3 is the reversing flag. When it drops to 0, the rear radar is cleared
			// at once instead of waiting for the next 0x22 frame.
			backcar = (int) data[offset + 3] & 0x01;
			if (backcar == 0) {
				HandlerMain.radarRl(15);
				HandlerMain.radarRml(15);
				HandlerMain.radarRmr(15);
				HandlerMain.radarRr(15);
			}
	
			break;
	
		case (byte) 0x29:// 方向盘信息
			HandlerCanbus.HandguijNew5(data[offset + 2], data[offset + 3], 0x8000, false, 0x2000);
			break;
	
		case 0x30:
			// Version text is built from the size - 2 bytes after the two header bytes, using the
			// platform default charset.
			String temp = new String(data, offset + 2, size - 2);
			HandlerCanbus.canbusVer(temp);
			break;

		case 0x66:// 灯光设置
			HandlerCanbus.update(U_CARINFO_HOME_LIGHT, new int[]{(data[offset + 2] >> 7) & 1});
			HandlerCanbus.update(U_CARINFO_FIND_LIGHT, new int[]{(data[offset + 2] >> 6) & 1});
			HandlerCanbus.update(U_CARINFO_REMOTE_UNLOCK, new int[]{(data[offset + 3] >> 7) & 1});
			HandlerCanbus.update(U_CARINFO_NEAR_UNLOCK, new int[]{(data[offset + 3] >> 6) & 1});
			HandlerCanbus.update(U_CARINFO_ECO_DRIVE, new int[]{(data[offset + 4] >> 7) & 1});
			HandlerCanbus.update(U_CARINFO_TIRE_RESET, new int[]{(data[offset + 4] >> 6) & 1});
			HandlerCanbus.update(U_CARINFO_TISHI_VOL, new int[]{(data[offset + 5] >> 7) & 1});
			break;
		case 0x68:
		    // A 16-bit value stored low byte first. Example: byte 2 = 0x34 and byte 3 = 0x12 give
		    // 0x1234 = 4660.
		    HandlerCanbus.update(1032,new int[]{(data[offset + 3] << 8) & 0xff00 | (data [offset + 2] & 0xff )});
		    break;
	    
		default:
			break;
		}

	}

	/**
	 * Maps a four-level outer-sensor reading to a display distance, where smaller means closer: 0
	 * gives 15, 1 gives 0, 2 gives 5 and 3 gives 9. Unknown levels fall back to 15, meaning no
	 * obstacle.
	 */
	private int CarGetRadarDistance(int level) {
		int rx_data = 0x00;
		switch (level) {
			case 0: // 无障碍物
				rx_data = 15;
				break;
			case 1: // 很近 < 0.5米(双闪）
				rx_data = 0x00;
				break;
			case 2: // 近 < 0.75米
				rx_data = 0x05;
				break;
			case 3: // 远 <1 米
				rx_data = 0x09;
				break;
			default:
				rx_data = 15;
				break;
			}
		return rx_data;
	}

	/**
	 * Five-level mapping for the middle sensors: 0 gives 15, 1 gives 0, 2 gives 4, 3 gives 7 and 4
	 * gives 9; any other level gives 15.
	 */
	private int CarGetRadarDistance2(int level) {
	
		int rx_data = 0x00;
		switch (level) {
			case 0: // 无障碍物
				rx_data = 15;
				break;
			case 1: // 很近 < 0.35米(双闪）
				rx_data = 0x00;
				break;
			case 2: // 很近 < 0.5米
				rx_data = 0x04;
				break;
			case 3: // 近 < 0.75米
				rx_data = 0x07;
				break;
			case 4: // 远 <1 米
				rx_data = 0x09;
				break;
			default:
				rx_data = 15;
				break;
		}
		return rx_data;
	}

	@Override
	public void in() {
		CANBUS_INFO.mExistDoor=1;
	    CANBUS_INFO.mExistAir=0;
	    CANBUS_INFO.mExistTempOut=0;
	    CANBUS_INFO.mExistRotating=1;
	    CANBUS_INFO.mExistAirControl= 0;
	    ToolkitDev.writeMcu(0xE3, 0x89, 0x01, 0x00);
	    ToolkitDev.writeMcu(0xE3, 0x8A, 0x01, 0x00);
	    // Only boxes with ID 0xA5 or 0x7A get an app list; all others get null.
	    switch (DataCanbus.sCanbusId_H) {
		case 0xA5:
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus"};
			break;
		case 0x7A:
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus"};
			break;
		default:
			CANBUS_INFO.mAppShow = null;
			break;
		}
		
        // The preference tick is added here and removed in out(). The stored camera value, default
        // 0, is re-sent to the MCU and the cache on every start.
        mSph.addTick();
        setRightEnterCamera(mSph.get(RIGHT_ENTER_CAMERA, 0));

		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
		HandlerCanbus.add500msTick(mCarBack);
		HandlerCanbus.addSecondTick(mSendTime);
		 
	}

	@Override
	public void out() {
        mSph.removeTick();
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerCanbus.remove500msTick(mCarBack);
		HandlerCanbus.removeSecondTick(mSendTime);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}

	int backcar = 0;
	/**
	 * Runs every 500 ms and sends its MCU frame only while the host reports reversing.
	 */
	private Runnable mCarBack = new Runnable() {
		@Override
		public void run() {
			if (DataMain.sHostBackcar == 1) {//倒车时发送
				ToolkitDev.writeMcu(0xE3, 0x90, 0x02, 0x29, 0x00);
			}
		}
	};
	private Runnable mSendTime = new Runnable() {//每秒发送一下当前时间
		public void run() {
			Time time = new Time(Time.getCurrentTimezone());
			time.setToNow(); // 取得系统时间。
			// The year is packed into one byte as years since 2000, and Time's zero-based month is
			// shifted to 1–12.
			byte year = (byte) (time.year - 2000);
			byte mouth = (byte) (time.month + 1);
			byte date = (byte) time.monthDay;
			byte hour = (byte) time.hour;
			byte minute = (byte) time.minute;
			ToolkitDev.writeMcu(0xE3, (byte) 0xA6, 0x07, year, mouth, date, hour, minute, 0x00, 0);
		}
	};
	/**
	 * Updates the cache and the MCU. It writes the preference only when the value differs, so the
	 * restore in in() causes no extra write.
	 */
	private void setRightEnterCamera(int i) {
        mRightEnterCamera = i;
        HandlerCanbus.update(U_TURN_RIGHT_ENTER_CAMERA, new int[]{mRightEnterCamera});
        ToolkitDev.writeMcu(0xE3, 0x99, 0x04, 0x01, i, 0x00, 0x00);
        if (mSph.get(RIGHT_ENTER_CAMERA, 0) != mRightEnterCamera) {
            mSph.putDelay(RIGHT_ENTER_CAMERA, mRightEnterCamera);
        }
    }

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
		switch (what) {
		case 0:
			// Commands need at least two ints, or one for case 2; shorter or null arrays are
			// ignored without error.
			if (ints != null && ints.length > 1) {//设置简单萧边
				ToolkitDev.writeMcu(0xE3, 0x88, 0x02, ints[0], ints[1]);
			}
			break;
		case 1:
			if (ints != null && ints.length > 1) {//设置前后档停车雷达开关
				ToolkitDev.writeMcu(0xE3, 0xE0, 0x02, ints[0], ints[1]);
			}
			break;
		case 2:
			if (ints != null && ints.length > 0) {
                setRightEnterCamera(ints[0]);
            }
			break;
		default:
			break;
		}

	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int value) throws RemoteException {
		// Replies only for codes 0 to 105, with the current cached DATA value. Other codes get no
		// callback, and value is unused.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
        }
	}

}
