/*
 * Builds ActivityMain with Robolectric, moves its dB slider and checks both the static dbValue and
 * the value text.
 */
package app;

import static org.junit.Assert.assertEquals;

import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The dB slider: progress 0..224 is -88..+24 dB in half-dB steps. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    @Test
    public void theSliderGivesHalfDbStepsFromMinus88ToPlus24() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        SeekBar bar = ActivityMain.getSeekBar(activity);
        // The mapping is progress * 0.5 - 88: 177 gives 0.5 dB, 0 gives -88 dB, and 224 gives 24
        // dB.
        bar.setProgress(177);
        assertEquals(0.5f, ActivityMain.dbValue, 0f);
        assertEquals("0.5 db", ActivityMain.getValueView(activity).getText().toString());
        bar.setProgress(0);
        assertEquals(-88.0f, ActivityMain.dbValue, 0f);
        bar.setProgress(224);
        assertEquals(24.0f, ActivityMain.dbValue, 0f);
    }
}
