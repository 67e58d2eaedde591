/*
 * Drives a video decoder chip over I2C. start opens the bus chosen by the chip code and schedules
 * a watchdog and a re-check listener. openVideo2 initializes the chip once and selects the input,
 * and the watchdog keeps polling the input format, the signal and check registers 254 and 255. The
 * detected format picks one of three register tables, which writeTable loads while leaving the
 * image and channel registers to setImageAdjust and selectChannel. Static fields hold the channel,
 * ready flag, format and reset state shared by all instances, and a chip reset clears the format
 * so the next poll reloads a table.
 */
package app.lorbetec;

import android.os.SystemProperties;
import android.os.UEventObserver;
import android.util.Log;

import com.valdetra.jni.ToolsJni;

import app.control2.ModelConfig;
import app.core.SystemController;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import app.util.HandlerTask;
import app.util.I2cDevice;
import app.util.RemovableHandler;
import app.util.VideoSwitchController;

public class Chip2850Controller extends VideoChipBase {
    public String logTag = "2850";
    /**
     * Bus handle opened by start; every register read and write of this instance goes through it.
     */
    public I2cDevice i2c = new I2cDevice();

    /**
     * Last channel passed to selectChannel; updateFormat stores the detected camera type in the
     * camera_type property only when this is 1.
     */
    public static int currentChannel = 1;
    // I2C 设备地址
    public static int iicAddress = 0x44;
    /**
     * Set once a table load in initChip or refreshVideoParameters2 goes through; recheckTask
     * clears it when camera mode is 0 so the chip is initialized again.
     */
    public static boolean videoReady = false;
    /**
     * Format last applied, set to -1 by every reset so the next updateFormat reloads the table for
     * whatever format is detected.
     */
    public static int currentFormat = -1;
    /**
     * Set by every chip reset and cleared only by refreshVideoParameters2; while it is set,
     * checkIicError counts no mismatches and zeroes the counter.
     */
    public static boolean resetPending = false;
    /**
     * Set by closeVideo2 and cleared by selectChannel; while it is set, updateFormat never reports
     * the signal as on.
     */
    public static boolean signalLost = false;
    /**
     * Consecutive check-register mismatches seen by checkIicError; the third one resets the chip.
     */
    public static int iicErrorCount = 0;
    /**
     * Register numbers matching the literals used below: 0x40 is the page register, 0x41 the
     * channel register, and 0x10, 0x12 and 0x11 take the three image values from setImageAdjust.
     */
    public final int regPage = 0x40;
    public final int regChannel = 0x41;
    public final int regAddrA = 0x10;
    public final int regAddrB = 0x12;
    public final int regAddrC = 0x11;

    /**
     * Counts watchdog runs so the check and default-restore steps happen on every tenth run.
     */
    public int frameCounter = 0;
    public int retryCount = 0;
    public int lastError = 0;

    /**
     * Resets the chip through the native call and marks state so the format is reapplied and error
     * counting waits for refreshVideoParameters2.
     */
    public static void resetVideoIc() {
        ToolsJni.cmd_33_reset_videoIc(1);
        currentFormat = -1;
        resetPending = true;
        iicErrorCount = 0;
    }

    /**
     * Chip code 4 opens /dev/i2c-4 and 5 opens /dev/i2c-0; any other code opens no bus, but the
     * listener and watchdog are still registered.
     */
    public void start() {
        switch (ModelConfig.getChipCode()) {
            case 4:
                i2c.openDevice("/dev/i2c-4");
                break;
            case 5:
                i2c.openDevice("/dev/i2c-0");
                break;
        }

        ChannelTable.handler.addListener(recheckTask, 0);
        DeviceSwitcher.postToThreadG(watchdogTask);
        Log.d(logTag, "void in()......");
    }

    /**
     * Removes the listener and watchdog that start registered, so format and error polling stop.
     */
    public void stop() {
        ChannelTable.handler.removeListener(recheckTask);
        DeviceSwitcher.removeFromThreadG(watchdogTask);
        Log.d(logTag, "void out()......");
    }

    /**
     * Does nothing in debug mode; otherwise it reports the signal as off and sets signalLost, so
     * the watchdog cannot switch it back on until selectChannel runs.
     */
    public void closeVideo2() {
        Log.d(logTag, "void closeVideo()......");
        if (SystemProperties.getBoolean("sys.fyt.video.debug", false)) {
            return;
        }
        MainControl.setSignalState(0);
        signalLost = true;
        Log.d(logTag, "closeVideo.signalOn(111111111)");
    }

    /**
     * Initializes only while videoReady is false, and a negative table result keeps the flag false
     * so the next call tries again; channels outside 0 to 10 are then ignored.
     */
    public void openVideo2(int channel) {
        if (!videoReady && initChip() >= 0) {
            videoReady = true;
        }
        if (channel >= 0 && channel <= 10) {
            Log.d(logTag, "void openVideo()......");
            selectChannel(channel);
        }
    }

    /**
     * Reloads the NTSC table whatever format was detected, reapplies the current channel, and
     * clears resetPending so checkIicError counts mismatches again.
     */
    public void refreshVideoParameters2() {
        writeTable(tableNtsc);
        videoReady = true;
        selectChannel(currentChannel);
        resetPending = false;
        Log.d(logTag, "void refreshVideoParameters()......");
    }

    /**
     * Writes brightness, contrast and hue to registers 0x10, 0x12 and 0x11 in that order, keeping
     * only the low 8 bits, so 300 is written as 44. Before each write it waits for the iic busy
     * property to leave 1 (at most 200 checks 2 ms apart, about 400 ms), then for register 0x40 to
     * read 0 (at most 200 reads 5 ms apart, about 1 s). After either limit it writes anyway.
     */
    public void setImageAdjust(int channel, int brightness, int contrast, int hue2) {
        // 设置图像参数
        if (SystemProperties.getBoolean("sys.fyt.video.debug", false)) {
            return;
        }
        if (SystemProperties.getInt("sys.fyt.cvbs.iic.busy", -1) == 1) {
            for (int i = 0; i < 200; i++) {
                SystemController.sleepQuietly((long) 2);
                int iicbusyflag = SystemProperties.getInt("sys.fyt.cvbs.iic.busy", -1);
                Log.d(logTag, "iicbusyflag11111***** = " + iicbusyflag + "i***=" + i);
                if (iicbusyflag == 0) {
                    break;
                }
            }
        }
        // A read of -1, returned when the reverse state is 0, is nonzero too, so that case keeps
        // this loop going until the limit.
        int regpage = 0;
        int int_03 = readRegister(iicAddress, 0x40);
        while (int_03 != 0 && regpage < 200) {
            regpage++;
            Log.d(logTag, "2850pageerror111111!!***** = ");
            SystemController.sleepQuietly(5);
            int_03 = readRegister(iicAddress, 0x40);
        }

        writeRegister(iicAddress, 0x10, brightness & 255);
        if (SystemProperties.getInt("sys.fyt.cvbs.iic.busy", -1) == 1) {
            for (int i2 = 0; i2 < 200; i2++) {
                SystemController.sleepQuietly((long) 2);
                int iicbusyflag2 = SystemProperties.getInt("sys.fyt.cvbs.iic.busy", -1);
                Log.d(logTag, "iicbusyflag22222***** = " + iicbusyflag2 + "i***=" + i2);
                if (iicbusyflag2 == 0) {
                    break;
                }
            }
        }
        regpage = 0;
        int_03 = readRegister(iicAddress, 0x40);
        while (int_03 != 0 && regpage < 200) {
            regpage++;
            Log.d(logTag, "2850pageerror22222!!***** = ");
            SystemController.sleepQuietly(5);
            int_03 = readRegister(iicAddress, 0x40);
        }

        writeRegister(iicAddress, 0x12, contrast & 255);
        if (SystemProperties.getInt("sys.fyt.cvbs.iic.busy", -1) == 1) {
            for (int i3 = 0; i3 < 200; i3++) {
                SystemController.sleepQuietly((long) 2);
                int iicbusyflag3 = SystemProperties.getInt("sys.fyt.cvbs.iic.busy", -1);
                Log.d(logTag, "iicbusyflag33333***** = " + iicbusyflag3 + "i***=" + i3);
                if (iicbusyflag3 == 0) {
                    break;
                }
            }
        }
        regpage = 0;
        int_03 = readRegister(iicAddress, 0x40);
        while (int_03 != 0 && regpage < 200) {
            regpage++;
            Log.d(logTag, "2850pageerror333333!!***** = ");
            SystemController.sleepQuietly(5);
            int_03 = readRegister(iicAddress, 0x40);
        }

        writeRegister(iicAddress, 0x11, hue2 & 255);
        Log.d(logTag, "void videoImageSet()......");
    }

    /**
     * Only logs for channels 0 to 10; no register is written.
     */
    public void setVideoParameters(int channel) {
        if (channel >= 0 && channel <= 10) {
            Log.d(logTag, "void videoParameters()......");
        }
    }

    /**
     * Skipped while the iic busy property is 1. Otherwise it writes 8 to register 64 and rewrites
     * registers 0x10, 0x11 and 0x12 with 8, 84 and 71 as a set if any one differs. Register 64
     * then goes back to 0, the value setImageAdjust waits for before it writes.
     */
    public void restoreDefaults() {
        if (SystemProperties.getInt("sys.fyt.cvbs.iic.busy", -1) == 1) {
            return;
        }
        writeRegister(iicAddress, 64, 8);
        int b1 = readRegister(iicAddress, 0x10);
        int b2 = readRegister(iicAddress, 0x11);
        int b3 = readRegister(iicAddress, 0x12);
        if (b1 != 8 || b2 != 84 || b3 != 71) {
            writeRegister(iicAddress, 0x10, 8);
            writeRegister(iicAddress, 0x11, 84);
            writeRegister(iicAddress, 0x12, 71);
        }
        writeRegister(iicAddress, 64, 0);
    }

    /**
     * Applies a remembered camera type without detection. 0 and 1 load the NTSC and PAL tables
     * with deinterlacing on, and 2 loads the 720p table with it off. Any other value loads nothing
     * but is still stored as currentFormat and reported.
     */
    public final void applyCameraType(int cameraType) {
        switch (cameraType) {
            case 0:
                // 设置动态参数
                SystemController.setSystemProperty("sys.fyt.cvbs.needdeinterlace", "1");
                Log.d(logTag, "rewritebackcarpara*****(NOR_CVBS_NTSC)!");
                writeTable(tableNtsc);
                break;
            case 1:
                // 设置动态参数
                SystemController.setSystemProperty("sys.fyt.cvbs.needdeinterlace", "1");
                Log.d(logTag, "rewritebackcarpara*****(NOR_CVBS_PAL)!");
                writeTable(tablePal);
                break;
            case 2:
                // 设置动态参数
                SystemController.setSystemProperty("sys.fyt.cvbs.needdeinterlace", "0");
                Log.d(logTag, "rewritebackcarpara*****(TVI_720P_25FPS)!");
                writeTable(tableTvi720p);
                break;
        }
        currentFormat = cameraType;
        MainControl.setVideoFormat(cameraType);
    }

    /**
     * Runs on each watchdog pass. A detected -1, or a value equal to currentFormat, changes
     * nothing. Example: after a reset currentFormat is -1 and detectFormat returns 1, so on
     * channel 1 camera_type becomes 1, the PAL table is written and format 1 is reported. Values 3
     * to 7 only update and report the format.
     */
    public final void updateFormat() {
        int temp = detectFormat();
        if (!(currentFormat == temp || temp == -1)) {
            Log.d(logTag, "formatpre = " + currentFormat + "temp = " + temp);
            if (currentChannel == 1 && temp != -1) {
                SystemProperties.set("sys.fyt.camera_type", temp + "");
            }
            currentFormat = temp;
            switch (currentFormat) {
                case 0:
                    // 设置动态参数
                    SystemController.setSystemProperty("sys.fyt.cvbs.needdeinterlace", "1");
                    Log.d(logTag, "refreshVideoParameters(NOR_CVBS_NTSC)!");
                    writeTable(tableNtsc);
                    break;
                case 1:
                    // 设置动态参数
                    SystemController.setSystemProperty("sys.fyt.cvbs.needdeinterlace", "1");
                    Log.d(logTag, "refreshVideoParameters(NOR_CVBS_PAL)!");
                    writeTable(tablePal);
                    break;
                case 2:
                    // 设置动态参数
                    SystemController.setSystemProperty("sys.fyt.cvbs.needdeinterlace", "0");
                    Log.d(logTag, "refreshVideoParameters(TVI_720P_25FPS)!");
                    writeTable(tableTvi720p);
                    break;
            }
            MainControl.setVideoFormat(currentFormat);
        }
        // The signal-on report repeats on every call while the flag holds, but never while
        // signalLost from closeVideo2 is set.
        if (getSignalFlag() != 0 && !signalLost) {
            MainControl.setSignalState(1);
        }
    }

    /**
     * Returns lastFormat, the last stable result, whenever the signal is off, the bus is busy or
     * the first two reads differ, so one noisy sample never changes the format.
     */
    public final int detectFormat() {
        if (readSignalOnOff() != 0) {
            if (SystemProperties.getInt("sys.fyt.cvbs.iic.busy", -1) == 1) {
                return lastFormat;
            }
            // 连续三次读取一致才更新格式
            int temp = readRegister(iicAddress, 0x03) & 7;
            SystemController.sleepQuietly(50);
            int temp_1 = readRegister(iicAddress, 0x03) & 7;
            if (temp != temp_1) {
                return lastFormat;
            }
            SystemController.sleepQuietly(50);
            int temp_2 = readRegister(iicAddress, 0x03) & 7;
            // If only the third read differs, the three values are logged and lastFormat stays as
            // it was.
            if (temp == temp_1 && temp == temp_2) {
                if (tempSaved != temp) {
                    Log.d(logTag, "temp_pre = " + tempSaved + "temp = " + temp);
                    tempSaved = temp;
                }
                // Raw values map 0→5, 1→4, 2→7, 3→6, 4→3, 5→2 and 7→-1. Raw 6 reads bit 2 of
                // register 0x01 and gives 1 when that bit is set, 0 otherwise, so 0x04 gives 1 and
                // 0x08 gives 0.
                switch (temp) {
                    case 0:
                        lastFormat = 5;
                        break;
                    case 1:
                        lastFormat = 4;
                        break;
                    case 2:
                        lastFormat = 7;
                        break;
                    case 3:
                        lastFormat = 6;
                        break;
                    case 4:
                        lastFormat = 3;
                        break;
                    case 5:
                        lastFormat = 2;
                        break;
                    case 6:
                        SystemController.sleepQuietly(50);
                        int src = readRegister(iicAddress, 0x01) >> 2;
                        if (!(1 == (src & 1))) {
                            lastFormat = 0;
                            break;
                        }
                        lastFormat = 1;
                        break;
                    case 7:
                        lastFormat = -1;
                        break;
                }
            } else {
                Log.d(logTag, "temp = " + temp + "temp1 = " + temp_1 + "temp2 = " + temp_2);
            }

        } else if (!SystemProperties.getBoolean("sys.fyt.video.debug", false)) {
            MainControl.setSignalState(0);
        }

        return lastFormat;
    }

    /**
     * Returns 1 for a usable signal. With signalState 0 that only needs bit 7 of register 0x01
     * clear; otherwise bit 7 must be clear and bits 6, 5 and 4 set. So 0x70 gives 1, while 0x60
     * and 0xF0 give 0. Each bit test does its own read.
     */
    public final int getSignalFlag() {
        if (signalState == 0) {
            if ((readRegister(iicAddress, 0x01) >> 7 & 1) == 0) {
                return 1;
            }
            return 0;
        } else if ((readRegister(iicAddress, 0x01) >> 7 & 1) != 1 && (readRegister(iicAddress, 0x01) >> 6 & 1) != 0 && (readRegister(iicAddress, 0x01) >> 5 & 1) != 0 && (readRegister(iicAddress, 0x01) >> 4 & 1) != 0) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * signalState is cached by readSignalOnOff and returned unchanged while the bus is busy.
     * signalStateSaved and tempSaved only keep the previous value so each change is logged once.
     */
    public int signalState = 0;
    public int signalStateSaved = 0;
    public int tempSaved = 0;
    /**
     * Last stable format from detectFormat; it stays -1 until a stable read maps to a format.
     */
    public int lastFormat = -1;

    /**
     * Sets signalState to 1 when bit 7 of register 0x01 is clear and to 0 when it is set, so 0x80
     * gives 0. In debug mode the read returns 1, giving state 1; a read of -1 has bit 7 set and
     * gives 0.
     */
    public final int readSignalOnOff() {
        if (SystemProperties.getInt("sys.fyt.cvbs.iic.busy", -1) == 1) {
            return signalState;
        }
        if ((readRegister(iicAddress, 0x01) >> 7 & 1) != 0) {
            signalState = 0;
        } else {
            signalState = 1;
        }
        if (signalStateSaved != signalState) {
            Log.d(logTag, "signalonoffsave = " + signalState + "signalonofftemp = " + signalStateSaved);
            signalStateSaved = signalState;
        }
        return signalState;
    }

    /**
     * Counts a mismatch only when register 254 is not 40, register 255 is not 80 and no reset is
     * pending. If either register matches, or a reset is pending, the count drops to 0. The third
     * counted mismatch resets the chip.
     */
    public final void checkIicError() {
        int error2;
        if (SystemProperties.getInt("sys.fyt.cvbs.iic.busy", -1) == 1) {
            return;
        }
        error2 = readRegister(iicAddress, 254);
        int error3 = readRegister(iicAddress, 255);
        if (error2 != 40 && error3 != 80 && !resetPending) {
            iicErrorCount++;
            if (iicErrorCount >= 3) {
                Log.d(logTag, "IIC error------,reseting 2850!!");
                Log.d("LG", "2850pI2c errorreset 2850");
                // The counter is left at 3 here; the next check zeroes it, because resetPending is
                // now set.
                ToolsJni.cmd_33_reset_videoIc(1);
                currentFormat = -1;
                resetPending = true;
                return;
            }
            return;
        }
        iicErrorCount = 0;
    }

    /**
     * Loads the 720p table. The result is the sum of the per-write results of 1 or -1, so it goes
     * negative when more writes are refused than accepted. openVideo2 and initRetryTask then treat
     * the init as failed.
     */
    public final int initChip() {
        int result = 0 + writeTable(tableTvi720p);
        Log.d(logTag, "int init()......");
        return result;
    }

    /**
     * Maps the channel to a video port through DataState.videoPorts, and ports 1 to 4 to values 0
     * to 3 for register 0x41; other ports write nothing. Channel 1 also reapplies the camera type
     * remembered in the camera_type property, if one is set.
     */
    public final void selectChannel(int channel) {
        if (channel >= 0 && channel <= 10) {
            int videoPort = DataState.videoPorts[channel];
            Log.d(logTag, "2850channel = " + channel + " videoPort = " + videoPort);
            currentChannel = channel;
            signalLost = false;
            int value = -1;
            switch (videoPort) {
                case 1:
                    value = 0;
                    break;
                case 2:
                    value = 1;
                    break;
                case 3:
                    value = 2;
                    break;
                case 4:
                    value = 3;
                    break;
            }
            if (value != -1) {
                // Gives a busy bus one 100 ms pause; the write is attempted either way.
                if (SystemProperties.getInt("sys.fyt.cvbs.iic.busy", -1) == 1) {
                    SystemController.sleepQuietly(100);
                }
                int writeResult = writeRegister(iicAddress, 0x41, value);
                int i = 0;
                // 最多重试 60 次，超出后 i 为 61
                while (writeResult == -1) {
                    if (i++ >= 60) {
                        break;
                    }
                    Log.d("LG", "2850pageerror111111!!***** = ");
                    writeResult = writeRegister(iicAddress, 0x41, value);
                    SystemController.sleepQuietly(50);
                }
                // Only 60 failed retries leave i at 61, so a retry that succeeds stops early and
                // no reset follows. On failure the chip is reset and restoreDefaults runs.
                if (i == 61) {
                    Log.d("LG", "2850pageerror111111!!***** reset 2850");
                    ToolsJni.cmd_33_reset_videoIc(1);
                    currentFormat = -1;
                    resetPending = true;
                    restoreDefaults();
                    iicErrorCount = 0;
                }
                Log.d(logTag, "2850 channel value = " + String.format("%02X ", new Object[]{Integer.valueOf(value)}) + " writeresult = " + writeResult);
            }
            int memory_camera = SystemProperties.getInt("sys.fyt.camera_type", -1);
            if (memory_camera != -1 && channel == 1) {
                Log.d(logTag, "直接使用记忆的摄像头类型来刷 2825参数 = " + memory_camera);
                applyCameraType(memory_camera);
            }
        }
    }

    /**
     * Walks the table as (register, value) pairs and tracks the page from every register-64 entry.
     * It returns the sum of the writeRegister results, or 0 for a null or empty table. A trailing
     * unpaired element is ignored.
     */
    public final int writeTable(int[] table) {
        int result = 0;
        if (table == null || table.length <= 0) {
            return 0;
        }
        if (SystemProperties.getInt("sys.fyt.cvbs.iic.busy", -1) == 1) {
            SystemController.sleepQuietly(200);
        }
        int regPage = 0;
        for (int i = 0; i < table.length - 1; i += 2) {
            if (table[i] == 64) {
                regPage = table[i + 1];
            }
            // 第 0 页的图像和通道寄存器不在此写入
            if (regPage == 0 && (table[i] == 16 || table[i] == 18 || table[i] == 17 || table[i] == 65)) {
                // setImageAdjust and selectChannel write these registers, so a table load keeps
                // the current picture values and input; a skipped pair only logs and adds nothing
                // to the result.
                Log.d(logTag, "regAddr***************** = " + String.format("%02X ", new Object[]{Integer.valueOf(table[i])}) + " value = " + String.format("%02X ", new Object[]{Integer.valueOf(table[i + 1])}) + ";result = " + result);
            } else {
                result += writeRegister(iicAddress, table[i], table[i + 1]);
            }
        }
        return result;
    }

    /**
     * Returns 1 without touching the bus in debug mode, and -1 when
     * VideoSwitchController.updateReverseState() returns 0. Otherwise it writes and returns 1,
     * whatever the bus call reports.
     */
    public final int writeRegister(int chip, int reg, int value) {
        if (SystemProperties.getBoolean("sys.fyt.video.debug", false)) {
            return 1;
        }
        if (VideoSwitchController.updateReverseState() == 0) {
            return -1;
        }
        this.i2c.writeReg(chip, reg, value);
        return 1;
    }

    /**
     * Same guards as writeRegister: 1 in debug mode, -1 when the reverse state is 0, otherwise the
     * byte read.
     */
    public final int readRegister(int chip, int reg) {
        if (SystemProperties.getBoolean("sys.fyt.video.debug", false)) {
            return 1;
        }
        if (VideoSwitchController.updateReverseState() == 0) {
            return -1;
        }
        return this.i2c.readByte(chip, reg);
    }

    /**
     * Registered with ChannelTable.handler in start. Camera mode 0 only marks the chip for
     * re-initialization; any other mode queues initRetryTask.
     */
    public final Runnable recheckTask = new Runnable() {
        public void run() {
            if (DataState.cameraMode == 0) {
                videoReady = false;
            } else {
                RemovableHandler.getInstance().post(initRetryTask);
            }
        }
    };

    /**
     * Retries initChip every 1000 ms until it returns 0 or more, and stops at once if videoReady
     * is already set.
     */
    public final Runnable initRetryTask = new Runnable() {
        public void run() {
            if (!videoReady) {
                if (initChip() >= 0) {
                    videoReady = true;
                } else {
                    RemovableHandler.getInstance().postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Runs after a dcam error: it resets the chip, rewrites the page-8 defaults, and restarts
     * observation, which onUEvent stopped before posting this task.
     */
    public final Runnable resetChipTask = new Runnable() {
        public void run() {
            ToolsJni.cmd_33_reset_videoIc(1);
            currentFormat = -1;
            resetPending = true;
            restoreDefaults();
            iicErrorCount = 0;
            if (dcamErrorObserver != null) {
                try {
                    startDcamObserving();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d("LG", "Reset2850Reset2850Reset2850");
        }
    };

    /**
     * Guards startDcamObserving so startObserving is called at most once until onUEvent stops the
     * observer; both use this object's monitor.
     */
    private boolean dcamObserving = false;

    private synchronized void startDcamObserving() {
        if (!dcamObserving) {
            dcamErrorObserver.startObserving("dcam=err");
            dcamObserving = true;
        }
    }

    /**
     * On an event containing dcam=err, stops observing under the same lock as startDcamObserving
     * so the flag matches the observer. It then hands resetChipTask to HandlerTask twice, the
     * second time with a 100 ms delay.
     */
    public final UEventObserver dcamErrorObserver = new UEventObserver() {
        public void onUEvent(UEventObserver.UEvent event) {
            String message = event.toString();
            if (message == null) {
                return;
            }
            if (message.contains("dcam=err")) {
                Log.d("LG", "dcam=errdcam=errdcam=err");
                synchronized (Chip2850Controller.this) {
                    stopObserving();
                    dcamObserving = false;
                }
                HandlerTask.postCancelable(RemovableHandler.getInstance(), resetChipTask);
                HandlerTask.post(RemovableHandler.getInstance(), resetChipTask, 100L);
            }
        }
    };

    /**
     * Does nothing unless AltitudeFilter.enabled. Outside debug mode each run polls the format,
     * and every tenth run checks the check registers and restores defaults. Every run restarts
     * dcam observation if an error stopped it.
     */
    public Runnable watchdogTask = new Runnable() {
        public void run() {
            if (AltitudeFilter.enabled) {
                if (!SystemProperties.getBoolean("sys.fyt.video.debug", false)) {
                    updateFormat();
                }
                frameCounter++;
                if (frameCounter >= 10) {
                    frameCounter = 0;
                    if (!SystemProperties.getBoolean("sys.fyt.video.debug", false)) {
                        checkIicError();
                        restoreDefaults();
                    }
                }
                try {
                    startDcamObserving();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Tables for the 720p, NTSC and PAL modes as flat (register, value) pairs. A register-64 entry
     * sets the page for the pairs after it, and writeTable skips page-0 entries for 0x10, 0x11,
     * 0x12 and 0x41.
     */
    public int[] tableTvi720p = new int[]{64, 0, 0, 17, 1, 126, 2, 66, 3, 45, 4, 2, 5, 0, 6, 50, 7, 192, 8, 0, 9, 36, 10, 72, 11, 192, 12, 67, 13, 80, 14, 0, 15, 0, 16, 0, 17, 80, 18, 64, 19, 0, 20, 0, 21, 19, 22, 21, 23, 0, 24, 25, 25, 208, 26, 37, 27, 0, 28, 7, 29, 188, 30, 128, 31, 128, 32, 48, 33, 134, 34, 56, 35, 60, 36, 4, 37, 255, 38, 5, 39, 45, 40, 0, 41, 72, 42, 48, 43, 74, 44, 10, 45, 48, 46, 112, 47, 0, 48, 72, 49, 187, 50, 46, 51, 144, 52, 0, 53, 37, 54, 220, 55, 0, 56, 0, 57, 8, 58, 50, 59, 38, 60, 0, 61, 96, 62, 0, 63, 0, 65, 0, 76, 64, 78, 0, 79, 0, 181, 0, 182, 0, 183, 0, 185, 0, 186, 0, 188, 0, 190, 0, 230, 0, 231, 19, 232, 3, 239, 0, 240, 0, 243, 0, 244, 32, 245, 16, 246, 0, 250, 136, 251, 0, 252, 0, 253, 0, 64, 8, 0, 64, 1, 56, 2, 1, 7, 255, 8, 15, 19, 36, 20, 70, 21, 8, 32, 18, 37, 8, 38, 1, 39, 14, 52, 27, 35, 0, 64, 0, 255, 255};
    public int[] tableNtsc = new int[]{64, 0, 2, 71, 5, 0, 6, 50, 7, 192, 8, 0, 9, 36, 10, 72, 11, 192, 12, 19, 13, 80, 14, 0, 15, 136, 16, 248, 17, 64, 18, 96, 19, 0, 20, 0, 21, 19, 22, 121, 23, 188, 24, 18, 25, 240, 26, 7, 27, 0, 28, 9, 29, 56, 30, 128, 31, 128, 32, 64, 33, 132, 34, 54, 35, 60, 36, 4, 37, 255, 38, 5, 39, 45, 40, 0, 41, 72, 42, 48, 43, 112, 44, 42, 45, 104, 46, 87, 47, 0, 48, 98, 49, 187, 50, 150, 51, 192, 52, 0, 53, 101, 54, 220, 55, 0, 56, 0, 57, 4, 58, 50, 59, 38, 60, 0, 61, 96, 62, 0, 63, 0, 65, 0, 76, 64, 78, 0, 79, 0, 80, 0, 81, 0, 82, 0, 83, 0, 84, 0, 181, 0, 182, 0, 183, 0, 185, 0, 186, 0, 188, 0, 190, 0, 230, 0, 231, 19, 232, 3, 239, 0, 240, 0, 243, 0, 244, 32, 245, 16, 246, 0, 250, 136, 251, 0, 252, 0, 64, 8, 0, 64, 1, 56, 2, 1, 8, 15, 19, 36, 20, 87, 21, 12, 32, 18, 37, 4, 38, 0, 39, 7, 52, 27, 35, 64, 64, 0};
    public int[] tablePal = new int[]{64, 0, 2, 71, 5, 0, 6, 50, 7, 192, 8, 0, 9, 36, 10, 72, 11, 192, 12, 19, 13, 81, 14, 0, 15, 136, 16, 248, 17, 64, 18, 96, 19, 0, 20, 0, 21, 19, 22, 118, 23, 188, 24, 23, 25, 32, 26, 23, 27, 0, 28, 9, 29, 72, 30, 128, 31, 128, 32, 72, 33, 132, 34, 55, 35, 63, 36, 4, 37, 255, 38, 5, 39, 45, 40, 0, 41, 72, 42, 48, 43, 112, 44, 42, 45, 100, 46, 86, 47, 0, 48, 122, 49, 74, 50, 77, 51, 240, 52, 0, 53, 101, 54, 220, 55, 0, 56, 0, 57, 4, 58, 50, 59, 38, 60, 0, 61, 96, 62, 0, 63, 0, 65, 0, 76, 64, 78, 0, 79, 0, 80, 0, 81, 0, 82, 0, 83, 0, 84, 0, 181, 0, 182, 0, 183, 0, 185, 0, 186, 0, 188, 0, 190, 0, 230, 0, 231, 19, 232, 3, 239, 0, 240, 0, 243, 0, 244, 32, 245, 16, 246, 0, 250, 136, 251, 0, 252, 0, 64, 8, 0, 64, 1, 56, 2, 1, 8, 15, 19, 36, 20, 87, 21, 12, 32, 18, 37, 4, 38, 0, 39, 7, 52, 27, 35, 64, 64, 0};
}
