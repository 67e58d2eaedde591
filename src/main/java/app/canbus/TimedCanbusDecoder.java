/*
 * Decodes frames whose first byte, src[offset], is the frame type, turning status, steering and
 * door frames into slot updates through CanbusFactory. onInit hooks refreshTask to the event bus;
 * each refresh restarts pollTask, which sends two requests per tick until countdown runs out.
 * onRelease removes the listener and stops polling. Nothing is sent on request: sendValues does
 * nothing and queryState returns null.
 */
package app.canbus;

import android.os.SystemProperties;

import app.canbus2.CanbusKeys;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.settings.ChannelTable;
import app.util.ModuleCallbackList;
import protocol.SerialDeviceSetup;

public class TimedCanbusDecoder extends BaseModule {
   public Runnable pollTask = new Runnable() {
      @Override
      public void run() {
         // With countdown at 5, both requests go out on four runs; the fifth run stops polling and
         // re-arms countdown to 5.
         if(--TimedCanbusDecoder.this.countdown > 0) {
            SerialDeviceSetup.sendMcuData(227, 129, 1, 1);
            SerialDeviceSetup.sendMcuData(227, 131, 2, 0, 1);
         } else {
            CanbusKeys.stopRepeating(TimedCanbusDecoder.this.pollTask);
            TimedCanbusDecoder.this.countdown = 5;
         }

      }
   };

   public Runnable refreshTask = new Runnable() {
      @Override
      public void run() {
         CanbusKeys.startRepeating(TimedCanbusDecoder.this.pollTask);
         TimedCanbusDecoder.this.countdown = 5;
      }
   };
   public byte countdown = 5;

   @Override
   public void onInit() {
      this.settings.packageNames = null;
      this.settings.doorFlag = 1;
      this.settings.airFlag = 1;
      this.settings.lightFlag = 0;
      this.settings.tireFlag = 0;
      this.settings.radarFlag = 0;
      ChannelTable.EventBus.addListener(this.refreshTask, 1);
   }

   @Override
   public void onRelease() {
      ChannelTable.EventBus.removeListener(this.refreshTask);
      CanbusKeys.stopRepeating(this.pollTask);
   }

   @Override
   public void registerCallbackWithMask(Request request, int moduleMask, int callbackMask) {
      // Slots 0..97 are answered from CanBusState.slotValues; other masks get no reply.
      if(moduleMask >= 0 && moduleMask < 98) {
         ModuleCallbackList.sendInts(request, moduleMask, CanBusState.slotValues[moduleMask]);
      }

   }

   @Override
   public void sendValues(int channelId, int[] intParams, float[] floatParams, String[] stringParams) {
   }

   @Override
   public ModuleData queryState(int channelId, int[] intParams, float[] floatParams, String[] stringParams) {
      return null;
   }

   @Override
   public void parseFrame(byte[] src, int offset, int length) {
      switch(src[offset]) {
      case 5: {
         byte acFlags = src[offset + 2];
         byte fanFlags = src[offset + 3];
         byte blowFlags = src[offset + 4];
         byte leftTemp = src[offset + 5];
         byte rightTemp = src[offset + 6];

         CanbusFactory.sendParam(10, acFlags >> 7 & 1);
         CanbusFactory.sendParam(11, acFlags >> 6 & 1);
         CanbusFactory.sendParam(13, acFlags >> 4 & 1);
         // Slot 12 receives the two-bit field from bits 2 and 3 as an array, while slot 16
         // receives bit 2 alone, so the two overlap.
         int[] values = new int[]{acFlags >> 2 & 3};
         CanbusFactory.sendParam(12, values);
         CanbusFactory.sendParam(16, acFlags >> 2 & 1);
         CanbusFactory.sendParam(65, acFlags >> 1 & 1);
         // Slot 14 takes a two-bit value, 0..3, from bits 6 and 7.
         CanbusFactory.sendParam(14, fanFlags >> 6 & 3);
         CanbusFactory.sendParam(21, fanFlags & 15);
         CanbusFactory.sendParam(18, blowFlags >> 6 & 1);
         CanbusFactory.sendParam(19, blowFlags >> 4 & 1);
         // Bit 5 goes to slot 20 and bit 4 to slot 19, the reverse of the slot order.
         CanbusFactory.sendParam(20, blowFlags >> 5 & 1);
         if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
            byte swap = leftTemp;
            leftTemp = rightTemp;
            rightTemp = swap;
         }

         // values outside 36..64 are reported as low (-2) or high (-3)
         if(leftTemp < 36) {
            CanbusFactory.sendParam(27, -2);
         } else if(leftTemp > 64) {
            CanbusFactory.sendParam(27, -3);
         } else {
            CanbusFactory.sendParam(27, leftTemp);
         }

         if(rightTemp < 36) {
            CanbusFactory.sendParam(28, -2);
         } else if(rightTemp > 64) {
            CanbusFactory.sendParam(28, -3);
         } else {
            CanbusFactory.sendParam(28, rightTemp);
         }
         break;
      }
      case 9:
         CanbusFactory.sendSteerAngleDelta(src[offset + 2], 0, 128, true, 127);
         break;
      case 10: {
         // Only the byte at offset + 3 is read; the byte at offset + 2 is ignored.
         byte doorFlags = src[offset + 3];
         // A non-zero CanBusState.reverseFlag swaps bits 7 and 6 between slots 1 and 2; bits 5, 4
         // and 3 always go to slots 3, 4 and 5.
         if(CanBusState.reverseFlag == 0) {
            CanbusFactory.sendParam(1, doorFlags >> 7 & 1);
            CanbusFactory.sendParam(2, doorFlags >> 6 & 1);
         } else {
            CanbusFactory.sendParam(1, doorFlags >> 6 & 1);
            CanbusFactory.sendParam(2, doorFlags >> 7 & 1);
         }

         CanbusFactory.sendParam(3, doorFlags >> 5 & 1);
         CanbusFactory.sendParam(4, doorFlags >> 4 & 1);
         CanbusFactory.sendParam(5, doorFlags >> 3 & 1);
      }
      }

   }
}
