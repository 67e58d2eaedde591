package mode;

import store.DataStore;

/**
 * Extends NormalMode, not NormalProfile.
 */
public class YuecProfile extends NormalMode {

    @Override
    public void onRegister() {
        super.onRegister();
        // Set after super.onRegister(), so these values override whatever it sets.
        ModeState.modeName = "YUEC";
        DataStore.version = 304;
    }
}
