/*
 * Turns climate frames into key events and air-control values, choosing the decoder from the
 * unsigned first byte. Selector 2 looks a button level up in valueTable and emits a press or a
 * release of the mapped key code, selector 50 forwards three bytes through doubleValue, and
 * selector 54 decodes a signed temperature. All three act only while CanBusState.isEnabled() is
 * true, and the other hooks are empty.
 */
package app.canbus;

import app.canlib.BusBuffer;
import app.canlib.CanResult;
import app.commands.BusSender;
import app.commands.CanbusState;
import app.context.AirControl;

public class ClimateMessageHandler3 extends BaseModule {
   /**
    * Rows of button level and key code; the search matches the first column only.
    */
   public int[][] valueTable = {{2, 2}, {3, 34}, {4, 35}, {7, 29}, {8, 6}, {16, 2}, {17, 13}, {18, 67}, {19, 68}, {20, 7}, {21, 8}, {22, 12}, {23, 3}, {24, 4}, {48, 18}, {49, 26}};
   public int level = 0;
   /**
    * Row of the last nonzero level that matched; it starts at 0, so a release before any press
    * uses the first row's code.
    */
   public int matchIndex;

   @Override
   public void onInit() {
   }

   @Override
   public void sendValues(int id, int[] intVals, float[] floatVals, String[] strVals) {
   }

   @Override
   public CanResult queryState(int id, int[] intOut, float[] floatOut, String[] strOut) {
      return null;
   }

   @Override
   public void parseFrame(byte[] data, int base, int len) {
      int idx;
      switch (data[base] & 255) {
         case 2:
            if (CanBusState.isEnabled()) {
               this.level = data[base + 2] & 255;
               int i = 0;
               // After this search, idx is the matching row, or valueTable.length when nothing
               // matches; level 0 never matches, because no row holds 0.
               while (true) {
                  if (i < this.valueTable.length) {
                     if (this.level == this.valueTable[i][0]) {
                        idx = i;
                        if (this.level != 0) {
                           this.matchIndex = idx;
                        }
                        break;
                     } else {
                        i++;
                     }
                  } else {
                     idx = i;
                     break;
                  }
               }
               // A matched nonzero level sends its code with 0. Level 0 sends the remembered row's
               // code with 1, and idx never exceeds the length, so that test always holds.
               // Example: level 17 sends 13 with 0, and a following level 0 sends 13 with 1.
               if (this.level != 0) {
                  if (idx < this.valueTable.length) {
                     BusSender.setKeyValue(this.valueTable[idx][1], 0);
                  }
               } else if (idx <= this.valueTable.length) {
                  BusSender.setKeyValue(this.valueTable[this.matchIndex][1], 1);
               }
            }
            break;
         case 50:
            if (CanBusState.isEnabled()) {
               AirControl.setFanLevel(CanbusState.doubleValue(data[base + 3] & 255));
               int nextIndex = base + 4;
               // The byte at base+4 feeds both air flow and rear level.
               AirControl.setAirFlow(CanbusState.doubleValue(data[nextIndex] & 255));
               AirControl.setRearLevel(CanbusState.doubleValue(data[nextIndex] & 255));
               AirControl.setDriverTemp(CanbusState.doubleValue(data[base + 5] & 255));
               break;
            }
            break;
         case 54:
            if (CanBusState.isEnabled()) {
               int raw = data[base + 2] & 255;
               // Bit 7 is the sign and the low 7 bits a magnitude in whole units, scaled to tenths
               // around 1000 and then shifted down by 400. Example: raw 0x85 gives 1000-50-400 =
               // 550; raw 0x05 gives 650.
               int temp = raw & 127;
               int temp2 = raw & 128;
               int temp3 = 0;
               if (temp2 != 0) {
                  temp3 = 1;
               }
               if (temp3 != 0) {
                  temp = 1000 - (temp * 10);
               } else {
                  temp = (temp * 10) + 1000;
               }
               AirControl.setTempTenths(temp - 400);
               break;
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
