/*
 * Customer profile that only replaces the parent's customer name and store flag.
 */
package module.customer;

import store.DataStore;

public class C_137_LZH extends C_001_FYT {
    @Override
    void setupCustomerInfo() {
        super.setupCustomerInfo();
        DataCustomer.sCustomerName = "LZH";
        DataStore.sCustomerStoreFlag = 311;
    }
}
