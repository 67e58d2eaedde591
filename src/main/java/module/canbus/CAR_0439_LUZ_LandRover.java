/*
 * Decodes framed CAN-bus messages for one vehicle adapter and republishes their fields. onHandle
 * switches on the type byte at start, sending key presses to HandlerAnalysis, parking-sensor
 * distances and outside temperature to HandlerMain, and trip, setting, door and steering values to
 * HandlerCanbus under the U_ slot numbers declared here. in() registers a per-second clock sender
 * and event listeners and sets capability flags, and out() removes them, so the two are meant to
 * be called as a pair. Outgoing writes go through ToolkitDev.writeMcu from cmd, the clock runnable
 * and the language mapping. The temperature unit from a 0x38 frame is kept in temp_unit and
 * changes how later 0x35 frames scale the outside temperature.
 */
package module.canbus;

import android.os.RemoteException;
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
import module.radio.EventRadio;

import util.ModuleCallbackList;

public class CAR_0439_LUZ_LandRover extends CanbusBase{

	public static final int U_TRAVELABLE_MILEAGE = 7;	/* 續航里程(KM)(int)(sw)<br>剩余续航里程 */
    public static final int U_ENGINE_SPEED = 8;			/* 车速发动机转速(int)(sw)(1)((i*256+j)) */
    public static final int U_TOTAL_MILEAGE= 9;			/* 总里程(int)(sw)	4个参数合成一个，i*256*256*256+j*256*256+k*256+l */

    public static final int U_FUEL_CONS1= 10;			/*上一段驾驶后燃油平均消耗*/
    public static final int U_FUEL_CONS2= 11;			/*平均燃油消耗*/
    public static final int U_AVG_SPEED= 12;			/*平均车速*/

    public static final int U_CAR_SET = 13;				/* 13 I sift-report(int) 车辆设定<br>设置默认存在 */
	public static final int U_SPEED_WARNING = 14;		/* 14 I 0x00:FF  速度警告( n Km/h)<br> */
    public static final int U_SPEED_WARNING_ONOFF = 15;	/* 15 I 0x00:FF  速度警告开关(on/off)<br> */
    public static final int U_TEMP_UNIT=16;				/*16  I 0x00:FF 温度单位(℃/℉)<br>*/
    public static final int U_OIL_CONS_UNIT=17;			/*17  I 0x00:FF 油耗单位(km/L，L/100km，mpg(英里/加仑))*/
    public static final int U_DISTANCE_UNIT=18;			/*18  I 0x00:FF 距离单位(km/ml)<br>*/
    public static final int U_HDC_ONOFF=19;				/*19  I 0x00:FF 爬坡降速控制(on/off)*/

    public static final int U_STALLS_INFO=20;					/*20   I 0x00:FF 40 check应急隔离（停滞状态信息）*/
    public static final int U_INSTRUMENT_DISPLAY=21;			/*21   I 0x00:FF 50 check仪表盘显示模式用户界面选择*/
    public static final int U_DRIVE_MODE=22;					/*22   I 0x00:FF 51 check驾驶模式（路况设置器）*/
    public static final int U_AIR_SUSPENSION_MODE=23;			/*23   I 0x00:FF 52空气悬架模式设置器*/
    public static final int U_TIRE1_DISTANCE=24;				/*24   I 0x00:FF 54后轮，可调重踏脚用户设置*/

    public static final int U_TIRE2_DISTANCE=25;				/*25   I 0x00:FF 55后轮，后轮电动踩踏用户设置*/
	public static final int U_TIRE3_DISTANCE=26;				/*26   I 0x00:FF 56前轮，可调重踏脚用户设置*/
	public static final int U_TIRE4_DISTANCE=27;				/*27   I 0x00:FF 57前轮，前轮电动踩踏用户设置*/
	public static final int U_CARINFO_D38_D5_B70=28;			/*28   I 0x00:FF 0D38[54] bit0≥[偏移4的最低8位起始]*/
	public static final int U_CARINFO_D0A_D0_D1=29;				/*29   I 0x00:FF PW方向盘角度（0D0A[32]偏移1-2[偏移4-5]）*/

	public static final int U_CARINFO_D38_D10_B7=30;			/*30   I 0x00:FF 0D38[16] bit7(泊车辅助)*/
	public static final int U_CARINFO_D38_D10_B65=31;			/*31  I 0x00:FF 0D38[16] bit6-bit5(车游览)*/
	public static final int U_CARINFO_D38_D10_B4=32;			/*32  I 0x00:FF 0D38[16]bit4(雷达状态)*/

	/**
	 * Upper bound for register(): only slot numbers 0 to 32 are replayed to a new callback.
	 */
	public static final int U_CNT_MAX = 33;
    
    /**
     * Row index in KeyCanKeyTable of the last nonzero key code found by a 0x02 frame; it keeps its
     * old value when a code is not in the table.
     */
    int TemCanKey ;
    
    /**
     * 0 or 1, copied from bit 6 of byte 3 of a 0x38 frame; until the first 0x38 frame arrives,
     * 0x35 frames use the 0 branch.
     */
    int temp_unit=0;

    @Override
    public void onHandle(byte[] aucData, int start, int length) {
    	// The frame type sits at aucData[start] and payload fields begin at start+2; types not
    	// listed below are ignored.
    	switch (aucData[start]) {
		case 0x02:{
			int iKey = aucData[start+2] & 0xFF;////keyCode
		    int iValue = aucData[start+3]&0xFF;//keyValue;		 
			CanKey = iKey;
			boolean TemFlag = false;
			int i;
			// Linear search that stops at the first matching row; when nothing matches, i ends
			// equal to the table length, which the default branch tests.
			for(i=0; i<KeyCanKeyTable.length; i++){
				if(CanKey == KeyCanKeyTable[i][0]){
					TemFlag = true;
					break;
				}
			} 
			if(TemFlag && CanKey!=0){
				TemCanKey = i;
			}
			switch (CanKey){	
			case 17:
				// Codes 17 to 20 send iValue events with second argument 0, then one with 1; for
				// example code 17 with iValue 3 gives keyEvent(7,0) three times, then
				// keyEvent(7,1). With iValue 0 only the final call is made.
				for(int m=0;m<iValue;m++){
					HandlerAnalysis.keyEvent(7, 0);
				}
				HandlerAnalysis.keyEvent(7, 1);
				break;
			case 18:
				for(int m=0;m<iValue;m++){
					HandlerAnalysis.keyEvent(8, 0);
				}
				HandlerAnalysis.keyEvent(8, 1);
				break;
			case 19:
				for(int m=0;m<iValue;m++){
					HandlerAnalysis.keyEvent(31, 0);
				}
				HandlerAnalysis.keyEvent(31, 1);
				break;
			case 20:
				for(int m=0;m<iValue;m++){
					HandlerAnalysis.keyEvent(30, 0);
				}
				HandlerAnalysis.keyEvent(30, 1);
				break;
			default:
				// Other codes act only when the value is exactly 1 and the code was found; the
				// mapped key is sent with 0 and then 1 at once, so code 6 gives keyEvent(12,0)
				// then keyEvent(12,1).
				if(iValue == 1 && i<KeyCanKeyTable.length){
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 1);
				}
				break;
			}
		}
			break;
		case 0x04:
            // An sCanbusId_H of 0xc1 selects the CarGetRadarDistance58 conversion and any other id
            // uses CarGetRadarDistance57; the front frame below makes the same choice. Bytes
            // start+2 to start+5 go to left, middle-left, middle-right and right rear, in that
            // order.
            if(DataCanbus.sCanbusId_H==0xc1){
                //后雷达
            	int RrRadar = aucData[start + 2] & 0xFF; 
    			int RmlRadar =aucData[start +3] & 0xFF;
    			int RmrRadar = aucData[start + 4] & 0xFF;
    			int RrrRadar = aucData[start + 5] & 0xFF;
    			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance58(RrRadar));
    			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance58(RmlRadar));
    			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance58(RmrRadar));
    			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance58(RrrRadar));
            }else{
            	//后雷达
            	int RrRadar = aucData[start + 2] & 0xFF; 
    			int RmlRadar =aucData[start +3] & 0xFF;
    			int RmrRadar = aucData[start + 4] & 0xFF;
    			int RrrRadar = aucData[start + 5] & 0xFF;
    			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance57(RrRadar));
    			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance57(RmlRadar));
    			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance57(RmrRadar));
    			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance57(RrrRadar));
            }
			break;
			
		case 0x05:
			int FlRadar = aucData[start + 2] & 0xFF; 
			int FmlRadar =aucData[start +3] & 0xFF;
			int FmrRadar = aucData[start + 4] & 0xFF;
			int FrrRadar = aucData[start + 5] & 0xFF;
			
			// All four front readings at zero send radar(0) and skip the change check.
			if(FlRadar == 0 && FmlRadar == 0 && FmrRadar == 0 && FrrRadar == 0){
				HandlerMain.radar(0);
			}else{
				// radar(1) is raised only when at least one front reading differs from the last
				// frame and DataMain.sHostBackcar is 0; it then sets radarnum to 4 and schedules
				// CONTROL_CAR_RADAR on the one-second tick.
				if((Type1Xp1Data.RadarFl != FlRadar)||(Type1Xp1Data.RadarFml != FmlRadar)||
						(Type1Xp1Data.RadarFmr != FmrRadar)||(Type1Xp1Data.RadarFr != FrrRadar)){
					if (DataMain.sHostBackcar == 0) {
						HandlerMain.radar(1);
						Type1Xp1Data.radarnum = 4;
						HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
					}																					
				}
			}
				// Stored on every 0x05 frame, including all-zero ones, so the next frame is always
				// compared with this one.
				Type1Xp1Data.RadarFl = FlRadar;
				Type1Xp1Data.RadarFml =FmlRadar;
				Type1Xp1Data.RadarFmr = FmrRadar;
				Type1Xp1Data.RadarFr = FrrRadar;
				
			if(DataCanbus.sCanbusId_H==0xc1){
				HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance58(FlRadar));
				HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance58(FmlRadar));
				HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance58(FmrRadar));
				HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance58(FrrRadar));
			}else{
				HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance57(FlRadar));
				HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance57(FmlRadar));
				HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance57(FmrRadar));
				HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance57(FrrRadar));
			}
			
			break;
		case 0x35:
			// Big-endian 16-bit value from bytes 4 (high) and 5 (low); for example 0x01, 0x2C
			// gives 300. Bytes 2 and 3 are not read.
			int TravelancMil = ((((aucData[start + 4] << 8) & 0xFF00) | (aucData[start + 5] & 0xFF)));
			HandlerCanbus.update(U_TRAVELABLE_MILEAGE, TravelancMil);
			
			int engineSpeed = ((((aucData[start + 6] << 8) & 0xFF00) | (aucData[start + 7] & 0xFF)));
			HandlerCanbus.update(U_ENGINE_SPEED, engineSpeed);
			// The same engine value is also written to slot 1032.
			HandlerCanbus.update(1032, engineSpeed);
			
			int mTempOut = aucData[start + 8] & 0xFF;
			// With temp_unit 1 the raw byte becomes raw*9+600 with bit 15 set, so raw 20 gives 780
			// | 0x8000 = 0x830C; otherwise it is raw*5+600, so raw 20 gives 700.
			if(temp_unit==1){
				mTempOut = mTempOut*9+600;
				mTempOut = mTempOut | 0x8000;
				
			}else{
				mTempOut = mTempOut*5+600;
			}
			HandlerMain.tempOut(mTempOut);
			// Big-endian 32-bit value from bytes 9 to 12; each mask drops the sign extension of
			// its byte, and a top byte of 0x80 or more yields a negative int.
			int mDistanceAll = ((aucData[start + 9] << 24) & 0xFF000000) | ((aucData[start + 10] << 16) & 0x00FF0000)| 
									((aucData[start + 11] << 8) & 0x0000FF00)| ((aucData[start + 12]<<0) & 0x000000FF);
			HandlerCanbus.update(U_TOTAL_MILEAGE, mDistanceAll);
			break;
			
		case 0x37:
			// Three big-endian 16-bit values taken from byte pairs 2-3, 4-5 and 6-7.
			int mFuelCons1 = ((((aucData[start + 2] << 8) & 0xFF00) | (aucData[start + 3] & 0xFF)));
			HandlerCanbus.update(U_FUEL_CONS1, mFuelCons1);
			
			int mFuelCons2 = ((((aucData[start + 4] << 8) & 0xFF00) | (aucData[start + 5] & 0xFF)));
			HandlerCanbus.update(U_FUEL_CONS2, mFuelCons2);
			
			int mAvgSpeed = ((((aucData[start + 6] << 8) & 0xFF00) | (aucData[start + 7] & 0xFF)));
			HandlerCanbus.update(U_AVG_SPEED, mAvgSpeed);					
			break;

		case 0x38:
			{			

			int mSpeed = aucData[start +2] & 0xFF;
			HandlerCanbus.update(U_SPEED_WARNING, mSpeed);//speed_warning
						
			int state1 = aucData[start + 3] & 0xFF;	
			// Byte 3 packs bit 7 speed-warning switch, bit 6 temperature unit, bits 5-4 fuel unit
			// (0 to 3), bit 3 distance unit, bit 2 HDC and bits 1-0 stall state. Byte 5 is
			// skipped.
			HandlerCanbus.update(U_SPEED_WARNING_ONOFF, state1>>7&0x1);//speed_warning_on_off
			HandlerCanbus.update(U_TEMP_UNIT, state1>>6&0x1);//temp_unit
			// Cached so that the next 0x35 frame scales temperature in the matching unit.
			temp_unit = state1>>6&0x1;
			HandlerCanbus.update(U_OIL_CONS_UNIT, state1>>4&0x3);//oil_cons_unit
			HandlerCanbus.update(U_DISTANCE_UNIT, state1>>3&0x1);//distance_unit
			HandlerCanbus.update(U_HDC_ONOFF, state1>>2&0x1);//HDC	
			HandlerCanbus.update(U_STALLS_INFO, state1>>0&0x3);//STALLS
						
			int  state2 = aucData[start + 4] & 0xFF;
			HandlerCanbus.update(U_INSTRUMENT_DISPLAY, state2);//instrument

			//空气悬架驾驶模式
			int  state3 = aucData[start + 6] & 0xFF;
			HandlerCanbus.update(U_DRIVE_MODE, state3>>4&0xf);//drive_mode
			HandlerCanbus.update(U_AIR_SUSPENSION_MODE, state3>>0&0xf);//air_suspension
			
			//车轮下降
			int state4 = aucData[start + 7] & 0xFF;
			HandlerCanbus.update(U_CARINFO_D38_D5_B70, state4&0xff);
						
			//单独一个距离
			int TireState1 = aucData[start + 8] & 0xFF;
			HandlerCanbus.update(U_TIRE1_DISTANCE, TireState1);
			int TireState2 = aucData[start + 9] & 0xFF;
			HandlerCanbus.update(U_TIRE2_DISTANCE, TireState2);
			int TireState3 = aucData[start + 10] & 0xFF;
			HandlerCanbus.update(U_TIRE3_DISTANCE, TireState3);
			int TireState4 = aucData[start + 11] & 0xFF;
			HandlerCanbus.update(U_TIRE4_DISTANCE, TireState4);						
						
			// 泊车辅助0D38[16]	
			HandlerCanbus.update(U_CARINFO_D38_D10_B7, (aucData[start + 12]>>7)&0x1);
			//爬梯模式
			HandlerCanbus.update(U_CARINFO_D38_D10_B65, (aucData[start + 12]>>5)&0x3);
			//0D38[16]bit4(雷达状态)
			HandlerCanbus.update(U_CARINFO_D38_D10_B4, (aucData[start + 12]>>4)&0x1);


			}						
			break;

			
		case 0x0A:
			//方向盘角度：标志位在高16位，低字节在前
			int MCF = aucData[start + 2] & 0x01;
					
			int   key_runing= ((aucData[start + 4]<<8) &0xFF00)| (aucData[start + 3]&0xFF);
						
			HandlerCanbus.update(U_CARINFO_D0A_D0_D1, MCF << 16 | key_runing);
			// Raw bytes are passed on together with the flag inverted (flag 1 becomes 0) and the
			// constant 480.
			HandlerCanbus.HandguijNew2(aucData[start + 3], aucData[start + 4], MCF==1?0:1,480);
			
			break;		
		case 0x06:
			int doorState = aucData[start + 2] & 0xff;
			// sDriverOnRight swaps which of bits 7 and 6 feeds slots 2 and 1; bits 5, 4, 3 and 2
			// go to slots 4, 3, 5 and 0, and bits 1-0 are unused.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(2, doorState >> 7 & 0x01);
				HandlerCanbus.update(1, doorState >> 6 & 0x01);
			} else {
				HandlerCanbus.update(2, doorState >> 6 & 0x01);
				HandlerCanbus.update(1, doorState >> 7 & 0x01);
			}

			HandlerCanbus.update(4, doorState >> 5 & 0x01);

			HandlerCanbus.update(3, doorState >> 4 & 0x01);
			HandlerCanbus.update(5, doorState >> 3 & 0x01);
			HandlerCanbus.update(0, doorState >> 2 & 0x01);
			break;

		case 0x7F:
			// The version text starts after the type byte and one more byte, so length is counted
			// from start; the bytes are decoded with the platform default charset.
			HandlerCanbus.canbusVer(new String(aucData, start + 2, length
					- 2));
			break;
		}
	
	}

	/**
	 * Maps a DataMain.sLanguage index to a code sent as the last byte; indexes without a case,
	 * such as 1, 2 or 9, leave snd at 0xff and send nothing. Indexes 8 and 15 both give 10.
	 */
	private void Language_cmd(int i) {
		int snd = 0xff;
			switch( i )
			{
				case 0:
					snd = 1;
					break;
				case 3:
					snd = 16;
					break;
				case 4:
					snd = 2;
					break;
				case 5:
					snd = 5;
					break;
				case 6:
					snd = 4;
					break;
				case 7:
					snd = 3;
					break;
				case 8:
					snd = 10;
					break;
				case 12:
					snd = 7;
					break;
				case 13:
					snd = 11;
					break;
				case 14:
					snd = 9;
					break;
				case 15:
					snd = 10;
					break;
				case 16:
					snd = 8;
					break;
				case 18:
					snd = 6;

				
					break;
			}
			if( snd != 0xff )
				ToolkitDev.writeMcu( 0xE3, 0xC6,2,  0x0C, snd );
	}
    
    int CanKey = 0;
    /**
     * Each row holds {incoming key code, key passed to keyEvent}; only the first matching row is
     * used. Codes 17 to 20 are listed but handled by their own cases, where the lookup still
     * updates TemCanKey.
     */
    int[][] KeyCanKeyTable = {
			{ 1, 7 },// 1
			{ 2, 8 },// 2
			{ 3, 4 },// 3
			{ 4, 3 },// 4
			{ 5, 2 },// 5
			{ 6, 12 },// 6
			{ 7, 76 },// 7
			{ 8, 18 },// 8
			{ 9, 26 },// 9
			{ 10, 34 },// 10
			
			{ 11, 35 },// 11
			{ 13, 29 },// 13
			{25, 13},//25
			{16, 6},//16
			{17, 7},//17
			{18, 8},//18
			{19, 30},//19
			{20, 31},//20
			{21, 24},//21
			{22, 1},//22
			
			{23, 54},//23
			{24, 25},//24
			
			{27, 5},//27
			{31, 16},//31
			{32, 58},//32
			{33, 38},//33
			{34, 11},//34
			
	};
    /**
     * Both start at -1 so the first tick always sends.
     */
    private long mLastMillis = -1;
    private byte mLastFormat = -1;
    private Runnable mSendTime = new Runnable() {

        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // Time in 10-second units; with the per-second tick, the clock is sent only when this
            // bucket or the 12/24-hour setting changes, so 12:00:05 and 12:00:09 fall in the same
            // bucket and give one send.
            long curMillis = time.toMillis(false) / (1000 * 10);
            byte format = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);

            if (mLastMillis != curMillis || mLastFormat != format) {
                mLastMillis = curMillis;
                mLastFormat = format;

                // Year is stored as an offset from 2000 and month is made 1-based, since
                // Time.month counts from 0.
                byte year = (byte) (time.year - 2000);
                byte month = (byte) (time.month + 1);
                byte day = (byte) (time.monthDay);
                byte hour = (byte) (time.hour);
                byte minute = (byte) (time.minute);

                // The format byte is sent inverted, 0 for 24-hour and 1 for 12-hour, in its own
                // write before the date write.
                if (format == 1) {
                    ToolkitDev.writeMcu(0xE3, 0xC6, 0x6, 0x0, 0, 0, 0, 0, 0);
                } else if (format == 0) {
                    ToolkitDev.writeMcu(0xE3, 0xC6, 0x6, 0x0, 1, 0, 0, 0, 0);
                }
                ToolkitDev.writeMcu(0xE3, 0xC6, 0x6, 0x1, year, month, day,
                        hour, minute);
            }
        }
    };
    private Runnable mLanguage = new Runnable() {

        @Override
        public void run() {
            Language_cmd(DataMain.sLanguage);
        }
    };
    private Runnable mCarDisNormal = new Runnable() {
    	
    	@Override
    	public void run() {
    		Type1Xp1Data.CarDisNormal40();
    	}
    };


	@Override
	public void in() {
		// The ACC listener and the clock tick are always registered; the language and display
		// listeners only when sCanbusId_H is 0x1e. For ids other than 0x1e and 0xc1, mAppShow is
		// left as it was.
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
        HandlerCanbus.addSecondTick(mSendTime);
		
        CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistCarRadio = 0;
		CANBUS_INFO.mExistRotating = 0x1;
		
        if (DataCanbus.sCanbusId_H == 0x1e) {
            EventMain.NE_LANGUAGE.addNotify(mLanguage, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
            EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
            EventMain.NE_PLAY_TRACK.addNotify(mCarDisNormal, 1);
			CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
		} else if (DataCanbus.sCanbusId_H == 0xc1) {
			CANBUS_INFO.mAppShow = null;
        }
	}

	@Override
	public void out() {
        // Removal does not check the id, so it also covers the listeners in() added only for 0x1e,
        // and it drops the CONTROL_CAR_ACCON tick as well.
        HandlerCanbus.removeSecondTick(mSendTime);
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
        EventMain.NE_LANGUAGE.removeNotify(mLanguage);
        EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
        EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
        EventMain.NE_PLAY_TRACK.removeNotify(mCarDisNormal);
	}

	@Override
	public void cmd(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
		switch (what){
		case 0:
			// what 0 forwards ints[0] and ints[1], so ints needs at least two elements; every
			// other what is ignored.
			ToolkitDev.writeMcu(0xe3, 0xc6, 2, ints[0], ints[1]);
			break;
		}
	}

	@Override
	public ModuleObject get(int evtId, int[] ints, float[] values, String[] strings) throws RemoteException {
		// Gives null for every event id.
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int module, int updateCode) throws RemoteException {
		// Replays the current DataCanbus.DATA value of an in-range slot to the new callback;
		// out-of-range module numbers are ignored.
		if(module>=0 && module < U_CNT_MAX)
			ModuleCallbackList.update(cb, module, DataCanbus.DATA[module]);
	}

}
