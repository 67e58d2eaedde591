/*
 * Customer profile that sets its name and store flag after the parent's setup, and always accepts
 * the MCU version.
 */
package module.customer;

import store.DataStore;

public class C_135_YXI extends C_001_FYT {
    @Override
    void setupCustomerInfo() {
        super.setupCustomerInfo();
        DataCustomer.sCustomerName = "YXI";
        DataStore.sCustomerStoreFlag = 309;
    }

    @Override
    protected boolean isMatchMcuVersion() {
        return true;
    }
}
