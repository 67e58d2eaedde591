/*
 * Decodes frames from a car's CAN adapter into numbered data slots and UI actions, and turns app
 * requests into MCU writes. onHandle switches on the frame type at indexStart+1. It pulls bit
 * fields from the payload and publishes them with HandlerCanbus.update. It also drives the reverse
 * and 360 camera screens, radar, outside temperature and steering-key events. in() registers an
 * ACC-on listener plus 500 ms and 100 ms ticks, and out() removes each of them. After ACC on, a 1
 * s tick replays the persisted settings to the MCU for nine ticks, then sets Recvflag to 11, which
 * enables handling of frame 0x62.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import app.DataApp;
import app.ObjApp;
import app.ToolkitApp;

import base.event.KeyEventManager;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import java.util.Locale;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.log.LogType;

public class CAR_0444_HCX_Screen_All extends CanbusBase{

	/**
	 * Slot ids 98 to 166 belong to this module; onHandle also writes literal slot numbers below 98
	 * and a few above U_CNT_MAX (1031, 1038).
	 */
	public static final int U_CAR_LIGHT_NEAR = 98;

	public static final int U_CAR_LIGHT_FAR = 99;

	public static final int U_CAR_LIGHT_LEFT = 100;

	public static final int U_CAR_LIGHT_RIGHT = 101;

	/**
	 * Filled from frame 0x12 as bits 7-6 of byte indexStart+8, the same bits also published as
	 * U_CARINF_D12_D6_B76.
	 */
	public static final int U_CAR_BELT_STATE = 102;
	public static final int U_CAR_FOOTBRAKE_STATE = 103;
	public static final int U_CAR_HANDBRAKE_STATE = 104;
	/**
	 * Both speed slots are 16-bit values assembled high byte first in the 0x16 case.
	 */
	public static final int U_CAR_CUR_SPEED = 105;
	public static final int U_CAR_OIL_REMAINED = 106;
	public static final int U_CAR_EN_SPEED = 107;
	public static final int U_CAR_TOTAL_MILE = 108;
	//D12
	public static final int U_CARINF_D12_D5_B70 = 109;
	public static final int U_CARINF_D12_D6_B76 = 110;
	public static final int U_CARINF_D12_D6_B54 = 111;
	//D47
	public static final int U_CARINF_D47_D0_B70 = 112;
	/**
	 * Written by SetCarSplitOn and SetCarUiOn respectively when the setting changes or is replayed
	 * after ACC on.
	 */
	public static final int U_CARSET_BACKCAR_TYPE = 113;
	public static final int U_CARSET_SPLIT_ONOFF = 114;
	public static final int U_CARSET_CARUI_ONOFF = 115;
	/**
	 * Receives the whole byte indexStart+4 of frame 0x12.
	 */
	public static final int U_CARINF_D12_D2_B70 = 116;
	public static final int U_CARSET_AUX_CH_CHANGE = 117;
	public static final int U_CARSET_D1_D0_B6 = 118;
	public static final int U_CARSET_D1_D0_B7 = 119;
	/**
	 * This group is filled from frame 0x52; the T-suffixed ones only for the matching sub-type
	 * nibbles in byte indexStart+2.
	 */
	public static final int U_CARINF_D52_D0_B74 = 120;
	public static final int U_CARINF_D52_D0_B30 = 121;
	public static final int U_CARINF_D52_D1_B70 = 122;
	public static final int U_CARINF_D52_D2_B70 = 123;
	public static final int U_CARINF_D52_D3_B76 = 124;
	public static final int U_CARINF_D52_D3_B54 = 125;
	public static final int U_CARINF_D52_D3_B32 = 126;
	public static final int U_CARINF_D52_D3_B10 = 127;
	public static final int U_CARINF_D52_D4_B76 = 128;
	public static final int U_CARINF_D52_D4_B54 = 129;
	public static final int U_CARINF_D52_D4_B32 = 130;
	public static final int U_CARINF_D52_D5_B7 = 131;
	public static final int U_CARINF_D52_D5_B6= 132;
	public static final int U_CARINF_D52_D5_B30 = 133;
	public static final int U_CARINF_D52_D6_B76 = 134;
	public static final int U_CARINF_D52_D6_B54 = 135;
	public static final int U_CARINF_D52_D6_B32 = 136;
	public static final int U_CARINF_D52_T01_D8_B70 = 137;
	public static final int U_CARINF_D52_T02_D8_B70 = 138;
	public static final int U_CARINF_D52_T03_D8_B70 = 139;
	public static final int U_CARINF_D52_T03_D9_B70 = 140;
	public static final int U_CARINF_D52_T03_D10_B70 = 141;
	public static final int U_CARINF_D52_T03_D11_B70 = 142;
	public static final int U_CARINF_D52_T03_D12_B70 = 143;
	public static final int U_CARINF_D52_T03_D13_B70 = 144;
	public static final int U_CARINF_D52_T03_D14_B70 = 145;
	public static final int U_CARINF_D52_T0F_D8_B7 = 146;
	public static final int U_CARINF_D52_T0F_D8_B6 = 147;
	/**
	 * Receives a String rather than an int array, built from the variable-length tail of a 0x52
	 * sub-type 0x0F frame.
	 */
	public static final int U_CARINF_D52_T0F_STR = 148;
	public static final int U_CARINF_D52_T10_D8_B70 = 149;
	public static final int U_CARINF_D52_T10_D9_D10 = 150;
	public static final int U_CARINF_D52_T10_D11_B7 = 151;
	public static final int U_CARINF_D52_T20_D8_B70 = 152;
	public static final int U_CARINF_D52_T20_D10_B70 = 153;
	public static final int U_CARINF_D52_T20_D12_B70 = 154;
	public static final int U_CARINF_D52_T20_D13_B70 = 155;
	public static final int U_CARINF_D52_T40_D10_B70 = 156;
	public static final int U_CARINF_D52_T40_D12_B70 = 157;
	public static final int U_CARINF_D52_T40_D13_B70 = 158;
	public static final int U_CARINF_D52_T50_D9_B70 = 159;
	public static final int U_CARINF_D52_T50_D11_B70 = 160;
	public static final int U_CARINF_D52_T50_D12_B70 = 161;
	public static final int U_CARINF_D52_T50_D13_B70 = 162;
	/**
	 * Reset to 0 only by cmd case 10; nothing in this class sets it to another value.
	 */
	public static final int U_CARINF_D52_SHOW_FLAG = 163;
	public static final int U_CAR_VOICE_ANDROID = 164;
	public static final int U_CAR_LEXUS_UI_TOP = 165;
	/**
	 * Set to 1 when reverse or 360 view turns on while the host camera is disabled, and back to 0
	 * when both turn off.
	 */
	public static final int U_CAR_BACKCAR_UI = 166;

	/**
	 * register() only answers slot ids strictly below this bound.
	 */
	public static final int U_CNT_MAX = 167;

	/**
	 * Static copies of the persisted settings; only mCarVoiceAndroid is read back, to gate the
	 * voice keys in onHandle.
	 */
	private static int mCarVoiceAndroid = 0;
	private static int mBackCarType = 1;
	private static int mCarSplitOn = 0;
	private static int mCarUiOn = 1;
	private static int mCarScreenType = 1;
	private static int mCarAuxChange = 0;
	/**
	 * Index into KeyCanKeyTable of the key last pressed, so the release frame can send the same
	 * event code; 0xff means no press is pending.
	 */
	int TemCanKey = 0xff;
	/**
	 * Raw code of the most recent 0x22 key frame, kept across frames.
	 */
	int CanKey = 0xff;
	/**
	 * Rows map a CAN key code (column 0) to the code passed to HandlerAnalysis.keyEvent (column
	 * 1). Codes with their own case in onHandle (0x04, 0x05, 129, 130, 145, 146) never send from
	 * this table, though the lookup loop still records their row in TemCanKey.
	 */
	int[][] KeyCanKeyTable = {
			{ 1, 12 },
			{ 2, 3 },
			{ 3, 4 },
			{ 4, 8 },
			{ 5, 7 },
			{ 6, 12 },
			{ 9, 2 },
			{ 0x10, 1 },
			{ 0x11, 13 },
			{ 0x12, 18 },
			{ 0x13, 24 },
			{ 0x14, 54 },
			{ 0x15, -1 },
			{ 0x16, -1 },
			{ 0x17, -1 },
			{ 0x18, 58 },
			{ 0x19, 26 },
			{ 0x20, 5 },
			{ 0x21, 34 },
			{ 0x22, 35 },
			{ 0x23, 32 },
			{ 0x24, 33 },
			{ 0x25, 29 },
			{ 0x26, 6 },
			{ 0x27, 5 },
			{ 0x28, 5 },
			{ 0x40, 62 },
			{ 129, -1 },
			{ 130, -1 },
			{ 145, -1 },
			{ 146, -1 },
	};

	/**
	 * Last reverse state from frame 0x61 and last 360-view bit from frame 0x12; each transition is
	 * judged on the pair, so either one on keeps the camera UI open.
	 */
	int mbackCar = 0;
	int m360ViewCar = 0;
	/**
	 * True only while this module itself opened the camera app, so it only restores the ignore
	 * property for a jump it made.
	 */
	boolean jumpbackcarui = false;
	boolean jump360carui = false;

	int SrcVolPre = 0;
	/**
	 * Last UI state byte from frame 0x62.
	 */
	int caruistate = -1;
	/**
	 * 0 before the first ACC on; counts down from 10 while settings are replayed; 11 once the
	 * replay is over, which is the only value that lets frame 0x62 act.
	 */
	int Recvflag = 0;

	/**
	 * Runs on each ACC-on notification: it restarts the replay countdown and resets cntnum so the
	 * 200 ms reverse poll starts a fresh even/odd phase.
	 */
	Runnable mAccOnOff = new Runnable() {

		@Override
		public void run() {
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 10;
			cntnum = 0;
		}
	};
	
	// after ACC on, resend the ACC state and the saved settings once a second until Recvflag runs out
	Runnable CONTROL_CAR_ACCON = new Runnable() {
		@Override
		public void run() {
			// Trace: starting at 10 the tick sees 9 down to 1 and sends nine times, then sees 0,
			// unregisters itself and sets 11.
			Recvflag--;
			if (Recvflag > 0) {
				// The ACC state is sent on every countdown tick, even when ACC has gone off again.
				ToolkitDev.writeMcu(0xE3,1,0x81,DataMain.sAccOn);
				if(DataMain.sAccOn == 1){
					// Each stored setting is re-applied through its setter; because the value was
					// just read from the store, the setters' change checks find nothing to
					// persist.
					SetCarBackType(mSph.get(CAR_BACK_TYPE, 1));
					SetCarSplitOn(mSph.get(CAR_SPLIT_ON, 0));
					SetCarUiOn(mSph.get(CAR_UI_ON, 1));
					SetCarScreenType(mSph.get(CAR_SCREEN_TYPE, 0));
					SetCarAUXChange(mSph.get(CAR_AUX_CH_CHANGE, 0));
					setCarVoiceAndroid(mSph.get(CAR_VOICE_ANDROID_SET, 0));
					// The adapter id picks the second byte of the 0x94 command; an id not listed
					// sends no 0x94 command.
					switch (DataCanbus.sCanbusId) {
						case 983486:
							ToolkitDev.writeMcu(0xE3,2,0x94,0x00,0x00);
							break;
						case 1049022:
							ToolkitDev.writeMcu(0xE3,2,0x94,0x21,0x00);
							break;
						case 1114558:
							ToolkitDev.writeMcu(0xE3,2,0x94,0x22,0x00);
							break;
						case 1442238:
							ToolkitDev.writeMcu(0xE3,2,0x94,0x30,0x00);
							break;
						case 1507774:
							ToolkitDev.writeMcu(0xE3,2,0x94,0x31,0x00);
							break;
						case 1573310:
							ToolkitDev.writeMcu(0xE3,2,0x94,0x32,0x00);
							break;
						case 1638846:
							ToolkitDev.writeMcu(0xE3,2,0x94,0x33,0x00);
							break;
						case 7012796:
							ToolkitDev.writeMcu(0xE3,2,0x94,0x10,0x00);
							break;
					}
					// Sent only while the car UI is not the top screen.
					if(JumpPage.isCarUiTop() == false){
						ToolkitDev.writeMcu(0xE3, 2, 0x92, 0, 0);
					}
				}
			} else {
				// Unregistering here ends the replay; 11 distinguishes "finished" from the initial
				// 0.
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 11;
			}
		}
	};

	/**
	 * Keys used with this store are the small int constants below; in() and out() add and remove
	 * its tick.
	 */
	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(this.getClass().getSimpleName(), 32);
	private final int CAR_BACK_TYPE = 1;
	private final int CAR_SPLIT_ON = 2;
	private final int CAR_UI_ON = 3;
	private final int CAR_SCREEN_TYPE = 4;
	private final int CAR_AUX_CH_CHANGE = 5;
	private final int CAR_VOICE_ANDROID_SET = 15;

	/**
	 * Set by cmd case 6; any value other than 1 stops the 500 ms request in mGetD16info.
	 */
	int statget = 0;
	private Runnable mGetD16info = new Runnable() {

		@Override
		public void run() {
			if(statget == 1){
				ToolkitDev.writeMcu(0xE3, 1, 0x90, 0x16);
			}
		}
	};
	/**
	 * Incremented every 100 ms by mCarBack, so the reverse-state request goes out on even counts
	 * only, about every 200 ms.
	 */
	int cntnum = 0;
	private Runnable mCarBack = new Runnable() {

		@Override
		public void run() {
			cntnum++;
			if(cntnum%2 == 0){
			// The request is sent while host reverse is active, while the named camera app is on
			// top, or while the boolean system property is true.
			if((DataMain.sHostBackcar == 1) ||
			JumpPage.isAppTop("com.valdetra.fourcamera2") ||
			(SystemProperties.getBoolean("persist.lsec.fourcamera2.show",
							false ))){
				ToolkitDev.writeMcu(0xE3,1,0x90,0x61);
			}
			}
		}
	};

	@Override
	public void onHandle(byte[] data, int indexStart, int length){

		switch (data[indexStart + 1]) {
			case 0x12://d18
				// With the driver on the right, bits 7 and 6 of byte indexStart+6 swap between
				// slots 1 and 2.
				if (DataCanbus.sDriverOnRight == 0) {
					HandlerCanbus.update(1,new int[] {(data[indexStart + 6] >> 7) & 0x01});
					HandlerCanbus.update(2,new int[] {(data[indexStart + 6] >> 6) & 0x01});
				}else{
					HandlerCanbus.update(1, new int[] {(data[indexStart + 6] >> 6) & 0x01});
					HandlerCanbus.update(2, new int[] { (data[indexStart + 6] >> 7) & 0x01 });
				}
				
				HandlerCanbus.update(3,new int[] {(data[indexStart + 6] >> 5) & 0x01});
				HandlerCanbus.update(4,new int[] {(data[indexStart + 6] >> 4) & 0x01});
				HandlerCanbus.update(5,new int[] {(data[indexStart + 6] >> 3) & 0x01});
				// The whole byte is published, not a single bit.
				HandlerCanbus.update(U_CAR_HANDBRAKE_STATE,new int[] {(data[indexStart + 5]) & 0xff});
				HandlerCanbus.update(U_CAR_OIL_REMAINED,new int[] {(data[indexStart + 7]) & 0xff});
				HandlerCanbus.update(U_CAR_BELT_STATE,new int[] { ((data[indexStart + 8] >> 6) & 0x03) });
				HandlerCanbus.update(U_CAR_LIGHT_NEAR, new int[] {(data[indexStart + 10]) & 0xff});
				HandlerCanbus.update(U_CARINF_D12_D2_B70,new int[] {(data[indexStart + 4]) & 0xff});
				HandlerCanbus.update(U_CARINF_D12_D5_B70,new int[] { data[indexStart + 7] & 0xFF });
				HandlerCanbus.update(U_CARINF_D12_D6_B76,new int[] { (data[indexStart + 8] >> 6) & 0x03 });
				HandlerCanbus.update(U_CARINF_D12_D6_B54,new int[] { (data[indexStart + 8] >> 4) & 0x03 });

				// Bit 3 of byte indexStart+8 is acted on only when it changes, so a repeated frame
				// does not reopen or close the camera UI.
				if(m360ViewCar != ((data[indexStart + 8] >> 3) & 0x01)){
					m360ViewCar = (data[indexStart + 8] >> 3) & 0x01;
					// 0 means this module switches to the camera app itself; 1 hands the combined
					// state to ArmBackCar, and then only if HandlerCanbus.has360() is true.
					if(DataMain.sHostbackcarEnable == 0){
						if((mbackCar == 1)||(m360ViewCar == 1)){
							HandlerCanbus.update(U_CAR_BACKCAR_UI, new int[] {1});
							if(!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)){
							jumpbackcarui = true;
							// The property is set before the 200 ms sleep and the jump;
							// threadSleep blocks the thread running onHandle for that time.
							SystemProperties.set("persist.lesc.video.ignore","true");
							ToolkitApp.threadSleep(200);
							JumpPage.carUI();
							}
						}else if((mbackCar == 0)&&(m360ViewCar == 0)){
							// In this path the slot is cleared only when the camera app is on top
							// and this module opened it, while the 0x61 path clears it
							// unconditionally.
							if(JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)){
							if(jumpbackcarui == true){
							HandlerCanbus.update(U_CAR_BACKCAR_UI, new int[] {0});
							ToolkitApp.threadSleep(350);
							SystemProperties.set("persist.lesc.video.ignore","false");
							}
							}
							jumpbackcarui = false;
						}
					}else if(DataMain.sHostbackcarEnable == 1){
						if(HandlerCanbus.has360() == true){
							if((m360ViewCar == 1)||(mbackCar == 1))
								HandlerCanbus.ArmBackCar(1);
							else if((mbackCar == 0)&&(m360ViewCar == 0))
								HandlerCanbus.ArmBackCar(0);
						}
					}
				}
				// bit 7 is the sign, the low 7 bits the magnitude
				int temp;
				if(((data[indexStart + 9] >> 7)&0x01) == 0x01) {
					// Example: byte 0x85 has bit 7 set and magnitude 5, giving 1000 - 25 = 975;
					// byte 0x0A gives 10 * 5 + 1000 = 1050.
					temp = 1000-((data[indexStart + 9]&0x7f)*5);
				}else{
					temp = (data[indexStart + 9]&0x7f)*5+1000;
				}
				HandlerMain.tempOut2(temp);
				// Lamp state follows the light byte only when sLampletByTime is 0; any nonzero
				// byte counts as on.
				if(DataMain.sLampletByTime == 0){
				if(data[indexStart + 10] != 0){
					HandlerCanbus.ArmLamplet(1);
				}else{
					HandlerCanbus.ArmLamplet(0);
				}
				}
			break;
			case 0x16://d22
				// Speed is big-endian: bytes 0x01 and 0x2C give 300. The same value also goes to
				// slot 1031 and, as {1, speed}, to the callback list under 1049.
				HandlerCanbus.update(U_CAR_CUR_SPEED,new int[] {(data[indexStart + 2] << 8) & 0xff00 | (data[indexStart + 3]) & 0xff});
				HandlerCanbus.update(1031,new int[] {(data[indexStart + 2] << 8) & 0xff00 | (data[indexStart + 3]) & 0xff});
				int speedvalue = (data[indexStart + 2] << 8) & 0xff00 | (data[indexStart + 3]) & 0xff ;
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1,speedvalue}, null, null);
				// Bytes indexStart+4 and +5 form the second 16-bit value the same way.
				HandlerCanbus.update(U_CAR_EN_SPEED,new int[] {(data[indexStart + 4] << 8) & 0xff00 | (data[indexStart + 5]) & 0xff});
			break;
			case 0x22://d34button
				 CanKey = data[indexStart + 2] & 0xff;	
				 // B1 is the press state for most keys (1 pressed, 0 released) and a repeat count
				 // for 0x81, 0x82, 0x91 and 0x92.
				 int B1 = data[indexStart + 3] & 0xff;
				 int i = 0;
				// If no row matches, i ends at KeyCanKeyTable.length, which the default branch
				// uses to skip the press.
				for (i = 0; i < KeyCanKeyTable.length; i++) {
					if (CanKey == KeyCanKeyTable[i][0]) {
						if (CanKey != 0) {
							TemCanKey = i;
						}
						break;
					}
				}
				switch (CanKey) {
				case 0x04:
					// Voice keys act only when the stored voice setting is 1, and send press and
					// release together on the press frame.
					if(mCarVoiceAndroid == 1) {
						if ((B1 & 0xff) == 1) {
							HandlerAnalysis.keyEvent(8,0);
							HandlerAnalysis.keyEvent(8,1);
						}
					}
					break;
				case 0x05:
					if(mCarVoiceAndroid == 1) {
						if ((B1 & 0xff) == 1) {
							HandlerAnalysis.keyEvent(7,0);
							HandlerAnalysis.keyEvent(7,1);
						}
					}
					break;
				case 0x30:
					// With the host camera disabled, the key opens the car UI when 360 view is
					// off. When 360 view is on it closes the camera app with key 6, but only if
					// this key had opened it. With the host camera enabled it dispatches an event
					// code chosen by which app is on top.
					if ((B1 & 0xff) == 1) {
						if (DataMain.sHostbackcarEnable == 0) {
							if (m360ViewCar == 0) {
								if(!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
									JumpPage.carUI();
									jump360carui = true;
								}
							} else if (m360ViewCar == 1) {
								if ((jump360carui == true) && (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix))) {
									HandlerAnalysis.keyEvent(6, 0);
									HandlerAnalysis.keyEvent(6, 1);
									jump360carui = false;
								}
							}
						} else {
							if (JumpPage.isAppTop("com.valdetra.fourcamera2")) {
								KeyEventManager.getInstance().disphandleEvent(614);
							} else {
								KeyEventManager.getInstance().disphandleEvent(601);
							}
						}
					}
					break;
				case 0x31:
					// Keys 0x31 to 0x34 share one pattern: open the car UI when the host camera is
					// disabled, otherwise dispatch their own event code.
					if ((B1 & 0xff) == 1) {
						if (DataMain.sHostbackcarEnable == 0) {
							if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
								JumpPage.carUI();
							}
						} else {
							KeyEventManager.getInstance().disphandleEvent(591);
						}
					}
					break;
				case 0x32:
					if ((B1 & 0xff) == 1) {
						if (DataMain.sHostbackcarEnable == 0) {
							if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
								JumpPage.carUI();
							}
						} else {
							KeyEventManager.getInstance().disphandleEvent(592);
						}
					}
					break;
				case 0x33:
					if ((B1 & 0xff) == 1) {
						if (DataMain.sHostbackcarEnable == 0) {
							if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
								JumpPage.carUI();
							}
						} else {
							KeyEventManager.getInstance().disphandleEvent(595);
						}
					}
					break;
				case 0x34:
					if ((B1 & 0xff) == 1) {
						if (DataMain.sHostbackcarEnable == 0) {
							if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
								JumpPage.carUI();
							}
						} else {
							KeyEventManager.getInstance().disphandleEvent(596);
						}
					}
					break;
				case 0x81:
					// Example: B1 = 3 sends three presses then one release; B1 = 0 sends only the
					// release.
					for (int n=0;n<(B1 & 0xff);n++) {
						HandlerAnalysis.keyEvent(31,0);
					}
					HandlerAnalysis.keyEvent(31,1);
					break;
				case 0x82:
					for (int n=0;n<(B1 & 0xff);n++) {
						HandlerAnalysis.keyEvent(30,0);
					}
					HandlerAnalysis.keyEvent(30,1);
					break;
				case 0x91:
					if(mCarVoiceAndroid == 1) {
						for (int n = 0; n < (B1 & 0xff); n++) {
							HandlerAnalysis.keyEvent(7,0);
						}
						HandlerAnalysis.keyEvent(7,1);
					}
					break;
				case 0x92:
					if(mCarVoiceAndroid == 1) {
						for (int n = 0; n < (B1 & 0xff); n++) {
							HandlerAnalysis.keyEvent(8,0);
						}
						HandlerAnalysis.keyEvent(8,1);
					}
					break;
				default:
					// A press sends the mapped code of the row found above; a release sends the
					// mapped code of the row saved in TemCanKey and clears it.
					if ((B1 & 0xff) == 1) {
						if (i < KeyCanKeyTable.length) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1],0);
						}
					} else if ((B1 & 0xff) == 0){
						// 0xff marks that no press is pending, so a second release frame sends
						// nothing. TemCanKey starts at 0xff, so a release before any press sends
						// nothing.
						if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],1);
						}
						TemCanKey = 0xff;
					}
					break;
				}

			break;
			case 0x24: {//d36
				// Frame 0x24 fills many of the same slots as frame 0x25 from a different layout,
				// so whichever arrives last wins.
				HandlerCanbus.update(37,new int[] {(data[indexStart + 2] >> 3) & 0x01});
				HandlerCanbus.update(10,new int[] {(data[indexStart + 2] >> 2) & 0x01});
				HandlerCanbus.update(14,new int[] {(data[indexStart + 2] >> 0) & 0x03});
				int B3 = data[indexStart + 3] & 0xff;
				int B4 = data[indexStart + 4] & 0xff;
				// When the boolean property is true, the two temperature bytes swap before
				// decoding.
				if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)){
					B3 = data[indexStart + 4] & 0xff;
					B4 = data[indexStart + 3] & 0xff;
				}
				// 0 is published as -2 and 0xff as -3; any other byte goes through as is.
				if((B3 & 0xff) == 0){
				HandlerCanbus.update(27, new int[] {-2});
				}
				else if((B3 & 0xff) == 0xff){
					HandlerCanbus.update(27, new int[] {-3});
				}
				else{
				HandlerCanbus.update(27, new int[] {B3 & 0xff});
				}
				if((B4 & 0xff) == 0){
					HandlerCanbus.update(28, new int[] {-2});
				}
				else if((B4 & 0xff) == 0xff){
					HandlerCanbus.update(28, new int[] {-3});
				}
				else{
					HandlerCanbus.update(28, new int[] {B4 & 0xff});
				}
				HandlerCanbus.update(49,new int[] {(data[indexStart + 5] >> 7) & 0x01});
				HandlerCanbus.update(18,new int[] {(data[indexStart + 5] >> 6) & 0x01});
				HandlerCanbus.update(19,new int[] {(data[indexStart + 5] >> 5) & 0x01});
				HandlerCanbus.update(20,new int[] {(data[indexStart + 5] >> 4) & 0x01});
				HandlerCanbus.update(77, new int[] { (data[indexStart + 6] >> 4) & 0x0F });
				HandlerCanbus.update(21,new int[] {(data[indexStart + 6]) & 0x0F});
				HandlerCanbus.update(12,new int[] {(data[indexStart + 7] >> 7) & 0x01});
				HandlerCanbus.update(11,new int[] {(data[indexStart + 7] >> 5) & 0x01});
				HandlerCanbus.update(29, new int[] { (data[indexStart + 8] >> 4) & 0x03});
				HandlerCanbus.update(30, new int[] { (data[indexStart + 8]) & 0x03});
				HandlerCanbus.update(31, new int[] { (data[indexStart + 9] >> 4) & 0x03});
				HandlerCanbus.update(32, new int[] { (data[indexStart + 9]) & 0x03});
				HandlerCanbus.update(50,new int[] {(data[indexStart + 10] >> 7) & 0x01});
				HandlerCanbus.update(22,new int[] {(data[indexStart + 10] >> 6) & 0x01});
				HandlerCanbus.update(23,new int[] {(data[indexStart + 10] >> 5) & 0x01});
				HandlerCanbus.update(24,new int[] {(data[indexStart + 10] >> 4) & 0x01});
				HandlerCanbus.update(87, new int[] { (data[indexStart + 11] >> 4) & 0x0F});
				HandlerCanbus.update(25,new int[] {(data[indexStart + 11]) & 0x0F});
			}
			break;
			case 0x25://d37
				HandlerCanbus.update(10,new int[] {(data[indexStart + 2] >> 7) & 0x01});
				HandlerCanbus.update(11,new int[] {(data[indexStart + 2] >> 6) & 0x01});
				HandlerCanbus.update(12, new int[] { (data[indexStart + 2] >> 4) & 0x03});
				HandlerCanbus.update(13, new int[] { (data[indexStart + 2] >> 2) & 0x03});
				HandlerCanbus.update(65,new int[] {(data[indexStart + 2] >> 1) & 0x01});
				HandlerCanbus.update(16,new int[] {(data[indexStart + 2] >> 0) & 0x01});
				HandlerCanbus.update(15,new int[] {(data[indexStart + 3] >> 7) & 0x01});
				HandlerCanbus.update(14,new int[] {(data[indexStart + 3] >> 6) & 0x01});
				HandlerCanbus.update(72,new int[] {(data[indexStart + 3] >> 5) & 0x01});
				HandlerCanbus.update(18,new int[] {(data[indexStart + 4] >> 7) & 0x01});
				HandlerCanbus.update(19,new int[] { (data[indexStart + 4] >> 6) & 0x01});
				HandlerCanbus.update(20, new int[] { (data[indexStart + 4] >> 5) & 0x01});
				HandlerCanbus.update(21,new int[] {(data[indexStart + 4]) & 0x0F});
				// Same decoding as frame 0x24, except that the -3 marker comes from 0x80 instead
				// of 0xff.
				int B5 = data[indexStart + 5] & 0xff;
				int B6 = data[indexStart + 6] & 0xff;
				if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)){
					B5 = data[indexStart + 6] & 0xff;
					B6 = data[indexStart + 5] & 0xff;
				}
				if((B5 & 0xff) == 0){
					HandlerCanbus.update(27, new int[] {-2});
				}
				else if((B5 & 0xff) == 0x80){
					HandlerCanbus.update(27, new int[] {-3});
				}
				else{
					HandlerCanbus.update(27, new int[] {B5 & 0xff});
				}
				if((B6 & 0xff) == 0){
					HandlerCanbus.update(28, new int[] {-2});
				}
				else if((B6 & 0xff) == 0x80){
					HandlerCanbus.update(28, new int[] {-3});
				}
				else{
					HandlerCanbus.update(28, new int[] {B6 & 0xff});
				}
				HandlerCanbus.update(49,new int[] {(data[indexStart + 8] >> 7) & 0x01});
				HandlerCanbus.update(33,new int[] {(data[indexStart + 8] >> 6) & 0x01});
				// Slots 22 to 25 update only when byte indexStart+9 equals 0x78.
				if(((data[indexStart + 9]) & 0xff) == 0x78){
					HandlerCanbus.update(22,new int[] {(data[indexStart + 10] >> 7) & 0x01});
					HandlerCanbus.update(23,new int[] {(data[indexStart + 10] >> 6) & 0x01});
					HandlerCanbus.update(24,new int[] {(data[indexStart + 10] >> 5) & 0x01});
					HandlerCanbus.update(25,new int[] {(data[indexStart + 10]) & 0x0F});
				}
			break;
			case 0x26://d38
				// These four slots take 3-bit fields here, while frame 0x24 writes them as 2-bit
				// fields.
				HandlerCanbus.update(29, new int[] { (data[indexStart + 2] >> 4) & 0x07});
				HandlerCanbus.update(30, new int[] { (data[indexStart + 2]) & 0x07});
				HandlerCanbus.update(31, new int[] { (data[indexStart + 3] >> 4) & 0x07});
				HandlerCanbus.update(32, new int[] { (data[indexStart + 3]) & 0x07});
			break;
			case 0x30://d48
				// length counts from indexStart, so length-2 is the payload after the two header
				// bytes, decoded with the platform default charset.
				HandlerCanbus.canbusVer(new String(data,indexStart + 2,length-2));
			break;
			case 0x47://CarScreenType
				HandlerCanbus.update(U_CARINF_D47_D0_B70,new int[] {(data[indexStart + 2]) & 0xff});
			break;
			case 0x52:
				// The common fields are published for every 0x52 frame before the sub-type
				// branches.
				HandlerCanbus.update(U_CARINF_D52_D0_B74,new int[] {(data[indexStart + 2] >> 4) & 0x0F});
				HandlerCanbus.update(U_CARINF_D52_D0_B30,new int[] {(data[indexStart + 2] >> 0) & 0x0F});
				HandlerCanbus.update(U_CARINF_D52_D1_B70,new int[] {(data[indexStart + 3] >> 0) & 0xFF});
				HandlerCanbus.update(U_CARINF_D52_D2_B70,new int[] {(data[indexStart + 4] >> 0) & 0xFF});
				HandlerCanbus.update(U_CARINF_D52_D3_B76,new int[] {(data[indexStart + 5] >> 6) & 0x03});
				HandlerCanbus.update(U_CARINF_D52_D3_B54,new int[] {(data[indexStart + 5] >> 4) & 0x03});
				HandlerCanbus.update(U_CARINF_D52_D3_B32,new int[] {(data[indexStart + 5] >> 2) & 0x03});
				HandlerCanbus.update(U_CARINF_D52_D3_B10,new int[] {(data[indexStart + 5] >> 0) & 0x03});
				HandlerCanbus.update(U_CARINF_D52_D4_B76,new int[] {(data[indexStart + 6] >> 6) & 0x03});
				HandlerCanbus.update(U_CARINF_D52_D4_B54,new int[] {(data[indexStart + 6] >> 4) & 0x03});
				HandlerCanbus.update(U_CARINF_D52_D4_B32,new int[] {(data[indexStart + 6] >> 2) & 0x03});
				HandlerCanbus.update(U_CARINF_D52_D5_B7,new int[] {(data[indexStart + 7] >> 7) & 0x01});
				HandlerCanbus.update(U_CARINF_D52_D5_B6,new int[] {(data[indexStart + 7] >> 6) & 0x01});
				HandlerCanbus.update(U_CARINF_D52_D5_B30,new int[] {(data[indexStart + 7] >> 0) & 0x0F});
				HandlerCanbus.update(U_CARINF_D52_D6_B76,new int[] {(data[indexStart + 8] >> 6) & 0x03});
				HandlerCanbus.update(U_CARINF_D52_D6_B54,new int[] {(data[indexStart + 8] >> 4) & 0x03});
				HandlerCanbus.update(U_CARINF_D52_D6_B32,new int[] {(data[indexStart + 8] >> 2) & 0x03});
				// The low nibble of byte indexStart+2 selects the sub-type; when it is 0 the high
				// nibble selects further. Example: byte 0x10 has low 0 and high 1, so the T10
				// branch runs.
				switch((data[indexStart + 2] >> 0)&0x0F){
					case 0x00:
						switch((data[indexStart + 2] >> 4)&0x0F){
							case 0x01://D52T10
								HandlerCanbus.update(U_CARINF_D52_T10_D8_B70,new int[] {(data[indexStart + 10] >> 0) & 0xFF});
								// Two bytes, high first: 0x02 and 0x58 give 600.
								HandlerCanbus.update(U_CARINF_D52_T10_D9_D10,new int[] {(data[indexStart + 11] << 8) & 0xFF00 | (data[indexStart + 12]) & 0xFF});
								HandlerCanbus.update(U_CARINF_D52_T10_D11_B7,new int[] {(data[indexStart + 13] >> 7) & 0x01});
							break;
							case 0x02://D52T20
								HandlerCanbus.update(U_CARINF_D52_T20_D8_B70,new int[] {(data[indexStart + 10] >> 0) & 0xFF});
								HandlerCanbus.update(U_CARINF_D52_T20_D10_B70,new int[] {(data[indexStart + 12] >> 0) & 0xFF});
								HandlerCanbus.update(U_CARINF_D52_T20_D12_B70,new int[] {(data[indexStart + 14] >> 0) & 0xFF});
								HandlerCanbus.update(U_CARINF_D52_T20_D13_B70,new int[] {(data[indexStart + 15] >> 0) & 0xFF});
							break;
							case 0x04://D52T40
								HandlerCanbus.update(U_CARINF_D52_T40_D10_B70,new int[] {(data[indexStart + 12] >> 0) & 0xFF});
								HandlerCanbus.update(U_CARINF_D52_T40_D12_B70,new int[] {(data[indexStart + 14] >> 0) & 0xFF});
								HandlerCanbus.update(U_CARINF_D52_T40_D13_B70,new int[] {(data[indexStart + 15] >> 0) & 0xFF});
							break;
							case 0x05://D52T50
								HandlerCanbus.update(U_CARINF_D52_T50_D9_B70,new int[] {(data[indexStart + 11] >> 0) & 0xFF});
								HandlerCanbus.update(U_CARINF_D52_T50_D11_B70,new int[] {(data[indexStart + 13] >> 0) & 0xFF});
								HandlerCanbus.update(U_CARINF_D52_T50_D12_B70,new int[] {(data[indexStart + 14] >> 0) & 0xFF});
								HandlerCanbus.update(U_CARINF_D52_T50_D13_B70,new int[] {(data[indexStart + 15] >> 0) & 0xFF});
							break;
						default:
						break;
						}
					break;
					case 0x01://D52T01
						HandlerCanbus.update(U_CARINF_D52_T01_D8_B70,new int[] {(data[indexStart + 10]) & 0xFF});
					break;
					case 0x03://D52T03
						HandlerCanbus.update(U_CARINF_D52_T03_D8_B70,new int[] {(data[indexStart + 10] >> 0) & 0xFF});
						HandlerCanbus.update(U_CARINF_D52_T03_D9_B70,new int[] {(data[indexStart + 11] >> 0) & 0xFF});
						HandlerCanbus.update(U_CARINF_D52_T03_D10_B70,new int[] {(data[indexStart + 12] >> 0) & 0xFF});
						HandlerCanbus.update(U_CARINF_D52_T03_D11_B70,new int[] {(data[indexStart + 13] >> 0) & 0xFF});
						HandlerCanbus.update(U_CARINF_D52_T03_D12_B70,new int[] {(data[indexStart + 14] >> 0) & 0xFF});
						HandlerCanbus.update(U_CARINF_D52_T03_D13_B70,new int[] {(data[indexStart + 15] >> 0) & 0xFF});
						HandlerCanbus.update(U_CARINF_D52_T03_D14_B70,new int[] {(data[indexStart + 16] >> 0) & 0xFF});
					break;
					case 0x0F://D52T0F
						HandlerCanbus.update(U_CARINF_D52_T0F_D8_B7,new int[] {(data[indexStart + 10] >> 7) & 0x01});
						HandlerCanbus.update(U_CARINF_D52_T0F_D8_B6,new int[] {(data[indexStart + 10] >> 6) & 0x01});
						// Length is the low 5 bits of byte indexStart+10, so at most 31 bytes
						// starting at indexStart+11. Example: 0x85 gives bit 7 = 1, bit 6 = 0 and
						// a 5-byte string.
						String str = new String(data, indexStart + 11, (data[indexStart + 10]) & 0x1F);
						HandlerCanbus.update(U_CARINF_D52_T0F_STR,str);
					break;
				default:
				break;
			}
			break;
			case 0x61://d97
					// The signed byte is compared as is, so only exact 0 and 1 match the camera
					// branches below.
					int backCar = data[indexStart + 2];
					if(DataMain.sHostbackcarEnable == 0){
						if(mbackCar != backCar){
							mbackCar = backCar;
							if((mbackCar == 1)||(m360ViewCar == 1)){
								HandlerCanbus.update(U_CAR_BACKCAR_UI, new int[] {1});
								if(!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)){
								jumpbackcarui = true;
								SystemProperties.set("persist.lesc.video.ignore","true");
								ToolkitApp.threadSleep(200);
								JumpPage.carUI();
								}
							}else if((mbackCar == 0)&&(m360ViewCar == 0)){
								HandlerCanbus.update(U_CAR_BACKCAR_UI, new int[] {0});
								if(JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)){
								if(jumpbackcarui == true){
								ToolkitApp.threadSleep(350);
								SystemProperties.set("persist.lesc.video.ignore","false");
								}
								}
								jumpbackcarui = false;
							}
						}
				}else{
							// With the host camera enabled, mbackCar is only updated while
							// has360() is true.
							if(HandlerCanbus.has360() == true){
								if(mbackCar != backCar){
									mbackCar = backCar;
									if((mbackCar == 1)||(m360ViewCar == 1))
										HandlerCanbus.ArmBackCar(1);
									else if((mbackCar == 0)&&(m360ViewCar == 0))
										HandlerCanbus.ArmBackCar(0);
								}
							}
					}
				if(DataMain.sHostbackcarEnable == 1){
					// Java switch cases share one scope, so B1 here is the variable declared in
					// the 0x22 case, reassigned to a radar byte.
					int B0 = data[indexStart + 4] & 0xff;
					B1 = data[indexStart + 5] & 0xff;
					int B2 = data[indexStart + 6] & 0xff;
					int B3 = data[indexStart + 7] & 0xff;
					// All four front values at 10 or more hide the radar. Otherwise a change while
					// not reversing shows it, sets radarnum to 4 and starts the 1 s radar tick.
					if((B0 >= 10)&&(B1>= 10)&&(B2 >= 10)&&(B3 >= 10))
						HandlerMain.radar(0);
					else if(((Type1Xp1Data.RadarFl != B0)||
							(Type1Xp1Data.RadarFml != B1)||
							(Type1Xp1Data.RadarFmr != B2)||
							(Type1Xp1Data.RadarFr !=B3))&&(DataMain.sHostBackcar == 0)&&(mbackCar == 0)){
						HandlerMain.radar(1);
						Type1Xp1Data.radarnum = 4;
						HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
					}
					// The stored front values are refreshed on every frame, so the change test
					// compares against the previous frame only.
					Type1Xp1Data.RadarFl = B0;
					Type1Xp1Data.RadarFml = B1;
					Type1Xp1Data.RadarFmr = B2;
					Type1Xp1Data.RadarFr = B3;
				}
				// All eight radar values are forwarded on every 0x61 frame, whatever the host
				// camera setting.
				HandlerMain.radarFl(data[indexStart + 4] & 0xff);
				HandlerMain.radarFml(data[indexStart + 5] & 0xff);
				HandlerMain.radarFmr(data[indexStart + 6] & 0xff);
				HandlerMain.radarFr(data[indexStart + 7] & 0xff);
				HandlerMain.radarRl(data[indexStart + 8] & 0xff);
				HandlerMain.radarRml(data[indexStart + 9] & 0xff);
				HandlerMain.radarRmr(data[indexStart + 10] & 0xff);
				HandlerMain.radarRr(data[indexStart + 11] & 0xff);
				HandlerCanbus.HandguijNew4(data[indexStart + 13], data[indexStart + 12], true, 780);
				// Byte indexStart+3 selects one view: 1 left, 2 right, 3 top; any other value
				// sends all three flags as 0.
				int bLeftVia = (data[indexStart + 3] == 0x01) ? 1 : 0;
				int bRightVia = (data[indexStart + 3] == 0x02) ? 1 : 0;
				int bTop = (data[indexStart + 3] == 0x03) ? 1 : 0;
				Type1Xp1Data.WCCanbusRightAndLeft360View(bLeftVia,bRightVia,bTop);
				break;
			case 0x62://UI_Back_State
				// Ignored until the post-ACC replay has finished and Recvflag is 11.
				if(Recvflag == 11) {
					caruistate = data[indexStart + 2];
					// 1 opens the car video activity by intent if it is not already on top; any
					// other value closes it with key 6 only if it is on top.
					if (caruistate == 1) {
						if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
							JumpPage.activityByIntentName(DataApp.sActionCarVideo);
						}
					} else {
						if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix))
						{
							HandlerAnalysis.keyEvent(6,0);
							HandlerAnalysis.keyEvent(6,1);
						}
					}
				}
				break;
			case 0x01:
					HandlerCanbus.update(U_CARSET_D1_D0_B6,new int[] {(data[indexStart + 2] >> 6) & 0x01});
					HandlerCanbus.update(U_CARSET_D1_D0_B7,new int[] {(data[indexStart + 2] >> 7) & 0x01});
				break;
			default:
			break;
		}
	}

	@Override
	public void in() {
		// Every registration made here is undone in out(), so in() and out() must be called in
		// pairs.
		mSph.addTick();
		CANBUS_INFO.mAppShow = new String[]{ "com.valdetra.canbus", };
		// 车门信号 1 有
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 1;
		CANBUS_INFO.mNewExistAir_SP = 0;
		CANBUS_INFO.mExistAirControl = 1;
		CANBUS_INFO.mExistCarUI = 1;
		// 监听ACC开启
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		// The 500 ms tick runs the optional status request and the 100 ms tick runs the
		// reverse-state poll.
		HandlerCanbus.add500msTick(mGetD16info);
		HandlerAnalysis.add100msTick(mCarBack );
		// Air command codes this module reports as supported to the rest of the app.
		CANBUS_INFO.mAirControlSupport = new int[] {
				33,
				34,
				35,
				36,
				37,
				38,
				39,
				41,
				42,
				68,
				67,
				55,
				56,
				59,
				70
		};
	}

	@Override
	public void out() {
		mSph.removeTick();
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerCanbus.remove500msTick(mGetD16info);
		HandlerAnalysis.remove100msTick(mCarBack);
	}
	
	// sends the air key as a press followed by a release
	private void CarAir_cmd(int cmd){
		ToolkitDev.writeMcu(0xE3, 3, (byte) 0xB1, cmd, 1, 0);
		// The sleep blocks the calling thread, so each air command takes at least 200 ms.
		ToolkitApp.threadSleep(200);
		ToolkitDev.writeMcu(0xE3, 3, (byte) 0xB1, cmd, 0, 0);
	}
	
	@Override
	public void cmdAirToCanbus(int[] value) {
			// Requests with fewer than two values are ignored; value[0] is the command and
			// value[1] the target.
			if(value == null || value.length < 2) return;
			int codeCmd = value[0];
			ObjApp.getMsgView().msg(LogType.CANBUS, "Air codeCmd = " + value[0] + "      value = " + value[1]);

			switch (codeCmd) {
			case 33:
				if(value[1] != 0){
					// On/off commands send only when the current slot disagrees with the request.
					// Example: value[1] = 1 with DATA[10] == 0 sends 14; if DATA[10] is already 1,
					// nothing is sent.
					if (DataCanbus.DATA[10] == 0){
						CarAir_cmd(14);
					}
				}else{
					if (DataCanbus.DATA[10] == 1){
						CarAir_cmd(2);
					}
				}
				break;
			case 34:
				if(value[1] != 0){
					if (DataCanbus.DATA[11] == 0){
						CarAir_cmd(3);
					}
				}else{
					if (DataCanbus.DATA[11] == 1){
						CarAir_cmd(4);
					}
				}
				break;
			case 35:
				if(value[1] != 0){
					if (DataCanbus.DATA[13] == 0){
						CarAir_cmd(14);
					}
				}else{
					if (DataCanbus.DATA[13] == 1){
						CarAir_cmd(14);
					}
				}
				break;
			case 36:
				if(value[1] != 0){
					if (DataCanbus.DATA[65] == 0){
						CarAir_cmd(15);
					}
				}else{
					if (DataCanbus.DATA[65] == 1){
						CarAir_cmd(16);
					}
				}
				break;
			case 37:
				if(value[1] != 0){
					if (DataCanbus.DATA[16] == 0){
						CarAir_cmd(17);
					}
				}else{
					if (DataCanbus.DATA[16] == 1){
						CarAir_cmd(18);
					}
				}
				break;
			case 38:
				if(value[1] != 0){
					if (DataCanbus.DATA[12] == 0){
						CarAir_cmd(20);
					}
				}else{
					if (DataCanbus.DATA[12] == 1){
						CarAir_cmd(19);
					}
				}
				break;
			case 39:
				// -1 and -2 send fixed keys; any other value is written directly as the level byte
				// of command 0xa2.
				if(value[1] == -1){
					CarAir_cmd(9);
				}else if(value[1] == -2){
					CarAir_cmd(11);
				}
				else{
					ToolkitDev.writeMcu(0xE3, 3, (byte) 0xB1, 0xa2, 0, value[1]);
				}
				break;
			case 41:
				if(value[1] != 0){
					CarAir_cmd(5);
				}else{
					CarAir_cmd(6);
				}
				break;
			case 42:
				if(value[1] != 0){
					CarAir_cmd(7);
				}else{
					CarAir_cmd(8);
				}
				break;
			case 55:
				// Temperature mapping: below 15 sends 0, 18 to 32 sends (v - 14) * 2 - 1, above 32
				// sends 0xff, and 15 to 17 send nothing. Example: 20 gives 11, 18 gives 7, 32
				// gives 35.
				if(value[1] < 15){
					ToolkitDev.writeMcu(0xE3, 3, (byte) 0xB1, 0xa0, 0, 0);
				}else if((value[1] >= 18) && (value[1] <= 32)){
					int temp = (value[1] - 14) * 2 - 1;
					ToolkitDev.writeMcu(0xE3, 3, (byte) 0xB1, 0xa0, 0, temp);
				}else if(value[1] > 32){
					ToolkitDev.writeMcu(0xE3, 3, (byte) 0xB1, 0xa0, 0, 0xff);
				}
				break;
			case 56:
				if(value[1] < 15){
					ToolkitDev.writeMcu(0xE3, 3, (byte) 0xB1, 0xa1, 0, 0);
				}else if((value[1] >= 18) && (value[1] <= 32)){
					int temp = (value[1] - 14) * 2 - 1;
					ToolkitDev.writeMcu(0xE3, 3, (byte) 0xB1, 0xa1, 0, temp);
				}else if(value[1] > 32){
					ToolkitDev.writeMcu(0xE3, 3, (byte) 0xB1, 0xa1, 0, 0xff);
				}
				break;
			}
	}
			
	/**
	 * Each setter publishes the value first, keeps the static copy, then writes the store only
	 * when the stored value differs.
	 */
	private void setCarVoiceAndroid(int value){
		HandlerCanbus.update(U_CAR_VOICE_ANDROID, new int[] { value });
		mCarVoiceAndroid = value;
		if (mSph.get(CAR_VOICE_ANDROID_SET, 0) != mCarVoiceAndroid)
			mSph.putDelay(CAR_VOICE_ANDROID_SET, mCarVoiceAndroid);
	}

	private void SetCarAUXChange(int value){
		mCarAuxChange = value;
		HandlerCanbus.update(U_CARSET_AUX_CH_CHANGE, new int[] { mCarAuxChange });
		if (mSph.get(CAR_AUX_CH_CHANGE, 0) != mCarAuxChange)
			mSph.putDelay(CAR_AUX_CH_CHANGE, mCarAuxChange);
	}

	private void SetCarBackType(int value){
		
	}

	private void SetCarSplitOn(int value){
		mCarSplitOn = value;
		HandlerCanbus.update(U_CARSET_SPLIT_ONOFF, new int[] { mCarSplitOn });
		// The system property is written only inside the change check, so replaying the stored
		// value after ACC on does not rewrite it. Example: value 1 sets the property to "1".
		if (mSph.get(CAR_SPLIT_ON, 0) != mCarSplitOn){
			mSph.putDelay(CAR_SPLIT_ON, mCarSplitOn);
			String on = String.format(Locale.US,"%d", mCarSplitOn);
			SystemProperties.set("persist.sys.splitscreenon", on);
    	}
	}

	private void SetCarUiOn(int value){
		mCarUiOn = value;
		HandlerCanbus.update(U_CARSET_CARUI_ONOFF, new int[] { mCarUiOn });
		// Slot 1038 mirrors the same on/off value outside this module's slot range.
		HandlerCanbus.update(1038, new int[] {mCarUiOn});
		if (mSph.get(CAR_UI_ON, 1) != mCarUiOn)
			mSph.putDelay(CAR_UI_ON, mCarUiOn);
	}
	
	private void SetCarScreenType(int value){
		mCarScreenType = value;
		HandlerCanbus.update(U_CARINF_D47_D0_B70, new int[] { mCarScreenType });
		// Unlike the other setters, this one sends an MCU command on every call, changed or not.
		ToolkitDev.writeMcu(0xE3,1,(byte) 0x87,value);
		if (mSph.get(CAR_SCREEN_TYPE, 0) != mCarScreenType)
			mSph.putDelay(CAR_SCREEN_TYPE, mCarScreenType);
	}
	
	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strs)
			throws RemoteException {
		// ints must hold every index a case reads; for example case 5 needs nine values.
		switch (what) {
		case 0:
			SetCarScreenType(ints[0]);
			break;
		case 1:
			ToolkitDev.writeMcu(0xE3, 2, (byte) 0x92, ints[0], 0);
			break;
		case 2:
			ToolkitDev.writeMcu(0xE3, 2, (byte) 0x93, ints[0], 0);
			break;
		case 3:
			ToolkitDev.writeMcu(0xE3,1,(byte) 0x89,ints[0]);
			break;
		case 4:	
			switch (ints[0]) {
			case 1:
				SetCarBackType(ints[1]);
				break;
			case 2:
				SetCarSplitOn(ints[1]);
				break;
			case 3:
				SetCarUiOn(ints[1]);
				break;
			case 4:
				SetCarAUXChange(ints[1]);
				break;
			case 5:
				setCarVoiceAndroid(ints[1]);
				break;
			}
			break;
		case 5:
			// The nine values fill ten data bytes, with a fixed 0x00 inserted after the fourth,
			// matching the length byte 10.
			ToolkitDev.writeMcu(0xE3, 10, (byte) 0xB0, ints[0],ints[1],ints[2],ints[3],0x00,ints[4],ints[5],ints[6],ints[7],ints[8]);
			break;
		case 6:
			// 1 enables the 500 ms status request in mGetD16info; any other value stops it.
			statget = ints[0];
			break;
		case 7:
			ToolkitDev.writeMcu(0xE3, 3, (byte) 0xC1, ints[0], ints[1], ints[2]);
			break;
		case 8:
			ToolkitDev.writeMcu(0xE3, 2, (byte) 0xC2, ints[0], ints[1]);
			break;
		case 9:
			ToolkitDev.writeMcu(0xE3, 2, (byte) 0xB2, ints[0], ints[1]);
			break;
		case 10:
			// Clears the show flag and publishes ints[0] as the UI-top slot.
			HandlerCanbus.update(U_CARINF_D52_SHOW_FLAG, new int[]{0});
			HandlerCanbus.update(U_CAR_LEXUS_UI_TOP, new int[]{ints[0]});
			break;
		case 11:
			ToolkitDev.writeMcu(0xE3, 3, (byte) 0xB1, ints[0], ints[1], ints[2]);
			break;
		}
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats, String[] strs)
			throws RemoteException {
		// No query is answered; callers always get null.
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int what, int update) throws RemoteException {
        // A new callback immediately receives the current value of its slot; ids outside 0 to
        // U_CNT_MAX-1 get nothing.
        if (what >= 0 && what < U_CNT_MAX){
            ModuleCallbackList.update(callback, what, new int[]{DataCanbus.DATA[what]});
        }
	}

}
