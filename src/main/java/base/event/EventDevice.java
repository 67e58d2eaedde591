/*
 * Routes key and touch codes for one display to registered KeyEvent listeners. Each key code keeps
 * its listeners in insertion order in keyEvents. Both disphandleEvent overloads walk that list
 * until a listener returns true, and otherwise fall back to defHandle. The one-argument overload
 * first passes the press through updateTime, which swallows presses that come too soon after the
 * last accepted one and reports them as handled. Touch codes use a separate map with at most one
 * listener per code, reached through handleTouchEvent, with no fallback.
 */
package base.event;

import android.os.SystemClock;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class EventDevice {
    int displayId=0;
    /**
     * Shared by updateTime across all codes: lastTime marks the last accepted press of any key, so
     * a different key pressed within the gap is also dropped.
     */
    int lastCode = -1;
    long lastTime = 0;
    KeyEvent defHandle = null;
    /**
     * keyEvents itself is the lock for every read and write of these per-code lists.
     */
    SparseArray<List<KeyEvent>> keyEvents = new SparseArray<>();
    SparseArray<KeyEvent> bspTouchHandles = new SparseArray<>();

    public EventDevice(int displayId, KeyEvent defHandle)
    {
        this.displayId=displayId;
        this.defHandle = defHandle;
    }

    /**
     * 添加某个功能点的监听，按照添加stack进行功能派发
     * @param keyCode 功能点keycode，在{@link AutoKeyEvent},或者系统keyevent中，{@link android.view.KeyEvent}
     * @param event 监听回调
     */
    public void addKeyEvent(int keyCode, KeyEvent event) {
        if (event != null)
        {
            synchronized (keyEvents)
            {
                // A new code gets the fresh default list, which the put below stores. For an
                // existing code the put is harmless. Adding the same listener twice for one code
                // is ignored.
                List<KeyEvent> list = keyEvents.get(keyCode, new ArrayList<KeyEvent>());
                if (!list.contains(event))
                    list.add(event);
                keyEvents.put(keyCode, list);
            }
        }
    }

    /**
     * 移除某个功能点监听
     * @param keyCode 功能点keycode，在{@link AutoKeyEvent},或者系统keyevent中，{@link android.view.KeyEvent}
     * @param event 监听回调
     */
    public void removeKeyEvent(int keyCode, KeyEvent event)
    {
        if (event != null)
        {
            synchronized (keyEvents)
            {
                // Removing the last listener leaves an empty list stored. indexOfKey still finds
                // the code, so dispatch iterates nothing and falls back to defHandle.
                List<KeyEvent> list = keyEvents.get(keyCode, null);
                if (list != null && list.contains(event))
                {
                    list.remove(event);
                }
            }
        }
    }

    /**
     * 添加某个功能点的监听，同{@link #addKeyEvent(int, KeyEvent)}
     * @param keyCode 功能点keycode，在{@link AutoKeyEvent},或者系统keyevent中，{@link android.view.KeyEvent}
     * @param event 监听回调
     */
    public void setKeyEvent(int keyCode, KeyEvent event) {
        addKeyEvent(keyCode, event);
    }

    /**
     * Action-aware dispatch with no debounce. Only if no listener consumes the code does
     * defHandle.handle get the same key and action.
     */
    public boolean disphandleEvent(int key, int action){
        boolean hasProced = onHandleKeyEvent(keyEvents, key, action);
        if(!hasProced){
            if(defHandle==null)
                hasProced=false;
            else hasProced=defHandle.handle(key,action);
        }
        return hasProced;
    }

    /**
     * A press dropped by updateTime returns true, so the caller treats it as consumed and
     * defHandle never sees it.
     */
    public boolean disphandleEvent(int key){
        boolean hasProced = true;
        if(false==updateTime(key))
            return hasProced;

        hasProced = onHandleKeyEvent(keyEvents, key);
        if(!hasProced){
            if(defHandle==null)
                hasProced=false;
            else hasProced= defHandle.onClick(key);
        }
        return hasProced;
    }

    /**
     * With lastTime at 0, the next press passes updateTime no matter which key it is, once the
     * device has been up longer than the gap.
     */
    public void clearlastEventTime()
    {
        lastTime = 0;
    }

    boolean updateTime(int code)
    {
        boolean result = false;

        long time = SystemClock.elapsedRealtime();
        // 重复的音量/亮度键使用更短的间隔
        long billing = 500;
        // Example: VOLUME_UP accepted at 1000 ms and again at 1200 ms: same code and a volume
        // code, so the gap is 150, and 200 >= 150 passes. A HOME press at 1200 ms instead uses 500
        // and is dropped.
        if (code == lastCode &&
                (AutoKeyEvent.KEYCODE_VOLUME_DOWN == lastCode
                        || AutoKeyEvent.KEYCODE_VOLUME_UP == lastCode
                        || AutoKeyEvent.KEYCODE_BRIGHTNESS_UP == lastCode
                        || AutoKeyEvent.KEYCODE_BRIGHTNESS_DOWN == lastCode)
        )
            billing = 150;
        // lastCode is updated even when the press is then dropped, so the next press of the same
        // code still counts as a repeat.
        lastCode = code;

        // lastTime moves only on acceptance, so a key repeating every 100 ms still passes about
        // every 500 ms instead of never.
        if (time - lastTime >= billing)
        {
            lastTime = time;
            result = true;
        }

        return result;
    }
    /**
     * 设置某个触摸功能点
     * @param handle 监听回调，监听会携带具体的触摸点，具体判断按照触摸点进行功能区分
     */
    public void setbspTouchEvent(int keyCode,KeyEvent handle)
    {
        setEvent(bspTouchHandles,keyCode,handle);
    }

    public boolean handleTouchEvent(int keyCode){
        return onHandle(bspTouchHandles,keyCode);
    }

    /**
     * 设置兜底监听，当没有某个功能点添加监听时，会走兜底监听
     * @param event 兜底监听回调
     */
    public void setDefHandle(KeyEvent event){
        this.defHandle=event;
    }

    public KeyEvent getDefHandle() {
        return defHandle;
    }

    /**
     * A null listener removes the code's entry, and a non-null one replaces any earlier listener
     * for that code.
     */
    private void setEvent(SparseArray array,int key,KeyEvent event){
        if(array!=null){
            synchronized(array){
                if(event==null&&array.indexOfKey(key)>=0){
                    array.remove(key);
                }
                else if(event!=null)
                    array.put(key, event);
            }
        }
    }

    /**
     * Listeners are tried in insertion order and the first true stops the walk. A listener with
     * long-press durations returns true from handle on a down, so listeners after it are not
     * reached for that down.
     */
    private boolean onHandleKeyEvent(SparseArray<List<KeyEvent>> array,int key,int action){
        boolean hasProcess=false;
        if(array!=null){
            synchronized(array){
                int index= array.indexOfKey(key);
                if(index>=0){
                    List<KeyEvent> list = new ArrayList<KeyEvent>(array.get(key, new ArrayList<KeyEvent>()));
                    // Callbacks run under the lock, over a copy of the list. Listeners without a
                    // long-press duration get onClick for every action passed in, down and up
                    // alike. A callback that adds or removes a listener for this code changes
                    // the stored list, which takes effect from the next dispatch.
                    for ( KeyEvent event:list ) {
                        // 多击模式
                        if (event.isSupportMulitClick())
                        {
                            hasProcess=event.handle(key,action);
                        }else
                        {
                            hasProcess=event.onClick(key);
                        }

                        if (hasProcess)
                            break;
                    }
                }

            }
        }
        return hasProcess;
    }


    /**
     * Every listener gets onClick here, including those with long-press durations, so their press
     * timing is bypassed on this path.
     */
    private boolean onHandleKeyEvent(SparseArray<List<KeyEvent>> array,int key){
        boolean hasProcess=false;
        if(array!=null){
            synchronized(array){
                int index= array.indexOfKey(key);
                if(index>=0){
                    List<KeyEvent> list = new ArrayList<KeyEvent>(array.get(key, new ArrayList<KeyEvent>()));
                    for ( KeyEvent event:list ) {
                        hasProcess=event.onClick(key);
                        if (hasProcess)
                            break;
                    }
                }
            }
        }
        return hasProcess;
    }

    /**
     * Returns false when no touch listener is set; unlike key dispatch there is no default
     * listener.
     */
    private boolean onHandle(SparseArray array,int key){
        boolean hasProcess=false;
        if(array!=null){
            synchronized(array){
                int index= array.indexOfKey(key);
                if(index>=0){
                    KeyEvent event  = (KeyEvent) array.get(key);
                    if(event!=null)
                        hasProcess=event.onClick(key);
                }
            }
        }
        return hasProcess;
    }

}
