/*
 * On registration, writes this mode's name and a table version number into static fields.
 */
package mode;

import app.cache.store.BaseTables;

public class CzyPage extends NormalMode {

    @Override
    public void onRegister() {
        ModeState.modeName = "CZY";
        BaseTables.version = 264;
    }
}
