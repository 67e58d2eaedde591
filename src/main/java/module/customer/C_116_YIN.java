/*
 * Customer variant "YIN" with store flag 278. After the base configuration it binds key event 7 to
 * a handler that opens a voice assistant app.
 */
package module.customer;

import app.App;
import store.DataStore;
import base.event.KeyEventNotify;
import util.JumpPage;

public class C_116_YIN extends C_001_FYT {
    /**
     * Does not call the base setup, so only the name and flag 278 are written here.
     */
    @Override
    void setupCustomerInfo() {
        DataCustomer.sCustomerName = "YIN";
        DataStore.sCustomerStoreFlag = 278;
    }

    @Override
    public void onCfg() {
        super.onCfg();
        // Launch the first installed voice assistant app
        KeyEventNotify.getInstance().setKeyEvent(7,
                new KeyEventNotify.IEvent() {
                    @Override
                    public boolean handle() {
                        // The packages are checked in this fixed order and only the first enabled
                        // one is launched. If neither is enabled, false is returned.
                        if (JumpPage.isInstalled(
                                App.getInstance(), "vn.gotech.voice")) {
                            // True is returned right after the launch call, so the key counts as
                            // handled whether or not the app actually starts.
                            JumpPage.startApplicationByPkg("vn.gotech.voice");
                            return true;
                        } else if (JumpPage.isInstalled(
                                App.getInstance(), "ai.zalo.kiki.car")) {
                            JumpPage.startApplicationByPkg("ai.zalo.kiki.car");
                            return true;
                        }
                        return false;
                    }
                });
    }
}
