/*
 * Runs the base setup, then renames the customer "YUNZ" and keeps the inherited store flag.
 */
package module.customer;

public class C_122_YUNZ extends C_001_FYT {
    @Override
    void setupCustomerInfo() {
        // Runs after super.onRegister(), so this name replaces any name set there.
        super.setupCustomerInfo();
        DataCustomer.sCustomerName = "YUNZ";
    }
}
