/*
 * Sensor reads pass through readValue, which returns 0 for every index without touching any
 * device.
 */
package util;

/**
 * chip.Chip.cpuTemp reads sensor sensorIndex through it (its only caller) and divides by 1000.
 */
public class IoControl {
    public static long readValue(int index) {
        // No file of the tree shows which sensor is read; 0 reads as 0 degrees.
        return 0;
    }
}
