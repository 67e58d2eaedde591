/*
 * Decodes two frame types into app state and ignores every other frame type and every app request.
 * Type 3 carries three button bits, a value for slot 1031, a steering delta and packed 2-bit seat
 * heat and vent levels; type 9 turns one screen option on or off.
 */
package app.canbus;

import app.canbus2.ControlHub;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.settings.MainControl;
import app.settings.MainController;

public class PowerModule extends BaseModule {
   @Override
   public void onInit() {
      // No package names and modes 0; none of the other entry points act.
      this.settings.packageNames = null;
      this.settings.inputMode = 0;
      this.settings.outputMode = 0;
      this.settings.priority = 0;
      this.settings.flags = 0;
   }

   @Override
   public void parseFrame(byte[] data, int offset, int length) {
      if (data[offset] == 3) {
         // Button bits are passed in the order bit 1, bit 0, bit 2 of byte 3.
         ControlHub.handleButtons(data[offset + 3] >> 1 & 1, data[offset + 3] >> 0 & 1, data[offset + 3] >> 2 & 1);
         CanbusFactory.sendParam(1031, data[offset + 4] & 255);
         CanbusFactory.sendSteerAngleDelta(data[offset + 5], 0, 128, true, 128);
         // Byte 6 packs four 2-bit fields, and the rear fields are stored in the opposite order to
         // the front ones. Example: 0x93 gives front left 3 (bits 0–1), front right 0 (bits 2–3),
         // rear right 1 (bits 4–5) and rear left 2 (bits 6–7). Byte 7 uses the same layout for
         // vents.
         MainControl.setSeatHeatFrontLeft(ControlHub.encodeSwing(data[offset + 6] >> 0 & 3));
         MainControl.setSeatHeatFrontRight(ControlHub.encodeSwing(data[offset + 6] >> 2 & 3));
         MainControl.setSeatHeatRearLeft(ControlHub.encodeSwing(data[offset + 6] >> 6 & 3));
         MainControl.setSeatHeatRearRight(ControlHub.encodeSwing(data[offset + 6] >> 4 & 3));
         MainControl.setSeatVentFrontLeft(ControlHub.encodeSwing(data[offset + 7] >> 0 & 3));
         MainControl.setSeatVentFrontRight(ControlHub.encodeSwing(data[offset + 7] >> 2 & 3));
         MainControl.setSeatVentRearLeft(ControlHub.encodeSwing(data[offset + 7] >> 6 & 3));
         MainControl.setSeatVentRearRight(ControlHub.encodeSwing(data[offset + 7] >> 4 & 3));
      } else if (data[offset] == 9) {
         // The option is set only when byte 3 is 1 and byte 2 is 1, 2 or 3; anything else clears
         // it.
         if (data[offset + 2] == 1 && data[offset + 3] == 1 || data[offset + 2] == 2 && data[offset + 3] == 1 || data[offset + 2] == 3 && data[offset + 3] == 1) {
            MainController.getScreenOptions().updateScreenOption(131072, true);
         } else {
            MainController.getScreenOptions().updateScreenOption(131072, false);
         }
      }

   }

   @Override
   public void sendValues(int cmd, int[] ints, float[] floats, String[] strings) {
   }

   @Override
   public ModuleData queryState(int cmd, int[] ints, float[] floats, String[] strings) {
      return null;
   }

   @Override
   public void registerCallbackWithMask(Request callback, int index, int mask) {
   }

   @Override
   public void onRelease() {
   }
}
