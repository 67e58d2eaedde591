/*
 * Customer variant of C_001_FYT that only sets its own name and store flag; its config9853 adds
 * nothing to the parent's.
 */
package module.customer;

import store.DataStore;

public class Customer_103 extends C_001_FYT {

    @Override
    void setupCustomerInfo() {
        DataCustomer.sCustomerName = "YILT";
        DataStore.sCustomerStoreFlag = 259;
    }

    @Override
    protected void config9853() {
        super.config9853();
    }

}
