/*
 * Turns frames from a vehicle CAN adapter into app parameters, key events, radar values and app
 * launches, and sends user settings back to the MCU. parseFrame reads the command byte at
 * offset+1, checks a minimum length for that command, and forwards extracted bit fields through
 * CanbusFactory.sendParam. sendValues carries UI requests the other way, either as raw MCU packets
 * or through the set* methods, which update the static mode fields, publish a parameter and cache
 * the value in settingStore. onInit registers three runnables and onRelease unregisters them.
 * startRunnable arms pollRunnable, which resends the stored settings on each tick until countdown
 * runs out and then leaves countdown at 11, the only value that lets cmd 98 frames act.
 */
package app.canbus;

import android.os.SystemProperties;

import java.util.Locale;

import app.core.AppConfig;
import app.input.KeyDispatcher2;
import app.settings.AppContext2;
import protocol.SerialDeviceSetup;
import app.canbus2.ControlHub;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.util.AppLauncher;
import app.util.ModuleCallbackList;
import app.util.PrefIntStringCache;

public class SettingsController3 extends BaseModule {
   /**
    * Static mode fields are shared by every instance and are written only through the set*
    * methods; lightMode also gates the key codes 4, 5, 145 and 146 in parseFrame.
    */
   public static int videoMode = 1;
   public static int soundMode;
   public static int lightMode;
   public static int splitScreenMode;
   public static int dispMode = 1;
   /**
    * Row of codeTable for the last matched key press; the default key branch sets it to 255 after
    * sending a release, so each press yields at most one release.
    */
   public int tableIndex;
   /**
    * Last key code from a cmd 34 frame, kept as an unsigned byte from 0 to 255.
    */
   public int messageType = 255;
   // CAN key code -> system key code (-1: no direct key)
   public int[][] codeTable = new int[][]{{1, 12}, {2, 3}, {3, 4}, {4, 8}, {5, 7}, {6, 12}, {9, 2}, {16, 1}, {17, 13}, {18, 18}, {19, 24}, {20, 54}, {21, -1}, {22, -1}, {23, -1}, {24, 58}, {25, 26}, {32, 5}, {33, 34}, {34, 35}, {35, 32}, {36, 33}, {37, 29}, {38, 6}, {39, 5}, {40, 5}, {64, 62}, {129, -1}, {130, -1}, {145, -1}, {146, -1}};
   /**
    * Last state byte of a cmd 97 frame; the launch logic runs only when this value changes, not on
    * every frame.
    */
   public int lastSwitch = 0;
   /**
    * Bit 3 of byte offset+8 in cmd 18 frames; key code 48 in cmd 34 reads it to choose between
    * opening and closing the car UI.
    */
   public int sourceMode = 0;
   /**
    * Set when a cmd 97 state-1 frame launched the car UI, so that a later state-0 frame sends key
    * 6 only if this code opened it.
    */
   public boolean pendingOn = false;
   /**
    * Same role as pendingOn, but for key code 48 in cmd 34 frames.
    */
   public boolean pendingStart = false;
   public int lastStatus = -1;
   /**
    * Tick budget for pollRunnable. startRunnable sets it to 10, and pollRunnable decrements it
    * before testing, so it sends on 9 ticks (9 down to 1) and unregisters on the tenth, leaving
    * 11; cmd 98 frames act only at 11.
    */
   public int countdown = 0;
   /**
    * Runs on notifier event 1. It registers pollRunnable and resets both counters, so it also
    * restarts the even-tick rhythm of fourCameraRunnable.
    */
   public Runnable startRunnable = new Runnable() {
      @Override
      public void run() {
         ControlHub.CanbusKeys.registerPoller(SettingsController3.this.pollRunnable);
         SettingsController3.this.countdown = 10;
         SettingsController3.this.tickCount = 0;
      }
   };
   /**
    * Resends the ACC state and every stored setting once per poller tick while countdown stays
    * above zero.
    */
   public Runnable pollRunnable = new Runnable() {
      @Override
      public void run() {
         SettingsController3.this.countdown--;
         if (SettingsController3.this.countdown > 0) {
            // The ACC state is sent on every counted tick; the settings below are replayed only
            // while it equals 1.
            SerialDeviceSetup.sendMcuData(227, 1, 129, AppContext2.DataState.accOn);
            if (AppContext2.DataState.accOn == 1) {
               // Store keys 1, 2, 3, 4, 5 and 15 hold the modes, with the same defaults as the
               // matching setters, so a missing entry replays the default.
               SettingsController3.this.setModeOne(SettingsController3.this.settingStore.loadInt(1, 1));
               SettingsController3.this.setSplitScreen(SettingsController3.this.settingStore.loadInt(2, 0));
               SettingsController3.this.setDispMode(SettingsController3.this.settingStore.loadInt(3, 1));
               SettingsController3.this.setVideoMode(SettingsController3.this.settingStore.loadInt(4, 0));
               SettingsController3.this.setSoundMode(SettingsController3.this.settingStore.loadInt(5, 0));
               SettingsController3.this.setLightMode(SettingsController3.this.settingStore.loadInt(15, 0));
               // Each listed value of CanBusState.lastSource sends its own second byte with the
               // 148 packet; any other value sends nothing.
               switch(CanBusState.lastSource) {
               case 983486:
                  SerialDeviceSetup.sendMcuData(227, 2, 148, 0, 0);
                  break;
               case 1049022:
                  SerialDeviceSetup.sendMcuData(227, 2, 148, 33, 0);
                  break;
               case 1114558:
                  SerialDeviceSetup.sendMcuData(227, 2, 148, 34, 0);
                  break;
               case 7012796:
                  SerialDeviceSetup.sendMcuData(227, 2, 148, 16, 0);
               }

               if (!AppLauncher.isCurrentPageTop()) {
                  SerialDeviceSetup.sendMcuData(227, 2, 146, 0, 0);
               }
            }
         } else {
            // Unregistering before setting 11 stops the runnable; 11 is the marker that cmd 98
            // handling tests for.
            ControlHub.CanbusKeys.unregisterPoller(SettingsController3.this.pollRunnable);
            SettingsController3.this.countdown = 11;
         }

      }
   };
   /**
    * Store named after this class's simple name; it is usable only between register() in onInit
    * and release() in onRelease.
    */
   public PrefIntStringCache settingStore = new PrefIntStringCache(this.getClass().getSimpleName(), 32);
   public final int modeFirst = 1;
   public final int modeSecond = 2;
   public final int modeThird = 3;
   public final int modeFourth = 4;
   public final int modeFifth = 5;
   public final int modeFifteen = 15;
   public int mirrorState = 0;
   /**
    * Queued through CanbusFactory; it sends its packet on each run only while mirrorState is 1,
    * which sendValues type 6 sets.
    */
   public Runnable mirrorRunnable = new Runnable() {
      @Override
      public void run() {
         if (mirrorState == 1) {
            SerialDeviceSetup.sendMcuData(227, 1, 144, 22);
         }

      }
   };
   public int tickCount = 0;
   /**
    * Ticker callback; tickCount is incremented first, so it sends on even counts only (2, 4, 6…),
    * and only when four-camera mode is enabled, the four-camera app is on top, or the persisted
    * show property is true.
    */
   public Runnable fourCameraRunnable = new Runnable() {
      @Override
      public void run() {
         if (++tickCount % 2 == 0 && (AppContext2.DataState.fourCameraEnabled == 1 || AppLauncher.isTopPackage("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false))) {
            SerialDeviceSetup.sendMcuData(227, 1, 144, 97);
         }

      }
   };

   @Override
   public void onInit() {
      // The store must be registered before pollRunnable or any setter loads from it.
      this.settingStore.register();
      this.settings.packageNames = new String[]{"com.valdetra.canbus"};
      this.settings.showDoor = 1;
      this.settings.showAirCondition = 1;
      this.settings.showRadar = 0;
      this.settings.showCarInfo = 1;
      this.settings.showTire = 0;
      this.settings.showSteer = 1;
      this.settings.showKeys = 1;
      // Event 1 starts the poll sequence; until it fires, countdown stays 0 and cmd 98 frames are
      // ignored.
      AppContext2.Events.notifier.register(this.startRunnable, 1);
      CanbusFactory.addToQueueI(this.mirrorRunnable);
      ControlHub.CanbusKeys.registerTicker(this.fourCameraRunnable);
   }

   /**
    * type selects the action, and iArray must hold as many values as that branch reads: type 5
    * needs 9 and types 7 and 11 need 3, or an ArrayIndexOutOfBoundsException is thrown. Unknown
    * types do nothing.
    */
   @Override
   public void sendValues(int type, int[] iArray, float[] fArray, String[] sArray) {
      switch(type) {
      case 0:
         this.setVideoMode(iArray[0]);
         break;
      case 1:
         // In every sendMcuData call here, the second argument equals the number of values that
         // follow the third.
         SerialDeviceSetup.sendMcuData(227, 2, -110, iArray[0], 0);
         break;
      case 2:
         SerialDeviceSetup.sendMcuData(227, 2, -109, iArray[0], 0);
         break;
      case 3:
         SerialDeviceSetup.sendMcuData(227, 1, -119, iArray[0]);
         break;
      case 4:
         // iArray[0] picks the setter and iArray[1] carries the value; 4 maps to sound mode, not
         // video, which uses type 0. Other selectors are ignored.
         switch(iArray[0]) {
         case 1:
            this.setModeOne(iArray[1]);
            return;
         case 2:
            this.setSplitScreen(iArray[1]);
            return;
         case 3:
            this.setDispMode(iArray[1]);
            return;
         case 4:
            this.setSoundMode(iArray[1]);
            return;
         case 5:
            this.setLightMode(iArray[1]);
            return;
         default:
            return;
         }
      case 5:
         // Nine input values become ten payload values, because a fixed 0 is placed after the
         // first four.
         SerialDeviceSetup.sendMcuData(227, 10, -80, iArray[0], iArray[1], iArray[2], iArray[3], 0, iArray[4], iArray[5], iArray[6], iArray[7], iArray[8]);
         break;
      case 6:
         // Only stores the flag; the queued mirrorRunnable sends the packet on its next runs.
         this.mirrorState = iArray[0];
         break;
      case 7:
         SerialDeviceSetup.sendMcuData(227, 3, -63, iArray[0], iArray[1], iArray[2]);
         break;
      case 8:
         SerialDeviceSetup.sendMcuData(227, 2, -62, iArray[0], iArray[1]);
         break;
      case 9:
         SerialDeviceSetup.sendMcuData(227, 2, -78, iArray[0], iArray[1]);
         break;
      case 10:
         // Parameter 163 is cleared before 165 is sent with the new value.
         CanbusFactory.sendParam(163, 0);
         CanbusFactory.sendParam(165, iArray[0]);
         break;
      case 11:
         SerialDeviceSetup.sendMcuData(227, 3, -79, iArray[0], iArray[1], iArray[2]);
      }

   }

   /**
    * The byte at offset is not read; cmd at offset+1 selects the layout. len counts from offset,
    * and each branch returns unless len exceeds the highest relative index it reads, e.g. cmd 18
    * reads offset+10 and needs len ≥ 11.
    */
   @Override
   public void parseFrame(byte[] data, int offset, int len) {
      if (len < 2) {
         return;
      }
      // cmd is a signed byte, so it ranges from -128 to 127; every command tested here is below
      // 128.
      int cmd = data[offset + 1];
      int[] iArray;
      if (cmd == 1) {
         if (len < 3) {
            return;
         }
         iArray = new int[1];
         // The mask after the shift removes sign extension: byte 0x80 is -128, >> 7 gives -1 and &
         // 1 gives 1.
         iArray[0] = data[offset + 2] >> 6 & 1;
         CanbusFactory.sendParam(118, iArray);
         CanbusFactory.sendParam(119, data[offset + 2] >> 7 & 1);
      } else if (cmd == 18) {
         if (len < 11) {
            return;
         }
         // CanBusState.reverseFlag swaps which of bits 7 and 6 feeds parameters 1 and 2.
         if (CanBusState.reverseFlag == 0) {
            iArray = new int[1];
            iArray[0] = data[offset + 6] >> 7 & 1;
            CanbusFactory.sendParam(1, iArray);
            CanbusFactory.sendParam(2, data[offset + 6] >> 6 & 1);
         } else {
            iArray = new int[1];
            iArray[0] = data[offset + 6] >> 6 & 1;
            CanbusFactory.sendParam(1, iArray);
            CanbusFactory.sendParam(2, data[offset + 6] >> 7 & 1);
         }

         iArray = new int[1];
         iArray[0] = data[offset + 6] >> 5 & 1;
         CanbusFactory.sendParam(3, iArray);
         CanbusFactory.sendParam(4, data[offset + 6] >> 4 & 1);
         CanbusFactory.sendParam(5, data[offset + 6] >> 3 & 1);
         // & 255 turns the signed byte into 0 to 255, e.g. -1 becomes 255.
         CanbusFactory.sendParam(104, data[offset + 5] & 255);
         iArray = new int[1];
         iArray[0] = data[offset + 7] & 255;
         CanbusFactory.sendParam(106, iArray);
         iArray = new int[1];
         iArray[0] = data[offset + 8] >> 6 & 3;
         CanbusFactory.sendParam(102, iArray);
         CanbusFactory.sendParam(98, data[offset + 10] & 255);
         CanbusFactory.sendParam(116, data[offset + 4] & 255);
         CanbusFactory.sendParam(109, data[offset + 7] & 255);
         CanbusFactory.sendParam(110, data[offset + 8] >> 6 & 3);
         CanbusFactory.sendParam(111, data[offset + 8] >> 4 & 3);
         // Stored for the key code 48 branch of cmd 34.
         this.sourceMode = data[offset + 8] >> 3 & 1;
      } else if (cmd == 22) {
         if (len < 6) {
            return;
         }
         iArray = new int[1];
         // Big-endian 16-bit value from bytes 2 and 3. The & 0xff00 drops the sign bits of the
         // high byte, so 0x01, 0x2C gives 256 + 44 = 300, and 0xFF, 0xFF gives 65535, not -1.
         iArray[0] = (data[offset + 2] << 8) & '\uff00' | data[offset + 3] & 255;
         CanbusFactory.sendParam(105, iArray);
         CanbusFactory.sendParam(1031, (data[offset + 2] << 8) & '\uff00' | data[offset + 3] & 255);
         // The same 16-bit value goes to the widget slots, led by 1.
         ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{1, data[offset + 3] & 255 | (data[offset + 2] << 8) & '\uff00'}, null, null);
         iArray = new int[1];
         // Second big-endian 16-bit value, from bytes 4 and 5.
         iArray[0] = data[offset + 5] & 255 | (data[offset + 4] << 8) & '\uff00';
         CanbusFactory.sendParam(107, iArray);
      } else if (cmd == 34) {
         if (len < 4) {
            return;
         }
         this.messageType = data[offset + 2] & 255;
         int keyState = data[offset + 3] & 255;
         int index = 0;
         // Finds the first row whose CAN code matches; with no match, index ends at
         // codeTable.length and tableIndex keeps the row of the earlier press.
         while (index < this.codeTable.length) {
            if (this.messageType == this.codeTable[index][0]) {
               if (this.messageType != 0) {
                  this.tableIndex = index;
               }
               break;
            }
            index++;
         }

         // Special codes are handled before the table fallback. Codes 4, 5, 129, 130, 145 and 146
         // also have table rows, but they return here, so those rows only update tableIndex.
         switch(this.messageType) {
         case 4:
            // Only a keyState 1 frame with lightMode 1 produces the value-0 then value-1 pair;
            // every other frame with this code does nothing.
            if (lightMode == 1 && keyState == 1) {
               ControlHub.CanbusKeys.sendKey(8, 0);
               ControlHub.CanbusKeys.sendKey(8, 1);
            }
            return;
         case 5:
            if (lightMode == 1 && keyState == 1) {
               ControlHub.CanbusKeys.sendKey(7, 0);
               ControlHub.CanbusKeys.sendKey(7, 1);
            }
            return;
         case 129:
            // keyState carries the number of steps here
            for (int step = 0; step < keyState; step++) {
               ControlHub.CanbusKeys.sendKey(31, 0);
            }
            // Repeats the step event keyState times, then closes with one value-1 event; keyState
            // 3 gives three value-0 events and one value-1 event, and keyState 0 gives only the
            // value-1 event.
            ControlHub.CanbusKeys.sendKey(31, 1);
            return;
         case 130:
            for (int step = 0; step < keyState; step++) {
               ControlHub.CanbusKeys.sendKey(30, 0);
            }
            ControlHub.CanbusKeys.sendKey(30, 1);
            return;
         // Same stepping as 129 and 130, but only while lightMode is 1.
         case 145:
            if (lightMode == 1) {
               for (int step = 0; step < keyState; step++) {
                  ControlHub.CanbusKeys.sendKey(7, 0);
               }
               ControlHub.CanbusKeys.sendKey(7, 1);
            }
            return;
         case 146:
            if (lightMode == 1) {
               for (int step = 0; step < keyState; step++) {
                  ControlHub.CanbusKeys.sendKey(8, 0);
               }
               ControlHub.CanbusKeys.sendKey(8, 1);
            }
            return;
         case 48:
            // Acts on keyState 1 only. With panoramaCameraType 0, sourceMode 0 opens the car UI
            // and remembers it, and sourceMode 1 sends key 6 only if this code opened the UI and
            // it is still on top. Otherwise a dispatch code is chosen by whether the four-camera
            // app is on top.
            if (keyState == 1) {
               if (AppContext2.DataState.panoramaCameraType == 0) {
                  if (this.sourceMode == 0) {
                     if (!AppLauncher.isTopPackage(AppConfig.carUiPackage)) {
                        AppLauncher.launchPrimary();
                        this.pendingStart = true;
                     }
                     return;
                  }
                  if (this.sourceMode == 1 && this.pendingStart && AppLauncher.isTopPackage(AppConfig.carUiPackage)) {
                     ControlHub.CanbusKeys.sendKey(6, 0);
                     ControlHub.CanbusKeys.sendKey(6, 1);
                     this.pendingStart = false;
                  }
                  return;
               }
               if (AppLauncher.isTopPackage("com.valdetra.fourcamera2")) {
                  KeyDispatcher2.getInstance().dispatch(614);
                  return;
               }
               KeyDispatcher2.getInstance().dispatch(601);
            }
            return;
         case 49:
            // Codes 49 to 52 share one pattern: with panoramaCameraType 0 they only bring up the
            // car UI; otherwise each dispatches its own code.
            if (keyState == 1) {
               if (AppContext2.DataState.panoramaCameraType == 0) {
                  if (!AppLauncher.isTopPackage(AppConfig.carUiPackage)) {
                     AppLauncher.launchPrimary();
                  }
                  return;
               }
               KeyDispatcher2.getInstance().dispatch(591);
            }
            return;
         case 50:
            if (keyState == 1) {
               if (AppContext2.DataState.panoramaCameraType == 0) {
                  if (!AppLauncher.isTopPackage(AppConfig.carUiPackage)) {
                     AppLauncher.launchPrimary();
                  }
                  return;
               }
               KeyDispatcher2.getInstance().dispatch(592);
            }
            return;
         case 51:
            if (keyState == 1) {
               if (AppContext2.DataState.panoramaCameraType == 0) {
                  if (!AppLauncher.isTopPackage(AppConfig.carUiPackage)) {
                     AppLauncher.launchPrimary();
                  }
                  return;
               }
               KeyDispatcher2.getInstance().dispatch(595);
            }
            return;
         case 52:
            if (keyState == 1) {
               if (AppContext2.DataState.panoramaCameraType == 0) {
                  if (!AppLauncher.isTopPackage(AppConfig.carUiPackage)) {
                     AppLauncher.launchPrimary();
                  }
                  return;
               }
               KeyDispatcher2.getInstance().dispatch(596);
            }
            return;
         default:
            // Table fallback. keyState 1 sends the mapped system key with value 0 for the row just
            // found, e.g. code 17 is row 8 and sends key 13; keyState 0 later sends key 13 with
            // value 1 for the stored row; other keyState values do nothing.
            if (keyState == 1) {
               if (index < this.codeTable.length) {
                  ControlHub.CanbusKeys.sendKey(this.codeTable[index][1], 0);
               }
               return;
            }
            if (keyState == 0) {
               int pressed = this.tableIndex;
               // The 255 check blocks a second release for the same press.
               if (pressed < this.codeTable.length && pressed != 255) {
                  ControlHub.CanbusKeys.sendKey(this.codeTable[pressed][1], 1);
               }
               this.tableIndex = 255;
            }
            return;
         }
      } else if (cmd == 48) {
         // Takes every byte from offset+2 to the end, decoded with the platform default charset; a
         // frame of len 2 gives an empty name.
         CanbusFactory.setDisplayName(new String(data, offset + 2, len - 2));
      } else if (cmd == 71) {
         if (len < 3) {
            return;
         }
         // Parameter 112 is the same one setVideoMode publishes.
         CanbusFactory.sendParam(112, data[offset + 2] & 255);
      } else if (cmd == 82) {
         // Byte 2 holds two nibbles. The low nibble is the page, and page 0 switches on the high
         // nibble instead; each page adds its own length check beyond the common 9.
         if (len < 9) {
            return;
         }
         iArray = new int[1];
         iArray[0] = data[offset + 2] >> 4 & 15;
         CanbusFactory.sendParam(120, iArray);
         CanbusFactory.sendParam(121, data[offset + 2] >> 0 & 15);
         CanbusFactory.sendParam(122, data[offset + 3] >> 0 & 255);
         CanbusFactory.sendParam(123, data[offset + 4] >> 0 & 255);
         iArray = new int[1];
         iArray[0] = data[offset + 5] >> 6 & 3;
         CanbusFactory.sendParam(124, iArray);
         CanbusFactory.sendParam(125, data[offset + 5] >> 4 & 3);
         CanbusFactory.sendParam(126, data[offset + 5] >> 2 & 3);
         CanbusFactory.sendParam(127, data[offset + 5] >> 0 & 3);
         iArray = new int[1];
         iArray[0] = data[offset + 6] >> 6 & 3;
         CanbusFactory.sendParam(128, iArray);
         CanbusFactory.sendParam(129, data[offset + 6] >> 4 & 3);
         CanbusFactory.sendParam(130, data[offset + 6] >> 2 & 3);
         iArray = new int[1];
         iArray[0] = data[offset + 7] >> 7 & 1;
         CanbusFactory.sendParam(131, iArray);
         CanbusFactory.sendParam(132, data[offset + 7] >> 4 & 1);
         CanbusFactory.sendParam(133, data[offset + 7] >> 0 & 15);
         iArray = new int[1];
         iArray[0] = data[offset + 8] >> 6 & 3;
         CanbusFactory.sendParam(134, iArray);
         CanbusFactory.sendParam(135, data[offset + 8] >> 4 & 3);
         CanbusFactory.sendParam(136, data[offset + 8] >> 2 & 3);
         int page = data[offset + 2] >> 0 & 15;
         if (page != 0) {
            if (page != 1) {
               if (page != 3) {
                  if (page == 15 && len >= 11) {
                     iArray = new int[1];
                     iArray[0] = data[offset + 10] >> 7 & 1;
                     CanbusFactory.sendParam(146, iArray);
                     CanbusFactory.sendParam(147, data[offset + 10] >> 6 & 1);
                     // The low 5 bits give the name length, 0 to 31, and the name starts at
                     // offset+11, so a length of 6 needs len ≥ 17; a shorter frame skips only the
                     // name.
                     int nameLength = data[offset + 10] & 31;
                     if (11 + nameLength <= len) {
                        CanbusFactory.sendStringParam(148, new String(data, offset + 11, nameLength));
                     }
                  }
               } else if (len >= 17) {
                  CanbusFactory.sendParam(139, data[offset + 10] & 255);
                  CanbusFactory.sendParam(140, data[offset + 11] & 255);
                  CanbusFactory.sendParam(141, data[offset + 12] & 255);
                  CanbusFactory.sendParam(142, data[offset + 13] & 255);
                  CanbusFactory.sendParam(143, data[offset + 14] & 255);
                  CanbusFactory.sendParam(144, data[offset + 15] & 255);
                  CanbusFactory.sendParam(145, data[offset + 16] & 255);
               }
            } else if (len >= 11) {
               CanbusFactory.sendParam(137, data[offset + 10] & 255);
            }
         } else {
            // Subpage from the high nibble of byte 2, read only when the page nibble is 0.
            int subPage = data[offset + 2] >> 4 & 15;
            if (subPage != 1) {
               if (subPage != 2) {
                  if (subPage != 4) {
                     if (subPage == 5 && len >= 16) {
                        CanbusFactory.sendParam(159, data[offset + 11] & 255);
                        CanbusFactory.sendParam(160, data[offset + 13] & 255);
                        CanbusFactory.sendParam(161, data[offset + 14] & 255);
                        CanbusFactory.sendParam(162, data[offset + 15] & 255);
                     }
                  } else if (len >= 16) {
                     CanbusFactory.sendParam(156, data[offset + 12] & 255);
                     CanbusFactory.sendParam(157, data[offset + 14] & 255);
                     CanbusFactory.sendParam(158, data[offset + 15] & 255);
                  }
               } else if (len >= 16) {
                  CanbusFactory.sendParam(152, data[offset + 10] & 255);
                  CanbusFactory.sendParam(153, data[offset + 12] & 255);
                  CanbusFactory.sendParam(154, data[offset + 14] & 255);
                  CanbusFactory.sendParam(155, data[offset + 15] & 255);
               }
            } else if (len >= 14) {
               CanbusFactory.sendParam(149, data[offset + 10] & 255);
               // Big-endian 16-bit value from bytes 11 and 12, masked as in cmd 22.
               CanbusFactory.sendParam(150, (data[offset + 11] << 8) & '\uff00' | data[offset + 12] & 255);
               CanbusFactory.sendParam(151, data[offset + 13] >> 7 & 1);
            }
         }
      } else if (cmd == 97) {
         if (len < 14) {
            return;
         }
         // Signed state byte; launch handling runs only on a change and only with
         // panoramaCameraType 0, while the radar, steering and button values below are forwarded
         // on every frame.
         int state = data[offset + 2];
         if (this.lastSwitch != state) {
            this.lastSwitch = state;
            if (AppContext2.DataState.panoramaCameraType == 0) {
               if (state == 1) {
                  if (!AppLauncher.isTopPackage(AppConfig.carUiPackage)) {
                     AppLauncher.launchPrimary();
                     this.pendingOn = true;
                  }
               } else if (state == 0) {
                  if (AppLauncher.isTopPackage(AppConfig.carUiPackage) && this.pendingOn) {
                     ControlHub.CanbusKeys.sendKey(6, 0);
                     ControlHub.CanbusKeys.sendKey(6, 1);
                  }

                  // Cleared on every state-0 transition, even when no key was sent, so a later
                  // state 0 cannot close a UI that was opened by another path.
                  this.pendingOn = false;
               }
            }
         }

         AppContext2.MainControl.setRadarFrontLeft(data[offset + 4] & 255);
         AppContext2.MainControl.setRadarFrontMidLeft(data[offset + 5] & 255);
         AppContext2.MainControl.setRadarFrontMidRight(data[offset + 6] & 255);
         AppContext2.MainControl.setRadarFrontRight(data[offset + 7] & 255);
         AppContext2.MainControl.setRadarRearLeft(data[offset + 8] & 255);
         AppContext2.MainControl.setRadarRearMidLeft(data[offset + 9] & 255);
         AppContext2.MainControl.setRadarRearMidRight(data[offset + 10] & 255);
         AppContext2.MainControl.setRadarRearRight(data[offset + 11] & 255);
         // Bytes 13 and 12 are passed in that order, with the fixed arguments true and 780.
         CanbusFactory.sendSteerAngleMagnitude15(data[offset + 13], data[offset + 12], true, 780);
         // Byte 3 values 1, 2 and 3 each set exactly one of the three flags; any other value sends
         // all zeros.
         ControlHub.CommandPackets.handleButtons(data[offset + 3] == 1 ? 1 : 0, data[offset + 3] == 2 ? 1 : 0, data[offset + 3] == 3 ? 1 : 0);
      } else if (cmd == 98) {
         if (len < 3) {
            return;
         }
         // Ignored until the poll sequence has finished. Status 1 starts the car UI activity if it
         // is not on top; any other status sends key 6 while the UI is on top.
         if (this.countdown == 11) {
            this.lastStatus = data[offset + 2];
            if (this.lastStatus == 1) {
               if (!AppLauncher.isTopPackage(AppConfig.carUiPackage)) {
                  AppLauncher.startActivityByIntent(AppConfig.carUiActivity);
               }
            } else if (AppLauncher.isTopPackage(AppConfig.carUiPackage)) {
               ControlHub.CanbusKeys.sendKey(6, 0);
               ControlHub.CanbusKeys.sendKey(6, 1);
            }
         }
      } else if (cmd == 36) {
         if (len < 12) {
            return;
         }
         iArray = new int[1];
         iArray[0] = data[offset + 2] >> 3 & 1;
         CanbusFactory.sendParam(37, iArray);
         CanbusFactory.sendParam(10, data[offset + 2] >> 2 & 1);
         CanbusFactory.sendParam(14, data[offset + 2] >> 0 & 3);
         int leftTemp = data[offset + 3] & 255;
         int rightTemp = data[offset + 4] & 255;
         // A system property swaps the bytes read for the left and right temperature.
         if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
            leftTemp = data[offset + 4] & 255;
            rightTemp = data[offset + 3] & 255;
         }

         // 0 and 255 are the low/high limit markers
         leftTemp &= 255;
         if (leftTemp == 0) {
            CanbusFactory.sendParam(27, -2);
         } else if (leftTemp == 255) {
            CanbusFactory.sendParam(27, -3);
         } else {
            // Values between the markers are forwarded unchanged, e.g. raw 36 is sent as 36; the
            // markers become -2 and -3.
            CanbusFactory.sendParam(27, leftTemp);
         }

         rightTemp &= 255;
         if (rightTemp == 0) {
            CanbusFactory.sendParam(28, -2);
         } else if (rightTemp == 255) {
            CanbusFactory.sendParam(28, -3);
         } else {
            CanbusFactory.sendParam(28, rightTemp);
         }

         iArray = new int[1];
         iArray[0] = data[offset + 5] >> 7 & 1;
         CanbusFactory.sendParam(49, iArray);
         CanbusFactory.sendParam(18, data[offset + 5] >> 6 & 1);
         CanbusFactory.sendParam(19, data[offset + 5] >> 5 & 1);
         CanbusFactory.sendParam(20, data[offset + 5] >> 4 & 1);
         iArray = new int[1];
         iArray[0] = data[offset + 6] >> 4 & 15;
         CanbusFactory.sendParam(77, iArray);
         CanbusFactory.sendParam(21, data[offset + 6] >> 0 & 15);
         iArray = new int[1];
         iArray[0] = data[offset + 7] >> 7 & 1;
         CanbusFactory.sendParam(12, iArray);
         CanbusFactory.sendParam(11, data[offset + 7] >> 5 & 1);
         iArray = new int[1];
         iArray[0] = data[offset + 8] >> 4 & 3;
         CanbusFactory.sendParam(29, iArray);
         CanbusFactory.sendParam(30, data[offset + 8] >> 0 & 3);
         iArray = new int[1];
         iArray[0] = data[offset + 9] >> 4 & 3;
         CanbusFactory.sendParam(31, iArray);
         CanbusFactory.sendParam(32, data[offset + 9] >> 0 & 3);
         iArray = new int[1];
         iArray[0] = data[offset + 10] >> 7 & 1;
         CanbusFactory.sendParam(50, iArray);
         CanbusFactory.sendParam(22, data[offset + 10] >> 6 & 1);
         CanbusFactory.sendParam(23, data[offset + 10] >> 5 & 1);
         CanbusFactory.sendParam(24, data[offset + 10] >> 4 & 1);
         iArray = new int[1];
         iArray[0] = data[offset + 11] >> 4 & 15;
         CanbusFactory.sendParam(87, iArray);
         CanbusFactory.sendParam(25, data[offset + 11] >> 0 & 15);
      } else if (cmd == 37) {
         // Same temperature handling as cmd 36, but the high marker is 128.
         if (len < 10) {
            return;
         }
         iArray = new int[1];
         iArray[0] = data[offset + 2] >> 7 & 1;
         CanbusFactory.sendParam(10, iArray);
         CanbusFactory.sendParam(11, data[offset + 2] >> 6 & 1);
         CanbusFactory.sendParam(12, data[offset + 2] >> 4 & 3);
         CanbusFactory.sendParam(13, data[offset + 2] >> 2 & 3);
         CanbusFactory.sendParam(65, data[offset + 2] >> 1 & 1);
         CanbusFactory.sendParam(16, data[offset + 2] >> 0 & 1);
         iArray = new int[1];
         iArray[0] = data[offset + 3] >> 7 & 1;
         CanbusFactory.sendParam(15, iArray);
         CanbusFactory.sendParam(14, data[offset + 3] >> 6 & 1);
         CanbusFactory.sendParam(72, data[offset + 3] >> 5 & 1);
         iArray = new int[1];
         iArray[0] = data[offset + 4] >> 7 & 1;
         CanbusFactory.sendParam(18, iArray);
         CanbusFactory.sendParam(19, data[offset + 4] >> 6 & 1);
         CanbusFactory.sendParam(20, data[offset + 4] >> 5 & 1);
         CanbusFactory.sendParam(21, data[offset + 4] >> 0 & 15);
         int leftTemp = data[offset + 5] & 255;
         int rightTemp = data[offset + 6] & 255;
         if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
            leftTemp = data[offset + 6] & 255;
            rightTemp = data[offset + 5] & 255;
         }

         // 0 and 128 are the low/high limit markers
         leftTemp &= 255;
         if (leftTemp == 0) {
            CanbusFactory.sendParam(27, -2);
         } else if (leftTemp == 128) {
            CanbusFactory.sendParam(27, -3);
         } else {
            CanbusFactory.sendParam(27, leftTemp);
         }

         rightTemp &= 255;
         if (rightTemp == 0) {
            CanbusFactory.sendParam(28, -2);
         } else if (rightTemp == 128) {
            CanbusFactory.sendParam(28, -3);
         } else {
            CanbusFactory.sendParam(28, rightTemp);
         }

         iArray = new int[1];
         iArray[0] = data[offset + 8] >> 7 & 1;
         CanbusFactory.sendParam(49, iArray);
         CanbusFactory.sendParam(33, data[offset + 8] >> 6 & 1);
         // The optional block needs byte 9 to equal 120 and len ≥ 11, because the length check
         // above guarantees only bytes up to offset+9.
         if ((data[offset + 9] & 255) == 120 && len >= 11) {
            iArray = new int[1];
            iArray[0] = data[offset + 10] >> 7 & 1;
            CanbusFactory.sendParam(22, iArray);
            CanbusFactory.sendParam(23, data[offset + 10] >> 6 & 1);
            CanbusFactory.sendParam(24, data[offset + 10] >> 5 & 1);
            CanbusFactory.sendParam(25, data[offset + 10] >> 0 & 15);
         }
      } else if (cmd == 38) {
         // Four 3-bit fields, two per byte, for parameters 29 to 32.
         if (len < 4) {
            return;
         }
         iArray = new int[1];
         iArray[0] = data[offset + 2] >> 4 & 7;
         CanbusFactory.sendParam(29, iArray);
         CanbusFactory.sendParam(30, data[offset + 2] >> 0 & 7);
         iArray = new int[1];
         iArray[0] = data[offset + 3] >> 4 & 7;
         CanbusFactory.sendParam(31, iArray);
         CanbusFactory.sendParam(32, data[offset + 3] >> 0 & 7);
      }

   }

   /**
    * Undoes the registrations from onInit, in the same order.
    */
   @Override
   public void onRelease() {
      this.settingStore.release();
      AppContext2.Events.notifier.unregister(this.startRunnable);
      CanbusFactory.removeFromQueueI(this.mirrorRunnable);
      ControlHub.CanbusKeys.unregisterTicker(this.fourCameraRunnable);
   }

   /**
    * Each setter writes the static field, publishes its parameter, then writes the store only when
    * the value differs from what it holds. The default passed to loadInt must match the one
    * pollRunnable uses for the same key.
    */
   public final void setSoundMode(int value) {
      soundMode = value;
      CanbusFactory.sendParam(117, value);
      int cached = this.settingStore.loadInt(5, 0);
      if (cached != soundMode) {
         this.settingStore.setCachedInt(5, soundMode);
      }

   }

   public final void setVideoMode(int value) {
      videoMode = value;
      CanbusFactory.sendParam(112, value);
      SerialDeviceSetup.sendMcuData(227, 1, -121, value);
      int cached = this.settingStore.loadInt(4, 0);
      if (cached != videoMode) {
         this.settingStore.setCachedInt(4, videoMode);
      }

   }

   public final void setSplitScreen(int value) {
      splitScreenMode = value;
      CanbusFactory.sendParam(114, value);
      int cached = this.settingStore.loadInt(2, 0);
      if (cached != splitScreenMode) {
         this.settingStore.setCachedInt(2, splitScreenMode);
         // Written only when the cached value changes, as a decimal string formatted with
         // Locale.US so the digits are ASCII.
         SystemProperties.set("persist.sys.splitscreenon", String.format(Locale.US, "%d", splitScreenMode));
      }

   }

   public final void setDispMode(int value) {
      dispMode = value;
      CanbusFactory.sendParam(115, value);
      CanbusFactory.sendParam(1038, dispMode);
      int cached = this.settingStore.loadInt(3, 1);
      if (cached != dispMode) {
         this.settingStore.setCachedInt(3, dispMode);
      }

   }

   public final void setLightMode(int value) {
      CanbusFactory.sendParam(164, value);
      lightMode = value;
      int cached = this.settingStore.loadInt(15, 0);
      if (cached != lightMode) {
         this.settingStore.setCachedInt(15, lightMode);
      }

   }

   @Override
   public void registerCallbackWithMask(Request request, int index, int burst) {
      // Only indices 0 to 165 are answered, with the current value from CanBusState.slotValues;
      // other indices are ignored.
      if (index >= 0 && index < 166) {
         ModuleCallbackList.sendInts(request, index, CanBusState.slotValues[index]);
      }
   }

   /**
    * Returns null for every query type.
    */
   @Override
   public ModuleData queryState(int type, int[] iArray, float[] fArray, String[] sArray) {
      return null;
   }

   public final void setModeOne(int value) {
   }
}
