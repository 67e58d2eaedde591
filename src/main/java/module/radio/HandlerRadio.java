/*
 * Keeps the radio state in DataRadio's static fields and tells listeners about it. Each setter
 * stores a value and sends it through update, which forwards to the ModuleRadio instance when one
 * exists. Some setters also fire EventRadio notifications after the send, recompute the frequency
 * range sent as code 16, or write boot config through HandlerStore. Commands toward the tuner go
 * through DataRadio.sCmd; moduleId swaps that backend by stopping the old one with cmdOut and
 * starting the new one with cmdIn.
 */
package module.radio;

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
 * Static setters that mirror radio state into DataRadio and push each change to ModuleRadio under
 * a fixed update code. Most of them skip the send when the value has not changed, so repeated
 * calls cost nothing.
 */
public class HandlerRadio {

    public static void searchState(int i) {
        if (DataRadio.sSearchState != i) {
            DataRadio.sSearchState = i;
            update(22, i);
        }
    }

    /**
     * The index is clamped to 1..6 first, so 0 becomes 1 and 9 becomes 6.
     */
    public static void selectChannel(int channel) {
        int clamped = ToolkitMath.clamp(channel, 1, 6);
        // Only radio type 1 folds the channel group into the index. Every other type receives the
        // bare clamped 1..6 value.
        if (DataRadio.sModuleId == 1) {
            int band = DataRadio.sBand;
            int index;
            if (band >= 0 && band < 65536) {
                band += 0;
                // Six slots per group: group 2, index 3 gives 2*6 + 3 - 1 = 14.
                index = ((band * 6) + clamped) - 1;
            } else {
                // groups from 65536 up keep that offset in the channel index
                index = ((band - 65536) * 6) + clamped - 1 + 65536;
            }
            // Example for the upper range: group 65537, index 1 gives 1*6 + 0 + 65536 = 65542.
            DataRadio.sCmd.selectChannel(index);
            return;
        }
        DataRadio.sCmd.selectChannel(clamped);
    }

    public static void sensityAm(int i) {
        if (DataRadio.sSensityAm != i) {
            DataRadio.sSensityAm = i;
            update(17, i);
        }
    }

    public static void sensityFm(int i) {
        if (DataRadio.sSensityFm != i) {
            DataRadio.sSensityFm = i;
            update(18, i);
        }
    }

    public static void setRdsFlag(int i) {
        if (DataRadio.sSortType != i) {
            DataRadio.sSortType = i;
            update(24, i);
        }
    }

    public static void stereo(int i) {
        if (DataRadio.sStereo != i) {
            DataRadio.sStereo = i;
            update(21, i);
        }
    }

    /**
     * No change check here: the region is stored and sent on every call.
     */
    public static void supportArea(int i) {
        DataRadio.sSupportArea = i;
        update(35, i);
    }

    public static void sendIntAndString(int updateCode, int value, String str) {
        // Floats are sent as null. The string may be null and is still wrapped in a one-element
        // array.
        update(updateCode, new int[]{value}, null, new String[]{str});
    }

    public static void update(int updateCode, int... ints) {
        // Varargs pack the ints, so update(22, i) sends int[]{i} with no floats or strings.
        update(updateCode, ints, null, null);
    }

    /**
     * getInstance creates the service on first use, so the first command sent also creates it.
     */
    public static void update(int updateCode, int[] ints, float[] flts, String[] strs) {
        BaseModule instance = ModuleRadio.getInstnace();
        // With no instance the update is dropped, even though the caller has already changed its
        // DataRadio field.
        if (instance != null) {
            instance.update(updateCode, ints, flts, strs);
        }
    }

    public static void sendStrings(int updateCode, String... strs) {
        update(updateCode, null, null, strs);
    }

    /**
     * The state update, the send and the write to boot config 198 happen only on a change. The
     * antenna switch below runs on every call while flag 198 is set, even when the value is
     * unchanged.
     */
    public static void airLine(int i) {
        if (DataRadio.sAirLine != i) {
            DataRadio.sAirLine = i;
            update(25, i);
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
    public static void airLineCmd(int i) {
        // With flag 198 set, the value goes through airLine, which stores it, sends code 25 and
        // sets the antenna. Otherwise only the backend receives it, and DataRadio.sAirLine stays
        // unchanged.
        if (HandlerStore.fromAndroid(198)) {
            airLine(i);
        } else {
            DataRadio.sCmd.airLine(i);
        }
    }

    public static void area(int i) {
        if (DataRadio.sArea != i) {
            DataRadio.sArea = i;
            // Code 2 is sent before the range is recomputed, so the area reaches listeners before
            // the new code 16.
            update(2, DataRadio.sArea);
            // A custom table keeps its own range, so only the built-in table is recomputed.
            if (DataRadio.sExtraInfoByMcu == 0) {
                extraFreqInfo();
            }
        }
    }

    public static void autoSensity(int i) {
        if (DataRadio.sAutoSensity != i) {
            DataRadio.sAutoSensity = i;
            update(19, i);
        }
    }

    public static void band(int i) {
        if (DataRadio.sBand != i) {
            // Order: store the value, send code 0, notify NE_RADIO_BAND, then send the range as
            // code 16.
            DataRadio.sBand = i;
            update(0, i);
            EventRadio.NE_RADIO_BAND.onNotify();
            if (DataRadio.sExtraInfoByMcu == 0) {
                extraFreqInfo();
            }
        }
    }

    public static void channel(int i) {
        if (DataRadio.sChannel != i) {
            DataRadio.sChannel = i;
            update(3, i);
            EventRadio.NE_RADIO_CHANNEL.onNotify();
        }
    }

    /**
     * Sends code 16 as {start, end, step, count}. With a custom table it sends only when
     * sFreqMin is nonzero, and otherwise sends nothing at all.
     */
    public static void extraFreqInfo() {
        int[] range;
        if (DataRadio.sExtraInfoByMcu != 0) {
            int freqMin = DataRadio.sFreqMin;
            if (freqMin != 0) {
                // The four stored values are sent as they are; unlike the built-in table, no step
                // count is computed here.
                update(16, freqMin, DataRadio.sFreqMax, DataRadio.sFreqStepLen, DataRadio.sFreqStepCnt);
            }
            return;
        }
        // key: step mode in the high bits, channel group in the low bits
        int key = (DataRadio.sArea << 20) | DataRadio.sBand;
        // E.g. area 2 with band 1 gives (2 << 20) | 1 = 2097153, which selects 522 to 1620 in
        // steps of 9. Bands from 65536 up keep that bit set in the key.
        switch (key) {
            case 3211264:
                range = new int[]{6500, 7400, 3, 0};
                break;
            case 3211265:
            case 3211266:
                range = new int[]{8750, 10800, 10, 0};
                break;
            case 4259840:
            case 4259841:
            case 4259842:
                range = new int[]{7600, 9000, 10, 0};
                break;
            case 2097152:
            case 2097153:
            case 3145728:
            case 3145729:
                range = new int[]{522, 1620, 9, 0};
                break;
            case 2162688:
            case 2162689:
            case 2162690:
            case 1114112:
            case 1114113:
            case 1114114:
                range = new int[]{8750, 10800, 5, 0};
                break;
            case 1048576:
            case 1048577:
                range = new int[]{520, 1620, 10, 0};
                break;
            case 65536:
            case 65537:
            case 65538:
                range = new int[]{8750, 10790, 20, 0};
                break;
            case 4194304:
            case 4194305:
                range = new int[]{520, 1629, 9, 0};
                break;
            case 0:
            case 1:
                range = new int[]{530, 1720, 10, 0};
                break;
            default:
                // An unknown combination yields four zeros. The zero step skips the division
                // below, so zeros are sent.
                range = new int[4];
                break;
        }
        // Count of steps across the range, e.g. (10800 - 8750) / 10 = 205. Integer division drops
        // any remainder.
        if (range[2] != 0) {
            range[3] = (range[1] - range[0]) / range[2];
        }
        update(16, range);
    }

    public static void freq(int i) {
        if (DataRadio.sFreq != i) {
            // The display text is cleared, and code 26 sent with null, before the new band is
            // stored and announced.
            psText(null);
            DataRadio.sFreq = i;
            // sFreq already holds the new value when NE_RADIO_FREQ fires.
            update(1, i);
            EventRadio.NE_RADIO_FREQ.onNotify();
        }
    }

    /**
     * Returns 1 only when the DX, RDS display and stereo switches are all 1, and 0 otherwise.
     */
    public static int isRdsWork() {
        // If any of sRdsTa, sRdsTp or sRdsTaEnable is not 1, the result is 0.
        return (DataRadio.sRdsTa == 1 && DataRadio.sRdsTp == 1 && DataRadio.sRdsTaEnable == 1) ? 1 : 0;
    }

    /**
     * Always sends and republishes the system property, even when the value is unchanged.
     */
    public static void isSupportAm(int i) {
        // Every call logs the value to the message view before it is stored.
        ObjApp.getMsgView().msg("MCU收音机是否支持AM = " + i);
        DataRadio.sSupportAm = i;
        SystemProperties.set("sys.fyt.radio_support_am", i + "");
        update(29, i);
    }

    public static void loc(int i) {
        if (DataRadio.sLoc != i) {
            DataRadio.sLoc = i;
            update(23, i);
        }
    }

    /**
     * The old backend is stopped before it is replaced. Types 1, 3 and 4 get real backends, and
     * any other value gets the no-op one.
     */
    public static void moduleId(int i) {
        if (DataRadio.sModuleId == i) {
            // The same id keeps the running backend, and nothing is published or notified.
            return;
        }
        DataRadio.sModuleId = i;
        DataRadio.sCmd.cmdOut();
        if (i == 1) {
            DataRadio.sCmd = new CmdRadioArm();
        } else if (i == 3) {
            DataRadio.sCmd = new CmdRadioInner();
        } else if (i != 4) {
            // Reached for every id other than 1, 3 and 4, such as 0 or 2.
            DataRadio.sCmd = new ICmdRadio.Stub();
        } else {
            // With type 4, the MS_HANDLE_RADIO property picks the FM adapter or the stub.
            if (Configure.Property.MS_HANDLE_RADIO.getBoolean(DataRadio.defHandleNativeRadio)) {
                DataRadio.sCmd = new LocalRadio();
            } else {
                DataRadio.sCmd = new ICmdRadio.Stub();
            }
        }
        // The property is published before the new backend starts, and listeners hear of the
        // change only after start.
        SystemProperties.set("sys.fyt.radio_type", i + "");
        DataRadio.sCmd.cmdIn();
        EventRadio.NE_RADIO_TYPE.onNotify();
    }

    public static void power(int i) {
        if (DataRadio.sPowerOn != i) {
            DataRadio.sPowerOn = i;
            update(27, i);
        }
    }

    public static void psText(String str) {
        // Null-aware comparison: null to null sends nothing, while a change to null sends null.
        if (!ToolkitMisc.strEqual(DataRadio.sPsText, str)) {
            DataRadio.sPsText = str;
            sendStrings(26, str);
        }
    }

    public static void ptyId(int i) {
        if (DataRadio.sPtyId != i) {
            DataRadio.sPtyId = i;
            update(5, i);
        }
    }

    /**
     * Ignored entirely for radio type 1. The channel-group mapping from ints[2] runs whatever
     * ints[0] is, as long as there are at least three values.
     */
    public static void radioInfoCmd(int[] ints, float[] floats, String[] strings) {
        int moduleId = DataRadio.sModuleId;
        int band = 1;
        if (moduleId == 1) {
            return;
        }
        // ints[0] selects the command. 0 tunes to ints[1] through the backend. 1, with seven
        // values, sets the channel from ints[3] and writes MCU command 38 with ints[1] to ints[6].
        if (ints != null && ints.length >= 1) {
            if (ints[0] == 0) {
                if (ints.length >= 2) {
                    DataRadio.sCmd.freq(ints[1]);
                }
            } else if (ints[0] == 1 && ints.length >= 7) {
                channel(ints[3]);
                // The channel is stored and sent before the MCU write.
                ToolkitDev.writeMcu(38, ints[1], ints[2], ints[3], ints[4], ints[5], ints[6]);
            }
            // ints[2] maps to a group: 3 gives 0, 4 gives 1, above 4 gives 0, and below 3 gives
            // 65536 + (v & 255). For example, 0 gives 65536, and -1 gives 65791.
            if (ints.length >= 3) {
                if (ints[2] != 3) {
                    if (ints[2] != 4) {
                        if (ints[2] < 4) {
                            band = (ints[2] & 255) + 65536;
                        } else {
                            band = 0;
                        }
                    }
                } else {
                    band = 0;
                }
                // band() sends only when the group differs, so repeated info with the same ints[2]
                // changes nothing.
                band(band);
            }
        }
    }

    public static void rdsAfEnable(int i) {
        if (DataRadio.sRdsAfEnable != i) {
            DataRadio.sRdsAfEnable = i;
            update(6, i);
        }
    }

    public static void rdsEnable(int i) {
        if (DataRadio.sRdsEnable != i) {
            DataRadio.sRdsEnable = i;
            // Persisted to boot config 178 only when the sync flag is 1. The write happens before
            // the send.
            if (DataMain.sSaveMemType == 1) {
                HandlerStore.armStoreDelay(178, i);
            }
            update(15, i);
        }
    }

    public static void setLocalFlag2(int i) {
        if (DataRadio.sRdsPiSeek != i) {
            DataRadio.sRdsPiSeek = i;
            update(10, i);
        }
    }

    public static void setScanMode(int i) {
        if (DataRadio.sRdsPtySeek != i) {
            DataRadio.sRdsPtySeek = i;
            update(12, i);
        }
    }

    public static void rdsTa(int i) {
        if (DataRadio.sRdsTa != i) {
            DataRadio.sRdsTa = i;
            update(7, i);
        }
    }

    public static void rdsTaEnable(int i) {
        if (DataRadio.sRdsTaEnable != i) {
            DataRadio.sRdsTaEnable = i;
            update(9, i);
        }
    }

    public static void setAfSwitch(int i) {
        if (DataRadio.sRdsTaSeek != i) {
            DataRadio.sRdsTaSeek = i;
            update(11, i);
        }
    }

    public static void rdsText(String str) {
        if (!ToolkitMisc.strEqual(DataRadio.sRdsText, str)) {
            DataRadio.sRdsText = str;
            sendStrings(13, str);
            // NE_RADIO_RDS fires after code 13 is sent, and only on a change, including a change
            // to null.
            EventRadio.NE_RADIO_RDS.onNotify();
        }
    }

    /**
     * sRdsTp is one of the three flags read by isRdsWork.
     */
    public static void rdsTp(int i) {
        if (DataRadio.sRdsTp != i) {
            DataRadio.sRdsTp = i;
            update(8, i);
        }
    }

    public static void scan(int i) {
        if (DataRadio.sScan != i) {
            DataRadio.sScan = i;
            update(20, i);
        }
    }
}
