/*
 * Customer profile that runs the parent's setup and then sets the name SHTU and store flag 321.
 */
package module.customer;

import store.DataStore;

public class C_141_SHITU extends C_001_FYT {

    @Override
    void setupCustomerInfo() {
        super.setupCustomerInfo() ;
        // Set after super.onRegister() so these values replace any it assigned.
        DataCustomer.sCustomerName = "SHTU" ;
        DataStore.sCustomerStoreFlag = 321 ;
    }

}
