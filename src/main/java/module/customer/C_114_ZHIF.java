package module.customer;

import chip.DataChip;

import store.DataStore;

import app.lorbetec.ImageDevice;
import app.lorbetec.V2850VideoDriver;

public class C_114_ZHIF extends C_001_FYT {
    @Override
    void setImageChannel(ImageDevice imageTuner) {
        // Runs after the base routing, and only a V2850 driver on chip code 7 gets the extra
        // signal setting.
        super.setImageChannel(imageTuner);
        int chipCode = DataChip.getChipId();
        if ((imageTuner instanceof V2850VideoDriver) && chipCode == 7) {
            imageTuner.setSignal(5, 4);
        }
    }

    @Override
    void setupCustomerInfo() {
        DataCustomer.sCustomerName = "ZHIF";
        DataStore.sCustomerStoreFlag = 276;
    }
}
