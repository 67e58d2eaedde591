/*
 * Runs the radio module as a single shared CommandService that turns integer command codes into
 * calls on the current backend held in TimeState. onCommand checks how many int arguments each
 * code needs before dispatching, and routes a few codes to RadioCommands or VolumeControl instead
 * of the backend. registerCallbackWithMask registers a listener and, unless the mask is zero,
 * sends it the current value of the requested item. The backend gets the first chance to answer;
 * otherwise the value comes from TimeState fields. onCommand dereferences TimeState.backend
 * without a null check, so a backend must be set before commands arrive.
 */
package app.radio2;

import android.util.Log;

import java.util.Arrays;

import base.CommandService;

import core.VolumeControl;

import app.ipc.ModuleData;
import app.ipc.Request;

import app.util.ModuleCallbackList;
import app.util.PrefsWorker;
import app.util.SystemUtil;

public class RadioService extends CommandService {
    /**
     * Holds the shared instance, created lazily by getInstance.
     */
    public static RadioService instance;

    /**
     * The method lock and the inner block both lock RadioService.class, so the nested block
     * re-enters the same monitor and callers that go through here share one instance.
     */
    public static synchronized RadioService getInstance() {
        RadioService radioService;
        synchronized (RadioService.class) {
            if (instance == null) {
                instance = new RadioService();
            }
            radioService = instance;
        }
        return radioService;
    }

    public RadioService() {
        // registry is inherited from CommandService; this tags its output and turns its debug flag
        // off.
        this.registry.setTag("Radio-TRAN");
        this.registry.debug = false;
    }

    @Override
    public void onNotify(int i, int[] iArr, float[] fArr, String[] strArr) {
    }

    @Override
    public void onSessionReady(PrefsWorker prefsWorker) {
    }

    @Override
    public void onCommand(int i, int[] iArr, float[] fArr, String[] strArr) {
        // Logs every command code with its int arguments at error level, before any dispatch.
        Log.e("radio", "00 >>>>>>>>>>>>>>    cmd :  " + i + "  " + Arrays.toString(iArr));
        // Runs for every command code, including ones that are then ignored: while the FM adapter
        // is the backend and the property reads true, any command first resets it to "false".
        if ((TimeState.backend instanceof FmRadioAdapter) && SystemUtil.getBooleanProperty("sys.syu.radio.ta", false)) {
            SystemUtil.setSystemProperty("sys.syu.radio.ta", "false");
        }
        // Codes 0 and 1 stop and start searching; code 2, codes 28 to 31 and codes above 34 reach
        // no handler and do nothing.
        if (i == 0) {
            TimeState.backend.stopSearch();
        } else if (i != 1) {
            switch (i) {
                case 3:
                    TimeState.backend.seekUp();
                    return;
                case 4:
                    TimeState.backend.seekDown();
                    return;
                case 5:
                    TimeState.backend.tuneDown();
                    return;
                case 6:
                    TimeState.backend.tuneUp();
                    return;
                case 7:
                    // Commands without enough ints are dropped silently; for example a null or
                    // empty array for code 7 leaves the channel index unchanged.
                    if (hasMinArgs(iArr, 1)) {
                        TimeState.backend.setChannelIndex(iArr[0]);
                        return;
                    }
                    return;
                case 8:
                    if (hasMinArgs(iArr, 1)) {
                        TimeState.backend.setAmEnabled(iArr[0]);
                        return;
                    }
                    return;
                case 9:
                    TimeState.backend.seekStop();
                    return;
                case 10:
                    TimeState.backend.save();
                    return;
                case 11:
                    if (hasMinArgs(iArr, 1)) {
                        TimeState.backend.setTuneLevel(iArr[0]);
                        return;
                    }
                    return;
                case 12:
                    if (hasMinArgs(iArr, 1)) {
                        TimeState.backend.setRdsEnabled(iArr[0]);
                        return;
                    }
                    return;
                case 13:
                    // Needs two ints: {a, b} becomes setRegionRange(a, b), while {a} alone is
                    // ignored.
                    if (hasMinArgs(iArr, 2)) {
                        TimeState.backend.setRegionRange(iArr[0], iArr[1]);
                        return;
                    }
                    return;
                case 14:
                    if (hasMinArgs(iArr, 2)) {
                        TimeState.backend.setPresetAt(iArr[0], iArr[1]);
                        return;
                    }
                    return;
                case 15:
                    if (hasMinArgs(iArr, 1)) {
                        TimeState.backend.setScanStep(iArr[0]);
                        return;
                    }
                    return;
                case 16:
                    if (hasMinArgs(iArr, 1)) {
                        TimeState.backend.setSeekSensitivity(iArr[0]);
                        return;
                    }
                    return;
                case 17:
                    if (hasMinArgs(iArr, 1)) {
                        TimeState.backend.setAutoStore(iArr[0]);
                        return;
                    }
                    return;
                case 18:
                    if (hasMinArgs(iArr, 1)) {
                        TimeState.backend.setSeekGain(iArr[0]);
                        return;
                    }
                    return;
                case 19:
                    if (hasMinArgs(iArr, 1)) {
                        TimeState.backend.setTrackingFlag(iArr[0]);
                        return;
                    }
                    return;
                case 20:
                    if (hasMinArgs(iArr, 1)) {
                        TimeState.backend.setStereoMode(iArr[0]);
                        return;
                    }
                    return;
                case 21:
                    if (hasMinArgs(iArr, 1)) {
                        TimeState.backend.setDxMode(iArr[0]);
                        return;
                    }
                    return;
                case 22:
                    if (hasMinArgs(iArr, 1)) {
                        TimeState.backend.setVolumeLevel(iArr[0]);
                        return;
                    }
                    return;
                case 23:
                    if (hasMinArgs(iArr, 1)) {
                        TimeState.backend.setLocalFlag(iArr[0]);
                        return;
                    }
                    return;
                case 24:
                    if (hasMinArgs(iArr, 1)) {
                        // The signal route goes through RadioCommands, not through the backend.
                        RadioCommands.setSignalRoute(iArr[0]);
                        return;
                    }
                    return;
                case 25:
                    if (hasMinArgs(iArr, 1)) {
                        TimeState.backend.setPresetMode(iArr[0]);
                        return;
                    }
                    return;
                case 26:
                    // All three arrays are passed through unchecked, so RadioCommands must handle
                    // null or short arrays itself.
                    RadioCommands.handleRadioArgs(iArr, fArr, strArr);
                    return;
                case 27:
                    // Uses the first string as the station name, or "----" when no strings are
                    // given; when TimeState.radioType is 1 the name is left unchanged in both
                    // cases.
                    if (strArr != null && strArr.length > 0) {
                        if (TimeState.radioType != 1) {
                            RadioCommands.setStationName(strArr[0]);
                            return;
                        }
                        return;
                    } else if (TimeState.radioType != 1) {
                        RadioCommands.setStationName("----");
                        return;
                    } else {
                        return;
                    }
                default:
                    // Codes above 27 are handled by this nested switch.
                    switch (i) {
                        case 32:
                            // Nothing happens without an int argument or without a radioVolume;
                            // with one, an argument of 1 activates it and any other value, such as
                            // 0 or 2, deactivates it.
                            if (SystemUtil.hasIndex(iArr, 0) && VolumeControl.radioVolume != null) {
                                if (iArr[0] == 1) {
                                    VolumeControl.radioVolume.setActive(true);
                                    return;
                                } else {
                                    VolumeControl.radioVolume.setActive(false);
                                    return;
                                }
                            }
                            return;
                        case 33:
                            if (SystemUtil.hasIndex(iArr, 0)) {
                                // The first int selects the sub-command and the rest are copied
                                // into a new array: {5, 7, 9} calls sendExtended(5, {7, 9}, ...),
                                // and {5} calls sendExtended(5, null, ...).
                                TimeState.backend.sendExtended(iArr[0], iArr.length > 1 ? Arrays.copyOfRange(iArr, 1, iArr.length) : null, fArr, strArr);
                                return;
                            }
                            return;
                        case 34:
                            TimeState.backend.reset();
                            return;
                        default:
                            return;
                    }
            }
        } else {
            TimeState.backend.startSearch();
        }
    }

    /**
     * Null-safe count check; with i equal to 0 it is true for any non-null array, even an empty
     * one.
     */
    public final boolean hasMinArgs(int[] iArr, int i) {
        return iArr != null && iArr.length >= i;
    }

    @Override
    public void registerCallback(Request request, int i) {
        // A null request is ignored; otherwise the request and id go to registry.unregisterUid.
        if (request == null) {
            return;
        }
        this.registry.unregisterUid(request, i);
    }

    @Override
    public void registerCallbackWithMask(Request request, int i, int i2) {
        if (request == null) {
            return;
        }
        // The listener is registered before any value is sent; a mask of 0 registers it without
        // sending a first value.
        super.registerCallbackWithMask(request, i, i2);
        this.registry.registerUid(request, i);
        if (i2 == 0) {
            return;
        }
        RadioBackend backend = TimeState.backend;
        // A backend that returns true has answered already; otherwise the cached TimeState value
        // below is enqueued.
        if (backend != null && backend.handleRequest(request, i)) {
            return;
        }
        // Counter for the second loop of cases 4 and 14; each case returns after its loops, so it
        // starts at 0 each time.
        int i3 = 0;
        switch (i) {
            case 0:
                this.registry.enqueueInt(request, i, TimeState.channelGroup);
                return;
            case 1:
                this.registry.enqueueInt(request, i, TimeState.bandIndex);
                return;
            case 2:
                this.registry.enqueueInt(request, i, TimeState.stepMode);
                return;
            case 3:
                this.registry.enqueueInt(request, i, TimeState.rdsMode);
                return;
            case 4:
                // Sends 12 AM presets under keys 0 to 11, then 18 FM presets under keys 65536 plus
                // the slot, so FM slot 3 goes out as 65539 and receivers can tell the banks apart
                // by whether the key is at least 65536.
                for (int i4 = 0; i4 < 12; i4++) {
                    this.registry.enqueueIntInt(request, i, i4 + 0, TimeState.presetFreqsAm[i4]);
                }
                while (i3 < 18) {
                    this.registry.enqueueIntInt(request, i, i3 + 65536, TimeState.presetFreqsFm[i3]);
                    i3++;
                }
                return;
            case 5:
                this.registry.enqueueInt(request, i, TimeState.seekLevel);
                return;
            case 6:
                this.registry.enqueueInt(request, i, TimeState.searchMode);
                return;
            case 7:
                this.registry.enqueueInt(request, i, TimeState.dxSwitch);
                return;
            case 8:
                this.registry.enqueueInt(request, i, TimeState.rdsDisplay);
                return;
            case 9:
                this.registry.enqueueInt(request, i, TimeState.stereoSwitch);
                return;
            case 10:
                this.registry.enqueueInt(request, i, TimeState.localFlag2);
                return;
            case 11:
                this.registry.enqueueInt(request, i, TimeState.afSwitch);
                return;
            case 12:
                this.registry.enqueueInt(request, i, TimeState.scanMode);
                return;
            case 13:
                this.registry.enqueueString(request, i, TimeState.stationName);
                return;
            case 14:
                // Preset names use the same key scheme as the frequencies in case 4, with 12 AM
                // entries and 18 FM entries.
                ModuleCallbackList registry = getInstance().getRegistry();
                for (int i5 = 0; i5 < 12; i5++) {
                    registry.enqueueIntString(request, i, i5 + 0, TimeState.presetIdsAm[i5]);
                }
                while (i3 < 18) {
                    registry.enqueueIntString(request, i, i3 + 65536, TimeState.presetIdsFm[i3]);
                    i3++;
                }
                return;
            case 15:
                this.registry.enqueueInt(request, i, TimeState.sensitivity);
                return;
            case 16:
                RadioBackend backend2 = TimeState.backend;
                // No value is enqueued here: the FM adapter takes the request as its listener, and
                // any other backend instead triggers RadioCommands.updateSeekTable.
                if (backend2 instanceof FmRadioAdapter) {
                    ((FmRadioAdapter) backend2).setRequestListener(request);
                    return;
                } else {
                    RadioCommands.updateSeekTable();
                    return;
                }
            case 17:
                this.registry.enqueueInt(request, i, TimeState.stereoFlag);
                return;
            case 18:
                this.registry.enqueueInt(request, i, TimeState.autoScan);
                return;
            case 19:
                this.registry.enqueueInt(request, i, TimeState.audioMode);
                return;
            case 20:
                this.registry.enqueueInt(request, i, TimeState.presetIndex);
                return;
            case 21:
                this.registry.enqueueInt(request, i, TimeState.afFlag);
                return;
            case 22:
                this.registry.enqueueInt(request, i, TimeState.seekGain);
                return;
            case 23:
                this.registry.enqueueInt(request, i, TimeState.soundMode);
                return;
            case 24:
                this.registry.enqueueInt(request, i, TimeState.rdsFlag);
                return;
            case 25:
                this.registry.enqueueInt(request, i, TimeState.signalSource);
                return;
            case 26:
                this.registry.enqueueString(request, i, TimeState.displayText);
                return;
            case 27:
                this.registry.enqueueInt(request, i, TimeState.trackMode);
                return;
            // Items 28, 30, 31, 33, 34 and unknown ids send nothing back after registration.
            case 28:
            case 30:
            case 31:
            case 33:
            case 34:
            default:
                return;
            case 29:
                this.registry.enqueueInt(request, i, TimeState.amSupported);
                return;
            case 32:
                ModuleCallbackList moduleCallbackList = this.registry;
                int[] iArr = new int[1];
                // Sends a one-element array: 1 only when a radio volume exists and is muted, else
                // 0.
                iArr[0] = (VolumeControl.radioVolume != null && VolumeControl.radioVolume.isMuted()) ? 1 : 0;
                moduleCallbackList.enqueueInts(request, i, iArr);
                return;
            case 35:
                this.registry.enqueueInt(request, i, TimeState.region);
                return;
        }
    }

    @Override
    public ModuleData queryState(int i, int[] iArr, float[] fArr, String[] strArr) {
        return null;
    }
}
