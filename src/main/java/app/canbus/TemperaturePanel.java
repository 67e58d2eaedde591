/*
 * Decodes bus frames into key events, climate and door parameters, an angle, steering and distance
 * values, and sends a fan level command. Unlike the other panels, the frame type is the first byte
 * at offset, with payload from offset + 2. Key handling matches codes through KeyCanKeyTable and
 * keeps matchedIndex between press and release frames.
 */
package app.canbus;

import android.os.SystemProperties;

import app.canbus2.BusSender;
import module.canbus.analysis.TypeRzcData;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import dev.ToolkitDev;
import util.ModuleCallbackList;
import module.main.HandlerMain;

public class TemperaturePanel extends BaseModule {
   public int matchedIndex = 255;
   /**
    * Column 0 is the incoming code, column 1 the key value sent.
    */
   public int[][] KeyCanKeyTable = new int[][]{{1, 7}, {2, 8}, {3, 2}, {4, 12}, {5, 18}, {6, 67}, {7, 68}};
   public int lastCode = 0;

   @Override
   public void onInit() {
      ModuleConfig config = this.settings;
      config.packageNames = new String[]{"com.valdetra.canbus"};
      config.primaryFlag = 1;
      config.secondaryFlag = 1;
      config.tertiaryFlag = 1;
      config.optionFlag = 0;
   }

   @Override
   public void onRelease() {
   }

   @Override
   public void cmd(int what, int[] ints, float[] floats, String[] strings) {
      switch(what) {
      case 0:
         if (ints != null && ints.length > 0) {
            // Any non-zero value becomes 1, and the caller's array is changed in place.
            if (ints[0] != 0) {
               ints[0] = 1;
            }

            this.sendFanLevel(ints[0]);
         }
      default:
      }
   }

   @Override
   public void register(IModuleCallback callback, int index, int mask) {
      // Indexes outside 0..98 are ignored.
      if (index >= 0 && index < 99) {
         ModuleCallbackList.update(callback, index, CanBusState.slotValues[index]);
      }

   }

   @Override
   public void parseFrame(byte[] data, int offset, int length) {
      switch(data[offset]) {
      case 2:
         if (!CanBusState.isEnabled()) {
            return;
         }

         byte code = data[offset + 2];
         byte action = data[offset + 3];
         this.lastCode = code & 255;

         int index;
         for(index = 0; index < this.KeyCanKeyTable.length; ++index) {
            if (this.lastCode == this.KeyCanKeyTable[index][0]) {
               if (this.lastCode != 0) {
                  this.matchedIndex = index;
               }
               break;
            }
         }

         // Any non-zero action is a press; zero releases the key recorded in matchedIndex and
         // clears it to 255.
         if ((action & 255) != 0) {
            if (index < this.KeyCanKeyTable.length) {
               BusSender.sendKey(this.KeyCanKeyTable[index][1], 0);
            }
         } else {
            if (this.matchedIndex < this.KeyCanKeyTable.length && this.matchedIndex != 255) {
               BusSender.sendKey(this.KeyCanKeyTable[this.matchedIndex][1], 1);
            }

            this.matchedIndex = 255;
         }

         return;
      case 3:
         byte acFlags = data[offset + 2];
         // One flag per bit of byte 2, and a four-bit level plus three flags in byte 3.
         CanbusFactory.sendParam(12, acFlags & 1);
         CanbusFactory.sendParam(55, acFlags >> 1 & 1);
         CanbusFactory.sendParam(16, acFlags >> 2 & 1);
         CanbusFactory.sendParam(65, acFlags >> 3 & 1);
         CanbusFactory.sendParam(13, acFlags >> 4 & 1);
         CanbusFactory.sendParam(11, acFlags >> 5 & 1);
         CanbusFactory.sendParam(14, acFlags >> 6 & 1);
         CanbusFactory.sendParam(10, acFlags >> 7 & 1);
         byte fanFlags = data[offset + 3];
         CanbusFactory.sendParam(21, fanFlags & 15);
         CanbusFactory.sendParam(18, fanFlags >> 7 & 1);
         CanbusFactory.sendParam(19, fanFlags >> 6 & 1);
         CanbusFactory.sendParam(20, fanFlags >> 5 & 1);
         if (!SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
            // The signed bytes go out unchanged, unlike AirFlowPanel, which decodes them first.
            CanbusFactory.sendParam(27, data[offset + 4]);
            CanbusFactory.sendParam(28, data[offset + 5]);
         } else {
            CanbusFactory.sendParam(27, data[offset + 5]);
            CanbusFactory.sendParam(28, data[offset + 4]);
         }

         return;
      case 4:
         byte doorFlags = data[offset + 2];
         // Bits 6 and 7 are assigned the other way round from AirFlowPanel.
         if (CanBusState.reverseFlag == 0) {
            CanbusFactory.sendParam(1, doorFlags >> 6 & 1);
            CanbusFactory.sendParam(2, doorFlags >> 7 & 1);
         } else {
            CanbusFactory.sendParam(1, doorFlags >> 7 & 1);
            CanbusFactory.sendParam(2, doorFlags >> 6 & 1);
         }

         CanbusFactory.sendParam(0, doorFlags >> 2 & 1);
         CanbusFactory.sendParam(5, doorFlags >> 3 & 1);
         CanbusFactory.sendParam(4, doorFlags >> 5 & 1);
         CanbusFactory.sendParam(3, doorFlags >> 4 & 1);
         return;
      case 5:
         // The raw byte counts half steps; 1000 is the centre position.
         if (CanBusState.isEnabled()) {
            // Both branches equal 1000 + (raw - 80) * 5: raw 79 gives 995, raw 80 gives 1000, raw
            // 0 gives 600 and raw 255 gives 1875.
            int remainder = data[offset + 2] & 255;
            int step = remainder / 2;
            remainder %= 2;
            int angle;
            if (step * 10 + remainder < 400) {
               step = 40 - step;
               if (remainder != 0) {
                  --step;
               }

               angle = 1000 - step * 10 - remainder * 5;
            } else {
               angle = step - 40;
               angle = (angle * 10 + 1000 + remainder * 5);
            }

            HandlerMain.tempOut(angle);
            return;
         }
         break;
      case 6:
         if (CanBusState.isEnabled()) {
            // Bytes 2 and 3 are passed as a signed 16-bit pair.
            CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], true, 5600);
         }
         break;
      case 7:
         // Read unsigned, so 0x80 and above arrive as 128 to 255.
         CanbusFactory.sendParam(98, data[offset + 2] & 255);
         return;
      case 8:
         if (CanBusState.isEnabled()) {
            // Masked so each byte is read unsigned, so raw 0xFF reaches the converter as 255
            // while 0x7F stays 127.
            HandlerMain.radarFl(TypeRzcData.CarGetRadarDistance(data[offset + 2] & 255));
            HandlerMain.radarFml(TypeRzcData.CarGetRadarDistance(data[offset + 3] & 255));
            HandlerMain.radarFmr(TypeRzcData.CarGetRadarDistance(data[offset + 3] & 255));
            HandlerMain.radarFr(TypeRzcData.CarGetRadarDistance(data[offset + 4] & 255));
         }
      }

   }

   @Override
   public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
      // Always null.
      return null;
   }

   public final void sendFanLevel(int level) {
      // The level is truncated to a byte; cmd sends only 0 or 1.
      ToolkitDev.writeMcu(227, 135, 1, (byte)level);
   }
}
