/*
 * Dispatches each incoming bus frame on its first byte. Button frames become key events through
 * the two code tables, radar frames go to HandlerMain, and bitfield frames are split into numbered
 * params sent through CanbusFactory. cmd turns outgoing requests into MCU writes, and six values
 * pass through setters that publish and persist them. onInit subscribes turnOn to ACC-on and
 * queues timeTask; turnOn posts turnOff, whose runs count down a shared timer. onRelease undoes
 * every one of these registrations, so the two methods must stay paired.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import app.ToolkitApp;
import dev.ToolkitDev;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

/**
 * Parses incoming frames keyed by their first byte, turns button codes into key events through the
 * two tables, and forwards bitfields as numbered params. Six values are kept in mSph and
 * resent after event 1.
 */
public class ClimateCanbus extends BaseModule {
   /**
    * Static, so every instance shares these; each holds the last value given to its matching
    * setter.
    */
   public static int zone1Value;
   public static int zone2Value;
   public static int fanSpeedValue;
   public static int modeValue;
   public static int airflowValue;
   public static int recircValue;
   // received code -> key code, used by frame 33
   public int[][] codeMapA = new int[][]{{1, 7}, {2, 8}, {3, 4}, {4, 3}, {6, 13}, {7, 6}, {8, 12}, {9, 18}, {10, 26}, {13, 29}, {19, 31}, {20, 30}, {21, 29}};
   // received code -> key code, used by frame 41
   public int[][] codeMapB = new int[][]{{1, 21}, {2, 54}, {3, 18}, {4, 1}, {6, 3}, {7, 4}, {8, 5}, {9, 6}, {10, 0}, {11, 38}, {12, 1}, {13, 55}, {14, 8}, {15, 7}, {16, 30}, {17, 31}, {18, 29}, {19, 34}, {20, 35}, {21, 1}, {22, 11}, {48, 49}, {49, 40}, {50, 41}, {51, 42}, {52, 43}, {53, 44}, {54, 45}, {55, 46}, {56, 47}, {57, 48}, {58, 50}, {59, 51}};
   /**
    * Values persist under the class's simple name; get(slot, 0) yields 0 for a slot never written,
    * which is what a first resend applies.
    */
   public SharedPreferencesHelper mSph = new SharedPreferencesHelper(this.getClass().getSimpleName(), 32);
   /**
    * Slot numbers 1..6 match the mSph indexes the setters use.
    */
   public final int slot1 = 1;
   public final int slot2 = 2;
   public final int slot3 = 3;
   public final int slot4 = 4;
   public final int slot5 = 5;
   public final int slot6 = 6;
   /**
    * Last code seen in frame 33, masked to 0..255.
    */
   public int currentCode = 0;
   /**
    * Row of codeMapA for the last matched nonzero code; 255 means no key is waiting for its
    * state-1 event.
    */
   public int lastZoneIndex = 255;
   /**
    * Last code seen in frame 41, masked to 0..255.
    */
   public int currentCommand = 0;
   /**
    * Row of codeMapB waiting for its state-1 event, or 255 when none is.
    */
   public int currentIndex = 255;
   /**
    * Sends the local date and time to the MCU: year minus 2000 so it fits a byte, Time's
    * zero-based month plus 1, then day, hour, minute and a flag that is 1 for 12-hour display and
    * 0 for 24-hour.
    */
   public Runnable timeTask = new Runnable() {
      @Override
      public void run() {
         Time time = new Time(Time.getCurrentTimezone());
         time.setToNow();
         byte hourFormat;
         if(!DateFormat.is24HourFormat(App.getInstance())) {
            hourFormat = 1;
         } else {
            hourFormat = 0;
         }

         ToolkitDev.writeMcu(227, 198, 6, (byte)(time.year - 2000), (byte)(time.month + 1), (byte)time.monthDay, (byte)time.hour, (byte)time.minute, hourFormat);
      }
   };
   /**
    * Countdown shared by turnOn and turnOff; it is 5 at the start of each sequence.
    */
   public int timer;
   /**
    * Runs on each ACC-on notification; it posts turnOff and restarts the countdown at 5.
    */
   public Runnable turnOn = new Runnable() {
      @Override
      public void run() {
         BusSender.post(ClimateCanbus.this.turnOff);
         ClimateCanbus.this.timer = 5;
      }
   };
   // resends the current state while the counter runs down
   public Runnable turnOff = new Runnable() {
      @Override
      public void run() {
         // Decrement comes first, so from 5 the resend branch runs on values 4, 3, 2 and 1, and
         // the fifth run takes the else branch.
         ClimateCanbus.this.timer--;
         if(ClimateCanbus.this.timer > 0) {
            ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
            // Orientation 1 is Configuration.ORIENTATION_PORTRAIT, so portrait sends 1 and any
            // other orientation sends 0.
            if(App.getInstance().getResources().getConfiguration().orientation == 1) {
               ToolkitDev.writeMcu(227, 198, 3, 41, 1, 0);
            } else {
               ToolkitDev.writeMcu(227, 198, 3, 41, 0, 0);
            }

            // Only these three lockState values send anything, as 1, 0 and 2; any other value
            // skips the write.
            if(CanBusState.lockState == 122) {
               ToolkitDev.writeMcu(227, 198, 3, 43, 1, 0);
            } else if(CanBusState.lockState == 208) {
               ToolkitDev.writeMcu(227, 198, 3, 43, 0, 0);
            } else if(CanBusState.lockState == 252) {
               ToolkitDev.writeMcu(227, 198, 3, 43, 2, 0);
            }

            // Re-applies the six values persisted in mSph slots 1..6, defaulting to 0. Each
            // setter also republishes its param.
            ClimateCanbus module = ClimateCanbus.this;
            // Setters write mSph only on change, so feeding stored values back in never rewrites
            // storage, though each call still publishes its param.
            module.setZone1Value(module.mSph.get(1, 0));
            module = ClimateCanbus.this;
            module.setZone2Value(module.mSph.get(2, 0));
            module = ClimateCanbus.this;
            module.setFanSpeed(module.mSph.get(3, 0));
            module = ClimateCanbus.this;
            module.setMode(module.mSph.get(4, 0));
            module = ClimateCanbus.this;
            module.setAirflow(module.mSph.get(5, 0));
            module = ClimateCanbus.this;
            module.setRecirc(module.mSph.get(6, 0));
         } else {
            // Drops any pending turnOff and restores 5, so the next ACC-on starts a full
            // countdown.
            BusSender.remove(ClimateCanbus.this.turnOff);
            ClimateCanbus.this.timer = 5;
         }

      }
   };

   @Override
   public void onInit() {
      // Paired with removeTick in onRelease.
      this.mSph.addTick();
      this.settings.packages = new String[]{"com.valdetra.canbus"};
      this.settings.mode = 1;
      this.settings.type = 1;
      this.settings.flagL = 0;
      this.settings.flagG = 0;
      this.settings.flagO = 0;
      this.settings.orientationFlag = 1;
      // orientationFlag defaults to 1 and is cleared only when the screen is portrait at init
      // time.
      if(App.getInstance().getResources().getConfiguration().orientation == 1) {
         this.settings.orientationFlag = 0;
      }

      // Removed by the same Runnable in onRelease; a different instance would not unregister it.
      EventMain.NE_ACC_ON.addNotify(this.turnOn, 1);
      CanbusFactory.addToQueueJ(this.timeTask);
   }

   @Override
   public ModuleObject get(int type, int[] values, float[] floats, String[] strings) {
      // Every request returns null.
      return null;
   }

   @Override
   public void parseFrame(byte[] data, int offset, int length) {
      // Byte 0 selects the frame; no branch reads byte 1, and payloads start at offset + 2.
      byte command = data[offset];
      byte value;
      byte count;
      int index;
      switch(command) {
      case 33:
         // Byte 2 is the button code and byte 3 the state or repeat count.
         value = data[offset + 2];
         count = data[offset + 3];
         this.currentCode = value & 255;

         // find the entry for the received code; index stays at the length when none matches
         for(index = 0; index < this.codeMapA.length; ++index) {
            if(this.currentCode == this.codeMapA[index][0]) {
               if(this.currentCode != 0) {
                  this.lastZoneIndex = index;
               }
               break;
            }
         }

         // Codes 19 and 20 are steps: count state-0 events, then one state-1 event, go to key 31
         // or 30. With count 3 that is three sendKey(31, 0) calls, then sendKey(31, 1).
         switch(this.currentCode) {
         case 19:
            for(int i = 0; i < (count & 255); ++i) {
               BusSender.sendKey(31, 0);
            }

            BusSender.sendKey(31, 1);
            break;
         case 20:
            for(int i = 0; i < (count & 255); ++i) {
               BusSender.sendKey(30, 0);
            }

            BusSender.sendKey(30, 1);
            break;
         default:
            // Count 1 sends state 0 for the matched key. Count 0 sends state 1 for the row in
            // lastZoneIndex and then clears it. Counts above 1 do nothing here. Example: code 3
            // with count 1 matches row 2 and sends key 4 state 0. A later frame with code 0 and
            // count 0 matches nothing, so row 2 is kept and key 4 gets state 1.
            if(count == 1) {
               if(index < this.codeMapA.length) {
                  BusSender.sendKey(this.codeMapA[index][1], 0);
               }
            } else if(count == 0) {
               if(this.lastZoneIndex < this.codeMapA.length && this.lastZoneIndex != 255) {
                  BusSender.sendKey(this.codeMapA[this.lastZoneIndex][1], 1);
               }

               this.lastZoneIndex = 255;
            }
         }
         break;
      case 34:
         // Each byte goes through encodeDirection before reaching HandlerMain.
         HandlerMain.radarRl(CanbusState.encodeDirection(data[offset + 2] & 255));
         HandlerMain.radarRml(CanbusState.encodeDirection(data[offset + 3] & 255));
         HandlerMain.radarRmr(CanbusState.encodeDirection(data[offset + 4] & 255));
         HandlerMain.radarRr(CanbusState.encodeDirection(data[offset + 5] & 255));
         break;
      case 35:
         // Front sensor levels, bytes 2..5, masked to 0..255.
         int levelA = data[offset + 2] & 255;
         int levelB = data[offset + 3] & 255;
         int levelC = data[offset + 4] & 255;
         int levelD = data[offset + 5] & 255;
         // All four zero turns the radar view off. Otherwise it is raised only when a level
         // differs from the previous frame and DataMain.sHostBackcar is 0, so repeated identical
         // frames don't restart the countdown.
         if(levelA == 0 && levelB == 0 && levelC == 0 && levelD == 0) {
            HandlerMain.radar(0);
         } else if((CanbusState.RadarFl != levelA || CanbusState.RadarFml != levelB || CanbusState.RadarFmr != levelC || CanbusState.RadarFr != levelD) && DataMain.sHostBackcar == 0) {
            HandlerMain.radar(1);
            CanbusState.radarnum = 4;
            BusSender.post(CanbusState.countdownTask);
         }

         // Stored only after the comparison above, so the next frame is compared with this one.
         CanbusState.RadarFl = levelA;
         CanbusState.RadarFml = levelB;
         CanbusState.RadarFmr = levelC;
         CanbusState.RadarFr = levelD;
         HandlerMain.radarFl(CanbusState.encodeDirection(data[offset + 2] & 255));
         HandlerMain.radarFml(CanbusState.encodeDirection(data[offset + 3] & 255));
         HandlerMain.radarFmr(CanbusState.encodeDirection(data[offset + 4] & 255));
         HandlerMain.radarFr(CanbusState.encodeDirection(data[offset + 5] & 255));
         break;
      case 40:
         value = data[offset + 2];
         // reverseFlag swaps bits 6 and 7 between params 1 and 2. Value 0x40 with flag 0 gives
         // param 1 = 1 and param 2 = 0; with any other flag it gives param 1 = 0 and param 2 = 1.
         if(CanBusState.reverseFlag == 0) {
            CanbusFactory.sendParam(1, value >> 6 & 1);
            CanbusFactory.sendParam(2, value >> 7 & 1);
         } else {
            CanbusFactory.sendParam(1, value >> 7 & 1);
            CanbusFactory.sendParam(2, value >> 6 & 1);
         }

         CanbusFactory.sendParam(3, value >> 4 & 1);
         CanbusFactory.sendParam(4, value >> 5 & 1);
         CanbusFactory.sendParam(5, value >> 3 & 1);
         CanbusFactory.sendParam(0, value >> 2 & 1);
         break;
      case 41:
         value = data[offset + 2];
         count = data[offset + 3];
         // Same scheme as frame 33, but with codeMapB and its own pending row in currentIndex.
         this.currentCommand = value & 255;

         // find the entry for the received code; index stays at the length when none matches
         for(index = 0; index < this.codeMapB.length; ++index) {
            if(this.currentCommand == this.codeMapB[index][0]) {
               if(this.currentCommand != 0) {
                  this.currentIndex = index;
               }
               break;
            }
         }

         // Codes 14 to 17 are steps sent to keys 8, 7, 30 and 31, each as count state-0 events
         // followed by one state-1 event.
         switch(this.currentCommand) {
         case 14:
            for(int i = 0; i < (count & 255); ++i) {
               BusSender.sendKey(8, 0);
            }

            BusSender.sendKey(8, 1);
            break;
         case 15:
            for(int i = 0; i < (count & 255); ++i) {
               BusSender.sendKey(7, 0);
            }

            BusSender.sendKey(7, 1);
            break;
         case 16:
            for(int i = 0; i < (count & 255); ++i) {
               BusSender.sendKey(30, 0);
            }

            BusSender.sendKey(30, 1);
            break;
         case 17:
            for(int i = 0; i < (count & 255); ++i) {
               BusSender.sendKey(31, 0);
            }

            BusSender.sendKey(31, 1);
            break;
         default:
            // Masked here, while frame 33 compares the signed byte; the results agree for 0 and 1.
            int pressed = count & 255;
            int[][] keyMap = this.codeMapB;
            if(pressed == 1) {
               if(index < keyMap.length) {
                  BusSender.sendKey(keyMap[index][1], 0);
               }
            } else if(pressed == 0) {
               int last = this.currentIndex;
               if(last < keyMap.length && last != 255) {
                  BusSender.sendKey(this.codeMapB[last][1], 1);
               }

               this.currentIndex = 255;
            }
         }
         break;
      default:
         // This default sits above later cases, but Java matches by value, and the break after it
         // keeps control out of case 48. Commands other than 125 to 127 are ignored.
         switch(command) {
         case 125:
            // Low nibble of byte 3.
            CanbusFactory.sendParam(138, data[offset + 3] >> 0 & 15);
            break;
         case 126:
            // Bytes 5..7 form a big-endian 24-bit value, with masks removing sign extension: 0x01,
            // 0x02, 0x03 gives 66051.
            CanbusFactory.sendParam(139, data[offset + 5] << 16 & 16711680 | data[offset + 6] << 8 & '\uff00' | data[offset + 7] & 255);
            int high = data[offset + 10];
            int low = data[offset + 11];
            // Bytes 10 and 11 form a big-endian 16-bit value: 0x12, 0x34 gives 4660.
            CanbusFactory.sendParam(140, new int[]{high << 8 & '\uff00' | low & 255});
            break;
         case 127:
            // length counts the two header bytes, so the name is every byte after them, decoded
            // with the platform default charset.
            String name = new String(data, offset + 2, length - 2);
            CanbusFactory.setDisplayName(name);
         }
         break;
      case 48:
         // Bytes 2 and 3 are passed unmasked; the helper combines them.
         CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], true, 540);
         break;
      case 37:
         // Bits 7, 6, 5, 3 and 2 of byte 2 become params 10 to 14; bits 4, 1 and 0 are not read.
         CanbusFactory.sendParam(10, new int[]{data[offset + 2] >> 7 & 1});
         CanbusFactory.sendParam(11, data[offset + 2] >> 6 & 1);
         CanbusFactory.sendParam(12, data[offset + 2] >> 5 & 1);
         CanbusFactory.sendParam(13, data[offset + 2] >> 3 & 1);
         CanbusFactory.sendParam(14, data[offset + 2] >> 2 & 1);
         CanbusFactory.sendParam(18, new int[]{data[offset + 3] >> 7 & 1});
         CanbusFactory.sendParam(19, data[offset + 3] >> 6 & 1);
         CanbusFactory.sendParam(20, data[offset + 3] >> 5 & 1);
         // slots 27/28 and 29/30 are swapped when persist.fyt.reversetemp is set
         if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
            // The raw values 0 and 255 are sent as -2 and -3. Values 1..254 pass through
            // unchanged.
            if((data[offset + 4] & 255) == 0) {
               CanbusFactory.sendParam(28, -2);
            } else if((data[offset + 4] & 255) == 255) {
               CanbusFactory.sendParam(28, -3);
            } else {
               CanbusFactory.sendParam(28, data[offset + 4] & 255);
            }

            if((data[offset + 5] & 255) == 0) {
               CanbusFactory.sendParam(27, -2);
            } else if((data[offset + 5] & 255) == 255) {
               CanbusFactory.sendParam(27, -3);
            } else {
               CanbusFactory.sendParam(27, data[offset + 5] & 255);
            }
         } else {
            if((data[offset + 4] & 255) == 0) {
               CanbusFactory.sendParam(27, -2);
            } else if((data[offset + 4] & 255) == 255) {
               CanbusFactory.sendParam(27, -3);
            } else {
               CanbusFactory.sendParam(27, data[offset + 4] & 255);
            }

            if((data[offset + 5] & 255) == 0) {
               CanbusFactory.sendParam(28, -2);
            } else if((data[offset + 5] & 255) == 255) {
               CanbusFactory.sendParam(28, -3);
            } else {
               CanbusFactory.sendParam(28, data[offset + 5] & 255);
            }
         }

         // Only bits 7, 6, 5 and 0 of byte 6 are read.
         CanbusFactory.sendParam(65, new int[]{data[offset + 6] >> 7 & 1});
         CanbusFactory.sendParam(16, data[offset + 6] >> 6 & 1);
         CanbusFactory.sendParam(15, data[offset + 6] >> 5 & 1);
         CanbusFactory.sendParam(37, data[offset + 6] >> 0 & 1);
         // Byte 7 carries two nibbles: 0x52 gives 5 from the high nibble and 2 from the low one,
         // and the property decides which param gets each.
         if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
            CanbusFactory.sendParam(30, new int[]{data[offset + 7] >> 4 & 15});
            CanbusFactory.sendParam(29, data[offset + 7] >> 0 & 15);
         } else {
            CanbusFactory.sendParam(29, new int[]{data[offset + 7] >> 4 & 15});
            CanbusFactory.sendParam(30, data[offset + 7] >> 0 & 15);
         }

         // Byte 8 is sent raw, as 0..255.
         CanbusFactory.sendParam(21, data[offset + 8] & 255);
         break;
      case 56:
         // Bytes 2..22 map in order to params 98..118, one whole byte each.
         CanbusFactory.sendParam(98, data[offset + 2] & 255);
         CanbusFactory.sendParam(99, data[offset + 3] & 255);
         CanbusFactory.sendParam(100, data[offset + 4] & 255);
         CanbusFactory.sendParam(101, data[offset + 5] & 255);
         CanbusFactory.sendParam(102, data[offset + 6] & 255);
         CanbusFactory.sendParam(103, data[offset + 7] & 255);
         CanbusFactory.sendParam(104, data[offset + 8] & 255);
         CanbusFactory.sendParam(105, data[offset + 9] & 255);
         CanbusFactory.sendParam(106, data[offset + 10] & 255);
         CanbusFactory.sendParam(107, data[offset + 11] & 255);
         CanbusFactory.sendParam(108, data[offset + 12] & 255);
         CanbusFactory.sendParam(109, data[offset + 13] & 255);
         CanbusFactory.sendParam(110, data[offset + 14] & 255);
         CanbusFactory.sendParam(111, data[offset + 15] & 255);
         CanbusFactory.sendParam(112, data[offset + 16] & 255);
         CanbusFactory.sendParam(113, data[offset + 17] & 255);
         CanbusFactory.sendParam(114, data[offset + 18] & 255);
         CanbusFactory.sendParam(115, data[offset + 19] & 255);
         CanbusFactory.sendParam(116, data[offset + 20] & 255);
         CanbusFactory.sendParam(117, data[offset + 21] & 255);
         CanbusFactory.sendParam(118, data[offset + 22] & 255);
         // Two-bit fields use mask 3, so they range 0..3.
         CanbusFactory.sendParam(119, new int[]{data[offset + 23] >> 6 & 3});
         CanbusFactory.sendParam(120, data[offset + 23] >> 5 & 1);
         CanbusFactory.sendParam(121, data[offset + 23] >> 4 & 1);
         CanbusFactory.sendParam(122, data[offset + 23] >> 3 & 1);
         CanbusFactory.sendParam(123, data[offset + 23] >> 1 & 3);
         CanbusFactory.sendParam(124, data[offset + 23] >> 0 & 1);
         CanbusFactory.sendParam(125, new int[]{data[offset + 24] >> 7 & 1});
         CanbusFactory.sendParam(126, data[offset + 24] >> 5 & 3);
         CanbusFactory.sendParam(127, data[offset + 24] >> 4 & 1);
         CanbusFactory.sendParam(128, data[offset + 24] >> 3 & 1);
         CanbusFactory.sendParam(129, data[offset + 24] >> 2 & 1);
         CanbusFactory.sendParam(130, data[offset + 24] >> 1 & 1);
         CanbusFactory.sendParam(131, data[offset + 24] >> 0 & 1);
         CanbusFactory.sendParam(132, new int[]{data[offset + 25] >> 6 & 3});
         CanbusFactory.sendParam(133, data[offset + 25] >> 5 & 1);
         CanbusFactory.sendParam(134, data[offset + 25] >> 4 & 1);
         CanbusFactory.sendParam(135, data[offset + 25] >> 3 & 1);
         CanbusFactory.sendParam(136, data[offset + 25] >> 2 & 1);
         // Bit 2 of byte 25 is published twice, as params 136 and 1013.
         CanbusFactory.sendParam(1013, data[offset + 25] >> 2 & 1);
         CanbusFactory.sendParam(137, data[offset + 25] >> 1 & 1);
         // Bit 0 of byte 25 is not a param; it drives setArmBackCar.
         if((data[offset + 25] >> 0 & 1) == 1) {
            CanbusFactory.setArmBackCar(1);
         } else {
            CanbusFactory.setArmBackCar(0);
         }

         CanbusFactory.sendParam(141, new int[]{data[offset + 26] >> 7 & 1});
         CanbusFactory.sendParam(142, data[offset + 26] >> 6 & 1);
         CanbusFactory.sendParam(143, data[offset + 26] >> 5 & 1);
         CanbusFactory.sendParam(144, data[offset + 26] >> 4 & 1);
         CanbusFactory.sendParam(145, data[offset + 26] >> 3 & 1);
         CanbusFactory.sendParam(146, data[offset + 26] >> 2 & 1);
         CanbusFactory.sendParam(147, data[offset + 26] >> 1 & 1);
         CanbusFactory.sendParam(148, data[offset + 26] >> 0 & 1);
         // Only bit 7 of byte 27 is read.
         CanbusFactory.sendParam(149, data[offset + 27] >> 7 & 1);
         break;
      case 57:
         // Byte 2 picks the target param, 151, 152 or 153; any other selector sends nothing.
         if(data[offset + 2] == 0) {
            CanbusFactory.sendParam(151, data[offset + 3] & 255);
         } else if(data[offset + 2] == 1) {
            CanbusFactory.sendParam(152, data[offset + 3] & 255);
         } else if(data[offset + 2] == 2) {
            CanbusFactory.sendParam(153, data[offset + 3] & 255);
         }
      }

   }

   @Override
   public void cmd(int type, int[] values, float[] floats, String[] strings) {
      // Type 0 routes on values[0]. Key 54 goes to setZone1Value and key 56 to setZone2Value,
      // whose setters write the MCU themselves. Keys 57 and 58 store through a setter picked by
      // values[1]. Any other key is forwarded raw.
      int key;
      switch(type) {
      case 0:
         key = values[0];
         if(key != 54) {
            if(key != 56) {
               switch(key) {
               case 57:
                  if(values[1] == 1) {
                     this.setFanSpeed(values[2]);
                  } else {
                     this.setMode(values[2]);
                  }

                  // A value of 0 is still stored and published, but it is not sent to the MCU.
                  if(values[2] != 0) {
                     ToolkitDev.writeMcu(227, 198, 3, values[0], values[1], values[2]);
                  }
                  break;
               case 58:
                  if(values[1] == 1) {
                     this.setAirflow(values[2]);
                  } else {
                     this.setRecirc(values[2]);
                  }

                  if(values[2] != 0) {
                     ToolkitDev.writeMcu(227, 198, 3, values[0], values[1], values[2]);
                  }
                  break;
               default:
                  ToolkitDev.writeMcu(227, 198, 3, values[0], values[1], values[2]);
                  break;
               }
            } else {
               this.setZone2Value(values[1]);
            }
         } else {
            this.setZone1Value(values[1]);
         }
         break;
      case 1:
         // Types 1, 2 and 3 each forward two values under a different second command byte: 130,
         // 134 or 199.
         ToolkitDev.writeMcu(227, 130, 2, values[0], values[1]);
         return;
      case 2:
         ToolkitDev.writeMcu(227, 134, 2, values[0], values[1]);
         return;
      case 3:
         ToolkitDev.writeMcu(227, 199, 2, values[0], values[1]);
         return;
      default:
         // Type 1005 needs at least one value. Key 16 sends a two-step sequence and key 17 a
         // single write; other keys do nothing.
         if(type == 1005 && values != null && values.length > 0) {
            key = values[0];
            if(key != 16) {
               if(key == 17) {
                  ToolkitDev.writeMcu(227, 198, 2, 47, 0);
               }
            } else {
               // press and release
               ToolkitDev.writeMcu(227, 199, 2, 38, 1);
               // The 100 ms sleep blocks the calling thread between the two writes.
               ToolkitApp.threadSleep(100L);
               ToolkitDev.writeMcu(227, 199, 2, 38, 0);
            }
         }
      }
   }

   @Override
   public void register(IModuleCallback buffer, int id, int flags) {
      // Ids 0..158 get their current slot value at once; the bound includes params 150 to 158, the
      // highest the setters publish. Other ids are ignored.
      if(id >= 0 && id < 159) {
         ModuleCallbackList.update(buffer, id, CanBusState.slotValues[id]);
      }

   }

   @Override
   public void onRelease() {
      // Reverses each registration made in onInit, and also drops a pending turnOff so no resend
      // runs after release.
      this.mSph.removeTick();
      EventMain.NE_ACC_ON.removeNotify(this.turnOn);
      BusSender.remove(this.turnOff);
      CanbusFactory.removeFromQueueJ(this.timeTask);
   }

   /**
    * Each setter stores the value, publishes it as a param, and writes mSph only when the
    * value changed. The zone setters also send key 54 or 56 to the MCU.
    */
   public final void setZone2Value(int value) {
      zone2Value = value;
      ToolkitDev.writeMcu(227, 198, 3, 56, value, 0);
      CanbusFactory.sendParam(154, value);
      // The comparison skips the delayed write when the value is unchanged, which is the case on
      // every turnOff resend.
      if(this.mSph.get(2, 0) != zone2Value) {
         this.mSph.putDelay(2, zone2Value);
      }

   }

   /**
    * Slot 3, param 155.
    */
   public final void setFanSpeed(int value) {
      fanSpeedValue = value;
      CanbusFactory.sendParam(155, value);
      // Persisted only when different from what mSph holds.
      if(this.mSph.get(3, 0) != fanSpeedValue) {
         this.mSph.putDelay(3, fanSpeedValue);
      }

   }

   /**
    * Slot 5, param 157.
    */
   public final void setAirflow(int value) {
      airflowValue = value;
      CanbusFactory.sendParam(157, value);
      // Persisted only when different from what mSph holds.
      if(this.mSph.get(5, 0) != airflowValue) {
         this.mSph.putDelay(5, airflowValue);
      }

   }

   /**
    * Slot 1, param 150; unlike the non-zone setters it also sends key 54 with the value to the
    * MCU.
    */
   public final void setZone1Value(int value) {
      zone1Value = value;
      ToolkitDev.writeMcu(227, 198, 3, 54, value, 0);
      CanbusFactory.sendParam(150, value);
      // Persisted only when different from what mSph holds.
      if(this.mSph.get(1, 0) != zone1Value) {
         this.mSph.putDelay(1, zone1Value);
      }

   }

   /**
    * Slot 6, param 158.
    */
   public final void setRecirc(int value) {
      recircValue = value;
      CanbusFactory.sendParam(158, value);
      // Persisted only when different from what mSph holds.
      if(this.mSph.get(6, 0) != recircValue) {
         this.mSph.putDelay(6, recircValue);
      }

   }

   /**
    * Slot 4, param 156.
    */
   public final void setMode(int value) {
      modeValue = value;
      CanbusFactory.sendParam(156, value);
      // Persisted only when different from what mSph holds.
      if(this.mSph.get(4, 0) != modeValue) {
         this.mSph.putDelay(4, modeValue);
      }

   }
}
