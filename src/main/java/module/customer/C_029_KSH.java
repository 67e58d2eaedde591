/*
 * Configures the "KNS" customer profile. in() sets the name, store flag 41 and DeviceState.state 5
 * before super.in(), then registers idleRunnable on EventSound.NE_MODULE_ID, and out() removes it
 * after super.out(), keeping the pair balanced. config3188 uses the serial 8288 path with two
 * extra map entries for platform id 6, and the spectrogram, I2C and ttyS0 TPMS setup for other
 * ids.
 */
package module.customer;

import module.sound.DataSound;

import store.DataStore;
import chip.DataChip;
import app.device.DeviceState;
import module.main.CmdMain;
import module.main.DataMain;
import module.sound.EventSound;
import module.sound.DataSound;
import module.sound.CmdSound8288;
import dev.DataDev;
import dev.ToolkitDev;

public class C_029_KSH extends CustomerBase {

    public Runnable idleRunnable = new Runnable() {
        @Override
        public void run() {
            int activeMode = DataSound.sModuleId;
        }
    };

    @Override
    public void out() {
        super.out();
        // Removes the runnable that register2 adds to timerA.
        EventSound.NE_MODULE_ID.removeNotify(idleRunnable);
    }

    @Override
    protected void config3188() {
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
            // Model 6 also overrides app code 14 and flag 14 after the SPHE8288 setup.
            CmdMain.APP_ID_MAP_MCU_STATE[14] = 21;
            CmdSound8288.APP_ID_MAP_VIDEO[14] = 2;
        } else {
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
            // Other models open the TPMS device on ttyS0 at 19200 after selecting the I2C port.
            ToolkitDev.setupTpmsDevice("/dev/ttyS0",
                    19200, 2);
        }
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "KNS";
        DataStore.sCustomerStoreFlag = 41;
        // The device state is set before super.register2 runs.
        DeviceState.state = 5;
        super.in();
        EventSound.NE_MODULE_ID.addNotify(idleRunnable, 0);
    }
}
