/*
 * Maps steering-key, radar, status, name and value frames to keys and params, and sends info and
 * volume frames to the MCU when events fire. onInit hangs infoTask on radio, app, play-time and
 * track events and on CanbusKeys, and hangs volumeTask on volume and mute events. onRelease
 * removes each of these. Key frame 32 looks up its id in commandTable and keeps the matched row in
 * matchedIndex, so a press and its later release send the same key code. cmd forwards command 0 as
 * a two-value MCU frame.
 */
package app.canbus;

import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import dev.ToolkitDev;
import module.main.HandlerMain;
import module.main.EventMain;
import util.ModuleCallbackList;
import module.radio.EventRadio;
import module.sound.EventSound;
import module.canbus.analysis.Type1Xp1Data;

public class CanbusSettingsHandler2 extends BaseModule {
   /**
    * Index of the pressed row awaiting release; 255 means none.
    */
   public int matchedIndex = 255;
   /**
    * One task serves radio, app, play-time and track events, so each of them resends the same info
    * frame.
    */
   public Runnable infoTask = new Runnable() {
      @Override
      public void run() {
         CommandPackets.sendInfoFrame();
      }
   };
   public Runnable volumeTask = new Runnable() {
      @Override
      public void run() {
         CommandPackets.sendVolumeLevel();
      }
   };
   public int commandId = 0;
   
   // Pairs of {frame key id, key code}
   public int[][] commandTable = new int[][]{
         {1, 7}, 
         {2, 8}, 
         {3, 4}, 
         {4, 3}, 
         {5, 18}, 
         {6, 26}, 
         {7, 2}, 
         {8, 13}, 
         {16, 74}, 
         {17, 75}, 
         {18, 0}, 
         {19, 3}, 
         {20, 4}, 
         {21, 12}, 
         {22, 64}, 
         {23, 2}, 
         {24, 39}, 
         {25, 55}, 
         {32, 7}, 
         {33, 8}, 
         {34, 38}, 
         {35, 5}, 
         {36, 18}, 
         {37, 21}
   };

   @Override
   public void onInit() {
      this.settings.packages = new String[]{"com.valdetra.canbus"};
      this.settings.flagE = 1;
      this.settings.flagF = 0;
      this.settings.flagG = 0;
      this.settings.flagI = 0;
      this.settings.flagJ = 0;
      this.settings.flagO = 1;
      this.settings.flagB = 0;
      // ACC-on starts CommandPackets.repeatStartTask; onRelease also unregisters
      // CommandPackets.repeatTask from CanbusKeys.
      EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
      EventRadio.NE_RADIO_FREQ.addNotify(this.infoTask, 1);
      EventMain.NE_APP_ID.addNotify(this.infoTask, 1);
      EventMain.NE_PLAY_TIME.addNotify(this.infoTask, 1);
      EventMain.NE_PLAY_TRACK.addNotify(this.infoTask, 1);
      CanbusKeys.register(this.infoTask);
      EventSound.NE_VOL_SRC.addNotify(this.volumeTask, 1);
      EventSound.NE_MUTE_SRC.addNotify(this.volumeTask, 1);
   }

   @Override
   public void cmd(int command, int[] ints, float[] floats, String[] strings) {
      // Needs at least two ints; anything shorter, or any other command, sends nothing.
      if (command == 0 && ints != null && ints.length > 1) {
    	  ToolkitDev.writeMcu(227, 198, 2, ints[0], ints[1]);
      }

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
            this.matchedIndex = index;
         }

         // Ids 32 and 33 use keyState as a repeat count. The loop's update step sends the key
         // after each increment, so 2 gives two presses of 7 or 8, then one release.
         switch(this.commandId) {
         case 32:
            for(int count = 0; count < (keyState & 255); CanbusKeys.sendKey(7, 0)) {
               ++count;
            }

            CanbusKeys.sendKey(7, 1);
            break;
         case 33:
            for(int count = 0; count < (keyState & 255); CanbusKeys.sendKey(8, 0)) {
               ++count;
            }

            CanbusKeys.sendKey(8, 1);
            break;
         default:
            int state = keyState & 255;
            if (state == 1) {
               if (index < this.commandTable.length) {
                  CanbusKeys.sendKey(this.commandTable[index][1], 0);
               }
            } else if (state == 0) {
               if (this.matchedIndex < this.commandTable.length && this.matchedIndex != 255) {
                  CanbusKeys.sendKey(this.commandTable[this.matchedIndex][1], 1);
               }

               this.matchedIndex = 255;
            }
         }

         return;
      }
      case 35:
         HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(event[offset + 2] & 255));
         HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(event[offset + 3] & 255));
         HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(event[offset + 3] & 255));
         HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(event[offset + 4] & 255));
         break;
      case 36: {
         // Masking to int first means the shifts need no sign care. reverseFlag swaps which of
         // bits 7 and 6 goes to params 2 and 1.
         int bits = event[offset + 2] & 255;
         if (CanBusState.reverseFlag == 0) {
            CanbusFactory.sendParam(2, bits >> 7 & 1);
            CanbusFactory.sendParam(1, bits >> 6 & 1);
         } else {
            CanbusFactory.sendParam(2, bits >> 6 & 1);
            CanbusFactory.sendParam(1, bits >> 7 & 1);
         }

         CanbusFactory.sendParam(4, bits >> 5 & 1);
         CanbusFactory.sendParam(3, bits >> 4 & 1);
         CanbusFactory.sendParam(5, bits >> 3 & 1);
         CanbusFactory.sendParam(0, bits >> 2 & 1);
         break;
      }
      case 41:
         CanbusFactory.sendSteerAngleDelta(event[offset + 2], event[offset + 3], 32768, false, 8374);
         break;
      case 48:
         // The name is the payload after the two-byte header, decoded with the default charset;
         // length must be at least 2.
         CanbusFactory.setDisplayName(new String(event, offset + 2, length - 2));
         break;
      case 64:
         // Sub-type 1 sets param 8 and sub-type 2 sets param 9, each from an unsigned byte; other
         // sub-types are ignored.
         switch(event[offset + 2] & 255) {
         case 1:
            CanbusFactory.sendParam(8, event[offset + 3] & 255);
            break;
         case 2:
            CanbusFactory.sendParam(9, event[offset + 3] & 255);
            break;
         default:
            break;
         }
         break;
      case 104: {
         int[] values = new int[1];
         // Big-endian 16-bit value, with the high byte at offset+2; 0x01, 0x2C gives 300. The
         // 0xff00 mask drops the sign extension of the shifted byte.
         values[0] = event[offset + 3] & 255 | event[offset + 2] << 8 & 0xff00;
         CanbusFactory.sendParam(1032, values);
         break;
      }
      default:
         break;
      }

   }

   @Override
   public void onRelease() {
      EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
      CanbusKeys.unregister(CommandPackets.repeatTask);
      EventRadio.NE_RADIO_FREQ.removeNotify(this.infoTask);
      EventMain.NE_APP_ID.removeNotify(this.infoTask);
      EventMain.NE_PLAY_TIME.removeNotify(this.infoTask);
      EventMain.NE_PLAY_TRACK.removeNotify(this.infoTask);
      CanbusKeys.unregister(this.infoTask);
      EventSound.NE_VOL_SRC.removeNotify(this.volumeTask);
      EventSound.NE_MUTE_SRC.removeNotify(this.volumeTask);
   }

   @Override
   public void register(IModuleCallback callback, int updateCode, int update) {
      // Only codes 0..9 are replayed from slotValues.
      if (updateCode >= 0 && updateCode < 10) {
         ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
         return;
      }
   }

   @Override
   public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) {
      
      return null;
   }
}
