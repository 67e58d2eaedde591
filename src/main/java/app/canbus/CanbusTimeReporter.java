/*
 * Builds a ten-byte status frame from sound, radio and main-module state plus the local hour and
 * minute, and writes it to the MCU after a 227 header. onInit puts timeTask on CanbusFactory queue
 * J and onRelease removes it. Incoming frames and commands are ignored.
 */
package app.canbus;

import android.text.format.Time;
import module.sound.DataSound;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import dev.ToolkitDev;
import module.radio.DataRadio;
import module.main.DataMain;

public class CanbusTimeReporter extends BaseModule {
   public Runnable timeTask = new Runnable() {
      @Override
      public void run() {
         CanbusTimeReporter.sendStatusFrame();
      }
   };

   @Override
   public void onInit() {
      this.settings.packages = null;
      this.settings.flagE = 0;
      this.settings.flagF = 0;
      this.settings.flagG = 0;
      this.settings.flagO = 0;
      CanbusFactory.addToQueueJ(this.timeTask);
   }

   @Override
   public void cmd(int command, int[] ints, float[] floats, String[] strings) {
   }

   @Override
   public void parseFrame(byte[] event, int offset, int length) {
      byte command = event[offset + 1];
   }

   @Override
   public void onRelease() {
      CanbusFactory.removeFromQueueJ(this.timeTask);
   }

   public static void sendStatusFrame() {
      int[] status = new int[10];
      status[0] = 8;
      status[1] = 17;
      int volume;
      // Unmuted non-zero volume is shifted into bits 3..7, so 5 gives 20 and 20 & 248 gives 16.
      // Otherwise the byte keeps its low three bits, all 0 in a fresh array.
      if(DataSound.sMuteSrc != 1 && (volume = DataSound.sVolDst) != 0) {
         status[2] = volume << 2 & 248;
      } else {
         status[2] &= 7;
      }

      switch(DataMain.sAppId) {
      case 1:
         // Bands 0, 1 and 2 after the 65536 offset set low bits 1 and send (sFreq - 8750) / 10 in
         // bytes 6 and 7, so 10110 gives 136. Other bands set 2 and send sFreq raw in bytes 4 and
         // 5.
         int band = DataRadio.sBand - 65536;
         if(band != 0 && 1 != band && 2 != band) {
            status[2] |= 2;
            int value = DataRadio.sFreq;
            status[4] = value >> 8 & 255;
            status[5] = value & 255;
         } else {
            status[2] |= 1;
            int value = (DataRadio.sFreq - 8750) / 10;
            status[6] = value >> 8 & 255;
            status[7] = value & 255;
         }

         // The second's value goes in the high nibble; bit 0 is set below when sLanguage is not
         // 1.
         status[3] = DataRadio.sChannel << 4 & 240;
         break;
      case 8:
      case 9:
         // Apps 8 and 9 leave the low bits at 0; any other app besides 1 sets them to 3.
         status[2] |= 0;
         break;
      default:
         status[2] |= 3;
      }

      if(DataMain.sLanguage != 1) {
         status[3] |= 1;
      } else {
         status[3] |= 0;
      }

      Time time = new Time(Time.getCurrentTimezone());
      time.setToNow();
      // The local hour and minute fill the last two status bytes.
      status[8] = (byte)time.hour;
      status[9] = (byte)time.minute;

      // Each value is sent as a signed byte after the 227 header
      int[] frame = new int[11];
      frame[0] = 227;
      for(int index = 0; index < 10; ++index) {
         frame[index + 1] = (byte)status[index];
      }

      ToolkitDev.writeMcu(frame);
   }

   @Override
   public void register(IModuleCallback callback, int updateCode, int update) {
      
   }

   @Override
   public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) {
      
      return null;
   }
}
