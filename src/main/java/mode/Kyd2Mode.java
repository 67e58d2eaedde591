package mode;

import chip.DataChip;
import store.DataStore;

public class Kyd2Mode extends KydMode {
    @Override
    public void onRegister() {
        // Name and version are set after super.onRegister so they replace whatever KydMode set.
        super.onRegister();
        ModeState.modeName = "KYD2";
        DataStore.version = 293;
    }

    @Override
    public boolean isChipEnabled() {
        // The chip counts as enabled only when the display model id is absent from the model list.
        return !DataChip.isCommonBoad(DataChip.transformPlatformId());
    }
}
