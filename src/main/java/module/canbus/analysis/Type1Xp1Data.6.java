package module.canbus.analysis;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.radio.DataRadio;
import module.tv.DataTv;

/**
 * Builds display frames from radio, DVD, BT, TV and media state and sends them through
 * ToolkitDev.writeMcu. Every frame is 0xe3 followed by the payload buffer.
 */
public class Type1Xp1Data {


	//正常状态显示
	public static void CarDisNormal4(){
		int[] CarBuffer1 = new int[7];    
		int[] CarBuffer2;    
		
		CarBuffer1[0] = 0x84;             
		// Byte 1 is the payload length: the buffer size minus the two header bytes, so 7 gives 5.
		// Keep it in step if the buffer size changes.
		CarBuffer1[1] = 0x05;             

		CarDisSourceId(CarBuffer1);

		// An app id with no case sends the frame with only the header and source-id bytes; all
		// other bytes stay 0.
		switch (DataMain.sAppId) {
		case 1:			//RADIO
        	int tempChannel = DataRadio.sChannel;
        	int tempIndex;
        	switch(DataRadio.sBand) {
        	case 0:
        				CarBuffer1[4] = 0x03;
        		break;
        	case 1:
	    				CarBuffer1[4] = 0x04;
    				break;
        	case 65536:
        				CarBuffer1[4] = 0x00;
        				// For bands 65536..65538 the channel can carry a 65536 offset. It is
        				// stripped so that only the plain index reaches the slot math.
        				if (tempChannel >= 65536) {
							tempChannel -= 65536;
        				}
        		break;
        	case 65537:
			    		CarBuffer1[4] = 0x01;
    						if (tempChannel >= 65536) {
								tempChannel -= 65536;
	    					}
						break;
        	case 65538:
							CarBuffer1[4] = 0x02;
    						if (tempChannel >= 65536) {
								tempChannel -= 65536;
	    					}
						break;
        	}
        	tempIndex = tempChannel;
			// Preset slot from the channel index: multiples of 6 map to 6, so slots run 1..6 and 0
			// stays 0. For example, 12 gives 6 and 7 gives 1. The slot goes into bits 3..5 of the
			// band byte, so slot 6 on band code 0x03 gives 0x33.
			if (tempIndex%6== 0 && tempIndex != 0){//存储位置
	    			CarBuffer1[4] += 6 << 3;
			} else {
	    			CarBuffer1[4] += (tempIndex%6) << 3;
			}
			CarBuffer1[5]=(DataRadio.sFreq >> 8) & 0xff;     				
			CarBuffer1[6]=DataRadio.sFreq & 0xff;
			break;
		case 4:	//DVD
			tempChannel = DataDvd.sPlayTrack;
			CarBuffer1[4] = tempChannel & 0xff;     
			CarBuffer1[5] = (tempChannel >> 8) & 0xff;     				
			// Only the low two bits of the track's high byte survive, moved into bits 6..7. Track
			// 300 (0x12C) gives byte 4 = 0x2C and byte 5 = 0x40.
			CarBuffer1[5] = (CarBuffer1[5] << 6) & 0xC0;
			CarBuffer1[5] = CarBuffer1[5] & ((DataDvd.sPlayTime%3600%60 ) + 0xff) & 0xff;
			CarBuffer1[6] = (DataDvd.sPlayTime%3600/60 )& 0xff;
			break;
		case 8:
		case 10:
			tempChannel = DataMain.sTrack;
			CarBuffer1[4] = tempChannel & 0xff;     
			CarBuffer1[5] = (tempChannel >> 8) & 0xff;     				
			CarBuffer1[5] = (CarBuffer1[5] << 6) & 0xC0;
			// Minutes are added into the low six bits, and %3600 drops whole hours first. 3725 s
			// gives 2 min here and 5 s in byte 6. Minutes stay at most 59, so they never reach
			// bits 6..7.
			CarBuffer1[5] = (CarBuffer1[5]) + (DataMain.sPlayTime%3600/60 );
			CarBuffer1[6] =  (DataMain.sPlayTime%3600%60 );

			break;
		}   
		CarBuffer2 = new int[8];                         
		CarBuffer2[0] = 0xe3;
		// CarBuffer2 is CarBuffer1 shifted right by one behind 0xe3, so it must be exactly one
		// element longer.
		for (int i = 0; i < CarBuffer1.length; i++) {
			CarBuffer2[i + 1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(CarBuffer2);                     
	}
	
	
	public static void CarDisNormal5(){
		int[] CarBuffer1 = new int[16];    
		int[] CarBuffer2;    
		
		CarBuffer1[0] = 0xc6;             
		CarBuffer1[1] = 0x0e;             

		CarDisSourceId2(CarBuffer1);
		
		switch (DataMain.sAppId) {
		case 1:			//RADIO
        	int tempChannel = DataRadio.sChannel;
			if((DataRadio.sBand>=65536)&&(DataRadio.sBand<=65538)){
				if (tempChannel >= 65536) {
					tempChannel -= 65536;
				}
			}
		  
			// Bit 7 is set on the high frequency byte here. Bytes 13..14 repeat the frequency
			// without that bit.
			CarBuffer1[3] = (0x80 |(( DataRadio.sFreq >> 8) & 0xff));                    
			CarBuffer1[4] = (DataRadio.sFreq % 256) & 0xff;                     
			CarBuffer1[11] = 0;                    
			// The channel is stored whole after the offset strip, with no masking to a byte.
			CarBuffer1[12] = tempChannel;                    
			CarBuffer1[13] = (DataRadio.sFreq >> 8) & 0xff;       
			CarBuffer1[14] = (DataRadio.sFreq % 256) & 0xff;                     
			break;

		case 4:	//DVD
			tempChannel = DataDvd.sPlayTrack;
			CarBuffer1[3] = tempChannel & 0xff;     
			CarBuffer1[4] = (tempChannel >> 8) & 0xff;         
			break;
		case 8:
		case 10:
		  
			tempChannel = DataMain.sTrack;
			CarBuffer1[3] = (tempChannel >> 8) & 0xff;      
			CarBuffer1[4] = tempChannel  & 0xff;                             
			break;
		}   
		CarBuffer2 = new int[17];                         
		CarBuffer2[0] = 0xe3;
		for (int i = 0; i < CarBuffer1.length; i++) {
			CarBuffer2[i + 1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(CarBuffer2);                     

	}
	
	public static void CarDisNormal6(){

		CarDisSourceId4();
	}
	
	public static void CarDisNormal7(){
		int[] CarBuffer1 = new int[9];    
		int[] CarBuffer2;    
		
		CarBuffer1[0] = 0xc0;             
		CarBuffer1[1] = 0x07;             

		CarDisSourceId3(CarBuffer1);

		switch (DataMain.sAppId) {
		case 1:			//RADIO
        	int tempChannel = DataRadio.sChannel;
			if (DataRadio.sBand == 65536) {
							if (tempChannel >= 65536) {
								tempChannel -= 65536;
							}
							CarBuffer1[3] = 0x00;
        	}else if (DataRadio.sBand == 65537) {
							if (tempChannel >= 65536) {
								tempChannel -= 65536;
							}
							CarBuffer1[3] = 0x01;
        	}else if (DataRadio.sBand == 65538) {
							if (tempChannel >= 65536) {
								tempChannel -= 65536;
							}
							CarBuffer1[3] = 0x02;
        	}else if (DataRadio.sBand == 0) {
							CarBuffer1[3] = 0x03;
        	}else if (DataRadio.sBand == 1) {
							CarBuffer1[3] = 0x04;
        	}
		  
			CarBuffer1[4] = (DataRadio.sFreq >>8 ) & 0xff;     				
			CarBuffer1[5] = DataRadio.sFreq & 0xff;
			break;
		case 4:	//	DVD
			CarBuffer1[3] = 0xff;     
			CarBuffer1[4] = (DataDvd.sPlayTrack >> 8) & 0xff;     				
			CarBuffer1[5] = DataDvd.sPlayTrack & 0xff;
			CarBuffer1[6] =  DataDvd.sPlayTime%3600/60;
			CarBuffer1[7] =  DataDvd.sPlayTime%3600%60;
			CarBuffer1[8] = 0xff;
			break;
		case 8:
		case 10:
		  
			CarBuffer1[4] = (DataMain.sTrack >> 8) & 0xff;     				
			CarBuffer1[5] = DataMain.sTrack & 0xff;          
			CarBuffer1[6] = DataMain.sPlayTime%3600/60;
			CarBuffer1[7] = DataMain.sPlayTime%3600%60;
			break;
		}   
		CarBuffer2 = new int[10];                         
		CarBuffer2[0] = 0xe3;
		for (int i = 0; i < CarBuffer1.length; i++) {
			CarBuffer2[i + 1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(CarBuffer2);                     

	}
	
	public static void CarDisNormal8(){

		CarDisSourceId5();
		
		switch (DataMain.sAppId) {
		case 1:		//RADIO
        	int tempChannel = DataRadio.sChannel;
        	int[] CarBuffer1 = new int[6];     
        	int[] CarBuffer2;  
			CarBuffer1[0] = 0xc2;             
			CarBuffer1[1] = 0x04;             
			// A band with no case leaves byte 2 at 0.
			switch(DataRadio.sBand){
        	case 0:
				CarBuffer1[2] = 0x11;              
				break;
        	case 1:
				CarBuffer1[2] = 0x12;              
				break;
        	case 65536:
        		CarBuffer1[2] =  0x01;
        		if (tempChannel >= 65536) {
						tempChannel -= 65536;
				}
				break;
        	case 65537:
	    		CarBuffer1[2] =  0x02;
    	    	if (tempChannel >= 65536) {
					tempChannel -= 65536;
				}
				break;
        	case 65538:
				CarBuffer1[2] =  0x03;
    			if (tempChannel >= 65536) {
					tempChannel -= 65536;
				}
				break;
			}
			
			// This frame sends the frequency low byte first, unlike CarDisNormal4 and
			// CarDisNormal5.
			CarBuffer1[3] = DataRadio.sFreq & 0xff;                    
			CarBuffer1[4] = (DataRadio.sFreq >> 8)& 0xff;       
			
			if (tempChannel%6== 0 && tempChannel != 0) {
				CarBuffer1[5] = 6;                    
			} else {
				CarBuffer1[5] = tempChannel%6;                     
			}

	
			CarBuffer2 = new int[7];                         
			CarBuffer2[0] = 0xe3;
			for (int i = 0; i < CarBuffer1.length; i++) {
				CarBuffer2[i + 1] = CarBuffer1[i];
			}
			ToolkitDev.writeMcu(CarBuffer2);              
			break;
			
		case	2:						// bt
    	    CarBuffer1 = new int[3];     
    		CarBuffer1[0] = 0xc5;             
    		CarBuffer1[1] = 0x01; 
    		// A phone state with no case sends 0x00, the same value as state 0.
    		switch(DataBt.sPhoneState){
    		case 0:
				CarBuffer1[2] = 0x00;
				break;
    		case 2:
	    		CarBuffer1[2] = 0x03;
				break;
      		case 3:
       			CarBuffer1[2] = 0x02;
				break;
      		case 4:
       			CarBuffer1[2] = 0x01;
				break;
    		}
	
    		CarBuffer2 = new int[4];                         
    		CarBuffer2[0] = 0xe3;
    		for (int i = 0; i < CarBuffer1.length; i++) {
    			CarBuffer2[i + 1] = CarBuffer1[i];

    		}
    		ToolkitDev.writeMcu(CarBuffer2);  
			break;

		case	4:			// dvd
    	    CarBuffer1 = new int[6];     
    		CarBuffer1[0] = 0xc3;             
    		CarBuffer1[1] = 0x04;             
			CarBuffer1[2] = (DataDvd.sPlayTrack) & 0xff;
			// Bytes 4..5 stay 0.
			CarBuffer1[3] = (DataDvd.sTotalTrack) & 0xff;
	
    		CarBuffer2 = new int[7];                         
    		CarBuffer2[0] = 0xe3;
    		for (int i = 0; i < CarBuffer1.length; i++) {
    			CarBuffer2[i + 1] = CarBuffer1[i];

    		}
    		ToolkitDev.writeMcu(CarBuffer2);  
			break;
		case 8:
		case 10:
    	    CarBuffer1 = new int[6];     
    		CarBuffer1[0] = 0xc3;             
    		CarBuffer1[1] = 0x04;             
			CarBuffer1[2] = (DataMain.sTrack) & 0xff;
			CarBuffer1[3] = (DataMain.sTrack>>8) & 0xff;
	
    		CarBuffer2 = new int[7];                         
    		CarBuffer2[0] = 0xe3;
    		for (int i = 0; i < CarBuffer1.length; i++) {
    			CarBuffer2[i + 1] = CarBuffer1[i];

    		}
    		ToolkitDev.writeMcu(CarBuffer2);  
			break;
		// Any other source sends a zeroed 0xc3 frame.
		default:
    		ToolkitDev.writeMcu(0xe3,0xc3,0x04,0x00,0x00,0x00,0x00);
			break;
		}
	}
	
	public static void CarDisNormal9(){
		int[] CarBuffer1 = new int[10];    
		int[] CarBuffer2;    
		
		CarBuffer1[0] = 0xc0;             
		CarBuffer1[1] = 0x08;             

		CarDisSourceId4(CarBuffer1);

		switch (DataMain.sAppId) {
		case 1:	//RADIO
			int tempChannel = DataRadio.sChannel;
			if (DataRadio.sBand == 65536) {
				if (tempChannel >= 65536) {
					tempChannel -= 65536;
				}
				CarBuffer1[4] = 0x01;
			}else if (DataRadio.sBand == 65537) {
				if (tempChannel >= 65536) {
    				tempChannel -= 65536;
				}
    			CarBuffer1[4] = 0x02;
			}else if (DataRadio.sBand == 65538) {
				if (tempChannel >= 65536) {
					tempChannel -= 65536;
				}
    			CarBuffer1[4] = 0x03;
			}else if (DataRadio.sBand == 0) {
    			CarBuffer1[4] = 0x11;
			}else if (DataRadio.sBand == 1) {
    			CarBuffer1[4] = 0x12;
			}
			CarBuffer1[5] =  (DataRadio.sFreq ) & 0xff;     				
			CarBuffer1[6] =  (DataRadio.sFreq >> 8 )& 0xff;          
			if (tempChannel%6== 0 && tempChannel != 0) {
				CarBuffer1[7] = 6;                    
			} else {
				CarBuffer1[7] = tempChannel%6;                     
			}
			break;

		case 4:	//dvd
			// The DVD frame carries only what CarDisSourceId4 filled in.
			break;
		default:
			// This runs after CarDisSourceId4, so it overrides the value that call put in byte 2.
			CarBuffer1[2] = 0x07;
			break;   
		}
		CarBuffer2 = new int[11];                         
		CarBuffer2[0] = 0xe3;
		for (int i = 0; i < CarBuffer1.length; i++) {
			CarBuffer2[i + 1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(CarBuffer2);     
	}
	
	public static void CarDisNormal10(){

		int[] CarBuffer1 ;     
		int[] CarBuffer2;      
		
		CarDisSourceId6();
		
		switch (DataMain.sAppId) {
		case 1:	//RADIO
			CarBuffer1 = new int[6];     
    		CarBuffer1[0] = 0xc2;             
    		CarBuffer1[1] = 0x04;          
        	switch(DataRadio.sBand){
        	case 0:
				CarBuffer1[2] = 0x11;
				break;
        	case 1:
				CarBuffer1[2] = 0x12;
				break;
        	case 65536:
				CarBuffer1[2] =  0x01;
				break;
        	case 65537:
	    		CarBuffer1[2] =  0x02;
				break;
        	case 65538:
				CarBuffer1[2] =  0x03;
				break;
			}
		
			CarBuffer1[3] = DataRadio.sFreq& 0xff;                    
			CarBuffer1[4] = (DataRadio.sFreq>>8& 0xff);
			// The channel is used as read, without removing the 65536 offset. A 0 is sent as 6.
			CarBuffer1[5] = (DataRadio.sChannel);
			if(CarBuffer1[5] == 0x00 ){
				CarBuffer1[5] = 0x06;
			}
		
			CarBuffer2 = new int[7];                         
			CarBuffer2[0] = 0xe3;
			for (int i = 0; i < CarBuffer1.length; i++) {
				CarBuffer2[i + 1] = CarBuffer1[i];
			}

			ToolkitDev.writeMcu(CarBuffer2);  
			break;
			
		case 4:	//dvd
			CarBuffer1 = new int[8];     
    		CarBuffer1[0] = 0xc3;             
    		CarBuffer1[1] = 0x06;             
			// Bytes 4..5 stay 0.
			CarBuffer1[2] = DataDvd.sTotalTrack;  
			CarBuffer1[3] = DataDvd.sPlayTrack;   
			
			// Unlike the other frames, there is no %3600 here, so minutes can pass 59: 3725 s
			// gives 62 min 5 s.
			CarBuffer1[6] = (DataDvd.sPlayTime /60);
			CarBuffer1[7] = (DataDvd.sPlayTime %60);
			
			CarBuffer2 = new int[9];                         
			CarBuffer2[0] = 0xe3;
			for (int i = 0; i < CarBuffer1.length; i++) {
				CarBuffer2[i + 1] = CarBuffer1[i];
			}

			ToolkitDev.writeMcu(CarBuffer2);  
			break;

		// Any other source clears both the radio and the DVD frame.
		default:
    		ToolkitDev.writeMcu(0xe3,0xc2,0x04,0x00,0x00,0x00,0x00);
    		ToolkitDev.writeMcu(0xe3,0xc3,0x06,0x00,0x00,0x00,0x00,0x00,0x00);
			break;
		}   
	}
	
	public static void CarDisNormal11() {
		int[] CarBuffer1 = new int[10];    
		int[] CarBuffer2;    
		
		CarBuffer1[0] = 0x82;             
		CarBuffer1[1] = 0x08;             

		CarDisSourceId5(CarBuffer1);

		switch (DataMain.sAppId) {
		case 1:			//RADIO
    		int tempChannel = DataRadio.sChannel;
			if (DataRadio.sBand == 65536) {
				if (tempChannel >= 65536) {
					tempChannel -= 65536;
				}
				CarBuffer1[4] = 0x01;
			}else if (DataRadio.sBand == 65537) {
				if (tempChannel >= 65536) {
					tempChannel -= 65536;
				}
				CarBuffer1[4] = 0x02;
			}else if (DataRadio.sBand == 65538) {
				if (tempChannel >= 65536) {
					tempChannel -= 65536;
				}
				CarBuffer1[4] = 0x03;
			}else if (DataRadio.sBand == 0) {
				CarBuffer1[4] = 0x11;
			}else if (DataRadio.sBand == 1) {
				CarBuffer1[4] = 0x12;
			}
		                
			CarBuffer1[5] =  (DataRadio.sFreq ) & 0xff;           				
			CarBuffer1[6] =  (DataRadio.sFreq >> 8 )& 0xff;           
			if (tempChannel%6== 0 && tempChannel != 0) {
				CarBuffer1[7] = 6;                    
			} else {
				CarBuffer1[7] = tempChannel%6;                      
			}
			break;
		}   
		// Only the radio source fills bytes 4..7; any other source sends what CarDisSourceId5 set.
		CarBuffer2 = new int[11];                         
		CarBuffer2[0] = 0xe3;
		for (int i = 0; i < CarBuffer1.length; i++) {
			CarBuffer2[i + 1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(CarBuffer2);                     
	}
	
	public static void CarDisNormal12(){
		int[] CarBuffer1 = new int[7];     
		int[] CarBuffer2;     
		
		CarBuffer1[0] = 0x84;             
		CarBuffer1[1] = 0x05;             

		CarDisSourceId6(CarBuffer1);

		switch (DataMain.sAppId) {
		case 1:		//RADIO

			// Byte 4 is not written here, so it keeps the value from CarDisSourceId6.
			CarBuffer1[5] = (DataRadio.sFreq>>8) & 0xff;      				
			CarBuffer1[6] = DataRadio.sFreq & 0xff;                          
			break;

		case 4:		//DVD
			// Flags are ORed onto byte 3 as set by CarDisSourceId6. Bit 4 is set for play states 1
			// and 3, bit 0 otherwise. Random adds 0x04 and repeat adds 0x02.
			if(DataDvd.sPlayState==3||DataDvd.sPlayState==1){
				CarBuffer1[3] =(CarBuffer1[3] | (0x01 << 4));
			}else{
				CarBuffer1[3] = (CarBuffer1[3] | (0x01));
			}

			if(DataDvd.sRandom != 0){
				CarBuffer1[3] = CarBuffer1[3] | 0x04 ;     
			}
			if(DataDvd.sRepState != 0){
				CarBuffer1[3] = CarBuffer1[3] | 0x02 ;     
			}
			int tprg =DataDvd.sPlayTrack;
			// Bits 6..7 are always set by the 0xC0 OR. A track high byte above 3 shifts past bit 7
			// into the int.
			int tprg1 = ((tprg >> 8) << 6) | 0xC0;

			// The track is stored unmasked.
			CarBuffer1[4] = tprg;   
			// Seconds are masked to six bits. After %3600%60 they are 0..59, so the mask leaves
			// them unchanged.
			CarBuffer1[5] =  (tprg1)|(DataDvd.sPlayTime%3600%60 & 0x3f);        
			CarBuffer1[6] = DataDvd.sPlayTime%3600/60;
			break;
		case 8:
		case 10:
			tprg =DataMain.sTrack;
			tprg1 = ((tprg >> 8) << 6) | 0xC0;

			CarBuffer1[4] = tprg;   
			CarBuffer1[5] =  (tprg1)|(DataMain.sPlayTime%3600%60 & 0x3f);        
			CarBuffer1[6] = DataMain.sPlayTime%3600/60;
			break;
		}

		CarBuffer2 = new int[8];                         
		CarBuffer2[0] = 0xe3;
		for (int i = 0; i < CarBuffer1.length; i++) {
			CarBuffer2[i + 1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(CarBuffer2);                     
	}

	public static void CarDisNormal13(){
		int[] CarBuffer1 = new int[8]; 
		CarBuffer1[0] = 0xc0;
		CarBuffer1[1] = 0x06;   
		CarDisSourceId7(CarBuffer1);

		switch (DataMain.sAppId) {
		case 1:			//RADIO
			int tempChannel = DataRadio.sChannel;
			int tprg;
			int tprg1;
			int temp;
			int tempfre = 0x00;
			if((DataRadio.sBand<65536)||(DataRadio.sBand>65538)){
				// For other bands the frequency splits into hundreds and remainder, so 1530
				// becomes 0x15 and 0x30.
				tprg = DataRadio.sFreq/100;
				tprg1 = DataRadio.sFreq%100;
			}else{
				// For bands 65536..65538 only the last four decimal digits are split into two BCD
				// pairs. 10790 gives 07 and 90, with the leading 1 kept in tempfre.
				tprg =DataRadio.sFreq%10000/100;
				tprg1 =DataRadio.sFreq%10000%100;
				if (DataRadio.sFreq >= 10000) {
					tempfre = DataRadio.sFreq/10000;
				}
				if (tempChannel >=65536) {
					tempChannel -= 65536;
				}
			}
			CarBuffer1[5] =  HexToBcd(tprg);               			
			CarBuffer1[6] =  HexToBcd(tprg1);     
			if (tempChannel % 6 == 0 && tempChannel != 0){
				temp = 6;
			}else{
				temp = tempChannel % 6;   
			}
			// The digit above 10000 goes to bit 3 and the preset slot to bits 0..2. The result
			// then passes through HexToBcd, so tempfre 1 with slot 3 gives 11 and then 0x11.
			tprg1 = (tempfre << 3)|temp;
			CarBuffer1[4] = HexToBcd(tprg1&0xff);      
			break;
			
		case 4:		//DVD
			// Current and total track are each sent high byte first.
			tprg =DataDvd.sPlayTrack;
			tprg1 = (tprg >> 8) & 0xff;
			CarBuffer1[4] = (tprg1&0xff);      					
			CarBuffer1[5] = (tprg&0xff);      
			tprg =DataDvd.sTotalTrack;
			tprg1 = (tprg >> 8) & 0xff;
			CarBuffer1[6] = (tprg1&0xff);      					
			CarBuffer1[7] = (tprg&0xff);      
		
			break;
			
		case 8:
		case 10:
			tprg =DataMain.sTrack;
			tprg1 = (tprg >> 8) & 0xff;
			CarBuffer1[4] = (tprg1&0xff);      					
			CarBuffer1[5] = (tprg&0xff);      
			tprg =DataMain.sTrackCnt;
			tprg1 = (tprg >> 8) & 0xff;
			CarBuffer1[6] = (tprg1&0xff);      					
			CarBuffer1[7] = (tprg&0xff);      
			break;
		}
		int[] CarBuffer2;   
		CarBuffer2 = new int[9];                         
		CarBuffer2[0] = 0xe3;
		for (int i = 0; i < CarBuffer1.length; i++) {
			CarBuffer2[i + 1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(CarBuffer2);     
	}
	
	/**
	 * Encodes only the last two decimal digits: 59 gives 0x59 and 1234 gives 0x34.
	 */
	public static int HexToBcd(int IntData){
		return (((IntData % 100)/10)<< 4) | (IntData % 10);
	}

	public static void CarDisNormal14() {

	 int[] CarBuffer1=new int[6];
	 int[] CarBuffer2;  
	 CarBuffer1[0]=0x82;
	 CarBuffer1[1]=0x04;
	    
	 CarDisSourceId8(CarBuffer1);
	 
	        switch (DataMain.sAppId) {
	        case 1:			//RADIO
	        	if((DataRadio.sBand>=65536)&&(DataRadio.sBand<=65538)){
		            // These bands send the frequency divided by 10, high byte first. 10790 becomes
		            // 1079, which is 0x04 0x37.
		            int freq=(DataRadio.sFreq)/10;
		            CarBuffer1[3] = ((freq>>8)&0xff);      					
		            CarBuffer1[4] = ((freq%256)&0xff);      
	        	}else{
		            CarBuffer1[3] = ((DataRadio.sFreq>>8)&0xff);      					
		            CarBuffer1[4] = ((DataRadio.sFreq%256)&0xff);      
	        	}
	            break;  
	        case 4:			//DVD
	            CarBuffer1[3] = (((DataDvd.sPlayTrack)>>8)&0xff);      					
	            CarBuffer1[4] = ((DataDvd.sPlayTrack%256)&0xff);                         
	            break;
	        // Only this frame has a TV case.
	        case 6:		//TV
	            CarBuffer1[3] = (((DataTv.sChannel)>>8)&0xff);      					
	            CarBuffer1[4] = ((DataTv.sChannel%256)&0xff);                         
	            break;
	        case 8:
	        case 10:
	            CarBuffer1[3] = ((DataMain.sTrack>>8)&0xff);      					
	            CarBuffer1[4] = ((DataMain.sTrack%256)&0xff);                         
	            break;
	        }   
	        CarBuffer2 = new int[7];                         
	        CarBuffer2[0] = 0xe3;
	        for (int i = 0; i < CarBuffer1.length; i++) {
	            CarBuffer2[i + 1] = CarBuffer1[i];
	        }
	        ToolkitDev.writeMcu(CarBuffer2);                     
	}


}
