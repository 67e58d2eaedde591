/*
 * Splits each command into a fixed 12-character prefix and the data after it.
 */
package app.bluetooth2;

public abstract class PrefixedCommandHandler extends CommandHandler {
    public PrefixedCommandHandler(String... keys) {
        super(keys);
    }

    // 前12个字符为前缀，其余为数据
    @Override
    public final void handle(String command) {
        // Shorter commands are dropped; 15 characters give 12 plus 3, and exactly 12 gives empty
        // data.
        if (command.length() >= 12) {
            handle(command.substring(0, 12), command.substring(12));
        }
    }

    public abstract void handle(String prefix, String data);
}
