/*
 * Both tests first move the simulated clock to 5000 ms, so a reset stamp lies well away from zero.
 * TimeLock counts from its last reset and keeps unlocking until the next reset; TickLock starts a
 * new interval each time it unlocks.
 */
package util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import app.HeadUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowSystemClock;

/** Retry and polling jobs wait on TimeLock and TickLock before they act again. */
@RunWith(HeadUnit.Runner.class)
public class TimeLockTest {

    @Test
    public void timeLockUnlocksOnlyOnceItsTimeHasPassedSinceReset() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(5000));
        TimeLock lock = new TimeLock();
        lock.reset();
        ShadowSystemClock.advanceBy(Duration.ofMillis(499));
        // Reset at 5000, check at 5499: 499 ms have passed, under 500.
        assertFalse(lock.unlock(500));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        // At 5500 exactly 500 ms have passed, so the bound is inclusive.
        assertTrue(lock.unlock(500));
        // unlock does not restart the wait, reset does
        assertTrue(lock.unlock(500));
        lock.reset();
        assertFalse(lock.unlock(500));
        lock.resetToZero();
        // The stamp is now 0, so 5500 ms have passed at this check.
        assertTrue(lock.unlock(500));
    }

    @Test
    public void tickLockRestartsItsIntervalWhenItUnlocks() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(5000));
        TickLock lock = new TickLock();
        lock.reset();
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        // Reset at 5000, now 5300: unlocks, and this restarts the interval from 5300.
        assertTrue(lock.unlock(300));
        assertFalse(lock.unlock(300));
        ShadowSystemClock.advanceBy(Duration.ofMillis(299));
        // Only 299 ms since the restart at 5300.
        assertFalse(lock.unlock(300));
    }
}
