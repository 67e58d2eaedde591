package app.radio2;

import android.os.SystemProperties;

import base.BaseModule;
import base.Configure;

import app.ObjApp;
import module.main.DataMain;
import store.HandlerStore;
import util.ToolkitMisc;
import util.ToolkitMath;
import util.ToolkitPlatform;

import dev.ToolkitDev;

/**
 * Static setters that mirror radio state into TimeState and push each change to RadioService under
 * a fixed update code. Most of them skip the send when the value has not changed, so repeated
 * calls cost nothing.
 */
public class RadioCommands {

    public static void setSeekGain(int i) {
        if (TimeState.seekGain != i) {
            TimeState.seekGain = i;
            sendInts(22, i);
        }
    }

    /**
     * The index is clamped to 1..6 first, so 0 becomes 1 and 9 becomes 6.
     */
    public static void setFrequencyIndex(int i) {
        int i2 = ToolkitMath.clamp(i, 1, 6);
        // Only radio type 1 folds the channel group into the index. Every other type receives the
        // bare clamped 1..6 value.
        if (TimeState.radioType == 1) {
            int i3 = TimeState.channelGroup;
            int i4;
            if (i3 >= 0 && i3 < 65536) {
                i3 += 0;
                // Six slots per group: group 2, index 3 gives 2*6 + 3 - 1 = 14.
                i4 = ((i3 * 6) + i2) - 1;
            } else {
                // groups from 65536 up keep that offset in the channel index
                i4 = ((i3 - 65536) * 6) + i2 - 1 + 65536;
            }
            // Example for the upper range: group 65537, index 1 gives 1*6 + 0 + 65536 = 65542.
            TimeState.backend.setChannelIndex(i4);
            return;
        }
        TimeState.backend.setChannelIndex(i2);
    }

    public static void setStereoFlag(int i) {
        if (TimeState.stereoFlag != i) {
            TimeState.stereoFlag = i;
            sendInts(17, i);
        }
    }

    public static void setAutoScan(int i) {
        if (TimeState.autoScan != i) {
            TimeState.autoScan = i;
            sendInts(18, i);
        }
    }

    public static void setRdsFlag(int i) {
        if (TimeState.rdsFlag != i) {
            TimeState.rdsFlag = i;
            sendInts(24, i);
        }
    }

    public static void setAfFlag(int i) {
        if (TimeState.afFlag != i) {
            TimeState.afFlag = i;
            sendInts(21, i);
        }
    }

    /**
     * No change check here: the region is stored and sent on every call.
     */
    public static void setRegion(int i) {
        TimeState.region = i;
        sendInts(35, i);
    }

    public static void sendIntAndString(int i, int i2, String str) {
        sendCommand(i, new int[]{i2}, null, new String[]{str});
    }

    public static void sendInts(int i, int... iArr) {
        sendCommand(i, iArr, null, null);
    }

    /**
     * getInstance creates the service on first use, so the first command sent also creates it.
     */
    public static void sendCommand(int i, int[] iArr, float[] fArr, String[] strArr) {
        BaseModule instance = RadioService.getInstance();
        if (instance != null) {
            instance.update(i, iArr, fArr, strArr);
        }
    }

    public static void sendStrings(int i, String... strArr) {
        sendCommand(i, null, null, strArr);
    }

    /**
     * The state update, the send and the write to boot config 198 happen only on a change. The
     * antenna switch below runs on every call while flag 198 is set, even when the value is
     * unchanged.
     */
    public static void setSignalSource(int i) {
        if (TimeState.signalSource != i) {
            TimeState.signalSource = i;
            sendInts(25, i);
            if (HandlerStore.fromAndroid(198)) {
                HandlerStore.armStore(198, i);
            }
        }
        if (HandlerStore.fromAndroid(198)) {
            ToolkitPlatform.setFmAntenna(i);
        }
    }

    /**
     * Boot flag 198 decides what this value drives: the signal source, or the backend's audio
     * mute.
     */
    public static void setSignalRoute(int i) {
        if (HandlerStore.fromAndroid(198)) {
            setSignalSource(i);
        } else {
            TimeState.backend.setAudioMute(i);
        }
    }

    public static void setStepMode(int i) {
        if (TimeState.stepMode != i) {
            TimeState.stepMode = i;
            sendInts(2, TimeState.stepMode);
            // A custom table keeps its own range, so only the built-in table is recomputed.
            if (TimeState.useCustomTable == 0) {
                updateSeekTable();
            }
        }
    }

    public static void setAudioMode(int i) {
        if (TimeState.audioMode != i) {
            TimeState.audioMode = i;
            sendInts(19, i);
        }
    }

    public static void setChannelGroup(int i) {
        if (TimeState.channelGroup != i) {
            TimeState.channelGroup = i;
            sendInts(0, i);
            EventBus.channelGroupChanged.fire();
            if (TimeState.useCustomTable == 0) {
                updateSeekTable();
            }
        }
    }

    public static void setRdsMode(int i) {
        if (TimeState.rdsMode != i) {
            TimeState.rdsMode = i;
            sendInts(3, i);
            EventBus.rdsChanged.fire();
        }
    }

    /**
     * Sends code 16 as {start, end, step, count}. With a custom table it sends only when
     * customTableIndex is nonzero, and otherwise sends nothing at all.
     */
    public static void updateSeekTable() {
        int[] iArr;
        if (TimeState.useCustomTable != 0) {
            int i = TimeState.customTableIndex;
            if (i != 0) {
                sendInts(16, i, TimeState.customStart, TimeState.customEnd, TimeState.customStep);
            }
            return;
        }
        // key: step mode in the high bits, channel group in the low bits
        int i2 = (TimeState.stepMode << 20) | TimeState.channelGroup;
        switch (i2) {
            case 3211264:
                iArr = new int[]{6500, 7400, 3, 0};
                break;
            case 3211265:
            case 3211266:
                iArr = new int[]{8750, 10800, 10, 0};
                break;
            case 4259840:
            case 4259841:
            case 4259842:
                iArr = new int[]{7600, 9000, 10, 0};
                break;
            case 2097152:
            case 2097153:
            case 3145728:
            case 3145729:
                iArr = new int[]{522, 1620, 9, 0};
                break;
            case 2162688:
            case 2162689:
            case 2162690:
            case 1114112:
            case 1114113:
            case 1114114:
                iArr = new int[]{8750, 10800, 5, 0};
                break;
            case 1048576:
            case 1048577:
                iArr = new int[]{520, 1620, 10, 0};
                break;
            case 65536:
            case 65537:
            case 65538:
                iArr = new int[]{8750, 10790, 20, 0};
                break;
            case 4194304:
            case 4194305:
                iArr = new int[]{520, 1629, 9, 0};
                break;
            case 0:
            case 1:
                iArr = new int[]{530, 1720, 10, 0};
                break;
            default:
                // An unknown combination yields four zeros. The zero step skips the division
                // below, so zeros are sent.
                iArr = new int[4];
                break;
        }
        // Count of steps across the range, e.g. (10800 - 8750) / 10 = 205. Integer division drops
        // any remainder.
        if (iArr[2] != 0) {
            iArr[3] = (iArr[1] - iArr[0]) / iArr[2];
        }
        sendInts(16, iArr);
    }

    public static void setBandIndex(int i) {
        if (TimeState.bandIndex != i) {
            // The display text is cleared, and code 26 sent with null, before the new band is
            // stored and announced.
            setDisplayText(null);
            TimeState.bandIndex = i;
            sendInts(1, i);
            EventBus.bandChanged.fire();
        }
    }

    /**
     * Returns 1 only when the DX, RDS display and stereo switches are all 1, and 0 otherwise.
     */
    public static int isFullyEnabled() {
        return (TimeState.dxSwitch == 1 && TimeState.rdsDisplay == 1 && TimeState.stereoSwitch == 1) ? 1 : 0;
    }

    /**
     * Always sends and republishes the system property, even when the value is unchanged.
     */
    public static void setAmSupport(int i) {
        ObjApp.getMsgView().log("MCU收音机是否支持AM = " + i);
        TimeState.amSupported = i;
        SystemProperties.set("sys.fyt.radio_support_am", i + "");
        sendInts(29, i);
    }

    public static void setSoundMode(int i) {
        if (TimeState.soundMode != i) {
            TimeState.soundMode = i;
            sendInts(23, i);
        }
    }

    /**
     * The old backend is stopped before it is replaced. Types 1, 3 and 4 get real backends, and
     * any other value gets the no-op one.
     */
    public static void setRadioType(int i) {
        if (TimeState.radioType == i) {
            return;
        }
        TimeState.radioType = i;
        TimeState.backend.stop();
        if (i == 1) {
            TimeState.backend = new AmRadioBackend();
        } else if (i == 3) {
            TimeState.backend = new SiRadioBackend();
        } else if (i != 4) {
            TimeState.backend = new RadioBackend.NoOpRadioBackend();
        } else {
            // With type 4, the MS_HANDLE_RADIO property picks the FM adapter or the stub.
            if (Configure.Property.MS_HANDLE_RADIO.getBoolean(TimeState.handleRadio)) {
                TimeState.backend = new FmRadioAdapter();
            } else {
                TimeState.backend = new StubRadioBackend();
            }
        }
        // The property is published before the new backend starts, and listeners hear of the
        // change only after start.
        SystemProperties.set("sys.fyt.radio_type", i + "");
        TimeState.backend.start();
        EventBus.radioTypeChanged.fire();
    }

    public static void setTrackMode(int i) {
        if (TimeState.trackMode != i) {
            TimeState.trackMode = i;
            sendInts(27, i);
        }
    }

    public static void setDisplayText(String str) {
        // Null-aware comparison: null to null sends nothing, while a change to null sends null.
        if (!ToolkitMisc.equalsNullable(TimeState.displayText, str)) {
            TimeState.displayText = str;
            sendStrings(26, str);
        }
    }

    public static void setSeekLevel(int i) {
        if (TimeState.seekLevel != i) {
            TimeState.seekLevel = i;
            sendInts(5, i);
        }
    }

    /**
     * Ignored entirely for radio type 1. The channel-group mapping from iArr[2] runs whatever
     * iArr[0] is, as long as there are at least three values.
     */
    public static void handleRadioArgs(int[] iArr, float[] fArr, String[] strArr) {
        int i = TimeState.radioType;
        int i2 = 1;
        if (i == 1) {
            return;
        }
        if (iArr != null && iArr.length >= 1) {
            if (iArr[0] == 0) {
                if (iArr.length >= 2) {
                    TimeState.backend.setChannelGroup(iArr[1]);
                }
            } else if (iArr[0] == 1 && iArr.length >= 7) {
                setRdsMode(iArr[3]);
                ToolkitDev.writeMcu(38, iArr[1], iArr[2], iArr[3], iArr[4], iArr[5], iArr[6]);
            }
            // iArr[2] maps to a group: 3 gives 0, 4 gives 1, above 4 gives 0, and below 3 gives
            // 65536 + (v & 255). For example, 0 gives 65536, and -1 gives 65791.
            if (iArr.length >= 3) {
                if (iArr[2] != 3) {
                    if (iArr[2] != 4) {
                        if (iArr[2] < 4) {
                            i2 = (iArr[2] & 255) + 65536;
                        } else {
                            i2 = 0;
                        }
                    }
                } else {
                    i2 = 0;
                }
                setChannelGroup(i2);
            }
        }
    }

    public static void setSearchMode(int i) {
        if (TimeState.searchMode != i) {
            TimeState.searchMode = i;
            sendInts(6, i);
        }
    }

    public static void setSensitivity(int i) {
        if (TimeState.sensitivity != i) {
            TimeState.sensitivity = i;
            // Persisted to boot config 178 only when the sync flag is 1. The write happens before
            // the send.
            if (DataMain.radioSyncFlag == 1) {
                HandlerStore.armStoreDelay(178, i);
            }
            sendInts(15, i);
        }
    }

    public static void setLocalFlag2(int i) {
        if (TimeState.localFlag2 != i) {
            TimeState.localFlag2 = i;
            sendInts(10, i);
        }
    }

    public static void setScanMode(int i) {
        if (TimeState.scanMode != i) {
            TimeState.scanMode = i;
            sendInts(12, i);
        }
    }

    public static void setDxSwitch(int i) {
        if (TimeState.dxSwitch != i) {
            TimeState.dxSwitch = i;
            sendInts(7, i);
        }
    }

    public static void setStereoSwitch(int i) {
        if (TimeState.stereoSwitch != i) {
            TimeState.stereoSwitch = i;
            sendInts(9, i);
        }
    }

    public static void setAfSwitch(int i) {
        if (TimeState.afSwitch != i) {
            TimeState.afSwitch = i;
            sendInts(11, i);
        }
    }

    public static void setStationName(String str) {
        if (!ToolkitMisc.equalsNullable(TimeState.stationName, str)) {
            TimeState.stationName = str;
            sendStrings(13, str);
            EventBus.nameChanged.fire();
        }
    }

    public static void setRdsDisplay(int i) {
        if (TimeState.rdsDisplay != i) {
            TimeState.rdsDisplay = i;
            sendInts(8, i);
        }
    }

    public static void setPresetIndex(int i) {
        if (TimeState.presetIndex != i) {
            TimeState.presetIndex = i;
            sendInts(20, i);
        }
    }
}
