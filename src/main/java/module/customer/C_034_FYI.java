/*
 * Configures the FY customer profile. in() writes shared Bluetooth, store, tuning and spectrum
 * settings around super.in() and registers effectWatcher. For sound module 2, the watcher rewrites
 * source defaults and the CmdSound8288 main volume table and then calls HandlerSound.fixVol().
 * configSofia sets the fan flag and starts a CPU temperature monitor that switches the fan through
 * ToolsJni with hysteresis. On platform type 1 it also saves the C3702 bass and treble steps and
 * then overrides them. out() removes the watcher and writes the saved steps back only when
 * stepsSaved shows they were saved.
 */
package module.customer;

import module.sound.DataSound;

import module.bt.DataBt;
import store.DataStore;
import chip.HandlerChip;
import chip.DataChip;
import module.video.DataVideo;
import module.main.DataMain;
import module.main.HandlerMain;
import module.sound.EventSound;
import module.sound.CmdSound8288;
import module.sound.C3702;
import module.sound.HandlerSound;
import util.JumpPage;
import util.ToolkitMath;
import util.ToolkitPlatform;
import com.valdetra.jni.ToolsJni;
import module.sound.AudioDevice;
import module.sound.C7602;
import module.sound.C32107;
import dev.DataDev;
import dev.ToolkitDev;
import module.sound.CmdSound3702;

public class C_034_FYI extends CustomerBase {

    @Override
    public void out() {
        super.out();
        EventSound.NE_MODULE_ID.removeNotify(this.effectWatcher);
        // Restores the values saved in onStartupReady(). If that method never took the group 1
        // path, nothing is written back.
        if (stepsSaved) {
            // savedMode holds the earlier bassStep and savedVolume holds the earlier trebleStep.
            C3702.bassStep = savedMode;
            C3702.trebleStep = savedVolume;
        }
    }

    @Override
    void setAudioChannel(AudioDevice device) {
        // Parameter 14 is set after super, so it overrides the parent for these two device types.
        // Other devices keep the parent's setting.
        super.setAudioChannel(device);
        if (device instanceof C32107) {
            device.setAudioChannel(14, C32107.CHANNEL.AUX.value);
        } else if (device instanceof C7602) {
            device.setAudioChannel(14, 1);
        }

    }

    @Override
    protected void config3188() {
        // Platform id 6 uses the CmdSound8288 path and /dev/ttyS0. Other ids open the spectrogram
        // node and select the I2C port.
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
    protected void configSg9832() {
        HandlerChip.applyInputMode17Group();
        // Port 5 is remapped to 4 only when the video module id is 5, and only after the
        // input-mode group is applied.
        if (DataVideo.sModuleId == 5) {
            DataMain.VIDEO_ID_MAP_PORT[5] = 4;
        }
    }

    @Override
    protected void configPX5() {
        HandlerChip.initPX5();
    }

    /**
     * Holds the whole-degree temperature last acted on. It starts at 0 and is shared by every task
     * that startFanMonitor registers.
     */
    public int lastTemp = 0;

    /**
     * Each call posts a new task. A task removes itself once the model ID differs from the one
     * seen when it was posted.
     */
    public final void startFanMonitor() {
        // 记下当前型号ID，型号切换后移除该任务
        final int modelId = DataChip.getPlatformId();
        // Each call registers another task here, and configSofia calls this method each time it
        // runs.
        HandlerCustomer.add1STick(new Runnable() {
            // Each task keeps its own run count, so separate tasks count separately.
            public int tick = 0;

            @Override
            public void run() {
                // 重新获取模型ID，与快照比对
                if(DataChip.getPlatformId() != modelId){
                    HandlerCustomer.remove1STick(this);
                    return;
                }
                // On the first run tick rises to 1 and the task returns. On the second run tick
                // reaches 2, is reset to 0, and the temperature is read.
                tick++;
                // Acts on every second run only.
                if (tick < 2) return;
                tick = 0;
                float temp = ToolkitPlatform.getCpuTemp();
                // The cast drops the fraction, so a reading of 89.9 becomes 89.
                int tempValue = (int) temp;
                // The whole-degree temperature is clamped to 0..255 before it is sent.
                HandlerMain.cpuTempCmd(ToolkitMath.clamp(tempValue, 0, 255));
                // lastTemp is an int compared with the float reading, so a reading of 90.5 against
                // a stored 90 still counts as a change.
                if (lastTemp != temp) {
                    // Readings from 85 to 89 leave the fan in its last state. After 91 the fan
                    // stays on at 87, and after 80 it stays off at 87.
                    lastTemp = tempValue;
                    // 90度以上开风扇，低于85度关风扇
                    if (lastTemp >= 90) {
                        ToolsJni.cmd_31_fan_en(1);
                    } else if (lastTemp < 85) {
                        ToolsJni.cmd_31_fan_en(0);
                    }
                }
            }
        });
    }

    @Override
    protected void configSofia() {
        // The fan flag is set before chip init, and the monitor is started after it.
        DataMain.fanActive = true;
        HandlerChip.initSofia();
        startFanMonitor();
        if (DataChip.getPlatformType() == 1) {
            // stepA and stepB are saved before the override, so unregisterListeners() can restore
            // them.
            savedMode = C3702.bassStep;
            C3702.bassStep = 8;
            savedVolume = C3702.trebleStep;
            C3702.trebleStep = 10;
            // This is the only place that sets stepsSaved, so out() restores the steps only after
            // this branch has run.
            stepsSaved = true;
            // Every group 1 model gets alternate level 4. Models 11, 14, 15 and 16 get
            // channel level 24 instead.
            DataMain.VIDEO_ID_MAP_PORT[5] = 4;
            if (DataChip.getPlatformId() == 11 ||
                    DataChip.getPlatformId() == 16 || DataChip.getPlatformId() == 14 ||
                    DataChip.getPlatformId() == 15) {
                DataMain.VIDEO_ID_MAP_PORT[5] = 24;
            }

        } else if (DataChip.getPlatformType() == 2) {
            // Type 2 maps both port 3 and CmdSound8288 channel entry 14 to 6.
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.APP_ID_MAP_CHANNEL[14] = 6;
        }
    }


    @Override
    public void in() {
        DataCustomer.sCustomerName = "FY";
        // These values are written before super.in(), so the base registration already sees them.
        DataBt.sKeyDialHandle = 3;
        DataStore.sCustomerStoreFlag = 52;
        DataMain.tuneStep = 0;
        DataMain.wideMode = true;
        super.in();
        // The watcher, launch mode and spectrum delay of 500 are set after super.in(), so they
        // replace anything it set.
        EventSound.NE_MODULE_ID.addNotify(this.effectWatcher, 0);
        JumpPage.launchMode = 1;
        DataSound.SPECTRUM_DELAY_TIME = 500;
    }

    public int savedVolume;
    public int savedMode;
    /**
     * Stays false unless configSofia took the type 1 path.
     */
    private boolean stepsSaved;

    public Runnable effectWatcher = new Runnable() {
        public void run() {
            // Only module id 2 acts. Any other id returns without changes.
            switch (DataSound.sModuleId) {
                case 2:
                    DataSound.SB_SRC_DEF[0] = 10;
                    DataSound.SB_SRC_DEF[1] = 10;
                    DataSound.SB_SRC_DEF[5] = 10;
                    DataSound.SB_SRC_DEF[6] = 3;
                    DataSound.SB_SRC_DEF[7] = 5;
                    // Copies 36 values into lookupOffsets starting at index 1, so index 0 is
                    // untouched and the array needs at least 37 entries. The refresh is scheduled
                    // only after the copy.
                    System.arraycopy(new int[]{9, 15, 22, 30, 37, 45, 55, 65, 78, 88, 96, 102, 108, 114, 120, 126, 132, 138, 146, 152, 158, 164, 169, 174, 180, 186, 189, 192, 195, 198, 200, 202, 203, 204, 205, 207}, 0, CmdSound8288.VOL_MAIN_TABLE, 1, 36);
                    // VOL_MAIN_TABLE entries 1 to 36 rise from 9 to 207, and fixVol is called only
                    // after they are written.
                    HandlerSound.fixVol();
                    return;
                default:
                    return;
            }
        }
    };
}
