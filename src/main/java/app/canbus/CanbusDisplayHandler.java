/*
 * Maps incoming frames to key events, parking-radar distances, status params and light state, and
 * forwards two cmd commands to the MCU. Key frames 32 and 33 each look up their key id in their
 * own {key id, key code} table. The matched row is kept in selectedIndex or secondSelectedIndex,
 * so a later frame with state 0 can send the release for the entry that was pressed. Frame 33
 * handles ids 3, 16 and 17 itself: id 3 toggles an app, and ids 16 and 17 repeat a key. register
 * replays stored slotValues to a callback, and get always returns null.
 */
package app.canbus;

import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import dev.ToolkitDev;
import module.main.HandlerMain;
import util.JumpPage;
import util.ModuleCallbackList;

public class CanbusDisplayHandler extends BaseModule {
   @Override
   public void onInit() {
      this.settings.packages = null;
      this.settings.flagE = 1;
      this.settings.flagF = 1;
      this.settings.flagG = 0;
      this.settings.flagN = 1;
      this.settings.flagO = 0;
      ToolkitDev.writeMcu(227, -127, 1, 1);
   }

   @Override
   public void cmd(int command, int[] ints, float[] floats, String[] strings) {
      switch(command) {
      case 1005:
         // Values 0 and 1 go out in frame -111; every larger value goes out in frame -110.
         if (hasLength(ints, 1)) {
            if (ints[0] <= 1) {
               ToolkitDev.writeMcu(227, -111, 1, ints[0]);
            } else {
               if (ints[0] != 4 && ints[0] != 5 && ints[0] != 6) {
                  int mode = ints[0];
               }
               ToolkitDev.writeMcu(227, -110, 1, ints[0]);
            }
         }
         break;
      case 1029:
         // ints needs three entries here, since it is read without a length check. Mode 0 scales x
         // from 0..800 to 0..255 and y from 0..480 to 0..127, so 400, 240 gives 127, 63. Mode 1
         // sends 0, 127, and any other mode sends nothing.
         if (ints[0] == 0) {
            ToolkitDev.writeMcu(227, -109, 2, ints[1] * 255 / 800, ints[2] * 127 / 480);
         } else if (ints[0] == 1) {
            ToolkitDev.writeMcu(227, -109, 2, 0, 127);
         }
      }

   }

   @Override
   public void onRelease() {
   }

   public int commandId = 0;
   public int[][] commandTable;
   /**
    * 255 marks that no pressed entry is held; this holds for secondSelectedIndex as well.
    */
   public int selectedIndex = 255;
   public int secondCommandId = 0;
   public int[][] secondCommandTable;
   public int secondSelectedIndex = 255;

   public CanbusDisplayHandler() {
      this.commandTable = new int[][]{{1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 18}, {6, 26}, {7, 2}, {22, 12}};
      this.secondCommandTable = new int[][]{
    		  {1, 9}, 
    		  {2, 12}, 
    		  {3, 53}, 
    		  {4, 1}, 
    		  {5, 16}, 
    		  {6, 18}, 
    		  {7, 3}, 
    		  {8, 4}, 
    		  {9, 0}, 
    		  {16, 7}, 
    		  {17, 8}, 
    		  {18, 21}, 
    		  {19, 18}, 
    		  {20, 26}, 
    		  {21, 55}, 
    		  {22, 13}
    	};
   }

   @Override
   public void parseFrame(byte[] event, int offset, int length) {
      switch(event[offset]) {
      case 32: {
         byte keyId = event[offset + 2];
         byte keyState = event[offset + 3];
         this.commandId = keyId & 255;

         int index;
         for(index = 0; index < this.commandTable.length && this.commandId != this.commandTable[index][0]; ++index) {
         }

         // Remember the pressed entry so that its release can be sent later
         if (index < this.commandTable.length && this.commandId != 0) {
            this.selectedIndex = index;
         }

         // State 1 sends the matched code with 0, and state 0 sends the remembered code with 1,
         // then clears it. The release therefore follows the earlier press even when the release
         // frame carries id 0. Other states do nothing.
         int state = keyState & 255;
         if (state == 1) {
            if (index < this.commandTable.length) {
               CanbusKeys.sendKey(this.commandTable[index][1], 0);
            }
         } else if (state == 0) {
            if (this.selectedIndex < this.commandTable.length && this.selectedIndex != 255) {
               CanbusKeys.sendKey(this.commandTable[this.selectedIndex][1], 1);
            }

            this.selectedIndex = 255;
         }

         return;
      }
      case 33: {
         // Repeat counter used by the id 16 and id 17 branches.
         int count = 0;
         byte keyId = event[offset + 2];
         byte keyState = event[offset + 3];
         this.secondCommandId = keyId & 255;

         int index;
         for(index = 0; index < this.secondCommandTable.length && this.secondCommandId != this.secondCommandTable[index][0]; ++index) {
         }

         if(index < this.secondCommandTable.length && this.secondCommandId != 0) {
            this.secondSelectedIndex = index;
         }

         // Ids 3, 16 and 17 skip the generic press and release below, so their table rows are only
         // used to set secondSelectedIndex.
         switch(this.secondCommandId) {
         case 3:
            // Opens the DVR app, or leaves it when it is already shown
            if(keyState == 1) {
               if(!JumpPage.isAppTopByPrefix("com.valdetra.canbusdvr")) {
                  JumpPage.activityByIntentName("com.valdetra.canbusdvr");
               } else {
                  JumpPage.bringFrontToBack();
               }
            }
            break;
         case 16:
            // keyState works as a repeat count here: 3 sends code 7 with 0 three times, then once
            // with 1. A keyState of 0 sends only the 1.
            while(count < (keyState & 255)) {
               CanbusKeys.sendKey(7, 0);
               ++count;
            }

            CanbusKeys.sendKey(7, 1);
            break;
         case 17:
            while(count < (keyState & 255)) {
               CanbusKeys.sendKey(8, 0);
               ++count;
            }

            CanbusKeys.sendKey(8, 1);
            break;
         default:
            int state = keyState & 255;
            if(state == 1) {
               if(index < this.secondCommandTable.length) {
                  CanbusKeys.sendKey(this.secondCommandTable[index][1], 0);
               }
            } else if(state == 0) {
               if(this.secondSelectedIndex < this.secondCommandTable.length && this.secondSelectedIndex != 255) {
                  CanbusKeys.sendKey(this.secondCommandTable[this.secondSelectedIndex][1], 1);
               }

               this.secondSelectedIndex = 255;
            }
         }

         return;
      }
      case 34:
         // Rear distances come from bytes offset+2 to offset+5, in the order the four setters are
         // called.
         HandlerMain.radarRl(CommandPackets.encodeFanLevel(event[offset + 2] & 255));
         HandlerMain.radarRml(CommandPackets.encodeFanLevel(event[offset + 3] & 255));
         HandlerMain.radarRmr(CommandPackets.encodeFanLevel(event[offset + 4] & 255));
         HandlerMain.radarRr(CommandPackets.encodeFanLevel(event[offset + 5] & 255));
         break;
      case 35:
         // Front distances use the same byte layout as frame 34.
         HandlerMain.radarFl(CommandPackets.encodeFanLevel(event[offset + 2] & 255));
         HandlerMain.radarFml(CommandPackets.encodeFanLevel(event[offset + 3] & 255));
         HandlerMain.radarFmr(CommandPackets.encodeFanLevel(event[offset + 4] & 255));
         HandlerMain.radarFr(CommandPackets.encodeFanLevel(event[offset + 5] & 255));
         break;
      case 36: {
         // When reverseFlag is nonzero, bits 7 and 6 swap between params 1 and 2. Bits 5 to 2 go
         // to params 4, 3, 5 and 0. Because of the & 1, sign extension of the byte does not affect
         // the result.
         byte bits = event[offset + 2];
         if (CanBusState.reverseFlag == 0) {
            CanbusFactory.sendParam(1, bits >> 6 & 1);
            CanbusFactory.sendParam(2, bits >> 7 & 1);
         } else {
            CanbusFactory.sendParam(1, bits >> 7 & 1);
            CanbusFactory.sendParam(2, bits >> 6 & 1);
         }

         CanbusFactory.sendParam(4, bits >> 5 & 1);
         CanbusFactory.sendParam(3, bits >> 4 & 1);
         CanbusFactory.sendParam(5, bits >> 3 & 1);
         CanbusFactory.sendParam(0, bits >> 2 & 1);
         break;
      }
      case 37: {
         byte data1 = event[offset + 2];
         byte data2 = event[offset + 3];
         byte data3 = event[offset + 4];
         int data4 = event[offset + 5] & 255;
         byte data5 = event[offset + 6];
         byte data6 = event[offset + 7];
         CanbusFactory.sendParam(10, data1 >> 7 & 1);
         CanbusFactory.sendParam(11, data1 >> 6 & 1);
         CanbusFactory.sendParam(12, data1 >> 5 & 1);
         CanbusFactory.sendParam(13, data1 >> 3 & 1);
         CanbusFactory.sendParam(18, data2 >> 7 & 1);
         CanbusFactory.sendParam(19, data2 >> 6 & 1);
         CanbusFactory.sendParam(20, data2 >> 5 & 1);
         // The low nibble of data2 gives param 21 a value of 0..15.
         CanbusFactory.sendParam(21, data2 & 15);
         // 0 and 31 are sent as the special values -2 and -3
         switch(data3 & 255) {
         case 0:
            CanbusFactory.sendParam(27, -2);
            break;
         case 31:
            CanbusFactory.sendParam(27, -3);
            break;
         default:
            CanbusFactory.sendParam(27, data3 & 255);
         }

         // data4 is already masked, so it gets the same 0 and 31 mapping for param 28 without
         // another & 255.
         switch(data4) {
         case 0:
            CanbusFactory.sendParam(28, -2);
            break;
         case 31:
            CanbusFactory.sendParam(28, -3);
            break;
         default:
            CanbusFactory.sendParam(28, data4);
         }

         // From data5, bit 0 goes to param 37, bit 7 to 65 and bit 6 to 16. From data6, bit 7 goes
         // to param 42 and the low nibble to 44.
         CanbusFactory.sendParam(37, data5 & 1);
         CanbusFactory.sendParam(65, data5 >> 7 & 1);
         CanbusFactory.sendParam(16, data5 >> 6 & 1);
         CanbusFactory.sendParam(42, data6 >> 7 & 1);
         CanbusFactory.sendParam(44, data6 & 15);
         break;
      }
      case 38:
         CanbusFactory.sendParam(1013, event[offset + 2] & 255);
         break;
      case 41:
         CanbusFactory.sendSteerAngleDelta(event[offset + 2], event[offset + 3], 7936, false, 5120);
         break;
      case 125:
         byte lightType = event[offset + 2];
         // Only light type 1 is handled. Bits 3 and 4 go to applyLightStates, and the whole byte
         // goes to widgetSlots under code 1049, tagged 11.
         if ((lightType & 255) == 1) {
            byte lightBits = event[offset + 3];
            CommandPackets.applyLightStates(lightBits >> 3 & 1, lightBits >> 4 & 1, 0);
            ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{11, lightBits & 255}, null, null);
         }
      }

   }

   @Override
   public void register(IModuleCallback callback, int updateCode, int update) {
      // updateCode must be 0..97 to index slotValues; other codes are ignored.
      if (updateCode >= 0 && updateCode < 98) {
         ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
         return;
      }
   }

   @Override
   public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) {
      
      return null;
   }
}
