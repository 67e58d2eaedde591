/*
 * Decodes frames for one vehicle, chosen by their first byte, into numbered values published with
 * HandlerCanbus.update: fuel, trip and unit fields, door states, radar distances, steering angles,
 * speed and steering-wheel keys. While the module is attached, a one-second tick writes the
 * current time to the MCU. A camera mode kept in shared preferences is restored and sent on in()
 * and can be changed through cmd(). Radar and key handling, and the sound, radio and media
 * notifications, apply only when DataCanbus.isAnalysisByServer() is true. out() removes the
 * preference tick, the time tick and the notifications.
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

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.EventRadio;
import module.sound.EventSound;

import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

public class CAR_0141_RZC_XP1_LingPai extends CanbusBase {
	/**
	 * Table for the count field: the raw index is clamped to 0..11, so index 3 publishes 200 and
	 * any index above 11 publishes 1000.
	 */
	private final int[] MAX = {600, 100, 120, 200, 300, 400, 500, 600, 700, 800, 900, 1000};
	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(),
			32);

	/**
	 * Value IDs for this car start at 98; U_TRIPA takes offset 4 out of order, and U_CNT_MAX (118)
	 * bounds the IDs that register() answers.
	 */
	public static final int U_MISC_BEGIN = 98;
	public static final int U_CURRENT_OIL_CONSUMPTION = U_MISC_BEGIN + 0;
	public static final int U_CURRENT_AVERAGE_OIL_CONSUMPTION = U_MISC_BEGIN + 1;
	public static final int U_HISTORY_AVERAGE_OIL_CONSUMPTION = U_MISC_BEGIN + 2;
	public static final int U_AVERAGE_OIL_CONSUMPTION = U_MISC_BEGIN + 3;
	public static final int U_LIFE_MILEAGE = U_MISC_BEGIN + 5;

	public static final int U_CURRENT_OIL_CONSUMPTION_UNIT = U_MISC_BEGIN + 6;
	public static final int U_HISTORY_AVERAGE_OIL_CONSUMPTION_UNIT = U_MISC_BEGIN + 7;
	public static final int U_AVERAGE_OIL_CONSUMPTION_UNIT = U_MISC_BEGIN + 8;
	public static final int U_TRIPA_UNIT = U_MISC_BEGIN + 9;
	public static final int U_LIFE_MILEAGE_UNIT = U_MISC_BEGIN + 10;
	public static final int U_OIL_CONSUMPTION_COUNT = U_MISC_BEGIN + 11;
	public static final int U_TRIPA = U_MISC_BEGIN + 4;
	public static final int U_TRIPA_1 = U_MISC_BEGIN + 12;
	public static final int U_AVERAGE_OIL_CONSUMPTION_1 = U_MISC_BEGIN + 13;

	public static final int U_TRIPA_2 = U_MISC_BEGIN + 14;
	public static final int U_AVERAGE_OIL_CONSUMPTION_2 = U_MISC_BEGIN + 15;

	public static final int U_TRIPA_3 = U_MISC_BEGIN + 16;
	public static final int U_AVERAGE_OIL_CONSUMPTION_3 = U_MISC_BEGIN + 17;
	public static final int U_SYSTEM_KEY_WITH_EKEY_ENABLED = U_MISC_BEGIN + 18;

	public static final int U_MISC_END = U_MISC_BEGIN + 19;

	public static final int U_CNT_MAX = U_MISC_END + 1;
	
	private final int CAMERA_MODE = 1;
	/**
	 * Static, so the last mode set is shared by every instance of this class.
	 */
	private static int mCameraMode = 0;

	@Override
	public void onHandle(byte[] buf, int offset, int len) {

		// -48 is 0xD0 read as a signed byte, and it shares handling with 0x33.
		switch (buf[offset]) {
		case -48:
		case 51:

			switch (buf[offset + 2]) {
			case 1:
				HandlerCanbus.update(U_CURRENT_OIL_CONSUMPTION, new int[] { buf[offset + 3] & 0xff });
				// Two-byte values are big-endian, so bytes 0x01 0x2C give 300; trip values join
				// three bytes the same way. The masks also drop the sign bits that a negative byte
				// brings in.
				HandlerCanbus.update(U_CURRENT_AVERAGE_OIL_CONSUMPTION,
						new int[] { ((buf[offset + 4] << 8) & 0xff00) | (buf[offset + 5] & 0xff) });
				HandlerCanbus.update(U_HISTORY_AVERAGE_OIL_CONSUMPTION,
						new int[] { ((buf[offset + 6] << 8) & 0xff00) | (buf[offset + 7] & 0xff) });
				HandlerCanbus.update(U_AVERAGE_OIL_CONSUMPTION,
						new int[] { ((buf[offset + 8] << 8) & 0xff00) | (buf[offset + 9] & 0xff) });
				HandlerCanbus.update(U_TRIPA, new int[] {
						((buf[offset + 10] << 16) & 0xff0000) | ((buf[offset + 11] << 8) & 0xff00) | (buf[offset + 12] & 0xff) });
				HandlerCanbus.update(U_LIFE_MILEAGE,
						new int[] { ((buf[offset + 13] << 8) & 0xff00) | (buf[offset + 14] & 0xff) });
				// Packed units: bits 0-1 are current, 2-3 history average, 4-5 average, bit 6 trip
				// and bit 7 life mileage; 0x95 yields 1, 1, 1, 0 and 1.
				byte byte13 = buf[offset + 15];
				HandlerCanbus.update(U_CURRENT_OIL_CONSUMPTION_UNIT, new int[] { (byte13 >> 0) & 0x03 });
				HandlerCanbus.update(U_HISTORY_AVERAGE_OIL_CONSUMPTION_UNIT, new int[] { (byte13 >> 2) & 0x03 });
				HandlerCanbus.update(U_AVERAGE_OIL_CONSUMPTION_UNIT, new int[] { (byte13 >> 4) & 0x03 });
				HandlerCanbus.update(U_TRIPA_UNIT, new int[] { (byte13 >> 6) & 0x01 });
				HandlerCanbus.update(U_LIFE_MILEAGE_UNIT, new int[] { (byte13 >> 7) & 0x01 });
				int index = buf[offset + 16] & 0xff;
				if (index < 0) {
					index = 0;
				} else if (index > 11) {
					index = 11;
				}

				HandlerCanbus.update(U_OIL_CONSUMPTION_COUNT, new int[] { MAX[index] });
				break;
			// Page 2 carries three trip and average pairs, followed by the same unit byte and
			// count index as page 1, three bytes later.
			case 2:

				HandlerCanbus.update(U_TRIPA_1,
						new int[] { ((buf[offset + 3] << 16) & 0xff0000) | ((buf[offset + 4] << 8) & 0xff00) | (buf[offset + 5] & 0xff) });
				HandlerCanbus.update(U_AVERAGE_OIL_CONSUMPTION_1,
						new int[] { ((buf[offset + 6] << 8) & 0xff00) | (buf[offset + 7] & 0xff) });

				HandlerCanbus.update(U_TRIPA_2,
						new int[] { ((buf[offset + 8] << 16) & 0xff0000) | ((buf[offset + 9] << 8) & 0xff00) | (buf[offset + 10] & 0xff) });
				HandlerCanbus.update(U_AVERAGE_OIL_CONSUMPTION_2,
						new int[] { ((buf[offset + 11] << 8) & 0xff00) | (buf[offset + 12] & 0xff) });

				HandlerCanbus.update(U_TRIPA_3,
						new int[] { ((buf[offset + 13] << 16) & 0xff0000) | ((buf[offset + 14] << 8) & 0xff00) | (buf[offset + 15] & 0xff) });
				HandlerCanbus.update(U_AVERAGE_OIL_CONSUMPTION_3,
						new int[] { ((buf[offset + 16] << 8) & 0xff00) | (buf[offset + 17] & 0xff) });

				byte byte16 = buf[offset + 18];
				HandlerCanbus.update(U_CURRENT_OIL_CONSUMPTION_UNIT, new int[] { (byte16 >> 0) & 0x03 });
				HandlerCanbus.update(U_HISTORY_AVERAGE_OIL_CONSUMPTION_UNIT, new int[] { (byte16 >> 2) & 0x03 });
				HandlerCanbus.update(U_AVERAGE_OIL_CONSUMPTION_UNIT, new int[] { (byte16 >> 4) & 0x03 });
				HandlerCanbus.update(U_TRIPA_UNIT, new int[] { (byte16 >> 6) & 0x01 });
				HandlerCanbus.update(U_LIFE_MILEAGE_UNIT, new int[] { (byte16 >> 7) & 0x01 });

				int index2 = buf[offset + 19] & 0xff;
				if (index2 < 0) {
					index2 = 0;
				} else if (index2 > 11) {
					index2 = 11;
				}

				HandlerCanbus.update(U_OIL_CONSUMPTION_COUNT, new int[] { MAX[index2] });
				break;
			}

			break;
		case 0x20:
			int carType = buf[offset + 2];
			int isTaped = buf[offset + 3];
			// Code 0x18 with state 1 toggles the canbus app, sending it to the back if it is on
			// top and opening it otherwise. This runs whether or not analysis is by the server.
			if ((carType == 0x18) && (isTaped == 0x01)) {
				if ((JumpPage.topApp()).equals("com.valdetra.canbus")) {
					JumpPage.bringFrontToBack();
				} else {
					JumpPage.canbus();
				}
			}
			
			if(DataCanbus.isAnalysisByServer()){
			
		    	// rawKey reads the same byte as carType, so 0x18 also goes through the key lookup.
		    	byte rawKey = buf[offset + 2];
		        byte keyState = buf[offset + 3];
		        CanKey = rawKey & 0xff;
		        int j;
		        for( j =0; j < KeyCanKeyTable.length; j++)
		        {
		            if(CanKey!=KeyCanKeyTable[j][0])
		            	continue;
		            if(CanKey!=0)
		            	TemCanKey=j;
		            break;
		        }
			// Every code except 10 takes the default branch.
			switch( CanKey ){
				case 24:
				case 25:
				default:
					if((keyState&0xff)!=0){
						if( j < KeyCanKeyTable.length ){			
							// A non-zero Longtime means a press was already sent, so repeated
							// pressed frames send nothing until the long-press tick resets it.
							if(Longtime==0){
								Longtime++;
								HandlerAnalysis.keyEvent(KeyCanKeyTable[j][1], 0);
				        		HandlerAnalysis.add100msTick(CONTROL_BUTTOM_LONG);
							}
						}
					}else{
						 // A release goes to the remembered row, stops the long-press tick and
						 // clears Longtime; TemCanKey is cleared even when no press was recorded.
						 if( TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
				        		HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				        		HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
				        		Longtime=0;
						 }
		                TemCanKey = 0xff;
					}
		        break;
		        // Code 10 bypasses the table mapping. With state 1 it sends a full press and
		        // release of 26 when DataBt.sPhoneState is 3, 4 or 5, and of 6 otherwise.
		        case 10:
			    	if((keyState&0xff)==1){
			        	switch(DataBt.sPhoneState)
			    		{
			    		case 3:
			    		case 4:
			    		case 5:
			        		HandlerAnalysis.keyEvent(26, 0);
			        		HandlerAnalysis.keyEvent(26, 1);
			    			break;
			    		default:
			        		HandlerAnalysis.keyEvent(6, 0);
			        		HandlerAnalysis.keyEvent(6, 1);
			    			break;
			    		}
			    	}   
			        break;
			    }
		        
			}
			

			break;
		
		case 0x22:
			if(DataCanbus.isAnalysisByServer()){				
				// Each of the four rear sensor bytes is mapped through CarGetRadarDistance before
				// it is passed on.
				int rl = CarGetRadarDistance(buf[(offset + 2)]&0xff);
				HandlerMain.radarRl(rl);
				
				int rml = CarGetRadarDistance(buf[(offset + 3)]&0xff);
				HandlerMain.radarRml(rml);

				int rmr = CarGetRadarDistance(buf[(offset + 4)]&0xff);
				HandlerMain.radarRmr(rmr);

				int rr = CarGetRadarDistance(buf[(offset + 5)]&0xff);
				HandlerMain.radarRr(rr);
			}
			break;
		case 0x23:
			if(DataCanbus.isAnalysisByServer()){	
				// Front sensors use the same byte layout and mapping as the rear frame.
				int fl = CarGetRadarDistance(buf[(offset + 2)]&0xff);
					HandlerMain.radarFl(fl);

				int fml = CarGetRadarDistance(buf[(offset + 3)]&0xff);
				HandlerMain.radarFml(fml);

				int fmr = CarGetRadarDistance(buf[(offset + 4)]&0xff);
				HandlerMain.radarFmr(fmr);

				int fr = CarGetRadarDistance(buf[(offset + 5)]&0xff);
				HandlerMain.radarFr(fr);
			}
			break;
			
		case 0x24:
			int array36 = buf[offset + 2];
			// Bits 6 and 7 feed IDs 1 and 2, swapped when the driver sits on the right: 0x40 sets
			// ID 1 with the driver on the left and ID 2 with the driver on the right.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int [] {(array36 >> 6) & 0x01});
				HandlerCanbus.update(2, new int [] {(array36 >> 7) & 0x01});
			} else {
				HandlerCanbus.update(1, new int [] {(array36 >> 7) & 0x01});
				HandlerCanbus.update(2, new int [] {(array36 >> 6) & 0x01});
			}			
			HandlerCanbus.update(3, new int [] {(array36 >> 4) & 0x01});
			HandlerCanbus.update(4, new int [] {(array36 >> 5) & 0x01});
			HandlerCanbus.update(5, new int [] {(array36 >> 3) & 0x01});
			HandlerCanbus.update(0, new int [] {(array36 >> 2) & 0x01});
			break;
		case 0x29:	
			
			// Angles from this frame are used only until a 0x7d page 8 frame arrives; recguij then
			// stays true, since nothing in this class sets it back.
			if(!recguij){
				byte angleLsb = buf[(offset + 2)];
				byte angleMsb = buf[(offset + 3)];
				HandlerCanbus.HandguijNew(angleLsb, angleMsb, true, 4608);
			}
			break;
		case 0x7d:
			switch (buf[offset + 2]&0xff) {
			case 1:
				// The property picks which of two Type1Xp1Data calls gets bits 3 and 4 of the
				// status byte; 0 is used when the property is unset.
				if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {

					byte left = (byte) ((buf[offset + 3] >> 3) & 1);
					byte right= (byte) ((buf[offset + 3] >> 4) & 1);
					Type1Xp1Data.CanbusRightAndLeft360View(left&0xff, right&0xff, 0);
				} else {
					byte left = (byte) ((buf[offset + 3] >> 3) & 1);
					byte right= (byte) ((buf[offset + 3] >> 4) & 1);
					Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(left&0xff, right&0xff, 0);

				}
				break;
			case 3:
				// This value is little-endian, low byte first: bytes 0x10 0x27 give 10000, which
				// integer division by 100 turns into 100.
				int lw_value=  ((buf[(offset + 4)]<<8 ) & 0xff00) | (buf[(offset + 3)] & 0xff);
				int speedSend = lw_value / 100;		
				HandlerCanbus.update(1031, new int[]{speedSend});
                // Also pushes the value to callbacks in DataCanbus.MCLS under 1049, with a leading
                // 1.
                ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1, speedSend}, null, null);
				break;
			case 8:
				byte angleLsb = buf[(offset + 3)];
				byte angleMsb = buf[(offset + 4)];
				HandlerCanbus.HandguijNew(angleLsb, angleMsb, true, 540);
				// From here on, 0x29 angle frames are ignored.
				recguij=true;
				break;
			
			default:
				break;
			

			}
			
		}
		

	}
	
	/**
	 * Maps a raw sensor code to a distance level: 0 and 4 give 15, 1 gives 0, 2 gives 4 and 3
	 * gives 8; any other code gives 0.
	 */
	private int CarGetRadarDistance(int value) {

        int ret = 0;
        switch (value) {
            case 0x00:
                ret = 15;
                break;
            case 0x01:
                ret = 0;
                break;
            case 0x02:
                ret = 4;
                break;
            case 0x03:
                ret = 8;
                break;
            case 0x04:
                ret = 15;
                break;

            default:

                break;
        }
        return ret;
	}

		int Vol_dis_cnt=0;

		int CanKey=0;
		int TemCanKey = 0xff;	 
		/**
		 * Column 0 is the key code from the frame and column 1 is the keyEvent code; code 10 has a
		 * row but takes its own branch.
		 */
		int[][] KeyCanKeyTable = {
		        {1,7},
		        {2,8},
		        {3,4},
		        {4,3},
		        {7,2},
		        {8,13},
		        {9,18},
		        {10,26},
		        {23,5},
		        {0x30,12}
		        };
		/**
		 * 0 means no press is pending; otherwise it counts the ticks since the press.
		 */
		byte Longtime=0;
		/**
		 * The press sets Longtime to 1 and each 100 ms tick adds one. After five ticks it passes
		 * 5, so the tick removes itself and resets Longtime to 0, and a key still reported as
		 * pressed then sends a new press.
		 */
		private Runnable CONTROL_BUTTOM_LONG=new Runnable(){
			@Override
			public void run() {
				Longtime++;				
				if(Longtime>5){
					HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
					Longtime=0;
				}
			}
			
		};
		
		/**
		 * Decrements the counter while it is positive; whenever it is zero, including at its
		 * starting value, CarDisNormal runs.
		 */
		private Runnable mCarDisNormal = new Runnable() {
            @Override
            public void run() {
                if (Vol_dis_cnt > 0) {
                	Vol_dis_cnt--;
                }
                if (Vol_dis_cnt == 0) {
                	Type1Xp1Data.CarDisNormal();
                }
            }
        };
        private Runnable mCarDisVolume = new Runnable() {
            @Override
            public void run() {
            	Type1Xp1Data.CarDisVolume();
            }
        };
        boolean recguij=false;
        

        private Runnable mSendTime = new Runnable() {
		
			
				@Override
				public void run() {
					// Time months are zero-based, hence +1, and the year is sent as a single byte
					// offset from 2000.
					Time now_time = new Time(Time.getCurrentTimezone());
				now_time.setToNow();
	        	// 1 marks a 12-hour clock and 0 a system set to 24-hour time.
	        	int hour12 = 1;
	        	if (DateFormat.is24HourFormat(App.getInstance())) {
	        		hour12 = 0;
	        	}
	        	byte year = (byte) (now_time.year-2000);
	        	byte month = (byte) (now_time.month+1);
	        	byte day = (byte) now_time.monthDay;
	        	byte hour = (byte) now_time.hour;
	        	byte minute = (byte) now_time.minute;
	        	byte second = (byte) now_time.second;
	        	// Seven payload bytes: year, month, day, hour, minute, second and the clock flag.
	        	ToolkitDev.writeMcu(0xe3, (byte) 0x84, 7, 
	        			year , 
	        			month , 
	        			day,
	        			hour , 
	        			minute , 
	        			second,
	        			hour12);
				}
        	
		};	


	@Override
	public void in() {
		mSph.addTick();
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		// Restoring the saved mode also resends it to the MCU and publishes it on 1013.
		setCameraMode(mSph.get(CAMERA_MODE, 0));
		HandlerCanbus.addSecondTick(mSendTime);
		// Display notifications are registered only when analysis is by the server.
		if(DataCanbus.isAnalysisByServer()){
            EventSound.NE_VOL_SRC.addNotify(mCarDisVolume, 1);
            EventSound.NE_MUTE_SRC.addNotify(mCarDisVolume, 1);

            EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
            EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);

            EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
            EventMain.NE_PLAY_TRACK.addNotify(mCarDisNormal, 1);
            EventMain.NE_PLAY_TIME.addNotify(mCarDisNormal, 1);
		}


	}

	@Override
	public void out() {
		mSph.removeTick();
		HandlerCanbus.removeSecondTick(mSendTime);

		// Notifications are removed whatever isAnalysisByServer returns.
		EventSound.NE_VOL_SRC.removeNotify(mCarDisVolume);
        EventSound.NE_MUTE_SRC.removeNotify(mCarDisVolume);

        EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
        EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);

        EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
        EventMain.NE_PLAY_TRACK.removeNotify(mCarDisNormal);
        EventMain.NE_PLAY_TIME.removeNotify(mCarDisNormal);
	}


	@Override
	public void cmd(int cmd, int[] ints, float[] floats, String[] strings) throws RemoteException {
		switch (cmd) {
		// Command 100 forwards the low byte of ints[0] after 0x33 in a 0x90 frame; with no ints,
		// nothing is sent.
		case 100:
			if (ints != null && ints.length > 0) {
				ToolkitDev.writeMcu(0xe3, (byte) 0x90, 2, 0x33, (byte)(ints[0]));
			}
			break;


		case 1005:
			// Command 1005 changes the camera mode once intsOk accepts the array.
			if( intsOk( ints, 1 ) ){
				setCameraMode(ints[0]);
			}
			break;

		default:
			break;
		}
		
	}
	private void setCameraMode( int value ) {
		mCameraMode = value;
		// Mode 0 sends 1, mode 1 sends 0 and mode 2 sends 2; any other value sends nothing but is
		// still published and stored.
		if (mCameraMode == 0)
		    ToolkitDev.writeMcu(0xe3, 0xc6, 2, 0x40, (byte)1);
		else if (mCameraMode == 1)
		    ToolkitDev.writeMcu(0xe3, 0xc6, 2, 0x40, (byte)0);
		else if(mCameraMode==2)
			ToolkitDev.writeMcu(0xe3, 0xc6, 2, 0x40, (byte)2);
		HandlerCanbus.update(1013, new int[]{mCameraMode});
		
		// Writes the mode to preferences, with a delay, only when it differs from the stored one.
		if (mSph.get(CAMERA_MODE, 0) != mCameraMode) {
		     mSph.putDelay(CAMERA_MODE, mCameraMode);
		}
	}
	
	@Override
	public ModuleObject get(int cmd, int[] ints, float[] floats, String[] strings) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int cmd, int value) throws RemoteException {
		
		// IDs 0..117 get their current DataCanbus.DATA value pushed straight to the new callback;
		// other IDs get nothing.
		if (cmd>=0 && cmd<U_CNT_MAX) {
			ModuleCallbackList.update(callback, cmd, new int[]{DataCanbus.DATA[cmd]});
		}
	}

}
