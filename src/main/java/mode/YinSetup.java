package mode;

import app.App;
import app.cache.store.BaseTables;
import app.input.InputRouter;
import util.JumpPage;

public class YinSetup extends NormalMode {
    @Override
    public void onRegister() {
        ModeState.modeName = "YIN";
        BaseTables.version = 278;
    }

    @Override
    public void onChipChanged() {
        super.onChipChanged();
        // Launch the first installed voice assistant app
        InputRouter.getInstance().setCondition(7,
                new InputRouter.Condition() {
                    @Override
                    public boolean test() {
                        // The packages are checked in this fixed order and only the first enabled
                        // one is launched. If neither is enabled, false is returned.
                        if (JumpPage.isPackageEnabled(
                                App.getInstance(), "vn.gotech.voice")) {
                            JumpPage.launchAppByPackage("vn.gotech.voice");
                            return true;
                        } else if (JumpPage.isPackageEnabled(
                                App.getInstance(), "ai.zalo.kiki.car")) {
                            JumpPage.launchAppByPackage("ai.zalo.kiki.car");
                            return true;
                        }
                        return false;
                    }
                });
    }
}
