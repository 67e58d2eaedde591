/*
 * Bridges a vehicle bus module and the head unit in both directions. Outgoing commands push the
 * clock, a unit index, setting requests and a source value. parseFrame turns incoming frames into
 * key states, climate levels, steering angles and numbered parameters. onInit queues clockTask
 * (and pushValueTask for source 262470) and hooks unitTask and resetTask onto events, and
 * onRelease undoes each of these. clockTask stores hour and minute in fields that sendUnitMode
 * reuses, and parseFrame keeps code and matchIndex across frames so a later frame can act on the
 * row an earlier one matched.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

public class ClockUnitSync extends BaseModule {
   /**
    * Last received key code; frame types 32 and 33 overwrite it before each table lookup.
    */
   public int code = 0;
   /**
    * Maps a received key code (first column) to the key value passed to setKeyState (second
    * column). Lookups stop at the first matching row, so code 136, which appears twice, resolves
    * to the row at index 11 with value 2. Codes 129 and up are reached through frame type 33,
    * which sets the high bit of its command byte.
    */
   public int[][] codeTable = new int[][]{
      {1, 7}, {2, 8}, {3, 3}, {4, 4},
      {7, 2}, {8, 13}, {9, 18}, {10, 26},
      {19, 34}, {20, 35},
      {23, 12}, {136, 2}, {21, 6}, {22, 29},
      {129, 5}, {130, 1}, {131, 54}, {132, 1},
      {133, 6}, {134, 58}, {135, 19}, {136, 8},
      {137, 7}
   };
   /**
    * Row of codeTable used for the last matched code; starts at 0 and is kept when a lookup finds
    * nothing.
    */
   public int matchIndex;
   public Runnable pushValueTask = new Runnable() {
      @Override
      public void run() {
         // Sends nothing unless currentAppId is 1.
         if (AppContext.SourceState.currentAppId == 1) {
            int currentValue = CanSensors.TimeState.timeValue;
            // timeMode carries an offset of 65536. Modes 0 to 2 after the offset send the value
            // divided by 10 with flag byte 0, and other modes send it unscaled with flag 1, both
            // as big-endian high and low bytes. Example: timeValue 12345 in mode 0 becomes 1234,
            // sent as 4 and 210.
            int modeBase = CanSensors.TimeState.timeMode - 65536;
            if (modeBase == 0 || 1 == modeBase || 2 == modeBase) {
               int packedValue = CanSensors.TimeState.timeValue / 10;
               MessageSender.CommandSender.sendCommand(227, -123, 3, 0, (packedValue >> 8) & 255, packedValue & 255);
            } else {
               MessageSender.CommandSender.sendCommand(227, -123, 3, 1, (currentValue >> 8) & 255, currentValue & 255);
            }
         }
      }
   };
   public byte hour;
   public byte minute;
   /**
    * Runs on each source event: starts tickTask on the bus sender and rearms the countdown so a
    * new burst gets its full count.
    */
   public Runnable resetTask = new Runnable() {
      @Override
      public void run() {
         CanCommands.BusSender.schedule(tickTask);
         countdown = 5;
      }
   };
   /**
    * Remaining tick budget for tickTask, set back to 5 whenever a burst starts or ends.
    */
   public byte countdown = 5;
   public Runnable tickTask = new Runnable() {
      @Override
      public void run() {
         // Because the decrement comes before the test, a countdown of 5 gives four sending runs
         // (at 4, 3, 2, 1). The fifth run reaches 0, cancels tickTask and restores 5 for the next
         // burst.
         countdown--;
         if (countdown > 0) {
            MessageSender.CommandSender.sendCommand(227, 129, 1, AppContext.SourceState.accOn);
            // When accOn is 1 it also requests settings 37, 51 and 85, which match frame types
            // handled in parseFrame.
            if (AppContext.SourceState.accOn == 1) {
               sendSettingCode(37);
               sendSettingCode(51);
               sendSettingCode(85);
            }
         } else {
            CanCommands.BusSender.cancel(tickTask);
            countdown = 5;
         }
      }
   };
   /**
    * Fired by the clock event; forwards the current lightMode to sendUnitMode.
    */
   public Runnable unitTask = new Runnable() {
      @Override
      public void run() {
         sendUnitMode(AppContext.SourceState.lightMode);
      }
   };
   public Runnable clockTask = new Runnable() {
      @Override
      public void run() {
         Time currentTime = new Time(Time.getCurrentTimezone());
         currentTime.setToNow();
         // Whole minutes since the epoch, so the change test below fires at most once per minute
         // unless the 12/24-hour setting flips.
         long currentMinute = currentTime.toMillis(false) / 60000L;
         int clockMode = DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1;
         // lastMinute and lastClockMode start at -1, so the first run always sends. clockMode only
         // triggers a resend; it is not part of either payload.
         if (lastMinute != currentMinute || lastClockMode != clockMode) {
            lastMinute = currentMinute;
            lastClockMode = clockMode;
            // Year is sent as an offset from 2000, and month is shifted to 1-12 because Time.month
            // counts from 0. hour and minute go into fields so sendUnitMode can repeat them later.
            byte year = (byte)(currentTime.year - 2000);
            byte month = (byte)(currentTime.month + 1);
            byte day = (byte)currentTime.monthDay;
            hour = (byte)currentTime.hour;
            minute = (byte)currentTime.minute;
            // Source 262470 gets the full date and time; every other source gets hour, minute and
            // the index from getUnitIndex.
            if (CanBusState.lastSource == 262470) {
               MessageSender.CommandSender.sendCommand(227, -124, 5, year, month, day, hour, minute);
            } else {
               MessageSender.CommandSender.sendCommand(227, -126, 3, hour, minute, (byte)getUnitIndex());
            }
         }
      }
   };
   /**
    * Minute and 12/24 mode of the last clock send; -1 marks that nothing has been sent yet.
    */
   public long lastMinute = -1L;
   public int lastClockMode = -1;
   /**
    * Alternated by sendValues type 1; toggleIndex selects the entry.
    */
   public int[] toggleCodes = new int[]{0x22, 0xCC};
   public int toggleIndex = 0;

   @Override
   public void onInit() {
      // clockTask is queued for every source, while pushValueTask is queued only for source 262470
      // below; onRelease removes both.
      CanbusFactory.addToQueueJ(clockTask);
      AppContext.EventBus.clockEvent.register(unitTask, 1);
      AppContext.EventBus.sourceEvent.register(resetTask, 1);
      switch (CanBusState.lastSource) {
         case 196934:
            // For source 196934 the package list is set only in portrait (orientation value 1);
            // otherwise it is cleared.
            if (App.getInstance().getResources().getConfiguration().orientation == 1) {
               settings.packageNames = new String[]{"com.valdetra.canbus"};
            } else {
               settings.packageNames = null;
            }
            settings.primary = 0;
            settings.secondary = 1;
            settings.exclusive = 1;
            break;
         case 262470:
            settings.packageNames = new String[]{"com.valdetra.canbus"};
            settings.primary = 1;
            settings.secondary = 0;
            settings.exclusive = 1;
            CanbusFactory.addToQueueJ(pushValueTask);
            break;
         default:
            settings.packageNames = new String[]{"com.valdetra.canbus"};
            settings.primary = 1;
            settings.secondary = 0;
            settings.exclusive = 0;
            settings.extraFlag = 1;
            break;
      }
   }

   @Override
   public void registerCallbackWithMask(CanbusLib.BusBuffer buffer, int offset, int offset2) {
      // Only offsets 0 to 114 are forwarded from slotValues; any other offset, including a
      // negative one, is dropped without a call.
      if (offset >= 0 && offset < 115) {
         ServiceHub.CanProtocol.sendInts(buffer, offset, CanBusState.slotValues[offset]);
      }
   }

   @Override
   public void sendValues(int type, int[] data, float[] fdata, String[] sdata) {
      switch (type) {
         case 0:
            // Type 0 requests five settings in a row through sendSettingCode.
            sendSettingCode(36);
            sendSettingCode(37);
            sendSettingCode(48);
            sendSettingCode(50);
            sendSettingCode(51);
            break;
         case 1:
            if (hasLength(data, 2)) {
               // alternate between the two toggle codes
               toggleIndex = (toggleIndex + 1) % 2;
               // toggleIndex advances before use, so starting from 0 the first call sends 0xCC,
               // the next 0x22, and so on. Only data[0] is taken from the payload.
               MessageSender.CommandSender.sendCommand(227, 51, 4, (byte)data[0], toggleCodes[toggleIndex], 0, 0);
            }
            break;
         case 2:
            if (hasLength(data, 2)) {
               // Type 2 sends the first two data values truncated to bytes.
               MessageSender.CommandSender.sendCommand(227, -125, 2, (byte)data[0], (byte)data[1]);
            }
            break;
      }
   }

   @Override
   public CanbusLib.CanResult queryState(int type, int[] data, float[] fdata, String[] sdata) {
      // No state is reported for any query type.
      return null;
   }

   @Override
   public void parseFrame(byte[] data, int offset, int length) {
      // The frame type is the byte at offset, and payload fields are read from offset + 2 onward.
      // The & 255 masks turn signed bytes into 0-255.
      switch (data[offset]) {
         case 29:
            if (CanBusState.isEnabled()) {
               // Frame 29 sets the four rear levels and frame 30 the four front ones from payload
               // bytes 2 to 5 through encodeValue; frames 34 and 35 do the same with
               // encodeLevelAlt.
               AppContext.AirControl.setRearLevel1(CanCommands.CanbusState.encodeValue(data[offset + 2] & 255));
               AppContext.AirControl.setRearLevel2(CanCommands.CanbusState.encodeValue(data[offset + 3] & 255));
               AppContext.AirControl.setRearLevel3(CanCommands.CanbusState.encodeValue(data[offset + 4] & 255));
               AppContext.AirControl.setRearLevel4(CanCommands.CanbusState.encodeValue(data[offset + 5] & 255));
            }
            break;
         case 30:
            if (CanBusState.isEnabled()) {
               AppContext.AirControl.setFrontLevel1(CanCommands.CanbusState.encodeValue(data[offset + 2] & 255));
               AppContext.AirControl.setFrontLevel2(CanCommands.CanbusState.encodeValue(data[offset + 3] & 255));
               AppContext.AirControl.setFrontLevel3(CanCommands.CanbusState.encodeValue(data[offset + 4] & 255));
               AppContext.AirControl.setFrontLevel4(CanCommands.CanbusState.encodeValue(data[offset + 5] & 255));
            }
            break;
         case 32:
            if (CanBusState.isEnabled()) {
               code = data[offset + 2] & 255;

               // find the table row for the received code
               int j;
               // Leaves j at codeTable.length when no row matches.
               for (j = 0; j < codeTable.length && code != codeTable[j][0]; j++) {
               }

               // Code 0 and unknown codes leave matchIndex as it was. An unknown nonzero code
               // therefore replays the key of the previous match, which is row 0 before any match.
               if (code != 0 && j < codeTable.length) {
                  matchIndex = j;
               }

               if (code != 0 && matchIndex < codeTable.length) {
                  // Sends state 0 and then state 1 for the same key from a single frame.
                  CanCommands.BusSender.setKeyState(codeTable[matchIndex][1], 0);
                  CanCommands.BusSender.setKeyState(codeTable[matchIndex][1], 1);
               }
            }
            break;
         case 33:
            int command = data[offset + 2];
            // Command 6 reports a mode change even when CanBusState is not enabled.
            if (command == 6) {
               ServiceHub.AppUtils.onModeChanged();
            }

            if (CanBusState.isEnabled()) {
               int clear = data[offset + 3];
               // Setting bit 7 maps command 3 to code 131, whose row gives key 54.
               code = (command | 128) & 255;

               // find the table row for the received code
               int i;
               for (i = 0; i < codeTable.length && code != codeTable[i][0]; i++) {
               }

               if (code != 0 && i < codeTable.length) {
                  matchIndex = i;
               }

               // A nonzero clear byte sends state 0 for the row just found. A zero clear byte
               // sends state 1 for matchIndex, which may be a row from an earlier frame.
               if ((clear & 255) != 0) {
                  if (i < codeTable.length) {
                     CanCommands.BusSender.setKeyState(codeTable[i][1], 0);
                  }
               } else if (i <= codeTable.length) {
                  CanCommands.BusSender.setKeyState(codeTable[matchIndex][1], 1);
               }
            }
            break;
         case 34:
            if (CanBusState.isEnabled()) {
               AppContext.AirControl.setFrontLevel1(CanCommands.CanbusState.encodeLevelAlt(data[offset + 2] & 255));
               AppContext.AirControl.setFrontLevel2(CanCommands.CanbusState.encodeLevelAlt(data[offset + 3] & 255));
               AppContext.AirControl.setFrontLevel3(CanCommands.CanbusState.encodeLevelAlt(data[offset + 4] & 255));
               AppContext.AirControl.setFrontLevel4(CanCommands.CanbusState.encodeLevelAlt(data[offset + 5] & 255));
            }
            break;
         case 35:
            if (CanBusState.isEnabled()) {
               AppContext.AirControl.setRearLevel1(CanCommands.CanbusState.encodeLevelAlt(data[offset + 2] & 255));
               AppContext.AirControl.setRearLevel2(CanCommands.CanbusState.encodeLevelAlt(data[offset + 3] & 255));
               AppContext.AirControl.setRearLevel3(CanCommands.CanbusState.encodeLevelAlt(data[offset + 4] & 255));
               AppContext.AirControl.setRearLevel4(CanCommands.CanbusState.encodeLevelAlt(data[offset + 5] & 255));
            }
            break;
         case 36:
            int flags = data[offset + 2];
            // reverseFlag swaps which of bits 6 and 7 feeds parameters 1 and 2. Example: flags
            // 0x40 gives param 1 = 1 and param 2 = 0 when reverseFlag is 0, and the reverse
            // otherwise.
            if (CanBusState.reverseFlag == 0) {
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
         case 37:
            // Four big-endian 16-bit values go to parameters 98 to 101; 101 is passed as a
            // one-element array.
            CanbusFactory.sendParam(98, (data[offset + 2] & 255) << 8 | data[offset + 3] & 255);
            CanbusFactory.sendParam(99, (data[offset + 4] & 255) << 8 | data[offset + 5] & 255);
            CanbusFactory.sendParam(100, (data[offset + 6] & 255) << 8 | data[offset + 7] & 255);
            CanbusFactory.sendParam(101, new int[]{(data[offset + 8] & 255) << 8 | data[offset + 9] & 255});
            break;
         case 41:
            if (CanBusState.isEnabled()) {
               switch (CanBusState.lastSource) {
                  case 262470:
                  case 196934:
                     // Bit 7 of the second payload byte chooses the raw path, which passes only
                     // that byte's low nibble. Otherwise that low nibble and the first byte form a
                     // 12-bit value that is subtracted from 4096. Example: raw 4000 gives angle
                     // 96, sent as low byte 96 and high nibble 0.
                     if ((data[offset + 3] & 128) != 0) {
                        CanbusFactory.sendSteerAngleRaw(data[offset + 2], data[offset + 3] & 15, 0, 360);
                     } else {
                        int raw = (data[offset + 3] << 8 & 3840) | (data[offset + 2] & 255);
                        int angle = 4096 - raw;
                        CanbusFactory.sendSteerAngleSigned16(angle & 255, angle >> 8 & 15, true, 360);
                     }
                     break;
                  case 326:
                     CanbusFactory.sendSteerAngleDelta(data[offset + 3], data[offset + 2], 32795, true, 5180);
               }
            }
            break;
         case 48:
            // The display name is decoded from the length - 2 bytes after the type bytes, using
            // the platform default charset.
            CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
            break;
         case 51:
            // Three big-endian 16-bit values and one byte go to parameters 102 to 105.
            CanbusFactory.sendParam(102, (data[offset + 2] & 255) << 8 | data[offset + 3] & 255);
            CanbusFactory.sendParam(103, (data[offset + 4] & 255) << 8 | data[offset + 5] & 255);
            CanbusFactory.sendParam(104, (data[offset + 6] & 255) << 8 | data[offset + 7] & 255);
            CanbusFactory.sendParam(105, data[offset + 8] & 255);
            break;
         case 83:
            CanbusFactory.sendParam(107, data[offset + 2] & 255);
            CanbusFactory.sendParam(108, data[offset + 3] & 255);
            CanbusFactory.sendParam(109, data[offset + 4] & 255);
            CanbusFactory.sendParam(110, data[offset + 5] & 255);
            CanbusFactory.sendParam(111, data[offset + 6] & 255);
            CanbusFactory.sendParam(112, data[offset + 7] & 255);
            CanbusFactory.sendParam(113, data[offset + 8] & 255);
            // Parameter 114 reads offset + 10; the byte at offset + 9 is not forwarded.
            CanbusFactory.sendParam(114, data[offset + 10] & 255);
            break;
         case 85:
            int tempLow = data[offset + 2];
            int tempHigh = data[offset + 3];
            int aux = data[offset + 4];
            byte frontMask = data[offset + 6];
            int delaySeconds = data[offset + 7];
            // A persistent system property, false by default, swaps the two temperature bytes
            // before decoding.
            boolean reverseTemp = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
            if (reverseTemp) {
               int swap = tempLow;
               tempLow = tempHigh;
               tempHigh = swap;
            }

            // Temperature bytes decode as follows: 16 gives -2, 80 gives -3, and 30 to 64 give (t
            // - 30) * 5 + 150, so 40 gives 200. Anything else, including bytes read as negative,
            // gives -1. The same rule fills parameter 28 below.
            if (tempLow != 16) {
               if (tempLow != 80) {
                  if (tempLow >= 30 && tempLow <= 64) {
                     CanbusFactory.sendParam(27, (tempLow - 30) * 5 + 150);
                  } else {
                     CanbusFactory.sendParam(27, -1);
                  }
               } else {
                  CanbusFactory.sendParam(27, -3);
               }
            } else {
               CanbusFactory.sendParam(27, -2);
            }

            if (tempHigh != 16) {
               if (tempHigh != 80) {
                  if (tempHigh >= 30 && tempHigh <= 64) {
                     CanbusFactory.sendParam(28, (tempHigh - 30) * 5 + 150);
                  } else {
                     CanbusFactory.sendParam(28, -1);
                  }
               } else {
                  CanbusFactory.sendParam(28, -3);
               }
            } else {
               CanbusFactory.sendParam(28, -2);
            }

            CanbusFactory.sendParam(21, aux & 15);
            // The high nibble of aux selects a combination of three flags; values 0 and 8 to 15
            // leave all three false.
            int auxState = aux >> 4 & 15;
            boolean rearAuto = false;
            boolean rearOn = false;
            boolean rearOff = false;
            switch (auxState) {
               case 1:
                  rearAuto = true;
                  break;
               case 2:
                  rearAuto = true;
                  rearOff = true;
                  break;
               case 3:
                  rearOff = true;
                  break;
               case 4:
                  rearOn = true;
                  rearOff = true;
                  break;
               case 5:
                  rearAuto = true;
                  rearOn = true;
                  break;
               case 6:
                  rearOn = true;
                  break;
               case 7:
                  rearAuto = true;
                  rearOn = true;
                  rearOff = true;
            }

            CanbusFactory.sendParam(18, rearOn ? 1 : 0);
            CanbusFactory.sendParam(19, rearAuto ? 1 : 0);
            CanbusFactory.sendParam(20, rearOff ? 1 : 0);
            // Each bit of frontMask, from bit 0 to bit 7, goes to its own parameter.
            CanbusFactory.sendParam(13, frontMask & 1);
            CanbusFactory.sendParam(11, frontMask >> 1 & 1);
            CanbusFactory.sendParam(62, frontMask >> 2 & 1);
            CanbusFactory.sendParam(12, frontMask >> 3 & 1);
            CanbusFactory.sendParam(53, frontMask >> 4 & 1);
            CanbusFactory.sendParam(65, frontMask >> 5 & 1);
            CanbusFactory.sendParam(16, frontMask >> 6 & 1);
            CanbusFactory.sendParam(15, frontMask >> 7 & 1);
            int value = delaySeconds & 255;
            // 0 and 255 both mean no delay. Any other value v becomes v * 10 + 600, e.g. 12 gives
            // 720.
            if (value != 255 && value != 0) {
               AppContext.AirControl.setDelayValue(value * 10 + 600);
            } else {
               AppContext.AirControl.setDelayValue(0);
            }
            break;
         case 53:
            // Frame 53 sends a 16-bit value to parameter 1032 and one byte to 1031.
            CanbusFactory.sendParam(1032, (data[offset + 2] & 255) << 8 | data[offset + 3] & 255);
            CanbusFactory.sendParam(1031, data[offset + 4] & 255);
      }
   }

   @Override
   public void onRelease() {
      // Undoes each registration made in onInit and also cancels tickTask in case a burst is still
      // running. pushValueTask is removed whether or not this source queued it.
      CanbusFactory.removeFromQueueJ(clockTask);
      AppContext.EventBus.clockEvent.unregister(unitTask);
      AppContext.EventBus.sourceEvent.unregister(resetTask);
      CanCommands.BusSender.cancel(tickTask);
      CanbusFactory.removeFromQueueJ(pushValueTask);
   }

   public final void sendSettingCode(int code) {
      // Wraps a setting code in a two-byte request with a trailing 0.
      MessageSender.CommandSender.sendCommand(227, -112, 2, (byte)code, 0);
   }

   public final int getUnitIndex() {
      // lightMode 1 maps to 0, 2 maps to 1, and any other value keeps the default 2.
      int index = 2;
      switch (AppContext.SourceState.lightMode) {
         case 1:
            index = 0;
            break;
         case 2:
            index = 1;
      }

      return index;
   }

   public final void sendUnitMode(int lightMode) {
      // Source 262470 gets a single flag: 0 for lightMode 1 or 2, and 1 otherwise. Other sources
      // repeat the hour and minute from the last clockTask send, which are 0 until it has sent
      // once, plus the unit index.
      if (CanBusState.lastSource == 262470) {
         if (lightMode != 1 && lightMode != 2) {
            MessageSender.CommandSender.sendCommand(227, -126, 2, 8, 1);
         } else {
            MessageSender.CommandSender.sendCommand(227, -126, 2, 8, 0);
         }
      } else {
         MessageSender.CommandSender.sendCommand(227, 50, 3, hour, minute, (byte)getUnitIndex());
      }
   }
}
