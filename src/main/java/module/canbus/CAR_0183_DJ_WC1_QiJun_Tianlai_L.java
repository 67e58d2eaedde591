/*
 * Links one car's CAN box to the head unit, and only links the display when analysis is done by
 * the server. A one-second tick always sends the current clock to the MCU. Incoming 0x72 frames
 * become steering-key press and release events through KeyCanKeyTable. Volume, mute and radio
 * notifications build a 16-int text frame for the car display: 0xE3, then 0x0D, 0xD2, a source id
 * and twelve ASCII characters padded with spaces. A volume change shows "VOL"/"MUTE" text and arms
 * Vol_dis_cnt. The normal tick counts it down and only rewrites the source text once it reaches
 * zero.
 */
package module.canbus;

import android.os.RemoteException;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import java.util.Calendar;
import java.util.TimeZone;

import module.canbus.analysis.HandlerAnalysis;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.radio.DataRadio;
import module.radio.EventRadio;
import module.sound.DataSound;
import module.sound.EventSound;
import module.tv.DataTv;

public class CAR_0183_DJ_WC1_QiJun_Tianlai_L extends CanbusBase {
	/**
	 * Index in KeyCanKeyTable of the last matched key code, kept so a later zero code can release
	 * it; 0xff means no key is pending.
	 */
	int TemCanKey = 0xff;
	/**
	 * Runs of mCarDisNormal still to pass before source text replaces volume text; CarDisVolume
	 * sets it to 4.
	 */
	int Vol_dis_cnt = 0;
	/**
	 * Raw key code from the latest 0x72 frame.
	 */
	int CanKey = 0;
	
	// {car key code, key event code}
	int[][] KeyCanKeyTable = {
			{1, 7},
			{2, 8},
			{3, 12},
			{4, -1},
			{5, 18},
			{6, 26},
			{7, -1},
			{8, 27},
			{9, 28},
			{10, 2},
			{13, 3},
			{14, 4},
			{15, 29},
			{16, 6},
	};
    @Override
    public void in() {
        HandlerCanbus.addSecondTick(mSendTime);
        // Bits 16 to 31 of the canbus id pick the variant, so an id of 0x00020000 gives 2 and
        // marks the panorama as present.
        switch ((DataCanbus.sCanbusId >> 16) & 0xffff) {
        case 0x0002:
        	CANBUS_INFO.mExistParonama = 1;
        	break;

        default:
        	CANBUS_INFO.mExistParonama = 0;
        	break;
        }
        // Display ticks and notifications are added only under server analysis; out() removes the
        // same set under the same test, so both tests must stay in step.
        if(DataCanbus.isAnalysisByServer()){
			HandlerCanbus.addSecondTick(mCarDisNormal);
			EventSound.NE_VOL_SRC.addNotify(mCarDisVolume, 1);
			EventSound.NE_MUTE_SRC.addNotify(mCarDisVolume, 1);
			EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
			EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);
		}
    }

    @Override
    public void out() {
        HandlerCanbus.removeSecondTick(mSendTime);
        if(DataCanbus.isAnalysisByServer()){
			HandlerCanbus.removeSecondTick(mCarDisNormal);
			EventSound.NE_VOL_SRC.removeNotify(mCarDisVolume);
			EventSound.NE_MUTE_SRC.removeNotify(mCarDisVolume);
			EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
			EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
		}
    }

    @Override
    public void onHandle(byte[] data, int start, int length) {

    	// The frame type is the byte after start; data is signed, so the cases compare against
    	// byte casts.
    	switch (data[start + 1]) {
    	case (byte) 0xF0:
    		// The version text is every byte after the type, decoded with the platform default
    		// charset.
    		HandlerCanbus.canbusVer(new String(data, start + 2, length - 2));
    		break;
    	case (byte) 0x72:
    	if(DataCanbus.isAnalysisByServer()){
			// The key code sits at start+4 and is read unsigned.
			CanKey =data[start + 4] & 0xff;
			int i;
			// With no match, i ends equal to the table length and TemCanKey keeps its old index.
			for (i=0;i<KeyCanKeyTable.length;i++) {
				if(CanKey == KeyCanKeyTable[i][0]){
					TemCanKey = i;
					break;
				}
			}
			// Non-zero key code is a press, zero releases the last pressed key
			if(CanKey!=0 ){

					// Unknown codes send nothing; for example, code 5 matches index 4 and sends
					// event 18 as a press (0).
					if(i<KeyCanKeyTable.length){
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1],0);
					}
			}
			else{

				// A release is sent only if a key was matched since the last release. Resetting to
				// 0xff afterwards stops a second zero frame from releasing again.
				if(TemCanKey<KeyCanKeyTable.length&&(TemCanKey!=0xff)){
				HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],1);
				}	
				TemCanKey=0xff;
			}
    	}
    	break;
    	default:
    		break;
    	}

    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
		switch (what) {
			case 1003:
				if(ints!=null && ints.length>0)
				{
					// Null or empty ints are ignored; otherwise the low byte of ints[0] is sent as
					// the fourth byte after 0xE3, 2 and 0x6D.
					ToolkitDev.writeMcu(0xE3, 2,0x6D,  (byte) ints[0],0);
				}
				break;
		}
	}

	@Override
	public ModuleObject get(int cmd, int[] ints, float[] floats,
			String[] strings) throws RemoteException {
		return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
    }

    /**
     * Builds the same 0xE3, 2, 0x6D, value, 0 frame as cmd 1003 from an int array. The byte cast
     * makes an index of 200 arrive as -56.
     */
    void CarDJQjWcOriSideVideHandle(int index){
		int data[] = new int[5];
		int cmd[] = new int[] {
				2,
				0x6d,
				index,
				0
		};
		data[0] = 0xE3;
		for (int i = 0, len = cmd.length; i < len; i++) {
			data[i+1] = (byte)cmd[i];
		}
		ToolkitDev.writeMcu(data);
	}
	/**
	 * Runs every second and on each radio frequency or band change, so radio changes also shorten
	 * the volume display.
	 */
	private Runnable mCarDisNormal = new Runnable() {
		@Override
		public void run() {
			// Keep the volume text on the display for a few ticks before showing the source again
			if(Vol_dis_cnt>0)
			{
				Vol_dis_cnt--;
			}
			if(Vol_dis_cnt==0)
			{
				CarDisNormal();
			}
		}
	};
	/**
	 * Fired on volume and mute source changes; it redraws at once and restarts the countdown.
	 */
	private Runnable mCarDisVolume = new Runnable() {
		@Override
		public void run() {
		CarDisVolume();

		}
	};
	 private Runnable mSendTime = new Runnable() {

	        @Override
	        public void run() {
	        	
	            Time t = new Time(Time.getCurrentTimezone());

	            t.setToNow();
	            int format = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;

	            // The year is sent as an offset from 2000. Time.month counts from 0, so one is
	            // added. The hour stays 0 to 23 whatever the format flag says.
	            byte timeYear = (byte) (t.year - 2000);
	            byte timeMonth = (byte) (t.month + 1);
	            byte timeDay = (byte) t.monthDay;
	            byte timeHour = (byte) t.hour;
	            byte timeMinute = (byte) t.minute;
	            // AM_PM is 0 before noon and 1 after, read from Calendar in the default time zone.
	            byte timeAmOrPm = (byte) (Calendar.getInstance(TimeZone.getDefault()).get(Calendar.AM_PM) == 0 ? 0 : 1);
	            // Frame: 0xE3, 10, 0xCB, year, month, day, hour, minute, 24-hour flag (1 = 24h),
	            // am/pm, then three zeros.
	            ToolkitDev.writeMcu(0xE3, 10, (byte) 0xCB, timeYear, timeMonth, timeDay, timeHour, timeMinute, format, timeAmOrPm, 0, 0,0);
	        }
	    };
	    	/**
	    	 * Maps the active app, and for radio the band or for DVD the device type, to a display
	    	 * source code. Radio bands 0x10000 to 0x10002 give 1 to 3, and bands 0 and 1 give 4
	    	 * and 5. Any unmatched case returns 0.
	    	 */
	    	static byte CarDisSourceIdGet(){
	    		byte sourceid=0;
    		switch(DataMain.sAppId){
    		case 0:
    			sourceid=9;
    			break;
    		case 1:
    			if(DataRadio.sBand-0x10000==0)
    				sourceid=1;
    			else if(DataRadio.sBand-0x10000==1)
    				sourceid=2;
    			else if(DataRadio.sBand-0x10000==2)
    				sourceid=3;
    			else if(DataRadio.sBand==0)
    				sourceid=4;
    			else if(DataRadio.sBand==1)
    				sourceid=5;
    			break;
    		case 4:
    			if(DataDvd.sDeviceType == 1)
    				sourceid=7;
    			else if(DataDvd.sDeviceType == 2)
    				sourceid=14;
    			else if(DataDvd.sDeviceType == 3)
    				sourceid=13;
    			
    			break;
    		case 5:
    			sourceid=12;
    			break;
    		case 6:
    			sourceid=8;
    			break;
    		case 7:
    			sourceid=11;
    			break;
    		case 8:
        		sourceid=13;
    			break;
    			case 10:
    				sourceid=13;
    				break;
    		case 2:
    			sourceid=10;
    			break;
    		case 3:
    			sourceid=10;
    			break;
    		}
    		// Reversing overrides the source shown
    		if(DataMain.sHostBackcar==1)
    			sourceid=16;
    		return sourceid;
    	}
	    static void CarDisNormal(){
	    	// The 15-byte payload starts as all spaces, so any field left unset shows blank.
	    	int[] cmds = new int[15];
					
	    	for (int i = 0; i < cmds.length; i++) {
				cmds[i] = (byte) 0x20;
			}
			cmds[0] = 0x0D;
			cmds[1] = (byte) 0xD2;
			cmds[2] = CarDisSourceIdGet();
			int[] cmddjqjwc =null;
    		switch(DataMain.sAppId){
    				case 0:
    					break;
					case 1:
						// Bands other than 0x10000 to 0x10002 show five digits with no point. For
						// example, sFreq 1530 gives a blank, '1', '5', '3', '0' in slots 6 to 10.
						if(DataRadio.sBand-0x10000!=0&&1!=DataRadio.sBand-0x10000&&2!=DataRadio.sBand-0x10000)
						{
							cmds[3] = 0x30;
							// Preset character: channel 4 or 8 gives '6', and channel 3 gives '3'
							// from (3 % 6) + '0'.
							if ((DataRadio.sChannel & 0x03) == 0
									&& (DataRadio.sChannel & 0xff) != 0) {
								cmds[4] = (byte) 0x36;
							} else {
								cmds[4] = (byte)(((DataRadio.sChannel & 0xff) % 6) + 0x30);
							}
							if (cmds[4] == 0) {
								cmds[4] = 0x36;
							}

							cmds[6] = (byte) ((DataRadio.sFreq / 10000) == 0 ? DataRadio.sFreq / 10000 + 0x20 : DataRadio.sFreq / 10000 +0x30);
							cmds[7] = (byte) (((DataRadio.sFreq % 10000) / 1000) == 0 ? (DataRadio.sFreq % 10000) / 1000 + 0x20 : (DataRadio.sFreq % 10000) / 1000+0x30);
							cmds[8] = (byte) (((DataRadio.sFreq % 1000) / 100) + 0x30);
							cmds[9] = (byte) (((DataRadio.sFreq % 100) / 10)+0x30);
							cmds[10] = (byte)((DataRadio.sFreq % 10)+0x30);
						}
						else
						{
							cmds[3] = 0x30;
							if ((DataRadio.sChannel & 0x03) == 0
									&& (DataRadio.sChannel & 0xff) != 0) {
								cmds[4] = (byte) 0x36;
							} else {
								cmds[4] = (byte)(((DataRadio.sChannel & 0xff) % 6) + 0x30);
							}
							if (cmds[4] == 0) {
								cmds[4] = 0x36;
							}
							// Bands 0x10000 to 0x10002 show a point before the last digit. For
							// example, sFreq 10170 gives "101.7" in slots 6 to 10.
							cmds[6] = (byte) ((DataRadio.sFreq / 10000) == 0 ? DataRadio.sFreq / 10000 + 0x20 : DataRadio.sFreq / 10000 +0x30);
							cmds[7] = (byte) (((DataRadio.sFreq % 10000) / 1000)+0x30);
							cmds[8] = (byte) (((DataRadio.sFreq % 1000) / 100) + 0x30);
							cmds[9] = 0x2e;
							cmds[10] = (byte) (((DataRadio.sFreq % 100) / 10) +0x30);
						}

						break;
    			case 4:
    				// Shown only when the disc has tracks: a three-digit track, a blank, then
    				// minutes and seconds as four digits. Track 7 at 125 s gives "007 0205".
    				if(DataDvd.sTotalTrack!=0)
    				{
    					cmds[3] = (byte) ((DataDvd.sPlayTrack / 100) % 10 + 0x30);
    					cmds[4] = (byte) ((DataDvd.sPlayTrack / 10) % 10 + 0x30);
    					cmds[5] = (byte) (DataDvd.sPlayTrack % 10 + 0x30);
    					cmds[6] = 0x20;
    					cmds[7] = (byte) (((DataDvd.sPlayTime / 60) / 10) + 0x30);
    					cmds[8] = (byte) (((DataDvd.sPlayTime / 60) % 10) + 0x30);
    					cmds[9] = (byte) (((DataDvd.sPlayTime % 60) / 10) + 0x30);
    					cmds[10] = (byte) (((DataDvd.sPlayTime % 60) % 10) + 0x30);
    					
    				}
    				break;
    			case 6:
    				// Only TV type 1 is drawn. The tens digit stays blank below channel 10, and
    				// sFreq is divided by 100 and shown with a point before the last two digits.
    				// Channel 5 with sFreq 4825000 gives " 5-482.50".
    				if (DataTv.sTvType == 1) {
    					int charlong=0;	
    					if((DataTv.sChannel/10)>0)
    					{
    						cmds[3]=(byte) ((DataTv.sChannel/10)+0x30);								}
    					
    					cmds[4]=(byte) ((DataTv.sChannel%10)+0x30);
    					cmds[5]=0x2d;
    					charlong=DataTv.sFreq/100;
    					if((charlong/10000)>0)
    					{
    						cmds[6]=(byte) ((charlong/10000)+0x30);
    					}
    					cmds[7]=(byte) (((charlong%10000)/1000)+0x30);
    					cmds[8]=(byte) (((charlong%1000)/100)+0x30);
    					cmds[9]=0x2e;
    					cmds[10]=(byte) (((charlong%100)/10)+0x30);	
    					cmds[11]=(byte) (((charlong%10)/1)+0x30);
    					}
    				break;
    				case 8:
    					// Apps 8 and 9 use the shared track and play time from DataMain in the
    					// same layout as DVD.
    					if(DataMain.sTrackCnt!=0)
    					{
    						cmds[3] = (byte) ((DataMain.sTrack / 100) % 10 + 0x30);
    						cmds[4] = (byte) ((DataMain.sTrack / 10) % 10 + 0x30);
    						cmds[5] = (byte) (DataMain.sTrack % 10 + 0x30);
    						cmds[6] = 0x20;
    						cmds[7] = (byte) (((DataMain.sPlayTime / 60) / 10) + 0x30);
    						cmds[8] = (byte) (((DataMain.sPlayTime / 60) % 10) + 0x30);
    						cmds[9] = (byte) (((DataMain.sPlayTime % 60) / 10) + 0x30);
    						cmds[10] = (byte) (((DataMain.sPlayTime % 60) % 10) + 0x30);
    					}
    					break;
					case 9:
						if(DataMain.sTrackCnt!=0)
						{
							cmds[3] = (byte) ((DataMain.sTrack / 100) % 10 + 0x30);
							cmds[4] = (byte) ((DataMain.sTrack / 10) % 10 + 0x30);
							cmds[5] = (byte) (DataMain.sTrack % 10 + 0x30);
							cmds[6] = 0x20;
							cmds[7] = (byte) (((DataMain.sPlayTime / 60) / 10) + 0x30);
							cmds[8] = (byte) (((DataMain.sPlayTime / 60) % 10) + 0x30);
							cmds[9] = (byte) (((DataMain.sPlayTime % 60) / 10) + 0x30);
							cmds[10] = (byte) (((DataMain.sPlayTime % 60) % 10) + 0x30);
						}
						break;
    			}
    		// The payload goes after the 0xE3 lead byte. The copy stops at 15 so it fits the
    		// 16-int frame, and each value is cast to a signed byte.
    		cmddjqjwc = new int[16];
    		cmddjqjwc[0] = 0xE3;
    		for (int i = 0, len = cmddjqjwc.length > 15 ? 15 : cmddjqjwc.length; i < len; i++) {
    			cmddjqjwc[i+1] = (byte)cmds[i];
    		}
    		ToolkitDev.writeMcu(cmddjqjwc);
    }
    	void CarDisVolume(){
    		int[] cmds = new int[15];
  		// Arms the countdown so the next four runs of mCarDisNormal leave this volume text in
  		// place.
  		Vol_dis_cnt =4;
  		for (int i = 0; i < cmds.length; i++) {
				cmds[i] = (byte) 0x20;
			}
		cmds[0] = 0x0D;
		cmds[1] = (byte) 0xD2;
		cmds[2] = CarDisSourceIdGet(); 	 
		
			// "MUTE" when muted or at zero volume, otherwise "VOL" with the level
			if(DataSound.sMuteSrc==1||DataSound.sVolDst==0)
			{		
			cmds[3] = 0x4D;
			cmds[4] = (byte) 0x55;
			cmds[5] = (byte) 0x54;
			cmds[6] = (byte) 0x45;
			}
			else
			{
				cmds[3] = 0x56;
	    		cmds[4] = 0x4f;
	    		cmds[5] = 0x4c;
		    	// Volume 25 puts '2' in slot 7 and '5' in slot 8; volume 7 leaves slot 7 blank.
		    	if((DataSound.sVolDst )>=10)
		    		cmds[7] = (byte) ((DataSound.sVolDst / 10) + 0x30);
		    	cmds[8] = (byte) ((DataSound.sVolDst % 10) + 0x30);
				
			}
			int[] cmddjqjwc =null;
    		cmddjqjwc = new int[16];
    		cmddjqjwc[0] = 0xE3;
    		for (int i = 0, len = cmddjqjwc.length > 15 ? 15 : cmddjqjwc.length; i < len; i++) {
    			cmddjqjwc[i+1] = (byte)cmds[i];
    		}
    		ToolkitDev.writeMcu(cmddjqjwc);
		
    	}
}
