/*
 * Turns raw key down and up events (action 0 and 1) into click and long-click callbacks per key
 * code. A down stores a KeyState and schedules its long-press task 500 ms later on a dedicated
 * handler thread. An up removes that state, cancels the task and fires a click only if no long
 * press has fired yet. String names reach int codes through mapCode, and release groups let one
 * release name end whichever member key was pressed last. When no registered listener consumes an
 * event, it falls through to KeyEventManager.
 */
package base.event;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import util.HandlerHelper;

/**
 * 按键事件分发
 *
 */
public class InputDispatcher {

    /**
     * Milliseconds a key must stay down before the long-press callback fires.
     */
    private static final long LONG_PRESS_TIMEOUT = 500;
    /**
     * Milliseconds between repeated long-press callbacks for keys registered as continuous.
     */
    private static final long REPEAT_INTERVAL = 150;

    /**
     * Created lazily by getInstance and never reset.
     */
    public static InputDispatcher dispatcher = null;

    // 按键状态。按下start加入，手抬起removed
    private final SparseArray<KeyState> mStates = new SparseArray<KeyState>();
    // 键值监听map
    private final SparseArray<CopyOnWriteArrayList<InputListener>> mListeners = new SparseArray<CopyOnWriteArrayList<InputListener>>();

    /**
     * Codes whose long-press task reposts itself every REPEAT_INTERVAL while the key stays down.
     */
    private final SparseBooleanArray mContinuousKeys = new SparseBooleanArray();

    private final Object sCodeNamesLock = new Object();
    /**
     * Name-to-code table read by toKeyCode; a missing name resolves to 0, which callers treat as
     * unmapped.
     */
    private volatile ConcurrentHashMap<String, Integer> mCodeNames = null;

    /**
     * Release name to its member code names; the Boolean values are always true and only the key
     * set is used.
     */
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, Boolean>> mReleaseGroups =
            new ConcurrentHashMap<String, ConcurrentHashMap<String, Boolean>>();

    /**
     * Reverse lookup from a member code name to the release group it belongs to; a later group
     * mapping the same name overwrites it.
     */
    private final ConcurrentHashMap<String, String> mPressGroups =
            new ConcurrentHashMap<String, String>();

    /**
     * Release name to the code most recently pressed through one of its members, consumed when
     * that release name is dispatched.
     */
    private final ConcurrentHashMap<String, Integer> mGroupLastDown = new ConcurrentHashMap<String, Integer>();

    /**
     * Long-press and repeat tasks run on this handler's thread, not on the caller's thread.
     */
    private final Handler mHandler;

    private InputDispatcher() {
        mCodeNames = new ConcurrentHashMap<String, Integer>();
        HandlerThread thread = new HandlerThread("MS-InputDispatcher");
        thread.start();
        // The thread is started before its looper is fetched, because a HandlerThread only creates
        // its looper once it runs.
        mHandler = new Handler(thread.getLooper());
    }

    /**
     * The method is synchronized so that concurrent first calls create just one instance and one
     * handler thread.
     */
    public static synchronized InputDispatcher getInstance() {
        if (dispatcher == null) dispatcher = new InputDispatcher();
        return dispatcher;
    }

    public void addInputListener(InputListener listener, int... codes) {
        addInputListener(listener, false, codes);
    }

    /**
     * For each code, a listener not already in the list replaces whatever was there, so a code
     * ends up with a single listener. The continuous flag is only ever set here, never cleared,
     * except when the code's list empties on removal.
     */
    public void addInputListener(InputListener listener, boolean continuousLongClick, int... codes) {
        if (listener == null) {
            return;
        }
        synchronized (mListeners) {
            for (int code : codes) {
                CopyOnWriteArrayList<InputListener> list = mListeners.get(code);
                if (list == null) {
                    list = new CopyOnWriteArrayList<InputListener>();

                    mListeners.put(code, list);
                }
                if (!list.contains(listener)) {
                    list.clear();
                    list.add(listener);
                }

                if(continuousLongClick) {
                    mContinuousKeys.put(code, true);
                }
            }
        }
    }

    public void removeInputListener(int code, InputListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (mListeners) {
            CopyOnWriteArrayList<InputListener> list = mListeners.get(code);
            if (list != null) {
                list.remove(listener);
                // Dropping the empty list also clears the continuous flag, so a later registration
                // without the flag gets plain single long presses.
                if (list.isEmpty()) {
                    mListeners.delete(code);
                    mContinuousKeys.delete(code);
                }
            }
        }
    }

    /**
     * Action 0 is a press and action 1 a release; any other value is ignored.
     */
    public void dispatch(int code, int action) {
        if (action == 0) {
            KeyState ks;
            synchronized (mStates) {
                // A second down for a key already held is ignored, so auto-repeating down events
                // do not restart the long-press timer.
                if (mStates.indexOfKey(code) >= 0) {
                    return;
                }
                ks = new KeyState(code);
                mStates.put(code, ks);
            }

            HandlerHelper.postDelayed(mHandler, ks.longPressTask, LONG_PRESS_TIMEOUT);
        } else if (action == 1) {
            KeyState ks;
            synchronized (mStates) {
                ks = mStates.get(code);
                // The state is removed under the lock before the task is cancelled, so a task
                // already running sees the key gone and does not repost.
                mStates.delete(code);
            }

            if (ks != null) {
                // Cancelling this Runnable also stops any pending repeat, since the repeat reposts
                // the same object.
                HandlerHelper.removeCallbacks(mHandler, ks.longPressTask);

                // A release after the long press has fired produces no click. Example: a down,
                // then an up 300 ms later, gives a click; an up 600 ms later gives only the long
                // press.
                if (!ks.longPressed) {
                    dispatchClick(code);
                }
            }
        }
    }

    /**
     * A name registered as a release group sends a release; any other name sends a press. Example:
     * after mapReleaseCode("UP", "A"), mapCode("A", 5), dispatch("A") records 5 under "UP" and
     * presses 5, then dispatch("UP") releases 5. This returns false only for an empty or unmapped
     * press name.
     */
    public boolean dispatch(String codeName) {
        if(codeName == null || codeName.isEmpty()) {
            return false;
        }
        if(mReleaseGroups.containsKey(codeName)) {
            Integer code = mGroupLastDown.remove(codeName);
            // A release group with no recorded press still returns true but dispatches nothing.
            if(code != null && code >= 0) {
                dispatch(code, 1);
            }
        } else {
            int code = toKeyCode(codeName);
            if (code == 0) {
                return false;
            }
            String groupName = mPressGroups.get(codeName);
            if(groupName != null) {
                mGroupLastDown.put(groupName, code);
            }
            dispatch(code, 0);
        }
        return true;
    }

    public void dispatch(String codeName, int action) {
        int code = toKeyCode(codeName);
        if(code != 0) {
            dispatch(code, action);
        }
    }

    /**
     * Listeners are asked in order until one returns true; if none does, the default onClick runs.
     * A code with no list at all gets no callback.
     */
    private void dispatchClick(int code) {
        CopyOnWriteArrayList<InputListener> list = mListeners.get(code);
        if (list != null) {
            for (InputListener l : list) {
                if (l.onClick(code)) {
                    return;
                }
            }
            onClick(code);
        }
    }

    /**
     * Same consume-or-fall-through order as dispatchClick, but for long presses and repeats.
     */
    private void dispatchLongClick(int code) {
        CopyOnWriteArrayList<InputListener> list = mListeners.get(code);
        if (list != null) {
            for (InputListener l : list) {
                if (l.onLongClick(code)) {
                    return;
                }
            }
            onLongClick(code);
        }
    }

    public void mapCode(String codeName, int code) {
        if (codeName == null || codeName.isEmpty()) {
            return;
        }
        synchronized(sCodeNamesLock) {
            mCodeNames.put(codeName, code);
        }
    }

    public void mapReleaseCode(String releaseCodeName) {
        if (releaseCodeName == null || releaseCodeName.isEmpty()) {
            return;
        }
        // putIfAbsent keeps an existing group's members and only creates an empty group when the
        // name is new.
        mReleaseGroups.putIfAbsent(releaseCodeName, new ConcurrentHashMap<String, Boolean>());
    }

    /**
     * Replaces the group's member set and points each non-empty member name back to this release
     * name.
     */
    public void mapReleaseCode(String releaseCodeName, String... codeNames) {
        if (releaseCodeName == null || releaseCodeName.isEmpty()) {
            return;
        }
        ConcurrentHashMap<String, Boolean> codes = new ConcurrentHashMap<String, Boolean>();
        if(codeNames != null) {
            for(String codeName : codeNames) {
                if(codeName != null && !codeName.isEmpty()) {
                    codes.put(codeName, true);
                    mPressGroups.put(codeName, releaseCodeName);
                }
            }
        }
        mReleaseGroups.put(releaseCodeName, codes);
    }

    private int toKeyCode(String codeName) {
        if (codeName == null || codeName.isEmpty()) {
            return 0;
        }
        Integer integer = mCodeNames.get(codeName);
        return integer == null? 0 : integer;
    }

    /**
     * Fallback for unconsumed clicks; clicks and long clicks both forward the bare code to the
     * same KeyEventManager call.
     */
    public boolean onClick(int code) {
        KeyEventManager.getInstance().disphandleEvent(code);
        return true;
    }

    public boolean onLongClick(int code) {
        KeyEventManager.getInstance().disphandleEvent(code);
        return true;
    }

    public interface InputListener {
        boolean onClick(int code);
        boolean onLongClick(int code);
    }

    /**
     * One per held key. longPressTask is bound to this instance, so removeCallbacks cancels
     * exactly this key's timer.
     */
    private class KeyState {
        final int code;
        final long downTime;
        boolean longPressed;

        KeyState(int code) {
            this.code = code;
            downTime = SystemClock.elapsedRealtime();
        }

        final Runnable longPressTask = new Runnable() {
            @Override
            public void run() {
                synchronized (mStates) {
                    // If the key was released before this ran, do nothing, so a late task cannot
                    // fire a long press.
                    if (mStates.indexOfKey(code) < 0) {
                        return;
                    }
                }

                longPressed = true;
                dispatchLongClick(code);
                
                if(mContinuousKeys.get(code, false)) {
                    HandlerHelper.postDelayed(mHandler, this, REPEAT_INTERVAL);
                }
            }
        };
    }
}
