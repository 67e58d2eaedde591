/*
 * Drives a decoder chip that reports a picture size rather than a standard format. onUEvent reads
 * width and height from registers and sets sNtscPal to 14 for a usable size, or -1 otherwise. The
 * polled checkSignal pushes that value through the mNtscPal marker and, one poll after a change,
 * sends videoSize to the main handler. Since flushNtscPal does nothing and returns true, only
 * reset decides loading.
 */
package module.video2;

import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import base.Configure;

import com.valdetra.jni.ToolsJni;

import module.main.HandlerMain;

import util.I2c;
import util.TimeLock;
import util.Utils;
import util.log.Marker;

public class Chip6911C extends ImageDevice2 {
    final static String TAG = "Chip6911C";

    final int MIN_SIZE = 100;
    final boolean DEBUG = true;

    public Chip6911C(int chipId, I2c bus, int slaveAddr, Handler handler) {
        super(9, chipId, bus, slaveAddr, handler);
    }

    public int getImageChannel(int videoId) {
        return videoId;
    }

    boolean flushNtscPal(int ntcsPal) {
        return true;
    }

    boolean setup() {
    	Log.e(TAG, "==============================>> setup()  chipid : " + chipId   + " loaded: " + loaded);
        if (debug()) {
            return true;
        }

       // Resets on every call, even when already loaded, and returns the flag as it stands right
       // after reset.
       reset();
        return loaded;
    }
    public void reset() {
        if (debug()) {
            return;
        }
        super.reset();

        Log.e(TAG, "==============================>> RESET  Waiting onUEvent START 1 chipid : " + chipId);

        // When the configuration says no reset is needed, the chip is marked loaded at once.
        if(!Configure.Property.CHIP_6911C_NO_NEED_RESET.booleanValue(false)){
            ToolsJni.cmd_33_reset_videoIc(chipId);
        }else{
            setLoaded(true);
        }

        Log.e(TAG, "==============================>> RESET Waiting onUEvent END 1 chipid : " + chipId);
    }
    Size videoSize = new Size(-1, -1);
    boolean delayUpdate = false;
    TimeLock logLock = new TimeLock();
    /**
     * A new marker value marks delayUpdate and sets imagFormat to 14 if a size is known, else -1;
     * the size is sent on the next poll without a change. Returns 1 while the marker value is
     * non-negative.
     */
    int checkSignal() {
        if (!loaded) {
            return 0;
        }
        int ntscPal = mNtscPal.push(sNtscPal);

        if (ntscPal != -1 && imagFormat != ntscPal) {
            flushNtscPal(ntscPal);
            delayUpdate = true;
            imagFormat = (videoSize.width > 0 && videoSize.height > 0) ? 14 : -1;
        } else if(delayUpdate){
            delayUpdate = false;
            Log.e(TAG, "==============================>> 00 SET " + videoSize + " chipid : " + chipId);
            HandlerMain.update(173, pack(videoSize.width , videoSize.height));
        }

        if (logLock.unlock(500)) {
            logLock.reset();
            Log.e(TAG, "==============================>> 00 SET "
                    + videoSize  + "  sNtscPal : " + sNtscPal
                    + " chipid : " + chipId);
        }

        return mNtscPal.getValue() < 0 ? 0 : 1;
    }

    void flushParams() {
        setLoaded(flushNtscPal(imagFormat));
    }

    public synchronized void openVideo(int channel){
        if (imagType == channel || currentIsReverseId()) {
            return;
        }
        super.openVideo(channel);
        if (debug()) {
            videoSize.width = Utils.getPropForInt("sys.c6911c.w", 1280);
            videoSize.height = Utils.getPropForInt("sys.c6911c.h", 720);
        }
        if (imagType != channel) {
            imagType = channel;
        }
    }
    /**
     * Clears the marker and format and reports a -1 by -1 size before the parent close.
     */
    public void closeVideo(){
    	mNtscPal.clear();
        delayUpdate = false;
        imagFormat = -1;
        HandlerMain.update(173, pack(-1 , -1));
        super.closeVideo();
    }

    /**
     * Waits 100 ms and writes the register sequence. It then reads height from 0x96/0x97 and width
     * from 0x8b/0x8c, with the width value doubled. A size of 100 or less in either dimension
     * counts as no picture.
     */
    public boolean onUEvent(String msg) {
        if (!loaded) {
            return false;
        }

        Utils.sleep(100);

        write(0xff, 0x80);
        write(0xee, 0x01);
        write(0xff, 0xd2);

        write(0x83, 0x11);

        int heightH11 = read(0x96);
        int heightL11 = read(0x97);
        int height = Utils.make16Int(heightH11, heightL11);

        int widthH11 = read(0x8b);
        int widthL11 = read(0x8c);
        int width = Utils.make16Int(widthH11, widthL11) * 2;

        int last = -1;
        Size size = new Size(-1, -1);
        if (width > MIN_SIZE && height > MIN_SIZE) {
            if (videoSize.width != width || videoSize.height != height) {
                delayUpdate = true;
            }
            videoSize.width = width;
            videoSize.height = height;
            last = 14;
            size = new Size(width, height);
        }

        // Writes 0x00 back to 0xee under the same 0xff value used first, undoing the earlier 0x01.
        write(0xff, 0x80);
        write(0xee, 0x00);

        // Losing the size also zeroes signalCnt and imagFormat, so the next valid size is treated
        // as a change.
        if (sNtscPal != last) {
            if (size.width <= 0 || size.height <= 0) {
                signalCnt = 0;
                imagFormat = -1;
            }
            sNtscPal = last;
        }

        Log.e(TAG, " ============>>> " + msg +
                " videoSize: " + videoSize +
                " width : " + width +
                " height :" + height);

        return true;
    }
    Marker mNtscPal = new Marker(-1, 4);
    int sNtscPal = -1;
    SparseArray<Size> mChannel2FormatMaps = new SparseArray<>();

    /**
     * Maps id 0 to 0 and ids 11 to 14 to 1 to 4.
     */
    void defChannel() {
        setImageChannel(0, 0);
        setImageChannel(11, 1);
        setImageChannel(12, 2);
        setImageChannel(13, 3);
        setImageChannel(14, 4);
    }
}
