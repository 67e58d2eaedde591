/*
 * Customer variant "ZHIF" with store flag 276, whose setup skips the base setup. Its image routing
 * runs the base routing first, then calls setImageChannel(5, 4), but only for a V2850 tuner when
 * DataChip reports chip id 7.
 */
package module.customer;

import chip.DataChip;

import store.DataStore;

import module.video.ImageDevice;
import module.video.V2850;

public class C_114_ZHIF extends C_001_FYT {
    @Override
    void setImageChannel(ImageDevice imageTuner) {
        // Runs after the base routing, and only a V2850 driver on chip code 7 gets the extra
        // signal setting.
        super.setImageChannel(imageTuner);
        int chipCode = DataChip.getChipId();
        if ((imageTuner instanceof V2850) && chipCode == 7) {
            imageTuner.setImageChannel(5, 4);
        }
    }

    @Override
    void setupCustomerInfo() {
        DataCustomer.sCustomerName = "ZHIF";
        DataStore.sCustomerStoreFlag = 276;
    }
}
