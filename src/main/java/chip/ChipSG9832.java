/*
 * Mode handler that HandlerChip.initModeHandler installs for chip code 5; its static airPlaneMode
 * needs no instance and stores the airplane setting before broadcasting the new state.
 */
package chip;

import app.control2.ModeHandler;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.provider.Settings;

import app.App;

@SuppressLint("NewApi") public class ChipSG9832 extends Chip implements ModeHandler
{
    public ChipSG9832()
    {
        super();
    }
    
    public static void airPlaneMode(final int state)
    {
        // Any nonzero state means on; the setting is written before the broadcast goes out.
        Settings.Global.putInt(App.getInstance().getContentResolver(), "airplane_mode_on", (state != 0) ? 1 : 0);
        final Intent intent = new Intent("android.intent.action.AIRPLANE_MODE");
        intent.putExtra("state", state != 0);
        // 32 is FLAG_INCLUDE_STOPPED_PACKAGES.
        intent.setFlags(32);
        App.getInstance().sendBroadcast(intent);
    }
}
