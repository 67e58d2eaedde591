package mode;

import store.DataStore;

public class Mode310 extends NormalMode {
    @Override
    public void onRegister() {
        super.onRegister();
        ModeState.modeName = "ANC";
        DataStore.version = 310;
    }
}
