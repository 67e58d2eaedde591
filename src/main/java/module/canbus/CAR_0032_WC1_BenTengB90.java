/*
 * Turns CAN frames of type 0x72 into steering-key events and eight radar levels, and sends a
 * 15-value display line through ToolkitDev.writeMcu. CarDisNormal builds the line from the current
 * app, radio, TV or track state. CarDisVolume replaces it with a volume or mute line and sets
 * Vol_dis_cnt, which holds off the next normal redraw. in() registers the second tick and the
 * sound and radio notifications, and out() removes the same Runnables, so the two must be called
 * in pairs.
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
import module.radio.EventRadio;
import module.sound.DataSound;
import module.sound.EventSound;
import module.tv.DataTv;

/**
 * 奔腾B90
 * 
 */
public class CAR_0032_WC1_BenTengB90 extends CanbusBase {
	/**
	 * Index into KeyCanKeyTable of the key last matched; 255 means none, so a release with no
	 * recorded press sends nothing.
	 */
	int TemCanKey = 255;
	int CanKey = 0;
	/**
	 * Pairs of the raw key code from byte 4 and the value passed to HandlerAnalysis.keyEvent; for
	 * example, raw 15 is sent as 2.
	 */
	int[][] KeyCanKeyTable = {
			{ 1, 7 }, { 2, 8 }, { 3, 12 }, { 4, -1 }, { 5, 18 },
			{ 6, 26 }, { 7, -1 }, { 8, 4 }, { 9, 3 }, { 15, 2 } };

	byte Longtime = 0;
	private Runnable CONTROL_BUTTOM_LONG = new Runnable() {
		@Override
		public void run() {
			// The count starts at 1 when a press is sent, so after five 100 ms ticks it reaches 6;
			// the tick then removes itself and clears the count, and a key still held is reported
			// pressed again by its next frame.
			Longtime++;
			if (Longtime > 5) {
				HandlerAnalysis.remove100msTick(this);
				Longtime = 0;
			}
		}
	};

	@Override
	public void onHandle(byte[] data, int addr, int len) {
		switch (data[addr + 1]) {
		case (byte) 0x72:
			if (DataCanbus.isAnalysisByServer()) {
				CanKey = data[addr + 4] & 0xFF;
				int i;
				// If no entry matches, i ends at the table length and TemCanKey keeps its earlier
				// value.
				for (i = 0; i < KeyCanKeyTable.length; i++) {
					if (CanKey == KeyCanKeyTable[i][0]) {
						TemCanKey = i;
						break;
					}
				}

				if (CanKey != 0) {// 按下键
					if (i < KeyCanKeyTable.length) {
						if (Longtime == 0) {
							Longtime++;
							HandlerAnalysis.keyEvent(
									KeyCanKeyTable[i][1], 0);
							HandlerAnalysis
									.add100msTick(CONTROL_BUTTOM_LONG);
						}
					}
				} else {
					// A release sends the up event (1) for the remembered key, stops the tick and
					// clears the count, so the next press is sent at once.
					if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
						HandlerAnalysis.keyEvent(
								KeyCanKeyTable[TemCanKey][1], 1);
						HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
						Longtime = 0;
					}
					TemCanKey = 255;
				}
				// 雷达
				HandlerMain.radarRl((data[addr + 8] >> 4) & 0xf);
				// Each level is the high nibble of its byte, masked to 0 to 15 after the
				// sign-extending shift; bytes 8 to 11 feed the rear sensors and bytes 12 to 15 the
				// front.
				HandlerMain.radarRml((data[addr + 9] >> 4) & 0xf);
				HandlerMain.radarRmr((data[addr + 10] >> 4) & 0xf);
				HandlerMain.radarRr((data[addr + 11] >> 4) & 0xf);
				HandlerMain.radarFl((data[addr + 12] >> 4) & 0xf);
				HandlerMain.radarFml((data[addr + 13] >> 4) & 0xf);
				HandlerMain.radarFmr((data[addr + 14] >> 4) & 0xf);
				HandlerMain.radarFr((data[addr + 15] >> 4) & 0xf);

			}
			break;

		default:
			break;
		}
	}

	
	/**
	 * Source id for byte 2 of the line, taken from the app id plus the radio band or DVD device
	 * type; unmatched cases stay 0, and reverse forces 16.
	 */
	static byte CarDisSourceIdGet() {
		byte sourceid = 0;

		switch (DataMain.sAppId) {
		case 0:
			sourceid = 9;
			break;
		case 1:
			if (0x10000 == DataRadio.sBand) {
				sourceid = 1;
			} else if (0x10001 == DataRadio.sBand) {
				sourceid = 2;
			} else if (0x10002 == DataRadio.sBand) {
				sourceid = 3;
			} else if (0 == DataRadio.sBand) {
				sourceid = 4;
			} else if (1 == DataRadio.sBand) {
				sourceid = 5;
			}
			break;
		case 2:
			sourceid = 10;
			break;
		case 3:
			sourceid = 10;
			break;
		case 4:
			if (DataDvd.sDeviceType == 1) {
				sourceid = 7;
			} else if (DataDvd.sDeviceType == 2) {
				sourceid = 14;
			} else if (DataDvd.sDeviceType == 3) {
				sourceid = 13;
			}

			break;
		case 5:
			sourceid = 12;
			break;
		case 6:
			sourceid = 8;
			break;
		case 7:
			sourceid = 11;
			break;
		case 8:
			sourceid = 13;
			break;
		case 10:
			sourceid = 13;
			break;
		default:
			break;
		}

		// 倒车时固定显示倒车源
		if (DataMain.sHostBackcar == 1)
			sourceid = 16;

		return sourceid;
	}

	static void CarDisNormal() {
		int length = 15;
		int[] LenData = new int[length];
		for (int i = 0; i < LenData.length; i++) {
			LenData[i] = (byte) 32;
		}

		LenData[0] = (byte) 0x0D;
		LenData[1] = (byte) 0xD2;
		LenData[2] = CarDisSourceIdGet();

		switch (DataMain.sAppId) {
		case 1:
			int Frequency = DataRadio.sFreq;

			// Bands 0x10000 to 0x10002 give digits with a point after the third, e.g. sFreq 8750
			// gives space, 8, 7, point, 5, 0; other bands give five digits with leading zeros
			// blanked, e.g. 1602 gives space, 1, 6, 0, 2.
			if ((DataRadio.sBand - 0x10000) == 0
					|| (1 == DataRadio.sBand - 0x10000)
					|| (2 == DataRadio.sBand - 0x10000)) {
				LenData[3] = (DataRadio.sFreq / 10000) == 0 ? (DataRadio.sFreq / 10000 + 0x20)
						: (DataRadio.sFreq / 10000 + 0x30);
				LenData[4] = (DataRadio.sFreq % 10000) / 1000 + 0x30;
				LenData[5] = (DataRadio.sFreq % 1000) / 100 + 0x30;
				LenData[6] = 0x2E;
				LenData[7] = (DataRadio.sFreq % 100) / 10 + 0x30;
				LenData[8] = DataRadio.sFreq % 10 + 0x30;
				LenData[9] = 0x4D;
				LenData[10] = 0x68;
				LenData[11] = 0x7A;
			} else {
				LenData[3] = (DataRadio.sFreq / 10000) == 0 ? (DataRadio.sFreq / 10000 + 0x20)
						: (DataRadio.sFreq / 10000 + 0x30);
				LenData[4] = (DataRadio.sFreq % 10000) / 1000 == 0 ? (DataRadio.sFreq % 10000) / 1000 + 0x20
						: (DataRadio.sFreq % 10000) / 1000 + 0x30;
				LenData[5] = (DataRadio.sFreq % 1000) / 100 + 0x30;
				LenData[6] = (DataRadio.sFreq % 100) / 10 + 0x30;
				LenData[7] = DataRadio.sFreq % 10 + 0x30;
				LenData[8] = 0x4B;
				LenData[9] = 0x68;
				LenData[10] = 0x7A;

			}
			break;
		case 6:
			if (DataTv.sTvType == 1) {
				int charlong = DataTv.sFreq / 100;
				if (DataTv.sChannel / 10 > 0)
					LenData[3] = (byte) (DataTv.sChannel / 10 + 0x30);
				LenData[4] = (byte) (DataTv.sChannel % 10 + 0x30);
				LenData[5] = (byte) 0x2D;
				if (charlong / 10000 > 0)
					LenData[6] = (byte) (charlong / 10000 + 0x30);
				LenData[7] = (byte) ((charlong % 10000) / 1000 + 0x30);
				LenData[8] = (byte) ((charlong % 1000) / 100 + 0x30);
				LenData[9] = (byte) 0x2E;
				LenData[10] = (byte) ((charlong % 100) / 10 + 0x30);
				LenData[11] = (byte) ((charlong % 10) / 1 + 0x30);
				LenData[12] = (byte) 0x4D;
				LenData[13] = (byte) 0x68;
				LenData[14] = (byte) 0x7A;
			}
			break;
		case 4:
			if (DataDvd.sTotalTrack != 0) {
				LenData[3] = (byte) 0x54;
				// e.g. track 12 and sPlayTime 125 give 0012, then minutes 02 and seconds 05;
				// minutes wrap at 60.
				int tm16 = DataDvd.sPlayTrack % 10000;
				LenData[4] = (byte) (tm16 / 1000 == 0 ? tm16 / 1000 + 0x30
						: tm16 / 1000 + 0x30);
				LenData[5] = (byte) (tm16 % 1000 / 100 + 0x30);
				LenData[6] = (byte) (tm16 % 100 / 10 == 0 ? tm16 % 100 / 10
						+ 0x30 : tm16 % 100 / 10 + 0x30);
				LenData[7] = (byte) (tm16 % 10 + 0x30);

				tm16 = (DataDvd.sPlayTime / 60) % 60;
				LenData[8] = 0x20;
				LenData[9] = (byte) (tm16 / 10 + 0x30);
				LenData[10] = (byte) (tm16 % 10 + 0x30);

				LenData[11] = 0x20;
				tm16 = DataDvd.sPlayTime % 60;
				LenData[12] = (byte) (tm16 / 10 + 0x30);
				LenData[13] = (byte) (tm16 % 10 + 0x30);
			}
			break;
		case 8:
		case 9:
			// App id 9 gets this track line, although CarDisSourceIdGet leaves its source id at 0.
			if (DataMain.sTrackCnt != 0) {
				LenData[3] = (byte) 0x54;
				int tm16 = DataMain.sTrack % 10000;
				LenData[4] = (byte) (tm16 / 1000 == 0 ? tm16 / 1000 + 0x30
						: tm16 / 1000 + 0x30);
				LenData[5] = (byte) (tm16 % 1000 / 100 + 0x30);
				LenData[6] = (byte) (tm16 % 100 / 10 == 0 ? tm16 % 100 / 10
						+ 0x30 : tm16 % 100 / 10 + 0x30);
				LenData[7] = (byte) (tm16 % 10 + 0x30);
				tm16 = (DataMain.sPlayTime / 60) % 60;
				LenData[8] = 0x20;
				LenData[9] = (byte) (tm16 / 10 + 0x30);
				LenData[10] = (byte) (tm16 % 10 + 0x30);

				LenData[11] = 0x20;
				tm16 = DataMain.sPlayTime % 60;
				LenData[12] = (byte) (tm16 / 10 + 0x30);
				LenData[13] = (byte) (tm16 % 10 + 0x30);
			} 
			break;

		default:
			break;
		}

		// Since 16 is not <= 15, length stays 15, so LenData fills slots 1 to 15 after the 0xE3
		// header; the byte cast stores values above 0x7F as negatives.
		int[] WriteData = new int[16];
		WriteData[0] = 0xE3;
		if (WriteData.length <= LenData.length)
			length = WriteData.length;
		for (int i = 0; i < length; i++) {
			WriteData[i + 1] = (byte) LenData[i];
		}
		ToolkitDev.writeMcu(WriteData);
	}

	int Vol_dis_cnt = 0;
	/**
	 * Runs every second and on radio changes; each run counts down, and the line is redrawn only
	 * at 0, so after CarDisVolume sets 4 the fourth run redraws.
	 */
	private Runnable mCarDisNormal = new Runnable() {

		@Override
		public void run() {
			if (Vol_dis_cnt > 0) {
				Vol_dis_cnt--;
			}
			if (Vol_dis_cnt == 0) {
				CarDisNormal();
			}
		}
	};

	void CarDisVolume() {
		int length = 15;
		int[] LenData = new int[length];
		Vol_dis_cnt = 4;
		for (int i = 0; i < LenData.length; i++) {
			LenData[i] = (byte) 32;
		}
		LenData[0] = (byte) 0x0D;
		LenData[1] = (byte) 0xD2;
		LenData[2] = CarDisSourceIdGet();

		// Volume 0 shows the mute text; the tens digit goes in slot 7 only from 10 up, e.g. 7
		// shows a blank then 7.
		if (DataSound.sMuteSrc != 1 && 0 != DataSound.sVolDst) {
			LenData[3] = 0x56;
			LenData[4] = 0x4F;
			LenData[5] = 0x4C;
			if (DataSound.sVolDst >= 10)
				LenData[7] = (byte) (DataSound.sVolDst / 10 + 0x30);

			LenData[8] = (byte) (DataSound.sVolDst % 10 + 0x30);
		} else {
			LenData[3] = 0x4D;
			LenData[4] = 0x55;
			LenData[5] = 0x54;
			LenData[6] = 0x45;
		}
		int[] WriteData = new int[16];
		WriteData[0] = 0xE3;
		if (WriteData.length <= LenData.length)
			length = WriteData.length;
		for (int i = 0; i < length; i++) {
			WriteData[i + 1] = (byte) LenData[i];
		}
		ToolkitDev.writeMcu(WriteData);
	}

	private Runnable mCarDisVolume = new Runnable() {

		@Override
		public void run() {
			CarDisVolume();
		}
	};

	@Override
	public void in() {
		HandlerCanbus.addSecondTick(mCarDisNormal);
		// 通知
		EventSound.NE_VOL_SRC.addNotify(mCarDisVolume, 1);
		EventSound.NE_MUTE_SRC.addNotify(mCarDisVolume, 1);
		EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
		EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);
	}

	@Override
	public void out() {
		HandlerCanbus.removeSecondTick(mCarDisNormal);
		
		EventSound.NE_VOL_SRC.removeNotify(mCarDisVolume);
		EventSound.NE_MUTE_SRC.removeNotify(mCarDisVolume);
		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
		EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
	}

	/**
	 * Commands and registrations do nothing, and get returns null.
	 */
	@Override
	public void cmd(int cmdCode, int[] ints, float[] floats, String[] strings)
			throws RemoteException {

	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update)
			throws RemoteException {

	}

	@Override
	public ModuleObject get(int cmdCode, int[] ints, float[] floats,
			String[] strings) throws RemoteException {
		return null;
	}

}
