/*
 * Runs the TV command session. It turns client commands into calls on the active CanDriver.module
 * and answers state queries and callback registrations from CanDriver's static fields. At session
 * start it restores the saved tv type, falling back to a system property, and passes any change to
 * TvManager. Callback indices 0 to 6 map to tvType and param1 to param6, matching the indices
 * TvManager.sendRaw dispatches.
 */
package app.tuner;

import android.os.SystemProperties;
import android.util.Log;

import app.ipc.ModuleData;
import app.ipc.Request;
import app.util.PrefsWorker;
import base.CommandService;
import module.tv.TvStore;

public class TvService extends CommandService {
    public static TvService instance;

    public TvService() {
        CanUpManager.setTag("Tv-TRAN");
        CanUpManager.enabled = false;
        this.startSession("TV");
    }

    /**
     * Lazy singleton; the synchronized method keeps concurrent first calls from building two
     * instances.
     */
    public static synchronized TvService getInstance() {
        if (instance == null) {
            instance = new TvService();
        }

        return instance;
    }

    /**
     * A null array counts as too short, so commands with missing arguments are skipped instead of
     * throwing.
     */
    public final boolean hasEnoughArgs(int[] args, int count) {
        return args != null && args.length >= count;
    }

    /**
     * @param command 命令
     * @param args 参数集
     * @param floats 浮点数
     * @param strings 字符串
     */
    @Override
    public void onCommand(int command, int[] args, float[] floats, String[] strings) {
        // Commands 0 to 3, 5 and 6 take no arguments. Commands 4 and 8 to 10 need one int and
        // command 7 needs three. Unknown commands are ignored.
        switch (command) {
            case 0:
                CanDriver.module.sendCode129();
                break;

            case 1:
                CanDriver.module.sendCode128();
                break;

            case 2:
                CanDriver.module.sendCode17();
                break;

            case 3:
                CanDriver.module.sendCode16();
                break;

            case 4:
                if (hasEnoughArgs(args, 1)) {
                    Log.e("tv","----------  >>>UI SET  TV TYPE : " + args[0]);
                    CanDriver.module.setAspectMode(args[0]);
                }
                break;

            case 5:
                CanDriver.module.sendCode2();
                break;
            case 6:
                CanDriver.module.sendCode11();
                break;

            case 7: {
                if (hasEnoughArgs(args, 3)) {
                    CanDriver.module.setRegion(args[0], args[1], args[2]);
                }
                break;
            }
            case 8: {
                if (hasEnoughArgs(args, 1)) {
                    CanDriver.module.selectMode(args[0]);
                }
                break;
            }
            case 9: {
                if (hasEnoughArgs(args, 1)) {
                    CanDriver.module.setState(args[0]);
                }
                break;
            }
            case 10: {
                if (hasEnoughArgs(args, 1)) {
                    CanDriver.module.setVolume(args[0]);
                }
                break;
            }
        }
    }

    @Override
    public void onNotify(int command, int[] args, float[] floats, String[] strings) {
    }

    @Override
    public void onSessionReady(PrefsWorker prefs) {
        // The system property supplies the default, or 0 if it is unset, and a stored preference
        // overrides it. For example, a property of 2 with nothing stored gives val 2.
        int defaultType = SystemProperties.getInt("syu.tv.type", 0);

        int val = prefs.getInt(TvStore.TYPE.ordinal(), defaultType);
        Log.e("tv","==================>>>> tv def == " + defaultType);


        // Aspect mode is applied on every session start, even when the type is unchanged.
        CanDriver.module.setAspectMode(val);

        // setTvType runs only on a real change. That call also updates the tv package state and
        // runs the signalA queue.
        if (val != CanDriver.tvType) {
            TvManager.setTvType(val);
        }
    }

    @Override
    public ModuleData queryState(int command, int[] request, float[] floats, String[] strings) {
        switch (command) {
            case 0:
                // The index must lie within CanDriver.values. A missing or out-of-range index
                // falls through to the null result, as does any unknown command.
                if (this.hasEnoughArgs(request, 1) && request[0] >= 0 && request[0] < CanDriver.values.length) {
                    return new ModuleData(CanDriver.values[request[0]]);
                }
                break;
            case 1:
                return new ModuleData(CanDriver.tvType);
        }

        return null;
    }

    /**
     * Plain registration uses setCallback, while the masked variant below uses addCallback; both
     * ignore a null request.
     */
    @Override
    public void registerCallback(Request request, int index) {
        if (request != null) {
            CanUpManager.setCallback(request, index);
        }
    }

    @Override
    public void registerCallbackWithMask(Request request, int index, int sendNow) {
        if (request != null) {
            CanUpManager.addCallback(request, index);
            // A nonzero sendNow pushes the current value at once. Indices other than 0 to 6 are
            // registered but get no immediate value.
            if (sendNow != 0) {
                switch (index) {
                    case 0:
                        CanUpManager.sendValue(request, index, CanDriver.tvType);
                        break;
                    case 1:
                        CanUpManager.sendValue(request, index, CanDriver.param1);
                        break;
                    case 2:
                        CanUpManager.sendValue(request, index, CanDriver.param2);
                        break;
                    case 3:
                        CanUpManager.sendValue(request, index, CanDriver.param3);
                        break;
                    case 4:
                        CanUpManager.sendValue(request, index, CanDriver.param4);
                        break;
                    case 5:
                        CanUpManager.sendValue(request, index, CanDriver.param5);
                        break;
                    case 6:
                        CanUpManager.sendValue(request, index, CanDriver.param6);
                }
            }
        }

    }
}
