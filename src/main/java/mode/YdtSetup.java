package mode;

import store.DataStore;

public class YdtSetup extends NormalMode {
    @Override
    public void onRegister() {
        ModeState.modeName = "YDT";
        DataStore.version = 277;
    }
}
