/*
 * Turns this vehicle's CAN-box frames into key actions and climate values. When
 * DataCanbus.isAnalysisByServer() is true, onHandle reads keys from the first payload bytes and
 * climate data from offset+6 to offset+8. Otherwise it handles only frame type 0x74 at offset+1,
 * where the same climate layout starts two bytes later. keytype1 and keytype2 map one key value to
 * a single action. Static fields keep the last volume and knob bits between frames, so those keys
 * fire only when a bit changes.
 */
package module.canbus;

import android.os.RemoteException;

import bsp.HandlerBspKey;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;

import util.ModuleCallbackList;

public class CAR_0105_FYTA_DongNanV6  extends CanbusBase {
	/**
	 * Exclusive upper bound for register; ids outside 0 to 97 get no callback.
	 */
	public static final int U_CNT_MAX = 98;

	/**
	 * These fields are static, so every instance shares them and neither in() nor out() resets
	 * them; a new instance starts from whatever bits the last frame left.
	 */
	static int CarKeySelectArray=0;
	static int CarKeyVolDown = 0;
	static int CarKeyVolUp = 0;
	static int CarKeyTurnRight = 0;
	static int CarKeyTurnLeft = 0;
	
	@Override
	public void in() {
		// Of the four feature flags, only climate is marked as present, and no app list is shown.
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;
	}

	@Override
	public void out() {

	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		
	}
	
	@Override
	public ModuleObject get(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int what, int old) throws RemoteException {
		if(what>=0 && what<U_CNT_MAX)
			ModuleCallbackList.update(cb, what, new int[]{DataCanbus.DATA[what]});
	}
	@Override
	public void onHandle(byte[] cmdData, int offset, int size) {
		if(DataCanbus.isAnalysisByServer()){
        	// The chain is ordered by priority and handles at most one key per frame: a nonzero
        	// byte 0 wins over byte 1, which wins over bits 0 and 4 of byte 2, which win over the
        	// volume and knob bits.
        	if((cmdData[offset]&0xFF) != 0){
        		CarKeySelectArray =0;
        		keytype1(cmdData[offset]&0xFF);
        	  }else if((cmdData[offset+1]&0xFF) != 0){
        		CarKeySelectArray =1;
        		keytype2(cmdData[offset+1]&0xFF);
	      	}else if(((cmdData[offset+2]&0xFF)&0x1)!= 0){
	      		CarKeySelectArray =2;
	      		keytype2(0xa);
        	  }else if(((cmdData[offset+2]&0xFF)&0x10)!= 0){
	      		CarKeySelectArray =3;
        		keytype2(0x9);
        	  }else if(CarKeyVolUp != ((cmdData[offset+2]>>1)&0x1)){
        		CarKeyVolUp = ((cmdData[offset+2]>>1)&0x1);
        		HandlerAnalysis.volPlus(0);
        		HandlerAnalysis.volPlus(1);
        	  }else if(CarKeyVolDown != ((cmdData[offset+2]>>2)&0x1)){
        		CarKeyVolDown = ((cmdData[offset+2]>>2)&0x1);
        		HandlerAnalysis.volMinus(0);
        		HandlerAnalysis.volMinus(1);
        	  }else if(CarKeyTurnRight != ((cmdData[offset+3]>>5)&0x1)){
        		CarKeyTurnRight = ((cmdData[offset+3]>>5)&0x1);
        		HandlerAnalysis.canbusKeyRollRight(0);
        		HandlerAnalysis.canbusKeyRollRight(1);
        	  }else if(CarKeyTurnLeft != ((cmdData[offset+3]>>6)&0x1)){
        		CarKeyTurnLeft = ((cmdData[offset+3]>>6)&0x1);
        		  HandlerAnalysis.canbusKeyRollLeft(0);
          		HandlerAnalysis.canbusKeyRollLeft(1);
        	  }
	    	// In this mode the climate fields below are read from every frame, whichever key
	    	// branch ran.
	    	int temFlag = cmdData[offset+6]&0xFF;
	        HandlerCanbus.update(11, new int[]{((temFlag>>6) & 0x01)});
	        HandlerCanbus.update(12, new int[]{((temFlag>>4) & 0x01)});
	        HandlerCanbus.update(16, new int[]{((temFlag>>2) & 0x01)});
	        HandlerCanbus.update(15, new int[]{((temFlag>>1) & 0x01)});
	        temFlag = cmdData[offset+7]&0xFF;
	        // Bits 6-3 give 0 to 15, and the value is capped at 8; 0x5A yields 11 and is sent as
	        // 8.
	        int temV = ((0xff&temFlag)&0x7f)>>3;
	        if(temV<0) temV = 0;
	        else if(temV>8) temV=8;
	        HandlerCanbus.update(21, new int[]{temV});
	        // The low three bits pick one of five fixed patterns over ids 19, 20, 65 and 13;
	        // values 5 to 7 match no case and leave those ids unchanged.
	        switch(temFlag & 0x07)
	    	{
	    		case 0:
	    			HandlerCanbus.update(19, new int[]{0x01});
	    			HandlerCanbus.update(20, new int[]{0x00});
	    			HandlerCanbus.update(65, new int[]{0x00});
	    			HandlerCanbus.update(13, new int[]{0x00});
	    			break;
	    		case 1:
	    			HandlerCanbus.update(19, new int[]{0x01});
	    			HandlerCanbus.update(20, new int[]{0x01});
	    			HandlerCanbus.update(65, new int[]{0x00});
	    			HandlerCanbus.update(13, new int[]{0x00});
	    			break;
	    		case 2:
	    			HandlerCanbus.update(19, new int[]{0x00});
	    			HandlerCanbus.update(20, new int[]{0x01});
	    			HandlerCanbus.update(65, new int[]{0x00});
	    			HandlerCanbus.update(13, new int[]{0x00});
	    			break;
	    		case 3:
	    			HandlerCanbus.update(19, new int[]{0x00});
	    			HandlerCanbus.update(20, new int[]{0x01});
	    			HandlerCanbus.update(65, new int[]{0x01});
	    			HandlerCanbus.update(13, new int[]{0x00});
	    			break;
	    		case 4:
	    			HandlerCanbus.update(19, new int[]{0x00});
	    			HandlerCanbus.update(20, new int[]{0x00});
	    			HandlerCanbus.update(65, new int[]{0x00});
	    			HandlerCanbus.update(13, new int[]{0x01});
	    			break;
	    	}
	    	temFlag = cmdData[offset+8]&0xFF;
	    	// Only the low five bits are sent.
	    	HandlerCanbus.update(27, new int[]{(temFlag&0x1F)});
		}else{
	        // Without server analysis, only type 0x74 is handled; its climate bytes sit at
	        // offset+8 to offset+10, and no keys are decoded.
	        switch(cmdData[offset+1]){
	        case (byte)0x74:
	        	int temFlag = cmdData[offset+8]&0xFF;
		        HandlerCanbus.update(11, new int[]{((temFlag>>6) & 0x01)});
		        HandlerCanbus.update(12, new int[]{((temFlag>>4) & 0x01)});
		        HandlerCanbus.update(16, new int[]{((temFlag>>2) & 0x01)});
		        HandlerCanbus.update(15, new int[]{((temFlag>>1) & 0x01)});
		        temFlag = cmdData[offset+9]&0xFF;
		        // The same cap of 8 as in the server branch.
		        int temV = ((0xff&temFlag)&0x7f)>>3;
		        if(temV<0) temV = 0;
		        else if(temV>8) temV=8;
		        HandlerCanbus.update(21, new int[]{temV});
		        switch(temFlag & 0x07)
		    	{
		    		case 0:
		    			HandlerCanbus.update(19, new int[]{0x01});
		    			HandlerCanbus.update(20, new int[]{0x00});
		    			HandlerCanbus.update(65, new int[]{0x00});
		    			HandlerCanbus.update(13, new int[]{0x00});
		    			break;
		    		case 1:
		    			HandlerCanbus.update(19, new int[]{0x01});
		    			HandlerCanbus.update(20, new int[]{0x01});
		    			HandlerCanbus.update(65, new int[]{0x00});
		    			HandlerCanbus.update(13, new int[]{0x00});
		    			break;
		    		case 2:
		    			HandlerCanbus.update(19, new int[]{0x00});
		    			HandlerCanbus.update(20, new int[]{0x01});
		    			HandlerCanbus.update(65, new int[]{0x00});
		    			HandlerCanbus.update(13, new int[]{0x00});
		    			break;
		    		case 3:
		    			HandlerCanbus.update(19, new int[]{0x00});
		    			HandlerCanbus.update(20, new int[]{0x01});
		    			HandlerCanbus.update(65, new int[]{0x01});
		    			HandlerCanbus.update(13, new int[]{0x00});
		    			break;
		    		case 4:
		    			HandlerCanbus.update(19, new int[]{0x00});
		    			HandlerCanbus.update(20, new int[]{0x00});
		    			HandlerCanbus.update(65, new int[]{0x00});
		    			HandlerCanbus.update(13, new int[]{0x01});
		    			break;
		    	}
		    	temFlag = cmdData[offset+10]&0xFF;
		    	HandlerCanbus.update(27, new int[]{(temFlag&0x1F)});
	        	break;
	        }
		}
	}
	/**
	 * Maps a single-bit value from byte 0 to one key action with argument 0; a byte with two bits
	 * set, such as 0x03, matches no case and sends nothing.
	 */
	static void keytype1(int temp){
		 switch (temp)
		    {
		        case (byte)0x01:
		        	HandlerBspKey.bspKeyDvd(0);
		            break;
		        case (byte)0x02:
		        	HandlerAnalysis.canbusKeyN1(0);
		            break;
		        case (byte)0x04:
		        	HandlerBspKey.bspKeyRadio(0);
		            break;
		        case (byte)0x08:
		        	HandlerAnalysis.canbusKeyN2(0);
		            break;
		        case (byte)0x10:
		        	HandlerBspKey.bspKeyMode(0);
		            break;
		        case (byte)0x20:
		        	HandlerAnalysis.canbusKeyN3(0);
		            break;
		        case (byte)0x40:
	        		HandlerAnalysis.canbusKeyEQ(0);
		            break;
		        default:
		            break;
		    }
	}
	/**
	 * Maps a byte-1 value to one key action, and also handles 0x0A and 0x09, which onHandle passes
	 * for bit 0 and bit 4 of byte 2; combined bits match no case.
	 */
	static void keytype2(int temp){
		 switch (temp)
		    {
		        case (byte)0x01:
		        	HandlerAnalysis.canbusKeyN4(0);
		            break;
		        case (byte)0x02:
		        	HandlerAnalysis.canbusKeySearch(0);
		            break;
		        case (byte)0x04:
		        	HandlerAnalysis.canbusKeyN5(0);
		            break;
		        case (byte)0x08:
		        	HandlerAnalysis.canbusKeyPhone(0);
		            break;
		        case (byte)0x09:
		        	HandlerAnalysis.canbusKeyEnter(0);
		            break;
		        case (byte)0x0A:
		        	HandlerBspKey.bspKeyBlackScreen(0);
		            break;
		        case (byte)0x10:
		        	HandlerAnalysis.canbusKeyN6(0);
		            break;
		        case (byte)0x20:
		        	HandlerBspKey.bspKeyMute(0);
		            break;
		        case (byte)0x40:
		        	HandlerBspKey.bspKeyEject(0);
		            break;
	        	default:
	        		break;
		    }
	}
	
	
}
