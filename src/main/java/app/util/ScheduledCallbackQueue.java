package app.util;

import android.os.SystemClock;

import java.util.ArrayList;
import util.HandlerHelper;
import util.HandlerRemove;
import util.IEventHandler;

/**
 * Callbacks sorted by delay run in a chain on HandlerRemove. currentIndex is the entry to run
 * next, and -1 means idle.
 */
public class ScheduledCallbackQueue implements Runnable {
    public final int maxSize = 5;
    public long lastUptime;
    public int currentIndex = -1;
    public final ArrayList<Entry> entries = new ArrayList<>();

    public class Entry {
        public IEventHandler callback;
        public int delay;

        public Entry(IEventHandler callback, int delay) {
            this.callback = callback;
            this.delay = delay;
        }
    }

    public synchronized void addEventHandler(IEventHandler callback, int delay) {
        // At five entries, further schedules are ignored.
        if (this.entries.size() == maxSize) {
        } else if (callback != null) {
            // entries stay sorted by delay; only one negative-delay entry is accepted
            if (delay >= 0 || this.entries.size() == 0 || this.entries.get(0).delay >= 0) {
                int i = 0;
                // Inserting after equal delays keeps insertion order among ties.
                while (i < this.entries.size() && delay >= this.entries.get(i).delay) {
                    i++;
                }
                this.entries.add(i, new Entry(callback, delay));
                // A negative entry always lands at index 0, so the running position moves up one.
                if (delay < 0) {
                    this.currentIndex++;
                } else if (i <= this.currentIndex) {
                    // Wait time is measured from the chain start. An entry whose time has already
                    // passed is not posted for this run.
                    int remaining = delay - ((int) (SystemClock.uptimeMillis() - this.lastUptime));
                    this.currentIndex++;
                    if (remaining >= 0) {
                        HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), this);
                        this.currentIndex = i;
                        HandlerHelper.postDelayed(HandlerRemove.getInstance(), this, remaining);
                    }
                }
            }
        }
    }

    public synchronized void clearEventHandler() {
        this.entries.clear();
        if (this.currentIndex != -1) {
            this.currentIndex = -1;
            HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), this);
        }
    }

    /**
     * A size of 0 starts the chain, and any other size stops it. With one entry, size 0 calls it
     * at once.
     */
    public synchronized void onStateChanged(int eventType, int size) {
        if (this.entries.size() == 0) {
            if (this.currentIndex != -1) {
                this.currentIndex = -1;
                HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), this);
            }
        } else if (this.entries.size() == 1) {
            if (size == 0) {
                this.entries.get(0).callback.onHandle(0, null, null, null, null);
            }
        } else if (size == 0) {
            if (this.currentIndex != -1) {
                this.currentIndex = -1;
                HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), this);
            }
            this.lastUptime = SystemClock.uptimeMillis();
            this.currentIndex = 0;
            // A negative entry at index 0 is skipped at start. With two or more entries, index 1
            // exists.
            if (this.entries.get(0).delay < 0) {
                this.currentIndex = 1;
            }
            HandlerHelper.postDelayed(HandlerRemove.getInstance(), this, this.entries.get(this.currentIndex).delay);
        } else {
            if (this.currentIndex != -1) {
                this.currentIndex = -1;
                HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), this);
            }
            int delay = this.entries.get(0).delay;
            // A negative delay acts as a window: with -500, the first callback fires if this
            // arrives within 500 ms of the last start.
            if (delay < 0 && SystemClock.uptimeMillis() - this.lastUptime < (-delay)) {
                this.entries.get(0).callback.onHandle(0, null, null, null, null);
            }
        }
    }

    @Override
    public synchronized void run() {
        IEventHandler callback;
        if (this.currentIndex < 0 || this.currentIndex >= this.entries.size()) {
            callback = null;
        } else {
            callback = this.entries.get(this.currentIndex).callback;
        }
        // A missing callback, or one that returns true, ends the chain.
        if (callback == null || callback.onHandle(0, null, null, null, null)) {
            this.currentIndex = -1;
            return;
        }
        this.currentIndex++;
        if (this.currentIndex < this.entries.size()) {
            // Delays count from the start, so the wait is the gap to the previous entry: 100 and
            // 300 post after 100 ms, then 200 ms.
            int diff = this.entries.get(this.currentIndex).delay - this.entries.get(this.currentIndex - 1).delay;
            if (diff == 0) {
                // Equal delays run immediately.
                run();
            } else {
                HandlerHelper.postDelayed(HandlerRemove.getInstance(), this, diff);
            }
        }
    }
}
