/*
 * Routes key codes to listeners registered per code, and falls back to one default handler when
 * none of them consumes the code. A click dispatch by code alone first passes a time-based
 * debounce kept in lastCode and lastTime, so a repeat of the same code inside its window is
 * swallowed. A dispatch that carries a state value skips that check. A separate table holds at
 * most one touch handler per code, and each table is guarded by locking on the table itself.
 */
package base.event;

import android.os.SystemClock;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class KeyEventManager {
    // Keys that may repeat with a shorter debounce delay
    private static final LinkedList<Integer> mShortDelayKeys = new LinkedList<Integer>();
    static KeyEventManager instance;
    KeyEvent defHandle = null;
    /**
     * Listeners for each code in registration order; the first one that returns true stops the
     * dispatch.
     */
    SparseArray<List<KeyEvent>> keyEvents = new SparseArray<>();
    SparseArray<KeyEvent> bspTouchHandles = new SparseArray<>();
    /**
     * Code and time of the last click dispatch; lastTime moves only when a click is accepted,
     * while lastCode changes on every click.
     */
    int lastCode = -1;
    long lastTime = 0;

    LinkedList<EventDevice> mDisplays = new LinkedList<EventDevice>();

    static {
        mShortDelayKeys.add(25);
        mShortDelayKeys.add(24);
        mShortDelayKeys.add(569);
        mShortDelayKeys.add(570);
        mShortDelayKeys.add(4);
        mShortDelayKeys.add(3);
        // Built in the static block after the list is filled, so getInstance never returns null
        // and the default handler is already set.
        instance = new KeyEventManager();
    }

    KeyEventManager() {
        // With setDefHandle(null), codes that no listener consumes make dispatch return false.
        this.setDefHandle(new AutoDefEvents());
    }

    public static KeyEventManager getInstance() {
        return instance;
    }


    public void addKeyEvent(int id, KeyEvent event) {
        if (event != null) {
            synchronized (keyEvents) {
                // get with a fresh default list yields the stored list or a new one, and the put
                // below stores the new one. Duplicates by equals are skipped, so registering the
                // same listener twice still calls it once.
                List<KeyEvent> lisDevice = keyEvents.get(id, new ArrayList<KeyEvent>());
                if (!lisDevice.contains(event)) {
                    lisDevice.add(event);
                }
                keyEvents.put(id, lisDevice);
            }
        }
    }

    public void removeKeyEvent(int id, KeyEvent event) {
        if (event != null) {
            synchronized (keyEvents) {
                // The list stays in the table even when it becomes empty, so the code keeps an
                // entry but dispatch finds nobody to call.
                List<KeyEvent> lisDevice = keyEvents.get(id, null);
                if (lisDevice != null && lisDevice.contains(event)) {
                    lisDevice.remove(event);
                }
            }
        }
    }


    /**
     * Adds rather than replaces; earlier listeners for the code stay registered.
     */
    public void setKeyEvent(int id, KeyEvent event) {
        this.addKeyEvent(id, event);
    }

    public boolean disphandleEvent(int id, int state) {
        boolean ret = false;

        // No debounce here: every call reaches the listeners, and then the default handler's
        // handle if none returned true.
        ret = onHandleKeyEvent(keyEvents, id, state);
        if (!ret) {
            if (defHandle == null) {
                ret = false;
            } else {
                ret = defHandle.handle(id, state);
            }
        }
        return ret;
    }

    public boolean disphandleEvent(int id) {
        boolean ret = false;


        // A rejected repeat returns true, so the caller treats it as consumed even though no
        // listener ran.
        final boolean bask = updateTime(id);
        if (!bask) {
            ret = true;
        } else {
            ret = onHandleKeyEvent(keyEvents, id);
            if (!ret) {
                if (defHandle == null) {
                    ret = false;
                } else {
                    // The default handler gets onClick here but handle(id, state) in the other
                    // overload.
                    ret = defHandle.onClick(id);
                }
            }
        }
        return ret;
    }

    public KeyEventManager clearlastEventTime() {
        // Zeroing lastTime lets the next click pass, as long as the device has been up longer than
        // the window.
        lastTime = 0;
        return this;
    }

    boolean updateTime(int id) {
        boolean bask = true;
        final long now = SystemClock.elapsedRealtime();
        long define = 500;
        // Example: code 25 is accepted at t=1000 ms and arrives again at 1100. It is the same code
        // and in the list, so the window is 150 and the elapsed 100 is rejected; at 1200 the
        // elapsed 200 passes. A different code at 1100 would use 500 and also be rejected.
        boolean cout = id != lastCode;

        if (!cout && mShortDelayKeys.contains(this.lastCode)) {
            define = 150;
        }
        // Recorded even for rejected presses, so the short window keeps applying across every
        // consecutive repeat.
        this.lastCode = id;
        final long del = now - lastTime;
        bask = del >= define;
        if (bask) {
            lastTime = now;
        }
        return bask;
    }

    public void setbspTouchEvent(int id, KeyEvent event) {
        setEvent(bspTouchHandles, id, event);
    }

    public boolean handleTouchEvent(int code) {
        return onHandle(bspTouchHandles, code);
    }

    public void setDefHandle(KeyEvent handle) {
        defHandle = handle;
    }

    public KeyEvent getDefHandle() {
        return this.defHandle;
    }

    private void setEvent(SparseArray<KeyEvent> values, int id, KeyEvent value) {
        if (values != null) {
            synchronized (values) {
                if (value == null && values.indexOfKey(id) >= 0) {
                    values.remove(id);
                } else if (value != null) {
                    values.put(id, value);
                }
            }
        }
    }

    private boolean onHandleKeyEvent(SparseArray<List<KeyEvent>> values, int id, int state) {
        boolean ret = false;
        if (values != null) {
            synchronized (values) {
                int index = values.indexOfKey(id);
                if (index >= 0) {
                    // Iterating a copy lets a listener add or remove listeners for this code
                    // mid-dispatch without a ConcurrentModificationException; the lock is
                    // reentrant, so such calls on the same thread do not block.
                    List<KeyEvent> lisEvents = new ArrayList<KeyEvent>(values.get(id, new ArrayList<KeyEvent>()));
                    for (KeyEvent event : lisEvents) {
                        // Listeners that report multi-click support get the state; the others only
                        // get onClick.
                        if (event.isSupportMulitClick()) {
                            ret = event.handle(id, state);
                        } else {
                            ret = event.onClick(id);
                        }
                        if (ret) {
                            break;
                        }
                    }
                }
            }
        }
        return ret;
    }

    private boolean onHandleKeyEvent(SparseArray<List<KeyEvent>> values, int id) {
        boolean ret = false;
        if (values != null) {
            synchronized (values) {
                int index = values.indexOfKey(id);
                if (index >= 0) {
                    List<KeyEvent> lisEvents = new ArrayList<KeyEvent>(values.get(id, new ArrayList<KeyEvent>()));
                    for (KeyEvent event : lisEvents) {
                        ret = event.onClick(id);
                        if (ret) {
                            break;
                        }
                    }
                }
            }
        }
        return ret;
    }

    private boolean onHandle(SparseArray<KeyEvent> values, int id) {
        boolean ret = false;
        if (values != null) {
            synchronized (values) {
                int idx = values.indexOfKey(id);
                if (idx >= 0) {
                    KeyEvent handle = values.get(id);
                    if (handle != null) {
                        ret = handle.onClick(id);
                    }
                }
            }
        }
        return ret;
    }

    public void addDevice(EventDevice device) {
        // Devices are compared by equals, so the same device is kept only once.
        if (!mDisplays.contains(device)) {
            mDisplays.add(device);
        }
    }

    public void removeDevice(EventDevice device) {
        mDisplays.remove(device);
    }

    private EventDevice findById(int id) {
        EventDevice des = null;
        // Treats id as a position in mDisplays, not as a device identifier; an id outside 0 to
        // size-1 throws IndexOutOfBoundsException.
        des = mDisplays.get(id);
        return des;
    }

}
