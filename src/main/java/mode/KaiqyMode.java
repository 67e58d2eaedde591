package mode;

import app.cache.store.BaseTables;

/**
 * Overrides onRegister without calling super; name and version are the only differences from
 * SpectrumAudioMode.
 */
public class KaiqyMode extends SpectrumAudioMode {
  @Override
  public void onRegister() {
    ModeState.modeName = "KAIQY";
    BaseTables.version = 291;
  }
}
