/*
 * Pushes tuner settings into the static CanDriver state and out to clients. Each setter stores a
 * value only when it differs from the current one, then forwards it through sendRaw under a fixed
 * index: 0 for tvType and 1 to 6 for the params. TvService uses the same indices for callback
 * registrations. Repeated equal values therefore produce no traffic. setModule swaps the active
 * TvModule, and setTvType also toggles the tv package and reports the change to MainControl.
 */
package app.tuner;

import android.util.Log;

import app.cache.store.BaseTables;
import app.control2.CameraModeHelper;
import app.core.AppConfig;
import app.core.SystemController;
import app.ipc.Request;
import app.settings.MainControl;
import app.settings.MainController;
import app.util.ModuleCallbackList;
import base.CommandService;
import module.tv.TvStore;

public class TvManager {
    public static void setParam6(int value) {
        // Equal values return early; this guard is what keeps sendRaw from re-sending unchanged
        // settings.
        if (CanDriver.param6 != value) {
            CanDriver.param6 = value;
            sendRaw(6, value);
        }

    }

    public static void setParam2(int value) {
        if (CanDriver.param2 != value) {
            CanDriver.param2 = value;
            sendRaw(2, value);
        }

    }

    public static void setParam4(int value) {
        if (CanDriver.param4 != value) {
            CanDriver.param4 = value;
            sendRaw(4, value);
        }

    }

    public static void setParam3(int value) {
        if (CanDriver.param3 != value) {
            CanDriver.param3 = value;
            sendRaw(3, value);
            // Unlike the other params, a change here also runs every runnable queued on signalA,
            // after the update has been dispatched.
            TvSignals.signalA.runAll();
        }

    }

    public static void setParam1(int value) {
        if (CanDriver.param1 != value) {
            CanDriver.param1 = value;
            sendRaw(1, value);
        }

    }

    public static void setModule(int module) {
        if (CanDriver.moduleId != module) {
            Log.e("tv", ">>>>>>>>>>>>>>    moduleId: " + module);
            CanDriver.moduleId = module;
            // CanDriver.module must already hold a module, because the old one is stopped before
            // its replacement is built and started.
            CanDriver.module.stop();
            switch (module) {
                case 1:
                    CanDriver.module = new TvModuleA();
                    break;
                case 2:
                    CanDriver.module = new TvModuleB();
                    break;
                case 3:
                    CanDriver.module = new TvModuleC();
                    break;
                // Any id outside 1 to 3, including 0 or a negative, installs the null module
                // instead of failing.
                default:
                    CanDriver.module = new TvModule.NullTvModule();
            }

            CanDriver.module.start();
        }
    }

    public static void setParam5(int value) {
        if (CanDriver.param5 != value) {
            CanDriver.param5 = value;
            sendRaw(5, value);
        }

    }

    public static void setTvType(int type) {
        if (CanDriver.tvType != type) {
            CanDriver.tvType = type;
            sendRaw(0, type);
            TvSignals.signalA.runAll();
            // In debug mode the type is also stored under the TvStore.TYPE ordinal, the index
            // onSessionReady looks up in prefs.
            if (BaseTables.debugMode) {
                CommandService service = TvService.getInstance();
                if (service != null) {
                    service.setOption(TvStore.TYPE.ordinal(), type);
                }
            }

            int back;
            // The package is enabled only for a positive type outside camera mode 5. For example,
            // type 2 gives 1, while type 2 in mode 5, or type 0, gives 0.
            if (!CameraModeHelper.isMode5() && type > 0) {
                back = 1;
            } else {
                back = 0;
            }

            SystemController.setAppEnabled(AppConfig.tvPackage, back);
            // Any nonzero type reports 1, even a negative one, while the enable flag above needs a
            // positive type. For example, type -1 reports 1 but disables the package.
            MainControl.append(39, type == 0 ? 0 : 1, AppConfig.tvPackage);
        }

    }

    public static void notifyTarget(Request target) {
        // Nothing is queued for a null target or while no positive tv type is set.
        if (target != null && CanDriver.tvType > 0) {
            ModuleCallbackList callbacks = MainController.getInstance().getCallbacks();
            if (callbacks != null) {
                callbacks.enqueueIntString(target, 39, 1, AppConfig.tvPackage);
            }

        }
    }

    /**
     * Values go out as ints only, with no float or string payload. They are dropped if no service
     * instance is returned.
     */
    public static void sendRaw(int index, int... values) {
        CommandService service = TvService.getInstance();
        if (service != null) {
            service.dispatchUpdate(index, values, (float[])null, (String[])null);
        }

    }
}
