/*
 * Decodes frames from a WC2-protocol canbus and feeds them to the head unit. Frames carry
 * steering-wheel and panel keys, two rotary knobs, door states, trip and fuel figures, vehicle
 * setting flags, tire pressure, outside temperature and parking radar. Values are published by
 * index through HandlerCanbus.update, and keys become press/release pairs through
 * HandlerAnalysis.keyEvent. in() starts a per-second clock sync to the MCU, a language push and an
 * ACC-on reset of the knob counters, and out() removes all three. Key and knob handling keeps
 * state between frames: the pressed table row until its release, and the last knob positions.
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
import module.canbus.analysis.Type1Xp1Data;
import module.canbus.analysis.TypeWC2_Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0129_WC2_XueTieLongC5 extends CanbusBase {

    /**
     * The U_ constants are the data indices used with HandlerCanbus.update; register() answers
     * indices below U_CNT_MAX.
     */
    public static final int U_AVERAGE_SPEED = 99;	//平均车速
	public static final int U_CNT_MAX = 117;
    public static final int U_CUR_OIL_EXPEND = 102;	//当前油耗
    public static final int U_CUR_TRIP_OIL_EXPEND = 101;	//当前行程油耗
    public static final int U_DRIVING_MILEAGE = 103;	//行驶里程
    public static final int U_DRIVING_TIME = 100;	//行驶时间

    public static final int U_MUTIL_AVERAGE_SPEED = 98;	//累计平均车速
    
    public static final int U_OPTIMAL_OIL_EXPEND = 104;	//最优油耗

    public static final int U_SYSTEM_KEY_WITH_EKEY_ENABLED = 105;	//系统按钮与电子钥匙打开或关闭
	public static final int U_FEEDBACK_LAMP_ENABLED = 106;	//反馈灯关闭或打开
	public static final int U_MIRROR_WIPERS_REAR_WIN_WIPING_IN_RESERVE = 107;	//后视镜、雨刷、后窗加热是否开启 0：关闭，1：开启
	public static final int U_VALID_VENTILATION_ENABLED = 108;	//有效期通风设置
	public static final int U_AUTO_AC_ENABLED = 109;	//是否使用智能空调
	public static final int U_AUTOLOCK_BY_SPEED = 110;	//是否随车速自动落锁
	public static final int U_UNLOCK_BY_SMART_DOOR = 111;	//是否通过智能钥匙匹配开门
	public static final int U_DAYTIME_RUNING_LIGHTS_ON = 112;	//是否开启日行灯0：关闭1：开启
	public static final int U_REMOTE_2PRESS_UNLOCK = 113;	//遥控开锁未重复2次卸锁
	public static final int U_TPMS_STATE = 114;	//胎压值
    public static final int U_JUMP_CARINFO = 115;	//跳转到Model信息
    public static final int U_JUMP_ALAMINFO = 116;	//跳转到维护信息
	
	/**
	 * Sent once per second: current date and time plus a 12/24-hour flag (1 when 24-hour). The
	 * year is sent minus 2000, and the month is sent plus one because Time.month starts at 0.
	 */
	private Runnable mSendTime = new Runnable() {
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            int type = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            int year = t.year - 2000;
            int month = t.month + 1;
            int date = t.monthDay;
            int hour = t.hour;
            int min = t.minute;
            ToolkitDev.writeMcu(0xE3, 0x0a, (byte) 0xcb, (byte) year, (byte) month, (byte) date, (byte) hour, (byte) min, type, 0, 0, 0, 0);
        }
    };

	/**
	 * Runs on each language change notification and forwards the current language.
	 */
	private Runnable mLanguage = new Runnable() {
		public void run() {
			Language_cmd(DataMain.sLanguage);
		}
	};
	
	/**
	 * CanKey and CanKey2 hold the last key codes from frames 0x11 and 0x21. TemCanKey and
	 * TemCanKey2 hold the table row of the pressed key, with 0xff meaning none pressed.
	 */
	int CanKey;
	int CanKey2;
    int TemCanKey = 0xff;
    int TemCanKey2 = 255;

    /**
     * Each row maps a car key code (column 0) to the code passed to HandlerAnalysis.keyEvent
     * (column 1). Codes 0x81 and up are reached only through frame 0x21, which sets bit 7.
     */
    int[][] KeyCanKeyTable = { { 0x01, 0x07 }, { 0x02, 0x08 }, { 0x03, 0x0C }, { 0x04, 0x0D }, { 0x05, 0x12 }, { 0x06, 0x1A },  
										{ 0x08, 0x04 }, { 0x09, 0x03 }, { 0x0A, 0x05 }, { 0x0B, 0x02 }, { 0x0C, 0x02 }, { 0x0D, 0x20 }, { 0x0E, 0x21 }, { 0x0F, 0x1D }, { 0x10, -1 },
					    { 0x11, 0x03 }, { 0x12, 0x04 }, { 0x13, 0x01 }, { 0x14, -1 }, { 0x15, -1 }, { 0x16, 0x19 }, { 0x81, 0x28 }, { 0x82, 0x29 }, { 0x83, 0x2a}                               
    									, { 0x84, 0x2b }, { 0x85, 0x2c }, { 0x86, 0x2d}, { 0x87, -1 }, { 0x88, 0x0C }, { 0x89, 0x02}, { 0x8a, 0x36 }, { 0x8b, 0x01 }, { 0x8c, 0x03 }
    									, { 0x8d, 0x04 }, { 0x8e, 0x1C }, { 0x8f, 0x1B }, { 0x90, 0x05 }, { 0x91, 0x15 }, { 0x92, 0x05 }, { 0x93, 0x12}, { 0x94, 0x1D}, { 0x95, 0x0B }, {0x96, 0x05 }, { 0x97, 0x00 }};
 
    /**
     * On ACC on, both knob positions restart from 0, so the next knob frame is counted from 0.
     */
    Runnable mAccOnOffInit = new Runnable() {
		public void run() {
			turnvalue=0;
			turnvalue2=0;
		}
	};

	/**
	 * Last seen positions of knob 1 and knob 2 (frame 0x22, sub-types 1 and 2).
	 */
	int turnvalue=0,turnvalue2=0;
	
    @Override
    public void onHandle(byte[] data, int start, int len) {
        switch (data[start + 1]) {
            case 0x11:
                int key = data[start + 4] & 0xff;
                int flag = data[start + 5] & 0xff;

				// Keys 0x14 and 0x15 with flag 1 raise the jump flags for the car info and
				// maintenance pages; key 0x10 with flag 1 goes to the home screen. These run
				// regardless of where analysis runs.
				if(key==0x14 && flag==1){
					DataCanbus.MCLS[U_JUMP_CARINFO].update(U_JUMP_CARINFO, new int[]{1}, null, null);
				}else if(key==0x15 && flag==1){
					DataCanbus.MCLS[U_JUMP_ALAMINFO].update(U_JUMP_ALAMINFO, new int[]{1}, null, null);
				}else if(key==0x10 && flag==1){
					ToolkitApp.keyHome();				
				}
                if(DataCanbus.isAnalysisByServer()){
                    
                    CanKey = data[start + 4] & 0xff;
                    int pf = 0;
                    // Linear search for the key in column 0. When it is absent, pf ends equal to
                    // the table length and TemCanKey keeps its old row.
                    for (pf = 0; pf < KeyCanKeyTable.length; pf++) {
    
                        if (CanKey != KeyCanKeyTable[pf][0])
    
                            continue;
                        if (CanKey != 0)
                            TemCanKey = pf;
                        break;
                    }
    
                    // Press sends keyEvent(code, 0). Release sends keyEvent(code, 1) for the row
                    // stored at press time, because the release frame may carry a key absent from
                    // the table. For example, key 0x03 pressed gives row 2 and keyEvent(0x0C, 0);
                    // a release with key 0 then gives keyEvent(0x0C, 1).
                    if ((data[start + 5] & 0xff) != 0) {
                        if(pf<KeyCanKeyTable.length)
                        	HandlerAnalysis.keyEvent(KeyCanKeyTable[pf][1], 0);
                    } else {
                        if(TemCanKey<KeyCanKeyTable.length&&TemCanKey!=0xff)
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);    
                        TemCanKey = 0xff;    
                    }
    
                    // Bytes 9 and 8, in that order, go to HandguijNew on every key frame.
                    HandlerCanbus.HandguijNew(data[start+9], data[start+8], true, 540);
                }
                break;

            case 0x21:
                if(DataCanbus.isAnalysisByServer()){
                    // Frame 0x21 keys are ORed with 0x80 to reach the second half of the table;
                    // for example, 0x0A becomes 0x8A and maps to 0x36.
                    CanKey2 = data[start + 2] & 0xff | 0x80;
                    
                    int pf2 = 0;
                    for (pf2 = 0; pf2 < KeyCanKeyTable.length; pf2++) {
    
                        if (CanKey2 != KeyCanKeyTable[pf2][0])
    
                            continue;
                        if (CanKey2 != 0)
                            TemCanKey2 = pf2;
                        break;
                    }
    
                    if ((data[start + 3] & 0xff) != 0) {
                        if(pf2<KeyCanKeyTable.length)
                        	HandlerAnalysis.keyEvent(KeyCanKeyTable[pf2][1], 0);
                    } else {
                        if(TemCanKey2<KeyCanKeyTable.length&&TemCanKey2!=0xff)
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey2][1], 1);
                        TemCanKey2=0xff;
                    }
                }
                break;
                

            case 0x22:
            	if(DataCanbus.isAnalysisByServer()){
	                // Byte 3 is an absolute knob position. The difference from the last position
	                // is replayed as that many presses followed by one release. For example,
	                // turnvalue 3 and new value 5 give two presses of code 0x07 (table row 0) and
	                // one release; a decrease uses 0x08 (row 1).
	                switch (data[start+2]) {
	                case 0x01:
	                    // The raw byte is compared without masking, so positions 0x80..0xFF count
	                    // as -128..-1.
	                    if(data[start+3] != turnvalue)
	                    {
	                        if(data[start+3] > turnvalue)
	                        {
	                            for(int i=0; i < data[start+3] - turnvalue; i++)
	                            {
	                            	HandlerAnalysis.keyEvent(KeyCanKeyTable[0][1]	, 0);
	                            }
	                            
	                            HandlerAnalysis.keyEvent(KeyCanKeyTable[0][1]	, 1);
	                        }
	                        else if(data[start+3] < turnvalue)
	                        {
	                            for(int i=0; i < turnvalue - data[start+3]; i++)
	                            {
	                            	HandlerAnalysis.keyEvent(KeyCanKeyTable[1][1], 0);
	                            }
	                            HandlerAnalysis.keyEvent(KeyCanKeyTable[1][1], 1);
	                        }
	                        
	                        turnvalue = data[start+3] ;
	                    }
	                    break;
	                case 0x02:
	                    // Knob 2 works the same way, with code 31 for an increase and 30 for a
	                    // decrease.
	                    if(data[start+3] != turnvalue2)
	                    {
	                        if(data[start + 3] > turnvalue2)
	                        {
	                            for(int i=0; i < data[start + 3] - turnvalue2; i++)
	                            {
	                            	HandlerAnalysis.keyEvent(31	, 0);
	                            }
	                            
	                            HandlerAnalysis.keyEvent(31	, 1);
	                        }
	                        else if(data[start+3] < turnvalue2)
	                        {
	                            for(int i=0; i < turnvalue2 - data[start+3]; i++)
	                            {
	                            	HandlerAnalysis.keyEvent(30, 0);
	                            }
	                            
	                            HandlerAnalysis.keyEvent(30, 1);
	                        }
	                        
	                        turnvalue2 = data[start+3] ;
	                    }
	                    break;
 
	                default: 
	                    break;
	                }
            	}
                break;
                
            case (byte) 0xf0:
                // The version text is every byte after the frame type, decoded with the platform
                // default charset.
                HandlerCanbus.canbusVer(new String(data, start + 2, len - 2));
                break;

            case 0x12:
            	int data0;
                data0 = data[start + 4] & 0xff;
                // Byte 4 holds the door bits. With the driver on the right, bits 7 and 6 swap
                // between indices 1 and 2, so each index follows the driver side; bits 5, 4 and 3
                // go to indices 3, 4 and 5 unchanged.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{(data0 >> 7) & 1});
                    HandlerCanbus.update(2, new int[]{(data0 >> 6) & 1});
                } else {
                    HandlerCanbus.update(1, new int[]{(data0 >> 6) & 1});
                    HandlerCanbus.update(2, new int[]{(data0 >> 7) & 1});
                }
                HandlerCanbus.update(3, new int[]{(data0 >> 5) & 1});
                HandlerCanbus.update(4, new int[]{(data0 >> 4) & 1});
                HandlerCanbus.update(5, new int[]{(data0 >> 3) & 1});
                break;

            case (byte) 0x13:
	            // Frames 0x13, 0x14 and 0x15 each carry three big-endian 16-bit values in bytes
	            // 2-3, 4-5 and 6-7; for example, 0x01, 0x2C gives 300.
	            data0 = ((data[start + 2] & 0xff) << 8) | (data[start + 3] & 0xff);
				HandlerCanbus.update(U_CUR_OIL_EXPEND, new int[]{data0});
				data0 = ((data[start+4] & 0xff) << 8) | (data[start+5] & 0xff);
				HandlerCanbus.update(U_DRIVING_MILEAGE, new int[]{data0});
				data0 = ((data[start+6] & 0xff) << 8) | (data[start+7] & 0xff);
				HandlerCanbus.update(U_MUTIL_AVERAGE_SPEED, new int[]{data0});
		        break;

		    case (byte) 0x14:
	            data0 = ((data[start + 2] & 0xff) << 8) | (data[start + 3] & 0xff);
				HandlerCanbus.update(U_OPTIMAL_OIL_EXPEND, new int[]{data0});
				data0 = ((data[start+4] & 0xff) << 8) | (data[start+5] & 0xff);
				HandlerCanbus.update(U_AVERAGE_SPEED, new int[]{data0});
				data0 = ((data[start+6] & 0xff) << 8) | (data[start+7] & 0xff);
				HandlerCanbus.update(U_DRIVING_TIME, new int[]{data0});
		        break;
		    case (byte) 0x15:
	            data0 = ((data[start + 2] & 0xff) << 8) | (data[start + 3] & 0xff);
				HandlerCanbus.update(U_CUR_TRIP_OIL_EXPEND, new int[]{data0});
				data0 = ((data[start+4] & 0xff) << 8) | (data[start+5] & 0xff);
				HandlerCanbus.update(U_SYSTEM_KEY_WITH_EKEY_ENABLED, new int[]{data0});
				data0 = ((data[start+6] & 0xff) << 8) | (data[start+7] & 0xff);
				HandlerCanbus.update(U_FEEDBACK_LAMP_ENABLED, new int[]{data0});
		        break;
			case (byte) 0x68:
	            // Bits 7..2 of byte 3 are single on/off settings; bits 1..0 form one value in
	            // 0..3.
	            data0 = data[start + 3] & 0xff;
				HandlerCanbus.update(U_MIRROR_WIPERS_REAR_WIN_WIPING_IN_RESERVE, new int[]{(data0 >> 7) & 1});
				HandlerCanbus.update(U_VALID_VENTILATION_ENABLED, new int[]{(data0 >> 6) & 1});
				HandlerCanbus.update(U_AUTO_AC_ENABLED, new int[]{(data0 >> 5) & 1});
				HandlerCanbus.update(U_AUTOLOCK_BY_SPEED, new int[]{(data0 >> 4) & 1});
				HandlerCanbus.update(U_UNLOCK_BY_SMART_DOOR, new int[]{(data0 >> 3) & 1});
				HandlerCanbus.update(U_DAYTIME_RUNING_LIGHTS_ON, new int[]{(data0 >> 2) & 1});
				HandlerCanbus.update(U_REMOTE_2PRESS_UNLOCK, new int[]{(data0 >> 0) & 3});
		        break;
		    case (byte) 0x42:
		        // Masking with 0xff00 after the shift removes sign extension from byte 2, so the
		        // value stays in 0..65535.
		        data0 = (((data[start + 2] << 8) & 0xff00) | (data[start + 3] & 0xff));
		        HandlerCanbus.update(U_TPMS_STATE, new int[]{data0});
		        break;

		    case (byte) 0x31:
			    if(DataCanbus.isAnalysisByServer()){
	
                    // Byte 13 of frame 0x31 is the outside temperature input.
                    data0 = data[start + 13] & 0xff;
                    TypeWC2_Data.CarTemperature(data0);		        
                }
                break;
		    case (byte) 0x41:
			    if(DataCanbus.isAnalysisByServer()){				
	    			// Bytes 2..5 are converted by CarGetRadarDistance and sent to the radarR*
	    			// calls.
	    			int frontT = TypeWC2_Data.CarGetRadarDistance(data[start + 2] & 0xff);
	    			int frontL = TypeWC2_Data.CarGetRadarDistance(data[start + 3] & 0xff);
	    			int backL = TypeWC2_Data.CarGetRadarDistance(data[start + 4] & 0xff);
	    			int backT = TypeWC2_Data.CarGetRadarDistance(data[start + 5] & 0xff);
	    			HandlerMain.radarRl(frontT);
	    			HandlerMain.radarRml(frontL);
	    			HandlerMain.radarRmr(backL);
	    			HandlerMain.radarRr(backT);

	    			{
	    				int rl = (data[start + 6] & 0xff);
	    				int rml = (data[start + 7] & 0xff);
	    				int rmr = (data[start + 8] & 0xff);
	    				int rr = (data[start + 9] & 0xff);
	    				// Raw bytes 6..9 decide the radar view. If all are 7 or more, the radar is
	    				// hidden. Otherwise, if any value changed since the last frame while
	    				// sHostBackcar is 0, the radar is shown and a 1-second tick is armed with
	    				// radarnum 4.
	    				if (rl >= 7 && rml >= 7 && rmr >= 7 && rr >= 7) {
	                    	HandlerMain.radar(0);    				                           
	                    } else if(((Type1Xp1Data.RadarFl!=rl)||(Type1Xp1Data.RadarFml!=rml)||(Type1Xp1Data.RadarFmr!=rmr)||(Type1Xp1Data.RadarFr!=rr))&&DataMain.sHostBackcar==0) {
	                    	HandlerMain.radar(1);    				                    
	                    	Type1Xp1Data.radarnum=4;
	                    	HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
	                    }
	    				// The values are stored on every frame, so the change test always compares
	    				// against the previous frame.
	    				Type1Xp1Data.RadarFl=rl;
	    				Type1Xp1Data.RadarFml=rml;
	    				Type1Xp1Data.RadarFmr=rmr;
	    				Type1Xp1Data.RadarFr=rr;			                
	    			}

	    			// The same bytes 6..9, converted, go to the radarF* calls.
	    			frontT = TypeWC2_Data.CarGetRadarDistance(data[start + 6] & 0xff);
	    			frontL = TypeWC2_Data.CarGetRadarDistance(data[start + 7] & 0xff);
	    			backL = TypeWC2_Data.CarGetRadarDistance(data[start + 8] & 0xff);
	    			backT = TypeWC2_Data.CarGetRadarDistance(data[start + 9] & 0xff);
	    			HandlerMain.radarFl(frontT);
	    			HandlerMain.radarFml(frontL);
	    			HandlerMain.radarFmr(backL);
	    			HandlerMain.radarFr(backT);
                }
                break;	            
            default:
                break;
        }
    }

	@Override
	public void in() {
		CANBUS_INFO.mAppShow=new String[]{"com.valdetra.canbus"};
		//是否有车门设置界面
		CANBUS_INFO.mExistDoor=1;
		//是否有空调界面
		CANBUS_INFO.mExistAir=0;
		//是否有车外界面(天气)
		CANBUS_INFO.mExistTempOut=1;
		CANBUS_INFO.mExistRotating=0;
		// Each registration here is undone in out(); the same Runnable instances must be used for
		// both.
		HandlerCanbus.addSecondTick(mSendTime);
        EventMain.NE_LANGUAGE.addNotify(mLanguage, 1);
        EventMain.NE_ACC_ON.addNotify(mAccOnOffInit, 1);
	}

	@Override
	public void out() {
		HandlerCanbus.removeSecondTick(mSendTime);
	    EventMain.NE_LANGUAGE.removeNotify(mLanguage);
	    EventMain.NE_ACC_ON.removeNotify(mAccOnOffInit);
	}

    private void Language_cmd(int lang) {
        // Language 0 sends 0x01; any other value sends 0x02.
        ToolkitDev.writeMcu(0xE3, 0x02, (byte) 0x9a, 0x01, lang != 0 ? 0x02 : 0x01);
    }
    
	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		//处理外部 APP发来的控制命令
		switch (cmdCode) {
        case 0:
            if (ints != null && ints.length > 0) {
                if(ints[0]!=0)
                    ints[0]=1;
                carSet(0x01, ints[0]);                
            }     
            break;
        case 1:
            if (ints != null && ints.length > 0) {
                if(ints[0]!=0)
                    ints[0]=1;
                carSet(0x02, ints[0]);                
            }     
            break;
        case 2:
            if (ints != null && ints.length > 0) {
                if(ints[0]!=0)
                    ints[0]=1;
                carSet(0x03, ints[0]);                
            }     
            break;
        case 3:
            if (ints != null && ints.length > 0) {
                if(ints[0]!=0)
                    ints[0]=1;
                carSet(0x04, ints[0]);                
            }     
            break;
        case 4:
            if (ints != null && ints.length > 0) {
                if(ints[0]!=0)
                    ints[0]=1;
                carSet(0x05, ints[0]);                
            }     
            break;
        case 5:
            if (ints != null && ints.length > 0) {
            	if(ints[0]<0)
            		ints[0]=0;
            	else if(ints[0]>3)
            		ints[0]=3;
                carSet(0x06, ints[0]);                
            }     
            break;
        case 9:
            if (ints != null && ints.length > 0) {
                if(ints[0]!=0)
                    ints[0]=1;
                carSet(0x0c, ints[0]);                
            }     
            break;
        case 10:
            if (ints != null && ints.length > 0) {
                if(ints[0]!=0)
                    ints[0]=1;
                carSet(0x0d, ints[0]);                
            }     
            break;
        case 24:
            if(ints != null && ints.length > 0) {
                clearPage(ints[0]);
            }
            break;
        default:
			break;
		}
	
	}
	
	
	private void carSet(int fun, int cmd) {
		// Sends the function number and value as bytes after the 0x6D command byte.
		ToolkitDev.writeMcu(0xE3, 0x02, 0x6D, (byte) fun, (byte) cmd);
	}	
	private void clearPage(int page) {
		// The page number is sent twice, followed by 0x01 and 0xff.
		ToolkitDev.writeMcu(0xE3, 0x04, 0x1B, (byte) page, (byte) page, 0x01, (byte) 0xff);
	}	
	@Override
	public ModuleObject get(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		// No values are provided through get.
		return null;

	}
	//系統UI注册通讯广播
	@Override
	public void register(IModuleCallback callback, int index, int value) throws RemoteException {
		// Answers only indices 0..116 with the currently stored value.
		if(index>=0 && index<U_CNT_MAX){
			//如果没有数据处理,则直接返回值
			ModuleCallbackList.update(callback, index, new int[]{DataCanbus.DATA[index]});
		}
	}

}
