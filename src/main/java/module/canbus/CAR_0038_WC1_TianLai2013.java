/*
 * Adapts one vehicle's CAN bus to the head unit. onHandle dispatches each incoming frame by its
 * type byte, turning key, knob, climate, door and radar data into key events and indexed state
 * updates. The reverse direction runs from ticks, event notifications and a navigation broadcast
 * receiver, which build MCU frames for the car display: source and media text, volume, the clock,
 * the ID3 title and turn-by-turn guidance. in() must run before any of this, and out() undoes
 * every registration. Key tracking, knob positions, the volume display countdown and the
 * navigation fields are instance state shared between these callbacks.
 */
package module.canbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.ObjApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import java.util.Calendar;
import java.util.TimeZone;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.radio.EventRadio;
import module.sound.DataSound;
import module.tv.DataTv;

import util.EventUtil;
import util.HandlerHelper;
import util.HandlerRemove;
import util.ModuleCallbackList;

public class CAR_0038_WC1_TianLai2013  extends CanbusBase{
	/**
	 * Upper bound (exclusive) on the data index that register() will answer for.
	 */
	public static final int U_CNT_MAX = 98;
	/**
	 * Countdown in display ticks while the volume screen stays up; mCarDisNormal redraws the
	 * normal screen only once it reaches 0.
	 */
	int Vol_dis_cnt = 0;
	/**
	 * Last raw key code from frame 0x72; 0 means the key was released.
	 */
	int CanKey = 0;
	/**
	 * Last key code from frame 0x74 after the 0x80 offset is added; 0 means released.
	 */
	int CanKey2 = 0;
	// CAN key code -> key event
	int[][] KeyCanKeyTable = {
			{ 0x01, 7 },
			{ 0x02, 8 },
			{ 0x03, -1 },
			{ 0x04, 13 },
			{ 0x05, 18 },
			{ 0x06, 26 },
			{ 0x07, -1 },
			{ 0x08, 3 },
			{ 0x09, 4 },
			{ 0x0A, 2 },
			{ 0x0D, 3 },
			{ 0x0E, 4 },
			{ 0x0F, 16 },
			{ 0x10, 6 },
			// keys of frame 0x74, looked up as (code | 0x80)
			{ 0x81, 34 },
			{ 0x82, 35 },
			{ 0x83, 32 },
			{ 0x84, 33 },
			{ 0x85, 3 },
			{ 0x86, 4 },
			{ 0x87, 32 },
			{ 0x88, 33 },
			{ 0x89, 29 },
			{ 0x8A, 6 },
			{ 0x8B, 9 },
			{ 0x8C, 1 },
	};
	/**
	 * Table row of the last pressed 0x72 key, kept so the release (code 0) can send the release
	 * for that same key; 0xff means none pending.
	 */
	int TemCanKey = 0xff;
	/**
	 * Same as TemCanKey, for frame 0x74 keys.
	 */
	int TemCanKey2 = 0xff;
	/**
	 * Last reported position of the knob sent as key code 0x81, compared with the next position to
	 * count steps; reset to 0 on ACC on.
	 */
	int turnvalue = 0;
	int turnvalue2 = 0;
	private ReceiverBroadCast mReceiverBroadCast;
	
	/**
	 * Maps the navigation ICON value to the icon code put in guidance frames; an ICON outside
	 * 0..20 suppresses the guidance frame entirely.
	 */
	private static int[] IconID = { 
			 0 ,0 ,7 ,3 ,8 ,2 ,6 ,4 ,
			6 ,1 ,9 ,10 ,12 ,9 ,9 ,14 ,
			9 ,11 ,13 ,5 ,1 };
	/**
	 * Dispatches on the frame type at canbusInfo[start + 1]; data bytes begin at start + 2, and
	 * every branch reads fixed offsets without checking size.
	 */
	@Override
	public void onHandle(byte[] canbusInfo, int start, int size) {
		
		switch (canbusInfo[start + 1]) {
		case (byte) 0xf0:
			// Frame 0xf0 carries the version text in all bytes after the type, decoded with the
			// platform default charset.
			HandlerCanbus.canbusVer(new String(canbusInfo, start + 2, size - 2));
			break;
		case 0x72:
			if (DataCanbus.isAnalysisByServer()) {
				// The key code is at offset 4 of frame 0x72; the masked value is compared against
				// the table's first column.
				CanKey = canbusInfo[start + 4] & 0xFF;

				// i is left equal to the table length when the code is not listed, and the press
				// branch below uses that to ignore unknown keys.
				int i;
				for (i = 0; i < KeyCanKeyTable.length; i++) {
					if (CanKey == KeyCanKeyTable[i][0]) {
						if (CanKey != 0) {
							// Only a nonzero code updates the pending release slot, so a release
							// frame keeps the index of the key that was pressed.
							TemCanKey = i;
						}
						break;
					}
				}
				
				// On this bus variant, some codes send a press and a release together at once
				// instead of a table lookup, so their release frame sends nothing extra.
				if (DataCanbus.sCanbusId_H == 1) {
					switch (CanKey) {
					case 0x0D:
						HandlerAnalysis.keyEvent(4, 0);
						HandlerAnalysis.keyEvent(4, 1);
						break;
					case 0x0E:
						HandlerAnalysis.keyEvent(3, 0);
						HandlerAnalysis.keyEvent(3, 1);
						break;
					case 0x05:
						HandlerAnalysis.keyEvent(13, 0);
						HandlerAnalysis.keyEvent(13, 1);
						break;
					// Code 0x06 sends key 18 while DataBt.sPhoneState is 4 and key 26 in every
					// other phone state.
					case 0x06:
						switch (DataBt.sPhoneState) {
						case 4:
							HandlerAnalysis.keyEvent(18, 0);
							HandlerAnalysis.keyEvent(18, 1);
							break;
						default:
							HandlerAnalysis.keyEvent(26, 0);
							HandlerAnalysis.keyEvent(26, 1);
							break;
						}
						break;
					// Codes not handled above follow the same table-driven press/release pairing
					// as the other bus variant.
					default:
						if (CanKey != 0) // 按下
						{
							if (i < KeyCanKeyTable.length)
								HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
						} else // 弹起
						{
							// The pending slot is cleared after the release, so a repeated release
							// frame sends nothing.
							if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff)
								HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
							TemCanKey = 0xff;
						}
						break;
					}
				} else {
					if (CanKey != 0) // 按下
					{
						if (i < KeyCanKeyTable.length)
							HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					} else // 弹起
					{
						if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff)
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
						TemCanKey = 0xff;
					}
				}
			}
			// Runs for every 0x72 frame, whether or not keys are analysed here, passing bytes 7
			// and 6 in that order.
			HandlerCanbus.HandguijNew(canbusInfo[start + 7] & 0xFF, canbusInfo[start + 6] & 0xFF, true, 0x21c);
			break;

		// Frame 0x31: on/off flags are single bits of bytes 2 to 4, published one index per flag;
		// index 62 is written from bodyNum bit 2 and then from windowNum bit 2.
		case 0x31: {
			// 空调信息
			byte bodyNum = canbusInfo[start + 2];
			byte windowNum = canbusInfo[start + 3];
			byte passg = canbusInfo[start + 4];
			int stat = canbusInfo[start + 6];
			byte lev = canbusInfo[start + 7];
			HandlerCanbus.update(10, new int[] { (bodyNum >> 6) & 0x01 });
			HandlerCanbus.update(13, new int[] { (bodyNum >> 3) & 0x01 });
			HandlerCanbus.update(62, new int[] { (bodyNum >> 2) & 0x01 });
			HandlerCanbus.update(11, new int[] { (windowNum >> 6) & 0x01 });
			HandlerCanbus.update(12, new int[] { (windowNum >> 4) & 0x01 });
			HandlerCanbus.update(62, new int[] { (windowNum >> 2) & 0x01 });
			HandlerCanbus.update(16, new int[] { (passg >> 5) & 0x01 });
			HandlerCanbus.update(65, new int[] { (passg >> 4) & 0x01 });

			// 空气流模式
			int c23 = 0;
			int bodyair = 0;
			int windowair = 0;
			int footair = 0;
			int mainair = 0;

			// The low nibble of byte 6 selects which airflow flags are set; e.g. 0x0D sets mainair
			// and bodyair, while any unlisted value leaves all five flags at 0.
			switch (stat & 0x0f) {
			case 0x01:
				c23 = 0x01;
				break;
			case 0x02:
				windowair = 0x01;
				break;
			case 0x03:
				footair = 0x01;
				break;
			case 0x05:
				bodyair = 0x01;
				footair = 0x01;
				break;
			case 0x06:
				bodyair = 0x01;
				break;
			case 0x0B:
				mainair = 0x01;
				break;
			case 0x0C:
				mainair = 0x01;
				footair = 0x01;
				break;
			case 0x0D:
				mainair = 0x01;
				bodyair = 0x01;
				break;
			case 0x0E:
				mainair = 0x01;
				bodyair = 0x01;
				footair = 0x01;
				break;
			}
			HandlerCanbus.update(15, new int[] { windowair }); // 空气流模式
			HandlerCanbus.update(18, new int[] { mainair }); // 空气流模式
			HandlerCanbus.update(19, new int[] { bodyair }); // 空气流模式
			HandlerCanbus.update(20, new int[] { footair }); // 空气流模式
			
			HandlerCanbus.update(49, new int[] { c23 });
			HandlerCanbus.update(77, new int[] { stat & 0x0F }); // 空调信息

			HandlerCanbus.update(21, new int[] { lev & 0xFF });

			// Temperatures are published only while bodyNum bit 6 is set; otherwise both sides
			// report -1.
			if (((bodyNum >> 6) & 0x01) == 1) {
				byte temLIN = canbusInfo[start + 8];
				byte temRIN = canbusInfo[start + 9];
				// A persisted system property swaps which byte is taken as the left and which as
				// the right temperature.
				if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
					temLIN = canbusInfo[start + 9];
					temRIN = canbusInfo[start + 8];
				}
				// Raw 0xFE and 0xFF are published as -2 and -3; any other byte is passed through
				// as 0..253.
				switch (temLIN & 0xFF) {
				case 0xFE:
					HandlerCanbus.update(27, new int[] { -2 });
					break;
				case 0xFF:
					HandlerCanbus.update(27, new int[] { -3 });
					break;
				default:
					HandlerCanbus.update(27, new int[] { temLIN & 0xFF });
					break;
				}
				switch (temRIN & 0xFF) {
				case 0xFE:
					HandlerCanbus.update(28, new int[] { -2 });
					break;
				case 0xFF:
					HandlerCanbus.update(28, new int[] { -3 });
					break;
				default:
					HandlerCanbus.update(28, new int[] { temRIN & 0xFF });
					break;
				}
			} else {
				HandlerCanbus.update(27, new int[] { -1 });
				HandlerCanbus.update(28, new int[] { -1 });
			}
		}
			break;

		// Frame 0x41 carries eight radar bytes: rear left, rear mid-left, rear mid-right, rear
		// right, then the front ones in the same order.
		case 0x41:
			HandlerMain.radarRl(CarGetRadarDistance(canbusInfo[start + 2] & 0xff));
			HandlerMain.radarRml(CarGetRadarDistance(canbusInfo[start + 3] & 0xff));
			HandlerMain.radarRmr(CarGetRadarDistance(canbusInfo[start + 4] & 0xff));
			HandlerMain.radarRr(CarGetRadarDistance(canbusInfo[start + 5] & 0xff));
			HandlerMain.radarFl(CarGetRadarDistance(canbusInfo[start + 6] & 0xff));
			HandlerMain.radarFml(CarGetRadarDistance(canbusInfo[start + 7] & 0xff));
			HandlerMain.radarFmr(CarGetRadarDistance(canbusInfo[start + 8] & 0xff));
			HandlerMain.radarFr(CarGetRadarDistance(canbusInfo[start + 9] & 0xff));
			break;

		case 0x12:
				int driveropen;
				driveropen = canbusInfo[start + 4] & 0xFF;
				// Byte 4 bits 7 and 6 are the two front doors, and are swapped when the driver
				// sits on the right; bits 5 to 3 go unchanged to indices 3 to 5.
				if (DataCanbus.sDriverOnRight == 0) {
					HandlerCanbus.update(1, new int[] { (driveropen >> 7) & 1 }); // 左前门
					HandlerCanbus.update(2, new int[] { (driveropen >> 6) & 1 });
				} else {
					HandlerCanbus.update(1, new int[] { (driveropen >> 6) & 1 }); // 左前门
					HandlerCanbus.update(2, new int[] { (driveropen >> 7) & 1 });
				}
				HandlerCanbus.update(3, new int[] { (driveropen >> 5) & 1 });
				HandlerCanbus.update(4, new int[] { (driveropen >> 4) & 1 });
				HandlerCanbus.update(5, new int[] { (driveropen >> 3) & 1 });
			break;
		case 0x74:
			// Frame 0x74 keys share the table with frame 0x72; ORing 0x80 moves a nonzero code
			// into the table's upper rows, e.g. 0x03 becomes 0x83.
			CanKey2 = canbusInfo[start+2]&0xFF;
			if(CanKey2!=0)
			{
				CanKey2|=0x80;
			}
			int k;
			for (k = 0; k < KeyCanKeyTable.length; k++) {
				if (CanKey2 == KeyCanKeyTable[k][0]) {
					if (CanKey2 != 0) {
						TemCanKey2 = k;
					}
					break;
				}
			}
			// Byte 3 is the knob position, read as a signed byte.
			int turn =0;
			turn = canbusInfo[start+3];
			switch(CanKey2)
			{
			// Sends one press per step of change and then a single release, e.g. a knob moving
			// from 3 to 5 sends key 7 pressed twice, then released.
			case 0x81:
				if (turn != turnvalue) {
					if (turn > turnvalue) {
						for (int n = 0; n < turn - turnvalue; n++) {
							HandlerAnalysis.keyEvent(7, 0);
						}
						HandlerAnalysis.keyEvent(7, 1);
					} else if (turn < turnvalue) {
						for (int n = 0; n < turnvalue - turn; n++) {
							HandlerAnalysis.keyEvent(8, 0);
						}
						HandlerAnalysis.keyEvent(8, 1);
					}
					turnvalue = turn;
				}
				break;
			// Second knob, same stepping as 0x81 but with keys 31 (up) and 30 (down) and its own
			// stored position.
			case 0x82:
				if (turn != turnvalue2) {
					if (turn > turnvalue2) {
						for (int n = 0; n < turn - turnvalue2; n++) {
							HandlerAnalysis.keyEvent(31, 0);
						}
						HandlerAnalysis.keyEvent(31, 1);
					} else if (turn < turnvalue2) {
						for (int n = 0; n < turnvalue2 - turn; n++) {
							HandlerAnalysis.keyEvent(30, 0);
						}
						HandlerAnalysis.keyEvent(30, 1);
					}
					turnvalue2 = turn;
				}
				break;
			default:
				if (CanKey2 != 0) {
					if (k < KeyCanKeyTable.length)
						HandlerAnalysis.keyEvent(KeyCanKeyTable[k][1], 0);
				} else {
					if (TemCanKey2 < KeyCanKeyTable.length && TemCanKey2 != 0xff)
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey2][1], 1);
					TemCanKey2 = 0xff;
				}
				break;
			}
			break;
		default:
			break;
		}

	}  



	/**
	 * Converts a radar zone byte to the distance level passed to HandlerMain: 0 gives 0xF, 1 gives
	 * 9, 2 gives 6, 3 gives 3, 4 gives 0, and any other value gives 0xF, the same as 0.
	 */
	static int CarGetRadarDistance(int distance) {
		int result;
		switch (distance) {
		case 0:
			result = 0xF;
			break;
		case 1:
			result = 0x9;
			break;
		case 2:
			result = 0x6;
			break;
		case 3:
			result = 0x3;
			break;
		case 4:
			result = 0x0;
			break;
		default:
			result = 0xF;
			break;
		}
		return result;
	}

	/**
	 * Picks the source code shown on the car display from the current app id. Radio bands 65536 to
	 * 65538 give 1 to 3, and bands 0 and 1 give 4 and 5. A band or DVD device type not listed
	 * leaves 0. Reversing (sHostBackcar == 1) overrides everything with 0x10.
	 */
	static byte CarDisSourceIdGet() {
		byte sourceid = 0;
		switch (DataMain.sAppId) {
		case 0: // android 版-蓝色
			sourceid = 0x9;
			break;
		case 1: // 收音机
			if (DataRadio.sBand - 65536 == 0) {
				sourceid = 0x01;
			} else if (1 == (DataRadio.sBand - 65536)) {
				sourceid = 0x02;
			} else if (2 == (DataRadio.sBand - 65536)) {
				sourceid = 0x03;
			} else if (DataRadio.sBand == 0) {
				sourceid = 0x04;
			} else if (1 == DataRadio.sBand) {
				sourceid = 0x05;
			}
			break;
		case 2: // 后备
			sourceid = 0x0A;
			break;
		case 3: // 后备
			sourceid = 0x0A;
			break;
		case 4: // 光盘
			if (DataDvd.sDeviceType == 1)
				sourceid = 0x07;
			else if (DataDvd.sDeviceType == 2)
				sourceid = 0x0E;
			else if (DataDvd.sDeviceType == 3)
				sourceid = 0x0D;
			break;
		case 5: // 倒车
			sourceid = 0x0C;
			break;
		case 6: // 电视
			sourceid = 0x08;
			break;
		case 7: // 外接CD
			sourceid = 0x0B;
			break;
		case 8:
		case 10: // 蓝牙
			sourceid = 0x0D;
			break;
		default:
			break;

		}
		if (DataMain.sHostBackcar == 1) {
			sourceid = 0x10;
		}
		return sourceid;
	}

	/**
	 * Builds the normal display screen: 15 bytes padded with 0x20 (space), with 0x0d and 0xd2 at
	 * the head, then the source code and up to nine text bytes. It is sent to the MCU with 0xE3 in
	 * front.
	 */
	static void CarDisNormal() {
		int[] dispdbuf = new int[15];

		for (int t = 0; t < dispdbuf.length; t++) {
			dispdbuf[t] = 0x20;
		}

		dispdbuf[0] = 0x0d;
		dispdbuf[1] = 0xd2;
		dispdbuf[2] = CarDisSourceIdGet();
		switch (DataMain.sAppId) {
		// The first branch handles bands other than 65536 to 65538 and prints five frequency
		// digits, with a leading zero in either of the top two shown as a space. E.g. sFreq 1530
		// prints " 1530" in bytes 6 to 10.
		case 1: // 如果是收音机
			if ((DataRadio.sBand - 65536 != 0)
					&& (1 != (DataRadio.sBand - 65536))
					&& (2 != (DataRadio.sBand - 65536))) {
				dispdbuf[3] = 0x30; // AM
				// The preset digit is sChannel modulo 6, except that a nonzero multiple of 6 shows
				// as '6'; e.g. channel 12 shows '6', 7 shows '1', 0 shows '0'.
				if ((DataRadio.sChannel & 0xff) % 6 == 0
						&& (DataRadio.sChannel & 0xff) != 0)
					dispdbuf[4] = 0x36;
				else
					dispdbuf[4] = (DataRadio.sChannel & 0xff) % 6 + 0x30;
				dispdbuf[6] = DataRadio.sFreq / 10000 == 0 ? DataRadio.sFreq
						/ 10000 + 0x20 : DataRadio.sFreq / 10000 + 0x30; // freq High
				dispdbuf[7] = DataRadio.sFreq % 10000 / 1000 == 0 ? DataRadio.sFreq
						% 10000 / 1000 + 0x20 : DataRadio.sFreq % 10000 / 1000 + 0x30;
				dispdbuf[8] = DataRadio.sFreq % 1000 / 100 + 0x30;
				dispdbuf[9] = DataRadio.sFreq % 100 / 10 + 0x30;
				dispdbuf[10] = DataRadio.sFreq % 10 + 0x30;

			} else {
				dispdbuf[3] = 0x30; // FM
				if ((DataRadio.sChannel & 0xff) % 6 == 0
						&& (DataRadio.sChannel & 0xff) != 0)
					dispdbuf[4] = 0x36;
				else
					dispdbuf[4] = (DataRadio.sChannel & 0xff) % 6 + 0x30;

				// Prints three digits, a dot and one more; e.g. sFreq 10170 gives "101.7", since
				// the last digit of sFreq is dropped.
				dispdbuf[6] = DataRadio.sFreq / 10000 == 0 ? DataRadio.sFreq
						/ 10000 + 0x20 : DataRadio.sFreq / 10000 + 0x30; // freq
				dispdbuf[7] = DataRadio.sFreq % 10000 / 1000 + 0x30;
				dispdbuf[8] = DataRadio.sFreq % 1000 / 100 + 0x30;
				dispdbuf[9] = '.';
				dispdbuf[10] = DataRadio.sFreq % 100 / 10 + 0x30;
			}

			break;
		case 4:
			// Shows a three-digit track number and mm ss without a separator, e.g. track 7 at 125
			// s gives "007 0205"; with no tracks the text stays blank.
			if (DataDvd.sTotalTrack != 0) // 如果是CD/DVD模式
			{
				dispdbuf[3] = (DataDvd.sPlayTrack / 100) % 10 + 0x30;
				dispdbuf[4] = (DataDvd.sPlayTrack / 10) % 10 + 0x30;
				dispdbuf[5] = (DataDvd.sPlayTrack) % 10 + 0x30;
				dispdbuf[6] = ' ';
				dispdbuf[7] = (DataDvd.sPlayTime / 60) / 10 + 0x30;
				dispdbuf[8] = (DataDvd.sPlayTime / 60) % 10 + 0x30;
				dispdbuf[9] = (DataDvd.sPlayTime % 60) / 10 + 0x30;
				dispdbuf[10] = (DataDvd.sPlayTime % 60) % 10 + 0x30;
			}
			break;
		case 6: // TV
			if (DataTv.sTvType == 1)
			{
				if (DataTv.sChannel / 10 > 0)
					dispdbuf[3] = DataTv.sChannel / 10 + 0x30; // channel
				dispdbuf[4] = DataTv.sChannel % 10 + 0x30;

				dispdbuf[5] = '-';

				int t;
				// Drops the last two digits of the TV frequency and prints the rest with a dot
				// before its last two digits, e.g. 5512500 gives "551.25"; a leading zero in the
				// ten-thousands place is left as a space.
				t = DataTv.sFreq / 100; // freq
				if (t / 10000 > 0)
					dispdbuf[6] = t / 10000 + 0x30; // ten thousands
				dispdbuf[7] = t % 10000 / 1000 + 0x30; // thousands
				dispdbuf[8] = t % 1000 / 100 + 0x30; // hundreds
				dispdbuf[9] = '.';
				dispdbuf[10] = t % 100 / 10 + 0x30; // tens
				dispdbuf[11] = t % 10 / 1 + 0x30; // ones
			}
			break;
		case 8:
		case 9:
			if (DataMain.sTrackCnt != 0)
			{
				dispdbuf[3] = (DataMain.sTrack / 100) % 10 + 0x30;
				dispdbuf[4] = (DataMain.sTrack / 10) % 10 + 0x30;
				dispdbuf[5] = (DataMain.sTrack) % 10 + 0x30;
				dispdbuf[6] = ' ';
				dispdbuf[7] = (DataMain.sPlayTime / 60) / 10 + 0x30;
				dispdbuf[8] = (DataMain.sPlayTime / 60) % 10 + 0x30;
				dispdbuf[9] = (DataMain.sPlayTime % 60) / 10 + 0x30;
				dispdbuf[10] = (DataMain.sPlayTime % 60) % 10 + 0x30;
			}
			break;
		default:
			break;
		}
		// The (byte) cast stores bytes above 0x7F as negative ints, e.g. 0xd2 becomes -46, and
		// writeMcu receives them in that form.
		int[] data = new int[dispdbuf.length + 1];
		data[0] = 0xE3;
		for (int t = 0; t < data.length - 1 && t < dispdbuf.length; t++) {
			data[t + 1] = (byte) dispdbuf[t];
		}
		ToolkitDev.writeMcu(data);
	}

	/**
	 * Shows "VOL" and the target volume (a tens digit only from 10 up), or "MUTE" when muted or at
	 * volume 0. Setting Vol_dis_cnt to 4 holds this screen: mCarDisNormal counts 4, 3, 2, 1 down
	 * to 0 and redraws the normal screen on its fourth run.
	 */
	void CarDisVolume() {
		int[] dispdbuf = new int[15];
		Vol_dis_cnt = 4;

		for (int t = 0; t < dispdbuf.length; t++) {
			dispdbuf[t] = 0x20;
		}

		dispdbuf[0] = 0x0d;
		dispdbuf[1] = 0xd2;
		dispdbuf[2] = CarDisSourceIdGet();
		if (DataSound.sMuteSrc != 1 && DataSound.sVolDst != 0) {
			dispdbuf[3] = 'V';
			dispdbuf[4] = 'O';
			dispdbuf[5] = 'L';
			if (DataSound.sVolDst >= 10) {
				dispdbuf[7] = DataSound.sVolDst / 10 + 0x30;
			}
			dispdbuf[8] = DataSound.sVolDst % 10 + 0x30;
		}
		else {
			dispdbuf[3] = 'M';
			dispdbuf[4] = 'U';
			dispdbuf[5] = 'T';
			dispdbuf[6] = 'E';
		}

		int[] data = new int[dispdbuf.length + 1];
		data[0] = 0xE3;
		for (int t = 0; t < data.length - 1 && t < dispdbuf.length; t++) {
			data[t + 1] = (byte) dispdbuf[t];
		}
		ToolkitDev.writeMcu(data);

	}

	/**
	 * Sets up the display capability flags, then registers the clock tick, the ID3 title listener
	 * and the GPS angle listener. The normal display refresh and the ACC listener are added only
	 * when keys are analysed locally. It also registers the navigation receiver and sends an
	 * initial guidance frame, which WriteGpsinfo skips unless guidance or a direction is already
	 * set.
	 */
	public void in() {
		if (App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		} else {
			CANBUS_INFO.mAppShow = null;
		}		
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 1;
		if (App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			CANBUS_INFO.mExistAirControl = 0;
			// In portrait orientation, on-screen air control is enabled only at a width of 1080.
			if(ObjApp.getWidth() == 1080) CANBUS_INFO.mExistAirControl = 1;
		}
		CANBUS_INFO.mAirControlSupport = new int[] {	 33,34,35,36,
			37,38,39,41,42};
		HandlerCanbus.addSecondTick(mSendTime);
		EventMain.NE_ID3_TITLE.addNotify(mId3Song, 1);
		if (DataCanbus.isAnalysisByServer()) {
			HandlerCanbus.addSecondTick(mCarDisNormal);
			EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
			EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);
			EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);			
		}	
		
		EventUtil.NE_GPS_ANGLE.addNotify(mGpsAngle, 1);
		
		mReceiverBroadCast = new ReceiverBroadCast();
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
		App.getInstance().registerReceiver(mReceiverBroadCast, iFilter);
		WriteGpsinfo();
		
	}

	/**
	 * Removes every registration from in(), including the ones that depend on local analysis, and
	 * stops the ACC resend tick; the receiver is unregistered only once, because the field is
	 * cleared after the first time.
	 */
	public void out() {
		HandlerCanbus.removeSecondTick(mSendTime);
		EventMain.NE_ID3_TITLE.removeNotify(mId3Song);
		HandlerCanbus.removeSecondTick(mCarDisNormal);
		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
		EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		EventUtil.NE_GPS_ANGLE.removeNotify(mGpsAngle);
		if (mReceiverBroadCast != null) {
			App.getInstance().unregisterReceiver(mReceiverBroadCast);
			mReceiverBroadCast = null;
		}
	}

	/**
	 * Called each second and on radio frequency or band changes; while the volume screen countdown
	 * is running, it only counts down and leaves the volume text on the display.
	 */
	private Runnable mCarDisNormal = new Runnable() {

		@Override
		public void run() {
			if (Vol_dis_cnt > 0) {
				Vol_dis_cnt--;
			}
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

	// send the current date and time to the car display
	private Runnable mSendTime = new Runnable() {

		// Sends the clock as year minus 2000, a 1-based month, day, hour and minute, then a
		// 24-hour flag (1 = 24 h) and an AM/PM flag (0 = AM) from Calendar.
		@Override
		public void run() {
			Time t = new Time(Time.getCurrentTimezone());
			t.setToNow();
			int format;
			if (DateFormat.is24HourFormat(App.getInstance())) {
				format = 1;
			} else {
				format = 0;
			}
			byte year = (byte) (t.year - 2000);
			byte month = (byte) (t.month + 1);
			byte day = (byte) t.monthDay;
			byte hour = (byte) t.hour;
			byte minute = (byte) t.minute;
			byte amPm = (byte) (Calendar.getInstance(TimeZone.getDefault()).get(Calendar.AM_PM) == 0 ? 0 : 1);
			ToolkitDev.writeMcu(new int[] { 0xE3, 0x0A, (byte) 0xCB, year, month, day, hour, minute, format, amPm, 0, 0, 0 });
		}
	};

	private Runnable mId3Song = new Runnable() {

		@Override
		public void run() {
			writeID3Cmd(0xD3, DataMain.sId3Title);
		}
	};

	int Recvflag = 0x00;
	/**
	 * On ACC on, starts the 1-second resend of the ACC frame with five credits and zeroes both
	 * knob positions, so the first knob report after power-up is counted from 0.
	 */
	Runnable mAccOnOff = new Runnable() {

		@Override
		public void run() {
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 0x05;
			turnvalue =0;
			turnvalue2 =0;
		}
	};

	/**
	 * Decrements before testing, so starting from 5 the frame goes out on 4, 3, 2 and 1 (four
	 * times); at 0 the tick removes itself and restores the count. The frame's fourth byte depends
	 * on the bus variant, and any variant other than 0 or 1 sends nothing.
	 */
	Runnable CONTROL_CAR_ACCON = new Runnable() {

		@Override
		public void run() {
			Recvflag--;
			if (Recvflag > 0) {
				switch (DataCanbus.sCanbusId_H) {
					case 0:				
							ToolkitDev.writeMcu(new int[] {227, 2, 36, 1, 4});												
						break;
					case 1:					
							ToolkitDev.writeMcu(new int[] {227, 2, 36, 0x12, 4});											
						break;
					default:
						break;
				}
			} else {
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 0x05;
			}
		}
	};

	private float bear = 0;

	private int Old_bear = 0xff;
	
	private int New_bear = 0xff;

	/**
	 * Runs on GPS angle changes while no turn guidance is active. It maps the heading into eight
	 * 45° sectors centred on the compass points, coded 7 for north and then 8, 1, 2, 3, 4, 5, 6
	 * clockwise. The guidance frame goes out only when the sector changes. A heading outside 0 to
	 * 360 falls to code 3.
	 */
	private Runnable mGpsAngle = new Runnable() {

		@Override
		public void run() {
			if(Road_guide == 0){
				bear = DataMain.sGpsAngle;
				
				if((bear <= 22.5&&bear >= 0)||(bear >= 337.5&&bear <= 360)){//正北
					New_bear = 7;
				}
				else if(bear > 22.5&&bear < 67.5){//东北
					New_bear = 8;
				}
				else if(bear >= 67.5&&bear <= 112.5){//正东
					New_bear = 1;
				}
				else if(bear > 112.5&&bear < 157.5){//东南
					New_bear = 2;
				}
				else if(bear >= 157.5&&bear <= 202.5){//正南
					New_bear = 3;
				}
				else if(bear > 202.5&&bear < 247.5){//西南
					New_bear = 4;
				}
				else if(bear >= 247.5&&bear <= 292.5){//正西
					New_bear = 5;
				}
				else if(bear > 292.5&&bear < 337.5){//西北
					New_bear = 6;
				}else{
					New_bear = 3;
				}

				if (New_bear != Old_bear && ICON >= 0 && ICON < IconID.length) {
					 // Distances are multiplied by 10 and sent big-endian over four bytes, e.g.
					 // 1234 becomes 12340 = 0x3034, giving bytes 0, 0, 0x30, 0x34.
					 int Sec_remain = SEG_REMAIN_DIS*10;
					 int Route_remain = ROUTE_REMAIN_DIS*10;		
					ToolkitDev.writeMcu(new int[] {
							227,
							0x13,
							228,
							(byte)(Gps_enable<<7),
							(byte)(Road_guide<<7), 
							(Sec_remain>>24)&0xff,
							(Sec_remain>>16)&0xff,
							(Sec_remain>>8)&0xff,
							(Sec_remain)&0xff,
							0,
							(Route_remain>>24)&0xff,
							(Route_remain>>16)&0xff,
							(Route_remain>>8)&0xff,
							(Route_remain)&0xff,
							New_bear,//Cardirection
							ROUTE_ALL_TIME/3600,
							(ROUTE_ALL_TIME%3600)/60,
							ROUTE_ALL_TIME/3600,
							(ROUTE_ALL_TIME%3600)/60,
							IconID[ICON],
							0,
							0
							});
					// Remembering the sent sector suppresses repeats; the receiver sets Old_bear
					// to 0xff to force the next frame out.
					Old_bear = New_bear;
				} 
			}
			
		}
	};

	/*************** GPS信息提取 ***************/
	String NEXT_ROAD_NAME = "";
	/**
	 * Navigation values cached from the broadcasts: each update field is compared with its cached
	 * value, and only a changed field marks a frame for sending.
	 */
	int ROUTE_REMAIN_DIS = 0;
	int SEG_REMAIN_DIS = 0;
	int CAR_DIRECTION = 0;
	int ROUTE_ALL_TIME = 0;
	int Percent = 0;
	int ICON = 0;
	int Road_guide = 0;
	int Gps_enable = 1;
	int Gps_state = 0xff;
	/**
	 * Runs 20 s after the last change in navigation data, marking navigation and guidance off and
	 * sending that state; each new change pushes it back by another 20 s.
	 */
	private final Runnable mUpdateRemove = new Runnable() {

		@Override
		public void run() {
			Gps_enable = 0;
			 Road_guide = 0;
			 WriteGpsinfo();
		}
	};
	/**
	 * Handles the navigation broadcast action. KEY_TYPE 10019 carries state changes, and 10001
	 * carries guidance data, which is compared field by field with the cached values. A missing
	 * key reads as 0 from Bundle.getInt.
	 */
	private class ReceiverBroadCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle bundle = intent.getExtras();			
			boolean isValid;
			int send = 0;
			isValid = "AUTONAVI_STANDARD_BROADCAST_SEND".equals(action);
			try {
				if(isValid) {	
					if (bundle == null) {
						return;
					}
					if(bundle.getInt("KEY_TYPE") == 10019){	
						int state = bundle.getInt("EXTRA_STATE");
						// States 8 and 10 turn guidance on. States 2, 9, 11, 12 and 39 turn it off
						// but keep navigation enabled. With ACC on, they also clear Old_bear and
						// post mGpsAngle after 1 s so that a heading frame replaces the guidance
						// frame.
						switch (state) {
							case 8:
							case 10:			
								Gps_enable = 1;
								Road_guide = 1;
								send = 1;
								break;
							case 2:
							case 9:		
							case 11:		
							case 12:		
							case 39:
								Gps_enable = 1;
								Road_guide = 0;	
								send = 1;
								if(DataMain.sAccOn == 1){
								   Old_bear = 0xff;
								   HandlerHelper.postDelayed(HandlerRemove.getInstance(), mGpsAngle, 1000);
								}
								break;													
							default:
								break;
						}
					}
					if(bundle.getInt("KEY_TYPE") == 10001){		
						// The road name is sent in its own frame, only when it is present and
						// differs from the last one sent.
						if(!NEXT_ROAD_NAME.equals(bundle.getString("NEXT_ROAD_NAME"))){
							if(bundle.getString("NEXT_ROAD_NAME") != null){
								NEXT_ROAD_NAME = bundle.getString("NEXT_ROAD_NAME");
								NavCmd(0xe5, NEXT_ROAD_NAME);
							}
						}
						if(SEG_REMAIN_DIS!=bundle.getInt("SEG_REMAIN_DIS")){
							SEG_REMAIN_DIS = bundle.getInt("SEG_REMAIN_DIS");
							send = 1;
						}					
						if(ROUTE_REMAIN_DIS != bundle.getInt("ROUTE_REMAIN_DIS")){
							ROUTE_REMAIN_DIS = bundle.getInt("ROUTE_REMAIN_DIS");	
							
							// After the timeout has disabled navigation, a remaining distance over
							// 100 with ACC on turns navigation and guidance back on.
							if(Gps_enable == 0){
								if(ROUTE_REMAIN_DIS > 100){
									if(DataMain.sAccOn == 1){
										 Gps_enable = 1;
										 if(Road_guide == 0){
											  Road_guide = 1;
										 }
									}
									
								}
							}			
							if(bundle.getInt("ROUTE_ALL_DIS") != 0){
								// Percent is the share of the route already driven, e.g. a total
								// of 2000 with 500 remaining gives (1500*100)/2000 = 75; it is
								// skipped when the total is 0.
								Percent=((bundle.getInt("ROUTE_ALL_DIS")-bundle.getInt("ROUTE_REMAIN_DIS"))*100)/bundle.getInt("ROUTE_ALL_DIS");
							}
							send = 1;
						}						
						if(CAR_DIRECTION!=bundle.getInt("CAR_DIRECTION")){
							CAR_DIRECTION = bundle.getInt("CAR_DIRECTION");
							send = 1;
						}						
						if(ROUTE_ALL_TIME!=bundle.getInt("ROUTE_REMAIN_TIME")){
							ROUTE_ALL_TIME = bundle.getInt("ROUTE_REMAIN_TIME");
							send = 1;
						}								
						if(ICON!=bundle.getInt("ICON")){
							ICON = bundle.getInt("ICON");
							// An ICON value of 2 or more counts as an active turn and switches
							// guidance on.
							if(ICON>=2){									
								Gps_enable = 1;
								Road_guide = 1;
							}					
							send = 1;
						}								
					}						
					if(send == 1){
						WriteGpsinfo();
						
						HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), mUpdateRemove);				  
						HandlerHelper.postDelayed(HandlerRemove.getInstance(), mUpdateRemove, 20000);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();	
			}
			
			
		}
	}

	/**
	 * Sends up to 30 bytes of the string in its default-charset encoding after a three-byte
	 * header, in a 34-slot frame. Unused slots stay 0, and a null string sends an empty text.
	 */
	private void NavCmd(int cmd, String str) { 
		if (str == null) {
			str = "";
		}
		int[] dispdbuf = new int[34];
		byte[] str2space = str.getBytes();

		dispdbuf[0] = 0xe3;
		dispdbuf[1] = 0x1f;
		dispdbuf[2] = cmd;

		for (int t = 0; t < 30 && t < str2space.length; t++) {
			dispdbuf[t + 3] = str2space[t];
		}
		ToolkitDev.writeMcu(dispdbuf);
		
	}
	
	/**
	 * Normalises the heading into 0..360 and maps it to the same sector codes as mGpsAngle. Values
	 * above 360 are reduced modulo 360, and negative values are counted back from 360, e.g. -90
	 * becomes 270, giving 5. The code stays 15 only if no sector matches.
	 */
	private int  Get_gps_Direction(int Gps_Direction){
		int dir = 15;
		if(Gps_Direction>360){
			Gps_Direction = Gps_Direction%360;
		}
		if(Gps_Direction<0){
			Gps_Direction = 360-Math.abs(Gps_Direction%360);
		}	
	if((Gps_Direction <= 22.5&&Gps_Direction >= 0)||(Gps_Direction >= 337.5&&Gps_Direction <= 360)){//正北
		dir = 0x07;
	}
	else if(Gps_Direction > 22.5&&Gps_Direction < 67.5){//东北
		dir = 8;
	}
	else if(Gps_Direction >= 67.5&&Gps_Direction <= 112.5){//正东
		dir = 1;
	}
	else if(Gps_Direction > 112.5&&Gps_Direction < 157.5){//东南
		dir = 2;
	}
	else if(Gps_Direction >= 157.5&&Gps_Direction <= 202.5){//正南
		dir = 3;
	}
	else if(Gps_Direction > 202.5&&Gps_Direction < 247.5){//西南
		dir = 4;
	}
	else if(Gps_Direction >= 247.5&&Gps_Direction <= 292.5){//正西
		dir = 5;
	}
	else if(Gps_Direction > 292.5&&Gps_Direction < 337.5){//西北
		dir = 6;
	}
	
		return dir;

	}
	

	/**
	 * Sends the full guidance frame from the cached navigation fields, with the direction taken
	 * from CAR_DIRECTION. Nothing is sent while the icon index is out of range, or while guidance
	 * is off and the direction is 0.
	 */
	private void WriteGpsinfo() {
		 int Sec_remain = SEG_REMAIN_DIS*10;
		 int Route_remain = ROUTE_REMAIN_DIS*10;
		 if(ICON >= 0 && ICON < IconID.length) {
			 if(Road_guide !=0 || CAR_DIRECTION != 0) {
				 int[] dispdbuf = new int[] {
						 0xE3,
						 0x13,
						 228,
						 (byte)(Gps_enable<<7), //GSP状态 导航是否开启
						 (byte)( Road_guide<<7), //路口状态 
						 (Sec_remain>>24)&0xff, //本段距离
						 (Sec_remain>>16)&0xff,
						 (Sec_remain>>8)&0xff,
						 (Sec_remain)&0xff,
						 0,
						 (Route_remain>>24)&0xff, //全程距离
						 (Route_remain>>16)&0xff,
						 (Route_remain>>8)&0xff,
						 (Route_remain)&0xff,
						 Get_gps_Direction(CAR_DIRECTION),
						 ROUTE_ALL_TIME/3600,//剩余时间,小时
						 (ROUTE_ALL_TIME%3600)/60,//剩余时间,分钟					  
						 ROUTE_ALL_TIME/3600,//到达时间, 时
						 (ROUTE_ALL_TIME%3600)/60,//到达时间, 分
						 IconID[ICON],
						 0, 0	

						 };

				 ToolkitDev.writeMcu(dispdbuf);
			 }
		 }
	}
		
	/**
	 * Encodes up to the first 7 chars as 16-bit big-endian pairs from byte 3 on, e.g. "Hi" gives
	 * 0x00 0x48 0x00 0x69; the 19-slot frame leaves the unused slots 0. Only the low 16 bits of
	 * each code point are sent.
	 */
	private void writeID3Cmd(int cmd, String str) {
		if (str == null) {
			str = "";
		}

		int[] data = new int[19];
		data[0] = 0xE3;
		data[1] = 0x10;
		data[2] = cmd;

		int len = 7;
		if (str.length() < len) {
			len = str.length();
		}
		int val;
		for (int i=0; i<len; i++) {
			val = str.codePointAt(i);

			data[3 + 2*i] = 0xFF&(val>>8);
			data[4 + 2*i] = 0xFF&val;
		}
		
		ToolkitDev.writeMcu(data);
	}

	/**
	 * Sends a button press (last data byte 1) and then a release (0) for the same code, once on
	 * the OBD path and once to the MCU.
	 */
	private void ControlAir(int cur) {
		byte data06[] = new byte[7];
		data06[0] = (byte) 0x5A;
		data06[1] = (byte) 0xA5;
		data06[2] = (byte) 0x02;
		data06[3] = (byte) 0x3D;
		data06[4] = (byte) cur;
		data06[5] = (byte) 0x01;

		writeObd(data06);

		byte data07[] = new byte[7];
		data07[0] = (byte) 0x5A;
		data07[1] = (byte) 0xA5;
		data07[2] = (byte) 0x02;
		data07[3] = (byte) 0x3D;
		data07[4] = (byte) cur;

		writeObd(data07);
		ToolkitDev.writeMcu(new int[] { 0xE3, 0x02, 0x3D, cur, 0x01});
		ToolkitDev.writeMcu(new int[] { 0xE3, 0x02, 0x3D, cur, 0x00});
	}

	/**
	 * The method returns at once when a 360 camera is present, or when data is null or has two
	 * bytes or fewer. Otherwise it writes a byte-wrapped sum into the last slot. Callers pass
	 * fresh arrays whose last slot is 0, so the sum covers the bytes before it. E.g. 5A A5 02 3D
	 * 01 01 sums to 0x140, stored as 0x40.
	 */
	public static void writeObd(byte data[]) {
		if(HandlerCanbus.has360()){
			return ;
		}

		if (data == null) {
			return;
		}
		if (data.length <= 2) {
			return;
		}

		int sum = data.length - 1;
		byte temp = data[0];
		for (int i = 1; i <= sum; i++) {
			temp += data[i];
		}

		temp &= 0xFF;

		data[data.length - 1] = temp;

		ToolkitDev.writeCanbusDirect(data);
	}

	/**
	 * OBD按钮及空调控制
	 */
	@Override
	public void cmdAirToCanbus(int[] values) {
		// values[0] selects the control and values[1] the requested state; shorter arrays are
		// ignored.
		if (values == null || values.length < 2) {
			return;
		}

		int codeCmd = values[0];
		switch (codeCmd) {
			case 0x21:
				
				// The press is sent only when the stored state (the index that frame 0x31 passes
				// to HandlerCanbus.update) differs from the requested one, so a request matching
				// the current state sends nothing.
				if (values[1] != 0){
					if(DataCanbus.DATA[10] == 0)
						ControlAir(0x01);
				}else{
					if(DataCanbus.DATA[10] == 1)
						ControlAir(0x01);					
				}
		
				break;
			case 0x22:
				
				if (values[1] != 0){
					if(DataCanbus.DATA[11] == 0)
						ControlAir(0x02);
				}else{
					if(DataCanbus.DATA[11] == 1)
						ControlAir(0x02);					
				}			
				
				break;
			case 0x23:
				
				if (values[1] != 0){
					if(DataCanbus.DATA[13] == 0)
						ControlAir(0x04);
				}else{
					if(DataCanbus.DATA[13] == 1)
						ControlAir(0x04);					
				}			

				break;
			case 0x24:				
				
				if (values[1] != 0){
					if(DataCanbus.DATA[65] == 0)
						ControlAir(0x05);
				}else{
					if(DataCanbus.DATA[65] == 1)
						ControlAir(0x05);					
				}					
				
				break;
			case 0x25:				
				
				if (values[1] != 0){
					if(DataCanbus.DATA[16] == 0)
						ControlAir(0x06);
				}else{
					if(DataCanbus.DATA[16] == 1)
						ControlAir(0x06);					
				}
				
				break;
			case 0x26:
				// Unlike the other switches, only exactly 1 or 0 act here; any other value sends
				// nothing.
				if (values[1] == 1){
					if(DataCanbus.DATA[12] == 0)
						ControlAir(0x07);
				}else if(values[1] == 0){
					if(DataCanbus.DATA[12] == 1)
						ControlAir(0x07);					
				}					
				break;
			case 0x27:

				// Steps in one direction for -1 and in the other for any other value.
				if (values[1] == -1)
					ControlAir(0x0B);
				else
					ControlAir(0x0C);

				break;
			case 0x29:
				if (values[1] != 0)
					ControlAir(0x0D);
				else
					ControlAir(0x0E);

				break;
			case 0x2A:
				if (values[1] != 0)
					ControlAir(0x0F);
				else
					ControlAir(0x10);
			
				break;
		}
	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		// what 0 sends the button code ints[0] as a press when ints[1] is 1 or as a release when
		// it is 0, over both the OBD and MCU paths. Any other ints[1] sends nothing. what 1005
		// sends one fixed MCU frame.
		switch (what) {
			case 0:
				if (ints == null || ints.length < 2) {
					return;
				}
				if (ints[1] == 1) {
					byte data06[] = new byte[7];
					data06[0] = (byte) 0x5A;
					data06[1] = (byte) 0xA5;
					data06[2] = (byte) 0x02;
					data06[3] = (byte) 0x3D;
					data06[4] = (byte) ints[0];
					data06[5] = (byte) 0x01;

					writeObd(data06);
				} else if (ints[1] == 0) {
					byte data07[] = new byte[7];
					data07[0] = (byte) 0x5A;
					data07[1] = (byte) 0xA5;
					data07[2] = (byte) 0x02;
					data07[3] = (byte) 0x3D;
					data07[4] = (byte) ints[0];

					writeObd(data07);
				}
				if (ints[1] == 1) {
					ToolkitDev.writeMcu(new int[] { 0xE3, 0x02, 0x3D, ints[0], 0x01});
				} else if (ints[1] == 0) {
					ToolkitDev.writeMcu(new int[] { 0xE3, 0x02, 0x3D, ints[0], 0x00});
				}
				break;
			case 1005: 
				ToolkitDev.writeMcu(new int[] { 0xE3, 2, -3, 1, 0x00});
				break;
		}
	}	

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats,
			String[] strings) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int what, int update)
			throws RemoteException {
		// Answers a new listener at once with the current value of the requested index; an index
		// outside 0..97 gets no reply.
		if (what >= 0 && what < U_CNT_MAX) {
			ModuleCallbackList.update(callback, what,
					new int[] { DataCanbus.DATA[what] });
		}
	}

}
