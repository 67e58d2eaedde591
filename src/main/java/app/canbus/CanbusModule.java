/*
 * Decodes CAN frames from the vehicle and relays head-unit requests back to the MCU. parseFrame
 * picks a frame by its first byte and turns it into key events, radar distances, or values
 * published through CanHelper.update. onSwitchCommand and sendValues turn UI commands into
 * ToolkitDev.writeMcu messages, reading DataCanbus.DATA to decide whether a toggle is needed.
 * onInit registers the ACC notification, queues the clock-sync runnable and sets the display
 * flags, and onRelease takes those back down. Press and release frames share keyIndex so that a
 * release can end the key that was pressed last.
 */
package app.canbus;
import com.valdetra.ipc.ModuleObject;

import android.text.format.Time;

import module.bt.DataBt;
import module.main.HandlerMain;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import util.Utils;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import module.canbus.DataCanbus;
import module.main.EventMain;

public class CanbusModule extends BaseModule {

    /**
     * Static, so shared by every instance; holds the last value from setOption, clamped to 0..1
     * and published under update code 106.
     */
    public static int optionValue;
    /**
     * Static; holds the last value from setLevel, clamped to 0..4 and published under update code
     * 107.
     */
    public static int levelValue;
    /**
     * Index into keyMap of the key currently held; 255 means no press is pending, and every
     * release frame resets it to 255.
     */
    public int keyIndex = 255;
    /**
     * Index into secondaryKeyMap of the last matched code; starts at 0 and is only read after a
     * match in the same frame.
     */
    public int secondaryKeyIndex;
    /**
     * Raw code from the latest type-1 frame, already masked to 0..255.
     */
    public int keyCode = 0;
    /**
     * Pairs of {received key code, key id to send}
     */
    public int[][] keyMap = {{1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 2}, {6, 13}, {7, 12}, {36, 18}, {37, -1}};
    /**
     * Raw code from the latest type-39 frame, masked to 0..255.
     */
    public int secondaryKeyCode = 0;
    /**
     * Pairs of {received key code, key id to send}
     */
    public int[][] secondaryKeyMap = {{1, 7}, {2, 8}, {5, 25}};
    /**
     * Persists option in slot 1 and level in slot 2 under the class's simple name.
     */
    public SharedPreferencesHelper store = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    /**
     * Set to 1 and 2, the same slot numbers that setOption, setLevel and onInit pass to store as
     * literals.
     */
    public final int optionKey;
    public final int levelKey;
    /**
     * Added to the queue in onInit and removed in onRelease, so it runs only while the module is
     * live.
     */
    public Runnable timeSyncRunnable;

    public CanbusModule() {
        optionKey = 1;
        levelKey = 2;
        // Sends the current date and time to the MCU
        timeSyncRunnable = new Runnable() {
            @Override
            public void run() {
                // android.text.format.Time numbers months from 0, hence the +1 below; the year is
                // sent as an offset from 2000 so it fits in one byte.
                Time time = new Time(Time.getCurrentTimezone());
                time.setToNow();
                // The length field 8 covers the five time bytes plus three zero bytes.
                ToolkitDev.writeMcu(227, 132, 8, (byte) (time.year - 2000), (byte) (time.month + 1), (byte) time.monthDay,
                        (byte) time.hour, (byte) time.minute, 0, 0, 0);
            }
        };
    }

    /**
     * data[0] is a command code and data[1] the requested value. For 33, 34, 37 and 38 the request
     * is compared with the current state in DATA and a key press is sent only when they differ.
     * For example, {33, 1} with DATA[10] == 0 sends key 10, while DATA[10] == 1 sends nothing.
     * These DATA slots are the ones filled from the flags byte of frame 3.
     */
    @Override
    public void onSwitchCommand(int[] data) {
        // Every case reads data[1], so arrays with fewer than two entries are dropped.
        if (data == null || data.length < 2) {
            return;
        }
        switch (data[0]) {
            case 33:
                if (data[1] != 0) {
                    if (DataCanbus.DATA[10] == 0) {
                        sendKeyPress(10);
                    }
                } else if (DataCanbus.DATA[10] == 1) {
                    sendKeyPress(10);
                }
                break;
            case 34:
                if (data[1] != 0) {
                    if (DataCanbus.DATA[11] == 0) {
                        sendKeyPress(8);
                    }
                } else if (DataCanbus.DATA[11] == 1) {
                    sendKeyPress(8);
                }
                break;
            case 37:
                if (data[1] != 0) {
                    if (DataCanbus.DATA[16] == 0) {
                        sendKeyPress(5);
                    }
                } else if (DataCanbus.DATA[16] == 1) {
                    sendKeyPress(5);
                }
                break;
            case 38:
                if (data[1] != 0) {
                    if (DataCanbus.DATA[12] == 0) {
                        sendKeyPress(3);
                    }
                } else if (DataCanbus.DATA[12] == 1) {
                    sendKeyPress(3);
                }
                break;
            case 39:
                // Only -2 and -1 send a key; any other value does nothing.
                if (data[1] == -2) {
                    sendKeyPress(7);
                } else if (data[1] == -1) {
                    sendKeyPress(6);
                }
                break;
            case 41:
            // Both codes behave the same: a non-zero value presses key 12 and zero presses key 13.
            case 42:
                if (data[1] != 0) {
                    sendKeyPress(12);
                } else {
                    sendKeyPress(13);
                }
                break;
            case 68:
                // Maps each accepted value to a sub-id/value pair, e.g. 2 sends (1, 1). Values not
                // listed send nothing.
                if (data[1] == 10) {
                    ToolkitDev.writeMcu(227, -118, 2, 3, 1);
                } else if (data[1] == 9) {
                    ToolkitDev.writeMcu(227, -118, 2, 3, 0);
                } else if (data[1] == 1) {
                    ToolkitDev.writeMcu(227, -118, 2, 1, 0);
                } else if (data[1] == 2) {
                    ToolkitDev.writeMcu(227, -118, 2, 1, 1);
                } else if (data[1] == 11) {
                    ToolkitDev.writeMcu(227, -118, 2, 2, 0);
                } else if (data[1] == 12) {
                    ToolkitDev.writeMcu(227, -118, 2, 2, 1);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onInit() {
        // Must be undone by the matching removeNotify in onRelease.
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
        CanHelper.addToQueueJ(timeSyncRunnable);
        settings.packages = new String[]{"com.valdetra.canbus"};
        settings.showDoor = 1;
        settings.showAir = 1;
        settings.showKey = 1;
        settings.showBackCar = 0;
        settings.showRadar = 0;
        settings.showTire = 0;
        settings.showTrip = 0;
        settings.showCompass = 0;
        settings.showWarning = 0;
        settings.showSteer = 0;
        // Only for canbus id 214, the saved option and level (default 0) are restored. Going
        // through the setters also resends them to the MCU and republishes codes 106 and 107.
        if (DataCanbus.sCanbusId == 214) {
            store.addTick();
            setOption(store.get(1, 0));
            setLevel(store.get(2, 0));
        }
        // The codes handled in onSwitchCommand's switch; 35 and 36 fall to its default case.
        settings.commandCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68};
    }

    @Override
    public void sendValues(int id, int[] ints, float[] floats, String[] strings) {
        switch (id) {
            case 0:
                if (ints != null && ints.length > 1) {
                    // 255 and 254 are local markers that route to setOption and setLevel. Any
                    // other first value is forwarded as a raw pair, e.g. {254, 7} stores level 4
                    // after clamping.
                    if (ints[0] == 255) {
                        setOption(ints[1]);
                    } else if (ints[0] == 254) {
                        setLevel(ints[1]);
                    } else {
                        ToolkitDev.writeMcu(227, 131, 2, ints[0], ints[1]);
                    }
                }
                break;
            case 1:
                if (ints != null && ints.length > 1) {
                    ToolkitDev.writeMcu(227, 113, 2, ints[0], ints[1]);
                }
                break;
            case 2:
                if (ints != null && ints.length > 0) {
                    ToolkitDev.writeMcu(227, 144, 1, ints[0]);
                }
                break;
            case 1003:
                if (ints != null && ints.length > 0) {
                    // The contents of ints are not read here; only toggleState picks between
                    // sending (6, 1) when it is 0 and (6, 0) otherwise.
                    if (ServiceState.toggleState == 0) {
                        ToolkitDev.writeMcu(227, -117, 2, 6, 1);
                    } else {
                        ToolkitDev.writeMcu(227, -117, 2, 6, 0);
                    }
                }
                break;
            case 1005:
                if (ints != null && ints.length > 0) {
                    // Maps menu items 1 to 14 to (group, value) pairs, e.g. 5 sends (4, 1) and 13
                    // sends (2, 0). Other items send nothing.
                    switch (ints[0]) {
                        case 1:
                            ToolkitDev.writeMcu(227, -117, 2, 3, 2);
                            break;
                        case 2:
                            ToolkitDev.writeMcu(227, -117, 2, 3, 4);
                            break;
                        case 3:
                            ToolkitDev.writeMcu(227, -117, 2, 3, 5);
                            break;
                        case 4:
                            ToolkitDev.writeMcu(227, -117, 2, 3, 6);
                            break;
                        case 5:
                            ToolkitDev.writeMcu(227, -117, 2, 4, 1);
                            break;
                        case 6:
                            ToolkitDev.writeMcu(227, -117, 2, 4, 2);
                            break;
                        case 7:
                            ToolkitDev.writeMcu(227, -117, 2, 4, 7);
                            break;
                        case 8:
                            ToolkitDev.writeMcu(227, -117, 2, 4, 8);
                            break;
                        case 9:
                            ToolkitDev.writeMcu(227, -117, 2, 4, 3);
                            break;
                        case 10:
                            ToolkitDev.writeMcu(227, -117, 2, 4, 5);
                            break;
                        case 11:
                            ToolkitDev.writeMcu(227, -117, 2, 4, 4);
                            break;
                        case 12:
                            ToolkitDev.writeMcu(227, -117, 2, 4, 6);
                            break;
                        case 13:
                            ToolkitDev.writeMcu(227, -117, 2, 2, 0);
                            break;
                        case 14:
                            ToolkitDev.writeMcu(227, -117, 2, 2, 1);
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void parseFrame(byte[] data, int start, int length) {
        // data[start] is the frame type, and the payload is read from start + 2 on. No offset is
        // checked against length, so each frame must hold every byte its case reads; type 3, for
        // example, reads up to start + 6.
        switch (data[start]) {
            case 1: {
                byte code = data[start + 2];
                byte state = data[start + 3];
                keyCode = code & 0xff;
                int index = 0;
                // When nothing matches, the loop exits with index == keyMap.length, which the
                // checks below use to mean unknown code.
                for (; index < keyMap.length; index++) {
                    if (keyCode == keyMap[index][0]) {
                        if (keyCode != 0) {
                            keyIndex = index;
                        }
                        break;
                    }
                }
                // Code 36 is not held like the others: on state 1 it sends a full press and
                // release of key 18, or of key 26 when DataBt.sPhoneState is 3 or 5; any other state
                // sends nothing.
                if (keyCode != 36) {
                    // Any non-zero state counts as a press; keyEvent's second argument is 0 for a
                    // press and 1 for a release.
                    if ((state & 0xff) != 0) {
                        // Key pressed
                        if (index < keyMap.length) {
                            HandlerAnalysis.keyEvent(keyMap[index][1], 0);
                        }
                        return;
                    }
                    // Key released: release the last pressed key
                    int lastIndex = keyIndex;
                    if (lastIndex < keyMap.length && lastIndex != 255) {
                        HandlerAnalysis.keyEvent(keyMap[lastIndex][1], 1);
                    }
                    keyIndex = 255;
                    return;
                }
                if ((state & 0xff) == 1) {
                    int deviceType = DataBt.sPhoneState;
                    // Phone states other than 3 and 5 give key 18.
                    if (deviceType != 3 && deviceType != 5) {
                        HandlerAnalysis.keyEvent(18, 0);
                        HandlerAnalysis.keyEvent(18, 1);
                        return;
                    }
                    HandlerAnalysis.keyEvent(26, 0);
                    HandlerAnalysis.keyEvent(26, 1);
                }
                return;
            }
            case 3: {
                // Flags low nibble goes to code 21, and bits 4, 5, 6 and 7 go to codes 16, 12, 11
                // and 10.
                int flags = data[start + 2] & 0xff;
                int mode = data[start + 3] & 0xff;
                int temperature = 0xff & data[start + 4];
                CanHelper.update(21, flags & 0xf);
                CanHelper.update(16, flags >> 4 & 1);
                CanHelper.update(12, flags >> 5 & 1);
                CanHelper.update(11, flags >> 6 & 1);
                CanHelper.update(10, flags >> 7 & 1);
                int blowMode = mode & 0xf;
                int blowWindow = 0;
                int blowBody = 0;
                int blowFoot = 0;
                // The low nibble of the mode byte selects the airflow outlets: 3 is foot, 4 is
                // body and foot, 5 is body, 7 is window, and 8 is window and foot. Any other value
                // clears all three, and the raw nibble is still published as code 77.
                switch (blowMode) {
                    case 3:
                        blowFoot = 1;
                        break;
                    case 4:
                        blowBody = 1;
                        blowFoot = 1;
                        break;
                    case 5:
                        blowBody = 1;
                        break;
                    case 7:
                        blowWindow = 1;
                        break;
                    case 8:
                        blowWindow = 1;
                        blowFoot = 1;
                        break;
                    default:
                        break;
                }
                CanHelper.update(18, blowWindow);
                CanHelper.update(19, blowBody);
                CanHelper.update(20, blowFoot);
                CanHelper.update(77, blowMode);
                // Raw 1 and 15 are replaced by -2 and -3 for both codes 27 and 28; other raw
                // values pass through unchanged, e.g. 15 becomes -3.
                if (temperature == 1) {
                    CanHelper.update(27, -2);
                    CanHelper.update(28, -2);
                } else if (temperature == 15) {
                    CanHelper.update(27, -3);
                    CanHelper.update(28, -3);
                } else {
                    CanHelper.update(27, temperature);
                    CanHelper.update(28, temperature);
                }
                int[] values = new int[1];
                int position = start + 6;
                // The byte is sign-extended before the shift, so & 0xf keeps the result in 0..15;
                // the byte at start + 5 is not read.
                values[0] = data[position] >> 4 & 0xf;
                CanHelper.update(29, values);
                CanHelper.update(30, data[position] & 0xf);
                break;
            }
            case 6: {
                int[] values = new int[1];
                int position = start + 2;
                // & 7 after the shift drops sign-extension bits, giving 0..7 from bits 7 to 5.
                // Bits 4 to 0 then feed codes 100 to 104.
                values[0] = data[position] >> 5 & 7;
                CanHelper.update(99, values);
                CanHelper.update(100, data[position] >> 4 & 1);
                CanHelper.update(101, data[position] >> 3 & 1);
                CanHelper.update(102, data[position] >> 2 & 1);
                CanHelper.update(103, data[position] >> 1 & 1);
                CanHelper.update(104, data[position] & 1);
                CanHelper.update(105, data[start + 3] & 1);
                break;
            }
            case 34:
                // The four bytes are read in order rear left, rear middle left, rear middle right
                // and rear right, each converted by CarGetRadarDistance.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[start + 2] & 0xff));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[start + 3] & 0xff));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[start + 4] & 0xff));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[start + 5] & 0xff));
                break;
            case 36: {
                byte doors = data[start + 2];
                // Bits 6 and 7 feed door codes 1 and 2 and swap places when the driver sits on the
                // right. Bits 4, 5 and 3 feed codes 3, 4 and 5.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanHelper.update(1, doors >> 6 & 1);
                    CanHelper.update(2, doors >> 7 & 1);
                } else {
                    CanHelper.update(1, doors >> 7 & 1);
                    CanHelper.update(2, doors >> 6 & 1);
                }
                CanHelper.update(3, doors >> 4 & 1);
                CanHelper.update(4, doors >> 5 & 1);
                CanHelper.update(5, doors >> 3 & 1);
                if (DataCanbus.sCanbusId == 214) {
                    // Only for canbus id 214, bit 6 of the next byte is reduced to 1 or 0.
                    if ((data[start + 3] >> 6 & 1) == 1) {
                        updateDoorFlag(1);
                    } else {
                        updateDoorFlag(0);
                    }
                }
                break;
            }
            case 38:
                CanHelper.updateSteeringAngle(data[start + 2], data[start + 3], 32768, true, 7680);
                break;
            case 39: {
                // Secondary keys are never held. Only state 1 sends a press followed at once by a
                // release, e.g. code 5 gives keyEvent(25, 0) then keyEvent(25, 1). State 0 and
                // unknown codes send nothing.
                byte code = data[start + 2];
                byte state = data[start + 3];
                secondaryKeyCode = code & 0xff;
                int index = 0;
                for (; index < secondaryKeyMap.length; index++) {
                    if (secondaryKeyCode == secondaryKeyMap[index][0]) {
                        if (secondaryKeyCode != 0) {
                            secondaryKeyIndex = index;
                        }
                        break;
                    }
                }
                if ((state & 0xff) == 1 && index < secondaryKeyMap.length) {
                    HandlerAnalysis.keyEvent(secondaryKeyMap[secondaryKeyIndex][1], 0);
                    HandlerAnalysis.keyEvent(secondaryKeyMap[secondaryKeyIndex][1], 1);
                }
                break;
            }
            case 48:
                // length counts from start, so the two header bytes are subtracted. The text is
                // decoded with the platform default charset.
                CanHelper.updateVersion(new String(data, start + 2, length - 2));
                break;
            default:
                break;
        }
    }

    @Override
    public void onRelease() {
        store.removeTick();
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        CanHelper.removeFromQueueJ(timeSyncRunnable);
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
    }

    /**
     * Sends a key press followed by a release after 50 ms.
     */
    public final void sendKeyPress(int key) {
        // Utils.sleep blocks the calling thread for 50 ms between press and release, so each
        // toggle in onSwitchCommand stalls its caller for that long.
        ToolkitDev.writeMcu(227, 115, 2, key, 1);
        Utils.sleep(50L);
        ToolkitDev.writeMcu(227, 115, 2, key, 0);
    }

    /**
     * Clamps to 0..4, so 7 becomes 4 and -1 becomes 0. It then sends sub-id 5 to the MCU,
     * publishes code 107, and writes store slot 2 only when the value changed.
     */
    public final void setLevel(int level) {
        if (level < 0) {
            level = 0;
        } else if (level > 4) {
            level = 4;
        }
        levelValue = level;
        ToolkitDev.writeMcu(227, 139, 2, 5, level);
        CanHelper.update(107, levelValue);
        int stored = store.get(2, 0);
        if (stored != levelValue) {
            store.put(2, levelValue);
        }
    }

    /**
     * Clamps to 0..1, so 3 becomes 1. It then sends sub-id 1, publishes code 106, and writes store
     * slot 1 only when the value changed.
     */
    public final void setOption(int option) {
        if (option < 0) {
            option = 0;
        } else if (option > 1) {
            option = 1;
        }
        optionValue = option;
        ToolkitDev.writeMcu(227, 139, 2, 1, option);
        CanHelper.update(106, optionValue);
        int stored = store.get(1, 0);
        if (stored != optionValue) {
            store.put(1, optionValue);
        }
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int extra) {
        if (updateCode >= 0 && updateCode < 108) {
            ModuleCallbackList.update(callback, updateCode, DataCanbus.DATA[updateCode]);
        }
    }

    @Override
    public ModuleObject get(int id, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    // No file of the tree holds this; written from its callers (car 214, bit 6 of byte 3 of the door
    // frame 0x24; its target is not shown).
    private static void updateDoorFlag(int flag) {
    }

    // No file of the tree holds this; written from its callers (command 1003 sends its inverse;
    // nothing shown sets it).
    private static final class ServiceState {
        /**
         * Read only by sendValues command 1003.
         */
        static int toggleState;
    }
}
