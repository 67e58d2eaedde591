package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import app.App;
import app.ModuleTestApp;

import java.time.Duration;
import java.util.TimeZone;

import module.main.DataMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The GPS listener App.waitForBootComplete starts: a fix from the location service lands in DataMain, and with a
 * 2D/3D fix and "gps_auto_time" on, the once-a-second tick takes the clock it sends the MCU from the GPS time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleTestApp.class)
public class GpsListenerTest {
    private final TimeZone zone = TimeZone.getDefault();
    private GpsListener gps;

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        DataMain.sGpsLatitude = 0;
        DataMain.sGpsLongitude = 0;
        DataMain.sGpsAngle = 0;
        gps = GpsListener.getInstance();
        // the singleton outlives the test that built it: register with this test's location service
        gps.registerLocationUpdates();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private void fix(long time) {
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
    public void fixFromTheLocationServiceReachesDataMain() {
        fix(System.currentTimeMillis());
        assertEquals(31.23, DataMain.sGpsLatitude, 1e-9);
        assertEquals(121.47, DataMain.sGpsLongitude, 1e-9);
        assertEquals(90, DataMain.sGpsAngle);
        assertEquals(450, DataMain.sGpsJD);
        // day/night: a time change recomputes sunrise and sunset where the fix is (Shanghai, UTC: about 21:00 and 10:00)
        SunshineTimeObserver.observer.sunrise = null;
        SunshineTimeObserver.observer.onReceive(App.getInstance(), new Intent(Intent.ACTION_TIME_CHANGED));
        assertTrue(SunshineTimeObserver.observer.sunrise.getHours() >= 20 && SunshineTimeObserver.observer.sunset.getHours() <= 11);
    }

    @Test
    public void withA3dFixAndAutoTimeTheTickTakesTheGpsTime() throws Exception {
        Settings.System.putInt(App.getInstance().getContentResolver(), "gps_auto_time", 1);
        // the system hands NMEA sentences to the listener GpsListener registers (not delivered by the SDK 35 stand-in)
        gps.nmeaListener.onNmeaReceived(0, "$GPGSA,A,3,01,02,03,04,05,06,07,08,09,10,11,12,1.8,1.0,1.5*33");
        fix(1930367160000L); // 2031-03-04 05:06:00 UTC
        Tick.$1S.lastDispatchTime = 0;  // Robolectric's clock starts again at each test
        for (int i = 0; i < 10 && GpsListener.sYear != 2031; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
            Thread.sleep(300);
        }
        assertEquals("2031-3-4 5:6", GpsListener.sYear + "-" + GpsListener.sMonth + "-" + GpsListener.sDay + " "
                + GpsListener.sHour + ":" + GpsListener.sMinute);
    }
}
