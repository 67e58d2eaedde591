/*
 * Exchanges frames with a bus through `CommandSender`, `BusSender` and `CanHub`. Outgoing frames
 * start with 227 and carry source mode, media or radio position, volume, clock and periodic
 * requests. Incoming frames go through `parseFrame` and are decoded into steering angle, outside
 * temperature, display name, key events, setting parameters and front and rear radar levels.
 * `onInit` queues or registers the `Runnable` fields and `onRelease` undoes the same set, so the
 * two must stay in step. Both check `ModuleState.isEnabled()`, which should give the same answer
 * at init and release. State that lives between calls is the key index, the retry counter and the
 * last clock slot.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import callback.ValueDispatcher;
import handler.BusSender;
import handler.CanbusState;
import ipc.BusBuffer;
import ipc.CanResult;
import media.MediaInfo;
import radio.RadioInfo;
import radio.SensorEvents;
import sound.SpeedListeners;
import sound.VolumeState;
import state.AirControlService;
import state.EventBus;
import state.SourceState;
import transport.CommandSender;

import java.util.Calendar;
import java.util.TimeZone;

public class ClimateController7 extends BaseModule {
   /**
    * Index into `keyMap` of the last matched nonzero key code; set to 255 once its state-1 key is
    * sent. It starts at 0, so a zero-repeat frame before any match sends the state-1 key for
    * `keyMap[0]`.
    */
   public int lastKeyIndex;
   /**
    * Unsigned code taken from the most recent key frame (type 32).
    */
   public int keyCode = 0;
   // incoming key code -> key code passed on to the system
   public int[][] keyMap = new int[][]{{1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 18}, {6, 12}, {7, 2}, {8, 13}, {9, 25}, {10, 56}, {11, 56}, {12, 6}, {13, 35}, {14, 34}, {15, 25}, {16, 26}, {18, 13}, {48, 25}, {49, 1}, {50, 38}, {51, 24}, {52, 55}, {53, 24}, {54, 21}, {55, 54}, {56, 18}, {57, 3}, {58, 4}, {59, 25}, {64, 25}, {65, 3}, {66, 4}, {131, 4}, {132, 3}, {133, 67}, {134, 68}, {135, 25}, {136, 2}, {137, 12}, {60, 7}, {61, 8}, {62, 81}, {63, 80}, {129, 7}, {130, 8}, {138, 7}, {139, 8}};
   /**
    * Queued at init and also run on every `SensorEvents.changed`, so the settings frame is resent
    * when sensor data changes.
    */
   public Runnable radioTask = new Runnable() {
      @Override
      public void run() {
         ClimateController7.this.sendSystemSettings();
      }
   };
   /**
    * Registered on both the volume-level and mute listeners, so either change resends the volume
    * frame.
    */
   public Runnable volumeTask = new Runnable() {
      @Override
      public void run() {
         ClimateController7.this.sendUnitSettings();
      }
   };
   /**
    * The trailing 39 matches the frame type that `parseFrame` decodes as outside temperature.
    */
   public Runnable tempRequestTask = new Runnable() {
      @Override
      public void run() {
         CommandSender.send(227, 144, 1, 39);
      }
   };
   /**
    * Runs from the timed queue but sends only while `reverseState` is 1. The 38 matches the frame
    * type `parseFrame` decodes as steering angle.
    */
   public Runnable steerRequestTask = new Runnable() {
      @Override
      public void run() {
         if (SourceState.reverseState == 1) {
            CommandSender.send(227, 144, 1, 38);
            CommandSender.send(227, 144, 4, 38, 0, 0, 0);
         }

      }
   };
   /**
    * Countdown shared by `startRetryTask` and `retryTask`; 5 is its reset value.
    */
   public byte retriesLeft = 5;
   /**
    * Fired by `EventBus.commandRequested`. It posts the retry and restores the counter to 5, so a
    * new request restarts the count.
    */
   public Runnable startRetryTask = new Runnable() {
      @Override
      public void run() {
         BusSender.post(ClimateController7.this.retryTask);
         ClimateController7.this.retriesLeft = (byte)5;
      }
   };
   /**
    * Decrements before testing, so from 5 it sends on runs where the counter becomes 4, 3, 2 and
    * 1. The run that reaches 0 removes any pending `retryTask` and resets the counter to 5.
    */
   public Runnable retryTask = new Runnable() {
      @Override
      public void run() {
         if (--ClimateController7.this.retriesLeft > 0) {
            CommandSender.send(227, 129, 1, SourceState.requestCode);
         } else {
            BusSender.remove(ClimateController7.this.retryTask);
            ClimateController7.this.retriesLeft = (byte)5;
         }

      }
   };
   public Runnable sourceModeTask = new Runnable() {
      @Override
      public void run() {
         ClimateController7.this.sendModeCommand(SourceState.appSource);
      }
   };
   public Runnable clockTask = new Runnable() {
      @Override
      public void run() {
         // Fields of `Time` are read for date and time, while the PM flag below comes from
         // `Calendar` in the default zone.
         Time time = new Time(Time.getCurrentTimezone());
         time.setToNow();
         // Divides by 6000 ms, so the slot changes every six seconds; for example 59,999 ms gives
         // slot 9 and 60,000 gives slot 10.
         long timeSlot = time.toMillis(false) / 6000L;
         int twelveHour = !DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;

         // Sends only when the slot or the 12/24-hour setting changed since the last send, which
         // keeps the frame rate low.
         if (ClimateController7.this.lastTimeSlot != timeSlot || ClimateController7.this.lastHourMode != twelveHour) {
            ClimateController7.this.lastTimeSlot = timeSlot;
            ClimateController7.this.lastHourMode = twelveHour;
            int hour = (byte)time.hour;
            byte minute = (byte)time.minute;
            byte second = (byte)time.second;
            // In 12-hour mode, hours 13 to 23 become 1 to 11, while 0 and 12 are sent unchanged.
            if (twelveHour != 0 && hour > 12) {
               hour = (byte)(hour - 12);
            }

            byte pm = (byte)(Calendar.getInstance(TimeZone.getDefault()).get(Calendar.AM_PM) == 0 ? 0 : 1);

            // Month gets +1 because `Time.month` counts from 0. The hour byte carries the 12-hour
            // flag in bit 7, so 14:05 in 12-hour mode gives 128|2 = 130. The last byte puts PM in
            // bit 7 and always sets bit 6.
            CommandSender.send(227, 198, 8, 1, (byte)(time.year - 2000), (byte)(time.month + 1), (byte)time.monthDay, (byte)((twelveHour << 7 | hour) & 255), (byte)(minute & 255), (byte)(second & 255), (byte)(pm << 7 | 64));
         }

      }
   };
   /**
    * -1 never equals a real slot, so the first run always sends.
    */
   public long lastTimeSlot = -1L;
   public int lastHourMode = -1;

   /**
    * Maps an app source to the fifth data value of the mode frame. Sources 4, 8, 10 and any
    * unlisted value share value 2.
    */
   public final void sendModeCommand(int source) {
      switch(source) {
      case 1:
      case 2:
         CommandSender.send(227, 198, 8, 2, 1, 0, 0, 0, 0, 0, 0);
         break;
      case 3:
         CommandSender.send(227, 198, 8, 2, 5, 0, 0, 0, 0, 0, 0);
         break;
      case 4:
      case 8:
      case 10:
      default:
         CommandSender.send(227, 198, 8, 2, 2, 0, 0, 0, 0, 0, 0);
         break;
      case 5:
         CommandSender.send(227, 198, 8, 2, 6, 0, 0, 0, 0, 0, 0);
         break;
      case 6:
         CommandSender.send(227, 198, 8, 2, 7, 0, 0, 0, 0, 0, 0);
         break;
      case 7:
         CommandSender.send(227, 198, 8, 2, 8, 0, 0, 0, 0, 0, 0);
         break;
      case 9:
         CommandSender.send(227, 198, 8, 2, 3, 0, 0, 0, 0, 0, 0);
         break;
      case 11:
         CommandSender.send(227, 198, 8, 2, 4, 0, 0, 0, 0, 0, 0);
      }

   }

   /**
    * Builds ten values, 192 and 8, then two source bytes from `fillSettingsPayload`, then six
    * source-specific bytes. It prefixes 227 to form an 11-value frame. Sources 3, 10 and others
    * leave bytes 4 to 9 at their zero defaults.
    */
   public final void sendSystemSettings() {
      int[] payload = new int[10];
      payload[0] = 192;
      payload[1] = 8;
      this.fillSettingsPayload(payload);
      switch(SourceState.currentSource) {
      case 1: {
         int frequency = RadioInfo.frequency;
         int preset = RadioInfo.presetIndex & 255;
         int band = RadioInfo.band;
         // Band values other than these five leave `payload[4]` at 0.
         if (band == 65536) {
            payload[4] = 1;
         } else if (band == 65537) {
            payload[4] = 2;
         } else if (band == 65538) {
            payload[4] = 3;
         } else if (band == 0) {
            payload[4] = 17;
         } else if (band == 1) {
            payload[4] = 18;
         }

         // Frequency goes low byte first; for example 9870 gives 142 then 38.
         payload[5] = frequency & 255;
         payload[6] = frequency >> 8 & 255;
         // Wraps the preset into 1 to 6; for example index 7 gives 2.
         payload[7] = preset % 6 + 1;
         payload[8] = 0;
         payload[9] = 0;
         break;
      }
      case 2:
      case 5:
      case 6:
      case 7:
         payload[4] = 0;
         payload[5] = 0;
         payload[6] = 0;
         payload[7] = 0;
         payload[8] = 0;
         payload[9] = 0;
         break;
      case 4: {
         int track = MediaInfo.trackNumber;
         // Track number goes high byte first, unlike the radio frequency.
         payload[4] = track >> 8 & 255;
         payload[5] = track & 255;
         payload[6] = 0;
         int seconds = MediaInfo.playSeconds;
         // Splits seconds into hours, minutes and seconds; 3725 gives 1, 2, 5.
         payload[7] = seconds / 3600;
         payload[8] = seconds % 3600 / 60;
         payload[9] = seconds % 60;
         break;
      }
      case 8:
      case 9: {
         // Sources 8 and 9 take track and time from `SourceState` rather than `MediaInfo`.
         int track = SourceState.trackNumber;
         payload[4] = track >> 8 & 255;
         payload[5] = track & 255;
         payload[6] = 0;
         int seconds = SourceState.playSeconds;
         payload[7] = seconds / 3600;
         payload[8] = seconds % 3600 / 60;
         payload[9] = seconds % 60;
         break;
      }
      default:
         break;
      }

      int[] frame = new int[11];
      frame[0] = 227;

      for(int index = 0; index < 10; ++index) {
         frame[index + 1] = payload[index];
      }

      CommandSender.send(frame);
   }

   // maps a raw radar distance step (0..4) to the displayed level
   public final int toRadarLevel(int step) {
      // Step 1 gives 0, 2 gives 3, 3 gives 6 and 4 gives 9; step 0 and every value outside 0..4
      // give 15.
      if (step != 0) {
         if (step != 1) {
            if (step != 2) {
               if (step != 3) {
                  return step != 4 ? 15 : 9;
               } else {
                  return 6;
               }
            } else {
               return 3;
            }
         } else {
            return 0;
         }
      } else {
         return 15;
      }
   }

   /**
    * Writes bytes 2 and 3 from the current source; sources not listed, such as 3 or 9, get 12 and
    * 48. For source 4, player type 1 gives 2/19 and types 2 or 3 give 8/19. Any other player type
    * leaves both bytes unchanged, which is 0 in a fresh array.
    */
   public final void fillSettingsPayload(int[] payload) {
      if (payload != null && payload.length >= 3) {
         switch(SourceState.currentSource) {
         case 1:
            payload[2] = 1;
            payload[3] = 1;
            break;
         case 2:
            payload[2] = 11;
            payload[3] = 0;
            break;
         case 4:
            int playerType = MediaInfo.playerType;
            if (playerType != 1) {
               if (playerType != 2) {
                  if (playerType == 3) {
                     payload[2] = 8;
                     payload[3] = 19;
                  }
               } else {
                  payload[2] = 8;
                  payload[3] = 19;
               }
            } else {
               payload[2] = 2;
               payload[3] = 19;
            }
            break;
         case 5:
            payload[2] = 7;
            payload[3] = 48;
            break;
         case 6:
            payload[2] = 12;
            payload[3] = 34;
            break;
         case 7:
            payload[2] = 6;
            payload[3] = 18;
            break;
         case 8:
         case 10:
            payload[2] = 8;
            payload[3] = 19;
            break;
         default:
            payload[2] = 12;
            payload[3] = 48;
         }
      }

   }

   public final void sendUnitSettings() {
      int[] payload = new int[3];
      payload[0] = 196;
      payload[1] = 1;
      payload[2] = VolumeState.volume;
      // Muted or volume 0 sends 128 instead of a level.
      if (VolumeState.muted == 1 || VolumeState.volume == 0) {
         payload[2] = 128;
      }

      // Unmuted volume above 36 is clamped, so 40 becomes 36. A muted 40 keeps 128 because this
      // test is skipped.
      if (VolumeState.muted != 1 && VolumeState.volume > 36) {
         payload[2] = 36;
      }

      int[] frame = new int[4];
      frame[0] = 227;

      for(int index = 0; index < 3; ++index) {
         frame[index + 1] = payload[index];
      }

      CommandSender.send(frame);
   }

   @Override
   public CanResult queryState(int id, int[] ints, float[] floats, String[] strings) {
      return null;
   }

   @Override
   public void sendValues(int id, int[] ints, float[] floats, String[] strings) {
   }

   @Override
   public void onInit() {
      if (ModuleState.isEnabled()) {
         CanHub.addToQueue(this.tempRequestTask);
         CanHub.addToQueue(this.radioTask);
         SpeedListeners.levelChanged.register(this.volumeTask, 1);
         SpeedListeners.muteChanged.register(this.volumeTask, 1);
         SensorEvents.changed.register(this.radioTask, 1);
         CanHub.addToTimedQueue(this.steerRequestTask);
         EventBus.commandRequested.register(this.startRetryTask, 1);
      }

      // The two branches differ only in `lockMode`, which follows whether `lockState` is 1.
      if (ModuleState.lockState != 1) {
         ModuleConfig config = this.settings;
         config.panelMode = 0;
         config.lockMode = 0;
         config.enabledMode = 1;
         config.firstFeature = 0;
         config.secondFeature = 0;
         config.thirdFeature = 0;
         config.extraFeature = 0;
      } else {
         ModuleConfig config = this.settings;
         config.panelMode = 0;
         config.lockMode = 1;
         config.enabledMode = 1;
         config.firstFeature = 0;
         config.secondFeature = 0;
         config.thirdFeature = 0;
         config.extraFeature = 0;
      }

      CanHub.addToQueue(this.clockTask);
      EventBus.sourceChanged.register(this.sourceModeTask, 1);
   }

   @Override
   public void onRelease() {
      // Besides undoing `onInit`, this removes a pending `retryTask` so it cannot send after
      // release.
      if (ModuleState.isEnabled()) {
         CanHub.removeFromQueue(this.tempRequestTask);
         CanHub.removeFromQueue(this.radioTask);
         SpeedListeners.levelChanged.unregister(this.volumeTask);
         SpeedListeners.muteChanged.unregister(this.volumeTask);
         SensorEvents.changed.unregister(this.radioTask);
         CanHub.removeFromTimedQueue(this.steerRequestTask);
         EventBus.commandRequested.unregister(this.startRetryTask);
         BusSender.remove(this.retryTask);
      }

      CanHub.removeFromQueue(this.clockTask);
      EventBus.sourceChanged.unregister(this.sourceModeTask);
   }

   @Override
   public void parseFrame(byte[] args, int idx, int length) {
      // Byte `idx` selects the frame type; data is read from `idx + 2`, and `idx + 1` is not used.
      byte frameType = args[idx];
      switch(frameType) {
      case 38:
         // The data byte is passed as a signed 8-bit angle.
         CanHub.sendSteerAngleSigned8(args[idx + 2], false, 100);
         break;
      case 39:
         if (ModuleState.isEnabled()) {
            // Example: raw 5 gives 1050; raw 251 gives 1000 - (255 - 250) * 10 = 950.
            byte raw = args[idx + 2];
            int value = raw & 255;
            // signed byte, scaled by 10 around an offset of 1000
            AirControlService.setOutsideTemp((raw & 128) != 0 ? 1000 - (255 - (value - 1)) * 10 : value * 10 + 1000);
         }
         break;
      case 48:
         // Builds the name from `length - 2` bytes after the type, decoded with the platform
         // default charset.
         CanHub.setDisplayName(new String(args, idx + 2, length - 2));
         break;
      case 32:
         if (ModuleState.isEnabled()) {
            byte code = args[idx + 2];
            byte repeat = args[idx + 3];
            this.keyCode = code & 255;
            int index = 0;
            // If no entry matches, `index` ends equal to `keyMap.length`, which later guards skip.
            while(index < this.keyMap.length) {
               if (this.keyCode == this.keyMap[index][0]) {
                  if (this.keyCode != 0) {
                     this.lastKeyIndex = index;
                  }
                  break;
               }
               ++index;
            }

            // These codes bypass `keyMap`. They send their own key in state 0 once per repeat
            // count, then once in state 1. The lookup above has still updated `lastKeyIndex`.
            switch(this.keyCode) {
            case 50:
            case 59:
            case 61:
               for(int count = 0; count < (repeat & 255); ++count) {
                  BusSender.sendKey(8, 0);
               }

               BusSender.sendKey(8, 1);
               break;
            case 60:
            case 129:
            case 138:
               for(int count = 0; count < (repeat & 255); ++count) {
                  BusSender.sendKey(7, 0);
               }

               BusSender.sendKey(7, 1);
               break;
            case 62:
               for(int count = 0; count < (repeat & 255); ++count) {
                  BusSender.sendKey(31, 0);
               }

               BusSender.sendKey(31, 1);
               break;
            case 63:
               for(int count = 0; count < (repeat & 255); ++count) {
                  BusSender.sendKey(30, 0);
               }

               BusSender.sendKey(30, 1);
               break;
            default:
               // A nonzero repeat sends the mapped key in state 0, and nothing if the code is
               // unmapped. A zero repeat sends state 1 for the key remembered from the earlier
               // frame, not the current code. For example, code 1 with repeat 1 sends key 7 in
               // state 0, and a later zero-repeat frame sends key 7 in state 1.
               if ((repeat & 255) != 0) {
                  if (index < this.keyMap.length) {
                     BusSender.sendKey(this.keyMap[index][1], 0);
                  }
               } else {
                  int last = this.lastKeyIndex;
                  // 255 marks that no key is pending
                  if (last < this.keyMap.length && last != 255) {
                     BusSender.sendKey(this.keyMap[last][1], 1);
                  }

                  this.lastKeyIndex = 255;
               }
            }
         }
         break;
      case 33: {
         // The byte is signed, but each shift is masked, so sign extension does not leak into the
         // bits. Bits 4 and 1 are not read.
         byte flags = args[idx + 2];
         CanHub.sendParam(10, flags >> 7 & 1);
         CanHub.sendParam(53, flags >> 6 & 1);
         CanHub.sendParam(12, flags >> 5 & 1);
         CanHub.sendParam(13, flags >> 3 & 1);
         CanHub.sendParam(14, flags >> 2 & 1);
         CanHub.sendParam(65, flags >> 0 & 1);
         byte moreFlags = args[idx + 3];
         CanHub.sendParam(18, moreFlags >> 7 & 1);
         CanHub.sendParam(19, moreFlags >> 6 & 1);
         CanHub.sendParam(20, moreFlags >> 5 & 1);
         // The low four bits of the second byte go out as one value, 0 to 15.
         CanHub.sendParam(21, moreFlags >> 0 & 15);
         // The system property swaps which of the two data bytes feeds parameters 27 and 28.
         if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
            CanHub.sendParam(27, args[idx + 5] & 255);
            CanHub.sendParam(28, args[idx + 4] & 255);
            break;
         }

         CanHub.sendParam(27, args[idx + 4] & 255);
         CanHub.sendParam(28, args[idx + 5] & 255);
         break;
      }
      case 34:
         if (ModuleState.isEnabled()) {
            AirControlService.setFrontLeft(this.toRadarLevel(args[idx + 2] & 255));
            AirControlService.setFrontLeftMid(this.toRadarLevel(args[idx + 3] & 255));
            AirControlService.setFrontRightMid(this.toRadarLevel(args[idx + 4] & 255));
            AirControlService.setFrontRight(this.toRadarLevel(args[idx + 5] & 255));
         }
         break;
      case 35:
         if (ModuleState.isEnabled()) {
            int left = args[idx + 2] & 255;
            int leftMid = args[idx + 3] & 255;
            int rightMid = args[idx + 4] & 255;
            int right = args[idx + 5] & 255;
            // All four readings at zero hide the popup. A change while `reverseState` is 0 shows
            // it and starts `rearPopupTask` with a count of 4.
            if (left == 0 && leftMid == 0 && rightMid == 0 && right == 0) {
               AirControlService.setRearPopup(0);
            } else if ((CanbusState.lastRearLeft != left || CanbusState.lastRearLeftMid != leftMid || CanbusState.lastRearRightMid != rightMid || CanbusState.lastRearRight != right) && SourceState.reverseState == 0) {
               // show the radar popup when readings change outside of reverse
               AirControlService.setRearPopup(1);
               CanbusState.rearPopupTicks = 4;
               BusSender.post(CanbusState.rearPopupTask);
            }

            // Raw readings, not mapped levels, are stored for the next frame's change test.
            CanbusState.lastRearLeft = left;
            CanbusState.lastRearLeftMid = leftMid;
            CanbusState.lastRearRightMid = rightMid;
            CanbusState.lastRearRight = right;
            AirControlService.setRearLeft(this.toRadarLevel(args[idx + 2] & 255));
            AirControlService.setRearLeftMid(this.toRadarLevel(args[idx + 3] & 255));
            AirControlService.setRearRightMid(this.toRadarLevel(args[idx + 4] & 255));
            AirControlService.setRearRight(this.toRadarLevel(args[idx + 5] & 255));
         }
         break;
      default:
         break;
      }

   }

   @Override
   public void registerCallbackWithMask(BusBuffer buffer, int id, int flags) {
      // Only ids 0 to 97 are answered from `slotValues`; other ids are ignored.
      if (id >= 0 && id < 98) {
         ValueDispatcher.dispatch(buffer, id, ModuleState.slotValues[id]);
      }

   }
}
