/*
 * Board variant that keeps the C_116_YIN setup and then overrides only the customer name and store
 * flag.
 */
package module.customer;

import store.DataStore;

/**
 * Board variant "ASUKA".
 */
public class C_132_YIN4 extends C_116_YIN {
    @Override
    void setupCustomerInfo() {
        super.setupCustomerInfo();
        DataCustomer.sCustomerName = "ASUKA";
        DataStore.sCustomerStoreFlag = 306;
    }
}
