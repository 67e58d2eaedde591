/*
 * Customer profile "CXJ". For sound module 1 it sets three default source levels and rebuilds the
 * first 52 entries of the 3702 volume mix table from a fixed offset list. in() sets the name and
 * store flag, runs the base entry, and subscribes ledTask. It then installs a key event handler
 * and rebuilds the power key handler queue; out() unsubscribes ledTask. config3188 sets up the
 * 8288 path for platform id 6. Otherwise it opens the spectrum device, the I2C port and an OBD
 * device, plus an amplifier device when serialEnabled is nonzero.
 */
package module.customer;

import module.sound.DataSound;

import bsp.BspKeyFactory;
import bsp.DataBspKey;
import chip.HandlerChip;
import chip.DataChip;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import module.main.HandlerMain;
import module.sound.EventSound;
import module.sound.DataSound;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import store.DataStore;
import app.util.ScheduledCallbackQueue;
import util.IEventHandler;
import util.ToolkitPlatform;

/**
 * CXJ board mode. It reshapes attenuation table B from ledTask and replaces the power listener and
 * the primary queue in register2.
 */
public class C_010_CXJ extends CustomerBase {
    /**
     * Starts at 0 and is not changed in this class; config3188 adds the amplifier device only when
     * it is nonzero.
     */
    public int serialEnabled = 0;

    /**
     * Acts only while DataSound.sModuleId is 1: it sets three start entries, then rebuilds
     * attenuationB.
     */
    public Runnable ledTask = new Runnable() {
        @Override
        public void run() {
            if (DataSound.sModuleId == 1) {
                DataSound.SB_SRC_DEF[0] = 7;
                // Slots other than 0, 5 and 6 keep their values, and the mix table rebuild follows
                // these writes within the same run.
                DataSound.SB_SRC_DEF[6] = 4;
                DataSound.SB_SRC_DEF[5] = 5;
                refreshLeds(C_010_CXJ.this);
            }
        }
    };

    /**
     * Static helper that lets the anonymous ledTask call loadLedTable on the enclosing instance.
     */
    public static void refreshLeds(C_010_CXJ chip) {
        chip.loadLedTable();
    }

    @Override
    public void out() {
        super.out();
        EventSound.NE_MODULE_ID.removeNotify(this.ledTask);
    }

    /**
     * 芯片启动
     */
    @Override
    protected void config3188() {
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
            DataMain.VIDEO_ID_MAP_PORT[5] = 22;
            // Model 6 also sets modeTable[5] to 22 and the entry 14 values before returning.
            CmdSound8288.APP_ID_MAP_STATE[14] = 2;
            CmdSound8288.APP_ID_MAP_STATE[14] = 2;
            CmdSound8288.APP_ID_MAP_VIDEO[14] = 3;
            return;
        }

        DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
        ToolkitDev.selectI2cPort();

        // Entry 5 ends as 22 on every platform, since the platform-6 branch sets the same value.
        DataMain.VIDEO_ID_MAP_PORT[5] = 22;

        // Every model except 6 gets the OBD device on /dev/ttyS0 at 9600. The amp on the same path
        // at 115200 is added only when serialEnabled is nonzero.
        ToolkitDev.setupObdDevice("/dev/ttyS0", 9600, 2);

        if (serialEnabled != 0) {
            ToolkitDev.setupDevAmp("/dev/ttyS0", 115200, 1);
        }

    }

    /**
     * attenuationB[0] is fixed at 255, and entries 1 to 51 become 128 plus ledArr[i]. For example,
     * i=1 gives 161, i=26 gives 128, and the trailing -7 entries give 121. ledArr[0] is never
     * read. Both arrays need at least 52 slots, or the loop throws.
     */
    public final void loadLedTable() {
        // ledArr holds 52 values, one for each index from 0 to the loop bound of 51.
        int[] ledArr = {128, 33, 32, 30, 28, 27, 26, 25, 23, 19, 17, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0,
                -1, -2, -3, -4, -5, -6, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7};
        CmdSound3702.VOL_MIX_TABLE[0] = 255;
        for(int i = 1; i <= 51; i++) {
            CmdSound3702.VOL_MIX_TABLE[i] = (128 + ledArr[i]);
        }
    }

    /**
     * 启动响应
     */
    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        if (DataChip.getPlatformType() == 1) {
            DataMain.VIDEO_ID_MAP_PORT[5] = 22;
        } else if (DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "CXJ";
        DataStore.sCustomerStoreFlag = 16;
        super.in();

        // Posted after super.register2, so the first LED pass runs on the registered state.
        EventSound.NE_MODULE_ID.addNotify(this.ledTask, 0);

        if (ToolkitPlatform.isScreenPort()) {
            // sharedFlag is set to true only in portrait; landscape leaves its value unchanged.
            DataMain.sharedFlag = true;
        }

        // Handles only calls whose intArr has at least two entries with intArr[1] == 0. When mcuOn
        // is nonzero, it claims the call only if shiftState is nonzero. When mcuOn is 0, it always
        // claims the call, and a first value of 220 also sends MCU data.
        DataBspKey.sKeyEventHandler = new IEventHandler() {
            @Override
            public boolean onHandle(int setId, int[] intArr, float[] floatArr, String[] strArr, Object caller) {
                if (intArr != null && intArr.length >= 2) {
                    if (intArr[1] == 0) {
                        // With the MCU on, only a blank screen is handled: the screen is turned
                        // back on and the event is claimed. Otherwise control falls through to
                        // return false.
                        if (DataMain.sMcuOn != 0) {
                            if (DataMain.sBlackScreen != 0) {
                                HandlerMain.blackScreenCmd(0);
                                return true;
                            }
                        } else {
                            // Key value 220 switches the MCU on and writes 170 and 145 to it. Any
                            // other value switches it on only when sAnyKeyBoot is nonzero.
                            if (intArr[0] == 220) {
                                HandlerMain.mcuOnCmd(1);
                                ToolkitDev.writeMcu(1, 170, 145);
                            } else if (DataMain.sAnyKeyBoot != 0) {
                                HandlerMain.mcuOnCmd(1);
                            }
                            // With the MCU off, the event is claimed even when no command was
                            // sent.
                            return true;
                        }
                    }
                }

                return false;
            }
        };

        // cancelAll runs first so repeated registration does not stack handlers. The temp handler
        // is given -500 and the data handler 2000.
        ScheduledCallbackQueue queue = DataBspKey.EHQ_KEY_POWER;
        queue.clearEventHandler();
        queue.addEventHandler(BspKeyFactory.getTempHandler(), -500);
        queue.addEventHandler(BspKeyFactory.mcuOnSwitch(), 2000);

    }
}
