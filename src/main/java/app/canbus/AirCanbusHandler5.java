/*
 * Decodes vehicle bus frames, chosen by their first byte, into radar, key, door, climate,
 * steering, display-name and setting updates, and sends one MCU command from cmd. Radar frame 29
 * keeps the last four front values in Type1Xp1Data, so only a change turns the radar display on
 * and starts its countdown task. Key frames translate codes through codeMap and remember the
 * pressed entry in currentIndex, so the release is sent for the same key. onInit registers an
 * ACC-on notification; onRelease removes it and cancels the repeat task.
 */
package app.canbus;

import module.canbus.analysis.Type1Xp1Data;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.DataCanbus;

import dev.ToolkitDev;
import android.os.SystemProperties;

import app.canbus2.ControlHub;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import util.ModuleCallbackList;

public class AirCanbusHandler5 extends BaseModule {
   // Pairs of incoming key code and the key code it is forwarded as
   public int[][] codeMap = new int[][]{{1, 7}, {4, 8}, {7, 3}, {10, 4}, {12, 18}, {13, 26}, {16, 2}, {25, 12}, {27, 0}};
   /**
    * Last key code read from frame 32. Every key frame overwrites it, including frames whose code
    * is not in codeMap.
    */
   public int code = 0;
   /**
    * Index into codeMap of the key last pressed; 255 means none is held. It starts at 255, so a
    * release that comes before any press forwards nothing.
    */
   public int currentIndex = 255;

   @Override
   public void onInit() {
      // Registered here with argument 1; the matching removeNotify is in onRelease.
      EventMain.NE_ACC_ON.addNotify(ControlHub.CommandPackets.repeatStartTask, 1);
      this.settings.packageNames = new String[]{"com.valdetra.canbus"};
      this.settings.enabled = 1;
      this.settings.stateful = 1;
      this.settings.persistent = 0;
      this.settings.autoStart = 0;
      this.settings.keepAlive = 0;
      this.settings.reserved = 0;
   }

   @Override
   public void cmd(int command, int[] intValues, float[] floatValues, String[] stringValues) {
      switch(command) {
         case 0:
            // Command 0 needs at least two ints, which are written after the fixed 227, 198, 2
            // values. Other commands are ignored.
            ToolkitDev.writeMcu(227, 198, 2, intValues[0], intValues[1]);
      }
   }

   @Override
   public void parseFrame(byte[] buffer, int offset, int end) {
      // The first byte selects the frame type, and the frame's data starts at offset + 2. Bytes
      // are masked with 255 wherever a value must read as 0..255 rather than as a signed byte.
      switch(buffer[offset]) {
         case 29:
            {
               int byte2 = buffer[offset + 2] & 255;
               int byte3 = buffer[offset + 3] & 255;
               int byte4 = buffer[offset + 4] & 255;
               int byte5 = buffer[offset + 5] & 255;
               // All four front sensors at zero turn the radar display off. Otherwise the display
               // is turned on, radarnum is set to 4 and the countdown task is posted only when at
               // least one value differs from the stored ones and DataMain.sHostBackcar is 0.
               // Repeated identical frames therefore do not restart it.
               if (byte2 == 0 && byte3 == 0 && byte4 == 0 && byte5 == 0) {
                  HandlerMain.radar(0);
               } else if ((
                     Type1Xp1Data.RadarFl != byte2
                        || Type1Xp1Data.RadarFml != byte3
                        || Type1Xp1Data.RadarFmr != byte4
                        || Type1Xp1Data.RadarFr != byte5
                  )
                  && DataMain.sHostBackcar == 0) {
                  HandlerMain.radar(1);
                  ControlHub.CommandPackets.radarnum = 4;
                  ControlHub.CanbusKeys.post(ControlHub.CommandPackets.countdownTask);
               }

               // The stored values are updated after the comparison on every frame, including the
               // all-zero one, so the next frame is compared against this one.
               Type1Xp1Data.RadarFl = byte2;
               Type1Xp1Data.RadarFml = byte3;
               Type1Xp1Data.RadarFmr = byte4;
               Type1Xp1Data.RadarFr = byte5;
               // Each front sensor byte passes through encodeSleepMode before it reaches
               // HandlerMain, as the rear sensors of frame 30 do.
               HandlerMain.radarFl(ControlHub.CommandPackets.encodeSleepMode(buffer[offset + 2] & 255));
               HandlerMain.radarFml(ControlHub.CommandPackets.encodeSleepMode(buffer[offset + 3] & 255));
               HandlerMain.radarFmr(ControlHub.CommandPackets.encodeSleepMode(buffer[offset + 4] & 255));
               HandlerMain.radarFr(ControlHub.CommandPackets.encodeSleepMode(buffer[offset + 5] & 255));
               break;
            }
         case 30:
            HandlerMain.radarRl(ControlHub.CommandPackets.encodeSleepMode(buffer[offset + 2] & 255));
            HandlerMain.radarRml(ControlHub.CommandPackets.encodeSleepMode(buffer[offset + 3] & 255));
            HandlerMain.radarRmr(ControlHub.CommandPackets.encodeSleepMode(buffer[offset + 4] & 255));
            HandlerMain.radarRr(ControlHub.CommandPackets.encodeSleepMode(buffer[offset + 5] & 255));
            break;
         case 32:
            // Example: key byte 13 with state 1 finds entry {13, 26} at index 5, so currentIndex
            // becomes 5 and key 26 is sent with 0. A later frame with state 0 sends 26 with 1 and
            // resets currentIndex to 255.
            int keyCode = buffer[offset + 2] & 255;
            int keyState = buffer[offset + 3] & 255;
            this.code = keyCode;
            // When the code is not in codeMap, the loop leaves index equal to codeMap.length,
            // which the press branch tests. currentIndex then keeps its old value.
            int index = 0;

            while(index < this.codeMap.length) {
               if (this.code != this.codeMap[index][0]) {
                  index++;
                  continue;
               }

               if (this.code != 0) {
                  this.currentIndex = index;
               }
               break;
            }

            // 1 = pressed, 0 = released
            switch(keyState) {
               case 0:
                  // A release uses the remembered index, not the code in the frame. A release
                  // whose code is 0 or unmapped therefore still ends the key pressed before it.
                  if (this.currentIndex < this.codeMap.length && this.currentIndex != 255) {
                     ControlHub.CanbusKeys.sendKeyCode(this.codeMap[this.currentIndex][1], 1);
                  }

                  this.currentIndex = 255;
                  break;
               case 1:
                  if (index < this.codeMap.length) {
                     ControlHub.CanbusKeys.sendKeyCode(this.codeMap[index][1], 0);
                  }
               default:
                  break;
            }
         case 31:
         case 33:
         case 34:
         case 35:
         case 37:
         case 38:
         case 39:
         case 42:
         case 43:
         case 44:
         case 45:
         case 46:
         case 47:
         case 49:
         case 50:
         case 51:
         case 52:
         case 53:
         case 54:
         case 55:
         case 56:
         case 57:
         case 58:
         case 59:
         case 60:
         case 61:
         case 62:
         case 63:
         default:
            break;
         case 36:
            // Byte 2 is kept signed, and each shift is followed by & 1, so only one bit reaches
            // sendParam. When sDriverOnRight is 0, bit 6 goes to parameter 1 and bit 7 to
            // parameter 2; otherwise the two swap. Example: 0x40 gives 1 and 0 in the first case
            // and 0 and 1 in the second.
            int flags = buffer[offset + 2];
            if (DataCanbus.sDriverOnRight == 0) {
               CanbusFactory.sendParam(1, flags >> 6 & 1);
               CanbusFactory.sendParam(2, flags >> 7 & 1);
            } else {
               CanbusFactory.sendParam(1, flags >> 7 & 1);
               CanbusFactory.sendParam(2, flags >> 6 & 1);
            }

            CanbusFactory.sendParam(3, flags >> 4 & 1);
            CanbusFactory.sendParam(4, flags >> 5 & 1);
            CanbusFactory.sendParam(5, flags >> 3 & 1);
            CanbusFactory.sendParam(0, flags >> 2 & 1);
            break;
         case 40:
            // Bits 7, 6, 5, 3, 2, 1 and 0 of byte 2 go to parameters 10, 11, 12, 13, 14, 65 and
            // 16; bit 4 is not read. Parameters 10 and 18 are passed as one-element arrays.
            int[] firstFlag = new int[]{buffer[offset + 2] >> 7 & 1};
            CanbusFactory.sendParam(10, firstFlag);
            CanbusFactory.sendParam(11, buffer[offset + 2] >> 6 & 1);
            CanbusFactory.sendParam(12, buffer[offset + 2] >> 5 & 1);
            CanbusFactory.sendParam(13, buffer[offset + 2] >> 3 & 1);
            CanbusFactory.sendParam(14, buffer[offset + 2] >> 2 & 1);
            CanbusFactory.sendParam(65, buffer[offset + 2] >> 1 & 1);
            CanbusFactory.sendParam(16, buffer[offset + 2] >> 0 & 1);
            int[] secondFlag = new int[]{buffer[offset + 3] >> 7 & 1};
            CanbusFactory.sendParam(18, secondFlag);
            CanbusFactory.sendParam(19, buffer[offset + 3] >> 6 & 1);
            CanbusFactory.sendParam(20, buffer[offset + 3] >> 5 & 1);
            // The low four bits of byte 3, 0..15, go to parameter 21 unchanged.
            CanbusFactory.sendParam(21, buffer[offset + 3] >> 0 & 15);
            // The property swaps the two temperature bytes
            int firstTemp = buffer[offset + 4] & 255;
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
               firstTemp = buffer[offset + 5] & 255;
            }

            // Raw 0 maps to -2, 31 maps to -3, 1..29 pass through, and 30 or 32..255 become -1.
            // Example: 22 sends 22 and 30 sends -1. Parameter 28 uses the same rule.
            if (firstTemp == 0) {
               CanbusFactory.sendParam(27, -2);
            } else if (firstTemp == 31) {
               CanbusFactory.sendParam(27, -3);
            } else if (firstTemp >= 1 && firstTemp <= 29) {
               CanbusFactory.sendParam(27, firstTemp);
            } else {
               CanbusFactory.sendParam(27, -1);
            }

            int secondTemp = buffer[offset + 5] & 255;
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
               secondTemp = buffer[offset + 4] & 255;
            }

            if (secondTemp == 0) {
               CanbusFactory.sendParam(28, -2);
            } else if (secondTemp == 31) {
               CanbusFactory.sendParam(28, -3);
            } else if (secondTemp >= 1 && secondTemp <= 29) {
               CanbusFactory.sendParam(28, secondTemp);
            } else {
               CanbusFactory.sendParam(28, -1);
            }
            break;
         case 41:
            // Bytes 2 and 3 are passed unmasked, so values of 128 and above arrive negative.
            CanbusFactory.sendSteerAngleSigned16(buffer[offset + 2], buffer[offset + 3], false, 7799);
            break;
         case 48:
            // Decoded with the platform default charset, starting at offset + 2 and taking end - 2
            // bytes.
            String displayName = new String(buffer, offset + 2, end - 2);
            CanbusFactory.setDisplayName(displayName);
            break;
         case 64:
            // Bytes 2 to 7 go unsigned to parameters 98 to 103, one byte per parameter.
            CanbusFactory.sendParam(98, buffer[offset + 2] & 255);
            CanbusFactory.sendParam(99, buffer[offset + 3] & 255);
            CanbusFactory.sendParam(100, buffer[offset + 4] & 255);
            CanbusFactory.sendParam(101, buffer[offset + 5] & 255);
            CanbusFactory.sendParam(102, buffer[offset + 6] & 255);
            CanbusFactory.sendParam(103, buffer[offset + 7] & 255);
            break;
         case 125:
            int value = buffer[offset + 2] & 255;
            // Only sub-type 1 is handled. Bits 3 and 4 of byte 3 update the light timers, and the
            // whole of byte 3 is pushed to callbacks under index 1049 with tag 11. Other sub-types
            // do nothing.
            if (value == 1) {
               int bit3 = buffer[offset + 3] >> 3 & 1;
               int bit4 = buffer[offset + 3] >> 4 & 1;
               ControlHub.CommandPackets.updateLightTimers(bit3, bit4, 0);
               value = buffer[offset + 3] & 255;
               ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{11, value}, null, null);
            }
      }
   }

   @Override
   public void onRelease() {
      // Reverses the registration made in onInit and cancels repeatTask on the key handler.
      EventMain.NE_ACC_ON.removeNotify(ControlHub.CommandPackets.repeatStartTask);
      ControlHub.CanbusKeys.cancel(ControlHub.CommandPackets.repeatTask);
   }

   @Override
   public void register(IModuleCallback request, int index, int unused) {
      // Only indexes 0..103 of DataCanbus.DATA are answered; any other index is ignored rather
      // than read out of range.
      if (index >= 0 && index < 104) {
         ModuleCallbackList.update(request, index, DataCanbus.DATA[index]);
      }
   }

   @Override
   public ModuleObject get(int command, int[] intValues, float[] floatValues, String[] stringValues) {
      // No query is supported; every command returns null.
      return null;
   }
}
