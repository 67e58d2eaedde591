/*
 * Bridges a car's climate and steering-key data link to the head unit. parseFrame decodes incoming
 * frames by their head byte into CanbusCore parameters, key events and ModuleRemote levels.
 * onSwitchCommand and sendValues turn requests into MCU frames whose first argument is 227. onInit
 * must run first: it registers the preference cache, restores the persisted airLevel switch and
 * subscribes resetTask, which starts tickTask to resend the ACC state a few times; onRelease
 * undoes all three. The static airLevel gates the right-camera handling, and stateTable with
 * tableIndex carries one key across the two frames that report it.
 */
package app.canbus;

import android.os.SystemProperties;

import app.core.AppConfig;
import app.core.SystemController;
import app.core.SystemServices;
import app.bluetooth.BtState;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import ipc.CanbusRequest;
import protocol.SerialDeviceSetup;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.ipc.ModuleRemote;
import app.util.AppLauncher;
import app.util.ModuleCallbackList;
import app.util.PrefIntStringCache;
import util.log.LogType;

public class AirController3 extends BaseModule {
    /**
     * Persistent int store for this module. Slot 1 holds airLevel between runs; it must be
     * registered in onInit before loadInt is called.
     */
    public PrefIntStringCache logger = new PrefIntStringCache(getClass().getSimpleName(), 32);
    public final int kind = 1;
    /**
     * Raw key state byte from the most recent head-32 frame, masked to 0..255.
     */
    public int state = 0;
    // Pairs of {key state code from the car, key code to send}
    public int[][] stateTable = {new int[]{0, -1}, new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 3}, new int[]{4, 4}, new int[]{5, 12}, new int[]{6, 2}, new int[]{7, 18}, new int[]{8, 26}, new int[]{10, 25}, new int[]{20, 13}, new int[]{21, 21}, new int[]{22, 54}, new int[]{23, 5}, new int[]{24, 1}, new int[]{25, 25}, new int[]{26, 55}};
    /**
     * Row of stateTable for the last non-zero key state seen, or 255 once that key's second frame
     * has been handled. It starts at 0, so a head-32 release before any key has matched selects
     * the {0, -1} row.
     */
    public int tableIndex;
    /**
     * Static, so the value is shared by every instance; it is kept at 0 or 1 by setAirState.
     */
    public static int airLevel = 0;
    /**
     * Number of tickTask runs left. resetTask sets it to 5; tickTask counts it down and restores 5
     * when it stops.
     */
    public int countdown = 0;
    /**
     * Runs on each event from ChannelTable.eventBus, subscribed in onInit. It posts tickTask and
     * rearms the countdown.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.post(AirController3.this.tickTask);
            AirController3.this.countdown = 5;
        }
    };
    /**
     * Each run decrements countdown first. With countdown at 5 it sends on the runs that leave 4,
     * 3, 2 and 1, then stops on the run that reaches 0.
     */
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            AirController3 airController3 = AirController3.this;
            airController3.countdown = airController3.countdown - 1;
            if (AirController3.this.countdown > 0) {
                // Reports the current ACC state; the extra 227/144 frame with 255 is sent only
                // while ACC is on.
                SerialDeviceSetup.sendMcuData(227, 129, 1, DataState.accOn);
                if (DataState.accOn == 1) {
                    SerialDeviceSetup.sendMcuData(227, 144, 1, 255);
                    return;
                }
                return;
            }
            // Once the count is spent, the task is removed from CanbusKeys and countdown is reset
            // so the next resetTask starts a full cycle.
            CanbusKeys.remove(AirController3.this.tickTask);
            AirController3.this.countdown = 5;
        }
    };

    /**
     * values[0] is the command code and values[1] the requested value; a null array or one with
     * fewer than two entries is ignored. Codes 33 to 38 act as toggles: a key is sent only when
     * the request differs from the state the car last reported in CarData.carValues. These are the
     * same indexes that parseFrame's head-33 branch passes to sendParam.
     */
    @Override
    public void onSwitchCommand(int[] values) {
        if (values != null && values.length >= 2) {
            int codeCmd = values[0];
            SystemServices.getSettingsStore().log(LogType.CANBUS, "Air codeCmd = " + values[0] + "      value = " + values[1]);
            switch (codeCmd) {
                case 33:
                    // Switching on sends key 10 only if carValues[21] is 0. Switching off sends
                    // key 1 only if it is non-zero, so repeated requests for the state already
                    // reported send nothing.
                    if (values[1] != 0) {
                        if (CarData.carValues[21] == 0) {
                            sendKeyCode(10);
                            return;
                        }
                        return;
                    } else if (CarData.carValues[21] != 0) {
                        sendKeyCode(1);
                        return;
                    } else {
                        return;
                    }
                case 34:
                    // The same key 23 both sets and clears; only the reported carValues[11]
                    // decides whether a press is needed. For example, request 1 with carValues[11]
                    // == 1 sends nothing.
                    if (values[1] != 0) {
                        if (CarData.carValues[11] == 0) {
                            sendKeyCode(23);
                            return;
                        }
                        return;
                    } else if (CarData.carValues[11] == 1) {
                        sendKeyCode(23);
                        return;
                    } else {
                        return;
                    }
                case 35:
                    if (values[1] != 0) {
                        if (CarData.carValues[13] == 0) {
                            sendKeyCode(21);
                            return;
                        }
                        return;
                    } else if (CarData.carValues[13] == 1) {
                        sendKeyCode(21);
                        return;
                    } else {
                        return;
                    }
                case 36:
                    if (values[1] != 0) {
                        if (CarData.carValues[65] == 0) {
                            sendKeyCode(19);
                            return;
                        }
                        return;
                    } else if (CarData.carValues[65] == 1) {
                        sendKeyCode(19);
                        return;
                    } else {
                        return;
                    }
                case 37:
                    if (values[1] != 0) {
                        if (CarData.carValues[16] == 0) {
                            sendKeyCode(20);
                            return;
                        }
                        return;
                    } else if (CarData.carValues[16] == 1) {
                        sendKeyCode(20);
                        return;
                    } else {
                        return;
                    }
                case 38:
                    if (values[1] != 0) {
                        if (CarData.carValues[12] == 0) {
                            sendKeyCode(25);
                            return;
                        }
                        return;
                    } else if (CarData.carValues[12] == 1) {
                        sendKeyCode(25);
                        return;
                    } else {
                        return;
                    }
                case 39:
                    // A step command: -1 sends key 10, and any other value, including 0, sends key
                    // 9.
                    if (values[1] == -1) {
                        sendKeyCode(10);
                        return;
                    } else {
                        sendKeyCode(9);
                        return;
                    }
                case 41:
                    if (values[1] != 0) {
                        sendKeyCode(3);
                        return;
                    } else {
                        sendKeyCode(2);
                        return;
                    }
                case 42:
                    if (values[1] != 0) {
                        sendKeyCode(5);
                        return;
                    } else {
                        sendKeyCode(4);
                        return;
                    }
                // Codes listed in settings.commandCodes but absent here (68, 67, 55, 56, 70) end
                // up in this branch and send nothing.
                default:
                    return;
            }
        }
    }

    // Sends a key press, then its release after a short delay
    public final void sendKeyCode(int keyCode) {
        byte code = (byte) keyCode;
        SerialDeviceSetup.sendMcuData(227, 224, 2, code, 1);
        SystemController.sleepQuietly(200L);
        SerialDeviceSetup.sendMcuData(227, 224, 2, code, 0);
    }

    /**
     * The logger must be registered before loadInt restores airLevel from slot 1, which defaults
     * to 0. Subscribing resetTask here is paired with the unsubscribe in onRelease.
     */
    @Override
    public void onInit() {
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.flagE = 1;
        this.settings.enabledFlag = 1;
        this.settings.flagD = 1;
        this.settings.flagC = 1;
        this.settings.flagB = 1;
        this.logger.register();
        setAirState(this.logger.loadInt(1, 0));
        ChannelTable.eventBus.subscribe(this.resetTask, 1);
        this.settings.commandCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68, 67, 55, 56, 70};
    }

    /**
     * Clamps the input to 0..1 (for example, 7 becomes 1 and -3 becomes 0), publishes it as
     * parameter 100, and persists it.
     */
    public final void setAirState(int value) {
        if (value < 0) {
            value = 0;
        } else if (value > 1) {
            value = 1;
        }
        airLevel = value;
        CanbusCore.sendParam(100, value);
        // Writes to the cache only when the stored value differs, so restoring the same value in
        // onInit causes no write.
        if (this.logger.loadInt(1, 0) != airLevel) {
            this.logger.setCachedInt(1, airLevel);
        }
    }

    /**
     * Maps request ids to MCU frames. Id 0 sets airLevel; 1, 2 and 3 forward two ints after the
     * 136, 224 or 133 bytes; 4 forwards one int after 144. Other ids, null arrays and short arrays
     * send nothing. Id 2 uses the same frame as sendKeyCode but sends a single edge with no delay.
     */
    @Override
    public void sendValues(int id, int[] valuesInt, float[] valuesFloat, String[] valuesString) {
        if (id != 0) {
            if (id != 1) {
                if (id == 2) {
                    if (valuesInt != null && valuesInt.length > 1) {
                        SerialDeviceSetup.sendMcuData(227, 224, 2, valuesInt[0], valuesInt[1]);
                    }
                } else if (id != 3) {
                    if (id == 4 && valuesInt != null && valuesInt.length > 0) {
                        SerialDeviceSetup.sendMcuData(227, 144, 1, valuesInt[0]);
                    }
                } else if (valuesInt != null && valuesInt.length > 1) {
                    SerialDeviceSetup.sendMcuData(227, 133, 2, valuesInt[0], valuesInt[1]);
                }
            } else if (valuesInt != null && valuesInt.length > 1) {
                SerialDeviceSetup.sendMcuData(227, 136, 2, valuesInt[0], valuesInt[1]);
            }
        } else if (valuesInt != null && valuesInt.length > 0) {
            setAirState(valuesInt[0]);
        }
    }

    /**
     * data[start] is the head byte, and the payload is read from start + 2. Frame length is only
     * checked for the name frame, so each head needs enough bytes. Head 102 reads up to data[start
     * + 9], which means at least 10 bytes from start. Bit fields are taken from signed bytes, but
     * the &1, &3 and &15 masks drop the sign-extended bits. For example, a byte of 0x80 is -128,
     * shifting it right by 7 gives -1, and masking with 1 yields 1.
     */
    @Override
    public void parseFrame(byte[] data, int start, int length) {
        byte head = data[start];
        // Head 0xFF compares as -1 because Java bytes are signed. The remaining length - 2 bytes
        // are decoded with the platform default charset.
        if (head == -1) {
            CanbusCore.setDisplayName(new String(data, start + 2, length - 2));
            return;
        }
        if (head == 41) {
            CanbusCore.updateTrackAngle(data[start + 2], data[start + 3], false, 6580);
            return;
        }
        // Handled only when airLevel is on and DataState.controlLock is 0. Bit 7 set opens the
        // right camera if its package is not already on top; bit 7 clear refreshes it only while
        // it is on top.
        if (head == 48) {
            if (airLevel != 0) {
                int value = (data[start + 2] >> 7) & 1;
                if (DataState.controlLock == 0) {
                    if (value != 0) {
                        if (!AppLauncher.isPackageOnTop(AppConfig.rightCameraPackage)) {
                            CanbusCore.enableRightCamera();
                        }
                    } else if (AppLauncher.isPackageOnTop(AppConfig.rightCameraPackage)) {
                        CanbusCore.refreshRightCamera();
                    }
                }
            }
        } else if (head == 58) {
            byte value2 = data[start + 2];
            // When CarData.reverseFlag is non-zero, bits 5 and 4 swap between parameters 1 and 2.
            if (CarData.reverseFlag == 0) {
                CanbusCore.sendParam(1, (value2 >> 5) & 1);
                CanbusCore.sendParam(2, (value2 >> 4) & 1);
            } else {
                CanbusCore.sendParam(1, (value2 >> 4) & 1);
                CanbusCore.sendParam(2, (value2 >> 5) & 1);
            }
            CanbusCore.sendParam(3, (value2 >> 3) & 1);
            CanbusCore.sendParam(4, (value2 >> 2) & 1);
            CanbusCore.sendParam(5, (value2 >> 1) & 1);
            CanbusCore.sendParam(0, value2 & 1);
            // Big-endian 16-bit value from bytes 3 and 4. The &255 stops sign extension, so 0x01,
            // 0x2C gives 300 and 0xFF, 0xFF gives 65535 rather than a negative number.
            CanbusCore.sendParam(99, ((data[start + 3] & 255) << 8) | (data[start + 4] & 255));
            CanbusCore.sendParamArray(98, new int[]{(data[start + 5] >> 7) & 1});
            CanbusCore.sendParam(110, (data[start + 5] >> 6) & 1);
        } else if (head != 102) {
            if (head != 103) {
                switch (head) {
                    case 32:
                        // First frame of a key event. Byte 2 selects the key and byte 3 is its
                        // state: 1 sends the mapped key with 0 for the matched row, and 0 sends it
                        // with 1 for the remembered row, then clears tableIndex.
                        int value3 = data[start + 2];
                        byte stateValue = data[start + 3];
                        this.state = value3 & 255;
                        int index = 0;
                        // Linear search of stateTable. If no row matches, index ends at
                        // stateTable.length (17) and tableIndex keeps its previous value. A
                        // matching state 0 also leaves tableIndex alone, so a following 0 state
                        // still refers to the last real key.
                        while (index < stateTable.length) {
                            if (this.state == stateTable[index][0]) {
                                if (this.state != 0) {
                                    this.tableIndex = index;
                                }
                                break;
                            }
                            index++;
                        }
                        switch (stateValue & 255) {
                            case 0:
                                int i = this.tableIndex;
                                // Guards against a second state-0 frame after tableIndex has
                                // already been cleared to 255. Example: state 5 earlier set
                                // tableIndex to 5, so this sends key 12 with 1.
                                if (i < stateTable.length && i != 255) {
                                    switch (stateTable[i][0]) {
                                        // Rows 3 and 4 are remapped while BtState.phoneState is 3,
                                        // 4 or 5: key 3 becomes 26 and key 4 becomes 18. Every
                                        // other row sends its own second column.
                                        case 3:
                                            int phoneState = BtState.phoneState;
                                            if (phoneState != 3 && phoneState != 4 && phoneState != 5) {
                                                CanbusKeys.sendKey(3, 1);
                                                break;
                                            } else {
                                                CanbusKeys.sendKey(26, 1);
                                                break;
                                            }
                                        case 4:
                                            int phoneState2 = BtState.phoneState;
                                            if (phoneState2 != 3 && phoneState2 != 4 && phoneState2 != 5) {
                                                CanbusKeys.sendKey(4, 1);
                                                break;
                                            } else {
                                                CanbusKeys.sendKey(18, 1);
                                                break;
                                            }
                                        default:
                                            CanbusKeys.sendKey(stateTable[this.tableIndex][1], 1);
                                            break;
                                    }
                                }
                                this.tableIndex = 255;
                                return;
                            case 1:
                                // Uses index from this frame's search, not tableIndex, so a state
                                // missing from the table sends nothing.
                                if (index < stateTable.length) {
                                    switch (this.state) {
                                        case 3:
                                            int phoneState3 = BtState.phoneState;
                                            if (phoneState3 != 3 && phoneState3 != 4 && phoneState3 != 5) {
                                                CanbusKeys.sendKey(3, 0);
                                                break;
                                            } else {
                                                CanbusKeys.sendKey(26, 0);
                                                break;
                                            }
                                        case 4:
                                            int phoneState4 = BtState.phoneState;
                                            if (phoneState4 != 3 && phoneState4 != 4 && phoneState4 != 5) {
                                                CanbusKeys.sendKey(4, 0);
                                                break;
                                            } else {
                                                CanbusKeys.sendKey(18, 0);
                                                break;
                                            }
                                        default:
                                            CanbusKeys.sendKey(stateTable[index][1], 0);
                                            break;
                                    }
                                } else {
                                    return;
                                }
                            // Reached after the state-1 branch as well, since its inner breaks
                            // fall through to here.
                            default:
                                return;
                        }
                    case 33:
                        // Bits 7, 4, 3, 2, 1 and 0 of byte 2 become parameters 14, 13, 11, 12, 65
                        // and 16. Bits 6 and 5 are not read.
                        int value4 = data[start + 2] & 255;
                        int value5 = (value4 >> 7) & 1;
                        int value6 = (value4 >> 4) & 1;
                        int value7 = (value4 >> 3) & 1;
                        int value8 = (value4 >> 2) & 1;
                        int value9 = (value4 >> 1) & 1;
                        int value10 = (value4 >> 0) & 1;
                        CanbusCore.sendParam(14, value5);
                        CanbusCore.sendParam(13, value6);
                        CanbusCore.sendParam(11, value7);
                        CanbusCore.sendParam(12, value8);
                        CanbusCore.sendParam(65, value9);
                        CanbusCore.sendParam(16, value10);
                        CanbusCore.sendParam(21, data[start + 3] & 255);
                        int value11 = data[start + 4] & 255;
                        int value12 = 0;
                        int value13 = 0;
                        int value14 = 0;
                        // Mode byte 4 becomes three flags, with the raw value sent as 77. Mode 0
                        // sets 19; 1 sets 19 and 20; 2 sets 20; 3 sets 18; 4 sets 18 and 20; any
                        // other value clears all three.
                        if (value11 != 0) {
                            if (value11 != 1) {
                                if (value11 == 2) {
                                    value14 = 1;
                                } else if (value11 == 3) {
                                    value12 = 1;
                                } else if (value11 == 4) {
                                    value12 = 1;
                                    value14 = 1;
                                }
                            } else {
                                value13 = 1;
                                value14 = 1;
                            }
                        } else {
                            value13 = 1;
                        }
                        CanbusCore.sendParam(18, value12);
                        CanbusCore.sendParam(19, value13);
                        CanbusCore.sendParam(20, value14);
                        CanbusCore.sendParam(77, value11);
                        int value15 = data[start + 5] & 255;
                        int value16 = data[start + 6] & 255;
                        // When this system property is true, bytes 5 and 6 are swapped before
                        // being sent as parameters 27 and 28.
                        if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                            value15 = data[start + 6] & 255;
                            value16 = data[start + 5] & 255;
                        }
                        CanbusCore.sendParam(27, value15 & 255);
                        CanbusCore.sendParam(28, value16 & 255);
                        return;
                    case 34:
                        ModuleRemote.setFanLevelValue(CommandPackets.encodeSwing(data[start + 2] & 255));
                        ModuleRemote.setAirFlowValue(CommandPackets.encodeSwing(data[start + 3] & 255));
                        ModuleRemote.setRearLevelValue(CommandPackets.encodeSwing(data[start + 4] & 255));
                        ModuleRemote.setTopLevelValue(CommandPackets.encodeSwing(255 & data[start + 5]));
                        return;
                    case 35:
                        int valueA = data[start + 2] & 255;
                        int valueB = data[start + 3] & 255;
                        int valueC = data[start + 4] & 255;
                        int valueD = data[start + 5] & 255;
                        // All four levels at zero deactivates the zone. Otherwise a change from
                        // the stored levels, with controlLock 0, activates it and posts
                        // displayTask with displayTicks set to 4.
                        if (valueA != 0 || valueB != 0 || valueC != 0 || valueD != 0) {
                            if ((CommandPackets.lastLevelA != valueA || CommandPackets.lastLevelB != valueB || CommandPackets.lastLevelC != valueC || CommandPackets.lastLevelD != valueD) && DataState.controlLock == 0) {
                                ModuleRemote.setZoneActive(1);
                                CommandPackets.displayTicks = 4;
                                CanbusKeys.post(CommandPackets.displayTask);
                            }
                        } else {
                            ModuleRemote.setZoneActive(0);
                        }
                        // The stored levels are updated on every frame, so a repeated identical
                        // frame does not post displayTask again.
                        CommandPackets.lastLevelA = valueA;
                        CommandPackets.lastLevelB = valueB;
                        CommandPackets.lastLevelC = valueC;
                        CommandPackets.lastLevelD = valueD;
                        ModuleRemote.setLevelA(CommandPackets.encodeSwing(data[start + 2] & 255));
                        ModuleRemote.setLevelB(CommandPackets.encodeSwing(data[start + 3] & 255));
                        ModuleRemote.setLevelC(CommandPackets.encodeSwing(data[start + 4] & 255));
                        ModuleRemote.setLevelD(CommandPackets.encodeSwing(255 & data[start + 5]));
                        return;
                    case 36:
                        CanbusCore.sendParamArray(42, new int[]{(data[start + 2] >> 7) & 1});
                        CanbusCore.sendParam(43, (data[start + 2] >> 4) & 1);
                        // The low nibble is a mode. 0 sets parameter 46; 1 sets both 46 and 47; 2
                        // sets 47; any other value clears both.
                        int value17 = data[start + 2] & 15;
                        int value18 = 0;
                        int value19 = 0;
                        if (value17 != 0) {
                            if (value17 != 1) {
                                if (value17 == 2) {
                                    value19 = 1;
                                }
                            } else {
                                value18 = 1;
                                value19 = 1;
                            }
                        } else {
                            value18 = 1;
                        }
                        CanbusCore.sendParam(46, value18);
                        CanbusCore.sendParam(47, value19);
                        CanbusCore.sendParam(44, data[start + 3] & 255);
                        CanbusCore.sendParam(40, data[start + 4] & 255);
                        return;
                    default:
                        return;
                }
            } else {
                // Head 103 passes bits 1 and 0 of byte 2, with a fixed 0 as the third argument.
                CommandPackets.handleButtons((data[start + 2] >> 1) & 1, (data[start + 2] >> 0) & 1, 0);
            }
        } else {
            // Head 102 unpacks bytes 2 to 9 into independent fields. Two-bit fields such as (byte
            // >> 3) & 3 range 0..3, and the four-bit fields in bytes 6 and 7 range 0..15.
            CanbusCore.sendParamArray(101, new int[]{(data[start + 2] >> 7) & 1});
            CanbusCore.sendParam(102, (data[start + 2] >> 6) & 1);
            CanbusCore.sendParam(103, (data[start + 2] >> 5) & 1);
            CanbusCore.sendParamArray(104, new int[]{(data[start + 3] >> 5) & 7});
            CanbusCore.sendParam(105, (data[start + 3] >> 3) & 3);
            CanbusCore.sendParam(111, (data[start + 3] >> 1) & 1);
            CanbusCore.sendParamArray(106, new int[]{(data[start + 4] >> 6) & 1});
            CanbusCore.sendParam(112, (data[start + 4] >> 5) & 1);
            CanbusCore.sendParam(113, (data[start + 4] >> 4) & 1);
            CanbusCore.sendParam(114, (data[start + 4] >> 3) & 1);
            CanbusCore.sendParam(115, (data[start + 4] >> 2) & 1);
            CanbusCore.sendParam(116, (data[start + 4] >> 1) & 1);
            CanbusCore.sendParamArray(107, new int[]{(data[start + 5] >> 7) & 1});
            CanbusCore.sendParam(108, (data[start + 5] >> 5) & 3);
            CanbusCore.sendParam(109, (data[start + 5] >> 4) & 1);
            CanbusCore.sendParam(126, (data[start + 5] >> 3) & 1);
            CanbusCore.sendParamArray(117, new int[]{(data[start + 6] >> 6) & 1});
            CanbusCore.sendParam(118, (data[start + 6] >> 4) & 3);
            CanbusCore.sendParam(119, (data[start + 6] >> 0) & 15);
            CanbusCore.sendParam(120, (data[start + 7] >> 0) & 15);
            CanbusCore.sendParam(121, (data[start + 8] >> 7) & 1);
            CanbusCore.sendParamArray(122, new int[]{(data[start + 9] >> 3) & 1});
            CanbusCore.sendParam(123, (data[start + 9] >> 2) & 1);
            CanbusCore.sendParam(124, (data[start + 9] >> 1) & 1);
            CanbusCore.sendParam(125, (data[start + 9] >> 0) & 1);
        }
    }

    /**
     * Ids 0 to 126 immediately receive their current CarData value through the callback. Any other
     * id gets nothing, and only the id range is checked.
     */
    @Override
    public void registerCallbackWithMask(CanbusRequest callback, int id, int mask) {
        if (id >= 0 && id < 127) {
            ModuleCallbackList.sendInts(callback, id, CarData.carValues[id]);
        }
    }

    @Override
    public void onRelease() {
        // Reverses onInit. Unsubscribing and then removing tickTask means no pending tick sends
        // ACC frames after release.
        this.logger.release();
        ChannelTable.eventBus.unsubscribe(this.resetTask);
        CanbusKeys.remove(this.tickTask);
    }
}
