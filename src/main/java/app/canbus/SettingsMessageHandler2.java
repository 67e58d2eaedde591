/*
 * Handles the settings and climate frames, selected by the byte at base+1. Type 66 and type 114
 * frames feed high nibbles into air-control setters, and type 114 also sends a steering pair and a
 * key tap from valueTable. Type 115 sets a temperature, and 0xF0 (-16 as a signed byte) sets the
 * display name. onInit starts display tasks on several timers and queues only while the bus is
 * enabled, but onRelease stops all of them unconditionally.
 */
package app.canbus;

import app.canlib.BusBuffer;
import app.canlib.CanResult;
import app.canstate.SpeedListeners;
import app.commands.BusSender;
import app.canbus2.DisplayCommands;
import app.context.AirControl;
import app.sensors.SensorEvents;

public class SettingsMessageHandler2 extends BaseModule {
   public int level = 0;
   public int matchIndex;
   /**
    * Rows of incoming level and key code; some codes repeat across levels.
    */
   public int[][] valueTable = {{1, 7}, {2, 8}, {3, 12}, {4, 3}, {5, 18}, {6, 26}, {7, 4}, {8, 3}, {9, 4}, {10, 2}, {17, 3}, {18, 3}};

   @Override
   public void onInit() {
	   if (CanBusState.isEnabled()) {
		   CanbusFactory.addToQueueJ(DisplayCommands.timeTask);
		   SpeedListeners.timerD.start(DisplayCommands.statusTask, 0);
		   SpeedListeners.timerE.start(DisplayCommands.statusTask, 0);
		   SensorEvents.fadeQueue.start(DisplayCommands.timeTask, 1);
		   SensorEvents.balanceQueue.start(DisplayCommands.timeTask, 1);
	   }
   }

   @Override
   public CanResult queryState(int slot, int[] intBuffer, float[] floatBuffer, String[] strBuffer) {
      return null;
   }

   @Override
   public void sendValues(int slot, int[] intBuffer, float[] floatBuffer, String[] strBuffer) {
   }

   @Override
   public void parseFrame(byte[] data, int base, int len) {
      // The signed byte makes 0xF0 arrive as -16.
      switch (data[base + 1]) {
         case 66:
			 if (CanBusState.isEnabled()) {
				 // Each setter takes the high nibble of one byte from 2 through 9; the masks keep
				 // the result at 0-15 for bytes with bit 7 set.
				 AirControl.setHeatFront((data[base + 9] >> 4) & 15);
				 AirControl.setHeatRear((data[base + 6] >> 4) & 15);
				 AirControl.setVentFront((data[base + 8] >> 4) & 15);
				 AirControl.setVentRear((data[base + 7] >> 4) & 15);
				 AirControl.setRecircLevel((data[base + 5] >> 4) & 15);
				 AirControl.setDefrostLevel((data[base + 2] >> 4) & 15);
				 AirControl.setFootLevel((data[base + 4] >> 4) & 15);
				 AirControl.setFaceLevel((data[base + 3] >> 4) & 15);
			 }
			 break;
         case 114:
			 if (CanBusState.isEnabled()) {
				 CanbusFactory.sendSteerAnglePair(data[base + 6] & 255, data[base + 7] & 255, 134);
				 this.level = data[base + 4] & 255;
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
					 // A matched nonzero level sends its code with 0 and then with 1, so press and
					 // release happen in the same frame. Unmatched levels send nothing, but the
					 // nibble setters below still run.
					 if (this.level != 0) {
						 if (idx < this.valueTable.length) {
							 BusSender.setKeyValue(this.valueTable[idx][1], 0);
							 BusSender.setKeyValue(this.valueTable[idx][1], 1);
						 }
					 }

					 AirControl.setFanLevel((data[base + 8] >> 4) & 15);
					 AirControl.setAirFlow((data[base + 9] >> 4) & 15);
					 AirControl.setRearLevel((data[base + 10] >> 4) & 15);
					 AirControl.setDriverTemp((data[base + 11] >> 4) & 15);
					 AirControl.setLevelC((data[base + 12] >> 4) & 15);
					 AirControl.setLevelD((data[base + 13] >> 4) & 15);
					 AirControl.setLevelE((data[base + 14] >> 4) & 15);
					 AirControl.setLevelF((data[base + 15] >> 4) & 15);
					 break;
				 }
			 }
			 break;
         case 115:
			 if (CanBusState.isEnabled()) {
				 int temp = data[base + 8] & 255;
				 // Both branches reduce to 600 + 5×temp, so byte 80 gives 1000. The test then
				 // skips a zero byte, which would give exactly 600.
				 int vt = temp >= 80 ? 1000 + (temp * 5) - 400 : 1000 - (400 - (temp * 5));
				 if (vt > 600) {
					 AirControl.setTempTenths(vt);
				 }
			 }
			 break;
         case -16:
			 // Needs len of at least 2. The bytes after the two-byte header are decoded with the
			 // platform default charset.
			 CanbusFactory.setDisplayName(new String(data, base + 2, len - 2));
			 break;
      }
   }

   @Override
   public void onRelease() {
	   CanbusFactory.removeFromQueueJ(DisplayCommands.timeTask);
	   SpeedListeners.timerD.stop(DisplayCommands.statusTask);
	   SpeedListeners.timerE.stop(DisplayCommands.statusTask);
	   SensorEvents.fadeQueue.stop(DisplayCommands.timeTask);
	   SensorEvents.balanceQueue.stop(DisplayCommands.timeTask);
   }

   @Override
   public void registerCallbackWithMask(BusBuffer busBuffer, int maskId, int slotId) {
   }
}
