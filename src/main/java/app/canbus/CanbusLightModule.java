/*
 * Parses a second set of bus frames: key frames drive light outputs, a navigation-app toggle and a
 * back-car setting, and level frames feed the primary and secondary air-control levels. Other
 * frames are split into parameter values or into a buffer of 16-bit values that goes to the widget
 * slots. currentIndex carries a pressed key from its press frame to its release frame. onRelease
 * does nothing, and sendValues acts only on type 0.
 */
package app.canbus;

import app.canbus.CanCommands.CanbusState;

public class CanbusLightModule extends BaseModule {
   /**
    * Index into stateMap of the last usable key pressed, or 255 when none is pending.
    */
   public int currentIndex;
   /**
    * Reused across frames; slots that a shorter frame does not overwrite keep their earlier
    * values.
    */
   public int[] values = new int[101];
   public int lightState = 0;
   // Pairs of incoming key code and output code.
   public int[][] stateMap = new int[][]{{1, 7}, {2, 8}, {3, 33}, {4, 32}, {5, 18}, {6, 12}, {7, 2}, {8, 13}, {19, 4}, {20, 3}, {21, 6}, {22, 29}, {23, 5}, {32, 74}, {33, 54}, {34, 1}, {35, 56}, {36, 53}, {48, -1}, {49, -1}};

   @Override
   public void onInit() {
      this.settings.packageNames = new String[]{"com.valdetra.canbus"};
      this.settings.maxSendParam = 0;
      this.settings.initAfterPackageCreated = 0;
      this.settings.useCanbusApi = 0;
      this.settings.disableMhGlobalSync = 0;
      this.settings.runInMainProcess = 0;
   }

   @Override
   public void onRelease() {
   }

   @Override
   public void sendValues(int type, int[] ints, float[] floats, String[] strings) {
      if (type == 0) {
         // Type 0 sends a fixed command and ignores the arrays.
         CommandSender.sendMcuData(227, 167, 2, 0, 4);
      }

   }

   @Override
   public CanResult queryState(int type, int[] ints, float[] floats, String[] strings) {
      return null;
   }

   @Override
   public void parseFrame(byte[] data, int start, int length) {
      if (data[start] == 32) {
         byte keyCode = data[start + 2];
         byte keyState = data[start + 3];
         this.lightState = keyCode & 255;

         int index;
         // Linear search; index ends equal to stateMap.length when the code is not listed.
         for(index = 0; index < this.stateMap.length && this.lightState != this.stateMap[index][0]; ++index) {
         }

         // Code 0, unlisted codes and codes whose output is -1 leave currentIndex alone, so a
         // later release still targets the last listed key.
         if (index < this.stateMap.length && this.lightState != 0 && this.stateMap[index][1] != -1) {
            this.currentIndex = index;
         }

         int[][] map = this.stateMap;
         int code = this.lightState;
         // Codes 48 and 49 have their own handlers, and every other code uses the press/release
         // mapping; for example, code 19 with state 1 gives setLightOutput(4, 0).
         if (code != 48) {
            if (code != 49) {
               if ((keyState & 255) == 1) {
                  if (index < map.length) {
                     BusSender.setLightOutput(map[index][1], 0);
                  }

                  return;
               }

               if ((keyState & 255) == 0) {
                  if (this.currentIndex < map.length && this.currentIndex != 255) {
                     BusSender.setLightOutput(map[this.currentIndex][1], 1);
                  }

                  this.currentIndex = 255;
               }

               return;
            }

            // On press only, the back-car setting becomes 1 when SourceState.mode is 0, and 0
            // otherwise.
            if ((keyState & 255) == 1) {
               int mode = AppContext.SourceState.mode;
               int armState = 0;
               if (mode == 0) {
                  armState = 1;
               }

               CanbusFactory.setArmBackCar(armState);
            }

            return;
         }

         // On press: with no navigation app it opens the chooser, with an empty package it does
         // nothing, with the app on top it pauses navigation, and otherwise it launches the app.
         if ((keyState & 255) == 1) {
            if (!AppUtils.hasNavigationApp()) {
               AppUtils.chooseNavigationApp();
            } else {
               if (SystemUtil.isNullOrEmpty(AppUtils.getNavigationPackage())) {
                  return;
               }

               if (AppUtils.isPackageOnTop(AppUtils.getNavigationPackage())) {
                  SystemController.pauseNavigation();
               } else {
                  AppUtils.launchPackage(AppUtils.getNavigationPackage());
               }
            }
         }

         return;
      } else if (data[start] == 39) {
         // The count is sent as unsigned but compared as a signed byte, so counts of 128 or more
         // read as negative and the loop reads no pairs.
         int count = data[start + 3];
         CanbusFactory.sendParam(2, new int[]{count & 255});

         for(int slot = 0; slot < data[start + 3] && slot < this.values.length; ++slot) {
            int offset = slot * 2;
            // Stops when the second byte of a pair would lie past the end of the array.
            if (start + 5 + offset >= data.length) {
               break;
            }
            // Each pair is big-endian: 0x01 and 0x2C give 300.
            int value = (data[start + 4 + offset] << 8 & '\uff00') + (data[start + 5 + offset] & 255);
            this.values[slot] = value;
         }

         // The whole array is dispatched, including slots left over from earlier frames.
         ServiceHub.CanProtocol.dispatchInts(CanBusState.widgetSlots, 3, this.values);
      } else if (data[start] == 34) {
         // Bytes 2 to 5 are encoded into primary levels A to D in that order.
         AppContext.AirControl.setPrimaryLevelA(CanbusState.encodeLevel(data[start + 2] & 255));
         AppContext.AirControl.setPrimaryLevelB(CanbusState.encodeLevel(data[start + 3] & 255));
         AppContext.AirControl.setPrimaryLevelC(CanbusState.encodeLevel(data[start + 4] & 255));
         AppContext.AirControl.setPrimaryLevelD(CanbusState.encodeLevel(data[start + 5] & 255));
      } else if (data[start] == 65) {
         if (data[start + 2] == 2) {
            // Only sub-type 2 is handled: bytes 3 and 4 form a big-endian value for param 4, and
            // bytes 9 and 14 go to params 5 and 6.
            CanbusFactory.sendParam(4, (data[start + 3] << 8 & '\uff00') + (data[start + 4] & 255));
            CanbusFactory.sendParam(5, data[start + 9] & 255);
            CanbusFactory.sendParam(6, data[start + 14] & 255);
         }
      } else if (data[start] == 35) {
         int newA = data[start + 2] & 255;
         int newB = data[start + 3] & 255;
         int newC = data[start + 4] & 255;
         int newD = data[start + 5] & 255;
         // All four bytes at 255 turn the secondary side off. Otherwise a change from the stored
         // levels, while SourceState.mode is 0, turns it on and schedules codeValue with modeCode
         // 4.
         if (newA == 255 && newB == 255 && newC == 255 && newD == 255) {
            AppContext.AirControl.setSecondaryActive(0);
         } else if (CanbusState.levelA != newA || CanbusState.levelB != newB || CanbusState.levelC != newC || CanbusState.levelD != newD) {
            if (AppContext.SourceState.mode == 0) {
               AppContext.AirControl.setSecondaryActive(1);
               CanbusState.modeCode = 4;
               BusSender.scheduleTask(CanbusState.codeValue);
            }
         }

         // The stored levels are updated in every case, so the next frame is compared with this
         // one.
         CanbusState.levelA = newA;
         CanbusState.levelB = newB;
         CanbusState.levelC = newC;
         CanbusState.levelD = newD;
         AppContext.AirControl.setSecondaryLevelA(CanbusState.encodeLevel(data[start + 2] & 255));
         AppContext.AirControl.setSecondaryLevelB(CanbusState.encodeLevel(data[start + 3] & 255));
         AppContext.AirControl.setSecondaryLevelC(CanbusState.encodeLevel(data[start + 4] & 255));
         AppContext.AirControl.setSecondaryLevelD(CanbusState.encodeLevel(data[start + 5] & 255));
      } else if (data[start] == 36) {
         CanbusFactory.sendParam(0, data[start + 2] & 255);
         CanbusFactory.sendParam(1, data[start + 3] & 255);
      } else if (data[start] == 38) {
         // Byte 4 is passed before byte 3.
         CanbusFactory.sendSteerAngleSigned16(data[start + 4], data[start + 3], false, 6020);
      }
   }

   @Override
   public void registerCallbackWithMask(BusBuffer buffer, int index, int mask) {
      // Only slots 0 to 6 are answered, and any other index sends nothing.
      if (index >= 0 && index < 7) {
         ServiceHub.CanProtocol.sendInts(buffer, index, CanBusState.slotValues[index]);
      }

   }
}
