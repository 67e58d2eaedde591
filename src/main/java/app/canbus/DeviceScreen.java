/*
 * Decodes CAN frames into steering-angle and equalizer settings, body-status parameters and
 * steering-wheel key presses, and builds a source-status frame for the MCU. onInit queues
 * stateTask, which runs sendState, when CanBusState is enabled, and onRelease removes it again.
 * parseFrame chooses a handler by the byte at offset+1. The key handler keeps lastKeyIndex between
 * frames, so a later release frame releases the key an earlier frame pressed. fillState copies
 * entries of CanBusState.paramValues to the writer by index.
 */
package app.canbus;

import app.audio.AudioSettings;
import app.canbus2.ControlHub;
import app.dvd.AlarmState;
import app.ipc.CanbusMessages;
import app.protocol.CanSender;
import app.settings.AppContext2;
import app.util.AudioControl;

public class DeviceScreen extends BaseModule {
   /**
    * Index into keyMap of the key now held down; 255 means no key is held, and it is set to that
    * after each release.
    */
   public int lastKeyIndex;
   public int extraKeyIndex;
   /**
    * Last decoded CAN key code.
    */
   public int keyCode = 255;
   // Pairs of (CAN key code, local key code).
   public int[][] keyMap;
   public Runnable stateTask;

   @Override
   public void onInit() {
      // The state task is queued only while the CAN bus is enabled.
      if (CanBusState.isEnabled()) {
         CanbusFactory.addToQueueJ(this.stateTask);
      }

      ModuleConfig settings = this.settings;
      settings.attachment = null;
      settings.inputMode = 1;
      settings.outputMode = 1;
      settings.status = 0;
      settings.option = 0;
   }

   @Override
   public void parseFrame(byte[] data, int offset, int length) {
      // Java bytes are signed, so -16 matches a 0xF0 frame; its payload is read as the display
      // name.
      byte cmd = data[offset + 1];
      if (cmd != -16) {
         switch(cmd) {
         case 114:
            if (CanBusState.isEnabled()) {
               // The angle is carried high byte first at +6, low byte at +7.
               int angleLow = data[offset + 7] & 255;
               int angleHigh = data[offset + 6] & 255;
               // Only when lastSource equals 131106 are the steering angle and all six audio
               // levels applied; otherwise only bass and loudness are applied.
               if (CanBusState.lastSource == 131106) {
                  CanbusFactory.sendSteerAngleSigned16(angleLow, angleHigh, true, 550);
               }

               if (CanBusState.lastSource == 131106) {
                  AppContext2.MainControl.setBass(this.scaleLevel(data[offset + 8] & 255));
                  AppContext2.MainControl.setMiddle(this.scaleLevel(data[offset + 9] & 255));
                  AppContext2.MainControl.setTreble(this.scaleLevel(data[offset + 10] & 255));
                  AppContext2.MainControl.setLoudness(this.scaleLevel(data[offset + 11] & 255));
                  AppContext2.MainControl.setBalance(this.scaleLevel(data[offset + 12] & 255));
                  AppContext2.MainControl.setFader(this.scaleLevel(data[offset + 15] & 255));
               } else {
                  AppContext2.MainControl.setBass(this.scaleLevel(data[offset + 8] & 255));
                  AppContext2.MainControl.setLoudness(this.scaleLevel(data[offset + 11] & 255));
               }
            }
            break;
         case 115:
            byte lightInfo = data[offset + 2];
            byte lf = data[offset + 3];
            byte frontBack = data[offset + 4];
            byte windowCmd = data[offset + 6];
            byte fan = data[offset + 7];
            byte drvDoor = data[offset + 8];
            // Single bits are pulled out by shift and mask, e.g. lightInfo 0x60 gives 1 for
            // parameter 10 (bit 6) and 1 for parameter 12 (bit 5).
            CanbusFactory.sendParam(10, lightInfo >> 6 & 1);
            CanbusFactory.sendParam(12, lightInfo >> 5 & 1);
            CanbusFactory.sendParam(11, lf >> 6 & 1);
            CanbusFactory.sendParam(27, frontBack & 255);
            int windowUp;
            int windowDown;
            int sunroof;
            // Maps command 0 to 4 onto three flags, e.g. 3 sets down and sunroof; any other value
            // clears all three.
            switch(windowCmd) {
            case 0:
               windowUp = 1;
               windowDown = 0;
               sunroof = 0;
               break;
            case 1:
               windowUp = 1;
               windowDown = 1;
               sunroof = 0;
               break;
            case 2:
               windowUp = 0;
               windowDown = 1;
               sunroof = 0;
               break;
            case 3:
               windowUp = 0;
               windowDown = 1;
               sunroof = 1;
               break;
            case 4:
               windowUp = 0;
               windowDown = 0;
               sunroof = 1;
               break;
            default:
               windowUp = 0;
               windowDown = 0;
               sunroof = 0;
            }

            CanbusFactory.sendParam(19, windowUp);
            CanbusFactory.sendParam(20, windowDown);
            CanbusFactory.sendParam(18, sunroof);
            CanbusFactory.sendParam(21, fan & 255);
            // When reverseFlag is set, bits 7 and 6 swap places between parameters 1 and 2.
            if (CanBusState.reverseFlag == 0) {
               CanbusFactory.sendParam(1, drvDoor >> 7 & 1);
               CanbusFactory.sendParam(2, drvDoor >> 6 & 1);
            } else {
               CanbusFactory.sendParam(1, drvDoor >> 6 & 1);
               CanbusFactory.sendParam(2, drvDoor >> 7 & 1);
            }

            CanbusFactory.sendParam(3, drvDoor >> 5 & 1);
            CanbusFactory.sendParam(4, drvDoor >> 4 & 1);
            CanbusFactory.sendParam(5, drvDoor >> 3 & 1);
            break;
         case 116:
            if (CanBusState.isEnabled()) {
               this.keyCode = data[offset + 2] & 255;

               int index;
               // Linear search on column 0 of keyMap; index ends equal to keyMap.length when the
               // code is missing.
               for(index = 0; index < this.keyMap.length && this.keyCode != this.keyMap[index][0]; ++index) {
               }

               // A zero code is never stored, so the release branch below still knows which key
               // was pressed.
               if (index < this.keyMap.length && this.keyCode != 0) {
                  this.lastKeyIndex = index;
               }

               int previous;
               if (this.keyCode != 0) {
                  if (index < this.keyMap.length) {
                     // The second argument of sendKey is 0 for press and 1 for release.
                     AudioControl.CanbusKeys.sendKey(this.keyMap[index][1], 0);
                  }
               } else {
                  // Key released: release the previously pressed key.
                  previous = this.lastKeyIndex;
                  // Skips the release when no press was recorded (255) or the index is out of
                  // range.
                  if (previous < this.keyMap.length && previous != 255) {
                     AudioControl.CanbusKeys.sendKey(this.keyMap[previous][1], 1);
                  }

                  this.lastKeyIndex = 255;
               }

               if (this.keyCode == 0) {
                  // With no main key, the top two bits of byte +3 give a second key: 0x80 gives 2,
                  // plus 17 gives 19, which maps to local key 8. A value of 3 gives 20, which
                  // keyMap lacks, so nothing is sent.
                  this.keyCode = (data[offset + 3] & 255) >> 6 & 255;
                  if (this.keyCode != 0) {
                     this.keyCode = (this.keyCode & 255) + 17;
                  }

                  for(index = 0; index < this.keyMap.length && this.keyCode != this.keyMap[index][0]; ++index) {
                  }

                  if (index < this.keyMap.length) {
                     if (this.keyCode != 0) {
                        this.extraKeyIndex = index;
                     }

                     // This second key has no matching release frame, so press and release are
                     // sent together.
                     AudioControl.CanbusKeys.sendKey(this.keyMap[index][1], 0);
                     AudioControl.CanbusKeys.sendKey(this.keyMap[index][1], 1);
                  }
               }
            }
            break;
         default:
            return;
         }

      } else {
         // Text starts after the two header bytes, so length - 2 bytes are decoded with the
         // platform default charset.
         CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
      }
   }

   @Override
   public void fillState(CanbusMessages.StateWriter writer, int index, int extra) {
      // Indexes outside 0 to 97 are ignored.
      if (index >= 0 && index < 98) {
         ControlHub.putValue(writer, index, CanBusState.paramValues[index]);
      }
   }

   @Override
   public CanbusMessages.ModuleData queryState(int id, int[] out1, float[] out2, String[] out3) {
      return null;
   }

   @Override
   public void applyCommand(int id, int[] ints, float[] floats, String[] strings) {
   }

   public int scaleLevel(int value) {
      // Integer arithmetic rounds down: 16 gives 10 and 255 gives 159.
      return value * 5 / 8;
   }

   @Override
   public void onRelease() {
      CanbusFactory.removeFromQueueJ(this.stateTask);
   }

   public DeviceScreen() {
      // Column 0 is the key code as received on the CAN bus and column 1 is the local key code
      // passed to sendKey.
      this.keyMap = new int[][]{{1, 25}, {2, 3}, {3, 4}, {4, 2}, {5, 21}, {6, 38}, {7, 64}, {8, 5}, {9, 12}, {10, 40}, {11, 41}, {12, 42}, {13, 43}, {14, 44}, {15, 45}, {16, 1}, {17, 11}, {18, 7}, {19, 8}};
      this.stateTask = new Runnable() {
         @Override
         public void run() {
            DeviceScreen.sendState();
         }
      };
   }

   public static void sendState() {
      int[] values = new int[15];

      for(int index = 0; index < 15; ++index) {
         values[index] = 0;
      }

      // Fixed header values; values[2] carries the source code chosen below and the rest stay 0.
      values[0] = 13;
      values[1] = 210;
      // Each appId selects a source code; an appId that matches no branch leaves values[2] at 0.
      int appId = AppContext2.DataState.currentAppId;
      if (appId != 0) {
         if (appId != 1) {
            if (appId != 2) {
               if (appId != 3) {
                  if (appId != 4) {
                     if (appId != 5) {
                        if (appId != 6) {
                           if (appId != 7) {
                              if (appId == 8 || appId == 10) {
                                 values[2] = 13;
                              }
                           } else {
                              values[2] = 11;
                           }
                        } else {
                           values[2] = 8;
                        }
                     } else {
                        values[2] = 12;
                     }
                  } else {
                     // Under appId 4, the alarm mode picks the code, and modes other than 1 to 3
                     // leave 0.
                     int alarmMode = AlarmState.TimeState.mode;
                     if (alarmMode == 1) {
                        values[2] = 7;
                     } else if (alarmMode == 2) {
                        values[2] = 14;
                     } else if (alarmMode == 3) {
                        values[2] = 13;
                     }
                  }
               } else {
                  values[2] = 10;
               }
            } else {
               values[2] = 10;
            }
         } else {
            // Modes 65536 to 65538 map to codes 1 to 3, and modes 0 and 1 map to 4 and 5.
            int audioMode = AudioSettings.TimeState.mode;
            if (audioMode - 65536 == 0) {
               values[2] = 1;
            } else if (1 == audioMode - 65536) {
               values[2] = 2;
            } else if (2 == audioMode - 65536) {
               values[2] = 3;
            } else if (audioMode == 0) {
               values[2] = 4;
            } else if (audioMode == 1) {
               values[2] = 5;
            }
         }
      } else {
         values[2] = 9;
      }

      // An overrideSource of 1 replaces whatever code appId chose.
      if (AppContext2.DataState.overrideSource == 1) {
         values[2] = 16;
      }

      int[] frame = new int[16];
      frame[0] = 227;

      for(int index = 0; index < 15; ++index) {
         // Each value is cast to byte before it is stored, so 210 becomes -46 in the frame.
         frame[index + 1] = (byte)values[index];
      }

      CanSender.SerialDeviceSetup.sendMcuData(frame);
   }
}
