/*
 * Same pattern as NotifyEvent, but for INotify listeners that receive a packet, and locking on
 * this object instead of the list. The list is created on the first add and set back to null when
 * the last listener leaves, so every method treats null as empty.
 */
package util;

import java.util.ArrayList;

public class NotifyEventParam {
    public ArrayList<INotify> listeners;

    synchronized public void addNotify(INotify listener) {
        if (listener == null) return;
        if (listeners == null)
            listeners = new ArrayList<>();
        // Listeners are compared by equals, so adding one twice keeps a single entry that is
        // called once per onNotify.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    synchronized public int notifyCnt() {
        return listeners == null ? 0 : listeners.size();
    }

    /**
     * Listeners are called while this object's lock is held and the live list is being iterated,
     * so adding or removing a listener from onNotify breaks the iteration.
     */
    synchronized public void onNotify(Object packet) {
        if (listeners != null) {
            for (INotify listener : listeners) listener.onNotify(packet);
        }
    }

    synchronized public void removeNotify(INotify listener) {
        if (listener == null) return;
        if (listeners != null) {
            listeners.remove(listener);
            // The list is dropped to null when empty, and notifyCnt reports 0 in either
            // case.
            if (notifyCnt() == 0) listeners = null;
        }
    }
}
