package mode;

import app.cache.store.BaseTables;

/**
 * Board variant "ASUKA".
 */
public class AsukaCarProfile extends YinSetup {
    @Override
    public void onRegister() {
        super.onRegister();
        ModeState.modeName = "ASUKA";
        BaseTables.defaultFlag = 306;
    }
}
