package mode;

import store.DataStore;

public class CzyPage extends NormalMode {

    @Override
    public void onRegister() {
        // Sets only the name and version.
        ModeState.modeName = "CZY";
        DataStore.version = 264;
    }
}
