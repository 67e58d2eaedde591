/*
 * Static entry point that is handed a sleep state number.
 */
package sleep;

/**
 * chip.Chip calls enter(1) on the enter-sleep UEvent (its only caller).
 */
public class SleepControl {
    public static void enter(int state) {
        // No file of the tree shows its body.
    }
}
