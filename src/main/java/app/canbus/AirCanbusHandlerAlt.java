/*
 * Decodes vehicle bus frames, chosen by their first byte, into climate, radar, key, door,
 * steering, display-name and frame-53 values, and sends MCU commands. Climate frame 85 maps two
 * temperatures, a mode nibble and flag bits to numbered parameters, plus a scaled temperature
 * value. Radar frame 29 keeps the last four values in ControlHub.commandPackets, so only a change
 * reactivates the display. An event registered in onInit runs resetTask, which posts tickTask to
 * resend ACC and source status while countdown lasts; onRelease unregisters the event and cancels
 * tickTask. Key frames map codes through codeMap, with the pressed entry held in currentIndex.
 */
package app.canbus;

import android.os.SystemProperties;

import app.bluetooth.AppState;
import app.canbus2.ControlHub;
import app.core.AppContext;
import app.settings.AppContext2;
import app.util.AudioControl;
import protocol.CanSender;
import util.log.LogType;

public class AirCanbusHandlerAlt extends BaseModule {
   // Pairs of incoming key code and the key code it is forwarded as
   public int[][] codeMap = new int[][]{{1, 7}, {2, 8}, {3, 4}, {4, 3}, {8, 13}, {9, 18}, {22, 29}, {136, 2}};
   /**
    * Last key code read from frame 32; every key frame overwrites it.
    */
   public int code = 0;
   /**
    * Index into codeMap of the key last pressed; it is reset to 255 after a release. It starts at
    * the int default 0, so a release before any press forwards codeMap[0][1], key 7.
    */
   public int currentIndex;
   /**
    * Shared by resetTask and tickTask. It is set to 5 when a burst starts and restored to 5 when
    * the burst ends.
    */
   public int countdown = 0;
   /**
    * Runs on the event registered in onInit. It posts tickTask and sets the countdown to 5.
    */
   public Runnable resetTask = new Runnable() {
      @Override
      public void run() {
         ControlHub.canbusKeys.post(AirCanbusHandlerAlt.this.tickTask);
         AirCanbusHandlerAlt.this.countdown = 5;
      }
   };
   // Repeats the status messages until the countdown runs out
   public Runnable tickTask = new Runnable() {
      @Override
      public void run() {
         // Starting from 5, the runs that leave the count at 4, 3, 2 and 1 send. The run that
         // reaches 0 cancels the task and restores 5 for the next start.
         AirCanbusHandlerAlt.this.countdown--;
         if (AirCanbusHandlerAlt.this.countdown > 0) {
            // The ACC state is sent on every sending run. The second message follows only while
            // ACC is on and the current source is one of the two listed, with 1 or 0 as its first
            // value.
            CanSender.serialDevice.sendMcuData(227, 129, 1, AppContext2.dataState.accOn);
            if (AppContext2.dataState.accOn == 1) {
               switch(CarConfig.currentSource) {
                  case 13631942:
                     CanSender.serialDevice.sendMcuData(227, 226, 2, 1, 0);
                     break;
                  case 13697478:
                     CanSender.serialDevice.sendMcuData(227, 226, 2, 0, 0);
               }
            }
         } else {
            ControlHub.canbusKeys.cancel(AirCanbusHandlerAlt.this.tickTask);
            AirCanbusHandlerAlt.this.countdown = 5;
         }
      }
   };
   // Sent in turn with each command 0
   public int[] alternateValues = {34, 204};
   /**
    * Selects the next entry of alternateValues; it only ever holds 0 or 1.
    */
   public int toggleIndex = 0;

   @Override
   public void onSwitchCommand(int[] params) {
      // A null or shorter array is ignored; otherwise the first two entries are only logged.
      if (params != null && params.length >= 2) {
         int mode = params[0];
         AppContext.systemServices.getSettingsStore().log(LogType.CANBUS, "Air codeCmd = " + params[0] + "      value = " + params[1]);
      }
   }

   @Override
   public void onInit() {
      // Paired with the unregister call in onRelease.
      AppContext2.channelTable.eventBus.register(this.resetTask, 1);
      this.settings.packageNames = new String[]{"com.valdetra.canbus"};
      this.settings.enabled = 1;
      this.settings.stateful = 1;
      this.settings.persistent = 1;
      this.settings.autoStart = 1;
      this.settings.delay = 0;
      this.settings.priority = 0;
      this.settings.slot = 0;
      this.settings.group = 0;
      this.settings.reserved = 0;
      this.settings.retries = 0;
      this.settings.timeout = 0;
   }

   @Override
   public void sendValues(int command, int[] intValues, float[] floatValues, String[] stringValues) {
      switch(command) {
         case 0:
            // Example: successive command 0 calls send 34, 204, 34 as the second value, because
            // toggleIndex steps 0, 1, 0. intValues must hold at least one element. Other commands
            // are ignored.
            CanSender.serialDevice.sendMcuData(227, 51, 4, intValues[0], this.alternateValues[this.toggleIndex % 2], 0, 0);
            this.toggleIndex = ++this.toggleIndex % 2;
      }
   }

   @Override
   public void parseFrame(byte[] buffer, int offset, int end) {
      // Frames 85, 29 and 32 each reuse this for a different byte: the second temperature, radar
      // byte 3 and the key state.
      int tempVal3;
      switch(buffer[offset]) {
         case 48:
            String displayName = new String(buffer, offset + 2, end - 2);
            CanbusFactory.setDisplayName(displayName);
            break;
         case 85:
            // Bytes 2 and 3 hold the first and second temperatures, which go to parameters 27 and
            // 28.
            int firstTemp = buffer[offset + 2] & 255;
            tempVal3 = buffer[offset + 3] & 255;
            // The property swaps the two temperature bytes
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
               firstTemp = buffer[offset + 3] & 255;
               tempVal3 = buffer[offset + 2] & 255;
            }

            // Raw 16 maps to -2 and 80 maps to -3. Every other value, 0 and 255 included, is sent
            // unchanged.
            switch(firstTemp) {
               case 16:
                  CanbusFactory.sendParam(27, -2);
                  break;
               case 80:
                  CanbusFactory.sendParam(27, -3);
                  break;
               default:
                  CanbusFactory.sendParam(27, firstTemp);
            }

            switch(tempVal3) {
               case 16:
                  CanbusFactory.sendParam(28, -2);
                  break;
               case 80:
                  CanbusFactory.sendParam(28, -3);
                  break;
               default:
                  CanbusFactory.sendParam(28, tempVal3);
            }

            // The high nibble selects a combination of the three flags 18, 19 and 20
            int param18;
            int param19;
            int param20;
            // Example: byte 4 = 0x43 has high nibble 4, so 18 = 1, 19 = 0 and 20 = 1, and low
            // nibble 3 goes to parameter 21. Nibbles 0 and 8..15 clear all three flags.
            switch(buffer[offset + 4] >> 4 & 15) {
               case 1:
                  param18 = 0;
                  param19 = 1;
                  param20 = 0;
                  break;
               case 2:
                  param18 = 0;
                  param19 = 1;
                  param20 = 1;
                  break;
               case 3:
                  param18 = 0;
                  param19 = 0;
                  param20 = 1;
                  break;
               case 4:
                  param18 = 1;
                  param19 = 0;
                  param20 = 1;
                  break;
               case 5:
                  param18 = 1;
                  param19 = 1;
                  param20 = 0;
                  break;
               case 6:
                  param18 = 1;
                  param19 = 0;
                  param20 = 0;
                  break;
               case 7:
                  param18 = 1;
                  param19 = 1;
                  param20 = 1;
                  break;
               default:
                  param18 = 0;
                  param19 = 0;
                  param20 = 0;
            }

            CanbusFactory.sendParam(18, param18);
            CanbusFactory.sendParam(19, param19);
            CanbusFactory.sendParam(20, param20);
            CanbusFactory.sendParam(21, buffer[offset + 4] >> 0 & 15);
            // When bit 6 of byte 5 is set, a press and release of key 62 is sent. If the top
            // activity is the listed air activity, key 6 is sent instead.
            if ((buffer[offset + 5] >> 6 & 1) == 1) {
               if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.air.Air_Activity_All_NewAdd_HP")) {
                  ControlHub.canbusKeys.sendKeyCode(62, 0);
                  ControlHub.canbusKeys.sendKeyCode(62, 1);
               } else if (CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.air.Air_Activity_All_NewAdd_HP")) {
                  ControlHub.canbusKeys.sendKeyCode(6, 0);
                  ControlHub.canbusKeys.sendKeyCode(6, 1);
               }
            }

            // Bit 7 of byte 5 goes to parameter 37. Bits 0, 1, 2, 3, 4, 6 and 7 of byte 6 go to
            // parameters 13, 11, 62, 12, 53, 16 and 15, with parameter 13 passed as a one-element
            // array. Bit 5 of byte 6 is not read.
            CanbusFactory.sendParam(37, buffer[offset + 5] >> 7 & 1);
            CanbusFactory.sendParam(13, new int[]{buffer[offset + 6] >> 0 & 1});
            CanbusFactory.sendParam(11, buffer[offset + 6] >> 1 & 1);
            CanbusFactory.sendParam(62, buffer[offset + 6] >> 2 & 1);
            CanbusFactory.sendParam(12, buffer[offset + 6] >> 3 & 1);
            CanbusFactory.sendParam(53, buffer[offset + 6] >> 4 & 1);
            CanbusFactory.sendParam(16, buffer[offset + 6] >> 6 & 1);
            CanbusFactory.sendParam(15, buffer[offset + 6] >> 7 & 1);
            // Always reads byte 2, whatever the reversal property says. Values 0 and 255 send 0;
            // any other value sends 600 + 10 * raw, so raw 20 gives 800.
            int rawTemp = buffer[offset + 2] & 255;
            if (rawTemp != 0 && rawTemp != 255) {
               AppContext2.mainControl.setTempValue(600 + 10 * rawTemp);
            } else {
               AppContext2.mainControl.setTempValue(0);
            }
            break;
         case 29:
            int byte2 = buffer[offset + 2] & 255;
            tempVal3 = buffer[offset + 3] & 255;
            int byte4 = buffer[offset + 4] & 255;
            int byte5 = buffer[offset + 5] & 255;
            // All four bytes at zero deactivate the display. Otherwise activation, countdownK = 5
            // and the countdown task happen only when a value differs from the stored ones, so
            // repeats of one frame do not restart them.
            if (byte2 == 0 && tempVal3 == 0 && byte4 == 0 && byte5 == 0) {
               AppContext2.mainControl.setActive(0);
            } else if (
                  ControlHub.commandPackets.defaultLevelG != byte2
                     || ControlHub.commandPackets.defaultLevelH != tempVal3
                     || ControlHub.commandPackets.defaultLevelI != byte4
                     || ControlHub.commandPackets.defaultLevelJ != byte5
               ) {
               AppContext2.mainControl.setActive(1);
               ControlHub.commandPackets.countdownK = 5;
               ControlHub.canbusKeys.post(ControlHub.commandPackets.countdownTask);
            }

            // The stored values are updated after the comparison on every frame, including the
            // all-zero one.
            ControlHub.commandPackets.defaultLevelG = byte2;
            ControlHub.commandPackets.defaultLevelH = tempVal3;
            ControlHub.commandPackets.defaultLevelI = byte4;
            ControlHub.commandPackets.defaultLevelJ = byte5;
            // The four values come from bytes 2, 7, 8 and 3, each passed through encodeDirection.
            // Bytes 4 and 5 take part only in the change check.
            AppContext2.mainControl.setValueA(ControlHub.commandPackets.encodeDirection(buffer[offset + 2] & 255));
            AppContext2.mainControl.setValueB(ControlHub.commandPackets.encodeDirection(buffer[offset + 7] & 255));
            AppContext2.mainControl.setValueC(ControlHub.commandPackets.encodeDirection(buffer[offset + 8] & 255));
            AppContext2.mainControl.setValueD(ControlHub.commandPackets.encodeDirection(buffer[offset + 3] & 255));
            break;
         case 30:
            // Bytes 2 to 5 set levels A to D, each passed through encodeDirection.
            AppContext2.mainControl.setLevelA(ControlHub.commandPackets.encodeDirection(buffer[offset + 2] & 255));
            AppContext2.mainControl.setLevelB(ControlHub.commandPackets.encodeDirection(buffer[offset + 3] & 255));
            AppContext2.mainControl.setLevelC(ControlHub.commandPackets.encodeDirection(buffer[offset + 4] & 255));
            AppContext2.mainControl.setLevelD(ControlHub.commandPackets.encodeDirection(buffer[offset + 5] & 255));
            break;
         case 31:
         case 33:
         case 34:
         case 35:
         case 37:
         case 38:
         case 39:
         case 40:
         case 42:
         case 43:
         case 44:
         case 45:
         case 46:
         case 47:
         case 49:
         case 50:
         case 51:
         case 52:
         case 54:
         case 55:
         case 56:
         case 57:
         case 58:
         case 59:
         case 60:
         case 61:
         case 62:
         case 63:
         case 64:
         case 65:
         case 66:
         case 67:
         case 68:
         case 69:
         case 70:
         case 71:
         case 72:
         case 73:
         case 74:
         case 75:
         case 76:
         default:
            break;
         case 32:
            int keyCode = buffer[offset + 2] & 255;
            tempVal3 = buffer[offset + 3] & 255;
            this.code = keyCode;
            // If the code is not in codeMap, index ends at codeMap.length and currentIndex keeps
            // its value. Code 136 is reachable because the byte is masked to 0..255.
            int index = 0;

            while(index < this.codeMap.length) {
               if (this.code != this.codeMap[index][0]) {
                  index++;
                  continue;
               }

               if (this.code != 0) {
                  this.currentIndex = index;
               }
               break;
            }

            // Key 9 is only handled on press and maps by phone state
            if (this.code == 9) {
               // A key 9 frame in any state other than pressed ends with nothing sent. Phone
               // states 3 and 5 send a press and release of key 26; all other states send key 18,
               // in place of codeMap's entry.
               if (tempVal3 != 1) {
                  break;
               }

               switch(AppState.btState.phoneState) {
                  case 3:
                  case 5:
                     ControlHub.canbusKeys.sendKeyCode(26, 0);
                     ControlHub.canbusKeys.sendKeyCode(26, 1);
                     break;
                  default:
                     ControlHub.canbusKeys.sendKeyCode(18, 0);
                     ControlHub.canbusKeys.sendKeyCode(18, 1);
               }
            } else {
               switch(tempVal3) {
                  case 0:
                     // A release forwards the remembered key with 1 and clears currentIndex. A
                     // press of a mapped key sends its target with 0. Example: pressing code 8
                     // finds index 4, so key 13 is sent with 0.
                     if (this.currentIndex < this.codeMap.length && this.currentIndex != 255) {
                        ControlHub.canbusKeys.sendKeyCode(this.codeMap[this.currentIndex][1], 1);
                     }

                     this.currentIndex = 255;
                     break;
                  case 1:
                     if (index < this.codeMap.length) {
                        ControlHub.canbusKeys.sendKeyCode(this.codeMap[index][1], 0);
                     }
                  default:
                     break;
               }
            }
            break;
         case 36:
            // Byte 2 stays signed, and each bit is isolated with & 1. When CarConfig.reverseFlag
            // is 0, bit 7 goes to parameter 2 and bit 6 to parameter 1; otherwise the two swap.
            // Bits 5, 4, 3 and 0 go to parameters 4, 3, 5 and 0.
            int controlByte = buffer[offset + 2];
            if (CarConfig.reverseFlag == 0) {
               CanbusFactory.sendParam(2, controlByte >> 7 & 1);
               CanbusFactory.sendParam(1, controlByte >> 6 & 1);
            } else {
               CanbusFactory.sendParam(2, controlByte >> 6 & 1);
               CanbusFactory.sendParam(1, controlByte >> 7 & 1);
            }

            CanbusFactory.sendParam(4, controlByte >> 5 & 1);
            CanbusFactory.sendParam(3, controlByte >> 4 & 1);
            CanbusFactory.sendParam(5, controlByte >> 3 & 1);
            CanbusFactory.sendParam(0, controlByte >> 0 & 1);
            break;
         case 41:
            // Bytes 2 and 3 are passed masked to 0..255.
            CanbusFactory.sendSteerAngleSigned16(buffer[offset + 2] & 255, buffer[offset + 3] & 255, true, 360);
            break;
         case 53:
            // Byte 4 goes to parameter 1031. Parameter 1032 is bytes 2 and 3 read high byte first,
            // so 0x01, 0x2C gives 300. The 0xff00 mask stops a negative byte 2 from
            // sign-extending, so 0x80, 0x00 gives 32768.
            CanbusFactory.sendParam(1031, buffer[offset + 4] & 255);
            CanbusFactory.sendParam(1032, new int[]{(buffer[offset + 2] << 8 & '\uff00') | buffer[offset + 3] & 255});
      }
   }

   @Override
   public void onRelease() {
      // Reverses the registration made in onInit and cancels tickTask on the key handler.
      AppContext2.channelTable.eventBus.unregister(this.resetTask);
      ControlHub.canbusKeys.cancel(this.tickTask);
   }

   @Override
   public void registerCallbackWithMask(Request request, int index, int unused) {
      // Only indexes 0..97 of CarConfig.valueTable are sent; other indexes are ignored.
      if (index >= 0 && index < 98) {
         AudioControl.callbackList.sendInts(request, index, CarConfig.valueTable[index]);
      }
   }

   @Override
   public ModuleData queryState(int command, int[] intValues, float[] floatValues, String[] stringValues) {
      // No query is supported; this always returns null.
      return null;
   }
}
