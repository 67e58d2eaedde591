/*
 * Customer variant "HIW" with store flag 296 that runs the base setup and also turns
 * DataMain.showAlert off. That flag is static, so it stays off until other code sets it.
 */
package module.customer;

import store.DataStore;
import module.main.DataMain;

/**
 * 继承 NormalMode 的模式H（代码 HIW）
 * onModeRegistered：
 * - 调用父类；
 * - 设置模式名为 "HIW"、版本号 296；
 * - 设置 showAlert=false。
 */
public class C_128_HIW extends C_001_FYT {
    @Override
    void setupCustomerInfo() {
        // The superclass runs first, so the name "HIW", version 296 and the cleared alert flag
        // replace whatever it set.
        super.setupCustomerInfo();
        DataCustomer.sCustomerName = "HIW";
        DataStore.sCustomerStoreFlag = 296;
        DataMain.showAlert = false;
    }
}
