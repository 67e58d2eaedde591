/*
 * Drives a two- or four-channel camera decoder over I2C by writing (register, value) table pairs
 * and reading per-channel status, and it selects each channel first by writing register 0x40. The
 * constructor picks the channel count and the stored format and starts a main-looper poll.
 * flushParams() then loads a table through flushNtscPal and, on success, marks the device loaded
 * and may start checking. Each checkSignal round reads activity and a saturating counter per
 * channel, debounces format detection through resolveFormat, and reapplies a table when channels 2
 * and 3 agree on a new format. It then feeds tickLockCounter, which resets the chip after eight
 * counted failures. State is shared through per-channel SparseIntArray caches, the inherited
 * loaded and imagFormat fields, and DataMain.
 */
package module.video;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;

import com.valdetra.jni.ToolsJni;

import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.TimeLock;
import util.Utils;

/**
 * Drives the 2815S decoder from two register tables: paramsAlt for format 6 and paramsNormal for
 * everything else. Only formats 2 and 6 survive loadFormat.
 */
public class V2815S extends ImageDevice {
    public final boolean legacyMode = false;
    public final String chipName = "2815S";
    /**
     * The key under which flushNtscPal stores a requested format and from which loadFormat reads
     * it back.
     */
    public final String formatProperty = "persist.syu.camera360.format";
    public final int regOutputAddr = 0x10;
    public final int regSyncAddr = 0x12;
    public final int regCtrlAddr = 0x11;
    public final int regDefaultValue = 0xC0;
    /**
     * Recomputed by every checkSignal that gets past its early returns; format detection runs only
     * in a round where it is true.
     */
    public boolean stable = false;
    public final int modeCvbs = 3;
    public final int modeTvi = 2;
    public final int modeNtsc = 0;
    public final int modeAhd = 1;
    /**
     * Both tables are set in the constructor. flushParams(int[]) throws if the table it gets is
     * null or shorter than two entries.
     */
    public int[] paramsNormal = null;
    public int[] paramsAlt = null;
    /**
     * adjustEq keeps one packed value per channel here, built by Utils.make16Int(up, down) and
     * read back with byteIndex 1 and 0; both counts stay within 0 to 4.
     */
    public final SparseIntArray sharpCache = new SparseIntArray();
    public final SparseIntArray satCache = new SparseIntArray();
    public final SparseIntArray hueCache = new SparseIntArray();
    /**
     * Holds the accepted format per channel, with -1 when a channel has none yet; resolveFormat
     * compares each new reading against it.
     */
    public final SparseIntArray videoFormatCache = new SparseIntArray();
    public final SparseIntArray chromaCache = new SparseIntArray();
    /**
     * Holds the last reading per channel that differed from the accepted one. The repeat counter
     * ntscPalCheckCnt is a single field for all channels, while these caches are per channel.
     */
    public final SparseIntArray lastFormatCache = new SparseIntArray();
    /**
     * Set to 2 in the constructor from a system property; checkSignal reads channels 1 and 0 only
     * while this is above 2.
     */
    public int channelCount = 4;
    /**
     * The interval passed to checkTimer.unlock in tickLockCounter.
     */
    public final int flushTimeoutMs = 1000;
    public TimeLock checkTimer = new TimeLock();
    public TimeLock blankTimer = new TimeLock();
    public TimeLock lockTimer = new TimeLock();
    public TimeLock formatTimer = new TimeLock();
    public TimeLock resetTimer = new TimeLock();
    public TimeLock stableTimer = new TimeLock();
    /**
     * Counts failed ticks in tickLockCounter. It is cleared by in(), by a successful flushNtscPal,
     * by a passing tick and whenever sSleepWakeup is not 1.
     */
    public int retryCount = 0;
    /**
     * Counts the resets made by tickLockCounter, capped at 3. A format switch in checkSignal and
     * in() set it back to 0.
     */
    public int switchCount = 0;
    public volatile boolean running = false;
    /**
     * A handler on the main looper, created in the constructor; readPollTask posts itself through
     * it.
     */
    public Handler uiHandler = null;

    // Polls every 2 s; when "img.read" is set, walks the register table once and clears the flag.
    public Runnable readPollTask = new Runnable() {
        @Override
        public void run() {
            // Removing before reposting keeps exactly one pending copy. Rescheduling comes before
            // the property check, so polling continues on the early return too.
            uiHandler.removeCallbacks(this);
            uiHandler.postDelayed(this, 2000L);
            if (!Utils.getPropForBoolean("img.read", false)) {
                return;
            }
            Utils.writeSystemProperties("img.read", "false");
            int count = paramsNormal.length / 2;
            for (int i = 0; i < count; i++) {
                // The & 255 keeps the register number within 0 to 255 before it is compared with
                // 0x40 and 0xFF.
                int regAddr = paramsNormal[i * 2] & 255;
                int regValue = paramsNormal[(i * 2) + 1];
                // Pairs for register 0x40 are passed with their value. Every other register is
                // only read back, and 0xFF entries are skipped.
                if (regAddr == 0x40) {
                    // This is the register that other methods write before per-channel reads, so
                    // each read later in the walk follows the channel set by the most recent 0x40
                    // pair.
                    write(regAddr, regValue);
                } else if (regAddr != 0xFF) {
                    read(regAddr);
                }
            }
        }
    };

    public V2815S(String text, int deviceId, Handler H) {
        super(text, deviceId, H);
        this.paramsNormal = new int[]{0x40, 0x08, 0x23, 0x02, 0x40, 0x04, 0xF5, 0xFF, 0x02, 0x46, 0x07, 0xC0, 0x0B, 0xC0, 0x0C, 0x13, 0x0D, 0x71, 0x15, 0x13, 0x16, 0x15, 0x17, 0x00, 0x18, 0x19, 0x19, 0xD0, 0x1A, 0x25, 0x1C, 0x07, 0x1D, 0xBC, 0x20, 0x40, 0x21, 0x46, 0x22, 0x36, 0x23, 0x3C, 0x25, 0xFE, 0x26, 0x01, 0x2B, 0x60, 0x2C, 0x3A, 0x2D, 0x5A, 0x2E, 0x40, 0x30, 0x9E, 0x31, 0x20, 0x32, 0x10, 0x33, 0x90, 0x35, 0x25, 0x38, 0x00, 0x39, 0x18, 0x45, 0x01, 0x40, 0x08, 0x01, 0xF0, 0x02, 0x01, 0x08, 0x0F, 0x35, 0x5C, 0x21, 0x0B, 0x20, 0x44, 0x34, 0xE4, 0x14, 0x44, 0x15, 0x0D, 0x25, 0x04, 0x26, 0x03, 0x27, 0x09, 0x29, 0x02, 0x33, 0x07, 0x33, 0x00, 0x14, 0xC4, 0x14, 0x44, 0x23, 0x03, 0x23, 0x00, 0x40, 0x03};
        this.paramsAlt = new int[]{0x40, 0x08, 0x23, 0x02, 0x40, 0x04, 0x02, 0x44, 0x07, 0xC0, 0x0B, 0xC0, 0x0C, 0x03, 0x0D, 0x73, 0x15, 0x01, 0x16, 0xF0, 0x17, 0x80, 0x18, 0x29, 0x19, 0x38, 0x1A, 0x47, 0x1C, 0x0A, 0x1D, 0x50, 0x20, 0x3C, 0x21, 0x46, 0x22, 0x36, 0x23, 0x3C, 0x25, 0xFE, 0x26, 0x0D, 0x2B, 0x60, 0x2C, 0x3A, 0x2D, 0x54, 0x2E, 0x40, 0x30, 0xA5, 0x31, 0x86, 0x32, 0xFB, 0x33, 0x60, 0x35, 0x05, 0x38, 0x00, 0x39, 0x1C, 0xF5, 0xF0, 0x45, 0x01, 0x40, 0x08, 0x01, 0xF0, 0x02, 0x01, 0x08, 0x0F, 0x35, 0x6B, 0x21, 0x0B, 0x20, 0x44, 0x34, 0xE4, 0x15, 0x0C, 0x25, 0x08, 0x26, 0x06, 0x27, 0x11, 0x29, 0x0A, 0x33, 0x07, 0x33, 0x00, 0x14, 0x33, 0x14, 0xB3, 0x14, 0x33, 0x40, 0x03};
        // Both tasks are assigned here because their fields are final and have no initializer.
        // This one is posted 5 s after a successful load in flushParams().
        this.delayedSetupTask = new Runnable() {
            @Override
            public void run() {
                if (!readyToReversing) {
                    stopCheck();
                }
            }
        };
        // setLoaded posts this 800 ms after loading turns on. It checks loaded again when it runs,
        // so a device that was unloaded in the meantime sends nothing.
        this.signalOnTask = new Runnable() {
            @Override
            public void run() {
                if (loaded) {
                    HandlerMain.update(137, 1);
                }
            }
        };
        // Only a property value of exactly 2 drops to two channels. Any other value, including the
        // default, keeps four.
        if (Utils.getPropForInt("persist.syu.fourcamera2.truck", 4) == 2) {
            channelCount = 2;
        }
        // loadFormat also sets imagFormat, so both DataMain.cameraFormat and imagFormat start as 2
        // or 6.
        DataMain.cameraFormat = loadFormat();
        this.uiHandler = new Handler(Looper.getMainLooper());
        // post queues the first poll on the main looper, and from then on the poll reposts itself
        // every 2 s.
        this.uiHandler.post(this.readPollTask);
    }

    @Override
    public void startCheck() {
        super.startCheck();
    }

    @Override
    public void stopCheck() {
        // While reverseState is nonzero, stop requests are ignored, including the delayed one from
        // initDevice.
        if (DataMain.sSleepWakeup == 0) {
            super.stopCheck();
        }
    }

    @Override
    public int write(int reg, int val, int retry) {
        return super.write(reg, val, retry);
    }

    /**
     * Format -1 is applied but never persisted. Only format 6 selects paramsAlt; every other
     * value, including -1 and unlisted ones, flushes paramsNormal. On success the retry counter is
     * cleared and the listener hears the requested format.
     */
    public synchronized boolean flushNtscPal(final int format) {
        // Tested before the property write, so an invalid bus leaves the stored format unchanged.
        if (this.i2cInvalid) {
            return false;
        }
        boolean result;
        // The property is written before the flush, so a failed flush still leaves the new format
        // stored for the next loadFormat.
        if (format != -1)
            Utils.writeSystemProperties(formatProperty, "" + format);
        switch (format) {
            case 0:
                result = flushParams(paramsNormal);
                break;
            case 1:
                result = flushParams(paramsNormal);
                break;
            case 2:
                result = flushParams(paramsNormal);
                break;
            case 3:
                result = flushParams(paramsNormal);
                break;
            case 6:
                result = flushParams(paramsAlt);
                break;
            case 13:
                result = flushParams(paramsNormal);
                break;
            default:
            result = flushParams(paramsNormal);
            break;
        }

        // On failure neither retryCount nor the listeners are touched. flushParams() then clears
        // loaded and sets imagFormat to -1.
        if (result) {
            this.retryCount = 0;
            EventMain.NE_VIDEO_FORMAT.onNotify(format);
        }
        return result;
    }

    public boolean flushParams(final int[] data) {
        // Throws rather than returning false, so a null or one-element table fails loudly even
        // when the bus is marked invalid.
        if (data == null || data.length < 2) {
            throw new RuntimeException("flushParams  data is NULL  or  data  size < 2 !!!! ");
        }
        if (this.i2cInvalid) {
            return false;
        }
        // The i2c on i2c keeps a whole table from interleaving with other transfers that i2c the
        // same object.
        synchronized (this.i2c) {
            // Entries are (register, value) pairs. An odd trailing element is ignored, and the
            // flush stops at the first negative result.
            final int length = data.length / 2;
            boolean ok = true;
            for (int i = 0; i < length; ++i) {
                final int reg = data[i * 2];
                final int value = data[i * 2 + 1];
                // Any non-negative return from write counts as success. Pairs already written are
                // not undone when a later pair fails, so a failed flush can leave the chip partly
                // programmed.
                final int readValue = this.write(reg, value);
                ok = (readValue >= 0);
                if (!ok) {
                    break;
                }
            }
            return ok;
        }
    }

    // Keeps two packed counters per channel (byte 1 and byte 0) and reports 1 / -1 once one of them saturates.
    public int adjustEq(final int channel) {
        // In debug mode this returns 1 without using the bus or the counters. Every channel then
        // looks saturated, and checkSignal reports reverse as met.
        if (this.debug()) {
            return 1;
        }
        // Every per-channel read here first passes the channel number to register 0x40.
        this.write(0x40, channel & 0xFF);
        // Only bits 4 to 6 of this status are examined below.
        final int status = this.read(1) & 0xFF;
        int packed = this.satCache.get(channel, 0);
        int upCount = Utils.byteIndex(packed, 1);
        int downCount = Utils.byteIndex(packed, 0);
        update:
        {
            // The 0x70 test must come first, since a value with all three bits set also matches
            // 0x60. Only 0x60 without 0x10 counts down.
            if ((status & 0x70) == 0x70) {
                if (upCount < 4) {
                    ++upCount;
                }
                if (downCount > 0) {
                    --downCount;
                    break update;
                }
                break update;
            }
            if ((status & 0x60) == 0x60) {
                if (downCount < 4) {
                    ++downCount;
                }
                if (upCount > 0) {
                    --upCount;
                    break update;
                }
                break update;
            }
            // With neither pattern, both counters decay. A counter already at 4 drops straight to
            // 0, so one miss cancels a saturated result.
            if (upCount > 0 || downCount > 0) {
                if (upCount == 4) {
                    upCount = 0;
                } else if (upCount > 0) {
                    --upCount;
                }
                if (downCount == 4) {
                    downCount = 0;
                } else if (downCount > 0) {
                    --downCount;
                }
            }
        }
        // The counts never leave 0 to 4, so each fits in its byte of the packed value.
        packed = Utils.make16Int(upCount, downCount);
        this.satCache.put(channel, packed);
        int result;
        // Starting from 0/0, four reads in a row with 0x70 set give up=4, down=0, so the fourth
        // call returns 1. Four reads matching only 0x60 give -1.
        if (upCount < 4 || downCount > 0) {
            if (downCount >= 4 && upCount <= 0) {
                result = -1;
            } else {
                result = 0;
            }
        } else {
            result = 1;
        }
        return result;
    }

    public final int loadFormat() {
        // The stored format defaults to 2, and any value other than 2 or 6 is forced back to 2.
        // This also overwrites imagFormat.
        imagFormat = Utils.getPropForInt(formatProperty, 2);
        // This runs both in the constructor and before every load in flushParams(). A format that
        // checkSignal stores through flushNtscPal therefore survives the next load only if it is 2
        // or 6.
        if (imagFormat != modeTvi && imagFormat != 6) {
            imagFormat = modeTvi;
        }
        return imagFormat;
    }

    public void tickLockCounter(final boolean b) {
        // Outside reverse (reverseState != 1) both counters are cleared.
        if (DataMain.sSleepWakeup != 1) {
            this.retryCount = 0;
            this.switchCount = 0;
        } else {
            if (DataMain.cameraState != 1) {
                // Presetting 7 means the first failed tick after the camera state returns to 1
                // reaches 8 and resets at once.
                this.retryCount = 7;
                this.switchCount = 0;
                return;
            }
            // Counts at most once per 1000 ms, so about 8 s of failed ticks trigger a reset.
            // switchCount stops at 3, and readReverseSignal then stops ticking until it is
            // cleared.
            if (this.checkTimer.unlock(this.flushTimeoutMs)) {
                this.checkTimer.reset();
                if (!b) {
                    final int retryCount = this.retryCount + 1;
                    this.retryCount = retryCount;
                    // Starting from 0, eight counted failures reach 8: reset() runs, switchCount
                    // goes from 0 to 1, and retryCount starts again at 0.
                    if (retryCount >= 8) {
                        // reset() clears loaded through setLoaded(false), so checkSignal returns 0
                        // until a later load succeeds.
                        this.reset();
                        if (this.switchCount < 3) {
                            ++this.switchCount;
                        }
                        this.retryCount = 0;
                    }
                } else {
                    this.retryCount = 0;
                }
            }
        }
    }

    public int detectSwitchMode(final int channel) {
        if (this.debug()) {
            // Debug mode returns the current imagFormat, so checkSignal never sees a change from
            // detection.
            return this.imagFormat;
        }
        this.write(0x40, channel & 0xFF);
        int mode = 3;
        // The low three bits of register 3 pick the mode. Value 4 keeps mode 3, value 6 splits
        // into 1 or 0 on bit 2 of register 1, and 7 gives -1.
        switch (this.read(3) & 7) {
            case 0:
                mode = 5;
                break;
            case 1:
                mode = 4;
                break;
            case 2:
                mode = 7;
                break;
            case 3:
                mode = 6;
                break;
            case 4:
                break;
            case 5:
                mode = 2;
                break;
            case 6:
                mode = 1;
                // Reads register 1 of the channel selected by the 0x40 write above.
                if ((this.read(1) >> 2 & 0x1) == 0) {
                    mode = modeNtsc;
                    break;
                }
                break;
            default:
                mode = -1;
                break;
        }

        final int resolved = this.resolveFormat(channel, mode);
        // Storing the debounced result makes it the baseline that the next reading is compared
        // against.
        if (resolved != this.videoFormatCache.get(channel, -1)) {
            this.videoFormatCache.put(channel, resolved);
        }
        // The second call sees any cache update made just above and advances ntscPalCheckCnt
        // again, so one reading can count twice. Starting from an empty cache with a first reading
        // of 2, the first call stores 2 as last seen with the counter at 1, and the second call
        // raises the counter to 2 and returns imagFormat.
        return this.resolveFormat(channel, mode);
    }

    // A new format is only accepted after it has been seen three times in a row.
    public int resolveFormat(final int channel, final int format) {
        final int cached = this.videoFormatCache.get(channel, -1);
        final int lastSeen = this.lastFormatCache.get(channel, -1);
        int result = cached;
        if (cached != format) {
            if (format == lastSeen) {
                final int ntscPalCheckCnt = this.ntscPalCheckCnt + 1;
                this.ntscPalCheckCnt = ntscPalCheckCnt;
                if (ntscPalCheckCnt < 3) {
                    // While a new reading is still being confirmed, the current imagFormat is
                    // returned rather than the cached value.
                    result = this.imagFormat;
                } else {
                    this.ntscPalCheckCnt = 0;
                    result = format;
                }
            } else {
                // A reading that differs from both the cache and the last one seen restarts the
                // count at 1 and returns the cached value, which is -1 if the channel has none.
                this.ntscPalCheckCnt = 1;
                this.lastFormatCache.put(channel, format);
                result = cached;
            }
        } else {
            this.ntscPalCheckCnt = 0;
        }
        return result;
    }


    public boolean isChannelActive(final int channel) {
        this.write(0x40, channel & 0xFF);
        // A channel counts as active when bit 7 of register 1 is clear.
        return (this.read(1) >> 7 & 0x1) == 0x0;
    }

    @Override
    public void in() {
        super.in();
        // Clearing both counters gives a newly entered session the full eight failures before a
        // reset and the full three resets.
        this.retryCount = 0;
        this.switchCount = 0;
    }

    @Override
    public void videoImageSet(int midCtrl, int brightness, int saturation, int hue) {
        // Skipped in video debug mode, when the bus is invalid, or before the table has loaded.
        if (this.debug() || this.i2cInvalid || (!this.loaded)) {
            return;
        }
        // Selecting the channel first makes the three writes below land on the channel given in
        // midCtrl; each value is cut to its low byte.
        write(0x40, midCtrl & 0xFF);
        write(0x10, brightness & 0xFF);
        // Hue (fourth argument) goes to 0x11 and saturation (third) to 0x12, unlike the argument
        // order.
        write(0x11, hue & 0xFF);
        write(0x12, saturation & 0xFF);
    }

    @Override
    public int checkSignal() {
        // Before a table is loaded, the round reports 0, meaning not met, and touches no
        // registers.
        if (!this.loaded) {
            return 0;
        }
        // With sSleepWakeup at 0, this asks stopCheck to stop, which that override allows in this
        // state, and reports 0.
        if (DataMain.sSleepWakeup == 0) {
            stopCheck();
            return 0;
        }
        int activeCount = 0;
        // Each adjustEq call follows the activity read for the same channel. Channels 2 and 3 are
        // always detecting; 1 and 0 only with four channels.
        if (this.isChannelActive(2)) ++activeCount;
        int state2 = this.adjustEq(2);
        if (this.isChannelActive(3)) ++activeCount;
        final int adjustEq2 = this.adjustEq(3);
        int state0 = 0;
        int state1 = 0;
        if (this.channelCount > 2) {
            if (this.isChannelActive(1)) ++activeCount;
            state1 = this.adjustEq(1);
            if (this.isChannelActive(0)) ++activeCount;
            state0 = this.adjustEq(0);
        }
        // At least half must be active: one of two, or two of four.
        this.stable = activeCount >= this.channelCount / 2;
        if (this.stable) {
            int detectSwitchMode2 = detectSwitchMode(2);
            final int detectSwitchMode3 = detectSwitchMode(3);
            // A format switch needs channels 2 and 3 to agree. Clearing switchCount on a switch
            // lets the i2c counter tick again.
            if (detectSwitchMode2 != detectSwitchMode3)
                detectSwitchMode2 = -1;
            // imagFormat is updated before the flush, so the same detected format does not start
            // another flush in a later round even if this one returns false.
            if (detectSwitchMode2 != -1 && this.imagFormat != detectSwitchMode2) {
                this.imagFormat = detectSwitchMode2;
                this.switchCount = 0;
                flushNtscPal(this.imagFormat);
            }
        }
        int reverseMeet = 0;
        // Reverse is met only when every detecting channel reports a saturated 1 from adjustEq.
        if (state2 == 1 && adjustEq2 == 1) {
            if (this.channelCount == 2)
                reverseMeet = 1;
            else if (state1 == 1 && state0 == 1)
                reverseMeet = 1;
        }
        // Once three resets have raised switchCount to 3, no more ticks are counted, so no further
        // reset happens until in() or a format switch clears it.
        if (this.switchCount < 3)
            tickLockCounter(reverseMeet != 0);
        return reverseMeet;
    }

    @Override
    public void flushParams() {
        if (debug()) {
            return;
        }
        // imageSignal is set even if the load below fails.
        this.imageSignal = true;
        // Reads the stored format again, so paramsAlt is applied only when 6 is stored.
        loadFormat();
        // setLoaded posts or cancels the delayed loaded notification according to the result.
        setLoaded(flushNtscPal(imagFormat));
        if (!this.loaded) {
            // A imagFormat of -1 makes the next agreed detection differ from it, so the table gets
            // reapplied.
            imagFormat = -1;
            return;
        }
        // Channels 0 and 1 are not re-selected after a load.
        if (this.imagType != 1 && this.imagType != 0) {
            closeVideo();
            openVideo(this.imagType);
        }
        // Runs on every successful load, whether or not the video was reopened above.
        syncReserving();
        if (this.loaded && !this.readyToReversing && DataMain.sSleepWakeup == 1) {
            startCheck();
            // After 5 s, checking stops if not yet ready, unless reverse is still active, since
            // stopCheck ignores that case.
            this.H.postDelayed(this.delayedSetupTask, 5000L);
        }
    }

    @Override
    public int read(int reg) {
        return super.read(reg);
    }

    @Override
    public void reset() {
        // Called from tickLockCounter after eight counted failures, and from setup() whenever no
        // table is loaded.
        super.reset();
        // The loaded flag and property are cleared before the video IC reset command.
        setLoaded(false);
        ToolsJni.cmd_33_reset_videoIc(2);
    }

    @Override
    public void setLoaded(boolean inited) {
        // Unchanged states do nothing. Turning on sends command 137 after 800 ms and only if still
        // loaded. Turning off cancels that and sends 0 at once.
        if (this.loaded == inited) {
            return;
        }
        this.loaded = inited;
        Utils.writeSystemProperties("syu.imageic.inited", this.loaded ? "1" : "0");
        this.H.removeCallbacks(this.signalOnTask);
        if (this.loaded) {
            this.H.postDelayed(this.signalOnTask, 800L);
            return;
        }
        // loaded is false at this point, so this always sends 0.
        HandlerMain.update(137, this.loaded ? 1 : 0);
    }


    @Override
    public boolean setup() {
        if (!this.loaded) {
            // The reset happens before the debug check, so debug mode can reset the chip and still
            // report true.
            reset();
        }
        if (this.debug()) {
            return true;
        }
        // Outside debug mode, this returns whether a table was already loaded on entry. reset does
        // not load one, so an unloaded device reports false.
        return loaded;
    }

    /**
     * Both are final, so each keeps one instance for the object's lifetime, and removeCallbacks in
     * setLoaded can cancel the exact task that was posted.
     */
    public final Runnable signalOnTask;
    public final Runnable delayedSetupTask;
}
