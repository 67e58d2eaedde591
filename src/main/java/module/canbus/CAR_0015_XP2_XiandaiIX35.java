/*
 * Decodes CAN frames for a second vehicle adapter, which switches on the byte at offset itself
 * rather than the one after it. It maps steering keys through a small lookup table, unpacks door,
 * belt and lamp bits, and turns two temperature bytes into scaled values. When the adapter is
 * active and analysis runs on the server, a 100 ms tick sends a fixed frame while ACC is on. Each
 * ACC-on event also starts a 1 s tick that sends a short burst of ACC-state frames. cmd accepts
 * nothing, and register only replays cached values.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.main.DataMain;
import module.main.EventMain;

import util.ModuleCallbackList;

public class CAR_0015_XP2_XiandaiIX35 extends CanbusBase{
	/**
	 * register() replays only codes 0 to 97.
	 */
	public static final int U_CNT_MAX = 98;

	int CanKey = 0;
	int TemCanKey = 255;
    int[][] KeyCanKeyTable = new int[][]{
            {1,7},          //LOUDER
            {2,8},        //SMALLER
            {3,18},      //UP
            {4,12},  //DOWN
            {5,3},  //MENU
            {6,4},  //BACK
            {7,2}      //ENT
	};
    /**
     * Counts 100 ms ticks. A frame goes out once n has reached 3 and ACC is on, then n restarts at
     * 0 and is incremented to 1, so the frame repeats every third tick. While ACC is off, n keeps
     * growing, so the frame is sent on the first tick after ACC returns.
     */
    int n =0;
    private Runnable mSendCarEQ = new Runnable() {
		public void run() {
			if(((DataMain.sAccOn == 1)&(n>=3)))
			{
				ToolkitDev.writeMcu(0xe3,0x06,0x07,0x07,0x07); 
				n = 0;
			} 
			n++;
		}
	};
/**
 * Counts down the ACC-state burst. It is decremented before the check, so starting from 5 four
 * frames are sent (at 4, 3, 2 and 1) and the tick removes itself at 0.
 */
byte Recvflag = 5;
Runnable mAccOnOff = new Runnable() {
    @Override
    public void run() {
       HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
       // Reset to 5 so each ACC-on event restarts a full four-frame burst, even if an earlier
       // burst is still running.
       Recvflag = 5; 
	
    }
};
private Runnable CONTROL_CAR_ACCON = new Runnable() {
	public void run() {    	
			Recvflag --;
    		if(Recvflag>0){
    			// The payload byte is 0x00 while ACC is on and 0x01 otherwise. The octal literal
    			// 05 equals 5.
    			if(DataMain.sAccOn == 1 )
    				ToolkitDev.writeMcu(0xe3,05,0x04,0x00); 
    			else 
    				ToolkitDev.writeMcu(0xe3,05,0x04,0x01); 
    		}
    		else{
    			HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
    			Recvflag = 5; 
    		}
	}
};
    @Override
    public void onHandle(byte[] data, int offset, int length) {
        switch (data[offset] & 0xFF) {
            case 0x0://短按CAN按键
	            if(DataCanbus.isAnalysisByServer()){
	            	// Byte 3 is the press state and byte 4 the key code. Each 0x01 frame sends a
	            	// press, so a held key repeats once per frame. Unknown codes send nothing on
	            	// press.
	            	int B1 = data[offset+3];
	            	CanKey = ((data[offset + 4] & 0xFF));
	
	            	//TemCanKey keeps the table index of the last pressed key
	            	int i = 0;
	            	for (; i < KeyCanKeyTable.length; i++) {
	                    if (CanKey == KeyCanKeyTable[i][0]) {
	                        if(CanKey != 0){
	                        	TemCanKey = i;
	                        }
	                        break;
	                    }                    
	                }
	                if((B1 & 0xFF)==0x01){
	                   if(i < KeyCanKeyTable.length)
	                   {
	                	   HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);                	   
	                   }
	                }
	                else if((B1 & 0xFF) == 0x00)
	                {
	                	// The release uses the index saved at press time, then clears it to 255.
	                	if(TemCanKey < KeyCanKeyTable.length && TemCanKey != 255)
	                		HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1); 	                
	                	TemCanKey = 255;     
	                }	                   
	            }
	            break;
            case 0x21://显示的行车信息,车内温度
            {
            	//左右车门
            	int value0 = data[offset + 2];
            	HandlerCanbus.update(10, new int[]{((value0>>7)&0x1)});
            	HandlerCanbus.update(53, new int[]{((value0>>6)&0x1)});
            	//安全带
            	HandlerCanbus.update(12, new int[]{((value0>>5)&0x1)});
            	//涉闸灯
            	HandlerCanbus.update(13, new int[]{((value0>>3)&0x1)});
            	//远光灯
            	HandlerCanbus.update(14, new int[]{((value0>>2)&0x1)});
            	//告警灯
            	HandlerCanbus.update(65, new int[]{((value0>>0)&0x1)});
            	
            	//刹车灯
            	int value1 = data[offset + 3];
            	HandlerCanbus.update(18, new int[]{((value1>>7)&0x1)});
            	//雾灯
            	HandlerCanbus.update(19, new int[]{((value1>>6)&0x1)});
            	//后雾灯
            	HandlerCanbus.update(20, new int[]{((value1>>5)&0x1)});
            	//驻车灯
            	HandlerCanbus.update(21, new int[]{((value1>>0)&0xF)});            	
            	//车内温度
            	int Tj=0;
            	// The persisted boolean property swaps which of the two bytes feeds code 27 and
            	// which feeds code 28.
            	if(!(SystemProperties.getBoolean("persist.fyt.reversetemp", false))) 
            		Tj = data[offset+4] & 0xFF;
            	else Tj = data[offset+5] & 0xFF;
            	
            	// Raw 0 is reported as -2 and raw 30 as -3. Other raw values are scaled to
            	// raw*5+170, so raw 10 gives 220.
            	if(Tj==0)
            	{
            		HandlerCanbus.update(27, new int[]{ -2 });
            	}else
            	{
            		if(Tj==30)
            		{
            			HandlerCanbus.update(27, new int[]{ -3 });
            		}else{
            			 Tj = Tj*5+170;
            			HandlerCanbus.update(27, new int[]{ Tj });
            		}
            	}
            	
            	if(!(SystemProperties.getBoolean("persist.fyt.reversetemp", false))) 
            		Tj = data[offset+5] & 0xFF;
            	else Tj = data[offset+4] & 0xFF;
            	
        		if(Tj==0)
            	{
            		HandlerCanbus.update(28, new int[]{ -2 });
            	}else
            	{
            		if(Tj==30)
            		{
            			HandlerCanbus.update(28, new int[]{ -3 });
            		}else{
            			 Tj = Tj*5+170;
            			HandlerCanbus.update(28, new int[]{ Tj });
            		}
            	}
            }
            break;
            case 0x30:
            	HandlerCanbus.canbusVer(new String(data, offset + 2, length - 2));
            	break;
            default:
                break;
        }
    }

    @Override
    public void in() {
        CANBUS_INFO.mAppShow = null;
        CANBUS_INFO.mExistDoor = 0;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistRotating = 0;
        // Both the ACC subscription and the 100 ms tick depend on the server-analysis mode at the
        // moment in() runs.
        if(DataCanbus.isAnalysisByServer()){
        	EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
        	HandlerAnalysis.add100msTick(mSendCarEQ);
	    }
    }

    @Override
    public void out() {
    	// Removal is unconditional, including the 1 s burst tick, so a burst still running when
    	// the adapter is switched out is stopped.
    	EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
    	HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
    	HandlerAnalysis.remove100msTick(mSendCarEQ);
    }
    
    
    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strs) throws RemoteException {
        switch (what) {
            default:
                break;
        }
    }

    @Override
    public void register(IModuleCallback cb, int updateCode, int update) throws RemoteException {
        if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            // Pushes the cached value at once, and out-of-range codes are ignored.
            ModuleCallbackList.update(cb, updateCode, new int[]{DataCanbus.DATA[updateCode]});
        }
    }

    @Override
    public ModuleObject get(int cmd, int[] ints, float[] floats, String[] strs) throws RemoteException {
        return null;
    }
}
