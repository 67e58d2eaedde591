package mode;

import app.cache.store.BaseTables;

public class Mode311 extends NormalMode {
    @Override
    public void onRegister() {
        super.onRegister();
        ModeState.modeName = "LZH";
        BaseTables.version = 311;
    }
}
