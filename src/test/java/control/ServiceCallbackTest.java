package control;

import app.ModuleTestApp;
import static org.junit.Assert.assertEquals;

import module.sound.DataSound;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The vendor service's volume report (update code 9, a percentage) sets the source volume. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleTestApp.class)
public class ServiceCallbackTest {

    @Test
    public void aVolumePercentageFromTheServiceSetsTheSourceVolume() {
        DataSound.sVolSrcMax = 36;
        ServiceCallback.getInstance().update(9, new int[]{50}, null, null);
        // 50 % of the 0..36 range.
        assertEquals(18, DataSound.sVolSrc);
        ServiceCallback.getInstance().update(9, new int[]{100}, null, null);
        assertEquals(36, DataSound.sVolSrc);
    }
}
