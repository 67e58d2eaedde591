package module.canbus.analysis;

import dev.ToolkitDev;
import module.canbus.CAR_0188_XBS_XP1_CRV2012;
import module.customer.DataCustomer;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.radio.DataRadio;
import module.tv.DataTv;

public class Type1Xp1Data {
	/**
	 * Writes only indexes 2 and 3. A null or short buffer returns with nothing written. With
	 * source 4 and a device type other than 1 to 3, the caller's values remain.
	 */
	private static void CarDisSourceId18(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 4)
			return;

		switch (DataMain.sAppId) {
		case 1:
			CarBuffer1[2] = 0x01;
			CarBuffer1[3] = 0x01;
			break;
		case 2:
		case 3:
			CarBuffer1[2] = 0x0B;
			CarBuffer1[3] = 0x00;
			break;
		case 4:
			if (DataDvd.sDeviceType == 1) {
				CarBuffer1[2] = 0x02;
				CarBuffer1[3] = 0x10;
			} else if (DataDvd.sDeviceType == 2) {
				CarBuffer1[2] = 0x08;
				CarBuffer1[3] = 0x11;
			} else if (DataDvd.sDeviceType == 3) {
				CarBuffer1[2] = 0x08;
				CarBuffer1[3] = 0x11;
			}
			break;
		case 5:
			CarBuffer1[2] = 0x07;
			CarBuffer1[3] = 0x30;
			break;
		case 6:
			CarBuffer1[2] = 0x03;
			CarBuffer1[3] = 0x00;
			break;
		case 7:
			CarBuffer1[2] = 0x06;
			CarBuffer1[3] = 0x12;
			break;
		case 8:
		case 10:
			CarBuffer1[2] = 0x08;
			CarBuffer1[3] = 0x10;
			break;
		default:
			CarBuffer1[2] = 0x00;
			CarBuffer1[3] = 0x00;
			break;
		}
	}

	/**
	 * Index 2 is set for most sources. Indexes 3 and 4 are written only for radio bands that have
	 * a case, and are otherwise left as the caller set them.
	 */
	private static void CarDisSourceId19(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 5)
			return;

		switch (DataMain.sAppId) {
		case 1:
			CarBuffer1[2] = 0x01;
			switch (DataRadio.sBand) {
			case 0:
				CarBuffer1[3] = 0xFF;
				CarBuffer1[4] = 0x21;
				break;
			case 1:
				CarBuffer1[3] = 0xFF;
				CarBuffer1[4] = 0x22;
				break;
			case 0x10000:
				CarBuffer1[3] = 0xFF;
				CarBuffer1[4] = 0x11;
				break;
			case 0x10001:
				CarBuffer1[3] = 0xFF;
				CarBuffer1[4] = 0x12;
				break;
			case 0x10002:
				CarBuffer1[3] = 0xFF;
				CarBuffer1[4] = 0x13;
				break;
			default:
				break;
			}
			break;
		case 2:
			CarBuffer1[2] = 0x09;
			break;
		case 4:
			if (DataDvd.sDeviceType == 1) {
				CarBuffer1[2] = 0x02;
			} else if (DataDvd.sDeviceType == 2) {
				CarBuffer1[2] = 0x03;
			} else if (DataDvd.sDeviceType == 3) {
				CarBuffer1[2] = 0x04;
			}
			break;
		case 5:
			CarBuffer1[2] = 0x07;
			break;
		case 6:
			CarBuffer1[2] = 0x0a;
			break;
		case 7:
			CarBuffer1[2] = 0x05;
			break;
		case 8:
		case 10:
			CarBuffer1[2] = 0x04;
			break;
		default:
			break;
		}
	}

	/**
	 * Writes only index 2. Every source gets a value except source 4 with an unlisted device type.
	 */
	private static void CarDisSourceId20(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 3)
			return;

		switch (DataMain.sAppId) {
		case 1:
			CarBuffer1[2] = 0x01;
			break;
		case 2:
		case 3:
			CarBuffer1[2] = 0x03;
			break;
		case 4:
			if (DataDvd.sDeviceType == 1) {
				CarBuffer1[2] = 0x02;
			} else if (DataDvd.sDeviceType == 2) {
				CarBuffer1[2] = 0x04;
			} else if (DataDvd.sDeviceType == 3) {
				CarBuffer1[2] = 0x05;
			}
			break;
		case 5:
			CarBuffer1[2] = 0x03;
			break;
		case 6:
			CarBuffer1[2] = 0x03;
			break;
		case 7:
			CarBuffer1[2] = 0x03;
			break;
		case 8:
		case 10:
			CarBuffer1[2] = 0x05;
			break;
		default:
			CarBuffer1[2] = 0x03;
			break;
		}
	}

	public static void CarDisSourceId21(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 4)
			return;

		// These defaults are set before the switch. Cases 5 and 11 to 14 keep both, and case 6
		// overwrites only index 2, so index 3 stays 0x30.
		CarBuffer1[2] = 0x07;
		CarBuffer1[3] = 0x30;
		switch (DataMain.sAppId) {
		case 0:
			CarBuffer1[2] = 0x00;
			CarBuffer1[3] = 0x00;
			break;
		case 1:
			CarBuffer1[2] = 0x01;
			CarBuffer1[3] = 0x01;
			break;
		case 2:
			CarBuffer1[2] = 0x05;
			CarBuffer1[3] = 0x40;
			break;
		case 3:
			CarBuffer1[2] = 0x0B;
			CarBuffer1[3] = 0x00;
			break;
		case 4:
			if (DataDvd.sDeviceType == 1) {
				CarBuffer1[2] = 0x02;
				CarBuffer1[3] = 0x13;
			} else if (DataDvd.sDeviceType == 2) {
				CarBuffer1[2] = 0x09;
				CarBuffer1[3] = 0x13;
			} else if (DataDvd.sDeviceType == 3) {
				CarBuffer1[2] = 0x08;
				CarBuffer1[3] = 0x11;
			}
			break;
		case 5:
		case 11:
		case 12:
		case 13:
		case 14:
			break;
		case 6:
			if (DataTv.sTvType == 1) {
				CarBuffer1[2] = 0x03;
			} else {
				CarBuffer1[2] = 0x0A;
			}
			break;
		case 7:
			CarBuffer1[2] = 0x06;
			CarBuffer1[3] = 0x12;
			break;
		case 8:
		case 10:
			if (DataCustomer.sCustomerId == 11) {
				CarBuffer1[2] = 0x08;
				CarBuffer1[3] = 0x13;
			} else {

				CarBuffer1[2] = 0x08;
				CarBuffer1[3] = 0xFF;
			}
			break;
		default:
			CarBuffer1[2] = 0x00;
			CarBuffer1[3] = 0x00;
			break;
		}
	}

	private static void CarDisSourceId22(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 7)
			return;

		// Everything from index 2 becomes 0x20 first, so a source with no case, or a radio band
		// with no case, leaves only blanks. Indexes 0 and 1 are left to the caller.
		for (int i = 2; i < CarBuffer1.length; i++) {
			CarBuffer1[i] = 0x20;
		}
		switch (DataMain.sAppId) {
		case 1:
			switch (DataRadio.sBand) {
			case 0:
				CarBuffer1[2] = 0x4A;
				CarBuffer1[3] = 0x4D;
				CarBuffer1[4] = 0x31;
				break;
			case 1:
				CarBuffer1[2] = 0x4A;
				CarBuffer1[3] = 0x4D;
				CarBuffer1[4] = 0x32;
				break;
			case 0x10000:
				CarBuffer1[2] = 0x46;
				CarBuffer1[3] = 0x4D;
				CarBuffer1[4] = 0x31;
				break;
			case 0x10001:
				CarBuffer1[2] = 0x46;
				CarBuffer1[3] = 0x4D;
				CarBuffer1[4] = 0x32;
				break;
			case 0x10002:
				CarBuffer1[2] = 0x46;
				CarBuffer1[3] = 0x4D;
				CarBuffer1[4] = 0x33;
				break;
			}
			break;
		case 2:
			CarBuffer1[2] = 0x50;
			CarBuffer1[3] = 0x48;
			CarBuffer1[4] = 0x4F;
			CarBuffer1[5] = 0x4E;
			CarBuffer1[6] = 0x45;
			break;
		case 4:
			if (DataDvd.sDeviceType == 1) {
				CarBuffer1[2] = 0x44;
				CarBuffer1[3] = 0x56;
				CarBuffer1[3] = 0x44;
			} else if (DataDvd.sDeviceType == 2) {
				CarBuffer1[2] = 0x53;
				CarBuffer1[3] = 0x56;
			} else if (DataDvd.sDeviceType == 3) {
				CarBuffer1[2] = 0x55;
				CarBuffer1[3] = 0x53;
				CarBuffer1[4] = 0x42;
			}
			break;
		case 5:
			CarBuffer1[2] = 0x4A;
			CarBuffer1[3] = 0x55;
			CarBuffer1[4] = 0x58;
			break;
		case 6:
			CarBuffer1[2] = 0x54;
			CarBuffer1[3] = 0x56;
			break;
		case 7:
			CarBuffer1[2] = 0x49;
			CarBuffer1[3] = 0x50;
			CarBuffer1[4] = 0x4F;
			CarBuffer1[5] = 0x44;
			break;
		case 8:
		case 10:
			CarBuffer1[2] = 0x4D;
			CarBuffer1[3] = 0x50;
			CarBuffer1[4] = 0x33;
			break;
		}
	}

	/**
	 * Unlike the other helpers this writes index 1 as well as index 2. Source 2 leaves both
	 * untouched.
	 */
	public static void CarDisSourceId23(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 3)
			return;

		switch (DataMain.sAppId) {
		case 1:
			CarBuffer1[1] = 0x05;
			CarBuffer1[2] = 0x01;
			break;
		case 2:
			break;
		case 3:
			CarBuffer1[1] = 0x04;
			CarBuffer1[2] = 0x0B;
			break;
		case 4:
			if (DataDvd.sDeviceType == 1) {
				CarBuffer1[1] = 0x04;
				CarBuffer1[2] = 0x08;
			} else if (DataDvd.sDeviceType == 2) {
				CarBuffer1[1] = 0x04;
				CarBuffer1[2] = 0x08;
			} else if (DataDvd.sDeviceType == 3) {
				CarBuffer1[1] = 0x04;
				CarBuffer1[2] = 0x08;
			}
			break;
		case 5:
			CarBuffer1[1] = 0x01;
			CarBuffer1[2] = 0x07;
			break;
		case 6:
			CarBuffer1[1] = 0x01;
			CarBuffer1[2] = 0x07;
			break;
		case 7:
			CarBuffer1[1] = 0x01;
			CarBuffer1[2] = 0x07;
			break;
		case 8:
		case 10:
			CarBuffer1[1] = 0x04;
			CarBuffer1[2] = 0x08;
			break;
		default:
			CarBuffer1[1] = 0x01;
			CarBuffer1[2] = 0x04;
			break;
		}
	}

	/**
	 * Writes only index 2, and every source gets a value.
	 */
	private static void CarDisSourceId24(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 3)
			return;

		switch (DataMain.sAppId) {
		case 1:
			CarBuffer1[2] = 0x01;
			break;
		case 2:
			CarBuffer1[2] = 0x05;
			break;
		case 3:
			CarBuffer1[2] = 0x0B;
			break;
		case 4:
			CarBuffer1[2] = 0x08;
			break;
		case 5:
			CarBuffer1[2] = 0x00;
			break;
		case 6:
			CarBuffer1[2] = 0x00;
			break;
		case 7:
			CarBuffer1[2] = 0x08;
			break;
		case 8:
		case 10:
			CarBuffer1[2] = 0x08;
			break;
		default:
			CarBuffer1[2] = 0x00;
			break;
		}
	}

	public static void CarDisSourceId25(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 4)
			return;

		switch (DataMain.sAppId) {
		case 1:
			CarBuffer1[2] = 0x01;
			CarBuffer1[3] = 0x01;
			break;
		case 2:
			CarBuffer1[2] = 0x05;
			CarBuffer1[3] = 0x00;
			break;
		case 3:
			CarBuffer1[2] = 0x0B;
			CarBuffer1[3] = 0x00;
			break;
		case 4:
			if (DataDvd.sDeviceType == 1) {
				CarBuffer1[2] = 0x08;
				CarBuffer1[3] = 0x00;
			} else if (DataDvd.sDeviceType == 2) {
				CarBuffer1[2] = 0x08;
				CarBuffer1[3] = 0x00;
			} else if (DataDvd.sDeviceType == 3) {
				CarBuffer1[2] = 0x08;
				CarBuffer1[3] = 0x00;
			}
			break;
		case 5:
			CarBuffer1[2] = 0x08;
			CarBuffer1[3] = 0x00;
			break;
		case 6:
			CarBuffer1[2] = 0x08;
			CarBuffer1[3] = 0x00;
			break;
		case 7:
			CarBuffer1[2] = 0x08;
			CarBuffer1[3] = 0x00;
			break;
		case 8:
		case 10:
			CarBuffer1[2] = 0x08;
			CarBuffer1[3] = 0x00;
			break;
		default:
			CarBuffer1[2] = 0x00;
			CarBuffer1[3] = 0x00;
			break;
		}
	}

	/**
	 * Sources 4 to 7, and radio bands without a case, leave indexes 2 and 3 as the caller set
	 * them.
	 */
	public static void CarDisSourceId26(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 4)
			return;

		switch (DataMain.sAppId) {
		case 1:
			switch (DataRadio.sBand) {
			case 0:
			case 1:
				CarBuffer1[2] = 0x01;
				CarBuffer1[3] = 0x1D;
				break;
			case 0x10000:
			case 0x10001:
			case 0x10002:
				CarBuffer1[2] = 0x01;
				CarBuffer1[3] = 0x00;
				break;

			}
			break;
		case 2:
		case 3:
			CarBuffer1[2] = 0x0B;
			CarBuffer1[3] = 0x00;
			break;
		case 4:
		case 5:
		case 6:
		case 7:
			break;
		case 8:
		case 10:
			CarBuffer1[2] = 0x08;
			CarBuffer1[3] = 0x00;
			break;
		default:
			CarBuffer1[2] = 0x00;
			CarBuffer1[3] = 0x00;
		}
	}

	// Sends the current source as ASCII text for the car display.
	public static void CarDisSourceIdInfo1() {
		// Every position starts as 0x20, so places a source does not fill stay blank, including
		// the whole text for sources with no case.
		int[] CarBuffer1 = new int[12];
		for (int i = 0; i < CarBuffer1.length; i++) {
			CarBuffer1[i] = 0x20;
		}

		// Byte 1 holds the number of bytes after the first two (12 - 2 = 10), so it must change
		// whenever the buffer size changes. The same holds for 0x06 with 8 bytes and 0x0C with 14
		// bytes below.
		CarBuffer1[0] = 0x70;
		CarBuffer1[1] = 0x0a;
		CarBuffer1[2] = 0x02;

		switch (DataMain.sAppId) {
		case 1:
			if (DataRadio.sBand >= 0x10000 && DataRadio.sBand <= 0x10002) {
				// Frequencies below 10000 get four digits with the point after the second. For
				// example 9870 gives '9','8','.','7','0'. Five-digit values such as 10170 give
				// '1','0','1','.','7','0' and use index 11.
				if (DataRadio.sFreq / 10000 == 0) {
					CarBuffer1[3] = DataRadio.sFreq / 1000 % 10 + 0x30;
									CarBuffer1[4] = DataRadio.sFreq / 100 % 10 + 0x30;
									CarBuffer1[5] = 0x2e;
									CarBuffer1[6] = DataRadio.sFreq / 10 % 10 + 0x30;
									CarBuffer1[7] = DataRadio.sFreq % 10 + 0x30;
									CarBuffer1[8] = 0x4D;
									CarBuffer1[9] = 0x68;
									CarBuffer1[10] = 0x7A;
				} else {
					CarBuffer1[3] = DataRadio.sFreq / 10000 + 0x30;
									CarBuffer1[4] = DataRadio.sFreq / 1000 % 10 + 0x30;
									CarBuffer1[5] = DataRadio.sFreq / 100 % 10 + 0x30;
									CarBuffer1[6] = 0x2e;
									CarBuffer1[7] = DataRadio.sFreq / 10 % 10 + 0x30;
									CarBuffer1[8] = DataRadio.sFreq % 10 + 0x30;
									CarBuffer1[9] = 0x4D;
									CarBuffer1[10] = 0x68;
									CarBuffer1[11] = 0x7A;
				}
			} else {
				// Other bands show exactly four digits with no point, padded with a leading zero.
				// For example 531 gives '0','5','3','1'.
				CarBuffer1[3] = DataRadio.sFreq / 1000 % 10 + 0x30;
								CarBuffer1[4] = DataRadio.sFreq / 100 % 10 + 0x30;
								CarBuffer1[5] = DataRadio.sFreq / 10 % 10 + 0x30;
								CarBuffer1[6] = DataRadio.sFreq % 10 + 0x30;

								CarBuffer1[7] = 0x4B;
								CarBuffer1[8] = 0x68;
								CarBuffer1[9] = 0x7A;
			}
			break;
		case 2:
		case 3:
			CarBuffer1[3] = 0x42;
			CarBuffer1[4] = 0x54;
			CarBuffer1[5] = 0x20;
			CarBuffer1[6] = 0x4D;
			CarBuffer1[7] = 0x75;
			CarBuffer1[8] = 0x73;
			CarBuffer1[9] = 0x69;
			CarBuffer1[10] = 0x63;
			break;
		case 8:
		case 10:
			// Each count fills four digit places (digit + 0x30), so only values 0 to 9999 come out
			// as four digits.
			CarBuffer1[3] = DataMain.sTrack / 1000 + 0x30;
			CarBuffer1[4] = (DataMain.sTrack % 1000) / 100 + 0x30;
			CarBuffer1[5] = (DataMain.sTrack % 100) / 10 + 0x30;
			CarBuffer1[6] = (DataMain.sTrack % 10) + 0x30;
			CarBuffer1[7] = 0x2F;
			CarBuffer1[8] = (DataMain.sTrackCnt / 1000) + 0x30;
			CarBuffer1[9] = (DataMain.sTrackCnt % 1000) / 100 + 0x30;
			CarBuffer1[10] = (DataMain.sTrackCnt % 100) / 10 + 0x30;
			CarBuffer1[11] = (DataMain.sTrackCnt % 10) + 0x30;
			break;
		default:
			break;
		}
		// The frame is the 0xE3 prefix followed by the buffer, so it is always one element longer
		// than the buffer.
		int[] data = new int[13];
		data[0] = 0xE3;
		for (int i = 0; i < CarBuffer1.length; i++) {
			data[i + 1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(data);
	}

	/**
	 * Each source builds its own buffer with its own first byte and length, and only sources 1, 4,
	 * 7, 8 and 10 send a frame here.
	 */
	public static void CarDisNormal3() {
		CarDisSourceId3();
		switch (DataMain.sAppId) {
		case 1:
			int schannel = DataRadio.sChannel;
			int[] CarBuffer1 = new int[8];
			CarBuffer1[0] = 0x83;
			CarBuffer1[1] = 0x06;
			switch (DataRadio.sBand) {
			case 0:
				CarBuffer1[2] = 0x03;
				break;
			case 1:
				CarBuffer1[2] = 0x03;
				break;
			case 0x10000:
				CarBuffer1[2] = 0x01;
				// Channels for bands 0x10000 to 0x10002 can carry the 0x10000 offset, so it is
				// removed before the slot number is worked out.
				if (schannel >= 0x10000)
					schannel -= 0x10000;
				break;
			case 0x10001:
				CarBuffer1[2] = 0x02;
				if (schannel >= 0x10000)
					schannel -= 0x10000;
				break;
			case 0x10002:
				CarBuffer1[2] = 0x02;
				if (schannel >= 0x10000)
					schannel -= 0x10000;
				break;
			default:
				break;
			}
			// Frequency goes out high byte first. For example 9870 (0x268E) gives 0x26, then 0x8E.
			CarBuffer1[3] = (DataRadio.sFreq >> 8) & 0xFF;
						// Divides the channel into slots 1 to 6: a multiple of six becomes 6, zero
						// stays 0, anything else keeps its remainder. For example 12 gives 6, 7
						// gives 1 and 0 gives 0.
						CarBuffer1[4] = (DataRadio.sFreq) & 0xFF;
						if (schannel % 6 == 0 && schannel != 0) {
							CarBuffer1[5] = 6;
						} else {
							CarBuffer1[5] = schannel % 6;
						}
						int[] data = new int[9];
						data[0] = 0xE3;
						for (int i = 0; i < CarBuffer1.length; i++) {
							data[i + 1] = CarBuffer1[i];
						}
						ToolkitDev.writeMcu(data);

			break;
		case 4:
			int[] CarBuffer2 = new int[14];
							CarBuffer2[0] = 0x84;
							CarBuffer2[1] = 0x0C;
							CarBuffer2[2] = 0x00;
							CarBuffer2[3] = 0x00;
							CarBuffer2[4] = 0x00;
							CarBuffer2[5] = 0x00;
							// Total track is split into hundreds and remainder. For example 123
							// gives 1, then 23.
							CarBuffer2[6] = (DataDvd.sTotalTrack / 100) & 0xFF;
							CarBuffer2[7] = (DataDvd.sTotalTrack % 100) & 0xFF;
							CarBuffer2[8] = (DataDvd.sPlayTime % 3600) & 0xFF;
							CarBuffer2[9] = ((DataDvd.sPlayTime % 3600) / 60) & 0xFF;
							CarBuffer2[10] = ((DataDvd.sPlayTime % 3600) % 60) & 0xFF;
							CarBuffer2[11] = 0xFF;
							CarBuffer2[12] = 0x00;
							CarBuffer2[13] = 0x00;
							int[] data1 = new int[15];
							data1[0] = 0xE3;
							for (int i = 0; i < CarBuffer2.length; i++) {
								data1[i + 1] = CarBuffer2[i];
							}
							ToolkitDev.writeMcu(data1);

			break;
		case 7:
			int[] CarBuffer4 = new int[8];
			CarBuffer4[0] = 0xC3;
			CarBuffer4[1] = 0x06;
			// The first layout is used only when the type is nonzero and bit 0x80 is clear.
			// Otherwise the track counts come first and the last byte is 0.
			if (CAR_0188_XBS_XP1_CRV2012.CarOriIpodUsbType != 0
					&& (CAR_0188_XBS_XP1_CRV2012.CarOriIpodUsbType & 0x80) == 0) {
				CarBuffer4[2] = CAR_0188_XBS_XP1_CRV2012.CarOriIpodUsbTypeState;
				CarBuffer4[3] = CAR_0188_XBS_XP1_CRV2012.CaroriIpodUbsplay_progress;
				CarBuffer4[4] = CAR_0188_XBS_XP1_CRV2012.CaroriIpodUbsLowCurTrack;
				CarBuffer4[5] = CAR_0188_XBS_XP1_CRV2012.CaroriIpodUbsHiCurTrack;
				CarBuffer4[6] = CAR_0188_XBS_XP1_CRV2012.CaroriIpodUbsMin;
				CarBuffer4[7] = CAR_0188_XBS_XP1_CRV2012.CaroriIpodUbsSec;
			} else {
				CarBuffer4[2] = CAR_0188_XBS_XP1_CRV2012.CaroriIpodUbsLowCurTrack;
				CarBuffer4[3] = CAR_0188_XBS_XP1_CRV2012.CaroriIpodUbsHiCurTrack;
				CarBuffer4[4] = CAR_0188_XBS_XP1_CRV2012.CaroriIpodUbsLowTotalTrack;
				CarBuffer4[5] = CAR_0188_XBS_XP1_CRV2012.CaroriIpodUbsHiTotalTrack;
				CarBuffer4[6] = CAR_0188_XBS_XP1_CRV2012.CaroriIpodUbsplay_progress;
				CarBuffer4[7] = 0x00;
			}
			int[] data3 = new int[9];
			data3[0] = 0xE3;
			for (int i = 0; i < CarBuffer4.length; i++) {
				data3[i + 1] = CarBuffer4[i];
			}
			ToolkitDev.writeMcu(data3);

			break;
		case 8:
		case 10:
			int[] CarBuffer3 = new int[8];
							CarBuffer3[0] = 0xC3;
							CarBuffer3[1] = 0x06;
							// Counts go out low byte first, the reverse of the radio frequency.
							// For example 300 (0x012C) gives 0x2C, then 0x01.
							CarBuffer3[2] = DataMain.sTrackCnt & 0xFF;
							CarBuffer3[3] = (DataMain.sTrackCnt >> 8) & 0xFF;
							CarBuffer3[4] = DataMain.sTrack & 0xFF;
							CarBuffer3[5] = (DataMain.sTrack >> 8) & 0xFF;
							// Only minutes and seconds within the hour are sent. For example 3725
							// s leaves 125, which gives 2 min 5 s.
							CarBuffer3[6] = ((DataMain.sPlayTime % 3600) / 60);
							CarBuffer3[7] = ((DataMain.sPlayTime % 3600) % 60);
							int[] data2 = new int[9];
							data2[0] = 0xE3;
							for (int i = 0; i < CarBuffer3.length; i++) {
								data2[i + 1] = CarBuffer3[i];
							}
							ToolkitDev.writeMcu(data2);

			break;
		default:
			break;
		}
	}

}
