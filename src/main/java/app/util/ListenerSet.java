package app.util;

import java.util.ArrayList;

public class ListenerSet {
    public ArrayList<ObjectListener> listeners;

    synchronized public void addListener(ObjectListener listener) {
        if (listener == null) return;
        if (listeners == null)
            listeners = new ArrayList<>();
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    synchronized public int getListenerCount() {
        return listeners == null ? 0 : listeners.size();
    }

    /**
     * Listeners are called while this object's lock is held and the live list is being iterated,
     * so adding or removing a listener from onEvent breaks the iteration.
     */
    synchronized public void notifyListeners(Object packet) {
        if (listeners != null) {
            for (ObjectListener listener : listeners) listener.onEvent(packet);
        }
    }

    synchronized public void removeListener(ObjectListener listener) {
        if (listener == null) return;
        if (listeners != null) {
            listeners.remove(listener);
            // The list is dropped to null when empty, and getListenerCount reports 0 in either
            // case.
            if (getListenerCount() == 0) listeners = null;
        }
    }
}
