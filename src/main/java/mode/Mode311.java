package mode;

import store.DataStore;

public class Mode311 extends NormalMode {
    @Override
    public void onRegister() {
        super.onRegister();
        ModeState.modeName = "LZH";
        DataStore.version = 311;
    }
}
