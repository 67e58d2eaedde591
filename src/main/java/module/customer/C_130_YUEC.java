/*
 * Customer profile that keeps everything its parent sets up and then replaces only the customer
 * name and the store flag.
 */
package module.customer;

import store.DataStore;

/**
 * Extends NormalMode, not NormalProfile.
 */
public class C_130_YUEC extends C_001_FYT {

    @Override
    void setupCustomerInfo() {
        super.setupCustomerInfo();
        // Set after super.onRegister(), so these values override whatever it sets.
        DataCustomer.sCustomerName = "YUEC";
        DataStore.sCustomerStoreFlag = 304;
    }
}
