/*
 * Decodes incoming frames for another vehicle type and keeps periodic output running while the
 * module is in. in() registers a one-second clock sender, a display refresher that also runs on
 * radio frequency and band changes, and an ACC-on handler; out() removes the same five
 * registrations, so the two calls must be paired. Frames carry keys from two tables, two rotary
 * knobs turned into repeated key events, bit flags stored under ids 1 to 5, and a 360-view light
 * state. register() reports the current value of ids 0 to 5.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.Time;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.canbus.analysis.TypeWC2_Data;
import module.main.EventMain;
import module.radio.EventRadio;

import util.ModuleCallbackList;

public class CAR_0337_WC2_RongWei360 extends CanbusBase {
	int CanKey;
	int CanKey2;
	/**
	 * Rows of KeyCanKeyTable and KeyCanKeyTable2 held since the last press; 255 means none and is
	 * restored after each release frame.
	 */
	int TemCanKey = 255;
	int TemCanKey2 = 255;

	// CAN key code -> system key code
	int[][] KeyCanKeyTable={
			{1,7},
			{2,8},
			{3,12},
			{4,13},
			{5,18},
			{6,26},
			{8,3},
			{9,4},
			{10,2},
			{11,2},
			{24,1},
	};

	// Second key frame: CAN key code -> system key code
	int[][] KeyCanKeyTable2={
			{1,0},
			{2,3},
			{3,4},
			{6,6},
			{9,12},
			{31,53},
			{32,1},
			{43,5},
			{44,2},
			{45,54},
			{47,5},
			{55,55},
			{69,7},
			{70,8},
	};

	/**
	 * Last absolute positions of knob 1 and knob 2 from frame 0x22; ACC on resets both to 0, so
	 * the first knob frame after it is compared against 0.
	 */
	int turnvalue = 0;
	int turnvalue2 = 0;

	

	@Override
	public void in() {
		HandlerCanbus.addSecondTick(mSendTime);	
		HandlerCanbus.addSecondTick(TypeWC2_Data.mCarDisNormal);  
        EventRadio.NE_RADIO_FREQ.addNotify(TypeWC2_Data.mCarDisNormal, 1);  
        EventRadio.NE_RADIO_BAND.addNotify(TypeWC2_Data.mCarDisNormal, 1); 
        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
        CANBUS_INFO.mAppShow = null;
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 0; 
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistRotating = 0;
	}

	@Override
	public void out() {
		HandlerCanbus.removeSecondTick(mSendTime);
		HandlerCanbus.removeSecondTick(TypeWC2_Data.mCarDisNormal);  
        EventRadio.NE_RADIO_FREQ.removeNotify(TypeWC2_Data.mCarDisNormal);  
        EventRadio.NE_RADIO_BAND.removeNotify(TypeWC2_Data.mCarDisNormal); 
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
	}

	@Override
	public void onHandle(byte[] data, int offset, int size) {
		switch (data[offset + 1]) {
		case 0x11:
            byte B1 = data[offset + 2];
            if(DataCanbus.isAnalysisByServer()){
            	byte B2 = data[offset + 4];
            	byte B3 = data[offset + 5];
                int i = 0;
                // The key byte at offset+4 picks a row and the state byte at offset+5 decides the
                // event: keyEvent(code, 0) while it is nonzero, keyEvent(code, 1) for the stored
                // row once it is zero.
                CanKey = B2&0xff;
                for(i = 0;i < KeyCanKeyTable.length;i++){
                    if(CanKey != KeyCanKeyTable[i][0])
                        continue;
                    if(CanKey != 0){
                    	TemCanKey = i;
                    }
                    break;
                }        
                if ((B3&0xff) != 0) {
                	if(i < KeyCanKeyTable.length){
                		HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);	
                	}
                }else{
                	if(TemCanKey < KeyCanKeyTable.length && TemCanKey != 255){
                		HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);   
                	}
                	TemCanKey = 255;     
                }

                int B4 = data[offset+9]&0xff;
                int B5 = data[offset+8]&0xff;
            	HandlerCanbus.HandguijNew(B4, B5, true, 0x21c);
            }
			break;
		case 0x12:
			byte B4=data[offset + 4];
        	// Bits 7 and 6 of offset+4 go to ids 1 and 2, swapped when sDriverOnRight is nonzero;
        	// bits 5 to 3 go to ids 3 to 5 either way. Example: 0xC8 with the driver on the left
        	// gives ids 1, 2 and 5 the value 1 and ids 3 and 4 the value 0.
        	if(DataCanbus.sDriverOnRight==0){
				HandlerCanbus.update(1, new int[]{B4>>7&0x01});
				HandlerCanbus.update(2, new int[]{B4>>6&0x01});	
        	}else{
        		HandlerCanbus.update(1, new int[]{B4>>6&0x01});
        		HandlerCanbus.update(2, new int[]{B4>>7&0x01});
        	}
        	
				HandlerCanbus.update(3, new int[]{B4>>5&0x01});
				HandlerCanbus.update(4, new int[]{B4>>4&0x01});
				HandlerCanbus.update(5, new int[]{B4>>3&0x01});
			break;
		case 0x1a:
        	// A persisted system property (default 0) chooses which Type1Xp1Data handler receives
        	// bits 1, 0 and 2 of offset+4, in that order.
        	if(SystemProperties.getInt("persist.fyt.leftrightlighttype", 0)==0){
        		Type1Xp1Data.CanbusRightAndLeft360View(data[offset+4]>>1&0x1,data[offset+4]>>0&0x1,data[offset+4]>>2&0x1);
        	}else{
        		Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(data[offset+4]>>1&0x1,data[offset+4]>>0&0x1,data[offset+4]>>2&0x1);
        	}
			break;
            case 0x21:
                if(DataCanbus.isAnalysisByServer()){
                    // Same held-row tracking as frame 0x11, using KeyCanKeyTable2. Example: key 31
                    // matches row 5, so a nonzero state sends keyEvent(53, 0) and the later zero
                    // state sends keyEvent(53, 1).
                    CanKey2 = data[offset+2]&0xff;
                    byte B = data[offset+3];
                    int i = 0;
                    for(i = 0;i < KeyCanKeyTable2.length;i++){
                        if(CanKey2 != KeyCanKeyTable2[i][0])
                            continue;
                        if(CanKey2 != 0){
                            TemCanKey2 = i;
                        }
                        break;
                    }
                    if ((B&0xff) != 0) {
                    	if(i < KeyCanKeyTable2.length){
                    		HandlerAnalysis.keyEvent(KeyCanKeyTable2[i][1], 0);
                    	}
                    }else{
                    	if(TemCanKey2 < KeyCanKeyTable2.length && TemCanKey2 != 255){
                    		HandlerAnalysis.keyEvent(KeyCanKeyTable2[TemCanKey2][1], 1);
                    	}
                    	TemCanKey2 = 255;
                    }

                }
                break;
            case 0x22:          	
            	if(DataCanbus.isAnalysisByServer()){
            		// s0 selects the knob and s1 is its absolute position; both are sign-extended
            		// bytes, so positions compare within -128..127.
            		int s0 = data[offset + 2];
            		int s1 = data[offset + 3];
                   switch(s0){
                     case 1:
                      // The change is sent as one keyEvent(code, 0) per step, then a single
                      // keyEvent(code, 1). Example: turnvalue 3 and s1 5 send keyEvent(7, 0)
                      // twice, then keyEvent(7, 1), and store 5; going from 3 to 1 uses code 8
                      // instead. An unchanged position sends nothing.
                      if(s1!=turnvalue){
                        if(s1>turnvalue){
                          for (int k = 0; k < s1-turnvalue; k++) {
                            HandlerAnalysis.keyEvent(7, 0);     
                          }
                          HandlerAnalysis.keyEvent(7, 1);          
                        }else if(s1<turnvalue){
                          for (int k = 0; k < turnvalue-s1; k++) {
                            HandlerAnalysis.keyEvent(8, 0);     
                          }
                          HandlerAnalysis.keyEvent(8, 1);    
                        }
                        turnvalue = s1;
                      }
          			break;
                      case 2:
                       // Knob 2 follows the same scheme with code 31 for increases and 30 for
                       // decreases.
                       if(s1!=turnvalue2){
                        if(s1>turnvalue2){
                          for (int k = 0; k < s1-turnvalue2; k++) {
                            HandlerAnalysis.keyEvent(31, 0);     
                          }
                          HandlerAnalysis.keyEvent(31, 1);          
                        }else if(s1<turnvalue2){
                          for (int k = 0; k < turnvalue2-s1; k++) {
                            HandlerAnalysis.keyEvent(30, 0);     
                          }
                          HandlerAnalysis.keyEvent(30, 1);    
                        }
                        turnvalue2 = s1;
                      }
          			break;
          	    }
        }
        break;	
		default:
			break;
		}
	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats,
			String[] strings) throws RemoteException {
		return null;
	}
	int Recvflag = 0;
	/**
	 * On ACC on, knob positions restart from 0 and CONTROL_CAR_ACCON joins the one-second tick
	 * with a countdown of 5.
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
	Runnable CONTROL_CAR_ACCON=new Runnable(){
      		@Override
		public void run(){
		// Countdown: ticks lowering the count to 4, 3, 2 and 1 each send the frame, and the tick
		// that reaches 0 removes this runnable and sets the count back to 5.
		Recvflag--;
		    if(Recvflag > 0){
      			ToolkitDev.writeMcu(227, 2, 0x24, 0x1a, 0x0d);	
      		}else{
      			HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
			Recvflag = 5;   
	  	}
      }
	};


public static final int U_CNT_MAX = 6;
	@Override
	public void register(IModuleCallback cb, int what, int type)
			throws RemoteException {
		// Only ids 0 to 5 are answered, each with its current DataCanbus.DATA value; other ids are
		// ignored.
		if(what >= 0 && what < U_CNT_MAX) {
			ModuleCallbackList.update(cb, what, new int[]{DataCanbus.DATA[what]});
		}
	}

	private Runnable mSendTime = new Runnable() {
		@Override
		public void run() {
			// Sends the local hour (0..23), minute and second on every one-second tick while the
			// module is in.
			Time time = new Time(Time.getCurrentTimezone());
			time.setToNow();
			byte time3 = (byte) time.hour;
			byte time4 = (byte) time.minute;
			byte time5 = (byte) time.second;
			ToolkitDev.writeMcu(227, 3, (byte) 0xB5, time3, time4, time5);
		}
		
	};

}
