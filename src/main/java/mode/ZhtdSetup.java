package mode;

import app.cache.store.BaseTables;

public class ZhtdSetup extends NormalMode {
    @Override
    public void onRegister() {
        ModeState.modeName = "ZHTD";
        BaseTables.version = 280;
    }
}
