/*
 * Bridges a CAN bus climate and body unit to the host by turning incoming frames into key presses,
 * parameter slot updates, steering angle, display name and light states, and by turning switch
 * commands and `cmd` calls into MCU writes. `parseFrame` dispatches on the frame's first byte and
 * pushes values through `CanbusFactory.sendParam`. `onSwitchCommand` reads the cached
 * `CanBusState.slotValues` to decide whether a request needs a pulse. `CanBusState.lockState`
 * selects variant behaviour in several places. `onInit` queues `sendTask`, which writes one of six
 * selector values chosen by `lockState`, and `onRelease` removes it again.
 */
package app.canbus;

import util.ModuleCallbackList;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import app.ToolkitApp;
import module.main.DataMain;

import android.os.SystemProperties;
import app.canbus2.ControlHub;

/**
 * Keeps key lookup state between frames, so a release frame can be matched to the key pressed
 * earlier.
 */
public class ClimateControl6 extends BaseModule {
   /**
    * Set true only by frame 125 subtype 8, after which frames 38 and 41 stop sending steering
    * angle; nothing in this class sets it back to false.
    */
   public boolean suppressed;
   /**
    * Pairs of {reported key code, host key code}, searched linearly on the first column; some host
    * codes repeat, e.g. reported 1 and 32 both give 7, reported 11 and 19 both give 29.
    */
   public int[][] KeyCanKeyTable;
   /**
    * Row of the last nonzero key code found in the table; it starts at 0, so a release before any
    * match reports row 0's host key 7.
    */
   public int tableIndex;
   /**
    * Registered with the queue in onInit and removed in onRelease; lockState values without a case
    * write nothing.
    */
   public Runnable sendTask;
   public int CanKey = 0;

   {
      KeyCanKeyTable = new int[][]{{1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 18}, {6, 26}, {7, 2}, {8, 13}, {11, 29}, {18, 25}, {19, 29}, {20, 31}, {21, 30}, {32, 7}, {33, 8}, {34, 6}, {35, 9}, {37, 54}, {38, 5}, {39, 1}, {40, 12}, {41, 55}, {42, 64}, {43, 24}, {44, 38}};
      suppressed = false;
      sendTask = new Runnable() {
         @Override
         public void run() {
            // lockStates 6 and 13 share selector 1, 7 and 14 share selector 2.
            switch (CanBusState.lockState) {
               case 5:
                  ToolkitDev.writeMcu(227, 238, 2, 1, 0);
                  return;
               case 6:
               case 13:
                  ToolkitDev.writeMcu(227, 238, 2, 1, 1);
                  return;
               case 7:
               case 14:
                  ToolkitDev.writeMcu(227, 238, 2, 1, 2);
                  return;
               case 9:
                  ToolkitDev.writeMcu(227, 238, 2, 1, 3);
                  return;
               case 10:
                  ToolkitDev.writeMcu(227, 238, 2, 1, 4);
                  return;
               case 11:
                  ToolkitDev.writeMcu(227, 238, 2, 1, 5);
                  return;
               default:
                  return;
            }
         }
      };
   }

   @Override
   public void onSwitchCommand(int[] data) {
      // data[0] is the switch id and data[1] the requested state; shorter arrays are ignored, and
      // most cases pulse only when the cached slot disagrees, so repeating a request does not
      // toggle it back.
      if (data != null && data.length >= 2) {
         switch (data[0]) {
            case 33:
               if (data[1] == 0) {
                  // Example: {33, 0} pulses id 0 only while slot 21 is 1; with slot 21 at 0
                  // nothing is sent.
                  if (CanBusState.slotValues[21] == 1) {
                     this.pulseSetting(0);
                  }
               } else if (CanBusState.slotValues[21] == 0) {
                  this.pulseSetting(1);
               }
               break;
            case 34:
               if (data[1] == 0) {
                  if (CanBusState.slotValues[11] == 1) {
                     this.pulseSetting(1);
                  }
               } else if (CanBusState.slotValues[11] == 0) {
                  this.pulseSetting(1);
               }
               break;
            case 35:
               if (data[1] == 0) {
                  if (CanBusState.slotValues[13] == 1) {
                     this.pulseSetting(2);
                  }
               } else if (CanBusState.slotValues[13] == 0) {
                  this.pulseSetting(2);
               }
               break;
            case 36:
               if (data[1] == 0) {
                  // Slot 77 holds the raw mode byte from frame 33, so this compares against mode 6
                  // instead of a 0/1 flag.
                  if (CanBusState.slotValues[77] == 6) {
                     this.pulseSetting(6);
                  }
               } else if (CanBusState.slotValues[77] != 6) {
                  this.pulseSetting(6);
               }
               break;
            case 37:
               if (data[1] == 0) {
                  if (CanBusState.slotValues[16] == 1) {
                     this.pulseSetting(21);
                  }
               } else if (CanBusState.slotValues[16] == 0) {
                  this.pulseSetting(21);
               }
               break;
            case 38:
               // On and off use different ids, 4 and 5; slot 12 is a 2-bit field from frame 33, so
               // values 2 or 3 trigger neither branch.
               if (data[1] == 1) {
                  if (CanBusState.slotValues[12] == 0) {
                     this.pulseSetting(4);
                  }
               } else if (data[1] == 0 && CanBusState.slotValues[12] == 1) {
                  this.pulseSetting(5);
               }
               break;
            case 39:
               // -1 / -2 step the current value up / down, anything else is sent as is
               if (data[1] == -1) {
                  // Clamped at 7, so with slot 21 already at 7 the value 7 is sent again.
                  int modeValue = CanBusState.slotValues[21] + 1;
                  if (modeValue > 7) {
                     modeValue = 7;
                  }
                  ToolkitDev.writeMcu(227, 168, 2, 18, modeValue);
               } else if (data[1] == -2) {
                  // Clamped at 0, so stepping down from 0 resends 0.
                  int modeValue = CanBusState.slotValues[21] - 1;
                  if (modeValue < 0) {
                     modeValue = 0;
                  }
                  ToolkitDev.writeMcu(227, 168, 2, 18, modeValue);
               } else {
                  ToolkitDev.writeMcu(227, 168, 2, 18, data[1]);
               }
               break;
            case 41:
            case 42:
               if (data[1] == 1) {
                  // Cases 41 and 42 behave the same; slot 27 can hold -1 from frame 33, which
                  // steps up to 0 and steps down to -2, then clamps to 0. Values of data[1] other
                  // than 0 and 1 are ignored.
                  int humValue = CanBusState.slotValues[27] + 1;
                  if (humValue > 15) {
                     humValue = 15;
                  }
                  ToolkitDev.writeMcu(227, 168, 2, 19, humValue);
               } else if (data[1] == 0) {
                  int humValue = CanBusState.slotValues[27] - 1;
                  if (humValue < 0) {
                     humValue = 0;
                  }
                  ToolkitDev.writeMcu(227, 168, 2, 19, humValue);
               }
               break;
         }
      }
   }

   @Override
   public void onInit() {
      // Each onInit queues the task once, so it should be paired with one onRelease.
      CanbusFactory.addToQueueJ(sendTask);
      settings.handler = null;
      settings.state = 0;
      settings.enabled = 1;
      settings.counter = 0;
      settings.visible = 1;
      settings.offset = 0;
      // The data[0] ids onSwitchCommand handles.
      settings.switchIds = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42};
   }

   @Override
   public void cmd(int type, int[] data, float[] flts, String[] strs) {
      // Forwards data[0] as id and data[1] as value; -88 has the same low byte as the 168 used by
      // the other writes.
      if (type == 1 && CanbusFactory.hasMinLength(data, 2)) {
         ToolkitDev.writeMcu(227, -88, 2, data[0], data[1]);
      }
   }

   @Override
   public void parseFrame(byte[] msg, int start, int length) {
      int x;
      byte b11;
      byte b12;
      byte b13;
      byte b14;
      byte b15;
      int TempValue;
      int TempValueB;
      // Payload bytes are read from start + 2 onward.
      switch (msg[start]) {
         case 32:
            if (CanBusState.isEnabled()) {
               b11 = msg[start + 2];
               b12 = msg[start + 3];
               // Masked so codes 128..255 are not negative.
               this.CanKey = b11 & 255;

               // find the table entry for the reported key code
               for (x = 0; x < this.KeyCanKeyTable.length && this.CanKey != this.KeyCanKeyTable[x][0]; ++x) {
               }

               // Key code 0 leaves tableIndex unchanged, so the following release reuses the row
               // of the earlier press.
               if (x < this.KeyCanKeyTable.length && this.CanKey != 0) {
                  this.tableIndex = x;
               }

               // Codes 20, 21, 32 and 33 send b12 presses and then one release; b12 is read
               // unsigned, so 0..255 presses, e.g. b12 = 3 gives three presses and one release.
               switch (this.CanKey) {
                  case 10:
                     if (b12 == 1) {
                        // A value of 1 toggles the back-car state against the current
                        // DataMain.sHostBackcar.
                        if (DataMain.sHostBackcar == 0) {
                           CanbusFactory.setArmBackCar(1);
                        } else {
                           CanbusFactory.setArmBackCar(0);
                        }
                     }
                     break;
                  case 20:
                     for (x = 0; x < (b12 & 255); ++x) {
                        ControlHub.CanbusKeys.sendKey(31, 0);
                     }

                     ControlHub.CanbusKeys.sendKey(31, 1);
                     break;
                  case 21:
                     for (x = 0; x < (b12 & 255); ++x) {
                        ControlHub.CanbusKeys.sendKey(30, 0);
                     }

                     ControlHub.CanbusKeys.sendKey(30, 1);
                     break;
                  case 32:
                     for (x = 0; x < (b12 & 255); ++x) {
                        ControlHub.CanbusKeys.sendKey(7, 0);
                     }

                     ControlHub.CanbusKeys.sendKey(7, 1);
                     break;
                  case 33:
                     for (x = 0; x < (b12 & 255); ++x) {
                        ControlHub.CanbusKeys.sendKey(8, 0);
                     }

                     ControlHub.CanbusKeys.sendKey(8, 1);
                     break;
                  default:
                     // After the search, x is a row index or the table length, so a press is sent
                     // only for a matched code; when b12 is 0 the release goes to the tableIndex
                     // row.
                     if ((b12 & 255) != 0) {
                        if (x < this.KeyCanKeyTable.length) {
                           ControlHub.CanbusKeys.sendKey(this.KeyCanKeyTable[x][1], 0);
                        }
                     } else if (x <= this.KeyCanKeyTable.length) {
                        ControlHub.CanbusKeys.sendKey(this.KeyCanKeyTable[this.tableIndex][1], 1);
                     }
               }
            }
            break;
         case 33:
            b11 = msg[start + 2];
            b12 = msg[start + 3];
            b13 = msg[start + 4];
            b14 = msg[start + 5];
            b15 = msg[start + 6];
            // Each shift is masked, so the sign of b11 does not matter; e.g. b11 = 0xC0 gives slot
            // 53 = 1, slot 11 = 1 and slot 12 = 0.
            CanbusFactory.sendParam(53, b11 >> 7 & 1);
            CanbusFactory.sendParam(11, b11 >> 6 & 1);
            CanbusFactory.sendParam(12, b11 >> 4 & 3);
            CanbusFactory.sendParam(13, b11 >> 3 & 1);
            CanbusFactory.sendParam(14, b11 >> 2 & 1);
            CanbusFactory.sendParam(16, b11 >> 1 & 1);
            x = 0;
            TempValue = 0;
            TempValueB = 0;
            int modeFiveFlag = 0;
            // split the reported mode into one flag per output slot
            switch (b12 & 255) {
               case 1:
                  x = 1;
                  break;
               case 2:
                  x = 1;
                  TempValue = 1;
                  break;
               case 3:
                  TempValue = 1;
                  break;
               case 4:
                  TempValue = 1;
                  TempValueB = 1;
                  break;
               case 5:
                  modeFiveFlag = 1;
                  break;
            }

            CanbusFactory.sendParam(77, b12 & 255);
            CanbusFactory.sendParam(19, x);
            CanbusFactory.sendParam(20, TempValue);
            CanbusFactory.sendParam(18, TempValueB);
            CanbusFactory.sendParam(65, modeFiveFlag);
            CanbusFactory.sendParam(21, b13 & 255);
            // The property swaps the two temperature bytes before the range checks, so slot 27
            // then takes b15's value.
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
               byte temp = b14;
               b14 = b15;
               b15 = temp;
            }
            // lockState 11 accepts 32..64 and others accept 1..15; anything else is sent as -1,
            // e.g. b14 = 40 gives 40 under lockState 11 and -1 otherwise.
            if (CanBusState.lockState == 11) {
               if ((b14 & 255) >= 32 && (b14 & 255) <= 64) {
                  CanbusFactory.sendParam(27, b14 & 255);
               } else {
                  CanbusFactory.sendParam(27, -1);
               }

               if ((b15 & 255) >= 32 && (b15 & 255) <= 64) {
                  CanbusFactory.sendParam(28, b15 & 255);
               } else {
                  CanbusFactory.sendParam(28, -1);
               }
            } else {
               if ((b14 & 255) > 0 && (b14 & 255) < 16) {
                  CanbusFactory.sendParam(27, b14 & 255);
               } else {
                  CanbusFactory.sendParam(27, -1);
               }

               if ((b15 & 255) > 0 && (b15 & 255) < 16) {
                  CanbusFactory.sendParam(28, b15 & 255);
               } else {
                  CanbusFactory.sendParam(28, -1);
               }
            }
            break;
         case 38:
            // Frames 38 and 41 are split by lockState: 13 and 14 take only frame 41 with the
            // signed 16-bit form, and every other state takes only frame 38.
            if (CanBusState.lockState != 13 && CanBusState.lockState != 14) {
               b11 = msg[start + 2];
               b12 = msg[start + 3];
               if (!this.suppressed) {
                  CanbusFactory.sendSteerAngleMagnitude15(b11, b12, true, 540);
               }
            }
            break;
         case 41:
            if (CanBusState.lockState == 13 || CanBusState.lockState == 14) {
               b11 = msg[start + 2];
               b12 = msg[start + 3];
               if (!this.suppressed) {
                  CanbusFactory.sendSteerAngleSigned16(b11, b12, true, 19918);
               }
            }
            break;
         case 48:
            // length counts the two header bytes, so the text is the length - 2 bytes after them, decoded
            // with the platform default charset.
            CanbusFactory.setDisplayName(new String(msg, start + 2, length - 2));
            break;
         case 125:
            b11 = msg[start + 2];
            // Subtype is the first payload byte.
            switch (b11 & 255) {
               case 1:
                  // The property picks which light handler gets bits 3 and 4 of the next byte.
                  int pingpongInt = SystemProperties.getInt("persist.fyt.leftrightlighttype", 0);
                  if (pingpongInt == 0) {
                     ControlHub.CommandPackets.updateLightTimers((msg[start + 3]) >> 3 & 1, (msg[start + 3]) >> 4 & 1, 0);
                  } else {
                     ControlHub.CommandPackets.applyLightStates((msg[start + 3]) >> 3 & 1, (msg[start + 3]) >> 4 & 1, 0);
                  }
                  break;
               case 3:
                  // Little-endian 16-bit value, low byte at start + 3; the 0xFF00 mask drops sign
                  // extension from the high byte, e.g. 0x10 and 0x27 give 10000, which the integer
                  // division by 100 turns into 100.
                  int TurnSpeed = ((msg[start + 4]) << 8 & '\uff00' | msg[start + 3] & 255) / 100;
                  CanbusFactory.sendParam(1031, TurnSpeed);
                  ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, TurnSpeed}, null, null);
                  break;
               case 5:
                  b12 = msg[start + 3];
                  // reverseFlag swaps which of bits 7 and 6 goes to slots 2 and 1.
                  if (CanBusState.reverseFlag == 0) {
                     CanbusFactory.sendParam(2, b12 >> 7 & 1);
                     CanbusFactory.sendParam(1, b12 >> 6 & 1);
                  } else {
                     CanbusFactory.sendParam(2, b12 >> 6 & 1);
                     CanbusFactory.sendParam(1, b12 >> 7 & 1);
                  }

                  CanbusFactory.sendParam(4, b12 >> 5 & 1);
                  CanbusFactory.sendParam(3, b12 >> 4 & 1);
                  CanbusFactory.sendParam(5, b12 >> 3 & 1);
                  CanbusFactory.sendParam(0, b12 >> 2 & 1);
                  break;
               case 8:
                  CanbusFactory.sendSteerAngleSigned16(msg[start + 3], msg[start + 4], true, 540);
                  // From here on this subtype is the only steering angle source.
                  this.suppressed = true;
            }
      }

   }

   @Override
   public void onRelease() {
      CanbusFactory.removeFromQueueJ(this.sendTask);
   }

   // press, wait, release
   public final void pulseSetting(int id) {
      // Blocks the calling thread for 100 ms, so onSwitchCommand blocks too while it pulses.
      ToolkitDev.writeMcu(227, 168, 2, id, 1);
      ToolkitApp.threadSleep(100L);
      ToolkitDev.writeMcu(227, 168, 2, id, 0);
   }

   @Override
   public void register(IModuleCallback callback, int updateCode, int update) {
      // Codes outside 0..97 get no reply.
      if (updateCode >= 0 && updateCode < 98) {
         // Replies at once with the cached slot value for that code.
         ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
      }
   }

   @Override
   public ModuleObject get(int requestId, int[] intArgs, float[] floatArgs, String[] stringArgs) {
      return null;
   }
}
