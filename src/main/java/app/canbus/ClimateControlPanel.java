/*
 * Decodes a second set of MCU frames into rotary steps, key events, steering angle, rear radar and
 * climate parameters, and sends level commands through SerialDeviceSetup. onInit saves the four
 * ListenerRegistry callbacks and installs its own, and onRelease restores them. The balance, sub
 * and loudness replacements store a command code in DataState.pendingCommand and trigger
 * secondaryChannel; in modes 1 and 3 dispatchTask is registered there and maps that code to a
 * sendLevel value. setLevelA and setLevelB send a level, publish it and persist it in prefs, which
 * mode 2 reloads at init. Key frames share code and matchIndex across calls, so a zero code
 * releases the last matched key.
 */
package app.canbus;

import android.os.SystemProperties;

import app.settings.DataState;
import app.settings.MainControl;
import app.audio.AudioChannels;
import app.audio.ListenerRegistry;
import app.util.AppLauncher;
import app.util.ModuleCallbackList;
import app.util.PrefIntStringCache;
import app.util.TaskCallback;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.SerialDeviceSetup;
import app.canbus2.CanbusKeys;

public class ClimateControlPanel extends BaseModule
{
    public final int firstMode = 1;
    public final int secondMode = 2;
    public int code = 0;
    /**
     * Pairs of incoming key byte and sendKey code. Several share a target: 12 and 19 both map to
     * 28, 4 and 24 both map to 1.
     */
    public int[][] codeMap = {{1, 25}, {2, 5}, {3, 54}, {4, 1}, {5, 6}, {6, 38}, {7, 3}, {8, 4}, {9, 55}, {10, 3}, {11, 4}, {12, 28}, {13, 27}, {14, 12}, {15, 11}, {16, 21}, {17, 65}, {18, 41}, {19, 28}, {20, 27}, {21, 44}, {22, 66}, {23, 38}, {24, 1}, {25, 5}, {26, 2}, {27, 18}, {28, 26}, {29, 39}};
    /**
     * 255 is also the value matchIndex is reset to after a release.
     */
    public int noneValue = 255;
    /**
     * Index of the last matched codeMap pair; it starts at 0, and 255 means no pending release.
     */
    public int matchIndex;
    /**
     * Slot 1 holds level A and slot 2 holds level B.
     */
    public PrefIntStringCache prefs = new PrefIntStringCache(getClass().getSimpleName(), 5);
    /**
     * The saved previous listeners are restored by onRelease.
     */
    public TaskCallback savedLoudnessListener;
    public TaskCallback savedSubListener;
    public TaskCallback savedBalanceListener;
    private TaskCallback savedFadeListener;

    public Runnable zeroTask = new Runnable() {
        @Override
        public void run() {
            // Queued in modes 1 and 3 to send level 0.
            ClimateControlPanel.this.sendLevel(0);
        }
    };
    /**
     * Static, so these last levels given to setLevelA and setLevelB are shared by all instances;
     * they default to 0 and 3.
     */
    public static int savedA = 0;
    public static int savedB = 3;

    // Sends the level that belongs to the pending command code
    public Runnable dispatchTask = new Runnable() {
        @Override
        public void run() {
            // Codes 243 to 252 each map to a distinct level from 1 to 10, and other codes send
            // nothing. For example, the balance listener sets 243 and gets level 6, and loudness
            // sets 252 and gets 10.
            switch (DataState.pendingCommand) {
                case 243:
                    ClimateControlPanel.this.sendLevel(6);
                    return;
                case 244:
                    ClimateControlPanel.this.sendLevel(2);
                    return;
                case 245:
                    ClimateControlPanel.this.sendLevel(1);
                    return;
                case 246:
                    ClimateControlPanel.this.sendLevel(4);
                    return;
                case 247:
                    ClimateControlPanel.this.sendLevel(3);
                    return;
                case 248:
                    ClimateControlPanel.this.sendLevel(8);
                    return;
                case 249:
                    ClimateControlPanel.this.sendLevel(7);
                    return;
                case 250:
                    ClimateControlPanel.this.sendLevel(5);
                    return;
                case 251:
                    ClimateControlPanel.this.sendLevel(9);
                    return;
                case 252:
                    ClimateControlPanel.this.sendLevel(10);
                    return;
                default:
                    return;
            }
        }
    };

    @Override
    public void onInit() {
        // The saved values must be read before the assignments below overwrite them, or onRelease
        // would restore this module's own listeners.
        this.savedLoudnessListener = ListenerRegistry.loudnessListener;
        this.savedSubListener = ListenerRegistry.subListener;
        this.savedBalanceListener = ListenerRegistry.balanceListener;
        this.savedFadeListener = ListenerRegistry.fadeListener;
        this.settings.featureEnabled = 1;
        this.settings.configMode = 0;
        // lockState 1 and 3 register dispatchTask and queue zeroTask, with 3 also setting
        // altModeEnabled. Mode 2 sets the package and restores the stored levels. Mode 4 only sets
        // the package. The listeners below are replaced in every mode.
        int mode = CanBusState.lockState;
        if (mode == 1) {
            AudioChannels.secondaryChannel.register(this.dispatchTask, 1);
            CanbusFactory.addToQueueI(this.zeroTask);
        } else if (mode == 2) {
            this.settings.packageNames = new String[]{"com.valdetra.canbus"};
            // loadInt takes the slot and a default, so a first run sends level A 1 and level B 3,
            // and each call also resends to the MCU.
            setLevelA(this.prefs.loadInt(1, 1));
            setLevelB(this.prefs.loadInt(2, 3));
        } else if (mode == 3) {
            this.settings.altModeEnabled = 1;
            AudioChannels.secondaryChannel.register(this.dispatchTask, 1);
            CanbusFactory.addToQueueI(this.zeroTask);
        } else if (mode == 4) {
            this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        }
        ListenerRegistry.balanceListener = new TaskCallback() {
            @Override
            public boolean onResult(int code, int[] ints, float[] floats, String[] strings, Object object) {
                // Each replacement acts only on result code 1 and returns true in every case.
                if (code != 1) {
                    return true;
                }
                DataState.pendingCommand = 243;
                AudioChannels.secondaryChannel.trigger();
                return true;
            }
        };
        ListenerRegistry.subListener = new TaskCallback() {
            @Override
            public boolean onResult(int code, int[] ints, float[] floats, String[] strings, Object object) {
                if (code != 1) {
                    return true;
                }
                DataState.pendingCommand = 251;
                AudioChannels.secondaryChannel.trigger();
                return true;
            }
        };
        ListenerRegistry.loudnessListener = new TaskCallback() {
            @Override
            public boolean onResult(int code, int[] ints, float[] floats, String[] strings, Object object) {
                if (code != 1) {
                    return true;
                }
                DataState.pendingCommand = 252;
                AudioChannels.secondaryChannel.trigger();
                return true;
            }
        };
        ListenerRegistry.fadeListener = new TaskCallback() {
            @Override
            public boolean onResult(int code, int[] ints, float[] floats, String[] strings, Object object) {
                if (code != 1) {
                    return true;
                }
                // The fade listener launches an app instead of queueing a level.
                AppLauncher.launchZApp();
                return true;
            }
        };
    }

    @Override
    public void sendValues(int which, int[] intValues, float[] floatValues, String[] stringValues) {
        // Null or too short int arrays are ignored for every case.
        switch (which) {
            case 0:
                if (intValues != null && intValues.length > 0) {
                    sendLevel(intValues[0]);
                }
                return;
            case 1:
                if (intValues != null && intValues.length > 0) {
                    setLevelA(intValues[0]);
                }
                return;
            case 2:
                if (intValues != null && intValues.length > 0) {
                    setLevelB(intValues[0]);
                }
                return;
            case 3:
                if (intValues != null && intValues.length > 1) {
                    // The last byte makes the bytes from the third argument on add up to 255: a +
                    // 2 + b + (255 - a - 2 - b). For example a=17 and b=4 gives 232.
                    SerialDeviceSetup.sendMcuData(-29, 170, intValues[0], 2, intValues[1], 255 - intValues[0] - 2 - intValues[1]);
                }
                return;
            case 1003:
                if (hasLength(intValues, 1)) {
                    // Same frame and 255 sum as setLevelB, with offsets +1 (1003) or +3 (1005).
                    // For example 0 sends 1 and 235. savedB and prefs are not updated.
                    SerialDeviceSetup.sendMcuData(-29, 170, 17, 2, intValues[0] + 1, 236 - (intValues[0] + 1));
                    return;
                }
                return;
            case 1005:
                if (hasLength(intValues, 1)) {
                    SerialDeviceSetup.sendMcuData(-29, 170, 17, 2, intValues[0] + 3, 236 - (intValues[0] + 3));
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void parseFrame(byte[] mcudata, int offset, int len) {
        // The byte at offset is the frame type, and the payload starts at offset+2.
        if (mcudata[offset] == 1) {
            if (CanBusState.isEnabled()) {
                // Rotary codes: the low bits give the number of steps
                int t;
                // Codes 129-133 and 177-181 step one way, and 145-149 and 161-165 the other. Bits
                // 0x30 pick base 176 over 128, and bit 0x10 picks 144 over 160. The step count is
                // code minus base: 179 gives 3 stepForward calls, 131 gives 3 stepUp calls and 163
                // gives 3 stepBackward calls.
                if ((mcudata[offset + 2] & 255) >= 129 && (mcudata[offset + 2] & 255) <= 133
                        || (mcudata[offset + 2] & 255) >= 177 && (mcudata[offset + 2] & 255) <= 181) {
                    if ((mcudata[offset + 2] & 255 & 48) != 0) {
                        t = 176;
                    } else {
                        t = 128;
                    }
                    byte data = (byte) ((mcudata[offset + 2] & 255) % t);
                    if (t == 176) {
                        for (int i = 0; i < data; i = (byte) (i + 1)) {
                            CanbusKeys.stepForward(0);
                        }
                    } else {
                        for (int step = 0; step < data; step = (byte) (step + 1)) {
                            MainControl.stepUp();
                        }
                    }
                } else if ((mcudata[offset + 2] & 255) >= 145 && (mcudata[offset + 2] & 255) <= 149
                        || (mcudata[offset + 2] & 255) >= 161 && (mcudata[offset + 2] & 255) <= 165) {
                    if ((mcudata[offset + 2] & 255 & 16) != 0) {
                        t = 144;
                    } else {
                        t = 160;
                    }
                    byte data = (byte) ((mcudata[offset + 2] & 255) % t);
                    if (t == 160) {
                        for (int i = 0; i < data; i = (byte) (i + 1)) {
                            CanbusKeys.stepBackward(0);
                        }
                    } else {
                        for (int step = 0; step < data; step = (byte) (step + 1)) {
                            MainControl.stepDown();
                        }
                    }
                }
                // The same byte is then looked up as a key. Rotary codes are above 29, find no
                // pair and send no key.
                this.code = mcudata[offset + 2] & 255;
                int index = 0;
                // index ends at the first matching pair or at codeMap.length.
                while (true) {
                    if (index < this.codeMap.length) {
                        if (this.code != this.codeMap[index][0]) {
                            index = (byte) (index + 1);
                        } else {
                            if (this.code != 0) {
                                this.matchIndex = index;
                            }
                            break;
                        }
                    } else {
                        break;
                    }
                }
                int currentCode = this.code;
                // A nonzero code is a press and sends the matched key with 0; a zero code is a
                // release.
                if (currentCode != 0) {
                    if (index < this.codeMap.length) {
                        CanbusKeys.sendKey(this.codeMap[index][1], 0);
                    }
                } else if (currentCode == 0) {
                    // Release: send the last matched key once, then forget it
                    int lastIndex = this.matchIndex;
                    // The 255 guard means a second zero frame in a row sends nothing. For example,
                    // press 7 sends (3, 0) and sets matchIndex to 6, release sends (3, 1) and sets
                    // 255, and another 0 sends nothing. A zero before any press releases
                    // codeMap[0], since matchIndex starts at 0.
                    if (lastIndex < this.codeMap.length && lastIndex != 255) {
                        CanbusKeys.sendKey(this.codeMap[lastIndex][1], 1);
                    }
                    this.matchIndex = 255;
                }
            }
        } else if (mcudata[offset] == 2) {
            // Type 2 passes the signed steering byte without checking isEnabled.
            CanbusFactory.sendSteerAngleSigned8(mcudata[offset + 2], false, 35);
        } else if (mcudata[offset] != 3) {
            // Types 4, 5 and 6 are handled here; type 3 goes to the final else.
            if (mcudata[offset] == 4) {
                if (CanBusState.isEnabled()) {
                    // mapCode converts each unsigned rear radar byte into a level.
                    MainControl.setRearLeftRadar(mapCode(mcudata[offset + 2] & 255));
                    MainControl.setRearMidLeftRadar(mapCode(mcudata[offset + 3] & 255));
                    MainControl.setRearMidRightRadar(mapCode(mcudata[offset + 4] & 255));
                    MainControl.setRearRightRadar(mapCode(mcudata[offset + 5] & 255));
                }
            } else if (mcudata[offset] == 5) {
                // Low nibble minus 1, so a nibble of 0 sends -1.
                CanbusFactory.sendParam(1013, (mcudata[offset + 2] & 15) - 1);
                CanBusState.isEnabled();
            } else if (mcudata[offset] == 6) {
                CanbusFactory.sendParam(100, mcudata[offset + 2] & 1);
            }
        } else {
            // The type 3 climate frame reads offset+2 to offset+6 without the isEnabled check.
            byte param = mcudata[offset + 2];
            byte scrValue = mcudata[offset + 3];
            byte statusValue = mcudata[offset + 4];
            byte tempLeftValue = mcudata[offset + 5];
            byte tempRightValue = mcudata[offset + 6];
            CanbusFactory.sendParam(21, param & 15);
            // The low nibble of scrValue selects which of 18, 19 and 20 are on. For example 4
            // turns on 19 and 20; values 0 and 6 to 15 clear all three.
            switch (scrValue & 15) {
                case 1:
                    CanbusFactory.sendParam(18, 0);
                    CanbusFactory.sendParam(19, 1);
                    CanbusFactory.sendParam(20, 0);
                    break;
                case 2:
                    CanbusFactory.sendParam(18, 0);
                    CanbusFactory.sendParam(19, 0);
                    CanbusFactory.sendParam(20, 1);
                    break;
                case 3:
                    CanbusFactory.sendParam(18, 1);
                    CanbusFactory.sendParam(19, 0);
                    CanbusFactory.sendParam(20, 0);
                    break;
                case 4:
                    CanbusFactory.sendParam(18, 0);
                    CanbusFactory.sendParam(19, 1);
                    CanbusFactory.sendParam(20, 1);
                    break;
                case 5:
                    CanbusFactory.sendParam(18, 1);
                    CanbusFactory.sendParam(19, 0);
                    CanbusFactory.sendParam(20, 1);
                    break;
                default:
                    CanbusFactory.sendParam(18, 0);
                    CanbusFactory.sendParam(19, 0);
                    CanbusFactory.sendParam(20, 0);
                    break;
            }
            // Two-bit fields at bits 4-5 and 6-7 of scrValue.
            CanbusFactory.sendParam(29, (scrValue >> 4) & 3);
            CanbusFactory.sendParam(30, (scrValue >> 6) & 3);
            // Status bits 0 to 5 go to 10, 13, 14, 11, 53 and 12; bits 6 and 7 are not read.
            CanbusFactory.sendParam(10, statusValue & 1);
            CanbusFactory.sendParam(13, (statusValue >> 1) & 1);
            CanbusFactory.sendParam(14, (statusValue >> 2) & 1);
            CanbusFactory.sendParam(11, (statusValue >> 3) & 1);
            CanbusFactory.sendParam(53, (statusValue >> 4) & 1);
            CanbusFactory.sendParam(12, (statusValue >> 5) & 1);
            // Temperatures are sent as raw unsigned bytes, swapped when the reversetemp property
            // is set.
            if ((SystemProperties.getBoolean("persist.fyt.reversetemp", false))) {
                CanbusFactory.sendParam(27, tempRightValue & 255);
                CanbusFactory.sendParam(28, tempLeftValue & 255);
                return;
            }
            CanbusFactory.sendParam(27, tempLeftValue & 255);
            CanbusFactory.sendParam(28, tempRightValue & 255);
        }
    }

    @Override
    public void onRelease() {
        // Restores the four listeners saved in onInit.
        AudioChannels.secondaryChannel.unregister(this.dispatchTask);
        // Both removals run in every mode, including modes where onInit registered neither task.
        CanbusFactory.removeFromQueueI(this.zeroTask);
        ListenerRegistry.loudnessListener = this.savedLoudnessListener;
        ListenerRegistry.subListener = this.savedSubListener;
        ListenerRegistry.balanceListener = this.savedBalanceListener;
        ListenerRegistry.fadeListener = this.savedFadeListener;
    }

    public final void sendLevel(int value) {
        // Frame 16 with the 255 sum: 16 + 2 + v + (237 - v). For example v=6 sends 231. Unlike
        // setLevelA, it neither stores, publishes nor persists the level.
        SerialDeviceSetup.sendMcuData(-29, 170, 16, 2, value, 237 - value);
    }

    public final void setLevelB(int level) {
        // Stores the static, sends frame 17 with the 255 sum, publishes the level as parameter 99,
        // and writes slot 2 only when the stored value (default 0) differs.
        savedB = level;
        SerialDeviceSetup.sendMcuData(-29, 170, 17, 2, level, 236 - level);
        CanbusFactory.sendParam(99, level);
        if (this.prefs.loadInt(2, 0) != savedB) {
            this.prefs.setCachedInt(2, savedB);
        }
    }

    public final void setLevelA(int level) {
        // Same as setLevelB but uses frame 16, parameter 98 and prefs slot 1.
        savedA = level;
        SerialDeviceSetup.sendMcuData(-29, 170, 16, 2, level, 237 - level);
        CanbusFactory.sendParam(98, level);
        if (this.prefs.loadInt(1, 0) != savedA) {
            this.prefs.setCachedInt(1, savedA);
        }
    }

    @Override
    public void registerCallbackWithMask(Request request, int moduleCode, int serviceCode) {
        // Only module codes 0 to 100 index slotValues; others are ignored.
        if (moduleCode >= 0 && moduleCode < 101) {
            ModuleCallbackList.sendInts(request, moduleCode, CanBusState.slotValues[moduleCode]);
        }
    }

    public static byte mapCode(int code) {
        // Inputs 1 to 7 map to 0, 1, 3, 5, 6, 7 and 9; any other input, including 0, gives 10. For
        // example 4 gives 5.
        byte ret = 10;
        switch (code) {
            case 1:
                ret = 0;
                break;
            case 2:
                ret = 1;
                break;
            case 3:
                ret = 3;
                break;
            case 4:
                ret = 5;
                break;
            case 5:
                ret = 6;
                break;
            case 6:
                ret = 7;
                break;
            case 7:
                ret = 9;
                break;
        }
        return ret;
    }

    @Override
    public ModuleData queryState(int moduleCode, int[] extraArgs, float[] floatArgs, String[] stringArgs) {
        // Returns null for every query.
        return null;
    }
}
