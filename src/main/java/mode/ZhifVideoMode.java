package mode;

import chip.DataChip;

import store.DataStore;

import app.lorbetec.ImageDevice;
import app.lorbetec.V2850VideoDriver;

public class ZhifVideoMode extends NormalMode {
    @Override
    public void applyImageRoute(ImageDevice imageTuner) {
        // Runs after the base routing, and only a V2850 driver on chip code 7 gets the extra
        // signal setting.
        super.applyImageRoute(imageTuner);
        int chipCode = DataChip.getChipId();
        if ((imageTuner instanceof V2850VideoDriver) && chipCode == 7) {
            imageTuner.setSignal(5, 4);
        }
    }

    @Override
    public void onRegister() {
        ModeState.modeName = "ZHIF";
        DataStore.version = 276;
    }
}
