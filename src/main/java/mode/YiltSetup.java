/*
 * Registers the YILT name and table version 259, leaving sound chip setup as the base behavior.
 */
package mode;

import app.cache.store.BaseTables;

public class YiltSetup extends NormalMode {
    @Override
    public void onRegister() {
        ModeState.modeName = "YILT";
        BaseTables.version = 259;
    }

    @Override
    public void onSoundChipReady() {
        super.onSoundChipReady();
    }
}
