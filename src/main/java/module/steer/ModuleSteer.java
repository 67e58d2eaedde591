/*
 * Exposes the steering-wheel key module over IPC as a single shared instance. handleCmd turns
 * numeric command codes into calls on DataSteer.sCmd after checking that enough int arguments
 * arrived. get reads single entries of the KEY_ADC and SCAN_ADC tables. register adds a callback
 * and, on request, immediately replays the current values for its update code to that callback
 * alone. Configuration loading is handed to CmdSteer when that is the active command object.
 */
package module.steer;

import android.os.RemoteException;
import android.util.Log;

import base.BaseModule;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import java.util.Arrays;

import util.SharedPreferencesUtils;
import util.Utils;

public class ModuleSteer extends BaseModule {
    private ModuleSteer() {
        mCallbackList.setDebugTag("Steer-TRAN");
        init("STEER");
    }

    /**
     * Lazily creates the one instance; synchronized so two first callers cannot each build one.
     */
    public synchronized static ModuleSteer getInstance() {
        if (null == INSTANCE)
            INSTANCE = new ModuleSteer();
        return INSTANCE;
    }

    /**
     * True only for a non-null array holding at least len values; for example {5} with len 2 is
     * rejected, so that command is silently dropped.
     */
    private boolean intsOk(int[] ints, int len) {
        return null != ints && ints.length >= len;
    }

    @Override
    public void handleCmd(int cmd, int[] ints, float[] floats, String[] strings) {
        // Logs every incoming command and its ints at error level, including codes that match no
        // case.
        Log.e("Steer","cmdCode: "+cmd +" ints: "+Arrays.toString(ints));
        switch (cmd) {
            case 0:
                if (intsOk(ints, 1)) {
                    HandlerSteer.keyPre(ints[0]);
                }
                break;
            case 1:
                if (intsOk(ints, 1)) {
                    // The key code comes from the caller, while the ADC value is the one last
                    // stored in DataSteer.sAdc rather than a value sent with the command.
                    DataSteer.sCmd.keyAdc(ints[0], DataSteer.sAdc);
                }
                break;
            case 2:
                if (intsOk(ints, 1)) {
                    DataSteer.sCmd.dectect(ints[0]);
                }
                break;
            case 3:
                // Codes 3 and 4 take no arguments and run even when ints is null.
                DataSteer.sCmd.clear();
                break;
            case 4:
                DataSteer.sCmd.save();
                break;
            case 5:
                if (intsOk(ints, 1)) {
                    DataSteer.sCmd.mcuKeyControl(ints[0]);
                }
                break;
            case 6:
                if (intsOk(ints, 2)) {
                    DataSteer.sCmd.mcuKey(ints[0], ints[1]);
                }
                break;
            case 7:
                if (intsOk(ints, 2)) {
                    DataSteer.sCmd.keyfunc(ints[0], ints[1], DataSteer.sAdc);
                }
                break;
            // Codes 8 and 9, and any code not listed, leave the switch with no action.
            case 10:
                if (intsOk(ints, 2)) {
                    DataSteer.sCmd.onClickfunc(ints[0], ints[1]);
                }
                break;
            case 11:
                if (intsOk(ints, 3)) {
                    DataSteer.sCmd.onLongClickfunc(ints[0], ints[1], ints[2]);
                }
                break;
            case 12:
                // Value 0 writes 0 to MCU code 0xc5; value 1 imports configuration only when the
                // command object is a CmdSteer; any other value does nothing.
                if (Utils.checkIndex(ints, 0)) {
                    if (ints[0] == 0) {
                        ToolkitDev.writeMcu(0xc5, 0);
                    } else if (ints[0] == 1) {
                        if (DataSteer.sCmd instanceof CmdSteer) {
                            ((CmdSteer) DataSteer.sCmd).importConfig();
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void handleUpdate(int updatecode, int[] ints, float[] floats, String[] strings) {

    }

    @Override
    public ModuleObject get(int getcode, int[] ints, float[] floats, String[] strings) throws RemoteException {
        switch (getcode) {
            case 0:
                // Index must lie in 0..49, the same range the register replay walks; out-of-range
                // or missing indexes fall through to null.
                if (intsOk(ints, 1) && ints[0] >= 0 && ints[0] < 50) {
                    return new ModuleObject(DataSteer.KEY_ADC[ints[0]]);
                }
                break;
            case 1:
                // SCAN_ADC is read for indexes 0..5 only.
                if (intsOk(ints, 1) && ints[0] >= 0 && ints[0] < 6) {
                    return new ModuleObject(DataSteer.SCAN_ADC[ints[0]]);
                }
                break;
        }
        // Unknown get codes and rejected indexes both give null, so callers cannot tell them
        // apart.
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updatecode, int update) throws RemoteException {
        // A null callback is ignored entirely. After registering, a non-zero update pushes the
        // current state to this one callback only, not to all listeners.
        if (null != callback) {
            mCallbackList.register(callback, updatecode);
            if (0 != update) {
                int[] tempInts;
                switch (updatecode) {
                    case 0:
                        tempInts = new int[1];
                        tempInts[0] = DataSteer.sKeyPre;
                        mCallbackList.updateForCallBack(callback, updatecode, tempInts);
                        break;
                    case 1:
                        // Code 1 replays the whole table as 50 separate updates, each the pair
                        // {index, value}; for example entry 3 arrives as {3, KEY_ADC[3]}.
                        for (int i = 0; i < 50; ++i) {
                            tempInts = new int[2];
                            tempInts[0] = i;
                            tempInts[1] = DataSteer.KEY_ADC[i];
                            mCallbackList.updateForCallBack(callback, updatecode, tempInts);
                        }
                        break;
                    case 2:
                        tempInts = new int[1];
                        tempInts[0] = DataSteer.sAdc;
                        mCallbackList.updateForCallBack(callback, updatecode, tempInts);
                        break;
                    case 3:
                        // Code 3 replays the six SCAN_ADC entries as {index, value} pairs.
                        for (int i = 0; i < 6; ++i) {
                            tempInts = new int[2];
                            tempInts[0] = i;
                            tempInts[1] = DataSteer.SCAN_ADC[i];
                            mCallbackList.updateForCallBack(callback, updatecode, tempInts);
                        }
                        break;
                    case 4:
                        tempInts = new int[1];
                        tempInts[0] = DataSteer.sDetect;
                        mCallbackList.updateForCallBack(callback, updatecode, tempInts);
                        break;
                    case 5:
                        tempInts = new int[1];
                        tempInts[0] = DataSteer.sMcuKeyEnable;
                        mCallbackList.updateForCallBack(callback, updatecode, tempInts);
                        break;
                }
            }
        }
    }

    @Override
    protected void loadConfigure(SharedPreferencesUtils cfg) {
        // The cfg argument is not read here; CmdSteer's syncConfig does the loading, and other
        // command objects get nothing.
        if (DataSteer.sCmd instanceof CmdSteer) {
            ((CmdSteer) DataSteer.sCmd).syncConfig();
        }
    }

    @Override
    public void unregister(IModuleCallback callback, int updatecode) throws RemoteException {
        if (null != callback) {
            mCallbackList.unregister(callback, updatecode);
        }
    }

    private static ModuleSteer INSTANCE = null;
}
