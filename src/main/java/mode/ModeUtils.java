/*
 * Switches the active board mode and answers questions about it, using ModeState as shared
 * storage. switchMode resolves an id, either as given or through readModeId, and swaps the
 * BoardController held by ModeDispatcher and ModeState.currentMode. applyPendingTasks later
 * depends on that controller being set. The other helpers map mode or model ids to an index or
 * serial device path, queue timer tasks, and copy band arrays between ModeState and the sound
 * tables.
 */
package mode;

import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import app.audio.SoundState;
import app.cache.store.BaseTables;
import app.cache.store.BootConfig;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import app.control2.ModelConfig;
import app.core.SystemController;
import app.settings.AppSwitchController;
import app.sound.EqState;
import app.sound.EqTables;
import app.sound.MixerControl;
import app.sound.SoundManager;
import app.util.TickTimer;
import app.util.VideoSwitchController;
import protocol.AppState;

public class ModeUtils {

  /**
   * removeTask must be given this same Runnable instance to take it off the timer again.
   */
  public static void postTask(Runnable task) {
    TickTimer.tick1000Ms.addTask(task);
  }

  /**
   * When useRaw is false, id is only the fallback for the system property. The old controller
   * unregisters its listeners before the new one is created and registered. The swap runs only
   * when the resolved id changes, but uiId and the delay flag are refreshed on every call.
   */
  public static synchronized void switchMode(int id, boolean useRaw) {
    int resolved = useRaw ? id : readModeId(id);
    ModeState.uiId = SystemProperties.getInt("ro.fyt.uiid", 1);
    if (ModeState.modeId != resolved) {
      ModeState.modeId = resolved;
      BoardController old = ModeDispatcher.getInstance().getActiveMode();
      if (old != null) old.unregisterListeners();
      BoardController next = BoardController.create(resolved);
      ModeDispatcher.getInstance().setActiveMode(next);
      if (next != null) next.register2();
      ModeState.currentMode = next;
    }
    SoundManager.setDelayEnabled(SystemController.getSystemIntProperty("ro.fyt.subwoof_enable", EqState.xOffset));
  }

  /**
   * For example, id 13 gives 1, while ids 5 and 60 both give 6. Any unlisted id, including the
   * initial -1, gives 0.
   */
  public static int getModeIndex() {
    switch (ModeState.modeId) {
      case 13: return 1;
      case 15: return 3;
      case 30: return 5;
      case 4:  return 4;
      case 5:  return 6;
      case 8:  return 7;
      case 6:  return 2;
      case 60: return 6;
      default: return 0;
    }
  }

  /**
   * Order of checks decides the result: model 4 gives ttyS0. Models in the next list, or display
   * model 48, give ttyS1. Of models 41 to 47 and 60, only 44, 46, 47 and 60 get past that list,
   * and they give ttyS2. Models 27 and 50 give ttyS4, and model 7 gives ttyS1.
   */
  public static String getTtyPath() {
    if (ModelConfig.getModelId() == 4) return "/dev/ttyS0";
    if (ModelConfig.getModelId() == 8 || ModelConfig.getModelId() == 11
        || ModelConfig.getModelId() == 16 || ModelConfig.getModelId() == 14
        || ModelConfig.getModelId() == 15 || ModelConfig.getModelId() == 18
        || ModelConfig.getModelId() == 19 || ModelConfig.getModelId() == 20
        || ModelConfig.getModelId() == 21 || ModelConfig.getModelId() == 22
        || ModelConfig.getModelId() == 23 || ModelConfig.getModelId() == 28
        || ModelConfig.getModelId() == 29 || ModelConfig.getModelId() == 30
        || ModelConfig.getModelId() == 31 || ModelConfig.getModelId() == 32
        || ModelConfig.getModelId() == 33 || ModelConfig.getModelId() == 34
        || ModelConfig.getModelId() == 35 || ModelConfig.getModelId() == 36
        || ModelConfig.getModelId() == 37 || ModelConfig.getModelId() == 40
        || ModelConfig.getModelId() == 41 || ModelConfig.getModelId() == 42
        || ModelConfig.getModelId() == 43 || ModelConfig.getModelId() == 45
        || ModelConfig.getDisplayModelId() == 48) return "/dev/ttyS1";
    if (ModelConfig.getModelId() != 41 && ModelConfig.getModelId() != 42
        && ModelConfig.getModelId() != 43 && ModelConfig.getModelId() != 44
        && ModelConfig.getModelId() != 60 && ModelConfig.getModelId() != 45
        && ModelConfig.getModelId() != 46 && ModelConfig.getModelId() != 47) {
      return (ModelConfig.getModelId() == 27 || ModelConfig.getModelId() == 17
              || ModelConfig.getModelId() == 25 || ModelConfig.getModelId() == 39
              || ModelConfig.getModelId() == 26 || ModelConfig.getModelId() == 40
              || ModelConfig.getModelId() == 50)
          ? "/dev/ttyS4"
          : "/dev/ttyS1";
    }
    return "/dev/ttyS2";
  }

  /**
   * An empty or non-numeric property falls back to defaultId, so "abc" returns defaultId.
   */
  public static int readModeId(int defaultId) {
    String buildId = SystemProperties.get("ro.build.fytmanufacturer", "" + defaultId);
    if (TextUtils.isEmpty(buildId)) buildId = "" + defaultId;
    try {
      return Integer.parseInt(buildId);
    } catch (Exception e) {
      return defaultId;
    }
  }

  public static boolean isMode(int id) {
    return ModeState.modeId == id;
  }

  /**
   * Portrait screens always report 1; otherwise any nonzero property value, or default, counts as
   * 1.
   */
  public static int getTouchPower() {
    if (VideoSwitchController.isPortraitScreen()) return 1;
    return SystemProperties.getInt("ro.fyt.touch_poweron", SoundState.statusFlag) == 0 ? 0 : 1;
  }

  /**
   * Needs a non-null currentMode. Deferred tasks run after the controller is notified, and the
   * list is cleared before BaseTables is marked ready. Only a non-negative CAN slot triggers a bus
   * switch, and all of this comes before BootConfig.onBoot.
   */
  public static void applyPendingTasks() {
    ModeState.currentMode.onChipChanged();
    for (Runnable task : AppState.deferredTasks) {
      task.run();
    }
    AppState.deferredTasks.clear();
    BaseTables.ready = true;
    if (CanBusState.selectedSlot >= 0) {
      Log.e("CAN", "============>>>> DataCanbus.sCanbusIdTemp : " + CanBusState.selectedSlot);
      CanbusFactory.switchCanbus(CanBusState.selectedSlot);
    }
    BootConfig.onBoot();
  }

  public static void removeTask(Runnable task) {
    TickTimer.tick1000Ms.removeTask(task);
  }

  /**
   * bandsA is always copied. EQ mode 2 fills three EQ tables from bandsB, bandsC and bandsD. Modes
   * 1 and 5 fill mixer levels from bandsD, and any other mode stops after bandsA.
   */
  public static void loadBandsFromState() {
    System.arraycopy(ModeState.bandsA, 0, AppSwitchController.appCodeMap, 0, 20);
    int mode = EqState.activeMode;
    if (mode != 1) {
      if (mode != 2) {
        if (mode != 5) return;
      } else {
        System.arraycopy(ModeState.bandsB, 0, EqTables.primaryTable, 0, 20);
        System.arraycopy(ModeState.bandsC, 0, EqTables.flagTable, 0, 20);
        System.arraycopy(ModeState.bandsD, 0, EqTables.secondaryTable, 0, 20);
        return;
      }
    }
    System.arraycopy(ModeState.bandsD, 0, MixerControl.levels, 0, 20);
  }

  /**
   * Mirrors loadBandsFromState, so bandsD holds either EQ or mixer data depending on the mode.
   */
  public static void saveBandsToState() {
    System.arraycopy(AppSwitchController.appCodeMap, 0, ModeState.bandsA, 0, 20);
    int mode = EqState.activeMode;
    if (mode != 1) {
      if (mode != 2) {
        if (mode != 5) return;
      } else {
        System.arraycopy(EqTables.primaryTable, 0, ModeState.bandsB, 0, 20);
        System.arraycopy(EqTables.flagTable, 0, ModeState.bandsC, 0, 20);
        System.arraycopy(EqTables.secondaryTable, 0, ModeState.bandsD, 0, 20);
        return;
      }
    }
    System.arraycopy(MixerControl.levels, 0, ModeState.bandsD, 0, 20);
  }

  /**
   * Indexes 0 to 9 map to cache slots 4 to 13, so index 3 writes slot 7. Indexes outside that
   * range are ignored.
   */
  public static void setLevel(int index, int value) {
    if (index >= 0 && index < 10) {
      BootConfig.setCachedValue(index + 4, value);
    }
  }
}
