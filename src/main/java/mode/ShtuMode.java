package mode;

import store.DataStore;

public class ShtuMode extends NormalMode {

    @Override
    public void onRegister() {
        super.onRegister() ;
        // Set after super.onRegister() so these values replace any it assigned.
        ModeState.modeName = "SHTU" ;
        DataStore.version = 321 ;
    }

}
