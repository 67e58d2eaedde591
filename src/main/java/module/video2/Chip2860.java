/*
 * Selects and writes a register table for a numeric format code while holding the i2c object's
 * monitor. mTypeOrAhd picks between the AHD and TVI variant of each HD table. Codes 0, 1 and 13
 * are treated as plain formats, and codes 2, 3, 6 and 7 as HD formats that need further AHD
 * checking. That choice sets needCheckAhd and signalCntMax for the signal-check code in the
 * parent. A successful write is reported to the registered listener with the code that was
 * applied.
 */
package module.video2;

import android.os.Handler;
import android.util.Log;

import app.App;

import com.valdetra.ms.R;

import util.I2c;
import util.Utils;

public class Chip2860 extends Chip2850 {

    /**
     * Inside this class, TAG names this static constant rather than any inherited field of the
     * same name.
     */
    public static final String TAG = "Chip2860";

    public Chip2860(int chipId, I2c i2c, int i2cAddr, Handler handler) {
        // The fixed 14 is passed to the parent ahead of the caller's arguments.
        super(14, chipId, i2c, i2cAddr, handler);
    }

    @Override
    boolean flushNtscPal(int ntcsPal) {
        // Locking the shared i2c object, rather than this instance, serializes table writes with
        // any other code that locks the same bus object.
        synchronized (i2c) {
            boolean success = false;
            // A value of 0 selects the AHD resource in cases 2, 3, 6 and 7. Any other value
            // selects TVI.
            boolean isAHD = mTypeOrAhd == 0;
            Log.e(TAG,
                    "flushNtscPal  ntcsPal: " + ntcsPal + "   i2cInvalid: " + i2cInvalid + "  mTypeOrAhd : "
                            + mTypeOrAhd + " chipid : " + chipId);
            if (i2cInvalid)
                return success;
            switch (ntcsPal) {
                case 0:
                    Log.e(TAG, "flushNtscPal  NOR_CVBS_NTSC");
                    success = flushParams(Utils.parseIntArray(App.getInstance(), R.raw.tp2860_cbsb_n, 16));
                    break;
                case 1:
                    Log.e(TAG, "flushNtscPal  NOR_CVBS_PAL");
                    success = flushParams(Utils.parseIntArray(App.getInstance(), R.raw.tp2860_cbsb_p, 16));
                    break;
                case 13:
                    Log.e(TAG, "flushNtscPal  NOR_AHD_DVD_NTSC");
                    // Code 13 writes the inherited NOR_AHD_DVD_NTSC array instead of reading a
                    // resource.
                    success = flushParams(NOR_AHD_DVD_NTSC);
                    break;
                case 2:
                    Log.e(TAG, "flushNtscPal " + (isAHD ? "AHD_720P_25FPS" : "TVI_720P_25FPS"));
                    success = flushParams(Utils.parseIntArray(App.getInstance(),
                    		isAHD ? R.raw.tp2860_ahd_720p25 : R.raw.tp2860_tvi_720p25, 16));
                    break;
                case 3:
                    Log.e(TAG, "flushNtscPal " + (isAHD ? "AHD_720P_30FPS" : "TVI_720P_30FPS"));
                    success = flushParams(Utils.parseIntArray(App.getInstance(),
                    		isAHD ? R.raw.tp2860_ahd_720p30 : R.raw.tp2860_tvi_720p30, 16));
                    break;
                case 6:
                    Log.e(TAG, "flushNtscPal  " + (isAHD ? " AHD_1080P_25FPS" : " TVI_1080P_25FPS"));
                    success = flushParams(Utils.parseIntArray(App.getInstance(),
                    		isAHD ? R.raw.tp2860_ahd_1080p25 : R.raw.tp2860_tvi_1080p25, 16));
                    break;
                case 7:
                    Log.e(TAG, "flushNtscPal  TVI_1080P_30FPS");
                    success = flushParams(Utils.parseIntArray(App.getInstance(),
                    		isAHD ? R.raw.tp2860_ahd_1080p30 : R.raw.tp2860_tvi_1080p30, 16));
                    break;
                default:
                    Log.e(TAG, "flushNtscPal " + (isAHD ? "AHD_720P_25FPS" : "TVI_720P_25FPS"));
                    // Unknown codes are re-run as code 2 inside the same reentrant monitor. For
                    // example, 9 becomes 720p25: needCheckAhd becomes true, signalCntMax becomes
                    // 8, and the listener receives 2, not 9.
                    return flushNtscPal(2);
            }
            // These flags are set even when the write failed, so the next check uses the requested
            // format's limits.
            needCheckAhd = ntcsPal == 13 || 
            		ntcsPal == 0 ||
                   	ntcsPal == 1 ? false : true;
            
            Log.e(TAG, " CHECK SIGNAL  SURE ahd format : " + ntcsPal + "  needCheckAhd : " + needCheckAhd);
                    
            // HD formats get a limit of 8 signal checks, while plain CVBS and code 13 get 4.
            signalCntMax = needCheckAhd ? 8 : 4;
            Log.e(TAG, "flushNtscPal result : " + success + " lisenter : " + lisenter + " chipid : " + chipId);

            // The listener is optional. A null listener or a failed write skips the callback but
            // still returns the result.
            if (success && lisenter != null) {
                lisenter.onFlush(Chip2860.this, ntcsPal);
            }
            return success;
        }
    }
}
