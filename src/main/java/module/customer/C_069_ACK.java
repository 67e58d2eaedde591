package module.customer;

import store.DataStore;
import chip.HandlerChip;
import chip.DataChip;
import module.main.DataMain;
import app.sound.EqTables;
import app.sound.MixerControl;
import util.ToolkitPlatform;
import app.bluetooth.BtState;
import module.amp.HandlerAmp;
import dev.DataDev;
import dev.ToolkitDev;

/**
 * Board profile registered as "ACK".
 */
public class C_069_ACK extends CustomerBase {
    /**
     * Stays 0 unless set elsewhere. While it is 0, onChipStart never opens the amplifier.
     */
    public int spectrogramEnabled = 0;

    @Override
    protected void config3188() {
        if (DataChip.getPlatformId() == 6) {
            (DataMain.VIDEO_ID_MAP_PORT)[3] = 6;
            EqTables.resetBankA();
            EqTables.loadLookupC();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        } else {
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();

            if (this.spectrogramEnabled != 0) {
                ToolkitDev.setupDevAmp("/dev/ttyS0", 115200, 1);
                HandlerAmp.moduleId(1);
            }

            if (DataChip.getPlatformId() == 7)
                MixerControl.adjustLevels();
        }

        // Portrait screens block mute on every model, including model 6.
        if (ToolkitPlatform.isScreenPort())
            BtState.muteBlocked = true;
    }

    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        (DataMain.VIDEO_ID_MAP_PORT)[2] = 1;
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "ACK";
        DataStore.sCustomerStoreFlag = 105;
        DataMain.extraFlag = true;

        super.in();
        // Portrait screens get both levels at 50. This is set after super so it wins over super's
        // values.
        if (ToolkitPlatform.isScreenPort()) {
            DataMain.sBrightDayMin = 50;
            DataMain.sBrightNightMin = 50;
        }
    }
}
