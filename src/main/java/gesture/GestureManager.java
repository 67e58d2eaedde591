/*
 * Turns raw gesture events into dispatched key functions and keeps the per-gesture on/off and
 * function tables that control them. mapGestureState converts a device and state-mask pair into a
 * gesture key. mapGestureKey turns that key into a function index, using the tap counter in
 * resolveMultiTap for keys 9 to 12. triggerFunc then looks the index up in the live tables,
 * falling back to static tables loaded from the partition config. Client commands edit snapshot
 * copies of the live tables; command 3 commits those copies and pushes them to nativeBridge, and
 * registered requests hear of each edit. The enabled flag is mirrored into the
 * persist.gesture.switch property and nativeBridge flag 2.
 */
package gesture;

import android.os.FileUtils;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;
import android.util.SparseIntArray;

import base.CommandService;

import app.core.SystemServices;
import app.input.KeyDispatcher2;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.monitor.ServiceHolder;
import app.monitor.TopAppMonitor;
import app.util.ListenerSet;
import app.util.ObjectListener;
import app.util.PrefsWorker;
import app.util.SystemUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class GestureManager extends CommandService {
    /**
     * Starts false; change it only through setEnabled, which compares against this value before it
     * writes the property and the native flag.
     */
    public boolean enabled = false;
    public ListenerSet gestureHandler;
    /**
     * These are the live tables that triggerFunc reads and the pending copies that commands 0 and
     * 1 edit. The snapshots are assigned only in onSessionReady, applyFuncMap and command 2, so
     * commands 0, 1 and 3 depend on one of those having run first.
     */
    public SparseIntArray gestureMap,gestureMapSnapshot ;
    public SparseIntArray learnMap,learnMapSnapshot;
    /**
     * Filled only from a config whose learnable flag is false, and never saved or sent to
     * nativeBridge; triggerFunc reads them only when an index is missing from both live tables.
     */
    public SparseIntArray staticGestureMap,staticLearnMap;
    public static GestureManager instance = null;
    public final boolean learnable;
    public Runnable syncRunnable;
    /**
     * Tap-sequence state for resolveMultiTap: the last multi-tap key, its elapsedRealtime time in
     * ms, and how many same-key taps have come less than 400 ms apart.
     */
    public int lastGesture;
    public long lastTapTime;
    public long tapCount;
    public long lastStartTime;
    /**
     * Lazily creates the single instance; synchronized so that concurrent first calls build only
     * one.
     */
    public static synchronized GestureManager getInstance() {
        if (instance == null) {
            instance = new GestureManager();
        }
        return instance;
    }

    public GestureManager() {
        learnable = false;
        enabled = false;
        gestureHandler = new ListenerSet();
        // Posted by setEnabled. When it runs it writes 2 to persist.gesture.switch while
        // TopAppMonitor.focusState is 1 and 1 otherwise, and does nothing if the manager was
        // disabled in the meantime.
        syncRunnable = new Runnable() {
            @Override
            public void run() {
                if (!enabled)
                    return;

                if (TopAppMonitor.focusState == 1) {
                    SystemProperties.set("persist.gesture.switch", "2");
                } else {
                    SystemProperties.set("persist.gesture.switch", "1");
                }
            }
        };
        // 多击状态变量
        lastGesture = 0;
        lastTapTime = 0;
        lastStartTime = 0;
        // 初始化 session 和映射
        startSession("Gestrue");
        gestureMap = new SparseIntArray();
        learnMap = new SparseIntArray();
        this.staticGestureMap = new SparseIntArray();
        this.staticLearnMap = new SparseIntArray();
        // Runs last because applyFuncMap writes into the four maps created above and reads and
        // writes the session opened by startSession.
        loadConfig();
    }

    @Override
    public void onSessionReady(PrefsWorker prefs) {
        // 恢复映射
        SparseIntArray tmp = prefs.getSparseIntArray(0);
        // Prefs slot 0 holds the on/off table and slot 1 the function table; a missing entry keeps
        // the current map. Each snapshot is reset to a copy of its live map, which drops any
        // uncommitted edits.
        if (tmp != null) gestureMap = tmp;
        gestureMapSnapshot = gestureMap.clone();

        tmp = prefs.getSparseIntArray(1);
        if (tmp != null) learnMap = tmp;
        learnMapSnapshot = learnMap.clone();

        // 恢复启用状态
        setEnabled(prefs.getInt(2, SystemUtil.getIntProperty("ro.sys.touchGesture", 0)) == 1);
        // Prefs slot 2 falls back to ro.sys.touchGesture, and only 1 enables. The property is
        // written again here because setEnabled does nothing when the value is unchanged: with
        // enabled already false and a stored 0, only this line writes 0.
        SystemProperties.set("persist.gesture.switch", enabled ? "1" : "0");

    }

    @Override
    public void onCommand(int command, int[] params, float[] fParams, String[] sParams) {
        // Only value 1 turns a gesture on; any other value stores it as off (0), which also hides
        // the static maps. The edit stays in the snapshot until command 3.
        if (command == 0) {
            if (SystemUtil.hasIndex(params, 1)) {
                int index = params[0];
                int value = params[1];

                // 写入缓存根据 index 判断
                int oldV = gestureMapSnapshot.get(index, 0);
                if (value == 1) {
                    gestureMapSnapshot.put(index, value);
                } else {
                    gestureMapSnapshot.put(index, 0);
                }

                // 通知已注册的回调
                notifyNative(command, index, value);

            }
        } else if (command == 1) {
            if (SystemUtil.hasIndex(params, 1)) {
                int index = params[0];
                int value = params[1];

                int oldV = learnMapSnapshot.get(index, -1);
                // Command 1: params[0] is the gesture index and params[1] its function. A negative
                // function deletes the entry, so after a commit triggerFunc reads -1 for it;
                // requests get the raw value under type 1 either way.
                if (value >= 0) {
                    learnMapSnapshot.put(index, value);
                } else {
                    learnMapSnapshot.delete(index);
                }

                notifyNative(command, index, value);
            }
        } else if (command == 2) {
            // 清空
            gestureMap.clear();
            learnMap.clear();
            gestureMapSnapshot=gestureMap.clone();
            learnMapSnapshot=learnMap.clone();
            // Afterwards both live tables and both snapshots are empty, native mappings 0 and 1
            // are cleared and flushed, and requests receive a single -1 under types 0 and 1.
            nativeBridge.clearMapping( 0);
            nativeBridge.clearMapping( 1);
            nativeBridge.flush();
            notifyNative(0, -1);
            notifyNative(1, -1);
        } else if (command == 3) {
            // 提交缓存中的映射
            gestureMap = gestureMapSnapshot.clone();
            learnMap = learnMapSnapshot.clone();
            // The live tables become copies of the snapshots, so later snapshot edits reach
            // triggerFunc only at the next commit. Each native mapping is replaced by its table
            // when the table has entries, or cleared and flushed when it is empty.
            if (learnMap != null && learnMap.size() != 0) {
                nativeBridge.setMapping( 1, learnMap);
                nativeBridge.commit( 1);
            } else {
                // 空映射时清除
                nativeBridge.clearMapping( 1);
                nativeBridge.flush();
            }
            if (gestureMap != null && gestureMap.size() != 0) {
                nativeBridge.setMapping( 0, gestureMap);
                nativeBridge.commit( 0);
            } else {
                // 空映射时清除
                nativeBridge.clearMapping( 0);
                nativeBridge.flush();
            }

        } else if (command == 4) {
            // 切换 enable（开关）
            if (SystemUtil.hasIndex(params, 0)) {
                // Only params[0] == 1 enables; any other value disables, and an empty params array
                // is ignored.
                boolean requested = params[0] == 1;
                setEnabled(requested);
            }
        }



    }

    @Override
    public void onNotify(int i, int[] iArr, float[] fArr, String[] strArr) {

    }

    @Override
    public void registerCallback(Request request, int type) {
        // Removes the request from the registry under this type; adding is done by
        // registerCallbackWithMask.
        if (request != null && registry != null) {
            registry.unregister(request, type);
        }

    }

    @Override
    public void registerCallbackWithMask(Request request, int type,int mask) {
        if (request != null && registry != null) {
            registry.register(request, type);
            // With a non-zero mask the new request gets the current state at once: one key and
            // value pair per entry for type 0 or 1, or the enabled flag as 1 or 0 for type 4.
            // Other types get only the registration.
            if (mask == 0)
                return;
            if (type == 0) {
                // 发送当前 gestureMap 给新回调
                int size = gestureMap.size();
                if (size <= 0) return;
                // Entries come from the live table, not the snapshot, so uncommitted edits from
                // commands 0 and 1 are not replayed; negative keys are skipped.
                for (int i = 0; i < size; i++) {
                    int key = gestureMap.keyAt(i);
                    int val = gestureMap.get(key, 0);
                    if (key >= 0) {
                        registry.enqueueInts(request, type, key, val);
                    }
                }
            } else if (type == 1) {
                int size = learnMap.size();
                if (size <= 0) return;
                for (int i = 0; i < size; i++) {
                    int key = learnMap.keyAt(i);
                    int val = learnMap.get(key, -1);
                    if (key >= 0) {
                        registry.enqueueInts(request, type, key, val);
                    }
                }
            } else if (type == 4) {
                registry.enqueueInts(request, type, enabled ? 1 : 0);
            }
        }

    }

    @Override
    public ModuleData queryState(int i, int[] iArr, float[] fArr, String[] strArr) {
        return null;
    }

    /**
     * Reads gestures.config in the oem directory under the partition path as JSON and passes its
     * gesture-to-function pairs to applyFuncMap. A missing file, empty text, a document lacking
     * either top-level key, or no usable entries leave the maps untouched. Entries without both
     * gesture and func are skipped, a repeated gesture keeps its last func, and any read or parse
     * error is printed and ignored.
     */
    public final void loadConfig() {
        File config = new File(SystemServices.getPartitionPath() + "/oem/gestures.config");
        if (!config.exists() || !config.isFile()) {
            return;
        }
        boolean supportLearn = false;
        try {
            String text = FileUtils.readTextFile(config, 0, null);
            Log.e("Test","load Str: "+text);
            if (!(text == null || text.isEmpty())) {
                SparseIntArray funcMap = new SparseIntArray();
                JSONObject jobj = new JSONObject(text);
                // Example: {"learnable":true,"gestures":[{"gesture":29,"func":7}]} yields funcMap
                // {29:7} with supportLearn true.
                if (jobj.has("gestures") && jobj.has("learnable")) {
                    /* parse function map */
                    JSONArray gestures = jobj.getJSONArray("gestures");
                    supportLearn = jobj.getBoolean("learnable");
                    int n = gestures == null ? 0 : gestures.length();
                    for (int i = 0; i < n; ++i) {
                        JSONObject jgesture = gestures.getJSONObject(i);
                        if (jgesture.has("gesture") && jgesture.has("func")) {
                            int gesture = jgesture.getInt("gesture");
                            int func = jgesture.getInt("func");
                            funcMap.put(gesture, func);
                        }
                    }
                }
                Log.e("Test","load funcMap size : "+funcMap.size()+"  supportLearn : "+supportLearn);
                if (funcMap.size() >0) {
                    applyFuncMap(funcMap, supportLearn);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Acts only on a real change: writes 1 or 0 to persist.gesture.switch, sends the same value to
     * nativeBridge flag 2, notifies type-4 requests, and starts or cancels syncRunnable. On enable
     * the runnable is posted with no delay, so when TopAppMonitor.focusState is 1 it can replace
     * the 1 written here with 2.
     */
    public void setEnabled(boolean b){
        if (b != enabled) {
            enabled = b;
            SystemProperties.set("persist.gesture.switch", ""+(b ? 1 : 0));
            nativeBridge.setFlag( 2, b ? 1 : 0);
            nativeBridge.commit( 2);
            notifyNative(4,b?1:0);
            if ( b ) {
                ServiceHolder.handler.postDelayed(syncRunnable, 0);
            } else {
                ServiceHolder.handler.removeCallbacks(syncRunnable);
            }
        }
    }

    /**
     * 将 funcMap 应用到映射表。
     * @param funcMap 手势 -> 功能
     * @param supportLearn 是否为可学习映射（learnMap）
     */
    public void applyFuncMap(SparseIntArray funcMap, boolean supportLearn) {
        // 判空
        int n = funcMap == null ? 0 : funcMap.size();
        if (n <= 0) return;

        // The learnable import runs only while session slot 3 is 0, and the code below sets it to
        // 1, so any later load with learnable true changes nothing.
        if (supportLearn && getSession().getInt( 3, 0) == 0) {
            // 首次导入可学习映射
            for (int i = 0; i < n; ++i) {
                int key = funcMap.keyAt(i);
                int func = funcMap.get(key);
                // Each imported gesture is switched on (1) with its config function. Snapshots are
                // recopied and both tables pushed inside the loop, so at the end all four match
                // the full import. Example: funcMap {29:7} gives gestureMap {29:1} and learnMap
                // {29:7}.
                gestureMap.put(key, 1);
                learnMap.put(key, func);
                gestureMapSnapshot=gestureMap.clone();
                learnMapSnapshot=learnMap.clone();
                nativeBridge.setMapping( 0, gestureMap);
                nativeBridge.setMapping( 1, learnMap);
                nativeBridge.commit( 0);
                nativeBridge.commit( 1);
            }

            getSession().putInt2(3, 1);
            getSession().flushAll();
        } else  if (!supportLearn) {
            // 非学习模式，写入静态映射（staticGestureMap / staticLearnMap）
            for (int i = 0; i < n; ++i) {
                int key = funcMap.keyAt(i);
                int func = funcMap.get(key);
                // Same layout as the learnable import: 1 in the on/off table and the function in
                // the function table.
                staticGestureMap.put(key, 1);
                staticLearnMap.put(key, func);
            }
        }
    }

    /**
     * 将手势码转换为功能码并触发
     */
    public void mapGestureKey(int key, int gestureState) {
        // 忽略状态 2
        if (gestureState == 2) {
            return;
        }

        // Keys 1 to 32 map to function indices through the fixed table below, and keys 9 to 12
        // depend on the tap count instead. Any other key, or a 0 from resolveMultiTap, leaves code
        // at 0 and triggers nothing. Example: key 13 gives 41, which triggerFunc handles directly.
        int code = 0;
        switch (key) {
            case 1:
                code = 24;
                break;
            case 2:
                code = 23;
                break;
            case 3:
                code = 21;
                break;
            case 4:
                code = 22;
                break;
            case 5:
                code = 28;
                break;
            case 6:
                code = 27;
                break;
            case 7:
                code = 25;
                break;
            case 8:
                code = 26;
                break;
            case 9:
            case 10:
            case 11:
            case 12:
                // 多击手势
                code = resolveMultiTap(key, gestureState);
                break;
            case 13:
                code = 41;
                break;
            case 14:
                code = 59;
                break;
            case 15:
                code = 46;
                break;
            case 16:
                code = 60;
                break;
            case 17:
                code = 52;
                break;
            case 18:
                code = 51;
                break;
            case 19:
                code = 49;
                break;
            case 20:
                code = 50;
                break;
            case 21:
                code = 58;
                break;
            case 22:
                code = 57;
                break;
            case 23:
                code = 55;
                break;
            case 24:
                code = 56;
                break;
            case 25:
                code = 42;
                break;
            case 26:
                code = 43;
                break;
            case 27:
                code = 44;
                break;
            case 28:
                code = 45;
                break;
            case 29:
                code = 47;
                break;
            case 30:
                code = 48;
                break;
            case 31:
                code = 53;
                break;
            case 32:
                code = 54;
                break;
            default:
                break;
        }
        if (code != 0) {
            triggerFunc(code);
        }
    }

    /**
     * mapGestureState -> 根据 device 与 state，解析成手势码，并调用 mapGestureKey
     */
    public void mapGestureState(int device, int stateMask) {
        // Devices 2 to 9 each accept state masks 2 to 5, and the 32 accepted pairs give the 32
        // distinct keys 1 to 32; device 2 gives only the multi-tap keys 9 to 12. Any other device
        // or mask clears handled, so nothing is forwarded. Example: device 7 with mask 5 gives key
        // 13 and then function index 41.
        int keyCode = 0; // default
        boolean handled = true;

        switch (device) {
            case 2:
                switch (stateMask) {
                    case 3:
                        keyCode = 10;
                        break;
                    case 2:
                        keyCode = 9;
                        break;
                    case 4:
                        keyCode = 11;
                        break;
                    case 5:
                        keyCode = 12;
                        break;
                    default:
                        handled = false;
                        break;
                }
                break;

            case 3:
                switch (stateMask) {
                    case 3:
                        keyCode = 7;
                        break;
                    case 5:
                        keyCode = 23;
                        break;
                    case 2:
                        keyCode = 3;
                        break;
                    case 4:
                        keyCode = 19;
                        break;
                    default:
                        handled = false;
                        break;
                }
                break;

            case 4:
                switch (stateMask) {
                    case 5:
                        keyCode = 24;
                        break;
                    case 4:
                        keyCode = 20;
                        break;
                    case 2:
                        keyCode = 4;
                        break;
                    case 3:
                        keyCode = 8;
                        break;
                    default:
                        handled = false;
                        break;
                }
                break;

            case 5:
                switch (stateMask) {
                    case 3:
                        keyCode = 6;
                        break;
                    case 2:
                        keyCode = 2;
                        break;
                    case 5:
                        keyCode = 22;
                        break;
                    case 4:
                        keyCode = 18;
                        break;
                    default:
                        handled = false;
                        break;
                }
                break;

            case 6:
                switch (stateMask) {
                    case 5:
                        keyCode = 21;
                        break;
                    case 4:
                        keyCode = 17;
                        break;
                    case 3:
                        keyCode = 5;
                        break;
                    case 2:
                        keyCode = 1;
                        break;
                    default:
                        handled = false;
                        break;
                }
                break;

            case 7:
                switch (stateMask) {
                    case 3:
                        keyCode = 15;
                        break;
                    case 2:
                        keyCode = 14;
                        break;
                    case 5:
                        keyCode = 13;
                        break;
                    case 4:
                        keyCode = 16;
                        break;
                    default:
                        handled = false;
                        break;
                }
                break;

            case 8:
                switch (stateMask) {
                    case 2:
                        keyCode = 25;
                        break;
                    case 5:
                        keyCode = 31;
                        break;
                    case 4:
                        keyCode = 29;
                        break;
                    case 3:
                        keyCode = 27;
                        break;
                    default:
                        handled = false;
                        break;
                }
                break;

            case 9:
                switch (stateMask) {
                    case 3:
                        keyCode = 28;
                        break;
                    case 2:
                        keyCode = 26;
                        break;
                    case 5:
                        keyCode = 32;
                        break;
                    case 4:
                        keyCode = 30;
                        break;
                    default:
                        handled = false;
                        break;
                }
                break;

            default:
                handled = false;
                break;
        }

        // 调用 mapGestureKey 触发功能
        if (handled) {
            // The state is always 0 here, so mapGestureKey's state-2 filter never applies on this
            // path.
            mapGestureKey(keyCode, /* state */ 0);
        }
    }

    public void triggerFunc(int index){
        int func=-1;
        int func2=-1;
        // Index 41 skips the tables and dispatches key 526 directly.
        if (index == 41) {
            KeyDispatcher2.getInstance().dispatch(526);
            return;
        }
        // Example: gestureMap {29:1} with learnMap {29:7} gives func 1 and func2 7, so 7 is
        // dispatched; gestureMap {29:0} gives func 0 and nothing is dispatched.
        func = this.gestureMap.get(index, -1);
        func2 = this.learnMap.get(index, -1);
        if (func < 0 && func2 < 0 ) {
            func = this.staticGestureMap.get(index, -1);
            func2 = this.staticLearnMap.get(index, -1);
        }
        // Requires the gesture to be switched on (func greater than 0) and a function to be
        // present (func2 at least 0). Listeners hear func2 only when KeyDispatcher2.dispatch
        // returns true.
        if (func>0 && func2 >=0){
            if (KeyDispatcher2.getInstance().dispatch(func2) && this.gestureHandler != null) {
                this.gestureHandler.notifyListeners(func2);

            }
        }
    }

    /**
     * 向已注册的回调分发更新
     */
    public void notifyNative(int command, int... values) {
        // The values go out with command as their type; with no registry the update is dropped.
        if (registry != null) {
            registry.dispatchUpdate(command,values,null,null);
        }
    }

    /**
     * Null listeners are ignored; added listeners receive each func2 for which dispatch returned
     * true.
     */
    public void addListener(ObjectListener listener){
        if (listener != null) {
            this.gestureHandler.addListener(listener);
        }

    }

    public boolean isMultiTapGesture(int gesture) {
        return (gesture == 9 || gesture == 10 || gesture == 11 || gesture == 12);
    }

    public int resolveMultiTap(int gesture, int point) {
        // Step 1. 判断是否连击（400ms 内）
        boolean newTapSeq = lastGesture != gesture;
        // Other keys return 0 before the tap state changes, so they don't break a running
        // sequence.
        if (!isMultiTapGesture(gesture)) {
            return 0;
        }
        long now = SystemClock.elapsedRealtime();
        // The 400 ms window is measured from the previous tap, not the first, so taps 300 ms apart
        // keep counting up.
        boolean isContinuous = !newTapSeq && (now - lastTapTime < 400);
        if (isContinuous) {
            tapCount++;
        } else {
            tapCount = 1;
        }
        // Step 2. 更新状态
        lastGesture = gesture;
        lastTapTime = now;

        // Step 3. 根据手势 + tap 次数派发

        switch (gesture) {
            // Example: key 9 tapped three times at gaps under 400 ms returns 29, then 33, then 37,
            // so each tap fires its own function. A fourth tap returns 0, as does every further
            // tap until a gap of 400 ms or a different multi-tap key resets the count.
            case 9:
                if (tapCount == 1) return 29;
                if (tapCount == 2) return 33;
                if (tapCount == 3) return 37;
                break;
            case 10:
                if (tapCount == 1) return 30;
                if (tapCount == 2) return 34;
                if (tapCount == 3) return 38;
                break;
            case 11:
                if (tapCount == 1) return 31;
                if (tapCount == 2) return 35;
                if (tapCount == 3) return 39;
                break;
            case 12:
                if (tapCount == 1) return 32;
                if (tapCount == 2) return 36;
                if (tapCount == 3) return 40;
                break;
        }
        return 0;
    }

}
