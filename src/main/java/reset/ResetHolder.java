/*
 * A single static slot for the object whose reset runs after a factory-settings restore.
 */
package reset;

/**
 * What chip.Chip.reStartFactorySetting resets after its listener (its only caller); no file of the
 * tree sets current.
 */
public abstract class ResetHolder {
    public static ResetHolder current;

    public abstract void reset();
}
