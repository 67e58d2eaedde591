/*
 * Keeps one shared map from command keys to handlers, and each handler adds itself under all of
 * its keys as soon as it is constructed. Lookups for unknown keys get a handler that does nothing.
 * If two handlers share a key, the one constructed last wins.
 */
package app.bluetooth2;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

public abstract class CommandHandler {
    public static final ConcurrentHashMap<String, CommandHandler> HANDLERS = new ConcurrentHashMap<>();
    // 未注册的key返回此空处理器
    public static final CommandHandler NULL_HANDLER = new CommandHandler("NULL") {
        @Override
        public void handle(String command) {}
    };
    public LinkedList<String> keys;
    public String name;

    public CommandHandler(String... keys) {
        this.keys = new LinkedList<>();
        name = "NULL";
        this.keys.addAll(Arrays.asList(keys));
        // Registration runs inside the base constructor, before any subclass fields are
        // initialized.
        register(this);
    }

    public static void register(CommandHandler handler) {
        for (String key : handler.keys) {
            HANDLERS.put(key, handler);
        }
    }

    public static CommandHandler get(String key) {
        ConcurrentHashMap<String, CommandHandler> handlers = CommandHandler.HANDLERS;
        // A null key makes containsKey throw NullPointerException rather than fall back.
        return handlers.containsKey(key) ? handlers.get(key) : NULL_HANDLER;
    }

    @Override
    public int hashCode() {
        return super.hashCode() + Arrays.toString(keys.toArray()).hashCode() * 29 + name.hashCode() * 29;
    }

    public abstract void handle(String command);
}
