/*
 * Decodes frames from a vehicle bus adapter (steering keys, parking radar, status bits, dashboard
 * values, climate state, version text) into HandlerCanbus and HandlerMain updates. It also encodes
 * head-unit state back to the MCU as frames that start with 0xE3. in() subscribes runnables to
 * Bluetooth, sound, radio and main events so source, media, volume and call details are pushed as
 * they change, and out() removes them. Climate requests arrive in cmdAirToCanbus, which compares
 * them with DataCanbus.DATA and sends button codes through cmd. register replays stored values for
 * codes below U_CNT_MAX.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.bt.EventBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.customer.DataCustomer;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.radio.EventRadio;
import module.sound.DataSound;
import module.sound.EventSound;

import util.ModuleCallbackList;

public class CAR_0369_CYT_DaZhongZiDongKongTiao extends CanbusBase {
	/**
	 * Update codes for dashboard and warning values. U_CNT_MAX is the exclusive bound register
	 * accepts, so codes 0 to 112 can be replayed, while code 1032, also updated in onHandle,
	 * cannot.
	 */
	public static final int U_CUR_OIL_EXPEND = 98,
		U_LOW_OIL_WARN = 99,
		U_LOW_BATTERY_WARN = 100, // 蓄电池电量不足
		U_LIFE_BELT_WARN = 101, // 安全带提示灯
		U_CLEAN_FLUIT_WARN = 102, // 玻璃水不足提示灯
		U_HANDLE_BRAKE_WARN = 103, // 手刹
		U_RESIDUAL_OIL = 104, // 剩余油量
		U_BATTERY_VOLTAGE = 105, // 蓄电池电压
		U_DRIVE_MILE = 106, // 行驶里程数
		U_PARK = 107, // 停车制动
		U_RADAR_MUTE = 108,
		U_CUR_SPEED = 109, // 车速
		U_ENGINE_SPEED = 110, // 转速
		U_OUT_TEMP = 111, // 车外温度
		U_AIR_TEMP_OUT = 112,
		/**
		 * 多媒体类车控 边界
		 */
		U_CNT_MAX = 113;
	
	/**
	 * Raw key code of the latest steering-wheel frame, used only to search KeyCanKeyTable.
	 */
	int CanKey = 0;

	// 第一项是方控发来的key，第二项是驱动上报给上层的joykey
	int KeyCanKeyTable[][] = { 

		{ 1, 7 }, 
		{ 2, 8 }, 
		{ 3, 3 },
		{ 4, 4 }, 
		{ 5, 18 }, 
		{ 6, 12 },
		{ 7, 2 }, 
		{ 8, 12 }, };

	/**
	 * Pushes the source id and then the source detail frame. It runs on the second tick and on
	 * radio or playback events, and only when analysis is by server.
	 */
	private Runnable mCarDisNormal = new Runnable() {

		@Override
		public void run() {
			CarDisNormal();
		}

	};

	/**
	 * Resends volume and mute when the sound source volume or mute changes.
	 */
	private Runnable mCarDisVolume = new Runnable() {

		@Override
		public void run() {
			CarDisVolume(); // 音量
		}

	};

	/**
	 * Turns DataBt.sPhoneState into the code sent to the MCU: 0 to 0x00, 1, 2 and 6 to 0x03, 3 to
	 * 0x02, and 4 and 5 to 0x01. Any other state leaves the code at 0.
	 */
	private Runnable mBtPhoneStateAndNumber = new Runnable() {

		@Override
		public void run() {
			int state = 0;
			boolean update = false;
			boolean talking = DataBt.sPhoneState == 3 || DataBt.sPhoneState == 4
					|| DataBt.sPhoneState == 5;
			switch (DataBt.sPhoneState) {
			case 0:
				state = 0x00;
				break;
			case 1:
			case 2:
			case 6:
				state = 0x03;
				break;
			case 3:
				state = 0x02;
				break;
			case 4:
			case 5:
				state = 0x01;
				break;
			}
			// A frame is sent only when the code or the number differs from the last one seen. A
			// null number is stored as an empty string without forcing a send.
			if (mBtPhoneState != state) {
				mBtPhoneState = state;
				update = true;
			}

			if (!mBtPhoneNumber.equals(DataBt.sPhoneNumber)) {
				mBtPhoneNumber = DataBt.sPhoneNumber;
				if (mBtPhoneNumber == null) {
					mBtPhoneNumber = "";
				} else {
					update = true;
				}
			}
			if (update) {
				// Code 0x00 is never written, so going idle sends no frame.
				if (mBtPhoneState != 0x00) {
					writeBtState(mBtPhoneState, mBtPhoneNumber);
				}
				// When the talking flag flips, the cached code is reset to 0x00. The next
				// notification therefore sees its code as new and sends it again, e.g. 0x01 at
				// answer is resent on the following event.
				if (mBtLastTalking != talking) {
					mBtLastTalking = talking;
					mBtPhoneState = 0x00;
				}
			}
		}

	};
	/**
	 * Starts at -1 so the first run differs from every mapped code.
	 */
	private int mBtPhoneState = -1;
	private boolean mBtLastTalking = false;
	private String mBtPhoneNumber = "";

	/**
	 * Row of KeyCanKeyTable for the last matched press; the release branch reports this row
	 * whatever key code the release frame carries.
	 */
	int TemCanKey;
	/**
	 * cmd(0) alternates these two bytes between calls, selected by cmdindex, which stays 0 or 1.
	 */
	int cmdid[] = new int[] { 0x22, 0xcc };
	int cmdindex = 0;

	@Override
	public void onHandle(byte[] datas, int offset, int length) {
		// Byte 0 is the frame type; most payload fields are read from offset + 2 on.
		switch (0xFF & datas[offset]) {

		/************************车控部分*******************************/
		case 0x20:// 方向盘按键
			// Byte 2 is the key and byte 3 is non-zero for a press. Example: key 5 pressed finds
			// row 4 and reports joykey 18 with action 0, and the release reports 18 with action 1
			// from TemCanKey. A pressed key not in the table reports nothing, and TemCanKey keeps
			// its previous row.
			if (DataCanbus.isAnalysisByServer()) {
				int key = 0xFF & datas[offset + 2];
				int status = 0xFF & datas[offset + 3];

				CanKey = key;
				int i;
				for (i = 0; i < KeyCanKeyTable.length; i++) {
					if (CanKey == KeyCanKeyTable[i][0]) {
						if (CanKey != 0) {
							TemCanKey = i;
						}
						break;
					}
				}
				if (status != 0) {
					if ((i < KeyCanKeyTable.length)) {
						key = KeyCanKeyTable[i][1];
						HandlerAnalysis.keyEvent(key, 0);
					}
				} else {
					// 抬起时上报最后一次按下的键
					if ((i <= KeyCanKeyTable.length)) {
						key = KeyCanKeyTable[TemCanKey][1];
						HandlerAnalysis.keyEvent(key, 1);
					}
				}

			}
			break;

		case 0x22:
			if (DataCanbus.isAnalysisByServer()) {
				// Bytes 2 to 5 hold the four rear radar raw values, each converted by
				// CarGetRadarDistance9 before going to HandlerMain; frame 0x23 does the same for
				// the front.
				int rll = datas[offset + 1 + 1] & 0xFF;
				int rrl = datas[offset + 1 + 2] & 0xFF;
				int rlr = datas[offset + 1 + 3] & 0xFF;
				int rrr = datas[offset + 1 + 4] & 0xFF;
				HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance9(rll));
				HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance9(rrl));
				HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance9(rlr));
				HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance9(rrr));
			}
			break;
		case 0x23:
			if (DataCanbus.isAnalysisByServer()) {
				int lll = datas[offset + 1 + 1] & 0xFF;
				int lrl = datas[offset + 1 + 2] & 0xFF;
				int llr = datas[offset + 1 + 3] & 0xFF;
				int lrr = datas[offset + 1 + 4] & 0xFF;

				HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance9(lll));
				HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance9(lrl));
				HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance9(llr));
				HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance9(lrr));
			}
			break;
		case 0x24:
			// Bits of byte 3: bit 5 goes to code 0, and bits 4, 3 and 2 to codes 5, 4 and 3. Bits
			// 0 and 1 go to codes 1 and 2, swapped when the driver sits on the right.
			byte cmd5 = datas[offset + 1 + 2];

			HandlerCanbus.update(0, new int[] { cmd5 >> 5 & 0x1 });
			HandlerCanbus.update(5, new int[] { cmd5 >> 4 & 0x1 });
			HandlerCanbus.update(4, new int[] { cmd5 >> 3 & 0x1 });
			HandlerCanbus.update(3, new int[] { cmd5 >> 2 & 0x1 });

			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[] { cmd5 >> 0 & 0x1 });
				HandlerCanbus.update(2, new int[] { cmd5 >> 1 & 0x1 });
			} else {
				HandlerCanbus.update(1, new int[] { cmd5 >> 1 & 0x1 });
				HandlerCanbus.update(2, new int[] { cmd5 >> 0 & 0x1 });
			}
			break;
		case 0x25:
			byte cmd6 = datas[offset + 1 + 1];

			// This frame reads byte 2: bit 1 gives U_PARK and bit 0 gives U_RADAR_MUTE.
			HandlerCanbus.update(U_PARK, new int[] { cmd6 >> 1 & 0x1 });
			HandlerCanbus.update(U_RADAR_MUTE, new int[] { cmd6 >> 0 & 0x1 });
			break;

		case 0x26:
			HandlerCanbus.HandguijNew(datas[offset + 2], datas[offset + 3], false, 12600);
			break;

			/************************车控END*******************************/
			/************************仪表部分*******************************/

		case 0x41:
			// Byte 2 selects the dashboard page; cmd(3) requests pages 1, 2 and 3.
			switch (0xFF & datas[offset + 1 + 1]) {
			case 0x01:
				byte cmd1 = datas[offset + 1 + 2];
				// Same layout as frame 0x24 for codes 1 to 5, with bits 7 to 5 used for three
				// warnings instead.
				HandlerCanbus.update(U_LIFE_BELT_WARN, new int[] { cmd1 >> 7 & 0x1 }); // 安全带
				HandlerCanbus.update(U_CLEAN_FLUIT_WARN, new int[] { cmd1 >> 6 & 0x1 }); // 玻璃水报警
				HandlerCanbus.update(U_HANDLE_BRAKE_WARN, new int[] { cmd1 >> 5 & 0x1 }); // 手刹
				HandlerCanbus.update(5, new int[] { cmd1 >> 4 & 0x1 });
				HandlerCanbus.update(4, new int[] { cmd1 >> 3 & 0x1 });
				HandlerCanbus.update(3, new int[] { cmd1 >> 2 & 0x1 });

				if (DataCanbus.sDriverOnRight == 0) {
					HandlerCanbus.update(1, new int[] { cmd1 >> 0 & 0x1 });
					HandlerCanbus.update(2, new int[] { cmd1 >> 1 & 0x1 });
				} else {
					HandlerCanbus.update(1, new int[] { cmd1 >> 1 & 0x1 });
					HandlerCanbus.update(2, new int[] { cmd1 >> 0 & 0x1 });
				}
				break;
			case 0x02:
				// Values are big-endian 16-bit pairs from bytes 3 and 4 on, and the first goes to
				// both U_ENGINE_SPEED and code 1032. Speed is the raw value divided by 16, e.g.
				// 0x0640 = 1600 gives 100.
				int IptrAvgOilExpend = 0xFFFF & (((0xFF & datas[offset + 3]) << 8) + (0xFF & datas[offset + 4]));
				HandlerCanbus.update(U_ENGINE_SPEED, new int[] { IptrAvgOilExpend });
				HandlerCanbus.update(1032, new int[] { IptrAvgOilExpend });
				IptrAvgOilExpend = 0xFFFF & (((0xFF & datas[offset + 5]) << 8) + (0xFF & datas[offset + 6]));
				HandlerCanbus.update(U_CUR_SPEED, new int[] { IptrAvgOilExpend / 0x10 }); // 车速
				IptrAvgOilExpend = 0xFFFF & (((0xFF & datas[offset + 7]) << 8) + (0xFF & datas[offset + 8]));
				HandlerCanbus.update(U_BATTERY_VOLTAGE, new int[] { IptrAvgOilExpend }); // 电池电压
				IptrAvgOilExpend = 0xFFFF & (((0xFF & datas[offset + 9]) << 8) + (0xFF & datas[offset + 10]));
				HandlerCanbus.update(U_AIR_TEMP_OUT, new int[] { IptrAvgOilExpend });
				// Mileage is 24-bit big-endian from bytes 11 to 13, e.g. 0x01, 0x00, 0x00 gives
				// 65536. Byte 14 is the remaining fuel as an unsigned byte.
				IptrAvgOilExpend = ((0xFF & datas[offset + 11]) << 16) + ((0xFF & datas[offset + 12]) << 8) + (0xFF & datas[offset + 13]);
				HandlerCanbus.update(U_DRIVE_MILE, new int[] { IptrAvgOilExpend });
				HandlerCanbus.update(U_RESIDUAL_OIL, new int[] { datas[offset + 14] & 0xFF });

				break;

			case 0x03:
				byte cmd3 = datas[offset + 1 + 2];
				HandlerCanbus.update(U_LOW_OIL_WARN, new int[] { cmd3 >> 7 & 0x1 }); // 燃油低报警
				HandlerCanbus.update(U_LOW_BATTERY_WARN, new int[] { cmd3 >> 6 & 0x1 });
				break;

			default:
				break;
			}
			break;
		case 0x55:
			byte aircon1 = datas[offset + 2];
			byte aircon2 = datas[offset + 3];
			final byte aircon3 = datas[offset + 4];
			final byte aircon4 = datas[offset + 5];
			final byte aircon5 = datas[offset + 6];
			final byte aircon6 = datas[offset + 7];

			// When the persist.fyt.reversetemp property is true, the two temperature bytes swap
			// before decoding, so code 27 receives byte 3 and code 28 receives byte 2.
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				byte temp = aircon1;
				aircon1 = aircon2;
				aircon2 = temp;
			}

			// Raw 0x50 and 0x10 become the markers -3 and -2; every other value passes through
			// unsigned.
			switch (0xFF & aircon1) {
			case 0x50:
				HandlerCanbus.update(27, new int[] { -3 });
				break;
			case 0x10:
				HandlerCanbus.update(27, new int[] { -2 });
				break;
			default:
				HandlerCanbus.update(27, new int[] { 0xFF & aircon1 });
				break;
			}

			switch (0xFF & aircon2) {
			case 0x50:
				HandlerCanbus.update(28, new int[] { -3 });
				break;
			case 0x10:
				HandlerCanbus.update(28, new int[] { -2 });
				break;
			default:
				HandlerCanbus.update(28, new int[] { 0xFF & aircon2 });
				break;
			}

			// The low nibble of byte 4 goes to code 21 unchanged, in the range 0 to 15.
			HandlerCanbus.update(21, new int[] { 0xFF & (aircon3 & 0xF) });

			// The high nibble of byte 4 sets the head, foot and face flags. 1 sets head; 2 sets
			// head and foot; 3 sets foot; 4 sets foot and face; 5 sets head and face; 6 sets face;
			// and 7 sets all three. 0 and 8 to 15 leave all flags 0, while code 77 still gets the
			// raw nibble.
			int aircon3_4 = (aircon3 >> 4 & 0xF);
			int airconhead = 0;
			int airconface = 0;
			int airconfoot = 0;

			switch (aircon3_4) {
			case 0x0:
				break;
			case 0x1:
				airconhead = 1;
				break;
			case 0x2:
				airconhead = 1;
				airconfoot = 1;
				break;
			case 0x3:
				airconfoot = 1;
				break;
			case 0x4:
				airconfoot = 1;
				airconface = 1;
				break;
			case 0x5:
				airconhead = 1;
				airconface = 1;
				break;
			case 0x6:
				airconface = 1;
				break;
			case 0x7:
				airconhead = 1;
				airconfoot = 1;
				airconface = 1;
				break;
			}
			HandlerCanbus.update(19, new int[] { airconhead });
			HandlerCanbus.update(20, new int[] { airconfoot });
			HandlerCanbus.update(18, new int[] { airconface });
			HandlerCanbus.update(77, new int[] { 0xF & (aircon3 >> 4) });

			// In byte 5, two 2-bit fields from bits 0-1 and 4-5 go to codes 29 and 30, and bit 2
			// goes to code 67.
			HandlerCanbus.update(29, new int[] { 0x03 & (aircon4 >> 0) });
			HandlerCanbus.update(30, new int[] { 0x03 & (aircon4 >> 4) });
			HandlerCanbus.update(67, new int[] { 0x01 & (aircon4 >> 2) });

			HandlerCanbus.update(13, new int[] { 0x01 & (aircon5 >> 0) });
			HandlerCanbus.update(11, new int[] { 0x01 & (aircon5 >> 1) });
			HandlerCanbus.update(14, new int[] { 0x01 & (aircon5 >> 2) });
			// The recirculation bit depends on sCanbusId_H: below 2 it is bit 3 of byte 6 as is,
			// otherwise it is bit 1 of byte 7, inverted.
			if (DataCanbus.sCanbusId_H < 2) {
				HandlerCanbus.update(12, new int[] { (0x01 & (aircon5 >> 3)) == 0 ? 0 : 1 }); // 内外循环
			} else {
				HandlerCanbus.update(12, new int[] { (0x01 & (aircon6 >> 1)) == 0 ? 1 : 0 }); // 内外循环
			}
			HandlerCanbus.update(53, new int[] { 0x01 & (aircon5 >> 4) }); // 前除霜
			HandlerCanbus.update(38, new int[] { 0x01 & (aircon5 >> 6) }); // A/C
			HandlerCanbus.update(15, new int[] { 0x01 & (aircon5 >> 7) }); // AUTO
			if (DataCanbus.isAnalysisByServer()) {
				// Byte 7 maps linearly at 10 per raw unit around raw 40 = 1000: raw 30 gives 900,
				// raw 60 gives 1200, and raw above 200 gives 0.
				final int out = 0xFF & aircon6;
				final int temp = out < 40 ? 1000 - (40 - out) * 10 : (out >= 40 && out <= 200 ? 1000 + (out - 40) * 10 : 0);
				HandlerMain.tempOut(temp);
			}

			break;

		case 0x61:
			// The bytes after the type and one more byte are decoded with the platform default
			// charset. length must be at least 2, or the String constructor throws.
			HandlerCanbus.canbusVer(new String(datas, offset + 1 + 1, length - 1 - 1));
			break;
		default:
			break;
		}

	}

	@Override
	public void in() {
		// Declares which features exist and which climate keys cmdAirToCanbus handles.
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 1;

		CANBUS_INFO.mAirControlSupport = new int[] { 34, 35, 36, 37, 38, 39, 41, 42 };

		// Bluetooth listeners are added in every mode; the tick and media listeners are added only
		// when analysis is by server, while out() removes all of them unconditionally.
		EventBt.NE_PHONE_NUMBER.addNotify(mBtPhoneStateAndNumber, 1);
		EventBt.NE_PHONE_STATE.addNotify(mBtPhoneStateAndNumber, 1);
		if (DataCanbus.isAnalysisByServer()) {
			HandlerCanbus.addSecondTick(mCarDisNormal);
			EventSound.NE_VOL_SRC.addNotify(mCarDisVolume, 1);
			EventSound.NE_MUTE_SRC.addNotify(mCarDisVolume, 1);
			EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
			EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);

			EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
			EventMain.NE_PLAY_TIME.addNotify(mCarDisNormal, 1);
			EventMain.NE_PLAY_TRACK.addNotify(mCarDisNormal, 1);
		}
	}

	@Override
	public void out() {
		EventBt.NE_PHONE_NUMBER.removeNotify(mBtPhoneStateAndNumber);
		EventBt.NE_PHONE_STATE.removeNotify(mBtPhoneStateAndNumber);
		HandlerCanbus.removeSecondTick(mCarDisNormal);
		EventSound.NE_VOL_SRC.removeNotify(mCarDisVolume);
		EventSound.NE_MUTE_SRC.removeNotify(mCarDisVolume);
		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
		EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);

		EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
		EventMain.NE_PLAY_TIME.removeNotify(mCarDisNormal);
		EventMain.NE_PLAY_TRACK.removeNotify(mCarDisNormal);
	}

	void CarDisSourceIdGet() {

		// Both bytes stay 0 for app ids 11 to 14. bt1 also stays 0 for app id 4 when the DVD
		// device type is not 1, 2 or 3.
		byte bt1 = 0;
		byte bt2 = 0;

		switch (DataMain.sAppId) {

		case 0:
			bt1 = (byte) 0x00;
			bt2 = (byte) 0x30;
			break;
		case 1:
			bt1 = (byte) 0x01;
			bt2 = (byte) 0x01;
			break;
		case 2:
			bt1 = (byte) 0x05;
			bt2 = (byte) 0x40;
			break;
		case 3:
			bt1 = (byte) 0x0B;
			bt2 = (byte) 0x30;
			break;
		case 4:
			if (DataDvd.sDeviceType == 1) {
				bt1 = (byte) 0x02;
			} else if (DataDvd.sDeviceType == 2) {
				bt1 = (byte) 0x09;
			} else if (DataDvd.sDeviceType == 3) {
				bt1 = (byte) 0x08;
			}
			if (DataCustomer.sCustomerId == 8) {
				bt2 = (byte) 0x21;
			} else {
				bt2 = (byte) 0x10;
			}
			break;
		case 5:
			bt1 = (byte) 0x07;
			bt2 = (byte) 0x30;
			break;
		case 6:
			bt1 = (byte) 0x03;
			bt2 = (byte) 0x30;
			break;
		case 7:
			bt1 = (byte) 0x06;
			bt2 = (byte) 0x12;
			break;
		case 8:
		case 10:
			if (DataCustomer.sCustomerId == 32) {
				bt1 = (byte) 0x08;
			} else {
				bt1 = (byte) 0x09;
			}
			bt2 = (byte) 0x11;
			break;
		case 12:
			break;
		case 11:
			break;
		case 13:

		case 14:
			break;
		default:
			bt1 = (byte) 0x0C;
			bt2 = (byte) 0x30;
			break;

		}
		ToolkitDev.writeMcu(0xE3, 0xC0, 2, bt1, bt2);

	}

	public void CarDisNormal() {

		// The source id frame goes first, then the detail frame for the same app.
		CarDisSourceIdGet();

		int[] cmds;
		switch (DataMain.sAppId) {

		case 1:
			cmds = new int[] { 0xC2, 4, 0, 0, 0, 0 };

			int freq = DataRadio.sFreq;
			int channel = DataRadio.sChannel & 0xFF;

			// Bands 65536 to 65538 map to 1 to 3, and bands 0 and 1 map to 0x11 and 0x12; any
			// other band leaves 0.
			if (DataRadio.sBand == 65536) {
				cmds[2] = 1;
			} else if (DataRadio.sBand == 65537) {
				cmds[2] = 2;
			} else if (DataRadio.sBand == 65538) {
				cmds[2] = 3;
			} else if (DataRadio.sBand == 0) {
				cmds[2] = 0x11;
			} else if (DataRadio.sBand == 1) {
				cmds[2] = 0x12;
			}
			// Frequency goes low byte first. The channel is folded into 1 to 6, e.g. channel 7
			// gives 2.
			cmds[3] = freq & 0xFF;
			cmds[4] = freq >> 8 & 0xFF;
			cmds[5] = channel % 6 + 1;

			// Length is exactly 0xE3 plus the six command values; the media and volume frames size
			// their arrays the same way.
			int[] datas1 = new int[2 + 5];
			datas1[0] = 0xE3;
			for (int i = 0; i < cmds.length; i++) {
				datas1[i + 1] = cmds[i];
			}
			ToolkitDev.writeMcu(datas1);
			break;
		case 4:
			cmds = new int[] { 0xC3, 6, 0, 0, 0, 0, 0, 0 };
			// Customer 8 swaps the order of total and current track.
			if (DataCustomer.sCustomerId == 8) {
				cmds[3] = DataDvd.sTotalTrack;
				cmds[2] = DataDvd.sPlayTrack;
			} else {
				cmds[2] = DataDvd.sTotalTrack;
				cmds[3] = DataDvd.sPlayTrack;
			}
			cmds[4] = 0;
			cmds[5] = 0;
			// Play time splits into minutes and seconds, e.g. 125 gives 2 and 5.
			cmds[6] = DataDvd.sPlayTime / 60;
			cmds[7] = DataDvd.sPlayTime % 60;

			datas1 = new int[2 + 7];
			datas1[0] = 0xE3;
			for (int i = 0; i < cmds.length; i++) {
				datas1[i + 1] = cmds[i];
			}
			ToolkitDev.writeMcu(datas1);
			break;
		// App 6 sends only the source id frame.
		case 6:
			break;
		case 9:
		case 8:
			cmds = new int[] { 0xC3, 6, 0, 0, 0, 0, 0, 0 };
			// Track count and track go little-endian in two bytes each here, unlike the DVD case.
			cmds[2] = DataMain.sTrackCnt & 0xFF;
			cmds[3] = DataMain.sTrackCnt >> 8 & 0xFF;
			cmds[4] = DataMain.sTrack & 0xFF;
			cmds[5] = DataMain.sTrack >> 8 & 0xFF;
			cmds[6] = DataMain.sPlayTime / 60;
			cmds[7] = DataMain.sPlayTime % 60;

			datas1 = new int[2 + 7];
			datas1[0] = 0xE3;
			for (int i = 0; i < cmds.length; i++) {
				datas1[i + 1] = cmds[i];
			}
			ToolkitDev.writeMcu(datas1);
			break;
		default: // 其他的不显示
			// All payload values stay 0.
			cmds = new int[] { 0xC3, 6, 0, 0, 0, 0, 0, 0 };

			datas1 = new int[2 + 7];
			datas1[0] = 0xE3;
			for (int i = 0; i < cmds.length; i++) {
				datas1[i + 1] = cmds[i];
			}
			ToolkitDev.writeMcu(datas1);
			break;

		}

	}

	public void CarDisVolume() {
		// Volume is capped at 0x1E, and bit 7 marks mute; it is set also when the volume is 0. For
		// example, volume 35 while muted sends 0x9E.
		int[] cmds = new int[] { 0xC4, 1, 0 };
		cmds[2] = DataSound.sVolDst;
		if ((cmds[2]) > 0x1E) {
			cmds[2] = 0x1E;
		}
		if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) { // 处理静音
			cmds[2] |= 0x80;
		}

		int[] datas1 = new int[2 + 2];
		datas1[0] = 0xE3;
		for (int i = 0; i < cmds.length; i++) {
			datas1[i + 1] = cmds[i];
		}
		ToolkitDev.writeMcu(datas1);
	}

	private void writeBtState(int state, String number) {
		// After four header values (0xE3, 0xC5, length 7, state), six bytes are prefilled with
		// 0xFF, so unused bytes stay 0xFF. The number is cut to 11 characters, which fill at most
		// six bytes, e.g. "12345" gives 0x12, 0x34, 0x5F, 0xFF, 0xFF, 0xFF.
		if (number != null) {
			char[] numbersArr = number.toCharArray();
			int[] datas = new int[10];
			datas[0] = (byte) 0xE3;
			datas[1] = (byte) 0xC5;
			datas[2] = 7;
			datas[3] = (byte) state;
			int t = 4;
			int length = number.length() < 11 ? number.length() : 11;
			for (int i = 0; i < 6; i++) {
				datas[i + t] = 0xFF;
			}
			// 号码按两位一组压缩成BCD，不足补0x0F
			for (int i = 0; i < (length + 1) / 2; i++) {
				int c1 = 0, c2 = 0;
				// '*', '#' and '+' take nibbles 10, 11 and 12; other characters use their offset
				// from '0'.
				if (numbersArr[i * 2] == '*') {
					c1 = 10;
				} else if (numbersArr[i * 2] == '#') {
					c1 = 11;
				} else if (numbersArr[i * 2] == '+') {
					c1 = 12;
				} else {
					c1 = numbersArr[i * 2] - '0';
				}

				if (i * 2 + 1 < length) {
					if (numbersArr[i * 2 + 1] == '*') {
						c2 = 10;
					} else if (numbersArr[i * 2 + 1] == '#') {
						c2 = 11;
					} else if (numbersArr[i * 2 + 1] == '+') {
						c2 = 12;
					} else {
						c2 = numbersArr[i * 2 + 1] - '0';
					}
				} else {
					c2 = 0x0F;
				}
				datas[t + i] = (c1 << 4) | c2;
			}
			ToolkitDev.writeMcu(datas);
		}
	}

	/***
	 * 车控协议CMD
	 * 
	 */
	@Override
	public void cmd(int cmdCode, int[] ints, float[] floats, String[] strs) {
        // Code 0 sends the button in ints[0] three times with the same alternating byte, then
        // flips cmdindex for the next button.
        switch (cmdCode) {
        case 0:
        	ToolkitDev.writeMcu(0xE3,0x33,5,ints[0],cmdid[cmdindex%2],0x25,0x26,0xAA);
        	ToolkitDev.writeMcu(0xE3,0x33,5,ints[0],cmdid[cmdindex%2],0x25,0x26,0xAA);
        	ToolkitDev.writeMcu(0xE3,0x33,5,ints[0],cmdid[cmdindex%2],0x25,0x26,0xAA);
        	cmdindex = cmdindex + 1;
        	cmdindex = cmdindex % 2;
            break;
        case 1:
        	ToolkitDev.writeMcu(0xE3,0xC6,2,0x02,0x01);
            break;
        case 2:
            // Code 2 sends ints[0] only when intsOk accepts ints with one value.
            if (intsOk(ints, 1)) {
            	ToolkitDev.writeMcu(0xE3,0xC6,2,0x00,ints[0]);
            }
        	break;
        case 3:
        	 // Requests pages 1 to 3 of type 0x41, the pages onHandle decodes.
        	 ToolkitDev.writeMcu(0xE3, 0x90, 2,0x41,0x01);
             ToolkitDev.writeMcu(0xE3, 0x90, 2,0x41,0x02);
             ToolkitDev.writeMcu(0xE3, 0x90, 2,0x41,0x03);
             break;
        }
	}
	
	/**
	 * Sends a climate button code through cmd(0).
	 */
	private void ControlAir(int key)
    {
        cmd(0,new int[]{key},null,null);
    }

	@Override
	public void cmdAirToCanbus(int[] data) {	
		// Needs the key in data[0] and the wanted value in data[1].
		if(data == null || data.length < 2)return;
		
		int key = data[0];
		switch(key)
		{
		// Toggle keys send their button only when DATA disagrees with the request. For example,
		// key 34 with data[1] = 1 sends 0x10 only while DATA[11] is 0, and nothing if DATA[11] is
		// already 1.
		case 34:		
			if(data[1] != 0)
			{
				if(DataCanbus.DATA[11] == 0)
				   ControlAir(0x10);
			}
			else
			{
				if(DataCanbus.DATA[11] == 1)
				    ControlAir(0x10);
			}
				
			break;
			
		case 35:
			if(data[1] != 0)
			{
				if(DataCanbus.DATA[13] == 0)
				   ControlAir(0x02);
			}
			else
			{
				if(DataCanbus.DATA[13] == 1)
				   ControlAir(0x02);
			}
			break;
			
		case 36:			
			if(data[1] != 0)
			{
				if(DataCanbus.DATA[15] == 0)
				   ControlAir(0x26);
			}
			else
			{
				if(DataCanbus.DATA[15] == 1)
					ControlAir(0x26);
			}
				
			break;
			
		case 37:
			if(data[1] != 0)
			{
				if(DataCanbus.DATA[38] == 0)
				   ControlAir(0x04);
			}
			else
			{
				if(DataCanbus.DATA[38] == 1)
				   ControlAir(0x04);
			}
			break;
			
		case 38:
			// Key 38 acts only on exactly 0 or 1; other values send nothing.
			if(data[1] == 1)
			{
				if(DataCanbus.DATA[12] == 0)
				   ControlAir(0x23);
			}
			else if(data[1] == 0)
			{
				if(DataCanbus.DATA[12] == 1)
				   ControlAir(0x23);
			}
			break;
			
		case 39:
			// Key 39 sends 0x14 for -1 and 0x15 for any other value. Keys 41 and 42 send one of
			// two codes for non-zero and zero, without checking DATA.
			if(data[1] == -1)
			{
				ControlAir(0x14);
			}
			else
			{
				ControlAir(0x15);
			}		
			
			break;
			
		case 41:
			if(data[1] != 0)
			{
				ControlAir(0x09);
			}
			else
			{
				ControlAir(0x0a);
			}	
				
			break;
			
		case 42:
			if(data[1] != 0)
			{
				ControlAir(0x0b);
			}
			else
			{
				ControlAir(0x0c);
			}		
			
			break;
		}	
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] floats, String[] strs) throws RemoteException {
		// No values are served through get.
		return null;
	}
	
	@Override
	public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
		// Codes outside 0 to U_CNT_MAX - 1 are ignored silently; valid ones receive the current
		// DataCanbus.DATA value at once.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode, new int[] { DataCanbus.DATA[updateCode] });
		}
	}
}
