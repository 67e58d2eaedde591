/*
 * Decodes frames from a CAN bus adapter for one vehicle family into data slots, key events, radar
 * distances, volume changes and page jumps, and sends air, settings, camera and clock commands
 * back through the MCU. onHandle picks a decoder by the frame's second byte, and each decoder
 * writes slots through HandlerCanbus.update; cmdAirToCanbus, mShowAirKey and register read the
 * current values back from DataCanbus.DATA at the same indices. in() sets capability flags and
 * hooks ACC-on, a once-per-second clock sender and, for one id, two air key listeners; out()
 * removes them. ACC on starts a one-second tick that requests key frames for six ticks and then
 * stops itself. Fields carry state across frames: knob baselines, the pending key index, mute and
 * warning-beep flags and a saved source volume.
 */
package module.canbus;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.DataApp;
import app.ObjApp;
import app.ToolkitApp;

import bsp.EventBsp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.jni.SyuJniNative;
import com.valdetra.jni.ToolsJni;

import dev.EventReceiver;
import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.main.ModuleMain;
import module.sound.DataSound;
import module.sound.HandlerSound;

import util.JumpPage;
import util.ModuleCallbackList;
import util.Print;
import util.log.LogType;

public class CAR_0443_WC2_Nissan_Ruiqi6 extends CanbusBase{
	
	/**
	 * Raw steering-wheel key code from the last 0x11 frame, masked to 0..255 before the table
	 * search in WCKey.
	 */
	int CanKey =0;
	/**
	 * Raw key code from the last 0x21 frame, masked to 0..255; WCsm matches it against the first
	 * column of KeyCanKeyTable2.
	 */
	int CanKey2 = 0;
	
	/**
	 * Row index into KeyCanKeyTable of the last matched 0x11 key code; WCKey's default branch
	 * reads the key to send from this row.
	 */
	int TemCanKey = 0;
	/**
	 * Row index into KeyCanKeyTable2 of the key whose press was sent and whose release is still
	 * owed; 255 means nothing is pending, and WCsm sets it back to 255 after every release frame.
	 */
	int TemCanKey2 = 255;
	
	/**
	 * Last rotary count seen for knob 1 in a 0x22 frame (knob 2 uses turnvalue2). WCKnob sends one
	 * key per step of difference from it, and mAccOnOff resets both baselines to 0.
	 */
	int turnvalue = 0;
	int turnvalue2 = 0;
	
    /**
     * Car info slots run from 99 to 104 (fuel, mileage, speed from WCDrive; voltage, current, SOC
     * from WCBattery); U_CARINF_END is 105 and starts the tire block.
     */
    public static final int U_CARINFO_BEGIN = 98;
    public static final int U_CARINFO_AVG_FUEL = U_CARINFO_BEGIN + 1;
    public static final int U_CARINFO_TOTAL_MILEAGE = U_CARINFO_BEGIN + 2;
    public static final int U_CARINFO_AVG_SPEED = U_CARINFO_BEGIN + 3;
    public static final int U_CARINFO_VOLTAGE = U_CARINFO_BEGIN + 4;
    public static final int U_CARINFO_CURRENT = U_CARINFO_BEGIN + 5;
    public static final int U_CARINFO_SOC = U_CARINFO_BEGIN + 6;
    public static final int U_CARINF_END = U_CARINFO_BEGIN + 7;
    
    
    /**
     * Tire slots: pressures take 106 to 109 and temperatures 110 to 113. WCTireSensor and WCTP
     * both write them, so the last frame to arrive sets the shown values.
     */
    public static final int U_CAR_TIRE_BEGIN = U_CARINF_END;// [105]
    public static final int U_CAR_TIRE_END = U_CAR_TIRE_BEGIN + 9;// [114]

    public static final int U_CAR_TIRE_VALUE_FL = U_CAR_TIRE_BEGIN+1 ;// [106]左前轮   
    public static final int U_CAR_TIRE_VALUE_FR = U_CAR_TIRE_VALUE_FL+1 ;// [107]右前轮  
    public static final int U_CAR_TIRE_VALUE_RL = U_CAR_TIRE_VALUE_FL+2 ;// [108]左后轮    
    public static final int U_CAR_TIRE_VALUE_RR = U_CAR_TIRE_VALUE_FL+3 ;// [109]右后轮  
    public static final int U_CAR_TIRE_TEMP_FL = U_CAR_TIRE_VALUE_FL+4 ;// [110]左前轮   
    public static final int U_CAR_TIRE_TEMP_FR = U_CAR_TIRE_VALUE_FL+5 ;// [111]右前轮   
    public static final int U_CAR_TIRE_TEMP_RL = U_CAR_TIRE_VALUE_FL+6 ;// [112]左后轮   
    public static final int U_CAR_TIRE_TEMP_RR = U_CAR_TIRE_VALUE_FL+7 ;// [113]右后轮
    
    /**
     * Settings slots begin at 115. Offsets +5 to +8 (120 to 123) are skipped here and used by the
     * four air display slots below. Frame 0x61 bit fields go to the D61 slots and frame 0x62 bit
     * fields to the D62 slots, as WCCarSet and WCCarSet2 unpack them.
     */
    public static final int U_CARSET_BEGIN = U_CAR_TIRE_END + 1;
    public static final int U_CARSET_AUTOLOCK_DRIVING = U_CARSET_BEGIN + 1;
    public static final int U_CARSET_AUTOUNLOCK_STOP = U_CARSET_BEGIN + 2;
    public static final int U_CARSET_HOME_LIGHT = U_CARSET_BEGIN + 3;
    public static final int U_CARSET_D61_D0_B4 = U_CARSET_BEGIN + 4;
    public static final int U_CARSET_D61_D3_B7 = U_CARSET_BEGIN + 9;
    public static final int U_CARSET_D61_D0_B3 = U_CARSET_BEGIN + 10;
    public static final int U_CARSET_D61_D0_B10 = U_CARSET_BEGIN + 11;
    public static final int U_CARSET_D61_D1_B32 = U_CARSET_BEGIN + 12;
    public static final int U_CARSET_D61_D2_B53 = U_CARSET_BEGIN + 13;
    public static final int U_CARSET_D61_D3_B65 = U_CARSET_BEGIN + 14;
    public static final int U_CARSET_D61_D3_B4 = U_CARSET_BEGIN + 15;
    public static final int U_CARSET_D61_D3_B3 = U_CARSET_BEGIN + 16;
    public static final int U_CARSET_D61_D3_B2 = U_CARSET_BEGIN + 17;
    public static final int U_CARSET_D61_D3_B1 = U_CARSET_BEGIN + 18;
    public static final int U_CARSET_D61_D3_B0 = U_CARSET_BEGIN + 19;
    public static final int U_CARSET_D61_D4_B7 = U_CARSET_BEGIN + 20;
    public static final int U_CARSET_D61_D4_B60 = U_CARSET_BEGIN + 21;
    public static final int U_CARSET_D61_D5_B7 = U_CARSET_BEGIN + 22;
    public static final int U_CARSET_D61_D5_B65 = U_CARSET_BEGIN + 23;
    public static final int U_CARSET_D61_D5_B4 = U_CARSET_BEGIN + 24;
    public static final int U_CARSET_D61_D5_B3 = U_CARSET_BEGIN + 25;
    public static final int U_CARSET_D61_D5_B20 = U_CARSET_BEGIN + 26;
    public static final int U_CARSET_D61_D6_B70 = U_CARSET_BEGIN + 27;
    public static final int U_CARSET_D61_D7_B76 = U_CARSET_BEGIN + 28;
    public static final int U_CARSET_D61_D7_B54 = U_CARSET_BEGIN + 29;
    public static final int U_CARSET_D61_D7_B3 = U_CARSET_BEGIN + 30;
    public static final int U_CARSET_D61_D7_B21 = U_CARSET_BEGIN + 31;
    public static final int U_CARSET_D62_D0_B7 = U_CARSET_BEGIN + 32;
    public static final int U_CARSET_D62_D0_B64 = U_CARSET_BEGIN + 33;
    public static final int U_CARSET_D62_D0_B31 = U_CARSET_BEGIN + 34;
    public static final int U_CARSET_D62_D1_B7 = U_CARSET_BEGIN + 35;
    public static final int U_CARSET_D62_D1_B64 = U_CARSET_BEGIN + 36;
    public static final int U_CARSET_D62_D1_B30 = U_CARSET_BEGIN + 37;
    public static final int U_CARSET_D62_D2_B7 = U_CARSET_BEGIN + 38;
    public static final int U_CARSET_D62_D2_B6 = U_CARSET_BEGIN + 39;
    public static final int U_CARSET_D62_D2_B5 = U_CARSET_BEGIN + 40;
    public static final int U_CARSET_D62_D2_B4 = U_CARSET_BEGIN + 41;
    public static final int U_CARSET_D62_D2_B3 = U_CARSET_BEGIN + 42;
    public static final int U_CARSET_D62_D2_B2 = U_CARSET_BEGIN + 43;
    
    /**
     * These take the offsets 5 to 8 (slots 120 to 123) that the settings list leaves free; cmd
     * codes 5 to 8 write them directly.
     */
    public static final int U_CARINF_AIR_SHOWTEMPMODE = U_CARSET_BEGIN + 5;
    public static final int U_CARINF_AIR_SHOWWINMODE = U_CARSET_BEGIN + 6;
    public static final int U_CARINF_AIR_UI_TOP = U_CARSET_BEGIN + 7;
    public static final int U_CARINF_AIR_CLEAR = U_CARSET_BEGIN + 8;
    
    /**
     * Added after the others at offsets 44 to 46. U_CARSET_D61_D2_B7 lands on 161, the highest
     * slot in this class.
     */
    public static final int U_CARSET_D61_D0_B2 = U_CARSET_BEGIN + 44;
    public static final int U_CARSET_D61_D1_B64 = U_CARSET_BEGIN + 45;
    public static final int U_CARSET_D61_D2_B7 = U_CARSET_BEGIN + 46;
    
    /**
     * register serves only slots 0 to 161, so a new slot must stay below this bound or its value
     * is never pushed to a newly registered callback.
     */
    public static final int U_CNT_MAX = 162;
    /**
     * Each row pairs a steering-wheel code from byte 4 of a 0x11 frame with the key code passed to
     * HandlerAnalysis.keyEvent. WCKey handles codes 4 and 6 in their own cases, so for those codes
     * the phone and id checks decide the key, not the row.
     */
    int[][] KeyCanKeyTable = {
		/*CAN Key	Key*/
		{1,7},
		{2,8},
		{3,12},
		{4,13},
		{5,18},
		{6,26},
		{8,3},
		{9,4},
		{12,2},
		{23,1},
	  };
	
    /**
     * Same layout as KeyCanKeyTable, but for 0x21 frames decoded by WCsm. That method sends the
     * press and the release in separate frames.
     */
    int[][] KeyCanKeyTable2 = {
		/*CAN Key	Key*/
    	{1,0},
    	{16,29},
    	{43,5},
    	{44,2},
    	{47,9},
    	{57,25},
	  };
    
    // Air distribution mode last reported by the car
    int airmode = 0;
    int airTempLeft = 0;

    

    public CAR_0443_WC2_Nissan_Ruiqi6() {

    }

    /**
     * The handler takes a frame whose type byte is at start+1 and whose payload begins at start+2.
     * Cases are written as (byte) casts because Java bytes are signed: 0xE8 reads as -24 from the
     * array and would never equal the int 232.
     */
    @Override
    public void onHandle(byte[] arr, int start, int len) {
        switch (arr[start + 1]) {

            case (byte) 0xE8:
                WC360Event(arr, start, len);
                break;
            case (byte) 0xED:
                WCTireSensor(arr, start, len);
                break;
            case (byte) 0xF0:
                UpdateCarversion(arr, start, len);
                break;
            case (byte) 0x11:
                WCKey(arr, start, len);
                break;
            case (byte) 0x12:
                WCViceDrive(arr, start, len);
                break;
            case (byte) 0x13:
                WCDrive(arr, start, len);
                break;
            case (byte) 0x1A:
                WCSpeed(arr, start, len);
                break;
            case (byte) 0x21:
                // Frames 0x21 and 0x22 are decoded only when DataCanbus.isAnalysisByServer() is
                // true and are dropped otherwise.
                if (DataCanbus.isAnalysisByServer()) {
                    WCsm(arr, start, len);
                }
                break;
            case (byte) 0x22:
                if (DataCanbus.isAnalysisByServer()) {
                    WCKnob(arr, start, len);
                }
                break;
            case (byte) 0x31:
                WCAir(arr, start, len);
                break;
            case (byte) 0x32:
                WCBattery(arr, start, len);
                break;
            case (byte) 0x41:
                WCRadar(arr, start, len);
                break;
            case (byte) 0x48:
                WCTP(arr, start, len);
                break;
            case (byte) 0x61:
                WCCarSet(arr, start, len);
                break;
            case (byte) 0x62:
                WCCarSet2(arr, start, len);
                break;
            case (byte) 0x76:
                WCWarnBeep(arr, start, len);
                break;
            default:
                break;
        }
    }

    /**
     * Sets what the UI may show for this vehicle and hooks the event sources. Orientation 1 is
     * Configuration.ORIENTATION_PORTRAIT, so air control is turned off in portrait and also for
     * the ids listed in the first switch.
     */
    @Override
    public void in() {
        CANBUS_INFO.mAppShow = new String[] {
                "com.valdetra.canbus"
        };
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistAir = 0;
        CANBUS_INFO.mExistRotating = 1;
        CANBUS_INFO.mExistAirControl = 1;
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            CANBUS_INFO.mExistAirControl = 0;
        }
        switch (DataCanbus.sCanbusId) {
            case 197052:
            case 262588:
            case 328126:
            case 393662:
            case 721340:
            case 852412:
            case 917948:
            case 917950:
            case 983484:
            case 1049020:
            case 1114556:
            case 1180092:
            case 1245628:
            case 1311164:
            case 1704382:
            case 1769918:
            case 1900988:
            case 2752956:
            case 3080636:
            case 3277244:
                CANBUS_INFO.mExistAirControl = 0;
                break;
            // Only this id sets mExistParonama, and it sets it to 2.
            case 1376702:
                CANBUS_INFO.mExistParonama = 2;
                break;
            default:
                break;
        }
        // Only id 2752956 subscribes to the panel air-key events. out() removes both listeners
        // whatever the id.
        switch (DataCanbus.sCanbusId){
            case 2752956:
                EventBsp.NE_AIR_HJ_EVENT.addNotify(mKeyToch, 0);
                EventReceiver.NE_MCUAIR.addNotify(mShowAirKey, 0);
                break;
            default:
                break;
        }
        
        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);

        // mSendTime runs once per second from here until out() removes it.
        HandlerCanbus.addSecondTick(mSendTime);
        
        // Air control codes the UI may offer for this car. cmdAirToCanbus decides what is actually
        // sent for each code.
        CANBUS_INFO.mAirControlSupport = new int[]{
                33, 34, 35, 36, 37, 38, 39, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50,
                55, 56, 59, 68,
        };
    }

    /**
     * Undoes in(). It also removes the CONTROL_CAR_ACCON tick, in case the six-tick countdown is
     * still running.
     */
    @Override
    public void out() {
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
        HandlerCanbus.removeSecondTick(mSendTime);
        
        EventBsp.NE_AIR_HJ_EVENT.removeNotify(mKeyToch);
        EventReceiver.NE_MCUAIR.removeNotify(mShowAirKey);
        
    }
    
    /**
     * Runs on an MCU air-key event and acts on DataMain.sMcuAirKeyfunction: 0 sends air code 12, 1
     * sends code 11, and 9 toggles the air page and then air code 1. Other values do nothing.
     */
    private Runnable mShowAirKey = new Runnable() {
    	@Override
    	public void run() {
    		switch (DataMain.sMcuAirKeyfunction) {
    		case 0:
    			ControlAir (12);
    			break;
    		case 1:
    			ControlAir (11);
    			break;
    		case 9:
    			// Key 62 is sent when the air page is not on top and slot 10 reads 0, or when it
    			// is on top and slot 10 reads 1. Air code 1 follows, the same code cmdAirToCanbus
    			// sends to flip slot 10.
    			if(!HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.xp.ziyouguang.WCYuncheUINissanAirControlAct"))
    			{
    				if(DataCanbus.DATA[10] == 0)
    				{
    					HandlerAnalysis.keyEvent(62, 0);
    					HandlerAnalysis.keyEvent(62, 1);
    				}
    			}else
    			{
    				if(DataCanbus.DATA[10] == 1)
    				{
    					HandlerAnalysis.keyEvent(62, 0);
    					HandlerAnalysis.keyEvent(62, 1);
    				}
    			}
    			ControlAir (1);
    			break;
    		default:
    			break;
        	}	
    	}
    };
    
	private Runnable mKeyToch = new Runnable()
	{
		@Override
		public void run()
		{
			// Logs the raw panel key first, so values outside 244 to 250, which send nothing,
			// still show up in the log.
			ObjApp.getMsgView().msg(LogType.CANBUS, "DataMain.sBspAirKey ---> " + DataMain.sBspAirKey);		
			// Maps panel keys 244 to 250 to one air code each; every matched key becomes a
			// press-and-release through ControlAir.
			switch (DataMain.sBspAirKey)
			{
				case 244:
					ControlAir (12);
					break;
					
				case 245:
					ControlAir (5);
					break;
					
				case 246:
					ControlAir (14);
					break;
				
				case 247:
					ControlAir (13);
					break;
					
				case 248: 
					ControlAir (7);
					break;

				case 249:
					ControlAir (21);
					break;
					
				case 250:
					ControlAir (2);
					break;

				default:
					break;
			}
		}
	};
    

    /**
     * Minute of the last car-model resend. Because it starts at 0, a first tick during minute 0
     * skips the resend until the minute changes.
     */
    int sminute = 0;
    
    /**
     * Sends the head unit's clock to the car every second and resends the car-model frame when the
     * minute changes.
     */
    private Runnable mSendTime = new Runnable() {
        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            // The last frame byte group carries the 24-hour flag from the system setting as 1 or
            // 0.
            byte is24 = (byte) (DateFormat.is24HourFormat(App.getInstance())?0x01:0x00);
            // The year goes out as an offset from 2000 in one byte. Time.month is 0-based, so
            // March (2) is sent as 3.
            byte year = (byte) (t.year - 2000);
            byte month = (byte) (t.month + 1);
            byte day = (byte) (t.monthDay);
            byte hour = (byte) (t.hour);
            byte minute = (byte) (t.minute);
            // Frame layout after the 0xCB command: hour, minute, second, a zero byte, 24-hour
            // flag, year offset, month, day and a trailing zero.
            ToolkitDev.writeMcu(0xE3, 0x0A, 0xCB, 0x00, hour,
                    minute, t.second, 0, is24, year, month, day, 0);
            
            // Resend the car model once per minute
            if (sminute != minute) {
            	sminute = minute;
            	
            	// Each listed id sends one model byte in a 0x24 frame; an id not listed sends
            	// nothing. This list is not identical to the one in CONTROL_CAR_ACCON: 2818494 and
            	// 2752958 appear only here.
            	switch (DataCanbus.sCanbusId) {
                case 197052:
                case 721340:
                case 852412:
                case 1114556:
                case 1180092:
                case 1900988:
                case 2818494:
                case 3080636:
                case 3277244:
                	ToolkitDev.writeMcu(0xE3, 0x02, 0x24, 0x0D, 0x26);
                    break;
                case 262588:
                case 917948:
                case 983484:
                case 1049020:
                	ToolkitDev.writeMcu(0xE3, 0x02, 0x24, 0x10, 0x26);
                    break;
                case 262590:
                	ToolkitDev.writeMcu(0xE3, 0x02, 0x24, 0x12, 0x26);
                    break;
                case 328126:
                	ToolkitDev.writeMcu(0xE3, 0x02, 0x24, 0x13, 0x26);
                    break;
                case 393662:
                case 1245628:
                case 1311164:
                case 2752958:
                	ToolkitDev.writeMcu(0xE3, 0x02, 0x24, 0x0C, 0x26);
                    break;
                case 655806:
                    ToolkitDev.writeMcu(0xE3, 0x02, 0x24, 0x14, 0x26);
                    break;
                case 917950:
                    ToolkitDev.writeMcu(0xE3, 0x02, 0x24, 0x0A, 0x26);
                    break;
                case 1376702:
                case 1704379:
                    ToolkitDev.writeMcu(0xE3, 0x02, 0x24, 0x0A, 0x26);
                    break;
                case 1704382:
                case 1769918:
                case 1835454:
                    ToolkitDev.writeMcu(0xE3, 0x02, 0x24, 0x15, 0x26);
                    break;
                case 1835452:
                    ToolkitDev.writeMcu(0xE3, 0x02, 0x24, 0x11, 0x26);
                    break;
                case 7799227:
                	ToolkitDev.writeMcu(0xE3, 0x02, 0x24, 0x0B, 0x26);
                    break;
                default:
                    break;
            }
            }
        }
    };

    /**
     * Countdown for CONTROL_CAR_ACCON. It starts at 7 and is decremented before it is tested, so
     * requests go out on values 6 down to 1.
     */
    int Recvflag = 0;
    
    /**
     * Runs on ACC on. It starts the one-second init tick, rearms the countdown and zeroes both
     * knob baselines, so the first knob frame afterwards is measured against a count of 0.
     */
    Runnable mAccOnOff = new Runnable() {
        @Override
        public void run() {
            
        	HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
            Recvflag = 7;
            turnvalue = 0;
            turnvalue2 = 0;
        }
    };

    // After ACC on, sends the init commands once per second for a few ticks
    Runnable CONTROL_CAR_ACCON = new Runnable() {
        @Override
        public void run() {
        	// Trace from 7: ticks see 6, 5, 4, 3, 2, 1. Recvflag%3 picks the requested frame: 6
        	// and 3 ask for 0x31, 5 and 2 for 0x1A, 4 and 1 for 0x61. These are the air,
        	// speed/door and settings frames that onHandle decodes, and each is requested twice.
        	Recvflag--;
            if (Recvflag > 0) {
                // Requests are sent only while DataMain.sAccOn is 1. The countdown still runs out
                // if ACC drops, so the tick stops after six calls either way.
                if (DataMain.sAccOn==1) {
                	if (Recvflag%3==0) {
                		ToolkitDev.writeMcu(0xE3, 0x03, 0x6A, 0x05, 0x01,
                                0x31);
					}
                   	
                	if(Recvflag%3==1){
                		ToolkitDev.writeMcu(0xE3, 0x03, 0x6A, 0x05, 0x01,
                                0x61);
                        
					}
                	
                	if(Recvflag%3==2)
                    {
                		ToolkitDev.writeMcu(0xE3, 0x03, 0x6A, 0x05, 0x01,
                                0x1A);
                    }
                	
                    // The car-model frame is also sent on each of those ticks, so the box learns
                    // the model soon after ACC on rather than waiting for mSendTime's next minute
                    // change.
                    switch (DataCanbus.sCanbusId) {
                        case 197052:
                        case 721340:
                        case 852412:
                        case 1114556:
                        case 1180092:
                        case 1900988:
                        case 3080636:
                        case 3277244:
                        	ToolkitDev.writeMcu(0xE3, 0x02, 0x24, 0x0D, 0x26);
                            break;
                        case 262588:
                        case 917948:
                        case 983484:
                        case 1049020:
                        	ToolkitDev.writeMcu(0xE3, 0x02, 0x24, 0x10, 0x26);
                            break;
                        case 262590:
                        	ToolkitDev.writeMcu(0xE3, 0x02, 0x24, 0x12, 0x26);
                            break;
                        case 328126:
                        	ToolkitDev.writeMcu(0xE3, 0x02, 0x24, 0x13, 0x26);
                            break;
                        case 393662:
                        case 1245628:
                        case 1311164:
                        	ToolkitDev.writeMcu(0xE3, 0x02, 0x24, 0x0C, 0x26);
                            break;
                        case 655806:
                            ToolkitDev.writeMcu(0xE3, 0x02, 0x24, 0x14, 0x26);
                            break;
                        case 917950:
                            ToolkitDev.writeMcu(0xE3, 0x02, 0x24, 0x0A, 0x26);
                            break;
                        case 1376702:
                        case 1704379:
                            ToolkitDev.writeMcu(0xE3, 0x02, 0x24, 0x0A, 0x26);
                            break;
                        case 1704382:
                        case 1769918:
                        case 1835454:
                            ToolkitDev.writeMcu(0xE3, 0x02, 0x24, 0x15, 0x26);
                            break;
                        case 1835452:
                            ToolkitDev.writeMcu(0xE3, 0x02, 0x24, 0x11, 0x26);
                            break;
                        case 7799227:
                        	ToolkitDev.writeMcu(0xE3, 0x02, 0x24, 0x0B, 0x26);
                            break;
                        default:
                            break;
                    }
                }
            }
            else {
                // On the seventh tick the counter reaches 0; the tick removes itself and rearms
                // the counter for the next ACC on.
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                Recvflag = 7;
            }
        }
    };
    
    int cnt = 0;

    /**
     * Frame 0xE8 is acted on only when no 360 camera is fitted. Byte 5 equal to 1 writes 2 to slot
     * 1013 and enters reverse view; any other value leaves it.
     */
    private void WC360Event(byte[] arr, int start, int len) {
        if (!HandlerCanbus.has360()) {
            if (arr[start + 5] == 1) {
                HandlerCanbus.update(1013, new int[] { 2 });
                HandlerCanbus.ArmBackCar(1);
            } else {
                HandlerCanbus.ArmBackCar(0);
            }
        }
    }

    /**
     * Each pressure is the sum of two bytes: FL is byte 4 plus byte 9, FR 5 plus 10, RL 6 plus 11,
     * RR 7 plus 12. For example 0x10 and 0x20 give 48. Temperatures are single bytes 14 to 17, and
     * bytes 8 and 13 are not read.
     */
    private void WCTireSensor(byte[] arr, int start, int len) {
    	int PSensor = (arr[start+4]&0xFF)+(arr[start+9]&0xFF);
    	HandlerCanbus.update(U_CAR_TIRE_VALUE_FL,new int[]{PSensor});
        PSensor = (arr[start+5]&0xFF)+(arr[start+10]&0xFF);
        HandlerCanbus.update(U_CAR_TIRE_VALUE_FR, new int[]{PSensor});
        PSensor = (arr[start+6]&0xFF)+(arr[start+11]&0xFF);
        HandlerCanbus.update(U_CAR_TIRE_VALUE_RL, new int[]{PSensor});
        PSensor = (arr[start+7]&0xFF)+(arr[start+12]&0xFF);
        HandlerCanbus.update(U_CAR_TIRE_VALUE_RR, new int[]{PSensor});
        HandlerCanbus.update(U_CAR_TIRE_TEMP_FL, new int[]{arr[start+14]&0xFF});
        HandlerCanbus.update(U_CAR_TIRE_TEMP_FR,new int[]{arr[start+15]&0xFF});
        HandlerCanbus.update(U_CAR_TIRE_TEMP_RL,new int[]{arr[start+16]&0xFF});
        HandlerCanbus.update(U_CAR_TIRE_TEMP_RR,new int[]{arr[start+17]&0xFF});
    }
    
    /**
     * Frame 0x11 carries the code in byte 4 and the state in byte 5. Only state 1 acts, and each
     * action sends key down (0) immediately followed by key up (1), so a held key produces a
     * single event.
     */
    private void WCKey(byte[] arr, int start, int len) 
    {
    	
		// The casts to int sign-extend, which is why the code is masked on the next line and the
		// state is masked at each comparison.
		int CAN_Key = (int) arr[start + 4];
		int CAN_KeyState = (int) arr[start + 5];
		CanKey = CAN_Key & 0xFF;
		/**
		 * WC2方控按键转换
		 */
		for (int i = 0; i < KeyCanKeyTable.length; i++) {
			if (CanKey == KeyCanKeyTable[i][0]) {
				if (CanKey == 0) {
					break;
				}
				TemCanKey = i;
				break;
			}
		}
		
		switch (CanKey) {
		// Code 4 normally sends key 13. For id 328126, during phone states 3, 4 or 5 or an extra
		// call it sends key 26 instead.
		case 4:
			if ((CAN_KeyState & 0xff) == 0x1) {
				switch (DataCanbus.sCanbusId) {
				case 328126:
					switch (DataBt.sPhoneState) {
					case 3:
					case 4:
					case 5:
						HandlerAnalysis.keyEvent(26, 0);
						HandlerAnalysis.keyEvent(26, 1);
						break;
					default:
						if (ModuleMain.getInstance().isExtraCalling()) {
							HandlerAnalysis.keyEvent(26, 0);
							HandlerAnalysis.keyEvent(26, 1);
						} else {
							HandlerAnalysis.keyEvent(13, 0);
							HandlerAnalysis.keyEvent(13, 1);
						}
						break;
					}
					break;
				default:
					HandlerAnalysis.keyEvent(13, 0);
					HandlerAnalysis.keyEvent(13, 1);
					break;
				}
			}
			break;
		// Code 6 sends key 26 for ids not listed. For the listed ids it sends 26 only during phone
		// states 3 to 5 or an extra call, and key 12 otherwise.
		case 6:
			if ((CAN_KeyState&0xff)==0x1) {
				switch (DataCanbus.sCanbusId) {
				case 197052:
				case 262588:
				case 721340:
				case 852412:
				case 3277244:
				case 917948:
				case 983484:
				case 1049020:
				case 1114556:
				case 3080636:
				case 1180092:
				case 1900988:
				case 1245628:
				case 1311164:
				case 393662:
				case 917950:
				case 1704382:
				case 1769918:
					switch (DataBt.sPhoneState) {
					case 3:
					case 4:
					case 5:
						HandlerAnalysis.keyEvent(26, 0);
						HandlerAnalysis.keyEvent(26, 1);
						break;
					default:
						if (ModuleMain.getInstance().isExtraCalling()) {
							HandlerAnalysis.keyEvent(26, 0);
							HandlerAnalysis.keyEvent(26, 1);
						} else {
							HandlerAnalysis.keyEvent(12, 0);
							HandlerAnalysis.keyEvent(12, 1);
						}
						break;
					}
					break;

				default:
					HandlerAnalysis.keyEvent(26, 0);
					HandlerAnalysis.keyEvent(26, 1);
					break;
				}		
			}
			break;
		default:
			if ((CAN_KeyState&0xff)==0x1) {
				// The range and 255 checks keep the index inside KeyCanKeyTable before it is used.
				if ((TemCanKey<KeyCanKeyTable.length)&&(TemCanKey!=255)) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 0);
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);	
				}
			}
			break;
		}
		
	}

    /**
     * Frame 0x21 carries the code in byte 2 and the state in byte 3. After the loop, i is the
     * matching row, or the table length when the code is absent.
     */
    private void WCsm(byte[] arr, int start, int len) {
    	CanKey2 = arr[start + 2] & 0xFF;
    	int CAN_KeyState = (int) arr[start + 3];
    	int i;
    	for (i = 0; i < KeyCanKeyTable2.length; i++) {
    		if (CanKey2 == KeyCanKeyTable2[i][0]) {
    			if (CanKey2 != 0) {
    				TemCanKey2 = i;
    			}
    			break;
    		}
    	}
    	// Press sends key down, release sends key up for the last pressed key
    	if ((CAN_KeyState & 0xff) != 0) {
    		if (i < KeyCanKeyTable2.length) {
    			HandlerAnalysis.keyEvent(KeyCanKeyTable2[i][1], 0);
    		}
    	} else {
    		if ((TemCanKey2 < KeyCanKeyTable2.length) && (TemCanKey2 != 255)) {
    			HandlerAnalysis.keyEvent(KeyCanKeyTable2[TemCanKey2][1], 1);
    		}
    		TemCanKey2 = 255;
    	}
    }

    /**
     * Frame 0x22 carries the knob number in byte 2 and a free-running turn count in byte 3. Both
     * are read as signed bytes without masking, so counts range from -128 to 127.
     */
    private void WCKnob(byte[] arr, int start, int len) {
    	int knob = arr[start + 2];
    	int count = arr[start + 3];
    	int n;
    	switch (knob) {
    	case 1:
    		if (count != turnvalue) {
    			// Casting the difference to byte makes the count wrap: going from 127 to -128
    			// gives (byte)(-255) = 1, one step forward rather than 255 back. A positive d
    			// sends key 7 down d times and then one key up; a negative d does the same with
    			// key 8.
    			int d = (byte) (count - turnvalue);
    			if (d > 0) {
    				for (n = 0; n < d; n++) {
    					HandlerAnalysis.keyEvent(7, 0);
    				}
    				HandlerAnalysis.keyEvent(7, 1);
    			} else if (d < 0) {
    				for (n = 0; n < -d; n++) {
    					HandlerAnalysis.keyEvent(8, 0);
    				}
    				HandlerAnalysis.keyEvent(8, 1);
    			}
    			turnvalue = count;
    		}
    		break;
    	case 2:
    		// Knob 2 works the same way, using key 31 for forward steps and key 30 for backward
    		// steps.
    		if (count != turnvalue2) {
    			int d = (byte) (count - turnvalue2);
    			if (d > 0) {
    				for (n = 0; n < d; n++) {
    					HandlerAnalysis.keyEvent(31, 0);
    				}
    				HandlerAnalysis.keyEvent(31, 1);
    			} else if (d < 0) {
    				for (n = 0; n < -d; n++) {
    					HandlerAnalysis.keyEvent(30, 0);
    				}
    				HandlerAnalysis.keyEvent(30, 1);
    			}
    			turnvalue2 = count;
    		}
    		break;
    	default:
    		break;
    	}
    }
    
    /**
     * Frame 0x48 carries the same eight tire values as 0xED as single bytes, temperatures in bytes
     * 2 to 5 and pressures in 6 to 9, and writes the same slots.
     */
    private void WCTP(byte[] arr, int start, int len) {
    	HandlerCanbus.update(U_CAR_TIRE_TEMP_FL, new int[]{arr[start+2]&0xFF});
    	HandlerCanbus.update(U_CAR_TIRE_TEMP_FR, new int[]{arr[start+3]&0xFF});
    	HandlerCanbus.update(U_CAR_TIRE_TEMP_RL, new int[]{arr[start+4]&0xFF});
    	HandlerCanbus.update(U_CAR_TIRE_TEMP_RR, new int[]{arr[start+5]&0xFF});
    	HandlerCanbus.update(U_CAR_TIRE_VALUE_FL, new int[]{arr[start+6]&0xFF});
    	HandlerCanbus.update(U_CAR_TIRE_VALUE_FR, new int[]{arr[start+7]&0xFF});
    	HandlerCanbus.update(U_CAR_TIRE_VALUE_RL, new int[]{arr[start+8]&0xFF});
    	HandlerCanbus.update(U_CAR_TIRE_VALUE_RR, new int[]{arr[start+9]&0xFF});
	}

    /**
     * Last seen bit 7 of byte 6 in frame 0x61. Only its change from 0 to 1 opens the settings
     * page, with style 2.
     */
    int V2lState = 0;
    /**
     * Last seen mute bit (bit 6 of byte 4 in frame 0x61); WCCarSet acts only when the bit changes.
     */
    int carmute = 0;
    /**
     * Last seen warning-beep level, the upper nibble of byte 2 in frame 0x76.
     */
    int carwarnbeep = 0;
    /**
     * True while WCWarnBeep has lowered the source volume to 5 and still has to restore SrcVolPre.
     */
    boolean carwarnbeepJump = false;
    /**
     * Source volume saved before it was lowered. Both the mute path in WCCarSet and the beep path
     * in WCWarnBeep write and restore it.
     */
    int SrcVolPre = 0;

    /**
     * Frame 0x61 carries settings in bytes 2 to 9, unpacked bit field by bit field into slots.
     * Shifting a signed byte sign-extends, but each mask keeps only the wanted bits: 0x80 is -128,
     * -128 >> 7 is -1, and -1 & 1 is 1.
     */
    private void WCCarSet(byte[] arr, int start, int len) {
    	HandlerCanbus.update(U_CARSET_AUTOLOCK_DRIVING, new int[]{(arr[start+2] >> 7) & 0x01});
    	HandlerCanbus.update(U_CARSET_AUTOUNLOCK_STOP, new int[]{(arr[start+2] >> 6) & 0x01});
    	HandlerCanbus.update(U_CARSET_HOME_LIGHT, new int[]{(arr[start+2] >> 5) & 0x01});
    	HandlerCanbus.update(U_CARSET_D61_D0_B4, new int[]{(arr[start+2] >> 4) & 0x01});
    	HandlerCanbus.update(U_CARSET_D61_D0_B3, new int[]{(arr[start+2] >> 3) & 0x01});
    	HandlerCanbus.update(U_CARSET_D61_D0_B2, new int[]{(arr[start+2] >> 2) & 0x01});
    	HandlerCanbus.update(U_CARSET_D61_D0_B10, new int[]{(arr[start+2] >> 0) & 0x03});
    	HandlerCanbus.update(U_CARSET_D61_D1_B64, new int[]{(arr[start+3] >> 4) & 0x07});
    	HandlerCanbus.update(U_CARSET_D61_D1_B32, new int[]{(arr[start+3] >> 2) & 0x03});
    	HandlerCanbus.update(U_CARSET_D61_D2_B7, new int[]{(arr[start+4] >> 7) & 0x01});
    	HandlerCanbus.update(U_CARSET_D61_D2_B53, new int[]{(arr[start+4] >> 3) & 0x07});
    	HandlerCanbus.update(U_CARSET_D61_D3_B7, new int[]{(arr[start+5] >> 7) & 0x01});
    	HandlerCanbus.update(U_CARSET_D61_D3_B65, new int[]{(arr[start+5] >> 5) & 0x03});
    	HandlerCanbus.update(U_CARSET_D61_D3_B4, new int[]{(arr[start+5] >> 4) & 0x01});
    	HandlerCanbus.update(U_CARSET_D61_D3_B3, new int[]{(arr[start+5] >> 3) & 0x01});
    	HandlerCanbus.update(U_CARSET_D61_D3_B2, new int[]{(arr[start+5] >> 2) & 0x01});
    	HandlerCanbus.update(U_CARSET_D61_D3_B1, new int[]{(arr[start+5] >> 1) & 0x01});
    	HandlerCanbus.update(U_CARSET_D61_D3_B0, new int[]{(arr[start+5] >> 0) & 0x01});
    	HandlerCanbus.update(U_CARSET_D61_D4_B7, new int[]{(arr[start+6] >> 7) & 0x01});
    	HandlerCanbus.update(U_CARSET_D61_D4_B60, new int[]{(arr[start+6] >> 0) & 0x7F});
    	HandlerCanbus.update(U_CARSET_D61_D5_B7, new int[]{(arr[start+7] >> 7) & 0x01});
    	HandlerCanbus.update(U_CARSET_D61_D5_B65, new int[]{(arr[start+7] >> 5) & 0x03});
    	HandlerCanbus.update(U_CARSET_D61_D5_B4, new int[]{(arr[start+7] >> 4) & 0x01});
    	HandlerCanbus.update(U_CARSET_D61_D5_B3, new int[]{(arr[start+7] >> 3) & 0x01});
    	HandlerCanbus.update(U_CARSET_D61_D5_B20, new int[]{(arr[start+7] >> 0) & 0x07});
    	HandlerCanbus.update(U_CARSET_D61_D6_B70, new int[]{arr[start+8] & 0xFF});
    	HandlerCanbus.update(U_CARSET_D61_D7_B76, new int[]{(arr[start+9] >> 6) & 0x03});
    	HandlerCanbus.update(U_CARSET_D61_D7_B54, new int[]{(arr[start+9] >> 4) & 0x03});
    	HandlerCanbus.update(U_CARSET_D61_D7_B3, new int[]{(arr[start+9] >> 3) & 0x01});
    	HandlerCanbus.update(U_CARSET_D61_D7_B21, new int[]{(arr[start+9] >> 1) & 0x03});
    	// This is level-triggered: while bit 7 of byte 3 stays set, every frame opens the settings
    	// page with style 1 unless that page is already on top.
    	if (((arr[start+3] >> 7) & 0x01) == 1 && !JumpPage.isCarSettingsTop()) {
    		activityByIntentName(DataApp.sAppCarSettingsPrefix, 1);
    	}
    	if (V2lState != ((arr[start+6] >> 7) & 0x01)) {
    		V2lState = (arr[start+6] >> 7) & 0x01;
    		if (V2lState == 1 && !JumpPage.isCarSettingsTop()) {
    			activityByIntentName(DataApp.sAppCarSettingsPrefix, 2);
    		}
    	}
    	// Car mute request: drop the source volume and restore it afterwards
    	int flag = (arr[start+4] >> 6) & 0x01;
    	// On a change to 1, the current volume is saved and the source is set to 0, unless the
    	// source is already muted. On a change from 1 to 0, the saved volume is set back.
    	if (carmute != flag) {
    		if (flag != 0) {
    			if (DataSound.sMuteSrc != 1) {
    				SrcVolPre = DataSound.sVolSrc;
    				HandlerSound.volSrc(0);
    			}
    		} else if (carmute == 1 && flag == 0) {
    			HandlerSound.volSrc(SrcVolPre);
    		}
    		carmute = flag;
    	}
    	// Forwards the raw settings bytes to listeners on code 1049, tagged 25. They are passed as
    	// signed values, so 0xFF arrives as -1.
    	ModuleCallbackList.update(DataCanbus.MCLS, 1049,
    			new int[]{25, arr[start+2], arr[start+3], arr[start+4], arr[start+5],
    			arr[start+6], arr[start+7], arr[start+8], arr[start+9]}, null, null);
    }

    /**
     * Frame 0x62 is unpacked the same way as 0x61, from bytes 2 to 4. Nothing here opens pages or
     * changes volume.
     */
    private void WCCarSet2(byte[] arr, int start, int len) {
    	HandlerCanbus.update(U_CARSET_D62_D0_B7, new int[]{(arr[start+2] >> 7) & 0x01});
    	HandlerCanbus.update(U_CARSET_D62_D0_B64, new int[]{(arr[start+2] >> 4) & 0x07});
    	HandlerCanbus.update(U_CARSET_D62_D0_B31, new int[]{(arr[start+2] >> 1) & 0x07});
    	HandlerCanbus.update(U_CARSET_D62_D1_B7, new int[]{(arr[start+3] >> 7) & 0x01});
    	HandlerCanbus.update(U_CARSET_D62_D1_B64, new int[]{(arr[start+3] >> 4) & 0x07});
    	HandlerCanbus.update(U_CARSET_D62_D1_B30, new int[]{(arr[start+3] >> 0) & 0x0F});
    	HandlerCanbus.update(U_CARSET_D62_D2_B7, new int[]{(arr[start+4] >> 7) & 0x01});
    	HandlerCanbus.update(U_CARSET_D62_D2_B6, new int[]{(arr[start+4] >> 6) & 0x01});
    	HandlerCanbus.update(U_CARSET_D62_D2_B5, new int[]{(arr[start+4] >> 5) & 0x01});
    	HandlerCanbus.update(U_CARSET_D62_D2_B4, new int[]{(arr[start+4] >> 4) & 0x01});
    	HandlerCanbus.update(U_CARSET_D62_D2_B3, new int[]{(arr[start+4] >> 3) & 0x01});
    	HandlerCanbus.update(U_CARSET_D62_D2_B2, new int[]{(arr[start+4] >> 2) & 0x01});
    }

    /**
     * The beep level comes from the upper nibble of byte 2, and volume handling runs only when
     * that level changes.
     */
    private void WCWarnBeep(byte[] arr, int start, int len) {
    	int beep = (arr[start+2] >> 4) & 0x0F;
    	// Limit the source volume while the car warning sounds
    	if (carwarnbeep != beep) {
    		// Example: at volume 12 with no mute, a beep saves 12 and sets 5, and beep level 0
    		// restores 12. A move from level 3 to level 2 sees volume 5, not above 5, and with the
    		// flag set leaves the saved 12 alone. At volume 4 nothing is lowered or restored.
    		if (beep != 0) {
    			if (DataSound.sVolSrc > 5 && DataSound.sMuteSrc == 0) {
    				carwarnbeepJump = true;
    				SrcVolPre = DataSound.sVolSrc;
    				HandlerSound.volSrc(5);
    			} else if (!carwarnbeepJump) {
    				SrcVolPre = DataSound.sVolSrc;
    			}
    		} else {
    			if (carwarnbeepJump) {
    				HandlerSound.volSrc(SrcVolPre);
    			}
    			carwarnbeepJump = false;
    		}
    		carwarnbeep = beep;
    	}
    	// Bits 6 and 5 of byte 3 go out to code 1049 listeners with tag 24 on every frame, whether
    	// or not the beep changed.
    	ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{24, (arr[start+3] >> 5) & 0x03}, null, null);
    }

    /**
     * Frame 0x41 carries the rear sensors in bytes 2 to 5 and the front sensors in bytes 6 to 9.
     * Id 1835452 converts the rear values with CarGetRadarDistance28 and all other ids use
     * CarGetRadarDistance24; the front values always use the 24 variant.
     */
    private void WCRadar(byte[] arr, int start, int len) {
        switch (DataCanbus.sCanbusId) {
        	case 1835452:
        		HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance28(arr[start+2]&0xFF));
        		break;
        	default:
        		HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance24(arr[start+2]&0xFF));
        		break;
        }
        
        switch (DataCanbus.sCanbusId) {
    	case 1835452:
    		HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance28(arr[start+3]&0xFF));
    		break;
    	default:
    		HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance24(arr[start+3]&0xFF));
    		break;
        }
        
        switch (DataCanbus.sCanbusId) {
    	case 1835452:
    		HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance28(arr[start+4]&0xFF));
    		break;
    	default:
    		HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance24(arr[start+4]&0xFF));
    		break;
        }
        
        switch (DataCanbus.sCanbusId) {
    	case 1835452:
    		HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance28(arr[start+5]&0xFF));
    		break;
    	default:
    		HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance24(arr[start+5]&0xFF));
    		break;
        }
        HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance24(arr[start+6]&0xFF));
        HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance24(arr[start+7]&0xFF));
        HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance24(arr[start+8]&0xFF));
        HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance24(arr[start+9]&0xFF));
    }

    /**
     * Byte 4 of frame 0x12 holds bits 7 to 3 for slots 1 to 5. With the driver on the right, bits
     * 7 and 6 go to slots 2 and 1 instead of 1 and 2. The shift binds tighter than the mask, so
     * each value is 0 or 1.
     */
    private void WCViceDrive(byte[] arr, int start, int len) {
    	int Drive_ViceDriver_Belt_Warning = (int) arr[start + 4];
        
        switch (DataCanbus.sCanbusId) {
	 	default:
		    if(DataCanbus.sDriverOnRight==1)
	         { 
	       	  HandlerCanbus.update(2, new int[]{Drive_ViceDriver_Belt_Warning >> 7&0x0001});
	       	  HandlerCanbus.update(1, new int[]{Drive_ViceDriver_Belt_Warning >> 6&0x0001});
	         }else
	         {
	        	  HandlerCanbus.update(1, new int[]{Drive_ViceDriver_Belt_Warning >> 7&0x0001});
	        	  HandlerCanbus.update(2, new int[]{Drive_ViceDriver_Belt_Warning >> 6&0x0001});
	         }
		    HandlerCanbus.update(3, new int[]{Drive_ViceDriver_Belt_Warning >> 5&0x0001});
		    HandlerCanbus.update(4, new int[]{Drive_ViceDriver_Belt_Warning >> 4&0x0001});
		    HandlerCanbus.update(5, new int[]{Drive_ViceDriver_Belt_Warning >> 3&0x0001});
		    break;
	 	}
    }

    /**
     * The version text runs from start+2 to start+len, decoded with the platform default charset.
     */
    private void UpdateCarversion(byte[] arr, int start, int len) {
        HandlerCanbus.canbusVer(new String(arr, start + 2, len - 2));
    }

    /**
     * Frame 0x13 values are big-endian. Average fuel comes from bytes 2 and 3 (0x01, 0x2C give
     * 300), mileage from the 24-bit value in bytes 4 to 6, and average speed from bytes 10 and 11.
     * Bytes 7 to 9 are not read.
     */
    private void WCDrive(byte[] arr, int start, int len) {
    	HandlerCanbus.update(U_CARINFO_AVG_FUEL, new int[]{
    			(((arr[start+2] << 8) & 0xFF00) | (arr[start+3] & 0xFF)) & 0xFFFF});
    	HandlerCanbus.update(U_CARINFO_TOTAL_MILEAGE, new int[]{
    			(((arr[start+4] << 16) & 0xFF0000) | ((arr[start+5] << 8) & 0xFF00)
    			| (arr[start+6] & 0xFF)) & 0xFFFFFF});
    	HandlerCanbus.update(U_CARINFO_AVG_SPEED, new int[]{
    			(((arr[start+10] << 8) & 0xFF00) | (arr[start+11] & 0xFF)) & 0xFFFF});
    }

    private void WCSpeed(byte[] arr, int start, int len) {
    	// Speed is a 16-bit value in bytes 5 and 6 divided by 10 with truncation: 0x03, 0xE8
    	// (1000) gives 100, and 1005 also gives 100.
    	int speed = (((arr[start+5] << 8) & 0xFF00) | (arr[start+6] & 0xFF)) / 10;
    	ModuleCallbackList.update(DataCanbus.MCLS, 1031, new int[]{speed}, null, null);
    	ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1, speed}, null, null);
    	// Bytes 9 and 8 go to HandguijNew in that order, and bits 0 to 2 of byte 4 go to the
    	// 360-view helper.
    	HandlerCanbus.HandguijNew(arr[start+9]&0xFF, arr[start+8]&0xFF, true, 700);
    	Type1Xp1Data.WCCanbusRightAndLeft360View((arr[start+4] >> 0) & 0x01, (arr[start+4] >> 1) & 0x01,
    			(arr[start+4] >> 2) & 0x01);
    	// Byte 3 carries bits 7 to 2 for slots 1 to 5 and 0, with the same right-hand-drive swap
    	// of slots 1 and 2 as WCViceDrive.
    	int door = (int) arr[start + 3];
    	if(DataCanbus.sDriverOnRight==1)
    	{
    		HandlerCanbus.update(2, new int[]{door >> 7&0x0001});
    		HandlerCanbus.update(1, new int[]{door >> 6&0x0001});
    	}else
    	{
    		HandlerCanbus.update(1, new int[]{door >> 7&0x0001});
    		HandlerCanbus.update(2, new int[]{door >> 6&0x0001});
    	}
    	HandlerCanbus.update(3, new int[]{door >> 5&0x0001});
    	HandlerCanbus.update(4, new int[]{door >> 4&0x0001});
    	HandlerCanbus.update(5, new int[]{door >> 3&0x0001});
    	HandlerCanbus.update(0, new int[]{door >> 2&0x0001});
    }

    /**
     * Frame 0x31 uses bytes 2, 3, 4, 6, 7 and 8 for state; byte 5 is read only for its bit 7 (the
     * air key) at the end. Slot 10 (bit 6 of byte 2) is the state that mShowAirKey and
     * cmdAirToCanbus code 0x21 compare against.
     */
    private void WCAir(byte[] arr, int start, int len) {
    	byte B0 = arr[start + 2];
    	byte B1 = arr[start + 3];
    	byte B2 = arr[start + 4];
    	byte B4 = arr[start + 6];
    	byte B5 = arr[start + 7];
    	byte B6 = arr[start + 8];
    	HandlerCanbus.update(10, new int[]{(B0 >> 6) & 0x01});
    	ModuleCallbackList.update(DataCanbus.MCLS, 10, new int[]{(B0 >> 6) & 0x01}, null, null);
    	HandlerCanbus.update(68, new int[]{(B0 >> 1) & 0x01});
    	HandlerCanbus.update(53, new int[]{(B0 >> 2) & 0x01});
    	HandlerCanbus.update(11, new int[]{(B0 >> 0) & 0x01});
    	HandlerCanbus.update(12, new int[]{(B1 >> 4) & 0x01});
    	HandlerCanbus.update(13, new int[]{(B1 >> 3) & 0x01});
    	int cycle = (B1 >> 4) & 0x01;
    	int ac = (B0 >> 0) & 0x01;
    	int front = (B2 >> 4) & 0x01;
    	// Panel LEDs: bit0 front defrost, bit1 A/C, bit2 cycle
    	int state = (front & 1) | ((ac << 1) & 2) | ((cycle << 2) & 4);
    	ToolsJni.cmd_16_set_led_colors(state, 1);
    	HandlerCanbus.update(17, new int[]{(B2 >> 7) & 0x01});
    	HandlerCanbus.update(16, new int[]{(B2 >> 6) & 0x01});
    	HandlerCanbus.update(38, new int[]{(B2 >> 5) & 0x01});
    	HandlerCanbus.update(65, new int[]{(B2 >> 4) & 0x01});
    	ModuleCallbackList.update(DataCanbus.MCLS, 65, new int[]{(B2 >> 4) & 0x01}, null, null);
    	int win = 0;
    	int foot = 0;
    	int body = 0;
    	// The raw mode is kept in airmode so that cmdAirToCanbus code 0x3B skips a mode that is
    	// already active. Modes 1 to 4 light body, body plus foot, foot, and window plus foot; any
    	// other value clears all three.
    	airmode = B4 & 0xFF;
    	switch (B4 & 0xFF) {
    	case 1:
    		body = 1;
    		break;
    	case 2:
    		body = 1;
    		foot = 1;
    		break;
    	case 3:
    		foot = 1;
    		break;
    	case 4:
    		win = 1;
    		foot = 1;
    		break;
    	default:
    		break;
    	}
    	HandlerCanbus.update(18, new int[]{win});
    	HandlerCanbus.update(19, new int[]{body});
    	HandlerCanbus.update(20, new int[]{foot});
    	HandlerCanbus.update(77, new int[]{B4 & 0xFF});
    	ModuleCallbackList.update(DataCanbus.MCLS, 77, new int[]{B4 & 0xFF}, null, null);
    	HandlerCanbus.update(21, new int[]{B5 & 0xFF});
    	ModuleCallbackList.update(DataCanbus.MCLS, 21, new int[]{B5 & 0xFF}, null, null);
    	int value = B6 & 0xFF;
    	// Temperature goes to slot 27. Id 328126 stores the raw byte. Other ids turn 254 into -2
    	// and 255 into -3, the two markers that the temperature step codes in cmdAirToCanbus test
    	// for, and only those ids forward the value to listeners.
    	if (DataCanbus.sCanbusId == 328126) {
    		HandlerCanbus.update(27, new int[]{value});
    	} else {
    		switch (value) {
    		case 254:
    			HandlerCanbus.update(27, new int[]{-2});
    			break;
    		case 255:
    			HandlerCanbus.update(27, new int[]{-3});
    			break;
    		default:
    			HandlerCanbus.update(27, new int[]{value});
    			break;
    		}
    		ModuleCallbackList.update(DataCanbus.MCLS, 27, new int[]{DataCanbus.DATA[27]}, null, null);
    	}
    	// Air key on the car: open the air page, or close it when already on top
    	if (((arr[start + 5] >> 7) & 0x01) == 1) {
    		switch (DataCanbus.sCanbusId) {
    		case 197052:
    		case 1180092:
    		case 1900988:
    		case 3080636:
    			if (App.getInstance().getResources().getConfiguration().orientation == 1) {
    				if (!HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.xp.ziyouguang.WCYuncheNissanAirControlAct"))
    				{
    					HandlerAnalysis.keyEvent(62, 0);
    					HandlerAnalysis.keyEvent(62, 1);
    				}else{
    					if(HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.xp.ziyouguang.WCYuncheNissanAirControlAct"))
    					{
    						HandlerAnalysis.keyEvent(6, 0);
    						HandlerAnalysis.keyEvent(6, 1);
    					}
    				}
    				break;
    			}
    			if (!HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.xp.ziyouguang.WCYuncheNissanAirControlAct_HP"))
    			{
    				HandlerAnalysis.keyEvent(62, 0);
    				HandlerAnalysis.keyEvent(62, 1);
    			}else{
    				if(HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.xp.ziyouguang.WCYuncheNissanAirControlAct_HP"))
    				{
    					HandlerAnalysis.keyEvent(6, 0);
    					HandlerAnalysis.keyEvent(6, 1);
    				}
    			}
    			break;
    		case 262588:
    		case 721340:
    		case 852412:
    		case 917948:
    		case 983484:
    		case 1049020:
    		case 1114556:
    		case 3277244:
    			if (!HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.xp.ziyouguang.WCYuncheNissanAirControlAct"))
    			{
    				HandlerAnalysis.keyEvent(62, 0);
    				HandlerAnalysis.keyEvent(62, 1);
    			}else{
    				if(HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.xp.ziyouguang.WCYuncheNissanAirControlAct"))
    				{
    					HandlerAnalysis.keyEvent(6, 0);
    					HandlerAnalysis.keyEvent(6, 1);
    				}
    			}
    			break;
    		case 393662:
    		case 917950:
    		case 1245628:
    		case 1311164:
    		case 1704382:
    		case 1769918:
    			if (!HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.xp.ziyouguang.WCYuncheNissanAirControlAct_HP"))
    			{
    				HandlerAnalysis.keyEvent(62, 0);
    				HandlerAnalysis.keyEvent(62, 1);
    			}else{
    				if(HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.xp.ziyouguang.WCYuncheNissanAirControlAct_HP"))
    				{
    					HandlerAnalysis.keyEvent(6, 0);
    					HandlerAnalysis.keyEvent(6, 1);
    				}
    			}
    			break;
    		default:
    			if (!HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.air.Air_Activity_All_NewAdd_HP"))
    			{
    				HandlerAnalysis.keyEvent(62, 0);
    				HandlerAnalysis.keyEvent(62, 1);
    			}else{
    				if(HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.air.Air_Activity_All_NewAdd_HP"))
    				{
    					HandlerAnalysis.keyEvent(6, 0);
    					HandlerAnalysis.keyEvent(6, 1);
    				}
    			}
    			break;
    		}
    	}
    }

    /**
     * Frame 0x32 puts bytes 8, 9 and 11 into the voltage, current and SOC slots. Byte 10 sets
     * outside temperature: 0 is passed as 0, otherwise B10*5+600, so 40 gives 800.
     */
    private void WCBattery(byte[] arr, int start, int len) {
    	HandlerCanbus.update(U_CARINFO_VOLTAGE, new int[]{arr[start+8]&0xFF});
    	HandlerCanbus.update(U_CARINFO_CURRENT, new int[]{arr[start+9]&0xFF});
    	HandlerCanbus.update(U_CARINFO_SOC, new int[]{arr[start+11]&0xFF});
    	int B10 = arr[start+10]&0xFF;
    	if (B10 == 0) {
    		HandlerMain.tempOut(0);
    	} else {
    		HandlerMain.tempOut(B10 * 5 + 600);
    	}
    }
    
	/**
	 * Sends native command 16 with the type and on flag as param0 and param1. Returns 0 when no
	 * native instance exists, otherwise the command's result. WCAir calls
	 * ToolsJni.cmd_16_set_led_colors, not this method.
	 */
	public static int cmd_16_set_led_colors(int type, int on) {
        SyuJniNative jniNative = SyuJniNative.getInstance();
        int out = 0;
        if (jniNative != null) {
            Bundle b = new Bundle();
            b.putInt("param0", type);
            b.putInt("param1", on);
            out = jniNative.syu_jni_command(16, b, null);
        }
        return out;
    }
    
    /**
     * 0x10000000 is Intent.FLAG_ACTIVITY_NEW_TASK, which startActivity from the application
     * context requires. 0x00200000 is FLAG_ACTIVITY_RESET_TASK_IF_NEEDED.
     */
    private static void defIntentFlag(Intent intent){
	     intent.addFlags(0x10000000);
	     intent.addFlags(0x00200000);
	     }
	     
    /**
     * The name serves as the intent action and also as the key of the extra that carries style.
     * Returns 0 for a null or blank name or when starting throws (for example when no activity
     * handles the action), and 2 once startActivity returns.
     */
    public static int activityByIntentName(String name, int style){
	    	  if((name == null) || ("".equals(name.trim()))){
	    	   return 0;
	    	  }
	     try{
	         Intent intent = new Intent(name);
	         intent.putExtra(name, style);
	         defIntentFlag(intent);
	         Print.jumpPage("activityByIntentName " + name);
	         App.getInstance().startActivity(intent);
	         return 2;
	     }catch (Exception e) {
	    	 return 0;
	     }
	}
	
	// Simulates a press and release of an air key
	private void ControlAir(int mode) {
		// The press frame carries 1 and the release frame 0. The 100 ms sleep blocks whichever
		// thread calls this, so a caller that sends several codes waits for each one.
		ToolkitDev.writeMcu (0xE3, 0x02, 0x3D, mode, 1);
		ToolkitApp.threadSleep (100);
		ToolkitDev.writeMcu (0xE3, 0x02, 0x3D, mode, 0);
	}
	
	/**
	 * arr[0] is the air code and arr[1] its value; a null or shorter array is ignored. Toggle
	 * codes send the toggle key only when the requested state differs from the slot: code 0x21
	 * with 1 while slot 10 is 0 sends air code 1, and with 1 while slot 10 is already 1 sends
	 * nothing.
	 */
	@Override
	public void cmdAirToCanbus(int[] arr) {
		int cmdAirCode;
		if (arr == null || arr.length < 2)
		{
			return;
		}
		cmdAirCode = arr[0];
	    ObjApp.getMsgView().msg(LogType.CANBUS, "Air codeCmd = " + arr[0]+"      value = "+arr[1]);		
		switch (cmdAirCode)
		{
		case 0x21:
			if (arr[1] != 0)
			{if (DataCanbus.DATA[10] == 0) ControlAir(1);}
			else
			{if (DataCanbus.DATA[10] == 1) ControlAir(1);}
			break;
			
		case 0x22:
			if (arr[1] != 0)
			{if (DataCanbus.DATA[11] == 0) ControlAir(2);}
			else
			{if (DataCanbus.DATA[11] == 1) ControlAir(2);}
			break;
			
		case 0x23:
			if (arr[1] != 0)
			{if (DataCanbus.DATA[13] == 0)ControlAir(4);}
			else
			{if (DataCanbus.DATA[13] == 1) ControlAir(4);}
			break;
			
		case 0x24:
			if (arr[1] != 0)
			{if (DataCanbus.DATA[65] == 0)ControlAir(5);}
			else
			{if (DataCanbus.DATA[65] == 1)ControlAir(5);}
			break;
			
		case 0x25:
			if (arr[1] != 0)
			{if (DataCanbus.DATA[16] == 0)ControlAir(0x2A);}
			else
			{if (DataCanbus.DATA[16] == 1) ControlAir(0x2A);}
			break;
			
		case 0x26:
			// Unlike the other toggles, 0x26 reacts only to exactly 1 or 0; other values send
			// nothing.
			if (arr[1] == 1)
			{
				if (DataCanbus.DATA[12] == 0)ControlAir(7);
			}
			else if (arr[1] == 0)
			{
				if (DataCanbus.DATA[12] == 1)ControlAir(7);
			}
			break;
			
		case 0x27:
			// Value -1 sends air code 11 and -2 sends code 12; any other value goes out directly
			// with sub-code 0x27.
			if(arr[1] == -1)
			{
				ControlAir(11);
				break;
			}
			if(arr[1] == -2)
			{
				ControlAir(12);
				break;
			}
			ToolkitDev.writeMcu(0xE3, 0x02, 0x3D, 0x27, arr[1]);
			break;	
		
		case 0x29://温度步进 2
			// Down by 2 from slot 27: at -3 it sends 0x3E (62), at -2 it does nothing, and
			// otherwise the result is sent, or 0xFE once it reaches 36 or less. Example: 40 sends
			// 38, while 38 becomes 36 and sends 0xFE.
			if (arr[1] == 0)
			{
				if(DataCanbus.DATA[27] == -3)
				{
					ToolkitDev.writeMcu(0xE3, 0x02, 0x3D, 0x25, 0x3E);
				}
				else if(DataCanbus.DATA[27] == -2)
				{
					break;
				}
				else 
				{
					int air = DataCanbus.DATA[27] - 2;
					if (air <= 36){
						ToolkitDev.writeMcu(0xE3, 0x02, 0x3D, 0x25, 0xFE);
					}else {
						ToolkitDev.writeMcu(0xE3, 0x02, 0x3D, 0x25, air);
					}				
				}
			}
			else if (arr[1] == 1)
			{
				// Up by 2: at -3 it does nothing, at -2 it sends 0x26 (38), and otherwise the
				// result is sent, or 0xFF once it reaches 64 or more. Example: 60 sends 62, while
				// 62 becomes 64 and sends 0xFF.
				if(DataCanbus.DATA[27] == -3)
				{
					break;
				}
				else if(DataCanbus.DATA[27] == -2)
				{
					ToolkitDev.writeMcu(0xE3, 0x02, 0x3D, 0x25, 0x26);
				}
				else
				{
					int air = DataCanbus.DATA[27] + 2;
					if (air >= 64){
						ToolkitDev.writeMcu(0xE3, 0x02, 0x3D, 0x25, 0xFF);	
					}else{
						ToolkitDev.writeMcu(0xE3, 0x02, 0x3D, 0x25, air);
					}
				}
			}
			break;
			
		case 0x2B:
			ControlAir(0x4E);
			break;
			
		case 0x2C:
			ControlAir(0x4F);
			break;
			
		case 0x2D:
			ToolkitDev.writeMcu(0xE3, 0x02, 0x3D, 0x27, 0x07);
			break;
			
		case 0x2E://温度步进 +10
			// Up by 10 follows the same limits as the step of 2, except that -2 starts at 0x2E
			// (46). Example: 50 sends 60, while 56 becomes 66 and sends 0xFF.
			if (DataCanbus.DATA[27] == -3)
			{
				break;
			}
			else if(DataCanbus.DATA[27] == -2)
			{
				ToolkitDev.writeMcu(0xE3, 0x02, 0x3D, 0x25, 0x2E);
			}
			else
			{
				int air = DataCanbus.DATA[27] + 10;
				if (air >= 64){
					ToolkitDev.writeMcu(0xE3, 0x02, 0x3D, 0x25, 0xFF);	
				}else{
					ToolkitDev.writeMcu(0xE3, 0x02, 0x3D, 0x25, air);
				}
			}
			break;
			
		case 0x2F://温度步进 -10
			// Down by 10: -3 starts at 0x36 (54), -2 does nothing, and a result of 36 or less
			// sends 0xFE. Example: 50 sends 40, while 44 becomes 34 and sends 0xFE.
			if(DataCanbus.DATA[27] == -3)
			{
				ToolkitDev.writeMcu(0xE3, 0x02, 0x3D, 0x25, 0x36);
			}
			else if(DataCanbus.DATA[27] == -2)
			{
				break;
			}
			else 
			{
				int air = DataCanbus.DATA[27] - 10;
				if (air <= 36){
					ToolkitDev.writeMcu(0xE3, 0x02, 0x3D, 0x25, 0xFE);
				}else {
					ToolkitDev.writeMcu(0xE3, 0x02, 0x3D, 0x25, air);
				}				
			}
			break;
		
		case 0x30:
			ToolkitDev.writeMcu(0xE3, 0x02, 0x3D, 0x25, 0xFF);	
			break;
			
		case 0x31:
			ToolkitDev.writeMcu(0xE3, 0x02, 0x3D, 0x25, 0xFE);
			break;
		case 0x32:
			if (arr[1] != 0)
			{if (DataCanbus.DATA[17] == 0)ControlAir(0x2C);}
			else
			{if (DataCanbus.DATA[17] == 1) ControlAir(0x2C);}
			break;
			
		case 0x37:
			// An absolute temperature is clamped here at 32 or less to 0xFE and 64 or more to
			// 0xFF, and sent as is between them. The step codes use 36 as their lower limit
			// instead of 32.
			if (arr[1] <= 32){
				ToolkitDev.writeMcu(0xE3, 0x02, 0x3D, 0x25, 0xFE);
			}
			else if(arr[1] >= 64){
				ToolkitDev.writeMcu(0xE3, 0x02, 0x3D, 0x25, 0xFF);
			}
			else{
				ToolkitDev.writeMcu(0xE3, 0x02, 0x3D, 0x25, arr[1]);
			}
			break;
		case 0x3b:
			// Requested modes 1, 2, 3 and 5 correspond to airmode values 3, 1, 2 and 4. The mode
			// key is sent only when the car does not already report that mode.
			switch(arr[1]){
			case 0x01:
				if(airmode!=3){
					ControlAir(0x1D);
				}
				break;
			case 0x02:
				if(airmode!=1){
					ControlAir(0x1A);
				}
				break;
			case 0x03:
				if(airmode!=2){
					ControlAir(0x1B);
				}
				break;
			case 0x05:
				if(airmode!=4){
					ControlAir(0x1C);
				}
				break;
			default:
				break;
			}
			break;
		case 0x44:
			// Values 1 to 10 send one 0x6F frame: the sub-code rises from 0x1C to 0x20 every two
			// values, odd values carry 0 and even values carry 1 (7 sends 0x1F, 0). Value 11 sends
			// all five sub-codes with 0 and 12 with 1.
			if (arr[1] == 1) {
				ToolkitDev.writeMcu(0xE3, 0x04, 0x6F, 0x1C, 0x00,
						0xFF, 0xFF);
			} else if (arr[1] == 2) {
				ToolkitDev.writeMcu(0xE3, 0x04, 0x6F, 0x1C, 0x01,
						0xFF, 0xFF);
			} else if (arr[1] == 3) {
				ToolkitDev.writeMcu(0xE3, 0x04, 0x6F, 0x1D, 0x00,
						0xFF, 0xFF);
			} else if (arr[1] == 4) {
				ToolkitDev.writeMcu(0xE3, 0x04, 0x6F, 0x1D, 0x01,
						0xFF, 0xFF);
			} else if (arr[1] == 5) {
				ToolkitDev.writeMcu(0xE3, 0x04, 0x6F, 0x1E, 0x00,
						0xFF, 0xFF);
			} else if (arr[1] == 6) {
				ToolkitDev.writeMcu(0xE3, 0x04, 0x6F, 0x1E, 0x01,
						0xFF, 0xFF);
			} else if (arr[1] == 7) {
				ToolkitDev.writeMcu(0xE3, 0x04, 0x6F, 0x1F, 0x00,
						0xFF, 0xFF);
			} else if (arr[1] == 8) {
				ToolkitDev.writeMcu(0xE3, 0x04, 0x6F, 0x1F, 0x01,
						0xFF, 0xFF);
			} else if (arr[1] == 9) {
				ToolkitDev.writeMcu(0xE3, 0x04, 0x6F, 0x20, 0x00,
						0xFF, 0xFF);
			} else if (arr[1] == 10) {
				ToolkitDev.writeMcu(0xE3, 0x04, 0x6F, 0x20, 0x01,
						0xFF, 0xFF);
			} else if (arr[1] == 11) {
				ToolkitDev.writeMcu(0xE3, 0x04, 0x6F, 0x1C, 0x00,
						0xFF, 0xFF);
				ToolkitDev.writeMcu(0xE3, 0x04, 0x6F, 0x1D, 0x00,
						0xFF, 0xFF);
				ToolkitDev.writeMcu(0xE3, 0x04, 0x6F, 0x1E, 0x00,
						0xFF, 0xFF);
				ToolkitDev.writeMcu(0xE3, 0x04, 0x6F, 0x1F, 0x00,
						0xFF, 0xFF);
				ToolkitDev.writeMcu(0xE3, 0x04, 0x6F, 0x20, 0x00,
						0xFF, 0xFF);
			} else if (arr[1] == 12) {
				ToolkitDev.writeMcu(0xE3, 0x04, 0x6F, 0x1C, 0x01,
						0xFF, 0xFF);
				ToolkitDev.writeMcu(0xE3, 0x04, 0x6F, 0x1D, 0x01,
						0xFF, 0xFF);
				ToolkitDev.writeMcu(0xE3, 0x04, 0x6F, 0x1E, 0x01,
						0xFF, 0xFF);
				ToolkitDev.writeMcu(0xE3, 0x04, 0x6F, 0x1F, 0x01,
						0xFF, 0xFF);
				ToolkitDev.writeMcu(0xE3, 0x04, 0x6F, 0x20, 0x01,
						0xFF, 0xFF);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		// Codes 0 and 1 pass ints[0] and ints[1], cut to bytes, as a raw 0x6F settings frame or a
		// 0x3D air frame. Code 2 asks the box for frame type ints[0], the same request
		// CONTROL_CAR_ACCON sends.
		switch (cmdCode) {
        case 0:
            ToolkitDev.writeMcu(0xE3, 0x04, 0x6F, (byte) ints[0],
                    (byte) ints[1], 0xFF, 0xFF);
            break;
        case 1:
            ToolkitDev.writeMcu(0xE3, 0x02, 0x3D, (byte) ints[0],
                    (byte) ints[1]);
            break;
        case 2:
            ToolkitDev.writeMcu(0xE3, 0x03, 0x6A, 0x05, 0x01,
                    ints[0]);
            break;
        // Codes 5 and 6 write slots 120 and 121 (U_CARINF_AIR_SHOWTEMPMODE and
        // U_CARINF_AIR_SHOWWINMODE) and force 0 while that air control page is on top. Codes 7 and
        // 8 write slots 122 and 123 unchanged.
        case 5:
            if (HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.xp.ziyouguang.WCYuncheNissanAirControlAct")) {
            	HandlerCanbus.update(120, new int[] {0});
            } else {
            	HandlerCanbus.update(120, new int[] {ints[0] });
            }
            break;

        case 6:
            if (HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.xp.ziyouguang.WCYuncheNissanAirControlAct")) {
            	HandlerCanbus.update(121, new int[] {0});
            } else {
            	HandlerCanbus.update(121, new int[] {ints[0] });
            }
            break;
        case 7:
        	HandlerCanbus.update(122, new int[] {ints[0] });
            break;
        case 8:
        	HandlerCanbus.update(123, new int[] {ints[0] });
            break;
        case 9:
            // 1 opens the all-apps launcher page, 2 toggles the volume window, and 3 sends key 55
            // down and up.
            switch (ints[0]) {
                case 1:// all app
                    JumpPage.activityByIntentName("com.android.launcher14.ShowAllApp");
                    ObjApp.getMsgView().msg(LogType.CANBUS, " Rcv cmd com.android.launcher14.ShowAllApp");
                    break;

                case 2:// vol
                    if (!ObjApp.getUiVol().isShowing()) {
                        ObjApp.getUiVol().show();
                    } else {
                        ObjApp.getUiVol().hide();
                    }
                    break;
                case 3:
                	HandlerAnalysis.keyEvent(55, 0);
				    HandlerAnalysis.keyEvent(55, 1);
                    break;	
                default:
                    break;
            }
            break;
        case 1003:
            if (ints != null && ints.length > 0) {
                ObjApp.getMsgView().msg(LogType.CANBUS, "FinalCanbus.C_CHANGE_PANORAMA --- " + ints[0]);
                // The 0xFD pulse is sent when ints[0] is 0 and sHostBackcar is 0, or when ints[0]
                // is non-zero and sHostBackcar is 1; in the other two cases nothing is sent.
                if (ints[0] == 0) {
                    if (DataMain.sHostBackcar == 0) {
                    	ToolkitDev.writeMcu(0xE3,0x02,0xFD, 0x01, 0x01);
                    	ToolkitApp.threadSleep(100);
                    	ToolkitDev.writeMcu(0xE3,0x02,0xFD, 0x01, 0x00);
                    }
                } else {
                    if (DataMain.sHostBackcar == 1) {
                    	ToolkitDev.writeMcu(0xE3,0x02,0xFD, 0x01, 0x01);
                    	ToolkitApp.threadSleep(100);
                    	ToolkitDev.writeMcu(0xE3,0x02,0xFD, 0x01, 0x00);
                    }
                }
            }
            break;
        case 1005:
            if (ints != null && ints.length > 0) {
                ObjApp.getMsgView().msg(LogType.CANBUS, "FinalCanbus.C_CAMERA_MODE --- " + ints[0]);
                int cmd = 0x00;
                // Camera modes 1, 2, 3, 4 and 9 map to sub-codes 6, 2, 4, 5 and 3. Any other value
                // keeps 0 and is still pulsed as 0xFD 0x00.
                switch (ints[0]) {
                    case 1:
                        cmd = 0x06;
                        break;
                    case 2:
                        cmd = 0x02;
                        break;
                    case 3:
                        cmd = 0x04;
                        break;
                    case 4:
                        cmd = 0x05;
                        break;
                    case 9:
                        cmd = 0x03;
                        break;
                    default:
                        break;
                }
                ToolkitDev.writeMcu(0xE3,0x02,0xFD, cmd, 0x01);
                ToolkitApp.threadSleep(100);
                ToolkitDev.writeMcu(0xE3,0x02,0xFD, cmd, 0x00);
            }
            break;
        case 1040:
            ObjApp.getMsgView().msg(LogType.CANBUS, "FinalCanbus.C_CMD_6606 --- " + Print.hex(ints, 0, ints.length));
            // 26 requests frame type ints[1], 25 sends ints[1] to ints[4] as a raw 0x6F frame, and
            // 1 toggles the air page with key 62 or 6 for the listed ids only.
            switch (ints[0]) {
                case 26:
                	ToolkitDev.writeMcu(0xE3,0x03,0x6A, 0x05, 0x01, ints[1]);
                    break;
                case 25:
                	ToolkitDev.writeMcu(0xE3,0x04,0x6F,ints[1], ints[2],ints[3], ints[4]);
                    break;
                case 1:
                    switch (DataCanbus.sCanbusId) {
                        case 197052:
                        case 262588:
                        case 393662:
                        case 721340:
                        case 852412:
                        case 917948:
                        case 917950:
                        case 983484:
                        case 1049020:
                        case 1114556:
                        case 1180092:
                        case 1245628:
                        case 1311164:
                        case 1704382:
                        case 1769918:
                        case 1900988:
                        case 2752956:
                        case 3080636:
                        case 3277244:
                        	if (!HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.xp.ziyouguang.WCYuncheNissanAirControlAct_HP"))
                    		{
                    			HandlerAnalysis.keyEvent(62, 0);
                    			HandlerAnalysis.keyEvent(62, 1);
                    		}else{
                    			if(HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.xp.ziyouguang.WCYuncheNissanAirControlAct_HP"))
                				{
                					HandlerAnalysis.keyEvent(6, 0);
                					HandlerAnalysis.keyEvent(6, 1);
                				}
                    		}
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            break;
        default:
            break;
        }

	}
	
	@Override
	public ModuleObject get(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		// Always returns null; this module answers no queries.
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int updateCode, int required)
			throws RemoteException {
		// Pushes the slot's current value to the new callback right away, so it does not wait for
		// the next frame. Codes outside 0 to 161 are ignored.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            ModuleCallbackList.update(cb, updateCode, new int[] { DataCanbus.DATA[updateCode] });
        }
	}
}
