/*
 * Static sound-source queries that always report false, both for the default channel and for any
 * given channel; restoreSource returns without any effect.
 */
package util;

/**
 * The sound-source calls of chip.Chip's traffic-announcement handling (its only caller).
 */
public class SourceManager {
    public static boolean isFreeDefaultChannel() {
        // No file of the tree shows when the default channel is free.
        return false;
    }

    public static boolean isChannelActive(int channel) {
        // No file of the tree shows its body.
        return false;
    }

    public static void restoreSource() {
        // No file of the tree shows its body.
    }
}
