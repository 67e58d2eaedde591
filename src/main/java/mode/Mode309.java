package mode;

import app.cache.store.BaseTables;

public class Mode309 extends NormalMode {
    @Override
    public void onRegister() {
        super.onRegister();
        ModeState.modeName = "YXI";
        BaseTables.version = 309;
    }

    @Override
    public boolean isChipEnabled() {
        return true;
    }
}
