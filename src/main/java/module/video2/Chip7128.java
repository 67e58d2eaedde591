/*
 * Drives a video decoder over I2C as an ImageDevice2 subclass with family code 19. Setup resets
 * the chip through a native call while it is not loaded, and flushParams writes a register/value
 * table taken from a raw resource. openVideo maps a logical type to a chip input and writes a
 * register sequence to switch to it, while checkSignal polls the signal and format registers.
 * signalMark and formatMark are shared: openVideo resets them when the type changes, and
 * checkSignal and ntcsPal push new readings into them. In debug mode most methods return fixed
 * results without touching the chip.
 */
package module.video2;

import android.os.Handler;
import android.util.Log;

import app.App;

import chip.HandlerChip;

import com.valdetra.jni.ToolsJni;
import com.valdetra.ms.R;

import module.main.HandlerMain;

import util.I2c;
import util.TimeLock;
import util.Utils;
import util.log.Marker;

public class Chip7128 extends ImageDevice2 {

    public static final String TAG = "Chip7128";
    private static final boolean DEBUG = true;

    /**
     * Takes signal readings as 1 or 0; checkSignal counts a signal only when push returns 1, and
     * openVideo resets it to 0 when the input changes.
     */
    private final Marker signalMark = new Marker(-1, 4);
    /**
     * Takes the format index from ntcsPal; openVideo resets it to -1, the unknown value, when the
     * input changes.
     */
    private final Marker formatMark = new Marker(-1, 3);
    /**
     * Limits the periodic logs; hasSignal and checkSignal both test it, but only checkSignal
     * resets it.
     */
    TimeLock logLock = new TimeLock();


    public Chip7128(int chipid, I2c i2c, int slave, Handler handler) {
        super(19, chipid, i2c, slave, handler);
    }

    @Override
    public int getImageChannel(int type) {
        // Any type that defChannel did not map gives 0, which is Channel.NULL.
        return mVideoChannels.get(type, 0);
    }

    @Override
    boolean flushNtscPal(int ntcsPal) {
        // Always false; this chip's format is picked up by polling in checkSignal instead.
        return false;
    }

    @Override
    boolean setup() {
        if (debug()) {
            return true;
        }
        // Resets only while not loaded, so a loaded chip is not set up again on each call; the
        // result is the loaded flag as it stands after the reset.
        if (!loaded) {
            reset();
        }
        return loaded;
    }

    @Override
    public void reset() {
        if (debug()) {
            return;
        }
        super.reset();
        Log.e(TAG, "============>> 7128 RESET  Waiting onUEvent START 1 chipid : " + chipId);
        ToolsJni.cmd_33_reset_videoIc(chipId);
        Log.e(TAG, "============>> 7128 RESET Waiting onUEvent END 1 chipid : " + chipId);
    }

    @Override
    int checkSignal() {
        if (debug()) {
            return 1;
        }
        boolean event = false;
        // Only a push result of 1 counts as a signal event.
        event = signalMark.push(hasSignal() ? 1 : 0) == 1;

        if (event) {
            // The format is read only while a signal is present, and -1 keeps the previous
            // imagFormat. For example, format bits 2 decode to 1; if imagFormat was 0, it becomes
            // 1 and setProperty publishes that size.
            int format = ntcsPal();
            if (format != -1 && imagFormat != format) {
                imagFormat = format;
                setProperty(format);
            }

        }
        // Periodic debug log
        if (logLock.unlock(200)) {
            // Resetting restarts the 200 interval, so this log appears at most once per interval.
            logLock.reset();
            Log.e(TAG, "  CHECK SIGNAL : imagType :  " + imagType
                    + "  formatMark : " + formatMark
                    + " mSignalMarker: " + signalMark
                    + " chipid : " + chipId);
        }

        return event ? 1 : 0;
    }

    @Override
    public synchronized void openVideo(int type) {
        if (debug()) {
            return;
        }
        if (i2cInvalid) {
            return;
        }
        if (debug() && !currentIsReverseId()) {
            videoChannel(type, 1);
            return;
        }
        // The input is switched only when the type changes and the current id is not the reverse
        // one; otherwise the stored format and signal state are sent to HandlerMain again.
        if (imagType != type && !currentIsReverseId()) {
            super.openVideo(type);
            int channel = getImageChannel(type);
            int videoChannel = -1;
            // Turns defChannel's channel numbers into the value for register 11. For example, CH2
            // gives 17 and CH4 gives 3, while channel 0 leaves -1 and nothing is written.
            switch (channel) {
                case 1:
                    videoChannel = 0;
                    break;
                case 2:
                    videoChannel = 17;
                    break;
                case 3:
                    videoChannel = 2;
                    break;
                case 4:
                    videoChannel = 3;
                    break;
            }
            if (videoChannel != -1) {
                if (imagType != type) {
                    imagType = type;
                    // Starts the new input at no signal and unknown format, and sends those reset
                    // values out through signalOn and signalNtscPal.
                    signalMark.reset(0);
                    formatMark.reset(-1);
                    signalOn(signalMark.getValue());
                    signalNtscPal(formatMark.getValue());
                }
                Log.e(TAG, "  ==========>> openVideo   chipId : " + chipId + " videoId: " + videoId + "  vChannel: " + videoChannel);

                // Select the input channel on the chip
                write(232, 0);
                write(33, 0xc5);
                write(34, 0x04);
                write(96, 0x04);
                // Register 232 is set to 0x10 around the writes to registers 15 and 11, then back
                // to 0x00, the value that hasSignal and ntcsPal also write before their reads.
                write(232, 0x10);
                write(15, 0x50);
                write(11, videoChannel);
                write(15, 0x60);
                write(232, 0x00);
                write(96, 0x03);

            }
        } else {
            // Code 70 carries the format and 69 the signal state, each together with videoId.
            HandlerMain.update(70, new int[]{ntscPal, videoId});
            HandlerMain.update(69, new int[]{sSignalOn, videoId});
            Log.e("Signal","   ==========>> signalNtscPal   chipId : " + chipId + " videoId: " + videoId + " ntscPal: " + ntscPal);
            Log.e("Signal","   ==========>> signalOn   chipId : " + chipId + " videoId: " + videoId + " sSignalOn: " + sSignalOn);
        }
    }

    boolean hasSignal() {
        if (debug()) {
            return true;
        }

        write(232, 0);
        int value = read(38);
        // Periodic debug log
        if (logLock.unlock(200)) {
            Log.e(TAG, "  CHECK SIGNAL : imagType :  " + imagType
                    + String.format("  signal flag: %02X", value)
                    + " chipid : " + chipId);
        }
        // Both bits 0x02 and 0x04 must be set, so 0x06 or 0x07 passes while 0x04 fails.
        return (value & 0x06) == 0x06;

    }

    /**
     * Decodes the low three bits of register 37: 1 to 4 become 0 to 3, 5 and 6 become 6 and 7, and
     * 0 or 7 become -1. The value goes through formatMark, and the result of its push is returned.
     */
    int ntcsPal() {
        if (debug()) {
            return imagFormat;
        }
        write(232, 0);
        int value = read(37) & 0x07;

        switch (value) {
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
            case 5:
                value = 6;
                break;
            case 6:
                value = 7;
                break;
            default:
                value = -1;
                break;
        }

        return formatMark.push(value);
    }

    /**
     * Logical input numbers that defChannel stores and openVideo turns into register values; NULL
     * leaves the chip unswitched.
     */
    public final class Channel {
        public static final int NULL = 0;
        public static final int CH1 = 1;
        public static final int CH2 = 2;
        public static final int CH3 = 3;
        public static final int CH4 = 4;
    }

    @Override
    void flushParams() {
        if (debug()) {
            setLoaded(true);
        } else {
            // The loaded state is true only if every write in the init table succeeded.
            setLoaded(flushParams(Utils.parseIntArray(App.getInstance(), R.raw.ark7128_init_table, 16)));
        }
    }

    @Override
    public boolean flushParams(int[] data) {
        // A table shorter than one pair throws, while an invalid I2C bus only returns false.
        if (data == null || data.length < 2) {
            throw new RuntimeException("flushParams  data is NULL  or  data  size < 2 !!!! ");
        }
        if (i2cInvalid) {
            return false;
        }
        // Holds the I2c object's lock for the whole table, so code synchronized on the same object
        // cannot write in between.
        synchronized (i2c) {
            boolean flag = true;
            // Entries are read as register/value pairs and an odd trailing entry is ignored, so 5
            // entries give 2 writes.
            int length = data.length / 2;
            for (int i = 0; i < length; i++) {
                int reg = data[i * 2];
                int val = data[i * 2 + 1];
                int ret = write(reg, val);
                // A negative write result stops the loop and is what the method returns; writes
                // made before it stay applied.
                flag = ret >= 0;
                Log.e(TAG,String.format("[ %02X,  %02X]", reg, val) + " ret : " + ret);
                if (!flag) {
                    break;
                }
            }
            Log.e(TAG,"flushParams  END  data  length = "+data.length+" result:"+flag);
            return flag;
        }
    }

    @Override
    void defChannel() {
        setImageChannel(0, Channel.NULL);
        setImageChannel(1, Channel.CH1);
        setImageChannel(2, Channel.CH2);
        // Types 3 and 4 are crossed over, so type 3 writes 3 and type 4 writes 2 to register 11;
        // types 5 to 9 reuse the same inputs.
        setImageChannel(3, Channel.CH4);
        setImageChannel(4, Channel.CH3);

        setImageChannel(5, Channel.CH2);
        setImageChannel(6, Channel.CH2);
        setImageChannel(7, Channel.CH3);
        setImageChannel(8, Channel.CH2);
        setImageChannel(9, Channel.CH1);
    }

    private void setProperty(int format) {
        // Writes width and height to the properties propertyPrefix() plus a.w and a.h, but only
        // when fromChip(13) holds and the size is valid.
        if (HandlerChip.fromChip(13)) {
            Size mSize = mVideoSizes.get(format);
            if (mSize != null && mSize.isValid()) {
                String mPropertyName = propertyPrefix();
                Utils.writeSystemProperties(mPropertyName + "a.w", mSize.width + "");
                Utils.writeSystemProperties(mPropertyName + "a.h", mSize.height + "");
            }
        }
    }


}
