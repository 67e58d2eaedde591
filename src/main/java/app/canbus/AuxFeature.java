/*
 * Decodes one type of incoming bus frame into numbered parameters published through CanbusFactory,
 * and sends outgoing commands through CommandSender. onInit fills the shared settings object, and
 * parseFrame turns each payload bit or byte of a type 33 frame into a sendParam call.
 * registerCallbackWithMask replies with stored values from CanBusState.slotValues.
 */
package app.canbus;

import android.os.SystemProperties;

import app.App;
import command.CommandSender;
import protocol.CanBuffer;
import protocol.CanResult;
import service.CanProtocol;

public class AuxFeature extends BaseModule {
   @Override
   public void onInit() {
      // Orientation value 1 is Android's portrait constant; only then is a package list set,
      // otherwise packages stays null.
      if (App.getInstance().getResources().getConfiguration().orientation == 1) {
         this.settings.packages = new String[]{"com.valdetra.canbus"};
      } else {
         this.settings.packages = null;
      }

      this.settings.mode = 0;
      this.settings.flags = 0;
      this.settings.priority = 0;
      this.settings.timeout = 0;
   }

   @Override
   public void sendValues(int code, int[] out, float[] param, String[] app) {
      // Requires at least two ints; a null or shorter array, or any other code, sends nothing.
      if(code == 0 && out != null && out.length >= 2) {
         CommandSender.sendCommand(227, 133, 2, out[0], out[1]);
      }

   }

   @Override
   public void parseFrame(byte[] data, int off, int len) {
      // Only frames whose first byte is 33 are handled; the payload starts two bytes after off, so
      // at least six bytes from off must be present.
      if ((data[off] & 255) == 33) {
         int data1 = data[off + 2] & 255;
         int data2 = data[off + 3] & 255;
         int data3 = data[off + 4] & 255;
         int data4 = data[off + 5] & 255;
         CanbusFactory.sendParam(10, data1 >> 7 & 1);
         CanbusFactory.sendParam(11, data1 >> 6 & 1);
         CanbusFactory.sendParam(12, data1 >> 5 & 1);
         CanbusFactory.sendParam(16, data1 >> 0 & 1);
         int accon = data2 >> 7 & 1;
         int ill = data2 >> 6 & 1;
         int parkbrake = data2 >> 5 & 1;
         CanbusFactory.sendParam(18, accon);
         CanbusFactory.sendParam(19, ill);
         CanbusFactory.sendParam(20, parkbrake);
         // Parameter 65 is 1 only for bit 7 set with bits 6 and 5 clear: a second byte of 0x80
         // gives 1, 0xC0 gives 0.
         if (accon == 1 && ill == 0 && parkbrake == 0) {
            CanbusFactory.sendParam(65, 1);
         } else {
            CanbusFactory.sendParam(65, 0);
         }

         CanbusFactory.sendParam(21, data2 >> 0 & 15);
         // Swap the two temperature bytes when the reverse property is set
         if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
            int tmp = data3;
            data3 = data4;
            data4 = tmp;
         }

         // Raw values 1 and 15 are reported as -2 and -3; any other byte value is passed on as is.
         switch(data3 & 255) {
         case 1:
            CanbusFactory.sendParam(27, -2);
            break;
         case 15:
            CanbusFactory.sendParam(27, -3);
            break;
         default:
            CanbusFactory.sendParam(27, data3 & 255);
         }

         switch(data4 & 255) {
         case 1:
            CanbusFactory.sendParam(28, -2);
            break;
         case 15:
            CanbusFactory.sendParam(28, -3);
            break;
         default:
            CanbusFactory.sendParam(28, data4 & 255);
         }

      }
   }

   @Override
   public void registerCallbackWithMask(CanBuffer buffer, int count, int onOff) {
      // Only indexes 0 to 97 are looked up; any other count sends nothing.
      if(count >= 0 && count < 98) {
         CanProtocol.sendInts(buffer, count, CanBusState.slotValues[count]);
      }

   }

   @Override
   public CanResult queryState(int code, int[] data, float[] param, String[] app) {
      return null;
   }

   @Override
   public void onRelease() {
   }
}
