/*
 * Decodes incoming CAN frames into door states, climate flags and temperatures, a scaled air
 * value, steering data, turn signals and a display name, and pushes each through CanbusFactory or
 * AppContext.AirControl. sendValues turns outgoing commands 0 and 1 into two-value MCU packets.
 * onInit sets the module's feature flags and adds the repeat-start task to the shared scheduler.
 * onRelease removes that task and stops the repeat task, so the two calls must be paired.
 * reverseFlag and a system property decide which param receives some of the fields.
 */
package app.canbus;

import android.os.SystemProperties;

public class LightClimateProtocolA extends BaseModule {
   @Override
   public void onInit() {
      ModuleConfig config = this.settings;
      config.packageNames = new String[]{"com.valdetra.canbus"};
      config.keyEnabled = 1;
      config.airEnabled = 1;
      config.infoEnabled = 1;
      config.tireEnabled = 0;
      config.doorEnabled = 1;
      config.lightEnabled = 0;
      // The scheduler task added here is removed again in onRelease, which also stops the repeat
      // task, so a released module leaves neither running.
      AppContext.EventBus.scheduler.addTask(ControlHub.CommandPackets.repeatStartTask, 1);
   }

   @Override
   public void onRelease() {
      AppContext.EventBus.scheduler.removeTask(ControlHub.CommandPackets.repeatStartTask);
      ControlHub.CanbusKeys.stopTask(ControlHub.CommandPackets.repeatTask);
   }

   @Override
   public void registerCallbackWithMask(CanbusLib.BusBuffer buffer, int slot, int mask) {
      // Slots outside 0..105 get no reply at all.
      if (slot >= 0 && slot < 106) {
         AudioControl.ModuleCallbackList.sendInts(buffer, slot, CanBusState.slotValues[slot]);
      }
   }

   @Override
   public CanbusLib.CanResult queryState(int cmd, int[] ints, float[] floats, String[] strs) {
      // Returns null for every command, so callers get no state from this module.
      return null;
   }

   @Override
   public void sendValues(int cmd, int[] ints, float[] floats, String[] strs) {
      // Commands 0 and 1 forward ints[0] and ints[1] under sub-codes 224 and 225, so ints needs at
      // least two entries or the read throws ArrayIndexOutOfBoundsException. Any other command
      // sends nothing.
      switch(cmd) {
         case 0:
            MessageSender.CommandSender.sendMcuData(227, 224, 2, ints[0], ints[1]);
            break;
         case 1:
            MessageSender.CommandSender.sendMcuData(227, 225, 2, ints[0], ints[1]);
      }
   }

   @Override
   public void parseFrame(byte[] data, int offset, int length) {
      // The first byte selects the frame type, and payload fields are read from offset+2 onward.
      // Each case reads fixed positions, so a frame must be long enough for its type.
      switch(data[offset]) {
         case 36:
            byte doorBits = data[offset + 2];
            // When reverseFlag is non-zero, bits 6 and 7 trade places between params 1 and 2. Bits
            // 4, 5 and 3 go to params 3, 4 and 5 either way.
            if (CanBusState.reverseFlag == 0) {
               CanbusFactory.sendParam(1, doorBits >> 6 & 1);
               CanbusFactory.sendParam(2, doorBits >> 7 & 1);
            } else {
               CanbusFactory.sendParam(1, doorBits >> 7 & 1);
               CanbusFactory.sendParam(2, doorBits >> 6 & 1);
            }

            CanbusFactory.sendParam(3, doorBits >> 4 & 1);
            CanbusFactory.sendParam(4, doorBits >> 5 & 1);
            CanbusFactory.sendParam(5, doorBits >> 3 & 1);
            break;
         case 40:
            // Shifting the signed byte still gives the right bit because & 1 drops the
            // sign-extended high bits. For example, byte 0x80 (-128) >> 7 is -1, and -1 & 1 is 1.
            int[] byte2TopBit = new int[]{data[offset + 2] >> 7 & 1};
            CanbusFactory.sendParam(10, byte2TopBit);
            CanbusFactory.sendParam(11, data[offset + 2] >> 6 & 1);
            CanbusFactory.sendParam(12, data[offset + 2] >> 5 & 1);
            CanbusFactory.sendParam(53, data[offset + 2] >> 4 & 1);
            CanbusFactory.sendParam(13, data[offset + 2] >> 3 & 1);
            CanbusFactory.sendParam(14, data[offset + 2] >> 2 & 1);
            CanbusFactory.sendParam(65, data[offset + 2] >> 1 & 1);
            CanbusFactory.sendParam(16, data[offset + 2] >> 0 & 1);
            int[] byte3TopBit = new int[]{data[offset + 3] >> 7 & 1};
            CanbusFactory.sendParam(18, byte3TopBit);
            CanbusFactory.sendParam(19, data[offset + 3] >> 6 & 1);
            CanbusFactory.sendParam(20, data[offset + 3] >> 5 & 1);
            // Only the low nibble of byte 3 is kept, so param 21 ranges over 0..15.
            CanbusFactory.sendParam(21, data[offset + 3] >> 0 & 15);
            // raw 0 and 31 are passed on as the special values -2 and -3
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
               if ((data[offset + 4] & 255) == 0) {
                  CanbusFactory.sendParam(28, -2);
               } else if ((data[offset + 4] & 255) == 31) {
                  CanbusFactory.sendParam(28, -3);
               } else {
                  CanbusFactory.sendParam(28, data[offset + 4] & 255);
               }

               if ((data[offset + 5] & 255) == 0) {
                  CanbusFactory.sendParam(27, -2);
               } else if ((data[offset + 5] & 255) == 31) {
                  CanbusFactory.sendParam(27, -3);
               } else {
                  CanbusFactory.sendParam(27, data[offset + 5] & 255);
               }
            } else {
               if ((data[offset + 4] & 255) == 0) {
                  CanbusFactory.sendParam(27, -2);
               } else if ((data[offset + 4] & 255) == 31) {
                  CanbusFactory.sendParam(27, -3);
               } else {
                  CanbusFactory.sendParam(27, data[offset + 4] & 255);
               }

               if ((data[offset + 5] & 255) == 0) {
                  CanbusFactory.sendParam(28, -2);
               } else if ((data[offset + 5] & 255) == 31) {
                  CanbusFactory.sendParam(28, -3);
               } else {
                  CanbusFactory.sendParam(28, data[offset + 5] & 255);
               }
            }

            int[] byte6Bit6 = new int[]{data[offset + 6] >> 6 & 1};
            CanbusFactory.sendParam(63, byte6Bit6);
            CanbusFactory.sendParam(98, data[offset + 6] >> 0 & 7);
            // 0 and 255 mean no valid reading
            if ((data[offset + 7] & 255) != 0 && (data[offset + 7] & 255) != 255) {
               // Valid raw values map linearly: raw 20 gives 20*5+600 = 700. A missing reading is
               // sent as 0.
               AppContext.AirControl.setScaledValue((data[offset + 7] & 255) * 5 + 600);
            } else {
               AppContext.AirControl.setScaledValue(0);
            }
            break;
         case 41:
            // Bytes 2 and 3 are handed to CanbusFactory with the flag false and the constant 7799,
            // and CanbusFactory does the decoding.
            CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], false, 7799);
            break;
         case 64:
            int[] topBit = new int[]{data[offset + 2] >> 7 & 1};
            CanbusFactory.sendParam(99, topBit);
            CanbusFactory.sendParam(100, data[offset + 2] >> 6 & 1);
            CanbusFactory.sendParam(101, data[offset + 2] >> 5 & 1);
            CanbusFactory.sendParam(102, data[offset + 2] >> 4 & 1);
            CanbusFactory.sendParam(103, data[offset + 2] >> 0 & 15);
            int[] highNibble = new int[]{data[offset + 3] >> 4 & 15};
            CanbusFactory.sendParam(104, highNibble);
            CanbusFactory.sendParam(105, data[offset + 3] >> 0 & 15);
            break;
         case 125:
            // Only sub-command 1 is handled. Bits 3 and 4 of byte 3 drive the two turn indicators,
            // and the whole of byte 3 goes to widget listeners with 11 as the first value.
            if ((data[offset + 2] & 0xFF) == 1) {
               ControlHub.CommandPackets.showTurnSignalsAlt(data[offset + 3] >> 3 & 1, data[offset + 3] >> 4 & 1, 0);
               AudioControl.ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{11, data[offset + 3] & 255}, null, null);
            }
            break;
         case 127:
            // The name spans length-2 bytes starting at offset+2 and is decoded with the platform
            // default charset. A length below 2 makes the String constructor throw.
            CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
      }
   }
}
