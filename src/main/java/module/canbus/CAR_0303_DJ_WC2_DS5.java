/*
 * Dispatches each CAN frame on its type byte. Frames 17 and 33 press and release mapped keys
 * through CanbusKeys, 34 drives the volume and left/right knobs, 49 and 65 feed temperature and
 * radar, and -16 sets the display name. The remaining types publish bit fields and 16-bit values
 * as params 1..5 and 98..141. Press state lives in selectedIndex for frame 17 and in lastIndex for
 * frame 33, and each is cleared to 255 after its release is sent. onInit registers delayedSend,
 * which writes the mode command on each mode change, and onRelease removes it; register replays
 * stored slot values for ids 0..141.
 */
package module.canbus;

import module.canbus.analysis.TypeWC2_Data;
import app.canbus.*;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.CanbusKeys;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import dev.ToolkitDev;
import util.JumpPage;
import util.ModuleCallbackList;

/**
 * Decodes CAN frames whose type byte sits at offset + 1. It turns key frames into mapped key
 * presses and releases, and publishes the remaining fields as numbered params.
 */
public class CAR_0303_DJ_WC2_DS5 extends BaseModule {
   /**
    * Row of primaryMap pressed through frame 17 and not yet released; 255 means none.
    */
   public int selectedIndex = 255;
   /**
    * Key code from the last frame 17 seen while enabled, read unsigned; 0 is the release code.
    */
   public int currentValue;
   /**
    * Key code from frame 33 with bit 7 set, so it is always 128..255; 128 is the release code.
    */
   public int pendingValue;
   /**
    * 255 marks "no key held" for frame 33; any other value is the primaryMap row last pressed
    * through that frame.
    */
   public int lastIndex = 255;
   /**
    * Registered as a mode listener in onInit, so each mode change resends the mode command.
    */
   public Runnable delayedSend = new Runnable() {
      @Override
      public void run() {
         CAR_0303_DJ_WC2_DS5.applyValue(CAR_0303_DJ_WC2_DS5.this, DataMain.modeValue);
      }
   };
   // Key tables: received key code -> mapped key; the table is picked by CanBusState.lastSource
   public int[][] primaryMap = new int[][]{
      {1, 7}, {2, 8}, {3, 12}, {4, -1}, {5, -1}, {6, -1}, {7, -1}, {8, -1}, {9, -1}, {10, -1},
      {11, 2}, {12, -1}, {13, -1}, {14, -1}, {15, 29}, {16, -1}, {17, 3}, {18, 4}, {19, 1}, {20, -1}, {21, -1},
      {64, 18}, {129, 0}, {130, -1}, {131, -1}, {132, -1}, {133, -1}, {134, 58}, {135, 55}, {136, -1}, {137, 12},
      {138, 40}, {139, 41}, {140, 42}, {141, 43}, {142, 44}, {143, 45}, {144, -1}, {145, 11}, {146, -1}, {147, -1},
      {148, -1}, {149, -1}, {150, -1}, {151, 3}, {152, 4}, {153, 71}, {154, 72}, {170, 25}, {172, 2}, {173, 26}, {174, 21},
      {175, 3}, {192, 55}
   };
   /**
    * Rows must keep the same key codes, in the same order and count, as primaryMap. The lookup
    * finds the row index in primaryMap and then reads the mapped key from this table at that same
    * index.
    */
   public int[][] secondaryMap = new int[][]{
      {1, 7}, {2, 8}, {3, 12}, {4, -1}, {5, -1}, {6, -1}, {7, -1}, {8, -1}, {9, -1}, {10, -1},
      {11, 2}, {12, -1}, {13, -1}, {14, -1}, {15, 29}, {16, -1}, {17, 3}, {18, 4}, {19, 1}, {20, -1}, {21, -1},
      {64, 18}, {129, 0}, {130, -1}, {131, -1}, {132, -1}, {133, -1}, {134, 6}, {135, 21}, {136, -1}, {137, 12},
      {138, 40}, {139, 41}, {140, 42}, {141, 43}, {142, 44}, {143, 45}, {144, -1}, {145, 11}, {146, -1}, {147, -1},
      {148, -1}, {149, -1}, {150, -1}, {151, 3}, {152, 4}, {153, 28}, {154, 27}, {170, 29}, {172, 2}, {173, 54},
      {174, 1}, {175, 55}, {192, 58}
   };

   // Scales a 0..7 level to 0..10; anything above 7 reports 15.
   public static int toLevel(int value) {
      // Integer division rounds down. For example, 7 gives 10, 4 gives 40 / 7 = 5, and 3 gives 30
      // / 7 = 4.
      return value > 7 ? 15 : value * 10 / 7;
   }

   /**
    * Static entry point used by delayedSend.
    */
   public static void applyValue(CAR_0303_DJ_WC2_DS5 handler, int value) {
      // Delegates to sendModeCommand on the given instance, so the static entry can reach the
      // instance's MCU write.
      handler.sendModeCommand(value);
   }

   /**
    * The settings are written before the listener is added, so they are already in place for any
    * callback that addNotify triggers.
    */
   @Override
   public void onInit() {
      this.settings.packageNames = new String[]{"com.valdetra.canbus"};
      // config refers to the same object as this.settings, so the two writes below change the
      // module's own settings.
      ModuleConfig config = this.settings;
      config.modeEnabled = 1;
      config.enabled = 1;
      // Must stay paired with the remove in onRelease, or the listener outlives this module.
      EventMain.modeListeners.addNotify(this.delayedSend, 1);
   }

   /**
    * Command 0 sends command byte 123 and command 1 sends -54, each with two values; command 2
    * sends -53 with six values. Any other command sends nothing.
    */
   @Override
   public void cmd(int command, int[] values, float[] floats, String[] strings) {
      // Arrays that are null or too short are ignored without sending. The second field is the
      // payload count after the command byte: 2 values, or 6 values plus 4 zero pads = 10.
      if (command != 0) {
         if (command != 1) {
            if (command == 2 && values != null && values.length > 5) {
               ToolkitDev.writeMcu(227, 10, -53, values[0], values[1], values[2], values[3], values[4], values[5], 0, 0, 0, 0);
            }
         } else if (values != null && values.length > 1) {
            ToolkitDev.writeMcu(new int[]{227, 2, -54, values[0], values[1]});
         }
      } else if (values != null && values.length > 1) {
         ToolkitDev.writeMcu(new int[]{227, 2, 123, values[0], values[1]});
      }
   }

   /**
    * Each case reads fixed byte positions after offset + 1, and only type -16 uses length; unknown
    * types fall to default and do nothing.
    */
   @Override
   public void parseFrame(byte[] data, int offset, int length) {
      // Java bytes are signed, so type bytes of 128 and above match as negatives, e.g. -63, -62
      // and -16.
      switch (data[offset + 1]) {
         // Key frame: byte 3 is a status published as param 98, byte 4 the key code, byte 5 an
         // action, and bytes 8 and 9 the angle pair.
         case 17: {
            byte status = data[offset + 3];
            // keyCode stays signed here; the compare with 20 still matches, since 20 is below 128.
            byte keyCode = data[offset + 4];
            int keyAction = data[offset + 5] & 255;
            // Published before the enabled check, so it updates even while the module is disabled.
            CanbusFactory.sendParam(98, status & 255);
            // Action 0 or 1 both trigger, so the launch runs on both press and release. Key 20
            // maps to -1 in both tables.
            if ((keyAction == 1 || keyAction == 0) && keyCode == 20) {
               // This runs before the enabled check, so the page opens even while the module is
               // disabled.
               JumpPage.canbus();
            }

            // While isEnabled() is false, the key mapping and the angle forward are both skipped.
            if (CanBusState.isEnabled()) {
               // Read again unsigned. Code 0 is the release frame.
               this.currentValue = data[offset + 4] & 255;

               int index;
               // Linear search; index ends equal to primaryMap.length when the code is not in the
               // table.
               for (index = 0; index < this.primaryMap.length && this.currentValue != this.primaryMap[index][0]; index++) {
               }

               // Only a pressed code is remembered, so the release frame can name the key being
               // let go.
               if (index < this.primaryMap.length && this.currentValue != 0) {
                  // For example, code 138 stops at row 31, so selectedIndex becomes 31, and the
                  // press sends 40 from either table.
                  this.selectedIndex = index;
               }

               if (this.currentValue != 0) {
                  if (index < this.primaryMap.length) {
                     // Source 65839 uses primaryMap; every other source uses secondaryMap.
                     if (CanBusState.lastSource == 65839) {
                        // Second argument 0 sends a press; the release branch sends 1 for the same
                        // mapped key.
                        CanbusKeys.sendKey(this.primaryMap[index][1], 0);
                     } else {
                        CanbusKeys.sendKey(this.secondaryMap[index][1], 0);
                     }
                  }
               } else {
                  // For example, after that press a frame with code 0 finds no row, so previous is
                  // 31 and key 40 is sent with action 1.
                  int previous = this.selectedIndex;
                  // Skips the release when nothing is held (255) or the stored index is out of the
                  // table.
                  if (previous < this.primaryMap.length && previous != 255) {
                     if (CanBusState.lastSource == 65839) {
                        CanbusKeys.sendKey(this.primaryMap[previous][1], 1);
                     } else {
                        CanbusKeys.sendKey(this.secondaryMap[previous][1], 1);
                     }
                  }

                  // Cleared so that repeated zero frames do not send the release again.
                  this.selectedIndex = 255;
               }

               // The angle bytes are forwarded only while enabled, and only from this key frame.
               int angleHigh = data[offset + 8] & 255;
               int angleLow = data[offset + 9] & 255;
               CanbusFactory.sendSteerAnglePair(angleHigh, angleLow, 134);
            }
            break;
         }
         // Flag bits 7..3 of byte 4 become params 1..5, and bytes 5 and 6 join into param 99.
         case 18: {
            byte flags = data[offset + 4];
            byte high = data[offset + 5];
            byte low = data[offset + 6];
            // reverseFlag swaps which of bits 7 and 6 feeds params 1 and 2.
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
            // Both bytes are masked to 0..255 before joining, so sign extension cannot leak. For
            // example, high 0x12 and low 0x34 give 0x1234 = 4660.
            CanbusFactory.sendParam(99, (high & 255) << 8 | low & 255);
            break;
         }
         // Two big-endian 16-bit values from bytes 2..5 become params 100 and 101.
         case 19: {
            byte firstHigh = data[offset + 2];
            byte firstLow = data[offset + 3];
            byte secondHigh = data[offset + 4];
            byte secondLow = data[offset + 5];
            CanbusFactory.sendParam(100, (firstHigh & 255) << 8 | firstLow & 255);
            CanbusFactory.sendParam(101, (secondHigh & 255) << 8 | secondLow & 255);
            break;
         }
         // Three big-endian pairs from bytes 2..7 become params 102..104.
         case 20: {
            byte firstHigh = data[offset + 2];
            byte firstLow = data[offset + 3];
            byte secondHigh = data[offset + 4];
            byte secondLow = data[offset + 5];
            byte thirdHigh = data[offset + 6];
            byte thirdLow = data[offset + 7];
            CanbusFactory.sendParam(102, (firstHigh & 255) << 8 | firstLow & 255);
            CanbusFactory.sendParam(103, (secondHigh & 255) << 8 | secondLow & 255);
            CanbusFactory.sendParam(104, (thirdHigh & 255) << 8 | thirdLow & 255);
            break;
         }
         // Same layout as frame 20, published as params 105..107.
         case 21: {
            byte firstHigh = data[offset + 2];
            byte firstLow = data[offset + 3];
            byte secondHigh = data[offset + 4];
            byte secondLow = data[offset + 5];
            byte thirdHigh = data[offset + 6];
            byte thirdLow = data[offset + 7];
            CanbusFactory.sendParam(105, (firstHigh & 255) << 8 | firstLow & 255);
            CanbusFactory.sendParam(106, (secondHigh & 255) << 8 | secondLow & 255);
            CanbusFactory.sendParam(107, (thirdHigh & 255) << 8 | thirdLow & 255);
            break;
         }
         // Knob frame: byte 2 selects the knob (1 for volume, 2 or 3 for left and right) and byte
         // 3 gives the direction; other knob values do nothing.
         case 34:
            if (CanBusState.isEnabled()) {
               byte knob = data[offset + 2];
               byte step = data[offset + 3];
               if (knob == 1 && step != 0) {
                  // The step byte read unsigned: 1..127 turns up and 128..255 turns down. A zero
                  // step is ignored.
                  if ((data[offset + 3] & 255) < 128) {
                     HandlerMain.mcuKeyVolUp();
                  } else {
                     HandlerMain.mcuKeyVolDown();
                  }
               } else if ((knob == 2 || knob == 3) && step != 0) {
                  // For example, step 0x05 sends right and step 0xFB sends left.
                  if ((data[offset + 3] & 255) < 128) {
                     HandlerMain.mcuKeyRight();
                  } else {
                     HandlerMain.mcuKeyLeft();
                  }
               }
            }
            break;
         // Second key frame: byte 2 is the key code and byte 3 the action. Its hold is tracked in
         // lastIndex.
         case 33: {
            byte keyCode = data[offset + 2];
            int keyAction = data[offset + 3] & 255;
            // Handled before the enabled check and on either action. Which action runs depends on
            // lastSource.
            if ((keyAction == 1 || keyAction == 0) && keyCode == 6) {
               // Source 303 sends a back key, source 65839 opens the Android info page, and any
               // other source does nothing for this key.
               int source = CanBusState.lastSource;
               if (source == 303) {
                  HandlerMain.mcuKeyBack();
               } else if (source == 65839) {
                  JumpPage.go2AndroidInfo();
               }
            }

            if (CanBusState.isEnabled()) {
               // Setting bit 7 moves these codes into the 129..192 rows of the tables; for
               // example, code 6 becomes 134. A released key (code 0) becomes 128, which is tested
               // below.
               this.pendingValue = data[offset + 2] & 255 | 128;

               int index;
               for (index = 0; index < this.primaryMap.length && this.pendingValue != this.primaryMap[index][0]; index++) {
               }

               // Because pendingValue is at least 128, only the row test decides here. The release
               // value 128 has no row, so it leaves lastIndex untouched.
               if (index < this.primaryMap.length && this.pendingValue != 0) {
                  // Kept apart from selectedIndex, so holds from frame 17 and frame 33 are tracked
                  // on their own.
                  this.lastIndex = index;
               }

               // For example, code 6 becomes 134 at row 27 and presses 58 under source 65839 or 6
               // otherwise; a later code 0 becomes 128 and releases that same key.
               if (this.pendingValue != 128) {
                  if (index < this.primaryMap.length) {
                     if (CanBusState.lastSource == 65839) {
                        CanbusKeys.sendKey(this.primaryMap[index][1], 0);
                     } else {
                        CanbusKeys.sendKey(this.secondaryMap[index][1], 0);
                     }
                  }
               } else {
                  int previous = this.lastIndex;
                  if (previous < this.primaryMap.length && previous != 255) {
                     if (CanBusState.lastSource == 65839) {
                        CanbusKeys.sendKey(this.primaryMap[previous][1], 1);
                     } else {
                        CanbusKeys.sendKey(this.secondaryMap[previous][1], 1);
                     }
                  }

                  this.lastIndex = 255;
               }
            }
            break;
         }
         // Only byte 13, read unsigned, is passed to TypeWC2_Data.CarTemperature, and only while
         // the module is enabled.
         case 49:
            if (CanBusState.isEnabled()) {
               TypeWC2_Data.CarTemperature(data[offset + 13] & 255);
            }
            break;
         // Radar frame: bytes 2..5 feed the rear calls and bytes 6..9 the front calls, in the
         // order the HandlerMain radar methods are called below.
         case 65:
            if (CanBusState.isEnabled()) {
               // Each raw byte goes through toLevel. For example, 7 gives 10 and any byte above 7
               // gives 15.
               int[] levels = new int[]{
                  toLevel(data[offset + 2] & 255),
                  toLevel(data[offset + 3] & 255),
                  toLevel(data[offset + 4] & 255),
                  toLevel(data[offset + 5] & 255),
                  toLevel(data[offset + 6] & 255),
                  toLevel(data[offset + 7] & 255),
                  toLevel(data[offset + 8] & 255),
                  toLevel(data[offset + 9] & 255)
               };
               HandlerMain.radarRl(levels[0]);
               HandlerMain.radarRml(levels[1]);
               HandlerMain.radarRmr(levels[2]);
               HandlerMain.radarRr(levels[3]);
               HandlerMain.radarFl(levels[4]);
               HandlerMain.radarFml(levels[5]);
               HandlerMain.radarFmr(levels[6]);
               HandlerMain.radarFr(levels[7]);
            }
            break;
         // Bit 7 of byte 2 becomes param 108, bit fields of bytes 3..5 fill params 109..124, and
         // whole bytes 6..10 become params 125..129.
         case 118: {
            byte first = data[offset + 2];
            byte second = data[offset + 3];
            byte third = data[offset + 4];
            byte fourth = data[offset + 5];
            byte fifth = data[offset + 6];
            byte sixth = data[offset + 7];
            byte seventh = data[offset + 8];
            byte eighth = data[offset + 9];
            byte ninth = data[offset + 10];
            // Each field is shifted and then masked, so a set sign bit in the byte does not spread
            // into the result.
            CanbusFactory.sendParam(108, first >> 7 & 1);
            CanbusFactory.sendParam(109, second >> 7 & 1);
            CanbusFactory.sendParam(110, second >> 6 & 1);
            CanbusFactory.sendParam(111, second >> 5 & 1);
            CanbusFactory.sendParam(112, second >> 4 & 1);
            CanbusFactory.sendParam(113, second >> 3 & 1);
            CanbusFactory.sendParam(114, second >> 2 & 1);
            // The two low bits form one value in the range 0..3.
            CanbusFactory.sendParam(115, second & 3);
            CanbusFactory.sendParam(116, third >> 7 & 1);
            CanbusFactory.sendParam(117, third >> 6 & 1);
            // Bits 5 and 4 together give 0..3; the low four bits of this byte are not published.
            CanbusFactory.sendParam(118, third >> 4 & 3);
            CanbusFactory.sendParam(119, fourth >> 7 & 1);
            CanbusFactory.sendParam(120, fourth >> 6 & 1);
            CanbusFactory.sendParam(121, fourth >> 5 & 1);
            CanbusFactory.sendParam(122, fourth >> 4 & 1);
            CanbusFactory.sendParam(123, fourth >> 3 & 1);
            CanbusFactory.sendParam(124, fourth >> 2 & 1);
            CanbusFactory.sendParam(125, fifth & 255);
            CanbusFactory.sendParam(126, sixth & 255);
            CanbusFactory.sendParam(127, seventh & 255);
            CanbusFactory.sendParam(128, eighth & 255);
            CanbusFactory.sendParam(129, ninth & 255);
            break;
         }
         // Type 0xC1 read as signed: six params each pair a flag from byte 2 with a field of byte
         // 3 or the whole of byte 4.
         case -63: {
            byte high = data[offset + 2];
            byte low = data[offset + 3];
            byte value = data[offset + 4];
            // Each param packs one flag from high into bit 8 and a field from low into the low
            // bits. For example, high bit 7 set with low bit 7 clear gives 256.
            CanbusFactory.sendParam(130, (high >> 7 & 1) << 8 | low >> 7 & 1);
            CanbusFactory.sendParam(131, (high >> 6 & 1) << 8 | low >> 6 & 1);
            CanbusFactory.sendParam(132, (high >> 5 & 1) << 8 | low >> 5 & 1);
            // Takes a 2-bit field from low bits 3..4. The next param takes bits 1..2.
            CanbusFactory.sendParam(133, (high >> 4 & 1) << 8 | low >> 3 & 3);
            // Same packing as the line above with the operands swapped; | is commutative, so the
            // result does not change.
            CanbusFactory.sendParam(134, low >> 1 & 3 | (high >> 3 & 1) << 8);
            // The value byte fills bits 0..7 and high bit 2 goes to bit 8. For example, 0x40 with
            // the flag set gives 0x140 = 320.
            CanbusFactory.sendParam(135, value & 255 | (high >> 2 & 1) << 8);
            break;
         }
         // Whole bytes 2..6 become params 136..140.
         case -62:
            CanbusFactory.sendParam(136, data[offset + 2] & 255);
            CanbusFactory.sendParam(137, data[offset + 3] & 255);
            CanbusFactory.sendParam(138, data[offset + 4] & 255);
            CanbusFactory.sendParam(139, data[offset + 5] & 255);
            CanbusFactory.sendParam(140, data[offset + 6] & 255);
            // Only bit 0 of this byte is published.
            CanbusFactory.sendParam(141, data[offset + 7] & 1);
            break;
         case -16:
            // The name runs from offset + 2 to the end of the frame (length - 2 bytes) and is
            // decoded with the platform default charset.
            CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
            break;
         default:
            break;
      }
   }

   /**
    * Undoes the addNotify in onInit; after this, mode changes no longer trigger MCU writes from
    * this module.
    */
   @Override
   public void onRelease() {
      EventMain.modeListeners.removeNotify(this.delayedSend);
   }

   /**
    * Called by sendModeCommand at send time, so the code follows DataMain.modeValue as it is at
    * that moment.
    */
   public final int getModeCode() {
      // modeValue 1 maps to 2; any other value maps to 1.
      return DataMain.modeValue == 1 ? 2 : 1;
   }

   /**
    * Sends 227, 2, 154, the mode code and a zero pad; the mode code is 1 or 2, so the byte cast
    * keeps its value.
    */
   public final void sendModeCommand(int value) {
      // The payload is computed from the current DataMain.modeValue.
      ToolkitDev.writeMcu(227, 2, 154, (byte) this.getModeCode(), 0);
   }

   @Override
   public ModuleObject get(int command, int[] values, float[] floats, String[] strings) {
      // This module answers no queries.
      return null;
   }

   @Override
   public void register(IModuleCallback buffer, int index, int mask) {
      // The highest id this class passes to sendParam is 141. Indexes outside 0..141 are ignored.
      if (index >= 0 && index < 142) {
         ModuleCallbackList.update(buffer, index, CanBusState.slotValues[index]);
      }
   }
}
