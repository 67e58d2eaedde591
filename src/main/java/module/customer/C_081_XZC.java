/*
 * Customer profile for XZC. It adds a fan controller, a key handler queue and a brightness-step
 * handler to the common chip setup. configSofia starts a tick task that reads the CPU temperature
 * on every second run, forwards it to the MCU and toggles the fan with hysteresis. On platform
 * type 1 it also opens a TPMS device on ttyS1. in() sets the Bluetooth profile mode and rebuilds a
 * key queue. onCfg installs the handler that steps brightness through one of two static preset
 * tables, chosen by DataMain.sLamplet.
 */
package module.customer;

import com.valdetra.jni.ToolsJni;

import module.amp.HandlerAmp;
import bsp.BspKeyFactory;
import bsp.DataBspKey;
import app.bluetooth.BtState;
import store.DataStore;
import chip.HandlerChip;
import chip.DataChip;
import module.main.DataMain;
import module.main.HandlerMain;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import util.ToolkitBacklight;
import util.ToolkitMath;
import app.util.ScheduledCallbackQueue;
import util.IEventHandler;
import util.ToolkitPlatform;
import app.ToolkitApp;
import dev.DataDev;
import dev.ToolkitDev;
import module.bt.DataBt;

public class C_081_XZC extends CustomerBase {

    /**
     * onChipChanged uses presetLevels when soundMode is 0 and altPresetLevels otherwise.
     */
    public static int[] presetLevels = {10, 35, 60};
    /**
     * Used instead of presetLevels when DataMain.sLamplet is non-zero. Both arrays are static, so
     * every instance shares them.
     */
    public static int[] altPresetLevels = {5, 30, 55};
    public int serialEnabled = 0; // 0 = off
    /**
     * Holds the last truncated temperature acted on. It starts at 0, so the first positive reading
     * counts as a change.
     */
    public int targetTemp = 0;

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
            // Amp setup at 115200 on ttyS0 runs only when serialEnabled is non-zero, and it starts
            // at 0.
            if (serialEnabled != 0) {
                ToolkitDev.setupDevAmp("/dev/ttyS0",
                        115200, 1);
                HandlerAmp.moduleId(1);
            }
            if (DataChip.getPlatformId() == 7) {
                CmdSound3702.defChannelMapPx3FL();
            }
        }
        if (ToolkitPlatform.isScreenPort()) {
            DataBt.jumpBtPageEnable = true;
        }
    }

    /**
     * Polls the chip temperature and switches the fan on or off.
     */
    public final void startFanControl() {
        // Captured once, so the task can tell when the platform id changes and unregister itself.
        final int startMode = DataChip.getPlatformId();
        HandlerCustomer.add1STick(new Runnable() {
            // Counts runs since the last reading and is reset on each reading, so readings happen
            // on every second run.
            public int counter = 0;

            @Override
            public void run() {
                // The task removes itself once the model id differs from the one captured at
                // start.
                if (DataChip.getPlatformId() != startMode) {
                    HandlerCustomer.remove1STick(this);
                    return;
                }
                counter++;
                // The temperature is acted on only every second run.
                if (counter >= 2) {
                    counter = 0;
                    float temp = ToolkitPlatform.getCpuTemp();
                    // The cast truncates toward zero, so 84.9 becomes 84 both for the MCU command
                    // and for the fan decision.
                    int wholeTemp = (int) temp;
                    // The reading is truncated, then clamped to 0..255.
                    HandlerMain.cpuTempCmd(ToolkitMath.clamp(wholeTemp, 0, 255));
                    // The float reading is compared with the stored int, so a fractional reading
                    // always counts as a change.
                    if (targetTemp != temp) {
                        // Trace: stored 84, reading 86.0 stores 86 and turns the fan on. A later
                        // 82.0 stores 82 and hits neither branch, so the fan stays on. Then 79.5
                        // stores 79 and turns it off.
                        targetTemp = wholeTemp;
                        // Hysteresis: the fan turns on at 85 or above and off below 80. Readings
                        // of 80 to 84 leave it unchanged. There is no ACC check here.
                        if (targetTemp >= 85) {
                            ToolsJni.cmd_31_fan_en(1);
                        } else if (targetTemp < 80) {
                            ToolsJni.cmd_31_fan_en(0);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        // Each configSofia call registers another tick task, and each task has its own counter.
        startFanControl();
        if (DataChip.getPlatformType() == 1) {
            // Group 1 opens the TPMS device on ttyS1 at 9600.
            ToolkitDev.setupTpmsDevice("/dev/ttyS1",
                    9600, 10);
            DataMain.VIDEO_ID_MAP_PORT[7] = 22;
        } else if (DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "XZC";
        DataStore.sCustomerStoreFlag = 129;
        super.in();
        if (ToolkitPlatform.isScreenPort()) {
            DataMain.sBrightDayMin = 50;
            DataMain.sBrightNightMin = 50;
        }
        // Set after super.in(), so this profile mode is the value left when in() returns.
        DataBt.profileMode = 2;
        // The queue is cleared first, then the voice handler is added at -500 and the display
        // handler at 1500.
        ScheduledCallbackQueue queue = DataBspKey.quinaryQueue;
        queue.clearEventHandler();
        queue.addEventHandler(BspKeyFactory.getVoiceHandler(), -500);
        queue.addEventHandler(BspKeyFactory.getDisplayHandler(), 1500);
    }

    @Override
    public void onCfg() {
        // The base onCfg runs first, so the handler assigned below replaces any sEHBrightLevel the
        // base installed.
        super.onCfg();
        DataMain.sEHBrightLevel = new IEventHandler() {
            @Override
            public boolean onHandle(int method, int[] ints,
                    float[] floats, String[] strings, Object obj) {
                // Only method -3 is handled. Every path returns true.
                if (method != -3) {
                    return true;
                }
                // The table is picked on every call, so a sLamplet change takes effect on the next
                // method -3 event without reinstalling the handler.
                int[] presets;
                if (DataMain.sLamplet == 0) {
                    presets = presetLevels;
                } else {
                    presets = altPresetLevels;
                }
                int presetCount = presets.length;
                // One is subtracted from the helper's result, so a result of 0 gives -1.
                int presetIndex =
                        ToolkitBacklight.index4Down(
                                presets, DataMain.sBrightLevel) - 1;
                // Wake with the MCU on takes precedence: it sets mode 0 and skips the volume
                // logic.
                if (DataMain.sBlackScreen == 1 && DataMain.sMcuOn != 0) {
                    HandlerMain.blackScreenCmd(0);
                    return true;
                }
                // In-range example: presets {10, 35, 60} and a helper result of 3 give index 2,
                // value 60. With sBrightLevelMax 40 the value sent is 40.
                if (presetIndex > -1 && presetIndex < presetCount) {
                    // The volume is capped at volumeLevel. For example, preset 60 with volumeLevel
                    // 40 gives 40.
                    HandlerMain.brightLevelValueCmd(ToolkitMath.clamp(
                            presets[presetIndex], 0, DataMain.sBrightLevelMax));
                    ToolkitBacklight.applyBrightnessLevel();
                } else if (presetIndex == -1) {
                    HandlerMain.blackScreenCmd(1);
                    ToolkitApp.threadSleep(200L);
                    HandlerMain.brightLevelValueCmd(DataMain.sBrightLevelMax);
                }
                return true;
            }
        };
    }
}
