/*
 * Decodes frames from the car's CAN adapter into key events, car status updates, radar distances
 * and outside temperature, and once per second sends the clock to the MCU. onHandle switches on
 * the command byte at off+1 and reads its payload relative to off. Key frames go through two
 * lookup tables and keep the last pressed row, so a later release frame can send the matching
 * release event. in() sets the capability flags and starts the per-second time sender, and out()
 * stops it, so the two must be called as a pair. register replays the stored DATA value of a group
 * to a new callback.
 */
package module.canbus;

import android.content.Intent;
import android.os.RemoteException;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.HandlerMain;
import module.sound.DataSound;

import util.ModuleCallbackList;

public class CAR_0443_WC2_UAZ_Patriot extends CanbusBase {

	/**
	 * These ids continue the update ids used in onHandle, and U_CNT_MAX is one past the highest of
	 * them, which is the bound register checks.
	 */
	public static final int U_CARINFO_D61_D6_B75 = 98;
	public static final int U_CARINFO_D61_D7_B0 = 99;
	public static final int U_CARINFO_D61_D7_B1 = 100;
	public static final int U_CARINFO_D61_D6_B4 = 101;
	public static final int U_CNT_MAX = 102;
	/**
	 * Key code read from byte 4 of frame 0x11.
	 */
	int CanKey = 0xFF;
	
	/**
	 * Each row is {car key code, code passed to HandlerAnalysis.keyEvent}. Rows 3, 4 and 5 are
	 * handled by their own cases, but they still set TemCanKey, so a later release frame that
	 * reaches the default branch releases that row's code.
	 */
	int[][] KeyCanKeyTable = new int[][]{
			{
				1,
				7
			}
			, {
				2,
				8
			}
			, {
				3,
				12
			}
			, {
				4,
				13
			}
			, {
				5,
				18
			}
			, {
				6,
				26
			}
			, {
				8,
				3
			}
			, {
				9,
				4
			}
			, {
				12,
				2
			}
	};
	
	/**
	 * Row index of the last pressed known nonzero key; 0xFF means no release is pending.
	 */
	int TemCanKey = 0xFF;
	
	/**
	 * CanKey2, TemCanKey2 and KeyCanKeyTable2 serve frame 0x21 in the same way as the first set
	 * serves frame 0x11.
	 */
	int CanKey2;
	int TemCanKey2 = 0xFF;
	int[][] KeyCanKeyTable2 = new int[][]{
			{
				2,
				3
			}
			, {
				3,
				4
			}
			, {
				6,
				6
			}
			, {
				9,
				12
			}
			, {
				40,
				18
			}
			, {
				43,
				5
			}
			, {
				55,
				55
			}
			, {
				84,
				2
			}
	};
	/**
	 * Last bit 7 of byte 2 in frame 0x11; only changes to it trigger actions.
	 */
	int carmute = 0;
	/**
	 * turnvalue and turnvalue2 hold the last knob positions from frame 0x22, and each change is
	 * sent as a number of steps.
	 */
	int turnvalue = 0;
	int turnvalue2 = 0;
	/**
	 * Tick countdown used by CONTROL_CAR_ACCON.
	 */
	int Recvflag = 0;

	/**
	 * Resets both knob baselines to 0 and puts CONTROL_CAR_ACCON on the one-second tick with a
	 * count of 5.
	 */
	Runnable mAccOnOff = new Runnable() {
		
		@Override
		public void run() {
			turnvalue = 0;
			turnvalue2 = 0;
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 5;
		}
	};

	Runnable CONTROL_CAR_ACCON = new Runnable() {
		
		@Override
		public void run() {
			// Starting from 5, the count reaches 0 on the fifth tick, which unregisters the
			// runnable and rearms the count at 5.
			Recvflag--;
			if(Recvflag > 0) {
				int sAccOn = DataMain.sAccOn;
			} else {
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;
			}
		}
	};

	@Override
	public void onHandle(byte[] by, int off, int len) {
		switch(by[1+off]){
		case (byte) 0xF0:
            // The string starts at off+2 and is len-2 bytes long, which assumes len counts from
            // off.
            HandlerCanbus.canbusVer(new String(by,2+off,len-2));
			break;
		case 0x11: {
					// The shift sign-extends the signed byte, but the mask keeps only bit 7.
					int carmuteNew = by[2+off]>>7 & 0x01;
					
					if(carmute != carmuteNew) {
						if(carmuteNew == 1){
							// The rising edge sends key 12 only when DataSound.sMuteSrc is not 1.
							// The falling edge sends 6 and then sends 12 only when sMuteSrc is 1.
							if(!HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.xp.xiandai.XiandaiSosPage")) {
								jumpSOSPage();
								if(DataSound.sMuteSrc != 1){
									HandlerAnalysis.keyEvent(12,0);
									HandlerAnalysis.keyEvent(12,1);
								}
							}
						} else if(carmuteNew == 0){
							if(HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.xp.xiandai.XiandaiSosPage")) {
								HandlerAnalysis.keyEvent(6,0);
								HandlerAnalysis.keyEvent(6,1);
								if(DataSound.sMuteSrc == 1){
									HandlerAnalysis.keyEvent(12,0);
									HandlerAnalysis.keyEvent(12,1);
								}
							}
						}
						
						carmute = carmuteNew;
					}
					
					// Byte 4 is the key code and byte 5 its state; 0 means released.
					CanKey = by[4 + off] & 0xFF;
					int state = by[5 + off] & 0xFF;
					int index = 0;
					
					// index stays at the table length when the key is unknown
					for(; index < KeyCanKeyTable.length; ++index) {
						if(CanKey == KeyCanKeyTable[index][0]) {
							if(CanKey != 0) TemCanKey = index;
							break;
						}
					}
					
					// Codes 3, 4 and 5 pick their key from DataBt.sPhoneState and send the press
					// and the release at once. For example, code 4 in phone state 4 sends 18, and
					// in any other state it sends 13.
					switch(CanKey) {
						case 0x3: {
							if(state == 0x01) {
								switch(DataBt.sPhoneState){
									case 0x03:
									case 0x04:
									case 0x05:
										HandlerAnalysis.keyEvent(26, 0);
										HandlerAnalysis.keyEvent(26, 1);
										break ;
									default:
										HandlerAnalysis.keyEvent(12, 0);
										HandlerAnalysis.keyEvent(12, 1);
										break ;
								}
							}
							
							break ;
						}
						case 0x4: {
							if(state == 0x01) {
								switch(DataBt.sPhoneState){
									case 0x04:
										HandlerAnalysis.keyEvent(18, 0);
										HandlerAnalysis.keyEvent(18, 1);
										break ;
									default:
										HandlerAnalysis.keyEvent(13, 0);
										HandlerAnalysis.keyEvent(13, 1);
										break ;
								}
							}
							
							break ;
						}
						case 0x5: {
							if(state == 0x01) {
								switch(DataBt.sPhoneState){
									case 0x03:
									case 0x05:
										HandlerAnalysis.keyEvent(26, 0);
										HandlerAnalysis.keyEvent(26, 1);
										break ;
									default:
										HandlerAnalysis.keyEvent(18, 0);
										HandlerAnalysis.keyEvent(18, 1);
										break ;
								}
							}
							
							break ;
						}
						default:
							// A nonzero state presses the table code. A zero state releases the
							// row saved in TemCanKey, even when the release frame carries key 0.
							if(state != 0) {
								if(index < KeyCanKeyTable.length) HandlerAnalysis.keyEvent(KeyCanKeyTable[index][1], 0);
							} else {
								if(TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF) HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
								TemCanKey = 0xFF;
							}
							break ;
					}
					
					HandlerCanbus.HandguijNew(by[9 + off] & 0xFF, by[8 + off] & 0xFF, true, 0x21c);
				}
				break;
		case 0x22:
			// addr and state are read as signed bytes, so values above 127 come out negative.
			if(DataCanbus.isAnalysisByServer()) {
				int addr = by[2 + off];
				int state = by[3 + off];
				
				switch (addr) {
					case 0x1:
						// For example, with turnvalue 2 and state 5, three 0x07 events with action
						// 0 go out, then one with action 1, and turnvalue becomes 5. Addresses 2
						// to 5 share turnvalue2.
						if(state != turnvalue){
							if(state > turnvalue){
								for(int i = 0;i < state - turnvalue;i++){
									HandlerAnalysis.keyEvent(0x07, 0);						
								}
								HandlerAnalysis.keyEvent(0x07, 1);
							}else if(state < turnvalue){
								for(int i = 0;i < turnvalue - state ;i++){
									HandlerAnalysis.keyEvent(0x08, 0);						
								}
								HandlerAnalysis.keyEvent(0x08,1);
							}
							
							turnvalue = state;
						}
						break;
					case 0x2:
					case 0x3:
					case 0x4:
					case 0x5:
						if(state != turnvalue2){
							if(state > turnvalue2){
								for(int i = 0;i < state - turnvalue2;i++){
									HandlerAnalysis.keyEvent(0x1f, 0);
					
								}
								HandlerAnalysis.keyEvent(0x1f, 1);
							}else if(state < turnvalue2){
								for(int i = 0;i < turnvalue2 - state;i++){
									HandlerAnalysis.keyEvent(0x1e, 0);
					
								}
								HandlerAnalysis.keyEvent(0x1e, 1);
					
							}
							
							turnvalue2 = state;
						}
						break ;
				}
			}
			
			break ;
		case 0x31: {
					HandlerCanbus.update(10, new int[]{by[2+off]>>6 & 0x01});
					HandlerCanbus.update(13, new int[]{by[2+off]>>3 & 0x01});
					
					HandlerCanbus.update(52, new int[]{by[3+off]>>7 & 0x01});
					HandlerCanbus.update(11, new int[]{by[3+off]>>6 & 0x01});
					HandlerCanbus.update(12, new int[]{by[3+off]>>3 & 0x03});
					
					HandlerCanbus.update(16, new int[]{by[4+off]>>5 & 0x01});
					HandlerCanbus.update(65, new int[]{by[4+off]>>4 & 0x01});
					
					int winLeft = 0;
					int winRight = 0;
					int winAll = 0;
					// Byte 6 maps to three window flags. For example, 5 sets winAll and winRight,
					// and any unlisted value leaves all three at 0.
					switch(by[6+off] & 0xFF){
					case 3:
						winAll = 1;
						break;
					case 5:
						winAll = 1;
						winRight = 1;
						break;
					case 6:
						winRight = 1;
						break;
					case 0xB:
						winLeft = 1;
						break;
					case 0xC:
						winLeft = 1;
						winAll = 1;
						break;
					default:
						break;
					}
					
					HandlerCanbus.update(18, new int[]{winLeft});
					HandlerCanbus.update(19, new int[]{winRight});
					HandlerCanbus.update(20, new int[]{winAll});
					HandlerCanbus.update(21, new int[]{by[7+off] & 0xff});
					HandlerCanbus.update(27, new int[]{by[8+off] & 0xFF});
					
					int temp = by[13 + off] & 0xFF;
					// The byte is scaled by 5 with an offset of 600; for example, 80 gives 1000.
					HandlerMain.tempOut(temp * 5 + 600);
				}
				break;
		case 0x12:
			byte seatState = by[4+off];
			// Bits 7 and 6 swap update ids when sDriverOnRight is set.
			if(DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[]{seatState>>7 & 0x01});
				HandlerCanbus.update(2, new int[]{seatState>>6 & 0x01});
			} else {
				HandlerCanbus.update(1, new int[]{seatState>>6 & 0x01});
				HandlerCanbus.update(2, new int[]{seatState>>7 & 0x01});
			} 
			
			HandlerCanbus.update(3, new int[]{seatState>>5 & 0x01});
			HandlerCanbus.update(4, new int[]{seatState>>4 & 0x01});
			HandlerCanbus.update(5, new int[]{seatState>>3 & 0x01});
			break ;
		case 0x21: {
					CanKey2 = by[2+off] & 0xFF;
					int statey = by[3+off] & 0xFF;
					int index = 0;
					// index stays at the table length when the key is unknown
					for(; index < KeyCanKeyTable2.length; ++index) {
						if(CanKey2 == KeyCanKeyTable2[index][0]) {
							if(CanKey2 != 0) TemCanKey2 = index;
							break;
						}
					}
					
					// Uses the same press and release scheme as the default key branch of frame
					// 0x11, with no phone-state cases.
					if(statey != 0) {
						if(index < KeyCanKeyTable2.length) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable2[index][1], 0);
						}
					} else {
						if(TemCanKey2 < KeyCanKeyTable2.length && TemCanKey2 != 0xFF) HandlerAnalysis.keyEvent(KeyCanKeyTable2[TemCanKey2][1], 1);
						TemCanKey2 = 0xFF;
					}
				}
				break;
		case 0x41:{
					HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance28(by[2+off] & 0xFF));
					HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance28(by[3+off] & 0xFF));
					HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance28(by[4+off] & 0xFF));
					HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance28(by[5+off] & 0xFF));
					// When all four front bytes are 0xFF, radar(0) is called.
					if(((by[6+off] & 0xFF) & (by[7+off] & 0xFF) & (by[8+off] & 0xFF) & (by[9+off] & 0xFF)) == 0xFF){
						HandlerMain.radar(0);
					} else {
						// Otherwise radar(1) is called only when a front byte differs from the
						// previous frame and sHostBackcar is 0; it also sets radarnum to 4 and
						// registers CONTROL_CAR_RADAR on the one-second tick.
						if(((Type1Xp1Data.RadarFl ^ (by[6+off] & 0xFF))
								| (Type1Xp1Data.RadarFml ^ (by[7+off] & 0xFF))
								| (Type1Xp1Data.RadarFmr ^ (by[8+off] & 0xFF))
								| (Type1Xp1Data.RadarFr ^ (by[9+off] & 0xFF))
										) != 0 && DataMain.sHostBackcar == 0) {
							HandlerMain.radar(1);
							Type1Xp1Data.radarnum = 0x04;
							HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
						}
					}
					// The stored values are updated after the comparison, so the next frame is
					// compared against this one.
					Type1Xp1Data.RadarFl = by[6+off] & 0xFF;
					Type1Xp1Data.RadarFml = by[7+off] & 0xFF;
					Type1Xp1Data.RadarFmr = by[8+off] & 0xFF;
					Type1Xp1Data.RadarFr = by[9+off] & 0xFF;
					// The outer front sensors use the 40 conversion, the middle ones use 60, and
					// all rear sensors use 28.
					HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance40(by[6+off] & 0xFF));
					HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance60(by[7+off] & 0xFF));
					HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance60(by[8+off] & 0xFF));
					HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance40(by[9+off] & 0xFF));
				}
				break;
			case 0x61: {
					// Bit 4 of byte 8 becomes 1 or 2; for example, 0x10 gives 2. Bits 7 to 5 give
					// 0 to 7.
					int value = by[8 + off];
					value = ((value & 0x10)>>4) + 1;
					
					HandlerCanbus.update(U_CARINFO_D61_D6_B4, new int[]{value});
					HandlerCanbus.update(U_CARINFO_D61_D6_B75, new int[]{(by[8 + off] & 0xE0)>>5});
					HandlerCanbus.update(U_CARINFO_D61_D7_B0, new int[]{by[9 + off] & 0x01});
					HandlerCanbus.update(U_CARINFO_D61_D7_B1, new int[]{(by[9 + off] & 0x02)>>1});
				}
				break ;
		}
	}
	
	/**
	 * Checks the top activity again before starting the page. FLAG_ACTIVITY_NEW_TASK is needed
	 * because the activity is started from the application context. Any exception is only printed.
	 */
	private void jumpSOSPage(){
		try{
			if(!HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.xp.xiandai.XiandaiSosPage")) {
				Intent it = new Intent();
				it.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.xp.xiandai.XiandaiSosPage");
				it.addCategory(Intent.CATEGORY_DEFAULT);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				App.getInstance().startActivity(it);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void in() {		
		// Sets the capability flags, then sends the time once per second until out() removes the
		// tick.
		CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus",};
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistAirControl = 0;
		CANBUS_INFO.mExistRotating = 0;
		HandlerCanbus.addSecondTick(mSendTime);
	}

	@Override
	public void out() {
		HandlerCanbus.removeSecondTick(mSendTime);
	}
	
	private Runnable mSendTime = new Runnable() {
		
		@Override
		public void run() {
			Time t = new Time(Time.getCurrentTimezone());
			t.setToNow();
			byte hour_24 = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
			// Time counts months from 0, hence month+1. Seconds are always sent as 0.
			byte year = (byte) (t.year - 2000);
			byte month = (byte) (t.month + 1);
			byte day = (byte) (t.monthDay);
			byte hour = (byte) (t.hour);
			byte minute = (byte) (t.minute);
			byte second = 0;
			byte timeFormat = hour_24;
			byte unknown = 0;

			// Payload order after the 0xcb byte: a zero byte, then hour, minute, second, a zero
			// byte, the 24-hour flag, year minus 2000, month, day and a final zero byte.
			ToolkitDev.writeMcu(0xe3, 0x0a, (byte) 0xcb, unknown,
					hour, minute, second, unknown, timeFormat, year, month, day, unknown);
		}
	};

	@Override
	public void cmd(int cmd, int[] ints, float[] values, String[] strings)
			throws RemoteException {
		switch (cmd) {
		case 0: {
			
			// Forwards the first four ints, so ints must hold at least four entries. Other
			// commands are ignored.
			ToolkitDev.writeMcu(227, 4, 111, ints[0], ints[1], ints[2], ints[3]);
		}
			break;
		}
	}

	@Override
	public ModuleObject get(int cmd, int[] ints, float[] values, String[] strings)
			throws RemoteException {
		// No queries are answered; the method always returns null.
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int group, int param)
			throws RemoteException {
		// Groups outside 0 to U_CNT_MAX-1 are ignored rather than indexed into DATA.
		if(group >= 0 && group < U_CNT_MAX) ModuleCallbackList.update(cb, group, new int[]{DataCanbus.DATA[group]});
	}
}
