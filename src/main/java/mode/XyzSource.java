package mode;

import store.DataStore;

public class XyzSource extends YinSetup {
    @Override
    public void onRegister() {
        // Parent registration runs first, so any name or version it sets is overwritten.
        super.onRegister();
        ModeState.modeName="XYZ";
        DataStore.version=312;
    }
}
