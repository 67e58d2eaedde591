/*
 * Customer variant of C_001_FYT that only sets its own name and store flag.
 */
package module.customer;

import store.DataStore;

public class Customer_108 extends C_001_FYT {
    @Override
    void setupCustomerInfo() {
        DataCustomer.sCustomerName = "CZY";
        DataStore.sCustomerStoreFlag = 264;
    }
}
