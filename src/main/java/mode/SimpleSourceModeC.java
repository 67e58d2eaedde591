package mode;

import store.DataStore;

/**
 * Sets only the name "HAOD" and version 289, without calling super.
 */
public class SimpleSourceModeC extends NormalMode {
    @Override
    public void onRegister() {
        ModeState.modeName = "HAOD";
        DataStore.version = 289;
    }
}
