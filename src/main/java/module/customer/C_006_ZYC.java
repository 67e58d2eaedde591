/*
 * Customer profile "ZYC" that maps video port slots and 3702 channel entries per platform id,
 * type, orientation and UI id. It sends one of two MCU codes when navigation sound or turn light
 * state changes. in() sets name, store flag, device state, dial handle and treble step before the
 * inherited in(), then registers effectWatcher for sound module changes and modeWatcher on both
 * the navigation sound and turn light events. out() undoes all three registrations after the
 * inherited out().
 */
package module.customer;

import module.sound.DataSound;

import android.provider.Settings;

import app.App;
import module.bt.DataBt;
import store.DataStore;
import chip.HandlerChip;
import chip.DataChip;
import app.device.DeviceState;
import module.dvd.HandlerDvd;
import module.dvd.DataDvd;
import module.main.EventMain;
import module.main.DataMain;
import module.sound.EventSound;
import module.sound.DataSound;
import module.sound.CmdSound8288;
import module.sound.C3702;
import util.ToolkitPlatform;
import dev.DataDev;
import dev.ToolkitDev;
import module.sound.CmdSound3702;

/**
 * Both watchers are posted in register2(); modeWatcher goes on two timers, so it is removed from
 * both here.
 */
public class C_006_ZYC extends CustomerBase {

    @Override
    public void out() {
        super.out();
        // Each removal must name the same instance and event used in in(); dropping either of the
        // last two would leave modeWatcher running on that event.
        EventSound.NE_MODULE_ID.removeNotify(this.effectWatcher);
        EventSound.NE_NAVI_SOUND_ON.removeNotify(this.modeWatcher);
        EventMain.NE_LEFTRIGHT_LIGHT.removeNotify(this.modeWatcher);
    }


    /**
     * Model 6 only sets up the SPHE8288 on ttyS0. Every other model registers the spectrogram
     * device and selects I2C.
     */
    @Override
    protected void config3188() {
        // Id 6 also maps port slot 5 to 22, whereas other ids set slot 5 from orientation and UI
        // id.
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
            DataMain.VIDEO_ID_MAP_PORT[5] = 22;
            // Entry 14 of the three tables is written after the reset and load calls, so these
            // values are the last written by this method.
            CmdSound8288.APP_ID_MAP_STATE[14] = 2;
            CmdSound8288.APP_ID_MAP_CHANNEL[14] = 2;
            CmdSound8288.APP_ID_MAP_VIDEO[14] = 3;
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
                // Example: a landscape screen with uiId 3 goes from 22 and 22 to 6 and 20 for
                // slots 7 and 5, the same result as portrait.
                DataMain.VIDEO_ID_MAP_PORT[7] = 6;
                DataMain.VIDEO_ID_MAP_PORT[5] = 20;
                CmdSound3702.APP_ID_MAP_CHANNEL[6] = 10;
            } else {
                // Every uiId other than 3 takes the DVD path with moduleId 5 and timeFlag 1.
                DataDvd.timeFlag = 1;
                HandlerDvd.moduleId(5);
                DataMain.VIDEO_ID_MAP_PORT[3] = 6;
                // Copies the current level at index 7 into index 4, so index 4 follows whatever
                // index 7 holds at this moment.
                CmdSound3702.APP_ID_MAP_CHANNEL[4] = CmdSound3702.APP_ID_MAP_CHANNEL[7];
            }
        }
    }

    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        // Only types 1 and 2 add anything after initSofia; other types keep its result.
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
                CmdSound3702.APP_ID_MAP_CHANNEL[6] = 3;
                // Example: platform 18 in landscape with uiId 3 goes from 22 and 22 to 6 and 22,
                // then to 4 and 3 for slots 7 and 5.
                if (DataChip.getPlatformId() == 18 || DataChip.getPlatformId() == 31) {
                    DataMain.VIDEO_ID_MAP_PORT[7] = 4;
                    DataMain.VIDEO_ID_MAP_PORT[5] = 3;
                }
            } else {
                DataDvd.timeFlag = 1;
                HandlerDvd.moduleId(5);
                // Here slot 3 becomes 22, while the matching config3188 path sets it to 6.
                DataMain.VIDEO_ID_MAP_PORT[3] = 22;
                CmdSound3702.APP_ID_MAP_CHANNEL[4] = CmdSound3702.APP_ID_MAP_CHANNEL[7];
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
        DataBt.sKeyDialHandle = 1;
        // trebleStep is zeroed before the inherited in(), so that call runs with a treble step of
        // 0.
        C3702.trebleStep = 0;
        super.in();
        EventSound.NE_MODULE_ID.addNotify(this.effectWatcher, 0);
        if (DataCustomer.sCustomerUIId == 3) {
            // Settings.Secure.putInt needs the WRITE_SECURE_SETTINGS permission; without it
            // Android throws SecurityException and the rest of in() is skipped.
            Settings.Secure.putInt(App.getInstance().getContentResolver(), "bd_gps_enabled", 0);
            // Replaces the state of 4 set before super.register2(), so only uiId 3 ends at 3.
            DeviceState.state=3;
            DataSound.sNonNaviMixPercentDef=20;
        } else if (DataCustomer.sCustomerUIId == 4) {
            // uiId 4 writes the same setting but keeps device state 4 and the default
            // non-navigation mix.
            Settings.Secure.putInt(App.getInstance().getContentResolver(), "bd_gps_enabled", 0);
        }
        // One instance is added to both events, so a change on either one runs the same comparison
        // against lastMode and lastState.
        EventSound.NE_NAVI_SOUND_ON.addNotify(this.modeWatcher, 1);
        EventMain.NE_LEFTRIGHT_LIGHT.addNotify(this.modeWatcher, 1);
    }

    /**
     * Both start at -1, so the first modeWatcher run always counts as a change.
     */
    public int lastMode = -1;
    public int lastState = -1;

    public Runnable modeWatcher = new Runnable() {
        // Example: navigation sound going from 0 to 1 with the light at 0 sends 178, returning to
        // 0 sends 177, and a repeat event with both unchanged sends nothing.
        public void run() {
            // The MCU is sent data only when the queue length or the turn light changes.
            if (lastMode != DataSound.sNaviSoundOn || lastState != DataMain.sLeftRightlight) {
                // Both values are stored even during an active call. A change that happens during
                // a call is consumed and is not sent after the call ends.
                lastMode = DataSound.sNaviSoundOn;
                lastState = DataMain.sLeftRightlight;
                if (DataBt.sPhoneWork == 0) {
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
        // Example: mode 1 then mode 2 leaves slot 4 at 10, since mode 2 does not write it, while
        // slots 0, 2, 3, 5, 6 and 7 end at 7, 5, 8, 6, 2 and 10.
        public void run() {
            // Modes 1 and 5 share one preset. Only the listed indices are written, and any other
            // mode leaves startTable unchanged.
            switch (DataSound.sModuleId) {
                case 1:
                case 5:
                    DataSound.SB_SRC_DEF[0] = 8;
                    DataSound.SB_SRC_DEF[5] = 3;
                    DataSound.SB_SRC_DEF[4] = 10;
                    DataSound.SB_SRC_DEF[6] = 4;
                    return;
                case 2:
                    DataSound.SB_SRC_DEF[5] = 6;
                    DataSound.SB_SRC_DEF[7] = 10;
                    DataSound.SB_SRC_DEF[2] = 5;
                    DataSound.SB_SRC_DEF[3] = 8;
                    DataSound.SB_SRC_DEF[6] = 2;
                    DataSound.SB_SRC_DEF[0] = 7;
                    return;
                default:
                    return;
            }
        }
    };
}
