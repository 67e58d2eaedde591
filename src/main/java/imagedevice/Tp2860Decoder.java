/*
 * Drives a second decoder variant that picks a register table by format code and by AHD or TVI
 * mode, then sets how the signal is checked afterwards. flushNtscPal runs inside
 * synchronized(lock) and returns false when i2cInvalid is set. It applies the table through
 * handleChannels and sets needCheckAhd and retryCount from the format code. On success it tells
 * the listener.
 */
package imagedevice;

import android.os.Handler;
import android.util.Log;

import app.App;
import com.valdetra.ms.R;
import app.util.I2cDevice;
import app.util.SystemUtil;

public class Tp2860Decoder extends Chip2850Driver {

    public Tp2860Decoder(int module, I2cDevice i2c0, int decoderId, Handler handler) {
        super(14, module, i2c0, decoderId, handler);
    }

    @Override
    public boolean flushNtscPal(int ntcsPal) {
        synchronized (lock) {

            Log.e("Chip2860", "flushNtscPal  ntcsPal: " + ntcsPal + "   i2cInvalid: " + i2cInvalid + "  mTypeOrAhd : " + ahdMode+ " chipid : " + chipId);
            if (i2cInvalid) {
                return false;
            }

            // An ahdMode of 0 selects the AHD tables; any other value selects the TVI tables.
            boolean isAhd = ahdMode == 0;
            boolean b = false;
            switch (ntcsPal) {
                case 0:
                    Log.e("Chip2860", "flushNtscPal  NOR_CVBS_NTSC");

                    b = handleChannels(SystemUtil.readIntArrayResource(App.getInstance(), R.raw.tp2860_cbsb_n, 16));
                    break;
                case 1:
                    Log.e("Chip2860", "flushNtscPal  NOR_CVBS_PAL");

                    b = handleChannels(SystemUtil.readIntArrayResource(App.getInstance(), R.raw.tp2860_cbsb_p, 16));

                    break;
                case 6:
                    Log.e("Chip2860", "flushNtscPal  " + (isAhd ? " AHD_1080P_25FPS" : " TVI_1080P_25FPS"));
                    b = handleChannels(SystemUtil.readIntArrayResource(App.getInstance(), isAhd ? R.raw.tp2860_ahd_1080p25 : R.raw.tp2860_tvi_1080p25, 16));

                    break;
                case 7:
                    Log.e("Chip2860", "flushNtscPal  TVI_1080P_30FPS");
                    b = handleChannels(SystemUtil.readIntArrayResource(App.getInstance(), isAhd ? R.raw.tp2860_ahd_1080p30 : R.raw.tp2860_tvi_1080p30, 16));


                    break;

                case 2:
                    Log.e("Chip2860", "flushNtscPal " + (isAhd ? "AHD_720P_25FPS" : "TVI_720P_25FPS"));
                    b = handleChannels(SystemUtil.readIntArrayResource(App.getInstance(), isAhd ? R.raw.tp2860_ahd_720p25 : R.raw.tp2860_tvi_720p25, 16));

                    break;
                case 3:
                    Log.e("Chip2860", "flushNtscPal " + (isAhd ? "AHD_720P_30FPS" : "TVI_720P_30FPS"));
                    b = handleChannels(SystemUtil.readIntArrayResource(App.getInstance(), isAhd ? R.raw.tp2860_ahd_720p30 : R.raw.tp2860_tvi_720p30, 16));

                    break;
                case 13:
                    Log.e("Chip2860", "flushNtscPal  NOR_AHD_DVD_NTSC");
                    // Format 13 uses the inherited initTableNorAhdDvd array instead of a raw
                    // resource.
                    b = handleChannels(initTableNorAhdDvd);
                    break;

                default:
                    Log.e("Chip2860", "flushNtscPal " + (isAhd ? "AHD_720P_25FPS" : "TVI_720P_25FPS"));
                    // Unknown codes re-enter with 2, and since Java monitors are reentrant the
                    // nested lock does not block. The inner call applies the 720p 25 fps table and
                    // may notify the listener with 2. Here b stays false, so this call then sets
                    // needCheckAhd to true and retryCount to 8 and returns false.
                    flushNtscPal(2);

                    break;
            }
            // The follow-up check is skipped for CVBS NTSC, CVBS PAL and format 13. For example,
            // code 6 gives true and a retryCount of 8, while code 1 gives false and 4.
            needCheckAhd = ntcsPal != 13 && ntcsPal != 0 && ntcsPal != 1;
            Log.e("Chip2860", " CHECK SIGNAL  SURE ahd format : " + ntcsPal + "  needCheckAhd : " + needCheckAhd);
            retryCount = needCheckAhd ? 8 : 4;

            Log.e("Chip2860", "flushNtscPal result : " + b + " lisenter : " + listener + " chipid : " + chipId);
            // The listener hears of a change only when the table was applied and a listener is
            // registered.
            if (b && listener != null)
                listener.onChannelChanged(this, ntcsPal);
            return b;
        }
    }
}
