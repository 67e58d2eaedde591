/*
 * Customer variant "HLYD" with store flag 275, whose setup skips the base setup. After the base
 * boot handling it calls JumpPage.serviceByActionAndPkg with action ACTION_ACC_ON and package
 * com.spreadwin.service.
 */
package module.customer;

import store.DataStore;
import util.JumpPage;

public class C_113_HLYD extends C_001_FYT {

    @Override
    void setupCustomerInfo() {
        // Unlike ShtuMode, super.onRegister() is not called here.
        DataCustomer.sCustomerName = "HLYD" ;
        DataStore.sCustomerStoreFlag = 275 ;
    }

    @Override
    public void bootReady() {
        super.bootReady();
        // Runs only after the base boot handling.
        JumpPage.serviceByActionAndPkg("ACTION_ACC_ON", "com.spreadwin.service");

    }

    @Override
    protected void config9853() {
        super.config9853();

    }
}
