/*
 * Customer profile that only replaces the parent's customer name and store flag.
 */
package module.customer;

import store.DataStore;

public class C_136_ANC extends C_001_FYT {
    @Override
    void setupCustomerInfo() {
        super.setupCustomerInfo();
        DataCustomer.sCustomerName = "ANC";
        DataStore.sCustomerStoreFlag = 310;
    }
}
