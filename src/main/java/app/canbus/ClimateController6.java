/*
 * Translates incoming CAN frames into key events, parameter updates, radar readings and
 * reverse-camera state, and sends MCU frames for the clock, media text, volume and a 15-character
 * status line. The host calls onInit first, which registers the runnables on event notifiers and a
 * queue. It then calls parseFrame for each frame and cmd or onSwitchCommand for outbound requests.
 * onRelease removes exactly the registrations that onInit added. Press and release frames share
 * lastKeyIndex and lastCodeIndex, so a release can send the code of the key pressed before it.
 * driverTemp and passengerTemp hold the last reported temperatures, so each new frame becomes a
 * run of step keys.
 */
package app.canbus;

import util.ModuleCallbackList;

import app.ObjApp;
import app.ToolkitApp;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import app.canbus2.ControlHub;

import util.log.LogType;
import util.JumpPage;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.sound.EventSound;
import module.radio.DataRadio;
import module.sound.DataSound;
import module.radio.EventRadio;
import module.dvd.DataDvd;

public class ClimateController6 extends BaseModule {
   /**
    * Raw key byte from the latest type-17 frame; lastKeyIndex is the keyMap row of the held key,
    * with 255 meaning none is held.
    */
   public int lastKey;
   public int lastKeyIndex = 255;
   public int lastCode;
   public int lastCodeIndex = 255;
   /**
    * Each row pairs a raw key byte (column 0) with the code given to sendKey (column 1); the
    * linear search stops at the first match, so raw 5 yields 18.
    */
   public int[][] keyMap = new int[][]{{1, 7}, {2, 8}, {3, 12}, {5, 18}, {6, 26}, {8, 3}, {9, 4}, {11, 2}};
   /**
    * Same pairing for type-33 frames; raw code 67 is found by the search but is handled apart and
    * never sent as a key.
    */
   public int[][] codeMap = new int[][]{{1, 0}, {6, 6}, {23, 34}, {24, 35}, {25, 32}, {26, 33}, {37, 1}, {42, 29}, {43, 5}, {55, 55}, {67, 2}, {69, 7}, {70, 8}};
   /**
    * Last temperature byte seen for zone 1; a new value is sent as the difference from this one,
    * and resetTask sets it back to 0.
    */
   public int driverTemp = 0;
   public int passengerTemp = 0;
   /**
    * Rebuilds and sends the status line through updateDisplay; onInit runs it on radio frequency,
    * radio band and app-id changes.
    */
   public Runnable refreshTask = new Runnable() {
      @Override
      public void run() {
         ClimateController6.this.updateDisplay();
      }
   };
   /**
    * Countdown shared by resetTask and repeatTask; it goes back to 5 whenever the countdown ends.
    */
   public int repeatCount = 0;
   /**
    * Runs on ACC on: clearing both temperatures makes the next temperature frame count its steps
    * from 0, then repeatTask is posted with a count of 5.
    */
   public Runnable resetTask = new Runnable() {
      @Override
      public void run() {
         ClimateController6.this.driverTemp = 0;
         ClimateController6.this.passengerTemp = 0;
         ControlHub.CanbusKeys.post(ClimateController6.this.repeatTask);
         ClimateController6.this.repeatCount = 5;
      }
   };
   public Runnable repeatTask = new Runnable() {
      @Override
      public void run() {
         // The decrement comes before the test, so from 5 the values 4, 3, 2 and 1 may write a
         // frame, and the run that reaches 0 cancels the task and restores 5.
         ClimateController6.this.repeatCount--;
         if (ClimateController6.this.repeatCount > 0) {
            if (DataMain.sAccOn == 1) {
               // Only lock states 29/30 and 35/36 send a frame, and only while ACC is on; any
               // other state just uses up one count.
               switch(CanBusState.lockState) {
               case 29:
               case 30:
                  ToolkitDev.writeMcu(227, 2, 36, 23, 53);
                  return;
               case 35:
               case 36:
                  ToolkitDev.writeMcu(227, 2, 36, 25, 53);
               default:
               }
            }
         } else {
            ControlHub.CanbusKeys.cancel(ClimateController6.this.repeatTask);
            ClimateController6.this.repeatCount = 5;
         }

      }
   };
   /**
    * Registered on ID3 title changes: sends the title as text type -110 while app id is 8,
    * otherwise a single space so the field shows blank.
    */
   public Runnable sendLeftTempTask = new Runnable() {
      @Override
      public void run() {
         if (DataMain.sAppId == 8) {
            ClimateController6.sendText(ClimateController6.this, (byte)-110, DataMain.sId3Title);
         } else {
            ClimateController6.sendText(ClimateController6.this, (byte)-110, " ");
         }

      }
   };
   /**
    * Registered on ID3 artist changes: same as the title task but with text type -109 and the
    * artist string.
    */
   public Runnable sendRightTempTask = new Runnable() {
      @Override
      public void run() {
         if (DataMain.sAppId == 8) {
            ClimateController6.sendText(ClimateController6.this, (byte)-109, DataMain.sId3Artist);
         } else {
            ClimateController6.sendText(ClimateController6.this, (byte)-109, " ");
         }

      }
   };
   public Runnable sendFanTask = new Runnable() {
      @Override
      public void run() {
         // Scales source volume by 30/36 with integer division, so 36 gives 30, 18 gives 15 and 10
         // gives 8.
         ToolkitDev.writeMcu(227, 2, -116, 3, DataSound.sVolSrc * 30 / 36);
      }
   };
   public Runnable sendClockTask = new Runnable() {
      @Override
      public void run() {
         // Sends hour, minute, a 24-hour flag, the year minus 2000, the month made 1-based (Time
         // months start at 0) and the day of the month.
         Time localTime = new Time(Time.getCurrentTimezone());
         localTime.setToNow();
         boolean FlagTime24h = android.text.format.DateFormat.is24HourFormat(App.getInstance());
         ToolkitDev.writeMcu(227, 10, -53, 0, localTime.hour, localTime.minute, 0, 0, FlagTime24h?1:0, localTime.year - 2000, localTime.month + 1, localTime.monthDay, 0);
      }
   };

   public ClimateController6() {
   }

   @Override
   public void onInit() {
      // Every lock state sets flags E, F, G, N and O; flagI is set only for lock states 29–30 (0)
      // and 35–36 (1) and is left as it was otherwise.
      this.settings.packages = new String[]{"com.valdetra.canbus"};
      this.settings.flagE = 1;
      this.settings.flagF = 1;
      this.settings.flagG = 1;
      this.settings.flagN = 1;
      this.settings.flagO = 1;
      switch(CanBusState.lockState) {
      case 29:
      case 30:
         this.settings.flagI = 0;
         break;
      case 35:
      case 36:
         this.settings.flagI = 1;
      }

      // Each registration here has a matching removal in onRelease; a new one needs its removal
      // added there too.
      CanbusFactory.addToQueueJ(this.sendClockTask);
      EventMain.NE_ACC_ON.addNotify(this.resetTask, 1);
      EventRadio.NE_RADIO_FREQ.addNotify(this.refreshTask, 1);
      EventRadio.NE_RADIO_BAND.addNotify(this.refreshTask, 1);
      EventMain.NE_APP_ID.addNotify(this.refreshTask, 1);
      EventSound.NE_VOL_SRC.addNotify(this.sendFanTask, 1);
      EventMain.NE_ID3_TITLE.addNotify(this.sendLeftTempTask, 1);
      EventMain.NE_ID3_ARTIST.addNotify(this.sendRightTempTask, 1);
      // onSwitchCommand acts on codes 33, 34, 36, 38, 39, 41, 42 and 68 from this list; the other
      // codes reach it but match no case.
      this.settings.switchCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68, 67, 55, 56, 70};
   }

   @Override
   public void parseFrame(byte[] data, int offset, int length) {
      // The frame type is the byte at offset+1 and the payload starts at offset+2; negative labels
      // match bytes of 128 or more, as Java bytes are signed, so -16 is 240.
      switch(data[offset + 1]) {
      case 17:
         if(CanBusState.isEnabled()) {
            // Key byte at offset+4, state at offset+5. A nonzero state sends the mapped code with
            // 0, and an unmapped key sends nothing. A zero state sends the stored row's code with
            // 1 and then clears the row to 255.
            int key = data[offset + 4] & 255;
            byte keyState = data[offset + 5];
            this.lastKey = key;
            // keyIndex stays at keyMap.length when the key is not mapped
            int keyIndex = 0;

            while(keyIndex < this.keyMap.length) {
               if(this.lastKey == this.keyMap[keyIndex][0]) {
                  if(this.lastKey != 0) {
                     this.lastKeyIndex = keyIndex;
                  }

                  break;
               }

               ++keyIndex;
            }

            if((keyState & 255) != 0) {
               if(keyIndex < this.keyMap.length) {
                  ControlHub.CanbusKeys.sendKey(this.keyMap[keyIndex][1], 0);
               }
            } else {
               if(this.lastKeyIndex < this.keyMap.length && this.lastKeyIndex != 255) {
                  ControlHub.CanbusKeys.sendKey(this.keyMap[this.lastKeyIndex][1], 1);
               }

               this.lastKeyIndex = 255;
            }
         }

         // Runs for every type-17 frame, even when the bus is not enabled, and passes byte 9
         // before byte 8.
         CanbusFactory.sendSteerAngleSigned16(data[offset + 9] & 255, data[offset + 8] & 255, true, 10000);
         break;
      case 18:
         byte doorBits = data[offset + 4];
         // reverseFlag swaps which of params 1 and 2 receives bits 7 and 6; bits 5, 4, 3 and 0
         // always go to params 3, 4, 5 and 0.
         if(CanBusState.reverseFlag == 0) {
            CanbusFactory.sendParam(1, doorBits >> 7 & 1);
            CanbusFactory.sendParam(2, doorBits >> 6 & 1);
         } else {
            CanbusFactory.sendParam(1, doorBits >> 6 & 1);
            CanbusFactory.sendParam(2, doorBits >> 7 & 1);
         }

         CanbusFactory.sendParam(3, doorBits >> 5 & 1);
         CanbusFactory.sendParam(4, doorBits >> 4 & 1);
         CanbusFactory.sendParam(5, doorBits >> 3 & 1);
         CanbusFactory.sendParam(0, doorBits >> 0 & 1);
         break;
      case 33:
         if(CanBusState.isEnabled()) {
            // Code at offset+2, state at offset+3; press and release follow the same rules as key
            // frames, using codeMap and lastCodeIndex.
            this.lastCode = data[offset + 2] & 255;
            byte codeState = data[offset + 3];
            // codeIndex stays at codeMap.length when the code is not mapped
            int codeIndex = 0;

            while(codeIndex < this.codeMap.length) {
               if(this.lastCode == this.codeMap[codeIndex][0]) {
                  if(this.lastCode != 0) {
                     this.lastCodeIndex = codeIndex;
                  }

                  break;
               }

               ++codeIndex;
            }

            if(this.lastCode == 67) {
               // A state of exactly 1 brings the package to the front unless it is already on top;
               // no key is sent for code 67.
               if((codeState & 255) == 1 && !JumpPage.isAppTop("com.valdetra.carlink")) {
                  JumpPage.activityByPackageName("com.valdetra.carlink");
               }
            } else if((codeState & 255) != 0) {
               if(codeIndex < this.codeMap.length) {
                  ControlHub.CanbusKeys.sendKey(this.codeMap[codeIndex][1], 0);
               }
            } else {
               if(this.lastCodeIndex < this.codeMap.length && this.lastCodeIndex != 255) {
                  ControlHub.CanbusKeys.sendKey(this.codeMap[this.lastCodeIndex][1], 1);
               }

               this.lastCodeIndex = 255;
            }
         }
         break;
      case 34:
         if(CanBusState.isEnabled()) {
            // Zone 1 uses driverTemp and zones 2–5 share passengerTemp, so an update to one
            // passenger zone changes the baseline for the others; other zones are ignored.
            byte zone = data[offset + 2];
            byte temp = data[offset + 3];
            if(zone != 1) {
               if(zone == 2 || zone == 3 || zone == 4 || zone == 5) {
                  if(temp != this.passengerTemp) {
                     if(temp > this.passengerTemp) {
                        // Going from 2 to 5 sends three presses of code 31 and then one release;
                        // bytes are signed, so values above 127 count as negative.
                        for(int step = 0; step < temp - this.passengerTemp; ++step) {
                           ControlHub.CanbusKeys.sendKey(31, 0);
                        }

                        ControlHub.CanbusKeys.sendKey(31, 1);
                     } else if(temp < this.passengerTemp) {
                        for(int step = 0; step < this.passengerTemp - temp; ++step) {
                           ControlHub.CanbusKeys.sendKey(30, 0);
                        }

                        ControlHub.CanbusKeys.sendKey(30, 1);
                     }

                     this.passengerTemp = temp;
                  }
               }
            } else if(temp != this.driverTemp) {
               // Driver steps use codes 7 (up) and 8 (down) in the same way; from 4 to 1 this
               // gives three presses of 8 and one release.
               if(temp > this.driverTemp) {
                  for(int step = 0; step < temp - this.driverTemp; ++step) {
                     ControlHub.CanbusKeys.sendKey(7, 0);
                  }

                  ControlHub.CanbusKeys.sendKey(7, 1);
               } else if(temp < this.driverTemp) {
                  for(int step = 0; step < this.driverTemp - temp; ++step) {
                     ControlHub.CanbusKeys.sendKey(8, 0);
                  }

                  ControlHub.CanbusKeys.sendKey(8, 1);
               }

               this.driverTemp = temp;
            }
         }
         break;
      case 49:
         byte acStatus1 = data[offset + 2];
         byte acStatus2 = data[offset + 3];
         byte acStatus3 = data[offset + 4];
         byte blowMode = data[offset + 6];
         byte fanLevel = data[offset + 7];
         // Single status bits from bytes 2–4 go each to its own param number.
         CanbusFactory.sendParam(10, acStatus1 >> 6 & 1);
         CanbusFactory.sendParam(53, acStatus1 >> 5 & 1);
         CanbusFactory.sendParam(13, acStatus1 >> 3 & 1);
         CanbusFactory.sendParam(11, acStatus2 >> 6 & 1);
         CanbusFactory.sendParam(12, acStatus2 >> 4 & 1);
         CanbusFactory.sendParam(14, acStatus2 >> 2 & 1);
         CanbusFactory.sendParam(16, acStatus3 >> 5 & 1);
         CanbusFactory.sendParam(15, acStatus3 >> 4 & 1);
         int flagWindow = 0;
         int flagUp = 0;
         int flagBody = 0;
         int flagFoot = 0;
         // Blow mode sets up to four outlet flags; 13 sets up and body, and any mode not listed
         // leaves all four at 0.
         switch(blowMode & 255) {
         case 1:
            flagWindow = 1;
            break;
         case 3:
            flagFoot = 1;
            break;
         case 5:
            flagBody = 1;
            flagFoot = 1;
            break;
         case 6:
            flagBody = 1;
            break;
         case 11:
            flagUp = 1;
            break;
         case 12:
            flagUp = 1;
            flagFoot = 1;
            break;
         case 13:
            flagUp = 1;
            flagBody = 1;
            break;
         case 14:
            flagUp = 1;
            flagBody = 1;
            flagFoot = 1;
         }

         CanbusFactory.sendParam(49, flagWindow);
         CanbusFactory.sendParam(18, flagUp);
         CanbusFactory.sendParam(19, flagBody);
         CanbusFactory.sendParam(20, flagFoot);
         CanbusFactory.sendParam(21, fanLevel & 255);
         // The property swaps which of params 27 and 28 gets byte 8 and which gets byte 9; in both
         // branches 254 becomes -2, 255 becomes -3, and any other value passes unsigned.
         boolean reverseTemp = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
         if(reverseTemp) {
            if((data[offset + 8] & 255) == 254) {
               CanbusFactory.sendParam(28, -2);
            } else if((data[offset + 8] & 255) == 255) {
               CanbusFactory.sendParam(28, -3);
            } else {
               CanbusFactory.sendParam(28, data[offset + 8] & 255);
            }

            if((data[offset + 9] & 255) == 254) {
               CanbusFactory.sendParam(27, -2);
            } else if((data[offset + 9] & 255) == 255) {
               CanbusFactory.sendParam(27, -3);
            } else {
               CanbusFactory.sendParam(27, data[offset + 9] & 255);
            }
         } else {
            if((data[offset + 8] & 255) == 254) {
               CanbusFactory.sendParam(27, -2);
            } else if((data[offset + 8] & 255) == 255) {
               CanbusFactory.sendParam(27, -3);
            } else {
               CanbusFactory.sendParam(27, data[offset + 8] & 255);
            }

            if((data[offset + 9] & 255) == 254) {
               CanbusFactory.sendParam(28, -2);
            } else if((data[offset + 9] & 255) == 255) {
               CanbusFactory.sendParam(28, -3);
            } else {
               CanbusFactory.sendParam(28, data[offset + 9] & 255);
            }
         }

         // Byte 13 of 0 sends 0; any other value v sends v*5+600, so 4 gives 620.
         int seatTime = (data[offset + 13] & 255) * 5 + 600;
         if((data[offset + 13] & 255) == 0) {
            HandlerMain.tempOut(0);
         } else {
            HandlerMain.tempOut(seatTime);
         }
         break;
      case 65:
         // Bytes 2–5 carry the rear sensors and bytes 6–9 the front sensors.
         HandlerMain.radarRl(ControlHub.CommandPackets.encodeVolume(data[offset + 2] & 255));
         HandlerMain.radarRml(ControlHub.CommandPackets.encodeVolume(data[offset + 3] & 255));
         HandlerMain.radarRmr(ControlHub.CommandPackets.encodeVolume(data[offset + 4] & 255));
         HandlerMain.radarRr(ControlHub.CommandPackets.encodeVolume(data[offset + 5] & 255));
         int firstValue = data[offset + 6] & 255;
         int secondValue = data[offset + 7] & 255;
         int thirdValue = data[offset + 8] & 255;
         int fourthValue = data[offset + 9] & 255;
         // All four front bytes at 255 hide the radar. Otherwise, if any front value differs from
         // the stored one and the reverse camera is off, the radar is shown and its countdown is
         // restarted from 4.
         if(firstValue == 255 && secondValue == 255 && thirdValue == 255 && fourthValue == 255) {
            HandlerMain.radar(0);
         } else if((ControlHub.CommandPackets.RadarFl != firstValue || ControlHub.CommandPackets.RadarFml != secondValue || ControlHub.CommandPackets.RadarFmr != thirdValue || ControlHub.CommandPackets.RadarFr != fourthValue) && DataMain.sHostBackcar == 0) {
            HandlerMain.radar(1);
            ControlHub.CommandPackets.radarnum = 4;
            ControlHub.CanbusKeys.post(ControlHub.CommandPackets.countdownTask);
         }

         // Store the front values after the comparison, so the next frame is compared against this
         // one.
         ControlHub.CommandPackets.RadarFl = firstValue;
         ControlHub.CommandPackets.RadarFml = secondValue;
         ControlHub.CommandPackets.RadarFmr = thirdValue;
         ControlHub.CommandPackets.RadarFr = fourthValue;
         HandlerMain.radarFl(ControlHub.CommandPackets.encodeVolume(data[offset + 6] & 255));
         HandlerMain.radarFml(ControlHub.CommandPackets.encodeVolume(data[offset + 6] & 255));
         HandlerMain.radarFmr(ControlHub.CommandPackets.encodeVolume(data[offset + 9] & 255));
         HandlerMain.radarFr(ControlHub.CommandPackets.encodeVolume(data[offset + 9] & 255));
         break;
      case -121:
         byte status2 = data[offset + 2];
         byte status3 = data[offset + 3];
         byte status4 = data[offset + 4];
         byte status5 = data[offset + 5];
         byte status6 = data[offset + 6];
         byte status7 = data[offset + 7];
         int status8 = data[offset + 8] & 255;
         int status9 = data[offset + 9] & 255;
         // Most params pack a bit from status2, status3 or status9 into bit 8 and a field from a
         // later byte into the low bits; status2 bit 6 set with status4 bit 4 clear gives 256 for
         // param 101.
         CanbusFactory.sendParam(98, status2 >> 7 & 1);
         CanbusFactory.sendParam(99, status4 >> 7 & 1);
         CanbusFactory.sendParam(100, status4 >> 5 & 3);
         CanbusFactory.sendParam(101, (status2 >> 6 & 1) << 8 | status4 >> 4 & 1);
         CanbusFactory.sendParam(102, (status2 >> 5 & 1) << 8 | status4 >> 3 & 1);
         CanbusFactory.sendParam(103, (status2 >> 4 & 1) << 8 | status4 >> 2 & 1);
         CanbusFactory.sendParam(104, (status2 >> 3 & 1) << 8 | status4 >> 1 & 1);
         CanbusFactory.sendParam(105, (status2 >> 2 & 1) << 8 | status4 >> 0 & 1);
         CanbusFactory.sendParam(106, (status2 >> 1 & 1) << 8 | status5 >> 6 & 3);
         CanbusFactory.sendParam(107, (status2 >> 0 & 1) << 8 | status5 & 31);
         CanbusFactory.sendParam(108, (status3 >> 7 & 1) << 8 | status6 >> 4 & 15);
         CanbusFactory.sendParam(109, (status3 >> 6 & 1) << 8 | status6 >> 3 & 1);
         CanbusFactory.sendParam(110, (status3 >> 5 & 1) << 8 | status6 >> 2 & 1);
         CanbusFactory.sendParam(111, (status3 >> 4 & 1) << 8 | status6 >> 1 & 1);
         CanbusFactory.sendParam(113, (status3 >> 3 & 1) << 8 | status6 >> 0 & 1);
         CanbusFactory.sendParam(114, (status3 >> 2 & 1) << 8 | status7 >> 7 & 1);
         CanbusFactory.sendParam(115, (status3 >> 1 & 1) << 8 | status7 >> 5 & 3);
         CanbusFactory.sendParam(120, status7 >> 4 & 1);
         CanbusFactory.sendParam(121, status7 >> 3 & 1);
         CanbusFactory.sendParam(116, (status9 >> 7 & 1) << 8 | status8 >> 6 & 3);
         CanbusFactory.sendParam(117, (status9 >> 6 & 1) << 8 | status8 >> 4 & 3);
         CanbusFactory.sendParam(118, (status9 >> 5 & 1) << 8 | status8 >> 3 & 1);
         CanbusFactory.sendParam(119, (status9 >> 4 & 1) << 8 | status8 >> 2 & 1);
         CanbusFactory.sendParam(122, (status9 >> 3 & 1) << 8 | status8 >> 1 & 1);
         break;
      case -24:
         // Reverse-camera arming follows byte 5 (nonzero arms) only while the bus is enabled and
         // the 360 camera is off.
         if(CanBusState.isEnabled() && !CanbusFactory.isCamera360Enabled()) {
            if(data[offset + 5] != 0) {
               CanbusFactory.setArmBackCar(1);
            } else {
               CanbusFactory.setArmBackCar(0);
            }
         }
         break;
      case -16:
         // Builds a name from length-2 bytes starting at offset+2, decoded with the platform
         // default charset.
         CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
      }

   }

   @Override
   public void cmd(int command, int[] values, float[] floatValues, String[] stringValues) {
      switch(command) {
      case 0:
         // Commands 0, 1 and 2 forward two values under different frame ids; command 2 swaps the
         // pair 170, 254 for a fixed frame.
         if(CanbusFactory.hasMinLength(values, 2)) {
            ToolkitDev.writeMcu(227, 2, 61, values[0], values[1]);
         }
         break;
      case 1:
         if(CanbusFactory.hasMinLength(values, 2)) {
            ToolkitDev.writeMcu(227, 2, 154, values[0], values[1]);
         }
         break;
      case 2:
         if(values != null && values.length >= 2) {
            if(values[0] == 170 && values[1] == 254) {
               ToolkitDev.writeMcu(227, 2, -3, 4, 8);
            } else {
               ToolkitDev.writeMcu(227, 2, -116, values[0], values[1]);
            }
         }
         break;
      case 3:
         if(values != null && values.length >= 2) {
            ToolkitDev.writeMcu(227, 4, 111, values[0], values[1], 0, 0);
         }
         // command 3 continues with the same state report as 1005
      case 1005:
         // Lock states 6, 15 and 28 send values[0] and return; every other state sends a fixed
         // frame.
         switch(CanBusState.lockState) {
         case 6:
            ToolkitDev.writeMcu(227, 3, -3, 2, 3, values[0]);
            return;
         case 15:
         case 28:
            ToolkitDev.writeMcu(227, 2, -3, 4, values[0]);
            return;
         default:
            ToolkitDev.writeMcu(227, 2, -3, 1, 2);
         }
         break;
      case 1003:
         // Lock state 6 sends a fixed frame; state 30 picks its value from the reverse-camera
         // flag; other states pick it from whether values[0] is 1.
         switch(CanBusState.lockState) {
         case 6:
            ToolkitDev.writeMcu(227, 3, -3, 2, 3, 1);
            return;
         case 30:
            if(DataMain.sHostBackcar == 1) {
               ToolkitDev.writeMcu(227, 2, -3, 4, 3);
            } else {
               ToolkitDev.writeMcu(227, 2, -3, 4, 1);
            }
            break;
         default:
            if(values[0] == 1) {
               ToolkitDev.writeMcu(227, 2, -3, 1, 3);
            } else {
               ToolkitDev.writeMcu(227, 2, -3, 1, 1);
            }
         }
         break;
      case 1029:
         // values[1] and values[2] are the x and y of the touch; at least three values are needed.
         if(!this.hasLength(values, 3)) {
            return;
         }

         // scale the touch point to a 1024x600 panel
         int touchX = values[1] * 1024 / ObjApp.getWidth();
         int touchY = values[2] * 600 / ObjApp.getHeight();
         // Coordinates go as high byte then low byte; x 640 on a 1280-wide screen scales to 512,
         // sent as 2 and 0.
         ToolkitDev.writeMcu(227, 6, 44, 1, 0xFF & touchX >> 8, touchX & 255, 0xFF & touchY >> 8, touchY & 255, 0);
      }

   }

   @Override
   public ModuleObject get(int command, int[] values, float[] floatValues, String[] stringValues) {
      // Returns null for every command.
      return null;
   }

   @Override
   public void onSwitchCommand(int[] values) {
      // values[0] is the switch code and values[1] the requested value; calls with fewer than two
      // values are ignored.
      if(values != null && values.length >= 2) {
         int code = values[0];
         ObjApp.getMsgView().log(LogType.CANBUS, new StringBuilder().append("Air codeCmd = ").append(values[0]).append("      value = ").append(values[1]).toString());
         switch(code) {
         case 33:
            // On/off codes send a press only when the slot state differs from the request: code 33
            // with value 1 and slot 10 at 0 sends key 1, and with slot 10 already at 1 it sends
            // nothing.
            if(values[1] != 0) {
               if(CanBusState.slotValues[10] == 0) {
                  this.sendKeyPress(1);
               }
            } else if(CanBusState.slotValues[10] == 1) {
               this.sendKeyPress(1);
            }
            break;
         case 34:
            if(values[1] != 0) {
               if(CanBusState.slotValues[11] == 0) {
                  this.sendKeyPress(2);
               }
            } else if(CanBusState.slotValues[11] == 1) {
               this.sendKeyPress(2);
            }
            break;
         case 36:
            if(values[1] != 0) {
               if(CanBusState.slotValues[15] == 0) {
                  this.sendKeyPress(5);
               }
            } else if(CanBusState.slotValues[15] == 1) {
               this.sendKeyPress(5);
            }
            break;
         case 38:
            // Code 38 acts only on values exactly 1 or 0; any other value sends nothing.
            if(values[1] == 1) {
               if(CanBusState.slotValues[12] == 0) {
                  this.sendKeyPress(7);
               }
            } else if(values[1] == 0 && CanBusState.slotValues[12] == 1) {
               this.sendKeyPress(7);
            }
            break;
         case 39:
            // -1 selects key 11 and any other value selects key 12; codes 41 and 42 pick keys by
            // nonzero versus zero.
            if(values[1] == -1) {
               this.sendKeyPress(11);
            } else {
               this.sendKeyPress(12);
            }
            break;
         case 41:
            if(values[1] != 0) {
               this.sendKeyPress(13);
            } else {
               this.sendKeyPress(14);
            }
            break;
         case 42:
            if(values[1] != 0) {
               this.sendKeyPress(15);
            } else {
               this.sendKeyPress(16);
            }
            break;
         case 68:
            // Only values 9 and 10 send a frame; other values do nothing.
            if(values[1] == 9) {
               ToolkitDev.writeMcu(227, 2, 140, 25, 0);
            } else if(values[1] == 10) {
               ToolkitDev.writeMcu(227, 2, 140, 25, 1);
            }
         }
      }

   }

   @Override
   public void onRelease() {
      // Removes the same queue entry and notifier registrations that onInit added.
      CanbusFactory.removeFromQueueJ(this.sendClockTask);
      EventMain.NE_ACC_ON.removeNotify(this.resetTask);
      EventRadio.NE_RADIO_FREQ.removeNotify(this.refreshTask);
      EventRadio.NE_RADIO_BAND.removeNotify(this.refreshTask);
      EventMain.NE_APP_ID.removeNotify(this.refreshTask);
      EventSound.NE_VOL_SRC.removeNotify(this.sendFanTask);
      EventMain.NE_ID3_TITLE.removeNotify(this.sendLeftTempTask);
      EventMain.NE_ID3_ARTIST.removeNotify(this.sendRightTempTask);
   }

   /**
    * While the reverse camera is on the result is 16; with ACC off it is 0; otherwise it is a mode
    * picked from the current app id, and updateDisplay sends it as the third byte of the status
    * line.
    */
   public static int getAirModeFlags() {
      int sourceMode = 3;
      int flags = 0;
      switch(DataMain.sAppId) {
      case 0:
      case 2:
      case 5:
      case 6:
         sourceMode = 12;
         break;
      case 1:
         int band = DataRadio.sBand;
         // Radio bands 65536, 65537 and 65538 give modes 1–3, bands 0 and 1 give 4 and 5, and any
         // other band gives 0.
         if(band - 65536 == 0) {
            sourceMode = 1;
         } else if(1 == band - 65536) {
            sourceMode = 2;
         } else if(2 == band - 65536) {
            sourceMode = 3;
         } else if(band + 0 == 0) {
            sourceMode = 4;
         } else if(1 == band - 0) {
            sourceMode = 5;
         } else {
            sourceMode = 0;
         }
         break;
      case 3:
         sourceMode = 133;
         break;
      case 4:
         // Device types 1 and 3 give 13, type 2 gives 25, and any other type gives 0.
         int alarmMode = DataDvd.sDeviceType;
         if(alarmMode == 1) {
            sourceMode = 13;
         } else if(alarmMode == 2) {
            sourceMode = 25;
         } else if(alarmMode == 3) {
            sourceMode = 13;
         } else {
            sourceMode = 0;
         }
         break;
      case 7:
         sourceMode = 22;
         break;
      case 8:
      case 10:
         sourceMode = 13;
         break;
      default:
         sourceMode = 0;
         break;
      }

      if(DataMain.sHostBackcar == 1) {
         flags = 16;
      } else if(DataMain.sAccOn != 0) {
         flags = sourceMode;
      }

      return flags;
   }

   public static void sendText(ClimateController6 controller, byte type, String text) {
      // Static form used by the text runnables; it only delegates to the instance method.
      controller.sendTextData(type, text);
   }

   public final void sendTextData(byte type, String text) {
      // Null is sent as an empty string, so every character slot stays 0.
      if(text == null) {
         text = "";
      }

      // Three header bytes plus two bytes for each of at most 16 characters make 35; text longer
      // than 16 characters is cut off.
      int[] frame = new int[35];
      int index = 0;
      frame[0] = 227;
      frame[1] = 32;
      frame[2] = type;
      int length = text.length();
      int count = 16;
      if(length <= 16) {
         count = text.length();
      }

      // each character is sent as two bytes, high byte first
      for(; index < count; ++index) {
         // "A" is written as 0 then 65.
         int codePoint = text.codePointAt(index);
         int position = index << 1;
         frame[position + 3] = codePoint >> 8 & 255;
         frame[position + 4] = codePoint & 255;
      }

      ToolkitDev.writeMcu(frame);
   }

   public final void sendKeyPress(int key) {
      // Press and release are 100 ms apart, and the calling thread sleeps for that time.
      ToolkitDev.writeMcu(227, 2, 61, key, 1);
      ToolkitApp.threadSleep(100L);
      ToolkitDev.writeMcu(227, 2, 61, key, 0);
   }

   public void updateDisplay() {
      int index = 0;
      // Slots start as spaces (32), so any position not written below is sent blank; content is
      // filled in only while ACC is on.
      int[] text = new int[15];

      for(int position = 0; position < 15; ++position) {
         text[position] = 32;
      }

      text[0] = 13;
      text[1] = 145;
      text[2] = getAirModeFlags();
      if(DataMain.sAccOn == 1) {
         switch(DataMain.sAppId) {
         case 1:
            text[3] = 48;
            // Slot 3 is '0' and slot 4 is (channel mod 6)+1 as a digit, so channel 7 shows '2'.
            text[4] = 48 + (255 & DataRadio.sChannel) % 6 + 1;
            int band = DataRadio.sBand;
            int frequency = DataRadio.sFreq;
            if(band - 65536 == 0 || 1 == band - 65536 || 2 == band - 65536) {
               // For bands 65536–65538 a frequency of 10170 shows "101.7", and 8750 shows " 87.5"
               // because a zero ten-thousands digit becomes a space.
               if(frequency / 10000 == 0) {
                  text[6] = 32 + frequency / 10000;
               } else {
                  text[6] = frequency / 10000 + 48;
               }

               text[7] = frequency % 10000 / 1000 + 48;
               text[8] = frequency % 1000 / 100 + 48;
               text[9] = 46;
               text[10] = frequency % 100 / 10 + 48;
               break;
            }

            // Other bands show four digits: 1530 gives "1530", and 531 gives "0531" because the
            // leading digit is forced to '0'.
            if(frequency % 10000 / 1000 == 1) {
               text[6] = 48 + frequency % 10000 / 1000;
               text[7] = 48 + frequency % 1000 / 100;
               text[8] = 48 + frequency % 100 / 10;
               text[9] = 48 + frequency % 10;
               break;
            }

            text[6] = 48;
            text[7] = 48 + frequency % 1000 / 100;
            text[8] = 48 + frequency % 100 / 10;
            text[9] = 48 + frequency % 10;
            break;
         case 2:
         case 3:
         case 5:
         case 6:
         case 7:
         case 9:
         case 10:
         case 11:
         default:
            break;
         case 4:
            int track = DataDvd.sPlayTrack;
            // Tracks above 999 show "999"; the play time shows as mm:ss, so 125 seconds gives
            // "02:05".
            if(track <= 999) {
               text[4] = track / 100 + 48;
               text[5] = track % 100 / 10 + 48;
               text[6] = track % 10 + 48;
            } else {
               text[4] = 57;
               text[5] = 57;
               text[6] = 57;
            }

            text[7] = 32;
            int seconds = DataDvd.sPlayTime;
            text[8] = seconds / 60 / 10 + 48;
            text[9] = seconds / 60 % 10 + 48;
            text[10] = 58;
            text[11] = seconds % 60 / 10 + 48;
            text[12] = seconds % 60 % 10 + 48;
            break;
         case 8:
            // Same layout as the disc case, taken from the main track and play time.
            int timerTrack = DataMain.sTrack;
            if(timerTrack <= 999) {
               text[4] = timerTrack / 100 + 48;
               text[5] = timerTrack % 100 / 10 + 48;
               text[6] = timerTrack % 10 + 48;
            } else {
               text[4] = 57;
               text[5] = 57;
               text[6] = 57;
            }

            text[7] = 32;
            int timerSeconds = DataMain.sPlayTime;
            text[8] = timerSeconds / 60 / 10 + 48;
            text[9] = timerSeconds / 60 % 10 + 48;
            text[10] = 58;
            text[11] = timerSeconds % 60 / 10 + 48;
            text[12] = timerSeconds % 60 % 10 + 48;
         }
      }

      int[] frame;
      for(frame = new int[16]; index < 15; ++index) {
         // Each value is cast through byte, so values above 127 are stored in their signed form
         // (145 becomes -111), and slot i goes to frame[i+1].
         frame[index + 1] = (byte)text[index];
      }

      frame[0] = 227;
      ToolkitDev.writeMcu(frame);
   }

   @Override
   public void register(IModuleCallback request, int index, int mask) {
      // Indexes 0 through 122 receive the current slot value at once; any other index gets no
      // update.
      if(index >= 0 && index < 123) {
         ModuleCallbackList.update(request, index, CanBusState.slotValues[index]);
      }

   }
}
