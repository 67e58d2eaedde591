/*
 * Starts the default board and sends the link's show and hide broadcasts, draining the main looper
 * after each. Since the MCU is never turned on, each broadcast only changes the kept UI request:
 * show makes it 3, and hide makes it −1.
 */
package plugins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.HeadUnit;

import module.main.DataMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The WeDrive phone link, whose receiver the start registers on the default board (chip 10): its show and hide
 * broadcasts ask the main module for its source and back; before the MCU is on the request is what is kept.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class WenetTest {

    @Test
    public void showAsksForAppThreeAndHideGivesItUp() {
        Context ctx = HeadUnit.start();
        // The receiver runs on the main looper, so the broadcast is handled only when that looper
        // is drained.
        ctx.sendBroadcast(new Intent("com.wedrive.android.action.WENET_SHOW"));
        shadowOf(Looper.getMainLooper()).idle();
        // 3 is kept as the request because no MCU frame has come yet.
        assertEquals(3, DataMain.sAppIdUIRequest);
        ctx.sendBroadcast(new Intent("com.wedrive.android.action.WENET_HIDE"));
        shadowOf(Looper.getMainLooper()).idle();
        // Hide sets the request to −1, giving the source back.
        assertEquals(-1, DataMain.sAppIdUIRequest);
    }
}
