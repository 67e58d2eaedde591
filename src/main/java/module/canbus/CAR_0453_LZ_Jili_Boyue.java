/*
 * Decodes one car's CAN frames into shared car data (keys, doors, lights, climate, radar, windows,
 * version text) and sends settings, phone, media and touch states back to the MCU. onHandle()
 * switches on the first payload byte and publishes the decoded fields through HandlerCanbus and
 * HandlerMain. in() registers the ACC and phone listeners and the one-second media status tick,
 * and out() removes them. The five 0x82 settings are kept in static fields and a preferences
 * helper. They are restored from that store for four ticks after each ACC notification.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import app.ObjApp;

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
import module.radio.DataRadio;

import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.log.LogType;

public class CAR_0453_LZ_Jili_Boyue extends CanbusBase{
	/**
	 * Update ids 98 to 106 are this class's own extra fields, and U_CNT_MAX is one past the last
	 * id, which register() uses as its upper bound.
	 */
	public static final int U_CARINF_D32_D0_B7 = 98;
	public static final int U_CARINF_D32_D0_B6 = 99;
	public static final int U_CARINF_D32_D0_B5 = 100;
	public static final int U_CARINF_D32_D0_B4 = 101;
	public static final int U_CARINF_D82_D07_B70 = 102;
	public static final int U_CARINF_D82_D08_B70 = 103;
	public static final int U_CARINF_D82_D09_B70 = 104;
	public static final int U_CARINF_D82_D0A_B70 = 105;
	public static final int U_CARINF_D82_D0B_B70 = 106;
	public static final int U_CNT_MAX = 107;
	/**
	 * Holds the table row of the last pressed key, or 255 when no key is held, so a key-up frame
	 * can release the same key without carrying its code.
	 */
	int TemCanKey = 255;
	int CanKey = 0;
	/**
	 * Each row pairs the raw key code in byte 2 with the key event code passed to
	 * HandlerAnalysis.keyEvent.
	 */
	int[][] KeyCanKeyTable = {{1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 12}, {6, 2}, {7, 18}};

	@Override
	public void onHandle(byte[] data, int start, int size) {
		int i;
		switch (data[start + 0]) {
		case (byte) 0x20:
			// key
			CanKey = data[start + 2] & 0xff;
			// Linear search leaves i equal to the table length when the code is not listed, so an
			// unknown key-down is dropped. Code 0 never matches because no row starts with 0.
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey != KeyCanKeyTable[i][0]) {
					continue;
				} else {
					if (CanKey != 0) {
						TemCanKey = i;
					}
					break;
				}
			}
			if ((data[start + 3] & 0xff) == 1) {// Key down
				if (i < KeyCanKeyTable.length) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
				}
			} else if ((data[start + 3] & 0xff) == 0) {// Key up
				// A release sends the key remembered at press time and then clears it. For
				// example, a press of code 5 stores row 4, and the next release sends event 12
				// with action 1.
				if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				}
				TemCanKey = 255;

			}
			break;
		case (byte) 0x21:// 车门灯光状态信息
			// ACC状态 0 关闭 1 打开
			HandlerCanbus.update(10, new int[] { (data[start + 2] >> 7) & 0x01 });
			// 发动机状态:0:未运转 1：运转
			HandlerCanbus.update(11, new int[] { (data[start + 2] >> 6) & 0x01 });
			// 安全带提醒 0 点亮 1 熄灭
			HandlerCanbus.update(12, new int[] { (data[start + 2] >> 5) & 0x01 });
			// 车速 00 熄灭 1点亮 0.1刷新点亮1分钟
			HandlerCanbus.update(53, new int[] { (data[start + 2] >> 4) & 0x01 });
			// 敞篷提醒 0-开启 1-关闭
			HandlerCanbus.update(13, new int[] { (data[start + 2] >> 3) & 0x01 });
			// 尾门状态 0-关闭 1-开启
			HandlerCanbus.update(14, new int[] { (data[start + 2] >> 2) & 0x01 });
			// 前备箱 0-关闭 1-开启
			HandlerCanbus.update(16, new int[] { (data[start + 2] >> 1) & 0x01 });
			// 后备箱 0-关闭 1-开启
			HandlerCanbus.update(15, new int[] { data[start + 2] & 0x01 });

			// 出风模式
			int win = 0, body = 0, foot = 0;
			// Byte 3 encodes the air-flow mode, which is split into window, body and foot flags.
			// For example, mode 4 sets window and foot, while 0 or any value above 5 leaves all
			// three flags at 0. The raw mode is also published under id 77.
			switch (data[start + 3] & 0xff) {
			case 1:
				body = 1;
				break;
			case 2:
				foot = 1;
				break;
			case 3:
				body = 1;
				foot = 1;
				break;
			case 4:
				win = 1;
				foot = 1;
				break;
			case 5:
				win = 1;
				break;
			}
			HandlerCanbus.update(18, new int[] { win });
			HandlerCanbus.update(19, new int[] { body });
			HandlerCanbus.update(20, new int[] { foot });
			HandlerCanbus.update(77, new int[] { data[start + 3] & 0xff });
			// 灯光状态:0-关1-位置灯2-示廓灯亮3-近光灯4-远光灯5-自动
			HandlerCanbus.update(21, new int[] { data[start + 4] & 0xff });

			// 温度
			int tem1 = data[start + 5] & 0xff, tem2 = data[start + 6] & 0xff;
			// When the system property is true, bytes 5 and 6 are swapped before publishing, so id
			// 27 takes byte 6 and id 28 takes byte 5.
			boolean isReverseTemp = SystemProperties.getBoolean(
					"persist.fyt.reversetemp", false);
			if (isReverseTemp) {
				tem1 = data[start + 6] & 0xff;
				tem2 = data[start + 5] & 0xff;
			}
			// Raw 0 is published as -2 and raw 16 as -3. Every other raw value passes through
			// unchanged, so a raw 25 stays 25.
			switch (tem1) {
			case 0:
				tem1 = -2;
				break;
			case 16:
				tem1 = -3;
				break;
			}

			HandlerCanbus.update(27, new int[] { tem1 });// 车外温度
			switch (tem2) {
			case 0:
				tem2 = -2;
				break;
			case 16:
				tem2 = -3;
				break;
			}
			HandlerCanbus.update(28, new int[] { tem2 });// 车内温度

			// Bits 7 and 6 of byte 7 are single flags, and bits 5 to 4 form the two-bit gear
			// value, which ranges from 0 to 3.
			HandlerCanbus.update(29, new int[] { (data[start + 7] >> 7) & 0x01 }); // 顶灯
																					// 0熄灭
																					// 1点亮
			HandlerCanbus.update(30, new int[] { (data[start + 7] >> 6) & 0x01 }); // 尾灯
																					// 0熄灭
																					// 1点亮
			/* 档位信息 */
			HandlerCanbus.update(58, new int[] { (data[start + 7] >> 4) & 0x03 });
			break;
		case (byte) 0x22:// 空调信息
			int AirConditionerSync = data[start + 2] & 0xFF;
			// The two defrost bits swap with the driver side. On a left-hand drive car, bit 6 is
			// front and bit 7 is rear. On a right-hand drive car, the order is reversed.
			if (DataCanbus.sDriverOnRight == 0) { // 左舵驾驶
				// 前除霜 1:开启 0:关闭
				HandlerCanbus.update(2, new int[] { (AirConditionerSync >> 6) & 0x01 });
				// 后除霜 1:开启 0:关闭
				HandlerCanbus.update(1, new int[] { (AirConditionerSync >> 7) & 0x01 });
			} else { // 右舵驾驶
				// 前除霜 1:开启 0:关闭
				HandlerCanbus.update(2, new int[] { (AirConditionerSync >> 7) & 0x01 });
				// 后除霜 1:开启 0:关闭
				HandlerCanbus.update(1, new int[] { (AirConditionerSync >> 6) & 0x01 });
			}
			// 通风 1：开启 0：关闭
			HandlerCanbus.update(4, new int[] { (AirConditionerSync >> 4) & 0x01 });
			// 空调 1 ：开启 0 ：关闭
			HandlerCanbus.update(3, new int[] { (AirConditionerSync >> 5) & 0x01 });
			// 自动 1 ：开启 0 ：关闭
			HandlerCanbus.update(5, new int[] { (AirConditionerSync >> 3) & 0x01 });
			// 循环 1：内循环 0：外循环
			HandlerCanbus.update(0, new int[] { (AirConditionerSync >> 2) & 0x01 });

			break;
		case (byte) 0x23:// 雷达
			int RadarRl = data[start + 2] & 0xFF;
			int RadarRml = data[start + 3] & 0xFF;
			int RadarRmr = data[start + 4] & 0xFF;
			int RadarRr = data[start + 5] & 0xFF;
			// 雷达数据：00-雷达不工作 /
			// 大于0B-无障碍物 /01-雷达故障/ 0A-1m以外/09-1m以内/08 0.5m以内/07 0.2m以内

			// 左侧后雷达值
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance16(RadarRl));
			// 左后中侧雷达值
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance16(RadarRml));
			// 右后中侧雷达值
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance16(RadarRmr));
			// 右侧后雷达值
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance16(RadarRr));

			break;
		case (byte) 0x24:// CAN信号 雷达
			int RadarFl = data[start + 2] & 0xFF;
			int RadarFml = data[start + 3] & 0xFF;
			int RadarFmr = data[start + 4] & 0xFF;
			int RadarFr = data[start + 5] & 0xFF;
			// When all four front sensors read 0, the radar view is hidden. Otherwise it is shown
			// only when some value differs from the previous frame, so an unchanged frame does not
			// re-trigger the display.
			if ((RadarFl == 0) && (RadarFml == 0) && (RadarFmr == 0)
					&& (RadarFr == 0)) {
				// 雷达不显示
				HandlerMain.radar(0);
			} else if ((Type1Xp1Data.RadarFl != RadarFl)
					|| (Type1Xp1Data.RadarFml != RadarFml)
					|| (Type1Xp1Data.RadarFmr != RadarFmr)
					|| (Type1Xp1Data.RadarFr != RadarFr)) {
				// The radar view is not forced on while the host is already in reverse. The
				// one-second radar tick is then scheduled with four sensors.
				if (DataMain.sHostBackcar == 0) {
					HandlerMain.radar(1);
					Type1Xp1Data.radarnum = 4;
					HandlerAnalysis
							.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
				}
			}
			// The last values must be stored after the comparison above, or the next frame would
			// always count as unchanged.
			Type1Xp1Data.RadarFl = RadarFl;
			Type1Xp1Data.RadarFml = RadarFml;
			Type1Xp1Data.RadarFmr = RadarFmr;
			Type1Xp1Data.RadarFr = RadarFr;
			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance16(data[start + 2] & 0xFF));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance16(data[start + 3] & 0xFF));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance16(data[start + 4] & 0xFF));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance16(data[start + 5] & 0xFF));
			break;
		case 0x30:
			// 方向盘控制坐标值
			byte temp_posi = (data[start + 2]);
			// Payload byte 3 is passed first and byte 2 second, together with the constant 5445.
			HandlerCanbus.HandguijNew(data[start + 3], temp_posi, false, 5445);
			break;
		case 0x31:
			// 可视倒车数据来源 1是ARM 0是MCU
			int switch_vision = data[start + 2] & 0xff;
			// Any non-zero byte 2 is collapsed to 1, and 0 stays 0.
			if (switch_vision != 0)
				HandlerCanbus.ArmBackCar(1);
			else
				HandlerCanbus.ArmBackCar(0);
			break;
		case 0x32:
			// 车窗信息
			HandlerCanbus.update(U_CARINF_D32_D0_B7, new int[] { (data[start + 2] >> 7) & 0x01 });// 左前车窗状态0-关1-开启
			HandlerCanbus.update(U_CARINF_D32_D0_B6, new int[] { (data[start + 2] >> 6) & 0x01 });// 右前车窗状态0-关1-开启
			HandlerCanbus.update(U_CARINF_D32_D0_B5, new int[] { (data[start + 2] >> 5) & 0x01 });// 左后车窗状态0-关1-开启
			HandlerCanbus.update(U_CARINF_D32_D0_B4, new int[] { (data[start + 2] >> 4) & 0x01 });// 右后车窗状态0-关1-开启
			break;
		case (byte) 0x7f:
			// 车型版本信息
			String canbus_ver = new String(data, start + 2, size - 2);
			HandlerCanbus.canbusVer(canbus_ver);
			break;
		}
	}

	@Override
	public void in() {
		mSph.addTick();

		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };

		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistAirControl = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistCarRadio = 0;
		CANBUS_INFO.mExistCarDvr = 0;
		CANBUS_INFO.mExistRotating = 0;
		CANBUS_INFO.mExistCarUI = 0;

		// The panorama flag is set to 2 only when the high id byte is 0x87, and to 0 otherwise.
		if (DataCanbus.sCanbusId_H == 0x87) {
			CANBUS_INFO.mExistParonama = 2;
		} else {
			CANBUS_INFO.mExistParonama = 0;
		}

		// The ACC listener, the media status tick and the phone listener added here are the ones
		// out() removes.
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);

		HandlerAnalysis.add1STick(mCarDisNormal);

		EventBt.NE_PHONE_STATE.addNotify(mBtPhoneStateAndNumber, 1);
	}

	private int mBtPhoneState = -1;
	/**
	 * Maps the Bluetooth phone state to a protocol value: 4 becomes 1, 3 becomes 2, 5 becomes 3,
	 * and anything else becomes 0. It writes to the MCU only when that value changes. Because
	 * mBtPhoneState starts at -1, the first run always sends.
	 */
	private Runnable mBtPhoneStateAndNumber = new Runnable() {
		@Override
		public void run() {
			int phoneState = 0;
			switch (DataBt.sPhoneState) {
			case 4:
				phoneState = 1;
				break;
			case 3:
				phoneState = 2;
				break;
			case 5:
				phoneState = 3;
				break;

			default:
				break;
			}
			if (mBtPhoneState != phoneState) {
				mBtPhoneState = phoneState;
				ToolkitDev.writeMcu(227, 163, 1, phoneState);
			}
		}
	};

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);

		// Stops a restore sequence that may still be running when ACC was notified shortly before.
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);

		HandlerAnalysis.remove1STick(mCarDisNormal);

		EventBt.NE_PHONE_STATE.removeNotify(mBtPhoneStateAndNumber);

	}

	private Runnable mCarDisNormal = new Runnable() {

		@Override
		public void run() {
			CarDisNormal();
		}
	};

	/**
	 * Runs every second to report the current source to the MCU. Radio (app id 1) sends a
	 * six-value frame carrying the band class and frequency. Ids 8 to 10, Bluetooth and every
	 * other app send fixed four-value frames.
	 */
	public static void CarDisNormal() {
		switch (DataMain.sAppId) {
		case 0x01:
			int[] temp = new int[0x05];
			temp[0] = 0xa2;
			temp[1] = 0x03; // 频率区分
			// 频率
			if (DataRadio.sBand == 0x00010000) {
				temp[2] = 0x01; // 频率区分
			} else if (DataRadio.sBand == 0x00010001) {
				temp[2] = 0x01; // 频率区分
			} else if (DataRadio.sBand == 0x00010002) {
				temp[2] = 0x01; // 频率区分
			} else if (DataRadio.sBand == 0x00000000) {
				temp[2] = 0x02; // 频率区分
			} else if (DataRadio.sBand == 0x00000001) {
				temp[2] = 0x02; // 频率区分
			}
			// Splits the frequency into high and low bytes. For example, sFreq 0x2378 gives
			// temp[3] = 0x23 and temp[4] = 0x78.
			temp[4] = DataRadio.sFreq & 0xff;
			temp[3] = (DataRadio.sFreq >> 8) & 0xff;
			// Prefixes 0xe3 to the five-value payload, giving 0xe3, 0xa2, 0x03, class, high byte,
			// low byte.
			int[] tt = new int[0x06];
			tt[0] = 0xe3;
			for (int i = 0; i < temp.length; i++) {
				tt[i + 1] = temp[i];
			}
			ToolkitDev.writeMcu(tt);
			break;
		case 0x08:
		case 0x09:
		case 0x0a:
			// 媒体
			ToolkitDev.writeMcu(0xe3, 0xa2, 0x01, 0x03);
			break;
		case 0x03:
			// 蓝牙
			ToolkitDev.writeMcu(0xe3, 0xa2, 0x01, 0x04);
			break;
		default:
			// HOME
			ToolkitDev.writeMcu(0xe3, 0xa2, 0x01, 0x00);
			break;
		}
	}

	int Recvflag = 0;
	/**
	 * Each ACC notification restarts the five-count restore sequence on the one-second tick.
	 */
	Runnable mAccOnOff = new Runnable() {
		@Override
		public void run() {
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 5; // 发送次数
		}
	};
	Runnable CONTROL_CAR_ACCON = new Runnable() {

		@Override
		public void run() {
			// The counter is decremented before the test, so a count of 5 yields four sends at 4,
			// 3, 2 and 1. At 0 the tick removes itself and resets the count to 5.
			Recvflag = Recvflag - 1;
			if (Recvflag > 0) {
				ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
				if (DataMain.sAccOn == 1) {
					// Settings are re-sent only while ACC is on. A setting that has never been
					// stored defaults to 1.
					setCarData82_D07(mSph.get(CAR_SET_D07, 1));
				    setCarData82_D08(mSph.get(CAR_SET_D08, 1));
				    setCarData82_D09(mSph.get(CAR_SET_D09, 1));
				    setCarData82_D0A(mSph.get(CAR_SET_D0A, 1));
				    setCarData82_D0B(mSph.get(CAR_SET_D0B, 1));
				}
			} else { // 发送完毕，关闭定时器
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 5; // 发送次数
			}
		}
	};
	/**
	 * These are preference keys for the five 0x82 settings, not command bytes.
	 */
	private final int CAR_SET_D07 = 1,
	                  CAR_SET_D08 = 2,
	                  CAR_SET_D09 = 3,
	                  CAR_SET_D0A = 4,
	                  CAR_SET_D0B = 5;
	
	private static int mCarSetD82_D07 = 1;
	private static int mCarSetD82_D08 = 1;
	private static int mCarSetD82_D09 = 1;
	private static int mCarSetD82_D0A = 1;
	private static int mCarSetD82_D0B = 1;
    
	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);

	/**
	 * Clamps mode to 0 or 1, so 7 becomes 1 and -3 becomes 0. It then sends 0xe3, 0x82, 0x02,
	 * 0x07, mode and publishes the value. It writes to the store only when the value differs,
	 * which avoids a save on every ACC restore. The four setters below follow the same steps with
	 * their own index.
	 */
	private void setCarData82_D07(int mode) {
		if (mode < 0) {
			mode = 0;
		} else if (mode > 1) {
			mode = 1;
		}
		mCarSetD82_D07 = mode;
		ToolkitDev.writeMcu(Integer.valueOf(0xe3), Integer.valueOf(0x82), Integer.valueOf(0x02), Integer.valueOf(0x07),
				Integer.valueOf(mode));
		HandlerCanbus.update(U_CARINF_D82_D07_B70, new int[] { mCarSetD82_D07 });
		if (mSph.get(CAR_SET_D07, 1) != mCarSetD82_D07) {
			mSph.putDelay(CAR_SET_D07, mCarSetD82_D07);
		}
	}

	private void setCarData82_D08(int mode) {
		if (mode < 0) {
			mode = 0;
		} else if (mode > 1) {
			mode = 1;
		}
		mCarSetD82_D08 = mode;
		ToolkitDev.writeMcu(Integer.valueOf(0xe3), Integer.valueOf(0x82), Integer.valueOf(0x02), Integer.valueOf(0x08),
				Integer.valueOf(mode));
		HandlerCanbus.update(U_CARINF_D82_D08_B70, new int[] { mCarSetD82_D08 });
		if (mSph.get(CAR_SET_D08, 1) != mCarSetD82_D08) {
			mSph.putDelay(CAR_SET_D08, mCarSetD82_D08);
		}
	}

	private void setCarData82_D09(int mode) {
		if (mode < 0) {
			mode = 0;
		} else if (mode > 1) {
			mode = 1;
		}
		mCarSetD82_D09 = mode;
		ToolkitDev.writeMcu(Integer.valueOf(0xe3), Integer.valueOf(0x82), Integer.valueOf(0x02), Integer.valueOf(0x09),
				Integer.valueOf(mode));
		HandlerCanbus.update(U_CARINF_D82_D09_B70, new int[] { mCarSetD82_D09 });
		if (mSph.get(CAR_SET_D09, 1) != mCarSetD82_D09) {
			mSph.putDelay(CAR_SET_D09, mCarSetD82_D09);
		}
	}

	private void setCarData82_D0A(int mode) {
		if (mode < 0) {
			mode = 0;
		} else if (mode > 1) {
			mode = 1;
		}
		mCarSetD82_D0A = mode;
		ToolkitDev.writeMcu(Integer.valueOf(0xe3), Integer.valueOf(0x82), Integer.valueOf(0x02), Integer.valueOf(0x0A),
				Integer.valueOf(mode));
		HandlerCanbus.update(U_CARINF_D82_D0A_B70, new int[] { mCarSetD82_D0A });
		if (mSph.get(CAR_SET_D0A, 1) != mCarSetD82_D0A) {
			mSph.putDelay(CAR_SET_D0A, mCarSetD82_D0A);
		}
	}

	private void setCarData82_D0B(int mode) {
		if (mode < 0) {
			mode = 0;
		} else if (mode > 1) {
			mode = 1;
		}
		mCarSetD82_D0B = mode;
		ToolkitDev.writeMcu(Integer.valueOf(0xe3), Integer.valueOf(0x82), Integer.valueOf(0x02), Integer.valueOf(0x0B),
				Integer.valueOf(mode));
		HandlerCanbus.update(U_CARINF_D82_D0B_B70, new int[] { mCarSetD82_D0B });
		if (mSph.get(CAR_SET_D0B, 1) != mCarSetD82_D0B) {
			mSph.putDelay(CAR_SET_D0B, mCarSetD82_D0B);
		}
	}
	
	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		switch (cmdCode) {
		case 0x00:
		    // Indexes 0x07 to 0x0B go through the setters, so they are clamped, published and
		    // persisted. Any other index is forwarded raw and nothing is stored.
		    switch (ints[0]) {
		    case 0x07:
			    setCarData82_D07(ints[1]);
			    break;
		    case 0x08:
			    setCarData82_D08(ints[1]);
			    break;
		    case 0x09:
			    setCarData82_D09(ints[1]);
			    break;
		    case 0x0A:
			    setCarData82_D0A(ints[1]);
			    break;
		    case 0x0B:
			    setCarData82_D0B(ints[1]);
			    break;
		    default:
			    ToolkitDev.writeMcu(0xe3, 0x82, 0x02, ints[0], ints[1]);
		        break;
		    }
			break;
		case 0x01:
			ToolkitDev.writeMcu(0xe3, 0x90, 0x02, ints[0], ints[1]);
			break;
		// Forwards ints[0] to ints[6], so ints must hold at least seven values.
		case 0x02:
			ToolkitDev.writeMcu(0xe3, 0x83, 7, ints[0], ints[1], ints[2],
					ints[3], ints[4], ints[5], ints[6]);
			break;
		case 1000 + 3:
			// Sends 0 when the host is already in reverse and 1 otherwise. The values in ints are
			// only checked for presence.
			if (ints != null && ints.length > 0) {
				if (DataMain.sHostBackcar == 1) {
					ToolkitDev.writeMcu(0xe3, (byte) 0xa5, 1, 0);
				} else {
					ToolkitDev.writeMcu(0xe3, (byte) 0xa5, 1, 1);
				}

			}
			break;
		// Scales the touch point to a 1280x720 grid. For example, x = 960 on a 1920-wide screen
		// gives 960 * 1280 / 1920 = 640, sent as 0x02 and 0x80. Action 0 sends flag 1 and action 1
		// sends flag 0. Any other action sends nothing.
		case 1000 + 29:
			// 触摸坐标换算为 1280x720
			 if (intsOk(ints, 3)) { int touch_x = (((ints[1] * 1280) /
			 ObjApp.getWidth())); int touch_y = (ints[2] * 720 /
			 ObjApp.getHeight()); ObjApp.getMsgView().msg(LogType.CANBUS,
			 " touch_x = " + touch_x + "touch_y ==" + touch_y + " ObjApp.getHeight()"
			 + ObjApp.getHeight());
			 if (ints[0] == 0) {
			 ToolkitDev.writeMcu(227, 0xa4, 5, 1, touch_x >> 8 & 0xFF,
					 touch_x & 0xFF, touch_y >> 8 & 0xFF, touch_y & 0xFF);
			 }
			 else if (ints[0] == 1) {
			 ToolkitDev.writeMcu(227, 0xa4, 5, 0, touch_x >> 8 & 0xFF,
			touch_x & 0xFF, touch_y >> 8 & 0xFF, touch_y & 0xFF);
			 }
			 }
			break;
		default:
			break;
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int moduleId, int UpdateCode)
			throws RemoteException {
		// Immediately pushes the current value for the id to the new callback. Ids outside 0 to
		// 106 are ignored.
		if (moduleId >= 0 && moduleId < U_CNT_MAX) {
			ModuleCallbackList.update(cb, moduleId, new int[] { DataCanbus.DATA[moduleId] });
		}
	}
}
