/*
 * Turns raw gesture reports into gesture ids, decides for each id whether it is switched on and
 * which function id to fire, dispatches that function through KeyEventManager and then tells
 * registered observers. Per-gesture switches and functions live in committed maps persisted under
 * keys 0 and 1. Commands first edit working copies, and command 3 copies them into the committed
 * maps. Defaults come from a JSON config file read at construction. A separate touch-gesture
 * switch is stored under key 2, mirrored into the persist.gesture.switch property, and while on
 * tracks navigation-top changes. Callbacks registered per command id receive state changes.
 */
package module.gesture;

import android.os.FileUtils;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;
import android.util.SparseIntArray;

import app.ObjApp;

import base.BaseModule;
import base.event.KeyEventManager;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import java.io.File;

import monitor.EventTop;
import monitor.MonitorTop;

import org.json.JSONArray;
import org.json.JSONObject;

import util.INotify;
import util.NotifyEventParam;
import util.SharedPreferencesUtils;
import util.Utils;

public class GestureModule extends BaseModule {
    /**
     * Single shared instance, built on the first getInstance call.
     */
    static GestureModule instance;
    /**
     * Committed maps keyed by gesture id: mEnables holds 1 for on, and mFuncs holds the function
     * id passed to KeyEventManager. onHandle reads these, and command 3 writes them.
     */
    SparseIntArray mFuncs, mEnables;
    /**
     * Fallback maps filled from a non-learnable config. onHandle consults them only when a gesture
     * has neither a committed switch nor a committed function.
     */
    SparseIntArray mDefFuncs, mDefEnables;
    /**
     * Working copies edited by commands 0 and 1. They reach the committed maps and storage only
     * when command 3 runs.
     */
    SparseIntArray mTmpFuncs, mTmpEnables;
    final boolean DEBUG = false;
    /**
     * Current touch-gesture switch. touchGesture changes it and keeps the property, storage key 2
     * and the navigation observer in step with it.
     */
    boolean touchGestureEnable = false;

    public GestureModule() {
        init("Gestrue");
        mEnables = new SparseIntArray();
        mFuncs = new SparseIntArray();
        mDefEnables = new SparseIntArray();
        mDefFuncs = new SparseIntArray();
        loadConfig();
    }

    /**
     * Observer list notified with the dispatched function id, only after KeyEventManager reports
     * that it handled the function.
     */
    NotifyEventParam gestrueEvent = new NotifyEventParam();

    /**
     * Registered on NE_NAVI_TOP only while touch gestures are on. It writes 2 to the property when
     * sNaviTop is 1 and 1 otherwise, and leaves the property alone when the switch is off.
     */
    private Runnable navitopcheck = new Runnable() {

        @Override
        public void run() {
            if (touchGestureEnable) {
                if (MonitorTop.sNaviTop == 1) {
                    SystemProperties.set("persist.gesture.switch", "2");
                } else {
                    SystemProperties.set("persist.gesture.switch", "1");
                }
            }
        }
    };

    /**
     * Needs both top-level keys "gestures" and "learnable". Array entries missing "gesture" or
     * "func" are skipped. For example, {"learnable":false,"gestures":[{"gesture":3,"func":5}]}
     * yields funcMap {3:5}, which becomes the default mapping. Any read or JSON failure is caught
     * and printed, and the maps stay as they were.
     */
    private void loadConfig() {
        File file = new File(ObjApp.platformSysPath() + "/oem/gestures.config");
        if (file.exists() && file.isFile()) {
            try {
                String param = FileUtils.readTextFile(file, 0, null);
                Log.e("Test", "load Str: " + param);
                if (param != null && !param.isEmpty()) {
                    SparseIntArray funcMap = new SparseIntArray();
                    boolean isLearnable = false;
                    JSONObject json = new JSONObject(param);
                    if (json.has("gestures") && json.has("learnable")) {
                        JSONArray ary = json.getJSONArray("gestures");
                        isLearnable = json.getBoolean("learnable");
                        // Guards against a null array so the loop runs zero times instead of
                        // throwing.
                        int len = ary != null ? ary.length() : 0;
                        for (int i = 0; i < len; i++) {
                            JSONObject obj = ary.getJSONObject(i);
                            if (obj.has("gesture") && obj.has("func")) {
                                funcMap.put(obj.getInt("gesture"), obj.getInt("func"));
                            }
                        }
                    }
                    Log.e("Test", "load funcMap size : " + funcMap.size() + "  supportLearn : " + isLearnable);
                    // An empty map is not handed on, so no defaults or stored state are touched.
                    if (funcMap.size() > 0) {
                        setDefFuncEnable(funcMap, isLearnable);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Synchronized so that concurrent first calls still build only one instance.
     */
    static synchronized public GestureModule getInstance() {
        if (instance == null) {
            instance = new GestureModule();
        }
        return instance;
    }

    /**
     * No command returns data through get; state reaches clients only through callbacks.
     */
    @Override
    public ModuleObject get(int cmdID, int[] intValues, float[] fValues, String[] strValues) throws RemoteException {
        return null;
    }

    /**
     * Registers the callback for cmdID. When flag is non-zero, it then replays the committed state
     * to that callback alone: one {gesture, switch} pair per entry for command 0, one {gesture,
     * function} pair per entry for command 1, and a single 1 or 0 for command 4. Other ids get no
     * replay. Working-copy edits not yet committed are not replayed.
     */
    @Override
    public void register(IModuleCallback callback, int cmdID, int flag) throws RemoteException {
        if (callback == null || mCallbackList == null) {
            return;
        }
        mCallbackList.register(callback, cmdID);
        if (flag == 0) {
            return;
        }
        int size;
        switch (cmdID) {
        case 0:
            size = mEnables.size();
            if(size > 0) {
                for(int i=0;i <size; i++) {
                    int index = mEnables.keyAt(i);
                    int value = mEnables.get(index, 0);
                    // SparseIntArray allows negative keys, and entries with a negative gesture id
                    // are skipped in the replay.
                    if (index >= 0) {
                        mCallbackList.updateForCallBack(callback, cmdID, new int[]{index, value});
                    }
                }
            }
            break;
        case 1:
            size = mFuncs.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    int index = mFuncs.keyAt(i);
                    // The key comes from keyAt, so the -1 default never applies here. The same
                    // holds for the 0 default in the command 0 branch.
                    int value = mFuncs.get(index, -1);
                    if (index >= 0) {
                        mCallbackList.updateForCallBack(callback, cmdID, new int[]{index, value});
                    }
                }
            }
            break;

        case 4:
            mCallbackList.updateForCallBack(callback, cmdID, new int[]{!touchGestureEnable ? 0:1});
            break;

        default:
            break;
        }
    }

    @Override
    public void unregister(IModuleCallback callback, int cmdID) throws RemoteException {
        if (callback != null && mCallbackList != null) {
            mCallbackList.unregister(callback, cmdID);
        }
    }

    /**
     * Persisted maps replace the current ones only when present, so config-seeded entries survive
     * a missing key. The working copies are cloned afterwards so they start equal to the committed
     * state. The touch switch falls back to ro.sys.touchGesture, which defaults to 0.
     */
    @Override
    protected void loadConfigure(SharedPreferencesUtils sharedPreferencesUtils) {
        SparseIntArray buff = sharedPreferencesUtils.getSparseIntArray(0);
        if (buff != null) {
            mEnables = buff;
        }
        mTmpEnables = mEnables.clone();
        buff = sharedPreferencesUtils.getSparseIntArray(1);
        if (buff != null) {
            mFuncs = buff;
        }
        mTmpFuncs = mFuncs.clone();
        int touchGestureDef = Utils.getPropForInt("ro.sys.touchGesture", 0);
        int touchGesture = sharedPreferencesUtils.getInt(2, touchGestureDef);
        // touchGesture acts only on a change, so a stored 0 while the flag is already false does
        // nothing there. The next line therefore writes the property unconditionally so that it
        // matches the loaded state.
        touchGesture(touchGesture == 1);
        SystemProperties.set("persist.gesture.switch", touchGestureEnable ? "1":"0");
    }

    /**
     * intValues carries {gestureId, value} for commands 0 and 1, and {switch} for command 4.
     * Commands 2 and 3 take no arguments. Short arrays rejected by Utils.checkIndex make the
     * command return without effect.
     */
    @Override
    protected void handleCmd(int cmdID, int[] intValues, float[] fValues, String[] strValues) {
        int cmd = -1;
        int value;
        switch (cmdID) {
        case 0:
            if(!Utils.checkIndex(intValues, 1)) {
                return;
            }
            value = intValues[1];
            cmd = intValues[0];
            if (mTmpEnables.get(cmd, 0) != value) {
            }
            {
                // Only 1 is kept as on. Any other value is stored as 0, so lookups see the gesture
                // as off.
                if (value == 1) {
                    mTmpEnables.put(cmd, value);
                } else {
                    mTmpEnables.put(cmd, 0);
                }
                // Callbacks receive the raw value, not the normalized one. For example, value 5 is
                // stored as 0 but broadcast as 5.
                update(cmdID, cmd, value);
            }
            break;

        case 1:
            if(!Utils.checkIndex(intValues, 1)) {
                return;
            }
            value = intValues[1];
            cmd = intValues[0];
            if (mTmpFuncs.get(cmd, -1) != value){
            }
            {
                // A negative value removes the mapping, so a later lookup reads -1 and, once
                // committed, the gesture no longer dispatches.
                if (value >= 0) {
                    mTmpFuncs.put(cmd, value);
                } else {
                    mTmpFuncs.delete(cmd);
                }
                // As with command 0, the broadcast carries the value as sent, including a negative
                // one that caused a delete.
                update(cmdID, cmd, value);
            }
            break;

        // Reset clears the committed and working maps alike, removes both stored keys and then
        // broadcasts a single -1 on commands 0 and 1 instead of per-gesture pairs. onHandle will
        // then fall back to the default maps for every gesture.
        case 2:
            mEnables.clear();
            mFuncs.clear();
            mTmpEnables = mEnables.clone();
            mTmpFuncs = mFuncs.clone();
            shareUtils.remove(0);
            shareUtils.remove(1);
            shareUtils.flush();
            update(0, -1);
            update(1, -1);
            break;

        // Clones give the committed and working maps separate storage, so edits after the commit
        // do not leak into the committed maps. An empty map removes its stored key instead of
        // writing an empty array.
        case 3: {
            mEnables = mTmpEnables.clone();
            mFuncs = mTmpFuncs.clone();
            if(mFuncs == null || mFuncs.size() == 0) {
                shareUtils.remove(1);
                shareUtils.flush();
            } else {
                shareUtils.putSparseIntArray(1, mFuncs);
                shareUtils.flush(1);
            }
            if(mEnables == null || mEnables.size() == 0) {
                shareUtils.remove(0);
                shareUtils.flush();
            } else {
                shareUtils.putSparseIntArray(0, mEnables);
                shareUtils.flush(0);
            }
        }
        break;

        // Any value other than 1 turns touch gestures off.
        case 4: {
            if(!Utils.checkIndex(intValues, 0)) {
                return;
            }
            int val = intValues[0];
            touchGesture(val == 1);
        }
        break;

        default:
            break;
        }
    }

    @Override
    protected void handleUpdate(int updateCode, int[] intValues, float[] fValues, String[] strValues) {

    }

    /**
     * On a real change, it sets the property, stores key 2, broadcasts command 4 and adds or
     * removes the navigation observer. Because the property is written before the observer is
     * added, the observer may then overwrite 1 with 2 while the navigation top is active. Passing
     * the current state does nothing.
     */
    public void touchGesture(boolean on) {
        if (on != touchGestureEnable) {
            touchGestureEnable = on;
            int tmp = on ? 1 : 0;
            SystemProperties.set("persist.gesture.switch", ""+tmp);
            shareUtils.putInt(2, tmp);
            shareUtils.flush(2);
            update(4, tmp);
            if (on) {
                EventTop.NE_NAVI_TOP.addNotify(navitopcheck, 0);
            } else {
                EventTop.NE_NAVI_TOP.removeNotify(navitopcheck);
            }
        }
    }

    /**
     * The int values are forwarded as one array, with null float and string arrays.
     */
    void update(int cmdid, int... values) {
        if (mCallbackList != null) {
            mCallbackList.update(cmdid, values, null, null);
        }
    }

    /**
     * Sends one update per entry. For example, a map {3:5} sends update(cmdid, 3, 5). A null or
     * empty map sends nothing.
     */
    void flush(SparseIntArray target, int cmdid) {
        int size = target == null ? 0 : target.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                int key = target.keyAt(i);
                int value = target.get(key, -1);
                update(cmdid, key, value);
            }
        }
    }

    /**
     * Event 41 always dispatches function 526, whatever the maps hold. For other events, the
     * default maps are used only when both committed lookups miss. For example, with no committed
     * entry for 3 and defaults {3:1} and {3:5}, function 5 is dispatched. A gesture needs an
     * enable value above 0 and a function of 0 or more to fire.
     */
    public void onHandle(int event) {
        if (event == 41) {
            KeyEventManager.getInstance().disphandleEvent(526);
        } else {
            int enable = mEnables.get(event, -1);
            int func = mFuncs.get(event, -1);
            // A partial committed entry blocks the fallback. For example, mEnables {3:1} with no
            // mFuncs entry gives func -1, so nothing fires and the defaults are not read.
            if (enable < 0 && func < 0) {
                enable = mDefEnables.get(event, -1);
                func = mDefFuncs.get(event, -1);
            }
            if (enable > 0 && func >= 0) {
                if (KeyEventManager.getInstance().disphandleEvent(func)) {
                    if (gestrueEvent != null) {
                        gestrueEvent.onNotify(func);
                    }
                }
            }
        }
    }

    public void handleGestureNewDualMipi(int front, int direction, int dualMipi) {
    }

    public void handleGesture(int gesture, int five, int dualMipi) {
    }

    /**
     * Same lookup and dispatch as onHandle(int). The dualMipi argument is not read.
     */
    public void onHandle(int event, int dualMipi) {
        if (event == 41) {
            KeyEventManager.getInstance().disphandleEvent(526);
        } else {
            int enable = mEnables.get(event, -1);
            int func = mFuncs.get(event, -1);
            if (enable < 0 && func < 0) {
                enable = mDefEnables.get(event, -1);
                func = mDefFuncs.get(event, -1);
            }
            if (enable > 0 && func >= 0) {
                if (KeyEventManager.getInstance().disphandleEvent(func)) {
                    if (gestrueEvent != null) {
                        gestrueEvent.onNotify(func);
                    }
                }
            }
        }
    }

    // maps a gesture type and finger count to a gesture id
    public void handleGestureNew(int direction, int pointCnt) {
        // An unknown direction or finger count leaves 0. handleGesture then maps direction 0 to 0,
        // so nothing is dispatched.
        int useGesture = 0;
        switch (direction) {
            case 2:
                switch (pointCnt) {
                    case 2:
                        useGesture = 9;
                        break;
                    case 3:
                        useGesture = 10;
                        break;
                    case 4:
                        useGesture = 11;
                        break;
                    case 5:
                        useGesture = 12;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (pointCnt) {
                    case 2:
                        useGesture = 3;
                        break;
                    case 3:
                        useGesture = 7;
                        break;
                    case 4:
                        useGesture = 19;
                        break;
                    case 5:
                        useGesture = 23;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (pointCnt) {
                    case 2:
                        useGesture = 4;
                        break;
                    case 3:
                        useGesture = 8;
                        break;
                    case 4:
                        useGesture = 20;
                        break;
                    case 5:
                        useGesture = 24;
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (pointCnt) {
                    case 2:
                        useGesture = 2;
                        break;
                    case 3:
                        useGesture = 6;
                        break;
                    case 4:
                        useGesture = 18;
                        break;
                    case 5:
                        useGesture = 22;
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (pointCnt) {
                    case 2:
                        useGesture = 1;
                        break;
                    case 3:
                        useGesture = 5;
                        break;
                    case 4:
                        useGesture = 17;
                        break;
                    case 5:
                        useGesture = 21;
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch (pointCnt) {
                    case 2:
                        useGesture = 14;
                        break;
                    case 3:
                        useGesture = 15;
                        break;
                    case 4:
                        useGesture = 16;
                        break;
                    case 5:
                        useGesture = 13;
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                switch (pointCnt) {
                    case 2:
                        useGesture = 25;
                        break;
                    case 3:
                        useGesture = 27;
                        break;
                    case 4:
                        useGesture = 29;
                        break;
                    case 5:
                        useGesture = 31;
                        break;
                    default:
                        break;
                }
                break;
         case 9:
                switch (pointCnt) {
                    case 2:
                        useGesture = 26;
                        break;
                    case 3:
                        useGesture = 28;
                        break;
                    case 4:
                        useGesture = 30;
                        break;
                    case 5:
                        useGesture = 32;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // The id found here becomes the direction argument of the second table, with action 0. For
        // example, direction 3 with 3 fingers gives 7, which handleGesture maps to 25 before
        // calling onHandle(25).
        handleGesture(useGesture, 0);
    }

    /**
     * Reports with action 2 are ignored entirely. Otherwise direction is mapped to an event id for
     * onHandle, and 0 means no event. Directions 9 to 12 go through tap counting instead of a
     * fixed id.
     */
    public void handleGesture(int direction, int action) {
        if (action != 2) {
            int useGesture = 0;
            switch (direction) {
                case 0:
                    useGesture = 0;
                    break;
                case 1:
                    useGesture = 24;
                    break;
                case 2:
                    useGesture = 23;
                    break;
                case 3:
                    useGesture = 21;
                    break;
                case 4:
                    useGesture = 22;
                    break;
                case 5:
                    useGesture = 28;
                    break;
                case 6:
                    useGesture = 27;
                    break;
                case 7:
                    useGesture = 25;
                    break;
                case 8:
                    useGesture = 26;
                    break;
                case 9:
                case 10:
                case 11:
                case 12:
                    useGesture = tapCount(direction, action);
                    break;
                case 13:
                    useGesture = 41;
                    break;
                case 14:
                    useGesture = 59;
                    break;
                case 15:
                    useGesture = 46;
                    break;
                case 16:
                    useGesture = 60;
                    break;
                case 17:
                    useGesture = 52;
                    break;
                case 18:
                    useGesture = 51;
                    break;
                case 19:
                    useGesture = 49;
                    break;
                case 20:
                    useGesture = 50;
                    break;
                case 21:
                    useGesture = 58;
                    break;
                case 22:
                    useGesture = 57;
                    break;
                case 23:
                    useGesture = 55;
                    break;
                case 24:
                    useGesture = 56;
                    break;
                case 25:
                    useGesture = 42;
                    break;
                case 26:
                    useGesture = 43;
                    break;
                case 27:
                    useGesture = 44;
                    break;
                case 28:
                    useGesture = 45;
                    break;
                case 29:
                    useGesture = 47;
                    break;
                case 30:
                    useGesture = 48;
                    break;
                case 31:
                    useGesture = 53;
                    break;
                case 32:
                    useGesture = 54;
                    break;
                default:
                    break;
            }
            // A result of 0 comes from an unmapped direction or from a tap past the third, and
            // neither dispatches anything.
            if (useGesture != 0) {
                onHandle(useGesture);
            }
        }
    }

    /**
     * Tap-counting state shared across calls: eventTime is the elapsedRealtime of the last tap,
     * lastGestrue the last tap direction and tapCnt the length of the current run.
     */
    long eventTime = 0;
    int lastGestrue = 0;
    long downTime = 0;
    long tapCnt = 0;

    // counts repeated taps of the same gesture within 400 ms
    int tapCount(int direction, int action) {
        int ret = 0;
        // The comparison is made before lastGestrue is updated, so switching between tap
        // directions always restarts the count at 1.
        boolean newGesture = lastGestrue != direction;
        if(isTap(direction)) {
            long curTime = SystemClock.elapsedRealtime();
            // The gap is measured from the previous tap, not from the first one, and a gap of
            // exactly 400 ms starts a new run. For example, direction 9 taps at 0, 300 and 650 ms
            // give 29, 33 and 37, and a fourth tap at 1000 ms gives 0.
            if (newGesture || (curTime - eventTime >= 400L)) {
                tapCnt = 1;
            } else {
                tapCnt++;
            }
            lastGestrue = direction;
            eventTime = curTime;
            // From the fourth tap on, tapCnt keeps climbing and every result is 0 until a 400 ms
            // gap or a different tap direction resets it.
            switch (direction) {
                case 9:
                    if (tapCnt == 1) {
                        ret = 29;
                    } else if (tapCnt == 2) {
                        ret = 33;
                    } else  if (tapCnt == 3) {
                        ret = 37;
                    }
                    break;
                case 10:
                    if (tapCnt == 1) {
                        ret = 30;
                    } else if (tapCnt == 2) {
                        ret = 34;
                    } else  if (tapCnt == 3) {
                        ret = 38;
                    }
                    break;
                case 11:
                    if (tapCnt == 1) {
                        ret = 31;
                    } else if (tapCnt == 2) {
                        ret = 35;
                    } else  if (tapCnt == 3) {
                        ret = 39;
                    }
                    break;
                case 12:
                    if (tapCnt == 1) {
                        ret = 32;
                    } else if (tapCnt == 2) {
                        ret = 36;
                    } else  if (tapCnt == 3) {
                        ret = 40;
                    }
                    break;
                default:
                    break;
            }
        }
        return ret;
    }

    /**
     * True only for directions 9, 10, 11 and 12, the ones handleGesture routes to tapCount.
     */
    boolean isTap(int direction) {
        if (direction == 9) {
            return true;
        }
        if (direction == 10) {
            return true;
        }
        if (direction == 11) {
            return true;
        }
        if (direction == 12) {
            return true;
        }
        return false;
    }

    /**
     * With changeable true and storage key 3 still 0, it seeds once: it loads the stored maps,
     * switches each config gesture on with its function (overwriting any stored entry for that
     * id), persists them and sets key 3 to 1. Later learnable loads then change nothing. With
     * changeable false, the pairs go only into the default maps, which are never persisted and
     * only serve as the onHandle fallback.
     */
    public void setDefFuncEnable(SparseIntArray am, boolean changeable) {
        int size = am == null ? 0 : am.size();
        if (size > 0) {
            if (changeable && (getShareUtils().getInt(3, 0) == 0)) {
                SparseIntArray stored = getShareUtils().getSparseIntArray(0);
                if (stored != null) {
                    mEnables = stored;
                }
                stored = getShareUtils().getSparseIntArray(1);
                if (stored != null) {
                    mFuncs = stored;
                }
                for (int i = 0; i < size; i++) {
                    int k = am.keyAt(i);
                    int v = am.get(k);
                    mEnables.put(k, 1);
                    mFuncs.put(k, v);
                    // The working copies and stored arrays are rewritten on every pass, so after
                    // the loop they hold all seeded entries.
                    mTmpEnables = mEnables.clone();
                    mTmpFuncs = mFuncs.clone();
                    shareUtils.putSparseIntArray(0, mEnables);
                    shareUtils.putSparseIntArray(1, mFuncs);
                    shareUtils.flush(0);
                    shareUtils.flush(1);
                }
                getShareUtils().putInt(3, 1);
                getShareUtils().flush();
            } else {
                if (changeable) {
                } else {
                    for (int i = 0; i < size; i++) {
                        int k = am.keyAt(i);
                        int v = am.get(k);
                        mDefEnables.put(k, 1);
                        mDefFuncs.put(k, v);
                    }
                }
            }
        }
    }

    /**
     * Null is ignored. Added observers receive the function id of each gesture dispatch that
     * KeyEventManager accepts.
     */
    public void setGestureEventObserver(INotify notify) {
        if (notify != null) {
            gestrueEvent.addNotify(notify);
        }
    }
    /**
     * Null is ignored. It removes an observer added through setGestureEventObserver.
     */
    public void delteGestureEventObserver(INotify notify) {
        if (notify != null) {
            gestrueEvent.removeNotify(notify);
        }
    }
}
