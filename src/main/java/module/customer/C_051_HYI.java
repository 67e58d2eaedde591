/*
 * Configures the HYI board. On top of the common platform-6 split, up to three hooks set up a TPMS
 * device with id 13 at 38400 baud: configSg9832 on the chip's plug-in path, config9853 on
 * /dev/ttyS1 and bootReady on /dev/ttyS4. The two chip-based hooks share a guard built from the
 * audio device type, the canbus mode and the chip's debug path. config9853 instead checks
 * DataDvd.sModuleId. in() sets the Bluetooth phone key handle after base registration.
 */
package module.customer;

import chip.Chip;

import module.canbus.ModuleCanbusProxy;

import module.sound.AudioDevice;
import module.sound.ChipSoundDevice;

import module.dvd.DataDvd;
import module.sound.CmdSound8288;
import module.bt.DataBt;
import module.tpms.HandlerTpms;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import store.DataStore;
import chip.DataChip;
import app.control2.ModeHandler;

public class C_051_HYI extends CustomerBase {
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
      }

   }

   @Override
   protected void configSg9832() {
      // The base Sg9832 setup runs first, and the TPMS step follows only when DataChip.sChip is a
      // Chip.
      super.configSg9832();
      AudioDevice audioDevice = AudioDevice.getInstance();
      ModeHandler chip = DataChip.sChip;
      if(chip != null && chip instanceof Chip) {
         // brake is true when the audio device is a ChipSoundDevice or the canbus proxy reports a
         // serial canbus.
         boolean brake = audioDevice instanceof ChipSoundDevice || ModuleCanbusProxy.getInstance().isSerialCanbus();
         // Setup is skipped only when brake is true and the debug path equals the plug-in path.
         // With brake false, setup runs whatever the paths are; with brake true and different
         // paths, it still runs.
         Chip chip1 = (Chip)chip;
         // Skip when the port is already taken by the sound chip
         if(!brake || !chip1.getDebugPath().equals(chip1.getPlusginDevPath())) {
            // The TPMS device can be set up from three callbacks, each at 38400 baud: here on the
            // chip's port, in onSoundChipReady on /dev/ttyS1, and in onBootReady on /dev/ttyS4.
            HandlerTpms.tpmsId(13);
            ToolkitDev.setupTpmsDevice(chip1.getPlusginDevPath(), 38400, 13);
         }
      }

   }

   @Override
   protected void config9853() {
      super.config9853();
      // Read after the base config9853, so the value tested is the one left by the base. A value
      // of 0 or 3 runs the ttyS1 setup.
      int state = DataDvd.sModuleId;
      // Skipped while AlarmState.mode is 1 or 2.
      if(state != 1 && state != 2) {
         // tpmsId receives the same id 13 that is passed as the last argument to setupTpmsDevice.
         HandlerTpms.tpmsId(13);
         ToolkitDev.setupTpmsDevice("/dev/ttyS1", 38400, 13);
      }

   }

   @Override
   public void bootReady() {
      // Base boot handling runs first. The TPMS step then opens /dev/ttyS4 unless brake is true
      // and the debug path is exactly that path.
      super.bootReady();
      AudioDevice audioDevice = AudioDevice.getInstance();
      ModeHandler chip = DataChip.sChip;
      if(chip != null && chip instanceof Chip) {
         boolean brake = audioDevice instanceof ChipSoundDevice || ModuleCanbusProxy.getInstance().isSerialCanbus();
         Chip chip1 = (Chip)chip;
         // Same test as in onFlagReady, but it compares against the fixed /dev/ttyS4 path instead
         // of the chip's port path.
         if(!brake || !chip1.getDebugPath().equals("/dev/ttyS4")) {
            HandlerTpms.tpmsId(13);
            ToolkitDev.setupTpmsDevice("/dev/ttyS4", 38400, 13);
         }
      }

   }

   @Override
   public void in() {
      DataCustomer.sCustomerName = "HYI";
      DataStore.sCustomerStoreFlag = 81;
      super.in();
      // Set after the base registration, so this value of 2 overrides any default it assigns.
      DataBt.sKeyPhoneHandle = 2;
   }
}
