/*
 * Configures the ZAT profile. in() sets the name, store flag, soundMode 1 and altMode 1 before the
 * superclass entry, then subscribes spectrumTaskAlt, and out() removes it after the superclass
 * teardown. config3188 chooses video and channel slots by platform id and screen port. config9853
 * forces soundMode back to 0 before its superclass step.
 */
package module.customer;

import module.canbus.DataCanbus;
import store.DataStore;
import chip.HandlerChip;
import chip.DataChip;
import module.main.DataMain;
import module.sound.EventSound;
import app.sound.EqState;
import module.sound.CmdSound3702;
import module.sound.HandlerSound;
import util.ToolkitPlatform;
import dev.DataDev;
import dev.ToolkitDev;
import module.sound.DataSound;

/**
 * Board variant "ZAT" - spectrum variant with vehicle-specific audio routing.
 */
public class C_018_ZAT extends CustomerBase {

    public Runnable spectrumTaskAlt = new Runnable() {
        @Override
        public void run() {

            // Only sModuleId 1 writes: entries 0 and 2 become 8 and 10, and when sCanbusId is 379
            // it also calls HandlerSound.sbSrc(5, 0x10).
            if (DataSound.sModuleId == 1) {
                DataSound.SB_SRC_DEF[0] = 8;
                DataSound.SB_SRC_DEF[2] = 10;
                if (DataCanbus.sCanbusId == 379) {
                    HandlerSound.sbSrc(5, 0x10);
                }
            }
        }
    };
    @Override
    public void out() {
        super.out();
        EventSound.NE_MODULE_ID.removeNotify(spectrumTaskAlt);
    }

    @Override
    protected void config3188() {
        if (DataChip.getPlatformId() != 6) {
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
            // Screen-port builds map slot 7 to 2 and also set channel slot 6 to 2. Others map slot
            // 7 to 22 and leave the channel table alone.
            if (ToolkitPlatform.isScreenPort()) {
                DataMain.VIDEO_ID_MAP_PORT[7] = 2;
                CmdSound3702.APP_ID_MAP_CHANNEL[6] = 2;
            } else {
                DataMain.VIDEO_ID_MAP_PORT[7] = 22;
            }
        } else {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            module.sound.CmdSound8288.cfgFor5008();
            module.sound.CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        }
    }



    @Override
    protected void config9853() {
        // Set before super.config9853(), so soundMode is 0 during the superclass step. If this
        // runs after in(), it replaces the 1 set there.
        DataMain.soundMode = 0;
        super.config9853();
    }

    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        if (DataChip.getPlatformType() == 1) {
            DataMain.VIDEO_ID_MAP_PORT[7] = 22;
        } else if (DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "ZAT";
        DataStore.sCustomerStoreFlag = 24;
        DataMain.soundMode = 1;
        DataMain.altMode = 1;
        super.in();
        EventSound.NE_MODULE_ID.addNotify(spectrumTaskAlt, 0);
    }

}
