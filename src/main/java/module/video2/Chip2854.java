/*
 * Programs a video decoder over I2C for a numeric format code by writing a register table read
 * from a raw resource through flushParams. Before the switch, any code other than -1 is saved to a
 * system property. Code 6 loads the 1080p table; every other code, including unknown ones, loads
 * the 720p table. Only after a successful write is signalLockCnt cleared and NE_VIDEO_FORMAT
 * notified with the requested code.
 */
package module.video2;

import android.os.Handler;
import android.util.Log;

import app.App;

import com.valdetra.ms.R;

import module.main.DataMain;
import module.main.EventMain;

import util.I2c;
import util.Utils;

public class Chip2854 extends Chip2815 {

    /**
     * Passes a fixed 10 ahead of the caller's arguments to the parent constructor, then replaces
     * the inherited log tag.
     */
    public Chip2854(int chipId, I2c i2cDev, int i2cAddr, Handler handler) {
        super(10, chipId, i2cDev, i2cAddr, handler);
        TAG = "Chip2854";
    }

    @Override
    public synchronized boolean flushNtscPal(int ntcsPal) {
        boolean success = false;
        Log.e(TAG, "flushNtscPal  ntcsPal: " + ntcsPal + "   i2cInvalid: " + i2cInvalid);
        // An unusable bus returns false before the property is saved, so a failed call leaves no
        // trace.
        if (i2cInvalid) return success;

        // A code of -1 is not saved but still reaches the switch: it falls to the default branch
        // and loads the 720p table.
        if (ntcsPal != -1) {
            Utils.writeSystemProperties("persist.syu.camera360.format", ntcsPal + "");
        }
        switch (ntcsPal) {
            case 0:
                Log.e(TAG, "flushNtscPal  NOR_CVBS_NTSC");
                success = flushParams(Utils.parseIntArray(App.getInstance(), R.raw.tp2854_mipi_4ch_720p4lane, 16));
                break;
            case 1:
                Log.e(TAG, "flushNtscPal  NOR_CVBS_PAL");
                success = flushParams(Utils.parseIntArray(App.getInstance(), R.raw.tp2854_mipi_4ch_720p4lane, 16));
                break;
            case 13:
                Log.e(TAG, "flushNtscPal  NOR_AHD_DVD_NTSC");
                success = flushParams(Utils.parseIntArray(App.getInstance(), R.raw.tp2854_mipi_4ch_720p4lane, 16));
                break;
            case 2:
                // The DataMain.mAhdEnable check only changes the log text; both branches write the
                // same table.
                if (DataMain.mAhdEnable == 1) {
                    Log.e(TAG, "flushNtscPal " + "AHD_720P_25FPS");
                    success = flushParams(Utils.parseIntArray(App.getInstance(), R.raw.tp2854_mipi_4ch_720p4lane, 16));
                } else {
                    Log.e(TAG, "flushNtscPal " + "TVI_720P_25FPS");
                    success = flushParams(Utils.parseIntArray(App.getInstance(), R.raw.tp2854_mipi_4ch_720p4lane, 16));
                }
                break;
            case 6:
                Log.e(TAG, "flushNtscPal  TVI_1080P_25FPS");
                // This is the only branch that picks a different table from the rest.
                success = flushParams(Utils.parseIntArray(App.getInstance(), R.raw.tp2854_mipi_4ch_1080p4lane, 16));

                break;
            case 3:
                if (DataMain.mAhdEnable == 1) {
                    Log.e(TAG, "flushNtscPal " + "AHD_720P_30FPS");
                    success = flushParams(Utils.parseIntArray(App.getInstance(), R.raw.tp2854_mipi_4ch_720p4lane, 16));
                } else {
                    Log.e(TAG, "flushNtscPal " + "TVI_720P_30FPS");
                    success = flushParams(Utils.parseIntArray(App.getInstance(), R.raw.tp2854_mipi_4ch_720p4lane, 16));
                }
                break;
            default:
                if (DataMain.mAhdEnable == 1) {
                    Log.e(TAG, "flushNtscPal " + "AHD_720P_25FPS");
                    success = flushParams(Utils.parseIntArray(App.getInstance(), R.raw.tp2854_mipi_4ch_720p4lane, 16));
                } else {
                    Log.e(TAG, "flushNtscPal " + "TVI_720P_25FPS");
                    success = flushParams(Utils.parseIntArray(App.getInstance(), R.raw.tp2854_mipi_4ch_720p4lane, 16));
                }
                break;
        }
        // A false result from flushParams leaves the counter and listeners untouched. A success
        // notifies with the raw argument, so -1 is passed on as-is.
        if (success) {
            signalLockCnt = 0;
            EventMain.NE_VIDEO_FORMAT.onNotify(ntcsPal);
        }
        return success;
    }
}
