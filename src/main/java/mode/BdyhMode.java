package mode;

import app.amp.AmpController;
import app.cache.store.BaseTables;
import app.control2.CameraModeHelper;
import app.control2.ModelConfig;
import app.settings.DataState;
import app.sound.EqTables;
import app.sound.MixerControl;
import app.util.VideoSwitchController;
import app.bluetooth.BtState;
import protocol.AppState;
import protocol.SerialDeviceSetup;

/**
 * Mirrors SpectrumAudioMode's chip start, startup and portrait fades, without the sound pool, EQ
 * tables or key mapping.
 */
public class BdyhMode extends BoardController {
  public int serialEnabled = 0;

  @Override
  public void onChipStart() {
    if (ModelConfig.getModelId() == 6) {
      DataState.sourceCodes[3] = 6;
      EqTables.resetBankA();
      EqTables.loadLookupC();
      SerialDeviceSetup.setupSphe8288Device("/dev/ttyS0");
    } else {
      AppState.spectrumDevice.open("/dev/snd/sound_spectrogram");
      SerialDeviceSetup.selectI2cPort();
      if (this.serialEnabled != 0) {
        SerialDeviceSetup.setupAmpDevice("/dev/ttyS0", 115200, 1);
        AmpController.switchAmp(1);
      }
      if (ModelConfig.getModelId() == 7) {
        MixerControl.adjustLevels();
      }
    }
    // Applies on both model paths.
    if (VideoSwitchController.isPortraitScreen()) {
      BtState.muteBlocked = true;
    }
  }

  @Override
  public void onStartupReady() {
    CameraModeHelper.applyInputModeOthers();
    // Effectively model group 2 only.
    if (ModelConfig.getModelGroup() != 1 && ModelConfig.getModelGroup() == 2) DataState.sourceCodes[3] = 6;
  }

  @Override
  public void register2() {
    ModeState.modeName = "BDYH";
    BaseTables.version = 135;
    super.register2();
    // After super, so these fades override whatever it set.
    if (VideoSwitchController.isPortraitScreen()) {
      DataState.fadeFront = 50;
      DataState.fadeRear = 50;
    }
  }
}
