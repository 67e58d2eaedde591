package mode;

import store.DataStore;

public class ZhtdSetup extends NormalMode {
    @Override
    public void onRegister() {
        ModeState.modeName = "ZHTD";
        DataStore.version = 280;
    }
}
