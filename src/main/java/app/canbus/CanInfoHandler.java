/*
 * Turns bus frames into numbered parameter slots and main-module calls, and sends commands, ACC
 * state and the clock to the MCU. The covered data includes climate, steering keys, radar, door
 * bits, steering angle, tire and other readings, and a display name. onInit queues timeTask with
 * the factory and hooks startTask to ACC-on, and onRelease undoes both and cancels tickTask, so
 * the two must stay paired. parseFrame dispatches on the first frame byte, and key frames share
 * currentIndex across calls so that a release sends the key chosen at the press. setTemperature
 * keeps the last value in static lastSetting and in preferences slot 1, which tickTask re-applies
 * while ACC is on.
 */
package app.canbus;

import module.canbus.analysis.TypeRzcData;

import module.canbus.analysis.Type1Xp1Data;

import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import module.bt.DataBt;
import module.main.EventMain;
import module.main.HandlerMain;
import module.main.DataMain;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

/**
 * Bus handler whose settings block is chosen in onInit from CanBusState.lockState; frame decoding
 * and key state live in the instance fields below.
 */
public class CanInfoHandler extends BaseModule {
   public final int channel = 1;
   /**
    * Preferences keyed by the simple class name; slot 1 holds the last set temperature, written by
    * setTemperature and read back by tickTask.
    */
   public SharedPreferencesHelper mSph = new SharedPreferencesHelper(this.getClass().getSimpleName(), 32);
   /**
    * Last key code seen in a key frame, masked to 0..255 so codes from 128 up match the table.
    */
   public int mode = 0;

   @Override
   public void onInit() {
      // Paired with removeTick in onRelease.
      this.mSph.addTick();
      CanbusFactory.addToQueueJ(this.timeTask);
      EventMain.NE_ACC_ON.addNotify(this.startTask, 1);
      // With lockState 6 or 7 only feature one is enabled; any other lockState also enables
      // features two and three. The package name is the same in both branches.
      if (CanBusState.lockState != 6 && CanBusState.lockState != 7) {
         this.settings.packageNames = new String[]{"com.valdetra.canbus"};
         this.settings.featureOne = 1;
         this.settings.featureTwo = 1;
         this.settings.featureThree = 1;
         this.settings.featureFour = 0;
      } else {
         this.settings.packageNames = new String[]{"com.valdetra.canbus"};
         this.settings.featureOne = 1;
         this.settings.featureTwo = 0;
         this.settings.featureThree = 0;
         this.settings.featureFour = 0;
      }

   }

   @Override
   public void onRelease() {
      this.mSph.removeTick();
      // Each registration made in onInit is removed here; tickTask is cancelled as well because an
      // ACC-on event may still have it posted.
      CanbusFactory.removeFromQueueJ(this.timeTask);
      EventMain.NE_ACC_ON.removeNotify(this.startTask);
      BusSender.cancelTask(this.tickTask);
   }

   @Override
   public void register(IModuleCallback callback, int updateCode, int update) {
      // Only codes 0 through 128 are answered, which keeps the slotValues index in range; any
      // other code sends nothing back.
      if (updateCode >= 0 && updateCode < 129) {
         ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
      }

   }

   @Override
   public ModuleObject get(int queryId, int[] intParams, float[] floatParams, String[] stringParams) {
      // No queries are supported, so every call returns null.
      return null;
   }

   @Override
   public void cmd(int cmdId, int[] intParams, float[] floatParams, String[] stringParams) {
      // Commands 0 to 5 all send the same MCU write built from the first two int params, because
      // cmdId itself is not part of the payload.
      switch(cmdId) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
         // With null or fewer than two params the case breaks and nothing is sent.
         if (intParams != null && intParams.length > 1) {
            ToolkitDev.writeMcu(227, 167, 2, intParams[0], intParams[1]);
            return;
         }
         break;
      case 6:
         if (intParams != null && intParams.length > 0) {
            this.setTemperature(intParams[0]);
            return;
         }
         break;
      case 7:
         ToolkitDev.writeMcu(227, 128, 2, intParams[0], intParams[1]);
      }

   }

   @Override
   public void parseFrame(byte[] data, int offset, int length) {
      // The first byte selects the frame type, and the payload is read from offset plus 2 on.
      byte id = data[offset];
      int value;
      switch(id) {
      case 17:
         byte status = data[offset + 2];
         byte acMode = data[offset + 3];
         byte fanByte = data[offset + 4];
         // Status bits 6, 4, 3 and 1 go to slots 11, 12, 13 and 16.
         CanbusFactory.sendParam(11, status >> 6 & 1);
         CanbusFactory.sendParam(12, status >> 4 & 1);
         CanbusFactory.sendParam(13, status >> 3 & 1);
         CanbusFactory.sendParam(16, status >> 1 & 1);
         // The low nibble of byte 3 picks the airflow: for example 2 sets foot and up, 4 sets foot
         // and window, and 0 or anything above 5 leaves all three flags at 0. Slot 15 repeats the
         // window flag and slot 77 gets the raw mode.
         int blowMode = acMode & 15;
         int blowFoot = 0;
         int blowUp = 0;
         int blowWindow = 0;
         switch(blowMode) {
         case 1:
            blowUp = 1;
            break;
         case 2:
            blowFoot = 1;
            blowUp = 1;
            break;
         case 3:
            blowFoot = 1;
            break;
         case 4:
            blowFoot = 1;
            blowWindow = 1;
            break;
         case 5:
            blowWindow = 1;
         }

         CanbusFactory.sendParam(20, blowFoot);
         CanbusFactory.sendParam(19, blowUp);
         CanbusFactory.sendParam(18, blowWindow);
         CanbusFactory.sendParam(15, blowWindow);
         CanbusFactory.sendParam(77, blowMode);
         CanbusFactory.sendParam(21, fanByte & 15);
         int templow = data[offset + 5];
         int temphigh = data[offset + 6];
         // When this system property is true, bytes 5 and 6 swap, so the two temperature slots 27
         // and 28 trade sources.
         boolean reverseTemp = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
         if (reverseTemp) {
            templow = data[offset + 6];
            temphigh = data[offset + 5];
         }

         // 0 and 30 are the low and high end markers, other values are offset by 34
         int tempValue;
         // Worked values: raw 10 gives 44, raw 30 gives -3, and raw 0 gives -2 in the else branch.
         // Negative raw values, including signed bytes from 128 up, and values above 30 give -1.
         if (templow != 0) {
            switch(templow) {
            case 30:
               tempValue = -3;
               break;
            default:
               if (templow > 0 && templow < 30) {
                  tempValue = templow + 34;
               } else {
                  tempValue = -1;
               }
            }

            CanbusFactory.sendParam(27, tempValue);
         } else {
            CanbusFactory.sendParam(27, -2);
         }

         if (temphigh != 0) {
            switch(temphigh) {
            case 30:
               tempValue = -3;
               break;
            default:
               if (temphigh > 0 && temphigh < 30) {
                  tempValue = temphigh + 34;
               } else {
                  tempValue = -1;
               }
            }

            CanbusFactory.sendParam(28, tempValue);
         } else {
            CanbusFactory.sendParam(28, -2);
         }

         // Byte 7 is read unsigned; 0, 254 and 255 report 0, and any other v reports v times 10
         // plus 600, so 40 becomes 1000.
         if (CanBusState.isEnabled()) {
            templow = data[offset + 7] & 255;
            if (templow != 255 && templow != 254 && templow != 0) {
               templow *= 10;
               templow += 600;
               HandlerMain.tempOut(templow);
            } else {
               HandlerMain.tempOut(0);
            }
         }
         break;
      case 33:
         // Key frames are dropped entirely while the bus state is disabled, and currentIndex keeps
         // its value.
         if (!CanBusState.isEnabled()) {
            return;
         }

         int keyCode = data[offset + 2];
         int keyState = data[offset + 3];
         this.mode = keyCode & 255;

         // find the first table entry for this key code
         int i;
         // When no entry matches, i ends equal to codeTable.length, and currentIndex keeps the
         // index from an earlier press.
         for(i = 0; i < this.codeTable.length; ++i) {
            if (this.mode == this.codeTable[i][0]) {
               if (this.mode != 0) {
                  this.currentIndex = i;
               }
               break;
            }
         }

         // Codes 9 and 10 act only on press and send both edges at once. The target key depends on
         // ModeState.modeId.
         if (this.mode != 9 && this.mode != 10) {
            // State 1 is a press and sends the mapped key with 0. State 0 is a release and sends
            // the key remembered in currentIndex with 1, then resets it to 255 so a repeated
            // release sends nothing. For example, a press of code 3 sends key 4 with 0, and a
            // later release frame carrying code 0 matches nothing, yet still sends key 4 with 1.
            keyState &= 255;
            if (keyState == 1) {
               if (i < this.codeTable.length) {
                  BusSender.sendKey(this.codeTable[i][1], 0);
               }
            } else if (keyState == 0) {
               if (this.currentIndex < this.codeTable.length && this.currentIndex != 255) {
                  BusSender.sendKey(this.codeTable[this.currentIndex][1], 1);
               }

               this.currentIndex = 255;
            }
         } else if ((keyState & 255) == 1) {
            // Code 9 sends key 18 when sPhoneState is 4 and key 13 otherwise. Code 10 sends key 26
            // when sPhoneState is 3, 4 or 5 and key 12 otherwise. Frames with any other state byte
            // are ignored for these two codes.
            if (this.mode != 10) {
               if (DataBt.sPhoneState != 4) {
                  BusSender.sendKey(13, 0);
                  BusSender.sendKey(13, 1);
               } else {
                  BusSender.sendKey(18, 0);
                  BusSender.sendKey(18, 1);
               }
            } else if (DataBt.sPhoneState == 3 || DataBt.sPhoneState == 4 || DataBt.sPhoneState == 5) {
               BusSender.sendKey(26, 0);
               BusSender.sendKey(26, 1);
            } else {
               BusSender.sendKey(12, 0);
               BusSender.sendKey(12, 1);
            }
         }
         break;
      case 34:
         if (CanBusState.isEnabled()) {
            // Bytes 2 to 5 are each converted with CarGetRadarDistance2 before being handed on.
            HandlerMain.radarRl(TypeRzcData.CarGetRadarDistance2(data[offset + 2]));
            HandlerMain.radarRml(TypeRzcData.CarGetRadarDistance2(data[offset + 3]));
            HandlerMain.radarRmr(TypeRzcData.CarGetRadarDistance2(data[offset + 4]));
            HandlerMain.radarRr(TypeRzcData.CarGetRadarDistance2(data[offset + 5]));
         }
         break;
      case 35:
         if (CanBusState.isEnabled()) {
            int frontLeft = data[offset + 2] & 255;
            int frontRight = data[offset + 3] & 255;
            int rearLeft = data[offset + 4] & 255;
            int rearRight = data[offset + 5] & 255;
            // Four zero readings clear the alert state. Any other change raises it only while
            // sHostBackcar is 0, with alertCount 4. The stored readings are updated afterwards, so
            // the next frame compares against this one.
            if (frontLeft == 0 && frontRight == 0 && rearLeft == 0 && rearRight == 0) {
               HandlerMain.radar(0);
            } else if (Type1Xp1Data.RadarFl != frontLeft || Type1Xp1Data.RadarFml != frontRight || Type1Xp1Data.RadarFmr != rearLeft || Type1Xp1Data.RadarFr != rearRight) {
               if (DataMain.sHostBackcar == 0) {
                  HandlerMain.radar(1);
                  Type1Xp1Data.radarnum = 4;
                  BusSender.postTask(Type1Xp1Data.CONTROL_CAR_RADAR);
               }
            }

            // Bytes 2 to 5 are stored in that order into RadarFl, RadarFml, RadarFmr and RadarFr,
            // which are the values the change test above reads on the next frame.
            Type1Xp1Data.RadarFl = frontLeft;
            Type1Xp1Data.RadarFml = frontRight;
            Type1Xp1Data.RadarFmr = rearLeft;
            Type1Xp1Data.RadarFr = rearRight;
            HandlerMain.radarFl(TypeRzcData.CarGetRadarDistance2(data[offset + 2]));
            HandlerMain.radarFml(TypeRzcData.CarGetRadarDistance2(data[offset + 3]));
            HandlerMain.radarFmr(TypeRzcData.CarGetRadarDistance2(data[offset + 4]));
            HandlerMain.radarFr(TypeRzcData.CarGetRadarDistance2(data[offset + 5]));
         }
         break;
      case 40:
         value = data[offset + 2];
         // A non-zero reverseFlag swaps bits 6 and 7 between slots 1 and 2; bits 4, 5 and 3 always
         // go to slots 3, 4 and 5.
         if (CanBusState.reverseFlag == 0) {
            CanbusFactory.sendParam(1, value >> 6 & 1);
            CanbusFactory.sendParam(2, value >> 7 & 1);
         } else {
            CanbusFactory.sendParam(1, value >> 7 & 1);
            CanbusFactory.sendParam(2, value >> 6 & 1);
         }

         CanbusFactory.sendParam(3, value >> 4 & 1);
         CanbusFactory.sendParam(4, value >> 5 & 1);
         CanbusFactory.sendParam(5, value >> 3 & 1);
         break;
      case 48:
         // Byte 3 is the high part and byte 2 the low part, both unsigned. The false flag and
         // 12000 are passed through unchanged.
         int angleHigh = data[offset + 3] & 255;
         int angleLow = data[offset + 2] & 255;
         CanbusFactory.sendSteerAngleMagnitude15(angleHigh, angleLow, false, 12000);
         break;
      case 56:
         // 255 marks an unavailable value
         value = data[offset + 2] & 255;
         // Bytes 2 to 5 go to slots 102 to 105 and bytes 6 to 9 go to slots 98 to 101, each byte
         // independently.
         if (value != 255) {
            CanbusFactory.sendParam(102, data[offset + 2] & 255);
         }

         value = data[offset + 3] & 255;
         if (value != 255) {
            CanbusFactory.sendParam(103, data[offset + 3] & 255);
         }

         value = data[offset + 4] & 255;
         if (value != 255) {
            CanbusFactory.sendParam(104, data[offset + 4] & 255);
         }

         value = data[offset + 5] & 255;
         if (value != 255) {
            CanbusFactory.sendParam(105, data[offset + 5] & 255);
         }

         value = data[offset + 6] & 255;
         if (value != 255) {
            CanbusFactory.sendParam(98, data[offset + 6] & 255);
         }

         value = data[offset + 7] & 255;
         if (value != 255) {
            CanbusFactory.sendParam(99, data[offset + 7] & 255);
         }

         value = data[offset + 8] & 255;
         if (value != 255) {
            CanbusFactory.sendParam(100, data[offset + 8] & 255);
         }

         value = data[offset + 9] & 255;
         if (value != 255) {
            CanbusFactory.sendParam(101, data[offset + 9] & 255);
         }
         break;
      case 57:
         int frontLeft = data[offset + 2] & 255;
         int frontRight = data[offset + 3] & 255;
         int rearLeft = data[offset + 4] & 255;
         int rearRight = data[offset + 5] & 255;
         // Only a change in one of the four readings is examined, so repeated identical frames
         // never reopen the tire screen. The screen opens when some reading is non-zero and
         // lastSetting is 0, and the slots 106 to 109 below are sent on every frame either way.
         if (this.tireFl != frontLeft || this.tireFr != frontRight || this.tireRl != rearLeft || this.tireRr != rearRight) {
            if ((frontLeft != 0 || frontRight != 0 || rearLeft != 0 || rearRight != 0) && lastSetting == 0) {
               this.openTireActivity();
            }

            this.tireFl = frontLeft;
            this.tireFr = frontRight;
            this.tireRl = rearLeft;
            this.tireRr = rearRight;
         }

         CanbusFactory.sendParam(106, data[offset + 2] & 255);
         CanbusFactory.sendParam(107, data[offset + 3] & 255);
         CanbusFactory.sendParam(108, data[offset + 4] & 255);
         CanbusFactory.sendParam(109, data[offset + 5] & 255);
         break;
      case 64:
         // With lockState 8 the six bytes go to slots 117 to 122; otherwise they go to slots 110
         // to 115, which stay below slot 116 used by setTemperature.
         if (CanBusState.lockState == 8) {
            CanbusFactory.sendParam(117, data[offset + 2] & 255);
            CanbusFactory.sendParam(118, data[offset + 3] & 255);
            CanbusFactory.sendParam(119, data[offset + 4] & 255);
            CanbusFactory.sendParam(120, data[offset + 5] & 255);
            CanbusFactory.sendParam(121, data[offset + 6] & 255);
            CanbusFactory.sendParam(122, data[offset + 7] & 255);
         } else {
            CanbusFactory.sendParam(110, data[offset + 2] & 255);
            CanbusFactory.sendParam(111, data[offset + 3] & 255);
            CanbusFactory.sendParam(112, data[offset + 4] & 255);
            CanbusFactory.sendParam(113, data[offset + 5] & 255);
            CanbusFactory.sendParam(114, data[offset + 6] & 255);
            CanbusFactory.sendParam(115, data[offset + 7] & 255);
         }
         break;
      case 65:
         // Slot 128 is the highest code that register answers.
         CanbusFactory.sendParam(123, data[offset + 2] & 255);
         CanbusFactory.sendParam(124, data[offset + 3] & 255);
         CanbusFactory.sendParam(125, data[offset + 4] & 255);
         CanbusFactory.sendParam(126, data[offset + 5] & 255);
         CanbusFactory.sendParam(127, data[offset + 6] & 255);
         CanbusFactory.sendParam(128, data[offset + 7] & 255);
         break;
      case 127:
         // The name is the bytes from offset plus 2, length minus 2 long, decoded with the
         // platform default charset.
         String text = new String(data, offset + 2, length - 2);
         CanbusFactory.setDisplayName(text);
      }

   }

   // key code from the bus mapped to the key that is sent on
   public int[][] codeTable = new int[][]{{1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 18}, {6, 12}, {7, 2}, {8, 26}, {9, 18}, {10, 26}, {11, 4}, {12, 3}, {18, 13}, {128, 25}, {129, 21}, {130, 3}, {131, 4}, {132, 6}, {133, 18}, {134, 1}, {135, 54}, {136, 5}};
   /**
    * A value of 255 means no key is held; a press sets it and a release clears it.
    */
   public int currentIndex = 255;
   public int countdown = 0;
   /**
    * Runs on ACC-on; it posts tickTask and resets countdown to 5.
    */
   public Runnable startTask = new Runnable() {
      @Override
      public void run() {
         BusSender.postTask(CanInfoHandler.this.tickTask);
         CanInfoHandler.this.countdown = 5;
      }
   };
   public Runnable tickTask = new Runnable() {
      @Override
      public void run() {
         // The count is decremented before the test, so starting from 5 the runs at 4, 3, 2 and 1
         // write to the MCU. The run that reaches 0 cancels the task and restores 5.
         --CanInfoHandler.this.countdown;
         if (CanInfoHandler.this.countdown > 0) {
            ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
            if (DataMain.sAccOn == 1) {
               // While ACC is on, the stored temperature from slot 1 (0 if unset) is applied again
               // through setTemperature. This re-sends slot 116 and updates lastSetting.
               CanInfoHandler.applyValue(CanInfoHandler.this, CanInfoHandler.getLogger(CanInfoHandler.this).get(1, 0));
            }
         } else {
            BusSender.cancelTask(CanInfoHandler.this.tickTask);
            CanInfoHandler.this.countdown = 5;
         }

      }
   };
   /**
    * Static, so it is shared by every instance; frame 57 opens the tire screen only while it is 0.
    */
   public static int lastSetting;
   // last tire readings, kept apart from the radar readings
   private int tireFl;
   /**
    * Written only when a tire frame changes, and read to detect the next change.
    */
   private int tireFr;
   private int tireRl;
   private int tireRr;
   public Runnable timeTask = new Runnable() {
      public Time time;

      @Override
      public void run() {
         // A fresh Time in the current zone is built on every run.
         this.time = new Time(Time.getCurrentTimezone());
         this.time.setToNow();
         int year = this.time.year;
         // Payload order is the low byte of the year, then a byte with month plus one in the high
         // nibble and year bits 8 to 11 in the low nibble, then day, hour, minute and second. The
         // plus one is needed because Time.month counts from 0, so month value 11 is sent as 12.
         ToolkitDev.writeMcu(227, -126, 6, (byte)(year & 255), (byte)((byte)(this.time.month + 1 << 4) | (byte)(year >> 8 & 15)), (byte)this.time.monthDay, (byte)this.time.hour, (byte)this.time.minute, (byte)this.time.second);
      }
   };

   /**
    * Always sends the value to slot 116 and updates lastSetting, but writes preferences slot 1
    * only when the value differs from what is already stored, and then through the delayed put.
    */
   public final void setTemperature(int value) {
      CanbusFactory.sendParam(116, value);
      lastSetting = value;
      int temp = this.mSph.get(1, 0);
      if (temp != lastSetting) {
         this.mSph.putDelay(1, lastSetting);
      }

   }

   /**
    * The activity is started only when it is not already on top. Any exception, including one from
    * a null top-activity name, is printed and swallowed, so a frame never fails here.
    */
   public final void openTireActivity() {
      try {
         String str = CanbusFactory.getTopActivityClassName();
         if (!str.equals("com.valdetra.carinfo.rzc.ruifengs3.JhRuiFengS3TireAct")) {
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.rzc.ruifengs3.JhRuiFengS3TireAct");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setFlags(268435456);
            App.getInstance().startActivity(intent);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Static wrappers used by tickTask to reach setTemperature and mSph.
    */
   public static void applyValue(CanInfoHandler handler, int value) {
      handler.setTemperature(value);
   }

   public static SharedPreferencesHelper getLogger(CanInfoHandler handler) {
      return handler.mSph;
   }

}
