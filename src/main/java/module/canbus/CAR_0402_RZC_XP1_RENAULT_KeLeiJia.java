/*
 * Links one car's CAN frames to the head unit in both directions. onHandle decodes incoming frames
 * by command byte into parameter updates, radar and light displays, key presses and app switches.
 * cmd, sendCommand, saveParams and sendString turn requests into ToolkitDev.writeMcu calls. onInit
 * reads CanBusState.lockState and lastSource once to pick settings and layout codes, loads two
 * cached parameters, and registers the runnables with event notifiers, ControlHub.CanbusKeys and
 * CanbusFactory queues; onRelease removes each of them. The runnables and onHandle share instance
 * counters and flags, plus the static savedParam1, savedParam2 and lastStatusCode.
 */
package module.canbus;

import module.bt.EventBt;
import app.canbus.*;

import util.ModuleCallbackList;

import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.ControlHub;
import app.ObjApp;
import app.device.DeviceState;
import module.radio.EventRadio;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.bt.DataBt;
import util.log.LogType;
import util.HandlerRemove;
import util.NotifyEvent;
import util.SharedPreferencesHelper;

public class CAR_0402_RZC_XP1_RENAULT_KeLeiJia extends BaseModule {
   /**
    * Static, so saveParams and the resend in sendStatusRunnable read the same copy; onInit
    * overwrites it from the cache each time it runs.
    */
   public static int savedParam1;
   public static int savedParam2;
   /**
    * Being static, this value outlives onRelease, so after a later onInit, statusRunnable compares
    * against the app id recorded before rather than starting from 255 again.
    */
   public static int lastStatusCode = 255;
   /**
    * The eight layout fields stay 0 until onInit fills them from the lastSource switch;
    * modeRunnable reads them when choosing the code to send.
    */
   public int layoutMiddle;
   public int layoutBottom;
   public int layoutRight;
   public int layoutLeft;
   public int layoutWidth;
   public int layoutHeight;
   public int layoutIndex;
   /**
    * Holds the keyMap row of the key that is down. Starting at 255 means a release with no earlier
    * press sends nothing, because 255 fails the row bound check in the release branch.
    */
   public int TemCanKey = 255;
   /**
    * Row of KeyCanKeyTable2 matched last. It starts at 0, so a press before any match sends the
    * key in row 0, which is key 8.
    */
   public int TemCanKey2;
   public int layoutTop;
   /**
    * App id to return to when leaving app 12. It stays 255 until a -113 frame with value 1 records
    * a real id, so a return before that requests app 255.
    */
   public int savedStatus = 255;
   /**
    * Unsigned key code from the last command 32 key frame. Both the keyMap lookup and the branch
    * tests on codes 6, 9, 10, 19 and 20 read it.
    */
   public int lastKeyCode = 0;
   /**
    * Each row is a received key code followed by the key code sent for it.
    */
   public int[][] keyMap = new int[][]{{1, 7}, {2, 8}, {3, 3}, {4, 4}, {6, 12}, {7, 2}, {9, 18}, {10, 26}, {11, 13}, {18, 13}, {19, 3}, {20, 4}, {21, 6}, {22, 2}};
   /**
    * Unsigned level code from the last -96 frame, looked up in the first column of
    * KeyCanKeyTable2.
    */
   public int CanKey2 = 0;
   /**
    * Each row is a received level code followed by the key code sent when it is pressed.
    */
   public int[][] KeyCanKeyTable2 = new int[][]{{5, 8}, {6, 7}, {48, 5}, {64, 0}, {96, 29}, {112, 6}, {128, 9}, {130, 63}, {131, 25}};
   /**
    * Holds no state. Each run only calls sendScheduleFrame, so several notifications close
    * together just send the frame several times.
    */
   public Runnable refreshRunnable = new Runnable() {
      @Override
      public void run() {
         ControlHub.CommandPackets.sendScheduleFrame();
      }
   };
   /**
    * Instance field, so a new instance restarts the four-run cycle from 0 instead of continuing an
    * old count.
    */
   public int tickCount = 0;
   /**
    * The lockState switch below runs on every call, independent of tickCount. The lockState
    * command therefore goes out on every run, while the saved parameters go out on every fourth
    * run.
    */
   public Runnable sendStatusRunnable = new Runnable() {
      @Override
      public void run() {
         // tickCount counts 1, 2, 3, 4. On the fourth run it exceeds 3, resets to 0 and resends
         // the saved parameters, so they go out on every fourth run.
         ++CAR_0402_RZC_XP1_RENAULT_KeLeiJia.this.tickCount;
         if (CAR_0402_RZC_XP1_RENAULT_KeLeiJia.this.tickCount > 3) {
            CAR_0402_RZC_XP1_RENAULT_KeLeiJia.this.tickCount = 0;
            // Reads savedParam1 and savedParam2 at the moment of sending, so a saveParams call
            // between runs changes what the next resend carries.
            ToolkitDev.writeMcu(227, 221, 2, savedParam1, savedParam2);
         }

         // Each group of lockState values selects the last byte of one command. The final two
         // groups send a three-byte payload instead of two. Any lockState not listed sends
         // nothing.
         switch(CanBusState.lockState) {
            case 10:
            case 17:
            case 18:
            case 25:
            case 31:
            case 34:
            case 55:
            case 61:
            case 64:
            case 67:
            case 70:
            case 73:
            case 76:
            case 79:
            case 82:
            case 85:
            case 88:
            case 95:
            case 96:
            case 103:
            case 105:
            case 107:
            case 110:
            case 116:
            case 119:
            case 122:
            case 125:
            case 128:
            case 131:
            case 135:
            case 138:
               // This first group sends 16 then 0. The second group sends 16 then 1, and the third
               // sends 16 then 2.
               ToolkitDev.writeMcu(227, 238, 2, 16, 0);
               break;
            case 11:
            case 15:
            case 20:
            case 26:
            case 32:
            case 56:
            case 62:
            case 65:
            case 68:
            case 71:
            case 74:
            case 77:
            case 80:
            case 83:
            case 86:
            case 89:
            case 97:
            case 98:
            case 108:
            case 111:
            case 117:
            case 120:
            case 123:
            case 126:
            case 136:
               ToolkitDev.writeMcu(227, 238, 2, 16, 1);
               break;
            case 12:
            case 16:
            case 21:
            case 27:
            case 33:
            case 57:
            case 63:
            case 66:
            case 69:
            case 72:
            case 75:
            case 78:
            case 81:
            case 84:
            case 87:
            case 90:
            case 99:
            case 100:
            case 104:
            case 109:
            case 112:
            case 118:
            case 121:
            case 124:
            case 127:
            case 137:
               ToolkitDev.writeMcu(227, 238, 2, 16, 2);
               break;
            // Unlike the groups above, lockStates 58, 59, 60, 91 and 113 to 115 each have their
            // own last byte. For example, 60 sends 19 and 91 sends 18.
            case 58:
               ToolkitDev.writeMcu(227, 238, 2, 16, 16);
               break;
            case 59:
               ToolkitDev.writeMcu(227, 238, 2, 16, 17);
               break;
            case 60:
               ToolkitDev.writeMcu(227, 238, 2, 16, 19);
               break;
            case 91:
               ToolkitDev.writeMcu(227, 238, 2, 16, 18);
               break;
            case 113:
               ToolkitDev.writeMcu(227, 238, 2, 16, 32);
               break;
            case 114:
               ToolkitDev.writeMcu(227, 238, 2, 16, 33);
               break;
            case 115:
               ToolkitDev.writeMcu(227, 238, 2, 16, 34);
               break;
            case 93:
            case 129:
            case 132:
            case 139:
               ToolkitDev.writeMcu(227, 238, 3, 16, 1, 1);
               break;
            case 106:
            case 130:
            case 133:
            case 140:
               ToolkitDev.writeMcu(227, 238, 3, 16, 1, 2);
               break;
            default:
               break;
         }

      }
   };
   /**
    * Shared between onHandle and checkSeatRunnable. A new active seat frame does not clear it, so
    * a pending countdown still reaches 0 and presses key 6 if the seat screen is on top.
    */
   public int delayCounter = 0;
   /**
    * Seat activity flag from the previous command 115 frame, 0 or 1. It starts at 0, so the first
    * active frame opens the screen.
    */
   public int lastFlag = 0;
   /**
    * Added to CanbusFactory queue J in onInit and removed in onRelease. Each run decrements
    * delayCounter only while it is positive.
    */
   public Runnable checkSeatRunnable = new Runnable() {
      @Override
      public void run() {
         // delayCounter is set to 3 when seat activity stops. On the run where it reaches 0, the
         // seat screen, if it is still on top, gets a press and release of key 6. A value of 0
         // keeps this idle.
         if (CAR_0402_RZC_XP1_RENAULT_KeLeiJia.this.delayCounter > 0) {
            --CAR_0402_RZC_XP1_RENAULT_KeLeiJia.this.delayCounter;
            // Compares against the same class name that launchSeatSettings starts, so the key goes
            // only to that screen and not to whatever replaced it.
            if (CAR_0402_RZC_XP1_RENAULT_KeLeiJia.this.delayCounter == 0 && CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.rzc.keleijia.KeLeiJia_Set_SeatSet")) {
               // State 0 followed by state 1 is the press-then-release pair used for single key
               // taps throughout this class.
               ControlHub.CanbusKeys.sendKey(6, 0);
               ControlHub.CanbusKeys.sendKey(6, 1);
            }
         }

      }
   };
   public int countdown = 5;
   /**
    * Registered on NE_ACC_ON in onInit, so every acc notification posts countdownRunnable to
    * ControlHub.CanbusKeys and restarts the count.
    */
   public Runnable resetRunnable = new Runnable() {
      @Override
      public void run() {
         // countdown is reset after posting, so a countdown already in progress starts over from
         // 5.
         ControlHub.CanbusKeys.post(CAR_0402_RZC_XP1_RENAULT_KeLeiJia.this.countdownRunnable);
         CAR_0402_RZC_XP1_RENAULT_KeLeiJia.this.countdown = 5;
      }
   };
   /**
    * Starting from 5, the runs that leave 4, 3, 2 and 1 each send, so a full cycle gives at most
    * four acc writes before the run that reaches 0 stops it.
    */
   public Runnable countdownRunnable = new Runnable() {
      @Override
      public void run() {
         // Starting from 5, each run that leaves countdown above 0 sends the acc state and, with
         // acc on, a source code. When it reaches 0 it removes itself and restores 5.
         --CAR_0402_RZC_XP1_RENAULT_KeLeiJia.this.countdown;
         if (CAR_0402_RZC_XP1_RENAULT_KeLeiJia.this.countdown > 0) {
            // DataMain.sAccOn is sent as it is, so an acc-off value is also written; only a value
            // of exactly 1 adds the source code.
            ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
            if (DataMain.sAccOn == 1) {
               // These six sources are the same group that onInit uses for its first layout set
               // and that sendCommand routes to command byte 224.
               switch(CanBusState.lastSource) {
                  case 262546:
                     // -30 has the low byte 0xE2. Sources not listed send only the acc state.
                     ToolkitDev.writeMcu(227, -30, 1, 0);
                     break;
                  case 328082:
                     ToolkitDev.writeMcu(227, -30, 1, 1);
                     break;
                  case 393618:
                     ToolkitDev.writeMcu(227, -30, 1, 4);
                     break;
                  case 459154:
                     ToolkitDev.writeMcu(227, -30, 1, 2);
                     break;
                  case 524690:
                     ToolkitDev.writeMcu(227, -30, 1, 3);
                     break;
                  case 590226:
                     ToolkitDev.writeMcu(227, -30, 1, 6);
                     break;
                  default:
                     break;
               }
            }
         } else {
            ControlHub.CanbusKeys.remove(CAR_0402_RZC_XP1_RENAULT_KeLeiJia.this.countdownRunnable);
            CAR_0402_RZC_XP1_RENAULT_KeLeiJia.this.countdown = 5;
         }

      }
   };
   /**
    * Set only by the type 8 branch of command 125. A new instance starts with false, so it
    * forwards command 48 angles again until another type 8 frame arrives.
    */
   public boolean lightsSent = false;
   /**
    * Last unsigned value of command -111, used to detect changes. Because it starts at 0, an
    * initial frame of 0 publishes nothing and presses no key.
    */
   public int lastState = 0;
   /**
    * Added to queue J only when lockState is 134, and removed in onRelease. Each run sends the
    * clock in the device's current time zone.
    */
   public Runnable timeRunnable = new Runnable() {
      @Override
      public void run() {
         Time time = new Time(Time.getCurrentTimezone());
         // Time.hour runs from 0 to 23 whatever the format flag. At 3 pm in 12-hour mode, the hour
         // goes out as 15 with flag 0.
         time.setToNow();
         byte hourFormat;
         // Follows the user's 12-hour or 24-hour setting, read through the application context on
         // every run.
         if (DateFormat.is24HourFormat(App.getInstance())) {
            hourFormat = 1;
         } else {
            hourFormat = 0;
         }

         // The minute is sent before the hour, followed by 1 for 24-hour format or 0 for 12-hour.
         ToolkitDev.writeMcu(227, 200, 4, (byte) time.minute, (byte) time.hour, hourFormat, 0);
      }
   };
   public Runnable sendSeatRunnable = new Runnable() {
      @Override
      public void run() {
         ToolkitDev.writeMcu(227, 144, 2, 125, 10);
      }
   };
   // Cache keys under which the two saved parameters are stored
   public final int param1Key = 1;
   public final int param2Key = 2;
   /**
    * The store is named by getSimpleName, so every instance of this class reads and writes the
    * same two cached values. addTick in onInit pairs with removeTick in onRelease.
    */
   public SharedPreferencesHelper mSph = new SharedPreferencesHelper(this.getClass().getSimpleName(), 32);
   public Runnable statusRunnable = new Runnable() {
      @Override
      public void run() {
         int currentAppId = DataMain.sAppId;
         // The starting value 255 means the first run only records the current app. The command is
         // sent only when the app changes away from 13.
         if (lastStatusCode != currentAppId) {
            // Example: going from app 13 to app 5 sends the command. Going from 5 to 13, or from 5
            // to 7, only records the new id.
            if (currentAppId != 13 && lastStatusCode == 13) {
               ToolkitDev.writeMcu(227, 139, 1, 1);
            }

            lastStatusCode = DataMain.sAppId;
         }

      }
   };
   /**
    * Maps the button mode in DataMain.sMcuAirKeyfunction to one of the layout codes and hands it
    * to sendWithDelay, which sends the press and then the release.
    */
   public Runnable modeRunnable = new Runnable() {
      @Override
      public void run() {
         int code = 0;
         // Button modes 4, 6 and any unknown value send code 0. The codes depend on the layout
         // chosen from lastSource in onInit.
         switch(DataMain.sMcuAirKeyfunction) {
            case 0:
               code = CAR_0402_RZC_XP1_RENAULT_KeLeiJia.this.layoutTop;
               break;
            case 1:
               code = CAR_0402_RZC_XP1_RENAULT_KeLeiJia.this.layoutMiddle;
               break;
            case 2:
               code = CAR_0402_RZC_XP1_RENAULT_KeLeiJia.this.layoutRight;
               break;
            case 3:
               code = CAR_0402_RZC_XP1_RENAULT_KeLeiJia.this.layoutBottom;
               break;
            case 4:
            case 6:
            default:
               break;
            case 5:
               code = CAR_0402_RZC_XP1_RENAULT_KeLeiJia.this.layoutLeft;
               break;
            case 7:
               code = CAR_0402_RZC_XP1_RENAULT_KeLeiJia.this.layoutWidth;
               break;
            case 8:
               code = CAR_0402_RZC_XP1_RENAULT_KeLeiJia.this.layoutHeight;
               break;
            case 9:
               code = CAR_0402_RZC_XP1_RENAULT_KeLeiJia.this.layoutIndex;
         }

         // A run within 100 ms of the previous accepted one is dropped by the canSend check in
         // sendWithDelay.
         CAR_0402_RZC_XP1_RENAULT_KeLeiJia.this.sendWithDelay(code);
      }
   };
   /**
    * Gate for sendWithDelay. It is false from the press until the delayed release has been
    * written.
    */
   public boolean canSend = true;
   /**
    * Registered on both phone number and phone state events, so either kind of change runs the
    * same comparison and may send the caller number through sendString.
    */
   public Runnable sourceRunnable = new Runnable() {
      @Override
      public void run() {
         int sourceType = 0;
         boolean inCall = false;
         // Phone states 3, 4 and 5 count as a call and map to source types 3, 1 and 2. Every other
         // state is type 0.
         switch(DataBt.sPhoneState) {
            case 0:
            case 1:
            case 2:
            case 6:
            default:
               break;
            case 3:
               inCall = true;
               sourceType = 3;
               break;
            case 4:
               inCall = true;
               sourceType = 1;
               break;
            case 5:
               inCall = true;
               sourceType = 2;
         }

         boolean changed = false;
         if (CAR_0402_RZC_XP1_RENAULT_KeLeiJia.this.lastSourceType != sourceType) {
            CAR_0402_RZC_XP1_RENAULT_KeLeiJia.this.lastSourceType = sourceType;
            changed = true;
         }

         // lastPackage is never null, because a null number is stored as "". That lets equals run
         // without a null check.
         if (!CAR_0402_RZC_XP1_RENAULT_KeLeiJia.this.lastPackage.equals(DataBt.sPhoneNumber)) {
            CAR_0402_RZC_XP1_RENAULT_KeLeiJia.this.lastPackage = DataBt.sPhoneNumber;
            // Clearing a number to null does not count as a change. Only a new non-null number
            // triggers a send.
            if (CAR_0402_RZC_XP1_RENAULT_KeLeiJia.this.lastPackage == null) {
               CAR_0402_RZC_XP1_RENAULT_KeLeiJia.this.lastPackage = "";
            } else {
               changed = true;
            }
         }

         // Example: a call in state 4 with number 123 from the start values gives type 1 and a new
         // number, so sendString(1, "123") runs. pendingChange then becomes true and
         // lastSourceType becomes 0. The next notification with the same state sees 0 against 1
         // and sends 123 once more; after that, nothing changes until the state or number does.
         if (changed) {
            // A source type of 0 means no call, so only a change while a call is active sends the
            // number.
            if (CAR_0402_RZC_XP1_RENAULT_KeLeiJia.this.lastSourceType != 0) {
               CAR_0402_RZC_XP1_RENAULT_KeLeiJia.this.sendString(sourceType, CAR_0402_RZC_XP1_RENAULT_KeLeiJia.this.lastPackage);
            }

            // On entering or leaving a call, lastSourceType is forced to 0. The next notification
            // then sees a type change again and resends the number.
            if (CAR_0402_RZC_XP1_RENAULT_KeLeiJia.this.pendingChange != inCall) {
               CAR_0402_RZC_XP1_RENAULT_KeLeiJia.this.pendingChange = inCall;
               CAR_0402_RZC_XP1_RENAULT_KeLeiJia.this.lastSourceType = 0;
            }
         }

      }
   };
   /**
    * Starting at -1 makes the first run always count as a change, even with no call.
    */
   public int lastSourceType = -1;
   /**
    * Records whether the last change happened during a call. It is compared with inCall to detect
    * entering or leaving one.
    */
   public boolean pendingChange = false;
   /**
    * Starts empty, so the first non-empty number counts as a change. An empty DataBt.sPhoneNumber
    * equals it and counts as no change.
    */
   public String lastPackage = "";

   /**
    * Reads CanBusState.lockState and lastSource once. Later changes to them do not alter the
    * settings, keepAlive or layout codes until onInit runs again.
    */
   @Override
   public void onInit() {
      this.mSph.addTick();
      // The default is 0 when nothing is cached, so on a first start the periodic resend carries 0
      // and 0 until saveParams stores real values.
      savedParam1 = this.mSph.get(this.param1Key, 0);
      savedParam2 = this.mSph.get(this.param2Key, 0);
      // refreshRunnable is registered with four notifiers and posted once. onRelease has to remove
      // it from each of them.
      EventRadio.NE_RADIO_FREQ.addNotify(this.refreshRunnable, 1);
      // Kept in a local so the lockState 19 branch below can add statusRunnable to the same app id
      // notifier.
      NotifyEvent channelA = EventMain.NE_APP_ID;
      channelA.addNotify(this.refreshRunnable, 1);
      EventMain.NE_PLAY_TIME.addNotify(this.refreshRunnable, 1);
      EventMain.NE_PLAY_TRACK.addNotify(this.refreshRunnable, 1);
      ControlHub.CanbusKeys.post(this.refreshRunnable);
      // Only acc notifications start countdownRunnable. Nothing else in onInit posts it.
      EventMain.NE_ACC_ON.addNotify(this.resetRunnable, 1);
      // Posted once here. The class itself never posts it again.
      ControlHub.CanbusKeys.post(this.sendStatusRunnable);
      EventBt.NE_PHONE_NUMBER.addNotify(this.sourceRunnable, 1);
      EventBt.NE_PHONE_STATE.addNotify(this.sourceRunnable, 1);
      // checkSeatRunnable is queued for every lockState, because seat frames can arrive whatever
      // the settings group is.
      CanbusFactory.addToQueueJ(this.checkSeatRunnable);
      // Each branch sets the whole settings block. Only two branches touch restoreOnBoot; the rest
      // leave its earlier value in place.
      switch(CanBusState.lockState) {
         // In this group both powerManagementExempt and persistEnabled are 0, which is what sets
         // it apart from the second and third groups.
         case 3:
         case 35:
         case 36:
         case 37:
         case 38:
         case 39:
         case 40:
         case 41:
         case 42:
         case 43:
         case 44:
         case 45:
         case 46:
         case 47:
         case 48:
         case 49:
         case 101:
         case 102:
            this.settings.packages = new String[]{"com.valdetra.canbus"};
            this.settings.enabledOnVersion1 = 1;
            this.settings.enabledOnVersion2 = 1;
            this.settings.activationExempt = 1;
            this.settings.powerManagementExempt = 0;
            this.settings.persistEnabled = 0;
            break;
         // Same values as the third group, except that restoreOnBoot is also set to 1. Several of
         // these lockStates also select command bytes in sendStatusRunnable.
         case 31:
         case 32:
         case 33:
         case 57:
         case 60:
         case 63:
         case 66:
         case 69:
         case 72:
         case 75:
         case 78:
         case 81:
         case 84:
         case 87:
         case 90:
         case 92:
         case 99:
         case 100:
            this.settings.packages = new String[]{"com.valdetra.canbus"};
            this.settings.enabledOnVersion1 = 1;
            this.settings.enabledOnVersion2 = 1;
            this.settings.activationExempt = 1;
            this.settings.powerManagementExempt = 1;
            this.settings.persistEnabled = 1;
            this.settings.restoreOnBoot = 1;
            break;
         // Same values as the second group but without the restoreOnBoot write, so whatever an
         // earlier onInit stored there stays in effect.
         case 18:
         case 20:
         case 21:
         case 25:
         case 26:
         case 27:
         case 30:
         case 34:
         case 93:
         case 103:
         case 104:
         case 105:
         case 106:
         case 107:
         case 108:
         case 109:
         case 110:
         case 111:
         case 112:
         case 113:
         case 114:
         case 115:
         case 116:
         case 117:
         case 118:
         case 119:
         case 120:
         case 121:
         case 122:
         case 123:
         case 124:
         case 125:
         case 126:
         case 127:
         case 128:
         case 129:
         case 130:
         case 131:
         case 132:
         case 133:
         case 135:
         case 136:
         case 137:
         case 138:
         case 139:
         case 140:
            this.settings.packages = new String[]{"com.valdetra.canbus"};
            this.settings.enabledOnVersion1 = 1;
            this.settings.enabledOnVersion2 = 1;
            this.settings.activationExempt = 1;
            this.settings.powerManagementExempt = 1;
            this.settings.persistEnabled = 1;
            break;
         case 19:
            // statusRunnable is registered only for lockState 19, and timeRunnable only for 134.
            // onRelease removes both unconditionally.
            channelA.addNotify(this.statusRunnable, 1);
            // Only lockStates 19 and 134 leave packages null and set enabledOnVersion2,
            // activationExempt and powerManagementExempt to 0.
            this.settings.packages = null;
            this.settings.enabledOnVersion1 = 1;
            this.settings.enabledOnVersion2 = 0;
            this.settings.activationExempt = 0;
            this.settings.powerManagementExempt = 0;
            this.settings.persistEnabled = 0;
            break;
         case 134:
            CanbusFactory.addToQueueJ(this.timeRunnable);
            this.settings.packages = null;
            this.settings.enabledOnVersion1 = 1;
            this.settings.enabledOnVersion2 = 0;
            this.settings.activationExempt = 0;
            this.settings.powerManagementExempt = 0;
            this.settings.persistEnabled = 0;
            break;
         // Any lockState not listed, such as 10, lands here with persistEnabled 0 and
         // restoreOnBoot cleared. keepAlive is then decided by the next switch.
         default:
            this.settings.packages = new String[]{"com.valdetra.canbus"};
            this.settings.enabledOnVersion1 = 1;
            this.settings.enabledOnVersion2 = 1;
            this.settings.activationExempt = 1;
            this.settings.powerManagementExempt = 1;
            this.settings.persistEnabled = 0;
            this.settings.restoreOnBoot = 0;
      }

      // keepAlive is decided separately, so it combines with any branch of the switch above.
      switch(CanBusState.lockState) {
         case 10:
         case 11:
         case 12:
         case 15:
         case 16:
         case 17:
         case 93:
         case 105:
         case 106:
            this.settings.keepAlive = 1;
            break;
         default:
            this.settings.keepAlive = 0;
      }

      // Orientation 1 is Configuration.ORIENTATION_PORTRAIT. This runs after the lockState switch,
      // so it overrides persistEnabled for every lockState.
      if (App.getInstance().getResources().getConfiguration().orientation == 1) {
         this.settings.persistEnabled = 0;
         // The portrait check also decides whether sendSeatRunnable is queued at all; in landscape
         // it never runs.
         CanbusFactory.addToQueueI(this.sendSeatRunnable);
      }

      // The layout codes sent by modeRunnable depend on the source group. The last group covers
      // every source not listed.
      switch(CanBusState.lastSource) {
         // These are the same six sources that countdownRunnable maps to source codes and that
         // sendCommand routes to command byte 224.
         case 262546:
         case 328082:
         case 393618:
         case 459154:
         case 524690:
         case 590226:
            this.layoutTop = 9;
            this.layoutMiddle = 10;
            this.layoutBottom = 3;
            this.layoutRight = 2;
            this.layoutLeft = 19;
            this.layoutWidth = 25;
            this.layoutHeight = 23;
            this.layoutIndex = 1;
            break;
         case 655762:
         case 721298:
         case 786834:
         case 852370:
         case 917906:
         case 983442:
         case 1048978:
         case 6095250:
         case 6881682:
         case 6947218:
            // Here layoutIndex is 0, the same code modeRunnable sends for modes 4 and 6. For this
            // group, mode 9 therefore sends the same code as those modes.
            this.layoutHeight = 1;
            this.layoutLeft = 6;
            this.layoutTop = 12;
            this.layoutMiddle = 11;
            this.layoutBottom = 13;
            this.layoutRight = 14;
            this.layoutWidth = 21;
            this.layoutIndex = 0;
            break;
         default:
            // Every other source uses this set, so a source missing from both lists still gets
            // nonzero codes for all eight modes.
            this.layoutTop = 32;
            this.layoutMiddle = 33;
            this.layoutBottom = 31;
            this.layoutRight = 30;
            this.layoutLeft = 21;
            this.layoutWidth = 19;
            this.layoutHeight = 17;
            this.layoutIndex = 9;
      }

   }

   /**
    * Dispatches requests by id. Ids 0 and 2 pass both values to sendCommand and saveParams, ids 1
    * and 3 write command bytes 131 and 144 directly, and id 1005 picks a camera mode.
    */
   @Override
   public void cmd(int id, int[] ints, float[] floats, String[] strings) {
      switch(id) {
         case 0:
            // Cases 0 and 2 read ints[0] and ints[1] unchecked, so callers must pass at least two
            // values. Cases 1 and 3 ignore shorter arrays.
            this.sendCommand(ints[0], ints[1]);
            // The command byte that sendCommand writes depends on lastSource, so the same request
            // goes out differently for each source group.
            break;
         case 1:
            // Id 1 writes command byte 131, the same one id 1005 uses with the first value fixed
            // at 176.
            if (this.hasLength(ints, 2)) {
               ToolkitDev.writeMcu(227, 131, 2, ints[0], ints[1]);
            }
            break;
         case 2:
            this.saveParams(ints[0], ints[1]);
            break;
         case 3:
            if (this.hasLength(ints, 2)) {
               ToolkitDev.writeMcu(227, 144, 2, ints[0], ints[1]);
            }
            break;
         default:
            // An empty array is ignored. Modes other than 1, 2 and 3 send the value for mode 1.
            if (id == 1005) {
               if (ints.length > 0) {
                  ObjApp.getMsgView().log(LogType.CANBUS, "FinalCanbus.C_CAMERA_MODE ==  " + ints[0]);
                  int mode = ints[0];
                  if (mode == 1) {
                     // Example: ints {2} writes 131 with 176 and 4. Any value outside 1 to 3, such
                     // as 0 or 7, writes 176 and 1, the same as mode 1.
                     ToolkitDev.writeMcu(227, 131, 2, 176, 2);
                  } else if (mode == 2) {
                     ToolkitDev.writeMcu(227, 131, 2, 176, 4);
                  } else if (mode == 3) {
                     ToolkitDev.writeMcu(227, 131, 2, 176, 3);
                  } else {
                     ToolkitDev.writeMcu(227, 131, 2, 176, 1);
                  }
               }
            }
      }

   }

   /**
    * Each branch reads fixed offsets from start, so the caller must pass a frame long enough for
    * that command. Only command 127 uses length; the others ignore it.
    */
   @Override
   public void onHandle(byte[] data, int start, int length) {
      // data[start] is the command and the payload starts at start + 2. Byte values above 127
      // appear as negatives here: -127 is 0x81 and -96 is 0xA0.
      byte command = data[start];
      // Set only by the command 115 branch. Every other command leaves it at 0.
      int seatActive = 0;
      switch(command) {
         case -127: {
            // Each pair is big-endian: the first byte is the high byte. 0x01, 0x2C gives 300.
            CanbusFactory.sendParam(132, (data[start + 2] & 255) << 8 | data[start + 3] & 255);
            CanbusFactory.sendParam(133, (data[start + 4] & 255) << 8 | data[start + 5] & 255);
            // Bit 0 of byte 8 becomes bit 16, giving a 17-bit value. Bytes 0x12, 0x34 and 0x01
            // give 0x11234, which is 70196.
            int high = (data[start + 8] & 1) << 16 | (data[start + 6] & 255) << 8;
            CanbusFactory.sendParam(134, new int[]{data[start + 7] & 255 | high});
            break;
         }
         case -126: {
            // Three big-endian pairs go to params 217 to 219. For example, 0x00 then 0x64 gives
            // 100.
            CanbusFactory.sendParam(217, (data[start + 2] & 255) << 8 | data[start + 3] & 255);
            CanbusFactory.sendParam(218, (data[start + 4] & 255) << 8 | data[start + 5] & 255);
            CanbusFactory.sendParam(219, (data[start + 6] & 255) << 8 | data[start + 7] & 255);
            // The fourth pair, bytes 8 and 9 after start, is also big-endian and goes to param
            // 220.
            int index = start + 8;
            int high = (data[index] & 255) << 8;
            CanbusFactory.sendParam(220, new int[]{data[index + 1] & 255 | high});
            break;
         }
         case -113:
            // The current app is saved before switching to app 12, so that a later 0 can return to
            // it. The initial savedStatus is 255.
            if (data[start + 2] == 1) {
               int appId = DataMain.sAppId;
               if (appId != 12) {
                  this.savedStatus = appId;
                  DataMain.sCmd.appId(12);
               }
            } else if (DataMain.sAppId == 12) {
               // A value of 0 outside app 12 does nothing, so repeated 0 frames never switch apps
               // twice.
               DataMain.sCmd.appId(this.savedStatus);
            }
            break;
         case -111: {
            int index = start + 2;
            int state = data[index] & 255;
            int previous = this.lastState;
            // Nothing is sent unless the state changes. A change to nonzero presses key 12 unless
            // DeviceState.mode is 1. A change from 1 to 0 presses it only when mode is 1.
            if (previous != state) {
               if (state != 0) {
                  if (DeviceState.mode != 1) {
                     ControlHub.CanbusKeys.sendKey(12, 0);
                     ControlHub.CanbusKeys.sendKey(12, 1);
                  }
               } else if (previous == 1 && state == 0 && DeviceState.mode == 1) {
                  ControlHub.CanbusKeys.sendKey(12, 0);
                  ControlHub.CanbusKeys.sendKey(12, 1);
               }

               // Param 180 is published only on a change, so identical frames in a row do not
               // republish it.
               CanbusFactory.sendParam(180, data[index] & 255);
               this.lastState = state;
            }
            break;
         }
         case -109:
            // The six payload bytes go unchanged, masked to 0 to 255, to params 191 to 195 and
            // 221.
            CanbusFactory.sendParam(191, data[start + 2] & 255);
            CanbusFactory.sendParam(192, data[start + 3] & 255);
            CanbusFactory.sendParam(193, data[start + 4] & 255);
            CanbusFactory.sendParam(194, data[start + 5] & 255);
            CanbusFactory.sendParam(195, data[start + 6] & 255);
            CanbusFactory.sendParam(221, data[start + 7] & 255);
            break;
         case -96: {
            byte levelCode = data[start + 2];
            byte pressed = data[start + 3];
            this.CanKey2 = levelCode & 255;
            int index = 0;

            // The lookup finds the map row for the received code. If there is no match, TemCanKey2
            // keeps its previous row, so a press repeats the last mapped key. For example, code 48
            // selects row 2 and sends key 5.
            while(index < this.KeyCanKeyTable2.length) {
               if (this.CanKey2 != this.KeyCanKeyTable2[index][0]) {
                  ++index;
                  continue;
               }

               // KeyCanKeyTable2 has no row with 0 in its first column, so this test passes for
               // every row that matches.
               if (this.CanKey2 != 0) {
                  this.TemCanKey2 = index;
               }
               break;
            }

            // Only a value of 1 sends the key pair. Any other value, including 0, sends nothing
            // and leaves TemCanKey2 as set above.
            if ((pressed & 255) == 1) {
               ControlHub.CanbusKeys.sendKey(this.KeyCanKeyTable2[this.TemCanKey2][1], 0);
               ControlHub.CanbusKeys.sendKey(this.KeyCanKeyTable2[this.TemCanKey2][1], 1);
            }
            break;
         }
         case 10:
            // Commands 10 and 16 each forward a single unsigned payload byte, to params 157 and
            // 158.
            CanbusFactory.sendParam(157, data[start + 2] & 255);
            break;
         case 16:
            CanbusFactory.sendParam(158, data[start + 2] & 255);
            break;
         case 32: {
            int index = start + 2;
            // 143 toggles app 12: it switches to 12 or returns to savedStatus. This branch does
            // not update savedStatus.
            if ((data[index] & 255) == 143) {
               int appId = DataMain.sAppId;
               if (appId != 12) {
                  if (appId != 12) {
                     DataMain.sCmd.appId(12);
                  }
               } else if (appId == 12) {
                  // Returns to savedStatus, which is still 255 if no -113 frame has recorded an
                  // app yet.
                  DataMain.sCmd.appId(this.savedStatus);
               }
            } else if (CanBusState.isEnabled()) {
               // Key frames other than 143 are handled only while CanBusState.isEnabled() is true.
               // Otherwise they are dropped without updating lastKeyCode or TemCanKey.
               byte keyCode = data[index];
               byte pressed = data[start + 3];
               this.lastKeyCode = keyCode & 255;
               int keyIndex = 0;

               // keyIndex stays at keyMap.length when the code is not mapped
               while(keyIndex < this.keyMap.length) {
                  if (this.lastKeyCode != this.keyMap[keyIndex][0]) {
                     ++keyIndex;
                     continue;
                  }

                  // keyMap has no row keyed by 0, so every matched row updates TemCanKey.
                  if (this.lastKeyCode != 0) {
                     this.TemCanKey = keyIndex;
                  }
                  break;
               }

               int code = this.lastKeyCode;
               // Codes 6, 9, 10, 19 and 20 are handled by the branches below. For them, the keyMap
               // lookup only updates TemCanKey.
               if (code != 6) {
                  if (code != 9 && code != 10) {
                     if (code != 19) {
                        if (code != 20) {
                           int action = pressed & 255;
                           // For mapped codes, a press sends state 0. The release sends state 1
                           // for the code remembered in TemCanKey, then sets TemCanKey to 255,
                           // meaning no key is held. An unmapped code sends nothing on press.
                           if (action == 1) {
                              // Example: code 7 pressed finds row 5 and sends key 2 with state 0.
                              // Its release then sends key 2 with state 1 through TemCanKey, which
                              // is set back to 255.
                              if (keyIndex < this.keyMap.length) {
                                 ControlHub.CanbusKeys.sendKey(this.keyMap[keyIndex][1], 0);
                              }
                           } else if (action == 0) {
                              int previous = this.TemCanKey;
                              // The bound check keeps the 255 marker, or any stale index, from
                              // reading past the end of keyMap.
                              if (previous < this.keyMap.length && previous != 255) {
                                 ControlHub.CanbusKeys.sendKey(this.keyMap[previous][1], 1);
                              }

                              this.TemCanKey = 255;
                           }
                        } else if ((pressed & 255) == 1) {
                           // lockState 94 routes this key to key 26 while phone state is 3, 4 or
                           // 5.
                           if (CanBusState.lockState == 94) {
                              int phoneState = DataBt.sPhoneState;
                              if (phoneState != 3 && phoneState != 4 && phoneState != 5) {
                                 // Outside phone states 3 to 5, key 4 goes out, the same key every
                                 // other lockState sends.
                                 ControlHub.CanbusKeys.sendKey(4, 0);
                                 ControlHub.CanbusKeys.sendKey(4, 1);
                              } else {
                                 ControlHub.CanbusKeys.sendKey(26, 0);
                                 ControlHub.CanbusKeys.sendKey(26, 1);
                              }
                           } else {
                              ControlHub.CanbusKeys.sendKey(4, 0);
                              ControlHub.CanbusKeys.sendKey(4, 1);
                           }
                        }
                     } else if ((pressed & 255) == 1) {
                        // For lockState 94, only phone state 4 swaps key 3 for key 18. Other
                        // lockStates always send key 3.
                        if (CanBusState.lockState == 94) {
                           if (DataBt.sPhoneState != 4) {
                              ControlHub.CanbusKeys.sendKey(3, 0);
                              ControlHub.CanbusKeys.sendKey(3, 1);
                           } else {
                              ControlHub.CanbusKeys.sendKey(18, 0);
                              ControlHub.CanbusKeys.sendKey(18, 1);
                           }
                        } else {
                           ControlHub.CanbusKeys.sendKey(3, 0);
                           ControlHub.CanbusKeys.sendKey(3, 1);
                        }
                     }
                  } else if ((pressed & 255) == 1) {
                     // Phone states 3 and 5 send key 26; all others send key 18.
                     int phoneState = DataBt.sPhoneState;
                     if (phoneState != 3 && phoneState != 5) {
                        ControlHub.CanbusKeys.sendKey(18, 0);
                        ControlHub.CanbusKeys.sendKey(18, 1);
                     } else {
                        ControlHub.CanbusKeys.sendKey(26, 0);
                        ControlHub.CanbusKeys.sendKey(26, 1);
                     }
                  }
               } else if (CanBusState.lockState == 94) {
                  int action = pressed & 255;
                  if (action == 1) {
                     ControlHub.CanbusKeys.sendKey(0, 0);
                  } else if (action == 0) {
                     ControlHub.CanbusKeys.sendKey(0, 1);
                  }
               } else if ((pressed & 255) == 1) {
                  ControlHub.CanbusKeys.sendKey(12, 0);
                  ControlHub.CanbusKeys.sendKey(12, 1);
               }
            }
            break;
         }
         case 33: {
            int source = CanBusState.lastSource;
            // Sources 65938 and 131474 use a different byte layout, with an extra byte 7 for
            // params 54 and 56.
            if (source != 65938 && source != 131474) {
               // This layout reads five payload bytes, and param 54 comes from bit 7 of the first
               // one.
               int flags = data[start + 2] & 255;
               int lights = data[start + 3] & 255;
               int level = data[start + 4] & 255;
               int first = data[start + 5] & 255;
               int second = data[start + 6] & 255;
               // Param 12 takes two bits, 5 and 4; the others take single bits. Bit 3 of lights is
               // not forwarded.
               CanbusFactory.sendParam(54, flags >> 7 & 1);
               CanbusFactory.sendParam(11, flags >> 6 & 1);
               CanbusFactory.sendParam(12, 3 & flags >> 4);
               CanbusFactory.sendParam(13, flags >> 3 & 1);
               CanbusFactory.sendParam(14, flags >> 2 & 1);
               CanbusFactory.sendParam(16, flags >> 1 & 1);
               CanbusFactory.sendParam(65, flags >> 0 & 1);
               CanbusFactory.sendParam(52, lights >> 7 & 1);
               CanbusFactory.sendParam(71, lights >> 6 & 1);
               CanbusFactory.sendParam(70, lights >> 5 & 1);
               CanbusFactory.sendParam(80, lights >> 4 & 1);
               CanbusFactory.sendParam(20, lights >> 2 & 1);
               CanbusFactory.sendParam(19, lights >> 1 & 1);
               CanbusFactory.sendParam(18, lights >> 0 & 1);
               CanbusFactory.sendParam(21, level & 255);
               // Raw 0, 254 and 255 are forwarded as -1, -2 and -3. Any other value passes
               // unchanged.
               if (first == 0) {
                  CanbusFactory.sendParam(27, -1);
               } else if (first == 254) {
                  CanbusFactory.sendParam(27, -2);
               } else if (first == 255) {
                  CanbusFactory.sendParam(27, -3);
               } else {
                  CanbusFactory.sendParam(27, first);
               }

               if (second == 0) {
                  CanbusFactory.sendParam(28, -1);
               } else if (second == 254) {
                  CanbusFactory.sendParam(28, -2);
               } else if (second == 255) {
                  CanbusFactory.sendParam(28, -3);
               } else {
                  CanbusFactory.sendParam(28, second);
               }

               // Param 204 also receives the whole lights byte, in addition to its individual bits
               // above.
               CanbusFactory.sendParam(204, lights);
            } else {
               // This layout leaves out params 52, 71, 70 and 80. It takes param 54 from bit 5 of
               // byte 7 instead of bit 7 of the first payload byte.
               byte flags = data[start + 2];
               byte lights = data[start + 3];
               byte level = data[start + 4];
               int first = data[start + 5] & 255;
               int second = data[start + 6] & 255;
               byte extra = data[start + 7];
               CanbusFactory.sendParam(204, lights);
               CanbusFactory.sendParam(11, flags >> 6 & 1);
               CanbusFactory.sendParam(12, flags >> 4 & 3);
               CanbusFactory.sendParam(13, flags >> 3 & 1);
               CanbusFactory.sendParam(14, flags >> 2 & 1);
               CanbusFactory.sendParam(16, flags >> 1 & 1);
               CanbusFactory.sendParam(65, flags >> 0 & 1);
               CanbusFactory.sendParam(20, lights >> 2 & 1);
               CanbusFactory.sendParam(19, lights >> 1 & 1);
               CanbusFactory.sendParam(18, lights >> 0 & 1);
               CanbusFactory.sendParam(21, level & 255);
               if (first == 0) {
                  CanbusFactory.sendParam(27, -1);
               } else if (first == 254) {
                  CanbusFactory.sendParam(27, -2);
               } else if (first == 255) {
                  CanbusFactory.sendParam(27, -3);
               } else {
                  CanbusFactory.sendParam(27, first);
               }

               if (second == 0) {
                  CanbusFactory.sendParam(28, -1);
               } else if (second == 254) {
                  CanbusFactory.sendParam(28, -2);
               } else if (second == 255) {
                  CanbusFactory.sendParam(28, -3);
               } else {
                  CanbusFactory.sendParam(28, second);
               }

               CanbusFactory.sendParam(54, extra >> 5 & 1);
               // Param 56 is the top two bits, 6 and 7, of the extra byte. For 0xC0, it gets 3.
               CanbusFactory.sendParam(56, extra >> 6 & 3);
            }
            break;
         }
         case 34:
            if (CanBusState.isEnabled()) {
               // Four rear values in the order Rl, Rml, Rmr, Rr, each passed through encodeStandby
               // before display.
               HandlerMain.radarRl(ControlHub.CommandPackets.encodeStandby(data[start + 2] & 255));
               HandlerMain.radarRml(ControlHub.CommandPackets.encodeStandby(data[start + 3] & 255));
               HandlerMain.radarRmr(ControlHub.CommandPackets.encodeStandby(data[start + 4] & 255));
               HandlerMain.radarRr(ControlHub.CommandPackets.encodeStandby(data[start + 5] & 255));
            }
            break;
         case 35:
            if (CanBusState.isEnabled()) {
               int firstIndex = start + 2;
               int firstValue = data[firstIndex] & 255;
               int secondIndex = start + 3;
               int secondValue = data[secondIndex] & 255;
               int thirdIndex = start + 4;
               int thirdValue = data[thirdIndex] & 255;
               int fourthIndex = start + 5;
               int fourthValue = data[fourthIndex] & 255;
               // All four pressures at 0 clear the popup. The popup opens only when some value
               // differs from the last frame and popups are not blocked.
               if (firstValue == 0 && secondValue == 0 && thirdValue == 0 && fourthValue == 0) {
                  HandlerMain.radar(0);
               } else if ((ControlHub.CommandPackets.RadarFl != firstValue || ControlHub.CommandPackets.RadarFml != secondValue || ControlHub.CommandPackets.RadarFmr != thirdValue || ControlHub.CommandPackets.RadarFr != fourthValue) && DataMain.sHostBackcar == 0) {
                  HandlerMain.radar(1);
                  // Opening the popup also sets radarnum to 4 and posts countdownTask. Both belong
                  // to ControlHub.CommandPackets, which decides what happens after that.
                  ControlHub.CommandPackets.radarnum = 4;
                  ControlHub.CanbusKeys.post(ControlHub.CommandPackets.countdownTask);
               }

               // The stored values are updated after the comparison, so the next frame is compared
               // against this one.
               ControlHub.CommandPackets.RadarFl = firstValue;
               ControlHub.CommandPackets.RadarFml = secondValue;
               ControlHub.CommandPackets.RadarFmr = thirdValue;
               ControlHub.CommandPackets.RadarFr = fourthValue;
               // The displayed values are encoded from the same raw bytes that were just stored,
               // so display and stored fields always agree for this frame.
               HandlerMain.radarFl(ControlHub.CommandPackets.encodeStandby(data[firstIndex] & 255));
               HandlerMain.radarFml(ControlHub.CommandPackets.encodeStandby(data[secondIndex] & 255));
               HandlerMain.radarFmr(ControlHub.CommandPackets.encodeStandby(data[thirdIndex] & 255));
               HandlerMain.radarFr(ControlHub.CommandPackets.encodeStandby(data[fourthIndex] & 255));
            }
            break;
         case 36:
            // Commands 36 and 37 forward four bytes each without the isEnabled check that commands
            // 34 and 35 make.
            HandlerMain.radarRSF(ControlHub.CommandPackets.encodeStandby(data[start + 2] & 255));
            HandlerMain.radarRSMF(ControlHub.CommandPackets.encodeStandby(data[start + 3] & 255));
            HandlerMain.radarRSMB(ControlHub.CommandPackets.encodeStandby(data[start + 4] & 255));
            HandlerMain.radarRSB(ControlHub.CommandPackets.encodeStandby(data[start + 5] & 255));
            break;
         case 37:
            HandlerMain.radarLSF(ControlHub.CommandPackets.encodeStandby(data[start + 2] & 255));
            HandlerMain.radarLSMF(ControlHub.CommandPackets.encodeStandby(data[start + 3] & 255));
            HandlerMain.radarLSMB(ControlHub.CommandPackets.encodeStandby(data[start + 4] & 255));
            HandlerMain.radarLSB(ControlHub.CommandPackets.encodeStandby(data[start + 5] & 255));
            break;
         case 40: {
            int index = start + 2;
            // reverseFlag swaps which of params 1 and 2 receives bit 7 and which receives bit 6.
            if (CanBusState.reverseFlag == 0) {
               CanbusFactory.sendParam(2, new int[]{data[index] >> 7 & 1});
               CanbusFactory.sendParam(1, data[index] >> 6 & 1);
            } else {
               CanbusFactory.sendParam(1, new int[]{data[index] >> 7 & 1});
               CanbusFactory.sendParam(2, data[index] >> 6 & 1);
            }

            // Bits 5, 4, 3 and 2 go to params 4, 3, 5 and 0 whatever reverseFlag is. Bits 1 and 0
            // are not forwarded.
            CanbusFactory.sendParam(4, new int[]{data[index] >> 5 & 1});
            CanbusFactory.sendParam(3, data[index] >> 4 & 1);
            CanbusFactory.sendParam(5, data[index] >> 3 & 1);
            CanbusFactory.sendParam(0, data[index] >> 2 & 1);
            if (CanBusState.isEnabled()) {
               int value = data[start + 3] & 255;
               // 254 and 255 reset the range to 0. Values from 0 to 160 map to value * 10 + 600,
               // so 45 gives 1050. Values from 161 to 253 are ignored.
               if (value != 254 && value != 255) {
                  if (value <= 160) {
                     HandlerMain.tempOut(value * 10 + 600);
                  }
               } else {
                  HandlerMain.tempOut(0);
               }
            }
            break;
         }
         case 48:
            if (CanBusState.isEnabled()) {
               // The angle arrives low byte first but is passed to sendSteerAngleMagnitude15 high
               // byte first, with 5400 as its last argument.
               byte low = data[start + 2];
               byte high = data[start + 3];
               // Once a type 8 frame of command 125 has arrived, lightsSent stays true, and these
               // angle frames are dropped from then on.
               if (!this.lightsSent) {
                  CanbusFactory.sendSteerAngleMagnitude15(high, low, false, 5400);
               }
            }
            break;
         case 61: {
            int index = start + 2;
            // Bit 7 selects the second table. Only entries 3, 4 and 6 differ between the two
            // tables.
            if ((data[index] & 128) == 0) {
               // In both tables, values above 8 in the low seven bits send nothing.
               switch(data[index] & 127) {
                  case 0:
                     ControlHub.CanbusKeys.sendKey(15, 0);
                     ControlHub.CanbusKeys.sendKey(15, 1);
                     break;
                  case 1:
                     ControlHub.CanbusKeys.sendKey(6, 0);
                     ControlHub.CanbusKeys.sendKey(6, 1);
                     break;
                  case 2:
                     ControlHub.CanbusKeys.sendKey(10, 0);
                     ControlHub.CanbusKeys.sendKey(10, 1);
                     break;
                  case 3:
                     ControlHub.CanbusKeys.sendKey(58, 0);
                     ControlHub.CanbusKeys.sendKey(58, 1);
                     break;
                  case 4:
                     ControlHub.CanbusKeys.sendKey(9, 0);
                     ControlHub.CanbusKeys.sendKey(9, 1);
                     break;
                  case 5:
                     ControlHub.CanbusKeys.sendKey(25, 0);
                     ControlHub.CanbusKeys.sendKey(25, 1);
                     break;
                  case 6:
                     ControlHub.CanbusKeys.sendKey(65, 0);
                     ControlHub.CanbusKeys.sendKey(65, 1);
                     break;
                  case 7:
                     ControlHub.CanbusKeys.sendKey(5, 0);
                     ControlHub.CanbusKeys.sendKey(5, 1);
                     break;
                  case 8:
                     ControlHub.CanbusKeys.sendKey(1, 0);
                     ControlHub.CanbusKeys.sendKey(1, 1);
                     break;
                  default:
                     break;
               }
            } else if ((data[index] & 128) != 0) {
               switch(data[index] & 127) {
                  case 0:
                     ControlHub.CanbusKeys.sendKey(15, 0);
                     ControlHub.CanbusKeys.sendKey(15, 1);
                     break;
                  case 1:
                     ControlHub.CanbusKeys.sendKey(6, 0);
                     ControlHub.CanbusKeys.sendKey(6, 1);
                     break;
                  case 2:
                     ControlHub.CanbusKeys.sendKey(10, 0);
                     ControlHub.CanbusKeys.sendKey(10, 1);
                     break;
                  case 3:
                     ControlHub.CanbusKeys.sendKey(1, 0);
                     ControlHub.CanbusKeys.sendKey(1, 1);
                     break;
                  case 4:
                     ControlHub.CanbusKeys.sendKey(55, 0);
                     ControlHub.CanbusKeys.sendKey(55, 1);
                     break;
                  case 5:
                     ControlHub.CanbusKeys.sendKey(25, 0);
                     ControlHub.CanbusKeys.sendKey(25, 1);
                     break;
                  case 6:
                     ControlHub.CanbusKeys.sendKey(12, 0);
                     ControlHub.CanbusKeys.sendKey(12, 1);
                     break;
                  case 7:
                     ControlHub.CanbusKeys.sendKey(5, 0);
                     ControlHub.CanbusKeys.sendKey(5, 1);
                     break;
                  case 8:
                     ControlHub.CanbusKeys.sendKey(1, 0);
                     ControlHub.CanbusKeys.sendKey(1, 1);
                     break;
                  default:
                     break;
               }
            }
            break;
         }
         case 62: {
            int action = data[start + 2] & 255;
            switch(action) {
               case 0: {
                  int index = start + 3;
                  // The low two bits give the direction. For 0x0D, direction is 1 and the step
                  // count is 3, so key 30 gets three presses and one release. A count of 0 sends
                  // only the release.
                  int direction = data[index] & 3;
                  // The upper six bits carry the number of steps
                  if (direction == 1) {
                     for (int step = 0; step < (data[index] >> 2 & 63); step++) {
                        ControlHub.CanbusKeys.sendKey(30, 0);
                     }

                     ControlHub.CanbusKeys.sendKey(30, 1);
                  } else if (direction == 2) {
                     for (int step = 0; step < (data[index] >> 2 & 63); step++) {
                        ControlHub.CanbusKeys.sendKey(31, 0);
                     }

                     ControlHub.CanbusKeys.sendKey(31, 1);
                  }
                  break;
               }
               case 1:
                  ControlHub.CanbusKeys.sendKey(12, 0);
                  ControlHub.CanbusKeys.sendKey(12, 1);
                  break;
               case 2:
                  ControlHub.CanbusKeys.sendKey(25, 0);
                  ControlHub.CanbusKeys.sendKey(25, 1);
                  break;
               // Each pair, such as 16 and 20, differs only in bit 2, so that bit does not change
               // which key is sent.
               case 16:
               case 20:
                  ControlHub.CanbusKeys.sendKey(34, 0);
                  ControlHub.CanbusKeys.sendKey(34, 1);
                  break;
               case 32:
               case 36:
                  ControlHub.CanbusKeys.sendKey(35, 0);
                  ControlHub.CanbusKeys.sendKey(35, 1);
                  break;
               case 48:
               case 52:
                  ControlHub.CanbusKeys.sendKey(32, 0);
                  ControlHub.CanbusKeys.sendKey(32, 1);
                  break;
               case 64:
               case 68:
                  ControlHub.CanbusKeys.sendKey(33, 0);
                  ControlHub.CanbusKeys.sendKey(33, 1);
                  break;
               default:
                  break;
            }
            break;
         }
         case 64:
            // Command 64 forwards one unsigned byte to param 188.
            CanbusFactory.sendParam(188, data[start + 2] & 255);
            break;
         case 65: {
            byte type = data[start + 2];
            if (type == 1) {
               // Type 1 forwards only bit 0 of the byte at start + 5.
               CanbusFactory.sendParam(137, data[start + 5] & 1);
            }

            if (type == 2) {
               int raw = data[start + 14] << 8 & 65280 | data[start + 15] & 255;
               // The raw value is big-endian from bytes 14 and 15 and is divided by 100. 0x1388
               // (5000) gives 50.
               int value = (raw & 65535) / 100;
               CanbusFactory.sendParam(98, new int[]{value});
               // Param 1031 is also set by command 125 type 3, so whichever frame arrives last
               // sets its value.
               CanbusFactory.sendParam(1031, value);
            }

            if (type == 3) {
               byte high = data[start + 3];
               // This is a 16-bit big-endian value from bytes 3 and 4, forwarded without scaling.
               int raw = data[start + 4] & 255 | high << 8 & 65280;
               int value = raw & 65535;
               CanbusFactory.sendParam(99, new int[]{value});
               // Param 1032 is also set by command 125 type 10, so the later of the two frames
               // decides its value.
               CanbusFactory.sendParam(1032, value);
            }
            break;
         }
         case 97:
            // Command 97 forwards five unsigned bytes, and the first goes to param 143 before
            // params 139 to 142.
            CanbusFactory.sendParam(143, data[start + 2] & 255);
            CanbusFactory.sendParam(139, data[start + 3] & 255);
            CanbusFactory.sendParam(140, data[start + 4] & 255);
            CanbusFactory.sendParam(141, data[start + 5] & 255);
            CanbusFactory.sendParam(142, data[start + 6] & 255);
            break;
         case 113: {
            byte first = data[start + 2];
            byte second = data[start + 3];
            byte third = data[start + 4];
            byte fourth = data[start + 5];
            byte fifth = data[start + 6];
            byte sixth = data[start + 7];
            byte seventh = data[start + 8];
            CanbusFactory.sendParam(144, first >> 7 & 1);
            CanbusFactory.sendParam(145, first >> 6 & 1);
            CanbusFactory.sendParam(100, first >> 4 & 3);
            CanbusFactory.sendParam(101, first >> 3 & 1);
            CanbusFactory.sendParam(102, first >> 2 & 1);
            CanbusFactory.sendParam(103, first >> 1 & 1);
            CanbusFactory.sendParam(104, first >> 0 & 1);
            CanbusFactory.sendParam(159, second >> 5 & 7);
            CanbusFactory.sendParam(163, second >> 4 & 1);
            CanbusFactory.sendParam(105, second >> 3 & 1);
            CanbusFactory.sendParam(106, second >> 2 & 1);
            CanbusFactory.sendParam(107, second >> 0 & 3);
            CanbusFactory.sendParam(108, third >> 7 & 1);
            CanbusFactory.sendParam(109, third >> 6 & 1);
            CanbusFactory.sendParam(110, third >> 5 & 1);
            CanbusFactory.sendParam(111, third >> 4 & 1);
            // Bit 3 of the third byte is published twice, to param 112 as an array and to param
            // 162 as a plain value.
            int bit3 = third >> 3 & 1;
            CanbusFactory.sendParam(112, new int[]{bit3});
            CanbusFactory.sendParam(162, bit3);
            CanbusFactory.sendParam(113, third >> 2 & 1);
            CanbusFactory.sendParam(114, third >> 0 & 3);
            CanbusFactory.sendParam(161, fourth & 255);
            CanbusFactory.sendParam(135, fifth & 255);
            CanbusFactory.sendParam(115, sixth & 255);
            CanbusFactory.sendParam(116, seventh & 255);
            int source = CanBusState.lastSource;
            // Sources 65938, 131474 and 590226 carry six extra bytes up to start + 14. Other
            // sources read three extra bytes.
            if (65938 != source && 131474 != source && 590226 != source) {
               if (65938 != source && 1048978 != source && 1376658 != source && 1769874 != source) {
                  byte eighth = data[start + 9];
                  byte ninth = data[start + 10];
                  byte tenth = data[start + 11];
                  CanbusFactory.sendParam(160, eighth >> 7 & 1);
                  CanbusFactory.sendParam(146, eighth >> 6 & 1);
                  CanbusFactory.sendParam(147, eighth >> 5 & 1);
                  CanbusFactory.sendParam(148, eighth >> 4 & 1);
                  CanbusFactory.sendParam(149, eighth >> 3 & 1);
                  CanbusFactory.sendParam(150, eighth >> 0 & 7);
                  CanbusFactory.sendParam(151, ninth >> 0 & 255);
                  CanbusFactory.sendParam(152, tenth >> 7 & 1);
                  CanbusFactory.sendParam(153, tenth >> 4 & 7);
                  CanbusFactory.sendParam(154, 3 & tenth >> 2);
                  CanbusFactory.sendParam(155, tenth >> 1 & 1);
                  CanbusFactory.sendParam(156, tenth >> 0 & 1);
               } else {
                  byte eighth = data[start + 9];
                  byte ninth = data[start + 10];
                  byte tenth = data[start + 11];
                  CanbusFactory.sendParam(160, eighth >> 7 & 1);
                  CanbusFactory.sendParam(146, eighth >> 6 & 1);
                  CanbusFactory.sendParam(147, eighth >> 5 & 1);
                  CanbusFactory.sendParam(148, eighth >> 4 & 1);
                  CanbusFactory.sendParam(149, eighth >> 3 & 1);
                  CanbusFactory.sendParam(150, eighth >> 0 & 7);
                  CanbusFactory.sendParam(151, ninth >> 0 & 255);
                  CanbusFactory.sendParam(152, tenth >> 7 & 1);
                  CanbusFactory.sendParam(153, tenth >> 4 & 7);
                  CanbusFactory.sendParam(154, 3 & tenth >> 2);
                  CanbusFactory.sendParam(155, tenth >> 1 & 1);
                  CanbusFactory.sendParam(156, tenth >> 0 & 1);
               }
            } else {
               byte eighth = data[start + 9];
               byte ninth = data[start + 10];
               byte tenth = data[start + 11];
               byte eleventh = data[start + 12];
               byte twelfth = data[start + 13];
               byte thirteenth = data[start + 14];
               CanbusFactory.sendParam(117, eighth >> 7 & 1);
               CanbusFactory.sendParam(118, eighth >> 6 & 1);
               CanbusFactory.sendParam(119, ninth >> 7 & 1);
               CanbusFactory.sendParam(120, ninth >> 6 & 1);
               CanbusFactory.sendParam(121, ninth >> 5 & 1);
               CanbusFactory.sendParam(122, ninth & 7);
               CanbusFactory.sendParam(123, tenth);
               CanbusFactory.sendParam(124, eleventh >> 7 & 1);
               CanbusFactory.sendParam(125, 3 & eleventh >> 5);
               CanbusFactory.sendParam(126, 15 & eleventh);
               CanbusFactory.sendParam(127, twelfth >> 7 & 1);
               CanbusFactory.sendParam(128, twelfth >> 6 & 1);
               CanbusFactory.sendParam(129, twelfth >> 5 & 1);
               CanbusFactory.sendParam(130, twelfth >> 4 & 1);
               CanbusFactory.sendParam(131, thirteenth & 1);
            }
            break;
         }
         case 114:
            // The selector is in byte 2 and the value in byte 3. Selectors -112 to -101 are 0x90
            // to 0x9B, and -96 to -92 are 0xA0 to 0xA4. Any other selector is ignored.
            switch(data[start + 2]) {
               case -112:
                  CanbusFactory.sendParam(164, data[start + 3] & 255);
                  break;
               case -111:
                  CanbusFactory.sendParam(165, data[start + 3] & 255);
                  break;
               case -110:
                  CanbusFactory.sendParam(166, data[start + 3] & 255);
                  break;
               case -109:
                  CanbusFactory.sendParam(167, data[start + 3] & 255);
                  break;
               case -108:
                  CanbusFactory.sendParam(196, data[start + 3] & 255);
                  break;
               case -107:
                  CanbusFactory.sendParam(197, data[start + 3] & 255);
                  break;
               case -106:
                  CanbusFactory.sendParam(198, data[start + 3] & 255);
                  break;
               case -105:
                  CanbusFactory.sendParam(199, data[start + 3] & 255);
                  break;
               case -104:
                  CanbusFactory.sendParam(200, data[start + 3] & 255);
                  break;
               case -103:
                  CanbusFactory.sendParam(201, data[start + 3] & 255);
                  break;
               case -102:
                  CanbusFactory.sendParam(202, data[start + 3] & 255);
                  break;
               case -101:
                  CanbusFactory.sendParam(203, data[start + 3] & 255);
                  break;
               case -96:
                  CanbusFactory.sendParam(168, data[start + 3] & 255);
                  break;
               case -95:
                  CanbusFactory.sendParam(169, data[start + 3] & 255);
                  break;
               case -94:
                  CanbusFactory.sendParam(170, data[start + 3] & 255);
                  break;
               case -93:
                  CanbusFactory.sendParam(171, data[start + 3] & 255);
                  break;
               case -92:
                  CanbusFactory.sendParam(172, data[start + 3] & 255);
                  break;
               default:
                  break;
            }
            break;
         case 115: {
            int first = start + 2;
            CanbusFactory.sendParam(183, new int[]{data[first] >> 7 & 1});
            CanbusFactory.sendParam(173, data[first] >> 6 & 1);
            CanbusFactory.sendParam(174, data[first] >> 5 & 1);
            CanbusFactory.sendParam(175, data[first] >> 4 & 1);
            CanbusFactory.sendParam(176, data[first] >> 3 & 1);
            CanbusFactory.sendParam(177, data[first] >> 2 & 1);
            CanbusFactory.sendParam(178, data[first] >> 1 & 1);
            CanbusFactory.sendParam(179, data[first] >> 0 & 1);
            int second = start + 3;
            CanbusFactory.sendParam(215, new int[]{data[second] >> 7 & 1});
            CanbusFactory.sendParam(216, data[second] >> 6 & 1);
            // Bits 5 and 4 of the second byte are not forwarded. data[start + 5] and data[start +
            // 6] feed only the seat activity test below.
            CanbusFactory.sendParam(184, data[second] >> 3 & 1);
            CanbusFactory.sendParam(181, data[second] >> 2 & 1);
            CanbusFactory.sendParam(182, data[second] >> 0 & 3);
            int third = start + 4;
            CanbusFactory.sendParam(185, new int[]{data[third] >> 3 & 1});
            CanbusFactory.sendParam(186, data[third] >> 2 & 1);
            CanbusFactory.sendParam(187, data[third] >> 0 & 3);
            CanbusFactory.sendParam(205, data[third] >> 7 & 1);
            CanbusFactory.sendParam(206, data[third] >> 6 & 1);
            CanbusFactory.sendParam(207, data[third] >> 4 & 3);
            int sixth = start + 7;
            CanbusFactory.sendParam(208, new int[]{data[sixth] >> 7 & 1});
            CanbusFactory.sendParam(209, data[sixth] >> 6 & 1);
            CanbusFactory.sendParam(210, data[sixth] >> 5 & 1);
            CanbusFactory.sendParam(211, data[sixth] >> 4 & 1);
            CanbusFactory.sendParam(212, data[sixth] >> 3 & 1);
            CanbusFactory.sendParam(213, data[sixth] >> 2 & 1);
            CanbusFactory.sendParam(214, data[sixth] >> 0 & 3);
            // Seat activity means byte 5 or byte 6 of the payload is nonzero. Only a change in
            // that flag opens the screen or starts the delay.
            if (data[start + 5] != 0 || data[start + 6] != 0) {
               seatActive = 1;
            }

            if (this.lastFlag != seatActive) {
               this.lastFlag = seatActive;
               if (seatActive == 1) {
                  this.launchSeatSettings();
               } else {
                  // Closing is left to checkSeatRunnable, three runs later, instead of happening
                  // at once.
                  this.delayCounter = 3;
               }
            }
            break;
         }
         case 116: {
            int index = start + 2;
            if (data[index] != 0) {
               // Any nonzero gear byte sets 1, including values such as 5 that publish no gear
               // parameter below.
               CanbusFactory.setArmBackCar(1);
            } else {
               CanbusFactory.setArmBackCar(0);
            }

            // Gears 1 to 4 map to 0, 1, 3 and 2. Any other value sends no gear parameter, although
            // param 1013 keeps its last value.
            byte gear = data[index];
            if (gear != 1) {
               if (gear != 2) {
                  if (gear != 3) {
                     if (gear == 4) {
                        CanbusFactory.sendParam(1013, 2);
                     }
                  } else {
                     CanbusFactory.sendParam(1013, 3);
                  }
               } else {
                  CanbusFactory.sendParam(1013, 1);
               }
            } else {
               CanbusFactory.sendParam(1013, 0);
            }
            break;
         }
         case 125: {
            // Only types 1, 3, 8 and 10 are handled. Each reads a little-endian value from bytes 3
            // and 4.
            int type = data[start + 2] & 255;
            if (type != 1) {
               if (type != 3) {
                  if (type != 8) {
                     if (type == 10) {
                        int high = data[start + 4] << 8 & 65280;
                        // A little-endian value divided by 4: 0x90, 0x01 is 400 and gives 100.
                        CanbusFactory.sendParam(1032, (data[start + 3] & 255 | high) / 4);
                     }
                  } else {
                     // Signed 16-bit angle, low byte first, with 540 as the last argument instead
                     // of the 5400 that command 48 uses.
                     CanbusFactory.sendSteerAngleSigned16(data[start + 3], data[start + 4], true, 540);
                     this.lightsSent = true;
                  }
               } else {
                  int high = data[start + 4] << 8 & 65280;
                  // A little-endian value divided by 100. The same result is also dispatched to
                  // widget slots under id 1049.
                  int value = (data[start + 3] & 255 | high) / 100;
                  CanbusFactory.sendParam(1031, value);
                  ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, value}, (float[])null, (String[])null);
               }
            } else if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
               int index = start + 3;
               ControlHub.CommandPackets.updateLightTimers(data[index] >> 3 & 1, data[index] >> 4 & 1, 0);
            } else {
               int index = start + 3;
               ControlHub.CommandPackets.applyLightStates(data[index] >> 3 & 1, data[index] >> 4 & 1, 0);
            }
            break;
         }
         case 127:
            // length - 2 bytes after the header are decoded with the platform default charset.
            CanbusFactory.setDisplayName(new String(data, start + 2, length - 2));
            break;
         default:
            break;
      }

   }

   @Override
   public void onRelease() {
      // This must mirror onInit. Every runnable added there is removed here, including the ones
      // added only for some lockStates.
      this.mSph.removeTick();
      CanbusFactory.removeFromQueueJ(this.checkSeatRunnable);
      // refreshRunnable was also posted to CanbusKeys in onInit, so it is removed there as well as
      // from the four notifiers.
      ControlHub.CanbusKeys.remove(this.refreshRunnable);
      EventRadio.NE_RADIO_FREQ.removeNotify(this.refreshRunnable);
      NotifyEvent channelA = EventMain.NE_APP_ID;
      channelA.removeNotify(this.refreshRunnable);
      EventMain.NE_PLAY_TIME.removeNotify(this.refreshRunnable);
      EventMain.NE_PLAY_TRACK.removeNotify(this.refreshRunnable);
      EventBt.NE_PHONE_NUMBER.removeNotify(this.sourceRunnable);
      EventBt.NE_PHONE_STATE.removeNotify(this.sourceRunnable);
      // Removes the single post that onInit made of sendStatusRunnable.
      ControlHub.CanbusKeys.remove(this.sendStatusRunnable);
      channelA.removeNotify(this.statusRunnable);
      ControlHub.CanbusKeys.remove(this.countdownRunnable);
      EventMain.NE_ACC_ON.removeNotify(this.resetRunnable);
      ControlHub.CanbusKeys.remove(this.countdownRunnable);
      // Pairs with the portrait-only addToQueueI in onInit. Queue J, below, pairs with the
      // lockState 134 timeRunnable.
      CanbusFactory.removeFromQueueI(this.sendSeatRunnable);
      CanbusFactory.removeFromQueueJ(this.timeRunnable);
   }

   // Sends a press and, 100 ms later, the release of the same code
   public final void sendWithDelay(final int code) {
      // canSend drops any new code until the release for the previous one has been sent 100 ms
      // later. A burst of presses therefore yields one press and release.
      if (this.canSend) {
         this.canSend = false;
         this.sendCommand(code, 1);
         // The delayed Runnable captures code, so the release always repeats the pressed code even
         // if later calls arrive during the 100 ms wait.
         HandlerRemove.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
               CAR_0402_RZC_XP1_RENAULT_KeLeiJia.this.sendCommand(code, 0);
               // canSend is restored only after the release has been written, so a new press can
               // never come before the old release.
               CAR_0402_RZC_XP1_RENAULT_KeLeiJia.this.canSend = true;
            }
         }, 100L);
      }

   }

   /**
    * Used by cmd id 0 and by sendWithDelay, which sends state 1 first and state 0 after 100 ms.
    * Example: with lastSource 65938, code 9 and state 1 write 227, 149, 2, 9, 1.
    */
   public void sendCommand(int code, int state) {
      // The source group selects the command byte: 224, 149, or 168 for every other source.
      switch(CanBusState.lastSource) {
         case 262546:
         case 328082:
         case 393618:
         case 459154:
         case 524690:
         case 590226:
            ToolkitDev.writeMcu(227, 224, 2, code, state);
            break;
         case 65938:
         case 131474:
            ToolkitDev.writeMcu(227, 149, 2, code, state);
            break;
         default:
            ToolkitDev.writeMcu(227, 168, 2, code, state);
      }

   }

   @Override
   public void register(IModuleCallback request, int id, int mask) {
      // Only ids 0 to 221 are answered, so slotValues must hold at least 222 entries. Other ids
      // are ignored.
      if (id >= 0 && id < 222) {
         // Replies at once with the stored slot value for the id, so the caller gets the current
         // value without waiting for a new frame.
         ModuleCallbackList.update(request, id, CanBusState.slotValues[id]);
      }

   }

   /**
    * Called only from command 115, when the seat activity flag changes from 0 to 1.
    */
   public final void launchSeatSettings() {
      // Any exception, such as a failed lookup or start, is printed and swallowed, so frame
      // handling continues after this call.
      try {
         // The screen is started only when it is not already on top. A repeated activity flag does
         // not stack copies.
         if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.rzc.keleijia.KeLeiJia_Set_SeatSet")) {
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.rzc.keleijia.KeLeiJia_Set_SeatSet");
            intent.addCategory("android.intent.category.DEFAULT");
            // 268435456 is 0x10000000, Intent.FLAG_ACTIVITY_NEW_TASK. Android requires it when
            // starting an activity from a non-activity context such as the application.
            intent.setFlags(268435456);
            App.getInstance().startActivity(intent);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Publishes both values, sends them once, and keeps them in static fields for the periodic
    * resend. The cache is what outlives a restart.
    */
   public final void saveParams(int first, int second) {
      // Param 189 is published before the MCU write, while param 190 goes out only after the first
      // cache check.
      CanbusFactory.sendParam(189, first);
      // -35 has the low byte 0xDD (221), so this is the same command that sendStatusRunnable
      // repeats with savedParam1 and savedParam2.
      ToolkitDev.writeMcu(227, -35, 2, first, second);
      savedParam1 = first;
      // Keys 1 and 2 match param1Key and param2Key. The cache is written only when the stored
      // value differs, so an unchanged value causes no write.
      if (this.mSph.get(1, 0) != savedParam1) {
         this.mSph.putDelay(1, savedParam1);
      }

      CanbusFactory.sendParam(190, second);
      savedParam2 = second;
      if (this.mSph.get(2, 0) != savedParam2) {
         this.mSph.putDelay(2, savedParam2);
      }

   }

   // Sends at most 15 characters of the text as a single frame
   public final void sendString(int type, String text) {
      // A null text sends nothing. An empty text still sends a six-value frame with length value
      // 3.
      if (text != null) {
         // Capped at 15, so a 20-character number sends only its first 15 characters.
         int count;
         if (text.length() > 15) {
            count = 15;
         } else {
            count = text.length();
         }

         // Twenty slots always fit, because count is capped at 15 above.
         byte[] bytes = new byte[20];
         char[] chars = text.toCharArray();

         // Only the first count chars are copied, and the rest of the 20-slot array stays 0 and is
         // never read.
         for(int index = 0; index < count; ++index) {
            // The byte cast keeps only the low 8 bits of each char, so a character above 0xFF
            // arrives as a different value.
            bytes[index] = (byte)chars[index];
         }

         // The frame is six header values followed by one value per character, so its length is
         // count + 6. For "12345", count is 5 and the frame has 11 entries.
         int[] frame = new int[count + 10 - 4];
         // -29 has the same low byte as 227 (0xE3), the leading value used by every other send in
         // this class. Likewise, -64 has the low byte 0xC0.
         frame[0] = -29;
         frame[1] = -64;
         // The cast binds to count only, then 3 is added as an int. Because count is at most 15,
         // this is at most 18. For "12345" it is 8.
         frame[2] = (byte)count + 3;
         // frame[3] and frame[5] are the constants 5 and 1, and do not depend on type or text.
         frame[3] = 5;
         // type is the sourceType from sourceRunnable, 1 to 3, which the byte cast leaves
         // unchanged.
         frame[4] = (byte)type;
         frame[5] = 1;

         for(int index = 0; index < count; ++index) {
            // bytes holds signed values, so a char from 0x80 to 0xFF goes into the frame as a
            // negative int.
            frame[index + 6] = bytes[index];
         }

         // The whole frame, starting with -29, is written as one int array rather than through the
         // header-plus-values form used elsewhere.
         ToolkitDev.writeMcu(frame);
      }

   }

   /**
    * Answers every id with null, so get never returns an object from this class.
    */
   @Override
   public ModuleObject get(int id, int[] ints, float[] floats, String[] strings) {
      return null;
   }
}
