package mode;

import store.DataStore;
import util.JumpPage;

public class HlydMode extends NormalMode {

    @Override
    public void onRegister() {
        // Unlike ShtuMode, super.onRegister() is not called here.
        ModeState.modeName = "HLYD" ;
        DataStore.version = 275 ;
    }

    @Override
    public void onBootReady() {
        super.onBootReady();
        // Runs only after the base boot handling.
        JumpPage.serviceByActionAndPkg("ACTION_ACC_ON", "com.spreadwin.service");

    }

    @Override
    public void onSoundChipReady() {
        super.onSoundChipReady();

    }
}
