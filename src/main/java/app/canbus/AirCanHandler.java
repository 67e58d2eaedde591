/*
 * Decodes CAN frames from a climate and body module into power, climate, door, key, steering and
 * display-name updates, and encodes outgoing values as MCU packets. parseFrame dispatches on the
 * command byte at the frame offset, with payload bytes starting two bytes later. Key frames share
 * state across calls: a press records its table index in currentIndex, and a later release frame
 * sends the release for that stored entry. Level frames keep the previous four levels in static
 * CommandPackets fields so the next frame can detect a change. onInit registers a repeat task that
 * onRelease unregisters, and registerCallbackWithMask replays cached slot values.
 */
package app.canbus;

import android.content.Intent;
import android.os.SystemProperties;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.remote.BusBuffer;
import app.remote.CanResult;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import app.util.AppLauncher;
import app.util.ModuleCallbackList;
import protocol.SerialDeviceSetup;

public class AirCanHandler extends BaseModule {
   /**
    * Index into commandTable of the key last pressed; set to 255 after a release to mark that no
    * key is held.
    */
   public int currentIndex;
   /**
    * Unsigned key code from the most recent key frame.
    */
   public int lastCommand;
   // Pairs of panel key code and the key event it triggers.
   public int[][] commandTable;

   public AirCanHandler() {
      this.lastCommand = 0;
      // Lookup is a linear scan where the first match wins; key codes 7 and 8 both map to event
      // 18.
      this.commandTable = new int[][]{{1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 2}, {6, 12}, {7, 18}, {8, 18}, {9, 26}, {10, 34}, {11, 35},
            {13, 29}, {16, 6}, {17, 7}, {18, 8}, {19, 31}, {20, 30}, {21, 24}, {22, 1}, {24, 0}, {25, 13}};
   }

   @Override
   public void onInit() {
      this.settings.packageNames = new String[]{"com.valdetra.canbus"};
      // Registered with 1 here and unregistered in onRelease, so the two calls must stay paired.
      ChannelTable.EventBus.register(CommandPackets.repeatStartTask, 1);
      ModuleConfig config = this.settings;
      config.type = 1;
      config.source = 1;
      config.mode = 0;
      config.billingIndicatorDefaultBlockId = 0;
      config.supportsUserFacingNameResourceResolution = 0;
      config.callSetRemoteDebugOptions = 0;
      config.registerFileSystemRoot = 1;
   }

   @Override
   public void sendValues(int opcode, int[] values, float[] floats, String[] strings) {
      // Each opcode reads a fixed number of values: opcode 0 reads 2, 1 reads 1, 2 reads 5 and 3
      // reads 2. Any other opcode sends nothing.
      if(opcode != 0) {
         if(opcode != 1) {
            if(opcode != 2) {
               if(opcode == 3) {
                  // Every packet starts with 227, then a sub-command, then a count equal to the
                  // number of values that follow. A values array shorter than that count throws
                  // ArrayIndexOutOfBoundsException.
                  SerialDeviceSetup.sendMcuData(227, 168, 2, values[0], values[1]);
               }
            } else {
               SerialDeviceSetup.sendMcuData(227, 167, 5, values[0], values[1], values[2], values[3], values[4]);
            }
         } else {
            SerialDeviceSetup.sendMcuData(227, 255, 1, values[0]);
         }
      } else {
         SerialDeviceSetup.sendMcuData(227, 198, 2, values[0], values[1]);
      }
   }

   @Override
   public void parseFrame(byte[] data, int offset, int length) {
      // Commands 10 and 48 are checked before the switch; every other code goes through it, and
      // unknown codes are ignored.
      byte command = data[offset];
      if(command != 10) {
         if(command != 48) {
            switch(command) {
            case 1: {
               int pos = offset + 2;
               // Bit 5 of the first payload byte is the power state and bit 6 is the back-car
               // flag; masking with 1 after the shift makes the byte's sign irrelevant.
               MainControl.setPowerState(data[pos] >> 5 & 1);
               CanbusFactory.setArmBackCar(data[pos] >> 6 & 1);
               break;
            }
            case 2: {
               byte key = data[offset + 2];
               byte state = data[offset + 3];
               // Masked to unsigned so key codes above 127 still match table entries.
               this.lastCommand = key & 0xff;
               int[][] table = this.commandTable;
               // Find the table entry for the reported key code.
               int index = 0;
               while(index < table.length && this.lastCommand != table[index][0]) {
                  ++index;
               }
               // A key code of 0, or one missing from the table, leaves currentIndex unchanged, so
               // a release frame carrying key 0 still targets the key pressed earlier.
               if(index < table.length && this.lastCommand != 0) {
                  this.currentIndex = index;
               }

               switch(this.lastCommand) {
               case 17:
                  // Here the state byte acts as a repeat count: state 3 sends event 7 with 0 three
                  // times, then once with 1. State 0 sends only the final event with 1.
                  for(int count = 0; count < (state & 0xff); count++) {
                     CanbusKeys.sendKeyEvent(7, 0);
                  }
                  CanbusKeys.sendKeyEvent(7, 1);
                  break;
               case 18:
                  for(int count = 0; count < (state & 0xff); count++) {
                     CanbusKeys.sendKeyEvent(8, 0);
                  }
                  CanbusKeys.sendKeyEvent(8, 1);
                  break;
               case 19:
                  for(int count = 0; count < (state & 0xff); count++) {
                     CanbusKeys.sendKeyEvent(31, 0);
                  }
                  CanbusKeys.sendKeyEvent(31, 1);
                  break;
               case 20:
                  for(int count = 0; count < (state & 0xff); count++) {
                     CanbusKeys.sendKeyEvent(30, 0);
                  }
                  CanbusKeys.sendKeyEvent(30, 1);
                  break;
               default: {
                  // Only states 1 and 0 act; any other state value sends nothing. For example, key
                  // 3 with state 1 finds index 2 and sends event 4 with 0. A later frame with key
                  // 0 and state 0 leaves currentIndex at 2, sends event 4 with 1, and then resets
                  // the index to 255.
                  int pressed = state & 0xff;
                  if(pressed == 1) {
                     if(index < table.length) {
                        CanbusKeys.sendKeyEvent(table[index][1], 0);
                     }
                     break;
                  }
                  if(pressed == 0) {
                     int previous = this.currentIndex;
                     if(previous < table.length && previous != 255) {
                        CanbusKeys.sendKeyEvent(table[previous][1], 1);
                     }
                     this.currentIndex = 255;
                  }
                  break;
               }
               }
               break;
            }
            case 3: {
               // This frame reads through offset+9, so it needs at least ten bytes from the
               // offset. The flag bytes go out high bit first.
               int flags1 = data[offset + 2] & 0xff;
               int flags2 = data[offset + 3] & 0xff;
               CanbusFactory.sendParam(10, flags1 >> 7 & 1);
               CanbusFactory.sendParam(11, flags1 >> 6 & 1);
               CanbusFactory.sendParam(12, flags1 >> 5 & 1);
               CanbusFactory.sendParam(13, flags1 >> 4 & 1);
               CanbusFactory.sendParam(26, flags1 >> 3 & 1);
               CanbusFactory.sendParam(62, flags1 >> 2 & 1);
               CanbusFactory.sendParam(65, flags1 >> 1 & 1);
               CanbusFactory.sendParam(16, flags1 >> 0 & 1);
               CanbusFactory.sendParam(18, flags2 >> 7 & 1);
               CanbusFactory.sendParam(19, flags2 >> 6 & 1);
               CanbusFactory.sendParam(20, flags2 >> 5 & 1);
               CanbusFactory.sendParam(49, flags2 >> 4 & 1);
               // The low nibble of the second flag byte is sent as a value from 0 to 15, not as a
               // single bit.
               CanbusFactory.sendParam(21, flags2 & 0xf);
               int leftPos = offset + 4;
               int leftTemp = data[leftPos] & 0xff;
               int rightPos = offset + 5;
               int rightTemp = data[rightPos] & 0xff;
               // Swap left and right temperature when the property is set.
               if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                  leftTemp = data[rightPos] & 0xff;
                  rightTemp = data[leftPos] & 0xff;
               }

               // The raw values 0 and 255 are sent as the markers -2 and -3; any other byte is
               // passed through unchanged.
               if(leftTemp == 0) {
                  CanbusFactory.sendParam(27, -2);
               } else if(leftTemp == 255) {
                  CanbusFactory.sendParam(27, -3);
               } else {
                  CanbusFactory.sendParam(27, leftTemp);
               }

               if(rightTemp == 0) {
                  CanbusFactory.sendParam(28, -2);
               } else if(rightTemp == 255) {
                  CanbusFactory.sendParam(28, -3);
               } else {
                  CanbusFactory.sendParam(28, rightTemp);
               }

               int pos6 = offset + 6;
               CanbusFactory.sendParam(98, new int[]{data[pos6] >> 5 & 1});
               CanbusFactory.sendParam(99, data[pos6] >> 4 & 1);
               CanbusFactory.sendParam(100, data[pos6] >> 2 & 1);
               CanbusFactory.sendParam(101, data[pos6] >> 1 & 1);
               CanbusFactory.sendParam(53, data[pos6] >> 3 & 1);
               CanbusFactory.sendParam(37, data[pos6] >> 0 & 1);
               int pos7 = offset + 7;
               // This byte holds four 2-bit fields, each from 0 to 3, taken from bit pairs 7-6,
               // 5-4, 3-2 and 1-0.
               CanbusFactory.sendParam(29, new int[]{data[pos7] >> 6 & 3});
               CanbusFactory.sendParam(31, data[pos7] >> 4 & 3);
               CanbusFactory.sendParam(30, data[pos7] >> 2 & 3);
               CanbusFactory.sendParam(32, data[pos7] >> 0 & 3);
               int pos8 = offset + 8;
               CanbusFactory.sendParam(22, new int[]{data[pos8] >> 7 & 1});
               CanbusFactory.sendParam(23, data[pos8] >> 6 & 1);
               CanbusFactory.sendParam(24, data[pos8] >> 5 & 1);
               CanbusFactory.sendParam(50, data[pos8] >> 4 & 1);
               // The low nibble is sent as a value from 0 to 15.
               CanbusFactory.sendParam(25, data[pos8] & 0xf);
               int pos9 = offset + 9;
               CanbusFactory.sendParam(102, new int[]{data[pos9] >> 7 & 1});
               CanbusFactory.sendParam(103, data[pos9] >> 6 & 1);
               CanbusFactory.sendParam(104, data[pos9] >> 5 & 1);
               CanbusFactory.sendParam(105, data[pos9] >> 4 & 1);
               CanbusFactory.sendParam(106, data[pos9] >> 3 & 1);
               CanbusFactory.sendParam(107, data[pos9] >> 2 & 1);
               CanbusFactory.sendParam(108, data[pos9] >> 1 & 1);
               CanbusFactory.sendParam(109, data[pos9] >> 0 & 1);
               break;
            }
            case 4:
               // Payload bytes 2, 3, 4 and 15 are each passed through encodeDirection, so the
               // frame must reach offset+15.
               MainControl.setFanLevel(CommandPackets.encodeDirection(data[offset + 2] & 0xff));
               MainControl.setAirFlow(CommandPackets.encodeDirection(data[offset + 3] & 0xff));
               MainControl.setRearLevel(CommandPackets.encodeDirection(data[offset + 4] & 0xff));
               MainControl.setTemperatureLevel(CommandPackets.encodeDirection(data[offset + 15] & 0xff));
               break;
            case 5: {
               int pos1 = offset + 2;
               int level1 = data[pos1] & 0xff;
               int pos2 = offset + 3;
               int level2 = data[pos2] & 0xff;
               int pos3 = offset + 4;
               int level3 = data[pos3] & 0xff;
               int pos4 = offset + 5;
               int level4 = data[pos4] & 0xff;
               // All four levels at zero turn power off. Otherwise, power is turned on and a
               // countdown of 4 is started only when a level differs from the previous frame and
               // DataState.busy is 0.
               if(level1 == 0 && level2 == 0 && level3 == 0 && level4 == 0) {
                  MainControl.setPowerState(0);
               } else if((CommandPackets.defaultLevelG != level1 || CommandPackets.defaultLevelH != level2
                     || CommandPackets.defaultLevelI != level3 || CommandPackets.defaultLevelJ != level4)
                     && DataState.busy == 0) {
                  MainControl.setPowerState(1);
                  CommandPackets.countdownK = 4;
                  CanbusKeys.pressKey(CommandPackets.countdownTask);
               }

               // The stored levels are updated unconditionally, so an identical repeated frame
               // does not restart the countdown.
               CommandPackets.defaultLevelG = level1;
               CommandPackets.defaultLevelH = level2;
               CommandPackets.defaultLevelI = level3;
               CommandPackets.defaultLevelJ = level4;
               MainControl.setLeftTemp(CommandPackets.encodeDirection(data[pos1] & 0xff));
               MainControl.setRightTemp(CommandPackets.encodeDirection(data[pos2] & 0xff));
               MainControl.setLeftSeat(CommandPackets.encodeDirection(data[pos3] & 0xff));
               MainControl.setRightSeat(CommandPackets.encodeDirection(data[pos4] & 0xff));
               break;
            }
            case 6: {
               byte doors = data[offset + 2];
               // The setting chooses which of bits 7 and 6 feeds params 1 and 2, which swaps the
               // two front doors.
               if(CanBusState.swapFrontDoors == 1) {
                  CanbusFactory.sendParam(1, doors >> 7 & 1);
                  CanbusFactory.sendParam(2, doors >> 6 & 1);
               } else {
                  CanbusFactory.sendParam(1, doors >> 6 & 1);
                  CanbusFactory.sendParam(2, doors >> 7 & 1);
               }

               CanbusFactory.sendParam(4, doors >> 5 & 1);
               CanbusFactory.sendParam(3, doors >> 4 & 1);
               CanbusFactory.sendParam(5, doors >> 3 & 1);
               CanbusFactory.sendParam(0, doors >> 2 & 1);
               break;
            }
            case 7: {
               int pos = offset + 2;
               CanbusFactory.sendParam(110, new int[]{data[pos] >> 7 & 1});
               CanbusFactory.sendParam(111, data[pos] >> 6 & 1);
               CanbusFactory.sendParam(112, data[pos] >> 5 & 1);
               CanbusFactory.sendParam(113, data[pos] >> 4 & 1);
               CanbusFactory.sendParam(114, data[pos] >> 3 & 1);
               CanbusFactory.sendParam(115, data[pos] >> 2 & 1);
               // When bits 7 to 4 are all clear and the air settings screen is on top, a press and
               // release of key event 6 is sent. When any of those bits is set and the screen is
               // not on top, the screen is launched.
               if((data[pos] >> 7 & 1) != 1 && (data[pos] >> 6 & 1) != 1 && (data[pos] >> 5 & 1) != 1
                     && (data[pos] >> 4 & 1) != 1) {
                  if(CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.wc.ruijie15.LZBinliTianyueCarAirSet")) {
                     CanbusKeys.sendKeyEvent(6, 0);
                     CanbusKeys.sendKeyEvent(6, 1);
                  }
               } else if(!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.wc.ruijie15.LZBinliTianyueCarAirSet")) {
                  try {
                     if(!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.wc.ruijie15.LZBinliTianyueCarAirSet")) {
                        Intent intent = new Intent();
                        intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.wc.ruijie15.LZBinliTianyueCarAirSet");
                        intent.addCategory("android.intent.category.DEFAULT");
                        // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which lets the activity
                        // start from the application object rather than from another activity.
                        intent.setFlags(268435456);
                        App.getInstance().startActivity(intent);
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }

               // The primary app is launched only when bit 3 or bit 2 is set and it is not already
               // running.
               if((data[pos] >> 3 & 1) != 1 && (data[pos] >> 2 & 1) != 1 || AppLauncher.isPrimaryRunning()) {
                  break;
               }
               AppLauncher.launchPrimary();
               break;
            }
            default:
               break;
            }
         } else {
            // The name runs from offset+2 for length-2 bytes and is decoded with the platform
            // default charset.
            CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
         }
      } else {
         // Bytes 3 and 4 are passed as they are. Bit 0 of byte 2 is inverted: a clear bit gives 1
         // and a set bit gives 0.
         CanbusFactory.sendSteerAngleRaw(data[offset + 3], data[offset + 4], (data[offset + 2] & 1) != 1 ? 1 : 0, 480);
      }
   }

   @Override
   public void onRelease() {
      // This undoes the registration made in onInit and also releases the repeat key task.
      ChannelTable.EventBus.unregister(CommandPackets.repeatStartTask);
      CanbusKeys.releaseKey(CommandPackets.repeatTask);
   }

   @Override
   public void registerCallbackWithMask(BusBuffer buffer, int code, int mask) {
      // Codes outside 0 to 115 are ignored, which keeps the slotValues index in range; 115 is the
      // highest param code this handler sends.
      if(code >= 0 && code < 116) {
         ModuleCallbackList.sendInts(buffer, code, CanBusState.slotValues[code]);
      }
   }

   @Override
   public CanResult queryState(int code, int[] values, float[] floats, String[] strings) {
      // Returns null for every code.
      return null;
   }
}
