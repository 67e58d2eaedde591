package util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** GPS altitude report: the first samples are averaged, later ones no longer move it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AltitudeControllerTest {

    @Test
    public void averagesSamplesUntilFullAndReportsMinValueBeforeAny() {
        AltitudeController filter = new AltitudeController();
        assertEquals(Float.MIN_VALUE, filter.getAltitude(), 0f);
        filter.add(100f);
        filter.add(110f);
        assertEquals(105f, filter.getAltitude(), 0.001f);
        while (!filter.isFull()) {
            filter.add(105f);
        }
        filter.add(5000f);
        assertEquals(105f, filter.getAltitude(), 0.001f);
    }
}
