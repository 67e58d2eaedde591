package mode;

import app.cache.store.BaseTables;

public class XyzSource extends YinSetup {
    @Override
    public void onRegister() {
        // Parent registration runs first, so any name or version it sets is overwritten.
        super.onRegister();
        ModeState.modeName="XYZ";
        BaseTables.version=312;
    }
}
