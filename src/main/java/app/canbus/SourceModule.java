/*
 * Shows the head unit's current source as text on a remote display over the MCU serial link, and
 * turns source ids received in frames into key events. While the bus is enabled, onInit hooks
 * displayTask to CanbusKeys and to radio and channel observers, and hooks volumeTask to two EQ
 * timers. sendDisplayText fills 14 character cells from global state and getSourceCode, and
 * sendVolumeText fills the same 0xE3 packet form. onRelease removes every registration. sendValues
 * turns three command ids into short MCU packets.
 */
package app.canbus;

import app.canbus2.CanbusKeys;
import app.dvd.DvdState;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.SerialDeviceSetup;
import app.radio.EventBus;
import app.radio.RadioState;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.sound.EqChannels;
import app.sound.EqState;
import app.tuner.TempState;

public class SourceModule extends BaseModule {
    public int sourceId = 0;
    /**
     * Pairs of received source id and the key code passed to CanbusKeys.sendKey; id 0 maps to key
     * -1.
     */
    public int[][] sourceMap = {{0, -1}, {1, 7}, {2, 8}, {3, 18}, {4, 12}, {5, 3}, {6, 4}, {7, 2}};
    /**
     * Row of the last nonzero source id matched by parseFrame.
     */
    public int index;

    public Runnable displayTask = new Runnable() {
        @Override
        public void run() {
            sendDisplayText();
        }
    };

    public Runnable volumeTask =  new Runnable() {
        @Override
        public void run() {
            sendVolumeText();
        }
    };

    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.optionE = 0;
        this.settings.optionF = 0;
        this.settings.optionG = 0;

        if (CanBusState.isEnabled()) {
            CanbusKeys.addCallback(this.displayTask);
            EqChannels.timerD.addObserver(this.volumeTask, 1);
            EqChannels.timerE.addObserver(this.volumeTask, 1);
            EventBus.channelA.addObserver(this.displayTask, 1);
            EventBus.channelE.addObserver(this.displayTask, 1);
            ChannelTable.channelA.addObserver(this.displayTask, 1);
        }
    }

    @Override
    public void onRelease() {
        CanbusKeys.removeCallback(this.displayTask);
        EqChannels.timerD.removeObserver(this.volumeTask);
        EqChannels.timerE.removeObserver(this.volumeTask);
        EventBus.channelA.removeObserver(this.displayTask);
        EventBus.channelE.removeObserver(this.displayTask);
        ChannelTable.channelA.removeObserver(this.displayTask);
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Only frames whose second byte is 0 carry a source, and they are ignored while the bus is
        // disabled. The id is the fifth byte.
        if (data[offset + 1] == 0 && CanBusState.isEnabled()) {
            this.sourceId = data[offset + 4] & 0xff;
            int i = 0;
            // Linear search through sourceMap. If no row matches, i ends equal to the table length
            // and no key is sent. For example, id 5 finds row {5, 3}, so key 3 is sent with 0 and
            // then with 1.
            while (true) {
                int[][] iArr = this.sourceMap;
                if (i < iArr.length) {
                    int id = this.sourceId;
                    if (id == iArr[i][0]) {
                        if (id != 0) {
                            this.index = i;
                        }
                        break;
                    }
                    i++;
                } else {
                    i = iArr.length;
                    break;
                }
            }
            if (i < this.sourceMap.length) {
                CanbusKeys.sendKey(this.sourceMap[i][1], 0);
                CanbusKeys.sendKey(this.sourceMap[i][1], 1);
            }
        }
    }

    @Override
    public void sendValues(int commandId, int[] intValues, float[] floatValues, String[] strValues) {
        switch (commandId) {
            case 0:
                sendMode(1);
                break;
            case 1:
                sendMode(2);
                break;
            case 4:
                if (intValues != null && intValues.length > 0) {
                    int value = intValues[0];
                    // Any nonzero first value is sent as 1 and zero as 0. A null or empty array
                    // sends nothing.
                    sendSetting(value != 0 ? 1 : value);
                    break;
                }
                break;
        }
    }

    // Builds the 14-character source text and sends it as an 0xE3 packet
    public void sendDisplayText() {
        int ti = 0;
        int tv = 0;
        int[] text = new int[14];

        int[] textTemp = new int[15];

        int i;

        for(i=0;i<text.length;i++)
            text[i]=' ';

        // Cells 0 and 1 are a fixed prefix. Visible text uses cells 2..13, and any cell not
        // written stays a space.
        text[0] = 0x10;
        text[1] = 0x00;

        // Case 0 and the default write the same seven characters in cells 4..10. Cases 3, 11, 12
        // and 13 leave the text blank.
        switch (DataState.currentAppId)
        {
            case  0:
                text[4] = 0x57;
                text[5] = 0x45;
                text[6] = 0x4C;
                text[7] = 0x43;
                text[8] = 0x4F;
                text[9] = 0x4D;
                text[10]= 0x45;
                break;
            case  1:
            	// Only codes 1..5 draw a band label. Any other code, including 16 when
            	// overrideMode is 1, leaves cells 2..4 blank.
            	ti = getSourceCode();
                if (ti == 1)
                {
                	text[2] = 0x46;
                	text[3] = 0x4D;
                	text[4] = 0x31;
                }
                else if(ti == 2)
                {
                	text[2] = 0x46;
                	text[3] = 0x4D;
                	text[4] = 0x32;
                }
                else if(ti == 3)
                {
                	text[2] = 0x46;
                	text[3] = 0x4D;
                	text[4] = 0x33;
                }
                else if(ti == 4)
                {
                	text[2] = 0x41;
                	text[3] = 0x4D;
                	text[4] = 0x31;
                }
                else if(ti == 5)
                {
                	text[2] = 0x41;
                	text[3] = 0x4D;
                	text[4] = 0x32;
                }
            	
                // STATION
            	tv = RadioState.band;
            	// These bands print five digits with a point before the last two, and a zero
            	// ten-thousands digit becomes a space (32) instead of '0' (48). For example, 8750
            	// prints " 87.50M".
            	if (tv >= 65536 && tv <= 65538)
            	{
            		ti = RadioState.frequency;
            		i = ti/10000 == 0 ? ti/10000+32:ti/10000+48;
                	text[6] = i;
                	text[7] = ti%10000/1000+48;
                	text[8] = ti%1000/100+48;
                	text[9] = '.';
                	text[10] = ti%100/10+48;
                	text[11] = ti%10+48;
                	text[12] = 'M';            		
            	}
            	else
            	{
            		// A zero is blanked in both the ten-thousands and thousands places. For
            		// example, 531 prints "  531K" across cells 6..11.
            		ti = RadioState.frequency;
                	i = ti/10000 == 0 ? ti/10000+32:ti/10000+48;
                	text[6] = i;
                	text[7] = ti%10000/1000 == 0 ? ti%10000/1000+32:ti%10000/1000+48;
                	text[8] = ti%1000/100+48;
                	text[9] = ti%100/10+48;
                	text[10] = ti%10+48;
                	text[11] = 'K';        		
            	}
            	
            	
                break;
            case  2:
                text[5] = 0x50;
                text[6] = 0x48;
                text[7] = 0x4F;
                text[8] = 0x4E;
                text[9] = 0x45;
                break;
            case  3:
                break;
            case  4:
            	// Nothing is drawn unless DvdState.active is nonzero. The label comes from
            	// getSourceCode codes 7, 14 and 13.
            	if (DvdState.active != 0)
            	{
                	ti = getSourceCode();
                    if (ti == 7)
                    {
                    	text[2] = 0x44;
                    	text[3] = 0x56;
                    	text[4] = 0x44;
                    }
                    else if(ti == 14)
                    {
                    	text[2] = 0x53;
                    	text[3] = 0x44;
                    	text[4] = 0x20;
                    }
                    else if(ti == 13)
                    {
                    	text[2] = 0x55;
                    	text[3] = 0x53;
                    	text[4] = 0x42;
                    }

                    // The track is cut to four digits and zero-padded, so 42 prints "0042". Play
                    // time in seconds splits into minutes mod 60 and seconds, so 125 prints "0205"
                    // in cells 10..13.
                    ti = DvdState.track%10000;
                    text[5] = ti/1000+48;
                    text[6] = ti%1000/100+48;
                    text[7] = ti%100/10+48;
                    text[8] = ti%10+48;
                    
                    
                    tv = DvdState.playTime;
                    text[9] = 0x20;                
    				ti = tv / 60 % 60;
    				text[10] = ti / 10 + 48;
    				text[11] = ti % 10 + 48;
                    
    				ti = tv % 60;
    				text[12] = ti / 10 + 48;
    				text[13] = ti % 10 + 48;
            	}
                break;
            case  5:
                text[6] = 0x41;
                text[7] = 0x55;
                text[8] = 0x58;
                break;
            case  6:
                text[2] = 0x54;
                text[3] = 0x56;
                text[4] = 0x20;
                if (TempState.status == 1)
                {
	                // The tens digit is written only when the channel is 10 or more, so channel 5
	                // leaves cell 5 a space.
	                i = TempState.channel;
	                if (i/10 > 0)
	                    text[5] = i/10+48;
	                text[6] = i%10+48;
	                text[7] = '-';
	                // The frequency is divided by 100 and printed with a point before the last two
	                // digits. For example, 5532500 becomes 55325 and prints "553.25". The
	                // ten-thousands digit appears only when it is nonzero.
	                tv = TempState.frequency/100;
	                i = tv/10000;
	                if (i > 0)
	                	text[8] = i+48;
	                i = tv%10000/1000;
	                text[9] = i+48;
	                i = tv%1000/100;
	                text[10] = i+48;
	                text[11] = '.';
	                i = tv%100/10;
	                text[12] = i+48;
	                i = tv%10/1;
	                text[13] = i+48;
                }
	            break;
            case  7:
                text[6] = 0x49;
                text[7] = 0x50;
                text[8] = 0x4F;
                text[9] = 0x44;
                break;
            case  8:
            case  9:
            	// Cases 8 and 9 share this layout, drawn only while DataState.musicActive is
            	// nonzero. Track and time are formatted as in the DVD case.
            	if (DataState.musicActive != 0)
            	{
                    text[2] = 'M';
                    text[3] = 'P';
                    text[4] = '3';

                    ti = DataState.musicTrack%10000;
                    text[5] = ti/1000+48;
                    text[6] = ti%1000/100+48;
                    text[7] = ti%100/10+48;
                    text[8] = ti%10+48;
                    tv = DataState.musicPlayTime;
                    text[9] = 0x20;
    				ti = tv / 60 % 60;
    				text[10] = ti / 10 + 48;
    				text[11] = ti % 10 + 48;
                    
    				ti = tv % 60;
                    text[12] = ti / 10 + 48;
                    text[13] = ti % 10 + 48;
            		
            	}

                break;
            case 11:
                break;
            case 12:
                break;
            case 13:
                break;
            case 14:
                text[7] = 'M';
                text[8] = 'P';
                text[9] = '5';
                break;
            default:
                text[4] = 0x57;
                text[5] = 0x45;
                text[6] = 0x4C;
                text[7] = 0x43;
                text[8] = 0x4F;
                text[9] = 0x4D;
                text[10]= 0x45;
                break;
        }
        
        // The packet is command 0xE3 followed by the 14 cells, each cast to byte.
        textTemp[0]=0xE3;
        
        for(i=0;i<text.length;i++)
            textTemp[i+1]=(byte)text[i];
        
        SerialDeviceSetup.sendMcuData(textTemp);
    }
    
    /**
     * Unknown apps and media types give 0. overrideMode 1 replaces every result with 16, which
     * draws no label in sendDisplayText.
     */
    public int getSourceCode() {
        int sourceCode = 0;
        int mode;
        switch (DataState.currentAppId)
        {
	        case  1:
	        	mode = RadioState.band;
	            if (mode == 65536)
	            	sourceCode = 1;
	            else if(mode == 65537)
	            	sourceCode = 2;
	            else if(mode == 65538)
	            	sourceCode = 3;
	            else if(mode == 0)
	            	sourceCode = 4;
	            else if(mode == 1)
	            	sourceCode = 5;
	        	break;
	        case  2:
	        case  3:
	        	sourceCode = 10;
	        	break;
	        case  4:
                mode = DvdState.mediaType;
	            if (mode == 1)
	            	sourceCode = 7;
	            else if(mode == 2)
	            	sourceCode = 14;
	            else if(mode == 3)
	            	sourceCode = 13;
	            else
	            	sourceCode = 0;
	        	break;
	        case  5:
	        	sourceCode = 12;
	        	break;
	        case  6:
	        	sourceCode = 8;
	        	break;
	        case  8:
	        case 10:
	        	sourceCode = 13;
	        	break;
	        case  7:
	        	sourceCode = 11;
	        	break;
	        default:
	        	sourceCode = 0;
        }
        
        if (DataState.overrideMode == 1)
        	sourceCode = 16;
        
        return sourceCode;
    }	    
    
    // Sends the volume level, or MUTE, as an 0xE3 text packet
    public void sendVolumeText() {
        int[] text = new int[14];

        int[] textTemp = new int[15];

        int i;

        for(i=0;i<12;i++)
            text[i]=' ';

        // Unlike in sendDisplayText, cells 12 and 13 are zero here, not spaces.
        text[12] = 0x00;
        text[13] = 0x00;
        text[0] = 0x10;
        text[1] = 0x00;

        // A value of 0 also shows MUTE. For example, 7 puts '7' in cell 8 and leaves cell 7 a
        // space, while 23 fills cells 7 and 8.
        if (EqState.loopIndex != 1 &&
        		EqState.filteredValue != 0)
        {
            text[3] = 'V';
            text[4] = 'O';
            text[5] = 'L';
            i = EqState.filteredValue;
            
            if (i >= 10)
            	text[7] = i/10+48;
            text[8] = i%10+48;
        }
        else
        {
            text[3] = 'M';
            text[4] = 'U';
            text[5] = 'T';
            text[6] = 'E';
        }

        textTemp[0]=0xE3;
        
        for(i=0;i<text.length;i++)
            textTemp[i+1]=(byte)text[i];
        
        
        SerialDeviceSetup.sendMcuData(textTemp);
    }
    
    public final void sendMode(int mode) {
    	// A fixed prefix followed by the mode, which sendValues sets to 1 or 2.
    	SerialDeviceSetup.sendMcuData(0xe3, (byte)0x6c, (byte)0x02, (byte)0x20, (byte)mode);
    }
    
    public void sendSetting(int setting) {
    	SerialDeviceSetup.sendMcuData((byte)1, (byte)0x7c, (byte)setting);
    }

    @Override
    public ModuleData queryState(int commandId, int[] intValues, float[] floatValues, String[] strValues) {
        return null;
    }

    @Override
    public void registerCallbackWithMask(Request request, int mask, int flags) {

    }
}
