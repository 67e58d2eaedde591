package module.canbus.analysis;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.radio.DataRadio;

/**
 * Each method builds one frame from the current source state and sends it through
 * ToolkitDev.writeMcu with 0xE3 in front. Byte 1 holds the payload length, which is the buffer
 * size minus the two header bytes (9-2=7, 10-2=8, 14-2=12).
 */
public class Type1Xp1Data {

	/**
	 * The source code in byte 2 comes from DataMain.sAppId, and any app id not listed sends 0x0E.
	 */
	public static void CarDisNormal32() {
		int[] CarBuffer1 = new int[9];
		int freq = 0;
		int channel = 0;
		int i;
		for (i = 0; i < CarBuffer1.length; i++) {
			CarBuffer1[i] = 0;
		}
		CarBuffer1[0] = 0x84;
		CarBuffer1[1] = 0x07;
		switch (DataMain.sAppId) {
		case 1:
			CarBuffer1[2] = 0x01;
			CarBuffer1[3] = 0;
			freq = DataRadio.sFreq;
			if (DataRadio.sChannel >= 65536) {
				if (DataRadio.sChannel >= 65536) {
					// Channels at or above 65536 lose that offset before mapping into 1..6. For
					// example, 65538 gives 2 % 6 + 1 = 3, 5 gives 6 and 6 gives 1.
					channel = (DataRadio.sChannel - 65536) % 6 + 1;
				} else {
					channel = DataRadio.sChannel % 6 + 1;
				}
			} else {
				channel = DataRadio.sChannel % 6 + 1;
			}
			// The preset takes bits 3-5 and the band code takes bits 0-2. For example, preset 3 on
			// band 65537 gives 0x18 | 1 = 0x19.
			channel = channel << 3 & 0X38;
			// A band outside these five leaves byte 4 at zero, so the preset is dropped as well.
			if (DataRadio.sBand == 65536) {
				CarBuffer1[4] = channel;
			} else if (DataRadio.sBand == 65537) {
				CarBuffer1[4] = (channel | 1);
			} else if (DataRadio.sBand == 65538) {
				CarBuffer1[4] = (channel | 2);
			} else if (DataRadio.sBand == 0) {
				CarBuffer1[4] = (channel | 3);
			} else if (DataRadio.sBand == 1) {
				CarBuffer1[4] = (channel | 4);
			}
			// In this frame the frequency is high byte first: 8750 = 0x222E goes out as 0x22,
			// 0x2E. The 0xC0 frames send the low byte first.
			CarBuffer1[5] = (freq >> 8) & 0x00FF;
			CarBuffer1[6] = freq & 0x00FF;
			break;
		case 2:
			CarBuffer1[2] = 0x05;
			break;
		case 3:
			CarBuffer1[2] = 0x0A;
			break;
		case 4:
			if (DataDvd.sDeviceType == 1) {
				CarBuffer1[2] = 0x02;
			} else if (DataDvd.sDeviceType == 2) {
				CarBuffer1[2] = 0x09;
			} else if (DataDvd.sDeviceType == 3) {
				CarBuffer1[2] = 0x08;
			}
			if (DataDvd.sPlayState == 1) {
				CarBuffer1[3] = 0x10;
			} else {
				CarBuffer1[3] = 0x00;
			}
			// Only the low 8 bits of the track number fit here.
			CarBuffer1[4] = (DataDvd.sPlayTrack & 0x00FF);
			// high two bits of the total track count share the byte with the minutes
			CarBuffer1[5] = (((DataDvd.sTotalTrack >> 8) & 0x03) << 6)
					| (((DataDvd.sPlayTime % 3600) / 60) & 0x3F);
			// Hours are dropped, so 3725 s goes out as 2 minutes and 5 seconds.
			CarBuffer1[6] = (DataDvd.sPlayTime % 3600) % 60;
			break;
		case 5:
			CarBuffer1[2] = 0x07;
			break;
		case 6:
			CarBuffer1[2] = 0x03;
			break;
		case 7:
			CarBuffer1[2] = 0x06;
			break;
		case 14:
			CarBuffer1[2] = 0x0B;
			break;
		default:
			CarBuffer1[2] = 0x0E;
			break;
		}

		int[] data = new int[1 + CarBuffer1.length];
		data[0] = 0xE3;
		for (i = 0; i < CarBuffer1.length; i++) {
			data[i + 1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(data);
	}

	public static void CarDisNormal33() {
		int[] CarBuffer1 = new int[2 + 8];
		int freq, channel;
		CarBuffer1[0] = 0xC0;
		CarBuffer1[1] = 0x08;

		// CarDisSourceId21 writes into the same buffer before the switch, so any byte set below
		// overrides it.
		CarDisSourceId21(CarBuffer1);

		switch (DataMain.sAppId) {
		case 1:
			freq = DataRadio.sFreq;
			channel = DataRadio.sChannel;
			if (DataRadio.sBand == 65536) {
				CarBuffer1[4] = 0x01;
				if (channel >= 65536) {
					channel = channel - 65536;
				}
			} else if (DataRadio.sBand == 65537) {
				CarBuffer1[4] = 0x2;
				if (channel >= 65536) {
					channel = channel - 65536;
				}
			} else if (DataRadio.sBand == 65538) {
				CarBuffer1[4] = 0x3;
				if (channel >= 65536) {
					channel = channel - 65536;
				}
			} else if (DataRadio.sBand == 0) {
				CarBuffer1[4] = 0x11;
			} else if (DataRadio.sBand == 1) {
				CarBuffer1[4] = 0x12;
			}
			CarBuffer1[5] = (freq) & 0x00FF;
			CarBuffer1[6] = (freq >> 8) & 0xFF;
			// The preset wraps into 1..6 while 0 stays 0: 12 gives 6, 7 gives 1. The 65536 offset
			// is removed only for bands 65536-65538.
			if ((channel % 6 == 0) && (channel != 0)) {
				CarBuffer1[7] = 6;
			} else {
				CarBuffer1[7] = (channel % 6);
			}
			CarBuffer1[8] = 0x00;
			CarBuffer1[9] = 0x00;
			break;
		case 2:
			if (DataBt.sPhoneState == 0) {
				CarBuffer1[4] = 0x00;
			} else if (DataBt.sPhoneState <= 3) {
				CarBuffer1[4] = 0x01;
			} else {
				CarBuffer1[4] = 0x02;
			}
			break;
		case 4:
			CarBuffer1[4] = (DataDvd.sPlayTrack & 0x00FF);
			CarBuffer1[5] = ((DataDvd.sPlayTrack >> 8) & 0xFF);
			CarBuffer1[6] = (0);
			CarBuffer1[7] = DataDvd.sPlayTime / 3600;
			CarBuffer1[8] = (DataDvd.sPlayTime % 3600) / 60;
			CarBuffer1[9] = (DataDvd.sPlayTime % 3600) % 60;
			break;
		case 8:
		case 9:
			CarBuffer1[4] = DataMain.sTrack & 0xFF;
			CarBuffer1[5] = DataMain.sTrack >> 8 & 0xFF;
			CarBuffer1[6] = 0;
			CarBuffer1[7] = DataMain.sPlayTime / 3600;
			CarBuffer1[8] = (DataMain.sPlayTime % 3600) / 60;
			CarBuffer1[9] = (DataMain.sPlayTime % 3600) % 60;
			break;
		default:
			break;

		}

		int[] data = new int[1 + CarBuffer1.length];
		data[0] = 0xE3;
		for (int i = 0; i < CarBuffer1.length; i++) {
			data[i + 1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(data);
	}

	public static void CarDisNormal34() {
		int[] CarBuffer1 = new int[2 + 12];
		CarBuffer1[0] = 0x83;
		CarBuffer1[1] = 0x0C;
		CarDisSourceId22(CarBuffer1);
		// values are sent as ASCII characters
		switch (DataMain.sAppId) {
		case 1: {

			if ((DataRadio.sBand >= 65536) && (DataRadio.sBand <= 65538)) {
				// The leading digit becomes a space when it is zero, so 8750 shows as " 87.50". In
				// the other branch 531 shows as " 531 " and byte 11 stays zero.
				CarBuffer1[6] = (DataRadio.sFreq / 10000) == 0 ? ((DataRadio.sFreq / 10000) + 0x20)
						: ((DataRadio.sFreq / 10000) + 0x30);
				CarBuffer1[7] = ((DataRadio.sFreq % 10000) / 1000) + 0x30;
				CarBuffer1[8] = ((DataRadio.sFreq % 1000) / 100) + 0x30;
				CarBuffer1[9] = 0x2E;
				CarBuffer1[10] = ((DataRadio.sFreq % 100) / 10) + 0x30;
				CarBuffer1[11] = (DataRadio.sFreq % 10) + 0x30;

			} else {
				CarBuffer1[6] = ((DataRadio.sFreq % 10000) / 1000) == 0 ? (((DataRadio.sFreq % 10000) / 1000) + 0x20)
						: (((DataRadio.sFreq % 10000) / 1000) + 0x30);
				CarBuffer1[7] = ((DataRadio.sFreq % 1000) / 100) + 0x30;
				CarBuffer1[8] = ((DataRadio.sFreq % 100) / 10) + 0x30;
				CarBuffer1[9] = (DataRadio.sFreq % 10) + 0x30;
				CarBuffer1[10] = 0x20;
			}
		}
			break;
		case 4: {

			// Tracks go out as three ASCII digits with leading zeros, and anything above 999 shows
			// as "999".
			if (DataDvd.sPlayTrack < 999) {
				CarBuffer1[5] = (DataDvd.sPlayTrack / 100) == 0 ? (DataDvd.sPlayTrack / 100 + 0x30)
						: (DataDvd.sPlayTrack / 100 + 0x30);
				CarBuffer1[6] = ((DataDvd.sPlayTrack % 100) / 10) == 0 ? (((DataDvd.sPlayTrack % 100) / 10) + 0x30)
						: (((DataDvd.sPlayTrack % 100) / 10) + 0x30);
				CarBuffer1[7] = (DataDvd.sPlayTrack % 10 + 0x30);
			} else {
				CarBuffer1[5] = '9';
				CarBuffer1[6] = '9';
				CarBuffer1[7] = '9';
			}
			// Minutes and seconds are two ASCII digits each, with hours dropped, so 3725 s shows
			// as "0205".
			CarBuffer1[8] = (DataDvd.sPlayTime % 3600) / 60 / 10 + 0x30;
			CarBuffer1[9] = (DataDvd.sPlayTime % 3600) / 60 % 10 + 0x30;
			CarBuffer1[10] = (DataDvd.sPlayTime % 3600) % 60 / 10 + 0x30;
			CarBuffer1[11] = (DataDvd.sPlayTime % 3600) % 60 % 10 + 0x30;
		}
			break;
		case 8:
		case 10: {
			int vtrack = DataMain.sTrack;
			if (vtrack <= 999) {
				CarBuffer1[5] = (vtrack / 100) == 0 ? (vtrack / 100 + 0x30) : (vtrack / 100 + 0x30);
				CarBuffer1[6] = ((vtrack % 100) / 10) == 0 ? (((vtrack % 100) / 10) + 0x30)
						: (((vtrack % 100) / 10) + 0x30);
				CarBuffer1[7] = (vtrack % 10 + 0x30);
			} else {
				CarBuffer1[5] = '9';
				CarBuffer1[6] = '9';
				CarBuffer1[7] = '9';
			}
			CarBuffer1[8] = (DataMain.sPlayTime % 3600) / 60 / 10 + 0x30;
			CarBuffer1[9] = (DataMain.sPlayTime % 3600) / 60 % 10 + 0x30;
			CarBuffer1[10] = (DataMain.sPlayTime % 3600) % 60 / 10 + 0x30;
			CarBuffer1[11] = (DataMain.sPlayTime % 3600) % 60 % 10 + 0x30;
		}
			break;
		default:
			break;

		}

		int[] data = new int[1 + CarBuffer1.length];
		data[0] = 0xE3;
		for (int i = 0; i < CarBuffer1.length; i++) {
			data[i + 1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(data);
	}

	public static void CarDisNormal35() {
		int[] CarBuffer1 = new int[2 + 8];
		CarBuffer1[0] = 0xC0;
		CarDisSourceId23(CarBuffer1);

		switch (DataMain.sAppId) {
		case 1: {
			int freq = DataRadio.sFreq;
			if (DataRadio.sBand == 65536) {
				CarBuffer1[3] = (0x01);
			} else if (DataRadio.sBand == 65537) {
				CarBuffer1[3] = (0x02);
			} else if (DataRadio.sBand == 65538) {
				CarBuffer1[3] = (0x03);
			}
			// This is a separate check from the one above, and a band outside the five leaves byte
			// 3 as CarDisSourceId23 set it.
			if (DataRadio.sBand == 0) {
				CarBuffer1[3] = (0x11);
			} else if (DataRadio.sBand == 1) {
				CarBuffer1[3] = (0x12);
			}
			CarBuffer1[4] = (freq) & 0x00FF;
			CarBuffer1[5] = (freq >> 8) & 0x00FF;
			// The channel is copied as stored, with no 65536 offset and no wrap to 1..6.
			CarBuffer1[6] = DataRadio.sChannel;
		}
			break;
		case 2:
			CarBuffer1[3] = 0x12;
			CarBuffer1[4] = 0x00;
			CarBuffer1[5] = 0x00;

			break;
		case 4: {
			CarBuffer1[3] = 0x12;
			CarBuffer1[4] = 0x00;
			CarBuffer1[5] = 0x00;
			break;
		}
		case 8:
		case 9:
			CarBuffer1[3] = 0x12;
			CarBuffer1[4] = 0x00;
			CarBuffer1[5] = 0x00;
			break;
		default:
			break;

		}

		// How much of the buffer is sent depends on the app: app 2 sends nothing and app 1 sends 7
		// bytes. Apps 3, 4, 8, 9 and 10 send 6 bytes, and every other app sends 3.
		if (DataMain.sAppId != 2) {

			if (DataMain.sAppId == 1) {

				int[] data = new int[8];
				data[0] = 0xE3;
				for (int i = 0; i < data.length - 1; i++) {
					data[i + 1] = CarBuffer1[i];
				}
				ToolkitDev.writeMcu(data);
			} else if ((DataMain.sAppId != 3) && (DataMain.sAppId != 4) && (DataMain.sAppId != 8)
					&& (DataMain.sAppId != 9) && (DataMain.sAppId != 10)) {

				int[] data = new int[4];
				data[0] = 0xE3;
				for (int i = 0; i < data.length - 1; i++) {
					data[i + 1] = CarBuffer1[i];
				}
				ToolkitDev.writeMcu(data);

			} else {
				int[] data = new int[7];
				data[0] = 0xE3;
				for (int i = 0; i < data.length - 1; i++) {
					data[i + 1] = CarBuffer1[i];
				}
				ToolkitDev.writeMcu(data);
			}

		}

	}

	public static void CarDisNormal36() {
		int[] CarBuffer1 = new int[2 + 8];
		CarBuffer1[0] = 0xC0;
		CarBuffer1[1] = 0x08;

		CarDisSourceId24(CarBuffer1);

		// App ids not listed here, such as 9 and 14, keep whatever CarDisSourceId24 put in byte 3.
		switch (DataMain.sAppId) {
		case 1: {
			int channel;
			CarBuffer1[3] = 0x01;
			channel = DataRadio.sChannel;
			if (DataRadio.sBand == 65536) {
				if (channel >= 65536) {
					channel = channel - 65536;
				}
				CarBuffer1[4] = 0x01;
			} else if (DataRadio.sBand == 65537) {
				if (channel >= 65536) {
					channel = channel - 65536;
				}
				CarBuffer1[4] = 0x2;
			} else if (DataRadio.sBand == 65538) {
				if (channel >= 65536) {
					channel = channel - 65536;
				}
				CarBuffer1[4] = 0x3;
			} else if (DataRadio.sBand == 0) {
				CarBuffer1[4] = 0x11;
			} else if (DataRadio.sBand == 1) {
				CarBuffer1[4] = 0x12;
			}
			CarBuffer1[5] = (DataRadio.sFreq) & 0x00FF;
			CarBuffer1[6] = (DataRadio.sFreq >> 8) & 0xFF;
			if ((channel % 6 == 0) && (channel != 0)) {
				CarBuffer1[7] = 6;
			} else {
				CarBuffer1[7] = (channel % 6);
			}
			CarBuffer1[8] = 0x00;
			CarBuffer1[9] = 0x00;
		}
			break;
		case 0:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 10:
		case 11:
		case 12:
		case 13:
			CarBuffer1[3] = 0x00;
			break;

		default:
			break;
		}

		int[] data = new int[1 + CarBuffer1.length];
		data[0] = 0xE3;
		for (int i = 0; i < CarBuffer1.length; i++) {
			data[i + 1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(data);
	}

	public static void CarDisNormal37() {
		CarDisSourceId12();
	}

	public static void CarDisNormal38() {
		int[] CarBuffer1 = new int[2 + 8];
		CarBuffer1[0] = 0xC0;
		CarBuffer1[1] = 0x08;
		CarDisSourceId25(CarBuffer1);
		switch (DataMain.sAppId) {

		case 1: {
			int channel;
			CarBuffer1[3] = 0x01;
			channel = DataRadio.sChannel;
			if (DataRadio.sBand == 65536) {
				if (channel >= 65536) {
					channel = channel - 65536;
				}
				CarBuffer1[4] = 0x01;
			} else if (DataRadio.sBand == 65537) {
				if (channel >= 65536) {
					channel = channel - 65536;
				}
				CarBuffer1[4] = 0x2;
			} else if (DataRadio.sBand == 65538) {
				if (channel >= 65536) {
					channel = channel - 65536;
				}
				CarBuffer1[4] = 0x0;
			} else if (DataRadio.sBand == 0) {
				CarBuffer1[4] = 0x11;
			} else if (DataRadio.sBand == 1) {
				CarBuffer1[4] = 0x12;
			}
			CarBuffer1[5] = (DataRadio.sFreq) & 0x00FF;
			CarBuffer1[6] = (DataRadio.sFreq >> 8) & 0xFF;
			if ((channel % 6 == 0) && (channel != 0)) {
				CarBuffer1[7] = 6;
			} else {
				CarBuffer1[7] = (channel % 6);
			}
			break;
		}
		default:
			break;
		}

		int[] data = new int[1 + CarBuffer1.length];
		data[0] = 0xE3;
		for (int i = 0; i < CarBuffer1.length; i++) {
			data[i + 1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(data);
	}

	public static void CarDisNormal39() {
		CarDisSourceId13();

		int channel = 0;
		int temp;

		// Radio sends a 0xC2 frame and media sends a 0xC3 frame, while the apps listed first send
		// nothing.
		switch (DataMain.sAppId) {
		case 0:
		case 2:
		case 3:
		case 5:
		case 6:
		case 11:
		case 12:
		case 13:
		case 14:
			break;
		case 1: {
			int[] CarBuffer1 = new int[6];
			channel = DataRadio.sChannel;
			CarBuffer1[0] = 0xC2;
			CarBuffer1[1] = 0x04;

			switch (DataRadio.sBand) {
			case 0:
				CarBuffer1[2] = 0x11;
				break;

			case 1:
				CarBuffer1[2] = 0x12;
				break;

			case 65536:
				CarBuffer1[2] = 0x1;
				if (channel >= 65536) {
					temp = channel - 65536;
				}
				break;
			case 65537:
				CarBuffer1[2] = 0x2;
				if (channel >= 65536) {
					temp = channel - 65536;
				}
				break;

			case 65538:
				CarBuffer1[2] = 0x3;
				if (channel >= 65536) {
					temp = channel - 65536;
				}
				break;
			default:
				break;
			}
			CarBuffer1[3] = (DataRadio.sFreq) & 0x00FF;
			CarBuffer1[4] = (DataRadio.sFreq >> 8) & 0xFF;

			int[] data = new int[1 + CarBuffer1.length];
			data[0] = 0xE3;
			for (int i = 0; i < CarBuffer1.length; i++) {
				data[i + 1] = CarBuffer1[i];
			}
			ToolkitDev.writeMcu(data);
			break;
		}

		case 4:
		case 7: {
			int[] CarBuffer1 = new int[8];
			CarBuffer1[0] = (0xC3);
			CarBuffer1[1] = (6);
			CarBuffer1[2] = (DataDvd.sPlayTrack);
			// Track and total track are not masked here, and bytes 4 and 5 stay zero.
			CarBuffer1[3] = (DataDvd.sTotalTrack);
			CarBuffer1[6] = (DataDvd.sPlayTime % 3600) / 60;
			CarBuffer1[7] = (DataDvd.sPlayTime % 3600) % 60;

			int[] data88 = new int[1 + CarBuffer1.length];
			data88[0] = 0xE3;
			for (int i = 0; i < CarBuffer1.length; i++) {
				data88[i + 1] = CarBuffer1[i];
			}
			ToolkitDev.writeMcu(data88);

			break;
		}

		case 8:
		case 10: {
			int[] CarBuffer1 = new int[8];
			CarBuffer1[0] = (0xC3);
			CarBuffer1[1] = (6);
			// Here the track count comes before the current track, which is the reverse of the DVD
			// case.
			CarBuffer1[2] = (DataMain.sTrackCnt) & 0XFF;
			CarBuffer1[3] = (DataMain.sTrack) & 0XFF;
			CarBuffer1[6] = (DataMain.sPlayTime % 3600) / 60;
			CarBuffer1[7] = (DataMain.sPlayTime % 3600) % 60;
			CarBuffer1[4] = 0;
			CarBuffer1[5] = 0;
			int[] data1 = new int[1 + CarBuffer1.length];
			data1[0] = 0xE3;
			for (int i = 0; i < CarBuffer1.length; i++) {
				data1[i + 1] = CarBuffer1[i];
			}
			ToolkitDev.writeMcu(data1);
			break;
		}

		default:
			// Any other app, including 9, gets a zeroed 0xC3 frame of the same length as the media
			// cases.
			ToolkitDev.writeMcu(0xE3, 0xC3, 6, 0, 0, 0, 0, 0, 0);
			break;

		}
	}
}
