/*
 * Customer profile on C_116_YIN whose only change is a different customer name and store flag.
 */
package module.customer;

import store.DataStore;

public class C_138_XYZ extends C_116_YIN {
    @Override
    void setupCustomerInfo() {
        // Parent registration runs first, so any name or version it sets is overwritten.
        super.setupCustomerInfo();
        DataCustomer.sCustomerName="XYZ";
        DataStore.sCustomerStoreFlag=312;
    }
}
