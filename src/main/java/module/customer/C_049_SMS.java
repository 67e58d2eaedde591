/*
 * Registers the SMS board. in() sets the name, the store flag and
 * DataMain.sLastTopThirdPlayerIsMutex, calls the base in(), and then installs a stop listener.
 * config9853 lowers that same flag before delegating to the base, so the flag stays true only from
 * in() until config9853 runs. configSofia sets port map entries by platform type, and config3188
 * splits on platform id.
 */
package module.customer;

import module.sound.CmdSound8288;
import bsp.DataBspKey;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import store.DataStore;
import util.JumpPage;
import util.IEventHandler;
import chip.HandlerChip;
import chip.DataChip;

/**
 * Mode source registered under the name SMS; chip setup depends on the model id, and registration
 * installs a stop listener.
 */
public class C_049_SMS extends CustomerBase {
   @Override
   protected void config3188() {
      // Model 6 is set up on the /dev/ttyS0 serial device; every other model takes the I2C port
      // path instead, so only one setup runs.
      if(DataChip.getPlatformId() == 6) {
         DataMain.VIDEO_ID_MAP_PORT[3] = 6;
         CmdSound8288.cfgFor5008();
         CmdSound8288.defVolTable5008();
         ToolkitDev.setupDevDvd8288("/dev/ttyS0");
      } else {
         DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
         ToolkitDev.selectI2cPort();
      }

   }

   @Override
   protected void config9853() {
      // register2 raises this flag to 1, and it is lowered here before the base handler runs.
      DataMain.sLastTopThirdPlayerIsMutex = false;
      super.config9853();
   }

   @Override
   protected void configSofia() {
      HandlerChip.initSofia();
      // Platform type 1 sets port entry 7, and type 2 sets port entry 3. Any other type changes no
      // port map entry here, only the Sofia chip init runs.
      if(DataChip.getPlatformType() == 1) {
         DataMain.VIDEO_ID_MAP_PORT[7] = 22;
      } else if(DataChip.getPlatformType() == 2) {
         DataMain.VIDEO_ID_MAP_PORT[3] = 6;
      }

   }

   @Override
   public void in() {
      DataCustomer.sCustomerName = "SMS";
      DataStore.sCustomerStoreFlag = 73;
      // Raised before super.register2() runs; onSoundChipReady lowers it again.
      DataMain.sLastTopThirdPlayerIsMutex = true;
      super.in();
      // Replaces any stop listener already registered. Result 1 launches the app, and every result
      // returns true.
      DataBspKey.stopListener = new IEventHandler() {
         // Only the result argument is read; the arrays and the last object are ignored.
         @Override
         public boolean onHandle(int result, int[] ints, float[] floats, String[] strings, Object imagerConfigLoader) {
            if(result != 1) {
               return true;
            } else {
               JumpPage.audioPlayer();
               return true;
            }
         }
      };
   }
}
