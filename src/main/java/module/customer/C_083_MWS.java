package module.customer;

import module.amp.HandlerAmp;
import app.bluetooth.BtState;
import app.sound.EqChannels;
import app.sound.EqState;
import app.sound.EqTables;
import app.sound.MixerControl;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.EventMain;
import module.main.DataMain;
import store.DataStore;
import util.ToolkitPlatform;
import chip.HandlerChip;
import chip.DataChip;

/**
 * Mode "MWS". It watches the queue length and the turn light and sends MCU code 178 or 177 when
 * either changes.
 */
public class C_083_MWS extends CustomerBase {
    public int spectrogramEnabled;
    public int lastSourceState;
    public int lastMode;

    public C_083_MWS() {
        spectrogramEnabled = 0;
        // Starting at -1 makes the first watcher run always count as a change.
        lastSourceState = -1;
        lastMode = -1;
    }

    /**
     * lastSourceState holds EqState.queueLength and lastMode holds DataMain.sLeftRightlight. A
     * message is sent only when either value differs from the stored one.
     */
    public Runnable stateWatcher = new Runnable() {
        @Override
        public void run() {
            if (lastSourceState != EqState.queueLength || lastMode != DataMain.sLeftRightlight) {
                lastSourceState = EqState.queueLength;
                lastMode = DataMain.sLeftRightlight;
                // The stored values are updated even during an active call, so a change made
                // during a call is not resent after the call ends.
                if (BtState.callActive == 0) {
                    // Either value equal to 1 selects 178, otherwise 177.
                    if (lastSourceState == 1 || lastMode == 1) {
                        ToolkitDev.writeMcu(1, 0, 178);
                    } else {
                        ToolkitDev.writeMcu(1, 0, 177);
                    }
                }
            }
        }
    };

    @Override
    public void out() {
        super.out();
        EqChannels.timerT.removeNotify(stateWatcher);
        EventMain.NE_LEFTRIGHT_LIGHT.removeNotify(stateWatcher);
    }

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
            // spectrogramEnabled is 0 from the constructor, so the amp setup and switch run only
            // after something sets it.
            if (spectrogramEnabled != 0) {
                ToolkitDev.setupDevAmp("/dev/ttyS0", 115200, 1);
                HandlerAmp.moduleId(1);
            }
            if (DataChip.getPlatformId() == 7) {
                MixerControl.adjustLevels();
            }
        }

        // Applies to model 6 as well, because it sits outside the model branch.
        if (ToolkitPlatform.isScreenPort()) {
            BtState.muteBlocked = true;
        }
    }

    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        // Equivalent to testing group == 2 alone.
        if (DataChip.getPlatformType() != 1 && DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "MWS";
        DataStore.sCustomerStoreFlag = 131;
        super.in();
        // Set after super.register2(), so these values win over anything that call assigns.
        if (ToolkitPlatform.isScreenPort()) {
            DataMain.sBrightDayMin = 50;
            DataMain.sBrightNightMin = 50;
        }
        // The same watcher listens on both sources, and unregisterListeners removes it from both.
        EqChannels.timerT.addNotify(stateWatcher, 1);
        EventMain.NE_LEFTRIGHT_LIGHT.addNotify(stateWatcher, 1);
    }
}
