/*
 * Decodes status frames from the vehicle bus adapter and turns them into parameter slots, key
 * presses, radar and temperature readouts, reverse-camera page switches and volume changes, and
 * turns client commands into MCU writes. parseFrame is the inbound path: the byte at packlen picks
 * the frame type and the payload starts two bytes later. cmd and the static push helpers are the
 * outbound path, ending in ToolkitDev.writeMcu, CanbusFactory.sendParam or a setter that also
 * persists to prefCache. onInit registers the runnables below on event notifiers and the periodic
 * task list, and onRelease removes them. The runnables and parseFrame share instance state,
 * chiefly backCarMode (the gear nibble of frame 32), carAudioMode, fanOn, rearLevel, stateFlags,
 * naviKeyPending and restoreFlag, so a change to one path can change how the others behave.
 */
package app.canbus;

import module.sound.DataSound;

import android.os.SystemProperties;
import android.util.Log;

import bsp.EventBsp;
import bsp.DataBspKey;
import app.bluetooth.BtNotifiers;
import module.bt.DataBt;
import app.canbus.CanCommands;
import app.canbus2.CommandPackets;
import chip.DataChip;
import app.DataApp;
import app.ToolkitApp;
import app.ObjApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import module.main.ModuleMain;
import app.sound.EqChannels;
import app.sound.EqState;
import module.sound.HandlerSound;
import util.JumpPage;
import util.GpsListener;
import util.ModuleCallbackList;
import util.INotify;
import util.SharedPreferencesHelper;
import util.Utils;
import util.IEventHandler;
import chip.Chip;
import com.valdetra.jni.ToolsJni;
import module.video2.DeviceManager;
import java.nio.charset.Charset;
import java.util.Locale;
import module.customer.DataCustomer;
import dev.ToolkitDev;
import util.log.LogType;

/**
 * One controller holds per-vehicle state in instance fields but keeps the user settings in static
 * fields, so every instance shares them and sendModeState reads whatever the last setter stored.
 */
public class CanbusController15 extends BaseModule {
   /**
    * Latest touch event stored by carInfoListener and read back through getCarInfo for each
    * coordinate byte of the forwarded write.
    */
   public static EventBsp.TouchEvent carInfo = new EventBsp.TouchEvent(0, 0, 0);
   /**
    * Starts at 255 so the first NE_APP_ID notice with any id other than 255 counts as a change in
    * appIdTask.
    */
   public static int prevAppId = 255;
   /**
    * Mirrored by setSourceMode and read by sendModeState and appIdTask; 0 here, and onInit
    * replaces it with the stored value (default 0 or 2 by lock state).
    */
   public static int mode = 0;
   /**
    * Mirrored by setVolumeLevel; sendModeState sends it as the last byte of the mode message for
    * modes 2 and 3.
    */
   public static int level = 1;
   /**
    * Mirrored by setToneLevel; in sendModeState, 1 and 0 choose between two sub-values for modes 2
    * and 3, and any other value sends nothing for those modes.
    */
   public static int toneLevel = 0;
   /**
    * Mirrored by setSourceLevel; a value of 1 with mode 2 stops sendModeState from starting the
    * countdown.
    */
   public static int sourceLevel = 0;
   /**
    * Mirrored by setPenType, which also copies it to a system property.
    */
   public static int penType = 0;
   /**
    * Mirrored by setWidth; platformTask restores it from prefCache key 8.
    */
   public static int width = 0;
   /**
    * Mirrored by setHeight; platformTask restores it from prefCache key 9.
    */
   public static int height = 0;
   /**
    * Mirrored by setAuxMode; 1 selects the alternate image parameter on the video device manager.
    */
   public static int auxMode = 0;
   /**
    * Mirrored by setTimeLevel and restored by platformTask from prefCache key 12.
    */
   public static int timeLevel = 0;
   /**
    * Table row of the last matched frame-33 key code, kept so the release event can send the same
    * key; 255 means no key is held.
    */
   public int codeIndex = 255;
   /**
    * Same role as codeIndex for frame 34 and codeTable2; reset to 255 after each release.
    */
   public int subIndex = 255;
   /**
    * Raw unsigned code byte of the latest frame 33, used for the lookup in codeTable.
    */
   public int lastCode = 0;
   /**
    * Each row maps an incoming frame-33 code (column 0) to the key code passed to
    * CanCommands.sendKey (column 1). Example: code 17 is row 6, so a press sends key 4 with state
    * 0 and the release sends key 4 with state 1.
    */
   public int[][] codeTable = new int[][]{{1, 34}, {2, 35}, {3, 12}, {4, 13}, {5, 1}, {6, 38}, {17, 4}, {18, 3}, {19, 2}, {20, 18}, {21, 5}, {22, 6}, {23, 29}};
   /**
    * Raw unsigned code byte of the latest frame 34, used both for the codeTable2 lookup and to
    * pick the special-cased codes.
    */
   public int lastCode2 = 0;
   /**
    * Row mapping for frame 34, searched the same way as codeTable. Codes 14, 34, 60 and 61 are
    * handled by their own cases in parseFrame, so their column-1 values are not sent through the
    * generic press and release branch.
    */
   public int[][] codeTable2 = new int[][]{{1, 25}, {2, 3}, {3, 4}, {8, 1}, {9, 18}, {10, 21}, {11, 54}, {12, -1}, {13, 38}, {14, 18}, {15, 55}, {17, 34}, {18, 35}, {19, 32}, {20, 33}, {33, 9}, {34, 6}, {49, 29}, {50, 40}, {51, 41}, {52, 42}, {53, 43}, {54, 44}, {55, 45}, {56, 46}, {57, 47}, {58, 3}, {59, 4}, {60, -1}, {61, -1}, {129, 3}, {130, 4}, {131, 30}, {132, 31}, {144, 18}, {145, 26}};
   // bit 1: reverse gear seen, bit 2: car video page requested
   public int stateFlags = 0;
   public int lastSource = -1;
   /**
    * Bit 3 of payload byte 4 of frame 18; -1 until the first frame 18 and again after platformTask
    * takes its fallback branch. Frame 24 checks the oil level against the threshold only while
    * this is 1.
    */
   public int oilWarning = -1;
   public int lastValue = -1;
   /**
    * Registered in onInit only when isCarSupported is false. Forwards the touch to the MCU only
    * while backCarMode is not 0: action 0 is sent with flag 1, action 1 with flag 0, and other
    * actions are dropped. Each coordinate goes out as a high byte then a low byte, so x = 300 is
    * sent as 1, 44.
    */
   public INotify carInfoListener = new INotify() {
      @Override
      public void onNotify(Object obj) {
         // Notifiers may deliver null; returning here keeps the stored carInfo unchanged.
         if (obj == null) {
            return;
         }
         CanbusController15.setCarInfo((EventBsp.TouchEvent)obj);
         if (CanbusController15.this.backCarMode != 0) {
            if (CanbusController15.getCarInfo().action == 0) {
               ToolkitDev.writeMcu(227, 151, 5, 1, CanbusController15.getCarInfo().x >> 8 & 255, CanbusController15.getCarInfo().x & 255, CanbusController15.getCarInfo().y >> 8 & 255, CanbusController15.getCarInfo().y & 255);
            } else if (CanbusController15.getCarInfo().action == 1) {
               ToolkitDev.writeMcu(227, 151, 5, 0, CanbusController15.getCarInfo().x >> 8 & 255, CanbusController15.getCarInfo().x & 255, CanbusController15.getCarInfo().y >> 8 & 255, CanbusController15.getCarInfo().y & 255);
            }
         }
      }
   };
   public int lastAudioMode = 0;
   public int lastRearMode = 0;
   public int lastOccupy = 0;
   public int lastCanbus = 0;
   /**
    * Last seen value of DataSound.sNaviSoundOn, kept so soundStateTask can detect the off-to-on
    * edge.
    */
   public int naviSound = 0;
   /**
    * Runs on each EqChannels.timerT tick. On a navigation sound edge from off to 1 it loads
    * delayCount with 9, so periodicTask waits ten of its own runs (9 down to 0) before it turns
    * the output on. It turns the output off only when car audio mode is 0, navigation sound is off
    * and the audio is not occupied, so an active voice session keeps the output on.
    */
   public Runnable soundStateTask = new Runnable() {
      @Override
      public void run() {
         ObjApp.getMsgView().log(LogType.CANBUS, "DataSound.sNaviSoundOn =  " + DataSound.sNaviSoundOn);
         CanbusController15 self = CanbusController15.this;
         int previous = self.naviSound;
         int naviOn = DataSound.sNaviSoundOn;
         if (previous != naviOn && naviOn == 1) {
            self.delayCount = 9;
         }
         self.naviSound = naviOn;
         if (self.carAudioMode == 0 && naviOn == 0 && DataMain.sVaAudioOccupeid == 0) {
            CanbusController15.setAudioRouting(self, false);
         }
      }
   };
   /**
    * Last seen DataMain.sVaAudioOccupeid; audioOccupyTask acts only when the value changes.
    */
   public int lastAudioState = 0;
   /**
    * Set when audioOccupyTask taps the car video page at the start of an audio occupation. While
    * set, frame 32 does not close the car video page with key 6, and the end of the occupation may
    * send one restore write before clearing it.
    */
   public boolean naviKeyPending = false;
   /**
    * Runs on NE_ARM_RESAT_ON and acts only on a change of the occupied flag while no phone state
    * 3, 4 or 5 is active. With car audio mode 0, occupied 1 turns the output on and 0 turns it off
    * unless navigation sound is on. It then taps the car video page at (10, 10) when occupation
    * starts, or ends the tap state when occupation stops.
    */
   public Runnable audioOccupyTask = new Runnable() {
      @Override
      public void run() {
         ObjApp.getMsgView().log(LogType.CANBUS, "sVaAudioOccupeid =  " + DataMain.sVaAudioOccupeid);
         CanbusController15 self = CanbusController15.this;
         int previous = self.lastAudioState;
         int occupied = DataMain.sVaAudioOccupeid;
         if (previous != occupied) {
            self.lastAudioState = occupied;
            int phoneState = DataBt.sPhoneState;
            if (phoneState != 3 && phoneState != 4 && phoneState != 5) {
               if (self.carAudioMode == 0) {
                  int current = DataMain.sVaAudioOccupeid;
                  if (current != 0) {
                     if (current == 1) {
                        CanbusController15.setAudioRouting(self, true);
                     }
                  } else if (DataSound.sNaviSoundOn == 0) {
                     CanbusController15.setAudioRouting(self, false);
                  }
               }
               int current = DataMain.sVaAudioOccupeid;
               if (current != 0) {
                  if (current == 1 && JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                     // A press then a release at x = 10, y = 10, each coordinate split into a zero
                     // high byte and a low byte of 10.
                     ToolkitDev.writeMcu(227, 151, 5, 1, 0, 10, 0, 10);
                     ToolkitDev.writeMcu(227, 151, 5, 0, 0, 10, 0, 10);
                     CanbusController15.this.naviKeyPending = true;
                  }
               } else {
                  CanbusController15 owner = CanbusController15.this;
                  // Only sends the restore message when a tap was made and the current app id is
                  // 13; the flag is cleared either way.
                  if (owner.naviKeyPending && DataMain.sAppId == 13) {
                     ToolkitDev.writeMcu(227, 152, 4, 162, 1, owner.rearLevel, 0);
                  }
                  CanbusController15.this.naviKeyPending = false;
               }
            }
         }
      }
   };
   /**
    * Current state of the output pin driven by setPowerOutput; that method returns early when this
    * already equals the request, so anything that drives the pin directly must update it too.
    */
   public boolean fanOn = false;
   public boolean pendingSwitch = false;
   /**
    * Runs on NE_APP_ID. When the app id changes to any value other than 0, 13 or 2 and car audio
    * mode is 0, it either writes the current mode directly or, for lock states 1, 3 and 10, goes
    * through sendModeState(true), which also starts the countdown. An enabled output is then
    * switched off. prevAppId is updated on every change, including to 0, 13 and 2.
    */
   public Runnable appIdTask = new Runnable() {
      @Override
      public void run() {
         ObjApp.getMsgView().log(LogType.CANBUS, "appId_prev =  " + CanbusController15.prevAppId + "////////DataMain.sAppId =  " + DataMain.sAppId + "////////caraudio =  " + CanbusController15.this.carAudioMode);
         int previous = CanbusController15.prevAppId;
         int appId = DataMain.sAppId;
         if (previous != appId) {
            if (appId != 0 && appId != 13 && appId != 2) {
               CanbusController15 self = CanbusController15.this;
               if (self.carAudioMode == 0) {
                  int lockState = CanBusState.lockState;
                  if (lockState != 1 && lockState != 3 && lockState != 10) {
                     ToolkitDev.writeMcu(227, 152, 4, 0, CanbusController15.getMode(), 0, 0);
                  } else {
                     CanbusController15.pushSourceMode(self, true);
                  }
               }
               CanbusController15 owner = CanbusController15.this;
               if (owner.fanOn) {
                  CanbusController15.setAudioRouting(owner, false);
               }
            }
            CanbusController15.prevAppId = DataMain.sAppId;
         }
      }
   };
   /**
    * Runs on ACC on and only queues backCarTask, so the rear-level widget is refreshed once the
    * adapter is up.
    */
   public Runnable bluetoothTask = new Runnable() {
      @Override
      public void run() {
         CanCommands.post(CanbusController15.this.backCarTask);
      }
   };
   /**
    * Incremented by countdownTask and reset to 0 by sendModeState, by cmd 1 and by frame 32 when
    * car audio mode turns to 1.
    */
   public int retryCount = 0;
   /**
    * Counts its own runs since the last reset. At 30 or more with car audio mode 0 it calls
    * sendModeState(false), which resends the mode message without restarting the countdown and
    * resets retryCount to 0.
    */
   public Runnable countdownTask = new Runnable() {
      @Override
      public void run() {
         CanbusController15 self = CanbusController15.this;
         self.retryCount += 1;
         if (self.retryCount >= 30 && self.carAudioMode == 0) {
            CanbusController15.pushSourceMode(self, false);
         }
      }
   };
   /**
    * Set when frame 32 opens the car video page for gear 1; while set, cmd 1 sends nothing on the
    * path for unsupported cars. Cleared when the gear leaves 1 and 7.
    */
   public boolean pendingMute = false;
   /**
    * Payload byte 2 of frame 32, stored as an unsigned value.
    */
   public int lastStatus = 0;
   /**
    * Gear nibble from frame 32 (low 4 bits of payload byte 3). 0 stops touch forwarding, 7 and 1
    * start the reverse and car video handling, and other values end them.
    */
   public int backCarMode = 0;
   /**
    * Set when frame 18 switches to the car UI for the bit-6 signal, so only that switch is undone
    * when the bit clears.
    */
   public boolean volumeSaved = false;
   /**
    * Set by cmd 10; periodicTask checks it against 1 while the gear is 0.
    */
   public int lastSignal = 0;
   /**
    * Last seen bit 6 of payload byte 4 in frame 18; changes are acted on only when isCarSupported
    * is true.
    */
   public int lastFlag6 = 0;
   /**
    * DataSound.sVolSrc captured before frame 18 lowers the volume for the bit-6 signal, restored
    * when the bit clears.
    */
   public int savedVolume = 0;
   /**
    * Bit 0 of payload byte 4 in frame 32. Starting at 255, which matches neither 0 nor 1, makes
    * the first frame 32 always count as a change, and every task that tests for 0 stays idle until
    * then.
    */
   public int carAudioMode = 255;
   /**
    * Payload byte 5 of frame 32, sent as a parameter in several restore writes. backCarTask
    * reports 0 to widget 1038 only for 255, so the initial 254 reports 1.
    */
   public int rearLevel = 254;
   /**
    * Runs on each phone state notice. When the phone is not in state 3, 4 or 5 it undoes what the
    * busy branch did: with restoreFlag set it reopens the car video page if needed and turns the
    * output off, otherwise it turns the output off for car audio mode 0. In states 3, 4 and 5 it
    * turns the output on, and when the car video page is on top or the gear is 1 it also taps the
    * page and sets restoreFlag for the later restore.
    */
   public Runnable backCarAudioTask = new Runnable() {
      @Override
      public void run() {
         int phoneState = DataBt.sPhoneState;
         if (phoneState != 3 && phoneState != 4 && phoneState != 5) {
            CanbusController15 self = CanbusController15.this;
            if (self.restoreFlag) {
               if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                  JumpPage.activityByIntentName(DataApp.sActionCarVideo);
                  CanbusController15.setAudioRouting(CanbusController15.this, false);
               }
               CanbusController15.this.restoreFlag = false;
            } else if (self.carAudioMode == 0) {
               CanbusController15.setAudioRouting(self, false);
            }

            CanbusController15 owner = CanbusController15.this;
            // All five conditions must hold: DSP mode, slot 133 zero, gear 7, source not muted and
            // muteState 1. The key 12 press and release then repeats the reverse mute after the
            // call ends.
            if (owner.dspFlag == 1 && CanBusState.slotValues[133] == 0 && owner.backCarMode == 7 && DataSound.sMuteSrc != 1 && owner.muteState == 1) {
               CanCommands.sendKey(12, 0);
               CanCommands.sendKey(12, 1);
            }
         } else {
            // When neither the car video page is on top nor the gear is 1, only the output is
            // enabled (for car audio mode 0) and restoreFlag stays as it was.
            if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix) && CanbusController15.this.backCarMode != 1) {
               if (CanbusController15.this.carAudioMode == 0) {
                  CanbusController15.setAudioRouting(CanbusController15.this, true);
               }
               return;
            }

            ToolkitDev.writeMcu(227, 151, 5, 1, 0, 10, 0, 10);
            ToolkitDev.writeMcu(227, 151, 5, 0, 0, 10, 0, 10);
            CanbusController15.setAudioRouting(CanbusController15.this, true);
            CanbusController15.this.restoreFlag = true;
         }

      }
   };
   /**
    * Also runs on each phone state notice and reports to the MCU whether the phone is busy: 0 for
    * any state other than 3, 4 and 5, and 1 for those.
    */
   public Runnable backCarVideoTask = new Runnable() {
      @Override
      public void run() {
         int phoneState = DataBt.sPhoneState;
         if (phoneState != 3 && phoneState != 4 && phoneState != 5) {
            ToolkitDev.writeMcu(227, 152, 4, 159, 0, 0, 0);
         } else {
            ToolkitDev.writeMcu(227, 152, 4, 159, 1, 0, 0);
         }

      }
   };
   /**
    * Runs on NE_MCU_ON. Writes 0 when both the host black-screen state and the bus flag from frame
    * 32 are 1, and 1 when both are 0; when they differ nothing is sent.
    */
   public Runnable blackScreenTask = new Runnable() {
      @Override
      public void run() {
         ObjApp.getMsgView().log("DataMain.sBlackScreen  " + DataMain.sBlackScreen);
         if (DataMain.sBlackScreen == 1 && CanbusController15.this.blackScreenFlag == 1) {
            ToolkitDev.writeMcu(227, 152, 4, 158, 0, 0, 0);
         } else if (DataMain.sBlackScreen == 0 && CanbusController15.this.blackScreenFlag == 0) {
            ToolkitDev.writeMcu(227, 152, 4, 158, 1, 0, 0);
         }

      }
   };
   /**
    * Set by backCarAudioTask when a call interrupts the car video page; the next idle phone state
    * reopens that page and clears it.
    */
   public boolean restoreFlag = false;
   /**
    * Reports widget 1038 as 0 when rearLevel is 255 and 1 otherwise, but only once a frame 32 has
    * set ready, so no value is reported before the first real reading.
    */
   public Runnable backCarTask = new Runnable() {
      @Override
      public void run() {
         CanbusController15 self = CanbusController15.this;
         if (self.ready) {
            if (self.rearLevel == 255) {
               ModuleCallbackList.update(CanBusState.widgetSlots, 1038, 0);
            } else {
               ModuleCallbackList.update(CanBusState.widgetSlots, 1038, 1);
            }
         }
      }
   };
   /**
    * Bit 1 of payload byte 6 in frame 32; a rising edge while the host screen is black sends key
    * 25.
    */
   public int blackScreenFlag = 0;
   /**
    * Set at the end of each frame 32; backCarTask reports nothing until then.
    */
   public boolean ready = false;
   /**
    * Persistent store keyed by small integers: 1 source mode, 2 volume level, 3 tone level, 4
    * source level, 6 pen type, 8 width, 9 height, 10 aux mode and 12 time level. onInit calls
    * addTick before reading it and onRelease calls removeTick.
    */
   public SharedPreferencesHelper prefCache = new SharedPreferencesHelper(this.getClass().getSimpleName(), 32);
   /**
    * Read from persist.sys.syu.dsp in onInit and again in onRelease. 1 enables the reverse mute
    * handling in frame 32 and backCarAudioTask, and the backcar mute call for cmd subcode 151.
    */
   public int dspFlag = 0;
   /**
    * 1 while frame 32 has muted or lowered the source for gear 7, so the undo step runs only once
    * after leaving reverse.
    */
   public int muteState = 0;
   public int lastCamera = 0;
   public int lastPanelId = 0;
   public Runnable noopTask = new Runnable() {
      @Override
      public void run() {
      }
   };
   /**
    * Posted from onInit for lock state 6 with manufacturer 95, and from onRelease; sends one fixed
    * MCU message.
    */
   public Runnable mcuOnTask = new Runnable() {
      @Override
      public void run() {
         ObjApp.getMsgView().log(LogType.CANBUS, "DataMain.sMcuOn =  " + DataMain.sMcuOn + "////////DataMain.sAccOn =  " + DataMain.sAccOn);
         ToolkitDev.writeMcu(227, 144, 2, 18, 0);
      }
   };
   /**
    * Countdown loaded by soundStateTask; -1 means no wait is pending and periodicTask may turn the
    * output on for navigation sound.
    */
   public int delayCount = -1;

   /**
    * Runs on each pass of the CanCommands task list. It first counts delayCount down, and once
    * that reaches -1 it keeps asking for the output for navigation sound; setPowerOutput ignores
    * repeated requests. Lock state 6 then releases the host reverse and closes the car video page
    * while the gear is 0. Other lock states keep reporting widget 125 off each pass while the gear
    * is 0 and cmd 10 has set lastSignal to 1.
    */
   public Runnable periodicTask = new Runnable() {
      @Override
      public void run() {
         CanbusController15 self = CanbusController15.this;
         int delay = self.delayCount;
         if (delay >= 0) {
            self.delayCount = delay - 1;
         } else if (self.carAudioMode == 0 && DataSound.sNaviSoundOn == 1) {
            CanbusController15.setAudioRouting(self, true);
         }

         if (CanBusState.lockState == 6) {
            if (CanbusController15.this.backCarMode == 0 && DataMain.sHostBackcar == 1) {
               CanbusFactory.setArmBackCar(0);
            }

            if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix) && CanbusController15.this.backCarMode == 0) {
               CanCommands.sendKey(5, 0);
               CanCommands.sendKey(5, 1);
            }
         } else {
            CanbusController15 owner = CanbusController15.this;
            if (owner.backCarMode == 0 && owner.lastSignal == 1) {
               ModuleCallbackList.update(CanBusState.widgetSlots, 125, new int[]{0}, null, null);
            }
         }

      }
   };
   public boolean platformInited = false;
   /**
    * Runs on ACC on: it reloads levelCountdown to 5 and posts platformTask so the step sequence
    * starts over, then drives the output pin low.
    */
   public Runnable platformInitTask = new Runnable() {
      @Override
      public void run() {
         // This drives the output pin low directly rather than through setPowerOutput, so fanOn is
         // cleared here to match. The pin chosen per platform matches setPowerOutput.
         CanbusController15.this.platformInited = true;
         CanbusController15.this.fanOn = false;
         CanbusController15.this.levelCountdown = 5;
         CanCommands.post(CanbusController15.this.platformTask);
         String plat = SystemProperties.get("ro.fyt.platform", "");
         if ("6521".equals(plat)) {
            ToolsJni.cmd_31_fan_en(0);
         } else if (!"6316".equals(plat) && !"6312".equals(plat)) {
            if (!"6315".equals(plat) && !"6318".equals(plat)) {
               ToolsJni.cmd_251_Normal_Io_Set(5, 0);
            } else {
               ToolsJni.cmd_251_Normal_Io_Set(14, 0);
            }
         } else {
            ToolsJni.cmd_251_Normal_Io_Set(13, 0);
         }

      }
   };
   /**
    * Step counter for platformTask: values 5 down to 1 each pick one group of MCU writes, and
    * platformInitTask reloads it with 5.
    */
   public byte levelCountdown = 5;
   /**
    * Each run with ACC on and a positive levelCountdown first restores the stored display settings
    * (only for lock state 5 on supported cars), then sends the MCU writes for the current step,
    * and finally decrements the counter, so successive runs walk through steps 5 to 1. Otherwise
    * it clears oilWarning and posts itself again, still decrementing the counter.
    */
   public Runnable platformTask = new Runnable() {
      @Override
      public void run() {
         CanbusController15 self;
         if (DataMain.sAccOn == 1 && (self = CanbusController15.this).levelCountdown > 0) {
            if (CanBusState.lockState == 5 && self.isCarSupported()) {
               CanbusController15.pushTimeLevel(
                  CanbusController15.this, CanbusController15.getSettingsStore(CanbusController15.this).get(12, 0)
               );
               CanbusController15.pushPenType(CanbusController15.this, CanbusController15.getSettingsStore(CanbusController15.this).get(6, 0));
               // The width property is rewritten only when a non-zero width is stored and it
               // differs from the current property, so a zero in the store never overwrites the
               // system value; pushWidth still sends it to the slot.
               if (CanbusController15.getSettingsStore(CanbusController15.this).get(8, 0) != 0
                     && SystemProperties.getInt("persist.sys.width", 0) != CanbusController15.getSettingsStore(CanbusController15.this).get(8, 0)) {
                  SystemProperties.set("persist.sys.width", String.format(Locale.US, "%d", CanbusController15.getSettingsStore(CanbusController15.this).get(8, 0)));
               }

               CanbusController15.pushWidth(CanbusController15.this, CanbusController15.getSettingsStore(CanbusController15.this).get(8, 0));
               if (CanbusController15.getSettingsStore(CanbusController15.this).get(9, 0) != 0
                     && SystemProperties.getInt("persist.sys.height", 0) != CanbusController15.getSettingsStore(CanbusController15.this).get(9, 0)) {
                  SystemProperties.set("persist.sys.height", String.format(Locale.US, "%d", CanbusController15.getSettingsStore(CanbusController15.this).get(9, 0)));
               }

               CanbusController15.pushHeight(CanbusController15.this, CanbusController15.getSettingsStore(CanbusController15.this).get(9, 0));
               CanbusController15.pushDisplayMode(CanbusController15.this, CanbusController15.getSettingsStore(CanbusController15.this).get(10, 0));
            }

            // The step checks are separate ifs, but only one can match because the counter is read
            // once per branch and changes only at the end of run.
            if (CanbusController15.this.levelCountdown == 5) {
               ToolkitDev.writeMcu(227, 144, 2, 18, 0);
               ToolkitDev.writeMcu(227, 144, 2, 46, 5);
            }

            if (CanbusController15.this.levelCountdown == 4) {
               ToolkitDev.writeMcu(227, 144, 2, 24, 0);
               ToolkitDev.writeMcu(227, 144, 2, 18, 0);
               ToolkitDev.writeMcu(227, 144, 2, 46, 16);
            }

            if (CanbusController15.this.levelCountdown == 3) {
               ToolkitDev.writeMcu(227, 144, 2, 32, 0);
               ToolkitDev.writeMcu(227, 144, 2, 18, 0);
               ToolkitDev.writeMcu(227, 144, 2, 46, 17);
            }

            if (CanbusController15.this.levelCountdown == 2) {
               ToolkitDev.writeMcu(227, 144, 2, 48, 0);
               ToolkitDev.writeMcu(227, 144, 2, 18, 0);
            }

            // The last step sends the same three writes as cmd 3 plus one more with 151.
            if (CanbusController15.this.levelCountdown == 1) {
               ToolkitDev.writeMcu(227, 144, 2, 46, 2);
               ToolkitDev.writeMcu(227, 144, 2, 46, 3);
               ToolkitDev.writeMcu(227, 144, 2, 46, 4);
               ToolkitDev.writeMcu(227, 144, 2, 46, 151);
            }
         } else {
            // Reached with ACC off or with the counter at 0 or below; the self-post keeps the task
            // coming back.
            CanbusController15 owner = CanbusController15.this;
            owner.oilWarning = -1;
            CanCommands.post(owner.platformTask);
         }

         CanbusController15.this.levelCountdown = (byte)(CanbusController15.this.levelCountdown - 1);
      }
   };
   public int extraState = 0;
   public final int modeOne = 1;
   public final int modeTwo = 2;
   public final int modeThree = 3;
   public final int modeFour = 4;
   public final int modeSix = 6;
   public final int modeEight = 8;
   public final int modeNine = 9;
   public final int modeTen = 10;
   public final int modeTwelve = 12;

   public static EventBsp.TouchEvent getCarInfo() {
      return carInfo;
   }

   public static EventBsp.TouchEvent setCarInfo(EventBsp.TouchEvent event) {
      carInfo = event;
      return event;
   }

   /**
    * Static forwarders such as this one let the anonymous runnables reach the private-state
    * setters through an explicit controller reference; each only delegates.
    */
   public static void setAudioRouting(CanbusController15 controller, boolean enable) {
      controller.setPowerOutput(enable);
   }

   public static void pushHeight(CanbusController15 controller, int value) {
      controller.setHeight(value);
   }

   public static void pushDisplayMode(CanbusController15 controller, int value) {
      controller.setAuxMode(value);
   }

   /**
    * start true also sets slot 130 to 1 and posts countdownTask, unless sourceLevel is 1 with mode
    * 2.
    */
   public static void pushSourceMode(CanbusController15 controller, boolean start) {
      controller.sendModeState(start);
   }

   public static int getMode() {
      return mode;
   }

   public static Runnable getBackCarTask(CanbusController15 controller) {
      return controller.backCarTask;
   }

   public static Runnable getPlatformTask(CanbusController15 controller) {
      return controller.platformTask;
   }

   public static SharedPreferencesHelper getSettingsStore(CanbusController15 controller) {
      return controller.prefCache;
   }

   public static void pushTimeLevel(CanbusController15 controller, int value) {
      controller.setTimeLevel(value);
   }

   public static void pushPenType(CanbusController15 controller, int value) {
      controller.setPenType(value);
   }

   public static void pushWidth(CanbusController15 controller, int value) {
      controller.setWidth(value);
   }

   /**
    * Fixed pair of type values reported to the module framework.
    */
   @Override
   public int[] getTypes() {
      return new int[]{8, 8};
   }

   /**
    * Only cars that fail isCarSupported get a fixed destination volume of 30; supported cars keep
    * what is already set.
    */
   @Override
   public void initVolume() {
      if (!this.isCarSupported()) {
         DataSound.sVolDst = 30;
      }

   }

   /**
    * Command 69 is the only id listed in config.commandIds during onInit; it reports value 1 on
    * widget 132.
    */
   @Override
   public void onSwitchCommand(int[] commands) {
      if (commands == null) {
         return;
      }
      if (commands[0] == 69) {
         ModuleCallbackList.update(CanBusState.widgetSlots, 132, new int[]{1}, null, null);
      }

   }

   /**
    * Order matters: notifier registrations come first, then the DSP-dependent audio setup, then
    * addTick before the stored settings are read back. The key listeners are all cleared before
    * lock state 10 installs new ones, so listeners from another mode do not survive.
    */
   @Override
   public void onInit() {
      // The touch forwarder is registered only for cars that fail isCarSupported, matching the
      // check in cmd 1 and cmd 2.
      if (!this.isCarSupported()) {
         EventMain.NE_VIEW_TOUCH.addNotify(this.carInfoListener);
      }

      EventMain.NE_ACC_ON.addNotify(this.platformInitTask, 1);
      EventMain.NE_ACC_ON.addNotify(this.bluetoothTask, 1);
      EqChannels.timerT.addNotify(this.soundStateTask, 1);
      EventMain.NE_ARM_RESAT_ON.addNotify(this.audioOccupyTask, 1);
      BtNotifiers.phoneStateNotifier.addNotify(this.backCarAudioTask, 1);
      EventMain.NE_APP_ID.addNotify(this.appIdTask, 1);
      EventMain.NE_MCU_ON.addNotify(this.blackScreenTask, 1);
      BtNotifiers.phoneStateNotifier.addNotify(this.backCarVideoTask, 1);
      CanCommands.addTask(this.periodicTask);
      this.dspFlag = SystemProperties.getInt("persist.sys.syu.dsp", 0);
      // Without the DSP property the module enables itself, forces analog output and un-suppresses
      // the volume UI; onRelease reverses each of these under the same check.
      if (this.dspFlag == 0) {
         this.settings.enabled = 1;
         DataCustomer.sCustomer.forceArmAnalogOutput(true);
         HandlerSound.moduleId(4);
         if (ObjApp.getUiVol() != null) {
            ObjApp.getUiVol().setSuppressed(false);
         }
      }

      this.prefCache.addTick();
      // Outside lock states 1, 3 and 10 only the source mode is restored, with default 0; inside
      // them it defaults to 2 and the volume, tone and source levels are restored as well, because
      // sendModeState needs them for modes 2 and 3.
      if (CanBusState.lockState != 1 && CanBusState.lockState != 3 && CanBusState.lockState != 10) {
         this.setSourceMode(this.prefCache.get(1, 0));
      } else {
         this.setSourceMode(this.prefCache.get(1, 2));
         this.setVolumeLevel(this.prefCache.get(2, 1));
         this.setToneLevel(this.prefCache.get(3, 0));
         this.setSourceLevel(this.prefCache.get(4, 0));
      }

      // Checked only against 95 for lock state 6, which also drops the package list and posts
      // mcuOnTask.
      int manufacturer = SystemProperties.getInt("ro.build.fytmanufacturer", 0);
      DataBspKey.voiceListener = null;
      DataBspKey.screenListener = null;
      DataBspKey.sourceListener = null;
      DataBspKey.tipListener = null;
      if (CanBusState.lockState == 6 && manufacturer == 95) {
         this.settings.packageNames = null;
         CanCommands.post(this.mcuOnTask);
      } else if (CanBusState.lockState == 10) {
         // Each of the four key listeners sends id 1 to 4 as the second byte, maps state 0 to 1
         // and state 1 to 0, ignores other states and always returns true to mark the event
         // handled.
         DataBspKey.voiceListener = new IEventHandler() {
            @Override
            public boolean onHandle(int state, int[] ints, float[] floats, String[] strings, Object extra) {
               if (state == 0) {
                  ToolkitDev.writeMcu(227, 152, 4, 192, 1, 1, 0);
               } else if (state == 1) {
                  ToolkitDev.writeMcu(227, 152, 4, 192, 1, 0, 0);
               }

               return true;
            }
         };
         DataBspKey.screenListener = new IEventHandler() {
            @Override
            public boolean onHandle(int state, int[] ints, float[] floats, String[] strings, Object extra) {
               if (state == 0) {
                  ToolkitDev.writeMcu(227, 152, 4, 192, 2, 1, 0);
               } else if (state == 1) {
                  ToolkitDev.writeMcu(227, 152, 4, 192, 2, 0, 0);
               }

               return true;
            }
         };
         DataBspKey.sourceListener = new IEventHandler() {
            @Override
            public boolean onHandle(int state, int[] ints, float[] floats, String[] strings, Object extra) {
               if (state == 0) {
                  ToolkitDev.writeMcu(227, 152, 4, 192, 3, 1, 0);
               } else if (state == 1) {
                  ToolkitDev.writeMcu(227, 152, 4, 192, 3, 0, 0);
               }

               return true;
            }
         };
         DataBspKey.tipListener = new IEventHandler() {
            @Override
            public boolean onHandle(int state, int[] ints, float[] floats, String[] strings, Object extra) {
               if (state == 0) {
                  ToolkitDev.writeMcu(227, 152, 4, 192, 4, 1, 0);
               } else if (state == 1) {
                  ToolkitDev.writeMcu(227, 152, 4, 192, 4, 0, 0);
               }

               return true;
            }
         };
         this.settings.packageNames = new String[]{"com.valdetra.canbus"};
      } else {
         this.settings.packageNames = new String[]{"com.valdetra.canbus"};
      }

      ModuleConfig config = this.settings;
      config.mode = 1;
      // styleFlag follows the same lock-state group (1, 3, 10) that chooses the restore path
      // above.
      if (CanBusState.lockState != 1 && CanBusState.lockState != 3 && CanBusState.lockState != 10) {
         config.styleFlag = 0;
      } else {
         config.styleFlag = 1;
      }

      config.priority = 1;
      config.dspMode = 0;
      config.pageFlag = 0;
      config.layoutId = 1;
      config.commandIds = new int[]{69};
   }

   @Override
   public ModuleObject get(int id, int[] intArray, float[] floatArray, String[] strArray) {
      return null;
   }

   /**
    * Reads the version file up to twice per call and matches either marker substring, so each
    * caller pays for a file read.
    */
   public boolean isCarSupported() {
      return CanbusFactory.readFileToString("/sys/fytver/fyt_bin_version").contains("Ls18") || CanbusFactory.readFileToString("/sys/fytver/fyt_bin_version").contains("Lt18");
   }

   /**
    * Drives one output pin chosen from the platform property: 6521 uses the fan enable call, 6316
    * and 6312 use pin 13, 6315 and 6318 use pin 14, and any other value uses pin 5. fanOn is
    * updated before the write, and a request equal to fanOn returns at once, so repeated calls
    * from periodicTask cost nothing.
    */
   public final void setPowerOutput(boolean enable) {
      if (this.fanOn == enable) {
         return;
      }

      this.fanOn = enable;
      String platform = SystemProperties.get("ro.fyt.platform", "");
      if ("6521".equals(platform)) {
         if (enable) {
            ToolsJni.cmd_31_fan_en(1);
         } else {
            ToolsJni.cmd_31_fan_en(0);
         }
         return;
      }
      if ("6316".equals(platform) || "6312".equals(platform)) {
         if (enable) {
            ToolsJni.cmd_251_Normal_Io_Set(13, 1);
         } else {
            ToolsJni.cmd_251_Normal_Io_Set(13, 0);
         }
         return;
      }
      if ("6315".equals(platform) || "6318".equals(platform)) {
         if (enable) {
            ToolsJni.cmd_251_Normal_Io_Set(14, 1);
         } else {
            ToolsJni.cmd_251_Normal_Io_Set(14, 0);
         }
         return;
      }
      if (enable) {
         ToolsJni.cmd_251_Normal_Io_Set(5, 1);
      } else {
         ToolsJni.cmd_251_Normal_Io_Set(5, 0);
      }
   }

   /**
    * Replies to a new callback with the current value of one state slot; codes outside 0 to 170
    * get no reply.
    */
   @Override
   public void register(IModuleCallback callback, int updateCode, int update) {
      if (updateCode >= 0 && updateCode < 171) {
         ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
      }

   }

   @Override
   public void cmd(int what, int[] intValues, float[] floatValues, String[] strValues) {
      // what selects the command family; for families that check them, arrays too short for their
      // indexes are ignored.
      switch(what) {
         case 0:
            // Subcode 0 and 241 to 245 go to the matching setters, which also persist. Any other
            // subcode is forwarded raw with three data bytes, and subcode 151 on DSP builds also
            // updates the backcar mute.
            if (intValues != null && intValues.length > 1) {
               switch(intValues[0]) {
                  case 0:
                     this.setSourceMode(intValues[1]);
                     break;
                  case 241:
                     this.setVolumeLevel(intValues[1]);
                     break;
                  case 242:
                     this.setToneLevel(intValues[1]);
                     break;
                  case 243:
                     this.setSourceLevel(intValues[1]);
                     break;
                  case 244:
                     this.setTimeLevel(intValues[1]);
                     break;
                  case 245:
                     this.setAuxMode(intValues[1]);
                     break;
                  default:
                     if (intValues[0] == 151 && this.dspFlag == 1) {
                        HandlerSound.backcarMute(intValues[1]);
                     }

                     ToolkitDev.writeMcu(227, 152, 4, intValues[0], intValues[1], intValues[2], intValues[3]);
               }
            }
            break;
         case 1:
            if (intValues != null && intValues.length > 0) {
               // Supported cars forward the value directly. Other cars send the restore write with
               // rearLevel unless pendingMute is set, and lock states 1, 3 and 10 also reset slot
               // 130 and restart the countdown.
               if (this.isCarSupported()) {
                  ToolkitDev.writeMcu(227, 152, 4, 161, intValues[0], 0, 0);
               } else if (!this.pendingMute) {
                  ToolkitDev.writeMcu(227, 152, 4, 162, 1, this.rearLevel, 0);
                  if (CanBusState.lockState == 1 || CanBusState.lockState == 3 || CanBusState.lockState == 10) {
                     CanbusFactory.sendParam(130, 0);
                     this.retryCount = 0;
                     CanCommands.post(this.countdownTask);
                  }
               }
            }
            break;
         case 2:
            if (intValues != null && intValues.length > 4) {
               // In lock state 5 an unsupported car forwards only messages whose first value is 2;
               // all other lock states forward every message.
               if (CanBusState.lockState == 5) {
                  if (this.isCarSupported()) {
                     ToolkitDev.writeMcu(227, 151, 5, intValues[0], intValues[1], intValues[2], intValues[3], intValues[4]);
                  } else if (intValues[0] == 2) {
                     ToolkitDev.writeMcu(227, 151, 5, intValues[0], intValues[1], intValues[2], intValues[3], intValues[4]);
                  }
               } else {
                  ToolkitDev.writeMcu(227, 151, 5, intValues[0], intValues[1], intValues[2], intValues[3], intValues[4]);
               }
            }
            break;
         case 3:
            if (intValues != null && intValues.length > 0) {
               ToolkitDev.writeMcu(227, 144, 2, 46, 2);
               ToolkitDev.writeMcu(227, 144, 2, 46, 3);
               ToolkitDev.writeMcu(227, 144, 2, 46, 4);
            }
            break;
         case 4:
            break;
         case 10:
            if (intValues != null && intValues.length > 0) {
               // Read by periodicTask, which reports widget 125 off while the gear is 0 and this
               // is 1.
               this.lastSignal = intValues[0];
            }
            break;
         case 11:
            // Only a low byte of 251 is accepted, with the pen type in the second value.
            if ((intValues[0] & 255) == 251) {
               setPenType(intValues[1]);
            }
            break;
         case 45:
            setWidth(intValues[0]);
            setHeight(intValues[1]);
            break;
         case 1032:
            ObjApp.getMsgView().log(LogType.CANBUS, "C_CANBUSDVR_CMD = 11111111111111111111111");
            ToolkitDev.writeMcu(227, 152, 4, 162, 4, this.rearLevel, 0);
            break;
         case 1033:
            ObjApp.getMsgView().log(LogType.CANBUS, "C_CANBUS_AUDI_CAR_TYPE = 22222222222");
            // OR with 0x80 sets the top bit, so a car type of 3 is sent as 131.
            ToolkitDev.writeMcu(227, 152, 4, 163, intValues[0] | 0x80, 0, 0);
            break;
         case 1034: {
            ObjApp.getMsgView().log(LogType.CANBUS, "C_CANBUS_BENZ_BUTTON = " + intValues[0]);
            // The high byte picks the button and the low byte carries its value. Example: 0x0203
            // gives button 2 with value 3 and writes 164, 6, 3. Buttons 16 and 32 only map values
            // 1 and 2 to fixed sub-codes; other buttons not listed here send nothing.
            int button = intValues[0] >> 8 & 255;
            switch(button) {
               case 0:
                  ToolkitDev.writeMcu(227, 152, 4, 164, 0, 0, 0);
                  break;
               case 1:
                  ToolkitDev.writeMcu(227, 152, 4, 164, 5, intValues[0] & 255, 0);
                  break;
               case 2:
                  ToolkitDev.writeMcu(227, 152, 4, 164, 6, intValues[0] & 255, 0);
                  break;
               case 4:
                  ToolkitDev.writeMcu(227, 152, 4, 164, 7, intValues[0] & 255, 0);
                  break;
               case 8:
                  ToolkitDev.writeMcu(227, 152, 4, 164, 8, intValues[0] & 255, 0);
                  break;
               case 16:
                  if ((intValues[0] & 255) == 1) {
                     ToolkitDev.writeMcu(227, 152, 4, 164, 3, 0, 0);
                  } else if ((intValues[0] & 255) == 2) {
                     ToolkitDev.writeMcu(227, 152, 4, 164, 4, 0, 0);
                  }
                  break;
               case 32:
                  if ((intValues[0] & 255) == 1) {
                     ToolkitDev.writeMcu(227, 152, 4, 164, 1, 0, 0);
                  } else if ((intValues[0] & 255) == 2) {
                     ToolkitDev.writeMcu(227, 152, 4, 164, 2, 0, 0);
                  }
                  break;
               default:
                  break;
            }
            break;
         }
         default:
            break;
      }

   }

   @Override
   public void parseFrame(byte[] frame, int packlen, int paramLen) {
      // Payload bytes are read as signed Java bytes, so each field is masked with & 255 or a bit
      // mask before use; paramLen is read only by type 48.
      switch(frame[packlen]) {
         case 18: {
            // Bits 6 and 5 of byte 2 go to slots 98 and 99; on supported cars in mode flag 0 the
            // radar view is shown whenever either bit is set.
            CanbusFactory.sendParam(98, new int[]{frame[packlen + 2] >> 6 & 1});
            CanbusFactory.sendParam(99, frame[packlen + 2] >> 5 & 1);
            if (this.isCarSupported() && DataMain.modeFlag == 0) {
               if ((frame[packlen + 2] >> 6 & 1) != 1 && (frame[packlen + 2] >> 5 & 1) != 1) {
                  HandlerMain.radar(0);
               } else {
                  HandlerMain.radar(1);
               }
            }

            CanbusFactory.sendParam(100, frame[packlen + 2] >> 2 & 1);
            CanbusFactory.sendParam(101, frame[packlen + 2] >> 1 & 1);
            // Bit 1 is the right flag and bit 2 the left flag. Exactly one set gives Lefttime or
            // Righttime; both set gives LeftRighttime. All three are cleared first, so only one of them
            // is ever 20 after this block.
            int rightBit = frame[packlen + 2] >> 1 & 1;
            int leftBit = frame[packlen + 2] >> 2 & 1;
            // Turn timers and 360-camera turn options are set only when slots 122 and 119 read 1
            // and 2, or on supported cars.
            if (CanBusState.slotValues[122] == 1 && CanBusState.slotValues[119] == 2 || this.isCarSupported()) {
               boolean leftOnly = rightBit == 0 && leftBit == 1;
               boolean rightOnly = rightBit == 1 && leftBit == 0;
               int both = rightBit == 1 && leftBit == 1 ? 1 : 0;

               CommandPackets.Lefttime = 0;
               CommandPackets.Righttime = 0;
               CommandPackets.LeftRighttime = 0;
               if (leftOnly) {
                  CommandPackets.Lefttime = 20;
               }

               if (rightOnly) {
                  CommandPackets.Righttime = 20;
               }

               if (both != 0) {
                  CommandPackets.LeftRighttime = 20;
               }

               if (CanbusFactory.isCamera360Enabled()) {
                  ModuleMain.getInstance().turnOptions(4096, leftOnly);
                  ModuleMain.getInstance().turnOptions(8192, rightOnly);
                  HandlerMain.update(139, both);
               }
            }

            CanbusFactory.sendParam(131, frame[packlen + 3] & 255);
            CanbusFactory.sendParam(102, new int[]{frame[packlen + 4] >> 2 & 1});
            // Bit 6 of byte 4 is acted on only on a change, with three routes: host reverse
            // disabled switches to the car UI and lowers the volume, a 360 camera toggles the
            // reverse option, and otherwise the host reverse state follows the bit.
            if (this.isCarSupported() && this.lastFlag6 != (frame[packlen + 4] >> 6 & 1)) {
               this.lastFlag6 = frame[packlen + 4] >> 6 & 1;
               if (DataMain.sHostbackcarEnable == 0) {
                  if (this.lastFlag6 == 1) {
                     if (!JumpPage.isCarUiTop()) {
                        // The ignore property and the sleeps are set around the page switch and
                        // block this parsing thread, for 200 ms here and 450 ms on the way back.
                        SystemProperties.set("persist.lesc.video.ignore", "true");
                        ToolkitApp.threadSleep(200L);
                        this.volumeSaved = true;
                        JumpPage.carUI();
                     }

                     // Reverse volume is the source volume scaled by the backcar percentage, or 0
                     // when backcar mute is on. Example: volume 20 at 50 of 100 gives 10; the
                     // original 20 is saved for the restore.
                     int compensatedVolume = (int)(DataSound.sBackcarMute == 0 ? DataSound.sVolSrc * DataSound.sBackcarPercent / DataSound.sBackcarPercentMax + 0.5F : 0.0F);
                     this.savedVolume = DataSound.sVolSrc;
                     HandlerSound.volSrc(compensatedVolume);
                  } else {
                     HandlerSound.volSrc(this.savedVolume);
                     // The page is closed with key 6 only when this code opened it and the car UI
                     // is still on top; volumeSaved is cleared either way.
                     if (this.volumeSaved && JumpPage.isCarUiTop()) {
                        ToolkitApp.threadSleep(100L);
                        CanCommands.sendKey(6, 0);
                        CanCommands.sendKey(6, 1);
                        ToolkitApp.threadSleep(350L);
                        SystemProperties.set("persist.lesc.video.ignore", "false");
                     }

                     this.volumeSaved = false;
                  }
               } else if (CanbusFactory.isCamera360Enabled()) {
                  if (this.lastFlag6 == 1) {
                     ModuleMain.getInstance().turnOptions(131072, true);
                     // On the 6318 real platform the volume is scaled like the non-camera route;
                     // on others the chip reversing flag is set instead.
                     if (!"6318".equals(Utils.getPropForString("ro.fyt.realplatform", ""))) {
                        if (this.lastFlag6 == 1) {
                           ((Chip)DataChip.sChip).applayReversingFlag(2, true);
                        }
                     } else if ("6318".equals(Utils.getPropForString("ro.fyt.realplatform", ""))) {
                        int compensatedVolume = (int)(DataSound.sBackcarMute == 0 ? DataSound.sVolSrc * DataSound.sBackcarPercent / DataSound.sBackcarPercentMax + 0.5F : 0.0F);
                        this.savedVolume = DataSound.sVolSrc;
                        HandlerSound.volSrc(compensatedVolume);
                     }
                  } else {
                     ModuleMain.getInstance().turnOptions(131072, false);
                     if (!"6318".equals(Utils.getPropForString("ro.fyt.realplatform", ""))) {
                        ((Chip)DataChip.sChip).applayReversingFlag(2, false);
                     } else if ("6318".equals(Utils.getPropForString("ro.fyt.realplatform", ""))) {
                        HandlerSound.volSrc(this.savedVolume);
                     }
                  }
               } else if (this.lastFlag6 == 1) {
                  CanbusFactory.setArmBackCar(1);
               } else {
                  CanbusFactory.setArmBackCar(0);
               }
            }

            // Oil warning bit 3 of byte 4; when set, bit 2 selects slot 164 value 1 or 2 and the
            // matching pair on widget 1049. Frame 24 also uses this field.
            this.oilWarning = frame[packlen + 4] >> 3 & 1;
            if (this.oilWarning == 1) {
               if ((frame[packlen + 4] >> 2 & 1) == 0) {
                  CanbusFactory.sendParam(164, 1);
                  ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{10, 0}, null, null);
               } else {
                  CanbusFactory.sendParam(164, 2);
                  ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{10, 1}, null, null);
               }
            }

            CanbusFactory.sendParam(104, frame[packlen + 4] >> 0 & 1);
            CanbusFactory.sendParam(103, frame[packlen + 4] >> 1 & 1);
            // reverseFlag swaps each pair of bits: clear sends bits 7, 6, 5, 4 to slots 1 to 4,
            // set sends bits 6, 7, 4, 5.
            if (CanBusState.reverseFlag == 0) {
               CanbusFactory.sendParam(1, new int[]{frame[packlen + 5] >> 7 & 1});
               CanbusFactory.sendParam(2, frame[packlen + 5] >> 6 & 1);
               CanbusFactory.sendParam(3, frame[packlen + 5] >> 5 & 1);
               CanbusFactory.sendParam(4, frame[packlen + 5] >> 4 & 1);
            } else {
               CanbusFactory.sendParam(1, new int[]{frame[packlen + 5] >> 6 & 1});
               CanbusFactory.sendParam(2, frame[packlen + 5] >> 7 & 1);
               CanbusFactory.sendParam(3, frame[packlen + 5] >> 4 & 1);
               CanbusFactory.sendParam(4, frame[packlen + 5] >> 5 & 1);
            }

            CanbusFactory.sendParam(5, frame[packlen + 5] >> 3 & 1);
            CanbusFactory.sendParam(123, new int[]{frame[packlen + 7] & 255});
            // A raw 0 is sent as 0. Otherwise the property selects between two linear forms: 1
            // gives temp * 9 + 600 with bit 0x10000000 set, anything else gives temp * 5 + 600.
            // Example: raw 100 gives 1500 with the flag, or 1100.
            int temp = frame[packlen + 7] & 255;
            if (temp == 0) {
               HandlerMain.tempOut(0);
            } else {
               HandlerMain.tempOut(SystemProperties.getInt("persist.fyt.temperature", 0) == 1 ? (temp * 9 + 600 | 0x10000000) & ~0 : temp * 5 + 600);
            }
            break;
         }
         case 24: {
            // Bytes 2 and 3 form a big-endian 16-bit value: 0x01, 0x2C gives 300.
            CanbusFactory.sendParam(105, frame[packlen + 2] << 8 & '\uff00' | frame[packlen + 3] & 255);
            CanbusFactory.sendParam(106, new int[]{frame[packlen + 4] & 255});
            // Threshold comes from a system property with default 10.
            int oilWarningVal = ToolkitApp.getSystemProperty("persist.fyt.oil_warning_value", 10);
            if (oilWarning == 1) {
               // The fuel byte is compared signed, so a raw value of 128 or more counts as 0 or
               // below and clears the warning; only values from 1 up to one below the threshold
               // raise it. Example: with threshold 10, raw 5 sets slot 163 to 1 and raw 12 clears
               // it.
               if (frame[packlen + 4] >= oilWarningVal || frame[packlen + 4] <= 0) {
                  CanbusFactory.sendParam(163, 0);
                  ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{14, 0}, null, null);
               } else {
                  CanbusFactory.sendParam(163, 1);
                  ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{14, 1}, null, null);
               }
            }

            CanbusFactory.sendParam(107, frame[packlen + 5] << 8 & '\uff00' | frame[packlen + 6] & 255);
            // Bytes 8, 9 and 10 form a big-endian 24-bit value.
            CanbusFactory.sendParam(108, frame[packlen + 8] << 16 & 16711680 | frame[packlen + 9] << 8 & '\uff00' | frame[packlen + 10] & 255);
            // The low 7 bits of byte 7 are the steering magnitude and bit 7 the direction flag.
            CanbusFactory.sendSteerAngleRaw(frame[packlen + 7] & 127, 0, frame[packlen + 7] >> 7 & 1, 50);
            break;
         }
         case 29: {
            boolean locationFixed = GpsListener.getInstance().mIsLocation;
            break;
         }
         case 30: {
            // Only lock state 9 uses this frame. Leaving sub-mode 17 for another value opens the
            // car video page if it is not already on top.
            if (CanBusState.lockState == 9) {
               if (this.lastCanMode != (frame[packlen + 2] & 255)) {
                  if (this.lastCanMode == 17 && frame[packlen + 2] != 17 && !JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                     JumpPage.activityByIntentName(DataApp.sActionCarVideo);
                  }

                  this.lastCanMode = frame[packlen + 2] & 255;
               }

               CanbusFactory.sendParam(136, frame[packlen + 2] & 255);
               CanbusFactory.sendParam(137, frame[packlen + 3] & 255);
               // The sub-mode in byte 2 decides which slot range the remaining bytes feed;
               // unlisted sub-modes update only slots 136 and 137.
               switch(frame[packlen + 2] & 255) {
                  case 0:
                  case 1:
                  case 2:
                     CanbusFactory.sendParam(138, frame[packlen + 4] << 8 & '\uff00' | frame[packlen + 5] & 255);
                     CanbusFactory.sendParam(139, frame[packlen + 6] & 255);
                     CanbusFactory.sendParam(140, frame[packlen + 7] & 255);
                     break;
                  case 15:
                     CanbusFactory.sendParam(141, frame[packlen + 4] & 255);
                     CanbusFactory.sendParam(142, frame[packlen + 5] & 255);
                     CanbusFactory.sendParam(143, frame[packlen + 6] & 255);
                     CanbusFactory.sendParam(144, new int[]{frame[packlen + 7] >> 0 & 1});
                     CanbusFactory.sendParam(145, frame[packlen + 7] >> 1 & 1);
                     CanbusFactory.sendParam(146, frame[packlen + 7] >> 2 & 1);
                     CanbusFactory.sendParam(147, frame[packlen + 7] >> 3 & 1);
                     CanbusFactory.sendParam(148, frame[packlen + 7] >> 4 & 1);
                     CanbusFactory.sendParam(149, frame[packlen + 7] >> 5 & 1);
                     CanbusFactory.sendParam(150, frame[packlen + 7] >> 6 & 1);
                     CanbusFactory.sendParam(151, frame[packlen + 7] >> 7 & 1);
                     CanbusFactory.sendParam(152, frame[packlen + 8] & 255);
                     break;
                  case 16:
                     CanbusFactory.sendParam(141, frame[packlen + 4] & 255);
                     CanbusFactory.sendParam(142, frame[packlen + 5] & 255);
                     CanbusFactory.sendParam(143, frame[packlen + 6] & 255);
                     CanbusFactory.sendParam(144, new int[]{frame[packlen + 7] >> 0 & 1});
                     CanbusFactory.sendParam(145, frame[packlen + 7] >> 1 & 1);
                     break;
                  case 18:
                     CanbusFactory.sendParam(153, frame[packlen + 4] & 255);
                     CanbusFactory.sendParam(154, frame[packlen + 5] & 255);
                     CanbusFactory.sendParam(155, frame[packlen + 6] & 255);
                     CanbusFactory.sendParam(156, new int[]{frame[packlen + 7] >> 0 & 1});
                     CanbusFactory.sendParam(157, frame[packlen + 7] >> 1 & 1);
                     CanbusFactory.sendParam(158, frame[packlen + 8] & 255);
                     break;
                  case 20:
                     CanbusFactory.sendParam(159, frame[packlen + 4] & 255);
                     CanbusFactory.sendParam(160, frame[packlen + 5] & 255);
                     break;
                  default:
                     break;
               }
            }
            break;
         }
         case 31: {
            CanbusFactory.sendParam(161, frame[packlen + 2] & 255);
            // Twelve bytes from byte 3 are decoded as ASCII into the string slot 162, with no
            // trimming of padding bytes.
            String name = new String(frame, packlen + 3, 12, Charset.forName("ascii"));
            CanbusFactory.sendStringParam(162, name);
            break;
         }
         case 32: {
            this.lastStatus = frame[packlen + 2] & 255;
            // Low nibble of byte 3 is the gear and the high nibble goes to slot 110 further down.
            int gearIndex = packlen + 3;
            CanbusFactory.sendParam(109, new int[]{frame[gearIndex] & 15});
            int gear = frame[gearIndex] & 15;
            // Supported cars only track the gear and send one restore write when it returns to 0
            // with the car video page on top; all reverse and mute handling below is for other
            // cars.
            if (this.isCarSupported()) {
               if (this.backCarMode != gear) {
                  this.backCarMode = gear;
                  if (gear == 0 && JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                     ToolkitDev.writeMcu(227, 152, 4, 161, 1, 0, 0);
                  }
               }
            } else {
               int previousGear = this.backCarMode;
               if (previousGear != gear) {
                  this.backCarMode = gear;
                  if (this.dspFlag == 1) {
                     ObjApp.getMsgView().log(LogType.CANBUS, " DataCanbus.DATA[U_CAR_BACKCAR_MUTE] =  " + CanBusState.slotValues[133]);
                     // With slot 133 zero outside lock state 6, DSP builds mute for gear 7 and
                     // unmute once on leaving it; the 360-camera route uses a mute handle, the
                     // other route steps the source volume down by 5 on entering and again on
                     // leaving.
                     if (CanBusState.slotValues[133] == 0 && CanBusState.lockState != 6) {
                        if (CanbusFactory.isCamera360Enabled()) {
                           if (this.backCarMode == 7) {
                              HandlerSound.muteHandle(1024, true);
                              this.muteState = 1;
                           } else if (this.muteState == 1) {
                              HandlerSound.muteHandle(1024, false);
                              this.muteState = 0;
                           }
                        } else if (this.backCarMode == 7) {
                           if (DataSound.sMuteSrc != 1) {
                              HandlerSound.volSrcCmd(-5);
                              this.muteState = 1;
                           }
                        } else if (this.muteState == 1) {
                           HandlerSound.volSrcCmd(-5);
                           this.muteState = 0;
                        }
                     }
                  }

                  int currentGear = this.backCarMode;
                  // Example sequence: gear 7 sets bit 1; then gear 1 sets bit 2, giving 3, which
                  // in lock state 6 with host reverse ends the reverse and leaves only bit 2.
                  if (currentGear == 7) {
                     this.stateFlags |= 1;
                     if (CanBusState.slotValues[119] != 2) {
                        if (CanBusState.lockState == 6) {
                           CanbusFactory.setArmBackCar(1);
                        } else {
                           ModuleCallbackList.update(CanBusState.widgetSlots, 125, new int[]{1}, null, null);
                        }
                     }
                  } else if (currentGear == 1) {
                     int flags = this.stateFlags |= 2;
                     if (CanBusState.lockState == 6 && flags == 3 && DataMain.sHostBackcar == 1) {
                        CanbusFactory.setArmBackCar(0);
                        this.stateFlags = 2;
                     }

                     if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                        this.pendingMute = true;
                        JumpPage.activityByIntentName(DataApp.sActionCarVideo);
                     }
                  } else {
                     // Any other gear ends the sequence by the flags seen: 1 clears the reverse
                     // display, 2 closes the car video page unless a voice tap is pending, and 0
                     // or 3 send key 5 and reset the app id. Flags and pendingMute are cleared
                     // afterwards.
                     int flags = this.stateFlags;
                     if (flags == 1) {
                        if (CanBusState.slotValues[119] != 2) {
                           if (CanBusState.lockState == 6) {
                              CanbusFactory.setArmBackCar(0);
                           } else {
                              ModuleCallbackList.update(CanBusState.widgetSlots, 125, new int[]{0}, null, null);
                           }
                        }
                     } else if (flags == 2) {
                        if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix) && !this.naviKeyPending) {
                           CanCommands.sendKey(6, 0);
                           CanCommands.sendKey(6, 1);
                        }
                     } else {
                        if (CanBusState.lockState == 6 && flags == 3 && DataMain.sHostBackcar == 1) {
                           CanbusFactory.setArmBackCar(0);
                        }

                        CanCommands.sendKey(5, 0);
                        CanCommands.sendKey(5, 1);
                        DataMain.sCmd.appId(0);
                     }

                     this.stateFlags = 0;
                     this.pendingMute = false;
                  }
               } else if (previousGear == gear && CanBusState.lockState == 5 && previousGear == 1) {
                  this.stateFlags |= 2;
                  Log.v("zed", "JumpPage.isAppTop(DataApp.sAppCarVideoPrefix) 2222222222= " + JumpPage.isAppTop(DataApp.sAppCarVideoPrefix));
                  if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                     this.pendingMute = true;
                     Log.v("zed", "JumpPage.activityByIntentName = 2222222222");
                     JumpPage.activityByIntentName(DataApp.sActionCarVideo);
                  }
               }
            }

            CanbusFactory.sendParam(110, frame[gearIndex] >> 4 & 15);
            int audioIndex = packlen + 4;
            CanbusFactory.sendParam(111, new int[]{frame[audioIndex] >> 0 & 1});
            int lockState = CanBusState.lockState;
            // Car audio bit 0 of byte 4 is acted on only on a change. Turning it on always
            // disables the output. Turning it off enables the output only during phone states 3, 4
            // and 5, and lock state 2 and the group 1, 3, 10 also send key 5 and reset the app id.
            if (lockState != 1 && lockState != 3 && lockState != 10) {
               if (lockState == 2) {
                  if (this.carAudioMode != (frame[audioIndex] >> 0 & 1)) {
                     if ((this.carAudioMode = frame[audioIndex] >> 0 & 1) == 1) {
                        this.setPowerOutput(false);
                     } else {
                        CanCommands.sendKey(5, 0);
                        CanCommands.sendKey(5, 1);
                        DataMain.sCmd.appId(0);
                        int phoneState = DataBt.sPhoneState;
                        if (phoneState == 3 || phoneState == 4 || phoneState == 5) {
                           this.setPowerOutput(true);
                        }
                     }
                  }
               } else if (this.carAudioMode != (frame[audioIndex] >> 0 & 1)) {
                  if ((this.carAudioMode = frame[audioIndex] >> 0 & 1) == 1) {
                     this.setPowerOutput(false);
                  } else {
                     int phoneState = DataBt.sPhoneState;
                     if (phoneState == 3 || phoneState == 4 || phoneState == 5) {
                        this.setPowerOutput(true);
                     }
                  }
               }
            } else if (this.carAudioMode != (frame[audioIndex] >> 0 & 1)) {
               // The 1, 3, 10 group also resets slot 130 and restarts the countdown when car audio
               // turns on.
               if ((this.carAudioMode = frame[audioIndex] >> 0 & 1) == 1) {
                  CanbusFactory.sendParam(130, 0);
                  this.retryCount = 0;
                  CanCommands.post(this.countdownTask);
                  this.setPowerOutput(false);
               } else {
                  CanCommands.sendKey(5, 0);
                  CanCommands.sendKey(5, 1);
                  DataMain.sCmd.appId(0);
                  int phoneState = DataBt.sPhoneState;
                  if (phoneState == 3 || phoneState == 4 || phoneState == 5) {
                     this.setPowerOutput(true);
                  }
               }
            }

            int levelIndex = packlen + 5;
            CanbusFactory.sendParam(112, new int[]{frame[levelIndex] & 255});
            this.rearLevel = frame[levelIndex] & 255;
            int previousBlack = this.blackScreenFlag;
            int blackIndex = packlen + 6;
            // Only a rising edge of the black-screen bit while the host screen is black sends key
            // 25.
            if (previousBlack != (frame[blackIndex] >> 1 & 1)) {
               if ((frame[blackIndex] >> 1 & 1) == 1 && DataMain.sBlackScreen == 1) {
                  CanCommands.sendKey(25, 0);
                  CanCommands.sendKey(25, 1);
               }

               this.blackScreenFlag = frame[blackIndex] >> 1 & 1;
            }

            CanbusFactory.sendParam(167, frame[packlen + 7] >> 4 & 1);
            // Marks that rearLevel and carAudioMode now hold bus values, which backCarTask waits
            // for.
            this.ready = true;
            break;
         }
         case 33: {
            int code = frame[packlen + 2];
            int action = frame[packlen + 3];
            this.lastCode = code & 255;
            int index = 0;
            // The loop leaves index equal to the table length when no row matches, so the press
            // branch below sends nothing for unknown codes.
            while (index < this.codeTable.length) {
               if (this.lastCode == this.codeTable[index][0]) {
                  if (this.lastCode != 0) {
                     this.codeIndex = index;
                  }
                  break;
               }

               ++index;
            }

            switch(action & 255) {
               // Action 0 is the release: it sends the key remembered by the last matching frame
               // with state 1, then clears codeIndex so a second release sends nothing.
               case 0:
                  if (this.codeIndex < this.codeTable.length && this.codeIndex != 255) {
                     CanCommands.sendKey(this.codeTable[this.codeIndex][1], 1);
                  }

                  this.codeIndex = 255;
                  break;
               // Action 1 is the press and sends the mapped key with state 0.
               case 1:
                  if (index < this.codeTable.length) {
                     CanCommands.sendKey(this.codeTable[index][1], 0);
                  }
                  break;
               default:
                  break;
            }
            break;
         }
         case 34: {
            int code = frame[packlen + 2];
            int action = frame[packlen + 3];
            this.lastCode2 = code & 255;
            int index = 0;
            while (index < this.codeTable2.length) {
               if (this.lastCode2 == this.codeTable2[index][0]) {
                  if (this.lastCode2 != 0) {
                     this.subIndex = index;
                  }
                  break;
               }

               ++index;
            }

            switch(this.lastCode2) {
               case 14:
                  if ((action & 255) == 1) {
                     int phoneState = DataBt.sPhoneState;
                     // Phone states 3 and 5 send key 26 and state 4 sends key 18; other states
                     // ignore the button.
                     switch(phoneState) {
                        case 3:
                        case 5:
                           CanCommands.sendKey(26, 0);
                           CanCommands.sendKey(26, 1);
                           break;
                        case 4:
                           CanCommands.sendKey(18, 0);
                           CanCommands.sendKey(18, 1);
                           break;
                        default:
                           break;
                     }
                  }
                  break;
               case 34:
                  if ((action & 255) == 1) {
                     HandlerMain.mcuKeyBack();
                  }
                  break;
               case 60:
                  if ((action & 255) == 1 && !JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                     JumpPage.activityByIntentName(DataApp.sActionCarVideo);
                  }
                  break;
               case 61:
                  if ((action & 255) == 1) {
                     // Code 61 toggles: it opens the car video page, or closes it with key 6 when
                     // it is already on top.
                     if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                        JumpPage.activityByIntentName(DataApp.sActionCarVideo);
                     } else if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                        CanCommands.sendKey(6, 0);
                        CanCommands.sendKey(6, 1);
                     }
                  }
                  break;
               default:
                  switch(action & 255) {
                     case 0:
                        if (this.subIndex < this.codeTable2.length && this.subIndex != 255) {
                           CanCommands.sendKey(this.codeTable2[this.subIndex][1], 1);
                        }

                        this.subIndex = 255;
                        break;
                     case 1:
                        if (index < this.codeTable2.length) {
                           CanCommands.sendKey(this.codeTable2[index][1], 0);
                        }
                        break;
                     default:
                        break;
                  }
                  break;
            }
            break;
         }
         case 36: {
            int acState = frame[packlen + 2] & 255;
            int leftTemp = frame[packlen + 3] & 255;
            int rightTemp = frame[packlen + 4] & 255;
            int acFlags = frame[packlen + 5] & 255;
            int windLevel = frame[packlen + 6] & 255;
            int modeFlags = frame[packlen + 7] & 255;
            CanbusFactory.sendParam(80, acState & 255);
            // The property swaps which byte feeds the left and right temperature slots.
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
               leftTemp = frame[packlen + 4] & 255;
               rightTemp = frame[packlen + 3] & 255;
            }

            // Raw 0, 254 and 255 become the special values -2, -1 and -3; any other raw byte is
            // sent unchanged.
            switch(leftTemp & 255) {
               case 0:
                  CanbusFactory.sendParam(27, -2);
                  break;
               case 254:
                  CanbusFactory.sendParam(27, -1);
                  break;
               case 255:
                  CanbusFactory.sendParam(27, -3);
                  break;
               default:
                  CanbusFactory.sendParam(27, leftTemp & 255);
            }

            switch(rightTemp & 255) {
               case 0:
                  CanbusFactory.sendParam(28, -2);
                  break;
               case 254:
                  CanbusFactory.sendParam(28, -1);
                  break;
               case 255:
                  CanbusFactory.sendParam(28, -3);
                  break;
               default:
                  CanbusFactory.sendParam(28, rightTemp & 255);
            }

            CanbusFactory.sendParam(49, acFlags >> 7 & 1);
            CanbusFactory.sendParam(20, acFlags >> 6 & 1);
            CanbusFactory.sendParam(19, acFlags >> 5 & 1);
            // Slot 18 gets bit 4 alone while slot 77 gets the whole upper nibble; slots 22 and 87
            // split the low bits the same way.
            CanbusFactory.sendParam(18, new int[]{acFlags >> 4 & 1});
            CanbusFactory.sendParam(77, acFlags >> 4 & 15);
            CanbusFactory.sendParam(50, acFlags >> 3 & 1);
            CanbusFactory.sendParam(24, acFlags >> 2 & 1);
            CanbusFactory.sendParam(23, acFlags >> 1 & 1);
            CanbusFactory.sendParam(22, new int[]{acFlags >> 0 & 1});
            CanbusFactory.sendParam(87, acFlags >> 0 & 15);
            // Lock state 8 sends the whole wind byte to slot 21; other states split it into a high
            // nibble for slot 21 and a low nibble for slot 25.
            if (CanBusState.lockState == 8) {
               CanbusFactory.sendParam(21, windLevel & 255);
            } else {
               CanbusFactory.sendParam(21, windLevel >> 4 & 15);
               CanbusFactory.sendParam(25, windLevel >> 0 & 15);
            }

            CanbusFactory.sendParam(12, modeFlags >> 7 & 1);
            CanbusFactory.sendParam(13, modeFlags >> 6 & 1);
            CanbusFactory.sendParam(11, modeFlags >> 5 & 1);
            CanbusFactory.sendParam(65, modeFlags >> 4 & 1);
            CanbusFactory.sendParam(16, modeFlags >> 3 & 1);
            CanbusFactory.sendParam(37, modeFlags >> 1 & 1);
            // Byte 8 carries two 2-bit fields, bits 5 to 4 and bits 1 to 0.
            CanbusFactory.sendParam(29, new int[]{frame[packlen + 8] >> 4 & 3});
            CanbusFactory.sendParam(30, frame[packlen + 8] >> 0 & 3);
            break;
         }
         case 46: {
            // The subtype byte is signed, so -105 is unsigned 151 and -92 is 164; subtypes 2, 3, 4
            // and 151 are the same numbers platformTask writes after 46.
            switch(frame[packlen + 2]) {
               case -105:
                  CanbusFactory.sendParam(133, frame[packlen + 3] & 255);
                  break;
               case -92:
                  // Slot 1042 receives four 2-bit fields, each tagged with 0x100, 0x200, 0x400 or
                  // 0x800 so the receiver can tell them apart.
                  CanbusFactory.sendParam(1042, new int[]{frame[packlen + 3] >> 6 & 3 | 0x100});
                  CanbusFactory.sendParam(1042, frame[packlen + 3] >> 2 & 3 | 0x200);
                  CanbusFactory.sendParam(1042, frame[packlen + 3] >> 0 & 3 | 0x400);
                  CanbusFactory.sendParam(1042, frame[packlen + 4] >> 6 & 3 | 0x800);
                  break;
               case 2:
                  CanbusFactory.sendParam(113, frame[packlen + 3] & 15);
                  CanbusFactory.sendParam(114, frame[packlen + 4] & 15);
                  CanbusFactory.sendParam(115, frame[packlen + 5] & 15);
                  break;
               case 3:
                  CanbusFactory.sendParam(116, frame[packlen + 3] & 255);
                  CanbusFactory.sendParam(117, frame[packlen + 4] & 255);
                  CanbusFactory.sendParam(118, frame[packlen + 5] & 255);
                  break;
               case 4:
                  CanbusFactory.sendParam(119, new int[]{frame[packlen + 3] & 7});
                  CanbusFactory.sendParam(120, frame[packlen + 3] >> 6 & 1);
                  CanbusFactory.sendParam(121, frame[packlen + 3] >> 4 & 1);
                  CanbusFactory.sendParam(122, frame[packlen + 3] >> 5 & 1);
                  break;
               case 5:
                  // The raw byte plus one is masked to 8 bits, so 255 wraps to 0.
                  CanbusFactory.sendParam(126, frame[packlen + 3] + 1 & 255);
                  break;
               case 16:
                  CanbusFactory.sendParam(134, frame[packlen + 3] & 255);
                  break;
               case 17:
                  CanbusFactory.sendParam(135, frame[packlen + 3] & 255);
                  break;
               default:
                  break;
            }
            break;
         }
         case 48:
            // The name runs from byte 2 for paramLen - 2 bytes and is decoded with the default
            // charset.
            CanbusFactory.setDisplayName(new String(frame, packlen + 2, paramLen - 2));
            break;
         case 49:
            // On unsupported cars whose slot 119 reads 2, bit 6 of byte 2 toggles the same reverse
            // option that frame 18 uses on 360-camera cars.
            if (!this.isCarSupported() && CanBusState.slotValues[119] == 2) {
               if ((frame[packlen + 2] >> 6 & 1) == 1) {
                  ModuleMain.getInstance().turnOptions(131072, true);
               } else {
                  ModuleMain.getInstance().turnOptions(131072, false);
               }
            }

            // Each of the eight distance bytes 3 to 10 is divided by 20 before display, so 100
            // becomes 5 and anything under 20 becomes 0.
            HandlerMain.radarRl((frame[packlen + 3] & 255) / 20);
            HandlerMain.radarRml((frame[packlen + 4] & 255) / 20);
            HandlerMain.radarRmr((frame[packlen + 5] & 255) / 20);
            HandlerMain.radarRr((frame[packlen + 6] & 255) / 20);
            HandlerMain.radarFl((frame[packlen + 7] & 255) / 20);
            HandlerMain.radarFml((frame[packlen + 8] & 255) / 20);
            HandlerMain.radarFmr((frame[packlen + 9] & 255) / 20);
            HandlerMain.radarFr((frame[packlen + 10] & 255) / 20);
            break;
         default:
            break;
      }

   }

   @Override
   public void onRelease() {
      // Undoes the onInit registrations, then posts backCarTask and mcuOnTask once more so the
      // widget and MCU get a final update.
      this.prefCache.removeTick();
      EventMain.NE_ACC_ON.removeNotify(this.platformInitTask);
      EventMain.NE_ACC_ON.removeNotify(this.bluetoothTask);
      EventMain.NE_APP_ID.removeNotify(this.appIdTask);
      EventMain.NE_VIEW_TOUCH.removeNotify(this.carInfoListener);
      EqChannels.timerT.removeNotify(this.soundStateTask);
      CanCommands.post(this.backCarTask);
      EventMain.NE_APP_ID.removeNotify(this.appIdTask);
      EventMain.NE_MCU_ON.removeNotify(this.blackScreenTask);
      BtNotifiers.phoneStateNotifier.removeNotify(this.backCarAudioTask);
      BtNotifiers.phoneStateNotifier.removeNotify(this.backCarVideoTask);
      EventMain.NE_ARM_RESAT_ON.removeNotify(this.audioOccupyTask);
      CanCommands.removeTask(this.periodicTask);
      CanCommands.post(this.mcuOnTask);
      this.dspFlag = SystemProperties.getInt("persist.sys.syu.dsp", 0);
      if (this.dspFlag == 0) {
         this.settings.enabled = 0;
         DataCustomer.sCustomer.forceArmAnalogOutput(false);
         HandlerSound.moduleId(4);
         if (ObjApp.getUiVol() != null) {
            ObjApp.getUiVol().setSuppressed(true);
         }
      }

   }

   /**
    * Pushes the value to slot 166 and the shared static; the store entry and the system property
    * are written only when the stored value differs.
    */
   public final void setPenType(int value) {
      CanbusFactory.sendParam(166, value);
      penType = value;
      if (this.prefCache.get(6, 0) != penType) {
         this.prefCache.putDelay(6, penType);
         SystemProperties.set("persist.sys.penneltype", String.format(Locale.US, "%d", penType));
      }

   }

   public final void setAuxMode(int value) {
      // The slot gets the value masked to 16 bits, so -1 is sent as 65535.
      CanbusFactory.sendParam(170, value & '\uffff');
      auxMode = value;
      DeviceManager mgr = DeviceManager.getManager();
      // Image parameters are applied only when a manager exists and is enabled; mode 1 sends 112,
      // any other mode sends 0.
      if (mgr != null && mgr.isEnable()) {
         if (auxMode == 1) {
            mgr.imageParams(11, 4, 112, 0, 0);
         } else {
            mgr.imageParams(11, 4, 0, 0, 0);
         }
      }

      if (this.prefCache.get(10, 0) != auxMode) {
         this.prefCache.putDelay(10, auxMode);
      }
   }

   /**
    * Slot 169 gets the masked value; the height property and store key 9 are written only when the
    * stored height differs, and platformTask restores it from there.
    */
   public final void setHeight(int value) {
      CanbusFactory.sendParam(169, value & '\uffff');
      height = value;

      if (this.prefCache.get(9, 0) != height) {
         SystemProperties.set("persist.sys.height", String.format(Locale.US, "%d", height));
         this.prefCache.putDelay(9, height);
      }

   }

   /**
    * Same pattern as setHeight with slot 168 and store key 8.
    */
   public final void setWidth(int value) {
      CanbusFactory.sendParam(168, value & '\uffff');
      width = value;
      if (this.prefCache.get(8, 0) != width) {
         SystemProperties.set("persist.sys.width", String.format(Locale.US, "%d", width));
         this.prefCache.putDelay(8, width);
      }

   }

   /**
    * Slot 165 and store key 12, written only on change.
    */
   public final void setTimeLevel(int value) {
      CanbusFactory.sendParam(165, value);
      timeLevel = value;
      if (this.prefCache.get(12, 0) != timeLevel) {
         this.prefCache.putDelay(12, timeLevel);
      }

   }

   /**
    * Slot 129 and store key 4; sendModeState reads the static for modes 2 and 3.
    */
   public final void setSourceLevel(int value) {
      CanbusFactory.sendParam(129, value);
      sourceLevel = value;
      if (this.prefCache.get(4, 0) != sourceLevel) {
         this.prefCache.putDelay(4, sourceLevel);
      }

   }

   /**
    * Slot 127 and store key 2; sendModeState sends the static as the last byte.
    */
   public final void setVolumeLevel(int value) {
      CanbusFactory.sendParam(127, value);
      level = value;
      if (this.prefCache.get(2, 0) != level) {
         this.prefCache.putDelay(2, level);
      }

   }

   /**
    * Slot 128 and store key 3, written only on change.
    */
   public final void setToneLevel(int value) {
      CanbusFactory.sendParam(128, value);
      toneLevel = value;
      if (this.prefCache.get(3, 0) != toneLevel) {
         this.prefCache.putDelay(3, toneLevel);
      }

   }

   /**
    * Slot 124 and store key 1; onInit restores from this key with a default chosen by lock state.
    */
   public final void setSourceMode(int value) {
      CanbusFactory.sendParam(124, value);
      mode = value;
      if (this.prefCache.get(1, 0) != mode) {
         this.prefCache.putDelay(1, mode);
      }

   }

   /**
    * Builds the mode message from the shared statics. Modes 0 and 1 send the mode alone. Mode 2
    * sends sub-value 0 when sourceLevel is 1, otherwise 2 or 1 for tone 1 or 0. Mode 3 sends 4 or
    * 3 for tone 1 or 0. Example: mode 2, source 0, tone 1, level 1 writes 0, 2, 2, 1. Other modes
    * send nothing, and retryCount is reset in every case.
    */
   public final void sendModeState(boolean start) {
      boolean shouldStart = start;
      if (sourceLevel == 1 && mode == 2) {
         shouldStart = false;
      }

      if (shouldStart) {
         CanbusFactory.sendParam(130, 1);
         CanCommands.post(this.countdownTask);
      }

      this.retryCount = 0;
      switch(mode) {
         case 0:
         case 1:
            ToolkitDev.writeMcu(227, 152, 4, 0, mode, 0, 0);
            break;
         case 2:
            if (sourceLevel == 1) {
               ToolkitDev.writeMcu(227, 152, 4, 0, mode, 0, level);
            } else if (toneLevel == 1) {
               ToolkitDev.writeMcu(227, 152, 4, 0, mode, 2, level);
            } else if (toneLevel == 0) {
               ToolkitDev.writeMcu(227, 152, 4, 0, mode, 1, level);
            }
            break;
         case 3:
            if (toneLevel == 1) {
               ToolkitDev.writeMcu(227, 152, 4, 0, mode, 4, level);
            } else if (toneLevel == 0) {
               ToolkitDev.writeMcu(227, 152, 4, 0, mode, 3, level);
            }
            break;
         default:
            break;
      }

   }

   /**
    * Sub-mode from frame 30; starting at -1 makes the first frame count as a change without
    * triggering the check for leaving 17.
    */
   public int lastCanMode = -1;

   public CanbusController15() {
   }
}
