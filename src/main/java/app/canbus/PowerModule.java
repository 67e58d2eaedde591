package app.canbus;

import app.canbus2.ControlHub;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.HandlerMain;
import app.settings.MainController;

/**
 * Decodes button, seat and screen frames; sends nothing back to the car.
 */
public class PowerModule extends BaseModule {
   @Override
   public void onInit() {
      this.settings.packageNames = null;
      this.settings.inputMode = 0;
      this.settings.outputMode = 0;
      this.settings.priority = 0;
      this.settings.flags = 0;
   }

   @Override
   public void parseFrame(byte[] data, int offset, int length) {
      if (data[offset] == 3) {
         ControlHub.handleButtons(data[offset + 3] >> 1 & 1, data[offset + 3] >> 0 & 1, data[offset + 3] >> 2 & 1);
         CanbusFactory.sendParam(1031, data[offset + 4] & 255);
         CanbusFactory.sendSteerAngleDelta(data[offset + 5], 0, 128, true, 128);
         // Each seat uses a 2-bit field. Rear left reads bits 6-7 and rear right reads bits 4-5,
         // the reverse of the front pair's order.
         HandlerMain.setSeatHeatFrontLeft(ControlHub.encodeSwing(data[offset + 6] >> 0 & 3));
         HandlerMain.setSeatHeatFrontRight(ControlHub.encodeSwing(data[offset + 6] >> 2 & 3));
         HandlerMain.setSeatHeatRearLeft(ControlHub.encodeSwing(data[offset + 6] >> 6 & 3));
         HandlerMain.setSeatHeatRearRight(ControlHub.encodeSwing(data[offset + 6] >> 4 & 3));
         HandlerMain.setSeatVentFrontLeft(ControlHub.encodeSwing(data[offset + 7] >> 0 & 3));
         HandlerMain.setSeatVentFrontRight(ControlHub.encodeSwing(data[offset + 7] >> 2 & 3));
         HandlerMain.setSeatVentRearLeft(ControlHub.encodeSwing(data[offset + 7] >> 6 & 3));
         HandlerMain.setSeatVentRearRight(ControlHub.encodeSwing(data[offset + 7] >> 4 & 3));
      } else if (data[offset] == 9) {
         // The option is set only when byte 3 is 1 and byte 2 is 1, 2 or 3. Any other type 9 frame
         // clears it.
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
   public ModuleObject queryState(int cmd, int[] ints, float[] floats, String[] strings) {
      return null;
   }

   @Override
   public void registerCallbackWithMask(IModuleCallback callback, int index, int mask) {
   }

   @Override
   public void onRelease() {
   }
}
