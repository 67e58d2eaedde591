/*
 * Board variant that runs the parent's setup and then sets its own customer name and store flag.
 */
package module.customer;

import store.DataStore;

/**
 * Board variant "YUNC".
 */
public class C_134_YUNC extends C_001_FYT {

    @Override
    void setupCustomerInfo() {
        super.setupCustomerInfo();
        DataCustomer.sCustomerName = "YUNC";
        DataStore.sCustomerStoreFlag = 308;
    }
}
