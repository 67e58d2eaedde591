package mode;

import store.DataStore;

public class KyueSource extends NormalMode {
    @Override
    public void onRegister() {
        ModeState.modeName="KYUE";
        DataStore.version=272;
    }
}
