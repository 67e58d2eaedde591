/*
 * Bridges the obd serial port and the head unit in both directions. onBytes collects raw bytes,
 * cuts out checksummed frames, acknowledges each valid one with a single 0xFF byte and hands it to
 * parseFrame. parseFrame turns key, climate, door, steering, lighting, vehicle setting and name
 * frames into parameters, key events and outdoor temperature. Outgoing traffic flows through
 * sendValues, storeSettings, sendPacket and the timer tasks, which push clock, mode and stored
 * audio settings to the MCU. onInit wires these tasks to channels, events and the time task list,
 * and onRelease removes the same registrations. The audio settings are held both in static fields
 * and in savedSettings keys 1 to 8, and storeSettings keeps the two in step.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.audio.EventBus;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.core.SystemController;
import app.core.SystemServices;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.SerialDeviceSetup;
import app.serial.SerialPorts;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import app.util.ByteArrayListener;
import app.util.HexFormatter;
import app.util.ModuleCallbackList;
import app.util.PrefIntStringCache;

import util.log.LogType;

public class ObdCanbusHandler2 extends BaseModule implements ByteArrayListener {
   /**
    * These are the last applied audio and display settings, shared by all instances. Their
    * defaults match the defaults that storeSettings and countTask pass to savedSettings.loadInt.
    */
   public static int treble = 9;
   public static int bass = 9;
   public static int balance = 9;
   public static int volume = 9;
   public static int brightness = 19;
   public static int loudness = 0;
   public static int zone = 0;
   public static int fade = 9;
   /**
    * This is the row of cmdTable whose key is currently pressed, or 255 once a release has been
    * sent. A frame 2 with state 0 releases this row.
    */
   public int lastCmdIndex;
   /**
    * Holds the key code from the most recent frame 2, read as unsigned.
    */
   public int lastCmd = 0;
   /**
    * Each row maps an incoming key code (column 0) to the key passed to CanbusKeys.sendKey (column
    * 1). Lookup is a linear scan.
    */
   public int[][] cmdTable = new int[][]{{1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 2}, {6, 12}, {7, 18}, {8, 18}, {9, 26}, {10, 34}, {11, 35}, {12, 9}, {13, 29}, {16, 6}, {17, 7}, {18, 8}, {19, 31}, {20, 30}, {21, 24}, {22, 1}, {23, 54}, {24, 0}, {25, 13}, {26, 6}, {27, 5}, {28, 11}, {29, 25}};
   public final int slot1 = 1;
   public final int slot2 = 2;
   public final int slot3 = 3;
   public final int slot4 = 4;
   public final int slot5 = 5;
   public final int slot6 = 6;
   public final int slot7 = 7;
   public final int slot8 = 8;
   /**
    * Command 24 in sendValues alternates this byte between the two entries on each call, starting
    * with 34.
    */
   public int[] toggleValues = new int[]{34, 204};
   public int toggleIndex = 0;
   /**
    * At most 1024 bytes are held here. onBytes drops everything when a new chunk would overflow
    * the buffer.
    */
   public final byte[] rxBuffer = new byte[1024];
   /**
    * Counts the valid bytes at the start of rxBuffer.
    */
   public int rxLength = 0;
   /**
    * Index where the next frame search starts within rxBuffer.
    */
   public int scanPos = 0;
   /**
    * Nonzero only between calls, when it holds the checksum index of an incomplete frame that has
    * been shifted to the start of rxBuffer.
    */
   public int frameLength = 0;
   /**
    * Holds the last hour format sent. The initial -1 forces the first clockTask run to send it.
    */
   public int lastHour24 = -1;
   public Runnable clockTask = new Runnable() {
      @Override
      public void run() {
         // The hour format (0 for 24-hour, 1 for 12-hour) is sent only when it changes. The date
         // and time are sent on every run.
         Time time = new Time(Time.getCurrentTimezone());
         time.setToNow();
         byte hourFormat;
         if(DateFormat.is24HourFormat(App.getInstance())) {
            hourFormat = 0;
         } else {
            hourFormat = 1;
         }

         // Years go out as an offset from 2000. Months go out as 1 to 12, because Time.month
         // counts from 0, so a month value of 0 is sent as 1.
         byte year = (byte)(time.year - 2000);
         byte month = (byte)(time.month + 1);
         byte day = (byte)time.monthDay;
         byte hour = (byte)time.hour;
         byte minute = (byte)time.minute;
         if(lastHour24 != hourFormat) {
            lastHour24 = hourFormat;
            SerialDeviceSetup.sendMcuData(227, -58, 6, 0, hourFormat, 0, 0, 0, 0);
         }

         SerialDeviceSetup.sendMcuData(227, -58, 6, 1, year, month, day, hour, minute);
      }
   };
   /**
    * Re-sends the mode frame whenever any of the audio, source, mode or status events registered
    * in onInit fires.
    */
   public Runnable keepAliveTask = new Runnable() {
      @Override
      public void run() {
         CommandPackets.sendModeFrame();
      }
   };
   /**
    * Persisted copy of the settings, stored under keys 1 to 8 in storeSettings order (brightness,
    * volume, balance, fade, treble, bass, loudness, zone). The store is scoped by the class's
    * simple name.
    */
   public PrefIntStringCache savedSettings = new PrefIntStringCache(this.getClass().getSimpleName(), 32);
   public int countdown = 0;
   /**
    * Runs on each acc channel change. It starts countTask and sets countdown back to 5.
    */
   public Runnable resetTask = new Runnable() {
      @Override
      public void run() {
         CanbusKeys.startTimer(countTask);
         countdown = 5;
      }
   };
   public Runnable countTask = new Runnable() {
      @Override
      public void run() {
         // With countdown at 5, the ticks see 4, 3, 2 and 1 and send on each. The tick that
         // reaches 0 stops the timer and sets countdown back to 5, so each acc change gives four
         // rounds.
         --countdown;
         if(countdown > 0) {
            SerialDeviceSetup.sendMcuData(227, 129, 1, DataState.accOn);
            // When acc is on, the stored settings are reapplied with send set to false. They are
            // published as parameters, but the 7-byte settings frame is not written. Loudness and
            // zone are repacked into the flags layout that storeSettings expects.
            if(DataState.accOn == 1) {
               SerialDeviceSetup.sendMcuData(227, 255, 1, 56);
               ObdCanbusHandler2.this.storeSettings(false, getSettings(ObdCanbusHandler2.this).loadInt(1, 19), getSettings(ObdCanbusHandler2.this).loadInt(2, 9), getSettings(ObdCanbusHandler2.this).loadInt(3, 9), getSettings(ObdCanbusHandler2.this).loadInt(4, 9), getSettings(ObdCanbusHandler2.this).loadInt(5, 9), getSettings(ObdCanbusHandler2.this).loadInt(6, 9), getSettings(ObdCanbusHandler2.this).loadInt(7, 0) << 7 & 128 | getSettings(ObdCanbusHandler2.this).loadInt(8, 0) & 15);
               // Only two sources get a source command here; any other source is skipped.
               switch(CanBusState.lastSource) {
               case 6357447:
                  SerialDeviceSetup.sendMcuData(227, 198, 2, 42, 0);
                  break;
               case 6422983:
                  SerialDeviceSetup.sendMcuData(227, 198, 2, 42, 1);
               }
            }
         } else {
            CanbusKeys.stopTimer(countTask);
            countdown = 5;
         }

      }
   };

   public static PrefIntStringCache getSettings(ObdCanbusHandler2 handler) {
      return handler.savedSettings;
   }

   /**
    * flags packs loudness in bit 7 and zone in the low four bits, so flags 0x83 gives loudness 1
    * and zone 3. Bits 4 to 6 are forwarded to the MCU but are not stored.
    */
   public final void storeSettings(boolean send, int brightnessValue, int volumeValue, int balanceValue, int fadeValue, int trebleValue, int bassValue, int flags) {
      brightness = brightnessValue;
      volume = volumeValue;
      balance = balanceValue;
      fade = fadeValue;
      treble = trebleValue;
      bass = bassValue;
      loudness = flags >> 7 & 1;
      zone = flags & 15;
      // Only the send path writes the settings frame to the MCU. Parameters 137 to 144 are
      // published either way.
      if(send) {
         SerialDeviceSetup.sendMcuData(227, 199, 7, brightnessValue, volumeValue, balanceValue, fadeValue, trebleValue, bassValue, flags);
      }

      CanbusFactory.sendParam(137, brightness);
      CanbusFactory.sendParam(138, volume);
      CanbusFactory.sendParam(139, balance);
      CanbusFactory.sendParam(140, fade);
      CanbusFactory.sendParam(141, treble);
      CanbusFactory.sendParam(142, bass);
      CanbusFactory.sendParam(143, loudness);
      CanbusFactory.sendParam(144, zone);
      // Each key is written only when it differs from the stored value, using the same defaults as
      // the static fields.
      if(this.savedSettings.loadInt(1, 19) != brightness) {
         this.savedSettings.setCachedInt(1, brightness);
      }

      if(this.savedSettings.loadInt(2, 9) != volume) {
         this.savedSettings.setCachedInt(2, volume);
      }

      if(this.savedSettings.loadInt(3, 9) != balance) {
         this.savedSettings.setCachedInt(3, balance);
      }

      if(this.savedSettings.loadInt(4, 9) != fade) {
         this.savedSettings.setCachedInt(4, fade);
      }

      if(this.savedSettings.loadInt(5, 9) != treble) {
         this.savedSettings.setCachedInt(5, treble);
      }

      if(this.savedSettings.loadInt(6, 9) != bass) {
         this.savedSettings.setCachedInt(6, bass);
      }

      if(this.savedSettings.loadInt(7, 0) != loudness) {
         this.savedSettings.setCachedInt(7, loudness);
      }

      if(this.savedSettings.loadInt(8, 0) != zone) {
         this.savedSettings.setCachedInt(8, zone);
      }

   }

   @Override
   public void onInit() {
      // Every listener and task added here has a matching removal in onRelease, so any new
      // registration needs a removal there as well.
      this.savedSettings.register();
      // Doors, air conditioning, steering and keys are shown; the other panels are hidden.
      this.settings.packageNames = new String[]{"com.valdetra.canbus"};
      this.settings.showDoors = 1;
      this.settings.showAirCon = 1;
      this.settings.showSteering = 1;
      this.settings.showKeys = 1;
      this.settings.showRadar = 0;
      this.settings.showTire = 0;
      this.settings.showTrip = 0;
      this.settings.showOil = 0;
      this.settings.showCompass = 0;
      this.settings.showMedia = 0;
      ChannelTable.accChannel.addListener(this.resetTask, 1);
      EventBus.audioEvent.addListener(this.keepAliveTask, 1);
      EventBus.sourceEvent.addListener(this.keepAliveTask, 1);
      ChannelTable.modeChannel.addListener(this.keepAliveTask, 1);
      ChannelTable.statusChannel.addListener(this.keepAliveTask, 1);
      CanbusFactory.addTimeTask(this.clockTask);
   }

   @Override
   public void onRelease() {
      this.savedSettings.release();
      ChannelTable.accChannel.removeListener(this.resetTask);
      // countTask may still be running from an acc change, so its timer is stopped here as well.
      CanbusKeys.stopTimer(this.countTask);
      EventBus.audioEvent.removeListener(this.keepAliveTask);
      EventBus.sourceEvent.removeListener(this.keepAliveTask);
      ChannelTable.modeChannel.removeListener(this.keepAliveTask);
      ChannelTable.statusChannel.removeListener(this.keepAliveTask);
      CanbusFactory.removeTimeTask(this.clockTask);
   }

   @Override
   public void sendValues(int cmd, int[] ints, float[] floats, String[] strings) {
      // Command 0 forwards two ints as a 2-byte frame. Command 1 needs at least seven ints in
      // storeSettings order and sends them. Command 24 writes a packet for two sources only. Any
      // other command is ignored.
      switch(cmd) {
      case 0:
         SerialDeviceSetup.sendMcuData(227, 198, 2, ints[0], ints[1]);
         break;
      case 1:
         this.storeSettings(true, ints[0], ints[1], ints[2], ints[3], ints[4], ints[5], ints[6]);
         break;
      case 24:
         switch(CanBusState.lastSource) {
         case 10682823:
            // The packet is a 0x2E start byte, command 51, payload length 5, five payload bytes,
            // and a zero placeholder that sendPacket replaces with the checksum. The same packet
            // is written three times.
            sendPacket(new byte[]{46, 51, 5, (byte)ints[0], (byte)this.toggleValues[this.toggleIndex % 2], 37, 1, -86, 0});
            sendPacket(new byte[]{46, 51, 5, (byte)ints[0], (byte)this.toggleValues[this.toggleIndex % 2], 37, 1, -86, 0});
            sendPacket(new byte[]{46, 51, 5, (byte)ints[0], (byte)this.toggleValues[this.toggleIndex % 2], 37, 1, -86, 0});
            break;
         case 10748359:
            sendPacket(new byte[]{46, 51, 5, (byte)ints[0], (byte)this.toggleValues[this.toggleIndex % 2], 37, 2, -86, 0});
            sendPacket(new byte[]{46, 51, 5, (byte)ints[0], (byte)this.toggleValues[this.toggleIndex % 2], 37, 2, -86, 0});
            sendPacket(new byte[]{46, 51, 5, (byte)ints[0], (byte)this.toggleValues[this.toggleIndex % 2], 37, 2, -86, 0});
         }

         // The toggle advances even when the source matched neither case.
         ++this.toggleIndex;
         this.toggleIndex %= 2;
      }

   }

   @Override
   public ModuleData queryState(int cmd, int[] ints, float[] floats, String[] strings) {
      // No state is offered for queries, so callers always get null.
      return null;
   }

   @Override
   public void registerCallbackWithMask(Request request, int id, int mask) {
      // Only ids 0 to 144 are answered; other ids get no reply.
      if(id >= 0 && id < 145) {
         ModuleCallbackList.sendInts(request, id, CanBusState.slotValues[id]);
      }

   }

   @Override
   public void parseFrame(byte[] data, int offset, int length) {
      // data[offset] is the command, data[offset + 1] is the payload length, and the payload
      // starts at data[offset + 2]. length counts from the command byte onward.
      switch(data[offset]) {
      case 2:
         // Frame 2 is a key event. Payload byte 0 is the key code, and byte 1 is either the state
         // or a repeat count.
         int keyCode = data[offset + 2];
         int keyState = data[offset + 3];
         this.lastCmd = keyCode & 255;

         int index;
         // When no row matches, index ends equal to cmdTable.length, and the default branch then
         // sends no press.
         for(index = 0; index < this.cmdTable.length; ++index) {
            if(this.lastCmd == this.cmdTable[index][0]) {
               if(this.lastCmd != 0) {
                  this.lastCmdIndex = index;
               }
               break;
            }
         }

         switch(this.lastCmd) {
         case 17:
            // Codes 17 to 20 send the key with state 0 once per unit of the unsigned count, then
            // one final call with state 1. For example, count 3 on code 17 gives three sendKey(7,
            // 0) calls and one sendKey(7, 1). A count of 0 sends only the final call.
            for(int i = 0; i < (keyState & 255); ++i) {
               CanbusKeys.sendKey(7, 0);
            }

            CanbusKeys.sendKey(7, 1);
            return;
         case 18:
            for(int i = 0; i < (keyState & 255); ++i) {
               CanbusKeys.sendKey(8, 0);
            }

            CanbusKeys.sendKey(8, 1);
            return;
         case 19:
            for(int i = 0; i < (keyState & 255); ++i) {
               CanbusKeys.sendKey(31, 0);
            }

            CanbusKeys.sendKey(31, 1);
            return;
         case 20:
            for(int i = 0; i < (keyState & 255); ++i) {
               CanbusKeys.sendKey(30, 0);
            }

            CanbusKeys.sendKey(30, 1);
            return;
         default:
            // State 1 presses the mapped key, state 0 releases the last pressed one.
            if((keyState & 255) == 1) {
               if(index < this.cmdTable.length) {
                  CanbusKeys.sendKey(this.cmdTable[index][1], 0);
               }
            } else if((keyState & 255) == 0) {
               // 255 marks that no press is pending, so a second release frame sends nothing.
               if(this.lastCmdIndex < this.cmdTable.length && this.lastCmdIndex != 255) {
                  CanbusKeys.sendKey(this.cmdTable[this.lastCmdIndex][1], 1);
               }

               this.lastCmdIndex = 255;
            }
            return;
         }
      case 3:
         // Frame 3 carries climate data for every source except the two that use frame 85 instead.
         switch(CanBusState.lastSource) {
         case 10682823:
         case 10748359:
            break;
         default:
            CanbusFactory.sendParam(10, data[offset + 2] >> 7 & 1);
            CanbusFactory.sendParam(11, data[offset + 2] >> 6 & 1);
            CanbusFactory.sendParam(12, data[offset + 2] >> 5 & 1);
            CanbusFactory.sendParam(13, data[offset + 2] >> 4 & 1);
            CanbusFactory.sendParam(62, data[offset + 2] >> 2 & 1);
            CanbusFactory.sendParam(65, data[offset + 2] >> 1 & 1);
            CanbusFactory.sendParam(16, data[offset + 2] >> 0 & 1);
            CanbusFactory.sendParam(18, data[offset + 3] >> 7 & 1);
            CanbusFactory.sendParam(19, data[offset + 3] >> 6 & 1);
            CanbusFactory.sendParam(20, data[offset + 3] >> 5 & 1);
            CanbusFactory.sendParam(21, data[offset + 3] >> 0 & 15);
            // Temperatures are read unsigned. A system property swaps which byte feeds parameter
            // 27 and which feeds parameter 28.
            int leftTemp = data[offset + 4] & 255;
            int rightTemp = data[offset + 5] & 255;
            if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
               leftTemp = data[offset + 5] & 255;
               rightTemp = data[offset + 4] & 255;
            }

            // Raw values 0, 127 and 255 are mapped to -2, -1 and -3; any other byte is published
            // unchanged.
            switch(leftTemp) {
            case 0:
               CanbusFactory.sendParam(27, -2);
               break;
            case 127:
               CanbusFactory.sendParam(27, -1);
               break;
            case 255:
               CanbusFactory.sendParam(27, -3);
               break;
            default:
               CanbusFactory.sendParam(27, leftTemp);
            }

            switch(rightTemp) {
            case 0:
               CanbusFactory.sendParam(28, -2);
               break;
            case 127:
               CanbusFactory.sendParam(28, -1);
               break;
            case 255:
               CanbusFactory.sendParam(28, -3);
               break;
            default:
               CanbusFactory.sendParam(28, rightTemp);
            }

            CanbusFactory.sendParam(53, data[offset + 6] >> 3 & 1);
            CanbusFactory.sendParam(66, data[offset + 6] >> 1 & 1);
            CanbusFactory.sendParam(37, data[offset + 6] >> 0 & 1);
            // Byte 7 holds four 2-bit fields, each in the range 0 to 3.
            CanbusFactory.sendParam(31, data[offset + 7] >> 6 & 3);
            CanbusFactory.sendParam(29, data[offset + 7] >> 4 & 3);
            CanbusFactory.sendParam(32, data[offset + 7] >> 2 & 3);
            CanbusFactory.sendParam(30, data[offset + 7] >> 0 & 3);
         }
         break;
      case 6:
         // Frame 6 reports one bit per door or lid. reverseFlag swaps which of bits 6 and 7 feed
         // parameters 1 and 2.
         int doorBits = data[offset + 2];
         if(CanBusState.reverseFlag == 0) {
            CanbusFactory.sendParam(2, doorBits >> 7 & 1);
            CanbusFactory.sendParam(1, doorBits >> 6 & 1);
         } else {
            CanbusFactory.sendParam(2, doorBits >> 6 & 1);
            CanbusFactory.sendParam(1, doorBits >> 7 & 1);
         }

         CanbusFactory.sendParam(4, doorBits >> 5 & 1);
         CanbusFactory.sendParam(3, doorBits >> 4 & 1);
         CanbusFactory.sendParam(5, doorBits >> 3 & 1);
         CanbusFactory.sendParam(0, doorBits >> 2 & 1);
         break;
      case 10:
         // The direction flag is inverted: bit 0 set sends 0, and bit 0 clear sends 1.
         CanbusFactory.sendSteerAngleRaw(data[offset + 3], data[offset + 4], (data[offset + 2] & 1) != 1?1:0, 480);
         break;
      case 53:
         // Bits 5 and 4 of payload byte 0 drive the turn signal display. A system property selects
         // which of the two display routines is used.
         if(SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
            CommandPackets.showTurnSignals(data[offset + 2] >> 5 & 1, data[offset + 2] >> 4 & 1, 0);
         } else {
            CommandPackets.showTurnSignalsAlt(data[offset + 2] >> 5 & 1, data[offset + 2] >> 4 & 1, 0);
         }

         CanbusFactory.sendParam(1031, data[offset + 3] & 255);
         // The same byte is published as parameter 1031 and also pushed to the widget slots under
         // id 1049.
         ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{1, data[offset + 3] & 255}, null, null);
         int tempRaw = data[offset + 8] & 255;
         // Raw 0 and 255 mean there is no reading, and the outdoor temperature is reset.
         if(tempRaw != 255 && tempRaw != 0) {
            int tempValue;
            // The second formula is chosen when slot 37 is 1 or a system property asks for it. Raw
            // 80 then gives 80 * 9 + 600 = 1320 with bit 28 set. Otherwise raw 80 gives 80 * 5 +
            // 600 = 1000.
            if(CanBusState.slotValues[37] != 1 && SystemProperties.getInt("persist.fyt.temperature", 0) != 1) {
               tempValue = tempRaw * 5 + 600;
            } else {
               // Fahrenheit values carry a marker bit.
               tempValue = tempRaw * 9 + 600 | 268435456;
            }

            MainControl.setOutdoorTemp(tempValue);
         } else {
            MainControl.resetOutdoorTemp(0);
         }
         break;
      case 56:
         // Frames 56 and 58 unpack vehicle setting fields into parameters 98 to 136. Each shift
         // and mask fixes a field's width: 1 bit, 2 bits with mask 3, 4 bits with mask 15, or a
         // whole byte with mask 255.
         CanbusFactory.sendParam(98, data[offset + 2] >> 7 & 1);
         CanbusFactory.sendParam(99, data[offset + 2] >> 5 & 3);
         CanbusFactory.sendParam(100, data[offset + 2] >> 4 & 1);
         CanbusFactory.sendParam(101, data[offset + 2] >> 3 & 1);
         CanbusFactory.sendParam(102, data[offset + 2] >> 2 & 1);
         CanbusFactory.sendParam(103, data[offset + 2] >> 0 & 3);
         CanbusFactory.sendParam(104, data[offset + 3] >> 6 & 3);
         CanbusFactory.sendParam(105, data[offset + 3] >> 5 & 1);
         CanbusFactory.sendParam(106, data[offset + 3] >> 4 & 1);
         CanbusFactory.sendParam(107, data[offset + 3] >> 1 & 1);
         CanbusFactory.sendParam(108, data[offset + 3] >> 0 & 1);
         CanbusFactory.sendParam(109, data[offset + 4] >> 6 & 1);
         CanbusFactory.sendParam(110, data[offset + 4] >> 5 & 1);
         CanbusFactory.sendParam(111, data[offset + 4] >> 4 & 1);
         CanbusFactory.sendParam(112, data[offset + 4] >> 3 & 1);
         CanbusFactory.sendParam(113, data[offset + 4] >> 2 & 1);
         CanbusFactory.sendParam(114, data[offset + 4] >> 1 & 1);
         CanbusFactory.sendParam(115, data[offset + 4] >> 0 & 1);
         CanbusFactory.sendParam(116, data[offset + 5] >> 6 & 3);
         CanbusFactory.sendParam(117, data[offset + 5] >> 3 & 1);
         CanbusFactory.sendParam(118, data[offset + 5] >> 2 & 1);
         CanbusFactory.sendParam(119, data[offset + 6] & 255);
         CanbusFactory.sendParam(120, data[offset + 7] >> 7 & 1);
         CanbusFactory.sendParam(121, data[offset + 7] >> 4 & 1);
         CanbusFactory.sendParam(122, data[offset + 8] >> 6 & 3);
         CanbusFactory.sendParam(123, data[offset + 8] >> 4 & 3);
         CanbusFactory.sendParam(124, data[offset + 10] >> 6 & 1);
         CanbusFactory.sendParam(125, data[offset + 10] >> 5 & 1);
         CanbusFactory.sendParam(126, data[offset + 10] >> 4 & 1);
         CanbusFactory.sendParam(127, data[offset + 10] >> 3 & 1);
         CanbusFactory.sendParam(128, data[offset + 10] >> 2 & 1);
         CanbusFactory.sendParam(129, data[offset + 10] >> 0 & 3);
         CanbusFactory.sendParam(130, data[offset + 11] >> 3 & 1);
         CanbusFactory.sendParam(131, data[offset + 12] >> 7 & 1);
         CanbusFactory.sendParam(132, data[offset + 12] >> 6 & 1);
         CanbusFactory.sendParam(133, data[offset + 12] >> 5 & 1);
         break;
      case 58:
         CanbusFactory.sendParam(134, data[offset + 2] >> 7 & 1);
         CanbusFactory.sendParam(135, data[offset + 2] >> 0 & 15);
         CanbusFactory.sendParam(136, data[offset + 3] & 255);
         break;
      case 85:
         // Frame 85 is handled for only two sources; for any other source the method returns
         // without publishing.
         switch(CanBusState.lastSource) {
         case 10682823:
         case 10748359:
            // Here raw 16 and 80 become -2 and -3, unlike the special values in frame 3. The
            // system property swaps which byte feeds parameter 27 and which feeds 28.
            if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
               if((data[offset + 2] & 255) == 16) {
                  CanbusFactory.sendParam(28, -2);
               } else if((data[offset + 2] & 255) == 80) {
                  CanbusFactory.sendParam(28, -3);
               } else {
                  CanbusFactory.sendParam(28, data[offset + 2] & 255);
               }

               if((data[offset + 3] & 255) == 16) {
                  CanbusFactory.sendParam(27, -2);
               } else if((data[offset + 3] & 255) == 80) {
                  CanbusFactory.sendParam(27, -3);
               } else {
                  CanbusFactory.sendParam(27, data[offset + 3] & 255);
               }
            } else {
               if((data[offset + 2] & 255) == 16) {
                  CanbusFactory.sendParam(27, -2);
               } else if((data[offset + 2] & 255) == 80) {
                  CanbusFactory.sendParam(27, -3);
               } else {
                  CanbusFactory.sendParam(27, data[offset + 2] & 255);
               }

               if((data[offset + 3] & 255) == 16) {
                  CanbusFactory.sendParam(28, -2);
               } else if((data[offset + 3] & 255) == 80) {
                  CanbusFactory.sendParam(28, -3);
               } else {
                  CanbusFactory.sendParam(28, data[offset + 3] & 255);
               }
            }

            // The mode nibble is expanded into the three flags that frame 3 reports as separate bits.
            int highBit = 0;
            int middleBit = 0;
            int lowBit = 0;
            // Nibble 7 sets all three flags, while 0 and 8 to 15 set none. For example, nibble 4
            // gives high 1, middle 0 and low 1.
            switch(data[offset + 4] >> 4 & 15) {
            case 1:
               middleBit = 1;
               break;
            case 2:
               middleBit = 1;
               lowBit = middleBit;
               break;
            case 3:
               lowBit = 1;
               break;
            case 4:
               lowBit = 1;
               highBit = 1;
               break;
            case 5:
               middleBit = 1;
               highBit = 1;
               break;
            case 6:
               highBit = 1;
               break;
            case 7:
               highBit = 1;
               middleBit = 1;
               lowBit = middleBit;
            }

            CanbusFactory.sendParam(18, highBit);
            CanbusFactory.sendParam(19, middleBit);
            CanbusFactory.sendParam(20, lowBit);
            CanbusFactory.sendParam(21, data[offset + 4] >> 0 & 15);
            // The 2-bit fields for parameters 29 to 32 sit in a different order here than in byte
            // 7 of frame 3.
            CanbusFactory.sendParam(29, data[offset + 5] >> 0 & 3);
            CanbusFactory.sendParam(31, data[offset + 5] >> 2 & 3);
            CanbusFactory.sendParam(30, data[offset + 5] >> 4 & 3);
            CanbusFactory.sendParam(32, data[offset + 5] >> 6 & 3);
            CanbusFactory.sendParam(13, data[offset + 6] >> 0 & 1);
            CanbusFactory.sendParam(11, data[offset + 6] >> 1 & 1);
            CanbusFactory.sendParam(62, data[offset + 6] >> 2 & 1);
            CanbusFactory.sendParam(65, data[offset + 6] >> 5 & 1);
            CanbusFactory.sendParam(16, data[offset + 6] >> 6 & 1);
            CanbusFactory.sendParam(12, data[offset + 7] >> 0 & 3);
            break;
         default:
            return;
         }
         break;
      case 127:
         // The name is built from the payload only, which is length minus the command and length
         // bytes, using the platform default charset.
         CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
      }

   }

   @Override
   public void onBytes(byte[] data) {
      // Every non-null chunk is logged in hex before any parsing.
      if(data != null) {
         SystemServices.getSettingsStore().log(LogType.CANBUS, "OBD Rcv--> " + HexFormatter.toHexString(data, 0, data.length));
      }

      if(data != null && data.length > 0) {
         // A chunk that would overflow the 1024-byte buffer first discards every held byte,
         // including a pending partial frame.
         if(this.rxLength + data.length > 1024) {
            this.rxLength = 0;
            this.scanPos = 0;
            this.frameLength = 0;
         }

         System.arraycopy(data, 0, this.rxBuffer, this.rxLength, data.length);
         this.rxLength += data.length;
         // A frame left incomplete by the previous call starts at the beginning of the buffer.
         if(this.frameLength != 0) {
            // The pending frame's checksum byte has not arrived yet, so the method waits for more
            // data.
            if(this.frameLength >= this.rxLength) {
               return;
            }

            data = this.rxBuffer;
            // The checksum is the inverted byte sum of indexes 1 to frameLength - 1. For example,
            // 2E 02 02 11 01 sums to 0x16 and needs 0xE9 at index 5.
            byte sum = data[1];

            for(int i = 2; i < this.frameLength; ++i) {
               sum = (byte)(sum + data[i]);
            }

            if((byte)(sum ^ 255) == this.rxBuffer[this.frameLength]) {
               this.parseFrame(this.rxBuffer, 1, this.frameLength - 1);
               // Each valid frame is acknowledged with a single 0xFF byte on the obd port.
               SerialPorts.obd.write(new byte[]{(byte)-1});
               this.scanPos = this.frameLength + 1;
            } else {
               // A bad checksum restarts the search just past the 0x2E byte at index 0.
               this.scanPos = 1;
            }

            this.frameLength = 0;
         }

         // Frames: 0x2E, command, payload length, payload, inverted byte-sum checksum.
         int scanEnd = this.rxLength - 2;

         int pos;
         int index;
         // The scan stops two bytes short of rxLength so the length byte at pos + 2 always exists.
         // A valid frame moves scanPos to its checksum index, and the loop increment then steps
         // past it. A bad frame advances the search by only one byte.
         for(pos = this.scanPos; pos < scanEnd; pos = ++this.scanPos) {
            data = this.rxBuffer;
            if(data[pos] == 46) {
               // frameLength becomes the checksum's index: start + 3 + payload length. If that
               // byte has not arrived, the value is made relative to pos and the loop stops with
               // pos at the frame start.
               this.frameLength = pos + 3 + (data[pos + 2] & 255);
               if(this.frameLength >= this.rxLength) {
                  this.frameLength -= pos;
                  break;
               }

               byte sum = data[pos + 1];

               for(index = pos + 2; index < this.frameLength; ++index) {
                  sum = (byte)(sum + this.rxBuffer[index]);
               }

               if((byte)(sum ^ 255) == this.rxBuffer[this.frameLength]) {
                  index = this.scanPos;
                  this.parseFrame(this.rxBuffer, index + 1, this.frameLength - index - 1);
                  SerialPorts.obd.write(new byte[]{(byte)-1});
                  this.scanPos = this.frameLength;
               }

               this.frameLength = 0;
            }
         }

         // Bytes before pos are dropped by shifting the rest to index 0, so a partial frame found
         // at pos lands at index 0, where the pending check expects it. When pos is 0, nothing
         // moves.
         if(pos != 0) {
            this.rxLength -= pos;
            if(this.rxLength != 0) {
               data = this.rxBuffer;
               System.arraycopy(data, pos, data, 0, this.rxLength);
            }

            this.scanPos = 0;
         }

      } else {
         // A null or empty chunk makes this call sleep for 100 ms.
         SystemController.sleepQuietly(100L);
      }
   }

   // Fills in the trailing checksum byte and writes the packet.
   public static void sendPacket(byte[] packet) {
      // The sum runs from index 1 through the last byte, so the last byte must be 0 when passed
      // in. A null packet, or one of 2 bytes or fewer, is neither sent nor logged.
      if(packet != null) {
         if(packet.length > 2) {
            int sum = 0;

            for(int i = 1; i <= packet.length - 1; ++i) {
               sum += packet[i];
            }

            int last = packet.length - 1;
            // The inverted low byte of the sum matches the check that onBytes applies to received
            // frames.
            packet[last] = (byte)(sum ^ 255);
            SerialDeviceSetup.sendRawBytes(packet);
            SystemServices.getSettingsStore().log(LogType.CANBUS, "WR OBD---->: " + HexFormatter.toHexString(packet, 0, packet.length));
         }

      }
   }
}
