/*
 * Keeps all of C_095_TZY's customer setup and replaces only the name with TZY2.
 */
package module.customer;

public class Customer_107 extends C_095_TZY {
    @Override
    void setupCustomerInfo() {
        super.setupCustomerInfo();
        DataCustomer.sCustomerName = "TZY2";
    }
}
