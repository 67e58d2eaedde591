package com.android.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The band limits that the tuner steps and seeks within. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FmRangeTest {
    @Test
    public void bandLimitsAreInclusiveAndStepCountFollowsTheStep() {
        assertTrue(FmRange.FM_EU.inRange(8750));
        assertTrue(FmRange.FM_EU.inRange(10800));
        assertFalse(FmRange.FM_EU.inRange(10801));
        assertEquals(102, FmRange.FM_EU.count);
        assertEquals(122, FmRange.AM_9K.count);
        assertEquals(FmRange.FM_US_10, FmRange.FM_ALT_10);
        assertFalse(new FmRange.FmRangePair(FmRange.FM_EU, FmRange.AM_9K).emptyRange.isValid());
    }
}
