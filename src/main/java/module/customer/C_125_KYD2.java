/*
 * Customer variant "KYD2" with store flag 293, built on C_008_KYD. Its MCU version check passes
 * only when DataChip.isCommonBoad rejects the transformed platform id.
 */
package module.customer;

import chip.DataChip;
import store.DataStore;

public class C_125_KYD2 extends C_008_KYD {
    @Override
    void setupCustomerInfo() {
        // Name and version are set after super.onRegister so they replace whatever KydMode set.
        super.setupCustomerInfo();
        DataCustomer.sCustomerName = "KYD2";
        DataStore.sCustomerStoreFlag = 293;
    }

    @Override
    protected boolean isMatchMcuVersion() {
        // The chip counts as enabled only when the display model id is absent from the model list.
        return !DataChip.isCommonBoad(DataChip.transformPlatformId());
    }
}
