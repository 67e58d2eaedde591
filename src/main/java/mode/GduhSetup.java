/*
 * Adjusts the normal mode for the GDUH variant by adding one step before or after each base hook.
 * Registration sets the shared mode name and table version. Audio setup writes a register on
 * SoundEqDevice targets. Image routing sets a signal on V2850 drivers. register2 swaps the primary
 * queue's callbacks for a state-refresh callback and a data handler.
 */
package mode;

import android.os.SystemProperties;

import module.sound.AudioDevice;
import module.sound.SoundEqDevice;
import app.lorbetec.ImageDevice;
import app.lorbetec.V2850VideoDriver;
import app.audio.ButtonHandlers;
import app.audio.ListenerRegistry;
import app.cache.store.BaseTables;
import app.settings.DataState;
import app.settings.MainControl;
import app.util.TaskCallback;
import app.util.ScheduledCallbackQueue;

public class GduhSetup extends NormalMode {
    @Override
    public void applyAudioChannels(AudioDevice target) {
        int regValue = 0xA6;
        // The register is written before delegating, so it comes before the base channel setup;
        // other device types skip it.
        if (target instanceof SoundEqDevice) {
            ((SoundEqDevice) target).writeRegister(0x702, regValue);
        }
        super.applyAudioChannels(target);
    }

    @Override
    public void applyImageRoute(ImageDevice target) {
        super.applyImageRoute(target);
        if (target instanceof V2850VideoDriver) {
            target.setSignal(5, 4);
        }
    }

    @Override
    public void onRegister() {
        ModeState.modeName = "GDUH";
        BaseTables.version = 260;
    }

    @Override
    public void onSoundChipReady() {
        String audioChip = SystemProperties.get("persist.sys.syu.audio", "32107");

        // The default applies when the property is unset, so the boost also runs then. It adds to
        // a static field, so each repeated call raises the level by another 6.
        if ("32107".equals(audioChip)) {
            SoundEqDevice.defaultMixLevel += 6;
        }
        // The base setup runs after the boost, so it sees the raised level.
        super.onSoundChipReady();
    }

    @Override
    public void register2() {
        super.register2();
        ScheduledCallbackQueue queue = ListenerRegistry.primaryQueue;
        // Clears earlier scheduled callbacks so only the two added below stay queued.
        queue.cancelAll();
        queue.schedule(new TaskCallback() {
            @Override
            public boolean onResult(int type, int[] i, float[] f,
                    String[] s, Object o) {
                // Only type 0 results act, choosing between applyState(2) and a refresh by source
                // state; false is returned for every type.
                if (type == 0) {
                    if (DataState.sourceState != 1) {
                        MainControl.refreshState();
                    } else {
                        MainControl.applyState(2);
                    }
                }
                return false;
            }
        }, -500);
        queue.schedule(ButtonHandlers.getDataHandler(), 2000);
    }
}
