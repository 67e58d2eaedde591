/*
 * Decodes this car's incoming CAN frames into key presses, door and light bit updates, two
 * temperature values, four front radar distances and a version string. It also sends the head
 * unit's current source state to the MCU on every second tick. in() adds the per-second runnable
 * and the ACC notification, and out() takes both back off. register() replays one cached
 * DataCanbus.DATA slot to a newly registered callback.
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
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;

import util.ModuleCallbackList;

public class CAR_0439_HC_Benc_C200 extends CanbusBase {

	/**
	 * Upper bound on the DATA slots that register() will replay, so valid slots are 0 to 97.
	 */
	public static final int U_CNT_MAX = 98;
	int TemCanKey;
	int CanKey = 0;
	/**
	 * Each row maps a raw key code from frame 0x02 to the value passed to
	 * HandlerAnalysis.keyEvent. Several codes share a target: 0x33, 0x37 and 0x39 all give 34.
	 */
	int[][] KeyCanKeyTable = { { 0x01, 7 }, { 0x02, 8 }, { 0x06, 18 },
			{ 0x07, 26 }, { 0x0e, 3 }, { 0x0f, 4 }, { 0x20, 12 }, { 0x30, 29 },
			{ 0x31, 30 }, { 0x32, 31 }, { 0x33, 34 }, { 0x34, 35 },
			{ 0x35, 32 }, { 0x36, 33 }, { 0x37, 34 }, { 0x38, 35 },
			{ 0x39, 34 }, { 0x3a, 35 }, { 0x3b, 6 }, { 0x3c, 5 } };

	/**
	 * Added in in() as a second tick. With ACC off it sends only the 0x90 frame with mode 0. With
	 * a known phone number and app id 2 it sends that number. Otherwise the app id picks a mode
	 * and, where there is one, a detail frame.
	 */
	private Runnable mCarDisNormal = new Runnable() {
		@Override
		public void run() {
			if (DataMain.sAccOn == 0) {
				ToolkitDev.writeMcu(0xe3, 0x90, 2, 0, 0);
			} else if (!DataBt.sPhoneNumber.isEmpty()
					&& DataMain.sAppId == 2) {
				writeBtNumber(DataBt.sPhoneNumber);
			} else {
				switch (DataMain.sAppId) {
				case 1:
					ToolkitDev.writeMcu(0xe3, 0x90, 2, 1, 0);
					// Subtracting 0x10000 means bands 0x10000 to 0x10002 send flag 0 and every
					// other band sends 1. The frequency goes out high byte first, so 10270
					// (0x281E) is sent as 0x28, 0x1E.
					if (DataRadio.sBand - 0x10000 == 0
							|| 1 == DataRadio.sBand - 0x10000
							|| 2 == DataRadio.sBand - 0x10000) {
						ToolkitDev.writeMcu(0xe3, 0x83, 4, 0,
								DataRadio.sChannel, DataRadio.sFreq >> 8 & 0xff,
								DataRadio.sFreq & 0xff);
					} else {
						ToolkitDev.writeMcu(0xe3, 0x83, 4, 1,
								DataRadio.sChannel, DataRadio.sFreq >> 8 & 0xff,
								DataRadio.sFreq & 0xff);
					}
					break;
				case 4:
					ToolkitDev.writeMcu(0xe3, 0x90, 2, 3, 0);
					// The DVD track goes out as two bytes, and only once a total track count is
					// known.
					if (DataDvd.sTotalTrack != 0) {
						ToolkitDev.writeMcu(0xe3, 0x84, 2,
								DataDvd.sPlayTrack >> 8 & 0xff,
								DataDvd.sPlayTrack & 0xff);
					}
					break;
				case 8:
				case 9:
				case 10:
					ToolkitDev.writeMcu(0xe3, 0x90, 2, 3, 0);
					if (DataMain.sTrackCnt != 0) {
						ToolkitDev.writeMcu(0xe3, 0x84, 2,
								DataMain.sTrack >> 8 & 0xff,
								DataMain.sTrack & 0xff);
					}
					break;
				default:
					ToolkitDev.writeMcu(0xe3, 0x90, 2, 7, 0);
					break;
				}
			}
		}
	};

	@Override
	public void onHandle(byte[] data, int offset, int size) {
		int B0, B1, B2, B3, B4;
		// data[offset] is the frame type, and the payload starts at data[offset + 2].
		switch (data[offset]) {
		case 0x02:
			B0 = data[offset + 2];
			CanKey = B0 & 0xff;
			int i = 0;
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					break;
				}
			}
			TemCanKey = i;
			if (CanKey != 0 && TemCanKey < KeyCanKeyTable.length) {
				// Each matched code produces two keyEvent calls for the same key, with 0 and then
				// 1 as the second argument.
				HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 0);
				HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
			}
			break;
		case 0x04:
			B0 = data[offset + 2];
			// A nonzero sDriverOnRight swaps which of bits 7 and 6 feed slots 0x01 and 0x02.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(0x01, new int[] { B0 >> 7 & 0x01 }); // 前左门开关
				HandlerCanbus.update(0x02, new int[] { B0 >> 6 & 0x01 }); // 前右门开关
			} else {
				HandlerCanbus.update(0x01, new int[] { B0 >> 6 & 0x01 }); // 前左门开关
				HandlerCanbus.update(0x02, new int[] { B0 >> 7 & 0x01 }); // 前右门开关
			}
			HandlerCanbus.update(0x03, new int[] { B0 >> 5 & 0x01 }); // 后左门开关
			HandlerCanbus.update(0x04, new int[] { B0 >> 4 & 0x01 }); // 后右门开关
			HandlerCanbus.update(0x05, new int[] { B0 >> 3 & 0x01 }); // 引擎盖开关
			break;

		case 0x05:
			// This frame must carry at least five payload bytes, through data[offset + 6].
			B0 = data[offset + 2] & 0xff;
			B1 = data[offset + 3] & 0xff;
			B2 = data[offset + 4] & 0xff;
			B3 = data[offset + 5] & 0xff;
			B4 = data[offset + 6] & 0xff;
			
			HandlerCanbus.update(0x0a, new int[] { B0 >> 7 & 0x01 }); // 后雾灯开关
			HandlerCanbus.update(0x0b, new int[] { B0 >> 6 & 0x01 }); // 前雾灯开关
			HandlerCanbus.update(0x0e, new int[] { B0 >> 5 & 0x01 }); // 远光灯开关
			HandlerCanbus.update(0x0d, new int[] { B0 >> 4 & 0x01 }); // 小灯开关
			HandlerCanbus.update(0x0c, new int[] { B0 >> 2 & 0x03 }); // 近光灯开关
			HandlerCanbus.update(0x41, new int[] { B0 >> 1 & 0x01 }); // 紧急灯开关
			HandlerCanbus.update(0x10, new int[] { B0 >> 0 & 0x01 }); // 停车灯开关

			HandlerCanbus.update(0x0f, new int[] { B1 >> 7 & 0x01 }); // 转向灯摆动，关
			HandlerCanbus.update(0x31, new int[] { B1 >> 4 & 0x01 }); // 杀近灯
			HandlerCanbus.update(0x15, new int[] { B1 >> 0 & 0x0f }); // 灯光亮度百分比

			// Slot 0x31 was already set from B1 bit 4 above, and this write replaces it with B2
			// bit 7.
			HandlerCanbus.update(0x31, new int[] { B2 >> 7 & 0x01 });
			HandlerCanbus.update(0x12, new int[] { B2 >> 6 & 0x01 });
			HandlerCanbus.update(0x14, new int[] { B2 >> 5 & 0x01 });
			HandlerCanbus.update(0x13, new int[] { B2 >> 4 & 0x01 });
			HandlerCanbus.update(0x25, new int[] { B2 >> 0 & 0x01 });
			
			// 左右温度字节互换
			if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				B3 = data[offset + 6] & 0xff;
				B4 = data[offset + 5] & 0xff;
			}
			// Only the raw values 0, 0xfd, 0xfe and 0xff become markers (-2, -3, -1, -1). Every
			// other value is reported as it is.
			switch (B3) {
			case 0:
				B3 = -2;
				break;
			case 0xfd:
				B3 = -3;
				break;
			case 0xfe:
				B3 = -1;
				break;
			case 0xff:
				B3 = -1;
				break;
			default:
				break;
			}
			
			HandlerCanbus.update(0x1b, new int[] { B3 });
			// The same marker mapping applies to B4 before it goes to slot 0x1c, so a raw 0xfd
			// becomes -3.
			switch (B4) {
			case 0:
				B4 = -2;
				break;
			case 0xfd:
				B4 = -3;
				break;
			case 0xfe:
				B4 = -1;
				break;
			case 0xff:
				B4 = -1;
				break;
			default:
				break;
			}
			HandlerCanbus.update(0x1c, new int[] { B4 });
			break;

		case 0x09:
			B0 = data[offset + 2];
			// B0 is not masked, but >> 7 & 0x01 still yields the top bit. In the else branch that
			// bit is 0, so HandguijNew2 always gets 0 as its third argument.
			if ((B0 >> 7 & 0x01) == 1)
				HandlerCanbus.HandguijNew5(data[offset + 2], 0x00, 0x80, true, 0x7f);
			else
				HandlerCanbus.HandguijNew2(data[offset + 2], 0x00, (B0 >> 7 & 0x01), 0x7f);
			break;
		case 0x2a:
			B0 = data[offset + 2];
			B1 = data[offset + 3];
			B2 = data[offset + 4];
			B3 = data[offset + 5];
			// Each raw byte is masked to 0 to 255 before CarGetRadarDistance21 converts it.
			HandlerMain.radarFl(Type1Xp1Data
					.CarGetRadarDistance21(B0 & 0xff)); // 前左雷达
			HandlerMain.radarFml(Type1Xp1Data
					.CarGetRadarDistance21(B1 & 0xff)); // 前左中雷达
			HandlerMain.radarFmr(Type1Xp1Data
					.CarGetRadarDistance21(B2 & 0xff)); // 前右中雷达
			HandlerMain.radarFr(Type1Xp1Data
					.CarGetRadarDistance21(B3 & 0xff)); // 前右雷达
			break;
		case 0x7F:
			// The version text is the size - 2 bytes after the two-byte header, decoded with the
			// platform default charset.
			HandlerCanbus.canbusVer(new String(data, offset + 2, size - 2));
			break;
		}

	}

	@Override
	public void in() {

		// The car reports doors only, with no air panel, no outside temperature and no app to
		// show.
		CANBUS_INFO.mExistAirControl = 0;
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 0;
		HandlerCanbus.addSecondTick(mCarDisNormal);
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);

		HandlerCanbus.removeSecondTick(mCarDisNormal);
		// Also stops the one-second ACC tick, in case the ACC notification had started it.
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats,
			String[] strings) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int what, int value)
			throws RemoteException {
		// Any slot outside 0 to 97 is ignored, and the callback receives nothing.
		if (what >= 0 && what < U_CNT_MAX) {
			ModuleCallbackList.update(cb, what,
					new int[] { DataCanbus.DATA[what] });
		}
	}

	/**
	 * Builds the frame e3, 85, numLength + 2, 0x01, numLength, followed by the number's bytes in
	 * the default charset, cut to 15 bytes. For example, "12345" gives a length field of 7, a
	 * count of 5 and five digit bytes.
	 */
	private void writeBtNumber(String number) {
		byte[] btNumber = number.getBytes();
		int numLength = Math.min(btNumber.length, 15);
		int[] numberInts = new int[numLength + 5];
		numberInts[0] = (byte) 0xe3;
		numberInts[1] = (byte) 0x85;
		numberInts[2] = (byte) numLength + 2;
		numberInts[3] = 0x01;
		numberInts[4] = numLength;
		for (int i = 0; i < numLength; i++) {
			numberInts[i + 5] = btNumber[i];
		}
		ToolkitDev.writeMcu(numberInts);
	}
}
