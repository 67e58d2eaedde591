/*
 * Drives another video decoder over I2C as an ImageDevice2 with a type code given by the caller.
 * Setup resets the chip through the native call each time, and the init table from R.raw.chip964
 * is written pair by pair under the i2c lock. The signal status is returned without filtering or
 * format polling.
 */
package module.video2;

import android.os.Handler;
import android.util.Log;

import app.App;

import com.valdetra.jni.ToolsJni;
import com.valdetra.ms.R;

import util.I2c;
import util.Utils;

public class Chip964 extends ImageDevice2 {

    public static final String TAG = "Chip964";

    public Chip964(int type, int chipid, I2c i2c, int slave, Handler handler) {
        super(type, chipid, i2c, slave, handler);
    }

    @Override
    public int getImageChannel(int type) {
        return mVideoChannels.get(type, 0);
    }

    @Override
    boolean flushNtscPal(int ntcsPal) {
        // Always reports success without touching the chip.
        return true;
    }

    @Override
    boolean setup() {
        if (debug()) {
            return true;
        }
        // Resets on every call, even when the chip is already loaded.
        reset();
        return loaded;
    }

    @Override
    public void reset() {
        super.reset();
        ToolsJni.cmd_33_reset_videoIc(chipId);
    }

    @Override
    int checkSignal() {
        // Returns the low four bits of register 0x0e, so 0x3A gives 0x0A; no debug shortcut
        // applies here.
        int value = read(0x0e);
        return value & 0x0f;
    }

    @Override
    void flushParams() {
        setLoaded(flushParams(Utils.parseIntArray(App.getInstance(), R.raw.chip964, 16)));
    }

    @Override
    public boolean flushParams(int[] data) {
        if (data == null || data.length < 2) {
            throw new RuntimeException("flushParams  data is NULL  or  data  size < 2 !!!! ");
        }
        if (i2cInvalid) {
            return false;
        }
        synchronized (i2c) {
            boolean flag = true;
            // An odd trailing entry is ignored, and the first failed write ends the loop with
            // false.
            int length = data.length / 2;
            Log.e(TAG,"flushParams  START  data  length = "+data.length);
            for (int i = 0; i < length; i++) {
                int reg = data[i * 2];
                int val = data[i * 2 + 1];
                int ret = write(reg, val);
                flag = ret >= 0;
                Log.e(TAG,String.format("[ %02X,  %02X]", reg, val) + "  result : "+flag+" ret : "+ret);
                if (!flag) {
                    break;
                }
            }
            return flag;
        }
    }
}
