/*
 * Turns incoming vehicle-bus frames into parameter updates, light outputs, air-control values and
 * turn-light states, and sends commands back to the MCU. onInit registers startTask with the event
 * bus and queues refreshTask and sendCommandTask, and onRelease undoes each of these and also
 * cancels tickTask. startTask schedules tickTask and arms countdown; tickTask then resends the ACC
 * state until countdown runs out and cancels itself. parseFrame branches on the first byte of a
 * frame, and key frames share matchIndex so that a release frame can act on the key from an
 * earlier press frame.
 */
package app.canbus;

import android.os.SystemProperties;
import app.canbus.CanCommands.CanbusState;

public class CanbusBodyModule extends BaseModule {
   /**
    * Index into stateMap of the last listed key pressed, or 255 when none is pending. It starts at
    * 0, so a release frame before any press acts on the first pair.
    */
   public int matchIndex;
   /**
    * Unsigned key code from the most recent key frame.
    */
   public int lightValue = 0;
   // Pairs of incoming key code and output code.
   public int[][] stateMap = new int[][]{{1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 18}, {6, 12}, {7, 2}, {8, 5}, {9, 6}};
   public Runnable refreshTask = new Runnable() {
      @Override
      public void run() {
         CanbusState.refreshState();
      }
   };
   public Runnable sendCommandTask = new Runnable() {
      @Override
      public void run() {
         // Each listed source value sends one command that differs only in its last argument; two
         // values share 3, and any unlisted value sends nothing.
         switch(CanBusState.lastSource) {
         case 8520134:
            CommandSender.sendMcuData(227, 226, 1, 0);
            break;
         case 8585670:
            CommandSender.sendMcuData(227, 226, 1, 1);
            break;
         case 8651206:
            CommandSender.sendMcuData(227, 226, 1, 2);
            break;
         case 8716742:
            CommandSender.sendMcuData(227, 226, 1, 5);
            break;
         case 8782278:
         case 8847814:
            CommandSender.sendMcuData(227, 226, 1, 3);
            break;
         case 8913350:
            CommandSender.sendMcuData(227, 226, 1, 4);
         }

      }
   };
   /**
    * Shared by startTask and tickTask; tickTask counts it down and resets it.
    */
   public int countdown = 0;
   public Runnable startTask = new Runnable() {
      @Override
      public void run() {
         BusSender.scheduleTask(CanbusBodyModule.this.tickTask);
         CanbusBodyModule.this.countdown = 5;
      }
   };
   // Sends the ACC state a few times, then stops itself.
   public Runnable tickTask = new Runnable() {
      @Override
      public void run() {
         CanbusBodyModule module = CanbusBodyModule.this;
         // The decrement comes before the test, so from 5 the runs see 4, 3, 2 and 1 and send four
         // times, and the fifth run cancels the task.
         if (--module.countdown > 0) {
            CommandSender.sendMcuData(227, 129, 1, AppContext.SourceState.accOn);
         } else {
            BusSender.cancelTask(module.tickTask);
            // Reset so a later startTask repeats the same number of sends.
            CanbusBodyModule.this.countdown = 5;
         }

      }
   };

   @Override
   public void onInit() {
      AppContext.EventBus.callbacks.add(this.startTask, 1);
      this.settings.packageNames = new String[]{"com.valdetra.canbus"};
      this.settings.maxSendParam = 1;
      this.settings.initAfterPackageCreated = 1;
      this.settings.useCanbusApi = 1;
      this.settings.extraOption = 1;
      this.settings.disableMhGlobalSync = 0;
      this.settings.runInMainProcess = 0;
      this.settings.enableAirControl = 0;
      // Both tasks queued here are removed in onRelease.
      CanbusFactory.addToQueueJ(this.refreshTask);
      CanbusFactory.addToQueueJ(this.sendCommandTask);
   }

   @Override
   public void onRelease() {
      AppContext.EventBus.callbacks.remove(this.startTask);
      // Stops a resend sequence that may still be running.
      BusSender.cancelTask(this.tickTask);
      CanbusFactory.removeFromQueueJ(this.refreshTask);
      CanbusFactory.removeFromQueueJ(this.sendCommandTask);
   }

   @Override
   public void sendValues(int type, int[] ints, float[] floats, String[] strings) {
      // Types 0, 1 and 2 each send ints[0] and ints[1] under a different second argument (144,
      // 224, 117); ints needs at least two elements, and any other type sends nothing.
      if (type != 0) {
         if (type != 1) {
            if (type == 2) {
               CommandSender.sendMcuData(227, 117, 2, ints[0], ints[1]);
            }
         } else {
            CommandSender.sendMcuData(227, 224, 2, ints[0], ints[1]);
         }
      } else {
         CommandSender.sendMcuData(227, 144, 2, ints[0], ints[1]);
      }

   }

   @Override
   public void parseFrame(byte[] data, int start, int length) {
      // The first byte selects the frame kind, and the payload starts at start + 2.
      if (data[start] == 32) {
         byte keyCode = data[start + 2];
         byte keyState = data[start + 3];
         this.lightValue = keyCode & 255;

         int index;
         // Linear search; index ends equal to stateMap.length when the code is not listed.
         for(index = 0; index < this.stateMap.length && this.lightValue != this.stateMap[index][0]; ++index) {
         }

         // Code 0 and unlisted codes keep the earlier matchIndex, so a release frame still reaches
         // the last pressed key.
         if (index < this.stateMap.length && this.lightValue != 0) {
            this.matchIndex = index;
         }

         int[][] map = this.stateMap;
         // Example: key 5 with state 1 gives setLightOutput(18, 0) and matchIndex 4; a later frame
         // with code 0 and state 0 gives setLightOutput(18, 1) and clears matchIndex to 255.
         if ((keyState & 255) == 1) {
            if (index < map.length) {
               BusSender.setLightOutput(map[index][1], 0);
            }

            return;
         }

         if ((keyState & 255) == 0) {
            if (this.matchIndex < map.length && this.matchIndex != 255) {
               BusSender.setLightOutput(map[this.matchIndex][1], 1);
            }

            this.matchIndex = 255;
         }

         return;
      } else if (data[start] == 127) {
         // The name is the rest of the frame after the two header bytes, decoded with the platform
         // default charset.
         CanbusFactory.setDisplayName(new String(data, start + 2, length - 2));
         return;
      } else if (data[start] == 39) {
         CanbusFactory.sendParam(98, data[start + 2] & 255);
         // Bit 1 of byte 3 goes to param 99, and bit 0 goes to param 100.
         CanbusFactory.sendParam(99, new int[]{data[start + 3] >> 1 & 1});
         CanbusFactory.sendParam(100, data[start + 3] >> 0 & 1);
         return;
      } else {
         int mode;
         if (data[start] == 41) {
            CanbusFactory.sendSteerAngleSigned16(data[start + 2], data[start + 3], false, 7800);
            return;
         } else if (data[start] == 40) {
            // Bits 7, 6, 5, 4, 1 and 0 of byte 2 go to params 10, 11, 12, 13, 15 and 52.
            CanbusFactory.sendParam(10, new int[]{data[start + 2] >> 7 & 1});
            CanbusFactory.sendParam(11, data[start + 2] >> 6 & 1);
            CanbusFactory.sendParam(12, data[start + 2] >> 5 & 1);
            CanbusFactory.sendParam(13, data[start + 2] >> 4 & 1);
            CanbusFactory.sendParam(15, data[start + 2] >> 1 & 1);
            CanbusFactory.sendParam(52, data[start + 2] >> 0 & 1);
            // The upper nibble of byte 3 picks the three flags for params 18 to 20; values outside
            // 1 to 5 clear all three, and the lower nibble goes to param 21 unchanged.
            mode = data[start + 3] >> 4 & 15;
            int firstBit;
            int secondBit;
            int thirdBit;
            if (mode == 1) {
               firstBit = 0;
               secondBit = 1;
               thirdBit = 0;
            } else if (mode == 2) {
               firstBit = 0;
               secondBit = 1;
               thirdBit = 1;
            } else if (mode == 3) {
               firstBit = 0;
               secondBit = 0;
               thirdBit = 1;
            } else if (mode == 4) {
               firstBit = 1;
               secondBit = 0;
               thirdBit = 1;
            } else if (mode == 5) {
               firstBit = 1;
               secondBit = 0;
               thirdBit = 0;
            } else {
               firstBit = 0;
               secondBit = 0;
               thirdBit = 0;
            }

            CanbusFactory.sendParam(18, firstBit);
            CanbusFactory.sendParam(19, secondBit);
            CanbusFactory.sendParam(20, thirdBit);
            CanbusFactory.sendParam(21, data[start + 3] & 15);
            // Byte 4 maps 0 to -2 and 30 to -3, and 1 to 29 to value * 5 + 170 (10 gives 220);
            // anything else gives -1.
            switch(data[start + 4] & 255) {
            case 0:
               CanbusFactory.sendParam(27, -2);
               break;
            case 30:
               CanbusFactory.sendParam(27, -3);
               break;
            default:
               if ((data[start + 4] & 255) >= 1 && (data[start + 4] & 255) <= 29) {
                  CanbusFactory.sendParam(27, (data[start + 4] & 255) * 5 + 170);
               } else {
                  CanbusFactory.sendParam(27, -1);
               }
            }

            // Byte 5 of 0, 254 or 255 gives 0; any other value is scaled as value * 5 + 600, so 20
            // gives 700.
            switch(data[start + 5] & 255) {
            case 0:
            case 254:
            case 255:
               AppContext.AirControl.setScaledValue(0);
               break;
            default:
               AppContext.AirControl.setScaledValue((data[start + 5] & 255) * 5 + 600);
            }
         } else {
            if (data[start] != 36) {
               // Frame 125 branches on byte 2; any other unhandled frame kind is dropped here.
               if (data[start] == 125) {
                  mode = data[start + 2] & 255;
                  if (mode == 3) {
                     int low = data[start + 3];
                     // Bytes 3 and 4 form a little-endian 16-bit value that integer division by
                     // 100 truncates: low 16 and high 39 give 10000, then 100.
                     int high = data[start + 4] << 8 & '\uff00';
                     int value = (low & 255 | high) / 100;
                     CanbusFactory.sendParam(1031, value);
                     ServiceHub.CanProtocol.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{1, value}, null, null);
                  } else if (mode == 1) {
                     // The system property selects which turn-light setter receives bits 3 and 4
                     // of byte 3.
                     if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                        CanbusState.setTurnLightsDefault(data[start + 3] >> 3 & 1, data[start + 3] >> 4 & 1, 0);
                     } else {
                        CanbusState.setTurnLightsAlternate(data[start + 3] >> 3 & 1, data[start + 3] >> 4 & 1, 0);
                     }
                  }
               }

               return;
            }

            // The byte is sign-extended, but only single bits 7 to 3 are read, so the sign does
            // not change the results.
            int flags = data[start + 2];
            // reverseFlag swaps whether bit 7 or bit 6 feeds param 2, with the other bit feeding
            // param 1.
            if (CanBusState.reverseFlag == 0) {
               CanbusFactory.sendParam(2, flags >> 7 & 1);
               CanbusFactory.sendParam(1, flags >> 6 & 1);
            } else {
               CanbusFactory.sendParam(2, flags >> 6 & 1);
               CanbusFactory.sendParam(1, flags >> 7 & 1);
            }

            CanbusFactory.sendParam(4, flags >> 5 & 1);
            CanbusFactory.sendParam(3, flags >> 4 & 1);
            CanbusFactory.sendParam(5, flags >> 3 & 1);
         }

      }
   }

   @Override
   public void registerCallbackWithMask(BusBuffer buffer, int index, int mask) {
      // Only slots 0 to 100 are answered, and any other index sends nothing.
      if (index >= 0 && index < 101) {
         ServiceHub.CanProtocol.sendInts(buffer, index, CanBusState.slotValues[index]);
      }

   }

   @Override
   public CanResult queryState(int type, int[] ints, float[] floats, String[] strings) {
      // Returns null for every query type.
      return null;
   }
}
