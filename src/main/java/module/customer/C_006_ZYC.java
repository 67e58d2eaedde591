package module.customer;

import module.sound.DataSound;

import android.provider.Settings;

import app.App;
import app.bluetooth.BtState;
import store.DataStore;
import chip.HandlerChip;
import chip.DataChip;
import app.device.DeviceState;
import app.dvd.DvdControl;
import app.dvd.TimeState;
import module.main.EventMain;
import module.main.DataMain;
import app.sound.EqChannels;
import app.sound.EqState;
import app.sound.EqTables;
import app.sound.MixerControl;
import util.ToolkitPlatform;
import dev.DataDev;
import dev.ToolkitDev;

/**
 * Both watchers are posted in register2(); modeWatcher goes on two timers, so it is removed from
 * both here.
 */
public class C_006_ZYC extends CustomerBase {

    @Override
    public void out() {
        super.out();
        EqChannels.timerA.removeNotify(this.effectWatcher);
        EqChannels.timerT.removeNotify(this.modeWatcher);
        EventMain.NE_LEFTRIGHT_LIGHT.removeNotify(this.modeWatcher);
    }


    /**
     * Model 6 only sets up the SPHE8288 on ttyS0. Every other model registers the spectrogram
     * device and selects I2C.
     */
    @Override
    protected void config3188() {
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            EqTables.resetBankA();
            EqTables.loadLookupC();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
            DataMain.VIDEO_ID_MAP_PORT[5] = 22;
            // Entry 14 of the three tables is written after the reset and load calls, so these
            // values are the last written by this method.
            EqTables.primaryTable[14] = 2;
            EqTables.secondaryTable[14] = 2;
            EqTables.flagTable[14] = 3;
        } else {
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
            if (ToolkitPlatform.isScreenPort()) {
                DataMain.VIDEO_ID_MAP_PORT[7] = 6;
                DataMain.VIDEO_ID_MAP_PORT[5] = 20;
            } else {
                DataMain.VIDEO_ID_MAP_PORT[7] = 22;
                DataMain.VIDEO_ID_MAP_PORT[5] = 22;
            }
            // When uiId is 3, this branch overwrites the orientation levels just set for indices 7
            // and 5. The orientation block must stay first, or these values would be lost.
            if (DataCustomer.sCustomerUIId == 3) {
                ToolkitDev.setupTvDevice("/dev/ttyS0");
                DataMain.VIDEO_ID_MAP_PORT[7] = 6;
                DataMain.VIDEO_ID_MAP_PORT[5] = 20;
                MixerControl.levels[6] = 10;
            } else {
                TimeState.timeFlag = 1;
                DvdControl.setMode(5);
                DataMain.VIDEO_ID_MAP_PORT[3] = 6;
                // Copies the current level at index 7 into index 4, so index 4 follows whatever
                // index 7 holds at this moment.
                MixerControl.levels[4] = MixerControl.levels[7];
            }
        }
    }

    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        if (DataChip.getPlatformType() == 1) {
            if (ToolkitPlatform.isScreenPort()) {
                DataMain.VIDEO_ID_MAP_PORT[7] = 6;
                DataMain.VIDEO_ID_MAP_PORT[5] = 20;
            } else {
                DataMain.VIDEO_ID_MAP_PORT[7] = 22;
                DataMain.VIDEO_ID_MAP_PORT[5] = 22;
            }
            // Overrides the orientation levels above. Only models 18 and 31 also get the alternate
            // levels.
            if (DataCustomer.sCustomerUIId == 3) {
                ToolkitDev.setupTvDevice("/dev/ttyS1");
                DataMain.VIDEO_ID_MAP_PORT[7] = 6;
                DataMain.VIDEO_ID_MAP_PORT[5] = 22;
                MixerControl.levels[6] = 3;
                if (DataChip.getPlatformId() == 18 || DataChip.getPlatformId() == 31) {
                    DataMain.VIDEO_ID_MAP_PORT[7] = 4;
                    DataMain.VIDEO_ID_MAP_PORT[5] = 3;
                }
            } else {
                TimeState.timeFlag = 1;
                DvdControl.setMode(5);
                DataMain.VIDEO_ID_MAP_PORT[3] = 22;
                MixerControl.levels[4] = MixerControl.levels[7];
            }
            // Runs after every branch above, so model 11 always ends with channel level 7 at 24.
            if (DataChip.getPlatformId() == 11) {
                DataMain.VIDEO_ID_MAP_PORT[7] = 24;
            }
        } else if (DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }
    @Override
    public void in() {
        // These are set before super.register2() so they are already in place when it runs.
        DataCustomer.sCustomerName = "ZYC";
        DataStore.sCustomerStoreFlag = 6;
        DeviceState.state = 4;
        BtState.defaultGain = 1;
        MixerControl.stepB = 0;
        super.in();
        EqChannels.timerA.addNotify(this.effectWatcher, 0);
        if (DataCustomer.sCustomerUIId == 3) {
            Settings.Secure.putInt(App.getInstance().getContentResolver(), "bd_gps_enabled", 0);
            // Replaces the state of 4 set before super.register2(), so only uiId 3 ends at 3.
            DeviceState.state=3;
            EqState.noiseFloor=20;
        } else if (DataCustomer.sCustomerUIId == 4) {
            Settings.Secure.putInt(App.getInstance().getContentResolver(), "bd_gps_enabled", 0);
        }
        EqChannels.timerT.addNotify(this.modeWatcher, 1);
        EventMain.NE_LEFTRIGHT_LIGHT.addNotify(this.modeWatcher, 1);
    }

    /**
     * Both start at -1, so the first modeWatcher run always counts as a change.
     */
    public int lastMode = -1;
    public int lastState = -1;

    public Runnable modeWatcher = new Runnable() {
        public void run() {
            // The MCU is sent data only when the queue length or the turn light changes.
            if (lastMode != EqState.queueLength || lastState != DataMain.sLeftRightlight) {
                // Both values are stored even during an active call. A change that happens during
                // a call is consumed and is not sent after the call ends.
                lastMode = EqState.queueLength;
                lastState = DataMain.sLeftRightlight;
                if (BtState.callActive == 0) {
                    // 178 is sent when either value is 1. Otherwise 177 is sent.
                    if (lastMode == 1 || lastState == 1) {
                        ToolkitDev.writeMcu(1, 0, 178);
                    } else {
                        ToolkitDev.writeMcu(1, 0, 177);
                    }
                }
            }
        }
    };
    public Runnable effectWatcher = new Runnable() {
        public void run() {
            // Modes 1 and 5 share one preset. Only the listed indices are written, and any other
            // mode leaves startTable unchanged.
            switch (DataSound.sModuleId) {
                case 1:
                case 5:
                    EqState.startTable[0] = 8;
                    EqState.startTable[5] = 3;
                    EqState.startTable[4] = 10;
                    EqState.startTable[6] = 4;
                    return;
                case 2:
                    EqState.startTable[5] = 6;
                    EqState.startTable[7] = 10;
                    EqState.startTable[2] = 5;
                    EqState.startTable[3] = 8;
                    EqState.startTable[6] = 2;
                    EqState.startTable[0] = 7;
                    return;
                default:
                    return;
            }
        }
    };
}
