/*
 * execute is a static entry point whose body does no work.
 */
package util;

/**
 * chip.Chip runs execute() on data.DataEvents.startup (its only caller).
 */
public class StartupTask {
    public static void execute() {
        // No file of the tree shows its body.
    }
}
