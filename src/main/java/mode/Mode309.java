package mode;

import store.DataStore;

public class Mode309 extends NormalMode {
    @Override
    public void onRegister() {
        super.onRegister();
        ModeState.modeName = "YXI";
        DataStore.version = 309;
    }

    @Override
    public boolean isChipEnabled() {
        return true;
    }
}
