package mode;

import app.sound.EqTables;
import serial.AppState;
import protocol.SerialDeviceSetup;
import app.settings.DataState;
import app.cache.store.BaseTables;
import app.control2.ModelConfig;

public class RubSource extends BoardController {
   @Override
   public void onChipStart() {
      // Model 6 is set up on the /dev/ttyS0 serial device; every other model uses the I2C port
      // path instead.
      if(ModelConfig.getModelId() == 6) {
         DataState.params[3] = 6;
         EqTables.resetBankA();
         EqTables.loadLookupC();
         SerialDeviceSetup.setupSphe8288Device("/dev/ttyS0");
      } else {
         AppState.eventBus.post("/dev/snd/sound_spectrogram");
         SerialDeviceSetup.selectI2cPort();
      }

   }

   @Override
   public void register2() {
      ModeState.modeName = "RUB";
      BaseTables.version = 36;
      super.register2();
   }
}
