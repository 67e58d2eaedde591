/*
 * clamp keeps a value inside [min, max]. For example, clamp(300, 1, 255) gives 255 and clamp(-4,
 * 1, 255) gives 1.
 */
package util;

public class ToolkitMath {
    /**
     * Expects min <= max. Otherwise a value below min returns min.
     */
    public static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }
}
