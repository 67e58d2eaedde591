/*
 * Translates incoming canbus frames, picked by their first byte, into key events, outside
 * temperature, rear and front radar distances, a lamp state and tyre data. Most branches act only
 * when DataCanbus.isAnalysisByServer() is true, and several also drop the frame when the canbus id
 * is 0xa9. The two key frames share CanKey and TemCanKey, so a release is reported with the code
 * of the last matched key. While active, in() hooks mCarDisNormal onto the second tick and onto
 * radio frequency and band notifications so it can send a status frame to the MCU, and out()
 * removes the same hooks.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.dvd.DataDvd;
import module.main.HandlerMain;
import module.radio.EventRadio;

public class CAR_0169_DAOJUN_XP1_ZhongTai5008 extends CanbusBase {
	/**
	 * Countdown read by mCarDisNormal: while above 0 each run decrements it, and the MCU frame is
	 * written only when it is 0.
	 */
	int Vol_dis_cnt = 0;
	int CanKey = 0;
	/**
	 * Row index of the last matched key, or 0xff when no press is pending; a release consumes it
	 * and resets it to 0xff.
	 */
	int TemCanKey = 0xff;
	/**
	 * Maps a received key byte (column 0) to the code passed to HandlerAnalysis.keyEvent (column
	 * 1). Rows 0x81 and up are reached through frame 0x74, and codes may repeat, e.g. 0x06 and
	 * 0x9B both give 18.
	 */
	int[][] KeyCanKeyTable = { 
			{ 0x01, 7 }, 
			{ 0x02, 8 },
			{ 0x03, 3 },
			{ 0x04, 4 }, 
			{ 0x05, 2 },
			{ 0x06, 18 }, 
			{ 0x07, 12 }, 
			{ 0x81, 0 },
			{ 0x86, 6 },// 单曲播放
			{ 0x94, 13 },// 音乐
			{ 0x87, 24 },
			{ 0x9B, 18 },// BT
			{ 0xD0, 5 },// 导航
			{ 0x97, 7 }, // 语音
			{ 0x98, 8 }, // 电话
			{ 0x99, 4 }, // 上一曲
			{ 0x9A, 3 }, // 下一曲
			{ 0x88, 29 },//MODE
			{ 0x82, 3 },
			{ 0x83, 4 },
			{ 0xE1, 54 } };

	@Override
	public void onHandle(byte[] data, int start, int length) {
		switch (data[start]) {
		case (byte) 0x01:
			if (DataCanbus.isAnalysisByServer()) {
				int key = data[start + 2];
				int value = (data[start + 3] & 0xff);
				if (DataCanbus.sCanbusId == 0xa9)
					break;
				CanKey = key & 0xff;
				int i;
				// Linear search; when nothing matches, i ends equal to the table length, which the
				// press branch uses to skip unknown keys.
				for (i = 0; i < KeyCanKeyTable.length; i++) {
					if (CanKey == KeyCanKeyTable[i][0]) {
						if (CanKey != 0)
							TemCanKey = i;
						break;
					}
				}
				// Non-zero value is a press, sent with action 0. Zero is a release, sent with
				// action 1 for the remembered row, so it still works when the release frame
				// carries an unmapped key byte.
				if (value != 0) {
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
				} else {
					if ((TemCanKey < KeyCanKeyTable.length)
							&& (TemCanKey != 0xff)) {
						HandlerAnalysis.keyEvent(
								KeyCanKeyTable[TemCanKey][1], 1);
					}
					TemCanKey = 0xff;
				}
			}
			break;
		case (byte) 0x03:
			if (DataCanbus.isAnalysisByServer()) {
				int value = data[start + 7] & 0xff;
				int celsius = 0;
				if (DataCanbus.sCanbusId == 0xa9)
					break;
				// Byte 7 is two's complement, with magnitude (~value & 0xff) + 1 when bit 7 is
				// set: 0x19 gives 1000 + 250 = 1250, and 0xFB gives magnitude 5, so 1000 - 50 =
				// 950.
				if ((value & 0x80) != 0) {
					celsius = 1000 - ((((~value) & 0xff) + 1) * 10);
				} else {
					celsius = 1000 + value * 10;
				}
				HandlerMain.tempOut(celsius);
			}
			break;
		case (byte) 0x04:
			if (DataCanbus.isAnalysisByServer()) {
				// Only bit 7 of byte 2 is tested; the byte is not masked, but a sign-extended
				// negative value still has bit 7 set.
				int value = data[start + 2];
				if ((value & 0x80) != 0) {
					HandlerCanbus.ArmLamplet(1);
				} else {
					HandlerCanbus.ArmLamplet(0);
				}
			}
			break;
		case (byte) 0x22:
			if (DataCanbus.isAnalysisByServer()) {
				int value_RL = data[start + 2] & 0xff;
				int value_RML = data[start + 3] & 0xff;
				int value_RMR = data[start + 4] & 0xff;
				int value_RR = data[start + 5] & 0xff;
				if (DataCanbus.sCanbusId == 0xa9)
					break;
				// Each of bytes 2..5 goes through CarGetRadarDistance, e.g. raw 3 stays 3 and raw
				// 0 becomes 10.
				HandlerMain.radarRl(CarGetRadarDistance(value_RL));
				HandlerMain.radarRml(CarGetRadarDistance(value_RML));
				HandlerMain.radarRmr(CarGetRadarDistance(value_RMR));
				HandlerMain.radarRr(CarGetRadarDistance(value_RR));
			}
			break;
		case (byte) 0x23:
			if (DataCanbus.isAnalysisByServer()) {
				int value_FL = data[start + 2] & 0xff;
				int value_FML = data[start + 3] & 0xff;
				int value_FMR = data[start + 4] & 0xff;
				int value_FR = data[start + 5] & 0xff;
				if (DataCanbus.sCanbusId == 0xa9)
					break;
				HandlerMain.radarFl(CarGetRadarDistance(value_FL));
				HandlerMain.radarFml(CarGetRadarDistance(value_FML));
				HandlerMain.radarFmr(CarGetRadarDistance(value_FMR));
				HandlerMain.radarFr(CarGetRadarDistance(value_FR));
			}
			break;
		case (byte) 0x26:
			// Unlike the other branches, this one runs without the isAnalysisByServer or canbus id
			// checks; pressure and temperature bytes are passed signed.
			int right_tire_pressure = data[start + 2];
			int right_tire_temperature = data[start + 3];
			HandlerCanbus.HandguijNew(right_tire_pressure,
					right_tire_temperature, false, (2300 + 5500));
			break;
		case (byte) 0x74:
			if (DataCanbus.isAnalysisByServer()) {
				int key = data[start + 2];
				int value = (data[start + 3] & 0xff);
				if (DataCanbus.sCanbusId == 0xa9)
					break;
				// Sets bit 7 so this frame's keys hit the upper rows: key 0x06 becomes 0x86 and is
				// sent as code 6, and key 0x61 becomes 0xE1 and code 54.
				CanKey = (key & 0xff) | 0x80;
				int i;
				for (i = 0; i < KeyCanKeyTable.length; i++) {
					if (CanKey == KeyCanKeyTable[i][0]) {
						if (CanKey != 0)
							TemCanKey = i;
						break;
					}
				}
				if (value != 0) {
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
				} else {
					if ((TemCanKey < KeyCanKeyTable.length)
							&& (TemCanKey != 0xff)) {
						HandlerAnalysis.keyEvent(
								KeyCanKeyTable[TemCanKey][1], 1);
					}
					TemCanKey = 0xff;
				}
			}
			break;
		}
	}

	/**
	 * Runs on each second tick and on each radio frequency or band notification registered in
	 * in().
	 */
	private Runnable mCarDisNormal = new Runnable() {
		@Override
		public void run() {
			if (Vol_dis_cnt > 0)
				Vol_dis_cnt--;
			if (Vol_dis_cnt == 0) {
				CarDisNormal();
			}
		}
	};

	/**
	 * Writes the frame E3 8B 01 flag to the MCU, where flag is 1 when DataDvd.sExistDeviceOnDvd is
	 * non-zero and 0 otherwise.
	 */
	private void CarDisNormal() {
		int[] CarBuffer = new int[3];
		int[] CarSendBuffer = new int[4];
		int index = 0;
		CarBuffer[0] = 0x8b;
		CarBuffer[1] = 0x01;
		if (DataDvd.sExistDeviceOnDvd != 0)
			CarBuffer[2] = 0x01;
		else
			CarBuffer[2] = 0x0;
		CarSendBuffer[index++] = 0xE3;
		for (int i = 0; i < CarBuffer.length; i++) {
			CarSendBuffer[index++] = CarBuffer[i];
		}
		ToolkitDev.writeMcu(CarSendBuffer);
	}

	/**
	 * Maps raw levels 0..7 to 10, 0, 1, 3, 5, 6, 7, 9; any other value gives 10, the same as raw
	 * 0.
	 */
	private int CarGetRadarDistance(int value_R) {
		int value_Rt = 0;
		switch (value_R) {
		case 0:
			value_Rt = 10;
			break;
		case 1:
			value_Rt = 0;
			break;
		case 2:
			value_Rt = 1;
			break;
		case 3:
			value_Rt = 3;
			break;
		case 4:
			value_Rt = 5;
			break;
		case 5:
			value_Rt = 6;
			break;
		case 6:
			value_Rt = 7;
			break;
		case 7:
			value_Rt = 9;
			break;
		default:
			value_Rt = 10;
			break;
		}
		return value_Rt;
	}

	@Override
	public void in() {
		// Guarded by the same condition as out(), so the hooks added here are the ones removed
		// there.
		if (DataCanbus.isAnalysisByServer()) {
			HandlerCanbus.addSecondTick(mCarDisNormal);
			EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
			EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);
		}
	}

	@Override
	public void out() {
		if (DataCanbus.isAnalysisByServer()) {
			HandlerCanbus.removeSecondTick(mCarDisNormal);
			EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
			EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
		}
	}

	@Override
	public void cmd(int cmd, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
	}

	@Override
	public ModuleObject get(int cmd, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update)
			throws RemoteException {
	}

}
