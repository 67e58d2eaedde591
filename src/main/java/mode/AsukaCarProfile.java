package mode;

import store.DataStore;

/**
 * Board variant "ASUKA".
 */
public class AsukaCarProfile extends YinSetup {
    @Override
    public void onRegister() {
        super.onRegister();
        ModeState.modeName = "ASUKA";
        DataStore.defaultFlag = 306;
    }
}
