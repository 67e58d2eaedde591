/*
 * Turns incoming CAN frames into key events, air-conditioning values and levels, door and climate
 * params, a display name and a numeric value for widgets. Frames of types 32 and 33 look up their
 * code in modeTable or levelTable. State 1 presses the mapped key, and state 0 releases the key at
 * the saved row, so a release depends on savedModeIndex or savedLevelIndex having been set by an
 * earlier frame. The level popup compares each frame of type 35 with the previous values kept in
 * ControlHub.CommandPackets. onInit queues resetTask and the repeat-start task, and onRelease
 * takes both off again and stops the repeat task.
 */
package app.canbus;

import android.os.SystemProperties;

public class LightClimateProtocolB extends BaseModule {
   public int modeCode = 0;
   /**
    * Holds the row of the last matched mode code and is read when a release arrives. The value 255
    * marks that no release is pending.
    */
   public int savedModeIndex;
   /**
    * Each row is {received code, key code}. parseFrame scans column 0 in order and sends the key
    * from column 1.
    */
   public int[][] modeTable = new int[][]{{1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 18}, {6, 12}, {7, 2}, {8, 13}, {9, 18}, {10, 26}, {11, 29}, {12, 6}, {13, 34}, {14, 35}};
   public int levelCode = 0;
   public int savedLevelIndex;
   /**
    * Uses the same {code, key} layout as modeTable. Rows whose key is -1 are still matched. Codes
    * 28 to 32 have rows but are handled by their own cases, so their key column is reached only
    * when a later release frame falls back to the index they saved.
    */
   public int[][] levelTable = new int[][]{
      {1, 40},
      {2, 41},
      {3, 42},
      {4, 43},
      {5, 44},
      {6, 45},
      {7, 46},
      {8, 47},
      {9, 48},
      {10, 49},
      {11, 50},
      {12, 51},
      {16, 24},
      {17, 54},
      {18, 18},
      {19, -1},
      {20, 3},
      {21, 4},
      {22, 5},
      {23, 6},
      {24, 0},
      {25, 38},
      {26, 1},
      {27, 25},
      {28, 8},
      {29, 7},
      {30, 30},
      {31, 31},
      {32, -1},
      {33, 34},
      {34, 35},
      {35, 29},
      {36, 5},
      {128, 53}
   };
   /**
    * Sends sub-code 192 to the MCU with 7 when the source id is 5 and with 12 otherwise. onInit
    * queues it and onRelease removes it.
    */
   public Runnable resetTask = new Runnable() {
      @Override
      public void run() {
         if (AppContext.SourceState.sourceId == 5) {
            MessageSender.CommandSender.sendMcuData(227, 192, 2, 7, 0);
         } else {
            MessageSender.CommandSender.sendMcuData(227, 192, 2, 12, 0);
         }
      }
   };

   @Override
   public void onInit() {
      AppContext.EventBus.scheduler.addTask(ControlHub.CommandPackets.repeatStartTask, 1);
      ModuleConfig config = this.settings;
      // Only the key, air, door and radar flags are set here; every other config field keeps the
      // value it already had.
      config.packageNames = null;
      config.keyEnabled = 1;
      config.airEnabled = 1;
      config.doorEnabled = 1;
      config.radarEnabled = 0;
      CanbusFactory.addToQueueJ(this.resetTask);
   }

   @Override
   public void onRelease() {
      AppContext.EventBus.scheduler.removeTask(ControlHub.CommandPackets.repeatStartTask);
      ControlHub.CanbusKeys.stopTask(ControlHub.CommandPackets.repeatTask);
      CanbusFactory.removeFromQueueJ(this.resetTask);
   }

   @Override
   public void registerCallbackWithMask(CanbusLib.BusBuffer buffer, int slot, int mask) {
      // Slots 0 to 96 are answered from slotValues, and any other slot gets no reply.
      if (slot >= 0 && slot < 97) {
         AudioControl.ModuleCallbackList.sendInts(buffer, slot, CanBusState.slotValues[slot]);
      }
   }

   @Override
   public CanbusLib.CanResult queryState(int cmd, int[] ints, float[] floats, String[] strs) {
      return null;
   }

   @Override
   public void sendValues(int cmd, int[] ints, float[] floats, String[] strs) {
   }

   @Override
   public void parseFrame(byte[] data, int offset, int length) {
      switch(data[offset]) {
         case 32: {
            byte modeByte = data[offset + 2];
            byte countByte = data[offset + 3];
            this.modeCode = modeByte & 255;
            // find the table row of the received code
            int index = 0;
            // The scan is linear. If nothing matches, index ends equal to modeTable.length, which
            // the press branch treats as no key. The saved index is updated on every match,
            // including matches in release frames.
            while (index < this.modeTable.length) {
               if (this.modeCode == this.modeTable[index][0]) {
                  if (this.modeCode != 0) {
                     this.savedModeIndex = index;
                  }
                  break;
               }
               index++;
            }

            // Codes 13 and 14 bypass the table and use byte 3 as a repeat count. A count of 3
            // sends sendKey(30, 0) three times followed by one sendKey(30, 1), and a count of 0
            // sends only the final call.
            switch(this.modeCode) {
               case 13:
                  for(int count = 0; count < (countByte & 255); count++) {
                     ControlHub.CanbusKeys.sendKey(30, 0);
                  }

                  ControlHub.CanbusKeys.sendKey(30, 1);
                  break;
               case 14:
                  for(int count = 0; count < (countByte & 255); count++) {
                     ControlHub.CanbusKeys.sendKey(31, 0);
                  }

                  ControlHub.CanbusKeys.sendKey(31, 1);
                  break;
               default:
                  // 1 presses the mapped key, 0 releases the last pressed one
                  int state = countByte & 255;
                  if (state == 1) {
                     if (index < this.modeTable.length) {
                        ControlHub.CanbusKeys.sendKey(this.modeTable[index][1], 0);
                     }
                  } else if (state == 0) {
                     // Worked example: a frame with code 3 and state 1 matches row 2 and sends key
                     // 4 with 0. A following frame with code 0 and state 0 matches nothing, so the
                     // saved row 2 sends key 4 with 1. Setting 255 afterwards means a repeated
                     // release sends nothing.
                     if (this.savedModeIndex < this.modeTable.length && this.savedModeIndex != 255) {
                        ControlHub.CanbusKeys.sendKey(this.modeTable[this.savedModeIndex][1], 1);
                     }

                     this.savedModeIndex = 255;
                  }
            }
            break;
         }
         case 33: {
            byte levelByte = data[offset + 2];
            byte countByte = data[offset + 3];
            this.levelCode = levelByte & 255;
            // find the table row of the received code
            int index = 0;
            // This is the same lookup as for mode codes; when nothing matches, index is left at
            // levelTable.length.
            while (index < this.levelTable.length) {
               if (this.levelCode == this.levelTable[index][0]) {
                  if (this.levelCode != 0) {
                     this.savedLevelIndex = index;
                  }
                  break;
               }
               index++;
            }

            // Codes 28 to 31 use byte 3 as a repeat count in the same way as mode codes 13 and 14,
            // with keys 8, 7, 30 and 31.
            switch(this.levelCode) {
               case 28:
                  for(int count = 0; count < (countByte & 255); count++) {
                     ControlHub.CanbusKeys.sendKey(8, 0);
                  }

                  ControlHub.CanbusKeys.sendKey(8, 1);
                  break;
               case 29:
                  for(int count = 0; count < (countByte & 255); count++) {
                     ControlHub.CanbusKeys.sendKey(7, 0);
                  }

                  ControlHub.CanbusKeys.sendKey(7, 1);
                  break;
               case 30:
                  for(int count = 0; count < (countByte & 255); count++) {
                     ControlHub.CanbusKeys.sendKey(30, 0);
                  }

                  ControlHub.CanbusKeys.sendKey(30, 1);
                  break;
               case 31:
                  for(int count = 0; count < (countByte & 255); count++) {
                     ControlHub.CanbusKeys.sendKey(31, 0);
                  }

                  ControlHub.CanbusKeys.sendKey(31, 1);
                  break;
               case 32:
                  // Code 32 acts only when the count is 1 and toggles: it calls setArmBackCar(1)
                  // when backCarState is 0 and setArmBackCar(0) otherwise.
                  if ((countByte & 255) == 1) {
                     if (AppContext.SourceState.backCarState == 0) {
                        CanbusFactory.setArmBackCar(1);
                     } else {
                        CanbusFactory.setArmBackCar(0);
                     }
                  }
                  break;
               default:
                  // 1 presses the mapped key, 0 releases the last pressed one
                  int state = countByte & 255;
                  if (state == 1) {
                     // Code 19 matches a row whose key is -1, so its press sends key -1.
                     if (index < this.levelTable.length) {
                        ControlHub.CanbusKeys.sendKey(this.levelTable[index][1], 0);
                     }
                  } else if (state == 0) {
                     if (this.savedLevelIndex < this.levelTable.length && this.savedLevelIndex != 255) {
                        ControlHub.CanbusKeys.sendKey(this.levelTable[this.savedLevelIndex][1], 1);
                     }

                     this.savedLevelIndex = 255;
                  }
            }
            break;
         }
         case 34:
            // Bytes 2 to 5 each go through encodeTempSetting before reaching the front-left,
            // front-right, rear-left and rear-right values.
            AppContext.AirControl.setFrontLeftValue(ControlHub.CommandPackets.encodeTempSetting(data[offset + 2] & 255));
            AppContext.AirControl.setFrontRightValue(ControlHub.CommandPackets.encodeTempSetting(data[offset + 3] & 255));
            AppContext.AirControl.setRearLeftValue(ControlHub.CommandPackets.encodeTempSetting(data[offset + 4] & 255));
            AppContext.AirControl.setRearRightValue(ControlHub.CommandPackets.encodeTempSetting(data[offset + 5] & 255));
            break;
         case 35:
            int byte2Value = data[offset + 2] & 255;
            int byte3Value = data[offset + 3] & 255;
            int byte4Value = data[offset + 4] & 255;
            int byte5Value = data[offset + 5] & 255;
            // show the popup only when the values changed and the back car state is 0
            if (byte2Value == 0 && byte3Value == 0 && byte4Value == 0 && byte5Value == 0) {
               AppContext.AirControl.setLevelPopup(0);
            } else if ((ControlHub.CommandPackets.defaultLevelG != byte2Value
                  || ControlHub.CommandPackets.defaultLevelH != byte3Value
                  || ControlHub.CommandPackets.defaultLevelI != byte4Value
                  || ControlHub.CommandPackets.defaultLevelJ != byte5Value)
               && AppContext.SourceState.backCarState == 0) {
               AppContext.AirControl.setLevelPopup(1);
               // countdownK is reset to 4 on every detected change before countdownTask is posted.
               ControlHub.CommandPackets.countdownK = 4;
               ControlHub.CanbusKeys.postTask(ControlHub.CommandPackets.countdownTask);
            }

            // The values are stored after the comparison so the next frame is compared against
            // them. An all-zero frame is stored too, so the next non-zero frame counts as a
            // change.
            ControlHub.CommandPackets.defaultLevelG = byte2Value;
            ControlHub.CommandPackets.defaultLevelH = byte3Value;
            ControlHub.CommandPackets.defaultLevelI = byte4Value;
            ControlHub.CommandPackets.defaultLevelJ = byte5Value;
            // The levels are applied on every frame of this type, whether or not the popup was
            // shown.
            AppContext.AirControl.setFrontLeftLevel(ControlHub.CommandPackets.encodeTempSetting(data[offset + 2] & 255));
            AppContext.AirControl.setFrontRightLevel(ControlHub.CommandPackets.encodeTempSetting(data[offset + 3] & 255));
            AppContext.AirControl.setRearLeftLevel(ControlHub.CommandPackets.encodeTempSetting(data[offset + 4] & 255));
            AppContext.AirControl.setRearRightLevel(ControlHub.CommandPackets.encodeTempSetting(data[offset + 5] & 255));
            break;
         case 37:
            // Bit 0 of byte 2 is not read here. The low five bits of byte 3 go to param 21, giving
            // a range of 0..31.
            int[] byte2TopBit = new int[]{data[offset + 2] >> 7 & 1};
            CanbusFactory.sendParam(10, byte2TopBit);
            CanbusFactory.sendParam(11, data[offset + 2] >> 6 & 1);
            CanbusFactory.sendParam(12, data[offset + 2] >> 5 & 1);
            CanbusFactory.sendParam(13, data[offset + 2] >> 4 & 1);
            CanbusFactory.sendParam(14, data[offset + 2] >> 3 & 1);
            CanbusFactory.sendParam(65, data[offset + 2] >> 2 & 1);
            CanbusFactory.sendParam(16, data[offset + 2] >> 1 & 1);
            int[] byte3TopBit = new int[]{data[offset + 3] >> 7 & 1};
            CanbusFactory.sendParam(18, byte3TopBit);
            CanbusFactory.sendParam(19, data[offset + 3] >> 6 & 1);
            CanbusFactory.sendParam(20, data[offset + 3] >> 5 & 1);
            CanbusFactory.sendParam(21, data[offset + 3] & 31);
            // raw 0 and 254 are passed on as the special values -2 and -3
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
               if ((data[offset + 4] & 255) == 0) {
                  CanbusFactory.sendParam(28, -2);
               } else if ((data[offset + 4] & 255) == 254) {
                  CanbusFactory.sendParam(28, -3);
               } else {
                  CanbusFactory.sendParam(28, data[offset + 4] & 255);
               }

               if ((data[offset + 5] & 255) == 0) {
                  CanbusFactory.sendParam(27, -2);
               } else if ((data[offset + 5] & 255) == 254) {
                  CanbusFactory.sendParam(27, -3);
               } else {
                  CanbusFactory.sendParam(27, data[offset + 5] & 255);
               }
            } else {
               if ((data[offset + 4] & 255) == 0) {
                  CanbusFactory.sendParam(27, -2);
               } else if ((data[offset + 4] & 255) == 254) {
                  CanbusFactory.sendParam(27, -3);
               } else {
                  CanbusFactory.sendParam(27, data[offset + 4] & 255);
               }

               if ((data[offset + 5] & 255) == 0) {
                  CanbusFactory.sendParam(28, -2);
               } else if ((data[offset + 5] & 255) == 254) {
                  CanbusFactory.sendParam(28, -3);
               } else {
                  CanbusFactory.sendParam(28, data[offset + 5] & 255);
               }
            }

            // Byte 6 holds two 2-bit fields: bits 0-1 go to param 29 and bits 2-3 go to param 30,
            // each in the range 0..3.
            int[] byte6LowBits = new int[]{data[offset + 6] >> 0 & 3};
            CanbusFactory.sendParam(29, byte6LowBits);
            CanbusFactory.sendParam(30, data[offset + 6] >> 2 & 3);
            break;
         case 48:
            // Name bytes run from offset+2 for length-2 bytes and are decoded with the platform
            // default charset.
            CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
            break;
         case 125:
            int subCommand = data[offset + 2] & 255;
            if (subCommand == 1) {
               // Bits 3 and 4 of byte 3 drive the turn indicators. The light-type property picks
               // showTurnSignals when it is 0 and showTurnSignalsAlt otherwise.
               if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                  ControlHub.CommandPackets.showTurnSignals(data[offset + 3] >> 3 & 1, data[offset + 3] >> 4 & 1, 0);
               } else {
                  ControlHub.CommandPackets.showTurnSignalsAlt(data[offset + 3] >> 3 & 1, data[offset + 3] >> 4 & 1, 0);
               }
            } else if (subCommand != 3) {
               if (subCommand == 5) {
                  int doorBits = data[offset + 3] & 255;
                  // reverseFlag swaps bits 6 and 7 between params 1 and 2, and bit 2 also goes to
                  // param 0.
                  if (CanBusState.reverseFlag == 0) {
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
               } else if (subCommand == 8) {
                  // Bytes 3 and 4 are passed to CanbusFactory with the flag true and the constant
                  // 540.
                  CanbusFactory.sendSteerAngleSigned16(data[offset + 3], data[offset + 4], true, 540);
               }
            } else {
               // Byte 3 is the low byte and byte 4 the high byte, and masking with 0xFF00 drops
               // the sign extension of byte 4. For example, 0x10 and 0x27 give 0x2710 = 10000, and
               // dividing by 100 gives 100; integer division drops any remainder.
               int value = (data[offset + 4] << 8 & '\uff00' | data[offset + 3] & 255) / 100;
               CanbusFactory.sendParam(1031, value);
               // The same value goes to param 1031 and to widget listeners, with 1 as the first
               // entry.
               AudioControl.ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{1, value}, null, null);
            }
            break;
      }
   }
}
