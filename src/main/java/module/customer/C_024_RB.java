/*
 * Configures the "RUB" customer profile. config3188 chooses the serial 8288 setup for platform id
 * 6 and the spectrogram and I2C setup otherwise. in() sets the name and store flag 36 before
 * super.in(); no tasks are registered, so out() is inherited unchanged.
 */
package module.customer;

import module.sound.CmdSound8288;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import store.DataStore;
import chip.DataChip;

public class C_024_RB extends CustomerBase {
   @Override
   protected void config3188() {
      // Model 6 is set up on the /dev/ttyS0 serial device; every other model uses the I2C port
      // path instead.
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
   public void in() {
      DataCustomer.sCustomerName = "RUB";
      DataStore.sCustomerStoreFlag = 36;
      super.in();
   }
}
