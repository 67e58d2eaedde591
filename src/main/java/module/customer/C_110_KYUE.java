/*
 * Keeps the C_001_FYT setup, replacing only name and store flag.
 */
package module.customer;

import store.DataStore;

public class C_110_KYUE extends C_001_FYT {
    @Override
    void setupCustomerInfo() {
        DataCustomer.sCustomerName="KYUE";
        DataStore.sCustomerStoreFlag=272;
    }
}
