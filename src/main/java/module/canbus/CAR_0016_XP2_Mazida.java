/*
 * Turns steering-wheel key frames from the CAN bus into module key events, and sends an ASCII text
 * frame that names the current source or volume to the car display through the MCU. onHandle
 * switches on the frame type byte at start+1. Type 0x00 carries a key and is decoded only when
 * analysis is done by the server; type 0x30 carries the CAN box version text. in() registers a
 * once-per-second tick and sound and radio notifications that rebuild the display text, and out()
 * removes them. cmd() turns command codes into clock and arm-control writes to the MCU.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.radio.DataRadio;
import module.radio.EventRadio;
import module.sound.DataSound;
import module.sound.EventSound;
import module.tv.DataTv;

public class CAR_0016_XP2_Mazida extends CanbusBase {
	/**
	 * Holds the KeyCanKeyTable row index of the last nonzero key that was found in the table.
	 */
	int TemCanKey;

	/**
	 * Counted down on each mCarDisNormal run; the source text is only resent once it reaches zero.
	 */
	int Vol_dis_cnt = 0;// 时间计步器变量

	int CanKey = 0;

	// CAN key code to module key
	int KeyCanKeyTable[][] = { { 0x00, -1 },
			{ 0x01, 7 },
			{ 0x02, 8 },
			{ 0x03, 18 },
			{ 0x04, 12 },
			{ 0x05, 3 },
			{ 0x06, 4 },
			{ 0x07, 2 },
			{ 0x08, 4 },
			{ 0x09, 3 },
			{ 0x0A, 16 },
	};

	/**
	 * A key is dispatched only while this is 0. A press sets it to 1, and the 100 ms tick raises
	 * it to 6, then clears it, about 500 ms later. Frames that repeat inside that window send
	 * nothing.
	 */
	byte Longtime = 0;

	private Runnable CONTROL_BUTTOM_LONG = new Runnable() {
		@Override
		public void run() {
			Longtime++;
			// Past 5 the tick unregisters itself, so the next nonzero key frame is sent again.
			if (Longtime > 5) {
				HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
				Longtime = 0;
			}
		}
	};

	/**
	 * Runs every second and on each radio frequency or band change, so each of these also
	 * decrements Vol_dis_cnt.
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

	private Runnable mCarDisVolume = new Runnable() {
		@Override
		public void run() {
			CarDisVolume();
		}
	};

	@Override
	public void onHandle(byte[] data, int start, int length) {
		// Byte at start+1 selects the frame type.
		switch (data[1 + start]) {
			case 0x00:
				if (DataCanbus.isAnalysisByServer()) {
					int i;
					// Masked so the key code is 0..255.
					CanKey = data[4 + start] & 0xFF;
					// A code not in the table leaves t at 0, so row 0's value -1 is what gets
					// sent.
					int t = 0;
					for (i = 0; i < KeyCanKeyTable.length; i++) {
						if (CanKey == KeyCanKeyTable[i][0]) {
							t = i;
							if (CanKey != 0) {// 按下
								TemCanKey = t;
							}
							break;
						}
					}

					if (CanKey != 0) {
						if (Longtime == 0) {
							Longtime++;
							// Sends state 0 then state 1 at once, so each accepted frame is one
							// complete key event.
							HandlerAnalysis.keyEvent(KeyCanKeyTable[t][1], 0);
							HandlerAnalysis.keyEvent(KeyCanKeyTable[t][1], 1);
							HandlerAnalysis.add100msTick(CONTROL_BUTTOM_LONG);

						}
					}
				}
				break;
			case 0x30:
				// The version text is every byte from offset 2 to the end of the frame, decoded
				// with the default charset.
				String str = new String(data, 2 + start, length - 2);
				HandlerCanbus.canbusVer(str);
				break;
			default:
				break;
		}
	}

	/**
	 * Maps the current app, plus the radio band or DVD device type, to a source number.
	 * CarDisNormal uses it to choose the DVD, SD or USB label. Unlisted apps give 0, and reverse
	 * gear overrides any result with 16.
	 */
	public int CarDisSourceIdGet() {
		int sourceid = 0;
		switch (DataMain.sAppId) {
			case 0:
				sourceid = 0;
				break;
			case 1:
				if (DataRadio.sBand == 65536) {
					sourceid = 1;
				} else if (DataRadio.sBand == 65537) {
					sourceid = 2;
				} else if (DataRadio.sBand == 65538) {
					sourceid = 3;
				} else if (DataRadio.sBand == 0) {
					sourceid = 4;
				} else if (DataRadio.sBand == 1) {
					sourceid = 5;
				}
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
			case 2:
			case 3:
				sourceid = 10;
				break;
			case 5:
				sourceid = 12;
				break;
			case 6:
				sourceid = 8;
				break;
			case 8:
			case 10:
				sourceid = 13;
				break;
			case 7:

				sourceid = 11;
				break;
		}
		if (DataMain.sHostBackcar == 1) {
			sourceid = 16;
		}
		return sourceid;
	}

	// Sends the 10-character source text to the car display
	public void CarDisNormal() {
		int temp16 = 0;
		int byData[] = new int[10];
		for (int i = 0; i < byData.length; i++) {
			byData[i] = ' ';
		}
		// Two header bytes, 12 and 0x00, leave slots 2..9 for eight characters.
		byData[0] = 12;
		byData[1] = 0x00;
		switch (DataMain.sAppId) {
			case 0:
			default:
				byData[2] = 'W';
				byData[3] = 'E';
				byData[4] = 'L';
				byData[5] = 'C';
				byData[6] = 'O';
				byData[7] = 'M';
				byData[8] = 'E';
				break;
			case 1:
				if ((DataRadio.sBand >= 65536) && (DataRadio.sBand <= 65538)) {
					// FM: the last two digits follow a decimal point. For example, 8750 gives "
					// 87.50M" and 10800 gives "108.00M".
					byData[2] = DataRadio.sFreq / 10000 == 0 ? DataRadio.sFreq / 10000 + ' ' : DataRadio.sFreq / 10000 + '0';
					byData[3] = DataRadio.sFreq % 10000 / 1000 + '0';
					byData[4] = DataRadio.sFreq % 1000 / 100 + '0';
					byData[5] = '.';
					byData[6] = DataRadio.sFreq % 100 / 10 + '0';
					byData[7] = DataRadio.sFreq % 10 + '0';
					byData[8] = 'M';
				} else {
					// AM: the first two zero digits become blanks. For example, 531 gives "
					// 531K".
					byData[2] = DataRadio.sFreq / 10000 == 0 ? DataRadio.sFreq / 10000 + ' ' : DataRadio.sFreq / 10000 + '0';
					byData[3] = DataRadio.sFreq % 10000 / 1000 == 0 ? DataRadio.sFreq % 10000 / 1000 + ' ' : DataRadio.sFreq % 10000 / 1000 + '0';
					byData[4] = DataRadio.sFreq % 1000 / 100 + '0';
					byData[5] = DataRadio.sFreq % 100 / 10 + '0';
					byData[6] = DataRadio.sFreq % 10 + '0';
					byData[7] = 'K';
				}
				break;
			case 2:
				byData[5] = 'P';
				byData[6] = 'H';
				byData[7] = 'O';
				byData[8] = 'N';
				byData[9] = 'E';
				break;
			case 3:
			case 11:
			case 12:
			case 13:
				break;
			case 4:
				if (DataDvd.sTotalTrack != 0) {
					int SourceId = CarDisSourceIdGet();
					if (SourceId == 7) {
						byData[2] = 'D';
						byData[3] = 'V';
						byData[4] = 'D';
					} else if (SourceId == 14) {
						byData[2] = 'S';
						byData[3] = 'D';
						byData[4] = ' ';
					} else if (SourceId == 13) {
						byData[2] = 'U';
						byData[3] = 'S';
						byData[4] = 'B';
					}
					// Four digits, with leading zeros kept. For example, track 27 gives "0027" in
					// slots 6..9.
					temp16 = DataDvd.sPlayTrack % 10000;
					byData[6] = temp16 / 1000 == 0 ? temp16 / 1000 + '0' : temp16 / 1000 + '0';
					byData[7] = temp16 % 1000 / 100 + '0';
					byData[8] = temp16 % 100 / 10 == 0 ? temp16 % 100 / 10 + '0' : temp16 % 100 / 10 + '0';
					byData[9] = temp16 % 10 + '0';
				}
				break;
			case 5:
				byData[6] = 'A';
				byData[7] = 'U';
				byData[8] = 'X';
				break;
			case 6:
				if (DataTv.sTvType == 1) {
					if (DataTv.sChannel / 10 > 0) {
						byData[2] = DataTv.sChannel / 10 + '0';
					}
					byData[3] = DataTv.sChannel % 10 + '0';
					byData[4] = '-';
					// The frequency is divided by 100 and shown as nn.nn after the channel. For
					// example, channel 5 and 615000 give " 5-61.50".
					int charlong = DataTv.sFreq / 100;
					byData[5] = charlong % 10000 / 1000 + '0';
					byData[6] = charlong % 1000 / 100 + '0';
					byData[7] = '.';
					byData[8] = charlong % 100 / 10 + '0';
					byData[9] = charlong % 10 / 1 + '0';
				}
				break;
			case 7:
				byData[6] = 'I';
				byData[7] = 'P';
				byData[8] = 'O';
				byData[9] = 'D';
				break;
			case 8:
			case 9:
				if (DataMain.sTrackCnt != 0) {
					byData[2] = 'M';
					byData[3] = 'P';
					byData[4] = '3';
					temp16 = DataMain.sTrack % 10000;
					byData[6] = temp16 / 1000 == 0 ? temp16 / 1000 + '0' : temp16 / 1000 + '0';
					byData[7] = temp16 % 1000 / 100 + '0';
					byData[8] = temp16 % 100 / 10 == 0 ? temp16 % 100 / 10 + '0' : temp16 % 100 / 10 + '0';
					byData[9] = temp16 % 10 + '0';
				}
				break;
			case 14:
				byData[7] = 'M';
				byData[8] = 'P';
				byData[9] = '5';
				break;
		}

		// The frame is 0xE3 followed by the ten bytes; the cast keeps only the low 8 bits.
		int send[] = new int[11];
		send[0] = 0xE3;
		for (int t = 0; t < byData.length; t++) {
			send[t + 1] = (byte) byData[t];
		}
		ToolkitDev.writeMcu(send);
	}

	/**
	 * Shows "VOL" with the volume, or "MUTE" when the source is muted or the volume is 0. The
	 * blanking loop stops before slot 8. Slot 9, and slot 8 when muted, go out as 0. Volume 7
	 * leaves slot 7 blank and puts '7' in slot 8.
	 */
	public void CarDisVolume() {
		int byData[] = new int[10];
		int i = 0;
		for (i = 0; i < byData.length - 2; i++) {
			byData[i] = ' ';
		}
		byData[0] = 12;
		byData[1] = 0x00;
		if (DataSound.sMuteSrc != 1 && DataSound.sVolDst != 0) {
			byData[3] = 'V';
			byData[4] = 'O';
			byData[5] = 'L';
			if (DataSound.sVolDst >= 10) {
				byData[7] = DataSound.sVolDst / 10 + '0';
			}
			byData[8] = DataSound.sVolDst % 10 + '0';

		} else {
			byData[3] = 'M';
			byData[4] = 'U';
			byData[5] = 'T';
			byData[6] = 'E';
		}

		int send[] = new int[11];
		send[0] = 0xE3;
		for (int t = 0; t < byData.length; t++) {
			send[t + 1] = (byte) byData[t];
		}
		ToolkitDev.writeMcu(send);
	}

	@Override
	public void in() {
		// The app list is shown unless sCanbusId_H is 1, which clears it.
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus", };
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;

		if (DataCanbus.sCanbusId_H == 1) {
			CANBUS_INFO.mAppShow = null;
		}

		// Display updates are registered only under server analysis, while out() removes them in
		// every case.
		if (DataCanbus.isAnalysisByServer()) {
			HandlerCanbus.addSecondTick(mCarDisNormal);
			EventSound.NE_VOL_SRC.addNotify(mCarDisVolume, 1);
			EventSound.NE_MUTE_SRC.addNotify(mCarDisVolume, 1);
			EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
			EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);
		}
	}

	@Override
	public void out() {
		HandlerCanbus.removeSecondTick(mCarDisNormal);
		EventSound.NE_VOL_SRC.removeNotify(mCarDisVolume);
		EventSound.NE_MUTE_SRC.removeNotify(mCarDisVolume);
		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
		EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
	}

	private void clockSetting(int itemcode) {
		// Sends 0xE3, 5, 6 and then the item code.
		ToolkitDev.writeMcu(0xE3, 5, 6, (byte) itemcode);
	}

	public void setArmControlShow(int info) {
		ToolkitDev.writeMcu(1, 124, (byte) info);
	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strs) throws RemoteException {
		switch (what) {
			case 0:
				clockSetting(0x16);
				break;
			case 1:
				clockSetting(0x15);
				break;
			case 3:
				clockSetting(0x00);
				break;
			case 4:
				if (ints != null && ints.length > 0) {
					// Any nonzero value is sent as 1.
					int info = ints[0] == 0 ? 0 : 1;
					setArmControlShow(info);
				}
				break;
		}
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] fs, String[] ss) throws RemoteException {
		// No data is provided; every query returns null.
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {

	}
}
