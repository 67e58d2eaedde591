/*
 * Decodes frames from a vehicle CAN bus box and feeds them to the rest of the system, and sends
 * head-unit state back to the MCU. onHandle switches on the first byte of each frame to handle
 * radar distances, steering-wheel keys, climate bits and vehicle settings; the results go to
 * HandlerCanbus.update slots and to HandlerMain and HandlerAnalysis calls. in() sets CANBUS_INFO
 * capabilities from sCanbusId_H and subscribes runnables to events and tick lists, and out()
 * removes those subscriptions again. Every outgoing frame starts with 0xE3 and is written through
 * ToolkitDev.writeMcu, carrying navigation, ID3 tags, heading, phone, language, clock, ACC and
 * climate requests.
 */
package module.canbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import java.io.UnsupportedEncodingException;

import module.bt.DataBt;
import module.bt.EventBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.EventRadio;

import util.EventUtil;
import util.HandlerHelper;
import util.HandlerRemove;
import util.ModuleCallbackList;

public class CAR_0307_XBS_XP1_15ZhongHuaV3 extends CanbusBase {
	/**
	 * These are update-slot indexes. Frame 0x04 fills slots 99 to 107 with literal indexes and
	 * slots 108 to 115 through these constants.
	 */
	public static final int U_CARINFO_BEGIN = 98;
    public static final int U_CARINFO_AUTO_DOOR_UNLOCK = 99;
    public static final int U_CARINFO_AUTO_DOOR_LOCK = 100;
    public static final int U_CARINFO_AUTO_DOOR_RELOCK = 101;
    public static final int U_CARINFO_ONE_DOOR_UNLOCK = 102;
    public static final int U_CARINFO_LOCK_FLASH = 103;
    public static final int U_CARINFO_UNLOCK_FLASH = 104;
    public static final int U_CARINFO_REAR_MIRROR_AUTO_FOLD = 105;
    public static final int U_CARINFO_BACK_CAMERA = 106;
    public static final int U_CARINFO_BACKCAR_MUTE_INHIBITION = 107;
    public static final int U_CARINFO_D4_D03_B7 = 108;
    public static final int U_CARINFO_D4_D03_B6 = 109;
    public static final int U_CARINFO_D4_D03_B54 = 110;
    public static final int U_CARINFO_D4_D04_B7 = 111;
    public static final int U_CARINFO_D4_D05_B70 = 112;
    public static final int U_CARINFO_D4_D06_B70 = 113;
    public static final int U_CARINFO_D4_D04_B64 = 114;
    public static final int U_CARINFO_D4_D04_B32 = 115;
    
    /**
     * This is the exclusive upper bound that register() accepts for an update code, one past the
     * last carinfo slot.
     */
    public static final int U_CNT_MAX = 116;
	
	/**
	 * Maps a navigation ICON value from 1 to 20 to the icon code sent by WriteGpsinfo. Unset
	 * entries stay 0, so an unlisted icon sends 0. For example, ICON 6 sends 8.
	 */
	private static int[] IconID;
	/**
	 * CanKey is the raw key code of the current 0x02 frame. CanKey_pre is the last code found in
	 * the table and starts at 0xff, so no earlier key is assumed. TemCanKey is the table row of
	 * the last nonzero key and is used to release it.
	 */
	int CanKey=0;
	int CanKey_pre=0xff;
	int TemCanKey;	
	private ReceiverBroadCast mReceiverBroadCast;
	
	static {
		IconID = new int[21];
		IconID[0x2] = 0x2;
		IconID[0x3] = 0x3;
		IconID[0x4] = 0x4;
		IconID[0x5] = 0x5;
		IconID[0x6] = 0x8;
		IconID[0x7] = 0x9;
		IconID[0x8] = 0x6;
		IconID[0x9] = 0x1;
		IconID[0x13] = 0x7;
	}
	
	/**
	 * Each row pairs a raw CAN key code with the key code passed to HandlerAnalysis.keyEvent. The
	 * lookup is linear and stops at the first match. Codes 10, 18, 21 and 22 are handled by their
	 * own cases in onHandle.
	 */
	int[][] KeyCanKeyTable = {
			{ 1, 7, }, { 2, 8, },
			{ 3, 4 }, { 4, 3 }, { 5, 2 }, { 6, 12 }, { 7, 18 },
			{ 8, 26 }, 
			{ 9, 13 }, { 10, 18},
			{ 16, 9}, { 17, 54}, { 18, 25}, { 19, 21}, { 20, 18}, { 21, 7 }, 
			{ 22, 8 }, 
	};
	/**
	 * longpress is set when key 18 reports state 2, so that its later release does not also fire
	 * the short-press action. action keeps key 18's last state byte, so a repeated frame with the
	 * same state is ignored.
	 */
	boolean longpress = false;
	int action=0;
	@Override
	public void onHandle(byte[] data, int offset, int length) {
		// The frame type is at offset, and the payload starts at offset + 2.
		switch (data[offset]) {
		case (byte) 0x07:
			// Rear sensors: payload bytes 0 to 3 each go through CarGetRadarDistance40 before
			// being shown.
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance40(data[offset + 2] & 0xff));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance40(data[offset + 3] & 0xff));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance40(data[offset + 4] & 0xff));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance40(data[offset + 5] & 0xff));
			break;
		case (byte) 0x08:
			int fl = data[offset + 2] & 0xff;
			int fml = data[offset + 3] & 0xff;
			int fmr = data[offset + 4] & 0xff;
			int fr = data[offset + 5] & 0xff;
			// Four zero front readings switch the radar display off.
			if(fl == 0 && fml == 0 && fmr ==0 && fr==0)
			{
				HandlerMain.radar(0);
			}
			else
			{
				// The true branch is empty on purpose. Only a change in any front reading against
				// the stored ones can bring up the radar, and only while not reversing
				// (sHostBackcar == 0). It then sets radarnum to 4 and adds CONTROL_CAR_RADAR to
				// the one-second tick.
				if(Type1Xp1Data.RadarFl ==  fl && Type1Xp1Data.RadarFml == fml  &&  Type1Xp1Data.RadarFmr == fmr  && Type1Xp1Data.RadarFr == fr);
				else
				{
					if (DataMain.sHostBackcar == 0) {
					HandlerMain.radar(1);
					Type1Xp1Data.radarnum = 4;
					HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
					}
				}
			}
				// The readings are stored after the comparison, so the next frame is compared
				// against this one.
				Type1Xp1Data.RadarFl = fl;
				Type1Xp1Data.RadarFml = fml;
				Type1Xp1Data.RadarFmr = fmr;
				Type1Xp1Data.RadarFr = fr;
			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance40(data[offset + 2] & 0xff));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance40(data[offset + 3] & 0xff));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance40(data[offset + 4] & 0xff));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance40(data[offset + 5] & 0xff));
			break;
		case (byte) 0x02: {
			// Key frames are ignored unless analysis is done by the server.
			if (!DataCanbus.isAnalysisByServer())
				break;
			
			byte B0 = data[offset + 2];
			byte B1 = data[offset + 3];
			CanKey = B0&0xff;
			int i=0;
			// After the loop, i is the matching row, or KeyCanKeyTable.length if the code has no
			// row. Code 0 has no row, so on a release frame CanKey_pre keeps the key that was last
			// pressed.
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					if (CanKey != 0) {
						TemCanKey = i;
					}
					CanKey_pre = CanKey;
					break;
				}
			}
			// Handles the release of key 18. A short press sends key 25 press and release on a
			// black screen, otherwise key 12. After a long press the release only clears the flag,
			// because key 25 was already sent on the press.
			if (CanKey == 0 && CanKey_pre == 18) {
				if (!longpress) {
				if (DataMain.sBlackScreen == 1)
				{
					HandlerAnalysis.keyEvent(25,0);
					HandlerAnalysis.keyEvent(25,1);
				}
				else
				{
					HandlerAnalysis.keyEvent(12,0);
					HandlerAnalysis.keyEvent(12,1);					
				}
				}
				else
					longpress = false;
				CanKey_pre = CanKey;
				break;
			}
			
			switch (CanKey) {
			case 21:
				// B1 is a step count. For example, B1 = 3 sends three presses of key 7 and then
				// one release; B1 = 0 sends only the release.
				for (int j = 0; j < (B1&0xff); j++)
				{
					HandlerAnalysis.keyEvent(7,0);
				}
				HandlerAnalysis.keyEvent(7,1);
				break;
			case 22:
				for (int j = 0; j < (B1&0xff); j++)
				{
					HandlerAnalysis.keyEvent(8,0);
				}
				HandlerAnalysis.keyEvent(8,1);
				break;	
			case 10:
				// Code 10 acts only when B1 is 1. Phone states 3 and 5 send key 26, and every
				// other state sends key 18.
				if ((B1&0xff) == 1 )
				{
					switch(DataBt.sPhoneState)
					{
					
					  case 3:
					  case 5:
						  HandlerAnalysis.keyEvent(26,0);
						  HandlerAnalysis.keyEvent(26,1);
						  break;
					  default:
						  HandlerAnalysis.keyEvent(18,0);
						  HandlerAnalysis.keyEvent(18,1);
						  break;
				  }
				}	
				break;
			case 18:				
				// B1 is compared as a signed byte with the last state. State 2 marks a long press
				// and sends key 25 at once; state 1 clears the mark. The key-up frame (code 0) is
				// handled above.
				if (action != B1) {
					action = B1;
					if (B1 == 2) {
						longpress = true;
						if (DataMain.sBlackScreen == 1)
						{
							HandlerAnalysis.keyEvent(25,0);
							HandlerAnalysis.keyEvent(25,1);
						}
						else
						{
							HandlerAnalysis.keyEvent(25,0);
							HandlerAnalysis.keyEvent(25,1);					
						}
					}
				else if (B1 == 1) {
					longpress = false;
				}
				}
				break;	
			default:
				// A nonzero B1 presses the mapped key, and a code with no row presses nothing. B1
				// = 0 releases the row saved in TemCanKey. For example, code 3 with B1 1 sends
				// keyEvent(4,0), and a later code 0 with B1 0 sends keyEvent(4,1).
				if ((B1&0xff) != 0) {
				if (i < KeyCanKeyTable.length)
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1],0);
				}
				else {
					if (i <= KeyCanKeyTable.length)
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],1);
					}
				break;
			}
		}
		break;
		case (byte) 0x03: {
			// B0 and B1 are sign-extended, but every field is masked, so the sign bits never leak
			// into a slot. Slot 12 is inverted, so bit 5 = 1 stores 0. Slot 21 takes the low
			// nibble of B1.
			int B0 = data[offset + 2];
			int B1 = data[offset + 3];
			HandlerCanbus.update(10, new int[] { (B0 >> 7) & 0x01 });
			HandlerCanbus.update(11, new int[] { (B0 >> 6) & 0x01 });

			HandlerCanbus.update(12, new int[] { ((B0 >> 5) & 0x01) == 1 ? 0 : 1 });

			HandlerCanbus.update(13, new int[] { (B0 >> 4) & 0x01 });

			

			HandlerCanbus.update(14, new int[] { (B0 >> 3) & 0x01 });
			
			HandlerCanbus.update(65, new int[] { (B0 >> 1) & 0x01 });
			
			HandlerCanbus.update(16, new int[] { (B0 >> 0) & 0x01 });

			HandlerCanbus.update(18, new int[] { (B1 >> 7) & 0x01 });
			HandlerCanbus.update(19, new int[] { (B1 >> 6) & 0x01 });
			HandlerCanbus.update(20, new int[] { (B1 >> 5) & 0x01 });
			HandlerCanbus.update(21, new int[] { (B1) & 0x0f });
			
			int temp=data[offset + 4] & 0xff;

			
			// Raw values 127, 0 and 14 become the markers -1, -2 and -3. Other values pass through
			// unchanged for sCanbusId_H 2 or 3 and are shifted by 16 otherwise. For example, raw
			// 20 with sCanbusId_H 1 stores 36.
			switch (temp) 
			{
				case 127:
					HandlerCanbus.update(27, new int[] { -1 });
					break;
				case 0:
					HandlerCanbus.update(27, new int[] { -2 });
					break;
				case 14:
					HandlerCanbus.update(27, new int[] { -3 });
					break;
				default:
					if(DataCanbus.sCanbusId_H == 2||DataCanbus.sCanbusId_H ==3)
					{
						HandlerCanbus.update(27, new int[] { temp});						
					}
					else
					{
						HandlerCanbus.update(27, new int[] { temp+16});
					}
					break;
			}

	        // For this sCanbusId, slot 28 reads the same byte as slot 27 and always adds 16. Every
	        // other id reads the next byte.
	        if(DataCanbus.sCanbusId == 65843) {
	        	temp = data[offset + 4] & 0xff;
				switch (temp) 
				{
					case 127:
						HandlerCanbus.update(28, new int[] { -1 });
						break;
					case 0:
						HandlerCanbus.update(28, new int[] { -2 });
						break;
					case 14:
						HandlerCanbus.update(28, new int[] { -3 });
						break;
					default:
						HandlerCanbus.update(28, new int[] { temp + 16 });
						break;
				}

	        }else{
	        	temp = data[offset + 5] & 0xff;
				switch (temp) 
				{
					case 127:
						HandlerCanbus.update(28, new int[] { -1 });
						break;
					case 0:
						HandlerCanbus.update(28, new int[] { -2 });
						break;
					case 14:
						HandlerCanbus.update(28, new int[] { -3 });
						break;
					default:
						if(DataCanbus.sCanbusId_H == 2||DataCanbus.sCanbusId_H ==3)
						{
							HandlerCanbus.update(28, new int[] { temp});						
						}
						else
						{
							HandlerCanbus.update(28, new int[] { temp+16});
						}
						break;
				}

	        }
	        
	        // Only sCanbusId_H 2 and 3 read payload byte 5. That makes the frame at least 8 bytes
	        // long from offset.
	        if(DataCanbus.sCanbusId_H == 2||DataCanbus.sCanbusId_H ==3)
	        {
	        	byte B2 = data[offset + 7];
	        	HandlerCanbus.update(53, new int[] { (B2 >> 7) & 0x01 });
	        }
	        
		}
			break;
		case (byte) 0x0A: {		
			byte B0 = data[offset + 2];
			byte B1 = data[offset + 3];
			byte B2 = data[offset + 4];
			// Passes bytes 1 and 2 of the payload, the inverted bit 0 of byte 0 (1 becomes 0), and
			// the constant 5408 unchanged.
			HandlerCanbus.HandguijNew2(B1, B2, (B0 & 0x01) == 1 ? 0 : 1,5408);	
			
		}
			break;
		case (byte) 0x7F:
			// The version text is every byte after the type and length bytes, decoded with the
			// platform default charset.
			HandlerCanbus.canbusVer(new String(data, offset + 2, length - 2));
			break;
		case (byte) 0x20:
			// Only sCanbusId_H 3 handles this frame. A payload byte equal to 1 gives
			// ArmBackCar(1), and any other value gives 0.
			if(DataCanbus.sCanbusId_H == 3)
			{
				int B0 = data[offset + 2];
				if ((B0 & 0xff) == 0x01)
				{
					HandlerCanbus.ArmBackCar(1);			
				}
				else
					HandlerCanbus.ArmBackCar(0);			
			}
			break;
		case (byte) 0x04:
				// Payload byte 1 bit 0 goes to slot 100 and bit 1 to slot 99, so the order differs
				// from the bit order. Bits 2 to 6 go to slots 101 to 105. Byte 2 bit 7 goes to 106
				// and its low nibble to 107. Bytes 3 to 6 fill the D4 slots, with the last two
				// taken whole.
				byte B1 = data[offset + 3];
				byte B2 = data[offset + 4];
				HandlerCanbus.update(100, new int[] { (B1 >> 0) & 0x01 });
				HandlerCanbus.update(99, new int[] { (B1 >> 1) & 0x01 });
				HandlerCanbus.update(101, new int[] { (B1 >> 2) & 0x01 });
				HandlerCanbus.update(102, new int[] { (B1 >> 3) & 0x01 });
				HandlerCanbus.update(103, new int[] { (B1 >> 4) & 0x01 });
				HandlerCanbus.update(104, new int[] { (B1 >> 5) & 0x01 });
				HandlerCanbus.update(105, new int[] { (B1 >> 6) & 0x01 });
				
				HandlerCanbus.update(106, new int[] { (B2 >> 7) & 0x01 });
				HandlerCanbus.update(107, new int[] { (B2 ) & 0x0f });
				int B5 = data[offset + 5];
		        HandlerCanbus.update(U_CARINFO_D4_D03_B7, new int[] { (B5 >> 7) & 0x01});
		        HandlerCanbus.update(U_CARINFO_D4_D03_B6, new int[] { (B5 >> 6) & 0x01});
		        HandlerCanbus.update(U_CARINFO_D4_D03_B54, new int[] { (B5 >> 4) & 0x03});
		        int B6 = data[offset + 6];
		        HandlerCanbus.update(U_CARINFO_D4_D04_B7, new int[] { (B6 >> 7) & 0x01});
		        HandlerCanbus.update(U_CARINFO_D4_D04_B64, new int[] { (B6 >> 4) & 0x07});
		        HandlerCanbus.update(U_CARINFO_D4_D04_B32, new int[] { (B6 >> 2) & 0x03});
		        HandlerCanbus.update(U_CARINFO_D4_D05_B70, new int[] { (data[offset + 7] ) & 0xff});
		        HandlerCanbus.update(U_CARINFO_D4_D06_B70, new int[] { (data[offset + 8] ) & 0xff});
			break;
		default:
			break;
		}
	}

	@Override
	public void in() {
		// mCarDisNormal runs on each radio frequency change and on the one-second tick, but only
		// when analysis is done by the server.
		if (DataCanbus.isAnalysisByServer()) {
			EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
			HandlerAnalysis.add1STick(mCarDisNormal);
		}
		switch (DataCanbus.sCanbusId_H) {		
		case 2:
		case 3:
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
			CANBUS_INFO.mExistDoor = 1;
			CANBUS_INFO.mExistAir = 1;
			CANBUS_INFO.mExistTempOut = 0;
			// Configuration orientation 1 is portrait. The air control page is offered in every
			// other orientation.
			if(App.getInstance().getResources().getConfiguration().orientation != 1)
			{
				CANBUS_INFO.mExistAirControl = 1;
			}
			else
			{
				CANBUS_INFO.mExistAirControl = 0;
			}
			// These are the air codes advertised as supported; cmdAirToCanbus switches on the same
			// code values.
			CANBUS_INFO.mAirControlSupport = new int[] { 33,
					34,
					35,
					36,
					37,
					38,
					39,
					41,
					42,
					68, 67,
			}; 
			// navigation guidance broadcasts
			mReceiverBroadCast= new ReceiverBroadCast();
			// The receiver is created only for sCanbusId_H 2 and 3. This is why out() checks it
			// for null.
			IntentFilter filter = new IntentFilter();  
			filter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
		    App.getInstance().registerReceiver(mReceiverBroadCast, filter); 

			// ID3 and heading updates are wired only for sCanbusId_H 2 and 3, but out() removes
			// them for every id.
			EventMain.NE_ID3_TITLE.addNotify(mId3Info, 1);
			EventMain.NE_ID3_ARTIST.addNotify(mId3Info, 1);
			EventMain.NE_ID3_ALBUM.addNotify(mId3Info, 1);
			
			EventUtil.NE_GPS_ANGLE.addNotify(mGpsAngle, 1);
			
			break;
		case 1:
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
			CANBUS_INFO.mExistDoor = 1;
			CANBUS_INFO.mExistAir = 1;
			CANBUS_INFO.mExistTempOut = 0;
			CANBUS_INFO.mExistAirControl = 0;
			break;
		default:
			CANBUS_INFO.mAppShow = null;
			CANBUS_INFO.mExistDoor = 1;
			CANBUS_INFO.mExistAir = 1;
			CANBUS_INFO.mExistTempOut = 0;
			CANBUS_INFO.mExistAirControl = 0;
			break;
		}
		
		// These subscriptions are shared by every id. Both phone state and phone number changes
		// resend the full phone frame, and the clock runs on the second tick.
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		
		HandlerCanbus.addSecondTick(mSendTime);
		
		EventMain.NE_LANGUAGE.addNotify(mLanguage, 1);
		EventBt.NE_PHONE_STATE.addNotify(mBtPhoneState, 1);
		EventBt.NE_PHONE_NUMBER.addNotify(mBtPhoneState, 1);
	}

	@Override
	public void out() {
		// Undoes in(). It also stops CONTROL_CAR_ACCON, which mAccOnOff may have added to the
		// one-second tick.
		HandlerCanbus.removeSecondTick(mSendTime);
		EventBt.NE_PHONE_STATE.removeNotify(mBtPhoneState);
		EventBt.NE_PHONE_NUMBER.removeNotify(mBtPhoneState);
		EventMain.NE_LANGUAGE.removeNotify(mLanguage);
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		
		EventMain.NE_ID3_TITLE.removeNotify(mId3Info);
		EventMain.NE_ID3_ARTIST.removeNotify(mId3Info);
		EventMain.NE_ID3_ALBUM.removeNotify(mId3Info);
		
		EventUtil.NE_GPS_ANGLE.removeNotify(mGpsAngle);
		
		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
		HandlerAnalysis.remove1STick(mCarDisNormal);
		// Nulling the field lets a later in() register a new receiver, and makes a second out()
		// skip the unregister.
		if (mReceiverBroadCast != null) {
			App.getInstance().unregisterReceiver(mReceiverBroadCast);
			mReceiverBroadCast = null;
		}
	}

	private Runnable mCarDisNormal = new Runnable() {

		@Override
		public void run() {
			Type1Xp1Data.CarDisNormal11();
		}
	};
	
	/**
	 * Old_bear is the last sector sent. It starts at 0xff, so the first computed sector is always
	 * sent.
	 */
	private float bear = 0;
	private int Old_bear = 0xff;
	private int New_bear = 0xff;
	private Runnable mGpsAngle = new Runnable() {
		@Override
		public void run() {
			// Runs only while route guidance is off. The heading is split into eight 45-degree
			// sectors, with sector 1 centred on 0 and wrapping at 360. For example, 100 degrees
			// gives 3 and 350 gives 1. A value below 0 or above 360 also gives 1.
			if (Road_guide == 0) { 
				bear =DataMain.sGpsAngle;
			
				if((bear<=22.5&&bear>=0)||(bear>=337.5&&bear<=360)){
					New_bear = 1;
				}else if(bear>22.5&&bear<67.5){
					New_bear = 2;
				}else if(bear>=67.5&&bear<=112.5){
					New_bear = 3;
				}else if(bear>112.5&&bear<157.5){
					New_bear = 4;	
				}else if(bear>=157.5&&bear<=202.5){
					New_bear = 5;
				}else if(bear>202.5&&bear<247.5){
					New_bear = 6;
				}else if(bear>=247.5&&bear<=292.5){
					New_bear = 7;
				}else if(bear>292.5&&bear<337.5){
					New_bear = 8;
				}else{
					New_bear = 1;
				}
			
				 // A frame is written only when the sector changes, so a steady heading sends
				 // nothing.
				 if(New_bear!=Old_bear){
					 ToolkitDev.writeMcu(0xe3, 0x02, 0x01, New_bear);
					 Old_bear = New_bear;
				 }
				 
			}
		}

	};
	
	private Runnable mId3Info = new Runnable() {
		@Override
		public void run() {
			try {
				// App id 8 sends the current tags. Any other app sends single spaces, which blanks
				// the display.
				if (DataMain.sAppId == 8) {
					id3Cmd((byte) 0x70, DataMain.sId3Title);
					id3Cmd((byte) 0x71, DataMain.sId3Artist);
					id3Cmd((byte) 0x72, DataMain.sId3Album);
				} else {
					id3Cmd((byte) 0x70, " ");
					id3Cmd((byte) 0x71, " ");
					id3Cmd((byte) 0x72, " ");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Encodes the text as GBK and cuts it to 30 bytes. It fills a fixed 36-int frame: a 4-int
	 * header, then the text, then a 0 terminator at most at index 34. The unused tail stays zero,
	 * and all 36 ints are always sent.
	 */
	private void id3Cmd(byte cmd, String str) throws UnsupportedEncodingException {
		if (str == null) {
			str = "";
		}
		byte[] data = str.getBytes("Windows-936");
		int len = (data.length <= 30) ? data.length : 30;
		int[] datastr = new int[4 + 32];
		datastr[0] = 0xE3;
		datastr[1] = cmd;
		// 数据域长度
		datastr[2] = 0x21;
		datastr[3] = 0x02;
		for (int i = 0; i < len; i++) {
			datastr[i + 4] = data[i];
		}
		datastr[len + 4] = 0;
		ToolkitDev.writeMcu(datastr);
	}
	
	/**
	 * Route state is filled by the navigation receiver. SEG_REMAIN_DIS and ICON are what
	 * WriteGpsinfo sends; the other route values serve to detect a change that triggers a send.
	 * Road_guide gates mGpsAngle.
	 */
	int ROUTE_REMAIN_DIS = 0;
	int SEG_REMAIN_DIS = 0;
	int direction = 0;
	int ROUTE_ALL_TIME = 0;
	int Percent = 0;
	int ICON = 0;
	String CUR_ROAD_NAME = "";
	String NEXT_ROAD_NAME = "";
	int Road_guide = 0;
	int Gps_enable = 0;
	int Gps_state = 0xFF;
	private class ReceiverBroadCast extends BroadcastReceiver {
		 @Override  
		 public void onReceive(Context context, Intent intent) {  
		 String action = intent.getAction();    //获取当前发送的广播
		 Bundle bundle = intent.getExtras(); 
			 int send = 0;
				// Only the navigation action with extras is handled. KEY_TYPE 10019 carries
				// guidance state changes, and 10001 carries route progress.
				if ("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action) && bundle != null) {
					try {
						// These state codes turn guidance off and resume heading updates. The two
						// codes below turn guidance on.
						if (bundle.getInt("KEY_TYPE") == 10019) {
							switch (bundle.getInt("EXTRA_STATE")) {
							case 0x02:
							case 0x09:
							case 0x0b:
							case 0x0c:
							case 0x27:
								Gps_enable = 0;
								Road_guide = 0;
								send = 1;
								break;
							case 0x08:
							case 0x0a:
								Gps_enable = 1;
								Road_guide = 1;
								send = 1;
								break;
							default:
								break;
							}
							
						}
						if (bundle.getInt("KEY_TYPE") == 10001) {
							// A change in the segment distance alone is stored but does not
							// trigger a send.
							if (SEG_REMAIN_DIS!= bundle.getInt("SEG_REMAIN_DIS"))
								SEG_REMAIN_DIS = bundle.getInt("SEG_REMAIN_DIS");							
							if (ROUTE_REMAIN_DIS!= bundle.getInt("ROUTE_REMAIN_DIS")){													
								ROUTE_REMAIN_DIS= bundle.getInt("ROUTE_REMAIN_DIS");
								if (bundle.getInt("ROUTE_ALL_DIS") != 0) {
									// Gives the share of the route already travelled, in whole
									// percent, using integer math. For example, a total of 10000
									// with 2500 remaining gives 75. A total of 0 leaves Percent
									// unchanged.
									Percent = (bundle.getInt("ROUTE_ALL_DIS")-bundle.getInt("ROUTE_REMAIN_DIS"))*100/bundle.getInt("ROUTE_ALL_DIS");
								}
								send = 1;
							}
							if (direction != bundle.getInt("CAR_DIRECTION")) {
								direction  = bundle.getInt("CAR_DIRECTION");
								send = 1;
							}
							if (ROUTE_ALL_TIME != bundle.getInt("ROUTE_ALL_TIME")) {
								ROUTE_ALL_TIME = bundle.getInt("ROUTE_ALL_TIME");
								send = 1;
							}
							if (ICON != bundle.getInt("ICON")) {
								if ((bundle.getInt("KEY_TYPE") == 10001)) {
								ICON = bundle.getInt("ICON");
								send = 1;
								}
							}
						}
						// Each send writes Real_data 1 and restarts a 10-second timer. If nothing
						// changes for 10 seconds, mUpdateRemove resends the same info with
						// Real_data 0.
						if (send == 1)  {		
							WriteGpsinfo(1);
							HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), mUpdateRemove);
							HandlerHelper.postDelayed(HandlerRemove.getInstance(), mUpdateRemove, 10000);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}					
				}
		
		 }
	 
	}
	private final Runnable mUpdateRemove = new Runnable() {
		@Override
		public void run() {
			WriteGpsinfo(0);
		}
	};
	
	private void WriteGpsinfo(int Real_data)
	{
		// An ICON outside 1 to 20 writes nothing. The distance is sent as three big-endian bytes,
		// and higher bits are dropped. For example, 70000 (0x011170) sends 0x01, 0x11, 0x70.
		if (ICON <= 0 || !(ICON < IconID.length))
			return;
		int Route_remain = SEG_REMAIN_DIS;
		ToolkitDev.writeMcu(227, 0x94, 0x05, IconID[ICON], (Route_remain >> 16) & 0xff, (Route_remain >> 8) & 0xff,
				Route_remain & 0xff, Real_data);
	}
	
	/**
	 * Countdown shared by the two runnables below. An ACC change resets it to 5 and starts the
	 * one-second tick. Each tick decrements it and sends the ACC state while it stays above 0,
	 * giving four sends. At 0 the tick removes itself and the count resets.
	 */
	byte Recvflag = 5;
	Runnable mAccOnOff = new Runnable() {

		@Override
		public void run() {
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 5;
		}
	};
	private Runnable CONTROL_CAR_ACCON = new Runnable() {

		@Override
		public void run() {
			Recvflag--;
			if (Recvflag > 0) {
				ToolkitDev.writeMcu(0xe3, 0x81, 0x01, DataMain.sAccOn);	
			}
			else
			{
				 HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;
			}
		}
	};
	
	private Runnable mLanguage = new Runnable() {
		
		@Override
		public void run() {
			Language_cmd(DataMain.sLanguage);
		}
	};
	
	private void Language_cmd(int cmd) {
		// sLanguage 0 sends 1, and any other language sends 0.
		ToolkitDev.writeMcu(0xE3, 0xC6, 0x02, 0x00, (cmd != 0) ? 0 : 1);
	}
	
private Runnable mBtPhoneState = new Runnable() {

	@Override
	public void run() {

		// Maps DataBt phone states to protocol values. States 1, 2 and 6 share 0x00, and any
		// unlisted state also sends 0.
		byte phoneState = 0;
		switch (DataBt.sPhoneState) {
		case 0:
			phoneState = 0x0f;
			break;
		case 3:
			phoneState = 0x02;
			break;
		case 1:
		case 2:
		case 6:
			phoneState = 0x00;
			break;
		case 4:
			phoneState = 0x01;
			break;
		case 5:
			phoneState = 0x03;
			break;
		}

		// Talk time arrives in milliseconds. For example, 125000 ms becomes 125 s, which sends 2
		// minutes and 5 seconds. The phone number starts at index 36, and phoneCmd gives it at
		// most 26 bytes of the 62-int frame.
		int phonetime = DataBt.sTalkTime / 1000;
		int datastr[] = new int[62];
		datastr[0] = (byte) 0xe3;
		datastr[1] = (byte) 0x88;
		datastr[2] = 0x3b;
		datastr[3] = 0;
		datastr[4] = phoneState;// 用户手机状态信息
		datastr[5] = (phonetime / 60);// 通话分钟
		datastr[6] = (byte)(phonetime % 60);//通话秒
		datastr[7] = 2;//手机信号格数
		try {
			phoneCmd(datastr,36, DataBt.sPhoneNumber);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		ToolkitDev.writeMcu(datastr);
	}
};
	/**
	 * Both start at -1, so the first tick always sends the time.
	 */
	private long mLastMillis = -1;
	private int mLastFormat = -1;
	private Runnable mSendTime = new Runnable() {

		@Override
		public void run() {
			Time t = new Time(Time.getCurrentTimezone());
			t.setToNow();

			// The division makes the value change every 6000 ms. A frame goes out on that change
			// or on a switch of the 12/24-hour setting. Time.month is 0-based, so 1 is added, and
			// the format byte is 0 for 24-hour and 1 for 12-hour.
			long millis = t.toMillis(false) / 6000L;
			int format = DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1;
			if (mLastMillis != millis || mLastFormat != format) {
				mLastMillis = millis;
				mLastFormat = format;

				byte hour = (byte) (t.hour);
				byte minute = (byte) (t.minute);
				byte year = (byte) (t.year);
				byte month = (byte) (t.month + 1);
				byte date = (byte) (t.monthDay);

				ToolkitDev.writeMcu(0xe3, (byte) 0x85, 7, year - 2000, month, date, hour, minute, format, 0x00);
			}
	}
	};
	
	/**
	 * Puts datacode into one of six payload slots as a press, waits 50 ms on the calling thread,
	 * then sends an all-zero payload as the release. A slot outside 0 to 5 sends only the release.
	 */
	private void CarAir_cmd(int datacode, int slot) {
		switch (slot) {
		case 0:
			ToolkitDev.writeMcu(0xe3, (byte) 0xc7, 6, datacode, 0, 0, 0, 0, 0);
			break;
		case 1:
			ToolkitDev.writeMcu(0xe3, (byte) 0xc7, 6, 0, datacode, 0, 0, 0, 0);
			break;
		case 2:
			ToolkitDev.writeMcu(0xe3, (byte) 0xc7, 6, 0, 0, datacode, 0, 0, 0);
			break;
		case 3:
			ToolkitDev.writeMcu(0xe3, (byte) 0xc7, 6, 0, 0, 0, datacode, 0, 0);
			break;
		case 4:
			ToolkitDev.writeMcu(0xe3, (byte) 0xc7, 6, 0, 0, 0, 0, datacode, 0);
			break;
		case 5:
			ToolkitDev.writeMcu(0xe3, (byte) 0xc7, 6, 0, 0, 0, 0, 0, datacode);
			break;
		default:
			break;
		}
		ToolkitApp.threadSleep(50L);
		ToolkitDev.writeMcu(0xe3, (byte) 0xc7, 6, 0, 0, 0, 0, 0, 0);
	}

	@Override
	public void cmdAirToCanbus(int[] ints) {
		// Every request needs an air code and a value.
		if (ints == null || ints.length < 2) {
			return;
		}
		int airCode = ints[0];
		switch (airCode) {
		// On/off codes send a toggle only when the requested state differs from the DATA slot
		// decoded from frame 0x03. For example, {33,1} with DATA[10] = 0 sends 0x80 once; if
		// DATA[10] is already 1, nothing is sent.
		case 33:
			if (ints[1] != 0) {
				if (DataCanbus.DATA[10] == 0)
					CarAir_cmd(0x80, 0);
					
			}
			 else {
				 if (DataCanbus.DATA[10] == 1)
					CarAir_cmd(0x80, 0);
			}
			break;
		case 34:
			if (ints[1] != 0) {
				if (DataCanbus.DATA[11] == 0)
					CarAir_cmd(0x02, 0);
					
			}
			 else {
				 if (DataCanbus.DATA[11] == 1)
					CarAir_cmd(0x02, 0);
			}
			break;
		case 36:
			if (ints[1] != 0) {
				if (DataCanbus.DATA[65] == 0)
					CarAir_cmd(0x10, 0);
			}
			 else {
				 if (DataCanbus.DATA[65] == 1)
					CarAir_cmd(0x10, 0);
			}
			break;
		case 37:
			if (ints[1] != 0) {
				if (DataCanbus.DATA[16] == 0)
					CarAir_cmd(0x04, 1);
			}
			 else {
				 if (DataCanbus.DATA[16] == 1)
					CarAir_cmd(0x04, 1);
			}
			break;

		case 38:
			if (ints[1] != 0) {
				if (DataCanbus.DATA[12] == 0)
					CarAir_cmd(0x01, 2);
			}
			 else {
				 if (DataCanbus.DATA[12] == 1)
					CarAir_cmd(0x01, 2);
			}
			break;
		case 39:
			// A fan value of -2 sends slot 1 code 0x01 and -1 sends 0x02. Any other value sends
			// nothing.
			int winlev = DataCanbus.DATA[21];
			switch (ints[1]) {
			case -2:// 风量减
				if (winlev > 0) winlev -= 1;
				CarAir_cmd(0x01, 1);
				break;
			case -1:// 风量加
				if (winlev < 8) winlev += 1;				
				CarAir_cmd(0x02, 1);
				break;
			default:
				break;
			}
			break;
		// Codes 41 and 42 send the same frames: slot 3 gets 0x02 for a nonzero value and 0x01 for
		// zero.
		case 41:
			if (ints[1] != 0) {
				CarAir_cmd(0x02, 3);			
			} else {
				CarAir_cmd(0x01, 3);			
			}
			break;
		case 42:
			if (ints[1] != 0) {
				CarAir_cmd(0x02, 3);			
			} else {
				CarAir_cmd(0x01, 3);			
			}
			break;
		case 67:
			// Values 2 to 5 map to 0 to 3 in an 0xC8 frame; other values are ignored.
			switch (ints[1]) {
			case 2:
				ToolkitDev.writeMcu(0xE3, 0xc8, 0x01, 0x00);
				break;
			case 3:
				ToolkitDev.writeMcu(0xE3, 0xc8, 0x01, 0x01);
				break;
			case 4:
				ToolkitDev.writeMcu(0xE3, 0xc8, 0x01, 0x02);
				break;
			case 5:
				ToolkitDev.writeMcu(0xE3, 0xc8, 0x01, 0x03);
				break;
			default:
				break;
			}
			break;
		case 68:
			// Values 9 and 10 send the same three-byte payload. The other listed values send
			// four-byte payloads, and unlisted values send nothing.
			if (ints[1] == 10) {
				ToolkitDev.writeMcu(0xe3, (byte) 0xef, 0x03, 0x7d, 0x01, 0x01);
			} else if (ints[1] == 9) {
				ToolkitDev.writeMcu(0xe3, (byte) 0xef, 0x03, 0x7d, 0x01, 0x01);
			} else if (ints[1] == 1) {
				ToolkitDev.writeMcu(0xe3, (byte) 0xef, 0x04, 0x7d, 0x02, 0x02, 0x01);
			} else if (ints[1] == 2) {
				ToolkitDev.writeMcu(0xe3, (byte) 0xef, 0x04, 0x7d, 0x02, 0x02, 0x0b);
			} else if (ints[1] == 3) {
				ToolkitDev.writeMcu(0xe3, (byte) 0xef, 0x04, 0x7d, 0x02, 0x00, 0x01);
			} else if (ints[1] == 4) {
				ToolkitDev.writeMcu(0xe3, (byte) 0xef, 0x04, 0x7d, 0x02, 0x00, 0x0b);
			} else if (ints[1] == 5) {
				ToolkitDev.writeMcu(0xe3, (byte) 0xef, 0x04, 0x7d, 0x02, 0x03, 0x01);
			} else if (ints[1] == 6) {
				ToolkitDev.writeMcu(0xe3, (byte) 0xef, 0x04, 0x7d, 0x02, 0x03, 0x0b);
			} else if (ints[1] == 7) {
				ToolkitDev.writeMcu(0xe3, (byte) 0xef, 0x04, 0x7d, 0x02, 0x01, 0x01);
			} else if (ints[1] == 8) {
				ToolkitDev.writeMcu(0xe3, (byte) 0xef, 0x04, 0x7d, 0x02, 0x01, 0x0b);
			} else if (ints[1] == 11) {
				ToolkitDev.writeMcu(0xe3, (byte) 0xef, 0x04, 0x7d, 0x02, 0x10, 0x01);
			} else if (ints[1] == 12) {
				ToolkitDev.writeMcu(0xe3, (byte) 0xef, 0x04, 0x7d, 0x02, 0x10, 0x0b);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void cmd(int what, int[] ints, float[] fs, String[] strs) throws RemoteException {
		// Raw passthrough. what 0 forwards two ints as an 0xC6 frame, what 1 forwards ints[0] to
		// ints[5] as an 0xC7 frame, and what 1005 forwards one int as an 0xC8 frame. Other codes
		// are ignored.
		switch (what) {
		case 0:
			if (ints != null && ints.length > 1) {
				ToolkitDev.writeMcu(0xe3, (byte) 0xc6, 0x02, ints[0], ints[1]);
			}
			break;

		case 1:
			if (ints != null && ints.length > 1) {
				ToolkitDev.writeMcu(0xe3, (byte) 0xc7, 0x06, ints[0], ints[1], ints[2], ints[3], ints[4], ints[5]);
			}
			break;
		case 1005:
			if (ints != null && ints.length > 0) {
				ToolkitDev.writeMcu(0xe3, (byte) 0xc8, 0x01, ints[0]);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		// No get code is served; the result is always null.
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
		// Replies at once with the current DATA value for a code in the range 0 to U_CNT_MAX - 1.
		// An out-of-range code gets no reply.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			int[] value = new int[1];
			value[0] = DataCanbus.DATA[updateCode];
			ModuleCallbackList.update(callback, updateCode, value);
		}
	}
	
	/**
	 * Copies up to 26 GBK bytes starting at offset and adds a 0 terminator only if room is left.
	 * For example, an 11-digit number fills indexes 36 to 46 and puts the 0 at 47. With offset 36
	 * in a 62-int frame, a 26-byte number gets no terminator.
	 */
	private void phoneCmd(int[] datastr,int offset, String str) throws UnsupportedEncodingException {
		if (str == null) {
			str = "";
		}
		byte[] data = str.getBytes("Windows-936");
		int len = (data.length <= 26) ? data.length : 26;
		for (int j = 0; j < len; j++) {
			datastr[j+offset] = data[j];
		}
		if (len + offset < datastr.length)
			datastr[len+offset] = 0;
	}
}
