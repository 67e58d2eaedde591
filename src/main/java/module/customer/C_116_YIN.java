package module.customer;

import app.App;
import store.DataStore;
import app.input.InputRouter;
import util.JumpPage;

public class C_116_YIN extends C_001_FYT {
    @Override
    void setupCustomerInfo() {
        DataCustomer.sCustomerName = "YIN";
        DataStore.sCustomerStoreFlag = 278;
    }

    @Override
    public void onCfg() {
        super.onCfg();
        // Launch the first installed voice assistant app
        InputRouter.getInstance().setCondition(7,
                new InputRouter.Condition() {
                    @Override
                    public boolean test() {
                        // The packages are checked in this fixed order and only the first enabled
                        // one is launched. If neither is enabled, false is returned.
                        if (JumpPage.isInstalled(
                                App.getInstance(), "vn.gotech.voice")) {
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
