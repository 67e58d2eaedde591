/*
 * Adapts one family of CAN bus frames to the head unit, and drives the car's own display and
 * lights in the other direction. onHandle takes incoming frames, chosen by the byte after the
 * offset, and turns them into published data ids, key events and radar or outside-temperature
 * updates. Outgoing frames built here go through ToolkitDev.writeMcu, always opening with 0xe3.
 * They carry source, volume, track, ID3, navigation guidance, clock and ambient-light data. in()
 * registers the timers, event notifications and the navigation broadcast receiver that feed those
 * writers, and out() removes them again, so the two must be called as a pair.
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

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.radio.EventRadio;
import module.sound.DataSound;
import module.sound.EventSound;
import module.tv.DataTv;

import util.EventUtil;
import util.HandlerHelper;
import util.HandlerRemove;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

public class CAR_0001_WC1_DaZhong extends CanbusBase {
	/**
	 * TemCanKey holds the table row of the key last pressed, so the release can be sent after the
	 * frame reports code 0; 0xFF means no key is pending.
	 */
	int TemCanKey = 0xFF, TemCanKey2 = 0xFF, CanKey, CanKey2;
	/**
	 * Rows pair an incoming steering-wheel code (first column) with the key code handed to
	 * HandlerAnalysis.keyEvent (second column); this table serves every sCanbusId_H except 2.
	 */
	int[][] KeyCanKeyTable = new int[][] { { 1, 7 },
			{ 2, 8 },
			{ 3, 12 },
			{ 4, 3 },
			{ 5, 18 },
			{ 6, 26 },
			{ 7, 4 },
			{ 8, 3 },
			{ 9, 4 },
			{ 10, 2 },
			{ 15, 13 },
			{ 17, 3 },
			{ 18, 3 }
	};
	
	/**
	 * Same layout as KeyCanKeyTable and differs only in the third row's key code; used when
	 * sCanbusId_H is 2.
	 */
	int[][] KeyCanKeyTable_DZ = new int[][] { 
			{ 1, 7 },
			{ 2, 8 },
			{ 3, 13 },
			{ 4, 3 },
			{ 5, 18 },
			{ 6, 26 },
			{ 7, 4 },  
			{ 8, 3 },
			{ 9, 4 },
			{ 10, 2 },
			{ 15, 13 },
			{ 17, 3 },
			{ 18, 3 }
	};

	/**
	 * turnvalue and turnvalue2 keep the last absolute counter seen from each rotary control in
	 * frame 0x22, so each new frame can be turned into a count of steps.
	 */
	int turnvalue = 0, turnvalue2 = 0, CanKey3 = 0, TemCanKey3;
	private ReceiverBroadCast mReceiverBroadCast;

	public static final int U_MISC_BEGIN = 98;
	public static final int U_CUR_OIL_EXPEND = 98;
	public static final int U_LOW_OIL_WARN = 99;
	public static final int U_LOW_BATTERY_WARN = 100;
	public static final int U_LIFE_BELT_WARN = 101;
	public static final int U_CLEAN_FLUIT_WARN = 102;
	public static final int U_RESIDUAL_OIL = 103;
	public static final int U_BATTERY_VOLTAGE = 104;
	public static final int U_DRIVE_MILE = 105;
	public static final int U_PARK_ROAD = 106;
	public static final int U_PARK_CARPORT = 107;
	public static final int U_RADAR_MUTE = 108;
	public static final int U_CUR_SPEED = 109;
	public static final int U_WATER_TEMP = 110;
	public static final int U_MACHINE_OIL_WARN = 111;
	public static final int U_PRECISION_SPEED = 112;
	public static final int U_ENGINE_SPEED = 113;
	public static final int U_BRAKE_LIGHTS = 114;
	public static final int U_REVEIVER_LIGHTS = 115;
	public static final int U_TURN_RIGHT_LIGHTS = 116;
	public static final int U_TURN_LIGHT_LIGHTS = 117;
	public static final int U_OUT_TEMP = 118;
	/**
	 * U_MISC_BEGIN shares its value with U_CUR_OIL_EXPEND, and U_MISC_END is one past the last
	 * misc id.
	 */
	public static final int U_MISC_END = 119;
	
	public static final int U_DASHBOARD_SHOW = 120;
	public static final int U_LIGHT_STATE = 121;
	public static final int U_HANDBRAK_STATE = 122;
	public static final int U_LIGHT_R_VALUE = 123;
	public static final int U_LIGHT_G_VALUE = 124;
	public static final int U_LIGHT_B_VALUE = 125;

	/**
	 * Upper bound, exclusive, of the ids that register() will answer from DataCanbus.DATA.
	 */
	public static final int U_CNT_MAX = 126;
    /**
     * Indexed by the navigation ICON value to get the icon code sent to the car; an ICON outside
     * 0..20 blocks the guidance frame entirely.
     */
    private static int[] IconID = {0, 0, 7, 3, 8, 2, 6, 4, 6, 1, 9, 10,
            12, 9, 9, 14, 9, 11, 13, 5, 1,};
	
	/**
	 * Ambient light colour channels, starting at 128, and overwritten by every setCarAMLightOn
	 * call.
	 */
	private static int mCarAmLightRValue = 128;
	private static int mCarAmLightGValue = 128;
	private static int mCarAmLightBValue = 128;
	
	/**
	 * Maps the button code of frame 0x21 to a key code; entries of -1 are passed to keyEvent
	 * unchanged, and codes missing from the table (such as 58, 59 and 68) end the search with no
	 * match.
	 */
	int[][] KeyCanKeyTable3 = new int[][] {
			{  1, 0 }, {  2, 3 }, {  3, 4 }, {  4, 29 }, {  5, 38 }, {  6, 6 },
			{  7, 21 }, {  8, 53 }, {  9, 12 }, { 10, 40 }, { 11, 41 }, { 12, 42 },
			{ 13, 43 }, { 14, 44 }, { 15, 45 }, { 16, 16 }, { 17, 11 }, { 18, 58 },
			{ 19, 56 }, { 20, 2 }, { 21, 39 }, { 22, 29 }, { 23, 34 }, { 24, 35 },
			{ 25, 32 }, { 26, 33 }, { 27, 34 }, { 28, 33 }, { 29, 35 }, { 30, 32 },
			{ 31, 53 }, { 32, 1 }, { 33, -1 }, { 34, -1 }, { 35, -1 }, { 36, 54 },
			{ 37, 65 }, { 38, 54 }, { 39, 1 }, { 40, 18 }, { 41, -1 }, { 42, 29 },
			{ 43, 5 }, { 44, 2 }, { 45, 54 }, { 46, 10 }, { 47, 5 }, { 48, 18 },
			{ 49, 71 }, { 50, -1 }, { 51, 24 }, { 52, 18 }, { 53, 26 }, { 54, -1 },
			{ 55, 55 }, { 56, 1 }, { 57, 25 }, { 60, 66 }, { 61, -1 }, { 62, -1 },
			{ 63, 13 }, { 64, 25 }, { 65, -1 }, { 66, 38 }, { 67, 64 }, { 69, 7 },
			{ 70, 8 }, { 71, 74 }, { 72, 75 }, { 73, -1 }, { 74, -1 }, { 75, 21 },
			{ 76, 18 }, { 77, 27 }, { 78, 28 }, { 79, 56 }, { 80, 56 }, { 81, 63 },
			{ 82, -1 }, { 83, 12 }, { 84, -1 }, { 85, -1 }, { 86, 22 }, { 87, 4 },
			{ 88, 3 }, { 89, 4 }, { 90, 3 }, { 91, 4 }, { 92, 3 }, { 93, -1 },
			{ 94, -1 }, { 95, -1 }, { 96, -1 }, { 97, 62 }, { 98, 15 }, { 99, 10 },
	};
	/**
	 * Door open bits from the previous 0x73 frame, used to spot a door going from closed to open;
	 * they are only refreshed for sCanbusId_H 2 or 3.
	 */
	int door_rr = 0, door_rl = 0, door_fr = 0, door_fl = 0, door_back = 0, door_engine = 0;

	public CAR_0001_WC1_DaZhong() {
		
	}

	/**
	 * Countdown of second ticks during which the volume text stays on the car display before the
	 * normal source text returns.
	 */
	int Vol_dis_cnt = 0;
	/**
	 * Runs on the second tick and on radio frequency or band events; each run lowers the
	 * countdown, and the normal display is only redrawn once it has reached zero.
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

	/**
	 * Fired on volume or mute changes; it sets the countdown to 4, so the volume text stays up for
	 * about four ticks after the last change.
	 */
	private Runnable mCarDisVolume = new Runnable() {
		@Override
		public void run() {
			Vol_dis_cnt = 4;
			CarDisVolume();
		}
	};

	/**
	 * buf[off + 1] picks the frame type and the payload starts at buf[off + 2]; bytes are masked
	 * with 0xff wherever an unsigned value is needed.
	 */
	@Override
	public void onHandle(byte[] buf, int off, int size) {
		switch (buf[off + 1]) {
		case (byte) 0xF0:
			// The rest of the frame is decoded as a version string with the platform default
			// charset.
			HandlerCanbus.canbusVer(new String(buf, off + 2, size - 2));
			break;
		case 0x12: {
			HandlerCanbus.update(U_WATER_TEMP, new int[] { buf[off + 4] & 0xff });
			// Two bytes form a big-endian 16-bit value, for example 0x01 and 0x2C give 300.
			HandlerCanbus.update(U_CUR_OIL_EXPEND, new int[] { buf[off + 5] << 8 & 0xff00 | buf[off + 6] & 0xff });
			int B6 = buf[off + 8] & 0xff;
			// The warning flags are bits 7 down to 3 of the same byte, each published as 0 or 1.
			HandlerCanbus.update(U_LOW_OIL_WARN, new int[] { B6 >> 7 & 1 });
			HandlerCanbus.update(U_LOW_BATTERY_WARN, new int[] { B6 >> 6 & 1 });
			HandlerCanbus.update(U_LIFE_BELT_WARN, new int[] { B6 >> 5 & 1 });
			HandlerCanbus.update(U_CLEAN_FLUIT_WARN, new int[] { B6 >> 4 & 1 });
			HandlerCanbus.update(U_MACHINE_OIL_WARN, new int[] { B6 >> 3 & 1 });
			HandlerCanbus.update(U_RESIDUAL_OIL, new int[] { buf[off + 9] & 0xff });
			HandlerCanbus.update(U_BATTERY_VOLTAGE, new int[] { buf[off + 10] << 8 & 0xff00 | buf[off + 11] & 0xff });
			break;
		}
		case 0x13:
			// Mileage is a 24-bit big-endian value, for example 0x01 0x00 0x00 gives 65536.
			HandlerCanbus.update(U_DRIVE_MILE, new int[] { buf[off + 2] << 16 & 0xff0000 | buf[off + 3] << 8 & 0xff00 | buf[off + 4] & 0xff });
			HandlerCanbus.update(U_ENGINE_SPEED, new int[] { buf[off + 10] << 8 & 0xff00 | buf[off + 11] & 0xff });
			// The same engine-speed value is also published under id 1032.
			HandlerCanbus.update(1032, new int[] { buf[off + 10] << 8 & 0xff00 | buf[off + 11] & 0xff });
			break;
		case 0x18: {
			int B8_3 = buf[off + 2];
			int B8_4 = buf[off + 3];
			HandlerCanbus.update(U_BRAKE_LIGHTS, new int[] { B8_3 >> 2 & 1 });
			HandlerCanbus.update(U_REVEIVER_LIGHTS, new int[] { B8_3 >> 1 & 1 });

			// The hazard bit (bit 3) lights both turn indicators, whatever the single left and
			// right bits say.
			int LLight = B8_4 >> 6 & 1, RLlight = B8_4 >> 7 & 1, DoubleLight = B8_4 >> 3 & 1;
			if (RLlight == 1 || DoubleLight == 1) {
				HandlerCanbus.update(U_TURN_RIGHT_LIGHTS, new int[] { 1 });
			} else {
				HandlerCanbus.update(U_TURN_RIGHT_LIGHTS, new int[] { 0 });
			}
			if(LLight == 1 || DoubleLight == 1)
			{
				HandlerCanbus.update(U_TURN_LIGHT_LIGHTS, new int[] { 1 });
			}else{
				HandlerCanbus.update(U_TURN_LIGHT_LIGHTS, new int[] { 0});
			}
			break;
		}
		case 0x1A: {
			// Bit 0 of the byte is the right 360 view and bit 1 the left one.
			Type1Xp1Data.WCCanbusRightAndLeft360View(buf[off+4]>>0&1, buf[off+4]>>1&1, buf[off+4]>>2&1);
			int right360view = buf[off+4]>>0&1;
			int Left360view = buf[off+4]>>1&1;
			// Packs right view into bit 3, left view into bit 4 and bit 0 of DataMain.sLamplet
			// into bit 6; for example right=1, left=0, lamplet=1 gives 0x48.
			int tempLightState = (right360view<<3&0x08)|(Left360view<<4&0x10)|(DataMain.sLamplet<<6&0x40);
			ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{11, tempLightState}, null, null);
			break;
		}
		case 0x21: {
			byte TSW_L = buf[off + 2];
			byte TSW_R = buf[off + 3];
			// The scan leaves i equal to the table length when the code is not listed, which the
			// checks below rely on.
			CanKey3 = TSW_L & 0xff;
			int i;
			for (i = 0; i < KeyCanKeyTable3.length; i++) {
				if (CanKey3 != KeyCanKeyTable3[i][0]) {
					continue;
				}
				if (CanKey3 != 0) {
					TemCanKey3 = i;
				}
				break;
			}
			// TSW_R 1 is a press that uses the row just found, and 0 is a release that uses the
			// row remembered at press time.
			if (TSW_R == 0x01) {
				if(i < KeyCanKeyTable3.length){
					HandlerAnalysis.keyEvent(KeyCanKeyTable3[i][1], 0);
				}
			} else if (TSW_R == 0x00) {
				if(TemCanKey3 < KeyCanKeyTable3.length){
					HandlerAnalysis.keyEvent(KeyCanKeyTable3[TemCanKey3][1], 1);
				}
				// Clearing to 0xFF makes the bound check fail on the next release, so each press
				// gets one release only.
				TemCanKey3 = 0xFF;
			} 
			break;
		}
		case 0x22: {
			byte LS_TYPE = buf[off + 2];
			// The counter is read as a signed byte, so raw values above 0x7F come out negative.
			int TSW_value = buf[off + 3];
			switch (LS_TYPE) {
			// Type 0 resets both counters, so the next reported position counts its steps from
			// zero.
			case 0x00:
				turnvalue = 0;
				turnvalue2 = 0;
				break;
			case 0x02:
				// The gap between the new and the previous counter sets how many press events go
				// out, followed by one release; for example 3 then 5 sends two presses of key 31
				// and one release.
				if (TSW_value != turnvalue2) {
					if (TSW_value > turnvalue2) {
						for (int i = 0; i < (TSW_value - turnvalue2); i++) {
							HandlerAnalysis.keyEvent(31, 0);
						}
						HandlerAnalysis.keyEvent(31, 1);
					} else if (TSW_value < turnvalue2) {
						for (int i = 0; i < (turnvalue2 - TSW_value); i++) {
							HandlerAnalysis.keyEvent(30, 0);
						}
						HandlerAnalysis.keyEvent(30, 1);
					}
					turnvalue2 = TSW_value;
				}
				break;
			case 0x01:
				if (TSW_value != turnvalue) {
					if (TSW_value > turnvalue) {
						for (int i = 0; i < (TSW_value - turnvalue); i++) {
							HandlerAnalysis.keyEvent(7, 0);
						}
						HandlerAnalysis.keyEvent(7, 1);
					} else if (TSW_value < turnvalue) {
						for (int i = 0; i < (turnvalue - TSW_value); i++) {
							HandlerAnalysis.keyEvent(8, 0);
						}
						HandlerAnalysis.keyEvent(8, 1);
					}
					turnvalue = TSW_value;
				}
			}
			break;
		}
		case 0x42:
			// The side radar is only applied when the server does the analysis; each sensor value
			// is the high nibble of its byte.
			if(!DataCanbus.isAnalysisByServer()) 
                return;
			HandlerMain.radarLSB(buf[off + 9] >> 4 & 0x0f);
			HandlerMain.radarLSF(buf[off + 6] >> 4 & 0x0f);
			HandlerMain.radarLSMB(buf[off + 8] >> 4 & 0x0f);
			HandlerMain.radarLSMF(buf[off + 7] >> 4 & 0x0f);
			HandlerMain.radarRSB(buf[off + 5] >> 4 & 0x0f);
			HandlerMain.radarRSF(buf[off + 2] >> 4 & 0x0f);
			HandlerMain.radarRSMB(buf[off + 4] >> 4 & 0x0f);
			HandlerMain.radarRSMF(buf[off + 3] >> 4 & 0x0f);
			break;
		case 0x47: {
			// Parking mode and radar mute are bits 7, 6 and 5 of byte off+15.
			int B10_3 = buf[off + 15] & 0xff;
			HandlerCanbus.update(U_PARK_ROAD, new int[] {B10_3 >> 7 & 1});
			HandlerCanbus.update(U_PARK_CARPORT, new int[] {B10_3 >> 6 & 1});
			HandlerCanbus.update(U_RADAR_MUTE, new int[] {B10_3 >> 5 & 1});
			break;
		}
		case 0x72: {
			int B0_speed = buf[off + 3] & 0xff;
			HandlerCanbus.update(U_CUR_SPEED, new int[] { B0_speed });
			int B1 = buf[off + 2] & 0xff;
			HandlerCanbus.update(U_LIGHT_STATE, new int[] {B1>>1&1});
			HandlerCanbus.update(U_HANDBRAK_STATE, new int[] {B1>>3&1});
			if (DataCanbus.isAnalysisByServer()) {
				// The steering-angle bytes are passed on as a pair, with 140 as the third
				// argument.
				HandlerCanbus.HandguijNew8(buf[off + 6] & 0xff, buf[off + 7] & 0xff, 140);
				if (DataCanbus.sCanbusId_H ==2) {
					CanKey = buf[off + 4] & 0xff;
					int i;
					for (i = 0; i < KeyCanKeyTable_DZ.length; i++) {
						if (CanKey != KeyCanKeyTable_DZ[i][0]) {
							continue;
						}
						if (CanKey != 0) {
							TemCanKey = i;
						}
						break;
					}
					// A press sends keyEvent only while Longtime is 0 and then starts
					// CONTROL_BUTTOM_LONG, which holds off repeats from later frames of the same
					// held key until that tick resets Longtime.
					if (CanKey != 0) {
						if (i < KeyCanKeyTable_DZ.length) {
							if(Longtime ==0){
							    Longtime++;
							    HandlerAnalysis.keyEvent(KeyCanKeyTable_DZ[i][1], 0);
							    HandlerAnalysis.add100msTick(CONTROL_BUTTOM_LONG);
							 }
						}
					} else {
						// Code 0 means release, and the release is sent only when a press was
						// recorded.
						if ((TemCanKey < KeyCanKeyTable_DZ.length) && (TemCanKey != 0xFF)) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable_DZ[TemCanKey][1], 1);
							HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
							Longtime =0;
						}
						TemCanKey = 0xFF;
					}
				}else{
					// For other ids each listed code sends press and release in the same frame,
					// and a code of 0 sends nothing.
					CanKey = buf[off + 4] & 0xff;
					int i;
					for (i = 0; i < KeyCanKeyTable.length; i++) {
						if (CanKey != KeyCanKeyTable[i][0]) {
							continue;
						}
						if (CanKey != 0) {
							TemCanKey = i;
						}
						break;
					}
					if (CanKey != 0 && i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 0);
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					} 
				}
				
				// Bit 5 of B1 gates the rear and front radar bytes.
				if ((B1 >> 5 & 1) == 1) {
					HandlerMain.radarRl(buf[off + 8] >> 4 & 0x0F);
					HandlerMain.radarRml(buf[off + 9] >> 4 & 0x0F);
					HandlerMain.radarRmr(buf[off + 10] >> 4 & 0x0F);
					HandlerMain.radarRr(buf[off + 11] >> 4 & 0x0F);
					int B0 = buf[off + 12] & 0xFF;
					int B1_s = buf[off + 13] & 0xFF;
					int B2_s = buf[off + 14] & 0xFF;
					int B3 = buf[off + 15] & 0xFF;
					// Front distances are grouped by dividing by 9, for example 45 gives 5, so the
					// radar view only opens when a group changes.
					int Fl = B0 / 9, Fml = B1_s / 9, Fmr = B2_s / 9, Fr = B3 / 9;
					// All four front bytes above 0x7F close the radar view; otherwise a changed
					// group while not reversing opens it and starts the one-second radar timer
					// with a count of 4.
					if (B0 > 0x7F && B1_s > 0x7F && B2_s > 0x7F && B3 > 0x7F) {
						HandlerMain.radar(0);
					} else if ((Type1Xp1Data.RadarFl != Fl || Type1Xp1Data.RadarFml != Fml
							|| Type1Xp1Data.RadarFmr != Fmr || Type1Xp1Data.RadarFr != Fr)
							 && DataMain.sHostBackcar == 0) {
						HandlerMain.radar(1);
						Type1Xp1Data.radarnum = 4;
						HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
					}
					Type1Xp1Data.RadarFl = Fl;
					Type1Xp1Data.RadarFml = Fml;
					Type1Xp1Data.RadarFmr = Fmr;
					Type1Xp1Data.RadarFr = Fr;
					HandlerMain.radarFl(buf[off + 12] >> 4 & 0x0f);
					HandlerMain.radarFml(buf[off + 13] >> 4 & 0x0f);
					HandlerMain.radarFmr(buf[off + 14] >> 4 & 0x0f);
					HandlerMain.radarFr(buf[off + 15] >> 4 & 0x0f);
					
				}
			}
			break;
		}
		case 0x73: {
			int B0 = buf[off + 2] & 0xff;
			// Air-conditioning switch bits are published under fixed numeric ids; the two-bit
			// fields at shifts 4, 0 and 2 can take 0 to 3.
			HandlerCanbus.update(49, new int[] { B0 >> 0 & 1 });
			HandlerCanbus.update(53, new int[] { B0 >> 1 & 1 });
			HandlerCanbus.update(14, new int[] { B0 >> 2 & 1 });
			HandlerCanbus.update(13, new int[] { B0 >> 3 & 1 });
			HandlerCanbus.update(12, new int[] { B0 >> 4 & 3 });
			HandlerCanbus.update(10, new int[] { B0 >> 6 & 1 });
			int B1 = buf[off + 3] & 0xff;
			HandlerCanbus.update(65, new int[] { B1 >> 4 & 1 });
			HandlerCanbus.update(16, new int[] { B1 >> 5 & 1 });
			HandlerCanbus.update(11, new int[] { B1 >> 6 & 1 });
			HandlerCanbus.update(67, new int[] { B1 >> 7 & 1 });
			HandlerCanbus.update(29, new int[] { B1 >> 0 & 3 });
			HandlerCanbus.update(30, new int[] { B1 >> 2 & 3 });
			int lefttemp = buf[off + 4] & 255;
			int righttemp = buf[off + 5] & 255;
			// left and right temperature bytes swapped by system setting
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				lefttemp = buf[off + 5] & 255;
				righttemp = buf[off + 4] & 255;
			}
			// Raw 0, 1 and 0xFF are published as the markers -1, -2 and -3; any other value
			// becomes raw*10 plus 5 when bit 7 of the matching fan byte is set, for example 44
			// with that bit set gives 445.
			switch (lefttemp) {
			case 0x0:
				HandlerCanbus.update(27, new int[] { -1 });
				break;
			case 0x1:
                HandlerCanbus.update(27, new int[] { -2 });
                break;
            case 0xFF:
            	HandlerCanbus.update(27, new int[] { -3 });
                break;
            default:
            	HandlerCanbus.update(27, new int[] { (lefttemp * 10) + ((buf[off + 6] >>  7 & 1) * 5)});  
            	break;
			}
			switch (righttemp) {
			case 0x0:
				HandlerCanbus.update( 28, new int[] { -1 });
				break;
			case 0x1:
				HandlerCanbus.update( 28, new int[] { -2 });
            	break;
            case 0xFF:
            	HandlerCanbus.update( 28, new int[] { -3 });
            	break;
			default:
				HandlerCanbus.update(28, new int[] { (righttemp * 10) + ((buf[off + 7] >> 7 & 1) * 5)});		
				break;
			}
			// Each fan byte carries three flag bits at 4 to 6 and a speed in the low nibble.
			int fanFl = buf[off + 6] & 0xff;
			HandlerCanbus.update(18, new int[] { fanFl >> 4 & 1 });
			HandlerCanbus.update(19, new int[] { fanFl >> 5 & 1 });
			HandlerCanbus.update(20, new int[] { fanFl >> 6 & 1 });
			HandlerCanbus.update(21, new int[] { fanFl & 0x0f });
			int fanFr = buf[off + 7] & 0xff;
			HandlerCanbus.update(22, new int[] { fanFr >> 4 & 1 });
			HandlerCanbus.update(23, new int[] { fanFr >> 5 & 1 });
			HandlerCanbus.update(24, new int[] { fanFr >> 6 & 1 });
			HandlerCanbus.update(25, new int[] { fanFr& 0xf });

			if (DataCanbus.isAnalysisByServer()) {
				// The outside temperature sent to the main module is raw*5+600, for example 80
				// gives 1000, while the raw byte is published unchanged.
				HandlerMain.tempOut2((buf[off + 8] & 0xFF) * 5 + 600);
			}
			HandlerCanbus.update(U_OUT_TEMP, new int[] { buf[off + 8] & 0xff});

			// Door bits are only read when the frame's first byte equals 8.
			if (buf[off] == 8) {
				int B8 = buf[off + 9] & 255;
				int b_door_fl, b_door_fr;
				// With the driver on the left, bit 7 is front-left and bit 6 front-right; a
				// right-hand driver swaps the two, both for the published ids and for the edge
				// check.
				if (DataCanbus.sDriverOnRight == 0) {
					HandlerCanbus.update(1, new int[] { B8 >> 6 & 1 });
					HandlerCanbus.update(2, new int[] { B8 >> 7 & 1 });
					b_door_fl = B8 >> 7 & 1;
					b_door_fr = B8 >> 6 & 1;
				} else {
					HandlerCanbus.update(1, new int[] { B8 >> 7 & 1 });
					HandlerCanbus.update(2, new int[] { B8 >> 6 & 1 });
					b_door_fl = B8 >> 6 & 1;
					b_door_fr = B8 >> 7 & 1;
				}
				HandlerCanbus.update(3, new int[] { B8 >> 5 & 1 });
				HandlerCanbus.update(4, new int[] { B8 >> 4 & 1 });
				HandlerCanbus.update(5, new int[] { B8 >> 3 & 1 });
				HandlerCanbus.update(0, new int[] { B8 >> 2 & 1 });
				int b_door_rr = B8 >> 4 & 1;
				int b_door_rl = B8 >> 5 & 1;
				int b_door_back = B8 >> 3 & 1;
				int b_door_engine = B8 >> 2 & 1;
				if ((DataCanbus.sCanbusId_H == 2 || DataCanbus.sCanbusId_H == 3)) {
					// The dashboard view is shown when any door goes from closed to open, and
					// hidden only once every door and lid reads closed; any other change leaves it
					// as it is.
					if(door_rr != b_door_rr && b_door_rr == 1
							|| door_rl != b_door_rl && b_door_rl == 1
							|| door_fr != b_door_fr && b_door_fr == 1
							|| door_fl != b_door_fl && b_door_fl == 1
							|| door_back != b_door_back && b_door_back == 1
							|| door_engine != b_door_engine && b_door_engine == 1){
						ModuleCallbackList.update(DataCanbus.MCLS, U_DASHBOARD_SHOW, new int[] { 1 }, null, null);
						
					}else if(b_door_rr == 0
							&& b_door_rl == 0
							&& b_door_fr == 0
							&& b_door_fl == 0
							&& b_door_back == 0
							&& b_door_engine == 0){
						ModuleCallbackList.update(DataCanbus.MCLS, U_DASHBOARD_SHOW, new int[] {0}, null, null);
					}
					
					door_rr = b_door_rr;
					door_rl = b_door_rl;
					door_fr = b_door_fr;
					door_fl = b_door_fl;
					door_back = b_door_back;
					door_engine = b_door_engine;
				}
			}
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Maps the active app to the source code at byte 2 of the display frame; an app not listed
	 * leaves 0, and reversing overrides every choice with 0x10.
	 */
	static byte CarDisSourceIdGet() {
		byte sourceid = 0;
		switch (DataMain.sAppId) {
		case 0:
			sourceid = 0x09;
			break;
		case 1:
			// Bands 0x10000 to 0x10002 and bands 0 and 1 each get their own code; any other band
			// keeps 0.
			if (0 == DataRadio.sBand - 0x10000) {
				sourceid = 0x01;
			} else if (1 == DataRadio.sBand - 0x10000) {
				sourceid = 0x02;
			} else if (2 == DataRadio.sBand - 0x10000) {
				sourceid = 0x03;
			} else if (DataRadio.sBand + 0 == 0x0) {
				sourceid = 0x04;
			} else if (1 == DataRadio.sBand + 0) {
				sourceid = 0x05;
			}
			break;
		case 4:
			if (DataDvd.sDeviceType == 1) {
				sourceid = 0x07;
			} else if (DataDvd.sDeviceType == 2) {
				sourceid = 0x0e;
			} else if (DataDvd.sDeviceType == 3) {
				sourceid = 0x0d;
			}
			break;
		case 6:
			sourceid = 0x08;
			break;
		case 7:
			sourceid = 0x0b;
			break;
		case 8:
			sourceid = 0x0d;
			break;
		case 5:
			sourceid = 0x0c;
			break;
		case 2:
			sourceid = 0x0a;
			break;
		case 3:
			sourceid = 0x0a;
			break;
		case 10:
			sourceid = 0x0d;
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
	 * Builds the 15-character source text, filled with ASCII spaces, that follows the 0xe3 byte in
	 * the display frame; digits are written as value plus 0x30.
	 */
	static void CarDisNormal() {
		int len = 15;
		int[] cmds = new int[len];

		for (int i = 0; i < cmds.length; i++) {
			cmds[i] = 0x20;
		}
		
		cmds[0] = 0x0d;

		cmds[1] = 0xd2;
		
		cmds[2] = CarDisSourceIdGet();

		switch (DataMain.sAppId) {
		case 1:
			int sFreq = DataRadio.sFreq;
			// Bands outside 0x10000 to 0x10002 show five digits, with a leading zero in either of
			// the first two positions turned into a space, for example 1404 gives " 1404" followed
			// by a three-character suffix.
			if (0 != DataRadio.sBand - 0x10000 && 1 != DataRadio.sBand - 0x10000 && 2 != DataRadio.sBand - 0x10000) {
				cmds[3] = ((DataRadio.sFreq / 10000) == 0) ? (DataRadio.sFreq / 10000 + 0x20) : (DataRadio.sFreq / 10000 + 0x30);
				cmds[4] = ((DataRadio.sFreq % 10000 / 1000) == 0) ? (DataRadio.sFreq % 10000 / 1000 + 0x20) : (DataRadio.sFreq % 10000 / 1000 + 0x30);
				cmds[5] = (DataRadio.sFreq % 1000 / 100) + 0x30;
				cmds[6] =  (DataRadio.sFreq % 100 / 10) + 0x30;
				cmds[7] = DataRadio.sFreq % 10 + 0x30;
				cmds[8] = 0x4B;
				cmds[9] = 0x68;
				cmds[10] = 0x7a;
			} else {
				// The other bands show three digits, a dot and two digits, for example 9810 gives
				// " 98.10", with only the first digit blanked when it is zero.
				cmds[3] = ((DataRadio.sFreq / 10000) == 0) ? (DataRadio.sFreq / 10000 + 0x20)	: (DataRadio.sFreq / 10000 + 0x30);
				cmds[4] = (DataRadio.sFreq % 10000 / 1000) + 0x30;
				cmds[5] = (DataRadio.sFreq % 1000 / 100) + 0x30;
				cmds[6] = 0x2e;
				cmds[7] = (DataRadio.sFreq % 100 / 10) + 0x30;
				cmds[8] = DataRadio.sFreq % 10 + 0x30;
				cmds[9] = 0x4D;
				cmds[10] = 0x68;
				cmds[11] = 0x7A;
			}
			break;
		case 6:
			if (DataTv.sTvType == 1) {
				if (DataTv.sChannel / 10 > 0) {
					cmds[3] = DataTv.sChannel / 10 + 0x30;
				}
				cmds[4] = DataTv.sChannel % 10 + 0x30;
				cmds[5] = 0x2d;
				// The TV frequency is divided by 100 before being split into digits, and a channel
				// below 10 or a value below 10000 leaves its leading position blank.
				int charlong = DataTv.sFreq / 100;
				if (charlong / 10000 > 0) {
					cmds[6] = charlong / 10000 + 0x30;
				}
				cmds[7] = charlong % 10000 / 1000 + 0x30;
				cmds[8] = charlong % 1000 / 100 + 0x30;
				cmds[9] = 0x2e;
				cmds[10] = charlong % 100 / 10 + 0x30;
				cmds[11] = charlong % 10 / 1 + 0x30;
				cmds[12] = 0x4d; //M
				cmds[13] = 0x68; //h
				cmds[14] = 0x7a; //z
			}
			break;
		case 4:
			// Shows a four-digit track number, then minutes and seconds; minutes are taken modulo
			// 60, so 3725 seconds shows as 02:05.
			if (DataDvd.sTotalTrack != 0) {
				int temp16 = 0;
				cmds[3] = 84;
				temp16 = DataDvd.sPlayTrack % 10000;
				cmds[4] = temp16 / 1000 + 48;
				cmds[5] = temp16 % 1000 / 100 + 48;
				cmds[6] = temp16 % 100 / 10 + 48;
				cmds[7] = temp16 % 10 + 48;
				temp16 = DataDvd.sPlayTime /60 %60;
			
				cmds[8] = 32;
				cmds[9] = temp16 /10+48;
				cmds[10] = temp16 %10 + 48;
				cmds[11] = 58;
				temp16 = DataDvd.sPlayTime % 60;
				cmds[12] = temp16 /10 + 48;
				cmds[13] = temp16 % 10 + 48;

			}
			break;

		case 5:
			break;
		case 7:
			break;
		case 8:
		case 9:
			// Same track and time layout as the DVD case, but cmds[3] stays a space.
			if (DataMain.sTrackCnt != 0) {
				int temp16 = 0;
				temp16 = DataMain.sTrack % 10000;
				cmds[4] = temp16 / 1000 + 48;
				cmds[5] = temp16 % 1000 / 100 + 48;
				cmds[6] = temp16 % 100 / 10 + 48;
				cmds[7] = temp16 % 10 + 48;
				temp16 = DataMain.sPlayTime / 60 % 60;

				cmds[8] = 32;
				cmds[9] = (temp16 /10) + 48;
				cmds[10] = temp16 % 10 + 48;
				cmds[11] = 58;
				temp16 = DataMain.sPlayTime % 60;
				cmds[12] = temp16 /10 + 48;
				cmds[13] = temp16 % 10 + 48;
			}
			break;
		case 10:

			break;
		default:
			break;
		}
		int[] data = new int[16];
		data[0] = 0xe3;
		// lent is always 15, so all of cmds is copied; the byte cast turns values above 0x7F, such
		// as 0xd2, into negative ints.
		int lent = data.length > 15 ? 15 : data.length;
		for (int t = 0; t < lent; t++) {
			data[t + 1] = (byte)cmds[t];
			
		}
		ToolkitDev.writeMcu(data);
	}

	/**
	 * Uses the same frame layout as CarDisNormal; mute, or a target volume of 0, writes a fixed
	 * four-character word, and otherwise a three-character label is followed by the level at
	 * positions 7 and 8, with position 7 left blank below 10.
	 */
	void CarDisVolume() {
		int len = 15;
		int[] cmds = new int[len];

		Vol_dis_cnt = 4;
		for (int i = 0; i < cmds.length; i++) {
			cmds[i] = 0x20;
		}

		cmds[0] = 0x0d;
		cmds[1] = 0xd2;
		cmds[2] = CarDisSourceIdGet();
		if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {// 静音
			cmds[3] = 77;
			cmds[4] = 85;
			cmds[5] = 84;
			cmds[6] = 69;
		} else {// 音量大小
			cmds[3] = 0x56;
			cmds[4] = 0x4f;
			cmds[5] = 0x4c;
			if (DataSound.sVolDst >= 10)
				cmds[7] = DataSound.sVolDst / 10 + 0x30;
			cmds[8] = DataSound.sVolDst % 10 + 0x30;
		}

		int[] data = new int[16];
		data[0] = 0xe3;
		int lent = data.length > 15 ? 15 : data.length;
		for (int t = 0; t < lent; t++) {
			data[t + 1] = (byte)cmds[t];
		}
		ToolkitDev.writeMcu(data);
	}
	/**
	 * Sends up to 19 bytes of the text, in the platform default charset, from index 3 of a 23-int
	 * frame; the rest stays 0, and null is sent as empty text.
	 */
	private void NavCmd(int cmd, String str) {
		if (str == null) {
			str = "";
		}
		byte[] strs = str.getBytes();
		int[] data = new int[23];
		data[0] = 0xe3;
		data[1] = 20;
		data[2] = cmd;
		int lent = strs.length > 19 ? 19 : strs.length;
		for (int t = 0; t < lent; t++) {
			data[t + 3] = strs[t];
		}
		ToolkitDev.writeMcu(data);
	}
	
	/**
	 * The text starts at index 4, so index 3 is always 0, and it is cut to 12 bytes.
	 */
	private void id3Cmd(byte cmd, String str) {
		if (str == null) {
			str = "";
		}
		byte[] strs = str.getBytes();
		int[] data = new int[16];
		data[0] = 0xe3;
		data[1] = 13;
		data[2] = cmd;
		int lent = strs.length > 12 ? 12 : strs.length;
		for (int t = 0; t < lent; t++) {
			data[t + 4] = strs[t];
		}
		ToolkitDev.writeMcu(data);
	}

	private Runnable mId3Song = new Runnable() {
		@Override
		public void run() {
			id3Cmd((byte) 0xe2, DataMain.sId3Title);
		}
	};

	Runnable mAccOnOff = new Runnable() {
		@Override
		public void run() {
			// Runs on ACC on: it starts the one-second light restore with five ticks and resets
			// both rotary counters, so the first knob frame is counted from zero.
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 5;
			turnvalue = 0;
			turnvalue2 = 0;
		}
	};
	
	/**
	 * Navigation state from the broadcast receiver, read by WriteGpsinfo and mGpsAngle; distances
	 * are multiplied by 10 before sending.
	 */
	String CUR_ROAD_NAME = "";
	String NEXT_ROAD_NAME = "";
	int ROUTE_REMAIN_DIS = 0;
	int SEG_REMAIN_DIS = 0;
	int direction = 0;
	int ROUTE_ALL_TIME = 0;
	int Percent = 0;
	int ICON = 0;
	int Road_guide = 0;
	int Gps_enable = 1;
	int Gps_state = 0xFF;

	/**
	 * Outside route guidance, turns the GPS angle into one of eight sectors, for example 100
	 * degrees gives 0x01, and sends the guidance frame only when the sector differs from the last
	 * one sent.
	 */
	private Runnable mGpsAngle = new Runnable() {
		@SuppressWarnings("static-access")
		@Override
		public void run() {
				    	if(Road_guide == 0){
						bear = DataMain.sGpsAngle;
						if ((bear<= 22.5 && bear >= 0)
								|| (bear >= 337.5 && bear <= 360)){
							New_bear = 0x07;
						} else if (bear > 22.5 && bear < 67.5) {
							New_bear = 0x08;
						} else if (bear >= 67.5 && bear <= 112.5) {
							New_bear = 0x01;
						} else if (bear > 112.5 && bear < 157.5) {
							New_bear = 0x02;
						} else if (bear >= 157.5 && bear <= 202.5) {
							New_bear = 0x03;
						} else if (bear > 202.5 && bear < 247.5) {
							New_bear = 0x04;
						} else if (bear >= 247.5 && bear <= 292.5) {
							New_bear = 0x05;
						} else if (bear > 292.5 && bear < 337.5) {
							New_bear = 0x06;
						} else
							New_bear = 0x03;
				    	  if(New_bear != Old_bear && ICON >= 0 && ICON < IconID.length)
				    	  {
				    	int Sec_remain = SEG_REMAIN_DIS*10;
				    	int Route_remaion = ROUTE_REMAIN_DIS*10;
						// Frame layout: enable and guidance flags in bit 7, segment and route
						// distance as 32-bit big-endian, then direction, remaining time as hours
						// and minutes given twice, and the mapped icon.
						ToolkitDev.writeMcu(new int[]{227,  19,  228,  (byte) (Gps_enable<<7),  (byte) (Road_guide<<7), Sec_remain >>24&255, Sec_remain >>16&255, Sec_remain >>8&255, Sec_remain&255, 0x00, Route_remaion>>24&255, Route_remaion>>16&255, 
								                      Route_remaion>>8&255, Route_remaion&255, New_bear, ROUTE_ALL_TIME/3600, (ROUTE_ALL_TIME%3600)/60, ROUTE_ALL_TIME/3600, (ROUTE_ALL_TIME%3600)/60, IconID[ICON] ,   0x00, 0x00 });
						Old_bear = New_bear;
				    	  }
					}
			}
	};

	private float bear = 0;
	/**
	 * 0xff matches no sector, so resetting Old_bear forces the next angle event to send.
	 */
	private int Old_bear = 0xff;
	private int New_bear = 0xff;
	
	/**
	 * Fires 20 seconds after the last guidance update for ids other than 2 and 3; it clears both
	 * flags and sends one last frame.
	 */
	private final Runnable mUpdateRemove = new Runnable() {
		@Override
		public void run() {
			Gps_enable = 0;
			Road_guide = 0;
		    WriteGpsinfo();
		}
	};
	
	private class ReceiverBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle bundle = intent.getExtras();
			try {
				if ("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action)) {
					int openstate = 0;
					if (bundle != null) {
						// The navigation state codes here select cruise mode (guide flag 0) or
						// guidance mode (guide flag 1); for ids 2 and 3 with ACC on, cruise also
						// queues a forced angle send after 1000 ms.
						if (bundle.getInt("KEY_TYPE") == 10019) {
							int state = bundle.getInt("EXTRA_STATE");
							switch (state) {
							case 2:
							case 9:
							case 11:
							case 12:
							case 39:
								Gps_enable = 1;
								Road_guide = 0;
								openstate = 1;
								if (DataCanbus.sCanbusId_H == 2 || DataCanbus.sCanbusId_H == 3) {
									if(DataMain.sAccOn == 1){
									Old_bear = 0xff;	
						            HandlerHelper.postDelayed(HandlerRemove.getInstance(), mGpsAngle, 1000);
									}
								}
								break;
							case 8:
							case 10:
								Gps_enable = 1;
								Road_guide = 1;
								openstate = 1;
								break;
							}
						}
						if (bundle.getInt("KEY_TYPE") == 10001) {
							// The next road name is sent only when it changes and is not null.
							if (!NEXT_ROAD_NAME.equals(bundle.getString(
									"NEXT_ROAD_NAME")) && bundle.getString("NEXT_ROAD_NAME") != null) {
								NEXT_ROAD_NAME = bundle.getString("NEXT_ROAD_NAME");
								NavCmd(0xe5, NEXT_ROAD_NAME);
							}
							if (SEG_REMAIN_DIS != bundle.getInt("SEG_REMAIN_DIS")) {
								SEG_REMAIN_DIS = bundle.getInt("SEG_REMAIN_DIS");
								openstate = 1;
							}
							if (ROUTE_REMAIN_DIS != bundle
									.getInt("ROUTE_REMAIN_DIS")) {
								ROUTE_REMAIN_DIS = bundle.getInt("ROUTE_REMAIN_DIS");
								// Guidance is switched back on only when more than 100 remains on
								// the route and ACC is on.
								if(Gps_enable == 0){
									if(ROUTE_REMAIN_DIS > 100 && DataMain.sAccOn == 1){
										Gps_enable = 1;
										Road_guide = 1;
										  }
								}
								if (bundle.getInt("ROUTE_ALL_DIS") != 0) {
									// Share of the route already covered, for example a total of
									// 10000 with 2500 left gives 75.
									Percent = ((bundle.getInt("ROUTE_ALL_DIS") - bundle.getInt("ROUTE_REMAIN_DIS")) * 100) / bundle.getInt("ROUTE_ALL_DIS");
								}
								openstate = 1;
							}
							if (direction != bundle.getInt("CAR_DIRECTION")) {
								direction = bundle.getInt("CAR_DIRECTION");
								openstate = 1;
							}
							if (ROUTE_ALL_TIME != bundle.getInt("ROUTE_REMAIN_TIME")) {
								ROUTE_ALL_TIME = bundle.getInt("ROUTE_REMAIN_TIME");
								openstate = 1;
							}
							if (ICON != bundle.getInt("ICON")) {
								ICON = bundle.getInt("ICON");
								// An icon of 2 or more also switches guidance on.
								if(ICON >=2){
									Gps_enable = 1;
									Road_guide = 1;
								}
								openstate  =1;
								}
						}
						// Any changed field resends the frame; for ids other than 2 and 3 the
						// 20-second timeout is restarted, so it runs from the last change.
						if (openstate == 1) {
							WriteGpsinfo();
							if (DataCanbus.sCanbusId_H != 2 && DataCanbus.sCanbusId_H != 3){
								HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), mUpdateRemove);
								HandlerHelper.postDelayed(HandlerRemove.getInstance(), mUpdateRemove, 20000);
							}
						}
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Values above 360 are reduced modulo 360, and negative ones wrap, for example -30 becomes 330
	 * and gives 0x06; after this every value falls in a sector, so the starting 15 is never
	 * returned.
	 */
	private int Get_gps_Direction(int direction) {
		int dir = 15;
		if (direction > 360) {
			direction %= 360;
		}
		if (direction < 0) {
			direction = 360 - Math.abs(direction % 360);
		}
		if ((direction <= 22.5 && direction >= 0)
				|| (direction >= 337.5 && direction <= 360)) {
			dir = 0x07;
		} else if (direction > 22.5 && direction < 67.5) {
			dir = 0x08;
		} else if (direction >= 67.5 && direction <= 112.5) {
			dir = 0x01;
		} else if (direction > 112.5 && direction < 157.5) {
			dir = 0x02;
		} else if (direction >= 157.5 && direction <= 202.5) {
			dir = 0x03;
		} else if (direction > 202.5 && direction < 247.5) {
			dir = 0x04;
		} else if (direction >= 247.5 && direction <= 292.5) {
			dir = 0x05;
		} else if (direction > 292.5 && direction < 337.5) {
			dir = 0x06;
		} 
		return dir;
	}


	private void WriteGpsinfo() {
		// Nothing is sent unless ICON can index IconID and either guidance is on or a direction
		// has been received.
		boolean isCmd = ICON >= 0 && ICON < IconID.length
				&& (Road_guide != 0 || direction != 0);
        if (!isCmd) {
            return;
		}
		int Sec_remain = SEG_REMAIN_DIS*10;
		int Route_remaion = ROUTE_REMAIN_DIS*10;
		ToolkitDev.writeMcu(new int[]{227,  19,  228,  (byte) (Gps_enable<<7),  (byte) (Road_guide<<7), Sec_remain >>24&255, Sec_remain >>16&255, Sec_remain >>8&255, Sec_remain&255, 0x00, Route_remaion>>24&255, Route_remaion>>16&255, 
					Route_remaion>>8&255, Route_remaion&255, Get_gps_Direction(direction), ROUTE_ALL_TIME/3600, (ROUTE_ALL_TIME%3600)/60, 
					ROUTE_ALL_TIME/3600, (ROUTE_ALL_TIME%3600)/60, IconID[ICON] ,   0x00, 0x00 });
	}

	/**
	 * Stores the three light channels under keys 1 to 3.
	 */
	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);

	final private int CAR_AMLIGHT_R_VALUE = 1;
	final private int CAR_AMLIGHT_G_VALUE = 2;
	final private int CAR_AMLIGHT_B_VALUE = 3;

	
	@Override
	public void in() {
		mSph.addTick();
		// The 500 ms request tick is only started in portrait orientation, while out() removes it
		// in every case.
		if(App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			HandlerCanbus.add500msTick(mRequestData);
		}
		
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		
		CANBUS_INFO.mExistRotating = 1;
		
		// Id 2 hides the canbus app, id 3 shows it and both list 0x42 as the supported air-control
		// value; id 4 hides it and drops the outside-temperature flag.
		if(DataCanbus.sCanbusId_H == 2 || DataCanbus.sCanbusId_H == 3){
			if(DataCanbus.sCanbusId_H == 2)
			{
				CANBUS_INFO.mAppShow = null;
			}else if(DataCanbus.sCanbusId_H == 3)
			{
				CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
			}
			CANBUS_INFO.mAirControlSupport = new int[] { 0x42 };
		}
		else if(DataCanbus.sCanbusId_H ==4){
			 CANBUS_INFO.mAppShow =null;
			 CANBUS_INFO.mExistTempOut = 0;
		}else {
		 CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		}
		
		mReceiverBroadCast = new ReceiverBroadCast();
		IntentFilter filter = new IntentFilter();
		filter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
		App.getInstance().registerReceiver(mReceiverBroadCast, filter);
		
		// Sends the guidance frame once with the current state before the notifications are
		// attached.
		WriteGpsinfo();
		EventUtil.NE_GPS_ANGLE.addNotify(mGpsAngle, 1);
		EventMain.NE_ID3_TITLE.addNotify(mId3Song, 1);
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		HandlerCanbus.addSecondTick(mCarDisNormal);
		EventSound.NE_VOL_SRC.addNotify(mCarDisVolume, 0);
		EventSound.NE_MUTE_SRC.addNotify(mCarDisVolume, 0);
		EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
		EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);
		EventUtil.NE_GPS_SPEED.addNotify(mNotifyGpsSpeed, 0);
	}

	private Runnable mNotifyGpsSpeed = new Runnable() {
		@Override
		public void run() {
			HandlerCanbus.update(U_PRECISION_SPEED, new int[]{DataMain.sGpsSpeed});
		}
	};

    /**
     * Reverses in(): it drops the ticks and notifications and unregisters the receiver.
     */
    @Override
    public void out() {
		HandlerCanbus.remove500msTick(mRequestData);
        HandlerCanbus.removeSecondTick(mCarDisNormal);
        EventSound.NE_VOL_SRC.removeNotify(mCarDisVolume);
        EventSound.NE_MUTE_SRC.removeNotify(mCarDisVolume);
        EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
        EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
        EventUtil.NE_GPS_ANGLE.removeNotify(mGpsAngle);
        EventMain.NE_ID3_TITLE.removeNotify(mId3Song);
		EventUtil.NE_GPS_SPEED.removeNotify(mNotifyGpsSpeed);
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
        if(mReceiverBroadCast != null){
        	App.getInstance().unregisterReceiver(mReceiverBroadCast);
        }
    }

	

	/**
	 * Publishes the three channels, sends them to the car and writes each one to preferences only
	 * when it differs from the stored value, which defaults to 0 for that comparison.
	 */
	private void setCarAMLightOn(int rValue ,int gValue ,int bValue) {
		
		HandlerCanbus.update(U_LIGHT_R_VALUE, new int[]{rValue});
		HandlerCanbus.update(U_LIGHT_G_VALUE, new int[]{gValue});
		HandlerCanbus.update(U_LIGHT_B_VALUE, new int[]{bValue});
		ToolkitDev.writeMcu(new int[]{0xe3, 4,  0x6f, 0x01, rValue, gValue, bValue});

		mCarAmLightRValue = rValue;
		if (mSph.get(CAR_AMLIGHT_R_VALUE, 0) != mCarAmLightRValue) {
			mSph.putDelay(CAR_AMLIGHT_R_VALUE, mCarAmLightRValue);
		}
		mCarAmLightGValue = gValue;
		if (mSph.get(CAR_AMLIGHT_G_VALUE, 0) != mCarAmLightGValue) {
			mSph.putDelay(CAR_AMLIGHT_G_VALUE, mCarAmLightGValue);
		}
		mCarAmLightBValue = bValue;
		if (mSph.get(CAR_AMLIGHT_B_VALUE, 0) != mCarAmLightBValue) {
			mSph.putDelay(CAR_AMLIGHT_B_VALUE, mCarAmLightBValue);
		}
	}

	/**
	 * Commands 0 to 2 send bit 0 of ints[0] as a setting with sub-ids 9, 10 and 11; 3 syncs the
	 * clock; 4 sets the ambient light from ints[0..2].
	 */
	@Override
	public void cmd(int cmd, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		switch (cmd) {
		case 0:
			if (intsOk(ints, 1)) {
				ToolkitDev.writeMcu(0xe3, 2, 0x4c, 9, ints[0] & 1);
			}
			break;
		case 1:
			if (intsOk(ints, 1)) {
				ToolkitDev.writeMcu(0xe3, 2, 0x4c, 10, ints[0] & 1);
			}
			break;
		case 2:
			if (intsOk(ints, 1)) {
				ToolkitDev.writeMcu(0xe3, 2, 0x4c, 11, ints[0] & 1);
			}
			break;

		case 3:
			CarTims_set();
			break;
		case 4:
            setCarAMLightOn(ints[0], ints[1], ints[2]);
			break;
		default:
			break;
		}
	}
	
	private void CarTims_set() {
		Time t = new Time(Time.getCurrentTimezone());
		t.setToNow();
		byte format = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1
				: 0);
		// The year is sent as an offset from 2000, and the month gets 1 added because Time counts
		// months from 0.
		byte year = (byte) (t.year - 2000);
		byte month = (byte) (t.month + 1);
		byte day = (byte) t.monthDay;
		byte hour = (byte) t.hour;
		byte minute = (byte) t.minute;
		ToolkitDev.writeMcu(new int[] {227,  10,  (byte) 0xcb,  0, hour,  minute,  0,  0,  format, year, month, day, 0x02 });

	}
	
	/**
	 * Sent every 500 ms while registered, as a fixed request frame.
	 */
	private Runnable mRequestData = new Runnable() {
		@Override
		public void run() {
			ToolkitDev.writeMcu(227,  2,  10,  1, 50);
		}
	};

	@Override
	public ModuleObject get(int cmd, int[] ints, float[] floats,
			String[] strings) throws RemoteException {
		return null;
	}

	int Recvflag = 0;
	@Override
	public void register(IModuleCallback callback, int what, int flg)
			throws RemoteException {
		// Answers a new subscriber at once with the cached value of any id below U_CNT_MAX, and
		// ignores ids outside that range.
		if (what >= 0 && what < U_CNT_MAX) {
			ModuleCallbackList.update(callback, what,
					new int[] { DataCanbus.DATA[what] });
		}

	}
	/**
	 * Started by mAccOnOff with Recvflag 5; ticks with 4, 3, 2 and 1 resend the stored colours,
	 * default 128 each, while ACC is on, and the tick at 0 removes itself and resets the count to
	 * 5.
	 */
	Runnable CONTROL_CAR_ACCON = new Runnable() {

		@Override
		public void run() {
			Recvflag--;
			if (Recvflag > 0) {
				if (DataMain.sAccOn != 1) {
					return;
				}
				setCarAMLightOn(mSph.get(CAR_AMLIGHT_R_VALUE, 128), mSph.get(CAR_AMLIGHT_G_VALUE, 128), mSph.get(CAR_AMLIGHT_B_VALUE, 128));
			} else {
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;
			}
		}
	};
	byte Longtime = 0;
	/**
	 * Moves Longtime up on every tick; once it passes 5 the tick removes itself and clears
	 * Longtime, which lets a key still held in frame 0x72 send another press.
	 */
	private Runnable CONTROL_BUTTOM_LONG = new Runnable() {

		@Override
		public void run() {
			    Longtime++;
                if(Longtime>5){
                	HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
                	Longtime = 0;
                }
		}
	};
}
