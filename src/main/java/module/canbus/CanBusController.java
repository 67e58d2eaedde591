/*
 * Bridges the head unit and a CAN-bus adapter reached through MCU writes. parseFrame decodes
 * incoming adapter frames into parameters, key presses, radar and temperature values;
 * sendMediaInfo, sendSourceInfo and sendVolumeInfo push the active source, track or tuner details
 * and volume back out. Static fields hold the volume and temperature values both sides work from:
 * setTempValue and setRearLevel set the targets from sound settings, parseFrame case 39 records
 * what the car reports, and syncStateTask sends one-step corrections through the DelayedSender
 * queue until they match. onInit registers the receiver, event hooks and periodic tasks, and
 * onRelease removes them again.
 */
package module.canbus;

import module.radio.DataRadio;

import module.sound.DataSound;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemProperties;

import app.App;

import app.bluetooth.BtState;
import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;

import module.dvd.DataDvd;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

import module.sound.EventSound;

import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;


import util.ToolkitMath;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import util.ConcurrentSparseArray;

import module.customer.DataCustomer;

import dev.ToolkitDev;

public class CanBusController extends BaseModule {
   /**
    * Volume last reported by the car in frame 39, clamped to 0..30; it changes nowhere else, so
    * stepVolume relies on the next report to move it.
    */
   public static int currentVolume;
   /**
    * Volume the car should reach, taken from volumeTable by setTempValue or by syncStateTask.
    */
   public static int targetVolume;
   /**
    * Temperature levels reported by the car in frame 39, looked up through tempTable so they can
    * be compared directly with the settings below.
    */
   public static int driverTempLevel;
   public static int passengerTempLevel;
   /**
    * Temperature settings derived from the fade and balance sources in setRearLevel; syncStateTask
    * sends them while they differ from the reported levels.
    */
   public static int driverTempSetting;
   public static int passengerTempSetting;
   /**
    * Maps source volume 0..36 onto 0..30; every index from 30 up gives 30, so a source volume of
    * 33 becomes 30.
    */
   public static final int[] volumeTable = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 30, 30, 30, 30, 30, 30};
   /**
    * Indexed by 0..16. parseFrame adds 8 to a value clamped to -8..8, and setRearLevel uses a
    * source clamped to 0..16, so both land on the same scale. For example, a frame byte of -3
    * gives index 5 and the entry 253.
    */
   public static final int[] tempTable = new int[]{248, 249, 250, 251, 252, 253, 254, 255, 0, 1, 2, 3, 4, 5, 6, 7, 8};
   /**
    * Keyed by command id (0 volume, 1 passenger temperature, 2 driver temperature), filled by
    * init; while it is empty, sendCommand does nothing.
    */
   public static final ConcurrentSparseArray<CanBusController.DelayedSender> senders = new ConcurrentSparseArray<>();
   /**
    * Index into help of the last key pressed; 255 means none is held.
    */
   public int keyIndex = 255;
   public CanBusController.CanGpsReceiver canGpsReceiver;
   public int keyCode = 0;
   // Pairs of {CAN key code, system key code}.
   public int[][] help = new int[][]{{1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 18}, {6, 12}, {7, 2}, {8, 13}, {19, 4}, {20, 3}};
   public int powerState = 0;
   public Runnable mediaInfoTask = new Runnable() {
      public void run() {
         CanBusController.this.sendMediaInfo();
      }
   };
   public Runnable volumeInfoTask = new Runnable() {
      public void run() {
         CanBusController.this.sendVolumeInfo();
      }
   };
   /**
    * Sends a request when ACC turns on, but only if ACC is still on when the task runs.
    */
   public Runnable syncRequestTask = new Runnable() {
      public void run() {
         if (DataMain.sAccOn == 1) {
            ToolkitDev.writeMcu(227, 144, 2, 38, 0);
         }
      }
   };
   public Runnable stepVolumeTask = new Runnable() {
      public void run() {
         CanBusController.this.stepVolume();
      }
   };
   public int pollCounter = 0;
   /**
    * Each run while ACC is on sends one of three requests in turn. Ticks 1, 2 and 3 send 3, 4 and
    * 5, and tick 4 sends nothing and resets the counter, so the cycle repeats every four runs.
    */
   public Runnable pollTask = new Runnable() {
      public void run() {
         CanBusController.this.pollCounter = CanBusController.this.pollCounter + 1;
         if (DataMain.sAccOn == 1) {
            if (CanBusController.this.pollCounter % 4 == 1) {
               ToolkitDev.writeMcu(227, 160, 2, 3, 0);
            }

            if (CanBusController.this.pollCounter % 4 == 2) {
               ToolkitDev.writeMcu(227, 160, 2, 4, 0);
            }

            if (CanBusController.this.pollCounter % 4 == 3) {
               ToolkitDev.writeMcu(227, 160, 2, 5, 0);
            }

            // The reset keeps the counter small; if ACC is off, the counter still grows but
            // nothing is sent.
            if (CanBusController.this.pollCounter % 4 == 0) {
               CanBusController.this.pollCounter = 0;
            }
         }

      }
   };
   public byte retryCount = 5;
   /**
    * Fired on ACC on: starts retryTask and rearms the counter so the next sequence gets its full
    * number of attempts.
    */
   public Runnable retryStartTask = new Runnable() {
      public void run() {
         CanbusKeys.postTask(CanBusController.this.retryTask);
         CanBusController.this.retryCount = 5;
      }
   };
   public Runnable retryTask = new Runnable() {
      public void run() {
         // The pre-decrement from 5 lets four runs send the pair of requests. The fifth run
         // cancels the task and resets the count.
         if (--CanBusController.this.retryCount > 0) {
            ToolkitDev.writeMcu(227, 129, 1, 1);
            ToolkitDev.writeMcu(227, 144, 2, 48, 0);
         } else {
            CanbusKeys.cancelTask(CanBusController.this.retryTask);
            CanBusController.this.retryCount = 5;
         }

      }
   };
   public Runnable initRequestTask = new Runnable() {
      public void run() {
         ToolkitDev.writeMcu(227, 144, 2, 65, 2);
      }
   };
   public final int north = 0;
   public final int northNorthEast = 1;
   public final int northEast = 2;
   public final int eastNorthEast = 3;
   public final int east = 4;
   public final int eastSouthEast = 5;
   public final int southEast = 6;
   public final int southSouthEast = 7;
   public final int south = 8;
   public final int southSouthWest = 9;
   public final int southWest = 10;
   public final int westSouthWest = 11;
   public final int west = 12;
   public final int westNorthWest = 13;
   public final int northWest = 14;
   public final int northNorthWest = 15;
   public byte keyRepeatCount = 0;
   // Stops its own repetition once the key has been held for a few ticks.
   public Runnable keyRepeatTask = new Runnable() {
      public void run() {
         if (++CanBusController.this.keyRepeatCount > 5) {
            CanbusKeys.scheduleTask(CanBusController.this.keyRepeatTask);
            CanBusController.this.keyRepeatCount = 0;
         }

      }
   };
   /**
    * Runs per skip cycle, in hundreds. At the default of 100, syncStateTask never skips a run; at
    * 300, every third run returns early.
    */
   public int height;
   public Runnable syncStateTask;
   public int pollTick;

   public CanBusController() {
      this.height = 100;
      // Periodic sync. It recomputes the target volume, then sends one correction step for volume
      // and for each temperature side whose reported value still differs from the wanted one.
      this.syncStateTask = new Runnable() {
         public void run() {
            if (CanBusState.isEnabled()) {
               // The counter runs from 1 up to height / 100. The run that reaches that value
               // resets it and does no work.
               if (CanBusController.this.height > 100) {
                  CanBusController.this.pollTick++;
                  if (CanBusController.this.pollTick == CanBusController.this.height / 100) {
                     CanBusController.this.pollTick = 0;
                     return;
                  }
               }

               int acc = DataMain.sAccOn;
               int mcu = DataMain.sMcuOn;
               int loop = DataSound.sMuteSrc;
               // The target volume is only taken from the source volume while both ACC and the MCU
               // are on and the source is not muted; otherwise it is entry 0.
               if (acc != 0 && mcu != 0 && loop != 1) {
                  CanBusController.setTargetVolume(CanBusController.getVolumeTable()[ToolkitMath.clamp(DataSound.sVolSrc, 0, 36)]);
               } else {
                  CanBusController.setTargetVolume(CanBusController.getVolumeTable()[0]);
               }

               // Sends only when the reported volume differs. Each send moves one step, so going
               // from 10 to 13 takes three sync runs, each confirmed by a frame 39.
               if (CanBusController.this.settings.volumeEnabled == 1 && CanBusController.getCurrentVolume() != CanBusController.getTargetVolume()) {
                  CanBusController.stepVolumeFrom(CanBusController.this);
               }

               if (CanBusController.this.settings.tempEnabled == 1) {
                  if (CanBusController.getDriverTempLevel() != CanBusController.getDriverTempSetting()) {
                     CanBusController.sendDriverTempFrom(CanBusController.this);
                  }

                  if (CanBusController.getPassengerTempLevel() != CanBusController.getPassengerTempSetting()) {
                     CanBusController.sendPassengerTempFrom(CanBusController.this);
                  }
               }

            }
         }
      };
      this.pollTick = 0;
   }

   // Translates the navigation app's heading into the compass codes sent to the car.
   public class CanGpsReceiver extends BroadcastReceiver {
      public CanGpsReceiver() {
      }

      /**
       * Only the GPS-info action is handled, and only when it carries extras. The direction codes
       * 1..16 are mapped onto the 0..15 values sendDirection writes, and any other code sends
       * nothing.
       */
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         Bundle bundle = intent.getExtras();
         if ("com.mxnavi.mxnavi.TO_CTRL_GPS_INFO".equals(action)) {
            if (bundle != null) {
               try {
                  // getInt returns 0 for a missing key, which matches no case. The catch only
                  // logs, so a bad extra never reaches the caller.
                  switch(bundle.getInt("direction")) {
                  case 1:
                     CanBusController.applyDirection(CanBusController.this, 4);
                     break;
                  case 2:
                     CanBusController.applyDirection(CanBusController.this, 8);
                     break;
                  case 3:
                     CanBusController.applyDirection(CanBusController.this, 12);
                     break;
                  case 4:
                     CanBusController.applyDirection(CanBusController.this, 0);
                     break;
                  case 5:
                     CanBusController.applyDirection(CanBusController.this, 6);
                     break;
                  case 6:
                     CanBusController.applyDirection(CanBusController.this, 2);
                     break;
                  case 7:
                     CanBusController.applyDirection(CanBusController.this, 10);
                     break;
                  case 8:
                     CanBusController.applyDirection(CanBusController.this, 14);
                     break;
                  case 9:
                     CanBusController.applyDirection(CanBusController.this, 5);
                     break;
                  case 10:
                     CanBusController.applyDirection(CanBusController.this, 7);
                     break;
                  case 11:
                     CanBusController.applyDirection(CanBusController.this, 3);
                     break;
                  case 12:
                     CanBusController.applyDirection(CanBusController.this, 1);
                     break;
                  case 13:
                     CanBusController.applyDirection(CanBusController.this, 11);
                     break;
                  case 14:
                     CanBusController.applyDirection(CanBusController.this, 9);
                     break;
                  case 15:
                     CanBusController.applyDirection(CanBusController.this, 13);
                     break;
                  case 16:
                     CanBusController.applyDirection(CanBusController.this, 15);
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         } else "com.mxnavi.mxnavi.TO_CTRL_TURNING_INFO".equals(action);

      }
   }

   /**
    * These static helpers give the inner runnables and the receiver access to instance methods and
    * shared fields; each one only forwards or reads or writes a single value.
    */
   public static void stepVolumeFrom(CanBusController controller) {
      controller.stepVolume();
   }

   public static int getDriverTempLevel() {
      return driverTempLevel;
   }

   public static int getDriverTempSetting() {
      return driverTempSetting;
   }

   public static void sendDriverTempFrom(CanBusController controller) {
      controller.sendDriverTemp();
   }

   public static int getPassengerTempLevel() {
      return passengerTempLevel;
   }

   public static int getPassengerTempSetting() {
      return passengerTempSetting;
   }

   public static void sendPassengerTempFrom(CanBusController controller) {
      controller.sendPassengerTemp();
   }

   public static Runnable getRetryTask(CanBusController controller) {
      return controller.retryTask;
   }

   public static void applyDirection(CanBusController controller, int direction) {
      controller.sendDirection(direction);
   }

   public static Runnable getKeyRepeatTask(CanBusController controller) {
      return controller.keyRepeatTask;
   }

   public static int getHeight(CanBusController controller) {
      return controller.height;
   }

   public static int getPollTick(CanBusController controller) {
      return controller.pollTick;
   }

   public static int setPollTick(CanBusController controller, int value) {
      controller.pollTick = value;
      return value;
   }

   /**
    * Returns the value held before the increment.
    */
   public static int incrementPollTick(CanBusController controller) {
      return controller.pollTick++;
   }

   public static int getTargetVolume() {
      return targetVolume;
   }

   public static int setTargetVolume(int volume) {
      targetVolume = volume;
      return volume;
   }

   public static int[] getVolumeTable() {
      return volumeTable;
   }

   public static int getCurrentVolume() {
      return currentVolume;
   }

   /**
    * Hands the value to the coalescing sender for that id. An id without a sender, as happens
    * before init has run, is dropped silently.
    */
   public static void sendCommand(int id, int value) {
      CanBusController.DelayedSender sender = senders.get(id);
      if (sender != null) {
         sender.update(value);
      }

   }

   /**
    * Sends the stored setting, not the reported level. syncStateTask calls it again on later runs
    * until frame 39 reports a matching level.
    */
   public final synchronized void sendDriverTemp() {
      if (settings.tempEnabled == 0) {
         return;
      }

      sendCommand(2, driverTempSetting);
   }

   // Moves the car's volume one step towards the target.
   public final synchronized void stepVolume() {
      if (settings.volumeEnabled == 0) {
         return;
      }

      // Values are read once, so a change made while this runs takes effect on the next sync. When
      // they are equal, the unchanged volume is still queued.
      int volume = currentVolume;
      int target = targetVolume;
      if (volume < target) {
         ++volume;
      } else if (volume > target) {
         --volume;
      }

      sendCommand(0, volume);
   }

   /**
    * The argument is ignored; both settings come from the fade and balance sources. For example, a
    * fade of 8 gives tempTable[8], which is 0.
    */
   @Override
   public void setRearLevel(int[] values) {
      if (CanBusState.isEnabled()) {
         if (settings.tempEnabled == 1) {
            driverTempSetting = tempTable[ToolkitMath.clamp(DataSound.sFadeSrc, 0, 16)];
            passengerTempSetting = tempTable[ToolkitMath.clamp(DataSound.sBalSrc, 0, 16)];
         }
      }
   }

   /**
    * Receivers and event hooks are registered for every lock state. Only lock state 1 on an
    * enabled bus also sets up the senders, sync, polling and volume stepping.
    */
   @Override
   public void onInit() {
      CanbusKeys.postTask(this.initRequestTask);
      this.canGpsReceiver = new CanBusController.CanGpsReceiver();
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.mxnavi.mxnavi.TO_CTRL_GPS_INFO");
      filter.addAction("com.mxnavi.mxnavi.TO_CTRL_TURNING_INFO");
      App.getInstance().registerReceiver(this.canGpsReceiver, filter);
      // The ACC-on event gets two tasks: one restarts the retry sequence and one sends a single
      // sync request.
      EventMain.NE_ACC_ON.addNotify(this.retryStartTask, 1);
      CanbusFactory.addToQueueJ(this.mediaInfoTask);
      EventSound.NE_VOL_SRC.addNotify(this.volumeInfoTask, 1);
      EventSound.NE_MUTE_SRC.addNotify(this.volumeInfoTask, 1);
      EventSound.NE_VOL_SRC.addNotify(this.mediaInfoTask, 1);
      EventSound.NE_MUTE_SRC.addNotify(this.mediaInfoTask, 1);
      EventMain.NE_ACC_ON.addNotify(this.syncRequestTask, 1);
      this.settings.packageNames = new String[]{"com.valdetra.canbus"};
      this.settings.enableMode = 1;
      this.settings.enableCycle = 1;
      this.settings.enableKick = 1;
      this.settings.enableCountdown = 1;
      switch(CanBusState.lockState) {
      case 1:
         this.settings.volumeEnabled = 1;
         this.settings.tempEnabled = 1;
         if (CanBusState.isEnabled()) {
            // The senders must exist before syncStateTask runs, or its first corrections would be
            // dropped by sendCommand.
            this.init();
            CanbusKeys.postOnce(this.syncStateTask);
            // Seeds the target volume and temperature settings from the current sound sources
            // before polling and stepping start.
            this.initState();
            CanbusKeys.postTask(this.pollTask);
            EventSound.NE_VOL_SRC.addNotify(this.stepVolumeTask, 1);
         }
         break;
      case 2:
      default:
         break;
      // Lock state 3 clears the package list. parseFrame also reads that state to reduce frame 36
      // to the back-car bit.
      case 3:
         this.settings.packageNames = null;
      }

   }

   @Override
   public void cmd(int type, int[] dataArr, float[] fDataArr, String[] strDataArr) {
      switch(type) {
      case 0:
         ToolkitDev.writeMcu(227, 198, 2, 2, 0);
         break;
      case 1:
         ToolkitDev.writeMcu(227, 198, 2, 2, 1);
         break;
      case 2:
         if (super.hasLength(dataArr, 1)) {
            ToolkitDev.writeMcu(227, 198, 2, 0, dataArr[0]);
         }
         break;
      case 3:
         // Type 3 issues two requests in a row with different final bytes.
         ToolkitDev.writeMcu(227, 144, 2, 65, 1);
         ToolkitDev.writeMcu(227, 144, 2, 65, 3);
         break;
      case 4:
         ToolkitDev.writeMcu(227, 167, 1, 1);
      }

   }

   /**
    * frame[start] is the command byte and data starts at start + 2. Java bytes are signed, so a
    * command byte of 128 or more appears as a negative case such as -107.
    */
   @Override
   public void parseFrame(byte[] frame, int start, int length) {
      switch(frame[start]) {
      // Acts only when the reported power state changes. Going to 1 while unmuted, or from 1 to 0
      // while muted, sends a press-and-release of key 12, so the mute state follows the car's
      // power change.
      case -107: {
         int pwr = frame[start + 2] & 255;
         int last = this.powerState;
         if (last != pwr) {
            if (pwr == 1) {
               if (DataSound.sMuteSrc != 1) {
                  CanbusKeys.setKeyState(12, 0);
                  CanbusKeys.setKeyState(12, 1);
               }
            } else if (last == 1
                    && pwr == 0
                    && DataSound.sMuteSrc == 1) {
               CanbusKeys.setKeyState(12, 0);
               CanbusKeys.setKeyState(12, 1);
            }
            this.powerState = pwr;
         }
         break;
      }
      // Builds the name from every byte after the two leading ones, using the platform default
      // charset.
      case 48:
         CanbusFactory.setDisplayName(new String(frame, start + 2, length - 2));
         break;
      case 55: {
         int[] values = new int[1];
         // The shift works on the signed byte, and masking with 7 keeps only bits 5..7, so a
         // negative byte still gives 0..7.
         values[0] = frame[start + 2] >> 5 & 7;
         CanbusFactory.sendParams(118, values);
         CanbusFactory.sendParam(119, frame[start + 2] >> 4 & 1);
         CanbusFactory.sendParam(114, frame[start + 2] >> 3 & 1);
         CanbusFactory.sendParam(115, frame[start + 2] >> 2 & 1);
         CanbusFactory.sendParam(116, frame[start + 2] >> 1 & 1);
         CanbusFactory.sendParam(117, frame[start + 2] >> 0 & 1);
         break;
      }
      case 65:
         // The sub-command at start + 2 selects which block follows. Sub-command 2 carries several
         // big-endian 16-bit values: byte 3 high, byte 4 low, and so on.
         switch(frame[start + 2]) {
         case 1:
            CanbusFactory.sendParam(101, frame[start + 3] >> 7 & 1);
            CanbusFactory.sendParam(102, frame[start + 3] >> 6 & 1);
            CanbusFactory.sendParam(103, frame[start + 3] >> 5 & 1);
            CanbusFactory.sendParam(5, frame[start + 3] >> 4 & 1);
            CanbusFactory.sendParam(4, frame[start + 3] >> 3 & 1);
            CanbusFactory.sendParam(3, frame[start + 3] >> 2 & 1);
            if (CanBusState.reverseFlag == 0) {
               CanbusFactory.sendParam(1, frame[start + 3] >> 0 & 1);
               CanbusFactory.sendParam(2, frame[start + 3] >> 1 & 1);
            } else {
               CanbusFactory.sendParam(1, frame[start + 3] >> 1 & 1);
               CanbusFactory.sendParam(2, frame[start + 3] >> 0 & 1);
            }
            break;
         case 2: {
            int[] values = new int[1];
            // The 0xff00 and 255 masks undo sign extension of each byte before the halves are
            // joined.
            values[0] = frame[start + 3] << 8 & 0xff00 | frame[start + 4] << 0 & 255;
            CanbusFactory.sendParams(110, values);
            CanbusFactory.sendParam(1032, frame[start + 3] << 8 & 0xff00 | frame[start + 4] << 0 & 255);
            CanbusFactory.sendParam(109, frame[start + 5] << 8 & 0xff00 | frame[start + 6] << 0 & 255);
            CanbusFactory.sendParam(105, frame[start + 7] << 8 & 0xff00 | frame[start + 8] << 0 & 255);
            int[] outsideValues = new int[1];
            outsideValues[0] = frame[start + 9] << 8 & 0xff00 | frame[start + 10] << 0 & 255;
            CanbusFactory.sendParams(121, outsideValues);
            int temperature = frame[start + 9] << 8 & 0xff00 | frame[start + 10] & 255;
            // Signed 16-bit value; the Fahrenheit form is flagged with bit 28.
            if (SystemProperties.getInt("persist.fyt.temperature", 0) == 1) {
               // Worked values: a raw 250 gives 1250 in Celsius form, or (450 + 1320) / 10 * 10 =
               // 1770 with bit 28 set in Fahrenheit form. A raw 0xFFF6 gives 1000 - 10 = 990 in
               // Celsius form, or 1320 - 18 = 1302, rounded down to 1300, in Fahrenheit form.
               temperature = ((temperature & 0x8000) != 0
                       ? 1320 - (65536 - temperature) * 9 / 5
                       : (temperature * 9 / 5 + 1320)) / 10 * 10
                       | 268435456;
            } else if ((temperature & 0x8000) != 0) {
               temperature = 1000 - (65536 - temperature);
            } else {
               temperature += 1000;
            }

            HandlerMain.tempOut(temperature);
            // This one is a 24-bit big-endian value built from three bytes.
            CanbusFactory.sendParam(106, frame[start + 11] << 16 & 16711680 | frame[start + 12] << 8 & 0xff00 | frame[start + 13] << 0 & 255);
            CanbusFactory.sendParam(104, frame[start + 14] & 255);
            break;
         }
         case 3:
            CanbusFactory.sendParam(99, frame[start + 3] >> 7 & 1);
            CanbusFactory.sendParam(100, frame[start + 3] >> 6 & 1);
         }
         break;
      case 32:
         if (CanBusState.isEnabled()) {
            // Byte 2 is the key code and byte 3 its state. The lookup loop leaves index at
            // help.length when the code is not in the table.
            byte codeByte = frame[start + 2];
            byte stateByte = frame[start + 3];
            this.keyCode = codeByte & 255;

            int index;
            for(index = 0; index < this.help.length; ++index) {
               if (this.keyCode == this.help[index][0]) {
                  if (this.keyCode != 0) {
                     // keyIndex is remembered so that the later state-0 frame, which may carry a
                     // different code, still ends the key that was pressed.
                     this.keyIndex = index;
                  }
                  break;
               }
            }

            // Key 5 is handled apart from the table. On state 1, it sends key 26 while the phone
            // state is 3 or 5, and key 18 otherwise.
            if (this.keyCode != 5) {
               switch(stateByte & 255) {
               case 0:
                  // State 0 ends the remembered key with value 1, then clears keyIndex so a
                  // repeated state 0 does nothing.
                  if (this.keyIndex < this.help.length && this.keyIndex != 255) {
                     CanbusKeys.setKeyState(this.help[this.keyIndex][1], 1);
                     CanbusKeys.scheduleTask(this.keyRepeatTask);
                     this.keyRepeatCount = 0;
                  }

                  this.keyIndex = 255;
                  break;
               case 1:
                  // State 1 starts a key with value 0, but only while keyRepeatCount is 0, so
                  // repeated state-1 frames during a hold send no new starts.
                  if (index < this.help.length && this.keyRepeatCount == 0) {
                     this.keyRepeatCount = (byte)(this.keyRepeatCount + 1);
                     CanbusKeys.setKeyState(this.help[index][1], 0);
                     CanbusKeys.postOnce(this.keyRepeatTask);
                  }
               }
            } else if ((stateByte & 255) == 1) {
               if (BtState.phoneState != 3 && BtState.phoneState != 5) {
                  CanbusKeys.setKeyState(18, 0);
                  CanbusKeys.setKeyState(18, 1);
               } else {
                  CanbusKeys.setKeyState(26, 0);
                  CanbusKeys.setKeyState(26, 1);
               }
            }
         }
         break;
      case 33: {
         byte flags = frame[start + 2];
         CanbusFactory.sendParam(10, flags >> 7 & 1);
         CanbusFactory.sendParam(11, flags >> 6 & 1);
         CanbusFactory.sendParam(12, flags >> 5 & 1);
         CanbusFactory.sendParam(13, flags >> 4 & 1);
         CanbusFactory.sendParam(26, flags >> 3 & 1);
         CanbusFactory.sendParam(14, flags >> 2 & 1);
         CanbusFactory.sendParam(15, flags >> 1 & 1);
         CanbusFactory.sendParam(38, flags >> 0 & 1);
         byte fanFlags = frame[start + 3];
         CanbusFactory.sendParam(18, fanFlags >> 7 & 1);
         CanbusFactory.sendParam(19, fanFlags >> 6 & 1);
         CanbusFactory.sendParam(20, fanFlags >> 5 & 1);
         CanbusFactory.sendParam(21, fanFlags & 15);
         int leftTemp = frame[start + 4] & 255;
         int rightTemp = frame[start + 5] & 255;
         // With this property set, bytes 4 and 5 are read as right and left instead.
         if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
            leftTemp = frame[start + 5] & 255;
            rightTemp = frame[start + 4] & 255;
         }

         // Codes 1..17 are setpoints; 0 and 31 are reported as special values.
         if (leftTemp != 0) {
            if (leftTemp != 31) {
               if (leftTemp >= 1 && leftTemp <= 17) {
                  // Worked values: a code of 1 gives 644 in Fahrenheit form or 180 in Celsius
                  // form, and a code of 17 gives 788 or 260.
                  CanbusFactory.sendParam(27, SystemProperties.getInt("persist.fyt.temperature", 0) == 1 ? leftTemp * 9 + 635 : leftTemp * 5 + 175);
               } else {
                  CanbusFactory.sendParam(27, -1);
               }
            } else {
               CanbusFactory.sendParam(27, -3);
            }
         } else {
            CanbusFactory.sendParam(27, -2);
         }

         if (rightTemp != 0) {
            if (rightTemp != 31) {
               if (rightTemp >= 1 && rightTemp <= 17) {
                  CanbusFactory.sendParam(28, SystemProperties.getInt("persist.fyt.temperature", 0) == 1 ? rightTemp * 9 + 635 : rightTemp * 5 + 175);
               } else {
                  CanbusFactory.sendParam(28, -1);
               }
            } else {
               CanbusFactory.sendParam(28, -3);
            }
         } else {
            CanbusFactory.sendParam(28, -2);
         }

         int[] values = new int[1];
         values[0] = frame[start + 6] >> 6 & 1;
         CanbusFactory.sendParams(37, values);
         byte modeFlags = frame[start + 6];
         CanbusFactory.sendParam(54, modeFlags >> 7 & 1);
         CanbusFactory.sendParam(29, modeFlags >> 4 & 3);
         CanbusFactory.sendParam(67, modeFlags >> 3 & 1);
         CanbusFactory.sendParam(53, modeFlags >> 2 & 1);
         CanbusFactory.sendParam(30, modeFlags >> 0 & 3);
         break;
      }
      case 34:
         if (CanBusState.isEnabled()) {
            HandlerMain.radarRl(CommandPackets.decrementLevel(frame[start + 2] & 255));
            HandlerMain.radarRml(CommandPackets.decrementLevel(frame[start + 3] & 255));
            HandlerMain.radarRmr(CommandPackets.decrementLevel(frame[start + 4] & 255));
            HandlerMain.radarRr(CommandPackets.decrementLevel(frame[start + 5] & 255));
         }
         break;
      case 35:
         if (CanBusState.isEnabled()) {
            int zoneA = frame[start + 2] & 255;
            int zoneB = frame[start + 3] & 255;
            int zoneC = frame[start + 4] & 255;
            int zoneD = frame[start + 5] & 255;
            // The all-zero and non-zero branches run only when a zone changed since the last frame
            // and the host is not in its back-car state. A change to all zeros with radar on sets
            // radarnum to 2 and posts the countdown; any non-zero change raises the radar display.
            if ((CommandPackets.RadarFl != zoneA || CommandPackets.RadarFml != zoneB || CommandPackets.RadarFmr != zoneC || CommandPackets.RadarFr != zoneD)
                    && DataMain.sHostBackcar == 0) {
               if (zoneA == 0 && zoneB == 0 && zoneC == 0 && zoneD == 0) {
                  if (DataMain.sRadar == 1) {
                     CommandPackets.radarnum = 2;
                     CanbusKeys.postTask(CommandPackets.countdownTask);
                  }
               } else {
                  HandlerMain.radar(1);
               }
            }

            // The zones are stored after the comparison, so the next frame is checked against this
            // one; the display values are updated on every frame.
            CommandPackets.RadarFl = zoneA;
            CommandPackets.RadarFml = zoneB;
            CommandPackets.RadarFmr = zoneC;
            CommandPackets.RadarFr = zoneD;
            HandlerMain.radarFl(CommandPackets.decrementLevel(frame[start + 2] & 255));
            HandlerMain.radarFml(CommandPackets.decrementLevel(frame[start + 3] & 255));
            HandlerMain.radarFmr(CommandPackets.decrementLevel(frame[start + 4] & 255));
            HandlerMain.radarFr(CommandPackets.decrementLevel(frame[start + 5] & 255));
         }
         break;
      case 36:
         // Under lock state 3, only bit 0 of byte 2 is used, and only while the bus is enabled.
         // Other states publish the bits of byte 3, with reverseFlag swapping which bit feeds
         // parameters 1 and 2.
         if (CanBusState.lockState == 3) {
            if (CanBusState.isEnabled()) {
               if ((frame[start + 2] & 1) == 1) {
                  CanbusFactory.setArmBackCar(1);
               } else {
                  CanbusFactory.setArmBackCar(0);
               }
            }
         } else {
            CanbusFactory.sendParam(0, frame[start + 3] >> 5 & 1);
            CanbusFactory.sendParam(5, frame[start + 3] >> 4 & 1);
            CanbusFactory.sendParam(4, frame[start + 3] >> 3 & 1);
            CanbusFactory.sendParam(3, frame[start + 3] >> 2 & 1);
            if (CanBusState.reverseFlag == 0) {
               CanbusFactory.sendParam(1, frame[start + 3] >> 0 & 1);
               CanbusFactory.sendParam(2, frame[start + 3] >> 1 & 1);
            } else {
               CanbusFactory.sendParam(1, frame[start + 3] >> 1 & 1);
               CanbusFactory.sendParam(2, frame[start + 3] >> 0 & 1);
            }
         }
         break;
      case 37:
         CanbusFactory.sendParam(107, frame[start + 2] >> 1 & 1);
         CanbusFactory.sendParam(108, frame[start + 2] >> 0 & 1);
         break;
      case 38:
         // Bytes 2 and 3 are passed unsigned, together with the constants the factory helper needs
         // for this adapter.
         CanbusFactory.sendSteerAngleSigned16(frame[start + 2] & 255, frame[start + 3] & 255, false, 11000);
         break;
      case 39:
         if (CanBusState.isEnabled()) {
            // Byte 3 is read unsigned for the volume, while bytes 4 and 5 stay signed and clamp to
            // -8..8 before indexing tempTable. Note that byte 5 is the driver side and byte 4 the
            // passenger side.
            currentVolume = ToolkitMath.clamp(frame[start + 3] & 255, 0, 30);
            driverTempLevel = tempTable[ToolkitMath.clamp(frame[start + 5], -8, 8) + 8];
            passengerTempLevel = tempTable[ToolkitMath.clamp(frame[start + 4], -8, 8) + 8];
         }
         break;
      default:
         break;
      }

   }

   @Override
   public void onRelease() {
      if (this.canGpsReceiver != null) {
         App.getInstance().unregisterReceiver(this.canGpsReceiver);
      }

      CanbusKeys.cancelTask(this.initRequestTask);
      CanbusKeys.scheduleTask(this.syncStateTask);
      CanbusKeys.cancelTask(this.pollTask);
      CanbusFactory.removeFromQueueJ(this.mediaInfoTask);
      EventSound.NE_VOL_SRC.removeNotify(this.volumeInfoTask);
      EventSound.NE_MUTE_SRC.removeNotify(this.volumeInfoTask);
      EventSound.NE_VOL_SRC.removeNotify(this.mediaInfoTask);
      EventSound.NE_MUTE_SRC.removeNotify(this.mediaInfoTask);
      EventMain.NE_ACC_ON.removeNotify(this.syncRequestTask);
      EventSound.NE_VOL_SRC.removeNotify(this.stepVolumeTask);
      EventMain.NE_ACC_ON.removeNotify(this.retryStartTask);
      CanbusKeys.cancelTask(this.retryTask);
   }

   /**
    * Despite the name, the value sets the target volume. For example, a value of 40 clamps to 36
    * and gives 30, and it only applies while volume control is on.
    */
   @Override
   public void setTempValue(int temp) {
      if (CanBusState.isEnabled()) {
         if (settings.volumeEnabled == 1) {
            targetVolume = volumeTable[ToolkitMath.clamp(temp, 0, 36)];
         }

      }
   }

   /**
    * Always sends the source frame first, then a payload chosen by sAppId. App 6 sends nothing
    * more, and unknown apps send an all-zero track frame.
    */
   public void sendMediaInfo() {
      this.sendSourceInfo();
      int[] data = null;
      switch(DataMain.sAppId) {
      case 1: {
         data = new int[6];
         data[0] = 194;
         data[1] = 4;
         int frequency = DataRadio.sFreq;
         int sub = DataRadio.sChannel;
         int type = DataRadio.sBand;
         // Bands 65536..65538 map to 1..3 and drop 65536 from the channel; bands 0 and 1 map to 17
         // and 18. Any other band leaves data[2] at 0.
         if (type == 65536) {
            data[2] = 1;
            if (sub >= 65536) {
               sub -= 65536;
            }
         } else if (type == 65537) {
            data[2] = 2;
            if (sub >= 65536) {
               sub -= 65536;
            }
         } else if (type == 65538) {
            data[2] = 3;
            if (sub >= 65536) {
               sub -= 65536;
            }
         } else if (type == 0) {
            data[2] = 17;
         } else if (type == 1) {
            data[2] = 18;
         }

         // The frequency is split low byte first.
         data[3] = frequency & 255;
         data[4] = frequency >> 8 & 255;
         // Channels are folded into presets 1..6. For example, channel 7 gives 1, channel 12 gives
         // 6, and channel 0 stays 0.
         int preset = sub % 6;
         if (preset == 0 && sub != 0) {
            data[5] = 6;
         } else {
            data[5] = preset;
         }
         break;
      }
      case 4: {
         data = new int[8];
         data[0] = 195;
         data[1] = 6;
         // Customer 8 swaps the order of total and current track.
         if (DataCustomer.sCustomerId == 8) {
            data[3] = DataDvd.sTotalTrack;
            data[2] = DataDvd.sPlayTrack;
         } else {
            data[2] = DataDvd.sTotalTrack;
            data[3] = DataDvd.sPlayTrack;
         }

         data[4] = 0;
         data[5] = 0;
         int seconds = DataDvd.sPlayTime;
         // Play time in seconds is split into minutes and seconds, so 125 gives 2 and 5.
         data[6] = seconds / 60;
         data[7] = seconds % 60;
         break;
      }
      case 6:
         break;
      case 8:
      case 9: {
         data = new int[8];
         data[0] = 195;
         data[1] = 6;
         int valueA = DataMain.sTrack;
         // Track number and track count are each sent as two bytes, low byte first.
         data[2] = valueA & 255;
         data[3] = valueA >> 8 & 255;
         int valueB = DataMain.sTrackCnt;
         data[4] = valueB & 255;
         data[5] = valueB >> 8 & 255;
         int seconds = DataMain.sPlayTime;
         data[6] = seconds / 60;
         data[7] = seconds % 60;
         break;
      }
      default:
         data = new int[]{195, 6, 0, 0, 0, 0, 0, 0};
      }

      if (data != null) {
         // Prefix the payload with the frame header byte.
         int[] packet = new int[data.length + 1];
         packet[0] = 227;
         for(int index = 0; index < data.length; ++index) {
            packet[index + 1] = data[index];
         }
         ToolkitDev.writeMcu(packet);
      }
   }

   /**
    * Starts from source 9 and type 48, and each app id overrides either or both. A DVD device type
    * of 2 keeps source 9, and unknown app ids use source 12 with type 48.
    */
   public void sendSourceInfo() {
      int source = 9;
      int type = 48;
      switch(DataMain.sAppId) {
      case 0:
         source = 0;
         break;
      case 1:
         source = 1;
         type = 1;
         break;
      case 2:
         source = 5;
         type = 64;
         break;
      case 3:
         source = 11;
         break;
      case 4:
         switch(DataDvd.sDeviceType) {
         case 1:
            source = 2;
            break;
         case 2:
            break;
         case 3:
            source = 8;
            break;
         default:
            source = 0;
         }

         // Customer 8 gets a different DVD type code, in line with the swapped track order in
         // sendMediaInfo.
         if (DataCustomer.sCustomerId == 8) {
            type = 33;
         } else {
            type = 16;
         }
         break;
      case 5:
         source = 7;
         break;
      case 6:
         source = 3;
         break;
      case 7:
         source = 6;
         type = 18;
         break;
      case 8:
      case 10:
         // Only customer 32 changes the source for apps 8 and 10; all others keep 9.
         if (DataCustomer.sCustomerId == 32) {
            source = 8;
         }

         type = 17;
         break;
      case 11:
      case 12:
      case 13:
      case 14:
         source = 0;
         type = 0;
         break;
      default:
         source = 12;
      }

      ToolkitDev.writeMcu(227, 192, 2, source, type);
   }

   public void sendVolumeInfo() {
      int[] data = new int[]{196, 1, 0};
      data[2] = DataSound.sVolDst;
      // Bit 7 is set when loopIndex is 1 or the value is 0. A value above 30 is sent as 30, with
      // bit 7 kept.
      if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
         data[2] |= 128;
      }

      // The mask keeps bit 7 while capping the level. For example, 35 unmuted becomes 30, 0
      // becomes 128, and 20 muted becomes 148.
      if (DataSound.sVolDst > 30) {
         data[2] = (data[2] & 128) | 30;
      }

      int[] packet = new int[data.length + 1];
      packet[0] = 227;
      for(int index = 0; index < data.length; ++index) {
         packet[index + 1] = data[index];
      }
      ToolkitDev.writeMcu(packet);
   }

   /**
    * Each sender merges updates over 100 ms. Calling this again replaces the senders, and any
    * update still pending in an old one is sent when its delay runs out.
    */
   public final void init() {
      senders.put(2, new CanBusController.DelayedSender(2, 100));
      senders.put(1, new CanBusController.DelayedSender(1, 100));
      senders.put(0, new CanBusController.DelayedSender(0, 100));
   }

   /**
    * Only slots 0..121 are answered, with the value currently stored in slotValues; other slot
    * numbers are ignored.
    */
   @Override
   public void register(IModuleCallback request, int notifyWhat, int notifyWhich) {
      if (notifyWhat >= 0 && notifyWhat < 122) {
         ModuleCallbackList.update(request, notifyWhat, CanBusState.slotValues[notifyWhat]);
      }

   }

   /**
    * Runs the two setters with current sound values, so the targets are valid before the first
    * sync run compares them.
    */
   public final void initState() {
      this.setTempValue(DataSound.sVolSrc);
      this.setRearLevel(null);
   }

   /**
    * The direction 0..15 goes in the byte after 128, and the remaining bytes are zero.
    */
   public final void sendDirection(int direction) {
      ToolkitDev.writeMcu(227, 162, 8, 128, direction, 0, 0, 0, 0, 0, 0);
   }

   /**
    * Mirrors sendDriverTemp for the passenger side, using sender id 1.
    */
   public final synchronized void sendPassengerTemp() {
      if (settings.tempEnabled == 0) {
         return;
      }

      sendCommand(1, passengerTempSetting);
   }

   /**
    * This module answers no queries; callers always get null.
    */
   @Override
   public ModuleObject get(int type, int[] dataArr, float[] fDataArr, String[] strDataArr) {
      return null;
   }

   // Coalesces rapid updates and sends only the latest value after a delay.
   public static class DelayedSender implements Runnable {
      /**
       * Latest value; written by update and read by run under the same lock.
       */
      public int value;
      public boolean pending = false;
      public final int id;
      public final int delay;

      public DelayedSender(int id, int delay) {
         this.id = id;
         this.delay = delay;
      }

      /**
       * Only the first update in a window posts the task, and later ones just replace the value.
       * For example, 5, 6 and 7 within 100 ms produce one frame carrying 7.
       */
      public synchronized void update(int value) {
         this.value = value;
         if (!this.pending) {
            this.pending = true;
            HandlerNotRemove.getInstance().postDelayed(this, this.delay);
         }

      }

      @Override
      public synchronized void run() {
         ToolkitDev.writeMcu(227, 160, 2, this.id, this.value);
         this.pending = false;
      }
   }
}
