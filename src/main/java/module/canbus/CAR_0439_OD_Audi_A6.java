/*
 * Decodes incoming CAN frames for one vehicle, choosing a branch by the frame's first byte: an AUX
 * state, steering and panel keys, status and climate bits, rear radar distances, a gated bit
 * group, outside temperature, a version string and a camera-view frame. Decoded values go out
 * through HandlerCanbus.update indexes, HandlerMain, HandlerAnalysis.keyEvent and
 * ModuleCallbackList. Key handling keeps state across frames, so a press frame and a later release
 * frame are paired through TemCanKey. in() registers the ACC and app-id listeners and out()
 * removes them. mCarDisNormal uses the static appId_prev to write to the MCU only when the app id
 * moves into or out of 5.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.JumpPage;
import util.ModuleCallbackList;

public class CAR_0439_OD_Audi_A6 extends CanbusBase {
	/**
	 * Equals the upper bound that register() checks before reading DataCanbus.DATA.
	 */
	public static final int U_CNT_MAX	= 98;
	int CanKey  = 0;
	/**
	 * Row index in KeyCanKeyTable of the last pressed key, or 0xff when none is pending; it
	 * survives between frames so that a release frame can send the release for the key that was
	 * pressed.
	 */
	int TemCanKey = 0xff;
	/**
	 * Static, so it is shared by all instances; starting at 255 makes the first run of
	 * mCarDisNormal record the current app id.
	 */
	static int appId_prev=255;	
	// {CAN key code, key event}
	int[][] KeyCanKeyTable = { 
			{1,7},{2,8},{3,4},{4,3},{5,18},{6,12},{7,2},{8,13},
			{12,1},{33,29},{42,32},{43,35},{44,4},{45,34},{46,33},{48,3},
			{129,31},{130,30},{145,7},{146,8},		
	};
	int AuxState=0;
	@Override
	public void onHandle(byte[] data, int offset, int size) {
		// The frame type is at data[offset], and every payload read below starts at offset+2.
		switch(data[offset]) {
		case 0x12:
			// Acts only when the state byte changes, so repeated frames with the same state do not
			// jump to the page again.
			if(AuxState!=data[offset+2]){
				AuxState=data[offset+2];
				
				// State 1 opens the AUX page unless app 5 is already shown; state 0 while app 5 is
				// shown sends a press and release of key 5, then sets app id 0.
				if(AuxState==1&&DataMain.sAppId!=5){
					JumpPage.aux();	
				}else if(AuxState==0&&DataMain.sAppId==5){
					HandlerAnalysis.keyEvent(5,0);
					HandlerAnalysis.keyEvent(5,1);	
					DataMain.sCmd.appId(0);
				}
			}			
			break;
		case 0x20: {
			// KEY
			int keyH=data[offset+2]&255;        
	       	int keyL = data[offset+3]&255;
	       	
			int i;
			// The high byte picks the key, and the low byte keyL is the press state, or for keys
			// 129, 130, 145 and 146 a repeat count.
			CanKey=keyH;
			// If no row matches, i ends equal to the table length, and the default branch uses
			// that to skip the press.
			for ( i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					if (CanKey != 0x00)
						TemCanKey = i;
					
					break;
				}
			}				
			
		   	switch(CanKey){
		   	case 5:
		   		// Key 5 acts only on keyL 1: phone state 3 or 5 sends key 26, any other state
		   		// sends key 18, each as a press and then a release.
		   		if((keyL&255)==1){
		   			switch (DataBt.sPhoneState) {
		   			case 3:
		   			case 5:
		   				HandlerAnalysis.keyEvent(26,0);
		   				HandlerAnalysis.keyEvent(26,1);
		   				break;
		   			default:		   		
		   				HandlerAnalysis.keyEvent(18,0);
		   				HandlerAnalysis.keyEvent(18,1);
		   				break;
		   			}
		   			
		   		}
		   		break;
		   	case 129:
	   			// keyL is a repeat count; for example keyL 3 sends keyEvent(31,0) three times and
	   			// then one keyEvent(31,1), while keyL 0 sends only the release.
	   			for(int m=0;m<(keyL&255);m++)
	   				HandlerAnalysis.keyEvent(31,0);
	   			HandlerAnalysis.keyEvent(31,1);
	   			break;
		   	case 130:
	   			for(int m=0;m<(keyL&255);m++)
	   				HandlerAnalysis.keyEvent(30,0);
	   			HandlerAnalysis.keyEvent(30,1);	
	   			break;
		   	case 145:
	   			for(int m=0;m<(keyL&255);m++)
		   			HandlerAnalysis.keyEvent(7,0);
		   		HandlerAnalysis.keyEvent(7,1);	
		   		break;
		   	case 146:
	   			for(int m=0;m<(keyL&255);m++)
	   				HandlerAnalysis.keyEvent(8,0);
	   			HandlerAnalysis.keyEvent(8,1);	
	   			break;
		   	default:
		   		// For example, keyH 3 with keyL 1 matches row 2 {3,4} and sends keyEvent(4,0) with
		   		// TemCanKey=2; a following keyH 0 with keyL 0 matches no row, so it sends
		   		// keyEvent(4,1) and clears TemCanKey. Any other keyL does nothing.
		   		if((keyL&255)==1){
		   			if(i<KeyCanKeyTable.length)
		   				HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1],0);
		   		}else if((keyL&255)==0){
		   			if(TemCanKey<KeyCanKeyTable.length&&TemCanKey!=0xff)
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],1);
		   			TemCanKey=0xff;
		   		}	
		   		break;
		   	}
		   	}
			break;
		case 0x21: {
			// Left signed; each field below is masked after the shift, so sign extension does not
			// reach the result.
			int byte0 = data[offset + 2];
			HandlerCanbus.update(10, new int[] { byte0 >> 7 & 1});         //ILL
			HandlerCanbus.update(11, new int[] { byte0 >> 6 & 1});         //ACC
			HandlerCanbus.update(12, new int[] { byte0 >> 5 & 1});         //Defrost request
			HandlerCanbus.update(13, new int[] { byte0 >> 4 & 1});         //Mirror fold
			HandlerCanbus.update(33, new int[] { byte0 >> 3 & 1});         //Driver seat belt
			HandlerCanbus.update(14, new int[] { byte0 >> 2 & 1});         //Brake button
			HandlerCanbus.update(15, new int[] { byte0 >> 1 & 1});         //CD in
			HandlerCanbus.update(16, new int[] { byte0 >> 0 & 1});         //AD

			int byte1 = data[offset + 3];
			HandlerCanbus.update(18, new int[] { byte1 >> 7 & 1});         //Press on AC A/C button in car air condition panel 
			HandlerCanbus.update(19, new int[] { byte1 >> 6 & 1});         //Rear window frost
			HandlerCanbus.update(20, new int[] { byte1 >> 5 & 1});         //Instrum dimmer is on 
			HandlerCanbus.update(49, new int[] { byte1 >> 4 & 1});         //TV stop
			// The dimmer level is the low 4 bits, values 0 to 15.
			HandlerCanbus.update(21, new int[] { byte1 >> 0 & 0xf});       //Dimmer level

			int byte2 = data[offset + 4];
			HandlerCanbus.update(22, new int[] { byte2 >> 7 & 1});         //Driver seat belt Warning light request
			HandlerCanbus.update(23, new int[] { byte2 >> 6 & 1});         //Passenge seat belt Warning light request
			HandlerCanbus.update(24, new int[] { byte2 >> 5 & 1});         //Keyboard light request
			HandlerCanbus.update(50, new int[] { byte2 >> 4 & 1});         //CISession
			HandlerCanbus.update(25, new int[] { byte2 >> 0 & 0xf});       //CanibusSn
	
			// Masked to 0 to 255 so the range checks below see unsigned values.
			int byte3 = data[offset + 5] & 255;
			int byte4 = data[offset + 6] & 255;
			// When this system property is true, the driver and passenger bytes are swapped before
			// decoding.
			int reversetemp = SystemProperties.getBoolean("persist.fyt.reversetemp",
					false) ? 1 : 0;
			if (reversetemp == 1) {
				byte3 = data[offset + 6] & 255;
				byte4 = data[offset + 5] & 255;
			}
			// 0 maps to -2, 0x1F maps to -3, 1 to 0x1E is passed through, and anything else maps
			// to -1; for example 0x20 gives -1.
			switch (byte3)			// Driver Temperature
			{
			case 0:
				HandlerCanbus.update(27, new int[] { -2});       //Driver temperature
				break;
			case 0x1F:
				HandlerCanbus.update(27, new int[] { -3});       //Driver temperature
				break;
			default:
				if ((byte3 >= 1) && (byte3 <= 0x1E)) {
					HandlerCanbus.update(27, new int[] { byte3});     //Driver temperature
				} else {
					HandlerCanbus.update(27, new int[] { -1});       //Driver temperature
				}
				break;
			}

			switch (byte4)			// Passenger Temperature
			{
			case 0:
				HandlerCanbus.update(28, new int[] { -2});      //Passenger temperature
				break;
			case 0x1F:
				HandlerCanbus.update(28, new int[] { -3});      //Passenger temperature
				break;
			default:
				if ((byte4 >= 1) && (byte4 <= 0x1E)) {
					HandlerCanbus.update(28, new int[] { byte4});   //Passenger temperature
				} else {
					HandlerCanbus.update(28, new int[] {  -1});      //Passenger temperature
				}
				break;
			}

			int byte5 = data[offset + 7] & 255;
			// Two 3-bit fields, bits 4 to 6 and bits 0 to 2.
			HandlerCanbus.update(29, new int[] { byte5 >> 4 & 7});        // AirMode
			HandlerCanbus.update(30, new int[] { byte5 >> 0 & 7});        // AirHeat

			break;
		}
		case 0x22:
			// The four bytes are converted to distances through CarGetRadarDistance57 in order Rl,
			// Rml, Rmr, Rr.
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance57(data[offset+2]&255));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance57(data[offset+3]&255));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance57(data[offset+4]&255));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance57(data[offset+5]&255));
			break;
		case 0x24: {
			int i = data[offset + 2] & 0xFF;
			// Bit 0 gates the frame; the other bits are published only when it is set.
			if ((i & 1) == 1) {
				// When sDriverOnRight is non-zero, bits 6 and 7 trade places between indexes 1 and
				// 2.
				if (DataCanbus.sDriverOnRight == 0) {
					HandlerCanbus.update(1, new int[] { i >> 6 & 1 });
					HandlerCanbus.update(2, new int[] { i >> 7 & 1 });
				} else {
					HandlerCanbus.update(1, new int[] { i >> 7 & 1 });
					HandlerCanbus.update(2, new int[] { i >> 6 & 1 });
				}

				HandlerCanbus.update(4, new int[] { i >> 5 & 1 });
				HandlerCanbus.update(3, new int[] { i >> 4 & 1 });
				HandlerCanbus.update(5, new int[] { i >> 3 & 1 });
				HandlerCanbus.update(0, new int[] { i >> 2 & 1 });
			}
			break;
		}
		
		case 0x27:{
			// A little-endian 16-bit value: low byte at offset+3 and high byte at offset+4.
			int outsideTemp=data[offset + 4] << 8 & 0xFF00 | data[offset + 3] & 0xFF;
			// negative 16-bit value
			boolean flag = (outsideTemp & 0x8000) != 0;
			// Sign-extended and offset by 1000; for example 0xFFFF gives -1+1000=999, and 0x0019
			// gives 25+1000=1025.
			if (flag)
				outsideTemp = (outsideTemp - 65536) + 1000;
			else
				outsideTemp += 1000;
			HandlerMain.tempOut(outsideTemp);
			break;
		}
		case 0x29:
			// Passes the two raw signed bytes, with true and 19900, to HandguijNew.
			HandlerCanbus.HandguijNew( data[offset+2], data[offset+3], true,19900);		
			break;	
		case 0x30:
			// The rest of the frame, size-2 bytes from offset+2, is decoded with the platform
			// default charset.
			HandlerCanbus.canbusVer(new String(data, offset + 2, size - 2));
			break;
		case 0x7D:
			// Subtype byte; only 0x01 is handled.
			int byte5 = data[offset + 2] & 0xFF;
			switch (byte5) {
			case 0x01:
				// Bits 3 and 4 of the next byte are passed as the two view flags, and the whole
				// byte is also sent to callbacks under code 0x419 with tag 11.
				Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((data[offset+3] >> 3) & 0x01, (data[offset+3] >> 4) & 0x01,0);
				ModuleCallbackList.update(DataCanbus.MCLS, 0x419, new int[] {11, data[offset+3] & 0xFF}, null, null);
				break;
			default:
				break;
			}
			break;
		}
	}

	public void in() {
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
		EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
		
		// Sets the capability flags for this vehicle: door, air and outside temperature on, air
		// control off.
		CANBUS_INFO.mAppShow=null;
		CANBUS_INFO.mExistDoor=1;
		CANBUS_INFO.mExistAir=1;
		CANBUS_INFO.mExistAirControl=0;
		CANBUS_INFO.mExistTempOut=1;
	}

	public void out() {
		// Removes the listeners that in() added and stops the one-second ACC tick.
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
		
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings) {
	}

	@Override
	public ModuleObject get(int updateCode, int[] ints, float[] floats,
			String[] strings) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int back) throws RemoteException {
		// Bounds updateCode to the indexes used for DataCanbus.DATA here, 0 to 97, matching U_CNT_MAX.
		if (updateCode >= 0 && updateCode < 98) {
			// Sends the current stored value to the new callback at once.
			ModuleCallbackList.update(callback, updateCode, new int[] {DataCanbus.DATA[updateCode]});
		}
	}
	private Runnable mCarDisNormal=new Runnable(){
		public void run() {
			// Writes to the MCU only on a change into app 5 (value 1) or out of it (value 0);
			// changes between other ids write nothing.
			if(appId_prev!=DataMain.sAppId){
				if(DataMain.sAppId==5)
					ToolkitDev.writeMcu(0xe3, 0x82,1,1);				
				else if(appId_prev==5)
					ToolkitDev.writeMcu(0xe3, 0x82,1,0);				
				// Stored so that repeated notices with the same app id do not write again.
				appId_prev = DataMain.sAppId;
			}
		}
	};
}
