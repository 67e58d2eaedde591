package module.customer;

import module.sound.DataSound;

import chip.DataChip;
import app.sound.EqChannels;
import app.sound.EqState;
import app.sound.EqTables;
import radio.TimeState;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import store.DataStore;

public class C_099_HYUN extends CustomerBase {
    public Runnable eqTask = new Runnable() {
        @Override
        public void run() {
            if (DataSound.sModuleId == 1) {
                int[] iArr = EqState.startTable;
                iArr[0] = 18;
                EqState.stopTable[0] = 20;
                iArr[3] = 6;
                iArr[5] = 4;
                iArr[6] = 4;
            }
        }
    };

    @Override
    public void out() {
        super.out();
        EqChannels.timerA.removeNotify(this.eqTask);
    }

    @Override
    protected void config3188() {
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            EqTables.resetBankA();
            EqTables.loadLookupC();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
            DataMain.serialReady = true;
            return;
        }
        DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
        ToolkitDev.selectI2cPort();
    }

    @Override
    protected void configSofia() {
        super.configSofia();
        if (DataChip.getPlatformType() == 1) {
            DataMain.VIDEO_ID_MAP_PORT[7] = 22;
        } else if (DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "HYUN";
        DataStore.sCustomerStoreFlag = 153;
        TimeState.radioFlag = false;
        super.in();
        EqChannels.timerA.addNotify(this.eqTask, 0);
    }
}
