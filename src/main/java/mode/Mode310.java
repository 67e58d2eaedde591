package mode;

import app.cache.store.BaseTables;

public class Mode310 extends NormalMode {
    @Override
    public void onRegister() {
        super.onRegister();
        ModeState.modeName = "ANC";
        BaseTables.version = 310;
    }
}
