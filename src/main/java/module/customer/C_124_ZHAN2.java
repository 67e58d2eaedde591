/*
 * Customer variant "ZHAN2" with store flag 292. Its config9853 hook rebuilds the ModeManager list
 * of switchable source modes. Which target apps it uses depends on whether a media app is present
 * and whether video is enabled. Each time in() runs, it also sets AudioDevice.audioFocusGain to 2.
 */
package module.customer;

import android.os.SystemProperties;

import app.App;
import app.DataApp;
import base.event.ModeManager;
import store.DataStore;
import util.JumpPage;
import module.sound.AudioDevice;

public class C_124_ZHAN2 extends C_001_FYT {

  @Override
  void setupCustomerInfo() {
    DataCustomer.sCustomerName = "ZHAN2";
    DataStore.sCustomerStoreFlag = 292;
  }

  @Override
  protected void config7870() {
    super.config7870();
  }

  @Override
  protected void config9853() {
    super.config9853();
    // The list is cleared before adding, so repeated sound-chip-ready calls rebuild it rather than
    // append duplicates.
    ModeManager sw = ModeManager.getManager(App.getInstance());
    sw.setDelayExec(true);
    sw.clear();
    // Checked once, so entries 0, 2 and 3 all use the media app or all use the separate apps.
    boolean hasMedia = JumpPage.hasMediaApp();
    if (hasMedia) {
      sw.addMode(new ModeManager.Mode(0, 1, "com.valdetra.media", DataApp.sActionRadio));
    } else {
      sw.addMode(
          new ModeManager.Mode(0, 1, DataApp.sAppRadioPrefix, DataApp.sActionRadio));
    }
    // The BT entry always uses the separate BT app and a null second value, whichever branch was
    // taken.
    sw.addMode(new ModeManager.Mode(1, null, DataApp.sAppBtPrefix, DataApp.sActionBt));
    if (hasMedia) {
      sw.addMode(new ModeManager.Mode(2, 3, "com.valdetra.media", "com.valdetra.btav"));
      sw.addMode(new ModeManager.Mode(3, 8, "com.valdetra.media", DataApp.sActionAudioPlayer));
    } else {
      // Without a media app, BT audio names a specific activity inside the BT app. It is the only
      // entry built with five arguments.
      sw.addMode(new ModeManager.Mode(2, 3, DataApp.sAppBtPrefix, "com.valdetra.bt.act.ActBtAvStart", DataApp.sActionBt));
      sw.addMode(new ModeManager.Mode(3, 8, DataApp.sAppAudioPlayerPrefix, DataApp.sActionAudioPlayer));
    }
    // Video is added only when sys.syu.mode_ignore_video is explicitly false; its default of true
    // skips it. Navi then takes index 4 or 5, keeping the indices contiguous.
    int nextMode = 4;
    if (!SystemProperties.getBoolean("sys.syu.mode_ignore_video", true)) {
      sw.addMode(new ModeManager.Mode(4, 9, DataApp.sAppVideoPlayerPrefix, DataApp.sActionVideoPlayer));
      nextMode = 5;
    }
    // Navi uses the literal "Navi" for both package and action and, like BT, has a null second
    // value.
    sw.addMode(new ModeManager.Mode(nextMode, null, "Navi", "Navi"));
  }

  /**
   * The static audioFocusGain is written on every entry, so it is 2 again each time in() runs.
   */
  @Override
  public void in() {
    super.in();
    // Set after super.register2(), so this value replaces any set there.
    AudioDevice.audioFocusGain = 2;
  }
}
