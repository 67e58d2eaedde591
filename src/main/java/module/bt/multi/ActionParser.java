/*
 * Keeps a process-wide registry mapping command names to parser objects, so an incoming action can
 * be dispatched with find and then onHandle. Each parser registers itself under every name passed
 * to its constructor, and a later parser with the same name replaces the earlier one. Names with
 * no parser resolve to a shared no-op parser rather than null.
 */
package module.bt.multi;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ActionParser {
    private static final ConcurrentHashMap<String, ActionParser> mParsers = new ConcurrentHashMap<String, ActionParser>();
    private static final ActionParser EMPTY = new ActionParser("NULL") {
        public void onHandle(String str) {
        }
    };

    public static void add(ActionParser parser) {
        Iterator<String> it = parser.cmdNames.iterator();
        while (it.hasNext()) {
            mParsers.put(it.next(), parser);
        }
    }

    public static void remove(String action) {
        mParsers.remove(action);
    }

    public static ActionParser find(String action) {
        // Callers can call onHandle on the result without first checking for null.
        return mParsers.containsKey(action) ? mParsers.get(action) : EMPTY;
    }

    LinkedList<String> cmdNames = new LinkedList<String>();
    String devFlag = "NULL";

    public ActionParser(String... names) {
        cmdNames.addAll(Arrays.asList(names));
        add(this);
    }

    public abstract void onHandle(String str);

    public void setDevFlag(String name) {
        devFlag = name;
    }

    public String getDevFlag() {
        return devFlag;
    }

    @Override
    public int hashCode() {
        return super.hashCode()
                + (Arrays.toString(cmdNames.toArray()).hashCode() * 29)
                + (devFlag.hashCode() * 29);
    }

}
