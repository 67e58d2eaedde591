package module.canbus.analysis;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.DataCanbus;
import module.canbus.HandlerCanbus;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.main.ModuleMain;
import module.radio.DataRadio;
import module.sound.DataSound;

public class Type1Xp1Data {
	public static boolean rec_rightAndLeft_MCU = false;// 接收MCU的状态

	public static int Righttime =0;
	public static int Lefttime = 0;
	public static int LeftRighttime = 0;
	

	//发送当前音源的显示文字
	public static void CarDisNormal40()
	{
		int[] CarBuffer1 = new int[18];
		// Unused positions stay spaces (0x20), so each source only writes its own text and the
		// rest pads the 16-character field.
		for( int i = 0 ; i < 18 ;  i ++)
		{
			CarBuffer1[i] = 0x20;
		}
		
		CarBuffer1[0] = 0xC0;
		CarBuffer1[1] = 0x10;
		
		
		switch (DataMain.sAppId) {
		case 1:
			
			if (DataRadio.sBand == 65536) {
				CarBuffer1[2] = 'F';
				CarBuffer1[3] = 'M';
				CarBuffer1[4] = '1';
				
			} else if (DataRadio.sBand == 65537) {
				CarBuffer1[2] = 'F';
				CarBuffer1[3] = 'M';
				CarBuffer1[4] = '2';
				
			} else if (DataRadio.sBand == 65538) {
				CarBuffer1[2] = 'F';
				CarBuffer1[3] = 'M';
				CarBuffer1[4] = '3';
				
			} else if (DataRadio.sBand == 0) {
				CarBuffer1[2] = 'A';
				CarBuffer1[3] = 'M';
				CarBuffer1[4] ='1';
				
			} else if (DataRadio.sBand == 1) {
				CarBuffer1[2] = 'A';
				CarBuffer1[3] = 'M';
				CarBuffer1[4] = '2';
				
			}
			CarBuffer1[5] = 0x20;
			if(DataRadio.sBand >= 65536 && DataRadio.sBand <= 65538){
				// FM uses two decimals, with two or three digits before the point: 8750 gives
				// "87.50Mhz" and 10170 gives "101.70Mhz".
				if( (DataRadio.sFreq/10000)==0 )
				{
					//无百位
					CarBuffer1[6] = 0x30+(DataRadio.sFreq/1000)%10;
					CarBuffer1[7] = 0x30+(DataRadio.sFreq/100)%10;
					CarBuffer1[8] = '.';
					CarBuffer1[9] = 0x30+(DataRadio.sFreq/10)%10;
					CarBuffer1[10] = 0x30+DataRadio.sFreq%10;
					CarBuffer1[11] = 'M';
					CarBuffer1[12] = 'h';
					CarBuffer1[13] = 'z';
				}
				else
				{
					//有百位
					CarBuffer1[6] = 0x30+DataRadio.sFreq/10000;
					CarBuffer1[7] = 0x30+(DataRadio.sFreq/1000)%10;
					CarBuffer1[8] = 0x30+(DataRadio.sFreq/100)%10;
					CarBuffer1[9] = '.';
					CarBuffer1[10] = 0x30+(DataRadio.sFreq/10)%10;
					CarBuffer1[11] = 0x30+DataRadio.sFreq%10;
					CarBuffer1[12] = 'M';
					CarBuffer1[13] = 'h';
					CarBuffer1[14] = 'z';
				}
				
			}else{
				// AM is always four digits with leading zeros, e.g. 531 gives "0531Khz". Only the
				// last four digits are shown.
				CarBuffer1[6] = 0x30+(DataRadio.sFreq/1000)%10;
				CarBuffer1[7] = 0x30+(DataRadio.sFreq/100)%10;
				CarBuffer1[8] = 0x30+(DataRadio.sFreq/10)%10;
				CarBuffer1[9] =0x30+DataRadio.sFreq%10;
				CarBuffer1[10] = 'K';
				CarBuffer1[11] = 'h';
				CarBuffer1[12] = 'z';

			}
	
			break;
		case 2:
			CarBuffer1[2] = 'B';
			CarBuffer1[3] = 'T';
			CarBuffer1[4] = 0x20;
			CarBuffer1[5] = 'P';
			CarBuffer1[6] = 'h';
			CarBuffer1[7] = 'o';
			CarBuffer1[8] = 'n';
			CarBuffer1[9] = 'e';
			
			break;
		case 3:
			CarBuffer1[2] = 'B';
			CarBuffer1[3] = 'T';
			CarBuffer1[4] = 0x20;
			CarBuffer1[5] = 'M';
			CarBuffer1[6] = 'u';
			CarBuffer1[7] = 's';
			CarBuffer1[8] = 'i';
			CarBuffer1[9] = 'c';
			break;

		case 5:
			CarBuffer1[2] = 'A';
			CarBuffer1[3] = 'U';
			CarBuffer1[4] = 'X';
			break;
		case 8:
		case 10:
			CarBuffer1[2] = 'M';
			CarBuffer1[3] = 'P';
			CarBuffer1[4] = '3';
			CarBuffer1[5] = 0x20;
			// Track and count are shown as four digits each, e.g. track 42 of 120 gives
			// "0042/0120".
			CarBuffer1[6] = DataMain.sTrack/1000+48;
			CarBuffer1[7] = (DataMain.sTrack%1000)/100+48;
			CarBuffer1[8] = (DataMain.sTrack%100)/10+48;
			CarBuffer1[9] = DataMain.sTrack%10+48;
			CarBuffer1[10] = '/';
			CarBuffer1[11] = DataMain.sTrackCnt/1000+48;
			CarBuffer1[12] = (DataMain.sTrackCnt%1000)/100+48;
			CarBuffer1[13] =( DataMain.sTrackCnt%100)/10+48;
			CarBuffer1[14] =DataMain.sTrackCnt%10+48;
			break;
		case 13:
			CarBuffer1[2] = 'C';
			CarBuffer1[3] = 'D';
			break;
		default:
			break;
		}
		// The screen id goes first, so the frame is one longer than the buffer: 1 + 18 = 19.
		int[] data = new int[19];
		data[0] = 0xe3;// 屏的id
		for(int i = 0; i < CarBuffer1.length; ++i){
			data[i+1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu( data);
		
	}
 
	//显示复音音乐信息帧
	public static void CarDisNormal41()
	{
		int[] CarBuffer1 = new int[10];
		for( int i = 0 ; i < 10 ;  i ++)
		{
			CarBuffer1[i] = 0x20;
		}
		
		CarBuffer1[0] = 0xC0;
		CarBuffer1[1] = 0x08;
		// CarBuffer1 is passed in before it is copied, so whatever that call writes ends up in the
		// frame.
		CarDisSourceId26(CarBuffer1);
		int[] data = new int[11];
		data[0] = 0xe3;// 屏的id
		for(int i = 0; i < CarBuffer1.length; ++i){
			data[i+1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu( data);
		// Sent after this frame has been written.
		CarDisSourceIdInfo1();
	}
	
	//显示音源信息帧
	public static void CarDisNormal42()
	{
		int[] CarBuffer1 = new int[7];

		boolean sendflag = false;
		for( int i = 0 ; i < 7 ;  i ++)
		{
			CarBuffer1[i] = 0x00;
		}
		
		CarBuffer1[0] = 0xC0;
		CarBuffer1[1] = 0x05;
		
		switch (DataMain.sAppId) {
		case 1:
			CarBuffer1[2] = 0x01; //收音
			if (DataRadio.sBand == 65536) {
				CarBuffer1[3] = 0x00;
			} else if (DataRadio.sBand == 65537) {
				CarBuffer1[3] = 0x01;
			} else if (DataRadio.sBand == 65538) {
				CarBuffer1[3] = 0x02;				
			} else if (DataRadio.sBand == 0 || DataRadio.sBand == 1) {
				CarBuffer1[3] = 0x10;
			
			}
			if(DataRadio.sBand >= 65536 && DataRadio.sBand <= 65538){
				// Frequency goes high byte first, e.g. 8750 (0x222E) gives 0x22 then 0x2E.
				// CarDisNormal43 sends the low byte first.
				CarBuffer1[4] = (DataRadio.sFreq>>8)&0xFF;
				CarBuffer1[5] = (DataRadio.sFreq)&0xFF;
			}else{
				CarBuffer1[4] = (DataRadio.sFreq>>8)&0xFF;
				CarBuffer1[5] = (DataRadio.sFreq)&0xFF;
			}
			int schannel = DataRadio.sChannel;
			// Maps the channel to 1..6 and keeps 0 as 0, e.g. 7 gives 1, 12 gives 6.
			if( (schannel % 6) == 0 && schannel != 0)
			{
				CarBuffer1[6] = 6;
			}
			else
			{
				CarBuffer1[6] = (schannel % 6);
			}

			// 频率与波段不符时不发送
			if(DataRadio.sBand == 65536 || DataRadio.sBand == 65537 || DataRadio.sBand == 65538)
			{
				// sendflag means suppress. An FM band with sFreq below 2000 or an AM band above
				// 2000 is not sent, so a frequency that doesn't fit the band never goes out.
				if(DataRadio.sFreq < 2000)
				{
					sendflag = true;
				}
			}

			if(DataRadio.sBand == 0 || DataRadio.sBand == 1)
			{
				if(DataRadio.sFreq > 2000)
				{
					sendflag = true;
				}
			}
			
			break;
		case 4:
		case 7:
			CarBuffer1[2] = 0x02;//DVD
			CarBuffer1[3] = DataDvd.sTotalTrack;
			break;
		case 5:
			CarBuffer1[2] = 0x07;
			break;
		case 8:
		case 9:
		case 10:
			CarBuffer1[2] = 0x08;//usb
			CarBuffer1[3] = DataMain.sTrack;
			break;
		case 13:
			CarBuffer1[2] = 0x02;
			break;
		default:
			CarBuffer1[2] = 0x0C;
			break;
			
		}
		int[] data = new int[8];
		data[0] = 0xe3;// 屏的id
		for(int i = 0; i < CarBuffer1.length; ++i){
			data[i+1] = CarBuffer1[i];
		}
		if(!sendflag)
		{
			ToolkitDev.writeMcu( data);
		}
	}
	
	public static void CarDisNormal43()
	{
		// Not pre-filled, so unused bytes go out as 0 rather than spaces.
		int[] CarBuffer1 = new int[10];
		CarBuffer1[0] = 0xC0;
		CarBuffer1[1] = 0x08;
		
		switch (DataMain.sAppId) {
		case 1:

			CarBuffer1[2] = 0x01;
			CarBuffer1[3] = 0x01;
			if (DataRadio.sBand == 65536) {
				CarBuffer1[4] = 0x01;
			} else if (DataRadio.sBand == 65537) {
				CarBuffer1[4] = 0x02;
			} else if (DataRadio.sBand == 65538) {
				CarBuffer1[4] = 0x03;
			} else if (DataRadio.sBand == 0 ) {
				CarBuffer1[4] = 0x11;
			} else if( DataRadio.sBand == 1)
			{
				CarBuffer1[4] = 0x12;
			}
			// Low byte first here, the reverse of CarDisNormal42; the track below is sent the same
			// way.
			CarBuffer1[5] = (DataRadio.sFreq)&0xFF;
			CarBuffer1[6] = (DataRadio.sFreq>>8)&0xFF;
			CarBuffer1[7] = DataRadio.sChannel;
			break;
		case 2:
			CarBuffer1[2] = 0x05;
			CarBuffer1[3] = 0x40;
			switch (DataBt.sPhoneState) {
			case 2:
				CarBuffer1[4] = 4;
				break;
			case 3:
				CarBuffer1[4] = 3;
				break;
			case 4:
				CarBuffer1[4] = 1;
				break;
			case 5:
				CarBuffer1[4] = 2;
				break;
			default:
				CarBuffer1[4] = 0;
				break;
			}
			break;
		case 0:
		case 3:
		case 5:
		case 6:
		case 7:
		case 11:
		case 12:
		case 13:
			CarBuffer1[2] = 0x07;
			CarBuffer1[3] = 0x00;
			break;
		case 8:
		case 10:
			CarBuffer1[2] = 0x08;//usb
			CarBuffer1[3] = 0x13;
			CarBuffer1[4] = DataMain.sTrack&0xFF;
			CarBuffer1[5] = (DataMain.sTrack>>8)&0xFF;
			break;
		default:
			CarBuffer1[2] = 0x07;
			CarBuffer1[3] = 0x00;
			break;
		}
		int[] data = new int[11];
		data[0] = 0xe3;// 屏的id
		for(int i = 0; i < CarBuffer1.length; ++i){
			data[i+1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu( data);
	}
	
	
	
	// EQ 模式显示
	public static void CarDisEQmode()
	{
		int[] CarBuffer1 = new int[4];
		CarBuffer1[0]=0x84;
		CarBuffer1[1]=0x02;
		CarBuffer1[2]=0x07;
		
		// Modes not listed leave byte 3 at 0, which is the same value mode 1 sends.
		switch (DataSound.sEqMode) {
		case 1:
			CarBuffer1[3]=0x00;
			break;
		case 2:
			CarBuffer1[3]=0x01;
			break;
		case 5:
			CarBuffer1[3]=0x02;
			break;
		case 7:
			CarBuffer1[3]=0x03;
			break;
		case 8:
			CarBuffer1[3]=0x04;
			break;
		default:
			break;
		}
		int[] data = new int[5];
		data[0] = 0xe3;// 屏的id
		for(int i = 0; i < CarBuffer1.length; ++i){
			data[i+1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu( data);
	}

	// EQ 模式名称显示（6个字符）
	public static void CarDisEQmode2()
	{
		// The name is always exactly six characters, padded with spaces; unlisted modes show
		// "CUSTOM".
		int[] CarBuffer1 = new int[9];
		CarBuffer1[0]=0x84;
		CarBuffer1[1]=0x07;
		CarBuffer1[2]=0x06;
		switch (DataSound.sEqMode) {
		case 1:
			CarBuffer1[3]='N';
			CarBuffer1[4]='O';
			CarBuffer1[5]='R';
			CarBuffer1[6]='M';
			CarBuffer1[7]='A';
			CarBuffer1[8]='L';
			break;
		case 2:
			CarBuffer1[3]='R';
			CarBuffer1[4]='O';
			CarBuffer1[5]='C';
			CarBuffer1[6]='K';
			CarBuffer1[7]=0x20;
			CarBuffer1[8]=0x20;
			break;
		case 3:
			CarBuffer1[3]='S';
			CarBuffer1[4]='O';
			CarBuffer1[5]='F';
			CarBuffer1[6]='T';
			CarBuffer1[7]=0x20;
			CarBuffer1[8]=0x20;
			break;
		case 4:
			CarBuffer1[3]='C';
			CarBuffer1[4]='L';
			CarBuffer1[5]='A';
			CarBuffer1[6]='S';
			CarBuffer1[7]='S';
			CarBuffer1[8]='I';
			break;
		case 5:
			CarBuffer1[3]=0x20;
			CarBuffer1[4]='P';
			CarBuffer1[5]='O';
			CarBuffer1[6]='P';
			CarBuffer1[7]=0x20;
			CarBuffer1[8]=0x20;
			break;
		case 6:
			CarBuffer1[3]='H';
			CarBuffer1[4]='A';
			CarBuffer1[5]='L';
			CarBuffer1[6]='L';
			CarBuffer1[7]=0x20;
			CarBuffer1[8]=0x20;
			break;
		case 7:
			CarBuffer1[3]='J';
			CarBuffer1[4]='A';
			CarBuffer1[5]='Z';
			CarBuffer1[6]='Z';
			CarBuffer1[7]=0x20;
			CarBuffer1[8]=0x20;
			break;
		case 8:
			CarBuffer1[3]='C';
			CarBuffer1[4]='I';
			CarBuffer1[5]='N';
			CarBuffer1[6]='E';
			CarBuffer1[7]='M';
			CarBuffer1[8]='A';
			break;
		default:
			CarBuffer1[3]='C';
			CarBuffer1[4]='U';
			CarBuffer1[5]='S';
			CarBuffer1[6]='T';
			CarBuffer1[7]='O';
			CarBuffer1[8]='M';
			break;
		}
		int[] data = new int[10];
		data[0] = 0xe3;// 屏的id
		for(int i = 0; i < CarBuffer1.length; ++i){
			data[i+1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu( data);
	}
	
	
	public static void CanbusWCRightAndLeft360View(int rightstate, int leftstate,int dublestate){
		if( !HandlerCanbus.has360() )
		{
			return;
		}
		{
			// While this flag is set, the method does nothing at all.
			if(rec_rightAndLeft_MCU == true)
			{
				
			}
			else
			{
				// Each active branch zeroes the other two counters, so only the most recent
				// indication keeps a non-zero counter. The start value here is 15; the release
				// checks below must compare against the same number.
				if( rightstate == 1 && leftstate == 0)
				{
					// The side's 100 ms tick is removed while the signal is held and added again
					// only on release, and only while the counter still holds its start value.
					HandlerAnalysis.remove100msTick(mUpdateRightSideVIew);
					Righttime = 15;
					Lefttime = 0;
					LeftRighttime = 0;
					ModuleMain.getInstance().turnOptions(8192,true);
				}
				else
				{
					if(Righttime == 15)
					{
						HandlerAnalysis.add100msTick(mUpdateRightSideVIew);
					}
				}

				if( leftstate == 1 && rightstate == 0)
				{
					HandlerAnalysis.remove100msTick(mUpdateLeftSideVIew);
					Lefttime = 15;
					Righttime = 0;
					LeftRighttime = 0;
					ModuleMain.getInstance().turnOptions(4096,true);
				}
				else
				{
					if(Lefttime == 15)
					{
						HandlerAnalysis.add100msTick(mUpdateLeftSideVIew);
					}
				}

				if( dublestate == 1)
				{
					HandlerAnalysis.remove100msTick(mUpdateLeftRightSideVIew);
					LeftRighttime = 15;
					Righttime = 0;
					Lefttime = 0;
					HandlerMain.update(139,  new int[]{1});
				}
				else
				{
					if( LeftRighttime == 15)
					{
						HandlerAnalysis.add100msTick(mUpdateLeftRightSideVIew);
					}
				}
			}	
		}
	}

	public static void WCCanbusRightAndLeft360View(int rightstate, int leftstate,int doublesate){
		if( !HandlerCanbus.has360() )
		{
			return;
		}
		{
			if(rec_rightAndLeft_MCU == true)
			{
				
			}
			else
			{
				// Same scheme as CanbusWCRightAndLeft360View with a start value of 5. Here both
				// inputs at 1 also count as the double indication.
				if( rightstate == 1 && leftstate == 0)
				{
					HandlerAnalysis.remove100msTick(mUpdateRightSideVIew);
					Righttime = 5;
					Lefttime = 0;
					LeftRighttime = 0;
					if( HandlerCanbus.has360() )
					{
						ModuleMain.getInstance().turnOptions(8192,true);
					}
				}
				else
				{
					if(Righttime == 5)
					{
						HandlerAnalysis.add100msTick(mUpdateRightSideVIew);
					}
				}

				if( leftstate == 1 && rightstate == 0)
				{
					HandlerAnalysis.remove100msTick(mUpdateLeftSideVIew);
					Lefttime = 5;
					Righttime = 0;
					LeftRighttime = 0;
					if( HandlerCanbus.has360() )
					{
						ModuleMain.getInstance().turnOptions(4096,true);
					}
				}
				else
				{
					if(Lefttime == 5)
					{
						HandlerAnalysis.add100msTick(mUpdateLeftSideVIew);
					}
				}

				if( ( leftstate == 1 && rightstate == 1 ) || doublesate == 1)
				{
					HandlerAnalysis.remove100msTick(mUpdateLeftRightSideVIew);
					LeftRighttime = 5;
					Righttime = 0;
					Lefttime = 0;
					if( HandlerCanbus.has360() )
					{
						HandlerMain.update(139,  new int[]{1});
					}
				}
				else
				{
					if( LeftRighttime == 5)
					{
						HandlerAnalysis.add100msTick(mUpdateLeftRightSideVIew);
					}
				}

				if( DataMain.sLeftlight != leftstate || DataMain.sRightlight != rightstate )
				{
					// The light flags come from the counters, not from the raw inputs, so a side
					// stays lit while its counter is non-zero. Notification fires only when an
					// input differs from the stored flag.
					DataMain.sLeftlight =  ( Lefttime == 0 ) ? 0 : 1 ;
					DataMain.sRightlight = ( Righttime == 0 ) ? 0 : 1 ;
					DataMain.sLeftRightlight = ( LeftRighttime == 0 ) ? 0 : 1 ;

					EventMain.NE_LEFTRIGHT_LIGHT.onNotify();
				}
			}	
		}
	}

	public static void CanbusRightAndLeft360View(int rightstate, int leftstate,int doublesate){
		
		if( !IsRightLeftEnterArmback() )
		{
			if( !HandlerCanbus.has360() )
			{
				return;
			}
		}
		{
			// 进入倒车的车型不受MCU状态限制
			if(rec_rightAndLeft_MCU == true && !IsRightLeftEnterArmback())
			{
				
			}
			else
			{
				// Start value 20 here; the release checks below must match it.
				if( rightstate == 1 && leftstate == 0)
				{
					HandlerAnalysis.remove100msTick(mUpdateRightSideVIew);
					Righttime = 20;
					Lefttime = 0;
					LeftRighttime = 0;
					if(IsRightLeftEnterArmback() )
					{
						HandlerCanbus.ArmBackCar( 1);
					}
					else if( HandlerCanbus.has360() )
					{
						ModuleMain.getInstance().turnOptions(8192,true);
					}
				}
				else
				{
					if(Righttime == 20)
					{
						HandlerAnalysis.add100msTick(mUpdateRightSideVIew);
					}
				}

				if( leftstate == 1 && rightstate == 0)
				{
					HandlerAnalysis.remove100msTick(mUpdateLeftSideVIew);
					Lefttime = 20;
					Righttime = 0;
					LeftRighttime = 0;
					if(IsRightLeftEnterArmback() )
					{
						HandlerCanbus.ArmBackCar( 1);
					}
					else if( HandlerCanbus.has360() )
					{
						ModuleMain.getInstance().turnOptions(4096,true);
					}
				}
				else
				{
					if(Lefttime == 20)
					{
						HandlerAnalysis.add100msTick(mUpdateLeftSideVIew);
					}
				}

				if( ( leftstate == 1 && rightstate == 1 ) || doublesate == 1)
				{
					HandlerAnalysis.remove100msTick(mUpdateLeftRightSideVIew);
					LeftRighttime = 20;
					Righttime = 0;
					Lefttime = 0;
					if(IsRightLeftEnterArmback() )
					{
						HandlerCanbus.ArmBackCar( 1);
					}
					else if( HandlerCanbus.has360() )
					{
						HandlerMain.update(139,  new int[]{1});
					}
				}
				else
				{
					if( LeftRighttime == 20)
					{
						HandlerAnalysis.add100msTick(mUpdateLeftRightSideVIew);
					}
				}

				if( DataMain.sLeftlight != leftstate || DataMain.sRightlight != rightstate )
				{
					DataMain.sLeftlight =  ( Lefttime == 0 ) ? 0 : 1 ;
					DataMain.sRightlight = ( Righttime == 0 ) ? 0 : 1 ;
					DataMain.sLeftRightlight = ( LeftRighttime == 0 ) ? 0 : 1 ;

					EventMain.NE_LEFTRIGHT_LIGHT.onNotify();
				}
			}	
		}
	
	}

	public static void CanbusRZCONOFFRightAndLeft360View(int rightstate, int leftstate,int doublesate){
		if( !HandlerCanbus.has360() )
		{
			return;
		}
		{
			if(rec_rightAndLeft_MCU == true)
			{
				
			}
			else
			{
				// No timers in this variant: every call sets each option, and update 139, directly
				// on or off from the current inputs.
				if( rightstate == 1 && leftstate == 0)
				{
					Righttime = 20;
					ModuleMain.getInstance().turnOptions(8192,true);
				}
				else
				{
					Righttime = 0;
					ModuleMain.getInstance().turnOptions(8192,false);
				}

				if( leftstate == 1 && rightstate == 0)
				{
					Lefttime = 20;
					ModuleMain.getInstance().turnOptions(4096,true);
				}
				else
				{
					Lefttime = 0;
					ModuleMain.getInstance().turnOptions(4096,false);
				}

				if( ( leftstate == 1 && rightstate == 1 ) || doublesate == 1)
				{
					LeftRighttime = 20;
					HandlerMain.update(139,  new int[]{1});
				}
				else
				{
					LeftRighttime = 0;
					HandlerMain.update(139,  new int[]{0});
				}

				if( DataMain.sLeftlight != leftstate || DataMain.sRightlight != rightstate )
				{
					DataMain.sLeftlight =  ( Lefttime == 0 ) ? 0 : 1 ;
					DataMain.sRightlight = ( Righttime == 0 ) ? 0 : 1 ;
					DataMain.sLeftRightlight = ( LeftRighttime == 0 ) ? 0 : 1 ;

					EventMain.NE_LEFTRIGHT_LIGHT.onNotify();
				}
			}	
		}
		
		
	}

	// 转向灯是否进入倒车画面
	public static boolean IsRightLeftEnterArmback()
	{
		// Only this one canbus id returns true.
		switch( DataCanbus.sCanbusId )
		{
		case 0x3800A0:
			return true;
		default:
			return false;
		}
	}
		
}
