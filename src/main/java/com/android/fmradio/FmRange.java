/*
 * Describes a frequency band by min, max and step, plus a channel count derived in the
 * constructor. Preset constants cover the common bands, and equals compares only min, max and
 * step. FmRangePair holds two ranges together with an empty zero range.
 */
package com.android.fmradio;

public class FmRange {
    /**
     * FM_US_10 and FM_ALT_10 have the same values, so equals treats them as equal.
     */
    public static final FmRange FM_EU = new FmRange(8750, 10800, 20);
    public static final FmRange FM_FIVE = new FmRange(8750, 10800, 5);
    public static final FmRange FM_JP = new FmRange(6500, 7400, 3);
    public static final FmRange FM_US_10 = new FmRange(8750, 10800, 10);
    public static final FmRange AM_10K = new FmRange(520, 1620, 10);
    public static final FmRange AM_9K = new FmRange(520, 1620, 9);
    public static final FmRange FM_ALT_10 = new FmRange(8750, 10800, 10);

    public int min;
    public int max;
    public int step;
    /**
     * Number of steps between min and max, set once in the constructor.
     */
    public int count;

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof FmRange) {
            FmRange fmRange = (FmRange) o;
            if (fmRange.min == this.min && fmRange.max == this.max && fmRange.step == this.step) {
                return true;
            }
            return false;
        }
        // For null or a non-FmRange argument this falls back to identity and returns false.
        return super.equals(o);
    }

    public boolean inRange(int freq) {
        // Both bounds are inclusive, so 8750 and 10800 are in FM_EU.
        if (freq >= this.min && freq <= this.max) {
            return true;
        }
        return false;
    }

    public boolean isValid() {
        // A min of 0 is allowed, but max and step must be positive.
        if (this.min < 0 || this.max <= 0 || this.step <= 0) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return String.format("FmRang [min: %d, max: %d, step: %d]", new Object[]{Integer.valueOf(this.min), Integer.valueOf(this.max), Integer.valueOf(this.step)});
    }

    public FmRange(int min, int max, int step) {
        this.min = min;
        this.max = max;
        this.step = step;
        // Integer division runs first, so adding 0.5 and truncating does not round up: FM_EU gives
        // 2050 / 20 = 102. A step of 0 gives a count of 0 and avoids dividing by zero.
        this.count = step == 0 ? 0 : (int) ((max - min) / step + 0.5f);
    }

    public static class FmRangePair {
        /**
         * Has max and step of 0, so isValid returns false for it.
         */
        public FmRange emptyRange = new FmRange(0, 0, 0);
        public FmRange first;
        public FmRange second;

        public FmRangePair(FmRange first, FmRange second) {
            this.first = first;
            this.second = second;
        }
    }
}
