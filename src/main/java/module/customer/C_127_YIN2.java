/*
 * Inherits the key 7 voice assistant binding from C_116_YIN and changes only the name to "YIN2"
 * and the store flag to 295.
 */
package module.customer;

import store.DataStore;

/**
 * 继承 YinSetup 的模式C（代码 YIN2）
 * 仅在 onModeRegistered 中：
 * - 调用父类完成通用配置；
 * - 覆写 modeName 为 "YIN2"，版本号为 295。
 */
public class C_127_YIN2 extends C_116_YIN {
    @Override
    void setupCustomerInfo() {
        // The superclass runs first, so the name and version 295 written after it replace any
        // values it set.
        super.setupCustomerInfo();
        DataCustomer.sCustomerName = "YIN2";
        DataStore.sCustomerStoreFlag = 295;
    }
}
