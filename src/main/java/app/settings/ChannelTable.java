package app.settings;

import android.util.SparseIntArray;

import util.NotifyEventParam;
import util.NotifyEvent;

public class ChannelTable {
    public static final NotifyEvent channelA = new NotifyEvent();
    /**
     * switchApp notifies this with the new app id as an Integer after a normal switch.
     */
    public static final NotifyEventParam channelB = new NotifyEventParam();
    public static final NotifyEvent channelC = new NotifyEvent();
    public static final NotifyEvent channelD = new NotifyEvent();
    public static final NotifyEvent channelE = new NotifyEvent();
    public static final NotifyEvent channelF = new NotifyEvent();
    public static final NotifyEvent channelG = new NotifyEvent();
    public static final NotifyEvent channelH = new NotifyEvent();
    public static final NotifyEvent channelI = new NotifyEvent();
    public static final NotifyEvent channelJ = new NotifyEvent();
    public static final NotifyEvent channelK = new NotifyEvent();
    public static final NotifyEvent channelL = new NotifyEvent();
    public static final NotifyEvent channelM = new NotifyEvent();
    public static final NotifyEvent channelN = new NotifyEvent();
    public static final NotifyEvent channelRunnableO = new NotifyEvent();
    public static final NotifyEvent statusQueue = new NotifyEvent();
    public static final NotifyEvent configQueue = new NotifyEvent();
    public static final NotifyEvent eventQueue = new NotifyEvent();
    public static final NotifyEvent updateQueue = new NotifyEvent();
    public static final NotifyEvent syncQueue = new NotifyEvent();
    public static final NotifyEvent refreshQueue = new NotifyEvent();
    public static final NotifyEvent displayQueue = new NotifyEvent();
    public static final NotifyEvent inputQueue = new NotifyEvent();
    public static final NotifyEvent outputQueue = new NotifyEvent();
    public static final NotifyEvent controlQueue = new NotifyEvent();
    public static final NotifyEvent settingsQueue = new NotifyEvent();
    public static final NotifyEvent commandQueue = new NotifyEvent();
    public static final NotifyEvent resultQueue = new NotifyEvent();
    public static final NotifyEvent requestQueue = new NotifyEvent();
    public static final NotifyEvent responseQueue = new NotifyEvent();
    public static final NotifyEvent notifyQueue = new NotifyEvent();
    public static final NotifyEvent changeQueue = new NotifyEvent();
    public static final NotifyEvent timerQueue = new NotifyEvent();
    public static final NotifyEvent stateQueue = new NotifyEvent();
    public static final NotifyEvent dataQueue = new NotifyEvent();
    public static final NotifyEvent infoQueue = new NotifyEvent();
    public static final NotifyEvent modeQueue = new NotifyEvent();
    public static final NotifyEvent valueQueue = new NotifyEvent();
    public static final NotifyEvent actionQueue = new NotifyEvent();
    public static final NotifyEvent messageQueue = new NotifyEvent();

    public static final NotifyEventParam channelO = new NotifyEventParam();
    public static final NotifyEventParam channelP = new NotifyEventParam();
    public static final NotifyEventParam channelQ = new NotifyEventParam();

    /** 只在某个节点的值变化时才通知 */
    public static final NotifyEventParam channelR = new NotifyEventParam() {

        public SparseIntArray levels = new SparseIntArray();

        // Synchronized so that the compare, store and notify for one pair cannot interleave with
        // another caller.
        @Override
        public synchronized void onNotify(Object arg0) {

            try {
                // A non-int[] argument throws ClassCastException, which is caught below, so no
                // listener is notified.
                int data[] = (int[]) arg0;
                if (data == null || data.length != 2) {
                    return;
                }

                // Keyed by data[0] minus 13; for example, [20, 3] stores level 3 for node 7.
                int nodeId = data[0] - 13;
                // Unseen nodes read as 0, so a first level of 0 is never passed on.
                if (levels.get(nodeId, 0) == data[1]) {
                    return;
                }

                // Stored before notifying. If a listener throws, the new level stays recorded and
                // a repeat of it is dropped.
                levels.put(nodeId, data[1]);

                super.onNotify(arg0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

}
