/*
 * Decodes frames whose first byte, data[offset], is the frame type. Status frames become numbered
 * slot values, tire frames go to MainControl setters and key frames become CanbusKeys events. Two
 * signed-type frames carry labelled ranges and levels in slots 98..118. Outgoing traffic is
 * limited to two channels in sendValues, both sent through sendControl. The only state kept
 * between frames is lastChannel for key frames, and onRelease has nothing to undo.
 */
package app.canbus;

import android.os.SystemProperties;

import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.settings.MainControl;
import app.util.ModuleCallbackList;
import java.nio.charset.Charset;
import protocol.SerialDeviceSetup;

public class SteeringCanbusDecoder extends BaseModule {
   public int lastChannel = 0;
   /**
    * Maps key channel 0..7 from a key frame to the code passed to CanbusKeys.sendKey; channel 0
    * maps to -1 unless it is redirected to lastChannel.
    */
   public int[] channelIds = new int[]{-1, 8, 7, 3, 4, 18, 12, 2};

   @Override
   public void onInit() {
      // Registers one package name and enables air, key and tire handling, with radar off.
      this.settings.packageNames = new String[]{"com.valdetra.canbus"};
      this.settings.airFlag = 1;
      this.settings.keyFlag = 1;
      this.settings.tireFlag = 1;
      this.settings.radarFlag = 0;
   }

   @Override
   public void onRelease() {
   }

   @Override
   public void registerCallbackWithMask(Request request, int moduleMask, int callbackMask) {
      // The bound of 120 covers every slot this class writes through sendParam, the highest being
      // 118.
      if(moduleMask >= 0 && moduleMask < 120) {
         ModuleCallbackList.sendInts(request, moduleMask, CanBusState.slotValues[moduleMask]);
      }

   }

   @Override
   public void sendValues(int channelId, int[] intParams, float[] floatParams, String[] stringParams) {
      switch(channelId) {
      case 1:
         // Channels 1 and 2 differ only in send type, 146 or 144, and both use sub-type 1 with
         // intParams[0] as the value.
         this.sendControl(146, 1, intParams[0]);
         break;
      case 2:
         this.sendControl(144, 1, intParams[0]);
      }

   }

   @Override
   public ModuleData queryState(int channelId, int[] intParams, float[] floatParams, String[] stringParams) {
      return null;
   }

   @Override
   public void parseFrame(byte[] data, int offset, int length) {
      switch(data[offset]) {
      case 8: {
         // Every status frame first dispatches the value 1 on widget slot 119, then reports the
         // individual flags.
         ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 119, new int[]{1}, (float[])null, (String[])null);
         int acFlags = data[offset + 2];
         int fanFlags = data[offset + 3];
         int blowFlags = data[offset + 4];
         int leftTemp = data[offset + 5];
         int rightTemp = data[offset + 6];
         // The bytes widen to int with their sign, but every shift is masked, so sign extension
         // never reaches the reported bits.
         CanbusFactory.sendParam(10, acFlags >> 7 & 1);
         CanbusFactory.sendParam(11, acFlags >> 6 & 1);
         CanbusFactory.sendParam(13, acFlags >> 5 & 1);
         CanbusFactory.sendParam(26, acFlags >> 4 & 1);
         CanbusFactory.sendParam(12, acFlags >> 2 & 1);
         CanbusFactory.sendParam(16, acFlags >> 1 & 1);
         CanbusFactory.sendParam(53, acFlags >> 0 & 1);
         CanbusFactory.sendParam(14, fanFlags >> 7 & 1);
         CanbusFactory.sendParam(67, fanFlags >> 6 & 1);
         CanbusFactory.sendParam(65, fanFlags >> 5 & 1);
         CanbusFactory.sendParam(21, fanFlags & 15);
         CanbusFactory.sendParam(49, blowFlags >> 7 & 1);
         CanbusFactory.sendParam(18, blowFlags >> 6 & 1);
         CanbusFactory.sendParam(20, blowFlags >> 5 & 1);
         CanbusFactory.sendParam(19, blowFlags >> 4 & 1);
         // optionally swap the left and right temperature bytes
         if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
            leftTemp = data[offset + 6];
            rightTemp = data[offset + 5];
         }

         // Temperatures are offset by 19 and multiplied by 5, so raw 17 reports 180 and raw 21
         // reports 200.
         CanbusFactory.sendParam(27, ((leftTemp & 255) + 19) * 5);
         CanbusFactory.sendParam(28, ((rightTemp & 255) + 19) * 5);

         int outsideTemp = data[offset + 8] & 255;
         // A raw outside temperature of 0 reports 0. Any other value counts 5 per step from 128
         // around 1000, so 132 gives 1020 and 120 gives 960.
         if(outsideTemp == 0) {
            MainControl.setOutsideTemp(0);
         } else {
            outsideTemp = 1000 + (outsideTemp - 128) * 5;
            MainControl.setOutsideTemp(outsideTemp);
         }
         break;
      }
      case 34:
         MainControl.setTirePressureFrontLeft(CommandPackets.encodeTurbo(data[offset + 2] & 255));
         MainControl.setTirePressureFrontRight(CommandPackets.encodeTurbo(data[offset + 3] & 255));
         MainControl.setTirePressureRearLeft(CommandPackets.encodeTurbo(data[offset + 4] & 255));
         MainControl.setTirePressureRearRight(CommandPackets.encodeTurbo(data[offset + 5] & 255));
         break;
      case 35:
         MainControl.setTireTempFrontLeft(CommandPackets.encodeTurbo(data[offset + 2] & 255));
         MainControl.setTireTempFrontRight(CommandPackets.encodeTurbo(data[offset + 3] & 255));
         MainControl.setTireTempRearLeft(CommandPackets.encodeTurbo(data[offset + 4] & 255));
         MainControl.setTireTempRearRight(CommandPackets.encodeTurbo(data[offset + 5] & 255));
         break;
      case 32:
         // The range check keeps channel a valid index into channelIds; values above 7 and
         // negative bytes are dropped.
         if(data[offset + 2] >= 0 && data[offset + 2] <= 7) {
            int channel = data[offset + 2];
            int keyState;
            // Raw state 0 becomes 1, 1 becomes 0, 2 stays 2, and anything else becomes 3.
            if(data[offset + 3] == 0) {
               keyState = 1;
            } else if(data[offset + 3] == 1) {
               keyState = 0;
            } else if(data[offset + 3] == 2) {
               keyState = 2;
            } else {
               keyState = 3;
            }

            // a release on channel 0 belongs to the last pressed channel
            if(channel == 0 && keyState == 1) {
               channel = this.lastChannel;
            } else if(channel != 0 && keyState == 0) {
               // Only a non-zero channel with state 0 is remembered, so lastChannel holds the
               // channel of the most recent such key.
               this.lastChannel = channel;
            }

            CanbusKeys.sendKey(this.channelIds[channel], keyState);
         }
         // a key frame ends here and does not run through the info-string case below
         break;
      // The cases are negative because data[offset] is a signed byte: -111 matches the unsigned
      // byte 145, and -110 matches 146.
      case -111: {
         // The 8-byte ASCII label sits at offset + 3 through offset + 10, the minimum at offset +
         // 11 and the maximum at offset + 12.
         String info = new String(data, offset + 3, 8, Charset.forName("ascii"));
         switch(data[offset + 2]) {
         case 48: {
            int maxValue = data[offset + 12] & 255;
            int minValue = data[offset + 11] & 255;
            // Three thresholds are spaced by a quarter of the range, rounded up. For example, min
            // 0 and max 10 give a step of 3 and thresholds 3, 6 and 9.
            int step = (int)Math.ceil((float)(maxValue - minValue) / 4.0F);
            CanbusFactory.sendParam(110, minValue + step);
            CanbusFactory.sendParam(111, step * 2 + minValue);
            CanbusFactory.sendParam(112, minValue + step * 3);
            CanbusFactory.sendStringParam(98, info);
            CanbusFactory.sendParam(107, minValue);
            CanbusFactory.sendParam(104, maxValue);
            break;
         }
         // Sub-types 48, 49 and 50 write the same set of fields into three separate slot groups.
         case 49: {
            int maxValue = data[offset + 12] & 255;
            int minValue = data[offset + 11] & 255;
            int step = (int)Math.ceil((float)(maxValue - minValue) / 4.0F);
            CanbusFactory.sendParam(113, minValue + step);
            CanbusFactory.sendParam(114, step * 2 + minValue);
            CanbusFactory.sendParam(115, minValue + step * 3);
            CanbusFactory.sendStringParam(99, info);
            CanbusFactory.sendParam(108, minValue);
            CanbusFactory.sendParam(105, maxValue);
            break;
         }
         case 50: {
            int maxValue = data[offset + 12] & 255;
            int minValue = data[offset + 11] & 255;
            int step = (int)Math.ceil((float)(maxValue - minValue) / 4.0F);
            CanbusFactory.sendParam(116, minValue + step);
            CanbusFactory.sendParam(117, step * 2 + minValue);
            CanbusFactory.sendParam(118, minValue + step * 3);
            CanbusFactory.sendStringParam(100, info);
            CanbusFactory.sendParam(109, minValue);
            CanbusFactory.sendParam(106, maxValue);
            break;
         }
         }
         break;
      }
      case -110:
         // Each sub-type stores one unsigned byte, in slot 101, 102 or 103.
         switch(data[offset + 2]) {
         case 48:
            CanbusFactory.sendParam(101, data[offset + 3] & 255);
            break;
         case 49:
            CanbusFactory.sendParam(102, data[offset + 3] & 255);
            break;
         case 50:
            CanbusFactory.sendParam(103, data[offset + 3] & 255);
         }
      }

   }

   /**
    * Wraps sendMcuData with the fixed first argument -29; it is the class's only outgoing path.
    */
   public final void sendControl(int sendType, int subType, int value) {
      SerialDeviceSetup.sendMcuData(-29, sendType, subType, value);
   }
}
