/*
 * Sets only the name "ZHTD" and store flag 280, without calling the base setup.
 */
package module.customer;

import store.DataStore;

public class C_118_ZHTD extends C_001_FYT {
    @Override
    void setupCustomerInfo() {
        DataCustomer.sCustomerName = "ZHTD";
        DataStore.sCustomerStoreFlag = 280;
    }
}
