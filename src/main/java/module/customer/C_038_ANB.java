/*
 * Configures the AB customer profile. in() sets the name, store flag 56 and the MCU-on-touch
 * default before super.in(), then zeroes both brightness minimums on portrait screens. checkTask
 * keeps the right camera in step with rearFlag while sHostBackcar is 0, using the foreground
 * package prefix from DataApp. config3188 picks the chip setup by platform id.
 */
package module.customer;

import bsp.DataBsp;
import app.canbus.CanbusFactory;
import chip.DataChip;
import app.DataApp;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import module.sound.CmdSound8288;
import store.DataStore;
import util.JumpPage;
import util.ToolkitPlatform;

public class C_038_ANB extends CustomerBase {
    /**
     * Does nothing while sHostBackcar is nonzero. With rearFlag set, it enables the right camera
     * unless that camera's package is already on top. With rearFlag clear, it refreshes the camera
     * only when the package is on top.
     */
    public Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            // While sHostBackcar is nonzero, both camera calls are skipped.
            if (DataMain.sHostBackcar == 0) {
                if (DataMain.rearFlag != 0) {
                    if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                        CanbusFactory.enableRightCamera();
                    }
                } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                    CanbusFactory.refreshRightCamera();
                }
            }
        }
    };

    @Override
    protected void config3188() {
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
            // The early return means model 6 never opens the spectrogram node or the I2C port.
            return;
        }

        DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
        ToolkitDev.selectI2cPort();
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "AB";
        DataStore.sCustomerStoreFlag = 56;
        // Set before super.register2 so the base registration sees the status flag.
        DataBsp.sMcuOnByTouchDef = 1;
        super.in();

        // Runs after the base registration, so portrait screens always end with balance and fader
        // at 0.
        if (ToolkitPlatform.isScreenPort()) {
            // The day and night brightness minimums are zeroed here, replacing any value
            // super.in() wrote.
            DataMain.sBrightDayMin = 0;
            DataMain.sBrightNightMin = 0;
        }
    }
}
