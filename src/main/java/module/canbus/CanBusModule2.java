package module.canbus;

import module.radio.DataRadio;

import module.sound.DataSound;

import app.canbus.BaseModule;

import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import module.canbus.CanbusBase;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import app.canbus2.CanbusKeys;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import module.dvd.DataDvd;
import module.radio.EventRadio;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import util.ToolkitMath;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import util.ConcurrentSparseArray;
import util.EventUtil;

public class CanBusModule2 extends BaseModule {
   public int currentState = 0;
   public int[][] mappingTable = new int[][]{{1, 2}, {2, 7}, {3, 8}, {4, 3}, {5, 4}, {6, 18}, {7, 13}, {8, 21}, {9, 18}, {10, 26}, {11, 12}, {12, 25}, {13, 6}, {14, 67}, {15, 68}, {16, 29}, {17, 0}};
   public int pendingIndex = 255;
   public int lastSentValue = 255;
   public float heading = 0.0F;
   public Runnable refreshRunnable = new Runnable() {
      @Override
      public void run() {
         CanBusModule2.sendStatusFrame();
      }
   };
   public int sector = 255;
   // Maps the compass heading to one of eight 45 degree sectors (15 when out of range)
   public Runnable headingRunnable = new Runnable() {
      @Override
      public void run() {
         CanBusModule2.setHeading(CanBusModule2.this, DataMain.sGpsAngle);
         // The boundaries alternate inclusive and exclusive. 22.5 falls in sector 0 and 67.5 in
         // sector 2. Negative headings, or headings above 360, yield 15.
         if (CanBusModule2.getHeading(CanBusModule2.this) <= 22.5 && CanBusModule2.getHeading(CanBusModule2.this) >= 0.0F
            || CanBusModule2.getHeading(CanBusModule2.this) >= 337.5 && CanBusModule2.getHeading(CanBusModule2.this) <= 360.0F) {
            CanBusModule2.setSector(CanBusModule2.this, 0);
         } else if (CanBusModule2.getHeading(CanBusModule2.this) > 22.5 && CanBusModule2.getHeading(CanBusModule2.this) < 67.5) {
            CanBusModule2.setSector(CanBusModule2.this, 1);
         } else if (CanBusModule2.getHeading(CanBusModule2.this) >= 67.5 && CanBusModule2.getHeading(CanBusModule2.this) <= 112.5) {
            CanBusModule2.setSector(CanBusModule2.this, 2);
         } else if (CanBusModule2.getHeading(CanBusModule2.this) > 112.5 && CanBusModule2.getHeading(CanBusModule2.this) < 157.5) {
            CanBusModule2.setSector(CanBusModule2.this, 3);
         } else if (CanBusModule2.getHeading(CanBusModule2.this) >= 157.5 && CanBusModule2.getHeading(CanBusModule2.this) <= 202.5) {
            CanBusModule2.setSector(CanBusModule2.this, 4);
         } else if (CanBusModule2.getHeading(CanBusModule2.this) > 202.5 && CanBusModule2.getHeading(CanBusModule2.this) < 247.5) {
            CanBusModule2.setSector(CanBusModule2.this, 5);
         } else if (CanBusModule2.getHeading(CanBusModule2.this) >= 247.5 && CanBusModule2.getHeading(CanBusModule2.this) <= 292.5) {
            CanBusModule2.setSector(CanBusModule2.this, 6);
         } else if (CanBusModule2.getHeading(CanBusModule2.this) > 292.5 && CanBusModule2.getHeading(CanBusModule2.this) < 337.5) {
            CanBusModule2.setSector(CanBusModule2.this, 7);
         } else {
            CanBusModule2.setSector(CanBusModule2.this, 15);
         }

         // lastSentValue starts at 255, which no sector uses, so the first run always sends. After
         // that, a frame goes out only when the sector changes.
         if (CanBusModule2.getSector(CanBusModule2.this) != CanBusModule2.getLastSentValue(CanBusModule2.this)) {
            ToolkitDev.writeMcu(new int[]{227, -119, 4, CanBusModule2.getSector(CanBusModule2.this), 0, 0, 0});
            CanBusModule2.setLastSentValue(CanBusModule2.this, CanBusModule2.getSector(CanBusModule2.this));
         }
      }
   };
   public Runnable clockRunnable = new Runnable() {
      @Override
      public void run() {
         Time now = new Time(Time.getCurrentTimezone());
         now.setToNow();
         boolean is24h = DateFormat.is24HourFormat(App.getInstance());
         byte hour24 = (byte)now.hour;
         byte minute = (byte)now.minute;
         byte second = (byte)now.second;
         if (!is24h && hour24 > 12) {
            hour24 = (byte)(hour24 - 12);
         }

         // Bit 7 carries the 24-hour flag and the low bits carry the hour. Time.month is 0 to 11,
         // hence the +1. The year is sent as an offset from 2000.
         byte flagAndHour = (byte)((is24h ? 1 : 0) << 7 | hour24);
         ToolkitDev.writeMcu(new int[]{227, 135, 7, (byte)(now.year - 2000), (byte)(now.month + 1), (byte)now.monthDay, flagAndHour, minute, second, (is24h ? 1 : 0) & 255});
      }
   };
   public Runnable retryRunnable = new Runnable() {
      @Override
      public void run() {
         // Decremented before the test, so starting from 5 the pair of frames goes out four times.
         // Then the runnable unschedules itself and re-arms the counter for the next trigger.
         CanBusModule2.this.repeatCounter -= 1;
         if (CanBusModule2.this.repeatCounter > 0) {
            ToolkitDev.writeMcu(new int[]{227, 129, 1, DataMain.sAccOn});
            ToolkitDev.writeMcu(new int[]{227, 255, 2, 127, 0});
         } else {
            CanbusKeys.unschedule(CanBusModule2.getRetryRunnable(CanBusModule2.this));
            CanBusModule2.this.repeatCounter = 5;
         }
      }
   };
   public Runnable sourceRunnable = new Runnable() {
      @Override
      public void run() {
         if (DataMain.sAccOn != 0) {
            if (DataMain.sAccOn == 1) {
               ToolkitDev.writeMcu(new int[]{227, 130, 1, 1});
            }
         } else {
            ToolkitDev.writeMcu(new int[]{227, 130, 1, 0});
         }
      }
   };
   public Runnable timeoutRunnable = new Runnable() {
      @Override
      public void run() {
         // Each acc change restarts the retry burst with a full count.
         CanbusKeys.schedule(CanBusModule2.getRetryRunnable(CanBusModule2.this));
         CanBusModule2.this.repeatCounter = 5;
      }
   };
   public byte repeatCounter = 5;
   public static final int[] speedTable = new int[]{0, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38};
   public static int currentSpeed;
   public static int targetSpeed;
   public static int balance;
   public static int fader;
   public static int bass;
   public static int treble;
   public static int presetA;
   public static int presetB;
   public static int presetC;
   public static int bandX;
   public static int bandY;
   public static int bandZ;
   public static final int[] levelTable = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
   public static final int[] volumeTable = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
   public int tickCount = 0;
   public int tickLimit = 100;
   public Runnable speedRunnable = new Runnable() {
      @Override
      public void run() {
         if (CanBusState.isEnabled() || CanBusState.lockState == 2 || CanBusState.lockState == 3) {
            CanBusModule2.incrementTickCount(CanBusModule2.this);
            // stepSpeed zeroes tickCount whenever it moves the speed, so this full refresh only
            // fires after 10 runs without a speed step.
            if (CanBusModule2.getTickCount(CanBusModule2.this) == 10) {
               CanBusModule2.setTickCount(CanBusModule2.this, 0);
               CanBusModule2.refreshOutputs(CanBusModule2.this);
            }

            if (CanBusModule2.getTickLimit(CanBusModule2.this) > 100) {
               CanBusModule2.incrementSubTick(CanBusModule2.this);
               // Skips one run out of every tickLimit / 100. With tickLimit 300, the third call
               // resets subTick and returns before any sync work. At the default 100 this branch
               // never runs.
               if (CanBusModule2.getSubTick(CanBusModule2.this) == CanBusModule2.getTickLimit(CanBusModule2.this) / 100) {
                  CanBusModule2.setSubTick(CanBusModule2.this, 0);
                  return;
               }
            }

            int acc = DataMain.sAccOn;
            int mcu = DataMain.sMcuOn;
            int canbusPower = DataSound.sMuteSrc;
            // The target drops to the table's first entry whenever acc or mcu is off, or loopIndex
            // is 1.
            if (acc != 0 && mcu != 0 && canbusPower != 1) {
               // The clamp to 0..36 matches speedTable's 37 entries. Index 0 maps to 0, 1 to 2,
               // and every higher index n to n + 1.
               CanBusModule2.setTargetSpeed(CanBusModule2.getSpeedTable()[ToolkitMath.clamp(DataSound.sVolSrc, 0, 36)]);
            } else {
               CanBusModule2.setTargetSpeed(CanBusModule2.getSpeedTable()[0]);
            }

            if (settings.volumeSync == 1 && CanBusModule2.getCurrentSpeed() != CanBusModule2.getTargetSpeed()) {
               CanBusModule2.updateSpeed(CanBusModule2.this);
            }

            if (settings.eqSync == 1) {
               // Refreshes bandX..bandZ from EqState first. A frame is queued only when they
               // differ from the last copied preset values.
               eq2Ic(null);
               if (CanBusModule2.getPresetA() != CanBusModule2.getBandX()
                  || CanBusModule2.getPresetB() != CanBusModule2.getBandY()
                  || CanBusModule2.getPresetC() != CanBusModule2.bandZ) {
                  CanBusModule2.setPresetA(CanBusModule2.getBandX());
                  CanBusModule2.setPresetB(CanBusModule2.getBandY());
                  CanBusModule2.setPresetC(CanBusModule2.bandZ);
                  CanBusModule2.sendStateUpdate(CanBusModule2.this);
               }
            }

            if (settings.balanceSync == 1) {
               // Same pattern as the EQ block: recompute bass and treble, then send only on a
               // change.
               field2Ic(null);
               if (CanBusModule2.getBalance() != CanBusModule2.getBass() || CanBusModule2.getFader() != CanBusModule2.getTreble()) {
                  CanBusModule2.setBalance(CanBusModule2.getBass());
                  CanBusModule2.setFader(CanBusModule2.getTreble());
                  CanBusModule2.sendStateUpdate(CanBusModule2.this);
               }
            }
         }
      }
   };
   public int subTick = 0;
   public static final ConcurrentSparseArray<PendingSend> handlers = new ConcurrentSparseArray<>();

   public static int getLastSentValue(CanBusModule2 module) {
      return module.lastSentValue;
   }

   public static int setLastSentValue(CanBusModule2 module, int value) {
      module.lastSentValue = value;
      return value;
   }

   public static int getTickCount(CanBusModule2 module) {
      return module.tickCount;
   }

   public static int setTickCount(CanBusModule2 module, int value) {
      module.tickCount = value;
      return value;
   }

   public static int incrementTickCount(CanBusModule2 module) {
      return module.tickCount++;
   }

   public static void refreshOutputs(CanBusModule2 module) {
      module.refreshAll();
   }

   public static int getTickLimit(CanBusModule2 module) {
      return module.tickLimit;
   }

   public static int getSubTick(CanBusModule2 module) {
      return module.subTick;
   }

   public static int setSubTick(CanBusModule2 module, int value) {
      module.subTick = value;
      return value;
   }

   public static int incrementSubTick(CanBusModule2 module) {
      return module.subTick++;
   }

   public static int getTargetSpeed() {
      return targetSpeed;
   }

   public static int setTargetSpeed(int value) {
      CanBusModule2.targetSpeed = value;
      return value;
   }

   public static int[] getSpeedTable() {
      return speedTable;
   }

   public static Runnable getRetryRunnable(CanBusModule2 module) {
      return module.retryRunnable;
   }

   public static float getHeading(CanBusModule2 module) {
      return module.heading;
   }

   public static int getCurrentSpeed() {
      return currentSpeed;
   }

   public static float setHeading(CanBusModule2 module, float value) {
      module.heading = value;
      return value;
   }

   public static void updateSpeed(CanBusModule2 module) {
      module.stepSpeed();
   }

   public static int getPresetA() {
      return presetA;
   }

   public static int setPresetA(int value) {
      CanBusModule2.presetA = value;
      return value;
   }

   public static int getBandX() {
      return bandX;
   }

   public static int getPresetB() {
      return presetB;
   }

   public static int setPresetB(int value) {
      CanBusModule2.presetB = value;
      return value;
   }

   public static int getBandY() {
      return bandY;
   }

   public static int getPresetC() {
      return presetC;
   }

   public static int setPresetC(int value) {
      CanBusModule2.presetC = value;
      return value;
   }

   public static void sendStateUpdate(CanBusModule2 module) {
      module.sendState();
   }

   public static int getBalance() {
      return balance;
   }

   public static int setBalance(int value) {
      balance = value;
      return value;
   }

   public static int getSector(CanBusModule2 module) {
      return module.sector;
   }

   public static int getBass() {
      return bass;
   }

   public static int setSector(CanBusModule2 module, int value) {
      module.sector = value;
      return value;
   }

   public static int getFader() {
      return fader;
   }

   public static int setFader(int value) {
      fader = value;
      return value;
   }

   public static int getTreble() {
      return treble;
   }

   public final void refreshAll() {
      stepSpeed();
      sendState();
   }

   public final synchronized void sendState() {
      if (settings.eqSync != 0) {
         // Sends the target, not the ramping current value, so an EQ change can jump ahead of the
         // speed ramp.
         sendUpdate(1, targetSpeed, treble, bass, bandZ, bandY, bandX);
      }
   }

   @Override
   public void eq2Ic(int[] datas) {
      if (CanBusState.isEnabled() || CanBusState.lockState == 2 || CanBusState.lockState == 3) {
         if (settings.eqSync == 1) {
            // The clamp to 0..20 keeps the index inside levelTable's 21 entries.
            bandX = levelTable[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[0], 0, 20)];
            bandY = levelTable[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[1], 0, 20)];
            bandZ = levelTable[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[2], 0, 20)];
         }
      }
   }

   /**
    * Moves currentSpeed one unit toward targetSpeed per call, so the sent value ramps. From 3 to a
    * target of 6 takes three calls. A frame is sent every call, even when already at target.
    */
   public final synchronized void stepSpeed() {
      if (settings.volumeSync != 0) {
         if (currentSpeed < targetSpeed) {
            currentSpeed++;
            this.tickCount = 0;
         } else if (currentSpeed > targetSpeed) {
            currentSpeed--;
            this.tickCount = 0;
         } else {
            currentSpeed = targetSpeed;
         }

         sendUpdate(1, currentSpeed, treble, bass, bandZ, bandY, bandX);
      }
   }

   @Override
   public void field2Ic(int[] datas) {
      if (CanBusState.isEnabled() || CanBusState.lockState == 2 || CanBusState.lockState == 3) {
         if (settings.balanceSync == 1) {
            // The multiply comes before the divide, so 0..16 scales onto the 21-entry table
            // without losing steps. 8 gives 10, 16 gives 20, 3 gives 3.
            bass = volumeTable[ToolkitMath.clamp(DataSound.sFadeSrc, 0, 16) * 20 / 16];
            treble = volumeTable[ToolkitMath.clamp(DataSound.sBalSrc, 0, 16) * 20 / 16];
         }
      }
   }

   @Override
   public void in() {
      // The clock runnable is queued in every lock state. onRelease removes it unconditionally.
      CanbusFactory.addToQueueJ(this.clockRunnable);
      if (CanBusState.isEnabled() || CanBusState.lockState == 2 || CanBusState.lockState == 3) {
         EventRadio.NE_RADIO_FREQ.addNotify(this.refreshRunnable, 1);
         CanbusKeys.schedule(this.refreshRunnable);
         EventMain.NE_PLAY_TRACK.addNotify(this.refreshRunnable, 1);
         EventMain.NE_PLAY_TIME.addNotify(this.refreshRunnable, 1);
         EventMain.NE_APP_ID.addNotify(this.refreshRunnable, 1);
         EventMain.NE_ACC_ON.addNotify(this.timeoutRunnable, 1);
      }

      // Lock state picks the sync profile. Modes 1 and 3 start the periodic sync loop, but only
      // when the bus is enabled. Modes 2 and 3 listen for heading changes.
      switch (CanBusState.lockState) {
         case 1:
            this.settings.packageNames = null;
            this.settings.enabled = 1;
            this.settings.autoLaunch = 0;
            this.settings.hasExternalApp = 0;
            this.settings.volumeSync = 1;
            this.settings.balanceSync = 1;
            this.settings.eqSync = 1;
            this.settings.overlay = 0;
            if (CanBusState.isEnabled()) {
               // init() must come before the periodic loop starts, or its sends would find no
               // handler.
               this.init();
               CanbusKeys.addPeriodic(this.speedRunnable);
               EventMain.NE_ACC_ON.addNotify(this.sourceRunnable, 1);
            }
            break;
         case 2:
            this.settings.packageNames = new String[]{"com.valdetra.canbus"};
            this.settings.enabled = 1;
            this.settings.autoLaunch = 0;
            this.settings.hasExternalApp = 1;
            this.settings.volumeSync = 0;
            this.settings.balanceSync = 0;
            this.settings.eqSync = 0;
            this.settings.overlay = 0;
            EventUtil.NE_GPS_ANGLE.addNotify(this.headingRunnable, 1);
            break;
         case 3:
            this.settings.packageNames = new String[]{"com.valdetra.canbus"};
            this.settings.enabled = 1;
            this.settings.autoLaunch = 0;
            this.settings.hasExternalApp = 1;
            this.settings.volumeSync = 1;
            this.settings.balanceSync = 1;
            this.settings.eqSync = 1;
            this.settings.overlay = 0;
            if (CanBusState.isEnabled()) {
               this.init();
               CanbusKeys.addPeriodic(this.speedRunnable);
               EventMain.NE_ACC_ON.addNotify(this.sourceRunnable, 1);
            }

            EventUtil.NE_GPS_ANGLE.addNotify(this.headingRunnable, 1);
            break;
         default:
            this.settings.packageNames = null;
            this.settings.enabled = 1;
            this.settings.autoLaunch = 0;
            this.settings.hasExternalApp = 0;
            this.settings.volumeSync = 0;
            this.settings.balanceSync = 0;
            this.settings.eqSync = 0;
            this.settings.overlay = 0;
      }
   }

   @Override
   public ModuleObject get(int item, int[] intArrayOut, float[] floatArrayOut, String[] stringArrayOut) {
      return null;
   }

   @Override
   public void cmd(int item, int[] intArrayIn, float[] floatArrayIn, String[] stringArrayIn) {
      // Item 57 forwards intArrayIn[0] directly, without the length check the other items get.
      if (item == 57) {
         ToolkitDev.writeMcu(new int[]{227, 255, 2, intArrayIn[0], 0});
      } else {
         // Every other item needs at least two entries, because the value is read from index 1.
         if (intArrayIn.length < 2) {
            return;
         }

         int v = intArrayIn[1];
         int item2 = -1;
         switch (item) {
            case 1:
               item2 = 5;
               break;
            case 2:
               item2 = 4;
               break;
            case 3:
               item2 = 3;
               break;
            case 4:
               item2 = 2;
               break;
            case 5:
               item2 = 1;
               break;
            case 6:
               item2 = 12;
               break;
            case 7:
               item2 = 11;
               break;
            case 8:
               item2 = 10;
               break;
            case 9:
               item2 = 9;
               break;
            case 10:
               item2 = 8;
               break;
            case 11:
               item2 = 7;
               break;
            case 12:
               item2 = 6;
               break;
            case 13:
               item2 = 17;
               break;
            case 14:
               item2 = 16;
               break;
            case 15:
               item2 = 15;
               break;
            case 16:
               item2 = 14;
               break;
            case 17:
               item2 = 13;
               break;
            case 18:
               item2 = 18;
               break;
            case 19:
               item2 = 19;
               break;
            case 20:
               item2 = 41;
               break;
            case 21:
               item2 = 42;
               break;
            case 22:
               item2 = 37;
               break;
            case 23:
               item2 = 36;
               break;
            case 24:
               item2 = 35;
               break;
            case 25:
               item2 = 34;
               break;
            case 26:
               item2 = 33;
               break;
            case 27:
               item2 = 40;
               break;
            case 28:
               item2 = 39;
               break;
            case 29:
               item2 = 38;
               break;
            case 30:
               item2 = 43;
               break;
            case 31:
               item2 = 44;
               break;
            case 32:
               item2 = 56;
               break;
            case 33:
               item2 = 55;
               break;
            case 34:
               item2 = 54;
               break;
            case 35:
               item2 = 53;
               break;
            case 36:
               item2 = 52;
               break;
            case 37:
               item2 = 51;
               break;
            case 38:
               item2 = 50;
               break;
            case 39:
               item2 = 49;
               break;
            case 40:
               item2 = 62;
               break;
            case 41:
               item2 = 61;
               break;
            case 42:
               item2 = 59;
               break;
            case 43:
               item2 = 60;
               break;
            case 44:
               item2 = 58;
               break;
            case 45:
               item2 = 57;
               break;
            case 46:
               item2 = 69;
               break;
            case 47:
               item2 = 68;
               break;
            case 48:
               item2 = 67;
               break;
            case 49:
               item2 = 66;
               break;
            case 50:
               item2 = 65;
               break;
            case 51:
               item2 = 85;
               break;
            case 52:
               item2 = 84;
               break;
            case 53:
               item2 = 83;
               break;
            case 54:
               item2 = 82;
               break;
            case 55:
               item2 = 81;
               break;
            case 56:
               item2 = 97;
         }

         // Items without a mapping stay at -1 and are ignored. A value of 255 is never forwarded.
         if (item2 != -1 && v != 255) {
            ToolkitDev.writeMcu(new int[]{227, 138, 2, item2, v});
         }
      }
   }

   /**
    * Maps the 255 marker to 10 and passes every other value through unchanged.
    */
   public int normalizeValue(int value) {
      return value == 255 ? 10 : value;
   }

   @Override
   public void onHandle(byte[] data, int offset, int length) {
      switch (data[offset] & 255) {
         case 1:
            if (CanBusState.isEnabled() || CanBusState.lockState == 2 || CanBusState.lockState == 3) {
               this.currentState = data[offset + 2] & 255;
               int i = 0;

               // Linear search. If the code is not in the table, i ends equal to the table length,
               // and both guards below rely on that.
               while (i < this.mappingTable.length && this.currentState != this.mappingTable[i][0]) {
                  i++;
               }

               // Only a recognised, nonzero code is remembered for the release. Code 0 never
               // overwrites a pending key.
               if (i < this.mappingTable.length && this.currentState != 0) {
                  this.pendingIndex = i;
               }

               int v = data[offset + 3] & 255;
               if (v == 1) {
                  if (i < this.mappingTable.length) {
                     // Press: sends the mapped key with 0.
                     CanbusKeys.sendKey(this.mappingTable[i][1], 0);
                  }
               } else if (v == 0) {
                  // Release: sends the key remembered at press time with 1, even if this frame's
                  // code differs. 255 marks that no press is pending.
                  if (this.pendingIndex < this.mappingTable.length && this.pendingIndex != 255) {
                     CanbusKeys.sendKey(this.mappingTable[this.pendingIndex][1], 1);
                  }

                  this.pendingIndex = 255;
               }
            }
            break;
         case 4:
            if (CanBusState.lockState == 3) {
               int source = data[offset + 2] & 255;
               if (source == 1) {
                  // A raw 255 is reported as 10 by normalizeValue. Only source 1 frames are
                  // applied, and only in lock state 3.
                  int backLeft = this.normalizeValue(data[offset + 3] & 255);
                  int backRight = this.normalizeValue(data[offset + 4] & 255);
                  int frontLeft = this.normalizeValue(data[offset + 5] & 255);
                  int frontRight = this.normalizeValue(data[offset + 6] & 255);
                  HandlerMain.radarRl(backLeft);
                  HandlerMain.radarRml(backRight);
                  HandlerMain.radarRmr(frontLeft);
                  HandlerMain.radarRr(frontRight);
               }
            }
            break;
         case 5:
            if (CanBusState.lockState == 3) {
               int source = data[offset + 2] & 255;
               if (source == 1) {
                  int backLeft = this.normalizeValue(data[offset + 3] & 255);
                  int backRight = this.normalizeValue(data[offset + 4] & 255);
                  int frontLeft = this.normalizeValue(data[offset + 5] & 255);
                  int frontRight = this.normalizeValue(data[offset + 6] & 255);
                  HandlerMain.radarFl(backLeft);
                  HandlerMain.radarFml(backRight);
                  HandlerMain.radarFmr(frontLeft);
                  HandlerMain.radarFr(frontRight);
               }
            }
            break;
         case 8:
            int bits = data[offset + 2];
            // With reverseFlag set, bits 7 and 6 swap their targets between parameters 1 and 2.
            if (CanBusState.reverseFlag != 0) {
               CanbusFactory.sendParam(1, bits >> 7 & 1);
               CanbusFactory.sendParam(2, bits >> 6 & 1);
            } else {
               CanbusFactory.sendParam(2, bits >> 7 & 1);
               CanbusFactory.sendParam(1, bits >> 6 & 1);
            }

            CanbusFactory.sendParam(4, bits >> 5 & 1);
            CanbusFactory.sendParam(3, bits >> 4 & 1);
            CanbusFactory.sendParam(5, bits >> 3 & 1);
            break;
         case 9:
            if (CanBusState.lockState == 2 || CanBusState.lockState == 3) {
               int flag = data[offset + 2] & 255;
               int value = data[offset + 3] & 255;
               // Raw value is in 0.5 degree C steps offset by 40; Fahrenheit results are tagged with bit 15
               if ((flag & 1) == 1) {
                  if (value >= 80) {
                     value = (int)((value * 5 - 400) * 1.8 + 320.0);
                     value += 1000;
                  } else {
                     value = (int)((400 - value * 5) * 1.8 - 320.0);
                     value = 1000 - value;
                  }

                  value |= 32768;
               } else if (value >= 80) {
                  value = 1000 + value * 5 - 400;
               } else {
                  value = 1000 - (400 - value * 5);
               }

               HandlerMain.tempOut(value);
            }
            break;
         case 10:
            CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], false, 540);
            break;
         case 11:
            // Frames 11 and 12 share one bit layout. Frame 12 feeds parameter ids 56 higher than
            // frame 11, covering 7..62 and 63..118.
            CanbusFactory.sendParam(7, data[offset + 2] >> 6 & 3);
            CanbusFactory.sendParam(8, data[offset + 2] >> 4 & 3);
            CanbusFactory.sendParam(9, data[offset + 2] >> 2 & 3);
            CanbusFactory.sendParam(10, data[offset + 2] >> 1 & 1);
            CanbusFactory.sendParam(11, data[offset + 2] >> 0 & 1);
            CanbusFactory.sendParam(12, data[offset + 3] >> 7 & 1);
            CanbusFactory.sendParam(13, data[offset + 3] >> 6 & 1);
            CanbusFactory.sendParam(14, data[offset + 3] >> 5 & 1);
            CanbusFactory.sendParam(15, data[offset + 3] >> 4 & 1);
            CanbusFactory.sendParam(16, data[offset + 3] >> 3 & 1);
            CanbusFactory.sendParam(17, data[offset + 3] >> 2 & 1);
            CanbusFactory.sendParam(18, data[offset + 3] >> 0 & 3);
            CanbusFactory.sendParam(19, data[offset + 4] >> 6 & 3);
            CanbusFactory.sendParam(20, data[offset + 4] >> 5 & 1);
            CanbusFactory.sendParam(21, data[offset + 4] >> 4 & 1);
            CanbusFactory.sendParam(22, data[offset + 4] >> 2 & 3);
            CanbusFactory.sendParam(23, data[offset + 4] >> 0 & 3);
            CanbusFactory.sendParam(24, data[offset + 5] >> 7 & 1);
            CanbusFactory.sendParam(25, data[offset + 5] >> 6 & 1);
            CanbusFactory.sendParam(26, data[offset + 6] >> 7 & 1);
            CanbusFactory.sendParam(27, data[offset + 6] >> 6 & 1);
            CanbusFactory.sendParam(28, data[offset + 6] >> 4 & 1);
            CanbusFactory.sendParam(29, data[offset + 6] >> 3 & 1);
            CanbusFactory.sendParam(30, data[offset + 6] >> 2 & 1);
            CanbusFactory.sendParam(31, data[offset + 6] >> 1 & 1);
            CanbusFactory.sendParam(32, data[offset + 6] >> 0 & 1);
            CanbusFactory.sendParam(33, data[offset + 7] >> 4 & 3);
            CanbusFactory.sendParam(34, data[offset + 7] >> 2 & 3);
            CanbusFactory.sendParam(35, data[offset + 7] >> 0 & 3);
            CanbusFactory.sendParam(36, data[offset + 8] >> 4 & 15);
            CanbusFactory.sendParam(37, data[offset + 8] >> 0 & 15);
            CanbusFactory.sendParam(38, data[offset + 9] >> 7 & 1);
            CanbusFactory.sendParam(39, data[offset + 9] >> 6 & 1);
            CanbusFactory.sendParam(40, data[offset + 9] >> 5 & 1);
            CanbusFactory.sendParam(41, data[offset + 9] >> 4 & 1);
            CanbusFactory.sendParam(42, data[offset + 9] >> 3 & 1);
            CanbusFactory.sendParam(43, data[offset + 9] >> 2 & 1);
            CanbusFactory.sendParam(44, data[offset + 9] >> 1 & 1);
            CanbusFactory.sendParam(45, data[offset + 9] >> 0 & 1);
            CanbusFactory.sendParam(46, data[offset + 10] >> 6 & 1);
            CanbusFactory.sendParam(47, data[offset + 10] >> 5 & 1);
            CanbusFactory.sendParam(48, data[offset + 10] >> 4 & 1);
            CanbusFactory.sendParam(49, data[offset + 10] >> 2 & 3);
            CanbusFactory.sendParam(50, data[offset + 10] >> 1 & 1);
            CanbusFactory.sendParam(51, data[offset + 10] >> 0 & 1);
            CanbusFactory.sendParam(52, data[offset + 11] >> 4 & 1);
            CanbusFactory.sendParam(53, data[offset + 11] >> 3 & 1);
            CanbusFactory.sendParam(54, data[offset + 11] >> 2 & 1);
            CanbusFactory.sendParam(55, data[offset + 11] >> 1 & 1);
            CanbusFactory.sendParam(56, data[offset + 11] >> 0 & 1);
            CanbusFactory.sendParam(57, data[offset + 12] >> 5 & 1);
            CanbusFactory.sendParam(58, data[offset + 12] >> 3 & 3);
            CanbusFactory.sendParam(59, data[offset + 12] >> 2 & 1);
            CanbusFactory.sendParam(60, data[offset + 12] >> 1 & 1);
            CanbusFactory.sendParam(61, data[offset + 12] >> 0 & 1);
            CanbusFactory.sendParam(62, data[offset + 13] >> 0 & 1);
            break;
         case 12:
            CanbusFactory.sendParam(63, data[offset + 2] >> 6 & 3);
            CanbusFactory.sendParam(64, data[offset + 2] >> 4 & 3);
            CanbusFactory.sendParam(65, data[offset + 2] >> 2 & 3);
            CanbusFactory.sendParam(66, data[offset + 2] >> 1 & 1);
            CanbusFactory.sendParam(67, data[offset + 2] >> 0 & 1);
            CanbusFactory.sendParam(68, data[offset + 3] >> 7 & 1);
            CanbusFactory.sendParam(69, data[offset + 3] >> 6 & 1);
            CanbusFactory.sendParam(70, data[offset + 3] >> 5 & 1);
            CanbusFactory.sendParam(71, data[offset + 3] >> 4 & 1);
            CanbusFactory.sendParam(72, data[offset + 3] >> 3 & 1);
            CanbusFactory.sendParam(73, data[offset + 3] >> 2 & 1);
            CanbusFactory.sendParam(74, data[offset + 3] >> 0 & 3);
            CanbusFactory.sendParam(75, data[offset + 4] >> 6 & 3);
            CanbusFactory.sendParam(76, data[offset + 4] >> 5 & 1);
            CanbusFactory.sendParam(77, data[offset + 4] >> 4 & 1);
            CanbusFactory.sendParam(78, data[offset + 4] >> 2 & 3);
            CanbusFactory.sendParam(79, data[offset + 4] >> 0 & 3);
            CanbusFactory.sendParam(80, data[offset + 5] >> 7 & 1);
            CanbusFactory.sendParam(81, data[offset + 5] >> 6 & 1);
            CanbusFactory.sendParam(82, data[offset + 6] >> 7 & 1);
            CanbusFactory.sendParam(83, data[offset + 6] >> 6 & 1);
            CanbusFactory.sendParam(84, data[offset + 6] >> 4 & 1);
            CanbusFactory.sendParam(85, data[offset + 6] >> 3 & 1);
            CanbusFactory.sendParam(86, data[offset + 6] >> 2 & 1);
            CanbusFactory.sendParam(87, data[offset + 6] >> 1 & 1);
            CanbusFactory.sendParam(88, data[offset + 6] >> 0 & 1);
            CanbusFactory.sendParam(89, data[offset + 7] >> 4 & 3);
            CanbusFactory.sendParam(90, data[offset + 7] >> 2 & 3);
            CanbusFactory.sendParam(91, data[offset + 7] >> 0 & 3);
            CanbusFactory.sendParam(92, data[offset + 8] >> 4 & 15);
            CanbusFactory.sendParam(93, data[offset + 8] >> 0 & 15);
            CanbusFactory.sendParam(94, data[offset + 9] >> 7 & 1);
            CanbusFactory.sendParam(95, data[offset + 9] >> 6 & 1);
            CanbusFactory.sendParam(96, data[offset + 9] >> 5 & 1);
            CanbusFactory.sendParam(97, data[offset + 9] >> 4 & 1);
            CanbusFactory.sendParam(98, data[offset + 9] >> 3 & 1);
            CanbusFactory.sendParam(99, data[offset + 9] >> 2 & 1);
            CanbusFactory.sendParam(100, data[offset + 9] >> 1 & 1);
            CanbusFactory.sendParam(101, data[offset + 9] >> 0 & 1);
            CanbusFactory.sendParam(102, data[offset + 10] >> 6 & 1);
            CanbusFactory.sendParam(103, data[offset + 10] >> 5 & 1);
            CanbusFactory.sendParam(104, data[offset + 10] >> 4 & 1);
            CanbusFactory.sendParam(105, data[offset + 10] >> 2 & 3);
            CanbusFactory.sendParam(106, data[offset + 10] >> 1 & 1);
            CanbusFactory.sendParam(107, data[offset + 10] >> 0 & 1);
            CanbusFactory.sendParam(108, data[offset + 11] >> 4 & 1);
            CanbusFactory.sendParam(109, data[offset + 11] >> 3 & 1);
            CanbusFactory.sendParam(110, data[offset + 11] >> 2 & 1);
            CanbusFactory.sendParam(111, data[offset + 11] >> 1 & 1);
            CanbusFactory.sendParam(112, data[offset + 11] >> 0 & 1);
            CanbusFactory.sendParam(113, data[offset + 12] >> 5 & 1);
            CanbusFactory.sendParam(114, data[offset + 12] >> 3 & 3);
            CanbusFactory.sendParam(115, data[offset + 12] >> 2 & 1);
            CanbusFactory.sendParam(116, data[offset + 12] >> 1 & 1);
            CanbusFactory.sendParam(117, data[offset + 12] >> 0 & 1);
            CanbusFactory.sendParam(118, data[offset + 13] >> 0 & 1);
            break;
         case 127:
            // The text runs from the third byte to the end of the frame, decoded with the platform
            // default charset.
            CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
      }
   }

   @Override
   public void out() {
      CanbusFactory.removeFromQueueJ(this.clockRunnable);
      if (CanBusState.isEnabled() || CanBusState.lockState == 2 || CanBusState.lockState == 3) {
         CanbusKeys.unschedule(this.refreshRunnable);
         EventRadio.NE_RADIO_FREQ.removeNotify(this.refreshRunnable);
         EventMain.NE_PLAY_TRACK.removeNotify(this.refreshRunnable);
         EventMain.NE_PLAY_TIME.removeNotify(this.refreshRunnable);
         EventMain.NE_APP_ID.removeNotify(this.refreshRunnable);
         EventMain.NE_ACC_ON.removeNotify(this.timeoutRunnable);
         CanbusKeys.unschedule(this.retryRunnable);
      }

      // Removed unconditionally, since onInit may have added them under conditions not repeated
      // here.
      CanbusKeys.removePeriodic(this.speedRunnable);
      EventMain.NE_ACC_ON.removeNotify(this.sourceRunnable);
      EventUtil.NE_GPS_ANGLE.removeNotify(this.headingRunnable);
   }

   @Override
   public void register(IModuleCallback request, int callbackFlag, int parentWindow) {
      // Flags outside 0..118 are ignored. The sendParam ids written by parseFrame run from 1 to
      // 118.
      if (callbackFlag >= 0 && callbackFlag < 119) {
         ModuleCallbackList.update(request, callbackFlag, CanBusState.slotValues[callbackFlag]);
      }
   }

   @Override
   public void vol2Ic(int newTempValue) {
      if (CanBusState.isEnabled() || CanBusState.lockState == 2 || CanBusState.lockState == 3) {
         if (settings.volumeSync == 1) {
            // Sets the target directly. The periodic loop then ramps currentSpeed toward it one
            // unit per step.
            targetSpeed = speedTable[ToolkitMath.clamp(newTempValue, 0, 36)];
         }
      }
   }

   public final void init() {
      // Channel 1 is the only handler. Its 100 ms delay sets the minimum spacing between coalesced
      // frames.
      handlers.put(1, new PendingSend(1, 100));
   }

   public static void sendUpdate(int channel, int a, int b, int c, int d, int e, int f) {
      // Handlers exist only after init(). Before that, or in modes that never call init(), updates
      // are dropped silently.
      PendingSend handler = handlers.get(channel);
      if (handler != null) {
         handler.update(a, b, c, d, e, f);
      }
   }

   // Builds and sends the current source status frame (0x84)
   public static void sendStatusFrame() {
      int[] payload = new int[7];
      payload[0] = 132;
      payload[1] = 5;
      fillSourceCode(payload);
      switch (DataMain.sAppId) {
         case 1:
            int eqItem = DataRadio.sChannel & 255;
            switch (DataRadio.sBand) {
               case 0:
                  payload[4] = 3;
                  break;
               case 1:
                  payload[4] = 4;
                  break;
               case 65536:
                  payload[4] = 0;
                  break;
               case 65537:
                  payload[4] = 1;
                  break;
               case 65538:
                  payload[4] = 2;
            }

            // Preset goes into bits 3 to 5 as preset % 6. A nonzero multiple of 6 is forced to 6
            // << 3 = 48 instead of wrapping to 0. Preset 7 adds 8, preset 12 adds 48, preset 0
            // adds nothing.
            if (eqItem % 6 == 0 && eqItem != 0) {
               payload[4] = payload[4] + 48;
            } else {
               payload[4] = payload[4] + (eqItem % 6 << 3);
            }

            // The frequency is split high byte first. Only its low 16 bits are sent.
            payload[5] = DataRadio.sFreq >> 8 & 255;
            payload[6] = DataRadio.sFreq & 255;
            break;
         case 4:
            payload[4] = DataMain.sTrack & 255;
            payload[5] = DataMain.sTrack >> 8 & 255;
            int mediaHigh = payload[5] << 6 & 192;
            payload[5] = mediaHigh + DataMain.sPlayTime % 3600 / 60 & 255;
            payload[6] = DataMain.sPlayTime % 60 & 255;
            break;
         default:
            break;
         case 8:
         case 9:
         case 10:
            payload[4] = DataMain.sTrack & 255;
            payload[5] = DataMain.sTrack >> 8 & 255;
            // Bits 8 and 9 of the track number go into the top two bits of payload[5], with
            // minutes below. Track 300 and 125 s give payload[4] = 44, payload[5] = 64 + 2 = 66,
            // payload[6] = 5.
            payload[5] = (payload[5] << 6 & 192) + DataMain.sPlayTime % 3600 / 60;
            payload[6] = DataMain.sPlayTime % 60;
      }

      int[] sendData = new int[8];
      sendData[0] = 227;

      // The frame is 227 followed by the seven payload bytes, in order.
      for (int i = 0; i < 7; i++) {
         sendData[i + 1] = payload[i];
      }

      ToolkitDev.writeMcu(sendData);
   }

   public static void fillSourceCode(int[] data) {
      // A null or short array is left untouched. For app 4 with a mediaType other than 1 to 3,
      // data[2] keeps its previous value.
      if (data != null && data.length >= 3) {
         switch (DataMain.sAppId) {
            case 1:
               data[2] = 1;
               break;
            case 2:
               data[2] = 5;
               break;
            case 3:
               data[2] = 10;
               break;
            case 4:
               if (DataDvd.sDeviceType == 1) {
                  data[2] = 2;
               } else if (DataDvd.sDeviceType == 2) {
                  data[2] = 9;
               } else if (DataDvd.sDeviceType == 3) {
                  data[2] = 8;
               }
               break;
            case 5:
               data[2] = 7;
               break;
            case 6:
               data[2] = 3;
               break;
            case 7:
               data[2] = 6;
               break;
            case 8:
            case 9:
            case 10:
               data[2] = 8;
               break;
            default:
               data[2] = 14;
         }
      }
   }

   public static class PendingSend implements Runnable {
      public final int handlerId;
      public final int delayMs;
      public int valueA;
      public int valueB;
      public int valueC;
      public int valueD;
      public int valueE;
      public int valueF;
      public boolean pending = false;

      public PendingSend(int handlerId, int delayMs) {
         this.handlerId = handlerId;
         this.delayMs = delayMs;
      }

      /**
       * Coalesces writes: only the first call after a send posts this runnable. Later calls before
       * it runs just overwrite the fields, so one frame goes out per delayMs carrying the newest
       * values. Note that d, e and f land in valueE, valueF and valueD, in that order.
       */
      public synchronized void update(int a, int b, int c, int d, int e, int f) {
         this.valueA = a;
         this.valueB = b;
         this.valueC = c;
         this.valueE = d;
         this.valueF = e;
         this.valueD = f;
         if (!this.pending) {
            this.pending = true;
            HandlerNotRemove.getInstance().postDelayed(this, this.delayMs);
         }
      }

      @Override
      public synchronized void run() {
         ToolkitDev.writeMcu(new int[]{227, 131, 7, this.valueA, this.valueD, this.valueE, this.valueF, this.valueB, this.valueC, 0});
         // Cleared only after the send. Both methods are synchronized, so an update arriving
         // during the send waits, then posts a fresh run.
         this.pending = false;
      }
   }
}
