/*
 * Turns incoming MCU frames for one car protocol into key events, numbered parameter updates and
 * HandlerMain calls, and sends commands back to the MCU through ToolkitDev.writeMcu. parseFrame
 * picks a handler from the frame's first byte and reads data from offset + 2 onward. Steering-key
 * frames map through codeTable, and lastIndex pairs each release with its press. onInit registers
 * resetTask on the ACC-on event and queues modeTask, and onRelease removes both and cancels
 * tickTask, so each onInit needs a matching onRelease. Outgoing commands from onSwitchCommand and
 * cmd all pass through sendToggledCommand, which changes the shared toggle marker on every call.
 */
package app.canbus;

import android.os.SystemProperties;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import util.ModuleCallbackList;
import dev.ToolkitDev;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;

public class CanbusController22 extends BaseModule {
   // Pairs of {steering key code from the car, key sent to the system}
   public int[][] codeTable = new int[][]{{1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 18}, {6, 12}, {7, 2}, {9, 18}, {10, 26}};
   /**
    * Holds 255 while no key is held. A matched press stores its codeTable row here, and the next
    * release sends the key for that row and resets it to 255.
    */
   public int lastIndex = 255;
   /**
    * Sends exactly one command when lockState is 3 to 10, with a different last byte for each
    * value. Any other lockState sends nothing. onInit queues it with CanbusFactory.addToQueueJ.
    */
   public Runnable modeTask = new Runnable() {
      @Override
      public void run() {
         switch(CanBusState.lockState) {
            case 3:
               ToolkitDev.writeMcu(227, 226, 1, 0);
               break;
            case 4:
               ToolkitDev.writeMcu(227, 226, 1, 1);
               break;
            case 5:
               ToolkitDev.writeMcu(227, 226, 1, 16);
               break;
            case 6:
               ToolkitDev.writeMcu(227, 226, 1, 17);
               break;
            case 7:
               ToolkitDev.writeMcu(227, 226, 1, 128);
               break;
            case 8:
               ToolkitDev.writeMcu(227, 226, 1, 129);
               break;
            case 9:
               ToolkitDev.writeMcu(227, 226, 1, 144);
               break;
            case 10:
               ToolkitDev.writeMcu(227, 226, 1, 145);
         }
      }
   };
   /**
    * Starts at -1 (set in the constructor), so the first sendToggledCommand moves it to 0 and uses
    * marker 34.
    */
   public int toggle;
   /**
    * Tick budget for tickTask. Because the value is decremented before the test, a start of 5
    * yields four writes (at 4, 3, 2 and 1) before the cancel at 0.
    */
   public byte countdown = (byte)5;
   /**
    * Runs on each NE_ACC_ON notification and restarts the tickTask countdown from 5.
    */
   public Runnable resetTask = new Runnable() {
      @Override
      public void run() {
         CanbusKeys.scheduleTask(CanbusController22.this.tickTask);
         CanbusController22.this.countdown = (byte)5;
      }
   };
   /**
    * On each tick it writes the current DataMain.sAccOn to the MCU until the countdown runs out,
    * then cancels itself and restores the budget for the next ACC-on.
    */
   public Runnable tickTask = new Runnable() {
      @Override
      public void run() {
         CanbusController22 controller = CanbusController22.this;
         --controller.countdown;
         if (CanbusController22.this.countdown > 0) {
            ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
            // The extra lockState command is written only while sAccOn is 1, and only for
            // lockState 0, 1 or 2. Other values add no second write.
            if (DataMain.sAccOn == 1) {
               switch(CanBusState.lockState) {
                  case 0:
                     ToolkitDev.writeMcu(227, 226, 1, 80);
                     break;
                  case 1:
                     ToolkitDev.writeMcu(227, 226, 1, 81);
                     break;
                  case 2:
                     ToolkitDev.writeMcu(227, 226, 1, 84);
               }
            }
         } else {
            CanbusKeys.cancelTask(CanbusController22.this.tickTask);
            CanbusController22.this.countdown = (byte)5;
         }
      }
   };

   public CanbusController22() {
      this.toggle = -1;
   }

   @Override
   public void onInit() {
      // Orientation 1 is Configuration.ORIENTATION_PORTRAIT. The package name list is set only in
      // portrait and is null otherwise.
      if (App.getInstance().getResources().getConfiguration().orientation == 1) {
         this.settings.packageNames = new String[]{"com.valdetra.canbus"};
      } else {
         this.settings.packageNames = null;
      }

      this.settings.mode = 1;
      this.settings.flagF = 0;
      this.settings.flagG = 0;
      this.settings.flagB = 0;
      this.settings.flagC = 0;
      this.settings.flagD = 0;
      this.settings.flagI = 0;
      this.settings.flagO = 1;
      // onRelease removes this registration again. Without that, resetTask would keep firing on
      // ACC-on after the module is released.
      EventMain.NE_ACC_ON.addNotify(this.resetTask, 1);
      CanbusFactory.addToQueueJ(this.modeTask);
      // These are the command[0] values that onSwitchCommand acts on: 33 to 39, 41 and 42. Case 40
      // is a no-op there.
      this.settings.codes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42};
   }

   @Override
   public void onRelease() {
      // Removes everything onInit and resetTask set up: the ACC-on listener, any pending tickTask,
      // and modeTask in queue J.
      EventMain.NE_ACC_ON.removeNotify(this.resetTask);
      CanbusKeys.cancelTask(this.tickTask);
      CanbusFactory.removeFromQueueJ(this.modeTask);
   }

   /**
    * Last steering key code read from a 0x20 frame, stored as an unsigned value from 0 to 255.
    */
   public int code = 0;

   /**
    * command[0] selects the function and command[1] gives the requested value. After the super
    * call, null arrays or arrays shorter than two elements are ignored.
    */
   @Override
   public void onSwitchCommand(int[] command) {
      super.onSwitchCommand(command);
      if (command != null && command.length >= 2) {
         switch(command[0]) {
            case 33:
               // For 33, a nonzero request sends 16 only when slot 21 is 0. A zero request sends 1
               // when slot 21 is 1 or more.
               if (command[1] != 0) {
                  switch(CanBusState.slotValues[21]) {
                     case 0:
                        this.sendToggledCommand(16);
                        break;
                     case 1:
                  }
               } else {
                  if (CanBusState.slotValues[21] >= 1) {
                     this.sendToggledCommand(1);
                  }
               }
               break;
            case 34:
               // Cases 34 to 38 send their code only when the request disagrees with the slot
               // value. For example, command {34, 1} with slotValues[11] = 0 sends 16, while with
               // slotValues[11] = 1 it sends nothing.
               if (command[1] != 0) {
                  switch(CanBusState.slotValues[11]) {
                     case 0:
                        this.sendToggledCommand(16);
                        break;
                     case 1:
                  }
               } else {
                  switch(CanBusState.slotValues[11]) {
                     case 0:
                     default:
                        break;
                     case 1:
                        this.sendToggledCommand(16);
                  }
               }
               break;
            case 35:
               if (command[1] != 0) {
                  switch(CanBusState.slotValues[13]) {
                     case 0:
                        this.sendToggledCommand(2);
                        break;
                     case 1:
                  }
               } else {
                  switch(CanBusState.slotValues[13]) {
                     case 0:
                     default:
                        break;
                     case 1:
                        this.sendToggledCommand(2);
                  }
               }
               break;
            case 36:
               if (command[1] != 0) {
                  switch(CanBusState.slotValues[15]) {
                     case 0:
                        this.sendToggledCommand(38);
                        break;
                     case 1:
                  }
               } else {
                  switch(CanBusState.slotValues[15]) {
                     case 0:
                     default:
                        break;
                     case 1:
                        this.sendToggledCommand(38);
                  }
               }
               break;
            case 37:
               if (command[1] != 0) {
                  switch(CanBusState.slotValues[16]) {
                     case 0:
                        this.sendToggledCommand(4);
                        break;
                     case 1:
                  }
               } else {
                  switch(CanBusState.slotValues[16]) {
                     case 0:
                     default:
                        break;
                     case 1:
                        this.sendToggledCommand(4);
                  }
               }
               break;
            case 38:
               if (command[1] != 0) {
                  switch(CanBusState.slotValues[12]) {
                     case 0:
                        this.sendToggledCommand(35);
                        break;
                     case 1:
                  }
               } else {
                  switch(CanBusState.slotValues[12]) {
                     case 0:
                     default:
                        break;
                     case 1:
                        this.sendToggledCommand(35);
                  }
               }
               break;
            case 39:
               // A value of -2 sends 21 and -1 sends 20. Any other value sends nothing.
               if (command[1] != -2) {
                  if (command[1] == -1) {
                     this.sendToggledCommand(20);
                  }
               } else {
                  this.sendToggledCommand(21);
               }
               break;
            case 40:
            default:
               break;
            case 41:
               // A value of 0 sends 10 and 1 sends 9, with other values ignored. Case 42 follows
               // the same pattern with 12 and 11.
               if (command[1] != 0) {
                  if (command[1] == 1) {
                     this.sendToggledCommand(9);
                  }
               } else {
                  this.sendToggledCommand(10);
               }
               break;
            case 42:
               if (command[1] != 0) {
                  if (command[1] == 1) {
                     this.sendToggledCommand(11);
                  }
               } else {
                  this.sendToggledCommand(12);
               }
         }
      }
   }

   @Override
   public void cmd(int type, int[] ints, float[] floats, String[] strings) {
      // Only type 0 with a non-null ints array is handled, and it forwards ints[0] unchanged as
      // the command value.
      if (type == 0 && ints != null) {
         this.sendToggledCommand(ints[0]);
      }
   }

   // Sends the command, alternating the marker byte between 34 and 204 on each call
   public final void sendToggledCommand(int value) {
      // The toggle cycles -1 → 0 → 1 → 0. Marker 34 goes with 0 and 204 with 1, so two consecutive
      // commands never carry the same marker.
      this.toggle = (this.toggle + 1) % 2;
      // Writes four data bytes: the value truncated to a byte, the marker, and two zeros.
      ToolkitDev.writeMcu(227, 51, 4, (byte) value, this.toggle == 0 ? 34 : 204, 0, 0);
   }

   @Override
   public ModuleObject get(int type, int[] ints, float[] floats, String[] strings) {
      return null;
   }

   @Override
   public void register(IModuleCallback request, int index, int mask) {
      // Only indexes 0 to 125 are answered from CanBusState.slotValues. Any other index is ignored
      // and registers nothing.
      if (index >= 0 && index < 126) {
         ModuleCallbackList.update(request, index, CanBusState.slotValues[index]);
      }
   }

   @Override
   public void parseFrame(byte[] frame, int offset, int length) {
        // The first byte selects the frame type, and payload bytes start at offset + 2. Unlisted
        // types are ignored.
        switch (frame[offset]) {
            case 0x20:
                if (!CanBusState.isEnabled()) {
                    return;
                }
                byte keyCode = frame[offset + 2];
                byte keyState = frame[offset + 3];
                code = keyCode & 0xFF;
                int keyIndex = 0;
                // Linear search through codeTable. If nothing matches, keyIndex ends equal to
                // codeTable.length and lastIndex keeps its old value.
                for (; keyIndex < codeTable.length; keyIndex++) {
                    if (code == codeTable[keyIndex][0]) {
                        if (code != 0) {
                            lastIndex = keyIndex;
                        }
                        break;
                    }
                }
                // A nonzero state sends the mapped key with argument 0 (only when the code
                // matched). A zero state sends the remembered key with argument 1 and ignores this
                // frame's code. For example, code 3 with state 1 matches row 2 and sends
                // sendKey(4, 0). The following state 0 sends sendKey(4, 1) and resets lastIndex to
                // 255.
                if ((keyState & 0xFF) != 0) {
                    if (keyIndex < codeTable.length) {
                        CanbusKeys.sendKey(codeTable[keyIndex][1], 0);
                    }
                } else {
                    // The value 255 is never below the table length of 9, so after the first test
                    // the 255 check cannot fail.
                    if (lastIndex < codeTable.length) {
                        if (lastIndex != 255) {
                            CanbusKeys.sendKey(codeTable[lastIndex][1], 1);
                        }

                    }
                    lastIndex = 255;
                }
                break;
            case 0x22:
                if (!CanBusState.isEnabled()) {
                    return;
                }
                // Four unsigned payload bytes go through encodeDryMode to the four rear radar
                // channels. Frame 0x1E drives the same channels through encodeDirection instead.
                int fanLevel = frame[offset + 2] & 0xFF;
                int airFlow = frame[offset + 3] & 0xFF;
                int rearLevel = frame[offset + 4] & 0xFF;
                int rearFlow = frame[offset + 5] & 0xFF;
                HandlerMain.radarRl(CommandPackets.encodeDryMode(fanLevel));
                HandlerMain.radarRml(CommandPackets.encodeDryMode(airFlow));
                HandlerMain.radarRmr(CommandPackets.encodeDryMode(rearLevel));
                HandlerMain.radarRr(CommandPackets.encodeDryMode(rearFlow));
                break;
            case 0x1D:
                int motorA = frame[offset + 2] & 0xFF;
                int motorB = frame[offset + 3] & 0xFF;
                int motorC = frame[offset + 4] & 0xFF;
                int motorD = frame[offset + 5] & 0xFF;
                // An all-zero frame clears the blank state. Otherwise blank is set, and the 4-step
                // countdown is started, only when a value changed since the previous frame and
                // DataMain.sHostBackcar is 0.
                if (motorA == 0 && motorB == 0 && motorC == 0 && motorD == 0) {
                    HandlerMain.radar(0);
                } else if ((CommandPackets.RadarFl != motorA || CommandPackets.RadarFml != motorB || CommandPackets.RadarFmr != motorC || CommandPackets.RadarFr != motorD)
                        && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    CommandPackets.radarnum = 4;
                    CanbusKeys.scheduleTask(CommandPackets.countdownTask);
                }
                // These values are stored only after the change comparison above, so the next 0x1D
                // frame is compared against this one.
                CommandPackets.RadarFl = motorA;
                CommandPackets.RadarFml = motorB;
                CommandPackets.RadarFmr = motorC;
                CommandPackets.RadarFr = motorD;
                HandlerMain.radarFl(CommandPackets.encodeDirection(motorA));
                HandlerMain.radarFml(CommandPackets.encodeDirection(motorB));
                HandlerMain.radarFmr(CommandPackets.encodeDirection(motorC));
                HandlerMain.radarFr(CommandPackets.encodeDirection(motorD));
                break;
            case 0x55:
                // These bytes are signed here and masked with 0xFF when sent. When
                // persist.fyt.reversetemp is true, the left and right bytes are swapped before
                // sending.
                int leftTemp = frame[offset + 2];
                int rightTemp = frame[offset + 3];
                int modeByte = frame[offset + 4];
                int flagsByte = frame[offset + 6];
                boolean reverseTemp = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                if (reverseTemp) {
                    leftTemp = frame[offset + 3];
                    rightTemp = frame[offset + 2];
                }
                CanbusFactory.sendParam(27, leftTemp & 0xFF);
                CanbusFactory.sendParam(28, rightTemp & 0xFF);
                CanbusFactory.sendParam(21, modeByte & 0x0F);
                // The high nibble of the mode byte sets three flags. 1 sets 19; 2 sets 19 and 20;
                // 3 sets 20; 4 sets 18 and 20; 6 sets 18; any other value leaves all three at 0.
                // For example, modeByte 0x42 sends 2 to param 21 and 4 to param 77, and sets 18,
                // 65 and 20 to 1.
                int modeHigh = (modeByte >> 4) & 0x0F;
                int param18Value = 0;
                int param19Value = 0;
                int param20Value = 0;

                switch (modeHigh) {
                    case 1: param19Value = 1; break;
                    case 2: param19Value = 1; param20Value = 1; break;
                    case 3: param20Value = 1; break;
                    case 4: param18Value = 1; param20Value = 1; break;
                    case 6: param18Value = 1; break;
                }
                CanbusFactory.sendParam(18, param18Value);
                CanbusFactory.sendParam(65, param18Value);
                CanbusFactory.sendParam(19, param19Value);
                CanbusFactory.sendParam(20, param20Value);

                CanbusFactory.sendParam(77, modeHigh);
                // Param 29 is sent as a one-element array, while every other param in this frame
                // is sent as a plain int.
                CanbusFactory.sendParam(29, new int[]{(frame[offset + 5] >> 0) & 3});
                CanbusFactory.sendParam(30, (frame[offset + 5] >> 4) & 3);
                CanbusFactory.sendParam(13, (flagsByte >> 0) & 1);
                CanbusFactory.sendParam(11, (flagsByte >> 1) & 1);
                CanbusFactory.sendParam(62, (flagsByte >> 2) & 1);
                CanbusFactory.sendParam(12, (flagsByte >> 3) & 1);
                CanbusFactory.sendParam(16, (flagsByte >> 6) & 1);
                CanbusFactory.sendParam(15, (flagsByte >> 7) & 1);
                // A value of 0 or 0xFF sends 0. Otherwise the value becomes value * 10 + 600, or,
                // when persist.fyt.temperature is 1, value * 18 + 600 with bit 28 set. For
                // example, 40 gives 1000, or 1320 | 0x10000000.
                int outsideTemp = frame[offset + 7] & 0xFF;
                if (outsideTemp == 0xFF || outsideTemp == 0) {
                    HandlerMain.tempOut(0);
                } else if (SystemProperties.getInt("persist.fyt.temperature", 0) == 1) {
                    HandlerMain.tempOut((outsideTemp * 18 + 600) | 0x10000000);
                } else {
                    HandlerMain.tempOut(outsideTemp * 10 + 600);
                }
                break;
            case 0x24:
                // When reverseFlag is nonzero, bits 6 and 7 of the data byte swap places between
                // params 1 and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (frame[offset + 2] >> 6) & 1);
                    CanbusFactory.sendParam(2, (frame[offset + 2] >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (frame[offset + 2] >> 7) & 1);
                    CanbusFactory.sendParam(2, (frame[offset + 2] >> 6) & 1);
                }
                CanbusFactory.sendParam(4,(frame[offset + 2] >> 5) & 1);
                CanbusFactory.sendParam(3,(frame[offset + 2] >> 4) & 1);
                CanbusFactory.sendParam(5,(frame[offset + 2] >> 3) & 1);
                CanbusFactory.sendParam(0,(frame[offset + 2] >> 0) & 1);
                break;
            case 0x68:
                // Little-endian 16-bit value. The high byte stays signed, so the mask after the
                // shift is needed. For example, bytes 0x34 and 0xFF give -1 << 8 | 0x34, which
                // masks to 0xFF34. Bytes 0x34 and 0x12 give 0x1234 (4660).
                int low125 = frame[offset + 2] & 0xFF;
                int high125 = frame[offset + 3];
                int value125 = high125 << 8 | low125 & 255;
                value125 &= 0xFFFF;
                CanbusFactory.sendParam(125, value125);
                CanbusFactory.sendParam(1032, value125);
                break;
            case 0x30:
                // Builds the name from the length - 2 bytes after the header, using the platform
                // default charset.
                CanbusFactory.setDisplayName(new String(frame, offset + 2, length - 2));
                break;
            case 0x6A:
                // Same 16-bit little-endian decoding as 0x68, sent only to param 124.
                int low124 = frame[offset + 2] & 0xFF;
                int high124 = frame[offset + 3];
                int value124 = high124 << 8 | low124 & 255;
                value124 &= 0xFFFF;
                CanbusFactory.sendParam(124, value124);
                break;
            case 0x26:
                // Unpacks single bits and two-bit or four-bit fields from payload bytes 0 to 5
                // into params 99 to 122.
                CanbusFactory.sendParam(99, (frame[offset + 2] >> 4) & 15);
                CanbusFactory.sendParam(116, (frame[offset + 2] >> 2) & 3);
                CanbusFactory.sendParam(117, (frame[offset + 2] >> 0) & 3);
                CanbusFactory.sendParam(100, (frame[offset + 3] >> 2) & 3);
                CanbusFactory.sendParam(101, (frame[offset + 3] >> 0) & 3);
                CanbusFactory.sendParam(102,  (frame[offset + 4] >> 7) & 1);
                CanbusFactory.sendParam(103,  (frame[offset + 4] >> 6) & 1);
                CanbusFactory.sendParam(104,  (frame[offset + 4] >> 4) & 3);
                CanbusFactory.sendParam(105,  (frame[offset + 4] >> 2) & 3);
                CanbusFactory.sendParam(106,  (frame[offset + 4] >> 0) & 3);
                CanbusFactory.sendParam(107,  (frame[offset + 5] >> 7) & 1);
                CanbusFactory.sendParam(108,  (frame[offset + 5] >> 6) & 1);
                CanbusFactory.sendParam(109,  (frame[offset + 5] >> 5) & 1);
                CanbusFactory.sendParam(110,  (frame[offset + 5] >> 4) & 1);
                CanbusFactory.sendParam(111,  (frame[offset + 6] >> 7) & 1);
                CanbusFactory.sendParam(112,  (frame[offset + 6] >> 6) & 3);
                CanbusFactory.sendParam(118,  (frame[offset + 7] >> 6) & 3);
                CanbusFactory.sendParam(119,  (frame[offset + 7] >> 5) & 1);
                CanbusFactory.sendParam(120,  (frame[offset + 7] >> 4) & 1);
                CanbusFactory.sendParam(121,  (frame[offset + 7] >> 3) & 1);
                CanbusFactory.sendParam(122,  (frame[offset + 7] >> 2) & 1);
                break;
            case 0x29:
                // When lockState is 3 to 10, the angle uses a 12-bit layout with range 360. Any
                // other lockState passes both raw bytes as a signed 16-bit value with range 5400.
                switch (CanBusState.lockState) {
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        int steerHigh = frame[offset + 3];
                        // If bit 7 of the high byte is set, the low byte and the high nibble go
                        // out raw. Otherwise the 12-bit value is subtracted from 4096. For
                        // example, bytes 0x10 and 0x01 give 4096 - 272 = 3824 (0xEF0), sent as low
                        // 0xF0 and high 0x0E.
                        if ((steerHigh & 0x80) != 0) {
                            CanbusFactory.sendSteerAngleRaw(frame[offset + 2], steerHigh & 0x0F, 0, 360);
                        } else {
                            int steerHighBits = (frame[offset + 3] & 15) << 8;
                            int steerAngle = 4096 - (steerHighBits | frame[offset + 2] & 255);
                            CanbusFactory.sendSteerAngleSigned16(steerAngle & 0xFF, (steerAngle >> 8) & 0x0F, true, 360);
                        }
                        break;
                    default:
                        CanbusFactory.sendSteerAngleSigned16(frame[offset + 2], frame[offset + 3], true, 5400);
                        break;
                }
                break;
            case 0x1E:
                HandlerMain.radarRl(CommandPackets.encodeDirection(frame[offset + 2] & 0xFF));
                HandlerMain.radarRml(CommandPackets.encodeDirection(frame[offset + 3] & 0xFF));
                HandlerMain.radarRmr(CommandPackets.encodeDirection(frame[offset + 4] & 0xFF));
                HandlerMain.radarRr(CommandPackets.encodeDirection(frame[offset + 5] & 0xFF));
                break;
        }
    }
}
