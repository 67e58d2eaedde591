/*
 * Decodes CAN frames from one car adapter into shared handlers, and once a second sends the head
 * unit's source, volume and track or frequency text back to the MCU. onHandle picks a branch from
 * the top three bits of the first byte: steering-wheel keys, eight radar distances, or a status
 * frame with flags, raw bytes and outside temperature. Status values go into numbered slots
 * through HandlerCanbus.update, and register reads the same slots back from DataCanbus.DATA for
 * new listeners. in() starts the once-a-second report and sets which car screens exist; out()
 * stops the report.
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
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.sound.DataSound;

import util.ModuleCallbackList;

public class CAR_0267_XP_FYTA_AudiA3 extends CanbusBase {
	/**
	 * Slot numbers for raw bytes 2, 3 and 5 and the 24-bit value from bytes 6 to 8 of frame type
	 * 6; slots 0 to 5 are used as plain numbers.
	 */
	public static final int U_CARINF_T06_D2_B70		= 7;
	public static final int U_CARINF_T06_D3_B70		= 8;
	public static final int U_CARINF_T06_D5_B70		= 9;
	public static final int U_CARINF_T06_D6_D8		= 10;
	
	public static final int U_CNT_MAX				= 11;
	
	
	int CanKey = 0;
	/**
	 * Row in KeyCanKeyTable of the key being held, or 0xFF when none, kept across frames so the
	 * release can name the same key.
	 */
	int TemCanKey = 0xFF;
	// {CAN key code, key event}
	int[][] KeyCanKeyTable ={ {1,7},{2,8},{3,18},{4,12},{5,4},{6,3},{7,2}};
	

	@Override
	public void onHandle(byte[] btBuf_T, int start, int btLen_T) {
		// The top three bits of byte 0 select the frame type, e.g. 0x43 gives 2, the radar branch;
		// the & 0x07 also drops sign bits for bytes of 0x80 or more. Types other than 0, 2 and 6
		// are ignored.
		int frameId_H = (btBuf_T[0+ start]>>5) & 0x07;
		switch (frameId_H)
		{
		case 0:
			// Key frames are dropped unless DataCanbus.isAnalysisByServer() is true.
			if(DataCanbus.isAnalysisByServer())
			{				
			CanKey=btBuf_T[3+ start]&0xFF;
            int i;
            // After the search, i equals the table length when nothing matched. Example: byte 5
            // matches row 4, so key event 4 is sent with action 0 and TemCanKey becomes 4.
            for(i=0;i<KeyCanKeyTable.length;i++)
            {
                if(CanKey==KeyCanKeyTable[i][0])
                {
                    if(CanKey!=0)
                        TemCanKey=i;
                    break;
                }
            }
            // Nonzero is a press and zero the release; an unknown nonzero code sends nothing and
            // leaves TemCanKey unchanged.
            if(CanKey!=0)
            {
                if(i<KeyCanKeyTable.length)
                     HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1],0);
            }
            else
            {
            	// 0xFF marks that no press is waiting for a release. It is at least the table
            	// length, so this check also blocks a second release event. TemCanKey starts at 0xFF,
            	// so a release seen before any press reports nothing.
            	if(TemCanKey<KeyCanKeyTable.length)
            		{
            			if(TemCanKey!=0xFF)	
            		   HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],1);
            		}
            	TemCanKey=0xFF;
            } 
            // Bytes 6 and 5 go to HandguijNew4 on every key frame that passes the check, pressed
            // or not.
            HandlerCanbus.HandguijNew4(btBuf_T[6+ start],btBuf_T[5+ start],false,0x3000); 
			}
			break;
		case 2:
			{
				// Only these four front readings decide whether the radar view is shown; the rear
				// four are only sent on as distances.
				final int RF   = btBuf_T[1+ start] &0xFF;
				final int RFM  = btBuf_T[2+ start] &0xFF;
				final int RMF  = btBuf_T[3+ start] &0xFF;
				final int RR   = btBuf_T[4+ start] &0xFF;

				// 0 and 0xFF both count as no reading, so radar(0) is sent when all four front
				// bytes are one of them.
				if(((RF == 0) || (RF == 0xFF)) && ((RFM == 0) || (RFM == 0xFF)) && ((RMF == 0) || (RMF == 0xFF))&& ((RR == 0) || (RR == 0xFF)))
				{							
					HandlerMain.radar(0);
				}
				else
				{
					// The radar is raised only when a front reading changed since the last frame
					// and DataMain.sHostBackcar is 0, so a run of identical frames raises it once.
					if((Type1Xp1Data.RadarFl != RF) || (Type1Xp1Data.RadarFml != RFM) || (Type1Xp1Data.RadarFmr != RMF)|| (Type1Xp1Data.RadarFr != RR))
					{
						if(DataMain.sHostBackcar == 0)
						{
							HandlerMain.radar(1);
							Type1Xp1Data.radarnum = 4;
							HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
						}
					}
				}
				// Stored after the comparison on every frame, including all-clear ones, so the
				// next frame compares against this one.
				Type1Xp1Data.RadarFl  = RF;
				Type1Xp1Data.RadarFml = RFM;
				Type1Xp1Data.RadarFmr = RMF;
				Type1Xp1Data.RadarFr  = RR;
				HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance52(btBuf_T[1+ start] &0xFF));
				HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance52(btBuf_T[2+ start] &0xFF));
				HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance52(btBuf_T[3+ start] &0xFF));
				HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance52(btBuf_T[4+ start] &0xFF));
				HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance52(btBuf_T[5+ start] &0xFF));
				HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance52(btBuf_T[6+ start] &0xFF));
				HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance52(btBuf_T[7+ start] &0xFF));
				HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance52(btBuf_T[8+ start] &0xFF));
			}
			break;
		case 6:
			// When DataCanbus.sDriverOnRight is nonzero, bits 7 and 6 of byte 1 swap between slots
			// 1 and 2.
			if(DataCanbus.sDriverOnRight == 0)
			{
				HandlerCanbus.update(1,new int[] { (btBuf_T[1+ start]>>7)&0x01 });
				HandlerCanbus.update(2,new int[] { (btBuf_T[1+ start]>>6)&0x01 });
			}
			else
			{
				HandlerCanbus.update(1,new int[] { (btBuf_T[1+ start]>>6)&0x01 });
				HandlerCanbus.update(2,new int[] { (btBuf_T[1+ start]>>7)&0x01 });
			}
			HandlerCanbus.update(3,new int[] { (btBuf_T[1+ start]>>5)&0x01 });
			HandlerCanbus.update(4,new int[] { (btBuf_T[1+ start]>>4)&0x01 });
			HandlerCanbus.update(5,new int[] { (btBuf_T[1+ start]>>2)&0x01 });
			HandlerCanbus.update(0,new int[] { (btBuf_T[1+ start]>>3)&0x01 });
			HandlerCanbus.update(U_CARINF_T06_D2_B70,new int[] { btBuf_T[2+ start]&0xFF });	
			HandlerCanbus.update(U_CARINF_T06_D3_B70,new int[] { btBuf_T[3+ start]&0xFF });	
			HandlerCanbus.update(U_CARINF_T06_D5_B70,new int[] { btBuf_T[5+ start]&0xFF });	
			// Bytes 6, 7 and 8 form one big-endian 24-bit value; each mask keeps eight bits so
			// bytes of 0x80 or more are not sign-extended. Example: 0x01, 0x02, 0x03 gives
			// 0x010203 = 66051.
			HandlerCanbus.update(U_CARINF_T06_D6_D8,new int[] { ((btBuf_T[6+ start]<<16)&0x00FF0000)|((btBuf_T[7+ start]<<8)&0x0000FF00)|(btBuf_T[8+ start]&0x000000FF)});	
			{
				int temp = btBuf_T[4+ start] &0xFF;
				// A zero byte sends tempOut(0) instead of a converted value.
				if(temp == 0)
				{
					HandlerMain.tempOut(0);
				}
				else
				{
					int tempature = 0;
					// With persist.fyt.temperature set to 1 the value is temp*9+420 with bit 28
					// set, and & ~0 leaves it unchanged; otherwise it is temp*5+500. Example: byte
					// 40 gives 780 | 0x10000000, or 700.
					if(SystemProperties.getInt("persist.fyt.temperature", 0) == 1)
					{
					 tempature = (temp * 9)+420;					 		
					 tempature  = (0x10000000|tempature)& ~0;				
					}
					else
					{
					 tempature = (temp * 5)+500;
					}
				    HandlerMain.tempOut2(tempature);	
				}
			}
			break;
		}
	}
	
	/**
	 * Added once a second by in() through addSecondTick and removed by out().
	 */
	private Runnable mCarDisNormal = new Runnable() {
		@Override
		public void run() {
			CarDisNormal();
		}
	};

	// Sends the current source, volume and track/frequency text to the MCU
	private static void CarDisNormal() {
		// Entries never set stay 0, so short texts are padded with zeros; the payload is later
		// copied behind the 0xE3 header.
		int []CarBuffer1 = new int[13];
		int []CarBuffer  = new int[14];
		CarBuffer1[0] = 0x0C; 
		if((DataSound.sMuteSrc == 1)||(DataSound.sVolDst == 0))
		{
		   CarBuffer1[2] = 0;
		}
		else
		{
			CarBuffer1[2] = DataSound.sVolDst;	
		}	
		CarBuffer1[3] = 0x08;	
		CarBuffer1[12] = 0x00;
		switch(DataMain.sAppId)
		{
		case 1://收音机
			// Bands 65536 to 65538 use the dotted format below; every other band uses the
			// four-digit form, and an unlisted band leaves the source byte at 0.
			switch(DataRadio.sBand)
			{
			case 0://am
					CarBuffer1[1] = 0x14;
					break;
				case 1://am
					CarBuffer1[1] = 0x15;
					break;
				case 65536://fm1
					CarBuffer1[1] = 0x11;
					break;
				case 65537://fm2
					CarBuffer1[1] = 0x12;
					break;
				case 65538://fm3
					CarBuffer1[1] = 0x13;
					break;
				default:
					break;
				}
				if((DataRadio.sBand >= 65536)&& (DataRadio.sBand <= 65538))
				{
					// Adding 0x30 turns each digit into its ASCII character. Below 10000, 8750
					// gives 8, 7, separator, 5, 0; from 10000 a leading digit is added, so 10790
					// gives 1, 0, 7, separator, 9, 0.
					if((DataRadio.sFreq/10000)==0)
					{
					 CarBuffer1[4] = DataRadio.sFreq/1000%10+0x30;
					 CarBuffer1[5] = DataRadio.sFreq/100%10+0x30;
					 CarBuffer1[6] = 0x2E;
					 CarBuffer1[7] = DataRadio.sFreq/10%10+0x30;
					 CarBuffer1[8] = DataRadio.sFreq%10+0x30;
					 CarBuffer1[9] = 0x4D;
					}
					else
					{
					 CarBuffer1[4] = DataRadio.sFreq/10000+0x30;
					 CarBuffer1[5] = DataRadio.sFreq/1000%10+0x30;
					 CarBuffer1[6] = DataRadio.sFreq/100%10+0x30;
					 CarBuffer1[7] = 0x2E;
					 CarBuffer1[8] = DataRadio.sFreq/10%10+0x30;
					 CarBuffer1[9] = DataRadio.sFreq%10+0x30;
					 CarBuffer1[10] = 0x4D;		
					}						
				}
				else
				{					
					 // Four digits with no separator, e.g. 1008 gives 1, 0, 0, 8, then three fixed
					 // characters.
					 CarBuffer1[4] = DataRadio.sFreq/1000%10+0x30;
					 CarBuffer1[5] = DataRadio.sFreq/100%10+0x30;
					 CarBuffer1[6] = DataRadio.sFreq/10%10+0x30;
					 CarBuffer1[7] = DataRadio.sFreq%10+0x30;
					 CarBuffer1[8] = 0x4B;
					 CarBuffer1[9] = 0x68;
					 CarBuffer1[10] = 0x7A;
				}
			break;
		case 2:
			CarBuffer1[1] = 0x40;
			CarBuffer1[4] = 0x42;
			CarBuffer1[5] = 0x54;
			CarBuffer1[6] = 0x20;
			CarBuffer1[7] = 0x50;
			CarBuffer1[8] = 0x48;
			CarBuffer1[9] = 0x4F;
			CarBuffer1[10] = 0x4E;
			CarBuffer1[11] = 0x45;
			break;
		case 3:
			CarBuffer1[1] = 0x40;
			CarBuffer1[4] = 0x42;
			CarBuffer1[5] = 0x54;
			CarBuffer1[6] = 0x20;
			CarBuffer1[7] = 0x4D;
			CarBuffer1[8] = 0x55;
			CarBuffer1[9] = 0x53;
			CarBuffer1[10] = 0x49;
			CarBuffer1[11] = 0x43;
			break;
		case 4://dvd
			CarBuffer1[1] = 0x22;
			CarBuffer1[4] = 0x44;
			CarBuffer1[5] = 0x56;
			CarBuffer1[6] = 0x44;
			CarBuffer1[7] = 0x20;		
			CarBuffer1[8] = 0x20;
			// Track as three ASCII digits, e.g. 123 gives 1, 2, 3.
			CarBuffer1[9] = DataDvd.sPlayTrack / 100 +0x30;
			CarBuffer1[10] = DataDvd.sPlayTrack % 100 / 10 + 0x30;	
			CarBuffer1[11] = DataDvd.sPlayTrack % 10 + 0x30;
			break;
		case 5:
				CarBuffer1[1] = 0x53;
				CarBuffer1[4] = 0x20;
				CarBuffer1[5] = 0x20;
				CarBuffer1[6] = 0x41;
				CarBuffer1[7] = 0x55;
				CarBuffer1[8] = 0x58;
				CarBuffer1[9] = 0x20;
				CarBuffer1[10] = 0x20;
				CarBuffer1[11] = 0x20;
			break;
		case 6:
			CarBuffer1[1] = 0x51;
			CarBuffer1[4] = 0x54;
			CarBuffer1[5] = 0x56;
			break;
		// App ids 8 and 10 share this text, ending in DataMain.sTrack as three digits.
		case 8:
		case 10:
			CarBuffer1[1] = 0x54;
			CarBuffer1[4] = 0x4D;
			CarBuffer1[5] = 0x55;
			CarBuffer1[6] = 0x53;
			CarBuffer1[7] = 0x49;
			CarBuffer1[8] = 0x43;
			CarBuffer1[9] = DataMain.sTrack / 100 + 0x30;
			CarBuffer1[10] = DataMain.sTrack % 100 / 10 + 0x30;	
			CarBuffer1[11] = DataMain.sTrack % 10 + 0x30;	
			break;
		// Any other app id, including 7 and 9, gets this text.
		default:
			CarBuffer1[1] = 0x30;
			CarBuffer1[4] = 0x4E;
			CarBuffer1[5] = 0x41;
			CarBuffer1[6] = 0x56;
			CarBuffer1[7] = 0x49;
			break;
		}
		 // 0xE3 goes first and the payload shifts up by one, making the 14 values sent to the MCU.
		 CarBuffer[0] = 0xE3;
		 for(int t = 0;t <CarBuffer1.length;t++) 
			 CarBuffer[t + 1] = CarBuffer1[t];
		 ToolkitDev.writeMcu(CarBuffer);		
	}


	@Override
	public void in() {
		
		HandlerCanbus.addSecondTick(mCarDisNormal);
		// All screen flags are cleared first so values from an earlier call do not remain.
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor			= 0;
		CANBUS_INFO.mExistAir			= 0;
		CANBUS_INFO.mExistTempOut		= 0;
		CANBUS_INFO.mExistAirControl		= 0 ;	// 空调控制界面是否存在
		CANBUS_INFO.mExistRotating		= 0 ;	// 转向灯
		CANBUS_INFO.mExistCarVol       =  0 ;
		CANBUS_INFO.mExistCarField		= 0 ;	// 车场信息
		CANBUS_INFO.mExistCarEq			= 0 ;	// Eq 界面
		CANBUS_INFO.mExistCarRadio		= 0 ;	// Radio 界面
		// Only sub-ids 1 to 5 turn on the app list and the door and outside-temperature screens;
		// any other id leaves all off and mAppShow null.
		switch (DataCanbus.sCanbusId_H) {
		case 1:
		case 2:	
		case 3:
		case 4:
		case 5:
			CANBUS_INFO.mAppShow = new String[] {"com.valdetra.canbus" };
			CANBUS_INFO.mExistDoor			= 1;
			CANBUS_INFO.mExistTempOut		= 1;
			break;
		default:
			break;
		}
	}

	@Override
	public void out() {
		HandlerCanbus.removeSecondTick(mCarDisNormal);
	}
	
	@Override
	public void cmd(int cmdCode, int[] values, float[] values_f, String[] values_s) throws RemoteException {
		
	}
	
	@Override
	public ModuleObject get(int cmdCode, int[] values, float[] values_f, String[] values_s) throws RemoteException {
		// No query is answered; callers always get null.
		return null;
	}
	
	@Override
	public void register(IModuleCallback callback, int moduleCode, int what) throws RemoteException {
		// Codes outside 0 to U_CNT_MAX-1 are ignored; a valid one gets its slot's current value at
		// once instead of waiting for the next frame.
		if (moduleCode >= 0 && moduleCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, moduleCode, new int[] {DataCanbus.DATA[moduleCode]});
		}
	}
	
}
