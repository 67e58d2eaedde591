/*
 * Connects a car bus link to the head unit for one vehicle protocol, in both directions. Incoming
 * bytes reach onReceive, which reassembles frames that start with 0x2E, checks their checksum and
 * hands each one to parseFrame. parseFrame turns climate, radar, key, tyre, trip and text fields
 * into CanbusFactory parameters, widget updates, key events and app switches. Outgoing traffic
 * starts in cmd and onSwitchCommand, which turn UI requests into ToolkitDev.writeMcu calls, and in
 * the runnables that onInit registers: mode, clock, display, camera, seat and the ACC countdown.
 * Most choices depend on CanBusState.lockState, and onRelease must undo everything onInit
 * registered.
 */
package module.canbus;

import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import app.canbus.ModuleConfig;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;
import module.canbus.analysis.Type1Xp1Data;
import app.canbus2.CommandPackets;
import util.JumpPage;
import util.IReceiver;
import util.ModuleCallbackList;
import util.Print;
import util.IEventHandler;
import util.SharedPreferencesHelper;
import bsp.DataBspKey;
import dev.DataDev;
import dev.ToolkitDev;
import module.dvd.DataDvd;
import module.bt.DataBt;
import app.ObjApp;
import app.ToolkitApp;
import module.radio.DataRadio;
import module.main.HandlerMain;
import module.main.EventMain;
import app.bluetooth.BtState;
import module.main.DataMain;
import module.tv.DataTv;
import module.sound.HandlerSound;
import module.sound.EventSound;
import module.sound.DataSound;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import util.log.LogType;

/**
 * State is kept per instance, except fanLevel and the five DataBspKey listeners set in onInit,
 * which are static and shared by every instance.
 */
public class CAR_0061_RZC_XP1_GM extends BaseModule implements IReceiver {
   /**
    * Static, so shared by all instances. It is persisted in slot 1 of stateStore and gates
    * clockTask.
    */
   public static int fanLevel;
   /**
    * Set by handleOnStar to the app that was current when an OnStar session started.
    */
   public int savedMode;
   /**
    * Index into the active key table of the held key, or 255 when none. A release uses this index,
    * not the key byte of the release frame.
    */
   public int pressedKeyIndex = 255;
   /**
    * The number last accepted by sendStringParamTrue. decodePhoneNumber passes it as the previous
    * value and replaces it only when that call returns true. It starts as null.
    */
   public String lastPhoneNumber;
   /**
    * Reassembly buffer for onBytes. bufferLength bytes are valid and parseOffset is the scan
    * position. expectedFrameEnd is 0, or the checksum index of a frame still arriving, counted
    * from index 0.
    */
   public final byte[] receiveBuffer = new byte[1024];
   public int bufferLength = 0;
   public int parseOffset = 0;
   public int expectedFrameEnd = 0;
   /**
    * Cleared together with onStarRunning when handleOnStar receives state 0.
    */
   public int onStarPending = 0;
   /**
    * Holds 1 from the start of an OnStar session until handleOnStar receives state 0. While it is
    * 1, further start requests are ignored, and the busy reply through command 186 is not sent
    * either.
    */
   public int onStarRunning = 0;
   /**
    * Key code of the latest frame of type 1 or 2. For type 1, bit 7 is set, so key 5 becomes 133.
    * A value of 0 counts as no key when pressedKeyIndex is recorded.
    */
   public int currentKey = 0;
   /**
    * Pairs of {bus key code, key passed to BusSender.sendKey}. Lookup is a linear scan, so the
    * first entry for a code wins. Codes 129 to 139 are reached through frame type 1, which sets
    * bit 7 of the key byte.
    */
   public int[][] airKeyMap = {{129, 7}, {130, 8}, {131, 4}, {132, 3}, {133, 2}, {134, 13}, {135, 12}, {136, 34}, {137, 35},
         {138, 63}, {139, 29}, {1, 25}, {2, 3}, {3, 4}, {4, 2}, {5, 38}, {6, 6}, {7, 21}, {8, 22}, {9, 12}, {10, 40},
         {11, 41}, {12, 42}, {13, 43}, {14, 44}, {15, 45}, {16, 11}, {17, 11}, {18, 1}, {19, 56}, {20, 2}, {21, 39},
         {22, 5}, {23, 7}, {24, 8}, {25, 35}, {26, 34}, {27, 16}, {28, 35}, {29, 34}, {30, 32}, {31, 33}, {52, 35},
         {53, 34}, {64, 53}, {65, 18}, {66, 65}, {67, 1}, {68, 53}, {80, 5}, {81, 2}, {83, 5}, {84, 2}, {85, 6},
         {86, 1}, {96, -1}, {97, -1}, {98, 63}, {99, 13}};
   /**
    * Same layout; used by frame type 2 in lock state 45.
    */
   public int[][] secondaryKeyMap = {{129, 7}, {130, 8}, {131, 4}, {132, 3}, {133, 2}, {134, 13}, {135, 12}, {1, 24}, {2, 6}, {3, 4},
         {4, 58}, {5, 2}, {6, 4}, {7, 21}, {8, 22}, {9, 3}, {10, 39}, {11, 29}, {12, 42}, {13, 43}, {14, 44},
         {15, 45}, {16, 11}, {17, 11}, {18, 18}, {19, 56}, {20, 2}, {21, 39}, {22, 53}, {23, 7}, {24, 8}, {25, 35},
         {26, 34}, {27, 16}, {28, 35}, {29, 34}, {30, 32}, {31, 33}, {52, 35}, {53, 34}, {64, 53}, {65, 18},
         {66, 65}, {67, 1}, {68, 53}, {80, 38}, {81, 2}, {83, 5}, {84, 2}, {85, 6}, {86, 1}, {88, 5}, {96, -1},
         {97, -1}, {98, 63}};
   /**
    * Same layout; used by frame type 2 in lock states 1 and 2.
    */
   public int[][] tertiaryKeyMap = {{129, 7}, {130, 8}, {131, 3}, {132, 4}, {133, 2}, {134, 13}, {135, 12}, {1, 41}, {2, 12},
         {3, 6}, {4, 2}, {5, 24}, {6, 3}, {7, 25}, {8, 29}, {9, 1}, {10, 42}, {11, 43}, {12, 44}, {13, 45}, {14, -1},
         {15, -1}, {16, 39}, {17, 11}, {18, 55}, {19, 56}, {20, 38}, {21, 40}, {22, 4}, {23, 7}, {24, 8}, {25, 31},
         {26, 30}, {27, 36}, {28, -1}, {29, -1}, {52, -1}, {53, -1}, {54, 22}, {64, 53}, {85, 6}, {86, 1}, {98, 63}};
   /**
    * Same layout; used by frame type 2 in lock state 39.
    */
   public int[][] quaternaryKeyMap = {{129, 7}, {130, 8}, {131, 3}, {132, 4}, {133, 2}, {134, 13}, {135, 12}, {1, 21}, {2, 6},
         {3, 29}, {4, 58}, {5, 54}, {6, 4}, {7, -1}, {8, -1}, {9, 3}, {10, 62}, {11, 0}, {12, 40}, {13, 41},
         {14, 42}, {15, 43}, {16, -1}, {17, 13}, {18, 18}, {19, 25}, {20, 55}, {21, -1}, {22, 53}, {23, 7}, {24, 8},
         {25, 31}, {26, 30}, {27, -1}, {28, 34}, {29, 35}, {30, 32}, {31, 33}, {80, 38}, {85, 5}, {86, 1}, {88, 63},
         {89, 44}};
   /**
    * Set once frame type 125 sub-type 8 has supplied the steering angle; frame type 38 is then
    * ignored.
    */
   public boolean ventSent = false;
   /**
    * Sends a value chosen by CanBusState.lockState. Most states send one byte through command 226;
    * a few send 129 and a second byte through command 131. Several lock states share a value, and
    * unlisted states send nothing.
    */
   public Runnable modeKeyTask = new Runnable() {
      // For lock states 5 to 30 the value sent is the lock state minus 5, so state 12 sends 7 and
      // state 30 sends 25. States 56, 101, 102 and 103 reuse values from that range, and every
      // state from 31 up has its own fixed value. onInit puts this task on queue J and onRelease
      // takes it off.
      @Override
      public void run() {
         // lockState is read again on every run, so a change of state takes effect at the next run
         // without a new init.
         switch (CanBusState.lockState) {
            case 5:
               ToolkitDev.writeMcu(227, 226, 1, 0);
               break;
            case 6:
               ToolkitDev.writeMcu(227, 226, 1, 1);
               break;
            case 7:
               ToolkitDev.writeMcu(227, 226, 1, 2);
               break;
            case 8:
               ToolkitDev.writeMcu(227, 226, 1, 3);
               break;
            case 9:
            case 102:
               ToolkitDev.writeMcu(227, 226, 1, 4);
               break;
            case 10:
            case 103:
               ToolkitDev.writeMcu(227, 226, 1, 5);
               break;
            case 11:
               ToolkitDev.writeMcu(227, 226, 1, 6);
               break;
            case 12:
               ToolkitDev.writeMcu(227, 226, 1, 7);
               break;
            case 13:
               ToolkitDev.writeMcu(227, 226, 1, 8);
               break;
            case 14:
               ToolkitDev.writeMcu(227, 226, 1, 9);
               break;
            case 15:
               ToolkitDev.writeMcu(227, 226, 1, 10);
               break;
            case 16:
               ToolkitDev.writeMcu(227, 226, 1, 11);
               break;
            case 17:
               ToolkitDev.writeMcu(227, 226, 1, 12);
               break;
            case 18:
               ToolkitDev.writeMcu(227, 226, 1, 13);
               break;
            case 19:
            case 56:
               ToolkitDev.writeMcu(227, 226, 1, 14);
               break;
            case 20:
            case 101:
               ToolkitDev.writeMcu(227, 226, 1, 15);
               break;
            case 21:
               ToolkitDev.writeMcu(227, 226, 1, 16);
               break;
            case 22:
               ToolkitDev.writeMcu(227, 226, 1, 17);
               break;
            case 23:
               ToolkitDev.writeMcu(227, 226, 1, 18);
               break;
            case 24:
               ToolkitDev.writeMcu(227, 226, 1, 19);
               break;
            case 25:
               ToolkitDev.writeMcu(227, 226, 1, 20);
               break;
            case 26:
               ToolkitDev.writeMcu(227, 226, 1, 21);
               break;
            case 27:
               ToolkitDev.writeMcu(227, 226, 1, 22);
               break;
            case 28:
               ToolkitDev.writeMcu(227, 226, 1, 23);
               break;
            case 29:
               ToolkitDev.writeMcu(227, 226, 1, 24);
               break;
            case 30:
               ToolkitDev.writeMcu(227, 226, 1, 25);
               break;
            case 31:
               ToolkitDev.writeMcu(227, 226, 1, 64);
               break;
            case 32:
               ToolkitDev.writeMcu(227, 226, 1, 65);
               break;
            case 36:
               ToolkitDev.writeMcu(227, 226, 1, 66);
               break;
            case 37:
               ToolkitDev.writeMcu(227, 226, 1, 67);
               break;
            case 53:
               ToolkitDev.writeMcu(227, 226, 1, 68);
               break;
            case 54:
               ToolkitDev.writeMcu(227, 226, 1, 100);
               break;
            case 62:
               ToolkitDev.writeMcu(227, 226, 1, 101);
               break;
            // States 63, 75, 73, 74, 137, 78 and 88 use command 131 instead of 226, with 129 and a
            // second byte from 2 to 5. cmd case 3 writes to the same command 131.
            case 63:
            case 75:
               ToolkitDev.writeMcu(227, 131, 2, 129, 3);
               break;
            case 64:
               ToolkitDev.writeMcu(227, 226, 1, 74);
               break;
            case 65:
               ToolkitDev.writeMcu(227, 226, 1, 69);
               break;
            case 73:
            case 74:
            case 137:
               ToolkitDev.writeMcu(227, 131, 2, 129, 2);
               break;
            case 77:
               ToolkitDev.writeMcu(227, 226, 1, 75);
               break;
            case 78:
               ToolkitDev.writeMcu(227, 131, 2, 129, 4);
               break;
            case 79:
               ToolkitDev.writeMcu(227, 226, 1, 76);
               break;
            case 80:
               ToolkitDev.writeMcu(227, 226, 1, 96);
               break;
            case 81:
            case 136:
               ToolkitDev.writeMcu(227, 226, 1, 97);
               break;
            case 82:
               ToolkitDev.writeMcu(227, 226, 1, 40);
               break;
            case 86:
               ToolkitDev.writeMcu(227, 226, 1, 98);
               break;
            case 88:
               ToolkitDev.writeMcu(227, 131, 2, 129, 5);
               break;
            case 104:
            case 114:
               ToolkitDev.writeMcu(227, 226, 1, 26);
               break;
            case 105:
               ToolkitDev.writeMcu(227, 226, 1, 38);
               break;
            case 106:
               ToolkitDev.writeMcu(227, 226, 1, 28);
               break;
            case 107:
            case 125:
               ToolkitDev.writeMcu(227, 226, 1, 32);
               break;
            case 109:
               ToolkitDev.writeMcu(227, 226, 1, 34);
               break;
            case 110:
            case 127:
               ToolkitDev.writeMcu(227, 226, 1, 30);
               break;
            case 113:
            case 115:
               ToolkitDev.writeMcu(227, 226, 1, 27);
               break;
            case 116:
               ToolkitDev.writeMcu(227, 226, 1, 29);
               break;
            case 117:
            case 128:
               ToolkitDev.writeMcu(227, 226, 1, 31);
               break;
            case 118:
            case 126:
               ToolkitDev.writeMcu(227, 226, 1, 33);
               break;
            case 119:
               ToolkitDev.writeMcu(227, 226, 1, 35);
               break;
            case 120:
            case 122:
               ToolkitDev.writeMcu(227, 226, 1, 36);
               break;
            case 121:
            case 123:
               ToolkitDev.writeMcu(227, 226, 1, 37);
               break;
            case 124:
               ToolkitDev.writeMcu(227, 226, 1, 39);
               break;
            case 129:
               ToolkitDev.writeMcu(227, 226, 1, 77);
               break;
            case 130:
               ToolkitDev.writeMcu(227, 226, 1, 78);
               break;
            case 131:
            case 132:
            case 133:
            case 134:
            case 135:
               ToolkitDev.writeMcu(227, 226, 1, 79);
               break;
            case 139:
            case 141:
               ToolkitDev.writeMcu(227, 226, 1, 41);
               break;
            case 140:
            case 142:
               ToolkitDev.writeMcu(227, 226, 1, 42);
               break;
            case 149:
               ToolkitDev.writeMcu(227, 226, 1, 43);
               break;
            case 150:
               ToolkitDev.writeMcu(227, 226, 1, 44);
               break;
            case 151:
               ToolkitDev.writeMcu(227, 226, 1, 45);
               break;
            case 152:
               ToolkitDev.writeMcu(227, 226, 1, 46);
               break;
            default:
               break;
         }
      }
   };
   /**
    * Sends 144, 38 only while sourceType is 1, the four-camera package is on top, or its system
    * property is true.
    */
   public Runnable fourCameraTask = new Runnable() {
      // onInit puts this task on queue H. The conditions are tested left to right and stop at the
      // first true one, so the package lookup and the property read happen only when sHostBackcar
      // is not 1.
      @Override
      public void run() {
         if (DataMain.sHostBackcar == 1 || JumpPage.isAppTop("com.valdetra.fourcamera2")
               || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
            // This is the same write cmd case 8 makes when ints[0] is 38.
            ToolkitDev.writeMcu(227, 144, 1, 38);
         }
      }
   };
   /**
    * Steps left in the countdownTask sequence. startTask and countdownTask both reset it to 5.
    */
   public int countdown = 0;
   /**
    * On each ACC change, countdownTask is scheduled and the counter reset to 5.
    */
   public Runnable startTask = new Runnable() {
      @Override
      public void run() {
         BusSender.schedule(CAR_0061_RZC_XP1_GM.this.countdownTask);
         // Setting 5 again on each ACC change restarts the sequence of four sends, even if an
         // earlier sequence was still counting down.
         CAR_0061_RZC_XP1_GM.this.countdown = 5;
      }
   };
   /**
    * The counter is decremented before the test. From 5 it sends on four runs (4, 3, 2, 1), and on
    * the fifth it cancels itself and resets to 5. Each sending run sends the ACC state; the two
    * extra commands go only while accOn is 1.
    */
   public Runnable countdownTask = new Runnable() {
      // startTask schedules this task through BusSender.schedule. It cancels itself at the end of
      // a sequence, and onRelease also cancels it.
      @Override
      public void run() {
         if (--CAR_0061_RZC_XP1_GM.this.countdown > 0) {
            // DataMain.sAccOn is read again on each run, so a change during the sequence shows up
            // in the later sends.
            ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
            if (DataMain.sAccOn == 1) {
               // Command 144 is also used by fourCameraTask and cmd case 8. The two-byte write
               // below matches cmd case 11.
               ToolkitDev.writeMcu(227, 144, 1, 3);
               ToolkitDev.writeMcu(227, 144, 2, 74, 1);
            }
         } else {
            BusSender.cancel(CAR_0061_RZC_XP1_GM.this.countdownTask);
            CAR_0061_RZC_XP1_GM.this.countdown = 5;
         }
      }
   };
   /**
    * -1 until command 98 sets it. Only seatTask reads it.
    */
   public int lastSetting = -1;
   /**
    * Queued only for lock states 3, 83, 71, 72 and 87 to 96. For 3 and 83 it sends 1 while app 6
    * is current and 0 otherwise. For 71 and 92 to 96 it sends 1 when lastSetting is 1 or the app
    * is 13 or 0, and 2 otherwise. The other queued states match no case.
    */
   public Runnable seatTask = new Runnable() {
      // onInit queues this task on queue J for the listed lock states, and onRelease removes it.
      // lockState is read on every run rather than taken from the value seen at init.
      @Override
      public void run() {
         switch (CanBusState.lockState) {
            case 3:
            case 83:
               // App 6 is the app whose display line sendDisplayText builds from DataTv.
               if (DataMain.sAppId == 6) {
                  ToolkitDev.writeMcu(227, 161, 1, 1);
               } else {
                  ToolkitDev.writeMcu(227, 161, 1, 0);
               }
               break;
            case 71:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96:
               // Sends 1 whenever lastSetting is 1, even for an app other than 13 or 0. With
               // lastSetting still at its initial -1 and app 5 current, it sends 2.
               if (CAR_0061_RZC_XP1_GM.this.lastSetting != 1 && DataMain.sAppId != 13 && DataMain.sAppId != 0) {
                  ToolkitDev.writeMcu(227, 197, 1, 2);
               } else {
                  ToolkitDev.writeMcu(227, 197, 1, 1);
               }
               break;
            default:
               break;
         }
      }
   };
   /**
    * Keyed by the simple class name. Only slot 1 is used here, for the fan level. onInit adds the
    * tick and onRelease removes it.
    */
   public SharedPreferencesHelper stateStore = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
   public final int sourceId;
   /**
    * Number of delayCountdownTask runs left before the normal display text replaces the volume
    * text. sendVolumeText sets it to 3, and 0 means nothing is pending.
    */
   public int pendingDelay;
   public Runnable delayCountdownTask;
   public Runnable restoreDisplayTask;
   public Runnable clockTask;
   public int[] keyBytes;
   /**
    * Selects which keyBytes entry sendCounterFrame uses, and flips after each call.
    */
   public int keyIndex;

   /**
    * Builds the runnables that refer to this instance and clears the counters. Nothing is
    * registered here: onInit queues the tasks and onRelease removes them.
    */
   public CAR_0061_RZC_XP1_GM() {
      this.sourceId = 1;
      this.pendingDelay = 0;
      // Decrements pendingDelay and sends the normal display text whenever it is 0. With no volume
      // text pending, the display text is resent on every run.
      this.delayCountdownTask = new Runnable() {
         @Override
         public void run() {
            if (CAR_0061_RZC_XP1_GM.this.pendingDelay > 0) {
               --CAR_0061_RZC_XP1_GM.this.pendingDelay;
            }

            if (CAR_0061_RZC_XP1_GM.this.pendingDelay == 0) {
               CAR_0061_RZC_XP1_GM.this.sendDisplayText();
            }
         }
      };
      // Sends the volume text. onInit hooks it to volume and mute changes for lock states 59 to
      // 61, 69 and 70.
      this.restoreDisplayTask = new Runnable() {
         @Override
         public void run() {
            CAR_0061_RZC_XP1_GM.this.sendVolumeText();
         }
      };
      // Sends hour, minute and a 12/24-hour flag (1 for 12-hour) only while accOn is 1 and the fan
      // level is 1. At 14:05 in 24-hour format it sends 14, 5, 0.
      this.clockTask = new Runnable() {
         @Override
         public void run() {
            // A fresh Time in the current time zone is read on every run.
            Time mTime = new Time(Time.getCurrentTimezone());
            mTime.setToNow();
            byte model = (byte) (!DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
            // Time.hour runs from 0 to 23 whatever the user setting. At 14:05 hour 14 is sent in
            // both formats, and only the flag differs.
            byte hours = (byte) mTime.hour;
            byte minute = (byte) mTime.minute;
            if (DataMain.sAccOn == 1 && CAR_0061_RZC_XP1_GM.getFanLevel() == 1) {
               ToolkitDev.writeMcu(227, 137, 3, hours, minute, model & 1);
            }
         }
      };
      // The two values sendCounterFrame alternates in byte 4.
      this.keyBytes = new int[]{34, 204};
      this.keyIndex = 0;
   }

   /**
    * Static accessor for the level that clockTask tests. In this class only setFanLevel writes the
    * field.
    */
   public static int getFanLevel() {
      return fanLevel;
   }

   /**
    * Fills in the checksum of an outgoing frame in place, modifying the caller's array, and writes
    * it raw. The sum runs from index 1 through the last byte, so the checksum slot itself is
    * included and must hold 0 before the call. Every frame built in sendCounterFrame ends in 0.
    * Null and frames of two bytes or fewer are ignored.
    */
   public static void sendFrame(byte[] frame) {
      if (frame != null && frame.length > 2) {
         int last = frame.length - 1;
         byte sum = 0;
         // Index 0, the 0x2E header, is left out of the sum. Indexes 1 to last - 1 are type,
         // length and payload, the same range onReceive sums when it checks incoming frames.
         for (int index = 1; index <= last; index++) {
            sum += frame[index];
         }
         // Example for the first frame of sendCounterFrame(1): 0x33 + 0x05 + 0x01 + 0x22 + 0x25 +
         // 0x00 + 0xAA + 0x00 = 0x12A. The low byte is 0x2A, and 0x2A XOR 0xFF gives 0xD5.
         frame[last] = (byte) (sum ^ 0xff);
         // Unlike the writeMcu calls elsewhere, the finished frame goes out through
         // writeCanbusDirect and is then logged in hex.
         ToolkitDev.writeCanbusDirect(frame);
         ObjApp.getMsgView().log(LogType.CANBUS, "WR OBD---->: " + Print.hex(frame, 0, frame.length));
      }
   }

   /**
    * Handles climate switch commands. values[0] is one of settings.triggerCodes and values[1] the
    * requested state; calls with fewer than two values are ignored. Orientation 1 is
    * Configuration.ORIENTATION_PORTRAIT. Portrait sends pulses with pulseAirKey; other
    * orientations use pulseAirKeyAlt with different key codes.
    */
   @Override
   public void onSwitchCommand(int[] values) {
      if (values != null && values.length >= 2) {
         int code = values[0];
         ObjApp.getMsgView().log(LogType.CANBUS, "Air codeCmd = " + values[0] + "      value = " + values[1]);
         // Orientation is read on every call, so rotating the screen switches between the two key
         // sets without a new init.
         if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            switch (code) {
               // On/off codes act as toggles: a pulse is sent only when the requested state
               // differs from the state last reported in slotValues. Requesting on while slot 10
               // already holds 1 sends nothing.
               case 33:
                  if (values[1] != 0) {
                     if (CanBusState.slotValues[10] == 0) {
                        this.pulseAirKey(1);
                     }
                  } else if (CanBusState.slotValues[10] == 1) {
                     this.pulseAirKey(1);
                  }
                  break;
               case 34:
                  if (values[1] != 0) {
                     if (CanBusState.slotValues[11] == 0) {
                        this.pulseAirKey(23);
                     }
                  } else if (CanBusState.slotValues[11] == 1) {
                     this.pulseAirKey(23);
                  }
                  break;
               case 35:
                  if (values[1] != 0) {
                     if (CanBusState.slotValues[13] == 0) {
                        this.pulseAirKey(21);
                     }
                  } else if (CanBusState.slotValues[13] == 1) {
                     this.pulseAirKey(21);
                  }
                  break;
               case 37:
                  if (values[1] != 0) {
                     if (CanBusState.slotValues[16] == 0) {
                        this.pulseAirKey(20);
                     }
                  } else if (CanBusState.slotValues[16] == 1) {
                     this.pulseAirKey(20);
                  }
                  break;
               // In portrait, code 38 pulses key 34 to turn on and key 35 to turn off, instead of
               // one toggle key.
               case 38:
                  if (values[1] != 0) {
                     if (CanBusState.slotValues[12] == 0) {
                        this.pulseAirKey(34);
                     }
                  } else if (CanBusState.slotValues[12] == 1) {
                     this.pulseAirKey(35);
                  }
                  break;
               case 39:
                  // Code 39 reacts only to -2 and -1; other values are ignored.
                  switch (values[1]) {
                     // In portrait, -2 pulses key 9 and -1 pulses key 10. The other orientation
                     // sends keys 7 and 6 through pulseAirKeyAlt.
                     case -2:
                        this.pulseAirKey(9);
                        break;
                     case -1:
                        this.pulseAirKey(10);
                        break;
                     default:
                        break;
                  }
                  break;
               // Codes 41 and 42 are not toggles: any non-zero value sends one key, and 0 sends
               // the other.
               case 41:
                  if (values[1] != 0) {
                     this.pulseAirKey(3);
                  } else {
                     this.pulseAirKey(2);
                  }
                  break;
               case 42:
                  if (values[1] != 0) {
                     this.pulseAirKey(5);
                  } else {
                     this.pulseAirKey(4);
                  }
                  break;
               default:
                  break;
            }
         } else {
            // In this branch every on/off code is a plain toggle with one key, code 38 included.
            // Each code checks the same slotValues entry that portrait checks.
            switch (code) {
               case 33:
                  if (values[1] != 0) {
                     if (CanBusState.slotValues[10] == 0) {
                        this.pulseAirKeyAlt(26);
                     }
                  } else if (CanBusState.slotValues[10] == 1) {
                     this.pulseAirKeyAlt(26);
                  }
                  break;
               case 34:
                  if (values[1] != 0) {
                     if (CanBusState.slotValues[11] == 0) {
                        this.pulseAirKeyAlt(1);
                     }
                  } else if (CanBusState.slotValues[11] == 1) {
                     this.pulseAirKeyAlt(1);
                  }
                  break;
               case 35:
                  if (values[1] != 0) {
                     if (CanBusState.slotValues[13] == 0) {
                        this.pulseAirKeyAlt(2);
                     }
                  } else if (CanBusState.slotValues[13] == 1) {
                     this.pulseAirKeyAlt(2);
                  }
                  break;
               // Code 36 is handled only in this orientation. In portrait it falls to default.
               case 36:
                  if (values[1] != 0) {
                     if (CanBusState.slotValues[65] == 0) {
                        this.pulseAirKeyAlt(12);
                     }
                  } else if (CanBusState.slotValues[65] == 1) {
                     this.pulseAirKeyAlt(12);
                  }
                  break;
               case 37:
                  if (values[1] != 0) {
                     if (CanBusState.slotValues[16] == 0) {
                        this.pulseAirKeyAlt(27);
                     }
                  } else if (CanBusState.slotValues[16] == 1) {
                     this.pulseAirKeyAlt(27);
                  }
                  break;
               case 38:
                  if (values[1] != 0) {
                     if (CanBusState.slotValues[12] == 0) {
                        this.pulseAirKeyAlt(3);
                     }
                  } else if (CanBusState.slotValues[12] == 1) {
                     this.pulseAirKeyAlt(3);
                  }
                  break;
               case 39:
                  switch (values[1]) {
                     case -2:
                        this.pulseAirKeyAlt(7);
                        break;
                     case -1:
                        this.pulseAirKeyAlt(6);
                        break;
                     default:
                        break;
                  }
                  break;
               case 41:
                  if (values[1] != 0) {
                     this.pulseAirKeyAlt(4);
                  } else {
                     this.pulseAirKeyAlt(5);
                  }
                  break;
               case 42:
                  if (values[1] != 0) {
                     this.pulseAirKeyAlt(20);
                  } else {
                     this.pulseAirKeyAlt(21);
                  }
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * Registers this handler: startTask on ACC changes, the tasks with the CanbusFactory queues,
    * and the stored fan level. Which tasks and listeners are added depends on
    * CanBusState.lockState at this point, and onRelease removes them.
    */
   @Override
   public void onInit() {
      EventMain.NE_ACC_ON.addNotify(this.startTask, 1);
      // config is the same object as this.settings, so the later assignments through this.settings
      // override the values set here.
      ModuleConfig config = this.settings;
      config.packageNames = new String[]{"com.valdetra.canbus"};
      config.type = 1;
      config.enabled = 1;
      config.visible = 1;
      config.priority = 0;
      // hidden starts at 1. It is cleared below in portrait and for lock states 76, 59 to 61, 69
      // to 72 and 87 to 96.
      config.hidden = 1;
      // Paired with removeTick in onRelease.
      this.stateStore.addTick();
      // Restores the fan level from slot 1 of the state store, default 0. setFanLevel also
      // publishes it as parameter 172.
      setFanLevel(this.stateStore.get(1, 0));
      if (App.getInstance().getResources().getConfiguration().orientation == 1) {
         this.settings.hidden = 0;
      }

      // These are exactly the codes onSwitchCommand handles.
      this.settings.triggerCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42};
      // These four tasks are added for every lock state, so onRelease removes them without
      // checking the state.
      CanbusFactory.addToQueueJ(this.modeKeyTask);
      CanbusFactory.addToQueueJ(this.clockTask);
      CanbusFactory.addToQueueJ(this.delayCountdownTask);
      CanbusFactory.addToQueueH(this.fourCameraTask);
      // lockState is read once here and used by both switches. The listener block further down
      // reads CanBusState.lockState again.
      int lockState = CanBusState.lockState;
      // Every state in this list is also one that modeKeyTask answers with command 226.
      switch (lockState) {
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 19:
         case 20:
         case 25:
         case 26:
         case 27:
         case 28:
         case 31:
         case 56:
         case 101:
         case 102:
         case 103:
            this.settings.variantFlag = 1;
            break;
         default:
            break;
      }

      // Lock states 3 and 83 add seatTask. 59 to 61, 69 and 70 redraw the volume text on every
      // volume or mute change. 71, 72 and 87 to 96 add seatTask and are shown.
      switch (lockState) {
         case 3:
         case 83:
            CanbusFactory.addToQueueJ(this.seatTask);
            break;
         case 76:
            this.settings.hidden = 0;
            break;
         case 59:
         case 60:
         case 61:
         case 69:
         case 70:
            this.settings.hidden = 0;
            EventSound.NE_VOL_SRC.addNotify(this.restoreDisplayTask, 1);
            EventSound.NE_MUTE_SRC.addNotify(this.restoreDisplayTask, 1);
            break;
         case 71:
         case 72:
         case 87:
         case 88:
         case 89:
         case 90:
         case 91:
         case 92:
         case 93:
         case 94:
         case 95:
         case 96:
            this.settings.hidden = 0;
            CanbusFactory.addToQueueJ(this.seatTask);
            break;
         default:
            break;
      }

      // For lock state 83, five callbacks forward their state to command 162 under indices 1 to 5.
      // State 0 sends 1, state 1 sends 0, and other states send nothing but still return true. For
      // every other lock state the shared callbacks are set to null, so ones installed by an
      // earlier init stop sending.
      if (CanBusState.lockState == 83) {
         DataBspKey.mediaListener = new IEventHandler() {
            @Override
            public boolean onHandle(int state, int[] ints, float[] floats, String[] strings, Object extra) {
               if (state == 0) {
                  ToolkitDev.writeMcu(227, 162, 2, 1, 1);
               } else if (state == 1) {
                  ToolkitDev.writeMcu(227, 162, 2, 1, 0);
               }
               return true;
            }
         };
         DataBspKey.displayListener = new IEventHandler() {
            @Override
            public boolean onHandle(int state, int[] ints, float[] floats, String[] strings, Object extra) {
               if (state == 0) {
                  ToolkitDev.writeMcu(227, 162, 2, 2, 1);
               } else if (state == 1) {
                  ToolkitDev.writeMcu(227, 162, 2, 2, 0);
               }
               return true;
            }
         };
         DataBspKey.tipListener = new IEventHandler() {
            @Override
            public boolean onHandle(int state, int[] ints, float[] floats, String[] strings, Object extra) {
               if (state == 0) {
                  ToolkitDev.writeMcu(227, 162, 2, 3, 1);
               } else if (state == 1) {
                  ToolkitDev.writeMcu(227, 162, 2, 3, 0);
               }
               return true;
            }
         };
         DataBspKey.seekListener = new IEventHandler() {
            @Override
            public boolean onHandle(int state, int[] ints, float[] floats, String[] strings, Object extra) {
               if (state == 0) {
                  ToolkitDev.writeMcu(227, 162, 2, 4, 1);
               } else if (state == 1) {
                  ToolkitDev.writeMcu(227, 162, 2, 4, 0);
               }
               return true;
            }
         };
         DataBspKey.menuListener = new IEventHandler() {
            @Override
            public boolean onHandle(int state, int[] ints, float[] floats, String[] strings, Object extra) {
               if (state == 0) {
                  ToolkitDev.writeMcu(227, 162, 2, 5, 1);
               } else if (state == 1) {
                  ToolkitDev.writeMcu(227, 162, 2, 5, 0);
               }
               return true;
            }
         };
      } else {
         DataBspKey.mediaListener = null;
         DataBspKey.displayListener = null;
         DataBspKey.tipListener = null;
         DataBspKey.seekListener = null;
         DataBspKey.menuListener = null;
      }
   }

   /**
    * Turns a numbered UI command into one MCU write, or into local state for commands 97 and 98.
    * Each write guards its reads with hasLength or a length check for the number of ints it uses.
    * Unknown commands are ignored, and floats and strings are never read.
    */
   @Override
   public void cmd(int command, int[] ints, float[] floats, String[] strings) {
      switch (command) {
         case 1:
            // In these lock states command 1 sends only ints[0], through command 198. All other
            // lock states send two values through command 130.
            switch (CanBusState.lockState) {
               case 59:
               case 60:
               case 61:
               case 71:
               case 72:
               case 87:
               case 88:
               case 89:
               case 90:
               case 91:
               case 92:
               case 93:
               case 94:
               case 95:
               case 96:
                  ToolkitDev.writeMcu(227, 198, 1, ints[0]);
                  break;
               default:
                  if (hasLength(ints, 2)) {
                     ToolkitDev.writeMcu(227, 130, 2, ints[0], ints[1]);
                  }
                  break;
            }
            break;
         case 3:
            if (hasLength(ints, 2)) {
               ToolkitDev.writeMcu(227, 131, 2, ints[0], ints[1]);
            }
            break;
         case 4:
            if (hasLength(ints, 1)) {
               ToolkitDev.writeMcu(227, 132, 1, ints[0]);
            }
            break;
         case 5:
            if (hasLength(ints, 1)) {
               ToolkitDev.writeMcu(227, 133, 1, ints[0]);
            }
            break;
         case 6:
            // The frame from sendFrameInts begins with -29 and -122, which are 227 and 134 as
            // unsigned bytes. That is the same header byte the writeMcu calls pass, and the same
            // command number given here.
            this.sendFrameInts(134, (byte) 10, ints);
            break;
         case 7:
            if (hasLength(ints, 1)) {
               ToolkitDev.writeMcu(227, 136, 1, ints[0]);
            }
            break;
         case 8:
            if (hasLength(ints, 1)) {
               ToolkitDev.writeMcu(227, 144, 1, ints[0]);
            }
            break;
         case 10:
            if (hasLength(ints, 2)) {
               // A request with ints[0] equal to 2 is forwarded only while slot 27 is non-zero.
               if (ints[0] == 2) {
                  if (CanBusState.slotValues[27] != 0) {
                     ToolkitDev.writeMcu(227, 224, 2, ints[0], ints[1]);
                  }
               } else {
                  ToolkitDev.writeMcu(227, 224, 2, ints[0], ints[1]);
               }
            }
            break;
         case 11:
            if (hasLength(ints, 2)) {
               ToolkitDev.writeMcu(227, 144, 2, ints[0], ints[1]);
            }
            break;
         case 12:
            if (hasLength(ints, 4)) {
               ToolkitDev.writeMcu(227, 138, 4, ints[0], ints[1], ints[2], ints[3]);
            }
            break;
         case 13:
            if (hasLength(ints, 2)) {
               ToolkitDev.writeMcu(227, 139, 2, ints[0], ints[1]);
            }
            break;
         case 14:
            if (hasLength(ints, 2)) {
               ToolkitDev.writeMcu(227, 141, 2, ints[0], ints[1]);
            }
            break;
         case 49:
            // The first two data bytes, 125 and 240, match the type and sub-type that parseFrame
            // reads into parameters 321 to 326. The count of 8 covers those two plus the six ints.
            if (hasLength(ints, 6)) {
               ToolkitDev.writeMcu(227, 239, 8, 125, 240, ints[0], ints[1], ints[2], ints[3], ints[4], ints[5]);
            }
            break;
         case 96:
            if (ints != null && ints.length > 0) {
               // Command 96 changes no local state; the byte goes straight out under command 135.
               ToolkitDev.writeMcu(227, 135, 1, ints[0]);
            }
            break;
         case 97:
            if (ints != null && ints.length > 0) {
               // Stores the fan level, which is persisted and published as parameter 172.
               setFanLevel(ints[0]);
            }
            break;
         case 98:
            if (ints != null && ints.length > 0) {
               // Records the value that seatTask checks for 1.
               this.lastSetting = ints[0];
            }
            break;
         case 99:
            if (ints != null && ints.length > 0) {
               // Only the low byte of ints[0] reaches the frame.
               this.sendCounterFrame(ints[0]);
            }
            break;
         case 1003:
            // The first data byte is 0 while sHostBackcar is 1 and 1 otherwise; the other five are
            // 0.
            if (DataMain.sHostBackcar == 1) {
               ToolkitDev.writeMcu(227, 153, 6, 0, 0, 0, 0, 0, 0);
            } else {
               ToolkitDev.writeMcu(227, 153, 6, 1, 0, 0, 0, 0, 0);
            }
            break;
         case 1029:
            if (hasLength(ints, 3)) {
               // touch position scaled to 1024 x 1000
               int x = ints[1] * 1024 / ObjApp.getWidth();
               // Integer division truncates. For y 360 on a 720-high screen the result is 500, and
               // the bottom edge, 720, gives 1000.
               int y = ints[2] * 1000 / ObjApp.getHeight();
               // Action 0 sends first byte 1 and action 1 sends 0; other actions are dropped.
               // Coordinates are sent as big-endian 16-bit values. x 800 on a 1280-wide screen
               // becomes 640, sent as 0x02, 0x80.
               if (ints[0] == 0) {
                  ToolkitDev.writeMcu(227, 152, 6, 1, x >> 8, x & 0xff, y >> 8, y & 0xff, 0);
               } else if (ints[0] == 1) {
                  ToolkitDev.writeMcu(227, 152, 6, 0, x >> 8, x & 0xff, y >> 8, y & 0xff, 0);
               }
            }
            break;
         default:
            break;
      }
   }

   /**
    * Decodes one frame handed over by onBytes. data[offset] is the type, data[offset + 1] the
    * payload length, and the payload starts at offset + 2. length counts the type and length bytes
    * too, so string fields use length - 2, or length - 3 or - 4 after sub-type bytes. Most results
    * are published through CanbusFactory.sendParam under fixed parameter numbers.
    */
   @Override
   public void parseFrame(byte[] data, int offset, int length) {
      // Rejects a null array, a frame without both type and length byte, and a range that does not
      // lie inside data.
      if (data == null || length < 2 || offset < 0 || offset > data.length - length) {
         return;
      }
      // fields beyond the end of a short frame read as zero
      byte[] frame = new byte[Math.max(length, 20)];
      // The padding to 20 bytes matters because fixed-position reads below reach offset + 19
      // (frame type 74, sub-type 3) without checking length.
      System.arraycopy(data, offset, frame, 0, length);
      // From here on, data is the padded copy, so offset is 0 and every read below indexes the
      // copy, never the caller's buffer.
      data = frame;
      offset = 0;
      // The type is a signed byte. Every case below is under 128, so the signed value equals the
      // unsigned one.
      byte frameType = data[offset];
      switch (frameType) {
         // Frame type 1: keys. The key byte is ORed with 0x80, so it is looked up among the codes
         // 129 and up in airKeyMap. Byte 3 is the press count: non-zero is a press, 0 a release.
         case 1:
            // With the bus disabled, frame type 1 is dropped entirely. Frame type 2 has a fallback
            // for key 4.
            if (CanBusState.isEnabled()) {
               byte key = data[offset + 2];
               byte pressCount = data[offset + 3];
               this.currentKey = (key | 0x80) & 0xff;
               int index = 0;
               // Linear search. On a miss, index equals airKeyMap.length and pressedKeyIndex keeps
               // the previously pressed key.
               while (index < this.airKeyMap.length && this.currentKey != this.airKeyMap[index][0]) {
                  index++;
               }
               // After the OR, currentKey is at least 128, so the zero test only matters for frame
               // type 2.
               if (index < this.airKeyMap.length && this.currentKey != 0) {
                  this.pressedKeyIndex = index;
               }

               // Keys 134 to 138 act only on a press count of exactly 1 and ignore the release.
               // Their sendKey calls pass 0 and then 1, the same pair the default branch sends in
               // two steps.
               switch (this.currentKey) {
                  case 134:
                     if ((pressCount & 0xff) == 1) {
                        // 134 sends key 13 when navigation state is 1 and mode is not 4. Otherwise
                        // it sends key 18.
                        if (DataMain.navState == 1) {
                           if (DataBt.sPhoneState != 4) {
                              BusSender.sendKey(13, 0);
                              BusSender.sendKey(13, 1);
                              return;
                           }
                           BusSender.sendKey(18, 0);
                           BusSender.sendKey(18, 1);
                           return;
                        }
                        BusSender.sendKey(18, 0);
                        BusSender.sendKey(18, 1);
                     }
                     return;
                  case 135:
                     // 135 follows DataBt.sPhoneState: state 4 sends key 18, modes 3 and 5 send
                     // key 26, and any other mode sends key 12. Key 18 of frame type 2 in lock
                     // state 39 uses the same rule.
                     if ((pressCount & 0xff) == 1) {
                        int mode = DataBt.sPhoneState;
                        if (mode != 3) {
                           if (mode == 4) {
                              BusSender.sendKey(18, 0);
                              BusSender.sendKey(18, 1);
                              return;
                           }
                           if (mode != 5) {
                              BusSender.sendKey(12, 0);
                              BusSender.sendKey(12, 1);
                              return;
                           }
                        }
                        BusSender.sendKey(26, 0);
                        BusSender.sendKey(26, 1);
                     }
                     return;
                  case 136:
                     // While the car-info index activity is on top, 136 and 137 do not act as
                     // keys. They pass the raw press count on as parameters 198 and 199. The
                     // constant is on the left of equals because getTopActivityName can return
                     // null.
                     if ("com.valdetra.carinfo.rzc.andra.GmAndraCarinfoIndexAct".equals(this.getTopActivityName())) {
                        // pressCount is passed as a signed byte, so 0xFF arrives as -1.
                        CanbusFactory.sendParam(198, pressCount);
                        return;
                     }
                     if ((pressCount & 0xff) == 1) {
                        BusSender.sendKey(34, 0);
                        BusSender.sendKey(34, 1);
                     }
                     return;
                  case 137:
                     if ("com.valdetra.carinfo.rzc.andra.GmAndraCarinfoIndexAct".equals(this.getTopActivityName())) {
                        CanbusFactory.sendParam(199, pressCount);
                        return;
                     }
                     if ((pressCount & 0xff) == 1) {
                        BusSender.sendKey(35, 0);
                        BusSender.sendKey(35, 1);
                     }
                     return;
                  case 138:
                     if ((pressCount & 0xff) == 1) {
                        this.openCarInfoIndex();
                     }
                     return;
                  default:
                     // A press sends the mapped key with 0. A release sends 1 for the key
                     // remembered at press time, not for the key byte of the release frame, then
                     // marks no key as held with 255.
                     if ((pressCount & 0xff) != 0) {
                        // A press whose key is not in the table sends nothing.
                        if (index < this.airKeyMap.length) {
                           BusSender.sendKey(this.airKeyMap[index][1], 0);
                        }
                        return;
                     }
                     int pressed = this.pressedKeyIndex;
                     if (pressed < this.airKeyMap.length && pressed != 255) {
                        BusSender.sendKey(this.airKeyMap[pressed][1], 1);
                     }
                     this.pressedKeyIndex = 255;
                     return;
               }
            }
            break;
         // Frame type 2: keys looked up in a table chosen by lockState. Lock states 1 and 2 use
         // tertiaryKeyMap, 45 uses secondaryKeyMap, 39 uses quaternaryKeyMap, and all others use
         // airKeyMap. Unlike type 1, the code is used as received, without bit 7 set.
         case 2:
            if (CanBusState.isEnabled()) {
               byte key = data[offset + 2];
               byte pressCount = data[offset + 3];
               this.currentKey = key & 0xff;
               int lockState = CanBusState.lockState;
               // Each lock-state block returns from every branch, so a frame is handled by exactly
               // one table.
               if (lockState == 1 || lockState == 2) {
                  int index = 0;
                  while (index < this.tertiaryKeyMap.length && this.currentKey != this.tertiaryKeyMap[index][0]) {
                     index++;
                  }
                  if (index < this.tertiaryKeyMap.length && this.currentKey != 0) {
                     this.pressedKeyIndex = index;
                  }

                  switch (this.currentKey) {
                     case 23:
                        // Keys 23 to 26 carry a step count: the mapped key is pressed pressCount
                        // times and released once. A count of 3 sends three presses and one
                        // release; a count of 0 sends only the release.
                        for (int count = 0; count < (pressCount & 0xff); count++) {
                           BusSender.sendKey(7, 0);
                        }
                        BusSender.sendKey(7, 1);
                        return;
                     case 24:
                        for (int count = 0; count < (pressCount & 0xff); count++) {
                           BusSender.sendKey(8, 0);
                        }
                        BusSender.sendKey(8, 1);
                        return;
                     case 25:
                        for (int count = 0; count < (pressCount & 0xff); count++) {
                           BusSender.sendKey(31, 0);
                        }
                        BusSender.sendKey(31, 1);
                        return;
                     case 26:
                        for (int count = 0; count < (pressCount & 0xff); count++) {
                           BusSender.sendKey(30, 0);
                        }
                        BusSender.sendKey(30, 1);
                        return;
                     default:
                        // Here only a count of exactly 1 is a press, and counts of 2 and above do
                        // nothing.
                        if ((pressCount & 0xff) == 1) {
                           if (index < this.tertiaryKeyMap.length) {
                              BusSender.sendKey(this.tertiaryKeyMap[index][1], 0);
                           }
                           return;
                        }
                        if ((pressCount & 0xff) == 0) {
                           int pressed = this.pressedKeyIndex;
                           if (pressed < this.tertiaryKeyMap.length && pressed != 255) {
                              BusSender.sendKey(this.tertiaryKeyMap[pressed][1], 1);
                           }
                           this.pressedKeyIndex = 255;
                        }
                        return;
                  }
               }

               // Reached only when lockState is neither 1 nor 2, because that block always
               // returns.
               if (lockState == 45) {
                  int index = 0;
                  while (index < this.secondaryKeyMap.length && this.currentKey != this.secondaryKeyMap[index][0]) {
                     index++;
                  }
                  if (index < this.secondaryKeyMap.length && this.currentKey != 0) {
                     this.pressedKeyIndex = index;
                  }

                  // Key 96 opens the OnStar activity and key 97 is swallowed. Neither reaches the
                  // table handling below.
                  if (this.currentKey == 96) {
                     Intent intent = new Intent();
                     intent.setComponent(new ComponentName("com.valdetra.canbus", "com.valdetra.carinfo.rzc.klc.RzcKlcOnStarAct"));
                     intent.putExtra("onstar", "on");
                     // Clears FLAG_ACTIVITY_RESET_TASK_IF_NEEDED (0x200000) and sets
                     // FLAG_ACTIVITY_NEW_TASK (0x10000000). The new-task flag is needed because
                     // the start comes from the application context rather than an activity. A
                     // failed start is swallowed so frame parsing continues.
                     intent.setFlags(intent.getFlags() & ~0x200000 | 0x10000000);
                     try {
                        App.getInstance().startActivity(intent);
                     } catch (Exception e) {
                     }
                     return;
                  }
                  // Key 97 is dropped before the table switch, so its table entry of -1 is never
                  // sent. The same holds for key 96 above.
                  if (this.currentKey == 97) {
                     return;
                  }

                  switch (this.currentKey) {
                     case 23:
                        for (int count = 0; count < (pressCount & 0xff); count++) {
                           BusSender.sendKey(7, 0);
                        }
                        BusSender.sendKey(7, 1);
                        return;
                     case 24:
                        for (int count = 0; count < (pressCount & 0xff); count++) {
                           BusSender.sendKey(8, 0);
                        }
                        BusSender.sendKey(8, 1);
                        return;
                     case 25:
                        for (int count = 0; count < (pressCount & 0xff); count++) {
                           BusSender.sendKey(31, 0);
                        }
                        BusSender.sendKey(31, 1);
                        return;
                     case 26:
                        for (int count = 0; count < (pressCount & 0xff); count++) {
                           BusSender.sendKey(30, 0);
                        }
                        BusSender.sendKey(30, 1);
                        return;
                     default:
                        if ((pressCount & 0xff) == 1) {
                           if (index < this.secondaryKeyMap.length) {
                              BusSender.sendKey(this.secondaryKeyMap[index][1], 0);
                           }
                           return;
                        }
                        if ((pressCount & 0xff) == 0) {
                           int pressed = this.pressedKeyIndex;
                           if (pressed < this.secondaryKeyMap.length && pressed != 255) {
                              BusSender.sendKey(this.secondaryKeyMap[pressed][1], 1);
                           }
                           this.pressedKeyIndex = 255;
                        }
                        return;
                  }
               }

               if (lockState == 39) {
                  int index = 0;
                  while (index < this.quaternaryKeyMap.length && this.currentKey != this.quaternaryKeyMap[index][0]) {
                     index++;
                  }
                  if (index < this.quaternaryKeyMap.length && this.currentKey != 0) {
                     this.pressedKeyIndex = index;
                  }

                  // In lock state 39, key 18 skips the table and applies the mode rule used for
                  // key 135 of frame type 1.
                  if (this.currentKey != 18) {
                     switch (this.currentKey) {
                        case 23:
                           for (int count = 0; count < (pressCount & 0xff); count++) {
                              BusSender.sendKey(7, 0);
                           }
                           BusSender.sendKey(7, 1);
                           return;
                        case 24:
                           for (int count = 0; count < (pressCount & 0xff); count++) {
                              BusSender.sendKey(8, 0);
                           }
                           BusSender.sendKey(8, 1);
                           return;
                        case 25:
                           for (int count = 0; count < (pressCount & 0xff); count++) {
                              BusSender.sendKey(31, 0);
                           }
                           BusSender.sendKey(31, 1);
                           return;
                        case 26:
                           for (int count = 0; count < (pressCount & 0xff); count++) {
                              BusSender.sendKey(30, 0);
                           }
                           BusSender.sendKey(30, 1);
                           return;
                        default:
                           if ((pressCount & 0xff) == 1) {
                              if (index < this.quaternaryKeyMap.length) {
                                 BusSender.sendKey(this.quaternaryKeyMap[index][1], 0);
                              }
                              return;
                           }
                           if ((pressCount & 0xff) == 0) {
                              int pressed = this.pressedKeyIndex;
                              if (pressed < this.quaternaryKeyMap.length && pressed != 255) {
                                 BusSender.sendKey(this.quaternaryKeyMap[pressed][1], 1);
                              }
                              this.pressedKeyIndex = 255;
                           }
                           return;
                     }
                  }

                  // Only key 18 reaches this point. Any count other than 1, the release included,
                  // sends nothing.
                  if ((pressCount & 0xff) == 1) {
                     int mode = DataBt.sPhoneState;
                     if (mode != 3) {
                        if (mode == 4) {
                           BusSender.sendKey(18, 0);
                           BusSender.sendKey(18, 1);
                           return;
                        }
                        if (mode != 5) {
                           BusSender.sendKey(12, 0);
                           BusSender.sendKey(12, 1);
                           return;
                        }
                     }
                     BusSender.sendKey(26, 0);
                     BusSender.sendKey(26, 1);
                  }
                  return;
               }

               // All remaining lock states. The handling matches lock state 45, but uses
               // airKeyMap.
               int index = 0;
               while (index < this.airKeyMap.length && this.currentKey != this.airKeyMap[index][0]) {
                  index++;
               }
               if (index < this.airKeyMap.length && this.currentKey != 0) {
                  this.pressedKeyIndex = index;
               }

               // This OnStar start is the same as for lock state 45, with the same flag handling
               // and swallowed failure.
               if (this.currentKey == 96) {
                  Intent intent = new Intent();
                  intent.setComponent(new ComponentName("com.valdetra.canbus", "com.valdetra.carinfo.rzc.klc.RzcKlcOnStarAct"));
                  intent.putExtra("onstar", "on");
                  intent.setFlags(intent.getFlags() & ~0x200000 | 0x10000000);
                  try {
                     App.getInstance().startActivity(intent);
                  } catch (Exception e) {
                  }
                  return;
               }
               if (this.currentKey == 97) {
                  return;
               }

               switch (this.currentKey) {
                  case 23:
                     for (int count = 0; count < (pressCount & 0xff); count++) {
                        BusSender.sendKey(7, 0);
                     }
                     BusSender.sendKey(7, 1);
                     return;
                  case 24:
                     for (int count = 0; count < (pressCount & 0xff); count++) {
                        BusSender.sendKey(8, 0);
                     }
                     BusSender.sendKey(8, 1);
                     return;
                  case 25:
                     for (int count = 0; count < (pressCount & 0xff); count++) {
                        BusSender.sendKey(31, 0);
                     }
                     BusSender.sendKey(31, 1);
                     return;
                  case 26:
                     for (int count = 0; count < (pressCount & 0xff); count++) {
                        BusSender.sendKey(30, 0);
                     }
                     BusSender.sendKey(30, 1);
                     return;
                  default:
                     if ((pressCount & 0xff) == 1) {
                        if (index < this.airKeyMap.length) {
                           BusSender.sendKey(this.airKeyMap[index][1], 0);
                        }
                        return;
                     }
                     if ((pressCount & 0xff) == 0) {
                        int pressed = this.pressedKeyIndex;
                        if (pressed < this.airKeyMap.length && pressed != 255) {
                           BusSender.sendKey(this.airKeyMap[pressed][1], 1);
                        }
                        this.pressedKeyIndex = 255;
                     }
                     return;
               }
            } else {
               // With the bus disabled, frame type 2 is only checked for key 4 pressed once, which
               // restarts the canbus app.
               int key = data[offset + 2] & 0xff;
               if ((data[offset + 3] & 0xff) == 1 && key == 4) {
                  JumpPage.canbus();
               }
            }
            break;
         case 3:
            // Frame type 3: climate state. It is skipped for source 10027069, whose climate is
            // decoded from frame type 85 below.
            if (CanBusState.lastSource != 10027069) {
               byte status = data[offset + 2];
               byte modeByte = data[offset + 3];
               byte fanByte = data[offset + 6];
               // Bits 7 to 3 of the status byte go to parameters 10, 11, 12, 16 and 54. The low
               // bits feed the fan value below.
               CanbusFactory.sendParam(10, status >> 7 & 1);
               CanbusFactory.sendParam(11, status >> 6 & 1);
               CanbusFactory.sendParam(12, status >> 5 & 1);
               CanbusFactory.sendParam(16, status >> 4 & 1);
               CanbusFactory.sendParam(54, status >> 3 & 1);
               switch (CanBusState.lockState) {
                  case 82:
                  case 120:
                  case 121:
                  case 122:
                  case 123: {
                     // For these lock states the fan value is the status byte ANDed with fanBase +
                     // 7. fanBase is 8 when bit 4 of the mode byte is set and 0 otherwise. Values
                     // 1 to 4 in the low nibble of byte 9 replace it with 9 to 12. Example:
                     // fanBase 8 and status 0xA5 give 0xA5 & 15 = 5.
                     int fanBase = 8;
                     if ((modeByte >> 4 & 1) != 1) {
                        fanBase = 0;
                     }
                     // Example: a low nibble of 3 sets fanBase to 11, so the mask becomes 18
                     // (0x12) and only bits 4 and 1 of status survive.
                     switch (data[offset + 9] & 0xf) {
                        case 1:
                           fanBase = 9;
                           break;
                        case 2:
                           fanBase = 10;
                           break;
                        case 3:
                           fanBase = 11;
                           break;
                        case 4:
                           fanBase = 12;
                           break;
                        default:
                           break;
                     }
                     CanbusFactory.sendParam(21, status & (fanBase + 7));
                     break;
                  }
                  default: {
                     // Elsewhere, bit 4 of the mode byte adds 8 to the three fan bits. Low bits 5
                     // with the bit set give 13.
                     int highFan = modeByte >> 4 & 1;
                     if (highFan == 0) {
                        CanbusFactory.sendParam(21, status & 7);
                     } else if (highFan == 1) {
                        CanbusFactory.sendParam(21, (status & 7) + 8);
                     }
                     break;
                  }
               }

               // The low nibble of the mode byte selects the airflow. Values 1 to 9 set the auto,
               // defrost, window, body and foot flags below; any other value leaves them all 0.
               // The raw nibble is also sent as parameter 77.
               int blowMode = modeByte & 0xf & 0xff;
               int autoBlow = 0;
               int defrostBlow = 0;
               int windowBlow = 0;
               int bodyBlow = 0;
               int footBlow = 0;
               switch (blowMode) {
                  case 1:
                     autoBlow = 1;
                     break;
                  case 2:
                     defrostBlow = 1;
                     break;
                  case 3:
                     footBlow = 1;
                     break;
                  case 4:
                     bodyBlow = 1;
                     footBlow = 1;
                     break;
                  case 5:
                     bodyBlow = 1;
                     break;
                  case 6:
                     windowBlow = 1;
                     bodyBlow = 1;
                     break;
                  case 7:
                     windowBlow = 1;
                     break;
                  case 8:
                     windowBlow = 1;
                     footBlow = 1;
                     break;
                  case 9:
                     windowBlow = 1;
                     bodyBlow = 1;
                     footBlow = 1;
                     break;
                  default:
                     break;
               }
               // All five flags are sent on every type 3 frame, so a change of mode clears the
               // flags of the previous mode.
               CanbusFactory.sendParam(49, autoBlow);
               CanbusFactory.sendParam(65, defrostBlow);
               CanbusFactory.sendParam(18, windowBlow);
               CanbusFactory.sendParam(19, bodyBlow);
               CanbusFactory.sendParam(20, footBlow);
               CanbusFactory.sendParam(77, blowMode);
               byte leftByte = data[offset + 4];
               byte rightByte = data[offset + 5];
               // The property swaps which byte feeds the left and which the right temperature.
               if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                  leftByte = data[offset + 5];
                  rightByte = data[offset + 4];
               }

               // Temperature byte mapping, the same for both sides. 0 is sent as 0 and 255 as -1.
               // 1 to 28 become raw * 5 + 165, so 1 gives 170 and 28 gives 305. 29 to 36 come from
               // the fixed table. 37 to 254 send nothing, so the previous value stays.
               int leftTemp = leftByte & 0xff;
               if (leftTemp != 0) {
                  if (leftTemp == 255) {
                     CanbusFactory.sendParam(27, -1);
                  } else {
                     switch (leftTemp) {
                        case 29:
                           CanbusFactory.sendParam(27, 160);
                           break;
                        case 30:
                           CanbusFactory.sendParam(27, leftTemp);
                           break;
                        case 31:
                           CanbusFactory.sendParam(27, 165);
                           break;
                        case 32:
                           CanbusFactory.sendParam(27, 150);
                           break;
                        case 33:
                           CanbusFactory.sendParam(27, 155);
                           break;
                        case 34:
                           CanbusFactory.sendParam(27, 310);
                           break;
                        case 35:
                           CanbusFactory.sendParam(27, 315);
                           break;
                        case 36:
                           CanbusFactory.sendParam(27, 320);
                           break;
                        default:
                           if (leftTemp >= 1 && leftTemp <= 28) {
                              CanbusFactory.sendParam(27, leftTemp * 5 + 165);
                           }
                           break;
                     }
                  }
               } else {
                  CanbusFactory.sendParam(27, leftTemp);
               }

               int rightTemp = rightByte & 0xff;
               if (rightTemp != 0) {
                  if (rightTemp == 255) {
                     CanbusFactory.sendParam(28, -1);
                  } else {
                     switch (rightTemp) {
                        case 29:
                           CanbusFactory.sendParam(28, 160);
                           break;
                        case 30:
                           CanbusFactory.sendParam(28, rightTemp);
                           break;
                        case 31:
                           CanbusFactory.sendParam(28, 165);
                           break;
                        case 32:
                           CanbusFactory.sendParam(28, 150);
                           break;
                        case 33:
                           CanbusFactory.sendParam(28, 155);
                           break;
                        case 34:
                           CanbusFactory.sendParam(28, 310);
                           break;
                        case 35:
                           CanbusFactory.sendParam(28, 315);
                           break;
                        case 36:
                           CanbusFactory.sendParam(28, 320);
                           break;
                        default:
                           if (rightTemp >= 1 && rightTemp <= 28) {
                              CanbusFactory.sendParam(28, rightTemp * 5 + 165);
                           }
                           break;
                     }
                  }
               } else {
                  CanbusFactory.sendParam(28, rightTemp);
               }

               // Byte 6 holds two 4-bit values: the high nibble goes to parameter 29, the low
               // nibble to 30.
               CanbusFactory.sendParam(29, fanByte >> 4 & 0xf);
               CanbusFactory.sendParam(30, fanByte & 0xf);
               if (CanBusState.isEnabled()) {
                  // Both branches encode tenths of a degree plus 1000, so 0 degrees is 1000. In
                  // Celsius, raw 25 gives 1250 and raw 0xF6 (-10) gives 900. The Fahrenheit branch
                  // computes C * 18 + 1320, which is (C * 1.8 + 32) * 10 + 1000. Raw 1 gives 1338,
                  // and / 10 * 10 cuts that to 1330.
                  int raw = data[offset + 7] & 0xff;
                  // signed byte, Fahrenheit when the property is set (flagged with 0x10000000)
                  HandlerMain.tempOut(SystemProperties.getInt("persist.fyt.temperature", 0) == 1
                        ? ((raw & 0x80) != 0 ? 1320 - (256 - raw) * 18 : raw * 18 + 1320) / 10 * 10 | 0x10000000
                        : (raw & 0x80) != 0 ? 1000 - (256 - raw) * 10 : (raw & 0xff) * 10 + 1000);
               }

               CanbusFactory.sendParam(57, modeByte >> 5 & 1);
               // Bit 4 of byte 8 goes to parameter 13 as a one-element array. Frame type 85 writes
               // the same parameter from bit 0 of its byte 6.
               CanbusFactory.sendParam(13, new int[]{data[offset + 8] >> 4 & 1});
               // Parameter 37 takes bit 4 of byte 9 only while bit 5 is set. Otherwise it is
               // forced to 0.
               if ((data[offset + 9] >> 5 & 1) == 1) {
                  CanbusFactory.sendParam(37, data[offset + 9] >> 4 & 1);
               } else {
                  CanbusFactory.sendParam(37, 0);
               }

               // Bit 7 of byte 8 sends key 62, or key 6 when the air screen named here is already
               // in front.
               if ((data[offset + 8] >> 7 & 1) == 1) {
                  if (!CanbusFactory.getForegroundActivity().equals("com.valdetra.carinfo.air.Air_Activity_All_Toyota_prado_HP")) {
                     BusSender.sendKey(62, 0);
                     BusSender.sendKey(62, 1);
                  } else if (CanbusFactory.getForegroundActivity().equals("com.valdetra.carinfo.air.Air_Activity_All_Toyota_prado_HP")) {
                     BusSender.sendKey(6, 0);
                     BusSender.sendKey(6, 1);
                  }
               }
            }
            break;
         // Frame types 5, 6, 10, 68, 71 and others unpack bit fields into parameter numbers, and
         // the mask gives each field's width. Because bytes are signed, the mask after the shift
         // is what removes the sign bits: 0xC0 >> 6 & 3 gives 3, not -1.
         case 5: {
            byte first = data[offset + 2];
            byte second = data[offset + 3];
            CanbusFactory.sendParam(98, first >> 6 & 3);
            CanbusFactory.sendParam(99, first >> 4 & 3);
            CanbusFactory.sendParam(100, first >> 2 & 3);
            CanbusFactory.sendParam(101, first >> 1 & 1);
            CanbusFactory.sendParam(102, first & 1);
            CanbusFactory.sendParam(162, second >> 5 & 1);
            CanbusFactory.sendParam(163, second >> 4 & 1);
            CanbusFactory.sendParam(103, second >> 3 & 1);
            CanbusFactory.sendParam(104, second & 3);
            break;
         }
         case 6: {
            byte first = data[offset + 2];
            byte second = data[offset + 3];
            CanbusFactory.sendParam(105, first >> 7 & 1);
            CanbusFactory.sendParam(106, first >> 5 & 3);
            CanbusFactory.sendParam(107, first >> 4 & 1);
            CanbusFactory.sendParam(108, first >> 3 & 1);
            CanbusFactory.sendParam(109, first >> 1 & 3);
            CanbusFactory.sendParam(110, first & 1);
            CanbusFactory.sendParam(111, second >> 7 & 1);
            CanbusFactory.sendParam(112, second >> 5 & 3);
            CanbusFactory.sendParam(113, second >> 4 & 1);
            CanbusFactory.sendParam(114, second >> 3 & 1);
            CanbusFactory.sendParam(115, second >> 2 & 1);
            CanbusFactory.sendParam(116, second >> 1 & 1);
            CanbusFactory.sendParam(164, second >> 0 & 1);
            break;
         }
         case 7:
            // Only bit 0 of byte 2 is read.
            CanbusFactory.sendParam(130, data[offset + 2] & 1);
            break;
         case 8:
            // The payload is length - 2 bytes. decodePhoneNumber may stop earlier at an 0xF
            // nibble.
            this.decodePhoneNumber(data, offset + 2, length - 2);
            break;
         case 9:
            // Passed as a signed byte, so 0x80 and above arrive negative. Such values match none
            // of the start states and only reach parameter 119.
            this.handleOnStar(data[offset + 2]);
            break;
         case 10: {
            byte first = data[offset + 2];
            byte second = data[offset + 3];
            CanbusFactory.sendParam(120, first >> 7 & 1);
            CanbusFactory.sendParam(121, first >> 6 & 1);
            CanbusFactory.sendParam(122, first >> 5 & 1);
            CanbusFactory.sendParam(123, first >> 4 & 1);
            CanbusFactory.sendParam(125, first >> 2 & 1);
            CanbusFactory.sendParam(126, first & 3);
            CanbusFactory.sendParam(127, second >> 6 & 3);
            CanbusFactory.sendParam(128, second >> 5 & 1);
            CanbusFactory.sendParam(144, second >> 4 & 1);
            CanbusFactory.sendParam(145, second >> 3 & 1);
            CanbusFactory.sendParam(146, second >> 2 & 1);
            CanbusFactory.sendParam(147, second >> 0 & 3);
            // third, fourth and fifth are indexes into the padded copy, not byte values.
            int third = offset + 4;
            CanbusFactory.sendParam(148, new int[]{data[third] >> 7 & 1});
            CanbusFactory.sendParam(149, data[third] >> 6 & 1);
            CanbusFactory.sendParam(150, data[third] >> 5 & 1);
            CanbusFactory.sendParam(151, data[third] >> 4 & 1);
            CanbusFactory.sendParam(152, data[third] >> 2 & 3);
            CanbusFactory.sendParam(153, data[third] >> 1 & 1);
            CanbusFactory.sendParam(154, data[third] >> 0 & 1);
            int fourth = offset + 5;
            CanbusFactory.sendParam(155, new int[]{data[fourth] >> 7 & 1});
            CanbusFactory.sendParam(156, data[fourth] >> 6 & 1);
            CanbusFactory.sendParam(157, data[fourth] >> 5 & 1);
            CanbusFactory.sendParam(158, data[fourth] >> 4 & 1);
            CanbusFactory.sendParam(159, data[fourth] >> 3 & 1);
            CanbusFactory.sendParam(160, data[fourth] >> 2 & 1);
            CanbusFactory.sendParam(161, data[fourth] >> 0 & 3);
            int fifth = offset + 6;
            CanbusFactory.sendParam(165, new int[]{data[fifth] >> 7 & 1});
            CanbusFactory.sendParam(166, data[fifth] >> 5 & 3);
            CanbusFactory.sendParam(167, data[fifth] >> 4 & 1);
            CanbusFactory.sendParam(168, data[fifth] >> 3 & 1);
            CanbusFactory.sendParam(169, data[fifth] >> 2 & 1);
            CanbusFactory.sendParam(170, data[fifth] >> 1 & 1);
            CanbusFactory.sendParam(171, data[fifth] >> 0 & 1);
            break;
         }
         case 12:
            // Sent unsigned, from 0 to 255, unlike frame type 13 below.
            CanbusFactory.sendParam(131, data[offset + 2] & 0xff);
            break;
         case 13:
            // Sent as a signed byte: 0x80 to 0xFF arrive as -128 to -1.
            CanbusFactory.sendParam(129, data[offset + 2]);
            break;
         case 19: {
            byte value = data[offset + 2];
            // Bits 5 to 4 and bits 1 to 0. For example, 0x21 gives 2 and 1.
            CanbusFactory.sendParam(31, value >> 4 & 3);
            CanbusFactory.sendParam(32, value >> 0 & 3);
            break;
         }
         case 34:
            if (CanBusState.isEnabled()) {
               // Rear readings pass through the same distance conversion as the front ones, but
               // they never show, hide or time out the radar view.
               HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[offset + 2] & 0xff));
               HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[offset + 3] & 0xff));
               HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[offset + 4] & 0xff));
               HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[offset + 5] & 0xff));
            }
            break;
         case 35:
            if (CanBusState.isEnabled()) {
               int leftIndex = offset + 2;
               int left = data[leftIndex] & 0xff;
               int leftCenterIndex = offset + 3;
               int leftCenter = data[leftCenterIndex] & 0xff;
               int rightCenterIndex = offset + 4;
               int rightCenter = data[rightCenterIndex] & 0xff;
               int rightIndex = offset + 5;
               int right = data[rightIndex] & 0xff;
               // All four front readings at 0 hide the radar view. Otherwise the view is shown,
               // and its hide countdown restarted at 4, only when a reading changed since the
               // previous frame and sourceType is 0. An unchanged frame leaves a running countdown
               // alone. The stored readings are updated after the comparison, so the next frame
               // compares against this one.
               if (left == 0 && leftCenter == 0 && rightCenter == 0 && right == 0) {
                  HandlerMain.radar(0);
               } else if ((Type1Xp1Data.RadarFl != left || Type1Xp1Data.RadarFml != leftCenter
                     || Type1Xp1Data.RadarFmr != rightCenter || Type1Xp1Data.RadarFr != right)
                     && DataMain.sHostBackcar == 0) {
                  HandlerMain.radar(1);
                  Type1Xp1Data.radarnum = 4;
                  BusSender.schedule(Type1Xp1Data.CONTROL_CAR_RADAR);
               }
               Type1Xp1Data.RadarFl = left;
               Type1Xp1Data.RadarFml = leftCenter;
               Type1Xp1Data.RadarFmr = rightCenter;
               Type1Xp1Data.RadarFr = right;
               HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(data[leftIndex] & 0xff));
               HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[leftCenterIndex] & 0xff));
               HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[rightCenterIndex] & 0xff));
               HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(data[rightIndex] & 0xff));
            }
            break;
         case 36: {
            byte value = data[offset + 2];
            // swapLeftRight exchanges bits 7 and 6 between parameters 2 and 1. Bits 5 to 3 are not
            // affected.
            if (DataCanbus.sDriverOnRight == 0) {
               CanbusFactory.sendParam(2, value >> 7 & 1);
               CanbusFactory.sendParam(1, value >> 6 & 1);
            } else {
               CanbusFactory.sendParam(2, value >> 6 & 1);
               CanbusFactory.sendParam(1, value >> 7 & 1);
            }
            CanbusFactory.sendParam(4, value >> 5 & 1);
            CanbusFactory.sendParam(3, value >> 4 & 1);
            CanbusFactory.sendParam(5, value >> 3 & 1);
            break;
         }
         case 38:
            // Once frame type 125 sub-type 8 has delivered the steering angle, type 38 frames are
            // ignored; nothing in this class clears ventSent. Type 38 passes 8640 to the
            // conversion, sub-type 8 passes 540.
            if (!this.ventSent) {
               CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], false, 8640);
            }
            break;
         case 40:
            // Bytes 2 to 7 are sent whole. Only the low nibble of byte 8 goes to parameter 320.
            CanbusFactory.sendParam(314, data[offset + 2] & 0xff);
            CanbusFactory.sendParam(315, data[offset + 3] & 0xff);
            CanbusFactory.sendParam(316, data[offset + 4] & 0xff);
            CanbusFactory.sendParam(317, data[offset + 5] & 0xff);
            CanbusFactory.sendParam(318, data[offset + 6] & 0xff);
            CanbusFactory.sendParam(319, data[offset + 7] & 0xff);
            CanbusFactory.sendParam(320, data[offset + 8] & 0xf);
            break;
         case 48:
            // Decoded with the platform default charset. Frame type 75 uses UTF-16LE instead.
            HandlerCanbus.canbusVer(new String(data, offset + 2, length - 2));
            break;
         case 65:
            // readCString stops at the first zero byte, so trailing zero padding is not part of
            // the text.
            ModuleCallbackList.update(CanBusState.widgetSlots, 207, this.readCString(data, offset + 2, length - 2));
            break;
         case 66:
            ModuleCallbackList.update(CanBusState.widgetSlots, 208, this.readCString(data, offset + 2, length - 2));
            break;
         case 68: {
            int first = offset + 2;
            CanbusFactory.sendParam(209, new int[]{data[first] >> 7 & 1});
            CanbusFactory.sendParam(210, data[first] >> 6 & 1);
            CanbusFactory.sendParam(211, data[first] >> 5 & 1);
            // >> 3 & 3 takes bits 4 and 3, and >> 0 & 7 takes bits 2 to 0. A byte of 0x1D gives 3
            // and 5.
            CanbusFactory.sendParam(212, data[first] >> 3 & 3);
            CanbusFactory.sendParam(213, data[first] >> 0 & 7);
            int second = offset + 3;
            CanbusFactory.sendParam(214, new int[]{data[second] >> 5 & 7});
            CanbusFactory.sendParam(215, data[second] >> 4 & 1);
            CanbusFactory.sendParam(216, data[second] >> 3 & 1);
            break;
         }
         case 69: {
            // Byte 2 is sent whole as parameter 40.
            CanbusFactory.sendParam(40, data[offset + 2] & 0xff);
            int modeIndex = offset + 3;
            CanbusFactory.sendParam(44, new int[]{data[modeIndex] >> 4 & 0xf});
            // Low nibble of byte 3: 1 sets parameter 43, 2 sets 46, 3 sets 46 and 47, 4 sets 47,
            // and any other value clears all three. The high nibble goes to 44.
            int seatMode = data[modeIndex] & 0xf;
            int param46 = 0;
            int param47 = 0;
            int param43 = 0;
            switch (seatMode) {
               case 1:
                  param43 = 1;
                  break;
               case 2:
                  param46 = 1;
                  break;
               case 3:
                  param46 = 1;
                  param47 = 1;
                  break;
               case 4:
                  param47 = 1;
                  break;
               default:
                  break;
            }
            CanbusFactory.sendParam(46, param46);
            CanbusFactory.sendParam(47, param47);
            CanbusFactory.sendParam(43, param43);
            int flagIndex = offset + 4;
            CanbusFactory.sendParam(67, new int[]{data[flagIndex] >> 7 & 1});
            CanbusFactory.sendParam(39, data[flagIndex] >> 6 & 1);
            break;
         }
         case 71: {
            // Only bit 7 of byte 2 is read. Byte 5 is sent whole as parameter 143.
            CanbusFactory.sendParam(132, data[offset + 2] >> 7 & 1);
            int first = offset + 3;
            CanbusFactory.sendParam(133, new int[]{data[first] >> 7 & 1});
            CanbusFactory.sendParam(134, data[first] >> 6 & 1);
            CanbusFactory.sendParam(135, data[first] >> 5 & 1);
            CanbusFactory.sendParam(136, data[first] >> 4 & 1);
            CanbusFactory.sendParam(137, data[first] >> 3 & 1);
            CanbusFactory.sendParam(138, data[first] >> 2 & 1);
            int second = offset + 4;
            CanbusFactory.sendParam(139, new int[]{data[second] >> 7 & 1});
            CanbusFactory.sendParam(140, data[second] >> 6 & 1);
            CanbusFactory.sendParam(141, data[second] >> 5 & 1);
            CanbusFactory.sendParam(142, data[second] >> 4 & 1);
            CanbusFactory.sendParam(143, data[offset + 5] & 0xff);
            break;
         }
         case 73:
            // Reverse state is taken from this frame only in lock state 62. Byte 2 equal to 1
            // means on; any other value means off.
            if (CanBusState.lockState == 62) {
               if ((data[offset + 2] & 0xff) == 1) {
                  // Set on every type 73 frame in this state, so the same value is repeated while
                  // nothing changes.
                  CanbusFactory.setArmBackCar(1);
               } else {
                  CanbusFactory.setArmBackCar(0);
               }
            }
            break;
         case 74: {
            // Byte 2 is the sub-type: 1 carries tyre values with a unit byte, and 2 to 4 carry
            // big-endian counters.
            int typeIndex = offset + 2;
            // Sub-types other than 1 to 4 are ignored.
            if (data[typeIndex] == 1) {
               int unitIndex = offset + 3;
               CanbusFactory.sendParam(173, new int[]{data[unitIndex] & 0xff});
               int frontLeftIndex = offset + 4;
               CanbusFactory.sendParam(174, new int[]{data[frontLeftIndex] & 0xff});
               int frontRightIndex = offset + 5;
               CanbusFactory.sendParam(175, new int[]{data[frontRightIndex] & 0xff});
               int rearLeftIndex = offset + 6;
               CanbusFactory.sendParam(176, new int[]{data[rearLeftIndex] & 0xff});
               int rearRightIndex = offset + 7;
               CanbusFactory.sendParam(177, new int[]{data[rearRightIndex] & 0xff});
               int unit = data[unitIndex] & 0xff;
               // Wheel bytes are read signed and multiplied by 4, then scaled again by unit. For
               // raw 60: unit 0 sends 60 * 4 * 4 / 10 = 96, unit 1 sends 240 * 1000 / 6895 = 34,
               // and any other unit sends 240 / 10 = 24.
               int frontLeft = data[frontLeftIndex] * 4;
               int frontRight = data[frontRightIndex] * 4;
               int rearLeft = data[rearLeftIndex] * 4;
               int rearRight = data[rearRightIndex] * 4;
               // The value is tagged in its upper bits. The high nibble is 2, 1 or 0 by unit, and
               // the next nibble is 1 to 4 for front left, front right, rear left and rear right.
               // The scaled value must stay below 256, or it overlaps the tag.
               ModuleCallbackList[] slots = CanBusState.widgetSlots;
               // tyre pressure, tagged with unit and wheel position
               if (unit == 0) {
                  // For raw 60 with unit 0, the value is 240 * 4 / 10 = 96, and the tag makes it
                  // 96 | 0x2100 = 0x2160.
                  ModuleCallbackList.update(slots, 1049, new int[]{8, frontLeft * 4 / 10 | 0x2100}, null, null);
                  ModuleCallbackList.update(slots, 1049, new int[]{8, frontRight * 4 / 10 | 0x2200}, null, null);
                  ModuleCallbackList.update(slots, 1049, new int[]{8, rearLeft * 4 / 10 | 0x2300}, null, null);
                  ModuleCallbackList.update(slots, 1049, new int[]{8, rearRight * 4 / 10 | 0x2400}, null, null);
               } else if (unit == 1) {
                  ModuleCallbackList.update(slots, 1049, new int[]{8, frontLeft * 1000 / 6895 | 0x1100}, null, null);
                  ModuleCallbackList.update(slots, 1049, new int[]{8, frontRight * 1000 / 6895 | 0x1200}, null, null);
                  ModuleCallbackList.update(slots, 1049, new int[]{8, rearLeft * 1000 / 6895 | 0x1300}, null, null);
                  ModuleCallbackList.update(slots, 1049, new int[]{8, rearRight * 1000 / 6895 | 0x1400}, null, null);
               } else {
                  ModuleCallbackList.update(slots, 1049, new int[]{8, frontLeft / 10 | 0x100}, null, null);
                  ModuleCallbackList.update(slots, 1049, new int[]{8, frontRight / 10 | 0x200}, null, null);
                  ModuleCallbackList.update(slots, 1049, new int[]{8, rearLeft / 10 | 0x300}, null, null);
                  ModuleCallbackList.update(slots, 1049, new int[]{8, rearRight / 10 | 0x400}, null, null);
               }
            } else if (data[typeIndex] == 2) {
               // Two-byte fields are big-endian: 0x01, 0x2C gives 300.
               CanbusFactory.sendParam(178, data[offset + 3] << 8 & 0xff00 | data[offset + 4] & 0xff);
               CanbusFactory.sendParam(179, data[offset + 5] << 8 & 0xff00 | data[offset + 6] & 0xff);
               // The same big-endian rule with the operands written in the other order: byte 7 is
               // high and byte 8 is low.
               CanbusFactory.sendParam(197, new int[]{data[offset + 8] & 0xff | data[offset + 7] << 8 & 0xff00});
            } else if (data[typeIndex] == 3) {
               int flags = offset + 3;
               CanbusFactory.sendParam(180, new int[]{data[flags] >> 7 & 1});
               CanbusFactory.sendParam(181, data[flags] >> 6 & 1);
               CanbusFactory.sendParam(182, data[flags] >> 5 & 1);
               CanbusFactory.sendParam(183, data[flags] >> 4 & 1);
               CanbusFactory.sendParam(184, data[flags] >> 2 & 3);
               // Three-byte big-endian field: 0x01, 0x00, 0x00 gives 65536.
               CanbusFactory.sendParam(185, data[offset + 4] << 16 & 0xff0000
                     | data[offset + 5] << 8 & 0xff00
                     | data[offset + 6] & 0xff);
               CanbusFactory.sendParam(186, data[offset + 7] & 0xff);
               CanbusFactory.sendParam(187, data[offset + 8] << 8 & 0xff00 | data[offset + 9] & 0xff);
               CanbusFactory.sendParam(188, data[offset + 10] << 8 & 0xff00 | data[offset + 11] & 0xff);
               CanbusFactory.sendParam(189, data[offset + 12] << 16 & 0xff0000
                     | data[offset + 13] << 8 & 0xff00
                     | data[offset + 14] & 0xff);
               CanbusFactory.sendParam(190, data[offset + 15] & 0xff);
               CanbusFactory.sendParam(191, data[offset + 16] << 8 & 0xff00 | data[offset + 17] & 0xff);
               // Byte 19 is the last index of the 20-byte padded copy, so this is the furthest
               // read in parseFrame.
               CanbusFactory.sendParam(192, new int[]{data[offset + 19] & 0xff | data[offset + 18] << 8 & 0xff00});
            } else if (data[typeIndex] == 4) {
               // Sub-type 4 mixes single bytes and big-endian pairs. Byte 11 is the last one read.
               CanbusFactory.sendParam(200, data[offset + 3] & 0xff);
               CanbusFactory.sendParam(201, data[offset + 4] & 0xff);
               CanbusFactory.sendParam(202, data[offset + 5] & 0xff);
               CanbusFactory.sendParam(203, data[offset + 6] << 8 & 0xff00 | data[offset + 7] & 0xff);
               CanbusFactory.sendParam(204, data[offset + 8] << 8 & 0xff00 | data[offset + 9] & 0xff);
               CanbusFactory.sendParam(205, data[offset + 10] & 0xff);
               CanbusFactory.sendParam(206, data[offset + 11] & 0xff);
            }
            break;
         }
         case 75: {
            int flags = offset + 2;
            // Byte 2 carries bit 7, bits 6 to 4 and bit 3 as three fields. The text starts at byte
            // 3.
            CanbusFactory.sendParam(193, new int[]{data[flags] >> 7 & 1});
            CanbusFactory.sendParam(194, data[flags] >> 4 & 7);
            CanbusFactory.sendParam(195, data[flags] >> 3 & 1);
            String text;
            try {
               // UTF-16LE is a charset every Java platform must support, so the catch branch is
               // not expected to run. Math.max keeps the length from going negative for a frame
               // with no text. Each character takes two bytes, low byte first.
               text = new String(data, offset + 3, Math.max(0, length - 3), "UTF-16LE");
            } catch (UnsupportedEncodingException e) {
               e.printStackTrace();
               text = "";
            }
            CanbusFactory.sendStringParam(196, text);
            break;
         }
         case 76: {
            int lockState = CanBusState.lockState;
            // Only lock states 71 and 92 to 96 act on this frame. Byte 2 equal to 2 switches to
            // app 13, and equal to 1 switches back to app 0. Each switch happens only when the app
            // is not already in that state, so repeated frames do not repeat it.
            if (lockState != 71 && lockState != 92 && lockState != 93 && lockState != 94
                  && lockState != 95 && lockState != 96) {
               break;
            }
            int stateIndex = offset + 2;
            if (data[stateIndex] == 2 && DataMain.sAppId != 13) {
               DataMain.sCmd.appId(13);
            } else if (data[stateIndex] == 1 && DataMain.sAppId == 13) {
               DataMain.sCmd.appId(0);
            }
            break;
         }
         case 77:
            // Sub-type in byte 2: 16 carries a flag and a 16-bit value, 32 to 80 carry plain
            // strings, and 128 and 144 carry an index byte followed by a string.
            switch (data[offset + 2] & 0xff) {
               case 16:
                  CanbusFactory.sendParam(342, data[offset + 3] >> 7 & 1);
                  // Bytes 4 and 5 form a big-endian value, as in frame type 74.
                  CanbusFactory.sendParam(343, new int[]{data[offset + 5] & 0xff | data[offset + 4] << 8 & 0xff00});
                  break;
               case 32:
                  // The text runs from byte 3 to the end of the frame in the default charset,
                  // trailing zeros included, unlike frame types 65 and 66.
                  CanbusFactory.sendStringParam(344, new String(data, offset + 3, Math.max(0, length - 3)));
                  break;
               case 48:
                  CanbusFactory.sendStringParam(345, new String(data, offset + 3, Math.max(0, length - 3)));
                  break;
               case 64:
                  CanbusFactory.sendStringParam(346, new String(data, offset + 3, Math.max(0, length - 3)));
                  break;
               case 80:
                  CanbusFactory.sendStringParam(347, new String(data, offset + 3, Math.max(0, length - 3)));
                  break;
               case 128:
                  // Byte 3 is an unsigned index sent together with the text from byte 4 onward.
                  ModuleCallbackList.update(CanBusState.widgetSlots, 348, data[offset + 3] & 0xff,
                        new String(data, offset + 4, Math.max(0, length - 4)));
                  break;
               case 144:
                  ModuleCallbackList.update(CanBusState.widgetSlots, 349, data[offset + 3] & 0xff,
                        new String(data, offset + 4, Math.max(0, length - 4)));
                  break;
               default:
                  break;
            }
            break;
         case 80: {
            byte subType = data[offset + 2];
            // Sub-type 1 reads up to byte 18, which the 20-byte copy covers even for a short
            // frame.
            if (subType == 1) {
               CanbusFactory.sendParam(217, data[offset + 3] << 8 & 0xff00 | data[offset + 4] & 0xff);
               CanbusFactory.sendParam(218, data[offset + 5] << 8 & 0xff00 | data[offset + 6] & 0xff);
               CanbusFactory.sendParam(219, data[offset + 7] << 8 & 0xff00 | data[offset + 8] & 0xff);
               CanbusFactory.sendParam(220, data[offset + 9] & 0xff);
               CanbusFactory.sendParam(221, data[offset + 10] << 8 & 0xff00 | data[offset + 11] & 0xff);
               CanbusFactory.sendParam(222, data[offset + 12] << 8 & 0xff00 | data[offset + 13] & 0xff);
               CanbusFactory.sendParam(223, data[offset + 14] & 0xff);
               CanbusFactory.sendParam(224, data[offset + 15] << 8 & 0xff00 | data[offset + 16] & 0xff);
               CanbusFactory.sendParam(225, new int[]{data[offset + 18] & 0xff | data[offset + 17] << 8 & 0xff00});
            } else if (subType == 2) {
               CanbusFactory.sendParam(226, data[offset + 3] & 0xff);
               CanbusFactory.sendParam(227, data[offset + 4] & 0xff);
               CanbusFactory.sendParam(228, data[offset + 5] & 0xff);
               CanbusFactory.sendParam(229, data[offset + 6] & 0xff);
            }
            break;
         }
         case 81: {
            // Sub-types 1 and 2 have fixed layouts. Sub-types 3, 4 and 5 dispatch again on byte 3.
            // Their entries 2 to 8 each carry one big-endian value in bytes 4 and 5, sent to
            // consecutive parameters.
            byte subType = data[offset + 2];
            if (subType == 1) {
               int first = offset + 3;
               CanbusFactory.sendParam(230, new int[]{data[first] >> 6 & 3});
               CanbusFactory.sendParam(231, data[first] >> 0 & 0xf);
               int second = offset + 4;
               CanbusFactory.sendParam(232, new int[]{data[second] >> 7 & 1});
               CanbusFactory.sendParam(233, data[second] >> 6 & 1);
               CanbusFactory.sendParam(234, data[offset + 5] << 8 & 0xff00 | data[offset + 6] & 0xff);
               CanbusFactory.sendParam(235, data[offset + 7] & 0xff);
               CanbusFactory.sendParam(236, data[offset + 8] & 0xff);
               CanbusFactory.sendParam(237, data[offset + 9] & 0xff);
               CanbusFactory.sendParam(238, data[offset + 10] & 0xff);
            } else if (subType == 2) {
               int first = offset + 3;
               CanbusFactory.sendParam(239, new int[]{data[first] >> 7 & 1});
               CanbusFactory.sendParam(240, data[first] >> 5 & 3);
               CanbusFactory.sendParam(241, data[first] >> 4 & 1);
               CanbusFactory.sendParam(242, data[offset + 4] << 8 & 0xff00 | data[offset + 5] & 0xff);
               CanbusFactory.sendParam(243, new int[]{data[offset + 7] & 0xff | data[offset + 6] << 8 & 0xff00});
            } else if (subType == 3) {
               // data[offset + 3] is signed, but every case is positive, so the match is not
               // affected.
               switch (data[offset + 3]) {
                  case 1: {
                     int first = offset + 4;
                     CanbusFactory.sendParam(244, new int[]{data[first] >> 7 & 1});
                     CanbusFactory.sendParam(245, data[first] >> 5 & 3);
                     CanbusFactory.sendParam(246, data[first] >> 4 & 1);
                     int second = offset + 5;
                     CanbusFactory.sendParam(247, new int[]{data[second] >> 7 & 1});
                     CanbusFactory.sendParam(248, data[second] >> 4 & 3);
                     CanbusFactory.sendParam(249, data[second] >> 2 & 3);
                     CanbusFactory.sendParam(250, data[second] >> 0 & 3);
                     CanbusFactory.sendParam(251, data[offset + 6] & 0xff);
                     CanbusFactory.sendParam(252, data[offset + 7] & 0xff);
                     CanbusFactory.sendParam(253, data[offset + 8] & 0xff);
                     CanbusFactory.sendParam(254, data[offset + 9] & 0xff);
                     CanbusFactory.sendParam(255, data[offset + 10] & 0xff);
                     CanbusFactory.sendParam(256, data[offset + 11] & 0xff);
                     CanbusFactory.sendParam(257, data[offset + 12] & 0xff);
                     CanbusFactory.sendParam(258, data[offset + 13] & 0xff);
                     CanbusFactory.sendParam(259, data[offset + 14] & 0xff);
                     CanbusFactory.sendParam(260, data[offset + 15] & 0xff);
                     CanbusFactory.sendParam(261, data[offset + 16] & 0xff);
                     break;
                  }
                  case 2:
                     CanbusFactory.sendParam(262, new int[]{data[offset + 5] & 0xff | data[offset + 4] << 8 & 0xff00});
                     break;
                  case 3:
                     CanbusFactory.sendParam(263, new int[]{data[offset + 5] & 0xff | data[offset + 4] << 8 & 0xff00});
                     break;
                  case 4:
                     CanbusFactory.sendParam(264, new int[]{data[offset + 5] & 0xff | data[offset + 4] << 8 & 0xff00});
                     break;
                  case 5:
                     CanbusFactory.sendParam(265, new int[]{data[offset + 5] & 0xff | data[offset + 4] << 8 & 0xff00});
                     break;
                  case 6:
                     CanbusFactory.sendParam(266, new int[]{data[offset + 5] & 0xff | data[offset + 4] << 8 & 0xff00});
                     break;
                  case 7:
                     CanbusFactory.sendParam(267, new int[]{data[offset + 5] & 0xff | data[offset + 4] << 8 & 0xff00});
                     break;
                  case 8:
                     CanbusFactory.sendParam(268, new int[]{data[offset + 5] & 0xff | data[offset + 4] << 8 & 0xff00});
                     break;
                  default:
                     break;
               }
            } else if (subType == 4) {
               switch (data[offset + 3]) {
                  case 1: {
                     int first = offset + 4;
                     CanbusFactory.sendParam(269, new int[]{data[first] >> 7 & 1});
                     CanbusFactory.sendParam(270, data[first] >> 5 & 3);
                     CanbusFactory.sendParam(271, data[first] >> 4 & 1);
                     int second = offset + 5;
                     CanbusFactory.sendParam(272, new int[]{data[second] >> 7 & 1});
                     CanbusFactory.sendParam(273, data[second] >> 4 & 3);
                     CanbusFactory.sendParam(274, data[second] >> 2 & 3);
                     CanbusFactory.sendParam(275, data[second] >> 0 & 3);
                     CanbusFactory.sendParam(276, data[offset + 6] & 0xff);
                     CanbusFactory.sendParam(277, data[offset + 7] & 0xff);
                     CanbusFactory.sendParam(278, data[offset + 8] & 0xff);
                     CanbusFactory.sendParam(279, data[offset + 9] & 0xff);
                     CanbusFactory.sendParam(280, data[offset + 10] & 0xff);
                     CanbusFactory.sendParam(281, data[offset + 11] & 0xff);
                     CanbusFactory.sendParam(282, data[offset + 12] & 0xff);
                     CanbusFactory.sendParam(283, data[offset + 13] & 0xff);
                     CanbusFactory.sendParam(284, data[offset + 14] & 0xff);
                     CanbusFactory.sendParam(285, data[offset + 15] & 0xff);
                     CanbusFactory.sendParam(286, data[offset + 16] & 0xff);
                     break;
                  }
                  case 2:
                     CanbusFactory.sendParam(287, new int[]{data[offset + 5] & 0xff | data[offset + 4] << 8 & 0xff00});
                     break;
                  case 3:
                     CanbusFactory.sendParam(288, new int[]{data[offset + 5] & 0xff | data[offset + 4] << 8 & 0xff00});
                     break;
                  case 4:
                     CanbusFactory.sendParam(289, new int[]{data[offset + 5] & 0xff | data[offset + 4] << 8 & 0xff00});
                     break;
                  case 5:
                     CanbusFactory.sendParam(290, new int[]{data[offset + 5] & 0xff | data[offset + 4] << 8 & 0xff00});
                     break;
                  case 6:
                     CanbusFactory.sendParam(291, new int[]{data[offset + 5] & 0xff | data[offset + 4] << 8 & 0xff00});
                     break;
                  case 7:
                     CanbusFactory.sendParam(292, new int[]{data[offset + 5] & 0xff | data[offset + 4] << 8 & 0xff00});
                     break;
                  case 8:
                     CanbusFactory.sendParam(293, new int[]{data[offset + 5] & 0xff | data[offset + 4] << 8 & 0xff00});
                     break;
                  // Entries 16 to 20 each send one byte and two big-endian pairs to three
                  // consecutive parameters, from 327 up to 341.
                  case 16:
                     CanbusFactory.sendParam(327, data[offset + 4] & 0xff);
                     CanbusFactory.sendParam(328, data[offset + 5] << 8 & 0xff00 | data[offset + 6] & 0xff);
                     CanbusFactory.sendParam(329, new int[]{data[offset + 8] & 0xff | data[offset + 7] << 8 & 0xff00});
                     break;
                  case 17:
                     CanbusFactory.sendParam(330, data[offset + 4] & 0xff);
                     CanbusFactory.sendParam(331, data[offset + 5] << 8 & 0xff00 | data[offset + 6] & 0xff);
                     CanbusFactory.sendParam(332, new int[]{data[offset + 8] & 0xff | data[offset + 7] << 8 & 0xff00});
                     break;
                  case 18:
                     CanbusFactory.sendParam(333, data[offset + 4] & 0xff);
                     CanbusFactory.sendParam(334, data[offset + 5] << 8 & 0xff00 | data[offset + 6] & 0xff);
                     CanbusFactory.sendParam(335, new int[]{data[offset + 8] & 0xff | data[offset + 7] << 8 & 0xff00});
                     break;
                  case 19:
                     CanbusFactory.sendParam(336, data[offset + 4] & 0xff);
                     CanbusFactory.sendParam(337, data[offset + 5] << 8 & 0xff00 | data[offset + 6] & 0xff);
                     CanbusFactory.sendParam(338, new int[]{data[offset + 8] & 0xff | data[offset + 7] << 8 & 0xff00});
                     break;
                  case 20:
                     CanbusFactory.sendParam(339, data[offset + 4] & 0xff);
                     CanbusFactory.sendParam(340, data[offset + 5] << 8 & 0xff00 | data[offset + 6] & 0xff);
                     CanbusFactory.sendParam(341, new int[]{data[offset + 8] & 0xff | data[offset + 7] << 8 & 0xff00});
                     break;
                  default:
                     break;
               }
            } else if (subType == 5) {
               switch (data[offset + 3]) {
                  case 1: {
                     int first = offset + 4;
                     CanbusFactory.sendParam(294, new int[]{data[first] >> 6 & 3});
                     CanbusFactory.sendParam(295, data[first] >> 4 & 1);
                     CanbusFactory.sendParam(296, data[offset + 6] & 0xff);
                     CanbusFactory.sendParam(297, data[offset + 7] & 0xff);
                     CanbusFactory.sendParam(298, data[offset + 8] & 0xff);
                     CanbusFactory.sendParam(299, data[offset + 9] & 0xff);
                     CanbusFactory.sendParam(300, data[offset + 10] & 0xff);
                     CanbusFactory.sendParam(301, data[offset + 11] & 0xff);
                     CanbusFactory.sendParam(302, data[offset + 12] & 0xff);
                     CanbusFactory.sendParam(303, data[offset + 13] & 0xff);
                     CanbusFactory.sendParam(304, data[offset + 14] & 0xff);
                     CanbusFactory.sendParam(305, data[offset + 15] & 0xff);
                     CanbusFactory.sendParam(306, data[offset + 16] & 0xff);
                     break;
                  }
                  case 2:
                     CanbusFactory.sendParam(307, new int[]{data[offset + 5] & 0xff | data[offset + 4] << 8 & 0xff00});
                     break;
                  case 3:
                     CanbusFactory.sendParam(308, new int[]{data[offset + 5] & 0xff | data[offset + 4] << 8 & 0xff00});
                     break;
                  case 4:
                     CanbusFactory.sendParam(309, new int[]{data[offset + 5] & 0xff | data[offset + 4] << 8 & 0xff00});
                     break;
                  case 5:
                     CanbusFactory.sendParam(310, new int[]{data[offset + 5] & 0xff | data[offset + 4] << 8 & 0xff00});
                     break;
                  case 6:
                     CanbusFactory.sendParam(311, new int[]{data[offset + 5] & 0xff | data[offset + 4] << 8 & 0xff00});
                     break;
                  case 7:
                     CanbusFactory.sendParam(312, new int[]{data[offset + 5] & 0xff | data[offset + 4] << 8 & 0xff00});
                     break;
                  case 8:
                     CanbusFactory.sendParam(313, new int[]{data[offset + 5] & 0xff | data[offset + 4] << 8 & 0xff00});
                     break;
                  default:
                     break;
               }
            }
            break;
         }
         case 85:
            // Frame type 85 is decoded only for source 10027069. Temperature bytes below 10 are
            // sent as -1. The property swaps which byte goes to parameter 27 and which to 28.
            if (CanBusState.lastSource == 10027069) {
               if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                  int leftIndex = offset + 2;
                  if ((data[leftIndex] & 0xff) < 10) {
                     CanbusFactory.sendParam(28, -1);
                  } else {
                     CanbusFactory.sendParam(28, data[leftIndex] & 0xff);
                  }
                  int rightIndex = offset + 3;
                  if ((data[rightIndex] & 0xff) < 10) {
                     CanbusFactory.sendParam(27, -1);
                  } else {
                     CanbusFactory.sendParam(27, data[rightIndex] & 0xff);
                  }
               } else {
                  int leftIndex = offset + 2;
                  if ((data[leftIndex] & 0xff) < 10) {
                     CanbusFactory.sendParam(27, -1);
                  } else {
                     CanbusFactory.sendParam(27, data[leftIndex] & 0xff);
                  }
                  int rightIndex = offset + 3;
                  if ((data[rightIndex] & 0xff) < 10) {
                     CanbusFactory.sendParam(28, -1);
                  } else {
                     CanbusFactory.sendParam(28, data[rightIndex] & 0xff);
                  }
               }

               // The low nibble of byte 4 is the fan value. The high nibble, 1 to 7, selects the
               // airflow combination; any other value clears all three flags.
               int modeIndex = offset + 4;
               CanbusFactory.sendParam(21, new int[]{data[modeIndex] >> 0 & 0xf});
               int windowBlow;
               int bodyBlow;
               int footBlow;
               switch (data[modeIndex] >> 4 & 0xf) {
                  case 1:
                     windowBlow = 0;
                     footBlow = 0;
                     bodyBlow = 1;
                     break;
                  case 2:
                     windowBlow = 0;
                     bodyBlow = 1;
                     footBlow = 1;
                     break;
                  case 3:
                     windowBlow = 0;
                     bodyBlow = 0;
                     footBlow = 1;
                     break;
                  case 4:
                     bodyBlow = 0;
                     windowBlow = 1;
                     footBlow = 1;
                     break;
                  case 5:
                     footBlow = 0;
                     windowBlow = 1;
                     bodyBlow = 1;
                     break;
                  case 6:
                     bodyBlow = 0;
                     footBlow = 0;
                     windowBlow = 1;
                     break;
                  case 7:
                     windowBlow = 1;
                     bodyBlow = 1;
                     footBlow = 1;
                     break;
                  default:
                     windowBlow = 0;
                     bodyBlow = 0;
                     footBlow = 0;
                     break;
               }
               CanbusFactory.sendParam(18, windowBlow);
               CanbusFactory.sendParam(19, bodyBlow);
               CanbusFactory.sendParam(20, footBlow);
               int flagIndex = offset + 6;
               CanbusFactory.sendParam(13, new int[]{data[flagIndex] >> 0 & 1});
               // Bits 0, 1, 2, 5 and 6 of byte 6 go to parameters 13, 11, 14, 15 and 16. Frame
               // type 3 fills some of the same parameters from its own layout.
               CanbusFactory.sendParam(11, data[flagIndex] >> 1 & 1);
               CanbusFactory.sendParam(14, data[flagIndex] >> 2 & 1);
               CanbusFactory.sendParam(15, data[flagIndex] >> 5 & 1);
               CanbusFactory.sendParam(16, data[flagIndex] >> 6 & 1);
               // The two low bits of byte 7 go to parameter 12, which frame type 3 sends from a
               // single status bit.
               CanbusFactory.sendParam(12, data[offset + 7] >> 0 & 3);
               // raw * 10 + 600, so raw 40 gives 1000.
               HandlerMain.tempOut2((data[offset + 9] & 0xff) * 10 + 600);
            }
            break;
         case 125: {
            // Sub-types: 1 lights, 3 a 16-bit value, 8 the steering angle, 240 six raw bytes.
            int subType = data[offset + 2] & 0xff;
            if (subType == 1) {
               // The property chooses timer-based or plain light handling. The whole of byte 3 is
               // also forwarded to the widgets under 1049, tagged 11.
               if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                  int lightIndex = offset + 3;
                  // Bits 3 and 4 of byte 3 are passed with a third argument of 0 in both branches.
                  // Only the method called differs.
                  CommandPackets.updateLightTimers(data[lightIndex] >> 3 & 1, data[lightIndex] >> 4 & 1, 0);
               } else {
                  int lightIndex = offset + 3;
                  CommandPackets.applyLightStates(data[lightIndex] >> 3 & 1, data[lightIndex] >> 4 & 1, 0);
               }
               ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{11, data[offset + 3] & 0xff}, null, null);
            } else if (subType == 3) {
               // Little-endian 16-bit value divided by 100: 0x10, 0x27 gives 0x2710 = 10000, sent
               // as 100.
               int value = (data[offset + 3] & 0xff | data[offset + 4] << 8 & 0xff00) / 100;
               CanbusFactory.sendParam(1031, value);
               ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, value}, null, null);
            } else if (subType == 8) {
               CanbusFactory.sendSteerAngleSigned16(data[offset + 3], data[offset + 4], true, 540);
               // From here on, the steering angle comes only from this sub-type and frame type 38
               // is ignored.
               this.ventSent = true;
            } else if (subType == 240) {
               // Six raw bytes go to parameters 321 to 326. cmd case 49 sends a frame with the
               // same type and sub-type numbers in the other direction.
               CanbusFactory.sendParam(321, data[offset + 3] & 0xff);
               CanbusFactory.sendParam(322, data[offset + 4] & 0xff);
               CanbusFactory.sendParam(323, data[offset + 5] & 0xff);
               CanbusFactory.sendParam(324, data[offset + 6] & 0xff);
               CanbusFactory.sendParam(325, data[offset + 7] & 0xff);
               CanbusFactory.sendParam(326, data[offset + 8] & 0xff);
            }
            break;
         }
         default:
            break;
      }
   }

   /**
    * Removes every task and listener onInit may have added, whatever the lock state. It also
    * cancels countdownTask, which startTask may have scheduled.
    */
   @Override
   public void onRelease() {
      this.stateStore.removeTick();
      CanbusFactory.removeFromQueueJ(this.modeKeyTask);
      CanbusFactory.removeFromQueueJ(this.clockTask);
      CanbusFactory.removeFromQueueJ(this.delayCountdownTask);
      EventSound.NE_VOL_SRC.removeNotify(this.restoreDisplayTask);
      EventSound.NE_MUTE_SRC.removeNotify(this.restoreDisplayTask);
      CanbusFactory.removeFromQueueJ(this.seatTask);
      EventMain.NE_ACC_ON.removeNotify(this.startTask);
      // countdownTask is not on a factory queue, so it is cancelled through BusSender, which
      // scheduled it.
      BusSender.cancel(this.countdownTask);
      CanbusFactory.removeFromQueueH(this.fourCameraTask);
   }

   /**
    * Reassembles frames of the form 0x2E, type, length, payload, checksum in receiveBuffer. Bytes
    * may arrive split across calls, so an unfinished frame is kept at the start of the buffer and
    * completed on a later call. Each frame whose checksum matches goes to parseFrame and is
    * followed by one marker offered to DataDev.routeQueue.
    */
   @Override
   public void onReceive(byte[] data) {
      // Input longer than the 1024-byte buffer is fed back in 1024-byte slices, so one call never
      // copies more than the buffer holds. For 2500 bytes the slices are 1024, 1024 and 452.
      if (data != null && data.length > this.receiveBuffer.length) {
         for (int pos = 0; pos < data.length; pos += this.receiveBuffer.length) {
            this.onReceive(Arrays.copyOfRange(data, pos, Math.min(data.length, pos + this.receiveBuffer.length)));
         }
         return;
      }

      // Each chunk is logged before buffering, so the log shows raw input, including bytes that
      // are later rejected.
      if (data != null) {
         ObjApp.getMsgView().log(LogType.CANBUS, "OBD Rcv--> " + Print.hex(data, 0, data.length));
      }

      if (data != null && data.length > 0) {
         // If the new chunk would not fit behind the buffered bytes, everything buffered is
         // dropped, including a half-received frame. Parsing then restarts with this chunk alone.
         if (this.bufferLength + data.length > 1024) {
            this.bufferLength = 0;
            this.parseOffset = 0;
            this.expectedFrameEnd = 0;
         }

         // The checks above guarantee that bufferLength + data.length is at most 1024 here.
         System.arraycopy(data, 0, this.receiveBuffer, this.bufferLength, data.length);
         this.bufferLength += data.length;
         // finish a frame that was cut off by the previous chunk
         if (this.expectedFrameEnd != 0) {
            // The checksum byte has not arrived yet, so keep waiting and leave the buffered bytes
            // as they are.
            if (this.expectedFrameEnd >= this.bufferLength) {
               return;
            }

            // After compaction a pending frame always starts at index 0. The header at 0 is
            // skipped and the sum runs over type, length and payload, as in the main loop below.
            byte sum = this.receiveBuffer[1];
            for (int index = 2; index < this.expectedFrameEnd; index++) {
               sum += this.receiveBuffer[index];
            }

            if ((byte) (sum ^ 0xff) == this.receiveBuffer[this.expectedFrameEnd]) {
               // parseFrame gets the frame without header and checksum: offset 1 and
               // expectedFrameEnd - 1 bytes. Its data[0] is therefore the type and data[1] the
               // length byte.
               this.parseFrame(this.receiveBuffer, 1, this.expectedFrameEnd - 1);
               // One byte of 0xFF (-1) is written back for each accepted frame. A rejected frame
               // sends nothing.
               DataDev.SERIAL_CANBUS.write(new byte[]{-1});
               // Scanning resumes at the first byte after the checksum.
               this.parseOffset = this.expectedFrameEnd + 1;
            } else {
               // On a checksum mismatch scanning restarts at index 1, past the header that failed.
               // A 0x2E inside the rejected bytes can then still start a frame.
               this.parseOffset = 1;
            }

            // 0 means no partial frame. A real end is never 0, because the checksum sits at least
            // three bytes after the header.
            this.expectedFrameEnd = 0;
         }

         // frames: 0x2E, type, length, payload..., checksum
         int limit = this.bufferLength - 2;
         int start;
         // The scan stops two bytes short of the end, because the frame end can only be computed
         // once a header has its type and length bytes behind it. Those last bytes are carried
         // over to the next call by the compaction below.
         while (true) {
            start = this.parseOffset;
            if (start >= limit) {
               break;
            }

            // 46 is the 0x2E header. Any other byte is skipped one position at a time.
            if (this.receiveBuffer[start] == 46) {
               // end is the index of the checksum: header, type and length bytes, then the
               // payload. A header at 10 with length byte 4 puts the payload at 11..14 and the
               // checksum at 17.
               int end = (this.receiveBuffer[start + 2] & 0xff) + (start + 3);
               this.expectedFrameEnd = end;
               // The frame runs past the buffered data. Its end is stored relative to the header,
               // because the compaction below moves the header to index 0. The top of the method
               // finishes the frame once enough bytes have arrived.
               if (end >= this.bufferLength) {
                  this.expectedFrameEnd = end - start;
                  break;
               }

               // Checksum rule: add type, length and every payload byte, keep the low 8 bits, then
               // XOR with 0xFF. For type 0x03, length 0x01 and payload 0x05 the sum is 0x09 and
               // the checksum 0xF6. sendFrame builds outgoing frames the same way.
               byte sum = this.receiveBuffer[start + 1];
               for (int index = start + 2; index < this.expectedFrameEnd; index++) {
                  sum += this.receiveBuffer[index];
               }

               if ((byte) (sum ^ 0xff) == this.receiveBuffer[this.expectedFrameEnd]) {
                  int frameStart = this.parseOffset;
                  // The length passed counts the type byte, the length byte and the payload, so a
                  // 4-byte payload gives 6.
                  this.parseFrame(this.receiveBuffer, frameStart + 1, this.expectedFrameEnd - frameStart - 1);
                  DataDev.SERIAL_CANBUS.write(new byte[]{-1});
                  // Together with the increment at the bottom of the loop, this moves past the
                  // checksum to the next byte.
                  this.parseOffset = this.expectedFrameEnd;
               }

               // On a checksum mismatch, parseOffset still points at the header, so the increment
               // below resumes the scan at the next byte.
               this.expectedFrameEnd = 0;
            }

            this.parseOffset++;
         }

         // Bytes from start onward are moved to the front, so consumed data never fills the
         // buffer. Those bytes are an unfinished frame or the last unscanned bytes. When start is
         // 0 nothing was consumed and nothing moves.
         if (start != 0) {
            // remaining counts from start, the first unconsumed byte. An unfinished frame keeps
            // its header at index 0, which the relative expectedFrameEnd depends on.
            int remaining = this.bufferLength - start;
            this.bufferLength = remaining;
            if (remaining != 0) {
               System.arraycopy(this.receiveBuffer, start, this.receiveBuffer, 0, remaining);
            }

            // The next call scans from the first kept byte.
            this.parseOffset = 0;
         }
         return;
      }

      // A null or empty read sleeps 100 ms, so a caller polling in a loop does not spin.
      ToolkitApp.threadSleep(100L);
   }

   /**
    * One press: key down with 1, then key up with 0 50 ms later. -32 is 0xE0 as a signed byte. The
    * sleep blocks the calling thread, so each pulse costs 50 ms.
    */
   public final void pulseAirKey(int keyCode) {
      ToolkitDev.writeMcu(227, -32, 2, keyCode, 1);
      ToolkitApp.threadSleep(50L);
      ToolkitDev.writeMcu(227, -32, 2, keyCode, 0);
   }

   /**
    * The same pulse through 0x82 (-126 as a signed byte), with 7 before the key code. The release
    * sends key code 0.
    */
   public final void pulseAirKeyAlt(int keyCode) {
      ToolkitDev.writeMcu(227, -126, 2, 7, keyCode);
      ToolkitApp.threadSleep(50L);
      ToolkitDev.writeMcu(227, -126, 2, 7, 0);
   }

   /**
    * Builds a 15-character display line. text[0] and text[1] are fixed, text[2] is the layout code
    * from getDisplayLayout, and positions 3 to 14 are characters that default to space (32).
    * Digits are written as value + 48, the character code of '0'. The frame is 227 followed by the
    * 15 values cast to byte, so 192 goes out as -64.
    */
   public void sendDisplayText() {
      int[] text = new int[15];
      for (int index = 0; index < 15; index++) {
         text[index] = 32;
      }

      text[0] = 192;
      text[1] = 13;
      text[2] = this.getDisplayLayout();
      switch (DataMain.sAppId) {
         // App 0 and the default case fill positions 4 to 10 with the same fixed character codes.
         case 0:
            text[4] = 87;
            text[5] = 69;
            text[6] = 76;
            text[7] = 67;
            text[8] = 79;
            text[9] = 77;
            text[10] = 69;
            break;
         case 1: {
            int band = DataRadio.sBand;
            // Bands 65536 to 65538 show five digits with a point before the last two. 10110 shows
            // 101.10; 8750 shows a blank, then 87.50.
            if (band >= 65536 && band <= 65538) {
               int frequency = DataRadio.sFreq;
               text[6] = frequency / 10000 == 0 ? frequency / 10000 + 32 : frequency / 10000 + 48;
               text[7] = frequency % 10000 / 1000 + 48;
               text[8] = frequency % 1000 / 100 + 48;
               text[9] = 46;
               text[10] = frequency % 100 / 10 + 48;
               text[11] = frequency % 10 + 48;
               // The last three positions hold fixed character codes. The other band group puts
               // its own three codes at positions 11 to 13.
               text[12] = 77;
               text[13] = 72;
               text[14] = 122;
               break;
            }
            // Other bands show up to five digits, blanking the top one or two when they are zero.
            // 1530 shows " 1530" and 531 shows "  531".
            int frequency = DataRadio.sFreq;
            text[6] = frequency / 10000 == 0 ? frequency / 10000 + 32 : frequency / 10000 + 48;
            text[7] = frequency % 10000 / 1000 == 0 ? frequency % 10000 / 1000 + 32 : frequency % 10000 / 1000 + 48;
            text[8] = frequency % 1000 / 100 + 48;
            text[9] = frequency % 100 / 10 + 48;
            text[10] = frequency % 10 + 48;
            text[11] = 75;
            text[12] = 72;
            text[13] = 122;
            break;
         }
         case 2:
         case 3:
            // Apps 2 and 3 share one fixed five-character text at positions 5 to 9.
            text[5] = 80;
            text[6] = 72;
            text[7] = 79;
            text[8] = 78;
            text[9] = 69;
            break;
         case 4: {
            // Without valid media state, only the header and layout code are sent.
            if (DataDvd.sTotalTrack == 0) {
               break;
            }
            // Device type 1 adds a three-character prefix at positions 3 to 5. Other device types
            // leave those positions blank.
            if (DataDvd.sDeviceType == 1) {
               text[3] = 68;
               text[4] = 86;
               text[5] = 68;
            }
            // Only the last three digits of the track are shown: track 1234 shows 234, and track 7
            // shows 007.
            int track = DataDvd.sPlayTrack % 1000;
            int tens = track % 100 / 10;
            int hundreds = track % 1000 / 100;
            hundreds += 48;
            text[6] = hundreds;
            tens += 48;
            text[7] = tens;
            text[8] = track % 10 + 48;
            // Elapsed time is shown as minutes and seconds, minutes taken modulo 60. 125 s shows
            // 02 05, and so does 3725 s.
            int elapsed = DataDvd.sPlayTime;
            int minutes = elapsed / 60 % 60;
            text[9] = 32;
            text[10] = minutes / 10 + 48;
            text[11] = minutes % 10 + 48;
            text[12] = 32;
            int seconds = elapsed % 60;
            text[13] = seconds / 10 + 48;
            text[14] = seconds % 10 + 48;
            break;
         }
         case 5:
            // App 5 shows a fixed three-character text at positions 6 to 8.
            text[6] = 65;
            text[7] = 85;
            text[8] = 88;
            break;
         case 6:
            text[3] = 84;
            text[4] = 86;
            text[5] = 32;
            // Shown only when DataTv.sTvType is 1: a one- or two-digit channel, a separator,
            // then rawTemp / 100 with a point before the last two digits. rawTemp 551000 gives
            // 5510, shows 55.10 and leaves text[9] blank.
            if (DataTv.sTvType == 1) {
               int channel = DataTv.sChannel;
               if (channel / 10 > 0) {
                  text[6] = channel / 10 + 48;
               }
               text[7] = channel % 10 + 48;
               text[8] = 45;
               int frequency = DataTv.sFreq / 100;
               int top = frequency / 10000;
               if (top > 0) {
                  top += 48;
                  text[9] = top;
               }
               text[10] = frequency % 10000 / 1000 + 48;
               text[11] = frequency % 1000 / 100 + 48;
               text[12] = 46;
               text[13] = frequency % 100 / 10 + 48;
               text[14] = frequency % 10 / 1 + 48;
            }
            break;
         case 8:
         case 9: {
            // With sTrackCnt 0, only the header and layout code are sent.
            if (DataMain.sTrackCnt == 0) {
               break;
            }
            // Apps 8 and 9 use the same track and time layout as app 4, read from DataMain instead
            // of DataDvd, with a fixed prefix at positions 3 to 5.
            text[3] = 77;
            text[4] = 80;
            text[5] = 51;
            int track = DataMain.sTrack % 1000;
            int tens = track % 100 / 10;
            int hundreds = track % 1000 / 100;
            hundreds += 48;
            text[6] = hundreds;
            tens += 48;
            text[7] = tens;
            text[8] = track % 10 + 48;
            int elapsed = DataMain.sPlayTime;
            int minutes = elapsed / 60 % 60;
            text[9] = 32;
            text[10] = minutes / 10 + 48;
            text[11] = minutes % 10 + 48;
            text[12] = 32;
            int seconds = elapsed % 60;
            text[13] = seconds / 10 + 48;
            text[14] = seconds % 10 + 48;
            break;
         }
         default:
            text[4] = 87;
            text[5] = 69;
            text[6] = 76;
            text[7] = 67;
            text[8] = 79;
            text[9] = 77;
            text[10] = 69;
            break;
      }

      int[] frame = new int[16];
      frame[0] = 227;
      for (int index = 0; index < 15; index++) {
         frame[index + 1] = (byte) text[index];
      }

      // Sent as one int array: 227, then the 15 signed values.
      ToolkitDev.writeMcu(frame);
   }

   /**
    * Layout code by app. App 1 gives 1 for bands 65536 to 65538 and 2 for bands 0 and 1. Apps 2
    * and 3 give 5. App 4 gives 6 for modes 1 and 2 and 4 for mode 3. App 5 gives 7, apps 8 and 10
    * give 3, and app 13 gives 0. Everything else returns 8, including app 1 or 4 with another band
    * or mode.
    */
   public int getDisplayLayout() {
      int appId = DataMain.sAppId;
      if (appId == 1) {
         int band = DataRadio.sBand;
         if (band == 65536 || band == 65537 || band == 65538) {
            return 1;
         }
         if (band == 0 || band == 1) {
            return 2;
         }
      } else {
         if (appId == 2 || appId == 3) {
            return 5;
         }
         if (appId == 4) {
            int mode = DataDvd.sDeviceType;
            if (mode == 1 || mode == 2) {
               return 6;
            }
            if (mode == 3) {
               return 4;
            }
         } else {
            if (appId == 5) {
               return 7;
            }
            if (appId == 8 || appId == 10) {
               return 3;
            }
            if (appId == 13) {
               return 0;
            }
         }
      }

      return 8;
   }

   /**
    * Shows the volume in the sendDisplayText frame format, or the mute text when muted or at
    * volume 0. Only positions 0 to 12 are padded with spaces, so 13 and 14 go out as 0. Volume 7
    * puts one digit at position 8; volume 23 puts digits at 7 and 8.
    */
   public void sendVolumeText() {
      int[] text = new int[15];
      for (int index = 0; index < 13; index++) {
         text[index] = 32;
      }

      text[0] = 192;
      text[1] = 13;
      int volume;
      // The assignment sits inside the condition, so volume is read only when mute is not 1, and
      // the digit branch is the only one that uses it.
      if (DataSound.sMuteSrc != 1 && (volume = DataSound.sVolSrc) != 0) {
         text[3] = 86;
         text[4] = 79;
         text[5] = 76;
         if (volume >= 10) {
            text[7] = volume / 10 + 48;
         }

         text[8] = volume % 10 + 48;
      } else {
         text[3] = 77;
         text[4] = 85;
         text[5] = 84;
         text[6] = 69;
      }

      int[] frame = new int[16];
      frame[0] = 227;
      for (int index = 0; index < 15; index++) {
         frame[index + 1] = (byte) text[index];
      }

      // delayCountdownTask decrements this once per run and redraws the normal text when it
      // reaches 0. The volume line is therefore replaced on the third run.
      this.pendingDelay = 3;
      ToolkitDev.writeMcu(frame);
   }

   /**
    * Reads at most maxLength bytes from start and stops at the first zero byte. A zero or negative
    * maxLength gives an empty string. Decoded with the platform default charset.
    */
   public final String readCString(byte[] data, int start, int maxLength) {
      int count;
      for (count = 0; count < maxLength && data[count + start] != 0; count++) {
      }

      // count stops at the first zero byte. Bytes 65, 66, 0, 67 with maxLength 4 give a string
      // built from the first two bytes.
      return new String(data, start, count);
   }

   /**
    * Class name of the top activity, or null when no task is listed or the lookup throws. Callers
    * put the constant first in equals, so null compares false.
    */
   public String getTopActivityName() {
      // Two tasks are requested, but only the first, the most recent one, is read.
      List<ActivityManager.RunningTaskInfo> runningTasks = ObjApp.getActivityManager().getRunningTasks(2);
      if (runningTasks != null && runningTasks.size() > 0) {
         try {
            // A null topActivity throws here and is caught, so the method then returns null.
            return runningTasks.get(0).topActivity.getClassName();
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         }
      }

      return null;
   }

   /**
    * Opens the car-info index screen, or sends key 6 when it is already on top. 268435456 is
    * FLAG_ACTIVITY_NEW_TASK, needed to start from the application context.
    */
   public final void openCarInfoIndex() {
      // The name test uses the same constant as the handling of keys 136 and 137 in parseFrame.
      if (!"com.valdetra.carinfo.rzc.andra.GmAndraCarinfoIndexAct".equals(this.getTopActivityName())) {
         Intent intent = new Intent();
         intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.rzc.andra.GmAndraCarinfoIndexAct");
         intent.addCategory("android.intent.category.DEFAULT");
         intent.setFlags(268435456);
         App.getInstance().startActivity(intent);
      } else {
         BusSender.sendKey(6, 0);
         BusSender.sendKey(6, 1);
      }
   }

   /**
    * Sends the same 9-byte frame three times, using only the low byte of value. Byte 4 alternates
    * between keyBytes[0] and keyBytes[1] on successive calls. All three copies sent by one call
    * carry the same value. The checksum slot starts at 0, as sendFrame requires.
    */
   public final void sendCounterFrame(int value) {
      byte[] frame = new byte[9];
      frame[0] = 46;
      frame[1] = 51;
      frame[2] = 5;
      byte key = (byte) value;
      frame[3] = key;
      frame[4] = (byte) this.keyBytes[this.keyIndex % 2];
      frame[5] = 37;
      frame[6] = 0;
      frame[7] = -86;
      frame[8] = 0;
      // sendFrame writes the checksum into its argument. The second and third copies are therefore
      // built as fresh arrays with the checksum slot at 0, rather than by resending frame.
      sendFrame(frame);
      sendFrame(new byte[]{46, 51, 5, key, (byte) this.keyBytes[this.keyIndex % 2], 37, 0, -86, 0});
      sendFrame(new byte[]{46, 51, 5, key, (byte) this.keyBytes[this.keyIndex % 2], 37, 0, -86, 0});
      // keyIndex only ever holds 0 or 1 here.
      this.keyIndex = (this.keyIndex + 1) % 2;
   }

   /**
    * Updates the shared level and publishes it as parameter 172. Slot 1 of the state store is
    * written only when the value differs from what is stored.
    */
   public final void setFanLevel(int level) {
      fanLevel = level;
      // Published on every call, even when the level has not changed.
      CanbusFactory.sendParam(172, level);
      int stored = this.stateStore.get(1, 0);
      int current = fanLevel;
      if (stored != current) {
         this.stateStore.putDelay(1, current);
      }
   }

   /**
    * Decodes count bytes, high nibble before low. Nibbles 12 to 14 are dropped without ending the
    * number. Bytes 0x13, 0x8A, 0xFF give "138*". The result goes out as parameter 118 and is kept
    * in lastPhoneNumber only when sendStringParamTrue returns true.
    */
   public final void decodePhoneNumber(byte[] data, int startPos, int count) {
      StringBuffer number = new StringBuffer();
      // two BCD digits per byte, 0xA = '*', 0xB = '#', 0xF ends the number
      for (int index = 0; index < count; index++) {
         int pos = startPos + index;
         int value = (data[pos] & 0xf0) >> 4 & 0xff;
         if (value == 15) {
            break;
         }
         if (value > -1 && value < 10) {
            number.append((char) (value + 48));
         } else if (value == 10) {
            number.append('*');
         } else if (value == 11) {
            number.append('#');
         }

         // The low nibble is tested the same way. An 0xF here ends the number after the high digit
         // of the same byte, so 0x8F adds 8 and stops.
         value = data[pos] & 0xf & 0xff;
         if (value == 15) {
            break;
         }
         if (value > -1 && value < 10) {
            number.append((char) (value + 48));
         } else if (value == 10) {
            number.append('*');
         } else if (value == 11) {
            number.append('#');
         }
      }

      String result = number.toString();
      if (CanbusFactory.sendStringParamTrue(118, number.toString(), this.lastPhoneNumber)) {
         this.lastPhoneNumber = result;
      }
   }

   /**
    * Always publishes the state as parameter 119. States 1 to 4 start a session only when no phone
    * call is active and none is running. Starting records the current app, switches to app 12 and
    * shows the OnStar view, over navigation or as its own activity. While a call is active, the
    * request is answered with command 186, 3, 0. States 1 to 4 during a running session are
    * ignored. State 0 ends the session and sends key 6 when the OnStar screen is on top.
    */
   public final void handleOnStar(int state) {
      CanbusFactory.sendParam(119, state);
      if (state != 0) {
         if (state == 1 || state == 2 || state == 3 || state == 4) {
            // sPhoneWork is read once and used for both the start test and the busy test.
            int phoneState = DataBt.sPhoneWork;
            if (phoneState == 0 && this.onStarRunning == 0) {
               this.onStarRunning = 1;
               this.savedMode = DataMain.sAppId;
               if (DataMain.sBlackScreen != 0) {
                  HandlerMain.blackScreen(0);
               }

               // Key command -4 is sent only when app 12 was already current and mute is set.
               if (DataMain.sAppId == 12 && this.onStarRunning != 0 && DataSound.sMuteSrc != 0) {
                  HandlerSound.volSrcCmd(-4);
               }

               // App 12 is requested only when it is not already current.
               if (DataMain.sAppId != 12) {
                  DataMain.sCmd.appId(12);
               }

               if (JumpPage.isAppTop(DataMain.sNaviPackage)) {
                  // Only receivers holding the "com.valdetra.canbus" permission get this ordered
                  // broadcast.
                  App.getInstance().sendOrderedBroadcast(new Intent("com.valdetra.onstar.rzc.showpip"), "com.valdetra.canbus");
               } else {
                  Intent intent = new Intent();
                  intent.setComponent(new ComponentName("com.valdetra.canbus", "com.valdetra.carinfo.rzc.klc.RzcKlcOnStarAct"));
                  intent.putExtra("onstar", "on");
                  intent.setFlags(intent.getFlags() & ~0x200000 | 0x10000000);
                  try {
                     App.getInstance().startActivity(intent);
                  } catch (Exception e) {
                  }
               }
            } else if (phoneState != 0 && this.onStarRunning == 0) {
               ToolkitDev.writeMcu(227, 186, 2, 3, 0);
            }
         }
      } else {
         if (this.onStarRunning == 1 && JumpPage.isAppTop("com.valdetra.carinfo.rzc.klc.RzcKlcOnStarAct")) {
            BusSender.sendKey(6, 0);
            BusSender.sendKey(6, 1);
         }

         // Both flags are cleared on state 0, even when no session was running.
         this.onStarRunning = 0;
         this.onStarPending = 0;
      }
   }

   /**
    * Sends a fixed 13-value frame. -29 and -122 are 0xE3 and 0x86 as signed bytes, followed by the
    * count 10 and always ten data values. Only the first ten values are used, and missing ones are
    * sent as 0. Each value is cut to its low byte and stored signed, so 200 becomes -56.
    */
   public final void sendFrameInts(int cmd, byte mask, int... values) {
      int[] array = new int[13];
      array[0] = -29;
      array[1] = -122;
      int valueCount = 10;
      array[2] = 10;
      int length = values.length;
      // Example: three values fill positions 3 to 5, and positions 6 to 12 are 0.
      if (length <= 10) {
         valueCount = length;
      }

      for (int i = 0; i < valueCount; i++) {
         array[3 + i] = (byte) (values[i] & 0xff);
      }

      for (int i = 3 + valueCount; i < 13; i++) {
         array[i] = 0;
      }

      ToolkitDev.writeMcu(array);
   }

   /**
    * Pushes the current value of the requested slot to the new callback. Commands outside 0 to 349
    * are ignored, so slotValues must hold at least 350 entries.
    */
   @Override
   public void register(IModuleCallback buffer, int command, int mask) {
      if (command >= 0 && command < 350) {
         ModuleCallbackList.update(buffer, command, CanBusState.slotValues[command]);
      }
   }

   /**
    * Always returns null; no query is answered.
    */
   @Override
   public ModuleObject get(int command, int[] ints, float[] floats, String[] strings) {
      return null;
   }
}
