/*
 * Decodes frames from a vehicle bus adapter and writes command frames back. parseFrame picks a
 * branch from the first byte of each frame. These branches turn key codes into Dispatcher flags
 * and unpack bit fields into CarParams values and CarDisplay levels. sendValues, sendZone and
 * three Runnables send frames out through CanWriter.send. onInit registers the Runnables with
 * StateEvents and the CarParams queue, and onRelease undoes each of those registrations. zone is
 * shared: frame 30 sets it, and both sendZone and the temperature formula read it. countdown is
 * shared by retryTask, countdownTask and frame 113.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import common.CarCommon;
import common.Dispatcher;
import control.ControlState;
import control.KeyHandler;
import ipc.BusBuffer;
import ipc.CanResult;
import link.CanWriter;
import remote.Callbacks;
import state.CarDisplay;
import state.StateEvents;
import state.SystemState;

public class ClimateClockModule extends BaseModule {
   /**
    * Last sent time in whole seconds. It starts at -1 so the first run of timeSyncTask always
    * sends.
    */
   public long lastTime;
   public int modeValue;
   /**
    * Rows of {incoming key code, flag passed to Dispatcher.sendFlag}, searched in order by
    * parseFrame frame type 1.
    */
   public int[][] codeTable;
   public int stateValue;
   /**
    * Rows of {incoming code, flag}, used the same way as codeTable by frame type 2.
    */
   public int[][] stateTable;
   /**
    * 0 when the system uses 24-hour format, 1 otherwise. It starts at -1, so the first run never
    * matches.
    */
   public int hourFormat;
   /**
    * Row of codeTable from the last press, used on release. 255 means no key is held. It starts at
    * the int default 0, not 255.
    */
   public int lastIndex;
   public int stateIndex;
   public Runnable timeSyncTask;
   public int zone;
   public Runnable refreshTask;
   /**
    * Counts down from 5 on each countdownTask run. Frame 113 sets it to 0, so the next run falls
    * into the final branch.
    */
   public byte countdown;
   public Runnable retryTask;
   public Runnable countdownTask;

   public ClimateClockModule() {
      this.modeValue = 0;
      this.codeTable = new int[][]{{1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 2}, {7, 12}, {8, 3}, {9, 4}, {13, 29}, {16, 3}, {17, 4}, {18, 13}, {19, 18}};
      this.stateValue = 0;
      this.stateTable = new int[][]{{1, 7}, {2, 8}, {3, 0}, {4, 1}};
      this.lastTime = -1L;
      this.hourFormat = -1;
      // Sends date and time whenever the second or the 12/24-hour setting changes
      this.timeSyncTask = new Runnable() {
         public Time time;

         @Override
         public void run() {
            this.time = new Time(Time.getCurrentTimezone());
            this.time.setToNow();
            // The time is cut to whole seconds, so several calls within one second send only once
            // unless the hour format changes.
            long now = this.time.toMillis(false) / 1000L;
            int hour12 = DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1;
            if (ClimateClockModule.this.lastTime != now || ClimateClockModule.this.hourFormat != hour12) {
               ClimateClockModule.this.lastTime = now;
               ClimateClockModule.this.hourFormat = hour12;
               byte hour = (byte)this.time.hour;
               byte minute = (byte)this.time.minute;
               // Month is 0-based in Time, so one is added. For example, Time.month 0 is sent as
               // 1.
               CanWriter.send(227, -104, 6, (byte)this.time.year - 2000, (byte)(this.time.month + 1), (byte)this.time.monthDay, hour, minute, hour12);
            }
         }
      };
      this.zone = 0;
      this.refreshTask = new Runnable() {
         @Override
         public void run() {
            ClimateClockModule.this.sendZone(SystemState.sourceMode);
         }
      };
      this.countdown = 5;
      this.retryTask = new Runnable() {
         @Override
         public void run() {
            // The countdown task is posted before countdown is reset to 5, so it starts from a
            // full count.
            Dispatcher.post(ClimateClockModule.this.countdownTask);
            ClimateClockModule.this.countdown = 5;
         }
      };
      this.countdownTask = new Runnable() {
         @Override
         public void run() {
            // Pre-decrement: from 5, this branch sends the repeat frame on runs with countdown 4,
            // 3, 2 and 1. On the run where the value reaches 0 or below, the final branch runs
            // instead. After frame 113 sets countdown to 0, the next run gives -1 and goes
            // straight to the final branch.
            if (--ClimateClockModule.this.countdown > 0) {
               CanWriter.send(227, 129, 1, 1);
            } else {
               // Only lockState values 104 and 105 send a closing frame. Any other value skips the
               // send but still cancels the task and resets the count.
               if (BusState.lockState == 104) {
                  CanWriter.send(227, 130, 1, 0);
               } else if (BusState.lockState == 105) {
                  CanWriter.send(227, 130, 1, 1);
               }

               Dispatcher.cancel(ClimateClockModule.this.countdownTask);
               ClimateClockModule.this.countdown = 5;
            }
         }
      };
   }

   @Override
   public void onInit() {
      // Settings are filled before the listeners are added. Each listener and queue entry added
      // here is removed in onRelease.
      this.settings.packages = new String[]{"com.valdetra.canbus"};
      this.settings.priority = 1;
      this.settings.flags = 1;
      this.settings.timeout = 0;
      this.settings.layer = 1;
      this.settings.enabled = 1;
      StateEvents.timeEvents.addListener(this.retryTask, 1);
      CarParams.addToQueueJ(this.timeSyncTask);
      StateEvents.sourceEvents.addListener(this.refreshTask, 1);
      this.settings.orientation = 1;
      // Configuration.orientation 1 is portrait, and in that case settings.orientation is set to
      // 0.
      if (App.getInstance().getResources().getConfiguration().orientation == 1) {
         this.settings.orientation = 0;
      }

   }

   @Override
   public void sendValues(int cmd, int[] ints, float[] floats, String[] strings) {
      // Each cmd sends one two-byte frame. Commands 0, 2 and 3 pass ints[0] and ints[1] through.
      // Command 1 replaces the second value with a flag derived from SystemState.sourceMode. Any
      // other cmd sends nothing.
      switch(cmd) {
      case 0:
         CanWriter.send(227, 232, 2, ints[0], ints[1]);
         break;
      case 1:
         int source = 0;
         if (SystemState.sourceMode == 1) {
            source = 1;
         }

         CanWriter.send(227, 134, 2, ints[0], source);
         break;
      case 2:
         CanWriter.send(227, 160, 2, ints[0], ints[1]);
         break;
      case 3:
         CanWriter.send(227, 168, 2, ints[0], ints[1]);
      }

   }

   @Override
   public void parseFrame(byte[] data, int offset, int length) {
      byte type = data[offset];
      if (type == 1) {
         byte code = data[offset + 2];
         byte pressed = data[offset + 3];
         this.modeValue = code & 255;

         int index;
         // If no row matches, index ends equal to codeTable.length. The checks below use that
         // value to skip the press.
         for(index = 0; index < this.codeTable.length; ++index) {
            if (this.modeValue == this.codeTable[index][0]) {
               if (this.modeValue != 0) {
                  this.lastIndex = index;
               }
               break;
            }
         }

         int action = pressed & 255;
         // Press (1) sends the matched flag with 0. Release (0) sends the remembered row's flag
         // with 1 and clears lastIndex to 255. For example, code 3 pressed gives row 2 and
         // sendFlag(4, 0), and the later release gives sendFlag(4, 1).
         if (action == 1) {
            if (index < this.codeTable.length) {
               Dispatcher.sendFlag(this.codeTable[index][1], 0);
            }
         } else if (action == 0) {
            if (this.lastIndex < this.codeTable.length && this.lastIndex != 255) {
               Dispatcher.sendFlag(this.codeTable[this.lastIndex][1], 1);
            }

            this.lastIndex = 255;
         }
      } else if (type == 2) {
         byte code = data[offset + 2];
         byte pressed = data[offset + 3];
         this.stateValue = code & 255;

         int index;
         for(index = 0; index < this.stateTable.length; ++index) {
            if (this.stateValue == this.stateTable[index][0]) {
               if (this.stateValue != 0) {
                  this.stateIndex = index;
               }
               break;
            }
         }

         // Under lockState 104 every state code is handled as a key. Under 105, codes 1 and 2 are
         // handled as keys only when ControlState.active is non-zero, and then they issue
         // KeyHandler command -4. Other lockState values ignore the frame after the table search.
         if (BusState.lockState == 104) {
            int action = pressed & 255;
            if (action == 1) {
               if (index < this.stateTable.length) {
                  Dispatcher.sendFlag(this.stateTable[index][1], 0);
               }
            } else if (action == 0) {
               if (this.stateIndex < this.stateTable.length && this.stateIndex != 255) {
                  Dispatcher.sendFlag(this.stateTable[this.stateIndex][1], 1);
               }

               this.stateIndex = 255;
            }
         } else if (BusState.lockState == 105) {
            if (this.stateValue != 1 && this.stateValue != 2) {
               int action = pressed & 255;
               if (action == 1) {
                  if (index < this.stateTable.length) {
                     Dispatcher.sendFlag(this.stateTable[index][1], 0);
                  }
               } else if (action == 0) {
                  if (this.stateIndex < this.stateTable.length && this.stateIndex != 255) {
                     Dispatcher.sendFlag(this.stateTable[this.stateIndex][1], 1);
                  }

                  this.stateIndex = 255;
               }
            } else if (ControlState.active != 0) {
               KeyHandler.handleKeyCommand(-4);
            }
         }
      } else {
         switch(type) {
         case 3: {
            int status = data[offset + 2];
            int modes = data[offset + 3];
            int extra = data[offset + 4];
            int leftTemp = data[offset + 5];
            int rightTemp = data[offset + 6];
            int levels = data[offset + 7];
            int outsideTemp = data[offset + 8];
            // Bit fields of the status byte. Bits 2 and 3 together form a two-bit value for
            // parameter 12.
            CarParams.sendParam(10, status >> 7 & 1);
            CarParams.sendParam(11, status >> 6 & 1);
            CarParams.sendParam(13, status >> 4 & 1);
            CarParams.sendParam(12, status >> 2 & 3);
            CarParams.sendParam(16, status >> 1 & 1);
            CarParams.sendParam(53, status >> 0 & 1);
            CarParams.sendParam(14, modes >> 6 & 1);
            CarParams.sendParam(65, modes >> 5 & 1);
            CarParams.sendParam(21, modes & 15);
            CarParams.sendParam(49, extra >> 7 & 1);
            CarParams.sendParam(18, extra >> 6 & 1);
            CarParams.sendParam(19, new int[]{extra >> 4 & 1});
            CarParams.sendParam(20, extra >> 5 & 1);
            CarParams.sendParam(77, extra >> 4 & 7);
            // Swap left and right temperatures when the property is set
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
               // With the property set, the two seat values are read from swapped byte positions
               // before the 0 and 63 checks below.
               leftTemp = data[offset + 6];
               rightTemp = data[offset + 5];
            }

            // Raw 0 is reported as -2 and raw 63 as -3. Every other raw value is passed unchanged.
            if (leftTemp == 0) {
               CarParams.sendParam(27, -2);
            } else if (leftTemp == 63) {
               CarParams.sendParam(27, -3);
            } else {
               CarParams.sendParam(27, leftTemp);
            }

            if (rightTemp == 0) {
               CarParams.sendParam(28, -2);
            } else if (rightTemp == 63) {
               CarParams.sendParam(28, -3);
            } else {
               CarParams.sendParam(28, rightTemp);
            }

            CarParams.sendParam(29, levels >> 4 & 15);
            CarParams.sendParam(30, levels >> 0 & 15);
            int temperature;
            // zone 1 uses raw*9+600 with bit 15 set, and otherwise raw*5+600. For example, raw 40
            // gives 800 in zone 0, and 960|0x8000 = 33728 in zone 1.
            if (this.zone == 1) {
               temperature = (data[offset + 8] & 255) * 9 + 600 | 0x8000;
            } else {
               temperature = (outsideTemp & 255) * 5 + 600;
            }

            CarDisplay.setTemperature(temperature);
            break;
         }
         case 4: {
            byte bits = data[offset + 2];
            // A non-zero reverseFlag swaps which of bits 7 and 6 go to parameters 1 and 2.
            if (BusState.reverseFlag == 0) {
               CarParams.sendParam(1, bits >> 7 & 1);
               CarParams.sendParam(2, bits >> 6 & 1);
            } else {
               CarParams.sendParam(1, bits >> 6 & 1);
               CarParams.sendParam(2, bits >> 7 & 1);
            }

            CarParams.sendParam(3, bits >> 5 & 1);
            CarParams.sendParam(4, bits >> 4 & 1);
            CarParams.sendParam(5, bits >> 3 & 1);
            CarParams.sendParam(0, bits >> 2 & 1);
            break;
         }
         case 20: {
            // Big-endian 16-bit value from bytes 3 and 4. For example, 0x01 and 0x2C give 300.
            int value = data[offset + 3] << 8 & 0xff00 | data[offset + 4] & 255;
            CarParams.sendParam(1032, value & 0xffff);
            break;
         }
         case 30:
            CarParams.sendParam(99, new int[]{data[offset + 2] & 255});
            // Stored zone feeds sendZone and the outside temperature formula in frame type 3.
            this.zone = data[offset + 2] & 255;
            CarParams.sendParam(100, data[offset + 3] & 255);
            break;
         case 34:
            CarDisplay.setZoneA(this.toLevelCode(data[offset + 2] & 255));
            CarDisplay.setZoneB(this.toLevelCode(data[offset + 3] & 255));
            CarDisplay.setZoneC(this.toLevelCode(data[offset + 4] & 255));
            CarDisplay.setZoneD(this.toLevelCode(data[offset + 5] & 255));
            break;
         case 35: {
            int valueA = data[offset + 2] & 255;
            int valueB = data[offset + 3] & 255;
            int valueC = data[offset + 4] & 255;
            int valueD = data[offset + 5] & 255;
            // All four values 0 clears the power flag. Otherwise the flag is set and popupTask is
            // posted with 4 ticks, but only when a value differs from the stored CarCommon levels
            // and popups are not suppressed. The levels are stored after the comparison so the
            // next frame compares against this one.
            if (valueA == 0 && valueB == 0 && valueC == 0 && valueD == 0) {
               CarDisplay.setPowerFlag(0);
            } else if ((CarCommon.levelA != valueA || CarCommon.levelB != valueB || CarCommon.levelC != valueC || CarCommon.levelD != valueD) && SystemState.popupSuppressed == 0) {
               CarDisplay.setPowerFlag(1);
               CarCommon.popupTicks = 4;
               Dispatcher.post(CarCommon.popupTask);
            }

            CarCommon.levelA = valueA;
            CarCommon.levelB = valueB;
            CarCommon.levelC = valueC;
            CarCommon.levelD = valueD;
            CarDisplay.setLevelA(this.toLevelCode(data[offset + 2] & 255));
            CarDisplay.setLevelB(this.toLevelCode(data[offset + 3] & 255));
            CarDisplay.setLevelC(this.toLevelCode(data[offset + 4] & 255));
            CarDisplay.setLevelD(this.toLevelCode(data[offset + 5] & 255));
            break;
         }
         case 38:
            // The low 7 bits are the magnitude and bit 7 is passed as the direction argument.
            CarParams.sendSteerAngleRaw(data[offset + 2] & 127, 0, data[offset + 2] >> 7 & 1, 128);
            break;
         case 39:
            if (BusState.lockState == 105) {
               CarParams.sendParam(103, data[offset + 3] & 255);
               CarParams.sendParam(104, data[offset + 4] & 255);
               CarParams.sendParam(105, data[offset + 5] & 255);
               CarParams.sendParam(106, data[offset + 6] & 255);
               CarParams.sendParam(107, data[offset + 7] & 255);
               CarParams.sendParam(108, data[offset + 8] & 255);
               CarParams.sendParam(109, data[offset + 9] & 255);
            }
            break;
         case 40:
            CarParams.sendParam(111, new int[]{data[offset + 2] >> 4 & 15});
            CarParams.sendParam(112, data[offset + 2] >> 0 & 15);
            break;
         case 113:
            // Zeroing countdown makes the next countdownTask run send its closing frame and stop.
            this.countdown = 0;
            // The name is built from the bytes after the two header bytes, decoded with the
            // platform default charset.
            CarParams.setDisplayName(new String(data, offset + 2, length - 2));
            break;
         default:
            break;
         }
      }

   }

   @Override
   public void onRelease() {
      StateEvents.timeEvents.removeListener(this.retryTask);
      CarParams.removeFromQueueJ(this.timeSyncTask);
      StateEvents.sourceEvents.removeListener(this.refreshTask);
      // countdownTask may still be posted, so it is cancelled here as well.
      Dispatcher.cancel(this.countdownTask);
   }

   public final void sendZone(int source) {
      // Sends the stored zone plus 1 when source is 1, and 0 for any other source.
      CanWriter.send(227, 134, 2, this.zone, source == 1 ? 1 : 0);
   }

   @Override
   public void registerCallbackWithMask(BusBuffer buffer, int index, int mask) {
      // Indexes outside 0..112 are ignored rather than read from slotValues.
      if (index >= 0 && index < 113) {
         Callbacks.sendInts(buffer, index, BusState.slotValues[index]);
      }

   }

   @Override
   public CanResult queryState(int cmd, int[] ints, float[] floats, String[] strings) {
      return null;
   }

   /**
    * Maps 1, 2, 3 and 4 to 9, 6, 3 and 0. Any other value, including 0, gives 15.
    */
   public final int toLevelCode(int value) {
      int level = 15;
      switch(value) {
      case 1:
         level = 9;
         break;
      case 2:
         level = 6;
         break;
      case 3:
         level = 3;
         break;
      case 4:
         level = 0;
      }

      return level;
   }
}
