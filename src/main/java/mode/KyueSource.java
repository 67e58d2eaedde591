package mode;

import app.cache.store.BaseTables;

public class KyueSource extends NormalMode {
    @Override
    public void onRegister() {
        ModeState.modeName="KYUE";
        BaseTables.version=272;
    }
}
