/*
 * Extends V2850 with format tables read from raw resources, one per format code. flushNtscPal maps
 * the code to a table, picks the AHD or TVI file for the HD codes, and writes it through the
 * inherited flushParams(int[]). A fully written format is reported to HandlerMain.signalNtscPal.
 * flushParams() restarts from format 1 and stores the outcome with setLoaded.
 */
package module.video;

import android.os.Handler;
import android.util.Log;

import app.App;
import module.main.HandlerMain;
import module.main.DataMain;
import util.Utils;

/**
 * Loads format tables from raw resources, choosing the AHD or TVI variant from DataMain.mAhdEnable.
 */
public class V2860 extends V2850 {

    public V2860(String text, int deviceId, Handler H) {
        super(text, deviceId, H);
    }

    @Override
    public boolean flushNtscPal(int ntscPal) {
        Log.e("V2850", "flushNtscPal  ntcsPal: " + ntscPal + "   i2cInvalid: " + this.i2cInvalid + "  mTypeOrAhd : " + DataMain.mAhdEnable);
        // A bus marked invalid fails before any resource is parsed, and no signal is sent.
        if (this.i2cInvalid) {
            return false;
        }
        boolean result = false;
        int imageType = 0;
        // Only DataMain.mAhdEnable 1 selects AHD. CVBS formats 0, 1 and 13 ignore it.
        if (DataMain.mAhdEnable == 1) {
            // imageType only chooses between the TVI and AHD resource for codes 2, 3, 6 and 7.
            imageType = 1;
        }
        switch (ntscPal) {
            case 0: {
                Log.e("V2850", "flushNtscPal  NOR_CVBS_NTSC");
                // Each resource is parsed by Utils.parseIntArray with 16 as the last argument,
                // into the pair array that flushParams(int[]) writes.
                result = this.flushParams(Utils.parseIntArray(App.getInstance(), com.valdetra.ms.R.raw.tp2860_cbsb_n, 16));
                break;
            }
            case 1: {
                Log.e("V2850", "flushNtscPal  NOR_CVBS_PAL");
                result = this.flushParams(Utils.parseIntArray(App.getInstance(), com.valdetra.ms.R.raw.tp2860_cbsb_p, 16));
                break;
            }
            case 2: {
                // imageType 0 picks the TVI file and 1 the AHD file, e.g. code 3 with mAhdEnable 1
                // loads tp2860_ahd_720p30.
                Log.e("V2850", "flushNtscPal " + ((imageType == 0) ? "TVI_720P_25FPS" : "AHD_720P_25FPS"));
                result = this.flushParams(Utils.parseIntArray(App.getInstance(), (imageType == 0) ? com.valdetra.ms.R.raw.tp2860_tvi_720p25 : com.valdetra.ms.R.raw.tp2860_ahd_720p25, 16));
                break;
            }
            case 3: {
                Log.e("V2850", "flushNtscPal " + ((imageType == 0) ? "TVI_720P_30FPS" : "AHD_720P_30FPS"));
                result = this.flushParams(Utils.parseIntArray(App.getInstance(), (imageType == 0) ? com.valdetra.ms.R.raw.tp2860_tvi_720p30 : com.valdetra.ms.R.raw.tp2860_ahd_720p30, 16));
                break;
            }
            // Codes 4, 5, 8 to 12 and any code above 13 have no case of their own and land in the
            // default.
            case 6: {
                Log.e("V2850", "flushNtscPal  " + ((imageType == 0) ? " TVI_1080P_25FPS" : " AHD_1080P_25FPS"));
                result = this.flushParams(Utils.parseIntArray(App.getInstance(), (imageType == 0) ? com.valdetra.ms.R.raw.tp2860_tvi_1080p25 : com.valdetra.ms.R.raw.tp2860_ahd_1080p25, 16));
                break;
            }
            case 7: {
                Log.e("V2850", "flushNtscPal  TVI_1080P_30FPS");
                result = this.flushParams(Utils.parseIntArray(App.getInstance(), (imageType == 0) ? com.valdetra.ms.R.raw.tp2860_tvi_1080p30 : com.valdetra.ms.R.raw.tp2860_ahd_1080p30, 16));
                break;
            }
            case 13: {
                Log.e("V2850", "flushNtscPal  NOR_AHD_DVD_NTSC");
                // dvdNtscParams comes from V2850 and is used whatever mAhdEnable holds.
                result = this.flushParams(dvdNtscParams);
                break;
            }

            default: {
                Log.e("V2850", "flushNtscPal " + ((imageType == 0) ? "TVI_720P_25FPS" : "AHD_720P_25FPS"));
                // Unknown formats fall back to format 2. The nested call notifies the listener
                // with 2 on success.
                return this.flushNtscPal(2);
            }
        }

        // The listener hears only about formats that flushed fully.
        if (result) {
            HandlerMain.signalNtscPal(ntscPal);
        }
        return result;
    }

    @Override
    public void flushParams() {
        // Always starts with format 1, whatever was used before.
        this.imagFormat = 1;
        Log.e("V2850", " ========>>  flushParams last   imagFormat =  " + this.imagFormat);
        // With format 1 this writes the CVBS PAL table; loaded follows that result, and imagFormat
        // stays 1 on success or failure.
        this.setLoaded(this.flushNtscPal(this.imagFormat));
        Log.e("V2850", " ========>>  flushParams last   imagFormat =  " + this.imagFormat + " loaded:" + this.loaded);
    }
}
