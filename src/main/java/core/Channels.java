/*
 * Keeps two static channel ids, both 0 until assigned, and one shared Focus whose synchronized
 * methods map a channel id to at most one listener; adding under an existing id replaces the old
 * listener.
 */
package core;

import android.util.SparseArray;

import util.ChannelListener;

/**
 * The audio-channel state chip.Chip reads (its only caller): the radio and normal channel ids, and
 * the focus registry Chip adds itself to in start() and removes in stop(). No file of the tree sets
 * radio or normal, or calls the registered listeners.
 */
public class Channels {
    public static int radio;
    public static int normal;
    public static final Focus focus = new Focus();

    public static class Focus {
        public final SparseArray<ChannelListener> listeners = new SparseArray<>();

        public synchronized void addListener(int channel, ChannelListener listener) {
            listeners.put(channel, listener);
        }

        public synchronized void removeListener(int channel) {
            // Removing an id that has no listener does nothing.
            listeners.remove(channel);
        }
    }
}
