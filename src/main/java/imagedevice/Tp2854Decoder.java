/*
 * Reprograms a video decoder for a chosen camera signal format by loading a register table from a
 * raw resource and applying it through handleChannels. flushNtscPal refuses to run while
 * i2cInvalid is set. It persists any format other than -1 as a system property and selects the
 * table by format code. On success it clears fixCount and publishes the format through
 * ChannelTable.cameraFormat. The method is synchronized on the decoder object, so two calls to it
 * do not interleave their register writes.
 */
package imagedevice;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import app.App;
import com.valdetra.ms.R;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.util.I2cDevice;
import app.util.SystemUtil;

public class Tp2854Decoder extends Camera360Controller {
    public Tp2854Decoder(int module, I2cDevice i2c0, int decoderId, Handler handler) {
        super(10, module, i2c0, decoderId, handler);
        chipName = "Chip2854";
    }

    @Override
    public synchronized boolean flushNtscPal(int ntcsPal) {

        Log.e(chipName, "flushNtscPal  ntcsPal: " + ntcsPal + "   i2cInvalid: " + i2cInvalid);
        if (i2cInvalid) {
            return false;
        }
        // Passing -1 applies a table without storing it, so the persisted format keeps its
        // previous value.
        if (ntcsPal != -1) {
            SystemUtil.setSystemProperty("persist.syu.camera360.format", ntcsPal +"");
        }
        // Stays false if handleChannels fails, which leaves fixCount and the published format
        // untouched.
        boolean b = false;
        final Context context = App.getInstance();
        switch (ntcsPal) {
            case 0:
                Log.e(chipName, "flushNtscPal  NOR_CVBS_NTSC");
                b = handleChannels(SystemUtil.readIntArrayResource(
                        context, R.raw.tp2854_mipi_4ch_720p4lane, 16));
                break;
            case 1:
                Log.e(chipName, "flushNtscPal  NOR_CVBS_PAL");
                b = handleChannels(SystemUtil.readIntArrayResource(
                        context, R.raw.tp2854_mipi_4ch_720p4lane, 16));
                break;
            case 6:
                Log.e(chipName, "flushNtscPal  TVI_1080P_25FPS");
                // An ahdType of 1 picks the first expression of the conditional and any other
                // value picks the second. The 720p cases below also use it to choose their log
                // label.
                b = handleChannels(DataState.ahdType == 1 ?
                        SystemUtil.readIntArrayResource(context, R.raw.tp2854_mipi_4ch_1080p4lane, 16)
                        :
                        SystemUtil.readIntArrayResource(context, R.raw.tp2854_mipi_4ch_1080p4lane, 16)
                );
                break;
            case 2:
                Log.e(chipName, "flushNtscPal " + (DataState.ahdType == 1 ? "AHD_720P_25FPS" : "TVI_720P_25FPS"));
                b = handleChannels(DataState.ahdType == 1 ?
                        SystemUtil.readIntArrayResource(context, R.raw.tp2854_mipi_4ch_720p4lane, 16)
                        :
                        SystemUtil.readIntArrayResource(context, R.raw.tp2854_mipi_4ch_720p4lane, 16)
                );
                break;
            case 3:
                Log.e(chipName, "flushNtscPal " + (DataState.ahdType == 1 ? "AHD_720P_30FPS" : "TVI_720P_30FPS"));
                b = handleChannels(DataState.ahdType == 1 ?
                        SystemUtil.readIntArrayResource(context, R.raw.tp2854_mipi_4ch_720p4lane, 16)
                        :
                        SystemUtil.readIntArrayResource(context, R.raw.tp2854_mipi_4ch_720p4lane, 16)
                );
                break;
            case 13:
                Log.e(chipName, "flushNtscPal  NOR_AHD_DVD_NTSC");
                b = handleChannels(SystemUtil.readIntArrayResource(
                        context, R.raw.tp2854_mipi_4ch_720p4lane, 16));
                break;
            default:
                // Unlisted codes log a 720p 25 fps label and load the 720p table. The code written
                // to the system property and to cameraFormat is still the original one.
                Log.e(chipName, "flushNtscPal " + (DataState.ahdType == 1 ? "AHD_720P_25FPS" : "TVI_720P_25FPS"));
                b = handleChannels(DataState.ahdType == 1 ?
                        SystemUtil.readIntArrayResource(context, R.raw.tp2854_mipi_4ch_720p4lane, 16)
                        :
                        SystemUtil.readIntArrayResource(context, R.raw.tp2854_mipi_4ch_720p4lane, 16)
                );
                break;
        }
        // Only a successful write resets fixCount and records the format.
        if (b) {
            fixCount = 0;
            ChannelTable.cameraFormat.update(ntcsPal);
        }
        return b;
    }
}
