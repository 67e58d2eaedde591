/*
 * Adapts CameraChipConfig to one board: the constructor registers video chips with DeviceManager
 * and sets parameters, and initConfig fixes the serial and I2C device paths. start() runs the
 * parent start, sets GPIO inputs and attaches runnables to EventMain events, the sound timer and a
 * handler; stop() detaches listeners before calling the parent stop. applyCameraMode adds channel
 * routing and reversing-camera setup for mode 18, and configAudioDevice adjusts balance offsets on
 * equalizer devices.
 */
package app.control2;

import chip.DataChip;

import android.util.Log;

import com.valdetra.jni.ToolsJni;

import app.sound.EqChannels;
import module.sound.DataSound;
import store.HandlerStore;
import module.main.EventMain;
import module.main.DataMain;
import module.main.ModuleMain;
import util.Utils;
import util.ToolkitPlatform;

import module.video2.Chip2815;
import module.video2.Chip2850;
import module.video2.DeviceManager;
import module.video2.ImageDevice2;
import module.video2.Chip2863;

import module.sound.AudioDevice;
import module.sound.EqualizerAudioDevice;

public class VideoBoardDevice extends CameraChipConfig {

    public VideoBoardDevice() {
        // Assigned through the class name, so it is shared by every Chip2863 and is set before any
        // chip config is registered.
        Chip2863.mRefChannelIn = 0x40;
        sensorConfig = sensorConfigDefault;
        paramTable = new int[] { 0x40, 0, 0x35, 0x25, 0x40, 8, 0, 0x44, 0x14, 0x46, 0x15, 8, 0x40, 0 };
        // Index 0 gets one chip; index 1 gets two entries, TP2850 and TP9963, on the same bus and
        // address 0x44.
        DeviceManager.addConfig(new DeviceManager.VideoIndex("TP2815", 0), new DeviceManager.VideoChipConfig("/dev/i2c-0", 0x44, Chip2815.class));
        DeviceManager.addConfig(new DeviceManager.VideoIndex("TP2850", 1), new DeviceManager.VideoChipConfig("/dev/i2c-3", 0x44, Chip2850.class));
        DeviceManager.addConfig(new DeviceManager.VideoIndex("TP9963", 1), new DeviceManager.VideoChipConfig("/dev/i2c-3", 0x44, Chip2863.class));
        // These indices match the 0 and 1 used in the addConfig calls above.
        DeviceManager.getManager().setPropertyPrefixOfIndex(0, "sys.fyt.main.vc_");
        DeviceManager.getManager().setPropertyPrefixOfIndex(1, "sys.fyt.sub.vc_");
        // start() later tests flag 200 through HandlerStore.fromAndroid to decide whether gpioTask
        // is attached.
        if (DataChip.isSpecialMcuModel()) {
            setAmpOn(false);
            HandlerStore.setFlag(200);
        }
    }

    @Override
    public void initBoot() {
        // The property defaults to 0, so the parent boot step runs when it is unset and is skipped
        // for any non-zero value.
        if (Utils.getPropForInt("sys.fyt.bootvideo", 0) == 0) {
            super.initBoot();
        }
    }

    @Override
    public void initConfig() {
        // videoI2cPath is the bus getAudioDevPath returns for every request.
        i2cPath = "/dev/i2c-0";
        videoI2cPath = "/dev/i2c-2";
        mcuSerial = "/dev/ttyS2";
        consoleSerial = "/dev/ttyS0";
        auxSerial = "/dev/ttyS2";
        extraSerial = "/dev/ttyS0";
        spareSerial = "/dev/ttyS1";
        tripSerial = "/dev/ttyS0";
        Log.e("Marlow", "--------->>>  setupDevPath");
    }

    @Override
    public void stop() {
        // Listeners are removed before super.stop(), so none of them fire while the parent is
        // shutting down.
        EqChannels.timerJ.removeNotify(gpioSetRunnable);
        EventMain.NE_MCU_ON.removeNotify(ampIoSync);
        EventMain.NE_SLEEP_WAKEUP.removeNotify(ampIoSync);
        EventMain.NE_BACKCAR.removeNotify(startCheck);
        EventMain.NE_LAMPLET_ON.removeNotify(systemCtrlTask);
        EventMain.NE_MCU_ON.removeNotify(initImage);
        super.stop();
    }

    @Override
    public void start() {
        super.start();
        HandlerStore.setFlag(208);
        ToolsJni.setInputForGpio(5, 1);
        ToolsJni.setInputForGpio(6, 1);
        // The amplifier path runs only for type 1: GPIO 8 becomes an input, and amp sync follows
        // MCU-on and wake-up events.
        if (DataSound.sAmpEnableType == 1) {
            ToolsJni.setInputForGpio(8, 1);
            EqChannels.timerJ.addNotify(gpioSetRunnable, 1);
            EventMain.NE_MCU_ON.addNotify(ampIoSync, 0);
            EventMain.NE_SLEEP_WAKEUP.addNotify(ampIoSync, 1);
            extraHandler.postDelayed(debounceRunnable, 100L);
            extraHandler.postDelayed(delayedInitRunnable, 3000L);
        }
        if (HandlerStore.fromAndroid(200)) {
            ModuleMain.getInstance().cameraAlwaysPowerChanged.addNotify(gpioTask, 1);
        }
        // These listeners are attached on every start, whatever the amplifier type.
        EventMain.NE_BACKCAR.addNotify(startCheck, 1);
        EventMain.NE_LAMPLET_ON.addNotify(systemCtrlTask, 1);
        EventMain.NE_MCU_ON.addNotify(initImage, 1);
    }

    @Override
    public void initGpioInputs() {
        // Same pins start() sets, but here pin 8 is set without the amplifier-type check.
        ToolsJni.setInputForGpio(8, 1);
        ToolsJni.setInputForGpio(5, 1);
        ToolsJni.setInputForGpio(6, 1);
    }

    @Override
    public void applyCameraMode(int channel, int mode) {
        super.applyCameraMode(channel, mode);
        boolean needReverse = false;
        // 15 is kept only for mode 18; for example, mode 18 with skipReverse false calls
        // setReversingCamera(channel, 15), while any other mode sets 1 but never reaches that
        // call.
        int reverseMode = 15;
        if (mode != 18) {
            reverseMode = 1;
        } else {
            // A missing device only skips the property naming; the channel routing below still
            // runs.
            ImageDevice2 dev = deviceManager.findImageDevice2ById(channel);
            if (dev != null) {
                dev.setChannelPropertyNumber(ImageDevice2.CHANNEL_1, "a");
                dev.setChannelPropertyNumber(ImageDevice2.CHANNEL_2, "b");
            }
            deviceManager.setChannelDevice(2, channel);
            deviceManager.setChannelDevice(3, channel);
            deviceManager.setChannelDevice(4, channel);
            deviceManager.setChannelDevice(5, channel);
            deviceManager.setChannelDevice(6, channel);
            deviceManager.setChannelDevice(7, channel);
            deviceManager.setChannelDevice(8, channel);
            deviceManager.setChannelDevice(9, channel);
            deviceManager.setChannelDevice(15, channel);
            deviceManager.setChannelDevice(16, channel);
            needReverse = !skipReverse;
        }
        if (needReverse) {
            deviceManager.setReversingCamera(channel, reverseMode);
        }
    }

    public final Runnable gpioTask = new Runnable() {
        @Override
        public void run() {
            // Pin 16 is driven to 1 only when cameraAlwaysPower is 1; any other value gives 0.
            ToolsJni.cmd_251_Normal_Io_Set(16, ModuleMain.getInstance().cameraAlwaysPower != 1 ? 0 : 1);
        }
    };

    /** Posted 3000 ms after start() when DataSound.sAmpEnableType is 1; no file of the tree shows its body. */
    public final Runnable delayedInitRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    public void sendSystemCtrl(int value) {
        ToolsJni.callSystemCtrl(37, value);
    }

    @Override
    public void configAudioDevice(AudioDevice dev) {
        super.configAudioDevice(dev);
        if (dev instanceof EqualizerAudioDevice) {
            // Sources 1 to 19: source 1 always gets +3, and another source gets -4 only when its
            // state is 1, so a source in state 0 keeps what super set.
            for (int i = 1; i < 20; i++) {
                if (i == 1) {
                    dev.setBalanceOffset(i, 3);
                } else if (dev.getSourceState(i) == 1) {
                    dev.setBalanceOffset(i, -4);
                }
            }
        }
    }

    public final Runnable systemCtrlTask = new Runnable() {
        @Override
        public void run() {
            // Runs on NE_LAMPLET_ON and forwards the current lamplet value as system control 37.
            sendSystemCtrl(DataMain.sLamplet);
        }
    };

    @Override
    public int cpuTemp() {
        // The cast truncates toward zero and max clamps negatives, so 47.8 gives 47 and -2.5 gives
        // 0.
        return Math.max(0, (int) ToolkitPlatform.readSysFloat("/sys/devices/virtual/mstar/msys/TEMP_R"));
    }

    @Override
    public String getAudioDevPath(String remote) {
        // The remote argument is not used.
        return videoI2cPath;
    }

}
