/*
 * Links the car's bus to the head unit. onInit registers an ACC listener and a queued clock task.
 * parseFrame decodes incoming frames by their first byte into parameters, key presses and light
 * states. sendValues sends settings back through CanSender with 0xE3 as the first argument. Key
 * handling keeps state between frames: a press records which map row matched, so the later release
 * can be reported. onRelease removes what onInit registered.
 */
package app.canbus;

import android.text.format.Time;

import app.canbus2.ControlHub;
import app.ipc.CanbusMessages;
import app.settings.AppContext2;
import app.util.AudioControl;
import protocol.CanSender;

public class BusMessageHandler extends BaseModule {

   public int sourceCode = 0;
   /**
    * Map row of the last pressed key, or 255 once its release has been sent; frame 0x20 writes and
    * reads it.
    */
   public int currentIndex;
   // key code reported by the car -> key id
   public int[][] codeToIdMap = {
         {0x01, 7}, {0x02, 8}, {0x03, 4}, {0x04, 3},
         {0x05, 18}, {0x06, 12}, {0x07, 2}, {0x08, 26},
         {0x14, 13}, {0x15, 6}, {0x16, 1}, {0x17, 5},
         {0x18, 0}
   };

   public Runnable timeSyncTask = new Runnable() {
      @Override
      public void run() {
         Time now = new Time(Time.getCurrentTimezone());
         now.setToNow();
         // Only the low eight bits of the year fit here, and bits 8 to 11 go in the next field.
         // Time.month is zero-based, hence the + 1: month 11 becomes 12 and fills the high nibble
         // as 0xC0.
         byte yLow = (byte) now.year;
         // month in the high nibble, upper bits of the year in the low nibble
         CanSender.SerialDeviceSetup.sendMcuData(0xE3, 0x82, 6, yLow & 0xFF, 
                 (now.month + 1 << 4 & 0xF0) | (byte) (now.year >> 8) &0xf, 
                 (byte) now.monthDay, (byte) now.hour, (byte) now.minute, 0);
      }
   };

   public int countdown = 0;
   public Runnable startTask = new Runnable() {
      @Override
      public void run() {
         ControlHub.CanbusKeys.startRepeating(countdownTask);
         countdown = 5;
      }
   };
   // repeats the state report a few times, then stops itself
   public Runnable countdownTask = new Runnable() {
      @Override
      public void run() {
         // Decrementing first means a countdown started at 5 sends on 4, 3, 2 and 1 and stops on
         // 0, leaving countdown at 5 for the next ACC change.
         countdown = countdown - 1;
         if (countdown > 0) {
            CanSender.SerialDeviceSetup.sendMcuData(0xE3, 0x81, 1, AppContext2.DataState.accOn);
            if (AppContext2.DataState.accOn == 1) {
               CanSender.SerialDeviceSetup.sendMcuData(0xE3, 0x90, 1, 0x31);
            }
         } else {
            ControlHub.CanbusKeys.stopRepeating(countdownTask);
            countdown = 5;
         }
      }
   };

   @Override
   public void onInit() {
      AppContext2.ChannelTable.accNotifier.addNotify(startTask, 1);
      CanbusUtil.addToQueueJ(timeSyncTask);
      ModuleConfig config = this.settings;
      config.packageNames = new String[]{"com.valdetra.canbus"};
      config.enabled = 1;
      config.mediaInfo = 0;
      config.keyMode = 0;
      config.radarMode = 0;
      config.airMode = 0;
      config.tireMode = 0;
   }

   @Override
   public void sendValues(int index, int[] ints, float[] floats, String[] strings) {
      // Only index 0 is handled: ints[0] becomes the single byte of the same 0x90 command the
      // countdown sends, so ints needs at least one entry.
      switch (index) {
         case 0:
            CanSender.SerialDeviceSetup.sendMcuData(0xE3, 0x90, 1, ints[0]);
            break;
      }
   }

   @Override
   public void parseFrame(byte[] buffer, int offset, int length) {
      // The type byte is at offset and the payload starts at offset + 2; every case reads fixed
      // positions without consulting length, so the caller must pass a full frame for its type.
      byte frameType = buffer[offset];
      switch (frameType) {
         case 0x31: {
            CanbusUtil.sendParam(7, buffer[offset + 2] & 0xFF);
            CanbusUtil.sendParam(8, buffer[offset + 3] & 0xFF);
            // Two bytes combine high byte first: 0x01 then 0x2C gives 300.
            CanbusUtil.sendParam(9, buffer[offset + 4] << 8 & 0xFF00 | buffer[offset + 5] & 0xFF);
            CanbusUtil.sendParam(10, buffer[offset + 6] & 0xFF);
            CanbusUtil.sendParam(11, buffer[offset + 7] & 0xFF);
            CanbusUtil.sendParam(12, buffer[offset + 8] << 8 & 0xFF00 | buffer[offset + 9] & 0xFF);
            CanbusUtil.sendParam(13, buffer[offset + 10] & 0xFF);
            return;
         }
         case 0x29: {
            CanbusUtil.sendSteerAngleSigned16(buffer[offset + 2], buffer[offset + 3], false, 0x1464);
            return;
         }
         case 0x32: {
            CanbusUtil.sendParam(14, buffer[offset + 2] & 0xFF);
            CanbusUtil.sendParam(15, buffer[offset + 3] & 0xFF);
            CanbusUtil.sendParam(16, new int[]{0xff00 & buffer[offset + 4] << 8 | buffer[offset + 5] & 0xFF});

            return;
         }
         case 0x24: {
            byte menuVal = buffer[offset + 2];
            // doorSwap decides which of bits 6 and 7 feeds params 1 and 2; bits 5, 4 and 3 map the
            // same either way.
            if (CarConfig.doorSwap == 0) {
               CanbusUtil.sendParam(1, menuVal >> 6 & 0x1);
               CanbusUtil.sendParam(2, menuVal >> 7 & 0x1);
            } else {
               CanbusUtil.sendParam(1, menuVal >> 7 & 0x1);
               CanbusUtil.sendParam(2, menuVal >> 6 & 0x1);
            }
            CanbusUtil.sendParam(4, menuVal >> 5 & 0x1);
            CanbusUtil.sendParam(3, menuVal >> 4 & 0x1);
            CanbusUtil.sendParam(5, menuVal >> 3 & 0x1);
            return;
         }
         case 0x20: {
            byte code = buffer[offset + 2];
            byte state = buffer[offset + 3];
            sourceCode = code & 0xff;
            // After the scan, index is the matching row, or codeToIdMap.length when the code is
            // unknown, in which case a press sends nothing.
            int index = 0;

            while (true) {
               int[][] scanMap;
               scanMap = this.codeToIdMap;
               if (index >= scanMap.length) {
                  break;
               }

               if (this.sourceCode == scanMap[index][0]) {
                  if (sourceCode != 0) {
                     this.currentIndex = index;
                  }
                  break;
               }

               ++index;
            }

            int action = state & 0xFF;
            if (action == 1) {
               if (index < this.codeToIdMap.length) {
                  ControlHub.CanbusKeys.sendKey(this.codeToIdMap[index][1], 0);
               }
               return;
            }
            // A release ignores this frame's code and uses the row saved at the press. Code 0x16
            // pressed then released sends key 1 with 0 and then with 1. currentIndex is then
            // parked at 255, so a repeated release sends nothing.
            if (action == 0) {
               int idx = this.currentIndex;
               if (idx < this.codeToIdMap.length && idx != 255) {
                  ControlHub.CanbusKeys.sendKey(this.codeToIdMap[idx][1], 1);
               }
               this.currentIndex = 255;
            }
            return;
         }

         case 0x7D: {
            int cmd = buffer[offset + 2] & 0xFF;
            boolean lightOn = cmd == 1;
            if (lightOn) {
               // bVal is sign-extended from the byte, but every use masks it, so only bits 3 and 4
               // and the unsigned byte reach the callees.
               int bVal = buffer[offset + 3];
               int nav = bVal >> 3;
               int dim = bVal >> 4;
               ControlHub.CommandPackets.applyLightStates(nav & 0x1, dim & 0x1, 0 & 0x1);
               AudioControl.ModuleCallbackList.dispatchAll(CarConfig.callbackList, 1049, new int[]{11, bVal & 0xFF}, null, null);
            }
            return;
         }
         default:
            return;

      }

   }

   @Override
   public void onRelease() {
      AppContext2.ChannelTable.accNotifier.removeNotify(startTask);
      ControlHub.CanbusKeys.stopRepeating(countdownTask);
      CanbusUtil.removeFromQueueJ(timeSyncTask);
   }

   @Override
   public void registerCallbackWithMask(CanbusMessages.Request request, int id, int mask) {
      // Only ids 0 to 16 are answered, each with its stored value; any other id gets no reply.
      if (id >= 0 && id < 17) {
         AudioControl.ModuleCallbackList.sendInts(request, id, CarConfig.paramValues[id]);
      }
   }

   @Override
   public CanbusMessages.ModuleData queryState(int index, int[] ints, float[] floats, String[] strings) {
      return null;
   }
}
