/*
 * Runs the base setup, then sets the name "TUM" (not the class suffix "TUMU") and store flag 297.
 * Nothing else differs from C_001_FYT.
 */
package module.customer;

import store.DataStore;

/**
 * 继承 NormalMode 的模式M（代码 TUM）
 * onModeRegistered：在父类基础上覆写 modeName="TUM"、版本297，其余无改动。
 */
public class C_129_TUMU extends C_001_FYT {
    @Override
    void setupCustomerInfo() {
        // The superclass runs first, so the name "TUM" and version 297 replace any values it set.
        super.setupCustomerInfo();
        DataCustomer.sCustomerName = "TUM";
        DataStore.sCustomerStoreFlag = 297;
    }
}
