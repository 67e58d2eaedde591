/*
 * Turns incoming CAN frames into parameter updates, door states, a steering angle, key events and
 * turn-signal handling, and keeps a persisted 0/1 lightState. parseFrame branches on the command
 * byte, and command 125 branches again on a sub-command in byte 2. Button frames and the
 * lightState-dependent signal handling apply only when CanBusState.lockState is 74, which is also
 * the condition for onInit to restore lightState. While a turn signal is on, setArmBackCar(1)
 * holds, and timeoutTask undoes it after three ticks with both signals off. cmd index 0 writes an
 * MCU frame and can also set lightState.
 */
package app.canbus;

import app.canbus2.CanbusKeys;
import module.main.EventMain;
import dev.ToolkitDev;
import util.ModuleCallbackList;

import app.ToolkitApp;
import module.main.HandlerMain;

import android.os.SystemProperties;

import app.canbus2.ControlHub;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import util.SharedPreferencesHelper;

public class LightModule2 extends BaseModule {
    /**
     * Static, so all instances share it. setLightState clamps it to 0 or 1.
     */
    public static int lightState;
    /**
     * The value 255 means no key is held. A press frame stores the matched row here, and a release
     * frame sends that row's key and resets it.
     */
    public int activeIndex = 255;
    /**
     * Slot 1 of this store holds the persisted lightState.
     */
    public SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    public final int kind = 1;
    public boolean enabled = false;
    public int level = 0;
    /**
     * Each row pairs an incoming button code (column 0) with the key code sent (column 1). Lookup
     * is a linear scan.
     */
    public int[][] codeTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 3}, new int[]{4, 4}, new int[]{5, 12}, new int[]{6, 2}, new int[]{7, 18}, new int[]{8, 26}, new int[]{9, 13}};
    public int leftSignal = 0;
    public int rightSignal = 0;
    /**
     * Ticks left before the signal hold is released. It is reset to 3 whenever a signal is seen
     * on.
     */
    public int remaining = 3;
    public Runnable timeoutTask = new Runnable() { // from class: app.canbus.LightModule2.1
        @Override // java.lang.Runnable
        public void run() {
            // Each tick decrements the count to a floor of 0. When it reaches 0, the task stops
            // itself, clears setArmBackCar, sleeps 500 ms on its own thread and then posts
            // update(23, 1). Starting from 3, the release happens on the third tick.
            if (remaining > 0) {
                remaining--;
            }
            if (remaining <= 0) {
                CanbusKeys.stopTask(timeoutTask);
                CanbusFactory.setArmBackCar(0);
                ToolkitApp.threadSleep(500L);
                HandlerMain.update(23, 1);
            }
        }
    };

    @Override // app.canbus.BaseModule
    public void onInit() {
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.enableFlag = 1;
        settings.secondaryFlag = 0;
        settings.orientationMode = 0;
        settings.displayFlag = 1;
        settings.outputFlag = 1;
        // addTick is called before reading slot 1, and setLightState then re-sends parameter 7
        // with the stored value, which defaults to 0.
        if (CanBusState.lockState == 74) {
            this.mSph.addTick();
            setLightState(this.mSph.get(1, 0));
        }
        // Removed again in onRelease.
        EventMain.NE_ACC_ON.addNotify(ControlHub.CommandPackets.repeatStartTask, 1);
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] data, int offset, int len) {
        byte cmd = data[offset];
        if (cmd != -1) {
            if (cmd != 32) {
                if (cmd != 82) {
                    if (cmd != 125) {
                        return;
                    }
                    // Sub-commands 2, 4, 6, 7, 9 and any unknown value are ignored.
                    switch (data[offset + 2] & 255) {
                        case 1:
                            // Bits 3 and 4 of byte 3 are the left and right signals. With
                            // lightState 1, either bit set posts update(23, 0), holds
                            // setArmBackCar(1) and cancels any countdown. Both clear start
                            // timeoutTask.
                            if (CanBusState.lockState == 74) {
                                if (lightState == 1) {
                                    this.leftSignal = (data[offset + 3] >> 3) & 1;
                                    this.rightSignal = (data[offset + 3] >> 4) & 1;
                                    if (this.leftSignal == 1 || this.rightSignal == 1) {
                                        HandlerMain.update(23, 0);
                                        CanbusFactory.setArmBackCar(1);
                                        this.remaining = 3;
                                        CanbusKeys.stopTask(this.timeoutTask);
                                    } else {
                                        CanbusKeys.startTask(this.timeoutTask);
                                    }
                                }
                                // In both lockState branches, the property selects which
                                // ControlHub routine receives the signal bits. The default 0 uses
                                // updateLightTimers.
                                if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                                    ControlHub.CommandPackets.updateLightTimers((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                                    return;
                                } else {
                                    ControlHub.CommandPackets.applyLightStates((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                                    return;
                                }
                            } else if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                                ControlHub.CommandPackets.updateLightTimers((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                                return;
                            } else {
                                ControlHub.CommandPackets.applyLightStates((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                                return;
                            }
                        case 2:
                        case 4:
                        case 6:
                        case 7:
                        case 9:
                        default:
                            return;
                        case 3:
                            // Little-endian 16-bit value (byte 3 low, byte 4 high) integer-divided
                            // by 100. For example, 0x10 and 0x27 give 10000 and then 100, which
                            // goes to parameter 1031 and to widget slot 1049 as {1, 100}.
                            int scaledValue = (((data[offset + 4] << 8) & 65280) | (data[offset + 3] & 255)) / 100;
                            CanbusFactory.sendParam(1031, scaledValue);
                            ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, scaledValue}, null, null);
                            return;
                        case 5:
                            // Bits 7 to 3 are handled as in command 36 of ClimateModule4, and bit
                            // 2 also goes to parameter 0.
                            if (CanBusState.reverseFlag == 0) {
                                CanbusFactory.sendParam(2, (data[offset + 3] >> 7) & 1);
                                CanbusFactory.sendParam(1, (data[offset + 3] >> 6) & 1);
                            } else {
                                CanbusFactory.sendParam(2, (data[offset + 3] >> 6) & 1);
                                CanbusFactory.sendParam(1, (data[offset + 3] >> 7) & 1);
                            }
                            CanbusFactory.sendParam(4, (data[offset + 3] >> 5) & 1);
                            CanbusFactory.sendParam(3, (data[offset + 3] >> 4) & 1);
                            CanbusFactory.sendParam(5, (data[offset + 3] >> 3) & 1);
                            CanbusFactory.sendParam(0, (data[offset + 3] >> 2) & 1);
                            return;
                        case 8:
                            CanbusFactory.sendSteerAngleSigned16(data[offset + 3], data[offset + 4], true, 540);
                            return;
                        case 10:
                            // Little-endian 16-bit value sent unscaled inside an array.
                            CanbusFactory.sendParam(1032, new int[]{(data[offset + 3] & 255) | ((data[offset + 4] << 8) & 65280)});
                            return;
                    }
                }
                // Command 82 acts only on sub-command 2. Parameter 8 is 1 only when the value byte
                // is exactly 1.
                byte subCmd = data[offset + 2];
                byte value = data[offset + 3];
                if (subCmd == 1) {
                    return;
                }
                if (subCmd != 2) {
                    return;
                }
                CanbusFactory.sendParam(8, value == 1 ? 1 : 0);
                return;
            }
            // Button frames are ignored unless lockState is 74.
            if (CanBusState.lockState == 74) {
                this.level = data[offset + 2] & 255;
                int iterIdx = 0;
                int code = this.level;
                while (true) {
                    int[][] table = this.codeTable;
                    if (iterIdx >= table.length) {
                        break;
                    } else if (code != table[iterIdx][0]) {
                        iterIdx++;
                    } else {
                        if (code != 0) {
                            this.activeIndex = iterIdx;
                        }
                        break;
                    }
                }
                // Byte 3 equal to 0 is a release: it sends the key of the stored row with argument
                // 1, whatever code this frame carries. Any other value presses the matched row.
                // For example, code 5 matches row 4, stores activeIndex 4 and sends key 12 with 0.
                if ((data[offset + 3] & 255) == 0) {
                    int index = this.activeIndex;
                    if (index < this.codeTable.length && index != 255) {
                        CanbusKeys.sendKey(this.codeTable[index][1], 1);
                    }
                    this.activeIndex = 255;
                    return;
                } else if (iterIdx >= this.codeTable.length) {
                    return;
                } else {
                    CanbusKeys.sendKey(this.codeTable[iterIdx][1], 0);
                    return;
                }
            }
            return;
        }
        // Command -1 (0xFF) decodes len - 2 bytes from offset + 2 as the display name.
        CanbusFactory.setDisplayName(new String(data, offset + 2, len - 2));
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
        this.mSph.removeTick();
        EventMain.NE_ACC_ON.removeNotify(ControlHub.CommandPackets.repeatStartTask);
        CanbusKeys.stopTask(ControlHub.CommandPackets.repeatTask);
    }

    /**
     * Any negative input becomes 0 and anything above 1 becomes 1, so 5 stores 1. Parameter 7 is
     * always re-sent, but the store is written, with a delay, only when the value differs from
     * what it holds.
     */
    public final void setLightState(int state) {
        if (state < 0) {
            state = 0;
        } else if (state > 1) {
            state = 1;
        }
        lightState = state;
        CanbusFactory.sendParam(7, lightState);
        if (this.mSph.get(1, 0) != lightState) {
            this.mSph.putDelay(1, lightState);
        }
    }

    @Override // app.canbus.BaseModule
    public void register(IModuleCallback req, int featureIndex, int category) {
        // Only slots 0 to 8 are replayed. Other indices are ignored.
        if (featureIndex >= 0 && featureIndex < 9) {
            ModuleCallbackList.update(req, featureIndex, CanBusState.slotValues[featureIndex]);
        }
    }

    @Override // app.canbus.BaseModule
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void cmd(int commandIndex, int[] values, float[] fvals, String[] sval) {
        // Only index 0 with a non-null array acts, and values needs at least two elements. The MCU
        // frame is written whether or not values[0] is 1.
        if (commandIndex != 0 || values == null) {
            return;
        }
        if (values[0] == 1) {
            setLightState(values[1]);
        }
        ToolkitDev.writeMcu(227, 131, 2, values[0], values[1]);
    }
}
