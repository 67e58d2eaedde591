/*
 * Configures the PSTAR customer profile by writing shared settings in DataCustomer, DataStore,
 * DataMain, DataSound, DataBsp and DataRadio around the base super.in() call. in() also registers
 * volumeWatcher on EventSound.NE_MODULE_ID, and out() removes it after the base teardown. While it
 * is registered, the watcher rewrites the two CmdSound3702 volume tables when sModuleId is 1 on
 * chip id 3. config3188 and configSofia choose audio and video port settings by platform id or
 * platform type. in() also binds key 528 to open a fixed package, but only if that package is
 * installed when in() runs.
 */
package module.customer;

import module.sound.DataSound;

import app.App;

import bsp.DataBsp;
import module.radio.DataRadio;
import module.sound.EventSound;
import app.sound.EqState;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import base.event.KeyEvent;
import base.event.KeyEventManager;
import module.sound.AudioDevice;
import module.sound.C32107;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import store.DataStore;
import util.JumpPage;
import chip.HandlerChip;
import chip.DataChip;

/**
 * Mode "PSTAR". It rebuilds both attenuation tables on timerA while activeMode is 1 on chip code
 * 3.
 */
public class C_032_PSD extends CustomerBase {

    /**
     * Registered in in() with argument 0 and removed in out(), so it only runs while this profile
     * is active.
     */
    public Runnable volumeWatcher = new Runnable() {
        @Override
        public void run() {
            // Both conditions are needed; other modes or chips leave the tables unchanged.
            if (DataSound.sModuleId == 1 && DataChip.getChipId() == 3) {
                fillVolumeTable();
            }
        }
    };

    /**
     * attenuationB gets the same 52 slots as in AuxChannelSourceMode, and attenuationA gets 37
     * slots: 255, then 175 falling to 116.
     */
    public final void fillVolumeTable() {
        // Offsets around 128; the first entry is fixed at 255
        int[] vals = {128, 33, 32, 30, 28, 27, 26, 25, 23, 19, 17, 15, 14, 13, 12, 11, 10,
                9, 8, 7, 6, 5, 4, 3, 2, 1, 0, -1, -2, -3, -4, -5, -6, -7, -7, -7,
                -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7};
        // Slot 0 is written directly, so vals[0] is never read. Slots 1 to 51 become 128 +
        // vals[i]: vals[1]=33 gives 161, vals[26]=0 gives 128 and vals[51]=-7 gives 121.
        // VOL_MIX_TABLE therefore needs at least 52 slots.
        CmdSound3702.VOL_MIX_TABLE[0] = 255;
        for (int i = 1; i <= 51; i++) {
            CmdSound3702.VOL_MIX_TABLE[i] = 128 + vals[i];
        }
        // After 255 the values fall by 4 down to 159, by 3 down to 147, by 2 down to 139, and then
        // by 1 down to 116.
        vals = new int[]{255, 175, 171, 167, 163, 159, 156, 153, 150, 147, 145, 143, 141, 139,
                138, 137, 136, 135, 134, 133, 132, 131, 130, 129, 128, 127, 126, 125, 124, 123,
                122, 121, 120, 119, 118, 117, 116};
        // Copies exactly 37 values, so attenuationA needs at least 37 slots.
        System.arraycopy(vals, 0, CmdSound3702.VOL_MAIN_TABLE, 0, 37);
    }

    @Override
    public void out() {
        super.out();
        // The watcher is removed only after super.out() has run.
        EventSound.NE_MODULE_ID.removeNotify(volumeWatcher);
    }

    @Override
    void setAudioChannel(AudioDevice audio) {
        // The base channel setup runs first, so parameter 6 here overrides whatever it set for
        // C32107 devices.
        super.setAudioChannel(audio);
        // Only C32107 gets DVD on param 6.
        if (audio instanceof C32107) {
            audio.setAudioChannel(6, C32107.CHANNEL.DVD.value);
        }
    }

    @Override
    protected void config3188() {
        // Platform id 6 sets up the CmdSound8288 path and the DVD device on /dev/ttyS0. Every
        // other id uses the spectrogram node and the I2C port instead.
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        } else {
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
            // Pins 7 and 5 are set to 22 here, and again in onStartupReady for group 1.
            DataMain.VIDEO_ID_MAP_PORT[7] = 22;
            DataMain.VIDEO_ID_MAP_PORT[5] = 22;
        }
    }

    @Override
    protected void configSofia() {
        // Does not call super.onStartupReady().
        HandlerChip.initSofia();
        // initSofia runs first. Type 1 maps ports 7 and 5 to 22, type 2 maps port 3 to 6, and any
        // other type leaves the port map unchanged.
        if (DataChip.getPlatformType() == 1) {
            DataMain.VIDEO_ID_MAP_PORT[7] = 22;
            DataMain.VIDEO_ID_MAP_PORT[5] = 22;
        } else if (DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    public void in() {
        // These values are written before super.in(), so the base registration already sees them.
        DataCustomer.sCustomerName = "PSTAR";
        DataStore.sCustomerStoreFlag = 50;
        DataMain.autoStart = true;
        DataSound.sVolDstMinByBtPhoneWork = 1;
        DataBsp.sMcuOnByTouchDef = 1;
        super.in();
        EventSound.NE_MODULE_ID.addNotify(volumeWatcher, 0);
        // The time settings are applied after super.register2(), so they replace what that call
        // sets.
        DataRadio.timeFormat = 1;
        DataRadio.timeMode = 0;
        // Checked once at registration. If the package is enabled later, key 528 is not bound.
        if(JumpPage.isInstalled(App.getInstance(), "com.vietmap.assistant")){
            // The click handler reports the key as handled, while a long press returns false and
            // does nothing.
            KeyEventManager.getInstance().addKeyEvent(528, new KeyEvent() {
                @Override
                public boolean onClick(int keyCode) {
                    JumpPage.activityByPackageName("com.vietmap.assistant");
                    return true;
                }
                @Override
                public boolean onLongClick(int keyCode, int duration) {return false;}
            });
        }
    }
}
