/*
 * Turns incoming bus frames into app parameters, key events, a display name and angle or distance
 * values, and sends control commands back out. parseFrame picks a handler by the byte after the
 * offset. The button handler maps a code through levelTable to a key value and sends key down on a
 * press frame and key up on a release frame, keeping matchedIndex and pendingState between frames
 * so the release finds the pressed key. onInit queues the time sync task and registers the
 * deferred observer, and onRelease removes both, so the two must stay paired.
 */
package app.canbus;

import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import control.BusSender;
import ipc.BusBuffer;
import ipc.CanResult;
import mcu.CommandSender;
import protocol.CanProtocol;
import status.AirControl;
import status.EventBus;
import status.SystemState;

public class AirConditionerPanel extends BaseModule {
   /**
    * Zero means no press is being tracked. A press sets it to 1, the hold task raises it, and a
    * release or the task's own reset returns it to 0; while it is non-zero, further press frames
    * are ignored.
    */
   public byte pendingState;
   /**
    * Row of levelTable for the last pressed code, or 255 for none; unlike the field's later resets
    * it starts at 0.
    */
   public int matchedIndex;
   /**
    * Each row maps an incoming button code (column 0) to the key value sent (column 1); -1 entries
    * are passed to sendKey unchanged, and lookup is linear with the first match winning.
    */
   public int[][] levelTable = new int[][]{{1, 7}, {2, 8}, {3, 12}, {4, -1}, {5, 18}, {6, 26}, {7, -1}, {8, 27}, {9, 28}, {10, 9}, {11, 2}, {12, 2}, {13, 4}, {14, 3}, {15, 29}, {16, 6}, {17, 32}, {18, 33}, {19, 1}, {20, -1}, {21, -1}};
   public int lastCode = 0;
   // Cancels itself once it has run more than five times.
   public Runnable holdCheckTask = new Runnable() {
      @Override
      public void run() {
         // A press leaves the counter at 1, so five runs take it to 6; the reset to 0 is what lets
         // the next press frame be accepted.
         ++pendingState;
         if (pendingState > 5) {
            BusSender.cancel(holdCheckTask);
            pendingState = 0;
         }

      }
   };
   // Sends the current date, time and 24-hour setting.
   public Runnable timeSyncTask = new Runnable() {
      @Override
      public void run() {
         Time time = new Time(Time.getCurrentTimezone());
         time.setToNow();
         boolean is24Hour = DateFormat.is24HourFormat(App.getInstance());
         // Time.month is zero-based, hence the +1, and the year is sent as an offset from 2000;
         // every field is truncated to a byte.
         CommandSender.send(227, 10, -53, (byte)(time.year - 2000), (byte)(time.month + 1), (byte)time.monthDay, (byte)time.hour, (byte)time.minute, is24Hour ? 1 : 0, 0, 0, 0, 0);
      }
   };
   public Runnable deferredModeTask = new Runnable() {
      @Override
      public void run() {
         // Reads SystemState.powerState when the observer fires, so the latest value is sent
         // rather than one captured at registration.
         AirConditionerPanel.this.sendPowerState(SystemState.powerState);
      }
   };

   @Override
   public void onInit() {
      ModuleConfig config = this.settings;
      config.packageNames = new String[]{"com.valdetra.canbus"};
      config.primaryFlag = 1;
      config.secondaryFlag = 0;
      config.tertiaryFlag = 1;
      config.optionFlag = 0;
      // Undone in onRelease; adding a registration here needs a matching removal there.
      CanbusFactory.addToQueueJ(this.timeSyncTask);
      EventBus.stateObservers.addObserver(this.deferredModeTask, 1);
   }

   @Override
   public void onRelease() {
      CanbusFactory.removeFromQueueJ(this.timeSyncTask);
      EventBus.stateObservers.removeObserver(this.deferredModeTask);
   }

   @Override
   public void sendValues(int i, int[] n, float[] f, String[] s) {
      switch(i) {
      case 24:
         // A null or empty array is ignored; only the first value is used.
         if (n != null && n.length > 0) {
            this.sendLevel(n[0]);
         }

         return;
      case 48:
         // Sends a fixed command and then returns through default.
         CommandSender.send(227, 2, -96, 1, -1);
      default:
         return;
      }
   }

   @Override
   public void registerCallbackWithMask(BusBuffer out, int index, int mask) {
      // Indexes outside 0..116 are ignored and out is not written.
      if (index >= 0 && index < 117) {
         CanProtocol.sendInts(out, index, CanBusState.slotValues[index]);
      }

   }

   @Override
   public void parseFrame(byte[] data, int offset, int length) {
      // The first byte at offset is not read; the second selects the frame type.
      switch(data[offset + 1]) {
      case -16:
         // Everything after the two header bytes is decoded with the platform default charset.
         CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
         return;
      case 17:
         byte code = data[offset + 4];
         byte action = data[offset + 5];
         // These two slot updates run before the enabled check, so they happen even when
         // CanBusState is disabled.
         if (code == 20 && action == 1) {
            CanBusState.slotHandlers[115].update(115, new int[]{1}, null, null);
         } else if (code == 21 && action == 1) {
            CanBusState.slotHandlers[116].update(116, new int[]{1}, null, null);
         }

         if (!CanBusState.isEnabled()) {
            return;
         }

         // Masked so codes above 127 compare as unsigned values against the table.
         this.lastCode = code & 255;

         int index;
         // When no row matches, index ends equal to levelTable.length and matchedIndex keeps its
         // previous value.
         for(index = 0; index < this.levelTable.length; ++index) {
            if (this.lastCode == this.levelTable[index][0]) {
               if (this.lastCode != 0) {
                  this.matchedIndex = index;
               }
               break;
            }
         }

         // Press sends key state 0 for this frame's code; release sends state 1 for matchedIndex,
         // not for the released code, then stops the hold task. Other action values only update
         // lastCode and matchedIndex.
         if ((action & 255) == 1) {
            if (index < this.levelTable.length && this.pendingState == 0) {
               ++this.pendingState;
               BusSender.sendKey(this.levelTable[index][1], 0);
               BusSender.schedule(this.holdCheckTask);
            }
         } else if ((action & 255) == 0) {
            // 255 marks no pending press, so repeated release frames send nothing.
            if (this.matchedIndex < this.levelTable.length && this.matchedIndex != 255) {
               BusSender.sendKey(this.levelTable[this.matchedIndex][1], 1);
               BusSender.cancel(this.holdCheckTask);
               this.pendingState = 0;
            }

            this.matchedIndex = 255;
         }

         return;
      case 18: {
         byte flags = data[offset + 4];
         // reverseFlag swaps which of bits 7 and 6 feeds params 1 and 2; bits 5 to 3 always go to
         // params 3 to 5.
         if (CanBusState.reverseFlag == 0) {
            CanbusFactory.sendParam(1, flags >> 7 & 1);
            CanbusFactory.sendParam(2, flags >> 6 & 1);
         } else {
            CanbusFactory.sendParam(1, flags >> 6 & 1);
            CanbusFactory.sendParam(2, flags >> 7 & 1);
         }

         CanbusFactory.sendParam(3, flags >> 5 & 1);
         CanbusFactory.sendParam(4, flags >> 4 & 1);
         CanbusFactory.sendParam(5, flags >> 3 & 1);
         return;
      }
      case 19: {
         // Three big-endian unsigned 16-bit values from bytes 2 to 7, e.g. 0x01, 0x2C gives 300;
         // the third is passed as a one-element array.
         int first = (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
         int second = (data[offset + 4] & 255) << 8 | data[offset + 5] & 255;
         int third = (data[offset + 6] & 255) << 8 | data[offset + 7] & 255;
         CanbusFactory.sendParam(102, first);
         CanbusFactory.sendParam(103, second);
         CanbusFactory.sendParam(98, new int[]{third});
         return;
      }
      case 20: {
         int first = (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
         int second = (data[offset + 4] & 255) << 8 | data[offset + 5] & 255;
         int third = (data[offset + 6] & 255) << 8 | data[offset + 7] & 255;
         CanbusFactory.sendParam(104, first);
         CanbusFactory.sendParam(99, second);
         CanbusFactory.sendParam(100, new int[]{third});
         return;
      }
      case 21: {
         int first = (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
         int second = (data[offset + 4] & 255) << 8 | data[offset + 5] & 255;
         int third = (data[offset + 6] & 255) << 8 | data[offset + 7] & 255;
         CanbusFactory.sendParam(101, first);
         CanbusFactory.sendParam(105, second);
         CanbusFactory.sendParam(106, new int[]{third});
         return;
      }
      case 49:
         if (CanBusState.isEnabled()) {
            int raw = data[offset + 13] & 255;
            // Byte 13 times 5 is folded around 400: raw 40 gives 200 and then 800, raw 80 gives
            // 1000, raw 159 gives 605. Raw 0 gives 600 and raw 160 and above give 600 or less,
            // which the check below drops.
            int angle = raw * 5;
            if (angle < 400) {
               angle = 1000 - (400 - angle);
            } else {
               angle = 1400 - angle;
            }

            if (angle > 600) {
               AirControl.setTrackAngle(angle);
            }
         }
         break;
      case 65:
         // Levels above 9 are reported as 15.
         if (CanBusState.isEnabled()) {
            // Bytes are signed and division truncates: byte 1 gives 0, byte 8 gives 9, byte 9
            // gives 10 and is sent as 15, and byte 0 gives -1.
            int frontLeft = data[offset + 2] * 10 / 8 - 1;
            AirControl.setRadarFrontLeft(frontLeft > 9 ? 15 : frontLeft);
            int frontMidLeft = data[offset + 3] * 10 / 8 - 1;
            AirControl.setRadarFrontMidLeft(frontMidLeft > 9 ? 15 : frontMidLeft);
            int frontMidRight = data[offset + 4] * 10 / 8 - 1;
            AirControl.setRadarFrontMidRight(frontMidRight > 9 ? 15 : frontMidRight);
            int frontRight = data[offset + 5] * 10 / 8 - 1;
            AirControl.setRadarFrontRight(frontRight > 9 ? 15 : frontRight);
            int rearLeft = data[offset + 6] * 10 / 8 - 1;
            AirControl.setRadarRearLeft(rearLeft > 9 ? 15 : rearLeft);
            int rearMidLeft = data[offset + 7] * 10 / 8 - 1;
            AirControl.setRadarRearMidLeft(rearMidLeft > 9 ? 15 : rearMidLeft);
            int rearMidRight = data[offset + 8] * 10 / 8 - 1;
            AirControl.setRadarRearMidRight(rearMidRight > 9 ? 15 : rearMidRight);
            int rearRight = data[offset + 9] * 10 / 8 - 1;
            AirControl.setRadarRearRight(rearRight > 9 ? 15 : rearRight);
         }
         break;
      case 66:
         // The 0xff00 mask drops sign extension from shifting a negative byte, e.g. 0x80, 0x01
         // gives 32769.
         int value = data[offset + 2] << 8 & '\uff00' | data[offset + 3] & 255;
         CanbusFactory.sendParam(114, value);
      }

   }

   @Override
   public CanResult queryState(int i, int[] n, float[] f, String[] s) {
      // Always null.
      return null;
   }

   public final void sendLevel(int level) {
      // The level goes out twice, each cast to a byte, so only its low 8 bits survive.
      CommandSender.send(227, 4, 27, (byte)level, (byte)level, 1, -1);
   }

   public final void sendPowerState(int state) {
      // Any non-zero state sends 2, zero sends 1.
      CommandSender.send(227, 2, -102, 1, state != 0 ? 2 : 1);
   }
}
