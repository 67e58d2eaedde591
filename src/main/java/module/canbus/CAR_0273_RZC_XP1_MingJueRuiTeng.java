/*
 * Decodes vehicle frames in parseFrame, dispatched on the first byte, into numbered params through
 * CanbusFactory.sendParam, key events through BusSender and radar or temperature calls on
 * HandlerMain, and turns cmd and onSwitchCommand requests into writeMcu frames. onInit queues
 * clockTask and hooks refreshTask to ACC-on; each ACC-on resets countdown and posts pollTask,
 * whose runs re-apply the cached fanLevel and seatLevel and report sAccOn. The statics fanLevel
 * and seatLevel pick the key table for frame 32 and how frame 33 decodes param 12, while tempLeft
 * and tempRight, filled by frame 64, feed cmd 3. onRelease removes all three tasks.
 */
package module.canbus;

import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import module.bt.DataBt;
import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import app.ToolkitApp;
import app.ObjApp;
import base.event.KeyEventManager;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import dev.ToolkitDev;
import util.log.LogType;

/**
 * Translates vehicle frames into parameter updates and sends user actions to the MCU as command
 * frames.
 */
public class CAR_0273_RZC_XP1_MingJueRuiTeng extends BaseModule {
   /**
    * Static and shared by every instance. Persisted in cache slot 1 and restored by pollTask.
    */
   public static int fanLevel;
   /**
    * Static and shared by every instance. Persisted in cache slot 2 and restored by pollTask.
    */
   public static int seatLevel;
   /**
    * Last key code read from byte 2 of frame 32, stored unsigned and overwritten by every such
    * frame while CanBusState.isEnabled() is true; the switch in that frame branches on it.
    */
   public int currentCode = 0;
   /**
    * Each row is {incoming key code, key sent}. Lookup is linear and the first match wins;
    * first-column codes are unique.
    */
   public int[][] codeTableA = new int[][]{new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{6, 12}, new int[]{7, 2}, new int[]{8, 54}, new int[]{9, 18}, new int[]{16, 13}, new int[]{17, 9}, new int[]{18, 6}, new int[]{19, 5}, new int[]{20, 62}, new int[]{21, 63}, new int[]{22, 12}, new int[]{31, 2}, new int[]{32, 32}, new int[]{33, 33}, new int[]{50, 1}, new int[]{128, 25}, new int[]{129, 7}, new int[]{130, 8}, new int[]{10, 27}, new int[]{11, 28}, new int[]{14, 34}, new int[]{15, 35}};
   /**
    * Same as codeTableA except that codes 1..4 map to swapped keys. Used when fanLevel is 1.
    */
   public int[][] codeTableB = new int[][]{new int[]{1, 4}, new int[]{2, 3}, new int[]{3, 7}, new int[]{4, 8}, new int[]{6, 12}, new int[]{7, 2}, new int[]{8, 54}, new int[]{9, 18}, new int[]{16, 13}, new int[]{17, 9}, new int[]{18, 6}, new int[]{19, 5}, new int[]{20, 62}, new int[]{21, 63}, new int[]{22, 12}, new int[]{31, 2}, new int[]{32, 32}, new int[]{33, 33}, new int[]{50, 1}, new int[]{128, 25}, new int[]{129, 7}, new int[]{130, 8}, new int[]{10, 27}, new int[]{11, 28}, new int[]{14, 34}, new int[]{15, 35}};
   /**
    * Starts false, so frame 41 reports its wheel data until the first frame 125 with subtype 8
    * arrives; onRelease does not clear it either.
    */
   public boolean sentOnce = false;
   /**
    * Low nibble of byte 3 of frame 64, and 0 until that frame arrives. cmd 3 reads it but never
    * writes it, so bits set by one cmd 3 call are not kept for the next call.
    */
   public int tempLeft;
   /**
    * Low nibble of byte 4 of frame 64, used by cmd 3 when ints[1] is 3 in the same way tempLeft is
    * used for 1.
    */
   public int tempRight;
   /**
    * Row of the last successful table lookup in frame 32. It keeps its value when a later code
    * matches no row, which is why the default branch also checks the loop index.
    */
   public int selectedIndex;
   /**
    * Link state from the previous frame 125 subtype 241. Because it starts at 0, a first frame
    * reporting state 0 counts as no change and is ignored.
    */
   public int lastLinkState = 0;
   /**
    * Set only when state 17 had to launch the app, and read when state 1 arrives to decide whether
    * key 6 is sent.
    */
   public boolean linkWaitPending = false;
   /**
    * Cache of 32 ints named after this class. Slot 1 holds fanLevel and slot 2 holds seatLevel.
    */
   public SharedPreferencesHelper mSph = new SharedPreferencesHelper(this.getClass().getSimpleName(), 32);
   public final int flagOn = 1;
   public final int flagOff = 2;
   /**
    * pollTask decrements before testing. Starting from 5, the runs that see 4, 3, 2 and 1 send
    * data, and the fifth run removes the task and resets the counter to 5.
    */
   public byte countdown = 5;
   /**
    * Attached to EventMain.NE_ACC_ON in onInit and detached in onRelease, so it runs on each
    * ACC-on notification rather than on a timer of its own.
    */
   public Runnable refreshTask = new Runnable() {
      @Override
      public void run() {
         CAR_0273_RZC_XP1_MingJueRuiTeng panel = CAR_0273_RZC_XP1_MingJueRuiTeng.this;
         // Resetting here lets every bus event restart a full burst, even if one is still in
         // progress.
         panel.countdown = 5;
         // getPollTask returns the same pollTask instance every time, so BusSender.remove in
         // pollTask and in onRelease matches what is posted here.
         BusSender.post(CAR_0273_RZC_XP1_MingJueRuiTeng.getPollTask(panel));
      }
   };
   /**
    * Shares countdown with refreshTask, which may reset it to 5 while a burst is still running;
    * the count then simply restarts from 5 and the burst runs longer.
    */
   public Runnable pollTask = new Runnable() {
      @Override
      public void run() {
         CAR_0273_RZC_XP1_MingJueRuiTeng panel = CAR_0273_RZC_XP1_MingJueRuiTeng.this;
         --panel.countdown;
         if (panel.countdown > 0) {
            switch (CanBusState.lockState) {
               case 23:
               case 32:
               case 39:
                  // For these lockStates, slot 1 of the cache is re-applied through applyTempLeft,
                  // which calls setFanLevel. Slot 2 is re-applied for every lockState.
                  CAR_0273_RZC_XP1_MingJueRuiTeng.applyTempLeft(panel, CAR_0273_RZC_XP1_MingJueRuiTeng.getLog(panel).get(1, 0));
            }

            CAR_0273_RZC_XP1_MingJueRuiTeng outer = CAR_0273_RZC_XP1_MingJueRuiTeng.this;
            // Slot 2 is read with default 0, so before anything was cached each sending run
            // publishes 0 as param 217 and sets seatLevel to 0.
            CAR_0273_RZC_XP1_MingJueRuiTeng.applyTempRight(outer, CAR_0273_RZC_XP1_MingJueRuiTeng.getLog(outer).get(2, 0));
            // Reports DataMain.sAccOn to the MCU on every sending run, after the cached levels
            // have been applied.
            ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
         } else {
            // Reached on the run where countdown drops to 0; the counter is left at 5 between
            // bursts.
            BusSender.remove(CAR_0273_RZC_XP1_MingJueRuiTeng.getPollTask(panel));
            CAR_0273_RZC_XP1_MingJueRuiTeng.this.countdown = 5;
         }

      }
   };
   /**
    * Queued with CanbusFactory.addToQueueJ in onInit and removed in onRelease. Each run sends the
    * current local date and time, then one two-byte frame chosen by CanBusState.lockState.
    */
   public Runnable clockTask = new Runnable() {
      @Override
      public void run() {
         // Time.setToNow fills every field from one reading in the current timezone, so year,
         // month, day and time sent below come from the same moment.
         Time time = new Time(Time.getCurrentTimezone());
         time.setToNow();
         // The system setting is read again on every run, so a change of clock format reaches the
         // MCU on the next run.
         int twelveHour = !DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
         // Year as an offset from 2000 (2024 sends 24). Month is made 1-based because Time.month
         // is 0-based. Bit 7 of the hour byte flags 12-hour display and the low bits carry the
         // 0..23 hour: 14:00 in 12-hour mode sends 0x80 | 14 = 142.
         ToolkitDev.writeMcu(227, -90, 5,
                 (byte)(time.year - 2000),
                 (byte)(time.month + 1),
                 (byte)time.monthDay,
                 (byte)(twelveHour << 7 & 128 | (byte)time.hour),
                 (byte)time.minute);
         // lockStates 3, 9, 10, 11, 12 and 27 send nothing. Any lockState not listed gets the
         // default pair.
         switch (CanBusState.lockState) {
            // Each case sends a fixed pair, and several lockStates share one: 2, 4, 26 and 36 all
            // send 81 and 6, while 13 and 16 both send 80 and 2.
            case 0:
               ToolkitDev.writeMcu(-29, -18, 2, 80, 1);
               break;
            case 1:
               ToolkitDev.writeMcu(-29, -18, 2, 80, 3);
               break;
            case 2:
            case 4:
            case 26:
            case 36:
               ToolkitDev.writeMcu(-29, -18, 2, 81, 6);
               break;
            case 3:
            case 9:
            case 10:
            case 11:
            case 12:
            case 27:
               break;
            case 5:
               ToolkitDev.writeMcu(-29, -18, 2, 81, 1);
               break;
            case 6:
               ToolkitDev.writeMcu(-29, -18, 2, 81, 2);
               break;
            case 7:
               ToolkitDev.writeMcu(-29, -18, 2, 81, 3);
               break;
            case 8:
               ToolkitDev.writeMcu(-29, -18, 2, 80, 0);
               break;
            case 13:
            case 16:
               ToolkitDev.writeMcu(-29, -18, 2, 80, 2);
               break;
            case 14:
            case 17:
               ToolkitDev.writeMcu(-29, -18, 2, 81, 4);
               break;
            case 15:
            case 18:
               ToolkitDev.writeMcu(-29, -18, 2, 81, 5);
               break;
            case 19:
               ToolkitDev.writeMcu(-29, -18, 2, 80, 4);
               break;
            case 20:
               ToolkitDev.writeMcu(-29, -18, 2, 81, 7);
               break;
            case 21:
            case 22:
               ToolkitDev.writeMcu(-29, -18, 2, 80, 5);
               break;
            case 23:
            case 32:
            case 39:
               ToolkitDev.writeMcu(-29, -18, 2, 80, 6);
               break;
            case 24:
               ToolkitDev.writeMcu(-29, -18, 2, 81, 8);
               break;
            case 25:
               ToolkitDev.writeMcu(-29, -18, 2, 81, 9);
               break;
            case 28:
            case 31:
               ToolkitDev.writeMcu(-29, -18, 2, 80, 7);
               break;
            case 29:
            case 30:
               ToolkitDev.writeMcu(-29, -18, 2, 81, 10);
               break;
            case 33:
               ToolkitDev.writeMcu(-29, -18, 2, 80, 9);
               break;
            case 34:
               ToolkitDev.writeMcu(-29, -18, 2, 80, 10);
               break;
            case 35:
               ToolkitDev.writeMcu(-29, -18, 2, 80, 11);
               break;
            case 37:
               ToolkitDev.writeMcu(-29, -18, 2, 81, 11);
               break;
            case 38:
               ToolkitDev.writeMcu(-29, -18, 2, 80, 12);
               break;
            default:
               ToolkitDev.writeMcu(-29, -18, 2, 81, 0);
               break;
         }

      }
   };

   /**
    * values[0] is an air code from settings.airCodes and values[1] the request. Null or short
    * arrays are ignored. Each sleep blocks the calling thread for 200 ms between press and
    * release.
    */
   @Override
   public void onSwitchCommand(int[] values) {
      if(values != null && values.length >= 2) {
         // Logs every request that passes the length check, including codes the switch below
         // ignores.
         ObjApp.getMsgView().log(LogType.CANBUS, "Air codeCmd = " + values[0] + "      value = " + values[1]);
         switch(values[0]) {
         case 33:
            // Codes 33..38 act as a toggle press. A press is sent only when the state in
            // codeValues differs from the request, and a state other than 0 or 1 sends nothing.
            if(values[1] != 0) {
               // Example: request 1 with DATA[10] 0 sends command 5 as 1, waits, then sends 0;
               // request 1 with DATA[10] already 1 sends nothing, and request 0 with DATA[10] 0
               // sends nothing.
               if(DataCanbus.DATA[10] == 0) {
                  this.sendCanCommand(5, 1);
                  ToolkitApp.threadSleep(200L);
                  this.sendCanCommand(5, 0);
               }
            } else if(DataCanbus.DATA[10] == 1) {
               this.sendCanCommand(5, 1);
               ToolkitApp.threadSleep(200L);
               this.sendCanCommand(5, 0);
            }
            break;
         // Same toggle rule, reading DATA[11] and pressing command 8.
         case 34:
            if(values[1] != 0) {
               if(DataCanbus.DATA[11] == 0) {
                  this.sendCanCommand(8, 1);
                  ToolkitApp.threadSleep(200L);
                  this.sendCanCommand(8, 0);
               }
            } else if(DataCanbus.DATA[11] == 1) {
               this.sendCanCommand(8, 1);
               ToolkitApp.threadSleep(200L);
               this.sendCanCommand(8, 0);
            }
            break;
         // Same toggle rule, reading DATA[13] and pressing command 9.
         case 35:
            if(values[1] != 0) {
               if(DataCanbus.DATA[13] == 0) {
                  this.sendCanCommand(9, 1);
                  ToolkitApp.threadSleep(200L);
                  this.sendCanCommand(9, 0);
               }
            } else if(DataCanbus.DATA[13] == 1) {
               this.sendCanCommand(9, 1);
               ToolkitApp.threadSleep(200L);
               this.sendCanCommand(9, 0);
            }
            break;
         // Same toggle rule, reading DATA[65] and pressing command 6.
         case 36:
            if(values[1] != 0) {
               if(DataCanbus.DATA[65] == 0) {
                  this.sendCanCommand(6, 1);
                  ToolkitApp.threadSleep(200L);
                  this.sendCanCommand(6, 0);
               }
            } else if(DataCanbus.DATA[65] == 1) {
               this.sendCanCommand(6, 1);
               ToolkitApp.threadSleep(200L);
               this.sendCanCommand(6, 0);
            }
            break;
         // Same toggle rule, reading DATA[16] and pressing command 7.
         case 37:
            if(values[1] != 0) {
               if(DataCanbus.DATA[16] == 0) {
                  this.sendCanCommand(7, 1);
                  ToolkitApp.threadSleep(200L);
                  this.sendCanCommand(7, 0);
               }
            } else if(DataCanbus.DATA[16] == 1) {
               this.sendCanCommand(7, 1);
               ToolkitApp.threadSleep(200L);
               this.sendCanCommand(7, 0);
            }
            break;
         // Same toggle rule, reading DATA[12] and pressing command 3.
         case 38:
            if(values[1] != 0) {
               if(DataCanbus.DATA[12] == 0) {
                  this.sendCanCommand(3, 1);
                  ToolkitApp.threadSleep(200L);
                  this.sendCanCommand(3, 0);
               }
            } else if(DataCanbus.DATA[12] == 1) {
               this.sendCanCommand(3, 1);
               ToolkitApp.threadSleep(200L);
               this.sendCanCommand(3, 0);
            }
            break;
         case 39:
            // Only -1 and -2 send a command. Any other value is ignored.
            switch(values[1]) {
            // -2 presses command 4 with value 2 and -1 with value 1; both end with a 0 release
            // after 200 ms.
            case -2:
               this.sendCanCommand(4, 2);
               ToolkitApp.threadSleep(200L);
               this.sendCanCommand(4, 0);
               break;
            case -1:
               this.sendCanCommand(4, 1);
               ToolkitApp.threadSleep(200L);
               this.sendCanCommand(4, 0);
            }
            break;
         case 41:
            // Non-zero sends 1 and zero sends 2, and both are always followed by a 0 release.
            if(values[1] != 0) {
               this.sendCanCommand(1, 1);
               ToolkitApp.threadSleep(200L);
               this.sendCanCommand(1, 0);
            } else {
               this.sendCanCommand(1, 2);
               ToolkitApp.threadSleep(200L);
               this.sendCanCommand(1, 0);
            }
            break;
         // Same as code 41 with command 21: non-zero sends 1, zero sends 2, and both are followed
         // by 0.
         case 42:
            if(values[1] != 0) {
               this.sendCanCommand(21, 1);
               ToolkitApp.threadSleep(200L);
               this.sendCanCommand(21, 0);
            } else {
               this.sendCanCommand(21, 2);
               ToolkitApp.threadSleep(200L);
               this.sendCanCommand(21, 0);
            }
            break;
         case 68:
            // Values outside 1..10 are ignored.
            if(values[1] == 10) {
               // Each request sends a three-byte frame starting with 9. Requests 1..8 come in
               // pairs sharing the middle byte (2, 4, 3, 5 in turn) and end in 2 for the odd value
               // and 3 for the even one, so 5 sends 9, 3, 2; requests 9 and 10 share middle byte 1
               // and end in 0 and 10.
               ToolkitDev.writeMcu(227, -58, 3, 9, 1, 10);
            } else if(values[1] == 9) {
               ToolkitDev.writeMcu(227, -58, 3, 9, 1, 0);
            } else if(values[1] == 1) {
               ToolkitDev.writeMcu(227, -58, 3, 9, 2, 2);
            } else if(values[1] == 2) {
               ToolkitDev.writeMcu(227, -58, 3, 9, 2, 3);
            } else if(values[1] == 3) {
               ToolkitDev.writeMcu(227, -58, 3, 9, 4, 2);
            } else if(values[1] == 4) {
               ToolkitDev.writeMcu(227, -58, 3, 9, 4, 3);
            } else if(values[1] == 5) {
               ToolkitDev.writeMcu(227, -58, 3, 9, 3, 2);
            } else if(values[1] == 6) {
               ToolkitDev.writeMcu(227, -58, 3, 9, 3, 3);
            } else if(values[1] == 7) {
               ToolkitDev.writeMcu(227, -58, 3, 9, 5, 2);
            } else if(values[1] == 8) {
               ToolkitDev.writeMcu(227, -58, 3, 9, 5, 3);
            }
         }

      }
   }

   /**
    * Nothing happens at construction beyond the field initialisers, which create mSph and both key
    * tables; registration and settings wait for onInit.
    */
   public CAR_0273_RZC_XP1_MingJueRuiTeng() {
   }

   @Override
   public void onInit() {
      this.mSph.addTick();
      // refreshTask stays registered for ACC-on notifications until onRelease removes it.
      EventMain.NE_ACC_ON.addNotify(this.refreshTask, 1);
      this.settings.packageNames = new String[]{"com.valdetra.canbus"};
      this.settings.enabledFlag = 1;
      this.settings.secondaryFlag = 1;
      this.settings.tertiaryFlag = 1;
      this.settings.landscapeFlag = 1;
      this.settings.modeFlag = 0;
      // clockTask is queued before the lockState switch, so it is queued for every lockState,
      // including those whose branch only changes flags.
      CanbusFactory.addToQueueJ(this.clockTask);
      // Every branch, default included, overwrites the flags set above, so of those lines only
      // modeFlag survives.
      switch(CanBusState.lockState) {
      case 4:
      case 36:
         this.settings.packageNames = new String[]{"com.valdetra.canbus"};
         this.settings.enabledFlag = 1;
         this.settings.secondaryFlag = 1;
         this.settings.tertiaryFlag = 1;
         this.settings.landscapeFlag = 0;
         break;
      case 9:
      case 10:
      case 11:
      case 12:
         this.settings.packageNames = new String[]{"com.valdetra.canbus"};
         this.settings.enabledFlag = 1;
         this.settings.secondaryFlag = 1;
         this.settings.tertiaryFlag = 0;
         this.settings.landscapeFlag = 0;
         break;
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 20:
      case 21:
      case 22:
      case 23:
      case 25:
      case 26:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 37:
      case 38:
      case 39:
         this.settings.packageNames = new String[]{"com.valdetra.canbus"};
         this.settings.enabledFlag = 1;
         this.settings.secondaryFlag = 1;
         this.settings.tertiaryFlag = 1;
         this.settings.landscapeFlag = 1;
         // Configuration.ORIENTATION_PORTRAIT is 1, so portrait clears landscapeFlag for this
         // group.
         if(App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.landscapeFlag = 0;
         }
         break;
      case 24:
         this.settings.packageNames = new String[]{"com.valdetra.canbus"};
         this.settings.enabledFlag = 1;
         this.settings.secondaryFlag = 0;
         this.settings.tertiaryFlag = 1;
         this.settings.landscapeFlag = 0;
         break;
      default:
         this.settings.packageNames = new String[]{"com.valdetra.canbus"};
         this.settings.enabledFlag = 1;
         this.settings.secondaryFlag = 1;
         this.settings.tertiaryFlag = 1;
         this.settings.landscapeFlag = 0;
      }

      // Must list every code handled in onSwitchCommand.
      this.settings.airCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68};
   }

   @Override
   public void cmd(int cmd, int[] ints, float[] floats, String[] strings) {
      // Dispatches on cmd. Every branch first checks ints with hasMinLength or a null test, so a
      // null or short array sends nothing. Branches that sleep block the calling thread for 50 or
      // 100 ms.
      switch(cmd) {
      case 2:
         if(this.hasMinLength(ints, 1)) {
            // Each action is a press followed, 50 ms later, by a release with value 0. Sub-codes
            // 0, 3 and 21 take the press value from ints[1] and do nothing without it.
            switch(ints[0]) {
            case 0:
               if(ints.length >= 2) {
                  this.sendByteCommandA(1, ints[1]);
                  ToolkitApp.threadSleep(50L);
                  this.sendByteCommandA(1, 0);
               }
               break;
            case 1:
               // Sub-codes 1, 2 and 4..8 ignore ints[1] and press with 1; sub-code n sends command
               // n + 1, so sub-code 5 presses command 6.
               this.sendByteCommandA(2, 1);
               ToolkitApp.threadSleep(50L);
               this.sendByteCommandA(2, 0);
               break;
            case 2:
               this.sendByteCommandA(3, 1);
               ToolkitApp.threadSleep(50L);
               this.sendByteCommandA(3, 0);
               break;
            case 3:
               if(ints.length >= 2) {
                  this.sendByteCommandA(4, ints[1]);
                  ToolkitApp.threadSleep(50L);
                  this.sendByteCommandA(4, 0);
               }
               break;
            case 4:
               this.sendByteCommandA(5, 1);
               ToolkitApp.threadSleep(50L);
               this.sendByteCommandA(5, 0);
               break;
            case 5:
               this.sendByteCommandA(6, 1);
               ToolkitApp.threadSleep(50L);
               this.sendByteCommandA(6, 0);
               break;
            case 6:
               this.sendByteCommandA(7, 1);
               ToolkitApp.threadSleep(50L);
               this.sendByteCommandA(7, 0);
               break;
            case 7:
               this.sendByteCommandA(8, 1);
               ToolkitApp.threadSleep(50L);
               this.sendByteCommandA(8, 0);
               break;
            case 8:
               this.sendByteCommandA(9, 1);
               ToolkitApp.threadSleep(50L);
               this.sendByteCommandA(9, 0);
               break;
            case 21:
               if(ints.length >= 2) {
                  this.sendByteCommandA(21, ints[1]);
                  ToolkitApp.threadSleep(50L);
                  this.sendByteCommandA(21, 0);
               }
            }
         }
         break;
      case 3:
         if(this.hasMinLength(ints, 3)) {
            if(ints[0] == 1) {
               // Group 1 passes ints[1] and ints[2] through unchanged.
               this.sendByteCommandB(1, ints[1], ints[2]);
            } else if(ints[0] == 2) {
               // value starts as ints[2], so for items other than 1..4, or with only three ints
               // for items 1 and 3, ints[2] is sent unchanged.
               int value = ints[2];
               if(ints[1] == 2 || ints[1] == 4) {
                  // level is clamped to 0..9
                  if(ints[2] <= 0) {
                     value = 0;
                  } else if(ints[2] >= 9) {
                     value = 9;
                  }
               } else if(ints.length >= 4) {
                  // ints[1] 1 selects the left side and 3 the right. A non-zero ints[3] ORs bit 7,
                  // 6 or 5 (for ints[2] 1, 2, 3) onto the stored value: tempLeft 5 with ints[2] 2
                  // sends 69. Any other ints[2] is sent as is.
                  if(ints[1] == 1) {
                     // Example: tempLeft 5 with ints {2, 1, 1, 1} sends 133 (5 | 128) and with {2,
                     // 1, 1, 0} sends 5, since tempLeft only ever holds a low nibble and the AND
                     // masks clear nothing in it.
                     if(ints[2] == 1) {
                        if(ints[3] == 0) {
                           value = this.tempLeft & 127;
                        } else {
                           value = this.tempLeft | 128;
                        }
                     } else if(ints[2] == 2) {
                        if(ints[3] == 0) {
                           value = this.tempLeft & 191;
                        } else {
                           value = this.tempLeft | 64;
                        }
                     } else if(ints[2] == 3) {
                        if(ints[3] == 0) {
                           value = this.tempLeft & 223;
                        } else {
                           value = this.tempLeft | 32;
                        }
                     }
                  } else if(ints[1] == 3) {
                     if(ints[2] == 1) {
                        if(ints[3] == 0) {
                           value = this.tempRight & 127;
                        } else {
                           value = this.tempRight | 128;
                        }
                     } else if(ints[2] == 2) {
                        if(ints[3] == 0) {
                           value = this.tempRight & 191;
                        } else {
                           value = this.tempRight | 64;
                        }
                     } else if(ints[2] == 3) {
                        if(ints[3] == 0) {
                           value = this.tempRight & 223;
                        } else {
                           value = this.tempRight | 32;
                        }
                     }
                  }
               }

               // Group 2 always goes out whichever item was chosen; the clamping and bit setting
               // above only change value.
               this.sendByteCommandB(2, ints[1], value);
            } else {
               // Any group other than 1 or 2 is forwarded with all three ints unchanged.
               this.sendByteCommandB(ints[0], ints[1], ints[2]);
            }
         }
         break;
      case 4:
         if(this.hasMinLength(ints, 2)) {
            // 255 and 254 select the fan and seat levels instead of a group. Other groups send the
            // group frame, then 100 ms later a second frame that repeats ints[0].
            if(ints[0] == 255) {
               // Setting 1 here switches frame 32 to codeTableB and stops code 31 from using the
               // camera handling. For example, ints {255, 1} makes code 1 send key 4 instead of 7.
               this.setFanLevel(ints[1]);
            } else if(ints[0] == 254) {
               // Level 1 makes frame 33 read param 12 from bit 5 alone; any other value uses the
               // two-bit mode.
               this.setSeatLevel(ints[1]);
            } else if(ints.length >= 3) {
               // The group frame goes first, then the frame repeating the group after 100 ms. With
               // only two ints and a group other than 255 or 254 nothing is sent.
               ToolkitDev.writeMcu(-29, -58, 3, (byte)ints[0], (byte)ints[1], (byte)ints[2]);
               ToolkitApp.threadSleep(100L);
               ToolkitDev.writeMcu(227, -112, 3, 57, ints[0], 255);
            }
         }
         break;
      case 5:
         if(this.hasMinLength(ints, 2)) {
            // Both ints are cast to bytes, and any further elements are ignored.
            ToolkitDev.writeMcu(-29, -118, 2, (byte)ints[0], (byte)ints[1]);
         }
         break;
      case 6:
         if(this.hasMinLength(ints, 1)) {
            ToolkitDev.writeMcu(-29, -126, 1, (byte)ints[0]);
         }
         break;
      case 7:
         if(this.hasMinLength(ints, 3)) {
            ToolkitDev.writeMcu(-29, -112, 3, (byte)ints[0], (byte)ints[1], (byte)ints[2]);
         }
         break;
      case 49:
         if(this.hasMinLength(ints, 6)) {
            // The six ints are passed without byte casts, unlike the neighbouring cases, and only
            // the first six are used.
            ToolkitDev.writeMcu(227, 239, 8, 125, 240, ints[0], ints[1], ints[2], ints[3], ints[4], ints[5]);
         }
         break;
      case 1003:
         // The contents of ints are ignored; only non-emptiness matters. State 0 arms the back car
         // and every other state disarms it. Frame 32 codes 23 and 127 act only on states 0 and 1.
         if(ints != null && ints.length > 0) {
            // The MCU byte and setArmBackCar always carry the same value, 1 or 0.
            if(DataMain.sHostBackcar == 0) {
               ToolkitDev.writeMcu(227, -126, 1, 1);
               CanbusFactory.setArmBackCar(1);
            } else {
               ToolkitDev.writeMcu(227, -126, 1, 0);
               CanbusFactory.setArmBackCar(0);
            }
         }
         break;
      case 1005:
         if(ints != null && ints.length > 0) {
            // 1..4 and 5..8 send the same bytes. Values outside 1..14 send nothing.
            switch(ints[0]) {
            // Example: 3 and 7 both send 6, and 13 sends 2.
            case 1:
               ToolkitDev.writeMcu(227, -126, 1, 4);
               break;
            case 2:
               ToolkitDev.writeMcu(227, -126, 1, 8);
               break;
            case 3:
               ToolkitDev.writeMcu(227, -126, 1, 6);
               break;
            case 4:
               ToolkitDev.writeMcu(227, -126, 1, 10);
               break;
            case 5:
               ToolkitDev.writeMcu(227, -126, 1, 4);
               break;
            case 6:
               ToolkitDev.writeMcu(227, -126, 1, 8);
               break;
            case 7:
               ToolkitDev.writeMcu(227, -126, 1, 6);
               break;
            case 8:
               ToolkitDev.writeMcu(227, -126, 1, 10);
               break;
            case 9:
               ToolkitDev.writeMcu(227, -126, 1, 5);
               break;
            case 10:
               ToolkitDev.writeMcu(227, -126, 1, 7);
               break;
            case 11:
               ToolkitDev.writeMcu(227, -126, 1, 11);
               break;
            case 12:
               ToolkitDev.writeMcu(227, -126, 1, 9);
               break;
            case 13:
               ToolkitDev.writeMcu(227, -126, 1, 2);
               break;
            case 14:
               ToolkitDev.writeMcu(227, -126, 1, 3);
            }
         }
      }

   }

   /**
    * Returns false for null, and true for any non-null array when minLength is 0.
    */
   public final boolean hasMinLength(int[] values, int minLength) {
      return values != null && values.length >= minLength;
   }

   /**
    * Published as param 217. The new static value changes how the next frame 33 decodes param 12.
    */
   public final void setSeatLevel(int level) {
      // The static is updated and published first. The cache slot is written only when its value
      // differs, so repeated calls do not rewrite it.
      seatLevel = level;
      CanbusFactory.sendParam(217, level);
      if(this.mSph.get(2, 0) != seatLevel) {
         this.mSph.putDelay(2, seatLevel);
      }

   }

   /**
    * Published as param 199. The new static value picks the key table used by the next frame 32.
    */
   public final void setFanLevel(int level) {
      // Same pattern as setSeatLevel, using cache slot 1 and param 199.
      fanLevel = level;
      CanbusFactory.sendParam(199, level);
      if(this.mSph.get(1, 0) != fanLevel) {
         this.mSph.putDelay(1, fanLevel);
      }

   }

   @Override
   public void parseFrame(byte[] data, int offset, int length) {
      // The frame type is data[offset], compared as a signed byte, so types above 127 fall to
      // default. Every case reads its fields from offset + 2 onwards, and the byte at offset + 1
      // is not read.
      switch(data[offset]) {
      case 17: {
         // The low nibble of byte 2 goes to param 44 and byte 3, unsigned 0..255, goes to param
         // 40.
         CanbusFactory.sendParam(44, data[offset + 2] & 15);
         CanbusFactory.sendParam(40, data[offset + 3] & 255);
         int mode = data[offset + 4] & 15;
         int first;
         int second;
         // Mode 0 gives (1,0), 1 gives (1,1), 2 gives (0,1), and any other value gives (0,0).
         if(mode == 0) {
            first = 1;
            second = 0;
         } else if(mode == 1) {
            first = 1;
            second = 1;
         } else if(mode == 2) {
            first = 0;
            second = 1;
         } else {
            first = 0;
            second = 0;
         }

         CanbusFactory.sendParam(46, first);
         CanbusFactory.sendParam(47, second);
         // Shifting a signed byte keeps the sign bits, so the & 1 is what isolates one bit: byte
         // 0xC0 (-64) >> 7 is -1, and & 1 gives 1.
         CanbusFactory.sendParam(42, data[offset + 5] >> 7 & 1);
         CanbusFactory.sendParam(43, data[offset + 5] >> 6 & 1);
         break;
      }
      case 39:
         // HandlerMain.tempOut is called only while CanBusState.isEnabled() is true; otherwise the
         // frame is dropped.
         if(CanBusState.isEnabled()) {
            byte raw = data[offset + 2];
            // Sign-magnitude byte scaled by 10 around 1000. For example, 0x05 gives 1050 and 0x85
            // (sign bit set, magnitude 5) gives 950.
            HandlerMain.tempOut((raw & 128) != 0 ? 1000 - (raw & 127) * 10 : (raw & 127) * 10 + 1000);
         }
         break;
      case 41:
         if(!this.sentOnce) {
            // Byte 3 is passed before byte 2. Once frame 125 subtype 8 has set sentOnce, this
            // frame is ignored for good, because nothing here resets the flag.
            HandlerCanbus.HandguijNew5(data[offset + 3], data[offset + 2], 32768, false, 7763);
         }
         break;
      case 57:
         // Group in byte 2, item in byte 3, unsigned value in byte 4. Unlisted groups or items are
         // dropped.
         switch(data[offset + 2] & 255) {
         case 1:
            // The item byte is switched on without a mask, so an item byte of 128 or more reads
            // negative and matches no case in any group.
            switch(data[offset + 3]) {
            case 2:
               CanbusFactory.sendParam(100, data[offset + 4] & 255);
               break;
            case 3:
               CanbusFactory.sendParam(101, data[offset + 4] & 255);
               break;
            case 4:
               CanbusFactory.sendParam(102, data[offset + 4] & 255);
            }
            break;
         case 2:
            if(data[offset + 3] == 4) {
               // Group 2 answers only item 4.
               CanbusFactory.sendParam(155, data[offset + 4] & 255);
            }
            break;
         case 3:
            switch(data[offset + 3]) {
            case 1:
               CanbusFactory.sendParam(141, data[offset + 4] & 255);
               break;
            case 2:
               CanbusFactory.sendParam(115, data[offset + 4] & 255);
               break;
            case 4:
               CanbusFactory.sendParam(140, data[offset + 4] & 255);
            }
            break;
         case 4:
            switch(data[offset + 3]) {
            case 2:
               CanbusFactory.sendParam(125, data[offset + 4] & 255);
               break;
            case 3:
               CanbusFactory.sendParam(130, data[offset + 4] & 255);
               break;
            case 4:
               CanbusFactory.sendParam(146, data[offset + 4] & 255);
               break;
            case 5:
               CanbusFactory.sendParam(198, data[offset + 4] & 255);
            }
            break;
         case 5:
            switch(data[offset + 3]) {
            case 4:
               CanbusFactory.sendParam(195, data[offset + 4] & 255);
               break;
            case 5:
               CanbusFactory.sendParam(202, data[offset + 4] & 255);
               break;
            case 6:
               CanbusFactory.sendParam(203, data[offset + 4] & 255);
            }
            break;
         case 6:
            switch(data[offset + 3]) {
            case 2:
               CanbusFactory.sendParam(131, data[offset + 4] & 255);
               break;
            case 3:
               CanbusFactory.sendParam(132, data[offset + 4] & 255);
               break;
            case 6:
               CanbusFactory.sendParam(135, data[offset + 4] & 255);
               break;
            case 7:
               CanbusFactory.sendParam(136, data[offset + 4] & 255);
               break;
            case 8:
               CanbusFactory.sendParam(137, data[offset + 4] & 255);
               break;
            case 9:
               CanbusFactory.sendParam(138, data[offset + 4] & 255);
               break;
            case 12:
               CanbusFactory.sendParam(150, data[offset + 4] & 255);
               break;
            case 13:
               CanbusFactory.sendParam(151, data[offset + 4] & 255);
               break;
            case 14:
               CanbusFactory.sendParam(152, data[offset + 4] & 255);
               break;
            case 15:
               CanbusFactory.sendParam(153, data[offset + 4] & 255);
               break;
            case 16:
               CanbusFactory.sendParam(154, data[offset + 4] & 255);
               break;
            case 17:
               CanbusFactory.sendParam(156, data[offset + 4] & 255);
               break;
            case 18:
               CanbusFactory.sendParam(157, data[offset + 4] & 255);
               break;
            case 19:
               CanbusFactory.sendParam(158, data[offset + 4] & 255);
               break;
            case 20:
               CanbusFactory.sendParam(159, data[offset + 4] & 255);
               break;
            case 21:
               CanbusFactory.sendParam(173, data[offset + 4] & 255);
               break;
            case 22:
               CanbusFactory.sendParam(174, data[offset + 4] & 255);
               break;
            case 23:
               CanbusFactory.sendParam(204, data[offset + 4] & 255);
            }
            break;
         case 8:
            switch(data[offset + 3]) {
            case 1:
               CanbusFactory.sendParam(129, data[offset + 4] & 255);
               break;
            case 2:
               CanbusFactory.sendParam(197, data[offset + 4] & 255);
            }
            break;
         case 9:
            switch(data[offset + 3]) {
            case 1:
               CanbusFactory.sendParam(142, data[offset + 4] & 255);
               break;
            case 6:
               CanbusFactory.sendParam(175, data[offset + 4] & 255);
               break;
            case 7:
               CanbusFactory.sendParam(196, data[offset + 4] & 255);
            }
            break;
         case 10:
            if(data[offset + 3] == 1) {
               CanbusFactory.sendParam(201, data[offset + 4] & 255);
            }
            break;
         case 11:
            // Group 11 does not use byte 3 as an item: bytes 3 and 4 go to params 176 and 177 as
            // they are. Frame 83 writes the same params but adds 1 to 176, so a byte of 4 sends 4
            // here and 5 there.
            CanbusFactory.sendParam(176, data[offset + 3] & 255);
            CanbusFactory.sendParam(177, data[offset + 4] & 255);
            break;
         case 13:
            switch(data[offset + 3]) {
            case 1:
               CanbusFactory.sendParam(205, data[offset + 4] & 255);
               break;
            case 2:
               CanbusFactory.sendParam(206, data[offset + 4] & 255);
               break;
            case 3:
               CanbusFactory.sendParam(207, data[offset + 4] & 255);
               break;
            case 4:
               CanbusFactory.sendParam(208, data[offset + 4] & 255);
               break;
            case 5:
               CanbusFactory.sendParam(209, data[offset + 4] & 255);
               break;
            case 6:
               CanbusFactory.sendParam(210, data[offset + 4] & 255);
               break;
            case 7:
               CanbusFactory.sendParam(211, data[offset + 4] & 255);
               break;
            case 8:
               CanbusFactory.sendParam(212, data[offset + 4] & 255);
               break;
            case 9:
               CanbusFactory.sendParam(213, data[offset + 4] & 255);
               break;
            case 10:
               CanbusFactory.sendParam(214, data[offset + 4] & 255);
               break;
            case 11:
               CanbusFactory.sendParam(215, data[offset + 4] & 255);
               break;
            case 12:
               CanbusFactory.sendParam(216, data[offset + 4] & 255);
            }
            break;
         }
         break;
      case 112:
         // Big-endian 16-bit value: bytes 0x01 0x2C give 300. The mask drops the sign extension of
         // the high byte.
         CanbusFactory.sendParam(200, (data[offset + 2] << 8 & '\uff00') | (data[offset + 3] & 255));
         break;
      case 125:
         // The subtype in byte 2 is masked, so 240 and 241 can match.
         switch(data[offset + 2] & 255) {
         case 1:
            // The system property is read on every frame and picks which CanbusState method
            // receives bits 3 and 4 of byte 3.
            if(SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
               CanbusState.updateLightTimers(data[offset + 3] >> 3 & 1, data[offset + 3] >> 4 & 1, 0);
            } else {
               CanbusState.applyLightStates(data[offset + 3] >> 3 & 1, data[offset + 3] >> 4 & 1, 0);
            }
            break;
         case 3: {
            // Little-endian 16-bit value divided by 100 with integer truncation. For example,
            // bytes 0x10 0x27 give 10000, so 100; bytes 0x63 0x00 give 99, so 0.
            int value = ((data[offset + 3] & 255) | (data[offset + 4] << 8 & '\uff00')) / 100;
            CanbusFactory.sendParam(1031, value);
            // The same quotient also goes to widgetSlots under 1049, with 1 as the first element.
            ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, value}, null, null);
            break;
         }
         case 8:
            CanbusFactory.sendSteerAngleSigned16(data[offset + 3], data[offset + 4], true, 540);
            // From here on frame 41 no longer sends wheel angles.
            this.sentOnce = true;
            break;
         case 240:
            // Bytes 3..8, each unsigned, map in order to params 218..223.
            CanbusFactory.sendParam(218, data[offset + 3] & 255);
            CanbusFactory.sendParam(219, data[offset + 4] & 255);
            CanbusFactory.sendParam(220, data[offset + 5] & 255);
            CanbusFactory.sendParam(221, data[offset + 6] & 255);
            CanbusFactory.sendParam(222, data[offset + 7] & 255);
            CanbusFactory.sendParam(223, data[offset + 8] & 255);
            break;
         case 241: {
            int linkState = data[offset + 3] & 255;
            // Only a change of link state is acted on, so repeated frames with the same state do
            // nothing.
            if(this.lastLinkState != linkState) {
               this.lastLinkState = linkState;
               // State 17 launches the app only if it is not already on top, and remembers that it
               // did. A later change to state 1 with the app on top sends a key 6 press and
               // release. Nothing here clears linkWaitPending, so every later change to 1 repeats
               // that.
               if(linkState == 17) {
                  if(!JumpPage.isAuxTop()) {
                     this.linkWaitPending = true;
                     JumpPage.aux();
                  }
               } else if(linkState == 1 && this.linkWaitPending && JumpPage.isAuxTop()) {
                  // Key 6 is sent as a press then a release, the same two-call pattern used for
                  // every key in this class.
                  BusSender.sendKey(6, 0);
                  BusSender.sendKey(6, 1);
               }
            }
            break;
         }
         }
         break;
      case 127:
         // A length under 2 gives a negative count, which the String constructor rejects with an
         // exception.
         CanbusFactory.setVersionText(new String(data, offset + 2, length - 2));
         break;
      case 32:
         if(CanBusState.isEnabled()) {
            // Byte 3, unsigned, is the count the branches below test: most act only on exactly 1,
            // while the 33/129 and 32/130 branches loop over it.
            int repeat = data[offset + 3] & 255;
            this.currentCode = data[offset + 2] & 255;
            // fanLevel 1 selects codeTableB. It also makes code 31 skip its camera handling and
            // fall through to the table row, which maps 31 to key 2.
            int[][] table = fanLevel == 1 ? this.codeTableB : this.codeTableA;
            int index = 0;
            // Linear scan where the first match wins. Example: code 3 matches row index 2 and
            // sends key 4 from codeTableA or key 7 from codeTableB; code 5 matches no row and
            // leaves index at table.length.
            while(index < table.length) {
               if(this.currentCode == table[index][0]) {
                  if(this.currentCode != 0) {
                     this.selectedIndex = index;
                  }
                  break;
               }
               ++index;
            }

            // The codes handled here take precedence over their table rows (32, 33, 129 and 130
            // also appear in the tables). The default branch sends only when the lookup found a
            // match, which means selectedIndex was just set to it. An unknown code leaves index
            // equal to table.length and selectedIndex holding an older match, so it must not be
            // used then.
            switch(this.currentCode) {
            case 6:
               if(repeat == 1) {
                  // Phone state 4 sends key 18, states 3 and 5 send key 26, and all others send
                  // key 12.
                  int phoneState = DataBt.sPhoneState;
                  if(phoneState == 4) {
                     BusSender.sendKey(18, 0);
                     BusSender.sendKey(18, 1);
                  } else if(phoneState != 3 && phoneState != 5) {
                     BusSender.sendKey(12, 0);
                     BusSender.sendKey(12, 1);
                  } else {
                     BusSender.sendKey(26, 0);
                     BusSender.sendKey(26, 1);
                  }
               }
               break;
            case 23:
            case 127:
               // Skipped when lockState is 21.
               if(CanBusState.lockState != 21 && repeat == 1) {
                  // Back-car state 0 writes the MCU byte before arming, state 1 disarms before
                  // writing it, and any other state does nothing.
                  int state = DataMain.sHostBackcar;
                  if(state == 0) {
                     ToolkitDev.writeMcu(227, -126, 1, 1);
                     CanbusFactory.setArmBackCar(1);
                  } else if(state == 1) {
                     CanbusFactory.setArmBackCar(0);
                     ToolkitDev.writeMcu(227, -126, 1, 0);
                  }
               }
               break;
            case 33:
            case 129:
               // One press per repeat, then a single release. A repeat of 0 still sends the
               // release.
               for(int n = 0; n < repeat; ++n) {
                  BusSender.sendKey(7, 0);
               }
               BusSender.sendKey(7, 1);
               break;
            case 32:
            case 130:
               // Same counting as the 33/129 branch with key 8: a repeat of 3 sends three presses
               // and one release.
               for(int n = 0; n < repeat; ++n) {
                  BusSender.sendKey(8, 0);
               }
               BusSender.sendKey(8, 1);
               break;
            case 31:
               if(fanLevel != 1) {
                  if(repeat == 1) {
                     if(CanbusFactory.isCamera360Enabled()) {
                        // Which event is dispatched depends on whether that package is installed;
                        // both go to KeyEventManager rather than out as bus keys.
                        if(JumpPage.isInstalled("com.valdetra.fourcamera2")) {
                           KeyEventManager.getInstance().disphandleEvent(614);
                        } else {
                           KeyEventManager.getInstance().disphandleEvent(601);
                        }
                     } else {
                        BusSender.sendKey(2, 0);
                        BusSender.sendKey(2, 1);
                     }
                  }
                  break;
               }
               // in the other table mode 31 is a plain table key
            default:
               // Only a repeat count of exactly 1 sends a key, so repeated reports of a held
               // button are dropped.
               if(repeat == 1 && index < table.length) {
                  // Press then release of the table key. For example, code 17 sends key 9 in
                  // either table.
                  BusSender.sendKey(table[this.selectedIndex][1], 0);
                  BusSender.sendKey(table[this.selectedIndex][1], 1);
               }
            }
         }
         break;
      case 33: {
         // Byte 2 carries single-bit flags for params 10, 11, 13, 14 and 190 and the param 12
         // field; byte 3 splits into the wind nibble and param 21.
         byte first = data[offset + 2];
         byte second = data[offset + 3];
         CanbusFactory.sendParam(10, first >> 7 & 1);
         CanbusFactory.sendParam(11, first >> 6 & 1);
         CanbusFactory.sendParam(13, first >> 4 & 1);
         CanbusFactory.sendParam(14, first >> 3 & 1);
         // seatLevel 1 reads param 12 from bit 5 alone. Any other level reads bits 2..1 as a mode:
         // 0 sends 1, 1 sends 0, and 2 or 3 both send 2. Param 12 can therefore be 2, which
         // onSwitchCommand code 38 treats as neither on nor off.
         if(seatLevel == 1) {
            CanbusFactory.sendParam(12, first >> 5 & 1);
         } else {
            int mode = first >> 1 & 3;
            if(mode == 0) {
               CanbusFactory.sendParam(12, 1);
            } else if(mode == 1) {
               CanbusFactory.sendParam(12, 0);
            } else {
               CanbusFactory.sendParam(12, 2);
            }
         }

         CanbusFactory.sendParam(190, first >> 0 & 1);
         // Example: byte 3 of 0x35 gives wind 3, so params 18 and 20 become 1, params 19 and 49
         // become 0, and param 21 gets 5.
         int wind = second >> 4 & 15;
         int windA = 0;
         int windB = 0;
         int windC = 0;
         int windD = 0;
         // Wind nibble to flags: 0 gives C, 1 gives C and D, 2 gives D, 3 gives B and D, 4 gives
         // B, 15 gives A. Every other nibble clears all four flags.
         if(wind == 0) {
            windC = 1;
         } else if(wind == 1) {
            windC = 1;
            windD = 1;
         } else if(wind == 2) {
            windD = 1;
         } else if(wind == 3) {
            windB = 1;
            windD = 1;
         } else if(wind == 4) {
            windB = 1;
         } else if(wind == 15) {
            windA = 1;
         }

         CanbusFactory.sendParam(49, windA);
         CanbusFactory.sendParam(18, windB);
         CanbusFactory.sendParam(19, windC);
         CanbusFactory.sendParam(20, windD);
         CanbusFactory.sendParam(21, second & 15);
         byte leftTemp = data[offset + 4];
         byte flags = data[offset + 5];
         byte rightTemp = data[offset + 6];
         // The system property swaps which byte feeds the left and right temperature params. It
         // does not affect the flag byte.
         if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
            leftTemp = data[offset + 6];
            rightTemp = data[offset + 4];
         }

         // Temperature codes: 0 sends -2, 15 sends -3, 1..12 send code + 16 (1 gives 17, 12 gives
         // 28), and 16 sends 16. Any other value, including bytes of 128 and above that read as
         // negative, sends nothing and leaves the previous value in place.
         if(leftTemp == 0) {
            CanbusFactory.sendParam(27, -2);
         } else if(leftTemp == 15) {
            CanbusFactory.sendParam(27, -3);
         } else {
            // Example: a byte of 7 sends 23; the & 15 changes nothing in this range.
            if(leftTemp >= 1 && leftTemp <= 12) {
               CanbusFactory.sendParam(27, (leftTemp & 15) + 16);
            }
            if(leftTemp == 16) {
               CanbusFactory.sendParam(27, 16);
            }
         }

         // Byte 5 holds three single-bit flags and two two-bit fields: 0x18 gives param 29 the
         // value 3 and param 30 the value 0.
         CanbusFactory.sendParam(65, flags >> 7 & 1);
         CanbusFactory.sendParam(16, flags >> 6 & 1);
         CanbusFactory.sendParam(52, flags >> 5 & 1);
         CanbusFactory.sendParam(29, flags >> 3 & 3);
         CanbusFactory.sendParam(30, flags >> 1 & 3);
         // The right temperature uses the same code mapping as the left, written to param 28.
         if(rightTemp == 0) {
            CanbusFactory.sendParam(28, -2);
         } else if(rightTemp == 15) {
            CanbusFactory.sendParam(28, -3);
         } else {
            if(rightTemp >= 1 && rightTemp <= 12) {
               CanbusFactory.sendParam(28, (rightTemp & 15) + 16);
            }
            if(rightTemp == 16) {
               CanbusFactory.sendParam(28, 16);
            }
         }

         // Only bits 6 and 7 of byte 7 are used.
         CanbusFactory.sendParam(62, data[offset + 7] >> 6 & 1);
         CanbusFactory.sendParam(67, data[offset + 7] >> 7 & 1);
         break;
      }
      case 34:
         if(CanBusState.isEnabled()) {
            // Rear levels go through encodeSensor only while CanBusState.isEnabled() is true;
            // frame 35 below has no such check.
            HandlerMain.radarRl(CanbusState.encodeSensor(data[offset + 2] & 255));
            HandlerMain.radarRml(CanbusState.encodeSensor(data[offset + 3] & 255));
            HandlerMain.radarRmr(CanbusState.encodeSensor(data[offset + 4] & 255));
            HandlerMain.radarRr(CanbusState.encodeSensor(data[offset + 5] & 255));
         }
         break;
      case 35: {
         int level1 = data[offset + 2] & 255;
         int level2 = data[offset + 3] & 255;
         int level3 = data[offset + 4] & 255;
         int level4 = data[offset + 5] & 255;
         if(level1 == 0 && level2 == 0 && level3 == 0 && level4 == 0) {
            // HandlerMain.radar(0) is called on every all-zero frame, even when the previous frame
            // was also all zero.
            HandlerMain.radar(0);
         } else if(CanbusState.RadarFl != level1 || CanbusState.RadarFml != level2 || CanbusState.RadarFmr != level3 || CanbusState.RadarFr != level4) {
            // A changed, non-zero set of levels raises the flag only while DataMain.sHostBackcar
            // is 0, setting radarnum to 4 and posting CanbusState.countdownTask.
            if(DataMain.sHostBackcar == 0) {
               HandlerMain.radar(1);
               CanbusState.radarnum = 4;
               BusSender.post(CanbusState.countdownTask);
            }
         }

         // The stored levels are overwritten only after the comparison above, so the change test
         // always compares against the previous frame. Moving these lines up would stop the flag
         // from ever being raised. An identical frame leaves the flag unchanged.
         CanbusState.RadarFl = level1;
         CanbusState.RadarFml = level2;
         CanbusState.RadarFmr = level3;
         CanbusState.RadarFr = level4;
         // The per-sensor calls use the fresh bytes and run on every frame, including the all-zero
         // one.
         HandlerMain.radarFl(CanbusState.encodeSensor(data[offset + 2] & 255));
         HandlerMain.radarFml(CanbusState.encodeSensor(data[offset + 3] & 255));
         HandlerMain.radarFmr(CanbusState.encodeSensor(data[offset + 4] & 255));
         HandlerMain.radarFr(CanbusState.encodeSensor(data[offset + 5] & 255));
         break;
      }
      case 36: {
         byte doors = data[offset + 2];
         // reverseFlag swaps which of bits 7 and 6 feeds params 1 and 2.
         if(CanBusState.reverseFlag == 0) {
            CanbusFactory.sendParam(2, doors >> 7 & 1);
            CanbusFactory.sendParam(1, doors >> 6 & 1);
         } else {
            CanbusFactory.sendParam(1, doors >> 7 & 1);
            CanbusFactory.sendParam(2, doors >> 6 & 1);
         }

         // Bits 5, 4 and 3 map to params 4, 3 and 5 in that order; bits 2..0 are not read.
         CanbusFactory.sendParam(4, doors >> 5 & 1);
         CanbusFactory.sendParam(3, doors >> 4 & 1);
         CanbusFactory.sendParam(5, doors >> 3 & 1);
         break;
      }
      case 64: {
         // Frames 64 and 65 are ignored entirely while lastSource equals this value.
         if(CanBusState.lastSource == 2228497) {
            break;
         }

         byte first = data[offset + 2];
         byte second = data[offset + 3];
         byte third = data[offset + 4];
         // Params 100, 101 and 102 are also set by frame 57 group 1, and 101 and 102 by frame 65
         // as well, so whichever frame comes last decides them.
         CanbusFactory.sendParam(99, first >> 7 & 1);
         CanbusFactory.sendParam(100, first >> 6 & 1);
         CanbusFactory.sendParam(101, first >> 5 & 1);
         CanbusFactory.sendParam(102, first >> 4 & 1);
         // Only the low nibbles are kept. sendValues cmd 3 later ORs bits 7..5 onto these stored
         // values, so they must be refreshed by this frame before that command means anything.
         this.tempLeft = second & 15;
         // Bits 7..5 of bytes 3 and 4 go to their own params while the low nibbles become tempLeft
         // and tempRight; bit 4 of each is not read.
         CanbusFactory.sendParam(103, second >> 7 & 1);
         CanbusFactory.sendParam(104, second >> 6 & 1);
         CanbusFactory.sendParam(105, second >> 5 & 1);
         CanbusFactory.sendParam(106, this.tempLeft);
         this.tempRight = third & 15;
         CanbusFactory.sendParam(107, third >> 7 & 1);
         CanbusFactory.sendParam(108, third >> 6 & 1);
         CanbusFactory.sendParam(109, third >> 5 & 1);
         CanbusFactory.sendParam(110, this.tempRight);
         break;
      }
      case 65: {
         if(CanBusState.lastSource == 2228497) {
            break;
         }

         byte first = data[offset + 2];
         byte second = data[offset + 3];
         byte third = data[offset + 4];
         // Byte 5 is skipped entirely; fields come from bytes 2..4 and 6..13.
         CanbusFactory.sendParam(116, first >> 7 & 1);
         CanbusFactory.sendParam(115, first >> 6 & 1);
         CanbusFactory.sendParam(114, first >> 4 & 3);
         // Params 101, 102, 115, 125, 129, 130 and others are also written by frame 57 or 64, so
         // the last frame received wins.
         CanbusFactory.sendParam(101, first >> 3 & 1);
         CanbusFactory.sendParam(102, first >> 2 & 1);
         CanbusFactory.sendParam(129, first >> 1 & 1);
         CanbusFactory.sendParam(149, first >> 0 & 1);
         CanbusFactory.sendParam(122, second >> 7 & 1);
         CanbusFactory.sendParam(123, second >> 5 & 3);
         CanbusFactory.sendParam(124, second >> 3 & 3);
         CanbusFactory.sendParam(121, third >> 7 & 1);
         CanbusFactory.sendParam(125, third >> 6 & 1);
         CanbusFactory.sendParam(130, third >> 5 & 1);
         CanbusFactory.sendParam(146, third >> 4 & 1);
         CanbusFactory.sendParam(126, data[offset + 6] >> 7 & 1);
         CanbusFactory.sendParam(147, data[offset + 6] >> 6 & 1);
         CanbusFactory.sendParam(148, data[offset + 6] >> 5 & 1);
         // Bytes 7, 11 and 13 are whole unsigned values for params 127, 142 and 201; every other
         // field here is a bit or two-bit field.
         CanbusFactory.sendParam(127, data[offset + 7] & 255);
         CanbusFactory.sendParam(131, data[offset + 8] >> 7 & 1);
         CanbusFactory.sendParam(132, data[offset + 8] >> 5 & 3);
         CanbusFactory.sendParam(133, data[offset + 8] >> 4 & 1);
         CanbusFactory.sendParam(134, data[offset + 8] >> 2 & 3);
         CanbusFactory.sendParam(135, data[offset + 8] >> 1 & 1);
         CanbusFactory.sendParam(150, data[offset + 8] >> 0 & 1);
         CanbusFactory.sendParam(136, data[offset + 9] >> 7 & 1);
         CanbusFactory.sendParam(137, data[offset + 9] >> 6 & 1);
         CanbusFactory.sendParam(138, data[offset + 9] >> 4 & 3);
         CanbusFactory.sendParam(151, data[offset + 9] >> 3 & 1);
         CanbusFactory.sendParam(152, data[offset + 9] >> 2 & 1);
         CanbusFactory.sendParam(153, data[offset + 9] >> 1 & 1);
         CanbusFactory.sendParam(154, data[offset + 9] >> 0 & 1);
         CanbusFactory.sendParam(139, data[offset + 10] >> 7 & 1);
         // Param 140 is taken from this frame only for lockStates 14, 21 and 22, and param 141
         // only for 14, 15, 20, 21 and 22; for other lockStates only frame 57 group 3 sets them.
         if(CanBusState.lockState == 14 || CanBusState.lockState == 21 || CanBusState.lockState == 22) {
            CanbusFactory.sendParam(140, data[offset + 10] >> 5 & 3);
         }

         if(CanBusState.lockState == 14 || CanBusState.lockState == 15 || CanBusState.lockState == 20 || CanBusState.lockState == 21 || CanBusState.lockState == 22) {
            CanbusFactory.sendParam(141, data[offset + 10] >> 3 & 3);
         }

         CanbusFactory.sendParam(155, data[offset + 10] >> 1 & 3);
         CanbusFactory.sendParam(142, data[offset + 11] & 255);
         CanbusFactory.sendParam(156, data[offset + 12] >> 7 & 1);
         CanbusFactory.sendParam(157, data[offset + 12] >> 5 & 3);
         CanbusFactory.sendParam(158, data[offset + 12] >> 3 & 3);
         CanbusFactory.sendParam(159, data[offset + 12] >> 2 & 1);
         CanbusFactory.sendParam(201, data[offset + 13] & 255);
         break;
      }
      case 66: {
         // Outside these lockStates the frame breaks here. Inside them it also falls through and
         // sets param 143 from the same byte 2 that was just decoded bit by bit.
         if(CanBusState.lockState != 2 && CanBusState.lockState != 4 && CanBusState.lockState != 18 && CanBusState.lockState != 36) {
            break;
         }

         // Stored as int from a signed byte; the shifts and & 1 below still yield 0 or 1 for each
         // bit.
         int first = data[offset + 2];
         int second = data[offset + 3];
         CanbusFactory.sendParam(117, first >> 7 & 1);
         CanbusFactory.sendParam(118, first >> 6 & 1);
         CanbusFactory.sendParam(119, first >> 5 & 1);
         CanbusFactory.sendParam(120, first >> 4 & 1);
         CanbusFactory.sendParam(121, second >> 7 & 1);
      }
         // falls through
      case 67:
         CanbusFactory.sendParam(143, data[offset + 2] & 255);
         break;
      case 80: {
         int flags = data[offset + 2];
         CanbusFactory.sendParam(144, flags >> 4 & 1);
         CanbusFactory.sendParam(145, flags >> 2 & 3);
         // Bit 0 of byte 2 drives setArmBackCar only for lockStates 16, 17, 22 and 30, and only
         // while CanbusFactory.isCamera360Enabled() returns false. Otherwise params 144 and 145
         // are the only effect.
         if((CanBusState.lockState == 16 || CanBusState.lockState == 17 || CanBusState.lockState == 22 || CanBusState.lockState == 30) && !CanbusFactory.isCamera360Enabled()) {
            if((data[offset + 2] & 1) == 1) {
               CanbusFactory.setArmBackCar(1);
            } else if((data[offset + 2] & 1) == 0) {
               CanbusFactory.setArmBackCar(0);
            }
         }
         break;
      }
      case 81:
         // Frame lengths are never checked against the fields read in parseFrame, so the caller
         // must pass at least as many bytes as each type's layout uses. Only frames 81 and 127 use
         // length, taking everything after the two header bytes as text in the platform default
         // charset.
         for(int pos = offset + 2; pos < offset + length - 1; pos += 2) {
            byte high = data[pos];
            byte low = data[pos + 1];
         }

         // Param 111 receives the text as a string param rather than as an int.
         CanbusFactory.sendStringParam(111, new String(data, offset + 2, length - 2));
         break;
      case 82: {
         int first = data[offset + 2];
         // Each nibble of bytes 2 and 3 is a separate param, high nibble first: 0x4A sends 4 to
         // param 168 and 10 to param 169.
         CanbusFactory.sendParam(168, first >> 4 & 15);
         CanbusFactory.sendParam(169, first >> 0 & 15);
         int second = data[offset + 3];
         CanbusFactory.sendParam(170, second >> 4 & 15);
         CanbusFactory.sendParam(171, second >> 0 & 15);
         // Bytes 4..11 go unsigned to params 160..167, and byte 12 goes to param 172.
         CanbusFactory.sendParam(160, data[offset + 4] & 255);
         CanbusFactory.sendParam(161, data[offset + 5] & 255);
         CanbusFactory.sendParam(162, data[offset + 6] & 255);
         CanbusFactory.sendParam(163, data[offset + 7] & 255);
         CanbusFactory.sendParam(164, data[offset + 8] & 255);
         CanbusFactory.sendParam(165, data[offset + 9] & 255);
         CanbusFactory.sendParam(166, data[offset + 10] & 255);
         CanbusFactory.sendParam(167, data[offset + 11] & 255);
         CanbusFactory.sendParam(172, data[offset + 12] & 255);
         break;
      }
      case 83:
         // + binds tighter than &, so this is (b + 1) & 255. A byte of 4 sends 5, and 0xFF wraps
         // to 0.
         CanbusFactory.sendParam(176, data[offset + 2] + 1 & 255);
         CanbusFactory.sendParam(177, data[offset + 3] & 255);
         CanbusFactory.sendParam(191, data[offset + 4] & 255);
         CanbusFactory.sendParam(192, data[offset + 5] & 255);
         CanbusFactory.sendParam(193, data[offset + 6] & 255);
         CanbusFactory.sendParam(194, data[offset + 7] & 255);
         break;
      case 84:
         // Same (b + 1) & 255 rule as frame 83, so a byte of 0 sends 1.
         CanbusFactory.sendParam(178, data[offset + 2] + 1 & 255);
         break;
      case 96:
         // Byte 2 is a single unsigned value. Bytes 3..12 form five big-endian pairs for params
         // 180..184, built like frame 112.
         CanbusFactory.sendParam(179, data[offset + 2] & 255);
         CanbusFactory.sendParam(180, (data[offset + 3] << 8 & '\uff00') | (data[offset + 4] & 255));
         CanbusFactory.sendParam(181, (data[offset + 5] << 8 & '\uff00') | (data[offset + 6] & 255));
         CanbusFactory.sendParam(182, (data[offset + 7] << 8 & '\uff00') | (data[offset + 8] & 255));
         CanbusFactory.sendParam(183, (data[offset + 9] << 8 & '\uff00') | (data[offset + 10] & 255));
         CanbusFactory.sendParam(184, (data[offset + 11] << 8 & '\uff00') | (data[offset + 12] & 255));
         break;
      case 97:
         // One big-endian pair from bytes 2 and 3.
         CanbusFactory.sendParam(185, (data[offset + 2] << 8 & '\uff00') | (data[offset + 3] & 255));
         break;
      case 98:
         // Two big-endian pairs from bytes 2..5, for params 186 and 187.
         CanbusFactory.sendParam(186, (data[offset + 2] << 8 & '\uff00') | (data[offset + 3] & 255));
         CanbusFactory.sendParam(187, (data[offset + 4] << 8 & '\uff00') | (data[offset + 5] & 255));
         break;
      case 99:
         // 50 bytes from offset + 2 are dispatched one by one with their index. The frame must
         // hold at least 52 bytes from offset.
         for(int index = 0; index < 50; ++index) {
            ModuleCallbackList.update(CanBusState.widgetSlots, 188, new int[]{index, data[offset + index + 2] & 255}, null, null);
         }
         break;
      case 100:
         // Same 50-byte dispatch as frame 99, under callback index 189.
         for(int index = 0; index < 50; ++index) {
            ModuleCallbackList.update(CanBusState.widgetSlots, 189, new int[]{index, data[offset + index + 2] & 255}, null, null);
         }
         break;
      default:
         break;
      }

   }

   @Override
   public ModuleObject get(int cmd, int[] ints, float[] floats, String[] strings) {
      // Every query returns null.
      return null;
   }

   @Override
   public void register(IModuleCallback request, int index, int mask) {
      // Only indexes 0..223 get a reply; others are silently ignored. The mask is not used.
      if(index >= 0 && index < 224) {
         // The reply carries DATA[index] as it stands at the moment of registration.
         ModuleCallbackList.update(request, index, DataCanbus.DATA[index]);
      }

   }

   @Override
   public void onRelease() {
      // Undoes the registrations from onInit and also removes pollTask, so a burst in progress
      // stops.
      CanbusFactory.removeFromQueueJ(this.clockTask);
      EventMain.NE_ACC_ON.removeNotify(this.refreshTask);
      BusSender.remove(this.pollTask);
   }

   public final void sendCanCommand(int code, int value) {
      // 227 and -29 share the same low eight bits. sendByteCommandA differs by casting code and
      // value to byte, which turns values above 127 negative.
      ToolkitDev.writeMcu(227, -118, 2, code, value);
   }

   /**
    * Used by cmd 2 for both press and release, and the release always passes value 0.
    */
   public final void sendByteCommandA(int code, int value) {
      ToolkitDev.writeMcu(-29, -118, 2, (byte)code, (byte)value);
   }

   /**
    * Used by cmd 3. All three ints are cast, so group 2 with a value of 133 goes out as -123.
    */
   public final void sendByteCommandB(int group, int code, int value) {
      ToolkitDev.writeMcu(-29, -58, 3, (byte)group, (byte)code, (byte)value);
   }

   /**
    * Accessor used by refreshTask and pollTask to reach the pollTask field.
    */
   public static Runnable getPollTask(CAR_0273_RZC_XP1_MingJueRuiTeng panel) {
      return panel.pollTask;
   }

   /**
    * Returns mSph, the cache whose slots 1 and 2 pollTask reads.
    */
   public static SharedPreferencesHelper getLog(CAR_0273_RZC_XP1_MingJueRuiTeng panel) {
      return panel.mSph;
   }

   /**
    * Delegates to setFanLevel and persists the level in cache slot 1.
    */
   public static void applyTempLeft(CAR_0273_RZC_XP1_MingJueRuiTeng panel, int level) {
      panel.setFanLevel(level);
   }

   /**
    * Delegates to setSeatLevel and persists the level in cache slot 2.
    */
   public static void applyTempRight(CAR_0273_RZC_XP1_MingJueRuiTeng panel, int level) {
      panel.setSeatLevel(level);
   }
}
