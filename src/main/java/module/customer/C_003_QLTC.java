/*
 * Customer profile "HS" that sets DVD and sound port mappings per platform id and type. During
 * in() it sets startup flags, registers modeRunnable for sound module id changes, rebinds the
 * power key queue and replaces the default CAN bus panel handler. modeRunnable is added after the
 * inherited in() and removed after the inherited out(), using the same instance held in the field.
 */
package module.customer;

import module.sound.DataSound;

import bsp.DataBspKey;
import bsp.DataBsp;
import module.bt.DataBt;
import store.DataStore;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import chip.HandlerChip;
import chip.DataChip;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.sound.EventSound;
import module.sound.DataSound;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import app.util.ScheduledCallbackQueue;
import util.IEventHandler;
import util.ToolkitPlatform;
import bsp.BspKeyFactory;
import app.DataApp;
import app.ToolkitApp;
import dev.DataDev;
import dev.ToolkitDev;

public class C_003_QLTC extends CustomerBase {

    /**
     * Mode 1 sets slots 0 and 8, and mode 2 sets slots 0, 1, 5 and 6. Any other mode leaves the
     * table unchanged.
     */
    public Runnable modeRunnable = new Runnable() {
        @Override
        public void run() {
            // Example: mode 1 writes 7 to slot 0 and 8 to slot 8; a later switch to mode 2 writes
            // 8, 10, 3 and 1 to slots 0, 1, 5 and 6 but leaves slot 8 at 8.
            int activeMode = DataSound.sModuleId;
            if (activeMode != 1) {
                if (activeMode == 2) {
                    DataSound.SB_SRC_DEF[0] = 8;
                    DataSound.SB_SRC_DEF[5] = 3;
                    DataSound.SB_SRC_DEF[1] = 10;
                    DataSound.SB_SRC_DEF[6] = 1;
                }
            } else {
                DataSound.SB_SRC_DEF[0] = 7;
                DataSound.SB_SRC_DEF[8] = 8;
            }
        }
    };

    @Override
    public void out() {
        super.out();
        // Removal needs the same Runnable instance that in() added, so the field must not be
        // reassigned between the two calls.
        EventSound.NE_MODULE_ID.removeNotify(this.modeRunnable);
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
            // Non-6 models use SPHE8202 on ttyS0 and copy mixer level 7 into level 4.
            ToolkitDev.setupDevDvd8202("/dev/ttyS0");
            // Non-6 ids map port slot 3 to 3, while id 6 maps it to 6.
            DataMain.VIDEO_ID_MAP_PORT[3] = 3;
            // Entry 4 takes entry 7's value at the moment of this call; later assignments to entry
            // 7 do not change entry 4.
            CmdSound3702.APP_ID_MAP_CHANNEL[4] = CmdSound3702.APP_ID_MAP_CHANNEL[7];
            // syncState is reset only on this non-6 path.
            DataDvd.syncState = 0;
        }
        // Portrait screens zero both levels and block mute, whatever the model.
        if (ToolkitPlatform.isScreenPort()) {
            DataMain.sBrightDayMin = 0;
            DataMain.sBrightNightMin = 0;
            DataBt.jumpBtPageEnable = true;
        }
    }

    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        if (DataChip.getPlatformType() == 1) {
            // Group 1 repeats the SPHE8202 setup on ttyS1 and returns, skipping the group 2
            // branch.
            ToolkitDev.setupDevDvd8202("/dev/ttyS1");
            DataMain.VIDEO_ID_MAP_PORT[3] = 3;
            CmdSound3702.APP_ID_MAP_CHANNEL[4] = CmdSound3702.APP_ID_MAP_CHANNEL[7];
            return;
        }
        // Types other than 1 and 2 get only initSofia.
        if (DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "HS";
        DataStore.sCustomerStoreFlag = 180150002;
        // These flags are set before super.register2 runs.
        DataMain.keepAlive = true;
        DataMain.ready = true;
        DataBsp.sMcuOnByTouchDef = 1;
        super.in();
        EventSound.NE_MODULE_ID.addNotify(this.modeRunnable, 0);
        // These radio slots are set after the inherited in(), so they replace any values it
        // assigns.
        module.radio.DataRadio.slotA = 5;
        module.radio.DataRadio.slotB = 6;

        // Set up button handlers
        ScheduledCallbackQueue queue = DataBspKey.EHQ_KEY_POWER;
        // The queue is cleared, then the source switch handler is added at -500 and the data
        // handler at 2000.
        queue.clearEventHandler();
        // Clearing first drops every handler already on the queue, so after in() only these two
        // remain unless other code adds more.
        queue.addEventHandler(BspKeyFactory.getSourceSwitchHandler(), -500);
        queue.addEventHandler(BspKeyFactory.mcuOnSwitch(), 2000);

        // Each in() call installs a new handler object in defaultPanel, replacing the previous
        // one.
        CanBusState.defaultPanel = new IEventHandler() {
            @Override
            public boolean onHandle(int type, int[] ints, float[] floats,
                    String[] strings, Object obj) {
                int faderVal = CanBusState.faderLevel;
                // hideState is 1 when faderLevel is 0 and 0 otherwise.
                int hideState = CanBusState.faderLevel != 0 ? 0 : 1;
                // The AV app is enabled or hidden before the event is forwarded, so
                // CanbusFactory.callback sees the app state already updated.
                ToolkitApp.appEnable(
                        DataApp.avPackage, hideState);
                // All arguments are forwarded unchanged. The method returns true whatever the
                // forwarded call returns.
                CanbusFactory.callback.onHandle(
                        type, ints, floats, strings, obj);
                return true;
            }
        };
    }
}
