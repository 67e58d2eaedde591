/*
 * Keeps three registries keyed by integer id: generic value handlers, plain event handlers and
 * touch handlers, each with at most one entry per id. Registering null removes the id's entry, and
 * a non-null one replaces it. Dispatch returns false when nothing is registered for the id. Only
 * the touch registry is accessed under a lock on its table.
 */
package base.event;

import android.util.SparseArray;

import util.JumpPage;

public class KeyEventNotify {
    /**
     * Non-static inner class, so creating one needs a KeyEventNotify instance; enter launches
     * whatever package is held in pkg.
     */
    public class Mode {
        static final int TYPE_PKG = 0;
        static final int TYPE_ID = 1;

        int enterType = TYPE_PKG;

        /**
         * Always empty here.
         */
        public String title() {
            return "";
        }

        String pkg;
        String action;
        int appid;

        public void enter() {
            JumpPage.startApplicationByPkg(pkg);
        }
    }

    public interface IHandler<T> {
        boolean onHandle(T value);
    }

    public interface IEvent {
        boolean handle();
    }

    static KeyEventNotify instance = new KeyEventNotify();
    /**
     * Stored as raw types, so a handler for any value type can sit under any id.
     */
    SparseArray<IHandler> mHandles = new SparseArray<KeyEventNotify.IHandler>();
    SparseArray<IEvent> eventHandles = new SparseArray<KeyEventNotify.IEvent>();
    SparseArray<IEvent> bspTouchHandles = new SparseArray<KeyEventNotify.IEvent>();

    public static KeyEventNotify getInstance() {
        return instance;
    }

    public void setHandler(int id, IHandler handle) {
        if (handle == null && mHandles.indexOfKey(id) >= 0) {
            mHandles.remove(id);
        } else if (handle != null) {
            mHandles.put(id, handle);
        }
    }

    public <T> boolean dispatchHandler(int id, T value) {
        boolean ret = false;
        int index = mHandles.indexOfKey(id);
        if (index >= 0) {
            // The cast is unchecked: the handler stored under id must accept the runtime type of
            // value, otherwise the failure surfaces when onHandle is called.
            IHandler<T> handle = mHandles.get(id);
            if (handle != null) {
                ret = handle.onHandle(value);
            }
        }
        return ret;
    }

    public void setKeyEvent(int id, IEvent event) {
        if (event == null && eventHandles.indexOfKey(id) >= 0) {
            eventHandles.remove(id);
        } else if (event != null) {
            eventHandles.put(id, event);
        }
    }

    public boolean handleEvent(int id) {
        boolean ret = false;
        int index = eventHandles.indexOfKey(id);
        if (index >= 0) {
            IEvent handle = eventHandles.get(id);
            if (handle != null) {
                ret = handle.handle();
            }
        }
        return ret;
    }

    public void setbspTouchEvent(int id, IEvent event) {
        setEvent(bspTouchHandles, id, event);
    }

    public boolean handleTouchEvent(int code) {
        return onHandle(bspTouchHandles, code);
    }

    private void setEvent(SparseArray<IEvent> values, int id, IEvent value) {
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

    private boolean onHandle(SparseArray<IEvent> values, int id) {
        boolean ret = false;
        if (values != null) {
            // The handler runs while the lock is held, so a registration from another thread waits
            // until the call returns.
            synchronized (values) {
                int idx = values.indexOfKey(id);
                if (idx >= 0) {
                    IEvent handle = values.get(id);
                    if (handle != null) {
                        ret = handle.handle();
                    }
                }
            }
        }
        return ret;
    }

}
