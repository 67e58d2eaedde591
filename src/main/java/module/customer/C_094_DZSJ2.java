/*
 * Customer profile registered as DZS2, store flag 148. It adjusts audio and video channels, board
 * plugins, TPMS and DVD devices by platform, and installs its own brightness handler. Bluetooth
 * types 2, 4 and 6 reroute audio params 2 and 3, and with persisted audio 32107 they also tie an
 * IO line to app id 6. config9853 adds a license and a touch handler before its super call, and
 * builds the custom device and two plugins after it. onCfg replaces DataMain.sEHBrightLevel with a
 * handler that steps through one of two preset arrays chosen by sLamplet.
 */
package module.customer;

import android.os.SystemProperties;

import app.App;
import module.amp.HandlerAmp;
import app.amp.AmpState;
import bsp.DataBsp;
import module.bt.DataBt;
import store.DataStore;
import base.ModuleLicense;
import chip.HandlerChip;
import chip.DataChip;
import app.ToolkitApp;
import base.event.KeyEventNotify;
import module.video.ImageDevice;
import module.video.V2850;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import module.tpms.HandlerTpms;
import util.JumpPage;
import util.ToolkitBacklight;
import util.ToolkitMath;
import util.INotify;
import util.Utils;
import util.IEventHandler;
import util.ToolkitPlatform;

import chip.Chip;

import com.valdetra.jni.ToolsJni;

import plugins.devs.CommandPlugin;
import plugins.devs.DZSJ_Dev;
import plugins.devs.DZSJ_WirelessSteer;

import module.sound.AudioDevice;
import module.sound.C32107;

import dev.DataDev;
import dev.ToolkitDev;

/**
 * Board profile registered as "DZS2". Each hook calls its super at a fixed point, and that order
 * is kept below.
 */
public class C_094_DZSJ2 extends CustomerBase {
    /**
     * These are read only by the -3 result callback installed in onChipChanged. When
     * DataMain.sLamplet is 0 it uses presetsLow; any other value uses presetsHigh.
     */
    public static int[] presetsLow = { 10, 35, 60 };
    /**
     * Both arrays are public, static and mutable, and the getters return these same arrays, so an
     * edit made through either one is seen by the next -3 event.
     */
    public static int[] presetsHigh = { 5, 30, 55 };
    public static int[] getPresetsLow() {
        return presetsLow;
    }
    public static int[] getPresetsHigh() {
        return presetsHigh;
    }

    /**
     * Public and starting at 0; read only in config3188 to decide whether the amp is set up.
     */
    public int outputMode = 0;
    
    /**
     * Only Bluetooth types "2", "4" and "6" reroute params 2 and 3. C32107 gets its TV channel and
     * other devices get 4. Any other type keeps what super set.
     */
    @Override
    void setAudioChannel(AudioDevice audioDevice) {
        super.setAudioChannel(audioDevice);
        boolean isCarPlay = false;
        // When the property is absent, the default "0" fails all three tests and the channels
        // super chose are kept.
        String bluetoothType = Utils.getPropForString("sys.fyt.bluetooth_type", "0");
        if ("2".equals(bluetoothType) || "4".equals(bluetoothType) || "6".equals(bluetoothType))
            isCarPlay = true;
        if (isCarPlay && audioDevice instanceof C32107) {
            audioDevice.setAudioChannel(2, C32107.CHANNEL.TV.value);
            audioDevice.setAudioChannel(3, C32107.CHANNEL.TV.value);
        } else if (isCarPlay) {
            // For a device other than C32107, type "6" for example sets params 2 and 3 to 4.
            audioDevice.setAudioChannel(2, 4);
            audioDevice.setAudioChannel(3, 4);
        }
    }

    @Override
    void setImageChannel(ImageDevice imageDevice) {
        // super sets the image channel first. Only a V2850 then has its DVD disabled; other
        // devices keep super's settings.
        super.setImageChannel(imageDevice);
        if (imageDevice instanceof V2850)
            ((V2850) imageDevice).setDvdDisabled(true);
    }

    @Override
    public boolean commonBoardSerialCustomDev(String path, String custom) {
        // When super does not set up the custom device, a DrivingModePlugin is created in its
        // place. The method reports success either way.
        if (!super.commonBoardSerialCustomDev(path, custom))
            new DZSJ_Dev(21, 20);
        // Callers always get true, even when super returned false and the fallback device was
        // built here.
        return true;
    }

    @Override
    protected void config3188() {
        // Model 6 uses the SPHE8288 path on ttyS0. All other models use I2C and may also use the
        // amplifier.
        if (DataChip.getPlatformId() == 6) {
            (DataMain.VIDEO_ID_MAP_PORT)[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        } else {
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
            // outputMode starts at 0, so the amplifier on ttyS0 at 115200 is opened only if
            // something has set this field before the chip starts.
            if (this.outputMode != 0) {
                ToolkitDev.setupDevAmp("/dev/ttyS0", 115200, 1);
                HandlerAmp.moduleId(1);
            }
            if (DataChip.getPlatformId() == 7)
                CmdSound3702.defChannelMapPx3FL();
        }
    }

    @Override
    protected void config9853() {
        // The Bluetooth license "2" is added first, before the touch handler and the IO listener.
        ModuleLicense.getLicense().addBluetoothLicense("2", true);
        // The guard for 272 launches the video app every time it is tested and always passes.
        KeyEventNotify.getInstance().setbspTouchEvent(272, new KeyEventNotify.IEvent() {
            @Override
            public boolean handle() {
                JumpPage.videoPlayer();
                return true;
            }
        });
        
        String audioChip = SystemProperties.get("persist.sys.syu.audio", "");
        String bluetoothType = Utils.getPropForString("sys.fyt.bluetooth_type", "0");
        // The IO line is tied to channelB only for Bluetooth types 2, 4 and 6 with persisted audio
        // "32107". The line reads 1 while the value is 6 and 0 otherwise.
        if ((bluetoothType.equals("2") || bluetoothType.equals("4") || bluetoothType.equals("6")) && "32107".equals(audioChip)) {
            EventMain.NE_CHANDE_APP_ID.addNotify(new INotify() {
                @Override
                public void onNotify(Object value) {
                    // Null events leave the IO line unchanged.
                    if (value == null)
                        return;
                    // value must be an Integer; any other type throws ClassCastException here.
                    ToolsJni.cmd_251_Normal_Io_Set(0, (((Integer)value).intValue() == 6) ? 1 : 0);
                }
            });
            // Sets the line once from the current app so it is correct before channelB first
            // changes.
            ToolsJni.cmd_251_Normal_Io_Set(0, (DataMain.sAppId == 6) ? 1 : 0);
        }
        
        // Super runs after the flag, guard and IO listener are in place, and before the custom
        // device and the key plugins are created.
        super.config9853();
        // The custom device step runs only when DataChip.sChip is a Chip, using its plugin path
        // and an empty custom string; the override above then always returns true.
        if (DataChip.sChip instanceof Chip)
            commonBoardSerialCustomDev(((Chip)DataChip.sChip).getPlusginDevPath(), "");
        // Both plugins are constructed on every call, and their references are dropped.
        new CommandPlugin(19, 18);
        new DZSJ_WirelessSteer(23, 22);
    }

    @Override
    protected void configPX5() {
        HandlerChip.initPX5();
        DataChip.getPlatformType();
        // TPMS id 6 is set after initPX5 for every PX5 platform type.
        HandlerTpms.tpmsId(6);
    }

    @Override
    protected void configSg9832() {
        HandlerChip.applyInputMode17Group();
        // The voice property is set to "true" for every platform type, before the group 1 checks.
        SystemProperties.set("sys.fyt.voice.dzsj", "true");
        // For model group 1, TPMS is chosen in this order. The tmps property at 1 gives 38400
        // baud. Otherwise an enabled com.valdetra.driver gives 9600. Otherwise an SPHE8202 is used and
        // levels[4] takes the value of levels[7].
        if (DataChip.getPlatformType() == 1) {
            if (SystemProperties.getInt("syu.persist.tmps", 0) == 1) {
                ToolkitDev.setupTpmsDevice("/dev/ttyS4", 38400, 11);
            } else if (JumpPage.isInstalled(App.getInstance().getApplicationContext(), "com.valdetra.driver")) {
                ToolkitDev.setupTpmsDevice("/dev/ttyS4", 9600, 11);
            } else {
                ToolkitDev.setupDevDvd8202("/dev/ttyS4");
                // Only the fallback path writes entry 3, with the value 4; the two TPMS paths
                // leave VIDEO_ID_MAP_PORT unchanged.
                DataMain.VIDEO_ID_MAP_PORT[3] = 4;
                int[] levels = CmdSound3702.APP_ID_MAP_CHANNEL;
                levels[4] = levels[7];
            }
        } else {
            DataChip.getPlatformType();
        }
    }

    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        // Type 1 always writes 22 to entry 7 and 2 to entry 5. Then sCustomerUIId 6 selects a
        // second 8202 on /dev/ttyS1, and any other UI id selects TPMS on /dev/ttyS1 at 9600.
        if (DataChip.getPlatformType() == 1) {
            (DataMain.VIDEO_ID_MAP_PORT)[7] = 22;
            (DataMain.VIDEO_ID_MAP_PORT)[5] = 2;
            if (DataCustomer.sCustomerUIId == 6) {
                ToolkitDev.setupDevDvd8202("/dev/ttyS1");
                (DataMain.VIDEO_ID_MAP_PORT)[3] = 3;
                int[] levels = CmdSound3702.APP_ID_MAP_CHANNEL;
                // Here levels[4] gets the constant 3, not levels[7] as in the type 1 fallback of
                // configSg9832.
                levels[4] = 3;
            } else {
                ToolkitDev.setupTpmsDevice("/dev/ttyS1", 9600, 7);
            }
        } else if (DataChip.getPlatformType() == 2) {
            // Type 2 only sets TPMS id 6; types other than 1 and 2 make no change after initSofia.
            HandlerTpms.tpmsId(6);
        }
    }

    /**
     * mChipId 7 is tested first, so chip 9 on platform 52 still gives 2, while chip 9 on any other
     * platform gives 12.
     */
    @Override
    int getExtraBlueMicGpio() {
        // chipType 7 or model 52 gives 2. chipType 9 gives 12. Anything else gives -1.
        return (this.mChipId == 7 || DataChip.isPlatform(52)) ? 2 : ((this.mChipId == 9) ? 12 : -1);
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "DZS2";
        DataStore.sCustomerStoreFlag = 148;
        DataMain.extraFlag = true;
        DataMain.lrFlag = true;
        DataBsp.sMcuOnByTouchDef = 1;
        DataMain.eqIndex = 3;
        DataMain.trimFlag = false;
        // The fields above are set before super runs. Those assigned after it win over anything
        // super assigns to the same fields.
        super.in();
        // The 50/50 minimums apply only on a portrait screen; in landscape the values super.in()
        // left are kept.
        if (ToolkitPlatform.isScreenPort()) {
            DataMain.sBrightDayMin = 50;
            DataMain.sBrightNightMin = 50;
        }
        // sKeyPhoneHandle, subFlag and protocolVersion are written after super.in() on every
        // screen orientation.
        DataBt.sKeyPhoneHandle = 1;
        DataMain.subFlag = false;
        AmpState.protocolVersion = 3;
    }

    @Override
    public void onCfg() {
        // super.onCfg() runs first, so the handler assigned below is the one left in
        // DataMain.sEHBrightLevel.
        super.onCfg();
        // Only code -3 is acted on. Every code returns true.
        DataMain.sEHBrightLevel = new IEventHandler() {
            @Override
            public boolean onHandle(int code, int[] values, float[] floats, String[] strings, Object extra) {
                if (code != -3)
                    return true;
                // The preset arrays are fetched through the getters on each event, so edits to the
                // static fields take effect without reinstalling the handler.
                int[] presets = (DataMain.sLamplet == 0) ? C_094_DZSJ2.getPresetsLow() : C_094_DZSJ2.getPresetsHigh();
                int i = presets.length;
                // index is one less than what indexOfFirstGreater returns. A result of 2 with the
                // low set picks presets[1] = 35, clamped to 0..volumeLimit. A result of 0 gives
                // -1.
                int index = ToolkitBacklight.index4Down(presets, DataMain.sBrightLevel) - 1;
                // The fade check comes before the index. With fadeMode 1 and the MCU on, it only
                // clears the fade state and leaves the volume alone.
                if (DataMain.sBlackScreen == 1 && DataMain.sMcuOn != 0) {
                    // This path returns before the index is used, so no level command is sent for
                    // this event.
                    HandlerMain.blackScreenCmd(0);
                    return true;
                }
                // With three-entry presets, a return of 3 from index4Down gives index 2 and
                // presets[2]. A return of 4 or more gives index 3, which matches neither branch
                // and changes nothing.
                if (index > -1 && index < i) {
                    HandlerMain.brightLevelValueCmd(ToolkitMath.clamp(presets[index], 0, DataMain.sBrightLevelMax));
                    ToolkitBacklight.applyBrightnessLevel();
                } else if (index == -1) {
                    // Index -1 sends blackScreenCmd(1) and then sets the level to sBrightLevelMax;
                    // an index below -1 changes nothing.
                    HandlerMain.blackScreenCmd(1);
                    // This blocks the calling thread for 200 ms between setting the fade state and
                    // restoring full volume.
                    ToolkitApp.threadSleep(200L);
                    HandlerMain.brightLevelValueCmd(DataMain.sBrightLevelMax);
                }
                return true;
            }
        };
    }

}
