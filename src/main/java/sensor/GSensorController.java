/*
 * Polls a three-axis sensor over I2C, publishes its readings and raises a collision event, behind
 * the same setter interface as the MCU-driven controller. start opens a bus chosen by chip code or
 * camera mode and writes the setup registers. If the probe sum is non-negative, it marks the
 * sensor running and adds readTask to the tick500Ms timer. start also posts timeoutTask to begin a
 * 30000 countdown and replays the cached settings. Power reaches native code and level reaches
 * register 0x3A; the other settings only update SettingsState, the slots and the cache.
 */
package sensor;

import android.util.Log;

import app.control2.CameraModeHelper;
import app.control2.ModelConfig;
import app.core.SystemServices;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.util.I2cDevice;
import app.util.IntClamp;
import app.util.ModuleCallbackList;
import app.util.PrefIntStringCache;

import com.valdetra.jni.ToolsJni;

/**
 * GSensor-based settings controller.
 */
public class GSensorController implements SettingsHandler {

    /**
     * I2C device address passed as the first argument to every register read and write.
     */
    public static int baseRegister = 29;
    /**
     * Set true only after a successful probe in start; readTask skips reading while it is false.
     */
    public static boolean running;
    /**
     * Static, so it is shared by every instance. timeoutTask sets it and readTask lowers it by 500
     * per tick while recording is 0, skipping the read on those ticks.
     */
    public static int countdown = 0;
    public PrefIntStringCache logger = new PrefIntStringCache(getClass().getName(), 6);
    public final String tag = "gsensor";
    public I2cDevice i2cDevice = new I2cDevice();

    /**
     * Indexed by sensitivity 0 to 4. A decoded axis value above the entry counts as a collision,
     * so a higher index needs a larger reading.
     */
    public static int[] thresholds = {28, 48, 65, 80, 90};
    /**
     * Indexed by level 0 to 4 and written to register 0x3A. Entry 0 equals the 5 that initDevice
     * writes there.
     */
    public static int[] durations = {5, 10, 20, 30, 40};

    public Runnable readTask = new Runnable() {
        @Override
        public void run() {
            // Power 0 stops work without removing the task, so turning power back on resumes
            // polling on the next tick.
            if (SettingsState.power == 0) {
                return;
            }
            // Example: a countdown of 30000 with recording 0 takes 60 ticks of 500 to reach 0.
            // With recording nonzero the countdown is not reduced and reading goes ahead.
            if (SettingsState.recording == 0 && getCountdown() > 0) {
                reduceCountdown(500);
                return;
            }
            // A countdown that is not a multiple of 500 can step below zero, for example 300
            // becomes -200; it is reset to 0 here.
            if (getCountdown() < 0) {
                setCountdown(0);
            }
            if (isRunning()) {
                // Registers 40 to 45 are read two per axis. The second register of each axis is
                // the one logged, tested against the threshold and placed first in the published
                // pair.
                int x1 = decodeSigned(GSensorController.this, readRegister(GSensorController.this, baseRegister, 40) & 0xFF);
                int x2 = decodeSigned(GSensorController.this, readRegister(GSensorController.this, baseRegister, 41) & 0xFF);
                int y1 = decodeSigned(GSensorController.this, readRegister(GSensorController.this, baseRegister, 42) & 0xFF);
                int y2 = decodeSigned(GSensorController.this, readRegister(GSensorController.this, baseRegister, 43) & 0xFF);
                int z1 = decodeSigned(GSensorController.this, readRegister(GSensorController.this, baseRegister, 44) & 0xFF);
                int z2 = decodeSigned(GSensorController.this, readRegister(GSensorController.this, baseRegister, 45) & 0xFF);
                Log.d(tag, "--------------------------");
                Log.d(tag, "x = " + String.format("%02X ", x2) + " y = " + String.format("%02X ", y2) + " z = " + String.format("%02X ", z2));
                SettingsSender.setPairA(x2, x1);
                SettingsSender.setPairB(y2, y1);
                SettingsSender.setPairC(z2, z1);
                // Example: sensitivity 2 selects 65, so a decoded reading of 70 on any single axis
                // triggers the event.
                int threshold = getThresholds()[IntClamp.clamp(SettingsState.sensitivity, 0, 4)];
                if (x2 > threshold || y2 > threshold || z2 > threshold) {
                    Log.d(tag, "\u53d1\u751f\u4e86\u78b0\u649e");
                    SystemServices.getSettingsStore().log("\u53d1\u751f\u4e86\u78b0\u649e DVR\u62cd\u7167");
                    // Publishes 1 on slot 1 on every tick in which a threshold is exceeded.
                    SettingsSender.setState(1);
                }
            }
        }
    };

    public Runnable idleTask = new Runnable() {
        @Override
        public void run() {
            int mcuOn = DataState.mcuOn;
        }
    };

    /**
     * Posted with zero delay from start, so each start restarts the countdown at 30000.
     */
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            setCountdown(30000);
        }
    };

    public static int getCountdown() {
        return countdown;
    }

    public static int setCountdown(int value) {
        countdown = value;
        return value;
    }

    public static int reduceCountdown(int value) {
        countdown -= value;
        return countdown;
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Static bridges that let readTask reach the instance's I2C helpers.
     */
    public static int readRegister(GSensorController controller, int device, int reg) {
        return controller.readI2cRegister(device, reg);
    }

    public static int decodeSigned(GSensorController controller, int value) {
        return controller.toSignedByte(value);
    }

    public static int[] getThresholds() {
        return thresholds;
    }

    @Override
    public void start() {
        // Chip code 4 uses bus 4; otherwise mode 5 or above uses bus 2. With neither, no bus is
        // opened here, but the probe still runs.
        if (ModelConfig.getChipCode() == 4) {
            i2cDevice.openDevice("/dev/i2c-4");
        } else if (CameraModeHelper.isModeAtLeast(5)) {
            i2cDevice.openDevice("/dev/i2c-2");
        }
        // Only a non-negative probe sum enables polling. Cache registration, timeoutTask, idleTask
        // and applySettings run either way.
        if (probeDevice() >= 0) {
            initDevice();
            running = true;
            SettingsSender.postTask(readTask);
        }
        logger.register();
        ChannelTable.eventBus.postDelayed(timeoutTask, 0);
        ChannelTable.eventDispatcher.postDelayed(idleTask, 1);
        // Replays the cached settings last, after the cache has been registered.
        applySettings();
    }

    @Override
    public void stop() {
        SettingsSender.removeTask(readTask);
        logger.release();
        ChannelTable.eventDispatcher.removeCallback(idleTask);
        ChannelTable.eventBus.removeCallback(timeoutTask);
    }

    @Override
    public void setSensitivity(int value) {
        // Only stores the value and notifies; readTask picks the new threshold up on its next
        // tick.
        int clamped = IntClamp.clamp(value, 0, 4);
        if (SettingsState.sensitivity != clamped) {
            SettingsState.sensitivity = clamped;
            ModuleCallbackList.dispatchInt(SettingsState.slots, 4, clamped);
            logger.setCachedInt(1, clamped);
        }
    }

    @Override
    public void setRecording(int value) {
        switch (value) {
            case 2:
                setRecording(SettingsState.recording != 0 ? 0 : 1);
                break;
            case 1:
                applyRecording(1);
                break;
            case 0:
                applyRecording(0);
                break;
            default:
                break;
        }
    }

    @Override
    public void setInterval(int value) {
        int clamped = IntClamp.clamp(value, 0, 3);
        if (SettingsState.interval != clamped) {
            SettingsState.interval = clamped;
            ModuleCallbackList.dispatchInt(SettingsState.slots, 6, clamped);
            logger.setCachedInt(3, clamped);
        }
    }

    @Override
    public void setPower(int value) {
        switch (value) {
            case 2:
                setPower(SettingsState.power != 0 ? 0 : 1);
                break;
            case 1:
                applyPower(1);
                break;
            case 0:
                applyPower(0);
                break;
            default:
                break;
        }
    }

    @Override
    public void setLevel(int value) {
        int clamped = IntClamp.clamp(value, 0, 4);
        // Written on every call, before the change check. Example: level 2 writes durations[2],
        // which is 20.
        writeRegister(baseRegister, 0x3A, durations[clamped]);
        if (SettingsState.level != clamped) {
            SettingsState.level = clamped;
            ModuleCallbackList.dispatchInt(SettingsState.slots, 5, clamped);
            logger.setCachedInt(2, clamped);
        }
    }

    @Override
    public void setCapture(int value) {
        switch (value) {
            case 2:
                setCapture(SettingsState.capture != 0 ? 0 : 1);
                break;
            case 1:
                applyCapture(1);
                break;
            case 0:
                applyCapture(0);
                break;
            default:
                break;
        }
    }

    public final void applyPower(int value) {
        if (SettingsState.power != value) {
            SettingsState.power = value;
            ModuleCallbackList.dispatchInt(SettingsState.slots, 3, value);
            logger.setCachedInt(0, value);
            // The native power switch runs only on an actual change, after the slot and cache have
            // been updated.
            ToolsJni.cmd_153_gsensor_power_onoff(value);
        }
    }

    public final void applyRecording(int value) {
        if (SettingsState.recording != value) {
            SettingsState.recording = value;
            ModuleCallbackList.dispatchInt(SettingsState.slots, 8, value);
            logger.setCachedInt(5, value);
        }
    }

    public final void applyCapture(int value) {
        if (SettingsState.capture != value) {
            SettingsState.capture = value;
            ModuleCallbackList.dispatchInt(SettingsState.slots, 7, value);
            logger.setCachedInt(4, value);
        }
    }

    /**
     * Uses the same replay order as DeviceSettings.syncTask but without the MCU check. Each value
     * comes from the cache or, failing that, the SettingsState default.
     */
    public final void applySettings() {
        setPower(logger.getCachedInt(0, SettingsState.powerPref));
        setSensitivity(logger.getCachedInt(1, SettingsState.sensitivityPref));
        setLevel(logger.getCachedInt(2, SettingsState.levelPref));
        setInterval(logger.getCachedInt(3, SettingsState.intervalPref));
        setCapture(logger.getCachedInt(4, SettingsState.capturePref));
        setRecording(logger.getCachedInt(5, SettingsState.recordingPref));
    }

    public final int readI2cRegister(int device, int reg) {
        return i2cDevice.readByte(device, reg);
    }

    public final int probeDevice() {
        // The six write results are added, so one negative result can make the sum negative and
        // keep start from enabling polling.
        return 0 + writeRegister(baseRegister, 0x22, 0)
                + writeRegister(baseRegister, 0x38, 0)
                + writeRegister(baseRegister, 0x24, 128)
                + writeRegister(baseRegister, 0x20, 56)
                + writeRegister(baseRegister, 0x21, 13)
                + writeRegister(baseRegister, 0x23, 128);
    }

    public final void initDevice() {
        // initDevice overwrites the zeros that probeDevice put in registers 0x38 and 0x22, writing
        // 0x22 last.
        writeRegister(baseRegister, 0x25, 2);
        writeRegister(baseRegister, 0x3A, 5);
        writeRegister(baseRegister, 0x3B, 127);
        writeRegister(baseRegister, 0x3C, 5);
        writeRegister(baseRegister, 0x38, 21);
        writeRegister(baseRegister, 0x22, 128);
    }

    public final int writeRegister(int device, int reg, int value) {
        return i2cDevice.writeReg(device, reg, value);
    }

    public final int toSignedByte(int value) {
        // With bit 7 set, the result is 256 minus the value, which is the magnitude of the
        // negative byte, so results run 0 to 128. Example: 0xF0 (240) gives 16, and 0x10 also
        // gives 16.
        if (((value >> 7) & 1) == 1) {
            return 255 - value + 1;
        }
        return value;
    }
}
