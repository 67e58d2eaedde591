/*
 * Relays driver-assistance data to registered remote callbacks. handleCmd receives each command
 * code from FinalAdas.Options. Supplier and visual distance parameters are cached and sent only
 * when they change, while result, lane line and traffic sign data pass straight through. register
 * adds a callback and, when flush is nonzero, at once replays the cached supplier or parameters to
 * it. getInstance lazily makes one shared instance.
 */
package module.adas;

import android.os.RemoteException;

import base.BaseModule;
import base.Configure;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import java.util.Arrays;

import util.SharedPreferencesUtils;
import util.Utils;

/**
 * 辅助驾驶模块产品交互
 */
public class ADASModule extends BaseModule {
    static ADASModule instance;

    public static synchronized ADASModule getInstance() {
        if (instance == null) {
            instance = new ADASModule();
        }
        return instance;
    }

    protected String mSupplier = ""; // 设备供应商
    protected int[] visualParams;    // 可视化车距参数

    public ADASModule() {
        // The debug flag comes from the module debug property with the suffix "adas", and it is
        // off by default. init then runs with the same module name.
        mCallbackList.setDebugTag("Adas-TRAN");
        mCallbackList.isDebug = Configure.Property.MODULE_DEBUG_PREFIX.
                booleanValueWithSuffix("adas", false);
        init("adas");
    }

    @Override
    protected void loadConfigure(SharedPreferencesUtils spu) {

    }

    @Override
    protected void handleCmd(int cmd, int[] ints, float[] floats, String[] strs) {
        final int options = cmd;
        switch (options) {
            case FinalAdas.Options.RESULT:
                mCallbackList.update(cmd, ints, floats, strs);
                break;
            case FinalAdas.Options.SUPPLIER:
                // A supplier is taken only when the first string is present and different, so
                // repeating the same supplier sends nothing.
                if (Utils.checkIndex(strs, 0) && !Utils.equals(mSupplier, strs[0])) {
                    mSupplier = strs[0];
                    update(cmd, mSupplier);
                }
                break;
            case FinalAdas.Options.VISUAL_PARAMS:
                // Arrays.equals treats two nulls as equal, so a null array that arrives before any
                // parameters is ignored. With {3, 5} cached, a new {3, 5} is skipped. The caller's
                // array itself is kept, not a copy.
                if (!Arrays.equals(ints, visualParams)) {
                    visualParams = ints;
                    update(cmd, visualParams, null, null);
                }
                break;
            case FinalAdas.Options.LANE_LINE:
            case FinalAdas.Options.TRAFFIC_SIGNS:
                mCallbackList.update(cmd, ints, floats, strs);
                break;
            default:
                break;
        }
    }

    @Override
    protected void handleUpdate(int cmd, int[] ints, float[] floats, String[] strs) {

    }

    @Override
    public ModuleObject get(int index, int[] ints, float[] floats, String[] strs) throws RemoteException {
        return null;
    }

    @Override
    public void register(IModuleCallback cb, int updateCode, int flush) throws RemoteException {
        super.register(cb, updateCode, flush);
        if (cb != null) {
            mCallbackList.register(cb, updateCode);
            if (flush != 0) {
                switch (updateCode) {
                    case FinalAdas.Options.SUPPLIER:
                        mCallbackList.updateForCallBack(cb, updateCode, mSupplier);
                        break;
                    case FinalAdas.Options.VISUAL_PARAMS:
                        // A callback registered before any parameters arrive gets nothing here,
                        // while the supplier is replayed even when it is still empty.
                        if (visualParams != null)
                            mCallbackList.updateForCallBack(cb, updateCode, visualParams);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void unregister(IModuleCallback cb, int updateCode) throws RemoteException {
        if (cb != null) {
            mCallbackList.unregister(cb, updateCode);
        }
    }

    public void update(int cmd, String... strs) {
        mCallbackList.update(cmd, null, null, strs);
    }
}
