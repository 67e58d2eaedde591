/*
 * Decodes CAN frames from a vehicle adapter into key events, climate, door, radar, tire,
 * turn-signal and engine-speed state, and sends head-unit state back to the MCU. in() sets
 * capability flags and registers event listeners and periodic ticks, and out() removes them again.
 * onHandle dispatches on the frame type byte. Outgoing frames carry the clock each second when it
 * changes, phone state and number, ID3 title and artist, an ACC-on handshake and touch coordinates
 * from cmd(). The Recvflag countdown is shared between the ACC handshake and the version frame.
 */
package module.canbus;

import android.content.res.Configuration;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.ObjApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.bt.EventBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.main.ModuleMain;

import util.ModuleCallbackList;

public class CAR_0439_HC_Nissan_Xiaoke extends CanbusBase{

	/**
	 * Last key code read from a 0x20 frame.
	 */
	int CanKey = 0;
	/**
	 * Index of the KeyCanKeyTable row of the last pressed key, or 0xFF when none is pending; the
	 * release event uses this row rather than the key in the release frame.
	 */
	int TemCanKey = 0xFF;
	/**
	 * Last status byte seen, so the 0x16 command is sent only on the edge to 1, not on every
	 * repeated press frame.
	 */
	int touchstate = 0;
	
	/**
	 * Each row maps an incoming key code to the code passed to HandlerAnalysis.keyEvent; 0x16 maps
	 * to -1 and also gets its own MCU command on press.
	 */
	int[][] KeyCanKeyTable = new int[][]{
			{0x01, 0x07},
			{0x02, 0x08},
			{0x03, 0x03},
			{0x04, 0x04},
			{0x05, 0x02},
			{0x09, 0x12},
			{0x0A, 0x1A},
			{0x15, 0x06},
			{0x16, -1},
			{0x17, 0x01},
		};
	
	/**
	 * Set by a 0x51 frame; cmd 1029 forwards touches only while this is nonzero.
	 */
	int touchflag = 0;
	/**
	 * Last bit 0 of the 0x24 frame's second payload byte, so ArmBackCar is called only when it
	 * changes.
	 */
	int rightstate=0;
	int leftstate=0;
	
	/**
	 * Runs on each 1-second tick, but only while both ACC and MCU are on.
	 */
	private Runnable mCarDisNormal = new Runnable() {

		@Override
		public void run() {
			if (DataMain.sAccOn == 1 && DataMain.sMcuOn == 1) {
				Type1Xp1Data.CarDisNormal19();
			}
		}
	};
	
	public static final int U_CAR_TIRE_VALUE_FL = 98;
	public static final int U_CAR_TIRE_VALUE_FR = 99;
	public static final int U_CAR_TIRE_VALUE_RL = 100;
	public static final int U_CAR_TIRE_VALUE_RR = 101;
	public static final int U_CAR_TIRE_WARN_VALUE = 102;
	public static final int U_CAR_TIRE_SYS_VALUE = 103;
	public static final int U_CAR_TIRE_BEGIN = 97;
	public static final int U_CAR_TIRE_END = 104;
	
	/**
	 * Upper bound (exclusive) for update codes accepted by register(); the tire codes 98 to 103
	 * fall below it.
	 */
	public static final int U_CNT_MAX = 104;
	
	/**
	 * Last sent second and 12/24-hour format; -1 forces the first tick to send.
	 */
	private long mLastMillis = -1;
	private int mLastFormat = -1;
	private Runnable mSendTime = new Runnable() {
		Time t;

		@Override
		public void run() {
			t = new Time(Time.getCurrentTimezone());
			t.setToNow();
			long millis = t.toMillis(false) / 1000;
			int format = DateFormat.is24HourFormat(App.getInstance()) ? 0x00 : 0x01;
			// The tick may fire again within the same second, so nothing is sent unless the second
			// or the format changed.
			if (mLastMillis == millis && mLastFormat == format) {
				return;
			}
			mLastMillis = millis;
			mLastFormat = format;
			writeHcTimeDate(format);
		}

		// Year is sent as years since 2000 and month as 1-based, since Time.month starts at 0. The
		// third data byte packs format in bit 6, seconds in bits 0-5 and bit 7 set when hour >=
		// 12; e.g. 14:05:30 in 12-hour format gives hour 0x0E and byte 0x40|0x1E|0x80 = 0xDE.
		private void writeHcTimeDate(int format) {
			byte year = (byte) (t.year - 2000), month = (byte) (t.month + 1), day = (byte) t.monthDay;
			byte hour = (byte) t.hour, min = (byte) t.minute, sec = (byte) t.second;
			if (hour >= 12) {
				ToolkitDev.writeMcu(0xE3, (byte) 0xC6, 0x07, 0x01, hour & 0x7F, min,
						((format << 6) & 0x40) | (sec & 0x3F) | 0x80, year, month, day);
			} else {
				ToolkitDev.writeMcu(0xE3, (byte) 0xC6, 0x07, 0x01, hour & 0x7F, min,
						(((format << 6) & 0x40) | (sec & 0x3F)) & 0x7F, year, month, day);
			}
		};
	};
	
	@Override
	public void in() {
		CANBUS_INFO.mNewExistAir_SP = 1;
		// For this adapter id the app list is always shown and DVR and panorama flags are set; for
		// others the list is shown only in portrait.
		if (DataCanbus.sCanbusId == 0x2701C4) {
			CANBUS_INFO.mAppShow = new String[] {"com.valdetra.canbus"};
			CANBUS_INFO.mExistCarDvr = 1;
			CANBUS_INFO.mExistParonama = 2;
		} else {
			if (App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
			} else {
				CANBUS_INFO.mAppShow = null;
			}
			CANBUS_INFO.mExistCarDvr = 0;
			CANBUS_INFO.mExistParonama = 0;
		}
		
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistCarUI = 0;	
		CANBUS_INFO.mExistTempOut = 1;		
		CANBUS_INFO.mExistRotating = 1;
		
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		HandlerAnalysis.add1STick(mCarDisNormal);
		EventMain.NE_ID3_TITLE.addNotify(mId3Song, 1);
		EventMain.NE_ID3_ARTIST.addNotify(mId3Song, 1);
		HandlerCanbus.addSecondTick(mSendTime);
		EventBt.NE_PHONE_NUMBER.addNotify(mBtPhoneStateAndNumber, 1);
		EventBt.NE_PHONE_STATE.addNotify(mBtPhoneStateAndNumber, 1);
	}
	
	@Override
	public void onHandle(byte[] data, int offset, int length) {
		// data[offset] is the frame type and payload starts at data[offset+2].
		switch(data[0+offset]){
		case 0x20:
			byte key = data[2+offset];
			byte status = data[3+offset];
			CanKey = (key & 0xFF);
			int i = 0;
			// If no row matches, i ends equal to the table length and no press event is sent; key
			// 0 never updates TemCanKey.
			for(; i<KeyCanKeyTable.length; i++) {
				if(CanKey == KeyCanKeyTable[i][0]){
					if(CanKey != 0)
					{TemCanKey = i ;}
					break;
				}
			}			
			if(touchstate != (status & 0xFF)) {
				touchstate = (status & 0xFF);
				if(touchstate == 1) {
					switch (CanKey) {
					case 0x16:
						ToolkitDev.writeMcu(0xE3, (byte) 0xC6, 0x02, 0x02, 0x01);
						break;
					default:
						break;
					}
				}
			}
			// Status 1 sends a press for every frame; status 0 sends the release for the
			// remembered row and clears it; other status values do nothing.
			if((status & 0xFF) == 1) {
				if(i<KeyCanKeyTable.length) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
				}
			} else if((status & 0xFF) == 0){
				if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF ) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				}
				TemCanKey = 0xFF;
			}
			break;
		case 0x21:
				int data2 = data[0+2+offset]&0xFF;
				int data3 = data[1+2+offset]&0xFF;
				// data4 and data5 stay sign-extended (not masked), so raw bytes above 0x7F arrive
				// negative.
				int data4 = data[2+2+offset];
				int data5 = data[3+2+offset];
				int data6 = data[4+2+offset]&0xFF;
				int data7 = data[5+2+offset]&0xFF;
				HandlerCanbus.update(10, new int[] { (data2>>7)&0x01 });
				HandlerCanbus.update(11, new int[] { (data2>>6)&0x01 });
				HandlerCanbus.update(12, new int[] { (data2>>5)&0x01 });
				HandlerCanbus.update(16, new int[] { (data2>>4)&0x01 });
				HandlerCanbus.update(13, new int[] { (data2>>3)&0x01 });
				HandlerCanbus.update(14, new int[] { (data2>>2)&0x01 });
				HandlerCanbus.update(15, new int[] { (data2>>1)&0x01 });
				HandlerCanbus.update(18, new int[] { (data3>>7)&0x01 });
				HandlerCanbus.update(19, new int[] { (data3>>6)&0x01 });
				HandlerCanbus.update(20, new int[] { (data3>>5)&0x01 });
				// Code 77 takes the three bits 5-7, overlapping the single bit 5 sent as code 20.
				HandlerCanbus.update(77, new int[] { (data3>>5)&0x07 });//模式
				HandlerCanbus.update(21, new int[] { (data3>>0)&0x0F });//风量
				// When this property is true the two temperature bytes swap, so codes 27 and 28
				// exchange sides.
				if(SystemProperties.getBoolean("persist.fyt.reversetemp",false)) {
					data4 = data[3+2+offset];
					data5 = data[2+2+offset];
				}
				// Raw 0x00 is reported as -2 and 0x7F as -3; any other value passes through
				// unchanged.
				if(data4==0x00){
					HandlerCanbus.update(27, new int[] { (-2)});//temperature
				}else if(data4==0x7F){
					HandlerCanbus.update(27, new int[] { (-3)});//temperature
				}else{
					HandlerCanbus.update(27, new int[] { (data4)});//temperature
				}
				if(data5==0x00){
					HandlerCanbus.update(28, new int[] { (-2)});//temperature
				}else if(data5==0x7F){
					HandlerCanbus.update(28, new int[] { (-3)});//temperature
				}else{
					HandlerCanbus.update(28, new int[] { (data5)});//temperature
				}
				HandlerCanbus.update(37, new int[] { (data6>>6)&0x01 });
				HandlerCanbus.update(65, new int[] { (data6>>4)&0x01 });
				HandlerCanbus.update(53, new int[] {  (data6>>2)&0x01 });
				// 0xFF means no reading and sends 0; otherwise the byte is two's complement and
				// becomes 1000 + 10 × degrees, e.g. 0xFB is -5, giving 950, and 0x19 is 25, giving
				// 1250.
				int out = data7 & 0xFF;
				if (out == 0xFF) {
					HandlerMain.tempOut(0);
				}else {
					if ((out & 0x80) == 0x80) {
						out = 0x100 - out;
						out = 1000 - out*10;
					}else {
						out = out*10 + 1000;
					}
					HandlerMain.tempOut(out);
				}
			break;
			
		 case 0x22:
			 // Payload bytes 0-3 are rear left, mid-left, mid-right and right levels.
			 HandlerMain.radarRl(CarGetRadarDistance_hc(data[2+offset]&0xFF));
			 HandlerMain.radarRml(CarGetRadarDistance_hc(data[3+offset]&0xFF));
			 HandlerMain.radarRmr(CarGetRadarDistance_hc(data[4+offset]&0xFF));
			 HandlerMain.radarRr(CarGetRadarDistance_hc(data[5+offset]&0xFF));
			 break;
			 
		 case 0x23:
		 	 int f_f0 = data[0+2+offset]&0xFF;
		 	 int f_f1 = data[1+2+offset]&0xFF;
		 	 int f_f2 = data[2+2+offset]&0xFF;
		 	 int f_f3 = data[3+2+offset]&0xFF;
			 // All four zero turns the radar off; any change from the previous frame while not
			 // reversing turns it on and starts the radar tick. The stored values are updated only
			 // after this comparison.
			 if(f_f0 == 0x00 && f_f1 == 0x00 && f_f2 == 0x00 && f_f3 == 0x00){
				 HandlerMain.radar(0);
			 }else if (Type1Xp1Data.RadarFl != f_f0 || Type1Xp1Data.RadarFml != f_f1
					 || Type1Xp1Data.RadarFmr != f_f2
					 || Type1Xp1Data.RadarFr != f_f3) {
				 if(DataMain.sHostBackcar == 0) {
					 HandlerMain.radar(1);
					 Type1Xp1Data.radarnum = 4;
					 HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
				 }
			}
			Type1Xp1Data.RadarFl = f_f0;
			Type1Xp1Data.RadarFml = f_f1;
			Type1Xp1Data.RadarFmr = f_f2;
			Type1Xp1Data.RadarFr = f_f3;
			HandlerMain.radarFl(CarGetRadarDistance_hc(data[0+2+offset]&0xFF));
			HandlerMain.radarFml(CarGetRadarDistance_hc(data[1+2+offset]&0xFF));
			HandlerMain.radarFmr(CarGetRadarDistance_hc(data[2+2+offset]&0xFF));
			HandlerMain.radarFr(CarGetRadarDistance_hc(data[3+2+offset]&0xFF));
			break;
		case 0x24:
			int data24 = data[0+2+offset];
			// Which of bits 6 and 7 feeds codes 1 and 2 depends on the driver side.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[] { (data24>>6)&0x01 });
				HandlerCanbus.update(2, new int[] { (data24>>7)&0x01 });
			} else {
				HandlerCanbus.update(1, new int[] { (data24>>7)&0x01 });
				HandlerCanbus.update(2, new int[] { (data24>>6)&0x01 });
			}
			HandlerCanbus.update(3, new int[] { (data24>>4)&0x01 });
			HandlerCanbus.update(4, new int[] { (data24>>5)&0x01 });
			HandlerCanbus.update(5, new int[] { (data24>>3)&0x01 });
			HandlerCanbus.update(0, new int[] { (data24>>2)&0x01 });
			// Bits 1-0 give 01 for left, 10 for right and 11 for both. Each turnOptions call
			// receives whether that side alone is on, so both-on reports neither side and sets
			// code 139 to 1 instead.
			if(HandlerCanbus.has360() && !Type1Xp1Data.rec_rightAndLeft_MCU){
				//左 右
				int rightAndLeft1 =(data[2+offset]>>1)&0x01 ;
				int rightAndLeft0 =(data[2+offset]>>0)&0x01 ;
				boolean left = rightAndLeft1 == 0 && rightAndLeft0 == 1;
				boolean right = rightAndLeft1 ==1 && rightAndLeft0 == 0;
				boolean isdouble = rightAndLeft1 ==1 && rightAndLeft0 == 1;
				
				ModuleMain.getInstance().turnOptions(0x1000, left);
				if(left) {
					Type1Xp1Data.Lefttime = 1;
				}else {
					Type1Xp1Data.Lefttime = 0;
				}
				ModuleMain.getInstance().turnOptions(0x2000, right);
				if(right) {
					Type1Xp1Data.Righttime = 1;
				}else {
					Type1Xp1Data.Righttime = 0;
				}
				HandlerMain.update(139, new int[]{(isdouble ? 1 : 0)});
				if(isdouble) {
					Type1Xp1Data.LeftRighttime = 1;
				}else {
					Type1Xp1Data.LeftRighttime = 0;
				}
			}else if(DataCanbus.sCanbusId == 0x2701C4){
				if(rightstate != ((data[3+offset]>>0)&0x01)) {
					rightstate = ((data[3+offset]>>0)&0x01);
					if(rightstate == 1){
						HandlerCanbus.ArmBackCar(1);
					}else{
						HandlerCanbus.ArmBackCar(0);
					}
				}
			}
			break;
		case 0x28:{
				int speedLow=data[3+offset]&0xFF;
				int speedHigh=data[4+offset]&0xFF;
				// Little-endian 16-bit value; low 0x20 and high 0x03 give 800.
				int engineSpeed =speedLow|( (speedHigh<<8)&0xFF00);
		    	 HandlerCanbus.update(1032, new int[] { (engineSpeed)&0xffff });
			}
			break;
		case 0x29:
			 HandlerCanbus.HandguijNew(data[0+2+offset], data[1+2+offset], true, 0x21C);
			 break;

		case 0x30: {
			// Zeroing the countdown makes the next CONTROL_CAR_ACCON tick reach -1, so it stops
			// resending and resets to 5.
			Recvflag = 0;
				// The version string is decoded from the payload bytes with the platform default
				// charset.
				HandlerCanbus.canbusVer(new String(data, 2+offset, length-2));
			}
			break;
		case 0x50:{
				// Each tire value is 16-bit little-endian, in the order FR, FL, RR, RL; the
				// warning byte is at payload 0 and the system byte at payload 9.
				HandlerCanbus.update(U_CAR_TIRE_VALUE_FR, new int[]{((data[4+offset]<<8)&0xFF00)|(data[3+offset]&0xFF)});
				HandlerCanbus.update(U_CAR_TIRE_VALUE_FL, new int[]{((data[6+offset]<<8)&0xFF00)|(data[5+offset]&0xFF)});
				HandlerCanbus.update(U_CAR_TIRE_VALUE_RR, new int[]{((data[8+offset]<<8)&0xFF00)|(data[7+offset]&0xFF)});
				HandlerCanbus.update(U_CAR_TIRE_VALUE_RL, new int[]{((data[10+offset]<<8)&0xFF00)|(data[9+offset]&0xFF)});
				HandlerCanbus.update(U_CAR_TIRE_WARN_VALUE, new int[]{(data[2+offset]&0xFF)});
				HandlerCanbus.update(U_CAR_TIRE_SYS_VALUE, new int[]{(data[offset+11]&0xFF)});
			}

			break;
		case 0x51:
			touchflag = data[0+2+offset];
			break;
			default :
				break;
		}
	}

	/**
	 * Levels 1 to 4 map to 9, 6, 3 and 0; any other value, including 0, gives 15.
	 */
	private int CarGetRadarDistance_hc(int data)
	{
		int t1;
		switch (data){
			case 0x01: t1 = 9; break;//0.5米
			case 0x02: t1 = 6; break;//1.0米
			case 0x03: t1 = 3; break;//1.5米
			case 0x04: t1 = 0; break;//2.0米
			default: t1 = 15; break;
		}

		return  t1;
	}

	private Runnable mBtPhoneStateAndNumber = new Runnable() {
		
		@Override
		public void run() {
			writeBtNumber(DataBt.sPhoneNumber);
		}
	};
	
	/**
	 * Phone state 4 maps to 1, 2 to 2, and 5 and 3 to 3; any other gives 0. The number is cut to
	 * 22 bytes in the default charset. The frame has a length byte of 24, then state and 1, then
	 * those bytes, with unused slots left 0. A null number sends only the state with length 2.
	 */
	private void writeBtNumber(String num) {
		int lenght = 22;
		int vlaue = 0;
		switch (DataBt.sPhoneState) {
		case 0x04:
			vlaue = 0x01;
			break;
		case 0x02:
			vlaue = 0x02;
			break;
		case 0x05:
			vlaue = 0x03;
			break;
		case 0x03:
			vlaue = 0x03;
			break;
		default:
			break;
		}
		if (num != null) {
			int len = lenght;
			byte vals[] = new byte[len];
			byte nums[] = num.getBytes();
			int length = nums.length > len ? len : nums.length;
			int i = 0;
			for ( ; i < length; i++) {
				vals[i] = nums[i];
			}
			for ( ; i < vals.length; i++) {
				vals[i] = 0;
			}
			int[] data = new int[5 + len];
			data[0] = (byte) 0xE3;
			data[1] = (byte) 0xC5;
			data[2] = len + 2;
			data[3] = vlaue;
			data[4] = 1;		// number
			i = 0;
			for ( ; i < length; i++) {
				data[5 + i] = vals[i];
			}
			ToolkitDev.writeMcu(data);
		}else {
			ToolkitDev.writeMcu(0xE3, 0xC5, 0x02, vlaue, 1);
		}
	}
	
	private Runnable mId3Song = new Runnable() {
		
		@Override
		public void run() {
			id3Cmd((byte) 0x70, DataMain.sId3Title);
			id3Cmd((byte) 0x71, DataMain.sId3Artist);
		}
	};

	/**
	 * The frame is 24 ints: header, type, 0x15, 0x11, then up to 10 chars as two bytes each, high
	 * byte first, rest zero. A null string is replaced by the fixed placeholder.
	 */
	private void id3Cmd(byte type, String str) {
		if(str == null) {
			str = "Unkown";
		}
		int[] data = new int[24];
		for (int i = 0; i < data.length; i++) {
			data[i] = 0;
		}
		data[0] = 0xE3;
		data[1] = type;
		data[2] = 0x15;
		data[3] = 0x11;
		int count = str.length() > 10 ? 10 : str.length();
		for (int i = 0; i < count; i++) {
			int num = str.codePointAt(i);
			data[4 + (i << 1)] = (num >> 8) & 0xFF;
			data[5+ (i << 1)] = num & 0xFF;
		}
		ToolkitDev.writeMcu(data);
	}
	/**
	 * Countdown of ACC-on resends, starting at 5.
	 */
	byte Recvflag = 5;
	/**
	 * ACC on starts the resend tick; ACC off sends a 0xC0 frame with eight zero bytes.
	 */
	Runnable mAccOnOff = new Runnable() {

		@Override
		public void run() {
			if (DataMain.sAccOn == 1) {
				HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;
			} else {
				ToolkitDev.writeMcu(0xE3, 0xC0, 0x08, 0,0,0,0,0,0,0,0);
			}
		}
	};

	private Runnable CONTROL_CAR_ACCON = new Runnable() {

		@Override
		public void run() {
				// Starting from 5 this writes four times, then at 0 removes itself and resets to
				// 5.
				Recvflag--;
				     if(Recvflag>0){
							ToolkitDev.writeMcu(0xE3, 0x81, 0x01, DataMain.sAccOn);
						}else{
							HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
							Recvflag =5;
						}
		}
	};
	
	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		HandlerAnalysis.remove1STick(mCarDisNormal);
		HandlerCanbus.removeSecondTick(mSendTime);
		EventMain.NE_ID3_TITLE.removeNotify(mId3Song);
		EventMain.NE_ID3_ARTIST.removeNotify(mId3Song);
		EventBt.NE_PHONE_NUMBER.removeNotify(mBtPhoneStateAndNumber);
		EventBt.NE_PHONE_STATE.removeNotify(mBtPhoneStateAndNumber);	
	}
	
	@Override
	public void register(IModuleCallback cb, int updateCode, int cmd)
			throws RemoteException {
		// Codes outside 0..103 are ignored; others are answered with the current stored value.
		if (updateCode < 0 || updateCode >= U_CNT_MAX) {
			return;
		}
		ModuleCallbackList.update(cb, updateCode, new int[] { DataCanbus.DATA[updateCode] });				
	}
	
	@Override
	public ModuleObject get(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		return null;
	}
	
	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		
		switch (cmdCode) {
		case 0:
			// Requires ints to hold at least two values.
			ToolkitDev.writeMcu(0xE3, 0xe8, 0x02, ints[0], ints[1]);
			break;
		case 1003:{
			if (ints != null && ints.length > 0) {
				if (ints[0] == 0) {
					// Value 0 sends the same command the 0x16 key sends on press; 1 sends the
					// other variant.
					ToolkitDev.writeMcu(0xE3, (byte) 0xC6, 0x02, 0x02, 0x01);
				} else if (ints[0] == 1) {
					ToolkitDev.writeMcu(0xE3, (byte) 0xC6, 0x02, 0x02, 0x02);
				}
			}
		}
		break;
		
		case 1005: {
			switch (ints[0] & 0xFF) {
			// Only 0xFE and 0xFF of the low byte send a command; other values are ignored.
			case 0xFE:
				ToolkitDev.writeMcu(0xE3, (byte) 0xC6, 0x02, 0x02, 0x05);
				break;
			case 0xFF:
				ToolkitDev.writeMcu(0xE3, (byte) 0xC6, 0x02, 0x02, 0x06);
				break;
			default:
				break;
			}

		}
		break;
		
		case 1029: {
			if (touchflag != 0) {
				int a, b;
				// Coordinates pass unchanged unless the reversing view is up, in which case they
				// scale to 800×480; e.g. x 512 on a 1024-wide screen gives 400.
				a = ints[1] * 800 / 800;
				b = ints[2] * 480 / 480;

				if (DataMain.sHostBackcar == 1) {
					a = ints[1] * 800 / ObjApp.getWidth();
					b = ints[2] * 480 / ObjApp.getHeight();
				}
				// Sends a press (0x01) then a release (0x00), each with little-endian x and y.
				ToolkitDev.writeMcu(0xE3, (byte) 0xD0, 0x05, 0x01, a & 0xFF,
						(a >> 8) & 0xFF, b & 0xFF, (b >> 8) & 0xFF);
				ToolkitDev.writeMcu(0xE3, (byte) 0xD0, 0x05, 0x00, a & 0xFF,
						(a >> 8) & 0xFF, b & 0xFF, (b >> 8) & 0xFF);
			}
		}
		break;
		
		default:
			break;
		}
	}

}
