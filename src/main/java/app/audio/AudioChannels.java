package app.audio;

import app.util.ListenerSet;
import app.util.RunnableQueue;

public class AudioChannels {
    public static final RunnableQueue primaryChannel = new RunnableQueue();
    public static final RunnableQueue secondaryChannel = new RunnableQueue();
    public static final ListenerSet primaryQueue = new ListenerSet();
    public static final ListenerSet focusQueue = new ListenerSet();
    public static final ListenerSet statusQueue = new ListenerSet();


    /**
     * A mutable, reusable event. set overwrites all three fields, so a listener holding the
     * reference sees the next event's values.
     */
    public static class TouchEvent {
        public int x;
        public int y;
        public int action;

        public TouchEvent(int action, int x, int y) {
            this.set(action, x, y);
        }

        public void set(int action, int x, int y) {
            this.action = action;
            this.x = x;
            this.y = y;
        }
    }
}
