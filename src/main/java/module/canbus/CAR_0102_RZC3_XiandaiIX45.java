/*
 * Decodes this vehicle's CAN-box frames into key events, climate values and radar distances, and
 * keeps outgoing messages to the box running while the model is active. onHandle picks a branch
 * from the frame type byte at offset+1 and publishes results through HandlerCanbus.update,
 * HandlerAnalysis.keyEvent and the HandlerMain radar calls. in() and out() must be paired: out()
 * removes the tick and listeners that in() adds, and both act only when
 * DataCanbus.isAnalysisByServer() is true. register sends the stored DataCanbus.DATA value to a
 * new callback.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.TypeRzcData;
import module.canbus.analysis.TypeTemperture;
import module.main.HandlerMain;
import module.radio.EventRadio;
import module.sound.EventSound;

import util.ModuleCallbackList;

public class CAR_0102_RZC3_XiandaiIX45 extends CanbusBase {
    /**
     * Exclusive upper bound for register; ids 0 to 97 get their stored value, and any other id
     * gets no callback.
     */
    public static final int U_CNT_MAX = 98;
    /**
     * Raw key byte from the most recent 0x02 frame.
     */
    int CanKey = 0;
    /**
     * Row of KeyCanKeyTable for the key now held, or 0xFF when none is held; a press sets it and a
     * release uses it and clears it.
     */
    int TemCanKey = 0xFF;
    
	/**
	 * Each row maps a key byte (column 0) to the code passed to HandlerAnalysis.keyEvent (column
	 * 1); the lookup is a linear scan, so a duplicated byte would always resolve to its first row.
	 */
	int [][]KeyCanKeyTable = {
									{0x10, 2},
									{0x11, 67},
									{0x12, 68},
									{0x13, 7},
									{0x14, 8},
									{0x15, 12},
									{0x16, 18},
									{0x17, 26},
								 };
	
	public CAR_0102_RZC3_XiandaiIX45() {
	}

	@Override
	public void onHandle(byte[] cmdData, int offset, int size) {
	    int CarRadarDataType;
	    
        // The frame type sits at offset+1 and the payload starts at offset+2; unknown types have
        // no effect.
        switch(cmdData[offset+1]){
			case 0x01:	
				if(DataCanbus.isAnalysisByServer()){
		        	TypeTemperture.temperture1(cmdData[offset+2]);
				}
				break;
			case 0x02:	
	    		if(DataCanbus.isAnalysisByServer()){
	    			CanKey = (cmdData[offset+2] & 0xFF);
	    			int temI;
	    			// After the loop temI is the matching row, or KeyCanKeyTable.length if the
	    			// byte is not listed; 0x13 stops at row 3 and a press sends keyEvent(7, 0),
	    			// while 0x20 leaves temI at 8, sends nothing and keeps the earlier TemCanKey.
	    			for(temI=0;temI<KeyCanKeyTable.length;temI++){
	        			if(CanKey == KeyCanKeyTable[temI][0]){
	        				if(CanKey != 0) TemCanKey = temI;
	        				break;
	        			}
	        		}
	    			if((cmdData[offset+2] & 0xFF) != 0){//keydown
	        			if(temI < KeyCanKeyTable.length) HandlerAnalysis.keyEvent(KeyCanKeyTable[temI][1],0);
	        		}else{//keyup
	        			// The release goes to the row remembered at press time, then TemCanKey
	        			// becomes 0xFF so repeated zero frames send nothing more. Before any press
	        			// TemCanKey is 0xFF, so a first zero frame releases nothing.
	        			if((TemCanKey < KeyCanKeyTable.length) && (TemCanKey != 0xFF)){
		        			HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],1);
	        			}
	        			TemCanKey = 0xFF;
	        		}
	    		}
				break;
			case 0x03:
            {
                int temp = cmdData[offset+2] & 0xff;
                // The property swaps which payload byte feeds id 27 and which feeds id 28; the
                // second block reads the other byte, so each id gets one of the two.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false))
                    temp = cmdData[offset+3] & 0xff;
                // Raw 1 to 29 becomes temp*5+170, so 1 gives 175 and 29 gives 315; raw 0 is sent
                // as -2, raw 30 as -3 and any other value as -1.
                if(temp>0 && temp<30)
                    HandlerCanbus.update(27, new int[]{temp*5+170});
                else switch (temp){
                    case 0:
                        HandlerCanbus.update(27, new int[]{-2});
                        break;
                    case 30:
                        HandlerCanbus.update(27, new int[]{-3});
                        break;
                    default:
                        HandlerCanbus.update(27, new int[]{-1});
                        break;
                }

                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false))
                    temp = cmdData[offset+2] & 0xff;
                else
                    temp = cmdData[offset+3] & 0xff;
                if(temp>0 && temp<30)
                    HandlerCanbus.update(28, new int[]{temp*5+170});
                else switch (temp){
                    case 0:
                        HandlerCanbus.update(28, new int[]{-2});
                        break;
                    case 30:
                        HandlerCanbus.update(28, new int[]{-3});
                        break;
                    default:
                        HandlerCanbus.update(28, new int[]{-1});
                        break;
                }

                HandlerCanbus.update(21, new int[]{cmdData[offset+4] & 0xff});

                // Each bit goes to its own id as 0 or 1, from bit 7 to id 12 down to bit 0 to id
                // 11.
                byte temCtl2 = cmdData[offset+5];
                HandlerCanbus.update(12, new int[] { (temCtl2 >> 7) & 0x01 });
                HandlerCanbus.update(65, new int[] { (temCtl2 >> 6) & 0x01 });
                HandlerCanbus.update(16, new int[] { (temCtl2 >> 5) & 0x01 });
                HandlerCanbus.update(20, new int[] { (temCtl2 >> 4) & 0x01 });
                HandlerCanbus.update(19, new int[] { (temCtl2 >> 3) & 0x01 });
                HandlerCanbus.update(13, new int[] { (temCtl2 >> 2) & 0x01 });
                HandlerCanbus.update(14, new int[] { (temCtl2 >> 1) & 0x01 });
                HandlerCanbus.update(11, new int[] { (temCtl2 >> 0) & 0x01 });
            }
                break;
			case 0x4:
			{
				if(DataCanbus.isAnalysisByServer())
				{
		    		int DisVal;
		    		// Each radar byte packs three 2-bit fields: bits 7-6 for the left sensor, bits
		    		// 3-2 shared by both middle sensors and bits 1-0 for the right sensor; rear
		    		// byte 0x4E gives left 1, middle 3, right 2.
		    		int DisVal2 = cmdData[offset+3]&0xFF;//rear
					CarRadarDataType = 1;
					DisVal = ((DisVal2&0xC0)>> 6) & 0xFF;
					HandlerMain.radarRl(TypeRzcData.CarGetRadarDistance(DisVal, CarRadarDataType));

					// Type 2 applies only to the two rear middle sensors; the front block keeps
					// type 1 for all four of its sensors.
					CarRadarDataType = 2;
					DisVal = ((DisVal2&0x0C)>> 2) & 0xFF;
					HandlerMain.radarRml(TypeRzcData.CarGetRadarDistance(DisVal, CarRadarDataType));
					HandlerMain.radarRmr(TypeRzcData.CarGetRadarDistance(DisVal, CarRadarDataType));
					
					CarRadarDataType = 1;
					DisVal = ((DisVal2&0x03)>> 0) & 0xFF;
					HandlerMain.radarRr(TypeRzcData.CarGetRadarDistance(DisVal, CarRadarDataType));

		    		DisVal2 = cmdData[offset+2]&0xFF;//Front;
					CarRadarDataType = 1;
					DisVal = ((DisVal2&0xC0)>> 6) & 0xFF;
					HandlerMain.radarFl(TypeRzcData.CarGetRadarDistance(DisVal, CarRadarDataType));

					DisVal = ((DisVal2&0x0C)>> 2) & 0xFF;
					HandlerMain.radarFml(TypeRzcData.CarGetRadarDistance(DisVal, CarRadarDataType));
					HandlerMain.radarFmr(TypeRzcData.CarGetRadarDistance(DisVal, CarRadarDataType));
					
					DisVal = ((DisVal2&0x03)>> 0) & 0xFF;
					HandlerMain.radarFr(TypeRzcData.CarGetRadarDistance(DisVal, CarRadarDataType));
				}
				
			}				
				break;
        }
	}
	

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[]{
				"com.valdetra.canbus"
		};
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 0;
		if(DataCanbus.isAnalysisByServer()){//添加需要周期发送的到CAN盒的指令
	   		HandlerCanbus.addSecondTick(mCarDisNormal);
	   		EventSound.NE_VOL_SRC.addNotify(mCarDisVolume, 1);
	   		EventSound.NE_MUTE_SRC.addNotify(mCarDisVolume, 1);
	   		EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
		}
	}

	@Override
	public void out() {
		if(DataCanbus.isAnalysisByServer()){//退出当前车型的时候删除需要周期发送的到CAN盒的指令
			// Removes exactly what in() added, under the same condition, so no tick or listener
			// from this model keeps running after out().
			HandlerCanbus.removeSecondTick(mCarDisNormal);
	   		EventSound.NE_VOL_SRC.removeNotify(mCarDisVolume);
	   		EventSound.NE_MUTE_SRC.removeNotify(mCarDisVolume);
	   		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
		}
	}

	

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		
	}
	
	@Override
	public ModuleObject get(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
		// No queries are answered for this model; callers get null.
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int what, int old) throws RemoteException {
		 if(what>=0 && what<U_CNT_MAX)
			 ModuleCallbackList.update(cb, what, new int[]{DataCanbus.DATA[what]});
	}
	/**
	 * Run both by the tick and by radio frequency changes registered in in(), so either one
	 * triggers the same outgoing message.
	 */
	private Runnable mCarDisNormal = new Runnable(){
		public void run(){
			TypeRzcData.CarDisNormal3();
		}
    };
    
	private Runnable mCarDisVolume = new Runnable(){
		public void run(){
			TypeRzcData.CarDisVolume3();
		}
    };
}
