/*
 * Turns frames handed to parseFrame, keyed by the id in byte 1, into CanbusFactory slot updates,
 * radar levels, text and BusSender key events, and turns cmd requests into ToolkitDev.writeMcu
 * writes through three small helpers. onInit queues syncTime, sends one setting, fills the module
 * config and, when the bus is enabled, ties resetCounters to the ACC-on event; onRelease takes
 * these back. State carried between calls is the key row held between press and release frames,
 * the last knob counts from frame 34, and the static level mirrored in mSph slot 1.
 * CanBusState.lockState is read on every call rather than kept, so a change to it affects the next
 * frame.
 */
package module.canbus;

import app.canbus.*;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;
import module.main.HandlerMain;
import module.main.EventMain;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import dev.ToolkitDev;
import module.canbus.analysis.TypeWC2_Data;

/**
 * Decodes incoming bus frames into CanbusFactory slots and key events, and turns sendValues
 * commands into outgoing settings. A lockState of 1 switches the key table, the time format and
 * several decodings.
 */
public class CAR_0282_WC2_MingJueRuiTeng extends BaseModule {
   public final int variant = 1;
   /**
    * The store is named after the runtime class's simple name; only slot 1 is used here, holding
    * the level that setLevel writes and onInit reads back.
    */
   public SharedPreferencesHelper mSph = new SharedPreferencesHelper(this.getClass().getSimpleName(), 32);
   /**
    * Written only by setLevel; being static, it holds one value for all instances, and each call
    * to setLevel overwrites it.
    */
   public static int level;
   /**
    * Row index of the key held via frame 17. 255 means none, and the field starts at 255.
    */
   public int TemCanKey = 255;
   /**
    * Row index of the key held via frame 33. It starts at 255, meaning none.
    */
   public int pendingIndex = 255;
   /**
    * Last key code from byte 4 of frame 17, masked to 0 to 255 before the table lookup.
    */
   public int CanKey;
   /**
    * Key code from frame 33 with bit 7 forced on, so it always lies between 128 and 255.
    */
   public int CanKey2;
   /**
    * Rows are {code from the bus, key sent through BusSender}. The first row whose code matches
    * wins. This table is used unless lockState is 1.
    */
   public int[][] KeyCanKeyTable = new int[][]{
      {1, 7},
      {2, 8},
      {3, 12},
      {4, 13},
      {5, 18},
      {6, 26},
      {7, -1},
      {8, 3},
      {9, 4},
      {10, -1},
      {11, 2},
      {64, 1},
      {129, 25},
      {130, 3},
      {131, 4},
      {134, 6},
      {137, 12},
      {160, 1},
      {171, 5},
      {172, 2},
      {175, 5}
   };
   /**
    * Used in place of KeyCanKeyTable when lockState is 1, with the same row layout.
    */
   public int[][] KeyCanKeyTable2 = new int[][]{
      {1, 7},
      {2, 8},
      {3, 12},
      {4, 13},
      {5, 18},
      {6, 26},
      {8, 3},
      {9, 4},
      {11, 2},
      {24, 2},
      {134, 6},
      {137, 12},
      {144, 16},
      {160, 1},
      {171, 5},
      {203, 21}
   };

   @Override
   public void onInit() {
      // Sent on every init, before the time sync is queued.
      this.sendSettingPair(36, 7, 13);
      // onRelease passes this same instance to removeFromQueueJ, which is why the task is kept in
      // a field rather than created here.
      CanbusFactory.addToQueueJ(this.syncTime);
      if (CanBusState.isEnabled()) {
         // The counters are reset only when the bus is enabled; onRelease cancels this task.
         EventMain.NE_ACC_ON.addNotify(this.resetCounters, 1);
      }

      // Only lockState 1 turns off the extra and sync flags and restores the saved level.
      if (CanBusState.lockState != 1) {
         // cfg is only a local alias of this.settings, so these writes change the module's config
         // object itself. Both branches set the same package list and door and air flags and
         // differ only in mExistTempOut and mExistRotating.
         ModuleConfig cfg = this.settings;
         cfg.packages = new String[]{"com.valdetra.canbus"};
         cfg.mExistDoor = 1;
         cfg.mExistAir = 1;
         cfg.mExistTempOut = 1;
         cfg.mExistRotating = 1;
      } else {
         ModuleConfig cfg = this.settings;
         cfg.packages = new String[]{"com.valdetra.canbus"};
         cfg.mExistDoor = 1;
         cfg.mExistAir = 1;
         cfg.mExistTempOut = 0;
         cfg.mExistRotating = 0;
         // Restores the level from mSph slot 1, defaulting to 0, and setLevel resends it to the
         // bus.
         this.mSph.addTick();
         // The value comes from slot 1 itself, so setLevel finds it equal to the stored one and
         // skips putDelay; it still updates slot 185 and sends group 126. The addTick above is
         // matched by removeTick in onRelease.
         setLevel(this.mSph.get(1, 0));
      }
   }

   /**
    * The value already held in slot cmd is pushed to the caller at once through
    * ModuleCallbackList.update, so a new listener receives it without waiting for the next frame.
    */
   @Override
   public void register(IModuleCallback request, int cmd, int mask) {
      // Commands outside 0 to 186 are ignored, and mask is not used.
      if (cmd >= 0 && cmd < 187) {
         ModuleCallbackList.update(request, cmd, CanBusState.slotValues[cmd]);
      }
   }

   @Override
   public ModuleObject get(int cmd, int[] data, float[] dataf, String[] datas) {
      // Always returns null; this module answers no state queries.
      return null;
   }

   /**
    * Commands 1 to 9 go through sendSetting, 10 to 21, 23 and 24 through sendSettingPair with
    * groups 106 to 108, 22 through sendExtendedSetting or setLevel, and 25 and 26 call writeMcu
    * directly; any other command number falls through the switch and sends nothing. An input of 5
    * for command 3, for example, becomes 1 in the caller's array and goes out as setting 4 with
    * value 1.
    */
   @Override
   public void cmd(int cmd, int[] intValues, float[] floatValues, String[] datas) {
      // Most cases send any nonzero input as 1 and write that 1 back into the caller's array. A
      // null or too-short array sends nothing.
      switch (cmd) {
         case 1:
            if (intValues != null && intValues.length > 0) {
               if (intValues[0] != 0) {
                  intValues[0] = 1;
               }
               this.sendSetting(2, intValues[0]);
            }
            break;
         // Uses setting 2 like case 1, so the two commands share one setting number and differ
         // only in the value sent.
         case 2:
            if (intValues != null && intValues.length > 0) {
               // Sends 255 whatever the input, but still needs a non-empty array.
               this.sendSetting(2, 255);
            }
            break;
         case 3:
            if (intValues != null && intValues.length > 0) {
               if (intValues[0] != 0) {
                  intValues[0] = 1;
               }
               this.sendSetting(4, intValues[0]);
            }
            break;
         case 4:
            if (intValues != null && intValues.length > 0) {
               if (intValues[0] != 0) {
                  intValues[0] = 1;
               }
               this.sendSetting(5, intValues[0]);
            }
            break;
         case 5:
            if (intValues != null && intValues.length > 0) {
               if (intValues[0] != 0) {
                  intValues[0] = 1;
               }
               this.sendSetting(6, intValues[0]);
            }
            break;
         case 6:
            if (intValues != null && intValues.length > 0) {
               if (intValues[0] != 0) {
                  intValues[0] = 1;
               }
               this.sendSetting(7, intValues[0]);
            }
            break;
         // Like case 2, the input value is ignored and 255 is sent, here for setting 15.
         case 7:
            if (intValues != null && intValues.length > 0) {
               this.sendSetting(15, 255);
            }
            break;
         case 8:
            if (intValues != null && intValues.length > 0) {
               // Here 0 is sent as 1 and any other value as 2.
               if (intValues[0] == 0) {
                  this.sendSetting(11, 1);
               } else {
                  this.sendSetting(11, 2);
               }
            }
            break;
         // Unlike the 0-or-1 cases, the caller's array is left as it was; only the value sent is
         // mapped, to 1 for zero and 2 for anything else.
         case 9:
            if (intValues != null && intValues.length > 0) {
               if (intValues[0] == 0) {
                  this.sendSetting(12, 1);
               } else {
                  this.sendSetting(12, 2);
               }
            }
            break;
         // Cases 10 to 12 use group 106 with settings 6, 3 and 7, case 13 uses group 107 with
         // setting 8, and cases 14 to 19 use group 108 with settings 3 to 8 in order.
         case 10:
            if (intValues != null && intValues.length > 0) {
               if (intValues[0] != 0) {
                  intValues[0] = 1;
               }
               this.sendSettingPair(106, 6, intValues[0]);
            }
            break;
         case 11:
            if (intValues != null && intValues.length > 0) {
               if (intValues[0] != 0) {
                  intValues[0] = 1;
               }
               this.sendSettingPair(106, 3, intValues[0]);
            }
            break;
         case 12:
            if (intValues != null && intValues.length > 0) {
               if (intValues[0] != 0) {
                  intValues[0] = 1;
               }
               this.sendSettingPair(106, 7, intValues[0]);
            }
            break;
         case 13:
            if (intValues != null && intValues.length > 0) {
               if (intValues[0] != 0) {
                  intValues[0] = 1;
               }
               this.sendSettingPair(107, 8, intValues[0]);
            }
            break;
         case 14:
            if (intValues != null && intValues.length > 0) {
               if (intValues[0] != 0) {
                  intValues[0] = 1;
               }
               this.sendSettingPair(108, 3, intValues[0]);
            }
            break;
         case 15:
            if (intValues != null && intValues.length > 0) {
               if (intValues[0] != 0) {
                  intValues[0] = 1;
               }
               this.sendSettingPair(108, 4, intValues[0]);
            }
            break;
         case 16:
            if (intValues != null && intValues.length > 0) {
               if (intValues[0] != 0) {
                  intValues[0] = 1;
               }
               this.sendSettingPair(108, 5, intValues[0]);
            }
            break;
         case 17:
            if (intValues != null && intValues.length > 0) {
               if (intValues[0] != 0) {
                  intValues[0] = 1;
               }
               this.sendSettingPair(108, 6, intValues[0]);
            }
            break;
         case 18:
            if (intValues != null && intValues.length > 0) {
               if (intValues[0] != 0) {
                  intValues[0] = 1;
               }
               this.sendSettingPair(108, 7, intValues[0]);
            }
            break;
         case 19:
            if (intValues != null && intValues.length > 0) {
               if (intValues[0] != 0) {
                  intValues[0] = 1;
               }
               this.sendSettingPair(108, 8, intValues[0]);
            }
            break;
         // Cases 20, 21, 23 and 24 pass the value through without forcing it to 0 or 1, so only
         // the byte cast in sendSettingPair limits it: 260 goes out as 4.
         case 20:
            if (intValues != null && intValues.length > 0) {
               this.sendSettingPair(108, 9, intValues[0]);
            }
            break;
         case 21:
            if (intValues != null && intValues.length > 0) {
               this.sendSettingPair(108, 10, intValues[0]);
            }
            break;
         case 22:
            // Needs three values. Setting 4 goes through setLevel instead, so it is also stored
            // and reported, and it uses group 126 rather than intValues[0].
            if (intValues != null && intValues.length > 2) {
               // For {106, 2, 1} this writes group 106, then 13 and 0, then setting 2 and value 1.
               // For {0, 4, 3}, setLevel(3) runs and the first value is ignored.
               if (intValues[1] == 4) {
                  this.setLevel(intValues[2]);
               } else {
                  this.sendExtendedSetting(intValues[0], intValues[1], intValues[2]);
               }
            }
            break;
         case 23:
            if (intValues != null && intValues.length > 0) {
               this.sendSettingPair(108, 11, intValues[0]);
            }
            break;
         case 24:
            if (intValues != null && intValues.length > 0) {
               this.sendSettingPair(108, 12, intValues[0]);
            }
            break;
         case 25:
            if (intValues != null && intValues.length > 1) {
               // The values are not cast to bytes here, unlike in the helpers below; case 26 uses
               // the same layout as sendSetting.
               ToolkitDev.writeMcu(227, 2, 58, intValues[0], intValues[1]);
            }
            break;
         case 26:
            if (intValues != null && intValues.length > 1) {
               ToolkitDev.writeMcu(227, 2, 59, intValues[0], intValues[1]);
            }
      }
   }

   /**
    * The byte casts keep only the low 8 bits, so 300 is sent as 44.
    */
   public final void sendSetting(int setting, int value) {
      // In every writeMcu call here the second argument is one less than the number of bytes that
      // follow it: 2 here before three bytes, 4 in sendExtendedSetting before five, and 10 in
      // syncTime before eleven.
      ToolkitDev.writeMcu(227, 2, 59, (byte)setting, (byte)value);
   }

   /**
    * Identical to sendSetting except that the group byte is a parameter, so sendSetting(s, v)
    * writes the same bytes as sendSettingPair(59, s, v).
    */
   public final void sendSettingPair(int group, int setting, int value) {
      ToolkitDev.writeMcu(227, 2, (byte)group, (byte)setting, (byte)value);
   }

   /**
    * Always places 13 and 0 between the group and the setting.
    */
   public final void sendExtendedSetting(int group, int setting, int value) {
      // setLevel(3), for example, ends up here with group 126 and writes 227, 4, 126, 13, 0, 4, 3.
      ToolkitDev.writeMcu(227, 4, (byte)group, 13, 0, (byte)setting, (byte)value);
   }

   /**
    * Sets the static level, which is shared by every instance, reports it on slot 185 and sends it
    * under group 126 before persisting it.
    */
   public final void setLevel(int level) {
      // The parameter shadows the static field, so the class name is needed to write the field
      // rather than reassign the parameter.
      CAR_0282_WC2_MingJueRuiTeng.level = level;
      CanbusFactory.update(185, level);
      sendExtendedSetting(126, 4, level);
      // Persist the level only when it differs from the stored one
      int mSph = this.mSph.get(1, 0);
      // Reads back the value just stored, so i equals the parameter; the compare is against what
      // mSph held before this call.
      int i = CAR_0282_WC2_MingJueRuiTeng.level;
      if (mSph != i) {
         this.mSph.putDelay(1, i);
      }
   }

   // Maps a raw level from the bus to the display scale; unknown values give 10
   public static int mapLevel(int raw) {
      // Raw 1 to 7 map to 0, 1, 3, 5, 6, 7 and 9, so 2, 4 and 8 never come out; raw 4 gives 5, and
      // 0 or anything above 7 gives 10.
      switch (raw) {
         case 1:
            return 0;
         case 2:
            return 1;
         case 3:
            return 3;
         case 4:
            return 5;
         case 5:
            return 6;
         case 6:
            return 7;
         case 7:
            return 9;
         default:
            return 10;
      }
   }

   /**
    * Each call here mirrors one made in onInit; removeTick and removeNotify are called whatever
    * lockState and the enabled state were at init.
    */
   @Override
   public void onRelease() {
      this.mSph.removeTick();
      CanbusFactory.removeFromQueueJ(this.syncTime);
      EventMain.NE_ACC_ON.removeNotify(this.resetCounters);
   }

   /**
    * Queued in onInit and removed in onRelease.
    */
   public Runnable syncTime = new Runnable() {
      @Override
      public void run() {
         // Built for the current default timezone; setToNow then fills the fields read below with
         // the local wall-clock time.
         Time time = new Time(Time.getCurrentTimezone());
         time.setToNow();
         // Reads the 12 or 24 hour setting from the application context on every run, so a change
         // shows up at the next sync.
         boolean is24Hour = DateFormat.is24HourFormat(App.getInstance());
         int time12or24 = is24Hour ? 1 : 0;
         if (CanBusState.lockState == 1) {
            // In lockState 1, only hour and minute are sent and the date fields are zeros.
            ToolkitDev.writeMcu(227, 10, -53, 0, time.hour, time.minute, 0, 0, time12or24, 0, 0, 0, 0);
         } else {
            // Time.month is 0-based, hence the +1. The year goes out as an offset from 2000 cast
            // to a byte. The flag after the minute is 1 for 24-hour format.
            ToolkitDev.writeMcu(227, 10, -53, (byte)(time.year - 2000), time.month + 1, time.monthDay, time.hour, time.minute, time12or24, 0, 0, 0, 0);
         }
      }
   };

   /**
    * Byte offset+1 is the frame id and payloads start at offset+2; every branch reads fixed
    * positions, and length is read only by the text frame. Most branches return when done; only
    * frame 53 and the text frame go on to the shared status decoding at the end.
    */
   @Override
   public void parseFrame(byte[] buf, int offset, int length) {
      byte frameId = buf[offset + 1];
      // Bytes compare as signed values, so ids above 127 must be written as negatives; every frame
      // except the text frame is decoded in this branch.
      if (frameId != -16) {
         // Only single flag bits are taken, reading each byte from its high bit down; each of
         // slots 143 to 152 ends as 0 or 1.
         if (frameId == 63) {
            int byte2 = buf[offset + 2] & 255;
            int byte3 = buf[offset + 3] & 255;
            int byte4 = buf[offset + 4] & 255;
            int byte5 = buf[offset + 5] & 255;
            // This holds the same byte as byte4; only its bit 7 is used, for slot 152.
            int byte4High = buf[offset + 4] & 255;
            CanbusFactory.update(143, byte2 >> 5 & 1);
            CanbusFactory.update(144, byte2 >> 4 & 1);
            CanbusFactory.update(145, byte2 >> 3 & 1);
            CanbusFactory.update(146, byte2 >> 2 & 1);
            CanbusFactory.update(147, byte3 >> 4 & 1);
            CanbusFactory.update(148, byte4 >> 6 & 1);
            CanbusFactory.update(149, byte4 >> 4 & 1);
            CanbusFactory.update(150, byte5 >> 7 & 1);
            CanbusFactory.update(151, byte5 >> 6 & 1);
            CanbusFactory.update(152, byte4High >> 7 & 1);
            return;
         }

         // Bytes 2 to 5 feed the four rear radar calls in order, each through mapLevel, so raw 7
         // is shown as 9. When the bus is not enabled the frame is dropped without touching any
         // slot.
         if (frameId == 65) {
            if (CanBusState.isEnabled()) {
               HandlerMain.radarRl(mapLevel(buf[offset + 2] & 255));
               HandlerMain.radarRml(mapLevel(buf[offset + 3] & 255));
               HandlerMain.radarRmr(mapLevel(buf[offset + 4] & 255));
               HandlerMain.radarRr(mapLevel(buf[offset + 5] & 255));
            }
            return;
         }

         // A byte 3 of 90 splits into 5 for slot 121 and 10 for slot 122.
         if (frameId == 112) {
            int byte2 = buf[offset + 2] & 255;
            int byte3 = buf[offset + 3] & 255;
            CanbusFactory.update(119, byte2 >> 7 & 1);
            CanbusFactory.update(120, byte2 >> 6 & 1);
            // Byte 3 is split into its high and low nibbles, 0 to 15 each.
            CanbusFactory.update(121, byte3 >> 4 & 15);
            CanbusFactory.update(122, byte3 & 15);
            return;
         }

         // Byte 4 holds the key code and byte 5 the state; a nonzero state is a press and zero a
         // release. Outside lockState 1, pressing code 64 matches row 11, sends key 1 with 0 and
         // keeps 11 in TemCanKey; a later release frame with code 0 matches nothing but still
         // sends key 1 with 1 from the kept row, then resets TemCanKey to 255.
         if (frameId == 17) {
            if (CanBusState.isEnabled()) {
               byte keyCode = buf[offset + 4];
               byte keyState = buf[offset + 5];
               this.CanKey = keyCode & 255;
               // If no row matches, i ends equal to the table length, which the press branch
               // checks before indexing.
               int i;
               if (CanBusState.lockState == 1) {
                  for (i = 0; i < this.KeyCanKeyTable2.length; i++) {
                     if (this.CanKey == this.KeyCanKeyTable2[i][0]) {
                        // Neither table holds a row with code 0, so this test is always true once
                        // a row has matched.
                        if (this.CanKey != 0) {
                           this.TemCanKey = i;
                        }
                        break;
                     }
                  }

                  // A press with an unmatched code sends nothing and leaves TemCanKey at the row
                  // of the last matched code.
                  if ((keyState & 255) != 0) {
                     if (i < this.KeyCanKeyTable2.length) {
                        BusSender.sendKey(this.KeyCanKeyTable2[i][1], 0);
                     }
                  } else {
                     // On release the remembered index is used even when the current code matched
                     // no row; it is then cleared to 255, meaning no key held.
                     if (this.TemCanKey < this.KeyCanKeyTable2.length && this.TemCanKey != 255) {
                        BusSender.sendKey(this.KeyCanKeyTable2[this.TemCanKey][1], 1);
                     }

                     this.TemCanKey = 255;
                  }
               } else {
                  for (i = 0; i < this.KeyCanKeyTable.length; i++) {
                     if (this.CanKey == this.KeyCanKeyTable[i][0]) {
                        if (this.CanKey != 0) {
                           this.TemCanKey = i;
                        }
                        break;
                     }
                  }

                  if ((keyState & 255) != 0) {
                     if (i < this.KeyCanKeyTable.length) {
                        BusSender.sendKey(this.KeyCanKeyTable[i][1], 0);
                     }
                  } else {
                     if (this.TemCanKey < this.KeyCanKeyTable.length && this.TemCanKey != 255) {
                        BusSender.sendKey(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                     }

                     this.TemCanKey = 255;
                  }
               }

               // Runs for every enabled frame 17, press or release, passing byte 9 before byte 8;
               // these are bytes the key decoding above does not read.
               CanbusFactory.updateTrack(buf[offset + 9], buf[offset + 8], true, 540);
            }
            return;
         }

         // flags is a signed byte, so shifts fill from the left with its sign bit, but the mask of
         // 1 keeps only the bit wanted: a byte of -128 still gives 1 for bit 7. Slot 0 takes bit
         // 2, after the other five slots.
         if (frameId == 18) {
            byte flags = buf[offset + 4];
            // A nonzero reverseFlag swaps which of bits 7 and 6 feeds slots 1 and 2.
            if (CanBusState.reverseFlag == 0) {
               CanbusFactory.update(1, flags >> 7 & 1);
               CanbusFactory.update(2, flags >> 6 & 1);
            } else {
               CanbusFactory.update(1, flags >> 6 & 1);
               CanbusFactory.update(2, flags >> 7 & 1);
            }

            CanbusFactory.update(3, flags >> 5 & 1);
            CanbusFactory.update(4, flags >> 4 & 1);
            CanbusFactory.update(5, flags >> 3 & 1);
            CanbusFactory.update(0, flags >> 2 & 1);
            return;
         }

         // Byte 2 is the code and byte 3 the state. Raw 6 becomes 134 and matches the row giving
         // key 6 in both tables; raw 43 becomes 171 and gives key 5 in both.
         if (frameId == 33) {
            if (CanBusState.isEnabled()) {
               byte keyState = buf[offset + 3];
               // Bit 7 is forced on, so this frame only matches table rows whose code is 128 or
               // above: a raw 2 becomes 130.
               this.CanKey2 = buf[offset + 2] & 255 | 128;
               // Same lookup as frame 17, but the held row is tracked in pendingIndex.
               int i;
               if (CanBusState.lockState == 1) {
                  for (i = 0; i < this.KeyCanKeyTable2.length; i++) {
                     if (this.CanKey2 == this.KeyCanKeyTable2[i][0]) {
                        if (this.CanKey2 != 0) {
                           this.pendingIndex = i;
                        }
                        break;
                     }
                  }

                  if ((keyState & 255) != 0) {
                     if (i < this.KeyCanKeyTable2.length) {
                        BusSender.sendKey(this.KeyCanKeyTable2[i][1], 0);
                     }
                  } else {
                     if (this.pendingIndex < this.KeyCanKeyTable2.length && this.pendingIndex != 255) {
                        BusSender.sendKey(this.KeyCanKeyTable2[this.pendingIndex][1], 1);
                     }

                     this.pendingIndex = 255;
                  }
               } else {
                  for (i = 0; i < this.KeyCanKeyTable.length; i++) {
                     if (this.CanKey2 == this.KeyCanKeyTable[i][0]) {
                        if (this.CanKey2 != 0) {
                           this.pendingIndex = i;
                        }
                        break;
                     }
                  }

                  if ((keyState & 255) != 0) {
                     if (i < this.KeyCanKeyTable.length) {
                        BusSender.sendKey(this.KeyCanKeyTable[i][1], 0);
                     }
                  } else {
                     if (this.pendingIndex < this.KeyCanKeyTable.length && this.pendingIndex != 255) {
                        BusSender.sendKey(this.KeyCanKeyTable[this.pendingIndex][1], 1);
                     }

                     this.pendingIndex = 255;
                  }
               }
            }
            return;
         }

         // Byte 2 picks the knob and byte 3 is a running count; the difference from the last
         // count, not the count itself, sets how many presses go out. A step from 127 to -128 is
         // read as 255 steps down, since both are signed bytes.
         if (frameId == 34) {
            if (CanBusState.isEnabled()) {
               byte knob = buf[offset + 2];
               // count stays a signed byte, so differences are taken on values from -128 to 127.
               byte count = buf[offset + 3];
               // Knob 1 drives the front counter and knob 2 the rear one; any other knob value is
               // dropped without touching either counter.
               if (knob != 1) {
                  if (knob != 2) {
                     return;
                  }

                  // Turn the change of the rear counter into repeated key presses
                  if (count != this.rearCount) {
                     if (count > this.rearCount) {
                        // Each step of difference becomes one press with state 0, then a single
                        // state 1 follows: a change from 3 to 5 sends key 31 twice, then once with
                        // 1.
                        for (int step = 0; step < count - this.rearCount; step++) {
                           BusSender.sendKey(31, 0);
                        }

                        BusSender.sendKey(31, 1);
                     } else if (count < this.rearCount) {
                        // Going down uses key 30 the same way: one state 0 press per step, then
                        // one state 1.
                        for (int step = 0; step < this.rearCount - count; step++) {
                           BusSender.sendKey(30, 0);
                        }

                        BusSender.sendKey(30, 1);
                     }

                     // Stored only after the presses are sent, so the next frame is measured from
                     // this count.
                     this.rearCount = count;
                  }
                  return;
               }

               // Turn the change of the front counter into repeated key presses
               if (count != this.frontCount) {
                  // The front knob uses key 7 going up and key 8 going down. Right after
                  // resetCounters the base is 0, so a first count of 3 sends key 7 three times and
                  // then once with state 1.
                  if (count > this.frontCount) {
                     for (int step = 0; step < count - this.frontCount; step++) {
                        BusSender.sendKey(7, 0);
                     }

                     BusSender.sendKey(7, 1);
                  } else if (count < this.frontCount) {
                     for (int step = 0; step < this.frontCount - count; step++) {
                        BusSender.sendKey(8, 0);
                     }

                     BusSender.sendKey(8, 1);
                  }

                  this.frontCount = count;
                  return;
               }
            }
            return;
         }

         // Bytes 2 to 9 go to slots 159 to 166 unchanged, one byte per slot, each 0 to 255.
         if (frameId == 119) {
            int byte2 = buf[offset + 2] & 255;
            int byte3 = buf[offset + 3] & 255;
            int byte4 = buf[offset + 4] & 255;
            int byte5 = buf[offset + 5] & 255;
            int byte6 = buf[offset + 6] & 255;
            int byte7 = buf[offset + 7] & 255;
            int byte8 = buf[offset + 8] & 255;
            int byte9 = buf[offset + 9] & 255;
            CanbusFactory.update(159, byte2);
            CanbusFactory.update(160, byte3);
            CanbusFactory.update(161, byte4);
            CanbusFactory.update(162, byte5);
            CanbusFactory.update(163, byte6);
            CanbusFactory.update(164, byte7);
            CanbusFactory.update(165, byte8);
            CanbusFactory.update(166, byte9);
            return;
         }

         if (frameId == 120) {
            int byte4 = buf[offset + 4] & 255;
            int byte9 = buf[offset + 9] & 255;
            // Each slot combines one flag from byte 4, moved to bit 8 (value 256), with bits from
            // byte 9: byte 4 = 4 and byte 9 = 8 give 256 | 2 = 258 for slot 167.
            CanbusFactory.update(167, (byte4 & 4) << 6 | byte9 >> 2 & 3);
            CanbusFactory.update(168, (byte4 & 2) << 7 | byte9 >> 1 & 1);
            CanbusFactory.update(169, (byte4 & 1) << 8 | byte9 & 1);
            // Here bits 6 and 7 of byte 9 give 0 to 3 and bit 5 of byte 4 adds 256; a byte 9 of
            // 192 and a byte 4 of 32 give 259.
            CanbusFactory.update(182, 3 & byte9 >> 6 | (byte4 & 32) << 3);
            CanbusFactory.update(183, (byte4 & 16) << 4 | byte9 >> 5 & 1);
            CanbusFactory.update(184, byte9 >> 4 & 1 | (byte4 & 8) << 5);
            return;
         }

         // Ids 49 to 54 are matched here and 101 to 103 in the nested switch; any id not handled
         // anywhere returns without writing a slot.
         switch (frameId) {
            case 49: {
               int byte2 = buf[offset + 2] & 255;
               int byte3 = buf[offset + 3] & 255;
               // Among the slots taken from bytes 2 to 5, only slot 11 and slot 186 depend on
               // lockState; slots 10, 12 to 14, 16 and 65 always come from the same bits.
               CanbusFactory.update(10, byte2 >> 6 & 1);
               // In lockState 1, slot 11 comes from bit 6 of byte 3; otherwise it comes from bit 0
               // of byte 2.
               if (CanBusState.lockState == 1) {
                  CanbusFactory.update(11, byte3 >> 6 & 1);
               } else {
                  CanbusFactory.update(11, byte2 >> 0 & 1);
               }

               CanbusFactory.update(12, byte3 >> 4 & 1);
               CanbusFactory.update(13, byte3 >> 3 & 1);
               CanbusFactory.update(14, byte3 >> 2 & 1);
               int byte4 = buf[offset + 4] & 255;
               CanbusFactory.update(16, byte4 >> 5 & 1);
               CanbusFactory.update(65, byte4 >> 4 & 1);
               // Slot 186 is refreshed only when lockState is 0.
               if (CanBusState.lockState == 0) {
                  int byte5 = buf[offset + 5] & 255;
                  if (byte5 == 254) {
                     CanbusFactory.update(186, -2);
                  } else if (byte5 == 255) {
                     CanbusFactory.update(186, -3);
                  } else {
                     // Half steps offset by 40, kept in tenths: raw 100 gives (50 - 40) * 10 =
                     // 100. The values 254 and 255 are passed on as -2 and -3.
                     CanbusFactory.update(186, (int)(((double)byte5 * 0.5 - 40.0) * 10.0));
                  }
               }

               byte argv = 0;
               byte argv2 = 0;
               byte argv3 = 0;
               byte argv4 = 0;
               // Byte 6 picks the mode, and the four flags below go to slots 49, 19, 20 and 18.
               // Modes 2 and 11 set the same single flag, and mode 14 sets three at once.
               int mode = buf[offset + 6] & 255;
               // Each mode sets a fixed combination of the four flags; modes 4 and 7 to 10, and
               // any unlisted value, leave all four at 0.
               switch (mode) {
                  case 1:
                     argv = 1;
                     break;
                  case 2:
                     argv4 = 1;
                     break;
                  case 3:
                     argv3 = 1;
                     break;
                  case 4:
                  case 7:
                  case 8:
                  case 9:
                  case 10:
                  default:
                     break;
                  case 5:
                     argv2 = 1;
                     argv3 = 1;
                     break;
                  case 6:
                     argv2 = 1;
                     break;
                  case 11:
                     argv4 = 1;
                     break;
                  case 12:
                     argv3 = 1;
                     argv4 = 1;
                     break;
                  case 13:
                     argv2 = 1;
                     argv4 = 1;
                     break;
                  case 14:
                     argv2 = 1;
                     argv3 = 1;
                     argv4 = 1;
                     break;
               }

               // All four slots are written on every frame 49, so a mode that sets no flag clears
               // any flag an earlier frame had set.
               CanbusFactory.update(49, argv);
               CanbusFactory.update(19, argv2);
               CanbusFactory.update(20, argv3);
               CanbusFactory.update(18, argv4);
               int windLevel = buf[offset + 7] & 255;
               // windLevel comes from a masked byte, so it is never negative; it is capped at 8
               // for this source and at 7 for all others.
               if (CanBusState.lastSource == 131354) {
                  if (windLevel >= 0) {
                     if (windLevel > 8) {
                        windLevel = 8;
                     }
                  } else {
                     windLevel = 0;
                  }
               } else if (windLevel >= 0) {
                  if (windLevel > 7) {
                     windLevel = 7;
                  }
               } else {
                  windLevel = 0;
               }

               CanbusFactory.update(21, windLevel);
               // Bytes 8 and 9 are the two temperature bytes decoded below; in lockState 1 only
               // byte 8 is used.
               int xb = buf[offset + 8] & 255;
               int xc = buf[offset + 9] & 255;
               // In lockState 1, byte 8 goes out raw and slot 28 is left unchanged.
               if (CanBusState.lockState == 1) {
                  CanbusFactory.update(27, xb);
               } else {
                  // With this property set, the two temperature bytes are swapped before decoding;
                  // it is read only when lockState is not 1.
                  if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                     xb = buf[offset + 9] & 255;
                     xc = buf[offset + 8] & 255;
                  }

                  if (xb == 254) {
                     CanbusFactory.update(27, -2);
                  } else if (xb == 255) {
                     CanbusFactory.update(27, -3);
                  } else {
                     // Half steps in tenths without an offset: raw 44 gives 220.
                     CanbusFactory.update(27, (int)((double)xb * 0.5 * 10.0));
                  }

                  if (xc == 254) {
                     CanbusFactory.update(28, -2);
                  } else if (xc == 255) {
                     CanbusFactory.update(28, -3);
                  } else {
                     // Same scaling as slot 27, so raw 50 gives 250.
                     CanbusFactory.update(28, (int)((double)xc * 0.5 * 10.0));
                  }
               }

               if (CanBusState.isEnabled()) {
                  // Reads byte 13, so this frame must carry at least 14 bytes from offset.
                  TypeWC2_Data.CarTemperature(buf[offset + 13] & 255);
               }
               return;
            }
            case 50: {
               // Big-endian 16-bit values: bytes 1 and 44 give 300.
               int first = (buf[offset + 4] & 255) << 8 | buf[offset + 5] & 255;
               int second = (buf[offset + 6] & 255) << 8 | buf[offset + 7] & 255;
               int byte8 = buf[offset + 8] & 255;
               int byte9 = buf[offset + 9] & 255;
               int byte10 = buf[offset + 10] & 255;
               CanbusFactory.update(123, first);
               CanbusFactory.update(124, second);
               CanbusFactory.update(125, byte8);
               CanbusFactory.update(126, byte9);
               CanbusFactory.update(127, byte10);
               return;
            }
            // Only the top four bits of byte 5 are read; slots 128 to 131 take bits 7 down to 4.
            case 51: {
               int byte5 = buf[offset + 5] & 255;
               CanbusFactory.update(128, byte5 >> 7 & 1);
               CanbusFactory.update(129, byte5 >> 6 & 1);
               CanbusFactory.update(130, byte5 >> 5 & 1);
               CanbusFactory.update(131, byte5 >> 4 & 1);
               return;
            }
            case 52: {
               int byte24 = buf[offset + 24] & 255;
               // 24-bit big-endian value from bytes 6 to 8. This frame reads up to byte 24, so it
               // needs 25 bytes from offset.
               CanbusFactory.update(153, (buf[offset + 6] & 255) << 16 | (buf[offset + 7] & 255) << 8 | buf[offset + 8] & 255);
               // Bytes 9 and 10 form a 16-bit value for slot 154, and bytes 14 and 15 one for slot
               // 155; bytes 11 to 13, 16 to 18 and 21 to 23 are not read.
               CanbusFactory.update(154, (buf[offset + 9] & 255) << 8 | buf[offset + 10] & 255);
               CanbusFactory.update(155, (buf[offset + 14] & 255) << 8 | buf[offset + 15] & 255);
               // Bytes 19 and 20 are combined the same big-endian way, so 2 and 1 give 513, before
               // being wrapped in the array.
               int[] values = new int[1];
               int high = (buf[offset + 19] & 255) << 8;
               values[0] = buf[offset + 20] & 255 | high;
               // Slot 156 is given a one-element array rather than a plain int.
               CanbusFactory.update(156, values);
               // A byte 24 of 6 gives 1 for slot 157 from bit 2 and 2 for slot 158 from bits 0 and
               // 1.
               CanbusFactory.update(157, byte24 >> 2 & 1);
               CanbusFactory.update(158, byte24 & 3);
               return;
            }
            case 53:
               // Breaking here rather than returning lets frame 53 reach the decoding at the end
               // of this method; a return would leave slots 175 to 180 unset for it.
               break;
            // Byte 2 is spread over slots 132 to 139 from bit 7 down to bit 0; from byte 3 only
            // bits 7, 6 and 3 are read.
            case 54: {
               int byte2 = buf[offset + 2] & 255;
               int byte3 = buf[offset + 3] & 255;
               CanbusFactory.update(132, byte2 >> 7 & 1);
               CanbusFactory.update(133, byte2 >> 6 & 1);
               CanbusFactory.update(134, byte2 >> 5 & 1);
               CanbusFactory.update(135, byte2 >> 4 & 1);
               CanbusFactory.update(136, byte2 >> 3 & 1);
               CanbusFactory.update(137, byte2 >> 2 & 1);
               CanbusFactory.update(138, byte2 >> 1 & 1);
               CanbusFactory.update(139, byte2 >> 0 & 1);
               CanbusFactory.update(140, byte3 >> 7 & 1);
               CanbusFactory.update(141, byte3 >> 6 & 1);
               CanbusFactory.update(142, byte3 >> 3 & 1);
               return;
            }
            default:
               switch (frameId) {
                  // Bits 6, 5 and 2 of byte 2 go to slots 99 to 101, and bits 6, 4 and 2 of byte 3
                  // to slots 102 to 104.
                  case 101: {
                     int byte2 = buf[offset + 2] & 255;
                     int byte3 = buf[offset + 3] & 255;
                     CanbusFactory.update(99, byte2 >> 6 & 1);
                     CanbusFactory.update(100, byte2 >> 5 & 1);
                     CanbusFactory.update(101, byte2 >> 2 & 1);
                     CanbusFactory.update(102, byte3 >> 6 & 1);
                     CanbusFactory.update(103, byte3 >> 4 & 1);
                     CanbusFactory.update(104, byte3 >> 2 & 1);
                     return;
                  }
                  // Only bit 0 of byte 2 and bit 7 of byte 5 are read, into slots 105 and 106.
                  case 102: {
                     int byte2 = buf[offset + 2] & 255;
                     int byte5 = buf[offset + 5] & 255;
                     CanbusFactory.update(105, byte2 >> 0 & 1);
                     CanbusFactory.update(106, byte5 >> 7 & 1);
                     return;
                  }
                  // Bits 5 down to 0 of byte 2 go to slots 107 to 112 and bits 5 down to 0 of byte
                  // 3 to slots 113 to 118; the top two bits of each byte are handled after these.
                  case 103: {
                     int byte2 = buf[offset + 2] & 255;
                     int byte3 = buf[offset + 3] & 255;
                     CanbusFactory.update(107, byte2 >> 5 & 1);
                     CanbusFactory.update(108, byte2 >> 4 & 1);
                     CanbusFactory.update(109, byte2 >> 3 & 1);
                     CanbusFactory.update(110, byte2 >> 2 & 1);
                     CanbusFactory.update(111, byte2 >> 1 & 1);
                     CanbusFactory.update(112, byte2 >> 0 & 1);
                     CanbusFactory.update(113, byte3 >> 5 & 1);
                     CanbusFactory.update(114, byte3 >> 4 & 1);
                     CanbusFactory.update(115, byte3 >> 3 & 1);
                     CanbusFactory.update(116, byte3 >> 2 & 1);
                     CanbusFactory.update(117, byte3 >> 1 & 1);
                     CanbusFactory.update(118, byte3 >> 0 & 1);
                     // Slots 168 and 169 are also written by frame 120, so the frame that arrives
                     // last decides their value.
                     CanbusFactory.update(168, byte3 >> 6 & 1);
                     CanbusFactory.update(169, byte3 >> 7 & 1);
                     // The top two bits of byte 2 go to slots 173 and 174, bit 6 before bit 7, the
                     // same order used for slots 168 and 169 from byte 3.
                     CanbusFactory.update(173, byte2 >> 6 & 1);
                     CanbusFactory.update(174, byte2 >> 7 & 1);
                     return;
                  }
                  default:
                     return;
               }
         }
      } else {
         // length counts from offset, so the two header bytes are skipped; the text is decoded
         // with the platform default charset, and the same bytes are then also read as status bits
         // below.
         CanbusFactory.updateText(new String(buf, offset + 2, length - 2));
      }

      // Frame 53 and the text frame both end up decoding these status bits
      int byte2 = buf[offset + 2] & 255;
      int byte3 = buf[offset + 3] & 255;
      int byte4 = buf[offset + 4] & 255;
      int byte6 = buf[offset + 6] & 255;
      CanbusFactory.update(178, byte2 >> 7 & 1);
      // Slots 175 and 176 take two-bit fields from the top and bottom of byte 4, so 193 gives 3
      // and 1; the other four slots take single bits from bytes 2, 3 and 6.
      CanbusFactory.update(175, byte4 >> 6 & 3);
      CanbusFactory.update(179, byte2 >> 4 & 1);
      CanbusFactory.update(176, byte4 >> 0 & 3);
      CanbusFactory.update(180, byte3 >> 1 & 1);
      CanbusFactory.update(177, byte6 >> 3 & 1);
   }

   /**
    * Last counter values seen in frame 34, set back to 0 by resetCounters.
    */
   public int frontCount = 0;
   public int rearCount = 0;
   /**
    * Tied to the ACC-on event in onInit only when the bus was enabled then; after it runs, the
    * next frame 34 is measured from 0 for both knobs.
    */
   public Runnable resetCounters = new Runnable() {
      @Override
      public void run() {
         frontCount = 0;
         rearCount = 0;
      }
   };
}
