/*
 * Turns frames from the vehicle bus into parameter updates, key events and climate values, and
 * sends clock and settings bytes back to the MCU. parseFrame switches on the type byte at src[i]
 * and reads the payload from src[i + 2] onward. onInit queues timeSyncTask and onRelease removes
 * it again. sendValues forwards page values over the same MCU channel. The fields mode and
 * currentIndex carry state between key frames, so a press reported in one frame is paired with a
 * release in a later frame.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.Time;
import app.commands.BusSender;
import app.commands.CanbusState;
import app.context.AirControl;
import app.context.SourceState;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.util.ModuleCallbackList;
import protocol.SerialDeviceSetup;

public class CanbusModule12 extends BaseModule {
	/**
	 * Low byte of the value byte from the last 0x21/0x22 frame; it selects the branch in the key
	 * handling below.
	 */
	public int mode = 0x0;
	// Pairs of (received key code, key code to send)
	public int[][] codeTable = {
			{0x01, 0x07},
			{0x02, 0x08},
			{0x07, 0x02},
			{0x09, 0x12},
			{0x0A, 0x1A},
			{0x0B, 0x03},
			{0x0C, 0x04},
			{0x0D, 0x0D},
			{0x0E, 0x0C},
			{0x10, 0x15},
			{0x11, 0x00},
			{0x12, 0x07},
			{0x13, 0x08},
			{0x14, 0x12},
			{0x15, 0x01},
			{0x16, 0x26},
			{0x17, 0x06},
			{0x18, 0x05},
			{0x19, 0x05},
			{0x1A, 0x20},
			{0x1B, 0x21},
			{0x20, 0x3E}
	};
	
	/**
	 * Row of codeTable whose key was last pressed; set to 255 after a release so a second release
	 * sends nothing. Row 0 is a valid index.
	 */
	public int currentIndex;
	
	public Runnable timeSyncTask = new Runnable() {
		
		@Override
		public void run() {
		 Time localtime = new Time(Time.getCurrentTimezone());  
         localtime.setToNow();  
         // Sends the local hour (0-23) and minute (0-59) under command 0x83, the same command
         // sendValues uses for page 0.
         SerialDeviceSetup.sendMcuData(227, 0x83, 3, 3, (byte) localtime.hour, (byte) localtime.minute);
         int i = CanBusState.lastSource;
         // Only these two source values send the 0xEE flag (1 or 0); any other source sends no
         // flag.
         if (i == 13369799) {
        	 SerialDeviceSetup.sendMcuData(227, 0xEE, 1, 1);
         }else if (i == 14156228) {
        	 SerialDeviceSetup.sendMcuData(227, 0xEE, 1, 0);
         }
		}
	};



	@Override
	public void onInit() {
		settings.allowedPackages=new String[]{"com.valdetra.canbus"};
		settings.enabled=1;
		settings.visible=1;
		settings.priority=0;
		settings.autoStart=1;
		
		// Paired with removeFromQueueJ in onRelease.
		CanbusFactory.addToQueueJ(timeSyncTask);
	}
	
	@Override
	public void sendValues(int pageIndex, int[] byteVars, float[] floatVars, String[] arrayOfString) {
		// Pages other than 0 and 1 are ignored. Callers must pass at least three values for page 0
		// and two for page 1, because the null/empty check does not test the length.
		switch (pageIndex) {
		case 0:
			if ((byteVars == null) || (byteVars.length <= 0))
				break;
			SerialDeviceSetup.sendMcuData(227, 0x83, 3, byteVars[0], byteVars[1], byteVars[2]);
			break;
		case 1:
			if ((byteVars == null) || (byteVars.length <= 0))
				break;
			SerialDeviceSetup.sendMcuData(227, 0x84, 2, byteVars[0], byteVars[1]);
			break;
		}
	}
	
	@Override
	public void parseFrame(byte[] src, int i, int len) {
		// len counts bytes from src[i], and the payload starts two bytes later.
		switch(src[i]){
		case 0x31:
			// Splits the byte into nibbles, and params 99 and 101 both get the high nibble. For
			// example, 0x5A gives 99=5, 100=10, 101=5.
			CanbusFactory.sendParam(99, (src[i + 2] >> 0x4) & 0xF);
			CanbusFactory.sendParam(100, (src[i + 2] >> 0x0) & 0xF);
			CanbusFactory.sendParam(101, (src[i + 2] >> 0x4) & 0xF);
			break;
		case 0x30:
			CanbusFactory.sendSteerAngleSigned16(src[i + 3],src[i + 2],false,5500);
			break;
		case (byte)0x7f:
			// Decodes len-2 bytes with the platform default charset.
			CanbusFactory.setDisplayName(new String(src, i +2, len -2));
			break;
		case (byte)0x7D:
			// Only subtype 1 is handled: bits 3 and 4 go to applyLightStates, and the full
			// unsigned byte is dispatched with tag 11.
			switch(src[i+2]){
			case 1:
				CanbusState.applyLightStates((src[i + 3] >> 0x3) & 0x1,
						(src[i + 3] >> 0x4) & 0x1, 0);
				ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 0x419, new int[] { 11, src[i + 3] & 0xff }, null, null);
				break;
			}
			break;
		case 0x28:
			// reverseFlag swaps which of bits 6 and 7 feed params 1 and 2. For example, 0x40 gives
			// param1=1 when the flag is 0 and param2=1 otherwise.
			if (CanBusState.reverseFlag == 0) {
				CanbusFactory.sendParam(1, (src[i + 2] >> 0x6) & 0x1);
				CanbusFactory.sendParam(2, (src[i + 2] >> 0x7) & 0x1);
			} else {
				CanbusFactory.sendParam(1, (src[i + 2] >> 0x7) & 0x1);
				CanbusFactory.sendParam(2, (src[i + 2] >> 0x6) & 0x1);
			}
			CanbusFactory.sendParam(4, (src[i + 2] >> 0x5) & 0x1);
			CanbusFactory.sendParam(3, (src[i + 2] >> 0x4) & 0x1);
			CanbusFactory.sendParam(5, (src[i + 2] >> 0x3) & 0x1);
			CanbusFactory.sendParam(0, (src[i + 2] >> 0x2) & 0x1);
			break;
		case 0x22:
		case 0x21:
			 // & 0xFFFFFFFF keeps sign extension, so bytes above 0x7F stay negative here; later
			 // uses mask with 0xFF.
			 int navigationValue = src[i + 2] & 0xFFFFFFFF;
			 int navigationManeuverCode = src[i + 3] & 0xFFFFFFFF;
			 this.mode = navigationValue & 0xFF;
			 // Linear search for the row whose received code equals mode. If nothing matches, j
			 // ends at codeTable.length. currentIndex moves only on a nonzero match.
			 int j = 0;
			while (j < this.codeTable.length)
			 {
				 if (this.mode != this.codeTable[j][0]){
					 j++; 
					 continue;
				 }else{
					 if (this.mode != 0) {
						 this.currentIndex = j;
					 }
				 }
				 break;
			 }
			
			
				 switch (this.mode) {
				 case 0x13:
					 // Sends key 8 with 0 once per count in the second byte, then with 1 once. A
					 // count of 3 gives three 0 sends and one 1; a count of 0 gives only the 1.
					 for (int repeat = 0;; repeat++) {
						 if (repeat >= (navigationManeuverCode & 0xFF)) {
							 BusSender.sendKey(8, 1);
							 break;
						 }
						 BusSender.sendKey(8, 0);
					 }
					 break;
					 
				 // Same repeat-then-finish pattern as above, for key 7.
				 case 0x12:
		            for (int repeat = 0 ;; repeat++) {
		                     if (repeat >= (navigationManeuverCode & 0xFF)) {
		                    	 BusSender.sendKey(7, 1);
		                    	 break;
		                     }
		                     BusSender.sendKey(7, 0);
		                     
		             }
		            break;
		                     
		                 default:
		                	 // A count of 1 sends the matched row's key with 0. A count of 0 sends
		                	 // the remembered row's key with 1 and clears currentIndex. For
		                	 // example, 0x0B with 1 sends (3,0) and stores row 5; a later frame
		                	 // 0x00 with 0 matches nothing but sends (3,1). Other counts do
		                	 // nothing.
		                	 int k = navigationManeuverCode & 0xFF;
		                	 if (k == 0x1) {
		                		 if (j < this.codeTable.length) {
		                             BusSender.sendKey(this.codeTable[j][1], 0);
			                     }
		                	 } else if (k == 0x0) {
		                		 if ((this.currentIndex < this.codeTable.length) && (this.currentIndex != 255)) {
		                             BusSender.sendKey(this.codeTable[this.currentIndex][1], 1);
		                         }
		                         currentIndex = 255;
		                	 }
		                	 break;
		                     
		                 }
			break;
			
		case 0x26:
			// Each of the four bytes is converted through encodeSpeedLevel.
			AirControl.setFanLevel(CanbusState.encodeSpeedLevel(src[i + 2] & 0xFF));
            AirControl.setAirFlow(CanbusState.encodeSpeedLevel(src[i + 3] & 0xFF));
            AirControl.setRearLevel(CanbusState.encodeSpeedLevel(src[i + 4] & 0xFF));
            AirControl.setSeatLevel(CanbusState.encodeSpeedLevel(src[i + 5] & 0xFF));
            break;
		case 0x27:
            int o = src[i + 2] & 0xFF;
            int p = src[i + 3] & 0xFF;
            int q = src[i + 4] & 0xFF;
            int r = src[i + 5] & 0xFF;
            // All four bytes zero turns auto mode off. A change from the previous frame while
            // SourceState.state is 0 turns it on and sends pendingCommand with commandMode 4, so
            // an unchanged repeat does not resend.
            if ((o == 0) && (p == 0) && (q == 0) && (r == 0))
            	AirControl.setAutoMode(0);
            else if (((CanbusState.lastA != o) || (CanbusState.lastB != p) || (CanbusState.lastC != q) || (CanbusState.lastD != r)) && SourceState.state == 0) {
            	AirControl.setAutoMode(1);
            	CanbusState.commandMode = 4;
            	BusSender.sendCommand(CanbusState.pendingCommand);
            }
            // Stored after the comparison, even for an all-zero frame, so the next frame compares
            // against this one.
            CanbusState.lastA = o;
            CanbusState.lastB = p;
            CanbusState.lastC = q;
            CanbusState.lastD = r;
            // The same four bytes are also passed on as temperature and zone levels.
            AirControl.setTempLeft(CanbusState.encodeSpeedLevel(src[i + 2] & 0xFF));
            AirControl.setTempRight(CanbusState.encodeSpeedLevel(src[i + 3] & 0xFF));
            AirControl.setZoneLevelA(CanbusState.encodeSpeedLevel(src[i + 4] & 0xFF));
            AirControl.setZoneLevelB(CanbusState.encodeSpeedLevel(src[i + 5] & 0xFF));
			break;
		case 0x23:
			// Bits 7 down to 0 map to params 10, 11, 12, 57, 13, 14, 16 and 15.
			CanbusFactory.sendParam(10, (src[i + 2] >> 0x7) & 0x1);
			CanbusFactory.sendParam(11, (src[i + 2] >> 0x6) & 0x1);
			CanbusFactory.sendParam(12, (src[i + 2] >> 0x5) & 0x1);
			CanbusFactory.sendParam(57, (src[i + 2] >> 0x4) & 0x1);
			CanbusFactory.sendParam(13, (src[i + 2] >> 0x3) & 0x1);
			CanbusFactory.sendParam(14, (src[i + 2] >> 0x2) & 0x1);
			CanbusFactory.sendParam(16, (src[i + 2] >> 0x1) & 0x1);
			CanbusFactory.sendParam(0xf, (src[i + 2] >> 0x0) & 0x1);
			
			 int a = 0;
		     int b = 0;
		     int c = 0;
		     // Values 1-7 map to three flags, not in binary order (for example 2→0,1,1 and
		     // 4→1,0,1). Any other value leaves all three at 0.
		     switch (src[i + 3] & 0xFF) {
		     case 1:
		    	   a = 0;
		           b = 1;
		           c = 0;
		           break;
		        case 2:
		        	a = 0;
		           b = 1;
		           c = 1;
		           break;
		       case 3:
		           a = 0;
		           b = 0;
		           c = 1;
		           break;
		       case 4:
		    	   a = 1;
		           b = 0;
		           c = 1;
		           break;
		       case 5:
		    	   a = 1;
		           b = 0;
		           c = 0;
		           break;
		       case 6:
		           a = 1;
		           b = 1;
		           c = 0;
		           break;
		       case 7:
		           a = 1;
		           b = 1;
		           c = 1;	        
		       	}
		     CanbusFactory.sendParam(18, a);
		     CanbusFactory.sendParam(19, b);
		     CanbusFactory.sendParam(20, c);
		     CanbusFactory.sendParam(21, src[i + 4] & 0xFF);
		        // The property, read on every frame and false by default, swaps whether byte 5
		        // feeds 27 or 28. In each byte, 0 becomes -2, 255 becomes -3, and other values
		        // pass unchanged.
		        if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
		            if ((src[i + 5] & 0xFF) == 0)
		            	CanbusFactory.sendParam(28, -2);
		            else if ((src[i + 5] & 0xFF) == 255)
		            	CanbusFactory.sendParam(28, -3);
		            else
		            	CanbusFactory.sendParam(28, src[i + 5] & 0xFF);
		            if ((src[i + 6] & 0xFF) == 0)
		            	CanbusFactory.sendParam(27, -2);
		            else if ((src[i + 6] & 0xFF) == 255)
		            	CanbusFactory.sendParam(27, -3);
		            else
		            	CanbusFactory.sendParam(27, src[i + 6] & 0xFF);
		        } else {
		            if ((src[i + 5] & 0xFF) == 0)
		            	CanbusFactory.sendParam(27, -2);
		            else if ((src[i +5] & 0xFF) == 255)
		            	CanbusFactory.sendParam(27, -3);
		            else
		            	CanbusFactory.sendParam(27, src[i + 5] & 0xFF);
		            if ((src[i + 6] & 0xFF) == 0)
		            	CanbusFactory.sendParam(28, -2);
		            else if ((src[i + 6] & 0xFF) == 255)
		            	CanbusFactory.sendParam(28, -3);
		            else
		                CanbusFactory.sendParam(28, src[i +6] & 0xFF);
		        }
		        // Byte i+8 is split into nibbles; byte i+7 is not read.
		        CanbusFactory.sendParam(29, (src[i + 8] >> 4) & 0xF);
		        CanbusFactory.sendParam(30, (src[i + 8] >> 0) & 0xF);
			break;
		case 0x42:
			CanbusFactory.sendParam(102, src[i + 2] & 0xff);
			CanbusFactory.sendParam(103, src[i + 3] & 0xff);
			// Big-endian 16-bit value: bytes 0x01, 0x2C give 300.
			CanbusFactory.sendParam(104, ((src[i + 4] << 8) & 0xff00) | (src[i + 5] & 0xff));
			CanbusFactory.sendParam(105, src[i + 6] & 0xff);
			CanbusFactory.sendParam(106, src[i + 7] & 0xff);
			CanbusFactory.sendParam(107, src[i + 8] & 0xff);
			CanbusFactory.sendParam(108, src[i + 9] & 0xff);
			CanbusFactory.sendParam(109, src[i + 10] & 0xff);
			break;
		}
	}

	@Override
	public void onRelease() {
		CanbusFactory.removeFromQueueJ(timeSyncTask);
	}

	@Override
	public void registerCallbackWithMask(Request request, int index, int mask) {
		// Only indexes 0-109 get their stored slot value sent; others get no reply.
		if ((index >= 0) && (index < 110)) {
			ModuleCallbackList.sendInts(request, index, CanBusState.slotValues[index]);
		}
	}

	@Override
	public ModuleData queryState(int i, int[] arrayOfInt, float[] arrayOfFloat, String[] arrayOfString) {
		// No state is reported for any query.
		return null;
	}

}
