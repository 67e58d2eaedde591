/*
 * Drives a video decoder chip over I2C. start opens a bus device chosen by the chip code and posts
 * three runnables, and stop removes them and closes the bus. The poll task checks whether the chip
 * answers and is locked, then sets the video source. The mode task calls applyMode, which reposts
 * itself until the three-read signal check is stable. openVideo2 and refreshVideoParameters2 write
 * the base register table once, tracked by videoReady, and then applyLevel writes the input-select
 * register for the level; the static fields carry this state between the paths.
 */
package app.lorbetec;

import android.os.SystemProperties;

import com.valdetra.jni.ToolsJni;

import app.control2.ModelConfig;
import app.core.SystemController;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import app.util.I2cDevice;
import app.util.RemovableHandler;
import app.util.VideoSwitchController;

public class VideoIcController extends VideoChipBase {
    /**
     * Cleared on every exit from refreshVideoParameters2.
     */
    public static boolean busy;
    /**
     * Counts delayed chip resets posted by writeTable, which stops posting at 5; openVideo2 sets
     * it back to 0.
     */
    public static int resetCount;
    /**
     * True once regTable has been written without a negative result. The poll task clears it when
     * register 0 reads 0, and writeTable clears it on a failed write, so the next applyLevel or
     * refresh writes the table again.
     */
    public static boolean videoReady;
    /**
     * Set after applyMode writes a mode table, so the next setSource with a nonzero source writes
     * register 115 even if the source is unchanged.
     */
    public static boolean forceApply;
    /**
     * Taken from DataState.modeTable[level] in setVideoParameters and read back by the mode task
     * through getMode.
     */
    public static int currentMode;
    public static int currentLevel;
    /**
     * Slave address passed to every readReg and writeReg call.
     */
    public static int chipId = 68;
    /**
     * Last source passed to setSource, used to skip repeated writes.
     */
    public int lastSource;
    public final String chipName;
    public final Runnable resetTask;
    public I2cDevice i2cBus;
    /**
     * Register/value pairs written by applyMode when DataState.videoType is 1; lowTable is used
     * for every other type.
     */
    public int[] highTable;
    public int[] lowTable;
    public Runnable pollTask;
    public Runnable modeTask;
    /**
     * Base register/value pairs written by writeRegTable; writeTable skips the addresses that
     * other methods set.
     */
    public int[] regTable;

    public VideoIcController() {
        this.chipName = "tw9992";
        this.i2cBus = new I2cDevice();
        this.resetTask = new Runnable() {
            @Override
            public void run() {
                int state = DataState.sourceCount;
            }
        };
        this.pollTask = new Runnable() {
            @Override
            public void run() {
                boolean on2;
                // The source is on only when AltitudeFilter is enabled, videoReady is true,
                // register 0 reads above 0 and isLocked returns nonzero.
                boolean on3 = AltitudeFilter.enabled;
                boolean v2 = true;
                if (!on3 || !VideoIcController.videoReady) {
                    on2 = false;
                } else if (VideoIcController.this.readReg(VideoIcController.chipId, 0) > 0) {
                    if (VideoIcController.this.isLocked() != 0) {
                        // The result is unused here; the call only reports the lock bit to
                        // MainControl when all three reads agree.
                        VideoIcController.this.readStable();
                        on2 = true;
                    } else {
                        on2 = false;
                    }
                } else {
                    VideoIcController.videoReady = false;
                    ToolsJni.cmd_33_reset_videoIc(1);
                    return;
                }
                // With the debug property set, v2 stays true and the source is forced on.
                if (!SystemProperties.getBoolean("sys.fyt.video.debug", false)) {
                    v2 = on2;
                }
                VideoIcController.this.setSource(v2 ? 1 : 0);
                MainControl.setVideoSource(v2 ? 1 : 0);
            }
        };
        this.modeTask = new Runnable() {
            @Override
            public void run() {
                VideoIcController.this.applyMode(VideoIcController.getMode());
            }
        };
        this.regTable = new int[]{112, 1, 28, 31, 0, 146, 1, 0, 2, 64, 3, 105, 4, 0, 5, 9, 12, 204, 13, 0, 16, 232, 17, 117, 18, 24, 19, 128, 20, 128, 21, 0, 23, 128, 24, 68, 25, 6, 26, 16, 27, 0, 29, 127, 31, 0, 32, 80, 33, 34, 34, 240, 35, 207, 36, 188, 37, 184, 38, 68, 39, 56, 40, 0, 41, 0, 42, 120, 43, 68, 44, 48, 45, 20, 46, 165, 47, 228, 48, 0, 49, 16, 50, 255, 51, 197, 52, 26, 53, 0, 54, 90, 55, 24, 56, 221, 57, 0, 58, 48, 59, 0, 60, 0, 61, 0, 63, 26, 64, 128, 65, 0, 66, 0, 72, 2, 73, 0, 74, 161, 75, 10, 76, 0, 77, 1, 78, 1, 80, 0, 81, 119, 82, 0, 83, 0, 84, 22, 85, 0, 86, 0, 87, 0, 88, 0, 96, 0, 97, 0, 98, 0, 99, 0, 113, 165, 114, 160, 116, 240, 117, 0, 118, 23, 119, 5, 120, 136, 121, 6, 122, 40, 123, 70, 124, 179, 125, 6, 126, 19, 127, 16, 128, 5, 129, 160, 130, 17, 131, 17, 132, 2, 133, 14, 134, 8, 135, 55, 136, 0, 137, 0, 138, 2, 139, 51, 140, 34, 141, 3, 142, 34, 143, 1, 144, 0, 145, 12, 146, 0, 147, 14, 148, 7, 149, 255, 150, 26, 155, 2, 160, 0, 161, 0, 162, 48, 163, 192, 164, 0, 192, 71, 193, 32, 255, 255};
        this.lowTable = new int[]{7, 2, 8, 21, 9, 240, 10, 20, 11, 208, 115, 32};
        this.highTable = new int[]{7, 18, 8, 23, 9, 32, 10, 30, 11, 208, 115, 32};
    }

    @Override
    public void start() {
        // Codes 4, 5 and 7 select a bus device; any other code opens nothing.
        int chipCode = ModelConfig.getChipCode();
        switch (chipCode) {
            case 4:
                this.i2cBus.openDevice("/dev/i2c-4");
                break;
            case 5:
            case 7:
                this.i2cBus.openDevice("/dev/i2c-0");
                break;
        }

        ChannelTable.mainHandler.post(this.resetTask, 0);
        DeviceSwitcher.postToThreadG(this.pollTask);
        ChannelTable.delayHandler.post(this.modeTask, 0);
    }

    @Override
    public void stop() {
        ChannelTable.mainHandler.remove(this.resetTask);
        DeviceSwitcher.removeFromThreadG(this.pollTask);
        ChannelTable.delayHandler.remove(this.modeTask);
        this.i2cBus.close();
    }

    // Reads the signal bit three times; returns it when all reads agree, else -1.
    public final int readStable() {
        // Bit 0 of register 3, read three times with 10 ms between reads.
        int s1 = (readReg(chipId, 3) & 1) != 0 ? 1 : 0;
        SystemController.sleepQuietly(10L);
        int s2 = (readReg(chipId, 3) & 1) != 0 ? 1 : 0;
        SystemController.sleepQuietly(10L);
        int s3 = (readReg(chipId, 3) & 1) != 0 ? 1 : 0;

        // For example, reads of 1, 1 and 0 give -1, so callers such as applyMode retry.
        if ((s1 != s2) || (s1 != s3) || (s2 != s3)) {
            s1 = -1;
        } else if (isLocked() != 0) {
            // The agreed bit is reported only when the lock check also passes.
            MainControl.setSignalLocked(s1);
        }

        return s1;
    }

    public final int isLocked() {
        int stat = readReg(chipId, 3);
        // Bits 5 to 7 must equal 3 before bit 3 counts. For example, 104 (binary 01101000) gives
        // 104 >> 5 = 3 and bit 3 = 1, so the result is 1.
        if (((stat >> 5) & 7) == 3) {
            return ((stat >> 3) & 1) == 1 ? 1 : 0;
        }
        return 0;
    }

    public final void setSource(int source) {
        // A source of 0 only records lastSource and leaves forceApply unchanged.
        if (this.lastSource != source || forceApply) {
            this.lastSource = source;
            if (source != 0) {
                SystemController.sleepQuietly(100L);
                writeReg(chipId, 115, 0);
                forceApply = false;
            }
        }
    }

    public final int writeRegTable() {
        return writeTable(this.regTable);
    }

    public static int getMode() {
        return currentMode;
    }

    /**
     * Reposts the mode task until the three-read stability check yields 0 or 1. Only modes 1-4, 6 and 7 write
     * a table; mode 5 and unknown modes write nothing.
     */
    public final void applyMode(int mode) {
        // Removing the task before posting it again keeps at most one pending copy of the mode
        // task.
        if (readStable() == -1) {
            ChannelTable.delayHandler.remove(this.modeTask);
            ChannelTable.delayHandler.post(this.modeTask, 0);
        } else if (mode == 1 || mode == 2 || mode == 3 || mode == 4 ||
                mode == 6 || mode == 7) {
            if (DataState.videoType != 1) {
                writeTable(this.lowTable);
                forceApply = true;
            } else {
                writeTable(this.highTable);
                forceApply = true;
            }
        }
    }

    /**
     * Walks ref as register/value pairs; with an odd length, the last element is ignored.
     */
    public final int writeTable(int[] ref) {
        int result = 0;
        int i = 0;
        while (i < ref.length - 1) {
            // registers written elsewhere (input select and image adjust) are skipped
            if (ref[i] == 2 || ref[i] == 16 || ref[i] == 17 || ref[i] == 19 || ref[i] == 20) {
            } else {
                // The results are summed, and the loop stops as soon as the running sum goes
                // negative, for example after a -1 from writeReg.
                result += writeReg(chipId, ref[i], ref[i + 1]);
                if (result < 0) {
                    videoReady = false;
                    // Both branches stop the walk; only the first five failures schedule a native
                    // reset, 500 ms later.
                    if (resetCount < 5) {
                        resetCount++;
                        RemovableHandler.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ToolsJni.cmd_33_reset_videoIc(1);
                            }
                        }, 500L);
                        break;
                    }
                    break;
                }
            }
            i += 2;
        }
        // An empty table returns 0, which callers treat as success.
        return result;
    }

    public final int readReg(int slave, int addr) {
        // In debug mode every read returns 1, so the poll task sees the chip as present.
        if (SystemProperties.getBoolean("sys.fyt.video.debug", false)) {
            return 1;
        }
        // A 0 here looks the same as an absent chip to the poll task.
        if (VideoSwitchController.updateReverseState() == 0) {
            return 0;
        }
        return this.i2cBus.readByte(slave, addr);
    }

    public final int writeReg(int slave, int addr, int val) {
        if (SystemProperties.getBoolean("sys.fyt.video.debug", false)) {
            return 1;
        }
        // The -1 makes writeTable treat the write as failed.
        if (VideoSwitchController.updateReverseState() == 0) {
            return -1;
        }
        return this.i2cBus.writeReg(slave, addr, val);
    }

    @Override
    public void openVideo2(int level) {
        // Levels outside 0 to 10 are ignored, which also keeps the later modeTable index in range.
        if (level < 0 || level > 10) {
            return;
        }
        currentLevel = level;
        applyLevel(level);
        resetCount = 0;
    }

    @Override
    public void closeVideo2() {
    }

    @Override
    public void refreshVideoParameters2() {
        // The base table is written only while not ready, and a non-negative result marks it
        // ready.
        if (videoReady || writeRegTable() < 0) {
        } else {
            videoReady = true;
        }
        if (VideoSwitchController.updateReverseState() != 0) {
            int level = currentLevel;
            // Level 0 skips both applyLevel and setVideoParameters.
            if (level != 0) {
                applyLevel(level);
                setVideoParameters(currentLevel);
                busy = false;
                return;
            }
        }
        busy = false;
    }

    @Override
    public void setImageAdjust(int length, int lightness, int saturation, int abs) {
        // Each value is cut to its low byte, for example 300 & 255 = 44; saturation goes to both
        // 19 and 20.
        writeReg(chipId, 16, lightness & 255);
        writeReg(chipId, 17, abs & 255);
        writeReg(chipId, 19, saturation & 255);
        writeReg(chipId, 20, saturation & 255);
    }

    @Override
    public synchronized void setVideoParameters(int level) {
        // Calls made before the base table is written are dropped. This method is synchronized on
        // the same object as applyLevel.
        if (level < 0 || level > 10 || !videoReady) {
        } else {
            currentLevel = level;
            currentMode = DataState.modeTable[level];
            applyMode(currentMode);
        }
    }

    public final synchronized void applyLevel(int level) {
        // The level is not range-checked here; the callers pass 0 to 10 or the stored
        // currentLevel.
        int mode = DataState.modeTable[level];
        if (!videoReady && writeRegTable() >= 0) {
            videoReady = true;
        }
        int regValue = -1;
        // The mode selects the value for register 2. Modes 2 and 3 swap 68 and 67 by
        // DataState.sourceFlag; for example, mode 3 with sourceFlag 0 gives 67.
        switch (mode) {
            case 1:
                regValue = 69;
                break;
            case 2:
                if (DataState.sourceFlag == 0) {
                    regValue = 68;
                    break;
                } else {
                    regValue = 67;
                    break;
                }
            case 3:
                if (DataState.sourceFlag == 0) {
                    regValue = 67;
                    break;
                } else {
                    regValue = 68;
                    break;
                }
            case 4:
                regValue = 66;
                break;
            case 5:
            default:
                regValue = -1;
                break;
            case 6:
                regValue = 65;
                break;
            case 7:
                regValue = 64;
                break;
        }

        // Mode 5 and unknown modes leave register 2 unchanged.
        if (regValue != -1) {
            writeReg(chipId, 2, regValue);
        }

    }
}
