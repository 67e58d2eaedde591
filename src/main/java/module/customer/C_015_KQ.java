/*
 * Sets up the KEQ customer profile. in() stores the name, store flag and autoStart before the
 * superclass entry, then subscribes volWatcher to EventSound.NE_MODULE_ID, and out() unsubscribes
 * it first. config3188 splits on platform id 6 like the other profiles but starts no TPMS link.
 * configSofia queues a one-shot remap of video port slot 1.
 */
package module.customer;

import module.sound.DataSound;

import chip.HandlerChip;
import chip.DataChip;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.EventMain;
import module.main.DataMain;
import module.sound.EventSound;
import module.sound.DataSound;
import module.sound.CmdSound8288;
import store.DataStore;

public class C_015_KQ extends CustomerBase {

    /**
     * Posted on timerA in register2 and removed in unregisterListeners. It only reads activeMode.
     */
    public Runnable volWatcher = new Runnable() {
        @Override
        public void run() {
            // Only loads sModuleId into a local; the task writes no shared state.
            int mode = DataSound.sModuleId;
        }
    };

    @Override
    public void out() {
        EventSound.NE_MODULE_ID.removeNotify(volWatcher);
        super.out();
    }

    @Override
    public int[] balfadeOfCalling() {
        // Returns a new array on each call.
        return new int[]{8, 8};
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
        }
    }

    @Override
    protected void config9853() {
        super.config9853();
    }

    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        // Runs one tick later, so phaseOn is read when the task runs, not at startup. Source 1
        // sets level 1 to 27; any other value sets it to 1.
        EventMain.NE_VIDEO_PORT_REQUEST.addNotify(new Runnable() {
            @Override
            public void run() {
                if (DataMain.phaseOn == 1) {
                    DataMain.VIDEO_ID_MAP_PORT[1] = 27;
                } else {
                    DataMain.VIDEO_ID_MAP_PORT[1] = 1;
                }
            }
        }, 1);
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "KEQ";
        DataStore.sCustomerStoreFlag = 21;
        // autoStart is set before super.in(), so it is already true while the superclass entry
        // runs.
        DataMain.autoStart = true;
        super.in();
        EventSound.NE_MODULE_ID.addNotify(volWatcher, 0);
    }
}
