/*
 * Base class for key listeners that tell short clicks from long presses by timing
 * ACTION_DOWN/ACTION_UP pairs per key code. handle records the down time in mStates. On the
 * matching up it calls onClick for holds of 500 ms or less, or longClick otherwise. While a
 * listener with a duration has a key held, run reposts itself every 50 ms on the HandlerUI
 * handler, so a long press can fire before the up. supportLongClick sets the accepted durations in
 * eventables, counted in 500 ms units.
 */
package base.event;

import android.os.Handler;
import android.os.SystemClock;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;

import util.HandlerUI;

public abstract class KeyEvent implements Runnable{

    /**
     * Values count 500 ms units, the factor longClick multiplies by; for example T1_5s is 3
     * because 3 × 500 = 1500 ms.
     */
    public final class Click {
        // 0s
        public static final int T0s = 0;
        // 1s
        public static final int T1s = 2;
        // 1.5s
        public static final int T1_5s = 3;
        // 2s
        public static final int T2S = 4;
        // 5s
        public static final int T5S = 10;
        // 8s
        public static final int T8S = 16;
        // 10s
        public static final int T10S = 20;
    }

    boolean supportMulitClick = false;
    SparseArray<KeyEventState> mStates = new SparseArray<KeyEventState>();
    /**
     * Keys are enabled durations. The constructor seeds 0, so a fresh listener has one entry and
     * counts as click-only in isSupportMulitClick.
     */
    SparseBooleanArray eventables = new SparseBooleanArray();
    final Handler handler;
    public KeyEvent() {
        eventables.append(0, true);

        handler = HandlerUI.getInstance();
    }

    /**
     * 长按函数，该监听来自于{@link #longClick(int, long)}
     * @param code 点击的keycode，可能为系统keycode，可能为{@link AutoKeyEvent}中的keycode
     * @param duration 多击模式下的时长，如{@link Click#T1s}至{@link Click#T10S}
     * @return true表示事件被处理
     * @return false表示事件未处理，之后会走兜底监听逻辑
     */
    public abstract boolean onLongClick(int code, int duration);

    /**
     * 点击函数，该监听来自于eventdevice的disphandleEvent中
     * @param code 点击的keycode，可能为系统keycode，可能为{@link AutoKeyEvent}中的keycode
     * @return true表示事件被处理
     * @return false表示事件未处理，之后会走兜底监听逻辑
     */
    public abstract boolean onClick(int code);

    /**
     * 按照{@link #supportLongClick(int)}添加的时长派发长按
     * @param code 点击的keycode，可能为系统keycode，可能为{@link AutoKeyEvent}中的keycode
     * @param touchTime 点击时长
     * @return true表示事件被处理
     * @return false表示事件未处理
     */
    boolean longClick(int code, long touchTime) {
        boolean result = false;

        // supportLongClick leaves at most two entries, 0 and one duration. 0 is skipped, so only
        // the configured duration is actually tested.
        int count = eventables.size();

        for (int i = 0; i < count; i++) {
            if (i >= 2)
                break;

            int of = 500 * eventables.keyAt(i);
            int duration = eventables.keyAt(i);
            if (duration == 0) {
                continue;
            }

            // The only condition is that the hold exceed the target by no more than 500 ms. For
            // T2S, of is 2000: a touchTime of 2300 gives 300 and fires, while 2600 gives 600 and
            // is skipped.
            if (touchTime - of > 500)
                continue;

            result = onLongClick(code, eventables.keyAt(i));
            // Deleting the state means the later up finds no down record, so the consumed long
            // press is not followed by a click.
            if (result)
                mStates.delete(code);
            break;
        }

        return result;
    }
    void continuePerform(int code){

    }

    public boolean handle(int code, int eventType) {

        boolean hasProcess = false;


        // Records whether any key was already being timed, so one 50 ms poll serves all held keys
        // and is posted only once.
        boolean start = mStates.size() > 0 ? true : false;

        KeyEventState eventState = mStates.get(code, null);

        int preAction = eventState == null ? -1 : eventState.action;
        if (preAction != eventType) {
            if (preAction == MotionEvent.ACTION_DOWN && eventType == MotionEvent.ACTION_UP) {

                // The poll is cancelled only when no other key of this listener is still held.
                mStates.delete(code);

                if (mStates.size() <= 0) {
                    handler.removeCallbacks(this);
                }

                if (eventState != null) {

                    long evtime = SystemClock.elapsedRealtime();
                    long touchTime = evtime - eventState.downTime;
                    // Example: an up 300 ms after the down calls onClick, while an up at 1200 ms
                    // goes to longClick with touchTime 1200.
                    if (touchTime <= 500) {
                        hasProcess = onClick(code);
                    } else {
                        hasProcess = longClick(code, touchTime);
                    }
                }
            } else if (eventType == MotionEvent.ACTION_DOWN) {
                int count = eventables.size();

                if (count <= 0) {
                    return false;
                }
                else {
                    // A down is consumed only by listeners with a configured duration. Click-only
                    // listeners return false here and answer on the up.
                    hasProcess = eventables.size() > 1 ? true : false;
                }


                // Both the up branch and run measure the hold from this stored down time.
                mStates.put(code, new KeyEventState(SystemClock.elapsedRealtime(), eventType));

                if (hasProcess && !start) {
                    handler.postDelayed(this, 50);
                }

            }
        } else if (eventType == MotionEvent.ACTION_DOWN) {

            // A repeated down for a held code is consumed while its state exists, and
            // continuePerform, empty here, runs at most once per 600 ms.
            hasProcess = mStates.indexOfKey(code) >= 0 ? true : false;
            if (hasProcess) {
                long evtime = SystemClock.elapsedRealtime();
                if (evtime - eventState.continuePerformTime > 600) {
                    continuePerform(code);
                    eventState.continuePerformTime = evtime;
                }

            }
        }

        return hasProcess;
    }

    @Override
    public void run() {
        // Removing before reposting keeps only one callback queued.
        handler.removeCallbacks(this);

        int count = mStates.size();
        if (count > 0) {
            handler.postDelayed(this, 50);
        } else {
            return;
        }

        long las = 0;
        long evtime = SystemClock.elapsedRealtime();
        // Walks from the end so removals do not shift the entries still to visit, and a key whose
        // long press is consumed is removed so it fires once.
        for (int i = count - 1; i >= 0; i--) {
            KeyEventState ev = mStates.valueAt(i);
            las = evtime - ev.downTime;
            int key = mStates.keyAt(i);
            if (longClick(key, las)) {
                mStates.remove(key);
            }
        }
    }

    /**
     * EventDevice uses this to choose between handle and onClick: more than the seeded 0 entry
     * means a duration was configured.
     */
    public boolean isSupportMulitClick() {
        return  (eventables.size() > 1);
    }

    /**
     * 添加需要支持点击时长
     * @param duration 时长
     */
    public void supportLongClick(int duration) {
        // T0s keeps existing durations. Any other listed value replaces the previous duration,
        // leaving only 0 and the new one. Values not in Click are ignored.
        switch (duration) {
            // 0s
            case Click.T0s:
                eventables.put(duration, true);
                break;
            case Click.T1s:
            case Click.T1_5s:
            case Click.T2S:
            case Click.T5S:
            case Click.T8S:
            case Click.T10S:
                if (eventables.size() > 0)
                    eventables.clear();

                eventables.put(Click.T0s, true);
                eventables.put(duration, true);
                break;
        }
    }

    static class KeyEventState {
        long downTime = 0;
        int action = -1;
        long continuePerformTime = 0;

        public KeyEventState(long downTime, int action) {
            super();
            // continuePerformTime starts at downTime, so a repeat down triggers continuePerform
            // only when it comes more than 600 ms after the press.
            this.continuePerformTime=this.downTime = downTime;
            this.action = action;
        }

    }

}
