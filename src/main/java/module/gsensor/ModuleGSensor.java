/*
 * A single shared IPC endpoint for the G-sensor module that routes numbered commands and manages
 * listener registration. Commands carry one int and go to HandlerGSensor or DataGSensor.sCmd.
 * Callbacks are kept in the shared DataGSensor.CB_LIST, and each code a callback registers for is
 * marked in DataGSensor.MCLS. When asked, a new listener is sent the current DataGSensor value for
 * its code straight away. No queries are answered: get returns null.
 */
package module.gsensor;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.IRemoteModule;
import com.valdetra.ipc.ModuleObject;

import util.ModuleCallbackList;
import util.ToolkitMisc;

/**
 * The module of G-Sensor.
 */
public class ModuleGSensor extends IRemoteModule.Stub {

    /**
     * Created on the first call to me(); every later call returns this same object.
     */
    private static ModuleGSensor me;

    private ModuleGSensor() {

    }

    /**
     * get the instance of ModuleGSensor
     * 
     * @return the instance of ModuleGSensor
     */
    public static synchronized ModuleGSensor me() {
        // Builds the instance on first use only; because the whole method is synchronized,
        // concurrent first calls still produce one object.
        if (me == null) {
            synchronized (ModuleGSensor.class) {
                if (me == null) {
                    me = new ModuleGSensor();
                }
            }
        }
        return me;
    }

    @Override
    public void cmd(int cmd, int[] ints, float[] flts, String[] strs) throws RemoteException {
        // Each known code reads ints[0] only after ToolkitMisc.intsOk(ints, 1) accepts the array;
        // flts and strs are ignored, and codes other than 0 to 6 do nothing because there is no
        // default case.
        switch (cmd) {
            case 0:
                if (ToolkitMisc.intsOk(ints, 1)) {
                    // Code 0 goes to HandlerGSensor, while codes 1 to 6 each call one method on
                    // DataGSensor.sCmd with the same single int.
                    HandlerGSensor.startRecordCmd(ints[0]);
                }
                break;
            case 1:
                if (ToolkitMisc.intsOk(ints, 1)) {
                    DataGSensor.sCmd.on(ints[0]);
                }
                break;
            case 2:
                if (ToolkitMisc.intsOk(ints, 1)) {
                    DataGSensor.sCmd.sensitivityWork(ints[0]);
                }
                break;
            case 3:
                if (ToolkitMisc.intsOk(ints, 1)) {
                    DataGSensor.sCmd.sensitivityStandby(ints[0]);
                }
                break;
            case 4:
                if (ToolkitMisc.intsOk(ints, 1)) {
                    DataGSensor.sCmd.standbyRecordTime(ints[0]);
                }
                break;
            case 5:
                if (ToolkitMisc.intsOk(ints, 1)) {
                    DataGSensor.sCmd.standbyCollisionScreenOn(ints[0]);
                }
                break;
            case 6:
                if (ToolkitMisc.intsOk(ints, 1)) {
                    DataGSensor.sCmd.sleep30SCollisionRecord(ints[0]);
                }
                break;
        }
    }

    @Override
    public ModuleObject get(int get, int[] ints, float[] flts, String[] strs) throws RemoteException {
        // Nothing can be queried through this module; every call returns null whatever the
        // arguments.
        return null;
    }

    @Override
    public void register(IModuleCallback cb, int what, int update) throws RemoteException {
        // A null callback is ignored completely, so it is neither registered nor sent an immediate
        // update.
        if (cb != null) {
            // Codes outside 0 to 19 skip registration; the update switch below still runs for
            // them, but it has no case for them, so nothing is sent.
            if (what >= 0 && what < 20) {
                // The first registration for a code marks its MCLS slot by storing CB_LIST there;
                // the second check inside synchronized(this) stops two concurrent first
                // registrations from both writing it. unregister relies on this mark.
                if (DataGSensor.MCLS[what] == null) {
                    synchronized (this) {
                        if (DataGSensor.MCLS[what] == null) {
                            DataGSensor.MCLS[what] = DataGSensor.CB_LIST;
                        }
                    }
                }
                ModuleCallbackList.register(DataGSensor.CB_LIST, cb, what);
            }
            // A nonzero update sends the current value at once. Codes 0 and 3 to 8 wrap one int in
            // a one-element array, codes 9 to 15 pass the DataGSensor field as it is, and 1, 2 and
            // 16 to 19 send nothing. For example, what=4 with update=1 registers the callback and
            // sends {sSensitivityWork}.
            if (update != 0) {
                switch (what) {
                    case 0:
                        ModuleCallbackList.update(cb, what, new int[] {
                            DataGSensor.sExistGSensor
                        });
                        break;
                    case 3:
                        ModuleCallbackList.update(cb, what, new int[] {
                            DataGSensor.sOn
                        });
                        break;
                    case 4:
                        ModuleCallbackList.update(cb, what, new int[] {
                            DataGSensor.sSensitivityWork
                        });
                        break;
                    case 5:
                        ModuleCallbackList.update(cb, what, new int[] {
                            DataGSensor.sSensitivityStandby
                        });
                        break;
                    case 6:
                        ModuleCallbackList.update(cb, what, new int[] {
                            DataGSensor.sStandbyRecordTime
                        });
                        break;
                    case 7:
                        ModuleCallbackList.update(cb, what, new int[] {
                            DataGSensor.sStandbyCollisionScreenOn
                        });
                        break;
                    case 8:
                        ModuleCallbackList.update(cb, what, new int[] {
                            DataGSensor.sSleep30SCollisionRecord
                        });
                        break;
                    case 9:
                        ModuleCallbackList.update(cb, what, DataGSensor.sAltitude);
                        break;
                    case 10:
                        ModuleCallbackList.update(cb, what, DataGSensor.sHeight);
                        break;
                    case 11:
                        ModuleCallbackList.update(cb, what, DataGSensor.sTemperature);
                        break;
                    case 12:
                        ModuleCallbackList.update(cb, what, DataGSensor.sCompassX);
                        break;
                    case 13:
                        ModuleCallbackList.update(cb, what, DataGSensor.sCompassY);
                        break;
                    case 14:
                        ModuleCallbackList.update(cb, what, DataGSensor.sCompassZ);
                        break;
                    case 15:
                        ModuleCallbackList.update(cb, what, DataGSensor.sCompassAngle);
                        break;
                }
            }
        }
    }

    @Override
    public void unregister(IModuleCallback cb, int what) throws RemoteException {
        // Removal only happens for a non-null callback with a code in 0 to 19 whose slot was
        // marked by an earlier register; in any other case the call has no effect.
        if (cb != null && what >= 0 && what < 20
                && DataGSensor.MCLS[what] != null) {
            ModuleCallbackList.unregister(DataGSensor.CB_LIST, cb, what);
        }
    }

}
