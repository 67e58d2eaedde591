/*
 * Decodes bus frames into door, climate and key parameters and sends MCU writes for numbered
 * commands. parseFrame selects a handler by the byte after the offset. Key frames carry the code
 * alone: a non-zero code is a press and zero releases whatever matchedIndex last recorded. Mode
 * frames go through the static setMode, whose state is shared by every instance.
 */
package app.canbus;

import android.os.SystemProperties;

import app.canbus2.BusSender;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import dev.ToolkitDev;
import util.ModuleCallbackList;

public class AirFlowPanel extends BaseModule {
   public int matchedIndex = 255;
   /**
    * Column 0 is the incoming code, column 1 the key value sent; -1 entries are passed through
    * unchanged.
    */
   public int[][] KeyCanKeyTable = new int[][]{{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 26}, {7, -1}, {8, 3}, {9, 4}, {10, 2}, {11, -1}, {12, -1}, {13, 3}, {14, 4}};
   public int lastCode = 255;
   /**
    * Both start at 255, so the first setMode call always differs from lastMode and sends param
    * 1015.
    */
   public static int currentMode = 255;
   public static int lastMode = 255;

   public static void setMode(int mode) {
      currentMode = mode;
      boolean isActive = mode == 1 || mode == 2;
      // Param 1015 is sent only when the mode changes: modes 1 then 2 send 1 twice, while repeated
      // frames with the same mode send nothing.
      if (lastMode != currentMode) {
         if (isActive) {
            CanbusFactory.sendParam(1015, 1);
         } else {
            CanbusFactory.sendParam(1015, 0);
         }
      }

      lastMode = currentMode;
   }

   @Override
   public void onInit() {
      ModuleConfig config = this.settings;
      config.packageNames = new String[]{"com.valdetra.canbus"};
      config.primaryFlag = 1;
      config.secondaryFlag = 1;
      config.extraFlag = 1;
      config.tertiaryFlag = 0;
      config.optionFlag = 0;
   }

   @Override
   public void onRelease() {
   }

   @Override
   public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) {
      switch(cmdCode) {
      // Codes 0 through 18 each pass their own value as the level.
      case 0:
         this.sendTemperatureLevel(0);
         break;
      case 1:
         this.sendTemperatureLevel(1);
         break;
      case 2:
         this.sendTemperatureLevel(2);
         break;
      case 3:
         this.sendTemperatureLevel(3);
         break;
      case 4:
         this.sendTemperatureLevel(4);
         break;
      case 5:
         this.sendTemperatureLevel(5);
         break;
      case 6:
         this.sendTemperatureLevel(6);
         break;
      case 7:
         this.sendTemperatureLevel(7);
         break;
      case 8:
         this.sendTemperatureLevel(8);
         break;
      case 9:
         this.sendTemperatureLevel(9);
         break;
      case 10:
         this.sendTemperatureLevel(10);
         break;
      case 11:
         this.sendTemperatureLevel(11);
         break;
      case 12:
         this.sendTemperatureLevel(12);
         break;
      case 13:
         this.sendTemperatureLevel(13);
         break;
      case 14:
         this.sendTemperatureLevel(14);
         break;
      case 15:
         this.sendTemperatureLevel(15);
         break;
      case 16:
         this.sendTemperatureLevel(16);
         break;
      case 17:
         this.sendTemperatureLevel(17);
         break;
      case 18:
         this.sendTemperatureLevel(18);
         break;
      case 19:
         // ints must hold at least two values here.
         ToolkitDev.writeMcu(227, 2, 110, ints[0], ints[1]);
         break;
      case 20:
         // Uses the same command as sendTemperatureLevel but without the follow-up zero frame; ints
         // must hold at least one value.
         ToolkitDev.writeMcu(227, 2, -45, ints[0], 0);
      }

   }

   @Override
   public void register(IModuleCallback out, int index, int mask) {
      // Indexes outside 0..97 are ignored.
      if (index >= 0 && index < 98) {
         ModuleCallbackList.update(out, index, CanBusState.slotValues[index]);
      }

   }

   @Override
   public void parseFrame(byte[] data, int offset, int length) {
      byte command = data[offset + 1];
      switch(command) {
      case 18: {
         byte doorFlags = data[offset + 4];
         if (CanBusState.reverseFlag == 0) {
            CanbusFactory.sendParam(1, doorFlags >> 7 & 1);
            CanbusFactory.sendParam(2, doorFlags >> 6 & 1);
         } else {
            CanbusFactory.sendParam(1, doorFlags >> 6 & 1);
            CanbusFactory.sendParam(2, doorFlags >> 7 & 1);
         }

         CanbusFactory.sendParam(3, doorFlags >> 5 & 1);
         CanbusFactory.sendParam(4, doorFlags >> 4 & 1);
         CanbusFactory.sendParam(5, doorFlags >> 3 & 1);
         // Bit 2 goes to param 0 here, in addition to the five flags decoded the same way as the
         // first handler.
         CanbusFactory.sendParam(0, doorFlags >> 2 & 1);
         return;
      }
      case -79:
         if (CanBusState.isEnabled()) {
            // Byte 2 is read unsigned, so values above 127 reach setMode as 128 to 255.
            setMode(data[offset + 2] & 255);
         }
         break;
      case 114:
         if (!CanBusState.isEnabled()) {
            return;
         }

         // Read before the table search; no hold task is used here, so each press frame sends key
         // state 0 again.
         this.lastCode = data[offset + 4] & 255;

         int index;
         // With no match, index ends at the table length and only matchedIndex from an earlier
         // press remains.
         for(index = 0; index < this.KeyCanKeyTable.length; ++index) {
            if (this.lastCode == this.KeyCanKeyTable[index][0]) {
               if (this.lastCode != 0) {
                  this.matchedIndex = index;
               }
               break;
            }
         }

         if ((this.lastCode & 255) != 0) {
            if (index < this.KeyCanKeyTable.length) {
               BusSender.sendKey(this.KeyCanKeyTable[index][1], 0);
            }
         } else {
            if (this.matchedIndex < this.KeyCanKeyTable.length && this.matchedIndex != 255) {
               BusSender.sendKey(this.KeyCanKeyTable[this.matchedIndex][1], 1);
            }

            this.matchedIndex = 255;
         }

         // Runs for every enabled key frame whatever the key; bytes 7 and 6 are passed in that
         // order.
         CanbusFactory.sendSteerAngle(data[offset + 7], data[offset + 6], false, 7800);
         return;
      case 115: {
         byte modeFlags = data[offset + 2];
         // Bit 6, the two-bit field in bits 5 and 4, and bit 3; e.g. 0x30 sends 3 to param 12.
         CanbusFactory.sendParam(10, modeFlags >> 6 & 1);
         CanbusFactory.sendParam(12, modeFlags >> 4 & 3);
         CanbusFactory.sendParam(13, modeFlags >> 3 & 1);
         byte fanFlags = data[offset + 3];
         CanbusFactory.sendParam(11, fanFlags >> 6 & 3);
         CanbusFactory.sendParam(16, fanFlags >> 5 & 1);
         CanbusFactory.sendParam(65, fanFlags >> 4 & 1);
         byte firstTemp = data[offset + 4];
         byte secondTemp = data[offset + 5];
         // A persisted boolean system property, false by default, swaps which byte feeds params 27
         // and 28.
         if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
            firstTemp = data[offset + 5];
            secondTemp = data[offset + 4];
         }

         // -1, 0 and 1 are special codes; otherwise the low seven bits count tens and the top bit adds five.
         switch(firstTemp) {
         case -1:
            CanbusFactory.sendParam(27, -3);
            break;
         case 0:
            CanbusFactory.sendParam(27, -1);
            break;
         case 1:
            CanbusFactory.sendParam(27, -2);
            break;
         default:
            // Byte 0x96 has the top bit set and low bits 22, giving 5 + 220 = 225; byte 0x14 gives
            // 200. 0xFF reads as -1 and is caught by the first case.
            CanbusFactory.sendParam(27, ((firstTemp & 128) == 0 ? 0 : 1) * 5 + (firstTemp & 127) * 10);
         }

         switch(secondTemp) {
         case -1:
            CanbusFactory.sendParam(28, -3);
            break;
         case 0:
            CanbusFactory.sendParam(28, -1);
            break;
         case 1:
            CanbusFactory.sendParam(28, -2);
            break;
         default:
            CanbusFactory.sendParam(28, ((secondTemp & 128) == 0 ? 0 : 1) * 5 + (secondTemp & 127) * 10);
         }

         byte fanLevel = data[offset + 6];
         CanbusFactory.sendParam(20, fanLevel >> 6 & 1);
         CanbusFactory.sendParam(19, fanLevel >> 5 & 1);
         CanbusFactory.sendParam(18, fanLevel >> 4 & 1);
         // The low nibble carries values 0 to 15.
         CanbusFactory.sendParam(21, fanLevel & 15);
      }
      }

   }

   @Override
   public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) {
      // Always null.
      return null;
   }

   // Sends the level, then resets it to zero.
   public final void sendTemperatureLevel(int level) {
      // The level is truncated to a byte; cmd codes 0 to 18 are the callers.
      ToolkitDev.writeMcu(227, 2, -45, (byte)level, 0);
      ToolkitDev.writeMcu(227, 2, -45, 0, 0);
   }
}
