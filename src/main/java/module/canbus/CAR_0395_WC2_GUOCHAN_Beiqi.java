/*
 * Translates a vehicle's CAN frames into door, climate, radar, knob and key events for the head
 * unit, and pushes the unit's current source and playback text back to the car. onHandle
 * dispatches on buf[size+1]. Key and knob frames become HandlerAnalysis key events only when
 * DataCanbus.isAnalysisByServer() is true, and they rely on per-instance fields holding the held
 * key and the last knob positions. in() registers the ACC listener, and for sub-id 0x14 also
 * registers display listeners that call CarDisNormal; out() removes them. When NE_ACC_ON notifies,
 * mAccOnOff resets the knob state and starts a one-second tick that resends the vehicle type
 * command up to four times.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.radio.EventRadio;

import util.JumpPage;
import util.ModuleCallbackList;

public class CAR_0395_WC2_GUOCHAN_Beiqi extends CanbusBase{
    /**
     * Number of update codes; register accepts 0 to 97 with the same 98.
     */
    public static final int U_CNT_MAX = 98;
	/**
	 * Last steering key code read from a 0x11 frame.
	 */
	int CanKey;
	int CanKey2;
	/**
	 * Table row of the steering key being held, or 0xFF when none. A release (state byte 0) sends
	 * the key stored here, not the code in that frame.
	 */
	int TemCanKey = 0xFF;
	/**
	 * Same role for the panel table in 0x21 frames.
	 */
	int TemCanKey2=0xff;
	// steering wheel key code -> key event
	int[][] KeyCanKeyTable=new int[][]{
			{1, 7},
			{2, 8},
			{3, 12},
			{5, 18},
			{6, 26},
			{8, 3},
			{9, 4},
			{0x0b, 2}
	};
	// panel key code -> key event
	int[][] KeyCanKeyTable_panel=new int[][]{
			{0x01, 0},
			{0x02, 3},
			{0x03, 4},
			{0x06, 6},
			{0x09, 12},
			{0x12, 58},
			{0x16, 29},
			{0x17, 34},
			{0x18, 35},
			{0x19, 32},
			{0x1A, 33},
			{0x1B, 34},
			{0x1C, 33},
			{0x1D, 32},
			{0x1E, 35},
			{0x20, 1},
			{0x24, 54},
			{0x2b, 5},
			{0x2f, 5},
			{0x33, 21},
			{0x3E, -1},
			{0x45, 7},
			{0x46, 8},
			{0x4C, 18},
	};
	/**
	 * Last position of knob 1 and of knobs 2 to 5; mAccOnOff resets both to 0.
	 */
	int turnvalue=0;
	int turnvalue2=0;
	/**
	 * Countdown for CONTROL_CAR_ACCON, set to 5 when the tick starts.
	 */
	int Recvflag;
	@Override
	public void onHandle(byte[] buf, int size, int remain) {
		// Frame type sits at buf[size+1], and the payload starts at size+2.
		switch (buf[size+1]) {
	        case 0x31:
			{
				byte bt1=buf[size+2];
				byte bt2=buf[size+3];
				byte bt3=buf[size+4];
				// Byte size+5 is skipped; size+6 is an operating code decoded below.
				byte bt4=buf[size+6];
				byte bt5=buf[size+7];
				HandlerCanbus.update(10, new int[]{(bt1 >> 6) & 1});
				HandlerCanbus.update(11, new int[]{(bt2 >> 6) & 1});
				HandlerCanbus.update(12, new int[]{(bt2 >> 4) & 1});
				
				HandlerCanbus.update(16, new int[]{(bt3 >> 5) & 1});
				HandlerCanbus.update(15, new int[]{(bt3 >> 4) & 1});
                int air = 0;
                int air_car = 0;
                int fanup = 0;
                int fandown = 0;
                // Codes not listed leave all four flags at 0, so every 0x31 frame clears the flags
                // its code does not set. For example 0x05 sets both fan flags, and 0x0C sets code
                // 18 and fan-down.
                switch (bt4 & 0xFF) {
                    case 0x01:
                        air = 1;
                        break;
                    case 0x03:
                        fandown = 1;
                        break;
                    case 0x05:
                        fandown = 1;
                        fanup = 1;
                        break;
                    case 0x06:
                        fanup = 1;
                        break;
                    case 0x0B:
                        air_car = 1;
                        break;
                    case 0x0C:
                        air_car = 1;
                        fandown = 1;
                        break;
					
                }
                HandlerCanbus.update(49, new int[]{air});
                HandlerCanbus.update(18, new int[]{air_car});

                HandlerCanbus.update(19, new int[]{fanup});
                HandlerCanbus.update(20, new int[]{fandown});
                // Fan level is passed as an unsigned byte from 0 to 255.
                HandlerCanbus.update(21, new int[]{bt5 & 0xFF});
                // 254 and 255 send -2 and -3, and every other byte value is sent as is, from 0 to
                // 253.
                if ((buf[size + 8] & 0xFF) == 254) {
                    HandlerCanbus.update(27, new int[]{-2});
                } else if ((buf[size + 8] & 0xFF) == 255) {
                    HandlerCanbus.update(27, new int[]{-3});
                } else {
				HandlerCanbus.update(27, new int[]{buf[size + 8] & 0xFF});
				}
				break;
			}
			case (byte)0xF0:
				HandlerCanbus.canbusVer(new String(buf, size+2, remain-2));
				break;
			case 0x22: {
				// Without server-side analysis the knob frame is ignored entirely.
				if (DataCanbus.isAnalysisByServer()) {
					byte bt1 = buf[size+2];
					byte bt2 = buf[size+3];
					// knob position changes are turned into repeated key steps
					switch (bt1) {
						case 1:
							// bt2 is a signed byte, so positions compare from -128 to 127. A
							// change of n steps sends n presses (state 0) and then one release
							// (state 1). Going from 3 to 5 gives two keyEvent(7, 0) and one
							// keyEvent(7, 1); going from 5 to 3 uses key 8.
							if (bt2 != turnvalue) {
								if (bt2 > turnvalue) {
									for (int i = 0; i < bt2-turnvalue; i++) {
										HandlerAnalysis.keyEvent(7, 0);
									}
									HandlerAnalysis.keyEvent(7, 1);
								}else if (bt2 < turnvalue) {
									for (int i = 0; i < turnvalue-bt2; i++) {
										HandlerAnalysis.keyEvent(8, 0);
									}
									HandlerAnalysis.keyEvent(8, 1);
								}
								turnvalue=bt2;
							}
							break;
						case 2:
						case 3:
						case 4:
						case 5:
							// Knobs 2 to 5 share turnvalue2, so each is measured against the last
							// position any of them reported; up uses key 31 and down uses key 30.
							if (bt2 != turnvalue2) {
								if (bt2 > turnvalue2) {
									for (int i = 0; i < bt2-turnvalue2; i++) {
										HandlerAnalysis.keyEvent(31, 0);
									}
									HandlerAnalysis.keyEvent(31, 1);
								}else if (bt2 < turnvalue2) {
									for (int i = 0; i < turnvalue2-bt2; i++) {
										HandlerAnalysis.keyEvent(30, 0);
									}
									HandlerAnalysis.keyEvent(30, 1);
								}
								turnvalue2 = bt2;
							}
							break;
						default:
							break;
					}
				}
			}
			break;
			case 0x11: {
				if (DataCanbus.isAnalysisByServer()) {
					// Key code is at size+4 and state at size+5, where nonzero means pressed.
					CanKey = buf[size + 4] & 0xFF;
					int a=0;
					// After the loop, a is the matching row, or the table length when nothing
					// matches. A nonzero match is remembered in TemCanKey for the release.
					for (a = 0; a < KeyCanKeyTable.length; a++) {
						if (CanKey == KeyCanKeyTable[a][0]) {
							if (CanKey != 0) {
								TemCanKey = a;
							}
							break;
						}
					}
					// A press sends the matched key with state 0. A release sends the remembered
					// key with state 1 and clears it to 0xFF, so repeated release frames send
					// nothing more. An unmatched code on press sends nothing and keeps any earlier
					// held key.
					if ((buf[size + 5] & 0xFF) != 0) {
						if (a<KeyCanKeyTable.length) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[a][1],0);
						}
					}else {
						if (TemCanKey < KeyCanKeyTable.length && TemCanKey!=0xFF) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
						}
						TemCanKey = 0xFF;
					}
				}
				// Runs for every 0x11 frame whether or not server analysis is on, using bytes
				// size+9 and size+8.
				HandlerCanbus.HandguijNew(buf[size + 9] & 0xFF, buf[size + 8] & 0xFF, true, 540);
			}
			break;
			case 0x21: {
				if (DataCanbus.isAnalysisByServer()) {
					// Panel code is at size+2 and state at size+3.
					CanKey2 = buf[size + 2] & 0xFF;
					int a=0;
					for (a = 0; a < KeyCanKeyTable_panel.length; a++) {
						if (CanKey2 == KeyCanKeyTable_panel[a][0]) {
							if (CanKey2 != 0) {
								TemCanKey2 = a;
							}
							break;
						}
					}
					// 0x3E never sends a key event. A value of 1 brings com.valdetra.carlink to the
					// front unless it is already on top. Other codes use the same press and
					// release scheme as the steering wheel keys.
					switch (CanKey2) {
						// Only state byte 1 acts; other states do nothing.
						case 0x3E: {
							if ((buf[size + 3] & 0xFF) == 1) {
								if (!JumpPage.isAppTop("com.valdetra.carlink")) {
									JumpPage.activityByPackageName("com.valdetra.carlink");
								}
							}
						}
						break;
					default:
						// Same press and release handling as 0x11, over the panel table. Codes
						// 0x17 and 0x1B both map to key 34, and 0x1A and 0x1C both map to 33.
						if ((buf[size + 3] & 0xFF) != 0) {
							if (a < KeyCanKeyTable_panel.length) {
								HandlerAnalysis.keyEvent(KeyCanKeyTable_panel[a][1],0);
							}
						}else {
							if (TemCanKey2 < KeyCanKeyTable_panel.length && TemCanKey2!=0xFF) {
								HandlerAnalysis.keyEvent(KeyCanKeyTable_panel[TemCanKey2][1], 1);
							}
							TemCanKey2 = 0xFF;
						}
						break;
					}

				}
			}
			break;
			case 0x1A:{
				// Property 0, the default, picks CanbusRightAndLeft360View, and any other value
				// picks the alternate routine. Both get bit 1, bit 0 and bit 2 of byte size+4, in
				// that order.
				if (SystemProperties.getInt("persist.fyt.leftrightlighttype",0)==0) {
					Type1Xp1Data.CanbusRightAndLeft360View((buf[size+4]>>1)&1, (buf[size+4]>>0)&1, (buf[size+4]>>2)&1);
				}else {
					Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((buf[size+4]>>1)&1, (buf[size+4]>>0)&1, (buf[size+4]>>2)&1);
				}
				break;
			}
			case 0x12:{
				byte bt1=buf[size+4];
				// With the driver on the right, bits 7 and 6 swap between codes 1 and 2.
				if (DataCanbus.sDriverOnRight==0) {
					HandlerCanbus.update(1, new int[]{(bt1 >> 7) & 1});
					HandlerCanbus.update(2, new int[]{(bt1 >> 6) & 1});
					
				}else {
					HandlerCanbus.update(1, new int[]{(bt1 >> 6) & 1});
					HandlerCanbus.update(2, new int[]{(bt1 >> 7) & 1});
				}
				HandlerCanbus.update(3, new int[]{(bt1 >> 5) & 1});
				HandlerCanbus.update(4, new int[]{(bt1 >> 4) & 1});
				HandlerCanbus.update(5, new int[]{(bt1 >> 3) & 1});
				// Bit 2 goes to code 0; bits 1 and 0 are not read.
				HandlerCanbus.update(0, new int[]{(bt1 >> 2) & 1});
				break;
			}
			case 0x41:{
				// Four radar bytes at size+2 to size+5, each read unsigned and converted by
				// CarGetRadarDistance59.
				HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance59(buf[size+2]&0xff));
				HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance59(buf[size+3]&0xff));
				HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance59(buf[size+4]&0xff));
				HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance59(buf[size+5]&0xff));
				break;
			}
		}
	}

	/**
	 * Maps the current app to a source id for the car display. Apps not listed, or an unmatched
	 * band or device type, give 0. Reversing overrides the result with 0x10; otherwise MCU off
	 * forces 0.
	 */
	static int CarDisSourceIdGetM50F(){
		int sourceid=0x00;

		switch (DataMain.sAppId) {
		case 1:
			// sBand values 65536 to 65538 map to ids 1 to 3, and 0 and 1 map to ids 4 and 5.
			if(0 == DataRadio.sBand-65536) {
				sourceid =0x01;
			}else if(1 == DataRadio.sBand-65536) {
				sourceid =0x02;
			}else if(2 == DataRadio.sBand-65536) {
				sourceid =0x03;
			}else if(0 == DataRadio.sBand) {
				sourceid =0x04;
			}else if(1 == DataRadio.sBand) {
				sourceid =0x05;
			}
			break;
		case 6:
			sourceid =0x08;
			break;
		case 7:
			sourceid =0x0b;
			break;
		case 4:
			// Device types 2 and 3 share id 0x0d, the same id as apps 8 and 10.
			if(DataDvd.sDeviceType==1){
				sourceid =0x07;
			}else if(DataDvd.sDeviceType==2){
				sourceid =0x0d;
			}else if(DataDvd.sDeviceType==3){
				sourceid =0x0d;
			}
			break;
		case 0:
			sourceid =0x09;
			break;
		case 5:
			sourceid =0x0c;
			break;
		case 2:
		case 3:
			sourceid =0x0a;
			break;
		case 8:
		case 10:
			sourceid =0x0d;
			break;
		}

		if(DataMain.sHostBackcar==1){
			sourceid =0x10;
		}else if(DataMain.sMcuOn==0) {
			sourceid=0;
		}
		return sourceid;
	}
	// sends the current source and its state as text to the car display
	void CarDisNormal(){
		// Fifteen characters, all ASCII spaces until overwritten. Slots 0 to 2 hold a header and
		// the source id, and the text starts at slot 3.
		int [] wDisplayString = new int[15];
		for (int i = 0; i < wDisplayString.length; i++) {
			wDisplayString[i]=0x20;
		}
		wDisplayString[0] = 0x0D;
		wDisplayString[1] = 0x91;
		wDisplayString[2] =  CarDisSourceIdGetM50F();
		// With MCU off, only the header and source id 0 are sent, and the rest stays blank.
		if(DataMain.sMcuOn==1){
			switch (DataMain.sAppId) {
	         case 1:
	        	 wDisplayString[3] = 0x30;
	        	 // Channel % 6 + '1' gives a preset digit from 1 to 6.
	        	 wDisplayString[4] = (DataRadio.sChannel&0xff)%6+0x31;
		         // For these bands the frequency shows three digits and one decimal, with a
		         // leading zero turned into a space and the units digit dropped: 10750 gives
		         // "107.5", and 8750 gives " 87.5".
		         if (0==DataRadio.sBand-65536
		        	|| 1==DataRadio.sBand-65536
		        	|| 2==DataRadio.sBand-65536 ){
		        	 wDisplayString[6] = DataRadio.sFreq/10000==0?DataRadio.sFreq/10000+0x20:DataRadio.sFreq/10000+0x30;
			         wDisplayString[7] = DataRadio.sFreq%10000/1000+0x30;
			         wDisplayString[8] = DataRadio.sFreq%1000/100+0x30;
		        	 wDisplayString[9] = 0x2E;
		        	 wDisplayString[10] = DataRadio.sFreq%100/10+0x30;
		         }else{
		        	 
		        	 // Otherwise four digits are shown: 1602 gives "1602" and 531 gives "0531".
		        	 // The ten-thousands digit is never shown.
		        	 if(DataRadio.sFreq%10000/1000==1){
		        		 wDisplayString[6] = DataRadio.sFreq%10000/1000+0x30;
			        	 wDisplayString[7] = DataRadio.sFreq%1000/100+0x30;
			        	 wDisplayString[8] = DataRadio.sFreq%100/10+0x30;
				         wDisplayString[9] = DataRadio.sFreq%10+0x30;
		        	 }else{
		        		 wDisplayString[6] = 0x30;
			        	 wDisplayString[7] = DataRadio.sFreq%1000/100+0x30;
			        	 wDisplayString[8] = DataRadio.sFreq%100/10+0x30;
				         wDisplayString[9] = DataRadio.sFreq%10+0x30;
		        	 }
		         }
	        	 break;
	         case 4:
	        	 // Tracks above 999 show as "999"; others show as three digits with leading zeros,
	        	 // so 7 gives "007".
	        	 if (999 >= DataDvd.sPlayTrack) {
	        		 wDisplayString[4] = DataDvd.sPlayTrack/100==0?DataDvd.sPlayTrack/100+0x30:DataDvd.sPlayTrack/100+0x30;
	        		 wDisplayString[5] = DataDvd.sPlayTrack%100/10==0?DataDvd.sPlayTrack%100/10+0x30:DataDvd.sPlayTrack%100/10+0x30;
	        		 wDisplayString[6] =DataDvd.sPlayTrack%10+0x30;
		         } else {
		        	 wDisplayString[4] = 0x39;
		        	 wDisplayString[5] = 0x39;
	        		 wDisplayString[6] =0x39;
		         }
	        	 wDisplayString[7] = 0x20;
		          // Play time in seconds becomes mm:ss, so 125 gives "02:05".
		          wDisplayString[8] = DataDvd.sPlayTime/60/10+0x30;
		          wDisplayString[9] = DataDvd.sPlayTime/60%10+0x30;
		          wDisplayString[10] = 0x3A;
		          wDisplayString[11] = DataDvd.sPlayTime%60/10+0x30;
		          wDisplayString[12] = DataDvd.sPlayTime%60%10+0x30;
		        	 break;

	         case 8:
	        	 // Same layout as the DVD case, using DataMain's track and play time.
	        	 if (999 >= DataMain.sTrack) {
	        		 wDisplayString[4] = DataMain.sTrack/100==0?DataMain.sTrack/100+0x30:DataMain.sTrack/100+0x30;
	        		 wDisplayString[5] = DataMain.sTrack%100/10==0?DataMain.sTrack%100/10+0x30:DataMain.sTrack%100/10+0x30;
	        		 wDisplayString[6] =DataMain.sTrack%10+0x30;
		         } else {
		        	 wDisplayString[4] = 0x39;
		        	 wDisplayString[5] = 0x39;
	        		 wDisplayString[6] =0x39;
		         }
	        	 wDisplayString[7] = 0x20;
		          wDisplayString[8] = DataMain.sPlayTime/60/10+0x30;
		          wDisplayString[9] = DataMain.sPlayTime/60%10+0x30;
		          wDisplayString[10] = 0x3A;
		          wDisplayString[11] = DataMain.sPlayTime%60/10+0x30;
		          wDisplayString[12] = DataMain.sPlayTime%60%10+0x30;
		        	 break;
	         }
		}
			// data holds 0xE3 plus all 15 characters. len_1 works out to 15, so every slot of
			// wDisplayString is copied.
			int len =14;
			int [] data = new int[len+1+1];
			data[0] = 0xE3;
			int len_1 = data.length>(len+1) ? (len+1) : data.length;
			for (int i = 0; i < len_1; i++) {
				// The byte cast keeps the low 8 bits and sign-extends them, so 0x91 is stored as
				// -111.
				data[i+1] =(byte) wDisplayString[i];
			}
			ToolkitDev.writeMcu(data);
	}
	@Override
	public void in() {
		// Attached on each in() and removed in out().
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		CANBUS_INFO.mAppShow=null;
		CANBUS_INFO.mExistAir=1;
		CANBUS_INFO.mExistTempOut=1;
		CANBUS_INFO.mExistDoor=1;
		CANBUS_INFO.mExistRotating=0;
		CANBUS_INFO.mExistAirControl=0;
		// Only sub-id 0x14 also refreshes the car display, whenever radio frequency, band or app
		// id notifies.
		switch(DataCanbus.sCanbusId_H){
		case 0x14:
			CANBUS_INFO.mExistAirControl=1;
			EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
			EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);
			 EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
			break;
		case 0x22:
			CANBUS_INFO.mExistAirControl=1;
			break;
		}
	}

	@Override
	public void out() {
		// Removes all four listeners, whichever sub-id in() saw.
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
		EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
		 EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
	}
	
	@Override
	public void cmd(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
		switch (what) {
		case 0:
			// Needs at least two ints, which go after the 0x02 0x3D header as given.
			if(HandlerCanbus.isIntOk(ints,2)){
				ToolkitDev.writeMcu(0xe3, (byte)0x02, (byte)0x3D, ints[0], ints[1]);
			}
			break;
		}

	}
	
	@Override
	public ModuleObject get(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
		return null;
	}
	
	@Override
	public void register(IModuleCallback cb, int updateCode, int update) throws RemoteException {
		// Codes outside 0 to 97 are ignored; a valid code gets its stored DataCanbus.DATA value at
		// once.
		if (updateCode < 0 || updateCode >= 98) {
            return;
        }
		ModuleCallbackList.update(cb, updateCode, new int[]{DataCanbus.DATA[updateCode]});
	}
	
	/**
	 * Shared by the three display listeners, so any of them rebuilds and resends the whole text.
	 */
	Runnable mCarDisNormal = new Runnable() {
		public void run() {
			CarDisNormal();
		}
	};
	Runnable mAccOnOff=new Runnable() {
		@Override
		public void run() {
			// Knob baselines return to 0, so the first knob frame after this counts its steps from
			// 0.
			turnvalue=0;
			turnvalue2=0;
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			// A start value of 5 allows four sends before the tick stops.
			Recvflag=5;
		}
	};
	// after ACC on, repeats the vehicle type command on a 1 s tick a few times
	Runnable CONTROL_CAR_ACCON=new Runnable() {
		@Override
		public void run() {
			// Runs that leave the count at 4, 3, 2 and 1 send the command. The run that reaches 0
			// removes the tick and resets the count to 5. Sub-ids not listed send nothing but
			// still count down.
			Recvflag --;
			if (Recvflag>0) {
				// With ACC off the send is skipped, but the count still drops.
				if (DataMain.sAccOn==1) {
					switch (DataCanbus.sCanbusId_H) {
					case 0x13:
						ToolkitDev.writeMcu(0xe3, (byte)0x2, (byte)0x24, (byte)0x05, (byte)0x0C);
						break;
					case 0x14:
						ToolkitDev.writeMcu(0xe3, (byte)0x2, (byte)0x24, (byte)0x06, (byte)0x0C);
						break;
					case 0x1f:
						ToolkitDev.writeMcu(0xe3, (byte)0x2, (byte)0x24, (byte)0x08, (byte)0x0C);
						break;
					case 0x21:
						ToolkitDev.writeMcu(0xe3, (byte)0x2, (byte)0x24, (byte)0x07, (byte)0x0C);
						break;
					case 0x22:
						ToolkitDev.writeMcu(0xe3, (byte)0x2, (byte)0x24, (byte)0x09, (byte)0x0C);
						break;

					default:
						break;
					}
				}
			}else {
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag=5;
			}
		}
	};
}
