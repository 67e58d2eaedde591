package module.customer;

import module.amp.HandlerAmp;
import app.bluetooth.BtState;
import chip.DataChip;
import app.sound.EqTables;
import app.sound.MixerControl;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import store.DataStore;
import util.ToolkitPlatform;

public class C_074_YHAO extends CustomerBase {
    public int serialEnabled = 0;

    @Override
    protected void config3188() {
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            EqTables.resetBankA();
            EqTables.loadLookupC();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        } else {
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
            if (serialEnabled != 0) {
                ToolkitDev.setupDevAmp("/dev/ttyS0", 115200, 1);
                HandlerAmp.moduleId(1);
            }
            if (DataChip.getPlatformId() == 7) {
                MixerControl.adjustLevels();
            }
        }
        if (ToolkitPlatform.isScreenPort()) {
            BtState.muteBlocked = true;
        }
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "YHAO";
        DataStore.sCustomerStoreFlag = 116;
        super.in();

        if (ToolkitPlatform.isScreenPort()) {
            DataMain.sBrightDayMin = 50;
            DataMain.sBrightNightMin = 50;
        }
    }
}
