/*
 * Configures the "FXT" customer profile. in() sets the name, store flag 48 and DataMain.keepAlive
 * before super.in(), then registers modeRunnable on EventSound.NE_MODULE_ID, and out() removes it
 * after super.out(). Each notification with DataSound.sModuleId 1 sets SB_SRC_DEF[0] to 9 again,
 * so a value written there elsewhere lasts only until the next such notification. config3188 uses
 * the serial 8288 setup for platform id 6 and the spectrogram and I2C setup otherwise.
 */
package module.customer;

import module.sound.DataSound;

import store.DataStore;
import module.main.DataMain;
import module.sound.EventSound;
import module.sound.DataSound;
import module.sound.CmdSound8288;
import dev.DataDev;
import dev.ToolkitDev;
import chip.DataChip;

public class C_030_FXT extends CustomerBase {
    public Runnable modeRunnable = new Runnable() {
        @Override
        public void run() {
            // Only activeMode 1 changes start slot 0.
            if (DataSound.sModuleId == 1) {
                DataSound.SB_SRC_DEF[0] = 9;
            }
        }
    };

    @Override
    public void out() {
        super.out();
        EventSound.NE_MODULE_ID.removeNotify(this.modeRunnable);
    }

    @Override
    protected void config3188() {
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
            // Model 6 returns here, so the spectrogram and I2C setup runs only for other models.
            return;
        }
        DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
        ToolkitDev.selectI2cPort();
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "FXT";
        DataStore.sCustomerStoreFlag = 48;
        // keepAlive is set before super.register2. The timer runnable is registered after it.
        DataMain.keepAlive = true;
        super.in();
        EventSound.NE_MODULE_ID.addNotify(this.modeRunnable, 0);
    }
}
