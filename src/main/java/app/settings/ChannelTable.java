/*
 * Holds process-wide, final notification channels as static fields, created when the class loads,
 * so separate components can share them without passing references. Most are RunnableQueue
 * instances; the rest are ListenerSet instances, which AppSwitchController notifies by app id
 * through channelB. channelR adds change filtering: it forwards a node's value only when that
 * value differs from the last one stored for the node.
 */
package app.settings;

import android.util.SparseIntArray;

import app.util.ListenerSet;
import app.util.RunnableQueue;

public class ChannelTable {
    public static final RunnableQueue channelA = new RunnableQueue();
    public static final ListenerSet channelB = new ListenerSet();
    public static final RunnableQueue channelC = new RunnableQueue();
    public static final RunnableQueue channelD = new RunnableQueue();
    public static final RunnableQueue channelE = new RunnableQueue();
    public static final RunnableQueue channelF = new RunnableQueue();
    public static final RunnableQueue channelG = new RunnableQueue();
    public static final RunnableQueue channelH = new RunnableQueue();
    public static final RunnableQueue channelI = new RunnableQueue();
    public static final RunnableQueue channelJ = new RunnableQueue();
    public static final RunnableQueue channelK = new RunnableQueue();
    public static final RunnableQueue channelL = new RunnableQueue();
    public static final RunnableQueue channelM = new RunnableQueue();
    public static final RunnableQueue channelN = new RunnableQueue();
    public static final RunnableQueue channelRunnableO = new RunnableQueue();
    public static final RunnableQueue statusQueue = new RunnableQueue();
    public static final RunnableQueue configQueue = new RunnableQueue();
    public static final RunnableQueue eventQueue = new RunnableQueue();
    public static final RunnableQueue updateQueue = new RunnableQueue();
    public static final RunnableQueue syncQueue = new RunnableQueue();
    public static final RunnableQueue refreshQueue = new RunnableQueue();
    public static final RunnableQueue displayQueue = new RunnableQueue();
    public static final RunnableQueue inputQueue = new RunnableQueue();
    public static final RunnableQueue outputQueue = new RunnableQueue();
    public static final RunnableQueue controlQueue = new RunnableQueue();
    public static final RunnableQueue settingsQueue = new RunnableQueue();
    public static final RunnableQueue commandQueue = new RunnableQueue();
    public static final RunnableQueue resultQueue = new RunnableQueue();
    public static final RunnableQueue requestQueue = new RunnableQueue();
    public static final RunnableQueue responseQueue = new RunnableQueue();
    public static final RunnableQueue notifyQueue = new RunnableQueue();
    public static final RunnableQueue changeQueue = new RunnableQueue();
    public static final RunnableQueue timerQueue = new RunnableQueue();
    public static final RunnableQueue stateQueue = new RunnableQueue();
    public static final RunnableQueue dataQueue = new RunnableQueue();
    public static final RunnableQueue infoQueue = new RunnableQueue();
    public static final RunnableQueue modeQueue = new RunnableQueue();
    public static final RunnableQueue valueQueue = new RunnableQueue();
    public static final RunnableQueue actionQueue = new RunnableQueue();
    public static final RunnableQueue messageQueue = new RunnableQueue();

    public static final ListenerSet channelO = new ListenerSet();
    public static final ListenerSet channelP = new ListenerSet();
    public static final ListenerSet channelQ = new ListenerSet();

    /** 只在某个节点的值变化时才通知 */
    public static final ListenerSet channelR = new ListenerSet() {

        // Last level seen per node id; a node with no entry counts as level 0.
        public SparseIntArray levels = new SparseIntArray();

        // Synchronized so that the compare and store for a node are done as one step when several
        // threads notify at once.
        @Override
        public synchronized void notifyListeners(Object arg0) {

            try {
                int data[] = (int[]) arg0;
                // Anything other than a two-element int array is dropped; a value that is not an
                // int[] throws ClassCastException, which the catch below logs.
                if (data == null || data.length != 2) {
                    return;
                }

                // Node ids are offset by 13; for example, data {15, 3} refers to node 2.
                int nodeId = data[0] - 13;
                // Repeats are dropped, and because a missing node counts as 0, a node's first
                // value of 0 is never forwarded.
                if (levels.get(nodeId, 0) == data[1]) {
                    return;
                }

                // The new level is stored before listeners run, so a nested notify with the same
                // value is dropped.
                levels.put(nodeId, data[1]);

                super.notifyListeners(arg0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

}
