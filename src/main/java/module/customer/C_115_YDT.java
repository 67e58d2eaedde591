/*
 * Sets only the name "YDT" and store flag 277, without calling the base setup.
 */
package module.customer;

import store.DataStore;

public class C_115_YDT extends C_001_FYT {
    @Override
    void setupCustomerInfo() {
        DataCustomer.sCustomerName = "YDT";
        DataStore.sCustomerStoreFlag = 277;
    }
}
