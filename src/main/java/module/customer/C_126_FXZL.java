/*
 * Customer variant "FXZL" with store flag 294. After the base boot handling it launches a driver
 * app's start activity. It also overrides the MCU match check and writes MCU command (1, 0, 52)
 * whenever the check fails.
 */
package module.customer;

import dev.ToolkitDev;
import store.DataStore;
import util.JumpPage;

public class C_126_FXZL extends C_001_FYT {
    @Override
    void setupCustomerInfo() {
        super.setupCustomerInfo();
        DataCustomer.sCustomerName = "FXZL";
        DataStore.sCustomerStoreFlag = 294;
    }

    @Override
    public void bootReady() {
        super.bootReady();
        // The driver app is launched only after the base boot steps have run.
        JumpPage.startActivityWithComp("com.fangxiangtong.driver", "com.fangxiangtong.driver.ui.start.StartActivity");
    }

    @Override
    public boolean uiNoMatchMcu(String deviceName) {
        boolean status;

        // 检查芯片状态
        boolean chipStatus = isMatchMcuVersion() && !"NOR".equals(DataCustomer.sCustomerName) && !"BUG".equals(DataCustomer.sCustomerName);
        // Refused when the chip is disabled, or when the device name contains the current mode
        // name or "NOR". Every refusal sends the MCU data below.
        if (!chipStatus || deviceName.contains(DataCustomer.sCustomerName) || deviceName.contains("NOR")) {
            // Example: with the name "FXZL", a device name "AB-FXZL" fails and triggers the MCU
            // write, while "AB-X1" passes if the chip check holds. deviceName is dereferenced only
            // when chipStatus is true.
            status = false;
        } else {
            status = true;
        }

        if (!status) {
            ToolkitDev.writeMcu(1, 0, 52);
        }

        return status;
    }
}
