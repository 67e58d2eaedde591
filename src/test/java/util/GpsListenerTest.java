/*
 * Feeds a GSA sentence and then a location fix through the shadow LocationManager and checks the
 * fields GpsListener stores in DataMain. It then lets simulated seconds pass until the MCU clock
 * frame built from the fix's time appears among the frames HeadUnit has sent.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import app.App;
import app.HeadUnit;

import dev.ToolkitDev;

import java.time.Duration;
import java.util.TimeZone;

import module.main.DataMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The GPS listener App.waitForBootComplete starts: a fix from the location service lands in DataMain, and with a
 * 2D/3D fix and "gps_auto_time" on, the once-a-second tick sends the MCU the clock from the GPS time.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class GpsListenerTest {

    /**
     * Builds a "gps" Location with fixed values and hands it to the registered listeners through
     * the shadow service; idling the main looper delivers callbacks that are queued there.
     */
    private static void fix(long time) {
        Location location = new Location("gps");
        location.setLatitude(31.23);
        location.setLongitude(121.47);
        location.setBearing(90.7f);
        location.setAccuracy(4.5f);
        location.setTime(time);
        LocationManager lm = (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFixReachesDataMainAndWithA3dFixAndAutoTimeTheTickSendsTheMcuTheGpsTime() throws Exception {
        // UTC makes the fix's epoch time read as 05:06 in the expected frame; in another default
        // zone the hour and possibly the day would differ.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        HeadUnit.start();
        Settings.System.putInt(App.getInstance().getContentResolver(), "gps_auto_time", 1);
        // the system hands NMEA sentences to the listener GpsListener registers (not delivered by the SDK 35 stand-in)
        GpsListener.getInstance().nmeaListener.onNmeaReceived(0,
                "$GPGSA,A,3,01,02,03,04,05,06,07,08,09,10,11,12,1.8,1.0,1.5*33");
        // The GSA sentence already delivered has fix mode 3 (a 3D fix in NMEA), so when this fix
        // arrives the auto-time condition holds.
        fix(1930367160000L); // 2031-03-04 05:06:00 UTC
        assertEquals(31.23, DataMain.sGpsLatitude, 1e-9);
        assertEquals(121.47, DataMain.sGpsLongitude, 1e-9);
        // Bearing 90.7 is stored as 90, so the angle is truncated and not rounded, which would
        // give 91.
        assertEquals(90, DataMain.sGpsAngle);
        // Accuracy 4.5 is stored as 450, i.e. times 100.
        assertEquals(450, DataMain.sGpsJD);
        // The date fields follow the fix time: year 31 (2031), month 3, day 4, then 5, 6, 0 for
        // 05:06:00.
        byte[] clock = ToolkitDev.packFrameMcu(13, 31, 3, 4, 5, 6, 0);
        // Each round moves the simulated clock one second and sleeps 300 ms of real time so other
        // threads can act; the loop stops once the frame is seen and gives up after 30 rounds.
        for (int i = 0; i < 30 && !HeadUnit.sent(clock); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
            Thread.sleep(300);
        }
        assertTrue(HeadUnit.sent(clock));
    }
}
