/*
 * Overrides only the setup hook; all other behaviour is inherited unchanged from C_001_FYT.
 */
package module.customer;

import store.DataStore;

/**
 * Sets only the name "HAOD" and version 289, without calling super.
 */
public class C_121_HAOD extends C_001_FYT {
    @Override
    void setupCustomerInfo() {
        DataCustomer.sCustomerName = "HAOD";
        DataStore.sCustomerStoreFlag = 289;
    }
}
