package mode;

import store.DataStore;

public class YiltSetup extends NormalMode {
    @Override
    public void onRegister() {
        ModeState.modeName = "YILT";
        DataStore.version = 259;
    }

    @Override
    public void onSoundChipReady() {
        super.onSoundChipReady();
    }
}
