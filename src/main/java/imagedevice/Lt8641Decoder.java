/*
 * Controls a video chip with four selectable inputs over I2C, as one ImageDevice. Register writes
 * go through writeReg and reads through readReg, and two native IO lines plus register 0xEA pick
 * the active input. resetState runs the fixed register program in isReady and records whether
 * every write succeeded. openVideo2 then maps channels 11 to 14 to inputs 1 to 4, using the table
 * built in onInit, and applies the input. getSignalState is the polling entry point: it checks
 * that the measured clock holds steady, and on first sight of a signal it locks tuning and runs
 * configureTiming, searchPhase, resetPll, resetPhase and calibrateClock in that order, then tracks
 * PLL lock on later polls; the shared flags tuningLocked and clockUnstable gate most of these
 * steps.
 */
package imagedevice;

import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;

import com.valdetra.jni.ToolsJni;

import app.util.ElapsedTimeout;
import app.util.HexFormatter;
import app.util.I2cDevice;
import app.util.SystemUtil;

public class Lt8641Decoder extends ImageDevice {

    /**
     * Earlier of the two readings taken by checkClockStable; the locked branch of that method
     * compares new readings against it, and it is zeroed whenever a check fails.
     */
    public int previousClock;
    /**
     * Last PLL lock result; getSignalState re-polls the PLL only while this and tuningLocked are
     * both true, and sets it true when tuning first locks.
     */
    public boolean pllLocked1;
    /**
     * Result of the last detectSignal call, meaning the active input's bit in register 0xF7 was
     * set; getSignalState starts tuning only when it is true.
     */
    public boolean signalOn4 = false;
    /**
     * Later reading from checkClockStable; isClockUnstable measures drift against it, and
     * setVideoOutput compares it with 250000 to pick drive settings.
     */
    public int measuredClock;
    public boolean notReady = false;
    /**
     * Both timers only throttle the logging in readClockFreq, one per log line, to one message per
     * 500 units of isExpired.
     */
    public ElapsedTimeout elapsedTimeout3 = new ElapsedTimeout();
    public ElapsedTimeout elapsedTimeout4 = new ElapsedTimeout();
    /**
     * Format index learned by handleKey: 0, 2 or 6 for a packed size of 480, 720 or 1080, and -1
     * when unknown.
     */
    public int palIndex = -1;
    /**
     * Per-channel memory of palIndex for channels 11 to 14, written by handleKey and restored by
     * openVideo2 with -1 as the default.
     */
    public SparseIntArray palArray = new SparseIntArray();

    public final boolean enabled2 = true;
    public final int bankSizeA = 32;
    public final int bankSizeB = 32;
    public final int maxRegister = 47;
    public final int defaultChannel = 0;
    public final int retryCount3 = 3;
    public final int settleRetries = 3;
    public final int clockTolerance = 2500;
    public final int clockLimit = 255;
    public final int debounceCount2 = 20;
    public final int freqStep1 = 27026;
    public final int freqStep2 = 33782;
    public final int freqStep3 = 40539;
    public final int freqStep4 = 74249;
    public final int freqStep5 = 92811;
    public final int freqStep6 = 111374;
    public final int freqStep7 = 148498;
    public final int freqStep8 = 185623;
    public final int freqStep9 = 222748;
    public final int freqStep10 = 296701;
    public final int clockThresholdLow = 250000;
    public final int clockThresholdHigh = 340000;
    /**
     * Fifteen candidate values that calibrateClock writes to register 0xD6 in turn, with the
     * winner also copied to 0xD4 and 0xD8; palSettingsB holds the same entries and is used when
     * hiResMode is passed in.
     */
    public final int[] palSettingsA = {76, 12, 116, 52, 84, 20, 100, 36, 68, 4, 120, 56, 88, 24, 104};
    public final int[] palSettingsB = {76, 12, 116, 52, 84, 20, 100, 36, 68, 4, 120, 56, 88, 24, 104};
    /**
     * Per-candidate score filled by calibrateClock, where lower is better and 65535 marks a
     * candidate that was skipped or had no valid reading; palIndexBuffer collects the indexes that
     * tie for the lowest score.
     */
    public final int[] palScores = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public final byte[] palIndexBuffer = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public final byte flagOne = 1;
    public final byte flagZero = 0;
    public final byte flagTwo = 2;
    public final byte flagNone = 0;
    public final byte flagFour = 4;
    public final byte maskNone = 0;
    public final byte maskEight = 8;
    public final byte maskClear = 0;
    public final byte maskOne = 1;
    public final byte maskTwo = 2;
    public final byte maskFour = 4;
    public final byte maskEightHigh = 8;
    public final byte maskSixteen = 16;
    public final byte maskThirtyTwo = 32;
    public final byte maskSixtyFour = 64;
    public final byte maskSignBit = (byte) 0x80;
    public final boolean useAltTiming = false;
    public final boolean useDualLink = true;
    public final boolean skipInit = false;
    public final boolean forceRefresh = true;
    /**
     * clockWindow is the largest change allowed between two clock readings, and minValidClock is
     * the lowest reading checkClockStable accepts.
     */
    public final int clockWindow = 10240;
    public final int minValidClock = 16384;
    /**
     * hiResMode is set by configureTiming from bit 1 of register 111; it picks the drive settings
     * in setVideoOutput and the scan range in calibrateClock.
     */
    public boolean hiResMode;
    /**
     * When resetPending is true, the next applyInput leaves low-power mode and clears hiResMode,
     * settling and this flag.
     */
    public boolean resetPending;
    public boolean settling;
    /**
     * clockUnstable is sticky: once set, configureTiming, searchPhase, resetPll, resetPhase and
     * calibrateClock return early until getSignalState clears it.
     */
    public boolean clockUnstable;
    /**
     * tuningLocked holds from the moment getSignalState starts tuning until the clock or PLL is
     * lost or applyInput runs; while it is true, setAutoMode and setVideoOutput check clock drift
     * first.
     */
    public boolean tuningLocked = false;
    public int lastSignalCount;

    public Lt8641Decoder(int chipId, I2cDevice i2c, int capability, Handler handler) {
        super(13, chipId, i2c, capability, handler);
    }

    @Override
    public void reset2() {
        if (isDebugMode()) {
            return;
        }
        super.reset2();
        Log.e("Chip8641", "==============================>> RESET  Waiting onUEvent START " + 1);
        ToolsJni.cmd_33_reset_videoIc(this.chipId);
        Log.e("Chip8641", "==============================>> RESET Waiting onUEvent END " + 1);
    }

    /**
     * Returns the input number stored by onInit for a channel (0→0, 11→1, 12→2, 13→3, 14→4); any
     * other channel gets 0, which applyInput treats as output disabled.
     */
    public int getChannelMode(int signalStatus) {
        return channelValues.get(signalStatus, 0);
    }

    /**
     * Counts consecutive positive polls in pendingCount, capped at 4; a negative poll drops a full
     * count of 4 straight to 0 but steps a partial count down by one. Example: four true polls
     * give 1, 2, 3, 4 and the fourth returns true; one false then resets to 0, so four more true
     * polls are needed. Debug mode always reports a signal.
     */
    public boolean hasSignal5(boolean signal) {
        if (isDebugMode()) {
            return true;
        }
        if (signal) {
            if (this.pendingCount < 4) {
                this.pendingCount++;
            }
        } else if (this.pendingCount > 0) {
            if (this.pendingCount == 4) {
                this.pendingCount = 0;
            } else if (this.pendingCount > 0) {
                this.pendingCount--;
            }
        }
        Log.e("Chip8641", "  hasSignal()  SURE : imagType :  " + this.currentChannel + " last  imagFormat :  " + this.lastFormat + " tmp signalOn : " + this.signalOn4 + " checkCnt : " + this.pendingCount + " signal : " + signal);
        return this.pendingCount >= 4;
    }

    public void setPortA(int value) {
        ToolsJni.cmd_251_Normal_Io_Set(15, value);
    }

    public void setPortB(int value) {
        ToolsJni.cmd_251_Normal_Io_Set(14, value);
    }

    public int readPalIndex() {
        return debounce(this.palIndex);
    }

    /**
     * Reads count consecutive registers starting at reg from I2C address 43, the same address
     * i2cWrite uses.
     */
    public int[] readI2cRegs(int reg, int count) {
        return this.i2c.readRegs(count, 43, true, reg);
    }

    /**
     * Channel 11 tests bit 1 of register 0xF7, 12 tests bit 0, 13 bit 2 and 14 bit 3; these are
     * the same one-hot bits selectInput writes to 0xEA for those inputs. Any other channel uses
     * mask 0 and so always reads as no signal.
     */
    public boolean detectSignal() {
        int mask;
        switch (this.currentChannel) {
            case 11:
                mask = (byte) 2;
                break;
            case 12:
                mask = (byte) 1;
                break;
            case 13:
                mask = (byte) 4;
                break;
            case 14:
                mask = (byte) 8;
                break;
            default:
                mask = (byte) 0;
                break;
        }
        Log.e("Chip8641", String.format("  0xF7 : %02X   0xF5 : %02X", Integer.valueOf(readReg(0xF7)), Integer.valueOf(readReg(0xF5))));
        this.signalOn4 = ((byte) (mask & readReg(0xF7))) != 0;
        return this.signalOn4;
    }

    /**
     * Despite the name, this writes value to reg at the defaultVideo address and returns the
     * result of writeRegs. It returns -1 with no I2C device or a link marked invalid, and 1 in
     * debug mode. Every writeReg call in this class comes through here, and callers treat a result
     * above 0 as success.
     */
    public int i2cRead(int reg, int... value) {
        if (isDebugMode()) {
            return 1;
        }
        if (this.i2c == null || this.i2cInvalid) {
            return -1;
        }
        return this.i2c.writeRegs(defaultVideo, new int[]{reg}, value);
    }

    /**
     * Same kind of write, but to fixed address 43 and logged in hex; within this class only
     * handleKey calls it.
     */
    public int i2cWrite(int reg, int... value) {
        if (isDebugMode()) {
            return 1;
        }
        int i = (this.i2c == null || this.i2cInvalid) ? -1 : this.i2c.writeRegs(43, new int[]{reg}, value);
        Log.e("Chip8641", String.format("WRITE 2 6911C  [%02X  - %02X " + HexFormatter.toHexString(value, 0, value.length) + "]", Integer.valueOf(43), Integer.valueOf(reg)) + "  result : " + i + " i2c: " + this.i2c);
        return i;
    }

    @Override
    public boolean isSetupComplete() {
        Log.e("Chip8641", "==============================>> 8641 setup() loaded: " + this.loaded);
        if (!this.loaded) {
            reset2();
        }
        return this.loaded;
    }

    public int readReg(int reg) {
        return readStatus(reg);
    }

    public int readByte(int reg) {
        return readI2cRegs(reg, 1)[0];
    }


    public int writeReg(int reg, int value) {
        return i2cRead(reg, value);
    }

    public boolean isReady() {
        // Each write and checkTiming step must report a positive result, and the && chain stops at
        // the first failure, so later registers are left untouched. Only when all succeed does
        // applyInput(0) run, which leaves the output disabled until a channel is opened.
        boolean isReady = ((writeReg(234, 0) > 0) && (writeReg(231, 15) > 0) && checkTiming1() && checkTiming2() && checkTiming3()
                && checkTiming5() && checkTiming4()
                && (writeReg(209, 12) > 0)
                && (writeReg(210, 7) > 0));
        if (isReady) {
            applyInput(0);
        }

        return isReady;
    }

    public void selectInput(int index) {
        Log.e("Chip8641", "InputDDCHPD_Select  rx_num ----- " + index);
        switch (index) {
            case 0:
                writeReg(234, 0);
                Log.e("Chip8641", "InputDDCHPD_Select  rx_num ----- 0xEA,0x00");
                break;
            case 1:
                setPortA(1);
                setPortB(0);
                writeReg(234, 2);
                Log.e("Chip8641", "InputDDCHPD_Select  rx_num ----- 0xEA,0x02");
                break;
            case 2:
                setPortA(0);
                setPortB(0);
                writeReg(234, 1);
                Log.e("Chip8641", "InputDDCHPD_Select  rx_num ----- 0xEA,0x01");
                break;
            case 3:
                setPortA(0);
                setPortB(1);
                writeReg(234, 4);
                Log.e("Chip8641", "InputDDCHPD_Select  rx_num ----- 0xEA,0x04");
                break;
            case 4:
                setPortA(1);
                setPortB(1);
                writeReg(234, 8);
                Log.e("Chip8641", "InputDDCHPD_Select  rx_num ----- 0xEA,0x08");
                break;
        }
    }

    @Override
    public void closeVideo2() {
        if (isDebugMode()) {
            DeviceManager.getInstance().setChipParam(this.chipId, 0);
            return;
        }
        this.hasSignal = false;
        if (isCurrentChannel()) {
            SystemUtil.setSystemProperty("sys.fyt.cvbs.mirror", "0");
        }

        Log.e("Signal", "========================>>002 closeVideo videoId: " + this.currentChannel + " chipId : " + this.chipId);
        DeviceManager.getInstance().setChipMode(this.chipId, -1);
        DeviceManager.getInstance().setChipParam(this.chipId, 0);
        DeviceManager.getInstance().setVideoChannel(chipId, currentChannel, 0);
    }


    /**
     * Tries candidate values in register 0xD6, restarting measurement by pulsing bit 0 of register
     * 3 low then high and waiting 10 before reading a 16-bit score from 0x69:0x68. With mode set,
     * only indexes 3 to 12 are measured and the edge entries are fixed at 65535. Otherwise all 15
     * are tried: a set bit 1 in 0x6F aborts with false, and a clear bit 2 in register 92 scores
     * the candidate 65535.
     */
    public boolean calibrateClock(boolean mode) {
        if (this.clockUnstable) {
            return false;
        }
        if (isClockUnstable()) {
            this.clockUnstable = true;
            return false;
        }
        writeReg(0x23, (byte) (readReg(0x23) | 0x80));
        byte index = 0;
        if (mode) {
            this.palScores[0] = 65535;
            this.palScores[1] = 65535;
            this.palScores[2] = 65535;
            this.palScores[13] = 65535;
            this.palScores[14] = 65535;
            index = 3;
            do {
                writeReg(0xD6, this.palSettingsB[index]);
                byte status = (byte) (readReg(0x03) & 0xfe);
                writeReg(0x03, status);
                writeReg(0x03, (byte) (status | 1));
                SystemUtil.sleep(10);
                this.palScores[index] = (readReg(0x69) << 8) + readReg(0x68);
                index = (byte) (index + 1);
            } while (index <= 12);
        } else {
            do {
                if (((byte) (readReg(0x6F) & 2)) != 0) {
                    return false;
                }
                writeReg(0xD6, this.palSettingsA[index]);
                byte status = (byte) (readReg(0x03) & 0xfe);
                writeReg(0x03, status);
                writeReg(0x03, (byte) (status | 1));
                SystemUtil.sleep(10);
                if (((byte) (readReg(92) & 4)) == 0) {
                    this.palScores[index] = 65535;
                } else {
                    this.palScores[index] = (readReg(0x69) << 8) + readReg(0x68);
                }
                index = (byte) (index + 1);
            } while (index <= 14);
        }
        // Because the test uses <=, ties pick the last index with the lowest score. Example: a
        // score of 5 at indexes 4, 5 and 6 leaves scoreIndex at 6.
        byte scoreIndex = 0;
        byte minScore = 1;
        while (minScore < 15) {
            if (this.palScores[minScore] <= this.palScores[scoreIndex]) {
                scoreIndex = minScore;
            }
            minScore = (byte) (minScore + 1);
        }
        // A best score above 255 means no candidate measured well, so tuning is unlocked, the
        // output is disabled and false is returned.
        if (this.palScores[scoreIndex] > 255) {
            this.tuningLocked = false;
            setVideoOutput(false);
            return false;
        }
        byte indexCount = 0;
        byte indexi = 0;
        while (indexi < 15) {
            if (this.palScores[scoreIndex] == this.palScores[indexi]) {
                this.palIndexBuffer[indexCount] = indexi;
                indexCount = (byte) (indexCount + 1);
            }
            indexi = (byte) (indexi + 1);
        }
        // Picks a middle entry of the tied indexes. Example: ties at 4, 5 and 6 give
        // buffer[(3+1)/2] = buffer[2] = 6; ties at 3, 4, 5 and 6 give buffer[2] = 5; a single tie
        // gives buffer[0].
        byte chosenIndex;
        if (indexCount % 2 == 0) {
            chosenIndex = this.palIndexBuffer[indexCount / 2];
        } else if (indexCount == 1) {
            chosenIndex = this.palIndexBuffer[((indexCount + 1) / 2) - 1];
        } else {
            chosenIndex = this.palIndexBuffer[(indexCount + 1) / 2];
        }
        // The chosen value goes to 0xD6, 0xD4 and 0xD8, taken from the same table that was
        // scanned.
        if (mode) {
            writeReg(0xD6, this.palSettingsB[chosenIndex]);
        } else {
            writeReg(0xD6, this.palSettingsA[chosenIndex]);
        }
        if (mode) {
            writeReg(0xD4, this.palSettingsB[chosenIndex]);
            writeReg(0xD8, this.palSettingsB[chosenIndex]);
        } else {
            writeReg(0xD4, this.palSettingsA[chosenIndex]);
            writeReg(0xD8, this.palSettingsA[chosenIndex]);
        }
        return true;
    }

    /**
     * Clears tuningLocked first so that setVideoOutput and setAutoMode skip their drift check. It
     * then enables output drive and auto mode, pulses bit 5 of 0x02 and zeroes 0xEA through
     * selectInput(0). Inputs 1 to 4 write 0x40, 0x00, 0x80 and 0xC0 to 0xCA and enable output;
     * input 0 disables it.
     */
    public void applyInput(int rx_num) {
        this.tuningLocked = false;
        setVideoOutput(true);
        setAutoMode(true);
        resetDigital();
        selectInput(0);
        switch (rx_num) {
            case 0:
                setOutputEnable(false);
                break;
            case 1:
                writeReg(0xCA, 64);
                setOutputEnable(true);
                break;
            case 2:
                writeReg(0xCA, 0);
                setOutputEnable(true);
                break;
            case 3:
                writeReg(0xCA, 128);
                setOutputEnable(true);
                break;
            case 4:
                writeReg(0xCA, 192);
                setOutputEnable(true);
                break;
        }
        if (this.resetPending) {
            setLowPower(false);
            SystemUtil.sleep(20);
            this.settling = false;
            this.hiResMode = false;
            this.resetPending = false;
        }
    }

    @Override
    public synchronized void openVideo2(int signalStatus) {
        if (this.i2cInvalid) {
            return;
        }
        if (isDebugMode() && !isCurrentChannel()) {
            deferChannel(signalStatus, 1);
            return;
        }
        super.openVideo2(signalStatus);
        if (this.currentChannel != signalStatus && !isCurrentChannel()) {
            int mode = getChannelMode(signalStatus);
            this.currentChannel = signalStatus;

            this.palIndex = this.palArray.get(signalStatus, -1);
            applyInput(mode);
            selectInput(mode);

        }
    }


    // True when a fresh clock reading drifts more than the window from the last measured clock.
    public boolean isClockUnstable() {
        byte iter = 0;
        // The loop makes a single pass, so one reading decides: within 10240 of measuredClock
        // either way counts as stable. Example: with measuredClock at 100000, a reading of 109000
        // returns false and 111000 returns true. This method does not set clockUnstable itself;
        // its callers do.
        while (iter < 1) {
            int freq = readClockFreq();
            if (freq >= this.measuredClock) {
                if (freq - this.measuredClock <= 10240) {
                    return false;
                }
            } else {
                if (this.measuredClock - freq <= 10240) {
                    return false;
                }
            }
            iter = (byte) (iter + 1);
        }
        return true;
    }

    public void setAutoMode(boolean autoMode) {

        // The drift check, and the assignment to clockUnstable, happen only while tuning is
        // locked; when drift is found the registers are left unchanged.
        if (this.tuningLocked && (this.clockUnstable = isClockUnstable())) {
            return;
        }

        // Auto mode clears bit 5 of register 196 (0xC4) and sets bit 6 of 0xCB; manual mode does
        // the reverse.
        int tmp1 = readReg(196);
        int tmp2 = readReg(203);
        int tmp3;
        if (!autoMode) {
            writeReg(196, tmp1 | 0x20);
            tmp3 = tmp2 & 0xbf;
        } else {
            writeReg(196, tmp1 & 0xdf);
            tmp3 = tmp2 | 0x40;
        }
        writeReg(0xCB, tmp3);
    }

    /**
     * When unlocked, a reading below 16384 means no clock. Otherwise two readings taken 5 apart
     * must differ by at most clockWindow, and the lower one must be at least minValidClock.
     * Example: 100000 then 108000 passes and leaves measuredClock at 108000; 100000 then 115000
     * fails and zeroes both fields.
     */
    public boolean checkClockStable() {
        if (!tuningLocked) {
            if (readClockFreq() < 16384) {
                Log.e("Chip8641", "LT8641UX_ClkStableDetect  ----- no valid CLK!!!!");
                return false;
            } else {
                previousClock = readClockFreq();
                SystemUtil.sleep(5);
                measuredClock = readClockFreq();
                if (previousClock >= measuredClock) {
                    if (previousClock - measuredClock > clockWindow || measuredClock < minValidClock) {
                        measuredClock = 0;
                        previousClock = 0;
                        Log.e("Chip8641", "LT8641UX_ClkStableDetect  ----- 001!!!!");
                        return false;
                    } else {
                        Log.e("Chip8641", "LT8641UX_ClkStableDetect  ----- 000!!!!");
                        return true;
                    }
                } else {
                    if (measuredClock - previousClock > clockWindow || previousClock < minValidClock) {
                        measuredClock = 0;
                        previousClock = 0;
                        Log.e("Chip8641", "LT8641UX_ClkStableDetect  ----- 003!!!!");
                        return false;
                    } else {
                        Log.e("Chip8641", "LT8641UX_ClkStableDetect  ----- 002!!!!");
                        return true;
                    }
                }
            }
        } else {
            // When locked, up to three fresh readings are compared with previousClock, which this
            // loop does not update, so it still holds the value from the last unlocked check. Any
            // reading within 10240 returns true; after three misses both fields are zeroed.
            byte count = 0;
            while (count < 3) {
                measuredClock = readClockFreq();
                if (previousClock >= measuredClock) {
                    if (previousClock - measuredClock <= 10240) {
                        Log.e("Chip8641", "LT8641UX_ClkStableDetect  ----- 004!!!!");
                        return true;
                    }
                } else {
                    if (measuredClock - previousClock <= 10240) {
                        Log.e("Chip8641", "LT8641UX_ClkStableDetect  ----- 005!!!!");
                        return true;
                    }
                }
                count = (byte) (count + 1);
            }
            measuredClock = 0;
            previousClock = 0;
            Log.e("Chip8641", "LT8641UX_ClkStableDetect  ----- 006!!!!");
            return false;
        }
    }

    /**
     * Pulses bit 5 of register 0x02 low then high; both writes are built from one earlier read, so
     * the other bits keep their values.
     */
    public void resetDigital() {
        int status = readReg(0x02);
        writeReg(0x02, status & 0xdf);
        writeReg(0x02, status | 0x20);
    }

    /**
     * Same pulse on bit 4 of 0x02; searchPhase uses it after each change to 0x89, before measuring
     * again.
     */
    public void pulseReset() {
        int status = readReg(0x02);
        writeReg(0x02, status & 0xef);
        writeReg(0x02, status | 0x10);
    }

    public void setBit0(boolean high) {
        int status = readReg(0xCB);
        if (!high) {
            writeReg(0xCB, status & 0xfe);
        } else {
            writeReg(0xCB, status | 1);
        }
    }

    /**
     * Clears bit 2 of register 0x05 while reading, then sets it again. The value has 19 bits: the
     * low 3 bits of 0xF2, then 0xF3 and 0xF4. Example: 0x01, 0x86 and 0xA0 give 65536 + 34304 +
     * 160 = 100000.
     */
    public int readClockFreq() {
        int status = readReg(0x05);
        writeReg(0x05, status & 0xfb);
        int freq;
        if (elapsedTimeout3.isExpired(500)) {
            elapsedTimeout3.start();
            Log.e("Chip8641", String.format("  0xF2 : %02X     0xF3 : %02X    0xF4 : %02X", readReg(0xF2), readReg(0xF3), readReg(0xF4)));
        }
        freq = ((readReg(0xF2) & 7) << 16) + (readReg(0xF3) << 8) + readReg(0xF4);
        writeReg(0x05, status | 4);
        if (elapsedTimeout4.isExpired(500)) {
            elapsedTimeout4.start();
            Log.e("Chip8641", "==============>>> " + "LT8641UX_GetClkFreq " + "clk_freq == " + freq);
        }
        return freq;
    }

    /**
     * Restarts measurement with the bit 0 pulse on register 3 and waits 2. Each of the three
     * 16-bit values (103:102, 105:104, 107:106) must then be at most 255, so any nonzero high byte
     * fails.
     */
    public boolean checkSyncRange() {
        byte tmp = (byte) (readReg(3) & 0xfe);
        writeReg(3, tmp);
        writeReg(3, (byte) (tmp | 0x01));
        SystemUtil.sleep(2);
        if (((readReg(103) << 8) + readReg(102)) > 255) {
            return false;
        }
        if (((readReg(105) << 8) + readReg(104)) > 255) {
            return false;
        }
        if (((readReg(107) << 8) + readReg(106)) > 255) {
            return false;
        }
        return true;
    }

    @Override
    public int getSignalState() {
        Log.e("Chip8641", "   checkSignal  ============================>>>  00 imagType : " + this.currentChannel);
        boolean signal = false;
        if (!this.loaded) {
            return 0;
        }

        detectSignal();
        if (checkClockStable()) {
            // 检查PLL是否锁定
            if (tuningLocked && (!tuningLocked || pllLocked1)) {
                pllLocked1 = isPllLocked();
                if (!pllLocked1) {
                    Log.e("Chip8641", " =========================>>>  006 ntcsPal()  PLL NO LOCK");
                    tuningLocked = false;
                    setVideoOutput(false);
                } else {
                    signal = true;
                }
            } else {
                // First stable poll with the input bit set. Tuning is locked before setup so that
                // setAutoMode and setVideoOutput check drift, and any step may set clockUnstable,
                // which makes the later steps return early. This poll still passes false to
                // hasSignal5, so a signal is counted only on later polls.
                if (this.signalOn4) {
                    this.clockUnstable = false;
                    tuningLocked = true;
                    this.pllLocked1 = true;
                    setAutoMode(false);

                    configureTiming();
                    searchPhase();
                    resetPll();
                    resetPhase();
                    setVideoOutput(true);

                    if (calibrateClock(this.hiResMode)) {
                        toggleReset();
                        isClockUnstable();
                        // After calibration, an unstable clock or out-of-range sync values undo
                        // the lock so that the next poll starts over.
                        if (this.clockUnstable || !checkSyncRange()) {
                            this.clockUnstable = false;
                            tuningLocked = false;
                            setVideoOutput(false);
                        }
                    }
                }
            }
        } else {
            // Clock lost while locked: unlock, cut the output and return to auto mode.
            if (tuningLocked) {
                tuningLocked = false;
                setVideoOutput(false);
                setAutoMode(true);
            }
        }
        // After four positive polls the debounced format index is read; a change updates
        // lastFormat and calls isSupported, whose result is not used.
        boolean hasSignal = hasSignal5(signal);
        if (hasSignal) {
            int format = readPalIndex();
            if (format != -1 && this.lastFormat != format) {
                this.lastFormat = format;
                isSupported(format);
            }
        }

        return hasSignal ? 1 : 0;
    }


    /**
     * PLL lock status is bit 0 of register 0x5C.
     */
    public boolean isPllLocked() {
        return ((byte) (readReg(0x5C) & 1)) != 0;
    }

    /**
     * Unless clockUnstable is set, pulses bit 0 of register 0x88, then writes two patterns to
     * registers 2 and 3 and restores both to 0xFF.
     */
    public void resetPll() {
        if (!this.clockUnstable) {
            int tmp3 = readReg(0x88);
            writeReg(0x88, tmp3 | 1);
            writeReg(0x88, tmp3 & (~1));
            writeReg(2, 254);
            writeReg(3, 199);
            writeReg(2, 255);
            writeReg(3, 255);
        }

    }

    /**
     * Seeds register 0x89 with 64 (0x40), so that the search in searchPhase starts from a known
     * value.
     */
    public void setGain() {
        writeReg(0x89, 64);
    }

    @Override
    public void onInit() {
        setChannelValue(0, 0);
        setChannelValue(11, 1);
        setChannelValue(12, 2);
        setChannelValue(13, 3);
        setChannelValue(14, 4);
    }

    /**
     * Fixed setup that searchPhase runs between its reference reading and its feedback readings.
     * It sets bit 2 of 0x85 and, in 0xCA, keeps bits 4, 6 and 7 and forces in 0x23.
     */
    public void initRegisters() {
        writeReg(0x37, 27);
        writeReg(0x31, 218);
        writeReg(2, 127);
        writeReg(0x02, 255);
        writeReg(0x85, readReg(0x85) | 4);
        writeReg(0xCA, (readReg(0xCA) & 0xd0) | 0x23);

    }

    @Override
    public void resetState() {
        boolean ready = isReady();
        setLoaded2(ready);
    }


    public boolean checkTiming1() {
        if (((writeReg(205, 0) > 0) && writeReg(132, 192) > 0 && writeReg(139, 72) > 0 && writeReg(131, maskClear) > 0 && writeReg(134, 17) > 0 && writeReg(135, 80) > 0) && writeReg(206, 113) > 0) {
            return true;
        }
        return false;
    }

    // Steps the PLL setting in register 0x89 until the feedback clock matches the reference clock.
    public void searchPhase() {
        if (this.clockUnstable) {
            return;
        }

        if (isClockUnstable()) {
            this.clockUnstable = true;
            return;
        }
        boolean isLow = false;
        int upperBound = 0;
        int mid = 0;
        int lowerBound = 0;
        int freShift;
        // Bit 1 of register 111 picks the scale between the two clocks: feedback readings are
        // shifted left by 4 or 6 before comparing. Example: a reading of 20000 with shift 4
        // becomes 320000.
        if (((byte) (readReg(111) & 2)) != 0) {
            freShift = 4;
        } else {
            freShift = 6;
        }
        setGain();
        setBit0(false);
        int freFr;
        // The reference reading is taken with bit 0 of 0xCB clear and before initRegisters.
        // Feedback readings follow with that bit set and after a bit 4 pulse.
        freFr = readClockFreq();
        initRegisters();
        setBit0(true);
        pulseReset();
        SystemUtil.sleep(2);

        int freFb = readClockFreq() << freShift;
        if (freFb == freFr) {
            readReg(0x89);
        } else {
            //3  start search
            if (freFb < freFr) {
                do {
                    if (freFb < freFr) {
                        if (freFr - freFb <= 2500) {
                            isLow = true;
                        } else {
                            upperBound = (byte) ((byte) (readReg(0x89) & 0xf0) + 16);
                            if (upperBound != 0) {
                                writeReg(0x89, upperBound);
                                pulseReset();
                                SystemUtil.sleep(2);
                                freFb = readClockFreq() << freShift;
                                continue;
                            }
                            upperBound = -1;
                        }
                    }
                    break;
                } while (true);
                lowerBound = (byte) (upperBound - 16);
                if (freFb > freFr && freFb - freFr <= 2500) {
                    isLow = true;
                }
            } else {
                // Feedback too high: the nibble falls by 16 per step. Starting from 64 set by
                // setGain, the steps write 48, 32, 16 and 0; the next step gives -16, whose low
                // byte is 240, so the search stops with lowerBound 0 and upperBound 16.
                do {
                    if (freFb <= freFr) {
                        break;

                    } else if (freFb - freFr <= 2500) {
                        isLow = true;
                        break;
                    } else {
                        lowerBound = (byte) ((byte) (readReg(0x89) & 0xf0) - 16);
                        if ((lowerBound & 0xFF) == 240) {
                            lowerBound = 0;
                            break;
                        }
                        writeReg(0x89, lowerBound);
                        pulseReset();
                        SystemUtil.sleep(2);
                        freFb = readClockFreq() << freShift;
                    }
                } while (true);
                upperBound = (byte) (lowerBound + 16);
                if (freFr > freFb && freFr - freFb <= 2500) {
                    isLow = true;
                }
            }

            // Unless a bound step already landed within 2500, a binary search halves the window:
            // too low moves lowerBound up to mid, and too high moves upperBound down. Example:
            // bounds 32 and 48 try 40, then 44 or 36. The search ends when the bounds are
            // adjacent, on an exact match, or within 2500.
            if (!isLow) {
                do {
                    mid = (byte) ((upperBound + lowerBound) / 2);
                    writeReg(0x89, mid);
                    pulseReset();
                    SystemUtil.sleep(2);
                    freFb = readClockFreq() << freShift;
                    if (freFb < freFr) {
                        if (freFr - freFb <= 2500) {
                            break;
                        }
                        lowerBound = mid;
                    } else if (freFb - freFr <= 2500) {
                        break;

                    } else {
                        upperBound = mid;
                    }
                } while (upperBound - lowerBound > 1 && freFb != freFr);

            }
        }

        // The final 0x89 value is raised to at least 10 and copied to 0x92; then bit 2 of 0x8E is
        // set and bit 0 of 0xCB is cleared again.
        int limit = readReg(0x89) & 0xFF;
        if (limit < 10) {
            limit = 10;
            writeReg(0x89, limit);
        }
        //4 end search
        writeReg(0x8e, 0x04 | readReg(0x8e));
        writeReg(0x92, limit);
        writeReg(0x31, 0xCA);
        setBit0(false);
    }

    /**
     * Holds bit 6 of 0x02 high for 50, then clears it; both writes are based on the same earlier
     * read.
     */
    public void toggleReset() {
        int status = readReg(0x02);
        writeReg(0x02, status | 0x40);
        SystemUtil.sleep(50);
        writeReg(0x02, status & 0xbf);
    }

    /**
     * Bit 1 of register 111 picks the hiRes settings and sets hiResMode; otherwise the settings
     * follow the measured clock and hiResMode is cleared. Nothing happens when clockUnstable is
     * set or drift is found.
     */
    public void configureTiming() {
        if (this.clockUnstable) {
            return;
        }

        if (isClockUnstable()) {
            this.clockUnstable = true;
            return;
        }

        if (((byte) (readReg(111) & 2)) != 0) {
            writeReg(0x8b, 0x4f);
            writeReg(0x86, 6);
            writeReg(0x87, 16);
            writeReg(143, 22);
            writeReg(144, 16);
            int status = readReg(0xc4);
            status = status & 0xf8;
            writeReg(0xc4, status);
            int status5 = readReg(0xc5);
            status5 = status5 & 0x80;
            status5 |= 0x67;
            writeReg(0xc5, status5);
            status = readReg(0xc6);
            status = status & 0xfc;
            writeReg(0xc6, status);
            writeReg(0xc9, 20);
            int tmpData = readReg(0xf9);
            status = readReg(0xc9);
            status = status | 8;
            writeReg(0xc9, status);

            // 0xc7 gets the 0xf9 reading plus 48 while the sum stays at 254 or less, otherwise
            // 255. Example: 150 gives 198, and 210 gives 255.
            if (207 > tmpData) {
                tmpData = tmpData + 48;
                writeReg(0xc7, tmpData);
            } else {
                writeReg(0xc7, 255);
            }

            writeReg(0xDD, 1);
            int status1 = readReg(0x85);
            status1 |= 0x20;
            writeReg(0x85, status1);
            int status2 = readReg(0x88);
            status2 = status2 & 0xf3;
            writeReg(0x88, status2);
            int status3 = readReg(0x8E);
            status3 |= 0x20;
            writeReg(0x8e, status3);
            int status4 = readReg(0x91);
            status4 = status4 & 0xf3;
            writeReg(0x91, status4);
            status = readReg(0xce);
            status = status & 0xfd;
            writeReg(0xce, status);
            this.hiResMode = true;

        } else {
            writeReg(0x8b, 0x48);
            writeReg(0x86, 24);
            writeReg(0x87, 52);
            writeReg(0x8f, 24);
            writeReg(0x90, 52);
            writeReg(0xc5, 127);
            writeReg(0xDD, 10);
            int status16 = readReg(0x85);
            status16 = status16 | 32;
            writeReg(0x85, status16);

            // Bits 2 and 3 of 0x88, and of 0x91, follow the clock band. Above 192000 both are
            // clear; above 96000 up to 192000 only bit 3 is set; above 16600 up to 96000 both are
            // set; at or below 16600 the register is not changed. Example: 150000 sets bit 3 only.
            int bVar2 = readReg(0x88);
            int bVar3 = readClockFreq();
            if (bVar3 < 60000) {
                writeReg(0x86, 20);
                writeReg(0x87, 84);
                writeReg(143, 20);
                writeReg(144, 84);
            }
            if (bVar3 > 192000) {
                writeReg(0x88, bVar2 & 0xf3);
            } else if (bVar3 > 96000 && bVar3 <= 192000) {
                writeReg(0x88, (bVar2 & 0xf3) | 8);
            } else if (bVar3 > 16600 && bVar3 <= 96000) {
                writeReg(0x88, bVar2 | 0xc);
            }
            status16 = readReg(0x8e);
            status16 = status16 | 32;
            writeReg(0x8e, status16);
            bVar2 = readReg(0x91);
            if (bVar3 > 192000) {
                writeReg(0x91, bVar2 & 0xf3);
            } else if (bVar3 > 96000 && bVar3 <= 192000) {
                writeReg(0x91, (bVar2 & 0xf3) | 8);
            } else if (bVar3 > 16600 && bVar3 <= 96000) {
                writeReg(0x91, bVar2 | 0xc);
            }
            // Above 210000 the low bits of 0xc4 and 0xc6 become 1 and 0xc5 gets 43; at or below
            // 106000 they become 3 and 0xc5 gets 8; in between they become 2 and 0xc5 gets 9. 0xc7
            // takes the 0xf9 reading when it is above 32 in the top band or above 64 in the
            // others, otherwise 174.
            if (bVar3 > 210000) {
                bVar2 = (readReg(0xc4) & 0xf8) | 1;
                writeReg(0xc4, bVar2);
                bVar2 = (readReg(0xc5) & 0x80) | 43;
                writeReg(0xc5, bVar2);
                bVar2 = (readReg(0xc6) & 0xfc) | 1;
                writeReg(0xc6, bVar2);
                writeReg(0xc9, 20);
                bVar2 = readReg(0xf9);
                int bVar1 = readReg(0xc9);
                bVar1 = bVar1 | 8;
                writeReg(0xc9, bVar1);

                if (bVar2 > 32) {
                    writeReg(0xc7, bVar2);
                } else {
                    writeReg(0xc7, 174);
                }
            } else if (bVar3 <= 106000 || bVar3 > 210000) {
                bVar2 = (readReg(0xc4) & 0xf8) | 3;
                writeReg(0xc4, bVar2);
                bVar2 = (readReg(0xc5) & 0x80) | 8;
                writeReg(0xc5, bVar2);
                bVar2 = (readReg(0xc6) & 0xfc) | 3;
                writeReg(0xc6, bVar2);
                writeReg(0xc9, 20);
                bVar2 = readReg(0xf9);
                int bVar1 = readReg(0xc9);
                bVar1 = bVar1 | 8;
                writeReg(0xc9, bVar1);
                if (bVar2 > 64) {
                    writeReg(0xc7, bVar2);
                } else {
                    writeReg(0xc7, 174);
                }
            } else {
                bVar2 = (readReg(0xc4) & 0xf8) | 2;
                writeReg(0xc4, bVar2);
                bVar2 = (readReg(0xc5) & 0x80) | 9;
                writeReg(0xc5, bVar2);
                bVar2 = (readReg(0xc6) & 0xfc) | 2;
                writeReg(0xc6, bVar2);
                writeReg(0xc9, 20);
                bVar2 = readReg(0xf9);
                int bVar1 = readReg(0xc9);
                bVar1 = bVar1 | 8;
                writeReg(0xc9, bVar1);

                if (bVar2 > 64) {
                    writeReg(0xc7, bVar2);
                } else {
                    writeReg(0xc7, 174);
                }
            }
            // Sets bit 1 of 0xce in this mode; the hiRes branch clears it.
            bVar2 = readReg(0xce);
            bVar2 = bVar2 | 2;
            writeReg(0xce, bVar2);
            this.hiResMode = false;
        }

    }

    /**
     * Uses the same 0xc7 rule as the hiRes branch of configureTiming; returns true only if every
     * write reported success.
     */
    public boolean checkTiming2() {
        int status = writeReg(0xca, 128);
        boolean ret = status > 0 && writeReg(0xc9, 4) > 0 && writeReg(0xc9, 20) > 0;

        int bVar8 = readReg(0xf9);

        ret = ret && writeReg(0xc9, readReg(0xc9) | 8) > 0;
        if (207 > bVar8) {
            if (ret) {
                bVar8 = bVar8 + 48;
                status = writeReg(0xc7, bVar8);
                if (status > 0)
                    return true;
                else
                    return false;
            } else {
                return false;
            }
        } else {

            if (ret) {
                status = writeReg(0xc7, 255);
                if (status > 0)
                    return true;
                else
                    return false;
            } else {
                return false;
            }

        }

    }

    /**
     * Setting bit 3 of 0xc4 disables output and clearing it enables output; applyInput chooses per
     * input.
     */
    public void setOutputEnable(boolean enable) {
        int status = readReg(0xc4);
        if (!enable) {
            writeReg(0xc4, status | 8);
        } else {
            writeReg(0xc4, status & 0xf7);
        }
    }

    /**
     * Setting bit 3 of register 209 (0xD1) enters low power, and clearing it leaves low power.
     */
    public void setLowPower(boolean enter) {
        if (enter) {
            int status = readReg(209);
            status = status | 8;
            writeReg(209, status);
        } else {
            int status = readReg(209);
            status = status & 0xF7;
            writeReg(209, status);
        }
    }


    @Override
    public boolean handleKey(String keyCode) {
        if (!this.loaded) {
            return false;
        }
        if (this.currentChannel < 11 || this.currentChannel > 14) {
            return false;
        }
        i2cWrite(255, 128);
        i2cWrite(238, 1);
        i2cWrite(255, 210);
        i2cWrite(131, 17);
        int width = readByte(150);
        int height = readByte(151);
        // The two bytes are combined by pack2 and matched against 480, 720 and 1080, giving 0, 2
        // and 6; anything else gives -1. Past the guards the method always returns true.
        int palh = SystemUtil.pack2(width, height);
        int newPal;
        if (palh == 480) {
            newPal = 0;
        } else if (palh == 720) {
            newPal = 2;
        } else if (palh == 1080) {
            newPal = 6;
        } else {
            newPal = -1;
        }

        i2cWrite(255, 128);
        i2cWrite(238, 0);
        // Only a change is stored. A packed size of zero or less also resets pendingCount and
        // lastFormat, so hasSignal5 must count up again.
        if (palIndex != newPal) {
            if (palh <= 0) {
                this.pendingCount = 0;
                this.lastFormat = -1;
            }
            palIndex = newPal;
            if (this.currentChannel >= 11 && this.currentChannel <= 14) {
                this.palArray.put(this.currentChannel, palIndex);
            }
        }
        Log.e("Chip8641", "Chip8641 ======================>>> " + keyCode + " sNtscPal: " + palIndex + "  np: " + palh + String.format(" %02X %02X", width, height));

        return true;
    }

    public boolean checkTiming3() {
        if (writeReg(141, 192) > 0 && writeReg(148, 8) > 0 && writeReg(140, 0) > 0 && writeReg(143, 24) > 0 && writeReg(144, 48) > 0)
            return true;
        else
            return false;
    }

    /**
     * Unless clockUnstable is set, drives register 3 to 253 and back to 255, waits 2, then pulses
     * bit 0 of 0x91.
     */
    public void resetPhase() {
        if (this.clockUnstable) {
            return;
        }

        writeReg(3, 253);
        writeReg(3, 255);
        SystemUtil.sleep(2);
        int status = readReg(0x91);
        writeReg(0x91, status | 1);
        writeReg(0x91, status & (~1));
    }

    public boolean checkTiming4() {
        if (writeReg(0xa6, 128) > 0 && writeReg(0xa1, 64) > 0 && writeReg(0xa2, 192) > 0 && writeReg(0xa4, 192)
                > 0 && writeReg(0xa5, 192) > 0 && writeReg(0xe4, 96) > 0)
            return true;
        else
            return false;
    }

    /**
     * While tuning is locked, all writes are skipped if clockUnstable is set or drift is found.
     * Enabling sets the low six bits of 0xe4, 0xa2, 0xa4 and 0xa5 (the top two are kept, because &
     * binds before |), sets bits 4 and 5 of 0xa6 and writes 60 to 0xe5. hiResMode uses 0x2f and 3;
     * a clock up to 250000 uses 0x20 and 0; anything higher uses 0x20 and 3. Disabling only clears
     * bits 4 and 5 of 0xa6.
     */
    public void setVideoOutput(boolean dataPass) {

        if (this.tuningLocked) {
            if (this.clockUnstable) {
                return;
            }
            if (isClockUnstable()) {
                this.clockUnstable = true;
                return;
            }
        }
        if (dataPass) {
            if (this.hiResMode) {
                writeReg(0xe4, readReg(0xe4) & 0xc0 | 0x2f);
                writeReg(0xa2, readReg(0xa2) & 0xc0 | 3);
                writeReg(0xa4, readReg(0xa4) & 0xc0 | 3);
                writeReg(0xa5, readReg(0xa5) & 0xc0 | 3);
                int reg_0xa6 = readReg(0xa6);
                writeReg(0xa6, reg_0xa6 | 0x30);
            } else if (this.measuredClock <= 250000) {
                writeReg(0xe4, readReg(0xe4) & 0xc0 | 0x20);
                writeReg(0xa2, readReg(0xa2) & 0xc0 | 0);
                writeReg(0xa4, readReg(0xa4) & 0xc0 | 0);
                writeReg(0xa5, readReg(0xa5) & 0xc0 | 0);
                int reg_0xa6 = readReg(0xa6);
                writeReg(0xa6, reg_0xa6 | 0x30);
            } else {
                writeReg(0xe4, readReg(0xe4) & 0xc0 | 0x20);
                writeReg(0xa2, readReg(0xa2) & 0xc0 | 3);
                writeReg(0xa4, readReg(0xa4) & 0xc0 | 3);
                writeReg(0xa5, readReg(0xa5) & 0xc0 | 3);
                int reg_0xa6 = readReg(0xa6);
                writeReg(0xa6, reg_0xa6 | 0x30);
            }
            writeReg(0xe5, 60);
        } else {
            int reg_0xa6 = readReg(0xa6);
            writeReg(0xa6, reg_0xa6 & 0xcf);
        }
    }

    /**
     * Register 0x9f is written twice, with 10 and then 11, so bit 0 comes up after the other bits.
     */
    public boolean checkTiming5() {
        if (writeReg(0xa0, 80) > 0 && writeReg(0x9f, 10) > 0 && writeReg(0x9f, 11) > 0)
            return true;
        else
            return false;
    }

    /**
     * Always returns true, and getSignalState ignores the result.
     */
    public boolean isSupported(int pal) {
        return true;
    }
}
