/*
 * Decodes incoming CAN frames for one vehicle setup and drives outgoing MCU commands. onHandle
 * switches on the frame's first byte and sends the decoded values to three places: indexed slots
 * through HandlerCanbus.update, radar distances through HandlerMain, and steering-key events
 * through HandlerAnalysis. cmdAirToCanbus and cmd turn UI requests into ToolkitDev.writeMcu
 * frames; the air toggles check the DataCanbus.DATA slots that onHandle fills, so they only send
 * when the requested state differs. in() and out() must be called as a pair because in() registers
 * the ACC and back-car listeners and out() removes them, along with the repeating ACC tick.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import app.ObjApp;
import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;
import util.log.LogType;

public class CAR_0455_OD_Aichi_U5 extends CanbusBase
{
	/**
	 * Slots 99 to 137 hold the fields of frame 0x50. D<n> is data byte n, read at
	 * datas[offset+2+n], and B gives the bit range; for example, D3_B53 is (datas[offset+5]>>3)&7,
	 * bits 5..3.
	 */
	public static final int	U_CARINFO_D50_D0_B7	= 99;
	public static final int	U_CARINFO_D50_D0_B65	= 100;
	public static final int	U_CARINFO_D50_D0_B4	= 101;
	public static final int	U_CARINFO_D50_D0_B3	= 102;
	public static final int	U_CARINFO_D50_D0_B2	= 103;
	public static final int	U_CARINFO_D50_D0_B1	= 104;
	public static final int	U_CARINFO_D50_D0_B0	= 105;
	public static final int	U_CARINFO_D50_D1_B70	= 106;
	public static final int	U_CARINFO_D50_D2_B3	= 107;
	public static final int	U_CARINFO_D50_D2_B2	= 108;
	public static final int	U_CARINFO_D50_D2_B1	= 109;
	public static final int	U_CARINFO_D50_D2_B0	= 110;
	public static final int	U_CARINFO_D50_D3_B76	= 111;
	public static final int	U_CARINFO_D50_D3_B53	= 112;
	public static final int	U_CARINFO_D50_D3_B20	= 113;
	public static final int	U_CARINFO_D50_D4_B75	= 114;
	public static final int	U_CARINFO_D50_D4_B4	= 115;
	public static final int	U_CARINFO_D50_D5_B76	= 116;
	public static final int	U_CARINFO_D50_D5_B54	= 117;
	public static final int	U_CARINFO_D50_D5_B32	= 118;
	public static final int	U_CARINFO_D50_D5_B1	= 119;
	public static final int	U_CARINFO_D50_D5_B0	= 120;
	public static final int	U_CARINFO_D50_D6_B7	= 121;
	public static final int	U_CARINFO_D50_D7_B76	= 122;
	public static final int	U_CARINFO_D50_D7_B5	= 123;
	public static final int	U_CARINFO_D50_D7_B4	= 124;
	public static final int	U_CARINFO_D50_D8_B76	= 125;
	public static final int	U_CARINFO_D50_D8_B5	= 126;
	public static final int	U_CARINFO_D50_D8_B43	= 127;
	public static final int	U_CARINFO_D50_D8_B2	= 128;
	public static final int	U_CARINFO_D50_D8_B1	= 129;
	public static final int	U_CARINFO_D50_D8_B0	= 130;
	public static final int	U_CARINFO_D50_D9_B76	= 131;
	public static final int	U_CARINFO_D50_D9_B5	= 132;
	public static final int	U_CARINFO_D50_D10_B7	= 133;
	public static final int	U_CARINFO_D50_D10_B6	= 134;
	public static final int	U_CARINFO_D50_D11_B7	= 135;
	public static final int	U_CARINFO_D50_D11_B6	= 136;
	public static final int	U_CARINFO_D50_D11_B5	= 137;
	/**
	 * Slot written only by mBackCar, with 1 while DataMain.sHostBackcar is 1 and 0 otherwise.
	 */
	public static final int	U_CARINF_UBACK_STATE = 138;
	/**
	 * Exclusive upper bound that register() uses to accept a module index.
	 */
	public static final int	U_CNT_MAX				= 139;
	public static final int	U_CARINFO_BEGIN		= 98;

	/**
	 * Table index of the key last seen pressed, used to send its release; 0xff means no key is
	 * pending.
	 */
	int TemCanKey = 0xff;
	int CanKey=0;
	/**
	 * Each row maps a raw CAN key code (column 0) to the key code sent to HandlerAnalysis.keyEvent
	 * (column 1). Codes 0x08/0x09 both map to 0x12, and 0x0F/0x10 both map to 0x0D.
	 */
	int[][] KeyCanKeyTable = {
	            {0x01, 0x07},
	            {0x02, 0x08},
	            {0x03, 0x04},
	            {0x04, 0x03},
	            {0x06, 0x0C},
	            {0x07, 0x02},
	            {0x08, 0x12},
	            {0x09, 0x12},
	            {0x0A, 0x1A},
	            {0x0B, 0x22},
	            {0x0C, 0x23},
	            {0x0D, 0x05},
	            {0x0E, 0x1D},
	            {0x0F, 0x0D},
	             {0x10, 0x0D}
	};
	
	/**
	 * Registered in in() only for one sCanbusId, so the back-state slot is updated only for that
	 * configuration.
	 */
	private Runnable mBackCar = new Runnable() {
		@Override
		public void run() {
            if(DataMain.sHostBackcar==1)
            {
                HandlerCanbus.update(U_CARINF_UBACK_STATE, new int[]{1});
            }else
            {
                HandlerCanbus.update(U_CARINF_UBACK_STATE, new int[]{0});
            }

		}
	};
	
	
	@Override
	public void onHandle(byte[] datas, int offset, int len) {
		// Dispatches on the frame type byte; payload bytes start at offset+2.
		switch (datas[offset]) {
				    case (byte) 0x20:
					// Key frames are ignored while ACC is off, so a pending TemCanKey is neither
					// used nor cleared then.
					if( DataMain.sAccOn!=0 ) 
					{
					   	// data0 is the raw key code and data1 is the press state: 1 means pressed,
					   	// 0 means released.
					   	byte	data0	=	 datas[offset+2];
						byte 	data1  = 	datas[offset+3];
						CanKey	=	data0&0xff;					
						int m=0;
						// Linear search for the key; when it ends, m equals KeyCanKeyTable.length
						// if the code is absent. The loop runs before data1 is checked, so a
						// matching code in a release frame also overwrites TemCanKey.
						for(m=0;m<KeyCanKeyTable.length;m++)
				    	{			    		
					    	if(CanKey == KeyCanKeyTable[m][0])
					    	 {	
					    		
					    		 if(CanKey!=0)						    				    	
					    		 {
					    		 		 TemCanKey=m;
					    		 }					    		 
					    		    break;
					    	}		    		
				     	}		
						// Press: sends the mapped code with action 0. Example: raw 0x03 matches
						// row 2, so keyEvent(0x04, 0) is sent.
						if((data1&0xff)==0x01)						{
							if( m<KeyCanKeyTable.length)  
							{	
								 HandlerAnalysis .keyEvent(KeyCanKeyTable[m][1], 0);
						
							}
						}	
						else	if((data1&0xff)==0x00)
						{
							// Release: uses the remembered index instead of this frame's code, so
							// the release pairs with the last press. The earlier example gives
							// keyEvent(0x04, 1); the index is then reset to 0xff, so a second
							// release sends nothing.
							if(TemCanKey<KeyCanKeyTable.length&&TemCanKey!=0xff)
							{
								
						   HandlerAnalysis .keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
								
							}
							TemCanKey=0xff;
							
						}
						
					}
				break;
			case 0x23:
			{
				// Bits 7, 6, 5, 3, 0 and 1 of the first payload byte go to slots 10, 11, 12, 13,
				// 15 and 16; cmdAirToCanbus reads slots 10 to 13 back as the current toggle
				// states.
				HandlerCanbus.update(10, new int[]{(datas[offset+2]>>7)&1});
				HandlerCanbus.update(11, new int[]{(datas[offset+2]>>6)&1});
				HandlerCanbus.update(12, new int[]{(datas[offset+2]>>5)&1});
				HandlerCanbus.update(13, new int[]{(datas[offset+2]>>3)&1});
				HandlerCanbus.update(15, new int[]{(datas[offset+2]>>0)&1});
				HandlerCanbus.update(16, new int[]{(datas[offset+2]>>1)&1});
				int up = 0;
				int body = 0;
				int foot = 0;
				// Splits the mode byte into three flags: 1 sets body, 2 sets body+foot, 3 sets
				// foot, 4 sets up+foot and 5 sets up. Any other value leaves all three flags at 0,
				// while slot 77 still receives the raw mode byte.
				switch (datas[offset+3]&0xff) {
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
						up = 1;
						foot = 1;
						break;
					case 5:
						up = 1;
						break;
				}
				HandlerCanbus.update(18, new int[]{up});
				HandlerCanbus.update(19, new int[]{body});
				HandlerCanbus.update(20, new int[]{foot});
				HandlerCanbus.update(77, new int[]{datas[offset+3]&0xff});
				HandlerCanbus.update(21, new int[]{datas[offset+4]&0xff});
				int left_temp = datas[offset+6]&0xff;
				int right_temp = datas[offset+7]&0xff;
				// The system property swaps which payload byte is treated as left and which as
				// right.
				if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
					left_temp = datas[offset+7]&0xff;
					right_temp = datas[offset+6]&0xff;
				}
				// Raw values at the range limits are reported as LO (-2) and HI (-3)
				int HighValue = 127;
				int LowValue = 0;
				if (left_temp == LowValue) {
					HandlerCanbus.update(27, new int[]{-2});
				} else if (left_temp == HighValue) {
					HandlerCanbus.update(27, new int[]{-3});
				} else {
					// Other raw values are scaled linearly; for example, raw 20 is published as
					// 20*5+160 = 260.
					HandlerCanbus.update(27, new int[]{left_temp * 5 + 160});
				}
				if (right_temp == LowValue) {
					HandlerCanbus.update(28, new int[]{-2});
				} else if (right_temp == HighValue) {
					HandlerCanbus.update(28, new int[]{-3});
				} else {
					HandlerCanbus.update(28, new int[]{right_temp * 5 + 160});
				}
				// Payload byte 6 carries two 2-bit fields: bits 3..2 go to slot 29 and bits 1..0
				// go to slot 30.
				HandlerCanbus.update(29, new int[]{(datas[offset+8]>>2)&3});
				HandlerCanbus.update(30, new int[]{(datas[offset+8]>>0)&3});
				break;
			}
			case 0x24:
				// Slots 1 and 2 swap their source bits, 7 and 6, when the driver sits on the
				// right.
				if(DataCanbus.sDriverOnRight == 0) {
					HandlerCanbus.update(2, new int[]{(datas[offset + 2] >> 7) & 1});
					HandlerCanbus.update(1, new int[]{(datas[offset + 2] >> 6) & 1});
				} else {
					HandlerCanbus.update(2, new int[]{(datas[offset + 2] >> 6) & 1});
					HandlerCanbus.update(1, new int[]{(datas[offset + 2] >> 7) & 1});
				}
				HandlerCanbus.update(4, new int[]{(datas[offset + 2] >> 5) & 1});
				HandlerCanbus.update(3, new int[]{(datas[offset + 2] >> 4) & 1});
				HandlerCanbus.update(5, new int[]{(datas[offset + 2] >> 3) & 1});
				HandlerCanbus.update(0, new int[]{(datas[offset + 2] >> 2) & 1});

				// Bits 1 and 0 are passed on as the right and left flags, with a constant 0 as the
				// third argument.
				Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((datas[offset+2]>>1)&1,(datas[offset+2]>>0)&1,0);
				break;
			case 0x30:
				// Note the argument order: payload byte 1 (offset+3) comes before byte 0
				// (offset+2).
				HandlerCanbus.HandguijNew(datas[offset + 3] & 255,datas[offset+2] & 255,false,5445);
				break;
 
			case 0x25:
				// Rear radar: four raw bytes, converted through CarGetRadarDistance.
				HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(datas[offset+2]&0xff));
				HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(datas[offset+3]&0xff));
				HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(datas[offset+4]&0xff));
				HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(datas[offset+5]&0xff));
				break;
			case 0x26:
				 int CARINFO_RADAR_FL = datas[offset+2]&0xff;
                int CARINFO_RADAR_FML = datas[offset+3]&0xff;
                 int CARINFO_RADAR_FMR = datas[offset+4]&0xff;
                 int CARINFO_RADAR_FR = datas[offset+5]&0xff;
	        	 // Front radar: all four raw values being zero switches the radar display off.
	        	 if (CARINFO_RADAR_FL == 0 && CARINFO_RADAR_FML == 0
			    	                && CARINFO_RADAR_FMR == 0 && CARINFO_RADAR_FR == 0)
			    	        {
			    	            HandlerMain.radar(0);
			    	        } else
			    	        {
			    	            // The comparison uses the values stored from the previous 0x26
			    	            // frame. A change turns the radar on and starts its tick only
			    	            // while sHostBackcar is 0; an unchanged frame changes nothing.
			    	            if (Type1Xp1Data.RadarFl != CARINFO_RADAR_FL
			    	                    || Type1Xp1Data.RadarFml != CARINFO_RADAR_FML
			    	                    || Type1Xp1Data.RadarFmr != CARINFO_RADAR_FMR
			    	                    || Type1Xp1Data.RadarFr != CARINFO_RADAR_FR)
			    	            {
			    	                if ( DataMain.sHostBackcar == 0)
			    	                {
			    	                	HandlerMain.radar(1);
										Type1Xp1Data.radarnum=4;
			    	                	HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
			    	                }
			    	            }
			    	        }
			    	        // Always stored, so the next frame is compared against this one
			    	        // whatever branch was taken.
			    	        Type1Xp1Data.RadarFl = CARINFO_RADAR_FL;
			    	        Type1Xp1Data.RadarFml = CARINFO_RADAR_FML;
			    	        Type1Xp1Data.RadarFmr = CARINFO_RADAR_FMR;
			    	        Type1Xp1Data.RadarFr = CARINFO_RADAR_FR;
			    	        
			    	        HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(datas[offset+2]&0xff));
							HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(datas[offset+3]&0xff));
							HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(datas[offset+4]&0xff));
							HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(datas[offset+5]&0xff));
				break;
			case 0x50:
				// Each line masks a field out of one payload byte, as encoded in the slot constant
				// names, and publishes it.
				HandlerCanbus.update(U_CARINFO_D50_D0_B7, new int[]{(datas[offset+2]>>7)&1});
				HandlerCanbus.update(U_CARINFO_D50_D0_B65, new int[]{(datas[offset+2]>>5)&3});
				HandlerCanbus.update(U_CARINFO_D50_D0_B4, new int[]{(datas[offset+2]>>4)&1});
				HandlerCanbus.update(U_CARINFO_D50_D0_B3, new int[]{(datas[offset+2]>>3)&1});
				HandlerCanbus.update(U_CARINFO_D50_D0_B2, new int[]{(datas[offset+2]>>2)&1});
				HandlerCanbus.update(U_CARINFO_D50_D0_B1, new int[]{(datas[offset+2]>>1)&1});
				HandlerCanbus.update(U_CARINFO_D50_D0_B0, new int[]{(datas[offset+2]>>0)&1});
				HandlerCanbus.update(U_CARINFO_D50_D1_B70, new int[]{datas[offset+3]&0xFF});
				HandlerCanbus.update(U_CARINFO_D50_D2_B3, new int[]{(datas[offset+4]>>3)&1});
				HandlerCanbus.update(U_CARINFO_D50_D2_B2, new int[]{(datas[offset+4]>>2)&1});
				HandlerCanbus.update(U_CARINFO_D50_D2_B1, new int[]{(datas[offset+4]>>1)&1});
				HandlerCanbus.update(U_CARINFO_D50_D2_B0, new int[]{(datas[offset+4]>>0)&1});
				HandlerCanbus.update(U_CARINFO_D50_D3_B76, new int[]{(datas[offset+5]>>6)&3});
				HandlerCanbus.update(U_CARINFO_D50_D3_B53, new int[]{(datas[offset+5]>>3)&7});
				HandlerCanbus.update(U_CARINFO_D50_D3_B20, new int[]{(datas[offset+5]>>0)&7});
				HandlerCanbus.update(U_CARINFO_D50_D4_B75, new int[]{(datas[offset+6]>>5)&7});
				HandlerCanbus.update(U_CARINFO_D50_D4_B4, new int[]{(datas[offset+6]>>4)&1});
				HandlerCanbus.update(U_CARINFO_D50_D5_B76, new int[]{(datas[offset+7]>>6)&3});
				HandlerCanbus.update(U_CARINFO_D50_D5_B54, new int[]{(datas[offset+7]>>4)&3});
				HandlerCanbus.update(U_CARINFO_D50_D5_B32, new int[]{(datas[offset+7]>>2)&3});
				HandlerCanbus.update(U_CARINFO_D50_D5_B1, new int[]{(datas[offset+7]>>1)&1});
				HandlerCanbus.update(U_CARINFO_D50_D5_B0, new int[]{(datas[offset+7]>>0)&1});
				HandlerCanbus.update(U_CARINFO_D50_D6_B7, new int[]{(datas[offset+8]>>7)&1});
				HandlerCanbus.update(U_CARINFO_D50_D7_B76, new int[]{(datas[offset+9]>>6)&3});
				HandlerCanbus.update(U_CARINFO_D50_D7_B5, new int[]{(datas[offset+9]>>5)&1});
				HandlerCanbus.update(U_CARINFO_D50_D7_B4, new int[]{(datas[offset+9]>>4)&1});
				HandlerCanbus.update(U_CARINFO_D50_D8_B76, new int[]{(datas[offset+10]>>6)&3});
				HandlerCanbus.update(U_CARINFO_D50_D8_B5, new int[]{(datas[offset+10]>>5)&1});
				HandlerCanbus.update(U_CARINFO_D50_D8_B43, new int[]{(datas[offset+10]>>3)&3});
				HandlerCanbus.update(U_CARINFO_D50_D8_B2, new int[]{(datas[offset+10]>>2)&1});
				HandlerCanbus.update(U_CARINFO_D50_D8_B1, new int[]{(datas[offset+10]>>1)&1});
				HandlerCanbus.update(U_CARINFO_D50_D8_B0, new int[]{(datas[offset+10]>>0)&1});
				HandlerCanbus.update(U_CARINFO_D50_D9_B76, new int[]{(datas[offset+11]>>6)&3});
				HandlerCanbus.update(U_CARINFO_D50_D9_B5, new int[]{(datas[offset+11]>>5)&1});
				HandlerCanbus.update(U_CARINFO_D50_D10_B7, new int[]{(datas[offset+12]>>7)&1});
				HandlerCanbus.update(U_CARINFO_D50_D10_B6, new int[]{(datas[offset+12]>>6)&1});
				HandlerCanbus.update(U_CARINFO_D50_D11_B7, new int[]{(datas[offset+13]>>7)&1});
				HandlerCanbus.update(U_CARINFO_D50_D11_B6, new int[]{(datas[offset+13]>>6)&1});
				HandlerCanbus.update(U_CARINFO_D50_D11_B5, new int[]{(datas[offset+13]>>5)&1});
				break;
			case 127:
				// The version text runs from offset+2 for len-2 bytes and uses the platform
				// default charset; len must be at least 2.
				String version = new String(datas, offset+2, len-2);
				HandlerCanbus.canbusVer(version);
				break;
		}	
	}

	@Override
	public void in() {
		 // Starts the ACC-driven status sequence; out() removes this notify.
		 EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);  
		CANBUS_INFO.mAppShow = new String []{"com.valdetra.canbus"};
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1; 
		CANBUS_INFO.mExistAirControl = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistCarVol = 0;
		CANBUS_INFO.mExistCarField = 0;
		CANBUS_INFO.mExistCarEq = 0;
		CANBUS_INFO.mExistRotating = 0;
		CANBUS_INFO.mExistParonama = 0;
		CANBUS_INFO.mHideRadio = 0;




		// Only this sCanbusId listens for back-car events and sets mExistParonama to 2.
		switch(DataCanbus.sCanbusId)
		{
			case 16515527:
				EventMain.NE_BACKCAR.addNotify(mBackCar,1);
				CANBUS_INFO.mExistParonama = 2;
				break;
		}
		// Codes listed here are the ones cmdAirToCanbus handles as air controls.
		CANBUS_INFO.mAirControlSupport = new int[]{
				33, 34, 35, 36, 37, 38, 39, 39, 41, 42, 55, 56, 67
		};
	}

	@Override
	public void out() {
		
		// Removes the tick as well as the notify, so a sequence cut short by out() does not keep
		// sending.
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff); 
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		EventMain.NE_BACKCAR.removeNotify(mBackCar);

	}
	
	
	/**
	 * Sends a six-byte 0x8a frame in which only the byte chosen by type (0 to 5) carries state,
	 * then an all-zero frame 100 ms later, like a press and release. Example: CarAir_cmd(0x80, 0)
	 * sends 80 00 00 00 00 00, then all zeros. An unknown type sends only the zero frame. The
	 * sleep blocks the calling thread.
	 */
	private void CarAir_cmd(int state , int type){
		switch (type){
			case 0:
			ToolkitDev.writeMcu(0xe3, (byte) 0x8a, 6, state,0,0,0,0,0);
			break;
			case 1:
			ToolkitDev.writeMcu(0xe3, (byte) 0x8a, 6, 0,state,0,0,0,0);
			break;
			case 2:
			ToolkitDev.writeMcu(0xe3, (byte) 0x8a, 6, 0,0,state,0,0,0);
			break;
			case 3:
				ToolkitDev.writeMcu(0xe3, (byte) 0x8a, 6, 0,0,0,state,0,0);
				break;
			case 4:
				ToolkitDev.writeMcu(0xe3, (byte) 0x8a, 6, 0,0,0,0,state,0);
				break;
			case 5:
				ToolkitDev.writeMcu(0xe3, (byte) 0x8a, 6, 0,0,0,0,0,state);
				break;
		}

		ToolkitApp.threadSleep(100);
		ToolkitDev.writeMcu(0xe3, (byte) 0x8a, 6, 0,0,0,0,0,0);
	}
	
  	@Override
	public void cmdAirToCanbus(int[] ints) {
		// Every code needs a value in ints[1], so shorter arrays are ignored.
		if (ints == null || ints.length < 2) {
			return;
		}
		int codeCmd = ints[0];
		
		ObjApp.getMsgView().msg(LogType.CANBUS, "Air codeCmd = "+ints[0]+"      value = "+ints[1]);
		switch (codeCmd) {
		    case 33:
			// Toggle pattern: a command is sent only when the requested state differs from the
			// decoded slot. For example, value 1 with DATA[10]==0 sends 0x80; value 1 with
			// DATA[10] already 1 sends nothing. Codes 34, 35 and 38 follow the same pattern with
			// slots 11, 13 and 12.
			if(ints[1]!=0){
				if(DataCanbus.DATA[10]==0)
				{
					CarAir_cmd(0x80,0);
				}
			}else{
				if(DataCanbus.DATA[10]==1)
				{
					CarAir_cmd(0x80,0);
				}
			}
			
			break;
			case 34:
			if(ints[1]!=0){
				if(DataCanbus.DATA[11]==0)
				{
					CarAir_cmd(0x02,0);
				}
			}else{
				if(DataCanbus.DATA[11]==1)
				{
					CarAir_cmd(0x02,0);
				}
			}
			break;
			case 35:
				if(ints[1]!=0){
				if(DataCanbus.DATA[13]==0)
				{
					CarAir_cmd(0x20,0);
				}
				}else{
					if(DataCanbus.DATA[13]==1)
					{
						CarAir_cmd(0x20,0);
					}
				}				
				break;
			case 38:
				if(ints[1]!=0){
				if(DataCanbus.DATA[12]==0)
				{
					CarAir_cmd(0x01,2);
				}
				}else{
					if(DataCanbus.DATA[12]==1)
					{
						CarAir_cmd(0x01,2);
					}
				}
				
				break;
			case 39:
	    	// Only values -2 and -1 send anything, as 0x08 and 0x10 on payload byte 1; other
	    	// values are ignored.
	    	switch (ints[1]) {
				case -2:
					CarAir_cmd(0x08,1);
					break;	
				case -1:
					CarAir_cmd(0x10,1);
					break;
				}
			break;
			case 41:
			// Not a toggle: any nonzero value sends 0x02, and 0 sends 0x01, on payload byte 3
			// (code 42 uses byte 4).
			if(ints[1]!=0){
				CarAir_cmd(0x02,3);
				}else{
				CarAir_cmd(0x01,3);
				}				
				
			break;
			case 42:
				if(ints[1]!=0){
				CarAir_cmd(0x02,4);
				}else{
				CarAir_cmd(0x01,4);
				}				
				
				break;
			case 68:
	    	// Values 1 to 12 map in pairs to one 0x80 command byte, where the odd value sends 0
	    	// and the even value sends 1. For example, 3 sends 0x52,0 and 4 sends 0x52,1. Values
	    	// outside 1 to 12 are ignored.
	    	switch (ints[1]) {
				case  1:	
					ToolkitDev.writeMcu(0xe3, (byte) 0x80, 2, 0x51, 0);
					break;
				case  2:	
					ToolkitDev.writeMcu(0xe3, (byte) 0x80, 2, 0x51, 1);
					break;
				case  3:	
					ToolkitDev.writeMcu(0xe3, (byte) 0x80, 2, 0x52, 0);
					break;
				case  4:	
					ToolkitDev.writeMcu(0xe3, (byte) 0x80, 2, 0x52, 1);
					break;
				case  5:	
					ToolkitDev.writeMcu(0xe3, (byte) 0x80, 2, 0x53, 0);
					break;
				case  6:	
					ToolkitDev.writeMcu(0xe3, (byte) 0x80, 2, 0x53, 1);
					break;
				case  7:	
					ToolkitDev.writeMcu(0xe3, (byte) 0x80, 2, 0x54, 0);
					break;
				case  8:	
					ToolkitDev.writeMcu(0xe3, (byte) 0x80, 2, 0x54, 1);
					break;
				case  9:	
					ToolkitDev.writeMcu(0xe3, (byte) 0x80, 2, 0x50, 0);
					break;
				case  10:	
					ToolkitDev.writeMcu(0xe3, (byte) 0x80, 2, 0x50, 1);
					break;
				case  11:	
					ToolkitDev.writeMcu(0xe3, (byte) 0x80, 2, 0x55, 0);
					break;
				case  12:	
					ToolkitDev.writeMcu(0xe3, (byte) 0x80, 2, 0x55, 1);
                    break;
				}
			break;
			}
      }

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
		// what 0 to 3 forward raw ints as 0x8a, 0x90, 0x80 and 0xA0 frames; arrays shorter than
		// needed are dropped silently.
		switch (what) {
		case 0:
			if (ints == null || ints.length < 6) {
				return;
			}
			ToolkitDev.writeMcu(0xe3, (byte) 0x8a, 6, ints[0],ints[1],ints[2],ints[3],ints[4],ints[5]);					
			break;
		case 1:
			if (ints == null || ints.length < 2) {
				return;
			}
			ToolkitDev.writeMcu(0xe3, (byte) 0x90, 2, ints[0],ints[1]);
				break;
		case 2:
			if (ints == null || ints.length < 2) {
				return;
			}
			ToolkitDev.writeMcu(0xe3, (byte) 0x80, 2, ints[0],ints[1]);
			break;
		case 3:
			if (ints == null || ints.length <= 0) {
				return;
			}
			ToolkitDev.writeMcu(0xe3, (byte) 0xA0, 1, ints[0]);
			break;
		
		case 1003:
			// The ints contents are not used, but the array must still be non-empty for the frame
			// to be sent.
			if (ints == null || ints.length <= 0) {
				return;
			}
			// Sends 0x00 while the back-car state is 1 and 0x01 otherwise.
			if(DataMain.sHostBackcar==1)
			{
				ToolkitDev.writeMcu(0xe3, (byte) 0xA0, 1, 0x00);
			}else
			{
				ToolkitDev.writeMcu(0xe3, (byte) 0xA0, 1, 0x01);
			}
			break;
		}
	}

	@Override
	public void register(IModuleCallback cb, int module, int updateAll) throws RemoteException {
		// Pushes only the current value of the requested slot to the callback; indexes outside
		// 0..138 are ignored, and updateAll is not used.
		if( module>=0 && module < U_CNT_MAX )
		{
			ModuleCallbackList.update(cb, module, new int[]{DataCanbus.DATA[module]});
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		return null;
	}


	/**
	 * Count of remaining CONTROL_CAR_ACCON ticks in the current ACC sequence.
	 */
	int Recvflag=0;	
	Runnable mAccOnOff = new Runnable() {
        @Override
        public void run() {
        	// Each ACC notify starts a new tick sequence and resets the counter to 5.
        	HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
        	Recvflag=5;
        }
};

Runnable CONTROL_CAR_ACCON = new Runnable () {
    public void run() {
    	// The counter is decremented before the check, so starting from 5 there are four sends (at
    	// 4, 3, 2 and 1). At 0 the tick removes itself and resets the counter to 5.
    	Recvflag--;
    	if(Recvflag > 0) {
    		ToolkitDev.writeMcu(0xE3, 0x81, 1, DataMain.sAccOn);
    		if(DataMain.sAccOn == 1) {
    			// The extra 0x90 frame is sent only while ACC is on.
    			ToolkitDev.writeMcu(0xE3, 0x90, 2, 0x7F, 0);
    		}
    	}else {
    		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
    		Recvflag=5;
    	}
    }
};
}
