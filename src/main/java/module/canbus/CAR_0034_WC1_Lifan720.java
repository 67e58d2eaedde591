/*
 * Decodes CAN frames into a version string, steering-key and knob events, radar distances, and
 * climate and door states, passing them to HandlerCanbus, HandlerAnalysis and HandlerMain. When
 * server analysis is on at in() time, CarDisNormal sends a line to the MCU every second that
 * carries only the current source id. register() answers a callback with the stored
 * DataCanbus.DATA value for one update code.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.HandlerMain;
import module.radio.DataRadio;

import util.ModuleCallbackList;

/**
 * 力帆
 * 
 * 
 */
public class CAR_0034_WC1_Lifan720 extends CanbusBase {
	/**
	 * Exclusive upper bound for the update codes that register answers.
	 */
	public static final int U_CNT_MAX = 98;
	int TemCanKey = 255;
	int TemCanKey2;
	int CanKey = 0xFF;
	/**
	 * Pairs of raw key code and key value; codes 18 and 19 are also reached from the knob bits of
	 * byte 3.
	 */
	int[][] KeyCanKeyTable = { { 1, 25 }, { 2, 3 }, { 3, 4 }, { 4, 2 },
			{ 5, 21 }, { 6, 38 }, { 7, 64 }, { 8, 5 }, { 9, 12 }, { 10, 40 },
			{ 11, 41 }, { 12, 42 }, { 13, 43 }, { 14, 44 }, { 15, 45 },
			{ 16, 1 }, { 17, 11 }, { 18, 7 }, { 19, 8 }// 按键
	};

	@Override
	public void onHandle(byte[] data, int addr, int len) {
		switch (data[addr + 1]) {
		case (byte) 0XF0:
			// Decodes len-2 bytes starting at addr+2 with the platform default charset.
			HandlerCanbus.canbusVer(new String(data, addr + 2, len - 2));
			break;
		case (byte) 0x72:
			if (DataCanbus.isAnalysisByServer()) {
				// Only canbus id 0x20022 calls HandguijNew with bytes 7 and 6 and reports six
				// sensors; other ids report only the two outer rear ones.
				if (DataCanbus.sCanbusId == 0x20022) {
					HandlerCanbus.HandguijNew(((data[addr + 7] & 0xff)), data[addr + 6] & 0xff,
							true, 550);
				}
				if (DataCanbus.sCanbusId == 0x20022) {
					// 雷达
					HandlerMain.radarRl(CarGetRadarDistance(data[addr + 8] & 0xff));
					HandlerMain.radarRml(CarGetRadarDistance(data[addr + 9] & 0xff));
					HandlerMain.radarRmr(CarGetRadarDistance(data[addr + 10] & 0xff));
					HandlerMain.radarRr(CarGetRadarDistance(data[addr + 11] & 0xff));

					HandlerMain.radarFl(CarGetRadarDistance(data[addr + 12] & 0xff));
					HandlerMain.radarFr(CarGetRadarDistance(data[addr + 15] & 0xff));
				} else {
					// 剩余雷达
					HandlerMain.radarRl(CarGetRadarDistance(data[addr + 8] & 0xff));
					HandlerMain.radarRr(CarGetRadarDistance(data[addr + 11] & 0xff));
				}
			}
			break;
		case (byte) 0x73: {
			HandlerCanbus.update(10, new int[] { (data[addr + 2] >> 6) & 0x01 });// Air ac status
			HandlerCanbus.update(12, new int[] { (data[addr + 2] >> 5) & 0x01 });// Air heat status
			HandlerCanbus.update(11, new int[] { (data[addr + 3] >> 6) & 0x01 });// inner status
			HandlerCanbus.update(27, new int[] { data[addr + 4] & 0xff });// air speed
			int foot = 0;
			int body = 0;
			int win = 0;
			// Mode 0 is body, 1 body and foot, 2 foot, 3 foot and window, and 4 window; any other
			// value, including bytes above 0x7F read as negative, clears all three.
			switch (data[addr + 6]) {
			case 0:
				body = 1;
				break;
			case 1:
				body = 1;
				foot = 1;
				break;
			case 2:
				foot = 1;
				break;
			case 3:
				foot = 1;
				win = 1;
				break;
			case 4:
				win = 1;
				break;
			default:
				break;
			}
			HandlerCanbus.update(19, new int[] { body });
			HandlerCanbus.update(20, new int[] { foot });
			HandlerCanbus.update(18, new int[] { win });
			HandlerCanbus.update(21, new int[] { data[addr + 7] & 0xff });

			// 双前门
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[] { (data[addr + 8] >> 7) & 0x01 });
				HandlerCanbus.update(2, new int[] { (data[addr + 8] >> 6) & 0x01 });
			} else {
				HandlerCanbus.update(1, new int[] { (data[addr + 8] >> 6) & 0x01 });
				HandlerCanbus.update(2, new int[] { (data[addr + 8] >> 7) & 0x01 });
			}
			HandlerCanbus.update(3, new int[] { (data[addr + 8] >> 5) & 0x01 });
			HandlerCanbus.update(4, new int[] { (data[addr + 8] >> 4) & 0x01 });// 双后门
			HandlerCanbus.update(5, new int[] { (data[addr + 8] >> 3) & 0x01 });// 后备箱
			break;
		}
		case (byte) 0x74:
			if (DataCanbus.isAnalysisByServer()) {
				CanKey = data[addr + 2] & 0xFF;
				int i = 0;
				for (i = 0; i < KeyCanKeyTable.length; i++) {
					if (CanKey == KeyCanKeyTable[i][0]) {
						TemCanKey = i;
						break;
					}
				}

				// Every press frame sends a press event; a release sends the up event for the
				// index last matched.
				if (CanKey != 0) {// 按下键
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1],
								0);
					}
				} else {
					if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
						HandlerAnalysis.keyEvent(
								KeyCanKeyTable[TemCanKey][1], 1);
					}
					TemCanKey = 255;
				}

				// 处理拨码
				if (CanKey == 0) {
					CanKey = (data[addr + 3]) & 0xFF;
					CanKey = (CanKey >> 6) & 0xFF;

					if (CanKey != 0)
						CanKey = (byte) (CanKey & 0xFF) + 17;
					for (i = 0; i < KeyCanKeyTable.length; i++) {
						if (CanKey == KeyCanKeyTable[i][0]) {
							TemCanKey2 = i;
							break;
						}
					}

					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1],
								0);
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1],
								1);
					}
				}

			}
			break;
		default:
			break;
		}
	}

	int CarGetRadarDistance(int value) {
		// Integer scaling by 5/8, e.g. 16 gives 10 and 255 gives 159.
		value = value * 5 / 8;
		return value;
	}

	/**
	 * The line is zero-filled, with the source id in slot 2 (unmatched cases leave 0, reverse
	 * forces 0x10). It is sent after the 0xE3 header in slots 1 to 15.
	 */
	static void CarDisNormal() {
		int length = 15;
		int[] LenData = new int[length];
		for (int i = 0; i < LenData.length; i++) {
			LenData[i] = (byte) 0;
		}
		LenData[0] = (byte) 0x0D;
		LenData[1] = (byte) 0xD2;
		switch (DataMain.sAppId) {
		case 0:
			LenData[2] = 0x09;
			break;
		case 1:
			if (0x10000 == DataRadio.sBand) {
				LenData[2] = 0x01;
			} else if (0x10001 == DataRadio.sBand) {
				LenData[2] = 0x02;
			} else if (0x10002 == DataRadio.sBand) {
				LenData[2] = 0x03;
			} else if (0 == DataRadio.sBand) {
				LenData[2] = 0x04;
			} else if (1 == DataRadio.sBand) {
				LenData[2] = 0x05;
			}
			break;
		case 2:
			LenData[2] = 0x0A;
			break;
		case 3:
			LenData[2] = 0x0A;
			break;
		case 4:
			if (DataDvd.sDeviceType == 1) {
				LenData[2] = 0x07;
			} else if (DataDvd.sDeviceType == 2) {
				LenData[2] = 0x0E;
			} else if (DataDvd.sDeviceType == 3) {
				LenData[2] = 0x0D;
			}
			break;
		case 5:
			LenData[2] = 0x0C;
			break;
		case 6:
			LenData[2] = 0x08;
			break;
		case 7:
			LenData[2] = 0x0B;
			break;
		case 8:
			LenData[2] = 0x0D;
			break;
		case 10:
			LenData[2] = 0x0D;
			break;
		default:
			break;
		}

		if (DataMain.sHostBackcar == 1)
			LenData[2] = 0x10;

		int[] WriteData = new int[16];
		WriteData[0] = 0xE3;
		if (WriteData.length <= LenData.length)
			length = WriteData.length;
		for (int i = 0; i < length; i++) {
			WriteData[i + 1] = (byte) LenData[i];
		}
		ToolkitDev.writeMcu(WriteData);
	}

	private Runnable mCarDisNormal = new Runnable() {
		@Override
		public void run() {
			CarDisNormal();
		}
	};

	@Override
	public void in() {
		// The tick is added only if server analysis is on at this moment; out() removes it either
		// way.
		if (DataCanbus.isAnalysisByServer())
			HandlerCanbus.addSecondTick(mCarDisNormal);
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;
	}

	@Override
	public void out() {
		HandlerCanbus.removeSecondTick(mCarDisNormal);
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] floats, String[] strings)
			throws RemoteException {

	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update)
			throws RemoteException {
		// Codes outside 0 to 97 are ignored, e.g. 98 gets no reply; otherwise the current value is
		// sent as a one-element array.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode,
					new int[] { DataCanbus.DATA[updateCode] });
		}
	}

	@Override
	public ModuleObject get(int cmdCode, int[] ints, float[] floats,
			String[] strings) throws RemoteException {
		return null;
	}

}
