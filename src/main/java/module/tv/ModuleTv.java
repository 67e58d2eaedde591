/*
 * Exposes the TV module over IPC as a lazily created singleton. UI commands arrive in handleCmd
 * and go to whatever command object DataTv.sCmd holds at that moment. Queries in get read DataTv
 * directly, and register adds a callback that can receive the current value for its code straight
 * away. loadConfigure restores the saved TV type at startup through both the command object and
 * HandlerTv. HandlerTv's setters then push later changes back out through this module's update.
 */
package module.tv;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.util.Log;

import base.BaseModule;
import base.Configure;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import util.SharedPreferencesUtils;

public class ModuleTv extends BaseModule {

    @Override
    protected void loadConfigure(SharedPreferencesUtils SP) {
        // The system property only supplies the default, which is used when nothing is saved under
        // the TvStore.TYPE slot.
        int def = SystemProperties.getInt("syu.tv.type", DataTv.TV_TYPE_DEF);
        int type = SP.getInt(TvStore.TYPE.ordinal(), def);
        Log.e("tv", "==================>>>> tv def == " + def);
        // The command object is told the type every time. HandlerTv.tvType runs only on a real
        // change, so its storage, app-enable and broadcast steps are not repeated.
        DataTv.sCmd.tvType(type);
        if (type != DataTv.sTvType) {
            HandlerTv.tvType(type);
        }
    }

    @Override
    protected void handleUpdate(int commendID, int[] intVals, float[] floatVals, String[] strVals) {

    }

    /**
     * True when at least nums ints are present; null or short arrays fail, so a command is skipped
     * instead of throwing.
     */
    private boolean intsOk(int[] ints, int nums){
        return ints != null && ints.length >= nums;
    }

    /**
     * Codes 0–10 map one to one onto DataTv.sCmd calls. A command that needs arguments is ignored
     * when too few ints arrive: for example, code 7 with two ints does nothing because touch needs
     * three. Unknown codes are ignored.
     */
    @Override
    protected void handleCmd(int commendID, int[] intVals, float[] floatVals, String[] strVals) {
        int value = 0;
        switch (commendID) {
            case 0:
                DataTv.sCmd.prevChannel();
                break;
            case 1:
                DataTv.sCmd.nextChannel();
                break;
            case 2:
                DataTv.sCmd.freqUp();
                break;
            case 3:
                DataTv.sCmd.freqDown();
                break;
            case 4:
                if(intsOk(intVals, 1)) {
                    value = intVals[0];
                    Log.e("tv", "----------  >>>UI SET  TV TYPE : " + value);
                    DataTv.sCmd.tvType(value);
                }
                break;
            case 5:
                DataTv.sCmd.search();
                break;
            case 6:
                DataTv.sCmd.format();
                break;
            case 7:
                if(intsOk(intVals, 3)) {
                    DataTv.sCmd.touch(intVals[0], intVals[1], intVals[2]);
                }
                break;
            case 8:
                if(intsOk(intVals, 1)) {
                    DataTv.sCmd.key(intVals[0]);
                }
                break;
            case 9:
                if(intsOk(intVals, 1)) {
                    DataTv.sCmd.area(intVals[0]);
                }
                break;
            case 10:
                if(intsOk(intVals, 1)) {
                    DataTv.sCmd.channel(intVals[0]);
                }
                break;
            default:
                break;

        }
    }

    /**
     * Code 0 returns the stored frequency for the channel index in intVals[0], and code 1 returns
     * the current TV type. Missing ints, an index outside 0–255, or any other code return null.
     */
    @Override
    public ModuleObject get(int commendID, int[] intVals, float[] floatVals, String[] strVals)
            throws RemoteException {
        ModuleObject mObject = null;
        switch (commendID) {
            case 0:
                if(intsOk(intVals, 1) && intVals[0] >= 0 && intVals[0] < DataTv.CHANNEL_FREQ.length) {
                    mObject = new ModuleObject(DataTv.CHANNEL_FREQ[intVals[0]]);
                }
                break;
            case 1:
                mObject = new ModuleObject(DataTv.sTvType);
                break;

            default:
                break;

        }
        return mObject;
    }

    /** send data to ui */
    @Override
    public void register(IModuleCallback callBack, int updateCode, int bRightNow) throws RemoteException {
        // Registers the callback for updateCode. When bRightNow is nonzero, codes 0–6 also get
        // their current value at once, so a new listener starts in sync; for example, code 2 sends
        // sChannel immediately. Other codes are registered without an immediate value.
        if(callBack == null) {
            return ;
        }
        mCallbackList.register(callBack, updateCode);
        if(bRightNow == 0) {
            return ;
        }
        switch (updateCode) {
            case 0:
                mCallbackList.updateForCallBack(callBack, updateCode, new int[]{DataTv.sTvType});
                break;
            case 1:
                mCallbackList.updateForCallBack(callBack, updateCode, new int[]{DataTv.sFreq});
                break;
            case 2:
                mCallbackList.updateForCallBack(callBack, updateCode, new int[]{DataTv.sChannel});
                break;
            case 3:
                mCallbackList.updateForCallBack(callBack, updateCode, new int[]{DataTv.sFormat});
                break;
            case 4:
                mCallbackList.updateForCallBack(callBack, updateCode, new int[]{DataTv.sChannelCnt});
                break;
            case 5:
                mCallbackList.updateForCallBack(callBack, updateCode, new int[]{DataTv.sSearchState});
                break;
            case 6:
                mCallbackList.updateForCallBack(callBack, updateCode, new int[]{DataTv.sArea});
                break;
            default:
                break;

        }
    }

    @Override
    public void unregister(IModuleCallback callback, int updateCode) throws RemoteException {
        if(callback == null) {
            return ;
        }
        mCallbackList.unregister(callback, updateCode);
    }

    private static ModuleTv INSTANCE = null;
    /**
     * 获取ModuleTv唯一实例
     * @return 单例
     */
    public static synchronized ModuleTv getInstnace() {
        // Synchronized lazy creation gives concurrent first callers a single shared instance,
        // which is never reset here.
        if (INSTANCE == null) {
            INSTANCE = new ModuleTv();
        }
        return INSTANCE;
    }

    /**
     * The callback list's debug tag and flag are set before init("TV") runs; the flag stays false
     * when the tv debug property is absent.
     */
    private ModuleTv() {
        mCallbackList.setDebugTag("Tv-TRAN");
        mCallbackList.isDebug = Configure.Property.MODULE_DEBUG_PREFIX.booleanValueWithSuffix("tv", false);

        init("TV");
    }

}
