package mode;

import store.DataStore;

/**
 * Overrides onRegister without calling super; name and version are the only differences from
 * SpectrumAudioMode.
 */
public class KaiqyMode extends SpectrumAudioMode {
  @Override
  public void onRegister() {
    ModeState.modeName = "KAIQY";
    DataStore.version = 291;
  }
}
