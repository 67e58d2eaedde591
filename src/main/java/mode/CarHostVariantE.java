package mode;

import store.DataStore;

/**
 * Board variant "YUNC".
 */
public class CarHostVariantE extends NormalMode {

    @Override
    public void onRegister() {
        super.onRegister();
        ModeState.modeName = "YUNC";
        DataStore.defaultFlag = 308;
    }
}
