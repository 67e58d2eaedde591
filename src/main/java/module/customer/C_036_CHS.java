/*
 * Configures the CHS customer profile. in() sets the customer name and store flag 54 before
 * super.in(). config3188 uses the CmdSound8288 path on /dev/ttyS0 for platform id 6, and the
 * spectrogram node with the I2C port for every other id.
 */
package module.customer;

import chip.DataChip;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import module.sound.CmdSound8288;
import store.DataStore;

/**
 * CHS board mode. It only picks the audio link at chip start and sets its name and version before
 * the base registration.
 */
public class C_036_CHS extends CustomerBase {
   @Override
   protected void config3188() {
      // Model 6 uses the /dev/ttyS0 device; all other models open the spectrogram node and select
      // the I2C port.
      if (DataChip.getPlatformId() == 6) {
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
      // Both values are written before super.in(), so the base registration already sees them.
      DataCustomer.sCustomerName = "CHS";
      DataStore.sCustomerStoreFlag = 54;
      super.in();
   }
}
