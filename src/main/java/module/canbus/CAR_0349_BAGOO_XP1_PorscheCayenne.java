/*
 * Decodes frames chosen by the first byte. These are key frames with an explicit press flag, a
 * frame with a 16-bit value and a signed outside temperature, a frame of three BCD bytes published
 * as trip values, and a frame passed on to HandlerCanbus by its top bit. in() sets capability
 * flags and, only when analysis is by server, hooks mCarDisNormal to radio and media events and
 * writes an MCU frame ending in 0x01. out() unhooks them and writes the same frame ending in 0x00.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.EventRadio;

import util.ModuleCallbackList;

public class CAR_0349_BAGOO_XP1_PorscheCayenne extends CanbusBase {
	public static final int U_CARINFO_BEGIN = 0;
	public static final int U_CUR_OIL_EXPEND = U_CARINFO_BEGIN + 1;// 当前百公里油耗
	public static final int U_OPTIMAL_OIL_EXPEND = U_CARINFO_BEGIN + 2;// 最优油耗
	public static final int U_DRIVING_TIME = U_CARINFO_BEGIN + 3;// 驾驶时间
	public static final int U_AVERAGE_SPEED = U_CARINFO_BEGIN + 4;// 平均车速

	/**
	 * Bounds register(), so update codes 0 to 4 are replayed.
	 */
	public static final int U_CNT_MAX = U_CARINFO_BEGIN + 5;

	public CAR_0349_BAGOO_XP1_PorscheCayenne() {
	}

	/**
	 * Rows pair bus key codes with keyEvent codes, and the lookup stops at the first match.
	 */
	int[][] KeyCanKeyTable = new int[][] { { 0x01, 2 },
			{ 0x02, 4 },
			{ 0x03, 3 },
			{ 0x04, 7 },
			{ 0x05, 8 },
			{ 0x06, 12 },
			{ 0x07, 18 },
			{ 0x08, 26 },
			{ 0x09, 5 },
			{ 0x0a, 64 }, };

	int CanKey = 0;
	int TemCanKey = 255;

	@Override
	public void onHandle(byte[] data, int offset, int len) {
		switch (data[offset + 0]) {
		case 0x01:// 按键
			if (DataCanbus.isAnalysisByServer()) {
				CanKey = data[offset + 2] & 0xff;
				int i = 0;
				for (i = 0; i < KeyCanKeyTable.length; i++) {
					if (CanKey == KeyCanKeyTable[i][0]) {
						if (CanKey != 0) {
							TemCanKey = i;
						}
						break;
					}
				}
				// Byte 3 is the key state: 0x01 presses the current code and 0x00 releases the
				// last pressed row and clears it. Other values send nothing, though the lookup
				// above may still have changed TemCanKey.
				if ((data[offset + 3] & 0xff) == 0x01) {
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
				} else if ((data[offset + 3] & 0xff) == 0x00) {
					if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],
								1);
					}

					TemCanKey = 255;
				}
			}
			break;
		case 0x02:// 外温
			int Data0 = data[offset + 2] & 0xff;
			int Data1 = data[offset + 3] & 0xff;
			int Data2 = data[offset + 4] & 0xff;
			int Data3 = data[offset + 5] & 0xff;

			// Bytes 2 and 3 form a big-endian 16-bit value published under update code 1 whether
			// or not analysis is by server.
			HandlerCanbus.update(1, new int[] { ((Data0 << 8) & 0xff00) | (Data1 & 0xff) });
			if (DataCanbus.isAnalysisByServer()) {
				int TemData = ((Data2 << 8) & 0xff00) | (Data3 & 0xff);
				// Bit 15 of bytes 4 and 5 selects the sign and the low 15 bits give the size,
				// because the /10*10 + %10 steps return the value unchanged. So 0x80 0x19 gives
				// 1000 - 25 = 975, and 0x00 0x19 gives 1025.
				if ((Data2 & 0x80) != 0) {
					TemData = (TemData & 0x7fff) / 10 * 10
							+ (TemData & 0x7fff) % 10;
					TemData = 1000 - TemData;
				} else {
					TemData = TemData / 10 * 10 + TemData % 10 + 1000;
				}
				HandlerMain.tempOut(TemData);
			}
			break;
		case 0x04:// 内部消息
			int DriverNowRanges = data[offset + 2] & 0xff;
			int ABRemainderRanges = data[offset + 3] & 0xff;
			int RemainderRanges = data[offset + 4] & 0xff;
			
			// Each byte is BCD converted to binary, so byte 2 with 0x42 publishes 42. The bytes go
			// to update codes 2, 3 and 4 in order.
			HandlerCanbus.update(U_OPTIMAL_OIL_EXPEND, new int[] { bcd2_hex((byte) DriverNowRanges) });
			HandlerCanbus.update(U_DRIVING_TIME, new int[] { bcd2_hex((byte) ABRemainderRanges) });
			HandlerCanbus.update(U_AVERAGE_SPEED, new int[] { bcd2_hex((byte) RemainderRanges) });
			
			break;
		case 0x05:
			// Bytes from 0x80 up go to HandguijNew5 with 128 and true, and lower ones go to
			// HandguijNew with false. Both receive the raw signed byte.
			if ((data[offset + 2] & 0xff) >= 0x80) {
				HandlerCanbus.HandguijNew5(data[offset + 2], 0, 128, true, 50);
			} else {
				HandlerCanbus.HandguijNew(data[offset + 2], 0, false, 50);
			}
			break;
		}
	}

	/**
	 * Runs Type1Xp1Data.CarDisNormal14 whenever one of the five events it is registered on fires.
	 */
	private Runnable mCarDisNormal = new Runnable() {

		@Override
		public void run() {
			Type1Xp1Data.CarDisNormal14();
		}
	};

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus"};
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 0;
		if (DataCanbus.isAnalysisByServer()) {
			EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
			EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);
			EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
			EventMain.NE_PLAY_TIME.addNotify(mCarDisNormal, 1);
			EventMain.NE_PLAY_TRACK.addNotify(mCarDisNormal, 1);
			ToolkitDev.writeMcu(0xE3, 0x81, 0x01, 0x01);
		}
	}

	@Override
	public void out() {
		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
		EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
		EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
		EventMain.NE_PLAY_TIME.removeNotify(mCarDisNormal);
		EventMain.NE_PLAY_TRACK.removeNotify(mCarDisNormal);
		// Unlike in(), this removes the notifications and writes the frame ending in 0x00 without
		// checking the analysis mode.
		ToolkitDev.writeMcu(0xE3, 0x81, 0x01, 0x00);
	}

	@Override
	public ModuleObject get(int cmd, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		return null;
	}

	@Override
	public void cmd(int cmd, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
	}

	/**
	 * Adds the low nibble to ten times the high nibble, so 0x42 gives 2 + 40 = 42. With both
	 * nibbles 0-9 the result is 0 to 99 and fits in a byte.
	 */
	byte bcd2_hex(byte val) {
		return (byte) (((val & 0x0f) + ((byte) (((val >> 4) & 0x0f) * ((byte) 10)))));
	}

	@Override
	public void register(IModuleCallback cb, int updateCode, int ramCode)
			throws RemoteException {
		// Replays the stored DataCanbus.DATA value for update codes 0 to 4 only.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(cb, updateCode,
					new int[] { DataCanbus.DATA[updateCode] });
		}
	}
}
