package mode;

import app.lorbetec.ImageDevice;
import app.lorbetec.V2850VideoDriver;
import store.DataStore;
import dev.ToolkitDev;

public class JlySetup extends NormalMode {
    @Override
    public void applyImageRoute(ImageDevice target) {
        super.applyImageRoute(target);
        // Only V2850 drivers get signal (5, 4), and only after the inherited routing.
        if (target instanceof V2850VideoDriver) {
            target.setSignal(5, 4);
        }
    }

    @Override
    public void onRegister() {
        ModeState.modeName = "JLY";
        DataStore.version = 258;
    }

    @Override
    public void onSoundChipReady() {
        super.onSoundChipReady();
    }

    @Override
    public boolean consumeKeyPair(int keyCode, int value) {
        // Key codes 0 to 17 each send MCU data (1, 9, keyCode) and are consumed. The value
        // argument is ignored. Any other code returns false, so it is not consumed.
        switch (keyCode) {
            case 0:
                ToolkitDev.writeMcu(1, 9, 0);
                return true;
            case 1:
                ToolkitDev.writeMcu(1, 9, 1);
                return true;
            case 2:
                ToolkitDev.writeMcu(1, 9, 2);
                return true;
            case 3:
                ToolkitDev.writeMcu(1, 9, 3);
                return true;
            case 4:
                ToolkitDev.writeMcu(1, 9, 4);
                return true;
            case 5:
                ToolkitDev.writeMcu(1, 9, 5);
                return true;
            case 6:
                ToolkitDev.writeMcu(1, 9, 6);
                return true;
            case 7:
                ToolkitDev.writeMcu(1, 9, 7);
                return true;
            case 8:
                ToolkitDev.writeMcu(1, 9, 8);
                return true;
            case 9:
                ToolkitDev.writeMcu(1, 9, 9);
                return true;
            case 10:
                ToolkitDev.writeMcu(1, 9, 10);
                return true;
            case 11:
                ToolkitDev.writeMcu(1, 9, 11);
                return true;
            case 12:
                ToolkitDev.writeMcu(1, 9, 12);
                return true;
            case 13:
                ToolkitDev.writeMcu(1, 9, 13);
                return true;
            case 14:
                ToolkitDev.writeMcu(1, 9, 14);
                return true;
            case 15:
                ToolkitDev.writeMcu(1, 9, 15);
                return true;
            case 16:
                ToolkitDev.writeMcu(1, 9, 16);
                return true;
            case 17:
                ToolkitDev.writeMcu(1, 9, 17);
                return true;
            default:
                return false;
        }
    }
}
