package mode;

import app.cache.store.BaseTables;

/**
 * Board variant "YUNC".
 */
public class CarHostVariantE extends NormalMode {

    @Override
    public void onRegister() {
        super.onRegister();
        ModeState.modeName = "YUNC";
        BaseTables.defaultFlag = 308;
    }
}
