package app.lorbetec;

import android.os.Handler;
import android.util.Log;

import app.App;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.util.SystemUtil;

/**
 * Loads format tables from raw resources, choosing the AHD or TVI variant from typeOrAhd.
 */
public class Tp2860Decoder extends V2850VideoDriver {

    public Tp2860Decoder(String text, int deviceId, Handler handler) {
        super(text, deviceId, handler);
    }

    @Override
    public boolean flushStandard(int n) {
        Log.e("V2850", "flushNtscPal  ntcsPal: " + n + "   i2cInvalid: " + this.i2cInvalid + "  mTypeOrAhd : " + DataState.typeOrAhd);
        if (this.i2cInvalid) {
            return false;
        }
        boolean result = false;
        int imageType = 0;
        // Only typeOrAhd 1 selects AHD. CVBS formats 0, 1 and 13 ignore it.
        if (DataState.typeOrAhd == 1) {
            imageType = 1;
        }
        switch (n) {
            case 0: {
                Log.e("V2850", "flushNtscPal  NOR_CVBS_NTSC");
                result = this.flushParams(SystemUtil.readIntArrayResource(App.getInstance(), com.valdetra.ms.R.raw.tp2860_cbsb_n, 16));
                break;
            }
            case 1: {
                Log.e("V2850", "flushNtscPal  NOR_CVBS_PAL");
                result = this.flushParams(SystemUtil.readIntArrayResource(App.getInstance(), com.valdetra.ms.R.raw.tp2860_cbsb_p, 16));
                break;
            }
            case 2: {
                Log.e("V2850", "flushNtscPal " + ((imageType == 0) ? "TVI_720P_25FPS" : "AHD_720P_25FPS"));
                result = this.flushParams(SystemUtil.readIntArrayResource(App.getInstance(), (imageType == 0) ? com.valdetra.ms.R.raw.tp2860_tvi_720p25 : com.valdetra.ms.R.raw.tp2860_ahd_720p25, 16));
                break;
            }
            case 3: {
                Log.e("V2850", "flushNtscPal " + ((imageType == 0) ? "TVI_720P_30FPS" : "AHD_720P_30FPS"));
                result = this.flushParams(SystemUtil.readIntArrayResource(App.getInstance(), (imageType == 0) ? com.valdetra.ms.R.raw.tp2860_tvi_720p30 : com.valdetra.ms.R.raw.tp2860_ahd_720p30, 16));
                break;
            }
            case 6: {
                Log.e("V2850", "flushNtscPal  " + ((imageType == 0) ? " TVI_1080P_25FPS" : " AHD_1080P_25FPS"));
                result = this.flushParams(SystemUtil.readIntArrayResource(App.getInstance(), (imageType == 0) ? com.valdetra.ms.R.raw.tp2860_tvi_1080p25 : com.valdetra.ms.R.raw.tp2860_ahd_1080p25, 16));
                break;
            }
            case 7: {
                Log.e("V2850", "flushNtscPal  TVI_1080P_30FPS");
                result = this.flushParams(SystemUtil.readIntArrayResource(App.getInstance(), (imageType == 0) ? com.valdetra.ms.R.raw.tp2860_tvi_1080p30 : com.valdetra.ms.R.raw.tp2860_ahd_1080p30, 16));
                break;
            }
            case 13: {
                Log.e("V2850", "flushNtscPal  NOR_AHD_DVD_NTSC");
                result = this.flushParams(dvdNtscParams);
                break;
            }

            default: {
                Log.e("V2850", "flushNtscPal " + ((imageType == 0) ? "TVI_720P_25FPS" : "AHD_720P_25FPS"));
                // Unknown formats fall back to format 2. The nested call notifies the listener
                // with 2 on success.
                this.flushStandard(2);
            }
        }

        // The listener hears only about formats that flushed fully.
        if (result) {
            ChannelTable.formatListener.onFormatChanged(n);
        }
        return result;
    }

    @Override
    public void initDevice() {
        // Always starts with format 1, whatever was used before.
        this.prevFormat = 1;
        Log.e("V2850", " ========>>  flushParams last   imagFormat =  " + this.prevFormat);
        this.setInited(this.flushStandard(this.prevFormat));
        Log.e("V2850", " ========>>  flushParams last   imagFormat =  " + this.prevFormat + " loaded:" + this.loaded);
    }
}
