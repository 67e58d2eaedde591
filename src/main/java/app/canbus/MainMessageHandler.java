/*
 * Decodes the main vehicle frames into numbered parameters, key events, temperature, steering and
 * radar values, and sends MCU command frames. onInit queues startTask, which schedules tickTask
 * and arms a countdown of 5. tickTask then sends the accessory state a fixed number of times
 * before cancelling itself. parseFrame routes on the first byte, and frames of type 4 set
 * softMode, which changes how later type 3 frames scale temperature. onRelease cancels the tick
 * and dequeues the start task.
 */
package app.canbus;

import app.canlib.BusBuffer;
import app.canlib.CanResult;
import app.commands.BusSender;
import app.commands.CanbusState;
import app.context.AirControl;
import app.context.EventBus;
import app.context.SourceState;
import app.hub.CanProtocol;
import app.messaging.CommandSender;

public class MainMessageHandler extends BaseModule {
   /**
    * Rows of incoming button level (1-8) and the key code sent for it.
    */
   public int[][] valueTable = {
		   {0x01, 0x07},
		   {0x02, 0x08},
		   {0x03, 0x02},
		   {0x04, 0x01},
		   {0x05, 0x03},
		   {0x06, 0x04},
		   {0x07, 0x0d},
		   {0x08, 0x12}};
   public int level = 0;
   /**
    * Row of the last pressed level, or 255 once its release has been sent.
    */
   public int matchIndex;
   /**
    * Chooses whole-unit temperature steps instead of half-unit steps; set from type 4 frames.
    */
   public boolean softMode = false;
   /**
    * Remaining ticks; reset to 5 by both tasks.
    */
   public int countdown = 0;
      
   // Always reports 1; the hardware revision is read but not used.
   public final int getFixedValue() {
	   int hw = SourceState.hardwareRevision;
	   return 1;
   }
   
   @Override
   public void onInit() {
	   settings.packageNames = new String[]{"com.valdetra.canbus"};
	   settings.startMode = 0;
	   settings.bindMode = 0;
	   settings.priority = 1;
	   settings.delay = 0;
	   // The task runs later from the queue; onRelease removes it again.
	   EventBus.queue.add(startTask, 1);
   }

   @Override
   public CanResult queryState(int stateCode, int[] intArgs, float[] floatArgs, String[] strArgs) {
	   return null;
   }

   @Override
   public void sendValues(int function, int[] intParams, float[] floatParams, String[] strParams) {
      // Each function sends one MCU frame with a fixed subcode and argument count. Calls whose
      // intParams are null or too short are dropped: five values are needed for 0 and 1, two for 2
      // and 3.
      switch (function) {
         case 0:
        	 if ((intParams != null) && (intParams.length > 4)) {
				// Function 0 puts getFixedValue() in place of intParams[1].
				CommandSender.sendMcuData(0xe3, 0x82, 5, intParams[0], getFixedValue(), intParams[2], intParams[3], intParams[4]);
        	 }
            break;
         case 1:
        	 if ((intParams != null) && (intParams.length > 4)) {
				CommandSender.sendMcuData(0xe3, 0x83, 5, intParams[0], intParams[1], intParams[2], intParams[3], intParams[4]);
        	 }
            break;
         case 2:
        	 if ((intParams != null) && (intParams.length > 1)) {
				CommandSender.sendMcuData(0xe3, 0x85, 2, intParams[0], intParams[1]);
        	 }
            break;
         case 3:
            if ((intParams != null) && (intParams.length > 1)) {
				// 144 is the same 0x90 subcode that tickTask sends.
				CommandSender.sendMcuData(0xe3, 144, 2, intParams[0], intParams[1]);
            }
            break;
      }
   }
   
   public Runnable startTask = new Runnable() { // from class: app.canbus.MainMessageHandler.1
      @Override // java.lang.Runnable
      public void run() {
         BusSender.scheduleRunnable(tickTask);
         MainMessageHandler.this.countdown = 5;
      }
   };
   public Runnable tickTask = new Runnable() { // from class: app.canbus.MainMessageHandler.2
      @Override // java.lang.Runnable
      public void run() {
         MainMessageHandler mainMessageHandler = MainMessageHandler.this;
         // Starting from 5, the ticks see 4, 3, 2 and 1 and send, so there are four rounds of
         // frames; the fifth tick cancels the task and rearms the count.
         int i = mainMessageHandler.countdown - 1;
         mainMessageHandler.countdown = i;
         if (i > 0) {
			CommandSender.sendMcuData(0xe3, 0x81, 1, SourceState.accState);
            if (SourceState.accState == 1) {
				CommandSender.sendMcuData(0xe3, 0x90, 2, 4, 0);
            }
         } else {
            BusSender.cancelRunnable(tickTask);
            MainMessageHandler.this.countdown = 5;
         }
      }
   };

   @Override
   public void parseFrame(byte[] frame, int offset, int length) {
      switch (frame[offset]) {
         case 3:
			 // Three big-endian 16-bit values from bytes 4-5, 6-7 and 8-9 become parameters 8, 9
			 // and 10. Only the upper bound filters, because the value can't be negative: 0x0FA0
			 // (4000) passes and 0x0FA1 is dropped. These are sent even when the bus is disabled.
			 int carSpeed1 = (frame[offset + 4] & 255) * 256 + (frame[offset + 5] & 255);
			 if (carSpeed1 >= 0 && carSpeed1 <= 4000) {
				 CanbusFactory.sendParam(8, carSpeed1);
			 }

			 int carSpeed2 = (frame[offset + 6] & 255) * 256 + (frame[offset + 7] & 255);
			 if (carSpeed2 >= 0 && carSpeed2 <= 4000) {
				 CanbusFactory.sendParam(9, carSpeed2);
			 }

			 int carSpeed3 = (frame[offset + 8] & 255) * 256 + (frame[offset + 9] & 255);
			 if (carSpeed3 >= 0 && carSpeed3 <= 4000) {
				 CanbusFactory.sendParam(10, carSpeed3);
			 }
        	 if (CanBusState.isEnabled()) {
        		 // A 16-bit value with byte 2 as the high byte; when bit 15 is set,
        		 // two's-complement negation gives the magnitude and the temperature goes below
        		 // 1000 tenths. Without softMode each unit is half a degree, so 3 gives 10+5 = 15
        		 // tenths; with softMode each unit is 10 tenths. Example: 0xFFFD gives magnitude
        		 // 3, so 985, or 970 in softMode.
        		 int steeringWheelSta = (frame[offset + 3] & 255) | ((frame[offset + 2] << 8) & 65280);
				 int temp = 1000;
				 if ((frame[offset + 2] & 128) != 0) {
					 steeringWheelSta = ((steeringWheelSta ^ 65535) + 1) & 65535;
					 if (!this.softMode) {
						 temp -= ((steeringWheelSta / 2) * 10) + ((steeringWheelSta % 2) * 5);
					 } else {
						 temp -= steeringWheelSta * 10;
					 }
				 } else if (!this.softMode) {
					  temp += ((steeringWheelSta / 2) * 10) + ((steeringWheelSta % 2) * 5);
				 } else {
					 temp += steeringWheelSta * 10;
				 }
        		 AirControl.setTempTenths(temp);
        	 }
            break;
         case 4:
        	 // Byte 3 is skipped; parameter 13 is sent wrapped in an array.
        	 int raw11 = frame[offset + 2];
			 int raw12 = frame[offset + 4];
			 int raw13 = frame[offset + 5];
			 int raw14 = frame[offset + 6];
			 CanbusFactory.sendParam(11, raw11 & 255);
			 CanbusFactory.sendParam(12, raw12 & 255);
			 int value13 = raw13 & 255;
			 CanbusFactory.sendParam(13, new int[]{value13});
			 CanbusFactory.sendParam(14, raw14 & 255);

			 if (CanBusState.isEnabled()) {
				 if (value13 != 0) {
					 this.softMode = true;
				 } else {
					 this.softMode = false;
				 }
			 }
            break;
         case 5:
			 int raw15 = frame[offset + 2];
			 int raw16 = frame[offset + 3];
			 int raw17 = frame[offset + 4];
			 int raw18 = frame[offset + 5];
			 int raw19 = frame[offset + 6];
			 CanbusFactory.sendParam(15, raw15 & 255);
			 CanbusFactory.sendParam(16, raw16 & 255);
			 CanbusFactory.sendParam(17, raw17 & 255);
			 CanbusFactory.sendParam(18, raw18 & 255);
			 CanbusFactory.sendParam(19, raw19 & 255);
            break;
         case 6:
        	 if (CanBusState.isEnabled()) {
				 // The search below leaves idx on the matching row or at the table length. A
				 // nonzero level that matches also becomes matchIndex, so a release frame that
				 // carries a level releases that level's code.
				 int level = frame[offset + 2];
				 int keyState = frame[offset + 3];
				 this.level = level & 255;
				 int idx = 0;
				 while (true) {
					 if (idx < this.valueTable.length) {
						 if (this.level == this.valueTable[idx][0]) {
							 if (this.level != 0) {
								 this.matchIndex = idx;
							 }
						 } else {
							 idx++;
							 continue;
						 }
					 }

					 // A nonzero key state presses the found code with 0. A zero key state
					 // releases the remembered code with 1, then stores 255 so a repeated release
					 // sends nothing. Example: level 3 with key 1 sends 0x02 with 0, then level 0
					 // with key 0 sends 0x02 with 1.
					 if ((keyState & 255) != 0) {
						 if (idx < this.valueTable.length) {
							 BusSender.setKeyValue(this.valueTable[idx][1], 0);
						 }
					 } else {
						 if (this.matchIndex < this.valueTable.length && this.matchIndex != 255) {
							 BusSender.setKeyValue(this.valueTable[this.matchIndex][1], 1);
						 }
						 this.matchIndex = 255;
					 }
					 break;
				 }
        	 }
            break;
         case 7:
			 int packed = frame[offset + 2];
			 int flags = frame[offset + 3];
			 // The masks keep each nibble in range 0-15 despite sign extension of the byte.
			 CanbusFactory.sendParam(20, (packed >> 4) & 15);
			 CanbusFactory.sendParam(21, packed & 15);
			 CanbusFactory.sendParam(22, flags & 1);
            break;
         case 8:
			 int bits = frame[offset + 2];
			 // Bits 7 to 4 map to parameters 1 to 4; a nonzero reverseFlag swaps the pairs 1 and
			 // 2, and 3 and 4. Bit 3 always goes to parameter 5.
			 if (CanBusState.reverseFlag == 0) {
				 CanbusFactory.sendParam(1, (bits >> 7) & 1);
				 CanbusFactory.sendParam(2, (bits >> 6) & 1);
				 CanbusFactory.sendParam(3, (bits >> 5) & 1);
				 CanbusFactory.sendParam(4, (bits >> 4) & 1);
			 } else {
				 CanbusFactory.sendParam(1, (bits >> 6) & 1);
				 CanbusFactory.sendParam(2, (bits >> 7) & 1);
				 CanbusFactory.sendParam(3, (bits >> 4) & 1);
				 CanbusFactory.sendParam(4, (bits >> 5) & 1);
			 }
			 CanbusFactory.sendParam(5,  ( bits >> 3) & 1);
            break;
         case 0x24:
			// The signed byte is passed unmasked, so in the first branch it arrives as -128 to -1.
			if ((frame[offset + 2] & 255) >= 128) {
				CanbusFactory.sendSteerAngleDelta(frame[offset + 2], 0, 128, true, 50);
			} else {
				CanbusFactory.sendSteerAngleSigned16(frame[offset + 2], 0, false, 50);
			}
            break;
         case 0x1c:
        	 if (CanBusState.isEnabled()) {
				 AirControl.setFanLevel(CanbusState.encodeOffset(frame[offset + 2] & 255));
				 AirControl.setAirFlow(CanbusState.encodeOffset(frame[offset + 3] & 255));
				 AirControl.setRearLevel(CanbusState.encodeOffset(frame[offset + 4] & 255));
				 AirControl.setDriverTemp(CanbusState.encodeOffset(frame[offset + 5] & 255));
				 AirControl.setLevelC(CanbusState.encodeOffset(frame[offset + 6] & 255));
				 AirControl.setLevelD(CanbusState.encodeOffset(frame[offset + 7] & 255));
				 AirControl.setLevelE(CanbusState.encodeOffset(frame[offset + 8] & 255));
				 AirControl.setLevelF(CanbusState.encodeOffset(frame[offset + 9] & 255));
        	 }
            break;
         case 0x14:
        	 if (CanBusState.isEnabled()) {
				 // Bit 7 of byte 2 sets the radar state to 1, and a clear bit sets it to 0.
				 if ((frame[offset + 2] & 128) != 0) {
					 CanbusFactory.setRadarState(1);
				 } else {
					 CanbusFactory.setRadarState(0);
				 }
        	 }
            break;
      }
   }

   @Override
   public void registerCallbackWithMask(BusBuffer outBuffer, int maskId, int slotId) {
	   // Ids outside 0-22 send nothing.
	   if (maskId >= 0 && maskId < 23) {
		   CanProtocol.sendInts(outBuffer, maskId, CanBusState.slotValues[maskId]);
	   }
   }

   @Override
   public void onRelease() {
      BusSender.cancelRunnable(tickTask);
      EventBus.queue.remove(startTask);
   }
}
