package mode;

import android.os.SystemProperties;

import app.App;
import app.DataApp;
import app.input.ModeSwitcher;
import store.DataStore;
import util.JumpPage;
import module.sound.AudioDevice;

public class ZhanMode extends NormalMode {

  @Override
  public void onRegister() {
    ModeState.modeName = "ZHAN2";
    DataStore.version = 292;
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
    boolean hasMedia = JumpPage.hasMediaApp();
    if (hasMedia) {
      sw.addMode(new ModeSwitcher.ModeEntry(0, 1, "com.valdetra.media", DataApp.sActionRadio));
    } else {
      sw.addMode(
          new ModeSwitcher.ModeEntry(0, 1, DataApp.sAppRadioPrefix, DataApp.sActionRadio));
    }
    sw.addMode(new ModeSwitcher.ModeEntry(1, null, DataApp.sAppBtPrefix, DataApp.sActionBt));
    if (hasMedia) {
      sw.addMode(new ModeSwitcher.ModeEntry(2, 3, "com.valdetra.media", "com.valdetra.btav"));
      sw.addMode(new ModeSwitcher.ModeEntry(3, 8, "com.valdetra.media", DataApp.sActionAudioPlayer));
    } else {
      sw.addMode(new ModeSwitcher.ModeEntry(2, 3, DataApp.sAppBtPrefix, "com.valdetra.bt.act.ActBtAvStart", DataApp.sActionBt));
      sw.addMode(new ModeSwitcher.ModeEntry(3, 8, DataApp.sAppAudioPlayerPrefix, DataApp.sActionAudioPlayer));
    }
    // Video is added only when sys.syu.mode_ignore_video is explicitly false; its default of true
    // skips it. Navi then takes index 4 or 5, keeping the indices contiguous.
    int nextMode = 4;
    if (!SystemProperties.getBoolean("sys.syu.mode_ignore_video", true)) {
      sw.addMode(new ModeSwitcher.ModeEntry(4, 9, DataApp.sAppVideoPlayerPrefix, DataApp.sActionVideoPlayer));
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
