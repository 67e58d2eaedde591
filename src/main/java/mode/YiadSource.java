package mode;

import app.amp.AmpController;
import app.sound.EqTables;
import app.sound.MixerControl;
import app.bluetooth.BtState;
import serial.AppState;
import protocol.SerialDeviceSetup;
import app.settings.DataState;
import app.cache.store.BaseTables;
import app.util.VideoSwitchController;
import app.control2.ModelConfig;

public class YiadSource extends BoardController {
   /**
    * Starts at 0, so the amplifier setup runs only when this is set to a non-zero value.
    */
   public int uartEnabled = 0;

   @Override
   public void onChipStart() {
      if(ModelConfig.getModelId() == 6) {
         DataState.params[3] = 6;
         EqTables.resetBankA();
         EqTables.loadLookupC();
         SerialDeviceSetup.setupSphe8288Device("/dev/ttyS0");
      } else {
         AppState.eventBus.post("/dev/snd/sound_spectrogram");
         SerialDeviceSetup.selectI2cPort();
         // The amplifier uses /dev/ttyS0 at 115200 baud and is never set up on model 6, whose
         // branch already uses that port.
         if(this.uartEnabled != 0) {
            SerialDeviceSetup.setupAmpDevice("/dev/ttyS0", 115200, 1);
            AmpController.switchAmp(1);
         }

         if(ModelConfig.getModelId() == 7) {
            MixerControl.adjustLevels();
         }
      }

      // Applies to every model, after whichever branch was taken.
      if(VideoSwitchController.isPortraitScreen()) {
         BtState.muteBlocked = true;
      }

   }

   @Override
   public void register2() {
      ModeState.modeName = "YIAD";
      BaseTables.version = 119;
      super.register2();
      // Only portrait screens get both backlight values forced to 50.
      if(VideoSwitchController.isPortraitScreen()) {
         DataState.backlightOne = 50;
         DataState.backlightTwo = 50;
      }

   }
}
