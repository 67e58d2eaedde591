/*
 * An interval gate on the elapsed-realtime clock. unlock succeeds once intervalMs has passed since
 * the last reset or success, and getElapsed reports that gap.
 */
package util;

import android.os.SystemClock;

/**
 * Uses elapsedRealtime, which counts through deep sleep. Until reset, times are measured from
 * boot.
 */
public class TickLock {
   /**
    * Zero until reset, so the first unlock succeeds for any interval up to the time since boot.
    */
   public long startTime;
   /**
    * Updated by every getElapsed and unlock call, whether or not unlock succeeds.
    */
   public long lastCheckTime;

   public int getElapsed() {
      this.lastCheckTime = SystemClock.elapsedRealtime();
      // The int cast overflows after about 24.8 days.
      return (int)(this.lastCheckTime - this.startTime);
   }

   public void reset() {
      this.startTime = SystemClock.elapsedRealtime();
   }

   /**
    * On success it restarts from the check time, so lateness of the check adds to the next
    * interval.
    */
   public boolean unlock(int intervalMs) {
      this.lastCheckTime = SystemClock.elapsedRealtime();
      if (this.lastCheckTime - this.startTime >= intervalMs) {
         this.startTime = this.lastCheckTime;
         return true;
      } else {
         return false;
      }
   }
}
