/*
 * Drives a second video chip at I2C address 184 with little logic. start opens a bus chosen by the
 * chip code and posts initTask, which reports format 0 and signal on without reading the chip.
 * openVideo2 loads the register table once. Writes go through writeRegister, which returns the bus
 * call's own result.
 */
package app.lorbetec;

import android.os.SystemProperties;
import android.util.Log;

import app.control2.ModelConfig;
import app.settings.MainControl;
import app.util.I2cDevice;
import app.util.VideoSwitchController;

public class Pr2000Chip extends VideoChipBase {
    public static int chipAddress = 184;
    /**
     * Set after the first initIc that returns 0 or more; nothing shown here clears it.
     */
    public static boolean initialized = false;
    public String logTag = "pr2000";
    public I2cDevice i2c = new I2cDevice();

    public final int initChannel = 0;
    public final int initFlags = 0;
    public final int initMode = 0;
    public final int initPage = 0;
    /**
     * Runs only when AltitudeFilter.enabled.
     */
    public Runnable initTask = new Runnable() {
        public void run() {
            if (AltitudeFilter.enabled) {
                MainControl.setVideoFormat(0);
                MainControl.setSignalState(1);
            }
        }
    };
    /**
     * Empty, so initIc writes nothing and returns 0, and the first openVideo2 marks the chip
     * initialized.
     */
    public int[] initRegs = new int[0];

    @Override
    public void start() {
        // Chip code 5 opens /dev/i2c-4 and 7 opens /dev/i2c-6; other codes open no bus.
        switch (ModelConfig.getChipCode()) {
            case 5:
                i2c.openDevice("/dev/i2c-4");
                break;
            case 7:
                i2c.openDevice("/dev/i2c-6");
                break;
        }
        DeviceSwitcher.postToThreadG(initTask);
    }

    @Override
    public void openVideo2(int channel) {
        if (!initialized && initIc() >= 0) {
            initialized = true;
        }
    }

    public final int initIc() {
        int result = 0 + writeRegisterTable(this.initRegs);
        MainControl.debugLog("初始化IC结果 = " + result);
        Log.d(logTag, "初始化IC结果 = " + result);
        return result;
    }

    /**
     * Writes (register, value) pairs, skipping any pair whose register is 0, and sums the write
     * results; a null or empty table returns 0.
     */
    public final int writeRegisterTable(int[] table) {
        int result = 0;
        if (table == null || table.length <= 0) {
            return 0;
        }
        for (int i = 0; i < table.length - 1; i += 2) {
            if (table[i] != 0) {
                if (table[i] != 0) {
                    result += writeRegister(chipAddress, table[i], table[i + 1]);
                    MainControl.debugLog("regAddr = " + String.format("%02X ", new Object[]{Integer.valueOf(table[i])}) + " value = " + String.format("%02X ", new Object[]{Integer.valueOf(table[i + 1])}) + ";result = " + result);
                    Log.d(logTag, "regAddr = " + String.format("%02X ", new Object[]{Integer.valueOf(table[i])}) + " value = " + String.format("%02X ", new Object[]{Integer.valueOf(table[i + 1])}) + ";result = " + result);
                }
            }
        }
        return result;
    }

    @Override
    public void closeVideo2() {
    }

    public void setImageAdjust(int channel, int brightness, int contrast, int hue2) {
        writeRegister(chipAddress, 0, brightness & 255);
        writeRegister(chipAddress, 0, contrast & 255);
        writeRegister(chipAddress, 0, hue2 & 255);
    }

    @Override
    public void setVideoParameters(int channel) {
    }

    @Override
    public void refreshVideoParameters2() {
    }

    @Override
    public void stop() {
        DeviceSwitcher.removeFromThreadG(this.initTask);
    }

    /**
     * Returns 1 in debug mode without writing, and -1 when the reverse state is 0; otherwise it
     * returns whatever writeReg returns.
     */
    public final int writeRegister(int chip, int reg, int value) {
        if (SystemProperties.getBoolean("sys.fyt.video.debug", false)) {
            return 1;
        }
        if (VideoSwitchController.updateReverseState() == 0) {
            return -1;
        }
        return this.i2c.writeReg(chip, reg, value);
    }
}
