/*
 * Decodes CAN frames and writes key presses, radar levels, body flags and temperatures into the
 * shared canbus data through HandlerCanbus, HandlerMain and HandlerAnalysis, and also drives a
 * 15-character text display on the MCU. onHandle dispatches on the type byte: 0xF0 carries the
 * version text, 0x72 carries keys and radar, and 0x73 carries body state and temperatures. In
 * server-analysis mode, in() hooks a one-second tick and sound and radio notifications to the
 * display. CarDisNormal then shows the current source, and CarDisVolume replaces it for a few runs
 * after a volume or mute change. Key state in CanKey, TemCanKey and Longtime is shared between
 * onHandle and the 100 ms CONTROL_BUTTOM_LONG tick.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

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

import util.ModuleCallbackList;

public class CAR_0008_WC1_BenTengX80 extends CanbusBase {

	@Override
	public void in() {
		// Display updates are wired only in server-analysis mode. Radio frequency and band changes
		// also run mCarDisNormal, so they count Vol_dis_cnt down just as the one-second tick does.
		if (DataCanbus.isAnalysisByServer()) {
			HandlerCanbus.addSecondTick(mCarDisNormal);
			EventSound.NE_VOL_SRC.addNotify(mCarDisVolume, 1);
			EventSound.NE_MUTE_SRC.addNotify(mCarDisVolume, 1);
			
			EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
			EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);
		}
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 0;
	}

	@Override
	public void out() {
		HandlerCanbus.removeSecondTick(mCarDisNormal);
		EventSound.NE_VOL_SRC.removeNotify(mCarDisVolume);
		EventSound.NE_MUTE_SRC.removeNotify(mCarDisVolume);
		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
		EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
	}

	@Override
	public void onHandle(byte[] buf, int offset, int len) {
		// The type byte is read as a signed value, so the 0xF0 case is cast to byte; both then
		// compare as -16.
		int nType = buf[offset + 1];
		switch (nType) {
		case (byte) 0xF0:
			// Everything after the two header bytes is taken as version text, decoded with the
			// platform default charset.
			HandlerCanbus.canbusVer(new String(buf,offset+2,len-2));
			break;
		
		case 0x72:
			if (DataCanbus.isAnalysisByServer()) {
				int count = buf[offset+7]&0xFF;
				int frist = buf[offset+6]&0xFF;
				HandlerCanbus.HandguijNew4(count, frist, false, 7800);
				
				// The key byte is found in KeyCanKeyTable by linear search. On a nonzero hit,
				// TemCanKey keeps the row so the later release frame, which carries key byte 0,
				// can report the same key. A code not in the table leaves i equal to the table
				// length, so no event is sent.
				CanKey = (buf[offset + 4]) & 0xff;
				int i = 0;
				while (i < KeyCanKeyTable.length) {

					if (CanKey != KeyCanKeyTable[i][0]) {
						i++;
						continue;
					}
					if (CanKey != 0)
						TemCanKey = i;
					break;
				}
				if (CanKey != 0) {
					// A press event (second argument 0) is sent only while Longtime is 0. The 100
					// ms tick then counts Longtime from 1 to 6 and resets it to 0, so a frame that
					// still carries the key about half a second later sends another press.
					if (i < KeyCanKeyTable.length && Longtime == 0) {
						Longtime++;
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
						HandlerAnalysis.add100msTick(CONTROL_BUTTOM_LONG);
					}
				} else {
					// Key byte 0 sends the release event (argument 1) once for the stored row,
					// stops the tick and sets TemCanKey back to 255 for nothing held, so further
					// zero frames send nothing.
					if (TemCanKey < KeyCanKeyTable.length
							&& TemCanKey != 255){
							HandlerAnalysis.keyEvent(
									KeyCanKeyTable[TemCanKey][1], 1);
							HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
							Longtime = 0;
					}
					TemCanKey = 255;
				}
				// 倒车雷达
				HandlerMain.radarRl((buf[offset + 8] >> 4) & 0xf);
				// Each radar level is the upper nibble of one byte: bytes 8 to 11 are the rear,
				// left to right, and bytes 12 to 15 the front. The & 0xf drops the sign bits that
				// the shift copies down from a negative byte.
				HandlerMain.radarRml((buf[offset + 9] >> 4) & 0xf);
				HandlerMain.radarRmr((buf[offset + 10] >> 4) & 0xf);
				HandlerMain.radarRr((buf[offset + 11] >> 4) & 0xf);
				HandlerMain.radarFl((buf[offset + 12] >> 4) & 0xf);
				HandlerMain.radarFml((buf[offset + 13] >> 4) & 0xf);
				HandlerMain.radarFmr((buf[offset + 14] >> 4) & 0xf);
				HandlerMain.radarFr((buf[offset + 15] >> 4) & 0xf);
			}
			break;
		case 0x73:
			int data1 = buf[offset + 2];
			int data2 = buf[offset + 3];
			
			// 雨刮，近光灯，远光灯，车门
			HandlerCanbus.update(12, new int[]{(data1 & 0x30) == 0 ? 0 : 1});
			HandlerCanbus.update(13, new int[]{(data1 >> 3) & 1});
			HandlerCanbus.update(14, new int[]{(data1 >> 2) & 1});

			HandlerCanbus.update(11, new int[]{(data2 & 0xC0) == 0 ? 0 : 1});
			HandlerCanbus.update(16, new int[]{(data2 >> 5) & 1});// 左门
			HandlerCanbus.update(65, new int[]{(data2 >> 4) & 1});// 右门
			
			data1 = buf[offset + 4];
			data2 = buf[offset + 5];
			
			// When the system property is true, bytes 4 and 5 are swapped, so byte 5 feeds id 27
			// and byte 4 feeds id 28.
			if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)){
				data1 = buf[offset + 5];
				data2 = buf[offset + 4];
			}
			
			// data1 holds the signed byte, so the (byte)0xff case matches -1. Raw 0xff, 0x00 and
			// 0x01 become the markers -3, -1 and -2. Any other value is ten times the low seven
			// bits, plus 5 when bit 7 is set; for example, 0x92 gives 18*10+5 = 185.
			switch (data1) {
			case (byte)0xff:
				HandlerCanbus.update(27, new int[]{-3});
				break;
			case 0x00:
				HandlerCanbus.update(27, new int[]{-1});
				break;
			case 0x01:
				HandlerCanbus.update(27, new int[]{-2});
				break;
			default:
				HandlerCanbus.update(27, new int[]{(((data1 & 0x7f) * 10) + (((data1 >> 7) & 1) * 5))});
				break;
			}
			
			switch (data2) {
			case (byte)0xff:
				HandlerCanbus.update(28, new int[]{-3});
				break;
			case 0x00:
				HandlerCanbus.update(28, new int[]{-1});
				break;
			case 0x01:
				HandlerCanbus.update(28, new int[]{-2});
				break;
			default:
				HandlerCanbus.update(28, new int[]{(((data2 & 0x7f) * 10) + (((data2 >> 7) & 1) * 5))});
				break;
			}
			
			// 驻车
			data1 = buf[offset + 6];
			// From byte 6, bits 6, 5 and 4 go to ids 20, 19 and 18, and the low nibble (0 to 15)
			// goes to id 21.
			HandlerCanbus.update(20, new int[]{(data1 >> 6) & 1});
			HandlerCanbus.update(19, new int[]{(data1 >> 5) & 1});
			HandlerCanbus.update(18, new int[]{(data1 >> 4) & 1});

			HandlerCanbus.update(21, new int[]{(data1 & 0xf)});
			
			// Bit 7 of byte 8 sets mExistAir and also gates the outside temperature below.
			if ((byte)(buf[offset + 8] & 0x80) != 0)
				CANBUS_INFO.mExistAir = 1;
			else
				CANBUS_INFO.mExistAir = 0;
			// 车外温度
			if(DataCanbus.isAnalysisByServer()){
				
			// The low seven bits are a raw reading offset by 0x28, and both branches give 1000 +
			// (raw - 40) * 10; for example, 0xAD gives raw 45 and 1050. The > 600 check drops only
			// raw 0.
			int wendu = buf[offset + 8] & 0x7f;
			if ((buf[offset + 8] & 0xff) >= 0x80) {
				int modelwendu = 0;
				if (wendu >= 0x28) {
					modelwendu = 1000 + (wendu - 0x28) * 10;
				} else {
					modelwendu = 1000 - (0x28 - wendu) * 10;
				}
				if(modelwendu>600){
					HandlerMain.tempOut(modelwendu);
				}
			}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Exclusive upper bound for the ids that register() answers from DataCanbus.DATA.
	 */
	public static final int U_CNT_MAX = 98;
	

	/**
	 * Last key byte seen in a 0x72 frame.
	 */
	int CanKey = 0;
	/**
	 * Row of KeyCanKeyTable for the key currently held; 255 means none.
	 */
	int TemCanKey = 255;
	/**
	 * Each row maps a key byte from the frame to the code handed to HandlerAnalysis.keyEvent.
	 */
	int[][] KeyCanKeyTable = { 	{ 1, 7 }, { 2, 8 }, { 3, 12 }, 
								{ 5, 18 }, { 6, 26 }, { 8, 27 }, 
								{ 9, 28 }, { 10, 2 }, { 13, 32 }, 
								{ 14, 33 }, { 15, 29 }, };
	
	/**
	 * Counts 100 ms ticks after a press was sent; a new press may be sent only when this is 0.
	 */
	byte Longtime = 0;
	private Runnable CONTROL_BUTTOM_LONG = new Runnable() {
		public void run() {
				Longtime++ ;
				if(Longtime > 5){
					HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
					Longtime = 0;
				}
				
		}
	};
	
	/**
	 * CarDisVolume sets this to 4. Each run of mCarDisNormal counts it down and redraws only when
	 * it reaches 0, so the volume text stays up for four runs.
	 */
	int Vol_dis_cnt = 0;
	
	private Runnable mCarDisNormal = new Runnable() {
		@Override
		public void run() {
			if (Vol_dis_cnt > 0)
				Vol_dis_cnt--;
			if (Vol_dis_cnt == 0)
				CarDisNormal();
		}
	};
	private Runnable mCarDisVolume = new Runnable() {
		@Override
		public void run() {
			CarDisVolume();
		}
	};

	/**
	 * Maps DataMain.sAppId to the source id placed in slot 2 of every display frame. For app 1,
	 * sBand values of 0x10000 plus 0, 1 or 2 give ids 1 to 3, and sBand 0 or 1 gives 4 or 5. App 4
	 * chooses by DVD device type. Unmatched cases return 0, and sHostBackcar equal to 1 overrides
	 * everything with 16.
	 */
	static byte CarDisSourceIdGet() {
		byte sourceid = 0;

		switch (DataMain.sAppId) {
		case 0:
			sourceid = 9;
			break;
		case 1:
			if (DataRadio.sBand - 0x10000 == 0) {
				sourceid = 1;
				break;
			}
			if (1 == DataRadio.sBand - 0x10000) {
				sourceid = 2;
				break;
			}
			if (2 == DataRadio.sBand - 0x10000) {
				sourceid = 3;
				break;
			}
			if (DataRadio.sBand == 0) {
				sourceid = 4;
				break;
			}
			if (1 == DataRadio.sBand) {
				sourceid = 5;
				break;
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
				break;
			}
			if (DataDvd.sDeviceType == 2) {
				sourceid = 14;
				break;
			}
			if (DataDvd.sDeviceType == 3) {
				sourceid = 13;
				break;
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
		case 10:
			sourceid = 13;
			break;
		case 9:
			break;
		default:
			break;
		}

		if (DataMain.sHostBackcar == 1) {
			sourceid = 16;
		}

		return sourceid;
	}

	/**
	 * Builds the normal display text. All 15 slots start as ASCII spaces, slots 0 and 1 are fixed
	 * at 13 and 210, and slot 2 holds the source id. Source-specific ASCII starts at slot 3, and
	 * sources without a case stay blank.
	 */
	static void CarDisNormal() {
		int info[] = new int[15];

		for (int i = 0; i < info.length; i++) {
			info[i] = 32;
		}

		info[0] = 13;
		info[1] = 210;
		info[2] = CarDisSourceIdGet();

		switch (DataMain.sAppId) {
		case 1:
			// Bands outside the 0x10000 group show five digits plus "Khz", so sFreq 1008 gives "
			// 1008Khz". The 0x10000 group puts a point before the last two digits and adds "Mhz",
			// so 9810 gives " 98.10Mhz". Leading zero digits become spaces.
			if (DataRadio.sBand - 0x10000 != 0
					&& 1 != DataRadio.sBand - 0x10000
					&& 2 != DataRadio.sBand - 0x10000) {
				info[3] = DataRadio.sFreq / 10000 == 0 ? DataRadio.sFreq / 10000 + 0x20
						: DataRadio.sFreq / 10000 + 0x30;
				info[4] = DataRadio.sFreq % 10000 / 1000 == 0 ? DataRadio.sFreq
						% 10000 / 1000 + 0x20
						: DataRadio.sFreq % 10000 / 1000 + 0x30;
				info[5] = DataRadio.sFreq % 1000 / 100 + 0x30;
				info[6] = DataRadio.sFreq % 100 / 10 + 0x30;
				info[7] = DataRadio.sFreq % 10 + 0x30;
				info[8] = 0x4b;
				info[9] = 0x68;
				info[10] = 0x7A;
			} else {
				info[3] = DataRadio.sFreq / 10000 == 0 ? DataRadio.sFreq / 10000 + 0x20
						: DataRadio.sFreq / 10000 + 0x30;
				info[4] = DataRadio.sFreq % 10000 / 1000 + 0x30;
				info[5] = DataRadio.sFreq % 1000 / 100 + 0x30;
				info[6] = 0x2e;
				info[7] = DataRadio.sFreq % 100 / 10 + 0x30;
				info[8] = DataRadio.sFreq % 10 + 0x30;
				info[9] = 0x4d;
				info[10] = 0x68;
				info[11] = 0x7a;
			}
			break;
		case 4:
			// Shows "T" with four track digits (both ternary arms add 0x30, so zeros print as
			// '0'), then minutes modulo 60 and seconds. For example, track 12 at 125 s gives
			// "T0012 02 05".
			if (DataDvd.sTotalTrack != 0) {
				int temp16;
				info[3] = 0x54;
				temp16 = DataDvd.sPlayTrack % 10000;
				info[4] = (temp16 / 1000) == 0 ? (temp16 / 1000 + 0x30)
						: (temp16 / 1000 + 0x30);
				info[5] = (temp16 % 1000) / 100 + 0x30;
				info[6] = ((temp16 % 100) / 10) == 0 ? ((temp16 % 100) / 10 + 0x30)
						: ((temp16 % 100) / 10 + 0x30);
				info[7] = (temp16 % 10) + 0x30;

				temp16 = (DataDvd.sPlayTime / 60) % 60;
				info[8] = 0x20;
				info[9] = temp16 / 10 + 0x30;
				info[10] = temp16 % 10 + 0x30;

				info[11] = 0x20;
				temp16 = DataDvd.sPlayTime % 60;
				info[12] = temp16 / 10 + 0x30;
				info[13] = temp16 % 10 + 0x30;
			}
			break;
		case 6:
			// Analog TV only. The channel's tens digit is left blank when zero, then comes "-",
			// then sFreq/100 with a point before the last two digits and "Mhz". The ten-thousands
			// digit appears only when nonzero.
			if (DataTv.sTvType == 1) {
				int charlong;
				if (DataTv.sChannel / 10 > 0)
					info[3] = DataTv.sChannel / 10 + 0x30;
				info[4] = DataTv.sChannel % 10 + 0x30;
				info[5] = 0x2d;// '-'
				charlong = DataTv.sFreq / 100;
				if (charlong / 10000 > 0)
					info[6] = charlong / 10000 + 0x30;
				info[7] = charlong % 10000 / 1000 + 0x30;
				info[8] = charlong % 1000 / 100 + 0x30;
				info[9] = 0x2e;// '.'
				info[10] = charlong % 100 / 10 + 0x30;
				info[11] = charlong % 10 / 1 + 0x30;
				info[12] = 0x4d;// 'M'
				info[13] = 0x68;// 'h'
				info[14] = 0x7a;// 'z'
			}
			break;
		case 8:
		case 9:
			// Same layout as the DVD case, taken from DataMain's track count, track and play time.
			if (DataMain.sTrackCnt != 0) {
				int temp16;
				info[3] = 0x54;
				temp16 = DataMain.sTrack % 10000;
				info[4] = (temp16 / 1000) == 0 ? (temp16 / 1000 + 0x30)
						: (temp16 / 1000 + 0x30);
				info[5] = (temp16 % 1000) / 100 + 0x30;
				info[6] = ((temp16 % 100) / 10) == 0 ? ((temp16 % 100) / 10 + 0x30)
						: ((temp16 % 100) / 10 + 0x30);
				info[7] = (temp16 % 10) + 0x30;
				temp16 = (DataMain.sPlayTime / 60) % 60;
				info[8] = 0x20;
				info[9] = temp16 / 10 + 0x30;
				info[10] = temp16 % 10 + 0x30;

				info[11] = 0x20;
				temp16 = DataMain.sPlayTime % 60;
				info[12] = temp16 / 10 + 0x30;
				info[13] = temp16 % 10 + 0x30;
			}
			break;
		default:
			break;
		}

		// The frame is 0xE3 followed by the 15 info slots; send has 16 entries, so len is always
		// 15. The byte cast sign-extends values above 127, so 210 is stored as -46.
		int send[] = new int[16];
		int len;
		send[0] = 0xE3;
		if (send.length > 15) {
			len = 15;
		} else {
			len = send.length;
		}
		for (int j = 0; j < len; j++) {
			send[j + 1] = (byte) info[j];
		}
		ToolkitDev.writeMcu(send);
	}

	/**
	 * Shows "MUTE" when the source is muted or the target volume is 0. Otherwise it shows "VOL"
	 * with the volume right-aligned in slots 7 and 8, so 25 gives "VOL 25" and 7 gives "VOL  7".
	 * Setting Vol_dis_cnt first holds this text against the next normal redraws.
	 */
	void CarDisVolume() {
		int len;
		int info[] = new int[15];

		Vol_dis_cnt = 4;

		for (int i = 0; i < info.length; i++) {
			info[i] = 32;
		}

		info[0] = 13;
		info[1] = 210;
		info[2] = CarDisSourceIdGet();

		if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
			info[3] = 0x4d;// M
			info[4] = 0x55;// U
			info[5] = 0x54;// T
			info[6] = 0x45;// E
		} else {
			info[3] = 0x56;// V
			info[4] = 0x4f;// O
			info[5] = 0x4c;// L
			if (DataSound.sVolDst >= 10) {
				info[7] = DataSound.sVolDst / 10 + 0x30;
			}
			info[8] = DataSound.sVolDst % 10 + 0x30;
		}

		int send[] = new int[16];
		send[0] = 0xE3;
		if (send.length > 15) {
			len = 15;
		} else {
			len = send.length;
		}
		for (int j = 0; j < len; j++) {
			send[j + 1] = (byte) info[j];
		}
		ToolkitDev.writeMcu(send);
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
	public void register(IModuleCallback cb, int what, int old)
			throws RemoteException {
		// Sends the caller the current DataCanbus.DATA value at once for ids 0 to 97 and ignores
		// any other id.
		if (what >= 0 && what < U_CNT_MAX) {
			ModuleCallbackList.update(cb, what, new int[]{DataCanbus.DATA[what]});
		}
	}

}
