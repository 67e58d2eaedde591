package mode;

import dev.ToolkitDev;
import store.DataStore;
import util.JumpPage;

public class FxzlMode extends NormalMode {
    @Override
    public void onRegister() {
        super.onRegister();
        ModeState.modeName = "FXZL";
        DataStore.version = 294;
    }

    @Override
    public void onBootReady() {
        super.onBootReady();
        // The driver app is launched only after the base boot steps have run.
        JumpPage.startActivityWithComp("com.fangxiangtong.driver", "com.fangxiangtong.driver.ui.start.StartActivity");
    }

    @Override
    public boolean checkDeviceAllowed(String deviceName) {
        boolean status;

        // 检查芯片状态
        boolean chipStatus = isChipEnabled() && !"NOR".equals(ModeState.modeName) && !"BUG".equals(ModeState.modeName);
        // Refused when the chip is disabled, or when the device name contains the current mode
        // name or "NOR". Every refusal sends the MCU data below.
        if (!chipStatus || deviceName.contains(ModeState.modeName) || deviceName.contains("NOR")) {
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
