package mode;

import android.os.SystemProperties;

import app.App;
import app.DataApp;
import app.input.ModeSwitcher;
import app.cache.store.BaseTables;
import util.JumpPage;
import module.sound.AudioDevice;

public class ZhanMode extends NormalMode {

  @Override
  public void onRegister() {
    ModeState.modeName = "ZHAN2";
    BaseTables.version = 292;
  }

  @Override
  public void resetAudio() {
    super.resetAudio();
  }

  @Override
  public void onSoundChipReady() {
    super.onSoundChipReady();
    // The list is cleared before adding, so repeated sound-chip-ready calls rebuild it rather than
    // append duplicates.
    ModeSwitcher sw = ModeSwitcher.getInstance(App.getInstance());
    sw.setPostToMain(true);
    sw.clearModes();
    // Checked once, so entries 0, 2 and 3 all use the media app or all use the separate apps.
    boolean hasMedia = JumpPage.isMediaAppInstalled();
    if (hasMedia) {
      sw.addMode(new ModeSwitcher.ModeEntry(0, 1, "com.valdetra.media", DataApp.radioPackageAlt));
    } else {
      sw.addMode(
          new ModeSwitcher.ModeEntry(0, 1, DataApp.radioPackage, DataApp.radioPackageAlt));
    }
    sw.addMode(new ModeSwitcher.ModeEntry(1, null, DataApp.btPackage, DataApp.btPackageAlt));
    if (hasMedia) {
      sw.addMode(new ModeSwitcher.ModeEntry(2, 3, "com.valdetra.media", "com.valdetra.btav"));
      sw.addMode(new ModeSwitcher.ModeEntry(3, 8, "com.valdetra.media", DataApp.musicPackageAlt));
    } else {
      sw.addMode(new ModeSwitcher.ModeEntry(2, 3, DataApp.btPackage, "com.valdetra.bt.act.ActBtAvStart", DataApp.btPackageAlt));
      sw.addMode(new ModeSwitcher.ModeEntry(3, 8, DataApp.musicPackage, DataApp.musicPackageAlt));
    }
    // Video is added only when sys.syu.mode_ignore_video is explicitly false; its default of true
    // skips it. Navi then takes index 4 or 5, keeping the indices contiguous.
    int nextMode = 4;
    if (!SystemProperties.getBoolean("sys.syu.mode_ignore_video", true)) {
      sw.addMode(new ModeSwitcher.ModeEntry(4, 9, DataApp.videoPackage, DataApp.videoPackageAlt));
      nextMode = 5;
    }
    sw.addMode(new ModeSwitcher.ModeEntry(nextMode, null, "Navi", "Navi"));
  }

  @Override
  public void register2() {
    super.register2();
    // Set after super.register2(), so this value replaces any set there.
    AudioDevice.audioFocusGain = 2;
  }
}
