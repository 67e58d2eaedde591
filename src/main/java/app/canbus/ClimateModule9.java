/*
 * Bridges a CAN-bus vehicle module and the app. parseFrame reads the first byte of each incoming
 * frame as its type and turns the frame into key events, parameter slots, seat heat and vent
 * levels, a display name or reverse state. sendValues and onSwitchCommand turn app requests into
 * MCU frames sent through CanSender. onInit registers the Runnable fields with event buses, queues
 * and Bluetooth notifiers; onRelease undoes each registration and also removes tickTask, so the
 * two methods must be kept in step. The temperature setting is persisted in statusStore slot 1 and
 * mirrored in the static tempSetting.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.audio.AudioSettings;
import app.bluetooth.AppState;
import app.bluetooth.BtNotifiers;
import app.canbus2.CanbusKeys;
import app.canbus2.ControlHub;
import app.core.SystemController;
import app.core.SystemServices;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import app.util.BroadcastSlotTable;
import app.util.PrefIntStringCache;
import protocol.CanSender;
import util.log.LogType;

public class ClimateModule9 extends BaseModule {
   /**
    * Time slot last sent by timeSyncTask; the constructor sets it to -1 so the first run always
    * sends the clock.
    */
   public long lastMinute;
   /**
    * 12/24-hour flag last sent (0 for 24-hour, 1 for 12-hour); a change forces a resend even
    * within the same time slot.
    */
   public int last24Hour;
   /**
    * Unsigned key code from the most recent type-2 frame.
    */
   public int lastCode;
   /**
    * Pairs of {incoming key code, app key code}. parseFrame scans them in order and the first
    * match wins, so a duplicated incoming code would hide later rows.
    */
   public int[][] codeMap;
   /**
    * Row of codeMap for the key currently held. 255 marks that no press awaits release, so a
    * repeated release sends nothing.
    */
   public int tableIndex;
   /**
    * Runs left in tickTask's burst; startTask and tickTask's final run reset it to 5.
    */
   public int countdown;
   public Runnable startTask;
   public Runnable tickTask;
   public Runnable sendCodesTask;
   public Runnable timeSyncTask;
   public Runnable refreshTask;
   /**
    * Static copy of the temperature setting; 4 is also the default used when statusStore has no
    * value.
    */
   public static int tempSetting = 4;
   /**
    * Persistent int cache named after the class with 32 slots; slot 1 holds the temperature
    * setting.
    */
   public PrefIntStringCache statusStore;
   public final int moduleType;

   public ClimateModule9() {
      this.moduleType = 1;
      this.lastCode = 0;
      this.codeMap = new int[][]{
         {1, 7}, {2, 8}, {3, 4}, {4, 3},
         {5, 2}, {6, 12}, {7, 18}, {8, 26},
         {9, 13}, {16, 5}, {17, 54}, {18, 0},
         {19, 24}, {20, 18}, {21, 7}, {22, 8}
      };
      this.countdown = 0;
      // Runs on ChannelTable's event bus. It queues tickTask and resets countdown, so a new event
      // restarts a burst rather than stacking a second one.
      this.startTask = new Runnable() {
         @Override
         public void run() {
            CanbusKeys.addToQueue(tickTask);
            countdown = 5;
         }
      };
      this.tickTask = new Runnable() {
         @Override
         public void run() {
            // Decrements before testing, so from 5 the burst sends on four runs (countdown 4, 3,
            // 2, 1) and the fifth run removes the task and rearms the count. While ACC is on, each
            // of those runs also re-applies the stored temperature setting.
            countdown--;
            if (countdown > 0) {
               CanSender.sendMcuData(227, 129, 1, DataState.accOn);
               if (DataState.accOn == 1) {
                  setTempSetting(statusStore.loadInt(1, 4));
               }
            } else {
               CanbusKeys.removeFromQueue(tickTask);
               countdown = 5;
            }

         }
      };
      // Maps AppState.phoneState to a code: 0 gives 15, 3 gives 2, 4 gives 1, 5 gives 3, and any
      // other state sends 0. It is registered on both the phone-state and number notifiers, so it
      // runs on either change.
      this.sendCodesTask = new Runnable() {
         @Override
         public void run() {
            int code = 0;
            switch (AppState.phoneState) {
               case 0:
                  code = 15;
                  break;
               case 3:
                  code = 2;
                  break;
               case 4:
                  code = 1;
                  break;
               case 5:
                  code = 3;
            }

            CanSender.sendMcuData(227, -120, 2, 0, code);
         }
      };
      this.lastMinute = -1L;
      this.last24Hour = -1;
      // Runs from CanbusFactory's J queue. It sends date and time only when the time slot or the
      // 12/24-hour mode changed, not on every run, and then reports the audio source when
      // lastSource matches one of two values.
      this.timeSyncTask = new Runnable() {
         @Override
         public void run() {
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            // Integer division buckets the time into 6000 ms slots: 12000 ms and 17999 ms both
            // give slot 2, so runs inside one slot send nothing.
            long timeSlot = now.toMillis(false) / 6000L;
            // DateFormat.is24HourFormat gives true for 24-hour mode, which is encoded as 0.
            int hour12 = DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1;
            if (lastMinute != timeSlot || last24Hour != hour12) {
               lastMinute = timeSlot;
               last24Hour = hour12;
               byte hour = (byte)now.hour;
               byte minute = (byte)now.minute;
               // Time.month is 0-based, hence the +1.
               CanSender.sendMcuData(227, -123, 7, (byte)now.year - 2000, (byte)(now.month + 1), (byte)now.monthDay, hour, minute, 0, 0);
            }

            // Any other source sends no source frame.
            if (CanBusState.lastSource == 14221766) {
               CanSender.sendMcuData(227, -18, 1, 1);
            } else if (CanBusState.lastSource == 14287302) {
               CanSender.sendMcuData(227, -18, 1, 2);
            }

         }
      };
      // Resends alarm settings; onInit runs it once through the CanbusKeys queue and again on each
      // AudioSettings change.
      this.refreshTask = new Runnable() {
         @Override
         public void run() {
            ControlHub.sendAlarmSettings();
         }
      };
      // onInit registers the store and onRelease releases it.
      this.statusStore = new PrefIntStringCache(this.getClass().getSimpleName(), 32);
   }

   @Override
   public void onInit() {
      this.statusStore.register();
      ChannelTable.eventBus.register(this.startTask, 1);
      this.settings.packageNames = new String[]{"com.valdetra.canbus"};
      this.settings.inputMode = 1;
      this.settings.outputMode = 1;
      this.settings.priority = 0;
      this.settings.variant = 0;
      this.settings.initialState = 1;
      // Configuration.ORIENTATION_PORTRAIT is 1, so portrait starts with initialState 0 and
      // landscape with 1.
      if (App.getInstance().getResources().getConfiguration().orientation == 1) {
         this.settings.initialState = 0;
      }

      AudioSettings.listeners.register(this.refreshTask, 1);
      // Queued once here so alarm settings go out at start-up, not only after the first audio
      // change.
      CanbusKeys.addToQueue(this.refreshTask);
      CanbusFactory.addToQueueJ(this.timeSyncTask);
      BtNotifiers.phoneStateNotifier.register(this.sendCodesTask, 1);
      BtNotifiers.numberNotifier.register(this.sendCodesTask, 1);
      // The list includes 33–39, 41 and 42, which onSwitchCommand handles; the other codes fall
      // through its switch with no action.
      this.settings.supportedCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 55, 56};
   }

   @Override
   public void sendValues(int cmd, int[] ints, float[] floats, String[] strings) {
      switch (cmd) {
         case 0:
            if (ints[0] != 23) {
               CanSender.sendMcuData(227, 198, 2, ints[0], ints[1]);
            } else {
               this.setTempSetting(ints[1]);
            }
            break;
         case 1:
            CanSender.sendMcuData(227, 144, 1, ints[0]);
            break;
         case 2:
            CanSender.sendMcuData(227, 139, 2, ints[0], ints[1]);
            break;
         case 1003:
            SystemServices.getSettingsStore().log(LogType.CANBUS, "FinalCanbus.C_CHANGE_PANORAMA ====  " + ints[0]);
            if (ints.length > 0) {
               CanSender.sendMcuData(227, -116, 1, 4);
            }
            break;
         case 1005:
            SystemServices.getSettingsStore().log(LogType.CANBUS, "FinalCanbus.C_CAMERA_MODE ====  " + ints[0]);
            CanSender.sendMcuData(227, -116, 1, ints[0]);
            int cameraMode = ints[0];
      }

   }

   @Override
   public ModuleData queryState(int cmd, int[] ints, float[] floats, String[] strings) {
      // No state is answered through queries; callers get null for every cmd.
      return null;
   }

   @Override
   public void onSwitchCommand(int[] data) {
      if (data != null && data.length >= 2) {
         int cmdCode = data[0];
         
         SystemServices.getSettingsStore().log(LogType.CANBUS, "Air codeCmd = " + data[0] + "      value = " + data[1]);
         switch (cmdCode) {
            case 33: // 0x21
               if (data[1] == 0) {
                  if (CanBusState.slotValues[10] == 1) {
                     this.sendKeyPulse(1);
                  }
               } else if (CanBusState.slotValues[10] == 0) {
                  this.sendKeyPulse(1);
               }
               break;
               
            case 34: // 0x22
               if (data[1] == 0) {
                  if (CanBusState.slotValues[11] == 1) {
                     this.sendKeyPulse(11);
                  }
               } else if (CanBusState.slotValues[11] == 0) {
                  this.sendKeyPulse(11);
               }
               break;
               
            case 35: // 0x23
               if (data[1] == 0) {
                  if (CanBusState.slotValues[13] == 1) {
                     this.sendKeyPulse(16);
                  }
               } else if (CanBusState.slotValues[13] == 0) {
                  this.sendKeyPulse(16);
               }
               break;
            case 36: // 0x24
               if (data[1] == 0) {
                  if (CanBusState.slotValues[65] == 1) {
                     this.sendKeyPulse(8);
                  }
               } else if (CanBusState.slotValues[65] == 0) {
                  this.sendKeyPulse(8);
               }
               break;
            case 37: // 0x25
               if (data[1] == 0) {
                  if (CanBusState.slotValues[16] == 1) {                     
                     this.sendKeyPulse(9);
                  }
               } else if (CanBusState.slotValues[16] == 0) {
                  this.sendKeyPulse(9);
               }
               break;
            case 38: // 0x26
               // Unlike 33–37, only the exact values 0 and 1 act here; any other value sends
               // nothing.
               if (data[1] == 1) {
                  if (CanBusState.slotValues[12] == 0) {
                     this.sendKeyPulse(12);
                  }
               } else if (data[1] == 0 && CanBusState.slotValues[12] == 1) {
                  this.sendKeyPulse(12);
               }
               break;
            case 39: // 0x27
               // -1 and -2 select two keys; any other value is ignored.
               if (data[1] == -1) {
                  this.sendKeyPulse(7);
               } else if (data[1] == -2) {
                  this.sendKeyPulse(6);
               }
               break;
            
            case 41: // 0x29
               // Values 0 and 1 pick one of two keys; the same pattern holds for 42.
               if (data[1] == 0) {
                  this.sendKeyPulse(2);
               } else if (data[1] == 1) {
                  this.sendKeyPulse(3);
               }
               break;
            case 42: // 0x2A
               if (data[1] == 0) {
                  this.sendKeyPulse(4);
               } else if (data[1] == 1) {
                  this.sendKeyPulse(5);
               }
         }
      }
   }
   
   
   
   @Override
   public void parseFrame(byte[] data, int offset, int length) {
      byte flags;
      if (data[offset] == 2) {
         byte keyCode = data[offset + 2];
         byte keyState = data[offset + 3];
         this.lastCode = keyCode & 255;
         int index = 0;

         // When no row matches, index ends equal to codeMap.length, which the press branch uses to
         // skip sending. tableIndex changes only on a match with a nonzero code.
         for(; index < this.codeMap.length; ++index) {
            if (this.lastCode == this.codeMap[index][0]) {
               if (this.lastCode != 0) {
                  this.tableIndex = index;
               }
               break;
            }
         }

         // Codes 21 and 22 are step keys. The state byte is a count, so a state of 3 for code 21
         // sends key 7 down three times and then one release.
         switch (this.lastCode) {
            case 21:
               // repeat the key once per step, then release
               for(int count = 0; count < (keyState & 255); ++count) {
                  CanbusKeys.sendKey(7, 0);
               }

               CanbusKeys.sendKey(7, 1);
               break;
            case 22:
               for(int count = 0; count < (keyState & 255); ++count) {
                  CanbusKeys.sendKey(8, 0);
               }

               CanbusKeys.sendKey(8, 1);
               break;
            default:
               // State 1 is a press and sends the matched key down; state 0 is a release and sends
               // the remembered key up, then clears tableIndex. Example: code 3 pressed maps to
               // row 2 and key 4 goes down, and the next release sends key 4 up.
               if ((keyState & 255) == 1) {
                  if (index < this.codeMap.length) {
                     CanbusKeys.sendKey(this.codeMap[index][1], 0);
                  }
               } else if ((keyState & 255) == 0) {
                  if (this.tableIndex < this.codeMap.length && this.tableIndex != 255) {
                     CanbusKeys.sendKey(this.codeMap[this.tableIndex][1], 1);
                  }
                  this.tableIndex = 255;
               }
         }
      } else if (data[offset] == 3) {
         CanbusFactory.sendParam(10, new int[]{data[offset + 2] >> 7 & 1});
         CanbusFactory.sendParam(11, data[offset + 2] >> 6 & 1);
         CanbusFactory.sendParam(12, data[offset + 2] >> 5 & 1);
         CanbusFactory.sendParam(13, data[offset + 2] >> 4 & 1);
         CanbusFactory.sendParam(14, data[offset + 2] >> 3 & 1);
         CanbusFactory.sendParam(53, data[offset + 2] >> 2 & 1);
         CanbusFactory.sendParam(65, data[offset + 2] >> 1 & 1);
         CanbusFactory.sendParam(16, data[offset + 2] >> 0 & 1);
         CanbusFactory.sendParam(29, new int[]{data[offset + 7] >> 4 & 3});
         CanbusFactory.sendParam(30, data[offset + 7] >> 0 & 3);
         CanbusFactory.sendParam(18, new int[]{data[offset + 3] >> 7 & 1});
         CanbusFactory.sendParam(19, data[offset + 3] >> 6 & 1);
         CanbusFactory.sendParam(20, data[offset + 3] >> 5 & 1);
         CanbusFactory.sendParam(21, data[offset + 3] & 15);
         // When this persisted property is true, bytes 4 and 5 are swapped between slots 27 and
         // 28. In both layouts, raw 0 becomes -2, raw 32 becomes -3, and any other value passes
         // through unsigned.
         if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
            if ((data[offset + 4] & 255) == 0) {
               CanbusFactory.sendParam(28, -2);
            } else if ((data[offset + 4] & 255) == 32) {
               CanbusFactory.sendParam(28, -3);
            } else {
               CanbusFactory.sendParam(28, data[offset + 4] & 255);
            }

            if ((data[offset + 5] & 255) == 0) {
               CanbusFactory.sendParam(27, -2);
            } else if ((data[offset + 5] & 255) == 32) {
               CanbusFactory.sendParam(27, -3);
            } else {
               CanbusFactory.sendParam(27, data[offset + 5] & 255);
            }
         } else {
            if ((data[offset + 4] & 255) == 0) {
               CanbusFactory.sendParam(27, -2);
            } else if ((data[offset + 4] & 255) == 32) {
               CanbusFactory.sendParam(27, -3);
            } else {
               CanbusFactory.sendParam(27, data[offset + 4] & 255);
            }

            if ((data[offset + 5] & 255) == 0) {
               CanbusFactory.sendParam(28, -2);
            } else if ((data[offset + 5] & 255) == 32) {
               CanbusFactory.sendParam(28, -3);
            } else {
               CanbusFactory.sendParam(28, data[offset + 5] & 255);
            }
         }
      } else if (data[offset] == 4) {
         // Type 4: byte 2, byte 6 and bit fields of bytes 3, 4, 5 and 7 fill slots 98–115.
         CanbusFactory.sendParam(98, data[offset + 2] & 255);
         CanbusFactory.sendParam(99, new int[]{data[offset + 3] >> 0 & 1});
         CanbusFactory.sendParam(100, data[offset + 3] >> 1 & 1);
         CanbusFactory.sendParam(101, data[offset + 3] >> 2 & 1);
         CanbusFactory.sendParam(102, new int[]{data[offset + 5] >> 0 & 15});
         CanbusFactory.sendParam(103, data[offset + 6] & 255);
         CanbusFactory.sendParam(104, new int[]{data[offset + 7] >> 7 & 1});
         CanbusFactory.sendParam(105, data[offset + 7] >> 6 & 1);
         CanbusFactory.sendParam(106, data[offset + 7] >> 4 & 3);
         CanbusFactory.sendParam(107, data[offset + 3] >> 6 & 1);
         CanbusFactory.sendParam(108, data[offset + 3] >> 5 & 1);
         CanbusFactory.sendParam(109, new int[]{data[offset + 4] >> 2 & 3});
         CanbusFactory.sendParam(110, data[offset + 4] >> 1 & 1);
         CanbusFactory.sendParam(111, data[offset + 4] >> 0 & 1);
         CanbusFactory.sendParam(112, data[offset + 5] >> 7 & 1);
         CanbusFactory.sendParam(113, data[offset + 5] >> 4 & 3);
         CanbusFactory.sendParam(114, data[offset + 7] >> 3 & 1);
         CanbusFactory.sendParam(115, data[offset + 7] >> 0 & 7);
      } else if (data[offset] == 6) {
         // Type 6: bits 6 and 7 of byte 2 fill slots 1 and 2, and swap places when reverseFlag is
         // nonzero.
         flags = data[offset + 2];
         if (CanBusState.reverseFlag == 0) {
            CanbusFactory.sendParam(1, flags >> 6 & 1);
            CanbusFactory.sendParam(2, flags >> 7 & 1);
         } else {
            CanbusFactory.sendParam(1, flags >> 7 & 1);
            CanbusFactory.sendParam(2, flags >> 6 & 1);
         }

         CanbusFactory.sendParam(3, flags >> 4 & 1);
         CanbusFactory.sendParam(4, flags >> 5 & 1);
         CanbusFactory.sendParam(5, flags >> 3 & 1);
      } else if (data[offset] == 10) {
         // Type 10: steering angle from bytes 3 and 4; the flag passed is 1 when bit 0 of byte 2
         // is clear and 0 when it is set.
         CanbusFactory.sendSteerAngleBytes(data[offset + 3], data[offset + 4], (data[offset + 2] & 1) != 1 ? 1 : 0, 5408);
      } else if (data[offset] == 125) {
         // Type 125 acts only for subtype 1. Bits 3 and 4 of byte 3 drive the dimmer, and the
         // unsigned byte is broadcast to widgets under item 11.
         if ((data[offset + 2] & 255) == 1) {
            int lightFlags = data[offset + 3];
            ControlHub.dimmerCanbus(lightFlags >> 3 & 1, lightFlags >> 4 & 1, 0);
            BroadcastSlotTable.dispatchStateChanged(CanBusState.widgetSlots, 1049, new int[]{11, data[offset + 3] & 255}, null, null);
         }
      } else if (data[offset] == 127) {
         // Type 127: the bytes after the two-byte header are decoded with the platform default
         // charset and set as the display name.
         CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
      } else if (data[offset] == 34) {
         // Type 34: four seat-vent levels, each passed through ControlHub.decodeLevel.
         MainControl.setSeatVentFrontLeft(ControlHub.decodeLevel(data[offset + 2] & 255));
         MainControl.setSeatVentFrontRight(ControlHub.decodeLevel(data[offset + 3] & 255));
         MainControl.setSeatVentRearLeft(ControlHub.decodeLevel(data[offset + 4] & 255));
         MainControl.setSeatVentRearRight(ControlHub.decodeLevel(data[offset + 5] & 255));
      } else if (data[offset] == 35) {
         // Type 35: seat heat levels. All four zero hides the popup. Otherwise the popup shows
         // only when some level differs from the previous frame and touchMode is 0, with a 4-step
         // timeout task queued.
         int frontLeft = data[offset + 2] & 255;
         int frontRight = data[offset + 3] & 255;
         int rearLeft = data[offset + 4] & 255;
         int rearRight = data[offset + 5] & 255;
         if (frontLeft == 0 && frontRight == 0 && rearLeft == 0 && rearRight == 0) {
            MainControl.setSeatHeatPopup(0);
         } else if ((ControlHub.lastSeatHeatFrontLeft != frontLeft || ControlHub.lastSeatHeatFrontRight != frontRight
               || ControlHub.lastSeatHeatRearLeft != rearLeft || ControlHub.lastSeatHeatRearRight != rearRight)
               && DataState.touchMode == 0) {
            // show the popup only when a level changed
            MainControl.setSeatHeatPopup(1);
            ControlHub.popupCountdown = 4;
            CanbusKeys.addToQueue(ControlHub.popupTimeoutTask);
         }

         // Saved after the comparison, so the next frame is compared against this one.
         ControlHub.lastSeatHeatFrontLeft = frontLeft;
         ControlHub.lastSeatHeatFrontRight = frontRight;
         ControlHub.lastSeatHeatRearLeft = rearLeft;
         ControlHub.lastSeatHeatRearRight = rearRight;
         MainControl.setSeatHeatFrontLeft(ControlHub.decodeLevel(data[offset + 2] & 255));
         MainControl.setSeatHeatFrontRight(ControlHub.decodeLevel(data[offset + 3] & 255));
         MainControl.setSeatHeatRearLeft(ControlHub.decodeLevel(data[offset + 4] & 255));
         MainControl.setSeatHeatRearRight(ControlHub.decodeLevel(data[offset + 5] & 255));
      } else if (data[offset] == 36) {
         // Type 36: any nonzero byte 2 means reverse is on.
         if (data[offset + 2] != 0) {
            CanbusFactory.setArmBackCar(1);
         } else {
            CanbusFactory.setArmBackCar(0);
         }
      }

   }

   @Override
   public void onRelease() {
      this.statusStore.release();
      ChannelTable.eventBus.unregister(this.startTask);
      CanbusKeys.removeFromQueue(this.tickTask);
      AudioSettings.listeners.unregister(this.refreshTask);
      CanbusKeys.removeFromQueue(this.refreshTask);
      CanbusFactory.removeFromQueueJ(this.timeSyncTask);
      BtNotifiers.phoneStateNotifier.unregister(this.sendCodesTask);
      BtNotifiers.numberNotifier.unregister(this.sendCodesTask);
   }

   @Override
   public void registerCallbackWithMask(Request callback, int index, int mask) {
      // Indexes 0 to 116 replay the current slot value to the callback; other indexes send
      // nothing.
      if (index >= 0 && index < 117) {
         BroadcastSlotTable.sendInts(callback, index, CanBusState.slotValues[index]);
      }

   }

   /**
    * Sends a press with value 1, sleeps 100 ms on the calling thread, then sends a release with
    * value 0.
    */
   public final void sendKeyPulse(int key) {
      CanSender.sendMcuData(227, -117, 2, key, 1);
      SystemController.sleepQuietly(100L);
      CanSender.sendMcuData(227, -117, 2, key, 0);
   }

   /**
    * Publishes the value to slot 116, sends it to the MCU as item 23, and updates the static copy.
    * The store is written only when the value differs from the stored one, which defaults to 4.
    */
   public final void setTempSetting(int value) {
      CanbusFactory.sendParam(116, value);
      CanSender.sendMcuData(227, 198, 2, 23, value);
      tempSetting = value;
      int stored = this.statusStore.loadInt(1, 4);
      if (stored != tempSetting) {
         this.statusStore.setCachedInt(1, tempSetting);
      }

   }
}
