package mode;

import app.cache.store.BaseTables;

public class YdtSetup extends NormalMode {
    @Override
    public void onRegister() {
        ModeState.modeName = "YDT";
        BaseTables.version = 277;
    }
}
