/*
 * Keeps one eagerly created shared instance whose public flag starts false; it is read through
 * getInstance().isBacklightReset() and can also be written directly.
 */
package chip;

/**
 * The setup value chip.Chip reads on reverse exit (its only caller): whether the backlight is
 * briefly switched off. No file of the tree sets it.
 */
public class SetupStore {
    private static final SetupStore INSTANCE = new SetupStore();
    public boolean backlightReset;

    public static SetupStore getInstance() {
        return INSTANCE;
    }

    public boolean isBacklightReset() {
        return backlightReset;
    }
}
