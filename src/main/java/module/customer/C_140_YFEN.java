/*
 * Customer profile on C_112_YUF whose only change is its own customer name and store flag.
 */
package module.customer;

import store.DataStore;

public class C_140_YFEN extends C_112_YUF {
   @Override
   void setupCustomerInfo() {
      // YufSource registration runs first; only the name and version are overridden.
      super.setupCustomerInfo();
      DataCustomer.sCustomerName = "YFEN";
      DataStore.sCustomerStoreFlag = 320;
   }
}
