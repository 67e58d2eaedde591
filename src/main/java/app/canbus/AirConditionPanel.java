/*
 * Decodes incoming CAN frames by their second byte into steering-wheel key events, a steering
 * angle, five single-bit parameters and a display name, and runs two timed tasks tied to ignition
 * and speed events. parseFrame maps a key code through KeyCanKeyTable: a press sends key-down for
 * the matched row, and a release sends key-up for the remembered row; code 5 is handled separately
 * according to phone state. onInit hooks startRunnable to the ACC-on event and acRunnable to the
 * speed event. startRunnable posts tickRunnable, which counts down and writes an MCU frame while
 * modeFlag is 1 and ACC is on. onRelease removes those hooks and cancels the tick.
 */
package app.canbus;

import module.main.EventMain;
import module.main.DataMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.bt.DataBt;
import module.canbus.EventCanbus;
import module.sound.DataSound;
import app.canbus2.CanbusKeys;
import dev.ToolkitDev;
import util.ModuleCallbackList;

public class AirConditionPanel extends BaseModule {
    /**
     * Index into KeyCanKeyTable of the key now held, or 255 when none is held; parseFrame sets it
     * on a table match and puts it back to 255 after sending key-up.
     */
    public int TemCanKey = 255;
    /**
     * KeyCanKeyTable codes start at 1, so this start value matches no entry.
     */
    public int CanKey = 255;
    /**
     * Each row pairs an incoming key code with the code passed to CanbusKeys.sendKey. Rows holding
     * -1 still match, so their index is remembered and -1 is the value passed on.
     */
    public int[][] KeyCanKeyTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 12}, new int[]{4, 13}, new int[]{5, 18}, new int[]{6, -1}, new int[]{7, -1}, new int[]{8, 4}, new int[]{9, 3}, new int[]{10, 5}, new int[]{11, 2}};
    /**
     * Bit 7 of byte 2 from the last frame of type 17; tickRunnable writes only while this is 1.
     */
    public int modeFlag = 0;
    public Runnable acRunnable = new Runnable() {
        @Override
        public void run() {
            // Only the fifth argument differs: 2 when muted or when the volume source is 0,
            // otherwise 0.
            if (DataSound.sMuteSrc == 1 || DataSound.sVolSrc == 0) {
                ToolkitDev.writeMcu(227, 14, 145, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            } else {
                ToolkitDev.writeMcu(227, 14, 145, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            }
        }
    };
    public int countdown = 0;
    public Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick decrements before it checks, so from 5 the runs at 4, 3, 2 and 1 may
            // write, and the run that reaches 0 cancels itself and re-arms the count to 5.
            CanbusKeys.post(AirConditionPanel.this.tickRunnable);
            AirConditionPanel.this.countdown = 5;
        }
    };
    public Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            AirConditionPanel.this.countdown--;
            if (AirConditionPanel.this.countdown <= 0) {
                CanbusKeys.cancel(AirConditionPanel.this.tickRunnable);
                AirConditionPanel.this.countdown = 5;
                return;
            }
            // Both conditions are checked on each tick, so turning ACC off mid-count stops the
            // writes without stopping the countdown.
            if (AirConditionPanel.this.modeFlag == 1 && DataMain.sAccOn == 1) {
                ToolkitDev.writeMcu(227, 14, 145, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            }
        }
    };

    @Override
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) {
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only slots 0 to 6 are reported; any other code gets no callback.
        if (updateCode >= 0 && updateCode < 7) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public void parseFrame(byte[] b, int off, int len) {
        // Byte 1 is read signed, so -16 is the 0xF0 frame, which carries display-name text from
        // byte 2 to the end of the frame.
        int key = b[off + 1];
        if (key != -16) {
            if (key == 17) {
                // The shift is done on a signed byte, and the final & 1 keeps just bit 7 as 0 or
                // 1.
                this.modeFlag = (b[off + 2] >> 7) & 1;
                this.CanKey = b[off + 4] & 255;
                int idx = 0;
                int[][] r3;
                // Linear search for the code. With no match, idx ends equal to the table length,
                // which later blocks key-down, and TemCanKey keeps its previous index.
                while (true) {
                    r3 = this.KeyCanKeyTable;
                    if (idx >= r3.length) {
                        break;
                    }
                    if (this.CanKey != r3[idx][0]) {
                        idx++;
                    } else {
                        if (this.CanKey != 0) {
                            this.TemCanKey = idx;
                        }
                        break;
                    }
                }
                int key2 = this.CanKey;
                // Code 5 skips the table: on state 1 it sends a press-and-release pair, key 26
                // when phone state is 3 or 5 and key 18 otherwise.
                if (key2 != 5) {
                    // A release (state 0, or code 0) sends key-up for the remembered entry, then
                    // parks TemCanKey at 255 so a second release sends nothing.
                    if (key2 == 0 || (b[off + 5] & 255) == 0) {
                        int dIdx = this.TemCanKey;
                        if (dIdx != 255) {
                            CanbusKeys.sendKey(this.KeyCanKeyTable[dIdx][1], 1);
                        }
                        this.TemCanKey = 255;
                    } else if (idx < r3.length) {
                        CanbusKeys.sendKey(r3[idx][1], 0);
                    }
                } else if ((b[off + 5] & 255) == 1) {
                    int phoneState = DataBt.sPhoneState;
                    if (phoneState == 3 || phoneState == 5) {
                        CanbusKeys.sendKey(26, 0);
                        CanbusKeys.sendKey(26, 1);
                    } else {
                        CanbusKeys.sendKey(18, 0);
                        CanbusKeys.sendKey(18, 1);
                    }
                }
                // The steering angle is sent from every type-17 frame, whichever key branch ran,
                // with byte 9 and byte 8 read unsigned.
                CanbusFactory.sendSteerAngleSigned16(b[off + 9] & 255, b[off + 8] & 255, true, 540);
            } else if (key == 18) {
                byte b2 = b[off + 4];
                // reverseFlag swaps which of bits 7 and 6 feed parameters 1 and 2; parameters 3 to
                // 5 take bits 5 to 3 in both cases.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (b2 >> 7) & 1);
                    CanbusFactory.sendParam(2, (b2 >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (b2 >> 6) & 1);
                    CanbusFactory.sendParam(2, (b2 >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (b2 >> 5) & 1);
                CanbusFactory.sendParam(4, (b2 >> 4) & 1);
                CanbusFactory.sendParam(5, (b2 >> 3) & 1);
            }
        } else {
            CanbusFactory.setDisplayName(new String(b, off + 2, len - 2));
        }
    }

    @Override
    public void onInit() {
        this.settings.packages = null;
        this.settings.type = 1;
        this.settings.autoStart = 0;
        this.settings.keepAlive = 0;
        this.settings.pollEnabled = 0;
        this.settings.resetOnExit = 0;
        // ACC-on starts the countdown through startRunnable, and each speed event runs
        // acRunnable's MCU write.
        EventMain.NE_ACC_ON.addNotify(this.startRunnable, 1);
        EventCanbus.NE_CANBUS_SPEED.addNotify(this.acRunnable, 0);
        EventCanbus.NE_CANBUS_SPEED.addNotify(this.acRunnable, 0);
    }

    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(this.startRunnable);
        // Cancelling the tick as well stops a countdown that is already running when the module is
        // released.
        CanbusKeys.cancel(this.tickRunnable);
        EventCanbus.NE_CANBUS_SPEED.removeNotify(this.acRunnable);
        EventCanbus.NE_CANBUS_SPEED.removeNotify(this.acRunnable);
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) {
        return null;
    }
}
