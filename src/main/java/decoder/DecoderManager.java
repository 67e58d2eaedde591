/*
 * Keeps one eagerly created instance, reached through getInstance(), that takes event text through
 * handleEvent.
 */
package decoder;

/**
 * The decoder chip.Chip hands the 6202 reset UEvent to (its only caller).
 */
public class DecoderManager {
    private static final DecoderManager INSTANCE = new DecoderManager();

    public static DecoderManager getInstance() {
        return INSTANCE;
    }

    public void handleEvent(String msg) {
        // No file of the tree shows what the decoder does with the event.
    }
}
