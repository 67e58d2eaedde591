/*
 * Decodes status frames from the bus into numbered parameters and a display name, keyed by the
 * second frame byte rather than the first. onInit sets module settings from CanBusState.lockState,
 * and registerCallbackWithMask forwards stored slot values. Sending, queries and release do
 * nothing.
 */
package app.canbus;

public class PanelStatusHandler extends BaseModule {
   @Override
   public void onInit() {
      settings.packageNames = null;
      settings.primary = 0;
      settings.secondary = 1;
      settings.exclusive = 0;
      settings.extraFlag = 0;
      // Lock state 1 swaps primary and secondary; 0 and any other value keep the defaults set
      // above.
      switch (CanBusState.lockState) {
         case 0:
            settings.primary = 0;
            settings.secondary = 1;
            break;
         case 1:
            settings.primary = 1;
            settings.secondary = 0;
      }
   }

   @Override
   public void sendValues(int type, int[] data, float[] fdata, String[] sdata) {
   }

   @Override
   public CanbusLib.CanResult queryState(int type, int[] data, float[] fdata, String[] sdata) {
      return null;
   }

   @Override
   public void parseFrame(byte[] data, int offset, int length) {
      // -16 is 0xF0 read as a signed byte.
      switch (data[offset + 1]) {
         case -16:
            CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
            break;
         case 118:
            int flagA = data[offset + 2];
            int flagB = data[offset + 3];
            // This local holds payload byte 4 and hides the settings field inside this case.
            int settings = data[offset + 4];
            int aux = data[offset + 6];
            CanbusFactory.sendParam(10, flagA >> 6 & 1);
            CanbusFactory.sendParam(12, flagA >> 4 & 1);
            CanbusFactory.sendParam(16, flagB >> 7 & 1);
            CanbusFactory.sendParam(11, flagB >> 6 & 1);
            CanbusFactory.sendParam(27, settings & 255);
            CanbusFactory.sendParam(65, aux >> 7 & 1);
            CanbusFactory.sendParam(20, aux >> 6 & 1);
            CanbusFactory.sendParam(19, aux >> 5 & 1);
            CanbusFactory.sendParam(18, aux >> 4 & 1);
            CanbusFactory.sendParam(21, aux >> 0 & 15);
            break;
         case 122:
            int bits = data[offset + 4];
            // reverseFlag swaps whether bit 7 or bit 6 feeds parameter 1, and the other bit feeds
            // parameter 2.
            if (CanBusState.reverseFlag == 0) {
               CanbusFactory.sendParam(1, bits >> 7 & 1);
               CanbusFactory.sendParam(2, bits >> 6 & 1);
            } else {
               CanbusFactory.sendParam(1, bits >> 6 & 1);
               CanbusFactory.sendParam(2, bits >> 7 & 1);
            }

            CanbusFactory.sendParam(3, bits >> 5 & 1);
            CanbusFactory.sendParam(4, bits >> 4 & 1);
            CanbusFactory.sendParam(5, bits >> 3 & 1);
            CanbusFactory.sendParam(0, bits >> 2 & 1);
      }
   }

   @Override
   public void registerCallbackWithMask(CanbusLib.BusBuffer buffer, int offset, int offset2) {
      // Only offsets 0 to 97 are forwarded; others are dropped.
      if (offset >= 0 && offset < 98) {
         ServiceHub.CanProtocol.sendInts(buffer, offset, CanBusState.slotValues[offset]);
      }
   }

   @Override
   public void onRelease() {
   }
}
