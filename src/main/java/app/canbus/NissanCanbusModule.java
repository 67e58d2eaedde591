/*
 * Turns frames from a car's CAN adapter into host parameters, key events, radar updates and page
 * launches, and passes host commands back to the MCU through ToolkitDev.writeMcu. parseFrame picks
 * a branch from the first byte of each frame and reads its payload from offset+2 on, while cmd
 * maps command ids to MCU writes. An ACC-on notification runs startTask, which drives the
 * countdown in tickTask; each active tick re-sends the ACC state, the stored level and a
 * lock-state value. Frame 61 switches pages only once that countdown has finished and left
 * countdown at 6. The level is kept in three places: param 164, the static currentLevel and slot 1
 * of stateTracker, all written by setLevel.
 */
package app.canbus;

import android.content.Intent;
import android.os.SystemProperties;

import app.App;
import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import module.canbus.analysis.Type1Xp1Data;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import dev.ToolkitDev;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

import java.nio.charset.Charset;

public class NissanCanbusModule extends BaseModule {
   /**
    * Unsigned key code taken from byte offset+2 of the last frame 32; it keeps that value until
    * the next frame 32 arrives.
    */
   public int command = 0;
   // pairs of {key code from the car, key code sent to the system}, -1 = no key
   public int[][] keyMap = new int[][]{
      {1, 7}, {2, 8}, {3, 4}, {4, 3}, {0x06, 0x0D}, {7, 2}, {8, 0x12}, {9, 0x1A}, {10, 1}, {0x0B, 0x0C},
      {12, 10}, {13, -1}, {14, 3}, {15, 28}, {16, 0x42}, {17, 4}, {18, 27}, {19, 0x41}, {20, -1}, {21, 7},
      {22, 8}, {23, 0}, {24, 0x1F}, {0x19, 0x1E}, {0x1A, 0x10}, {0x1B, 4}, {28, 3}, {29, 0x4A}, {0x1E, 0x4B}, {0x1F, -1},
      {32, 0x0D}, {0x21, 0x15}, {34, 0x16}, {0x23, 0x35}, {36, 40}, {37, 41}, {38, 42}, {39, 43}, {40, 44}, {41, 40},
      {0x2A, 0x40}, {43, 6}, {44, 9}, {0x2D, 0x12}, {0x2E, 0x19}, {47, 0x3A}, {48, 0x31}, {49, 40}, {50, 41}, {51, 42},
      {52, 43}, {53, 44}, {54, 45}, {55, 46}, {56, 47}, {57, 48}, {58, 50}, {59, 51}, {60, -1}, {61, -1},
      {62, -1}, {0x3F, 38}, {64, 11}, {0x41, 0x38}, {66, 0x38}, {67, 55}, {68, 34}, {69, 35}, {70, 32}, {71, 33},
      {72, 25}, {73, 0x3E}, {74, 1}, {75, 0x48}, {76, 71}, {77, -1}, {78, 1}, {79, 5}, {0x50, 1}, {0x51, 13},
      {82, 0x35}, {0x53, 34}, {84, 33}, {85, 35}, {86, 32}
   };
   /**
    * Index into keyMap of the key whose press is waiting for a release, with 255 meaning none;
    * every matched code in frame 32 sets it, and the release path reads it and then resets it to
    * 255.
    */
   public int keyIndex = 255;
   /**
    * Static, so it holds the last level sent by setLevel for every instance of the module.
    */
   public static int currentLevel;
   /**
    * Mode byte from the last frame 61 that ran the page-switch block; it starts at 0, so the first
    * mode 1, 2 or 3 seen there counts as a change.
    */
   public int lastMode = 0;
   /**
    * Persistent store; slot 1 holds the level that setLevel writes and tickTask reads back, and
    * its tick is added in onInit and removed in onRelease.
    */
   public SharedPreferencesHelper stateTracker = new SharedPreferencesHelper(this.getClass().getSimpleName(), 32);
   public final int activeState = 1;
   /**
    * Starts at 0, set to 5 by startTask, lowered by tickTask and set to 6 when the countdown ends;
    * frame 61 switches pages only while it is 6.
    */
   public int countdown = 0;
   /**
    * registered on EventMain under id 1 in onInit and unregistered in onRelease. It posts tickTask
    * and then sets countdown to 5.
    */
   public Runnable startTask = new Runnable() {
      public void run() {
         BusSender.post(NissanCanbusModule.this.tickTask);
         NissanCanbusModule.this.countdown = 5;
      }
   };
   /**
    * Each run lowers countdown by one, so the run's branch depends on how many runs came before it
    * since startTask.
    */
   public Runnable tickTask = new Runnable() {
      public void run() {
         // Starting from 5, the decrements to 4, 3, 2 and 1 take this branch and the decrement to
         // 0 lands in the else branch.
         if (--NissanCanbusModule.this.countdown > 0) {
            // every active tick first reports DataMain.accOn, then re-applies the level stored in
            // slot 1 of stateTracker.
            ToolkitDev.writeMcu(0xE3, 0x81, 1, DataMain.sAccOn);
            int level = NissanCanbusModule.this.stateTracker.get(1, 0);
            NissanCanbusModule.this.setLevel(level);
            // The lock state is sent only while ACC is on: 237, 238 and 239 become 0, 1 and 2 as
            // the second value after 14, and any other state sends nothing.
            if (DataMain.sAccOn == 1) {
               int lockState = CanBusState.lockState;
               switch (lockState) {
                  case 237:
                     ToolkitDev.writeMcu(0xE3, 0xC6, 2, 14, 0);
                     return;
                  case 238:
                     ToolkitDev.writeMcu(0xE3, 0xC6, 2, 14, 1);
                     return;
                  case 239:
                     ToolkitDev.writeMcu(0xE3, 0xC6, 2, 14, 2);
                     return;
                  default:
                     return;
               }
            }
         
         } else {
            // Removes any pending post of this task, and setting 6 marks the countdown as
            // finished, which is the value frame 61 checks for.
            BusSender.remove(NissanCanbusModule.this.tickTask);
            NissanCanbusModule.this.countdown = 6;
         }
      }
   };

   public NissanCanbusModule() {
   }

   @Override
   public void onInit() {
      // The tick is added before the ACC-on notification is registered, so stateTracker is ready
      // before startTask can run setLevel through tickTask.
      this.stateTracker.addTick();
      // Registers startTask under id 1; onRelease removes it, and the two calls must stay paired.
      EventMain.NE_ACC_ON.addNotify(this.startTask, 1);
      ModuleConfig config = this.settings;
      config.packageNames = new String[]{"com.valdetra.canbus"};
      config.initialFlag = 1;
      config.enabledFlag = 1;
      config.defaultFlag = 0;
      config.visibleFlag = 1;
      config.resetFlag = 0;
      config.hideFlag = 0;
      config.orientationFlag = 0;
      // Only lock state 238 sets orientationFlag to 1; every other state keeps the 0 set just
      // above.
      if (CanBusState.lockState == 238) {
         config.orientationFlag = 1;
      }

      // Orientation 1 is Android's Configuration.ORIENTATION_PORTRAIT, so the module is marked not
      // visible when the app starts in portrait.
      if (App.getInstance().getResources().getConfiguration().orientation == 1) {
         this.settings.visibleFlag = 0;
      }

   }

   @Override
   public void cmd(int id, int[] ints, float[] floats, String[] strings) {
      switch (id) {
         case 0:
            ToolkitDev.writeMcu(227, 197, 2, ints[0], ints[1]);
            return;
         case 1:
            // Sub-item 24 goes through setLevel, which writes the same 227, 198, 3, 24, level, 0
            // sequence and also updates param 164 and the stored level; in this case ints[2] is
            // ignored.
            if (ints[0] == 24) {
               this.setLevel(ints[1]);
               return;
            }

            ToolkitDev.writeMcu(227, 198, 3, ints[0], ints[1], ints[2]);
            return;
         case 2:
            ToolkitDev.writeMcu(227, 201, 2, ints[0], ints[1]);
            return;
         case 3:
            ToolkitDev.writeMcu(227, 144, 2, ints[0], ints[1]);
            return;
         case 4:
            // Id 4 reads none of the arrays.
            trigger();
            return;
         case 5:
            ToolkitDev.writeMcu(227, 202, 1, ints[0]);
            return;
         case 6:
            ToolkitDev.writeMcu(227, 199, 5, ints[0], ints[1], ints[2], ints[3], ints[4]);
            return;
         default:
      }
   }

   @Override
   public void parseFrame(byte[] data, int offset, int length) {
      byte frameType = data[offset];
      // The nested checks send 39 to the climate block at the end, 41 to the steering angle and 48
      // to the display name; every other type goes to the switch.
      if (frameType != 39) {
         if (frameType != 41) {
            if (frameType != 48) {
               switch (frameType) {
                  case 32:
                     this.command = data[offset + 2] & 255;
                     int index = 0;

                     // Linear search for the code among keyMap's first column. On no match, index
                     // ends at keyMap.length (85), which the default branch below checks for.
                     while (index < this.keyMap.length) {
                        if (this.command == this.keyMap[index][0]) {
                           if (this.command != 0) {
                              this.keyIndex = index;
                           }
                           break;
                        }

                        ++index;
                     }

                     switch (this.command) {
                        // For 13 and 20, a press value of 1 at offset+3 opens the car-info page;
                        // any other value leaves the switch and ends at the return below.
                        case 13:
                           if ((data[offset + 3] & 255) == 1) {
                              this.openCarinfoPage();
                              return;
                           }
                           break;
                        case 20:
                           if ((data[offset + 3] & 255) == 1) {
                              this.openCarinfoPage();
                              return;
                           }
                           break;
                        case 21:
                           index = 0;

                           // Byte offset+3 is used as a repeat count: for example, 3 sends three
                           // sendKey(7, 0) calls followed by one sendKey(7, 1), and 0 sends only
                           // the final call with 1.
                           while (true) {
                              if (index >= (data[offset + 3] & 255)) {
                                 BusSender.sendKey(7, 1);
                                 return;
                              }

                              BusSender.sendKey(7, 0);
                              ++index;
                           }
                        case 22:
                           index = 0;

                           while (true) {
                              if (index >= (data[offset + 3] & 255)) {
                                 BusSender.sendKey(8, 1);
                                 return;
                              }

                              BusSender.sendKey(8, 0);
                              ++index;
                           }
                        case 24:
                           index = 0;

                           while (true) {
                              if (index >= (data[offset + 3] & 255)) {
                                 BusSender.sendKey(31, 1);
                                 return;
                              }

                              BusSender.sendKey(31, 0);
                              ++index;
                           }
                        case 25:
                           index = 0;

                           while (true) {
                              if (index >= (data[offset + 3] & 255)) {
                                 BusSender.sendKey(30, 1);
                                 return;
                              }

                              BusSender.sendKey(30, 0);
                              ++index;
                           }
                        // Code 31 opens the CD page only when offset+3 is 1.
                        case 31:
                           if ((data[offset + 3] & 255) == 1) {
                              this.openCdPage();
                              return;
                           }
                           break;
                        // A press of code 77 toggles the rear-camera arm state: 1 when
                        // DataMain.sHostBackcar is 0, otherwise 0.
                        case 77:
                           if ((data[offset + 3] & 255) == 1) {
                              if (DataMain.sHostBackcar == 0) {
                                 CanbusFactory.setArmBackCar(1);
                                 return;
                              }

                              CanbusFactory.setArmBackCar(0);
                              return;
                           }
                           break;
                        // For other codes, value 1 at offset+3 sends the mapped key with 0 and
                        // value 0 sends the stored key with 1. For example, code 0x21 matches
                        // index 31, so the press sends 0x15 with 0 and the release sends 0x15 with
                        // 1.
                        default:
                           if ((data[offset + 3] & 255) == 1) {
                              if (index < this.keyMap.length) {
                                 BusSender.sendKey(this.keyMap[index][1], 0);
                                 return;
                              }
                           } else if ((data[offset + 3] & 255) == 0) {
                              // The release reads keyIndex rather than the loop result, and the
                              // 255 check skips the send when no matched code is stored.
                              index = this.keyIndex;
                              if (index < this.keyMap.length && index != 255) {
                                 BusSender.sendKey(this.keyMap[index][1], 1);
                              }

                              this.keyIndex = 255;
                              return;
                           }
                     }

                     return;
                  case 34:
                     // Each of the four rear radar bytes is converted with CarGetRadarDistance15
                     // before it is handed to HandlerMain.
                     HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance15(data[offset + 2] & 255));
                     HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance15(data[offset + 3] & 255));
                     HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance15(data[offset + 4] & 255));
                     HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance15(data[offset + 5] & 255));
                     return;
                  case 35:
                     int first = data[offset + 2] & 255;
                     int second = data[offset + 3] & 255;
                     int third = data[offset + 4] & 255;
                     int fourth = data[offset + 5] & 255;
                     // If all four front bytes are 0, the radar is switched off. Otherwise it is
                     // switched on, with radarnum set and countdownTask posted, only when a value
                     // differs from the previous frame and DataMain.sHostBackcar is 0.
                     if (first != 0 || second != 0 || third != 0 || fourth != 0) {
                        if (CanbusState.RadarFl != first || CanbusState.RadarFml != second || CanbusState.RadarFmr != third || CanbusState.RadarFr != fourth) {
                           if (DataMain.sHostBackcar == 0) {
                              HandlerMain.radar(1);
                              CanbusState.radarnum = 4;
                              BusSender.post(CanbusState.countdownTask);
                           }
                        }
                     } else {
                        HandlerMain.radar(0);
                     }

                     // The raw bytes are stored after the comparison, so the next frame is
                     // compared with this one.
                     CanbusState.RadarFl = first;
                     CanbusState.RadarFml = second;
                     CanbusState.RadarFmr = third;
                     CanbusState.RadarFr = fourth;

                     HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance15(data[offset + 2] & 255));
                     HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance15(data[offset + 3] & 255));
                     HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance15(data[offset + 4] & 255));
                     HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance15(data[offset + 5] & 255));
                     return;
                  case 36:
                     // The byte is sign-extended, but every shift is masked with 1, so each param
                     // gets exactly one bit, 0 or 1.
                     int bits = data[offset + 2];
                     // When CanBusState.reverseFlag is 0, bit 7 goes to param 2 and bit 6 to param
                     // 1; any other value swaps the two.
                     if (CanBusState.reverseFlag == 0) {
                        CanbusFactory.sendParam(2, bits >> 7 & 1);
                        CanbusFactory.sendParam(1, bits >> 6 & 1);
                     } else {
                        CanbusFactory.sendParam(2, bits >> 6 & 1);
                        CanbusFactory.sendParam(1, bits >> 7 & 1);
                     }

                     CanbusFactory.sendParam(4, bits >> 5 & 1);
                     CanbusFactory.sendParam(3, bits >> 4 & 1);
                     CanbusFactory.sendParam(5, bits >> 3 & 1);
                     CanbusFactory.sendParam(0, bits >> 2 & 1);
                     return;
                  default:
                     switch (frameType) {
                        case 53:
                           byte highByte = data[offset + 4];
                           // Param 103 is big-endian from bytes 4 and 5, and param 104 is 24-bit
                           // from bytes 9 to 11. Params 105 and 106 reuse bits 7 and 6 of byte 10,
                           // which is also the middle byte of 104.
                           CanbusFactory.sendParam(103, (highByte & 255) << 8 | data[offset + 5] & 255);
                           CanbusFactory.sendParams(104, new int[]{(data[offset + 9] & 255) << 16 | (data[offset + 10] & 255) << 8 | data[offset + 11] & 255});
                           CanbusFactory.sendParam(105, data[offset + 10] >> 7 & 1);
                           CanbusFactory.sendParam(106, data[offset + 10] >> 6 & 1);
                           return;
                        case 54:
                           int lowByte = data[offset + 2] & 255;
                           int highBits = data[offset + 6] & 255;
                           // Byte 6 supplies two extra bits for each value, one moved to bit 15
                           // and one to bit 8. For example, highBits 0x88 with lowByte 0x10 gives
                           // 0x8000 | 0x100 | 0x10 = 0x8110 for param 108.
                           CanbusFactory.sendParams(108, new int[]{(highBits & 128) << 8 | (highBits & 8) << 5 | lowByte});
                           CanbusFactory.sendParams(107, new int[]{(highBits & 64) << 9 | (highBits & 4) << 6 | data[offset + 3] & 255});
                           CanbusFactory.sendParam(110, (highBits & 32) << 10 | (highBits & 2) << 7 | data[offset + 4] & 255);
                           CanbusFactory.sendParams(109, new int[]{(highBits & 16) << 11 | (highBits & 1) << 8 | data[offset + 5] & 255});
                           return;
                        case 55:
                           // Each value is assembled big-endian from consecutive bytes; param 101
                           // spans the three bytes 6 to 8.
                           CanbusFactory.sendParam(99, (data[offset + 2] & 255) << 8 | data[offset + 3] & 255);
                           CanbusFactory.sendParam(100, (data[offset + 4] & 255) << 8 | data[offset + 5] & 255);
                           CanbusFactory.sendParam(101, (data[offset + 6] & 255) << 16 | (data[offset + 7] & 255) << 8 | data[offset + 8] & 255);
                           CanbusFactory.sendParams(102, new int[]{(data[offset + 9] & 255) << 8 | data[offset + 10] & 255});
                           return;
                        default:
                           switch (frameType) {
                              case 59:
                                 // These bytes are passed without & 255, so values above 127
                                 // arrive negative; byte 7 supplies bits 5 and 4 and its low
                                 // nibble.
                                 CanbusFactory.sendParam(111, data[offset + 2]);
                                 CanbusFactory.sendParam(112, data[offset + 3]);
                                 CanbusFactory.sendParam(113, data[offset + 4]);
                                 CanbusFactory.sendParam(114, data[offset + 5]);
                                 CanbusFactory.sendParam(115, data[offset + 6]);
                                 CanbusFactory.sendParams(116, new int[]{data[offset + 7] >> 5 & 1});
                                 CanbusFactory.sendParam(117, data[offset + 7] >> 4 & 1);
                                 CanbusFactory.sendParam(118, data[offset + 7] >> 0 & 15);
                                 CanbusFactory.sendParam(119, data[offset + 8]);
                                 return;
                              case 60:
                                 byte subType = data[offset + 2];
                                 switch (subType) {
                                    case 2:
                                       // Subtype 2 reads 16 bytes from offset+3 as ASCII into
                                       // param 121, so the frame must hold at least offset+19
                                       // bytes.
                                       CanbusFactory.sendStringParam(121, new String(data, offset + 3, 16, Charset.forName("ascii")));
                                       return;
                                    case 3:
                                       // Subtype 3 spreads 18 flag bits over params 122 to 139:
                                       // bits 0 to 7 of byte 3, bits 0 to 7 of byte 4, then bits 0
                                       // and 1 of byte 5.
                                       CanbusFactory.sendParams(122, new int[]{data[offset + 3] >> 0 & 1});
                                       CanbusFactory.sendParam(123, data[offset + 3] >> 1 & 1);
                                       CanbusFactory.sendParam(124, data[offset + 3] >> 2 & 1);
                                       CanbusFactory.sendParam(125, data[offset + 3] >> 3 & 1);
                                       CanbusFactory.sendParam(126, data[offset + 3] >> 4 & 1);
                                       CanbusFactory.sendParam(127, data[offset + 3] >> 5 & 1);
                                       CanbusFactory.sendParam(128, data[offset + 3] >> 6 & 1);
                                       CanbusFactory.sendParam(129, data[offset + 3] >> 7 & 1);
                                       CanbusFactory.sendParams(130, new int[]{data[offset + 4] >> 0 & 1});
                                       CanbusFactory.sendParam(131, data[offset + 4] >> 1 & 1);
                                       CanbusFactory.sendParam(132, data[offset + 4] >> 2 & 1);
                                       CanbusFactory.sendParam(133, data[offset + 4] >> 3 & 1);
                                       CanbusFactory.sendParam(134, data[offset + 4] >> 4 & 1);
                                       CanbusFactory.sendParam(135, data[offset + 4] >> 5 & 1);
                                       CanbusFactory.sendParam(136, data[offset + 4] >> 6 & 1);
                                       CanbusFactory.sendParam(137, data[offset + 4] >> 7 & 1);
                                       CanbusFactory.sendParams(138, new int[]{data[offset + 5] >> 0 & 1});
                                       CanbusFactory.sendParam(139, data[offset + 5] >> 1 & 1);
                                       return;
                                    default:
                                       switch (subType) {
                                          case 0:
                                             // Subtype 0 clears both text params, and subtype 1
                                             // fills param 120 the same way subtype 2 fills param
                                             // 121.
                                             CanbusFactory.sendStringParam(120, "");
                                             CanbusFactory.sendStringParam(121, "");
                                             return;
                                          case 1:
                                             CanbusFactory.sendStringParam(120, new String(data, offset + 3, 16, Charset.forName("ascii")));
                                             return;
                                          default:
                                             return;
                                       }
                                 }
                              case 61:
                                 int mode;
                                 modeHandling: {
                                    // Page switching waits until tickTask has ended its countdown;
                                    // before that, only the data parsing below runs.
                                    if (this.countdown == 6) {
                                       // A new mode updates lastMode and acts once: 1 opens the
                                       // radio page, 2 the CD page, and 3 sends key 54 down and
                                       // up; other modes change only lastMode.
                                       if (data[offset + 2] != this.lastMode) {
                                          this.lastMode = data[offset + 2];
                                          mode = this.lastMode;
                                          if (mode != 1) {
                                             if (mode != 2) {
                                                if (mode != 3) {
                                                   break modeHandling;
                                                }

                                                BusSender.sendKey(54, 0);
                                                BusSender.sendKey(54, 1);
                                                break modeHandling;
                                             }

                                             this.openCdPageFallback();
                                             break modeHandling;
                                          }

                                          this.openRadioPage();
                                          break modeHandling;
                                       }

                                       // When the mode is unchanged, modes 2 and 1 reopen their
                                       // page unless DataMain.sAppId is 11; the open helpers skip
                                       // the launch if the page is already on top.
                                       if (data[offset + 2] == 2 && DataMain.sAppId != 11) {
                                          this.openCdPageFallback();
                                          break modeHandling;
                                       }

                                       if (data[offset + 2] == 1 && DataMain.sAppId != 11) {
                                          this.openRadioPage();
                                          break modeHandling;
                                       }
                                    }
                                 }

                                 // The data is parsed on every frame 61, whether or not a page was
                                 // switched above.
                                 switch (data[offset + 2]) {
                                    case 1:
                                       // For mode 1, byte 3 selects the layout: 0 sends params 141
                                       // to 143, 1 sends six big-endian pairs from bytes 5 to 16
                                       // to params 144 to 149, and any other value sends nothing.
                                       int page = data[offset + 3];
                                       if (page != 0) {
                                          if (page == 1) {
                                             CanbusFactory.sendParam(144, (data[offset + 5] & 255) << 8 | data[offset + 6] & 255);
                                             CanbusFactory.sendParam(145, (data[offset + 7] & 255) << 8 | data[offset + 8] & 255);
                                             CanbusFactory.sendParam(146, (data[offset + 9] & 255) << 8 | data[offset + 10] & 255);
                                             CanbusFactory.sendParam(147, (data[offset + 11] & 255) << 8 | data[offset + 12] & 255);
                                             CanbusFactory.sendParam(148, (data[offset + 13] & 255) << 8 | data[offset + 14] & 255);
                                             CanbusFactory.sendParams(149, new int[]{(data[offset + 15] & 255) << 8 | data[offset + 16] & 255});
                                          }
                                          return;
                                       }

                                       CanbusFactory.sendParam(141, data[offset + 4] & 255);
                                       CanbusFactory.sendParam(142, data[offset + 5] & 255);
                                       CanbusFactory.sendParams(143, new int[]{(data[offset + 6] & 255) << 8 | data[offset + 7] & 255});
                                       return;
                                    case 2:
                                       // Mode 2 sends six flags from byte 3, two nibbles from byte
                                       // 4, then single bytes and one big-endian pair; bytes 6 and
                                       // 7 are not read.
                                       CanbusFactory.sendParams(151, new int[]{data[offset + 3] >> 5 & 1});
                                       CanbusFactory.sendParam(152, data[offset + 3] >> 4 & 1);
                                       CanbusFactory.sendParam(153, data[offset + 3] >> 3 & 1);
                                       CanbusFactory.sendParam(154, data[offset + 3] >> 2 & 1);
                                       CanbusFactory.sendParam(155, data[offset + 3] >> 1 & 1);
                                       CanbusFactory.sendParam(156, data[offset + 3] >> 0 & 1);
                                       CanbusFactory.sendParams(157, new int[]{data[offset + 4] >> 4 & 15});
                                       CanbusFactory.sendParam(158, data[offset + 4] >> 0 & 15);
                                       CanbusFactory.sendParam(159, data[offset + 5] & 255);
                                       CanbusFactory.sendParam(160, (data[offset + 8] & 255) << 8 | data[offset + 9] & 255);
                                       CanbusFactory.sendParam(161, data[offset + 10] & 255);
                                       CanbusFactory.sendParam(162, data[offset + 11] & 255);
                                       return;
                                    default:
                                       return;
                                 }
                              default:
                                 return;
                           }
                     }
               }
            } else {
               // The name is taken from the bytes at offset+2 up to offset+length-1, so length
               // counts the two header bytes; they are decoded with the platform default charset.
               CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
            }
         } else {
            // The two angle bytes go to sendSteerAngleSigned16 unsigned, together with true and
            // 4608.
            CanbusFactory.sendSteerAngleSigned16((data[offset + 2] & 255), (data[offset + 3] & 255), true, 4608);
         }
      } else {
         // Climate frame: bits 7, 6, 5, 3 and 2 of byte 2 go to params 10 to 14, and bits 7 to 5
         // of byte 3 go to params 18 to 20.
         CanbusFactory.sendParams(10, new int[]{data[offset + 2] >> 7 & 1});
         CanbusFactory.sendParam(11, data[offset + 2] >> 6 & 1);
         CanbusFactory.sendParam(12, data[offset + 2] >> 5 & 1);
         CanbusFactory.sendParam(13, data[offset + 2] >> 3 & 1);
         CanbusFactory.sendParam(14, data[offset + 2] >> 2 & 1);
         CanbusFactory.sendParams(18, new int[]{data[offset + 3] >> 7 & 1});
         CanbusFactory.sendParam(19, data[offset + 3] >> 6 & 1);
         CanbusFactory.sendParam(20, data[offset + 3] >> 5 & 1);
         int leftTemp = data[offset + 4] & 255;
         int rightTemp = data[offset + 5] & 255;
         // When the system property persist.fyt.reversetemp is true, the left and right
         // temperature bytes are swapped before decoding.
         boolean value =SystemProperties.getBoolean("persist.fyt.reversetemp", false);
         if(value)
         {
            leftTemp = data[offset + 5] & 255;
            rightTemp = data[offset + 4] & 255;
         }
         // Bit 0 of byte 6 chooses the decoding below and is also sent on its own as param 37.
         int unit = data[offset + 6] >> 0 & 1;
         // 0, 32 and 255 map to -2, -3 and -1 before the unit is checked. With unit 1, codes 1 to
         // 31 map to code*10+590 (10 gives 690). With unit 0, 1 to 29 map to code*5+175 (10 gives
         // 225) and 48 to 51 to 160 to 175; everything else maps to -1.
         switch (leftTemp) {
            case 0:
               CanbusFactory.sendParam(27, -2);
               break;
            case 32:
               CanbusFactory.sendParam(27, -3);
               break;
            case 255:
               CanbusFactory.sendParam(27, -1);
               break;
            default:
               if (unit == 1) {
                  if (leftTemp >= 1 && leftTemp <= 31) {
                     CanbusFactory.sendParam(27, (leftTemp * 10) + 590);
                  } else {
                     CanbusFactory.sendParam(27, -1);
                  }
               } else if (leftTemp >= 1 && leftTemp <= 29) {
                  CanbusFactory.sendParam(27, (leftTemp * 5) + 175);
               } else if (leftTemp >= 48 && leftTemp <= 51) {
                  CanbusFactory.sendParam(27, ((leftTemp - 48) * 5) + 160);
               } else {
                  CanbusFactory.sendParam(27, -1);
               }
               break;
         }

         // The right byte goes through the same rules into param 28.
         switch (rightTemp) {
            case 0:
               CanbusFactory.sendParam(28, -2);
               break;
            case 32:
               CanbusFactory.sendParam(28, -3);
               break;
            case 255:
               CanbusFactory.sendParam(28, -1);
               break;
            default:
               if (unit == 1) {
                  if (rightTemp >= 1 && rightTemp <= 31) {
                     CanbusFactory.sendParam(28, (rightTemp * 10) + 590);
                  } else {
                     CanbusFactory.sendParam(28, -1);
                  }
               } else if (rightTemp >= 1 && rightTemp <= 29) {
                  CanbusFactory.sendParam(28, (rightTemp * 5) + 175);
               } else if (rightTemp >= 48 && rightTemp <= 51) {
                  CanbusFactory.sendParam(28, ((rightTemp - 48) * 5) + 160);
               } else {
                  CanbusFactory.sendParam(28, -1);
               }
               break;
         }

         CanbusFactory.sendParam(65, data[offset + 6] >> 7 & 1);
         CanbusFactory.sendParam(16, data[offset + 6] >> 6 & 1);
         CanbusFactory.sendParam(34, data[offset + 6] >> 5 & 1);
         CanbusFactory.sendParam(76, data[offset + 6] >> 4 & 1);
         CanbusFactory.sendParam(37, data[offset + 6] >> 0 & 1);
         // Param 21 takes byte 8 whole, and byte 7 is not read.
         CanbusFactory.sendParam(21, data[offset + 8] & 255);
      }

   }

   @Override
   public void onRelease() {
      // Reverses onInit and also removes any pending tickTask, so no tick runs after release.
      this.stateTracker.removeTick();
      EventMain.NE_ACC_ON.removeNotify(this.startTask);
      BusSender.remove(this.tickTask);
   }

   /**
    * Starts the CD activity unless it is already the top activity. Any exception from the lookup
    * or the start is printed and swallowed, so a failed page switch does not stop frame parsing.
    */
   public final void openCdPage() {
      try {
         String topActivity = CanbusFactory.getTopActivityClassName();
         String target = "com.valdetra.carinfo.rzc.xima.LZ_Nissan08TeanaCd";
         if (!topActivity.equals(target)) {
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", target);
            intent.addCategory("android.intent.category.DEFAULT");
            // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which startActivity needs when it is
            // called from an application context rather than an Activity.
            intent.setFlags(268435456);
            App.getInstance().startActivity(intent);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void openCarinfoPage() {
      try {
         String topActivity = CanbusFactory.getTopActivityClassName();
         String target = "com.valdetra.carinfo.rzc.xima.LZ_Nissan08TeanaCarinfoAct";
         if (!topActivity.equals(target)) {
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", target);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setFlags(268435456);
            App.getInstance().startActivity(intent);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Opens the same CD activity as openCdPage; frame 61 uses this one for mode 2.
    */
   public final void openCdPageFallback() {
      try {
         String topActivity = CanbusFactory.getTopActivityClassName();
         String target = "com.valdetra.carinfo.rzc.xima.LZ_Nissan08TeanaCd";
         if (!topActivity.equals(target)) {
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", target);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setFlags(268435456);
            App.getInstance().startActivity(intent);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Opens the radio activity for mode 1 of frame 61, skipping the launch when it is already on
    * top.
    */
   public final void openRadioPage() {
      try {
         String topActivity = CanbusFactory.getTopActivityClassName();
         String target = "com.valdetra.carinfo.rzc.xima.LZ_Nissan08TeanaRadio";
         if (!topActivity.equals(target)) {
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", target);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setFlags(268435456);
            App.getInstance().startActivity(intent);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Sends the level as param 164 and as MCU sub-item 24, records it in currentLevel, and persists
    * it in slot 1 only when it differs from the stored value. When tickTask replays the stored
    * level, the values match, so nothing is rewritten.
    */
   public final void setLevel(int level) {
      CanbusFactory.sendParam(164, level);
      ToolkitDev.writeMcu(227, 198, 3, 24, level, 0);
      currentLevel = level;
      int stored = this.stateTracker.get(1, 0);
      int current = currentLevel;
      if (stored != current) {
         this.stateTracker.put(1, current);
      }

   }

   @Override
   public ModuleObject get(int id, int[] ints, float[] floats, String[] strings) {
      return null;
   }

   @Override
   public void register(IModuleCallback callback, int index, int mask) {
      // Accepts indexes 0 to 164; 164 is also the highest param id this module sends, through
      // setLevel.
      if (index >= 0 && index < 165) {
         ModuleCallbackList.update(callback, index, CanBusState.slotValues[index]);
      }

   }

   // No file of the tree holds this; written from its callers (command 4, no values: its target is not shown).
   private void trigger() {
   }
}
