/*
 * Customer profile with the common platform-id split in config3188 and an in() that goes further.
 * After the superclass in() and the portrait brightness override, it rebuilds the
 * DataBspKey.EHQ_KEY_POWER queue with two handlers from BspKeyFactory and clears
 * DataMain.switchPending. Because the queue is cleared before the adds, any handlers the
 * superclass put on it are dropped.
 */
package module.customer;

import module.amp.HandlerAmp;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import module.bt.DataBt;
import bsp.BspKeyFactory;
import bsp.DataBspKey;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import store.DataStore;
import app.util.ScheduledCallbackQueue;
import util.ToolkitPlatform;
import chip.DataChip;

public class C_075_OTO extends CustomerBase {
   public int lastState = 0;
   /**
    * Starts at 0, so the amplifier setup below runs only if something sets this to a non-zero
    * value.
    */
   public int uartEnabled = 0;

   @Override
   protected void config3188() {
      if(DataChip.getPlatformId() == 6) {
         DataMain.VIDEO_ID_MAP_PORT[3] = 6;
         CmdSound8288.cfgFor5008();
         CmdSound8288.defVolTable5008();
         ToolkitDev.setupDevDvd8288("/dev/ttyS0");
      } else {
         DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
         ToolkitDev.selectI2cPort();
         // The amplifier is set up on /dev/ttyS0 at 115200 baud, but never on model 6, whose
         // branch already uses that port.
         if(this.uartEnabled != 0) {
            ToolkitDev.setupDevAmp("/dev/ttyS0", 115200, 1);
            HandlerAmp.moduleId(1);
         }

         if(DataChip.getPlatformId() == 7) {
            CmdSound3702.defChannelMapPx3FL();
         }
      }

      // Runs for every model, after whichever branch was taken.
      if(ToolkitPlatform.isScreenPort()) {
         DataBt.jumpBtPageEnable = true;
      }

   }

   @Override
   public void in() {
      // Name and store flag 117 are set before super.in(), so the superclass runs with them in
      // place.
      DataCustomer.sCustomerName = "OTO";
      DataStore.sCustomerStoreFlag = 117;
      super.in();
      // Only portrait screens get both backlight values forced to 50.
      if(ToolkitPlatform.isScreenPort()) {
         DataMain.sBrightDayMin = 50;
         DataMain.sBrightNightMin = 50;
      }

      // Cleared first, so only these two entries remain: -500 for the handler id and 2000 for the
      // delay id.
      ScheduledCallbackQueue volumeTask = DataBspKey.EHQ_KEY_POWER;
      // Clearing before the adds means a repeated in() still leaves exactly these two handlers,
      // not duplicates.
      volumeTask.clearEventHandler();
      volumeTask.addEventHandler(BspKeyFactory.getNaviHandler(), -500);
      volumeTask.addEventHandler(BspKeyFactory.mcuOnSwitch(), 2000);
      // switchPending is cleared last, after the key queue has been rebuilt.
      DataMain.switchPending = false;
   }
}
