package protocol;

import app.util.RunnableQueue;

/**
 * One shared queue per control key, created when the class loads.
 */
public class ControlKeys {
    public static final RunnableQueue gainKey = new RunnableQueue(),
            muteKey = new RunnableQueue(), routeKey = new RunnableQueue(),
            levelKey = new RunnableQueue(), modeKey = new RunnableQueue();
}
