/*
 * Translates one vehicle's CAN messages into head-unit state and sends head-unit state back to the
 * MCU. onHandle dispatches each incoming frame on its command byte, reads payload bytes from
 * offset+2 and publishes radar, door, key, steering, tire, fuel, settings and climate values
 * through HandlerCanbus and HandlerMain. in() installs timer and event callbacks and per-variant
 * display flags for DataCanbus.sCanbusId, and out() removes them. Those callbacks push clock,
 * language, ACC state and radio frequency frames through ToolkitDev.writeMcu, while cmd() sends
 * setting requests from the UI.
 */
package module.canbus;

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
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;

import util.JumpPage;
import util.ModuleCallbackList;

public class CAR_0326_XFY_XP1_DongNanDX7 extends CanbusBase {
	/**
	 * Update ids from here up to U_CNT_MAX index DataCanbus.DATA; register() only answers ids
	 * below U_CNT_MAX.
	 */
	public static final int U_PRESSURE_FL           = 98;
	public static final int U_PRESSURE_FR           = 99;
	public static final int U_PRESSURE_RL           = 100;
	public static final int U_PRESSURE_RR           = 101;
	public static final int U_CUR_OIL_EXPEND        = 102;
	public static final int U_DRIVING_MILEAGE       = 103;
	public static final int U_OPTIMAL_OIL_EXPEND    = 104;
	public static final int U_LAST_OIL              = 105;
	public static final int U_CARINFO_BEGIN             = 106;
	public static final int U_CARINFO_REARVIEW_AUTO     = 107;
	public static final int U_CARINFO_DOOR_UNLOCK       = 108;
	public static final int U_CARINFO_UNLOCK_BY_LIGHT   = 109;
	public static final int U_CARINFO_UNLOCK_AUTO       = 110;
	public static final int U_CARINFO_LOCK_SPEED        = 111;
	public static final int U_CARINFO_RELOCK_AUTO       = 112;
	public static final int U_CARINFO_BACKLIGHT_MOTOR   = 113;
	public static final int U_CARINFO_TIME_FORMAT       = 114;
	public static final int U_CNT_MAX                   = 115;
int CanKey = 0;
int TemCanKey;
    // {CAN key code, key event}
    int[][] KeyCanKeyTable = {	
    	{1,7},{2,8},{3,3},{4,4},
    	{7,2},{8,13},{9,18},{10,26},
    	{19,34},{20,35},{23,12},
    	{0x88,2},{21,6},{22,29},{0x81,5},
    	{0x82,1},{0x83,54},{0x84,1},{0x85,6},
    	{0x86,58},{0x87,19},{0x88,8},{0x89,7}
    };

    /**
     * Runs every second, and only for variant 0x40146. It reports the radio frequency as two
     * big-endian bytes while DataMain.sAppId is 1.
     */
    private Runnable mCarDisNormal = new Runnable() {
        @Override
        public void run() {
            if(1==DataMain.sAppId){
                int mFreq = DataRadio.sFreq;
                // When sBand minus 0x10000 is 0, 1 or 2, the frequency is divided by 10 and sent
                // with flag 0. Any other band sends the raw frequency with flag 1.
                if (DataRadio.sBand - 0x10000 == 0  || DataRadio.sBand - 0x10000 == 1
                        || DataRadio.sBand - 0x10000 == 2) {
                    mFreq = DataRadio.sFreq / 10;
                    ToolkitDev.writeMcu(0xe3, -123, 3,0, ((mFreq >> 8) & 0xFF), (mFreq & 0xFF));
                } else {
                    ToolkitDev.writeMcu(0xe3, -123, 3,1, ((mFreq >> 8) & 0xFF), (mFreq & 0xFF));
                }
            }
        }
    };
    /**
     * Countdown shared by the two ACC runnables. Starting at 5, it lets CONTROL_CAR_ACCON send
     * four times before it unregisters itself.
     */
    byte Recvflag=0x05;
    Runnable mAccOnOff = new Runnable() {
		@Override
		public void run() {
			// Each ACC change re-arms the one-second tick and restarts the countdown, even when a
			// previous run is still in progress.
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag=0x05;
		}
	};
    private Runnable CONTROL_CAR_ACCON = new Runnable() {
		@Override
		public void run() {
			// The counter drops before the test, so the sends happen at counts 4, 3, 2 and 1, and
			// the runnable is removed at count 0.
			Recvflag--;
			if(Recvflag>0){
			ToolkitDev.writeMcu(0xe3,0x81, 1,DataMain.sAccOn);
			if(DataMain.sAccOn==1){
				// With ACC on, each tick also requests settings 37, 51 and 85 through CarSetting.
				CarSetting(37);
				CarSetting(51);
				CarSetting(85);
			}
			}else{
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag=0x05;
			}
		}
	};
    private Runnable mLanguage = new Runnable() {

        public void run() {
            Language_cmd(DataMain.sLanguage);
        }
    };
    
    private Runnable mSendTime = new Runnable(){

		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			// Minute resolution: millis is minutes since the epoch, so a frame goes out only when
			// the minute or the 12/24-hour choice changes.
			Time t = new Time(Time.getCurrentTimezone());
			t.setToNow();
	        long millis = t.toMillis(false)/60000L;
	        
	        // A format of 0 means 24-hour and 1 means 12-hour.
	        int format = DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1;
	        if(mLastMillis != millis || mLastFormat != format){
	        	mLastMillis = millis;
	        	mLastFormat = format;
	        	// The year is sent as an offset from 2000, so 2024 becomes 24. The month is
	        	// converted from Time's 0-based value to 1-based.
	        	byte year = (byte)(t.year-2000);
		        byte month = (byte)(t.month+1);
		        byte day = (byte)t.monthDay;
		        // hour and minute are stored in fields because Language_cmd resends them for the
		        // non-0x40146 variants.
		        hour = (byte) t.hour;
		        minute = (byte) t.minute;
				// Variant 0x40146 gets the full date and time in a 0x84 frame. Every other variant
				// gets hour, minute and the CurrLang code in a 0x82 frame.
				if (DataCanbus.sCanbusId == 0x40146) {
						ToolkitDev.writeMcu(0xe3,(byte) 0x84, 5,year,month,day,hour,minute);
					} else {
						ToolkitDev.writeMcu(0xe3,(byte) 0x82, 3,hour,minute, (byte)CurrLang());
					}

	        }
		}    	
    };
    
    /**
     * Both start at -1 so the first tick always sends.
     */
    private long mLastMillis = -1;
    private int mLastFormat = -1;
	@Override
	public void in() {
		HandlerCanbus.addSecondTick(mSendTime);
		EventMain.NE_LANGUAGE.addNotify(mLanguage, 1);
		 EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		// Variant 0x30146 lists the canbus app only in portrait orientation (Configuration value
		// 1) and clears the list otherwise.
		if (DataCanbus.sCanbusId == 0x30146) {
			if (App.getInstance().getResources().getConfiguration().orientation == 1) {
				CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
			}else{
				CANBUS_INFO.mAppShow=null;
			}
			CANBUS_INFO.mExistDoor = 0; // 车机是否显示车门
			CANBUS_INFO.mExistAir = 1; // 车机是否显示空调
			CANBUS_INFO.mExistTempOut = 1; // 车机是否直接显示车外温度
		} else if (DataCanbus.sCanbusId == 0x40146) {
			CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
			CANBUS_INFO.mExistDoor = 1; // 车机是否显示车门
			CANBUS_INFO.mExistAir = 0; // 车机是否显示空调
			CANBUS_INFO.mExistTempOut = 1; // 车机是否直接显示车外温度
			// Only this variant registers the radio frequency tick.
			HandlerCanbus.addSecondTick(mCarDisNormal);
		} else {
			CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
			CANBUS_INFO.mExistDoor = 1; // 车机是否显示车门
			CANBUS_INFO.mExistAir = 0; // 车机是否显示空调
			CANBUS_INFO.mExistTempOut = 0; // 车机是否直接显示车外温度
			CANBUS_INFO.mExistRotating = 1;
		}
	}
	@Override
	public void out() {
		// out() also removes mCarDisNormal and the ACC countdown, whether or not they are
		// currently registered.
		HandlerCanbus.removeSecondTick(mSendTime);
		EventMain.NE_LANGUAGE.removeNotify(mLanguage);
		 EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		HandlerCanbus.removeSecondTick(mCarDisNormal);
	}
	
	@Override
	public void onHandle(byte[] carCmd, int offset, int cmdLen) {
		// The first byte selects the message and the payload starts at offset+2. Each case returns
		// early when cmdLen is too short for the bytes it reads.
		switch (carCmd[offset]) {
		case 0x30:   //版本
			if (cmdLen < 2) break;
			// The version text runs from offset+2 for cmdLen-2 bytes and is decoded with the
			// platform default charset.
			String msg = new String(carCmd, offset + 2, cmdLen - 2);
			HandlerCanbus.canbusVer(msg);
			break;
		case 0x1D://前雷达
			if (cmdLen < 6) break;
			// Radar, key and steering frames are parsed only when DataCanbus.isAnalysisByServer()
			// is true. Door, tire, fuel, settings and climate frames are parsed regardless.
			if (DataCanbus.isAnalysisByServer()) {
			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance23(carCmd[offset+2]&0xFF));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance23(carCmd[offset+3]&0xFF));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance23(carCmd[offset+4]&0xFF));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance23(carCmd[offset+5]&0xFF));
			}
			break;
		case 0x1E://后雷达
			if (cmdLen < 6) break;
			if (DataCanbus.isAnalysisByServer()) {
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance23(carCmd[offset+2]&0xFF));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance23(carCmd[offset+3]&0xFF));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance23(carCmd[offset+4]&0xFF));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance23(carCmd[offset+5]&0xFF));
			}
			break;
		case 0x20:
				if (cmdLen < 3) break;
				if (DataCanbus.isAnalysisByServer()) {
					// Any nonzero code produces an immediate press (0) and release (1) pair for
					// the row index held in TemCanKey.
					CanKey = carCmd[offset + 2]&0xff;
			        	for (int i = 0; i < KeyCanKeyTable.length; i++) {
					if (CanKey == KeyCanKeyTable[i][0]) {
						if (CanKey != 0x00) TemCanKey = i;
						break;
					}
				}
			        if(((carCmd[offset + 2])&0xff) != 0 ) {
				        if (TemCanKey < KeyCanKeyTable.length) {
				        	HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 0);
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				        }
			        }
				}
			break;
		case 0x21: {
			if (cmdLen < 4) break;
			// Raw key byte 6 also opens the canbus page, before and independent of key dispatch.
			if (carCmd[offset + 2] == 6) {
				JumpPage.canbus();
			}
			if (DataCanbus.isAnalysisByServer()) {
				// key code with the high bit set, B1 is the press state
				CanKey = (carCmd[offset + 2] | 0x80) & 0xff;
				int i;
				for (i = 0; i < KeyCanKeyTable.length; i++) {
					if (CanKey == KeyCanKeyTable[i][0]) {
						if (CanKey != 0x00) TemCanKey = i;
						break;
					}
				}
				// A nonzero state byte sends press state 0 for the matched row. A zero state byte
				// sends state 1 for TemCanKey, the last matched nonzero code, so the release
				// reaches the key pressed earlier.
				if ((carCmd[offset + 3] & 0xff) != 0) {
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
				} else if (i <= KeyCanKeyTable.length) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				}
			}
			break;
		}
		case 0x22:	//后雷达
			if (cmdLen < 6) break;
			if (DataCanbus.isAnalysisByServer()) {
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance24(carCmd[offset+2]&0xFF));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance24(carCmd[offset+3]&0xFF));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance24(carCmd[offset+4]&0xFF));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance24(carCmd[offset+5]&0xFF));
			}
			break;
		case 0x23:	//前雷达
			if (cmdLen < 6) break;
			if (DataCanbus.isAnalysisByServer()) {
			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance24(carCmd[offset+2]&0xFF));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance24(carCmd[offset+3]&0xFF));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance24(carCmd[offset+4]&0xFF));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance24(carCmd[offset+5]&0xFF));
			}
			break;
		case 0x24:  //车门
			if (cmdLen < 3) break;
			// Bit 2 goes to id 0, bits 3, 4 and 5 go to ids 5, 3 and 4, and bits 6 and 7 go to ids
			// 1 and 2, swapped when the driver sits on the right.
			int door = carCmd[offset + 2];
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[]{(door >> 6) & 0x01});
				HandlerCanbus.update(2, new int[]{(door >> 7) & 0x01});
			} else {
				HandlerCanbus.update(1, new int[]{(door >> 7) & 0x01});
				HandlerCanbus.update(2, new int[]{(door >> 6) & 0x01});
			}
			HandlerCanbus.update(3, new int[]{(door >> 4) & 0x01});
			HandlerCanbus.update(4, new int[]{(door >> 5) & 0x01});
			HandlerCanbus.update(5, new int[]{(door >> 3) & 0x01});
			HandlerCanbus.update(0, new int[]{(door >> 2) & 0x01});
			break;
		case  0x29:  //方向盘转角
			if (cmdLen < 4) break;
			if (DataCanbus.isAnalysisByServer()) {
			// Variant 0x146 passes the angle bytes high byte first to HandguijNew5 with its own
			// constants.
			if (DataCanbus.sCanbusId == 0x146)
			HandlerCanbus.HandguijNew5(carCmd[offset+3], carCmd[offset+2], 32795, true, 5180);
			else if (DataCanbus.sCanbusId == 0x30146 || DataCanbus.sCanbusId == 0x40146) {
				 // High bit of byte 3 set: HandguijNew2 gets byte 2 and the low nibble of byte 3,
				 // and the method returns.
				 if ((carCmd[offset + 3]&0x80) != 0) {//反向
							HandlerCanbus.HandguijNew2(carCmd[offset + 2], carCmd[offset + 3] & 0x0F, 0, 360);
							return;
						} 
					// Otherwise the 12-bit value is subtracted from 0x1000. For example, b3=0x01
					// and b2=0x00 give 0x100, then 0xF00, which is sent as low byte 0x00 and high
					// nibble 0x0F.
					int mSpeed = (((carCmd[offset + 3]<<8) & 0xf00) | (carCmd[offset + 2] & 0xff));
					mSpeed = 0x1000 - mSpeed;
					HandlerCanbus.HandguijNew(mSpeed & 0xff, mSpeed >> 8 & 0x0f, true, 360);
			}
			}
			break;
		case 0x25:  //胎压
			if (cmdLen < 10) break;
			// Each pressure is a big-endian 16-bit value; bytes 0x01,0x2C give 300.
			int PF1 = ((carCmd[offset+2]&0xff) <<8)|(carCmd[offset+3]&0xff);
			HandlerCanbus.update(U_PRESSURE_FL, new int[]{PF1});
			int PF2 = ((carCmd[offset+4]&0xff) <<8)|(carCmd[offset+5]&0xff);
			HandlerCanbus.update(U_PRESSURE_FR, new int[]{PF2});
			int PR1 = ((carCmd[offset+6]&0xff) <<8)|(carCmd[offset+7]&0xff);
			HandlerCanbus.update(U_PRESSURE_RL, new int[]{PR1});
			int PR2 = ((carCmd[offset+8]&0xff) <<8)|(carCmd[offset+9]&0xff);
			HandlerCanbus.update(U_PRESSURE_RR, new int[]{PR2});
			break;
		case 0x33: //油耗
				if (cmdLen < 9) break;
				int CurOil = ((carCmd[offset+2]&0xff) <<8)|(carCmd[offset+3]&0xff);
				HandlerCanbus.update(U_CUR_OIL_EXPEND, new int[]{CurOil});
				int DrivingMeile = ((carCmd[offset+4]&0xff) <<8)|(carCmd[offset+5]&0xff);
				HandlerCanbus.update(U_DRIVING_MILEAGE, new int[]{DrivingMeile});
				int AvgOil = ((carCmd[offset+6]&0xff) <<8)|(carCmd[offset+7]&0xff);
				HandlerCanbus.update(U_OPTIMAL_OIL_EXPEND, new int[]{AvgOil});
				// The last value is a single unsigned byte; the other three are 16-bit big-endian.
				int LastOil = carCmd[offset+8]&0xff;
				HandlerCanbus.update(U_LAST_OIL, new int[]{LastOil});
			break;
		case 0x35:
				if (cmdLen < 5) break;
				int b0 = carCmd[offset + 2]&0xFF;
				int b1 = carCmd[offset + 3]&0xFF;
				int b2 = carCmd[offset + 4]&0xFF;
				// Bytes 2 and 3 form one big-endian value for id 1032, and byte 4 goes alone to id
				// 1031.
				HandlerCanbus.update(1032, new int[]{((b0 << 8) | b1)});
				HandlerCanbus.update(1031, new int[]{b2});
			break;
			case 0x53:  //车辆设置
			   if (cmdLen < 11) break;
			   HandlerCanbus.update(U_CARINFO_REARVIEW_AUTO, new int[]{carCmd[offset+2]&0xff});
			   HandlerCanbus.update(U_CARINFO_DOOR_UNLOCK, new int[]{carCmd[offset+3]&0xff});
			   HandlerCanbus.update(U_CARINFO_UNLOCK_BY_LIGHT, new int[]{carCmd[offset+4]&0xff});
			   HandlerCanbus.update(U_CARINFO_UNLOCK_AUTO, new int[]{carCmd[offset+5]&0xff});
			   HandlerCanbus.update(U_CARINFO_LOCK_SPEED, new int[]{carCmd[offset+6]&0xff});
			   HandlerCanbus.update(U_CARINFO_RELOCK_AUTO, new int[]{carCmd[offset+7]&0xff});
			   HandlerCanbus.update(U_CARINFO_BACKLIGHT_MOTOR, new int[]{carCmd[offset+8]&0xff});
			   // Bytes 2 through 8 map in order to the settings ids. Byte 10, not byte 9, feeds
			   // the time format.
			   HandlerCanbus.update(U_CARINFO_TIME_FORMAT, new int[]{carCmd[offset+10]&0xff});
			   break;
			case 0x55:     //空调
				if (cmdLen < 8) break;
				int status = (carCmd[offset + 2]&0xFF);
				int leftSet = (carCmd[offset + 3]&0xFF);
				// Byte 4 carries two fields: the low nibble is the fan speed and the high nibble
				// is the air-flow mode.
				int windSpeed = (carCmd[offset + 4]&0xFF);
				int mode = (carCmd[offset + 4]&0xFF);
				int innerTemp_0 = (carCmd[offset + 6]&0xFF);
				int outTemp_0 = (carCmd[offset + 7]&0xFF);
                // When this system property is true, the two temperature bytes are swapped before
                // decoding.
                boolean reverseTemp = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                if (reverseTemp){
                    int temp =status;
                    status = leftSet;
                    leftSet =temp;
                }

			switch (status) {
			case 0x10:
				HandlerCanbus.update(27, new int[]{-2});
				break;
			case 0x50:
				HandlerCanbus.update(27, new int[]{-3});
				break;
			default:
				// Values 0x1e to 0x40 map linearly: 0x28 (40) gives (40-30)*5+150 = 200. 0x10
				// gives -2, 0x50 gives -3, and anything else gives -1.
				if(status>=0x1e&&status<=0x40){
					HandlerCanbus.update(27, new int[]{(status-0x1e)*5+150});
				}else{
					HandlerCanbus.update(27, new int[]{-1});
				}
				
				break;
			}
			switch (leftSet) {
			case 0x10:
				HandlerCanbus.update(28, new int[]{-2});
				break;
			case 0x50:
				HandlerCanbus.update(28, new int[]{-3});
				break;
			default:
				if(leftSet>=0x1e&&leftSet<=0x40){
					HandlerCanbus.update(28, new int[]{(leftSet-0x1e)*5+150});
				}else{
					HandlerCanbus.update(28, new int[]{-1});
				}
				
				break;
			}//set the Temp
		HandlerCanbus.update(21, new int[]{windSpeed&0x0f});//set the windSpeed
			int mLight =0;  //得到风模式
			int mLeft =0; 
			int mRight =0;
			
				// The mode nibble sets the three flags; 0x07 sets all three, and any nibble not
				// listed leaves all three at 0.
				switch ((mode>>4)&0x0f) {
				case 0x01:
					mLight = 1;
					break;
				case 0x02:
					mLeft = 1;
					mLight = mLeft;
					break;
				case 0x06:
					mRight = 1;
					break;
				case 0x05:
					mLight = 1;  
					mRight = mLight;
					break;
				case 0x03:
					mLeft = 1;
					break;
				case 0x04:
					mLeft = 1;
					mRight = mLeft;
					break;
				case 0x07:
					mLight = 1;
					mLeft = 1;
					mRight = mLeft;
					break;
				}
				HandlerCanbus.update(18, new int[]{mRight});
				HandlerCanbus.update(19, new int[]{mLight});
				HandlerCanbus.update(20, new int[]{mLeft});
			// Each bit of byte 6, from bit 0 up to bit 7, is published as a separate 0/1 update.
			HandlerCanbus.update(13, new int[]{innerTemp_0&0x01});
			HandlerCanbus.update(11, new int[]{((innerTemp_0)>>1)&0x01});
			HandlerCanbus.update(62, new int[]{((innerTemp_0)>>2)&0x01});
			HandlerCanbus.update(12, new int[]{((innerTemp_0)>>3)&0x01});
			HandlerCanbus.update(53, new int[]{((innerTemp_0)>>4)&0x01});
			HandlerCanbus.update(65, new int[]{((innerTemp_0)>>5)&0x01});
			HandlerCanbus.update(16, new int[]{((innerTemp_0)>>6)&0x01});
			HandlerCanbus.update(15, new int[]{((innerTemp_0)>>7)&0x01});
			int value = (outTemp_0 & 0xff);
			// 0 and 0xff count as no reading and send 0. Otherwise the value is scaled as
			// value*10+600, so 50 gives 1100.
			if(value!=0xff&&value!=0){
				HandlerMain.tempOut(value * 10+600);
			} else {
			    HandlerMain.tempOut(0);
		     }
			break;
		default:
			break;
		}
	}
	
	  /**
	   * Both stay 0 until mSendTime has sent a frame for the first time.
	   */
	  private byte hour,minute;
	private void Language_cmd(int lang){

		// Variant 0x40146 sends a two-way choice: languages 1 and 2 give 0, and every other
		// language gives 1. The other variants resend the last clock values with CurrLang in a
		// 0x32 frame.
		if (DataCanbus.sCanbusId == 0x40146) {
				if (lang == 1 || lang == 2) {
					ToolkitDev.writeMcu(0xe3,(byte) 0x82, 2,8, 0);// 中文
				} else {
					ToolkitDev.writeMcu(0xe3,(byte) 0x82, 2,8, 1);// 英文
				}
			} else {
				ToolkitDev.writeMcu(0xe3,(byte) 0x32, 3,hour,minute,(byte)CurrLang());
				
			}

	}

	/**
	 * Maps DataMain.sLanguage 1 to 0, 2 to 1 and anything else to 2.
	 */
	private int CurrLang() { //设置语言
		int result = 1;
			if (DataMain.sLanguage == 1 ) {// 简体中文
				result =0;
			}else if (DataMain.sLanguage == 2) {// 繁体中文
				result =1;
			}else{
				
				result =2;
			}
			return result;
	}
	/**
	 * Case 1 alternates between these two values, starting with 0xcc because index is incremented
	 * before it is used.
	 */
	int []cmds={0x22,0xcc};
	int index=0;
	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
	   switch (what) {
		case 0:
			// Requests five setting groups in sequence through 0x90 frames.
			CarSetting(0x24);
			CarSetting(0x25);
			CarSetting(0x30);
			CarSetting(0x32);
			CarSetting(0x33);
			break;

		case 0x01:
			// Both setting cases act only when ints passes intsOk with 2. Case 1 sends ints[0]
			// with the alternating value from cmds, and case 2 sends ints[0] and ints[1].
			if (intsOk(ints, 2)) {
				index++;
				index%=2;
				ToolkitDev.writeMcu(0xe3,0x33, 4, (byte)ints[0],cmds[index],0x00,0x00);
			}
			break;
		case 0x02:
			if (intsOk(ints, 2)) {
				ToolkitDev.writeMcu(0xe3,(byte) 0x83, 2,(byte)ints[0], (byte)ints[1]);
			}
			break;
		default:
			break;
		}
	}

	private void CarSetting(final int value){
		 // Sends value as a one-byte request in a 0x90 frame, followed by a zero byte.
		 ToolkitDev.writeMcu(0xe3,(byte)0x90, 2, (byte) value, 0x00);
	}
	@Override
	public ModuleObject get(int cmdCode, int[] ints, float[] floats, String[] strings) throws RemoteException {
		return null;
	}
	@Override
	public void register(IModuleCallback callback, int what, int object) throws RemoteException {
		// Pushes the current DATA value to the new callback at once, but only for ids from 0 up
		// to, but not including, U_CNT_MAX.
		if(what >= 0 && what < U_CNT_MAX) ModuleCallbackList.update(callback, what, new int[]{DataCanbus.DATA[what]});
	}
}
