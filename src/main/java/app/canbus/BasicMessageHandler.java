/*
 * Decodes incoming bus frames into climate-control levels. parseFrame appends a hex dump of each
 * frame to the settings store before decoding, then uses the byte at offset+2 to decide which
 * setters get the byte at offset+3 after scaleLevel compresses it to 0 through 10; the other hooks
 * do nothing.
 */
package app.canbus;

import app.canlib.BusBuffer;
import app.canlib.CanResult;
import app.context.AirControl;
import app.util.HexFormatter;
import app.core.SystemServices;

public class BasicMessageHandler extends BaseModule {
   /**
    * Maps a raw reading onto levels in three bands of different width: under 40 gives s/10 (0-3),
    * 40-69 gives 4-6, 70-119 steps every 16 to give 7-10, and 120 or more stays 10. Example: 85
    * gives (15/16)+7 = 7.
    */
   public static int scaleLevel(int s) {
      int level = 10;
      if (s < 40) {
         level = s / 10;
      } else if (s < 70) {
         level = ((s - 40) / 10) + 4;
      } else if (s < 120) {
         level = ((s - 70) / 16) + 7;
      }
      return level;
   }

   @Override
   public CanResult queryState(int stateCode, int[] intArgs, float[] floatArgs, String[] strArgs) {
      return null;
   }

   @Override
   public void onInit() {
   }

   @Override
   public void sendValues(int function, int[] intParams, float[] floatParams, String[] strParams) {
   }

   @Override
   public void parseFrame(byte[] frame, int offset, int length) {
      SystemServices.getSettingsStore().append(HexFormatter.toHexString(frame, offset, length));
      // Selector 0 updates all four setters, 1 only rear level and driver temperature, 2 only fan
      // level and air flow; any other selector, or a disabled bus, changes nothing.
      switch (frame[offset + 2]) {
         case 0:
        	 if (CanBusState.isEnabled()) {
				 AirControl.setFanLevel(scaleLevel(frame[offset + 3] & 255));
				 AirControl.setAirFlow(scaleLevel(frame[offset + 3] & 255));
				 AirControl.setRearLevel(scaleLevel(frame[offset + 3] & 255));
				 AirControl.setDriverTemp(scaleLevel(frame[offset + 3] & 255));
        	 }
            break;
         case 1:
        	 if (CanBusState.isEnabled()) {
				 AirControl.setRearLevel(scaleLevel(frame[offset + 3] & 255));
				 AirControl.setDriverTemp(scaleLevel(frame[offset + 3] & 255));
        	 }
            break;
         case 2:
        	 if (CanBusState.isEnabled()) {
				 AirControl.setFanLevel(scaleLevel(frame[offset + 3] & 255));
				 AirControl.setAirFlow(scaleLevel(frame[offset + 3] & 255));
        	 }
            break;
      }
   }

   @Override
   public void registerCallbackWithMask(BusBuffer busBuffer, int maskId, int slotId) {
   }

   @Override
   public void onRelease() {
   }
}
