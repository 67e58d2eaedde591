/*
 * Drives one video input chip over I2C and reports the resolution it detects. handleKey reads the
 * size registers into videoSize and sets ntscPal2 to 14 or -1. getSignalState feeds that value
 * through palTracker and, one poll after a new value is taken, broadcasts the size under code 173;
 * closeVideo2 clears this state and broadcasts -1, -1. isSetupComplete resets the chip through a
 * native call unless a property turns reset off, in which case loaded is set directly. Debug mode
 * skips reset and takes the size from system properties.
 */
package imagedevice;

import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import base.Configure;

import com.valdetra.jni.ToolsJni;

import app.fileio.Marker;
import app.settings.MainControl;
import app.util.ElapsedTimeout;
import app.util.I2cDevice;
import app.util.SystemUtil;

// Driver for the LT6911C video chip.
public class Lt6911cDevice extends ImageDevice {

    private final static String TAG = "Chip6911C";
    public final int timeoutMs = 100;

    public final boolean supportsReset = true;
    public Size videoSize = new Size(-1, -1);
    public boolean sizeChanged = false;
    public ElapsedTimeout throttle = new ElapsedTimeout();

    public Marker palTracker = new Marker(-1, 4);
    public int ntscPal2 = -1;
    public SparseArray<Size> pendingSizes = new SparseArray<>();

    /**
     * Accepts every id, so resetState always marks the device loaded.
     */
    public boolean acceptVideoId(int id) { return true; }

    public Lt6911cDevice(int index, I2cDevice i2cDevice, int address, Handler handler) {
        super(9, index, i2cDevice, address, handler);
    }

    @Override
    public void reset2() {
        if (isDebugMode()) return;
        super.reset2();
        Log.e(TAG, "==============================>> RESET  Waiting onUEvent START 1 chipid : " + chipId);

        // With reset turned off by the property, the device counts as loaded right away.
        if (!Configure.Property.CHIP_6911C_NO_NEED_RESET.getBoolean(false))
            ToolsJni.cmd_33_reset_videoIc(chipId);
        else setLoaded2(true);
        Log.e(TAG, "==============================>> RESET Waiting onUEvent END 1 chipid : " + chipId);
    }

    @Override
    public boolean isSetupComplete() {
        Log.e(TAG, "==============================>> setup()  chipid : " + chipId + " loaded: " + loaded);
        if (isDebugMode())
            return true;
        reset2();
        // Returns the loaded flag as it stands once reset2 returns.
        return loaded;
    }

    @Override
    public synchronized void openVideo2(int channel) {
        // Repeat calls for the current channel, or calls while busy, do nothing.
        if (currentChannel != channel && !isBusy()) {
            super.openVideo2(channel);
            if (isDebugMode()) {
                // Debug mode takes the size from properties, 1280 by 720 by default.
                videoSize.width = SystemUtil.getIntProperty("sys.c6911c.w", 1280);
                videoSize.height = SystemUtil.getIntProperty("sys.c6911c.h", 720);
            }
            if (currentChannel != channel) {
                currentChannel = channel;
            }
        }
    }

    @Override
    public void closeVideo2() {
        // Clearing the tracker, flag and lastFormat makes the next open detect and broadcast the
        // size again.
        palTracker.reset();
        sizeChanged = false;
        lastFormat = -1;
        MainControl.broadcast(173, buildChannelArray(-1, -1));
        super.closeVideo2();
    }

    @Override
    public int getSignalState() {
        if (!loaded)
            return 0;

        // Two-step report: a new tracker index sets lastFormat (14 with a valid size, else -1) and
        // sizeChanged; the following poll broadcasts the size. Example: after a 1920 by 1080 read,
        // the first poll stores 14 and the next broadcasts 1920, 1080.
        int idx = palTracker.update(ntscPal2);
        if (idx != -1 && lastFormat != idx) {
            acceptVideoId(idx);
            sizeChanged = true;
            lastFormat = videoSize.width > 0 && videoSize.height > 0 ? 14 : -1;
        } else if (sizeChanged) {
            sizeChanged = false;
            Log.e(TAG, "==============================>> 00 SET " + videoSize + " chipid : " + chipId);
            MainControl.broadcast(173, buildChannelArray(videoSize.width, videoSize.height));
        }
        // Status is logged at most every 500 ms.
        if (throttle.isExpired(500)) {
            throttle.start();
            Log.e(TAG, "==============================>> 00 SET " + videoSize
                    + "  sNtscPal : " + ntscPal2 + " chipid : " + chipId);
        }
        // Signal counts as present once the tracker holds a non-negative value.
        return palTracker.getValue() >= 0 ? 1 : 0;
    }

    @Override
    public void onInit() {
        setChannelValue(0, 0);
        setChannelValue(11, 1);
        setChannelValue(12, 2);
        setChannelValue(13, 3);
        setChannelValue(14, 4);
    }

    @Override
    public void resetState() {
        // acceptVideoId always returns true here, so this always sets loaded.
        setLoaded2(acceptVideoId(lastFormat));
    }

    @Override
    public boolean handleKey(String arg) {
        if (!loaded) return false;
        // Waits timeoutMs, 100 ms, before accessing registers.
        SystemUtil.sleep(timeoutMs);

        readVideoValue(0xFF, 0x80);
        readVideoValue(0xEE, 0x01);
        readVideoValue(0xFF, 0xD2);
        readVideoValue(0x83, 0x11);

        int height = SystemUtil.pack2(readStatus(0x96), readStatus(0x97));
        // Width is the packed value doubled; a packed 960 gives 1920.
        int width = SystemUtil.pack2(readStatus(0x8B), readStatus(0x8C)) * 2;
        Size newSize = new Size(-1, -1);
        int ntscPal1 = -1;

        // Sizes of 100 or less on either side count as no signal, leaving ntscPal1 at -1 and
        // videoSize unchanged.
        if (width > 100 && height > 100) {
            if (videoSize.width != width || videoSize.height != height) {
                sizeChanged = true;
            }
            videoSize.width = width;
            videoSize.height = height;
            ntscPal1 = 14;
            newSize = new Size(width, height);
        }
        readVideoValue(0xFF, 0x80);
        readVideoValue(0xEE, 0x00);
        if (ntscPal2 != ntscPal1) {
            // Losing the signal clears pendingCount and lastFormat, so a later valid size is
            // reported again.
            if (newSize.width <= 0 || newSize.height <= 0) {
                pendingCount = 0;
                lastFormat = -1;
            }
            ntscPal2 = ntscPal1;
        }

        Log.e(TAG, " ============>>> " + arg + " videoSize: " + videoSize + " width : " + width + " height :" + height);
        // Returns true whenever the device is loaded, whether or not a size was found.
        return true;
    }
}
