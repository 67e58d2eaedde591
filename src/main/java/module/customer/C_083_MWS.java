/*
 * Customer profile for MWS. Beyond the common chip setup, it watches two shared values and reports
 * them to the MCU. in() registers one Runnable on both the navi-sound and left/right-light notify
 * events, and out() removes it from both. The watcher caches the last seen DataSound.sNaviSoundOn
 * and DataMain.sLeftRightlight. When either changes, it writes MCU command 178 if either is 1,
 * otherwise 177, and skips the write while DataBt.sPhoneWork is non-zero. The cache lives in
 * instance fields, so in() and out() must be called on the same instance.
 */
package module.customer;

import module.amp.HandlerAmp;
import module.bt.DataBt;
import module.sound.EventSound;
import module.sound.DataSound;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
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
    /**
     * Read only by config3188 to decide whether the ttyS0 amp is set up.
     */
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
     * lastSourceState holds DataSound.sNaviSoundOn and lastMode holds DataMain.sLeftRightlight. A
     * message is sent only when either value differs from the stored one.
     */
    public Runnable stateWatcher = new Runnable() {
        @Override
        public void run() {
            // Trace: the first run sees navi 0 and light 0, which differ from -1 and -1. It caches
            // 0 and 0 and writes 177 when no call is active. If the navi sound then turns 1, the
            // next run caches 1 and writes 178.
            if (lastSourceState != DataSound.sNaviSoundOn || lastMode != DataMain.sLeftRightlight) {
                lastSourceState = DataSound.sNaviSoundOn;
                lastMode = DataMain.sLeftRightlight;
                // The stored values are updated even during an active call, so a change made
                // during a call is not resent after the call ends.
                if (DataBt.sPhoneWork == 0) {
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
        // Unregisters the same stateWatcher instance that in() added to both events.
        EventSound.NE_NAVI_SOUND_ON.removeNotify(stateWatcher);
        EventMain.NE_LEFTRIGHT_LIGHT.removeNotify(stateWatcher);
    }

    @Override
    protected void config3188() {
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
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
                // Platform id 7 additionally gets the Px3FL channel map.
                CmdSound3702.defChannelMapPx3FL();
            }
        }

        // Applies to model 6 as well, because it sits outside the model branch.
        if (ToolkitPlatform.isScreenPort()) {
            DataBt.jumpBtPageEnable = true;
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
        // Written before super.in(), so base setup reads this customer's name and flag.
        DataStore.sCustomerStoreFlag = 131;
        super.in();
        // Set after super.register2(), so these values win over anything that call assigns.
        if (ToolkitPlatform.isScreenPort()) {
            DataMain.sBrightDayMin = 50;
            DataMain.sBrightNightMin = 50;
        }
        // The same watcher listens on both sources, and unregisterListeners removes it from both.
        EventSound.NE_NAVI_SOUND_ON.addNotify(stateWatcher, 1);
        EventMain.NE_LEFTRIGHT_LIGHT.addNotify(stateWatcher, 1);
    }
}
