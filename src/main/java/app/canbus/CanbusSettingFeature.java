/*
 * Builds a status record from radio, disc and main-app state and writes it to the MCU, and decodes
 * incoming frames into key events, parameters, an outside temperature and a display name. onInit
 * registers sendTask with the factory queue and with radio frequency and band events, so
 * sendStatus runs again whenever either changes; onRelease removes those registrations plus the
 * repeat task. Key frames share a pattern: a table maps a bus code to a key number, a value 1
 * frame sends the found key with flag 0, and a value 0 frame sends the remembered row's key with
 * flag 1 and clears the row.
 */
package app.canbus;

import com.valdetra.ipc.IModuleCallback;

import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import dev.ToolkitDev;
import module.radio.EventRadio;
import module.radio.DataRadio;
import module.dvd.DataDvd;
import com.valdetra.ipc.ModuleObject;
import util.ModuleCallbackList;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;

public class CanbusSettingFeature extends BaseModule {
   public int code = 0;
   /**
    * 255 marks no remembered row; the table search in parseFrame sets it and a value 0 frame
    * resets it. buttonIndex plays the same role for buttonTable.
    */
   public int codeIndex = 255;
   /**
    * Rows pair an incoming code (column 0) with the key number passed to BusSender.sendKey (column
    * 1); the search is linear and stops at the first match.
    */
   public int[][] codeTable = new int[][]{{3, 2}, {4, 7}, {5, 8}, {6, 12}, {8, 3}, {9, 4}, {10, 21}, {11, 18}, {12, 26}, {13, 13}, {16, 34}, {17, 35}};
   public int button = 0;
   public int buttonIndex = 255;
   public int[][] buttonTable = new int[][]{{19, 12}, {20, 25}, {21, 6}, {22, 16}, {27, 0}, {32, 49}, {33, 40}, {34, 41}, {35, 42}, {36, 43}, {37, 44}, {38, 45}, {39, 46}, {40, 47}, {41, 48}, {49, 5}, {50, 1}, {51, 5}, {52, 1}, {53, 58}, {54, 18}, {55, 62}, {56, 6}, {57, 24}, {58, 54}, {59, 0}, {60, 67}, {61, 68}, {62, 21}, {63, 25}, {64, 38}, {65, 8}, {66, 7}, {67, 30}, {68, 31}, {69, 6}, {70, 5}, {71, 2}, {72, 16}};
   public Runnable sendTask = new Runnable() {
      public void run() {
         sendStatus();
      }
   };

   /**
    * Builds eight values and writes them prefixed by 227: bytes 0 and 1 are fixed, byte 2 is the
    * source from getSourceType, byte 3 comes from getDisplayMode, bytes 4 and 5 depend on the
    * active app, and bytes 6 and 7 carry the radio frequency high byte first.
    */
   public static void sendStatus() {
      int[] data = new int[8];
      data[0] = 147;
      data[1] = 6;
      data[2] = getSourceType();
      data[3] = getDisplayMode();
      // App 4 sends the stored hours modulo 255 and the minutes; apps 8 and 9 send the level byte,
      // then 2 when muteFlag is 0 and 0 otherwise; any other app sends zeros.
      if (DataMain.sAppId == 4) {
         data[4] = MediaState.hours % 255;
         data[5] = MediaState.minutes;
      } else if (DataMain.sAppId == 8 || DataMain.sAppId == 9) {
         data[4] = SourceState.levelByte & 255;
         if (SourceState.muteFlag == 0) {
            data[5] = 2;
         } else {
            data[5] = 0;
         }
      } else {
         data[4] = 0;
         data[5] = 0;
      }

      if (DataMain.sAppId == 1) {
         // For bands 65536 to 65538 the frequency is divided by 10 before splitting, so 10250
         // becomes 1025, sent as 4 and 1; other bands split the raw value.
         if (0 != DataRadio.sBand - 65536 && 1 != DataRadio.sBand - 65536 && 2 != DataRadio.sBand - 65536) {
            data[6] = DataRadio.sFreq >> 8;
            data[7] = DataRadio.sFreq & 255;
         } else {
            data[6] = DataRadio.sFreq / 10 >> 8;
            data[7] = DataRadio.sFreq / 10 & 255;
         }
      } else {
         data[6] = 0;
         data[7] = 0;
      }

      int[] sendData = new int[9];
      byte[] bData = new byte[9];
      sendData[0] = 227;

      for(int i = 0; i < 8; ++i) {
         sendData[i + 1] = data[i];
         bData[i + 1] = (byte)data[i];
      }

      ToolkitDev.writeMcu(sendData);
   }

   /**
    * Maps the active app id to a source code; app 4 further splits on the disc device type (1, 2,
    * 3 give 2, 4, 5, anything else 0), and every id without its own case, including those listed
    * with default, gives 15.
    */
   public static byte getSourceType() {
      byte data = 0;
      switch(DataMain.sAppId) {
      case 2:
      case 3:
      case 6:
      case 7:
      case 10:
      case 12:
      case 14:
      default:
         data = 15;
         break;
      case 1:
         data = 1;
         break;
      case 4:
         if (DataDvd.sDeviceType == 1) {
            data = 2;
         } else if (DataDvd.sDeviceType == 2) {
            data = 4;
         } else if (DataDvd.sDeviceType == 3) {
            data = 5;
         } else {
            data = 0;
         }
         break;
      case 5:
         data = 3;
         break;
      case 8:
      case 9:
         data = 4;
         break;
      case 0:
         data = 0;
         break;
      case 13:
         data = 5;
      }

      return data;
   }

   /**
    * Bands 65536, 65537 and 65538 map to 0, 1 and 2; band 0 or 1 maps to 6; anything else stays 0.
    * For example sBand 65537 gives 1.
    */
   public static byte getDisplayMode() {
      byte data = 0;
      int format = DataRadio.sBand;
      if (0 == format - 65536) {
         data = 0;
      } else if (1 == format - 65536) {
         data = 1;
      } else if (2 == format - 65536) {
         data = 2;
      } else if (format + 0 == 0 || 1 == format - 0) {
         data = 6;
      }

      return data;
   }

   @Override
   public void onInit() {
      this.settings.packages = new String[]{"com.valdetra.canbus"};
      this.settings.mode = 1;
      this.settings.flags = 0;
      this.settings.priority = 1;
      this.settings.extra = 0;
      // sendTask is queued once here, and the two radio notifications queue it again on each
      // frequency or band change.
      CanbusFactory.addToQueueJ(this.sendTask);
      EventRadio.NE_RADIO_FREQ.addNotify(this.sendTask, 1);
      EventRadio.NE_RADIO_BAND.addNotify(this.sendTask, 1);
      EventMain.NE_ACC_ON.addNotify(CanbusState.repeatStartTask, 1);
   }

   @Override
   public void cmd(int code, int[] ints, float[] flts, String[] strs) {
      // Codes 0 and 7 each forward ints[0] to the MCU, so ints must hold at least one value for
      // them; other codes are ignored.
      switch(code) {
      case 0:
         ToolkitDev.writeMcu(227, 146, 1, ints[0]);
         break;
      case 7:
         ToolkitDev.writeMcu(227, -54, 1, ints[0]);
      }

   }

   @Override
   public void parseFrame(byte[] data, int off, int len) {
      int arg;
      // The frame type is the signed byte at off, and each payload starts at off + 2.
      switch(data[off]) {
      case 17:
         byte brake = data[off + 2];
         byte send = data[off + 3];
         this.code = brake & 255;

         // If the code is not in the table, arg ends equal to the table length and codeIndex keeps
         // its previous value.
         for (arg = 0; arg < this.codeTable.length; ++arg) {
            if (this.code == this.codeTable[arg][0]) {
               if (this.code != 0) {
                  this.codeIndex = arg;
               }
               break;
            }
         }

         // Value 0 sends the key of the row remembered by an earlier search with flag 1 and
         // forgets it; value 1 sends the key of the row found in this frame with flag 0, and
         // nothing when no row matched.
         switch(send & 255) {
         case 0:
            if (this.codeIndex < this.codeTable.length && this.codeIndex != 255) {
               BusSender.sendKey(this.codeTable[this.codeIndex][1], 1);
            }

            this.codeIndex = 255;
            break;
         case 1:
            if (arg < this.codeTable.length) {
               BusSender.sendKey(this.codeTable[arg][1], 0);
            }
         }
         break;
      case 18:
         int data0 = data[off + 2];
         CanbusFactory.sendParam(7, data0 >> 3 & 1);
         CanbusFactory.sendParam(8, data0 >> 2 & 1);
         // Bits 3 and 2 are single flags; the low two bits form a value from 0 to 3.
         CanbusFactory.sendParam(9, data0 & 3);
         break;
      case 20:
         int bits = data[off + 2];
         CanbusFactory.sendParam(5, bits >> 3 & 1);
         CanbusFactory.sendParam(4, bits >> 4 & 1);
         CanbusFactory.sendParam(3, bits >> 5 & 1);
         // When reverseFlag is nonzero, bits 7 and 6 swap which of parameters 1 and 2 they feed.
         if (CanBusState.reverseFlag == 0) {
            CanbusFactory.sendParam(1, bits >> 7 & 1);
            CanbusFactory.sendParam(2, bits >> 6 & 1);
         } else {
            CanbusFactory.sendParam(1, bits >> 6 & 1);
            CanbusFactory.sendParam(2, bits >> 7 & 1);
         }
         break;
      case 22:
         int data3 = data[off + 2] & 255;
         int data4 = data[off + 3] & 255;
         // Each step of the first byte adds 5 from a base of 1000 at byte 79, so byte 81 gives
         // 1010. Unit byte 0 sets bit 30; unit byte 1 applies times 9/5 plus 32 and sets bit 15,
         // so 1010 becomes 1850 | 32768 = 34618. Other unit bytes send the plain value.
         int value = 1000 + (data3 - 79) * 5;
         if (data4 == 0) {
            value |= 0x40000000;
         }

         if (data4 == 1) {
            value = 32768 | value * 9 / 5 + 32;
         }

         HandlerMain.tempOut(value);
         break;
      case 23:
         // The first byte is weighted by 60 and added to the second, so bytes 2 and 30 give 150.
         int data2 = (data[off + 2] & 255) * 60 + (data[off + 3] & 255);
         CanbusFactory.sendParam(10, data2);
         break;
      case 32:
         // Button frames are dropped entirely while CanBusState.isEnabled() is false.
         if (CanBusState.isEnabled()) {
            byte buttonCode = data[off + 2];
            byte method = data[off + 3];
            this.button = buttonCode & 255;

            int i;
            for (i = 0; i < this.buttonTable.length; ++i) {
               if (this.button == this.buttonTable[i][0]) {
                  if (this.button != 0) {
                     this.buttonIndex = i;
                  }
                  break;
               }
            }

            // Buttons 65 to 68 bypass the table rows: a fixed key (8, 7, 30, 31) is sent with flag
            // 0 as many times as the second byte says, then once with flag 1, and the method
            // returns. A second byte of 3 for button 65 sends key 8 three times with 0 and once
            // with 1.
            switch(this.button) {
            case 65:
               for (int k = 0; k < (method & 255); ++k) {
                  BusSender.sendKey(8, 0);
               }

               BusSender.sendKey(8, 1);
               return;
            case 66:
               for (int k = 0; k < (method & 255); ++k) {
                  BusSender.sendKey(7, 0);
               }

               BusSender.sendKey(7, 1);
               return;
            case 67:
               for (arg = 0; arg < (method & 255); ++arg) {
                  BusSender.sendKey(30, 0);
               }

               BusSender.sendKey(30, 1);
               return;
            case 68:
               for (i = 0; i < (method & 255); ++i) {
                  BusSender.sendKey(31, 0);
               }

               BusSender.sendKey(31, 1);
               return;
            default:
               // Other buttons follow the code-frame pattern: 0 uses the remembered buttonIndex, 1
               // uses the row i just found, which equals the table length when nothing matched.
               switch(method & 255) {
               case 0:
                  if (this.buttonIndex < this.buttonTable.length && this.buttonIndex != 255) {
                     BusSender.sendKey(this.buttonTable[this.buttonIndex][1], 1);
                  }

                  this.buttonIndex = 255;
                  break;
               case 1:
                  if (i < this.buttonTable.length) {
                     BusSender.sendKey(this.buttonTable[i][1], 0);
                  }
               }
            }
         }
         break;
      case 113:
         // The bytes after the two header bytes become the display name, decoded with the platform
         // default charset; len must be at least 2.
         CanbusFactory.setDisplayName(new String(data, off + 2, len - 2));
         break;
      }

   }

   @Override
   public void register(IModuleCallback callback, int updateCode, int update) {
      // Only slots 0-11 are answered; other codes are ignored.
      if(updateCode >= 0 && updateCode < 12) {
         ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
      }

   }

   @Override
   public ModuleObject get(int code, int[] data, float[] flts, String[] strs) {
      return null;
   }

   @Override
   public void onRelease() {
      CanbusFactory.removeFromQueueJ(this.sendTask);
      EventRadio.NE_RADIO_FREQ.removeNotify(this.sendTask);
      EventRadio.NE_RADIO_BAND.removeNotify(this.sendTask);
      EventMain.NE_ACC_ON.removeNotify(CanbusState.repeatStartTask);
      BusSender.removeTask(CanbusState.repeatTask);
   }

   // No file of the tree holds these; written from their callers (sendStatus reads them for app 4 and
   // apps 8/9; nothing shown sets them).
   private static final class MediaState {
      static int hours;
      static int minutes;
   }

   private static final class SourceState {
      static int levelByte;
      static int muteFlag;
   }
}
