/*
 * Configures the "AYI" customer profile. in() sets the name, store flag 49 and video port entry 8
 * before super.in(), then registers volumeListener on EventSound.NE_MODULE_ID, and out() removes
 * it after super.out(). While DataSound.sModuleId is 1, each notification refills
 * CmdSound3702.VOL_MIX_TABLE from fixed offsets around 128. setAudioChannel adjusts input routing
 * by audio device type and bluetooth type. The config hooks set brightness tables, minimum
 * brightness, radio time settings, video ports and a TPMS device. bootReady starts an external
 * service, and onCfg binds keys 528 and 539 to actions.
 */
package module.customer;

import module.sound.DataSound;

import app.App;

import module.radio.DataRadio;
import plugins.CarLink;
import module.sound.EventSound;
import module.sound.DataSound;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import base.event.KeyEvent;
import base.event.KeyEventManager;
import module.sound.C7602;
import module.sound.AudioDevice;
import module.sound.C32107;
import module.sound.C32107S;
import module.sound.C7604;
import module.sound.C8288;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import store.DataStore;
import util.JumpPage;
import util.Utils;
import util.ToolkitPlatform;
import chip.HandlerChip;
import chip.DataChip;

/**
 * Board controller for mode "AYI". The volume listener is added in register2 and removed in
 * unregisterListeners, so the two must stay paired.
 */
public class C_031_AY extends CustomerBase {
    /**
     * extraFlag is read only by config3188, where a nonzero value adds the amplifier device on
     * ttyS0 at 115200.
     */
    public int extraFlag;

    public C_031_AY() {
        extraFlag = 0;
    }

    /**
     * Runs on every timerA notification but only rebuilds the table while DataSound.sModuleId is 1;
     * other modes leave attenuationB untouched.
     */
    public Runnable volumeListener = new Runnable() {
        @Override
        public void run() {
            if (DataSound.sModuleId == 1) {
                fillVolumeTable();
            }
        }
    };

    /**
     * Writes attenuationB[0..51], so that array needs at least 52 slots. Example: vals[1]=33 gives
     * 161, vals[26]=0 gives 128, and the -7 tail gives 121.
     */
    public final void fillVolumeTable() {
        // Offsets around 128; the first entry is fixed at 255
        int[] vals = {128, 33, 32, 30, 28, 27, 26, 25, 23, 19, 17, 15, 14, 13, 12, 11, 10,
                9, 8, 7, 6, 5, 4, 3, 2, 1, 0, -1, -2, -3, -4, -5, -6, -7, -7, -7,
                -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7};
        // The filled table runs 255, 161, 160, 158 and on down to 128 at index 26. It holds 121
        // from index 33 through 51, and vals[52] is never read.
        CmdSound3702.VOL_MIX_TABLE[0] = 255;
        // Starts at 1 because slot 0 is pinned to 255 above and vals[0] is never read.
        for (int i = 1; i <= 51; i++) {
            CmdSound3702.VOL_MIX_TABLE[i] = 128 + vals[i];
        }
    }

    @Override
    public void out() {
        super.out();
        // Pairs with addListener in register2; without it the listener keeps rewriting the table
        // after this mode is dropped.
        EventSound.NE_MODULE_ID.removeNotify(volumeListener);
    }

    @Override
    void setAudioChannel(AudioDevice sound) {
        super.setAudioChannel(sound);
        // Falls back to "0" when the property is unset, which matches none of the TV types below.
        String btType = Utils.getPropForString("sys.fyt.bluetooth_type", "0");
        boolean flag = false;
        // Only bluetooth types 2, 4 and 6 move params 2 and 3 to the TV channel.
        if ("2".equals(btType) || "4".equals(btType) || "6".equals(btType)) {
            flag = true;
        }
        boolean isEq = sound instanceof C32107;
        // Runs before the chain below, so a C32107 with a TV bluetooth type gets both the AUX
        // setup and the TV routing.
        if (isEq) {
            ((C32107) sound).writeRegister(144, 11);
            sound.setAudioChannel(6, C32107.CHANNEL.AUX.value);
        }
        // The branches are tried in order, and a C32107 or C32107S with a TV bluetooth type stops
        // at the first one. Example: a C7602 with bluetooth type "3" fails its own branch because
        // flag is false, so nothing further is set unless it also matches a later type.
        if (flag && (isEq || sound instanceof C32107S)) {
            sound.setAudioChannel(2, C32107.CHANNEL.TV.value);
            sound.setAudioChannel(3, C32107.CHANNEL.TV.value);
        } else if (flag && (sound instanceof C7602)) {
            sound.setAudioChannel(2, 4);
            sound.setAudioChannel(3, 4);
        } else if (sound instanceof C8288) {
            // This C8288 branch ignores the bluetooth type. It installs a 37-step table through
            // the static AudioDevice.setStaticVolumeTable rather than through the sound instance.
            AudioDevice.setStaticVolumeTable(new int[]{0, 15, 25, 55, 75, 90, 100, 107, 114, 120,
                    125, 130, 134, 135, 139, 143, 147, 151, 155, 159,
                    163, 167, 171, 173, 176, 178, 180, 182, 184, 186,
                    188, 189, 190, 191, 192, 193, 194});
        } else if (sound instanceof C7604) {
            // A C7604 routes input 4 to IN3 regardless of the bluetooth type.
            sound.setAudioChannel(4, C7604.CHANNEL.IN3.code);
        }
    }

    @Override
    protected void config3188() {
        // Model 6 drives its sound through the serial Sphe8288 path and skips the spectrogram
        // device and I2C selection.
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        } else {
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
            DataMain.VIDEO_ID_MAP_PORT[7] = 22;
            // extraFlag is 0 from the constructor, so the amp on ttyS0 at 115200 is set up only
            // after something makes it nonzero.
            if (extraFlag !=0) {
                ToolkitDev.setupDevAmp("/dev/ttyS0",115200,1);
            }

            ToolkitPlatform.isScreenPort();
        }

        // Checked for every model, including model 6. Model 8 gets 67 on both levels and all
        // others get 0.
        if (ToolkitPlatform.isScreenPort()) {
            // Example: platform id 8 with a screen port gets day and night minimums of 67. When
            // isScreenPort() is false, neither minimum is touched.
            if (DataChip.getPlatformId() == 8) {
                DataMain.sBrightDayMin = 67;
                DataMain.sBrightNightMin = 67;
            } else {
                DataMain.sBrightDayMin = 0;
                DataMain.sBrightNightMin = 0;
            }
        }
    }

    @Override
    protected void config7862() {
        // Assigned before super.resetAudioOffset() so that call runs with these arrays in place.
        DataMain.sBrightLevelDayTable = new int[]{10, 50, 100};
        DataMain.sBrightLevelNightTable = new int[]{25, 75, 100};
        super.config7862();
    }

    @Override
    protected void config9853() {
        // Set before the superclass hook runs.
        DataRadio.timeMode = 0;
        DataRadio.timeFormat = 1;
        super.config9853();
    }

    @Override
    protected void configSofia() {
        // Does not call super.onStartupReady().
        HandlerChip.initSofia();
        // Only types 1, 2 and 3 change anything, and type 3 acts only with platform id 24.
        if (DataChip.getPlatformType() == 1) {
            // On platform id 8, entry 7 is 21 with a screen port and 22 without, and entry 6 is 24
            // either way. Platform id 14 gets 22 on entry 7 and no change to entry 6.
            if (DataChip.getPlatformId() == 8) {
                if (ToolkitPlatform.isScreenPort()) {
                    DataMain.VIDEO_ID_MAP_PORT[7] = 21;
                } else {
                    DataMain.VIDEO_ID_MAP_PORT[7] = 22;
                }
                DataMain.VIDEO_ID_MAP_PORT[6] = 24;
            } else if (DataChip.getPlatformId() == 14) {
                DataMain.VIDEO_ID_MAP_PORT[7] = 22;
            }
            // Every group-1 model gets TPMS on ttyS1 at 19200, not only models 8 and 14.
            ToolkitDev.setupTpmsDevice("/dev/ttyS1", 19200, 5);
        } else if (DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        } else if (DataChip.getPlatformType() == 3 && DataChip.getPlatformId() == 24) {
            DataMain.VIDEO_ID_MAP_PORT[5] = 28;
            DataMain.VIDEO_ID_MAP_PORT[5] = 4;
        }
    }

    @Override
    public void in() {
        // Name, version and pinModes[8] are set before super.register2(). The listener is added
        // after it.
        DataCustomer.sCustomerName = "AYI";
        DataStore.sCustomerStoreFlag = 49;
        DataMain.VIDEO_ID_MAP_PORT[8] = 21;
        super.in();
        EventSound.NE_MODULE_ID.addNotify(volumeListener, 0);
    }


    @Override
    public void bootReady() {
        super.bootReady();
        // Started only after the superclass boot steps have finished.
        JumpPage.serviceByComponent("com.etrovision.emaaservice", "com.etrovision.emaaservice.service.EmaaService");
    }
    @Override
    public void onCfg() {
        super.onCfg();
        // Key 528 sends key 576 while carlink is active. Otherwise it opens the first enabled
        // package of the two, and it returns true only when it did one of these.
        KeyEventManager.getInstance().setbspTouchEvent(528, new KeyEvent() {
            @Override
            public boolean onClick(int keycode) {
                boolean b = false;
                // A link type above 0 sends key 576 even when either app is installed. Otherwise
                // the first package is launched if installed, and the second is checked only when
                // the first is missing.
                if (CarLink.getInstance().getLinkType() > 0) {
                    KeyEventManager.getInstance().clearlastEventTime().disphandleEvent(576);
                    b = true;
                } else {
                    if (JumpPage.isInstalled(App.getInstance(), "vn.com.cogamichi.app")) {
                        JumpPage.startApplicationByPkg("vn.com.cogamichi.app");
                        b = true;
                    } else if(JumpPage.isInstalled(App.getInstance(), "com.linkgo.linkgoai")){
                        JumpPage.startApplicationByPkg("com.linkgo.linkgoai");
                        b = true;
                    }
                }
                return b;
            }

            @Override
            public boolean onLongClick(int keycode, int no_events) {
                return false;
            }
        });
        // Key 539 opens the after-camera app only when it is installed. Combos are never handled.
        KeyEventManager.getInstance().addKeyEvent(539, new KeyEvent() {
            @Override
            public boolean onClick(int keyCode) {
                boolean handled = false;
                if (JumpPage.isInstalled("com.valdetra.aftercamera")) {
                    JumpPage.launchOrRestore("com.valdetra.aftercamera");
                    handled = true;
                }
                return handled;
            }

            @Override
            public boolean onLongClick(int keyCode, int eventCount) {
                return false;
            }
        });
    }
}
