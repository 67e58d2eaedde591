package module.canbus.analysis;

import dev.ToolkitDev;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.radio.DataRadio;
import module.tv.DataTv;

/**
 * Builds the car display messages for the radio, DVD, main media and TV sources
 * and sends them to the microcontroller.
 */
public class Type1Xp1Data {

	/**
	 * Sends one source-specific status frame for the current app. Unlisted app ids send nothing
	 * here, though CarDisSourceId7 still runs first.
	 */
	public static void CarDisNormal15() {
		int[] CarBuffer1;
		int[] CarBuffer2;
		int channel;

		CarDisSourceId7();

		switch (DataMain.sAppId) {
		case 1:
			CarBuffer1 = new int[7];
			channel = DataRadio.sChannel;

			CarBuffer1[0] = 0x83;
			// Byte 1 is the payload length after the two header bytes, always the array length
			// minus 2 (7 - 2 = 5). The same holds in every frame below, so changing an array size
			// means changing this byte too.
			CarBuffer1[1] = 0x05;

			switch (DataRadio.sBand) {
			case 0:
				CarBuffer1[2] = 0x03;
				break;
			case 1:
				CarBuffer1[2] = 0x03;
				break;
			case 65536:
				CarBuffer1[2] = 0x01;
				// Only the three 65536-based bands strip the 65536 offset before the preset math,
				// so 65539 becomes 3. The bands 0 and 1 use the channel as stored.
				if (channel >= 65536) {
					channel = channel - 65536;
				}
				break;
			case 65537:
				CarBuffer1[2] = 0x02;
				if (channel >= 65536) {
					channel = channel - 65536;
				}
				break;
			case 65538:
				CarBuffer1[2] = 0x02;
				if (channel >= 65536) {
					channel = channel - 65536;
				}
				break;
			default:
				break;
			}

			CarBuffer1[3] = (DataRadio.sFreq >> 8) & 0xff;
			CarBuffer1[4] = DataRadio.sFreq & 0xff;

			// preset number 1..6
			if (((channel % 6) == 0) && (channel != 0)) {
				CarBuffer1[5] = 6;
			} else {
				CarBuffer1[5] = channel % 6;
			}
			if (DataRadio.sStereo != 0) {
				// The array starts zeroed, so this sets bit 7 alone and the else branch leaves the
				// byte at 0.
				CarBuffer1[6] |= 0x80;
			} else {
				CarBuffer1[6] = CarBuffer1[6] & 0x00;
			}

			// Every frame goes out as 0xE3 followed by the whole payload, so the sent array is one
			// longer than CarBuffer1.
			CarBuffer2 = new int[CarBuffer1.length + 1];
			CarBuffer2[0] = 0xE3;
			for (int i = 0; i < CarBuffer1.length; i++) {
				CarBuffer2[i + 1] = CarBuffer1[i];
			}

			ToolkitDev.writeMcu(CarBuffer2);

			break;
		case 4:
			CarBuffer1 = new int[14];
			CarBuffer1[0] = 0x84;
			CarBuffer1[1] = 0x0c;

			// Values are split into hundreds and the last two digits before conversion, so track
			// 123 sends HexToBcd(1) and HexToBcd(23).
			CarBuffer1[6] = HexToBcd(DataDvd.sPlayTrack / 100);
			CarBuffer1[7] = HexToBcd(DataDvd.sPlayTrack % 100);

			// Seconds are split into hours, minutes and seconds: 3725 gives 1, 2 and 5.
			CarBuffer1[8] = HexToBcd(DataDvd.sPlayTime / 3600);
			CarBuffer1[9] = HexToBcd(DataDvd.sPlayTime % 3600 / 60);
			CarBuffer1[10] = HexToBcd(DataDvd.sPlayTime % 3600 % 60);

			CarBuffer1[11] = 0xff;

			CarBuffer1[12] = HexToBcd(DataDvd.sTotalTrack / 100);
			CarBuffer1[13] = HexToBcd(DataDvd.sTotalTrack % 100);

			CarBuffer2 = new int[CarBuffer1.length + 1];
			CarBuffer2[0] = 0xE3;
			for (int i = 0; i < CarBuffer1.length; i++) {
				CarBuffer2[i + 1] = CarBuffer1[i];
			}

			ToolkitDev.writeMcu(CarBuffer2);

			break;
		case 8:
		case 10:
			CarBuffer1 = new int[13];
			CarBuffer1[0] = 0x85;
			CarBuffer1[1] = 0x0b;

			CarBuffer1[5] = HexToBcd(DataMain.sTrack / 100);
			CarBuffer1[6] = HexToBcd(DataMain.sTrack % 100);

			CarBuffer1[7] = HexToBcd(DataMain.sTrackCnt / 100);
			CarBuffer1[8] = HexToBcd(DataMain.sTrackCnt % 100);

			CarBuffer1[9] = HexToBcd(DataMain.sPlayTime / 3600);
			CarBuffer1[10] = HexToBcd(DataMain.sPlayTime % 3600 / 60);
			CarBuffer1[11] = HexToBcd(DataMain.sPlayTime % 3600 % 60);

			CarBuffer1[12] = 0xff;

			CarBuffer2 = new int[CarBuffer1.length + 1];
			CarBuffer2[0] = 0xE3;
			for (int i = 0; i < CarBuffer1.length; i++) {
				CarBuffer2[i + 1] = CarBuffer1[i];
			}

			ToolkitDev.writeMcu(CarBuffer2);

			break;
		default:
			break;
		}

	}

	/**
	 * Unlike CarDisNormal15, this frame is sent even when no case matches, with bytes 3 and 4 left
	 * as set before the switch.
	 */
	public static void CarDisNormal16() {
		int[] CarBuffer1 = new int[6];
		int[] CarBuffer2;

		CarBuffer1[0] = 0x82;
		CarBuffer1[1] = 0x04;

		// This runs after the header is set and before the switch, so on matched sources the
		// switch's bytes 3 and 4 take precedence.
		CarDisSourceId9(CarBuffer1);

		switch (DataMain.sAppId) {
		case 1:
			if ((DataRadio.sBand >= 65536) && (DataRadio.sBand <= 65538)) {
				// Bands 65536..65538 send the frequency divided by 10, high byte first: 10170
				// gives 1017, sent as 0x03, 0xF9.
				CarBuffer1[3] = (DataRadio.sFreq / 10 >> 8) & 0xff;
				CarBuffer1[4] = (DataRadio.sFreq / 10) & 0xff;
			} else {
				CarBuffer1[3] = (DataRadio.sFreq >> 8) & 0xff;
				CarBuffer1[4] = DataRadio.sFreq & 0xff;
			}
			break;
		case 4:
			CarBuffer1[3] = (DataDvd.sPlayTrack >> 8) & 0xff;
			CarBuffer1[4] = DataDvd.sPlayTrack & 0xff;
			break;
		case 8:
		case 10:
			CarBuffer1[3] = (DataMain.sTrack >> 8) & 0xff;
			CarBuffer1[4] = (DataMain.sTrack) & 0xff;
			break;
		case 6:
			if (DataTv.sTvType == 1) {
				CarBuffer1[3] = 0;
				CarBuffer1[4] = DataTv.sChannel;
			} else {
				CarBuffer1[3] = 0;
				CarBuffer1[4] = 0;
			}
			break;
		default:
			break;
		}

		CarBuffer2 = new int[CarBuffer1.length + 1];
		CarBuffer2[0] = 0xE3;
		for (int i = 0; i < CarBuffer1.length; i++) {
			CarBuffer2[i + 1] = CarBuffer1[i];
		}

		ToolkitDev.writeMcu(CarBuffer2);

	}

	public static void CarDisNormal17() {
		int[] CarBuffer1;
		int[] CarBuffer2;
		CarBuffer1 = new int[33];
		CarBuffer1[0] = 0x90;
		CarBuffer1[1] = 0x1f;

		// Text characters sit only at even indices from 4 upward, and the odd slots between them
		// stay 0.
		CarDisSourceId10(CarBuffer1);

		switch (DataMain.sAppId) {
		case 1:
			if (DataRadio.sBand == 65536) {
				CarBuffer1[4] = 'F';
				CarBuffer1[6] = '1';
			} else if (DataRadio.sBand == 65537) {
				CarBuffer1[4] = 'F';
				CarBuffer1[6] = '2';
			} else if (DataRadio.sBand == 65538) {
				CarBuffer1[4] = 'F';
				CarBuffer1[6] = '3';
			} else if (DataRadio.sBand == 0) {
				CarBuffer1[4] = 'A';
				CarBuffer1[6] = '1';
			} else if (DataRadio.sBand == 1) {
				CarBuffer1[4] = 'A';
				CarBuffer1[6] = '2';
			}

			CarBuffer1[8] = ' ';

			if ((DataRadio.sBand >= 65536) && (DataRadio.sBand <= 65538)) {
				// Five fixed digits with a point after the third: 10170 shows "101.70", and 9850
				// shows "098.50".
				CarBuffer1[10] = (DataRadio.sFreq / 10000) + 48;
				CarBuffer1[12] = ((DataRadio.sFreq / 1000) % 10) + 48;
				CarBuffer1[14] = ((DataRadio.sFreq / 100) % 10) + 48;
				CarBuffer1[16] = '.';

				CarBuffer1[18] = ((DataRadio.sFreq / 10) % 10) + 48;
				CarBuffer1[20] = (DataRadio.sFreq % 10) + 48;

				CarBuffer1[22] = 'M';
				CarBuffer1[24] = 'h';
				CarBuffer1[26] = 'z';
			} else {
				CarBuffer1[10] = ((DataRadio.sFreq / 1000) % 10) + 48;
				CarBuffer1[12] = ((DataRadio.sFreq / 100) % 10) + 48;
				CarBuffer1[14] = ((DataRadio.sFreq / 10) % 10) + 48;
				CarBuffer1[16] = (DataRadio.sFreq % 10) + 48;
				CarBuffer1[18] = 'K';
				CarBuffer1[20] = 'h';
				CarBuffer1[22] = 'z';
			}
			break;
		case 4:
			if (DataDvd.sDeviceType == 1) {
				CarBuffer1[4] = 'D';
				CarBuffer1[6] = 'V';
				CarBuffer1[8] = 'D';
			} else if (DataDvd.sDeviceType == 2) {
				CarBuffer1[4] = 'S';
				CarBuffer1[6] = 'D';
				CarBuffer1[8] = ' ';
			} else if (DataDvd.sDeviceType == 3) {
				CarBuffer1[4] = 'M';
				CarBuffer1[6] = 'P';
				CarBuffer1[8] = '3';
			}

			CarBuffer1[10] = ' ';
			// Hours are dropped, and minutes and seconds each take three digits, so 3725 s shows
			// as "002:005".
			CarBuffer1[12] = DataDvd.sPlayTime % 3600 / 60 / 100 + 48;
			CarBuffer1[14] = DataDvd.sPlayTime % 3600 / 60 / 10 % 10 + 48;
			CarBuffer1[16] = DataDvd.sPlayTime % 3600 / 60 % 10 + 48;
			CarBuffer1[18] = ':';
			CarBuffer1[20] = DataDvd.sPlayTime % 3600 % 60 / 100 + 48;
			CarBuffer1[22] = DataDvd.sPlayTime % 3600 % 60 / 10 % 10 + 48;
			CarBuffer1[24] = DataDvd.sPlayTime % 3600 % 60 % 10 + 48;
			break;
		case 8:
		case 10:
			CarBuffer1[4] = 'M';
			CarBuffer1[6] = 'P';
			CarBuffer1[8] = '3';

			CarBuffer1[10] = ' ';
			CarBuffer1[12] = DataMain.sPlayTime % 3600 / 60 / 100 + 48;
			CarBuffer1[14] = DataMain.sPlayTime % 3600 / 60 / 10 % 10 + 48;
			CarBuffer1[16] = DataMain.sPlayTime % 3600 / 60 % 10 + 48;
			CarBuffer1[18] = ':';
			CarBuffer1[20] = DataMain.sPlayTime % 3600 % 60 / 100 + 48;
			CarBuffer1[22] = DataMain.sPlayTime % 3600 % 60 / 10 % 10 + 48;
			CarBuffer1[24] = DataMain.sPlayTime % 3600 % 60 % 10 + 48;

			break;
		case 5:
			CarBuffer1[4] = 'A';
			CarBuffer1[6] = 'U';
			CarBuffer1[8] = 'X';
			break;
		case 6:
			if (DataTv.sTvType == 1) {
				CarBuffer1[3] = 0;
				CarBuffer1[4] = DataTv.sChannel;
			} else {
				CarBuffer1[3] = 0;
				CarBuffer1[4] = 0;
			}
			break;
		case 13:
			CarBuffer1[4] = 'C';
			CarBuffer1[6] = ' ';
			CarBuffer1[8] = 'D';
			break;
		default:
			break;
		}

		CarBuffer2 = new int[CarBuffer1.length + 1];
		CarBuffer2[0] = 0xE3;
		for (int i = 0; i < CarBuffer1.length; i++) {
			CarBuffer2[i + 1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(CarBuffer2);

	}

	public static void CarDisNormal18() {
		int[] CarBuffer1;
		int[] CarBuffer2;

		CarBuffer1 = new int[35];
		CarBuffer1[0] = 0x90;
		CarBuffer1[1] = 0x21;

		CarDisSourceId11(CarBuffer1);

		switch (DataMain.sAppId) {
		case 1:
			if (DataRadio.sBand == 65536) {
				CarBuffer1[4] = 'F';
				CarBuffer1[6] = 'M';
				CarBuffer1[8] = '1';
			} else if (DataRadio.sBand == 65537) {
				CarBuffer1[4] = 'F';
				CarBuffer1[6] = 'M';
				CarBuffer1[8] = '2';
			} else if (DataRadio.sBand == 65538) {
				CarBuffer1[4] = 'F';
				CarBuffer1[6] = 'M';
				CarBuffer1[8] = '3';
			} else if (DataRadio.sBand == 0) {
				CarBuffer1[4] = 'A';
				CarBuffer1[6] = 'M';
				CarBuffer1[8] = '1';
			} else if (DataRadio.sBand == 1) {
				CarBuffer1[4] = 'A';
				CarBuffer1[6] = 'M';
				CarBuffer1[8] = '2';
			}

			CarBuffer1[10] = ' ';

			if ((DataRadio.sBand >= 65536) && (DataRadio.sBand <= 65538)) {
				// Unlike CarDisNormal17, a leading zero is dropped and the rest shifts two slots
				// left: 9850 shows "98.50 Mhz" and 10170 shows "101.70 Mhz".
				if ((DataRadio.sFreq / 10000) != 0) {
					CarBuffer1[12] = (DataRadio.sFreq / 10000) + 48;
					CarBuffer1[14] = ((DataRadio.sFreq / 1000) % 10) + 48;
					CarBuffer1[16] = ((DataRadio.sFreq / 100) % 10) + 48;
					CarBuffer1[18] = '.';

					CarBuffer1[20] = ((DataRadio.sFreq / 10) % 10) + 48;
					CarBuffer1[22] = (DataRadio.sFreq % 10) + 48;

					CarBuffer1[24] = ' ';
					CarBuffer1[26] = 'M';
					CarBuffer1[28] = 'h';
					CarBuffer1[30] = 'z';
				} else {
					CarBuffer1[12] = ((DataRadio.sFreq / 1000) % 10) + 48;
					CarBuffer1[14] = ((DataRadio.sFreq / 100) % 10) + 48;
					CarBuffer1[16] = '.';

					CarBuffer1[18] = ((DataRadio.sFreq / 10) % 10) + 48;
					CarBuffer1[20] = (DataRadio.sFreq % 10) + 48;

					CarBuffer1[22] = ' ';
					CarBuffer1[24] = 'M';
					CarBuffer1[26] = 'h';
					CarBuffer1[28] = 'z';
				}
			} else {
				// This tests only the thousands digit: 1530 shows "1530 Khz" and 999 shows "999
				// Khz".
				if (((DataRadio.sFreq / 1000) % 10) != 0) {
					CarBuffer1[12] = ((DataRadio.sFreq / 1000) % 10) + 48;
					CarBuffer1[14] = ((DataRadio.sFreq / 100) % 10) + 48;
					CarBuffer1[16] = ((DataRadio.sFreq / 10) % 10) + 48;
					CarBuffer1[18] = (DataRadio.sFreq % 10) + 48;

					CarBuffer1[20] = ' ';
					CarBuffer1[22] = 'K';
					CarBuffer1[24] = 'h';
					CarBuffer1[26] = 'z';
				} else {
					CarBuffer1[12] = ((DataRadio.sFreq / 100) % 10) + 48;
					CarBuffer1[14] = ((DataRadio.sFreq / 10) % 10) + 48;
					CarBuffer1[16] = (DataRadio.sFreq % 10) + 48;

					CarBuffer1[18] = ' ';
					CarBuffer1[20] = 'K';
					CarBuffer1[22] = 'h';
					CarBuffer1[24] = 'z';
				}
			}

			if ((DataRadio.sBand >= 65536) && (DataRadio.sBand <= 65538)) {
				// After the text, bytes 33 and 34 repeat the frequency numerically, with the same
				// divide-by-10 rule for bands 65536..65538 as in CarDisNormal16.
				CarBuffer1[33] = ((DataRadio.sFreq / 10) >> 8) & 0xff;
				CarBuffer1[34] = (DataRadio.sFreq / 10) & 0xff;
			} else {
				CarBuffer1[33] = (DataRadio.sFreq >> 8) & 0xff;
				CarBuffer1[34] = DataRadio.sFreq & 0xff;
			}
			break;
		case 4:
			if (DataDvd.sDeviceType == 1) {
				CarBuffer1[4] = 'D';
				CarBuffer1[6] = 'V';
				CarBuffer1[8] = 'D';
			} else if (DataDvd.sDeviceType == 2) {
				CarBuffer1[4] = 'S';
				CarBuffer1[6] = 'D';
				CarBuffer1[8] = ' ';
			} else if (DataDvd.sDeviceType == 3) {
				CarBuffer1[4] = 'U';
				CarBuffer1[6] = 'S';
				CarBuffer1[8] = 'B';
			}

			CarBuffer1[10] = ' ';
			CarBuffer1[12] = DataDvd.sPlayTime % 3600 / 60 / 100 + 48;
			CarBuffer1[14] = DataDvd.sPlayTime % 3600 / 60 / 10 % 10 + 48;
			CarBuffer1[16] = DataDvd.sPlayTime % 3600 / 60 % 10 + 48;
			CarBuffer1[18] = ':';
			CarBuffer1[20] = DataDvd.sPlayTime % 3600 % 60 / 100 + 48;
			CarBuffer1[22] = DataDvd.sPlayTime % 3600 % 60 / 10 % 10 + 48;
			CarBuffer1[24] = DataDvd.sPlayTime % 3600 % 60 % 10 + 48;

			break;
		case 8:
		case 10:
			CarBuffer1[4] = 'M';
			CarBuffer1[6] = 'P';
			CarBuffer1[8] = '3';

			CarBuffer1[10] = ' ';
			CarBuffer1[12] = DataMain.sPlayTime % 3600 / 60 / 100 + 48;
			CarBuffer1[14] = DataMain.sPlayTime % 3600 / 60 / 10 % 10 + 48;
			CarBuffer1[16] = DataMain.sPlayTime % 3600 / 60 % 10 + 48;
			CarBuffer1[18] = ':';
			CarBuffer1[20] = DataMain.sPlayTime % 3600 % 60 / 100 + 48;
			CarBuffer1[22] = DataMain.sPlayTime % 3600 % 60 / 10 % 10 + 48;
			CarBuffer1[24] = DataMain.sPlayTime % 3600 % 60 % 10 + 48;

			CarBuffer1[33] = (DataMain.sTrack >> 8) & 0xff;
			CarBuffer1[34] = (DataMain.sTrack) & 0xff;
			break;
		case 2:
			CarBuffer1[4] = 'B';
			CarBuffer1[6] = 'T';
			CarBuffer1[8] = ' ';
			CarBuffer1[10] = 'P';
			CarBuffer1[12] = 'h';
			CarBuffer1[14] = 'o';
			CarBuffer1[16] = 'n';
			CarBuffer1[18] = 'e';
			break;
		case 5:
			CarBuffer1[4] = 'A';
			CarBuffer1[6] = 'U';
			CarBuffer1[8] = 'X';
			break;
		case 13:
			CarBuffer1[4] = 'C';
			CarBuffer1[6] = 'D';
			break;
		case 3:
			CarBuffer1[4] = 'B';
			CarBuffer1[6] = 'T';
			CarBuffer1[8] = ' ';
			CarBuffer1[10] = 'M';
			CarBuffer1[12] = 'u';
			CarBuffer1[14] = 's';
			CarBuffer1[16] = 'i';
			CarBuffer1[18] = 'c';
			break;
		default:
			break;
		}

		CarBuffer2 = new int[CarBuffer1.length + 1];
		CarBuffer2[0] = 0xE3;
		for (int i = 0; i < CarBuffer1.length; i++) {
			CarBuffer2[i + 1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(CarBuffer2);

	}

	/**
	 * Fields here are plain binary, not BCD or text, and are written without masking to 0..255.
	 */
	public static void CarDisNormal19() {
		int[] CarBuffer1;
		int[] CarBuffer2;

		CarBuffer1 = new int[10];
		CarBuffer1[0] = 0xC0;
		CarBuffer1[1] = 0x08;

		CarDisSourceId12(CarBuffer1);

		switch (DataMain.sAppId) {
		case 1:
			if (DataRadio.sBand == 65536) {
				CarBuffer1[4] = 0x01;
			} else if (DataRadio.sBand == 65537) {
				CarBuffer1[4] = 0x02;
			} else if (DataRadio.sBand == 65538) {
				CarBuffer1[4] = 0x03;
			} else if (DataRadio.sBand == 0) {
				CarBuffer1[4] = 0x11;
			} else if (DataRadio.sBand == 1) {
				CarBuffer1[4] = 0x12;
			}
			// This frame puts the low byte first, the reverse of the other frames: 10170 (0x27BA)
			// sends 0xBA, 0x27.
			CarBuffer1[5] = DataRadio.sFreq & 0xff;
			CarBuffer1[6] = (DataRadio.sFreq >> 8) & 0xff;
			CarBuffer1[7] = DataRadio.sChannel;
			break;
		case 4:
			CarBuffer1[4] = 0x00;
			CarBuffer1[5] = DataDvd.sPlayTrack;
			CarBuffer1[6] = DataDvd.sTotalTrack;
			// DVD time is sent as raw hours, minutes and seconds, so 3725 gives 1, 2, 5.
			CarBuffer1[7] = DataDvd.sPlayTime / 3600;
			CarBuffer1[8] = DataDvd.sPlayTime % 3600 / 60;
			CarBuffer1[9] = DataDvd.sPlayTime % 3600 % 60;
			break;
		case 3:
		case 8:
		case 10:
			CarBuffer1[4] = 0x00;
			CarBuffer1[5] = DataMain.sTrack;
			CarBuffer1[6] = DataMain.sTrackCnt;
			CarBuffer1[7] = DataMain.sPlayTime / 3600;
			CarBuffer1[8] = DataMain.sPlayTime % 3600 / 60;
			CarBuffer1[9] = DataMain.sPlayTime % 3600 % 60;
			break;
		default:
			break;
		}
		CarBuffer2 = new int[CarBuffer1.length + 1];
		CarBuffer2[0] = 0xE3;
		for (int i = 0; i < CarBuffer1.length; i++) {
			CarBuffer2[i + 1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(CarBuffer2);
		
	}

}
