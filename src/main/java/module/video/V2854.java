/*
 * Drives a video decoder from one fixed register table, written as address and value pairs over
 * the parent ImageDevice bus. flushParams() queues retryTask, which writes the table through
 * flushParams(int[]) and records the outcome with setLoaded. Once loaded, retryTask reopens video
 * for types other than 0 and 1 and then calls syncReserving. setLoaded mirrors the loaded flag
 * into a system property and HandlerMain message 137. reset clears the flag and resets the chip,
 * so setup returns false until a later flush succeeds.
 */
package module.video;

import android.os.Handler;
import android.util.Log;

import com.valdetra.jni.ToolsJni;

import module.main.DataMain;
import module.main.HandlerMain;
import util.Utils;

/**
 * A single fixed table with format pinned to 2. readReverseSignal reports a signal without reading
 * the chip.
 */
public class V2854 extends ImageDevice {
    public final boolean legacyMode = true;
    public final String chipName = "V2854";
    public final int regOutputAddr = 0x10;
    public final int regSyncAddr = 0x12;
    public final int regCtrlAddr = 0x11;
    /**
     * Alternating register address and value; flushParams(int[]) writes data[2i] with data[2i+1],
     * so the table must hold at least 2 entries and keep them in pairs.
     */
    public int[] params = new int[]{0x40, 0x04, 0x02, 0xC6, 0x07, 0x40, 0x0B, 0x40, 0x0C, 0x13, 0x0D, 0x71, 0x15, 0x13, 0x16, 0x15, 0x17, 0x00, 0x18, 0x19, 0x19, 0xD0, 0x1A, 0x25, 0x1C, 0x07, 0x1D, 0xBC, 0x21, 0x84, 0x22, 0x36, 0x23, 0x3C, 0x2A, 0x34, 0x2B, 0x60, 0x2C, 0x3A, 0x2D, 0x5A, 0x2E, 0x40, 0x30, 0x9E, 0x31, 0x20, 0x32, 0x10, 0x33, 0x90, 0x35, 0x25, 0x38, 0x00, 0x39, 0x08, 0x4E, 0x00, 0xF5, 0xF0, 0x40, 0x08, 0x01, 0xF8, 0x02, 0x01, 0x08, 0x0F, 0x13, 0x24, 0x14, 0x04, 0x15, 0x00, 0x20, 0x44, 0x34, 0x1B, 0x23, 0x02, 0xFF, 0xFF};
    // Loads the register table and retries every 500 ms until the chip accepts it.
    public final Runnable retryTask;

    /**
     * Format 2 is set on the device and in DataMain.cameraFormat before any flush, matching what
     * checkSignal later reports.
     */
    public V2854(String text, int deviceId, Handler H) {
        super(text, deviceId, H);
        this.retryTask = new Runnable() {
            @Override
            public void run() {
                V2854.this.imageSignal = true;
                V2854.this.imagFormat = 2;
                // setLoaded returns early when the flag is unchanged, so repeated successful
                // flushes send no further notifications.
                V2854.this.setLoaded(V2854.this.flushParams(params));
                if (V2854.this.H != null) {
                    // Pending copies are cleared before a retry is queued, so at most one retry
                    // waits.
                    V2854.this.H.removeCallbacks(V2854.this.retryTask);
                }
                if (!V2854.this.loaded) {
                    Log.e("V2854", " ========>>  flushParams  error " + V2854.this.imagFormat + " loaded:" + V2854.this.loaded);
                    // On failure the format becomes -1 and the task retries every 500 ms until a
                    // flush succeeds.
                    V2854.this.imagFormat = -1;
                    if (V2854.this.H != null) {
                        V2854.this.H.postDelayed(V2854.this.retryTask, 500L);
                    }
                    return;
                }
                // Types 0 and 1 keep the current video path; any other type is closed and reopened
                // after the new table is written.
                if (V2854.this.imagType != 1 && V2854.this.imagType != 0) {
                    V2854.this.closeVideo();
                    V2854.this.openVideo(V2854.this.imagType);
                }
                V2854.this.syncReserving();
            }
        };
        this.imagFormat = 2;
        DataMain.cameraFormat = 2;
    }

    @Override
    public int write(final int slave, final int addr, final int val) {
        // Every register write is logged with slave, address and value before ImageDevice performs
        // it.
        Log.e("V2854", String.format("[%02X - %02X,  %02X]", slave, addr, val));
        return super.write(slave, addr, val);
    }

    public boolean flushParams(int[] data) {
        if (data == null || data.length < 2) {
            throw new RuntimeException("flushParams  data is NULL  or  data  size < 2 !!!! ");
        }
        Log.e("V2854", "flushParams =============>> i2cInvalid : " + this.i2cInvalid);
        // With the bus marked invalid nothing is written and the flush counts as failed, so
        // retryTask keeps rescheduling itself.
        if (this.i2cInvalid) {
            return false;
        }
        // Same pair format and first-failure stop as the other decoder, but with every pair
        // logged.
        synchronized (this.i2c) {
            // Integer division drops a trailing odd element, e.g. 5 entries give 2 pairs.
            final int length = data.length / 2;
            Log.e("V2854", "flushParams  START  data  length = " + data.length);
            boolean b = true;
            for (int i = 0; i < length; ++i) {
                final int reg = data[i * 2];
                final int value = data[i * 2 + 1];
                final int readValue = this.write(reg, value);

                // A negative write result is failure; the loop stops there, later pairs stay
                // unwritten, and false is returned.
                b = (readValue >= 0);
                Log.e("V2854", String.format("[ %02X,  %02X]", reg, value) + "  result : " + b + " ret : " + readValue);

                if (!b) {
                    break;
                }
            }

            Log.e("V2854", "flushParams  END  data  length = " + data.length + " result:" + b + " imagFormat: " + this.imagFormat);
            return b;
        }
    }

    @Override
    public void videoImageSet(final int midCtrl, final int brightness, final int saturation, final int hue) {
        this.write(0x40, midCtrl & 0xFF);
        this.write(0x10, brightness & 0xFF);
        // Hue (fourth argument) goes to 0x11 and saturation (third) to 0x12. Unlike the other
        // decoder, there is no loaded or bus check.
        this.write(0x11, hue & 0xFF);
        this.write(0x12, saturation & 0xFF);
        // Registers 1 and 3 are read only to build this log line.
        Log.e("V2854", "signalOn    =   " + String.format("    0x01 REG : %03X", this.read(1)) + "  imagType  = " + this.imagType + "  imagFormat :  " + this.imagFormat + String.format("    0x03 REG : %03X", this.read(3)));
    }

    /**
     * The chip has one table for every format, so any format loads it.
     */
    @Override
    boolean flushNtscPal(int format) {
        return flushParams(params);
    }

    @Override
    public int checkSignal() {
        // Always reports format 2 and a present signal.
        this.imagFormat = 2;
        Log.e("V2854", "Check Signal V2854 = " + this.imagFormat);
        return 1;
    }

    @Override
    public void flushParams() {
        // Only schedules while not loaded. Removing first avoids queuing a second retry chain.
        if (!this.loaded && this.H != null) {
            this.H.removeCallbacks(this.retryTask);
            this.H.postDelayed(this.retryTask, 100);
        }
    }

    @Override
    public void reset() {
        super.reset();
        Log.e("V2854", "==============================>> 2854 RESET ");
        // After the parent reset the flag is cleared, which sends message 137 with 0 unless it was
        // already false.
        setLoaded(false);
        ToolsJni.cmd_33_reset_videoIc(1);
    }

    @Override
    public void setLoaded(boolean inited) {
        if (this.loaded == inited) {
            return;
        }
        this.loaded = inited;
        // The property gets 1 or 0 to match the new state, on both the loaded and the cleared
        // path.
        Utils.writeSystemProperties("syu.imageic.inited", this.loaded ? "1" : "0");
        if (this.loaded) {
            // This callback cannot be cancelled, so it checks loaded itself before sending.
            H.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.e("V2854", " ========>>  flushParams  success!! ");
                    if (V2854.this.loaded) {
                        HandlerMain.update(137, 1);
                    }
                }
            }, 500L);
            return;
        }
        // Only reached when the flag turns false, so 0 is sent at once, without the 500 ms delay
        // used for success.
        HandlerMain.update(137, this.loaded ? 1 : 0);
    }


    @Override
    public boolean setup() {
        // Because reset clears loaded, a chip that was not loaded makes setup return false.
        if (!this.loaded) {
            this.reset();
        }
        return this.loaded;
    }
}
