/*
 * Receives numbered updates from a remote module service through a binder callback and routes each
 * to a local handler by its code. connect looks up the "syu" service, fetches remote module 0 and
 * registers this single instance for codes 0 and 2 to 10. After that, update is called with a code
 * and optional int, float and string arrays. It checks array lengths before indexing, then
 * forwards keys, touches, beeps, vehicle messages, audio focus, volume and app audio states.
 * Nested classes hold the shared focus package, pressed flag and host state, and pass focus and
 * touch events on to the audio adapter and HandlerMain.
 */
package control;

import android.os.IBinder;
import android.os.ServiceManager;
import android.text.TextUtils;
import android.util.Log;

import app.App;
import app.DataApp;

import base.Configure;

import util.ToolkitMath;
import util.ToolkitMisc;

import ui.DebugView;
import util.Utils;

import module.main.DataMain;
import module.main.HandlerMain;
import module.sound.HandlerSound;
import module.steer.HandlerSteer;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.IRemoteModule;
import com.valdetra.ipc.IRemoteToolkit;

import java.util.Arrays;

import module.sound.AudioDevice;

import bsp.support.AudioAdapterFactory;

import module.sound.DataSound;
import module.sound.EventSound;
import module.sound.ModuleSound;

import util.log.LogType;

import java.util.concurrent.atomic.AtomicInteger;

public class ServiceCallback extends IModuleCallback.Stub {
    /**
     * One shared instance is used for every registration in connect, so all codes arrive at the
     * same update method.
     */
    public static final ServiceCallback INSTANCE = new ServiceCallback();
    /**
     * Set by connect; it stays null when the service is missing or the lookup throws before the
     * assignment.
     */
    public IRemoteModule remoteModule;

    public static ServiceCallback getInstance() {
        return INSTANCE;
    }

    /**
     * Called by the remote side with a registered code, on a binder thread as Android does for
     * binder callbacks. Code 1 and codes above 10 fall to default and are ignored.
     */
    @Override
    public void update(int code, int[] ints, float[] floats, String[] strings) {
        // With the debug property set, every update is logged with all three arrays;
        // Arrays.toString prints a null array as "null".
        if (Configure.Property.DEBUG_CALLING_PID.getBoolean(false)) {
            Log.e("Bsp",
                    "  updateCode =  " + code + " " + Arrays.toString(ints) + " " + Arrays.toString(floats) + " "
                    + Arrays.toString(strings));
        }
        if (code != 0) {
            switch (code) {
                case 2:
                    // Needs two ints, which go in order to HandlerSteer.dispatchMcuKey; with fewer
                    // ints the event is dropped.
                    if (hasInts(ints, 2)) {
                        HandlerSteer.dispatchMcuKey(ints[0], ints[1]);
                    }
                    return;
                case 3:
                    if (hasStrings(strings, 1)) {
                        TextUtils.isEmpty(strings[0]);
                        return;
                    }
                    break;
                case 4:
                    break;
                case 5:
                    // With two ints and two floats, an ints[1] of 0 sends a touch at (floats[0],
                    // floats[1]) with action ints[0]; any other ints[1] only clears the session's
                    // pressed flag if it was set. With two ints but fewer than two floats nothing
                    // happens, and with exactly one int and two floats the touch is sent.
                    if (hasInts(ints, 2)) {
                        if (floats != null && floats.length >= 2) {
                            if (ints[1] == 0) {
                                EventRouter.onTouch(ints[0], floats[0], floats[1]);
                                return;
                            }
                            if (HostSession.getInstance().isPressed()) {
                                HostSession.getInstance().setPressed(false);
                                return;
                            }
                        }
                        return;
                    }
                    if (hasInts(ints, 1) && floats != null && floats.length >= 2) {
                        EventRouter.onTouch(ints[0], floats[0], floats[1]);
                    }
                    return;
                case 6:
                    // A beep needs the property enabled, the sound command to be an AudioDevice,
                    // and both sMcuOn and sAccOn equal to 1.
                    if (Configure.Property.BUTTON_SOUND_EFFECT_HANDLE.getBoolean(false)
                            && DataSound.sCmd instanceof AudioDevice
                            && DataMain.sMcuOn == 1 && DataMain.sAccOn == 1) {
                        ((AudioDevice) DataSound.sCmd).beep(false);
                    }
                    return;
                case 7:
                    if (ToolkitMisc.intsOk(ints, 1)) {
                        // An ints[0] of 20 with three ints goes to sendExtended; otherwise two
                        // ints go to send. For example, {20, 5, 1} calls sendExtended(5, 1), while
                        // {20, 5} calls send(20, 5).
                        if (ints[0] == 20 && ToolkitMisc.intsOk(ints, 3)) {
                            VehicleBridge.getInstance().sendExtended(ints[1], ints[2]);
                            return;
                        }
                        if (ToolkitMisc.intsOk(ints, 2)) {
                            VehicleBridge.getInstance().send(ints[0], ints[1]);
                            return;
                        }
                    }
                    return;
                case 8:
                    {
                        Log.e("focus", "FOUCS packageName = " + (hasStrings(strings, 1) ? strings[0] : null)
                                + " ints = " + Arrays.toString(ints));
                        // valid needs two ints and a non-null first string. accepted is false only
                        // for a valid update whose package starts with the fixed prefix and whose
                        // ints[1] is 0 or less; for example, ints {1, 0} from such a package is
                        // rejected. Updates that are not valid are logged above, and nothing else
                        // happens to them.
                        boolean valid = hasInts(ints, 2) && hasStrings(strings, 1) && strings[0] != null;
                        boolean accepted = !(valid && strings[0].startsWith("com.papagoinc") && ints[1] <= 0);
                        // The focus package is tracked only when ints[1] is 1. An ints[0] of 1
                        // makes the package the focus if it is not already, and 0 clears the focus
                        // to "" only when this package holds it, so a loss reported by another
                        // package leaves the focus alone.
                        if (valid && accepted && ints[1] == 1) {
                            HostSession session = HostSession.getInstance();
                            String focusPackage = session.getFocusPackage();
                            if (ints[0] == 1 && !ToolkitMisc.strEqual(strings[0], focusPackage)) {
                                session.setFocusPackage(strings[0]);
                            } else if (ints[0] == 0 && ToolkitMisc.strEqual(strings[0], focusPackage)) {
                                session.setFocusPackage("");
                            }
                        }
                        // The adapter gets the focus flag, ints[1] and ints[2] only for one fixed
                        // package, with at least three ints and the mix property on.
                        if (valid && accepted && hasInts(ints, 3) && ToolkitMisc.strEqual(strings[0], "net.easyconn")
                                && Configure.Property.EASY_CONN_MIX.getBoolean(false)) {
                            EventRouter.onEasyConnFocus(strings[0], ints[0] == 1, ints[1], ints[2]);
                        }
                        if (valid && accepted) {
                            DebugView.getInstance().msg(LogType.AUDIO_FOUCS,
                                    "Audio FOUCS packageName = " + strings[0] + " state = " + ints[0]);
                            EventRouter.onAudioFocus(strings[0], ints[0] == 1);
                            // Packages listed in AUDIO_FIX_OBJS also get an audio state update
                            // with ints[0] as the state.
                            if (DataApp.AUDIO_FIX_OBJS.containsKey(strings[0])) {
                                EventRouter.onAppAudioState(code, strings[0], ints[0]);
                                return;
                            }
                        }
                        return;
                    }
                case 9:
                    if (ToolkitMisc.intsOk(ints, 1)) {
                        VolumeControl.prepare();
                        // The incoming level is scaled by 36/100 with integer division and then
                        // clamped to 0..sVolSrcMax: 50 gives 18, 99 gives 35 and 100 gives 36
                        // before the clamp.
                        VolumeControl.setVolume(ToolkitMath.clamp(ints[0] * 36 / 100, 0, DataSound.sVolSrcMax));
                    }
                    return;
                case 10:
                    // With restart enabled and source 1 active, sourceSwitch drops to 0 and goes
                    // back to 1 after 500 ms, holding the calling thread for that time.
                    if (Features.shouldRestartSource() && HostState.currentSource == 1) {
                        HostState.sourceSwitch.set(0);
                        Utils.sleep(500L);
                        HostState.sourceSwitch.set(1);
                    }
                    return;
                default:
                    return;
            }
            // Codes 3 and 4: vehicle start state.
            if (strings != null && strings.length > 0) {
                // During boot (stage 0 with a boot pending), only the vehicleStarted field is
                // written; otherwise setVehicleStarted is used. Either way, "vehicle_start" gives
                // 1 and any other first string gives 0.
                if (HostState.bootStage == 0 && HostState.bootPending) {
                    if ("vehicle_start".equals(strings[0])) {
                        HostControl.vehicleStarted = 1;
                    } else {
                        HostControl.vehicleStarted = 0;
                    }
                } else if ("vehicle_start".equals(strings[0])) {
                    HostControl.setVehicleStarted(1);
                } else {
                    HostControl.setVehicleStarted(0);
                }
            }
        } else {
            // external needs at least two strings and a first string other than this app's package
            // name. The && stops before strings[0] is read when there are fewer strings.
            boolean external = hasStrings(strings, 2)
                    && !ToolkitMisc.strEqual(App.getInstance().getPackageName(), strings[0]);
            boolean report;
            // In one mode a fixed package is left out; otherwise any first string containing a
            // fixed path fragment is. The monitor gets the whole array.
            if (Features.isZlinkMode()) {
                report = external && !ToolkitMisc.strEqual("com.zjinnova.zlink", strings[0]);
            } else {
                report = external && !strings[0].contains("bin/blink");
            }
            Log.e("AA", "==============>>> updateAudioState : " + report + " strs: " + Arrays.toString(strings));
            if (report) {
                AudioStateMonitor.listener.onStateChanged(strings);
            }
            // Needs two non-null strings. Ignored packages stop here; "play" maps to state 1, and
            // any other second string, such as "pause", maps to 0.
            if (hasStrings(strings, 2) && strings[0] != null && strings[1] != null) {
                if (ModuleSound.getInstance().isIgnored(strings[0])) {
                    return;
                }
                if ("play".equals(strings[1])) {
                    EventRouter.onAppAudioState(code, strings[0], 1);
                } else {
                    EventRouter.onAppAudioState(code, strings[0], 0);
                }
            }
        }
    }

    /**
     * A null array counts as having too few elements, so callers can index after a true result.
     */
    public final boolean hasInts(int[] ints, int count) {
        return ints != null && ints.length >= count;
    }

    public void connect() {
        // Without the service nothing is registered and remoteModule stays null. A throw during
        // registration skips the remaining registrations, and nothing undoes those already made.
        IBinder service = ServiceManager.getService("syu");
        if (service != null) {
            try {
                remoteModule = IRemoteToolkit.Stub.asInterface(service).getRemoteModule(0);
                remoteModule.register(this, 0, 0);
                remoteModule.register(this, 2, 0);
                remoteModule.register(this, 3, 0);
                // Code 4 is the only one registered with 1 as the third argument; code 6 is
                // registered last.
                remoteModule.register(this, 4, 1);
                remoteModule.register(this, 5, 0);
                remoteModule.register(this, 7, 0);
                remoteModule.register(this, 8, 0);
                remoteModule.register(this, 9, 0);
                remoteModule.register(this, 10, 0);
                remoteModule.register(this, 6, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same null-safe length check as hasInts, for the string array.
     */
    public final boolean hasStrings(String[] strings, int count) {
        return strings != null && strings.length >= count;
    }

    // No file of the tree holds this; written from its callers. Its four calls have the signatures of
    // app.audio.AudioFocusManager's onTouchEvent, updateAudioUsage, onAudioFocusChanged and
    // onAudioStatusChanged, whose built copy is the audio adapter of bsp.support; a touch goes on as
    // onTouchEvent begins, to HandlerMain.touch.
    static class EventRouter {
        /**
         * The floats are cast to int, which truncates toward zero, so 12.7 becomes 12 and -0.5
         * becomes 0.
         */
        static void onTouch(int action, float x, float y) {
            HandlerMain.touch(action, (int) x, (int) y);
        }

        static void onEasyConnFocus(String pkg, boolean focus, int stream, int usage) {
            AudioAdapterFactory.mFactory.mAdapter.androidAudioFocus(pkg, focus, stream, usage);
        }

        static void onAudioFocus(String pkg, boolean focus) {
            AudioAdapterFactory.mFactory.mAdapter.audioFocus(pkg, focus);
        }

        /**
         * The code argument is not passed on; only the package and the state reach the adapter.
         */
        static void onAppAudioState(int code, String pkg, int state) {
            AudioAdapterFactory.mFactory.mAdapter.androidAudioStatus(pkg, state);
        }
    }

    // No file of the tree holds these; written from their callers.
    static class HostSession {
        static final HostSession INSTANCE = new HostSession();
        /**
         * Starts as "", the same value case 8 writes when the focus is cleared.
         */
        String focusPackage = "";
        /**
         * Cleared by case 5 when a touch update with a non-zero ints[1] arrives while it is set.
         */
        boolean pressed;
        static HostSession getInstance() { return INSTANCE; }
        String getFocusPackage() { return focusPackage; }
        void setFocusPackage(String pkg) { focusPackage = pkg; }
        boolean isPressed() { return pressed; }
        void setPressed(boolean pressed) { this.pressed = pressed; }
    }

    static class HostState {
        static int currentSource, bootStage;
        static boolean bootPending;
        /**
         * Atomic, so writes from the callback thread are seen by readers on other threads.
         */
        static final AtomicInteger sourceSwitch = new AtomicInteger();
    }

    static class HostControl {
        static int vehicleStarted;
        static void setVehicleStarted(int started) { vehicleStarted = started; }
    }

    static class Features {
        /**
         * Both return false as written, so code 10 never toggles the source and code 0 always uses
         * the path-fragment filter.
         */
        static boolean shouldRestartSource() { return false; }
        static boolean isZlinkMode() { return false; }
    }

    static class VehicleBridge {
        static final VehicleBridge INSTANCE = new VehicleBridge();
        static VehicleBridge getInstance() { return INSTANCE; }
        void send(int type, int value) { }
        void sendExtended(int type, int value) { }
    }

    // An app's {package, state} goes to EventSound.NE_PACKAGE_AUDIO, where ZLink and CarplayChipHandler announce theirs.
    static class AudioStateMonitor {
        static final AudioStateMonitor listener = new AudioStateMonitor();
        void onStateChanged(String[] states) { EventSound.NE_PACKAGE_AUDIO.onNotify(states); }
    }

    // The level is a source volume in 0..DataSound.sVolSrcMax, which HandlerSound.volSrcCmd sets.
    static class VolumeControl {
        static void prepare() { }
        /**
         * prepare does nothing, so setVolume alone applies the level.
         */
        static void setVolume(int volume) { HandlerSound.volSrcCmd(volume); }
    }
}
