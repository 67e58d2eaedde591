package plugins;

import app.ModuleTestApp;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import module.bt.DataBt;
import module.main.DataMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** The WeDrive phone link: its show and hide broadcasts ask the main module for its source and back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleTestApp.class)
public class WenetTest {

    @Test
    public void showAsksForAppThreeAndHideGivesItUp() {
        DataBt.sPhoneWork = 0;
        DataBt.phoneVoice = 0;
        DataBt.weCatState = false;
        DataMain.sAccOn = 0;  // ACC off: the switch itself waits, the request is what is kept
        Context ctx = RuntimeEnvironment.getApplication();
        Wenet.getInstance().register(ctx);
        ctx.sendBroadcast(new Intent("com.wedrive.android.action.WENET_SHOW"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, DataMain.sAppIdUIRequest);
        ctx.sendBroadcast(new Intent("com.wedrive.android.action.WENET_HIDE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, DataMain.sAppIdUIRequest);
    }
}
