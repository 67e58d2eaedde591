/*
 * Decodes CAN frames from one vehicle's adapter and passes them on as key events, numbered data
 * updates, radar distances, cabin temperature, page jumps and a version string. onHandle switches
 * on the byte after the offset. Two-byte readings are assembled big-endian. Key frames resolve
 * their code through KeyCanKeyTable, and fields such as TemCanKey, Longtime and the turnvalue
 * counters carry state from one frame to the next. in() starts a once-a-second clock frame and
 * subscribes to language and ACC-on events, and out() undoes exactly these three registrations.
 * cmd turns UI requests into MCU frames, and register replays the current value for an update
 * code.
 */
package module.canbus;

import android.os.RemoteException;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.TypeWC2_Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.JumpPage;
import util.ModuleCallbackList;

public class CAR_0012_WC2_XueTieLongC4L extends CanbusBase{
	public static final int U_VALID_VENTILATION_ENABLED = 108;
	public static final int U_DAYTIME_RUNING_LIGHTS_ON = 112;
	public static final int U_REMOTE_2PRESS_UNLOCK = 113;
	public static final int U_CUR_TRIP_OIL_EXPEND = 101;			//本次行驶平均油耗
	public static final int U_OPTIMAL_OIL_EXPEND=104;				//历史经济油耗
	public static final int U_DRIVING_TIME=100;						//驾驶 时间	
	public static final int U_AVERAGE_SPEED=99;							//平均车速
	public static final int U_CUR_OIL_EXPEND=102;   				//百公里平均油耗
	public static final int U_DRIVING_MILEAGE = 103;				//驾驶距离
	public static final int U_UNLOCK_BY_SMART_DOOR = 111;
	public static final int U_MIRROR_WIPERS_REAR_WIN_WIPING_IN_RESERVE = 107;
	public static final int U_AUTOLOCK_BY_SPEED=110;				//行车锁车设置
	public static final int U_AUTO_AC_ENABLED =109;
	public static final int U_JUMP_CARINFO = 115;                          //跳转车况界面
	public static final int U_JUMP_ALAMINFO = 116;                          //跳转记录界面
	public static final int U_SYSTEM_KEY_WITH_EKEY_ENABLED = 105;
	public static final int U_MUTIL_AVERAGE_SPEED=98;
	public static final int U_FEEDBACK_LAMP_ENABLED = 106;  		//反馈灯亮度调节
	public static final int U_TPMS_STATE = 114; //胎压
   
	/**
	 * Upper bound for register(): only codes from 0 to U_CNT_MAX-1, which covers 98 through 116
	 * here, are replayed.
	 */
	public static final int U_CNT_MAX = 117;

	int CanKey ;
	int CanKey2 ;
	/**
	 * 255 means no key is held; any other value is a row index into KeyCanKeyTable.
	 */
	int TemCanKey = 255;
	int Vol_dis_cnt = 0;
	int TemCanKey2 = 255;
	/**
	 * Each row pairs a CAN key code (column 0) with the key code given to HandlerAnalysis.keyEvent
	 * (column 1). Codes 1-22 come from frame 0x11, and codes 129-151 come from frame 0x21 after
	 * bit 7 is set. Lookups take the first row whose column 0 matches.
	 */
	int[][] KeyCanKeyTable = new int[][]{
			//normal
			{1, 7}, //louder
			{2, 8},  //Quieter
			{3, 12},   //up
			{4, 13}, //DOWN
			{5, 18},  //LIGHT
			{6, 26}, //off
			{8, 4},   //right
			{9, 3},   //up
			{10, 5},   //left
			{11, 2},   //down
			{12, 2},
			{13, 32},  //HOME
			{14, 33},   //back
			{15, 29},  //MENU
			{16, -1},
			{17, 3},  //SCUP
			{18, 4},  //SCDOWN
			{19, 1},  //SCRIGHT
			{20, -1},  //SCLEFT
			{21, -1}, //scmenu
			{22, 25},  //SCENTER
			{129, 40},  //midlouder
			{130, 41}, //midsmaller
			{131, 42},  //midback
			{132, 43},  //midhoulder
			{133, 44},  //midNO
			{134, 45},  //midvoice
			{135, -1},
			{136, 12},
			{137, 2},  //midQUT
			{138, 54},  //midIN
			{139, 1},
			{140, 3},//RIGHTMID
			{141, 4},//LEFTMID
			{142, 28},  //midleft
			{143, 27},  //midright
			{144, -1},
			{145, 21}, //midmenu
			{146, 5},  //DOWM
			{147, 18},    //midnext
			{148, 29},    //MIDBACK
			{149, 11},
			{150, -1},// upon midNAVI
			{151, 25}     //mid upon  
	};
	 /**
	  * Last absolute positions reported by the two rotary controls in frame 0x22, against which
	  * the next report is measured.
	  */
	 int turnvalue=0;
	 int turnvalue2=0;
	 /**
	  * Runs on every ACC-on event, so the first knob report after ignition is measured from zero.
	  */
	 Runnable mAccOnOffInit = new Runnable() {
		@Override
		public void run() {
			turnvalue=0;
			turnvalue2=0;
		}
	 };
   
    @Override
    public void onHandle(byte[] data, int offset, int length) {
        // Byte offset+1 selects the frame type, and payload bytes start at offset+2.
        switch (data[offset + 1] & 0xFF) {
            case 0xF0:
            	// Reads length-2 bytes as the version text, using the platform's default charset.
            	HandlerCanbus.canbusVer(new String(data, offset + 2, length - 2));
            	break;
            case 0x11://短按CAN按键
            {
            	// Byte 4 is the key code and byte 5 the press state (0x01 pressed, 0x00 released).
            	// The jump and Home checks run before, and regardless of, the server-analysis
            	// branch.
            	int mValueScroll = data[offset + 4]&0xFF, mValueBtn = data[offset + 5]&0xFF;
            	if(mValueScroll == 0x14 && mValueBtn == 0x01){
            		DataCanbus.MCLS[U_JUMP_CARINFO].update(U_JUMP_CARINFO, new int[]{1}, null, null);
            	}
            	else if(mValueScroll == 0x15 && mValueBtn == 0x01){
            		DataCanbus.MCLS[U_JUMP_ALAMINFO].update(U_JUMP_ALAMINFO, new int[]{1}, null, null);
            	}
            	else if(mValueScroll == 0x10 && mValueBtn == 0x01)
            	{
            		ToolkitApp.keyHome();
            	}
            	if(DataCanbus.isAnalysisByServer())
            	{
            		CanKey = ((data[offset + 4] & 0xFF));
            		int B1 = data[offset + 5];
            		//TemCanKey keeps the table index of the last pressed key
            		int i = 0;
            		for (; i < KeyCanKeyTable.length; i++) {
            			if (CanKey == KeyCanKeyTable[i][0]) {
            				if(CanKey != 0)
            					TemCanKey = i;
            				break;
            			}
            		}
            		// Only one press event is sent for each hold window. Longtime goes to 1 and
            		// the 100 ms tick adds one per tick, so on the fifth tick it reaches 6, passes
            		// 5 and resets to 0, and the next 0x01 frame sends another press. Codes
            		// missing from the table leave i equal to the table length and send nothing.
            		if((B1 & 0xFF)==0x01)
            		{
            			if(i < KeyCanKeyTable.length && Longtime == 0)
            			{
            				Longtime ++;
            				HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
            				HandlerAnalysis.add100msTick(CONTROL_BUTTOM_LONG);
            			}
            		}
            		else if((B1 & 0xFF) == 0x00)
            		{
            			// The release uses the index remembered at press time, because the release
            			// frame's key byte is not looked up again for the key code.
            			if(TemCanKey < KeyCanKeyTable.length && TemCanKey != 255)
            			{
            				HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
            				// Stopping the tick and zeroing Longtime here lets the next press
            				// frame go through right away.
            				HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
            				Longtime = 0;
            			}
            			TemCanKey = 255;
            		}
            	}
            }
            	break;
            case 0x12://气囊
            {
                // Read as a signed byte. Each value is shifted and then masked to one bit, so sign
                // extension does not reach the result.
                int B0=data[offset+4];
            	// Bits 7 and 6 are swapped between codes 1 and 2 when the driver sits on the
            	// right, so code 1 always follows the driver's side.
            	if (DataCanbus.sDriverOnRight == 0)
                {
                	//正副驾驶座安全带
                    HandlerCanbus.update(1, new int[]{((B0>>7)&0x1)});
                    HandlerCanbus.update(2, new int[]{((B0>>6)&0x1)});
                }
                else
                {
                    HandlerCanbus.update(1, new int[]{((B0>>6)&0x1)});
                    HandlerCanbus.update(2, new int[]{((B0>>7)&0x1)});
                }
               	//左后右后安全带
            	HandlerCanbus.update(3, new int[]{((B0>>5)&0x1)});
            	HandlerCanbus.update(4, new int[]{((B0>>4)&0x1)});
            	//近光灯
            	HandlerCanbus.update(5, new int[]{((B0>>3)&0x1)});
            }
            	 break;
            	 
            case 0x13://驾驶状态 
            	
            	//当前行驶油耗
            	HandlerCanbus.update(U_CUR_OIL_EXPEND, new int[]{ ((data[offset+2]&0xFF) <<8 | (data[offset+3]&0xFF)) });
            	HandlerCanbus.update(U_DRIVING_MILEAGE, new int[]{ ((data[offset+4]&0xFF) <<8 | (data[offset+5]&0xFF)) });
            	//平均车速
            	HandlerCanbus.update(U_MUTIL_AVERAGE_SPEED, new int[]{ ((data[offset+6]&0xFF) <<8 | (data[offset+7]&0xFF)) });
            	break;
            case 0x14://驾驶状态
            	//历史经济油耗
            	HandlerCanbus.update(U_OPTIMAL_OIL_EXPEND, new int[]{ ((data[offset+2]&0xFF) <<8 | (data[offset+3]&0xFF)) });
            	HandlerCanbus.update(U_AVERAGE_SPEED, new int[]{ ((data[offset+4]&0xFF) <<8 | (data[offset+5]&0xFF)) });
            	//驾驶时间
        	   	HandlerCanbus.update(U_DRIVING_TIME, new int[]{ ((data[offset+6]&0xFF) <<8 | (data[offset+7]&0xFF)) });
               	break;
            case 0x15:
            	HandlerCanbus.update(U_CUR_TRIP_OIL_EXPEND, new int[]{ ((data[offset+2]&0xFF) <<8 | (data[offset+3]&0xFF)) });
            	HandlerCanbus.update(U_SYSTEM_KEY_WITH_EKEY_ENABLED, new int[]{ ((data[offset+4]&0xFF) <<8 | (data[offset+5]&0xFF)) });
            	//反馈灯亮度显示
            	HandlerCanbus.update(U_FEEDBACK_LAMP_ENABLED, new int[]{ ((data[offset+6]&0xFF) <<8 | (data[offset+7]&0xFF)) });
            	break;
            case 0x21:
            	if(DataCanbus.isAnalysisByServer())
            	{
	            	// Bit 7 is set so these codes fall in the 129-151 rows and never match the
	            	// short-press codes 1-22.
	            	CanKey2 = 0x80 | ((data[offset + 2] & 0xFF));
	            	int B3 = data[offset + 3];
	            	//TemCanKey2 keeps the table index of the last pressed key
	            	int i = 0;
	            	for (; i < KeyCanKeyTable.length; i++) {
	                    if (CanKey2 == KeyCanKeyTable[i][0]) {
	                        if(CanKey2 != 0)
	                        	TemCanKey2 = i;
	                        break;
	                    }                    
	                }
	            	// Unlike frame 0x11, any non-zero state sends a press with no long-press
	            	// gating, so a held key repeats once per frame.
	            	if((B3 & 0xFF)!=0x00)
	                {
	                   if(i < KeyCanKeyTable.length)
	                   {
	                	   HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
	                   }
	                }
	                else if((B3 & 0xFF) == 0x00)
	                {
	                	if(TemCanKey2 < KeyCanKeyTable.length && TemCanKey2 != 255)
	                		HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey2][1], 1);
	                	TemCanKey2 = 255;                	
	                }
            	}
        		// The break inside the settings-jump branch skips the Home check for that frame.
        		int mValueScroll = data[offset + 2]&0xFF, mValueBtn = data[offset + 3]&0xFF;    		
        		if(mValueScroll == 0x16 && mValueBtn == 0x01){
        			JumpPage.carSettings();
        			break;
        		}
        		if(mValueScroll == 0x10 && mValueBtn == 0x01)
        		{
        			ToolkitApp.keyHome();
        		}
        	break;
            case 0x22:
            	if(DataCanbus.isAnalysisByServer())
 	            {
	            	// Both bytes are read signed, so raw values 0x80-0xFF compare as -128 to -1.
	            	// The case labels 01 and 02 are octal literals equal to 1 and 2.
	            	int value0 = data[offset+2];
	            	int value1 = data[offset+3];
		            	switch(value0)
		            	{
		            		case 01:
		            		{
			            		// The change since the last report becomes that many press events
			            		// and then a single release. For example, turnvalue 3 and value1 5
			            		// send two keyEvent(7, 0) and one keyEvent(7, 1).
			            		if(value1!=turnvalue)
			            		{
			            			if(value1>turnvalue)
			            			{
			            				for(int n=0;n<value1-turnvalue;n++)
			                			{
			                				HandlerAnalysis.keyEvent(7, 0);
			                			}
			            				HandlerAnalysis.keyEvent(7, 1);
			            			}
			            			else if(value1<turnvalue)
			            			{
			            				for(int n=0;n<turnvalue-value1;n++)
			                			{
			                				HandlerAnalysis.keyEvent(8, 0);
			                			}
			            				HandlerAnalysis.keyEvent(8, 1);
			            			}
			            			turnvalue=value1;
			            		}
		            		}
		            		break;
		            		case 02:
		            		{
			            		if(value1!=turnvalue2)
			            		{
			            		
			            			if(value1>turnvalue2)
			            			{
			            				for(int n=0;n<value1-turnvalue2;n++)
			                			{
			                				HandlerAnalysis.keyEvent(31, 0);
			                			}
			            				HandlerAnalysis.keyEvent(31, 1);
			            			}
			            			else if(value1<turnvalue2)
			            			{
			            				for(int n=0;n<turnvalue2-value1;n++)
			                			{
			                				HandlerAnalysis.keyEvent(30, 0);
			                			}
			            				HandlerAnalysis.keyEvent(30, 1);
			            			}
			            			turnvalue2=value1;
			            		}
		            		}
		            		break;		            		
		            	}
		            	
 	            }
	            break;
	        case 0x31:
	        	//车内温度
        		if(DataCanbus.isAnalysisByServer())
        		{
        			// The cabin temperature is the unsigned byte 13 positions after offset.
        			int inT = data[offset + 13]&0xFF;
        			TypeWC2_Data.CarTemperature(inT);
        		}
        		break;
      
            case 0x41://原车雷达
            	 if(DataCanbus.isAnalysisByServer())
         		{
            		 // Raw readings are scaled by 10/7 with integer division, so raw 21 gives 30
            		 // and raw 20 gives 28.
            		 HandlerMain.radarRl((data[offset + 2]&0xFF)*10/7);
            		 HandlerMain.radarRml((data[offset + 3]&0xFF)*10/7);
            		 HandlerMain.radarRmr((data[offset + 4]&0xFF)*10/7);
            		 HandlerMain.radarRr((data[offset + 5]&0xFF)*10/7);
            		 // For the front sensors only, a raw 0 is replaced with 15. Rear sensors pass
            		 // 0 through after scaling.
            		 if((data[offset + 6]&0xFF) == 0)
            			 HandlerMain.radarFl(15);
            		 else
            			 HandlerMain.radarFl((data[offset + 6]&0xFF)*10/7);
            		 if((data[offset + 7]&0xFF) == 0)
            			 HandlerMain.radarFml(15);
            		 else
            			 HandlerMain.radarFml((data[offset + 7]&0xFF)*10/7);
            		 if((data[offset + 8]&0xFF) == 0)
            			 HandlerMain.radarFmr(15);
            		 else
            			 HandlerMain.radarFmr((data[offset + 8]&0xFF)*10/7);
            		 if((data[offset + 9]&0xFF) == 0)
            			 HandlerMain.radarFr(15);
            		 else
            			 HandlerMain.radarFr((data[offset + 9]&0xFF)*10/7);
         		}
            	break;
	        case 0x42://胎压
	        	{
	        		// Shift binds tighter than &, so the high byte is shifted and then masked with
	        		// 0xFF00, which removes sign extension before the low byte is ORed in.
	        		int mValue = data[offset + 2] <<8 & 0xFF00 | data[offset + 3]&0xFF;	        		
	        		HandlerCanbus.update(U_TPMS_STATE, new int[]{mValue});
	        	}
	        	break;
            case 0x68://灯光控制
            	HandlerCanbus.update(U_VALID_VENTILATION_ENABLED, new int[]{ ((data[offset + 3]>> 6)&0x1) });
            	HandlerCanbus.update(U_DAYTIME_RUNING_LIGHTS_ON, new int[]{ ((data[offset + 3]>> 2)&0x1) });
            	// Takes two bits (0-3), unlike the single-bit flags above.
            	HandlerCanbus.update(U_REMOTE_2PRESS_UNLOCK, new int[]{ ((data[offset + 3]>> 0)&0x3) });
            	break;
            
            default:
                break;
        }
    }

    @Override
    public void in() {
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 0;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistRotating = 0;
        // The clock frame starts sending once a second from the moment this adapter is switched
        // in.
        HandlerCanbus.addSecondTick(mSendTime);
        EventMain.NE_LANGUAGE.addNotify(mLanguage, 1);
        // Priority argument 1 is used for both notifications. out() must remove the same Runnable
        // instances, which is why they are fields.
        EventMain.NE_ACC_ON.addNotify(mAccOnOffInit, 1);
    }

    @Override
    public void out() {    	
    	HandlerCanbus.removeSecondTick(mSendTime);
        EventMain.NE_LANGUAGE.removeNotify(mLanguage);
        EventMain.NE_ACC_ON.removeNotify(mAccOnOffInit);
    }
    
    private Runnable mSendTime = new Runnable(){
    	@Override
    	public void run() {

    		Time t = new Time(Time.getCurrentTimezone());
    		t.setToNow();

    		// Holds 1 when the system uses 24-hour format and 0 otherwise.
    		int is_12HF = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;

    		byte cmd = (byte) 0xcb;
    		// The year is sent as an offset from 2000 in one byte. Time.month is 0-based, hence
    		// +1. The hour always comes from Time.hour in 24-hour form, whatever the flag says.
    		byte year = (byte) (t.year-2000);
    		byte month = (byte) (t.month+1);
    		byte day = (byte) t.monthDay;
    		byte hour = (byte) t.hour;
    		byte minute = (byte) t.minute;
    		ToolkitDev.writeMcu(0xe3, 0x0a, cmd,year,month,day,hour,minute,is_12HF,0,0,0,0);

    	}
    };
    private Runnable mLanguage = new Runnable(){
		@Override
		public void run() {
			Language_cmd(DataMain.sLanguage);
		}		
	};
	
	private void Language_cmd(int lang){
		byte cmd = -102;
		byte x = 1;
		// Language 0 maps to 1, and every other language maps to 2.
		byte is_chinese = lang == 0 ? (byte)1 : 2;
		ToolkitDev.writeMcu(0xe3, 0x02, cmd, x, is_chinese);
	}
    
    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strs) throws RemoteException {
        switch (what) {
            case 1://静音		
                // An empty or null array returns without sending anything. The normalized value is
                // written back into the caller's array before it is sent.
                if (ints == null || ints.length <= 0) return;
                if (ints[0] != 0) ints[0] = 1;
                carSet(2, ints[0]);                
                break;
            case 4://行车锁车
            	if (ints == null || ints.length <= 0) return;
                if (ints[0] != 0) ints[0] = 1;
                carSet(5, ints[0]);                
                break;
            case 5://中文语音
            	if (ints == null || ints.length <= 0) return;
                // Values are clamped into 0-3, so -1 sends 0 and 7 sends 3.
                if (ints[0] < 0 ) ints[0] = 0;
                else if (ints[0] > 3) ints[0] = 3;
                carSet(6, ints[0]);                
                break;                      
            case 24:
                if (ints == null || ints.length <= 0) return;
                clearPage(ints[0]);
                break;       
            default:
                break;
        }
    }
    private void carSet(int what, int settingsValue){
    	// One generic settings frame: the first payload byte picks the setting and the second
    	// carries its value.
    	ToolkitDev.writeMcu(0xe3, 0x02, 0x6d, (byte) what, (byte) settingsValue);
    }
    private void clearPage(int page){
        byte cmd = 0x1b;
        // The page number is sent twice in the clear frame.
        ToolkitDev.writeMcu(0xe3, 0x04, cmd, (byte) page, (byte) page, 0x01, -1);
    }

    @Override
    public void register(IModuleCallback cb, int updateCode, int update) throws RemoteException {
        if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            // Pushes the cached DataCanbus.DATA value so a new listener gets the current state at
            // once. Out-of-range codes are ignored silently.
            ModuleCallbackList.update(cb, updateCode, new int[]{DataCanbus.DATA[updateCode]});
        }
    }

    @Override
    public ModuleObject get(int cmd, int[] ints, float[] floats, String[] strs) throws RemoteException {
        // This adapter has no queryable objects, so every request returns null.
        return null;
    }
	/**
	 * Counts 100 ms ticks since a short-press key was sent. A value of 0 means another press may
	 * be sent.
	 */
	byte Longtime =0;
    private Runnable CONTROL_BUTTOM_LONG = new Runnable() {
    	public void run() {    	
    		// Removing itself from the tick list once past 5 bounds the hold window even if no
    		// release frame ever arrives.
    		Longtime ++;
    		if(Longtime>5){
    			HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
    			Longtime=0;
    		}
    	}
    };
}
