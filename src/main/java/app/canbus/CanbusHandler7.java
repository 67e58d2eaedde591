/*
 * Bridges the vehicle bus and the head unit in both directions. onSwitchCommand and cmd turn UI
 * ids and values into MCU writes through ToolkitDev.writeMcu, sendToggle alternates a flag byte on
 * each call, and clockTask pushes the date and time when the minute changes. parseFrame reads
 * incoming frames by their type byte and passes the values to HandlerMain radar setters, key
 * events, CanbusFactory parameters and angle updates; register replays stored slot values to a
 * callback. onInit queues clockTask and hooks ACC-on to CommandPackets.repeatStartTask, and
 * onRelease removes both. Key press and release frames share sourceKey and selectedIndex, and
 * angleSuppressed links frame types 125 and 41.
 */
package app.canbus;
import app.canbus2.CommandPackets;
import module.canbus.analysis.Type1Xp1Data;
import module.canbus.analysis.TypeTemperture;
import module.canbus.HandlerCanbus;
import module.canbus.DataCanbus;
import module.bt.DataBt;
import app.canbus2.BusSender;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

import module.main.EventMain;
import util.ModuleCallbackList;
import module.main.HandlerMain;

import dev.ToolkitDev;
import android.os.SystemProperties;
import android.text.format.Time;

public class CanbusHandler7 extends BaseModule {
   /**
    * Source byte from the latest type-32 frame, looked up in the first column of codeTable.
    */
   public int sourceKey = 0;
   // Pairs of source code and key code sent for it.
   public int[][] codeTable = new int[][]{{1, 7}, {2, 8}, {3, 4}, {4, 3}, {7, 2}, {8, 13}, {9, 18}, {32, 5}, {33, 54}, {34, 18}, {36, 1}, {128, 0}, {160, -1}};
   /**
    * 255 means no pending key; set on a type-32 frame whose source is non-zero and found in
    * codeTable, read on release, then reset to 255.
    */
   public int selectedIndex = 255;
   /**
    * Set to true when a type-125 frame with sub-command 8 arrives, after which type-41 angle
    * frames are ignored; this class only ever sets it to true.
    */
   public boolean angleSuppressed = false;
   // Sends the current date and time to the bus once per minute.
   public Runnable clockTask = new Runnable() {
      @Override
      public void run() {
         // A Time in the device's current timezone, filled in by setToNow on the next line.
         Time now = new Time(Time.getCurrentTimezone());
         now.setToNow();
         // Year minus 2000 so it fits one byte; the month is raised by one because Time months
         // count from 0, so January goes out as 1.
         int year = now.year - 2000;
         int month = now.month + 1;
         int day = now.monthDay;
         int hour = now.hour;
         int minute = now.minute;
         // Whole minutes since the epoch, used only to tell whether the minute has changed since
         // the last write.
         long currentMinute = now.toMillis(false) / 60000L;
         // Runs within the same minute write nothing; the -1 start value of lastMinute makes the
         // first run always write.
         if (CanbusHandler7.this.lastMinute != currentMinute) {
            // In every writeMcu call in this class the third argument equals the number of data
            // bytes after it: 3 here for year, month and day, and 2 on the next line for hour and
            // minute.
            ToolkitDev.writeMcu(227, 133, 3, year, month, day);
            ToolkitDev.writeMcu(227, 132, 2, hour, minute);
            CanbusHandler7.this.lastMinute = currentMinute;
         }

      }
   };
   public long lastMinute = -1L;
   /**
    * Starts at -1 so the first sendToggle computes (−1+1)%2 = 0 and sends 34.
    */
   public int toggleState = -1;

   @Override
   public void onSwitchCommand(int[] data) {
      // Null arrays and arrays shorter than two elements are ignored; data[0] selects the command
      // and data[1] carries its value.
      if (data != null && data.length >= 2) {
         switch (data[0]) {
            case 33:
               // Any non-zero value sends 1 and zero sends 0; cases 34 to 37 follow the same rule
               // and differ only in the fifth argument.
               if (data[1] != 0) {
                  ToolkitDev.writeMcu(227, -18, 3, 125, 64, 1);
               } else {
                  ToolkitDev.writeMcu(227, -18, 3, 125, 64, 0);
               }
               break;
            case 34:
               if (data[1] != 0) {
                  ToolkitDev.writeMcu(227, -18, 3, 125, 65, 1);
               } else {
                  ToolkitDev.writeMcu(227, -18, 3, 125, 65, 0);
               }
               break;
            case 35:
               if (data[1] != 0) {
                  ToolkitDev.writeMcu(227, -18, 3, 125, 75, 1);
               } else {
                  ToolkitDev.writeMcu(227, -18, 3, 125, 75, 0);
               }
               break;
            case 36:
               if (data[1] != 0) {
                  ToolkitDev.writeMcu(227, -18, 3, 125, 71, 1);
               } else {
                  ToolkitDev.writeMcu(227, -18, 3, 125, 71, 0);
               }
               break;
            case 37:
               if (data[1] != 0) {
                  ToolkitDev.writeMcu(227, -18, 3, 125, 72, 1);
               } else {
                  ToolkitDev.writeMcu(227, -18, 3, 125, 72, 0);
               }
               break;
            case 38:
               // Inverted compared with the cases above: 1 sends 0 and 0 sends 1. Any other value
               // sends nothing.
               if (data[1] == 1) {
                  ToolkitDev.writeMcu(227, -18, 3, 125, 66, 0);
               } else if (data[1] == 0) {
                  ToolkitDev.writeMcu(227, -18, 3, 125, 66, 1);
               }
               break;
            case 39:
               // Only -1 maps to 128; every other value, including 0, sends 129.
               if (data[1] == -1) {
                  ToolkitDev.writeMcu(227, -18, 3, 125, 68, 128);
               } else {
                  ToolkitDev.writeMcu(227, -18, 3, 125, 68, 129);
               }
               break;
            case 55:
               // Cases 55 and 56 pass data[1] through unchanged and differ only in the byte after
               // 69 (0 or 1). Cases 41 and 42 below send to the same two prefixes.
               ToolkitDev.writeMcu(227, -18, 4, 125, 69, 0, data[1]);
               break;
            case 56:
               ToolkitDev.writeMcu(227, -18, 4, 125, 69, 1, data[1]);
               break;
            case 68:
               // Values 1 to 12 come in pairs that share one selector byte; the odd value sends 1
               // and the even one 11. For example 5 gives selector 3 with 1 and 6 gives selector 3
               // with 11. Values 9 and 10 instead send a shorter 3-byte packet ending in 0 or 1,
               // and values outside 1 to 12 send nothing.
               if (data[1] == 1) {
                  ToolkitDev.writeMcu(227, -18, 4, 125, 2, 2, 1);
               } else if (data[1] == 2) {
                  ToolkitDev.writeMcu(227, -18, 4, 125, 2, 2, 11);
               } else if (data[1] == 3) {
                  ToolkitDev.writeMcu(227, -18, 4, 125, 2, 0, 1);
               } else if (data[1] == 4) {
                  ToolkitDev.writeMcu(227, -18, 4, 125, 2, 0, 11);
               } else if (data[1] == 5) {
                  ToolkitDev.writeMcu(227, -18, 4, 125, 2, 3, 1);
               } else if (data[1] == 6) {
                  ToolkitDev.writeMcu(227, -18, 4, 125, 2, 3, 11);
               } else if (data[1] == 7) {
                  ToolkitDev.writeMcu(227, -18, 4, 125, 2, 1, 1);
               } else if (data[1] == 8) {
                  ToolkitDev.writeMcu(227, -18, 4, 125, 2, 1, 11);
               } else if (data[1] == 9) {
                  ToolkitDev.writeMcu(227, -18, 3, 125, 1, 0);
               } else if (data[1] == 10) {
                  ToolkitDev.writeMcu(227, -18, 3, 125, 1, 1);
               } else if (data[1] == 11) {
                  ToolkitDev.writeMcu(227, -18, 4, 125, 2, 16, 1);
               } else if (data[1] == 12) {
                  ToolkitDev.writeMcu(227, -18, 4, 125, 2, 16, 11);
               }
               break;
            case 41:
               // Non-zero sends 128 and zero sends 129, the reverse order of case 39's mapping.
               if (data[1] != 0) {
                  ToolkitDev.writeMcu(227, -18, 4, 125, 69, 0, 128);
               } else {
                  ToolkitDev.writeMcu(227, -18, 4, 125, 69, 0, 129);
               }
               break;
            case 42:
               if (data[1] != 0) {
                  ToolkitDev.writeMcu(227, -18, 4, 125, 69, 1, 128);
               } else {
                  ToolkitDev.writeMcu(227, -18, 4, 125, 69, 1, 129);
               }
               break;
            default:
               break;
         }

      }
   }

   @Override
   public void onInit() {
      this.settings.packageNames = new String[]{"com.valdetra.canbus"};
      this.settings.airMode = 1;
      this.settings.doorMode = 1;
      this.settings.radarMode = 1;
      this.settings.keyMode = 1;
      this.settings.angleMode = 1;
      this.settings.amplifierMode = 0;
      // Registers CommandPackets.repeatStartTask to run on ACC-on; onRelease removes it, so each
      // onInit needs a matching onRelease.
      EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
      // Queues clockTask; onRelease removes this same instance.
      CanbusFactory.addToQueueJ(this.clockTask);
      this.settings.commandIds = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68, 67, 55, 56};
   }

   @Override
   public ModuleObject get(int controlId, int[] outInt, float[] outFloat, String[] outString) {
      // Returns null for every controlId and leaves the output arrays unchanged.
      return null;
   }

   @Override
   public void cmd(int controlId, int[] intParams, float[] floatParams, String[] strParams) {
      // Ids 0 to 2 forward the first two ints and differ only in the second writeMcu argument
      // (131, 134, 144). Id 3 sends only intParams[0] through sendToggle, and other ids do
      // nothing.
      switch (controlId) {
         case 0:
            // Needs at least two ints; a null or one-element array sends nothing.
            if (intParams != null && intParams.length > 1) {
               ToolkitDev.writeMcu(227, 131, 2, intParams[0], intParams[1]);
            }

            return;
         case 1:
            if (intParams != null && intParams.length > 1) {
               ToolkitDev.writeMcu(227, 134, 2, intParams[0], intParams[1]);
            }

            return;
         case 2:
            if (intParams != null && intParams.length > 1) {
               ToolkitDev.writeMcu(227, 144, 2, intParams[0], intParams[1]);
            }

            return;
         case 3:
            this.sendToggle(intParams[0]);
            return;
         default:
      }
   }

   public final void sendToggle(int code) {
      // Alternates between 34 and 204 on each call.
      this.toggleState = (this.toggleState + 1) % 2;
      // Consecutive calls send 34, 204, 34, 204 and so on.
      int byte2 = this.toggleState == 0 ? 34 : 204;
      // The cast keeps only the low 8 bits of code, sign-extended, so 200 is passed as -56 and 300
      // as 44.
      ToolkitDev.writeMcu(227, 51, 4, (byte)code, byte2, 0, 0);
   }

   @Override
   public void register(IModuleCallback callback, int updateCode, int update) {
      // Only ids 0 to 225 are served, which keeps the lookup inside CanBusState.slotValues; 225 is
      // the highest id written by case 86, and ids outside the range produce no update.
      if (updateCode >= 0 && updateCode < 226) {
         ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
      }

   }

   // Decodes a frame received from the CAN box; data[offset] is the frame type.
   @Override
   public void parseFrame(byte[] data, int offset, int length) {
      // The type byte is signed, so every case label here is below 128; a type byte of 128 or more
      // arrives negative and falls to default. No case reads data[offset + 1]; payloads start at
      // offset + 2.
      switch (data[offset]) {
         case 29:
            // Each payload byte is masked to 0..255 before CarGetRadarDistance converts it; bytes
            // 2 to 5 feed four setters in a fixed order.
            HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(255 & data[offset + 2]));
            HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(255 & data[offset + 3]));
            HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(255 & data[offset + 4]));
            HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(255 & data[offset + 5]));
            break;
         case 30:
            HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(255 & data[offset + 2]));
            HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(255 & data[offset + 3]));
            HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(255 & data[offset + 4]));
            HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(255 & data[offset + 5]));
            // Byte 6 is passed as a raw signed byte, not masked.
            HandlerMain.setRearFlags(data[offset + 6]);
            break;
         case 31:
            // Each of the four bytes feeds two setters, so the paired entries on each side always
            // receive the same distance.
            HandlerMain.radarLSF(Type1Xp1Data.CarGetRadarDistance(255 & data[offset + 2]));
            HandlerMain.radarLSMF(Type1Xp1Data.CarGetRadarDistance(255 & data[offset + 2]));
            HandlerMain.radarLSB(Type1Xp1Data.CarGetRadarDistance(255 & data[offset + 3]));
            HandlerMain.radarLSMB(Type1Xp1Data.CarGetRadarDistance(255 & data[offset + 3]));
            HandlerMain.radarRSF(Type1Xp1Data.CarGetRadarDistance(255 & data[offset + 4]));
            HandlerMain.radarRSMF(Type1Xp1Data.CarGetRadarDistance(255 & data[offset + 4]));
            HandlerMain.radarRSB(Type1Xp1Data.CarGetRadarDistance(255 & data[offset + 5]));
            HandlerMain.radarRSMB(Type1Xp1Data.CarGetRadarDistance(255 & data[offset + 5]));
            break;
         case 32: {
            int sourceValue = data[offset + 2] & 255;
            int switchState = data[offset + 3] & 255;
            this.sourceKey = sourceValue;

            int i;
            // Linear search that stops at the first match. If there is no match, i ends equal to
            // codeTable.length, which later checks use to mean not found.
            for(i = 0; i < this.codeTable.length && this.sourceKey != this.codeTable[i][0]; ++i) {
            }

            // Source 0 or an unknown source keeps the earlier selectedIndex, so a release frame
            // can still finish the key pressed before it.
            if (this.sourceKey != 0 && i < this.codeTable.length) {
               this.selectedIndex = i;
            }

            switch (this.sourceKey) {
               case 9:
                  // Source 9 on press sends a full press and release: key 26 when
                  // DataBt.sPhoneState is 3 or 5, otherwise key 18. Any other state for source 9
                  // falls through to the 160 case and returns, so its release sends nothing and
                  // selectedIndex stays on its entry.
                  if (switchState == 1) {
                     if (DataBt.sPhoneState != 3 && DataBt.sPhoneState != 5) {
                        // Second argument 0 is the value sent on switch state 1 and 1 the value
                        // sent on switch state 0, so the pair acts as press then release.
                        CanCommands.BusSender.sendKey(18, 0);
                        CanCommands.BusSender.sendKey(18, 1);
                        return;
                     }

                     CanCommands.BusSender.sendKey(26, 0);
                     CanCommands.BusSender.sendKey(26, 1);
                     return;
                  }
               case 160:
                  return;
               default:
                  // Example: a press frame with source 3 sets selectedIndex to 2 and sends key 4
                  // with 0. A later release frame, even with source 0, sends key 4 with 1 and
                  // resets selectedIndex to 255. Source 128 maps to key code 0.
                  if (switchState == 1) {
                     if (i < this.codeTable.length) {
                        CanCommands.BusSender.sendKey(this.codeTable[i][1], 0);
                     }
                  } else if (switchState == 0) {
                     // The 255 check only matters if codeTable grows past 255 entries, because 255
                     // already fails the length check.
                     if (this.selectedIndex < this.codeTable.length && this.selectedIndex != 255) {
                        CanCommands.BusSender.sendKey(this.codeTable[this.selectedIndex][1], 1);
                     }

                     this.selectedIndex = 255;
                  }

            }
            break;
         }
         case 36:
            // CanBusState.reverseFlag swaps which of bits 6 and 7 feeds params 1 and 2. The & 1
            // after each shift drops the sign extension of the signed byte, so bit 7 reads as 0 or
            // 1.
            if (CanBusState.reverseFlag == 0) {
               CanbusFactory.sendParam(1, data[offset + 2] >> 6 & 1);
               CanbusFactory.sendParam(2, data[offset + 2] >> 7 & 1);
            } else {
               CanbusFactory.sendParam(1, data[offset + 2] >> 7 & 1);
               CanbusFactory.sendParam(2, data[offset + 2] >> 6 & 1);
            }

            CanbusFactory.sendParam(3, data[offset + 2] >> 4 & 1);
            CanbusFactory.sendParam(4, data[offset + 2] >> 5 & 1);
            CanbusFactory.sendParam(5, data[offset + 2] >> 3 & 1);
            CanbusFactory.sendParam(0, data[offset + 2] >> 2 & 1);
            break;
         case 39:
            // Passed as a raw signed byte, so payload values of 128 and above arrive negative.
            TypeTemperture.temperture(data[offset + 2]);
            break;
         case 41:
            if (!this.angleSuppressed) {
               // When bit 7 of byte 3 is set, byte 2 and the low nibble of byte 3 go directly to
               // HandguijNew2 with range 360.
               if ((data[offset + 3] & 128) != 0) {
                  HandlerCanbus.HandguijNew2(data[offset + 2], data[offset + 3] & 15, 0, 360);
               } else {
                  // Otherwise a 12-bit value is built (low nibble of byte 3 high, byte 2 low) and
                  // subtracted from 4096. Raw 16 gives 4080, sent as low 240 and high 15; raw 0
                  // gives 4096, which wraps to low 0 and high 0.
                  int high = data[offset + 3] << 8 & 3840;
                  int angle = 4096 - (data[offset + 2] & 255 | high);
                  CanbusFactory.setAngle(angle & 255, angle >> 8 & 15, true, 360);
               }
            }
            break;
         case 48:
            // The text is every byte after the type byte and the one after it, decoded with the
            // platform default charset; a length below 2 makes the String constructor throw.
            CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
            break;
         case 96:
            CanbusFactory.sendParam(125, data[offset + 2] & 255);
            CanbusFactory.sendParam(126, data[offset + 3] & 255);
            CanbusFactory.sendParam(127, data[offset + 4] & 255);
            break;
         case 125: {
            int subCommand = data[offset + 2] & 255;
            if (subCommand == 1) {
               // A system property chooses between the two 360-view calls; both receive bits 3 and
               // 4 of byte 3 and a trailing 0.
               if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                  Type1Xp1Data.CanbusRightAndLeft360View(data[offset + 3] >> 3 & 1, data[offset + 3] >> 4 & 1, 0);
               } else {
                  Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(data[offset + 3] >> 3 & 1, data[offset + 3] >> 4 & 1, 0);
               }
            } else if (subCommand == 3) {
               // Little-endian 16-bit value (byte 3 low, byte 4 high) divided by 100 with integer
               // division. For example bytes 0x10, 0x27 give 10000, so 100 is sent as param 1031
               // and also published to DataCanbus.MCLS under 1049 as {1, 100}.
               int high = data[offset + 4] << 8 & '\uff00';
               int value = (data[offset + 3] & 255 | high) / 100;
               CanbusFactory.sendParam(1031, value);
               ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1, value}, null, null);
            } else if (subCommand == 8) {
               // Passes raw signed bytes with range 540, then suppresses later type-41 angle
               // frames so the two sources do not overwrite each other.
               CanbusFactory.setAngle(data[offset + 3], data[offset + 4], true, 540);
               this.angleSuppressed = true;
            }
            break;
         }
         case 82:
            // Big-endian here, unlike sub-command 3 above: byte 2 high and byte 3 low, so 0x01,
            // 0x2C gives 300. Params 98 to 103 alternate a 16-bit value and a single byte.
            CanbusFactory.sendParam(98, data[offset + 2] << 8 & '\uff00' | data[offset + 3] & 255);
            CanbusFactory.sendParam(99, data[offset + 4] & 255);
            CanbusFactory.sendParam(100, data[offset + 5] << 8 & '\uff00' | data[offset + 6] & 255);
            CanbusFactory.sendParam(101, data[offset + 7] & 255);
            CanbusFactory.sendParam(102, data[offset + 8] << 8 & '\uff00' | data[offset + 9] & 255);
            CanbusFactory.sendParam(103, data[offset + 10] & 255);
            break;
         case 83:
            CanbusFactory.sendParam(104, data[offset + 2] & 255);
            CanbusFactory.sendParam(105, data[offset + 3] & 255);
            CanbusFactory.sendParam(106, data[offset + 4] & 255);
            CanbusFactory.sendParam(107, data[offset + 5] & 255);
            CanbusFactory.sendParam(108, data[offset + 6] & 255);
            CanbusFactory.sendParam(109, data[offset + 7] & 255);
            CanbusFactory.sendParam(110, data[offset + 8] & 255);
            break;
         case 84:
            // Seven big-endian 16-bit values for params 111 to 117, then one byte for param 118;
            // this needs 17 bytes from offset.
            CanbusFactory.sendParam(111, data[offset + 2] << 8 & '\uff00' | data[offset + 3] & 255);
            CanbusFactory.sendParam(112, data[offset + 4] << 8 & '\uff00' | data[offset + 5] & 255);
            CanbusFactory.sendParam(113, data[offset + 6] << 8 & '\uff00' | data[offset + 7] & 255);
            CanbusFactory.sendParam(114, data[offset + 8] << 8 & '\uff00' | data[offset + 9] & 255);
            CanbusFactory.sendParam(115, data[offset + 10] << 8 & '\uff00' | data[offset + 11] & 255);
            CanbusFactory.sendParam(116, data[offset + 12] << 8 & '\uff00' | data[offset + 13] & 255);
            CanbusFactory.sendParam(117, data[offset + 14] << 8 & '\uff00' | data[offset + 15] & 255);
            CanbusFactory.sendParam(118, data[offset + 16] & 255);
            break;
         case 85: {
            int leftTemp = data[offset + 2] & 255;
            int rightTemp = data[offset + 3] & 255;
            int mode = data[offset + 4] & 255;
            int flags = data[offset + 5] & 255;
            int status = data[offset + 6] & 255;
            // When the property is true the two bytes trade places, so byte 3 is reported as param
            // 27 and byte 2 as param 28.
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
               leftTemp = data[offset + 3] & 255;
               rightTemp = data[offset + 2] & 255;
            }

            // 16 maps to -2, 80 maps to -3, and 32 to 56 pass through unchanged. Every other value
            // gives -1, so 40 is sent as 40 and 60 as -1. The 255 & mask changes nothing because
            // the value is already 0..255.
            if (leftTemp == 16) {
               CanbusFactory.sendParam(27, -2);
            } else if (leftTemp == 80) {
               CanbusFactory.sendParam(27, -3);
            } else if (leftTemp >= 32 && leftTemp <= 56) {
               CanbusFactory.sendParam(27, 255 & leftTemp);
            } else {
               CanbusFactory.sendParam(27, -1);
            }

            if (rightTemp == 16) {
               CanbusFactory.sendParam(28, -2);
            } else if (rightTemp == 80) {
               CanbusFactory.sendParam(28, -3);
            } else if (rightTemp >= 32 && rightTemp <= 56) {
               CanbusFactory.sendParam(28, 255 & rightTemp);
            } else {
               CanbusFactory.sendParam(28, -1);
            }

            int rearDefrost;
            int frontDefrost;
            int ac;
            // The high nibble of mode picks the three on/off values and the low nibble goes out as
            // param 21. For example mode 0x53 gives ac 0, front 1, rear 1 and param 21 = 3; high
            // nibbles 0 and 8 to 15 clear all three.
            switch(mode >> 4 & 15) {
               case 1:
                  ac = 0;
                  frontDefrost = 1;
                  rearDefrost = 0;
                  break;
               case 2:
                  ac = 1;
                  frontDefrost = 1;
                  rearDefrost = 0;
                  break;
               case 3:
                  ac = 1;
                  frontDefrost = 0;
                  rearDefrost = 0;
                  break;
               case 4:
                  ac = 1;
                  frontDefrost = 0;
                  rearDefrost = 1;
                  break;
               case 5:
                  ac = 0;
                  frontDefrost = 1;
                  rearDefrost = 1;
                  break;
               case 6:
                  ac = 0;
                  frontDefrost = 0;
                  rearDefrost = 1;
                  break;
               case 7:
                  ac = 1;
                  frontDefrost = 1;
                  rearDefrost = 1;
                  break;
               default:
                  ac = 0;
                  frontDefrost = 0;
                  rearDefrost = 0;
                  break;
            }

            CanbusFactory.sendParam(20, ac);
            CanbusFactory.sendParam(19, frontDefrost);
            CanbusFactory.sendParam(18, rearDefrost);
            CanbusFactory.sendParam(21, mode & 15);
            // Uses the low nibble and bits 5 to 7 of flags; bit 4 is not sent.
            CanbusFactory.sendParam(44, flags & 15);
            CanbusFactory.sendParam(15, flags >> 5 & 1);
            CanbusFactory.sendParam(67, flags >> 6 & 1);
            CanbusFactory.sendParam(42, flags >> 7 & 1);
            CanbusFactory.sendParam(13, status >> 0 & 1);
            CanbusFactory.sendParam(11, status >> 1 & 1);
            CanbusFactory.sendParam(62, status >> 2 & 1);
            CanbusFactory.sendParam(12, status >> 3 & 1);
            CanbusFactory.sendParam(53, status >> 4 & 1);
            CanbusFactory.sendParam(65, status >> 5 & 1);
            CanbusFactory.sendParam(16, status >> 6 & 1);
            CanbusFactory.sendParam(52, status >> 7 & 1);
            // The high nibble of byte 7 goes out through the int-array overload and the low nibble
            // as a plain int.
            CanbusFactory.sendParam(29, new int[]{data[offset + 7] >> 4 & 15});
            CanbusFactory.sendParam(30, data[offset + 7] >> 0 & 15);
            break;
         }
         case 86:
            // Byte 2 selects a block from 0 to 6. Each block writes 14 params starting at 128 + 14
            // × block, so block 3 starts at 170. The fields are one 24-bit value, two 16-bit
            // values and eleven single bytes, reading up to offset + 20. Block values above 6
            // write nothing.
            int i = data[offset + 2] & 255;
            if (i == 0) {
               // Big-endian 24-bit value from bytes 3 to 5; 0x01, 0x00, 0x00 gives 65536.
               CanbusFactory.sendParam(128, data[offset + 3] << 16 & 16711680 | data[offset + 4] << 8 & '\uff00' | data[offset + 5] & 255);
               CanbusFactory.sendParam(129, data[offset + 6] << 8 & '\uff00' | data[offset + 7] & 255);
               CanbusFactory.sendParam(130, data[offset + 8] << 8 & '\uff00' | data[offset + 9] & 255);
               CanbusFactory.sendParam(131, data[offset + 10] & 255);
               CanbusFactory.sendParam(132, data[offset + 11] & 255);
               CanbusFactory.sendParam(133, data[offset + 12] & 255);
               CanbusFactory.sendParam(134, data[offset + 13] & 255);
               CanbusFactory.sendParam(135, data[offset + 14] & 255);
               CanbusFactory.sendParam(136, data[offset + 15] & 255);
               CanbusFactory.sendParam(137, data[offset + 16] & 255);
               CanbusFactory.sendParam(138, data[offset + 17] & 255);
               CanbusFactory.sendParam(139, data[offset + 18] & 255);
               CanbusFactory.sendParam(140, data[offset + 19] & 255);
               CanbusFactory.sendParam(141, data[offset + 20] & 255);
            } else if ((data[offset + 2] & 255) == 1) {
               CanbusFactory.sendParam(142, data[offset + 3] << 16 & 16711680 | data[offset + 4] << 8 & '\uff00' | data[offset + 5] & 255);
               CanbusFactory.sendParam(143, data[offset + 6] << 8 & '\uff00' | data[offset + 7] & 255);
               CanbusFactory.sendParam(144, data[offset + 8] << 8 & '\uff00' | data[offset + 9] & 255);
               CanbusFactory.sendParam(145, data[offset + 10] & 255);
               CanbusFactory.sendParam(146, data[offset + 11] & 255);
               CanbusFactory.sendParam(147, data[offset + 12] & 255);
               CanbusFactory.sendParam(148, data[offset + 13] & 255);
               CanbusFactory.sendParam(149, data[offset + 14] & 255);
               CanbusFactory.sendParam(150, data[offset + 15] & 255);
               CanbusFactory.sendParam(151, data[offset + 16] & 255);
               CanbusFactory.sendParam(152, data[offset + 17] & 255);
               CanbusFactory.sendParam(153, data[offset + 18] & 255);
               CanbusFactory.sendParam(154, data[offset + 19] & 255);
               CanbusFactory.sendParam(155, data[offset + 20] & 255);
            } else if ((data[offset + 2] & 255) == 2) {
               CanbusFactory.sendParam(156, data[offset + 3] << 16 & 16711680 | data[offset + 4] << 8 & '\uff00' | data[offset + 5] & 255);
               CanbusFactory.sendParam(157, data[offset + 6] << 8 & '\uff00' | data[offset + 7] & 255);
               CanbusFactory.sendParam(158, data[offset + 8] << 8 & '\uff00' | data[offset + 9] & 255);
               CanbusFactory.sendParam(159, data[offset + 10] & 255);
               CanbusFactory.sendParam(160, data[offset + 11] & 255);
               CanbusFactory.sendParam(161, data[offset + 12] & 255);
               CanbusFactory.sendParam(162, data[offset + 13] & 255);
               CanbusFactory.sendParam(163, data[offset + 14] & 255);
               CanbusFactory.sendParam(164, data[offset + 15] & 255);
               CanbusFactory.sendParam(165, data[offset + 16] & 255);
               CanbusFactory.sendParam(166, data[offset + 17] & 255);
               CanbusFactory.sendParam(167, data[offset + 18] & 255);
               CanbusFactory.sendParam(168, data[offset + 19] & 255);
               CanbusFactory.sendParam(169, data[offset + 20] & 255);
            } else if ((data[offset + 2] & 255) == 3) {
               CanbusFactory.sendParam(170, data[offset + 3] << 16 & 16711680 | data[offset + 4] << 8 & '\uff00' | data[offset + 5] & 255);
               CanbusFactory.sendParam(171, data[offset + 6] << 8 & '\uff00' | data[offset + 7] & 255);
               CanbusFactory.sendParam(172, data[offset + 8] << 8 & '\uff00' | data[offset + 9] & 255);
               CanbusFactory.sendParam(173, data[offset + 10] & 255);
               CanbusFactory.sendParam(174, data[offset + 11] & 255);
               CanbusFactory.sendParam(175, data[offset + 12] & 255);
               CanbusFactory.sendParam(176, data[offset + 13] & 255);
               CanbusFactory.sendParam(177, data[offset + 14] & 255);
               CanbusFactory.sendParam(178, data[offset + 15] & 255);
               CanbusFactory.sendParam(179, data[offset + 16] & 255);
               CanbusFactory.sendParam(180, data[offset + 17] & 255);
               CanbusFactory.sendParam(181, data[offset + 18] & 255);
               CanbusFactory.sendParam(182, data[offset + 19] & 255);
               CanbusFactory.sendParam(183, data[offset + 20] & 255);
            } else if ((data[offset + 2] & 255) == 4) {
               CanbusFactory.sendParam(184, data[offset + 3] << 16 & 16711680 | data[offset + 4] << 8 & '\uff00' | data[offset + 5] & 255);
               CanbusFactory.sendParam(185, data[offset + 6] << 8 & '\uff00' | data[offset + 7] & 255);
               CanbusFactory.sendParam(186, data[offset + 8] << 8 & '\uff00' | data[offset + 9] & 255);
               CanbusFactory.sendParam(187, data[offset + 10] & 255);
               CanbusFactory.sendParam(188, data[offset + 11] & 255);
               CanbusFactory.sendParam(189, data[offset + 12] & 255);
               CanbusFactory.sendParam(190, data[offset + 13] & 255);
               CanbusFactory.sendParam(191, data[offset + 14] & 255);
               CanbusFactory.sendParam(192, data[offset + 15] & 255);
               CanbusFactory.sendParam(193, data[offset + 16] & 255);
               CanbusFactory.sendParam(194, data[offset + 17] & 255);
               CanbusFactory.sendParam(195, data[offset + 18] & 255);
               CanbusFactory.sendParam(196, data[offset + 19] & 255);
               CanbusFactory.sendParam(197, data[offset + 20] & 255);
            } else if ((data[offset + 2] & 255) == 5) {
               CanbusFactory.sendParam(198, data[offset + 3] << 16 & 16711680 | data[offset + 4] << 8 & '\uff00' | data[offset + 5] & 255);
               CanbusFactory.sendParam(199, data[offset + 6] << 8 & '\uff00' | data[offset + 7] & 255);
               CanbusFactory.sendParam(200, data[offset + 8] << 8 & '\uff00' | data[offset + 9] & 255);
               CanbusFactory.sendParam(201, data[offset + 10] & 255);
               CanbusFactory.sendParam(202, data[offset + 11] & 255);
               CanbusFactory.sendParam(203, data[offset + 12] & 255);
               CanbusFactory.sendParam(204, data[offset + 13] & 255);
               CanbusFactory.sendParam(205, data[offset + 14] & 255);
               CanbusFactory.sendParam(206, data[offset + 15] & 255);
               CanbusFactory.sendParam(207, data[offset + 16] & 255);
               CanbusFactory.sendParam(208, data[offset + 17] & 255);
               CanbusFactory.sendParam(209, data[offset + 18] & 255);
               CanbusFactory.sendParam(210, data[offset + 19] & 255);
               CanbusFactory.sendParam(211, data[offset + 20] & 255);
            } else if ((data[offset + 2] & 255) == 6) {
               CanbusFactory.sendParam(212, data[offset + 3] << 16 & 16711680 | data[offset + 4] << 8 & '\uff00' | data[offset + 5] & 255);
               CanbusFactory.sendParam(213, data[offset + 6] << 8 & '\uff00' | data[offset + 7] & 255);
               CanbusFactory.sendParam(214, data[offset + 8] << 8 & '\uff00' | data[offset + 9] & 255);
               CanbusFactory.sendParam(215, data[offset + 10] & 255);
               CanbusFactory.sendParam(216, data[offset + 11] & 255);
               CanbusFactory.sendParam(217, data[offset + 12] & 255);
               CanbusFactory.sendParam(218, data[offset + 13] & 255);
               CanbusFactory.sendParam(219, data[offset + 14] & 255);
               CanbusFactory.sendParam(220, data[offset + 15] & 255);
               CanbusFactory.sendParam(221, data[offset + 16] & 255);
               CanbusFactory.sendParam(222, data[offset + 17] & 255);
               CanbusFactory.sendParam(223, data[offset + 18] & 255);
               CanbusFactory.sendParam(224, data[offset + 19] & 255);
               CanbusFactory.sendParam(225, data[offset + 20] & 255);
            }
            break;
         case 87:
            // Bit 7 is sent in a one-element array; bits 6 to 4 go out as plain ints, the low
            // nibble as param 123 and bit 0 of byte 3 as param 124.
            CanbusFactory.sendParam(119, new int[]{data[offset + 2] >> 7 & 1});
            CanbusFactory.sendParam(120, data[offset + 2] >> 6 & 1);
            CanbusFactory.sendParam(121, data[offset + 2] >> 5 & 1);
            CanbusFactory.sendParam(122, data[offset + 2] >> 4 & 1);
            CanbusFactory.sendParam(123, data[offset + 2] >> 0 & 15);
            CanbusFactory.sendParam(124, data[offset + 3] >> 0 & 1);
            break;
         default:
            break;
      }

   }

   @Override
   public void onRelease() {
      // Undoes both registrations made in onInit and also removes CommandPackets.repeatTask from
      // the sender.
      EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
      CanbusFactory.removeFromQueueJ(this.clockTask);
      CanCommands.BusSender.remove(CommandPackets.repeatTask);
   }

}
